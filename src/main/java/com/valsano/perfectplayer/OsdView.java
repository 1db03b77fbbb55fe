package com.valsano.perfectplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.filmes.online.thoriptvplayer.me.R;
import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.custom.ChannelCustoms;
import com.valsano.perfectplayer.marquee.BadgeView;
import com.valsano.perfectplayer.marquee.BaseList;
import com.valsano.perfectplayer.marquee.ItemListener;
import com.valsano.perfectplayer.marquee.ListItem;
import com.valsano.perfectplayer.marquee.MarqueeText;
import com.valsano.perfectplayer.marquee.Painter;
import com.valsano.perfectplayer.menu.AnimatedIcon;
import com.valsano.perfectplayer.menu.GroupMenu;
import com.valsano.perfectplayer.menu.HighlightView;
import com.valsano.perfectplayer.menu.MainMenu;
import com.valsano.perfectplayer.menu.OsdOverlay;
import com.valsano.perfectplayer.menu.ProgressOverlay;
import com.valsano.perfectplayer.menu.RemoteControlOverlay;
import com.valsano.perfectplayer.menu.SeekOffsetTracker;
import com.valsano.perfectplayer.menu.SliderControl;
import com.valsano.perfectplayer.overlay.FileItem;
import com.valsano.perfectplayer.player.PlayerCallback;
import com.valsano.perfectplayer.player.PlayerController;
import com.valsano.perfectplayer.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The main view, drawn over the video: the on-screen display. It keeps the channels that the data
 * updater hands on and lists them by group, plays them through MainActivity's player (whose
 * events it follows), and draws the info bar, the bottom menu, the volume slider, the seek offset,
 * the loader, toasts, subtitles and the touch remote. Keys come from MainActivity (onKeyDown);
 * touches are kept in TouchState, and each list uses up the touch that falls on it as it draws.
 */
public class OsdView extends View implements PlayerCallback {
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

    /** How long the volume slider and a pending seek stay (ms). */
    private static final int SLIDER_MS = 3000;
    private static final int SEEK_DELAY_MS = 1500;

    final PlayerController player;
    OsdOverlay overlay;
    final MainMenu mainMenu;
    final BaseList channelList;
    private final FileItem listHeader = new FileItem();
    final SliderControl volumeSlider = new SliderControl(0f, false);
    SeekOffsetTracker seekTracker = null;
    final ProgressOverlay splash = new ProgressOverlay(0, 0.4f, 0.6f, 0.1f, true);
    final AnimatedIcon statusIcon = new AnimatedIcon(0.93f, 0.03f, 0.06f, 0.06f, true);
    final HighlightView logoView = new HighlightView(0.46f, 0.05f, 0.2f, 0.2f);
    private ListItem logoShown = null;
    RemoteControlOverlay remote;
    /** A window over the list (a browser, the plugin window, an options menu), or null. */
    BaseList window = null;

    /** The channels (in playlist order) and the VOD playlists' channels (null: none), as last set. */
    ArrayList<Channel> channels = new ArrayList<Channel>();
    ArrayList<Channel> channelsVOD = null;
    /** The groups: 0 is every channel, then each group title in the order it first appears. */
    final ArrayList<String> groups = new ArrayList<String>();
    /** The group the list shows, and whether it shows the group folders instead. */
    int groupIndex = 0;
    boolean showingFolders = false;
    /** The channel playing (null: none, or a file), or the file's URL. */
    Channel current = null;
    String currentUrl = null;

    /** The last message: caption, text, the kind of message (the theme draws none), and until when it shows (ms). */
    String toastCaption = null;
    String toastMessage = null;
    int toastIcon = 0;
    long toastUntil = 0;
    private MarqueeText toastCaptionLabel = null;
    private MarqueeText toastMessageLabel = null;
    /** The subtitle the player shows now (null: none). */
    String subtitle = null;
    private MarqueeText subtitleLabel = null;
    /** The settings changed the remote control or the clock: they are made again at the next frame. */
    boolean remoteChanged = false;
    boolean clockChanged = false;
    /** The updater has stopped. */
    boolean updaterStopped = false;

    private final Paint paint = new Paint();
    private final RectF rect = new RectF();
    private final Runnable applySeek = new Runnable() {
        @Override
        public void run() {
            if (seekTracker != null) {
                seekTracker.applyToPlayer(player);
                seekTracker = null;
                invalidate();
            }
        }
    };

    public OsdView(Context context) {
        super(context);
        player = context instanceof MainActivity ? ((MainActivity) context).player : null;
        overlay = new OsdOverlay(player);
        mainMenu = new MainMenu(this, player, 0, 0, 0, 0, 0);
        mainMenu.setItemHeight(ThemeResources.menuItemSpacing);
        mainMenu.initItems(null, ThemeResources.menuItemSpacing);
        mainMenu.setVisible(false);
        remote = new RemoteControlOverlay(this);

        channelList = new BaseList(this, 0.03f, 0.05f, 0.42f, 0.68f, ThemeResources.listBackgroundColor, 0,
                ThemeResources.listSelectionColor);
        listHeader.textColor = ThemeResources.headerTextColor;
        listHeader.backgroundColor = ThemeResources.headerBackgroundColor;
        listHeader.alignment = 1;
        channelList.setHeader(listHeader);
        channelList.setMargins(new float[] { 0.003f, 0.006f, 0.003f, 0.006f });
        channelList.setItemHeight(0.08f);
        channelList.setCircular(true);
        channelList.setScrollable(true);
        channelList.setVisible(false);
        channelList.setItemListener(new ItemListener() {
            @Override
            public void onItemSelected(ListItem item, int index) {
            }

            @Override
            public void onClose() {
                channelList.setVisible(false);
            }
        });
        splash.setText(context.getString(R.string.app_name));
        splash.setDurations(300, 500, 300);
        statusIcon.show(0, -1);
    }

    /** A row of the channel list: the channel's logo (its first letter while none loads), number, name and programme. */
    static class ChannelRow extends FileItem {
        final Channel channel;
        private final BadgeView logo = new BadgeView(true);
        private boolean logoAsked = false;

        ChannelRow(Channel channel, boolean playing) {
            this.channel = channel;
            textColor = playing ? ThemeResources.accentTextColor : ThemeResources.itemTextColor;
            lineCount = 2;
            text = channel.number + "  " + channel.name + "\n" + (channel.currentProgramme != null
                    && channel.currentProgramme.title != null ? "{" + channel.currentProgramme.title + "}" : " ");
            if (channel.currentProgramme != null && channel.endTime > channel.startTime) {
                progress = (float) (System.currentTimeMillis() - channel.startTime) / (channel.endTime - channel.startTime);
            }
        }

        /** The logo loads once the row is first in view. */
        @Override
        public int draw(Canvas canvas, RectF clip) {
            icon = logo.getBitmap();
            int ret = super.draw(canvas, clip);
            if (ret != -1 && !logoAsked) {
                logoAsked = true;
                logo.setTexts(logoFile(channel), channel.name);
            }
            return ret;
        }

        @Override
        public void release() {
            super.release();
            logo.recycle();
        }
    }

    static String logoFile(Channel channel) {
        String dir = Utils.getLogosDir();
        return channel.logo != null && dir != null ? dir + File.separator + channel.logo : null;
    }

    // ---- The channel list

    /** The channels of group g (0: all). */
    ArrayList<Channel> channelsOf(int g) {
        if (g <= 0 || g >= groups.size()) {
            return channels;
        }
        ArrayList<Channel> list = new ArrayList<Channel>();
        for (Channel channel : channels) {
            if (groups.get(g).equals(channel.groupTitle)) {
                list.add(channel);
            }
        }
        return list;
    }

    private static boolean foldersPreferred() {
        return MainActivity.preferences.getBoolean("pref_key_show_channels_groups_as_folders", false);
    }

    /**
     * Fills the list with the group folders, or the channels of groupIndex, keeping the selected
     * channel when it is still listed, else selecting the playing one.
     */
    void fillList() {
        ListItem item = channelList.getSelectedItem();
        Channel selected = item instanceof ChannelRow ? ((ChannelRow) item).channel : null;
        fillList(selected != null && findIn(channelsOf(groupIndex), selected) != null ? selected : current);
    }

    /** The same, selecting the row of channel (when the list shows it). */
    private void fillList(Channel select) {
        channelList.release();
        ArrayList<ListItem> rows = new ArrayList<ListItem>();
        int selected = 0;
        String title;
        if (showingFolders) {
            title = getContext().getString(R.string.osd_channels_window_groups);
            for (int g = 0; g < groups.size(); g++) {
                FileItem folder = new FileItem();
                folder.text = groups.get(g);
                folder.tag = groups.get(g);
                folder.type = g;
                folder.textColor = ThemeResources.itemTextColor;
                folder.icon = ThemeResources.getIcon(1009);
                rows.add(folder);
            }
            selected = groupIndex;
        } else {
            title = groups.size() > 0 ? groups.get(groupIndex) : "";
            if (groups.size() > 1 && !foldersPreferred()) {
                title = "\u25C0  " + title + "  \u25B6";
            }
            for (Channel channel : channelsOf(groupIndex)) {
                if (channel.isSameAs(select)) {
                    selected = rows.size();
                }
                rows.add(new ChannelRow(channel, current != null && current.isSameAs(channel)));
            }
        }
        listHeader.text = title;
        channelList.setHeader(listHeader);
        channelList.setItems(rows);
        channelList.setSelectedIndex(selected);
    }

    /** The selected row's logo (loaded as the list draws), or a folder. */
    private void showLogo(ListItem item) {
        if (item == logoShown) {
            return;
        }
        logoShown = item;
        if (item instanceof ChannelRow) {
            logoView.setLabels(logoFile(((ChannelRow) item).channel), ((ChannelRow) item).channel.name);
        } else {
            logoView.setLabel(null);
            logoView.setIcon(ThemeResources.getIcon(1009));
        }
    }

    /**
     * Opens the list on the playing channel's group, or with nothing playing on the channel last
     * played (the group folders when they are preferred).
     */
    void showList() {
        Channel select = current != null ? current : lastChannel();
        if (select != null && findIn(channelsOf(groupIndex), select) == null) {
            groupIndex = 0;
        }
        showingFolders = foldersPreferred() && (select == null || showingFolders);
        fillList(select);
        channelList.setVisible(true);
    }

    private static Channel findIn(ArrayList<Channel> list, Channel channel) {
        for (Channel c : list) {
            if (c.isSameAs(channel)) {
                return c;
            }
        }
        return null;
    }

    /** The channel last played, if listed (the player keeps it in pref_key_last_channel as "number,url"). */
    Channel lastChannel() {
        String last = MainActivity.preferences.getString("pref_key_last_channel", null);
        for (Channel channel : channels) {
            if (last != null && last.equals(channel.number + "," + channel.url)) {
                return channel;
            }
        }
        return null;
    }

    /** The next (step 1) or previous (-1) group, round the ends. */
    private void switchGroup(int step) {
        if (groups.size() > 0) {
            groupIndex = (groupIndex + step + groups.size()) % groups.size();
            fillList();
        }
    }

    /** Plays the channel step (1 or -1) places on in the group the list shows, round the ends. */
    private void switchChannel(int step) {
        ArrayList<Channel> list = channelsOf(groupIndex);
        if (current != null && findIn(list, current) == null) {
            list = channels;
        }
        if (list.size() == 0) {
            return;
        }
        int index = -1;
        for (int i = 0; current != null && i < list.size(); i++) {
            if (list.get(i).isSameAs(current)) {
                index = i;
            }
        }
        playChannel(list.get(index < 0 ? 0 : (index + step + list.size()) % list.size()));
        if (channelList.isVisible() && !showingFolders) {
            fillList(current);
        }
    }

    // ---- Playback

    /** Plays a file or stream by its URL (the info bar shows its name), from where it was left. */
    public void playUrl(String url) {
        current = null;
        currentUrl = url;
        hideMenus();
        long start = player.getPlayedPosition(url.hashCode());
        player.tryPause(true);
        overlay.setPath(url, null);
        overlay.showMode(1, 0);
        player.playUrl(url, url, 0, (int) Math.max(0, start));
        invalidate();
    }

    /** Whether the stream playing has a length, so that the arrows and seek keys move in it. */
    private boolean seekable() {
        return player.isBuffering() && player.getDuration() > 0;
    }

    /** Adds a step to the seek offset (dir 1 forward, 2 back; fast: bigger steps), applied once the keys rest. */
    private void seek(int dir, boolean fast) {
        if (seekTracker == null) {
            seekTracker = new SeekOffsetTracker();
            seekTracker.setGravity(1);
        }
        seekTracker.adjust(player.getDuration() > 0 ? null : player.getStreamInfo(), dir, fast);
        removeCallbacks(applySeek);
        postDelayed(applySeek, SEEK_DELAY_MS);
        overlay.showMode(0, 0);
        invalidate();
    }

    /** The play/pause key: pauses or resumes; a stopped channel plays again. */
    private void togglePause() {
        if (player.isBuffering()) {
            player.setFullscreen(player.isSeeking());
        } else if (current != null) {
            playChannel(current);
        }
    }

    private void changeVolume(int step) {
        if (step > 0) {
            player.volumeUp();
        } else {
            player.volumeDown();
        }
        showVolumeBar();
    }

    @Override
    public void onEvent(int event, Object data) {
        switch (event) {
            case 1: // opening, buffering, seeking: the info bar stays, its icon turns
            case 6:
            case 8:
                overlay.showMode(1, 0);
                statusIcon.show(1, 0);
                break;
            case 2: // started, playing
            case 3:
                overlay.showMode(2, 0);
                statusIcon.show(0, -1);
                break;
            case 4: // paused
                overlay.showMode(3, 0);
                statusIcon.show(0, -1);
                break;
            case 0: // stopped (not when it stops to open again), ended
            case 5:
                if (!"PRE_REPLAY".equals(data)) {
                    overlay.showMode(0, 0);
                    subtitle = null;
                }
                statusIcon.show(0, -1);
                break;
            case 7:
                overlay.setIndex((Integer) data);
                break;
            case 9:
                subtitle = (String) data;
                break;
            case 11: // an error: shown until something else happens
                overlay.showMode(4, 0);
                statusIcon.show(4, 0);
                break;
            case 12: // the stream broke off: the player opens the channel again
                player.queue((Channel) data);
                break;
        }
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (player != null) {
            player.setVideoSize(w, h);
        }
    }

    // ---- Keys and touches

    /** A key from MainActivity; false when the OSD has no use for it. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean repeat = event.getRepeatCount() > 0;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                moveUp(repeat, 1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                moveDown(repeat, 1);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                moveLeft(1, repeat);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                moveRight(1, repeat);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                selectCurrent(event.getRepeatCount());
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                if (channelList.isVisible() && !mainMenu.isVisible()) {
                    if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                        channelList.pageUp();
                    } else {
                        channelList.pageDown();
                    }
                } else {
                    switchChannel(keyCode == KeyEvent.KEYCODE_PAGE_UP ? 1 : -1);
                }
                break;
            case KeyEvent.KEYCODE_CHANNEL_UP:
                nextChannel();
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                prevChannel();
                break;
            case KeyEvent.KEYCODE_MENU:
                showMenu(repeat);
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_SPACE:
                togglePause();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (!player.isBuffering() || player.isSeeking()) {
                    togglePause();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (player.isBuffering() && !player.isSeeking()) {
                    togglePause();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                player.isPlaying();
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                seek(1, repeat);
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                seek(2, repeat);
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                changeVolume(1);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                changeVolume(-1);
                break;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_MUTE:
                toggleMute();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /** Keeps the touch for the lists, which use it up as they draw (see TouchState). */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                TouchState.setDownPoint(event.getX(), event.getY());
                TouchState.setLastPoint(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                TouchState.setLastPoint(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                TouchState.setLastPoint(-1, -1);
                break;
        }
        invalidate();
        return true;
    }

    // ---- What the menus and overlays ask of the main view (menu/), and the keys it routes:
    // each goes to the bottom menu when it shows, else to the window over the list, the volume
    // slider, the channel list, and last to the channel playing.

    /** The OK key (a tap on a row that is already selected does it too). */
    public void selectCurrent(int repeat) {
        if (mainMenu.isVisible()) {
            mainMenu.press(new int[] { mainMenu.getSelectedIndex() });
        } else if (window != null && window.isVisible()) {
            return;
        } else if (volumeSlider.isActive()) {
            volumeSlider.setDuration(-1);
        } else if (channelList.isVisible()) {
            ListItem item = channelList.getSelectedItem();
            if (item instanceof ChannelRow) {
                Channel channel = ((ChannelRow) item).channel;
                if (channel.isSameAs(current) && player.isBuffering()) {
                    channelList.setVisible(false);
                } else {
                    playChannel(channel);
                    fillList();
                }
            } else if (item instanceof FileItem) {
                groupIndex = ((FileItem) item).type;
                showingFolders = false;
                fillList();
            }
        } else {
            showList();
        }
        invalidate();
    }

    /** The up key (repeat: held down; count: steps, 0 for one): up the list, or the next channel. */
    public void moveUp(boolean repeat, int count) {
        if (mainMenu.isVisible()) {
            return;
        }
        BaseList list = window != null && window.isVisible() ? window : channelList.isVisible() ? channelList : null;
        for (int i = 0; list != null && i < Math.max(1, count); i++) {
            list.moveUp();
        }
        if (list == null) {
            nextChannel();
        }
        invalidate();
    }

    /** The down key: down the list (it closes the bottom menu), or the previous channel. */
    public void moveDown(boolean repeat, int count) {
        if (mainMenu.isVisible()) {
            mainMenu.setVisible(false);
            return;
        }
        BaseList list = window != null && window.isVisible() ? window : channelList.isVisible() ? channelList : null;
        for (int i = 0; list != null && i < Math.max(1, count); i++) {
            list.moveDown();
        }
        if (list == null) {
            prevChannel();
        }
        invalidate();
    }

    /**
     * The left key (count: steps, 0 for one; repeat: held down): along the bottom menu, the volume
     * down, the previous group (back to the folders), or with nothing open the volume
     * (pref_key_change_volume_by_left_right_keys) or a step back in a stream with a length.
     */
    public void moveLeft(int count, boolean repeat) {
        moveSideways(-1, Math.max(1, count), repeat);
    }

    /** The right key: as moveLeft the other way; on a group folder it opens the group. */
    public void moveRight(int count, boolean repeat) {
        moveSideways(1, Math.max(1, count), repeat);
    }

    private void moveSideways(int step, int count, boolean repeat) {
        if (mainMenu.isVisible()) {
            for (int i = 0; i < count; i++) {
                if (step > 0 != isRtlLayout) {
                    mainMenu.selectNext();
                } else {
                    mainMenu.selectPrevious();
                }
            }
        } else if (window != null && window.isVisible()) {
            return;
        } else if (volumeSlider.isActive()) {
            changeVolume(step);
        } else if (channelList.isVisible()) {
            if (showingFolders) {
                if (step > 0) {
                    selectCurrent(0);
                }
            } else if (foldersPreferred()) {
                if (step < 0) {
                    showingFolders = true;
                    fillList();
                }
            } else {
                switchGroup(step);
            }
        } else if (MainActivity.preferences.getBoolean("pref_key_change_volume_by_left_right_keys", false)) {
            changeVolume(step);
        } else if (seekable()) {
            seek(step > 0 ? 1 : 2, repeat);
        } else {
            overlay.showMode(0, 0);
        }
        invalidate();
    }

    /** Shows (true) or hides the window over the list that a browser belongs to. */
    public void showMenuFor(boolean show) {
        if (window != null) {
            window.setVisible(show);
        }
        invalidate();
    }

    /**
     * The menu key (the remote's too): opens the bottom menu, or closes it. A long press (true)
     * is kept for the list's options menu, which the channel options add.
     */
    public void showMenu(boolean longPress) {
        if (mainMenu.isVisible()) {
            mainMenu.setVisible(false);
        } else {
            if (mainMenu.getSelectedIndex() < 0) {
                mainMenu.setSelectedIndex(0);
            }
            mainMenu.setPressTime(System.currentTimeMillis());
            mainMenu.setVisible(true);
        }
        invalidate();
    }

    /** The back key: closes what shows on top; false when nothing was open. */
    public boolean goBack() {
        if (mainMenu.isVisible()) {
            mainMenu.setVisible(false);
        } else if (window != null && window.isVisible()) {
            window.setVisible(false);
        } else if (volumeSlider.isActive()) {
            volumeSlider.setDuration(-1);
        } else if (channelList.isVisible()) {
            if (!showingFolders && foldersPreferred()) {
                showingFolders = true;
                fillList();
            } else {
                channelList.setVisible(false);
            }
        } else if (overlay.isShowing()) {
            overlay.showFor(-1);
        } else {
            return false;
        }
        invalidate();
        return true;
    }

    /** The fast-forward key: a step on in the stream (see seek). */
    public void onFastForward() {
        seek(1, false);
    }

    /** Channel up: the next channel of the group the list shows. */
    public void nextChannel() {
        switchChannel(1);
    }

    public void prevChannel() {
        switchChannel(-1);
    }

    /** Hides (true) or shows the system bars, through MainActivity's fullscreen helper. */
    public void setFullscreen(boolean fullscreen) {
        MainActivity activity = getContext() instanceof MainActivity ? (MainActivity) getContext() : null;
        if (activity != null && activity.fullscreen != null) {
            if (fullscreen) {
                activity.fullscreen.hide();
            } else {
                activity.fullscreen.show();
            }
        }
    }

    /** Plays channel (from the list, a channel key, or a search result); the info bar shows it. */
    public void playChannel(Channel channel) {
        current = channel;
        currentUrl = null;
        player.tryPause(true);
        overlay.setEntry(channel);
        overlay.showMode(1, 0);
        player.play(channel);
        invalidate();
    }

    /**
     * Moves the list's selected channel into group (null: the group the group window has
     * selected; its new-group row asks for a name and calls again), and plays it when play is set.
     */
    public void playLogoChannel(String group, boolean play) {
        if (group == null && window instanceof GroupMenu) {
            group = ((GroupMenu) window).getSelectedName();
        }
        ListItem item = channelList.getSelectedItem();
        if (group == null || !(item instanceof ChannelRow)) {
            return;
        }
        Channel channel = ((ChannelRow) item).channel;
        ChannelCustoms.setGroupTitle(channel, group);
        ChannelCustoms.save();
        showMenuFor(false);
        if (MainActivity.instance != null && MainActivity.instance.updater != null) {
            MainActivity.instance.updater.resetFlags();
        }
        if (play) {
            playChannel(channel);
        }
    }

    /** The bottom menu's mute item and the mute key: mutes, or gives the sound back. */
    public void toggleMute() {
        player.setMuted(!player.isMuted());
        showVolumeBar();
    }

    /** Shows the volume slider (marked while muted); the left and right keys then move it. */
    public void showVolumeBar() {
        volumeSlider.setProgress(player.getVolume(), SLIDER_MS);
        if (player.isMuted()) {
            volumeSlider.setHighlighted(true, SLIDER_MS);
        }
        invalidate();
    }

    /** The bottom menu's audio item: the stream's next audio track, named in a toast. */
    public void showAudioShift() {
        List<String> tracks = player.getAudioTracks();
        String caption = getContext().getString(R.string.text_audio_track);
        if (tracks == null || tracks.size() == 0) {
            showToast(caption, "-", 0, SLIDER_MS);
            return;
        }
        int next = (player.getSubtitleIndex() + 1) % tracks.size();
        player.setAudioShift(next);
        showToast(caption, (next + 1) + "/" + tracks.size() + "  " + tracks.get(next), 0, SLIDER_MS);
    }

    /** The bottom menu's sync item: downloads the playlists and EPG again (no caller passes true). */
    public void setLockedFocus(boolean locked) {
        if (MainActivity.instance != null && MainActivity.instance.updater != null && !updaterStopped) {
            MainActivity.instance.updater.requestReload(false);
        }
    }

    /** Closes the bottom menu, the window and the list, so that what a menu item does shows. */
    public void hideMenus() {
        mainMenu.setVisible(false);
        channelList.setVisible(false);
        showMenuFor(false);
    }

    /** Asks whether to leave the app (the bottom menu's last item with pref_key_exit_insteadof_settings, the back key at the end). */
    public void showExitPrompt() {
        new AlertDialog.Builder(getContext())
                .setMessage(R.string.text_exit_question)
                .setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getContext() instanceof MainActivity) {
                            ((MainActivity) getContext()).finish();
                        }
                    }
                })
                .setNegativeButton(R.string.text_no, null)
                .show();
    }

    /** Opens the settings screen (MainMenu's settings item, which passes false). */
    public void showSettings(boolean flag) {
        MainActivity.instance.showSettings();
    }

    // ---- What the data updater (DataUpdater) hands on, on the main thread unless said.

    public void setChannels(ArrayList<Channel> channels, boolean notify, boolean keepProgress) {
        this.channels = channels != null ? channels : new ArrayList<Channel>();
        String shown = groupIndex < groups.size() ? groups.get(groupIndex) : null;
        int selected = channelList.getSelectedIndex();
        groups.clear();
        groups.add(getContext().getString(R.string.text_all));
        for (Channel channel : this.channels) {
            if (channel.groupTitle != null && channel.groupTitle.length() > 0 && !groups.contains(channel.groupTitle)) {
                groups.add(channel.groupTitle);
            }
        }
        groupIndex = Math.max(0, groups.indexOf(shown));
        if (current != null && findIn(this.channels, current) != null) {
            current = findIn(this.channels, current);
        }
        overlay.setPlaylist(this.channels);
        fillList();
        // In the assign modes (keepProgress) the rows stay where they were
        if (keepProgress) {
            channelList.setSelectedIndex(selected);
        }
        // A fresh list (notify: at start, or a playlist opened from outside) opens when nothing plays
        if (notify && current == null && !isMenuVisible() && this.channels.size() > 0) {
            showList();
        }
        invalidate();
    }

    /** The VOD playlists' channels, for the VOD plugin's window. */
    public void setChannelsVOD(ArrayList<Channel> channels) {
        channelsVOD = channels;
    }

    /** A message at the top for timeout ms. */
    public void showToast(String caption, String message, int icon, int timeout) {
        toastCaption = caption;
        toastMessage = message;
        toastIcon = icon;
        toastUntil = System.currentTimeMillis() + timeout;
        toastCaptionLabel = new MarqueeText(caption != null ? caption : "", ThemeResources.accentTextColor, true);
        toastMessageLabel = new MarqueeText(message != null ? message : "", ThemeResources.textColor);
        toastCaptionLabel.setGravity(1);
        toastMessageLabel.setGravity(1);
        toastMessageLabel.setScrolling(true, 1000, 1000);
        invalidate();
    }

    /** The loader is raised as the updater is made (on the thread that makes it). */
    public void setSplashStart(boolean start) {
        if (start) {
            splash.start();
        } else {
            splash.dismiss();
        }
        postInvalidate();
    }

    /**
     * The updater's progress (0..100) while it loads (visible), and its end: the loader fades out,
     * and later loads show as a bar along the top of the info panel.
     */
    public void setSplashVisible(int progress, boolean visible) {
        splash.setPercent(progress);
        if (visible) {
            splash.setForceVisible(splash.isFinished());
        } else {
            splash.finishHold();
            splash.setForceVisible(false);
        }
        invalidate();
    }

    /** Whether a menu or the list is open; the updater's idle reload waits while one is. */
    public boolean isMenuVisible() {
        return mainMenu.isVisible() || channelList.isVisible() || (window != null && window.isVisible());
    }

    /** Called from the settings when they close (any thread). */
    public void refreshMenus(boolean remoteChanged, boolean clockChanged) {
        if (remoteChanged && MainActivity.instance != null)
            MainActivity.instance.updateRemoteServer();
        this.remoteChanged |= remoteChanged;
        this.clockChanged |= clockChanged;
        postInvalidate();
    }

    /** At start, when a seek area was made before: the info bar gets its seek area again. */
    public void hideTransport() {
        overlay.initSeekBar();
        invalidate();
    }

    /**
     * After the first load: with pref_key_play_last_channel_at_startup, the channel last played
     * plays again, in the full version only.
     */
    public void hideVolumeBar() {
        Channel last = lastChannel();
        if (MainActivity.unlockedFullVersion && last != null && current == null && currentUrl == null
                && MainActivity.preferences.getBoolean("pref_key_play_last_channel_at_startup", false)) {
            playChannel(last);
            channelList.setVisible(false);
        }
    }

    /** One channel's whole EPG has been loaded: the listed channel and the info bar take it. */
    public void showPinPrompt(Channel channel) {
        Channel listed = findIn(channels, channel);
        if (listed != null) {
            listed.epg = channel.epg;
            listed.resetPosition();
            overlay.setPlaylist(channels);
            if (channelList.isVisible() && !showingFolders) {
                int selected = channelList.getSelectedIndex();
                fillList();
                channelList.setSelectedIndex(selected);
            }
        }
        invalidate();
    }

    /** The logo files changed: the rows load their logos again. */
    public void resetChannelList() {
        if (!showingFolders) {
            int selected = channelList.getSelectedIndex();
            fillList();
            channelList.setSelectedIndex(selected);
        }
        invalidate();
    }

    /** The updater has stopped: the sync item asks it for nothing more. */
    public void onMenuExit() {
        updaterStopped = true;
    }

    // ---- Drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        if (remoteChanged) {
            remoteChanged = false;
            remote = new RemoteControlOverlay(this);
        }
        if (clockChanged) {
            clockChanged = false;
            overlay = new OsdOverlay(player);
            overlay.setEntry(current);
            overlay.setPath(currentUrl, null);
        }
        // The remote takes its touches first, so that the lists under it don't see them
        remote.drawOverlay(canvas);
        remote.draw(canvas);

        if (subtitle != null) {
            if (subtitleLabel == null) {
                subtitleLabel = new MarqueeText();
                subtitleLabel.setGravity(1);
                subtitleLabel.setShadow(true);
            }
            subtitleLabel.setText(subtitle.replace('\n', ' '), ThemeResources.textColor);
            subtitleLabel.setBounds(0.1f, overlay.isShowing() ? 0.66f : 0.88f, 0.8f, 0.06f);
            subtitleLabel.draw(canvas);
        }
        overlay.draw(canvas);
        if (!overlay.isShowing()) {
            statusIcon.draw(canvas);
        }

        if (channelList.isVisible()) {
            int[] pressed = channelList.draw(canvas);
            if (pressed != null && pressed[0] >= 0 && channelList.handlePress(pressed[0])) {
                selectCurrent(0);
            }
            showLogo(channelList.getSelectedItem());
            logoView.draw(canvas);
        }
        if (seekTracker != null) {
            if (seekTracker.resetScroll()) {
                seekTracker.setScrolling(false, 0, 0);
            }
            float width = 0.2f * h / w;
            rect.set((0.5f - width / 2) * w, 0.42f * h, (0.5f + width / 2) * w, 0.52f * h);
            paint.setStyle(Paint.Style.FILL);
            Painter.applyColor(ThemeResources.panelColor, 1, paint);
            canvas.drawRoundRect(rect, 0.01f * h, 0.01f * h, paint);
            seekTracker.setBounds(0.5f - width / 2, 0.435f, width, 0.07f);
            seekTracker.draw(canvas);
        }
        volumeSlider.draw(canvas);
        if (window != null) {
            window.draw(canvas);
        }
        if (mainMenu.isVisible()) {
            mainMenu.layoutItem(0.86f, ThemeResources.menuItemSpacing, (float) w / h);
            mainMenu.drawItem(canvas, overlay);
        }

        if (toastUntil > System.currentTimeMillis()) {
            rect.set(0.6f * w, 0.03f * h, 0.97f * w, 0.15f * h);
            paint.setStyle(Paint.Style.FILL);
            Painter.applyColor(ThemeResources.panelColor, 1, paint);
            canvas.drawRoundRect(rect, 0.01f * h, 0.01f * h, paint);
            toastCaptionLabel.setBounds(0.61f, 0.04f, 0.35f, 0.05f);
            toastCaptionLabel.draw(canvas);
            toastMessageLabel.setBounds(0.61f, 0.095f, 0.35f, 0.045f);
            toastMessageLabel.draw(canvas);
        }

        splash.setBounds(0.5f - 0.3f * h / w, 0.4f, 0.6f, 0.1f);
        splash.draw(canvas);
        if (splash.isFinished() && splash.isShown()) {
            splash.drawProgress(canvas, 1);
        }

        // A tap that nothing took: the info bar shows, with its seek area for touch
        if (TouchState.getDownX() >= 0 && TouchState.getLastX() < 0) {
            TouchState.resetAll();
            overlay.initSeekBar();
            overlay.showMode(0, 0);
        }
        // Clocks, fades, marquees and timeouts move on
        postInvalidateDelayed(40);
    }
}
