// Stand-in for ExoPlayer 2's DefaultHttpDataSourceFactory (j.n in the shrunk build): HTTP data
// sources with the given user agent.
package com.google.android.exoplayer2.j;

public final class n implements f.a {
    private final String userAgent;

    /**
     * The bandwidth meter is ignored here; ExoPlayer's factory passes it to each HTTP data source
     * it creates.
     */
    public n(String userAgent, k bandwidthMeter) {
        this.userAgent = userAgent;
    }

    @Override
    public f a() {
        return new f() {
            @Override
            public String getUserAgent() {
                return userAgent;
            }
        };
    }
}
