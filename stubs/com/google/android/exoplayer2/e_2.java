// Stand-in for ExoPlayer 2's ExoPlayer (e_2 in the shrunk build ExoPlayerEngine imports), which no
// registry here serves: only its EventListener (a), which the stand-in player r calls.
package com.google.android.exoplayer2;

public interface e_2 {
    interface a {
        // position discontinuity
        void a();

        // player error
        void a(d_2 error);

        // tracks changed: the groups, and the selection of each renderer
        void a(com.google.android.exoplayer2.g.m groups, com.google.android.exoplayer2.i.g selections);

        // timeline changed
        void a(s timeline, Object manifest);

        // loading changed
        void a(boolean loading);

        // state: 1 idle, 2 buffering, 3 ready, 4 ended
        void a(boolean playWhenReady, int state);
    }
}
