/*
 * Shows the automatic recording list fetched from InfoManager, and sends protect and delete
 * requests for the rows checked in edit mode. Each request installs a Handler on the calling
 * thread's Looper, starts a spinner with a 5000 ms timeout, and then calls InfoManager; the reply
 * message or the timeout dismisses the spinner. A list reply rebuilds records (PlaylistItem) and
 * the adapter's rows (HistoryItem), which share positions. A protect or delete reply with result
 * 200 sends a fresh list request. Edit mode and the listener that receives failures and
 * editability changes live in the RecordListState singleton.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.call.CallDispatcher;
import app.sync.SettingsSync;

import java.util.ArrayList;
import java.util.List;

import jp.co.ixtevan.aiacclibdef.AiaccLibDef;
import jp.co.ixtevan.aiacclibdef.AiaccLibRecDtPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibRecListPrm;
import jp.co.ixtevan.aiacclibjni.InfoManager;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;

public class AutoRecordListFragment extends BaseRecordingListFragment {
    private static final String TAG = AutoRecordListFragment.class.getSimpleName();

    /**
     * Set while the list holds only the single placeholder row. In that state updateList disables
     * clicks, buildItems types rows EMPTY, and updateEditState tells the listener that editing is
     * not possible.
     */
    private boolean dataEmpty = false;
    /**
     * Blocks a second list request while one is outstanding. The list reply (71010) or the
     * spinner timeout clears it.
     */
    private boolean requestPending = false;

    /**
     * Created once in the constructor and reused by every request, so at most one spinner is shown
     * for this fragment.
     */
    private SpinnerDialogFragment spinner;
    private HistoryListAdapter adapter;
    /**
     * Replaced in onCreateView by the list handed to the adapter. Edit-mode toggles, selection
     * checks and request building all read it by adapter position.
     */
    private ArrayList<HistoryItem> items = new ArrayList<>();
    /**
     * Data behind the rows, in the same order as the last reply's getpkRecDtLst. An index into
     * records is therefore also an index into recordListPrm.
     */
    protected List<PlaylistItem> records = new ArrayList<>();

    /**
     * Last list reply, used to turn a records index into a record id through getpkRecDt(index). It
     * becomes null after a null reply.
     */
    private AiaccLibRecListPrm recordListPrm;
    private ListView listView = null;

    /**
     * Set at the end of onCreateView, so the onResume that follows a new view does not send a
     * second list request. onResume clears it, so later resumes do reload.
     */
    private boolean skipResumeLoad;

    public AutoRecordListFragment() {
        spinner = new SpinnerDialogFragment();
        skipResumeLoad = false;
    }

    /**
     * Replaces the data with one placeholder PlaylistItem that carries the localized message for
     * id, so the list keeps one disabled row instead of going blank. Used for a null or failed
     * reply, an empty list, a failed protect or delete, and the timeout. It needs the adapter,
     * which onCreateView creates.
     */
    private void showEmptyMessage(int id) {
        Logger.logVerbose(TAG, "setEmpty");
        records.clear();
        String emptyMessage = LocaleHelper.getLocalizedString(getContext(), id);
        records.add(new PlaylistItem(emptyMessage));

        // items is the adapter's own list: a later list reply must find its rows there.
        adapter.clear();
        adapter.add(new HistoryItem(records.get(0), HistoryItem.HistoryItemType.EMPTY));
        dataEmpty = true;
        updateEditState();
        updateList();
    }

    private void installHandler() {
        Logger.logVerbose(TAG, "setHandler()");

        // Each request registers a new handler, replacing whatever InfoManager held before.
        // Messages run on the Looper of the thread that installs it; from lifecycle and click code
        // that is the main thread.
        InfoManager.setRecordingAutoListActivityHandler(new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Logger.logVerbose(TAG, "setHandler() handleMessage MID:" + msg.what);

                // Every message, including unknown ones, dismisses the spinner before it is
                // handled.
                hideSpinner();

                switch (msg.what) {
                    case 71010:
                        Logger.logVerbose(TAG, "setHandler() handleMessage 録画録音データ操作応答(リスト取得)メッセージ(MID:71010) 受信");
                        showRecordList((AiaccLibRecListPrm) msg.obj);
                        // Cleared only for list replies, because protect and delete requests never
                        // set it.
                        requestPending = false;
                        break;
                    case 71011:
                    case 71012:
                        Logger.logVerbose(TAG, "setHandler() handleMessage 録画録音データ操作応答" + (msg.what == 71011 ? "(保護・保護解除)" : "(削除)") + "メッセージ(MID:" + (msg.what != 71011 ? 71012 : 71011) + ") 受信");
                        AiaccLibRecListPrm prm = (AiaccLibRecListPrm) msg.obj;
                        if (null != prm) {
                            // Result 200 reloads the list through a new list request. Result 206
                            // only reports the code to the listener and leaves the shown list in
                            // place. Any other code reports it and replaces the list with the
                            // disabled message. A null prm is ignored, with the spinner already
                            // dismissed.
                            if (200 == prm.getnRsltCd()) {
                                requestRecList();

                            } else if (206 == prm.getnRsltCd()) {
                                notifyResult(msg.what, prm.getnRsltCd());

                            } else {
                                notifyResult(msg.what, prm.getnRsltCd());
                                showEmptyMessage(R.string.item_rec_list_disable);
                            }
                        }
                        break;
                    default:
                        Logger.logVerbose(TAG, "setHandler() handleMessage unknown message.");
                        break;
                }
            }
        });
    }

    /**
     * Returns early until onCreateView has set listView. The empty state removes the divider and
     * disables the list; shown records enable it again.
     */
    private void updateList() {
        Logger.logVerbose(TAG, "setList() isDataEmpty =" + dataEmpty);

        if (null == listView) {
            Logger.logVerbose(TAG, "setList() mListview is null.");
            return;
        }
        listView.setAdapter(adapter);

        if (dataEmpty) {
            listView.setDivider(null);
            listView.setEnabled(false);
        } else {
            listView.setEnabled(true);
            listView.setDrawSelectorOnTop(true);
            listView.setDividerHeight(3);
            // A new listener is set on every non-empty refresh. The dataEmpty check inside still
            // guards a click that arrives after the list has turned empty.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (!dataEmpty) {
                        onItemClicked(parent, position);
                    }
                }
            });
            listView.setLongClickable(false);
        }

    }

    /**
     * Results 0 and 200 both count as success. Example: rslt 200 with getnRecDtNum() of 3 and
     * three entries builds three rows. rslt 200 with a count of 0, or with a null or empty list,
     * shows the empty message. Any other code, such as 1, reports (71010, 1) and shows the
     * disabled message.
     */
    private void showRecordList(AiaccLibRecListPrm obj) {
        Logger.logVerbose(TAG, "setView()");

        // Stored before the null check, so a null reply also drops the previous list.
        recordListPrm = obj;

        if (null == recordListPrm) {
            showEmptyMessage(R.string.item_rec_list_disable);
            return;
        }

        int totalItems = recordListPrm.getnRecDtNum();
        int rslt = recordListPrm.getnRsltCd();
        Logger.logVerbose(TAG, "setView() rslt: " + rslt);

        if (rslt != 0 && rslt != 200) {
            notifyResult(71010, rslt);
            showEmptyMessage(R.string.item_rec_list_disable);
        } else if (null == obj.getpkRecDtLst() || obj.getpkRecDtLst().isEmpty() || totalItems <= 0) {
            showEmptyMessage(R.string.item_rec_list_empty);
        } else {
            records.clear();
            for (AiaccLibRecDtPrm dt : obj.getpkRecDtLst()) {
                // The protect flag is true only for REC_PROTECT_ON. The first media flag is true
                // when nMediaType is REC_MEDIA_VIDEOONLY or higher; the second is true for any
                // type other than REC_MEDIA_VIDEOONLY. Only index 0 of the build and terminal
                // names is used.
                records.add(new PlaylistItem(dt.getBuildName(0), dt.getTermName(0), dt.getkTimestamp(), dt.getkRecId(), dt.getnDuration(), (AiaccLibDef.AiaccLibRecProtect.REC_PROTECT_ON == dt.getnProtect()), (AiaccLibDef.AiaccLibRecMediaType.REC_MEDIA_VIDEOONLY <= dt.getnMediaType()), (AiaccLibDef.AiaccLibRecMediaType.REC_MEDIA_VIDEOONLY != dt.getnMediaType())));
            }
            // Must be false before buildItems runs, so that the new rows are typed REC_ALL and not
            // EMPTY.
            dataEmpty = false;

            adapter.clear();
            // buildItems takes the checks from the previous items by position; items itself is
            // not replaced here.
            adapter.addAll(buildItems());
            adapter.notifyDataSetChanged();
            updateEditState();

            updateList();
        }
    }

    /**
     * On timeout it reports result 50 for the request id, shows the disabled message, clears
     * the handler registered with InfoManager and lets the next list request go out.
     */
    private void startSpinnerWithTimeout(int id, int timeout) {
        spinner.startSpinner(getActivity().getSupportFragmentManager(), new Runnable() {
            @Override
            public void run() {
                Logger.logVerbose(TAG, "spinner timeout. (" + timeout + "ms)");
                // No reply arrived, so the timeout dismisses the spinner itself before reporting.
                spinner.dismissSpinner(getActivity().getSupportFragmentManager());

                notifyResult(id, 50);
                showEmptyMessage(R.string.item_rec_list_disable);
                InfoManager.setRecordingAutoListActivityHandler(null);
                requestPending = false;
            }
        }, timeout);
    }

    private void hideSpinner() {
        spinner.dismissSpinner(getActivity().getSupportFragmentManager());
    }

    /**
     * Sends a failure code to the RecordListState listener, with either a reply id (71010–71012)
     * or, on timeout, the request id (70010–70012). With no listener set, the result is dropped.
     */
    private void notifyResult(int eId, int rslt) {
        if (null != RecordListState.getInstance().getListener()) {
            RecordListState.getInstance().getListener().onRequestFailed(eId, rslt);
        }
    }

    /**
     * In edit mode a tap toggles the check at the view position. Otherwise it opens
     * RecordingPlaybackActivity with the record id, formatted date, build and terminal names, and
     * duration. Outside edit mode, taps are ignored while CallDispatcher reports the phone busy.
     */
    private void onItemClicked(AdapterView<?> parent, int position) {
        Logger.logVerbose(TAG, "listview_doOnItemClick() isEditMode = " + RecordListState.getInstance().isEditMode()
                + ", position = " + position
        );
        // getView with a null convertView builds a new row view only to read its date text, which
        // indexOfLayout matches against records.
        int itemIdx = indexOfLayout((LinearLayout) adapter.getView(position, null, parent));

        if (RecordListState.getInstance().isEditMode()) {
            //インデックスが一致しない可能性がある.
            if (itemIdx != position)
                Logger.logVerbose(TAG, "listview_doOnItemClick() data idx = " + itemIdx + ", view position =" + position);

            items.get(position).toggleChecked();
            adapter.notifyDataSetChanged();
        } else {
            if (CallDispatcher.getInstance().isPhoneBusy()) {//通話中は選択不可
                return;
            }

            Logger.logVerbose(TAG, "listview_doOnItemClick() data idx = " + itemIdx + ", view position =" + position);

            Intent intent = new Intent(getContext(), RecordingPlaybackActivity.class);
            intent.putExtra("playtab", HistoryItem.HistoryItemType.AUTO_REC);
            // itemIdx serves for both recordListPrm and records, because showRecordList built
            // records in the reply's list order.
            intent.putExtra("recId", recordListPrm.getpkRecDt(itemIdx).getkRecId());
            intent.putExtra("recdate", records.get(itemIdx).getFormattedDate());
            intent.putExtra("recbuildname", recordListPrm.getpkRecDt(itemIdx).getBuildName(0));
            intent.putExtra("reccallname", recordListPrm.getpkRecDt(itemIdx).getTermName(0));
            intent.putExtra("duration", recordListPrm.getpkRecDt(itemIdx).getnDuration());

            startActivity(intent);

        }
    }

    /**
     * A row keeps the check of the previous item at the same position. Rows beyond the old
     * size start unchecked. All rows are typed EMPTY while dataEmpty is set.
     */
    private ArrayList<HistoryItem> buildItems() {
        ArrayList<HistoryItem> retItems = new ArrayList<>();

        for (int i = 0; i < records.size(); i++) {
            boolean checked = false;
            // The size check already keeps i in range. The catch reports any
            // IndexOutOfBoundsException through SettingsSync rather than stopping the rebuild.
            try {
                if (items.size() > i)
                    checked = items.get(i).isChecked();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                SettingsSync.reportError(e);
            }
            retItems.add(new HistoryItem(records.get(i),
                    RecordListState.getInstance().isEditMode(),
                    checked,
                    dataEmpty ? HistoryItem.HistoryItemType.EMPTY : HistoryItem.HistoryItemType.REC_ALL)
            );
        }
        return retItems;
    }

    /**
     * Sends only one list request at a time. The handler is installed and the spinner started
     * before the request goes out, so the reply finds them ready. Called from onCreateView, from
     * onResume and after a 200 protect or delete reply; while requestPending is set, a call does
     * nothing.
     */
    public void requestRecList() {
        Logger.logVerbose(TAG, "reqListReq()");

        if (!requestPending) {
            requestPending = true;
            installHandler();

            // 70010 is the id reported if no reply arrives within 5000 ms.
            startSpinnerWithTimeout(70010, 5000);

            InfoManager.getInstance().recordingListGetRequest();
        }
    }

    @Override
    public void setEditMode(boolean isEdit) {
        applyEditMode(isEdit, items, adapter);
    }

    @Override
    public void deleteUnprotected(boolean isAll) {
        Logger.logVerbose(TAG, "delete_unProtect_listdata()");
        AiaccLibRecListPrm prm = new AiaccLibRecListPrm();
        boolean pushed = false;
        for (int i = items.size() - 1; i >= 0; i--) {
            if (isAll || items.get(i).isChecked()) {
                // Maps the row back to records by its date, giving the index into recordListPrm.
                int index = indexOfItem(items.get(i));
                prm.addRecData(recordListPrm.getpkRecDt(index).getkRecId());
                pushed = true;
            }
        }

        if (pushed) {
            installHandler();
            startSpinnerWithTimeout(70012, 5000);
            InfoManager.getInstance().recordingDeleteRequest(prm);
        }
    }

    @Override
    public boolean hasProtectedItem(boolean isAllMode) {
        return hasProtectedInList(isAllMode, records, items);
    }

    @Override
    public boolean hasSelectedItem() {
        boolean found = false;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isChecked()) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns the first records index whose formatted date equals the date text shown in the row,
     * or -1 if none matches. Two records with the same formatted date both resolve to the first
     * one.
     */
    protected int indexOfLayout(LinearLayout layout) {
        String dt = ((TextView) layout.findViewById(R.id.txt_lst_date)).getText().toString();

        int dataIndex = -1;
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).getFormattedDate().equals(dt)) {
                dataIndex = i;
                break;
            }
        }
        return dataIndex;
    }

    /**
     * Same search as indexOfLayout, but it compares getDate values with equals. It returns the
     * first match or -1.
     */
    protected int indexOfItem(HistoryItem item) {
        int dataIndex = -1;
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).getDate().equals(item.getDate())) {
                dataIndex = i;
                break;
            }
        }
        return dataIndex;
    }

    @Override
    public boolean hasItems() {
        return items.size() > 0;
    }

    @Override
    public void setProtectState(boolean isProtect) {
        Logger.logVerbose(TAG, "setProtectState() isProtect = " + isProtect);
        AiaccLibRecListPrm prm = new AiaccLibRecListPrm();
        boolean pushed = false;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isChecked()) {
                int index = indexOfItem(items.get(i));
                prm.addRecData(recordListPrm.getpkRecDt(index).getkRecId());
                pushed = true;
            }
        }
        if (pushed) {
            installHandler();
            startSpinnerWithTimeout(70011, 5000);
            InfoManager.getInstance().recordingProtectRequest(prm, isProtect);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logVerbose(TAG, "onCreate()");
        // Clearing here means the buildItems call in onCreateView starts without rows from an
        // earlier instance state.
        records.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.logVerbose(TAG, "onCreateView()");

        // The list is requested before the view exists; showRecordList later fills the adapter
        // that is created below.
        requestRecList();
        View view = inflater.inflate(R.layout.fragment_reclist_auto, container, false);

        listView = view.findViewById(R.id.autoreclist);

        // Builds rows from whatever records holds at this point, which is empty right after
        // onCreate. The adapter then wraps this list.
        items = buildItems();
        adapter = new HistoryListAdapter(getContext(), items);
        updateList();
        updateEditState();
        skipResumeLoad = true;
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        Logger.logVerbose(TAG, "onRequestPermissionsResult() 結果通知 requestcode:" + requestCode);
        switch (requestCode) {
            case 0:
                Intent restartItt = getActivity().getIntent();

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.logVerbose(TAG, "onRequestPermissionsResult() 許可された");
                    startActivity(restartItt);
                } else {
                    Logger.logVerbose(TAG, "onRequestPermissionsResult() 許可されない");
                    restartItt.removeExtra("playtab");
                    restartItt.removeExtra("recId");
                    restartItt.removeExtra("recdate");
                    restartItt.removeExtra("recbuildname");
                    restartItt.removeExtra("reccallname");
                    restartItt.removeExtra("duration");
                }
        }
    }

    @Override
    public void onResume() {
        Logger.logVerbose(TAG, "onStart");
        super.onResume();

        if (!skipResumeLoad) {
            Logger.logInfo(TAG, "データ操作要求");
            requestRecList();
        }
        skipResumeLoad = false;
    }

    /**
     * Editing is possible whenever the list shows real records and not the placeholder.
     */
    protected void updateEditState() {
        if (null != RecordListState.getInstance().getListener()) {
            RecordListState.getInstance().getListener().onEditableChanged(!dataEmpty);
        }
    }
}
