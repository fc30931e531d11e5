/*
 * Shows registration data (terminal, building and room numbers and names) plus the app version.
 * Each creation starts a spinner, registers a callback on the RegiInfoManager singleton and
 * requests the data. A reply with result code 200 is stored in AppPrefs and then shown. Any other
 * code, or no reply before the spinner's timeout, shows the same layout with blank fields and an
 * error dialog. Positive answers in error dialogs open the settings or start-registration screen
 * and close this one.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import app.prefs.AppPrefs;
import app.sync.SettingsSync;
import jp.co.ixtevan.aiacclibdef.AiaccLibRegiInfoGetPrm;
import jp.co.ixtevan.aiacclibjni.RegiInfoManager;
import jp.co.ixtevan.util.BaseOrientationActivity;
import jp.co.ixtevan.util.LocaleContextWrapper;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;

public class RegistrationDisplayActivity extends BaseOrientationActivity implements AlertDialogFragment.DialogActionListener, MessageDialogManager.ErrorSource
{
    /**
     * These views are looked up by prepareView after setContentView, so they stay null until the
     * reply or the timeout has set the layout.
     */
    TextView termNoView;
    TextView termNameView;
    TextView buildNoView;
    TextView buildNameView;
    TextView roomNoView;
    TextView roomNameView;
    TextView versionView;

    private static final String logTag = RegistrationDisplayActivity.class.getSimpleName();
    /**
     * Shared by startSpinner, by the timeout Runnable and by the reply callback, which each hide
     * it through hideSpinner.
     */
    private SpinnerDialogFragment spinner = new SpinnerDialogFragment();

    /**
     * Reads versionName of this app's own package. If the package is not found, the error is
     * printed and reported and "" is returned, so the label reads just "Ver.".
     */
    public static String getAppVersionName(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        String versionName = "";
        try {
            PackageInfo pInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            SettingsSync.reportError(e);
        }

        return versionName;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped before super, so resources resolved through this activity
        // use the saved locale.
        super.attachBaseContext(LocaleContextWrapper.wrapWithSavedLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logVerbose(logTag,"onCreate() savedInstanceState = " + ( (savedInstanceState == null) ? "null": "not null"));
        new ActionBarTitleHelper().setupActionBar(this, getSupportActionBar(),
                LocaleHelper.getLocalizedString(MyApplication.getInstance(), R.string.title_registration_info), true);

        // Every creation, a recreated activity too, requests data: the layout is set only when the
        // reply or the timeout comes.
        // 10 * 1000 = 10000 ms. If no reply arrives by then, the timeout handler shows error
        // 70004 and the empty layout.
        startSpinner(10 * 1000);
        // The callback is set before requestRegiInfoData is called, so the reply is delivered to
        // this activity's handler.
        RegiInfoManager.getInstance().setCallback(new RegiInfoManager.Callback() {
            @Override
            public void didSetRegiInfoData(final AiaccLibRegiInfoGetPrm prm)
            {
                Logger.logVerbose(logTag, "didSetRegiInfoData() result = " + prm.getnRsltCd());
                hideSpinner();
                // Only 200 counts as success. Saving comes first because showRegistrationInfo
                // reads four of the six fields back from AppPrefs.
                if (prm.getnRsltCd() == 200)
                {
                    saveRegistrationInfo(prm);
                    displayRegistrationInfo(prm);
                }
                else
                {
                    // The error dialog gets code 71004 and, as its second argument, the manager's
                    // own result code.
                    displayEmptyInfo();
                    // 登録情報の取得に失敗しました
                    // Failed to get registration information
                    MessageDialogManager.getInstance().showErrorDialog(RegistrationDisplayActivity.this, 71004, prm.getnRsltCd());
                }
            }
        });
        RegiInfoManager.getInstance().requestRegiInfoData();
    }

    private void navigateToSettings() {
        Context mContext = getApplicationContext();
        Intent intent = new Intent(mContext, SettingActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing SettingActivity in the task is brought
        // forward with the activities above it removed, instead of a second instance being
        // created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // Finishing removes this screen, so Back does not return to it.
        finish();
    }

    private void navigateToStartRegistration() {

        StartRegistrationActivity.start(getApplicationContext());

        // This screen is closed after the start-registration screen is launched.
        finish();
    }

    private void hideSpinner() {
        Logger.logVerbose(logTag, "stopSpinner()");
        this.spinner.dismissSpinner(getSupportFragmentManager());
    }

    /**
     * Hook run at the end of prepareView, once every view field is set; it is empty here and can
     * be overridden.
     */
    protected void onViewPrepared() {
        // do nothing
    }

    /**
     * Must run after setContentView, since findViewById searches the current layout.
     */
    protected void prepareView() {
        Logger.logVerbose(logTag, "======== prepareView ======= ");
        this.termNoView = (TextView) findViewById(R.id.termNo);
        this.termNameView = (TextView) findViewById(R.id.termName);
        this.buildNoView = (TextView) findViewById(R.id.bldNo);
        this.buildNameView = (TextView) findViewById(R.id.bldName);
        this.roomNoView = (TextView) findViewById(R.id.roomNo);
        this.roomNameView = (TextView) findViewById(R.id.roomName);
        this.versionView = (TextView) findViewById(R.id.version);
        this.onViewPrepared();
    }

    protected void saveRegistrationInfo(final AiaccLibRegiInfoGetPrm prm) {
        Logger.logVerbose(logTag, "saveRegistrationInfo()      ------START");
        // A null reply stores nothing; only the start and end are logged.
        if (prm != null) {
            AppPrefs prefs = AppPrefs.getInstance();
            // Empty fields are skipped, so a blank value in the reply keeps the previously stored
            // value instead of erasing it.
            if (!prm.getkTermNo().isEmpty()) {
                prefs.setValue2("term_no", prm.getkTermNo());
            }
            if (!prm.getkTermNmFirst().isEmpty()) {
                prefs.setValue2("term_name", prm.getkTermNmFirst());
            }
            if (!prm.getkBldNo().isEmpty()) {
                prefs.setValue2("build_no", prm.getkBldNo());
            }
            if (!prm.getkBldNmFirst().isEmpty()) {
                prefs.setValue2("build_name", prm.getkBldNmFirst());
            }
            if (!prm.getkHhNo().isEmpty()) {
                prefs.setValue2("room_no", prm.getkHhNo());
            }
            if (!prm.getkHhNmFirst().isEmpty()) {
                prefs.setValue2("room_name", prm.getkHhNmFirst());

            }
        }
        Logger.logVerbose(logTag, "saveRegistrationInfo()      ------END");
    }

    protected void showRegistrationInfo(final AiaccLibRegiInfoGetPrm prm) {

        AppPrefs prefs = AppPrefs.getInstance();
        // Term, building and room numbers and the building name come from AppPrefs; term name and
        // room name come straight from the reply. For example, if kBldNo is empty, the view shows
        // the building number saved earlier, or "" if none was ever saved.
        this.termNoView.setText((String) prefs.getValue("term_no", ""));
        this.termNameView.setText(prm.getkTermNmFirst());
        this.buildNoView.setText((String) prefs.getValue("build_no", ""));
        this.buildNameView.setText((String) prefs.getValue("build_name", ""));
        this.roomNoView.setText((String) prefs.getValue("room_no", ""));
        this.roomNameView.setText(prm.getkHhNmFirst());
        this.showVersion(false);
    }

    protected void showEmptyInfo() {
        this.termNoView.setText("");
        this.termNameView.setText("");
        this.buildNoView.setText("");
        this.buildNameView.setText("");
        this.roomNoView.setText("");
        this.roomNameView.setText("");
        this.showVersion(false);
    }

    protected void showVersion(boolean svnUnversioned) {
        // Builds "Ver." plus the version name; every call in this class passes false, so the
        // suffix is not added.
        String version = "Ver." + getAppVersionName(this);
        if (svnUnversioned) {
            version += " (SVN Unversioned directory)";
        }
        this.versionView.setText(version);
    }

    @Override
    public void onNegativeClick(String tag) {
        Logger.logVerbose(logTag, "onNegativeClick(tag="+tag+")");
    }

    @Override
    public void onPositiveClick(String tag) {
        Logger.logVerbose(logTag, "onPositiveClick(tag="+tag+")");
        // COMM_ERROR and GDPR_ERROR lead to settings; UNREGISERTED_ERROR resets the account and
        // restarts registration. Other tags are only logged.
        switch (tag) {
            case "COMM_ERROR":
            case "GDPR_ERROR":
                navigateToSettings();
                break;
            case "UNREGISERTED_ERROR":
                // clear account here
                AppPrefs.getInstance().clearAccount();
                // Debug mode is turned off together with the account reset, before the
                // start-registration screen opens.
                MyApplication.setDebugMode(false);

                navigateToStartRegistration();
                break;
            default:
                Logger.logVerbose(logTag, "onPositiveClick(tag="+tag+"), tag unknown.");
        }
    }

    @Override
    public String getLabel() {
        return logTag;
    }

    @Override
    public String getErrorType() {
        // Fixed value returned for the ErrorSource interface, alongside the class name from
        // getLabel.
        return "1301";
    }

    protected void startSpinner(final int timeoutMs) {
        Logger.logVerbose(logTag,"startSpinner()");
        // The Runnable runs once timeoutMs has passed.
        this.spinner.startSpinner(getSupportFragmentManager(), new Runnable() {
            @Override
            public void run() {
                Logger.logVerbose(logTag, "spinner timeout. (" + timeoutMs + "ms)");
                hideSpinner();
                // The timeout dialog uses code 70004 with 50 as its second argument; fields are
                // then shown blank.
                MessageDialogManager.getInstance().showErrorDialog(RegistrationDisplayActivity.this, 70004, 50);
                displayEmptyInfo();
            }
        }, timeoutMs);
    }

    protected void displayRegistrationInfo(final AiaccLibRegiInfoGetPrm prm) {

        // Posted to the UI thread, so the layout is always set there, whichever thread calls this.
        RegistrationDisplayActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call inflates the layout again, replacing earlier content, so prepareView
                // must rebind the view fields before they are filled.
                setContentView(R.layout.activity_registinfo);
                prepareView();
                showRegistrationInfo(prm);
            }
        });
    }

    protected void displayEmptyInfo() {
        RegistrationDisplayActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setContentView(R.layout.activity_registinfo);
                prepareView();
                showEmptyInfo();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The action bar's up button closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
