package com.lanvelix.qrinventory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its bitmap to the view, then zooms with two fingers (from the fitted size
 * up to maxZoom times it) and pans with one.
 */
public class ZoomableImageView extends ImageView {
	Matrix matrix;
	float maxZoom;
	float fitScale;
	PointF last;
	ScaleGestureDetector scaleDetector;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		matrix = new Matrix();
		maxZoom = 3f;
		fitScale = 1f;
		last = new PointF();
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float zoom = getZoom();
				float factor = detector.getScaleFactor();
				// Kept between the fitted size and maxZoom times it.
				if (zoom * factor > maxZoom) factor = maxZoom / zoom;
				else if (zoom * factor < 1f) factor = 1f / zoom;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				return true;
			}
		});
	}

	public void setMaxZoom(float max) {
		maxZoom = max;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * Scales the whole image into the view and centres it. Does nothing before layout or without
	 * an image.
	 */
	private void fitImage() {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
		if (getWidth() == 0 || getHeight() == 0) return;
		float dw = d.getIntrinsicWidth();
		float dh = d.getIntrinsicHeight();
		fitScale = Math.min(getWidth() / dw, getHeight() / dh);
		matrix.reset();
		matrix.postScale(fitScale, fitScale);
		matrix.postTranslate((getWidth() - dw * fitScale) / 2, (getHeight() - dh * fitScale) / 2);
		setImageMatrix(matrix);
	}

	// Current scale relative to the fitted one, so 1 is the fitted size.
	private float getZoom() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X] / fitScale;
	}

	/**
	 * Centres the image on an axis where it is smaller than the view; otherwise stops it from
	 * leaving a gap at an edge.
	 */
	private void fixTranslation() {
		Drawable d = getDrawable();
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		float dx = 0;
		float dy = 0;
		if (r.width() <= getWidth()) dx = (getWidth() - r.width()) / 2 - r.left;
		else if (r.left > 0) dx = -r.left;
		else if (r.right < getWidth()) dx = getWidth() - r.right;
		if (r.height() <= getHeight()) dy = (getHeight() - r.height()) / 2 - r.top;
		else if (r.top > 0) dy = -r.top;
		else if (r.bottom < getHeight()) dy = getHeight() - r.bottom;
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return false;
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// Pans with one finger only; two fingers are zooming.
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				fixTranslation();
			}
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger left on the screen becomes the pan reference, so the image does not jump.
			int keep = (event.getActionIndex() == 0) ? 1 : 0;
			last.set(event.getX(keep), event.getY(keep));
			break;
		}
		return true;
	}
}
