package com.nostra13.universalimageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * The image of one page of the image viewer: fitted to the view, zoomed with two fingers (1x to
 * 4x) and moved with one while zoomed; a tap without a move is a click. It can show a bitmap
 * turned by quarter turns.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private final PointF mLast = new PointF();
	private final int mTouchSlop;
	private float mZoom = 1f;
	private boolean mMoved;
	private int mRotation;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
						float factor = zoom / mZoom;
						mZoom = zoom;
						mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
						keepInside();
						return true;
					}
				});
	}

	/**
	 * Turns the shown picture a further quarter turn clockwise; bitmap is the picture unturned.
	 */
	public void rightRote(Bitmap bitmap) {
		if (bitmap == null)
			return;
		mRotation = (mRotation + 90) % 360;
		setImageBitmap(turn(bitmap, mRotation));
	}

	/**
	 * Shows a loaded picture whose file is marked as turned a quarter turn.
	 */
	public void changeRote(Bitmap bitmap) {
		if (bitmap == null)
			return;
		mRotation = 90;
		setImageBitmap(turn(bitmap, 90));
	}

	private static Bitmap turn(Bitmap bitmap, int degrees) {
		if (degrees == 0)
			return bitmap;
		Matrix m = new Matrix();
		m.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/**
	 * Centres the picture at the largest size that fits the view, unzoomed.
	 */
	private void fit() {
		Drawable d = getDrawable();
		mZoom = 1f;
		mMatrix.reset();
		if (d != null && getWidth() > 0 && getHeight() > 0 && d.getIntrinsicWidth() > 0
				&& d.getIntrinsicHeight() > 0) {
			float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
			float scale = Math.min(getWidth() / dw, getHeight() / dh);
			mMatrix.postScale(scale, scale);
			mMatrix.postTranslate((getWidth() - dw * scale) / 2, (getHeight() - dh * scale) / 2);
		}
		setImageMatrix(mMatrix);
	}

	/**
	 * Keeps a zoomed picture covering the view, or centred where it is smaller.
	 */
	private void keepInside() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		float[] v = new float[9];
		mMatrix.getValues(v);
		float w = d.getIntrinsicWidth() * v[Matrix.MSCALE_X];
		float h = d.getIntrinsicHeight() * v[Matrix.MSCALE_Y];
		float x = v[Matrix.MTRANS_X], y = v[Matrix.MTRANS_Y];
		float dx = w <= getWidth() ? (getWidth() - w) / 2 - x : Math.min(0, Math.max(getWidth() - w, x)) - x;
		float dy = h <= getHeight() ? (getHeight() - h) / 2 - y : Math.min(0, Math.max(getHeight() - h, y)) - y;
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLast.set(event.getX(), event.getY());
			mMoved = false;
			// while zoomed, the pager must not take the moves
			getParent().requestDisallowInterceptTouchEvent(mZoom > 1f);
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - mLast.x, dy = event.getY() - mLast.y;
			if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop)
				mMoved = true;
			if (mMoved && event.getPointerCount() == 1 && mZoom > 1f) {
				mMatrix.postTranslate(dx, dy);
				keepInside();
			}
			if (mMoved)
				mLast.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mMoved = true;
			break;
		case MotionEvent.ACTION_UP:
			if (!mMoved)
				performClick();
			break;
		default:
			break;
		}
		return true;
	}
}
