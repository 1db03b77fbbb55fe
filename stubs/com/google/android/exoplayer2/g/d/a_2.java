// Stand-in for ExoPlayer 2's DefaultSsChunkSource (g.d.a_2 in the shrunk build): only its
// Factory (a), as a type.
package com.google.android.exoplayer2.g.d;

public final class a_2 {
    public static final class a {
        public a(com.google.android.exoplayer2.j.f.a dataSourceFactory) {
        }
    }
}
