package com.lanvelix.qrinventory;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A signing pad: finger strokes are kept in one Path and drawn in black. Callers capture it with
 * draw(Canvas).
 */
public class SignatureView extends View {
	Paint paint;
	Path path;

	public SignatureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		path = new Path();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// 3dp, so the line looks the same on every screen density.
		paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
	}

	public void ClearSignature() {
		path.reset();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Keeps a scroll view around the pad from taking the stroke.
			getParent().requestDisallowInterceptTouchEvent(true);
			path.moveTo(x, y);
			// A tap alone still leaves a dot.
			path.lineTo(x + 0.1f, y);
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getHistorySize(); i++)
				path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
			path.lineTo(x, y);
			break;
		default:
			return true;
		}
		invalidate();
		return true;
	}
}
