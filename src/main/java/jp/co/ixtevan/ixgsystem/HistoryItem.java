package jp.co.ixtevan.ixgsystem;

//ListItem:ListViewの行要素を抽象化したクラス
class HistoryItem extends PlaylistItem {

    /**
     * In the auto-record list, checked marks the rows toggled in edit mode. Those rows are the
     * ones sent in protect or delete requests, separate from PlaylistItem's isProtected.
     */
    private boolean selected = false;
    private boolean checked = false;
    private HistoryItemType kind;

    public enum HistoryItemType {
        REC_ALL,
        REC_INCOMING,
        REC_TALK,
        REC_MONITOR,
        HIST_UNANSWERED,
        HIST_INCOMING,
        AUTO_REC,
        EMPTY,
        UNKNOWN,
        ERROR
    }

    HistoryItemType getKind() {
        return kind;
    }

    boolean isChecked() {
        return checked;
    }

    void setChecked(boolean checked) {
        this.checked = checked;
    }

    void toggleChecked() {
        this.checked = !checked;
    }

    boolean isSelected() {
        return selected;
    }

    void setSelected(boolean isselected) {
        this.selected = isselected;
    }

    HistoryItem(PlaylistItem playlistItem, HistoryItemType kind) {
        super(playlistItem);
        this.kind = kind;
    }

    HistoryItem(PlaylistItem playlistItem, boolean selected, boolean checked, HistoryItemType kind) {
        super(playlistItem);
        this.selected = selected;
        this.checked = checked;
        this.kind = kind;
    }
}
