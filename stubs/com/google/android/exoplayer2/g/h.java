// Stand-in for ExoPlayer 2's MediaSource (g.h in the shrunk build): the URI to play and the data
// source factory that says how to fetch it, which the stand-in player r hands to
// android.media.MediaPlayer.
package com.google.android.exoplayer2.g;

import android.net.Uri;

/**
 * This is an abstract class holding a URI and a data source factory; ExoPlayer's MediaSource is an
 * interface with no URI getter.
 */
public abstract class h {
    private final Uri uri;
    private final com.google.android.exoplayer2.j.f.a dataSourceFactory;

    protected h(Uri uri, com.google.android.exoplayer2.j.f.a dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    public Uri getUri() {
        return uri;
    }

    public com.google.android.exoplayer2.j.f.a getDataSourceFactory() {
        return dataSourceFactory;
    }
}
