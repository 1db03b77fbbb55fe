/*
 * Drives the running app through its options as a user would, with the channel and EPG data served
 * by an in-process HTTP server. Before each test, start() brings up the server, makes MediaPlayer
 * record every source it is given in played, and writes the preferences; each test then adds its
 * own preferences before launch(), which builds MainActivity and waits for the three channels. The
 * key helpers dispatch key events and advance the main looper, and option() and value() find an
 * options-menu item by its type rather than by its position. After each test, stop() destroys the
 * activity, waits for its DataUpdater thread to end, and stops the server.
 */
package com.valsano.perfectplayer;

import static com.valsano.perfectplayer.DataUpdaterTest.await;
import static com.valsano.perfectplayer.DataUpdaterTest.programme;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.custom.ChannelCustoms;
import com.valsano.perfectplayer.epg.EpgLoader;
import com.valsano.perfectplayer.epg.EpgNotifications;
import com.valsano.perfectplayer.logos.CustomLogoStore;
import com.valsano.perfectplayer.marquee.BaseList;
import com.valsano.perfectplayer.marquee.ListItem;
import com.valsano.perfectplayer.marquee.overlay.TextItem;
import com.valsano.perfectplayer.menu.FileBrowser;
import com.valsano.perfectplayer.menu.GroupMenu;
import com.valsano.perfectplayer.menu.HistoryMenu;
import com.valsano.perfectplayer.menu.ImageOverlay;
import com.valsano.perfectplayer.menu.LetterBrowser;
import com.valsano.perfectplayer.menu.LogoBrowser;
import com.valsano.perfectplayer.menu.OptionsMenu;
import com.valsano.perfectplayer.menu.PinDialog;
import com.valsano.perfectplayer.menu.SearchMenu;
import com.valsano.perfectplayer.overlay.ChannelTableRow;
import com.valsano.perfectplayer.overlay.FileItem;
import com.valsano.perfectplayer.player.PlayedUrlStore;
import com.valsano.perfectplayer.player.PlayerController;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The channel options as a user meets them: the options menu (MENU held) over the main screen's
 * list, each item's job, and the windows it opens; the app runs against a local server's
 * playlist and EPG, and Robolectric's MediaPlayer plays (the sources it is given are noted).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class ChannelOptionsTest {
    private HttpServer http;
    /**
     * The server's own URL, known only after it starts. The playlist it serves embeds it, so every
     * channel and EPG link points back to this server.
     */
    private String base;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private OsdView osd;
    /**
     * Every DataSource handed to the shadow MediaPlayer, in order; the last entry is what is
     * playing now.
     */
    private final ArrayList<DataSource> played = new ArrayList<>();

    @Before
    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves only /tv.m3u and /epg.xml. Any other path, such as the second playlist's
        // /more.m3u, gets a 404.
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // base is read when a request arrives, not when the handler is built, so the URLs are
            // right even though base is set after create().
            byte[] body = path.equals("/tv.m3u") ? ("#EXTM3U url-tvg=\"" + base + "/epg.xml\"\n"
                    // Zed One's URL names a provider with an archive
                    + "#EXTINF:-1 tvg-id=\"z1\" group-title=\"News\",Zed One\n" + base + "/edem.tv/1.ts\n"
                    + "#EXTINF:-1 group-title=\"Sport\",Zed Two\n" + base + "/live/2.ts\n"
                    + "#EXTINF:-1 group-title=\"News\",Zed Three\n" + base + "/live/3.ts\n").getBytes(StandardCharsets.UTF_8)
                    : path.equals("/epg.xml") ? ("<?xml version=\"1.0\"?><tv><channel id=\"z1\"><display-name>Zed One</display-name>"
                    + "</channel>" + programme("z1", -90, -30, "Before") + programme("z1", -30, 30, "Now")
                    + programme("z1", 30, 90, "Later")
                    + "</tv>").getBytes(StandardCharsets.UTF_8) : null;
            // A length of -1 sends a 404 with no body; for a 200 the exact byte count is declared
            // before the body is written.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        // The port is read back from the bound address, because port 0 was asked for.
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // A duration of Integer.MAX_VALUE milliseconds makes every stream effectively endless.
            // The rendering-start info at 1 ms makes the player report the picture as begun almost
            // at once.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0);
            info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });
        // A static field, so a PIN entered in an earlier test could otherwise count as just
        // entered in this one.
        OsdView.lastPinTime = 0;
        // These must be committed before launch(), because the activity reads them while starting.
        prefs().putString("pref_key_playlist_1", base + "/tv.m3u;m3u;;0")
                .putString("pref_key_last_startup_day", DataUpdaterTest.day())
                .putBoolean("pref_key_download_supposed_logos", false).commit();
    }

    private static android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /** Starts the app as the launcher does, and waits for the channels. */
    private void launch() throws InterruptedException {
        // setup() takes the activity through create, start and resume, as the launcher would.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        osd = activity.osdView;
        // Three channels means the playlist has been fetched and parsed, so the list can be
        // navigated.
        await(() -> osd.channels.size() == 3);
    }

    private void restart() throws InterruptedException {
        // Taken before destroying, because launch() replaces activity and its updater.
        DataUpdater updater = activity.updater;
        controller.pause().stop().destroy();
        // Waits up to 10 s for the old updater thread to finish, so it cannot write data while the
        // new activity loads.
        updater.join(10000);
        launch();
    }

    @After
    public void stop() throws InterruptedException {
        // controller is null when a test failed before launch(), and then there is no activity to
        // end.
        if (controller != null) {
            DataUpdater updater = activity.updater;
            controller.pause().stop().destroy();
            if (updater != null)
                updater.join(10000);
        }
        http.stop(0);
    }


    private static void run(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due; the real
        // clock is not waited on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // 20 ms is enough for the looper to run what the key posted.
        run(20);
    }

    /** The key held: it repeats before it is let go. */
    private void hold(int code) {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code);
        activity.dispatchKeyEvent(down);
        // A repeat event 600 ms after the press, with a repeat count of 1, makes the app treat the
        // key as held. Held MENU is what opens the options menu.
        activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 600, 1));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        run(20);
    }

    private static String text(ListItem item) {
        // Returns null for rows that are not FileItems, such as table rows. String.valueOf in
        // select() turns that null into "null".
        return item instanceof FileItem ? ((FileItem) item).text : null;
    }

    /** Down the list (or the window with the keys) to the row whose text holds text. */
    private void select(BaseList list, String text) {
        // In the channel list the selection is read through osd.selectedRow() rather than
        // getSelectedItem(). The loop stops after 12 presses, so a row that never appears ends in
        // the assertion below, with the sought text as its message.
        for (int i = 0; i < 12 && !String.valueOf(text(list == osd.channelList ? osd.selectedRow() : list.getSelectedItem())).contains(text); i++)
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(text, String.valueOf(text(list == osd.channelList ? osd.selectedRow() : list.getSelectedItem())).contains(text));
    }

    private void select(String row) {
        select(osd.channelList, row);
    }

    /** Opens the options menu (MENU held) unless it shows, and chooses the item of that type. */
    private void option(int type) {
        // The menu is reopened only when it is not the showing window, so a call right after
        // another one uses the menu already open.
        if (osd.window != osd.options || !osd.options.isVisible())
            hold(KeyEvent.KEYCODE_MENU);
        assertTrue(osd.options.isVisible());
        ArrayList<ListItem> items = osd.options.getItems();
        // Bounded by the item count, so a type the menu lacks fails the assertion instead of
        // looping forever.
        for (int i = 0; i < items.size() && osd.options.getFocusedItemType() != type; i++)
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(type, osd.options.getFocusedItemType());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private Channel channel(String name) {
        for (Channel channel : osd.channels)
            if (channel.name.equals(name))
                return channel;
        return null;
    }

    private String playing() {
        Channel channel = activity.player.getCurrentChannel();
        // A current channel alone is not enough; it counts only while the player is active.
        return channel != null && activity.player.isActive() ? channel.name : null;
    }

    /**
     * Tests call this so that the window's drawing code runs, and some read pixels from the
     * result.
     */
    private Bitmap frame() {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    // ---- One job each

    @Test
    public void aFavouriteSurvivesARestartAndTheFavouritesViewListsOnlyThem() throws Exception {
        launch();
        select("Zed Two");
        // Type 4 toggles the favourite mark. The restart checks that the mark is kept across a new
        // activity.
        option(4);
        restart();
        assertTrue(channel("Zed Two").isFavorite);
        assertFalse(channel("Zed One").isFavorite);
        // Only Zed Two is a favourite, so only its group Sport remains. The row still shows its
        // number 2 from the full playlist, followed by the Files row.
        option(11); // favourites only
        assertEquals("[All, Sport]", osd.groups.toString());
        assertEquals("2  Zed Two\n ", text(osd.channelList.getItems().get(0)));
        assertEquals("Files", text(osd.channelList.getItems().get(1)));
        frame();
    }

    @Test
    public void aLockedChannelAsksForThePinRefusesAWrongOneAndTakesTheRight() throws Exception {
        prefs().putString("pref_key_pin", "1234").commit();
        launch();
        select("Zed Two");
        // Type 5 locks the selected channel; OK on its row then asks for the PIN instead of
        // playing.
        option(5);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(osd.window instanceof PinDialog && osd.window.isVisible());
        frame();
        // The digit keycodes are consecutive, so KEYCODE_0 + 1 is KEYCODE_1.
        for (int digit : new int[] { 1, 1, 1, 1 })
            key(KeyEvent.KEYCODE_0 + digit);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        run(100);
        assertFalse(osd.window.isVisible());
        assertEquals("Wrong PIN", osd.toastMessage);
        assertNull(playing());

        // After the wrong PIN the dialog is closed, so OK on the row opens it again.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        for (int digit : new int[] { 1, 2, 3, 4 })
            key(KeyEvent.KEYCODE_0 + digit);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        run(100);
        assertEquals("Zed Two", playing());
    }

    @Test
    public void aHiddenGroupDisappearsOnceTheGroupsAreNoLongerManaged() throws Exception {
        // In management mode a hidden group stays listed so that it can be shown again.
        prefs().putBoolean("pref_key_groups_management_mode", true).commit();
        launch();
        select("Zed One");
        option(6);
        assertEquals("[All, News, Sport]", osd.groups.toString()); // still there to be shown again
        MainActivity.preferences.edit().putBoolean("pref_key_groups_management_mode", false).commit();
        // resetFlags() triggers a new update; the hidden News group then drops out with both of
        // its channels.
        activity.updater.resetFlags(); // as the settings do when they close
        await(() -> osd.groups.size() == 2);
        assertEquals("[All, Sport]", osd.groups.toString());
        assertEquals(2, osd.channelList.getItems().size()); // Zed Two and the files
    }

    @Test
    public void aMovedChannelShowsInItsNewGroup() throws Exception {
        prefs().putBoolean("pref_key_groups_management_mode", true).commit();
        launch();
        select("Zed Two");
        // In this mode OK on a channel opens a GroupMenu with the channel's own group selected,
        // and UP from Sport reaches News.
        key(KeyEvent.KEYCODE_DPAD_CENTER); // the groups beside the list take the keys
        assertTrue(osd.window instanceof GroupMenu);
        assertEquals("Sport", text(osd.window.getSelectedItem()));
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("News", text(osd.window.getSelectedItem()));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> "News".equals(channel("Zed Two").groupTitle));

        select("Zed Three");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Index 0 is the entry that makes a new group.
        osd.window.setSelectedIndex(0); // a new group, named in a dialog
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Films ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The typed "Films " is stored trimmed. Sport disappears from the groups because Zed Two,
        // its only channel, moved to News.
        await(() -> "Films".equals(channel("Zed Three").groupTitle));
        assertEquals("[All, News, Films]", osd.groups.toString());
    }

    @Test
    public void anArchiveProgrammePlaysFromItsArchiveUrl() throws Exception {
        launch();
        await(() -> channel("Zed One").currentProgramme != null);
        select("Zed One");
        option(24);
        assertTrue(osd.window instanceof HistoryMenu);
        // Its whole EPG comes: the programmes that have begun, the latest first
        await(() -> osd.window.getItems().size() == 2);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Before", text(osd.window.getSelectedItem()));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        run(100);
        Channel zed = channel("Zed One");
        // The channel's URL contains edem.tv, which is why an archive URL exists: the live URL
        // with a utc query added.
        assertTrue(zed.archiveUrl, zed.archiveUrl.startsWith(base + "/edem.tv/1.ts?utc="));
        assertEquals(DataSource.toDataSource(zed.archiveUrl), played.get(played.size() - 1));
        assertEquals("Zed One", playing());

        // OK on the channel's row in the list returns it to the live URL.
        key(KeyEvent.KEYCODE_DPAD_CENTER); // its row in the list: live again
        run(100);
        assertEquals(DataSource.toDataSource(base + "/edem.tv/1.ts"), played.get(played.size() - 1));
    }

    @Test
    public void aReminderOfTheNextProgrammeTellsWhenItStarts() throws Exception {
        launch();
        await(() -> channel("Zed One").nextProgramme != null);
        Channel zed = channel("Zed One");
        // Moves the start 2 s ahead, so the 3 s run below passes it.
        zed.nextProgramme.startTime = System.currentTimeMillis() + 2000; // about to start
        select("Zed One");
        // Type 16 toggles the reminder: on, then off, then on again.
        option(16);
        assertTrue(EpgNotifications.hasNotification(zed.nextProgramme, zed));
        option(16); // cancelled
        assertFalse(EpgNotifications.hasNotification(zed.nextProgramme, zed));
        option(16);
        run(3000);
        assertEquals("Zed One", osd.toastCaption);
        assertEquals("Later", osd.toastMessage);
        assertEquals(0xFF9CCC65, frame().getPixel(607, 48)); // its icon (6) beside the text
        // The reminder is removed once it has fired.
        assertFalse(EpgNotifications.hasNotification(zed.nextProgramme, zed));
    }

    @Test
    public void searchFindsAChannelByItsLettersAndPlaysIt() throws Exception {
        launch();
        option(17);
        assertTrue(osd.window instanceof SearchMenu);
        // Each OK on a letter narrows the results: "T" leaves Zed Two and Zed Three, then "W"
        // leaves Zed Two alone.
        select(osd.window, "T");
        key(KeyEvent.KEYCODE_DPAD_CENTER); // Zed Two, Zed Three
        select(osd.window, "W");
        frame();
        key(KeyEvent.KEYCODE_DPAD_CENTER); // Zed Two alone: the result has the keys
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        run(100);
        assertEquals("Zed Two", playing());
        assertFalse(osd.window.isVisible());
    }

    @Test
    public void anAssignedLogoIsUsedAfterTheNextUpdate() throws Exception {
        // A 4x4 blue PNG in a local logos folder. Local assign mode offers the folder's files
        // beside the list.
        File logos = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mylogos");
        logos.mkdirs();
        Bitmap blue = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(new File(logos, "blue.png"))) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        prefs().putBoolean("pref_key_logos_assign_mode", true).putBoolean("pref_key_local_logos_assign_mode", true)
                .putString("pref_key_logos_dir", logos.getPath()).commit();
        launch();
        select("Zed Two");
        key(KeyEvent.KEYCODE_DPAD_CENTER); // the logo files beside the list take the keys
        assertEquals("blue.png", text(osd.window.getSelectedItem()));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        await(() -> "blue.png".equals(channel("Zed Two").logo));
        // A frame is drawn on each poll, since the list loads its icons while drawing. Row 1 is
        // Zed Two's.
        await(() -> {
            frame();
            Bitmap icon = ((FileItem) osd.channelList.getItems().get(1)).icon;
            return icon != null && icon.getPixel(1, 1) == Color.BLUE;
        });
    }

    @Test
    public void anAssignedEpgIsUsedAfterTheNextUpdate() throws Exception {
        prefs().putBoolean("pref_key_epgs_assign_mode", true).commit();
        launch();
        // The EPG lists one channel, z1, whose name the browser shows in capitals.
        await(() -> EpgLoader.getChannels() != null && EpgLoader.getChannels().size() == 1);
        key(KeyEvent.KEYCODE_DPAD_CENTER); // the list (it does not open by itself in this mode)
        select("Zed Two");
        key(KeyEvent.KEYCODE_DPAD_CENTER); // the EPG channels beside the list take the keys
        assertEquals("ZED ONE", text(osd.window.getSelectedItem()));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        MainActivity.preferences.edit().putBoolean("pref_key_epgs_assign_mode", false).commit();
        // The assignment takes effect only once the reload runs with the mode off.
        activity.updater.requestReload(false); // as the settings do when the mode ends
        await(() -> channel("Zed Two").currentProgramme != null);
        assertEquals("Now", channel("Zed Two").currentProgramme.title);
    }

    @Test
    public void aLocalVideoFilePlaysFromTheFileBrowser() throws Exception {
        // notes.txt is there to show that non-video files are filtered out.
        File films = new File(Environment.getExternalStorageDirectory(), "films");
        films.mkdirs();
        new File(films, "clip.mp4").createNewFile();
        new File(films, "notes.txt").createNewFile();
        launch();
        select("Files");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(osd.window instanceof FileBrowser);
        assertFalse(osd.channelList.isVisible());
        select(osd.window, "films");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, osd.window.getItems().size()); // "..", and the video alone
        select(osd.window, "clip.mp4");
        frame();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        run(100);
        // The played source and currentUrl are the canonical path, so the assertion compares
        // against the same form.
        String path = new File(films, "clip.mp4").getCanonicalPath();
        assertEquals(DataSource.toDataSource(path), played.get(played.size() - 1));
        assertEquals(path, osd.currentUrl);
        assertFalse(osd.window.isVisible());
        // Reopening the browser places its selection on the file now playing.
        key(KeyEvent.KEYCODE_DPAD_CENTER); // the list, where the browser opens on the file playing
        select("Files");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("clip.mp4", text(osd.window.getSelectedItem()));
    }

    // ---- The rules they rest on

    /** The options menu's value item of that type moved steps right, then OK. */
    private void value(int type, int steps) {
        hold(KeyEvent.KEYCODE_MENU);
        // At most 15 presses, and unlike option() the menu is always opened anew by holding MENU.
        for (int i = 0; i < 15 && osd.options.getFocusedItemType() != type; i++)
            key(KeyEvent.KEYCODE_DPAD_DOWN);
        for (int i = 0; i < steps; i++)
            key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private void pin(String digits) {
        // '1' - '0' is 1, so '1' maps to KEYCODE_1.
        for (char digit : digits.toCharArray())
            key(KeyEvent.KEYCODE_0 + digit - '0');
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        run(100);
    }

    @Test
    public void theArrowsPickTheDecoderAndTheViewWhichOkApplies() throws Exception {
        launch();
        await(() -> channel("Zed One").nextProgramme != null);
        select("Zed Three");
        // Two steps right on type 19 selects "native". It is stored per URL, keyed by the hashCode
        // of the channel's playable URL.
        value(19, 2); // native, kept for the channel's URL
        assertEquals("native", PlayedUrlStore.getEntry(PlayerController.getPlayableUrl(channel("Zed Three")).hashCode()).decoder);
        // Type 13 is the list's view mode. One step gives "details", where Zed One's row ends with
        // its next programme.
        value(13, 1); // details: the next programme under the current one
        assertEquals("details", MainActivity.preferences.getString("pref_key_channels_list_view_mode", null));
        assertTrue(text(osd.channelList.getItems().get(0)).endsWith("  Later"));
        // A second step gives the table. RIGHT moves from Zed One to Zed Two within row 0, and the
        // asserted player is Zed Three.
        value(13, 1); // a table of three a row, where the arrows move along the row
        assertTrue(osd.channelList.getItems().get(0) instanceof ChannelTableRow);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        run(100);
        assertEquals("Zed Three", playing());
    }

    @Test
    public void inTheEpgAssignModeTheShiftMovesTheChannelsProgrammes() throws Exception {
        prefs().putBoolean("pref_key_epgs_assign_mode", true).commit();
        launch();
        await(() -> EpgLoader.getChannels() != null);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Type 21 shifts the EPG by +1 hour. Before (from -90 to -30 min) then covers -30 to +30
        // min, so it becomes the current programme.
        value(21, 1); // +1 hour
        assertEquals(1, ChannelCustoms.getEpgShift(channel("Zed One")));
        MainActivity.preferences.edit().putBoolean("pref_key_epgs_assign_mode", false).commit();
        activity.updater.requestReload(false);
        await(() -> channel("Zed One").currentProgramme != null);
        assertEquals("Before", channel("Zed One").currentProgramme.title);
    }

    @Test
    public void aLockedGroupLocksItsChannelsAndUnlockingAsksForThePinUnlessJustEntered() throws Exception {
        prefs().putBoolean("pref_key_show_channels_groups_as_folders", true).commit();
        launch();
        select("News");
        // In folders mode the selected row is the News group, so type 5 locks the whole group.
        option(5);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // With no PIN set, a locked channel plays without asking.
        key(KeyEvent.KEYCODE_DPAD_CENTER); // no PIN set: it plays
        run(100);
        assertEquals("Zed One", playing());
        MainActivity.preferences.edit().putString("pref_key_pin", "1234").commit();
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(osd.window instanceof PinDialog && osd.window.isVisible());
        pin("1234");
        assertEquals("Zed Three", playing());

        key(KeyEvent.KEYCODE_BACK); // the folders
        // lastPinTime is recent from the PIN just entered, so unlocking asks for nothing.
        option(5); // unlocked: the PIN was just entered
        assertFalse(ChannelCustoms.isGroupLocked(channel("Zed One")));
        option(5);
        // Zeroing it makes the entry look old, so the next toggle asks for the PIN. The wrong one
        // leaves the group locked; the right one unlocks it.
        OsdView.lastPinTime = 0; // a while later
        option(5);
        assertTrue(osd.window instanceof PinDialog && osd.window.isVisible());
        pin("4321");
        assertTrue(ChannelCustoms.isGroupLocked(channel("Zed One")));
        option(5);
        pin("1234");
        assertFalse(ChannelCustoms.isGroupLocked(channel("Zed One")));
    }

    @Test
    public void theSideWindowShowsTheSelectedChannelsProgrammesUntilHidden() throws Exception {
        launch();
        await(() -> channel("Zed One").nextProgramme != null);
        frame();
        assertTrue(osd.side instanceof ImageOverlay);
        // The side window's first text item holds the selected channel's current programme, Now,
        // in braces.
        assertTrue(((TextItem) osd.side.getItems().get(0)).text.contains("{Now}"));
        // Type 3 hides the side window and clears its preference.
        option(3);
        assertFalse(MainActivity.preferences.getBoolean("pref_key_channels_window_additional_selected", true));
        hold(KeyEvent.KEYCODE_MENU); // now it offers to show it, and no reminder before the archive
        // The second item now offers to show it again (type 2), and the third is the archive (24),
        // with no reminder (16) between them.
        assertEquals(2, ((FileItem) osd.options.getItems().get(1)).type);
        assertEquals(24, ((FileItem) osd.options.getItems().get(2)).type);
    }

    @Test
    public void inTheLogosModeANameIsAssignedAndTheToggleOffersTheFiles() throws Exception {
        prefs().putBoolean("pref_key_logos_assign_mode", true).commit();
        launch();
        select("Zed Two");
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Without local assign mode, OK opens a LetterBrowser of remote logo names, and RIGHT
        // moves to the next letter's names.
        assertTrue(osd.window instanceof LetterBrowser);
        key(KeyEvent.KEYCODE_DPAD_RIGHT); // the next letter's names
        String name = ((LetterBrowser) osd.window).selectedName();
        assertTrue(name, name.startsWith("b"));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(name, CustomLogoStore.getRemoteLogoName("Zed Two"));
        // Type 18 switches to the local files, shown beside the list in a LogoBrowser.
        option(18);
        assertTrue(osd.side() instanceof LogoBrowser);
    }

    @Test
    public void theListLeavesOutAnUncheckedPlaylistAndPutsTheMostWatchedFirst() throws Exception {
        // /more.m3u is not served, so this second playlist adds no channels.
        prefs().putString("pref_key_playlist_2", base + "/more.m3u;m3u;Second;0").commit();
        launch();
        option(7);
        assertTrue(osd.window instanceof OptionsMenu);
        // OK on the first playlist unchecks it, leaving only the Files row. The second OK checks
        // it again, and BACK returns to the list with the three channels and Files.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("[Files]", rows());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(4, osd.channelList.getItems().size());

        PlayedUrlStore.PlayedUrlEntry watched = new PlayedUrlStore.PlayedUrlEntry();
        watched.watchedCnt = 2;
        // Marks Zed Three as watched twice, keyed by its URL's hashCode; type 15 then sorts it
        // first, and it keeps its number 3.
        PlayedUrlStore.put((base + "/live/3.ts").hashCode(), watched);
        option(15);
        assertEquals("3  Zed Three\n ", text(osd.channelList.getItems().get(0)));
    }

    private String rows() {
        ArrayList<String> texts = new ArrayList<>();
        for (ListItem item : osd.channelList.getItems())
            texts.add(text(item));
        return texts.toString();
    }
}
