/*
 * Shows a SurfaceTexture that a decoder owns on a TextureView, and lets the screen hand that
 * texture over to another view. trySetTexture attaches the decoder texture and remembers it. reAdd
 * and detach drop the view from its parent and put it back, which makes the TextureView give up
 * its current texture; detach first leaves a still image of the last frame on top, which stays
 * until release removes it. onSurfaceTextureDestroyed uses the isReAdding flag to tell the cases
 * apart: only a real removal pauses the video module, and the decoder texture is never handed back
 * for release.
 */
package jp.co.ixtevan.middle.videounit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.co.ixtevan.util.Logger;

/**
 * デコーダーの出力テクスチャを表示するビュー。テクスチャはデコーダーが持ち続けるため、
 * ビューが破棄されても解放しない。
 */
public class VideoSurfaceView extends TextureView implements TextureView.SurfaceTextureListener {
	private static final String TAG = "VideoSurfaceView";

	/**
	 * Called from onSurfaceTextureAvailable with the new surface size in pixels.
	 */
	public interface SurfaceCreateCallback {
		void surfaceCallback(int width, int height);
	}

	private SurfaceCreateCallback mCallback;
	/** trySetTextureで設定した外部（デコーダー）のテクスチャ */
	private SurfaceTexture mExternalTexture;
	/** detachで置いた静止画 */
	private ImageView mBackImageView;
	/**
	 * True only while reAdd is removing and re-adding the view, so the destroyed callback that
	 * fires in between does not pause playback.
	 */
	private boolean isReAdding = false;

	public VideoSurfaceView(Context context) {
		this(context, null);
	}

	public VideoSurfaceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VideoSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSurfaceTextureListener(this);
	}

	public void setCallback(SurfaceCreateCallback callback) {
		mCallback = callback;
	}

	/**
	 * 表示するテクスチャを設定する。設定済み、または解放済みで設定できない場合は何もしない。
	 */
	public void trySetTexture(SurfaceTexture texture) {
		// A texture that is already shown is skipped.
		if (texture == null || texture == getSurfaceTexture()) {
			return;
		}
		try {
			// setSurfaceTexture throws if the texture cannot be used, for example when it has
			// already been released; mExternalTexture then keeps its earlier value.
			setSurfaceTexture(texture);
			mExternalTexture = texture;
		} catch (Exception e) {
			Logger.logDebug(TAG, "trySetTexture() failed: " + e.getMessage());
		}
	}

	/**
	 * 親から外して同じ位置に付け直す。表示中のテクスチャを手放し、別のテクスチャを設定できるようにする。
	 */
	public void reAdd() {
		ViewGroup parent = (ViewGroup) getParent();
		if (parent == null) {
			return;
		}
		// Keeping the index and the layout params puts the view back in the same place in the
		// drawing order and layout.
		int index = parent.indexOfChild(this);
		ViewGroup.LayoutParams params = getLayoutParams();
		isReAdding = true;
		parent.removeView(this);
		parent.addView(this, index, params);
		isReAdding = false;
	}

	/**
	 * 今の映像を静止画にして自分の上に置き、テクスチャを手放す（次の画面に映像を渡すため）。
	 *
	 * @return 置いた静止画のビュー
	 */
	public ImageView detach() {
		ImageView imageView = new ImageView(getContext());
		// Captured before reAdd, while the current frame is still on screen; if no frame has been
		// drawn, getBitmap returns null and the image stays empty.
		Bitmap bitmap = getBitmap();
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// Copies the zoom and pan so the still image matches what the user was seeing.
		imageView.setPivotX(getPivotX());
		imageView.setPivotY(getPivotY());
		imageView.setScaleX(getScaleX());
		imageView.setScaleY(getScaleY());
		imageView.setTranslationX(getTranslationX());
		imageView.setTranslationY(getTranslationY());

		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			reAdd();
			// Inserted one index above this view so that it is drawn over it, sized to this view's
			// current size in pixels. Without a parent nothing is added, but the image is still
			// kept for release.
			parent.addView(imageView, parent.indexOfChild(this) + 1, new ViewGroup.LayoutParams(getWidth(), getHeight()));
		}
		mBackImageView = imageView;
		return imageView;
	}

	/** detachで置いた静止画を外す */
	public void release() {
		if (mBackImageView != null) {
			ViewGroup parent = (ViewGroup) mBackImageView.getParent();
			if (parent != null) {
				parent.removeView(mBackImageView);
			}
			// Drops the bitmap reference.
			mBackImageView.setImageDrawable(null);
			mBackImageView = null;
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		Logger.logVerbose(TAG, "onSurfaceTextureAvailable() " + width + " x " + height);
		if (mCallback != null) {
			mCallback.surfaceCallback(width, height);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Logger.logVerbose(TAG, "onSurfaceTextureDestroyed() reAdd=" + isReAdding);
		if (!isReAdding) {
			// Pauses the shared video module only when the view is really going away.
			VideoModule.getInstance().videoModulePause(getContext());
		}
		// デコーダーのテクスチャは解放しない
		boolean release = (surface != mExternalTexture);
		mExternalTexture = null;
		return release;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}
}
