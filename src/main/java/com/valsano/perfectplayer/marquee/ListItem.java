package com.valsano.perfectplayer.marquee;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valsano.perfectplayer.TouchState;

/**
 * One row of a list (or a cell of a row). Its bounds are fractions of the canvas: left and width
 * of its width (of its height when scalesX / scalesWidth), top and height of its height. scrollY is
 * the list's scroll offset, taken off top when drawn. paddings are {top, left, bottom, right} in
 * canvas heights: the content stays inside them.
 */
public class ListItem {
    public float left = 0;
    public float top = 0;
    public float width = 0;
    public float height = 0;
    public float scrollY = 0;
    public float alpha = 1;
    public float[] paddings = new float[] { 0, 0, 0, 0 };
    public boolean selected = false;
    public int backgroundColor = 0;

    // Set by the list: x and width measured in canvas heights, and a finger held on the item.
    boolean xRelativeToHeight = false;
    boolean widthRelativeToHeight = false;
    protected boolean pressed = false;

    private boolean selectable = true;
    private int highlight = 0;

    /**
     * The item's rectangle in pixels as last drawn, and the part of it inside the clip.
     */
    protected final RectF rect = new RectF();
    private final RectF clipRect = new RectF();
    private final Paint paint = new Paint();

    public void setBounds(float left, float top, float width, float height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /**
     * {left, top, width, height}, a new array each time.
     */
    public float[] getBounds() {
        return new float[] { left, top, width, height };
    }

    public boolean scalesX() {
        return xRelativeToHeight;
    }

    public boolean scalesWidth() {
        return widthRelativeToHeight;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * The drawn part of the item in pixels, valid after draw.
     */
    public RectF getClipRect() {
        return clipRect;
    }

    /**
     * The colour the item is marked with while it is selected (0: none); its list sets it.
     */
    public void setHighlight(int color) {
        highlight = color;
    }

    /**
     * The cell at x (in the item's x units), or -1: a plain item has no cells.
     */
    public int cellAt(float x) {
        return -1;
    }

    /**
     * Rebuilds what the item draws from its fields.
     */
    public void update() {
    }

    /**
     * Frees what the item holds for drawing; update or draw build it again.
     */
    public void release() {
    }

    /**
     * draw takes the fill colour from here, so a subclass can vary it without overriding draw.
     */
    protected int currentBackground() {
        return backgroundColor;
    }

    /**
     * Draws the background. Returns -1 when nothing is drawn (no size, transparent, or outside
     * clip), 1 when a tap ended on the item (the touch is then used up), 0 otherwise.
     */
    public int draw(Canvas canvas, RectF clip) {
        float w = canvas.getWidth();
        float h = canvas.getHeight();
        // With xRelativeToHeight, x is scaled by canvas height. On 1920x1080, left 0.1 becomes 108
        // px instead of 192, so it keeps the same units as top and height.
        rect.left = left * (xRelativeToHeight ? h : w);
        // scrollY is taken off before scaling: top 0.5 with scrollY 0.2 on a 1000 px canvas gives
        // 300 px.
        rect.top = (top - scrollY) * h;
        rect.right = rect.left + width * (widthRelativeToHeight ? h : w);
        rect.bottom = rect.top + height * h;
        // An empty, inverted or fully transparent item draws nothing and leaves any pending tap
        // for others.
        if (rect.width() <= 0 || rect.height() <= 0 || alpha <= 0) {
            return -1;
        }
        // clipRect starts as the whole item, so with no clip it is the full rect. intersect turns
        // it into the visible overlap, or returns false when there is none.
        clipRect.set(rect);
        if (clip != null && !clipRect.intersect(clip)) {
            return -1;
        }

        int color = currentBackground();
        if (color != 0) {
            paint.setStyle(Paint.Style.FILL);
            Painter.applyColor(color, alpha, paint);
            canvas.drawRect(clipRect, paint);
        }
        // The highlight is painted over the background, so a translucent highlight tints it rather
        // than replacing it.
        if (selected && highlight != 0) {
            paint.setStyle(Paint.Style.FILL);
            Painter.applyColor(highlight, alpha, paint);
            canvas.drawRect(clipRect, paint);
        }

        // A tap: the finger went down on the item and has been lifted (the main view clears the
        // last point then).
        float x = TouchState.getDownX();
        float y = TouchState.getDownY();
        // The hit test uses the clipped rect, so a tap on a part scrolled out of the clip does not
        // count. resetAll makes sure only the first item drawn under the finger gets the tap.
        if (x >= 0 && y >= 0 && TouchState.getLastX() < 0 && clipRect.contains(x, y)) {
            TouchState.resetAll();
            return 1;
        }
        return 0;
    }
}
