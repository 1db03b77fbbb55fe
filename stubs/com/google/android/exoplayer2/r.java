// Stand-in for ExoPlayer 2's SimpleExoPlayer (r in the shrunk build ExoPlayerEngine imports),
// which no registry here serves: only the members the engine calls. It has no renderers or
// extractors of its own: it plays the media source's URI through android.media.MediaPlayer (with
// the data source's user agent) and reports that player's progress as ExoPlayer does: state 2
// (buffering) from prepare and while rebuffering or seeking, 3 (ready) once prepared, 4 (ended),
// errors, the tracks mapped onto its three renderers (video, audio, text) and the choices made on
// them, the video size and the subtitle texts.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer2.g.l;
import com.google.android.exoplayer2.g.m;
import com.google.android.exoplayer2.h.b_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class r {
    // VideoListener
    public interface b {
        // first frame rendered
        void a();

        void a(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    private static final int[] RENDERER_TYPES = { 2, 1, 3 };   // video, audio, text
    private static final String[] UNKNOWN_TYPES = { "video/x-unknown", "audio/x-unknown", "text/x-unknown" };

    private final Context context;
    private final com.google.android.exoplayer2.i.e trackSelector;
    private final Handler handler;
    private final MediaPlayer player = new MediaPlayer();
    private final ArrayList<e_2.a> listeners = new ArrayList<>();
    private b videoListener = null;
    private com.google.android.exoplayer2.h.k.a textOutput = null;
    private boolean playWhenReady = false;
    private int state = 1;
    private boolean prepared = false;
    private boolean released = false;
    private int bufferedPercentage = 0;
    private m[] groups = { new m(), new m(), new m() };
    private int[][] groupTracks = { {}, {}, {} };   // per renderer, the MediaPlayer track of each group
    private int textTrack = -1;

    r(Context context, com.google.android.exoplayer2.i.e trackSelector) {
        this.context = context;
        this.trackSelector = trackSelector;
        handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());

        player.setOnPreparedListener(mp -> onPrepared());
        player.setOnCompletionListener(mp -> setState(4));
        player.setOnErrorListener((mp, what, extra) -> {
            error(new d_2("MediaPlayer error " + what + ", " + extra, null));
            return true;
        });
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START)
                setState(2);
            else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
                setState(3);
            else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && videoListener != null)
                videoListener.a();
            return true;
        });
        player.setOnBufferingUpdateListener((mp, percent) -> bufferedPercentage = percent);
        player.setOnSeekCompleteListener(mp -> setState(3));
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            if (videoListener != null)
                videoListener.a(width, height, 0, 1f);
        });
        player.setOnTimedTextListener((mp, text) -> {
            if (textOutput != null)
                textOutput.a(text == null || text.getText() == null ? Collections.<b_2>emptyList()
                        : Collections.singletonList(new b_2(text.getText())));
        });
    }

    // addListener
    public void a(e_2.a listener) {
        listeners.add(listener);
    }

    // removeListener
    public void b(e_2.a listener) {
        listeners.remove(listener);
    }

    // setVideoListener
    public void a(b listener) {
        videoListener = listener;
    }

    // setTextOutput
    public void a(com.google.android.exoplayer2.h.k.a output) {
        textOutput = output;
    }

    // setVideoSurface
    public void a(Surface surface) {
        player.setSurface(surface);
    }

    // setPlayWhenReady
    public void a(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady)
            return;
        this.playWhenReady = playWhenReady;
        if (prepared && state != 4) {
            if (playWhenReady)
                player.start();
            else
                player.pause();
        }
        notifyState();
    }

    // prepare: errors come later, to the listeners, as ExoPlayer's do
    public void a(com.google.android.exoplayer2.g.h source) {
        try {
            Map<String, String> headers = new HashMap<>();
            String userAgent = source.getDataSourceFactory().a().getUserAgent();
            if (userAgent != null)
                headers.put("User-Agent", userAgent);
            player.setDataSource(context, source.getUri(), headers);
            player.prepareAsync();
            setState(2);
        } catch (final Exception e) {
            handler.post(() -> error(new d_2(e.getMessage(), e)));
        }
    }

    // getRendererType
    public int a(int renderer) {
        return RENDERER_TYPES[renderer];
    }

    // seekTo
    public void a(long positionMs) {
        if (prepared) {
            setState(2);
            player.seekTo((int) positionMs);
        }
    }

    // setVolume
    public void a(float volume) {
        player.setVolume(volume, volume);
    }

    // release
    public void a() {
        released = true;
        handler.removeCallbacksAndMessages(null);
        player.release();
    }

    // getCurrentTimeline
    public s b() {
        return new s(!prepared);
    }

    // getCurrentWindowIndex
    public int c() {
        return 0;
    }

    // getDuration
    public long d() {
        return prepared ? player.getDuration() : TIME_UNSET;
    }

    // getCurrentPosition
    public long e() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    // getBufferedPercentage
    public int f() {
        return bufferedPercentage;
    }

    // getVideoFormat
    public i_2 g() {
        if (!prepared || player.getVideoWidth() <= 0 || player.getVideoHeight() <= 0)
            return null;
        String mimeType = groups[0].b > 0 ? groups[0].a(0).a(0).f : UNKNOWN_TYPES[0];
        return new i_2(mimeType, player.getVideoWidth(), player.getVideoHeight(), null);
    }

    private void onPrepared() {
        prepared = true;
        mapTracks();
        if (playWhenReady)
            player.start();
        notifyTracks();
        setState(3);
    }

    /**
     * Each MediaPlayer track is one group of one format, on the renderer of its type.
     */
    private void mapTracks() {
        MediaPlayer.TrackInfo[] tracks = null;
        try {
            tracks = player.getTrackInfo();
        } catch (RuntimeException e) {
            // no track list: nothing to choose from
        }
        List<List<l>> rendererGroups = new ArrayList<>();
        List<List<Integer>> rendererTracks = new ArrayList<>();
        for (int i = 0; i < RENDERER_TYPES.length; i++) {
            rendererGroups.add(new ArrayList<l>());
            rendererTracks.add(new ArrayList<Integer>());
        }
        for (int i = 0; tracks != null && i < tracks.length; i++) {
            int type = tracks[i].getTrackType();
            int renderer = type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO ? 0
                    : type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO ? 1
                    : type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
                            || type == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE ? 2 : -1;
            if (renderer < 0)
                continue;
            MediaFormat format = tracks[i].getFormat();
            String mimeType = format != null && format.containsKey(MediaFormat.KEY_MIME)
                    ? format.getString(MediaFormat.KEY_MIME) : UNKNOWN_TYPES[renderer];
            rendererGroups.get(renderer).add(new l(new i_2(mimeType, -1, -1, tracks[i].getLanguage())));
            rendererTracks.get(renderer).add(i);
        }
        for (int i = 0; i < RENDERER_TYPES.length; i++) {
            groups[i] = new m(rendererGroups.get(i).toArray(new l[0]));
            groupTracks[i] = new int[rendererTracks.get(i).size()];
            for (int j = 0; j < groupTracks[i].length; j++)
                groupTracks[i][j] = rendererTracks.get(i).get(j);
        }
        trackSelector.setMappedTrackInfo(new com.google.android.exoplayer2.i.e.a(groups), this::applySelections);
    }

    /**
     * An audio override picks the audio track; the text track plays only with an override on an
     * enabled renderer.
     */
    private void applySelections() {
        if (!prepared || released)
            return;
        try {
            com.google.android.exoplayer2.i.e.b audio = trackSelector.getOverride(1);
            if (audio != null && !trackSelector.isDisabled(1))
                player.selectTrack(groupTracks[1][audio.groupIndex]);
            com.google.android.exoplayer2.i.e.b text = trackSelector.getOverride(2);
            int track = text != null && !trackSelector.isDisabled(2) ? groupTracks[2][text.groupIndex] : -1;
            if (track != textTrack) {
                if (textTrack >= 0)
                    player.deselectTrack(textTrack);
                if (track >= 0)
                    player.selectTrack(track);
                textTrack = track;
            }
        } catch (RuntimeException e) {
            error(new d_2(e.getMessage(), e));
            return;
        }
        notifyTracks();
    }

    private int selectedTrack(int trackType) {
        try {
            return player.getSelectedTrack(trackType);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private com.google.android.exoplayer2.i.f selection(int renderer, int track) {
        for (int i = 0; i < groupTracks[renderer].length; i++) {
            if (groupTracks[renderer][i] == track) {
                final l group = groups[renderer].a(i);
                return () -> group;
            }
        }
        return null;
    }

    private void notifyTracks() {
        List<l> all = new ArrayList<>();
        for (m rendererGroups : groups)
            for (int i = 0; i < rendererGroups.b; i++)
                all.add(rendererGroups.a(i));
        com.google.android.exoplayer2.i.g selections = new com.google.android.exoplayer2.i.g(
                selection(0, selectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO)),
                selection(1, selectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)),
                selection(2, textTrack));
        for (e_2.a listener : new ArrayList<>(listeners))
            if (!released)
                listener.a(new m(all.toArray(new l[0])), selections);
    }

    private void setState(int state) {
        this.state = state;
        notifyState();
    }

    private void notifyState() {
        for (e_2.a listener : new ArrayList<>(listeners))
            if (!released)
                listener.a(playWhenReady, state);
    }

    private void error(d_2 error) {
        for (e_2.a listener : new ArrayList<>(listeners))
            if (!released)
                listener.a(error);
    }
}
