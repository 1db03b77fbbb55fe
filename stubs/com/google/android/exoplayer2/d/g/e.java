// Stand-in for ExoPlayer 2's DefaultTsPayloadReaderFactory (d.g.e in the shrunk build): only a
// type here.
package com.google.android.exoplayer2.d.g;

import java.util.List;

public final class e {
    public e(int flags, List<com.google.android.exoplayer2.i_2> closedCaptionFormats) {
    }
}
