/*
 * Builds the in-call conference screen of a participant: a video area, a self-view thumb, a
 * presentation image, grids of in-call and private participants, and banners for waiting-room,
 * chat and presentation events. The constructor inflates the layout, looks up the views in
 * initInCallView and then applies the portrait or landscape sizing. The sizing code reads the
 * display size on each call and keeps the remote video, the presentation image and the self-view
 * placeholder from covering one another. That depends on two shared flags, mIsShowingPresentation
 * and mFullSizePresentation, and on mSelfVideoMuted. User actions go to CustomPagerAdapter, which
 * calls back into the public show, hide and set methods here.
 */
package com.vellenia.vge;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellenia.vge.bean.ParticipantBean;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.SurfaceViewRenderer;

/**
 * Shows when a participant is in a call, with separate layouts for portrait
 * and landscape orientation.
 */
public class InCallView extends LinearLayout implements View.OnClickListener,
        IVideoPopupCallBack {

    private static final String TAG = InCallView.class.getSimpleName();
    private RelativeLayout mEndPrivateCallView;
    private RelativeLayout mPrivateParticipantView;
    private RelativeLayout mPrivateRoomNotification;
    private RelativeLayout mNewWaitingParticipantLayout;
    private Button mEndCallButton;
    private Button mMuteMeButton;
    private SurfaceViewRenderer videoView;
    // Video Presentation
    private RelativeLayout mVideoPresentationBannerRl;
    private ImageView mVideoPresentationImageView;
    private ImageButton mVideoPresentationCloseButton;
    private TextView mVideoPresentationText;
    /**
     * True from startPresentationView until stopPresentationView; while false, frames are hidden
     * and clicks on the video do not toggle anything.
     */
    private boolean mIsShowingPresentation;
    /**
     * Chooses which of the video and the presentation fills the area while presenting; the other
     * is shrunk to a corner thumb.
     */
    private boolean mFullSizePresentation;
    // Video Enable Layout
    private RelativeLayout mVideoEnableRL;
    private ImageButton mVideoEnableCloseButton;
    // Self video view
    private VideoSelfPopupMenu mSelfVideoMenu;
    private SurfaceViewRenderer selfVideoView;
    private RelativeLayout mVideoSelfSurfaceViewLayout;
    /**
     * Only changeVideoViewState reads and flips this flag; it is separate from mSelfVideoMuted,
     * although both drive the visibility of the same thumb layout id.
     */
    private boolean mSelfVideoViewEnable;
    private boolean mSelfVideoMuted = false;
    /**
     * Once set, showVideoEnableLayout ignores every later call, so the enable-video prompt stays
     * hidden for the life of this view; nothing shown here resets it.
     */
    private boolean mCloseButtonClicked;
    private Activity mActivity;
    private CustomPagerAdapter mPageAdapter;
    private boolean mIsVideoCall, mIsLeaderCall;

    private ExpandableHeightGridView mInviteGridView;
    private CustomConferenceGridAdapter mInCallAdapter;
    private List<ParticipantBean> mInCallParticipantList;
    private List<ParticipantBean> mPrivateParticipantList;
    private List<ParticipantBean> mInviteParticipantList;
    private ExpandableHeightGridView mInCallGridView;
    private ExpandableHeightGridView mPrivateGridView;
    private CustomConferenceGridAdapter mPrivateCallAdapter;
    private RelativeLayout mParticipantInCallMainRL, mInviteCallMainRl;
    private RelativeLayout mVideoMainView;
    private RelativeLayout mVideoYouThumbMain;
    private boolean mPrivateCallActive;

    public static final int SELF_VIEW_WIDTH_PERCENTAGE = 20;
    public static final int SELF_VIEW_MARGIN_PERCENTAGE = 2;
    public static final int SELF_VIEW_ASPECT_RATIO_MULTIPLIER = 3;
    public static final int SELF_VIEW_ASPECT_RATIO_DIVIDER = 4;
    public static final int VIDEO_VIEW_ASPECT_RATIO_MULTIPLIER = 9;
    public static final int VIDEO_VIEW_ASPECT_RATIO_DIVIDER = 16;
    /**
     * Portrait video height is width * 9 / 16, which gives a 16:9 area across the full screen
     * width.
     */
    public static final int VIDEO_VIEW_ASPECT_RATIO_MULTIPLIER_FOR_PORTRAIT_MODE = 9;
    public static final int VIDEO_VIEW_ASPECT_RATIO_DIVIDER_FOR_PORTRAIT_MODE = 16;

    private RelativeLayout mNewChatMessageLayout;
    private TextView mNewChatMessageTextView;

    /**
     * Constructor
     *
     * @param activity
     */
    @SuppressWarnings("deprecation")
    public InCallView(Activity activity, CustomPagerAdapter conferencePageAdapter,
                      boolean isVideoCall, boolean isLeaderCall) {
        // The layout is inflated and initInCallView runs before any orientation method, because
        // those methods dereference the views found there.
        super(activity);
        this.mActivity = activity;
        this.mPageAdapter = conferencePageAdapter;
        this.mIsVideoCall = isVideoCall;
        this.mIsLeaderCall = isLeaderCall;

        // Start by some initialisations:
        mCloseButtonClicked = false;
        // Here we inflate specific video layout
        LayoutInflater.from(activity).inflate(R.layout.in_participant_first_view,
                this, true);

        // Read once here; when it is neither portrait nor landscape, no sizing runs and
        // mVideoYouThumbMain stays unassigned.
        int currentOrientation = mActivity.getResources()
                .getConfiguration().orientation;

        initInCallView();

        // Draw something depending on orientation
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            changeViewForPortraitMode();
        }
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            changeViewForLandScapeMode();
        }

        mSelfVideoViewEnable = true;

    }

    /**
     * Looks up every view and wires the click listeners. The video renderers and the presentation
     * image are only looked up when mIsVideoCall is true, so for audio calls videoView,
     * selfVideoView, mVideoPresentationImageView and mVideoSelfSurfaceViewLayout stay null.
     */
    private void initInCallView() {

        // Wrapping Views for which visibility is changed often
        mVideoMainView = (RelativeLayout) this
                .findViewById(R.id.rl_participantVideoMain);
        mParticipantInCallMainRL = (RelativeLayout) this
                .findViewById(R.id.rl_participantInCall);
        mInviteCallMainRl = (RelativeLayout) this
                .findViewById(R.id.rl_participantInvite);
        mNewWaitingParticipantLayout = (RelativeLayout) this
                .findViewById(R.id.rl_participantWaitingRoom);
        mNewChatMessageLayout = (RelativeLayout) this.findViewById(R.id.rl_newChatMessage);
        mNewChatMessageTextView = (TextView) this.findViewById(R.id.tv_newChatMessage);

        // Views to be hidden or shown
        mEndPrivateCallView = (RelativeLayout) this
                .findViewById(R.id.rl_endPrivateCallLayout);
        mPrivateParticipantView = (RelativeLayout) this
                .findViewById(R.id.rl_participantPrivate);
        mPrivateRoomNotification = (RelativeLayout) this
                .findViewById(R.id.rl_participantPrivateRoomNotification);
        mInCallGridView = (ExpandableHeightGridView) this
                .findViewById(R.id.gv_participantInCall);
        mInCallGridView.setExpanded(true);
        mInviteGridView = (ExpandableHeightGridView) this
                .findViewById(R.id.gv_participantInvite);
        mInviteGridView.setExpanded(true);
        mPrivateGridView = (ExpandableHeightGridView) this
                .findViewById(R.id.gv_participantPrivate);
        mPrivateGridView.setExpanded(true);

        mInCallParticipantList = new ArrayList<ParticipantBean>();
        mInviteParticipantList = new ArrayList<ParticipantBean>();
        mPrivateParticipantList = new ArrayList<ParticipantBean>();

        // Setup the lists and adapters.
        final int maxColumns = 3;
        // These adapters are built over empty lists and are not attached to a grid here;
        // setInCallParticipantList and setPrivateCallParticipantList replace them and attach the
        // new ones.
        mInCallAdapter = new CustomConferenceGridAdapter(mActivity,
                mInCallParticipantList, maxColumns,
                mIsVideoCall, true, mIsLeaderCall);
        mPrivateCallAdapter = new CustomConferenceGridAdapter(mActivity, mPrivateParticipantList,
                maxColumns, mIsVideoCall, true, mIsLeaderCall);

        mEndPrivateCallView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPageAdapter.endPrivateCall();
            }
        });

        mNewWaitingParticipantLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click already arrives on the UI thread, so Activity.runOnUiThread runs this
                // Runnable at once.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Go to waiting room
                        mPageAdapter.setCurrentPageInViewPager(1);
                        // Hide waiting room button
                        changeNewWaitingParticipantState(false);
                    }
                });
            }
        });

        mNewChatMessageLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPageAdapter.gotoChatWindow();
                        hideNewChatMessageNotification();
                    }
                });
            }
        });

        mEndCallButton = (Button) this.findViewById(R.id.b_participantEndCall);
        // Both buttons share this view's onClick, which tells them apart by view id.
        mEndCallButton.setOnClickListener(this);
        mMuteMeButton = (Button) this.findViewById(R.id.b_participantMuteMe);
        mMuteMeButton.setOnClickListener(this);

        if (mIsVideoCall) { // If video call create video surface layouts
            // Set Video view
            videoView = (SurfaceViewRenderer) this.findViewById(R.id.videoView);
            videoView.setOnClickListener(this);

            mVideoPresentationImageView = (ImageView) this.findViewById(R.id.iv_participantVideoPresentation);
            mVideoPresentationImageView.setOnClickListener(this);
            // Set Self Video view
            selfVideoView = (SurfaceViewRenderer) this
                    .findViewById(R.id.selfVideoView);
            mVideoSelfSurfaceViewLayout = (RelativeLayout) this
                    .findViewById(R.id.rl_participantVideoYouThumbMain);

        }
        // Close button and layout to activate local video view
        mVideoEnableRL = (RelativeLayout) this
                .findViewById(R.id.rl_participantEnableVideoCall);
        mVideoEnableCloseButton = (ImageButton) this
                .findViewById(R.id.ib_conferenceCallEnableVideoCloseButton);
        // Tapping the prompt hides it and tells the adapter with false; the close button below
        // only hides it and then latches mCloseButtonClicked.
        mVideoEnableRL.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showVideoEnableLayout(false);
                mPageAdapter.handleVideoViewEnableLayoutClicked(false);
            }
        });
        mVideoEnableCloseButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showVideoEnableLayout(false);
                mCloseButtonClicked = true;
            }
        });

        // "Conference Presentation" HeadsUp notification:
        mVideoPresentationBannerRl = (RelativeLayout) this
                .findViewById(R.id.rl_participantEnablePresentationBanner);
        mVideoPresentationBannerRl.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mVideoPresentationBannerRl.setVisibility(View.GONE);
            }
        });
        // Close button in notification "HeadsUp"
        mVideoPresentationCloseButton = (ImageButton) this
                .findViewById(R.id.ib_videoPresentationCloseButton);
        mVideoPresentationCloseButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mVideoPresentationBannerRl.setVisibility(View.GONE);
            }
        });
        // Set notification centered text
        mVideoPresentationText = (TextView) this
                .findViewById(R.id.tv_videoPresentation);
    }

    /**
     * Show or hide private participants section
     *
     * @param state True when user is in a private call
     */
    public void changePrivateParticipantsState(boolean state) {
        // Stored state is only written here and mirrors the visibility of the private section.
        mPrivateCallActive = state;
        if (mPrivateCallActive) {
            mPrivateParticipantView.setVisibility(View.VISIBLE);
        } else {
            mPrivateParticipantView.setVisibility(View.GONE);
        }
        // The leader never sees the notification; for a participant it follows state.
        if (mPageAdapter.isLeaderCall()) {
            showPrivateRoomNotification(false);
        } else {
            showPrivateRoomNotification(state);
        }
    }

    /**
     * @param show Set private room notification visibility.
     */
    public void showPrivateRoomNotification(boolean show) {
        if (show) {
            mPrivateRoomNotification.setVisibility(View.VISIBLE);
        } else {
            mPrivateRoomNotification.setVisibility(View.GONE);
        }
    }

    /**
     * Change state of new participant in waiting room label
     *
     * @param state
     */
    public void changeNewWaitingParticipantState(boolean state) {
        if (state) {
            mNewWaitingParticipantLayout.setVisibility(View.VISIBLE);
        } else {
            mNewWaitingParticipantLayout.setVisibility(View.GONE);
        }
    }

    public void showNewChatMessageNotification(String senderName) {
        mNewChatMessageLayout.setVisibility(VISIBLE);
        // The label is the sender name, one space, then the localized new-message string.
        mNewChatMessageTextView.setText(senderName + " " + getContext().getString(R.string.ConferenceNewMessageText));
    }

    public void hideNewChatMessageNotification() {
        mNewChatMessageLayout.setVisibility(GONE);
    }

    /**
     * Update the private participant list.
     *
     * @param privateParticipantList List of the current private participants of
     *                               conference call
     */
    public void setPrivateCallParticipantList(
            List<ParticipantBean> privateParticipantList) {

        // A fresh adapter over the caller's list is built on each update; 3 matches the maxColumns
        // used at init.
        mPrivateCallAdapter = new CustomConferenceGridAdapter(mActivity, privateParticipantList,
                3, mIsVideoCall, true, mIsLeaderCall);
        mPrivateGridView.setAdapter(mPrivateCallAdapter);
    }

    /**
     * Update the participant list.
     *
     * @param participantList list of the current participants of conference
     *                        call
     */
    public void setInCallParticipantList(List<ParticipantBean> participantList) {
        // Create adapter for the grid
        mInCallAdapter = new CustomConferenceGridAdapter(mActivity, participantList,
                3, mIsVideoCall, true, mIsLeaderCall);
        // Setting a new adapter makes the grid redraw all cells from the given list.
        mInCallGridView.setAdapter(mInCallAdapter);
    }

    /**
     * Change layout to Portrait Mode.
     */
    public void changeViewForPortraitMode() {

        // Hide buttons
        mMuteMeButton.setVisibility(View.GONE);

        mEndCallButton.setVisibility(View.GONE);

        mParticipantInCallMainRL.setVisibility(View.VISIBLE);

        mInviteCallMainRl.setVisibility(View.VISIBLE);

        // Resize video call element to a 16:9 area of the screen width
        mVideoMainView = (RelativeLayout) this
                .findViewById(R.id.rl_participantVideoMain);
        Display disp = mActivity.getWindowManager().getDefaultDisplay();

        Point outPoint = new Point();
        disp.getSize(outPoint);

        // Example: a 1080 px wide screen gives 1080 * 9 / 16 = 607 px (integer division drops .5).
        int newHeight = (outPoint.x
                * VIDEO_VIEW_ASPECT_RATIO_MULTIPLIER_FOR_PORTRAIT_MODE / VIDEO_VIEW_ASPECT_RATIO_DIVIDER_FOR_PORTRAIT_MODE);
        mVideoMainView.getLayoutParams().height = newHeight;
        if (videoView != null) {
            videoView.getLayoutParams().height = newHeight;
        }
        invalidate();
        requestLayout();

        // Self view thumb in the bottom right corner of the video area
        int displayWidth = outPoint.x;
        // With the 1080/607 example: width 20% of 1080 = 216, height 26% of 607 = 157, margin 3%
        // of 607 = 18 px.
        int width = (SELF_VIEW_WIDTH_PERCENTAGE * displayWidth) / 100;
        int height = 26 * newHeight / 100;
        int marginx = newHeight * 3 / 100;
        // The thumb reference is only assigned here and in the landscape method; muteSelfVideoView
        // and handleSelfVideoMuteLayout need one of them to have run.
        mVideoYouThumbMain = (RelativeLayout) this
                .findViewById(R.id.rl_participantVideoYouThumbMain);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                width, height);
        params.setMargins(0, 0, marginx, marginx);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mVideoYouThumbMain.setLayoutParams(params);
        mVideoYouThumbMain.setOnClickListener(this);
        // The thumb is a placeholder for muted self video, so it is visible only while
        // mSelfVideoMuted is true.
        if (mSelfVideoMuted) {
            mVideoYouThumbMain.setVisibility(View.VISIBLE);
        } else {
            mVideoYouThumbMain.setVisibility(View.GONE);
        }
        invalidate();
        requestLayout();

        // Presentation sizing depends on the display size just read, so it has to be redone after
        // every orientation change.
        handleOrientationForPresentationView();
    }

    /**
     * Change layout to Landscape Mode.
     */
    public void changeViewForLandScapeMode() {

        // Make actions buttons visible
        mMuteMeButton.setVisibility(View.VISIBLE);

        mEndCallButton.setVisibility(View.VISIBLE);

        mNewWaitingParticipantLayout.setVisibility(View.GONE);

        mParticipantInCallMainRL.setVisibility(View.GONE);

        mInviteCallMainRl.setVisibility(View.GONE);

        mVideoMainView = (RelativeLayout) this
                .findViewById(R.id.rl_participantVideoMain);

        // Resize video call element to the full screen height
        Display disp = mActivity.getWindowManager().getDefaultDisplay();

        Point outPoint = new Point();
        disp.getSize(outPoint);

        int screenHeight = outPoint.y;
        int screenWidth = outPoint.x;

        mVideoMainView.getLayoutParams().height = screenHeight;
        if (videoView != null) {
            videoView.getLayoutParams().height = screenHeight;
        }
        invalidate();
        requestLayout();

        // Self view thumb in the top right corner of the screen
        int displayWidth = screenWidth;
        int width = (SELF_VIEW_WIDTH_PERCENTAGE * displayWidth) / 100;
        // The status bar height is subtracted so the thumb scales with the usable height. Example:
        // height 1080 with a 72 px bar gives 1008, so the thumb is 26% = 262 px tall, the margin
        // is 3% = 30 px, and a 1920 px width gives a 384 px wide thumb.
        int height = 26 * (screenHeight - this.getStatusBarHeight()) / 100;
        int marginx = (screenHeight - this.getStatusBarHeight()) * 3 / 100;
        mVideoYouThumbMain = (RelativeLayout) this
                .findViewById(R.id.rl_participantVideoYouThumbMain);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                width, height);
        // Top and right margins pair with the top-right alignment rules; portrait uses bottom and
        // right instead.
        params.setMargins(0, marginx, marginx, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mVideoYouThumbMain.setLayoutParams(params);
        mVideoYouThumbMain.setOnClickListener(this);
        if (mSelfVideoMuted) {
            mVideoYouThumbMain.setVisibility(View.VISIBLE);
        } else {
            mVideoYouThumbMain.setVisibility(View.GONE);
        }
        invalidate();
        requestLayout();

        handleOrientationForPresentationView();

        // Called last because the presentation handling above may bring other views in front of
        // the buttons.
        setMuteAndEndCallButtonInFront();
    }

    @Override
    public void onClick(View v) {
        // The self-view thumb also registers this listener, but its id has no case, so its clicks
        // reach default and do nothing.
        switch (v.getId()) {
            case R.id.b_participantEndCall:
                mPageAdapter.handleVideoCallEndButtonClick();
                break;
            case R.id.b_participantMuteMe:
                mPageAdapter.handleVideoMuteMeButtonClick();
                break;
            // Both the remote video and the presentation image toggle which of the two is full
            // size.
            case R.id.videoView:
                handleViewClickOnPresentation();
                break;
            case R.id.iv_participantVideoPresentation:
                handleViewClickOnPresentation();
                break;
            default:
                break;
        }
    }

    /**
     * @return Height of the status bar.
     */
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the framework's status_bar_height dimension by name; when it is missing,
        // getIdentifier returns 0 and the result stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.vellenia.vge.IVideoPopupCallBack#changeVideoViewState()
     */
    @Override
    public void changeVideoViewState() {

        // Check visibility and enable or disable
        if (mSelfVideoViewEnable) {
            // Toggles the flag and the thumb visibility together. mVideoSelfSurfaceViewLayout is
            // null for audio calls, so this is only valid for video calls.
            mSelfVideoViewEnable = false;
            mVideoSelfSurfaceViewLayout.setVisibility(View.GONE);
        } else {
            mSelfVideoViewEnable = true;
            mVideoSelfSurfaceViewLayout.setVisibility(View.VISIBLE);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.vellenia.vge.IVideoPopupCallBack#swapCamera()
     */
    @Override
    public void swapCamera() {
        // TODO Implement this method
        Toast.makeText(mActivity,
                "Swap camera functionality",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Change state of mute me videoview button
     *
     * @param muted
     */
    public void changeVideoViewMuteButtonState(boolean muted) {

        // Only the background drawable changes; the mute state itself is held elsewhere.
        if (muted) {
            mMuteMeButton
                    .setBackgroundResource(R.drawable.btn_mute_me_translucent_active);
        } else {
            mMuteMeButton
                    .setBackgroundResource(R.drawable.btn_mute_me_translucent);
        }
    }

    public void onResume() {
        // The result of isCallInProgress is not used here.
        AppMVC.getInstance().getConferenceView(null).mvc.isCallInProgress();
    }

    public void onPause() {
    }

    public void onDestroy() {
        // Null checks are needed because the renderers are only looked up for video calls.
        if (videoView != null) {
            videoView.release();
        }
        if (selfVideoView != null) {
            selfVideoView.release();
        }
    }

    /***
     * Show or hide the video view.
     *
     * @param show True displays video view
     */

    public void showVideoView(boolean show) {
        // The enable-video prompt always gets the opposite of show, unless the close button has
        // latched it. videoView is dereferenced, so this requires a video call.
        if (show) {
            mVideoMainView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);
            showVideoEnableLayout(!show);
        } else {
            mVideoMainView.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            showVideoEnableLayout(!show);
        }
    }

    /**
     * @return The video view
     */
    public SurfaceViewRenderer getmVideoView() {
        // Looks the renderer up by id on each call instead of returning the cached field.
        return (SurfaceViewRenderer) findViewById(R.id.videoView);
    }


    /**
     * @return Own self video view
     */
    public SurfaceViewRenderer getSelfVideoView() {
        return (SurfaceViewRenderer) findViewById(R.id.selfVideoView);
    }


    public void showVideoEnableLayout(boolean show) {
        // Once the close button has been clicked, every later call is ignored.
        if (!mCloseButtonClicked) {
            if (show) {
                mVideoEnableRL.setVisibility(View.VISIBLE);
            } else {
                mVideoEnableRL.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the mute state and rearranges the views. The remote video thumb and the self
     * placeholder use the same corner, so while a full-size presentation puts the video in that
     * corner, muting hides the video. Unmuting lets the video return, above the presentation when
     * it is full size. Needs a video call and an earlier orientation layout.
     */
    public void muteSelfVideoView(boolean mute) {
        mSelfVideoMuted = mute;
        if (mSelfVideoMuted) {
            mVideoYouThumbMain.setVisibility(View.VISIBLE);
            mVideoYouThumbMain.bringToFront();
            mVideoYouThumbMain.setBackgroundResource(R.drawable.bg_you);
            if (mIsShowingPresentation && mFullSizePresentation) {
                videoView.setVisibility(View.GONE);
            }
        } else {
            mVideoYouThumbMain.setBackgroundResource(android.R.color.transparent);
            mVideoYouThumbMain.setVisibility(View.GONE);
            if (mIsShowingPresentation) {
                videoView.setVisibility(View.VISIBLE);
            }
            if (mFullSizePresentation) {
                videoView.bringToFront();
            }
        }
    }

    /**
     * Show the popup banner on the top area of Conference screen to tell the user
     * someone is sharing a presentation.
     */
    public void startPresentationView(String userName) {
        // The banner text is built in English with String.format rather than from a string
        // resource.
        String text = String.format("%s is sharing a presentation", userName);
        mVideoPresentationText.setText(text);
        mVideoPresentationBannerRl.setVisibility(View.VISIBLE);
        mIsShowingPresentation = true;
        // Each new presentation starts full size, but the image appears only when
        // refreshPresentationFrame delivers a frame.
        mFullSizePresentation = true;
    }

    public void stopPresentationView() {
        mVideoPresentationBannerRl.setVisibility(View.GONE);
        mIsShowingPresentation = false;
        mFullSizePresentation = false;
        // Both flags are cleared first, so later frames are hidden and clicks no longer toggle;
        // then the video goes back to full screen and the self placeholder is restored.
        if (mVideoPresentationImageView.isShown()) {
            mVideoPresentationImageView.setVisibility(View.GONE);
        }
        showFullScreenVideoView();
        if (mActivity.getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setMuteAndEndCallButtonInFront();
        }
        // Run last because showFullScreenVideoView may have changed the self view through the
        // adapter.
        handleSelfVideoMuteLayout();
    }

    /**
     * @param presentationFrameBitmap Latest presentation frame received from VGE.
     */
    public void refreshPresentationFrame(Bitmap presentationFrameBitmap) {
        // A null bitmap, or a frame that arrives when no presentation is active, hides the image
        // rather than keeping the last frame.
        if (mIsShowingPresentation && presentationFrameBitmap != null) {
            if (!mVideoPresentationImageView.isShown()) {
                mVideoPresentationImageView.setVisibility(View.VISIBLE);
            }
            // The layout for the current mode is applied again on every frame, which also brings
            // the image forward in thumb mode.
            if (mFullSizePresentation) {
                showFullScreenPresentationView();
            } else {
                showThumbPresentationView();
            }
            // Each frame is wrapped in a new BitmapDrawable using this view's resources for
            // density.
            BitmapDrawable d = new BitmapDrawable(getResources(),
                    presentationFrameBitmap);
            mVideoPresentationImageView.setImageDrawable(d);
        } else {
            mVideoPresentationImageView.setVisibility(View.GONE);
        }
    }

    /**
     * User has click on Video or Presentation.
     * Toggle the presentation between full size and thumb.
     */
    public void handleViewClickOnPresentation() {
        // Does nothing outside a presentation, so clicks on the plain video are ignored.
        if (mIsShowingPresentation) {
            if (mFullSizePresentation) {
                mFullSizePresentation = false;
                showThumbPresentationView();
            } else {
                mFullSizePresentation = true;
                showFullScreenPresentationView();
            }
        }
    }

    /**
     * The presentation fills the parent with FIT_CENTER, which keeps its aspect ratio, and the
     * remote video is moved into a corner thumb.
     */
    private void showFullScreenPresentationView() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        mVideoPresentationImageView.setLayoutParams(params);
        mVideoPresentationImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        showVideoViewThumb();
        // In landscape the buttons sit over the video area, so they are raised again after the
        // thumb is brought forward.
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setMuteAndEndCallButtonInFront();
        }
    }

    /**
     * Restores the video to full screen first, then shrinks the presentation to a corner thumb
     * sized like the self-view thumb.
     */
    private void showThumbPresentationView() {
        showFullScreenVideoView();
        Display disp = mActivity.getWindowManager().getDefaultDisplay();
        Point outPoint = new Point();
        disp.getSize(outPoint);
        int screenHeight = outPoint.y;
        int screenWidth = outPoint.x;
        int currentOrientation = mActivity.getResources()
                .getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            int newHeight = (outPoint.x
                    * VIDEO_VIEW_ASPECT_RATIO_MULTIPLIER_FOR_PORTRAIT_MODE / VIDEO_VIEW_ASPECT_RATIO_DIVIDER_FOR_PORTRAIT_MODE);

            int displayWidth = screenWidth;
            int width = (SELF_VIEW_WIDTH_PERCENTAGE * displayWidth) / 100;
            int height = 26 * newHeight / 100;
            int marginx = newHeight * 3 / 100;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    width, height);
            // Portrait puts the presentation thumb at the top right, away from the bottom-right
            // corner used by the self placeholder.
            params.setMargins(0, marginx, marginx, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mVideoPresentationImageView.setLayoutParams(params);
            mVideoPresentationImageView.setOnClickListener(this);
        }
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            int displayWidth = screenWidth;
            int width = (SELF_VIEW_WIDTH_PERCENTAGE * displayWidth) / 100;
            int height = 26 * (screenHeight - this.getStatusBarHeight()) / 100;
            int marginx = (screenHeight - this.getStatusBarHeight()) * 3 / 100;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    width, height);
            // Landscape uses the top left, because the top right belongs to the self placeholder
            // and the video thumb there.
            params.setMargins(marginx, marginx, 0, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mVideoPresentationImageView.setLayoutParams(params);
            mVideoPresentationImageView.setOnClickListener(this);
        }
        // Without this the full-screen video, which was just reset, could cover the thumb.
        mVideoPresentationImageView.bringToFront();
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setMuteAndEndCallButtonInFront();
        }
    }

    /**
     * Applies the presentation layout for the current mode and does nothing when no presentation
     * is showing.
     */
    private void handleOrientationForPresentationView() {
        if (mIsShowingPresentation) {
            if (mFullSizePresentation) {
                showFullScreenPresentationView();
            } else {
                showThumbPresentationView();
            }
        }
    }

    private void showFullScreenVideoView() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        // The video fills its parent again; replacing the params also drops any corner rules and
        // margins set by showVideoViewThumb.
        videoView.setLayoutParams(params);
        videoView.setVisibility(View.VISIBLE);

        // The adapter decides how the self view is shown; here it only follows the mute flag.
        if (mSelfVideoMuted) {
            mPageAdapter.hideSelfView();
        } else {
            mPageAdapter.showSelfView();
        }
    }

    /**
     * Places the remote video in the same corner and at the same size as the self thumb for the
     * current orientation. Example in portrait at 1080 px: 216 x 157 px with an 18 px margin at
     * the bottom right.
     */
    private void showVideoViewThumb() {
        Display disp = mActivity.getWindowManager().getDefaultDisplay();
        Point outPoint = new Point();
        disp.getSize(outPoint);
        int screenHeight = outPoint.y;
        int screenWidth = outPoint.x;
        int currentOrientation = mActivity.getResources()
                .getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            int newHeight = (outPoint.x
                    * VIDEO_VIEW_ASPECT_RATIO_MULTIPLIER_FOR_PORTRAIT_MODE / VIDEO_VIEW_ASPECT_RATIO_DIVIDER_FOR_PORTRAIT_MODE);

            int displayWidth = screenWidth;
            int width = (SELF_VIEW_WIDTH_PERCENTAGE * displayWidth) / 100;
            int height = 26 * newHeight / 100;
            int marginx = newHeight * 3 / 100;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    width, height);
            params.setMargins(0, 0, marginx, marginx);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            videoView.setLayoutParams(params);
            videoView.setOnClickListener(this);
        }
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            int displayWidth = screenWidth;
            int width = (SELF_VIEW_WIDTH_PERCENTAGE * displayWidth) / 100;
            int height = 26 * (screenHeight - this.getStatusBarHeight()) / 100;
            int marginx = (screenHeight - this.getStatusBarHeight()) * 3 / 100;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    width, height);
            params.setMargins(0, marginx, marginx, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            videoView.setLayoutParams(params);
            videoView.setOnClickListener(this);
        }

        // The self view is always hidden because the video thumb now takes its corner.
        mPageAdapter.hideSelfView();
        // Muted self video shows the placeholder in that corner instead, so the video thumb is
        // hidden to avoid overlap.
        if (mSelfVideoMuted) {
            videoView.setVisibility(View.GONE);
        } else {
            videoView.setVisibility(View.VISIBLE);
            videoView.bringToFront();
        }
        handleSelfVideoMuteLayout();
    }

    /**
     * bringToFront only reorders children within the parent, so it has to be repeated after any
     * later bringToFront on other views; end call is raised last and ends on top.
     */
    private void setMuteAndEndCallButtonInFront() {
        mMuteMeButton.bringToFront();
        mEndCallButton.bringToFront();
    }

    /**
     * Syncs the placeholder with mSelfVideoMuted and raises it above any video or presentation
     * placed in the same corner.
     */
    private void handleSelfVideoMuteLayout() {
        if (mSelfVideoMuted) {
            mVideoYouThumbMain.setVisibility(View.VISIBLE);
            mVideoYouThumbMain.bringToFront();
        } else {
            mVideoYouThumbMain.setVisibility(View.GONE);
        }
    }
}
