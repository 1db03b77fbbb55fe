// Stand-in for ExoPlayer 2's DashMediaSource (g.b.c in the shrunk build): the manifest's URI,
// fetched with the manifest data source factory; the chunk source is not used by the stand-in
// player r.
package com.google.android.exoplayer2.g.b;

import android.net.Uri;
import android.os.Handler;

public final class c extends com.google.android.exoplayer2.g.h {
    public c(Uri uri, com.google.android.exoplayer2.j.f.a manifestDataSourceFactory, f.a chunkSourceFactory,
            Handler eventHandler, Object eventListener) {
        super(uri, manifestDataSourceFactory);
    }
}
