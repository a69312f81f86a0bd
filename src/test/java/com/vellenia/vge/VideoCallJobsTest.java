/*
 * Exercises video meetings end to end against a local replacement server, started once for the
 * class with a seeded account. Most tests call meetingsTab, which stores a registered video
 * account and launches the app, then reach the call screen through the video meeting dialog. Guest
 * objects join the same rooms over the node's HTTP client API and record its event stream, so each
 * app action is checked from the other side. started() takes the next recorded activity intent out
 * of Robolectric's queue, so helpers must be called in the order the app opens screens.
 * PexkitManager fields are read by reflection to see when media is present or the conference is
 * gone.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvenix.mvc.PexkitManager;
import com.lanvenix.mvc.Storage;
import com.selbenex.pexkit.Conference;
import com.selbenex.pexkit.ConferenceDelegate;
import com.selbenex.pexkit.IStatusResponse;
import com.selbenex.pexkit.Participant;
import com.selbenex.pexkit.ServiceResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Video meetings: joining, PIN, in-call controls, room system by QR code, server hang-up. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallJobsTest {

    @BeforeClass
    public static void server() {
        // The server and the seeded account are shared by every test in the class. Tests release
        // their guests in finally blocks so rooms do not carry participants into later tests.
        AppHost.startServer();
        localserver.VideoAccountApi.seed();
    }

    @After
    public void reset() throws Exception {
        // Runs after each test, before the next one launches the app again.
        AppHost.reset();
    }

    @Test
    public void joinByTypedAddress() throws Exception {
        ConferenceActivity call = typed("open", "");
        // The subtitle is the call clock, matching minutes and two-digit seconds such as "0:05".
        assertTrue(call.getActionBar().getSubtitle().toString().matches("\\d+:\\d\\d"));
        // In room open, Bob must also see that Alice has media.
        seenAsChairThenEnd(call, "open", "", "\"has_media\":true");
    }

    @Test
    public void joinOwnRoomFromMeetingsTab() throws Exception {
        // The guest joins Alice's own room with the PIN string "none".
        seenAsChairThenEnd(ownRoom(), "alice", "none");
    }

    @Test
    public void joinFromFavourite() throws Exception {
        // Calls.favourites holds the favourite as JSON. The team room's PIN that Bob uses later,
        // 2222, is separate from this meetingCode.
        new Storage(RuntimeEnvironment.getApplication()).setString("Calls.favourites",
                "[{\"id\":\"1\",\"name\":\"Team\",\"dialNumber\":\"team@localhost\",\"meetingCode\":\"1111\",\"favType\":\"video\"}]");
        // The app starts again with the favourite stored.
        AppHost.reset();
        AppMVC.init(RuntimeEnvironment.getApplication());
        Activity meetings = meetingsTab();
        meetings.findViewById(R.id.favouritesTabLayoutForNoAudioRegistered).performClick();
        ViewGroup list = meetings.findViewById(R.id.favouriteListView);
        // If the list has not laid out any rows yet, the adapter builds row 0 directly so its
        // click area can still be found.
        View row = list.getChildCount() > 0 ? list.getChildAt(0) : ((android.widget.ListView) list).getAdapter().getView(0, null, list);
        row.findViewById(R.id.favouriteCallClickArea).performClick();
        // Confirms the join in the dialog that follows the tap.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ConferenceActivity call = inCall(next());
        assertEquals("Team", call.getActionBar().getTitle());
        seenAsChairThenEnd(call, "team", "2222");
    }

    @Test
    public void pinAskedWrongPinRefusedGuestOnlyRoomJoinsWithout() throws Exception {
        // team is joined with no PIN, so the app must show a dialog asking for one within 8 s.
        ConferenceActivity call = (ConferenceActivity) typedJoin("team", "");
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 8000));
        AlertDialog pinDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(call.getString(R.string.PexKitMessageErrorPinRequired), shadowOf(pinDialog).getMessage().toString());
        ((EditText) shadowOf(pinDialog).getView()).setText("9999");
        // With a wrong PIN, the call screen finishes and the invalid-PIN toast appears.
        pinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(call::isFinishing, 5000));
        assertTrue(AppHost.waitFor(() -> call.getString(R.string.PexKitMessageErrorInvalidPIN).equals(ShadowToast.getTextOfLatestToast()), 3000));

        // alice joined with no PIN gives a guest. The lock item is hidden for a guest.
        ConferenceActivity guestCall = inCall(typedJoin("alice", ""));
        assertEquals(View.GONE, row(guestCall, ConferenceActivity.ITEM_LOCK).getVisibility());
        // The host joins with PIN 1234, the host PIN that meetingsTab stores, and must see Alice
        // with the guest role.
        Guest host = joined(guestCall, "alice", "1234", "Host");
        try {
            assertTrue(AppHost.waitFor(() -> host.saw("\"display_name\":\"Alice Example\"", "\"role\":\"guest\""), 5000));
            // The uuid is read before the call ends so the participant_delete event can be matched
            // to Alice.
            String alice = host.uuidOf("Alice Example");
            endCall(guestCall);
            assertTrue(AppHost.waitFor(() -> host.saw("participant_delete", alice), 5000));
        } finally {
            host.leave();
        }
    }

    @Test
    public void inCallChatMuteAndCamera() throws Exception {
        ConferenceActivity call = ownRoom();
        Guest bob = joined(call, "alice", "none", "Bob");
        try {
            // Alice's message must reach Bob's stream with her as origin, and Bob's reply must
            // appear on the call screen.
            menu(call, ConferenceActivity.ITEM_CHAT);
            ((EditText) call.findViewById(R.id.chat_room_input_text)).setText("Hello Bob");
            call.findViewById(R.id.chat_room_send_button).performClick();
            assertTrue(AppHost.waitFor(() -> bob.saw("message_received", "\"origin\":\"Alice Example\"", "Hello Bob"), 5000));
            bob.post("message", new JSONObject().put("type", "text/plain").put("payload", "Hi Alice"));
            assertTrue(AppHost.waitFor(() -> AppHost.describe(call).contains("Hi Alice"), 5000));

            // Muting oneself and turning the camera off switch each row's label to the opposite
            // action. With the camera off, the enable-video tile is shown.
            menu(call, ConferenceActivity.ITEM_MUTE_ME);
            assertEquals(call.getString(R.string.SideMenuUnmuteMeText), rowText(call, ConferenceActivity.ITEM_MUTE_ME));
            menu(call, ConferenceActivity.ITEM_CAMERA);
            assertEquals(call.getString(R.string.SideMenuCameraOnText), rowText(call, ConferenceActivity.ITEM_CAMERA));
            assertEquals(View.VISIBLE, call.findViewById(R.id.rl_participantEnableVideoCall).getVisibility());

            String bobId = bob.uuidOf("Bob");
            // Mute all must reach Bob as is_muted YES before the row offers unmute all. Bob's own
            // popup then sends is_muted NO.
            menu(call, ConferenceActivity.ITEM_MUTE_ALL);
            assertTrue(AppHost.waitFor(() -> bob.saw("participant_update", bobId, "\"is_muted\":\"YES\""), 5000));
            assertTrue(AppHost.waitFor(() -> call.getString(R.string.SideMenuUnmuteAllText).equals(rowText(call, ConferenceActivity.ITEM_MUTE_ALL)), 3000));
            popup(call, R.id.gv_participantInCall, "Bob", R.id.b_videoPopupButtonOne, R.string.ConfPopUpUnMute);
            assertTrue(AppHost.waitFor(() -> bob.saw("participant_update", bobId, "\"is_muted\":\"NO\""), 5000));
        } finally {
            bob.leave();
        }
        endCall(call);
    }

    @Test
    public void inCallLockAdmitDisconnectAndEndForAll() throws Exception {
        ConferenceActivity call = ownRoom();
        Guest bob = joined(call, "alice", "none", "Bob");
        Guest carol = null, dan = null;
        try {
            // Once the room is locked, a new arrival (Carol) waits and appears in the waiting
            // grid.
            menu(call, ConferenceActivity.ITEM_LOCK);
            assertTrue(AppHost.waitFor(() -> bob.saw("conference_update", "\"locked\":true"), 5000));
            // waiting and carol are the same guest: the lambdas need a local that is not
            // reassigned, while carol can still be set for the finally block.
            Guest waiting = carol = new Guest("alice", "none", "Carol");
            assertTrue(AppHost.waitFor(() -> call.findViewById(R.id.rl_participantWaitingRoom).getVisibility() == View.VISIBLE, 5000));
            call.findViewById(R.id.rl_participantWaitingRoom).performClick();
            popup(call, R.id.gv_participantWaiting, "Carol", R.id.b_videoPopupButtonOne, R.string.ConfPopUpAddToMeeting);
            // Admitting Carol from her popup moves her service_type to conference.
            assertTrue(AppHost.waitFor(() -> waiting.saw("participant_update", waiting.uuid, "\"service_type\":\"conference\""), 5000));
            // The host admits everyone still waiting at once.
            Guest waitingToo = dan = new Guest("alice", "none", "Dan");
            assertTrue(AppHost.waitFor(() -> cell(call, R.id.gv_participantWaiting, "Dan") != null, 5000));
            // Calls unlockAllParticipant on the conference model directly, not through the UI.
            AppMVC.getInstance().getConferenceView(call).mvc.unlockAllParticipant();
            assertTrue(AppHost.waitFor(() -> waitingToo.saw("participant_update", waitingToo.uuid, "\"service_type\":\"conference\""), 5000));
            menu(call, ConferenceActivity.ITEM_LOCK);
            assertTrue(AppHost.waitFor(() -> bob.saw("conference_update", "\"locked\":false"), 5000));

            // Bob is disconnected from his popup. His stream gets a disconnect with a reason, and
            // his name leaves the screen.
            popup(call, R.id.gv_participantInCall, "Bob", R.id.b_videoPopupButtonTwo, R.string.ConfPopUpDisconnected);
            assertTrue(AppHost.waitFor(() -> bob.saw("disconnect", "\"reason\""), 5000));
            assertTrue(AppHost.waitFor(() -> !AppHost.describe(call).contains("Bob"), 5000));

            endCall(call);
            // Ending the call as leader also disconnects Carol.
            assertTrue(AppHost.waitFor(() -> waiting.saw("disconnect", "\"reason\""), 5000));
        } finally {
            bob.leave();
            // carol and dan stay null if the test fails before they are created.
            if (carol != null) {
                carol.leave();
            }
            if (dan != null) {
                dan.leave();
            }
        }
    }

    @Test
    public void inCallLayoutSipDialOutAndInvite() throws Exception {
        ConferenceActivity call = ownRoom();
        menu(call, ConferenceActivity.ITEM_LAYOUT);
        Activity layouts = next();
        // Choosing the 2:21 layout and saving closes the layout screen and stores "2:21" on the
        // conference view.
        layouts.findViewById(R.id.video_layout_button_2_21).performClick();
        layouts.findViewById(R.id.rl_videoStreamLayoutSaveButtonLayout).performClick();
        assertTrue(AppHost.waitFor(layouts::isFinishing, 5000));
        assertEquals("2:21", AppMVC.getInstance().getConferenceView(call).videoLayout);

        menu(call, ConferenceActivity.ITEM_ADD_PARTICIPANT);
        Activity dial = next();
        ((EditText) dial.findViewById(R.id.et_videoDialOutSIPURI)).setText("sip:boardroom@localhost");
        dial.findViewById(R.id.b_videoDialOutDialSIPURI).performClick();
        assertTrue(dial.isFinishing());
        assertTrue(AppHost.waitFor(() -> AppHost.describe(call).contains("boardroom@localhost"), 5000));
        assertFalse("".equals(ShadowToast.getTextOfLatestToast()));
        menu(call, ConferenceActivity.ITEM_INVITE);
        // Invite starts a chooser. Its wrapped mail text holds the room address and a join link
        // with the name and address URL-encoded, where %40 is the @ sign.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("alice@localhost"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("https://localhost/?act=join&na=My+Meeting&di=alice%40localhost"));
        endCall(call);
    }

    @Test
    public void roomSystemByQrCode() throws Exception {
        Activity meetings = meetingsTab();
        meetings.findViewById(R.id.b_VideoMeetingButton).performClick();
        dialogButton(R.id.b_videoMeetingDialogScanQRCode);
        Intent scan = started();
        assertEquals(VideoQRCodeScanActivity.class.getName(), scan.getComponent().getClassName());
        // Hands the scanner's result back to the meetings tab. That starts a call that lists the
        // room system, and the user joins muted, since the row offers unmute.
        shadowOf(meetings).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr_code", "sip:boardroom@localhost"));
        ConferenceActivity call = inCall(next());
        assertTrue(AppHost.waitFor(() -> AppHost.describe(call).contains("boardroom@localhost"), 5000));
        assertEquals(call.getString(R.string.SideMenuUnmuteMeText), rowText(call, ConferenceActivity.ITEM_MUTE_ME));

        // The user sees the meeting's media before scanning the room system's code in the call.
        assertTrue(AppHost.waitFor(() -> (Boolean) managerField("mHasMediaForActivityState"), 5000));
        menu(call, ConferenceActivity.ITEM_ROOM_SYSTEM);
        Intent inCallScan = started();
        assertEquals(VideoQRCodeScanActivity.class.getName(), inCallScan.getComponent().getClassName());
        // The in-call scan result adds huddle@localhost to the call.
        shadowOf(call).receiveResult(inCallScan, Activity.RESULT_OK, new Intent().putExtra("qr_code", "huddle@localhost"));
        assertTrue(AppHost.waitFor(() -> AppHost.describe(call).contains("huddle@localhost"), 5000));
        // Media comes back after the scan before the user ends the call.
        assertTrue(AppHost.waitFor(() -> (Boolean) managerField("mHasMediaForActivityState"), 5000));
        endCall(call);
    }

    /** The leader ends the call before the meeting is joined, as on the first call since the app started. */
    @Test
    public void leaderEndsTheCallBeforeTheMeetingIsJoined() throws Exception {
        // The conferencing node's lookup is held until End is pressed, then answers.
        List<Runnable> lookup = new CopyOnWriteArrayList<>();
        // Every AsyncTask is queued in lookup instead of running, so the call screen starts with
        // its node lookup pending.
        ShadowPausedAsyncTask.overrideExecutor(lookup::add);
        try {
            Activity meetings = meetingsTab();
            meetings.findViewById(R.id.b_VideoMeetingButton).performClick();
            dialogButton(R.id.b_videoMeetingDialogStartOwnMeeting);
            ConferenceActivity call = (ConferenceActivity) next();
            assertTrue(AppHost.waitFor(() -> !lookup.isEmpty(), 5000));
            Field list = PexkitManager.class.getDeclaredField("mParticipantList");
            list.setAccessible(true);
            // Clears the manager's participant list, as it stands before any meeting has been
            // joined.
            list.set(PexkitManager.getManager(), null);
            // End is pressed while the lookup is pending. The queued tasks then run and the main
            // looper drains; the test passes if none of this throws.
            endCall(call);
            lookup.forEach(Runnable::run);
            ShadowLooper.idleMainLooper();
        } finally {
            // Restores the default executor so AsyncTasks in later tests run normally.
            ShadowPausedAsyncTask.reset();
        }
    }

    @Test
    public void selfViewOptionAndRecycledParticipantCell() throws Exception {
        ConferenceActivity call = ownRoom();
        View thumb = call.findViewById(R.id.rl_participantVideoYouThumbMain);
        View inCall = thumb;
        // Walks up from the self thumbnail to the enclosing InCallView, which the options popup
        // needs.
        while (!(inCall instanceof InCallView)) {
            inCall = (View) inCall.getParent();
        }
        VideoSelfPopupMenu options = new VideoSelfPopupMenu(call, true, (InCallView) inCall);
        // Each tap on the camera-view button toggles the thumbnail, hiding it (GONE) first and
        // then showing it again (VISIBLE).
        for (int visibility : new int[] {View.GONE, View.VISIBLE}) {
            options.showToolTip(call.findViewById(R.id.selfVideoView));
            shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(R.id.b_ActionVideoCameraView).performClick();
            assertEquals(visibility, thumb.getVisibility());
        }

        // The user's cell, given back to the grid after showing someone else's photo.
        GridView grid = call.findViewById(R.id.gv_participantInCall);
        ImageView photo = grid.getChildAt(0).findViewById(R.id.iv_participant_photo);
        // A 4x4 bitmap stands for another person's photo. Rebinding the cell to position 0, the
        // user's own, must clear it.
        photo.setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        grid.getAdapter().getView(0, grid.getChildAt(0), grid);
        assertNull(photo.getDrawable());
        endCall(call);
    }

    @Test
    public void qrScanAsksAgainAfterAPause() {
        // The activity is set up, paused and resumed. The scan prompt dialog must then show within
        // 12 s.
        VideoQRCodeScanActivity scan = Robolectric.buildActivity(VideoQRCodeScanActivity.class).setup().pause().resume().get();
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 12000));
        assertEquals(scan.getString(R.string.ScanQrCodeDialogMsgText),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void hangUpByTheServerClosesTheCallScreen() throws Exception {
        ConferenceActivity call = ownRoom();
        Guest host = joined(call, "alice", "1234", "Host");
        try {
            // The host disconnects Alice through the API. The call screen must finish, no call
            // stays in progress and the meeting bundle is null.
            host.post("participants/" + host.uuidOf("Alice Example") + "/disconnect", new JSONObject());
            assertTrue(AppHost.waitFor(call::isFinishing, 5000));
            assertFalse(AppMVC.getInstance().getConferenceView(call).mvc.isCallInProgress());
            assertEquals(null, AppMVC.getInstance().getMeetingBundle());
        } finally {
            host.leave();
        }
    }

    @Test
    public void refusedPreAuthorisationEndsTheJoinAndAsksForThePassword() throws Exception {
        Activity meetings = meetingsTab();
        // A stored password that differs from the seeded one gets the join refused: the call
        // screen opens, then finishes, and the app flags the password dialog.
        new Storage(RuntimeEnvironment.getApplication()).setString("VGE.vidVrmPassword", "changed-elsewhere");
        meetings.findViewById(R.id.b_VideoMeetingButton).performClick();
        dialogButton(R.id.b_videoMeetingDialogStartOwnMeeting);
        Activity call = next();
        assertTrue(call instanceof ConferenceActivity);
        assertTrue(AppHost.waitFor(call::isFinishing, 5000));
        assertTrue(AppMVC.getInstance().showEnterPasswordDialogForVideoLogin);
    }

    @Test
    public void stoppedEventsDeliverNoMore() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        Conference conference = listening(calls);
        // After stop, Bob joining room open must not be reported within 2 s.
        conference.stop();
        Guest bob = new Guest("open", "", "Bob");
        try {
            assertFalse(AppHost.waitFor(() -> calls.contains("added Bob"), 2000));
        } finally {
            bob.leave();
            // Releases Dan's token so the node ends his session.
            conference.releaseToken(new IStatusResponse());
        }
    }

    @Test
    public void eventStreamEndedByTheNodeIsReported() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        Conference conference = listening(calls);
        // The node ends the participant's session and its stream, without a disconnect event.
        HttpURLConnection end = (HttpURLConnection) new URL("http://localhost/api/client/v2/conferences/open/release_token").openConnection();
        end.setRequestProperty("token", conference.getToken());
        Guest.send(end, new JSONObject());
        assertTrue(AppHost.waitFor(() -> calls.contains("reset"), 5000));
        conference.stop();
    }

    // ---- support ----

    /** With the app started, Dan joins the room open as the call manager joins one and listens to its events; calls records the delegate's calls. */
    private static Conference listening(List<String> calls) throws Exception {
        // Launches the app first; the tab it returns is not needed.
        meetingsTab();
        Conference conference = new Conference("Dan", new URI("open@localhost"), "");
        conference.setDelegate(new ConferenceDelegate() {
            @Override
            public void participantAdded(Participant p) {
                calls.add("added " + p.displayName);
            }
            @Override
            public void participantSyncEnd(Participant[] participants) {
                calls.add("synced");
            }
            @Override
            public void connectionReset() {
                calls.add("reset");
            }
        });
        IStatusResponse record = new IStatusResponse() {
            @Override
            public void response(ServiceResponse status) {
                calls.add(status.toString());
            }
        };
        // The order matters: connect must answer Ok, the token request must log in, and events are
        // listened for until the participant sync ends.
        conference.connect(record);
        assertTrue(AppHost.waitFor(() -> calls.contains("Ok"), 5000));
        conference.requestToken(record);
        assertTrue(AppHost.waitFor(conference::isLoggedIn, 5000));
        conference.listenForEvents();
        assertTrue(AppHost.waitFor(() -> calls.contains("synced"), 5000));
        return conference;
    }

    /** A video account as the register model keeps it, then the app launched to the meetings tab. */
    private static Activity meetingsTab() {
        Storage s = new Storage(RuntimeEnvironment.getApplication());
        // The stored email and password are the seeded server account's, so sign-in succeeds.
        // vidHostPin 1234 is the PIN host guests join with.
        s.setBoolean("User.isVidRegistered", true);
        s.setString("VGE.vidUserName", "Alice Example");
        s.setString("VGE.vidVrmEmail", localserver.VideoAccountApi.SEED_EMAIL);
        s.setString("VGE.vidVrmPassword", localserver.VideoAccountApi.SEED_PASSWORD);
        s.setString("VGE.vidVmrUrl", "alice@localhost");
        s.setString("VGE.vidHostPin", "1234");
        s.setString("VGE.vidLayoutSetting", "1:7");
        Activity screen = AppHost.launch();
        // The user looks at the tab before touching it: its delayed start-up work has run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The launched screen is the MainTab host, and the meetings activity is its current child.
        return ((MainTab) screen).getCurrentActivity();
    }

    /** Meetings tab, video meeting, join: the typed address and PIN; the screen the app then opens. */
    private static Activity typedJoin(String address, String pin) {
        Activity meetings = meetingsTab();
        meetings.findViewById(R.id.b_VideoMeetingButton).performClick();
        dialogButton(R.id.b_videoMeetingDialogJoinVideoMeeting);
        Activity join = next();
        ((EditText) join.findViewById(R.id.et_joinVideoConferenceURI)).setText(address);
        ((EditText) join.findViewById(R.id.et_joinVideoCallHostPin)).setText(pin);
        join.findViewById(R.id.b_joinVideoMeetingJoinButton).performClick();
        // Returns whatever screen the join starts; inCall then checks that it is the call screen.
        return next();
    }

    private static ConferenceActivity typed(String address, String pin) {
        return inCall(typedJoin(address, pin));
    }

    private static ConferenceActivity ownRoom() {
        Activity meetings = meetingsTab();
        meetings.findViewById(R.id.b_VideoMeetingButton).performClick();
        dialogButton(R.id.b_videoMeetingDialogStartOwnMeeting);
        return inCall(next());
    }

    /** The call screen once in the meeting: the user listed, the clock running. */
    private static ConferenceActivity inCall(Activity screen) {
        ConferenceActivity call = (ConferenceActivity) screen;
        // Waits up to 8 s for the participant list to show Alice and for the clock subtitle to be
        // set.
        assertTrue(AppHost.waitFor(() -> AppHost.describe(call).contains("Alice") && call.getActionBar().getSubtitle() != null, 8000));
        return call;
    }

    /** Another participant joins the room; the app lists it. */
    private static Guest joined(ConferenceActivity call, String room, String pin, String name) throws Exception {
        // The constructor joins and opens the event stream. This then waits until the name appears
        // on the call screen.
        Guest guest = new Guest(room, pin, name);
        assertTrue(AppHost.waitFor(() -> AppHost.describe(call).contains(name), 5000));
        return guest;
    }

    /** Bob joins the room and sees the user there as chair (and the other parts); he leaves, the user ends the call. */
    private static void seenAsChairThenEnd(ConferenceActivity call, String room, String pin, String... more) throws Exception {
        Guest bob = joined(call, room, pin, "Bob");
        try {
            // Alice's name and chair role, plus any extra fragments, must all appear in one event
            // line.
            String[] parts = Stream.concat(Stream.of("\"display_name\":\"Alice Example\"", "\"role\":\"chair\""), Arrays.stream(more))
                    .toArray(String[]::new);
            assertTrue(AppHost.waitFor(() -> bob.saw(parts), 5000));
        } finally {
            bob.leave();
        }
        endCall(call);
    }

    /** Ends the call from the side menu; the app then leaves the meeting on the server. */
    private static void endCall(ConferenceActivity call) throws Exception {
        // Tapping End finishes the activity at once. The manager's conference becomes null only
        // later, after it has left on the server.
        menu(call, ConferenceActivity.ITEM_END);
        assertTrue(call.isFinishing());
        assertFalse(AppMVC.getInstance().getConferenceView(call).mvc.isCallInProgress());
        assertTrue(AppHost.waitFor(() -> managerField("mConference") == null, 5000));
    }

    /** A field of the video call manager, as it stands now. */
    private static Object managerField(String name) {
        try {
            // Reads a private field of the singleton manager. A missing field becomes an
            // IllegalStateException, which fails the test.
            Field field = PexkitManager.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(PexkitManager.getManager());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static SideBarMenuItem row(ConferenceActivity call, int item) {
        ViewGroup menu = call.findViewById(R.id.ll_conferenceSideMenu);
        // Every child of the side menu is cast to SideBarMenuItem. An item id that is not found
        // fails the test.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (((SideBarMenuItem) menu.getChildAt(i)).getItemId() == item) {
                return (SideBarMenuItem) menu.getChildAt(i);
            }
        }
        throw new AssertionError("no side menu item " + item);
    }

    static String rowText(ConferenceActivity call, int item) {
        return ((TextView) row(call, item).findViewById(R.id.tv_item_name)).getText().toString();
    }

    /** Opens the side menu from the action bar and taps the item. */
    static void menu(ConferenceActivity call, int item) {
        // The home button opens the side menu, which must be visible before the item is tapped.
        shadowOf(call).clickMenuItem(android.R.id.home);
        assertEquals(View.VISIBLE, call.findViewById(R.id.sv_conferenceSideMenu).getVisibility());
        row(call, item).performClick();
    }

    /** Taps the participant's tile in the grid, then the popup button that shows the text. */
    static void popup(ConferenceActivity call, int grid, String name, int button, int text) {
        assertTrue(AppHost.waitFor(() -> cell(call, grid, name) != null, 5000));
        cell(call, grid, name).performClick();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        TextView b = content.findViewById(button);
        // The button's text is checked before the tap, so a popup offering another action fails
        // instead of being pressed.
        assertEquals(call.getString(text), b.getText().toString());
        b.performClick();
    }

    static View cell(ConferenceActivity call, int gridId, String name) {
        ViewGroup grid = call.findViewById(gridId);
        // Returns the first child whose name label equals the name exactly, or null. Children
        // without that label are skipped.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView label = grid.getChildAt(i).findViewById(R.id.tv_in_participant_name);
            if (label != null && label.getText().toString().equals(name)) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /** The intent of the screen the app asks for next. */
    static Intent started() {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it found. getNextStartedActivity
        // removes it from the queue, so each intent is returned once.
        assertTrue(AppHost.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000));
        return started[0];
    }

    /** Starts the screen the app asked for. */
    static Activity next() {
        // AppHost.start builds and starts the activity the intent names.
        return AppHost.start(started());
    }

    private static void dialogButton(int id) {
        // Taps a button inside the most recent dialog, which must exist.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.findViewById(id).performClick();
    }

    /** Another participant in a room, joined over the node's client API; it records its events. */
    static final class Guest {
        /**
         * room and uuid are fixed at join. token stays empty until request_token answers, then
         * goes with every later request.
         */
        final String room, uuid;
        private String token = "";
        private final List<String> events = new CopyOnWriteArrayList<>();

        Guest(String room, String pin, String name) throws Exception {
            this.room = room;
            // The first request is sent with the empty token, and the pin header carries the room
            // PIN.
            HttpURLConnection join = connect("request_token");
            join.setRequestProperty("pin", pin);
            JSONObject result = send(join, new JSONObject().put("display_name", name)).getJSONObject("result");
            token = result.getString("token");
            uuid = result.getString("participant_uuid");
            // Opened with the new token. It is read on a daemon thread, so an open stream does not
            // keep the JVM running.
            HttpURLConnection stream = connect("events");
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(stream.getInputStream(), StandardCharsets.UTF_8))) {
                    String event = "";
                    // An "event: " line sets the current event name, and each "data: " line is
                    // recorded as name, space, payload, such as "participant_create {...}". If the
                    // stream fails, a "closed" entry with the exception is recorded.
                    for (String line; (line = in.readLine()) != null; ) {
                        if (line.startsWith("event: ")) {
                            event = line.substring(7);
                        } else if (line.startsWith("data: ")) {
                            events.add(event + " " + line.substring(6));
                        }
                    }
                } catch (Exception e) {
                    events.add("closed " + e);
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        boolean saw(String... parts) {
            // True only if one recorded event contains every part, so the parts must occur
            // together.
            return events.stream().anyMatch(e -> Arrays.stream(parts).allMatch(e::contains));
        }

        /** The uuid of the participant who last joined with this display name. */
        String uuidOf(String name) throws Exception {
            // The wait's result is ignored, and the assertion below reports a miss. The loop keeps
            // the last match, so the newest join with that name wins.
            AppHost.waitFor(() -> saw("participant_create ", "\"display_name\":\"" + name + "\""), 5000);
            String uuid = null;
            for (String e : events) {
                if (e.startsWith("participant_create ") && e.contains("\"display_name\":\"" + name + "\"")) {
                    // The JSON payload starts after the first space, which follows the event name.
                    uuid = new JSONObject(e.substring(e.indexOf(' ') + 1)).getString("uuid");
                }
            }
            assertNotNull(name + " not seen in " + events, uuid);
            return uuid;
        }

        JSONObject post(String cmd, JSONObject body) throws Exception {
            return send(connect(cmd), body);
        }

        void leave() throws Exception {
            post("release_token", new JSONObject());
        }

        private HttpURLConnection connect(String cmd) throws Exception {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/api/client/v2/conferences/" + room + "/" + cmd).openConnection();
            c.setRequestProperty("token", token);
            return c;
        }

        private static JSONObject send(HttpURLConnection c, JSONObject body) throws Exception {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            // For status 400 and above, the body is read from the error stream. Only the first
            // line is parsed, so the reply must be JSON on one line.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(status >= 400 ? c.getErrorStream() : c.getInputStream(), StandardCharsets.UTF_8))) {
                return new JSONObject(in.readLine());
            }
        }
    }
}
