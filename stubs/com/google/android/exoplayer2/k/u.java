// Stand-in for ExoPlayer 2's Util (k.u in the shrunk build): the content type of a file name.
package com.google.android.exoplayer2.k;

import java.util.Locale;

public final class u {
    // inferContentType: 0 DASH, 1 SmoothStreaming, 2 HLS, 3 other
    public static int i(String fileName) {
        String name = fileName.toLowerCase(Locale.US);
        if (name.endsWith(".mpd"))
            return 0;
        if (name.endsWith(".ism") || name.endsWith(".isml"))
            return 1;
        if (name.endsWith(".m3u8"))
            return 2;
        return 3;
    }
}
