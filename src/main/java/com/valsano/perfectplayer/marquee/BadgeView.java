package com.valsano.perfectplayer.marquee;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.util.ImageLoader;

/**
 * A picture (or, without one, a line of text) in a box on the OSD. The box's x is a fraction of
 * the canvas width; its y, width and height are fractions of the canvas height, so it keeps its
 * shape on any screen. The picture is fitted in the box (inside the padding) by the scale type,
 * placed by the gravity (0 left, 1 centre, 2 right), over a background plate, rounded when asked.
 */
public class BadgeView {
    private float left;
    private float top;
    private float width;
    private float height;
    private float[] padding = new float[] { 0, 0, 0, 0 };
    // 0 fills the box, 1 fits the picture inside it, 2 fits it to the box's height.
    private int scaleType = 1;
    protected int gravity = 1;
    private boolean backgroundVisible = true;
    private final boolean roundBackground;
    private boolean animated = true;
    protected float alpha = 1;

    private Bitmap bitmap = null;
    private long bitmapTime = 0;
    private String text = null;
    private MarqueeText label = null;

    private final RectF box = new RectF();
    private final RectF content = new RectF();
    private final Paint paint = new Paint();

    public BadgeView(float left, float top, float width, float height, boolean roundBackground) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.roundBackground = roundBackground;
    }

    public BadgeView(boolean roundBackground) {
        this(0, 0, 0, 0, roundBackground);
    }

    public void setBounds(float left, float top, float width, float height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /**
     * {top, left, bottom, right} in canvas heights.
     */
    public void setPadding(float[] padding) {
        this.padding = padding;
    }

    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * Whether a picture must fit inside the box both ways (loaders may then sample it down).
     */
    public boolean isFitInside() {
        return scaleType == 1;
    }

    public void setBackgroundVisible(boolean visible) {
        backgroundVisible = visible;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * Whether a new picture fades in (over 250 ms).
     */
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    /**
     * The picture to show (null: the text, if any); loaders deliver theirs here.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != this.bitmap) {
            this.bitmap = bitmap;
            bitmapTime = bitmap != null ? System.currentTimeMillis() : 0;
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Shows text in place of a picture.
     */
    public void setText(String text) {
        ImageLoader.cancelLoad(this);
        setBitmap(null);
        this.text = text;
    }

    /**
     * Shows the picture in file; while it loads text shows, and when it can't be read a square
     * with text's first letter takes its place.
     */
    public void setFile(String file, String text) {
        setText(text);
        int size = Math.round(Math.max(box.width(), box.height()));
        Character letter = text != null && text.length() > 0 ? Character.toUpperCase(text.charAt(0)) : null;
        ImageLoader.loadFile(file, this, size > 0 ? size : 128, size > 0 ? size : 128, true, letter);
    }

    /**
     * Works out the box and where the picture goes in it, in pixels.
     */
    public void layout(Canvas canvas) {
        float w = canvas.getWidth();
        float h = canvas.getHeight();
        box.set(left * w + padding[1] * h, (top + padding[0]) * h,
                left * w + (width - padding[3]) * h, (top + height - padding[2]) * h);
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            content.set(box);
            return;
        }
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        float cw = box.width();
        float ch = box.height();
        if (scaleType == 1) {
            float scale = Math.min(cw / bw, ch / bh);
            cw = bw * scale;
            ch = bh * scale;
        } else if (scaleType == 2) {
            cw = bw * ch / bh;
        }
        float x = gravity == 0 ? box.left : (gravity == 2 ? box.right - cw : box.centerX() - cw / 2);
        float y = box.centerY() - ch / 2;
        content.set(x, y, x + cw, y + ch);
    }

    /**
     * Where the picture was last laid out, in pixels (a copy).
     */
    public RectF getBounds() {
        return new RectF(content);
    }

    /**
     * {width, height} of the picture as laid out on canvas, in pixels.
     */
    public float[] measure(Canvas canvas) {
        layout(canvas);
        return new float[] { content.width(), content.height() };
    }

    public void draw(Canvas canvas) {
        layout(canvas);
        draw(canvas, null, content);
    }

    /**
     * Draws into px (pixels; null: where layout put it), inside clip when given.
     */
    public void draw(Canvas canvas, RectF clip, RectF px) {
        if (px == null) {
            layout(canvas);
            px = content;
        }
        float a = alpha;
        if (animated && bitmapTime != 0) {
            float f = (System.currentTimeMillis() - bitmapTime) / 250f;
            if (f < 1) {
                a *= Math.max(0, f);
            }
        }
        boolean hasBitmap = bitmap != null && !bitmap.isRecycled();
        if (a <= 0 || px.width() <= 0 || px.height() <= 0 || (!hasBitmap && text == null)) {
            return;
        }
        canvas.save();
        if (clip != null) {
            canvas.clipRect(clip);
        }
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        if (backgroundVisible) {
            paint.setStyle(Paint.Style.FILL);
            Painter.applyColor(ThemeResources.logoBackgroundColor, a, paint);
            float radius = roundBackground ? Math.min(px.width(), px.height()) * 0.15f : 0;
            canvas.drawRoundRect(px, radius, radius, paint);
        }
        if (hasBitmap) {
            paint.setColor(0xFFFFFFFF);
            paint.setAlpha(Math.round(255 * a));
            canvas.drawBitmap(bitmap, null, px, paint);
        } else {
            if (label == null) {
                label = new MarqueeText();
            }
            label.setText(text, ThemeResources.logoTextColor);
            label.setGravity(gravity);
            label.setBounds(px.left / canvas.getWidth(), px.top / canvas.getHeight(),
                    px.width() / canvas.getWidth(), px.height() / canvas.getHeight());
            label.setAlpha(a);
            label.drawClipped(canvas, clip);
        }
        canvas.restore();
    }

    /**
     * Drops the picture (it may be shared with the loader's cache, so it is not recycled here)
     * and the text's drawing, and stops any load.
     */
    public void recycle() {
        ImageLoader.cancelLoad(this);
        setBitmap(null);
        if (label != null) {
            label.release();
        }
    }

    /**
     * Stops any load still running for this badge.
     */
    public void dismiss() {
        ImageLoader.cancelLoad(this);
    }
}
