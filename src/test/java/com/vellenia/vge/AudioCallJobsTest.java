/*
 * Drives the app's audio meeting screens end to end, checking the UI against the state of the
 * local AudioCallApi and AudioProvisioningApi servers. The server is started once for the class,
 * both APIs are seeded before each test, and AppHost is reset after it. The private helpers write
 * stored flags, launch MainTab and click through dialogs until next() yields the
 * ConferenceActivity. Tests then push server-side events, such as phoneJoins or removing a leg, or
 * press menu items and popups via helpers shared from VideoCallJobsTest. They poll with
 * AppHost.waitFor until the app and server agree. A ContentProvider registered under the contacts
 * authority answers the contact pick and records saved contacts.
 */
package com.vellenia.vge;

import static com.vellenia.vge.VideoCallJobsTest.menu;
import static com.vellenia.vge.VideoCallJobsTest.next;
import static com.vellenia.vge.VideoCallJobsTest.popup;
import static com.vellenia.vge.VideoCallJobsTest.rowText;
import static com.vellenia.vge.VideoCallJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvenix.mvc.CallsMVC;
import com.lanvenix.mvc.ConferenceMVC;
import com.lanvenix.mvc.GroupsMVC;
import com.lanvenix.mvc.Storage;
import com.vellenia.vge.bean.Group;
import com.vellenia.vge.bean.ParticipantBean;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import localserver.AudioCallApi;
import localserver.AudioProvisioningApi;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Audio conference calls: join by number and code, own meeting with callback, in-call control, notes and invite, group dial, headset. */
@RunWith(RobolectricTestRunner.class)
public class AudioCallJobsTest {

    /**
     * The own-meeting tests read AudioCallApi.conference(CODE), so the seeded account's meeting
     * uses this code as well. It is also the code placed after the pauses in the dial URI checked
     * by joinByNumberAndCode.
     */
    static final String CODE = "8800123";

    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    @Before
    public void seed() {
        // Each test reads conference state (legs, callbacks, dialOuts, locked) starting from these
        // seeds.
        AudioProvisioningApi.seed();
        AudioCallApi.seed();
    }

    @After
    public void reset() throws Exception {
        AppHost.reset();
    }

    /**
     * A new Storage is built on every call. Values written through one are read through another,
     * and by the app itself, so state is shared through the application context, not through this
     * object.
     */
    private static Storage store() {
        return new Storage(RuntimeEnvironment.getApplication());
    }

    @Test
    public void joinByNumberAndCode() {
        // Carol is already on the bridge before Alice joins, so she must appear in the participant
        // description once the call screen loads.
        AudioCallApi.phoneJoins(CODE, "Carol Jones", "+441632960101");
        ConferenceActivity call = joined(CODE);
        Intent dial = started();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // Uri.decode undoes the encoding of ',' and '#'. The spaced number typed into the form,
        // "+44 20 7946 0200", is dialled without spaces, then three commas as dialler pauses, the
        // code and '#'.
        assertEquals("tel:+442079460200,,,8800123#", Uri.decode(dial.getData().toString()));
        assertTrue(AppHost.waitFor(() -> AppHost.describe(call).contains("Carol Jones"), 5000));
        // Joining through the form makes Alice an ordinary leg, not the leader.
        assertFalse(AudioCallApi.conference(CODE).leg("Alice Example").leader);
        assertEquals(View.GONE, call.findViewById(R.id.ll_conferenceJoiningPanel).getVisibility());
        assertEquals(View.GONE, call.findViewById(R.id.rl_participantPrivateRoomNotification).getVisibility());
        // The subtitle is an elapsed-time counter such as "0:07": one or more digits, a colon,
        // then exactly two digits.
        assertTrue(AppHost.waitFor(() -> String.valueOf(call.getActionBar().getSubtitle()).matches("\\d+:\\d\\d"), 3000));

        AudioCallApi.phoneJoins(CODE, "Dave Smith", "+441632960102");
        assertTrue(AppHost.waitFor(() -> AppHost.describe(call).contains("Dave Smith"), 5000));
        // Only Alice's leg goes. Carol stays, so a participant ending the call leaves the
        // conference running for the others.
        endCall(call);
        assertTrue(AppHost.waitFor(() -> AudioCallApi.conference(CODE).leg("Alice Example") == null, 5000));
        assertTrue(AudioCallApi.conference(CODE).leg("Carol Jones") != null);
    }

    /** A timer callback of the model that fails (as the participant poll could) leaves its interval running. */
    @Test
    public void failingTimerCallbackKeepsItsIntervalRunning() {
        // The calls model owns a script environment; evalLine runs code in it and getEnv().invoke
        // calls its functions.
        CallsMVC calls = AppMVC.getInstance().getMeetingsView().getCallsMVC();
        // The interval delay is passed as the string '20'. Every tick increments ticks and then
        // throws.
        calls.evalLine("var ticks = 0, failing = setInterval(function () { ticks++; throw new Error('poll failed'); }, '20');"
                + " function tickCount() { return ticks; }");
        // A count above 1 proves the interval fired again after its first callback threw; invoke
        // returns the count as a String, which is parsed here.
        assertTrue(AppHost.waitFor(() -> Integer.parseInt(calls.getEnv().invoke(String.class, "tickCount")) > 1, 3000));
        // Cleared so the throwing interval does not keep running in the shared model.
        calls.evalLine("clearInterval(failing)");
    }

    @Test
    public void ownMeetingWithCallback() {
        // The call-back button opens the call without the extra confirmation that starting one's
        // own meeting needs.
        ConferenceActivity call = ownMeeting(R.id.b_audioMeetingDialogRequestCallBack, AudioProvisioningApi.SEED_PIN);
        // The call-back goes to the number meetingsTab stores in User.audPhoneNumber.
        assertTrue(AppHost.waitFor(() -> AudioCallApi.conference(CODE).callbacks.contains("+447700900123"), 5000));
        assertTrue(AppHost.waitFor(() -> AppHost.describe(call).contains("Bob Example"), 5000));
        // The account owner's leg is the leader's, and the leader's side menu shows the record
        // item.
        assertTrue(AudioCallApi.conference(CODE).leg("Bob Example").leader);
        assertEquals(View.VISIBLE, VideoCallJobsTest.row(call, ConferenceActivity.ITEM_RECORD).getVisibility());
        endCall(call);
    }

    @Test
    public void inCallControl() {
        // Registered under ContactsContract.AUTHORITY so the app's contact pick and contact save
        // reach it; the reference is kept so saved can be checked.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ConferenceActivity call = ownMeeting(R.id.b_audioMeetingDialogStartOwnMeeting, AudioProvisioningApi.SEED_PIN);
        // Starting one's own meeting also places a phone call.
        assertEquals(Intent.ACTION_CALL, started().getAction());
        AudioCallApi.Conference conf = AudioCallApi.conference(CODE);
        AudioCallApi.Leg carol = AudioCallApi.phoneJoins(CODE, "Carol Jones", "+441632960101");
        AudioCallApi.Leg dave = AudioCallApi.phoneJoins(CODE, "Dave Smith", "+441632960102");

        // Opens Carol's cell in the in-call grid and presses mute; the check that follows requires
        // Dave to stay unmuted.
        popup(call, R.id.gv_participantInCall, "Carol Jones", R.id.b_ActionMute, R.string.ConfPopUpMute);
        assertTrue(AppHost.waitFor(() -> carol.muted && !dave.muted, 5000));
        menu(call, ConferenceActivity.ITEM_MUTE_ALL);
        // Mute all reaches Dave too, and the same menu row then shows the unmute-all text.
        assertTrue(AppHost.waitFor(() -> dave.muted && call.getString(R.string.SideMenuUnmuteAllText)
                .equals(rowText(call, ConferenceActivity.ITEM_MUTE_ALL)), 5000));

        menu(call, ConferenceActivity.ITEM_LOCK);
        assertTrue(AppHost.waitFor(() -> conf.locked, 5000));
        // The conference is locked, so Erin is placed in waiting instead of joining.
        AudioCallApi.Leg erin = AudioCallApi.phoneJoins(CODE, "Erin Walsh", "+441632960103");
        assertTrue(AppHost.waitFor(() -> call.findViewById(R.id.rl_participantWaitingRoom).getVisibility() == View.VISIBLE, 5000));
        call.findViewById(R.id.rl_participantWaitingRoom).performClick();
        assertTrue(AppHost.waitFor(() -> VideoCallJobsTest.cell(call, R.id.gv_participantWaiting, "Erin Walsh") != null, 5000));
        // Pressing this layout must unlock the conference, clear Erin's waiting state and move her
        // cell into the in-call grid.
        call.findViewById(R.id.rl_participantInWaitingButtonLayout).performClick();
        assertTrue(AppHost.waitFor(() -> !conf.locked && !erin.waiting
                && VideoCallJobsTest.cell(call, R.id.gv_participantInCall, "Erin Walsh") != null, 5000));

        menu(call, ConferenceActivity.ITEM_RECORD);
        assertTrue(AppHost.waitFor(() -> conf.recording, 5000));
        // A private call moves Carol's cell into the private grid and sets isPrivate on her leg on
        // the server.
        popup(call, R.id.gv_participantInCall, "Carol Jones", R.id.b_ActionCall, R.string.ConfPopUpInPrivateCall);
        assertTrue(AppHost.waitFor(() -> VideoCallJobsTest.cell(call, R.id.gv_participantPrivate, "Carol Jones") != null, 5000));
        assertTrue(carol.isPrivate);
        call.findViewById(R.id.rl_endPrivateCallLayout).performClick();
        assertTrue(AppHost.waitFor(() -> !carol.isPrivate, 5000));
        popup(call, R.id.gv_participantInCall, "Dave Smith", R.id.b_ActionDisconnect, R.string.ConfPopUpDisconnected);
        // Disconnecting removes the leg on the server, and the name must also leave the screen's
        // description.
        assertTrue(AppHost.waitFor(() -> conf.leg("Dave Smith") == null && !AppHost.describe(call).contains("Dave Smith"), 5000));

        menu(call, ConferenceActivity.ITEM_ADD_PARTICIPANT);
        // The neutral button of the add-participant dialog opens the callout form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Activity form = next();
        ((EditText) form.findViewById(R.id.CalloutFormName)).setText("Frank Lee");
        ((EditText) form.findViewById(R.id.CalloutFormNumber)).setText("+44 7700 900456");
        ((CheckBox) form.findViewById(R.id.CalloutFormSave)).setChecked(true);
        form.findViewById(R.id.CalloutDialButton).performClick();
        // The server records the name with the number's spaces stripped: "+44 7700 900456" becomes
        // "+447700900456". The form closes after dialling.
        assertTrue(AppHost.waitFor(() -> conf.dialOuts.contains("Frank Lee +447700900456") && form.isFinishing(), 5000));
        // With save checked, the name and the number go into the contacts provider exactly as
        // typed, spaces included.
        assertTrue(contacts.saved.contains("Frank Lee") && contacts.saved.contains("+44 7700 900456"));
        // Returns to the call screen so the next menu action reaches it.
        AppHost.backTo(call);

        menu(call, ConferenceActivity.ITEM_ADD_PARTICIPANT);
        // The positive button starts a contact pick instead of the form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent pick = started();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns a Data URI with id 7; the app then queries Contacts, whose single row gives
        // Grace Hopper and "+44 7700 900789", dialled as "+447700900789".
        shadowOf(call).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, 7)));
        assertTrue(AppHost.waitFor(() -> conf.dialOuts.contains("Grace Hopper +447700900789")
                && AppHost.describe(call).contains("Grace Hopper"), 5000));

        endCall(call);
        // When the leader ends the call every leg goes, unlike the participant case in
        // joinByNumberAndCode, where Carol stayed.
        assertTrue(AppHost.waitFor(() -> conf.legs.isEmpty(), 5000));
    }

    /** The other participant adapter: private follows the participant's privacy, a row recycled for the leader keeps no controls. */
    @Test
    public void otherParticipantAdapter_privateAndRecycledRow() {
        ConferenceActivity call = ownMeeting(R.id.b_audioMeetingDialogStartOwnMeeting, AudioProvisioningApi.SEED_PIN);
        AudioCallApi.Leg carol = AudioCallApi.phoneJoins(CODE, "Carol Jones", "+441632960101");
        assertTrue(AppHost.waitFor(() -> AppHost.describe(call).contains("Carol Jones"), 5000));
        // A new adapter over the call's conference view, driven directly rather than through the
        // screen's own grid.
        CopyOfConferenceEfficientAdapter adapter = new CopyOfConferenceEfficientAdapter(call, AppMVC.getInstance().getConferenceView(call));
        // Set before any getView, so the rows are built for a leader's call.
        adapter.isLeaderCall = true;
        ParticipantBean guest = new ParticipantBean();
        // The guest bean takes Carol's leg id, so its private button acts on her leg on the
        // server.
        guest.setId(carol.id);
        guest.setType("1");
        guest.setMuted(true);
        ParticipantBean leader = new ParticipantBean();
        leader.setType("0");
        adapter.setParticipantList(List.of(guest, leader));
        // With no view to recycle, position 0 (the guest) gets a new row.
        View row = adapter.getView(0, null, null);
        // The top area is pressed before the private button.
        row.findViewById(R.id.ParticipantTopArea).performClick();
        row.findViewById(R.id.ParticipantPrivateButton).performClick();
        assertTrue(AppHost.waitFor(() -> carol.isPrivate, 5000));
        // The guest's row is passed back as convertView for position 1, the leader bean of type
        // "0".
        adapter.getView(1, row, null);
        assertEquals(View.GONE, row.findViewById(R.id.ParticipantsAllButtonsLayout).getVisibility());
        // The recycled row must drop both the button layout and the mute listener, so nothing left
        // on it can act on the guest.
        assertFalse(row.findViewById(R.id.ParticipantMuteButton).hasOnClickListeners());
        endCall(call);
    }

    @Test
    public void disabledMenuItemIgnoresItsToggle() {
        ConferenceActivity call = ownMeeting(R.id.b_audioMeetingDialogStartOwnMeeting, AudioProvisioningApi.SEED_PIN);
        assertTrue(AppHost.waitFor(() -> AppHost.describe(call).contains("Bob Example"), 5000));
        AudioCallApi.Conference conf = AudioCallApi.conference(CODE);
        menu(call, ConferenceActivity.ITEM_LOCK);
        assertTrue(AppHost.waitFor(() -> conf.locked, 5000));
        AudioCallApi.phoneJoins(CODE, "Erin Walsh", "+441632960103");
        assertTrue(AppHost.waitFor(() -> call.findViewById(R.id.rl_participantWaitingRoom).getVisibility() == View.VISIBLE, 5000));
        // Opening the waiting room is what must leave the lock row disabled, which the next check
        // polls for up to 8000 ms.
        call.findViewById(R.id.rl_participantWaitingRoom).performClick();
        SideBarMenuItem lock = VideoCallJobsTest.row(call, ConferenceActivity.ITEM_LOCK);
        assertTrue(AppHost.waitFor(() -> !lock.isEnabled(), 8000));
        // The home item brings the side menu into view so the disabled row can be touched.
        shadowOf(call).clickMenuItem(android.R.id.home);
        View toggle = lock.findViewById(R.id.tb_sideMenuItem);
        // A raw down/up touch pair at (1,1) goes through touch dispatch on the toggle instead of
        // calling performClick.
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // A wait whose condition always holds, with zero timeout and its result ignored, placed
        // between the touch and the checks.
        AppHost.waitFor(() -> true, 0);
        assertEquals(View.VISIBLE, call.findViewById(R.id.sv_conferenceSideMenu).getVisibility());
        // The menu stays open and the conference stays locked: the disabled row ignored the
        // toggle.
        assertTrue(conf.locked);
        shadowOf(call).clickMenuItem(android.R.id.home);
        endCall(call);
    }

    @Test
    public void notesAndInviteDuringTheCall() {
        ConferenceActivity call = joined(CODE);
        ConferenceMVC mvc = AppMVC.getInstance().getConferenceView(call).mvc;
        assertTrue(AppHost.waitFor(() -> AppHost.describe(call).contains("Alice Example"), 5000));
        menu(call, ConferenceActivity.ITEM_NOTES);
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("", ((EditText) shadowOf(notes).getView()).getText().toString());
        // The notes box starts empty and the model reports no edit.
        assertFalse(mvc.hasNoteEdited());
        ((EditText) shadowOf(notes).getView()).setText("Agenda: budget");
        notes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true, 0);
        assertEquals("Agenda: budget", mvc.getNote());
        // Saving the dialog stores the text as the note and marks it edited.
        assertTrue(mvc.hasNoteEdited());

        // Takes the dial intent from the join out of the way, so the next started() returns the
        // invite.
        started();  // the dial intent
        menu(call, ConferenceActivity.ITEM_INVITE);
        // The started intent carries the mail intent in its EXTRA_INTENT extra.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("message/rfc822", mail.getType());
        // The body keeps the dial-in number with spaces, as typed, in both the plain line and the
        // tel link, unlike the dialled URI.
        assertTrue(body, body.startsWith("Alice Example has invited you to an audio meeting.")
                && body.contains("Dial in: +44 20 7946 0200") && body.contains("Conference code: 8800123")
                && body.contains("tel:+44 20 7946 0200,,,8800123#"));

        menu(call, ConferenceActivity.ITEM_END);
        // Ending with an edited note starts a second mail whose text is the note alone.
        Intent notesMail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Agenda: budget", notesMail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void wrongCodeAndRefusedLeaderLoginEndTheCallWithTheReason() {
        // No conference has this code, so the call must close with the unknown-conference toast
        // and no call in progress.
        ConferenceActivity call = joined("1234567");
        assertTrue(AppHost.waitFor(call::isFinishing, 5000));
        assertEquals(call.getString(R.string.AudioErrorUnknownConference), ShadowToast.getTextOfLatestToast());
        assertFalse(AppMVC.getInstance().getConferenceView(call).mvc.isCallInProgress());

        // "0000" is not the seed PIN, so leader login is refused and no call-back is requested.
        ConferenceActivity own = ownMeeting(R.id.b_audioMeetingDialogRequestCallBack, "0000");
        assertTrue(AppHost.waitFor(own::isFinishing, 5000));
        assertEquals(call.getString(R.string.AudioErrorLeaderLogin), ShadowToast.getTextOfLatestToast());
        assertTrue(AudioCallApi.conference(CODE).callbacks.isEmpty());
    }

    @Test
    public void droppedLineClosesTheCallAndBadDialOutIsShown() {
        ConferenceActivity call = ownMeeting(R.id.b_audioMeetingDialogStartOwnMeeting, AudioProvisioningApi.SEED_PIN);
        assertTrue(AppHost.waitFor(() -> AppHost.describe(call).contains("Bob Example"), 5000));
        menu(call, ConferenceActivity.ITEM_ADD_PARTICIPANT);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Activity form = next();
        ((EditText) form.findViewById(R.id.CalloutFormNumber)).setText("12");
        form.findViewById(R.id.CalloutDialButton).performClick();
        assertTrue(AppHost.waitFor(() -> call.getString(R.string.AudioErrorInvalidNumber).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(form.isFinishing());
        assertTrue(AudioCallApi.conference(CODE).dialOuts.isEmpty());

        AudioCallApi.Conference conf = AudioCallApi.conference(CODE);
        // Removing the owner's leg on the server drops the line; the app must notice, close the
        // call and show the disconnected toast.
        conf.legs.remove(conf.leg("Bob Example").id);
        assertTrue(AppHost.waitFor(call::isFinishing, 5000));
        assertEquals(call.getString(R.string.AudioErrorDisconnected), ShadowToast.getTextOfLatestToast());
        assertFalse(AppMVC.getInstance().getConferenceView(call).mvc.isCallInProgress());
    }

    @Test
    public void dialAGroup() throws Exception {
        Activity meetings = meetingsTab(AudioProvisioningApi.SEED_PIN);
        GroupsMVC groups = AppMVC.getInstance().getMeetingsView().getGroupsMVC();
        Group team = groups.createGroupWithName("Team");
        team.addContactWithName("Carol Jones", "+44 1632 960101", "Mobile", "1");
        team.addContactWithName("Dave Smith", "01632 960102", "Work", "2");
        // Saved before the groups tab is opened, so the tab lists the new group.
        groups.saveGroups();
        meetings.findViewById(R.id.groupsTabLayout).performClick();
        ListView list = meetings.findViewById(R.id.groupListView);
        // Row 0 is built straight from the list's adapter and its call button is pressed.
        list.getAdapter().getView(0, null, list).findViewById(R.id.favoriteCallButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ConferenceActivity call = (ConferenceActivity) next();
        AudioCallApi.Conference conf = AudioCallApi.conference(CODE);
        assertTrue(AppHost.waitFor(() -> AppHost.describe(call).contains("Dave Smith") && conf.dialOuts.size() == 2, 5000));
        // Sorted because the two dial-outs can come back in either order. Spaces are stripped and
        // the leading 0 of "01632 960102" is kept.
        assertEquals(List.of("Carol Jones +441632960101", "Dave Smith 01632960102"), conf.dialOuts.stream().sorted().toList());
        // A group call also calls back the owner's stored number exactly once, as leader.
        assertEquals(List.of("+447700900123"), conf.callbacks);
        assertTrue(conf.leg("Bob Example").leader);
        endCall(call);
    }

    @Test
    public void headsetPlugSwitchesTheSpeaker() {
        ConferenceActivity call = joined(CODE);
        AudioManager audio = call.getSystemService(AudioManager.class);
        // A state of 0 (unplugged) must turn the speaker on, and a state of 1 must turn it off.
        call.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        AppHost.waitFor(() -> true, 0);
        assertTrue(audio.isSpeakerphoneOn());
        call.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        AppHost.waitFor(() -> true, 0);
        assertFalse(audio.isSpeakerphoneOn());
        endCall(call);
        // Drives the finished screen through pause, stop and destroy by hand.
        Instrumentation closing = new Instrumentation();
        closing.callActivityOnPause(call);
        closing.callActivityOnStop(call);
        closing.callActivityOnDestroy(call);
        call.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        AppHost.waitFor(() -> true, 0);
        // After destruction, an unplug broadcast must leave the speaker off.
        assertFalse(audio.isSpeakerphoneOn());
    }

    // ---- support ----

    /** A video user joins an audio meeting from the join form: the bridge number, the code, a name; dial now. */
    private static ConferenceActivity joined(String code) {
        store().setBoolean("User.isVidRegistered", true);
        // This name is the one the participant checks look for.
        store().setString("VGE.vidUserName", "Alice Example");
        AppHost.launch();
        // The user looks at the tab before touching it: its delayed start-up work has run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Activity join = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), JoinMeetingActivity.class));
        ((EditText) join.findViewById(R.id.dialInNumber)).setText("+44 20 7946 0200");
        ((EditText) join.findViewById(R.id.meetingCode)).setText(code);
        ((EditText) join.findViewById(R.id.favouriteName)).setText("Weekly sync");
        join.findViewById(R.id.joinMeetingJoinButton).performClick();
        // Two dialogs are confirmed in turn; the second is read as the latest dialog only after
        // the zero-timeout wait.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity call = next();
        // The title of the call screen is the favourite name typed into the form.
        assertEquals("Weekly sync", call.getActionBar().getTitle());
        return (ConferenceActivity) call;
    }

    /**
     * The seed audio account's owner, logged in after the start's audio removal check, opens the meetings tab's
     * audio meeting dialog and presses the button (start own meeting, confirmed; or call me back). The leader
     * PIN kept by the app is then pin (changed elsewhere when it is not the account's).
     */
    private static ConferenceActivity ownMeeting(int button, String pin) {
        meetingsTab(pin).findViewById(R.id.b_AudioMeetingButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
        // Only starting one's own meeting asks for the extra confirmation; call-back goes straight
        // to the call.
        if (button == R.id.b_audioMeetingDialogStartOwnMeeting) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        return (ConferenceActivity) next();
    }

    /** The seed audio account's owner logged in (leader PIN kept by the app: pin), on the meetings tab. */
    private static Activity meetingsTab(String pin) {
        store().setBoolean("User.isVidRegistered", true);
        store().setBoolean("User.isAudRegistered", true);
        // Both registered flags are set before this launch.
        Activity meetings = ((MainTab) AppHost.launch()).getCurrentActivity();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The start cleared the audio flag, so audio must be logged in again below.
        assertFalse(store().getBoolean("User.isAudRegistered"));
        AppMVC.getInstance().getRegisterView(meetings).getRegisterMVC()
                .registerVGEAudio(AudioProvisioningApi.SEED_OWNER_NUMBER, AudioProvisioningApi.SEED_PIN);
        // Takes away the intent started by the login.
        started();  // the account details
        // The number the server is expected to call back (see ownMeetingWithCallback and
        // dialAGroup).
        store().setString("User.audPhoneNumber", "+447700900123");
        store().setString("VGE.audPin", pin);
        // A new MainTab with the "tab" extra 1, the meetings tab, and another second of main
        // looper before its screen is returned.
        MainTab tab = (MainTab) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MainTab.class).putExtra("tab", 1));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return tab.getCurrentActivity();
    }

    private static void endCall(ConferenceActivity call) {
        menu(call, ConferenceActivity.ITEM_END);
        // Checked without waiting: the end item finishes the screen at once, and the model must no
        // longer report a call in progress.
        assertTrue(call.isFinishing());
        assertFalse(AppMVC.getInstance().getConferenceView(call).mvc.isCallInProgress());
    }

    /** The address book: one phone entry to pick (Grace Hopper), and the names and numbers saved into it. */
    public static class Contacts extends ContentProvider {
        /**
         * Every value of every insert, flattened into one list; tests check membership only.
         */
        final List<Object> saved = new CopyOnWriteArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query gets one row, whatever its selection or URI.
            MatrixCursor c = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // The NUMBER column gets "+44 7700 900789" and DISPLAY_NAME gets "Grace Hopper".
                // Every other column gets "7", matching the id 7 returned by the pick.
                row[i] = projection[i].equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? "+44 7700 900789"
                        : projection[i].equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? "Grace Hopper" : "7";
            }
            c.addRow(row);
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The values of one insert are appended in valueSet order.
            saved.addAll(values.valueSet().stream().map(e -> e.getValue()).toList());
            // The returned id is the running count of saved values, not of rows: after the Frank
            // Lee save it is at least 2.
            return ContentUris.withAppendedId(uri, saved.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
