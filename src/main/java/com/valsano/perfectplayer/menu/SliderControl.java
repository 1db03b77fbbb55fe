/*
 * Draws a slider panel at the top of the canvas: a background box, a thumb icon drawn through
 * BadgeView, and a fill bar whose length follows progress. The layout is kept in static fractions
 * of the canvas size. initDimensions() sets them from the constructor using the current OsdView
 * size scale, so all instances share one layout and each new instance overwrites it. setProgress()
 * and setHighlighted() start a display period of durationMs. isActive() decides whether draw()
 * paints anything, and during the last 150 ms of a period draw() slides the panel upward out of
 * view.
 */
package com.valsano.perfectplayer.menu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.marquee.BadgeView;
import com.valsano.perfectplayer.marquee.Painter;

public class SliderControl {
    /**
     * These static values are fractions of the canvas width or height. They are shared by every
     * instance and are rewritten each time an instance is constructed.
     */
    private static float trackLeft;
    private static float trackWidth;
    private static float trackTop;
    private static float trackHeight;
    private static float gap;
    private static float totalWidth;
    private static float fillHeight;
    private static float thumbX;
    private static float thumbSize;
    /**
     * -1 keeps the slider inactive until a setter is called, and 0 shows it with no time limit.
     */
    private int durationMs = -1;
    /**
     * Values from 0 to 1 fill the bar normally. A value above 1 is drawn as overflow, so 1.3 shows
     * a full bar with 30% overflow on top.
     */
    private float progress = 0.0f;
    private boolean highlighted = false;
    private long startedAt = 0; // time at which the current display period started
    private Bitmap plainThumb = null;
    private Bitmap highlightedThumb = null;
    private BadgeView thumb = null;
    private RectF trackRect = new RectF();
    private RectF fillRect = new RectF();
    private Path clipPath = new Path();
    private Paint paint = new Paint();

    /**
     * Only the heights and the thumb size are scaled by the size index; the horizontal fractions
     * stay fixed.
     */
    private void initDimensions() {
        trackLeft = 0.4f;
        trackWidth = 0.2f;
        trackTop = 0.0f;
        trackHeight = 0.045f * OsdView.sizeScales[OsdView.sizeIndex];
        gap = 0.015f;
        totalWidth = 0.59f;
        fillHeight = 0.015f * OsdView.sizeScales[OsdView.sizeIndex];
        thumbX = 0.41f;
        thumbSize = 0.035f * OsdView.sizeScales[OsdView.sizeIndex];
    }

    public void setProgress(float percent, int duration) {
        this.progress = percent;
        this.durationMs = duration;
        this.highlighted = false;
        this.startedAt = System.currentTimeMillis();
    }

    /**
     * Leaves startedAt unchanged, so the new duration is measured from the start of the current
     * period.
     */
    public void setDuration(int duration) {
        this.durationMs = duration;
    }

    public void draw(Canvas canvas) {
        if (isActive()) {
            canvas.save();
            this.paint.setAntiAlias(true);
            this.paint.setStrokeWidth(1.0f);
            float trackTopValue = trackTop;
            if (this.startedAt != 0 && this.durationMs > 0) {
                long currentTime = System.currentTimeMillis();
                // slide the panel up during the last 150 ms
                if (currentTime - this.startedAt > this.durationMs - 150) {
                    // With durationMs 3000 and 2925 ms gone, the factor is (2925-3000)/150 + 1 =
                    // 0.5, so the panel is raised by half its height. At 3000 ms it is raised by
                    // its full height.
                    trackTopValue = trackTop - trackHeight * ((currentTime - this.startedAt - this.durationMs) / 150.0f + 1.0f);
                }
            }
            float left = ((float) canvas.getWidth()) * trackLeft;
            float top = ((float) canvas.getHeight()) * trackTopValue;
            float right = ((float) canvas.getWidth()) * trackWidth + left;
            float bottom = ((float) canvas.getHeight()) * trackHeight + top;
            this.trackRect.set(left, top, right, bottom);
            Painter.applyColor(ThemeResources.sliderBackgroundColor, 1.0f, this.paint);
            this.paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(this.trackRect, this.paint);
            Painter.applyColor(ThemeResources.sliderBorderColor, 1.0f, this.paint);
            this.paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(this.trackRect, this.paint);
            // Centres the thumb vertically in the track, using the same slid top position.
            this.thumb.setBounds(thumbX, (trackHeight - thumbSize) / 2.0f + trackTopValue, thumbSize, thumbSize);
            // The first element of measure() is added to pixel positions below, so the fill bar
            // starts to the right of the thumb.
            float thumbWidth = this.thumb.measure(canvas)[0];
            // The highlighted state shows highlightedThumb and the normal state shows plainThumb.
            if (this.highlighted) {
                this.thumb.setBitmap(this.highlightedThumb);
            } else {
                this.thumb.setBitmap(this.plainThumb);
            }
            this.thumb.draw(canvas);
            float fillHeightPx = ((float) canvas.getHeight()) * fillHeight;
            // The fill bar is centred vertically in the track, and its right edge is always at
            // totalWidth of the canvas width. For a canvas 1000 wide and a thumb 30 px wide,
            // fillLeft is 30 + 400 + 15 = 445 and fillWidth is 590 - 445 = 145.
            float fillTopValue = trackTopValue + (trackHeight - fillHeight) / 2.0f;
            float fillLeft = thumbWidth + ((float) canvas.getWidth()) * trackLeft + ((float) canvas.getWidth()) * gap;
            float fillWidth = ((float) canvas.getWidth()) * totalWidth - fillLeft;
            float fillTop = ((float) canvas.getHeight()) * fillTopValue;
            float fillRight = fillLeft + fillWidth;
            float fillBottom = fillTop + fillHeightPx;
            this.fillRect.set(fillLeft, fillTop, fillRight, fillBottom);
            Painter.applyColor(ThemeResources.sliderBarBackgroundColor, 1.0f, this.paint);
            this.paint.setStyle(Paint.Style.FILL);
            if (ThemeResources.roundCorners) {
                canvas.drawRoundRect(this.fillRect, fillHeightPx / 2.0f, fillHeightPx / 2.0f, this.paint);
            } else {
                canvas.drawRect(this.fillRect, this.paint);
            }
            // When overflowing, the whole bar is first painted in the normal bar colour, so the
            // overflow fill sits on top of a full bar.
            if (this.progress > 1.0f) {
                Painter.applyColor(ThemeResources.sliderBarColor, 1.0f, this.paint);
                if (ThemeResources.roundCorners) {
                    canvas.drawRoundRect(this.fillRect, fillHeightPx / 2.0f, fillHeightPx / 2.0f, this.paint);
                } else {
                    canvas.drawRect(this.fillRect, this.paint);
                }
            }
            // Clips to a slightly wider rounded rectangle so the partial fill's ends follow the
            // bar's rounded shape. The restore() at the end removes this clip.
            if (ThemeResources.roundCorners) {
                this.fillRect.set(fillLeft - 1.0f, fillTop, fillRight + 2.0f, fillBottom);
                this.clipPath.rewind();
                this.clipPath.addRoundRect(this.fillRect, fillHeightPx / 2.0f, fillHeightPx / 2.0f, Path.Direction.CW);
                canvas.clipPath(this.clipPath);
            }
            // values above 1.0 are drawn as an overflow on top of a full bar
            float filledRight = (this.progress > 1.0f ? this.progress - 1.0f : this.progress) * fillWidth + fillLeft;
            this.fillRect.set(fillLeft, fillTop, filledRight, fillBottom);
            // With progress 1.25 and fillWidth 145, the overflow-coloured fill reaches about 36 px
            // past fillLeft.
            Painter.applyColor(this.progress > 1.0f ? ThemeResources.sliderBarOverflowColor : ThemeResources.sliderBarColor, 1.0f, this.paint);
            this.paint.setStyle(Paint.Style.FILL);
            if (ThemeResources.roundCorners) {
                canvas.drawRoundRect(this.fillRect, fillHeightPx / 2.0f, fillHeightPx / 2.0f, this.paint);
            } else {
                canvas.drawRect(this.fillRect, this.paint);
            }
            // The outline spans the full fill width with a 2 px stroke. The next draw() sets the
            // stroke width back to 1.
            this.fillRect.set(fillLeft, fillTop, fillLeft + fillWidth, fillBottom);
            Painter.applyColor(ThemeResources.sliderBarBorderColor, 1.0f, this.paint);
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setStrokeWidth(2.0f);
            if (ThemeResources.roundCorners) {
                canvas.drawRoundRect(this.fillRect, fillHeightPx / 2.0f, fillHeightPx / 2.0f, this.paint);
            } else {
                canvas.drawRect(this.fillRect, this.paint);
            }
            canvas.restore();
        }
    }

    /**
     * Like setProgress(), this starts a new display period; the highlighted flag chooses which
     * thumb bitmap draw() uses.
     */
    public void setHighlighted(boolean highlighted, int duration) {
        this.highlighted = highlighted;
        this.durationMs = duration;
        this.startedAt = System.currentTimeMillis();
    }

    /**
     * With durationMs 2000, the slider is active while 0 to 1999 ms have passed since startedAt.
     */
    public boolean isActive() {
        long currentTime = System.currentTimeMillis();
        if (this.durationMs == -1) {
            return false;
        }
        if (this.durationMs == 0 || currentTime - this.startedAt < ((long) this.durationMs)) {
            return true;
        }
        return false;
    }

    public SliderControl(float progress, boolean highlighted) {
        this.progress = progress;
        this.highlighted = highlighted;
        // Must run before the thumb is created, because the thumb's position is read from the
        // static layout values.
        initDimensions();
        this.plainThumb = ThemeResources.getIcon(2021);
        this.highlightedThumb = ThemeResources.getIcon(2022);
        this.thumb = new BadgeView(thumbX, trackTop + ((trackHeight - thumbSize) / 2.0f), thumbSize, thumbSize, true);
    }
}
