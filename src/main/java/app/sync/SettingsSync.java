/*
 * Sends app state to Firebase: errors go to Crashlytics tagged with the stored client_id, and
 * setting changes go to Analytics as select_content events. Setting values go to the Realtime
 * Database under a node chosen by system_type, then client_id. uploadSettings writes every
 * labelled setting at once and uploadSetting writes one field. Both start an anonymous sign-in
 * without waiting for it, and both pass any exception to reportError instead of throwing.
 */
package app.sync;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

import app.prefs.AppPrefs;
import jp.co.ixtevan.ixgsystem.MyApplication;

public final class SettingsSync {

    public static void reportError(Exception exception){
        // client_id is read through AppPrefs.getValue, so it is either the decrypted value or
        // empty.
        FirebaseCrashlytics.getInstance().setUserId(
                (String)AppPrefs.getInstance().getValue("client_id", "")
        );
        FirebaseCrashlytics.getInstance().log(exception == null ? null : exception.toString());
    }

    public static void logContentSelected(String categoryName, String itemName) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MyApplication.getInstance());
        Bundle params = new Bundle();
        params.putString("content_type", categoryName);
        params.putString("item_id", itemName);
        mFirebaseAnalytics.logEvent("select_content", params);
    }

    public static void uploadSettings() {
        try {
            AppPrefs prefs = AppPrefs.getInstance();
            FirebaseAuth auth = FirebaseAuth.getInstance();
            auth.signInAnonymously();

            DatabaseReference mRootRef = FirebaseDatabase.getInstance().getReference();

            Map<String, String> settings = new HashMap<>();

            // Stores the label for each setting's current value under its databaseKey. For
            // example, dateformat 2 writes the third dateformat label under 日時表示設定, while an unset
            // or unlabelled value stores null.
            for (Map.Entry setting : SettingLabels.settingValueLabels.entrySet()) {
                settings.put(((HashMap<Object, String>)setting.getValue()).get("databaseKey"),
                        ((HashMap<Object, String>)setting.getValue()).get(prefs.getValue((String)setting.getKey(), null)));
            }

            // setValue replaces everything under the client node with this map.
            mRootRef
                    .child(SettingLabels.systemTypeKeys.get(prefs.getValue("system_type", -1)))
                    .child((String) prefs.getValue("client_id", ""))
                    .setValue(settings);

        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
        }
    }

    public static void uploadSetting(String key, Object value) {
        try {
            AppPrefs prefs = AppPrefs.getInstance();
            FirebaseAuth auth = FirebaseAuth.getInstance();
            auth.signInAnonymously();

            DatabaseReference mRootRef = FirebaseDatabase.getInstance().getReference();

            // value must have the same boxed type as the map's keys. An unknown setting key makes
            // the outer get return null, and the resulting exception is caught below.
            String setting = SettingLabels.settingValueLabels.get(key).get(value);
            String itemKey = SettingLabels.settingValueLabels.get(key).get("databaseKey");

            mRootRef
                    .child(SettingLabels.systemTypeKeys.get(prefs.getValue("system_type", -1)))
                    .child((String) prefs.getValue("client_id", ""))
                    .child(itemKey)
                    .setValue(setting);

        } catch (Exception e) {
            e.printStackTrace();
            reportError(e);
        }
    }

}
