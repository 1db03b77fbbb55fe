/*
 * Plays a channel or a plain URL through the ExoPlayer classes and turns the player's callbacks
 * into the numbered notifications and state flags it shares with BasePlayer. play and open first
 * pass through ensureReady, then pick a user agent, build a media source whose kind follows the
 * URL's last path segment, and hand it to startPlayback, which creates the player and attaches the
 * listeners. The first time the listener sees state 3, applyLoadedTracks fills the audio and
 * subtitle lists, restores settings stored for the URL, clears connecting and applies any start
 * position. Most public methods touch the player only while running is set and connecting is
 * clear, and many route player exceptions to switchTo(11, true, true).
 */
package com.valsano.perfectplayer.player;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.exoplayer2.d.c_2;
import com.google.android.exoplayer2.d.f_2;
import com.google.android.exoplayer2.d.g.t;
import com.google.android.exoplayer2.d_2;
import com.google.android.exoplayer2.e_2;
import com.google.android.exoplayer2.g.l;
import com.google.android.exoplayer2.g.m;
import com.google.android.exoplayer2.h.b_2;
import com.google.android.exoplayer2.i_2;
import com.google.android.exoplayer2.j.k;
import com.google.android.exoplayer2.j.n;
import com.google.android.exoplayer2.k.u;
import com.google.android.exoplayer2.r;
import com.google.android.exoplayer2.s;
import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.custom.Channel;
import com.valsano.perfectplayer.player.logging.EventLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Besides its own fields, the engine reads and writes state held by BasePlayer: connecting,
 * running, paused, the track and source lists, and the aspect, zoom and deinterlace indexes.
 * Callbacks and public calls all work on that one shared set of fields.
 */
class ExoPlayerEngine extends BasePlayer {

    /**
     * Stays null until startPlayback succeeds in building a source, and is set back to null by
     * releasePlayer. Methods that check running and !connecting rely on those flags to mean that
     * this field is set.
     */
    private r player = null;
    /**
     * A single meter is shared by the track selection factory and by the data sources that
     * createMediaSource and SourceFactory build.
     */
    private k bandwidthMeter = null;
    private com.google.android.exoplayer2.i.f.a trackSelectionFactory = null;
    /**
     * Kept for reuse: getPosition fills this object on each call rather than allocating a new one.
     */
    private s.a window = null;
    private EventListener eventListener = null;
    private VideoSizeListener videoListener = null;
    private EventLogger eventLogger = null;
    private com.google.android.exoplayer2.i.e trackSelector;
    /**
     * Set by onVideoSizeChanged and used by setDisplayMode only when the aspect option is
     * automatic, that is when params[0] is 0.
     */
    private float pixelRatio = 1.0f;
    /**
     * Stays -1 until applyLoadedTracks finds a renderer of type 1 that has track groups.
     * selectAudioTrack does nothing while it is negative.
     */
    private int audioRendererIndex = -1;
    /**
     * Set the same way for renderer type 3. selectSubtitle checks for a negative value before it
     * builds an override.
     */
    private int textRendererIndex = -1;
    /**
     * Holds a group index within the audio renderer, not a position in trackIds.
     * getSelectedAudioTrack maps it back to a list position.
     */
    private int selectedTrackIndex = -1;
    /**
     * Nonzero only for archive channels opened without a start position. getPosition subtracts it,
     * so the first ready position counts as zero.
     */
    private long positionOffset = 0;
    private Handler handler;
    private final String tag;
    /**
     * Two flags track one player's lifetime. releasePlayer clears them through reset(), so the
     * next player again gets one applyLoadedTracks call and a clean buffering state.
     */
    private class EventListener implements e_2.a {

        private boolean tracksApplied = false;
        private boolean wasBuffering = false;

        @Override
        public void a() {
        }

        /**
         * Any player error goes straight to handleFatalError. Nothing here tries to recover or
         * retry.
         */
        @Override
        public void a(d_2 error) {

            handleFatalError();
        }

        /**
         * Finds which group of the audio renderer holds the current selection, matching by
         * reference. When nothing matches or a call throws, the previous value of the field stays
         * as it was.
         */
        @Override
        public void a(m ts, com.google.android.exoplayer2.i.g trs) {

            try {
                com.google.android.exoplayer2.i.f ms;
                if ((ms = trs.a(audioRendererIndex)) != null) {
                    l sel;
                    if ((sel = ms.d()) != null) {
                        com.google.android.exoplayer2.g.m mt;
                        if ((mt = trackSelector.a().a(audioRendererIndex)) != null) {
                            // This local shadows the field, so the field changes only once a match
                            // is found and never drops back to -1 here.
                            int selectedTrackIndex = -1;
                            for (int p = 0; p < mt.b; p++) {
                                if (mt.a(p) == sel) {
                                    selectedTrackIndex = p;
                                    break;
                                }
                            }
                            if (selectedTrackIndex >= 0) {
                                ExoPlayerEngine.this.selectedTrackIndex = selectedTrackIndex;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void a(s tl, Object manifest) {
        }

        @Override
        public void a(boolean ldg) {
        }

        /**
         * The first switch closes a buffering period and the second reacts to the new state
         * itself. Example: after state 2, a state 4 both reports onPlaybackStateChanged(3,
         * progress) and then calls notifyPlayerIdle.
         */
        @Override
        public void a(boolean playWhenReady, int playbackState) {

            if (wasBuffering) {
                switch (playbackState) {
                    case 3:
                    case 4:
                        int progress = 0;
                        try {
                            // If reading the value throws, the report still goes out, with
                            // progress left at 0.
                            progress = player.f();
                        } catch (Exception ex) {
                            Log.e(tag, "Exception", ex);
                        }
                        onPlaybackStateChanged(3, progress);
                        wasBuffering = false;
                        break;
                }
            }
            switch (playbackState) {
                case 2:
                    int progress = 0;
                    try {
                        progress = player.f();
                    } catch (Exception ex) {
                        Log.e(tag, "Exception", ex);
                    }
                    onPlaybackStateChanged(2, progress);
                    // Set only after the report, so only a later 3 or 4 can end this buffering
                    // period.
                    wasBuffering = true;
                    break;
                case 3:
                    // Later entries into state 3, such as the end of a rebuffer, do not rebuild
                    // the track lists or restore the stored settings a second time.
                    if ( !tracksApplied ) {
                        tracksApplied = true;
                        applyLoadedTracks();
                    }
                    break;
                case 1:
                case 4:
                    notifyPlayerIdle();
                    break;
            }
        }

        /**
         * Without this, a new player would inherit tracksApplied from the old one and never reach
         * applyLoadedTracks.
         */
        void reset() {

            wasBuffering = false;
            tracksApplied = false;
        }
    }
    
    /**
     * Forwards the first, second and fourth arguments as width, height and pixel ratio. The third
     * argument is not used.
     */
    private class VideoSizeListener implements r.b {

        @Override
        public void a() {
        }

        @Override
        public void a(int i, int i2, int i3, float f) {

            onVideoSizeChanged(i, i2, f);
        }
    }
    
    /**
     * Picks the data source from the URI scheme. udp, matched without regard to case, gets a j.u
     * built on the bandwidth meter. Every other scheme, and a null URI, gets a j.l built with the
     * application context, the user agent and true.
     */
    private class SourceFactory implements com.google.android.exoplayer2.j.f.a {

        private boolean isUdp = false;
        private String userAgent;

        SourceFactory(Uri uri, String userAgent) 
        {
            isUdp = (uri != null && "udp".equalsIgnoreCase(uri.getScheme()));
            this.userAgent = userAgent;
        }

        @Override
        public com.google.android.exoplayer2.j.f a() 
        {
            return isUdp
                    ? new com.google.android.exoplayer2.j.u(bandwidthMeter)
                    : new com.google.android.exoplayer2.j.l(MainActivity.appContext, bandwidthMeter, userAgent, true);
        }
    }

    /**
     * Builds the helpers that outlive a single player. The player and the track selector are made
     * later, in startPlayback. Handler() binds to the calling thread's Looper, so the constructor
     * must run on a thread that has one.
     */
    public ExoPlayerEngine(PlayerController manager) {

        super(manager);
        tag = getClass().getName();
        eventListener = new EventListener();
        videoListener = new VideoSizeListener();
        handler = new Handler();
        bandwidthMeter = new k();
        trackSelectionFactory = new com.google.android.exoplayer2.i.a.a_2(bandwidthMeter);
        window = new s.a();
    }

    /**
     * A new open always starts by tearing down any current player through resetPlayer. It returns
     * false and does nothing while a connection is in progress, so the caller must abort.
     */
    private boolean ensureReady() {
        // Returns false while a connection is in progress. Otherwise resetPlayer runs only when no
        // player exists, and switchTo(0, false, false) runs in both cases before the caller goes
        // on.
        if ( !isConnecting() ) {
            if ( player == null ) {
                resetPlayer(true);
            }
            switchTo(0, false, false);
            return true;
        }
        return false;
    }

    /**
     * The user agent comes from the channel when it sets one, else from the preference. Example: a
     * channel userAgent of "" is not null, so the preference is skipped and no user-agent header
     * is added. The method returns null when neither header applies.
     */
    private Map<String, String> buildRequestHeaders() {
        String userAgent = null;
        if (currentChannel != null) {
            userAgent = currentChannel.userAgent;
        }
        if (userAgent == null) {
            userAgent = MainActivity.preferences.getString("pref_key_user_agent", null);
        }
        Map<String, String> requestHeaders = null;
        if (!TextUtils.isEmpty(userAgent)) {
            requestHeaders = new HashMap<>();
            requestHeaders.put("user-agent", userAgent);
        }
        // x-forwarded-for is added on its own when there is no user agent, so the map may hold
        // that key alone.
        if (currentChannel != null && currentChannel.forwardedFor != null) {
            if (requestHeaders == null) {
                requestHeaders = new HashMap<>();
            }
            requestHeaders.put("x-forwarded-for", currentChannel.forwardedFor);
        }
        return requestHeaders;
    }
    
    /**
     * Runs once per player, on its first state 3. It rebuilds the track lists, restores stored
     * settings, calls the player with true and, when needed, seeks. connecting is cleared first,
     * which turns on the running-and-not-connecting paths in the other methods.
     */
    private void applyLoadedTracks() {

        connecting = false;
        trackNames.clear();
        trackInfos.clear();
        trackIds.clear();
        sourceNames.clear();
        sourceIds.clear();
        int progress;
        int audioMode;

        com.google.android.exoplayer2.i.e.a mappedTrackInfo = trackSelector != null ? trackSelector.a() : null;
        if (mappedTrackInfo != null) {
            for (int rendererIndex = 0, rendererCount = mappedTrackInfo.a; rendererIndex < rendererCount; rendererIndex++) {
                m trackGroups = mappedTrackInfo.a(rendererIndex);
                // Renderers without groups are skipped, so a stream with no audio groups leaves
                // audioRendererIndex at -1.
                if ((trackGroups != null) && (trackGroups.b != 0)) {

                    // renderer type: 1 = audio, 3 = text
                    switch (player.a(rendererIndex)) {
                        case 1:
                            // If more than one renderer reports type 1, the last one wins. The
                            // list then holds the groups of every such renderer, each tagged only
                            // by its own group index.
                            audioRendererIndex = rendererIndex;
                            for (int i = 0; i < trackGroups.b; ++i) {
                                l group = trackGroups.a(i);
                                if (group != null) {
                                    String lang = null;
                                    String trackInfo = null;
                                    // Each list entry is one group, and its formats are joined
                                    // with ", ". Example: formats with languages "en" and null
                                    // give "en, und".
                                    for (int j = 0; j < group.a_4; ++j) {
                                        i_2 trackFormat = group.a(j);
                                        if (trackFormat != null) {
                                            lang = (lang == null ? "" : lang + ", ") + (trackFormat.x != null ? trackFormat.x : "und");
                                            trackInfo = (trackInfo == null ? "" : trackInfo + ", ")
                                                + describeAudioFormat(trackFormat);
                                        }
                                    }
                                    // trackIds keeps the group index. Null groups are skipped, so
                                    // a list position and its group index can differ;
                                    // selectAudioTrack and getSelectedAudioTrack convert between
                                    // them.
                                    trackNames.add(lang);
                                    trackIds.add(i);
                                    trackInfos.add(trackInfo);
                                }
                            }
                            break;
                        case 3:
                            textRendererIndex = rendererIndex;
                            for (int i = 0; i < trackGroups.b; ++i) {
                                l group = trackGroups.a(i);
                                if (group != null) {
                                    String lang = null;
                                    for (int j = 0; j < group.a_4; ++j) {
                                        i_2 trackFormat = group.a(j);
                                        if (trackFormat != null) {
                                            lang = (lang == null ? "" : lang + ", ") + (trackFormat.x != null ? trackFormat.x : "und");
                                        }
                                    }
                                    // sourceIds works the same way for text groups. selectSubtitle
                                    // reads it with a 1-based argument.
                                    sourceNames.add(lang);
                                    sourceIds.add(i);
                                }
                            }
                            // Text output starts disabled; subtitles stay off until selectSubtitle
                            // picks one.
                            trackSelector.b(textRendererIndex, true);
                            break;
                    }
                }
            }
        }

        PlayedUrlStore.PlayedUrlEntry entry = null;
        // Stored settings are keyed by the hash of the channel's playable URL for data source type 1,
        // and of alternateUrl otherwise. Distinct keys that share a hash read the same entry.
        String storeKey = sourceType == 1
                ? PlayerController.getPlayableUrl(currentChannel)
                : alternateUrl;
        if (storeKey != null) {
            entry = PlayedUrlStore.getEntry(storeKey.hashCode());
        }

        if (entry != null) {
            if (entry.deintMode != null) {
                // The search starts at entry 1, so a stored value that matches only entry 0 leaves
                // deintIndex unchanged. The same holds for the aspect and zoom searches below.
                // When nothing matches, the index keeps whatever value it already has.
                for (int i = 1; i < PlayerController.DEINT_MODES.length; i++) {
                    if (entry.deintMode.equalsIgnoreCase(PlayerController.DEINT_MODES[i])) {
                        deintIndex = i;
                        break;
                    }
                }

            }
            if (entry.aspectRatio != null) {
                for (int i = 1; i < PlayerController.ASPECT_MODES.length; i++) {
                    if (entry.aspectRatio.equalsIgnoreCase(PlayerController.ASPECT_MODES[i])) {
                        aspectIndex = i;
                        break;
                    }
                }
            }
            if (entry.zoom != null) {
                for (int i = 1; i < PlayerController.ZOOM_MODES.length; i++) {
                    if (entry.zoom.equalsIgnoreCase(PlayerController.ZOOM_MODES[i])) {
                        zoomIndex = i;
                        break;
                    }
                }
            }
            // A stored audio track below 0 skips selectAudioTrack, an offset of 0 skips setOffset.
            progress = entry.audioTrack;
            audioMode = entry.audioShift;
        } else {
            // With no stored entry, no track is chosen and the offset keeps its current value.
            progress = -1;
            audioMode = 0;
        }
        // setDeintIndex in this class only stores the value, so this call has no effect on the
        // player.
        setDeintIndex(deintIndex);

        if (progress >= 0) {
            selectAudioTrack(progress);
        }
        if (audioMode != 0) {
            setOffset(audioMode);
        }
        // Uses the restored aspect and zoom. setDisplayMode stores them even when it cannot yet
        // lay out the view.
        setDisplayMode(aspectIndex, zoomIndex);
        
        try {
            // If this throws, the method stops before the volume, the listener notification and
            // any seek.
            player.a(true);
        } catch (Exception ex) {
            switchTo(11, true, true);
            return;
        } 
        if (manager != null) {
            manager.applyVolume(false);
        }
        // Code 2 is sent once per player. It carries RECONNECTING_CHANNEL when a pending switch is
        // under way.
        notifyListener(2, pendingSwitch ? "RECONNECTING_CHANNEL" : null);
        
        try {
            // position is nonzero only when open was given one; play sets it to 0. When it is
            // positive, the player seeks there and code 8 follows.
            if (position > 0) {
                player.a((long) position);
                notifyListener(8, null);
            } else if ((currentChannel != null) && (currentChannel.archiveUrl != null)) {
                positionOffset = player.e();
            }
        } catch (Exception ex) {
            switchTo(11, true, true);
            return;
        }
        
        // pendingChannel takes currentChannel, which is null after open, and switchTime records
        // when the open completed.
        currentUrl = null;
        pendingChannel = currentChannel;
        switchTime =
                System.currentTimeMillis();
    }

    /**
     * Always returns true. The result is not read by the callers shown here.
     */
    private boolean handleFatalError() {

        switchTo(11, true, true);
        return true;
    }

    private void notifyPlayerIdle() {
        switchTo(5, false, false);
    }

    /**
     * The type comes from u.i applied to the last path segment, and a URI without one is treated
     * as type 3. Only type 3 uses SourceFactory, so only it honours a udp scheme. Any other value
     * throws IllegalStateException, which play and open catch and turn into switchTo(11, true,
     * true).
     */
    private com.google.android.exoplayer2.g.h createMediaSource(Uri uri, String userAgent) {

        int type = (uri.getLastPathSegment() == null)
                ? 3
                : u.i(uri.getLastPathSegment());
        switch(type) {
            case 0:
                // For types 0 and 1, the manifest data source gets a null second argument while
                // the chunk factory gets the bandwidth meter.
                return new com.google.android.exoplayer2.g.b.c(uri, new n(userAgent, 
                        null), new com.google.android.exoplayer2.g.b.f.a(new n(userAgent, bandwidthMeter)), handler, eventLogger);
            case 1:
                return new com.google.android.exoplayer2.g.d.d(uri, new n(userAgent, 
                        null), new com.google.android.exoplayer2.g.d.a_2.a(new n(userAgent, bandwidthMeter)), handler, eventLogger);
            case 2:
                return new com.google.android.exoplayer2.g.c.h(uri, new n(userAgent, bandwidthMeter), handler, eventLogger);
            case 3:
                // Starts from the extractor list of c_2 and, in place, replaces every instance of
                // t with a new t built from 0, a k.r of 0L and a d.g.e with an empty format list.
                // All other extractors keep their positions.
                com.google.android.exoplayer2.d.i extractorsFactory = new com.google.android.exoplayer2.d.i() {
                    @Override public f_2[] a() {
                        f_2[] extractors = new c_2().a();
                        for (int i = 0; i < extractors.length; i++) {
                            if (extractors[i] instanceof t) {
                                // 9 = payload reader flags
                                extractors[i] = new t(
                                        0, new com.google.android.exoplayer2.k.r(0L), new com.google.android.exoplayer2.d.g.e(9, Collections.<i_2>emptyList()));
                            }
                        }
                        return extractors;
                    }
                };
                return new com.google.android.exoplayer2.g.f(uri, new SourceFactory(uri, userAgent), extractorsFactory, handler, eventLogger);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * Builds four parts joined by ", ": the codec name from the MIME type, then fields q, b and r,
     * each shown as N/A when unknown. Example: "audio/ac3" with q 6, b 384000 and r 48000 gives
     * "ac3, 6 ch, 384 kb/s, 48000 Hz".
     */
    private String describeAudioFormat(i_2 format) {

        if (format == null) {
            return null;
        }
        StringBuilder b = new StringBuilder(128);

        switch (format.f) {
            case "audio/ac3":
                b.append("ac3");
                break;
            case "audio/mp4a-latm":
                b.append("aac");
                break;
            case "audio/vnd.dts":
                b.append("dts");
                break;
            case "audio/vnd.dts.hd":
                b.append("dts-hd");
                break;
            case "audio/vnd.dts.hd;profile=lbr":
                b.append("dts-ex");
                break;
            case "audio/eac3":
                b.append("eac3");
                break;
            case "audio/x-flac":
                b.append("flac");
                break;
            case "audio/mp4":
                b.append("mp4");
                break;
            case "audio/mpeg":
                b.append("mpeg");
                break;
            case "audio/mpeg-L1":
                b.append("mp1");
                break;
            case "audio/mpeg-L2":
                b.append("mp2");
                break;
            case "audio/opus":
                b.append("opus");
                break;
            case "audio/true-hd":
                b.append("truehd");
                break;
            case "audio/vorbis":
                b.append("vorbis");
                break;
            case "audio/3gpp":
                b.append("3gpp");
                break;
            case "audio/amr-wb":
                b.append("amr-wb");
                break;
            case "audio/raw":
                b.append("raw");
                break;
            case "audio/webm":
                b.append("webm");
                break;
            default:
                b.append("N/A");
                break;
        }
        b.append(", ");

        // Values of zero or below print N/A, 1 prints mono, 2 prints stereo, and higher counts
        // print as "n ch".
        if (format.q <= 0) {
            b.append("N/A");
        } else if (format.q == 1) {
            b.append("mono");
        } else if (format.q == 2) {
            b.append("stereo");
        } else {
            b.append(String.format(Locale.US, "%d ch", format.q));
        }
        b.append(", ");

        // Values under 1000 print as bit/s, and larger ones are divided down, dropping the
        // remainder. Example: 128500 gives "128 kb/s".
        if (format.b <= 0) {
            b.append("N/A");
        } else if (format.b < 1000) {
            b.append(String.format(Locale.US, "%d bit/s", format.b));
        } else {
            b.append(String.format(Locale.US, "%d kb/s", format.b / 1000));
        }
        b.append(", ");

        if (format.r <= 0) {
            b.append("N/A");
        } else {
            b.append(String.format(Locale.US, "%d Hz", format.r));
        }
        
        return b.toString();
    }

    /**
     * Re-runs setDisplayMode with the current indexes, so the layout follows each size change.
     */
    private void onVideoSizeChanged(int width, int height, float pixelRatio) {
        Log.i("PlayerExo", "Detected video size " + width + " x " + height);
        videoWidth = width;
        videoHeight = height;
        this.pixelRatio = pixelRatio;
        setDisplayMode(aspectIndex, zoomIndex);
    }
    
    /**
     * A null source returns false without creating a player. On success, the player gets its
     * listeners, the current surface if one exists, false and then the source. applyLoadedTracks
     * later passes true once the tracks are known.
     */
    private boolean startPlayback(com.google.android.exoplayer2.g.h source) {
        
        if (source != null) {
            // Each call builds a new selector and player. Callers must release the previous one
            // first, which ensureReady does through resetPlayer.
            trackSelector = new com.google.android.exoplayer2.i.c(trackSelectionFactory);
            player = com.google.android.exoplayer2.f_2.a(MainActivity.appContext, trackSelector, new com.google.android.exoplayer2.c_2());
            player.a(eventListener);
            player.a(videoListener);
            player.a(new com.google.android.exoplayer2.h.k.a() {
                // Joins the text of each cue with a newline and skips cues that are null or have
                // no text. If every cue is skipped, code 9 is sent with null.
                @Override public void a(List<b_2> subs) {
                    String sub = null;
                    for (b_2 subtitle : subs) {
                        sub = (subtitle == null || subtitle.a == null)
                                ? sub 
                                : (sub == null) ? subtitle.a.toString() : sub + "\n" + subtitle.a.toString();
                    }
                    notifyListener(9, sub);
                }
            });
            try {
                if (surfaceHolder != null) {
                    player.a(surfaceHolder.getSurface());
                    surfaceHolder.setKeepScreenOn(true);
                }
                player.a(false);
                player.a(source);
                return true;
            } catch (Exception ex) {
                Log.e(tag, ex.getMessage(), ex);
                // As a failed open: the player is released and the error reported
                switchTo(11, true, true);
            }
        }
        return false;
    }
    
    /**
     * Unlike the audio form, the bitrate part and its separator are left out entirely when b is
     * zero or below. Example: "video/avc" with b 0, j 1920 and k 1080 gives "h264, 1920x1080".
     */
    private String describeVideoFormat(i_2 format) {
        
        if (format == null) {
            return null;
        }
        StringBuilder b = new StringBuilder(128);

        switch (format.f) {
            case "video/avc":
                b.append("h264");
                break;
            case "video/hevc":
                b.append("h265");
                break;
            case "video/x-vnd.on2.vp9":
                b.append("vp9");
                break;
            case "video/x-vnd.on2.vp8":
                b.append("vp8");
                break;
            case "video/mp4":
                b.append("mpeg4");
                break;
            case "video/mp4v-es":
                b.append("mp4v");
                break;
            case "video/mpeg2":
                b.append("mpeg2");
                break;
            case "video/webm":
                b.append("webm");
                break;
            case "video/3gpp":
                b.append("h263");
                break;
            case "video/wvc1":
                b.append("wvc1");
                break;
            case "video/x-unknown":
            default:
                b.append("N/A");
                break;
        }
        b.append(", ");
        
        if (format.b > 0) {
            if (format.b < 1000) {
                b.append(String.format(Locale.US, "%d bit/s", format.b));
            } else {
                b.append(String.format(Locale.US, "%d kb/s", format.b / 1000));
            }
            b.append(", ");
        }

        if ((format.j > 0) && (format.k > 0)) {
            b.append(String.format(Locale.US, "%dx%d", format.j, format.k));
        } else {
            b.append("N/A");
        }
        return b.toString();
    }

    /**
     * State 2 sends code 6 and then code 7 with the progress value. State 3 sends code 3, or code
     * 4 with PAUSE_AFTER_BUFFERING when paused is set. Other states send nothing. The result is
     * always true.
     */
    private boolean onPlaybackStateChanged(int state, int progress) {
        
        switch(state) {
            case 2:
                notifyListener(6, null);
                notifyListener(7, progress);
                break;
            case 3:
                if ( !paused ) {
                    notifyListener(3, null);
                } else {
                    notifyListener(4, "PAUSE_AFTER_BUFFERING");
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Does nothing without a player, and in that case the listener flags are not reset either. An
     * exception from the player calls is logged, but the fields are still cleared.
     */
    private void releasePlayer() {
        
        if (player != null) {
            try {
                player.a();
                player.b(eventListener);
                player.a((r.b)null);
                player.a((com.google.android.exoplayer2.h.k.a)null);
            } catch(Exception ex) {
                Log.e(tag, "Exception", ex);
            }
            trackSelector = null;
            player = null;
            eventListener.reset();
            if (surfaceHolder != null) {
                surfaceHolder.setKeepScreenOn(false);
            }
        }
    }
    
    /**
     * Acts only while running and not connecting, and only when the duration is above zero. The
     * target is clamped to 0 and duration minus 1. Example: at 590000 of 600000 with rate 5, the
     * target 620000 becomes 599999.
     */
    @Override public void seekPercent(float rate, boolean absolute) {

        if (running && !connecting) {
            long duration;
            try {
                duration = player.d();
            } catch (Exception ex) {
                switchTo(11, true, true);
                return;
            } 
            if (duration > 0) {
                if ( !absolute ) {
                    long position;
                    try {
                        // When not absolute, rate is a signed step in percent of the duration
                        // from the current position. Example: a 600000 ms duration and rate 5
                        // moves 30000 ms forward.
                        position = (long)(player.e() + duration * rate / 100.0f);
                    } catch (Exception ex) {
                        switchTo(11, true, true);
                        return;
                    } 
                    if (position >= duration) {
                        position = duration - 1;
                    }
                    if (position < 0) {
                        position = 0;
                    }
                    try {
                        player.a((long)(int)position);
                        notifyListener(8, null);
                    } catch (Exception ex) {
                        switchTo(11, true, true);
                    } 
                } else {
                    // When absolute, rate is a position in percent of the duration.
                    // Example: rate 50 on 600000 ms seeks to 300000.
                    int position = (int)(duration * rate / 100.0f);
                    if (position >= duration) {
                        position = (int)(duration - 1);
                    }
                    if (position < 0) {
                        position = 0;
                    }
                    try {
                        player.a((long)position);
                        notifyListener(8, null);
                    } catch (Exception ex) {
                        switchTo(11, true, true);
                    } 
                }
            }
        }
    }

    /**
     * The indexes are stored before the early returns, so a later call from onVideoSizeChanged or
     * applyLoadedTracks lays out with them. manager.videoWidth and manager.videoHeight give the
     * area available, and the surface is fitted inside it.
     */
    @Override public void setDisplayMode(int mode, int zoom) {
        
        aspectIndex = mode;
        zoomIndex = zoom;
        
        if ((surfaceView == null) || (surfaceHolder == null) || (manager == null)) {
            return;
        }
        
        if ((manager.videoWidth <= 0) || (manager.videoHeight <= 0)) {
            return;
        }

        int index = 0;

        // resolveOption turns the stored mode, or the default preference, into the index used
        // below. A zoom result of 2 skips the fit and fills the whole area.
        index = resolveOption(mode, PlayerController.ASPECT_MODES, "pref_key_default_aspect_ratio");
        int windowW;
        int windowH;
        
        int windowSize = 0;
        windowSize = resolveOption(zoom, PlayerController.ZOOM_MODES, "pref_key_default_zoom_mode");
        
        if ((windowSize != 2) && (getVideoWidth() > 0) && (getVideoHeight() > 0)) {
            int[] params = new int[2];
            if (index == 0) {
                params[0] = 0;
                params[1] = 0;
            } else {
                // resolveOption gives the mode less one, so index + 1 is the chosen entry of
                // ASPECT_MODES ("4:3" and on), split on ":" into two integers.
                String[] optVal = PlayerController.ASPECT_MODES[index + 1].split(":");
                params[0] = Integer.parseInt(optVal[0]);
                params[1] = Integer.parseInt(optVal[1]);
            }
            final double screenWidth = manager.videoWidth;
            double videoWidth = 0;
            if (params[0] == 0) {
                // With index 0 the width is the decoded width scaled by pixelRatio. With a ratio,
                // the width comes from the height. Example: 576 rows at 4:3 give 768.
                videoWidth = getVideoWidth() * pixelRatio;
            } else {
                videoWidth = (int)((double)getVideoHeight() * params[0] / params[1]);
            }
            final double videoHeight = getVideoHeight();
            // Fits to the area width first, and falls back to the area height when that is too
            // tall, unless zoom is 1. Example: area 1920x1080 with video 720x576 at ratio 1 gives
            // a height of 1536, which is too tall, so the window becomes 1350x1080. Zoom 1 keeps
            // 1920x1536.
            windowH = (int)(screenWidth / videoWidth * videoHeight);
            if (windowH > manager.videoHeight && windowSize != 1) {
                windowH = manager.videoHeight;
                windowW = (int)(videoWidth * ((double)manager.videoHeight / videoHeight));
            } else {
                windowW = manager.videoWidth;
            }
        } else {
            windowW = manager.videoWidth;
            windowH = manager.videoHeight;
        }

        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        layoutParams.width = windowW;
        layoutParams.height = windowH;
        surfaceView.setLayoutParams(layoutParams);

        // The buffer size follows the decoded video when its size is known, and the window
        // otherwise.
        if ((getVideoWidth() > 0) && (getVideoHeight() > 0)) {
            surfaceHolder.setFixedSize(getVideoWidth(), getVideoHeight());
        } else {
            surfaceHolder.setFixedSize(windowW, windowH);
        }
    }

    /**
     * A null view detaches the surface from the player. The screen is kept on only while a
     * connection or playback is active, and applySettings runs in every case, even when the player
     * call throws.
     */
    @Override public void attachSurface(SurfaceView view) {

        surfaceView = view;
        surfaceHolder = (view == null) ? null : view.getHolder();
        try {
            if (player != null) {
                player.a((surfaceHolder != null) ? surfaceHolder.getSurface() : (Surface)null);
                if (surfaceHolder != null && (connecting || running)) {
                    surfaceHolder.setKeepScreenOn(true);
                }
            }
        } catch (Exception ex) {
            Log.e(tag, "Exception", ex);
        }
        applySettings();
    }
    
    /**
     * A pending channel that differs from the new one is dropped before the checks, so it is
     * cleared even when the method then returns early. sourceType 1 makes applyLoadedTracks key
     * stored settings by the channel's playable URL.
     */
    @Override public void play(Channel channel) {

        if ((pendingChannel != null) && !pendingChannel.isSameAs(channel)) {
            pendingChannel = null;
        }
        if ((channel == null) || (channel.url == null) || !ensureReady()) {
            return;
        }

        currentChannel = channel;
        originalUrl = null;
        alternateUrl = null;
        position = 0;
        sourceType = 1;
        connecting = true;
        running = true;
        lastUpdateTime =
                System.currentTimeMillis();

        final Map<String, String> requestHeaders = buildRequestHeaders();
        notifyListener(1, pendingSwitch ? "RECONNECTING_CHANNEL" : null);

        // The prefetch starts before the media source is built and does not wait for it.
        if (channel.extraUrl != null) {
            UrlPrefetcher.startPrefetch(channel);
        }

        // Only the user-agent value from the header map is used below. When there is none, the
        // fixed browser string is used.
        String userAgent = (requestHeaders != null) ? requestHeaders.get("user-agent") : null;
        if (userAgent == null) {
            userAgent = "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:31.0) Gecko/20100101 Firefox/31.0";
        }

        try {
            // archiveUrl takes precedence over the URL from getUdpxyUrl. An exception from
            // parsing, from createMediaSource or from startPlayback ends in switchTo(11, true,
            // true).
            startPlayback(createMediaSource(Uri.parse((channel.archiveUrl == null)
                    ? getUdpxyUrl(channel)
                    : channel.archiveUrl), userAgent));
        } catch (Exception ex) {
            switchTo(11, true, true);
        }
    }

    /**
     * Clears pendingChannel and sets currentChannel to null, so buildRequestHeaders can take the
     * user agent only from the preference. position is kept and applied by applyLoadedTracks once
     * the player is ready.
     */
    @Override public void open(String url, String alternateUrl, int sourceType, int position) {

        pendingChannel = null;

        if ( !ensureReady() ) {
            return;
        }

        originalUrl = url;
        this.alternateUrl = alternateUrl;
        currentChannel = null;
        this.position = position;
        this.sourceType = sourceType;
        connecting = true;
        running = true;
        lastUpdateTime =
                System.currentTimeMillis();

        final Map<String, String> requestHeaders = buildRequestHeaders();
        notifyListener(1, null);
        
        String userAgent = (requestHeaders != null) ? requestHeaders.get("user-agent") : null;
        if (userAgent == null) {
            userAgent = "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:31.0) Gecko/20100101 Firefox/31.0";
        }
        
        try {
            startPlayback(createMediaSource(Uri.parse(url), userAgent));
        } catch (Exception ex) {
            switchTo(11, true, true);
        } 
    }

    /**
     * This fully resets the engine: it releases the player and clears every track list, index and
     * video dimension.
     */
    @Override protected void resetPlayer(boolean release) {

        // Releasing first detaches the listeners, so no callback from the old player can arrive
        // after the fields below are reset.
        releasePlayer();
        if (manager != null) {
            manager.applyVolume(false);
        }
        connecting = false;
        running = false;
        paused = false;
        prepared = false;
        trackNames.clear();
        trackIds.clear();
        trackInfos.clear();
        audioTrackIndex = -1;
        // Goes to the base implementation directly. The override in this class does the same
        // thing.
        super.setOffset(0);
        sourceNames.clear();
        sourceIds.clear();
        index = -1;
        currentChannel = null;
        originalUrl = null;
        alternateUrl = null;
        position = 0;
        videoWidth = 0;
        videoHeight = 0;
        pixelRatio = 1.0f;
        deintIndex = 0;
        aspectIndex = 0;
        zoomIndex = 0;
        audioRendererIndex = -1;
        textRendererIndex = -1;
        selectedTrackIndex = -1;
        positionOffset = 0;
    }


    @Override protected int setOffset(int offset) {
        return super.setOffset(offset);
    }

    /**
     * Does nothing without a player. A muted call gives 0; otherwise the level is 1 - ln(100 -
     * 100·rate)/ln(100), clamped to 0..1. Example: rate 0 gives 0, rate 0.5 gives about 0.15, and
     * rate 1 gives positive infinity, which is clamped to 1.
     */
    @Override protected void setVolume(float rate, boolean muted) 
    {
        if (player != null) {
            float volume = muted ? 0.0f : 1.0f - (float)(Math.log(100.0f - rate * 100) / Math.log(100));
            try {
                if (volume < 0) {
                    volume = 0;
                }
                else if (volume > 1) {
                    volume = 1;
                }
                player.a(volume);
            } catch (Exception ex) {
                switchTo(11, true, true);
            }
        }
    }

    /**
     * releasePlayer must run before eventListener is set to null, because it calls
     * eventListener.reset(). The helpers the constructor built are then dropped.
     */
    @Override public void stop() {

        restart(false);
        Log.d(tag, "Player releasing");
        releasePlayer();
        eventListener = null;
        videoListener = null;
        window = null;
        trackSelectionFactory = null;
        handler = null;
        bandwidthMeter = null;
        Log.d(tag, "Player released");
    }

    /**
     * Ignores the call when there is no audio renderer, when i is already the chosen track, or
     * when i is past the end of the list. The override lists every format of the group. Example:
     * trackIds [0, 2] and i 1 choose group 2, and with three formats the track array is {0, 1, 2}.
     */
    @Override public void selectAudioTrack(int i) {

        if ((audioRendererIndex < 0) || (i == audioTrackIndex) || (trackIds.size() <= i)) {
            return;
        }
        try {
            com.google.android.exoplayer2.g.m mt = trackSelector.a().a(audioRendererIndex);
            int[] track = new int[mt.a(trackIds.get(i)).a_4];
            for (int ik = 0; ik < track.length; ik++) {
                track[ik] = ik;
            }
            com.google.android.exoplayer2.i.e.b selOverride = new com.google.android.exoplayer2.i.e.b(trackSelectionFactory, trackIds.get(i), track);

            trackSelector.a(audioRendererIndex);
            trackSelector.a(audioRendererIndex, mt, selOverride);
            if (manager != null) {
                manager.applyVolume(false);
            }
        } catch (Exception ex) {
            switchTo(11, true, true);
            return;
        }
        // Recorded only after the selector calls succeed, so a failure leaves the previous choice
        // in place.
        audioTrackIndex = i;
    }
    

    /**
     * resume true resumes only when paused. Every other call pauses, including true while
     * already playing.
     */
    @Override public void pauseOrResume(boolean resume) 
    {
        // Ignored while not running or while connecting. paused and the notification change only
        // after the player call succeeds.
        if (running && !connecting) {
            if (paused && resume) {
                try {
                    player.a(true);
                } catch (Exception ex) {
                    switchTo(11, true, true);
                    return;
                } 
                paused = false;
                notifyListener(3, "PLAY_AFTER_PAUSE");
            } else {
                try {
                    player.a(false);
                } catch (Exception ex) {
                    switchTo(11, true, true);
                    return;
                } 
                paused = true;
                notifyListener(4, null);
            }
        }
    }

    @Override public void selectSubtitle(int i) {

        // i of 0 or below turns subtitles off, but only when one is on, as shown by index being at
        // least 0. Otherwise i is 1-based. Example: i 1 reads sourceIds.get(0), and any i larger
        // than the list size is ignored.
        if (i <= 0) {
            if (index >= 0) {
                try {
                    if (textRendererIndex >= 0) {
                        trackSelector.a(textRendererIndex);
                    }
                    trackSelector.b(textRendererIndex, true);
                } catch (Exception ex) {
                    switchTo(11, true, true);
                    return;
                }
                index = -1;
            }
        } else if (sourceIds.size() >= i) {
            // index is set before the selector calls, so it keeps the new group even if those
            // calls throw.
            index = sourceIds.get(i - 1);
            try {
                if (textRendererIndex >= 0) {
                    trackSelector.b(textRendererIndex, false);
                    com.google.android.exoplayer2.i.e.a trackInfo = trackSelector.a();
                    com.google.android.exoplayer2.g.m groups = trackInfo.a(textRendererIndex);
                    int[] tracks = new int[groups.a(index).a_4];
                    for (int ik = 0; ik < tracks.length; ik++) {
                        tracks[ik] = ik;
                    }
                    com.google.android.exoplayer2.i.e.b override = new com.google.android.exoplayer2.i.e.b(trackSelectionFactory, index, tracks);
                    trackSelector.a(textRendererIndex);
                    trackSelector.a(textRendererIndex, groups, override);
                }
            } catch (Exception ex) {
                switchTo(11, true, true);
            }
        }
    }

    /**
     * Only stores the value. Nothing here passes it to the player.
     */
    @Override public void setDeintIndex(int newVal) {

        deintIndex = newVal;
    }

    /**
     * Returns -1 when not running, while connecting, or after a failure, which also triggers
     * switchTo(11, true, true).
     */
    @Override public long getDuration() {

        if (running && !connecting) {
            try {
                return player.d();
            } catch (Exception ex) {
                switchTo(11, true, true);
            } 
        }
        return -1;
    }

    @Override public long getPosition() {

        long pos = 0;
        
        if (running && !connecting) {
            try {
                // Starts from player.e() minus the archive offset and, when the timeline is not
                // empty, also subtracts the c() value of the window filled for index player.c().
                pos = player.e() - positionOffset;
                s tl = player.b();
                if ( !tl.a() ) {
                    pos -= tl.a(player.c(), window).c();
                }
            } catch (Exception ex) {
                switchTo(11, true, true);
                pos = 0;
            } 
        }
        return pos;
    }
    
    @Override protected String getStatusText() {

        // Describes the format returned by player.g(). Returns null when idle, while connecting,
        // or when the call throws, which is only logged.
        if (running && !connecting && player != null) {
            try {
                return describeVideoFormat(player.g());
            } catch (Exception ex) {
                Log.e(tag, "Exception", ex);
            }
        }
        return null;
    }
    
    /**
     * This returns the list position of the current audio track. It uses the explicit choice from
     * selectAudioTrack if set, else the group the selector reported. It returns -1 when neither is
     * known.
     */
    @Override public int getSelectedAudioTrack() {
        
        if (player == null) {
            return -1;
        }
        
        int selectedTrack = -1;
        // An explicit choice from selectAudioTrack wins. Otherwise the group index reported by the
        // listener is looked up in trackIds. Example: trackIds [0, 2] with group 2 gives position
        // 1.
        if (audioTrackIndex < 0) {
            if ((selectedTrackIndex < 0)) {
                return -1;
            }
            try {
                if (trackIds != null) {
                    for (int p = 0; p < trackIds.size(); p++) {
                        if (trackIds.get(p) == selectedTrackIndex) {
                            selectedTrack = p;
                            break;
                        }
                    }
                }
                if (selectedTrack < 0) {
                    return -1;
                }
            } catch (Exception ex) {
                Log.e(tag, "Exception", ex);
                return -1;
            }
        } else {
            selectedTrack = audioTrackIndex;
        }
        return selectedTrack;
    }
    
    /**
     * Always returns null, so no frame is captured.
     */
    @Override public Bitmap getSnapshot() {

        return null;
    }
    
    /**
     * Reports true whenever playback is running and not connecting. The decoder itself is not
     * inspected.
     */
    @Override public boolean isHardwareDecoding() {

        return !connecting && running;
    }

    /**
     * Returns player.f() while running and not connecting. It returns 0 otherwise, and also when
     * the call throws, in which case no error is reported.
     */
    public int getBufferedPercentage() {
        int returnValue = 0;
        
        if (running && !connecting) {
            try {
                returnValue = player.f();
            } catch (Exception ex) {
            }
        }
        return returnValue;
    }
}
