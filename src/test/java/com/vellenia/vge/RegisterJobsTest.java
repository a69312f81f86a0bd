/*
 * Walks the video and audio register flows against the local VideoAccountApi and
 * AudioProvisioningApi, and changes the seeded accounts' state between steps to steer the app's
 * branches. Tests reach screens with RegisterSteps: videoLogin opens the login from a fresh
 * launch, submit and newPassword fill forms, dialog waits for a message, and started returns the
 * next screen's intent. Results are checked in three places: the intents the app starts, the
 * Storage keys it writes, and the account records on the server.
 */
package com.vellenia.vge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.lanvenix.mvc.Storage;

import localserver.AudioProvisioningApi;
import localserver.VideoAccountApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Register jobs: video login, forgot and change password, audio profile and login, pass code. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest extends RegisterSteps {

    @Test
    public void videoLogin_storesAccountAndShowsDetails_refusesWrongOrMissingInput_sendsFlaggedToReset() {
        Activity login = videoLogin();
        // An empty password is refused with a dialog, and a wrong one with another.
        submit(login, EMAIL, "");
        dialog("Password is required.");
        submit(login, EMAIL, "Wrong#2024");
        dialog("The e-mail address or password is incorrect.");
        // With the server's password state set to "expired", the right password leads to the reset
        // screen. That intent carries the LoginExpired origin and the email, and no video
        // registration is stored.
        VideoAccountApi.account(EMAIL).passwordState = "expired";
        submit(login, EMAIL, PASSWORD);
        Intent reset = started();
        assertEquals(ResetPasswordActivity.class.getName(), reset.getComponent().getClassName());
        assertEquals("resetPasswordOriginLoginExpired", reset.getStringExtra("resetPasswordOrigin"));
        assertEquals(EMAIL, reset.getStringExtra("ResetPasswordExtraEmailToUse"));
        assertFalse(storage().getBoolean("User.isVidRegistered"));

        // Once the state is "ok" again, the same login opens details with screenCallType 1 and
        // stores the password.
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
    public void errorReports_returnToTheModelsThread() throws Exception {
        RegisterView view = AppMVC.getInstance().getRegisterView(videoLogin());
        Throwable[] failed = new Throwable[1];
        // Calls the view's error methods from a second thread that has prepared its own Looper but
        // never loops. The thread can only end once each call returns. It is a daemon, so if it
        // hangs after the 5000 ms join it does not keep the test JVM alive.
        Thread worker = new Thread(() -> {
            Looper.prepare();
            try {
                view.showNetworkError();
                view.showRegistrationError("RegistrationFailedMessage");
                view.showRequiredFieldError("EmailFieldName");
            } catch (Throwable e) {
                failed[0] = e;
            }
        });
        worker.setDaemon(true);
        worker.start();
        worker.join(5000);
        assertFalse("the model's thread is still held", worker.isAlive());
        assertNull(failed[0]);
        // Of the three reports, the dialog left showing is the required-field message for the
        // email.
        dialog("E-mail address is required.");
    }

    @Test
    public void forgotPassword_showsTheServersAnswer() {
        Activity login = videoLogin();
        // The address typed on the login screen is carried over to the forgot password screen.
        type(login, R.id.et_registerVideoEmail, "nobody@vellenia.example");
        click(login, R.id.registerVideoForgotPassword);
        Activity forgot = AppHost.start(started());
        assertEquals("nobody@vellenia.example", text(forgot, R.id.et_registerVideoForgotPasswordEmail));
        // An address the server does not know produces the failure dialog.
        click(forgot, R.id.registerVideoForgotPasswordSubmitButton);
        dialog("The password reset request failed. Please check the e-mail address and try again.");
        type(forgot, R.id.et_registerVideoForgotPasswordEmail, EMAIL);
        click(forgot, R.id.registerVideoForgotPasswordSubmitButton);
        dialog("We have sent you an e-mail with instructions to reset your password.");
        // A successful request makes the server set the account's state to "initial" and replace
        // its password.
        assertEquals("initial", VideoAccountApi.account(EMAIL).passwordState);
        assertFalse(PASSWORD.equals(VideoAccountApi.account(EMAIL).password));
    }

    @Test
    public void changePassword_fromLoginAndProfile_weakOneRefusedLocally() {
        // State "initial" sends a successful login to the reset screen with the LoginInitial
        // origin.
        VideoAccountApi.account(EMAIL).passwordState = "initial";
        submit(videoLogin(), EMAIL, PASSWORD);
        Intent resetIntent = started();
        assertEquals("resetPasswordOriginLoginInitial", resetIntent.getStringExtra("resetPasswordOrigin"));
        Activity reset = AppHost.start(resetIntent);
        // "password1" is refused on the device: the policy error is shown and the server's
        // password is unchanged.
        newPassword(reset, "password1");
        assertEquals(reset.getString(R.string.ResetPasswordPolicyMismatchError), text(reset, R.id.tv_errorMessage));
        assertEquals(PASSWORD, VideoAccountApi.account(EMAIL).password);

        // A password the policy accepts updates the server and sets its state to "ok". It then
        // opens account details and finishes the reset screen.
        newPassword(reset, "Better#Pass9");
        Intent details = started();
        assertEquals(VGEAccountDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Better#Pass9", VideoAccountApi.account(EMAIL).password);
        assertEquals("ok", VideoAccountApi.account(EMAIL).passwordState);
        assertTrue(AppHost.waitFor(reset::isFinishing, 2000));

        // Changing the password from account details uses the Profile origin. It ends with a
        // confirmation dialog and also updates the stored password.
        click(AppHost.start(details), R.id.accountChangePasswordButton);
        Intent profileIntent = started();
        assertEquals("resetPasswordOriginProfile", profileIntent.getStringExtra("resetPasswordOrigin"));
        newPassword(AppHost.start(profileIntent), "Newer#Pass7");
        dialog("Your password has been changed.");
        assertEquals("Newer#Pass7", VideoAccountApi.account(EMAIL).password);
        assertEquals("Newer#Pass7", storage().getString("VGE.vidVrmPassword"));
    }

    @Test
    public void audioProfile_resetOnMeetingsByRemovalDate_audioLoginFromProfile() {
        // A MainTab intent with tab extra 3; tab() returns the activity MainTab shows for it.
        Intent profileTab = new Intent(RuntimeEnvironment.getApplication(), MainTab.class).putExtra("tab", 3);
        saveProfile(tab(profileTab));
        assertTrue(storage().getBoolean("User.isAudRegistered"));
        // Saving the profile starts the meetings tab, extra 1.
        Intent meetings = started();
        assertEquals(1, meetings.getIntExtra("tab", -1));
        // Starting the meetings tab clears the audio registration and name, then starts tab 0.
        AppHost.start(meetings);
        assertFalse(storage().getBoolean("User.isAudRegistered"));
        assertEquals("", storage().getString("User.audName"));
        assertEquals(0, started().getIntExtra("tab", -1));

        // The date check runs on the first meetings resume after a start: a profile saved now stays.
        saveProfile(tab(profileTab));
        // After the second save the meetings tab keeps the profile, and its menu opens the profile
        // again with the saved name.
        shadowOf(AppHost.start(started())).clickMenuItem(R.id.action_navigate_profile);
        Activity profile = tab(started());
        assertEquals("Carol Example", text(profile, R.id.ProfileFormName));
        // The profile's add button leads to the audio login. A missing PIN and a wrong PIN are
        // each refused before the seeded PIN succeeds.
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
        // Pass code prompting is turned on with the code "2468", so launch opens PassCodeActivity.
        Storage s = storage();
        s.setBoolean("User.isVidRegistered", true);
        s.setBoolean("User.audPassCodeEnabled", true);
        s.setString("User.audPassCode", "2468");
        Activity prompt = AppHost.launch();
        assertTrue(AppHost.describe(prompt), prompt instanceof PassCodeActivity);
        assertEquals("Please enter your pass code", text(prompt, R.id.passCodeMessage));
        type(prompt, R.id.passCode, "1111");
        click(prompt, R.id.passCodeSaveButton);
        // A wrong code starts a new prompt screen and shows a toast.
        Activity again = AppHost.start(started());
        assertEquals("The pass code is not correct.", ShadowToast.getTextOfLatestToast());
        type(again, R.id.passCode, "2468");
        click(again, R.id.passCodeSaveButton);
        // The right code opens the tab with extra 1.
        assertEquals(1, started().getIntExtra("tab", -1));
        // No log message may contain the pass code.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> String.valueOf(log.msg).contains("2468")));
    }
}
