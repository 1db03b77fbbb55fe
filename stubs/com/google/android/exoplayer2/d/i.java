// Stand-in for ExoPlayer 2's ExtractorsFactory (d.i in the shrunk build).
package com.google.android.exoplayer2.d;

public interface i {
    f_2[] a();
}
