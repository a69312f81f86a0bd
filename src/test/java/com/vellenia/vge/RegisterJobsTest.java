package com.vellenia.vge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvenix.mvc.Storage;

import localserver.AudioProvisioningApi;
import localserver.VideoAccountApi;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Register jobs: video login, forgot and change password, audio profile and login, pass code. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest {

    static final String EMAIL = VideoAccountApi.SEED_EMAIL;
    static final String PASSWORD = VideoAccountApi.SEED_PASSWORD;

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    @Before
    public void seed() {
        VideoAccountApi.seed();
        AudioProvisioningApi.seed();
    }

    @After
    public void reset() throws Exception {
        AppHost.reset();
    }

    static Storage storage() {
        return new Storage(RuntimeEnvironment.getApplication());
    }

    /** The next screen the app opens (it must open one). */
    static Intent started() {
        Intent intent = AppHost.nextStarted(5000);
        assertNotNull("no screen opened", intent);
        return intent;
    }

    static Activity click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        return activity;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits for a dialog showing the message and returns it. */
    static AlertDialog dialog(String message) {
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage()));
        return dialog;
    }

    /** A new user's way to the video login: launcher, front page, the video login button. */
    static Activity videoLogin() {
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
        submit(videoLogin(), EMAIL, PASSWORD);
        Intent details = started();
        assertEquals(VGEAccountDetailsActivity.class.getName(), details.getComponent().getClassName());
        return AppHost.start(details);
    }

    @Test
    public void videoLogin_storesAccountAndShowsDetails_refusesWrongOrMissingInput_sendsFlaggedToReset() {
        Activity login = videoLogin();
        submit(login, EMAIL, "");
        dialog("Password is required.");
        submit(login, EMAIL, "Wrong#2024");
        dialog("The e-mail address or password is incorrect.");
        VideoAccountApi.account(EMAIL).passwordState = "expired";
        submit(login, EMAIL, PASSWORD);
        Intent reset = started();
        assertEquals(ResetPasswordActivity.class.getName(), reset.getComponent().getClassName());
        assertEquals("resetPasswordOriginLoginExpired", reset.getStringExtra("resetPasswordOrigin"));
        assertEquals(EMAIL, reset.getStringExtra("ResetPasswordExtraEmailToUse"));
        assertFalse(storage().getBoolean("User.isVidRegistered"));

        VideoAccountApi.account(EMAIL).passwordState = "ok";
        submit(login, EMAIL, PASSWORD);
        Intent details = started();
        assertEquals(1, details.getIntExtra("screenCallType", 0));
        String screen = AppHost.describe(AppHost.start(details));
        assertTrue(screen, screen.contains("Email: " + EMAIL) && screen.contains("Video meeting room: alice@localhost"));
        assertTrue(storage().getBoolean("User.isVidRegistered"));
        assertEquals(PASSWORD, storage().getString("VGE.vidVrmPassword"));
    }
}
