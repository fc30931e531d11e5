/*
 * Shows one device's connection state and lets the user rename it, connect it or disconnect it,
 * with every action going through a confirmation dialog first. onCreate reads an
 * AiaccLibSPRegisterPrm and a connected flag from the launching intent. onClick opens a dialog,
 * and onPositiveClick, keyed by that dialog's tag, starts a timed spinner and sends either a
 * register request (requestSpRegister) or a rename request (requestChangeTermName). Results arrive
 * on library callbacks that move to the UI thread, stop the spinner and branch on the result code.
 * A branch may chain a second register request, save the returned settings to AppPrefs, or show
 * another dialog whose answer finishes or restarts the flow. The shared registerPrm is both the
 * request that is sent and the source of ids for renames, so its URL is rewritten before each
 * chained request.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import app.prefs.AppPrefs;
import jp.co.ixtevan.aiacclibdef.AiaccLibHierarchyPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibSPRegisterPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibTermNamePrm;
import jp.co.ixtevan.aiacclibjni.AddressbookManager;
import jp.co.ixtevan.aiacclibjni.AiacclibModule;
import jp.co.ixtevan.aiacclibjni.ClientGrpTopicManager;
import jp.co.ixtevan.aiacclibjni.DeviceManager;
import jp.co.ixtevan.util.BaseOrientationActivity;
import jp.co.ixtevan.util.LocaleContextWrapper;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;
import jp.co.ixtevan.util.SoundResources;
import jp.co.ixtevan.util.SoundResources.ServerUrls;

/**
 * Acts as the click listener for the three buttons and as the listener of every dialog it shows,
 * since each sets args.listener to this. It also serves as the SPRegisterCallback, which it
 * installs in DeviceManager's shared spRegisterCallback field only while a register request is
 * outstanding.
 */
public class DeviceConnectActivity extends BaseOrientationActivity implements
        View.OnClickListener, AlertDialogFragment.DialogActionListener,
        DeviceManager.SPRegisterCallback {

    private String tag = DeviceConnectActivity.class.getSimpleName();

    private EditText deviceNameEdit;

    private TextView changedText;

    /**
     * This instance is replaced in onCreate by the parcelable from the intent. It supplies the
     * room code, prop id, client id, system version and term number for every request, and
     * rcvSPRegisterData switches its URL before a chained register request.
     */
    private AiaccLibSPRegisterPrm registerPrm = new AiaccLibSPRegisterPrm();

    /**
     * Set once in onCreate from the "isDeviceConnected" extra and not changed afterwards. It
     * decides whether a register result is read as a disconnect outcome or a connect outcome, so
     * one requestSpRegister serves both buttons.
     */
    private boolean connected = false;

    /**
     * Counts requestSpRegister calls; only the CONNECT answer resets it to zero. Chained requests
     * after a 200 result also increment it, and the 423 retry rule reads it.
     */
    private int retryCount;

    /**
     * A single spinner fragment is reused for all requests. startSpinner arms its timeout action
     * and stopSpinner dismisses it.
     */
    private SpinnerDialogFragment spinner = new SpinnerDialogFragment();

    /**
     * Opens the confirmation only when the name field is non-empty, so an empty name does nothing.
     * The OK answer reaches onPositiveClick with tag CHANGE_TERMNAME.
     */
    private void showChangeTermNameDialog() {
        if (deviceNameEdit.getText().length() > 0)
        {
            AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();

            args.title = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.title_change_term_name);
            args.message = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.msg_change_term_name);
            args.okLabel = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.btn_ok);
            args.cancelLabel = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.btn_cancel);
            args.options = DialogContentBuilder.DialogMode.NORMAL;
            args.listener = this;

            Logger.logVerbose(tag, "changeTermNameDialogShow() title   = " + args.title);
            Logger.logVerbose(tag, "changeTermNameDialogShow() message = " + args.message);

            AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
            dialog.show(getSupportFragmentManager(), "CHANGE_TERMNAME");
        }
    }

    /**
     * The id is the dialog tag that confirmed the action, and it selects the new name to send. All
     * other fields are copied from registerPrm, so the server gets the same identifiers as in the
     * register request.
     */
    private void requestChangeTermName(final String id) {
          Logger.logVerbose(tag, "端末名称変更要求送信処理");
          Logger.logVerbose(tag, "端末名称 → " + deviceNameEdit.getText());

        AiaccLibTermNamePrm changeTermNamePrm = new AiaccLibTermNamePrm();

        changeTermNamePrm.setkURL(SoundResources.ServerUrls.renameAppClientUrl);
        changeTermNamePrm.setkRoomCode(registerPrm.getkRoomCode());
        changeTermNamePrm.setkPropId(registerPrm.getkPropId());
        changeTermNamePrm.setkCliId(registerPrm.getkCliId());
        changeTermNamePrm.setkSysVer(registerPrm.getkSysVer());

        if(id.equals("CHANGE_TERMNAME"))
        {
            changeTermNamePrm.setkTermNm(deviceNameEdit.getText().toString());
        }
        else if(id.equals("DELETE_TERMNAME"))
        {
            // For DELETE_TERMNAME the term number itself is sent as the name, as text.
            changeTermNamePrm.setkTermNm(String.valueOf(registerPrm.getkTermNo()));
        }

        // Both callbacks post to the UI thread before touching views or fragments, and each one
        // stops the spinner before showing any result.
        DeviceManager.getInstance().requestChangeTermName(changeTermNamePrm, new DeviceManager.ChangeTermNameCallback() {
            @Override
            public void rcvChangeTermName(final AiaccLibTermNamePrm wAiaccLibTermNamePrm) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logVerbose(tag, "rcvChangeTermName()     rslt : " + wAiaccLibTermNamePrm.getusRsltCd());

                        stopSpinner();

                        switch (wAiaccLibTermNamePrm.getusRsltCd()) {
                            case 200:
                                if (id.equals("CHANGE_TERMNAME")) {
                                    AppPrefs prefs = AppPrefs.getInstance();
                                    // The stored name is updated only when this device's term
                                    // number matches the stored term_no. Because the default
                                    // passed to getValue is the device's own term number, the
                                    // comparison also succeeds when no term_no is stored yet.
                                    if (registerPrm.getkTermNo().equals(prefs.getValue("term_no", registerPrm.getkTermNo()))) {
                                        prefs.setValue2("term_name", deviceNameEdit.getText().toString());
                                    }
                                    changedText.setVisibility(View.VISIBLE);
                                }
                                else if(id.equals("DELETE_TERMNAME"))
                                {
                                    // A successful delete ends the screen with no further dialog.
                                    finish();
                                }
                                break;

                            case 410:
                                showCodeNotMatchDialog();
                                break;

                            default:
                                // The dialog shows flag 71017 with the server result code, e.g.
                                // "(Error: 1502-71017(500))" for result 500.
                                showCommError(71017, wAiaccLibTermNamePrm.getusRsltCd());
                                break;
                        }
                    }
                });
            }

            @Override
            public void errChangeTermNameReq(final int errCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        stopSpinner();

                        // A request that got no result shows flag 70017 with the library error
                        // code instead of a result code.
                        showCommError(70017, errCode);
                    }
                });
            }
        });
    }

    /**
     * Tagged CODE_NOT_MATCH. Its OK answer clears the account and restarts registration (see
     * onPositiveClick).
     */
    private void showCodeNotMatchDialog() {
        AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();

        args.title = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.title_code_not_match);
        args.message = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.msg_code_not_match);
        args.okLabel = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.btn_ok);
        args.options = DialogContentBuilder.DialogMode.ERROR;
        args.listener = this;

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
        dialog.show(getSupportFragmentManager(), "CODE_NOT_MATCH");
    }

    /**
     * Appends a code line to the localized message. For example, errorFlag 70016 and errorCode 5
     * give "(Error: 1502-70016(5))". The COMM_ERROR tag has no case of its own in onPositiveClick,
     * so OK finishes the activity.
     */
    private void showCommError(int errorFlag, int errorCode) {
        AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();

        args.title = LocaleHelper.getLocalizedString(this, R.string.title_communication_error);
        args.message = LocaleHelper.getLocalizedString(this, R.string.msg_communication_error);

        String errStr =  "1502-" + errorFlag + "(" + errorCode + ")";
        args.message +=  "\n(Error: " + errStr + ")";

        args.okLabel = LocaleHelper.getLocalizedString(this, R.string.btn_ok);
        args.options = DialogContentBuilder.DialogMode.ERROR;
        args.listener = this;
        args.showFaq = true;


        Logger.logVerbose(tag, "commError_DialogShow() title   = " + args.title);
        Logger.logVerbose(tag, "commError_DialogShow() message = " + args.message);

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
        dialog.show(getSupportFragmentManager(), "COMM_ERROR");
    }

    /**
     * Tagged CONNECT. OK resets retryCount and sends the register request with connected false.
     */
    private void showConnectDialog() {
        AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();

        args.title = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.title_connect);
        args.message = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.msg_connect);
        args.okLabel = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.btn_ok);
        args.cancelLabel = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.btn_cancel);
        args.options = DialogContentBuilder.DialogMode.NORMAL;
        args.listener = this;

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
        dialog.show(getSupportFragmentManager(), "CONNECT");
    }

    /**
     * Tagged CONNECT_FAILED. OK falls to the default case and finishes the activity.
     */
    private void showConnectFailedDialog() {
        AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();

        args.title = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.title_connect_failed);
        args.message = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.msg_connect_failed);
        args.okLabel = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.btn_ok);
        args.options = DialogContentBuilder.DialogMode.ERROR;
        args.listener = this;

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
        dialog.show(getSupportFragmentManager(), "CONNECT_FAILED");
    }

    /**
     * Shown after a successful disconnect. OK sends a rename carrying the term number, and Cancel
     * finishes the activity through onNegativeClick.
     */
    private void showDeleteTermNameDialog() {
        AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();

        args.title = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.title_delete_term_name);
        args.message = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.msg_delete_term_name);
        args.okLabel = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.btn_ok);
        args.cancelLabel = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.btn_cancel);
        args.options = DialogContentBuilder.DialogMode.NORMAL;
        args.listener = this;

        Logger.logVerbose(tag, "deleteTermNameDialogShow() title   = " + args.title);
        Logger.logVerbose(tag, "deleteTermNameDialogShow() message = " + args.message);

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
        dialog.show(getSupportFragmentManager(), "DELETE_TERMNAME");
    }

    /**
     * Increments retryCount and installs this activity as DeviceManager's callback before sending
     * the current registerPrm. Both result callbacks clear that field again when they run.
     */
    private void requestSpRegister() {
        Logger.logInfo(tag, "接続/接続解除処理");

        this.retryCount++;

        DeviceManager.getInstance().spRegisterCallback = this;
        DeviceManager.getInstance().requestSpRegister(registerPrm);
    }

    /**
     * Tagged DISCONNECT. OK sends a register request without resetting retryCount, and the
     * connected flag routes the result to the disconnect branch.
     */
    private void showDisconnectDialog() {
        AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();

        args.title = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.title_disconnect);
        args.message = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.msg_disconnect);
        args.okLabel = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.btn_ok);
        args.cancelLabel = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.btn_cancel);
        args.options = DialogContentBuilder.DialogMode.NORMAL;
        args.listener = this;

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
        dialog.show(getSupportFragmentManager(), "DISCONNECT");
    }

    /**
     * Tagged DISCONNECT_FAILED. OK finishes the activity.
     */
    private void showDisconnectFailedDialog() {
        AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();

        args.title = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.title_disconnect_failed);
        args.message = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.msg_disconnect_failed);
        args.okLabel = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.btn_ok);
        args.options = DialogContentBuilder.DialogMode.ERROR;
        args.listener = this;

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
        dialog.show(getSupportFragmentManager(), "DISCONNECT_FAILED");
    }

    /**
     * Hashes the UTF-8 bytes of the input with SHA-512 and formats the result as 128 hex digits.
     * Signum 1 makes BigInteger read the 64-byte digest as unsigned, and %0128x restores leading
     * zeros that BigInteger drops; a digest starting with a 0x00 byte would otherwise give only
     * 126 digits. Any exception is printed and null is returned.
     */
    public static String sha512Hex(String base) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-512");
            digest.reset();
            digest.update(base.getBytes(StandardCharsets.UTF_8));
            BigInteger bi = new BigInteger(1, digest.digest());
            return String.format("%0128x", bi);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Tagged REGIST_FAILED. Although it uses NORMAL mode, its OK answer clears the account and
     * restarts registration just like CODE_NOT_MATCH.
     */
    private void showRegistFailedDialog() {
        AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();

        args.title = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.title_regist_failed);
        args.message = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.msg_regist_failed);
        args.okLabel = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.btn_ok);
        args.options = DialogContentBuilder.DialogMode.NORMAL;
        args.listener = this;

        Logger.logVerbose(tag, "registFailedDialogShow() title   = " + args.title);
        Logger.logVerbose(tag, "registFailedDialogShow() message = " + args.message);

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
        dialog.show(getSupportFragmentManager(), "REGIST_FAILED");
    }

    /**
     * Called only after a successful connect whose build number is non-empty. Each result field is
     * written only when it is not an empty string, so an empty field keeps the previously stored
     * value. client_id and prop_id are taken from the request in registerPrm and are written every
     * time.
     */
    private void saveRegistrationSettings(AiaccLibSPRegisterPrm prm) {
        AppPrefs pref = AppPrefs.getInstance();

        if (!prm.getkSrvRootCA().equals("")) {
            pref.setValue2("root_ca", prm.getkSrvRootCA());
        }

        // ServerUrls is told about the new server URL before the URL is stored.
        if (!prm.getkSrvInfo().getkServerUrl().equals("")) {
            ServerUrls.onUrlUpdate(prm.getkSrvInfo().getkServerUrl());
            pref.setValue2("server_url", prm.getkSrvInfo().getkServerUrl());
        }

        pref.setValue2("client_id", registerPrm.getkCliId());

        if (!prm.getkSrvInfo().getkClientCert().equals("")) {
            pref.setValue2("client_certificate", prm.getkSrvInfo().getkClientCert());
            // prm39 holds the sha512Hex of the same certificate string that is stored just above.
            pref.setValue2("prm39", sha512Hex(prm.getkSrvInfo().getkClientCert()));
        }

        if (!prm.getkSrvInfo().getkPrivateKey().equals("")) {
            pref.setValue2("secret_key", prm.getkSrvInfo().getkPrivateKey());
        }

        pref.setValue2("prop_id", registerPrm.getkPropId());

        if (!prm.getkBldNo().equals("")) {
            pref.setValue2("build_no", prm.getkBldNo());
        }

        if (!prm.getkBldNmFirst().equals("")) {
            pref.setValue2("build_name", prm.getkBldNmFirst());
        }

        if (!prm.getkHhNo().equals("")) {
            pref.setValue2("room_no", prm.getkHhNo());
        }

        if (!prm.getkHhNmFirst().equals("")) {
            pref.setValue2("room_name", prm.getkHhNmFirst());
        }

        if (!prm.getkTermNo().equals("")) {
            pref.setValue2("term_no", prm.getkTermNo());
        }

        if (!prm.getkTermNmFirst().equals("")) {
            pref.setValue2("term_name", prm.getkTermNmFirst());
        }

        // Topic settings, the address book file and the recording history are processed on every
        // call, with no empty check.
        saveTopicSettings(prm.getkCTInfo());

        if (!prm.getkMTInfo().equals("")) {
            pref.setValue2("gwgroup_topic", prm.getkMTInfo());
        }

        AddressbookManager.getInstance().createAddressBookFile(prm.getkAddBook());

        RecordingRepository.getInstance().clearHistory();

        if (!prm.getkRegCode().equals("")) {
            pref.setValue2("reg_code", prm.getkRegCode());
        }

        // A non-empty kSrvURL replaces the base URL that the other ServerUrls values are built on.
        if (!prm.getkSrvURL().equals("")) {
            ServerUrls.setBaseUrl(prm.getkSrvURL());
        }

        // room_code is overwritten only when the stored value is empty or longer than 24
        // characters. For example, "" or a 30-character code is replaced, while a 10-character
        // code is kept.
        String wRoomCode = pref.getValue("room_code", "").toString();
        if (wRoomCode.length() > 24 || wRoomCode.length() == 0) {
            pref.setValue2("room_code", prm.getkRoomCode());
        }

        // The regist flag is written after all other settings. onCreate reads it to hide the
        // registration button.
        AppPrefs.getInstance().setValue2("regist", true);
    }

    /**
     * Sorts the hierarchy entries by getCallMethod, and a null call method would throw, since a
     * switch on a null String does. Room and Client each write a single pref, so the last matching
     * entry wins. All ClientGroup entries are passed to ClientGrpTopicManager in one call, and
     * only when at least one exists.
     */
    private void saveTopicSettings(List<AiaccLibHierarchyPrm> hierarchyList) {

        List<AiaccLibHierarchyPrm> wGrupList = new ArrayList<>();
        AppPrefs prefs= AppPrefs.getInstance();

        for (AiaccLibHierarchyPrm hierarchy : hierarchyList) {
            String callMethod = hierarchy.getCallMethod();
            switch (callMethod) {
                case "Room":
                    prefs.setValue2("room_topic", hierarchy.getAkHierarchyWithSlash());
                    break;
                case "ClientGroup":
                    wGrupList.add(hierarchy);
                    break;
                case "Client":
                    prefs.setValue2("client_topic", hierarchy.getAkHierarchyWithSlash());
                    break;
                default:
                    Logger.logVerbose(tag, "setPreferenceSetting_CTInfo() unknown callMethod = " + callMethod);
                    break;
            }
        }

        if (!wGrupList.isEmpty()) {
            ClientGrpTopicManager.getInstance().setValue(wGrupList);
        }
    }

    /**
     * Shows the spinner with a timeout action. If the spinner is not dismissed within timeoutMs,
     * that action shows a communication error with errorCode as the flag and 50 as the code; a
     * CONNECT timeout, for example, shows "1502-71016(50)".
     */
    private void startSpinner(final int timeoutMs, final int errorCode) {
        Logger.logVerbose(tag, "startSpinner()");

        spinner.startSpinner(getSupportFragmentManager(), new Runnable() {
            @Override
            public void run() {
                Logger.logVerbose(tag, "spinner timeout. (" + timeoutMs + "ms)");

                stopSpinner();
                showCommError(errorCode, 50);
            }
        }, timeoutMs);
    }

    private void stopSpinner() {
        Logger.logVerbose(tag, "stopSpinner()");

        spinner.dismissSpinner(getSupportFragmentManager());
    }

    /**
     * Wraps the base context with the saved locale, so resources loaded by this activity follow
     * the app's chosen language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrapWithSavedLocale(newBase));
    }

    /**
     * Each button only opens a confirmation dialog; no request is sent until that dialog's OK
     * answer.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.changeButton:
                showChangeTermNameDialog();
                break;
            case R.id.registrationButton:
                showConnectDialog();
                break;
            case R.id.unregistrationButton:
                showDisconnectDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_connect);

        deviceNameEdit = findViewById(R.id.deviceName);
        TextView connectState = findViewById(R.id.deviceConnectState);
        Button regButton = findViewById(R.id.registrationButton);
        Button unregButton = findViewById(R.id.unregistrationButton);
        TextView deviceNumber = findViewById(R.id.deviceNumber);
        Button changeButton = findViewById(R.id.changeButton);
        changedText= findViewById(R.id.changedText);

        changeButton.setOnClickListener(this);
        regButton.setOnClickListener(this);
        unregButton.setOnClickListener(this);

        Intent intent = getIntent();

        // The extra is keyed by the parameter class's simple name. It must be present and have at
        // least one entry in getPkTermNmS, or the lines below throw.
        registerPrm = intent.getParcelableExtra(AiaccLibSPRegisterPrm.class.getSimpleName());

        String deviceName = (String) registerPrm.getPkTermNmS().get(0);
        String termNo = registerPrm.getkTermNo();

        new ActionBarTitleHelper().setupActionBar(this, getSupportActionBar(), deviceName, true);

        connected = intent.getBooleanExtra("isDeviceConnected", false);

        int connectResId = connected ? R.string.label_connected :R.string.label_unconnected;
        connectState.setText(LocaleHelper.getLocalizedString(this, connectResId));

        // Connected shows only the unregister button and unconnected shows only the register
        // button. The regist pref then hides the register button as well, so an unconnected device
        // on a registered app shows neither button.
        regButton.setVisibility(connected ? View.GONE : View.VISIBLE);
        unregButton.setVisibility(connected ? View.VISIBLE : View.GONE);

        boolean isRegistered = (Boolean) AppPrefs.getInstance().getValue("regist", false);
        if (isRegistered) {
            regButton.setVisibility(View.GONE);
        }

        // Set default input filters
        deviceNameEdit.setFilters(SafeTextFilter.createDefaultFilters());

        deviceNameEdit.setText(deviceName);
        // Places the cursor after the last character of the prefilled name.
        deviceNameEdit.setSelection(deviceNameEdit.getText().length());

        deviceNumber.setText(termNo);

        changeButton.setVisibility(View.VISIBLE);
        // The "changed" notice stays hidden until a rename succeeds.
        changedText.setVisibility(View.INVISIBLE);

        // Both of these are used only by onTouchEvent.
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        layout = findViewById(R.id.layoutDeviceConnect);
    }

    private LinearLayout layout;
    private  InputMethodManager inputMethodManager;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives touches that no child view handled. It hides the keyboard and moves focus to the
     * layout so the name field loses focus.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        inputMethodManager.hideSoftInputFromWindow(layout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        layout.requestFocus();

        return super.onTouchEvent(event);
    }

    /**
     * Only a cancel on DELETE_TERMNAME finishes the screen; every other cancel just closes its
     * dialog.
     */
    @Override
    public void onNegativeClick(String dialogTag) {
        switch (dialogTag) {
            case "DELETE_TERMNAME":
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPositiveClick(String dialogTag) {
        // All requests start from this positive callback of their dialogs; onNegativeClick acts
        // only on DELETE_TERMNAME. Any tag not listed here, such as COMM_ERROR or CONNECT_FAILED,
        // finishes the activity.
        switch (dialogTag) {
            case "CONNECT":
                // The reset comes before requestSpRegister, so this first attempt counts as 1.
                startSpinner(20000, 71016);
                this.retryCount = 0;
                requestSpRegister();
                break;
            case "CHANGE_TERMNAME":
            case "DELETE_TERMNAME":
                // Both tags send the same rename request; the tag passed through chooses which
                // name is sent.
                startSpinner(20000, 71017);
                requestChangeTermName(dialogTag);
                break;
            case "DISCONNECT":
                // Unlike CONNECT, this leaves retryCount at its current value.
                startSpinner(20000, 71016);
                requestSpRegister();
                break;
            case "REGIST_FAILED":
            case "CODE_NOT_MATCH":
                // 再起動
                AppPrefs.getInstance().clearAccount();

                MyApplication.setDebugMode(false);

                // CLEAR_TOP with SINGLE_TOP reuses an existing StartRegistrationActivity in the
                // task and closes the activities above it, instead of stacking a new copy.
                Intent intent = new Intent(getApplicationContext(), StartRegistrationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    public void rcvSPRegisterData(final AiaccLibSPRegisterPrm prm) {
        // Clears the shared callback first, then stops the spinner unless the outcome is an
        // unconnected 423, whose branch below restarts or stops the spinner itself.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (DeviceManager.getInstance().spRegisterCallback != null) {
                    DeviceManager.getInstance().spRegisterCallback = null;
                }

                int rsltCd = prm.getusRsltCd();
                if (!connected && rsltCd == 423) {
                    // 再接続ステータスのため接続ダイアログは閉じない
                }
                else {
                    stopSpinner();
                }

                // Disconnect branch: a 200 result with both a URL and a root CA stores them and
                // resends to unregAppClientUrl at the new base; that second response comes back
                // through this method. A 200 result without them clears regist, but only when the
                // request's client id equals the stored one, and then asks whether to delete the
                // name.
                if (connected) {
                    switch (rsltCd) {
                        case 200:
                            if (!prm.getkSrvURL().equals("") && !prm.getkSrvRootCA().equals("")) {
                                AppPrefs.getInstance().setValue2("root_ca", prm.getkSrvRootCA());
                                ServerUrls.setBaseUrl(prm.getkSrvURL());
                                registerPrm.setkURL(ServerUrls.unregAppClientUrl);
                                requestSpRegister();
                            }
                            else {
                                if (registerPrm.getkCliId().equals(AppPrefs.getInstance().getValue("client_id", ""))) {
                                    AppPrefs.getInstance().setValue2("regist", false);
                                }
                                showDeleteTermNameDialog();
                            }
                            break;

                        case 409:
                            finish();
                            break;

                        case 410:
                            showCodeNotMatchDialog();
                            break;

                        default:
                            showDisconnectFailedDialog();
                            break;
                    }
                } else {
                    // Connect branch: a 200 result with an empty kBldNo only supplies a root CA
                    // and base URL, so the request is resent to regAppClientUrl. A 200 result with
                    // a build number is final: settings are saved, the library is reinitialised,
                    // and the isFromQR extra decides whether AplStatusDisplayActivity opens before
                    // this screen closes.
                    switch (rsltCd) {
                        case 200:
                            if (!prm.getkBldNo().equals("")) {
                                MyApplication.clearPendingUnregister();
                                saveRegistrationSettings(prm);
                                AiacclibModule.getInstance().init_library();

                                boolean fromQR = getIntent().getBooleanExtra("isFromQR", false);
                                if (fromQR) {
                                    Intent wIntent = new Intent(getApplicationContext(), AplStatusDisplayActivity.class);
                                    wIntent.putExtra("DeviceConnectActivity", true);
                                    startActivity(wIntent);
                                    finish();
                                } else {
                                    finish();
                                }
                            }
                            else {
                                AppPrefs.getInstance().setValue2("root_ca", prm.getkSrvRootCA());
                                ServerUrls.setBaseUrl(prm.getkSrvURL());
                                registerPrm.setkURL(ServerUrls.regAppClientUrl);
                                requestSpRegister();
                            }
                            break;

                        case 412:
                            showRegistFailedDialog();
                            break;

                       case 423:
                            // The first request sets retryCount to 1, and retries run at 1 and 2.
                            // This allows three requests in all before the failure dialog. Each
                            // retry is sent 3000 ms later under a fresh 23000 ms spinner, which
                            // covers that delay.
                            if (retryCount < 3) {
                                startSpinner(23000, 71016);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestSpRegister();
                                    }
                                }, 3000L);
                            } else {
                                stopSpinner();
                                showConnectFailedDialog();
                            }
                            break;

                        // These result codes each open a message dialog by key through
                        // MessageDialogManager, and this screen stays open.
                        case 402:
                            MessageDialogManager.getInstance().showDialog(DeviceConnectActivity.this, "FREE_TRIAL");
                            break;

                        case 405:
                            MessageDialogManager.getInstance().showDialog(DeviceConnectActivity.this, "STOP_SERVICE");
                            break;

                        case 429:
                            MessageDialogManager.getInstance().showDialog(DeviceConnectActivity.this, "REACHED_LIMIT");
                            break;

                        case 410:
                            showCodeNotMatchDialog();
                            break;

                        default:
                            showConnectFailedDialog();
                            break;
                    }
                }
            }
        });
    }

    /**
     * Called when the register request got no result. It clears the shared callback and shows flag
     * 70016 with the library error code.
     */
    @Override
    public void errSPRegisterReq(final int errCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (DeviceManager.getInstance().spRegisterCallback != null) {
                    DeviceManager.getInstance().spRegisterCallback = null;
                }

                stopSpinner();

                showCommError(70016, errCode);
            }
        });
    }
}
