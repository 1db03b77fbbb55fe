package com.valsano.perfectplayer.ads;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows nothing.
 */
public class AdService {
    public static void load(Activity activity) {
        Log.i("AdService", "Ad service stand-in: no ad shown");
    }
}
