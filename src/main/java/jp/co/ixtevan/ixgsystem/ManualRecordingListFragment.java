/*
 * Shows the manual recordings list, keeping its data in the shared RecordListState singleton so
 * other code can act on the same rows. onCreate loads the saved records into that state, and
 * onCreateView turns them into HistoryItem rows, or into one EMPTY placeholder row, and binds them
 * to a static adapter. Clicks either toggle a row's check in edit mode or open
 * RecordingPlaybackActivity. Deleting and protecting update the rows and the records together,
 * save the records through RecordingRepository.setRecList, and refresh the adapter. The static
 * adapter exists only between onCreateView and onDestroy, so the edit, delete and protect methods
 * need a created view.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.call.CallDispatcher;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;

public class ManualRecordingListFragment extends BaseRecordingListFragment {

    private static final String TAG = ManualRecordingListFragment.class.getSimpleName();

    /**
     * Static, so every instance shares it; it is assigned in onCreateView and set to null in
     * onDestroy.
     */
    static HistoryListAdapter adapter;
    /**
     * Set by buildRecordList: it is true only when there are no records and the list holds just
     * the placeholder row.
     */
    private static boolean listEmpty = false;

    /**
     * Editing is reported as possible exactly when real records are shown; nothing happens if the
     * host has not registered as a listener.
     */
    protected static void notifyEmptyState() {
        if (RecordListState.getInstance().getListener() != null) {
            RecordListState.getInstance().getListener().onEditableChanged(!listEmpty);
        }
    }

    /**
     * The position indexes the shared row list, which is the list the adapter displays. While the
     * phone is busy, taps outside edit mode are ignored.
     */
    private void onListItemClicked(AdapterView<?> parent, int position) {
        // 編集モードの場合はチェックボックス更新
        Logger.logVerbose(TAG, "listview_doOnItemClick() isEditMode = " + RecordListState.getInstance().isEditMode() + ", position = " + position);
        if (RecordListState.getInstance().isEditMode()) {
            RecordListState.getInstance().getSelectedItems().get(position).toggleChecked();
            adapter.notifyDataSetChanged();

        } else {
            // 通話等で録画再生不可
            if (CallDispatcher.getInstance().isPhoneBusy()) {
                return;
            }

            Intent intent = new Intent(getContext(), RecordingPlaybackActivity.class);
            // The kind comes from the first row, not the tapped one; the tapped position goes as
            // "listIndex".
            intent.putExtra("playtab", RecordListState.getInstance().getSelectedItems().get(0).getKind());
            intent.putExtra("listIndex", position);
            startActivity(intent);
        }
    }

    /**
     * Each record gives one row, marked selected if edit mode is on, unchecked, of type REC_ALL.
     * For example, 3 records give 3 rows and listEmpty false, while 0 records give 1 localized
     * placeholder row and listEmpty true.
     */
    private ArrayList<HistoryItem> buildRecordList() {
        ArrayList<HistoryItem> data = new ArrayList();

        boolean hasRecords = false;

        for (PlaylistItem record : RecordListState.getInstance().getHistoryRecords()) {
            listEmpty = false;
            data.add(new HistoryItem(record, RecordListState.getInstance().isEditMode(), false, HistoryItem.HistoryItemType.REC_ALL));
            hasRecords = true;
        }

        if (!hasRecords) {
            listEmpty = true;
            data.add(new HistoryItem(
                    new PlaylistItem(LocaleHelper.getLocalizedString(getContext(), R.string.item_rec_list_empty)), HistoryItem.HistoryItemType.EMPTY));
        }
        return data;
    }

    @Override
    public void setEditMode(boolean isEditMode) {
        applyEditMode(isEditMode, RecordListState.getInstance().getSelectedItems(), adapter);
    }

    /**
     * Walks backwards so that removing row i does not shift rows not yet visited. The index is
     * read before the row is removed because indexOfItem searches the row list, and the same index
     * then removes the matching record. This relies on rows and records staying in the same order,
     * as buildRecordList creates them. For example, with 4 rows and rows 1 and 3 checked and
     * unprotected, row 3 goes first, then row 1, and 2 rows remain.
     */
    @Override
    public void deleteUnprotected(boolean isAllMode) {
        Logger.logVerbose(TAG, "delete_unProtect_listdata()");

        ArrayList<HistoryItem> selectedItems = RecordListState.getInstance().getSelectedItems();
        List<PlaylistItem> records = RecordListState.getInstance().getHistoryRecords();
        int index;
        boolean isUpdateList = false;
        for (int i = selectedItems.size() - 1; i >= 0; i--) {
            if (isAllMode || selectedItems.get(i).isChecked()) {
                if (!selectedItems.get(i).isProtected()) {
                    index = indexOfItem(selectedItems.get(i));

                    selectedItems.remove(i);
                    RecordingController.getInstance().deleteRecordingFile(records.get(index));
                    records.remove(index);
                    isUpdateList = true;
                }
            }
        }
        // Clears the checks left on protected rows so none carry into the next action.
        for (int i = 0; i < selectedItems.size(); i++) {
            selectedItems.get(i).setChecked(false);
        }
        // The repository is written only if at least one row was deleted.
        if (isUpdateList) {
            RecordingRepository.getInstance().setRecList(records);
        }

        RecordListState.getInstance().setSelectedItems(selectedItems);
        RecordListState.getInstance().setHistoryRecords(records);
        adapter.notifyDataSetChanged();
    }


    @Override
    public boolean hasProtectedItem(boolean isAllMode) {
        // The base class matches rows to records by date and reads the record's own protected
        // flag.
        return hasProtectedInList(isAllMode,RecordListState.getInstance().getHistoryRecords(), RecordListState.getInstance().getSelectedItems());
    }

    @Override
    public boolean hasSelectedItem() {
        // Returns true at the first checked row; an empty row list gives false.
        boolean result = false;
        for (int i = 0; i < RecordListState.getInstance().getSelectedItems().size(); i++) {
            if (RecordListState.getInstance().getSelectedItems().get(i).isChecked()) {
                return true;
            }
        }
        return result;
    }

    @Override
    public boolean hasItems() {
        // Counts rows, so the placeholder row of an empty list counts as one item.
        return RecordListState.getInstance().getSelectedItems().size() > 0 ? true : false;
    }

    @Override
    public void setProtectState(boolean isProtect) {
        Logger.logVerbose(TAG, "setProtectState() isProtect = " + isProtect);

        ArrayList<HistoryItem> selectedItems = RecordListState.getInstance().getSelectedItems();
        List<PlaylistItem> records = RecordListState.getInstance().getHistoryRecords();

        int index;
        boolean isUpdateList = false;
        // Only checked rows change, and each one's record at the same index changes with it.
        // Afterwards every row is reset to the current edit mode and unchecked.
        for (int i = 0; i < selectedItems.size(); i++) {
            if (selectedItems.get(i).isChecked()) {
                index = indexOfItem(selectedItems.get(i));
                selectedItems.get(i).setProtected(isProtect);
                records.get(index).setProtected(isProtect);
                isUpdateList = true;
            }
        }
        for (int i = 0; i < selectedItems.size(); i++) {
            selectedItems.get(i).setSelected(RecordListState.getInstance().isEditMode());
            selectedItems.get(i).setChecked(false);
        }

        RecordListState.getInstance().setSelectedItems(selectedItems);
        if (isUpdateList) {
            RecordingRepository.getInstance().setRecList(records);
        }
        adapter.notifyDataSetChanged();
    }

    protected int indexOfItem(HistoryItem item) {
        // Uses indexOf, so the match follows HistoryItem's equals, and an item that is not found
        // gives -1.
        return RecordListState.getInstance().getSelectedItems().indexOf(item);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads the records into the shared state before any view is built, so buildRecordList
        // sees them; syncing is skipped when there are none.
        RecordListState.getInstance().setHistoryRecords(RecordingRepository.getInstance().loadRecList());
        if (!RecordListState.getInstance().getHistoryRecords().isEmpty()) {
            RecordingRepository.getInstance().synchronizeRecList();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reclist_manual, container, false);
        ListView manualListView = view.findViewById(R.id.manualreclist);

        // データ設定
        RecordListState.getInstance().setSelectedItems(buildRecordList());
        // The adapter wraps the same list object stored in the state, so changes made through the
        // state appear after notifyDataSetChanged.
        adapter = new HistoryListAdapter(getActivity(), RecordListState.getInstance().getSelectedItems());
        manualListView.setAdapter(adapter);

        // イベント設定とりけし：コンテンツなしか判断
        if (listEmpty) {
            // An empty list gets no divider, is disabled and has no click listener.
            manualListView.setDivider(null);
            manualListView.setEnabled(false);
        } else {
            manualListView.setDrawSelectorOnTop(true);
            manualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // listEmpty is static and rebuilt whenever a view is created, so it is checked
                    // again at click time.
                    if (!listEmpty) {
                        onListItemClicked(parent, position);
                    }
                }
            });
        }

        manualListView.setLongClickable(false);

        // Runs after buildRecordList so that the listener sees the current listEmpty.
        notifyEmptyState();

        return view;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter = null;
    }
}
