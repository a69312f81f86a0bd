/*
 * Robolectric tests for groups of phone contacts: creating, renaming, copying and deleting groups,
 * adding contacts from a test contacts provider or a manual form, the contact and group limits,
 * and how the stored groups file is read. Helpers such as storage, tab, started, click, type,
 * saveProfile and dialog are inherited from RegisterSteps, and groupsTab uses them to reach the
 * groups tab as an audio user. Dialog steps act on ShadowAlertDialog.getLatestAlertDialog, so each
 * helper works on whichever dialog opened last. Screens started for a result are never run; their
 * answers are handed back to the editor with receiveResult. A GroupsMVC built fresh on the
 * application reads what was stored, which is how the tests check that groups are kept.
 */
package com.vellenia.vge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvenix.mvc.ConferenceMVC;
import com.lanvenix.mvc.GroupsMVC;
import com.vellenia.vge.bean.Group;
import com.vellenia.vge.bean.GroupContactBean;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Groups: create, rename, contacts from the device and by hand, remove, delete, limits, kept across a restart. */
@RunWith(RobolectricTestRunner.class)
public class GroupsJobsTest extends RegisterSteps {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set before each test; contact(...) creates a contact from a name followed by phone type and
     * number pairs and returns its Uri, which pick hands to the editor.
     */
    private TestContactsProvider contacts;

    /**
     * Installs the test contacts and calendar providers before each test and keeps the contacts
     * one for making contacts later.
     */
    @Before
    public void contacts() {
        contacts = TestContactsProvider.install();
        TestCalendarProvider.install();
    }

    /** An audio user on the groups tab: the start's audio-removal reset, then a profile saved in this run. */
    private MeetingsActivity groupsTab() {
        // The audio flag is written before launch; the country code is written only after launch
        // so that, per the comment above, the start's reset cannot clear it before the profile is
        // saved.
        storage().setBoolean("User.isAudRegistered", true);
        AppHost.launch();
        storage().setString("User.audLocationCountryCode", "GB");
        // Opens MainTab on tab 3, where saveProfile fills the profile form; the meetings screen is
        // then the activity that the save starts.
        saveProfile(tab(new Intent(app, MainTab.class).putExtra("tab", 3)));
        MeetingsActivity meetings = (MeetingsActivity) tab(started());
        // Runs main-looper tasks due within one second of fake time, so delayed work from the save
        // is done before the groups tab is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(meetings, R.id.groupsTabLayout);
        return meetings;
    }

    /** Types into the name field of the group dialog showing now and presses its button. */
    private static void groupDialog(String name) {
        // Serves the create, rename, copy and delete dialogs alike; a null name leaves the field
        // as it is, which the delete and copy steps rely on.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.group_name_text)).setText(name);
        }
        dialog.findViewById(R.id.create_group_dialog_button).performClick();
    }

    /**
     * Clicks add, names the group in the dialog, then starts the participants editor the dialog's
     * button queued.
     */
    private EditGroupParticipantsActivity createGroup(MeetingsActivity meetings, String name) {
        click(meetings, R.id.AddGroupButtonText);
        groupDialog(name);
        return (EditGroupParticipantsActivity) AppHost.start(started());
    }

    /** The add-contact dialog's button: positive = address book, neutral = by hand. */
    private static Intent addContact(Activity editor, int button) {
        click(editor, R.id.ContactsWindowAddContactButton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        return started();
    }

    /** Picks the contact in the address book the editor opened. */
    private static void pick(Activity editor, Uri contact) {
        // The pick intent is never started; the editor gets RESULT_OK with the contact Uri as
        // data, as the address book would send back.
        shadowOf(editor).receiveResult(addContact(editor, AlertDialog.BUTTON_POSITIVE), Activity.RESULT_OK, new Intent().setData(contact));
    }

    /** Fills the manual contact form the editor opened (saved to the address book if asked) and returns its answer. */
    private static Activity manual(Activity editor, String name, String number, int prefixButton, boolean save) {
        // The manual form is started for real because its own dial button and checks are under
        // test.
        Intent request = addContact(editor, AlertDialog.BUTTON_NEUTRAL);
        Activity form = AppHost.start(request);
        type(form, R.id.CalloutFormName, name);
        type(form, R.id.CalloutFormNumber, number);
        ((CheckBox) form.findViewById(R.id.CalloutFormSave)).setChecked(save);
        click(form, R.id.CalloutDialButton);
        AppHost.waitFor(() -> true, 0);
        // A prefixButton of 0 means no prefix question is expected; otherwise, if dialling did not
        // already close the form, the latest dialog is answered. With country GB, positive turned
        // 020 7946 0444 into +4420 7946 0444, while negative kept 020 7946 0555 as typed.
        if (prefixButton != 0 && !form.isFinishing()) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(prefixButton).performClick();
            AppHost.waitFor(() -> true, 0);
        }
        // Only a finished form has a result to forward; a refused number leaves it open and the
        // editor receives nothing.
        if (form.isFinishing()) {
            shadowOf(editor).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        }
        return form;
    }

    /** The editor's contact rows as "name | number". */
    private static List<String> rows(Activity editor) {
        ListView list = ((EditGroupParticipantsActivity) editor).getListView();
        List<String> rows = new ArrayList<>();
        // The adapter's count includes footer views, so they are subtracted to walk contact rows
        // only.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The R.id.email view shows the number with its type label, such as Mobile: followed
            // by the number for an address-book contact.
            rows.add(text(row, R.id.name) + " | " + text(row, R.id.email));
        }
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The finished screen goes away (the system's stop and destroy). */
    private static void close(Activity screen) {
        // finish alone only marks the screen here; pause, stop and destroy are then called in
        // device order so work in those callbacks is done before the next step.
        assertTrue(screen.isFinishing());
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnStop(screen);
        instrumentation.callActivityOnDestroy(screen);
    }

    private static View groupRow(MeetingsActivity meetings, int position) {
        ListView list = meetings.findViewById(R.id.groupListView);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Each stored group becomes its name, a colon and its numbers joined by commas, in stored
     * order, so all groups compare as one list.
     */
    private List<String> storedGroups() {
        return new GroupsMVC(app).getGroups().stream().map(g -> g.getName() + ": " + g.getContacts().stream()
                .map(GroupContactBean::getPhoneNumber).collect(Collectors.joining(", "))).collect(Collectors.toList());
    }

    @Test
    public void groupIsCreatedRenamedFilledEmptiedDeletedAndKeptAcrossRestart() {
        MeetingsActivity meetings = groupsTab();
        // With no groups yet, the hint to create one is visible.
        assertEquals(View.VISIBLE, meetings.findViewById(R.id.createGroupInfoText).getVisibility());
        EditGroupParticipantsActivity editor = createGroup(meetings, "Team");
        // Renaming finishes this editor and queues a new one for the renamed group, which
        // started() then supplies.
        click(editor, R.id.ContactsWindowRenameGroupButton);
        groupDialog("Sales team");
        assertTrue(editor.isFinishing());
        close(editor);
        editor = (EditGroupParticipantsActivity) AppHost.start(started());

        pick(editor, contacts.contact("Ann Lee", Phone.TYPE_MOBILE, "07700 900111"));
        // A contact with two numbers opens a choice dialog; items 0 and 1 are both ticked and
        // confirmed, adding both numbers.
        pick(editor, contacts.contact("Bob Stone", Phone.TYPE_HOME, "020 7946 0222", Phone.TYPE_WORK, "020 7946 0333"));
        AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(numbers).clickOnItem(0);
        shadowOf(numbers).clickOnItem(1);
        numbers.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> true, 0);
        manual(editor, "Cy Day", "020 7946 0444", AlertDialog.BUTTON_POSITIVE, true);
        // Saving the manual contact wrote it to the contacts provider under its prefixed number,
        // which Phone keeps in the data1 column.
        assertEquals(1, app.getContentResolver().query(Phone.CONTENT_URI, null, "data1 = '+4420 7946 0444'", null, null).getCount());
        // Address-book contacts show their type label, while the manual one shows only its number.
        assertEquals(List.of("Ann Lee | Mobile: 07700 900111", "Bob Stone | Home: 020 7946 0222",
                "Bob Stone | Work: 020 7946 0333", "Cy Day | +4420 7946 0444"), rows(editor));

        ListView list = editor.getListView();
        // Row 1, the home number of the two-number contact, is removed and the work number stays.
        list.getAdapter().getView(1, null, list).findViewById(R.id.removeButton).performClick();
        assertEquals(3, rows(editor).size());
        // The action bar's home item finishes the editor, which close then takes through its
        // lifecycle.
        shadowOf(editor).clickMenuItem(android.R.id.home);
        close(editor);
        AppHost.backTo(meetings.getParent());
        assertEquals("Sales team", text(groupRow(meetings, 0), R.id.favoriteName));
        assertEquals("3 contacts", text(groupRow(meetings, 0), R.id.numberOfContactsLabel));

        // A second group left empty shows as No contacts in row 1.
        editor = createGroup(meetings, "Board");
        shadowOf(editor).clickMenuItem(android.R.id.home);
        close(editor);
        AppHost.backTo(meetings.getParent());
        assertEquals("No contacts", text(groupRow(meetings, 1), R.id.numberOfContactsLabel));
        groupRow(meetings, 1).findViewById(R.id.favouriteEdit).performClick();
        editor = (EditGroupParticipantsActivity) AppHost.start(started());
        assertEquals("Board", editor.getActionBar().getTitle().toString());
        // Delete asks for confirmation, and groupDialog(null) presses its button without typing.
        click(editor, R.id.ContactsWindowDeleteGroupButton);
        groupDialog(null);
        close(editor);

        // Only the renamed group is left, without the removed home number and with the manual
        // number in its prefixed form.
        assertEquals(List.of("Sales team: 07700 900111, 020 7946 0333, +4420 7946 0444"), storedGroups());
    }

    private static String toast() {
        AppHost.waitFor(() -> true, 0);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void groupLimitsAndRefusedContacts() {
        MeetingsActivity meetings = groupsTab();
        EditGroupParticipantsActivity editor = createGroup(meetings, "G1");
        Uri ann = contacts.contact("Ann Lee", Phone.TYPE_MOBILE, "07700 900111");
        pick(editor, ann);
        // The same contact picked twice is refused by its number.
        pick(editor, ann);
        assertEquals("This phone number is already in the group: 07700 900111", toast());
        // A contact with no phone data is refused.
        pick(editor, contacts.contact("No Phone"));
        assertEquals("This contact has no phone number.", toast());
        pick(editor, contacts.contact("Ann Two", Phone.TYPE_HOME, "020 7946 0999", Phone.TYPE_MOBILE, "07700 900111"));
        AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the mobile number already in the group, so choosing it is refused even under
        // another contact's name.
        shadowOf(numbers).clickOnItem(1);
        numbers.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("This participant is already in the list.", toast());
        pick(editor, contacts.contact("Dan Moss", Phone.TYPE_HOME, "020 7946 0666", Phone.TYPE_WORK, "020 7946 0777"));
        numbers = ShadowAlertDialog.getLatestAlertDialog();
        // Only item 1, the work number, is added for this contact.
        shadowOf(numbers).clickOnItem(1);
        numbers.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With 0 no prefix dialog is answered; the invalid number keeps the form open behind an
        // error dialog.
        assertFalse(manual(editor, "Cy Day", "not a number", 0, false).isFinishing());
        dialog("Please enter a valid phone number.");
        manual(editor, "Cy Day", "020 7946 0555", AlertDialog.BUTTON_NEGATIVE, false);
        assertEquals(List.of("Ann Lee | Mobile: 07700 900111", "Dan Moss | Work: 020 7946 0777", "Cy Day | 020 7946 0555"), rows(editor));

        // Persons 3 to 17 add 15 picks to the 3 contacts; numbers run from 020 7946 0113 to 020
        // 7946 0127. Persons 3 to 15 fill the group to 16, and Persons 16 and 17 are refused with
        // the limit toast.
        for (int i = 3; i <= 17; i++) {
            pick(editor, contacts.contact("Person " + i, Phone.TYPE_WORK, "020 7946 01" + (10 + i)));
        }
        assertEquals("A group can have at most 16 contacts.", toast());
        assertEquals(16, rows(editor).size());
        shadowOf(editor).clickMenuItem(android.R.id.home);
        close(editor);

        // Groups G2 to G20 bring the total to 20; started() takes each queued editor intent
        // without starting it.
        for (int i = 2; i <= 20; i++) {
            click(meetings, R.id.AddGroupButtonText);
            groupDialog("G" + i);
            started();
        }
        click(meetings, R.id.AddGroupButtonText);
        groupDialog("G21");
        assertEquals("You have reached the maximum number of groups.", toast());
        // The 21st group is refused and no editor intent is queued.
        assertNull(AppHost.nextStarted(0));
        groupRow(meetings, 0).findViewById(R.id.favouriteEdit).performClick();
        editor = (EditGroupParticipantsActivity) AppHost.start(started());
        // Copying G1 would make a 21st group, so it is refused too.
        click(editor, R.id.ContactsWindowCopyGroupButton);
        groupDialog(null);
        assertEquals("You have reached the maximum number of groups.", toast());
        close(editor);
        List<String> stored = storedGroups();
        assertEquals(20, stored.size());
        // G1 keeps the 16 contacts it had when the limit was reached.
        assertEquals(16, stored.get(0).split(", ").length);
    }

    /** A groups file cut short is kept as it is when it cannot be read, not replaced by an empty list. */
    @Test
    public void unreadableGroupsFileIsKept() throws Exception {
        Path file = new File(app.getFilesDir(), "groups.json").toPath();
        // The JSON stops inside the first group's contacts array.
        Files.write(file, "[{\"name\":\"Team\",\"contacts\":[".getBytes(StandardCharsets.UTF_8));
        assertTrue(new GroupsMVC(app).getGroups().isEmpty());
        // Loading gave no groups, yet the file's bytes are unchanged.
        assertEquals("[{\"name\":\"Team\",\"contacts\":[", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    @Test
    public void storedContactWithoutNumberIsLeftOutWhenGroupsLoad() throws Exception {
        Files.writeString(new File(app.getFilesDir(), "groups.json").toPath(),
                "[{\"name\":\"Team\",\"contacts\":[{\"name\":\"Ann Lee\"}]}]");
        Group team = new GroupsMVC(app).getGroups().get(0);
        team.addContactWithName("Ann Lee", "07700 900111", "Mobile", "1");
        // The number-less stored contact was dropped on load, so adding one contact with a number
        // leaves exactly one number.
        assertEquals(List.of("07700 900111"), team.getContacts().stream().map(GroupContactBean::getPhoneNumber).toList());
    }

    /** FavouriteActivity, GroupsActivity and ManualContactCall: nothing starts them, they work when an intent does. */
    @Test
    public void favouriteAndGroupScreensWorkWhenStartedByIntent() {
        groupsTab();
        Activity add = AppHost.start(new Intent(app, FavouriteActivity.class));
        // With no edit extras the form opens in add mode, with Delete hidden.
        assertEquals(View.GONE, add.findViewById(R.id.DeleteFavouriteButton).getVisibility());
        type(add, R.id.FavouriteFormName, "Weekly sync");
        type(add, R.id.FavouriteFormDialNumber, "+44 20 7946 0200");
        type(add, R.id.FavouriteFormMeetingCode, "1234567");
        click(add, R.id.SaveFavouriteButton);
        // Unlike the other waits, this one has a real condition, waiting up to 2000 for the save
        // to finish the form.
        assertTrue(AppHost.waitFor(add::isFinishing, 2000));
        close(add);
        // editmode with position 0 reopens the favourite just saved.
        Activity edit = AppHost.start(new Intent(app, FavouriteActivity.class).putExtra("editmode", true).putExtra("position", 0));
        assertEquals("1234567", text(edit, R.id.FavouriteFormMeetingCode));
        click(edit, R.id.DeleteFavouriteButton);
        assertEquals("Favourite deleted.", toast());
        assertTrue(AppMVC.getInstance().getMeetingsView().getCallsMVC().getFavs().isEmpty());

        Activity groups = AppHost.start(new Intent(app, GroupsActivity.class));
        click(groups, R.id.ContactsWindowDeleteGroupButton);
        assertEquals(Intent.ACTION_PICK, addContact(groups, AlertDialog.BUTTON_POSITIVE).getAction());
        ManualContactCall call = (ManualContactCall) AppHost.start(addContact(groups, AlertDialog.BUTTON_NEUTRAL));
        List<String> dialled = new ArrayList<>();
        // Swaps the screen's ConferenceMVC for one that records each dial request instead of
        // dialling, so the test can read what the form passed.
        call.view.mvc = new ConferenceMVC(app, call.view) {
            @Override
            public void dialManualParticipant(String name, String number, boolean save) {
                dialled.add(name + " | " + number + " | " + save);
            }
        };
        type(call, R.id.CalloutFormName, "Cy Day");
        type(call, R.id.CalloutFormNumber, "+44 20 7946 0444");
        // Clicking the checkbox turns on saving, which the recorded call shows as true.
        call.findViewById(R.id.CalloutFormSave).performClick();
        click(call, R.id.CalloutDialButton);
        assertEquals(List.of("Cy Day | +44 20 7946 0444 | true"), dialled);
    }
}
