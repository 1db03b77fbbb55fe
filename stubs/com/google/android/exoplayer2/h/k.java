// Stand-in for ExoPlayer 2's TextRenderer (h.k in the shrunk build): only its Output (a), to
// which the stand-in player r hands the subtitle texts.
package com.google.android.exoplayer2.h;

import java.util.List;

public final class k {
    public interface a {
        void a(List<b_2> cues);
    }
}
