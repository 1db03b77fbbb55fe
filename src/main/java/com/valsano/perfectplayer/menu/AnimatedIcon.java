/*
 * Shows a timed status icon through BadgeView. show() stores a mode and a display time, and each
 * draw() picks the bitmap for that mode before handing drawing to the superclass. Mode 1 cycles
 * four frames on a two-second wall-clock cycle, modes 2 to 4 each show one fixed bitmap, and mode
 * 0 draws nothing. draw() calls isActive(), which resets the mode to 0 once the time has run out,
 * so expiry is only noticed when drawing or when a caller asks. All bitmaps are loaded once in the
 * constructor.
 */
package com.valsano.perfectplayer.menu;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.marquee.BadgeView;

public class AnimatedIcon extends BadgeView {
    private Bitmap frameOne = null;
    private Bitmap frameTwo = null;
    private Bitmap frameThree = null;
    private Bitmap frameFour = null;
    private Bitmap singleIcon = null;
    private Bitmap badgeIcon = null;
    private Bitmap errorIcon = null;
    private int mode = 0;
    private int timeoutMs = 0;
    private long shownAt = 0L;

    /**
     * darkTheme chooses between two sets of icon ids; singleIcon uses the same id in both themes.
     */
    public AnimatedIcon(float left, float top, float width, float height, boolean darkTheme) {
        super(left, top, width, height, true);
        setScaleType(2);
        setBackgroundVisible(false);
        this.frameOne = ThemeResources.getIcon(darkTheme ? 1101 : 2200);
        this.frameTwo = ThemeResources.getIcon(darkTheme ? 1102 : 2201);
        this.frameThree = ThemeResources.getIcon(darkTheme ? 1103 : 2202);
        this.frameFour = ThemeResources.getIcon(darkTheme ? 1104 : 2203);
        this.singleIcon = ThemeResources.getIcon(1100);
        this.badgeIcon = ThemeResources.getIcon(darkTheme ? 1105 : 2204);
        this.errorIcon = ThemeResources.getIcon(darkTheme ? 1106 : 2205);
    }

    /**
     * showDurationMs of 0 keeps the icon active with no timeout, -1 makes it inactive at once, and
     * a positive value counts milliseconds from this call.
     */
    public void show(int mode, int showDurationMs) {
        this.mode = mode;
        this.timeoutMs = showDurationMs;
        this.shownAt = System.currentTimeMillis();
    }

    @Override
    public void draw(Canvas canvas) {
        if (isActive()) {
            long currentTime = System.currentTimeMillis();
            switch (this.mode) {
                case 0:
                    return;
                case 1:
                    // four-frame animation, 500 ms per frame
                    long frameTime = currentTime % 2000;
                    if (frameTime < 500) {
                        setBitmap(this.frameOne);
                    } else if (frameTime < 1000) {
                        setBitmap(this.frameTwo);
                    } else if (frameTime < 1500) {
                        setBitmap(this.frameThree);
                    } else if (frameTime < 2000) {
                        setBitmap(this.frameFour);
                    }
                    break;
                case 2:
                    setBitmap(this.singleIcon);
                    break;
                case 3:
                    setBitmap(this.badgeIcon);
                    break;
                case 4:
                    setBitmap(this.errorIcon);
                    break;
                // An unknown mode keeps whatever bitmap was set last and still draws it.
                default:
                    break;
            }
            super.draw(canvas);
        }
    }

    public int getMode() {
        return this.mode;
    }

    /**
     * Has a side effect: when it reports expiry it also sets mode back to 0, so getMode() changes
     * after this call.
     */
    public boolean isActive() {
        long currentTime = System.currentTimeMillis();
        if (this.timeoutMs == 0) {
            return true;
        }
        // With timeoutMs 3000, the icon stays active until more than 3000 ms have passed since
        // show(), so at 3001 ms it expires.
        if (this.timeoutMs == -1 || currentTime - this.shownAt > ((long) this.timeoutMs)) {
            this.mode = 0;
            return false;
        }
        return true;
    }
}
