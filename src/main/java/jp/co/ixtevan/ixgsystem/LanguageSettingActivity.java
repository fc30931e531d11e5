/*
 * Lets the user pick the app language from a fixed list and confirm the change in a dialog.
 * initLayout applies the stored language to the resources, finds its index in langCodes, and
 * builds one radio-button row per title; row i, title i and langCodes[i] all refer to the same
 * language. A tap stores the row in selectedPos and opens the "CHANGE_LANGUAGE" dialog. OK saves
 * the code, then either sends an unregistered user to the license agreement or finishes; Cancel
 * writes back the language shown on entry. Leaving through OK, Up or a registered user's Back
 * posts an empty message to the static resultHandler.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import app.prefs.AppPrefs;
import jp.co.ixtevan.util.BaseOrientationActivity;
import jp.co.ixtevan.util.LocaleContextWrapper;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.Logger;

public class LanguageSettingActivity extends BaseOrientationActivity implements
        AlertDialogFragment.DialogActionListener
{

    private final String logTag = LanguageSettingActivity.class.getSimpleName();
    
    private LanguageAdapter adapter;
    /**
     * initialPos is the row of the stored language when the screen opened and is used to undo on
     * Cancel. selectedPos is the row picked last and survives recreation under "mPos".
     */
    private int initialPos;    // 選択前の言語
    private int selectedPos;    // 現在の言語
    private int firstVisiblePos = 0;
    /**
     * The order must match the titles array in initLayout: index 0 is both "en" and row 0.
     * Reordering one array without the other saves the wrong code for a row.
     */
    private String [] langCodes = {
            "en",
            "fr",
            "nl",
            "es",
            "de",
            "it",
            "nb",
            "fi",
            "tr",
            "zh-rTW",
            "zh",
            "ja"
    };
    private ArrayList<DialogData> items;
    /**
     * Static, so it is shared by every instance and kept after this activity finishes; whichever
     * caller set it last receives the messages.
     */
    private static Handler resultHandler;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextWrapper.wrapWithSavedLocale(newBase));
    }


    // 選択状態を更新し、言語設定を保存する
    private void applyLanguage(int pos) {
        // getItemId returns the position, so exactly row pos ends up checked and every other row
        // is cleared. For example, pos 3 checks the Spanish row and stores "es" under "language".
        // pos must lie in 0..11, or langCodes[pos] throws.
        Logger.logVerbose(logTag, "itemClicked() pos = " + pos);

        for (int i = 0; i< adapter.getCount(); i++) {
            if (adapter.getItemId(i) == pos) {
                adapter.getItem(i).setSelected(true);
            } else {
                adapter.getItem(i).setSelected(false);
            }
        }

        AppPrefs.getInstance().setValue2("language", langCodes[pos]);
        Logger.logVerbose("TAG", "lang[pos] ="+langCodes[pos]);

        // Redraws the rows so the radio buttons show the new selection.
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the activity's items list directly, so items must be built before this adapter is
     * attached.
     */
    private class LanguageAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        LanguageAdapter(Context context)
        {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public DialogData getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }
        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            final View view;
            // Row views are recycled. The click listener below is replaced on every bind, so a
            // reused view still reports its current position. A tap on the radio button itself
            // takes the same path as a row click.
            if (convertView == null) {
                view = inflater.inflate(R.layout.list_one_lines_radiobtn, parent, false);
            } else {
                view = convertView;
            }

            final DialogData data = getItem(pos);

            TextView textView = (TextView)view.findViewById(R.id.text);
            textView.setText(data.getTitle());

            RadioButton radioButton = (RadioButton)view.findViewById(R.id.radioButton);
            radioButton.setChecked(data.isSelected());
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickListItem(pos);
                }
            });
            return view;
        }
        @Override
        public long getItemId(int position)
        {
            return position;
        }

    }
    
    /**
     * The "CHANGE_LANGUAGE" tag must match the cases in onPositiveClick and onNegativeClick, which
     * this activity receives as the listener.
     */
    private void showChangeLanguageDialog() {
        AlertDialogFragment.DialogArgs dialogArgs = new AlertDialogFragment.DialogArgs();
        dialogArgs.title = LocaleHelper.getLocalizedString(getApplicationContext(), R.string.title_change_language);
        dialogArgs.message = LocaleHelper.getLocalizedString(getApplicationContext(), R.string.msg_change_language);
        dialogArgs.okLabel = LocaleHelper.getLocalizedString(getApplicationContext(), R.string.btn_ok);
        dialogArgs.cancelLabel = LocaleHelper.getLocalizedString(getApplicationContext(), R.string.btn_cancel);
        dialogArgs.listener = LanguageSettingActivity.this;
        dialogArgs.options = DialogContentBuilder.DialogMode.NORMAL;

        AlertDialogFragment dialog = AlertDialogFragment.newInstance(dialogArgs);
        dialog.show(getSupportFragmentManager(), "CHANGE_LANGUAGE");
    }

    // Initialize
    private void initLayout(Context context)
    {
        // コンテントビュー設定
        setContentView(R.layout.activity_languagesetting);

        // 初期化
        selectedPos = 0;
        // Both start at row 0, and they stay there when the stored code is not in langCodes.
        initialPos = 0;

        // アプリケーションの言語選択を更新
        Configuration config = getResources().getConfiguration();
        // With no saved language AppPrefs gives the system language whatever the default, so this
        // reads the same value as the list below. "zh-rTW" is not a valid language tag, so it maps to TRADITIONAL_CHINESE; every
        // other code goes straight into new Locale.
        String language = AppPrefs.getInstance().getValue("language", "en").toString();
        if(language.equals("zh-rTW"))
        {
            config.setLocale(Locale.TRADITIONAL_CHINESE);
        }
        else
        {
            config.setLocale(new Locale(language));
        }
        // Pushes the locale into this activity's resources before any string below is looked up.
        getResources().updateConfiguration(config, null);

        new ActionBarTitleHelper().setupActionBar(this, getSupportActionBar(),
                LocaleHelper.getLocalizedString(context, R.string.title_setting_language),
                AppPrefs.getInstance().isRegistered());

        String system_lang =LocaleHelper.getSystemLanguage();
        String save_lang = (String) AppPrefs.getInstance().getValue("language",system_lang);
        // Codes are unique, so at most one index matches. A stored code with no row leaves
        // selectedPos at 0 and no row checked.
        for (int i =0;i<langCodes.length;i++){
            if (langCodes[i].equals(save_lang)){
                selectedPos =i;
            }
        }
        // Snapshot of the entry selection, restored by Cancel.
        initialPos = selectedPos;

        final ListView listView = (ListView) findViewById(R.id.listView);

        final String [] titles = {
                LocaleHelper.getLocalizedString(context, R.string.value_en),
                LocaleHelper.getLocalizedString(context, R.string.value_fr),
                LocaleHelper.getLocalizedString(context, R.string.value_nl),
                LocaleHelper.getLocalizedString(context, R.string.value_es),
                LocaleHelper.getLocalizedString(context, R.string.value_de),
                LocaleHelper.getLocalizedString(context, R.string.value_it),
                LocaleHelper.getLocalizedString(context, R.string.value_nb),
                LocaleHelper.getLocalizedString(context, R.string.value_fi),
                LocaleHelper.getLocalizedString(context, R.string.value_tr),
                LocaleHelper.getLocalizedString(context, R.string.value_zh_r),
                LocaleHelper.getLocalizedString(context, R.string.value_zh),
                LocaleHelper.getLocalizedString(context, R.string.value_jp)
        };
        items = new ArrayList<>();

        for(int i= 0; i<titles.length; i++)
        {
            DialogData data = new DialogData();
            data.setTitle(titles[i]);
            // Only the row whose code equals the stored one starts checked.
            if(save_lang.equals(langCodes[i]))
            {
                data.setSelected(true);
            }
            items.add(data);
        }
        adapter = new LanguageAdapter(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                parent.setEnabled(false);
                onClickListItem(position);
                parent.setEnabled(true);
            }
        });
        listView.setSelection(firstVisiblePos);

    }

    private void onClickListItem(int position)
    {
        Logger.logVerbose(logTag, "onClickListItem() position = "+position+", mPos = "+selectedPos);
        // Only the pick is remembered here; nothing is written to preferences until the dialog's
        // OK.
        selectedPos = position;
        showChangeLanguageDialog();

        ListView listView = (ListView)findViewById(R.id.listView);
        firstVisiblePos = listView.getFirstVisiblePosition();
    }

    // 結果通知用のハンドラを設定
    public static void setResultHandler(Handler handler)
    {
        // Callers set this before starting the screen. With null, every exit path skips the result
        // message.
        resultHandler = handler;
    }

    private void startLicenseAgreement() {
        Context context = getApplicationContext();
        Intent callIntent = new Intent(context, LicenseAgreementActivity.class);
        startActivity(callIntent);
        finish(); // back to previous screen
    }

    private void finishWithResult() {
        if (resultHandler != null) {
            // The message is empty: only its arrival tells the handler that the screen has closed.
            Message msg = Message.obtain();
            resultHandler.sendMessage(msg); // pass result
        }
        finish(); // back to previous screen
    }

    @Override
    public void onPositiveClick(String tag) {
        switch (tag) {
            case "CHANGE_LANGUAGE":
                // "initial_language" is set to true on every OK, before the chosen language is
                // applied.
                AppPrefs.getInstance().setValue2("initial_language", true);
                applyLanguage(selectedPos);
                // Unregistered users go on to LicenseAgreementActivity and no result message is
                // sent. Registered users finish and notify the handler.
                if (!AppPrefs.getInstance().isRegistered()) {
                    startLicenseAgreement();
                } else {
                    finishWithResult();
                }
                break;
            default:
                Logger.logVerbose(logTag, "onPositiveClick(tag=" + tag + "), tag unknown.");
        }
    }

    @Override
    public void onNegativeClick(String tag) {
        switch (tag) {
            case "CHANGE_LANGUAGE":
                // Cancel rolls back to the entry row and writes its code to "language" again. If
                // the stored code had no row, initialPos is 0, so Cancel stores "en".
                selectedPos = initialPos;
                applyLanguage(selectedPos);
                break;
            default:
                Logger.logVerbose(logTag, "onNegativeClick(tag=" + tag + "), tag unknown.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initLayout(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // For an unregistered user, super is not called for Back, so the default back handling
        // does not run: the screen stays and the "QUIT_APP" dialog opens instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 登録済みならそのまま戻る
            if (AppPrefs.getInstance().isRegistered()) {
                // A registered user finishes and notifies the handler, and super.onKeyDown still
                // runs for the same key.
                finish();
                if (resultHandler != null) {
                    Message msg = Message.obtain();
                    resultHandler.sendMessage(msg); // pass result
                }
                return super.onKeyDown(keyCode, event);
            } else {
                MessageDialogManager.getInstance().showDialog(this, "QUIT_APP");
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // app icon in action bar clicked; goto parent activity.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            if (resultHandler != null) {
                Message msg = Message.obtain();
                resultHandler.sendMessage(msg); // pass result
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // initLayout already ran in onCreate, so the checked row still comes from the stored
        // preference. A pending OK, however, applies this restored row; a missing key reads 0.
        selectedPos = savedInstanceState.getInt("mPos");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mPos", selectedPos);
    }

}
