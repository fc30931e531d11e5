/*
 * Singleton that loads typefaces from assets and keeps each one by asset path, so later requests
 * for the same path reuse the first Typeface. getTypeface takes the path from the fontfile string
 * resource.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/*
 *   【フォントキャッシュ】
 *     フォントの読み込み
 */

final class TypefaceCache {
    public static TypefaceCache getInstance() {
        return InstanceHolder.INSTANCE;
    }
    private static class InstanceHolder {
        /**
         * Created on first access to InstanceHolder, which getInstance triggers.
         */
        static final TypefaceCache INSTANCE = new TypefaceCache();
    }

    private TypefaceCache() {
    }

    private final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

    private Typeface loadTypeface(Context context, String assetPath) {
        if (cache.containsKey(assetPath)) {
            return cache.get(assetPath);
        } else {
            Typeface tf = Typeface.createFromAsset(context.getAssets(), assetPath);
            cache.put(assetPath, tf);
            return tf;
        }
    }
    Typeface getTypeface(Context context) {
        return loadTypeface(context,  context.getString(R.string.fontfile));
    }
}
