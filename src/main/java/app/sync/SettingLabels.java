/*
 * Holds fixed lookup tables that turn stored setting values into Japanese text for analytics and
 * the remote settings database. settingNames gives the analytics item name for each setting.
 * settingValueLabels maps each setting's stored values to labels, plus a databaseKey entry naming
 * its field in the database. systemTypeKeys gives the top-level database node for a system type,
 * and termKindNames names terminal kind codes. The label tables are read from string-array
 * resources during class initialisation, so the application instance must exist before this class
 * is first used.
 */
package app.sync;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.ixtevan.ixgsystem.MyApplication;
import jp.co.ixtevan.ixgsystem.R;
import jp.co.ixtevan.util.LocaleContextWrapper;

public class SettingLabels {

    /**
     * Its keys decide which settings log an analytics event in AppPrefs.setValueAndNotify, and its
     * values are the item names sent.
     */
    public static final Map<String, String> settingNames =
            Collections.unmodifiableMap(new HashMap<String, String>() {{
                put("language", "言語");
                put("incoming_reject", "着信拒否");
                put("ringtone", "着信音");
                put("unlock", "電気錠解錠");
                put("record", "自動録画録音");
                put("slider", "解錠スライダー");
                put("dateformat", "日時表示");
            }});

    /**
     * Wraps the application context in the ja locale, so labels come out in Japanese whatever the
     * device language. It loads the whole array again on every call, once per label below.
     */
    private static String[] getLocalizedArray(int resId) {
        Context ctx = LocaleContextWrapper.wrapWithLocale(MyApplication.getInstance(), "ja");
        return ctx.getResources().getStringArray(resId);
    }

    /**
     * Each inner map mixes one String key, databaseKey, with value keys whose boxed type must
     * match the stored preference: Boolean for the switches, Integer for ringtone, slider and
     * dateformat, and language codes as String. A stored value with no entry maps to null. Only
     * the outer map is wrapped as unmodifiable.
     */
    public static final Map<String, HashMap<Object, String>> settingValueLabels =
            Collections.unmodifiableMap(new HashMap<String, HashMap<Object, String>>() {{
                put("language",
                        new HashMap<Object, String>() {{
                            put("databaseKey", "言語設定");
                            // Indices follow the resource array's order, so a stored language of
                            // ja picks index 11. An array with fewer than twelve items makes class
                            // initialisation fail.
                            put("en", getLocalizedArray(R.array.language)[0]);
                            put("fr", getLocalizedArray(R.array.language)[1]);
                            put("nl", getLocalizedArray(R.array.language)[2]);
                            put("es", getLocalizedArray(R.array.language)[3]);
                            put("de", getLocalizedArray(R.array.language)[4]);
                            put("it", getLocalizedArray(R.array.language)[5]);
                            put("nb", getLocalizedArray(R.array.language)[6]);
                            put("fi", getLocalizedArray(R.array.language)[7]);
                            put("tr", getLocalizedArray(R.array.language)[8]);
                            put("zh-rTW", getLocalizedArray(R.array.language)[9]);
                            put("zh", getLocalizedArray(R.array.language)[10]);
                            put("ja", getLocalizedArray(R.array.language)[11]);
                        }});
                put("incoming_reject",
                        new HashMap<Object, String>() {{
                            put("databaseKey", "着信拒否機能設定");
                            // In the enabled array, index 0 is the label used for true and index 1
                            // the label for false.
                            put(true, getLocalizedArray(R.array.enabled)[0]);
                            put(false, getLocalizedArray(R.array.enabled)[1]);
                        }});
                put("ringtone",
                        new HashMap<Object, String>() {{
                            put("databaseKey", "着信音設定");
                            put(0, getLocalizedArray(R.array.ringtone)[0]);
                            put(1, getLocalizedArray(R.array.ringtone)[1]);
                            put(2, getLocalizedArray(R.array.ringtone)[2]);
                            put(3, getLocalizedArray(R.array.ringtone)[3]);
                            put(4, getLocalizedArray(R.array.ringtone)[4]);
                        }});
                put("unlock",
                        new HashMap<Object, String>() {{
                            put("databaseKey", "電気錠解錠機能設定");
                            put(true, getLocalizedArray(R.array.enabled)[0]);
                            put(false, getLocalizedArray(R.array.enabled)[1]);
                        }});
                put("record",
                        new HashMap<Object, String>() {{
                            put("databaseKey", "自動録画録音機能設定");
                            put(true, getLocalizedArray(R.array.enabled)[0]);
                            put(false, getLocalizedArray(R.array.enabled)[1]);
                        }});
                put("slider",
                        new HashMap<Object, String>() {{
                            put("databaseKey", "解錠スライダー設定");
                            // Slider values 1 and 2 both take the index-0 label and 0 takes the
                            // index-1 label, so the database sees the same two labels as the
                            // switches.
                            put(0, getLocalizedArray(R.array.enabled)[1]);
                            put(1, getLocalizedArray(R.array.enabled)[0]);
                            put(2, getLocalizedArray(R.array.enabled)[0]);
                        }});
                put("dateformat",
                        new HashMap<Object, String>() {{
                            put("databaseKey", "日時表示設定");
                            put(0, getLocalizedArray(R.array.dateformat)[0]);
                            put(1, getLocalizedArray(R.array.dateformat)[1]);
                            put(2, getLocalizedArray(R.array.dateformat)[2]);
                            put(3, getLocalizedArray(R.array.dateformat)[3]);
                            put(4, getLocalizedArray(R.array.dateformat)[4]);
                            put(5, getLocalizedArray(R.array.dateformat)[5]);
                        }});
            }});

    /**
     * Only system type 3 has a node name, which matches the default written by
     * AppPrefs.initDefaults; any other type, or the -1 default used when unset, gives null.
     */
    static final HashMap<Integer, String> systemTypeKeys =
            new HashMap<Integer, String>() {{
                // システム種別
                put(3, "海外IP");
            }};

    /**
     * Display names for terminal kind codes. Several codes share one name, and 255 is the catch-all.
     */
    public static final Map<Integer, String> termKindNames =
            Collections.unmodifiableMap(new HashMap<Integer, String>() {{
                // Keys are Integer, so a lookup needs an Integer. A code with no entry, such as
                // 20, returns null rather than the 255 entry.
                put(1, "DR(ドアホン)");
                put(2, "DR(ドアホン)");
                put(8, "DR(ドアホン)");
                put(9, "DR(ドアホン)");
                put(11, "DR(ドアホン)");
                put(12, "DR(ドアホン)");
                put(3, "モニター付インターホン端末");
                put(4, "モニター付インターホン端末");
                put(5, "受話器端末(IX-RS)");
                put(7, "スピーカーマイク端末(IX-SPMIC)");
                put(10, "2個用埋込型端末(IX-SS-2G)");
                put(30, "NewIX3(IX-SOFT)");
                put(6, "IXW-MA(多目的アダプタ)");
                put(14, "居室親機");
                put(15, "集合玄関機");
                put(16, "管理室親機");
                put(13, "IP端末");
                put(19, "スマートホン端末");
                put(18, "GWアダプタ");
                put(17, "LCアダプタ");
                put(255, "その他");

            }});

}
