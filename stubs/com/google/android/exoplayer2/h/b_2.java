// Stand-in for ExoPlayer 2's Cue (h.b_2 in the shrunk build): one subtitle text.
package com.google.android.exoplayer2.h;

public final class b_2 {
    public final CharSequence a;    // text

    public b_2(CharSequence text) {
        a = text;
    }
}
