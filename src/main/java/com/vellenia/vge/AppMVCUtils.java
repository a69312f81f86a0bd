/*
 * Keeps app-wide static state for the UI: tab ids and tab tags, activity request codes,
 * contact-number length bounds, the tag of the selected tab, a participant list for invitations, a
 * capped group-contact list and a note string. Every member is static, so all callers read and
 * write the same values without creating an instance. The list setters store the caller's list
 * itself, and the getters hand back the live list, so a change made through either reference is
 * seen through the other.
 */
package com.vellenia.vge;

import android.content.Context;

import com.lanvenix.js.JSObject;
import com.lanvenix.logging.VLog;
import com.lanvenix.mvc.Utils;
import com.vellenia.vge.bean.GroupContactBean;
import com.vellenia.vge.bean.ParticipantBean;

import java.util.ArrayList;
import java.util.List;

public class AppMVCUtils {

    private static final String TAG = "AppMVCUtils";

    public static final int REGISTER_TAB = 0;

    public static JSObject options = null; /*< JavaScript options object. */



    // Contacts invitation
    public final static int CONTACT_NUMBER_MIN_LENGTH = 7;
    public final static int CONTACT_NUMBER_MAX_LENGTH = 10;

    // App tabs IDs
    public final static int MAIN_TAB = 1;
    public final static int PROFILE_TAB = 2;
    public final static int NON_VGE_PROFILE_TAB = 3;
    public final static int HELP_TAB = 4;
    public final static int FAVOURITE_TAB = 5;

    public static String tabRegisterTag = "register", tabMeetingsTag = "meetings",
            tabAccountTag = "account", tabRegisterNoVGETag = "registerNoVGE", tabHelpTag = "help";

    // Group chat
    public final static int GROUP_TAB = 6;
    public final static int MAX_GROUP_SIZE = 16;

    // Invitations
    public final static int PARTICIPANT_COUNT_IN_A_ROW = 3;
    public final static int PARTICIPANT_LIST_ROUND_PHOTO_CORNER = 70;

    // Personal Profile
    public static boolean closeFavouriteFlag = false; /*< Check if Profile View needs to be closed. */

    // Call out
    public static boolean showRoamingDialog = true; /*< Show roaming dialog when making call out. */

    // Activity Request Codes
    public final static int CALLOUT_PICK_CONTACT_PHONE = 8;
    public final static int INVITE_PICK_CONTACT_EMAIL = 9;
    public final static int PICK_CONTACT_SINGLE_PHONE = 10;
    public final static int SELECT_EMAIL_DIALOG = 11;
    public final static int SELECT_PHONE_DIALOG = 12;
    public final static int RESET_APP = 13;
    public final static int PICK_CONTACT = 14;
    public final static int MANUAL_PICK_CONTACT = 15;
    public static final int REQUEST_CODE_EMAIL = 7;


    /**
     * Holds the register tab tag until setCurrentSelectedTab stores another tag.
     */
    public static String currentSelectedTabId = tabRegisterTag;

    public static void setCurrentSelectedTab(String tabId){
        currentSelectedTabId = tabId;
    }

    public static String getCurrentSelectedTabId(){
        return currentSelectedTabId;
    }

    // Invitation List (party pool)
    private static List<ParticipantBean> partList = new ArrayList<>();

    public static List<ParticipantBean> getParticipantsFromMemory() {
        return partList;
    }

    public static void setParticipantsInMemory(List<ParticipantBean> list) {
        partList = list;
    }

    /**
     * Appends with no size check and no duplicate check, unlike the group list; isPartInMemory
     * looks up an existing email.
     */
    public static void addParticipantFromMemory(ParticipantBean pb) {
        partList.add(pb);
    }

    /**
     * A pos at or past the list size leaves the list untouched and returns a new, empty
     * ParticipantBean rather than null; with 3 entries, for example, pos 3 gives an empty bean.
     */
    public static ParticipantBean removeParticipantFromMemory(int pos) {
        ParticipantBean pb = new ParticipantBean();
        if (pos < partList.size()) {
            pb = partList.remove(pos);
        }
        return pb;
    }

    public static void clearParticipantsFromMemory() {
        // Replaces the list with a new one instead of emptying it, so a list already taken from
        // getParticipantsFromMemory keeps its entries.
        partList = new ArrayList<ParticipantBean>();
    }

    // check if contact is already available in memory
    public static boolean isPartInMemory(String email) {
        // Compares each entry's primary email with equals and stops at the first match; no match,
        // or an empty list, gives false.
        boolean res = false;
        for (int k = 0; k < partList.size(); k++) {
            if (partList.get(k).getPrimaryEmail().equals(email)) {
                res = true;
                break;
            }
        }
        return res;
    }

    // Group Contact List (party pool)
    private static List<GroupContactBean> groupContactList = new ArrayList<GroupContactBean>();

    /**
     * Method to fetch contact list available in memory.
     *
     * @return {@link List<GroupContactBean>}
     */
    public static List<GroupContactBean> getGroupContactsFromMemory() {
        return groupContactList;
    }

    public static void setGroupContactsInMemory(List<GroupContactBean> list) {
        VLog.d(TAG, "setGroupContactsInMemory: participants Num: " + list.size());
        groupContactList = list;
    }

    public static void addGroupContactFromMemory(Context context, GroupContactBean pb) {
        VLog.d(TAG, "addGroupContactFromMem ContactList size: " + groupContactList.size() + " MAX_SIZE: " + MAX_GROUP_SIZE);
        // The cap is MAX_GROUP_SIZE, 16. With 15 entries the contact is added, making 16; with 16
        // the next one is refused and an alert built from the context's string resource is shown
        // instead. There is no duplicate check here.
        if (groupContactList.size() < MAX_GROUP_SIZE) {
            groupContactList.add(pb);
        } else {
            VLog.d(TAG, "Cannot add more participants to group. MAX_SIZE limit reached");
            Utils.showAlert(context, context.getString(R.string.GroupParticipantCountLimitAlertMessage));
        }
    }

    public static GroupContactBean removeGroupContactFromMemory(int pos) {
        VLog.d(TAG, "removeGroupContactFromMemory: " + pos);
        // Unlike the participant list, an out-of-range pos here returns null rather than an empty
        // bean.
        if (pos < groupContactList.size()) {
            return groupContactList.remove(pos);
        }
        return null;
    }

    public static void clearGroupContactFromMemory() {
        VLog.d(TAG, "clearGroupContactFromMemory");
        // Replaces the list rather than clearing it, as the participant clear does, so lists
        // already handed out by getGroupContactsFromMemory keep their contents.
        groupContactList = new ArrayList<GroupContactBean>();
    }

    // check if contact is already available in memory
    public static boolean isGroupContactInMemory(String phoneNumber) {
        VLog.d(TAG, "isGroupContactInMemory?");
        boolean res = false;
        for (int k = 0; k < groupContactList.size(); k++) {
            // Each contact's primary phone number is compared, or its plain phone number when the
            // primary one is null or empty. For example, primary "" with phone "5551234" matches a
            // search for "5551234".
            String primaryPhoneNumber = groupContactList.get(k).getPrimaryPhoneNumber();
            if (primaryPhoneNumber == null || primaryPhoneNumber.equals("")) {
                primaryPhoneNumber = groupContactList.get(k).getPhoneNumber();
            }

            if (primaryPhoneNumber.equals(phoneNumber)) {
                res = true;
                break;
            }
        }
        return res;
    }

    private static String note;

    public static String getNote() {
        return note;
    }

    public static void setNote(String s) {
        note = s;
    }


    private static AppMVC instance;

    private static Exception initError;

    private static MvcView currentView;

}
