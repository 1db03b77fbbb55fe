// Stand-in for ExoPlayer 2's ExoPlaybackException (d_2 in the shrunk build): the error the
// stand-in player r reports to its listeners.
package com.google.android.exoplayer2;

public final class d_2 extends Exception {
    public d_2(String message, Throwable cause) {
        super(message, cause);
    }
}
