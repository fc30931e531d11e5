package jp.co.ixtevan.ixgsystem;

/**
 * Holds the title, message and cancelable flag for a dialog. The message is a CharSequence so
 * styled text can be kept. cancelable is false unless it is set.
 */
class DialogData {

    private String title;
    private CharSequence message;
    private boolean cancelable;

    public CharSequence getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }


    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }


    public void setTitle(String title) {
        this.title = title;
    }
}
