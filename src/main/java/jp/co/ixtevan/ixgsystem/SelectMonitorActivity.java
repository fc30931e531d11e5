/*
 * Lists two choices, entrance and door, and opens MonitorListActivity for the tapped row, passing
 * its list position. Before opening, the RECORD_AUDIO permission is checked; without it only the
 * MICPERM_DENIED dialog is shown. On every resume the screen registers itself with MyApplication
 * as the app-state listener. Its background and dialog callbacks only log.
 */
package jp.co.ixtevan.ixgsystem;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.co.ixtevan.util.BaseOrientationActivity;
import jp.co.ixtevan.util.LocaleContextWrapper;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;

/**
 * 親機選択画面アクティビティ
 */
public class SelectMonitorActivity extends BaseOrientationActivity implements AlertDialogFragment.DialogActionListener, MyApplication.AppStateListener {

    private static final String logTag = SelectMonitorActivity.class.getSimpleName();

    /**
     * The order of these labels sets the position sent as the "Button" extra: 0 for entrance, 1
     * for door.
     */
    ArrayList<String> buttonLabels = new ArrayList<String>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrapWithSavedLocale(base));
    }

    // onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        // コンテントビューリソースの設定
        setContentView(R.layout.activity_selectmonitor);

        // 見た目をカスタマイズする
        new ActionBarTitleHelper().setupActionBar(this, getSupportActionBar(),
                LocaleHelper.getLocalizedString(this, R.string.title_select_monitor), true);

        // Labels are read through LocaleHelper with the application context, so they follow the
        // app's chosen language.
        this.buttonLabels.add(LocaleHelper.getLocalizedString(getApplicationContext(), R.string.btn_entrance));
        this.buttonLabels.add(LocaleHelper.getLocalizedString(getApplicationContext(), R.string.btn_door));

        // Each label is shown as one row using the list_one_lines layout.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_one_lines, buttonLabels);

        ListView lv = (ListView)findViewById(R.id.selectmonitor);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Forwards the row tap with its position to the permission check.
                        handleItemClick(parent, view, position, id);
                    }
                });
    }

    // onDestroy
    @Override
    protected void onDestroy(){

        super.onDestroy();
    }

    private void handleItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The permission is checked on every tap, so granting it later in system settings takes
        // effect without restarting this screen.
        Logger.logVerbose(logTag, "onClickListItem() position = " + (position));
        // MicrophonePermission
        if(ContextCompat.checkSelfPermission(SelectMonitorActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){

            // show MICPERM_DENIED dialog
            MessageDialogManager.getInstance().showDialog(SelectMonitorActivity.this, "MICPERM_DENIED");

        } else {

            // open monitor list
            this.openMonitorList(position);
        }
    }

    private void openMonitorList(int position) {

        Intent intent = new Intent(getApplicationContext(), MonitorListActivity.class);
        // With two labels, positions 0 and 1 pass this check; any other position opens the list
        // without a "Button" extra.
        if (this.buttonLabels.size() > position) {
            intent.putExtra("Button", position);
        }
        startActivity(intent);
    }

    // Option Item Selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Holds whether the item was handled: true for the up button, otherwise whatever the
        // superclass returns.
        boolean result = false;

        // ActionBar タップ処理
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    // onResume
    @Override
    protected void onResume(){

        super.onResume();
        // Registration is repeated on every resume, so this screen is set as the listener again
        // whenever it returns to the foreground.
        MyApplication.setListener(this);
    }

    /**
     * Nothing to stop on this screen when the app goes to the background.
     */
    @Override
    public void onBackgrounded(Activity activity) {
        Logger.logVerbose(logTag, "onBackgrounded()");
    }

    @Override
    public void onPositiveClick(String tag) {
        // Only logs the tag; no dialog answer changes state on this screen.
        Logger.logVerbose(logTag, "onPositiveClick(tag="+tag+")");
    }

    @Override
    public void onNegativeClick(String tag) {
        Logger.logVerbose(logTag, "onNegativeClick(tag="+tag+")");
    }
}
