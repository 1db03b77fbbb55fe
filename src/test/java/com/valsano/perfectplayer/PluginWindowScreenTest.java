/*
 * Exercises the plugin window. Before each test, a server serves a one-channel live playlist and a
 * three-file VOD playlist, and both are stored in preferences with the second marked VOD. The
 * media-info provider records every source it is asked for in played and gives each a 600 s
 * duration. launch() waits for the live channel and the VOD channels. open() moves up the channel
 * list to a named content row and presses OK. option() picks an options-menu item by type, and
 * answer() fills in the latest text dialog. One test puts a TreePlugin into PluginFactory's static
 * pluginsVideo by reflection, and stop() clears it.
 */
package com.valsano.perfectplayer;

import static com.valsano.perfectplayer.DataUpdaterTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.marquee.ListItem;
import com.valsano.perfectplayer.overlay.ChannelTableRow;
import com.valsano.perfectplayer.overlay.FileItem;
import com.valsano.perfectplayer.plugin.Plugin;
import com.valsano.perfectplayer.plugin.PluginFactory;
import com.valsano.perfectplayer.plugin.PluginsCustoms;
import com.valsano.perfectplayer.plugin.TreePlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The plugin window on the main screen: opened from the channel list's content rows with a VOD
 * playlist loaded (or a plugin from the plugins directory), driven by keys, its options menu
 * (MENU) acting on it; Robolectric's MediaPlayer plays (the sources it is given are noted).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class PluginWindowScreenTest {
    private HttpServer http;
    private String base;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private OsdView osd;
    /**
     * Every source handed to the media player, in order. The last entry is the one asked for most
     * recently.
     */
    private final ArrayList<DataSource> played = new ArrayList<>();

    @Before
    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Alien and Heat are in Films and Lost 1 is in Series. Any other path gets an empty
            // body.
            byte[] body = (path.equals("/tv.m3u") ? "#EXTM3U\n#EXTINF:-1,Zed One\n" + base + "/live/1.ts\n"
                    : path.equals("/vod.m3u") ? "#EXTM3U\n#EXTINF:-1 group-title=\"Films\",Alien\n" + base + "/vod/alien.mp4\n"
                    + "#EXTINF:-1 group-title=\"Series\",Lost 1\n" + base + "/vod/lost1.mp4\n"
                    + "#EXTINF:-1 group-title=\"Films\",Heat\n" + base + "/vod/heat.mp4\n" : "").getBytes(StandardCharsets.UTF_8);
            // An empty body becomes a 404 with no body, so the write below writes zero bytes.
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600_000, 0);
            info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });
        // Written in @Before, so a relaunch within a test sees the same playlists and settings.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_playlist_1", base + "/tv.m3u;m3u;;0")
                .putString("pref_key_playlist_2", base + "/vod.m3u;m3u;Films;1") // marked VOD
                .putString("pref_key_last_startup_day", DataUpdaterTest.day())
                .putBoolean("pref_key_download_supposed_logos", false).commit();
    }

    private void launch() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        osd = activity.osdView;
        // A non-null channelsVOD shows that the VOD playlist has loaded too.
        await(() -> osd.channels.size() == 1 && osd.channelsVOD != null);
    }

    @After
    public void stop() throws Exception {
        // pluginsVideo is static. Clearing it keeps a plugin set in one test from reaching the
        // next.
        plugins(null);
        if (controller != null) {
            DataUpdater updater = activity.updater;
            controller.pause().stop().destroy();
            updater.join(10000);
        }
        http.stop(0);
    }

    /** The plugins that PluginFactory found in the plugins directory (jars, which load on a device only). */
    private static void plugins(ArrayList<Plugin> plugins) throws ReflectiveOperationException {
        // The field is private and static, so it is opened by reflection and set with a null
        // target.
        Field found = PluginFactory.class.getDeclaredField("pluginsVideo");
        found.setAccessible(true);
        found.set(null, plugins);
    }


    private void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The names the window lists, flat (a table's rows cell by cell), once it has loaded. */
    private String names() throws InterruptedException {
        // Loading is asynchronous, so this waits until it ends. The loop then rereads getItems()
        // each time and treats null as no items.
        await(() -> !osd.pluginWindow.isLoading());
        StringBuilder names = new StringBuilder();
        for (int i = 0; osd.pluginWindow.getItems() != null && i < osd.pluginWindow.getItems().size(); i++) {
            ListItem item = osd.pluginWindow.getItems().get(i);
            // A table row contributes its non-null cells in order, and any other row contributes
            // itself. Names are joined with commas, such as "Alien,Heat".
            for (ListItem cell : item instanceof ChannelTableRow ? ((ChannelTableRow) item).getCells() : java.util.List.of(item))
                if (cell != null)
                    names.append(names.length() > 0 ? "," : "").append(((FileItem) cell).text);
        }
        return names.toString();
    }

    /** Opens the content window of that name from the list. */
    private void open(String name) {
        // Presses UP at most five times. If the name is never reached, OK opens the wrong row and
        // the asserts below fail.
        for (int i = 0; i < 5 && !name.equals(((FileItem) osd.selectedRow()).text); i++)
            key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(osd.window == osd.pluginWindow && osd.pluginWindow.isVisible());
        assertFalse(osd.channelList.isVisible());
    }

    /** MENU in the window: its options menu, where the item of that type is chosen. */
    private void option(int type) {
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(osd.options.isVisible());
        // Presses DOWN at most ten times. The assert fails if the type is still not focused.
        for (int i = 0; i < 10 && osd.options.getFocusedItemType() != type; i++)
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(type, osd.options.getFocusedItemType());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** The text dialog's answer. */
    private void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle() runs everything the positive button posted, such as the reload that follows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void frame() {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void theVodWindowOpensFromTheListListsItsCategoriesOpensOneAndPlaysAFile() throws Exception {
        launch();
        open("VOD");
        // The categories come from group-title in order of first appearance. OK opens Films, and
        // DOWN moves from Alien to Heat.
        assertEquals("Films,Series", names());
        frame();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Alien,Heat", names());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> osd.player.isActive());
        assertEquals(DataSource.toDataSource(base + "/vod/heat.mp4"), played.get(played.size() - 1));
        assertEquals(base + "/vod/heat.mp4", osd.currentUrl);
        assertFalse(osd.pluginWindow.isVisible());
    }

    @Test
    public void itsOptionsSwitchTheTableAndTheInfoPanelWhichComeBackAfterARestart() throws Exception {
        launch();
        open("VOD");
        names();
        key(KeyEvent.KEYCODE_MENU); // VOD offers no search, proxy or favourites
        ArrayList<Integer> types = new ArrayList<>();
        for (ListItem item : osd.options.getItems())
            types.add(((FileItem) item).type);
        // The VOD window offers exactly these three option types, in this order.
        assertEquals("[1, 8, 14]", types.toString());
        key(KeyEvent.KEYCODE_BACK); // the options close, the window stays
        assertTrue(osd.pluginWindow.isVisible() && osd.window == osd.pluginWindow);

        key(KeyEvent.KEYCODE_MENU);
        for (int i = 0; i < 2; i++)
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        // The two DOWN presses and RIGHT pick the table entry, which leaves view mode 2.
        key(KeyEvent.KEYCODE_DPAD_RIGHT); // the table
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, osd.pluginWindow.getViewMode());
        option(8); // the info panel
        assertTrue(osd.pluginWindow.isInfoSelected());
        assertEquals("Films,Series", names());
        frame();
        key(KeyEvent.KEYCODE_BACK); // the window closes, the list comes back
        assertFalse(osd.pluginWindow.isVisible());
        assertTrue(osd.channelList.isVisible());

        // The updater is taken before destroy so its thread can be joined.
        DataUpdater updater = activity.updater;
        controller.pause().stop().destroy();
        updater.join(10000);
        launch();
        // The view mode and the info panel come back after the new launch, so both are stored
        // beyond the destroyed activity.
        assertEquals(2, osd.pluginWindow.getViewMode());
        assertTrue(osd.pluginWindow.isInfoSelected());
    }

    @Test
    public void aPluginsSearchProxyAndFavouritesAreReachedFromItsOptions() throws Exception {
        launch();
        TreePlugin tree = new TreePlugin();
        ArrayList<Plugin> found = new ArrayList<>();
        found.add(tree);
        plugins(found);
        // The plugin is set after launch, so the list is closed and opened again before its row
        // can be reached.
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_DPAD_CENTER); // the list again, with the plugin's row
        open("Tree");
        assertEquals("Films,Shows,Intro", names());

        option(23);
        // The proxy answer ends up both on the plugin and under its name in PluginsCustoms. The
        // listing reloads with the same names.
        answer("127.0.0.1:3128");
        assertEquals("Films,Shows,Intro", names());
        assertEquals("127.0.0.1:3128", tree.proxy);
        assertEquals("127.0.0.1:3128", PluginsCustoms.getProxy("Tree"));
        option(22);
        // Searching for "Film 3" leaves that single entry.
        answer("Film 3");
        assertEquals("Film 3", names());
        option(10); // a favourite
        // The favourite is stored under the plugin's name and the entry's link.
        assertTrue(PluginsCustoms.isLinkFavorite("Tree", "http://127.0.0.1/film3.mp4"));
        key(KeyEvent.KEYCODE_DPAD_LEFT); // back to the top
        names();
        option(12); // the favourites
        assertTrue(osd.pluginWindow.isFavoritesOpen());
        assertEquals("Film 3", names());
    }
}
