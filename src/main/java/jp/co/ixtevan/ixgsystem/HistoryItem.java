package jp.co.ixtevan.ixgsystem;

//ListItem:ListViewの行要素を抽象化したクラス
class HistoryItem extends PlaylistItem {

    /**
     * In the auto-record list, protected2 marks the rows toggled in edit mode. Those rows are the
     * ones sent in protect or delete requests, separate from PlaylistItem's isProtected.
     */
    private boolean selected = false;
    private boolean protected2 = false;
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

    boolean isProtected2() {
        return protected2;
    }

    void setProtected2(boolean isProtected) {
        this.protected2 = isProtected;
    }

    void toggleProtected() {
        this.protected2 = !protected2;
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

    HistoryItem(PlaylistItem playlistItem, boolean selected, boolean protected2, HistoryItemType kind) {
        super(playlistItem);
        this.selected = selected;
        this.protected2 = protected2;
        this.kind = kind;
    }
}
