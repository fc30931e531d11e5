/*
 * Drives the main menu screen: on resume it either runs a first-launch sequence (a
 * registration-complete dialog, then storage and microphone permission requests) or goes straight
 * to a server status request, whose result code leads to a consent notice, an error or service
 * dialog, or a check for the display-over-other-apps permission. Dialog results return through
 * onPositiveClick keyed by dialog tag, and permission results through onRequestPermissionsResult
 * keyed by request codes 1 to 5; those tags and codes chain the steps together. The four menu
 * buttons share a 500 ms click lock and open their screens only once storage access (and
 * microphone access for the monitor) is held. The view is rebuilt with the saved language on
 * creation and after each configuration change.
 */
package jp.co.ixtevan.ixgsystem;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import app.prefs.AppPrefs;
import jp.co.ixtevan.aiacclibdef.AiaccLibAplStatusPrm;
import jp.co.ixtevan.aiacclibjni.AplStatusManager;
import jp.co.ixtevan.notification.FcmTokenRegistrar;
import jp.co.ixtevan.util.BaseOrientationActivity;
import jp.co.ixtevan.util.LocaleContextWrapper;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;
import jp.co.ixtevan.util.SoundResources;

public class MainMenuActivity extends BaseOrientationActivity
        implements AlertDialogFragment.DialogActionListener, MessageDialogManager.ErrorSource {

    // 変数
    private final String tag = MainMenuActivity.class.getSimpleName();
    /**
     * Created in onCreate on the creating thread's looper and handed to SettingActivity before the
     * settings screen opens; a message on it recreates this activity so a changed language takes
     * effect.
     */
    private Handler handler;
    /**
     * One instance is reused for every status request, so startSpinner and stopSpinner always act
     * on the same fragment.
     */
    private SpinnerDialogFragment spinner = new SpinnerDialogFragment();

    /**
     * Makes the first-launch branch in onResume run at most once per activity instance; recreate()
     * builds a new instance, which starts again at false.
     */
    private boolean initialized = false;

    // ストレージ許可後の画面遷移か
    private boolean fromStoragePermission = false;

    // 権限取得中か
    private boolean overlayDialogShown = false;

    // 押下ブロック状態
    private boolean clickLocked = false;


    //********************************************************
    // 関数
    //********************************************************

    /**
     * 利用状況取得を行う
     */
    private void requestAplStatus() {
        // Each call starts the spinner, registers a one-shot callback and sends the request; the
        // callback stops the spinner before choosing a dialog by result code.
        Logger.logVerbose(tag, "aplStatusReq()  -------- start");

        // スピナー開始
        startSpinner();

        // The callback is replaced on every call, so only the latest request's response is handled
        // here.
        AplStatusManager.getInstance().setCallback(new AplStatusManager.Callback() {
            @Override
            public void didSetAplStatus(AiaccLibAplStatusPrm aplStatusPrm) {

                Logger.logVerbose(tag, "didSetAplStatus() result = " + aplStatusPrm.getnRsltCd());

                // スピナー終了
                stopSpinner();

                // Both branches end in checkBackgroundStartPermission: closing the GDPR notice
                // continues there through onPositiveClick("GDPR_NOTIFY").
                if (aplStatusPrm.getnRsltCd() == 200) {
                    // Any consent value other than 1 counts as not yet consented, so the notice is
                    // shown; 1 continues straight to the overlay check.
                    if (aplStatusPrm.getnConsent() != 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showGdprNotify();
                            }
                        });
                    } else {
                        checkBackgroundStartPermission();
                    }
                } else if (aplStatusPrm.getnRsltCd() == 410) {
                    // Tagged so that its positive click clears the stored account and returns to
                    // registration in onPositiveClick.
                    MessageDialogManager.getInstance().showErrorDialogWithTag(MainMenuActivity.this,
                            71005, aplStatusPrm.getnRsltCd(),
                            "UNREGISERTED_ERROR");
                } else if (aplStatusPrm.getnRsltCd() == 402) {
                    MessageDialogManager.getInstance().showUnusualDialog(MainMenuActivity.this, "FREE_TRIAL");
                } else if (aplStatusPrm.getnRsltCd() == 405) {
                    MessageDialogManager.getInstance().showUnusualDialog(MainMenuActivity.this, "STOP_SERVICE");
                } else {
                    // Any unlisted code, for example 500, ends up as a communication error that
                    // shows "0401-71005(500)".
                    showCommError(71005, aplStatusPrm.getnRsltCd());
                }
                // Clearing the callback after handling stops a later response from running this
                // branch logic a second time.
                AplStatusManager.getInstance().setCallback(null);
            }
        });
        AplStatusManager.getInstance().requestAplStatus(SoundResources.ServerUrls.checkConsentRoomUrl);

        Logger.logVerbose(tag, "aplStatusReq()  -------- end");
    }

    private void checkBackgroundStartPermission() {
        Logger.logVerbose(tag, "checkBackGroundStartActivityPermission()");
        // Clearing this flag here ends the first-launch state, so the next onResume sends a fresh
        // status request.
        fromStoragePermission = false;

        // The three early returns mean the dialog appears only once per activity instance until
        // its positive click clears the flag, only on Android 10 (Q) and later, and only while
        // overlay drawing is not yet allowed.
        if (overlayDialogShown) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }

        if (Settings.canDrawOverlays(this)) {
            return;
        }

        // The flag is set before the preference is read, so when the stored preference is false no
        // dialog appears and the flag stays set, making later calls return at the first check.
        overlayDialogShown = true;
        Logger.logVerbose("permission",
                "[START_ACTIVITY_IN_BACKGROUMD]" + "パーミッションが有効になっていない");



        // The preference key doubles as the dialog tag, so the positive click reaches the matching
        // case in onPositiveClick.
        if ((boolean) AppPrefs.getInstance().getValue("START_ACTIVITY_IN_BACK_GROUND_CHECK", true)) {
            AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();
            args.title = getString(R.string.title_overlay_confirm);
            args.message = getString(R.string.msg_overlay_confirm);
            args.extra = getString(R.string.checkbox_not_show_again);
            args.okLabel = getString(R.string.btn_ok);
            args.cancelLabel = getString(R.string.btn_cancel);
            args.listener = this;
            args.options = DialogContentBuilder.DialogMode.NORMAL;

            AlertDialogFragment.newInstance(args)
                    .show(getSupportFragmentManager(), "START_ACTIVITY_IN_BACK_GROUND_CHECK");
        }
    }

    /**
     * Both RECORD_AUDIO and BLUETOOTH must be granted; with either one missing the caller treats
     * the microphone as unavailable.
     */
    private boolean hasMicPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * アクセス権限を問い合わせる
     */
    private void checkPermissions() {
        // Steps run one at a time: storage first (request code 1, continued in
        // onRequestPermissionsResult), then the microphone through the MICPERM_WITHOUT dialog, and
        // only with both in place the status request.
        Logger.logVerbose(tag, "checkPermission()");

        if (!hasStoragePermission()) {
            ActivityCompat.requestPermissions(MainMenuActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                    , 1);
        } else if (!hasMicPermissions()) {
            MessageDialogManager.getInstance().showDialog(this, "MICPERM_WITHOUT");
        } else {
            requestAplStatus();
        }
    }

    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void showCommError(int errId, int errCode) {
        AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();
        args.title = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.title_communication_error);
        args.message = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.msg_communication_error);

        // The message gets a suffix built from the fixed prefix and both numbers;
        // showCommError(70002, 50) adds "\n(Error: 0401-70002(50))".
        String errorType = "0401-";
        String errorMessage = errorType + errId + "(" + errCode + ")";
        args.message += "\n(Error: " + errorMessage + ")";
        args.okLabel = LocaleHelper.getLocalizedString(MyApplication.getInstance().getApplicationContext(), R.string.btn_ok);
        // The "COMM_ERROR" tag has no case in onPositiveClick, so pressing OK there only logs the
        // unknown tag.
        args.listener = this;
        args.options = DialogContentBuilder.DialogMode.ERROR;
        
        // キャンセル可能
        args.showFaq = true;

        Logger.logVerbose(tag,"commError_DialogShow() title   = " + args.title);
        Logger.logVerbose(tag,"commError_DialogShow() message = " + args.message);

        AlertDialogFragment.newInstance(args).show(
                getSupportFragmentManager(), "COMM_ERROR");
    }


    /**
     * Returns true when a tap must be ignored; otherwise it takes the lock, schedules release
     * after 500 ms on the current thread's looper, and returns false, so of two taps 300 ms apart
     * only the first goes through.
     */
    private boolean checkDebounce()
    {
        // 前に押されていれば無視
        if(clickLocked == true){
            return true;
        }

        // ロック
        clickLocked = true;

        // 遅延して開放
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clickLocked = false;
            }
        }, 500);

        return false;
    }

    /**
     * GDPR確認通知
     */
    private void showGdprNotify() {
        // Its tag "GDPR_NOTIFY" links to onPositiveClick, which carries on with the overlay
        // permission check.
        AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();
        args.title = LocaleHelper.getLocalizedString(getApplicationContext(), R.string.title_gdpr_notify);
        args.message = LocaleHelper.getLocalizedString(getApplicationContext(), R.string.msg_gdpr_notify);
        args.okLabel = LocaleHelper.getLocalizedString(getApplicationContext(), R.string.btn_ok);
        args.listener = this;
        args.options = DialogContentBuilder.DialogMode.NORMAL;

        AlertDialogFragment.newInstance(args).show(
                getSupportFragmentManager(), "GDPR_NOTIFY");
    }

    // ボタン操作
    private void onHistoryClick() {
        // 前に押されていればブロック
        if(checkDebounce() == true){
            return;
        }


        // Without storage access, request code 5 is used; onRequestPermissionsResult opens the
        // history list if that request is granted.
        if (hasStoragePermission()) {
            openHistoryList();
        } else {
            ActivityCompat.requestPermissions(MainMenuActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    5);
        }


    }

    private void onMonitorClick() {
        // 前に押されていればブロック
        if(checkDebounce() == true){
            return;
        }

        // Three outcomes: both permissions open the monitor selector; storage alone shows
        // MICPERM_DENIED; missing storage asks for it with request code 3, whose result decides
        // what happens next.
        if (hasStoragePermission() && hasMicPermissions()) {
            openMonitorSelect();
        } else if (hasStoragePermission() && !hasMicPermissions()) {
            MessageDialogManager.getInstance().showDialog(this, "MICPERM_DENIED");
        } else {
            ActivityCompat.requestPermissions(MainMenuActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);
        }

    }

    /**
     * Works depth first through every descendant, dropping ImageView drawables and all
     * backgrounds; a null view, including a missing root, returns at once.
     */
    public static void cleanupView(View view) {
        if (view == null) return;

        // 背景／画像解除
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        view.setBackground(null);

        // 子がViewGroupなら再帰
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                cleanupView(group.getChildAt(i));
            }
        }
    }


    private void onVideoListClick() {
        // 前に押されていればブロック
        if(checkDebounce() == true){
            return;
        }

        // Same pattern as the history button, but with request code 4, which opens the recording
        // list once granted.
        if (hasStoragePermission()) {
            openRecordingList();
        } else {
            ActivityCompat.requestPermissions(MainMenuActivity.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    4);
        }

    }

    private void onSettingClick() {
        // 前に押されていればブロック
        if(checkDebounce() == true){
            return;
        }

        // The handler must be registered before the screen starts so that the settings screen can
        // signal this activity when it finishes.
        SettingActivity.setFinishHandler(handler);
        openSettings();
    }

    /**
     * 登録完了通知
     */
    private void showRegistrationComplete() {

        AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();
        // タイトル設定
        args.title = LocaleHelper.getLocalizedString(this, R.string.title_registration_completed);
        args.okLabel = LocaleHelper.getLocalizedString(this, R.string.btn_ok);
        args.listener = this;
        args.options = DialogContentBuilder.DialogMode.NORMAL;

        Logger.logVerbose(tag,"registComplete_DialogShow() title   = " + args.title);

        // The onPositiveClick case for "REGIST_COMPLETE" does nothing, so the follow-up to this
        // dialog lives in the dismiss callback: only a positive dismiss starts the permission
        // checks.
        AlertDialogFragment.newInstance(args).showDialog(getSupportFragmentManager(),
                "REGIST_COMPLETE", new AlertDialogFragment.DismissCallback() {
                    @Override
                    public void onDismissed(DialogInterface dialog, String tag, boolean positive, int which) {
                        if (positive) {
                            checkPermissions();
                        }
                    }
                });
    }

    //********************************************************
    // イベントリスナー
    //********************************************************

    /**
     * ビューを構成する
     */
    private void setupLayout() {
        Logger.logVerbose(tag,"setLayout()");

        Configuration config = getResources().getConfiguration();

        // アクティビティーのロケールを変更する
        String language = AppPrefs.getInstance().getValue("language", "en").toString();
        // The stored value "zh-rTW" maps to Locale.TRADITIONAL_CHINESE; any other value is used as
        // a language code, so "ja" becomes new Locale("ja") and the default "en" applies when
        // nothing is stored.
        if ( language.equals("zh-rTW")) {
            config.setLocale(Locale.TRADITIONAL_CHINESE);
        }
        else {
            config.setLocale(new Locale(language));
        }
        // The resource configuration is updated before setContentView so the layout inflates its
        // strings in the chosen language.
        getResources().updateConfiguration(config, null);

        setContentView(R.layout.activity_mainmenu);

        // Listeners are reattached on every call because onConfigurationChanged rebuilds the whole
        // content view through this method.
        new ActionBarTitleHelper().setupActionBar(this, getSupportActionBar(),
                LocaleHelper.getLocalizedString(this,R.string.title_menu), false);


        // イベントリスナーの設定
        ((ImageButton) findViewById(R.id.monitorButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onMonitorClick();
            }
        });
        ((ImageButton) findViewById(R.id.videoListButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onVideoListClick();
            }
        });
        ((ImageButton) findViewById(R.id.historyButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHistoryClick();
            }
        });
        ((ImageButton) findViewById(R.id.settingButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSettingClick();
            }
        });

        /*************************************************************************
         ルートレイアウトのサイズを調節する
         ************************************************************************/
        adjustRootLayoutSize();

        // メニュー再構築
        invalidateOptionsMenu();
    }

    private void adjustRootLayoutSize() {
        // 画面の大きさを取得
        final Display display = getWindowManager().getDefaultDisplay();
        final Point screen = new Point();
        display.getSize(screen);
        final int screenWidth = screen.x;
        final int screenHeight = screen.y;
        final LinearLayout root = (LinearLayout) findViewById(R.id.root);

        // タブレットなら
        if (MyApplication.isTablet()) {
            // Runs after the first layout pass and then removes itself, so the resize happens once
            // per setupLayout call.
            root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The cast requires the root's parent to be a FrameLayout; any other parent
                    // type throws here.
                    FrameLayout.LayoutParams rootLayoutParams = (FrameLayout.LayoutParams) root.getLayoutParams();

                    // 横長画面
                    if (screenWidth > screenHeight) {
                        // In landscape only the width changes: a 1920x1200 screen gives 1200 /
                        // 0.74963397 ≈ 1600.8, truncated to 1600.
                        rootLayoutParams.width = (int) (screenHeight / 0.74963397F);
                    }
                    // 縦長画面
                    else {
                        // In portrait only the height changes: a 1200x1920 screen gives 1200 *
                        // 0.74963397 ≈ 899.6, truncated to 899.
                        rootLayoutParams.height = (int) (screenWidth * 0.74963397F);
                    }

                    root.requestLayout();
                    root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }


    private void openHistoryList() {
        Intent i = new Intent(getApplicationContext(), HistoryListActivity.class);
        startActivity(i);
    }

    private void openRecordingList() {
        Intent i = new Intent(getApplicationContext(), RecordingListActivity.class);
        startActivity(i);
    }

    private void openMonitorSelect() {
        Intent i = new Intent(getApplicationContext(), SelectMonitorActivity.class);
        startActivity(i);
    }

    private void openSettings() {
        Intent i = new Intent(getApplicationContext(), SettingActivity.class);
        startActivity(i);
    }

    private void startSpinner() {
        Logger.logVerbose(tag,"startSpinner()");
        // The runnable passed with 10000 stops the spinner and shows communication error
        // 70002(50); if the status callback arrives first, it stops the spinner itself.
        spinner.startSpinner(getSupportFragmentManager(),
                new Runnable() {
                    @Override
                    public void run() {
                        Logger.logVerbose(tag,
                                "spinner timeout. (10000ms");

                        // スピナー終了
                        stopSpinner();

                        // ダイアログを表示する
                        showCommError(70002, 50);
                    }
                },
                10000);
    }

    private void stopSpinner() {
        Logger.logVerbose(tag,"stopSpinner()");
        spinner.dismissSpinner(getSupportFragmentManager());
    }

    // ロケール情報をコンテキストに適用する
    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before super receives it, so resources resolve in the saved
        // language from the start of the activity's life.
        Context wrapped = LocaleContextWrapper.wrapWithSavedLocale(base);
        super.attachBaseContext(wrapped);
    }

    //********************************************************
    // ライフサイクル

    //********************************************************

    @Override
    public void onPositiveClick(String id) {
        // Tags come from the dialogs this activity shows; the first three need no follow-up here,
        // and unknown tags such as "COMM_ERROR" fall to the logging default.
        switch (id) {
            case "QUIT_APP":
            case "MICPERM_DENIED":
            case "REGIST_COMPLETE":
                break;
            case "GDPR_NOTIFY":
                checkBackgroundStartPermission();
                break;
            case "MICPERM_WITHOUT":
                {
                    // Permissions are requested only if still missing; request code 2 leads to a
                    // status request whatever the user answers.
                    if (!hasMicPermissions()) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{
                                        Manifest.permission.RECORD_AUDIO,
                                        Manifest.permission.BLUETOOTH},
                                2);
                    }
                }
                break;
            case "UNREGISERTED_ERROR":
                {
                    // ボタン押下ブロック
                    checkDebounce();

                    // Clearing the account and turning off debug mode before starting registration
                    // means the new screen sees no stored account.
                    AppPrefs.getInstance().clearAccount();

                    MyApplication.setDebugMode(false);

                    Intent intent = new Intent(getApplicationContext(), StartRegistrationActivity.class);
                    startActivity(intent);

                    finish();
                }
                break;
            case "START_ACTIVITY_IN_BACK_GROUND_CHECK":
                {
                    // オーバーレイ許可の設定画面を開く
                    Intent intent = new Intent(
                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName())
                    );
                    // Opens the system overlay setting for this package; clearing the flag
                    // afterwards lets a later check show the dialog again if permission is still
                    // missing.
                    startActivityForResult(intent, 2);

                    overlayDialogShown = false;
                }
                break;

            default:
                Logger.logVerbose(tag,"onPositiveClick(tag=" + id +"), tag unknown.");
                break;
        }
    }

    @Override
    public String getLabel() {
        // Returns the class's simple name, which MessageDialogManager receives through the
        // ErrorSource interface.
        return tag;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilding is delayed by 200 ms and redoes the locale, content view, listeners and
        // tablet sizing for the new configuration.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setupLayout();
            }
        }, 200);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logVerbose(tag,"onCreate()"
                + " ClientID=" + AppPrefs.getInstance().getValue("client_id","") + " instanceState=" + savedInstanceState);

        // トークンの値そのものはログに出さない
        String token = String.valueOf(AppPrefs.getInstance().getValue("token",""));
        // Only whether a token exists is logged: "****" when present, an empty string otherwise.
        Logger.logVerbose(tag,"PreferenceDef.TOKEN =" + (token.isEmpty() ? "" : "****"));

        if(getIntent().getBooleanExtra("CheckNotification", false)){
            Logger.logVerbose(tag,"onCreate() 未処理通知の確認を行う");
        }

        //アクティビティーのフレームワーク作成
        setupLayout();

        // ハンドラのイベント
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {

                Logger.logVerbose(tag,"handleMessage()  設定画面からの戻り、言語の更新があったかもしれないのでAct差し替え");
                // Unregistering first keeps SettingActivity from holding on to a handler that
                // belongs to an activity about to be recreated.
                SettingActivity.setFinishHandler(null);

                if(getIntent().getExtras()!=null){
                    getIntent().getExtras().clear();
                }

                getIntent().putExtra("FromSetting", true);
                // Recreating rebuilds the activity with the intent marked "FromSetting", picking
                // up any language change made in settings.
                recreate();
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // メニュー作成
        getMenuInflater().inflate(R.menu.menu_top_bar, menu);

        // The refresh item appears only when the "incoming_reject" preference is true.
        boolean rejectcall = (boolean)AppPrefs.getInstance().getValue("incoming_reject", false);
        if(rejectcall == false){
            // 機能オフの場合は呼び出し更新を外す
            menu.findItem(R.id.refresh).setVisible(false);
        }

        // FAQのところに細かい処理をアタッチ
        MenuItem faqItem = menu.findItem(R.id.faq);
        // A custom action view replaces the default item view, so taps are handled by its own
        // listener, which opens the instruction manual.
        ImageButton faqButton = new ImageButton(this);
        faqButton.setImageResource(R.drawable.app_menu_actionbar_faq);
        faqButton.setBackground(null);

        faqItem.setActionView(faqButton);
        // タップ
        faqItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Logger.logVerbose(tag,"HELPへ遷移");

                Context context = getApplicationContext();
                Intent intent = new Intent(context, InstructionManualActivity.class);
                startActivity(intent);
            }
        });
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // root 以下 解除
        cleanupView(findViewById(R.id.root));

        Logger.logVerbose(tag,"onDestroy()");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean ret = false;

        switch (keyCode) {
            // バックキーが押下された場合
            case KeyEvent.KEYCODE_BACK:
                // アプリ終了確認
                MessageDialogManager.getInstance().showDialog(this, "QUIT_APP");
                break;
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Logger.logVerbose(tag,"onRequestPermissionsResult() 結果通知 requestcode:" + requestCode);

        // Only the first entry is checked, which is the storage permission for codes 1, 3, 4 and 5
        // and RECORD_AUDIO for code 2.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            Logger.logVerbose(tag,"onRequestPermissionsResult() 許可された");
        } else {

            Logger.logVerbose(tag,"onRequestPermissionsResult() 許可されない");
        }
        switch (requestCode) {
            case 5:
                // 履歴一覧
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Logger.logVerbose(tag,"onRequestPermissionsResult() 許可された");

                    // 履歴一覧を開く
                    openHistoryList();
                } else {

                    Logger.logVerbose(tag,"onRequestPermissionsResult() 許可されない");

                }

                break;
            case 4:
                // 録画一覧
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Logger.logVerbose(tag,"onRequestPermissionsResult() 許可された");

                    // 録画一覧を開く
                    openRecordingList();
                } else {

                    Logger.logVerbose(tag,"onRequestPermissionsResult() 許可されない");

                }

                break;
            case 2:
                // マイク権限要求の結果
                requestAplStatus();
                break;
            case 3:
                // モニター
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Logger.logVerbose(tag,"onRequestPermissionsResult() 許可された");
                    if (hasMicPermissions()) {
                        // モニターを開く
                        openMonitorSelect();
                    }
                    else {
                        MessageDialogManager.getInstance().showDialog(this, "MICPERM_DENIED");
                    }
                } else {
                    Logger.logVerbose(tag,"onRequestPermissionsResult() 許可されない");
                    if (!hasMicPermissions()) {
                        MessageDialogManager.getInstance().showDialog(this, "MICPERM_DENIED");
                    }
                }
                break;
            // Follows the first storage request from checkPermissions. If the microphone is
            // already granted, the status request follows at once.
            case 1:
                // 初回のストレージ権限要求の結果
                if (!hasMicPermissions()) {
                    MessageDialogManager.getInstance().showDialog(this, "MICPERM_WITHOUT");
                } else {
                    requestAplStatus();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.logVerbose(tag,"onResume");
        Intent intent = getIntent();

        // Only the launch that carries this extra runs the first-launch sequence; the extra is
        // removed so later resumes skip it, and "has_error" chooses between the completion dialog
        // and going straight to permissions.
        if (intent.getBooleanExtra("STORAGE_PERMISSION", false)) {
            Logger.logVerbose(tag,"onResume() 初回起動");
            fromStoragePermission = true;
            intent.removeExtra("STORAGE_PERMISSION");


            // 一度だけ
            if (initialized == false) {
                // 初回確認
                if (intent.getBooleanExtra("has_error", false) == false) {
                    showRegistrationComplete();
                } else  {
                    checkPermissions();
                }
            }
            initialized = true;
        }
        else if(fromStoragePermission == false) {
            requestAplStatus();
        }

        // The extra is removed before starting the token service so it runs only once per launch
        // intent.
        if (intent.getBooleanExtra("push_init", false)) {
            intent.removeExtra("push_init");
            FcmTokenRegistrar.startFcmService(getApplicationContext(), true);
        }
    }

    /**
     * No negative action is handled yet. The overlay tag is listed only so it is not treated as
     * unknown.
     */
    @Override
    public void onNegativeClick(String id) {
        Logger.logVerbose(tag,"onNegativeClick(tag=" + id+ ")");

        switch (id) {
            case "START_ACTIVITY_IN_BACK_GROUND_CHECK":
                break;
            default:
                break;
        }
    }
    @Override
    public String getErrorType() {
        return "1301";
    }
}
