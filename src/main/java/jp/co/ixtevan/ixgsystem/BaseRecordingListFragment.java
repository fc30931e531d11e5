package jp.co.ixtevan.ixgsystem;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared base for recording list tabs. The lists, edit mode and host listener all live in the
 * RecordListState singleton, not in the fragment.
 */
public abstract class BaseRecordingListFragment extends Fragment {

    public interface ListChangeListener {
        void onRequestFailed(int messageId, int resultCode);
        void onEditableChanged(boolean editable);
    }

    public abstract void setEditMode(boolean isEditMode);
    public abstract void deleteUnprotected(boolean isAll);
    public abstract boolean hasProtectedItem(boolean isAllMode);
    public abstract boolean hasSelectedItem();
    public abstract boolean hasItems();
    public abstract void setProtectState(boolean isProtect);

    /**
     * A mode switch sets each item's selected flag to the new mode and clears every check
     * (checked), so no checks carry over into or out of edit mode.
     */
    protected void applyEditMode(boolean isEditMode, ArrayList<HistoryItem> selectedItems, HistoryListAdapter adapter) {
        RecordListState.getInstance().setEditMode(isEditMode);
        for (int i = 0; i < selectedItems.size(); i++) {
            selectedItems.get(i).setSelected(isEditMode);
            selectedItems.get(i).setChecked(false);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Records are matched by date equality, and the first match wins. Returns -1 when no record
     * has that date.
     */
    protected int findRecordIndex(HistoryItem selectedItem, List<PlaylistItem> records) {
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).getDate().equals(selectedItem.getDate())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * In all-mode every item is tested, otherwise only checked items. Returns true at the first
     * one whose record is protected. Each tested item must have a record with an equal date.
     */
    protected boolean hasProtectedInList(boolean isAllMode, List<PlaylistItem> records, ArrayList<HistoryItem> selectedItems) {
        for (int i = selectedItems.size() - 1; i >= 0; i--) {
            if (isAllMode || selectedItems.get(i).isChecked()) {
                if (records.get(findRecordIndex(selectedItems.get(i), records)).isProtected()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onAttach(Context newBase) {
        super.onAttach(newBase);
        // Only a host that implements ListChangeListener is registered.
        if (newBase instanceof ListChangeListener) {
            RecordListState.getInstance().setListener((ListChangeListener) newBase);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared when the last tab of the host detaches, so the singleton does not keep notifying
        // a host the fragments have left while a remaining tab still reports to it.
        for (Fragment f : requireFragmentManager().getFragments()) {
            if (f != this && f.isAdded() && f instanceof BaseRecordingListFragment) return;
        }
        RecordListState.getInstance().setListener(null);
    }
}
