/*
 * Plays channels and URLs through Android's MediaPlayer and reports progress to the listener with
 * numbered notifications. play and open set a data source with optional request headers and start
 * asynchronous preparation; onPrepared collects tracks, restores per-URL settings, lays out the
 * surface, starts playback and seeks to any saved position. setDisplayMode sizes the SurfaceView
 * from the video and view sizes. Where /sys/class/video/crop exists, it also writes vertical crop
 * margins and may read the driver's frame aspect ratio, retrying on a timer until that can be
 * done. Most failing player calls end in switchTo with 11.
 */
package com.valsano.perfectplayer.player;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.valsano.perfectplayer.MainActivity;
import com.valsano.perfectplayer.custom.Channel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NativePlayer extends BasePlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener
{
    /**
     * Created lazily by resetPlayer and set back to null by stop, so play and open recreate it
     * through prepareForNewSource.
     */
    private MediaPlayer player = null;
    /**
     * True between buffering start and end info events; while set, setDisplayMode will not read
     * the driver aspect ratio.
     */
    private boolean buffering = false;
    /**
     * Time onPrepared ran, used by setDisplayMode to wait before reading the driver aspect ratio;
     * zero until the first preparation.
     */
    private long preparedAt = 0;
    /**
     * Time of the last rendering-start info event; setDisplayMode only counts it when it is later
     * than preparedAt.
     */
    private long renderStartedAt = 0;
    /**
     * Nonzero only during a timed layout pass (from onPrepared or scheduleLayoutRetry), holding
     * the time that pass belongs to; setDisplayMode compares it with preparedAt to ignore passes
     * scheduled for an earlier source.
     */
    private long seekStartedAt = 0;

    public NativePlayer(final PlayerController manager)
    {
        super(manager);
    }

    /**
     * The channel's user agent wins over the preference. Returns null when neither a user agent
     * nor a forwarded-for value is present, which makes play and open call the header-less
     * setDataSource(String).
     */
    private Map<String, String> buildRequestHeaders()
    {
        String userAgent;
        Map<String, String> headers = null;

        userAgent = null;
        if (currentChannel != null)
            userAgent = currentChannel.userAgent;
        if (userAgent == null)
            userAgent = MainActivity.preferences.getString("pref_key_user_agent", null);

        // An empty user agent from either source adds no header.
        if (!TextUtils.isEmpty(userAgent))
        {
            headers = new HashMap<>();
            headers.put("user-agent", userAgent);
        }

        if (currentChannel != null && currentChannel.forwardedFor != null)
        {
            if (headers == null)
                headers = new HashMap<>();
            headers.put("x-forwarded-for", currentChannel.forwardedFor);
        }

        return headers;
    }

    /**
     * Returns true when a video size is known, first from the stored values and otherwise by
     * asking the player. A failed query resets both sizes to 0, so later checks of getVideoWidth()
     * and getVideoHeight() see no size rather than a partial one.
     */
    private boolean ensureVideoSize()
    {
        if (getVideoWidth() <= 0 || getVideoHeight() <= 0)
        {
            if (player != null)
            {
                try
                {
                    videoWidth = player.getVideoWidth();
                    videoHeight = player.getVideoHeight();
                    Log.i("PlayerNative", "Fetched video size " + videoWidth + " x " + videoHeight);

                    if (videoWidth > 0 && videoHeight > 0)
                        return true;
                }
                catch (Exception e)
                {
                    Log.e("PlayerNative", "Exception", e);
                    videoWidth = videoHeight = 0;
                }
            }
            return false;
        }
        else
            return true;
    }

    /**
     * Runs one more timed layout pass 3 seconds later on the main thread. The pass keeps
     * requestedAt as its mark, so if a newer source is prepared meanwhile (preparedAt >
     * requestedAt), setDisplayMode skips the driver read and does not schedule again, which ends
     * the chain.
     */
    private void scheduleLayoutRetry()
    {
        final long requestedAt = System.currentTimeMillis();
        final Handler handler = new Handler(Looper.getMainLooper());

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Skips the pass when playback has stopped or a new source is still connecting.
                if (running && !connecting)
                {
                    // Marks the pass timed so setDisplayMode may read the driver aspect, then clears
                    // the mark so later calls are not treated as timed.
                    seekStartedAt = requestedAt;
                    setDisplayMode(aspectIndex, zoomIndex);
                    seekStartedAt = 0;
                }
            }
        }, 3000L);
    }

    /**
     * Presence of this node decides whether any crop writing or driver aspect reading happens.
     */
    private boolean hasVideoCropNode()
    {
        return (new File("/sys/class/video/crop")).isFile();
    }

    // The driver reports the frame aspect ratio as a hex value scaled by 256
    private float readFrameAspectRatio()
    {
        float aspectRatio = 0.0f;
        BufferedReader reader = null;

        try
        {
            // Only the first line of the node is read; a missing node or unparsable value is
            // logged and yields 0.
            reader = new BufferedReader(new FileReader("/sys/class/video/frame_aspect_ratio"));

            String line = reader.readLine();
            if (line != null && line.contains("0x"))
            {
                float value = Integer.parseInt(line.replace("0x", ""), 16);

                // Folding both ranges keeps the result in (0, 1]: a line of 0xc0 (192) gives 0.75,
                // and 0x200 (512) gives 256 / 512 = 0.5. Zero or negative means unknown.
                if (value <= 0)
                    aspectRatio = 0.0f;
                else if (value < 256)
                    aspectRatio = value / 256.0f;
                else
                    aspectRatio = 256.0f / value;
            }
        }
        catch (Exception e)
        {
            Log.e("PlayerNative", "Exception", e);
        }
        finally
        {
            try
            {
                if (reader != null)
                    reader.close();
            }
            catch (Exception e)
            {
                // ignore
            }
        }

        return aspectRatio;
    }

    // Writes the vertical crop margins to the video driver's sysfs node
    private void writeCrop(final int lines)
    {
        PrintWriter stream = null;

        try
        {
            stream = new PrintWriter("/sys/class/video/crop");
            // Writes top and bottom margins of the given size with zero side margins, e.g. 85
            // gives "85 0 85 0"; writing 0 removes any crop.
            stream.print(lines + " 0 " + lines + " 0");
        }
        catch (Exception e)
        {
            Log.e("PlayerNative", "Exception", e);
        }
        finally
        {
            try
            {
                if (stream != null)
                    stream.close();
            }
            catch (Exception e)
            {
                // ignore
            }
        }
    }

    /**
     * Refuses to load a new source while one is still connecting, and creates the player on first
     * use, so callers may then assume player is not null.
     */
    private boolean prepareForNewSource()
    {
        if (isConnecting())
            return false;

        if (player == null)
            resetPlayer(true);

        switchTo(0, false, false);
        return true;
    }

    private boolean startPreparing()
    {
        // Sets the scaling mode before prepareAsync; a failure here is only logged and preparation
        // still goes ahead.
        if (Build.VERSION.SDK_INT >= 16)
        {
            try
            {
                player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            }
            catch (Exception e)
            {
                Log.e("PlayerNative", "Exception", e);
            }
        }

        try
        {
            // Completion arrives in onPrepared; a synchronous failure reports 11 and returns
            // false.
            player.prepareAsync();
            return true;
        }
        catch (IllegalStateException e)
        {
            switchTo(11, true, true);
        }
        catch (Exception e)
        {
            switchTo(11, true, true);
        }

        return false;
    }

    @Override
    public void seekPercent(float rate, boolean absolute)
    {
        // Ignored while a seek is already in progress, because prepared is set here until
        // onSeekComplete clears it, which prevents overlapping seeks.
        if (!running || connecting || prepared)
            return;

        prepared = true;
        final int duration;

        try
        {
            duration = player.getDuration();
        }
        catch (Exception e)
        {
            prepared = false;
            switchTo(11, true, true);
            return;
        }

        // Live streams with no duration cannot be seeked; the in-progress flag is cleared again so
        // later seeks are allowed.
        if (duration <= 0)
        {
            prepared = false;
            return;
        }

        final long position;

        // rate is a percentage of the duration. Relative example: duration 600000 ms, position
        // 120000, rate 10 gives 180000. Absolute example: rate 25 gives 150000.
        if (!absolute)
        {
            try
            {
                position = (long) (player.getCurrentPosition() + duration * rate / 100.0f);
            }
            catch (Exception e)
            {
                prepared = false;
                switchTo(11, true, true);
                return;
            }
        }
        else
        {
            position = (int) (duration * rate / 100.0f);
        }

        // Clamps to just inside the media, e.g. an absolute 100 percent of 600000 becomes 599999;
        // negative targets from a backward relative seek become 0 below.
        long offset = position < duration ? position : duration - 1;

        try
        {
            player.seekTo((int) (offset >= 0 ? offset : 0));
            notifyListener(8, null);
        }
        catch (Exception e)
        {
            switchTo(11, true, true);
        }
    }

    /**
     * Stores the requested indices first so later passes (size changes, retries) reuse them even
     * when this pass returns early for lack of a surface or view size.
     */
    @Override
    public void setDisplayMode(int aspect, int zoom)
    {
        aspectIndex = aspect;
        zoomIndex = zoom;

        if (surfaceView == null || surfaceHolder == null || manager == null || manager.videoWidth <= 0 || manager.videoHeight <= 0)
            return;

        // Resolves the stored indices through the option tables and default preferences before
        // they select a branch below.
        aspect = resolveOption(aspect, PlayerController.ASPECT_MODES, "pref_key_default_aspect_ratio");
        zoom = resolveOption(zoom, PlayerController.ZOOM_MODES, "pref_key_default_zoom_mode");

        int width, height;
        boolean keepAspect = true;
        boolean retry = false;

        final boolean hasCrop = hasVideoCropNode();

        // Zoom mode 2 stretches the surface to the full view whatever the video shape.
        if (zoom == 2)
        {
            width = manager.videoWidth;
            height = manager.videoHeight;
        }
        else if (ensureVideoSize())
        {
            final int[] ratio = new int[2];
            if (aspect == 0)
            {
                ratio[0] = 0;
                ratio[1] = 0;
            }
            else
            {
                String[] split = PlayerController.ASPECT_MODES[aspect + 1].split(":");
                ratio[0] = Integer.parseInt(split[0]);
                ratio[1] = Integer.parseInt(split[1]);
            }

            // aspect fix
            double aspectRatio;
            // Automatic aspect: aspectRatio is the display width in video pixels, taken from the
            // driver's frame aspect when it is known and otherwise from the raw width. With 576
            // lines and a driver value of 0.75, the width becomes 768.
            if (ratio[0] == 0)
            {
                float pixelAspect = 0.0f;

                // The driver is read only with the crop node present, after a preparation, and in
                // an untimed pass or a timed pass that belongs to the current preparation.
                if (hasCrop &&
                    !connecting &&
                    preparedAt > 0 &&
                    (seekStartedAt == 0 || seekStartedAt >= preparedAt))
                {
                    long time = System.currentTimeMillis();

                    // Reading waits until no seek or buffering is running and either 2 s have
                    // passed since a rendering start that followed preparation or 5 s since
                    // preparation; a timed pass that comes too early asks for another try instead.
                    if (!prepared && !buffering &&
                        ((renderStartedAt > preparedAt && time >= renderStartedAt + 2000L) ||
                         time >= preparedAt + 5000L))
                        pixelAspect = readFrameAspectRatio();
                    else if (seekStartedAt > 0)
                        retry = true;
                }

                if (pixelAspect <= 0.0)
                    aspectRatio = getVideoWidth();
                else
                    aspectRatio = getVideoHeight() / pixelAspect;
            }
            else
                aspectRatio = (int) ((double) getVideoHeight() * ratio[0] / ratio[1]);
            // end aspect fix

            height = (int) (manager.videoWidth / aspectRatio * getVideoHeight());

            // Too tall for the view, so unless zoom mode 1 fills the width it fits the height: in
            // the example above, width = 720 * (1080 / 576) = 1350 and height = 1080.
            if (height > manager.videoHeight && zoom != 1)
            {
                width = (int) (aspectRatio * (manager.videoHeight / (double) getVideoHeight()));
                height = manager.videoHeight;
            }
            else
                width = manager.videoWidth;
        }
        else
        {
            // Video size still unknown: automatic aspect fills the whole view, and keepAspect
            // false selects cropping scaling below.
            if (aspect == 0)
            {
                width = manager.videoWidth;
                height = manager.videoHeight;
                keepAspect = false;
            }
            else
            {
                final int[] ratio = new int[2];
                String[] split = PlayerController.ASPECT_MODES[aspect + 1].split(":");
                ratio[0] = Integer.parseInt(split[0]);
                ratio[1] = Integer.parseInt(split[1]);

                // In zoom mode 0 a view wider than the ratio gets a full-height box: a 1920x1080
                // view at 4:3 gives width 1080 * 4 / 3 = 1440. Otherwise the box takes the full
                // width and its height follows the ratio.
                if (zoom == 0 && manager.videoWidth / (double) manager.videoHeight > ratio[0] / (double) ratio[1])
                {
                    width = manager.videoHeight * ratio[0] / ratio[1];
                    height = manager.videoHeight;
                }
                else
                {
                    width = manager.videoWidth;
                    height = manager.videoWidth * ratio[1] / ratio[0];
                }
            }
        }

        if (Build.VERSION.SDK_INT >= 16)
        {
            try
            {
                if (keepAspect)
                    player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                else
                    player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            }
            catch (Exception e)
            {
                Log.e("PlayerNative", "Exception", e);
            }
        }

        final int crop;

        // When the box is taller than the view and the driver node exists, the overflow is turned
        // into video lines per edge: with zoom mode 1 in the example above, (1536 - 1080) * 576 /
        // 2 / 1536 = 85.
        if (hasCrop && manager.videoHeight > 0 && height > manager.videoHeight && getVideoHeight() > 0)
            crop = (height - manager.videoHeight) * getVideoHeight() / 2 / height;
        else
            crop = 0;

        // With hardware cropping in effect the surface itself fits the view exactly, since the
        // driver now removes the extra lines.
        if (crop > 0)
        {
            width = manager.videoWidth;
            height = manager.videoHeight;
        }

        final ViewGroup.LayoutParams layout = surfaceView.getLayoutParams();
        layout.width = width;
        layout.height = height;

        surfaceView.setLayoutParams(layout);

        // The buffer keeps the video's own size when known, so scaling happens in the view and not
        // in the decoder output.
        if (getVideoWidth() > 0 && getVideoHeight() > 0)
            surfaceHolder.setFixedSize(getVideoWidth(), getVideoHeight());
        else
            surfaceHolder.setFixedSize(width, height);

        if (hasCrop)
        {
            // Writing 0 clears any crop left from an earlier layout or source.
            if (crop == 0)
                writeCrop(0);
            else
                writeCrop(crop);

            // Only timed passes set retry, so size-change and user-driven layouts never start the
            // retry chain.
            if (retry)
                scheduleLayoutRetry();
        }
    }

    @Override
    public void attachSurface(SurfaceView surfaceView)
    {
        // A null view detaches the display; applySettings runs afterwards in every case, including
        // when no player exists yet.
        this.surfaceView = surfaceView;
        surfaceHolder = this.surfaceView == null ? null : this.surfaceView.getHolder();

        try
        {
            if (player != null)
            {
                player.setDisplay(surfaceHolder);
                player.setScreenOnWhilePlaying(true);
            }
        }
        catch (Exception e)
        {
            Log.e("PlayerNative", "Exception", e);
        }

        applySettings();
    }

    @Override
    public void play(final Channel channel)
    {
        // A pending channel is kept only when the same channel is played again.
        if (pendingChannel != null && !pendingChannel.isSameAs(channel))
            pendingChannel = null;

        if (channel == null)
            return;

        if (!prepareForNewSource())
            return;

        // All source state is set before prepareAsync so that onPrepared sees sourceType 1 and
        // this channel when it looks up stored settings.
        currentChannel = channel;
        originalUrl = null;
        alternateUrl = null;
        position = 0;
        sourceType = 1;
        connecting = true;
        running = true;
        lastUpdateTime = System.currentTimeMillis();

        Map<String, String> headers = buildRequestHeaders();

        notifyListener(1, pendingSwitch ? "RECONNECTING_CHANNEL" : null);

        // Prefetching of the extra URL starts alongside preparation and does not wait for it.
        if (channel.extraUrl != null)
            UrlPrefetcher.startPrefetch(channel);

        try
        {
            // An archive URL, when present, is played instead of the live address built by
            // getUdpxyUrl.
            if (headers != null)
                player.setDataSource(MainActivity.appContext, Uri.parse(channel.archiveUrl == null ? getUdpxyUrl(channel) : channel.archiveUrl), headers);
            else
                player.setDataSource(channel.archiveUrl == null ? getUdpxyUrl(channel) : channel.archiveUrl);
        }
        catch (IOException e)
        {
            switchTo(11, true, false);
            return;
        }
        catch (Exception e)
        {
            switchTo(11, true, true);
            return;
        }

        startPreparing();
    }

    @Override
    public void open(final String url, final String alternateUrl, final int type, final int time)
    {
        pendingChannel = null;

        // open clears any pending channel and stores url, alternateUrl, type and start time;
        // onPrepared later uses alternateUrl for settings lookup when sourceType is not 1 and
        // seeks to time when it is positive.
        if (!prepareForNewSource())
            return;

        originalUrl = url;
        this.alternateUrl = alternateUrl;
        currentChannel = null;
        position = time;
        sourceType = type;
        connecting = true;
        running = true;
        lastUpdateTime = System.currentTimeMillis();

        Map<String, String> headers = buildRequestHeaders();

        notifyListener(1, null);

        try
        {
            if (headers != null)
                player.setDataSource(MainActivity.appContext, Uri.parse(url), headers);
            else
                player.setDataSource(url);
        }
        catch (IOException e)
        {
            switchTo(11, true, false);
            return;
        }
        catch (Exception e)
        {
            switchTo(11, true, true);
            return;
        }

        startPreparing();
    }

    @Override
    protected void resetPlayer(boolean release)
    {
        // Passing release = true, or having no player yet, creates a fresh MediaPlayer with all
        // listeners. Otherwise the existing one is reset, and a failed reset reports state 11 and
        // leaves the fields below untouched.
        if (player == null || release)
        {
            if (player != null)
            {
                Log.d("PlayerNative", "Player releasing");

                try
                {
                    player.release();
                }
                catch (Exception e)
                {
                    Log.e("PlayerNative", "Exception", e);
                }

                Log.d("PlayerNative", "Player release finished");
            }

            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnInfoListener(this);
            player.setOnErrorListener(this);
            player.setOnCompletionListener(this);
            player.setOnSeekCompleteListener(this);
            player.setOnBufferingUpdateListener(this);

            if (Build.VERSION.SDK_INT >= 16)
            {
                player.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener()
                {
                    @Override
                    public void onTimedText(MediaPlayer mp, TimedText text)
                    {
                        if (Build.VERSION.SDK_INT >= 16)
                            notifyListener(9, text == null ? null : text.getText());
                    }
                });
            }

            player.setOnVideoSizeChangedListener(this);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDisplay(surfaceHolder);
            player.setScreenOnWhilePlaying(true);
        }
        else
        {
            Log.d("PlayerNative", "Player resetting");

            try
            {
                player.reset();
            }
            catch (Exception e)
            {
                Log.e("PlayerNative", "Exception", e);
                switchTo(11, true, true);
                return;
            }

            Log.d("PlayerNative", "Player reset finished");
        }

        // Crop and volume are reset for the new instance or source before the state fields are
        // cleared.
        if (hasVideoCropNode())
            writeCrop(0);

        if (manager != null)
            manager.applyVolume(false);

        connecting = false;
        running = false;
        paused = false;
        prepared = false;
        buffering = false;

        trackNames.clear();
        trackIds.clear();
        audioTrackIndex = -1;

        // Calls the base setOffset directly so the audio offset is reset through the base
        // implementation.
        super.setOffset(0);

        sourceNames.clear();
        sourceIds.clear();
        index = -1;

        currentChannel = null;
        originalUrl = null;
        alternateUrl = null;
        position = 0;

        // Clearing the size makes the next layout pass depend on onVideoSizeChanged or
        // ensureVideoSize for fresh values.
        videoWidth = videoHeight = 0;

        deintIndex = 0;
        aspectIndex = 0;
        zoomIndex = 0;
    }

    @Override
    protected int setOffset(int offset)
    {
        return super.setOffset(offset);
    }

    @Override
    protected void setVolume(float rate, boolean muted)
    {
        if (player != null)
        {
            // Maps rate 0..1 to volume on a log scale: rate 0 gives 0, rate 0.5 gives 1 - log 50 /
            // log 100 ≈ 0.15, and rate 1 gives log 0, which clamps to 1. muted gives 0.
            float value = muted ? 0.0f : 1.0f - (float) (Math.log(100.0f - rate * 100.0f) / Math.log(100.0));

            // Values past 1 arise as rate approaches 1 and the logarithm turns negative; the clamp
            // keeps the player within 0 to 1.
            if (value < 0.0f)
                value = 0.0f;
            else if (value > 1.0f)
                value = 1.0f;

            try
            {
                player.setVolume(value, value);
            }
            catch (Exception e)
            {
                switchTo(11, true, true);
            }
        }
    }

    @Override
    public void stop()
    {
        // restart(false) runs before the release, and nulling player afterwards makes the next
        // play or open build a fresh instance.
        restart(false);

        Log.d("PlayerNative", "Player releasing");

        if (player != null)
        {
            try
            {
                player.release();
            }
            catch (Exception e)
            {
                Log.e("PlayerNative", "Exception", e);
            }

            player = null;
        }

        if (hasVideoCropNode())
            writeCrop(0);

        Log.d("PlayerNative", "Player released");
    }

    /**
     * index is a position in trackIds, which holds track numbers from getTrackInfo. Reselecting
     * the current position does nothing, and the volume is applied again after a switch.
     */
    @Override
    public void selectAudioTrack(int index)
    {
        if (Build.VERSION.SDK_INT >= 16)
        {
            if (index != audioTrackIndex && trackIds.size() > index)
            {
                try
                {
                    player.selectTrack(trackIds.get(index));

                    if (manager != null)
                        manager.applyVolume(false);
                }
                catch (Exception e)
                {
                    switchTo(11, true, true);
                    return;
                }

                // Recorded only after a successful switch, so getSelectedAudioTrack then reports
                // it directly.
                audioTrackIndex = index;
            }
        }
    }

    @Override
    public void pauseOrResume(boolean resume)
    {
        if (!running || connecting)
            return;

        // Resumes only when paused and asked to resume; any other call, including resume while
        // already playing, pauses.
        if (paused && resume)
        {
            try
            {
                player.start();
            }
            catch (Exception e)
            {
                switchTo(11, true, true);
                return;
            }

            paused = false;

            notifyListener(3, "PLAY_AFTER_PAUSE");
        }
        else
        {
            try
            {
                player.pause();
            }
            catch (Exception e)
            {
                switchTo(11, true, true);
                return;
            }

            paused = true;
            notifyListener(4, null);
        }
    }

    /**
     * index counts from 1 over sourceIds, with 0 or below turning subtitles off. The field index
     * holds the player's track number of the shown subtitle, -1 for none.
     */
    @Override
    public void selectSubtitle(int index)
    {
        if (Build.VERSION.SDK_INT >= 16)
        {
            if (index <= 0)
            {
                if (NativePlayer.this.index >= 0)
                {
                    try
                    {
                        player.deselectTrack(NativePlayer.this.index);
                    }
                    catch (Exception e)
                    {
                        switchTo(11, true, true);
                        return;
                    }

                    NativePlayer.this.index = -1;
                }
            }
            else
            {
                // Position 3 needs at least three entries and selects sourceIds.get(2).
                if (sourceIds.size() >= index)
                {
                    NativePlayer.this.index = sourceIds.get(index - 1);

                    try
                    {
                        player.selectTrack(NativePlayer.this.index);
                    }
                    catch (Exception e)
                    {
                        switchTo(11, true, true);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void setDeintIndex(int mode)
    {
        deintIndex = mode;
    }

    /**
     * Returns -1 while idle or connecting, so callers can tell an unknown duration from a real
     * one.
     */
    @Override
    public long getDuration()
    {
        if (!running || connecting)
            return -1;

        try
        {
            return player.getDuration();
        }
        catch (Exception e)
        {
            switchTo(11, true, true);
            return -1;
        }
    }

    @Override
    public long getPosition()
    {
        // Reports 0 instead of querying the player while no prepared source is running.
        if (!running || connecting)
            return 0;

        try
        {
            return player.getCurrentPosition();
        }
        catch (Exception e)
        {
            switchTo(11, true, true);
            return 0;
        }
    }

    @Override
    protected String getStatusText()
    {
        // Gives text such as "720x576" once a size is known, or null before that.
        if (getVideoWidth() > 0 && getVideoHeight() > 0)
            return String.format(Locale.US, "%dx%d", getVideoWidth(), getVideoHeight());
        else
            return null;
    }

    @Override
    public int getSelectedAudioTrack()
    {
        if (player == null)
            return -1;

        // A track picked by selectAudioTrack is reported as is. Otherwise, on API 21+, the player
        // selection is mapped back to its list position, and -1 means unknown.
        if (audioTrackIndex >= 0)
            return audioTrackIndex;

        try
        {
            if (Build.VERSION.SDK_INT >= 21)
            {
                int track = player.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);

                if (trackIds != null)
                {
                    for (int i = 0; i < trackIds.size(); i++)
                        if (trackIds.get(i) == track)
                            return i;
                }
            }
        }
        catch (Exception e)
        {
            Log.e("PlayerNative", "Exception", e);
        }

        return -1;
    }

    /**
     * True once a running source has been prepared.
     */
    @Override
    public boolean isHardwareDecoding()
    {
        return !connecting && running;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent)
    {
        // percent is forwarded unchanged as the payload of code 7.
        notifyListener(7, percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        switchTo(5, false, false);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        switch (what)
        {
            default:
                switchTo(11, true, false);
                break;

            // A dead media server passes true as the last argument, unlike every other error code.
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                switchTo(11, true, true);
                break;
        }

        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
        switch (what)
        {
            // Rendering start is kept for the aspect timing in setDisplayMode, then handled like
            // buffering end.
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                renderStartedAt = System.currentTimeMillis();
                // falls through
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                if (prepared)
                    notifyListener(8, null);
                else if (paused)
                    notifyListener(4, "PAUSE_AFTER_BUFFERING");
                else
                    notifyListener(3, null);

                buffering = false;
                break;

            // Entering buffering also stops the driver aspect from being read until buffering
            // ends.
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                buffering = true;
                notifyListener(6, null);
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // Connecting ends here, which unblocks seeking, pausing, position queries and the driver
        // aspect read.
        connecting = false;
        preparedAt = System.currentTimeMillis();

        if (Build.VERSION.SDK_INT >= 16)
        {
            MediaPlayer.TrackInfo[] info;

            try
            {
                info = mp.getTrackInfo();
            }
            catch (Exception e)
            {
                switchTo(11, true, true);
                return;
            }

            if (info != null)
            {
                // Walks indices 0 to length - 1; the stored ids are those indices, the ones
                // selectTrack and deselectTrack need. Track kinds other than audio and subtitle
                // are skipped.
                for (int i = -1; ++i < info.length;)
                {
                    switch (info[i].getTrackType())
                    {
                        case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
                        case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE:
                            sourceNames.add(info[i].getLanguage());
                            sourceIds.add(i);
                            break;
                        case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO:
                            trackNames.add(info[i].getLanguage());
                            trackIds.add(i);
                            break;
                    }
                }
            }
        }

        String url;
        PlayedUrlStore.PlayedUrlEntry entry;
        boolean matchesSource;

        int track = -1;
        final int delay;

        if (sourceType == 1)
            url = PlayerController.getPlayableUrl(currentChannel);
        else
            url = alternateUrl;

        // Settings are stored per URL under its hash code; a null URL means no stored entry.
        entry = url == null ? null : PlayedUrlStore.getEntry(url.hashCode());

        if (entry != null)
        {
            String value;

            value = entry.deintMode;
            if (value != null)
                for (int i = 0; ++i < PlayerController.DEINT_MODES.length;)
                    if (value.equalsIgnoreCase(PlayerController.DEINT_MODES[i]))
                    {
                        deintIndex = i;
                        break;
                    }

            value = entry.aspectRatio;
            if (value != null)
                for (int i = 0; ++i < PlayerController.ASPECT_MODES.length;)
                    if (value.equalsIgnoreCase(PlayerController.ASPECT_MODES[i]))
                    {
                        aspectIndex = i;
                        break;
                    }

            value = entry.zoom;
            if (value != null)
                for (int i = 0; ++i < PlayerController.ZOOM_MODES.length;)
                    if (value.equalsIgnoreCase(PlayerController.ZOOM_MODES[i]))
                    {
                        zoomIndex = i;
                        break;
                    }

            matchesSource = currentUrl == null || (currentChannel != null && !currentUrl.equals(currentChannel.url)) || (originalUrl != null && !currentUrl.equals(originalUrl));

            // The stored audio track is restored only when this test holds; otherwise track stays
            // -1 and the player default remains.
            track = matchesSource ? entry.audioTrack : -1;
            delay = entry.audioShift;
        }
        else
            delay = 0;

        setDeintIndex(deintIndex);

        // Marks this layout as timed so the driver aspect can be considered or a retry scheduled,
        // and clears the mark afterwards so later layouts are untimed.
        seekStartedAt = preparedAt;
        setDisplayMode(aspectIndex, zoomIndex);
        seekStartedAt = 0;

        try
        {
            mp.start();
        }
        catch (Exception e)
        {
            switchTo(11, true, true);
            return;
        }

        // Track and audio offset are applied after start, and volume is applied once more after
        // both.
        if (track >= 0)
            selectAudioTrack(track);

        if (delay != 0)
            setOffset(delay);

        if (manager != null)
            manager.applyVolume(false);

        notifyListener(2, pendingSwitch ? "RECONNECTING_CHANNEL" : null);

        try
        {
            // Sets prepared like seekPercent does, so onSeekComplete clears it and user seeks wait
            // for the restore seek.
            if (position > 0)
            {
                mp.seekTo(position);
                prepared = true;
                notifyListener(8, null);
            }
        }
        catch (Exception e)
        {
            switchTo(11, true, true);
            return;
        }

        currentUrl = null;

        pendingChannel = currentChannel;
        switchTime = System.currentTimeMillis();

        // A source with no audio track triggers switchTo with 11 when DecoderSelector has a
        // selection and still reports an untried option.
        if (trackNames.size() == 0)
        {
            if (DecoderSelector.hasSelection() && DecoderSelector.hasUntried(true))
                switchTo(11, false, false);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        // Ends the seek-in-progress state set by seekPercent or onPrepared.
        prepared = false;

        if (running)
        {
            if (paused)
                notifyListener(4, "PAUSE_AFTER_SEEKING");
            else
                notifyListener(3, "PLAY_AFTER_SEEKING");
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height)
    {
        Log.i("PlayerNative", "Detected video size " + width + " x " + height);
        // Stores the reported size and lays out again with an untimed pass, which never schedules
        // a retry.
        videoWidth = width;
        videoHeight = height;
        setDisplayMode(aspectIndex, zoomIndex);
    }

    @Override
    public Bitmap getSnapshot()
    {
        // Always null; this player does not supply snapshots.
        return null;
    }
}
