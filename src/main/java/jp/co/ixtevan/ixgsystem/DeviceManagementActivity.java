/*
 * Shows the devices registered to a room and lets the user pick one to register or unregister it.
 * On resume it either shows a list carried in the launching intent (only on the first resume after
 * a QR launch) or asks DeviceManager for the room's list, under a spinner that turns into a
 * communication error after 10 seconds. The reply comes back through the RoomSPListCallback
 * methods. These post to the UI thread, stop the spinner, and then show the list, retry after
 * storing server settings, or show one of three error dialogs. OK taps on those dialogs return
 * through onPositiveClick, matched by the tag each dialog was shown with.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.prefs.AppPrefs;
import jp.co.ixtevan.aiacclibdef.AiaccLibRoomSPListGetPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibSPRegisterPrm;
import jp.co.ixtevan.aiacclibjni.DeviceManager;
import jp.co.ixtevan.util.BaseOrientationActivity;
import jp.co.ixtevan.util.LocaleContextWrapper;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;
import jp.co.ixtevan.util.SoundResources;

public class DeviceManagementActivity extends BaseOrientationActivity
        implements AlertDialogFragment.DialogActionListener,
        DeviceManager.RoomSPListCallback {

    // ログ出力用
    private String logTag = DeviceManagementActivity.class.getSimpleName();

    private ListView deviceListView;
    private TextView deviceLabel;

    // スピナー
    private SpinnerDialogFragment spinnerHelper = new SpinnerDialogFragment();
    /**
     * True until the first resume. A QR launch therefore shows the intent's list only once, and
     * every later resume fetches a fresh list from the server.
     */
    private boolean fromQrPending = true;
    /**
     * Room code read from preferences in onCreate, or empty if none is stored. It is sent with
     * every list request and copied into each register or unregister request.
     */
    private String roomCode = "";

    /**
     * コードが一致しないエラーを表示
     */
    private void showCodeNotMatchDialog() {
        AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();
        args.title = LocaleHelper.getLocalizedString(
                MyApplication.getInstance().getApplicationContext(), R.string.title_code_not_match);
        args.message = LocaleHelper.getLocalizedString(
                MyApplication.getInstance().getApplicationContext(), R.string.msg_code_not_match);
        args.okLabel = LocaleHelper.getLocalizedString(
                MyApplication.getInstance().getApplicationContext(), R.string.btn_ok);
        args.options = DialogContentBuilder.DialogMode.ERROR;
        args.listener = this;   // ダイアログの「キャンセル」時の通知を受け取る。
        AlertDialogFragment.newInstance(args).show(getSupportFragmentManager(), "CODE_NOT_MATCH");
    }

    /**
     * 通信エラーを表示
     */
    private void showCommError(int errCode, int repCode) {
        AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();
        args.title = LocaleHelper.getLocalizedString(
                MyApplication.getInstance().getApplicationContext(), R.string.title_communication_error);
        args.message = LocaleHelper.getLocalizedString(
                MyApplication.getInstance().getApplicationContext(), R.string.msg_communication_error);

        // With errCode 70015 and repCode 500, the message gains the line "(Error:
        // 1501-70015(500))".
        String errString = "1501-" + errCode + "(" + repCode + ")";
        args.message += "\n(Error: " + errString + ")";
        args.okLabel = LocaleHelper.getLocalizedString(
                MyApplication.getInstance().getApplicationContext(), R.string.btn_ok);
        args.options = DialogContentBuilder.DialogMode.ERROR;
        args.listener = this;   // ダイアログの「キャンセル」時の通知を受け取る。
        args.showFaq = true;
        // The "COMM_ERROR" tag is what onPositiveClick matches to close this screen.
        AlertDialogFragment.newInstance(args).show(getSupportFragmentManager(), "COMM_ERROR");
    }

    /**
     * 部屋の機器リストリクエスト送信
     */
    private void requestRoomDevices() {
        // If nothing stops the spinner within 10000 ms, its timeout action shows a communication
        // error with codes 71015 and 50.
        startSpinner(10000);

        // Set before the request is sent so the reply reaches this screen; onDestroy clears it.
        DeviceManager.getInstance().roomSPListCallback = DeviceManagementActivity.this;
        // リクエスト送信
        AiaccLibRoomSPListGetPrm prm = new AiaccLibRoomSPListGetPrm();
        // The same roomCode also goes into every register or unregister request built in
        // showDeviceList.
        prm.setkRoomCode(this.roomCode);
        DeviceManager.getInstance().requestRoomSPList(prm);
    }

    /**
     * 部屋の機器リスト表示
     */
    private void showDeviceList(final AiaccLibRoomSPListGetPrm roomList) {
        // The adapter and the click listener both use the reply's device list, so a click position
        // indexes the same entry that was drawn.
        final DeviceListAdapter adapter = new DeviceListAdapter(this, R.layout.list_device_list_item, roomList.getPkSPInfoS());
        deviceListView.setAdapter(adapter);
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 機器登録/解除処理へ
                AiaccLibSPRegisterPrm prm = new AiaccLibSPRegisterPrm();
                // The request combines the room's property id with the tapped device's client id,
                // terminal number and name.
                prm.setkPropId(roomList.getkPropId());
                prm.setkCliId(roomList.getPkSPInfoS().get(position).getkCliId());
                prm.setkTermNo(roomList.getPkSPInfoS().get(position).getkTermNo());
                prm.setPkTermNmS(roomList.getPkSPInfoS().get(position).getPkTermNmS());
                prm.setkRoomCode(roomCode);
                // 機器が登録済みか判定
                boolean isDevConnected = false;
                // A nonzero registration status marks the device as already registered, so the
                // unregister URL is used; zero selects the register URL.
                if (roomList.getPkSPInfoS().get(position).getUsRegSts() != 0) {
                    isDevConnected = true;
                }
                if (isDevConnected) {
                    prm.setkURL(SoundResources.ServerUrls.unregAppClientUrl);
                }
                else {
                    prm.setkURL(SoundResources.ServerUrls.regAppClientUrl);
                }

                Intent intent = new Intent(getApplicationContext(), DeviceConnectActivity.class);
                intent.putExtra(AiaccLibSPRegisterPrm.class.getSimpleName(), prm);
                intent.putExtra("isDeviceConnected", isDevConnected);
                // The QR flag is passed on unchanged from this screen's own intent, and defaults
                // to false when absent.
                intent.putExtra("isFromQR", getIntent().getBooleanExtra("isFromQR", false));
                startActivity(intent);
            }
        });
        String roomMonitorName = "";
        // The label formats the first entry of getPkHhNmS into label_device_management; an empty
        // list leaves the label blank.
        if (!roomList.getPkHhNmS().isEmpty()) {
            roomMonitorName = String.format(LocaleHelper.getLocalizedString(this,
                    R.string.label_device_management), roomList.getPkHhNmS().get(0));
        }
        deviceLabel.setText(roomMonitorName);
        // アダプターを更新して再描画
        adapter.notifyDataSetChanged();
        deviceListView.invalidateViews();
        deviceListView.refreshDrawableState();
    }

    /**
     * 空回線エラー表示
     */
    private void showRoomDeviceEmptyDialog() {
        AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();
        args.title = LocaleHelper.getLocalizedString(
                MyApplication.getInstance().getApplicationContext(), R.string.title_room_device_empty);
        args.message = LocaleHelper.getLocalizedString(
                MyApplication.getInstance().getApplicationContext(), R.string.msg_room_device_empty);
        args.okLabel = LocaleHelper.getLocalizedString(
                MyApplication.getInstance().getApplicationContext(), R.string.btn_ok);
        args.options = DialogContentBuilder.DialogMode.ERROR;
        args.listener = this;   // ダイアログの「キャンセル」時の通知を受け取る。
        // The "ROOM_DEVICE_EMPTY" tag makes onPositiveClick clear the account and restart
        // registration.
        AlertDialogFragment.newInstance(args).show(getSupportFragmentManager(), "ROOM_DEVICE_EMPTY");
    }

    /**
     * スピナーを表示し、一定時間後にエラーに自動遷移させる
     *
     * @param timeoutMs タイムアウト時間(ms)
     */
    private void startSpinner(final int timeoutMs) {
        Logger.logVerbose(logTag, "startSpinner()");

        // This runnable is the timeout action given to the spinner helper; it dismisses the
        // spinner itself before showing the error.
        spinnerHelper.startSpinner(getSupportFragmentManager(), new Runnable() {
            @Override
            public void run() {

                // タイムアウト発生
                Logger.logVerbose(logTag, "spinner timeout. (" + timeoutMs + "ms)");

                stopSpinner();
                // エラーメッセージダイアログを表示
                showCommError(71015, 50);
            }
        }, timeoutMs);
    }

    /**
     * スピナーを消す
     */
    private void stopSpinner() {
        Logger.logVerbose(logTag, "stopSpinner()");
        spinnerHelper.dismissSpinner(getSupportFragmentManager());
    }

    /**
     *
     * @param base コンテキスト
     */
    @Override
    protected void attachBaseContext(Context base) {

        // Wrapping the base context applies the saved locale to every resource this screen loads.
        super.attachBaseContext(LocaleContextWrapper.wrapWithSavedLocale(base));
    }

    /**
     * Starts this screen with no extras, so isFromQR reads false and every resume requests the
     * list from the server.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, DeviceManagementActivity.class);
        context.startActivity(starter);
    }

    /*******************
     * RoomSPListCallback
     ********************/
    @Override
    public void errRoomSPListReq(final int repCode) {
        // Posted to the UI thread because it touches the spinner and dialogs. Code 70015 marks a
        // failed request, unlike 71015, which is used for timeouts and unexpected result codes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopSpinner();
                showCommError(70015, repCode);
            }
        });
    }

    @Override
    public void onPositiveClick(String dialogTag) {
        // COMM_ERROR only closes the screen. The two room errors clear the stored account, turn
        // debug mode off and reopen StartRegistrationActivity with CLEAR_TOP, which drops any
        // activities above an existing instance. Other tags are ignored.
        switch (dialogTag) {
            case "COMM_ERROR":
                // 画面を閉じる
                finish();
                break;
            case "CODE_NOT_MATCH":
            case "ROOM_DEVICE_EMPTY":
                // [登録のはじめから登録する]画面に遷移
                final AppPrefs prefs = AppPrefs.getInstance();
                prefs.clearAccount();

                MyApplication.setDebugMode(false);
                Intent intent = new Intent(getApplicationContext(),
                        StartRegistrationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * Cancel taps need no handling, because every dialog here reacts only to OK.
     */
    @Override
    public void onNegativeClick(String tag) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The value is read before any request is sent, because onResume, which sends the first
        // request, runs after onCreate.
        roomCode = (String)AppPrefs.getInstance().getValue("room_code", "");
        setContentView(R.layout.activity_device_management);
        // ListView初期化
        deviceListView = (ListView)this.findViewById(R.id.deviceListView);
        // An empty, selectable footer view is added below the device rows.
        deviceListView.addFooterView(new View(this), null, true);

        deviceLabel = (TextView)this.findViewById(R.id.labelDeviceManagement);
        final ActionBarTitleHelper actionBarTitleHelper = new ActionBarTitleHelper();
        actionBarTitleHelper.setupActionBar(this, getSupportActionBar(), LocaleHelper.getLocalizedString(
                this, R.string.title_device_management), true);

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // 閉じた画面には遅れた応答を渡さない
        if (DeviceManager.getInstance().roomSPListCallback == this) {
            DeviceManager.getInstance().roomSPListCallback = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 機器登録画面(DeviceConnectActivity)を閉じた時点で、保留した登録解除を表示する
        MyApplication.runPendingUnregister(this);

        // A QR launch shows the intent's list on its first resume and queries the server on every
        // later resume; any other launch queries the server on every resume.
        if (getIntent().getBooleanExtra("isFromQR", false)) {
            if (fromQrPending) {
                fromQrPending = false;
                AiaccLibRoomSPListGetPrm roomList = getIntent().getParcelableExtra(
                        AiaccLibRoomSPListGetPrm.class.getSimpleName());
                showDeviceList(roomList);
            } else {
                requestRoomDevices();
            }
        } else {
            requestRoomDevices();
        }
    }

    /*******************
     * RoomSPListCallback
     ********************/
    @Override
    public void rcvRoomSPListData(final AiaccLibRoomSPListGetPrm roomList) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopSpinner();
                // Result codes 200, 402, 405 and 429 are handled alike, 410 shows the
                // code-mismatch dialog, and any other code becomes a communication error that
                // carries that code as repCode.
                switch (roomList.getUsRsltCd()) {
                    case 200:
                    case 402:
                    case 405:
                    case 429:
                        // An empty property id means the reply holds server settings rather than a
                        // room. The root CA and base URL are saved, and the request is sent again,
                        // which also restarts the spinner.
                        if (roomList.getkPropId().equals("")) {
                            AppPrefs.getInstance().setValue2("root_ca", roomList.getkSrvRootCA());
                            SoundResources.ServerUrls.setBaseUrl(roomList.getkSrvURL());
                            requestRoomDevices();       // もう一度リクエスト送信
                        }
                        else {
                            // An empty list leads to the dialog whose OK clears the account.
                            if (roomList.getPkSPInfoS().size() == 0){       // 機器リストが空の場合
                                showRoomDeviceEmptyDialog();
                            }
                            else{
                                showDeviceList(roomList);
                            }
                        }
                        break;
                    case 410:
                        // 部屋コードが一致しない場合
                        showCodeNotMatchDialog();
                        break;
                    default:
                        showCommError(71015, roomList.getUsRsltCd());
                        break;
                }
            }
        });
    }
}
