/*
 * Drives one video conference session through the PexKit library and mirrors its state into a
 * ConferenceView and ConferenceMVC. A session starts in startVideoSession, which builds the
 * Conference and the PexKit context. It continues in authorizationSuccessful, which connects, and
 * then in requestToken, which sets the session flags and starts listening for events once a token
 * is granted. Delegate callbacks keep a cached participant list, and refreshList turns it into
 * beans for the view, helped by a repeating timer. The end paths disconnect media, then release
 * the token, then drop the Conference reference. A null mConference marks a released session, so
 * asynchronous callbacks test it before acting.
 */
package com.lanvenix.mvc;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanvenix.logging.VLog;
import com.vellenia.vge.AppMVC;
import com.vellenia.vge.ConferenceActivity;
import com.vellenia.vge.ConferenceView;
import com.vellenia.vge.MvcView;
import com.vellenia.vge.R;
import com.vellenia.vge.bean.ParticipantBean;
import com.vellenia.vge.bean.VGEAccountBean;
import com.selbenex.pexkit.Conference;
import com.selbenex.pexkit.ConferenceDelegate;
import com.selbenex.pexkit.IStatusDataResponse;
import com.selbenex.pexkit.IStatusResponse;
import com.selbenex.pexkit.PLog;
import com.selbenex.pexkit.PLogger;
import com.selbenex.pexkit.Participant;
import com.selbenex.pexkit.PexKit;
import com.selbenex.pexkit.ServiceResponse;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.webrtc.SurfaceViewRenderer;

/**
 * Registered as the Conference delegate in authorizationSuccessful, so the overridden callbacks
 * below are tied to the Conference built for the current session; the one shared instance lives in
 * smPexkitManager.
 */
public class PexkitManager extends ConferenceDelegate {

    public final static String TAG = "PexkitManager";

    public static final int SELF_VIEW_MARGIN_PERCENTAGE = 2;

    /**
     * Share of the display width given to the self view in landscape; setPositionSelfView replaces
     * it with 25 in portrait.
     */
    public static final int SELF_VIEW_WIDTH_PERCENTAGE = 20;

    /**
     * Width units of the 16:9 box used for the self view in setPositionSelfView; the computed
     * width is rounded down to a multiple of this value.
     */
    public static final int VIDEO_VIEW_ASPECT_RATIO_DIVIDER = 16;

    /**
     * Height units of that 16:9 box, applied to the same per-unit size as the divider.
     */
    public static final int VIDEO_VIEW_ASPECT_RATIO_MULTIPLIER = 9;

    public static final int VIDEO_VIEW_ASPECT_RATIO_DIVIDER_FOR_PORTRAIT_MODE = 16;

    public static final int VIDEO_VIEW_ASPECT_RATIO_MULTIPLIER_FOR_PORTRAIT_MODE = 9;

    public static final int SELF_VIEW_ASPECT_RATIO_DIVIDER = 4;

    public static final int SELF_VIEW_ASPECT_RATIO_MULTIPLIER = 3;

    /**
     * Period of the participant refresh timer in milliseconds, and also the age after which
     * refreshList stops flagging a participant as new.
     */
    private static final long UPDATE_INTERVAL = 3000;
    /**
     * Zero delay, so the refresh timer fires its first run as soon as it is scheduled.
     */
    private static final long DELAY_INTERVAL = 0;

    /**
     * Created lazily by getManager and reused across sessions, so every field below carries over
     * from one call to the next unless it is reset.
     */
    public static PexkitManager smPexkitManager = null;

    /**
     * Role string that processedParticipant maps to bean type "0"; any other role becomes "1".
     */
    public static final String PARTICIPANT_ROLE_HOST = "chair";

    public static final String PARTICIPANT_ROLE_GUEST = "guest";

    /**
     * Role sent with a SIP dial-out when the caller asks for host rights; the guest value is sent
     * otherwise.
     */
    public static final String DIAL_OUT_ROLE_HOST = "host";

    public static final String DIAL_OUT_ROLE_GUEST = "guest";

    public final static boolean TEST_VIDEO_ENABLE_DISABLE = false;

    /**
     * Set in startVideoSession and used for strings, alerts and UI-thread posting; several methods
     * cast it to ConferenceActivity, so it must be one.
     */
    private Activity mActivity;

    /**
     * Set by any escalateMedia response and cleared only after a successful media disconnect in
     * releasePexkitToken; it decides whether release must disconnect media before releasing the
     * token.
     */
    private boolean mHasMedia = false;
    /**
     * Cleared as well when media is dropped for QR scanning, while mHasMedia stays set;
     * presentation frames are fetched only while this is true.
     */
    private boolean mHasMediaForActivityState = false;
    /**
     * True from a successful token request until the token is released; releasePexkitToken skips
     * releaseToken when it is false.
     */
    private boolean mHasToken = false;
    /**
     * True only between a granted token and the next release or disconnect; it gates view
     * refreshes and presentation updates.
     */
    private boolean mCallInProgress;
    private boolean mIsLeaderCall;
    /**
     * Suppresses the join and leave alerts once an end path has run, and is reset when the next
     * token is granted.
     */
    private boolean mIsCallEnded;
    /**
     * Gates the mute and lock actions; when it is false, those actions show a function-unavailable
     * toast instead.
     */
    private boolean mSessionActive;
    private ConferenceView mConferenceView;
    private ConferenceMVC mConferenceMVC;
    /**
     * Null before startVideoSession and after release, so asynchronous responses check it before
     * touching the conference.
     */
    private Conference mConference = null;
    private PexKit mPexContext = null;
    /**
     * Never null once a session starts, because an absent pin is stored as an empty string.
     */
    private String mHostPin;
    private String mUserName;
    private String mVideoURI;
    private SurfaceViewRenderer mVideoView;
    private SurfaceViewRenderer mSelfVideoView;
    /**
     * Null until authorizationSuccessful creates it, and rebuilt empty there for each session; it
     * holds one entry per participant uuid.
     */
    private List<Participant> mParticipantList;
    /**
     * Maps a participant uuid string to the millis when it was first listed, so the bean can be
     * flagged as new until refreshList prunes it.
     */
    private HashMap<String, Long> mNewParticipants;
    /**
     * At most one timer exists at a time; it is created on the first new participant and cancelled
     * by each end path.
     */
    private Timer mNewParticipantTimer;

    /**
     * Lazily creates the single instance on the first call; every call also sets PLog.printLogs to
     * false, which switches PexKit's own logging off.
     */
    public static PexkitManager getManager() {
        if (smPexkitManager == null) {
            smPexkitManager = new PexkitManager();
        }
        PLog.printLogs = false;
        return smPexkitManager;
    }

    /**
     * Private, so instances come only from getManager.
     */
    private PexkitManager() {
        VLog.d(TAG, "PexkitManagerConstructor");
    }

    /**
     * Must run before startVideoSession, which reports to mConferenceView and asks mConferenceMVC
     * to authorise; a view that is not a ConferenceView throws ClassCastException here.
     */
    public void setMvcAndView(MvcView view, ConferenceMVC anMVC) {
        mConferenceView = (ConferenceView)view;
        mConferenceMVC = anMVC;
        mCallInProgress = false;
        mSessionActive = false;
    }

    /**
     * Relies on the Conference built in startVideoSession. It reads the video account credentials,
     * registers this object as delegate, places the self view and resets the participant state,
     * then connects. Any exception in this block is caught with no further action, so the view
     * gets no error call from here.
     */
    public void authorizationSuccessful() {
        VLog.d(TAG, "Pexkit authorization successful");
        try {
            VGEAccountBean aLoginData = AppMVC.getInstance().getRegisterView(mActivity).getRegisterMVC().getVGEAccountData();
            mConference.setCredentials(aLoginData.getVideoEmailStr(), aLoginData.getVideoPassword());
            mConference.setDelegate(this);
            setPositionSelfView();
            // Fresh per session, so participants and new-participant marks from an earlier call do
            // not carry over.
            mParticipantList = new ArrayList<>();
            mNewParticipants = new HashMap<String, Long>();
            mConference.connect(new IStatusResponse() {
                @Override
                public void response(ServiceResponse serviceResponse) {
                    // The token is requested only after a successful connect. Any other response
                    // ends the session and shows its mapped message. A response that arrives after
                    // the session was released is ignored.
                    if (mConference != null) {
                        if (serviceResponse == ServiceResponse.Ok) {
                            requestToken();
                        } else {
                            VLog.d(TAG, "Pexkit connect failed" + serviceResponse.toString());
                            releasePexkitToken();
                            mConferenceView.startSessionError();
                            Utils.showAlert(mActivity, getMsgTextForServiceResponse(serviceResponse));
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Reached after a successful connect, and again from handleRequestTokenFailure after a pin
     * entry or a guest-only reply. On Ok it marks the call active, starts the video clock and
     * begins listening for events; any other reply goes to the failure handler.
     */
    private void requestToken() {
        mConference.requestToken(new IStatusResponse() {
            @Override
            public void response(ServiceResponse serviceResponse) {
                if (mConference != null) {
                    VLog.d(TAG, "Conference Host : " + mConference.getHost());
                    if (serviceResponse == ServiceResponse.Ok) {
                        VLog.d("SlowStartDebug", "Request token successful");
                        // Cleared so that join and leave alerts show for this call.
                        mIsCallEnded = false;
                        mCallInProgress = true;
                        mSessionActive = true;
                        mConferenceMVC.startClockForVideo();
                        mHasToken = true;
                        // Conference events are requested only once a token is held.
                        mConference.listenForEvents();
                        mConferenceView.sessionActive();
                    } else {
                        VLog.d(TAG, "Request token failed " + serviceResponse.toString());
                        handleRequestTokenFailure(serviceResponse);
                    }
                }
            }
        });
    }

    /**
     * Picks a recovery by reply. PinRequired asks the user through the activity, then retries with
     * the entered pin or ends the session on cancel. GuestOnly retries at once with the literal
     * pin "none". Every other reply releases the session and shows its mapped message. Each retry
     * goes back through requestToken, so a repeated failure returns here.
     */
    private void handleRequestTokenFailure(ServiceResponse serviceResponse) {
        switch (serviceResponse) {
            case PinRequired:
                ((ConferenceActivity)mActivity).handleConferencePinRequired(new ConferencePinRequestHandlerResponse() {
                    @Override
                    public void conferenceCancelledByUser() {
                        releasePexkitToken();
                        mConferenceView.startSessionError();
                    }

                    @Override
                    public void conferencePinEntered(String aPin) {
                        mConference.setPin(aPin);
                        requestToken();
                    }
                });
                break;

            case GuestOnly:
                mConference.setPin("none");
                requestToken();
                break;

            default:
                releasePexkitToken();
                mConferenceView.startSessionError();
                Utils.showAlert(mActivity, getMsgTextForServiceResponse(serviceResponse));
                break;
        }
    }

    /**
     * Maps a failure reply to a string resource. A reply without a case, such as Ok or any value
     * not listed, keeps the ID at 0 and yields an empty string, so the alert shown has no text.
     * For example, ConferenceInvalid returns the connection-failed message.
     */
    private String getMsgTextForServiceResponse(ServiceResponse serviceResponse) {
        int serviceRespMessageID = 0;
        switch (serviceResponse) {
            case Unknown:
                serviceRespMessageID = R.string.PexKitMessageErrorUnknown;
                break;

            case GuestOnly:
                serviceRespMessageID = R.string.PexKitMessageErrorGuestOnly;
                break;

            case PinInvalid:
                serviceRespMessageID = R.string.PexKitMessageErrorInvalidPIN;
                break;

            case PinRequired:
                serviceRespMessageID = R.string.PexKitMessageErrorPinRequired;
                break;

            case NotReady:
                serviceRespMessageID = R.string.PexKitMessageErrorNotReady;
                break;

            case ExtensionRequired:
                serviceRespMessageID = R.string.PexKitMessageErrorExtensionRequired;
                break;

            case ConferenceInvalid:
                serviceRespMessageID = R.string.PexKitMessageErrorConnectionFailed;
                break;
        }
        return (serviceRespMessageID != 0) ?  mActivity.getString(serviceRespMessageID) : "";
    }

    /**
     * Only reports the error to the view; the Conference built in startVideoSession is left as it
     * is.
     */
    public void authorizationFailed() {
        VLog.d(TAG, "Video authorization failed");
        mConferenceView.startSessionError();
    }

    /* Invalid login
     Flag the enter password dialog to be shown again for the video login
     */
    public void authorizationFailedForInvalidLogin() {
        VLog.d(TAG, "Video authorization failed Invalid login");
        AppMVC.getInstance().showEnterPasswordDialogForVideoLogin = true;
        mConferenceView.startSessionError();
    }

    /* Expired password
    Flag the reset password dialog to be shown with the given error message
    */
    public void authorizationFailedForExpiredPassword(String resetPasswordErrorMsgForExpiredPassword) {
        VLog.d(TAG, "Video authorization failed Expired password");
        AppMVC.getInstance().showResetPasswordDialogForExpiredPassword = true;
        AppMVC.getInstance().resetPasswordErrorMsgForExpiredPassword = resetPasswordErrorMsgForExpiredPassword;
        mConferenceView.startSessionError();
    }

    /**
     * Leaves the flag and message on the AppMVC instance for later display, as the two methods
     * above do, then reports the session error.
     */
    public void authorizationFailedForLockedAccount(String lockedAccountDialogMsg) {
        VLog.d(TAG, "Video authorization failed Locked account");
        AppMVC.getInstance().showLockedAccountDialog = true;
        AppMVC.getInstance().lockedAccountDialogMsg = lockedAccountDialogMsg;
        mConferenceView.startSessionError();
    }

    /**
     * Resets the call flags, stores the arguments and shows the starting state. It then builds the
     * Conference with a trimmed URI and pin, creates the PexKit context that renders into both
     * views, and asks the MVC to authorise the user. authorizationSuccessful depends on the
     * Conference built here.
     */
    public void startVideoSession(boolean anIsLeaderCall, String userNameStr, String videoURI,
                                  String hostPinStr, Activity activity,
                                  SurfaceViewRenderer videoView, SurfaceViewRenderer selfVideoView) {
        VLog.d(TAG, "Start video session");
        mCallInProgress = false;
        mSessionActive = false;
        mConference = null;
        mPexContext = null;
        mIsLeaderCall = anIsLeaderCall;
        mUserName = userNameStr;
        mVideoURI = videoURI;
        // Normalising a null pin to an empty string lets the trim() below run without a
        // NullPointerException.
        if (hostPinStr == null || hostPinStr.length() == 0) {
            hostPinStr = "";
        }
        mHostPin = hostPinStr;
        mActivity = activity;
        mVideoView = videoView;
        mSelfVideoView = selfVideoView;
        mConferenceView.startingSession();
        try {
            // A malformed URI throws URISyntaxException and lands in the catch, which reports a
            // session error and logs the message.
            mConference = new Conference(mUserName, new URI(mVideoURI.trim()),
                    mHostPin.trim());
            mPexContext = PexKit.create(mActivity.getBaseContext(), mVideoView, mSelfVideoView);
            mConferenceMVC.authorisePexkitUser();
        } catch (Exception e) {
            mConferenceView.startSessionError();
            VLog.d(TAG, e.getMessage());
        }
    }

    /**
     * In portrait, the remote view height is set to match the stream's aspect ratio at the view's
     * current width: for a 1280x720 stream in a 1080-wide view, 720*1080/1280 = 607 px. In
     * landscape the height is left alone. anOrientation is only logged, and aWidth must be
     * nonzero.
     */
    public void setAspectRatio(final int aWidth, final int aHeight, final int anOrientation) {
        VLog.d(TAG, "Video View Height original : Height: " + aHeight + " Width : " + aWidth + " orientation : " + anOrientation);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // on runtime change orientation
                int orientation = mActivity.getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    int videoX = mVideoView.getWidth();

                    VLog.d(TAG, "Video View actual video height : " + mVideoView.getHeight() + " Width : " + videoX);
                    // Multiplying before dividing keeps integer precision; dividing first would
                    // give 0 for 720/1280.
                    int videoY = aHeight * videoX / aWidth;
                    VLog.d(TAG, "Video View Height: " + videoY + "Width: " + videoX + "orientation : " + anOrientation);
                    mVideoView.getLayoutParams().height = videoY;
                }
                // The self view is positioned after the remote height changes because its
                // alignment rules refer to the remote view.
                setPositionSelfView();
            }
        });
    }

    /**
     * Ends the call locally for an app reset: it clears the meeting bundle and the refresh timer
     * and releases the token, without disconnecting the other participants.
     */
    public void endVideoCallForResetApp() {
        mIsCallEnded = true;
        AppMVC.getInstance().setMeetingBundle(null);
        if (mNewParticipantTimer != null) {
            mNewParticipantTimer.cancel();
            mNewParticipantTimer = null;
        }
        releasePexkitToken();
    }

    /**
     * Stops the refresh timer and, when asked and the list exists, disconnects every other
     * participant before releasing the session. When mConference is already null, only the flag
     * and the timer change.
     */
    public void endVideoSession(boolean disconnectAllParticipants) {
        VLog.d(TAG, "endVideoSession disconnectAll" + disconnectAllParticipants);
        mIsCallEnded = true;
        if (mNewParticipantTimer != null) {
            mNewParticipantTimer.cancel();
            mNewParticipantTimer = null;
        }

        if (mConference != null) {
            // The list exists only once authorization has succeeded.
            if (disconnectAllParticipants && mParticipantList != null) {
                for (int i = 0; i < mParticipantList.size(); i++) {
                    Participant part = mParticipantList.get(i);
                    // Every participant except this client is disconnected, compared by uuid
                    // ignoring case. Entries without a uuid are disconnected too. Responses are
                    // not checked.
                    if (part.uuid == null || !part.uuid.toString().equalsIgnoreCase(mConference.getUUID().toString())) {
                        mConference.disconnectParticipant(part, new IStatusResponse() {
                            @Override
                            public void response(ServiceResponse serviceResponse) {

                            }
                        });
                    }
                }
            }
            releasePexkitToken();
        }
    }

    /**
     * Clears the call flags and stops the clock, then unwinds in order: media disconnect, token
     * release, and only then dropping the Conference and context. If the Conference is not logged
     * in, both references are dropped at once. When the media disconnect does not return Ok, the
     * token is kept and mConference stays set.
     */
    public void releasePexkitToken() {
        mCallInProgress = false;
        mSessionActive = false;
        mConferenceMVC.stopClockForVideo();

        if (mConference != null) {
            if(mConference.isLoggedIn()) {
                if(mHasMedia) {
                    mConference.disconnectMedia(new IStatusResponse() {
                        @Override
                        public void response(ServiceResponse serviceResponse) {
                            if(serviceResponse == ServiceResponse.Ok) {
                                mHasMediaForActivityState = false;
                                mHasMedia = false;
                                VLog.d(TAG, "Media disconnected" + serviceResponse);
                                // Checked again because callDisconnected may have nulled the
                                // Conference while the disconnect was in flight.
                                if(mHasToken && mConference != null) {
                                    mConference.releaseToken(new IStatusResponse() {
                                        @Override
                                        public void response(ServiceResponse serviceResponse) {
                                            VLog.d(TAG, "Token released" + serviceResponse);
                                            mHasToken = false;
                                            mConference = null;
                                            mPexContext = null;
                                        }
                                    });
                                }
                            }
                        }
                    });
                } else {
                    if(mHasToken && mConference != null){
                        mConference.releaseToken(new IStatusResponse() {
                            @Override
                            public void response(ServiceResponse serviceResponse) {
                                VLog.d(TAG, "Token released" + serviceResponse);
                                mHasToken = false;
                                mConference = null;
                                mPexContext = null;
                            }
                        });
                    }
                }
            } else {
                mConference = null;
                mPexContext = null;
            }
        }
    }

    /**
     * Starts media with the stored PexKit context. Any reply, whatever its status, marks media as
     * present. On a device with exactly one camera, the camera switch is toggled once after the
     * reply.
     */
    public void escalateMedia() {
        if(mConference != null) {
            VLog.d("SlowStartDebug", "calling EscalateMedia from PexkitManager");
            mConference.escalateMedia(mPexContext, new IStatusResponse() {
                @Override
                public void response(ServiceResponse serviceResponse) {
                    VLog.d("SlowStartDebug", "EscalateMedia response in PexkitManager");
                    VLog.d(TAG, "escalate call status is " + serviceResponse);
                    mHasMedia = true;
                    mHasMediaForActivityState = true;
                    if(Camera.getNumberOfCameras() == 1) {
                        swapCamera();
                    }
                }
            });
        }
    }

    /**
     * Opens the QR scanner straight away when there is no media. Otherwise it opens the scanner
     * only after a successful media disconnect, which clears mHasMediaForActivityState and so
     * stops presentation fetches. mHasMedia stays true, so releasePexkitToken still takes its
     * disconnect-media path.
     */
    public void disconnectMediaAndStartScanQRCodeActivity() {
        if(mConference != null) {
            if(!mHasMedia) {
                mConferenceView.startScanQRCodeForVideo();
            } else {
                mConference.disconnectMedia(new IStatusResponse() {
                    @Override
                    public void response(ServiceResponse serviceResponse) {
                        VLog.d(TAG, "disconnectMediaAndStartScanQRCodeActivity status is "+ serviceResponse);
                        if(serviceResponse == ServiceResponse.Ok) {
                            mHasMediaForActivityState = false;
                            mConferenceView.startScanQRCodeForVideo();
                        }
                    }
                });
            }
        }
    }

    public boolean isCallInProgress() {
        return mCallInProgress;
    }

    /**
     * Needs an active session; the mute-all button state is updated only on an Ok reply, so a
     * failed request leaves the button as it was.
     */
    public void muteAll(boolean isMute) {
        if(mSessionActive) {
            if(isMute) {
                mConference.muteAll(new IStatusResponse() {
                    @Override
                    public void response(ServiceResponse serviceResponse) {
                        VLog.d(TAG, "Mute All status is "+ serviceResponse);
                        if(serviceResponse == ServiceResponse.Ok) {
                            mConferenceView.updateMuteAllButtonStatus(true);
                        }
                    }
                });
            } else {
                mConference.unmuteAll(new IStatusResponse() {
                    @Override
                    public void response(ServiceResponse serviceResponse) {
                        VLog.d(TAG, "UnMute All status is "+ serviceResponse);
                        if(serviceResponse == ServiceResponse.Ok) {
                            mConferenceView.updateMuteAllButtonStatus(false);
                        }
                    }
                });
            }
        } else {
            mConferenceView.showToastForFunctionNotAvailable();
        }
    }

    /**
     * Applies the local audio mute directly without a reply callback, so no view state is updated
     * here.
     */
    public void muteSelf(boolean isMute) {
        if(mSessionActive) {
            mConference.setAudioMute(isMute);
            VLog.d(TAG, "Mute Self "+ isMute);
        } else {
            mConferenceView.showToastForFunctionNotAvailable();
        }
    }

    /**
     * On an Ok reply the lock button is updated and the participant list is refreshed, so
     * waiting-room entries show in the view.
     */
    public void lockCall(boolean isLock) {
        if(mSessionActive) {
            if(isLock) {
                mConference.lockConference(new IStatusResponse() {
                    @Override
                    public void response(ServiceResponse serviceResponse) {
                        VLog.d(TAG, "Lock call status is "+ serviceResponse);
                        if(serviceResponse == ServiceResponse.Ok) {
                            mConferenceView.updateLockButtonStatus(true);
                            refreshList();
                        }
                    }
                });
            } else {
                mConference.unlockConference(new IStatusResponse() {
                    @Override
                    public void response(ServiceResponse serviceResponse) {
                        VLog.d(TAG, "UnLock call status is "+ serviceResponse);
                        if(serviceResponse == ServiceResponse.Ok) {
                            mConferenceView.updateLockButtonStatus(false);
                            refreshList();
                        }
                    }
                });
            }
        } else {
            mConferenceView.showToastForFunctionNotAvailable();
        }
    }

    /**
     * Dials out over SIP with a host or guest role; mConference must be set. A failed reply shows
     * the mapped message, which is empty for replies without a mapping.
     */
    public void dialOut(boolean isHost, String url) {
        String role = isHost ? DIAL_OUT_ROLE_HOST : DIAL_OUT_ROLE_GUEST;
        mConference.dialout("sip", url, role, new IStatusResponse() {
            @Override
            public void response(ServiceResponse serviceResponse) {
                VLog.d(TAG, "Dial out"+ serviceResponse);
                if (serviceResponse != ServiceResponse.Ok) {
                    Utils.showAlert(mActivity, getMsgTextForServiceResponse(serviceResponse));
                }
            }
        });
    }

    /**
     * The view is always told when the update finishes, with a flag that is true only for an Ok
     * reply, so it can restore the previous layout.
     */
    public void changeVideoStreamLayout(final String aNewLayout) {
        mConference.updateVideoLayout(aNewLayout, new IStatusResponse() {
            @Override
            public void response(ServiceResponse serviceResponse) {
                mConferenceView.videoStreamLayoutChangeCompleted(aNewLayout, serviceResponse == ServiceResponse.Ok);
            }
        });
    }

    /**
     * Looks up the uuid in the cached list; an unknown uuid or a released Conference leaves this
     * with nothing to do.
     */
    public void disconnectParticipant(String uuid) {
        Participant part = getParticipantForId(uuid);
        if (part != null && mConference != null) {
            mConference.disconnectParticipant(part, new IStatusResponse() {
                @Override
                public void response(ServiceResponse serviceResponse) {
                    if (serviceResponse == ServiceResponse.Ok) {
                    }
                }

            });
        }
    }

    /**
     * Toggles mute according to the cached isMuted flag of the listed participant, so the action
     * taken depends on how current that list is.
     */
    public void muteParticipant(String uuid) {
        Participant part = getParticipantForId(uuid);
        if (part != null) {
            if(part.isMuted) {
                mConference.unmuteParticipant(part, new IStatusResponse() {
                    @Override
                    public void response(ServiceResponse serviceResponse) {
                        VLog.d(TAG, "unMuteParticipant" + serviceResponse);
                        if (serviceResponse == ServiceResponse.Ok) {
                        }
                    }
                });
            } else {
                mConference.muteParticipant(part, new IStatusResponse() {
                    @Override
                    public void response(ServiceResponse serviceResponse) {
                        VLog.d(TAG, "muteParticipant" + serviceResponse);
                        if (serviceResponse == ServiceResponse.Ok) {
                        }
                    }
                });
            }
        }
    }

    /**
     * Admits one listed participant; an unknown uuid does nothing.
     */
    public void unlockParticipant(String uuid) {
        Participant part = getParticipantForId(uuid);
        if (part != null) {
            mConference.unlockParticipant(part, new IStatusResponse() {
                @Override
                public void response(ServiceResponse serviceResponse) {
                    VLog.d(TAG, "unlockParticipant" + serviceResponse);
                    if (serviceResponse == ServiceResponse.Ok) {
                    }
                }
            });
        }
    }

    /**
     * Sends one unlock request per waiting-room entry in the cached list, which must already
     * exist.
     */
    public void unlockAllParticipant() {
        // Admits each participant in the waiting room.
        for (int i = 0; i < mParticipantList.size(); i++) {
            Participant part = mParticipantList.get(i);
            if (part.serviceType.equals("waiting_room")) {
                mConference.unlockParticipant(part, new IStatusResponse() {
                    @Override
                    public void response(ServiceResponse serviceResponse) {
                        VLog.d(TAG, "unlock All Participant" + serviceResponse);
                        if (serviceResponse == ServiceResponse.Ok) {
                        }
                    }
                });
            }
        }
    }

    public void swapCamera() {
        mConference.toggleCameraSwitch(new IStatusResponse() {
            @Override
            public void response(ServiceResponse serviceResponse) {
                VLog.d(TAG, "camera swapped");
            }
        });
    }

    /**
     * The caller's message ID is echoed back so the view can mark that exact message as sent or
     * failed.
     */
    public void sendChatMessage(String message, int aMsgID) {
        final int msgID = aMsgID;
        mConference.sendMessage(message, new IStatusResponse() {
            @Override
            public void response(ServiceResponse serviceResponse) {
                if (serviceResponse == ServiceResponse.Ok) {
                    VLog.d(TAG, "Message sent");
                    mConferenceView.messageSentSuccessfully(msgID);
                } else {
                    mConferenceView.messageSendingFailed(msgID);
                }
            }
        });
    }

    /**
     * Linear search with a case-sensitive comparison of uuid strings; it returns the first match
     * or null. The list must already exist.
     */
    private Participant getParticipantForId(String uuid) {
        Participant part = null;
        for (int i = 0; i < mParticipantList.size(); i++) {
            Participant tempParticipant = mParticipantList.get(i);
            if (uuid.equals(tempParticipant.uuid.toString())) {
                part = tempParticipant;
                break;
            }
        }
        return part;
    }

    /**
     * Replaces every listed entry with the same uuid. A participant not yet listed is added only
     * when its service type is conference, lecture, gateway or waiting_room; other unlisted types
     * are ignored. Each newly added participant gets a timestamp and an alert, and starts the
     * refresh timer if none is running.
     */
    private void updateParticipantInList(Participant participant) {
        boolean isListedParticipant = false;
        for (int i = 0; i < mParticipantList.size(); i++) {
            Participant tempParticipant = mParticipantList.get(i);
            if (participant.uuid.toString().equals(tempParticipant.uuid.toString())) {
                isListedParticipant = true;
                mParticipantList.set(i, participant);
            }
        }
        if (!isListedParticipant && (participant.serviceType.equals("conference") || participant.serviceType.equals("lecture") ||
                participant.serviceType.equals("gateway") || participant.serviceType.equals("waiting_room"))) {
            mParticipantList.add(participant);

            // show part join msg
            if (!mIsCallEnded) {
                String aPartName = participant.displayName;
                // A participant with an empty display name is announced with the
                // unknown-participant text.
                if ((aPartName.length() == 0)) {
                    aPartName = mActivity.getString(R.string.UnknownPartNameText);
                }

                // show message only when the conference activity isn't running
                if(!((ConferenceActivity)mActivity).isRunning()) {
                    String msg = aPartName + " has joined the conference";
                    Utils.showAlert(mActivity, msg);
                }
            }

            // Overwrites any earlier time for the same uuid; refreshList flags the participant as
            // new for up to 3000 ms from here.
            mNewParticipants.put(participant.uuid.toString(), new Long(System.currentTimeMillis()));
            // Only one timer is ever created per call. Every 3 s it has refreshList run on the UI
            // thread, where the delegate callbacks change the lists, until one of the end paths
            // cancels it.
            if (mNewParticipantTimer == null) {
                mNewParticipantTimer = new Timer();
                TimerTask updateTask = new TimerTask() {
                    @Override
                    public void run() {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshList();
                            }
                        });
                    }
                };
                mNewParticipantTimer.scheduleAtFixedRate(updateTask, DELAY_INTERVAL, UPDATE_INTERVAL);
            }
        }
    }

    /**
     * Removes entries matching by uuid string; because updateParticipantInList adds a uuid only
     * once, a single entry is removed.
     */
    private void removeParticipantInList(Participant participant) {
        for (int i = 0; i < mParticipantList.size(); i++) {
            Participant tempParticipant = mParticipantList.get(i);
            if (participant.uuid.toString().equals(tempParticipant.uuid.toString())) {
                mParticipantList.remove(tempParticipant);
            }
        }
    }

    /**
     * Builds one bean per participant in array order. The role "chair" gives type "0" and any
     * other role "1", the phone number is always empty, and the priority flag is always false.
     * Talking is set only when vad equals exactly 100. The bean is flagged new when its uuid is
     * still in mNewParticipants.
     */
    private List<ParticipantBean> processedParticipant(Participant[] participants) {
        List<ParticipantBean> processedParts = new ArrayList<>();
        for (int i = 0; i < participants.length; i++) {
            Participant pxPart = participants[i];
            ParticipantBean aPart = new ParticipantBean();
            VLog.d(TAG, "Part UUID : " + pxPart.uuid.toString() + "Part Name " + pxPart.displayName + "ServiceType : " + pxPart.serviceType + "Role : " + pxPart.role);
            String uuid = pxPart.uuid.toString();
            String name = pxPart.displayName;
            //Role Values for Host = " chair " Guest = " guest "
            String type = (pxPart.role.equals("chair")) ? "0" : "1";
            boolean isMuted = pxPart.isMuted;
            boolean isTalking = (pxPart.vad == 100) ? true : false;
            boolean isWaitingCall = (pxPart.serviceType.equals("waiting_room")) ? true : false;

            aPart.setId(uuid);
            aPart.setName(name);
            aPart.setPhoneNumber("");
            aPart.setType(type);
            aPart.setMuted(isMuted);
            if (isTalking) {
                aPart.setTalking(true);
            }
            aPart.setPri(false);
            if (isWaitingCall) {
                aPart.setWaitingCall(true);
            } else {
                aPart.setWaitingCall(false);
            }

            if (mNewParticipants.containsKey(uuid)) {
                aPart.setParticipantAsNew(true);
            }

            processedParts.add(aPart);
        }
        return processedParts;
    }

    /**
     * Passes the local camera mute straight to the Conference, which must be set.
     */
    public void setVideoMute(boolean mute) {
        VLog.d(TAG, "setVideoMute: " + mute);
        mConference.setVideoMute(mute);
    }

    // Pexkit delegate calls
    @Override
    public void callDisconnected(UUID uuid, String s) {
        VLog.d(TAG, "callDisconnected");
        if (mNewParticipantTimer != null) {
            mNewParticipantTimer.cancel();
            mNewParticipantTimer = null;
        }
        mCallInProgress = false;
        mSessionActive = false;
        mConference = null;
        mPexContext = null;
        mConferenceMVC.stopClockForVideo();
        mConferenceView.close();
        releasePexkitToken();
    }

    @Override
    public void participantAdded(Participant participant) {
        updateParticipantInList(participant);
        refreshList();
    }

    @Override
    public void participantRemoved(Participant participant) {
        VLog.d(TAG, "participantRemoved ");
        removeParticipantInList(participant);
        refreshList();

        if (!mIsCallEnded) {
            String aPartName = participant.displayName;
            if ((aPartName.length() == 0)) {
                aPartName = mActivity.getString(R.string.UnknownPartNameText);
            }
            // show message only when the conference activity isn't running
            if(!((ConferenceActivity)mActivity).isRunning()) {
                String msg = aPartName + " has left the conference ";
                Utils.showAlert(mActivity, msg);
            }
        }
    }

    @Override
    public void participantChanged(Participant participant) {
        VLog.d(TAG, "participantChanged");
        updateParticipantInList(participant);
        refreshList();
    }

    /**
     * Applies every participant in the batch before a single refresh, so the view updates once per
     * stage change.
     */
    @Override
    public void stageUpdate(Participant[] participants) {
        VLog.d(TAG, "stageUpdate");
        for (int i = 0; i < participants.length; i++) {
            Participant participant = participants[i];
            updateParticipantInList(participant);
        }
        refreshList();
    }

    /**
     * Aligns the self view with the remote view and sizes it as a 16:9 box from the display width.
     * For example, in portrait at 1080 px: 25% = 270, 270/16 = 16, so the box is 256 wide and 144
     * high. In landscape at 1920 px: 20% = 384, 384/16 = 24, so the box is 384 by 216. The
     * activity and both views must be set.
     */
    public void setPositionSelfView() {
        RelativeLayout.LayoutParams selfViewLayoutParams = (RelativeLayout.LayoutParams) mSelfVideoView.getLayoutParams();
        RelativeLayout.LayoutParams remoteViewLayoutParams = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();

        // Remove existing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            selfViewLayoutParams.removeRule(RelativeLayout.ALIGN_BOTTOM);
            selfViewLayoutParams.removeRule(RelativeLayout.ALIGN_TOP);

        } else {
            selfViewLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
            selfViewLayoutParams.addRule(RelativeLayout.ALIGN_TOP, 0);
        }

        int widthPercentage = SELF_VIEW_WIDTH_PERCENTAGE;

        int orientation = mActivity.getResources().getConfiguration().orientation;
        // In portrait the self view's bottom edge lines up with the remote view's bottom, and in
        // landscape its top edge lines up with the remote view's top.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            selfViewLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, mVideoView.getId());
            widthPercentage = 25;
        } else {
            selfViewLayoutParams.addRule(RelativeLayout.ALIGN_TOP, mVideoView.getId());
        }
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        width = (width * widthPercentage) / 100;
        int differentialFactor = width / VIDEO_VIEW_ASPECT_RATIO_DIVIDER;
        selfViewLayoutParams.height = differentialFactor * VIDEO_VIEW_ASPECT_RATIO_MULTIPLIER;
        selfViewLayoutParams.width = differentialFactor * VIDEO_VIEW_ASPECT_RATIO_DIVIDER;
        mSelfVideoView.setVisibility(View.VISIBLE);
    }

    public void hideSelfView() {
        mSelfVideoView.setVisibility(View.GONE);
    }

    /**
     * Runs on the UI thread from the timer and the delegate callbacks. It first prunes
     * new-participant marks older than 3000 ms, then rebuilds the beans from the list. For
     * example, an entry stamped at t=1000 is kept at 4000 and removed at 4001. The view is
     * refreshed only while a call is in progress, and mNewParticipants must already exist.
     */
    private void refreshList() {
        // First of all remove earlier part names if required
        Iterator<Map.Entry<String, Long>> iterator = mNewParticipants.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            long timePassed = System.currentTimeMillis() - entry.getValue().longValue();
            if (timePassed > UPDATE_INTERVAL) {
                iterator.remove();
            }
        }

        if (mParticipantList != null) {
            // Snapshot into an array, so the bean conversion works on a fixed copy of the list.
            Participant[] partArr = mParticipantList.toArray(new Participant[mParticipantList.size()]);
            List<ParticipantBean> processedParticipant = processedParticipant(partArr);
            VLog.d(TAG, "processedParticipant size " + processedParticipant.size());
            if (mCallInProgress) {
                mConferenceView.refreshVideoParticipant(processedParticipant);
            }
        }
    }

    /**
     * Forwarded only during a call, so a late callback after release does not touch the view.
     */
    @Override
    public void presentationStart(String s) {
        VLog.d(TAG, "PresentationStart : " + s);
        if (mCallInProgress) {
            mConferenceView.presentationStart(s);
        }
    }

    @Override
    public void presentationFrame(String s) {
        VLog.d(TAG, "presentationFrame : " + s);
        if (mHasMediaForActivityState) {
            mConference.fetchPresentation(true, new IStatusDataResponse() {
                @Override
                public void response(ServiceResponse serviceResponse, byte[] bytes) {
                    VLog.d(TAG, "presentationFrame ServiceResponse : " + serviceResponse + " Image : " + bytes);
                    if (serviceResponse == ServiceResponse.Ok && bytes != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap presentationImage = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                if (presentationImage != null && mCallInProgress && mHasMediaForActivityState) {
                                    mConferenceView.refreshPresentationFrame(presentationImage);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void presentationStop() {
        VLog.d(TAG, "presentationStop : ");
        if (mCallInProgress) {
            mConferenceView.presentationStop();
        }
    }

    // for emergency when app destroyed
    public void endCallOnActivityDestroy() {
        if (mCallInProgress) {
            releasePexkitToken();
        }
    }

    /**
     * False whenever no call is active; otherwise it compares the given uuid with this client's
     * uuid, case-sensitively.
     */
    public boolean isPartSelf(String aPartUUID) {
        if (mCallInProgress && mConference != null) {
            String myUUID = mConference.getUUID().toString();
            if (myUUID.equals(aPartUUID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null when no call is active, so callers must handle a missing uuid.
     */
    public String getSelfUUID() {
        if (mCallInProgress && mConference != null) {
            return mConference.getUUID().toString();
        }
        return null;
    }

    @Override
    public void conferenceUpdate(boolean locked, boolean other) {
        mConferenceView.updateLockButtonStatus(locked);
        refreshList();
    }

    @Override
    public void messageReceived(String senderID, String senderDisplayName, String message) {
        VLog.d(TAG, "Recieved message from " + senderID + ". The message is: " + message);
        mConferenceView.receivedNewMessage(senderID, senderDisplayName, message);
    }

    public void setVideoCallEnable(boolean isEnable) {
    }

    public void setPexContextCallBack() {
    }

    public void pauseMediaForActivity() {
    }

    public void resumeMediaForActivity() {
    }

    /**
     * Adapts PexKit's PLogger to VLog: each level forwards its tag, message and any throwable, and
     * returns VLog's result.
     */
    private static class PexKitRemoteLogger implements  PLogger{

        @Override
        public int i(String tag, String msg) {
            return  VLog.i(tag, msg);
        }

        @Override
        public int d(String tag, String msg) {
            return  VLog.d(tag, msg);
        }

        @Override
        public int e(String tag, String msg) {
            return  VLog.e(tag, msg);
        }

        @Override
        public int e(String tag, String msg, Throwable tr) {
            return  VLog.e(tag, msg, tr);
        }

        @Override
        public int w(String tag, String msg) {
            return  VLog.w(tag, msg);
        }
    }
}
