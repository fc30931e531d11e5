/*
 * Keeps the app's settings in one private SharedPreferences file behind a single instance, storing
 * booleans, integers, strings and ArrayLists, with lists saved as JSON text. Writes go through
 * setValueAndNotify, which encrypts the keys in PrefKeys.encryptedKeys before putValue stores
 * them. Once the device counts as registered, it also pushes the labelled value to the remote
 * database through SettingsSync and logs an analytics event for named settings. getValue reverses
 * this: it decrypts the same keys, rebuilds the last_sid and last_cid lists and falls back to the
 * system language when language is unset. initDefaults seeds defaults once, and clearAccount wipes
 * the registration data.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import app.sync.SettingLabels;
import app.sync.SettingsSync;
import jp.co.ixtevan.ixgsystem.MyApplication;
import jp.co.ixtevan.util.CryptoHelper;
import jp.co.ixtevan.util.LocaleHelper;
import jp.co.ixtevan.util.SoundResources;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 設定情報をSharedPreferencesで保存する
 */
public class AppPrefs {
    /**
     * Static, but it is assigned in the private constructor, so it is only usable once the
     * instance below has been built.
     */
    private static SharedPreferences sharedPreferences;

    /**
     * Built during class initialisation, which needs MyApplication.getInstance() to return the
     * application already.
     */
    private static final AppPrefs instance = new AppPrefs();

    public static AppPrefs getInstance() {
        return instance;
    }

    private AppPrefs() {
        sharedPreferences = MyApplication.getInstance().getSharedPreferences("Ixgsystem", Context.MODE_PRIVATE);
    }

    /**
     * Picks the editor call from the runtime class's simple name, so any other class, such as a
     * Long or a LinkedList, writes nothing and returns false, and a null value throws. An
     * ArrayList holding a and b is stored as the text ["a","b"].
     */
    private boolean putValue(String key, Object value) {
        boolean result = false;
        SharedPreferences.Editor editor = sharedPreferences.edit();

        switch(value.getClass().getSimpleName()) {
            case "Boolean":
                editor.putBoolean(key, (Boolean)value);
                result = true;
                break;
            case "Integer":
                editor.putInt(key, (Integer)value);
                result = true;
                break;
            case "String":
                editor.putString(key, (String)value);
                result = true;
                break;
            case "ArrayList":
                ArrayList<?> list = (ArrayList<?>)value;
                JSONArray json = new JSONArray();
                for (Object id : list) {
                    json.put(id);
                }
                editor.putString(key, json.toString());
                result = true;
                break;
        }

        // Nothing is saved unless a supported type matched; apply queues the write and commit then
        // writes synchronously.
        if(result){
            editor.apply();
            editor.commit();
        }

        return result;
    }

    /**
     * True only when client_id is a non-empty string and both the agreement and regist flags are
     * true. Because getValue decrypts client_id, a value that fails to decrypt falls back to the
     * empty default and counts as unregistered.
     */
    public boolean isRegistered(){
        boolean result = true;
        // 登録に必要な項目の存在を確認する
        if( ! ((String) getValue("client_id", "")).isEmpty() ) {
        } else {
            result = false;
        }
        if((Boolean) getValue("agreement", false)){
        } else {
            result = false;
        }
        if((Boolean) getValue("regist", false)){
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Scans the whole getAll map for an exact key match instead of using a typed getter, so the
     * stored type decides the returned object. defVal comes back only when the key is absent, and
     * callers cast the result themselves.
     */
    public synchronized Object getValue(String key, Object defVal) {
        boolean hasValue = false;
        Object result = defVal;
        Map<String,?> keys = sharedPreferences.getAll();

        for(Map.Entry<String,?> entry : keys.entrySet()){
            if( key.equals(entry.getKey() )){
                result = entry.getValue();
                hasValue = true;
                // 暗号化して保存するキーを処理する
                if (Arrays.asList(PrefKeys.encryptedKeys).contains(key)) {
                    result = CryptoHelper.decrypt((String) result);
                    // A null from decryption returns the caller's default instead.
                    if (result == null) {
                        result = defVal;
                    }
                }
                // For last_sid and last_cid, defVal must be a mutable ArrayList<String>: the
                // stored array's elements are appended to that same list and it is returned. Only
                // the JSONArray constructor can throw here, so malformed text is reported and the
                // list comes back unchanged.
                if(key.equals("last_sid") ) {
                    ArrayList<String> id_list = (ArrayList<String>) defVal;
                    try {
                        JSONArray json = new JSONArray((String) result);
                        for (int i = 0, size = json.length(); i < size; i++) {
                            id_list.add(json.optString(i));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        SettingsSync.reportError(e);
                    }
                    return id_list;
                } else if(key.equals("last_cid") ) {
                    ArrayList<String> id_list = (ArrayList<String>) defVal;
                    try {
                        JSONArray json = new JSONArray((String) result);
                        for (int i = 0, size = json.length(); i < size; i++) {
                            id_list.add(json.optString(i));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        SettingsSync.reportError(e);
                    }
                    return id_list;
                }
                break;
            }
        }
        // An unset language reports the device's system language rather than defVal.
        if(key.equals("language") && !hasValue) {
            return LocaleHelper.getSystemLanguage();
        }
        return result;
    }

    /**
     * 未初期化の場合に各設定値をデフォルト値に設定する
     */
    public synchronized void initDefaults() {
        // These writes call putValue directly, so they skip encryption, per-setting uploads and
        // analytics, and one uploadSettings call sends them all afterwards. The initialize flag is
        // written last, so the whole block runs again if it was never reached.
        if ( ! (boolean)getValue("initialize", false) ) {
            // 電気錠解錠
            putValue("unlock", true);
            // 着信拒否
            putValue("incoming_reject", false);
            // 自動録画録音
            putValue("record", true);
            // 解錠スライダー
            putValue("slider", 1);
            // 日時表示
            putValue("dateformat", 0);
            // システム種別設定
            putValue("system_type", 3);
            // デフォルト値設定を一度のみ実行するフラグ立て
            putValue("initialize", true);

            SettingsSync.uploadSettings();
        }
    }

    /**
     * Removes the key from local storage only; nothing is sent to the remote database.
     */
    public void removeValue(String key) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Same as setValueAndNotify with the analytics event turned on.
     */
    public void setValue2(String key, Object val){
        setValueAndNotify(key, val, true);
    }

    /**
     * val must be non-null, because toString is called on it first, and it must be a String for
     * keys in PrefKeys.encryptedKeys.
     */
    public synchronized void setValueAndNotify(String key, Object val, boolean notify) {
        String message = "setValue() " + key + " : " + val.toString();

        // 暗号化して保存するキーを処理する
        if(Arrays.asList(PrefKeys.encryptedKeys).contains(key)) {
            val = CryptoHelper.encrypt((String)val);
        }

        boolean result = putValue(key, val);

        if(result) {
            // 正常に登録された場合のみ追加のアクションをする
            if(isRegistered() && SettingLabels.settingValueLabels.containsKey(key)) {
                SettingsSync.uploadSetting(key, val);
            }
            // With notify false, a named setting is stored without an analytics event.
            if(SettingLabels.settingNames.containsKey(key) && notify) {
                SettingsSync.logContentSelected("設定", SettingLabels.settingNames.get(key));
            }
        }
    }

    /**
     * クライアント登録情報をクリアする
     */
    public void clearAccount() {
        // All removals share one editor, so they are saved together; agreement, initialize and the
        // setting values are kept.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.remove("token");
        editor.remove("client_id");
        editor.remove("term_name");
        editor.remove("root_ca");
        editor.remove("client_certificate");
        editor.remove("secret_key");
        editor.remove("room_topic");
        editor.remove("client_topic");
        editor.remove("clientgroup_topic");
        editor.remove("gwgroup_topic");
        editor.remove("last_sid");
        editor.remove("last_cid");
        editor.remove("room_code");
        editor.remove("reg_code");
        editor.remove("new_server_url");
        editor.remove("regist");

        editor.apply();
        editor.commit();

        // Restores the fixed default base URL once the registration data is gone.
        SoundResources.ServerUrls.setBaseUrl("https://api.example/dev");
    }

}
