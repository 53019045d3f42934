package com.welnonex.ui.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view the user zooms with two fingers or a double tap and moves when zoomed. The image
 * is centred; fit to screen makes it fill the view, else an image smaller than the view keeps its
 * size. A single tap is a click.
 */
public class ImageViewTouch extends ImageView {

	private static final float MAX_ZOOM = 4f;

	/** Places the whole image in the view. */
	private final Matrix _baseMatrix = new Matrix();
	/** The user's zoom and move, on top of the base. */
	private final Matrix _userMatrix = new Matrix();
	private final Matrix _displayMatrix = new Matrix();
	private boolean _fitToScreen;
	private final ScaleGestureDetector _scaleDetector;
	private final GestureDetector _gestureDetector;

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (getZoom() > 1f) {
					_userMatrix.reset();
					apply();
				} else {
					zoomBy(2f, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				_userMatrix.postTranslate(-distanceX, -distanceY);
				apply();
				return true;
			}
		});
	}

	public void setFitToScreen(boolean fitToScreen) {
		_fitToScreen = fitToScreen;
		resetMatrix();
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		resetMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		_scaleDetector.onTouchEvent(event);
		_gestureDetector.onTouchEvent(event);
		return true;
	}

	private void resetMatrix() {
		_userMatrix.reset();
		_baseMatrix.reset();
		Drawable drawable = getDrawable();
		if (drawable != null && getWidth() > 0 && drawable.getIntrinsicWidth() > 0) {
			float width = drawable.getIntrinsicWidth(), height = drawable.getIntrinsicHeight();
			float scale = Math.min(getWidth() / width, getHeight() / height);
			if (!_fitToScreen) {
				scale = Math.min(scale, 1f);
			}
			_baseMatrix.postScale(scale, scale);
			_baseMatrix.postTranslate((getWidth() - width * scale) / 2, (getHeight() - height * scale) / 2);
		}
		apply();
	}

	private float getZoom() {
		float[] values = new float[9];
		_userMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private void zoomBy(float factor, float x, float y) {
		float zoom = getZoom();
		factor = Math.max(1f / zoom, Math.min(factor, MAX_ZOOM / zoom));
		_userMatrix.postScale(factor, factor, x, y);
		apply();
	}

	/**
	 * Shows the image with the user's zoom, moved back so that it covers the view where it is
	 * larger than the view and is centred where it is smaller.
	 */
	private void apply() {
		Drawable drawable = getDrawable();
		if (drawable != null) {
			_displayMatrix.set(_baseMatrix);
			_displayMatrix.postConcat(_userMatrix);
			RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			_displayMatrix.mapRect(rect);
			_userMatrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
			_displayMatrix.set(_baseMatrix);
			_displayMatrix.postConcat(_userMatrix);
		}
		setImageMatrix(_displayMatrix);
	}

	private static float shift(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		}
		return start > 0 ? -start : (end < size ? size - end : 0);
	}
}
