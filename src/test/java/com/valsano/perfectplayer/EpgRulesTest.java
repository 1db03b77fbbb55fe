/*
 * Checks the EPG readers, the EPG downloader, EpgLoader and PlaylistLoader one call at a time,
 * without running an update pass. start stops the app's updater, builds an unstarted DataUpdater
 * to pass to the readers, and opens a fresh EpgDatabase in DataUpdater's static field; stop closes
 * and clears it. Each test writes its input file into the app's files folder under the base name
 * its source or playlist names. It then reads the results back from the database or from the
 * channel objects.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.custom.ChannelCustoms;
import com.valsano.perfectplayer.custom.PlaylistInfo;
import com.valsano.perfectplayer.custom.PlaylistLoader;
import com.valsano.perfectplayer.db.EpgDatabase;
import com.valsano.perfectplayer.epg.EpgChannelData;
import com.valsano.perfectplayer.epg.EpgDownloader;
import com.valsano.perfectplayer.epg.EpgLoader;
import com.valsano.perfectplayer.epg.EpgProgramme;
import com.valsano.perfectplayer.epg.EpgSource;
import com.valsano.perfectplayer.epg.JtvEpgReader;
import com.valsano.perfectplayer.epg.XmltvReader;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The rules that the EPG and playlist jobs rest on: XMLTV time-zone offsets and EPG shifts, JTV
 * names and titles, the EPG update modes, and the M3U attributes with the user's customisations.
 */
@RunWith(RobolectricTestRunner.class)
public class EpgRulesTest {
    private MainActivity activity;
    /**
     * Never started; the readers, loaders and downloader take it as a constructor argument.
     */
    private DataUpdater updater;

    @Before
    public void start() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app's own updater is stopped: these tests run their own.
        activity.updater.requestStop(false);
        activity.updater.join(20000);
        updater = new DataUpdater(new OsdView(activity));
        // The source() helper and the assertions read this static database, so it is set before
        // any test body runs.
        DataUpdater.database = new EpgDatabase(activity);
        DataUpdater.database.open();
    }

    @After
    public void stop() {
        DataUpdater.database.close();
        DataUpdater.database = null;
    }

    private EpgSource source(int format, String url) {
        EpgSource source = new EpgSource();
        source.number = 1;
        source.key = "1";
        source.format = format;
        source.url = url;
        // Readers find their input through this base name, which is why the tests write epg1.xml
        // or epg1.zip.
        source.fileBaseName = "epg1";
        // insertSource returns the new row's id, which findChannel needs later.
        source.id = DataUpdater.database.insertSource(source);
        return source;
    }

    private void write(String name, byte[] data) throws IOException {
        // getFileStreamPath gives the file's path in the app's private files folder.
        Files.write(activity.getFileStreamPath(name).toPath(), data);
    }

    private static Channel channel(String name) {
        Channel channel = new Channel();
        channel.name = name;
        return channel;
    }

    @Test
    public void xmltvOffsetsAndEpgShifts() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Tomorrow's date in UTC, so the programme lies in the future; noon is 12:00 UTC on that
        // day, in milliseconds.
        String day = format.format(System.currentTimeMillis() + 24 * 3600000L);
        long noon = format.parse(day).getTime() + 12 * 3600000L;
        write("epg1.xml", ("<tv><channel id=\"z\"><display-name>Zed Shift</display-name></channel>"
                + "<programme start=\"" + day + "120000 +0300\" stop=\"" + day + "130000 -0130\" channel=\"z\">"
                + "<title>Show</title></programme></tv>").getBytes(StandardCharsets.UTF_8));
        EpgSource source = source(1, "http://127.0.0.1/epg.xml");
        source.shift = 1;
        // Stores the source's 1-hour shift; the asserts below show that import leaves it out of
        // the stored times.
        DataUpdater.database.updateEpgSource(source);
        assertEquals(1, new XmltvReader(updater).importXmltvEpg(source));

        // Looked up by the key "ZED_SHIFT": the display name in upper case, with an underscore for
        // the space.
        EpgChannelData data = DataUpdater.database.findChannel(source.id, null, "ZED_SHIFT");
        EpgProgramme show = DataUpdater.database.loadProgrammes(data.id, Long.MIN_VALUE).get(0);
        assertEquals(noon - 3 * 3600000L, show.startTime);
        assertEquals(noon + 3600000L + 90 * 60000L, show.endTime);

        // The source's shift (1 h) and the channel's (2 h) add up.
        Channel channel = channel("Zed Shift");
        ChannelCustoms.setEpgShift(channel, 2);
        ArrayList<Channel> list = new ArrayList<>();
        list.add(channel);
        // Returns 1, for one channel with programmes. The channel has only a name, so the match
        // goes by that name.
        assertEquals(1, new EpgLoader(updater).loadPrograms(list, false, true));
        // The stored 09:00 UTC plus 1 h from the source and 2 h from the channel gives 12:00 UTC.
        assertEquals(show.startTime + 3 * 3600000L, channel.epg.programs.get(0).startTime);
    }

    @Test
    public void xmltvFromZipAndTarGz() throws Exception {
        byte[] xml = DataUpdaterTest.xmltv("z", "Zed One");
        ByteArrayOutputStream zip = new ByteArrayOutputStream(), tar = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The file keeps the name epg1.xml while holding archive bytes; the source URL names
            // the archive kind.
            out.putNextEntry(new ZipEntry("tv.xml"));
            out.write(xml);
        }
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(new GZIPOutputStream(tar))) {
            // A directory entry comes first, so the reader has to pass over it to reach
            // dir/tv.xml.
            out.putArchiveEntry(new TarArchiveEntry("dir/"));
            out.closeArchiveEntry();
            TarArchiveEntry entry = new TarArchiveEntry("dir/tv.xml");
            // A tar header carries the entry's size, so the size is set before the data is
            // written.
            entry.setSize(xml.length);
            out.putArchiveEntry(entry);
            out.write(xml);
            out.closeArchiveEntry();
        }
        write("epg1.xml", zip.toByteArray());
        assertEquals(1, new XmltvReader(updater).importXmltvEpg(source(1, "http://127.0.0.1/tv.zip")));
        write("epg1.xml", tar.toByteArray());
        // A second source with its own id; the check below reads only this source's channel "z".
        EpgSource source = source(1, "http://127.0.0.1/tv.tar.gz");
        assertEquals(1, new XmltvReader(updater).importXmltvEpg(source));
        EpgChannelData data = DataUpdater.database.findChannel(source.id, "z", null);
        // Both "Now" and "Later" are expected from the tar copy.
        assertEquals(2, DataUpdater.database.loadProgrammes(data.id, Long.MIN_VALUE).size());
    }

    @Test
    public void jtvNamesFromCp866AndUtf8TitlesToThePdtEnd() throws Exception {
        long now = System.currentTimeMillis();
        // A Cyrillic channel name in CP866 with UTF-8 titles. Three starts one hour apart give two
        // programmes that have an end.
        write("epg1.zip", DataUpdaterTest.jtvZip("CP866", "ТВЫ", new long[] { now, now + 3600000, now + 7200000 },
                new String[] { "Новости", "Кино", "Конец" }));
        EpgSource source = source(2, "http://127.0.0.1/jtv.zip");
        assertEquals(1, JtvEpgReader.importJtvEpg(source, updater));

        // Looked up by the decoded name, so the CP866 entry name must come back as the same
        // string.
        EpgChannelData data = DataUpdater.database.findChannel(source.id, "ТВЫ", null);
        assertNotNull(data);
        ArrayList<EpgProgramme> programmes = DataUpdater.database.loadProgrammes(data.id, Long.MIN_VALUE);
        // The first title is the PDT's last bytes; the last programme has no end and is left out.
        assertEquals("Новости", programmes.get(0).title);
        // Each programme ends where the next one starts.
        assertEquals(now + 3600000, programmes.get(0).endTime);
        assertEquals(2, programmes.size());
    }

    @Test
    public void epgDownloadsFollowTheUpdateMode() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Always answers "<tv/>" on this path; any other path gets the server's default 404.
        http.createContext("/epg.xml", exchange -> {
            byte[] body = "<tv/>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            String base = "http://127.0.0.1:" + http.getAddress().getPort();
            EpgDownloader downloader = new EpgDownloader(updater);
            EpgSource source = source(1, base + "/epg.xml");
            // The downloader is expected to save to the source's base name plus .xml in the files
            // folder.
            File file = activity.getFileStreamPath("epg1.xml");

            source.updateMode = 3;
            // In mode 3 the first call downloads, and the call straight after, with the file still
            // fresh, returns false.
            assertTrue(downloader.tryDownload(source, false));
            assertFalse(downloader.tryDownload(source, false));
            // Two days old makes the file stale for mode 3, so the next call downloads again.
            file.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600000L);
            assertTrue(downloader.tryDownload(source, false));
            // Mode 1 waits until the database holds no programme that has not ended.
            source.updateMode = 1;
            // "<tv/>" was never imported, so the database holds no programmes and mode 1
            // downloads.
            assertTrue(downloader.tryDownload(source, false));
            source.url = base + "/missing.xml";
            source.updateMode = 2;
            // A 404 in mode 2 returns false and leaves the earlier file in place.
            assertFalse(downloader.tryDownload(source, false));
            assertTrue(file.isFile());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void m3uAttributesAndCustomisations() throws Exception {
        // The x-tvg-url header sets the EPG URL. The first entry has an empty title and a
        // tvg-name, the second has a comma inside its title, and the last URL has no #EXTINF line.
        write("playlist1.m3u", ("#EXTM3U x-tvg-url=\"http://e/epg.xml\"\n"
                + "#EXTINF:-1 tvg-name=\"Zed Named\" group-title=\"News, World\",\n/sdcard/one.ts\n"
                + "#EXTINF:0 tvg-logo=\"http://l/two.png\" group-title=\"Sport\",Zed, Moved\nhttp://s/2\n"
                + "http://s/3\n").getBytes(StandardCharsets.UTF_8));
        PlaylistInfo playlist = new PlaylistInfo();
        playlist.position = 1;
        playlist.fileBaseName = "playlist1";
        playlist.name = "TV";
        Channel moved = channel("Zed, Moved");
        moved.playlist = playlist;
        // Set before loading, on a channel with the same name and playlist as the second entry;
        // the loader is expected to apply both settings.
        ChannelCustoms.setGroupTitle(moved, "Mine");
        ChannelCustoms.setFavorite(moved, true);
        ArrayList<Channel> channels = new ArrayList<>();
        // A channel already in the list; load appends after it and leaves it in place.
        channels.add(channel("Before"));
        PlaylistLoader loader = new PlaylistLoader();

        // 0 is the success result; the empty PlaylistInfo below gives 1.
        assertEquals(0, loader.load(playlist, channels, false, false));

        assertEquals("http://e/epg.xml", loader.getEpgUrl());
        assertEquals(4, channels.size());
        Channel one = channels.get(1), two = channels.get(2), three = channels.get(3);
        assertEquals("Zed Named", one.name);
        // A group title that contains a comma is kept whole, since it comes from a quoted
        // attribute.
        assertEquals("News, World", one.groupTitle);
        // A file path instead of a URL is expected to mark the channel as both local and
        // matchable.
        assertTrue(one.isLocal && one.matchable);
        // Expected to be 2, with one channel already in the list ahead of it.
        assertEquals(2, one.number);
        assertEquals("Zed, Moved", two.name);
        // "Mine" from the customisation replaces the group-title "Sport".
        assertEquals("Mine", two.groupTitle);
        assertTrue(two.isFavorite);
        assertEquals("http://l/two.png", two.logoUrl);
        // Unlike the first channel, this one is expected to be neither matchable nor local.
        assertFalse(two.matchable || two.isLocal);
        // A URL line with no #EXTINF line takes the URL as its name.
        assertEquals("http://s/3", three.name);
        // A PlaylistInfo with no file base name gives result 1.
        assertEquals(1, loader.load(new PlaylistInfo(), channels, false, false));
    }
}
