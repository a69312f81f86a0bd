package com.vellenia.vge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test support: runs the app as the device would, against the replacement server. */
public final class AppHost {

    private AppHost() {
    }

    public static void startServer() {
        localserver.ReplacementServer.start();
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Starts the activity an intent names, through its whole create-resume cycle. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts each activity the app asked for, until it asks for none within the timeout; returns the last one. */
    public static Activity follow(Activity current, long timeoutMs) {
        while (true) {
            Intent next = nextStarted(timeoutMs);
            if (next == null) {
                return current;
            }
            if (next.getComponent() != null) {
                current = start(next);
            }
        }
    }

    /** Launches the manifest's launcher activity and follows it to the screen it leads to. */
    public static Activity launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppUtil.ALL_APP_PERMISSIONS);
        return follow(start(new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), VGEActivity.class.getName())), 5000);
    }

    /** The activity's name and the texts a person sees on it. */
    public static String describe(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return activity.getClass().getSimpleName() + ": " + String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Drops the app's process-wide model so that the next test's application builds its own. Answers to requests
     * the last screens sent come in first, so that their callbacks run on this test's app, not the next one's.
     */
    public static void reset() throws Exception {
        waitFor(() -> false, 300);
        Field instance = AppMVC.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Like waitFor, but moves the main looper's clock on as it goes, so delayed posts run too. */
    public static boolean settle(BooleanSupplier condition, long timeoutMs) {
        return waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return condition.getAsBoolean();
        }, timeoutMs);
    }

    /** The screen comes back to the front, as when a screen it started finishes (pause, then resume; 1 s passes). */
    public static void backTo(Activity screen) {
        android.app.Instrumentation instrumentation = new android.app.Instrumentation();
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnResume(screen);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** The next activity the app asks for within the timeout, or null. */
    public static Intent nextStarted(long timeoutMs) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, timeoutMs);
        return next[0];
    }
}
