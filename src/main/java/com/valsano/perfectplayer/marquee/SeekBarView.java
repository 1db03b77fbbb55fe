package com.valsano.perfectplayer.marquee;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.valsano.perfectplayer.ThemeResources;

/**
 * The seek area of the info bar: its bounds are fractions of the canvas, and it is drawn as a
 * frame over them. Once one is made, seeking by touch is active.
 */
public class SeekBarView {
    /**
     * This flag is shared by all instances. Any constructor turns it on and nothing here turns it
     * off.
     */
    private static boolean active = false;

    private final float left, top, width, height;
    private final Paint paint = new Paint();

    public SeekBarView(float left, float top, float width, float height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        paint.setStyle(Paint.Style.STROKE);
        active = true;
    }

    public static boolean isActive() {
        return active;
    }

    public void draw(Canvas canvas, float alpha) {
        paint.setColor(ThemeResources.frameColor);
        // alpha multiplies the frame colour's own alpha and should be 0..1; unlike
        // Painter.applyColor it is not clamped here.
        paint.setAlpha(Math.round(Color.alpha(ThemeResources.frameColor) * alpha));
        // The stroke scales with the canvas: 0.4% of 1080 px is about 4.3 px.
        paint.setStrokeWidth(canvas.getHeight() * 0.004f);
        canvas.drawRect(left * canvas.getWidth(), top * canvas.getHeight(),
                (left + width) * canvas.getWidth(), (top + height) * canvas.getHeight(), paint);
    }
}
