/*
 * Base class for the register test classes. It starts the local server once per class, grants the
 * app's permissions and reseeds the video and audio accounts before each test, and resets AppHost
 * after each test. Its static steps find views by id (type, click, text) and wait for asynchronous
 * results: started waits for the next screen intent and dialog for a matching alert. videoLogin
 * and accountDetails chain these into a new user's route from launch to the video login and on to
 * account details.
 */
package com.vellenia.vge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvenix.mvc.Storage;

import localserver.AudioProvisioningApi;
import localserver.VideoAccountApi;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Lifecycle and steps of the register and account job tests: the server's seed data, a new user's screens. */
abstract class RegisterSteps {

    static final String EMAIL = VideoAccountApi.SEED_EMAIL;
    static final String PASSWORD = VideoAccountApi.SEED_PASSWORD;

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    @Before
    public void seed() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppUtil.ALL_APP_PERMISSIONS);
        // Reseeding before each test undoes what earlier tests changed on the accounts, such as
        // password state or password.
        VideoAccountApi.seed();
        AudioProvisioningApi.seed();
    }

    @After
    public void reset() throws Exception {
        AppHost.reset();
    }

    static Storage storage() {
        // Builds a new Storage over the application context on each call. Tests read and write the
        // app's keys through it.
        return new Storage(RuntimeEnvironment.getApplication());
    }

    /** The next screen the app opens (it must open one). */
    static Intent started() {
        // Waits up to 5000 ms for the next started intent. A null result fails the test with "no
        // screen opened".
        Intent intent = AppHost.nextStarted(5000);
        assertNotNull("no screen opened", intent);
        return intent;
    }

    static Activity click(Activity activity, int id) {
        // performClick returns false when the view has no click listener, so a button that does
        // nothing fails here.
        assertTrue(activity.findViewById(id).performClick());
        return activity;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits for a dialog showing the message and returns it. */
    static AlertDialog dialog(String message) {
        // The wait's result is ignored. The assertEquals that follows reports the failure, with
        // the message actually shown or null if no dialog exists.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage()));
        return dialog;
    }

    /** Presses the dialog's positive button (its click reaches the app through the main looper). */
    static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the click's queued work has run before the step returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new user's way to the video login: launcher, front page, the video login button. */
    static Activity videoLogin() {
        // Launch returns a MainTab, and the front page is its current activity.
        Activity front = ((MainTab) AppHost.launch()).getCurrentActivity();
        click(front, R.id.registerScreenVideoLoginVGEButton);
        return AppHost.start(started());
    }

    static void submit(Activity login, String email, String password) {
        type(login, R.id.et_registerVideoEmail, email);
        type(login, R.id.et_registerVideoPassword, password);
        click(login, R.id.registerVideoLoginButton);
    }

    /** Logs the seeded video account in and opens the account details it leads to. */
    static Activity accountDetails() {
        // Submits the seeded video credentials; the account must be in state "ok" for details to
        // open.
        submit(videoLogin(), EMAIL, PASSWORD);
        Intent details = started();
        assertEquals(VGEAccountDetailsActivity.class.getName(), details.getComponent().getClassName());
        return AppHost.start(details);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void newPassword(Activity reset, String password) {
        type(reset, R.id.et_newPassword, password);
        // Types the same text in both fields, so only the password policy or the server can refuse
        // it.
        type(reset, R.id.et_retypeNewPassword, password);
        click(reset, R.id.b_resetPasswordSaveButton);
    }

    static void saveProfile(Activity profile) {
        type(profile, R.id.ProfileFormName, "Carol Example");
        type(profile, R.id.ProfileFormEmail, "carol@vellenia.example");
        type(profile, R.id.ProfileFormPhoneNumber, "+44 20 7946 0999");
        click(profile, R.id.registerNoVGESaveButton);
    }

    static Activity tab(Intent mainTab) {
        return ((MainTab) AppHost.start(mainTab)).getCurrentActivity();
    }
}
