package com.valsano.perfectplayer;

import android.util.Log;

/**
 * Stand-in for the app-store update check, which can't be had here: it reports no update.
 */
public class UpdateChecker {
    /** Returns whether an update is available: never, here. */
    public static boolean check() {
        Log.i("UpdateChecker", "Update check stand-in: no update");
        return false;
    }
}
