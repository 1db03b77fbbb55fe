// Stand-in for ExoPlayer 2's HlsMediaSource (g.c.h in the shrunk build): the playlist's URI.
package com.google.android.exoplayer2.g.c;

import android.net.Uri;
import android.os.Handler;

public final class h extends com.google.android.exoplayer2.g.h {
    public h(Uri uri, com.google.android.exoplayer2.j.f.a dataSourceFactory, Handler eventHandler, Object eventListener) {
        super(uri, dataSourceFactory);
    }
}
