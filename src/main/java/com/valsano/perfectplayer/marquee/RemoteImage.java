package com.valsano.perfectplayer.marquee;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.util.ImageLoader;

import java.net.URL;

/**
 * A badge whose picture is loaded from a URL (through ImageLoader and its cache), optionally over a
 * shadow, and placed the other way round in a right-to-left layout when mirrored.
 */
public class RemoteImage extends BadgeView {
    private boolean shadow = true;
    private boolean mirrored = false;
    private final Paint shadowPaint = new Paint();

    public RemoteImage(boolean roundBackground) {
        super(roundBackground);
    }

    /**
     * Loads the picture at url; null shows none.
     */
    public void setUrl(URL url) {
        // The old picture is cleared first so it is not shown while the new one loads, or after a
        // null url.
        setBitmap(null);
        if (url == null) {
            dismiss();
        } else {
            ImageLoader.load(url, this, 0, 0, true);
        }
    }

    public void setShadow(boolean shadow) {
        this.shadow = shadow;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    /**
     * Draws the picture where it is laid out, inside clip (pixels) when given.
     */
    public void draw(Canvas canvas, RectF clip) {
        // Gravity is mirrored (0 and 2 swap, 1 stays) only for this layout, then restored. The
        // next draw therefore starts from the unmirrored value and does not flip it back.
        int placed = gravity;
        if (mirrored && OsdView.isRtlLayout) {
            gravity = 2 - gravity;
        }
        layout(canvas);
        gravity = placed;
        RectF px = getBounds();
        // The shadow is drawn only once a picture has arrived. It is offset down and right by 0.5%
        // of the canvas height, at half alpha. save and restore keep its clip from reaching the
        // picture, which gets the clip itself.
        if (shadow && getBitmap() != null) {
            float offset = canvas.getHeight() * 0.005f;
            canvas.save();
            if (clip != null) {
                canvas.clipRect(clip);
            }
            Painter.applyColor(ThemeResources.shadowColor, alpha * 0.5f, shadowPaint);
            canvas.drawRect(px.left + offset, px.top + offset, px.right + offset, px.bottom + offset, shadowPaint);
            canvas.restore();
        }
        draw(canvas, clip, px);
    }

    public void release() {
        recycle();
    }
}
