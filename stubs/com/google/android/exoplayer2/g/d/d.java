// Stand-in for ExoPlayer 2's SsMediaSource (g.d.d in the shrunk build): the manifest's URI,
// fetched with the manifest data source factory; the chunk source is not used by the stand-in
// player r.
package com.google.android.exoplayer2.g.d;

import android.net.Uri;
import android.os.Handler;

public final class d extends com.google.android.exoplayer2.g.h {
    public d(Uri uri, com.google.android.exoplayer2.j.f.a manifestDataSourceFactory, a_2.a chunkSourceFactory,
            Handler eventHandler, Object eventListener) {
        super(uri, manifestDataSourceFactory);
    }
}
