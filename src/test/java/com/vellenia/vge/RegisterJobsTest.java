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
import org.robolectric.shadows.ShadowToast;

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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppUtil.ALL_APP_PERMISSIONS);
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

    @Test
    public void forgotPassword_showsTheServersAnswer() {
        Activity login = videoLogin();
        type(login, R.id.et_registerVideoEmail, "nobody@vellenia.example");
        click(login, R.id.registerVideoForgotPassword);
        Activity forgot = AppHost.start(started());
        assertEquals("nobody@vellenia.example", text(forgot, R.id.et_registerVideoForgotPasswordEmail));
        click(forgot, R.id.registerVideoForgotPasswordSubmitButton);
        dialog("The password reset request failed. Please check the e-mail address and try again.");
        type(forgot, R.id.et_registerVideoForgotPasswordEmail, EMAIL);
        click(forgot, R.id.registerVideoForgotPasswordSubmitButton);
        dialog("We have sent you an e-mail with instructions to reset your password.");
        assertEquals("initial", VideoAccountApi.account(EMAIL).passwordState);
        assertFalse(PASSWORD.equals(VideoAccountApi.account(EMAIL).password));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void newPassword(Activity reset, String password) {
        type(reset, R.id.et_newPassword, password);
        type(reset, R.id.et_retypeNewPassword, password);
        click(reset, R.id.b_resetPasswordSaveButton);
    }

    @Test
    public void changePassword_fromLoginAndProfile_weakOneRefusedLocally() {
        VideoAccountApi.account(EMAIL).passwordState = "initial";
        submit(videoLogin(), EMAIL, PASSWORD);
        Intent resetIntent = started();
        assertEquals("resetPasswordOriginLoginInitial", resetIntent.getStringExtra("resetPasswordOrigin"));
        Activity reset = AppHost.start(resetIntent);
        newPassword(reset, "password1");
        assertEquals(reset.getString(R.string.ResetPasswordPolicyMismatchError), text(reset, R.id.tv_errorMessage));
        assertEquals(PASSWORD, VideoAccountApi.account(EMAIL).password);

        newPassword(reset, "Better#Pass9");
        Intent details = started();
        assertEquals(VGEAccountDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Better#Pass9", VideoAccountApi.account(EMAIL).password);
        assertEquals("ok", VideoAccountApi.account(EMAIL).passwordState);
        assertTrue(AppHost.waitFor(reset::isFinishing, 2000));

        click(AppHost.start(details), R.id.accountChangePasswordButton);
        Intent profileIntent = started();
        assertEquals("resetPasswordOriginProfile", profileIntent.getStringExtra("resetPasswordOrigin"));
        newPassword(AppHost.start(profileIntent), "Newer#Pass7");
        dialog("Your password has been changed.");
        assertEquals("Newer#Pass7", VideoAccountApi.account(EMAIL).password);
        assertEquals("Newer#Pass7", storage().getString("VGE.vidVrmPassword"));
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

    @Test
    public void audioProfile_resetOnMeetingsByRemovalDate_audioLoginFromProfile() {
        Intent profileTab = new Intent(RuntimeEnvironment.getApplication(), MainTab.class).putExtra("tab", 3);
        saveProfile(tab(profileTab));
        assertTrue(storage().getBoolean("User.isAudRegistered"));
        Intent meetings = started();
        assertEquals(1, meetings.getIntExtra("tab", -1));
        AppHost.start(meetings);
        assertFalse(storage().getBoolean("User.isAudRegistered"));
        assertEquals("", storage().getString("User.audName"));
        assertEquals(0, started().getIntExtra("tab", -1));

        // The date check runs on the first meetings resume after a start: a profile saved now stays.
        saveProfile(tab(profileTab));
        shadowOf(AppHost.start(started())).clickMenuItem(R.id.action_navigate_profile);
        Activity profile = tab(started());
        assertEquals("Carol Example", text(profile, R.id.ProfileFormName));
        click(profile, R.id.registerNoVGEaddVGEButton);
        Activity audio = AppHost.start(started());
        type(audio, R.id.registerOwnerNumber, AudioProvisioningApi.SEED_OWNER_NUMBER);
        click(audio, R.id.registerLeaderLoginButton);
        dialog("Leader PIN is required.");
        type(audio, R.id.registerLeaderPIN, "0000");
        click(audio, R.id.registerLeaderLoginButton);
        dialog("The owner number or leader PIN is incorrect.");
        type(audio, R.id.registerLeaderPIN, AudioProvisioningApi.SEED_PIN);
        click(audio, R.id.registerLeaderLoginButton);
        Intent details = started();
        assertEquals(2, details.getIntExtra("screenCallType", 0));
        String screen = AppHost.describe(AppHost.start(details));
        assertTrue(screen, screen.contains("Owner number: 7000100") && screen.contains("Conference code: 8800123"));
        assertTrue(storage().getBoolean("User.hasAudVGEAccount"));
    }

    @Test
    public void passCode_wrongOneAsksAgain_rightOneOpensMeetings() {
        Storage s = storage();
        s.setBoolean("User.isVidRegistered", true);
        s.setBoolean("User.audPassCodeEnabled", true);
        s.setString("User.audPassCode", "2468");
        Activity prompt = AppHost.launch();
        assertTrue(AppHost.describe(prompt), prompt instanceof PassCodeActivity);
        assertEquals("Please enter your pass code", text(prompt, R.id.passCodeMessage));
        type(prompt, R.id.passCode, "1111");
        click(prompt, R.id.passCodeSaveButton);
        Activity again = AppHost.start(started());
        assertEquals("The pass code is not correct.", ShadowToast.getTextOfLatestToast());
        type(again, R.id.passCode, "2468");
        click(again, R.id.passCodeSaveButton);
        assertEquals(1, started().getIntExtra("tab", -1));
    }
}
