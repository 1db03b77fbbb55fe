package com.valsano.perfectplayer.marquee;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.TouchState;

/**
 * A progress bar between a start and an end text (times), in bounds that are fractions of the
 * canvas. The position is pos between start and end, or now when pos is -1 (a live programme); a
 * second fill shows the buffered share. With ThemeResources.PROGRESS_FLAG set (catch-up) a tick
 * marks now, the live edge. A tap on the bar is returned by draw as a position in percent.
 */
public class ProgressLabel {
    private float left;
    private float top;
    private float width;
    private float height;
    private String startText = null;
    private String endText = null;
    private long start = 0;
    private long end = 0;
    private long pos = -1;
    private int buffered = 0;
    private int flags = 0;
    private float alpha = 1;

    private final MarqueeText startLabel = new MarqueeText();
    private final MarqueeText endLabel = new MarqueeText();
    private final RectF bar = new RectF();
    private final Paint paint = new Paint();

    public ProgressLabel() {
        startLabel.setGravity(0);
        endLabel.setGravity(2);
    }

    public void setBounds(float left, float top, float width, float height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public void setStartText(String text) {
        startText = text;
    }

    public void setEndText(String text) {
        endText = text;
    }

    public void setTimes(long start, long end, long pos) {
        this.start = start;
        this.end = end;
        this.pos = pos;
    }

    /**
     * The buffered share, in percent.
     */
    public void setBufferedPercent(int percent) {
        // The value is clamped so the buffered fill never runs past the bar's end.
        buffered = Math.max(0, Math.min(100, percent));
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    private float fraction(long time) {
        // An empty or inverted range yields 0 instead of dividing by zero. Times outside the range
        // pin to the ends: start 1000, end 5000 and time 2000 give 0.25.
        if (end <= start) {
            return 0;
        }
        float f = (float) (time - start) / (end - start);
        return f < 0 ? 0 : (f > 1 ? 1 : f);
    }

    /**
     * Draws the texts and the bar; returns the position a tap picked on the bar, in percent (above
     * 0), or 0 when there was none.
     */
    public float draw(Canvas canvas) {
        float w = canvas.getWidth();
        float h = canvas.getHeight();
        float gap = h * 0.01f;
        float barLeft = left * w;
        float barRight = (left + width) * w;

        // The times take what they need at either end; the bar fills the rest.
        if (startText != null) {
            startLabel.setText(startText, ThemeResources.textColor);
            // Each text may take up to half the row. The pixel width its draw returns, plus a gap,
            // is taken from the bar.
            startLabel.setBounds(left, top, width / 2, height);
            startLabel.setAlpha(alpha);
            barLeft += startLabel.draw(canvas) + gap;
        }
        if (endText != null) {
            endLabel.setText(endText, ThemeResources.textColor);
            endLabel.setBounds(left + width / 2, top, width / 2, height);
            endLabel.setAlpha(alpha);
            barRight -= endLabel.draw(canvas) + gap;
        }
        // When the texts leave no room there is no bar and no tap.
        if (barRight <= barLeft) {
            return 0;
        }
        float centre = (top + height / 2) * h;
        // The bar is 30% of the row height, at least 2 px. A 0.05 row on a 1080 canvas is 54 px,
        // so the bar is 16.2 px thick.
        float thickness = Math.max(2, height * h * 0.3f);
        bar.set(barLeft, centre - thickness / 2, barRight, centre + thickness / 2);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        Painter.applyColor(ThemeResources.progressBackgroundColor, alpha, paint);
        canvas.drawRect(bar, paint);
        // The buffered share is drawn before the position so the progress fill covers it.
        if (buffered > 0) {
            Painter.applyColor(ThemeResources.progressBorderColor, alpha * 0.5f, paint);
            canvas.drawRect(bar.left, bar.top, bar.left + bar.width() * buffered / 100f, bar.bottom, paint);
        }
        long now = System.currentTimeMillis();
        Painter.applyColor(ThemeResources.progressColor, alpha, paint);
        // A pos of -1 falls back to now, so a live programme fills up to the current time.
        canvas.drawRect(bar.left, bar.top, bar.left + bar.width() * fraction(pos >= 0 ? pos : now), bar.bottom, paint);
        if ((flags & ThemeResources.PROGRESS_FLAG) != 0) {
            // The tick is half a bar thick and sticks out half a bar above and below.
            float x = bar.left + bar.width() * fraction(now);
            Painter.applyColor(ThemeResources.highlightColor, alpha, paint);
            canvas.drawRect(x - thickness / 4, bar.top - thickness / 2, x + thickness / 4, bar.bottom + thickness / 2, paint);
        }
        // The border is stroked last so it stays on top of the fills. The paint is left in STROKE,
        // which the FILL at the top of the next draw undoes.
        paint.setStyle(Paint.Style.STROKE);
        Painter.applyColor(ThemeResources.progressBorderColor, alpha, paint);
        canvas.drawRect(bar, paint);

        // A tap: the finger went down on the bar's row and has been lifted.
        float x = TouchState.getDownX();
        float y = TouchState.getDownY();
        // x must lie on the bar itself, but y may be anywhere in the row.
        if (x >= bar.left && x <= bar.right && y >= top * h && y <= (top + height) * h
                && TouchState.getLastX() < 0) {
            TouchState.resetAll();
            // The result is at least 0.01, so a tap on the very left edge is not mistaken for 0
            // (no tap). A tap 100 px into a 400 px bar gives 25.
            return Math.max(0.01f, (x - bar.left) / bar.width() * 100);
        }
        return 0;
    }
}
