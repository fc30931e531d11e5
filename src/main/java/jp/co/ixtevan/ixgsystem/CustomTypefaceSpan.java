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
     * The face applied at draw and measure time. The family passed to super is kept as well.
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
     * Drawing and measuring both switch to the custom typeface, so the text is measured with the
     * face it is drawn with.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds,
                typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint,
                typeface);
    }
}
