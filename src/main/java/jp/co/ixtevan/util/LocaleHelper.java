/*
 * Maps between the app's language codes and Locale, and serves strings in the language saved under
 * "language". getLocalizedString goes through a cached configuration context that is rebuilt
 * whenever the application context or the saved language changes. getSystemLanguage maps the
 * device language onto the supported codes. toLocale turns a code into a Locale for both this
 * class and LocaleContextWrapper.
 */
package jp.co.ixtevan.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.prefs.AppPrefs;

/**
 * 言語設定に合わせた文字列を取得する
 */
public final class LocaleHelper {

    /** 言語設定画面に並ぶ言語コード（この順） */
    private static final List<String> SUPPORTED_LANGUAGES = Arrays.asList(
            "en", "fr", "nl", "es", "de", "it", "nb", "fi", "tr", "zh-rTW", "zh", "ja");

    /**
     * These three fields form the cache and are read or written only under the class lock in
     * getLocalizedContext.
     */
    private static Context localizedContext;
    private static Context localizedBase;
    private static String localizedLanguage;

    private LocaleHelper() {
    }

    /**
     * アプリで保存された言語（"language"）の文字列を返す。渡されたcontextのロケールには依らない。
     */
    public static String getLocalizedString(Context context, int resId) {
        return getLocalizedContext(context).getString(resId);
    }

    private static synchronized Context getLocalizedContext(Context context) {
        // Using the application context keeps the cache from holding an activity and lets every
        // caller share one entry.
        Context base = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String language = AppPrefs.getInstance().getValue("language", "en").toString();
        // For example, switching "language" from "en" to "fr" rebuilds the context on the next
        // call, while repeated calls with the same language reuse it.
        if (localizedContext == null || localizedBase != base || !language.equals(localizedLanguage)) {
            Configuration config = new Configuration(base.getResources().getConfiguration());
            config.setLocale(toLocale(language));
            localizedContext = base.createConfigurationContext(config);
            localizedBase = base;
            localizedLanguage = language;
        }
        return localizedContext;
    }

    /**
     * 端末の言語を言語設定画面の言語コードで返す。対応していない言語は "en"。
     * AppPrefs の "language" の既定値になるため、ここで AppPrefs を読んではいけない。
     */
    public static String getSystemLanguage() {
        LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
        // Falls back to the JVM default locale when the system list is empty.
        Locale locale = locales.isEmpty() ? Locale.getDefault() : locales.get(0);
        String language = locale.getLanguage();
        if ("zh".equals(language)) {
            // 繁体字（台湾・香港・マカオ）は "zh-rTW"、それ以外は簡体字の "zh"
            String country = locale.getCountry();
            // For example, zh-Hant, zh-TW or zh-HK give "zh-rTW", while zh-CN gives "zh".
            if ("Hant".equals(locale.getScript()) || "TW".equals(country) || "HK".equals(country) || "MO".equals(country)) {
                return "zh-rTW";
            }
            return "zh";
        }
        // "no" and "nn" are folded into "nb"; codes not in the list, such as "pt", become "en".
        if ("no".equals(language) || "nn".equals(language)) {
            language = "nb";
        }
        return SUPPORTED_LANGUAGES.contains(language) ? language : "en";
    }

    /**
     * 言語コードをLocaleにする。"zh-rTW" はリソース修飾子の書き方なので TRADITIONAL_CHINESE にする。
     */
    static Locale toLocale(String language) {
        if (language.equals("zh-rTW")) {
            return Locale.TRADITIONAL_CHINESE;
        }
        // Gives a language-only Locale, for example "fr".
        return new Locale(language);
    }
}
