package jp.co.ixtevan.ixgsystem;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that uses the shared typeface from TypefaceCache, applied when inflated from layout.
 */
public class CustomTextView extends AppCompatTextView {

    /**
     * Name: CustomTextView
     * Description: コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs   属性セット
     */
    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    /**
     * Name: applyTypeface
     * Description: フォントの設定
     *
     */
    private void applyTypeface() {
        Typeface tf = TypefaceCache.getInstance().getTypeface(getContext());
        setTypeface(tf);
    }

}
