/*
 * Builds MainActivity under Robolectric before each test and checks app-wide helpers that keep
 * their state in static members: archive URLs from StreamUtils, per-channel flags in
 * ChannelCustoms, user logos in CustomLogoStore and logo names from LogosResolver. The channel
 * helper gives every test channel the same group but lets the playlist name vary, because
 * customisations are told apart by playlist as well as by name.
 */
package com.valsano.perfectplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.custom.ChannelCustoms;
import com.valsano.perfectplayer.custom.PlaylistInfo;
import com.valsano.perfectplayer.logos.CustomLogoStore;
import com.valsano.perfectplayer.logos.LogosResolver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The jobs of the app's base: its start, catch-up URLs, channel customisations, custom logos and
 * logo names.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private MainActivity activity;

    @Before
    public void start() {
        // setup() takes the activity through create, start and resume, so its window is attached
        // before any test runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Channel channel(String name, String url, String playlistName) {
        Channel ch = new Channel();
        ch.name = name;
        ch.url = url;
        ch.groupTitle = "News";
        ch.playlist = new PlaylistInfo();
        ch.playlist.name = playlistName;
        return ch;
    }

    @Test
    public void mainActivityStartsAndShowsItsWindow() {
        // MainActivity keeps its running instance in a static field, and the activity built in
        // start must be that instance.
        assertSame(activity, MainActivity.instance);
        assertTrue(activity.getWindow().getDecorView().isAttachedToWindow());
        assertTrue(activity.getWindow().getDecorView().findViewById(android.R.id.content) != null);
    }

    @Test
    public void archiveUrlOnlyForAKnownProviderAndAPastTime() {
        Channel ch = channel("One", "http://edem.tv/iptv/1/index.m3u8", "Main");
        // One hour back. The query carries whole seconds while archiveStart keeps milliseconds:
        // for example, past = 7_200_000 ms gives utc=7200 in the URL.
        long past = System.currentTimeMillis() - 3600_000L;
        assertTrue(StreamUtils.applyUtcTimestamp(ch, 0, past));
        assertTrue(ch.archiveUrl.startsWith(ch.url + "?utc=" + past / 1000 + "&lutc="));
        assertEquals(past, ch.archiveStart);

        // Cleared first, so the future-time call starts from a channel without an archive URL.
        StreamUtils.clearUtcTimestamp(ch);
        assertFalse(StreamUtils.applyUtcTimestamp(ch, 0, System.currentTimeMillis() + 60_000L));
        Channel other = channel("Two", "http://example.org/2.m3u8", "Main");
        // The same past time on a host the archive rules do not know is expected to fail and leave
        // archiveUrl null.
        assertFalse(StreamUtils.applyUtcTimestamp(other, 0, past));
        assertNull(other.archiveUrl);
    }

    @Test
    public void channelCustomsSurviveSaveAndLoad() {
        Channel ch = channel("Sport HD", "http://a/1", "Main");
        ChannelCustoms.setFavorite(ch, true);
        ChannelCustoms.setLocked(ch, true);
        ChannelCustoms.setGroupHidden(ch, true);
        ChannelCustoms.save();

        // Changed after the save, so load() must replace this in-memory value with the saved one.
        ChannelCustoms.setFavorite(ch, false);
        assertTrue(ChannelCustoms.load());
        assertTrue(ChannelCustoms.isFavorite(ch));
        assertTrue(ChannelCustoms.isLocked(ch));
        assertTrue(ChannelCustoms.isGroupHidden(ch));
        // The same name and URL under another playlist is a separate key, so it carries no
        // favourite flag.
        assertFalse(ChannelCustoms.isFavorite(channel("Sport HD", "http://a/1", "Other")));
    }

    @Test
    public void customLogoSurvivesSaveAndLoad() {
        CustomLogoStore.putCustomLogo("My Channel", "my_logo.png", true);
        CustomLogoStore.putCustomLogo("Remote One", "tnt_ru", false);
        CustomLogoStore.saveCustomLogos();
        // Removed after the save; load() is expected to bring it back from storage.
        CustomLogoStore.removeCustomLogo("My Channel");

        assertTrue(CustomLogoStore.loadCustomLogos());
        // The lookup is expected to ignore case, since the logo was stored as "My Channel".
        assertEquals("my_logo.png", CustomLogoStore.getLocalLogoName("my channel"));
        assertEquals("tnt_ru", CustomLogoStore.getRemoteLogoName("Remote One"));
        // A logo stored as local is not reported as a remote name.
        assertNull(CustomLogoStore.getRemoteLogoName("My Channel"));
    }

    @Test
    public void logoNameResolvedFromTheAssetList() {
        LogosResolver resolver = new LogosResolver();
        Channel exact = channel("Discovery Channel", "http://a/1", "Main");
        Channel prefix = channel("Eurosport", "http://a/2", "Main");
        Channel unknown = channel("Zzz Local", "http://a/3", "Main");
        resolver.resolveChannelLogo(exact, false);
        resolver.resolveChannelLogo(prefix, false);
        resolver.resolveChannelLogo(unknown, false);
        assertEquals("discovery_channel", exact.logoName);
        // Expected to resolve to an asset name that only begins with the channel's lowercased
        // name.
        assertEquals("eurosport_1", prefix.logoName);
        assertNull(unknown.logoName);
        // The URL is a fixed base followed by the logo name and ".png".
        assertEquals("http://multiaccessories.net/logo/dd/discovery_channel.png", resolver.buildLogoUrl(exact.logoName));
    }
}
