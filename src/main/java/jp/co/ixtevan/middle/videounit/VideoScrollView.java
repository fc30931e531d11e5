/*
 * Holds a zoom factor and a pan offset for the child video view and turns touch gestures into
 * them. Every touch event goes through onTouch to the pinch detector, whose listener changes the
 * scale, and to the drag detector, whose listener moves the offset. Both listeners clamp the
 * offset through scrollBy, and only afterwards does applyTransform push the values onto
 * mVideoView. setCreateSize supplies the frame size that the clamping works against and resets the
 * zoom and pan.
 */
package jp.co.ixtevan.middle.videounit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 映像ビュー(mVideoView)をピンチで拡大し、ドラッグで移動させる入れ物。
 * 拡大率は1～3倍、移動は映像が枠の外に出ない範囲に抑える。無効(setEnabled(false))の間は何もしない。
 */
public class VideoScrollView extends FrameLayout implements View.OnTouchListener {

	private static final float MAX_SCALE = 3;

	/**
	 * Must be assigned before applyTransform has any effect; while it is null, gestures still
	 * update the scale and offsets, but nothing is drawn differently.
	 */
	public VideoSurfaceView mVideoView;

	private float scale = 1;
	private float offsetX = 0;
	private float offsetY = 0;
	/**
	 * Frame size used for the pan limits; while both are 0, the limits collapse to 0 and the view
	 * cannot be moved.
	 */
	private int createWidth = 0;
	private int createHeight = 0;

	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Multiplies, so successive pinch steps compound: a factor of 1.5 and then 2.0 gives
			// 3.0, and any result outside the 1 to 3 range is pinned to the nearer end.
			scale = scale * detector.getScaleFactor();
			if (scale > MAX_SCALE) scale = MAX_SCALE;
			if (scale < 1) scale = 1;
			// Re-clamps the current offset against the new scale, so zooming out cannot leave the
			// video shifted beyond its shrunken limits.
			scrollBy(0, 0);
			return true;
		}
	};

	private final GestureDetector.SimpleOnGestureListener scrollListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// GestureDetectorは前回位置-今回位置を渡すので符号を反転する
			scrollBy(-distanceX, -distanceY);
			return true;
		}
	};

	public VideoScrollView(Context context) {
		this(context, null);
	}

	public VideoScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, scaleListener);
		gestureDetector = new GestureDetector(context, scrollListener);
		setOnTouchListener(this);
	}

	/**
	 * 映像サーフェスの生成サイズを設定し、拡大・移動を初期状態に戻す
	 */
	public void setCreateSize(int width, int height) {
		createWidth = width;
		createHeight = height;
		scale = 1;
		offsetX = 0;
		offsetY = 0;
		applyTransform();
	}

	// 移動量は0以下、下限は(サイズ - 拡大後のサイズ)
	private void scrollBy(float x, float y) {
		// With the pivot at the top-left corner, the scaled video extends right and down, so the
		// offset may only be negative. For example, width 1000 at scale 2 allows offsetX from
		// -1000 to 0, and at scale 1 it is pinned to 0.
		offsetX = Math.min(0, Math.max(createWidth - createWidth * scale, offsetX + x));
		offsetY = Math.min(0, Math.max(createHeight - createHeight * scale, offsetY + y));
	}

	private void applyTransform() {
		if (mVideoView == null) {
			return;
		}
		// The offset limits in scrollBy assume scaling about the top-left corner.
		mVideoView.setPivotX(0);
		mVideoView.setPivotY(0);
		mVideoView.setScaleX(scale);
		mVideoView.setScaleY(scale);
		mVideoView.setTranslationX(offsetX);
		mVideoView.setTranslationY(offsetY);
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Returning false leaves the event unconsumed and the detectors see nothing, so a gesture
		// in progress is not continued.
		if (!isEnabled()) {
			return false;
		}
		scaleDetector.onTouchEvent(motionEvent);
		gestureDetector.onTouchEvent(motionEvent);
		// Applied once per event after both detectors have run, so a pinch and a drag in the same
		// event show together.
		applyTransform();
		return true;
	}
}
