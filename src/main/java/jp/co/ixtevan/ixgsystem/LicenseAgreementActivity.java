/*
 * Shows the license agreement from a localized asset file and records the user's choice under the
 * "agreement" preference. Agreeing moves on to StartRegistrationActivity and closes this screen.
 * Disagreeing, or pressing Back, opens the "QUIT_APP" dialog through MessageDialogManager, and
 * this activity's own handlers do nothing for that tag.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import app.prefs.AppPrefs;
import app.sync.SettingsSync;
import jp.co.ixtevan.util.BaseOrientationActivity;
import jp.co.ixtevan.util.LocaleContextWrapper;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;

public class LicenseAgreementActivity extends BaseOrientationActivity implements
        AlertDialogFragment.DialogActionListener
{
    private final String logTag = LicenseAgreementActivity.class.getSimpleName();

    /**
     * The asset name comes from a localized string, so each language can point at its own file. A
     * "\n" is appended after every line, so lines "a" and "b" give "a\nb\n". Failures are printed
     * and reported, and whatever was read so far is returned; if the file cannot be opened, that
     * is an empty string.
     */
    private String readAgreementText() {
        StringBuilder text = new StringBuilder();
        InputStream is = null;
        BufferedReader reader = null;
        try {
            String licenseAgreement = LocaleHelper.getLocalizedString(getApplicationContext(), R.string.license_filename);
            is = getAssets().open(licenseAgreement);
            reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                text.append(line);
                text.append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
            SettingsSync.reportError(e);
        } finally {
            try {
                if (is != null) is.close();
                if (reader != null) reader.close();
            } catch (Exception e) {
                e.printStackTrace();
                SettingsSync.reportError(e);
            }
        }
        return text.toString();
    }

    private void acceptAgreement() {
        // "agreement" is written as true before navigating to registration.
        AppPrefs.getInstance().setValue2("agreement", true);
        goToStartRegistration();
    }

    private void declineAgreement() {
        // A decline is stored too, as false, before the quit dialog appears; this screen stays
        // open.
        AppPrefs.getInstance().setValue2("agreement", false);
        MessageDialogManager.getInstance().showDialog(this, "QUIT_APP");
    }

    private void goToStartRegistration() {
        Context context = getApplicationContext();
        Intent callIntent = new Intent(context, StartRegistrationActivity.class);
        startActivity(callIntent);
        finish(); // go back; user cannot return
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrapWithSavedLocale(newBase));
    }

    @Override
    public void onPositiveClick(String tag) {
        switch (tag) {
            // Nothing happens for "QUIT_APP" here; any other tag is only logged.
            case "QUIT_APP":
                // do nothing
                break;
            default:
                Logger.logVerbose(logTag, "onPositiveClick(tag=" + tag + "), tag unknown.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenseagree);

        new ActionBarTitleHelper().setupActionBar(this, getSupportActionBar(),
                LocaleHelper.getLocalizedString(this, R.string.title_license_agreement), false);

        // The whole file is read on the main thread during onCreate, before the text is set.
        String text = readAgreementText();
        TextView view = (TextView) findViewById(R.id.textView);
        view.setText(text);

        Button button = (Button) findViewById(R.id.agreebutton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptAgreement();
            }
        });
        Button button2 = (Button) findViewById(R.id.disagree);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                declineAgreement();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back never leaves this screen directly: super is not called for it, so the default back
        // handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 戻るキーでは終了確認ダイアログを表示する
            MessageDialogManager.getInstance().showDialog(this, "QUIT_APP");
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNegativeClick(String tag) {
        switch (tag) {
            case "QUIT_APP":
                // do nothing
                break;
            default:
                Logger.logVerbose(logTag, "onNegativeClick(tag=" + tag + "), tag unknown.");
        }
    }
}
