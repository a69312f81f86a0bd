/*
 * Drives the meetings screens: it switches between the schedule, favourites and groups containers
 * of the current Activity, attaches button listeners, and builds the dialogs that start, join or
 * schedule audio and video meetings. The registration state held by AppMVC's register view decides
 * which buttons and paths the user gets. Most join and start paths pack their parameters into a
 * Bundle and hand it to startConferenceWithIntent, which checks the network and any running call
 * before launching ConferenceActivity. setCurrentActivity must run before any UI method, because
 * nearly everything reads currentActivity. meetingActivity must be assigned from outside before
 * the list-refresh and calendar paths run.
 */
package com.vellenia.vge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvenix.logging.VLog;
import com.lanvenix.mvc.CallsMVC;
import com.lanvenix.mvc.GroupsMVC;
import com.lanvenix.mvc.RegisterMVC;
import com.lanvenix.mvc.Utils;
import com.vellenia.vge.bean.DINBean;
import com.vellenia.vge.bean.VGEAccountBean;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.mozilla.javascript.Scriptable;

/**
 * The constructor passes this instance to its own CallsMVC, so each view has its own CallsMVC and
 * GroupsMVC pair. Both are built once and never replaced.
 */
public class MeetingsView implements MvcView {
	
	/**
	 * Log tag passed to every VLog call in this class.
	 */
	private static final String TAG = "MeetingsView";
	
	/**
	 * Never assigned in this class. Callers must set it before favouriteSaved, inviteSent,
	 * refreshFavourites, refreshGroups, startMeetingScan, refreshMeetingsList or either calendar
	 * path, because these dereference it directly.
	 */
	public MeetingsActivity meetingActivity;
	
	public ScheduleActivity scheduleActivity;
	
	private CallsMVC callsMVC;
	
	private GroupsMVC groupsMVC;
	
	/**
	 * Null until setCurrentActivity runs. showMeetingsScreen is the only method that checks it for
	 * null; the others dereference it directly.
	 */
	Activity currentActivity;
	
	/**
	 * The constructor context is used only to build the two MVC objects. The Activity-bound
	 * context reaches CallsMVC later, through setCurrentActivity.
	 */
	public MeetingsView(Context context) {
		this.callsMVC = new CallsMVC(context, this);
		this.groupsMVC = new GroupsMVC(context);
	}

	/**
	 * Rebinds this view and CallsMVC to the given Activity in one step, so dialogs, finish() calls
	 * and CallsMVC all target the same screen. Call it again whenever another Activity takes over;
	 * GroupsMVC keeps the constructor context.
	 */
	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
		this.callsMVC.setAndroidContext(currentActivity);
		this.callsMVC.setCurrentActivity(currentActivity);
	}

	/**
	 * Returns the single CallsMVC created in the constructor. refreshMeetingsList also goes
	 * through this accessor.
	 */
	public CallsMVC getCallsMVC() {
		return callsMVC;
	}
	
	public GroupsMVC getGroupsMVC() {
		return groupsMVC;
	}

	/**
	 * message is a resource key that Utils.getStringResourceId turns into a string id, not display
	 * text. It is shown in an OK-only dialog on the current Activity.
	 */
	public void showMessage(String message) {
		Utils.showOkDialog(currentActivity, currentActivity.getString(Utils.getStringResourceId(message)), currentActivity.getResources().getString(R.string.OKButtonText));
	}

	public void hideBusy() {}

	public void scheduledConferenceCreated() {
		
	}

	/**
	 * The list is refreshed before the optional finish. The current screen closes only when
	 * AppMVCUtils.closeFavouriteFlag is set, so the flag decides whether the user stays on the
	 * add-favourite screen.
	 */
	public void favouriteSaved() {
		meetingActivity.refreshList();
		if(AppMVCUtils.closeFavouriteFlag) {
			currentActivity.finish();
		}
	}
	
	/**
	 * Shows the alert, then finishes the current Activity straight away.
	 */
	public void favouriteDeleted() {
		Utils.showAlert(currentActivity, "Favourite deleted.");
		currentActivity.finish();
	}

	/**
	 * Shows only the favourites container and wires the add button. The listener looks up
	 * registration at click time. Both audio and video registered opens the category chooser,
	 * audio only opens the audio add screen, and video only opens the video add screen. With
	 * neither registered the click does nothing.
	 */
	public void showFavourites() {
		VLog.d(TAG, "show favourites");
    	View.OnClickListener addFavouriteListener = new View.OnClickListener() {
    		public void onClick(View v) {
    			// Fetched inside onClick, so a change in registration after the tab was shown
    			// still takes effect.
    			RegisterView registerView = AppMVC.getInstance().getRegisterView(currentActivity);
    			if (registerView.getRegisterMVC().isAudioRegistered() && registerView.getRegisterMVC().isVideoRegistered()) {
    				showDialogForCategorySelection();
    			} else if (registerView.getRegisterMVC().isAudioRegistered()) {
    				Intent intent = new Intent(currentActivity, AddFavouriteAudioActivity.class);
    				currentActivity.startActivity(intent);
    			} else if (registerView.getRegisterMVC().isVideoRegistered()) {
    				Intent intent = new Intent(currentActivity, AddFavouriteVideoActivity.class);
    				currentActivity.startActivity(intent);
    			}
    		}
    	};
    	
		// Each show* method sets these same three containers, so exactly one of them ends up
		// visible, or none in showJoinCall.
		currentActivity.findViewById(R.id.scheduleTab).setVisibility(View.GONE);
		currentActivity.findViewById(R.id.favouritesTab).setVisibility(View.VISIBLE);
		currentActivity.findViewById(R.id.groupsTab).setVisibility(View.GONE);
		Button addNewFavouriteButton = (Button)currentActivity.findViewById(R.id.AddFavouriteTabButton);
		addNewFavouriteButton.setOnClickListener(addFavouriteListener);
	}
	

	/**
	 * The positive button leads to the video add screen and the negative button to the audio one.
	 * The dialog is cancelable, so Back closes it without starting anything.
	 */
	public void showDialogForCategorySelection() {
		AlertDialog alertdialog = new AlertDialog.Builder(currentActivity).create();
		alertdialog.setCancelable(true);
		alertdialog.setTitle(currentActivity.getString(R.string.AddFavouriteDialogTitleText)); 
		alertdialog.setMessage(currentActivity.getString(R.string.AddFavouriteDialogMsgText));
		
		// The dialog is dismissed before the new Activity starts, so it does not stay attached to
		// currentActivity behind the new screen.
		alertdialog.setButton(AlertDialog.BUTTON_POSITIVE, currentActivity.getString(R.string.AddFavouriteVideoButtonText), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent(currentActivity, AddFavouriteVideoActivity.class);
				currentActivity.startActivity(intent);
			}
		});
		
		alertdialog.setButton(AlertDialog.BUTTON_NEGATIVE, currentActivity.getString(R.string.AddFavouriteAudioButtonText), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Exceptions while dismissing or starting the audio screen are printed and
				// swallowed, so a failure leaves the user on the current screen with no message.
				try {
					dialog.dismiss();
					Intent intent = new Intent(currentActivity , AddFavouriteAudioActivity.class);
					currentActivity.startActivity(intent);
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
		alertdialog.show();
	}
	
	public void dialFavourite(String name, String number, String meetingCode) {
	}

	public void editFavourite(String name, String number, String meetingCode) {
	}
	
	/**
	 * Shows only the schedule container. When isVisible is false, the audio and video meeting
	 * buttons are each shown and wired only if that media type is registered, and hidden
	 * otherwise. When isVisible is true, the buttons are left exactly as they were.
	 */
	public void showScheduled(boolean isVisible) {
		VLog.d(TAG, "show schedules");
		View.OnClickListener onStartUntitledMeetingListener = new View.OnClickListener() {
    		
			public void onClick(View v) {
				addAudioEventInCalendar();
			}
		};
		
		View.OnClickListener onStartOwnMeetingListener = new View.OnClickListener() {
    		
			public void onClick(View v) {
				
				VGEAccountBean accountData = null;
				try {
					accountData = AppMVC.getInstance().getRegisterView(currentActivity).getRegisterMVC().getVGEAccountData();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Boolean callbackEnabled = AppMVC.getInstance().getRegisterView(currentActivity).getRegisterMVC().getVGEAccountData().isCallbackEnabled();
				if (callbackEnabled) {					
					String startUntitledCallMessage = v.getContext().getString(R.string.StartUntilledCallMessage, v.getContext().getString(R.string.StartCallButtonText), v.getContext().getString(R.string.RequestCallbackButtonText));
					createDialogJoinCall("My meeting", accountData.getDialInNumber(), accountData.getConferenceCode(), v.getContext(), startUntitledCallMessage, v.getContext().getString(R.string.StartACallWindowTitle), currentActivity.getString(R.string.StartOwnMeeting), true, true, true);
				} else {
					String startUntitledCallMessage = v.getContext().getString(R.string.StartUntitledCallNoCallbackMessage, v.getContext().getString(R.string.StartCallButtonText));
					createDialogJoinCall("My meeting", accountData.getDialInNumber(), accountData.getConferenceCode(), v.getContext(), startUntitledCallMessage, v.getContext().getString(R.string.StartACallWindowTitle), currentActivity.getString(R.string.StartOwnMeeting), true, false, true);
				}
			}
		};
		
		currentActivity.findViewById(R.id.scheduleTab).setVisibility(View.VISIBLE);
		currentActivity.findViewById(R.id.favouritesTab).setVisibility(View.GONE);
		currentActivity.findViewById(R.id.groupsTab).setVisibility(View.GONE);
		if(!isVisible) {
			Button audioMeetingBtn = (Button) currentActivity.findViewById(R.id.b_AudioMeetingButton);
			Button videoMeetingBtn = (Button) currentActivity.findViewById(R.id.b_VideoMeetingButton);
			RegisterView registerView = AppMVC.getInstance().getRegisterView(currentActivity);
			// The listener is the shared audioMeetingClickListener field. Setting it again on
			// every call replaces the old one, so repeated calls never stack listeners.
			if(registerView.getRegisterMVC().isAudioRegistered()){
				audioMeetingBtn.setVisibility(View.VISIBLE);
				audioMeetingBtn.setOnClickListener(audioMeetingClickListener);
			} else {
				audioMeetingBtn.setVisibility(View.GONE);
			}
			
			if(registerView.getRegisterMVC().isVideoRegistered()){
				videoMeetingBtn.setVisibility(View.VISIBLE);
				videoMeetingBtn.setOnClickListener(videoMeetingClickListener);
			} else {
				videoMeetingBtn.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Builds a calendar invite for the user's own audio conference from the account's name,
	 * dial-in number and conference code. It then opens an event editor: a generic ACTION_EDIT
	 * intent when Utils.isBlackberry is true, and meetingActivity.startActivityForAddEvent
	 * otherwise. Both paths get the same location and description.
	 */
	public void addAudioEventInCalendar() {
		RegisterMVC registerMVC = AppMVC.getInstance().getRegisterView(currentActivity).getRegisterMVC();
		String name = registerMVC.getVGEAccountData().getName();
		String dialIn = registerMVC.getVGEAccountData().getDialInNumber();
		String meetingCode = registerMVC.getVGEAccountData().getConferenceCode();
		// substring(1) drops the first character of the dial-in and %2B, the encoded '+', takes
		// its place, so the dial-in must be non-empty because "".substring(1) throws. The code and
		// callback flag are appended as they are. Example: dial-in "+4412", code "987", callback
		// on gives "act=join&na=My%20Meeting&di=%2B4412&co=987&cb=true".
		String urlSuffix = "act=join&na=My%20Meeting&di=%2B" + dialIn.substring(1)
				+ "&co=" + meetingCode
				+ "&cb=" + (registerMVC.getVGEAccountData().isCallbackEnabled() ? "true" : "false");
		// iphone
		String baseUrl = "vodafonemeet://";
		// Android
		String baseUrl2 = "http://com.vodafone.meetanywhere/";

		// Both links carry the identical query; only the scheme and host prefix differ.
		String urlVodIphone = baseUrl + urlSuffix;
		String urlVodAndroid = baseUrl2 + urlSuffix;
		
		VLog.d(TAG, "BB10: Conference data. Name: "+name +" Dialin: "+dialIn+" ConfCode: "+meetingCode);
		// The name and invite text come first, followed by the dial-in, the code, both join links
		// and a numbers-lookup link keyed by the code. The last line joins dial-in and code with
		// 'x'; for "+4412" and "987" it is "CCP:+4412x987".
		String description = name + " " +  currentActivity.getResources().getString(R.string.AudioMeetingInviteText)  + " \n \n"
				+ "Dial in: " + dialIn + "\n"
				+ "Conference code: " + meetingCode + "\n \n"
				+ "You can access the meeting from your phone. Follow the link below to be placed directly into the meeting.\n \n"
				+ "If you are using Vodafone Meet Anywhere on iPhone or iPad please click here. "
				+ urlVodIphone + "\n \n"
				+ "If you are using Vodafone Meet Anywhere on Android please click here. "
				+ urlVodAndroid + "\n \n"
				+ "For International Access Numbers click here: https://www.intercallonline.com/portlets/scheduling/viewNumbers/listNumbersByCode.do?confCode=" + meetingCode +"\n \n"
		    	+ "CCP:" + dialIn + "x" + meetingCode;
		
		
		// Used as the event location on both paths, so the number and code show even where the
		// description is cut short.
		String location = "Telephone: " + dialIn + " Code: " + meetingCode;
		
		if(Utils.isBlackberry()){
			// BB10
			VLog.d(TAG, "BB10: Creating schedule and intent to open BB10 calendar to create invite");
			// ACTION_EDIT with the event item MIME type lets any installed calendar that handles
			// events open its editor. FLAG_ACTIVITY_NEW_TASK starts that editor in its own task.
			// The eventLocation and description extras prefill the form.
			Intent intent = new Intent(Intent.ACTION_EDIT);
			
			VLog.d(TAG, "setFlags: "+Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("eventLocation", location);
			intent.putExtra("description", description);
			currentActivity.startActivity(intent);
		} else {
			// Same location and description as the intent path, handed to meetingActivity to open
			// the add-event screen.
			meetingActivity.startActivityForAddEvent(location, description);
		}
	}
	
	/**
	 * Alerts the user, then closes the current screen right away.
	 */
	public void inviteDeleted() {
		Utils.showAlert(currentActivity, "Invite deleted");
		currentActivity.finish();
	}

	public void editSchedule(Object meeting) {

	}

	public void dialSchedule(String name, String number, String meetingCode) {
	}

	/**
	 * Looks up the join form's four views once and hides all three tab containers, because the
	 * form is not inside any of them. The button listener reads the fields on each click, so it
	 * always uses the current text.
	 */
	public void showJoinCall() {
		VLog.d(TAG,"show joinCall");
		final Button joinCallBtn = (Button) currentActivity.findViewById(R.id.joinMeetingJoinButton);
		final EditText numberView = (EditText) currentActivity.findViewById(R.id.dialInNumber);	
		final EditText codeView = (EditText) currentActivity.findViewById(R.id.meetingCode);
		final EditText favNameView = (EditText) currentActivity.findViewById(R.id.favouriteName);
		
		View.OnClickListener onJoinCallListener = new View.OnClickListener() {
    		@SuppressLint("StringFormatInvalid")
			public void onClick(View v) {
    			
    			String number = numberView.getText().toString();
    			String code = codeView.getText().toString();
    			String favName = favNameView.getText().toString();
    			AppMVC.getInstance().getRegisterView(currentActivity).getRegisterMVC().getVGEAccountData().isCallbackEnabled();
				// The number must pass Utils.isPhoneNumber, or the invalid-phone dialog appears.
				// With an empty favourite name the join dialog opens even if the code is empty. A
				// named entry needs a code: name "Team" with code "" shows
				// FavouriteEmptyMeetingCodeMessage instead.
				if (Utils.isPhoneNumber(number)) {
					if (favName.length() == 0) {
						String joinCallMsg = v.getContext().getString(R.string.JoinUntitledCallNotCancelMessage, favName);
						// leader and callback are both false here, so the join dialog saves the
						// entry as a favourite when the join button is pressed.
						createDialogJoinCall(favName, number, code, v.getContext(), joinCallMsg, v.getContext().getString(R.string.JoinCallWindowTitle), currentActivity.getString(R.string.JoinCallButtonText), false, false, favNameView.equals("") ? false : true);
					} else {
						if(code.length() > 0) {
							String joinCallMsg = v.getContext().getString(R.string.JoinCallMessageMeetingTitle, favName);
							createDialogJoinCall(favName, number, code, v.getContext(), joinCallMsg, v.getContext().getString(R.string.JoinCallWindowTitle), currentActivity.getString(R.string.JoinCallButtonText), false, false, favNameView.equals("") ? false : true);
						} else {
							Utils.showOkDialog(currentActivity, currentActivity.getResources().getString(R.string.FavouriteEmptyMeetingCodeMessage), currentActivity.getResources().getString(R.string.OKButtonText));
						}
					}
				} else {
					Utils.showOkDialog(currentActivity, currentActivity.getResources().getString(R.string.joinMeetingInvalidPhone), currentActivity.getResources().getString(R.string.OKButtonText));
				}
			}
		};

		currentActivity.findViewById(R.id.scheduleTab).setVisibility(View.GONE);
		currentActivity.findViewById(R.id.favouritesTab).setVisibility(View.GONE);
		currentActivity.findViewById(R.id.groupsTab).setVisibility(View.GONE);
		
		joinCallBtn.setOnClickListener(onJoinCallListener);
	}


	/**
	 * Only logs; no UI change while an invite is being sent.
	 */
	public void sendingInvite() {
		VLog.d(TAG, "Sending invite");
	}

	/**
	 * Refreshes the schedule list for the day offset currently selected in meetingActivity, then
	 * closes the invite screen. The refresh must run first, while meetingActivity still holds that
	 * selection.
	 */
	public void inviteSent() {
		VLog.d(TAG, "Invite sent");
		meetingActivity.refreshScheduleList(meetingActivity.getSelectedDayOffset());
		currentActivity.finish();
	}

	/**
	 * Refreshes the favourites list, then closes the current editing screen.
	 */
	public void refreshFavourites() {
		meetingActivity.refreshList();
		currentActivity.finish();
	}

	/**
	 * Like showMessage, error is a resource key, but here it is shown through Utils.showAlert.
	 */
	@Override
	public void showError(String error) {
		VLog.d(TAG, "passcode error : "+error);
		Utils.showAlert(currentActivity, currentActivity.getString(Utils.getStringResourceId(error)));
	}

	public void startMeetingScan() {
		meetingActivity.startMeetingScan();
		
	}

	/**
	 * Reloads the conference data first, then redraws the schedule list on the UI thread, so the
	 * list is drawn from fresh data.
	 */
	public void refreshMeetingsList() {
		getCallsMVC().refreshConferences();
		meetingActivity.refreshScheduleListUiThread();	
	}

	/**
	 * The listeners are Rhino Scriptable objects and are passed to Utils unchanged, so script
	 * callers can supply the button actions.
	 */
	public void showConfirmationDialogPrefix(Activity context, String message, Scriptable positiveButtonListener, Scriptable negativeButtonListener) {
		Utils.showConfirmationDialogPrefix(context, message, positiveButtonListener, negativeButtonListener);
	}
	
	/**
	 * Opens MainTab on a profile tab, with request code 1. PROFILE_TAB is used when the user has
	 * an account or is video registered, and NON_VGE_PROFILE_TAB otherwise.
	 * FLAG_ACTIVITY_CLEAR_TOP is set only when no call is running, so activities stacked above an
	 * existing MainTab are kept during a call.
	 */
	public void showRegisterVGEAccountDetails(boolean callInProgress) {
		Intent i = new Intent(currentActivity, MainTab.class);
		Bundle bundle = new Bundle();
		if(!AppMVC.getInstance().getConferenceView(currentActivity).mvc.isCallInProgress()){
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		if (AppMVC.getInstance().getRegisterView(currentActivity).getRegisterMVC().hasVGEAccount() || AppMVC.getInstance().getRegisterView(currentActivity).getRegisterMVC().isVideoRegistered()) {
			bundle.putInt("tab", AppMVCUtils.PROFILE_TAB);
		} else {
			bundle.putInt("tab", AppMVCUtils.NON_VGE_PROFILE_TAB);
		}
		i.putExtras(bundle);
		currentActivity.startActivityForResult(i, 1);
	}
	
	/**
	 * Shows only the groups container and reloads the list before the add button is wired. The
	 * button opens the create-group dialog with the clicked view's context.
	 */
	public void showGroups() {
		currentActivity.findViewById(R.id.scheduleTab).setVisibility(View.GONE);
		currentActivity.findViewById(R.id.favouritesTab).setVisibility(View.GONE);
		currentActivity.findViewById(R.id.groupsTab).setVisibility(View.VISIBLE);
		
		refreshGroups();
		
		Button addNewGroupButton = (Button)currentActivity.findViewById(R.id.AddGroupButtonText);
		addNewGroupButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createDialogCreateGroup(v.getContext());
			}
		});
	}
	
	public void refreshGroups() {
		meetingActivity.refreshGroupsList();
	}
	
	
	/**
	 * Skips the whole launch when currentActivity is null. MainTab opens on the main tab with
	 * request code 1, and the caller's callInProgress is passed as an extra. Clearing the stack
	 * depends only on the live call state read from the conference view.
	 */
	public void showMeetingsScreen(boolean callInProgress) {
		if (currentActivity != null) {
			Intent i = new Intent(currentActivity, MainTab.class);
			Bundle bundle = new Bundle();
			bundle.putInt("tab", AppMVCUtils.MAIN_TAB);
			bundle.putBoolean("callInProgress", callInProgress);
			if(!AppMVC.getInstance().getConferenceView(currentActivity).mvc.isCallInProgress()){
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}			
			i.putExtras(bundle);
			currentActivity.startActivityForResult(i, 1);
		}
	}
	
	/**
	 * Same launch pattern as the meetings screen, with HELP_TAB and request code 4. The try block
	 * means a failed launch is only printed.
	 */
	public void showHelpScreen(boolean callInProgress) {
		try {
			Intent i = new Intent(currentActivity, MainTab.class);
			Bundle bundle = new Bundle();
			bundle.putInt("tab", AppMVCUtils.HELP_TAB);
			bundle.putBoolean("callInProgress", callInProgress);
			if(!AppMVC.getInstance().getConferenceView(currentActivity).mvc.isCallInProgress()){
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}			
			i.putExtras(bundle);
			currentActivity.startActivityForResult(i, 4);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * FAVOURITE_TAB with request code 5. Otherwise identical to showHelpScreen, including the
	 * clear-top rule.
	 */
	public void showFavouriteScreen(boolean callInProgress) {
		try {
			Intent i = new Intent(currentActivity, MainTab.class);
			Bundle bundle = new Bundle();
			bundle.putInt("tab", AppMVCUtils.FAVOURITE_TAB);
			bundle.putBoolean("callInProgress", callInProgress);
			if(!AppMVC.getInstance().getConferenceView(currentActivity).mvc.isCallInProgress()){
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}			
			i.putExtras(bundle);
			currentActivity.startActivityForResult(i, 5);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * GROUP_TAB with request code 6. Together, request codes 1, 4, 5 and 6 let the receiving
	 * Activity tell these launches apart in onActivityResult.
	 */
	public void showGroupScreen(boolean callInProgress) {
		try {
			Intent i = new Intent(currentActivity, MainTab.class);
			Bundle bundle = new Bundle();
			bundle.putInt("tab", AppMVCUtils.GROUP_TAB);
			bundle.putBoolean("callInProgress", callInProgress);
			if(!AppMVC.getInstance().getConferenceView(currentActivity).mvc.isCallInProgress()){
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}			
			i.putExtras(bundle);
			currentActivity.startActivityForResult(i, 6);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Most join and start paths in this class end here. The intent is built first, then two gates
	 * apply in order: no network shows NoNetworkMessage, and a running call shows
	 * AlertCallInProgressJoinMessage. ConferenceActivity starts only when both checks pass, and
	 * its result returns under REQUEST_CODE_FOR_CONFERENCE_ACTIVITY.
	 */
	public void startConferenceWithIntent(Bundle bundle) {

		Intent i = new Intent(currentActivity, ConferenceActivity.class);
		i.putExtras(bundle);

		if (!Utils.isNetworkAvailable(currentActivity)) {
			Utils.showAlert(currentActivity, currentActivity.getString(R.string.NoNetworkMessage));
		} else {
			if (AppMVC.getInstance().getConferenceView(currentActivity).mvc.isCallInProgress()) {
				Utils.showAlert(currentActivity, currentActivity.getString(R.string.AlertCallInProgressJoinMessage));
			} else {
				currentActivity.startActivityForResult(i, Constant.REQUEST_CODE_FOR_CONFERENCE_ACTIVITY);
			}
		}
	}
	
	@SuppressLint("NewApi")
	public void createDialogCreateGroup(final Context myContext){
		LayoutInflater li = LayoutInflater.from(myContext);
		View layoutView = li.inflate(R.layout.create_group_dialog_layout, null);
		final AlertDialog dialog = new AlertDialog.Builder(myContext,AlertDialog.THEME_HOLO_LIGHT).create();
		dialog.setView(layoutView);
		dialog.show();
		final EditText groupName = (EditText) layoutView.findViewById(R.id.group_name_text);
		Button cancelButton = (Button) layoutView.findViewById(R.id.create_group_dialog_cancel_button);
		Button okButton = (Button) layoutView.findViewById(R.id.create_group_dialog_button);
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					VLog.d(TAG, "Click on add group");
					if(groupsMVC.createGroupWithName(groupName.getText().toString()) != null){
						refreshGroups(); 
						Intent i = new Intent(currentActivity, EditGroupParticipantsActivity.class);
						Bundle bundle = new Bundle();
						bundle.putBoolean("editmode", false);
						bundle.putInt("position", groupsMVC.getGroups().size()-1);
						i.putExtras(bundle);
						currentActivity.startActivityForResult(i, 1);
					}
					
				} catch(Exception e){
					e.printStackTrace();
				}
				dialog.dismiss();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();				
			}
		});
	}
	
	@SuppressLint("NewApi")
	public void createDialogJoinCall(final String name, final String number, final String meetingCode, final Context context, final String messageText, final String dialogTitle, final String joinText, final boolean leader, final boolean shouldShowCallbackButton, final boolean shouldShowJoinCallButton) {
		LayoutInflater li = LayoutInflater.from(context);
		View layoutView = li.inflate(R.layout.join_meeting_dialog_layout,null);
		final AlertDialog dialog = new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT).create();
		dialog.setView(layoutView);
		dialog.show();
		
		TextView text = (TextView) layoutView.findViewById(R.id.join_meeting_dialog_text);
		Button button1 = (Button) layoutView.findViewById(R.id.join_meeting_button_one);
		Button button2 = (Button) layoutView.findViewById(R.id.join_meeting_button_two);
		Button button3 = (Button) layoutView.findViewById(R.id.join_meeting_button_three);
		Button button4 = (Button) layoutView.findViewById(R.id.join_meeting_button_four);
		
		text.setText(messageText);
		
		boolean callbackEnabled = AppMVC.getInstance().getRegisterView(currentActivity).getRegisterMVC().getVGEAccountData().isCallbackEnabled();
		if (!callbackEnabled) {
			button3.setVisibility(View.GONE);
		}
		
		// Starts the join screen from the context passed into this method and then dismisses this
		// dialog.
		button1.setText(R.string.DialIntoMeeting);
		button1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(v.getContext(), JoinMeetingActivity.class);
				context.startActivity(i);
				dialog.dismiss();
			}
		});
		
		button2.setText(joinText);
		// Fills the join bundle with callback false and, for a non-leader, saves the meeting as a
		// favourite with an empty type (a null name becomes ""). The save happens before the
		// confirmation, so it persists even if the user backs out. Only OK in the confirmation
		// adds call=true and starts the conference.
		button2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					AppMVC.getInstance().getConferenceView(currentActivity);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				final Bundle bundle = new Bundle();
				bundle.putBoolean("leader", leader);
				bundle.putBoolean("callback", false);
				bundle.putString("meetingCode", meetingCode);
				bundle.putString("number", number);
				bundle.putString("confName", name);
				dialog.dismiss();
				if(!leader){
					callsMVC.saveFav(null,name == null ? "" : name, number, meetingCode, "");
				}
				new AlertDialog.Builder(context).setMessage(currentActivity.getString(R.string.joinConferenceDialogMessage)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						bundle.putBoolean("call", true);
						startConferenceWithIntent(bundle);
					}
				}).create().show();
			}
		});
		
		// A callback request sets callback true, adds no "call" key and skips the confirmation
		// step; the conference starts as soon as the dialog is dismissed. Any exception is printed
		// and the dialog may stay open.
		button3.setText(R.string.RequestCallbackButtonText);
		button3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					AppMVC.getInstance().getConferenceView(currentActivity);
				} catch(Exception e){
					e.printStackTrace();
				}
				try {
					final Bundle bundle = new Bundle();
					bundle.putBoolean("leader", leader);
					bundle.putBoolean("callback", true);
					bundle.putString("meetingCode", meetingCode);
					bundle.putString("number", number);
					bundle.putString("confName", name);
					dialog.dismiss();
					startConferenceWithIntent(bundle);
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
		button4.setText(R.string.CancelButtonText);
		button4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					dialog.dismiss();
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * numberMode becomes the request code, so the caller decides how the scan result is told
	 * apart. Video QR scanning from the meetings dialog passes 1. note is added only when
	 * non-null.
	 */
	public void startQRCodeActivity(int numberMode, String name, String baseVMRUrl, String videoConferenceHostPin, String note) {
		Intent i = new Intent(currentActivity, VideoQRCodeScanActivity.class);
		i.putExtra("confName", name);
		i.putExtra("videoConferenceURI", baseVMRUrl);
		i.putExtra("videoConferenceHostPin", videoConferenceHostPin);
		if (note != null) {
			i.putExtra("note", note);
		}
		currentActivity.startActivityForResult(i, numberMode);
	}

	/**
	 * Non-cancelable confirmation. The positive button opens webexURL with ACTION_VIEW through the
	 * given context, so whichever app handles that URI takes over. The negative button only
	 * dismisses.
	 */
	public void showWebexDialog(final Context context, String name, final String webexURL) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		AlertDialog alertdialog = builder.create();
		alertdialog.setCancelable(false);
		alertdialog.setTitle(context.getString(R.string.StartWebexDialogTitle)); 
		alertdialog.setMessage(context.getString(R.string.StartWebexDialogMessage, name));
		
		alertdialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.StartWebexButtonText), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(webexURL));
				context.startActivity(intent);
				dialog.dismiss();
			}
		});
		
		alertdialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.CancelButtonText), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
		alertdialog.show();
	}

	/**
	 * Builds the same audio bundle as the dialogs but adds no "call" key and shows no
	 * confirmation. The caller's callback flag is passed through to startConferenceWithIntent.
	 */
	public void joinCallByAutoJoin(String meetingCode, String number, String conferenceName, boolean leader, boolean callback) {
		final Bundle bundle = new Bundle();
		bundle.putBoolean("leader", leader);
		bundle.putBoolean("callback", callback);
		bundle.putString("meetingCode", meetingCode);
		bundle.putString("number", number);
		bundle.putString("confName", conferenceName);
		startConferenceWithIntent(bundle);
	}

	/**
	 * Platform AlertDialog version of the join dialog. It is non-cancelable, so one of its buttons
	 * must be pressed. The positive path saves a favourite for non-leaders, confirms, then starts
	 * the conference and finishes currentActivity. The neutral callback button exists only when
	 * shouldShowCallbackButton is true and sets call to false explicitly.
	 */
	public void createAlertDialogJoinCall(final String name, final String number, final String meetingCode, final Context context, final String messageText, final String dialogTitle, final String joinText, final boolean leader, final boolean shouldShowCallbackButton, final boolean shouldShowJoinCallButton) {
		VLog.d(TAG,"crateAlertDialogJoinCall. positiveButtonText: "+joinText);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final AlertDialog alertdialog = builder.create();
		alertdialog.setCancelable(false);
		alertdialog.setMessage(messageText);
		alertdialog.setTitle(dialogTitle);
		alertdialog.setButton(AlertDialog.BUTTON_POSITIVE, joinText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				try {
					AppMVC.getInstance().getConferenceView(currentActivity);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bundle bundle = new Bundle();
				bundle.putBoolean("leader", leader);
				bundle.putBoolean("callback", false);
				bundle.putString("meetingCode", meetingCode);
				bundle.putString("number", number);
				bundle.putString("confName", name);
				if(!leader){
					callsMVC.saveFav(null,name == null ? "" : name, number, meetingCode, "");
				}
				new AlertDialog.Builder(context).setMessage(currentActivity.getString(R.string.joinConferenceDialogMessage)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						bundle.putBoolean("call", true);
						startConferenceWithIntent(bundle);
						// The conference is started from currentActivity before it is finished, so
						// the launch uses a live Activity.
						currentActivity.finish();
						arg0.dismiss();
					}
				}).create().show();
			}
		});
		
		alertdialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
		if (shouldShowCallbackButton) {
			alertdialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.RequestCallbackButtonText), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {		
					
					try {
						AppMVC.getInstance().getConferenceView(currentActivity);
					} catch(Exception e){
						e.printStackTrace();
					}
					try {
						final Bundle bundle = new Bundle();
						bundle.putBoolean("leader", leader);
						bundle.putBoolean("callback", true);
						bundle.putString("meetingCode", meetingCode);
						bundle.putString("number", number);
						bundle.putString("confName", name);
						bundle.putBoolean("call", false);

						dialog.dismiss();
						startConferenceWithIntent(bundle);
					} catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		}
		alertdialog.show();
	}
	
	/**
	 * Same flow as createAlertDialogJoinCall. The differences are that the favourite is saved with
	 * type "audio" and positiveButtonText labels the join button.
	 */
	public void createAlertDialogJoinAudioCall(final String name, final String number, final String meetingCode, final Context aContext
			, final String messageText, final String dialogTitle, final String positiveButtonText, final boolean leader
			, final boolean shouldShowCallbackButton, final boolean shouldShowJoinCallButton) {
		
		VLog.d(TAG,"crateAlertDialogJoinCall. positiveButtonText: "+positiveButtonText);
		AlertDialog.Builder builder = new AlertDialog.Builder(aContext);
		final AlertDialog alertdialog = builder.create();
		alertdialog.setCancelable(false);
		alertdialog.setMessage(messageText);
		alertdialog.setTitle(dialogTitle);
		alertdialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				try {
					AppMVC.getInstance().getConferenceView(currentActivity);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				final Bundle bundle = new Bundle();
				bundle.putBoolean("leader", leader);
				bundle.putBoolean("callback", false);
				bundle.putString("meetingCode", meetingCode);
				bundle.putString("number", number);
				bundle.putString("confName", name);
				if(!leader){
					callsMVC.saveFav(null,name == null ? "" : name, number, meetingCode, "audio");
				}
				
				new AlertDialog.Builder(aContext).setMessage(currentActivity.getString(R.string.joinConferenceDialogMessage)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						bundle.putBoolean("call", true);
						startConferenceWithIntent(bundle);
						currentActivity.finish();
						arg0.dismiss();
					}
				}).create().show();
			}	
		});
		
		alertdialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
		if (shouldShowCallbackButton) {
			alertdialog.setButton(AlertDialog.BUTTON_NEUTRAL, aContext.getString(R.string.RequestCallbackButtonText), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {						
					try {
						AppMVC.getInstance().getConferenceView(currentActivity);
					} catch(Exception e){
						e.printStackTrace();
					}
					try {
						final Bundle bundle = new Bundle();
						bundle.putBoolean("leader", leader);
						bundle.putBoolean("callback", true);
						bundle.putString("meetingCode", meetingCode);
						bundle.putString("number", number);
						bundle.putString("confName", name);
						bundle.putBoolean("call", false);
						dialog.dismiss();
						startConferenceWithIntent(bundle);
					} catch(Exception e){
						e.printStackTrace();
					}
				}
			});
		}
		alertdialog.show();
	}
	
	/**
	 * Joins someone else's room: isLeader is false, the host pin is "", and the mic flag, dial-out
	 * URI and note are passed through.
	 */
	public void startVideoMeetingForOtherUser(Context context, String name, String baseUrl, boolean muteMic, String dialOutURI, String note) {
		startVideoConference(name, false, baseUrl, "", muteMic, dialOutURI, note);
	}
	
	/**
	 * Sorts the input in order. A URL matching matchSelbenexURL is joined directly with the typed
	 * pin. A VC URL, "sip:" prefix or SIP URI joins the user's own room with its host pin, mic
	 * muted, dialling out to the input. A valid base VMR name gets getVmrDomain appended. Anything
	 * else shows the invalid dialog and returns without saving. Leader is true whenever a
	 * non-empty pin was typed.
	 */
	public void startJoinVideoMeeting(Context context, String input, String pin, String favouriteName) {
		// Any non-empty favourite name means a favourite is saved after a successful
		// classification.
		boolean addToFav = !favouriteName.equals("");
		favouriteName = ((favouriteName == null) ? "" : favouriteName);
		
		RegisterView registerView = AppMVC.getInstance().getRegisterView(currentActivity);
		
		if (CallsMVC.matchSelbenexURL(input)) {
			startVideoConference("My Meeting", (pin != null && pin.length() > 0) ? true : false, input, pin, false, null, null);
		} else if(callsMVC.matchVCURL(input) || input.startsWith("sip:") || callsMVC.matchSipURI(input)) {
			VGEAccountBean accountData = AppMVC.getInstance().getRegisterView(currentActivity).getRegisterMVC().getVGEAccountData();
			String vmrUri = accountData.getVideoVMRUrl();
			String vmrPin = accountData.getVideoHostPin();
			startVideoConference("My Meeting", (pin != null && pin.length() > 0) ? true : false, vmrUri, vmrPin, true, input, null);
		} else if (callsMVC.isValidBaseVMR(input)) {
			// The saved favourite below uses this extended value, so it stores the full address.
			// Example: input "room1" with domain D is saved as "room1"+D.
			input = input + registerView.getRegisterMVC().getVmrDomain();
			startVideoConference("My Meeting", (pin != null && pin.length() > 0) ? true : false, input, pin, false, null, null);
		} else {
			showInvalidJoinVideoMeetingDialog(context);
			return;
		}
		
		// The favourite is written after whichever joining branch ran, using the final value of
		// input and the typed pin.
		if (addToFav) {
			callsMVC.saveFav(null, favouriteName == null ? "" : favouriteName, input, pin, "video");
		}
	}
	
	/**
	 * Cancelable OK-only dialog. Both Back and OK simply close it; nothing else is retried.
	 */
	private void showInvalidJoinVideoMeetingDialog(Context context) {
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setCancelable(true);
		alertDialog.setTitle(R.string.JoinVideoInvalidDialogTitle); 
		alertDialog.setMessage(context.getString(R.string.JoinVideoInvalidDialogMsg));
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.OKButtonText), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * A null or empty name becomes "My Meeting". disableMediaInitially, dialOutURI and note are
	 * added only when set, so the receiver sees absent keys rather than false or null values. The
	 * bundle is stored in AppMVC before the start checks, so it is kept even when the network or
	 * call-in-progress gate blocks the launch.
	 */
	public void startVideoConference(String name, boolean isLeader, String baseVMRUrl, String videoConferenceHostPin, boolean muteMic, String dialOutURI, String note) {
		Bundle bundle = new Bundle();
		bundle.putString("confName", ((name == null || name.length() == 0) ? "My Meeting" : name));
		bundle.putBoolean("leader", isLeader);
		bundle.putBoolean("videocall", true);
		bundle.putString("videoConferenceURI", baseVMRUrl);
		bundle.putString("videoConferenceHostPin", videoConferenceHostPin);
		if (muteMic) {
			bundle.putBoolean("disableMediaInitially", muteMic);
		}
		if (dialOutURI != null) {
			bundle.putString("dialOutURI", dialOutURI);
		}
		if (note != null) {
			bundle.putString("note", note);
		}
		AppMVC.getInstance().setMeetingBundle(bundle);
		startConferenceWithIntent(bundle);
	}
	
	/**
	 * Builds a tel: URI in which each comma is a dialler pause. Example: dial-in "123", code
	 * "456", pin "789" gives "tel:123,,,456#,,,,,,789#": dial, wait, send the code, wait longer,
	 * send the host pin. Utils.openURL hands the URI to the system rather than to
	 * ConferenceActivity.
	 */
	public void dialVideoAudioOnlyConference(Context context) {
		VGEAccountBean accountData = AppMVC.getInstance().getRegisterView(currentActivity).getRegisterMVC().getVGEAccountData();
		String audioDialIn = accountData.getVideoDialInNumber();
		String audioConferenceCode = accountData.getVideoMeetingCode();
		String numberWithPauses = "tel:" + audioDialIn + ",,," + audioConferenceCode;
		String pin = accountData.getVideoHostPin();
		
		Utils.openURL(context, numberWithPauses + "#,,,,,," + pin + "#");
	}
	/**
	 * Cancelable, with only an OK button. OK dismisses, then dials the account's video room by
	 * phone using the same context.
	 */
	public void showAlertDialogJoinVideoCallByAudio(final Context aContext) {
		AlertDialog.Builder builder = new AlertDialog.Builder( aContext);
		
		builder.setTitle(aContext.getString(R.string.ConferenceByAudioDialogTitle));
		builder.setMessage(currentActivity.getString(R.string.JoinVideoConferenceByAudioDialogMessage));	
		builder.setCancelable(true);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
				dialVideoAudioOnlyConference(aContext);
			}
		});
		
		final AlertDialog alertdialog = builder.create();
		alertdialog.show();
	}
	
	public String getScheduleMeetingBaseUrlVideo() {
		return callsMVC.getScheduleMeetingBaseUrlVideo();
	}
	
	/**
	 * These listener fields are created before the constructor body runs. They read
	 * currentActivity only at click time, so they follow later setCurrentActivity calls.
	 */
	View.OnClickListener videoMeetingClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			createVideoMeetingButtonDialog(currentActivity);
		}
	};
	View.OnClickListener audioMeetingClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			createAudioMeetingButtonDialog(currentActivity);
		}
	};
	
	/**
	 * Audio meeting menu. The dialog is shown first, then each button is labelled and wired. The
	 * account is read once, when the dialog opens, and the start and callback buttons use that
	 * snapshot. Every action dismisses the dialog first; join, start and callback then show an
	 * in-progress alert instead of proceeding while a call runs.
	 */
	public void createAudioMeetingButtonDialog(final Context aContext) {
		LayoutInflater li = LayoutInflater.from(aContext);
		View layoutView = li.inflate(R.layout.audio_meeting_dialog_layout,null);
		final AlertDialog dialog = new AlertDialog.Builder(aContext, AlertDialog.THEME_HOLO_LIGHT).create();
		dialog.setView(layoutView);
		dialog.show();
		
		VGEAccountBean tempAccount = null;
		
		TextView headerText = (TextView) layoutView.findViewById(R.id.tv_audioMeetingDialogHeaderText);
		Button scheduleMeetingButton = (Button) layoutView.findViewById(R.id.b_audioMeetingDialogScheduleNewMeeting);
		Button joinMeetingButton = (Button) layoutView.findViewById(R.id.b_audioMeetingDialogJoinAudioMeeting);
		Button startOwnMeetingButton = (Button) layoutView.findViewById(R.id.b_audioMeetingDialogStartOwnMeeting);
		Button requestCallbackButton = (Button) layoutView.findViewById(R.id.b_audioMeetingDialogRequestCallBack);
		Button cancelButton = (Button) layoutView.findViewById(R.id.b_audioMeetingDialogCancel);
		
		headerText.setText(currentActivity.getResources().getString(R.string.ScheduleAudioButtonText));
		
		try {
			tempAccount = AppMVC.getInstance().getRegisterView(currentActivity).getRegisterMVC().getVGEAccountData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		final VGEAccountBean finalAccount = tempAccount;
		
		scheduleMeetingButton.setText(currentActivity.getResources().getString(R.string.ScheduleNewButtonText));
		scheduleMeetingButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the calendar editor first, then dismisses the menu.
				addAudioEventInCalendar();
				dialog.dismiss();
			}
		});
		
		joinMeetingButton.setText(currentActivity.getResources().getString(R.string.JoinACallTabButton));
		joinMeetingButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				boolean isCallInProgress = AppMVC.getInstance().getConferenceView(currentActivity).mvc.isCallInProgress();
				if (isCallInProgress) {
					Utils.showOkDialog(currentActivity, currentActivity.getString(R.string.AlertCallInProgressJoinTitle),
							currentActivity.getString(R.string.AlertCallInProgressJoinMessage), "OK");
				} else {
					Intent i = new Intent(v.getContext(), JoinMeetingActivity.class);
					aContext.startActivity(i);
				}				
			}
		});
		
		startOwnMeetingButton.setText(currentActivity.getResources().getString(R.string.StartOwnMeeting));
		startOwnMeetingButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				boolean isCallInProgress = AppMVC.getInstance().getConferenceView(currentActivity).mvc.isCallInProgress();
				if (isCallInProgress) {
					Utils.showOkDialog(currentActivity, currentActivity.getString(R.string.AlertCallInProgressJoinTitle),
							currentActivity.getString(R.string.AlertCallInProgressStartMessage), "OK");
				} else {
					// Starts the user's own audio conference by dialling, after a confirmation
					// dialog. Only OK adds call=true before the start.
					final Bundle bundle = new Bundle();
					bundle.putBoolean("callback", false);
					bundle.putString("meetingCode", finalAccount.getConferenceCode());
					bundle.putString("number", finalAccount.getDialInNumber());
					bundle.putString("confName", "My Meeting");
					new AlertDialog.Builder(aContext).setTitle(currentActivity.getString(R.string.ConferenceByAudioDialogTitle)).setMessage(currentActivity.getString(R.string.joinConferenceDialogMessage)).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							bundle.putBoolean("call", true);
							startConferenceWithIntent(bundle);						
						}
					}).create().show();
				}
			}
			
		});
		
		requestCallbackButton.setText(currentActivity.getResources().getString(R.string.RequestCallbackButtonText));
		requestCallbackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				boolean isCallInProgress = AppMVC.getInstance().getConferenceView(currentActivity).mvc.isCallInProgress();
				if (isCallInProgress) {
					Utils.showOkDialog(currentActivity, currentActivity.getString(R.string.AlertCallInProgressJoinTitle),
							currentActivity.getString(R.string.AlertCallInProgressStartMessage), "OK");
				} else {
					// Callback start: no confirmation and no "call" key, unlike the dial path
					// above.
					Bundle bundle = new Bundle();
					bundle.putBoolean("callback", true);
					bundle.putString("meetingCode", finalAccount.getConferenceCode());
					bundle.putString("number", finalAccount.getDialInNumber());
					bundle.putString("confName", "My Meeting");
					startConferenceWithIntent(bundle);
				}
			}
		});
		
		cancelButton.setText(currentActivity.getResources().getString(R.string.CancelButtonText));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});
	}
	
	/**
	 * Video meeting menu with six actions: schedule, join, join by audio only, start own room,
	 * scan a QR code and cancel. It follows the audio menu's pattern, with an account snapshot
	 * taken at open time and a call-in-progress check before any join or start.
	 */
	public void createVideoMeetingButtonDialog (final Context aContext) {
		LayoutInflater li = LayoutInflater.from(aContext);
		View layoutView = li.inflate(R.layout.video_meeting_dialog_layout,null);
		final AlertDialog dialog = new AlertDialog.Builder(aContext, AlertDialog.THEME_HOLO_LIGHT).create();
		dialog.setView(layoutView);
		dialog.show();
		
		VGEAccountBean tempAccount = null;
		
		try {
			tempAccount = AppMVC.getInstance().getRegisterView(currentActivity).getRegisterMVC().getVGEAccountData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		final VGEAccountBean finalAccount = tempAccount;
		
		TextView headerText = (TextView) layoutView.findViewById(R.id.tv_videoMeetingDialogHeaderText);
		Button scheduleMeetingButton = (Button) layoutView.findViewById(R.id.b_videoMeetingDialogScheduleNewMeeting);
		Button joinMeetingButton = (Button) layoutView.findViewById(R.id.b_videoMeetingDialogJoinVideoMeeting);
		Button joinWithAudioButton = (Button) layoutView.findViewById(R.id.b_videoMeetingDialogJoinWithAudioOnly);
		Button startOwnMeetingButton = (Button) layoutView.findViewById(R.id.b_videoMeetingDialogStartOwnMeeting);
		Button scanQRCodeButton = (Button) layoutView.findViewById(R.id.b_videoMeetingDialogScanQRCode);
		Button cancelButton = (Button) layoutView.findViewById(R.id.b_videoMeetingDialogCancel);
		
		headerText.setText(currentActivity.getResources().getString(R.string.ScheduleVideoButtonText));
		
		scheduleMeetingButton.setText(currentActivity.getResources().getString(R.string.ScheduleNewButtonText));
		scheduleMeetingButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addVideoEventInCalendar();
				dialog.dismiss();
			}
		});
		
		joinMeetingButton.setText(currentActivity.getResources().getString(R.string.JoinVideoMeetingButtonText));
		joinMeetingButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				boolean isCallInProgress = AppMVC.getInstance().getConferenceView(currentActivity).mvc.isCallInProgress();
				if (isCallInProgress) {
					Utils.showOkDialog(currentActivity, currentActivity.getString(R.string.AlertCallInProgressJoinTitle),
							currentActivity.getString(R.string.AlertCallInProgressJoinMessage), "OK");
				} else {
					Intent i = new Intent(v.getContext(), JoinVideoMeetingActivity.class);
					aContext.startActivity(i);
				}				
			}
		});
		
		joinWithAudioButton.setText(currentActivity.getResources().getString(R.string.JoinVideoWithAudioOnlyButtonText));
		joinWithAudioButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				boolean isCallInProgress = AppMVC.getInstance().getConferenceView(currentActivity).mvc.isCallInProgress();
				if (isCallInProgress) {
					Utils.showOkDialog(currentActivity, currentActivity.getString(R.string.AlertCallInProgressJoinTitle),
							currentActivity.getString(R.string.AlertCallInProgressStartMessage), "OK");
				} else {
					// Audio-only joining goes through a confirmation dialog that ends in a phone
					// dial, not ConferenceActivity.
					showAlertDialogJoinVideoCallByAudio(aContext);
				}
			}
		});
		
		startOwnMeetingButton.setText(currentActivity.getResources().getString(R.string.StartOwnVideoMeetingButtonText));
		startOwnMeetingButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				boolean isCallInProgress = AppMVC.getInstance().getConferenceView(currentActivity).mvc.isCallInProgress();
				if (isCallInProgress) {
					Utils.showOkDialog(currentActivity, currentActivity.getString(R.string.AlertCallInProgressJoinTitle),
							currentActivity.getString(R.string.AlertCallInProgressStartMessage), "OK");
				} else {
					// Starts the user's own room as leader, with its host pin and microphone
					// enabled.
					startVideoConference("My Meeting", true, finalAccount.getVideoVMRUrl(), finalAccount.getVideoHostPin(), false, null, null);
				}
			}
		});
		
		scanQRCodeButton.setText(currentActivity.getResources().getString(R.string.VideoMeetingDialogScanQRButtonText));
		scanQRCodeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				boolean isCallInProgress = AppMVC.getInstance().getConferenceView(currentActivity).mvc.isCallInProgress();
				if (isCallInProgress) {
					Utils.showOkDialog(currentActivity, currentActivity.getString(R.string.AlertCallInProgressJoinTitle),
							currentActivity.getString(R.string.AlertCallInProgressStartMessage), "OK");
				} else {
					startQRCodeActivity(1, "My Meeting", finalAccount.getVideoVMRUrl(), finalAccount.getVideoHostPin(), null);
				}
				
			}
		});
		
		cancelButton.setText(currentActivity.getResources().getString(R.string.CancelButtonText));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
	}
	
	/**
	 * Builds a video calendar invite for the user's room. subject is "Join: " plus the room
	 * address. The address is URL-encoded for the browser link and used raw for the SIP and app
	 * entries. The dial-in number is chosen to match the account's country. The phone link is
	 * "tel:"+dialIn+",,"+meeting code+"#".
	 */
	private void addVideoEventInCalendar(){
		String subject = "";
		String urlEncoded = "";
		String sipAddress = "";
		String joinByPhone = "";
		String countryCode = "";
		
		VGEAccountBean accountData = AppMVC.getInstance().getRegisterView(currentActivity).getRegisterMVC().getVGEAccountData();
		subject = "Join: "+accountData.getVideoVMRUrl();
		
		try {
			// UTF-8 is a charset every Java platform must support, so this catch is not expected
			// to run. If it did, urlEncoded would stay "".
			urlEncoded = URLEncoder.encode(accountData.getVideoVMRUrl(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		sipAddress = accountData.getVideoVMRUrl();
		
		String dialIn = getDialInNumber(accountData.getVideoDINList());
		countryCode = getCountryCode();
		joinByPhone = "tel:"+dialIn+",,"+accountData.getVideoMeetingCode()+"#";
		
		// There are twelve %s placeholders, filled in argument order: sender name, invite line,
		// base URL, encoded address, the raw address three times, meeting code, country, dial-in,
		// phone link and meeting code again.
		final String description = String.format("%s%s\n\nJoin using your Internet browser\nClick the following link and enter your name:\nhttps://%s/?act=join&na=My+Meeting&di=%s\n\nJoin using a standard Video Endpoint\nEnter the following address into the video system:\n%s\n\nJoin using Microsoft Skype for Business, Lync or Cisco Jabber\n1. Use the following link sip:%s\n2. Click the video icon in the chat window to launch your video into the meeting\n\nJoin using Vodafone Meet Anywhere App (links to download below)\nEnter the following Virtual Meeting Room address into the App interface:\n%s\n\nJoin via Phone only\nDial access phone number below and when prompted enter Meeting ID: %s\n%s Access Number: %s        %s\nFor international numbers check here: https://join.vmavideo.com/dialin.html\n\nPlease note that if you are a Cisco powered Vodafone One Net Enterprise (VONE) customer then you can also access the service using a simple short code from your Vodafone mobile, fixed telephone or video endpoint. Contact your company administrator for your company short code. Once you\u2019ve entered the short code you will be prompted to enter your Meeting ID: %s\n \n* Download Vodafone Meet Anywhere App here:\nhttps://itunes.apple.com/se/app/vodafone-meet-anywhere/id468738757?l=en&mt=8\nhttps://play.google.com/store/apps/details?id=com.vellenia.vge\n \nVodafone Meet Anywhere", 
				accountData.getVideoUserName(),
				" has invited you to join a Video Meeting via Vodafone Meet Anywhere.",
				getScheduleMeetingBaseUrlVideo(),
				urlEncoded,
				sipAddress,
				sipAddress,
				sipAddress,
				accountData.getVideoMeetingCode(),
				countryCode,
				dialIn,
				joinByPhone,
				accountData.getVideoMeetingCode());
		// Unlike the audio invite, the first argument here is the subject line rather than a
		// location string.
		meetingActivity.startActivityForAddEvent(subject, description);
	}
	
	private String getCountryCode(){
		// Reads the account's video locale from the register view.
		String locale = AppMVC.getInstance().getRegisterView(currentActivity).getRegisterMVC().getVGEAccountData().getVideoLocale();
		// Keeps everything from index 3, so a five-character locale such as "en_gb" gives "gb",
		// then "GB", then "UK". A locale shorter than three characters throws, and one of exactly
		// three gives "".
		String dialinLocale = locale.substring(3);
		dialinLocale = dialinLocale.toUpperCase();
		// GB is rewritten to UK so it compares equal to DIN locales normalised the same way in
		// getDialInNumber.
		if(dialinLocale.equals("GB")){
			dialinLocale = "UK";
		}
		return dialinLocale;
	}
	
	/**
	 * Scans the DIN list in order and returns the first number whose locale, normalised like
	 * getCountryCode (from index 3, upper case, GB to UK), equals the account's country. Duplicate
	 * matches resolve to the first one. No match, or an empty list, returns "".
	 */
	private String getDialInNumber(List<DINBean> dins) {
		String dialinLocale = getCountryCode();
		String number = "";
		for (int i = 0; i < dins.size(); i++) {
			DINBean videoDIN = dins.get(i);
			String locale = videoDIN.getLocale();
			locale = locale.substring(3);
			locale = locale.toUpperCase();
			if(locale.equals("GB")){
				locale = "UK";
			}
			// Example: account locale "en_GB" gives "UK", so a DIN with locale "en_gb" matches and
			// its number is returned.
			if (locale.equals(dialinLocale)) {
				number = videoDIN.getNumber();
				break;
			}
		}
		return number; 
	}
}
