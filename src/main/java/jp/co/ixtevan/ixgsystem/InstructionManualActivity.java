/*
 * Help screen with three underlined buttons that open the manual, home page and FAQ URLs from
 * string resources in whatever app handles ACTION_VIEW. The FAQ button goes through the static
 * openFaq, which any screen can call with its own context.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import jp.co.ixtevan.util.BaseOrientationActivity;
import jp.co.ixtevan.util.LocaleContextWrapper;
import jp.co.ixtevan.util.LocaleHelper;

/**
 * マニュアルアクティビティクラスです。
 */
public class InstructionManualActivity extends BaseOrientationActivity {

    /**
     * Opens the localized FAQ URL with an ACTION_VIEW intent.
     * Can be called from any activity.
     */
    public static void openFaq(Context context) {
        // The address is looked up through LocaleHelper with the passed context rather than this
        // activity's resources, so callers do not need this screen to exist.
        Uri uri = Uri.parse(LocaleHelper.getLocalizedString(context, R.string.FAQ_url));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The intent carries no FLAG_ACTIVITY_NEW_TASK, so callers pass an Activity context.
        // startActivity throws ActivityNotFoundException when no installed app can view the URI.
        context.startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // All of this screen's resource lookups go through the context that LocaleContextWrapper
        // returns, so it decides the language shown.
        super.attachBaseContext(LocaleContextWrapper.wrapWithSavedLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction_manual);

        new ActionBarTitleHelper().setupActionBar(this, getSupportActionBar(), getString(R.string.title_instruction_manual), true);

        Button manualBtn = (Button) findViewById(R.id.buttonManual);
        // The underline flag is ORed into the existing paint flags, so the button keeps its other
        // text flags and reads as a link.
        manualBtn.setPaintFlags(manualBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        manualBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getString(R.string.manual_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        Button homePageBtn = (Button) findViewById(R.id.buttonHomePage);
        homePageBtn.setPaintFlags(homePageBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        homePageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getString(R.string.homepage_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        Button faqBtn = (Button) findViewById(R.id.buttonFAQ);
        faqBtn.setPaintFlags(faqBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        faqBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same static helper other screens call, so the FAQ address is resolved
                // in one place.
                openFaq(InstructionManualActivity.this);
            }
        });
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
