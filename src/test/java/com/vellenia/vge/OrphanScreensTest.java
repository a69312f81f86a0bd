/*
 * Drives app screens directly through their explicit intents with AppHost, and relies on
 * RegisterSteps for the server start, per-test seeding and reset. Each test starts an activity and
 * fills it with type and click. It then reads what opened next through started(), what a screen
 * shows through AppHost.describe or text, and what the local server received through InviteApi.
 * Several tests first log the seeded audio account in with audioAccount. That sets
 * User.hasAudVGEAccount, and the account details and schedule screens started after it show the
 * audio account's owner number and conference code.
 */
package com.vellenia.vge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import localserver.AudioProvisioningApi;
import localserver.InviteApi;

import org.json.simple.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The screens nothing starts today, each started by its intent; no route leads to them. */
@RunWith(RobolectricTestRunner.class)
public class OrphanScreensTest extends RegisterSteps {

    @Test
    public void audioLoginScreen_thenGeneralAccountDetailsOpensTheAccount() {
        // Started before any audio account exists, this screen opens the no-VGA login instead of
        // details. Its activity is kept so the end of the test can check it was not finished.
        Activity general = AppHost.start(intent(GeneralAccountDetailsActivity.class));
        assertEquals(RegisterNoVGALoginActivity.class.getName(), started().getComponent().getClassName());
        // After the audio login, starting the same screen again leads to the account details.
        audioAccount();
        AppHost.start(intent(GeneralAccountDetailsActivity.class));
        Intent details = started();
        assertEquals(VGEAccountDetailsActivity.class.getName(), details.getComponent().getClassName());
        String screen = AppHost.describe(AppHost.start(details));
        // The owner number and conference code come from the audio account seeded by
        // AudioProvisioningApi before each test.
        assertTrue(screen, screen.contains("Owner number: 7000100") && screen.contains("Conference code: 8800123"));
        // Sending the user to the login screen left the first details screen open.
        assertFalse(general.isFinishing());
    }

    @Test
    public void scheduleAudioMeeting_withInvitees_sendsTheInvite() {
        // Marks the user as video-registered before launch. A successful video login sets this
        // same flag in RegisterJobsTest.
        storage().setBoolean("User.isVidRegistered", true);
        AppHost.launch();
        // The user looks at the tab before touching it: its delayed start-up work has run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        audioAccount();
        Activity schedule = AppHost.start(intent(ScheduleActivity.class));
        // The conference code is filled in from the audio account logged in just before.
        assertEquals("8800123", text(schedule, R.id.ScheduleFormConferenceCode));
        type(schedule, R.id.ScheduleFormTitle, "Quarterly review");
        type(schedule, R.id.ScheduleFormDescription, "Figures for Q3");
        ((Spinner) schedule.findViewById(R.id.ScheduleFormReminder)).setSelection(3);
        ((Spinner) schedule.findViewById(R.id.ScheduleFormRepeat)).setSelection(2);

        // The reminder spinner at position 3 and the repeat spinner at position 2 are checked at
        // the end as reminder "15" and repeat "weekly" in the sent invite.
        click(schedule, R.id.ScheduleFormAttendeesButton);
        Intent edit = started();
        Activity invitees = AppHost.start(edit);
        // An address without an @ is refused with a toast and is not added to the list.
        type(invitees, R.id.ContactWindowManualEmailField, "ann at example");
        click(invitees, R.id.attendeesAddManualEmailButton);
        assertTrue(AppHost.waitFor(() -> "Email address is not correct".equals(ShadowToast.getTextOfLatestToast()), 2000));
        type(invitees, R.id.ContactWindowManualEmailField, "ann@example.com");
        click(invitees, R.id.attendeesAddManualEmailButton);
        assertTrue(AppHost.describe(invitees), AppHost.waitFor(() -> AppHost.describe(invitees).contains("ann@example.com"), 2000));
        // The invitees screen is finished and its result delivered by hand: RESULT_CANCELED with
        // no data intent. The form still shows the address afterwards, so it does not read the
        // address from the result. The button text ends in a comma after each address.
        invitees.finish();
        shadowOf(schedule).receiveResult(edit, Activity.RESULT_CANCELED, null);
        assertEquals("ann@example.com,", text(schedule, R.id.ScheduleFormAttendeesButton));

        click(schedule, R.id.ScheduleSendButton);
        // Sending finishes the schedule screen; the wait allows up to 5000 ms.
        assertTrue(AppHost.waitFor(schedule::isFinishing, 5000));
        // Finds the invite by title among all invites the server holds. get() throws if none
        // matches, which fails the test.
        JSONObject invite = InviteApi.invites().stream().filter(i -> "Quarterly review".equals(i.get("title"))).findFirst().get();
        assertTrue(invite.toJSONString(), invite.toJSONString().contains("ann@example.com"));
        assertEquals("8800123", invite.get("conferenceCode"));
        assertEquals("15", String.valueOf(invite.get("reminder")));
        assertEquals("weekly", invite.get("repeat"));
        // The location text ends with the conference code.
        assertTrue(String.valueOf(invite.get("location")).endsWith("Code: 8800123"));
    }

    @Test
    public void scheduleForm_showsEachDatesWeekday() {
        // A fake calendar holds one event that starts tonight and ends after midnight, as the
        // comment below describes.
        TestCalendarProvider.install().event("Night shift", MeetingsJobsTest.at(0, 23), MeetingsJobsTest.at(1, 1), "", "");
        storage().setBoolean("User.isVidRegistered", true);
        MainTab tab = (MainTab) AppHost.launch();
        // Waits until the app has stored calendar scan access numbers, before the scan is asked
        // for from the menu.
        assertTrue(AppHost.waitFor(() -> !storage().getString("VGE.calendarScanAccessNumbers").isEmpty(), 5000));
        ((ShadowActivity) Shadow.extract(tab)).clickMenuItem(R.id.action_scan_calendar);
        // Settles until the meetings view holds exactly one conference at index 0, the scanned
        // event.
        assertTrue(AppHost.settle(() -> AppMVC.getInstance().getMeetingsView().getCallsMVC().getConfs(0).size() == 1, 8000));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        audioAccount();
        // Tonight's meeting, opened for editing, ends tomorrow: the end date shows tomorrow's weekday.
        Activity edit = AppHost.start(intent(ScheduleActivity.class).putExtra("editmode", true));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // "%tA %<te " formats the same Calendar twice: the full weekday name, then the day of
        // month without a leading zero. For example it gives "Tuesday 5 ".
        assertTrue(text(edit, R.id.pickEndDate), text(edit, R.id.pickEndDate).startsWith(String.format(Locale.US, "%tA %<te ", tomorrow)));

        // A picked date shows its own weekday (1 March 2100 is a Monday), on the end date too.
        click(edit, R.id.pickStartDate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at zero, so 2 is March.
        picker.updateDate(2100, 2, 1);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true, 0);
        assertEquals("Monday 1 Mar 2100 ", text(edit, R.id.pickStartDate));
        // Picking only the start date also moves the end date to the same day.
        assertEquals("Monday 1 Mar 2100 ", text(edit, R.id.pickEndDate));
    }

    @Test
    public void landingAndPinScreens_show() {
        // The splash and loader screens both show the text "VGE". The pin screen shows its pass
        // code field.
        assertTrue(AppHost.describe(AppHost.start(intent(SpashActivity.class))).contains("VGE"));
        assertTrue(AppHost.describe(AppHost.start(intent(LoaderActivity.class))).contains("VGE"));
        assertTrue(AppHost.start(intent(PinActivity.class)).findViewById(R.id.passCode).isShown());
    }

    @Test
    public void videoDialOut_refusesWhatIsNoAddress() {
        Activity dial = AppHost.start(intent(VideoDialOutSIPActivity.class));
        // An empty field, text with a space and the short "a@b" are all refused with the same
        // message. The address is the assertion's message, so a failure names the input that
        // passed.
        for (String address : new String[] {"", "board room", "a@b"}) {
            type(dial, R.id.et_videoDialOutSIPURI, address);
            click(dial, R.id.b_videoDialOutDialSIPURI);
            AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(address, dial.getString(R.string.SIPURIInvalidDialogMsg), String.valueOf(shadowOf(refused).getMessage()));
            // Each refusal dialog is dismissed before the next input is tried.
            ok(refused);
        }
        // Refusing an address leaves the dial screen open.
        assertFalse(dial.isFinishing());
    }

    @Test
    public void invitees_theRemovedRowLeaves_emptyFieldAddsNothing() {
        // Clears participants kept in memory so the final count covers only this test's rows.
        AppMVCUtils.clearParticipantsFromMemory();
        Activity invitees = AppHost.start(intent(EditParticipantsEmailsActivity.class));
        // A click with the field still empty adds nothing. The count of two rows after the two
        // addresses confirms it.
        click(invitees, R.id.attendeesAddManualEmailButton);
        for (String email : new String[] {"ann@example.com", "bob@example.com"}) {
            type(invitees, R.id.ContactWindowManualEmailField, email);
            click(invitees, R.id.attendeesAddManualEmailButton);
        }
        ListView list = invitees.findViewById(android.R.id.list);
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 2, 2000));
        // Removes the first row, ann's address.
        list.getChildAt(0).findViewById(R.id.removeButton).performClick();
        assertTrue(AppHost.waitFor(() -> list.getChildCount() == 1, 2000));
        String screen = AppHost.describe(invitees);
        assertTrue(screen, screen.contains("bob@example.com") && !screen.contains("ann@example.com"));
        // The in-memory participant list shrinks along with the screen.
        assertEquals(1, AppMVCUtils.getParticipantsFromMemory().size());
    }

    @Test
    public void inviteesFromContacts_eachContactOffersItsOwnAddresses() {
        TestContactsProvider contacts = TestContactsProvider.install();
        Activity invitees = AppHost.start(intent(EditParticipantsEmailsActivity.class));
        pick(invitees, contacts.contactWithEmails("Dan Moss", "dan@example.com", "dan@home.example"));
        // Cancelling the first contact's address dialog adds none of its addresses.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        pick(invitees, contacts.contactWithEmails("Eve Hart", "eve@example.com", "eve@home.example"));
        AlertDialog emails = ShadowAlertDialog.getLatestAlertDialog();
        // Chooses the second address offered for the second contact.
        shadowOf(emails).clickOnItem(1);
        emails.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> AppHost.describe(invitees).contains("eve@home.example"), 2000));
    }

    // ---- support ----

    /** Picks the contact in the address book the invitees screen opened. */
    private static void pick(Activity invitees, Uri contact) {
        click(invitees, R.id.ContactsWindowAddFromAddressBookButton);
        // Answers the address-book intent the button started with RESULT_OK and the contact's URI
        // as data.
        shadowOf(invitees).receiveResult(started(), Activity.RESULT_OK, new Intent().setData(contact));
    }

    private static Intent intent(Class<? extends Activity> screen) {
        // Builds an explicit intent on the application context for the given activity class.
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    /** The seeded audio account logged in on the other version's login screen. */
    private static void audioAccount() {
        // Logs in on RegisterVGALoginActivity with the seeded owner number and PIN.
        Activity login = AppHost.start(intent(RegisterVGALoginActivity.class));
        type(login, R.id.registerOwnerNumber, AudioProvisioningApi.SEED_OWNER_NUMBER);
        type(login, R.id.registerLeaderPIN, AudioProvisioningApi.SEED_PIN);
        click(login, R.id.registerLeaderLoginButton);
        Intent details = started();
        // The details intent carries screenCallType 2 for an audio account; a video login gives 1.
        assertEquals(2, details.getIntExtra("screenCallType", 0));
        assertTrue(storage().getBoolean("User.hasAudVGEAccount"));
    }
}
