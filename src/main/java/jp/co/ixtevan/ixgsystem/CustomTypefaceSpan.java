package jp.co.ixtevan.ixgsystem;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

//--------------------------------------------------------------------------------------------//
// クラス定義
//--------------------------------------------------------------------------------------------//

/**
 * スパンテキストのフォント設定クラス
 *
 */
public class CustomTypefaceSpan extends TypefaceSpan {
    /**
     * The face applied at draw time. The family passed to super is kept as well.
     */
    private final Typeface typeface;

    /**
     * コンストラクタ．
     *
     * @param family
     *            文字列
     * @param type
     *            フォントタイプ
     */
    public CustomTypefaceSpan(String family,
                              Typeface type) {
        super(family);
        typeface = type;
    }

    /**
     * Paintのフォントタイプを変更
     *
     * @param paint
     *            スパンテキスト
     * @param tf
     *            フォントタイプ
     */
    private static void applyTypeface(Paint paint,
                                      Typeface tf) {
        paint.setTypeface(tf);
    }

    /**
     * Only drawing switches to the custom typeface. updateMeasureState is inherited, so
     * measurement uses the family name given to the constructor.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds,
                typeface);
    }
}
