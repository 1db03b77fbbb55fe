// Stand-in for ExoPlayer 2's DefaultDashChunkSource (g.b.f in the shrunk build): only its
// Factory (a), as a type.
package com.google.android.exoplayer2.g.b;

public final class f {
    public static final class a {
        public a(com.google.android.exoplayer2.j.f.a dataSourceFactory) {
        }
    }
}
