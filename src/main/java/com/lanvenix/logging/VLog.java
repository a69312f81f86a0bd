package com.lanvenix.logging;

import android.util.Log;

/**
 * App logging front. Each method forwards to android.util.Log and returns its result; it needs no
 * Context, so it works before the application exists.
 */
public final class VLog {

    private VLog() {
    }

    public static int d(String tag, String message) {
        return Log.d(tag, message);
    }

    public static int i(String tag, String message) {
        return Log.i(tag, message);
    }

    public static int w(String tag, String message) {
        return Log.w(tag, message);
    }

    public static int e(String tag, String message) {
        return Log.e(tag, message);
    }

    public static int e(String tag, String message, Throwable throwable) {
        return Log.e(tag, message, throwable);
    }
}
