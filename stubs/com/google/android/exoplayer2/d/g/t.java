// Stand-in for ExoPlayer 2's TsExtractor (d.g.t in the shrunk build): only a type here.
package com.google.android.exoplayer2.d.g;

public final class t implements com.google.android.exoplayer2.d.f_2 {
    public t(int mode, com.google.android.exoplayer2.k.r timestampAdjuster, e payloadReaderFactory) {
    }
}
