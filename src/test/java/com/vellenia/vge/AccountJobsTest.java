/*
 * Drives the account details screen and the re-authentication and reset flows end to end under
 * Robolectric, against a local video account API whose per-email records the tests read and
 * change. Each test reaches the details through accountDetails(), then checks what the screen or
 * dialog shows and what reached the server record or app storage. started() yields the next intent
 * the app asked for, so clicks and started() calls must follow the app's order of navigation.
 */
package com.vellenia.vge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import localserver.VideoAccountApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Account jobs: the account details screen and its actions, video re-authentication, reset app. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends RegisterSteps {

    @Test
    public void accountDetails_showsTheAccount_actionsChangeItOnTheServer() {
        Activity details = accountDetails();
        // The server-side record for the test email; the app's requests change its fields, so the
        // asserts read it after each action.
        VideoAccountApi.Account account = VideoAccountApi.account(EMAIL);
        String screen = AppHost.describe(details);
        // The screen text is the assertion message, so a failure shows what was on screen.
        assertTrue(screen, screen.contains("Meeting ID: 4711") && screen.contains("GB +44 20 7946 0300 (default)"));

        type(details, R.id.accountVideoHostPin, "9876");
        click(details, R.id.accountVideoHostPinButton);
        dialog("Your host PIN has been changed.");
        assertEquals("9876", account.hostPin);
        // A two-digit PIN must come back as a failure dialog.
        type(details, R.id.accountVideoHostPin, "12");
        click(details, R.id.accountVideoHostPinButton);
        dialog("Your host PIN could not be changed. Please try again.");

        // One click flips the display-name checkbox, so the server value ends up false.
        click(details, R.id.accountVideoDisplayName);
        dialog("Your display name setting has been changed.");
        assertFalse(account.displayName);

        ((LinearLayout) details.findViewById(R.id.accountVideoDialInNumbers)).getChildAt(1).performClick();
        // The second row's number becomes the stored video dial-in number.
        assertEquals("+1 212 555 0300", storage().getString("VGE.vidDialInNumber"));

        click(details, R.id.accountVideoLayoutButton);
        // The layout button asked for a new screen, which runs here from that intent.
        Activity layouts = AppHost.start(started());
        click(layouts, R.id.video_layout_button_2_21);
        click(layouts, R.id.rl_videoStreamLayoutSaveButtonLayout);
        // The success message carries the chosen layout, "2:21", between its two parts.
        dialog(layouts.getString(R.string.VideoLayoutSettingChangeSuccessfulMsg) + " 2:21. "
                + layouts.getString(R.string.VideoLayoutSettingChangeSuccessfulMsgSuffix));
        assertEquals("2:21", account.layout);

        click(details, R.id.accountChooseCalendarsButton);
        assertEquals(ChooseCalendarActivity.class.getName(), started().getComponent().getClassName());

        Button microsoft = details.findViewById(R.id.accountMicrosoftButton);
        microsoft.performClick();
        // Sign-in finishes asynchronously, so the test waits up to 5 s for the button text to
        // flip.
        assertTrue(AppHost.waitFor(() -> microsoft.getText().toString().equals("Sign out of Microsoft calendar"), 5000));
        assertFalse(storage().getString("VGE.MSAccId").isEmpty());
        microsoft.performClick();
        assertTrue(AppHost.waitFor(() -> microsoft.getText().toString().equals("Sign in to Microsoft calendar"), 5000));
        // Signing out clears the stored account id to an empty string.
        assertEquals("", storage().getString("VGE.MSAccId"));
    }

    /** Leaves the app (the transition timer marks it as in the background) and comes back. */
    static void backgroundAndBack(ActivityController<MainTab> meetings) {
        // Pausing starts the transition timer; waitFor runs the looper until the app counts as
        // backgrounded, so the resume runs the foreground hook.
        meetings.pause();
        assertTrue(AppHost.waitFor(() -> AppMVC.getInstance().wasInBackground, 5000));
        meetings.resume();
    }

    @Test
    public void reauthentication_checksVersionAndUserInfo_asksForChangedPassword_locksOut() {
        // A minimum version above the app's makes the main tab ask for an update.
        VideoAccountApi.minimumVersion = "99.0";
        Activity details = accountDetails();
        VideoAccountApi.account(EMAIL).hostPin = "5555";
        // started() then returns the intent for the main tab that back leads to.
        details.onBackPressed();
        ActivityController<MainTab> meetings = Robolectric.buildActivity(MainTab.class, started()).setup();
        dialog("A new version of the app is available. Please update to keep using it.");
        // The host PIN changed on the server reaches storage when the main tab starts.
        assertTrue(AppHost.waitFor(() -> "5555".equals(storage().getString("VGE.vidHostPin")), 5000));

        // A changed server password makes the next return to the foreground ask for it in a
        // dialog.
        VideoAccountApi.account(EMAIL).password = "Changed#2024";
        backgroundAndBack(meetings);
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_videoAccountEnterPassword) != null, 5000));
        AlertDialog enterPassword = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) enterPassword.findViewById(R.id.et_videoAccountEnterPassword)).setText("Changed#2024");
        ok(enterPassword);
        // Entering the new password stores it.
        assertTrue(AppHost.waitFor(() -> "Changed#2024".equals(storage().getString("VGE.vidVrmPassword")), 5000));

        // A locked account is reported, then the video registration is cleared and the front page
        // opens on tab 0.
        VideoAccountApi.account(EMAIL).locked = true;
        backgroundAndBack(meetings);
        ok(dialog("Your account is locked. Please contact your administrator."));
        assertFalse(storage().getBoolean("User.isVidRegistered"));
        assertEquals(0, started().getIntExtra("tab", -1));
    }

    @Test
    public void reauthentication_expiredPassword_logOutRemovesTheVideoAccount() {
        accountDetails().onBackPressed();
        ActivityController<MainTab> meetings = Robolectric.buildActivity(MainTab.class, started()).setup();
        // An expired password sends the app to the reset-password screen with the expired origin.
        VideoAccountApi.account(EMAIL).passwordState = "expired";
        backgroundAndBack(meetings);
        Intent expired = started();
        assertEquals("resetPasswordOriginAuthorizeExpired", expired.getStringExtra("resetPasswordOrigin"));
        Activity reset = AppHost.start(expired);
        // Cancelling there offers the same log-out confirmation as the account screen, and
        // confirming removes the video account.
        click(reset, R.id.b_resetPasswordCancelButton);
        ok(dialog(reset.getString(R.string.ResetAppConfirmDialogMessage)));
        assertFalse(storage().getBoolean("User.isVidRegistered"));
        assertEquals("", storage().getString("VGE.vidVrmEmail"));
        Intent front = started();
        assertEquals(0, front.getIntExtra("tab", -1));
        // The front page opens on tab 0 and goes on to the video login.
        assertTrue(front.getBooleanExtra("goToVideoLogin", false));
    }

    @Test
    public void resetApp_clearsTheStoredKeys_returnsToTheFrontPageOnce() {
        // A confirmed log out clears the video keys from storage.
        click(accountDetails(), R.id.accountLogOutButton);
        ok(dialog("This removes your account details from the app. Do you want to continue?"));
        assertFalse(storage().getBoolean("User.isVidRegistered"));
        assertEquals("", storage().getString("VGE.vidVrmEmail"));
        assertEquals("", storage().getString("VGE.vidVrmPassword"));
        Intent front = started();
        assertEquals(0, front.getIntExtra("tab", -1));
        ActivityController<MainTab> main = Robolectric.buildActivity(MainTab.class, front).setup();
        // With no account, the main tab shows the register screen, which starts the video login.
        assertTrue(main.get().getCurrentActivity() instanceof RegisterMainActivity);
        assertEquals(RegisterVideoLoginActivity.class.getName(), started().getComponent().getClassName());
        // Pausing and resuming must not start the login again: no activity is asked for within 500
        // ms.
        main.pause().resume();
        assertNull(AppHost.nextStarted(500));
    }
}
