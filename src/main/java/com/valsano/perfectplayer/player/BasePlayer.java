/*
 * Abstract base for player backends that keeps the shared playback state (run, connect and pause
 * flags, audio and subtitle lists, current and pending channel, URLs, display choices) and leaves
 * decoding, surface, seek and track work to subclasses. switchTo is the common teardown path. It
 * saves watch statistics and the last channel, resets the engine through resetPlayer, and then
 * does one of three things: asks the listener to open a pending channel, moves on to another
 * decoder choice, or reports the event. Statistics are kept in PlayedUrlStore, keyed by the hash
 * of the played URL. A connecting flag older than 3 seconds is treated as stale.
 */
package com.valsano.perfectplayer.player;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.custom.Channel;

import java.util.ArrayList;

abstract class BasePlayer {
    protected PlayerController manager = null;

    /**
     * isConnecting honours the connecting flag only while this timestamp is less than 3000 ms old.
     */
    protected long lastUpdateTime = 0;
    protected SurfaceView surfaceView = null;
    protected SurfaceHolder surfaceHolder = null;
    protected PlayerCallback listener = null;
    protected boolean connecting = false;
    protected boolean running = false;
    protected boolean paused = false;
    protected boolean prepared = false;

    protected ArrayList<String> trackNames = new ArrayList<>();
    protected ArrayList<Integer> trackIds = new ArrayList<>();
    protected ArrayList<String> trackInfos = new ArrayList<>();
    protected int audioTrackIndex = -1;
    /**
     * Audio shift, clamped to -10..10 by setOffset and saved as stats.audioShift.
     */
    private int offset = 0;

    protected ArrayList<String> sourceNames = new ArrayList<>();
    protected ArrayList<Integer> sourceIds = new ArrayList<>();
    protected int index = -1;

    protected Channel currentChannel = null;
    protected Channel pendingChannel = null;
    /**
     * pendingSwitch is set by requestChannel and cleared by switchTo; switchTime is compared with
     * the clock to decide whether a pending channel is still opened.
     */
    protected boolean pendingSwitch = false;
    protected long switchTime = 0;

    protected String originalUrl = null;
    protected String alternateUrl = null;
    protected String currentUrl = null;
    protected int position = 0;

    protected int sourceType = -1;
    protected int videoWidth = 0;
    protected int videoHeight = 0;
    protected int deintIndex = 0;
    protected int aspectIndex = 0;
    protected int zoomIndex = 0;

    /**
     * True only during a replay() call; it makes switchTo skip statistics, pending channels and
     * decoder fallback.
     */
    private boolean replayRequested = false;

    public BasePlayer(PlayerController manager) {
        this.manager = manager;
    }

    /**
     * The key URL is the channel's playable URL for source type 1 and alternateUrl otherwise; a
     * null URL saves nothing. Example: position 30000 of 600000 gives progress 0.05, so both
     * values are stored; at 6000 progress is 0.01 and both become -1. Exceptions are logged and
     * swallowed.
     */
    private void saveStats(int event) {
        try {
            String url;
            if (sourceType == 1) {
                url = PlayerController.getPlayableUrl(currentChannel);
            } else {
                url = alternateUrl;
            }
            if (url == null) {
                return;
            }

            int hash = url.hashCode();
            long duration = getDuration();
            long position = getPosition();
            float progress = 0;
            if (duration != 0) {
                // Event 5 records the item as fully watched whatever the reported position.
                if (event == 5) {
                    progress = 1;
                } else {
                    progress = (float) position / (float) duration;
                }
            }

            PlayedUrlStore.PlayedUrlEntry stats = PlayedUrlStore.getEntry(hash);
            if (stats == null) {
                stats = new PlayedUrlStore.PlayedUrlEntry();
            }

            stats.pos = progress > 0.02f ? position : -1;
            stats.progress = progress > 0.02f ? progress : -1;
            // Index 0 means the default, stored as null, so only explicit choices are remembered.
            stats.deintMode = (deintIndex == 0) ? null : PlayerController.DEINT_MODES[deintIndex];
            stats.aspectRatio = (aspectIndex == 0) ? null : PlayerController.ASPECT_MODES[aspectIndex];
            stats.zoom = (zoomIndex == 0) ? null : PlayerController.ZOOM_MODES[zoomIndex];
            stats.audioTrack = audioTrackIndex;
            stats.audioShift = offset;
            stats.watchedCnt++;
            stats.lastModified = System.currentTimeMillis();

            PlayedUrlStore.put(hash, stats);
            PlayedUrlStore.save();
        } catch (Exception e) {
            Log.e("Player", "Exception", e);
        }
    }

    /**
     * Only a zero value is replaced from preferences, by a case-insensitive match against options
     * from index 1 on; positive results are shifted down by one. Example: the preference matches
     * options[2], value becomes 2, and 1 is returned; with no match 0 is returned; an input of 3
     * returns 2.
     */
    protected int resolveOption(int value, String[] options, String prefKey) {
        if (value == 0) {
            String pref = MainActivity.preferences.getString(prefKey, null);
            if (pref != null) {
                for (int i = 1; i < options.length; i++) {
                    if (pref.equalsIgnoreCase(options[i])) {
                        value = i;
                        break;
                    }
                }
            }
        }
        return value > 0 ? value - 1 : value;
    }

    /**
     * Returns -1 while connecting so a half-opened stream does not report a resume point.
     */
    public long getSavedPosition(int previousCnt) {
        if (isConnecting()) {
            return -1;
        }

        return PlayedUrlStore.getPosition(previousCnt);
    }

    public abstract void seekPercent(float percent, boolean absolute);

    public abstract void setDisplayMode(int aspect, int zoom);

    protected void notifyListener(int event, Object data) {
        if (listener != null) {
            listener.onEvent(event, data);
        }
    }

    public abstract void attachSurface(SurfaceView sv);

    public void setListener(PlayerCallback l) {
        listener = l;
    }

    public abstract void play(Channel data);

    public abstract void open(String url, String title, int sourceType, int timeoutMillis);

    protected abstract void resetPlayer(boolean release);

    public boolean isConnecting() {
        return connecting && (System.currentTimeMillis()-lastUpdateTime < 3000);
    }

    /**
     * Returns false when not running, or when connecting and not forced; otherwise true.
     * Statistics are saved only for events 0 and 5 outside connecting, and the engine is reset
     * before anyone is notified.
     */
    protected boolean switchTo(int event, boolean force, boolean release) {
        if (!running || (!force && isConnecting())) {
            return false;
        }

        // Replay shortcut: reset and report "PRE_REPLAY" without touching statistics, the pending
        // channel or the decoder choice.
        if (replayRequested) {
            pendingSwitch = false;
            resetPlayer(release);
            notifyListener(event, "PRE_REPLAY");
            return true;
        }

        // Event 11 points currentUrl back at the channel URL, or at originalUrl when there is no
        // channel.
        if (event == 11) {
            if (currentChannel != null) {
                currentUrl = currentChannel.url;
            } else {
                currentUrl = originalUrl;
            }
        }

        if (!isConnecting() && (event == 0 || event == 5)) {
            saveStats(event);
            if (currentChannel != null) {
                SharedPreferences.Editor edit = MainActivity.preferences.edit();
                // Stored as "number,url".
                edit.putString("pref_key_last_channel",currentChannel.number+","+currentChannel.url);
                edit.apply();
            }
        }

        pendingSwitch = false;
        resetPlayer(release);
        // A pending channel survives only for events 5 and 11 and only when more than 3000 ms have
        // passed since switchTime; it is then sent as event 12 in place of the plain event. In all
        // other cases it is dropped.
        if (pendingChannel != null) {
            // notify the listener if there is another channel to open
            if (event != 5 && event != 11) {
                pendingChannel = null;
            } else if (System.currentTimeMillis()-switchTime > 3000) {
                notifyListener(12, pendingChannel);
                return true;
            } else {
                pendingChannel = null;
            }
        }

        // On event 11 with an active decoder selection, the current decoder is marked failed and
        // the next untried one is applied to the manager, with no notification. When none remain,
        // the selection is reset and the event is reported.
        if (event == 11
                && DecoderSelector.hasSelection()) {
            DecoderSelector.markFailed();
            if (DecoderSelector.hasUntried(false)) {
                DecoderSelector.applyTo(manager);
                return true;
            } else {
                DecoderSelector.reset();
            }
        }

        notifyListener(event, null);
        return true;
    }

    /**
     * Clamps and stores the value, for example 15 becomes 10 and -12 becomes -10, and returns what
     * was stored.
     */
    int setOffset(int value) {
        if (value < -10) {
            value = -10;
        } else if (value > 10) {
            value = 10;
        }

        return offset = value;
    }

    protected abstract void setVolume(float volume, boolean muted);

    public void requestChannel(Channel channel) {
        // Plays only a channel matching pendingChannel, and sets pendingSwitch before play.
        if (channel != null && channel.isSameAs(pendingChannel)) {
            pendingSwitch = true;
            play(channel);
        }
    }

    public boolean replay() {
        // The flag is set only around this call, so switchTo takes its replay branch just here.
        replayRequested = true;
        boolean success = switchTo(0, false, false);
        replayRequested = false;
        return success;
    }

    public boolean restart(boolean force) {
        // Clearing the pending channel makes switchTo report event 0 instead of requesting another
        // channel.
        pendingChannel = null;
        return switchTo(0, force, false);
    }

    protected String getUdpxyUrl(Channel channel) {
        if (channel == null || channel.url == null) {
            return null;
        }
        String url = channel.url;

        String udpxyServer = MainActivity.preferences.getString("pref_key_udpxy_server", null);
        if (udpxyServer != null && udpxyServer.length() != 0 && url != null) {
            String udpxyStr = url.trim();
            String urlPrefix = null;
            if (udpxyStr.length() >= 8) {
                if (udpxyStr.toLowerCase().indexOf("udp://@") == 0) {
                    urlPrefix = udpxyStr.substring(7);
                } else if (udpxyStr.toLowerCase().indexOf("rtp://@") == 0) {
                    urlPrefix = udpxyStr.substring(7);
                }
                if (urlPrefix != null) {
                    url = "http://" + udpxyServer + "/udp/" + urlPrefix;
                }
            }
        }

        return url;
    }

    public abstract void stop();

    public abstract void selectAudioTrack(int index);

    public abstract void pauseOrResume(boolean resume);

    public abstract void selectSubtitle(int index);

    public boolean isPlaying() {
        return running;
    }

    public abstract void setDeintIndex(int value);

    public boolean isPaused () {
        return paused;
    }

    public abstract long getDuration();

    public abstract long getPosition();

    /**
     * Video size reads as 0 whenever the player is not running.
     */
    public int getVideoWidth() {
        return running ? videoWidth : 0;
    }

    public int getVideoHeight() {
        return running ? videoHeight : 0;
    }

    protected abstract String getStatusText();

    public int getOffset() {
        return offset;
    }

    /**
     * Returns the internal list itself, so callers see later changes.
     */
    public ArrayList<String> getTrackNames() {
        return trackNames;
    }

    public ArrayList<String> getTrackInfos() {
        return trackInfos;
    }

    public abstract int getSelectedAudioTrack();

    /**
     * Subtitle languages are held in sourceNames.
     */
    public ArrayList<String> getSubtitleLanguages() {
        return sourceNames;
    }

    public int getSourceType() {
        return sourceType;
    }

    public Channel getCurrentChannel() {
        return currentChannel;
    }

    /**
     * Original URL first, then alternate; either may be null.
     */
    public String[] getUrls() {
        return new String[] { originalUrl, alternateUrl };
    }

    public int getDeintIndex() {
        return deintIndex;
    }



    public void applySettings() {
        // Uses the raw connecting flag rather than the time-limited isConnecting check.
        if (running && !connecting) {
            setDisplayMode(aspectIndex, zoomIndex);
        }
    }

    public int getAspectIndex() {
        return aspectIndex;
    }

    public int getZoomIndex() {
        return zoomIndex;
    }

    public abstract Bitmap getSnapshot();

    public abstract boolean isHardwareDecoding ();
}
