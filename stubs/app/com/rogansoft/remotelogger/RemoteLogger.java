// Stand-in for RemoteLogger (com.rogansoft.remotelogger), remote log sending: a log file in the app's files dir, logging on/off in SharedPreferences, sent as text with an ACTION_SEND intent.
package com.rogansoft.remotelogger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public final class RemoteLogger {

    private static final String TAG = "RemoteLogger";
    private static final String LOG_FILE = "remote_log.txt";
    private static final String PREFS_NAME = "RemoteLogger";
    private static final String KEY_LOGGING = "logging";

    private RemoteLogger() {
    }

    /** Turns logging on or off, notes it in the log and returns the new state. */
    public static boolean toggleLogging(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean logging = !prefs.getBoolean(KEY_LOGGING, false);
        prefs.edit().putBoolean(KEY_LOGGING, logging).apply();
        try (FileWriter out = new FileWriter(logFile(context), true)) {
            out.write("Logging " + (logging ? "started" : "stopped") + " " + new Date() + "\n");
        } catch (IOException e) {
            Log.w(TAG, "Cannot write the log", e);
        }
        return logging;
    }

    /** Offers the log's text to a sending app (mail, chat) through the chooser. */
    public static void launchSendLogWithAttachment(Context context) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new FileReader(logFile(context)))) {
            for (String line; (line = in.readLine()) != null; ) {
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot read the log", e);
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, context.getPackageName() + " log")
                .putExtra(Intent.EXTRA_TEXT, text.toString());
        context.startActivity(Intent.createChooser(send, "Send log"));
    }

    public static boolean deleteLog(Context context) {
        return logFile(context).delete();
    }

    private static File logFile(Context context) {
        return new File(context.getFilesDir(), LOG_FILE);
    }
}
