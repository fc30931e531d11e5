/*
 * Lists address book terminals of the kinds picked by the launching intent's "Button" extra, and
 * opens MonitoringActivity for the entry the user taps. onCreate first fills listData from the
 * address book already held by AddressbookManager and binds it to a SimpleAdapter. It then asks
 * the server for a fresh book, whose callback refills the same listData on the UI thread. listData
 * is shared by setListData, the adapter and the click handler, so it is changed in place and never
 * replaced. Dialog button callbacks react to the tags of the dialogs this screen raises.
 */
package jp.co.ixtevan.ixgsystem;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.call.CallDispatcher;
import app.prefs.AppPrefs;
import jp.co.ixtevan.aiacclibdef.AiaccLibAddBookInfoGetPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibDef;
import jp.co.ixtevan.aiacclibjni.AddressbookItem;
import jp.co.ixtevan.aiacclibjni.AddressbookManager;
import jp.co.ixtevan.util.BaseOrientationActivity;
import jp.co.ixtevan.util.LocaleContextWrapper;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;

public class MonitorListActivity extends BaseOrientationActivity implements AlertDialogFragment.DialogActionListener, MessageDialogManager.ErrorSource {
    static final String TAG = MonitorListActivity.class.getSimpleName();
    private SimpleAdapter adapter;
    private SpinnerDialogFragment spinner = new SpinnerDialogFragment();

    ArrayList<HashMap<String, String>> listData = new ArrayList<>();

    /**
     * A buttonType of 0 keeps only D_IXG_DM7 terminals, and any other value keeps the seven D_IX_
     * kinds listed. For example, with buttonType 1 a D_IX_DA entry matches and a D_IXG_DM7 entry
     * does not.
     */
    private boolean isMatchingTerm(AddressbookItem item, int buttonType) {
        boolean match;
        int termKind = item.getTermKind();
        if (buttonType == 0) {
            match = (termKind == AiaccLibDef.D_IXG_DM7);
        } else {
            match =
                    (termKind == AiaccLibDef.D_IX_BA) ||
                    (termKind == AiaccLibDef.D_IX_DA) ||
                    (termKind == AiaccLibDef.D_IX_DV) ||
                    (termKind == AiaccLibDef.D_IX_SSA) ||
                    (termKind == AiaccLibDef.D_IX_SS_2G) ||
                    (termKind == AiaccLibDef.D_IX_EA) ||
                    (termKind == AiaccLibDef.D_IX_FA);
        }
        return match;
    }

    private void onListItemClicked(AdapterView<?> parent, View view,
                                              int position, long id) {
        // Without the RECORD_AUDIO grant the dialog tagged MICPERM_DENIED is shown; its positive
        // button does nothing more, so the user stays on the list.
        boolean recordSettingEnabled =
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED;        // マイク権限を取得
        if (recordSettingEnabled == false) {        // マイク権限がない場合
            MessageDialogManager.getInstance().showDialog(MonitorListActivity.this, "MICPERM_DENIED");
            return;
        }

        // When the phone is busy the tap is dropped silently and the list stays enabled.
        if (CallDispatcher.getInstance().isPhoneBusy()) {
            return;
        }

        // The list is disabled before the monitor screen is started and is not re-enabled, because
        // this activity finishes right after.
        parent.setEnabled(false);

        // The row is one of the maps built in setListData, so it holds the keys "item", "subItem"
        // and "number".
        HashMap<String, String> item = (HashMap<String, String>) ((ListView) parent).getItemAtPosition(position);
        // The building name comes first, joined by "&&&": "Bldg A" and "Door 1" give "Bldg
        // A&&&Door 1". MonitoringActivity passes this string to setDisplayName.
        String displayName = item.get("subItem") + "&&&" + item.get("item");
        String termno = item.get("number");

        Intent intent = new Intent(getApplicationContext(), MonitoringActivity.class);
        intent.putExtra("TERMNO", termno);
        intent.putExtra("DISPNAME", displayName);

        startActivity(intent);
        // Finishing removes the list from the back stack, so leaving the monitor screen does not
        // come back here.
        finish();
    }

    /**
     * 新しくアドレス帳をサーバから読み込む。
     */
    private void reloadAddressBook() {
        Logger.logVerbose(TAG, "reloadAddressBook()");
        // The timeout is 10000 ms. If neither callback arrives first, the spinner's timeout
        // runnable shows the error dialog.
        startSpinner(10000);
        // アドレス帳を新しく読み込む
        AddressbookManager adrBookMgr = AddressbookManager.getInstance();
        // The callback is set on a shared singleton and replaces any earlier one; onDestroy sets
        // it to null so the manager stops calling into a finished screen.
        adrBookMgr.setCallback(new AddressbookManager.Callback() {
            @Override
            public void didSetAddressBook(AiaccLibAddBookInfoGetPrm param) {
                Logger.logVerbose(TAG, "didSetAddressBook() result = " + param.getnRsltCd());
                int errCode;
                stopSpinner();
                // A result code of 200 takes the success path: the received book is written with
                // createAddressBookFile and read back with getAddressBookList. Any other code
                // falls through to the error dialog with 71003 and that result code.
                if (param.getnRsltCd() == 200) {
                    AddressbookManager adrBookMgr = AddressbookManager.getInstance();
                    adrBookMgr.createAddressBookFile(param.getkAddrBook());
                    List<AddressbookItem> addressbookList = adrBookMgr.getAddressBookList();
                    // The filter is read again from the launching intent, so a reload applies the
                    // same terminal kinds as onCreate.
                    int buttonType = getIntent().getIntExtra("Button", 0);
                    // The list is refilled and the adapter notified through runOnUiThread because
                    // the adapter's data must change on the UI thread, where the list reads it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setListData(addressbookList, buttonType);
                            adapter.notifyDataSetChanged();
                        }
                    });
                    // Returning here skips the error dialog below.
                    return;
                } else {
                    // エラー表示 called did not success
                    errCode = 71003;
                }
                // エラー表示
                MessageDialogManager.getInstance().showErrorDialog(MonitorListActivity.this, errCode, param.getnRsltCd());
            }

            // This path carries only an error code and no result parameter; it closes the spinner
            // and shows error 70003 with that code.
            @Override
            public void errGetAddressBook(int errCode) {
                // エラー処理
                stopSpinner();
                // エラー表示
                MessageDialogManager.getInstance().showErrorDialog(MonitorListActivity.this, 70003, errCode);
            }
        });

        // The request is made only after the callback is set, so the response always finds it.
        adrBookMgr.requestAddressBook();
    }

    /**
     * The list is cleared and refilled in place because the adapter holds this same ArrayList. An
     * empty address book, or one with no matching kind, leaves the list empty.
     */
    private void setListData(List<AddressbookItem> addressbookList, int type) {
        Logger.logVerbose(TAG, "setListData()");
        listData.clear();
        for (int i = 0; i < addressbookList.size(); i++) {
            AddressbookItem item = addressbookList.get(i);
            boolean match = isMatchingTerm(item, type);
            if (match) {
                HashMap<String, String> data = new HashMap<>();
                data.put("item", item.getTermName());
                data.put("subItem", item.getBuildName());
                data.put("number", item.getTermNo());
                listData.add(data);
            }
        }
    }

    /**
     * On timeout the runnable logs the wait in ms, closes the spinner and shows error 70003 with
     * detail 50.
     */
    private void startSpinner(final int timeout) {
        Logger.logVerbose(TAG, "startSpinner()");
        spinner.startSpinner(getSupportFragmentManager(),
                new Runnable() {
                    @Override
                    public void run() {
                        String logMsg = "spinner timeout. (" + timeout + "ms)";
                        Logger.logVerbose(TAG, logMsg);
                        stopSpinner();
                        // エラー処理 called spinner timeout.
                        MessageDialogManager.getInstance().showErrorDialog(MonitorListActivity.this, 70003, 50);
                    }
                }, timeout);

    }

    /**
     * The activity finishes after starting registration, so back does not return to this list.
     */
    private void goToRegistration() {
        StartRegistrationActivity.start(this);
        finish();
    }

    private void stopSpinner() {
        Logger.logVerbose(TAG, "stopSpinner()");
        spinner.dismissSpinner(getSupportFragmentManager());
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped with the saved locale, so resources are looked up in the
        // stored language.
        super.attachBaseContext(LocaleContextWrapper.wrapWithSavedLocale(base));
    }

    @Override
    public String getErrorType() {
        return "0802";
    }

    @Override
    public void onPositiveClick(String tag) {
        Logger.logVerbose(TAG, "onPositiveClick(tag=" + tag + ")");
        // COMM_ERROR and MICPERM_DENIED only close the dialog. UNREGISERTED_ERROR clears the
        // stored account, turns debug mode off and moves to registration.
        switch (tag) {
            case "COMM_ERROR": {
                break;
            }
            case "MICPERM_DENIED": {
                break;
            }
            case "UNREGISERTED_ERROR": {
                AppPrefs.getInstance().clearAccount();
                MyApplication.setDebugMode(false);
                goToRegistration();
                break;
            }
            default: {
                Logger.logVerbose(TAG, "onPositiveClick(tag=" + tag + "), tag unknown.");
                break;
            }
        }
    }

    @Override
    public void onNegativeClick(String tag) {
        Logger.logVerbose(TAG, "onNegativeClick(tag=" + tag + ")");
    }

    @Override
    public String getLabel() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitorlist);
        // ActionBar表示
        ActionBarTitleHelper actBar = new ActionBarTitleHelper();
        actBar.setupActionBar(this, getSupportActionBar(),
                LocaleHelper.getLocalizedString(this, R.string.title_monitor_list), true);

        // The cached book is shown at once, before the server reload started at the end of
        // onCreate returns.
        List<AddressbookItem> addressbookList = AddressbookManager.getInstance().getAddressBookList();
        int buttonType = getIntent().getIntExtra("Button", 0);
        setListData(addressbookList, buttonType);
        ListView listView = findViewById(R.id.monitorlist);
        // "item" (terminal name) goes to text1 and "subItem" (building name) goes to text2 of each
        // two-line row.
        adapter =
                new SimpleAdapter(
                        this, listData,
                        R.layout.list_two_lines,
                        new String[]{"item", "subItem"},
                        new int[]{android.R.id.text1, android.R.id.text2});
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                onListItemClicked(parent, view, position, id);
            }
        });
        // The reload starts only after the adapter is assigned, because its success callback calls
        // adapter.notifyDataSetChanged.
        reloadAddressBook();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AddressbookManager.getInstance().setCallback(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                this.finish();
                return true;
            // Refresh runs the whole reload again, including a new spinner and callback.
            case R.id.refresh:
                Logger.logVerbose(TAG, "refresh menu ");
                reloadAddressBook();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
