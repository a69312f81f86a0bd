/*
 * Runs one audio or video meeting from join to hang-up. onCreate reads the meeting from the intent
 * extras and attaches to the ConferenceView held by AppMVC, whose ConferenceMVC model does the
 * call work. It then builds the pager and side menu and starts exactly one join path: a video
 * session, a group dial, a direct call or callback, or a dialog asking how to join. Call events
 * come back through ConferenceView, which runs sessionActive, setSideMenuItemState and the pager
 * methods on this activity's UI thread. Side menu taps are routed by item id to model calls, and
 * onDestroy detaches from the view only if it still points at this instance.
 */
package com.vellenia.vge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lanvenix.logging.VLog;
import com.lanvenix.mvc.CallsMVC;
import com.lanvenix.mvc.ConferenceMVC;
import com.lanvenix.mvc.ConferencePinRequestHandlerResponse;
import com.lanvenix.mvc.Utils;
import com.vellenia.vge.bean.VGEAccountBean;

/**
 * The in-call screen for audio and video meetings: the room, waiting room and chat pages, their
 * page dots, a side menu opened from the action bar, and the joining panel. Started for result
 * with request code 10; the meeting comes in the intent extras.
 */
public class ConferenceActivity extends VGEParentActivity {

    private static final String TAG = "ConferenceActivity";

    /**
     * Request code of the QR scan; onActivityResult reads the "qr_code" extra for it and escalates
     * media again afterwards.
     */
    private static final int REQUEST_CODE_QR_CODE = 1;

    // Side menu item ids, also the index into mSideMenuItems.
    static final int ITEM_MUTE_ME = 0, ITEM_MUTE_ALL = 1, ITEM_LOCK = 2, ITEM_RECORD = 3,
            ITEM_ADD_PARTICIPANT = 4, ITEM_ROOM_SYSTEM = 5, ITEM_CHAT = 6, ITEM_LAYOUT = 7,
            ITEM_SWAP_CAMERA = 8, ITEM_NOTES = 9, ITEM_INVITE = 10, ITEM_END = 11, ITEM_CAMERA = 12;

    /**
     * Package-visible because ConferenceView reaches through it for participant lists, chat,
     * presentation frames and lock changes.
     */
    CustomPagerAdapter mPager;
    private ConferenceView view;
    private ConferenceMVC mvc;
    private ViewPager mViewPager;
    private LinearLayout mPageDots, mSideMenu;
    private View mSideMenuPanel, mJoiningPanel;
    /**
     * Sized ITEM_CAMERA + 1 because 12 is the highest id, giving 13 slots; onCreate fills every
     * slot, so lookups by id after onCreate never find null.
     */
    private final SideBarMenuItem[] mSideMenuItems = new SideBarMenuItem[ITEM_CAMERA + 1];
    private HeadPhoneIntentReceiver mHeadPhoneReceiver;
    /**
     * ViewPager index of the page shown before the latest change; starts at 0, so the first change
     * is compared against page 0.
     */
    private int mLastPage;
    /**
     * Microphone mute state kept here; it starts false, so the first call to handleVideoSelfMute
     * mutes.
     */
    private boolean mSelfMuted;

    private String mConfName, mMeetingCode, mNumber, mNote, mVideoURI, mVideoHostPin, mDialOutURI;
    private boolean mIsLeader, mIsVideoCall, mDisableMediaInitially;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conference_activity_layout);

        // An intent without extras still gets an empty Bundle, so every string extra reads as null
        // and every flag as false; with no "videocall" extra the meeting is treated as audio.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        mConfName = extras.getString("confName");
        mIsLeader = extras.getBoolean("leader");
        mMeetingCode = extras.getString("meetingCode");
        mNumber = extras.getString("number");
        mNote = extras.getString("note");
        mIsVideoCall = extras.getBoolean("videocall");
        mVideoURI = extras.getString("videoConferenceURI");
        mVideoHostPin = extras.getString("videoConferenceHostPin");
        mDisableMediaInitially = extras.getBoolean("disableMediaInitially");
        mDialOutURI = extras.getString("dialOutURI");

        view = AppMVC.getInstance().getConferenceView(this);
        // Makes this the screen that ConferenceView sends call events to; the lock is reset so
        // that only a report of a locked call counts as a change.
        view.setCurrentActivity(this);
        view.locked = false;
        mvc = view.mvc;
        // The owner of an audio conference code leads it, however the meeting was started.
        mIsLeader = mIsLeader || !mIsVideoCall && mvc.isUserConferenceCode(mMeetingCode);
        // Account settings used below for the recorder item, the video layout and the video
        // display name.
        VGEAccountBean account = AppMVC.getInstance().getRegisterView(this).getRegisterMVC().getVGEAccountData();

        mViewPager = findViewById(R.id.vp_conference);
        mPageDots = findViewById(R.id.ll_conferencePageDots);
        mSideMenuPanel = findViewById(R.id.sv_conferenceSideMenu);
        mSideMenu = findViewById(R.id.ll_conferenceSideMenu);
        mJoiningPanel = findViewById(R.id.ll_conferenceJoiningPanel);

        mPager = new CustomPagerAdapter(this, 1, mIsVideoCall, mIsLeader);
        mViewPager.setAdapter(mPager);
        // The listener reads mLastPage before overwriting it, so the pager learns whether the user
        // has just left the waiting room; swapping the two lines would always test the new page
        // instead.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                boolean wasWaitingRoom = mPager.getEffectivePageIndexFromViewPagerIndex(mLastPage) == CustomPagerAdapter.WAITING_ROOM;
                mLastPage = position;
                mPager.handlePageChange(position, wasWaitingRoom);
                // The current item has changed, so the dots are redrawn to move the highlight.
                changePageDotsState(mPager.getCount());
            }
        });
        // Runs after the adapter exists because it changes the pager's video views;
        // onConfigurationChanged repeats it on rotation.
        applyOrientation(getResources().getConfiguration());

        // Room system and layout items are offered only to a video meeting's leader.
        boolean leaderVideo = mIsVideoCall && mIsLeader;
        // Rows appear in the order of these calls, not of their ids; camera (id 12) is added
        // before swap camera (id 8), so it is shown above it.
        addSideMenuItem(ITEM_MUTE_ME, android.R.drawable.ic_btn_speak_now, android.R.drawable.ic_lock_silent_mode,
                R.string.SideMenuMuteMeText, R.string.SideMenuUnmuteMeText, true, mIsVideoCall);
        addSideMenuItem(ITEM_MUTE_ALL, android.R.drawable.ic_lock_silent_mode_off, android.R.drawable.ic_lock_silent_mode,
                R.string.SideMenuMuteAllText, R.string.SideMenuUnmuteAllText, true, mIsLeader);
        addSideMenuItem(ITEM_LOCK, android.R.drawable.ic_partial_secure, android.R.drawable.ic_secure,
                R.string.SideMenuLockText, R.string.SideMenuUnlockText, true, mIsLeader);
        // Recording is offered only to the leader of an audio call whose account has the recorder
        // enabled.
        addSideMenuItem(ITEM_RECORD, android.R.drawable.presence_audio_online, android.R.drawable.presence_audio_busy,
                R.string.SideMenuRecordText, R.string.SideMenuStopRecordText, true, !mIsVideoCall && mIsLeader && account.isRecorderEnabled());
        // A toggled text of 0 makes addSideMenuItem reuse the normal text, so non-toggle items
        // show one label.
        addSideMenuItem(ITEM_ADD_PARTICIPANT, android.R.drawable.ic_menu_add, android.R.drawable.ic_menu_add,
                mIsVideoCall ? R.string.MeetingVideoRoomSIPButtonText : R.string.SideMenuAddParticipantText, 0, false, mIsLeader);
        addSideMenuItem(ITEM_ROOM_SYSTEM, android.R.drawable.ic_menu_camera, android.R.drawable.ic_menu_camera,
                R.string.MeetingScanORCodeText, 0, false, leaderVideo);
        addSideMenuItem(ITEM_CHAT, android.R.drawable.sym_action_chat, android.R.drawable.sym_action_chat,
                R.string.SideMenuChatText, 0, false, mIsVideoCall);
        addSideMenuItem(ITEM_LAYOUT, android.R.drawable.ic_menu_gallery, android.R.drawable.ic_menu_gallery,
                R.string.SideMenuLayoutText, 0, false, leaderVideo);
        addSideMenuItem(ITEM_CAMERA, android.R.drawable.ic_menu_camera, android.R.drawable.ic_menu_close_clear_cancel,
                R.string.SideMenuCameraOffText, R.string.SideMenuCameraOnText, true, mIsVideoCall);
        addSideMenuItem(ITEM_SWAP_CAMERA, android.R.drawable.ic_menu_rotate, android.R.drawable.ic_menu_rotate,
                R.string.SideMenuSwapCameraText, 0, false, mIsVideoCall);
        addSideMenuItem(ITEM_NOTES, android.R.drawable.ic_menu_edit, android.R.drawable.ic_menu_edit,
                R.string.SideMenuNotesText, 0, false, true);
        addSideMenuItem(ITEM_INVITE, android.R.drawable.ic_dialog_email, android.R.drawable.ic_dialog_email,
                R.string.SideMenuInviteText, 0, false, true);
        addSideMenuItem(ITEM_END, android.R.drawable.ic_menu_close_clear_cancel, android.R.drawable.ic_menu_close_clear_cancel,
                R.string.SideMenuEndCallText, 0, false, true);

        // The home button is shown with a menu icon; onOptionsItemSelected uses it to open and
        // close the side menu.
        getActionBar().setTitle(mConfName);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeAsUpIndicator(android.R.drawable.ic_menu_sort_by_size);

        // Headset plug broadcasts go to HeadPhoneIntentReceiver; onDestroy unregisters it and
        // removes its callback.
        mHeadPhoneReceiver = new HeadPhoneIntentReceiver(this);
        registerReceiver(mHeadPhoneReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        mvc.startContactsLookupLoop();
        mvc.setIsVideoCall(mIsVideoCall);
        // The view is handed to the model before any session starts, so early call events can
        // reach this screen.
        mvc.setView(view);
        // A note from the extras is recorded with setDefaultNoteEdited, unlike a user edit in
        // showNotesDialog, which calls setNoteEdited.
        if (mNote != null) {
            mvc.setNote(mNote);
            mvc.setDefaultNoteEdited();
        }
        // Checked in order, so a video call wins over a group call, and a group call over a call
        // or callback; extras with both "videocall" and "groupCall" set start only the video
        // session.
        if (mIsVideoCall) {
            view.videoLayout = account.getVideoLayoutSetting();
            // PexkitManager's order: leader, own display name, conference URI, host pin, remote view, self view.
            mvc.startVideoSession(mIsLeader, account.getVideoUserName(), mVideoURI, mVideoHostPin, this,
                    mPager.getVideoView(), mPager.getSelfVideoView());
        } else if (extras.getBoolean("groupCall")) {
            // A group call starts no leader or participant session, only the dial and the session
            // refresh.
            mvc.startDialGroup(extras.getString("groupJSON"));
            mvc.startSessionRefresh();
        } else if (extras.getBoolean("callback") || extras.getBoolean("call")) {
            // "callback" decides the path even when "call" is also set: with both true, a callback
            // is requested.
            startAudioCall(extras.getBoolean("callback"));
        } else {
            askHowToJoin();
        }
    }

    /**
     * Builds one row, stores it at index id so the ITEM_ constants look it up directly, and sets
     * its visibility; a row hidden here stays in the layout and the array.
     */
    private void addSideMenuItem(int id, int icon, int toggledIcon, int text, int toggledText, boolean toggle, boolean visible) {
        SideBarMenuItem item = new SideBarMenuItem(this, id, icon, toggledIcon, getString(text),
                getString(toggledText != 0 ? toggledText : text), toggle);
        item.setVisible(visible);
        mSideMenu.addView(item);
        mSideMenuItems[id] = item;
    }

    /**
     * The call leg is placed first (callback request, or dialling the number with the meeting
     * code), then the leader or participant session, then the periodic session refresh.
     */
    private void startAudioCall(boolean callback) {
        if (callback) {
            mvc.requestCallback();
        } else {
            mvc.dialConference(mNumber, mMeetingCode);
        }
        if (mIsLeader) {
            // The leader session is also told whether the code belongs to this user.
            mvc.startLeaderSession(mMeetingCode, mvc.isUserConferenceCode(mMeetingCode));
        } else {
            mvc.startParticipantSession(mMeetingCode, mConfName, false);
        }
        mvc.startSessionRefresh();
    }

    private void askHowToJoin() {
        // Not cancelable, so the user must pick a button: dial in, cancel, which closes the
        // screen, or a callback when enabled.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(mvc.getJoinMessage()).setCancelable(false)
                .setPositiveButton(R.string.DialIntoMeeting, (d, w) -> startAudioCall(false))
                .setNegativeButton(R.string.CancelButtonText, (d, w) -> finish());
        if (mvc.isCallBackEnabled()) {
            builder.setNeutralButton(R.string.RequestCallbackButtonText, (d, w) -> startAudioCall(true));
        }
        builder.show();
    }

    /**
     * From ConferenceView.sessionActive: media starts, then the room system is called and the
     * microphone muted when the meeting asked for it.
     */
    void sessionActive() {
        // Runs for both call types, so the joining panel also closes for audio calls.
        showJoiningConferenceOnProgressPanel(false);
        if (mIsVideoCall) {
            mPager.showVideoView(true);
            // Media is escalated first, then the room system from the extras is dialled, then the
            // microphone is muted.
            mvc.escalateMedia();
            if (mDialOutURI != null) {
                mvc.dialOutVideo(mIsLeader, mDialOutURI);
            }
            if (mDisableMediaInitially) {
                // handleVideoSelfMute flips mSelfMuted; starting from false it mutes here.
                handleVideoSelfMute();
            }
        }
    }

    /**
     * Reached through ConferenceView.startScanQRCodeForVideo; the result comes back in
     * onActivityResult under REQUEST_CODE_QR_CODE.
     */
    void startScanQRCode() {
        startActivityForResult(new Intent(this, VideoQRCodeScanActivity.class), REQUEST_CODE_QR_CODE);
    }

    /**
     * Changes only the row's look, never the call; ConferenceView uses it for mute-all and lock,
     * and this class for record, mute and camera.
     */
    void setSideMenuItemState(int itemId, boolean toggled) {
        if (toggled) {
            mSideMenuItems[itemId].setToggledState();
        } else {
            mSideMenuItems[itemId].setNormalState();
        }
    }

    public void handleConferencePinRequired(final ConferencePinRequestHandlerResponse response) {
        // The PIN request can arrive off the UI thread, so the dialog is built on it.
        runOnUiThread(() -> {
            EditText pin = new EditText(this);
            pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            showInputDialog(R.string.PexKitMessageErrorPinRequired, pin,
                    (d, w) -> response.conferencePinEntered(pin.getText().toString()),
                    (d, w) -> response.conferenceCancelledByUser());
        });
    }

    private void showNotesDialog() {
        EditText note = new EditText(this);
        note.setText(mvc.getNote());
        // OK stores the text and marks the note edited, so handleEndCallButton sends it; Cancel
        // has no listener and just closes.
        showInputDialog(R.string.SideMenuNotesText, note, (d, w) -> {
            mvc.setNote(note.getText().toString());
            mvc.setNoteEdited();
        }, null);
    }

    private void showInputDialog(int message, EditText input, DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        // Not cancelable, so closing the dialog always goes through one of the two buttons; a null
        // listener only dismisses it.
        new AlertDialog.Builder(this).setMessage(message).setView(input).setCancelable(false)
                .setPositiveButton(R.string.OKButtonText, onOk)
                .setNegativeButton(R.string.CancelButtonText, onCancel).show();
    }

    public int getCurrentPageInViewPager() {
        return mViewPager.getCurrentItem();
    }

    public void setCurrentPageInViewPager(int page) {
        mViewPager.setCurrentItem(page);
    }

    public void changePageDotsState(int totalPages) {
        mPageDots.removeAllViews();
        // The totalPages > 1 test stops the loop at once for a single page, so one page shows no
        // dots; with 3 pages and current item 1, the alphas are 0.4, 1, 0.4.
        for (int i = 0; totalPages > 1 && i < totalPages; i++) {
            TextView dot = new TextView(this);
            dot.setText("\u25CF");
            dot.setPadding(8, 0, 8, 0);
            dot.setAlpha(i == mViewPager.getCurrentItem() ? 1f : 0.4f);
            mPageDots.addView(dot);
        }
    }

    public void changedNormalRoomButtonsState(boolean onNormalRoom) {
        // Mute-all and lock are enabled together, following mute-all's current state, and are
        // touched only when that state differs from the one asked for.
        if (mSideMenuItems[ITEM_MUTE_ALL].isEnabled() != onNormalRoom) {
            mSideMenuItems[ITEM_MUTE_ALL].setViewEnabled(onNormalRoom);
            mSideMenuItems[ITEM_LOCK].setViewEnabled(onNormalRoom);
        }
    }

    public void setSideMenuChatButtonEnabled() {
        mSideMenuItems[ITEM_CHAT].setToggleStateWithoutTextColorChange();
    }

    public void setChatMsgBadgeCount(int count) {
        mSideMenuItems[ITEM_CHAT].setBadgeCount(count);
    }

    public void showJoiningConferenceOnProgressPanel(boolean visible) {
        mJoiningPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void handleSideMenuButtonClick(int itemId) {
        VLog.d(TAG, "Side menu item " + itemId);
        // The menu closes before the action runs, whatever the item.
        mSideMenuPanel.setVisibility(View.GONE);
        // The wanted state is the opposite of the row's current one; a toggled lock row gives on
        // == false, which unlocks.
        boolean on = !mSideMenuItems[itemId].isItemToggledState();
        switch (itemId) {
            case ITEM_MUTE_ME:
                handleVideoSelfMute();
                break;
            case ITEM_MUTE_ALL:
                if (mIsVideoCall) {
                    mvc.muteAll(on);
                } else {
                    // An audio call mutes everyone through mvc.mute with a null second argument.
                    mvc.mute(on, null);
                }
                break;
            case ITEM_LOCK:
                if (mIsVideoCall) {
                    mvc.lockVideoCall(on);
                } else {
                    mvc.lockCall(on);
                }
                break;
            case ITEM_RECORD:
                mvc.recordCall(on);
                // Record sets its own row at once; mute-all and lock rows are set from
                // ConferenceView's update...ButtonStatus methods.
                setSideMenuItemState(ITEM_RECORD, on);
                break;
            case ITEM_ADD_PARTICIPANT:
                if (mIsVideoCall) {
                    startActivity(new Intent(this, VideoDialOutSIPActivity.class));
                } else {
                    new AlertDialog.Builder(this).setTitle(R.string.SideMenuAddParticipantText)
                            .setPositiveButton(R.string.CalloutDialogAddressBookButtonText, (d, w) -> mvc.dialAddressBookParticipant())
                            .setNeutralButton(R.string.AddContact, (d, w) -> startActivity(new Intent(this, ManualContactCall.class)))
                            .setNegativeButton(R.string.CancelButtonText, null).show();
                }
                break;
            case ITEM_ROOM_SYSTEM:
                mvc.disconnectMediaAndStartScanQRCodeActivity();
                break;
            case ITEM_CHAT:
                mPager.gotoChatWindow();
                break;
            case ITEM_LAYOUT:
                startActivity(new Intent(this, VideoStreamLayoutSelectionActivity.class)
                        .putExtra("VideoStreamSelectedLayout", view.videoLayout)
                        .putExtra("VideoStreamLayoutOrigin", "VideoStreamLayoutOriginConference"));
                break;
            case ITEM_CAMERA:
                // A toggled camera row means video is off; with the row untoggled, on is true and
                // toggleVideo(false) turns the camera off.
                toggleVideo(!on);
                break;
            case ITEM_SWAP_CAMERA:
                mvc.swapCamera();
                break;
            case ITEM_NOTES:
                showNotesDialog();
                break;
            case ITEM_INVITE:
                if (mIsVideoCall) {
                    mvc.sendVideoInvite(mVideoURI, mVideoHostPin);
                } else {
                    // Dial string of number, three commas, meeting code and "#"; number 5550100
                    // with code 1234 gives "tel:5550100,,,1234#".
                    mvc.sendInvite("tel:" + mNumber + ",,," + mMeetingCode + "#");
                }
                break;
            case ITEM_END:
                handleEndCallButton();
                break;
        }
    }

    /**
     * A leader ends a video meeting for everybody; edited notes are sent when the call ends.
     */
    public void handleEndCallButton() {
        if (mIsVideoCall) {
            // A video call is ended with the leader flag and the saved meeting bundle is cleared;
            // an audio call ends the call leg and then the session.
            mvc.endVideoSession(mIsLeader);
            AppMVC.getInstance().setMeetingBundle(null);
        } else {
            mvc.endCall();
            mvc.endSession();
        }
        // Edited notes are sent after the call ends, for both call types.
        if (mvc.hasNoteEdited()) {
            mvc.sendVideoNotes();
        }
        // finish leads to onDestroy, which also calls endCallForActivityDestroy for a video call.
        finish();
    }

    public void handleVideoSelfMute() {
        // State, model, pager mute button and side menu row are updated together so they stay in
        // step.
        mSelfMuted = !mSelfMuted;
        mvc.muteSelf(mSelfMuted);
        mPager.changeVideoViewMuteButtonState(mSelfMuted);
        setSideMenuItemState(ITEM_MUTE_ME, mSelfMuted);
    }

    public void toggleVideo(boolean videoOn) {
        // With videoOn false: the camera is muted, the self view muted, the enable-video layout
        // shown and the camera row toggled to its "camera on" text.
        mvc.setVideoMute(!videoOn);
        mPager.muteSelfVideoView(!videoOn);
        mPager.showVideoEnableLayout(!videoOn);
        setSideMenuItemState(ITEM_CAMERA, !videoOn);
    }

    public void hideSelfView() {
        mvc.hideSelfView();
    }

    public void showSelfView() {
        mvc.setPositionSelfView();
    }

    /**
     * Calls use the loudspeaker unless a wired headset is plugged in.
     */
    public void updateWiredHeadsetState(boolean plugged) {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).setSpeakerphoneOn(!plugged);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button toggles the side menu between shown and hidden.
            mSideMenuPanel.setVisibility(mSideMenuPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig);
    }

    private void applyOrientation(Configuration config) {
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mPager.changeVideoViewForLandscapeMode();
        } else {
            mPager.changeVideoViewForPortraitMode();
        }
    }

    /**
     * Request 7 is the mail app of an invite or notes; a picked contact's number is dialled in; the QR
     * scan result dials the room system and media comes back in any case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Three independent checks, not else-if; each request code is handled on its own.
        super.onActivityResult(requestCode, resultCode, data);
        // The "onsend" action of the shared mail options runs only when the mail app returns
        // RESULT_OK.
        if (requestCode == AppMVCUtils.REQUEST_CODE_EMAIL && resultCode == RESULT_OK
                && AppMVCUtils.options != null && AppMVCUtils.options.has("onsend")) {
            AppMVCUtils.options.invoke("onsend");
        }
        if (requestCode == AppMVCUtils.CALLOUT_PICK_CONTACT_PHONE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The cursor is closed by try-with-resources even when query returns null; the first
            // row's name and number are dialled, and no row gives an alert.
            try (Cursor c = getContentResolver().query(data.getData(), new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    mvc.dialManualParticipant(c.getString(0), c.getString(1), false);
                } else {
                    Utils.showAlert(this, getString(R.string.contactHasNotPhoneNumber));
                }
            }
        }
        if (requestCode == REQUEST_CODE_QR_CODE) {
            // A cancelled scan or missing data gives a null code, which skips straight to
            // escalateMedia.
            String code = (resultCode == RESULT_OK && data != null) ? data.getStringExtra("qr_code") : null;
            if (code != null) {
                CallsMVC callsMVC = AppMVC.getInstance().getMeetingsView().getCallsMVC();
                if (code.startsWith("sip:") || CallsMVC.matchSelbenexURL(code) || callsMVC.matchVCURL(code) || callsMVC.matchSipURI(code)) {
                    // replaceAll drops every "sip:" in the code, so "sip:room@host" is dialled as
                    // "room@host".
                    mvc.dialOutVideo(mIsLeader, code.replaceAll("sip:", ""));
                } else {
                    Utils.showOkDialog(this, getString(R.string.QRCodeInvalidDialogTitle),
                            getString(R.string.QRCodeInvalidDialogMsg), getString(R.string.OKButtonText));
                }
            }
            // Media comes back after every scan, valid code or not, cancelled or not.
            mvc.escalateMedia();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another activity may have become ConferenceView's current activity while this one was
        // paused, so this one takes it back.
        view.setCurrentActivity(this);
        mPager.onResume();
    }

    @Override
    protected void onPause() {
        // The pager is paused before the activity's own onPause runs.
        mPager.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mPager.onDestroy();
        if (mIsVideoCall) {
            mvc.endCallForActivityDestroy();
        }
        // Pairs with the registerReceiver in onCreate.
        unregisterReceiver(mHeadPhoneReceiver);
        mHeadPhoneReceiver.removeCallback();
        // ConferenceView drops its references only while they still point at this instance, so a
        // newer ConferenceActivity stays registered.
        view.conferenceActivityDestroyed(this);
        super.onDestroy();
    }
}
