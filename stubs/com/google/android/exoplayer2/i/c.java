// Stand-in for ExoPlayer 2's DefaultTrackSelector (i.c in the shrunk build).
package com.google.android.exoplayer2.i;

public final class c extends e {
    /**
     * The factory is ignored here; ExoPlayer's DefaultTrackSelector uses it to build the
     * selections it makes.
     */
    public c(f.a trackSelectionFactory) {
    }
}
