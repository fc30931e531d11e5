package jp.co.ixtevan.ixgsystem;

/**
 * Holds the title, message and selected flag for a dialog. The message is a CharSequence so
 * styled text can be kept. selected is false unless it is set.
 */
class DialogData {

    private String title;
    private CharSequence message;
    private boolean selected;

    public CharSequence getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }


    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    public void setTitle(String title) {
        this.title = title;
    }
}
