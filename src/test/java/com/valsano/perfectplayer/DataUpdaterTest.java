/*
 * Runs DataUpdater threads against a local HTTP server that serves byte arrays from the files map.
 * It checks the channels, programmes, logos and toasts those threads deliver to an OsdView
 * subclass, which records them in fields. Each test writes playlist preferences, starts an updater
 * through run, and pumps the Robolectric main looper in await until a condition holds, because the
 * updater's results arrive as posts to that looper. The latches entered and release let a test
 * hold the server inside a request, so a call can be made while a pass is running. stop ends the
 * updater before it stops the server.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.filmes.online.thoriptvplayer.me.R;
import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.db.EpgDatabase;
import com.valsano.perfectplayer.epg.EpgSource;
import com.valsano.perfectplayer.util.Utils;

import iptvserver.IptvDataServer;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The data engine's jobs, through DataUpdater as the app starts it: playlists with groups, logos
 * and programmes, a JTV archive, a failing playlist, the data server, the daily check; then a
 * request that comes in during a pass.
 */
@RunWith(RobolectricTestRunner.class)
public class DataUpdaterTest {
    /**
     * Taken once, when the class loads. The XMLTV and JTV builders place programmes relative to
     * it, so all test data in a run share one clock.
     */
    static final long NOW = System.currentTimeMillis();
    /**
     * Response bodies keyed by request path; a path with no entry is answered with 404.
     */
    private final HashMap<String, byte[]> files = new HashMap<>();
    private MainActivity activity;
    private OsdView view;
    private DataUpdater updater;
    private HttpServer http;
    private String base;
    /**
     * Both stay null except in the mid-pass test; the handler blocks only when entered is set.
     */
    private CountDownLatch entered = null, release = null;
    /**
     * Written by the view overrides when the updater delivers. JUnit makes a new instance for each
     * test, so they start false every time.
     */
    private boolean logosChanged = false, notified = false;
    /**
     * The message of the latest toast, replaced on every showToast.
     */
    private String toast = null;

    @Before
    public void start() throws IOException, InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app's own updater is stopped: these tests run their own.
        activity.updater.requestStop(false);
        // Joins for up to 20 s, so a test normally starts after the app's own updater has
        // finished.
        activity.updater.join(20000);
        // The main view, noting the logo refresh and the notify flag that come with the channels.
        view = new OsdView(activity) {
            @Override
            public void resetChannelList() {
                logosChanged = true;
                super.resetChannelList();
            }

            @Override
            public void setChannels(ArrayList<Channel> channels, boolean notify, boolean keepProgress) {
                notified = notify;
                super.setChannels(channels, notify, keepProgress);
            }

            @Override
            public void showToast(String caption, String message, int icon, int timeout) {
                toast = message;
                super.showToast(caption, message, icon, timeout);
            }
        };
        // The startup ping and the update check run only in their own test.
        MainActivity.preferences.edit().putString("pref_key_last_startup_day", day()).commit();
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            // Only /slow.m3u is held. entered signals that the updater's request has arrived, then
            // the handler waits on release for at most 20 s.
            if (entered != null && exchange.getRequestURI().getPath().equals("/slow.m3u")) {
                entered.countDown();
                try {
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body; otherwise the content length is the size
            // of the body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @After
    public void stop() throws InterruptedException {
        if (updater != null) {
            // Stops the test's updater first; join waits at most 10 s before the server is shut.
            updater.requestStop(false);
            updater.join(10000);
        }
        http.stop(0);
    }

    static String day() {
        // Uses the same dd.MM.yyyy form as the stored last-startup day, so a test can set today's
        // value or compare against it.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(System.currentTimeMillis());
    }

    /** XMLTV time of NOW + minutes, in UTC. */
    static String at(int minutes) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // For example, with NOW at 12:00:00 UTC and minutes = -30, the result is that day's date
        // followed by 113000 and then " +0000".
        return format.format(NOW + minutes * 60000L) + " +0000";
    }

    /** An XMLTV programme of channel id from NOW + from to NOW + to minutes. */
    static String programme(String id, int from, int to, String title) {
        return "<programme start=\"" + at(from) + "\" stop=\"" + at(to) + "\" channel=\"" + id + "\"><title>" + title
                + "</title></programme>";
    }

    /** One channel with a programme from 30 minutes ago ("Now") and the next one ("Later"). */
    static byte[] xmltv(String id, String name) {
        // "Now" spans 30 minutes either side of NOW and "Later" follows it directly, so a reader
        // that takes the programme running at test time should give "Now" as current and "Later"
        // as next.
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><tv><channel id=\"" + id + "\"><display-name>" + name
                + "</display-name></channel>" + programme(id, -30, 30, "Now") + programme(id, 30, 90, "Later")
                + "</tv>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A JTV zip: per channel NAME.pdt (header, then u16-length titles, the last title first) and
     * NAME.ndx (u16 count, 12-byte records with the FILETIME start and the title's offset);
     * entry names in the given charset, without the UTF-8 flag.
     */
    static byte[] jtvZip(String charset, String name, long[] starts, String[] titles) throws IOException {
        // The PDT starts with a 26-byte text header, so the first title written sits at offset 26.
        ByteArrayOutputStream pdt = new ByteArrayOutputStream(), ndx = new ByteArrayOutputStream();
        pdt.write("JTV 3.x TV Program Data\n\n\n".getBytes(StandardCharsets.US_ASCII));
        int[] offsets = new int[titles.length];
        // Titles are written from last to first. With "Now", "Later", "End": "End" takes offset
        // 26, "Later" 31 (26 + 2 + 3) and "Now" 38 (31 + 2 + 5), so the first title ends the file.
        for (int i = titles.length - 1; i >= 0; i--) {
            byte[] title = titles[i].getBytes(StandardCharsets.UTF_8);
            offsets[i] = pdt.size();
            // The length is two little-endian bytes and counts UTF-8 bytes, not characters.
            pdt.write(new byte[] { (byte) title.length, (byte) (title.length >> 8) });
            pdt.write(title);
        }
        // The count's high byte is always 0, so this builder holds at most 255 programmes.
        ndx.write(new byte[] { (byte) starts.length, 0 });
        for (int i = 0; i < starts.length; i++) {
            // Unix milliseconds become FILETIME: add the milliseconds from 1601 to 1970, then
            // multiply by 10 000 to get 100-ns units. A start of 0 ms gives 116 444 736 000 000
            // 000.
            long fileTime = (starts[i] + 11644473600000L) * 10000;
            // Each 12-byte record holds two zero bytes, eight little-endian FILETIME bytes, then
            // the title's two-byte PDT offset.
            ndx.write(new byte[] { 0, 0 });
            for (int b = 0; b < 8; b++)
                ndx.write((int) (fileTime >> (8 * b)));
            ndx.write(new byte[] { (byte) offsets[i], (byte) (offsets[i] >> 8) });
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(zip)) {
            // Entry names are encoded in the given charset with the UTF-8 flag off, so a reader
            // has to decode them in that charset to get the name back.
            out.setEncoding(charset);
            out.setUseLanguageEncodingFlag(false);
            for (String ext : new String[] { ".ndx", ".pdt" }) {
                out.putArchiveEntry(new ZipArchiveEntry(name + ext));
                out.write((ext.equals(".ndx") ? ndx : pdt).toByteArray());
                out.closeArchiveEntry();
            }
        }
        return zip.toByteArray();
    }

    /**
     * Writes pref_key_playlist_1, _2 and so on in order; it does not clear any higher-numbered
     * keys.
     */
    private void playlists(String... values) {
        for (int i = 0; i < values.length; i++)
            MainActivity.preferences.edit().putString("pref_key_playlist_" + (i + 1), values[i]).commit();
    }

    /** Starts the updater and runs what it posts to the main looper until done. */
    private void run(BooleanSupplier done) throws InterruptedException {
        // A new updater on each call; the field lets stop end it after the test.
        updater = new DataUpdater(view);
        updater.start();
        await(done);
    }

    /** Runs the main looper until done holds (20 s at most): the app's threads post to it. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            // Fails the test after 20 s rather than hanging. The condition is checked before each
            // idle, so a condition that already holds never idles.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks posted to the main looper so far; the short sleep gives the updater
            // thread time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private boolean withProgramme() {
        // Only the first channel is checked, since in these tests it is the one with EPG data.
        return view.channels != null && view.channels.size() > 0 && view.channels.get(0).currentProgramme != null;
    }

    @Test
    public void playlistsGiveGroupsLogosAndProgrammes() throws Exception {
        // The header's url-tvg names the EPG. Only the first channel has a tvg-id and a tvg-logo,
        // so only it is expected to get programmes and a downloaded logo.
        files.put("/tv.m3u", ("#EXTM3U url-tvg=\"" + base + "/epg.xml\"\n"
                + "#EXTINF:-1 tvg-id=\"z1\" tvg-logo=\"" + base + "/logo/z1.png\" group-title=\"News\",Zed One\nhttp://s/1\n"
                + "#EXTINF:-1 group-title=\"Sport\",Zed Two\nhttp://s/2\n").getBytes(StandardCharsets.UTF_8));
        files.put("/vod.xspf", ("<?xml version=\"1.0\"?><playlist><trackList><track><location>http://v/1</location>"
                + "<title>Zed Film</title><album>Films</album></track></trackList></playlist>").getBytes(StandardCharsets.UTF_8));
        files.put("/logo/z1.png", new byte[] { 1, 2, 3 });
        files.put("/epg.xml", xmltv("z1", "Zed One"));
        // Each value is a URL, a list type, a name and a final 0 or 1. The XSPF list, with 1 at
        // the end, is expected in channelsVOD, and the M3U list in channels.
        playlists(base + "/tv.m3u;m3u;TV;0", base + "/vod.xspf;xspf;Films;1");

        // Waits for both the programme and resetChannelList, since the test checks both the
        // programmes and the logo file.
        run(() -> withProgramme() && logosChanged);

        assertEquals(2, view.channels.size());
        Channel one = view.channels.get(0), two = view.channels.get(1);
        assertEquals("Zed One", one.name);
        assertEquals("News", one.groupTitle);
        assertEquals("Sport", two.groupTitle);
        // The logo field holds the file name taken from the tvg-logo URL, and the file itself is
        // expected in the logos folder.
        assertEquals("z1.png", one.logo);
        assertTrue(new File(Utils.getLogosDir(), "z1.png").isFile());
        assertEquals("Now", one.currentProgramme.title);
        assertEquals("Later", one.nextProgramme.title);
        assertNull(two.currentProgramme);
        assertEquals(1, view.channelsVOD.size());
        assertEquals("Films", view.channelsVOD.get(0).groupTitle);
        // The EPG URL from the M3U header is expected to be stored as an EPG source in the
        // database.
        assertEquals(base + "/epg.xml", DataUpdater.database.loadSources(2).get(0).url);
    }

    @Test
    public void jtvArchiveImports() throws Exception {
        files.put("/tv.m3u", "#EXTM3U\n#EXTINF:-1,Zed One\nhttp://s/1\n".getBytes(StandardCharsets.UTF_8));
        // The archive's entry names are written in CP866, and the M3U channel "Zed One" is
        // expected to match that entry.
        files.put("/jtv.zip", jtvZip("CP866", "Zed One", new long[] { NOW - 1800000, NOW + 1800000, NOW + 3600000 },
                new String[] { "Now", "Later", "End" }));
        // The source goes into the database before the updater starts. Format 2 is the value these
        // tests use for JTV sources.
        EpgDatabase database = new EpgDatabase(activity);
        database.open();
        EpgSource source = new EpgSource();
        source.number = 1;
        source.key = "1";
        source.url = base + "/jtv.zip";
        source.format = 2;
        database.insertSource(source);
        database.close();
        playlists(base + "/tv.m3u;m3u;TV;0");

        run(this::withProgramme);

        assertEquals("Now", view.channels.get(0).currentProgramme.title);
        assertEquals("Later", view.channels.get(0).nextProgramme.title);
    }

    @Test
    public void aFailingPlaylistLeavesTheOthersLoaded() throws Exception {
        // A file in the cache folder, with a space in its name, serves as a local playlist next to
        // a URL that answers 404.
        File local = new File(activity.getCacheDir(), "local list.m3u");
        Files.write(local.toPath(), "#EXTM3U\n#EXTINF:-1,Zed Local\nhttp://s/9\n".getBytes(StandardCharsets.UTF_8));
        playlists(base + "/missing.m3u;m3u;Gone;0", local.getPath() + ";m3u;Local;0");

        run(() -> view.channels.size() > 0);

        // Only the local list's channel is expected: the failed list adds nothing and does not
        // stop the other one.
        assertEquals(1, view.channels.size());
        assertEquals("Zed Local", view.channels.get(0).name);
        assertEquals("Local", view.channels.get(0).playlist.name);
    }

    @Test
    public void dataServerGivesPlaylistLogosAndEpg() throws Exception {
        // The folder is laid out as the data server reads it: playlist.m3u, epg.xml and
        // logos/z1.png.
        File folder = new File(activity.getCacheDir(), "server");
        new File(folder, "logos").mkdirs();
        Files.write(new File(folder, "playlist.m3u").toPath(),
                "#EXTM3U\n#EXTINF:-1 tvg-logo=\"z1.png\",Zed One\nhttp://s/1\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "epg.xml").toPath(), xmltv("z1", "Zed One"));
        Files.write(new File(folder, "logos/z1.png").toPath(), new byte[] { 1, 2, 3 });
        IptvDataServer server = new IptvDataServer(folder, "127.0.0.1");
        // The server runs on its own thread until close is called in the finally block.
        new Thread(server).start();
        MainActivity.preferences.edit().putString("pref_key_iptv_data_server", "127.0.0.1").commit();
        // The only HTTP playlist answers 404, so channels can come only from the data server named
        // in the preference.
        playlists(base + "/missing.m3u;m3u;Gone;0");

        try {
            run(this::withProgramme);
        } finally {
            server.close();
        }

        assertEquals("Zed One", view.channels.get(0).name);
        assertEquals("Now", view.channels.get(0).currentProgramme.title);
        assertTrue(new File(Utils.getLogosDir(), "z1.png").isFile());
    }

    @Test
    public void aDataServerEpgThatEndsAfterItsSizeIsNotDownloaded() throws Exception {
        // A server that announces 100 bytes of EPG and closes
        ServerSocket server = new ServerSocket(IptvDataServer.PORT, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (!server.isClosed()) {
                // Each connection gets one command line and one reply, then the try block closes
                // the socket.
                try (Socket socket = server.accept()) {
                    String command = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    String reply = "#DOWNLOAD_PLAYLISTS".equals(command) ? "#PLAYLISTS_DOWNLOAD_OK\n"
                            : "#FETCH_PLAYLIST".equals(command) ? "3\n#EXTM3U\n#EXTINF:-1,Zed One\nhttp://s/1\n"
                            : "#FETCH_EPG".equals(command) ? "d\0\0\0" : "";
                    socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            }
        }).start();
        MainActivity.preferences.edit().putString("pref_key_iptv_data_server", "127.0.0.1").commit();

        try {
            // Waits until the first pass has delivered channels and left no work queued, so the
            // reload starts a pass of its own.
            run(() -> view.channels != null && !updater.hasPendingWork());
            updater.requestReload(false); // the bottom menu's update
            // The first toast after the request says an update has started, so the wait goes on
            // until a different toast replaces it.
            await(() -> toast != null && !toast.equals(activity.getString(R.string.text_playlist_update_started)));
        } finally {
            server.close();
        }

        // A count of 1 is expected: the playlist is counted and the cut-short EPG is not.
        assertEquals(activity.getString(R.string.text_playlist_downloaded) + " (1)", toast);
    }

    @Test
    public void startupCheckRunsOnceADay() throws Exception {
        // Removes today's mark set in start, so this updater runs its daily check and writes today
        // back.
        MainActivity.preferences.edit().remove("pref_key_last_startup_day").commit();

        run(() -> day().equals(MainActivity.preferences.getString("pref_key_last_startup_day", null)));
    }

    @Test
    public void aRequestDuringAPassKeepsItsFlags() throws Exception {
        files.put("/slow.m3u", "#EXTM3U\n#EXTINF:-1,Zed One\nhttp://s/1\n".getBytes(StandardCharsets.UTF_8));
        playlists(base + "/slow.m3u;m3u;TV;0");
        entered = new CountDownLatch(1);
        release = new CountDownLatch(1);
        updater = new DataUpdater(view);
        updater.start();
        // The updater is now inside the slow request, in the middle of a pass.
        assertTrue(entered.await(20, TimeUnit.SECONDS));
        // Requested while the pass is held. The test expects the notify flag of this request to
        // reach a later setChannels call.
        updater.scheduleUpdate(false, true, false, false);
        // Lets the held request finish so the pass can complete.
        release.countDown();
        // Polls for up to 20 s until the updater reports no pending work.
        for (long end = System.currentTimeMillis() + 20000; updater.hasPendingWork(); Thread.sleep(20))
            assertTrue(System.currentTimeMillis() < end);
        // The posted reschedule runs only after the next loop has begun.
        Thread.sleep(1000);
        // Runs whatever has been posted by now, including the reschedule.
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared so the next wait sees only channels delivered after this point.
        view.channels = null;

        await(() -> view.channels != null);

        assertTrue(notified);
    }
}
