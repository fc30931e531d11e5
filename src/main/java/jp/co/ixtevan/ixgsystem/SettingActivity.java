/*
 * Shows the settings screen and keeps the auto-record ("record") preference in step with the
 * server. On start and on every resume it asks for the app status under a timed spinner; the
 * response updates the stored record flag and consent ("aplstatus"), and the list summaries are
 * then redrawn. When the user confirms a record change, the request is sent only if consent is 1;
 * otherwise the preference is rolled back and a consent warning is shown. isAutoRecEnabled holds
 * the last confirmed record value, and every rollback writes it back. Response handlers are
 * registered before each request, cleared after one reply, on spinner timeout and in onPause.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListAdapter;

import java.util.Locale;

import app.prefs.AppPrefs;
import app.sync.SettingsSync;
import jp.co.ixtevan.aiacclibdef.AiaccLibAplStatusPrm;
import jp.co.ixtevan.aiacclibdef.AiaccLibRecSettingPrm;
import jp.co.ixtevan.aiacclibjni.AplStatusManager;
import jp.co.ixtevan.aiacclibjni.InfoManager;
import jp.co.ixtevan.util.BaseOrientationActivity;
import jp.co.ixtevan.util.LocaleContextWrapper;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;
import jp.co.ixtevan.util.SoundResources;

/**
 * 設定画面アクティビティクラス
 */
public class SettingActivity extends BaseOrientationActivity
        implements CustomListPreference.DismissListener,
        AlertDialogFragment.DialogActionListener,
        MessageDialogManager.ErrorSource {
    /** for debugging */
    private final String logTag = SettingActivity.class.getSimpleName();

    /** 設定変更ハンドラ */
    private Handler autoRecHandler;

    /**
     * Receives an empty message when the user leaves through the back key or the home button; it
     * is static, so it is set before this activity exists.
     */
    private static Handler finishHandler;

    /** 同意状態取得ハンドラ */
    private Handler aplStatusHandler;

    /**
     * One spinner helper is reused for both requests; its timeout runnable comes from
     * startSpinner.
     */
    private SpinnerDialogFragment spinnerHelper = new SpinnerDialogFragment();

    /** 自動録画設定の状態を持つ変数 */
    private boolean isAutoRecEnabled;

    /** 保持するfragment */
    private SettingsFragment settingsFragment;

    /**
     * 録画設定取得要求
     */
    private void requestAplStatus() {
        // The handler is installed before the spinner starts and the request is sent, so a reply
        // arriving right after the request still has a receiver. The spinner's timeout is 10000
        // ms.
        Logger.logVerbose(this.logTag, "aplStatusReq()  -------- start");
        this.setAplStatusHandler();
        this.startSpinner(70005,
                10000);
        AplStatusManager.getInstance().aplStatusGetRequest(SoundResources.ServerUrls.checkConsentTermUrl);
        Logger.logVerbose(this.logTag, "aplStatusReq()  -------- end");
    }

    /**
     * 録画設定要求
     */
    private void requestAutoRecSetting(Boolean isSetOn) {
        // isSetOn is the new value already written to the "record" preference; isAutoRecEnabled is
        // left unchanged until the 71014 reply decides whether to keep or revert it.
        Logger.logVerbose(this.logTag, "autoRecSettingSetRequest()  -------- start");
        this.setAutoRecHandler();
        this.startSpinner(70014,
                10000);
        InfoManager.getInstance().autoRecSettingSetRequest(isSetOn);
        Logger.logVerbose(this.logTag, "autoRecSettingSetRequest()  -------- end");
    }

    /**
     * GDPR警告ダイアログを開く
     */
    private void showGdprWarningDialog() {
        Logger.logVerbose(this.logTag, "gdprWarning_DialogShow()  -------- start");
        // The dialog is posted to the main looper so it is shown on the UI thread whichever thread
        // calls this method.
        Handler postDelayTask = new Handler(Looper.getMainLooper());
        postDelayTask.post(new Runnable() {
            @Override
            public void run() { // UIスレッドでの処理

                AlertDialogFragment.DialogArgs
                        agreementDialog = new AlertDialogFragment.DialogArgs();

                agreementDialog.title = LocaleHelper.
                        getLocalizedString(getApplicationContext(), R.string.title_gdpr_error);
                agreementDialog.message = LocaleHelper.
                        getLocalizedString(getApplicationContext(), R.string.msg_gdpr_error);

                agreementDialog.okLabel = LocaleHelper.
                        getLocalizedString(getApplicationContext(), R.string.btn_ok);

                // Tag "GDPR_ERROR" reaches onPositiveClick, which takes no action for it; the
                // preference has already been rolled back by the caller.
                agreementDialog.listener = SettingActivity.this;
                agreementDialog.options = DialogContentBuilder.DialogMode.NORMAL;
                AlertDialogFragment.newInstance(agreementDialog)
                        .show(getSupportFragmentManager(), "GDPR_ERROR");

            }
        });
        Logger.logVerbose(this.logTag, "gdprWarning_DialogShow()  -------- end");
    }

    /**
     * preferenceファイルから、キーに該当する値(文字列)を取得するメソッド
     * @param key preferenceのキー
     * @param entriReso 表示用の選択肢の配列
     * @return String あるキーに対する値
     */
    private String getSummary(String key, CharSequence[] entriReso) {
        // Maps a preference key to its display text. Keys that do not match any case, including
        // the "" that reloadSummary passes for a null key, return "".
        Logger.logVerbose(this.logTag,
                "getSummary() ----- start ----- (input [key : " + key + "])");

        String rst = "";

        switch (key) {
            // Boolean keys use entry 0 for true and entry 1 for false, so entriReso needs at least
            // two items. "unlock" and "record" default to true; "incoming_reject" defaults to
            // false.
            case "unlock":
            case "record":
                rst = (boolean) AppPrefs.getInstance().getValue(key, true)
                        ? entriReso[0].toString() : entriReso[1].toString();
                break;
            case "incoming_reject":
                rst = (boolean) AppPrefs.getInstance().getValue(key, false)
                        ? entriReso[0].toString() : entriReso[1].toString();
                break;
            case "slider":
            case "ringtone":
            case "dateformat":
                // The stored int is used directly as the entry index: stored 2 shows entriReso[2].
                // With nothing stored, entry 0 is shown.
                rst = entriReso[(int) AppPrefs.getInstance().getValue(key, 0)].toString();
                break;
            // Language and consent summaries come from string resources and never read entriReso,
            // so a null array is accepted for these keys.
            case "language":
                String lang = "";
                try {
                    lang = (String) AppPrefs.getInstance().getValue("language", "en");
                } catch (Exception e) {
                    // If the stored value is not a String, lang stays "" and the default branch
                    // below shows English.
                    e.printStackTrace();
                    SettingsSync.reportError(e);
                }
                switch (lang) {
                    case "ja":
                        rst = LocaleHelper.getLocalizedString(MyApplication.getInstance(),
                                R.string.value_jp);
                        break;
                    case "en":
                    // default is grouped with "en", so any unlisted code, such as "pt" or "", is
                    // shown as English.
                    default:
                        rst = LocaleHelper.getLocalizedString(MyApplication.getInstance(),
                                R.string.value_en);
                        break;
                    case "fr":
                        rst = LocaleHelper.getLocalizedString(MyApplication.getInstance(),
                                R.string.value_fr);
                        break;
                    case "nl":
                        rst = LocaleHelper.getLocalizedString(MyApplication.getInstance(),
                                R.string.value_nl);
                        break;
                    case "de":
                        rst = LocaleHelper.getLocalizedString(MyApplication.getInstance(),
                                R.string.value_de);
                        break;
                    case "it":
                        rst = LocaleHelper.getLocalizedString(MyApplication.getInstance(),
                                R.string.value_it);
                        break;
                    case "fi":
                        rst = LocaleHelper.getLocalizedString(MyApplication.getInstance(),
                                R.string.value_fi);
                        break;
                    case "tr":
                        rst = LocaleHelper.getLocalizedString(MyApplication.getInstance(),
                                R.string.value_tr);
                        break;
                    case "nb":
                        rst = LocaleHelper.getLocalizedString(MyApplication.getInstance(),
                                R.string.value_nb);
                        break;
                    case "es":
                        rst = LocaleHelper.getLocalizedString(MyApplication.getInstance(),
                                R.string.value_es);
                        break;
                    case "zh":
                        rst = LocaleHelper.getLocalizedString(MyApplication.getInstance(),
                                R.string.value_zh);
                        break;
                    case "zh-rTW":
                        rst = LocaleHelper.getLocalizedString(MyApplication.getInstance(),
                                R.string.value_zh_r);
                        break;
                }
                break;
            case "aplstatus":
                Integer status = 0;
                // If the stored value is not an Integer, status stays 0 and the summary shows
                // "unset".
                try {
                    status = (Integer) AppPrefs.getInstance().getValue("aplstatus", status);
                } catch (Exception e) {
                    e.printStackTrace();
                    SettingsSync.reportError(e);
                }
                // Consent codes follow the handler's mapping: 0 unset, 1 agreed, 2 disagreed. Any
                // other value leaves rst as "".
                switch (status) {
                    case 0:
                        rst = LocaleHelper.getLocalizedString(MyApplication.getInstance(),
                                R.string.value_gdpr_unset);
                        break;
                    case 1:
                        rst = LocaleHelper.getLocalizedString(MyApplication.getInstance(),
                                R.string.value_gdpr_agree);
                        break;
                    case 2:
                        rst = LocaleHelper.getLocalizedString(MyApplication.getInstance(),
                                R.string.value_gdpr_disagree);
                        break;
                }
                break;
        }

        Logger.logVerbose(this.logTag, "getSummary() ----- end ----- (ret [text : " + rst + "])");

        return rst;

    }

    /**
     * 本アクティビティを終了とする場合の通知を受け取るハンドラを設定
     */
    public static void setFinishHandler(Handler h) {
        // Stored statically and never cleared here, so the handler outlives the activity until it
        // is replaced.
        finishHandler = h;
    }

    /**
     * 設定項目を表示するPreferenceFragment
     */
    public static class SettingsFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Loads the layout from R.xml.activity_setting. On API 26 and later the "ringtone" item is
         * removed from the "incoming_section" category before it can be displayed.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {

            Logger.logVerbose(SettingActivity.class.getSimpleName(),
                    "PrefFragment : onCreate()  -------- start");
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.activity_setting);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((PreferenceCategory) getPreferenceScreen().findPreference("incoming_section"))
                        .removePreference(findPreference("ringtone"));
            }

            Logger.logVerbose(SettingActivity.class.getSimpleName(),
                    "PrefFragment : onCreate()  -------- end");

        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            // ignore
        }
    }

    /**
     * コンストラクタ
     */
    public SettingActivity() {
        // 自動録画設定の状態を取得
        this.isAutoRecEnabled = (boolean) AppPrefs
                .getInstance().getValue("record", true);
    }

    /**
     * 録画設定要求の応答を受け取るハンドラを設定する。
     */
    private void setAutoRecHandler() {
        // The handler is bound to the calling thread's looper and kept in autoRecHandler. One
        // reply stops the spinner, updates the state, redraws the summaries and unregisters the
        // handler.
        Logger.logVerbose(this.logTag, "setHandler()  -------- start");

        InfoManager.setAutoRecSettingHandler(this.autoRecHandler =
                new Handler(Looper.myLooper()) {

                    @Override
                    public void handleMessage(Message msg) {
                        Logger.logVerbose(SettingActivity.this.logTag,
                                "setHandler() handleMessage MID:" + msg.what);

                        SettingActivity.this.stopSpinner();
                        SettingActivity.this.autoRecHandler = null;
                        //sdk戻り値
                        AiaccLibRecSettingPrm result = (AiaccLibRecSettingPrm) msg.obj;

                        Logger.logVerbose(SettingActivity.this.logTag,
                                "setHandler() handleMessage rslt:" + result.getnRsltCd());

                        // Any result code other than 200 shows an error dialog keyed by the
                        // message id; the switch below still runs and applies the rollback where
                        // needed.
                        if (200 != result.getnRsltCd()) {

                            MessageDialogManager.getInstance().showErrorDialog(
                                    SettingActivity.this, msg.what, result.getnRsltCd());
                        }

                        switch (msg.what) {
                            // 71013 carries the server's current auto-record flag: getnAutoRec()
                            // == 1 means on. On success both the confirmed state and the
                            // preference take that value.
                            case 71013:
                                if (200 == result.getnRsltCd()) {
                                    SettingActivity.this.isAutoRecEnabled =
                                            (result.getnAutoRec() == 1);
                                    AppPrefs.getInstance().setValue2(
                                            "record", SettingActivity.this.isAutoRecEnabled);
                                }

                                break;

                            // 71014 answers a set request. On success the value the user chose
                            // (already in the preference) becomes the confirmed state. On failure
                            // the preference is rewritten to the previous confirmed value, because
                            // the UI had already changed it.
                            case 71014:
                                if (200 == result.getnRsltCd()) {
                                    SettingActivity.this.isAutoRecEnabled = (boolean)
                                            AppPrefs.getInstance().getValue("record", true);
                                }
                                else {
                                    // 録画設定に失敗したとき、
                                    // prefを変更前の状態値に戻す。（View表示上は変更されているので）
                                    Logger.logVerbose(SettingActivity.this.logTag,
                                            "setHandler() handleMessage isAutoRecEnable = "
                                                    + SettingActivity.this.isAutoRecEnabled);
                                    AppPrefs.getInstance().setValue2(
                                            "record", SettingActivity.this.isAutoRecEnabled);
                                }

                                break;

                            default:
                                Logger.logVerbose(SettingActivity.this.logTag,
                                        "setHandler() handleMessage unknown message.");
                                break;
                        }
                        // Redraws the summaries so the "record" line matches the preference after
                        // any rollback.
                        reloadSummary();
                        InfoManager.setAutoRecSettingHandler(null);
                    }
                });
        Logger.logVerbose(this.logTag, "setHandler()  -------- end");
    }

    /**
     *
     * 同意状態確認のためのAplStatusハンドラーを生成
     */
    private void setAplStatusHandler() {
        Logger.logVerbose(this.logTag, "setStatusrecHandler()  -------- start");
        // Same pattern as setAutoRecHandler, but for the status reply requested in
        // requestAplStatus.
        AplStatusManager.setAplStatusDisplayActivityHandler(this.aplStatusHandler =
                new Handler(Looper.myLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        Logger.logVerbose(SettingActivity.this.logTag,
                                "setStatusrecHandler() handleMessage MID:" + msg.what);
                        SettingActivity.this.stopSpinner();
                        SettingActivity.this.aplStatusHandler = null;
                        //sdk戻り値
                        AiaccLibAplStatusPrm result = (AiaccLibAplStatusPrm) msg.obj;

                        Logger.logVerbose(SettingActivity.this.logTag,
                                "setStatusrecHandler() handleMessage rslt:" + result.getnRsltCd());

                        if (200 != result.getnRsltCd()) {
                            MessageDialogManager.getInstance().showErrorDialog(
                                    SettingActivity.this, msg.what, result.getnRsltCd());
                        }

                        switch (msg.what) {
                            // On a 200 reply for 71005 the server's auto-record flag becomes both
                            // the confirmed state and the preference, and the consent code is
                            // stored under "aplstatus". onPositiveClick later reads that code to
                            // decide whether a change may be sent.
                            case 71005:
                                if (200 == result.getnRsltCd()) {
                                    SettingActivity.this.isAutoRecEnabled =
                                            (result.getnAutoRec() == 1);
                                    AppPrefs.getInstance().setValue2(
                                            "record", SettingActivity.this.isAutoRecEnabled);
                                    //同意状態の取得
                                    //1:同意、0:未設定、2:未同意
                                    AppPrefs.getInstance().setValue2("aplstatus", result.getnConsent());
                                }
                                break;

                            default:
                                Logger.logVerbose(SettingActivity.this.logTag,
                                        "setStatusrecHandler() handleMessage unknown message.");
                                break;
                        }
                        reloadSummary();
                        AplStatusManager.setAplStatusDisplayActivityHandler(null);
                    }
                });
        Logger.logVerbose(this.logTag, "setStatusrecHandler()  -------- end");
    }

    /**
     *
     * スピナーを開始するメソッド
     *
     * @param mid
     *            任意のActionMid
     * @param wt
     *            スピナーの待ち時間
     */
    private void startSpinner(final int mid, final int wt) {
        Logger.logVerbose(this.logTag, "startSpinner()  -------- start");
        // If no reply stops the spinner within wt ms, the runnable shows an error with the
        // caller's mid and code 50. It then unregisters both response handlers, because which
        // request timed out is not tracked.
        this.spinnerHelper.startSpinner(this.getSupportFragmentManager(),
                new Runnable() {

                    @Override
                    public void run() {
                        Logger.logVerbose(SettingActivity.this.logTag,
                                "spinner timeout. (" + wt + "ms");
                        SettingActivity.this.stopSpinner();
                        MessageDialogManager.getInstance().showErrorDialog(
                                SettingActivity.this, mid,
                                50);
                        InfoManager.setAutoRecSettingHandler(null);
                        AplStatusManager.setAplStatusDisplayActivityHandler(null);
                    }

                }, wt);
        Logger.logVerbose(this.logTag, "startSpinner()  -------- end");
    }

    /**
     *
     * 会員登録画面に遷移する
     */
    private void openRegistration() {
        // Finishing after the start keeps this screen off the back stack once the account has been
        // cleared.
        Logger.logVerbose(this.logTag,
                "startStartRegistrationActivity()  -------- start");
        StartRegistrationActivity.start(this);
        this.finish();
        Logger.logVerbose(this.logTag,
                "startStartRegistrationActivity()  -------- end");
    }

    /**
     *
     * メソッド：スピナー終了と生成の破棄
     */
    private void stopSpinner() {
        Logger.logVerbose(this.logTag, "stopSpinner()  -------- start");
        this.spinnerHelper.dismissSpinner(this.getSupportFragmentManager());
        Logger.logVerbose(this.logTag, "stopSpinner()  -------- end");
    }

    /**
     * 保存された言語を反映し、設定画面を表示する
     */
    private void applyLocaleAndUi() {
        // Writes the saved language into the resource configuration so the new fragment and title
        // load localized text. "zh-rTW" is special-cased to Locale.TRADITIONAL_CHINESE; any other
        // stored code is passed directly to new Locale. The default is "en".
        Configuration config = getResources().getConfiguration();
        String lang = AppPrefs.getInstance().getValue("language", "en").toString();
        if (lang.equals("zh-rTW")) {
            config.setLocale(Locale.TRADITIONAL_CHINESE);
        } else {
            config.setLocale(new Locale(lang));
        }
        getResources().updateConfiguration(config, null);

        // 設定項目の表示
        this.settingsFragment = new SettingsFragment();
        // Each call creates a fresh fragment and replaces the content view. settingsFragment
        // always points to the latest one, and reloadSummary reads from it.
        getFragmentManager().beginTransaction().replace(
                android.R.id.content, this.settingsFragment).commit();

        new ActionBarTitleHelper().setupActionBar(this,
                getSupportActionBar(), LocaleHelper.getLocalizedString(this, R.string.title_setting), true);
    }

    /**
     * Walks the top-level items of the fragment's root adapter and recomputes each summary through
     * getSummary. This requires applyLocaleAndUi to have set settingsFragment.
     */
    private void reloadSummary() {
        Logger.logVerbose(this.logTag,
                "reloadSummary()  -------- start");
        PreferenceScreen pf = this.settingsFragment.getPreferenceScreen();
        ListAdapter la = pf.getRootAdapter();

        for (int i = 0; i < la.getCount(); i++) {
            Object childPref = la.getItem(i);
            // List preferences pass their own entries, so the boolean and indexed keys can resolve
            // a label.
            if (childPref instanceof CustomListPreference) {
                CustomListPreference listPref = (CustomListPreference) childPref;

                String key;

                if (listPref.getKey() != null) {
                    key = listPref.getKey();
                } else {
                    key = "";
                }
                listPref.setSummary(getSummary(key, listPref.getEntries()));
            }

            // Screen-type items pass null entries, so only keys whose summary does not index
            // entries, such as "language" or "aplstatus", should sit at this level.
            if (childPref instanceof CustomPreferenceScreen) {
                CustomPreferenceScreen categoryPref = (CustomPreferenceScreen) childPref;
                String key;
                if (categoryPref.getKey() != null) {
                    key = categoryPref.getKey();
                } else {
                    key = "";
                }

                categoryPref.setSummary(getSummary(key, null));

            }

        }
        Logger.logVerbose(this.logTag,
                "reloadSummary()  -------- end");
    }

    @Override
    public void onDismiss() {
        // Called after a CustomListPreference dialog closes; the summaries are redrawn to show the
        // value the user just picked.
        Logger.logVerbose(this.logTag,
                "didSelect()  -------- start");
        reloadSummary();
        Logger.logVerbose(this.logTag,
                "didSelect()  -------- end");
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context with the saved locale makes resources loaded during creation
        // use the chosen language.
        super.attachBaseContext(LocaleContextWrapper.wrapWithSavedLocale(base));
    }

    @Override
    public void onPositiveClick(String tag_buff)
    {
        Logger.logVerbose(this.logTag, "onPositiveClick()  -------- start");
        Logger.logVerbose(this.logTag, "onPositiveClick(tag="
                + tag_buff + ").");
        // Only the account-error tag acts here. Tags that only report information take no action,
        // and "AUTOREC_SETTING" is handled after the switch.
        switch (tag_buff) {
            case "AUTOREC_SETTING":
            case "LIST_PREF":
            case "COMM_ERROR":
            case "GDPR_ERROR":
                break;

            // Clears the stored account and turns off debug mode, then sends the user to
            // registration and finishes this screen.
            case "UNREGISERTED_ERROR":
                AppPrefs.getInstance().clearAccount();
                MyApplication.setDebugMode(false);
                // 会員登録ページを開く。
                SettingActivity.this.openRegistration();
                break;

            default:
                Logger.logVerbose(this.logTag, "onPositiveClick(tag="
                        + tag_buff + "), tag unknown.");
                break;
        }
        // Compares the value the user set in the preference with the last confirmed value.
        // Example: confirmed true, user turns it off, pref false. If aplstatus is 1, a request for
        // false is sent. Otherwise the pref is restored to true and the consent warning appears.
        // When the two values match, nothing is sent.
        if ("AUTOREC_SETTING".equals(tag_buff)) {
            final boolean isPrefEnable = (boolean) AppPrefs.getInstance().getValue("record", true);
            Logger.logVerbose(this.logTag, "isPrefEnable = " + isPrefEnable + ", isAutoRecEnable ="
                            + SettingActivity.this.isAutoRecEnabled);
            // 保持している録画状態とprefの録画値が異なる場合、
            // 同意状態により録画設定要求とGDPR警告を分岐する。
            if (isPrefEnable != SettingActivity.this.isAutoRecEnabled) {
                // equals(1) compares against a boxed Integer, so the stored value must be the
                // Integer 1 for the request to be sent.
                if (AppPrefs.getInstance().getValue("aplstatus", 0).equals(1)) {
                    Logger.logVerbose(this.logTag, "onPositiveClick() 同意の場合");
                    this.requestAutoRecSetting((Boolean) AppPrefs.getInstance().getValue("record", true));
                }
                else {
                    Logger.logVerbose(this.logTag, "onPositiveClick() 同意以外の場合");
                    AppPrefs.getInstance().setValue2("record", SettingActivity.this.isAutoRecEnabled);
                    SettingActivity.this.showGdprWarningDialog();
                }
            }
        }
        Logger.logVerbose(this.logTag, "onPositiveClick()  -------- end");
    }
    /** デバッグ用タグ */
    @Override
    public String getLabel()
    {
        return this.logTag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logVerbose(this.logTag, "onCreate()  -------- start");

        super.onCreate(savedInstanceState);

        // The language screen reports a change through this handler. It unregisters itself, sets
        // the 0x00010000 marker on this activity's intent and recreates the activity so the new
        // locale is applied.
        LanguageSettingActivity.setResultHandler(new Handler( Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                LanguageSettingActivity.setResultHandler(null);
                // 再生成を示すフラグを設定
                SettingActivity.this.getIntent().setFlags(0x00010000);
                SettingActivity.this.recreate();
            }
        });

        // 言語変更による再生成でない場合のみ初期化
        if((getIntent().getFlags() & 0x00010000) == 0x00000000){
            this.refreshScreen();
        }
        applyLocaleAndUi();
        Logger.logVerbose(this.logTag, "onCreate()  -------- end");
    }

    /**
     * Rebuilds the UI, starts the status request, and registers this activity's fragment manager
     * and its dismiss callback. This runs from onCreate on a normal start and from every onResume.
     */
    private void refreshScreen() {
        applyLocaleAndUi();
        requestAplStatus();

        MyApplication.setFragmentManager(getSupportFragmentManager());
        CustomListPreference.setDismissListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the callbacks registered with these classes so they no longer point to this
        // activity once it is destroyed.
        CustomListPreference.setDismissListener(null);
        DialogContentBuilder.setDismissListener(null);
        LanguageSettingActivity.setResultHandler(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        // finish() runs before the finish handler is notified. The key event is still passed to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            Message msg = Message.obtain();
            if((msg != null) && (finishHandler != null))
            {
                finishHandler.sendMessage(msg);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        int id = item.getItemId();
        // The action bar home button does the same as back, and returns true to consume the event.
        if (id == android.R.id.home) {
            finish();
            if (finishHandler != null) {
                Message msg = Message.obtain();
                finishHandler.sendMessage(msg);
            }
            ret = true;
        }else{
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    protected void onPause() {
        Logger.logVerbose(this.logTag, "onPause()  -------- start");
        // Unregisters both response handlers and closes the spinner. A reply arriving while paused
        // therefore reaches no handler here, and onResume sends a new status request.
        InfoManager.setAutoRecSettingHandler(null);
        AplStatusManager.setAplStatusDisplayActivityHandler(null);
        this.stopSpinner();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.logVerbose(this.logTag, "onResume()  -------- start");
        super.onResume();
        this.refreshScreen();
        Logger.logVerbose(this.logTag, "onResume()  -------- end");
    }

    @Override
    public void onNegativeClick(String tag_buff)
    {
        Logger.logVerbose(this.logTag, "onNegativeClick()  -------- start");
        Logger.logVerbose(this.logTag, "onNegativeClick(tag="
                + tag_buff + ").");
        // For "AUTOREC_SETTING" the cancelled change is undone by restoring the confirmed value.
        // The code then falls through to the shared break with the informational tags.
        switch (tag_buff) {

            case "AUTOREC_SETTING":
                Logger.logVerbose(this.logTag, "setHandler() handleMessage isAutoRecEnable = "
                        + SettingActivity.this.isAutoRecEnabled);
                AppPrefs.getInstance().setValue2("record", SettingActivity.this.isAutoRecEnabled);
            case "LIST_PREF":
            case "COMM_ERROR":
                break;

            default:
                Logger.logVerbose(this.logTag, "onNegativeClick(tag="
                        + tag_buff + "), tag unknown.");
                break;
        }
        Logger.logVerbose(this.logTag, "onNegativeClick()  -------- end");
    }

    @Override
    public String getErrorType() {
        // Fixed error-type code that this screen reports through the ErrorSource interface.
        return "1201";
    }
}
