package jp.co.ixtevan.ixgsystem;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomEditText extends AppCompatEditText {
    /**
     * Name: CustomEditText
     * Description: コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs   属性セット
     */
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No isInEditMode check here, so the typeface is also applied in the layout editor.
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
