package com.vellenia.vge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.lanvenix.logging.VLog;
import com.vellenia.vge.bean.ParticipantBean;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.SurfaceViewRenderer;

/**
 * Hosts up to three fixed pages (normal room, waiting room, chat) and reuses one view instance per
 * page. NORMAL_ROOM, WAITING_ROOM and CHAT_ROOM are "effective" indexes; the ViewPager index
 * differs when the waiting room is hidden.
 */
public class CustomPagerAdapter extends PagerAdapter {
    private LayoutInflater mLayoutInflater;
    private static final String TAG = "CustomPagerAdapter";
    private Activity mActivity;
    private InCallView mInCallView;
    private InCallWaitingView mInCallWaitingView;
    private InCallChatView mInCallChatView;
    /**
     * The waiting-room and landscape flags decide how ViewPager indexes map to effective pages, so
     * read the current page before changing either flag.
     */
    private boolean mIsVideoCall, mIsChatViewVisible, mIsWaitingViewVisible, mIsLandscapeMode;
    private boolean mIsLeaderCall;
    private int mTotalView; //Specifies the total available view on viewpager
    private int mReadMsgCount; //Count of total messages which has read
    private int mParticipantCountOnLastWaitingRoomVisit = 0; //participant count which was visible on waiting room

    private List<ParticipantBean> mWaitingParticipantList, mPrivateParticipantList, mInCallParticipantList;

    public static final int NORMAL_ROOM = 0;
    public static final int WAITING_ROOM = 1;
    public static final int CHAT_ROOM = 2;

    /**
     * Constructor to initialize the adapter
     *
     * @param activity    The activity which initialised the adapter
     * @param totalView   Total number of ViewPager pages available.
     * @param isVideoCall True if VideoCall is on
     * @param isLeader     True if Leader is on call
     */
    public CustomPagerAdapter(Activity activity, int totalView, boolean isVideoCall, boolean isLeader) {
        this.mActivity = activity;
        this.mIsVideoCall = isVideoCall;
        this.mIsLeaderCall = isLeader;
        mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTotalView = totalView;
        mInCallView = new InCallView(mActivity, this, isVideoCall, mIsLeaderCall);
        mInCallWaitingView = new InCallWaitingView(mActivity, this, isVideoCall, mIsLeaderCall);
        mInCallChatView = new InCallChatView(mActivity, this);
        mInCallParticipantList = new ArrayList<>();
        mPrivateParticipantList = new ArrayList<>();
        mWaitingParticipantList = new ArrayList<>();
        mIsChatViewVisible = false;
        mIsWaitingViewVisible = false;
        mIsLandscapeMode = false;
    }

    @Override
    public int getCount() {
        return mTotalView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The cast requires every object returned by instantiateItem to be a LinearLayout;
        // anything else throws ClassCastException.
        return view == ((LinearLayout) object);
    }

    /**
     * Method to set the total ViewPager pages to provided value
     *
     * @param totalView Total number of views
     */
    public void setTotalView(int totalView) {
        // Change the page count only through this method. ViewPager throws IllegalStateException
        // if getCount changes without notifyDataSetChanged.
        this.mTotalView = totalView;
        notifyDataSetChanged();
    }

    /**
     * Method is used to get effect page index for viewpager
     * @param index index calculates before Total views dynamically added.
     * @return page index After total views dynamically added.
     */
    public int getEffectivePageIndexFromViewPagerIndex(int index) {
        int effectivePageIndex;
        // With the waiting room hidden or in landscape, only [normal, chat] are shown, so
        // ViewPager index 1 (or higher) means CHAT_ROOM. Example: waiting hidden, index 1 gives 2.
        if ((!mIsWaitingViewVisible || mIsLandscapeMode) && index > NORMAL_ROOM) {
            effectivePageIndex = CHAT_ROOM;
        } else {
            effectivePageIndex = index;
        }
        return effectivePageIndex;
    }

    /**
     * Method is used to get view pager index for provided effect index
     * @param index index on effectively added views in viewpager
     * @return Index from viewpager after views dynamically added.
     */
    public int getViewPagerIndexFromEffectivePageIndex(int index) {
        int dynamicIndex;
        // Inverse of the mapping above: when the waiting room is not a page, CHAT_ROOM (2) sits at
        // ViewPager index 1.
        if ((!mIsWaitingViewVisible || mIsLandscapeMode) && index == CHAT_ROOM) {
            dynamicIndex = index - 1;
        } else {
            dynamicIndex = index;
        }
        return dynamicIndex;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object obj = null;
        int initposition = getEffectivePageIndexFromViewPagerIndex(position);
        if (initposition == 0) {
            // Each page is a single shared view. Removing it first stops addView from failing
            // because the view is already a child of this container.
            container.removeView(mInCallView);
            container.addView(mInCallView);
            obj =  mInCallView;
            VLog.d(TAG, "Added Normal room");
        }
        if (initposition == 1) {
            container.removeView(mInCallWaitingView);
            container.addView(mInCallWaitingView);
            obj = mInCallWaitingView;
            VLog.d(TAG, "Added Waiting Room");
        }
        if (initposition == 2) {
            // Index 1 now shows chat, so the waiting view may still occupy that slot from the
            // previous layout.
            if (position == 1) {
                container.removeView(mInCallWaitingView);
            }
            container.removeView(mInCallChatView);
            container.addView(mInCallChatView);
            obj = mInCallChatView;
            VLog.d(TAG, "Added Chat Room");
        }
        return obj;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        int initposition = getEffectivePageIndexFromViewPagerIndex(position);
        if (initposition == 0) {
            VLog.d(TAG, "Removed Normal Room");
            container.removeView(mInCallView);
        }
        if (initposition == 1) {
            VLog.d(TAG, "Removed Waiting Room");
            container.removeView(mInCallWaitingView);
        }
        if (initposition == 2) {
            VLog.d(TAG, "Removed Chat ROOM");
            container.removeView(mInCallChatView);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager destroy and rebuild every page on each
        // notifyDataSetChanged. This is needed because the same index can map to a different view
        // after a visibility change.
        return POSITION_NONE;
    }

    /**
     * Method will refresh participant list and waiting participant list from the provided list
     *
     * @param totalParticipantList  The list contains all the participant which is visible
     * @param participantHasCallLock is True If participant has Call Lock feature enabled.
     * @return total Participant count which is visible.
     */
    public int refreshParticipantList(List<ParticipantBean> totalParticipantList, boolean participantHasCallLock) {
        // Rebuilt from scratch on every call. Waiting participants are kept only on a leader call
        // and are never counted in the returned total.
        mInCallParticipantList.clear();
        mPrivateParticipantList.clear();
        mWaitingParticipantList.clear();
        for (int i = 0; i < totalParticipantList.size(); i++) {
            ParticipantBean participant = totalParticipantList.get(i);
            if (participant.isWaiting()) {
                if (mIsLeaderCall) {
                    mWaitingParticipantList.add(participant);
                }
            } else if (participant.isPrivate()) {
                mPrivateParticipantList.add(participant);
            } else {
                mInCallParticipantList.add(participant);
            }
        }

        int inCallParticipantCount = mPrivateParticipantList.size() + mInCallParticipantList.size();
        // Read the current page before mIsWaitingViewVisible changes below, since its effective
        // meaning depends on the old visibility.
        int currentPageInViewPagerBeforeAddingNewItem = ((ConferenceActivity) mActivity).getCurrentPageInViewPager();
        int effectiveCurrentPage = getEffectivePageIndexFromViewPagerIndex(currentPageInViewPagerBeforeAddingNewItem);
        // The waiting room is shown only when call lock is on and at least one participant waits.
        // Without call lock, the page count is left for handleCallUnlock to adjust.
        mIsWaitingViewVisible = participantHasCallLock && mWaitingParticipantList.size() > 0;
        int currentTotalView = getVisiblePageCount();
        if (participantHasCallLock && mTotalView != currentTotalView) {
            setTotalView(getVisiblePageCount());
            ((ConferenceActivity) mActivity).changePageDotsState(mTotalView);
            // Keeps the user on the same logical room after pages are added or removed, e.g. chat
            // moving from index 1 to 2.
            setCurrentPageInViewPager(effectiveCurrentPage);
        }

        boolean hasPrivateParticipant = mPrivateParticipantList.size() > 0 ? true : false;
        ((ConferenceActivity) mActivity).changedNormalRoomButtonsState(currentPageInViewPagerBeforeAddingNewItem == 0);

        // Only the list for the page currently shown is pushed (index 0 is always the normal
        // room). The others are refreshed on page change.
        if (currentPageInViewPagerBeforeAddingNewItem == 0) {
            mInCallView.changePrivateParticipantsState(hasPrivateParticipant);
            if (hasPrivateParticipant) {
                mInCallView.setPrivateCallParticipantList(mPrivateParticipantList);
            }
            mInCallView.setInCallParticipantList(mInCallParticipantList);
        } else {
            if (mIsWaitingViewVisible) {
                mInCallWaitingView.setWaitingParticipantList(mWaitingParticipantList);
            }
        }
        // The new-waiting indicator lights only when more participants wait than were counted on
        // the last waiting-room visit. Example: last seen 2, now 3 gives true.
        if (participantHasCallLock && mWaitingParticipantList.size() > mParticipantCountOnLastWaitingRoomVisit) {
            mInCallView.changeNewWaitingParticipantState(true);
        } else {
            mInCallView.changeNewWaitingParticipantState(false);
        }
        return inCallParticipantCount;
    }

    /**
     * Method to end private call
     */
    public void endPrivateCall() {
        ConferenceView conferenceView = AppMVC.getInstance().getConferenceView((ConferenceActivity) mActivity);
        for (int i = 0; i < mPrivateParticipantList.size(); i++) {
            ParticipantBean participantBean = mPrivateParticipantList.get(i);
            conferenceView.mvc.privateCall(participantBean.getIdStr(), false);
        }
    }

    /**
     * Method will be called when call lock feature gets enabled
     */
    public void handleCallLock() {
        // Resetting to zero makes any waiting participant count as new under the fresh lock.
        mParticipantCountOnLastWaitingRoomVisit = 0;
    }

    /**
     * Method returns count of total visible view on viewpager
     *
     * @return number of pages in viewpager
     */
    public int getVisiblePageCount() {
        // The normal room is always present, so the result is 1 to 3. Example: waiting and chat
        // visible in portrait gives 3; the same in landscape gives 2.
        int returnValue = 1;
        if (mIsWaitingViewVisible && !mIsLandscapeMode) {
            returnValue++;
        }
        if (mIsChatViewVisible) {
            returnValue++;
        }
        return returnValue;
    }

    /**
     * Method called when call lock is disabled. It will hide waiting room view in ViewPager
     */
    public void handleCallUnlock() {
        // Captured before the waiting flag is cleared, since clearing it changes how the current
        // index maps.
        int lastPageIndexBeforeChanging = getEffectivePageIndexFromViewPagerIndex(((ConferenceActivity) mActivity).getCurrentPageInViewPager());
        hidePrivateRoomNotificationView();
        mIsWaitingViewVisible = false;
        setTotalView(getVisiblePageCount());
        // A user on the waiting room falls back to the normal room; a user on chat stays on chat.
        int newTargetPage =  NORMAL_ROOM;
        if (lastPageIndexBeforeChanging == CHAT_ROOM) {
            newTargetPage =  CHAT_ROOM;
        }
        setCurrentPageInViewPager(newTargetPage);
        ((ConferenceActivity) mActivity).changePageDotsState(mTotalView);
    }

    /**
     * Method will be called when chat button will be enabled. It will add Chat view in ViewPager
     */
    public void gotoChatWindow() {
        // Chat must be marked visible before recounting pages so the chat page exists when it is
        // selected.
        mIsChatViewVisible = true;
        mInCallView.hideNewChatMessageNotification();
        setTotalView(getVisiblePageCount());
        setCurrentPageInViewPager(CHAT_ROOM);
        ((ConferenceActivity) mActivity).changePageDotsState(mTotalView);
        ((ConferenceActivity) mActivity).setSideMenuChatButtonEnabled();
        // All messages count as read here, so the badge below is always set to zero.
        mReadMsgCount = mInCallChatView.getMsgCount();
        ((ConferenceActivity) mActivity).setChatMsgBadgeCount(mInCallChatView.getMsgCount() - mReadMsgCount);
    }

    /**
     * Method will be called when ViewPager page will change
     *
     * @param position     Page number on ViewPager
     * @param isWaitingTab True to record the current waiting participant count as seen
     */
    public void handlePageChange(int position, boolean isWaitingTab) {
        // Takes a ViewPager index, not an effective one.
        int currentPageInViewPager = getEffectivePageIndexFromViewPagerIndex(position);
        if (currentPageInViewPager == NORMAL_ROOM) {
            // Leaving the waiting room for the normal room records the waiting count as seen,
            // which clears the new-waiting indicator logic in refreshParticipantList.
            if (isWaitingTab) {
                mParticipantCountOnLastWaitingRoomVisit = mWaitingParticipantList.size();
            }
            mInCallView.setInCallParticipantList(mInCallParticipantList);
            // Hides the keyboard a chat input may have opened when moving to a non-chat page.
            hideKeyboardFrom(mActivity, mInCallChatView);
        }
        if (currentPageInViewPager == WAITING_ROOM) {
            mInCallWaitingView.setWaitingParticipantList(mWaitingParticipantList);
            hideKeyboardFrom(mActivity, mInCallChatView);
        }
        if (currentPageInViewPager == CHAT_ROOM) {
            mInCallView.hideNewChatMessageNotification();
            // Opening chat marks every message read, so the badge drops to zero.
            mReadMsgCount = mInCallChatView.getMsgCount();
            ((ConferenceActivity) mActivity).setChatMsgBadgeCount(mInCallChatView.getMsgCount() - mReadMsgCount);
        }
    }

    /**
     * Method  used to set current page in ViewPager
     *
     * @param currentPageInViewPager page index on ViewPager
     */
    public void setCurrentPageInViewPager(int currentPageInViewPager) {
        // Takes an effective room index and converts it to the ViewPager index.
        int currentPageViewPager = getViewPagerIndexFromEffectivePageIndex(currentPageInViewPager);
        ((ConferenceActivity) mActivity).setCurrentPageInViewPager(currentPageViewPager);
        if (currentPageInViewPager == NORMAL_ROOM) {
            mInCallView.setInCallParticipantList(mInCallParticipantList);
        }
        if (currentPageInViewPager == WAITING_ROOM) {
            mInCallWaitingView.setWaitingParticipantList(mWaitingParticipantList);
        }
    }

    /**
     * Method used to get is leader is on call
     *
     * @return True if leader is on call else false.
     */
    public boolean isLeaderCall() {
        return mIsLeaderCall;
    }

    /**
     * Method used to set leader call status
     *
     * @param mIsLeaderCall if Leader call is true.
     */
    public void setLeaderCall(boolean mIsLeaderCall) {
        this.mIsLeaderCall = mIsLeaderCall;
    }

    /**
     * Method will be called when device interface changes in landscape mode
     */
    public void changeVideoViewForLandscapeMode() {
        // Read before mIsLandscapeMode is set, since landscape changes the index mapping.
        int currentPageInViewPager = getEffectivePageIndexFromViewPagerIndex(((ConferenceActivity) mActivity).getCurrentPageInViewPager());
        mIsLandscapeMode = true;
        int IndexToBeDisplayed;
        // The waiting room is never a page in landscape, so a user on it moves to the normal room.
        if (currentPageInViewPager == WAITING_ROOM) {
            IndexToBeDisplayed = NORMAL_ROOM;
        } else {
            IndexToBeDisplayed = currentPageInViewPager;
        }
        setTotalView(getVisiblePageCount());
        setCurrentPageInViewPager(IndexToBeDisplayed);
        ((ConferenceActivity) mActivity).changePageDotsState(mTotalView);
        mInCallView.changeViewForLandScapeMode();
    }

    /**
     * Method will be called when device interface changes in portrait mode
     */
    public void changeVideoViewForPortraitMode() {
        // Read while still in landscape mode, so it resolves against the landscape layout.
        int currentPageInViewPager = getEffectivePageIndexFromViewPagerIndex(((ConferenceActivity) mActivity).getCurrentPageInViewPager());
        mIsLandscapeMode = false;
        setTotalView(getVisiblePageCount());
        setCurrentPageInViewPager(currentPageInViewPager);
        ((ConferenceActivity) mActivity).changePageDotsState(mTotalView);
        mInCallView.changeViewForPortraitMode();
    }

    /**
     * Method will be called when call end button click within video view
     */
    public void handleVideoCallEndButtonClick() {
        ((ConferenceActivity) mActivity).handleEndCallButton();
    }

    /**
     * Method will be called when mute button click within video view
     */
    public void handleVideoMuteMeButtonClick() {
        ((ConferenceActivity) mActivity).handleVideoSelfMute();
    }

    /**
     * Method will be called on change of mute button within video view
     *
     * @param isMuted is True if user himeself mute the audio
     */
    public void changeVideoViewMuteButtonState(boolean isMuted) {
        mInCallView.changeVideoViewMuteButtonState(isMuted);
    }

    /**
     * OnPause of activity will be called here
     */
    public void onPause(){
        if (mInCallView != null) {
            mInCallView.onPause();
        }
    }

    /**
     * OnResume of activity will be called here
     */
    public void onResume() {
        if (mInCallView != null) {
            mInCallView.onResume();
        }
    }

    /**
     * OnDestroy of activity will be called here.
     */
    public void onDestroy() {
        if (mInCallView != null) {
            mInCallView.onDestroy();
        }
    }

    /**
     * Method used to show Joining Conference On Progress Panel
     *
     * @param visible if True panel will be visible else gone
     */
    public void showJoiningConferenceOnProgressPanel(boolean visible){
        ((ConferenceActivity)mActivity).showJoiningConferenceOnProgressPanel(visible);
    }

    /**
     * Method used to show or hide the video view
     *
     * @param disabledVideo passed on to the in-call view
     */
    public void showVideoView(boolean disabledVideo) {
        mInCallView.showVideoView(disabledVideo);
    }

    /**
     * Method will be return VideoView(Remote participant view)
     *
     * @return VideoView
     */
    public SurfaceViewRenderer getVideoView() {
        return mInCallView.getmVideoView();
    }

    /**
     * Method will be return Self VideoView(Self video view of participant)
     *
     * @return VideoView
     */
    public SurfaceViewRenderer getSelfVideoView() {
        return mInCallView.getSelfVideoView();
    }

    /**
     * Method will be called when user tap on change layout of videoview
     *
     * @param showVideoEnablePanel if True user want to see panel with disable video button
     */
    public void handleVideoViewEnableLayoutClicked(boolean showVideoEnablePanel) {
        ((ConferenceActivity) mActivity).toggleVideo(true);
    }

    /**
     * Method will be called from core
     */
    public void showVideoEnableLayout(boolean visible){
        mInCallView.showVideoEnableLayout(visible);
    }

    /**
     * Method used to mute Self Participant's video view
     */
    public void muteSelfVideoView(boolean muted) {
        mInCallView.muteSelfVideoView(muted);
    }

    /**
     * Method will be called when user visit private room so hide new waiting entry icon
     */
    public void hidePrivateRoomNotificationView() {
        mInCallView.changeNewWaitingParticipantState(false);
    }

    /**
     * Method will be called on staring doc presentation
     */
    public void presentationStart(String presentationName) {
        mInCallView.startPresentationView(presentationName);
    }

    /**
     * Method will be called on stop doc presentation
     */
    public void presentationStop() {
        mInCallView.stopPresentationView();
    }

    /**
     * Method will be called on receiving image frame
     */
    public void refreshPresentationFrame(Bitmap frame) {
        mInCallView.refreshPresentationFrame(frame);
    }

    /**
     * Method will be called from core to hide self view entry
     */
    public void hideSelfView() {
        ((ConferenceActivity) mActivity).hideSelfView();
    }

    /**
     * Method will be called from core to show self view entry
     */
    public void showSelfView() {
        ((ConferenceActivity) mActivity).showSelfView();
    }

    /**
     * Method will mark the message as failed to send in the chat view
     */
    public void messageSendingFailed(int msgId){
        mInCallChatView.updateStatusForMessageID(msgId, 1);
    }

    /**
     * Method will mark the message as sent in the chat view
     */
    public void messageSentSuccessfully(int msgId) {
        mInCallChatView.updateStatusForMessageID(msgId, 2);
    }

    /**
     * Method will be called from core
     * @param senderName name of the participant who sent the message
     */
    public void receivedNewMessage(String senderName, String senderId, String message) {
        // Page index is read before the chat page may be added, so it reflects what the user was
        // looking at.
        int currentPageInViewPagerBeforeAddingNewItem = ((ConferenceActivity) mActivity).getCurrentPageInViewPager();
        int effectivePageIndexForCurrentPage = getEffectivePageIndexFromViewPagerIndex(currentPageInViewPagerBeforeAddingNewItem);
        mInCallChatView.addMessageToList(senderName, senderId, message, true);
        // Adapter and view changes are posted to the UI thread because notifyDataSetChanged and
        // view updates must run there.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mIsChatViewVisible = true;
                // A user already on chat has read everything, so the badge stays at zero.
                // Otherwise the badge shows the unread count.
                if (effectivePageIndexForCurrentPage == CHAT_ROOM) {
                    mReadMsgCount = mInCallChatView.getMsgCount();
                }
                ((ConferenceActivity) mActivity).setChatMsgBadgeCount(mInCallChatView.getMsgCount() - mReadMsgCount);
                setTotalView(getVisiblePageCount());
                ((ConferenceActivity) mActivity).changePageDotsState(mTotalView);
                // The in-call notification appears only when the user is not on the chat page.
                if (effectivePageIndexForCurrentPage == NORMAL_ROOM || effectivePageIndexForCurrentPage == WAITING_ROOM) {
                    mInCallView.showNewChatMessageNotification(senderName);
                }
            }
        });
    }

    public boolean hasChatMessages() {
        return mInCallChatView.hasChatMessages();
    }

    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void resetReadMessageCount() {
        // Marks every message read, so the badge is set to zero.
        mReadMsgCount = mInCallChatView.getMsgCount();
        ((ConferenceActivity) mActivity).setChatMsgBadgeCount(mInCallChatView.getMsgCount() - mReadMsgCount);
    }

    public String getChatHistory() {
        return mInCallChatView.getChatHistory();
    }
}
