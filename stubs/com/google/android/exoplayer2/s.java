// Stand-in for ExoPlayer 2's Timeline (s in the shrunk build): the stand-in player r plays one
// source as one window that starts at the start of its period.
package com.google.android.exoplayer2;

public final class s {
    // Window
    public static final class a {
        private long positionInFirstPeriodMs = 0;

        public a() {
        }

        public long c() {
            return positionInFirstPeriodMs;
        }
    }

    private final boolean empty;

    s(boolean empty) {
        this.empty = empty;
    }

    // isEmpty
    public boolean a() {
        return empty;
    }

    // getWindow
    public a a(int windowIndex, a window) {
        window.positionInFirstPeriodMs = 0;
        return window;
    }
}
