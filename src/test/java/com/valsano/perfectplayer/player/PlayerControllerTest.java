/*
 * Drives PlayerController the way MainActivity does and checks what each decoder preference makes
 * it do. Each test registers media with Robolectric's MediaPlayer shadow and sets preferences such
 * as pref_key_decoder. It then calls play, playUrl or queue, advances the main looper clock with
 * run(), and compares the callback's events as read out by taken(). MediaShadow adds track lists
 * and records request headers. The create listener collects every shadowed player, so engine() can
 * check the data source, tracks and volume of the one in use.
 */
package com.valsano.perfectplayer.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.TrackInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.StreamUtils;
import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.plugin.PluginIPTV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Playback as the interface drives it: PlayerController over Android's MediaPlayer (Robolectric's)
 * and the ijkplayer and ExoPlayer stand-ins, which play through it too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerControllerTest.MediaShadow.class)
public class PlayerControllerTest {
    /** Robolectric's MediaPlayer, with the track list a stream gives and the headers it was asked with. */
    @Implements(MediaPlayer.class)
    public static class MediaShadow extends ShadowMediaPlayer {
        /**
         * Static because every player built in a test reads the same list; start() empties it
         * before each test.
         */
        static TrackInfo[] tracks = {};
        /**
         * Static and overwritten by each setDataSource call, so it holds the headers of the latest
         * request; start() clears it.
         */
        static Map<String, String> headers = null;
        /**
         * Per player, maps a track type to the index selected for it, so each type has at most one
         * selection and selecting a second track of a type replaces the first.
         */
        private final Map<Integer, Integer> selected = new HashMap<>();

        @Implementation
        protected TrackInfo[] getTrackInfo() {
            return tracks;
        }

        @Implementation
        protected void selectTrack(int index) {
            // The index must lie within tracks, or the array access throws.
            selected.put(tracks[index].getTrackType(), index);
        }

        @Implementation
        protected void deselectTrack(int index) {
            // Clears whatever is selected for this track's type, even if a different index of that
            // type was the selected one.
            selected.remove(tracks[index].getTrackType());
        }

        @Implementation
        public int getSelectedTrack(int type) {
            // -1 means no track of the type is selected.
            return selected.containsKey(type) ? selected.get(type) : -1;
        }

        // Robolectric queues the next playback event again when start() runs inside onPrepared;
        // Android sends it once.
        @Override
        public void postEventDelayed(MediaEvent event, long delay) {
            // hasMessages matches both the message code and the event object, so only a repeat of
            // the same pending event is dropped; other events still queue.
            if (!getHandler().hasMessages(MEDIA_EVENT, event))
                super.postEventDelayed(event, delay);
        }

        @Override
        @Implementation
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
            // Recorded before delegating, so the headers are kept even when super throws for a
            // source registered with an exception.
            MediaShadow.headers = headers;
            super.setDataSource(context, uri, headers);
        }

        @Override
        @Implementation
        protected void setDataSource(String path, Map<String, String> headers) throws IOException {
            MediaShadow.headers = headers;
            super.setDataSource(path, headers);
        }
    }

    private MainActivity activity;
    private PlayerController player;
    private final List<String> events = new ArrayList<>();
    /**
     * Every ShadowMediaPlayer created during the test, in creation order; engine() reads the last.
     */
    private final List<ShadowMediaPlayer> created = new ArrayList<>();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Static fields of MediaShadow persist between tests, so they are reset here.
        MediaShadow.tracks = new TrackInfo[0];
        MediaShadow.headers = null;
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> created.add(shadow));

        player = new PlayerController();
        activity.player = player;
        activity.refreshSurface();
        // Each event is kept as text: only the number when data is null or a Channel, otherwise
        // number:data, such as 3:PLAY_AFTER_PAUSE.
        player.setCallback((event, data) -> events.add(data == null || data instanceof Channel ? "" + event : event + ":" + data));
        // The screen size that the aspect checks measure against.
        player.setVideoSize(1920, 1080);
    }

    private static Channel channel(String url) {
        Channel ch = new Channel();
        ch.name = "One";
        ch.url = url;
        return ch;
    }

    /** A stream that Android's player opens, shows its first frame 1 ms after start, and ends at its length. */
    private static ShadowMediaPlayer.MediaInfo media(String url, int length) {
        // The second argument is a preparation delay of 0, so the stream is prepared as soon as
        // the looper runs.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(length, 0);
        info.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // Keyed by data source, so only a player opening exactly this URL or path finds this
        // media.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        return info;
    }

    private static TrackInfo track(int type, String language) throws Exception {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_LANGUAGE, language);
        // TrackInfo's (type, format) constructor is not public, so it is reached through
        // reflection.
        Constructor<TrackInfo> make = TrackInfo.class.getDeclaredConstructor(int.class, MediaFormat.class);
        make.setAccessible(true);
        return make.newInstance(type, format);
    }

    /** Lets ms of playback pass, a millisecond at a time. */
    private static void run(long ms) {
        // The first idle runs whatever is already due; each 1 ms step after it lets events
        // scheduled at that offset fire in order, so run(60_000) takes 60000 steps.
        shadowOf(Looper.getMainLooper()).idle();
        for (long t = 0; t < ms; t++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    private static void pref(String key, String value) {
        // commit() writes synchronously, so the next play reads the new value; passing null
        // removes the key.
        MainActivity.preferences.edit().putString(key, value).commit();
    }

    /** The events since the last call, in order. */
    private String taken() {
        String s = String.join(" ", events);
        events.clear();
        return s;
    }

    /** Android's player under the engine now playing. */
    private MediaShadow engine() {
        // The cast holds because the Config shadows MediaPlayer with MediaShadow; with nothing
        // created yet, get(-1) throws.
        return (MediaShadow) created.get(created.size() - 1);
    }

    @Test
    public void eachDecoderSettingPlaysAChannelAndPausesResumesAndStopsIt() {
        String url = "http://127.0.0.1/live/one.ts";
        media(url, 600_000);
        // Each row pairs a decoder preference with the events expected from play to the first
        // frame.
        String[][] runs = {
            { "native", "1 2 3" },
            { "hw", "1 9 2 3" },            // Ijk clears any subtitle first (9)
            { "sw", "1 9 2 3" },
            { "hw_plus", "1 6 7:0 3 2" },   // Exo buffers (6, 7), is ready (3), then applies its tracks (2)
        };
        for (String[] run : runs) {
            pref("pref_key_decoder", run[0]);
            player.play(channel(url));
            player.play(channel("http://127.0.0.1/live/two.ts"));   // dropped while connecting
            run(10);
            assertEquals(run[0], run[1], taken());
            // Only the first URL reached the engine; no media was registered for two.ts.
            assertEquals(DataSource.toDataSource(url), engine().getDataSource());
            // Only hw and sw report hardware decoding; native and hw_plus do not.
            assertEquals(run[0], run[0].equals("hw") || run[0].equals("sw"), player.isHardwareDecoder());
            // Only hw_plus reports a buffered percentage of 0 or more.
            assertEquals(run[0], run[0].equals("hw_plus"), player.getBufferedPercentage() >= 0);

            player.pauseOrResume(false);
            assertTrue(player.isPaused());
            player.pauseOrResume(true);
            assertTrue(player.stop());
            // Pause, resume and stop give the same three events for every decoder.
            assertEquals(run[0], "4 3:PLAY_AFTER_PAUSE 0", taken());
            assertFalse(player.isActive());
        }
    }

    @Test
    public void anErrorIsReportedAtOnceOrInAutoModeAfterEveryDecoderHasFailed() throws Exception {
        String missing = "http://127.0.0.1/live/missing.ts";
        // Opening this source throws, so the error event follows play at once, before the looper
        // runs.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("404"));
        pref("pref_key_decoder", "native");
        player.play(channel(missing));
        assertEquals("1 11", taken());

        // Android's player finds no audio it can play in this one: hw takes over at once
        pref("pref_key_decoder", "auto");
        String ac3 = "http://127.0.0.1/live/ac3.ts";
        // MediaShadow.tracks is still the empty array set in start(), so the stream shows no audio
        // track.
        media(ac3, 600_000);
        player.play(channel(ac3));
        run(10);
        assertEquals("1 2 1 9 2 3", taken());
        assertTrue(player.isHardwareDecoder());
        player.stop();
        taken();

        // this one breaks 5 s in, whatever plays it
        MediaShadow.tracks = new TrackInfo[] { track(TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "eng") };
        String broken = "http://127.0.0.1/live/broken.ts";
        // The error is scheduled 5000 ms into playback, counted separately by each engine that
        // opens this URL.
        media(broken, 600_000).scheduleErrorAtOffset(5000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        player.play(channel(broken));
        // 5010 ms lets the first engine fail and auto mode move to hw, whose events follow the
        // first three.
        run(5010);
        assertEquals("1 2 3 1 9 2 3", taken());
        assertTrue(player.isHardwareDecoder());
        // Another 5010 ms takes the hw engine past its own 5 s mark; only then is 11 reported, and
        // hardware decoding is no longer in use.
        run(5010);
        assertEquals("11", taken());
        assertFalse(player.isHardwareDecoder());
    }

    @Test
    public void seeksInAFileByPercentOfItsLength() {
        String url = "/sdcard/Movies/film.mp4";
        media(url, 100_000);
        player.play(channel(url));
        run(10);
        // Paused first, so each seek reports 8 then 4:PAUSE_AFTER_SEEKING and playback stays
        // paused.
        player.pauseOrResume(false);
        taken();

        // true seeks to an absolute percent: 50% of 100_000 ms is 50_000.
        player.seekPercent(50, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50_000, player.getTimeMs());
        // false moves relative to the current time: 50_000 minus 10% of 100_000 gives 40_000.
        player.seekPercent(-10, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40_000, player.getTimeMs());
        // 40_000 + 90_000 = 130_000 passes the end, so the position stops at 99_999, one ms short
        // of the 100_000 ms length.
        player.seekPercent(90, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(99_999, player.getTimeMs());
        assertEquals("8 4:PAUSE_AFTER_SEEKING 8 4:PAUSE_AFTER_SEEKING 8 4:PAUSE_AFTER_SEEKING", taken());
    }

    @Test
    public void timeshiftReplaysTheChannelFromItsArchiveUrl() {
        Channel ch = channel("http://edem.tv/iptv/1/index.m3u8");
        media(ch.url, 3_600_000);
        player.play(ch);
        run(10);
        taken();

        // Fills ch.archiveUrl for a start 30 minutes ago; the archive gets its own media so the
        // replay can open.
        assertTrue(StreamUtils.applyUtcTimestamp(ch, 0, System.currentTimeMillis() - 1_800_000));
        media(ch.archiveUrl, 3_600_000);
        assertTrue(player.replay());
        player.queue(ch);
        run(10);
        assertEquals("0:PRE_REPLAY 1:RECONNECTING_CHANNEL 2:RECONNECTING_CHANNEL 3", taken());
        // The engine now reads the archive URL instead of ch.url.
        assertEquals(DataSource.toDataSource(ch.archiveUrl), engine().getDataSource());
    }

    @Test
    public void volumeGoesToTheSystemOrToTheEngineAndStopsAtFull() {
        String url = "http://127.0.0.1/live/one.ts";
        media(url, 600_000);
        player.play(channel(url));
        run(10);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The music stream's top index, used to turn the player's volume from 0 to 1 into a system
        // level.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        for (int i = 0; i < 4; i++)
            player.volumeDown();
        assertEquals(0.9f, player.getVolume(), 1e-4);
        // Four steps down leave 0.9, and the system stream gets 0.9 × max, rounded.
        assertEquals(Math.round(0.9f * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.setMuted(true);
        // Muting sets the system stream to 0.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // the engine's own volume, on a log scale: 0.9 is 1 - log 10 / log 100
        MainActivity.preferences.edit().putBoolean("pref_key_change_system_volume", false).commit();
        // With system volume off, unmuting applies the volume to the engine instead.
        player.setMuted(false);
        assertEquals(0.5f, engine().getLeftVolume(), 1e-3);
        for (int i = 0; i < 8; i++)
            player.volumeUp();
        assertEquals(1f, player.getVolume(), 1e-4);     // no boost above full on this engine
        assertEquals(1f, engine().getLeftVolume(), 1e-3);

        player.release();
        // release() stores the final volume, 1, under pref_key_volume.
        assertEquals(1f, MainActivity.preferences.getFloat("pref_key_volume", 0), 1e-4);
    }

    @Test
    public void tracksAspectZoomDeinterlaceAndAudioDelayComeBackOnTheNextPlay() throws Exception {
        // Track indices: 0 video, 1 eng audio, 2 deu audio, 3 fra subtitle.
        MediaShadow.tracks = new TrackInfo[] {
            track(TrackInfo.MEDIA_TRACK_TYPE_VIDEO, "und"),
            track(TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "eng"),
            track(TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "deu"),
            track(TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, "fra"),
        };
        String url = "http://127.0.0.1/vod/film.mkv";
        media(url, 600_000);
        player.play(channel(url));
        run(10);
        // Languages are listed in track order and split by type.
        assertEquals(Arrays.asList("eng", "deu"), player.getAudioTracks());
        assertEquals(Collections.singletonList("fra"), player.getSubtitleLanguages());

        player.selectAudioTrack(1);            // the second audio track
        player.selectSubtitle(1);         // the first subtitle
        player.setDisplaySize(2, 1);        // 4:3, normal zoom
        player.setDeintIndex(2);            // deinterlace on
        player.setAudioOffset(4);         // audio 4 steps late
        // Audio position 1 maps to track index 2, since index 0 is video and index 1 is the first
        // audio; subtitle position 1 maps to track 3.
        assertEquals(2, engine().getSelectedTrack(TrackInfo.MEDIA_TRACK_TYPE_AUDIO));
        assertEquals(3, engine().getSelectedTrack(TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT));
        assertEquals(1, player.getSelectedAudioTrack());
        View video = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // 4:3 at the full 1080 px height gives 1080 × 4 / 3 = 1440 px.
        assertEquals(1440, video.getLayoutParams().width);     // pillarboxed on the 16:9 screen
        assertEquals(1080, video.getLayoutParams().height);

        player.stop();
        // Playing the same URL again restores the audio track, aspect, zoom, deinterlace and audio
        // offset.
        player.play(channel(url));
        run(10);
        assertEquals(2, engine().getSelectedTrack(TrackInfo.MEDIA_TRACK_TYPE_AUDIO));
        assertEquals(1, player.getSelectedAudioTrack());
        assertEquals(2, player.getAspectIndex());
        assertEquals(1, player.getZoomIndex());
        assertEquals(2, player.getDeintIndex());
        assertEquals(4, player.getAudioOffset());
    }

    @Test
    public void aFileResumesWhereItWasStoppedUntilItIsWatchedToTheEnd() {
        String url = "/sdcard/Movies/film.mp4";
        // Played positions are stored under the hash of the URL.
        int key = url.hashCode();
        media(url, 100_000);
        // -1 means no position is stored.
        assertEquals(-1, player.getPlayedPosition(key));
        player.playUrl(url, url, 0, 0);
        run(10);
        player.pauseOrResume(false);
        player.seekPercent(40, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping at 40% stores 40_000 under the key.
        player.stop();
        taken();

        long resume = player.getPlayedPosition(key);
        assertEquals(40_000, resume);
        // The last argument is the position to start from.
        player.playUrl(url, url, 0, (int) resume);
        run(10);
        assertEquals("1 2 8 3:PLAY_AFTER_SEEKING", taken());
        // Ten ms of playback after the start position gives about 40_010.
        assertEquals(40_010, player.getTimeMs(), 10);

        // 40_010 + 60_000 runs past the 100_000 ms length; the only event is 5, and the stored
        // position is gone.
        run(60_000);
        assertEquals("5", taken());
        assertEquals(-1, player.getPlayedPosition(key));
    }

    @Test
    public void udpAndRtpChannelsGoThroughTheUdpxyServer() {
        pref("pref_key_udpxy_server", "127.0.0.1:4022");
        String[][] runs = {
            { "hw", "udp://@239.1.1.1:1234", "http://127.0.0.1:4022/udp/239.1.1.1:1234" },
            { "hw_plus", "rtp://@239.1.1.2:1234", "http://127.0.0.1:4022/udp/239.1.1.2:1234" },
            { "native", "http://127.0.0.1/live/one.ts", "http://127.0.0.1/live/one.ts" },
        };
        for (String[] run : runs) {
            pref("pref_key_decoder", run[0]);
            // Media is registered only under the expected URL, so the engine gets a matching
            // source only if the rewrite produced it.
            media(run[2], 600_000);
            player.play(channel(run[1]));
            run(10);
            assertEquals(run[0], DataSource.toDataSource(run[2]), engine().getDataSource());
            player.stop();
        }
    }

    @Test
    public void requestsCarryTheUserAgentAndForwardedFor() {
        String url = "http://127.0.0.1/live/one.ts";
        media(url, 600_000);
        Channel ch = channel(url);
        ch.userAgent = "ChannelAgent/1";
        ch.forwardedFor = "192.0.2.7";
        player.play(ch);
        run(10);
        Map<String, String> expected = new HashMap<>();
        expected.put("user-agent", "ChannelAgent/1");
        expected.put("x-forwarded-for", "192.0.2.7");
        // The channel's own values are sent under lower-case header names.
        assertEquals(expected, MediaShadow.headers);
        player.stop();

        pref("pref_key_user_agent", "SettingsAgent/2");
        pref("pref_key_decoder", "hw");
        player.play(channel(url));
        run(10);
        // With hw and a user agent in the settings, User-Agent is the only header sent.
        assertEquals(Collections.singletonMap("User-Agent", "SettingsAgent/2"), MediaShadow.headers);
        player.stop();

        // Exo's own default when none is set
        pref("pref_key_user_agent", null);
        pref("pref_key_decoder", "hw_plus");
        player.play(channel(url));
        run(10);
        assertTrue(MediaShadow.headers.get("User-Agent").contains("Firefox"));
    }

    @Test
    public void aChannelsExtraUrlIsFetchedInTheBackgroundByEachEngine() throws Exception {
        LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();
        // Port 0 lets the system choose a free port; the handler records each request path and
        // answers with the 2-byte body ok.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1/live/one.ts";
            media(url, 600_000);
            for (String decoder : new String[] { "native", "hw", "hw_plus" }) {
                pref("pref_key_decoder", decoder);
                Channel ch = channel(url);
                ch.extraUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/auth?via=" + decoder;
                player.play(ch);
                // The fetch runs on another thread, so poll waits up to 5 s; a null from a timeout
                // fails the assertion.
                assertEquals("/auth?via=" + decoder, requests.poll(5, TimeUnit.SECONDS));
                run(10);
                player.stop();
            }
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void iptvPluginsKeyPerChannelSettingsAndARejectionEndsTheChain() throws Exception {
        ArrayList<PluginIPTV> plugins = new ArrayList<>();
        plugins.add(new PluginIPTV() {
            public String getPluginName() { return "rejects"; }
            public String getConstantURL(String url) { return url.contains("/blocked/") ? null : url; }
        });
        plugins.add(new PluginIPTV() {
            public String getPluginName() { return "tokens"; }
            public String getConstantURL(String url) { return url.replaceAll("\\?token=.*", ""); }
        });
        Field loaded = PlayerController.class.getDeclaredField("iptvPlugins");
        loaded.setAccessible(true);
        // The field is static, so it is set with a null target.
        loaded.set(null, plugins);

        // the decoder chosen for a channel holds whatever token its URL carries next time
        PlayerController.setDecoder(channel("http://127.0.0.1/live/one.m3u8?token=aaa"), "hw");
        Channel again = channel("http://127.0.0.1/live/one.m3u8?token=bbb");
        media(again.url, 600_000);
        player.play(again);
        run(10);
        assertTrue(player.isHardwareDecoder());

        // The first plugin returns null for a /blocked/ URL, and that null becomes the playable
        // URL.
        assertNull(PlayerController.getPlayableUrl(channel("http://127.0.0.1/blocked/two.m3u8?token=c")));
    }

    @Test
    public void hwPlusKeepsTheUrlItPlaysAndEndsWithoutReconnecting() {
        pref("pref_key_decoder", "hw_plus");
        String film = "http://127.0.0.1/vod/film.mp4";
        media(film, 600_000);
        player.playUrl(film, film, 0, 0);
        run(10);
        // Both URLs the player reports are the film's own.
        assertArrayEquals(new String[] { film, film }, player.getUrls());
        player.stop();
        taken();

        String clip = "http://127.0.0.1/live/clip.ts";
        media(clip, 1000);
        player.play(channel(clip));
        // 1100 ms runs past the 1000 ms clip; the events stop at 5, with nothing after it.
        run(1100);
        assertEquals("1 6 7:0 3 2 5", taken());
    }
}
