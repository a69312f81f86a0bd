/*
 * Runs JavaScript callbacks on java.util.Timer threads, one Timer per task, in the manner of
 * setInterval, setTimeout and clearInterval. Each scheduling call parses the delay in milliseconds
 * from a string and creates a Task with the next id from a shared counter. It registers the task
 * in intervalsMap under that id and returns the id. Each run with a Function callback enters a
 * Rhino Context and calls the callback with a new standard scope as both scope and this. A
 * RuntimeException from the callback is logged and does not end the thread.
 */
package com.lanvenix.time;

import android.os.Looper;

import com.lanvenix.logging.VLog;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class TimerManager {

    /**
     * Shared by both scheduling methods, so interval and timeout ids come from one counter and
     * clearInterval can look up either kind.
     */
    public static HashMap<Integer, TimerTask> intervalsMap = new HashMap<Integer, TimerTask>();
    private static int taskId = 0;


    private static final String TAG = "TimeManager";

    public static int getTaskID() {
        // Post-increment, so the first task gets id 0 and the next gets 1.
        return taskId++;
    }

    public static int setInterval(final Scriptable callback, String timeout) {

        VLog.d(TAG, "Set timer and start it");
        // Long.valueOf throws NumberFormatException for a non-numeric timeout; "1000" runs the
        // callback at once and then every 1000 ms, because the first delay is 0.
        long LOOP_TIME = Long.valueOf(timeout);

        class Task extends TimerTask {
            private int id;
            private Scriptable callback;
            private Timer timer;

            public Task(Scriptable callback) {
                this.callback = callback;
                this.id = getTaskID();
            }

            public int getId() {
                return id;
            }

            // Clearing the interval also ends its timer's thread.
            public boolean cancel() {
                timer.cancel();
                return super.cancel();
            }

            public void run() {
                if (!(this.callback instanceof Function)) {
                    VLog.d(TAG, "f is undefined or not a function.");
                    return;
                }


                Object[] arguments = {};
                Function f = (Function) this.callback;
                try {
                    Context cx = Context.enter();
                    Scriptable scope = cx.initStandardObjects();
                    f.call(cx, scope, scope, arguments);

                } catch (RuntimeException e) {
                    // A failing callback must not end the timer thread.
                    VLog.e(TAG, "Interval callback failed", e);
                } finally {
                    Context.exit();
                }

            }
        }
        Timer timer = new Timer();
        Task t = new Task(callback);
        // timer is assigned before the task enters intervalsMap, so any clearInterval that finds
        // the task also finds its timer for the cancel override.
        t.timer = timer;
        intervalsMap.put(t.getId(), t);
        // Fixed-rate scheduling keeps the start times on a 0, period, 2×period grid and catches up
        // after a late run; a period of zero or less makes the Timer throw
        // IllegalArgumentException.
        timer.scheduleAtFixedRate(t, 0, LOOP_TIME);
        VLog.d(TAG, "SetInterval : return id " + t.getId());
        return t.getId();

    }

    public static void clearInterval(String intervalId) {
        VLog.d(TAG, "CLEAR INTERVAL");
        // Integer.valueOf throws NumberFormatException on a non-numeric id. Interval tasks also
        // stop their Timer through their cancel override, while timeout tasks have no override, so
        // only the task itself is cancelled.
        TimerTask tt = intervalsMap.get(Integer.valueOf(intervalId));
        // An id that was never handed out is ignored.
        if (tt != null) tt.cancel();


    }

    public static int setTimeout(final Scriptable callback, String timeout) {

        VLog.d(TAG, "Set timer and start it");
        long LOOP_TIME = Long.valueOf(timeout);

        class Task extends TimerTask {
            private int id;
            private Scriptable callback;
            private Timer timer;

            public Task(Scriptable callback) {
                this.callback = callback;
                this.id = getTaskID();
            }

            public int getId() {
                return id;
            }

            public void run() {
                if (!(this.callback instanceof Function)) {
                    VLog.d(TAG, "f is undefined or not a function.");
                    return;
                }

                // Gives this timer thread a Looper for callbacks that need one; Looper.prepare
                // throws if called twice on a thread, and this task runs only once, on its own
                // Timer's thread.
                Looper.prepare();
                Object[] arguments = {};
                Function f = (Function) this.callback;
                try {
                    Context cx = Context.enter();
                    Scriptable scope = cx.initStandardObjects();
                    f.call(cx, scope, scope, arguments);

                } catch (RuntimeException e) {
                    // A failing callback must not end the timer thread.
                    VLog.e(TAG, "Timeout callback failed", e);
                } finally {
                    Context.exit();
                    // The task runs once, so its timer's thread ends with it.
                    timer.cancel();
                }

            }
        }
        Timer timer = new Timer();
        Task t = new Task(callback);
        t.timer = timer;
        intervalsMap.put(t.getId(), t);
        // Runs the task once after the delay in milliseconds; a negative delay makes schedule
        // throw IllegalArgumentException.
        timer.schedule(t, LOOP_TIME);
        VLog.d(TAG, "SetInterval : return id " + t.getId());
        return t.getId();

    }


}
