/*
 * LinearLayout that tracks a pinch zoom factor and a clamped pan offset from touch input. onTouch
 * feeds every event to a ScaleGestureDetector and a GestureDetector. Pinches keep scale between 1
 * and 3, and scrolls move offsetX and offsetY within limits derived from the content size and the
 * scale.
 */
package jp.co.ixtevan.ixgsystem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

public class WebScrollView extends LinearLayout implements View.OnTouchListener {

    private float scale = 1;
    private float offsetX = 0;
    private float offsetY = 0;
    private int contentHeight = 0;
    private int contentWidth = 0;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Scale multiplies in each gesture step's factor: pinching out from 2.5 by 1.5 gives
            // 3.75, which is clamped to 3.
            scale = scale * detector.getScaleFactor();
            if (scale > 3) scale = 3;
            if (scale <= 1) scale = 1;
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }
    };
    private final GestureDetector.SimpleOnGestureListener scrollListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Distances are negated so the offset follows the finger; the float arguments select
            // the private float scrollBy rather than View's int version, so the view itself is not
            // scrolled.
            scrollBy(-distanceX, -distanceY);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {

            return false;
        }
    };

    public WebScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        gestureDetector = new GestureDetector(context, scrollListener);
        setOnTouchListener(this);
    }

    // 画面のスクロール
    private void scrollBy(float x, float y) {
        offsetX += x;
        offsetY += y;

        // Offsets stay between 0 and the zoomed overflow: with contentWidth 1000 and scale 2,
        // offsetX is held within -1000..0.
        if (offsetX > 0) offsetX = 0;
        if (offsetY > 0) offsetY = 0;
        if (offsetX < (contentWidth-contentWidth*scale)) {
            offsetX = contentWidth-contentWidth*scale;
        }
        if (contentHeight > getHeight()) {
            // Content taller than the view gets extra travel equal to its hidden part:
            // contentHeight 1500, view height 1000 and scale 1 give a lower limit of -500.
            if (offsetY < (contentHeight-contentHeight*scale)-(contentHeight-getHeight())) {
                offsetY = (contentHeight-contentHeight*scale)-(contentHeight-getHeight());
            }

        } else {
            if (offsetY < contentHeight-contentHeight*scale) {
                offsetY = contentHeight-contentHeight*scale;
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        scaleDetector.onTouchEvent(motionEvent);
        gestureDetector.onTouchEvent(motionEvent);
        // Returns true so this view keeps receiving the rest of each gesture.
        return true;
    }
}
