// Stand-in for ExoPlayer 2's DataSource (j.f in the shrunk build) and its Factory (a): here it
// only tells the stand-in player r which user agent to fetch with.
package com.google.android.exoplayer2.j;

public interface f {
    interface a {
        f a();
    }

    /**
     * The User-Agent header to send, or null for none.
     */
    String getUserAgent();
}
