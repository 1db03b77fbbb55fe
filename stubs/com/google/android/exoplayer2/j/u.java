// Stand-in for ExoPlayer 2's UdpDataSource (j.u in the shrunk build): UDP has no user agent.
package com.google.android.exoplayer2.j;

public final class u implements f {
    public u(k bandwidthMeter) {
    }

    @Override
    public String getUserAgent() {
        return null;
    }
}
