package com.valsano.perfectplayer.marquee;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * Colour helpers for the OSD's paints.
 */
public class Painter {
    /**
     * Sets the paint's colour to color, its alpha multiplied by alpha (0..1): a half-transparent
     * colour at alpha 0.5 is drawn at a quarter.
     */
    public static void applyColor(int color, float alpha, Paint paint) {
        // alpha is clamped so the product stays within 0..255: a colour alpha of 200 at 0.5 gives
        // 100.
        float a = alpha < 0 ? 0 : (alpha > 1 ? 1 : alpha);
        paint.setColor(color);
        paint.setAlpha(Math.round(Color.alpha(color) * a));
    }
}
