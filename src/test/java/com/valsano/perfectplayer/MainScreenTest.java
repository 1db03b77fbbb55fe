/*
 * Drives MainActivity end to end under Robolectric. Before each test, a local HTTP server serves a
 * three-channel playlist, a logo PNG and an EPG from the files map, and a media-info provider
 * gives ShadowMediaPlayer a duration for each source. launch() stores the playlist in the default
 * preferences, builds the activity and waits until the OSD holds all three channels and Zed One's
 * current programme. Tests press keys or tap through key() and dispatchTouchEvent, advance the
 * main looper with run(), and check the OSD, the player and pixels of frames drawn by frame().
 * stop() resets the static full-version flag, destroys the activity, joins the updater thread and
 * shuts the server down.
 */
package com.valsano.perfectplayer;

import static com.valsano.perfectplayer.DataUpdaterTest.await;
import static com.valsano.perfectplayer.DataUpdaterTest.programme;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.marquee.ListItem;
import com.valsano.perfectplayer.overlay.FileItem;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The main screen as a user meets it: MainActivity started with a playlist (and its EPG) on a
 * local server, driven by keys and taps, drawn into a bitmap; Robolectric's MediaPlayer plays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class MainScreenTest {
    /**
     * Maps request paths to response bodies. The handler reads it on each request, so a test may
     * add a path after launch, as the outside-playlist test does. A path with no entry gets a 404.
     */
    private final HashMap<String, byte[]> files = new HashMap<>();
    private HttpServer http;
    private String base;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private DataUpdater updater;
    private OsdView osd;
    private PlayerController player;
    private static final String FILM = "/films/film.mp4";
    /**
     * Length in ms that the provider gives Zed Three's stream, so it ends about a second after
     * starting. run(BROKEN) in the error test lets that end arrive.
     */
    private static final int BROKEN = 1000;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port. The real port is read back into base once the
        // server has started.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 tells sendResponseHeaders that no body follows, which fits the 404
            // case.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        // The url-tvg header points the EPG at this server. Only Zed One has a tvg-id matching the
        // EPG and a logo, so only its row gets a programme line and an icon. Zed One and Zed Three
        // share the News group, which therefore has two rows.
        files.put("/tv.m3u", ("#EXTM3U url-tvg=\"" + base + "/epg.xml\"\n"
                + "#EXTINF:-1 tvg-id=\"z1\" tvg-logo=\"" + base + "/logo/z1.png\" group-title=\"News\",Zed One\n" + base + "/live/1.ts\n"
                + "#EXTINF:-1 group-title=\"Sport\",Zed Two\n" + base + "/live/2.ts\n"
                + "#EXTINF:-1 group-title=\"News\",Zed Three\n" + base + "/live/3.ts\n").getBytes(StandardCharsets.UTF_8));
        // The logo is a solid red 4x4 PNG, so the logo test can check any pixel, such as (1,1),
        // for Color.RED.
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        files.put("/logo/z1.png", png.toByteArray());
        // Zed One's programmes: one over, one on now, one next
        files.put("/epg.xml", ("<?xml version=\"1.0\"?><tv><channel id=\"z1\"><display-name>Zed One</display-name></channel>"
                + programme("z1", -90, -30, "Before") + programme("z1", -30, 30, "Now")
                + programme("z1", 30, 90, "Later") + "</tv>")
                .getBytes(StandardCharsets.UTF_8));
        // The film plays for 100 s, Zed Three breaks off after a second, the rest are endless
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // MediaInfo takes a duration and a preparation delay. The film lasts 100000 ms and Zed
            // Three lasts BROKEN. Every other source gets Integer.MAX_VALUE, which is effectively
            // endless.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(
                    source.equals(DataSource.toDataSource(base + FILM)) ? 100_000
                    : source.equals(DataSource.toDataSource(base + "/live/3.ts")) ? BROKEN : Integer.MAX_VALUE, 0);
            // Every source reports MEDIA_INFO_VIDEO_RENDERING_START 1 ms into playback, so each
            // stream delivers the same info event a device would.
            info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            return info;
        });
    }

    /** Starts the app with the playlist stored as a user would enter it, and waits for its programmes. */
    private void launch() throws InterruptedException {
        // commit() writes the values synchronously, so they are in place when setup() creates the
        // activity and reads them. The last startup day is set to the value that
        // DataUpdaterTest.day() gives.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_playlist_1", base + "/tv.m3u;m3u;;0")
                .putString("pref_key_last_startup_day", DataUpdaterTest.day()).commit();
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out and can be drawn.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        updater = activity.updater;
        osd = activity.osdView;
        player = activity.player;
        // DataUpdater is a thread that loads off the main thread. await keeps polling until both
        // the channel count and Zed One's programme are in place.
        await(() -> osd.channels.size() == 3 && osd.channels.get(0).currentProgramme != null);
    }

    @After
    public void stop() throws InterruptedException {
        // The flag is static and outlives the activity. Without this reset, a test that sets it
        // would leak into later tests in the same JVM.
        MainActivity.unlockedFullVersion = false;
        if (controller != null) {
            // controller is null if launch() was never reached. join waits at most 10 s for the
            // updater thread to end, so it does not run on after the server stops.
            controller.pause().stop().destroy();
            updater.join(10000);
        }
        http.stop(0);
    }


    /** Lets ms of the app's time pass on the main looper. */
    private static void run(long ms) {
        // Robolectric's paused main looper only moves when told. idleFor advances its clock by ms
        // and runs every task due in that span. It does not make real time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void key(int code) {
        // Sends a full press, down then up. The 20 ms of looper time let handlers posted by the
        // key run before the test checks anything.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        run(20);
    }

    /** The window drawn once. */
    private Bitmap frame() {
        View root = activity.getWindow().getDecorView();
        // The qualifiers give 960x540 dp at mdpi, where 1 dp is 1 px. That is why the tests use
        // pixel coordinates such as (200, 410) and a height of 540 directly.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The list's rows, as their text. */
    private ArrayList<String> rows() {
        ArrayList<String> texts = new ArrayList<>();
        // The cast assumes that every row the list holds in these tests is a FileItem.
        for (Object item : osd.channelList.getItems())
            texts.add(((FileItem) item).text);
        return texts;
    }

    private String playing() {
        Channel channel = player.getCurrentChannel();
        // Returns null when nothing is current or the player is not active. A stopped or failed
        // channel therefore reads as null even though a channel is still set.
        return channel != null && player.isActive() ? channel.name : null;
    }

    @Test
    public void theAppLoadsThePlaylistAndListsItsChannelsByGroupWithTheirProgramme() throws Exception {
        launch();
        assertTrue(osd.channelList.isVisible());
        // A row reads as the number, two spaces, the name, a newline, then the current programme
        // title in braces. A channel without EPG shows a single space instead, as Zed Two's row
        // does.
        assertEquals("1  Zed One\n{Now}", rows().get(0));
        assertEquals("2  Zed Two\n ", rows().get(1));
        assertEquals("[1  Zed One\n{Now}, 2  Zed Two\n , 3  Zed Three\n , Files]", rows().toString()); // then the local files
        // With the list open, RIGHT moves to the next group. Here that is News, which leaves Zed
        // One and Zed Three.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("News", osd.groups.get(osd.groupIndex));
        assertEquals(2, rows().size());
        assertEquals("3  Zed Three\n ", rows().get(1));

        // The logos, in the rows and beside the list, once drawn and loaded
        await(() -> {
            frame();
            ListItem row = osd.channelList.getItems().get(0);
            return ((FileItem) row).icon != null && osd.logoView.getBitmap() != null;
        });
        assertEquals(Color.RED, ((FileItem) osd.channelList.getItems().get(0)).icon.getPixel(1, 1));
        assertEquals(Color.RED, osd.logoView.getBitmap().getPixel(1, 1));
    }

    @Test
    public void theSplashFadesAfterTheFirstLoadAndLaterLoadsShowAsABar() throws Exception {
        launch();
        // Draws a frame and sleeps 100 ms of real time, at most 30 times (about 3 s), until the
        // splash reports that it has finished.
        for (int i = 0; i < 30 && !osd.splash.isFinished(); i++) {
            frame();
            Thread.sleep(100);
        }
        assertTrue(osd.splash.isFinished());
        // Progress 50 with the bar shown fills it half way. On the 960 px wide frame, x=200 falls
        // in the filled part and x=700 in the empty part, both on row 410.
        osd.setSplashProgress(50, true);
        Bitmap bar = frame(); // along the top of the info panel, half filled
        assertEquals(ThemeResources.osdProgressColor, bar.getPixel(200, 410));
        assertEquals(ThemeResources.osdProgressBackgroundColor, bar.getPixel(700, 410));
        osd.setSplashProgress(0, false);
        // OR-ing in 0xFF000000 ignores alpha, so a fully transparent black pixel also counts as
        // Color.BLACK.
        assertEquals(Color.BLACK, frame().getPixel(200, 410) | 0xFF000000);
    }

    @Test
    public void okPlaysTheSelectedChannelAndTheInfoBarShowsIt() throws Exception {
        launch();
        // The list opens with the first row selected, so DOWN selects Zed Two and OK plays it.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // 100 ms of looper time covers preparation, which has no delay here, and the
        // rendering-start info at 1 ms.
        run(100);
        assertEquals("Zed Two", playing());
        assertTrue(osd.overlay.isShowing());
        frame();
    }

    @Test
    public void volumeKeysChangeAndMuteTheVolume() throws Exception {
        launch();
        float volume = player.getVolume();
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        // One VOLUME_DOWN press lowers the volume by 0.025, checked within 0.001.
        assertEquals(volume - 0.025f, player.getVolume(), 0.001f);
        assertTrue(osd.volumeSlider.isActive());
        key(KeyEvent.KEYCODE_VOLUME_MUTE);
        assertTrue(player.isMuted());
        frame();
    }

    @Test
    public void channelKeysSwitchChannelUpAndDownRoundTheGroup() throws Exception {
        launch();
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("Zed One", osd.current.name);
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        run(100);
        assertEquals("Zed Two", playing());
        key(KeyEvent.KEYCODE_BACK); // the list closes: up and down change channel
        assertFalse(osd.channelList.isVisible());
        // With the list closed, DOWN steps back and wraps, and UP steps forward and wraps. From
        // Zed Two, two DOWNs go to Zed One and then Zed Three. UP from Zed Three wraps round to
        // Zed One.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        run(100);
        assertEquals("Zed Three", playing());
        key(KeyEvent.KEYCODE_DPAD_UP);
        run(100);
        assertEquals("Zed One", playing());
    }

    @Test
    public void aFileOpenedFromOutsidePausesAndSeeks() throws Exception {
        launch();
        // An intent with the Action extra "StartActivity" and the film's URL as data plays that
        // file and closes the channel list.
        controller.newIntent(new Intent().putExtra("Action", "StartActivity").setData(Uri.parse(base + FILM)));
        run(100);
        assertFalse(osd.channelList.isVisible());
        // 100000 is the film's duration from the media-info provider.
        assertEquals(100_000, player.getDuration());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player.isPaused());
        long at = player.getTimeMs();
        // Each fast-forward jumps 10 s. Two of them give at+20000, and the following LEFT takes it
        // back to at+10000, each checked within 5 ms.
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        frame();
        // SEEK ms of looper time pass before the new position is read from getTimeMs().
        run(SEEK);
        assertEquals(at + 20_000, player.getTimeMs(), 5);
        key(KeyEvent.KEYCODE_DPAD_LEFT); // with nothing open the arrows seek too
        run(SEEK);
        assertEquals(at + 10_000, player.getTimeMs(), 5);
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player.isPaused());
        assertTrue(player.isActive());
    }

    private static final int SEEK = 1600;

    @Test
    public void theBottomMenuOpensAndEachItemWorks() throws Exception {
        launch();
        // OK first plays Zed One, so that mute, stop and the other menu items have playback to act
        // on.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        run(100);
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(osd.mainMenu.isVisible());
        frame();
        // The menu opens with item 0 selected, which is mute. Pressing it closes the menu and
        // shows the volume slider.
        key(KeyEvent.KEYCODE_DPAD_CENTER); // mute
        assertFalse(osd.mainMenu.isVisible());
        assertTrue(player.isMuted());
        assertTrue(osd.volumeSlider.isActive());
        item(1); // stop
        assertNull(playing());
        item(2); // the volume slider, which the arrows move
        assertTrue(osd.volumeSlider.isActive());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertFalse(player.isMuted());
        item(3); // the next audio track; with nothing playing the menu stays
        assertEquals("Audio track", osd.toastCaption);
        assertTrue(osd.mainMenu.isVisible());
        // Clearing the toast means the await below only succeeds on a message produced by the
        // sync.
        osd.toastMessage = null;
        item(4); // sync: the playlists and EPG load again
        await(() -> osd.toastMessage != null && osd.toastMessage.startsWith("Playlist"));
        // While the settings are open, MENU does not open the bottom menu. Once BACK has closed
        // them, MENU opens it again.
        item(5); // the settings, over the main screen; keys are theirs until back closes them
        assertNotNull(activity.getFragmentManager().findFragmentByTag("settings"));
        key(KeyEvent.KEYCODE_MENU);
        assertFalse(osd.mainMenu.isVisible());
        key(KeyEvent.KEYCODE_BACK);
        assertNull(activity.getFragmentManager().findFragmentByTag("settings"));
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(osd.mainMenu.isVisible());
    }

    /** Opens the bottom menu (unless still open) and presses item index, the one before being selected. */
    private void item(int index) {
        if (!osd.mainMenu.isVisible())
            key(KeyEvent.KEYCODE_MENU);
        // The menu keeps the last pressed item selected, so one RIGHT reaches the next one. item()
        // calls must therefore go in order: item(1) expects index 0, left by mute.
        assertEquals(index - 1, osd.mainMenu.getSelectedIndex());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** The pixels that something is drawn on in a part of the frame (fractions of its width and height). */
    private static int painted(Bitmap frame, float left, float right, float top, float bottom) {
        int count = 0;
        // The start is truncated and the end is exclusive. For 0.595 to 0.596 of 960 px, x runs
        // from 571 to 572, a two-pixel column, and y runs from 0 to 107 for 0 to 0.2 of 540.
        for (int x = (int) (left * frame.getWidth()); x < right * frame.getWidth(); x++)
            for (int y = (int) (top * frame.getHeight()); y < bottom * frame.getHeight(); y++)
                if ((frame.getPixel(x, y) & 0xFFFFFF) != 0)
                    count++;
        return count;
    }

    @Test
    @Config(qualifiers = "+ar")
    public void theClockThePlaybackAndWhatTheStartAppliesFollowTheSettings() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        launch();
        // The "+ar" qualifier on this test sets the system language.
        assertTrue(OsdView.isRtlLayout); // the system's language: Arabic
        // The clock shows in the corner that the settings give as they close; off, it goes
        prefs.edit().putBoolean("pref_key_show_clock", true).putString("pref_key_clock_position", "3").commit();
        Bitmap frame = frame();
        assertTrue(painted(frame, 0.7f, 1, 0.9f, 1) > 0);
        assertEquals(0, painted(frame, 0, 0.3f, 0.9f, 1));
        // The changed position takes effect only when the settings close. So the settings are
        // opened, the preference is changed, and BACK closes them.
        osd.showSettings(false);
        run(20);
        prefs.edit().putString("pref_key_clock_position", "2").commit();
        key(KeyEvent.KEYCODE_BACK);
        frame = frame();
        assertEquals(0, painted(frame, 0.7f, 1, 0.9f, 1));
        assertTrue(painted(frame, 0, 0.3f, 0.9f, 1) > 0);
        prefs.edit().putBoolean("pref_key_show_clock", false).commit();
        assertEquals(0, painted(frame(), 0, 0.3f, 0.9f, 1));

        // Leaving the screen stops the playback, unless it may go on in the background
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        run(100);
        // Stopping the activity without the background preference stops playback. With the
        // preference set, the same Zed One playback survives pause and stop.
        controller.pause().stop();
        assertNull(playing());
        controller.restart().resume();
        prefs.edit().putBoolean("pref_key_playback_in_background", true).commit();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        run(100);
        controller.pause().stop();
        assertEquals("Zed One", playing());
        controller.restart().resume();

        // From the next start: a large OSD makes the volume slider taller; English, 24 hours
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        // The two-pixel column near the slider counts how many pixels it covers in the top 20% of
        // the frame. After the restart with font size "2", that count must be larger.
        int medium = painted(frame(), 0.595f, 0.596f, 0, 0.2f);
        prefs.edit().putString("pref_key_font_size", "2").putString("pref_key_language", "en").commit();
        Settings.System.putString(activity.getContentResolver(), Settings.System.TIME_12_24, "24");
        // These settings are read at start, so the activity is destroyed and launched again.
        // launch() rewrites only the playlist and startup-day preferences, leaving the ones just
        // set.
        controller.pause().stop().destroy();
        updater.join(10000);
        launch();
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertTrue(painted(frame(), 0.595f, 0.596f, 0, 0.2f) > medium);
        assertFalse(OsdView.isRtlLayout);
        assertEquals("en", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(OsdView.isTimeFormat24h);
    }

    // ---- The rules the jobs rest on

    @Test
    public void groupFoldersOpenOnOkOrRightAndCloseOnBackOrLeft() throws Exception {
        // The preference must be set before launch, so the list is first built as folders.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_show_channels_groups_as_folders", true).commit();
        launch();
        assertEquals("[All, News, Sport, Files]", rows().toString()); // then the local files
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // DOWN selects News, and OK opens it with its two channels. BACK returns to the four
        // folders and keeps News selected, so the next DOWN selects Sport, whose only channel is
        // Zed Two.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, rows().size());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(4, rows().size());
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("[2  Zed Two\n ]", rows().toString());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(4, rows().size());
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(osd.channelList.isVisible());
    }

    @Test
    public void backClosesWhatShowsOnTopAndAtTheEndAsksWhetherToLeave() throws Exception {
        launch();
        // Each BACK closes the topmost thing: first the menu, then the list, then with nothing
        // open it shows the leave prompt.
        key(KeyEvent.KEYCODE_MENU);
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(osd.mainMenu.isVisible());
        assertTrue(osd.channelList.isVisible());
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(osd.channelList.isVisible());
        key(KeyEvent.KEYCODE_BACK);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button dismisses the prompt and the activity stays. The positive button in
        // the second prompt finishes it.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(20);
        assertFalse(prompt.isShowing());
        assertFalse(activity.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(20);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPlaylistOpenedFromOutsideBecomesTheNextPlaylistSettingOnce() throws Exception {
        launch();
        // Added after launch, which works because the server reads the map on each request.
        files.put("/more.m3u", ("#EXTM3U\n#EXTINF:-1,Zed Four\n" + base + "/live/4.ts\n").getBytes(StandardCharsets.UTF_8));
        Intent open = new Intent().putExtra("Action", "StartActivity").setData(Uri.parse(base + "/more.m3u"));
        controller.newIntent(open);
        // The opened playlist is stored in the next free slot in the same format as slot 1.
        // Opening it a second time does not add slot 3.
        assertEquals(base + "/more.m3u;m3u;;0", MainActivity.preferences.getString("pref_key_playlist_2", null));
        await(() -> osd.channels.size() == 4);
        controller.newIntent(open);
        assertNull(MainActivity.preferences.getString("pref_key_playlist_3", null));
    }

    @Test
    public void aTapSelectsARowAndASecondTapPlaysIt() throws Exception {
        launch();
        frame();
        for (int i = 0; i < 2; i++) {
            // A point in screen pixels, from fractions of the 540 px height, that falls on the
            // second row, Zed Two. The first tap selects it and the second plays it.
            float y = (0.05f + OsdView.rowUnit + 0.08f * 1.5f) * 540;
            // MotionEvent.obtain takes the down time, event time, action, x, y and meta state.
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, y, 0));
            frame();
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, y, 0));
            frame();
        }
        run(100);
        assertEquals("Zed Two", playing());
    }

    @Test
    public void anErrorStaysShownAndAStreamThatBreaksOffIsOpenedAgain() throws Exception {
        launch();
        // From here on, setDataSource for Zed Two throws this IOException, so pressing OK on it
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(base + "/live/2.ts"), new IOException("404"));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        run(100);
        assertEquals(4, osd.overlay.getMode());
        assertEquals(4, osd.statusIcon.getMode());
        assertNull(playing());

        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        run(100);
        // Thread.sleep lets real time pass, which run() does not. run(BROKEN) then lets Zed
        // Three's 1000 ms run out, and the stream is open again afterwards.
        Thread.sleep(3100); // an end more than 3 s after the start is a break (event 12)
        run(BROKEN);
        assertEquals("Zed Three", playing());
    }

    @Test
    public void oneChannelsWholeEpgReachesTheList() throws Exception {
        launch();
        // The first load holds two of Zed One's three programmes. The one-channel request brings
        // all three, with Before first and Now still current.
        assertEquals(2, osd.channels.get(0).epg.programs.size());
        updater.requestChannelEpg(osd.channels.get(0));
        await(() -> osd.channels.get(0).epg.programs.size() == 3);
        assertEquals("Before", osd.channels.get(0).epg.programs.get(0).title);
        assertEquals("Now", osd.channels.get(0).currentProgramme.title);
    }

    @Test
    public void theLastChannelPlaysAtStartOnlyInTheFullVersion() throws Exception {
        // The last channel is stored as number, comma, URL. Here that is Zed Two.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_play_last_channel_at_startup", true)
                .putString("pref_key_last_channel", "2," + base + "/live/2.ts").commit();
        launch();
        run(100);
        // Without the full version, nothing plays at start, but the list still selects the last
        // channel.
        assertNull(playing());
        assertEquals("2  Zed Two\n ", ((FileItem) osd.channelList.getSelectedItem()).text);

        controller.pause().stop().destroy();
        updater.join(10000);
        MainActivity.unlockedFullVersion = true; // as the billing service's answer would
        launch();
        await(() -> "Zed Two".equals(playing()));
        assertFalse(osd.channelList.isVisible());
    }
}
