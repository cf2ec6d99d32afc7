/*
 * Fills its bounds in the drawable's color as a pill: straight top and bottom edges joined by two
 * semicircular ends, each with a diameter equal to the bounds' height.
 */
package com.altarel.IMP.ui.pill;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;

public class PillDrawable extends ColorDrawable {

	private Path path;
	private RectF rect;
	private Paint paint;

	public PillDrawable(int color) {
		super(color);

		path = new Path();
		rect = new RectF();

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		int height = bounds.bottom - bounds.top;

		path.reset();
		// The moveTo and lineTo points sit one height in from each side, but arcTo joins each arc
		// with a straight segment. For 100x40 bounds, the top runs from x 40 to 80, the right arc
		// spans 60 to 100, the bottom edge runs from x 40 back to 20, and filling closes the path
		// back to the start.
		path.moveTo(bounds.left + height, bounds.top);
		path.lineTo(bounds.right - height, bounds.top);
		rect.top = bounds.top;
		rect.right = bounds.right;
		rect.bottom = bounds.bottom;
		rect.left = rect.right - height;
		path.arcTo(rect, 270.0f, 180.0f);
		path.lineTo(bounds.left + height, bounds.bottom);
		rect.top = bounds.top;
		rect.left = bounds.left;
		rect.bottom = bounds.bottom;
		rect.right = rect.left + height;
		path.arcTo(rect, 90.0f, 180.0f);

		paint.setColor(getColor());
		// setAlpha runs after setColor because setColor also takes its alpha from the color, so
		// the drawable's own alpha wins.
		paint.setAlpha(getAlpha());

		canvas.drawPath(path, paint);
	}
}
