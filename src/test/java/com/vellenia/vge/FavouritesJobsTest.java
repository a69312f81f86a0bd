/*
 * Robolectric tests drive the favourites screens by typing into fields and clicking buttons, then
 * check the list view, dialogs, toasts and the intents the app starts. Each test reaches the
 * favourites tab through favouritesTab, which marks the user as video-registered in Storage before
 * launching. The helpers type, save, row and next wrap field lookups, the save button, building a
 * list row and starting whatever intent the last click queued on the application shadow. One
 * server is started for the whole class, and AppHost.reset runs after every test.
 */
package com.vellenia.vge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvenix.mvc.CallsMVC;
import com.lanvenix.mvc.Storage;
import com.vellenia.vge.bean.FavouriteBean;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Favourites: add, edit, delete, kept across a restart, dialled. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesJobsTest {

    /**
     * The Robolectric application; Storage, intents built here and the shadow that records started
     * activities all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs once before any test in the class, so all three tests share the server AppHost starts.
     */
    @BeforeClass
    public static void server() {
        AppHost.startServer();
    }

    /**
     * Runs after each test so the next one begins from AppHost's reset state instead of this
     * test's screens and saved favourites.
     */
    @After
    public void reset() throws Exception {
        AppHost.reset();
    }

    /** A video user on the favourites tab. */
    private MeetingsActivity favouritesTab() {
        // The flag is written before AppHost.launch so the launch reads a video user.
        new Storage(app).setBoolean("User.isVidRegistered", true);
        MainTab tab = (MainTab) AppHost.launch();
        // The tab host's current activity is taken as the meetings screen; the cast fails the test
        // if another screen is showing.
        MeetingsActivity meetings = (MeetingsActivity) tab.getCurrentActivity();
        // The condition is never true, so the wait can only end at its 500 limit before the tab is
        // clicked.
        AppHost.settle(() -> false, 500);
        // The favourites tab is the variant for users without audio registration; this user has
        // only the video flag set.
        meetings.findViewById(R.id.favouritesTabLayoutForNoAudioRegistered).performClick();
        return meetings;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Presses save, then calls AppHost.waitFor with a condition that already holds and a zero
     * limit, before callers check whether the form finished.
     */
    private static void save(Activity form) {
        form.findViewById(R.id.SaveFavouriteButton).performClick();
        AppHost.waitFor(() -> true, 0);
    }

    /**
     * Asks the adapter for the row view directly, with no layout pass, so buttons inside it can be
     * clicked; position 0 is the first favourite.
     */
    private static View row(MeetingsActivity meetings, int position) {
        ListView list = meetings.findViewById(R.id.favouriteListView);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Starts, through AppHost, the intent the last click queued on the application shadow and
     * returns the new activity.
     */
    private Activity next() {
        return AppHost.start(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Keeps list order, so a whole list of favourites can be compared with one assertEquals.
     */
    private static List<String> names(List<FavouriteBean> favs) {
        return favs.stream().map(FavouriteBean::getName).collect(Collectors.toList());
    }

    @Test
    public void favouritesAreAddedEditedDeletedAndKeptAcrossRestart() {
        MeetingsActivity meetings = favouritesTab();
        meetings.findViewById(R.id.AddFavouriteTabButton).performClick();
        // The add button is expected to open the video form for this video user.
        Activity video = next();
        assertTrue(video instanceof AddFavouriteVideoActivity);
        type(video, R.id.et_favouriteFormName, "Design room");
        type(video, R.id.et_favouriteFormVMRUrl, "room1@trial.meetings.example");
        type(video, R.id.et_favouriteFormMeetingCode, "4321");
        save(video);
        assertTrue(video.isFinishing());
        // Goes back to the tab host that owns the meetings screen before the next form is started.
        AppHost.backTo(meetings.getParent());

        // The audio form is started straight from an intent, not from a button.
        Activity audio = AppHost.start(new Intent(app, AddFavouriteAudioActivity.class));
        type(audio, R.id.FavouriteFormName, "Weekly sync");
        save(audio);
        // The first save has a name but no number, so it must show this dialog and leave the form
        // open.
        assertEquals("Please enter a valid phone number.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(audio.isFinishing());
        type(audio, R.id.FavouriteFormDialNumber, "+44 20 7946 0200");
        type(audio, R.id.FavouriteFormMeetingCode, "1234567");
        save(audio);
        assertTrue(audio.isFinishing());
        AppHost.backTo(meetings.getParent());
        ListView list = meetings.findViewById(R.id.favouriteListView);
        assertEquals(View.VISIBLE, list.getVisibility());
        // One video and one audio favourite give two rows.
        assertEquals(2, list.getAdapter().getCount());

        // Row 1 is the audio favourite, as the number shown in its edit form proves, so row 0 is
        // the video one.
        row(meetings, 1).findViewById(R.id.favouriteEdit).performClick();
        Activity edit = next();
        assertEquals("+44 20 7946 0200", ((EditText) edit.findViewById(R.id.FavouriteFormDialNumber)).getText().toString());
        type(edit, R.id.FavouriteFormName, "Weekly team sync");
        save(edit);
        AppHost.backTo(meetings.getParent());

        // Row 0, the video favourite, is opened for editing and deleted, leaving only the renamed
        // audio favourite.
        row(meetings, 0).findViewById(R.id.favouriteEdit).performClick();
        Activity delete = next();
        delete.findViewById(R.id.DeleteFavouriteButton).performClick();
        AppHost.waitFor(() -> true, 0);
        assertEquals("Favourite deleted.", ShadowToast.getTextOfLatestToast());
        assertTrue(delete.isFinishing());

        // A new MeetingsView gives a CallsMVC apart from the screens used above, so its list shows
        // what was kept.
        CallsMVC afterRestart = new MeetingsView(app).getCallsMVC();
        List<FavouriteBean> kept = afterRestart.getFavs();
        assertEquals(List.of("Weekly team sync"), names(kept));
        // The meeting code typed at creation survives the rename, and the favourite is still the
        // audio kind.
        assertEquals("1234567", kept.get(0).getMeetingCode());
        assertFalse(kept.get(0).isVideoTypeFav());
    }

    @Test
    public void invalidVideoAddressIsNotKeptAsAFavourite() {
        favouritesTab();
        Activity join = AppHost.start(new Intent(app, JoinVideoMeetingActivity.class));
        // The address is plain words with a space, which the join screen must answer with its
        // invalid-address dialog.
        type(join, R.id.et_joinVideoConferenceURI, "board room");
        type(join, R.id.et_joinVideoCallAddFavourite, "Board room");
        join.findViewById(R.id.b_joinVideoMeetingJoinButton).performClick();
        assertEquals(app.getString(R.string.JoinVideoInvalidDialogMsg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The favourite name typed alongside must not be saved when the address is refused.
        assertTrue(AppMVC.getInstance().getMeetingsView().getCallsMVC().getFavs().isEmpty());
    }

    @Test
    public void dialledFavouriteStartsTheCallScreen() {
        MeetingsActivity meetings = favouritesTab();
        CallsMVC calls = AppMVC.getInstance().getMeetingsView().getCallsMVC();
        // Favourites are saved straight through CallsMVC without the forms; the first argument is
        // null each time and the last gives the kind.
        calls.saveFav(null, "Weekly sync", "+44 20 7946 0200", "1234567", "audio");
        calls.saveFav(null, "Design room", "room1@trial.meetings.example", "4321", "video");
        // The third save, with an empty name, code and kind, is refused, so only the first two
        // appear, in save order.
        calls.saveFav(null, "", "+44 20 7946 0300", "", "");
        assertEquals(List.of("Weekly sync", "Design room"), names(calls.getFavs()));

        // Tapping a row's call area asks for confirmation; only the positive button dials.
        row(meetings, 0).findViewById(R.id.favouriteCallClickArea).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true, 0);
        Intent call = shadowOf(app).getNextStartedActivity();
        // The audio favourite opens ConferenceActivity as a call with its number and code, and not
        // as leader.
        assertEquals(ConferenceActivity.class.getName(), call.getComponent().getClassName());
        Bundle extras = call.getExtras();
        assertEquals("+44 20 7946 0200", extras.getString("number"));
        assertEquals("1234567", extras.getString("meetingCode"));
        assertTrue(extras.getBoolean("call"));
        assertFalse(extras.getBoolean("leader"));

        row(meetings, 1).findViewById(R.id.favouriteCallClickArea).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true, 0);
        extras = shadowOf(app).getNextStartedActivity().getExtras();
        // The video favourite's extras carry its address, its code as the host pin and its name as
        // the conference name.
        assertTrue(extras.getBoolean("videocall"));
        assertEquals("room1@trial.meetings.example", extras.getString("videoConferenceURI"));
        assertEquals("4321", extras.getString("videoConferenceHostPin"));
        assertEquals("Design room", extras.getString("confName"));
    }
}
