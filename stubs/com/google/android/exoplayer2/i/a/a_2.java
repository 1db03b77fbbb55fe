// Stand-in for ExoPlayer 2's AdaptiveTrackSelection.Factory (i.a.a_2 in the shrunk build): only a
// type here, since android.media.MediaPlayer adapts on its own.
package com.google.android.exoplayer2.i.a;

public final class a_2 implements com.google.android.exoplayer2.i.f.a {
    public a_2(com.google.android.exoplayer2.j.k bandwidthMeter) {
    }
}
