/*
 * Robolectric tests for the help tab, the front page's help and privacy links, and the logging
 * items in the options menu. Pages are checked by reading the asset file behind each web view's
 * last loaded URL, since the shadow WebView only records what was loaded. helpTab reaches the help
 * tab through the meetings tab's menu and waits for its logging item, and sentLog pulls the log
 * text out of the share chooser the app starts.
 */
package com.vellenia.vge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;

import com.lanvenix.mvc.Storage;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Help and about pages, privacy policy, log sending from the menu. */
@RunWith(RobolectricTestRunner.class)
public class HelpAndLogJobsTest {

    /**
     * Runs once before any test in the class, so all tests share the server AppHost starts.
     */
    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    /**
     * Runs after each test so logging state and stored flags do not carry into the next test.
     */
    @After
    public void reset() throws Exception {
        AppHost.reset();
    }

    @Test
    public void helpTab_aboutShowsTheVersion_faqAndContactPages() throws Exception {
        MainTab help = helpTab();
        HelpActivity screen = (HelpActivity) help.getCurrentActivity();
        WebView about = screen.findViewById(R.id.aboutWebView);
        // The about page gets its version through a JavaScript bridge named Android, so the bridge
        // object is called directly to check the value.
        assertTrue(page(about).contains("Android.getVersionNumber()"));
        Object bridge = shadowOf(about).getJavascriptInterface("Android");
        assertEquals("1.0", ((HelpActivity.JavaScriptInterface) bridge).getVersionNumber());
        assertTrue(page(screen.findViewById(R.id.faqWebView)).contains("Start my video meeting"));
        assertTrue(page(screen.findViewById(R.id.contactWebView)).contains("Stop logging"));
        screen.findViewById(R.id.rl_helpContact).performClick();
        String seen = AppHost.describe(help);
        // Clicking the contact entry must show the contact tab and hide the about tab; describe
        // supplies the failure message.
        assertTrue(seen, screen.findViewById(R.id.contactTab).isShown() && !screen.findViewById(R.id.aboutTab).isShown());
    }

    @Test
    public void frontPage_helpAndPrivacyPolicy() throws Exception {
        Activity front = ((MainTab) AppHost.launch()).getCurrentActivity();
        front.findViewById(R.id.registerScreenHelpButton).performClick();
        Activity help = AppHost.start(AppHost.nextStarted(5000));
        assertTrue(page(help.findViewById(R.id.aboutWebView)).contains("Log in with a video account"));
        front.findViewById(R.id.registerScreenPrivacyPolicy).performClick();
        Activity privacy = AppHost.start(AppHost.nextStarted(5000));
        // The privacy page is remote, so only its URL is checked, not asset text.
        assertEquals("https://privacy.example/privacypolicy-app.html",
                shadowOf((WebView) privacy.findViewById(R.id.aboutWebView)).getLastLoadedUrl());
    }

    @Test
    public void logging_startStopSendsTheLog_deleteStartsAfresh() {
        MainTab help = helpTab();
        Menu menu = menu(help);
        assertEquals("Start logging", menu.findItem(R.id.action_start_stop_logging).getTitle());
        // Each choice flips the item's title; after a start then a stop the log is offered for
        // sending.
        assertEquals("Stop logging", log(menu));
        assertEquals("Start logging", log(menu));
        String sent = sentLog();
        assertTrue(sent, sent.contains("Logging started") && sent.contains("Logging stopped"));

        // After the delete, a new start and stop must send a log with a single Logging started, so
        // older entries are gone.
        assertTrue(menu.performIdentifierAction(R.id.action_delete_log_file, 0));
        assertEquals("Log file deleted.", ShadowToast.getTextOfLatestToast());
        log(menu);
        log(menu);
        // A split with limit -1 keeps trailing empty pieces, so pieces minus one counts
        // occurrences: one occurrence gives two pieces, hence 1.
        assertEquals(1, sentLog().split("Logging started", -1).length - 1);
    }

    @Test
    public void help_backAfterAFollowedLinkReturnsToTheTabsPage() throws Exception {
        HelpActivity screen = (HelpActivity) helpTab().getCurrentActivity();
        screen.findViewById(R.id.rl_helpFAQ).performClick();
        WebView faq = screen.findViewById(R.id.faqWebView);
        String base = shadowOf(faq).getLastLoadedUrl();
        // Follows a link by calling the web view client directly, as a tap in the page would.
        shadowOf(faq).getWebViewClient().shouldOverrideUrlLoading(faq, "file:///android_asset/html/contactvideo.html");
        assertTrue(page(faq).contains("support@vellenia.example"));
        // Back must go to the earlier page, not leave the screen, and report the key as handled.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(base, shadowOf(faq).getLastLoadedUrl());
        assertTrue(page(faq).contains("Start my video meeting"));
    }

    // ---- support ----

    /** A registered user's meetings tab, then Help from its menu. */
    private static MainTab helpTab() {
        new Storage(RuntimeEnvironment.getApplication()).setBoolean("User.isVidRegistered", true);
        MainTab meetings = (MainTab) AppHost.launch();
        // Help is a menu item of the meetings tab that starts MainTab on tab 4.
        assertTrue(menu(meetings).performIdentifierAction(R.id.action_navigate_about, 0));
        Intent next = AppHost.nextStarted(5000);
        assertEquals(4, next.getIntExtra("tab", -1));
        MainTab help = (MainTab) AppHost.start(next);
        // The menu is rebuilt for the help tab, then the wait lasts up to 2000 until the logging
        // item is present.
        help.invalidateOptionsMenu();
        AppHost.waitFor(() -> menu(help).findItem(R.id.action_start_stop_logging) != null, 2000);
        return help;
    }

    /** The options menu the tab host shows. */
    private static Menu menu(Activity tabHost) {
        return shadowOf(tabHost).getOptionsMenu();
    }

    /** The asset page a web view loaded. */
    private static String page(WebView view) throws Exception {
        String url = shadowOf(view).getLastLoadedUrl();
        // Only asset URLs can be read back; the asset prefix is cut off to get the path the
        // AssetManager opens.
        assertTrue(url, url.startsWith("file:///android_asset/"));
        try (InputStream in = view.getContext().getAssets().open(url.substring("file:///android_asset/".length()))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Chooses the start/stop logging item; its title afterwards. */
    private static String log(Menu menu) {
        assertTrue(menu.performIdentifierAction(R.id.action_start_stop_logging, 0));
        return menu.findItem(R.id.action_start_stop_logging).getTitle().toString();
    }

    /** The text of the log the app offered to send. */
    private static String sentLog() {
        // The log arrives as a chooser wrapping an ACTION_SEND intent whose text is the log
        // itself.
        Intent chooser = AppHost.nextStarted(2000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
