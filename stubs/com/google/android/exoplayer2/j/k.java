// Stand-in for ExoPlayer 2's DefaultBandwidthMeter (j.k in the shrunk build): only a type here,
// since android.media.MediaPlayer measures on its own.
package com.google.android.exoplayer2.j;

public final class k {
}
