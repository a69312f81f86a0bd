/*
 * Sends log messages to a custom PLogger when one is installed, otherwise to Android's Log while
 * printLogs is true, and otherwise drops them and returns 0. Each of the five methods makes the
 * same three-way choice in the same order, so a set logger takes priority and printLogs is never
 * read.
 */
package com.selbenex.pexkit;

import android.util.Log;

public class PLog {

    /**
     * Static, so one logger applies to every caller in the process; while it is non-null,
     * printLogs has no effect.
     */
    public static PLogger logger;
    /**
     * Read only while logger is null; setting it to false silences all output.
     */
    public static boolean printLogs = true;

    static public int i(String tag, String message) {
        if (logger != null) {
            return logger.i(tag, message);
        } else if (printLogs) {
            return Log.i(tag, message);
        } else {
            // Nothing was written, so 0 is returned in place of Log's byte count.
            return 0;
        }
    }

    static public int d(String tag, String message) {
        if (logger != null) {
            return logger.d(tag, message);
        } else if (printLogs) {
            return Log.d(tag, message);
        } else {
            return 0;
        }
    }

    static public int e(String tag, String message) {
        if (logger != null) {
            return logger.e(tag, message);
        } else if (printLogs) {
            return Log.e(tag, message);
        } else {
            return 0;
        }
    }

    static public int e(String tag, String message, Throwable throwable) {
        if (logger != null) {
            return logger.e(tag, message, throwable);
        } else if (printLogs) {
            return Log.e(tag, message, throwable);
        } else {
            return 0;
        }
    }

    static public int w(String tag, String message) {
        if (logger != null) {
            return logger.w(tag, message);
        } else if (printLogs) {
            return Log.w(tag, message);
        } else {
            return 0;
        }
    }
}
