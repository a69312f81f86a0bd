/*
 * Drives the app under Robolectric to check meeting reminders from the calendar to the call. Each
 * test calls tomorrowsMeetings, which seeds the test calendar with three meetings, launches the
 * app with a video account, can turn on the auto-join switch on the profile screen, then scans the
 * calendar and selects tomorrow. The tests then read the alarms held by the shadowed AlarmManager,
 * fire them, and check what follows: a call screen, or notification id 1, whose buttons start
 * services and whose body opens the app. Alarm and notification state lives in the application's
 * shadowed services, so it carries from one step of a test to the next.
 */
package com.vellenia.vge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

/** Reminders: alarms for auto-join meetings, the in-app join, the notification with snooze and cancel, its tap. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ReminderJobsTest extends RegisterSteps {

    /**
     * Start times of tomorrow's audio and video meetings. Alarm trigger times are compared with
     * these exact values, so an alarm must be set for the meeting's start.
     */
    private static final long AUDIO = MeetingsJobsTest.at(1, 10), VIDEO = MeetingsJobsTest.at(1, 14);

    /** Tomorrow's audio, video and Webex meetings; a video user (auto-join switched on or not) views that day. */
    private static MeetingsActivity tomorrowsMeetings(boolean autoJoin) {
        // The provider is installed fresh on each call, so the app's scan finds only the three
        // events added below.
        TestCalendarProvider calendar = TestCalendarProvider.install();
        // Each event lasts one hour (3600000 ms). The code in this location later shows up as the
        // audio alarm's meetingCode extra, 1234567.
        calendar.event("Audio sync", AUDIO, AUDIO + 3600000, "Telephone: +44 20 7946 0200 Code: 1234567", "");
        // This location comes back as the video alarm's confURL and as the call screen's
        // videoConferenceURI.
        calendar.event("Design review", VIDEO, VIDEO + 3600000, "room1@trial.meetings.example", "");
        // Runs from two to three hours after VIDEO (7200000 to 10800000 ms), with its join link
        // only in the description. It is listed as the third row but is not among the two alarms
        // the first test counts.
        calendar.event("Partner call", VIDEO + 7200000, VIDEO + 10800000, "", "Join: https://acme.webex.com/meet/partner");
        DeepLinkJobsTest.videoAccount();
        MainTab tab = (MainTab) AppHost.launch();
        // The app's own scan at launch has stored its access numbers before the test navigates
        // anywhere.
        assertTrue(AppHost.waitFor(() -> !storage().getString("VGE.calendarScanAccessNumbers").isEmpty(), 5000));
        if (autoJoin) {
            ((ShadowActivity) Shadow.extract(tab)).clickMenuItem(R.id.action_navigate_profile);
            // The switch is on the profile screen. The test returns to the same MainTab, whose
            // menu then starts the scan below.
            click(tab(started()), R.id.accountAutoJoinCalls);
            AppHost.backTo(tab);
        }
        ((ShadowActivity) Shadow.extract(tab)).clickMenuItem(R.id.action_scan_calendar);
        MeetingsActivity meetings = (MeetingsActivity) tab.getCurrentActivity();
        // All three meetings must be known for day 1 before the day is changed, or the list could
        // show fewer rows.
        assertTrue(AppHost.settle(() -> AppMVC.getInstance().getMeetingsView().getCallsMVC().getConfs(1).size() == 3, 8000));
        // The scan's delayed list updates for today run before the user picks tomorrow.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // weekDayTwe selects tomorrow in the week strip, and the list must then lay out exactly
        // three rows.
        meetings.findViewById(R.id.weekDayTwe).performClick();
        ListView list = meetings.findViewById(R.id.scheduleListView);
        assertTrue(AppHost.settle(() -> list.getChildCount() == 3, 3000));
        return meetings;
    }

    /**
     * Every alarm now held by the shadowed AlarmManager, including alarms set again by a list
     * refresh.
     */
    private static List<ScheduledAlarm> alarms() {
        return shadowOf(alarmManager()).getScheduledAlarms();
    }

    private static AlarmManager alarmManager() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    private static Intent intent(PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }

    private static ScheduledAlarm alarmFor(String title) {
        // Matches the "title" extra of each alarm's saved intent and returns null when none
        // matches. Callers read fields of the result directly, so they assume the alarm exists.
        return alarms().stream().filter(a -> title.equals(intent(a.operation).getStringExtra("title"))).findFirst().orElse(null);
    }

    /** The alarm goes off (the receiver gets its broadcast). */
    private static void fire(ScheduledAlarm alarm) {
        // Sends the alarm's PendingIntent, so the app's receiver gets the broadcast.
        shadowOf(alarmManager()).fireAlarm(alarm);
        AppHost.waitFor(() -> true, 0);
    }

    private static Notification reminder() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up notification id 1. It is null once the reminder has been cancelled, which the
        // Cancel and Snooze steps check.
        return shadowOf(manager).getNotification(1);
    }

    /**
     * Button titles in their order; tests compare them with Cancel, Snooze or with Ok alone.
     */
    private static List<String> actions(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    /** Taps a notification button that starts a service; the service runs. */
    private static void tapService(Notification notification, String title) throws Exception {
        // Picks the button by its title, so an absent title gives index -1 and an array exception.
        // Robolectric only records the service start, so the next lines build the named service
        // class and run its create and its start command (flags 0, start id 1) by hand.
        notification.actions[actions(notification).indexOf(title)].actionIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        @SuppressWarnings("unchecked")
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
        Robolectric.buildService(service, started).create().startCommand(0, 1);
    }

    /** The app leaves the screen (the meetings tab pauses). */
    private static void background(MeetingsActivity meetings) {
        // Pauses the tab host that holds the meetings activity. While paused, a fired alarm posts
        // a notification instead of opening the call.
        new Instrumentation().callActivityOnPause(meetings.getParent());
    }

    @Test
    public void autoJoinSwitchSetsAlarmsAtTheStartOfAudioAndVideoMeetings() {
        tomorrowsMeetings(true);
        // Only the audio and the video meeting get alarms.
        assertEquals(2, alarms().size());
        Intent audio = intent(alarmFor("Audio sync").operation), video = intent(alarmFor("Design review").operation);
        assertEquals(AUDIO, alarmFor("Audio sync").triggerAtTime);
        assertEquals(VIDEO, alarmFor("Design review").triggerAtTime);
        // confType is 0 for the audio meeting and 4 for the video one. The default -1 would mean
        // the extra is missing.
        assertEquals(0, audio.getIntExtra("confType", -1));
        assertEquals("1234567", audio.getStringExtra("meetingCode"));
        assertEquals(4, video.getIntExtra("confType", -1));
        assertEquals("room1@trial.meetings.example", video.getStringExtra("confURL"));
        assertTrue(video.getBooleanExtra("AutoJoin.IsAutoJoin", false));
    }

    @Test
    public void alarmJoinsInAppOrRemindsWithSnoozeAndCancel() throws Exception {
        MeetingsActivity meetings = tomorrowsMeetings(true);
        // With the app in the foreground, the video alarm opens ConferenceActivity directly and
        // posts no notification.
        fire(alarmFor("Design review"));
        Intent call = started();
        assertEquals(ConferenceActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("Design review", call.getStringExtra("confName"));
        assertEquals("room1@trial.meetings.example", call.getStringExtra("videoConferenceURI"));
        // Back on the meetings tab, the list refresh sets the alarms again.
        AppHost.backTo(meetings.getParent());
        // Firing used up the video alarm. The refresh on the meetings tab sets it again, so the
        // count is back to two.
        assertTrue(AppHost.settle(() -> alarms().size() == 2, 5000));

        // From here on the app is off screen, so alarms produce notifications.
        background(meetings);
        fire(alarmFor("Audio sync"));
        Notification reminder = reminder();
        // The text carries the start time in dd-MM-yy HH:mm form, in the default time zone.
        assertEquals("Audio sync starts " + new SimpleDateFormat("dd-MM-yy HH:mm").format(AUDIO) + ". Tap to join.",
                reminder.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(List.of("Cancel", "Snooze"), actions(reminder));
        // Cancel removes the notification and the audio alarm, leaving only the video alarm.
        tapService(reminder, "Cancel");
        assertNull(reminder());
        assertEquals(1, alarms().size());

        fire(alarmFor("Design review"));
        // Two snoozes are allowed. Each ring offers Cancel and Snooze, and each snooze sets the
        // alarm again about 20 s (20000 ms) later. The third ring offers only Ok.
        for (int snooze = 1; snooze <= 2; snooze++) {
            assertEquals(List.of("Cancel", "Snooze"), actions(reminder()));
            long now = System.currentTimeMillis();
            tapService(reminder(), "Snooze");
            assertNull(reminder());
            ScheduledAlarm again = alarmFor("Design review");
            // The bounds bracket the tap: the new trigger time must be 20000 ms after some moment
            // between now (taken before the tap) and the check.
            assertTrue(again.triggerAtTime >= now + 20000 && again.triggerAtTime <= System.currentTimeMillis() + 20000);
            fire(again);
        }
        assertEquals(List.of("Ok"), actions(reminder()));
        // The Ok button opens DeepLinkActivity and starts no service.
        assertEquals(DeepLinkActivity.class.getName(), intent(reminder().actions[0].actionIntent).getComponent().getClassName());
    }

    /** Taps the notification: the screen it opens. */
    private static Intent tap(Notification notification) throws Exception {
        // contentIntent is the tap on the body. started() returns the next activity intent the
        // application recorded.
        notification.contentIntent.send();
        return started();
    }

    @Test
    public void tappingTheReminderOpensTheAppAndJoins() throws Exception {
        background(tomorrowsMeetings(true));
        fire(alarmFor("Design review"));
        Intent tapped = tap(reminder());
        // The tap first reaches DeepLinkActivity, and DeepLinkJobsTest.followToCall follows it on
        // to the call screen.
        assertEquals(DeepLinkActivity.class.getName(), tapped.getComponent().getClassName());
        Intent call = DeepLinkJobsTest.followToCall(tapped);
        assertEquals("Design review", call.getStringExtra("confName"));
        assertEquals("room1@trial.meetings.example", call.getStringExtra("videoConferenceURI"));
        // The stored join request is used once.
        assertTrue(storage().getString("AutoJoin.ConfId").isEmpty());
    }

    @Test
    public void snoozeKeepsTheOtherMeetingsAlarmAndSurvivesARefresh() throws Exception {
        MeetingsActivity meetings = tomorrowsMeetings(true);
        background(meetings);
        fire(alarmFor("Audio sync"));
        // Snoozing the audio reminder replaces only that meeting's alarm. The video alarm keeps
        // its trigger at VIDEO.
        tapService(reminder(), "Snooze");
        assertEquals(VIDEO, alarmFor("Design review").triggerAtTime);
        long snoozed = alarmFor("Audio sync").triggerAtTime;
        // The snooze is about 20 s from now, which is earlier than the meeting's start tomorrow.
        assertTrue(snoozed < AUDIO);
        AppHost.backTo(meetings.getParent());
        // The refresh on returning sets alarms for both meetings and keeps the snoozed one, which
        // makes three.
        assertTrue(AppHost.settle(() -> alarms().size() == 3, 5000));
        assertTrue(alarms().stream().anyMatch(a -> a.triggerAtTime == snoozed));
    }

    @Test
    public void meetingsListedWithTheSwitchOffGetNoAlarm() {
        // With the switch off, the same three meetings are listed but no alarm is set.
        tomorrowsMeetings(false);
        assertTrue(alarms().isEmpty());
    }
}
