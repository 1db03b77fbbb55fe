package com.valsano.perfectplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.filmes.online.thoriptvplayer.me.R;
import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.custom.ChannelCustoms;
import com.valsano.perfectplayer.epg.ChannelInfo;
import com.valsano.perfectplayer.epg.EpgCustoms;
import com.valsano.perfectplayer.epg.EpgNotifications;
import com.valsano.perfectplayer.epg.EpgProgramme;
import com.valsano.perfectplayer.logos.CustomLogoStore;
import com.valsano.perfectplayer.marquee.BadgeView;
import com.valsano.perfectplayer.marquee.BaseList;
import com.valsano.perfectplayer.marquee.ItemListener;
import com.valsano.perfectplayer.marquee.ListItem;
import com.valsano.perfectplayer.marquee.MarqueeText;
import com.valsano.perfectplayer.marquee.Painter;
import com.valsano.perfectplayer.menu.AnimatedIcon;
import com.valsano.perfectplayer.menu.ChannelMenu;
import com.valsano.perfectplayer.menu.FileBrowser;
import com.valsano.perfectplayer.menu.GroupMenu;
import com.valsano.perfectplayer.menu.HighlightView;
import com.valsano.perfectplayer.menu.HistoryMenu;
import com.valsano.perfectplayer.menu.ImageOverlay;
import com.valsano.perfectplayer.menu.LetterBrowser;
import com.valsano.perfectplayer.menu.LogoBrowser;
import com.valsano.perfectplayer.menu.MainMenu;
import com.valsano.perfectplayer.menu.MediaListMenu;
import com.valsano.perfectplayer.menu.OptionsMenu;
import com.valsano.perfectplayer.menu.OsdOverlay;
import com.valsano.perfectplayer.menu.PinDialog;
import com.valsano.perfectplayer.menu.PluginWindow;
import com.valsano.perfectplayer.menu.ProgressOverlay;
import com.valsano.perfectplayer.menu.RemoteControlOverlay;
import com.valsano.perfectplayer.menu.SearchMenu;
import com.valsano.perfectplayer.menu.SeekOffsetTracker;
import com.valsano.perfectplayer.menu.SliderControl;
import com.valsano.perfectplayer.overlay.ChannelTableRow;
import com.valsano.perfectplayer.overlay.FileItem;
import com.valsano.perfectplayer.overlay.OptionSelector;
import com.valsano.perfectplayer.player.PlayedUrlStore;
import com.valsano.perfectplayer.player.PlayerCallback;
import com.valsano.perfectplayer.player.PlayerController;
import com.valsano.perfectplayer.plugin.Plugin;
import com.valsano.perfectplayer.plugin.PluginFactory;
import com.valsano.perfectplayer.plugin.PluginsCustoms;
import com.valsano.perfectplayer.plugin.VODPlugin;
import com.valsano.perfectplayer.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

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

    /** How long the volume slider and a pending seek stay, and a PIN entered right is remembered (ms). */
    private static final int SLIDER_MS = 3000;
    private static final int SEEK_DELAY_MS = 1500;
    /**
     * 600000 ms is ten minutes.
     */
    private static final long PIN_MS = 600000;
    /** pref_key_channels_list_view_mode's values: the list's view modes 1, 2 and 3. */
    private static final String[] VIEW_MODES = { "list", "details", "table" };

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
    /** The options menu (MENU or OK held), and the window it was opened over (null: none). */
    final MediaListMenu options;
    private BaseList below = null;
    /** The window beside the list (see sideType), the kind it was made for, and the row it shows. */
    BaseList side = null;
    private int sideKind = 0;
    private ListItem sideItem = null;
    /** Only the favourite channels are listed. */
    boolean useFavorites = false;
    /** The content windows: the plugins' (the VOD playlists' through the VOD plugin), and the local files'. */
    final VODPlugin vodPlugin = new VODPlugin();
    final PluginWindow pluginWindow;
    FileBrowser fileBrowser = null;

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

    /** The last message: caption, text, the theme image drawn beside it (0: none), and until when it shows (ms). */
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
    /** The clock over the video while pref_key_show_clock is set, made as the clock settings give it. */
    private MarqueeText clockLabel = null;
    private SimpleDateFormat clockFormat = null;
    /** The updater has stopped. */
    boolean updaterStopped = false;

    private final Paint paint = new Paint();
    private final RectF rect = new RectF();
    /**
     * seek() posts this SEEK_DELAY_MS after each step and removes the earlier post, so the offset
     * is applied once, after the last key.
     */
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
        // MainActivity makes its player before this view; from any other context the player is
        // null.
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
        options = new MediaListMenu(this, 0.3f, 0.1f, 0.4f, 0.8f);
        options.setVisible(false);
        pluginWindow = new PluginWindow(this);
        pluginWindow.setBounds(0f, 0.05f, 0.5f, 0.9f);
        pluginWindow.setVisible(false);
        splash.setText(context.getString(R.string.app_name));
        splash.setDurations(300, 500, 300);
        statusIcon.show(0, -1);
    }

    /**
     * A row of the channel list: the channel's logo (its first letter while none loads), number,
     * name and programme; in the details view (mode 2) the next programme too.
     */
    static class ChannelRow extends FileItem {
        final Channel channel;
        private final BadgeView logo = new BadgeView(true);
        private boolean logoAsked = false;

        ChannelRow(Channel channel, boolean playing, int mode) {
            this.channel = channel;
            textColor = playing ? ThemeResources.accentTextColor : ThemeResources.itemTextColor;
            // Details rows (mode 2) get a third line for the next programme. The " " placeholders
            // keep the line count when there is no programme.
            lineCount = mode == 2 ? 3 : 2;
            text = channel.number + "  " + channel.name + "\n" + (channel.currentProgramme != null
                    && channel.currentProgramme.title != null ? "{" + channel.currentProgramme.title + "}" : " ");
            if (mode == 2) {
                text += "\n" + (channel.nextProgramme != null ? String.format(Locale.US, "%tR  %s",
                        channel.nextProgramme.startTime, channel.nextProgramme.title) : " ");
            }
            // The elapsed fraction of the current programme; the check keeps a zero or reversed
            // span from dividing. Starting 10:00, ending 11:00, at 10:15 it is 0.25.
            if (channel.currentProgramme != null && channel.endTime > channel.startTime) {
                progress = (float) (System.currentTimeMillis() - channel.startTime) / (channel.endTime - channel.startTime);
            }
        }

        /** The logo loads once the row is first in view. */
        @Override
        public int draw(Canvas canvas, RectF clip) {
            // The bitmap arrives after the logo file is set, so it is taken again on every draw.
            icon = logo.getBitmap();
            int ret = super.draw(canvas, clip);
            // draw returns -1 for a row that was not drawn. The logo is asked for once, on the
            // first draw that returns anything else.
            if (ret != -1 && !logoAsked) {
                logoAsked = true;
                logo.setFile(logoFile(channel), channel.name);
            }
            return ret;
        }

        @Override
        public void release() {
            super.release();
            // fillList releases the old rows, so their logo bitmaps are recycled before new rows
            // are made.
            logo.recycle();
        }
    }

    static String logoFile(Channel channel) {
        String dir = Utils.getLogosDir();
        // null when the channel has no logo or there is no logos directory.
        return channel.logo != null && dir != null ? dir + File.separator + channel.logo : null;
    }

    // ---- The channel list

    /** The channels listed of group g (0: all), the most watched first with adaptive sorting. */
    ArrayList<Channel> channelsOf(int g) {
        ArrayList<Channel> list = new ArrayList<Channel>();
        for (Channel channel : channels) {
            // A group index of 0 or out of range lists every channel.
            if ((g <= 0 || g >= groups.size() || groups.get(g).equals(channel.groupTitle)) && listed(channel)) {
                list.add(channel);
            }
        }
        if (MainActivity.preferences.getBoolean("pref_key_channels_list_adaptive_sorting", false)) {
            // Collections.sort is stable, so channels with equal counts keep their playlist order.
            // The counts are kept under the hash of the playable URL.
            Collections.sort(list, (a, b) -> watchCount(b) - watchCount(a));
        }
        return list;
    }

    private static int watchCount(Channel channel) {
        String url = PlayerController.getPlayableUrl(channel);
        return url != null ? PlayedUrlStore.getWatchedCount(url.hashCode()) : 0;
    }

    /**
     * Whether the list shows channel: its playlist is checked (pref_key_playlist_checked_N), its
     * group is not hidden (but in the groups management mode), and in the favourites view it is a
     * favourite.
     */
    private boolean listed(Channel channel) {
        // A playlist's checked flag defaults to true. Hidden groups still list in the groups
        // management mode (side type 5), so that they can be shown again.
        return (channel.playlist == null || MainActivity.preferences.getBoolean("pref_key_playlist_checked_"
                + channel.playlist.position, true)) && (sideType() == 5 || !ChannelCustoms.isGroupHidden(channel))
                && (!useFavorites || channel.isFavorite);
    }

    /** The groups of the channels listed (0: all, then each in the order it first appears), and the list again. */
    private void regroup() {
        // The shown group is kept by title, so its index follows it; a group that is gone gives
        // indexOf -1, and max() turns that into 0, "all".
        String shown = groupIndex < groups.size() ? groups.get(groupIndex) : null;
        groups.clear();
        groups.add(getContext().getString(R.string.text_all));
        for (Channel channel : this.channels) {
            // Channels without a group title list only under "all".
            if (channel.groupTitle != null && channel.groupTitle.length() > 0 && !groups.contains(channel.groupTitle)
                    && listed(channel)) {
                groups.add(channel.groupTitle);
            }
        }
        // After regrouping, the list is filled again from the new groups.
        groupIndex = Math.max(0, groups.indexOf(shown));
        fillList();
    }

    /** The list's view mode: 1 list, 2 details (the next programme too), 3 table. */
    static int viewMode() {
        String mode = MainActivity.preferences.getString("pref_key_channels_list_view_mode", VIEW_MODES[0]);
        // Any unknown stored value falls back to mode 1.
        return mode.equals(VIEW_MODES[2]) ? 3 : mode.equals(VIEW_MODES[1]) ? 2 : 1;
    }

    /** The list's selected row, in the table view its selected cell. */
    ListItem selectedRow() {
        ListItem item = channelList.getSelectedItem();
        return item instanceof ChannelTableRow ? ((ChannelTableRow) item).getSelectedCell() : item;
    }

    /** The channel of the list's selected row (null: a folder). */
    private Channel selectedChannel() {
        ListItem item = selectedRow();
        return item instanceof ChannelRow ? ((ChannelRow) item).channel : null;
    }

    private static boolean foldersPreferred() {
        return MainActivity.preferences.getBoolean("pref_key_show_channels_groups_as_folders", false);
    }

    /**
     * Fills the list with the group folders, or the channels of groupIndex, keeping the selected
     * channel when it is still listed, else selecting the playing one.
     */
    void fillList() {
        Channel selected = selectedChannel();
        // The selection stays on the channel only while the group still lists it; otherwise the
        // playing channel, which may be null, is selected.
        fillList(selected != null && findIn(channelsOf(groupIndex), selected) != null ? selected : current);
    }

    /** The same, selecting the row of channel (when the list shows it). */
    private void fillList(Channel select) {
        // The old rows are released (their logos too) before they are replaced.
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
                // A folder's type is its group index (0: all), and the content rows' types are
                // negative. selectCurrent tells the two apart by the sign.
                folder.type = g;
                folder.textColor = ThemeResources.itemTextColor;
                folder.icon = ThemeResources.getIcon(1009);
                rows.add(folder);
            }
            // The folder of the group shown is selected.
            selected = groupIndex;
            addSources(rows);
        } else {
            title = groups.size() > 0 ? groups.get(groupIndex) : "";
            if (groups.size() > 1 && !foldersPreferred()) {
                // The arrows show that left and right switch groups. With folders preferred, left
                // goes back to the folders instead.
                title = "\u25C0  " + title + "  \u25B6";
            }
            for (Channel channel : channelsOf(groupIndex)) {
                if (channel.isSameAs(select)) {
                    selected = rows.size();
                }
                rows.add(new ChannelRow(channel, current != null && current.isSameAs(channel), viewMode()));
            }
            // The content rows follow only the "all" group.
            if (groupIndex == 0) {
                addSources(rows);
            }
        }
        listHeader.text = title;
        channelList.setHeader(listHeader);
        // The table view: rows of three cells over the width, without the logo and side window
        boolean table = viewMode() == 3 && !showingFolders;
        channelList.setBounds(0.03f, 0.05f, table ? 0.94f : 0.42f, 0.68f);
        channelList.setItemHeight(viewMode() == 2 && !showingFolders ? 0.11f : 0.08f);
        // Packs the rows three to a ChannelTableRow, padding the last with nulls. i moves on one
        // because each triple becomes one row: 7 rows give 3 rows of cells, the last holding one
        // cell.
        for (int i = 0; table && i < rows.size(); i++) {
            ArrayList<ListItem> cells = new ArrayList<ListItem>(rows.subList(i, Math.min(i + 3, rows.size())));
            rows.subList(i, i + cells.size()).clear();
            while (cells.size() < 3) {
                cells.add(null);
            }
            rows.add(i, new ChannelTableRow(cells));
        }
        channelList.setItems(rows);
        // In the table, channel row 4 is row 1, cell 1 (4 / 3 and 4 % 3).
        channelList.setSelectedIndex(table ? selected / 3 : selected);
        if (table && channelList.getSelectedItem() != null) {
            ((ChannelTableRow) channelList.getSelectedItem()).selectCell(selected % 3);
        }
    }

    /** The VOD plugin (with VOD playlists loaded) and the plugins of the plugins directory. */
    ArrayList<Plugin> plugins() {
        ArrayList<Plugin> plugins = new ArrayList<Plugin>();
        // The VOD plugin shows only while VOD channels are loaded.
        if (channelsVOD != null && channelsVOD.size() > 0) {
            plugins.add(vodPlugin);
        }
        if (PluginFactory.getVideoPlugins() != null) {
            plugins.addAll(PluginFactory.getVideoPlugins());
        }
        return plugins;
    }

    /** Rows for the content windows after the groups, or after all channels: each plugin, then the local files. */
    private void addSources(ArrayList<ListItem> rows) {
        ArrayList<Plugin> plugins = plugins();
        // One row more than there are plugins; the last is the local files. With two plugins the
        // types are -1, -2 and -3 (files), and openSource gets -1 - type back.
        for (int i = 0; i <= plugins.size(); i++) {
            FileItem source = new FileItem();
            Object icon = i < plugins.size() ? plugins.get(i).getPluginIcon() : null;
            source.text = i < plugins.size() ? plugins.get(i).getPluginName() : getContext().getString(R.string.osd_files_window_files);
            // A plugin's icon is used only when it is a Bitmap; otherwise a theme icon is used.
            source.icon = icon instanceof Bitmap ? (Bitmap) icon : ThemeResources.getIcon(i < plugins.size() ? 2314 : 2018);
            source.type = -1 - i;
            source.textColor = ThemeResources.itemTextColor;
            rows.add(source);
        }
    }

    /** Opens content window i of addSources in place of the list, where it was left. */
    private void openSource(int i) {
        // i counts in the same list addSources built from, so the order here must match it.
        ArrayList<Plugin> plugins = plugins();
        channelList.setVisible(false);
        if (i < plugins.size()) {
            // setPlugin runs only on a change, so reopening the same plugin keeps its place.
            if (pluginWindow.getPlugin() != plugins.get(i)) {
                pluginWindow.setPlugin(plugins.get(i));
            }
            openWindow(pluginWindow);
        } else {
            // The browser is made once, at the external storage root; later opens keep the
            // directory it was left in.
            if (fileBrowser == null) {
                fileBrowser = new FileBrowser(this);
                fileBrowser.setBounds(0.03f, 0.05f, 0.5f, 0.9f);
                fileBrowser.navigateTo(Environment.getExternalStorageDirectory().getPath());
            }
            // The file playing, when it is one of them
            if (currentUrl != null && new File(currentUrl).isFile()) {
                fileBrowser.selectFile(currentUrl);
            }
            openWindow(fileBrowser);
        }
    }

    private void openWindow(BaseList list) {
        window = list;
        list.setVisible(true);
        invalidate();
    }

    /** The selected row's logo (loaded as the list draws), or a folder. */
    private void showLogo(ListItem item) {
        // Called on every frame; the identity check keeps the same row's logo from loading again.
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
        // A channel outside the group shown moves the list to "all".
        if (select != null && findIn(channelsOf(groupIndex), select) == null) {
            groupIndex = 0;
        }
        // Folders show only when preferred, and then only with nothing to select or when they
        // already showed.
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
            // The stored value must match "number,url" exactly, so a channel whose number or URL
            // changed is not found.
            if (last != null && last.equals(channel.number + "," + channel.url)) {
                return channel;
            }
        }
        return null;
    }

    /** The next (step 1) or previous (-1) group, round the ends. */
    private void switchGroup(int step) {
        if (groups.size() > 0) {
            // Adding the size keeps the sum positive before %: with 5 groups, step -1 from 0 gives
            // (0 - 1 + 5) % 5 = 4.
            groupIndex = (groupIndex + step + groups.size()) % groups.size();
            fillList();
        }
    }

    /** Plays the channel step (1 or -1) places on in the group the list shows, round the ends. */
    private void switchChannel(int step) {
        // A playing channel outside the group shown steps through all channels instead.
        ArrayList<Channel> list = channelsOf(groupIndex);
        if (current != null && findIn(list, current) == null) {
            list = channels;
        }
        if (list.size() == 0) {
            return;
        }
        int index = -1;
        // The loop has no break, so the last match counts. When the playing channel is not found
        // (index -1), the first channel plays.
        for (int i = 0; current != null && i < list.size(); i++) {
            if (list.get(i).isSameAs(current)) {
                index = i;
            }
        }
        // At index 4 of 5, step 1 gives (4 + 1 + 5) % 5 = 0.
        playChannel(list.get(index < 0 ? 0 : (index + step + list.size()) % list.size()));
        if (channelList.isVisible() && !showingFolders) {
            fillList(current);
        }
    }

    // ---- Playback

    /** Plays a file or stream by its URL (the info bar shows its name), from where it was left. */
    public void playUrl(String url) {
        playUrl(url, url, 0);
    }

    /** The same, with the key its position and decoder are kept under, and the source type (2: a plugin's file). */
    void playUrl(String url, String key, int type) {
        // A URL is not a channel, so current is cleared, and switchChannel and togglePause then
        // have no channel to use.
        current = null;
        currentUrl = url;
        hideMenus();
        // The saved position is read before the player is stopped; a negative one starts from 0.
        long start = player.getPlayedPosition(key.hashCode());
        player.stop(true);
        overlay.setPath(url, null);
        overlay.showMode(1, 0);
        player.playUrl(url, key, type, (int) Math.max(0, start));
        invalidate();
    }

    /** Whether the stream playing has a length, so that the arrows and seek keys move in it. */
    private boolean seekable() {
        return player.isActive() && player.getDuration() > 0;
    }

    /** Adds a step to the seek offset (dir 1 forward, 2 back; fast: bigger steps), applied once the keys rest. */
    private void seek(int dir, boolean fast) {
        if (seekTracker == null) {
            seekTracker = new SeekOffsetTracker();
            seekTracker.setGravity(1);
        }
        // Without a length the tracker gets the player's current channel; with one it gets null.
        seekTracker.adjust(player.getDuration() > 0 ? null : player.getCurrentChannel(), dir, fast);
        removeCallbacks(applySeek);
        postDelayed(applySeek, SEEK_DELAY_MS);
        overlay.showMode(0, 0);
        invalidate();
    }

    /** The play/pause key: pauses or resumes; a stopped channel plays again. */
    private void togglePause() {
        if (player.isActive()) {
            player.pauseOrResume(player.isPaused());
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
                // "PRE_REPLAY" marks a stop before reopening; the info bar and subtitle stay then.
                if (!"PRE_REPLAY".equals(data)) {
                    overlay.showMode(0, 0);
                    subtitle = null;
                }
                statusIcon.show(0, -1);
                // The content windows mark what was watched
                pluginWindow.updateIcons();
                if (fileBrowser != null) {
                    fileBrowser.updateWatchedIcons();
                }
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
        // postInvalidate, because the player may call from another thread.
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
                // The repeat count goes along, since a held OK opens the options menu.
                selectCurrent(event.getRepeatCount());
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                // Page keys go to the window first, then to the list; with neither open, page up
                // plays the next channel.
                if (window != null && window.isVisible() && !mainMenu.isVisible()) {
                    windowCommand(keyCode == KeyEvent.KEYCODE_PAGE_UP ? 3 : 4);
                } else if (channelList.isVisible() && !mainMenu.isVisible()) {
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
                if (!player.isActive() || player.isPaused()) {
                    togglePause();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (player.isActive() && !player.isPaused()) {
                    togglePause();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                player.stop();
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
                // The PIN dialog takes the digits and the delete key
                if (window instanceof PinDialog && window.isVisible() && (keyCode == KeyEvent.KEYCODE_DEL
                        || keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)) {
                    ((PinDialog) window).selectPosition(keyCode == KeyEvent.KEYCODE_DEL ? -1 : keyCode - KeyEvent.KEYCODE_0);
                    break;
                }
                // False lets MainActivity hand the key to the framework.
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
                // Up and cancel set only the last point to -1 and keep the down point. onDraw
                // reads that pair as a tap no list took.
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
        if (repeat > 0) {
            // OK held: the options menu
            showMenu(true);
        } else if (mainMenu.isVisible()) {
            mainMenu.press(new int[] { mainMenu.getSelectedIndex() });
        } else if (window != null && window.isVisible()) {
            windowCommand(7);
        } else if (volumeSlider.isActive()) {
            volumeSlider.setDuration(-1);
        } else if (channelList.isVisible()) {
            ListItem item = selectedRow();
            if (item instanceof ChannelRow) {
                Channel channel = ((ChannelRow) item).channel;
                // In the assign modes (side type other than 1) OK gives the keys to the side
                // window, first selecting what the channel has now.
                if (sideType() != 1 && sideShown()) {
                    // The assign modes: the side window takes the keys, to assign to the channel
                    follow(side(), channel);
                    openWindow(side);
                } else if (channel.isSameAs(current) && player.isActive() && channel.archiveUrl == null) {
                    channelList.setVisible(false);
                } else {
                    playChannel(channel);
                    fillList();
                }
            } else if (item instanceof FileItem && ((FileItem) item).type < 0) {
                openSource(-1 - ((FileItem) item).type);
            } else if (item instanceof FileItem) {
                // A folder's type is its group index.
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
        // A count of 0 counts as one step.
        for (int i = 0; list != null && i < Math.max(1, count); i++) {
            if (list == window) {
                windowCommand(1);
            } else {
                list.moveUp();
            }
        }
        // With no list open, up plays the next channel and down the previous.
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
            if (list == window) {
                windowCommand(2);
            } else {
                list.moveDown();
            }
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
                // In a right-to-left layout the menu runs the other way, so right selects the
                // previous item.
                if (step > 0 != isRtlLayout) {
                    mainMenu.selectNext();
                } else {
                    mainMenu.selectPrevious();
                }
            }
        } else if (window != null && window.isVisible()) {
            windowCommand(step > 0 ? 6 : 5);
        } else if (volumeSlider.isActive()) {
            changeVolume(step);
        } else if (channelList.isVisible() && moveCell(step)) {
            showLogo(selectedRow());
        } else if (channelList.isVisible()) {
            if (showingFolders) {
                if (step > 0) {
                    // Right on a folder opens it; left there does nothing.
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

    /** In the table view, the next (step 1) or previous cell of the selected row; false at its end. */
    private boolean moveCell(int step) {
        ListItem item = channelList.getSelectedItem();
        if (!(item instanceof ChannelTableRow)) {
            return false;
        }
        int cell = ((ChannelTableRow) item).getSelectedCellIndex();
        if (step > 0) {
            ((ChannelTableRow) item).selectNextCell();
        } else {
            ((ChannelTableRow) item).selectPreviousCell();
        }
        // The selected cell is unchanged at the row's end.
        return cell != ((ChannelTableRow) item).getSelectedCellIndex();
    }

    /**
     * Shows (true) or hides the window over the list that a browser belongs to; the options menu
     * gives the window it was opened over back.
     */
    public void showWindow(boolean show) {
        if (window != null) {
            window.setVisible(show);
        }
        // Closing the options menu gives the keys back to the window it opened over, which stays
        // hidden until shown again.
        if (!show && window == options && below != null) {
            window = below;
            below = null;
        }
        invalidate();
    }

    /**
     * The menu key (the remote's too): opens the bottom menu, or closes it; in the plugin window
     * or the file browser, and held (true), the options menu.
     */
    public void showMenu(boolean longPress) {
        if (longPress || window != null && window.isVisible() && (window == pluginWindow || window == fileBrowser)) {
            showOptions();
        } else if (mainMenu.isVisible()) {
            mainMenu.setVisible(false);
        } else {
            openMainMenu();
        }
        invalidate();
    }

    private void openMainMenu() {
        // The first open selects item 0; later opens keep the last item.
        if (mainMenu.getSelectedIndex() < 0) {
            mainMenu.setSelectedIndex(0);
        }
        mainMenu.setPressTime(System.currentTimeMillis());
        mainMenu.setVisible(true);
    }

    /** The back key: closes what shows on top; false when nothing was open. */
    public boolean goBack() {
        if (mainMenu.isVisible()) {
            mainMenu.setVisible(false);
        } else if (window != null && window.isVisible()) {
            // The content windows replaced the list, so back brings the list back.
            if (window == pluginWindow || window == fileBrowser) {
                channelList.setVisible(true);
            }
            showWindow(false);
        } else if (volumeSlider.isActive()) {
            volumeSlider.setDuration(-1);
        } else if (channelList.isVisible()) {
            // Back from a group's channels returns to the folders when they are preferred.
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

    public void onRewind() {
        seek(2, false);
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

    /**
     * Plays channel live (from the list, a channel key, or a search result, whose window closes);
     * the info bar shows it.
     */
    public void playChannel(Channel channel) {
        // A live play drops any archive timestamp. Archive plays go through openChannel, which
        // keeps it.
        StreamUtils.clearUtcTimestamp(channel);
        // This closes the search window when a result is played.
        showWindow(false);
        openChannel(channel);
    }

    /** Plays channel as it is (live, or its archive URL), after the PIN when it or its group is locked. */
    private void openChannel(Channel channel) {
        // When askPin opens the dialog, the play waits for checkPin. A locked channel still plays
        // with no PIN set, or within PIN_MS of a right entry.
        if ((channel.isLocked || ChannelCustoms.isGroupLocked(channel)) && askPin(1, channel)) {
            return;
        }
        current = channel;
        currentUrl = null;
        player.stop(true);
        overlay.setEntry(channel);
        overlay.showMode(1, 0);
        player.play(channel);
        invalidate();
    }

    /**
     * Moves the list's selected channel into group (null: the group the group window has
     * selected; its new-group row asks for a name and calls again), and plays it when play is set.
     */
    public void moveToGroup(String group, boolean play) {
        // The group window's new-group row calls again with a name.
        if (group == null && window instanceof GroupMenu) {
            group = ((GroupMenu) window).getSelectedName();
        }
        ListItem item = selectedRow();
        if (group == null || !(item instanceof ChannelRow)) {
            return;
        }
        Channel channel = ((ChannelRow) item).channel;
        ChannelCustoms.setGroupTitle(channel, group);
        ChannelCustoms.save();
        showWindow(false);
        // The reload is asked for before the play, and the play uses the Channel object from the
        // list as it was.
        reloadChannels();
        if (play) {
            playChannel(channel);
        }
    }

    /** The customisations changed: the updater loads the channels again (nothing downloaded). */
    private void reloadChannels() {
        if (MainActivity.instance != null && MainActivity.instance.updater != null) {
            MainActivity.instance.updater.resetFlags();
        }
    }

    /**
     * Asks for the PIN (pref_key_pin) before mode's action on channel (1 play it, 2 unlock it),
     * unless none is set or it was entered right less than PIN_MS ago; true when it asks.
     */
    private boolean askPin(int mode, Channel channel) {
        // At PIN_MS (ten minutes) since the last right entry, the PIN is asked again.
        if (TextUtils.isEmpty(MainActivity.preferences.getString("pref_key_pin", null))
                || System.currentTimeMillis() - lastPinTime < PIN_MS) {
            return false;
        }
        PinDialog pin = new PinDialog(this, 0.35f, 0.2f, 0.3f, 0.36f);
        pin.setPinTarget(mode, channel);
        openWindow(pin);
        return true;
    }

    /** OK in the PIN dialog: on a digit it stays; the PIN right does what it was asked for, a wrong one is refused. */
    private void checkPin(PinDialog pin) {
        String entered = pin.getEnteredPin();
        if (entered == null) {
            return;
        }
        showWindow(false);
        // A wrong PIN leaves lastPinTime as it was.
        if (!entered.equals(MainActivity.preferences.getString("pref_key_pin", null))) {
            showToast(getContext().getString(R.string.pref_channels_title_pin), getContext().getString(R.string.text_wrong_pin), 0, SLIDER_MS);
        } else if (pin.getPinMode() == 1) {
            lastPinTime = System.currentTimeMillis();
            openChannel(pin.getPinChannel());
        } else {
            lastPinTime = System.currentTimeMillis();
            toggleLock(pin.getPinChannel());
        }
    }

    /** Locks channel (a group: its channels) or unlocks it, saved. */
    private void toggleLock(Channel channel) {
        channel.isLocked = !channel.isLocked;
        // A group's Channel here is the stand-alone one showOptions makes for a folder.
        if (channel.isGroup) {
            ChannelCustoms.setGroupLocked(channel, channel.isLocked);
        } else {
            ChannelCustoms.setLocked(channel, channel.isLocked);
        }
        ChannelCustoms.save();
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
    public void selectNextAudioTrack() {
        List<String> tracks = player.getAudioTracks();
        String caption = getContext().getString(R.string.text_audio_track);
        if (tracks == null || tracks.size() == 0) {
            showToast(caption, "-", 0, SLIDER_MS);
            return;
        }
        // Wraps round: of 3 tracks, after track 2 comes 0, shown as "1/3". A selected index of -1
        // gives track 0.
        int next = (player.getSelectedAudioTrack() + 1) % tracks.size();
        player.selectAudioTrack(next);
        showToast(caption, (next + 1) + "/" + tracks.size() + "  " + tracks.get(next), 0, SLIDER_MS);
    }

    /** The bottom menu's sync item: downloads the playlists and EPG again (no caller passes true). */
    public void syncData(boolean unused) {
        // Once the updater has stopped, the sync item asks nothing of it.
        if (MainActivity.instance != null && MainActivity.instance.updater != null && !updaterStopped) {
            MainActivity.instance.updater.requestReload(false);
        }
    }

    /** Closes the bottom menu, the window and the list, so that what a menu item does shows. */
    public void hideMenus() {
        mainMenu.setVisible(false);
        channelList.setVisible(false);
        showWindow(false);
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

    // ---- The windows over the list, the options menu and what its items do (MediaListMenu's types)

    /**
     * A key for the window over the list: 1 up, 2 down, 3 page up, 4 page down, 5 left, 6 right,
     * 7 OK. The PIN dialog moves over its keypad, the search over its letters and channels.
     */
    private void windowCommand(int cmd) {
        ListItem item = window.getSelectedItem();
        // The plugin window takes keys 1..6 itself. OK opens its item and plays it under the
        // item's text as the key, with source type 2.
        if (window == pluginWindow && cmd < 7) {
            pluginWindow.handleCommand(cmd);
        } else if (window == pluginWindow) {
            ListItem file = pluginWindow.openItem(true);
            if (file instanceof FileItem) {
                playUrl(((FileItem) file).url, ((FileItem) file).text, 2);
            }
        } else if (window instanceof PinDialog) {
            PinDialog pin = (PinDialog) window;
            if (cmd == 1) {
                pin.moveRowUp(true);
            } else if (cmd == 2) {
                pin.moveRowDown(true);
            } else if (cmd == 5) {
                pin.moveLeft(); // the column before
            } else if (cmd == 6) {
                pin.moveRight();
            } else if (cmd == 7) {
                checkPin(pin);
            }
        } else if (window instanceof SearchMenu) {
            SearchMenu search = (SearchMenu) window;
            // In the search, up and page up move left, down and page down move right, and left and
            // right go back and forth.
            if (cmd == 1 || cmd == 3) {
                search.navigateLeft(cmd == 3);
            } else if (cmd == 2 || cmd == 4) {
                search.navigateRight(cmd == 4);
            } else if (cmd == 5) {
                search.swipeBack();
            } else if (cmd == 6) {
                search.swipeForward();
            } else {
                search.appendCharacter();
            }
        } else if (cmd == 1) {
            window.moveUp();
        } else if (cmd == 2) {
            window.moveDown();
        } else if (cmd == 3) {
            window.pageUp();
        } else if (cmd == 4) {
            window.pageDown();
        } else if (cmd == 7) {
            pressWindow(item);
        } else if (window instanceof LetterBrowser) {
            if (cmd == 6) {
                ((LetterBrowser) window).nextGroup();
            } else {
                ((LetterBrowser) window).previousGroup();
            }
        } else if (window == fileBrowser) {
            if (cmd == 6) {
                fileBrowser.goForward();
            } else {
                fileBrowser.goBack();
            }
        } else if (window instanceof HistoryMenu) {
            if (cmd == 6) {
                ((HistoryMenu) window).selectNextTime();
            } else {
                ((HistoryMenu) window).selectPreviousTime();
            }
        } else if (window instanceof OptionsMenu) {
            if (cmd == 6) {
                ((OptionsMenu) window).nextOption();
            } else {
                ((OptionsMenu) window).previousOption();
            }
        } else if (item instanceof OptionSelector) {
            // The options menu's values (decoder, EPG shift, view): OK applies the one shown
            if (cmd == 6) {
                ((OptionSelector) item).next();
            } else {
                ((OptionSelector) item).previous();
            }
        }
    }

    /**
     * OK in a window: the options menu's item, the side window's assignment, the archive's
     * programme (from the time point shown), a playlist checked or not, a file or folder.
     */
    private void pressWindow(ListItem item) {
        if (window == options) {
            chooseOption();
        } else if (window == side) {
            assign();
        } else if (window instanceof HistoryMenu) {
            Channel channel = ((HistoryMenu) window).getChannel();
            long time = ((HistoryMenu) window).getSelectedTime();
            showWindow(false);
            // openChannel, not playChannel, keeps the timestamp just set; if it cannot be set,
            // nothing plays.
            if (StreamUtils.applyUtcTimestamp(channel, 0, time)) {
                openChannel(channel);
            }
        } else if (window instanceof OptionsMenu && item instanceof OptionSelector) {
            // Row n - 1 is playlist N = n, since showPlaylists adds the rows in slot order from 1.
            String key = "pref_key_playlist_checked_" + (window.getItems().indexOf(item) + 1);
            boolean checked = !MainActivity.preferences.getBoolean(key, true);
            // The flag defaults to true, so the first press unchecks.
            MainActivity.preferences.edit().putBoolean(key, checked).apply();
            ((OptionSelector) item).optionColor = checked ? ThemeResources.accentTextColor : ThemeResources.unmatchedTextColor;
            item.update();
            regroup();
        } else if (window == fileBrowser) {
            ListItem file = fileBrowser.openSelected(true);
            if (file != null) {
                // The file's path is the browser's directory path followed by the item's text.
                playUrl(fileBrowser.currentDirPath() + ((FileItem) file).text);
            }
        }
    }

    /**
     * The options menu (MENU or OK held) for what has the keys: the plugin window's item, the
     * file browser's file, the list's channel or group, else what plays (a file, or a channel).
     */
    private void showOptions() {
        BaseList over = window != null && window.isVisible() ? window : null;
        // The search, PIN, side and options windows get no options menu.
        if (over != null && over != pluginWindow && over != fileBrowser) {
            return;
        }
        mainMenu.setVisible(false);
        ListItem item = over != null ? over.getSelectedItem() : selectedRow();
        int count;
        if (over == pluginWindow) {
            String[] link = pluginWindow.getSelectedFiles();
            String name = pluginWindow.getPluginName();
            count = options.showInfoMenu(link != null ? link[0] : null, link != null ? link[1] : null,
                    link != null && PluginsCustoms.isLinkFavorite(name, link[1]),
                    pluginWindow.isFavoritesOpen() || PluginsCustoms.getFavoritesCount(name) > 0,
                    pluginWindow.isFavoritesOpen(), pluginWindow.getViewMode(), pluginWindow.isInfoSelected(),
                    pluginWindow.canSearch(), pluginWindow.canProxy());
        } else if (over != null) { // the file browser
            // Only items of type 3 get a menu; a count of 0 opens nothing.
            count = item instanceof FileItem && ((FileItem) item).type == 3
                    ? options.showTitledMenu(fileBrowser.currentDirPath(), ((FileItem) item).text) : 0;
        } else if (!channelList.isVisible() && currentUrl != null) {
            int name = currentUrl.lastIndexOf('/') + 1;
            count = options.showTitledMenu(currentUrl.substring(0, name), currentUrl.substring(name));
        } else {
            // With the list hidden, the menu is for the playing channel; a folder or content row
            // gives null.
            Channel channel = !channelList.isVisible() ? current : item instanceof ChannelRow ? ((ChannelRow) item).channel : null;
            // Folders with type > 0 only, so the "all" folder (type 0) and the content rows get no
            // group.
            if (channelList.isVisible() && showingFolders && item instanceof FileItem && ((FileItem) item).type > 0) {
                // A group folder
                channel = new Channel();
                channel.isGroup = true;
                channel.name = ((FileItem) item).tag;
                channel.isLocked = ChannelCustoms.isGroupLocked(channel);
            }
            // The favourites item is offered while any channel is a favourite, or while the
            // favourites view is on.
            boolean favorites = useFavorites;
            for (Channel c : channels) {
                favorites |= c.isFavorite;
            }
            count = options.showChannelMenu(channel, favorites, useFavorites,
                    MainActivity.preferences.getBoolean("pref_key_channels_list_adaptive_sorting", false), viewMode(),
                    sideType(), sideVisible(), channel != null ? channel.nextProgramme : null);
        }
        if (count > 0) {
            // With 4 items the height is 0.07 + 4 * 0.065 + 0.01 = 0.34 and the top is (1 - 0.34)
            // / 2 = 0.33. Long menus are capped at 0.96 and kept 0.02 from the top.
            float height = OsdView.rowUnit + count * OsdView.cellUnit + 0.01f;
            options.setBounds(0.3f, Math.max(0.02f, (1 - height) / 2), 0.4f, Math.min(0.96f, height));
            below = over;
            openWindow(options);
        }
    }

    /** The options menu's item chosen (OK): each type's job, for the menu's channel or group, or the plugin window. */
    private void chooseOption() {
        int type = options.getFocusedItemType();
        ListItem item = options.getSelectedItem();
        int index = item instanceof OptionSelector ? ((OptionSelector) item).index : 0;
        Channel channel = options.getCurrentMedia();
        SharedPreferences prefs = MainActivity.preferences;
        // The option's index picks from this table; index 0 gives null.
        String[] decoders = { null, getContext().getString(R.string.array_decoder_value_auto),
                getContext().getString(R.string.array_decoder_value_native), getContext().getString(R.string.array_decoder_value_hw),
                getContext().getString(R.string.array_decoder_value_sw), getContext().getString(R.string.array_decoder_value_hw_plus) };
        // The menu closes before the action, so a window the action opens (search, archive, PIN,
        // playlists) is not closed with it.
        showWindow(false);
        switch (type) {
            case 1: // the bottom menu
                openMainMenu();
                break;
            case 2: // the side window shown, or hidden
            case 3:
                prefs.edit().putBoolean("pref_key_channels_window_additional_selected", type == 2).apply();
                break;
            case 4:
                channel.isFavorite = !channel.isFavorite;
                ChannelCustoms.setFavorite(channel, channel.isFavorite);
                ChannelCustoms.save();
                regroup();
                break;
            case 5: // unlocking asks for the PIN
                // Locking needs no PIN. Unlocking with a PIN asked waits for checkPin (mode 2);
                // otherwise it toggles here.
                if (!channel.isLocked || !askPin(2, channel)) {
                    toggleLock(channel);
                }
                break;
            case 6:
                ChannelCustoms.setGroupHidden(channel, !ChannelCustoms.isGroupHidden(channel));
                ChannelCustoms.save();
                regroup();
                break;
            case 7:
                showPlaylists();
                break;
            case 8: // the plugin window's info panel
            case 9:
                pluginWindow.toggleInfo();
                break;
            case 10:
                pluginWindow.toggleFavorite();
                break;
            case 11: // the favourites, or all channels
                useFavorites = !useFavorites;
                regroup();
                break;
            case 12:
                pluginWindow.toggleFavoritesView();
                break;
            case 13:
                prefs.edit().putString("pref_key_channels_list_view_mode", VIEW_MODES[index]).apply();
                fillList();
                break;
            case 14:
                // The plugin window's view modes count from 1, the option indexes from 0.
                if (index + 1 != pluginWindow.getViewMode()) {
                    pluginWindow.toggleViewMode();
                }
                break;
            case 15:
                prefs.edit().putBoolean("pref_key_channels_list_adaptive_sorting",
                        !prefs.getBoolean("pref_key_channels_list_adaptive_sorting", false)).apply();
                fillList();
                break;
            case 16: // a reminder of the next programme, which the EPG window shows
                EpgNotifications.toggleNotification(channel.nextProgramme, channel, this);
                break;
            case 17:
                openWindow(new SearchMenu(this, 0.03f, 0.05f, 0.6f, 0.68f, channelsOf(0), null, sideType()));
                break;
            case 18: // the logo files of pref_key_logos_dir, or the logo names
                prefs.edit().putBoolean("pref_key_local_logos_assign_mode",
                        !prefs.getBoolean("pref_key_local_logos_assign_mode", false)).apply();
                break;
            case 19:
                PlayerController.setDecoder(channel, decoders[index]);
                // The playing channel opens again, so that its new decoder is used.
                if (channel.isSameAs(current)) {
                    playChannel(current);
                }
                break;
            case 20: // a file's or a plugin item's decoder
                PlayerController.saveDecoderFor(options.getDecoderKey(), decoders[index]);
                break;
            case 21:
                // Index 10 is no shift; index 12 gives +2 and index 8 gives -2.
                ChannelCustoms.setEpgShift(channel, index - 10);
                ChannelCustoms.save();
                reloadChannels();
                break;
            case 22:
                askText(R.string.text_search, null, pluginWindow::search);
                break;
            case 23: // "host:port"
                askText(R.string.text_set_proxy, PluginsCustoms.getProxy(pluginWindow.getPluginName()), pluginWindow::setProxy);
                break;
            case 24: // the past programmes (their whole EPG is asked for), to play one from its archive
                // Only with programmes loaded. The updater is also asked for the channel's whole
                // EPG, and updateChannelEpg then opens this window again.
                if (channel.epg != null && channel.epg.programs != null) {
                    openWindow(new HistoryMenu(this, 0.3f, 0.1f, 0.6f, 0.7f, channel));
                    if (MainActivity.instance != null && MainActivity.instance.updater != null) {
                        MainActivity.instance.updater.requestChannelEpg(channel);
                    }
                }
                break;
        }
    }

    /** A line of text to enter (prefilled with text), handed to then on OK. */
    private void askText(int title, String text, final Consumer<String> then) {
        final EditText input = new EditText(getContext());
        input.setSingleLine();
        input.setText(text);
        // The text is trimmed before it is handed on.
        new AlertDialog.Builder(getContext()).setTitle(title).setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> then.accept(input.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The playlists (pref_key_playlist_N), marked while checked (pref_key_playlist_checked_N): the list shows only those. */
    private void showPlaylists() {
        OptionsMenu menu = new OptionsMenu(this, 0.3f, 0.2f, 0.4f, 0.6f);
        String value;
        // As in MainActivity, the first empty slot ends the playlists.
        for (int n = 1; !TextUtils.isEmpty(value = MainActivity.preferences.getString("pref_key_playlist_" + n, null)); n++) {
            // The -1 limit keeps empty fields, so field 2, the name, is present even when it is
            // empty; the URL is shown then.
            String[] parts = value.split(";", -1);
            menu.addTextItem(parts.length > 2 && parts[2].length() > 0 ? parts[2] : parts[0]);
            // Row n - 1 is the item just added, as addTextItem adds in order.
            OptionSelector row = (OptionSelector) menu.getItems().get(n - 1);
            row.optionColor = MainActivity.preferences.getBoolean("pref_key_playlist_checked_" + n, true)
                    ? ThemeResources.accentTextColor : ThemeResources.unmatchedTextColor;
            row.update();
        }
        openWindow(menu);
    }

    /**
     * The side window's kind (MediaListMenu's window types): 2 the EPG channels (EPG assign
     * mode), 3 the logo files or 4 the logo names (logos assign mode), 5 the groups (groups
     * management mode), else 1 the EPG of the selected channel.
     */
    static int sideType() {
        SharedPreferences prefs = MainActivity.preferences;
        // With more than one mode set, EPG assignment wins over logos, and logos over groups.
        return prefs.getBoolean("pref_key_epgs_assign_mode", false) ? 2
                : prefs.getBoolean("pref_key_logos_assign_mode", false) ? (prefs.getBoolean("pref_key_local_logos_assign_mode", false) ? 3 : 4)
                : prefs.getBoolean("pref_key_groups_management_mode", false) ? 5 : 1;
    }

    private static boolean sideVisible() {
        // This defaults to true, while the options menu's items 2 and 3 store the choice.
        return MainActivity.preferences.getBoolean("pref_key_channels_window_additional_selected", true);
    }

    /** Whether the side window shows beside the list (not in the table view). */
    private boolean sideShown() {
        return sideVisible() && viewMode() != 3 && !showingFolders;
    }

    /** The side window for the mode the settings set, made again when it changed or the channels came. */
    BaseList side() {
        // Remade when the mode changes; setChannels also clears side so that it is filled again.
        if (side == null || sideKind != sideType()) {
            sideKind = sideType();
            if (sideKind == 2) {
                side = new ChannelMenu(this);
                ((ChannelMenu) side).loadChannels();
            } else if (sideKind == 3) {
                side = new LogoBrowser(this);
                ((LogoBrowser) side).loadLogos();
            } else if (sideKind == 4) {
                side = new LetterBrowser(this);
                ((LetterBrowser) side).selectLetter('a', true);
            } else if (sideKind == 5) {
                side = new GroupMenu(this);
                ((GroupMenu) side).setGroups(new ArrayList<String>(groups.subList(Math.min(1, groups.size()), groups.size())));
            } else {
                side = new ImageOverlay(this);
                ((ImageOverlay) side).setImageVisible(false);
            }
            side.setBounds(0.67f, 0.05f, 0.3f, 0.68f);
            // This makes the next frame call follow() for the selected row.
            sideItem = null;
        }
        return side;
    }

    /** The side window shows channel: its programmes, or what is assigned to it now. */
    private static void follow(BaseList side, Channel channel) {
        if (side instanceof ImageOverlay) {
            ((ImageOverlay) side).setTexts(channel != null ? channel.name : null, channel != null
                    ? programmeText(channel.currentProgramme) + "\n" + programmeText(channel.nextProgramme) : null, null);
        } else if (channel == null) {
            return;
        } else if (side instanceof ChannelMenu) {
            // The user's EPG id takes precedence over the tvg name.
            String id = channel.epg != null ? channel.epg.idUser != null ? channel.epg.idUser : channel.epg.tvgName : null;
            ((ChannelMenu) side).selectChannel(id != null ? new ChannelInfo(id, channel.epg.tvgName) : null);
        } else if (side instanceof LogoBrowser) {
            ((LogoBrowser) side).selectByName(channel.logo);
        } else if (side instanceof LetterBrowser && !TextUtils.isEmpty(channel.logoName)) {
            ((LetterBrowser) side).selectLetter(channel.logoName.charAt(0), false);
            ((LetterBrowser) side).selectName(channel.logoName);
        } else if (side instanceof GroupMenu) {
            ((GroupMenu) side).selectItem(channel.groupTitle);
        }
    }

    private static String programmeText(EpgProgramme programme) {
        return programme == null ? "" : String.format(Locale.US, "%tR  {%s}\n", programme.startTime, programme.title)
                + (programme.description != null ? programme.description + "\n" : "");
    }

    /**
     * OK in the side window of an assign mode: the list's channel gets the EPG channel (EpgCustoms),
     * the logo (CustomLogoStore: a file, or a name), or the group selected; the channels load again.
     */
    private void assign() {
        Channel channel = selectedChannel();
        // moveToGroup closes the window itself, and reads the group window's selection before
        // that.
        if (side instanceof GroupMenu) {
            moveToGroup(null, false);
            return;
        }
        showWindow(false);
        if (channel == null) {
            return;
        }
        if (side instanceof ChannelMenu) {
            ChannelInfo info = ((ChannelMenu) side).getSelectedChannel();
            EpgCustoms.setEpgId(channel.name, info != null ? info.getEpgId() : null);
            EpgCustoms.save();
        } else {
            // Side type 1 never gets here: selectCurrent gives the side window the keys only in
            // the other modes.
            String name = side instanceof LogoBrowser ? ((LogoBrowser) side).selectedName() : ((LetterBrowser) side).selectedName();
            // The boolean marks a logo file rather than a name.
            CustomLogoStore.putCustomLogo(channel.name, name, side instanceof LogoBrowser);
            CustomLogoStore.saveCustomLogos();
        }
        reloadChannels();
    }

    // ---- What the data updater (DataUpdater) hands on, on the main thread unless said.

    public void setChannels(ArrayList<Channel> channels, boolean notify, boolean keepProgress) {
        // null counts as no channels.
        this.channels = channels != null ? channels : new ArrayList<Channel>();
        // The selected index is read before regroup refills the list.
        int selected = channelList.getSelectedIndex();
        if (current != null && findIn(this.channels, current) != null) {
            // current is swapped for the new list's equal channel, so it carries the new data.
            current = findIn(this.channels, current);
        }
        overlay.setPlaylist(this.channels);
        // The side window is made again for them (its groups, EPG channels), unless it has the keys
        if (window != side) {
            side = null;
        }
        regroup();
        // In the assign modes (keepProgress) the rows stay where they were
        if (keepProgress) {
            // Restores the index regroup moved away from; fillList selects by channel, not by
            // position.
            channelList.setSelectedIndex(selected);
        }
        // A fresh list (notify: at start, or a playlist opened from outside) opens when nothing plays
        if (notify && current == null && !isMenuVisible() && this.channels.size() > 0) {
            showList();
        }
        invalidate();
    }

    /** The VOD playlists' channels, for the VOD plugin's window (its list listed again while it shows them). */
    public void setChannelsVOD(ArrayList<Channel> channels) {
        channelsVOD = channels;
        vodPlugin.setChannelsVOD(channels);
        if (pluginWindow.getPlugin() == vodPlugin) {
            pluginWindow.setPlugin(vodPlugin);
        }
        fillList();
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
    public void setSplashProgress(int progress, boolean visible) {
        splash.setPercent(progress);
        if (visible) {
            // After the loader has finished once, later loads show only as the bar.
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
    public void onSettingsClosed(boolean remoteChanged, boolean clockChanged) {
        if (remoteChanged && MainActivity.instance != null)
            MainActivity.instance.updateRemoteServer();
        // The flags are OR-ed in, so two closes before the next frame keep both changes.
        this.remoteChanged |= remoteChanged;
        this.clockChanged |= clockChanged;
        postInvalidate();
    }

    /** At start, when a seek area was made before: the info bar gets its seek area again. */
    public void restoreSeekBar() {
        overlay.initSeekBar();
        invalidate();
    }

    /**
     * After the first load: with pref_key_play_last_channel_at_startup, the channel last played
     * plays again, in the full version only.
     */
    public void playLastChannelAtStartup() {
        Channel last = lastChannel();
        if (MainActivity.unlockedFullVersion && last != null && current == null && currentUrl == null
                && MainActivity.preferences.getBoolean("pref_key_play_last_channel_at_startup", false)) {
            playChannel(last);
            // setChannels may have opened the list at start; it closes for the channel.
            channelList.setVisible(false);
        }
    }

    /** One channel's whole EPG has been loaded: the listed channel and the info bar take it. */
    public void updateChannelEpg(Channel channel) {
        Channel listed = findIn(channels, channel);
        if (listed != null) {
            listed.epg = channel.epg;
            listed.resetPosition();
            overlay.setPlaylist(channels);
            // The archive's past programmes, when it shows this channel's
            if (window instanceof HistoryMenu && window.isVisible() && listed.isSameAs(((HistoryMenu) window).getChannel())) {
                openWindow(new HistoryMenu(this, 0.3f, 0.1f, 0.6f, 0.7f, listed));
            }
            if (channelList.isVisible() && !showingFolders) {
                // fillList selects by channel, so the index is put back to keep the row in place.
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

    /**
     * The clock as the settings give it: pref_key_clock_position's corner (0 top left, 1 top right,
     * 2 bottom left, 3 bottom right), pref_key_clock_font_size's height (0..2), the 12 or 24 hour
     * format of the start.
     */
    private void makeClock() {
        // The preferences must hold integer strings. Position 3 (odd: right, ≥ 2: bottom) puts the
        // clock at x 0.73, y 0.98 - height. Font size 1 gives a height of 0.055, and 2 gives 0.07.
        int position = Integer.parseInt(MainActivity.preferences.getString("pref_key_clock_position", "1"));
        float height = 0.04f + 0.015f * Integer.parseInt(MainActivity.preferences.getString("pref_key_clock_font_size", "1"));
        // Locale.US keeps the digits and AM/PM the same in every app language.
        clockFormat = new SimpleDateFormat(isTimeFormat24h ? "HH:mm" : "h:mm a", Locale.US);
        clockLabel = new MarqueeText("", ThemeResources.CLOCK_COLOR);
        clockLabel.setShadow(true);
        clockLabel.setGravity(position % 2 == 0 ? 0 : 2);
        clockLabel.setBounds(position % 2 == 0 ? 0.02f : 0.73f, position < 2 ? 0.02f : 0.98f - height, 0.25f, height);
    }

    /** The updater has stopped: the sync item asks it for nothing more. */
    public void onUpdaterStopped() {
        updaterStopped = true;
    }

    // ---- Drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // The settings set these flags from any thread; they are read and cleared here on the
        // drawing thread.
        if (remoteChanged) {
            remoteChanged = false;
            remote = new RemoteControlOverlay(this);
        }
        if (clockChanged) {
            clockChanged = false;
            // A new overlay takes the clock settings, so it gets the playing entry and URL again.
            overlay = new OsdOverlay(player);
            overlay.setEntry(current);
            overlay.setPath(currentUrl, null);
            clockLabel = null;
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
            // Subtitles move up above the info bar while it shows.
            subtitleLabel.setBounds(0.1f, overlay.isShowing() ? 0.66f : 0.88f, 0.8f, 0.06f);
            subtitleLabel.draw(canvas);
        }
        overlay.draw(canvas);
        if (!overlay.isShowing()) {
            statusIcon.draw(canvas);
        }

        if (channelList.isVisible()) {
            int[] pressed = channelList.draw(canvas);
            // A touched row that handlePress accepts counts as OK.
            if (pressed != null && pressed[0] >= 0 && channelList.handlePress(pressed[0])) {
                selectCurrent(0);
            }
            showLogo(selectedRow());
            if (viewMode() != 3 || showingFolders) {
                logoView.draw(canvas);
            }
            if (sideShown()) {
                BaseList shown = side();
                // The side window, once closed by showWindow(false), hands the keys back to the
                // list.
                if (window == shown && !shown.isVisible()) {
                    window = null; // closed: the list has the keys again
                }
                shown.setVisible(true);
                // Follow only while the list has the keys and its selection moved, so a choice in
                // the side window is not overwritten.
                if (window != shown && selectedRow() != sideItem) {
                    sideItem = selectedRow();
                    follow(shown, selectedChannel());
                }
                shown.draw(canvas);
            }
        }
        if (seekTracker != null) {
            if (seekTracker.resetScroll()) {
                seekTracker.setScrolling(false, 0, 0);
            }
            // 0.2 of the height, as a fraction of the width: on 1920x1080 that is 0.1125, or 216
            // px, the same as 0.2 * 1080.
            float width = 0.2f * h / w;
            rect.set((0.5f - width / 2) * w, 0.42f * h, (0.5f + width / 2) * w, 0.52f * h);
            paint.setStyle(Paint.Style.FILL);
            Painter.applyColor(ThemeResources.panelColor, 1, paint);
            canvas.drawRoundRect(rect, 0.01f * h, 0.01f * h, paint);
            seekTracker.setBounds(0.5f - width / 2, 0.435f, width, 0.07f);
            seekTracker.draw(canvas);
        }
        volumeSlider.draw(canvas);
        // The side window was drawn above, with the list; under the options menu the window it
        // opened over is drawn first.
        if (window != null && window != side) {
            if (window == options && below != null) {
                below.draw(canvas);
            }
            window.draw(canvas);
        }
        if (mainMenu.isVisible()) {
            mainMenu.layoutItem(0.86f, ThemeResources.menuItemSpacing, (float) w / h);
            mainMenu.drawItem(canvas, overlay);
        }

        if (MainActivity.preferences.getBoolean("pref_key_show_clock", false)) {
            if (clockLabel == null) {
                makeClock();
            }
            clockLabel.setText(clockFormat.format(new Date()), ThemeResources.CLOCK_COLOR);
            clockLabel.draw(canvas);
        }

        if (toastUntil > System.currentTimeMillis()) {
            rect.set(0.6f * w, 0.03f * h, 0.97f * w, 0.15f * h);
            paint.setStyle(Paint.Style.FILL);
            Painter.applyColor(ThemeResources.panelColor, 1, paint);
            canvas.drawRoundRect(rect, 0.01f * h, 0.01f * h, paint);
            // The icon (a square of 0.08 of the height) at the left, the text beside it
            Bitmap icon = toastIcon != 0 ? ThemeResources.getIcon(toastIcon) : null;
            float indent = 0;
            if (icon != null) {
                // The icon is 0.08 of the height wide; the text is indented by 0.09 of the height,
                // as a fraction of the width.
                indent = 0.09f * h / w;
                rect.set(0.61f * w, 0.05f * h, 0.61f * w + 0.08f * h, 0.13f * h);
                canvas.drawBitmap(icon, null, rect, null);
            }
            toastCaptionLabel.setBounds(0.61f + indent, 0.04f, 0.35f - indent, 0.05f);
            toastCaptionLabel.draw(canvas);
            toastMessageLabel.setBounds(0.61f + indent, 0.095f, 0.35f - indent, 0.045f);
            toastMessageLabel.draw(canvas);
        }

        splash.setBounds(0.5f - 0.3f * h / w, 0.4f, 0.6f, 0.1f);
        splash.draw(canvas);
        // After the loader has finished, the load bar draws while the splash is shown.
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
