/*
 * A TextureView that measures itself to the largest rectangle with the video's aspect ratio that
 * fits the sizes in its measure specs. setVideoSize stores the size and onMeasure uses it; until
 * both sides are non-zero, the view takes the full spec size.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/*
 *  【アスペクト比が一定のテクスチャービュー】
 */

public class AspectTextureView extends TextureView {

    private int videoWidth = 0;
    private int videoHeight = 0;

    public AspectTextureView(Context context) {
        this(context, null);
    }

    public AspectTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set the video size
     *
     * @param width  video width
     * @param height video height
     */
    public void setVideoSize(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        videoWidth = width;
        videoHeight = height;
        // Runs onMeasure again with the new ratio.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (videoWidth == 0 || videoHeight == 0) {
            setMeasuredDimension(width, height);
            return;
        }

        // Picks the limiting side in integer math: for a 16x9 video in 1080x1920, 1920*16/9 = 3413
        // exceeds 1080, so width stays 1080 and height is 1080*9/16 = 607.
        if (width < height * videoWidth / videoHeight) {
            setMeasuredDimension(width, width * videoHeight / videoWidth);
        } else {
            setMeasuredDimension(height * videoWidth / videoHeight, height);
        }
    }
}
