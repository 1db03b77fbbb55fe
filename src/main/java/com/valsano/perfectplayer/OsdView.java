package com.valsano.perfectplayer;

import android.content.Context;
import android.view.View;

import com.valsano.perfectplayer.custom.Channel;

import java.util.ArrayList;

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

    /** Opens the settings screen (MainMenu's settings item, which passes false). */
    public void showSettings(boolean flag) {
        MainActivity.instance.showSettings();
    }

    // ---- What the data updater (DataUpdater) hands on; the main screen draws from these fields.

    /** The channels and the VOD playlists' channels (null: none), as last set. */
    ArrayList<Channel> channels = null;
    ArrayList<Channel> channelsVOD = null;
    /** The flags that came with the last channel list (keepProgress: set in the assign modes). */
    boolean notifyChannels = false;
    boolean keepProgress = false;
    /** The last message: caption, text, icon and how long it shows (ms). */
    String toastCaption = null;
    String toastMessage = null;
    int toastIcon = 0;
    int toastTimeout = 0;
    /** The splash: raised at start, its progress (0..100) and whether it shows. */
    boolean splashStart = false;
    int splashProgress = 0;
    boolean splashVisible = false;
    /** Whether a menu is open (the menus set it); the updater's idle reload waits while one is. */
    boolean menuVisible = false;
    /** The settings changed the remote control or the clock: the menus are to be rebuilt. */
    boolean remoteChanged = false;
    boolean clockChanged = false;
    boolean transportVisible = true;
    boolean volumeBarVisible = true;
    /** The channel that the updater loaded alone, with its whole EPG. */
    Channel pinChannel = null;
    /** The logo files changed: the channel list is to be drawn again. */
    boolean channelListChanged = false;
    /** The updater has stopped. */
    boolean updaterStopped = false;

    public void setChannels(ArrayList<Channel> channels, boolean notify, boolean keepProgress) {
        this.channels = channels;
        notifyChannels = notify;
        this.keepProgress = keepProgress;
        invalidate();
    }

    public void setChannelsVOD(ArrayList<Channel> channels) {
        channelsVOD = channels;
        invalidate();
    }

    public void showToast(String caption, String message, int icon, int timeout) {
        toastCaption = caption;
        toastMessage = message;
        toastIcon = icon;
        toastTimeout = timeout;
        invalidate();
    }

    /** Called on the thread that makes the updater, before it runs. */
    public void setSplashStart(boolean start) {
        splashStart = start;
        postInvalidate();
    }

    public void setSplashVisible(int progress, boolean visible) {
        splashProgress = progress;
        splashVisible = visible;
        invalidate();
    }

    public boolean isMenuVisible() {
        return menuVisible;
    }

    /** Called from the settings when they close. */
    public void refreshMenus(boolean remoteChanged, boolean clockChanged) {
        this.remoteChanged |= remoteChanged;
        this.clockChanged |= clockChanged;
        postInvalidate();
    }

    public void hideTransport() {
        transportVisible = false;
        invalidate();
    }

    public void hideVolumeBar() {
        volumeBarVisible = false;
        invalidate();
    }

    public void showPinPrompt(Channel channel) {
        pinChannel = channel;
        invalidate();
    }

    public void resetChannelList() {
        channelListChanged = true;
        invalidate();
    }

    public void onMenuExit() {
        updaterStopped = true;
        invalidate();
    }
}
