/*
 * Robolectric tests of where a launch lands, depending on what the app has stored. The local
 * server is started once for the class, and AppHost is reset after every test. A fresh install
 * opens the register screen with only the video login button shown, fills two number lists into
 * storage and logs no "JS error". The video-registered flag sends the launch to the meetings tab.
 * Starting MainTab directly, without a "tab" extra, opens the register screen.
 */
package com.vellenia.vge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.lanvenix.mvc.Storage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Runs once for the whole class, so every test shares the same server.
     */
    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    @After
    public void reset() throws Exception {
        AppHost.reset();
    }

    @Test
    public void freshInstallOpensFrontPageWithVideoLoginOnly() {
        Activity screen = AppHost.launch();
        // MainTab hosts the tab screens, and getCurrentActivity is the one on show.
        Activity tab = ((MainTab) screen).getCurrentActivity();
        assertTrue(tab instanceof RegisterMainActivity);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.registerScreenVideoLoginVGEButton).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.registerSreenLoginVGEButton).getVisibility());
        Storage storage = new Storage(RuntimeEnvironment.getApplication());
        // The two stored lists are filled after launch, not during it, so this polls for up to
        // 5000 ms instead of reading once.
        assertTrue(AppHost.waitFor(() -> storage.getString("VGE.calendarScanAccessNumbers") != null
                && storage.getString("VGE.ciscoDialInNumbers") != null, 5000));
        // Fails on any captured log message containing "JS error"; messages that are null are
        // skipped.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains("JS error")));
    }

    @Test
    public void registeredVideoUserOpensMeetingsTab() {
        // Written before launch, because launch reads the flag to choose the meetings tab.
        new Storage(RuntimeEnvironment.getApplication()).setBoolean("User.isVidRegistered", true);
        Activity screen = AppHost.launch();
        assertNotNull(screen);
        assertTrue(((MainTab) screen).getCurrentActivity() instanceof MeetingsActivity);
    }

    @Test
    public void tabHostWithoutExtrasOpensFrontPage() {
        // No "tab" extra here; other tests pass one (for example "tab" 1) to choose a tab.
        Intent plain = new Intent(RuntimeEnvironment.getApplication(), MainTab.class);
        assertTrue(((MainTab) AppHost.start(plain)).getCurrentActivity() instanceof RegisterMainActivity);
        // A dial action with no extras still opens the register screen, so the action alone does
        // not change the choice.
        Intent dial = new Intent(Intent.ACTION_DIAL).setClass(RuntimeEnvironment.getApplication(), MainTab.class);
        assertTrue(((MainTab) AppHost.start(dial)).getCurrentActivity() instanceof RegisterMainActivity);
    }
}
