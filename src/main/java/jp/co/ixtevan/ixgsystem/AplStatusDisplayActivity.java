/*
 * Shows the consent document in a WebView and acts on how its loads turn out. onCreate reads the
 * registered state from the launching intent or from saved state. It then builds a form body of
 * session, property, client, language and key parameters and posts it to the consent document URL.
 * The WebViewClient shares two error fields with onPageFinished: each main-frame request clears
 * them, the error callbacks fill them, and page finish reads them to show an error dialog or,
 * after a clean setConsentInfo load, call transitionActivity. Dialog buttons then route to the
 * main menu, close the screen, or restart registration.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.prefs.AppPrefs;
import jp.co.ixtevan.util.BaseOrientationActivity;
import jp.co.ixtevan.util.LocaleContextWrapper;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;
import jp.co.ixtevan.util.SoundResources;

/**
 * Description:
 * GDPR同意画面表示・URLへのアクセス失敗のエラー表示
 */
public class AplStatusDisplayActivity extends BaseOrientationActivity implements AlertDialogFragment.DialogActionListener, MessageDialogManager.ErrorSource {

    /**
     * Tag reported through getLabel for this screen's log lines.
     */
    private static final String logTag = AplStatusDisplayActivity.class.getSimpleName();
    /**
     * Mirrors the value updateFirstRunFlag returns, which is the inverse of alreadyRegistered.
     */
    private boolean firstRunPending = false;
    /** スピナー. */
    private SpinnerDialogFragment spinner = new SpinnerDialogFragment();
    private WebView webView;
    /**
     * Timestamp string built once in onCreate and sent as the sid parameter.
     */
    private String sessionId;

    /**
     * When false, transitionActivity only finishes this screen. When true, it opens the main menu
     * and the hardware back key is blocked.
     */
    private boolean alreadyRegistered;
    /**
     * Last HTTP error for a main-frame load. It is reset to null when each new main-frame request
     * starts, so a non-null value in onPageFinished belongs to the page that just finished.
     */
    private WebResourceResponse httpResponse = null;
    /**
     * Checked only after httpResponse, so when both are set the HTTP status code is the one
     * reported.
     */
    private WebResourceError resourceError = null;

    @Override
    protected void attachBaseContext(Context base) {
        // The wrapped context must be in place before super so that resources this activity
        // resolves use the saved language.
        super.attachBaseContext(LocaleContextWrapper.wrapWithSavedLocale(base));
    }

    /**
     * Name: startMainMenu
     * Description: 一覧画面への遷移
     *
     */
    private void startMainMenu(boolean errorFlg) {

        Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
        intent.putExtra("mic_perm", true);
        intent.putExtra("STORAGE_PERMISSION", true);
        intent.putExtra("push_init", true);
        intent.putExtra("has_error", errorFlg);
        // CLEAR_TOP with SINGLE_TOP reuses a MainMenuActivity already in the task and drops the
        // activities above it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Finishing keeps this consent screen out of the back stack behind the main menu.
        finish();
    }

    /**
     * Name: showSpinnerWithTimeout
     * Description: スピナー表示開始.
     */
    private void showSpinnerWithTimeout(final int msgId,final int timeout) {
        // If the spinner is still up after timeout ms, it is hidden and an error dialog is shown
        // with msgId and a detail number of 50. onPageFinished calls hideSpinner when the load
        // ends first.
        spinner.startSpinner(getSupportFragmentManager(), new Runnable() {
            @Override
            public void run() {
                Logger.logVerbose("startSpinner_run", "spinner timeout. (" + timeout + "ms)");
                hideSpinner();
                MessageDialogManager.getInstance().showErrorDialog(AplStatusDisplayActivity.this, msgId, 50);
            }
        }, timeout);
    }

    /**
     * Name: goToRegistration
     * Description: 未登録エラー時に登録画面へ遷移する
     */
    private void goToRegistration() {
        StartRegistrationActivity.start(this);
        // Finishing means back from registration does not return to the consent page.
        finish();
    }

    /**
     * Name: hideSpinner
     * Description: スピナー非表示
     */
    private void hideSpinner() {
        spinner.dismissSpinner(getSupportFragmentManager());
    }

    public boolean updateFirstRunFlag() {
        // True when not registered. onCreate passes this result to the action bar setup.
        firstRunPending = !alreadyRegistered;
        return firstRunPending;
    }

    public void transitionActivity(boolean errorFlg) {
        // Called with true after a positive answer on an error dialog and with false after a clean
        // setConsentInfo load. errorFlg reaches the main menu as has_error.
        if(!alreadyRegistered) {            // 初回登録済み
            Logger.logVerbose(logTag, "transitionActivity() 初回登録済み");
            finish();
        } else {
            Logger.logVerbose(logTag, "transitionActivity() 初回登録まだ");
            startMainMenu(errorFlg);
        }
    }


    /**
     * A negative answer to COMM_ERROR does nothing further. The user stays on this screen.
     */
    @Override
    public void onNegativeClick(String tag) {

        Logger.logVerbose(logTag, "onNegativeClick(tag=" + tag + ").");
        // Any tag other than COMM_ERROR is ignored as well.
        switch (tag) {
            case "COMM_ERROR":
                break;
        }
    }

    @Override
    public String getErrorType() {
        // Code reported to MessageDialogManager through the ErrorSource interface.
        return "1401";
    }

    @Override
    public void onPositiveClick(String tag) {

        Logger.logVerbose(logTag, "onPositiveClick(tag=" + tag + ").");
        // Both error tags go on with the error flag set. UNREGISERTED_ERROR clears the stored
        // account and turns debug mode off before registration starts, so the new registration
        // begins with no saved account.
        switch (tag) {
            case "GDPR_ERROR":
            case "COMM_ERROR":
                transitionActivity(true);
                break;
            case "UNREGISERTED_ERROR":
                AppPrefs.getInstance().clearAccount();
                MyApplication.setDebugMode(false);
                goToRegistration();
                break;
        }
    }

    @Override
    public String getLabel() {
        return this.logTag;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // After recreation getIntent still returns the original intent, so its extra wins. The
        // saved value is used only when the intent lacks the extra.
        if(intent != null && intent.hasExtra("DeviceConnectActivity") ) {
            this.alreadyRegistered = intent.getBooleanExtra("DeviceConnectActivity", false);
        } else if(savedInstanceState != null) {
            this.alreadyRegistered = savedInstanceState.getBoolean("DeviceConnectActivity");
        } else {
            this.alreadyRegistered = false;
        }

        setContentView(R.layout.activity_gdpragree);
        webView = findViewById(R.id.webView);
        // Passing true also clears the disk cache, so the consent document is fetched from the
        // server rather than served from an earlier copy.
        webView.clearCache(true);//キャッシュのクリア

        WebViewClient webClient = new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.logVerbose(logTag, "WebViewClient() onPageFinished");
                super.onPageFinished(view, url);
                // Runs for every finished load, so the spinner is hidden even for URLs matching
                // neither branch below. Matching is by substring of the whole URL.
                hideSpinner();

                //////////////////////////////////////////////////
                // GDPR同意画面取得要求のレスポンス受信
                if(url.contains("getConsentDoc")){
                    Logger.logVerbose(logTag, "WebViewClient() onPageFinished : GDPR同意画面取得要求 終了 : " + url);
                    // The page is hidden before the dialog opens and the status code goes in as
                    // the detail number. A clean getConsentDoc load leaves the page shown and
                    // takes no further step.
                    if(httpResponse != null) {
                        Logger.logVerbose(logTag, "WebViewClient() onPageFinished : GDPR同意画面取得要求 HTTPエラー : " + url);
                        // HTTPエラー
                        webView.setVisibility(View.INVISIBLE);
                        MessageDialogManager.getInstance().showErrorDialog(AplStatusDisplayActivity.this, 70007, httpResponse.getStatusCode());
                    } else if(resourceError != null) {
                        // リソースエラー
                        webView.setVisibility(View.INVISIBLE);
                        Logger.logVerbose(logTag, "WebViewClient() onPageFinished : GDPR同意画面取得要求 リソースエラー : " + url);
                        MessageDialogManager.getInstance().showErrorDialog(AplStatusDisplayActivity.this, 70007, resourceError.getErrorCode());
                    }
                }

                //////////////////////////////////////////////////
                // GDPR同意設定要求のレスポンス受信
                else if(url.contains("setConsentInfo")){
                    Logger.logVerbose(logTag, "WebViewClient() onPageFinished : GDPR同意設定要求 終了 : " + url);
                    // Same error order as the branch above, but the page stays visible. Only when
                    // neither error field is set does the screen move on, with the error flag
                    // false.
                    if(httpResponse != null) {
                        // HTTPエラー
                        Logger.logVerbose(logTag, "WebViewClient() onPageFinished : GDPR同意設定要求 HTTPエラー : " + url);
                        MessageDialogManager.getInstance().showErrorDialog(AplStatusDisplayActivity.this, 71009, httpResponse.getStatusCode());
                    } else if(resourceError != null) {
                        // リソースエラー
                        Logger.logVerbose(logTag, "WebViewClient() onPageFinished : GDPR同意設定要求 リソースエラー : " + url);
                        MessageDialogManager.getInstance().showErrorDialog(AplStatusDisplayActivity.this,71009, resourceError.getErrorCode());
                    } else {
                        // 成功
                        Logger.logVerbose(logTag, "WebViewClient() onPageFinished : GDPR同意設定要求 正常 : "  + url);
                        transitionActivity(false);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                super.onReceivedError(view, request, error);
                Logger.logVerbose(logTag, "WebViewClient() onReceivedError");
                // 画像などのサブリソースのエラーはページの失敗ではない
                if(request.isForMainFrame()) {
                    // Errors on images and other sub-resources are not recorded, so a broken icon
                    // on the page does not trigger the error dialog.
                    resourceError = error;
                }
            }
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest
                    request, WebResourceResponse errorResponse) {

                super.onReceivedHttpError(view, request, errorResponse);
                Logger.logVerbose(logTag, "WebViewClient() onReceivedHttpError");
                if(request.isForMainFrame()) {
                    // The HTTP error response is kept so that onPageFinished can report its status
                    // code.
                    httpResponse = errorResponse;
                }
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                //////////////////////////////////////////////////
                // GDPR同意画面取得要求
                // すべてのサブリソースを含む、すべてのURLのロード（つまり、すべてのリソース）を呼び出します
                if(request.isForMainFrame() && request.getUrl() != null){
                    // Clearing both fields at the start of each main-frame request stops an error
                    // from the previous load from being reported for this one. The message id of
                    // each spinner matches the dialog id used for that URL in onPageFinished.
                    // Returning null lets the WebView load the request itself.
                    Logger.logVerbose(logTag, "webView : shouldInterceptRequest : " + request.getUrl().toString());
                    httpResponse = null;
                    resourceError = null;
                    if(request.getUrl().toString().contains("getConsentDoc")){
                        showSpinnerWithTimeout(70007,10000);
                    } else if(request.getUrl().toString().contains("setConsentInfo")){
                        showSpinnerWithTimeout(71009,10000);
                    }
                }
                return null;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every navigation inside this WebView instead of handing it
                // to another app.
                return false;
            }

        };
        webView.setWebViewClient(webClient);

        // Activity # setup ActionBarTitleHelper
        ActionBarTitleHelper actionBarTitleHelper = new ActionBarTitleHelper();
        Context mCx = MyApplication.getInstance().getApplicationContext();
        // The title string is taken from the application context through LocaleHelper.
        actionBarTitleHelper.setupActionBar(this, getSupportActionBar(), LocaleHelper.getLocalizedString(mCx, R.string.title_gdpr), updateFirstRunFlag());

        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        // A wide viewport with overview mode scales the page to fit the screen width.
        webSettings.setUseWideViewPort(true);
        //画面の縮小機能の有効、無効　trueで有効
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        webSettings.setDisplayZoomControls(false);
        // 倍率の変更を許可
        webSettings.setSupportZoom(true);
        // JavaScript許可
        webSettings.setJavaScriptEnabled(true);
        Logger.logVerbose("onCreate"," setJavaScriptEnabled(true) ");

        // セッションID生成
        Date da = new Date(System.currentTimeMillis());
        // Produces digits only: date, then hour in the range 1 to 24, minutes, seconds, then
        // milliseconds zero-padded to six digits. For example, 123 ms becomes 000123.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddkkmmssSSSSSS", Locale.getDefault());
        sessionId = format.format(da);

        String sidParam = "sid="+sessionId;
        String propIdParam = "propid="+AppPrefs.getInstance().getValue("prop_id", "");
        String cliIdParam = "cliid="+AppPrefs.getInstance().getValue("client_id", "");
        String sysParam = "sys=3";
        String langParam = "lang="+ AppPrefs.getInstance().getValue("language", "en");
        // Only zh and zh-rTW are rewritten to region tags. Any other stored value is sent as-is,
        // and an unset value becomes en.
        String currentLanguage = AppPrefs.getInstance().getValue("language", "en").toString();
        switch (currentLanguage){
            case "zh" :
                langParam = "lang=zh-CN";
                break;
            case "zh-rTW" :
                langParam = "lang=zh-TW";
                break;
        }

        String osKindParam = "oskind=1";
        String keyParam = "key="+ AppPrefs.getInstance().getValue("prm39", "");
        Logger.logVerbose(logTag,  "クライアント証明書のハッシュ値     = key=***");
        // Only the length is logged, never the value. The length includes the four characters of
        // "key=", so a 64-character value logs 68.
        Logger.logVerbose(logTag,  "クライアント証明書のハッシュサイズ = " + keyParam.length());

        String prmAll[] = {sidParam,propIdParam,cliIdParam,sysParam,langParam,osKindParam,keyParam};
        int counter;
        StringBuffer sb = new StringBuffer();
        // The separator goes before every element except the first, giving sid=…&propid=…&…&key=…
        // with no leading or trailing ampersand.
        for(counter=0; counter<(prmAll.length); counter++){
            String paramX = prmAll[counter];
            if(sb.length() > 0 ){
                sb.append("&");
            }
            sb.append(paramX);
        }

        try{
            // postUrl sends the bytes as a form-encoded POST body. An exception is only printed,
            // and the screen stays open.
            webView.postUrl(SoundResources.ServerUrls.consentDocUrl,  (sb.toString()).getBytes(StandardCharsets.UTF_8));
            // キーの値はログに出さない
            Logger.logVerbose(logTag, "accessUrl = " + sb.toString().replace(keyParam, "key=***"));
        }catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * Name: onKeyDown
     * Description:ハードキー処理
     *
     * @param keyCode 押下されたキーコード
     * @param event   イベントデータ
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Returning false without calling super means back does not finish the screen
                // while registered. Otherwise default handling applies.
                if(alreadyRegistered){
                    // ハードキー戻る処理を行わない
                    return false;
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Name: onOptionsItemSelected
     * Description: ツールバー戻るボタン処理
     *
     * @param item ヘッダー戻るボタン
     * @return true:成功
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // 前の画面に戻る
                finish();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key onCreate reads, so a recreated screen keeps its state when the
        // intent lacks the extra.
        outState.putBoolean("DeviceConnectActivity", this.alreadyRegistered);
    }

}
