/*
 * Draws a floating remote-control panel of ten touch buttons at the side of the screen and turns
 * each activated button into an OsdView navigation or playback call. The constructor sizes the
 * panel from OsdView.cellUnit and the toggle bitmap. initButtons fills the list in the order that
 * draw uses to map item indexes to actions. drawOverlay slides the panel between its hidden and
 * shown positions and sets the touch region, and layoutChildren places the buttons relative to
 * whatever bounds it has set. The hidden flag is read by all of these steps and is persisted in
 * preferences by toggleHidden.
 */
package com.valsano.perfectplayer.menu;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.TouchState;
import com.valsano.perfectplayer.marquee.BaseList;
import com.valsano.perfectplayer.marquee.ListItem;
import com.valsano.perfectplayer.overlay.BitmapMenuItem;

import java.util.ArrayList;

/**
 * On-screen remote control panel with touch buttons. Touching the toggle
 * button slides the panel in or out.
 */
public class RemoteControlOverlay extends BaseList {

    /**
     * Toggle images for the two states. The toggle shows onBitmap while the panel is hidden and
     * offBitmap while it is shown, and in RTL layouts icons 2400 and 2401 trade roles.
     */
    private Bitmap onBitmap = null;
    private Bitmap offBitmap = null;

    private BitmapMenuItem toggleButton = null;
    private BitmapMenuItem upButton = null;
    private BitmapMenuItem downButton = null;
    private BitmapMenuItem leftButton = null;
    private BitmapMenuItem rightButton = null;
    private BitmapMenuItem okButton = null;
    private BitmapMenuItem rewindButton = null;
    private BitmapMenuItem fastForwardButton = null;
    private BitmapMenuItem menuButton = null;
    private BitmapMenuItem backButton = null;

    /**
     * True when the panel is slid out of view except for its toggle. The constructor reads it from
     * preferences with a default of true, and every toggle writes it back.
     */
    private boolean hidden = true;
    /**
     * Time of the last toggle in milliseconds. It is non-zero only while the 250 ms slide in
     * drawOverlay runs, and drawOverlay resets it to 0 when the slide ends.
     */
    private long lastToggleTime = 0;

    /**
     * Panel geometry, fixed at construction: a 3x3 grid of square buttons with side buttonSize,
     * plus the toggle, whose width keeps the toggle bitmap's aspect ratio.
     */
    private final float buttonSize;
    private final float buttonWidth;
    private final float buttonHeight;
    private final float gap;
    private final float totalWidth;
    private final float totalHeight;


    public RemoteControlOverlay(OsdView view) {
        super(view, 3, 0, 0, 0, 0, ThemeResources.backgroundColor,
              0, ThemeResources.frameColor);

        if (OsdView.isRtlLayout) {
            onBitmap = ThemeResources.getIcon(2401);
            offBitmap = ThemeResources.getIcon(2400);
        } else {
            onBitmap = ThemeResources.getIcon(2400);
            offBitmap = ThemeResources.getIcon(2401);
        }

        // Example: cellUnit 0.04 gives buttonSize 0.06 and gap 0.006. A toggle bitmap 50 px wide
        // and 100 px high gives buttonWidth 0.03, so totalWidth = 0.18 + 0.012 + 0.03 = 0.222 and
        // totalHeight = 0.192.
        buttonSize = OsdView.cellUnit * 1.5f;

        // Only onBitmap sets the width; the same bounds are kept when the toggle later shows
        // offBitmap.
        buttonWidth = buttonSize * onBitmap.getWidth() / onBitmap.getHeight();
        buttonHeight = buttonSize;
        gap = buttonSize * 0.1f;
        totalWidth = buttonSize * 3 + gap * 2 + buttonWidth;
        totalHeight = buttonSize * 3 + gap * 2;

        hidden = MainActivity.preferences.getBoolean("pref_key_remote_control_hidden", true);

        initButtons();
    }


    private void initButtons() {
        setFocusColor(ThemeResources.focusColor);
        setSelectable(false);
        setFloating(true);
        setTouchable(true);
        setVisible(true);
        setMargins(new float[] {0.004f,0.004f,0.004f,0.004f});

        // The toggle has no background, so only its bitmap shows, and its first image follows the
        // hidden flag restored from preferences.
        toggleButton = new BitmapMenuItem();
        toggleButton.bitmap = (hidden ? onBitmap : offBitmap);
        toggleButton.scaleMode = 1;
        toggleButton.backgroundColor = 0;

        upButton = new BitmapMenuItem();
        upButton.bitmap = ThemeResources.getIcon(2402);
        upButton.scaleMode = 1;
        upButton.backgroundColor = ThemeResources.buttonColor;

        downButton = new BitmapMenuItem();
        downButton.bitmap = ThemeResources.getIcon(2403);
        downButton.scaleMode = 1;
        downButton.backgroundColor = ThemeResources.buttonColor;

        leftButton = new BitmapMenuItem();
        leftButton.bitmap = ThemeResources.getIcon(2404);
        leftButton.scaleMode = 1;
        leftButton.backgroundColor = ThemeResources.buttonColor;

        rightButton = new BitmapMenuItem();
        rightButton.bitmap = ThemeResources.getIcon(2405);
        rightButton.scaleMode = 1;
        rightButton.backgroundColor = ThemeResources.buttonColor;

        okButton = new BitmapMenuItem();
        okButton.bitmap = ThemeResources.getIcon(2406);
        okButton.scaleMode = 1;
        okButton.backgroundColor = ThemeResources.buttonColor;

        // The four buttons from here on sit at the grid corners in both layouts. They stay
        // transparent until pressed, while the arrow and OK buttons keep a filled buttonColor
        // background.
        rewindButton = new BitmapMenuItem();
        rewindButton.bitmap = ThemeResources.getIcon(2407);
        rewindButton.scaleMode = 1;
        rewindButton.backgroundColor = 0;
        rewindButton.pressedColor = ThemeResources.buttonColor;

        fastForwardButton = new BitmapMenuItem();
        fastForwardButton.bitmap = ThemeResources.getIcon(2408);
        fastForwardButton.scaleMode = 1;
        fastForwardButton.backgroundColor = 0;
        fastForwardButton.pressedColor = ThemeResources.buttonColor;

        menuButton = new BitmapMenuItem();
        menuButton.bitmap = ThemeResources.getIcon(2409);
        menuButton.scaleMode = 1;
        menuButton.backgroundColor = 0;
        menuButton.pressedColor = ThemeResources.buttonColor;

        backButton = new BitmapMenuItem();
        backButton.bitmap = ThemeResources.getIcon(2410);
        backButton.scaleMode = 1;
        backButton.backgroundColor = 0;
        backButton.pressedColor = ThemeResources.buttonColor;

        // The order of the list fixes the item index that draw dispatches on. Index 0 is
        // the toggle and indexes 1 to 9 are the remote buttons, so reordering the list changes
        // which action each button fires.
        ArrayList<ListItem> items = new ArrayList<>(10);
        items.add(toggleButton);
        items.add(upButton);
        items.add(downButton);
        items.add(leftButton);
        items.add(rightButton);
        items.add(okButton);
        items.add(rewindButton);
        items.add(fastForwardButton);
        items.add(menuButton);
        items.add(backButton);
        setItems(items);
    }


    /**
     * Flips the panel state and starts the slide by stamping lastToggleTime; the bitmap swap waits
     * until drawOverlay finishes the animation. SharedPreferences.apply queues the write in the
     * background rather than blocking the caller as commit would.
     */
    private void toggleHidden() {
        hidden = !hidden;
        lastToggleTime = System.currentTimeMillis();

        SharedPreferences.Editor editor = MainActivity.preferences.edit();
        editor.putBoolean("pref_key_remote_control_hidden", hidden);
        editor.apply();
    }


    @Override
    public int[] draw(Canvas canvas) {
        // Clears the shared touch region before the base list handles touches. drawOverlay sets
        // the region again to the panel bounds while the overlay is visible.
        TouchState.resetRegion();

        // ret[0] is compared against the item indexes set up in initButtons. Any other value, such
        // as a negative one, falls through with no action.
        int[] ret = super.draw(canvas);
        if (ret != null) {
            if (ret[0] == 0) {
                toggleHidden();
            } else if (ret[0] == 1) {
                osd.moveUp(false, 0);
            } else if (ret[0] == 2) {
                osd.moveDown(false, 0);
            } else if (ret[0] == 3) {
                osd.moveLeft(0, false);
            } else if (ret[0] == 4) {
                osd.moveRight(0, false);
            } else if (ret[0] == 5) {
                osd.selectCurrent(0);
            } else if (ret[0] == 6) {
                osd.onRewind();
            } else if (ret[0] == 7) {
                osd.onFastForward();
            } else if (ret[0] == 8) {
                osd.showMenu(false);
            } else if (ret[0] == 9) {
                osd.goBack();
            }
        }
        return ret;
    }


    @Override
    public void layoutChildren() {
        // In RTL the toggle sits at the right end of the panel and the grid starts one gap in from
        // the left edge. The top row is back, up, menu; the middle row is left, OK, right; the
        // bottom row is fast-forward, down, rewind. The corner buttons mirror the LTR order while
        // the arrows keep their directions.
        if (OsdView.isRtlLayout) {
            /// toggle button
            float itemWidth = buttonWidth;
            float itemHeight = buttonHeight;
            // boundX + 2*gap + 3*buttonSize puts the toggle's right edge exactly at boundX +
            // totalWidth. Only this part stays on screen when drawOverlay slides the hidden panel
            // off to the left.
            float itemX = boundX + gap * 2 + buttonSize * 3;
            // The toggle is centred vertically in the panel: with the example sizes it sits (0.192
            // - 0.06) / 2 = 0.066 below boundY.
            float itemY = boundY + (totalHeight - itemHeight) / 2;
            toggleButton.setBounds(itemX, itemY, itemWidth, itemHeight);

            /// up button
            itemWidth = buttonSize;
            itemHeight = buttonSize;
            itemX = boundX + gap + buttonSize;
            itemY = boundY + gap;
            upButton.setBounds(itemX, itemY, itemWidth, itemHeight);

            /// down button
            itemWidth = buttonSize;
            itemHeight = buttonSize;
            itemX = boundX + gap + buttonSize;
            itemY = boundY + gap + buttonSize * 2;
            downButton.setBounds(itemX, itemY, itemWidth, itemHeight);

            /// left button
            itemWidth = buttonSize;
            itemHeight = buttonSize;
            itemX = boundX + gap;
            itemY = boundY + gap + buttonSize;
            leftButton.setBounds(itemX, itemY, itemWidth, itemHeight);

            /// right button
            itemWidth = buttonSize;
            itemHeight = buttonSize;
            itemX = boundX + gap + buttonSize * 2;
            itemY = boundY + gap + buttonSize;
            rightButton.setBounds(itemX, itemY, itemWidth, itemHeight);

            /// ok button
            itemWidth = buttonSize;
            itemHeight = buttonSize;
            itemX = boundX + gap + buttonSize;
            itemY = boundY + gap + buttonSize;
            okButton.setBounds(itemX, itemY, itemWidth, itemHeight);

            /// rewind button
            itemWidth = buttonSize;
            itemHeight = buttonSize;
            itemX = boundX + gap + buttonSize * 2;
            itemY = boundY + gap + buttonSize * 2;
            rewindButton.setBounds(itemX, itemY, itemWidth, itemHeight);

            /// fast-forward button
            itemWidth = buttonSize;
            itemHeight = buttonSize;
            itemX = boundX + gap;
            itemY = boundY + gap + buttonSize * 2;
            fastForwardButton.setBounds(itemX, itemY, itemWidth, itemHeight);

            /// menu button
            itemWidth = buttonSize;
            itemHeight = buttonSize;
            itemX = boundX + gap + buttonSize * 2;
            itemY = boundY + gap;
            menuButton.setBounds(itemX, itemY, itemWidth, itemHeight);

            /// back button
            itemWidth = buttonSize;
            itemHeight = buttonSize;
            itemX = boundX + gap;
            itemY = boundY + gap;
            backButton.setBounds(itemX, itemY, itemWidth, itemHeight);
        } else {
            /// toggle button
            float itemWidth = buttonWidth;
            float itemHeight = buttonHeight;
            // In LTR the toggle is at the left edge and the grid starts one gap to its right. The
            // top row is menu, up, back; the middle row is left, OK, right; the bottom row is
            // rewind, down, fast-forward.
            float itemX = boundX;
            float itemY = boundY + (totalHeight - itemHeight) / 2;
            toggleButton.setBounds(itemX, itemY, itemWidth, itemHeight);

            /// up button
            itemWidth = buttonSize;
            itemHeight = buttonSize;
            itemX = boundX + buttonWidth + gap + buttonSize;
            itemY = boundY + gap;
            upButton.setBounds(itemX, itemY, itemWidth, itemHeight);

            /// down button
            itemWidth = buttonSize;
            itemHeight = buttonSize;
            itemX = boundX + buttonWidth + gap + buttonSize;
            itemY = boundY + gap + buttonSize * 2;
            downButton.setBounds(itemX, itemY, itemWidth, itemHeight);

            /// left button
            itemWidth = buttonSize;
            itemHeight = buttonSize;
            itemX = boundX + buttonWidth + gap;
            itemY = boundY + gap + buttonSize;
            leftButton.setBounds(itemX, itemY, itemWidth, itemHeight);

            /// right button
            itemWidth = buttonSize;
            itemHeight = buttonSize;
            itemX = boundX + buttonWidth + gap + buttonSize * 2;
            itemY = boundY + gap + buttonSize;
            rightButton.setBounds(itemX, itemY, itemWidth, itemHeight);

            /// ok button
            itemWidth = buttonSize;
            itemHeight = buttonSize;
            itemX = boundX + buttonWidth + gap + buttonSize;
            itemY = boundY + gap + buttonSize;
            okButton.setBounds(itemX, itemY, itemWidth, itemHeight);

            /// rewind button
            itemWidth = buttonSize;
            itemHeight = buttonSize;
            itemX = boundX + buttonWidth + gap;
            itemY = boundY + gap + buttonSize * 2;
            rewindButton.setBounds(itemX, itemY, itemWidth, itemHeight);

            /// fast-forward button
            itemWidth = buttonSize;
            itemHeight = buttonSize;
            itemX = boundX + buttonWidth + gap + buttonSize * 2;
            itemY = boundY + gap + buttonSize * 2;
            fastForwardButton.setBounds(itemX, itemY, itemWidth, itemHeight);

            /// menu button
            itemWidth = buttonSize;
            itemHeight = buttonSize;
            itemX = boundX + buttonWidth + gap;
            itemY = boundY + gap;
            menuButton.setBounds(itemX, itemY, itemWidth, itemHeight);

            /// back button
            itemWidth = buttonSize;
            itemHeight = buttonSize;
            itemX = boundX + buttonWidth + gap + buttonSize * 2;
            itemY = boundY + gap;
            backButton.setBounds(itemX, itemY, itemWidth, itemHeight);
        }
    }


    /**
     * Computes the panel bounds for the current animation step and publishes them as the touch
     * region. When the overlay is invisible it only clears the region.
     */
    public void drawOverlay(Canvas canvas) {
        if (!isVisible()) {
            TouchState.resetRegion();
        } else {
            // Canvas width over height, used below as the x position of the right screen edge; for
            // example, 1920x1080 gives 1.7778.
            float s = canvas.getWidth() / (float) canvas.getHeight();

            float f = 1.0f;

            // apply animating
            if (lastToggleTime != 0) {
                // Animation progress over 250 ms: 125 ms after a toggle gives f = 0.5. A negative
                // value, from the clock moving back, or a value past 1 ends the animation.
                f = (System.currentTimeMillis() - lastToggleTime) / 250f;
                if (f < 0 || f > 1.0f) {
                    f = 1.0f;
                    lastToggleTime = 0;
                }
            }

            // check button image
            if (f >= 1.0f && ((hidden && toggleButton.bitmap != onBitmap) || (!hidden && toggleButton.bitmap != offBitmap))) {
                toggleButton.bitmap = (hidden ? onBitmap : offBitmap);
                toggleButton.update();
            }

            // layout button
            if (OsdView.isRtlLayout) {
                // f now measures how far the panel is out: after hiding it counts down from 1 to
                // 0, after showing it counts up from 0 to 1. At 0 the panel's x is -(totalWidth -
                // buttonWidth), which leaves only the right-end toggle visible at the left edge;
                // at 1 x is 0.
                f = hidden ? 1.0f - f : f;
                setBounds((totalWidth - buttonWidth) * f - (totalWidth - buttonWidth),
                        (1.0f - totalHeight) / 2, totalWidth, totalHeight);
            } else {
                // At f = 0 x is s - buttonWidth, so only the left-end toggle shows at the right
                // edge; at f = 1 x is s - totalWidth. With s = 1.7778 and the example sizes this
                // gives 1.7478 hidden, 1.5558 shown and 1.6518 halfway, and the y value centres
                // the panel vertically.
                f = hidden ? 1.0f - f : f;
                setBounds(s - (totalWidth - buttonWidth) * f - buttonWidth, (1.0f - totalHeight) / 2,
                        totalWidth, totalHeight);
            }

            // update touch region
            {
                // The bounds are converted to pixels, with x and width scaled by canvas height or
                // width according to the inherited RelativeToHeight flags, so the touch region
                // follows the panel as it slides.
                float width = xRelativeToHeight ? canvas.getHeight() : canvas.getWidth();
                float x1 = boundX * width;
                float y1 = boundY * canvas.getHeight();
                float x2 = x1 + (widthRelativeToHeight ? canvas.getHeight() : canvas.getWidth()) * boundWidth;
                float y2 = y1 + boundHeight * canvas.getHeight();
                TouchState.setRegion(x1, y1, x2, y2);
            }
        }
    }

}
