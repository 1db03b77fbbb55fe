// Stand-in for ExoPlayer 2's TrackGroup (g.l in the shrunk build): the formats of one track.
package com.google.android.exoplayer2.g;

import com.google.android.exoplayer2.i_2;

public final class l {
    public final int a_4;       // length
    private final i_2[] formats;

    public l(i_2... formats) {
        this.formats = formats;
        a_4 = formats.length;
    }

    public i_2 a(int index) {
        return formats[index];
    }
}
