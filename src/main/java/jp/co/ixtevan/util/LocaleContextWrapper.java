/*
 * Builds a Context whose resources use the app's chosen language, for an activity's
 * attachBaseContext.
 */
package jp.co.ixtevan.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import app.prefs.AppPrefs;

/**
 * 言語設定を適用したContext
 */
public class LocaleContextWrapper extends ContextWrapper {

    public LocaleContextWrapper(Context base) {
        super(base);
    }

    /**
     * 保存された言語（"language"、未設定なら端末の言語）でcontextをwrapする。attachBaseContextで使う。
     */
    public static Context wrapWithSavedLocale(Context base) {
        // "en" is the fallback passed to AppPrefs, and the result is turned into a String with
        // toString.
        String language = AppPrefs.getInstance().getValue("language", "en").toString();
        return wrapWithLocale(base, language);
    }

    /**
     * 指定した言語のリソースを持つContextを返す。渡したcontextは変更しない。
     */
    public static Context wrapWithLocale(Context base, String language) {
        // Works on a copy, so the configuration of base is left as it was;
        // createConfigurationContext then yields a separate context with the new locale.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(LocaleHelper.toLocale(language));
        return new LocaleContextWrapper(base.createConfigurationContext(config));
    }
}
