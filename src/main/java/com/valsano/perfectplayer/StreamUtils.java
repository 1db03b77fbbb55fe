/*
 * Builds catch-up (archive) URLs for channels: detectArchiveProvider recognises supported services
 * by the stream host or the playlist source, and applyUtcTimestamp uses that code to set a
 * channel's archive URL and start time, which clearUtcTimestamp resets.
 */
package com.valsano.perfectplayer;

import android.text.TextUtils;

import com.valsano.perfectplayer.custom.Channel;

public class StreamUtils {
    private static final String archiveHosts[] = {
            "edem.tv",
            "iptvbot.biz",
            "iptvbot.net",
            "iptvbot.ru",
            "iptvspy.me",
            "iptvspy.net",
            "iptvspy.ru",
            "iptvzone.me",
            "iptvzone.net",
            "iptvzone.ru",
            "ottclub.mobi",
            "ottclub.ru",
            "ottv.biz",
            "ottv.info"
    };

    public static int detectArchiveProvider(Channel ch) {
        int result = 0;

        if (ch != null && !ch.isLocal && !TextUtils.isEmpty(ch.url)) {
            String url = ch.url.toLowerCase();

            // known hosts
            for (String host : archiveHosts) {
                if (url.indexOf(host) > 0) {
                    return 1;
                }
            }

            // known playlist sources
            if (ch.playlist != null && ch.playlist.sourceUrl != null) {
                if (ch.playlist.sourceUrl.toLowerCase().contains("edem")) {
                    return 1;
                }
            }
        }
        return result;
    }

    public static boolean applyUtcTimestamp(Channel ch, int provider, long timestamp) {
        boolean result = false;

        if (ch != null && !ch.isLocal && !TextUtils.isEmpty(ch.url)) {
            long currentUtcMillis = System.currentTimeMillis();
            // Only past instants can be replayed, so a present or future timestamp leaves the
            // channel untouched and returns false.
            if (timestamp < currentUtcMillis) {
                // 0 asks for detection; a caller may pass a known code to skip it.
                if (provider == 0) {
                    provider = detectArchiveProvider(ch);
                }

                switch (provider) {
                    case 1:
                        // Both values are whole seconds: a timestamp of 90500 ms gives utc=90, and
                        // lutc is the current time in seconds.
                        ch.archiveUrl = ch.url + "?utc=" + (timestamp / 1000) + "&lutc=" + (currentUtcMillis / 1000);
                        ch.archiveStart = timestamp;
                        result = true;
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }

    public static void clearUtcTimestamp(Channel ch) {
        if (ch != null) {
            ch.archiveUrl = null;
            ch.archiveStart = 0;
        }
    }
}
