// Stand-in for ijkplayer's IjkTrackInfo (not the library): one track of the stand-in
// IjkMediaPlayer, read from android.media.MediaPlayer's track list.
package tv.danmaku.ijk.media.player.misc;

import android.media.MediaFormat;
import android.media.MediaPlayer;

public class IjkTrackInfo implements ITrackInfo {
    private final MediaPlayer.TrackInfo info;

    public IjkTrackInfo(MediaPlayer.TrackInfo info) {
        this.info = info;
    }

    @Override
    public int getTrackType() {
        return info.getTrackType();
    }

    @Override
    public String getLanguage() {
        return info.getLanguage();
    }

    /**
     * The track's type and language, and its format's MIME type when the platform gives one.
     */
    @Override
    public String getInfoInline() {
        // ijkplayer's reports codec, resolution, bitrate or sample rate from stream metadata
        // instead.
        String[] types = { "UNKNOWN", "VIDEO", "AUDIO", "TIMEDTEXT", "SUBTITLE", "METADATA" };
        int type = getTrackType();
        StringBuilder b = new StringBuilder(type >= 0 && type < types.length ? types[type] : types[0]);
        b.append(", ").append(getLanguage());
        MediaFormat format = info.getFormat();
        if (format != null && format.getString(MediaFormat.KEY_MIME) != null)
            b.append(", ").append(format.getString(MediaFormat.KEY_MIME));
        return b.toString();
    }
}
