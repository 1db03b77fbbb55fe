package com.valsano.perfectplayer.custom;

import android.text.TextUtils;

import com.valsano.perfectplayer.MainActivity;

/**
 * A playlist as the settings give it ("pref_key_playlist_N" = "url;format;name;vod"), or the
 * data server's playlist.
 */
public class PlaylistInfo {
    /** N of pref_key_playlist_N; 0 for the data server's playlist. */
    public int position;
    /** Base of its private file names: "playlistN". */
    public String fileBaseName;
    public String charsetName;
    public String name;
    public String sourceUrl;
    public String logo;
    /** 1 M3U, 2 XSPF. */
    public int format = 1;
    /** Marked VOD: its channels go to the VOD window. */
    public boolean isVod;
    public boolean isLoaded;

    /**
     * The downloaded playlist's private file: the bare name with true, its full path with false.
     */
    public String getFileName(boolean bare) {
        // Format 2 gives ".xspf" and any other value ".m3u", e.g. "playlist3" with format 1 gives
        // "playlist3.m3u".
        return privateFile(fileBaseName + (format == 2 ? ".xspf" : ".m3u"), bare);
    }

    /**
     * The playlist's logo file in private storage: the bare name with true, its full path with
     * false.
     */
    public String getLogoFileName(boolean bare) {
        // E.g. "playlist3" with logo "a.png" gives "playlist3_a.png".
        return privateFile(fileBaseName + "_" + logo, bare);
    }

    private static String privateFile(String name, boolean bare) {
        return bare ? name : MainActivity.appContext.getFileStreamPath(name).getPath();
    }

    /**
     * Counts the playlists set in the settings, stopping at the given limit.
     */
    public static int countPlaylists(int limit) {
        int count = 0;
        // Stops at the first missing or empty entry: with playlists 1 and 3 set, this returns 1.
        while (count < limit && !TextUtils.isEmpty(
                MainActivity.preferences.getString("pref_key_playlist_" + (count + 1), null)))
            count++;
        return count;
    }
}
