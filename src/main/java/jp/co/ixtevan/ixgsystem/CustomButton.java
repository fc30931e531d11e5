/*
 * A button that applies the shared app typeface, turns off all-caps, can size itself from an
 * aspect ratio attribute, and disables itself for 500 ms after each click. Font and attribute
 * setup are skipped in the layout editor.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

public class CustomButton extends AppCompatButton {

    /**
     * Name: CustomButton
     * Description: コンストラクタ
     *
     * @param context コンテキスト
     * @param attrs   属性セット
     */
    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            applyTypeface();
            readStyleAttributes(context, attrs);
        }
    }

    /**
     * Name: applyTypeface
     * Description: フォントの設定と全て大文字の無効設定
     *
     */
    private void applyTypeface() {
        Typeface tf = TypefaceCache.getInstance().getTypeface(getContext());
        setTypeface(tf);
        setAllCaps(false);
    }

    /**
     * Read from buttonAspectRatio. The default of 0 leaves measuring to the base class.
     */
    private float aspectRatio;

    /**
     * Name: readStyleAttributes
     * Description: スタイル属性を読み込む
     *
     */
    private void readStyleAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomButton, 0, 0);
        try {
            // A default of 0 turns the ratio sizing off.
            aspectRatio = a.getFloat(R.styleable.CustomButton_buttonAspectRatio, 0);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0) {

            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            int width, height;

            // The larger spec size is kept and the other side is that size times the ratio. With
            // ratio 0.5, 400 by 300 gives 400 by 200, and 300 by 400 gives 200 by 400.
            if (widthSize > heightSize) {
                width = widthSize;
                height = (int) (width * aspectRatio);
            } else {
                height = heightSize;
                width = (int) (height * aspectRatio);
            }

            setMeasuredDimension(width, height);

            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width,
                    MeasureSpec.getMode(widthMeasureSpec));
            // The specs are rebuilt with their original modes so that super.onMeasure measures
            // against these sizes. Its result replaces the setMeasuredDimension call above.
            heightMeasureSpec = MeasureSpec
                    .makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Name: setOnClickListener
     * Description: ボタン連打防止.
     *
     * @param listener リスナ
     */
    @Override
    public void setOnClickListener(final View.OnClickListener listener) {
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The view is disabled before the listener runs and re-enabled 500 ms later on the
                // calling thread's looper. Taps in between are dropped.
                view.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setEnabled(true);
                    }
                }, 500L);
                listener.onClick(view);
            }
        });
    }
}
