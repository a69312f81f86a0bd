package com.vellenia.vge;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lanvenix.logging.VLog;
import com.lanvenix.mvc.ConferenceMVC;
import com.lanvenix.mvc.Utils;
import com.vellenia.vge.bean.ParticipantBean;

import java.io.InputStream;
import java.util.List;
import java.util.function.Consumer;

import org.mozilla.javascript.Scriptable;

/**
 * The conference view that the JS model and PexkitManager call back. Calls arrive on any thread;
 * whatever touches the screen runs on the running ConferenceActivity's UI thread, and is dropped
 * when no conference screen exists.
 */
public class ConferenceView implements MvcView {

    private static final String TAG = "ConferenceView";

    public ConferenceMVC mvc;
    public Scriptable callback;

    private final Context context;
    private Activity currentActivity;
    private ConferenceActivity confActivity;
    private VideoStreamLayoutSelectionActivity layoutActivity;
    // Call state kept for the screen: lock state for the participant pages, current video layout.
    boolean locked;
    String videoLayout;

    public ConferenceView(Context ctx) {
        context = ctx;
        mvc = new ConferenceMVC(ctx, this);
    }

    /**
     * Dialogs and JS services use the given activity; a ConferenceActivity also becomes the screen
     * that call events go to.
     */
    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
        if (activity instanceof ConferenceActivity) {
            confActivity = (ConferenceActivity) activity;
        }
        mvc.setAndroidContext(activity);
        mvc.setCurrentActivity(activity);
    }

    public ConferenceActivity getConfActivity() {
        return confActivity;
    }

    void conferenceActivityDestroyed(ConferenceActivity activity) {
        if (confActivity == activity) {
            confActivity = null;
        }
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void showError(String error) {
        VLog.d(TAG, "showError : " + error);
        Context c = currentActivity != null ? currentActivity : context;
        Utils.showAlert(c, c.getString(Utils.getStringResourceId(error)));
    }

    public void showToastForFunctionNotAvailable() {
        Utils.showAlert(context, context.getString(R.string.ConferenceFunctionNotAvailableText));
    }

    public Bitmap getPhotoForVideoParticipant(Context ctx, String participantId, String name) {
        return getContactPhoto(ctx, mvc.getContactIdForName(name));
    }

    public Bitmap getPhotoForParticipant(String id, String phoneNumber) {
        return getContactPhoto(context, mvc.getContactIdForNumber(phoneNumber));
    }

    /**
     * The address book name of the contact the JS model finds for this name, else the name itself.
     */
    public String getNameForVideoNumber(Activity activity, String id, String name) {
        String contactId = mvc.getContactIdForName(name);
        if (contactId != null) {
            try (Cursor c = activity.getContentResolver().query(contactUri(contactId),
                    new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst() && c.getString(0) != null) {
                    return c.getString(0);
                }
            } catch (Exception e) {
                VLog.w(TAG, "No contact name for " + contactId + ": " + e);
            }
        }
        return name;
    }

    private Bitmap getContactPhoto(Context ctx, String contactId) {
        if (contactId == null) {
            return null;
        }
        try (InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(ctx.getContentResolver(), contactUri(contactId))) {
            return is == null ? null : BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            VLog.w(TAG, "No contact photo for " + contactId + ": " + e);
            return null;
        }
    }

    private static Uri contactUri(String contactId) {
        return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
    }

    public void videoDialOutSIPURI(boolean connectAsHost, String sipUri) {
        mvc.dialOutVideo(connectAsHost, sipUri);
    }

    public void changeVideoStreamLayout(String layout, VideoStreamLayoutSelectionActivity activity) {
        layoutActivity = activity;
        mvc.changeVideoStreamLayout(layout);
    }

    public void videoStreamLayoutChangeCompleted(String layout, boolean success) {
        final VideoStreamLayoutSelectionActivity activity = layoutActivity;
        layoutActivity = null;
        if (success) {
            videoLayout = layout;
        }
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (!success) {
                    Utils.showAlert(activity, activity.getString(R.string.VideoLayoutSettingChangeFailedMsg));
                }
                activity.conferenceVideoLayoutChangeCompleted();
            });
        }
    }

    public void startingSession() {
        onUi(a -> a.showJoiningConferenceOnProgressPanel(true));
    }

    public void sessionActive() {
        onUi(ConferenceActivity::sessionActive);
    }

    public void startSessionError() {
        onUi(Activity::finish);
    }

    /**
     * The call ended remotely: the screen closes and no restart is offered.
     */
    public void close() {
        AppMVC.getInstance().setMeetingBundle(null);
        onUi(Activity::finish);
    }

    public void startScanQRCodeForVideo() {
        onUi(ConferenceActivity::startScanQRCode);
    }

    public void updateMuteAllButtonStatus(boolean muted) {
        onUi(a -> a.setSideMenuItemState(ConferenceActivity.ITEM_MUTE_ALL, muted));
    }

    /**
     * The waiting room follows only a change of the lock state, not every report of it.
     */
    public void updateLockButtonStatus(boolean isLocked) {
        final boolean changed = locked != isLocked;
        locked = isLocked;
        onUi(a -> {
            a.setSideMenuItemState(ConferenceActivity.ITEM_LOCK, isLocked);
            if (changed && isLocked) {
                a.mPager.handleCallLock();
            } else if (changed) {
                a.mPager.handleCallUnlock();
            }
        });
    }

    /**
     * Also the audio model's participant refresh: a java.util.List of ParticipantBean.
     */
    public void refreshVideoParticipant(List<ParticipantBean> participants) {
        onUi(a -> a.mPager.refreshParticipantList(participants, locked));
    }

    public void messageSentSuccessfully(int msgId) {
        onUi(a -> a.mPager.messageSentSuccessfully(msgId));
    }

    public void messageSendingFailed(int msgId) {
        onUi(a -> a.mPager.messageSendingFailed(msgId));
    }

    /**
     * The pager takes the sender's name first.
     */
    public void receivedNewMessage(String senderId, String senderName, String message) {
        onUi(a -> a.mPager.receivedNewMessage(senderName, senderId, message));
    }

    public void presentationStart(String name) {
        onUi(a -> a.mPager.presentationStart(name));
    }

    public void presentationStop() {
        onUi(a -> a.mPager.presentationStop());
    }

    public void refreshPresentationFrame(Bitmap frame) {
        onUi(a -> a.mPager.refreshPresentationFrame(frame));
    }

    /**
     * Clock tick of the call (startClockForVideo, or the audio session), shown under the title.
     */
    public void updateCallTime(String time) {
        onUi(a -> a.getActionBar().setSubtitle(time));
    }

    private void onUi(Consumer<ConferenceActivity> action) {
        final ConferenceActivity activity = confActivity;
        if (activity != null) {
            activity.runOnUiThread(() -> action.accept(activity));
        }
    }
}
