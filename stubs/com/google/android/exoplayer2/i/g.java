// Stand-in for ExoPlayer 2's TrackSelectionArray (i.g in the shrunk build): each renderer's
// selection, null where it plays nothing.
package com.google.android.exoplayer2.i;

public final class g {
    private final f[] selections;

    public g(f... selections) {
        this.selections = selections;
    }

    public f a(int index) {
        return selections[index];
    }
}
