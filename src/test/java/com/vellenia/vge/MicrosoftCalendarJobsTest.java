/*
 * Robolectric tests cover the app's Microsoft calendar path against a local Graph server,
 * GraphApi, seeded before each test with the "Calendar" and "Team events" calendars and their
 * events. Each test signs in through the account tab's button, then brings the meetings tab
 * forward to start a scan of the chosen calendars. It then drives the event editor, pickers and
 * dialogs by clicking views, feeding picker results back through Robolectric shadows. Changes made
 * on another device are simulated by direct HTTP calls with a different bearer token. The checks
 * cover both what the screens show and what the server then holds, so a test's steps depend on the
 * server state the earlier steps left.
 */
package com.vellenia.vge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvenix.mvc.MicrosoftCalendarMVC;
import com.lanvenix.mvc.Storage;
import com.vellenia.vge.bean.CalendarBean;
import com.vellenia.vge.bean.ConferenceBean;
import com.vellenia.vge.bean.CustomContactBean;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import localserver.GraphApi;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Microsoft calendar: sign-in, calendar choice, meetings from Graph, event add/update/delete, scheduling. */
@RunWith(RobolectricTestRunner.class)
public class MicrosoftCalendarJobsTest {

    /**
     * Button texts: microsoftButton waits for the button to show the opposite action after a
     * press.
     */
    private static final String SIGN_OUT = "Sign out of Microsoft calendar";
    private static final String SIGN_IN = "Sign in to Microsoft calendar";
    /**
     * Shared with the app; tests set the video account here before launch and read the keys the
     * app writes on sign-in and calendar choice.
     */
    private final Storage storage = new Storage(RuntimeEnvironment.getApplication());

    @BeforeClass
    public static void server() {
        AppHost.startServer();
        // Installed once for the class after the server starts; the update tests send their event
        // changes as PATCH.
        HttpPatchShim.install();
    }

    @Before
    public void videoUser() {
        // Seeds the Graph server before each test, so each test starts from the same calendars and
        // events.
        GraphApi.seed();
        storage.setBoolean("User.isVidRegistered", true);
        storage.setString("VGE.vidUserName", "Alice Example");
        storage.setString("VGE.vidVrmEmail", localserver.VideoAccountApi.SEED_EMAIL);
        storage.setString("VGE.vidVrmPassword", localserver.VideoAccountApi.SEED_PASSWORD);
        // This address is expected in the editor's location field and in the calendar app's insert
        // intent as "Join: " plus the address.
        storage.setString("VGE.vidVmrUrl", "alice@localhost");
    }

    @After
    public void reset() throws Exception {
        AppHost.reset();
    }

    private static MicrosoftCalendarMVC ms() {
        return AppMVC.getInstance().getMicrosoftCalendarMVC();
    }

    /** Launches the app (meetings tab) once the calendar-scan number list is in. */
    /** A device calendar with today's "Device review" at 11:00; the app launched, its meetings tab showing it. */
    private MainTab launchWithDeviceReview() {
        // Today 11:00 to 12:00 on the device calendar; the wait for exactly this one title shows
        // that the schedule came from the device.
        TestCalendarProvider.install().event("Device review", MeetingsJobsTest.at(0, 11), MeetingsJobsTest.at(0, 12), "", "");
        MainTab tab = launch();
        meetings(tab, "Device review");
        return tab;
    }

    private MainTab launch() {
        MainTab tab = (MainTab) AppHost.launch();
        // launch() returns before the scan's number list is stored; this waits up to 5 s for it.
        assertTrue(AppHost.waitFor(() -> !storage.getString("VGE.calendarScanAccessNumbers").isEmpty(), 5000));
        return tab;
    }

    /**
     * The account tab: presses the Microsoft button and waits until the button offers the other action and,
     * for a sign-in, its calendars are fetched (the screen may show "Sign out" as soon as the token is held).
     */
    private static Activity microsoftButton(MainTab tab, String then) {
        // Tab 2 holds the account screen; the meetings tab is tab 1.
        tab.getTabHost().setCurrentTab(2);
        Activity account = tab.getCurrentActivity();
        Button button = account.findViewById(R.id.accountMicrosoftButton);
        button.performClick();
        // The text can flip to "Sign out" as soon as the token is held, so a sign-in also waits
        // for the calendar array. A sign-out waits only for the text.
        assertTrue(AppHost.waitFor(() -> button.getText().toString().equals(then)
                && (then.equals(SIGN_IN) || ms().getMicrosoftCalendarArr() != null), 5000));
        return account;
    }

    /** The meetings tab brought to the front (it scans the chosen calendars); waits for these timed meetings. */
    private static MeetingsActivity meetings(MainTab tab, String... timed) {
        // Bringing the meetings tab forward starts a scan of the chosen calendars.
        tab.getTabHost().setCurrentTab(1);
        MeetingsActivity meetings = (MeetingsActivity) tab.getCurrentActivity();
        // Needs exactly these titles in this order and the scan ended, up to 8 s. With no titles
        // given, it waits for an empty list. The current titles are the failure message.
        assertTrue(titles(meetings, R.id.scheduleListView).toString(), AppHost.settle(() -> titles(meetings, R.id.scheduleListView).equals(Arrays.asList(timed))
                && MeetingsJobsTest.scanned(meetings), 8000));
        return meetings;
    }

    private static List<String> titles(Activity meetings, int listId) {
        List<String> titles = new ArrayList<>();
        ListView list = meetings.findViewById(listId);
        // Checking the adapter for null first gives an empty list, not a NullPointerException, for
        // a list with no adapter yet.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((ConferenceBean) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    /** Clicks the list row showing the text (its clickable part). */
    private static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Asks the adapter for a new row view for position i, with no view to reuse, and
            // clicks that view rather than one on screen.
            View row = list.getAdapter().getView(i, null, list);
            // A row matches when any TextView in it holds exactly this text.
            if (texts(row).contains(text)) {
                clickable(row).performClick();
                return;
            }
        }
        // No row with the text fails the test.
        throw new AssertionError("no row " + text);
    }

    /**
     * Collects the texts of the view and all its descendants, depth first in child order.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /**
     * Depth first, the view itself before its children; returns the first view with a click
     * listener, or null when there is none.
     */
    private static View clickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the field, then in the screen it opens taps the option and Done; the choice comes back to the form. */
    private static void choose(Activity form, int field, String option) {
        form.findViewById(field).performClick();
        // Robolectric records the started intent without starting the activity; the test takes it,
        // waiting up to 5 s, and starts it itself.
        Intent request = AppHost.nextStarted(5000);
        Activity picker = AppHost.start(request);
        // The contacts picker uses its own list id; the repeat and alert pickers share the
        // single-select list.
        ListView list = picker.findViewById(picker instanceof CustomContactsActivity ? R.id.lv_customContacts : R.id.lv_single_select_option_list);
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() > 0, 5000));
        clickRow(list, option);
        // Done sets the picker's result; receiveResult hands that code and intent to the form as
        // the returning activity result would.
        shadowOf(picker).clickMenuItem(R.id.menu_apply);
        shadowOf(form).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The Microsoft-signed-in meetings tab's schedule button (video meeting dialog, schedule new). */
    private static Intent schedule(MeetingsActivity meetings) {
        meetings.findViewById(R.id.b_VideoMeetingButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.b_videoMeetingDialogScheduleNewMeeting).performClick();
        // Returns null when no activity starts within 2 s; the test without Microsoft sign-in
        // relies on that.
        return AppHost.nextStarted(2000);
    }

    private static AddUpdateCalendarEventActivity editor(Intent intent) {
        AddUpdateCalendarEventActivity editor = (AddUpdateCalendarEventActivity) AppHost.start(intent);
        // The alert field gets its click listener once the form is set up, so this marks the
        // editor as ready.
        assertTrue(AppHost.settle(() -> editor.findViewById(R.id.Et_AddUpdateEventFormEventAlert).hasOnClickListeners(), 5000));
        // The user reads the form for a moment: no progress dialog is left over it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        return editor;
    }

    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert was shown or the latest one is closed, so waits can compare it with
        // an expected message.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void signIn_fetchesCalendars_silentAtNextStart_signOutClears() throws Exception {
        MainTab tab = launch();
        microsoftButton(tab, SIGN_OUT);
        List<String> names = new ArrayList<>();
        // The calendar names come in the server's order.
        for (CalendarBean calendar : ms().getMicrosoftCalendarArr()) {
            names.add(calendar.getName());
        }
        assertEquals(Arrays.asList("Calendar", "Team events"), names);
        String account = storage.getString("VGE.MSAccId");
        assertFalse(account.isEmpty());
        // Both calendars start selected, stored as their ids joined by a comma.
        assertEquals(GraphApi.CALENDAR_ID + "," + GraphApi.TEAM_CALENDAR_ID, storage.getString("VGE.selectedMSCalendarIds"));

        // Reset and init stand for a new app start; the button is not pressed again.
        AppHost.reset();
        AppMVC.init(RuntimeEnvironment.getApplication());
        MainTab again = launch();
        // Sign-in at this start is silent: the saved account is expected to be signed in and its
        // calendars fetched without any press.
        assertTrue(AppHost.waitFor(() -> ms().isUserLoggedInToMSAcc() && ms().getMicrosoftCalendarArr() != null, 5000));
        assertEquals(account, storage.getString("VGE.MSAccId"));

        microsoftButton(again, SIGN_IN);
        assertFalse(ms().isUserLoggedInToMSAcc());
        // Sign-out sets both stored keys to empty strings rather than leaving the old values.
        assertEquals("", storage.getString("VGE.MSAccId"));
        assertEquals("", storage.getString("VGE.selectedMSCalendarIds"));
    }

    @Test
    public void chooseCalendars_deviceThenMicrosoft_nextScanUsesTheChoice() {
        MainTab tab = launchWithDeviceReview();

        // Unticking Work empties the schedule, so Device review comes from that device calendar.
        untick(tab, "Work");
        // With no device calendar left ticked, the stored value is "na".
        assertEquals("na", storage.getString("VGE.selectedCalendarIds"));
        meetings(tab);

        microsoftButton(tab, SIGN_OUT);
        // Team offsite disappears from the all-day list once Team events is unticked, so it comes
        // from that calendar.
        untick(tab, "Team events");
        assertEquals(GraphApi.CALENDAR_ID, storage.getString("VGE.selectedMSCalendarIds"));
        MeetingsActivity meetings = meetings(tab, "Project kickoff", "Supplier call");
        assertEquals(Arrays.asList(), titles(meetings, R.id.lv_scheduleAllDayEvent));
    }

    /** Account tab, choose calendars: unticks the calendar and applies. */
    private static void untick(MainTab tab, String calendar) {
        // Opens the chooser, toggles the named row and applies; the test does not wait for a
        // result.
        tab.getTabHost().setCurrentTab(2);
        tab.getCurrentActivity().findViewById(R.id.accountChooseCalendarsButton).performClick();
        Activity chooser = AppHost.start(AppHost.nextStarted(2000));
        clickRow(chooser.findViewById(R.id.lv_chooseCalendar), calendar);
        shadowOf(chooser).clickMenuItem(R.id.menu_apply);
    }

    @Test
    public void microsoftMeetingsShowOnTheMeetingsTab() {
        MainTab tab = launch();
        microsoftButton(tab, SIGN_OUT);
        MeetingsActivity meetings = meetings(tab, "Project kickoff", "Supplier call");
        ListView list = meetings.findViewById(R.id.scheduleListView);
        ConferenceBean video = (ConferenceBean) list.getAdapter().getItem(0);
        ConferenceBean audio = (ConferenceBean) list.getAdapter().getItem(1);
        // The expected types are compared as plain numbers: 4 for the event with an address and 0
        // for the one with a number and a code.
        assertEquals(4, video.getConferenceType());
        assertEquals("team@trial.meetings.example", video.getURL());
        assertEquals(0, audio.getConferenceType());
        assertEquals("+44 20 7946 0200", audio.getDialNumber());
        assertEquals("1234567", audio.getMeetingCode());
        // Team offsite is listed only in the all-day list, not among the timed rows.
        assertEquals(Arrays.asList("Team offsite"), titles(meetings, R.id.lv_scheduleAllDayEvent));
        String screen = AppHost.describe(meetings);
        assertTrue(screen, screen.contains("Project kickoff") && screen.contains("Team offsite"));
    }

    @Test
    public void addUpdateDeleteEvent_serverCalendarFollows() {
        MainTab tab = launch();
        microsoftButton(tab, SIGN_OUT);
        MeetingsActivity meetings = meetings(tab, "Project kickoff", "Supplier call");
        AddUpdateCalendarEventActivity editor = editor(schedule(meetings));
        assertEquals("Join: alice@localhost", ((EditText) editor.findViewById(R.id.Et_AddUpdateEventFormEventLocationValue)).getText().toString());
        ((EditText) editor.findViewById(R.id.Et_AddUpdateEventFormEventTitleValue)).setText("Design sync");
        // Each choice opens a picker screen and comes back through choose(); the invitee field
        // then shows the count of invitees, "1".
        choose(editor, R.id.Et_AddUpdateEventFormEventRepeat, "Every week");
        choose(editor, R.id.Et_AddUpdateEventFormEventAlert, "15 minutes before");
        choose(editor, R.id.Et_AddUpdateEventFormEventInvitees, "bob@example.com");
        assertEquals("1", ((EditText) editor.findViewById(R.id.Et_AddUpdateEventFormEventInvitees)).getText().toString());
        shadowOf(editor).clickMenuItem(R.id.menu_apply);
        assertTrue(AppHost.waitFor(editor::isFinishing, 5000));
        // Only the main calendar is searched, the editor's default.
        List<JSONObject> added = GraphApi.events(GraphApi.CALENDAR_ID, "Design sync");
        assertEquals(1, added.size());
        JSONObject series = added.get(0);
        assertEquals("weekly", ((JSONObject) ((JSONObject) series.get("recurrence")).get("pattern")).get("type"));
        // json-simple reads whole numbers as Long, so the compared values are 15L and 3L.
        assertEquals(15L, series.get("reminderMinutesBeforeStart"));
        assertTrue(series.get("attendees").toString(), series.get("attendees").toString().contains("bob@example.com"));

        // The series shows today; the user edits the whole series, then deletes it.
        String id = (String) series.get("id");
        // The new series occurs today, so it shows on the meetings tab after the next scan.
        editor = openSeries(meetings, "Design sync");
        ((EditText) editor.findViewById(R.id.Et_AddUpdateEventFormEventTitleValue)).setText("Design review");
        shadowOf(editor).clickMenuItem(R.id.menu_apply);
        assertTrue(AppHost.waitFor(editor::isFinishing, 5000));
        assertEquals("Design review", GraphApi.event(id).get("subject"));
        // The update changed the subject, and the reminder set at creation is still 15.
        assertEquals(15L, GraphApi.event(id).get("reminderMinutesBeforeStart"));
        AddUpdateCalendarEventActivity again = openSeries(meetings, "Design review");
        again.findViewById(R.id.b_AddUpdateEventFormDeleteButton).performClick();
        assertTrue(AppHost.waitFor(again::isFinishing, 5000));
        assertNull(GraphApi.event(id));
        AppHost.backTo(meetings);
        // Returning to the tab starts a new scan, which drops the deleted series from the list.
        assertTrue(AppHost.settle(() -> !titles(meetings, R.id.scheduleListView).contains("Design review"), 8000));
    }

    /** Back on the meetings tab (a new scan), the meeting's row, then "Edit the whole series". */
    private static AddUpdateCalendarEventActivity openSeries(MeetingsActivity meetings, String title) {
        AppHost.backTo(meetings);
        // backTo starts a new scan; waits up to 8 s for it to end with the title listed.
        assertTrue(AppHost.settle(() -> MeetingsJobsTest.scanned(meetings) && titles(meetings, R.id.scheduleListView).contains(title), 8000));
        ListView list = meetings.findViewById(R.id.scheduleListView);
        // The row's info area opens a dialog; in it, the button with this id opens the editor for
        // the whole series.
        list.getAdapter().getView(titles(meetings, R.id.scheduleListView).indexOf(title), null, list).findViewById(R.id.infoLayout).performClick();
        // The wait's result is not checked; with no dialog shown, the next line fails.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.b_videoMeetingRowDialogJoinRoomSystem).performClick();
        return editor(AppHost.nextStarted(2000));
    }

    @Test
    public void scheduleWithoutMicrosoft_opensTheCalendarAppOrSaysThereIsNone() {
        MainTab tab = launch();
        MeetingsActivity meetings = meetings(tab);
        // Not signed in to Microsoft and with no app to handle the insert, nothing starts and the
        // missing-calendar alert shows.
        assertNull(schedule(meetings));
        assertEquals(meetings.getString(R.string.MissingCalendarAlertDesc), alertMessage());

        Intent insert = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        ResolveInfo calendarApp = new ResolveInfo();
        calendarApp.activityInfo = new ActivityInfo();
        calendarApp.activityInfo.packageName = "com.example.calendar";
        calendarApp.activityInfo.name = "com.example.calendar.EditEvent";
        // Makes the package manager resolve the insert intent to a calendar app, which changes the
        // app's choice at the same button.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(insert, calendarApp);
        Intent started = schedule(meetings);
        assertNotNull(started);
        assertEquals(Intent.ACTION_INSERT, started.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, started.getData());
        assertEquals("Join: alice@localhost", started.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // The description carries a SIP URI for the address as well as the join link.
        assertTrue(started.getStringExtra(CalendarContract.Events.DESCRIPTION).contains("sip:alice@localhost"));
        assertTrue(started.getStringExtra(CalendarContract.Events.DESCRIPTION).contains("https://localhost/?act=join&na=My+Meeting&di="));
    }

    @Test
    public void editorFailures_readOnlyCalendarAndEventGoneOnTheServer_areReported() throws Exception {
        MainTab tab = launch();
        microsoftButton(tab, SIGN_OUT);
        MeetingsActivity meetings = meetings(tab, "Project kickoff", "Supplier call");
        // The calendar's owner takes away the right to add events after the app read the calendars.
        GraphApi.calendar(GraphApi.CALENDAR_ID).put("canEdit", false);
        AddUpdateCalendarEventActivity editor = editor(schedule(meetings));
        ((EditText) editor.findViewById(R.id.Et_AddUpdateEventFormEventTitleValue)).setText("Not allowed");
        // A late-December start shows its own year.
        editor.findViewById(R.id.Tv_AddUpdateEventFormEventStartsDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the date and confirms; the looper is then idled so the form's date label is updated
        // before it is read.
        picker.updateDate(2030, java.util.Calendar.DECEMBER, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Mon, 30 Dec 2030", ((TextView) editor.findViewById(R.id.Tv_AddUpdateEventFormEventStartsDate)).getText().toString());
        shadowOf(editor).clickMenuItem(R.id.menu_apply);
        assertTrue(AppHost.waitFor(() -> editor.getString(R.string.MSGraphAddEventAlertMessage).equals(alertMessage()), 5000));
        // The user closes the alert without OK and taps Done again: the add is tried again.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(editor).clickMenuItem(R.id.menu_apply);
        assertTrue(AppHost.waitFor(() -> editor.getString(R.string.MSGraphAddEventAlertMessage).equals(alertMessage()), 5000));
        // Neither try left an event on the server.
        assertTrue(GraphApi.events(GraphApi.CALENDAR_ID, "Not allowed").isEmpty());
        GraphApi.calendar(GraphApi.CALENDAR_ID).put("canEdit", true);

        // The meeting is deleted on another device while the app still lists it.
        deleteElsewhereAndTap(meetings, GraphApi.events(GraphApi.CALENDAR_ID, "Supplier call").get(0).get("id").toString(), 1);
        // Tapping this row starts the editor straight away, without the series dialog used in
        // openSeries.
        AddUpdateCalendarEventActivity stale = editor(AppHost.nextStarted(2000));
        stale.findViewById(R.id.b_AddUpdateEventFormDeleteButton).performClick();
        assertTrue(AppHost.waitFor(() -> stale.getString(R.string.MSGraphDeleteEventAlertMessage).equals(alertMessage()), 5000));
    }

    /** Another device deletes the event; the user then taps its row, which the meetings tab still shows. */
    private static void deleteElsewhereAndTap(MeetingsActivity meetings, String id, int row) throws Exception {
        // A direct request to the local server with another token; 204 confirms the delete before
        // the app's stale row is tapped.
        HttpURLConnection delete = (HttpURLConnection) new URL("http://localhost/v1.0/me/events/" + id).openConnection();
        delete.setRequestMethod("DELETE");
        delete.setRequestProperty("Authorization", "Bearer other-device");
        assertEquals(204, delete.getResponseCode());
        ListView list = meetings.findViewById(R.id.scheduleListView);
        list.getAdapter().getView(row, null, list).findViewById(R.id.infoLayout).performClick();
    }

    @Test
    public void eventNotHeld_isFetched_orTheEditorClosesWithoutSignIn() {
        MainTab tab = launch();
        microsoftButton(tab, SIGN_OUT);
        MeetingsActivity meetings = meetings(tab, "Project kickoff", "Supplier call");
        // A new scan has cleared the events the app holds when the meeting is opened for editing.
        ms().clearSavedEvents();
        ListView list = meetings.findViewById(R.id.scheduleListView);
        list.getAdapter().getView(1, null, list).findViewById(R.id.infoLayout).performClick();
        Intent open = AppHost.nextStarted(2000);
        // The same intent is started twice, once signed in and once signed out, so both editors
        // open the same event.
        Activity editor = AppHost.start(open);
        assertTrue(AppHost.settle(() -> "Supplier call".equals(((EditText) editor.findViewById(R.id.Et_AddUpdateEventFormEventTitleValue)).getText().toString()), 5000));

        // Signed out, the details cannot be fetched: the editor closes and leaves no progress dialog.
        microsoftButton(tab, SIGN_IN);
        // Signed out and with nothing held, the details cannot be fetched; within 1 s the editor
        // is finishing and no progress dialog shows.
        ms().clearSavedEvents();
        Activity closed = AppHost.start(open);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(closed.isFinishing());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /** Another device adds a weekly series to the calendar, today 16:00-17:00. */
    private static void addWeeklySeries(String subject, int interval) throws Exception {
        // The JSON is built by concatenation, so the subject must not contain quotes. The weekday
        // is the DayOfWeek name, for example TUESDAY, and 201 confirms the event was created.
        String day = LocalDate.now().toString(), zone = ZoneId.systemDefault().getId();
        HttpURLConnection post = (HttpURLConnection) new URL("http://localhost/v1.0/me/calendars/" + GraphApi.CALENDAR_ID + "/events").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", "Bearer other-device");
        post.getOutputStream().write(("{\"subject\":\"" + subject + "\",\"start\":{\"dateTime\":\"" + day + "T16:00:00\",\"timeZone\":\"" + zone
                + "\"},\"end\":{\"dateTime\":\"" + day + "T17:00:00\",\"timeZone\":\"" + zone + "\"},\"recurrence\":{\"pattern\":{\"type\":\"weekly\",\"interval\":"
                + interval + ",\"daysOfWeek\":[\"" + LocalDate.now().getDayOfWeek() + "\"]},\"range\":{\"type\":\"noEnd\",\"startDate\":\"" + day
                + "\",\"endDate\":\"0001-01-01\"}}}").getBytes(StandardCharsets.UTF_8));
        assertEquals(201, post.getResponseCode());
    }

    @Test
    public void seriesEveryThreeWeeks_savedUnchanged_andGoneSeriesClosesTheEditor() throws Exception {
        // Every three weeks from today, with no end, so today's scan lists it.
        addWeeklySeries("Sprint review", 3);
        MainTab tab = launch();
        microsoftButton(tab, SIGN_OUT);
        MeetingsActivity meetings = meetings(tab, "Project kickoff", "Supplier call", "Sprint review");
        String id = GraphApi.events(GraphApi.CALENDAR_ID, "Sprint review").get(0).get("id").toString();
        AddUpdateCalendarEventActivity editor = openSeries(meetings, "Sprint review");
        // Done without any change must keep the interval of 3 rather than resetting it.
        shadowOf(editor).clickMenuItem(R.id.menu_apply);
        assertTrue(AppHost.waitFor(editor::isFinishing, 5000));
        JSONObject pattern = (JSONObject) ((JSONObject) GraphApi.event(id).get("recurrence")).get("pattern");
        assertEquals("weekly", pattern.get("type"));
        // Read through Number so the check holds whichever numeric type the parser returns.
        assertEquals(3L, ((Number) pattern.get("interval")).longValue());

        // The series is deleted on another device while the app still lists it; the editor for it closes.
        AppHost.backTo(meetings);
        assertTrue(AppHost.settle(() -> MeetingsJobsTest.scanned(meetings) && titles(meetings, R.id.scheduleListView).contains("Sprint review"), 8000));
        // Sprint review is third in the asserted list, so it is row 2.
        deleteElsewhereAndTap(meetings, id, 2);
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.b_videoMeetingRowDialogJoinRoomSystem).performClick();
        // The editor for the deleted series finishes on its own within 5 s.
        Activity gone = AppHost.start(AppHost.nextStarted(2000));
        assertTrue(AppHost.waitFor(gone::isFinishing, 5000));
    }

    @Test
    public void chooseCalendars_noneHeldYet_showsTheFetchedOnes() {
        MainTab tab = launch();
        microsoftButton(tab, SIGN_OUT);
        // Emptying the held calendar array makes the chooser fetch them again; the server's two
        // are expected.
        ms().getMicrosoftCalendarArr().clear();
        tab.getTabHost().setCurrentTab(2);
        tab.getCurrentActivity().findViewById(R.id.accountChooseCalendarsButton).performClick();
        Activity chooser = AppHost.start(AppHost.nextStarted(2000));
        ListView list = chooser.findViewById(R.id.lv_chooseCalendar);
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 2, 5000));
    }

    @Test
    public void savedAccountUnknownToSignIn_meetingsComeFromTheDeviceCalendar() {
        // A stored account id that sign-in does not know: the user stays signed out, the device
        // calendar is used, and the button offers sign-in.
        storage.setString("VGE.MSAccId", "gone.account");
        MainTab tab = launchWithDeviceReview();
        assertFalse(ms().isUserLoggedInToMSAcc());
        tab.getTabHost().setCurrentTab(2);
        assertEquals(SIGN_IN, ((TextView) tab.getCurrentActivity().findViewById(R.id.accountMicrosoftButton)).getText().toString());
    }

    @Test
    public void savedAccountNotTheSignedInOne_meetingsComeFromTheDeviceCalendar() throws Exception {
        storage.setString("VGE.MSAccId", "gone.account");
        // Another account id is written into the identity client's account preferences, then the
        // app restarts. Neither stored id matches the other, so the user stays signed out.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.microsoft.identity.client.account", 0).edit()
                .putString("homeAccountId", "other.account").commit();
        AppHost.reset();
        AppMVC.init(RuntimeEnvironment.getApplication());
        launchWithDeviceReview();
        assertFalse(ms().isUserLoggedInToMSAcc());
    }

    /** An Arabic-language device adds a weekly series (dates, zone and weekday as the service reads them), then updates it at once. */
    @Test
    public void arabicDevice_addsWeeklyEvent_thenUpdatesIt() {
        MainTab tab = launch();
        microsoftButton(tab, SIGN_OUT);
        meetings(tab, "Project kickoff", "Supplier call");
        Locale locale = Locale.getDefault();
        // The default locale shapes date and number formatting that uses it; the add and update
        // must still reach the server correctly.
        Locale.setDefault(new Locale("ar"));
        try {
            Calendar start = Calendar.getInstance();
            Calendar end = (Calendar) start.clone();
            end.add(Calendar.HOUR_OF_DAY, 1);
            List<String> results = new ArrayList<>();
            ms().addEvent("Weekly sync", "", false, start, end, 1, GraphApi.CALENDAR_ID, new ArrayList<>(), "", 15, null,
                    new MicrosoftCalendarMVC.MSAddEventCallback() {
                        public void addEventCompleted() { results.add("added"); }
                        public void addEventFailed() { results.add("add failed"); }
                    });
            assertTrue(AppHost.waitFor(() -> !results.isEmpty(), 5000));
            assertEquals(Arrays.asList("added"), results);
            String id = (String) GraphApi.events(GraphApi.CALENDAR_ID, "Weekly sync").get(0).get("id");
            // The update is sent only once the added event is held by the Microsoft calendar MVC.
            assertTrue(AppHost.waitFor(() -> ms().getEventJSONObject(id) != null, 5000));
            ms().updateEvent(id, "Weekly review", "", false, start, end, 1, GraphApi.CALENDAR_ID, new ArrayList<>(), "", 15, null,
                    new MicrosoftCalendarMVC.MSUpdateEventCallback() {
                        public void updateEventCompleted() { results.add("updated"); }
                        public void updateEventFailed() { results.add("update failed"); }
                    });
            assertTrue(AppHost.waitFor(() -> results.size() == 2, 5000));
            // The second callback result must be the update's success.
            assertEquals("updated", results.get(1));
            assertEquals("Weekly review", GraphApi.event(id).get("subject"));
        } finally {
            // Restored in finally so later tests run with the original locale even when a check
            // fails.
            Locale.setDefault(locale);
        }
    }

    /** Invitees: an address inside a committed one is offered and added; a touched hyphenated entry is deleted whole. */
    @Test
    public void inviteeEntries_addressWithinAnotherIsAdded_touchedEntryIsDeletedWhole() {
        microsoftButton(launch(), SIGN_OUT);
        ArrayList<CustomContactBean> existing = new ArrayList<>();
        for (String address : List.of("ann-marie@example.com", "jbob@example.com")) {
            CustomContactBean invitee = new CustomContactBean();
            invitee.displayName = address;
            invitee.contactDetail = address;
            existing.add(invitee);
        }
        Activity picker = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), CustomContactsActivity.class)
                .putExtra("customContactModeEmail", true).putExtra("existingContacts", existing));
        ListView contacts = picker.findViewById(R.id.lv_customContacts);
        // The two given invitees make the list three rows long before anything is typed.
        assertTrue(AppHost.waitFor(() -> contacts.getAdapter().getCount() == 3, 5000));
        EditText field = picker.findViewById(R.id.et_customConatctsEditText);
        field.append("bob@example.com,");
        assertEquals("ann-marie@example.com, jbob@example.com, bob@example.com, ", field.getText().toString());
        field.setSelection(6);
        // Reports the caret move through the field's accessibility delegate, so the entry under it
        // counts as touched.
        field.getAccessibilityDelegate().sendAccessibilityEvent(field, AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED);
        // Deleting one character of the touched entry removes the whole entry with its ", ",
        // hyphen included.
        field.getText().delete(5, 6);
        assertEquals("jbob@example.com, bob@example.com, ", field.getText().toString());
    }
}
