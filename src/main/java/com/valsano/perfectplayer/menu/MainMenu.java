/*
 * Builds and draws a horizontal row of six icon buttons over the player and runs the action tied
 * to each one. The same class serves a top-level row (parent null) and a child row whose menu
 * hiding follows its parent's focus. initItems picks the icon set and paddings and should run
 * before layoutItem, because it sets the spacing unit that layoutItem uses. drawItem fades in a
 * dark backdrop for the focused top-level row, keeps the first icon in step with the play state,
 * passes presses to press, and on a child row can draw a progress bar after the last icon. The
 * position of each item in the list decides which action press runs for it.
 */
package com.valsano.perfectplayer.menu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.ThemeResources;
import com.valsano.perfectplayer.marquee.BaseList;
import com.valsano.perfectplayer.marquee.ListItem;
import com.valsano.perfectplayer.overlay.BitmapMenuItem;
import com.valsano.perfectplayer.player.PlayerController;

import java.util.ArrayList;

/**
 * Main menu to display bottom of the player.
 */
public class MainMenu extends BaseList {
    /**
     * OFF bitmap.
     */
    private Bitmap offBitmap = null;

    /**
     * ON bitmap.
     */
    private Bitmap onBitmap = null;

    /**
     * Player controller.
     */
    private PlayerController player = null;

    /**
     * Start time of the background fade-in, 0 when it's finished, -1 when it's disabled.
     */
    private long pressTime = -1;

    /**
     * Parent menu.
     */
    private MainMenu parent = null;

    /**
     * Extra spacing of the items, derived from the item size.
     */
    private float sizeUnit = 0;

    /**
     * Initializes the menu.
     *
     * @param osd           OSD view.
     * @param player        Player controller.
     * @param x             Position X of the menu.
     * @param y             Position Y of the menu.
     * @param width         Width of the menu.
     * @param height        Height of the menu.
     * @param sizeUnit      Size unit passed to the list.
     */
    public MainMenu(OsdView osd, PlayerController player, float x, float y, float width, float height, int sizeUnit) {
        // The int sizeUnit goes only to the list; the float sizeUnit field stays zero until
        // initItems computes it.
        super(osd, 2, x, y, width, height, ThemeResources.menuBackgroundColor, sizeUnit, ThemeResources.listSelectionColor);
        this.player = player;
    }

    /**
     * Layout items in the horizontal line.
     *
     * @param y                 Y position of the items.
     * @param size              Size of the items.
     * @param absoluteWidth     Absolute menu width.
     */
    public void layoutItem(float y, float size, float absoluteWidth) {
        // The row is six items of size plus sizeUnit each, centered in absoluteWidth: with size
        // 0.1, sizeUnit 0.0035 and absoluteWidth 1.0, width is 0.621 and left is 0.1895. Called
        // before initItems, sizeUnit is still 0 and the width is size times six.
        setBounds((absoluteWidth-(sizeUnit+size)*6) / 2, y, (sizeUnit+size)*6, size);
    }

    /**
     * Set start time of the background fade-in.
     *
     * @param time      Start time.
     */
    public void setPressTime(long time) {
        // A positive value restarts the fade at that time, 0 draws the backdrop at full strength,
        // and a negative value turns it off.
        pressTime = time;
    }

    /**
     * Initializes items.
     *
     * @param parent    Parent menu, or null if it's a parent menu.
     * @param size      Item size.
     */
    public void initItems(MainMenu parent, float size) {
        // A null parent selects the top-level icon set, the sizeUnit-based paddings and the
        // backdrop fade. With a parent, menu hiding in press follows the parent's focus instead.
        this.parent = parent;

        // Set item spacing and centered
        setSpacing(ThemeResources.menuItemSpacing);
        setHorizontal(true);
        setCentered(true);

        // Each icon comes in a pair, one for the top-level row and one for the child row.
        // offBitmap and onBitmap are kept in fields so drawItem can swap the first item between
        // them.
        offBitmap = parent==null ? ThemeResources.getIcon(2301) : ThemeResources.getIcon(2300);
        onBitmap = parent==null ? ThemeResources.getIcon(2303) : ThemeResources.getIcon(2302);
        Bitmap playBitmap = parent==null ? ThemeResources.getIcon(2305) : ThemeResources.getIcon(2304);
        Bitmap screenBitmap = parent==null ? ThemeResources.getIcon(2307) : ThemeResources.getIcon(2306);
        Bitmap volumeBitmap = parent==null ? ThemeResources.getIcon(2309) : ThemeResources.getIcon(2308);
        Bitmap syncBitmap = parent==null ? ThemeResources.getIcon(2311) : ThemeResources.getIcon(2310);
        // The sizeUnit field is still zero here. It is computed on the next line, before any
        // padding is built from it.
        Bitmap settingsBitmap = parent==null ? ThemeResources.getIcon(2313) : ThemeResources.getIcon(2312);

        // Initialize sizeUnit first
        sizeUnit = 0.035f * size;

        // Initialize menu items
        BitmapMenuItem mute = new BitmapMenuItem();
        mute.bitmap = offBitmap;
        mute.scaleMode = 1;
        if (parent==null) {
            // paddings[1] is the left extra space used by layoutChildren. The first item gets half
            // a unit: with size 0.1 that is 0.00175, while the later items get 0.0035 each.
            mute.paddings = new float[]{0, sizeUnit/2, 0, 0};
        } else {
            mute.paddings = new float[]{0, 0.005f, 0, 0};
        }
        mute.tintColor = ThemeResources.menuIconTint;

        BitmapMenuItem play = new BitmapMenuItem();
        play.bitmap = playBitmap;
        play.scaleMode = 1;
        if (parent==null) {
            play.paddings = new float[]{0, sizeUnit, 0, 0};
        } else {
            play.paddings = new float[]{0, 0.001f, 0, 0};
        }
        play.tintColor = ThemeResources.menuIconTint;

        BitmapMenuItem panel = new BitmapMenuItem();
        panel.bitmap = screenBitmap;
        panel.scaleMode = 1;
        if (parent==null) {
            panel.paddings = new float[]{0, sizeUnit, 0, 0};
        } else {
            panel.paddings = new float[]{0, 0.001f, 0, 0};
        }
        panel.tintColor = ThemeResources.menuIconTint;

        BitmapMenuItem volume = new BitmapMenuItem();
        volume.bitmap = volumeBitmap;
        volume.scaleMode = 1;
        if (parent==null) {
            volume.paddings = new float[]{0, sizeUnit, 0, 0};
        } else {
            volume.paddings = new float[]{0, 0.001f, 0, 0};
        }
        volume.tintColor = ThemeResources.menuIconTint;

        BitmapMenuItem sync = new BitmapMenuItem();
        sync.bitmap = syncBitmap;
        sync.scaleMode = 1;
        if (parent==null) {
            sync.paddings = new float[]{0, sizeUnit, 0, 0};
        } else {
            sync.paddings = new float[]{0, 0.001f, 0, 0};
        }
        sync.tintColor = ThemeResources.menuIconTint;

        BitmapMenuItem settings = new BitmapMenuItem();
        settings.bitmap = settingsBitmap;
        settings.scaleMode = 1;
        if (parent==null) {
            settings.paddings = new float[]{0, sizeUnit, 0, 0};
        } else {
            settings.paddings = new float[]{0, 0.001f, 0, 0};
        }
        settings.tintColor = ThemeResources.menuIconTint;

        // The order of this list is the contract with press: index 0 toggles mute, 1 stops the
        // player, 2 shows the volume bar, 3 selects the next audio track, 4 syncs and 5 opens
        // settings or the exit prompt. drawItem also treats index 0 as the play-state icon.
        ArrayList<ListItem> items = new ArrayList<>(6);
        items.add(mute);
        items.add(play);
        items.add(panel);
        items.add(volume);
        items.add(sync);
        items.add(settings);
        setItems(items);

        // Places the new items at once instead of waiting for the next bounds change.
        layoutChildren();
    }

    @Override
    public boolean setBounds(float l, float t, float w, float h) {
        boolean changed = super.setBounds(l, t, w, h);

        // Items are placed again only when the bounds really moved, so repeated calls with the
        // same bounds cost nothing.
        if (changed) {
            layoutChildren();
        }

        return changed;
    }

    @Override
    public int[] draw(Canvas canvas) {
        // Draws without a progress bar; only a child row given an extraItem through drawItem shows
        // one.
        return drawItem(canvas, null);
    }

    public int[] drawItem(Canvas canvas, OsdOverlay extraItem) {
        // Dim the background while focused, fading in from the press time
        if (parent==null && isFocused() && pressTime>=0) {
            // The fade runs for 400 ms. After 200 ms alpha is 0.5, so the backdrop alpha is
            // round(0.5 × 0.75 × 255) = 96; the maximum is 191.
            float alpha = 1.0f;

            if (pressTime>0) {
                alpha = (float)(System.currentTimeMillis() - pressTime) / 400.0f;
                if (alpha<0) {
                    alpha = 0;
                } else if (alpha>1) {
                    // Fade-in finished
                    alpha = 1;
                    // Setting pressTime to 0 skips the timing on later frames and keeps the
                    // backdrop at full strength until the selection changes.
                    pressTime = 0;
                }
            }

            canvas.drawColor(Color.argb(Math.round(alpha * 0.75f * 255), 0, 0, 0));
        }

        // Change mute bitmap according to buffering state
        if (items!=null) {
            // The first icon shows onBitmap only while the player is active and not paused.
            // update() runs only when the bitmap actually changes.
            if (player.isActive() && !player.isPaused()) {
                // Show ON bitmap
                if (((BitmapMenuItem) items.get(0)).bitmap!=onBitmap) {
                    ((BitmapMenuItem) items.get(0)).bitmap = onBitmap;
                    ((BitmapMenuItem) items.get(0)).update();
                }
            } else {
                if (((BitmapMenuItem) items.get(0)).bitmap!=offBitmap) {
                    ((BitmapMenuItem) items.get(0)).bitmap = offBitmap;
                    ((BitmapMenuItem) items.get(0)).update();
                }
            }
        }

        int[] pressed = super.draw(canvas);
        if (pressed!=null) {
            if (pressed[0]>=0) {
                handlePress(pressed[0]);
            }
            // handlePress runs first with the list's own handling, then press runs the action for
            // that index.
            press(pressed);
        }

        // The bar is drawn only on a focused child row, and only while extraItem is not showing.
        // It sits beside the last item.
        if (parent!=null && extraItem!=null &&
                isFocused() && !extraItem.isShowing()) {
            float[] bounds = items.get(items.size()-1).getBounds();
            // Bar height is fixed; top centers it in the row. With boundY 0.9 and boundHeight
            // 0.08, top is 0.927.
            float height = 0.025999999f;

            if (OsdView.isRtlLayout) {
                if (items.get(items.size() - 1).scalesX()) {
                    // When the item reports scalesX, its x bound is multiplied by height/width,
                    // matching the offsets below, which are scaled the same way.
                    bounds[0] = bounds[0] * canvas.getHeight() / canvas.getWidth();
                }

                float marginX = 0.012f * (float) canvas.getHeight() / (float) canvas.getWidth();
                float top = boundY + (boundHeight - height) / 2;
                // In right-to-left layout the bar starts at marginX and ends 0.020 units (scaled)
                // before the left edge of the last item.
                float right = bounds[0] - 0.020f * (float) canvas.getHeight() / (float) canvas.getWidth();
                extraItem.drawProgress(canvas, marginX, top, right, height, true, alpha);
            } else {
                if (items.get(items.size() - 1).scalesX()) {
                    bounds[0] = bounds[0] * canvas.getHeight() / canvas.getWidth();
                }

                float left = bounds[0] + 0.008f * (float) canvas.getHeight() / (float) canvas.getWidth();
                if (items.get(items.size() - 1).scalesWidth()) {
                    bounds[2] = bounds[2] * canvas.getHeight() / canvas.getWidth();
                }

                float top = boundY + (boundHeight - height) / 2;
                float right = boundWidth * (float) canvas.getHeight() / (float) canvas.getWidth();
                // In left-to-right layout the bar starts after the last item plus a 0.008 gap. The
                // third value passed is the row width, scaled, minus that start and a 0.012
                // margin.
                extraItem.drawProgress(canvas, left + bounds[2], top, (right - (bounds[2] + left + 0.012f * (float) canvas.getHeight() / (float) canvas.getWidth())), height, true, alpha);
            }
        }

        return pressed;
    }

    /**
     * Carries out the action of item pressed[0]: a tap on it, or OK on the selected item.
     */
    public void press(int[] pressed) {
        // Every branch hides the menus before its action, but only when the row that owns the
        // focus is focused: this row if top-level, else the parent.
        if (pressed[0]==0) {
            if (parent == null) {
                if (isFocused()) {
                    osd.hideMenus();
                }
            } else {
                if (parent.isFocused()) {
                    osd.hideMenus();
                }
            }

            osd.toggleMute();
        } else if (pressed[0]==1) {
            if (parent==null) {
                if (isFocused()) {
                    osd.hideMenus();
                }
            } else {
                if (parent.isFocused()) {
                    osd.hideMenus();
                }
            }

            player.stop();
        } else if (pressed[0]==2) {
            if (parent==null) {
                if (isFocused()) {
                    osd.hideMenus();
                }
            } else {
                if (parent.isFocused()) {
                    osd.hideMenus();
                }
            }

            osd.showVolumeBar();
        } else if (pressed[0]==3) {
            // Audio-track switching hides the menus only while the player is active; otherwise the
            // menus stay up while the next track is selected.
            if (player.isActive()) {
                if (parent == null) {
                    if (isFocused()) {
                        osd.hideMenus();
                    }
                } else {
                    if (parent.isFocused()) {
                        osd.hideMenus();
                    }
                }
            }

            osd.selectNextAudioTrack();
        } else if (pressed[0]==4) {
            if (parent == null) {
                if (isFocused()) {
                    osd.hideMenus();
                }
            } else {
                if (parent.isFocused()) {
                    osd.hideMenus();
                }
            }

            osd.syncData(false);
        } else if (pressed[0]==5) {
            if (parent == null) {
                if (isFocused()) {
                    osd.hideMenus();
                }
            } else {
                if (parent.isFocused()) {
                    osd.hideMenus();
                }
            }

            // The preference can turn the top-level settings button into an exit prompt. A child
            // row always opens settings.
            if (parent==null && MainActivity.preferences.getBoolean("pref_key_exit_insteadof_settings", false)) {
                osd.showExitPrompt();
            } else {
                osd.showSettings(false);
            }
        }
    }

    @Override
    public void layoutChildren() {
        // Every item is cast to BitmapMenuItem, so this holds only for item lists built like the
        // one in initItems.
        if (items!=null) {
            // Manage each child individually
            float padding = 0;
            for (int i=0; i<items.size(); i++) {
                if (OsdView.isRtlLayout) {
                    // Right-to-left mirrors the same offsets from the right edge, subtracting one
                    // extra itemSpacing so each item ends where its left-to-right twin would
                    // start.
                    items.get(i).setBounds(boundWidth + boundX - (((BitmapMenuItem) items.get(i)).paddings[1] + (itemSpacing * (i + 1) + padding)), boundY, ((BitmapMenuItem) items.get(i)).paddings[3] + itemSpacing, itemSize);
                } else {
                    // x is boundX + itemSpacing×i + the padding of all earlier items + this item's
                    // left padding. For a top-level row with spacing s and unit u, item 0 is at
                    // boundX + u/2 and item 1 at boundX + s + 1.5u.
                    items.get(i).setBounds(boundX + itemSpacing * i + padding + ((BitmapMenuItem) items.get(i)).paddings[1], boundY, ((BitmapMenuItem) items.get(i)).paddings[3] + itemSpacing, itemSize);
                }
                // The padding runs up the left and right paddings of items already placed, so
                // later items shift by the sum of all earlier paddings.
                padding += ((BitmapMenuItem) items.get(i)).paddings[1] + ((BitmapMenuItem) items.get(i)).paddings[3];
            }
        }
    }

    @Override
    public void onSelectionChanged(int index) {
        super.onSelectionChanged(index);

        if (parent==null) {
            // Selecting an item on the top-level row restarts the backdrop fade from now. Clearing
            // the selection (negative index) turns the backdrop off.
            if (index>=0) {
                pressTime = System.currentTimeMillis();
            } else {
                pressTime = -1;
            }
        } else {
            // A child row never draws the backdrop, so its fade is always off.
            pressTime = -1;
        }
    }
}
