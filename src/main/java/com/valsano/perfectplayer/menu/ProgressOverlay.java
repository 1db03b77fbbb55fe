/*
 * Draws a badge that fades in, holds, and then fades out, with a progress bar painted over it.
 * start() only arms a pending start, and the first draw() afterwards records startTime, so timing
 * counts from the first frame drawn. draw() works through the three phases in order: it sets each
 * duration to zero when that phase ends and reuses startTime as the start of the next phase. When
 * all three durations are zero it sets finished. The hold phase repeats until finishHold() is
 * called. Once finished, draw() no longer paints anything, so the OSD-panel layout in
 * drawProgress() only appears when it is called from elsewhere.
 */
package com.valsano.perfectplayer.menu;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.marquee.BadgeView;
import com.valsano.perfectplayer.marquee.Painter;

public class ProgressOverlay extends BadgeView {
    private long startTime = 0L;
    private int duration = 0;
    private int fadeDuration = 0;
    private int holdDuration = 0;
    private boolean finished = false;
    private boolean startPending = false;
    private boolean started = false;
    private boolean holdEnded = false;
    private boolean dismissed = false;
    private boolean forceVisible = false;
    private int percent = 0;
    private RectF bar = new RectF();
    private Paint paint = new Paint();

    public ProgressOverlay(float left, float top, float width, float height, boolean roundBg) {
        super(left, top, width, height, roundBg);
        setBackgroundVisible(false);
    }

    public void setDurations(int showDuration, int holdDuration, int fadeDuration) {
        this.duration = showDuration;
        this.holdDuration = holdDuration;
        this.fadeDuration = fadeDuration;
    }

    /**
     * Uses one of two layouts. When finished, a thin bar is placed using OsdView panel fractions.
     * Otherwise the bar is half the badge width, a quarter of the way in from its left edge. In
     * both cases it paints the track, then a fill that follows percent, then an outline.
     */
    public void drawProgress(Canvas canvas, float alpha) {
        if (!this.finished || this.forceVisible) {
            this.paint.setAntiAlias(true);
            RectF bounds = getBounds();
            float barLeft;
            float barTop;
            float barWidth;
            float barBottom;
            // The horizontal offsets are multiplied by the canvas height, not the width, so the
            // gap next to the icon keeps its size when the aspect ratio changes.
            if (this.finished) {
                if (OsdView.iconHidden) {
                    barLeft = (((float) canvas.getWidth()) * OsdView.panelLeft) + (((float) canvas.getHeight()) * 0.01f);
                } else {
                    barLeft = (((float) canvas.getWidth()) * OsdView.panelLeft) + (((float) canvas.getHeight()) * (OsdView.iconSize + 0.01f));
                }
                // The bar's top sits at panelTop + 0.007 of the canvas height, and the bar is
                // 0.006 of the height tall.
                barTop = ((float) canvas.getHeight()) * ((OsdView.panelTop + 0.012999999f) - 0.006f);
                barWidth = (((float) canvas.getWidth()) * OsdView.panelWidth) - (((float) canvas.getHeight()) * (OsdView.iconSize + 0.025999999f));
                barBottom = barTop + (0.006f * ((float) canvas.getHeight()));
                this.bar.set(barLeft, barTop, barLeft + barWidth, barBottom);
                Painter.applyColor(ThemeResources.osdProgressBackgroundColor, alpha, this.paint);
                this.paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(this.bar, this.paint);
            } else {
                // A badge 400 px wide with its left edge at 100 gives a bar from 200 to 400. Its
                // vertical place is progressBarPosition when that is positive, and 0.75 of the
                // badge height otherwise.
                barLeft = bounds.left + (bounds.width() * 0.25f);
                barTop = bounds.top + (bounds.height() * (ThemeResources.progressBarPosition > 0.0f ? ThemeResources.progressBarPosition : 0.75f));
                barWidth = 0.5f * bounds.width();
                barBottom = (bounds.height() * 0.025f) + barTop;
                // A background colour of 0 means no track is painted behind the fill.
                if (ThemeResources.progressBackgroundColor != 0) {
                    this.bar.set(barLeft, barTop, barLeft + barWidth, barBottom);
                    Painter.applyColor(ThemeResources.progressBackgroundColor, alpha, this.paint);
                    this.paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(this.bar, this.paint);
                }
            }
            // With percent 40 and a barWidth of 200 px, the fill is 80 px wide.
            this.bar.set(barLeft, barTop, barLeft + ((((float) this.percent) / 100.0f) * barWidth), barBottom);
            Painter.applyColor(this.finished ? ThemeResources.osdProgressColor : ThemeResources.progressColor, alpha, this.paint);
            this.paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(this.bar, this.paint);
            // The outline is drawn last, across the full width, so it frames both the fill and the
            // empty part.
            this.bar.set(barLeft, barTop, barLeft + barWidth, barBottom);
            Painter.applyColor(ThemeResources.progressBorderColor, alpha, this.paint);
            this.paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(this.bar, this.paint);
        }
    }

    // Fades in over duration, holds for holdDuration, then fades out over fadeDuration.
    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn until start() has armed startPending or startTime is set. Dismissal or
        // completion stops all further drawing.
        if (!this.finished && !this.dismissed && (this.startTime != 0 || this.startPending)) {
            float alpha;
            if (this.startPending) {
                this.startPending = false;
                this.startTime = System.currentTimeMillis();
            }
            long currentTime = System.currentTimeMillis();
            if (this.duration != 0) {
                // With duration 400 and 200 ms gone, alpha is 0.5. Once alpha passes 1, the
                // fade-in ends and startTime is reset so the hold phase starts from now.
                alpha = ((float) (currentTime - this.startTime)) / ((float) this.duration);
                if (alpha > 1.0f) {
                    this.duration = 0;
                    this.startTime = System.currentTimeMillis();
                    alpha = 1.0f;
                }
            } else if (this.holdDuration != 0) {
                // This value only tests whether a whole holdDuration has passed, because alpha is
                // forced to 1. Each period that ends restarts the timer. The phase only ends at
                // the end of a period after finishHold() has been called.
                alpha = (((float) (currentTime - this.startTime)) / ((float) this.holdDuration)) - 1.0f;
                if (alpha > 0.0f) {
                    if (this.holdEnded) {
                        this.holdDuration = 0;
                    }
                    this.startTime = System.currentTimeMillis();
                }
                alpha = 1.0f;
            } else if (this.fadeDuration != 0) {
                // With a fadeDuration of 1000, 250 ms into the fade gives an alpha of 0.75.
                alpha = 1.0f - (((float) (currentTime - this.startTime)) / ((float) this.fadeDuration));
                if (alpha < 0.0f) {
                    this.fadeDuration = 0;
                    alpha = 0.0f;
                }
            } else {
                // When all durations are zero, including when setDurations() was given three
                // zeros, the overlay finishes without drawing this frame.
                this.startTime = 0;
                this.finished = true;
                return;
            }
            setAlpha(alpha);
            super.draw(canvas);
            drawProgress(canvas, alpha);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        this.dismissed = true;
    }

    /**
     * Clamps the value to 0–100, so -5 becomes 0 and 130 becomes 100.
     */
    public void setPercent(int percent) {
        if (percent < 0) {
            percent = 0;
        }
        if (percent > 100) {
            percent = 100;
        }
        this.percent = percent;
    }

    public void setForceVisible(boolean forceVisible) {
        this.forceVisible = forceVisible;
    }

    /**
     * Only the first call arms the timer. Later calls are ignored, so the sequence cannot be
     * restarted.
     */
    public void start() {
        if (!this.started) {
            this.startPending = true;
            this.started = true;
        }
    }

    public void finishHold() {
        this.holdEnded = true;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public boolean isDismissed() {
        return this.dismissed;
    }

    /**
     * Returns false only when the overlay is both dismissed and finished, and forceVisible is off.
     */
    public boolean isShown() {
        return !this.dismissed || !this.finished || this.forceVisible;
    }
}
