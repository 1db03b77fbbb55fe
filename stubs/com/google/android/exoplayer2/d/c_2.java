// Stand-in for ExoPlayer 2's DefaultExtractorsFactory (d.c_2 in the shrunk build): of the default
// extractors, only the transport stream one that ExoPlayerEngine swaps for its own.
package com.google.android.exoplayer2.d;

import java.util.Collections;

public final class c_2 implements i {
    @Override
    public f_2[] a() {
        return new f_2[] { new com.google.android.exoplayer2.d.g.t(0, new com.google.android.exoplayer2.k.r(0),
                new com.google.android.exoplayer2.d.g.e(0, Collections.<com.google.android.exoplayer2.i_2>emptyList())) };
    }
}
