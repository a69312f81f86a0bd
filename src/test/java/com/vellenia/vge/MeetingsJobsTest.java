/*
 * Robolectric tests drive the meetings tab's calendar scan, its landscape week strip, the join
 * screen's dialling-code prompt and the invite save, update and delete calls against the local
 * server. Most tests fill a device calendar through TestCalendarProvider, set the video-registered
 * flag in Storage and launch the app. They then wait until the app has stored the scan's number
 * list before reading the schedule lists. Event times come from at(), relative to today, so the
 * expected lists hold on any date. The invite test chains save, update, delete and a failing save
 * on one ConferenceBean, so its steps depend on their order.
 */
package com.vellenia.vge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvenix.mvc.CallsMVC;
import com.lanvenix.mvc.Storage;
import com.vellenia.vge.bean.ConferenceBean;
import com.vellenia.vge.bean.ParticipantBean;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Meetings list (calendar scan, day navigation), dialling prefix and invites. */
@RunWith(RobolectricTestRunner.class)
public class MeetingsJobsTest {

    /**
     * Tests write app settings through this before launching, and poll it for values the app
     * writes, such as the scan's number list.
     */
    private final Storage storage = new Storage(RuntimeEnvironment.getApplication());

    /**
     * Runs once for the class, not per test, so every test here shares the one server.
     */
    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    /**
     * Runs after each test, failed ones included, so the next test launches from a reset app host.
     */
    @After
    public void reset() throws Exception {
        AppHost.reset();
    }

    /**
     * Local time in milliseconds for the day offset from today, at hour:00:00.000. For example,
     * at(1, 9) is tomorrow at 09:00 and at(0, 14) is today at 14:00. Calendar.add rolls over month
     * and year ends, so at(1, …) on the last day of a month lands on the 1st of the next.
     */
    static long at(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** A week of calendar events; a video user opens the meetings tab and scans the calendar from the menu. */
    private MeetingsActivity scannedMeetings() {
        TestCalendarProvider calendar = TestCalendarProvider.install();
        // Telephone number and code in the location: the first test expects them back as the dial
        // number and the meeting code.
        calendar.event("Audio sync", at(0, 10), at(0, 11), "Telephone: +44 20 7946 0200 Code: 1234567", "");
        calendar.event("Design review", at(0, 14), at(0, 15), "room1@trial.meetings.example", "Agenda attached");
        // Empty location, with the join link only in the description.
        calendar.event("Partner call", at(0, 16), at(0, 17), "", "Join: https://acme.webex.com/meet/partner");
        // All-day event: a UTC midnight-to-midnight span of the local date, 86400000 ms (24 h)
        // long. clear() zeroes hour through millisecond, so set(year, month, date) lands on 00:00
        // UTC.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        Calendar local = Calendar.getInstance();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DATE));
        calendar.event("Holiday", utc.getTimeInMillis(), utc.getTimeInMillis() + 86400000L, "", "");
        // Tomorrow's only event; its spaced code "765 4321" is expected back as "7654321" in the
        // week-strip test.
        calendar.event("Planning", at(1, 9), at(1, 10), "Call 020 7946 0200, meeting code: 765 4321", "");
        storage.setBoolean("User.isVidRegistered", true);
        MainTab tab = (MainTab) AppHost.launch();
        // launch() returns before the scan's number list is stored; this waits up to 5 s for it.
        assertTrue(AppHost.waitFor(() -> !storage.getString("VGE.calendarScanAccessNumbers").isEmpty(), 5000));
        MeetingsActivity meetings = (MeetingsActivity) tab.getCurrentActivity();
        // The start's own scan may have read the calendar before the dial-in numbers came: it ends, then the menu's scan.
        scanEnded(meetings);
        ((ShadowActivity) Shadow.extract(tab)).clickMenuItem(R.id.action_scan_calendar);
        scanEnded(meetings);
        return meetings;
    }

    /** The scan's indicator is up (500 ms after its start), then the three meetings are listed and it is gone. */
    private static void scanEnded(MeetingsActivity meetings) {
        // Moves the main looper's clock on 1 s, past the 500 ms delay before the indicator shows,
        // so delayed posts run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Three rows are today's timed events in start order; the all-day event goes to its own
        // list and does not count here.
        assertTrue(AppHost.settle(() -> schedule(meetings).getCount() == 3 && scanned(meetings), 8000));
    }

    /** The meetings tab's calendar scan has ended (the app holds the events it lists). */
    static boolean scanned(MeetingsActivity meetings) {
        // The scan counts as ended only when the indicator is GONE; the Microsoft calendar tests
        // also call this.
        return meetings.findViewById(R.id.calendarScanIndicator).getVisibility() == View.GONE;
    }

    private static ListView schedule(MeetingsActivity meetings) {
        return meetings.findViewById(R.id.scheduleListView);
    }

    /**
     * Casts the adapter's item; an item of another type throws ClassCastException.
     */
    private static ConferenceBean row(ListView list, int i) {
        return (ConferenceBean) list.getAdapter().getItem(i);
    }

    @Test
    public void calendarScanShowsTodaysMeetingsByKind() {
        MeetingsActivity meetings = scannedMeetings();
        ListView list = schedule(meetings);
        assertEquals(View.VISIBLE, list.getVisibility());
        ConferenceBean audio = row(list, 0), video = row(list, 1), webex = row(list, 2);
        assertEquals(Arrays.asList("Audio sync", "Design review", "Partner call"),
                Arrays.asList(audio.getTitle(), video.getTitle(), webex.getTitle()));
        // Types are compared as plain numbers: 0 for the phone-and-code event, 4 for the address
        // location and 1 for the link in the description.
        assertEquals(0, audio.getConferenceType());
        assertEquals("+44 20 7946 0200", audio.getDialNumber());
        assertEquals("1234567", audio.getMeetingCode());
        assertEquals(4, video.getConferenceType());
        assertEquals("room1@trial.meetings.example", video.getURL());
        assertEquals(1, webex.getConferenceType());
        assertEquals("https://acme.webex.com/meet/partner", webex.getURL());
        // The all-day event is listed here and not in the timed list, which is why that list holds
        // exactly three rows.
        ListView allDay = meetings.findViewById(R.id.lv_scheduleAllDayEvent);
        assertEquals(1, allDay.getAdapter().getCount());
        assertEquals(5, row(allDay, 0).getConferenceType());
        // The described screen is the failure message, so a failed check prints what was shown.
        String screen = AppHost.describe(meetings);
        assertTrue(screen, screen.contains("Audio sync") && screen.contains("Holiday"));
    }

    @Test
    public void listedMeetingIsFoundByItsId() {
        ConferenceBean video = row(schedule(scannedMeetings()), 1);
        CallsMVC calls = AppMVC.getInstance().getMeetingsView().getCallsMVC();
        // The scan must have stored the listed events in CallsMVC's memory, or the lookup by the
        // row's id finds nothing.
        assertEquals("Design review", calls.getConfByIdFromMemory(video.getId()).getTitle());
    }

    @Test
    @Config(qualifiers = "land")
    public void weekStripShowsTheChosenDay() {
        MeetingsActivity meetings = scannedMeetings();
        ListView list = schedule(meetings);
        // weekDayTwe is expected to show only Planning, the event at(1, 9).
        meetings.findViewById(R.id.weekDayTwe).performClick();
        // The list is told of the new day once the adapter holds it.
        assertEquals(1, list.getCount());
        // The condition is already true, so this call only lets AppHost.settle run pending
        // main-thread work before the adapter is read.
        AppHost.settle(() -> true, 300);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Planning", row(list, 0).getTitle());
        assertEquals(0, row(list, 0).getConferenceType());
        assertEquals("7654321", row(list, 0).getMeetingCode());
        assertEquals(View.GONE, meetings.findViewById(R.id.lv_scheduleAllDayEvent).getVisibility());
        // No event in the calendar matches the day of weekDayThree, so the timed list is hidden
        // rather than shown empty.
        meetings.findViewById(R.id.weekDayThree).performClick();
        AppHost.settle(() -> true, 300);
        assertEquals(View.GONE, list.getVisibility());
    }

    /** The device is turned while the user is on another screen: back on the tab, the landscape week strip works. */
    @Test
    public void turnedWhileAwayTheTabComesBackInLandscape() {
        MeetingsActivity meetings = scannedMeetings();
        // Adds the landscape qualifier while the app is away from the meetings screen; backTo then
        // returns to it.
        RuntimeEnvironment.setQualifiers("+land");
        AppHost.backTo(meetings);
        // The month name matches this month's short name in the default locale, so the landscape
        // header was filled on return.
        assertEquals(new SimpleDateFormat("MMM").format(new Date()), ((TextView) meetings.findViewById(R.id.monthName)).getText().toString());
        meetings.findViewById(R.id.weekDayTwe).performClick();
        AppHost.settle(() -> true, 300);
        assertEquals("Planning", row(schedule(meetings), 0).getTitle());
    }

    @Test
    public void joinNumberGetsTheCountrysDialingCode() {
        storage.setBoolean("User.isVidRegistered", true);
        // With the country set to GB, the prompt offers dialling code 44.
        storage.setString("User.audLocationCountryCode", "GB");
        AppHost.launch();
        JoinMeetingActivity join = (JoinMeetingActivity) AppHost.start(
                new Intent(RuntimeEnvironment.getApplication(), JoinMeetingActivity.class));
        EditText number = join.findViewById(R.id.dialInNumber);
        number.setText("020 7946 0018");
        ((EditText) join.findViewById(R.id.meetingCode)).setText("1234567");
        join.findViewById(R.id.joinMeetingJoinButton).performClick();
        // A true condition with a 0 ms limit only runs the queued work once, so the dialog is
        // shown before it is read.
        AppHost.waitFor(() -> true, 0);
        AlertDialog prefix = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Add the dialling code 44 to this number?", shadowOf(prefix).getMessage().toString());
        prefix.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true, 0);
        // "020 7946 0018" loses its leading 0 and gains "+44", giving "+4420 7946 0018"; the
        // spacing after the old 0 stays as typed.
        assertEquals("+4420 7946 0018", number.getText().toString());

        CallsMVC calls = AppMVC.getInstance().getMeetingsView().getCallsMVC();
        // A leading "00" plus a country code counts as already prefixed; a single leading 0 does
        // not.
        assertTrue(calls.numberIncludesPrefix("0044 20 7946 0018"));
        assertFalse(calls.numberIncludesPrefix("0207 946 0018"));
        storage.removeProperty("User.audLocationCountryCode");
        // With no stored country code, the default prefix falls back to "1".
        assertEquals("1", calls.getDefaultPrefix());
    }

    @Test
    public void inviteIsSavedUpdatedAndDeletedOnTheServer() {
        storage.setBoolean("User.isVidRegistered", true);
        // The stored conference code is expected on the invite the server saves.
        storage.setString("VGE.audConferenceCode", "1234567");
        MainTab tab = (MainTab) AppHost.launch();
        MeetingsActivity meetings = (MeetingsActivity) tab.getCurrentActivity();
        CallsMVC calls = AppMVC.getInstance().getMeetingsView().getCallsMVC();
        ConferenceBean conf = new ConferenceBean();
        conf.setTitle("Budget");
        conf.setDescription("");
        conf.setStartDate(new Date(at(1, 9)));
        conf.setEndDate(new Date(at(1, 10)));
        conf.setDialNumber("+44 20 7946 0200");
        ParticipantBean guest = new ParticipantBean();
        guest.setPrimaryEmail("ann@example.com");
        conf.setParticipants(Arrays.asList(guest));
        calls.sendInviteEmail(conf);
        // A successful first save is seen as the meetings activity finishing, within 5 s.
        assertTrue(AppHost.waitFor(meetings::isFinishing, 5000));
        // The server assigns the id, so the new invite is found by its title.
        org.json.simple.JSONObject saved = localserver.InviteApi.invites().stream()
                .filter(i -> "Budget".equals(i.get("title"))).findFirst().get();
        assertEquals("1234567", saved.get("conferenceCode"));
        String id = (String) saved.get("id");

        // With the server's id set, the same call updates that invite: its title changes under the
        // same id.
        conf.setId(id);
        conf.setTitle("Budget review");
        calls.sendInviteEmail(conf);
        assertTrue(AppHost.waitFor(() -> "Budget review".equals(localserver.InviteApi.invite(id).get("title")), 5000));
        calls.deleteInvite(conf);
        assertTrue(AppHost.waitFor(() -> "Invite deleted".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNull(localserver.InviteApi.invite(id));
        // An end equal to the start makes the save fail with the generic toast, and no invite
        // reappears under the deleted id.
        conf.setEndDate(conf.getStartDate());
        calls.sendInviteEmail(conf);
        assertTrue(AppHost.waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNull(localserver.InviteApi.invite(id));
    }
}
