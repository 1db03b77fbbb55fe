// Stand-in for ExoPlayer 2's ExtractorMediaSource (g.f in the shrunk build): a plain file or
// stream; the extractors and the event listener are not used by the stand-in player r.
package com.google.android.exoplayer2.g;

import android.net.Uri;
import android.os.Handler;

public final class f extends h {
    public f(Uri uri, com.google.android.exoplayer2.j.f.a dataSourceFactory,
            com.google.android.exoplayer2.d.i extractorsFactory, Handler eventHandler, Object eventListener) {
        super(uri, dataSourceFactory);
    }
}
