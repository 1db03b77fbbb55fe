// Stand-in for ExoPlayer 2's DefaultDataSource (j.l in the shrunk build): fetches with the given
// user agent.
package com.google.android.exoplayer2.j;

import android.content.Context;

public final class l implements f {
    private final String userAgent;

    /**
     * The context, bandwidth meter and cross-protocol redirect flag are ignored here, and nothing
     * is read.
     */
    public l(Context context, k bandwidthMeter, String userAgent, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
    }

    @Override
    public String getUserAgent() {
        return userAgent;
    }
}
