// Stand-in for ExoPlayer 2's Extractor (d.f_2 in the shrunk build): only a type here, since the
// stand-in player r leaves demuxing to android.media.MediaPlayer.
package com.google.android.exoplayer2.d;

public interface f_2 {
}
