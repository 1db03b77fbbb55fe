// Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player, as forked with
// setVolumeBoost, setDeint and setAudioShift), which no registry here serves: only the members
// IjkPlayer calls. It is not the ffmpeg player and renders nothing itself: it plays through
// android.media.MediaPlayer and hands that player's callbacks on under ijkplayer's names. Of the
// options only the format "user-agent" acts (as the User-Agent header); the others tune ffmpeg and
// are kept until reset. There is no deinterlacer or audio delay here, and the platform asks no
// codec selector: setDeint and setAudioShift do nothing, and the listener is never called.
package tv.danmaku.ijk.media.player;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    public interface OnMediaCodecSelectListener {
        String onMediaCodecSelect(IMediaPlayer mp, String mimeType, int profile, int level);
    }

    /**
     * Answers with the platform's first decoder for the MIME type, or null when it has none.
     */
    public static class DefaultMediaCodecSelector implements OnMediaCodecSelectListener {
        @Override
        public String onMediaCodecSelect(IMediaPlayer mp, String mimeType, int profile, int level) {
            // Profile and level are ignored, and the first decoder listed for the MIME type wins.
            // ijkplayer's own default selector instead ranks the candidate decoders and picks the
            // best one.
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos())
                if (!info.isEncoder())
                    for (String type : info.getSupportedTypes())
                        if (type.equalsIgnoreCase(mimeType))
                            return info.getName();
            return null;
        }
    }

    private final MediaPlayer player = new MediaPlayer();
    private final Map<String, Object> options = new HashMap<>();
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnBufferingUpdateListener bufferingListener;
    private OnSeekCompleteListener seekListener;
    private OnVideoSizeChangedListener sizeListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    private OnTimedTextListener textListener;
    private float volume = 1f;
    private float boost = 1f;

    public IjkMediaPlayer() {
        player.setOnPreparedListener(mp -> {
            if (preparedListener != null) preparedListener.onPrepared(this);
        });
        player.setOnCompletionListener(mp -> {
            if (completionListener != null) completionListener.onCompletion(this);
        });
        player.setOnBufferingUpdateListener((mp, percent) -> {
            if (bufferingListener != null) bufferingListener.onBufferingUpdate(this, percent);
        });
        player.setOnSeekCompleteListener(mp -> {
            if (seekListener != null) seekListener.onSeekComplete(this);
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> {
            // The sample aspect ratio is always passed on as 1:1 here, whereas ijkplayer hands on
            // the stream's own ratio.
            if (sizeListener != null) sizeListener.onVideoSizeChanged(this, width, height, 1, 1);
        });
        player.setOnErrorListener((mp, what, extra) ->
                errorListener != null && errorListener.onError(this, what, extra));
        player.setOnInfoListener((mp, what, extra) ->
                infoListener != null && infoListener.onInfo(this, what, extra));
        player.setOnTimedTextListener((mp, text) -> {
            if (textListener != null) textListener.onTimedText(this, text == null ? null : new IjkTimedText(text.getText()));
        });
    }

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setDataSource(String path) throws IOException {
        Object userAgent = options.get(OPT_CATEGORY_FORMAT + ":user-agent");
        if (userAgent == null) {
            player.setDataSource(path);
        } else {
            Map<String, String> headers = new HashMap<>();
            headers.put("User-Agent", userAgent.toString());
            player.setDataSource(path, headers);
        }
    }

    public void prepareAsync() {
        player.prepareAsync();
    }

    @Override
    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        player.stop();
    }

    public void reset() {
        player.reset();
        options.clear();
    }

    public void release() {
        player.release();
    }

    @Override
    public void seekTo(long msec) {
        // The position is narrowed to int because MediaPlayer takes int milliseconds, so a value
        // beyond Integer.MAX_VALUE keeps only its low 32 bits. ijkplayer passes the long on
        // unchanged.
        player.seekTo((int) msec);
    }

    public long getDuration() {
        return player.getDuration();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    // MediaPlayer reports the size to show, so its pixels count as square
    public int getVideoSarNum() {
        return player.getVideoWidth() > 0 ? 1 : 0;
    }

    public int getVideoSarDen() {
        return player.getVideoHeight() > 0 ? 1 : 0;
    }

    public void setDisplay(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        player.setScreenOnWhilePlaying(screenOn);
    }

    public void setAudioStreamType(int streamType) {
        player.setAudioStreamType(streamType);
    }

    public void setVolume(float left, float right) {
        volume = left;
        player.setVolume(Math.min(1f, left * boost), Math.min(1f, right * boost));
    }

    public void setVolumeBoost(float level) {
        boost = level;
        setVolume(volume, volume);
    }

    public void setDeint(boolean enabled) {
    }

    public void setAudioShift(int ms) {
    }

    @Override
    public IjkTrackInfo[] getTrackInfo() {
        MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
        IjkTrackInfo[] result = new IjkTrackInfo[tracks == null ? 0 : tracks.length];
        for (int i = 0; i < result.length; i++)
            result[i] = new IjkTrackInfo(tracks[i]);
        return result;
    }

    public int getSelectedTrack(int trackType) {
        return player.getSelectedTrack(trackType);
    }

    public void selectTrack(int track) {
        player.selectTrack(track);
    }

    public void deselectTrack(int track) {
        player.deselectTrack(track);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        seekListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        sizeListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnTimedTextListener(OnTimedTextListener listener) {
        textListener = listener;
    }

    public void setOnMediaCodecSelectListener(OnMediaCodecSelectListener listener) {
    }
}
