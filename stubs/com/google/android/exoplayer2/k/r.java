// Stand-in for ExoPlayer 2's TimestampAdjuster (k.r in the shrunk build): only a type here.
package com.google.android.exoplayer2.k;

public final class r {
    public r(long firstSampleTimestampUs) {
    }
}
