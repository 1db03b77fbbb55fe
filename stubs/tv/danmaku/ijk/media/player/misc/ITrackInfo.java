// Stand-in for ijkplayer's ITrackInfo (not the library): the track types (the same numbers as
// android.media.MediaPlayer.TrackInfo's) and what IjkPlayer reads of a track.
package tv.danmaku.ijk.media.player.misc;

public interface ITrackInfo {
    int MEDIA_TRACK_TYPE_UNKNOWN = 0;
    int MEDIA_TRACK_TYPE_VIDEO = 1;
    int MEDIA_TRACK_TYPE_AUDIO = 2;
    int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;
    /**
     * ijkplayer also has METADATA = 5.
     */
    int MEDIA_TRACK_TYPE_SUBTITLE = 4;

    int getTrackType();

    String getLanguage();

    String getInfoInline();
}
