/*
 * Draws a filled and outlined rectangle behind the badge content that BadgeView draws. It keeps
 * its own copy of the fractional bounds, and cellSize reports the same pixel size that draw uses.
 */
package com.valsano.perfectplayer.menu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.marquee.BadgeView;
import com.valsano.perfectplayer.marquee.Painter;

public class HighlightView extends BadgeView {

	private RectF bounds = new RectF();
	private Paint paint = new Paint();
	/**
	 * Mirrors the bounds passed to the superclass; setBounds keeps the two in step.
	 */
	private float xFrac, yFrac, wFrac, hFrac;

	public HighlightView(float xFraction, float yFraction, float wFraction, float hFraction) {
		super(xFraction, yFraction, wFraction, hFraction, true);
		xFrac = xFraction;
		yFrac = yFraction;
		wFrac = wFraction;
		hFrac = hFraction;
		setPadding(new float[] { 0.0025f, 0.0025f, 0.0025f, 0.0025f });
	}

	@Override
	public void setBounds(float xFraction, float yFraction, float wFraction, float hFraction) {
		super.setBounds(xFraction, yFraction, wFraction, hFraction);
		xFrac = xFraction;
		yFrac = yFraction;
		wFrac = wFraction;
		hFrac = hFraction;
	}

	@Override
	public void draw(Canvas canvas) {
		paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		// x is scaled by canvas width, but both width and height use canvas height: on 1920x1080,
		// wFrac 0.1 gives 108 px.
		float x0 = xFrac * canvas.getWidth();
		float y0 = yFrac * canvas.getHeight();
		float x1 = x0 + wFrac * canvas.getHeight();
		float y1 = y0 + hFrac * canvas.getHeight();
		bounds.set(x0, y0, x1, y1);

		// The fill and the stroke share one Paint and the same alpha, with only the colour and
		// style switched between the two rects.
		Painter.applyColor(ThemeResources.fillColor, alpha, paint);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(bounds, paint);
		Painter.applyColor(ThemeResources.strokeColor, alpha, paint);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(bounds, paint);
		super.draw(canvas);
	}

	public void setLabel(String text) {
		setText(text);
	}

	public void setLabels(String text1, String text2) {
		setFile(text1, text2);
	}

	public void setIcon(Bitmap icon) {
		setBitmap(icon);
	}

	/**
	 * Returns width and height in pixels, both scaled by screen height as in draw.
	 */
	public float[] cellSize(int screenHeight) {
		return new float[] { wFrac * screenHeight, hFrac * screenHeight };
	}

	public float[] cellSizeFor(Canvas canvas) {
		return cellSize(canvas.getHeight());
	}

}
