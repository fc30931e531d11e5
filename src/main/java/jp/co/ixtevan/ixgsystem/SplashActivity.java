/*
 * Shows a splash image and, after 500 ms, sends the user to one of three screens. Registered users
 * go to the main menu. Unregistered users go to registration only when both "agreement" and
 * "initial_language" are stored as true; everyone else goes to language setting. Each route starts
 * its screen, then opens any "pushURL" extra from this activity's launch intent as a view, then
 * finishes the splash. Back is disabled, and the view tree's drawables are released on destroy.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.prefs.AppPrefs;
import jp.co.ixtevan.util.BaseOrientationActivity;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;

/**
 * スプラッシュ画面アクティビティクラス
 */
public class SplashActivity extends BaseOrientationActivity {

    /** for debugging */
    private final String logTag = SplashActivity.class.getSimpleName();

    /**
     * Static, so a new splash instance can cancel the navigation still pending from an earlier one
     * before posting its own.
     */
    static Handler delayHandler;

    private void handlePushUrl(Intent baseIntent) {
        // The URL comes from this activity's own launch intent; it is opened after the target
        // screen has started.
        Intent intent = this.getIntent();
        String s = intent.getStringExtra("pushURL");

        if(s != null) {
            Logger.logVerbose(this.logTag, "firebase cloud messagingから受け取ったURLを起動する");
            Intent pushIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
            pushIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(pushIntent);
        }
    }

    private void openLanguageSetting(){
        // 言語設定画面に移行
        Intent newIntent = new Intent(getApplicationContext(),
                LanguageSettingActivity.class);
        startActivity(newIntent);
        this.handlePushUrl(newIntent);
        finish();
    }

    private void openMainMenu(){
        // メインメニューアクティビティに移行
        Intent newIntent = new Intent(getApplicationContext(), MainMenuActivity.class);

        // 通知チェック開始
        newIntent.putExtra("CheckNotification",true);
        startActivity(newIntent);
        this.handlePushUrl(newIntent);
        finish();
    }

    // APP登録画面起動
    private void openStartRegistration(){
        // APP登録画面に移行
        Intent newIntent = new Intent(getApplicationContext(),
                StartRegistrationActivity.class);
        startActivity(newIntent);
        this.handlePushUrl(newIntent);
        finish();
    }

    /**
     * Goes through the whole view tree depth-first, clearing image drawables and backgrounds so
     * the views release their drawables. A null view is ignored.
     */
    public static void cleanupView(View view) {
        if(view == null) {
            return;
        }
        if(view instanceof ImageView) {
            ((ImageView)view).setImageDrawable(null);
        }
        view.setBackground(null);
        if(view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            int size = vg.getChildCount();
            for(int i = 0; i < size; i++) {
                cleanupView(vg.getChildAt(i));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logVerbose(this.logTag, "onCreate() savedInstanceState = " + savedInstanceState);
        setContentView(R.layout.activity_splash);

        // 初期言語パラメータ
        String language = LocaleHelper.getSystemLanguage();

        // The language preference defaults to the system language; only "ja" switches to the
        // Japanese splash image.
        String lang = (String) AppPrefs.getInstance().getValue("language", language);

        if(lang.equals("ja")){
            ((ImageView)findViewById(R.id.splash)).setImageDrawable(getDrawable(R.drawable.app_splash_ja));
        }

        // Removes every callback and message pending on the previous handler so only one
        // navigation can fire.
        if(delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
            delayHandler = null;
        }
        delayHandler = new Handler();
        final long delay = 500; // 0.5秒

        delayHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
                if(AppPrefs.getInstance().isRegistered()) {
                    // 登録済みの場合
                    SplashActivity.this.openMainMenu();
                }
                else {
                    // 未登録の場合
                    boolean isAgreed = (boolean) AppPrefs.getInstance().getValue("agreement", false);
                    boolean isChangedLanguage = (boolean) AppPrefs.getInstance().getValue("initial_language", false);
                    // Both flags default to false, so a fresh install goes to language setting.
                    if(isAgreed && isChangedLanguage){
                        SplashActivity.this.openStartRegistration();
                    }else{
                        SplashActivity.this.openLanguageSetting();
                    }
                }
            }
        }, delay);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.logVerbose(this.logTag, "onDestroy()");
        cleanupView(findViewById(R.id.root));
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // 戻るキーを無効にする
    }
}
