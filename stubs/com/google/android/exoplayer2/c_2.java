// Stand-in for ExoPlayer 2's DefaultLoadControl (c_2 in the shrunk build): the stand-in player r
// leaves buffering to android.media.MediaPlayer, so there is nothing to control.
package com.google.android.exoplayer2;

public final class c_2 {
}
