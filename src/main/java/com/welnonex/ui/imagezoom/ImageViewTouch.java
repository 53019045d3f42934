package com.welnonex.ui.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture is shown whole and centred, and which the user zooms with two
 * fingers, moves with one while zoomed, and brings back whole with a double tap. A single tap is a
 * click.
 */
public class ImageViewTouch extends ImageView {

	private static final float MAX_ZOOM = 4f;

	/** Fits the picture into the view. */
	private final Matrix _baseMatrix = new Matrix();
	/** The user's zoom and move, over the fitted picture. */
	private final Matrix _zoomMatrix = new Matrix();
	private final float[] _values = new float[9];
	private boolean _fitToScreen;
	private final ScaleGestureDetector _scaleDetector;
	private final GestureDetector _gestureDetector;

	public ImageViewTouch(Context context) {
		this(context, null);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float zoom = getZoom();
				float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
				_zoomMatrix.postScale(newZoom / zoom, newZoom / zoom, detector.getFocusX(), detector.getFocusY());
				updateImageMatrix();
				return true;
			}
		});
		_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (getZoom() > 1f) {
					_zoomMatrix.postTranslate(-distanceX, -distanceY);
					updateImageMatrix();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				_zoomMatrix.reset();
				updateImageMatrix();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}
		});
	}

	/**
	 * Whether a picture smaller than the view is enlarged to fill it; a larger one is always made
	 * to fit.
	 */
	public void setFitToScreen(boolean fitToScreen) {
		_fitToScreen = fitToScreen;
		fitImage();
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		_zoomMatrix.reset();
		fitImage();
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		_scaleDetector.onTouchEvent(event);
		_gestureDetector.onTouchEvent(event);
		return true;
	}

	private float getZoom() {
		_zoomMatrix.getValues(_values);
		return _values[Matrix.MSCALE_X];
	}

	private void fitImage() {
		Drawable drawable = getDrawable();
		if (drawable == null || getWidth() == 0 || getHeight() == 0 || drawable.getIntrinsicWidth() <= 0
				|| drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		float width = drawable.getIntrinsicWidth();
		float height = drawable.getIntrinsicHeight();
		float scale = Math.min(getWidth() / width, getHeight() / height);
		if (!_fitToScreen) {
			scale = Math.min(scale, 1f);
		}
		_baseMatrix.setScale(scale, scale);
		_baseMatrix.postTranslate((getWidth() - width * scale) / 2, (getHeight() - height * scale) / 2);
		updateImageMatrix();
	}

	private void updateImageMatrix() {
		Matrix matrix = new Matrix(_baseMatrix);
		matrix.postConcat(_zoomMatrix);
		setImageMatrix(matrix);
	}
}
