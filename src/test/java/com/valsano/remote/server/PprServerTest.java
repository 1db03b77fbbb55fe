/*
 * Runs the remote-control server over an OsdView whose playChannel only records the channel, and
 * talks to it the way a remote does. A UDP discovery returns the server's UUID, whose bytes key
 * the cipher streams around a TCP connection. Requests form members of one open JSON object: the
 * first send opens it with "{" and later sends start with ",". Remote's reader thread parses the
 * reply members into a queue that reply() checks by name. start() sets the channel list and a logo
 * file before each test, and stop() closes the server, the sockets and the executor once both
 * ports can be bound again.
 */
package com.valsano.remote.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.util.JsonReader;
import android.view.ViewGroup;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.OsdView;
import com.valsano.perfectplayer.RemoteSource;
import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.custom.ChannelCustoms;
import com.valsano.perfectplayer.custom.PlaylistInfo;
import com.valsano.perfectplayer.epg.EpgChannelData;
import com.valsano.perfectplayer.epg.EpgProgramme;
import com.valsano.perfectplayer.util.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The remote-control server over the main screen's channel list, driven by a remote of the test's
 * own on 127.0.0.1 (the ports are the server's own: UDP 18888, TCP 18889).
 */
@RunWith(RobolectricTestRunner.class)
public class PprServerTest {
    /**
     * Fixed once, so programme times and the time_now sent in requests agree exactly; H is one
     * hour in milliseconds.
     */
    private static final long NOW = System.currentTimeMillis();
    private static final long H = 3600000;
    /**
     * Given to the server and also used for each Remote's reader thread; shut down in stop().
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Every socket a Remote opens, closed after each test.
     */
    private final ArrayList<Socket> sockets = new ArrayList<>();
    private OsdView osd;
    private ArrayList<Channel> list;
    /**
     * Set by the OsdView override; tests wait for it with await, which idles the main looper.
     */
    private Channel played = null;

    @Before
    public void start() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity's main view, noting the channel it is asked to play (OsdView.playChannel's
        // body comes with the main screen).
        osd = new OsdView(activity) {
            @Override
            public void playChannel(Channel channel) {
                played = channel;
            }
        };
        activity.setContentView(osd);
        ChannelCustoms.load(); // no file yet: none left from other tests
        // The list is kept so that tests can compare the server's choices with its channels by
        // identity.
        osd.setChannels(list = channels("One"), true, false);
        // The icon test compares the decoded reply with exactly these three bytes.
        Files.write(new File(Utils.getLogosDir(), "one.png").toPath(), new byte[] { 1, 2, (byte) 200 });
        // The main looper given here is the one await idles while a test waits.
        PprServer.start(activity, executor, Looper.getMainLooper(), new RemoteSource(osd));
    }

    @After
    public void stop() throws Exception {
        // The server stops before the sockets close, and the executor is shut down only once both
        // fixed ports are free, so the next test can bind them.
        PprServer.stop();
        for (Socket socket : sockets)
            socket.close();
        await(PprServerTest::portsClosed);
        executor.shutdownNow();
    }

    /** As the updater sets them: "One" with its logo and programmes, "Two", and one with no URL. */
    private static ArrayList<Channel> channels(String first) {
        // One playlist, "Main", shared by all three channels.
        PlaylistInfo playlist = new PlaylistInfo();
        playlist.name = "Main";
        ArrayList<Channel> list = new ArrayList<>();
        for (String name : new String[] { first, "Two", "Dead" }) {
            Channel channel = new Channel();
            channel.name = name;
            // "Dead" gets a null URL; the playlist test expects two entries, so a channel without
            // a URL isn't listed.
            channel.url = name.equals("Dead") ? null : "http://127.0.0.1/" + name;
            channel.groupTitle = "News";
            channel.playlist = playlist;
            list.add(channel);
        }
        list.get(0).logo = "one.png";
        list.get(0).epg = new EpgChannelData();
        list.get(0).epg.programs = new ArrayList<>();
        // Four programmes with i from -1 to 2: "Show -1" ended at NOW, "Show 0" runs from NOW to
        // NOW+H, and "Show 1" and "Show 2" follow.
        for (int i = -1; i < 3; i++) {
            EpgProgramme p = new EpgProgramme();
            p.title = "Show " + i;
            p.description = "About " + i;
            p.category = "Kind " + i;
            p.startTime = NOW + i * H;
            p.endTime = p.startTime + H;
            list.get(0).epg.programs.add(p);
        }
        return list;
    }

    @Test
    public void discoveryAnswersWithNameAndUuid() throws Exception {
        // The reply is the NAME, UUID and VER fields, each quoted and ended by ";", and its UUID
        // must be the one stored in the server's shared preferences.
        String reply = discover();
        assertTrue(reply, reply.startsWith("DISCOVER_PPSERVER_RESPONSE:NAME=\"robolectric\";UUID=\""));
        assertTrue(reply, reply.endsWith(";VER=\"3\";"));
        assertEquals(MainActivity.appContext.getSharedPreferences("com.valsano.ppremote.server_data", 0)
                .getString("UUID", null), uuid(reply));
    }

    @Test
    public void playlistListsTheChannelsAndIsResentWhenItChanges() throws Exception {
        Remote remote = new Remote();
        // This first send opens the request object and never closes it; checksum 0 matches no
        // list, so the playlist comes back.
        remote.send("{\"ppr_playlist_req\":{\"checksum\":0}");
        JSONObject reply = remote.reply("ppr_playlist_resp");
        JSONArray playlist = reply.getJSONArray("playlist");
        // Three channels but two entries: the one without a URL is left out.
        assertEquals(2, playlist.length());
        JSONObject one = playlist.getJSONObject(0);
        // id is the channel's index in the list, url_hash is the URL as it stands and icon_id is
        // the logo's file name.
        assertEquals(0, one.getInt("id"));
        assertEquals("One", one.getString("title"));
        assertEquals("Main", one.getString("pl_id"));
        assertEquals("News", one.getString("grp_name"));
        assertEquals("http://127.0.0.1/One", one.getString("url_hash"));
        assertEquals("one.png", one.getString("icon_id"));
        assertEquals("Two", playlist.getJSONObject(1).getString("title"));

        // The same checksum: no playlist (the favourites answer comes next).
        int checksum = reply.getInt("checksum");
        // A request with the checksum the remote already holds gets no playlist, so the favourites
        // reply added here must be the next one in the queue.
        remote.send(",\"ppr_playlist_req\":{\"checksum\":" + checksum + "},\"ppr_favorites_req\":{\"checksum\":0}");
        remote.reply("ppr_favorites_resp");
        // Renaming the first channel changes the checksum, so the same old checksum now brings the
        // new list.
        osd.setChannels(channels("Uno"), true, false);
        remote.send(",\"ppr_playlist_req\":{\"checksum\":" + checksum + "}");
        reply = remote.reply("ppr_playlist_resp");
        assertNotEquals(checksum, reply.getInt("checksum"));
        assertEquals("Uno", reply.getJSONArray("playlist").getJSONObject(0).getString("title"));
    }

    @Test
    public void favouritesComeFromTheCustomsAndARemovalChangesThem() throws Exception {
        // The favourite is set through ChannelCustoms before connecting, and the server's answer
        // lists it.
        ChannelCustoms.setFavorite(list.get(1), true);
        Remote remote = new Remote();
        remote.send("{\"ppr_favorites_req\":{\"checksum\":0}");
        JSONObject reply = remote.reply("ppr_favorites_resp");
        JSONObject two = reply.getJSONArray("favorites").getJSONObject(0);
        // Title and pl_id come back in lower case: "Two" as "two" and "Main" as "main".
        assertEquals("two", two.getString("title"));
        assertEquals("main", two.getString("pl_id"));

        // A button click with the favourite's code, "two", removes it; the favourites request in
        // the same send then gets a reply with no favorites member.
        remote.send(",\"ppr_btn_click_req\":{\"btn_code\":\"two\"},\"ppr_favorites_req\":{\"checksum\":"
                + reply.getInt("checksum") + "}");
        reply = remote.reply("ppr_favorites_resp");
        assertFalse(reply.has("favorites"));
        assertFalse(ChannelCustoms.isFavorite(list.get(1)));
    }

    @Test
    public void epgGivesTheProgrammesFromNow() throws Exception {
        Remote remote = new Remote();
        // time_now is NOW+1, inside "Show 0", and depth 2 gives two programmes: the current one
        // and the next, not "Show -1", which has ended.
        remote.send("{\"ppr_epg_req\":{\"item_id\":0,\"depth\":2,\"time_now\":" + (NOW + 1) + "}");
        JSONObject reply = remote.reply("ppr_epg_resp");
        assertEquals(0, reply.getInt("item_id"));
        JSONArray epg = reply.getJSONArray("epg");
        assertEquals(2, epg.length());
        JSONObject now = epg.getJSONObject(0);
        assertEquals("Show 0", now.getString("title"));
        assertEquals("Kind 0", now.getString("category"));
        assertEquals("About 0", now.getString("descr"));
        // start and stop are the programme's own times in milliseconds.
        assertEquals(NOW, now.getLong("start"));
        assertEquals(NOW + H, now.getLong("stop"));
        assertEquals("Show 1", epg.getJSONObject(1).getString("title"));
    }

    @Test
    public void logoIsSentFromTheLogosDirectoryOnly() throws Exception {
        // The file lies one level above the logos directory, where the first icon request below
        // points through "..".
        Files.write(new File(Utils.getLogosDir(), "../secret.png").toPath(), new byte[] { 9 });
        Remote remote = new Remote();
        // Two icon requests: the first, whose name leaves the logos directory, gets no reply, so
        // the first reply queued must be the second's, item 0.
        remote.send("{\"ppr_icon_req\":{\"item_id\":1,\"icon_id\":\"../secret.png\"},"
                + "\"ppr_icon_req\":{\"item_id\":0,\"icon_id\":\"one.png\"}");
        JSONObject reply = remote.reply("ppr_icon_resp");
        assertEquals(0, reply.getInt("item_id"));
        // icon_data is Base64 of the file's bytes; the 200 byte shows that values above 127 come
        // through intact.
        assertArrayEquals(new byte[] { 1, 2, (byte) 200 }, Base64.decode(reply.getString("icon_data"), 0));
    }

    @Test
    public void playRequestPlaysTheChannelWhenThePlaylistIsCurrent() throws Exception {
        Remote remote = new Remote();
        // Checksum 0 doesn't match the list, so instead of playing, the server answers with the
        // playlist and its checksum.
        remote.send("{\"ppr_play_req\":{\"item_id\":1,\"checksum\":0}");
        int checksum = remote.reply("ppr_playlist_resp").getInt("checksum");
        assertNull(played);
        // With the current checksum item 1, "Two", is played; await idles the main looper until
        // played is set.
        remote.send(",\"ppr_play_req\":{\"item_id\":1,\"checksum\":" + checksum + "}");
        await(() -> played != null);
        assertSame(list.get(1), played);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the main screen draws its logos' letters
    public void theSettingRunsTheServerOverTheMainScreenAndAPlaySwitchesItsChannel() throws Exception {
        // The server from start() is stopped so that the one the main activity starts under the
        // setting can bind the ports.
        PprServer.stop();
        await(PprServerTest::portsClosed);
        MainActivity.preferences.edit().putBoolean("pref_key_enable_perfect_remote", true).commit();
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.updater.requestStop(false); // the channels are the test's, not a load's
        // join waits for the updater thread to end, so it can't replace the list set below.
        app.updater.join();
        ViewGroup content = app.findViewById(android.R.id.content);
        // The last child of the content view is taken as the main screen.
        OsdView screen = (OsdView) content.getChildAt(content.getChildCount() - 1);
        screen.setChannels(list, true, false);
        // Every media source reports a duration of Integer.MAX_VALUE and no preparation delay, so
        // the shadow player can start on the channel's URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));

        Remote remote = new Remote();
        remote.send("{\"ppr_playlist_req\":{\"checksum\":0}");
        int checksum = remote.reply("ppr_playlist_resp").getInt("checksum");
        remote.send(",\"ppr_play_req\":{\"item_id\":1,\"checksum\":" + checksum + "}");
        // The switch is seen on the activity's player, which must end up on channel "Two".
        await(() -> app.player.getCurrentChannel() == list.get(1));

        MainActivity.preferences.edit().putBoolean("pref_key_enable_perfect_remote", false).commit();
        screen.onSettingsClosed(true, false); // as the settings do when they close
        // With the setting off, closing the settings must stop the server until both ports are
        // free.
        await(PprServerTest::portsClosed);
    }

    @Test
    public void stopClosesBothPorts() throws Exception {
        Remote remote = new Remote();
        // A connected remote means the ports are still in use.
        assertFalse(portsClosed());
        PprServer.stop();
        await(PprServerTest::portsClosed);
        // read returning -1 shows that the server closed the connection.
        assertEquals(-1, remote.socket.getInputStream().read());
    }

    // ---- Slips

    @Test
    public void aSixthRemoteDropsTheOldestAndStopDropsTheRest() throws Exception {
        ArrayList<Remote> remotes = new ArrayList<>();
        for (int i = 0; i < 6; i++)
            remotes.add(new Remote());
        // After six connect, the first reads end of stream: the oldest is closed when the sixth
        // arrives.
        assertEquals(-1, remotes.get(0).socket.getInputStream().read());
        PprServer.stop();
        // After stop every remaining connection ends too.
        for (Remote remote : remotes)
            assertEquals(-1, remote.socket.getInputStream().read());
    }

    @Test
    public void stopRightAfterStartClosesTheServer() throws Exception {
        // Forty quick restarts, with pauses of i % 6, from 0 to 5 ms, let stop land at different
        // points of a start; after the last stop the ports must still come free.
        for (int i = 0; i < 40; i++) {
            PprServer.stop();
            PprServer.start(MainActivity.appContext, executor, Looper.getMainLooper(), new RemoteSource(osd));
            Thread.sleep(i % 6);
        }
        PprServer.stop();
        await(PprServerTest::portsClosed);
    }

    @Test
    public void cipherRoundTripEndsWithTheStream() throws IOException {
        // Both streams take the same key bytes, and what one writes the other must read back.
        byte[] key = "0f1e2d3c".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        OutputStream out = new CipherOutputStream(sent, key);
        // "héllo" is six UTF-8 bytes and '!' one more; back is sized from sent, so reading
        // "héllo!" from it shows the cipher adds no bytes.
        out.write("héllo".getBytes(StandardCharsets.UTF_8));
        out.write('!');
        CipherInputStream in = new CipherInputStream(new ByteArrayInputStream(sent.toByteArray()), key);
        byte[] back = new byte[sent.size()];
        for (int i = 0; i < back.length; i++)
            back[i] = (byte) in.read();
        assertEquals("héllo!", new String(back, StandardCharsets.UTF_8));
        // After the last byte, read returns -1, like the end of any stream.
        assertEquals(-1, in.read());
    }

    @Test
    public void requestsMaySeparateObjects() throws Exception {
        Remote remote = new Remote();
        // Here each send is a whole object with its own closing brace, and the server must still
        // answer both.
        remote.send("{\"ppr_favorites_req\":{\"checksum\":0}}");
        remote.reply("ppr_favorites_resp");
        remote.send("{\"ppr_playlist_req\":{\"checksum\":0}}");
        remote.reply("ppr_playlist_resp");
    }

    // ---- The remote

    private static String uuid(String reply) {
        // Takes the quoted UUID value; the test fails if the reply has none.
        Matcher m = Pattern.compile("UUID=\"([^\"]+)\"").matcher(reply);
        assertTrue(reply, m.find());
        return m.group(1);
    }

    private static String discover() throws IOException {
        try (DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            udp.setSoTimeout(500);
            byte[] request = "DISCOVER_PPSERVER_REQUEST".getBytes(StandardCharsets.UTF_8);
            DatagramPacket reply = new DatagramPacket(new byte[256], 256);
            // A reply that takes longer than 500 ms makes the request go out again, up to 21 sends
            // in all before the assertion fails.
            for (int i = 0; ; i++) {
                udp.send(new DatagramPacket(request, request.length, InetAddress.getByName("127.0.0.1"), 18888));
                try {
                    udp.receive(reply);
                    return new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8);
                } catch (SocketTimeoutException e) {
                    assertTrue("no discovery reply", i < 20);
                }
            }
        }
    }

    private static boolean portsClosed() {
        // The ports are free only if both can be bound here, UDP 18888 on all addresses and TCP
        // 18889; try-with-resources releases them at once.
        try (DatagramSocket udp = new DatagramSocket(18888, InetAddress.getByName("0.0.0.0"));
             ServerSocket tcp = new ServerSocket(18889)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Polls every 20 ms for up to 10 seconds, idling the main looper each time so that work queued
     * there runs; the assertion fails the test once time is up.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Discovers the server, connects, and reads its replies (one object's members) on a thread. */
    private class Remote {
        final Socket socket;
        final Writer out;
        final LinkedBlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();

        Remote() throws Exception {
            // The cipher key is the UTF-8 bytes of the UUID from a fresh discovery.
            byte[] key = uuid(discover()).getBytes(StandardCharsets.UTF_8);
            Socket connected = null;
            // Connecting is retried every 100 ms, up to 51 tries, to allow for a server that has
            // only just started.
            for (int i = 0; connected == null; i++) {
                try {
                    connected = new Socket("127.0.0.1", 18889);
                } catch (IOException e) {
                    assertTrue("cannot connect", i < 50);
                    Thread.sleep(100);
                }
            }
            socket = connected;
            // A 10-second read timeout keeps the reader thread from blocking forever on a silent
            // server.
            socket.setSoTimeout(10000);
            sockets.add(socket);
            out = new OutputStreamWriter(new CipherOutputStream(socket.getOutputStream(), key), StandardCharsets.UTF_8);
            JsonReader reader = new JsonReader(new InputStreamReader(
                    new CipherInputStream(socket.getInputStream(), key), StandardCharsets.UTF_8));
            // The server's replies are members of one object it keeps open: the reader enters it
            // once and queues each member as {name, value}. Any failure, such as the socket
            // closing, ends the thread quietly.
            executor.execute(() -> {
                try {
                    reader.beginObject();
                    while (reader.hasNext())
                        replies.add(new Object[] { reader.nextName(), read(reader) });
                } catch (Exception ignored) {
                }
            });
        }

        void send(String text) throws IOException {
            out.write(text);
            out.flush();
        }

        /** The next reply, which must be the one named. */
        JSONObject reply(String name) throws Exception {
            // A one-slot array lets the lambda keep what it polled.
            Object[] reply = new Object[1];
            await(() -> (reply[0] = replies.poll()) != null);
            assertEquals(name, ((Object[]) reply[0])[0]);
            return (JSONObject) ((Object[]) reply[0])[1];
        }
    }

    /**
     * Builds JSONObject and JSONArray trees, and reads any other value, numbers included, as a
     * string, which getInt and getLong still convert.
     */
    private static Object read(JsonReader reader) throws Exception {
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                JSONObject object = new JSONObject();
                reader.beginObject();
                while (reader.hasNext())
                    object.put(reader.nextName(), read(reader));
                reader.endObject();
                return object;
            case BEGIN_ARRAY:
                JSONArray array = new JSONArray();
                reader.beginArray();
                while (reader.hasNext())
                    array.put(read(reader));
                reader.endArray();
                return array;
            default:
                return reader.nextString();
        }
    }
}
