/*
 * Holds state shared between the recording list fragments in one lazily created instance. It
 * carries the edit-mode flag, the ListChangeListener that receives failures and editability
 * changes, and several lists and an adapter that callers set. The holder class creates the
 * instance on the first getInstance call, and JVM class initialization makes that happen once,
 * even across threads. Getters return the stored objects themselves, so changes made through them
 * are visible to every caller.
 */
package jp.co.ixtevan.ixgsystem;

import java.util.ArrayList;
import java.util.List;

public class RecordListState {
    private static class SingletonHolder {
        private static final RecordListState instance = new RecordListState();
    }

    public static RecordListState getInstance() {
        return SingletonHolder.instance;
    }

    boolean isEditMode() {
        return editMode;
    }

    public HistoryListAdapter getAdapter() {
        return adapter;
    }

    public List<PlaylistItem> getRecList() {
        return recList;
    }

    public ArrayList<HistoryItem> getItems() {
        return items;
    }

    public BaseRecordingListFragment.ListChangeListener getListener() {
        return listener;
    }

    public ArrayList<HistoryItem> getSelectedItems() {
        return selectedItems;
    }

    public List<PlaylistItem> getHistoryRecords() {
        return historyRecords;
    }

    public List<PlaylistItem> getRecords() {
        return records;
    }

    /**
     * Read by AutoRecordListFragment when it builds rows and handles taps; only setEditMode
     * changes it.
     */
    private boolean editMode = false;
    private HistoryListAdapter adapter;
    private List<PlaylistItem> recList;
    private ArrayList<HistoryItem> items = new ArrayList<>();
    private ArrayList<HistoryItem> selectedItems = new ArrayList<>();
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setAdapter(HistoryListAdapter adapter) {
        this.adapter = adapter;
    }

    public void setRecList(List<PlaylistItem> recList) {
        this.recList = recList;
    }

    public void setItems(ArrayList<HistoryItem> items) {
        this.items = items;
    }

    public void setListener(BaseRecordingListFragment.ListChangeListener listener) {
        this.listener = listener;
    }

    public void setSelectedItems(ArrayList<HistoryItem> selectedItems) {
        this.selectedItems = selectedItems;
    }

    public void setHistoryRecords(List<PlaylistItem> historyRecords) {
        this.historyRecords = historyRecords;
    }

    public void setRecords(List<PlaylistItem> records) {
        this.records = records;
    }

    private List<PlaylistItem> historyRecords = new ArrayList<>();
    private List<PlaylistItem> records = new ArrayList<>();
    protected BaseRecordingListFragment.ListChangeListener listener;

    /* フラグメント間(視野)通信を行うためのクラス */
    private RecordListState() {
        // recList starts empty. The adapter and listener stay null until they are set, so callers
        // check the listener before using it.
        recList = new ArrayList<>();
    }
}
