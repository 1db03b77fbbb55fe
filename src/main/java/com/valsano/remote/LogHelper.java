/*
 * Static wrappers around android.util.Log that tag each message with the simple class name of the
 * given object, at debug, warning or error level; the object must not be null.
 */
package com.valsano.remote;

import android.util.Log;

public class LogHelper {
    public static void debug(Object object, String message) {
        Log.d(object.getClass().getSimpleName(), message);
    }


    public static void warn(Object object, String message) {
        Log.w(object.getClass().getSimpleName(), message);
    }

    public static void error(Object object, String message) {
        Log.e(object.getClass().getSimpleName(), message);
    }
}
