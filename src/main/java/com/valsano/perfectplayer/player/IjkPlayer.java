/*
 * Plays channels and URLs through an ijkplayer IjkMediaPlayer on behalf of a PlayerController,
 * reporting progress through notifyListener and routing every failure through switchTo(11, ...).
 * play and open share one path: initPlayer makes sure a player exists, the source and options are
 * set, and prepareAsync starts the connection. onPrepared then collects the audio and subtitle
 * track lists, restores per-URL settings from PlayedUrlStore, starts playback and seeks to any
 * saved position. The inherited running, connecting, paused and prepared flags are shared between
 * the commands and the callbacks, and prepared also marks a seek in progress until onSeekComplete
 * clears it.
 */
package com.valsano.perfectplayer.player;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.custom.Channel;

import java.io.File;
import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

/**
 * Acts as its own listener for every player event; the listeners are registered only in
 * resetPlayer, so a newly built player is wired there and nowhere else.
 */
class IjkPlayer extends BasePlayer implements
        IMediaPlayer.OnBufferingUpdateListener,
        IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnSeekCompleteListener,
        IMediaPlayer.OnVideoSizeChangedListener {

    private static final String TAG = "PlayerIjk";

    /**
     * True only while resetPlayer runs, so the attachSurface(null) calls inside it skip setDisplay
     * and leave the display to resetPlayer itself.
     */
    private boolean resetting = false;
    /**
     * Set only around the saved-track restore in onPrepared so that selectAudioTrack skips its
     * re-seek on local files.
     */
    private boolean restoringTrack = false;
    /**
     * Written by the codec selector while a stream is prepared and cleared at the end of every
     * reset, so it describes the current stream only.
     */
    private boolean mediaCodecUsed = false;
    /**
     * Read only when resetPlayer sets the mediacodec options, so a change applies from the next
     * rebuild or reset onward.
     */
    private boolean hardwareDecode = false;
    /**
     * Null before the first initPlayer and again after stop; initPlayer builds a new one in that
     * case.
     */
    private IjkMediaPlayer mPlayer = null;

    public IjkPlayer(PlayerController manager) {
        super(manager);
    }

    // Channel user agent first, then the one from preferences
    private void initEnvironment() {
        // For open, currentChannel is already null at this point, so only the preference can
        // supply the value.
        String userAgent = null;
        try {
            if (currentChannel != null) {
                userAgent = currentChannel.userAgent;
            }
            if (userAgent == null) {
                userAgent = MainActivity.preferences.getString("pref_key_user_agent", null);
            }
            // A null or empty value sets no option, which leaves the player's own default user
            // agent in place.
            if (!TextUtils.isEmpty(userAgent)) {
                mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "user-agent", userAgent);
            }
        } catch (Exception err) {
            Log.e(TAG, "Exception", err);
        }
    }

    /**
     * Returns false while a connection is still pending, so a second play or open during
     * connecting is ignored. It builds a player only when none exists; an existing one is reused
     * as it is.
     */
    private boolean initPlayer() {
        if (isConnecting()) {
            return false;
        }
        if (mPlayer == null) {
            resetPlayer(true);
        }
        switchTo(0, false, false);
        return true;
    }

    /**
     * prepareAsync returns at once; the outcome arrives later through onPrepared or onError. Both
     * catch branches take the same failure path.
     */
    private boolean prepare() {
        try {
            mPlayer.prepareAsync();
            return true;
        } catch (IllegalStateException e) {
            switchTo(11, true, true);
        } catch (Exception e) {
            switchTo(11, true, true);
        }
        return false;
    }

    /**
     * Levels above 1 have their excess doubled, so 1.5 becomes 2.0 and 2.0 becomes 3.0; levels of
     * 1 or less pass through unchanged. Nothing happens when no player exists.
     */
    public void setVolumeBoost(float level) {
        if (mPlayer != null) {
            try {
                if (level > 1f) {
                    level = 1f + (level - 1f) * 2f;
                }
                mPlayer.setVolumeBoost(level);
            } catch (Exception err) {
                Log.e(TAG, "Exception", err);
            }
        }
    }

    @Override
    public void seekPercent(float value, boolean absolute) {
        // Works only on a running, connected stream with no seek already pending. prepared is set
        // first so that the buffering and rendering callbacks report the seek with notification 8
        // until onSeekComplete clears it.
        if (running && !connecting && !prepared) {
            prepared = true;
            long duration;
            try {
                duration = mPlayer.getDuration();
            } catch (Exception err) {
                prepared = false;
                switchTo(11, true, true);
                return;
            }
            // A zero or negative duration means the stream has no known length, so no seek is made
            // and the pending flag is dropped.
            if (duration <= 0L) {
                prepared = false;
                return;
            }
            // value is a percentage of the duration. With a duration of 600000, an absolute 25
            // gives 150000; a relative -10 at position 100000 gives 100000 - 60000 = 40000.
            long target;
            if (absolute) {
                target = (int) (duration * value / 100f);
            } else {
                try {
                    target = (long) (mPlayer.getCurrentPosition() + duration * value / 100f);
                } catch (Exception err) {
                    prepared = false;
                    switchTo(11, true, true);
                    return;
                }
            }
            // Targets at or past the end are pulled back to duration - 1, and negative targets are
            // raised to 0 by the seekTo argument. For example, position 590000 plus 10% of 600000
            // gives 650000, which becomes 599999.
            if (target >= duration) {
                target = duration - 1;
            }
            try {
                mPlayer.seekTo((int) (target >= 0 ? target : 0));
                notifyListener(8, null);
            } catch (Exception err) {
                switchTo(11, true, true);
            }
        }
    }

    @Override
    public void setDisplayMode(int aspect, int zoom) {
        // The raw indices are stored before the early return, so the call from onVideoSizeChanged
        // later reuses them once the sizes are known.
        aspectIndex = aspect;
        zoomIndex = zoom;
        if (surfaceView == null || surfaceHolder == null || manager == null
                || manager.videoWidth <= 0 || manager.videoHeight <= 0) {
            return;
        }
        // resolveOption turns each stored index into the mode actually used, with the given
        // preference key as input.
        aspect = resolveOption(aspect, PlayerController.ASPECT_MODES, "pref_key_default_aspect_ratio");
        zoom = resolveOption(zoom, PlayerController.ZOOM_MODES, "pref_key_default_zoom_mode");

        // The manager's size is the starting layout and the bound that the fitted height is
        // checked against.
        int width = manager.videoWidth;
        int height = manager.videoHeight;

        // Zoom mode 2 and an unknown video size both skip the fitting, so the surface takes the
        // manager's full size.
        if (zoom != 2 && getVideoWidth() > 0 && getVideoHeight() > 0) {
            double aspectRatio;
            int[] ratio = new int[2];
            if (aspect == 0) {
                ratio[0] = ratio[1] = 0;
            } else {
                // The entry at aspect + 1 is split at the colon, so a value such as 16:9 gives 16
                // and 9.
                String[] strA = PlayerController.ASPECT_MODES[aspect + 1].split(":");
                ratio[0] = Integer.parseInt(strA[0]);
                ratio[1] = Integer.parseInt(strA[1]);
            }
            // aspectRatio ends up as the display width in pixels at the video's own height, not a
            // plain ratio. A 720x576 video with a sample aspect of 16:15 gives 16 * 1.25 / 15 =
            // 1.333 and 768; without a usable sample aspect it stays at 720; a forced 16:9 gives
            // 576 * 16 / 9 = 1024.
            if (ratio[0] == 0) {
                float sar = 0f;
                try {
                    if (mPlayer != null) {
                        int videoSarNum = mPlayer.getVideoSarNum();
                        int videoSarDen = mPlayer.getVideoSarDen();
                        if (videoSarDen > 0 && videoSarNum > 0) {
                            float videoRatio = (float) getVideoWidth() / getVideoHeight();
                            sar = videoSarNum * videoRatio / videoSarDen;
                        }
                    }
                } catch (Exception err) {
                    Log.e(TAG, "Exception", err);
                }
                if (sar <= 0f) {
                    aspectRatio = getVideoWidth();
                } else {
                    aspectRatio = sar * getVideoHeight();
                }
            } else {
                aspectRatio = (int) ((double) getVideoHeight() * ratio[0] / ratio[1]);
            }
            // Scales the video height to the manager's width. In a 1920x1080 area, a display width
            // of 768 at height 576 gives 1440, which is too tall, so the height becomes 1080 and
            // the width 768 * 1080 / 576 = 1440. With zoom mode 1 the 1440 height is kept and
            // overflows instead.
            int newHeight = (int) (manager.videoWidth / aspectRatio * getVideoHeight());
            if (newHeight > manager.videoHeight && zoom != 1) {
                height = manager.videoHeight;
                double newWidth = aspectRatio * (manager.videoHeight / (double) getVideoHeight());
                width = (int) newWidth;
            } else {
                height = newHeight;
            }
        }
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        surfaceView.setLayoutParams(lp);
        // The surface buffer keeps the decoded video size whenever it is known, and the view
        // scales it to the layout; otherwise the buffer takes the layout size.
        if (getVideoWidth() > 0 && getVideoHeight() > 0)
            surfaceHolder.setFixedSize(getVideoWidth(), getVideoHeight());
        else
            surfaceHolder.setFixedSize(width, height);
    }

    @Override
    public void attachSurface(SurfaceView surfaceView) {
        // The view and holder are stored even when null, which detaches both; applySettings then
        // runs in either case.
        this.surfaceView = surfaceView;
        surfaceHolder = surfaceView == null ? null : surfaceView.getHolder();
        try {
            // While resetPlayer rebuilds the player, the display is attached there, so it is not
            // attached here as well.
            if (mPlayer != null && !resetting)
                mPlayer.setDisplay(surfaceHolder);
        } catch (Exception err) {
            Log.e(TAG, "Exception", err);
        }
        applySettings();
    }

    @Override
    public void play(Channel channel) {
        // A remembered pending channel is kept only if it matches the requested one. This check
        // runs before initPlayer, so it also applies when initPlayer rejects the request.
        if (pendingChannel != null && !pendingChannel.isSameAs(channel))
            pendingChannel = null;
        if (channel == null || !initPlayer())
            return;
        currentChannel = channel;
        originalUrl = null;
        alternateUrl = null;
        position = 0;
        // sourceType 1 makes onPrepared look up saved settings by the channel's playable URL
        // rather than by alternateUrl.
        sourceType = 1;
        connecting = true;
        running = true;
        lastUpdateTime = System.currentTimeMillis();
        initEnvironment();
        // The connecting notification carries RECONNECTING_CHANNEL while a pending switch is under
        // way.
        if (pendingSwitch)
            notifyListener(1, "RECONNECTING_CHANNEL");
        else
            notifyListener(1, null);
        if (channel.extraUrl != null) {
            UrlPrefetcher.startPrefetch(channel);
        }
        try {
            int streamType;
            if (channel.url != null) {
                if (channel.url.toLowerCase().trim().indexOf("udp://@") == 0) {
                    streamType = 1;
                } else if (channel.url.toLowerCase().trim().indexOf("rtsp://") == 0) {
                    streamType = 2;
                } else {
                    streamType = 0;
                }
            } else {
                streamType = 0;
            }
            if (streamType == 1) {
                mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", 2 * 1024 * 1024);
                mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "analyzeduration", 2000000L);
            } else if (streamType == 2) {
                mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "max_delay", 500000);
            }
            // An archive URL takes priority; otherwise getUdpxyUrl decides the address to play.
            mPlayer.setDataSource(channel.archiveUrl == null ? getUdpxyUrl(channel) : channel.archiveUrl);
        } catch (IOException e) {
            switchTo(11, true, false);
            return;
        } catch (Exception e) {
            switchTo(11, true, true);
            return;
        }
        prepare();
    }

    @Override
    public void open(String url, String userUrl, int st, int pos) {
        pendingChannel = null;
        if (!initPlayer())
            return;
        originalUrl = url;
        alternateUrl = userUrl;
        currentChannel = null;
        position = pos;
        sourceType = st;

        connecting = true;
        running = true;
        lastUpdateTime = System.currentTimeMillis();
        initEnvironment();
        notifyListener(1, null);
        try {
            mPlayer.setDataSource(url);
        } catch (IOException e) {
            switchTo(11, true, false);
            return;
        } catch (Exception e) {
            switchTo(11, true, true);
            return;
        }
        prepare();
    }

    @Override
    protected void resetPlayer(boolean release) {
        resetting = true;
        // Clearing the holder first means setDisplay(surfaceHolder) further down attaches only a
        // holder that refreshSurface stores again in the meantime, which the resetting flag lets
        // attachSurface record without attaching.
        surfaceHolder = null;
        if (mPlayer == null || release) {
            if (mPlayer != null) {
                Log.d(TAG, "Player releasing");
                try {
                    // stop is called only on a running player; a player that never started goes
                    // straight to reset and release.
                    if (running)
                        mPlayer.stop();
                    attachSurface(null);
                    mPlayer.setDisplay(null);
                    mPlayer.reset();
                    mPlayer.release();
                } catch (Exception err) {
                    Log.e(TAG, "Exception", err);
                }
                Log.d(TAG, "Player release finished");
            }
            MainActivity.instance.refreshSurface();
            mPlayer = new IjkMediaPlayer();
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnInfoListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnSeekCompleteListener(this);
            mPlayer.setOnBufferingUpdateListener(this);
            mPlayer.setOnTimedTextListener(new IMediaPlayer.OnTimedTextListener() {
                @Override
                public void onTimedText(IMediaPlayer iMediaPlayer, IjkTimedText ijkTimedText) {
                    String text = null;
                    // Inline style tags become HTML italics and all other brace tags are removed.
                    // For example, {\an8}{\i1}Hello{\i0} becomes <i>Hello</i>. Null or empty cue
                    // text is sent as null, which clears the subtitle.
                    if (ijkTimedText != null && !TextUtils.isEmpty(text = ijkTimedText.getText()))
                        text = text.replaceAll("\\{\\\\[ibu]1\\}", "<i>")
                                .replaceAll("\\{\\\\[ibu]0\\}", "</i>")
                                .replaceAll("\\{.*?\\}", "");
                    else
                        text = null;
                    notifyListener(9, text);
                }
            });
            mPlayer.setOnVideoSizeChangedListener(this);
            mPlayer.setOnMediaCodecSelectListener(new IjkMediaPlayer.DefaultMediaCodecSelector() {
                @Override
                public String onMediaCodecSelect(IMediaPlayer mp, String mimeType, int profile, int level) {
                    // The default selector still picks the codec; this override only records
                    // whether one was found.
                    String codec = super.onMediaCodecSelect(mp, mimeType, profile, level);
                    // Whether a hardware codec was chosen; isHardwareDecoding reports this flag.
                    mediaCodecUsed= codec != null;
                    return codec;
                }
            });
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDisplay(surfaceHolder);
            mPlayer.setScreenOnWhilePlaying(true);
        } else {
            Log.d(TAG, "Player resetting");
            try {
                if (running)
                    mPlayer.stop();
                attachSurface(null);
                mPlayer.setDisplay(null);
                mPlayer.reset();
                MainActivity.instance.refreshSurface();
                mPlayer.setDisplay(surfaceHolder);
            } catch (Exception err) {
                Log.e(TAG, "Exception", err);
                // On failure, the flag is cleared and the method returns before setting options
                // and clearing state, leaving the rest to the failure path.
                resetting = false;
                switchTo(11, true, true);
                return;
            }
            Log.d(TAG, "Player reset finished");
        }
        // These options are set after both branches and before any data source, so each new stream
        // uses them. Because start-on-prepared is 0, playback waits for the explicit start in
        // onPrepared.
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-avc", hardwareDecode ? 1 : 0);
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-hevc", hardwareDecode ? 1 : 0);
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "subtitle", 1);
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 12);
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
        mPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 48);

        // Reapplies the controller's volume to the new or reset player.
        if (manager != null)
            manager.applyVolume(false);

        // Clears every per-stream field so that onPrepared fills the track lists from empty and
        // the display and deinterlace choices start from index 0.
        connecting = false;
        running = false;
        paused = false;
        prepared = false;
        trackNames.clear();
        trackIds.clear();
        trackInfos.clear();
        audioTrackIndex = -1;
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
        deintIndex = 0;
        aspectIndex = 0;
        zoomIndex = 0;
        resetting = false;
        mediaCodecUsed = false;
    }

    @Override
    protected int setOffset(int shift) {
        // The value returned by the base class is the one applied, scaled by 50 for the audio
        // shift; a shift of 4 becomes 200.
        shift = super.setOffset(shift);
        if (mPlayer != null) {
            try {
                mPlayer.setAudioShift(shift * 50);
            } catch (Exception err) {
                Log.e(TAG, "Exception", err);
            }
        }
        return shift;
    }

    @Override
    protected void setVolume(float rate, boolean muted) {
        if (mPlayer != null) {
            // Maps rate onto a logarithmic curve: 0 gives 0, 0.5 gives about 0.15, 0.9 gives 0.5
            // and 0.99 gives 1. At 1 the log of 0 drives the value to infinity, which the upper
            // clamp limits to 1. Muted always gives 0.
            float volume = muted ? 0f :
                    1f - (float) (Math.log(100f - rate * 100) / Math.log(100));
            if (volume < 0)
                volume = 0;
            if (volume > 1)
                volume = 1;
            try {
                mPlayer.setVolume(volume, volume);
            } catch (Exception e) {
                switchTo(11, true, true);
            }
        }
    }

    @Override
    public void stop() {
        // After release the field is nulled, so the next play or open builds a fresh player
        // through initPlayer.
        restart(false);
        Log.d(TAG, "Player releasing");
        if (mPlayer != null) {
            try {
                mPlayer.setDisplay(null);
                mPlayer.reset();
                mPlayer.release();
            } catch (Exception err) {
                Log.e(TAG, "Exception", err);
            }
            mPlayer = null;
        }
        Log.d(TAG, "Player released");
    }

    @Override
    public void selectAudioTrack(int idx) {
        // idx is a position in trackIds, not a player track number. Nothing happens when it equals
        // the cached index, when no audio track is selected, or when it matches the current
        // selection.
        if (idx != audioTrackIndex && trackIds.size() > idx) {
            try {
                int p = getSelectedAudioTrack();
                if (p < 0 || idx == p)
                    return;
                // For a local file, the player seeks to its current position so the switch takes
                // effect at once, with prepared set so the seek is reported. The restore in
                // onPrepared skips this.
                if (!restoringTrack && originalUrl != null && new File(originalUrl).isFile()) {
                    prepared = true;
                    mPlayer.seekTo(mPlayer.getCurrentPosition());
                }
                mPlayer.selectTrack(trackIds.get(idx));
                if (manager != null)
                    manager.applyVolume(false);
            } catch (Exception err) {
                switchTo(11, true, true);
                return;
            }
            // The cached index changes only after the switch succeeds.
            audioTrackIndex = idx;
        }
    }

    @Override
    public void pauseOrResume(boolean playing) {
        // Resumes only when paused and playing is true; any other combination pauses, so passing
        // true while already playing also pauses.
        if (running && !connecting) {
            if (paused && playing) {
                try {
                    mPlayer.start();
                } catch (Exception err) {
                    switchTo(11, true, true);
                    return;
                }
                paused = false;
                notifyListener(3, "PLAY_AFTER_PAUSE");
            } else {
                try {
                    mPlayer.pause();
                } catch (Exception err) {
                    switchTo(11, true, true);
                    return;
                }
                paused = true;
                notifyListener(4, null);
            }
        }
    }

    @Override
    public void selectSubtitle(int idx) {
        // An index of 0 or below turns subtitles off. If no index is cached yet, the selected
        // timed-text track is looked up first; sourceIds is then addressed 1-based.
        if (idx <= 0) {
            if (index < 0) {
                try {
                    index = mPlayer.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
                } catch (Exception e) {
                    index = -1;
                }
                // Values below -1 from the player are normalised to -1, meaning none.
                if (index < -1)
                    index = -1;
            }
            // Only a selected track is deselected; notification 9 with null is sent in either case
            // to clear any shown text.
            if (index >= 0) {
                try {
                    mPlayer.deselectTrack(index);
                } catch (Exception err) {
                    switchTo(11, true, true);
                    return;
                }
                index = -1;
            }
            notifyListener(9, null);
        } else if (sourceIds.size() >= idx) {
            // For example, idx 1 selects the player track stored at sourceIds[0].
            index = sourceIds.get(idx - 1);
            try {
                mPlayer.selectTrack(index);
                // A local file with a known duration is re-seeked to its current position so the
                // new track shows without waiting.
                if (originalUrl != null && new File(originalUrl).isFile() && mPlayer.getDuration() > 0) {
                    prepared = true;
                    mPlayer.seekTo(mPlayer.getCurrentPosition());
                }
            } catch (Exception err) {
                switchTo(11, true, true);
            }
        }
    }

    public void setHardwareDecode(boolean value) {
        hardwareDecode = value;
    }

    @Override
    public void setDeintIndex(int deint) {
        // The raw index is stored, and its resolved mode decides deinterlacing: mode 1 turns it on
        // and any other mode turns it off.
        deintIndex = deint;
        deint = resolveOption(deint, PlayerController.DEINT_MODES, "pref_key_default_deint_mode");
        try {
            if (mPlayer != null)
                mPlayer.setDeint(deint == 1);
        } catch (Exception err) {
            Log.e(TAG, "Exception", err);
        }
    }

    @Override
    public long getDuration() {
        // Returns -1 while not running or still connecting, and also after a failure, once
        // switchTo has been called.
        if (running && !connecting) {
            try {
                return mPlayer.getDuration();
            } catch (Exception e) {
                switchTo(11, true, true);
            }
        }
        return -1;
    }

    @Override
    public long getPosition() {
        // Returns 0 while not running or still connecting, and also after a failure.
        if (running && !connecting) {
            try {
                return mPlayer.getCurrentPosition();
            } catch (Exception e) {
                switchTo(11, true, true);
            }
        }
        return 0;
    }

    @Override
    protected String getStatusText() {
        // Returns the inline info of the selected video track, or null when nothing is playing or
        // no video track is selected.
        if (!running || connecting || mPlayer == null)
            return null;
        try {
            int t = mPlayer.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_VIDEO);
            if (t >= 0) {
                IjkTrackInfo[] ti = mPlayer.getTrackInfo();
                if (ti != null && t < ti.length)
                    return ti[t].getInfoInline();
            }
        } catch (Exception err) {
            Log.e(TAG, "Exception", err);
        }
        return null;
    }

    @Override
    public int getSelectedAudioTrack() {
        if (mPlayer == null)
            return -1;
        try {
            int t = mPlayer.getSelectedTrack(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO);
            // Maps the selected player track number back to its position in trackIds, returning
            // -1 if it is not listed.
            if (trackIds != null)
                for (int i = 0; i < trackIds.size(); ++i)
                    if (trackIds.get(i) == t)
                        return i;
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        return -1;
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer mp, int percent) {
        // The buffered percentage is forwarded unchanged with notification 7.
        notifyListener(7, percent);
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        // The end of the stream goes through switchTo(5, false, false).
        switchTo(5, false, false);
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        // Only a server-died error passes true as the last switchTo argument; every other error
        // passes false. Returning true marks the error as handled.
        switch (what) {
            case IjkMediaPlayer.MEDIA_ERROR_SERVER_DIED:
                switchTo(11, true, true);
                break;
            default:
                switchTo(11, true, false);
                break;
        }
        return true;
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        switch (what) {
            case IjkMediaPlayer.MEDIA_INFO_BUFFERING_START:
                notifyListener(6, null);
                break;
            case IjkMediaPlayer.MEDIA_INFO_BUFFERING_END:
            case IjkMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                // A pending seek, shown by prepared, is reported with notification 8. Otherwise a
                // paused player reports PAUSE_AFTER_BUFFERING, and a playing one reports
                // notification 3.
                if (prepared)
                    notifyListener(8, null);
                else if (paused)
                    notifyListener(4, "PAUSE_AFTER_BUFFERING");
                else
                    notifyListener(3, null);
                break;
        }
        return true;
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        // The track lists are only appended to here; they start empty because resetPlayer clears
        // them before every source.
        connecting = false;
        ITrackInfo[] info = mp.getTrackInfo();
        if (info != null) {
            // The index counts every track, so trackIds and sourceIds hold the player's own track
            // numbers and not positions within each type.
            int index = -1;
            for (ITrackInfo track : info) {
                index++;
                switch (track.getTrackType()) {
                    case ITrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                        trackNames.add(track.getLanguage());
                        trackIds.add(index);
                        trackInfos.add(track.getInfoInline());
                        break;
                    case ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
                    case ITrackInfo.MEDIA_TRACK_TYPE_SUBTITLE:
                        sourceNames.add(track.getLanguage());
                        sourceIds.add(index);
                        break;
                }
            }
        }
        // Saved settings are looked up by the hash of the channel's playable URL for channel
        // sources, or of alternateUrl for opened ones; a null key skips the lookup.
        String key = sourceType == 1 ? PlayerController.getPlayableUrl(currentChannel) : alternateUrl;
        PlayedUrlStore.PlayedUrlEntry e = key == null ? null : PlayedUrlStore.getEntry(key.hashCode());
        int pos = -1;
        int shift = 0;
        if (e != null) {
            // Saved names are matched case-insensitively from index 1 up, so a saved value never
            // selects index 0, and an unmatched name keeps the current index.
            if (e.deintMode != null)
                for (int i = 1; i < PlayerController.DEINT_MODES.length; ++i)
                    if (e.deintMode.equalsIgnoreCase(PlayerController.DEINT_MODES[i])) {
                        deintIndex = i;
                        break;
                    }
            if (e.aspectRatio != null)
                for (int i = 1; i < PlayerController.ASPECT_MODES.length; ++i)
                    if (e.aspectRatio.equalsIgnoreCase(PlayerController.ASPECT_MODES[i])) {
                        aspectIndex = i;
                        break;
                    }
            if (e.zoom != null)
                for (int i = 1; i < PlayerController.ZOOM_MODES.length; ++i)
                    if (e.zoom.equalsIgnoreCase(PlayerController.ZOOM_MODES[i])) {
                        zoomIndex = i;
                        break;
                    }
            pos = e.audioTrack;
            shift = e.audioShift;
        }
        // Deinterlacing is applied here only when the resolved mode turns it on.
        if (resolveOption(deintIndex, PlayerController.DEINT_MODES, "pref_key_default_deint_mode") == 1)
            setDeintIndex(deintIndex);
        // The saved audio position is restored with restoringTrack set, so selectAudioTrack does
        // not re-seek during startup.
        if (pos >= 0) {
            restoringTrack = true;
            selectAudioTrack(pos);
            restoringTrack = false;
        }
        if (shift != 0)
            setOffset(shift);
        // selectSubtitle(-1) drops any subtitle track that the player selected by itself.
        selectSubtitle(-1);
        setDisplayMode(aspectIndex, zoomIndex);
        try {
            // Playback starts only here, because start-on-prepared is 0.
            mp.start();
        } catch (Exception err) {
            switchTo(11, true, true);
            return;
        }
        if (manager != null)
            manager.applyVolume(false);
        notifyListener(2, pendingSwitch ? "RECONNECTING_CHANNEL" : null);
        try {
            // A saved start position is sought after start, with prepared set so the seek is
            // reported as one.
            if (position > 0) {
                mp.seekTo(position);
                prepared = true;
                notifyListener(8, null);
            }
        } catch (Exception err) {
            switchTo(11, true, true);
            return;
        }
        currentUrl = null;
        // For a source opened by URL, currentChannel is null, so the pending channel is cleared as
        // well.
        pendingChannel = currentChannel;
        switchTime = System.currentTimeMillis();
    }

    @Override
    public void onSeekComplete(IMediaPlayer mp) {
        // Ends the seek-in-progress state that seekPercent, selectAudioTrack, selectSubtitle and
        // onPrepared set, then reports paused or playing with a seeking tag.
        prepared = false;
        if (running) {
            if (paused)
                notifyListener(4, "PAUSE_AFTER_SEEKING");
            else
                notifyListener(3, "PLAY_AFTER_SEEKING");
        }
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
        // The size arguments are stored, but the sample-aspect arguments are not used;
        // setDisplayMode reads the sample aspect from the player instead.
        Log.i(TAG, "Detected video size " + width + " x " + height);
        videoWidth = width;
        videoHeight = height;
        setDisplayMode(aspectIndex, zoomIndex);
    }

    @Override
    public Bitmap getSnapshot() {
        // No frame is captured; callers always get null.
        return null;
    }

    @Override
    public boolean isHardwareDecoding() {
        // True only after the codec selector found a codec for the current stream.
        return mediaCodecUsed;
    }

}
