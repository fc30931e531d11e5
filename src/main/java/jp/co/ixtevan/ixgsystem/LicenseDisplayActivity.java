/*
 * Displays one license text from the app's assets, chosen by the string form of the launching
 * intent's data URI, which also becomes the action bar title. A name equal to the localized
 * license-agreement label loads the localized agreement file; every other name loads the English
 * software license asset. Up closes the screen.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.sync.SettingsSync;
import jp.co.ixtevan.util.BaseOrientationActivity;
import jp.co.ixtevan.util.LocaleContextWrapper;
import jp.co.ixtevan.util.LocaleHelper;

/**
 * ライセンス表示アクティビティクラスです。
 */
public class LicenseDisplayActivity extends BaseOrientationActivity
{

    private TextView textView;

    /**
     * Lines are joined with the platform line separator, with none after the last line, so
     * "a\nb\n" becomes "a", then the separator, then "b". The readers and the stream are closed on
     * success. An IOException is reported and yields "".
     */
    private String readStream(InputStream inputStream)
    {
        try {
            InputStreamReader streamReader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader bufferReader = new BufferedReader(streamReader);
            StringBuilder builder = new StringBuilder();

            String text;
            text = bufferReader.readLine();
            while (text != null) {
                builder.append(text);
                text = bufferReader.readLine();
                if(text != null) {
                    builder.append(System.getProperty("line.separator"));
                }
            }
            bufferReader.close();
            streamReader.close();
            inputStream.close();
            return builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
            SettingsSync.reportError(e);
        }

        return "";
    }

    /**
     * textView must be bound before this runs, as onCreate does before calling it.
     */
    protected void loadLicenseText(final String licenseName) {
        String filePath;
        // The comparison uses the label in the current locale, so the caller must pass that same
        // localized string as the data URI to get the agreement.
        if (licenseName.equals(LocaleHelper.getLocalizedString(this, R.string.item_license_agreement))) {
            filePath = LocaleHelper.getLocalizedString(getApplicationContext(), R.string.license_filename);
        } else {
            filePath = "soft_license_en.txt";
        }

        String contentsStr = "";
        InputStream inputStream;
        try {
            inputStream = getAssets().open(filePath);
            contentsStr = readStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the asset cannot be opened, contentsStr keeps its initial "" and the view shows that.
        textView.setText(contentsStr);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrapWithSavedLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licensedisplay);

        textView = (TextView) findViewById(R.id.textView);

        // The URI string serves as both the title and the license key; a missing URI becomes an
        // empty name.
        final String licenseName = getIntent().getData() != null ? getIntent().getData().toString() : "";
        new ActionBarTitleHelper().setupActionBar(this, getSupportActionBar(), licenseName, true);

        loadLicenseText(licenseName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Home/Up button closes this screen.
        int id = item.getItemId();
        if(id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
