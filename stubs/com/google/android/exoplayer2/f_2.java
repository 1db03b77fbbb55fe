// Stand-in for ExoPlayer 2's ExoPlayerFactory (f_2 in the shrunk build): makes the stand-in
// player r.
package com.google.android.exoplayer2;

import android.content.Context;

public final class f_2 {
    public static r a(Context context, com.google.android.exoplayer2.i.e trackSelector, c_2 loadControl) {
        // loadControl is ignored here; ExoPlayerFactory passes it to the player.
        return new r(context, trackSelector);
    }
}
