/*
 * Drives the settings screen of MainActivity under Robolectric the way a user would. Most tests
 * first swap the app's DataUpdater for a fresh one bound to a new OsdView through startUpdater,
 * then open the settings fragment, tap entries in its ListView, fill and confirm the latest
 * AlertDialog, and press Back. Picked files are answered by handing a result intent straight to
 * the activity; FilePicker runs for real only in its own test. Results are read back from
 * MainActivity.preferences, the static DataUpdater.database and the view's channels, often through
 * await because the updater works on its own thread. stop joins whatever updater
 * MainActivity.instance holds, so no updater thread is left running into the next test.
 */
package com.valsano.perfectplayer;

import static com.valsano.perfectplayer.DataUpdaterTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.filmes.online.thoriptvplayer.me.R;
import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.db.EpgDatabase;
import com.valsano.perfectplayer.epg.EpgSource;
import com.valsano.perfectplayer.settings.EditTextAndButtonPreference;
import com.valsano.perfectplayer.settings.SettingsManager;
import com.valsano.perfectplayer.util.FilePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The settings screen as a user meets it: opened over the main view and closed with Back, the
 * playlist and EPG dialogs feeding the next update, backup, reset and restore, the unlock entry,
 * the file picker; then the rules that the dialogs and entries rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Kept so the restore test can check that controller.get() no longer returns the activity it
     * started with.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Reassigned in startUpdater from controller.get(), since a restore leaves the controller
     * holding a different activity.
     */
    private MainActivity activity;
    /**
     * Set only by startUpdater; openSettings and the toast and channel checks need startUpdater to
     * have run first.
     */
    private OsdView view;
    /**
     * Set by openSettings; tap reads its list, so a test must open the settings before tapping.
     */
    private PreferenceFragment settings;

    @Before
    public void start() {
        // setup() creates, starts and resumes the activity, so the app's own updater is already
        // running when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() throws InterruptedException {
        // After a restore, MainActivity.instance can be a newer activity than the field, and its
        // updater can be null.
        if (MainActivity.instance != null && MainActivity.instance.updater != null) {
            MainActivity.instance.updater.requestStop(false);
            // Waits at most 10 s, so a stuck updater cannot hang the suite.
            MainActivity.instance.updater.join(10000);
        }
    }

    private static void idle() {
        // Runs the tasks queued on the main looper; clicks and fragment changes post their work
        // there, so checks made without this would see the old state.
        shadowOf(Looper.getMainLooper()).idle();
    }


    /** Starts the data updater as the main screen does, and waits until its first pass is done. */
    private void startUpdater() throws InterruptedException {
        activity = controller.get();
        // Committed synchronously, before the replacement updater below is created.
        MainActivity.preferences.edit().putString("pref_key_last_startup_day", DataUpdaterTest.day()).commit();
        // In place of the one the app started
        activity.updater.requestStop(false);
        // Waits up to 20 s for the app's updater to end, so it and the new one never run at the
        // same time.
        activity.updater.join(20000);
        view = new OsdView(activity);
        // Stored on the activity too, so stop() and the activity's own code reach this updater
        // rather than the stopped one.
        DataUpdater updater = activity.updater = new DataUpdater(view);
        updater.start();
        // Polls until the static database exists and the first pass has no work left; tests then
        // read DataUpdater.database directly.
        await(() -> DataUpdater.database != null && !updater.hasPendingWork());
    }

    private void openSettings() {
        // The fragment is added on the main thread, so the looper is idled before it is looked up
        // by its tag.
        view.showSettings(false);
        idle();
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("settings");
    }

    private void pressBack() {
        // Sends both halves of the key press; idle then lets the fragment removal finish.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Taps the entry with this key (or title) in the settings list. */
    private void tap(String keyOrTitle) {
        // Each Preference row is matched first by key, then by its title as text, so entries
        // without a useful key can be tapped by their visible title.
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && (keyOrTitle.equals(((Preference) item).getKey())
                    || keyOrTitle.equals(String.valueOf(((Preference) item).getTitle())))) {
                // Only the position matters to the list's click handling here, so no view is
                // passed.
                list.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        // A misspelled or hidden entry fails the test with its name rather than doing nothing.
        throw new AssertionError(keyOrTitle + " not listed");
    }

    private static AlertDialog dialog() {
        // Always the dialog shown last, so type and ok act on whatever the latest tap opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    private static void ok() {
        // Pressing the positive button runs the dialog's listener; idle lets posted follow-up work
        // run too.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Answers the file picker that the settings started, as if the user chose path. */
    private Intent choose(String path) {
        // Consumes the next started activity, so each choose must follow exactly one picker
        // launch.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilePicker.class.getName(), picker.getComponent().getClassName());
        // The caller extra from the launch is echoed back, as FilePicker itself does, so the
        // settings can tell which entry the chosen path belongs to.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra("chosenDir", path).putExtra("caller", picker.getStringExtra("caller")));
        idle();
        // Returned so tests can check the launch extras such as selectDir and filterExt.
        return picker;
    }

    private Intent tapAndChoose(String key, String path) {
        tap(key);
        return choose(path);
    }

    private static String pref(String key) {
        // Null when the key is absent, which the tests use to see that an entry was cleared.
        return MainActivity.preferences.getString(key, null);
    }

    // ---- The jobs

    @Test
    public void settingsOpenOverTheMainViewAndBackClosesThem() throws Exception {
        startUpdater();
        openSettings();

        assertTrue(settings.isVisible());
        assertNotNull(settings.findPreference("pref_key_playlist_1"));
        assertNotNull(settings.findPreference("pref_key_epg_1"));
        // This summary is the placeholder shown while no proxy is stored; the proxy test sees it
        // come back after an invalid port.
        assertEquals("address:port", settings.findPreference("pref_key_udpxy_server").getSummary());

        pressBack();

        // Back removes only the settings fragment and leaves the activity running.
        assertNull(activity.getFragmentManager().findFragmentByTag("settings"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPlaylistAndAnEpgEnteredInTheirDialogsAreLoadedByTheNextUpdate() throws Exception {
        // Port 0 lets the system pick a free port, read back for the base URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // /epg.xml gets an XMLTV file, any other path a one-channel M3U; both use the id z1,
            // so the guide can be matched to the channel.
            byte[] body = exchange.getRequestURI().getPath().equals("/epg.xml") ? DataUpdaterTest.xmltv("z1", "Zed One")
                    : "#EXTM3U\n#EXTINF:-1 tvg-id=\"z1\",Zed One\nhttp://s/1\n".getBytes(StandardCharsets.UTF_8);
            // The body length is known, so the response is sent with a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            startUpdater();
            openSettings();
            tap("pref_key_playlist_1");
            type(R.id.etPlaylistUrl, base + "/tv.m3u");
            type(R.id.etName, "TV");
            ok();
            pressBack();
            // With only the playlist set, the channel loads but has no programme yet.
            await(() -> view.channels != null && view.channels.size() == 1);
            assertNull(view.channels.get(0).currentProgramme);

            openSettings();
            tap("pref_key_epg_1");
            type(R.id.etEpgUrl, base + "/epg.xml");
            ok();
            pressBack();

            // Adding the guide is enough for the next update to fill in the current programme of
            // the channel already loaded.
            await(() -> view.channels.get(0).currentProgramme != null);
        } finally {
            // Stopped in finally so the server ends even when an await fails.
            http.stop(0);
        }
        // The playlist entry is stored as four fields joined by semicolons: URL, format, name and
        // a last field, here 0.
        assertEquals(base + "/tv.m3u;m3u;TV;0", pref("pref_key_playlist_1"));
        assertEquals("TV", view.channels.get(0).playlist.name);
        assertEquals("Now", view.channels.get(0).currentProgramme.title);
    }

    @Test
    public void aBackupRestoresThePlaylistsEpgEntriesAndSettingsAfterAReset() throws Exception {
        // Two playlists, the second unchecked and unnamed, plus a proxy, a clock flag and a
        // customs file, so the backup has to carry preferences and files alike.
        MainActivity.preferences.edit().putString("pref_key_playlist_1", "http://127.0.0.1/1.m3u;m3u;One;0")
                .putString("pref_key_playlist_2", "http://127.0.0.1/2.xspf;xspf;;1")
                .putBoolean("pref_key_playlist_checked_2", false)
                .putString("pref_key_udpxy_server", "127.0.0.1:4022").putBoolean("pref_key_show_clock", true).commit();
        Files.write(activity.getFileStreamPath("channelsCustoms.xml").toPath(), "<ChannelsCustoms/>".getBytes(StandardCharsets.UTF_8));
        startUpdater();
        // Every field gets a non-default value, so the equality check after restore shows each one
        // survived.
        EpgSource source = new EpgSource();
        source.number = 1;
        source.key = "1";
        source.url = "http://127.0.0.1/epg.zip";
        source.format = 2;
        source.updateMode = 3;
        source.shift = -2;
        DataUpdater.database.insertSource(source);
        File folder = new File(activity.getCacheDir(), "backup");
        folder.mkdirs();

        openSettings();
        // The backup entry opens the picker in folder mode and writes into the chosen folder.
        assertTrue(tapAndChoose("pref_key_backup_settings", folder.getPath()).getBooleanExtra("selectDir", false));
        File[] backups = folder.listFiles();
        // Exactly one file is written, and its extension is the one the restore picker filters on
        // below.
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().endsWith(".ppbck"));

        // Kept to check that confirming the reset stops this updater thread.
        DataUpdater stopped = activity.updater;
        tap("pref_key_reset_to_defaults");
        // Confirming the reset also removes the stored playlists and the customs file.
        ok();
        assertFalse(stopped.isAlive());
        assertFalse(MainActivity.preferences.contains("pref_key_playlist_1"));
        assertFalse(activity.getFileStreamPath("channelsCustoms.xml").exists());

        startUpdater();
        // The fresh updater finds no EPG sources after the reset.
        assertEquals(0, DataUpdater.database.loadSources(2).size());
        openSettings();
        // After importing, the activity is replaced, which the next assert checks through the
        // controller.
        assertEquals(".ppbck", tapAndChoose("pref_key_restore_settings", backups[0].getPath()).getStringExtra("filterExt"));
        assertNotSame(activity, controller.get());

        assertEquals("http://127.0.0.1/1.m3u;m3u;One;0", pref("pref_key_playlist_1"));
        assertEquals("http://127.0.0.1/2.xspf;xspf;;1", pref("pref_key_playlist_2"));
        assertFalse(MainActivity.preferences.getBoolean("pref_key_playlist_checked_2", true));
        assertEquals("127.0.0.1:4022", pref("pref_key_udpxy_server"));
        assertTrue(MainActivity.preferences.getBoolean("pref_key_show_clock", false));
        assertEquals("<ChannelsCustoms/>", new String(Files.readAllBytes(activity.getFileStreamPath("channelsCustoms.xml").toPath()),
                StandardCharsets.UTF_8));
        // Read through a separate EpgDatabase opened and closed here, not through
        // DataUpdater.database.
        EpgDatabase database = new EpgDatabase(activity);
        database.open();
        ArrayList<EpgSource> sources = database.loadSources(2);
        database.close();
        assertEquals(1, sources.size());
        // The id is taken from the loaded row, so the equality covers all the other fields set
        // above.
        source.id = sources.get(0).id;
        assertEquals(source, sources.get(0));

        // A backup straight after an import, which leaves no database open
        controller.get().updater.requestStop(false);
        // Stopped so the standalone SettingsManager below runs with no updater working.
        controller.get().updater.join(10000);
        SettingsManager manager = new SettingsManager();
        // Both calls report success as true.
        assertTrue(manager.importSettings(backups[0].getPath()));
        assertTrue(manager.exportSettings(folder.getPath()));
    }

    @Test
    public void theUnlockEntryLeavesTheAppLocked() throws Exception {
        startUpdater();
        openSettings();

        tap("pref_key_unlock_full_version");

        // Tapping the entry does not unlock: the full-version-only option stays disabled and the
        // unlock entry stays available.
        assertFalse(MainActivity.unlockedFullVersion);
        assertFalse(settings.findPreference("pref_key_play_last_channel_at_startup").isEnabled());
        assertTrue(settings.findPreference("pref_key_unlock_full_version").isEnabled());
    }

    @Test
    public void theFilePickerReturnsTheChosenFileOrFolder() throws Exception {
        // A subfolder holding a .m3u file and a .txt file beside it, with the picker started in
        // file mode and .m3u as its filter.
        File folder = new File(activity.getCacheDir(), "picker");
        new File(folder, "sub").mkdirs();
        Files.write(new File(folder, "sub/list.m3u").toPath(), new byte[] { 1 });
        Files.write(new File(folder, "notes.txt").toPath(), new byte[] { 1 });
        Intent start = new Intent(activity, FilePicker.class).putExtra("startDir", folder.getPath())
                .putExtra("selectDir", false).putExtra("filterExt", ".m3u").putExtra("caller", "pref_key_playlist_1");

        FilePicker picker = Robolectric.buildActivity(FilePicker.class, start).setup().get();
        assertEquals(2, picker.getListView().getCount());
        // Folders are listed with brackets around their names; this one is the second row.
        assertEquals("[sub]", picker.getListView().getAdapter().getItem(1));
        // Tapping a folder starts a nested FilePicker, built here from the intent it started.
        picker.getListView().performItemClick(null, 1, 0);
        Intent nested = shadowOf(picker).getNextStartedActivity();
        FilePicker inner = Robolectric.buildActivity(FilePicker.class, nested).setup().get();
        assertEquals("list.m3u", inner.getListView().getAdapter().getItem(1));
        inner.getListView().performItemClick(null, 1, 0);
        // Choosing a file finishes the inner picker with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(inner).getResultCode());
        // Handing the inner result to the outer picker makes it finish too, passing the same path
        // and caller on.
        shadowOf(picker).receiveResult(nested, Activity.RESULT_OK, shadowOf(inner).getResultIntent());

        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(new File(folder, "sub/list.m3u").getPath(), result.getStringExtra("chosenDir"));
        assertEquals("pref_key_playlist_1", result.getStringExtra("caller"));

        // putExtra changes start itself, so this second picker runs in folder mode.
        picker = Robolectric.buildActivity(FilePicker.class, start.putExtra("selectDir", true)).setup().get();
        // Typed on a keyboard, "[s" leaves the folder alone in the list, and a tap opens it
        ArrayAdapter<?> shown = (ArrayAdapter<?>) picker.getListAdapter();
        shown.getFilter().filter("[s");
        // The adapter filters off the main thread, so the count is polled.
        await(() -> shown.getCount() == 1);
        picker.getListView().performItemClick(null, 0, 0);
        // After filtering, row 0 is the folder; tapping it starts a picker on that folder.
        assertEquals(new File(folder, "sub").getPath(), shadowOf(picker).getNextStartedActivity().getStringExtra("startDir"));
        // In folder mode the choose button returns the folder being shown.
        picker.findViewById(R.id.btnChoose).performClick();
        assertEquals(folder.getPath(), shadowOf(picker).getResultIntent().getStringExtra("chosenDir"));
    }

    // ---- The rules the jobs rest on

    @Test
    public void theFolderEntriesTakeThePickersChoiceAndAPluginsChangeAsksForARestart() throws Exception {
        startUpdater();
        openSettings();
        EditTextAndButtonPreference logos = (EditTextAndButtonPreference) settings.findPreference("pref_key_logos_dir");

        tap("pref_key_logos_dir");
        // The entry's button belongs to the dialog's own window, so clicking it works while the
        // dialog is open.
        assertSame(dialog().getWindow().getDecorView(), logos.getButton().getRootView());
        logos.getButton().performClick();
        // The picker is started in folder mode, and the chosen path lands in the dialog's text
        // field until OK stores it.
        Intent picker = choose("/sdcard/logos");
        assertTrue(picker.getBooleanExtra("selectDir", false));
        assertEquals("/sdcard/logos", logos.getTextField().getText().toString());
        ok();
        // After OK, the path is both stored and shown as the entry's summary.
        assertEquals("/sdcard/logos", pref("pref_key_logos_dir"));
        assertEquals("/sdcard/logos", logos.getSummary());

        tap("pref_key_plugins_dir");
        ((EditTextAndButtonPreference) settings.findPreference("pref_key_plugins_dir")).getTextField().setText(" /sdcard/plugins\t");
        ok();
        // Leading and trailing whitespace, a space and a tab here, is trimmed before storing.
        assertEquals("/sdcard/plugins", pref("pref_key_plugins_dir"));
        pressBack();

        // The restart notice shows only after Back closes the settings.
        assertEquals(activity.getString(R.string.text_need_restart), view.toastMessage);
        // The same icon as the updater's messages
        assertEquals(6, view.toastIcon);
    }

    @Test
    public void clearingAnEntryMovesTheFollowingOnesUp() throws Exception {
        // Three playlists with the second unchecked, and below two EPG sources numbered 1 and 2,
        // so clearing the first of each must shift the rest.
        MainActivity.preferences.edit().putString("pref_key_playlist_1", "http://127.0.0.1/a.m3u")
                .putString("pref_key_playlist_2", "http://127.0.0.1/b.m3u").putBoolean("pref_key_playlist_checked_2", false)
                .putString("pref_key_playlist_3", "http://127.0.0.1/c.m3u").commit();
        startUpdater();
        for (int n = 1; n <= 2; n++) {
            EpgSource source = new EpgSource();
            source.number = n;
            source.key = Integer.toString(n);
            source.url = "http://127.0.0.1/e" + n + ".xml";
            DataUpdater.database.insertSource(source);
        }
        openSettings();

        tap("pref_key_playlist_1");
        type(R.id.etPlaylistUrl, "");
        ok();
        tap("pref_key_epg_1");
        type(R.id.etEpgUrl, "");
        ok();
        // Polled until a single EPG source is left in the database.
        await(() -> DataUpdater.database.loadSources(2).size() == 1);

        // The second playlist moves to slot 1 with its unchecked flag, and the third moves to slot
        // 2 as checked.
        assertEquals("http://127.0.0.1/b.m3u", pref("pref_key_playlist_1"));
        assertFalse(MainActivity.preferences.getBoolean("pref_key_playlist_checked_1", true));
        assertEquals("http://127.0.0.1/c.m3u", pref("pref_key_playlist_2"));
        assertTrue(MainActivity.preferences.getBoolean("pref_key_playlist_checked_2", true));
        assertNull(pref("pref_key_playlist_3"));
        // One empty entry stays after the last filled one, for adding another, and none beyond it.
        assertNotNull(settings.findPreference("pref_key_playlist_3"));
        assertNull(settings.findPreference("pref_key_playlist_4"));
        EpgSource left = DataUpdater.database.loadSources(2).get(0);
        assertEquals("http://127.0.0.1/e2.xml", left.url);
        // The remaining source is renumbered from 2 to 1.
        assertEquals(1, left.number);
        assertNotNull(settings.findPreference("pref_key_epg_2"));
        assertNull(settings.findPreference("pref_key_epg_3"));
    }

    @Test
    public void theUdpProxyNeedsAValidPortAndTheAssignModesExcludeEachOther() throws Exception {
        startUpdater();
        openSettings();

        tap("pref_key_udpxy_server");
        type(R.id.etAddress, "127.0.0.1");
        type(R.id.etPort, "4022");
        ok();
        // Address and port are joined with a colon, and the pair becomes the summary.
        assertEquals("127.0.0.1:4022", pref("pref_key_udpxy_server"));
        assertEquals("127.0.0.1:4022", settings.findPreference("pref_key_udpxy_server").getSummary());
        tap("pref_key_udpxy_server");
        type(R.id.etPort, "70000");
        ok();
        // 70000 is above the highest TCP/UDP port, 65535, so the stored proxy is removed rather
        // than kept.
        assertNull(pref("pref_key_udpxy_server"));
        assertEquals("address:port", settings.findPreference("pref_key_udpxy_server").getSummary());

        tap("pref_key_logos_assign_mode");
        // Turning on the EPG assign mode switches the logos mode off again.
        tap("pref_key_epgs_assign_mode");
        assertTrue(MainActivity.preferences.getBoolean("pref_key_epgs_assign_mode", false));
        assertFalse(MainActivity.preferences.getBoolean("pref_key_logos_assign_mode", true));
    }

    @Test
    public void afterTwoDaysTheReviewEntryOpensTheStorePage() throws Exception {
        startUpdater();
        // Three days back, more than the two days the review entry waits for.
        MainActivity.preferences.edit().putLong("pref_key_first_settings_showed", System.currentTimeMillis() - 3 * 86400000L).commit();
        openSettings();

        // Found by its title, which tap also matches.
        tap(activity.getString(R.string.pref_title_leave_a_review));

        // The store page is opened by a market URI carrying the app's package name, and the review
        // time is saved.
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(MainActivity.preferences.getLong("pref_key_last_app_reviewed", 0) > 0);
    }
}
