package com.valsano.perfectplayer;

import android.content.Context;
import android.view.View;

import com.valsano.perfectplayer.custom.Channel;

/**
 * The main view, drawn over the video: it draws the on-screen display.
 */
public class OsdView extends View {
    // Layout: right-to-left text, the clock's format, the OSD size (0..2) and its scale factors,
    // the slider's size, list row heights (fractions of the screen height), and the info panel
    // (left and width as fractions of the width, top and icon size of the height).
    public static boolean isRtlLayout = false;
    public static boolean isTimeFormat24h = true;
    public static int layoutMode = 0;
    public static float[] scaleFactors = { 1f, 1.15f, 1.3f };
    public static float[] sizeScales = { 0.85f, 1f, 1.15f };
    public static int sizeIndex = 1;
    public static float cellUnit = 0.065f;
    public static float rowUnit = 0.07f;
    public static boolean iconHidden = false;
    public static float iconSize = 0.16f;
    public static float panelLeft = 0.05f;
    public static float panelTop = 0.75f;
    public static float panelWidth = 0.9f;

    /** When the PIN was last entered right (ms), so that it is not asked again for a while. */
    public static long lastPinTime = 0;

    public OsdView(Context context) {
        super(context);
    }

    // ---- What the menus and overlays ask of the main view (menu/). The main-screen issue routes
    // each to the focused menu, the channel list or the player; until then they do nothing.

    /** The OK key (a tap on a row that is already selected does it too). */
    public void selectCurrent(int repeat) {
    }

    /** The up key (repeat: held down; count: steps). */
    public void moveUp(boolean repeat, int count) {
    }

    public void moveDown(boolean repeat, int count) {
    }

    /** The left key (count: steps; repeat: held down). */
    public void moveLeft(int count, boolean repeat) {
    }

    public void moveRight(int count, boolean repeat) {
    }

    /** Shows (true) or hides the menu a browser belongs to. */
    public void showMenuFor(boolean show) {
    }

    /** The remote's menu key. */
    public void showMenu(boolean show) {
    }

    /** The back key. */
    public void goBack() {
    }

    /** The fast-forward key. */
    public void onFastForward() {
    }

    public void nextChannel() {
    }

    public void prevChannel() {
    }

    public void setFullscreen(boolean fullscreen) {
    }

    /** Plays channel (a search result). */
    public void playChannel(Channel channel) {
    }

    /** Moves the channel being edited into group (null: the group the list shows). */
    public void playLogoChannel(String group, boolean play) {
    }
}
