/*
 * Screen that starts device registration. It applies the saved language before inflating its
 * layout, and its button clears the stored account and opens the QR code reader. The back key
 * opens a cancel dialog instead of the default handling. Dialog callbacks are routed by fragment
 * tag, and one tag leads to the storage permission request and then to MyApplication.initHooks.
 */
package jp.co.ixtevan.ixgsystem;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import app.prefs.AppPrefs;
import jp.co.ixtevan.util.BaseOrientationActivity;
import jp.co.ixtevan.util.LocaleContextWrapper;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;

public class StartRegistrationActivity extends BaseOrientationActivity implements AlertDialogFragment.DialogActionListener {

    private static final String TAG = StartRegistrationActivity.class.getSimpleName();
    private static final String TAG_REGIST_CANCEL = "REGIST_CANCEL";
    private static final String TAG_EXT_STORAGE_CHECK_PERMISSION_SUCCESS = "EXT_STORAGE_CHECK_LICENCE";
    private static final int PERMISSION_REQUEST_CODE = 1;

    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the base context with the saved locale, so resources resolved through it use that
        // language.
        Context wrappedContext = LocaleContextWrapper.wrapWithSavedLocale(context);
        super.attachBaseContext(wrappedContext);
    }
    //プリファレンスの言語設定をアプリ内部の仕様に合わせる
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Configuration conf = this.getResources().getConfiguration();
        // Reads the stored language, with 'en' when none is saved; 'zh-rTW' is a resource
        // qualifier form, so it maps to Locale.TRADITIONAL_CHINESE rather than going to new
        // Locale.
        final String  mylang = AppPrefs.getInstance().getValue("language" , "en").toString();
        if(mylang.equals("zh-rTW")){
            conf.setLocale(Locale.TRADITIONAL_CHINESE);
        }else {
            conf.setLocale(new Locale(mylang));
        }
        // Applied before setContentView, so the layout inflates with strings of the chosen
        // language.
        this.getResources().updateConfiguration(conf,null);

        hasStoragePermission();

        setContentView(R.layout.activity_startregistration);

        ActionBarTitleHelper actionBarTitleHelper = new ActionBarTitleHelper();
        actionBarTitleHelper.setupActionBar(this,getSupportActionBar(),LocaleHelper.getLocalizedString(StartRegistrationActivity.this, R.string.title_registration), false);

        // QRコード読取り画面へ遷移。
        Button bn_reg = (Button)findViewById(R.id.registrationButton);
        bn_reg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRegistration();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so returning to this screen clears any pending unregister.
        MyApplication.clearPendingUnregister();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the back key super is skipped, so its default handling does not run and only the
        // cancel dialog is shown.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showCancelRegistrationDialog();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, StartRegistrationActivity.class);
        // CLEAR_TASK together with NEW_TASK makes this activity the root of a fresh task and
        // removes the activities already in it; this also lets callers pass a non-activity
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private void startRegistration() {
        // The stored account is cleared before scanning, so registration starts with no account.
        AppPrefs.getInstance().clearAccount();

        openQRCodeReader();
    }

    private void openQRCodeReader() {
        Intent intent = new Intent(getApplicationContext(), QRCodeReaderActivity.class);
        this.startActivity(intent);
    }

    private void showCancelRegistrationDialog() {
        AlertDialogFragment.DialogArgs args = new AlertDialogFragment.DialogArgs();
        args.title = LocaleHelper.getLocalizedString(this, R.string.title_registration_cancel_android);
        args.okLabel = LocaleHelper.getLocalizedString(this, R.string.btn_ok);
        args.listener = this;
        args.options = DialogContentBuilder.DialogMode.NORMAL;

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(args);
        // Shown under TAG_REGIST_CANCEL, which onPositiveClick matches.
        dialog.show(getSupportFragmentManager(), TAG_REGIST_CANCEL);
    }

    @Override
    public void onNegativeClick(String tag) {
        Logger.logVerbose(TAG, "onNegativeClick(tag=" + tag + "), tag unknown.");
    }

    @Override
    public void onPositiveClick(String tag) {
        switch (tag) {
            // Confirming the cancel dialog takes no action here.
            case TAG_REGIST_CANCEL:
                break;
            case TAG_EXT_STORAGE_CHECK_PERMISSION_SUCCESS:
                requestStoragePermission();
                break;
            default:
                Logger.logVerbose(TAG, "onPositiveClick(tag=" + tag + "), tag unknown.");
                break;
        }
    }


    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    void requestStoragePermission() {
        // When the permission is already granted no system prompt appears, so hooks are
        // initialised at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        } else {
            MyApplication.initHooks();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Hooks are initialised for this request code whatever grantResults holds, so a denial
            // still reaches initHooks.
            case PERMISSION_REQUEST_CODE:
                MyApplication.initHooks();
                break;
        }
    }

}
