// Stand-in for ExoPlayer 2's Format (i_2 in the shrunk build): what the stand-in player r knows of
// a track; -1 where it is not known.
package com.google.android.exoplayer2;

public final class i_2 {
    public final int b;         // bitrate
    public final String f;      // sample MIME type
    public final int j;         // width
    public final int k;         // height
    public final int q;         // channel count
    public final int r;         // sample rate
    public final String x;      // language

    public i_2(String mimeType, int width, int height, String language) {
        b = -1;
        f = mimeType;
        j = width;
        k = height;
        q = -1;
        r = -1;
        x = language;
    }
}
