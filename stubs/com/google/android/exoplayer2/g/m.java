// Stand-in for ExoPlayer 2's TrackGroupArray (g.m in the shrunk build).
package com.google.android.exoplayer2.g;

public final class m {
    public final int b;         // length
    private final l[] groups;

    public m(l... groups) {
        this.groups = groups;
        b = groups.length;
    }

    public l a(int index) {
        return groups[index];
    }
}
