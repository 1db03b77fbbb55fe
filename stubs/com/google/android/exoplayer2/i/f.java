// Stand-in for ExoPlayer 2's TrackSelection (i.f in the shrunk build): the group a renderer plays,
// and the Factory (a) type.
package com.google.android.exoplayer2.i;

public interface f {
    interface a {
    }

    // getTrackGroup
    com.google.android.exoplayer2.g.l d();
}
