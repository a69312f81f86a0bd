/*
 * Shows the registered video and audio account data and lets the user change the host PIN, the
 * display-name setting, the stream layout, the video dial-in number and auto-join, choose
 * calendars, sign in or out of Microsoft and log out. All drawing goes through showAccountData,
 * which rereads the model, so each action only changes the model and then redraws. The PIN and
 * display-name changes show the progress dialog and end in one of the public on... callbacks,
 * which close it through showResultDialog. The activity is handed to the register view in onResume
 * and taken back in onPause.
 */
package com.vellenia.vge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvenix.mvc.MicrosoftCalendarMVC;
import com.lanvenix.mvc.RegisterMVC;
import com.vellenia.vge.bean.DINBean;
import com.vellenia.vge.bean.VGEAccountBean;

/**
 * Account details (MainTab tab 2, or on its own after a login): the video and audio account data,
 * host PIN, display-name and stream layout settings, the video dial-in numbers, auto-join,
 * calendars, Microsoft sign-in, password change and log out.
 */
public class VGEAccountDetailsActivity extends VGEParentActivity {

	/**
	 * Target of the change requests and of showMain, and the source of mRegisterMVC.
	 */
	RegisterView view;
	private RegisterMVC mRegisterMVC;
	/**
	 * Shared by the host PIN and display-name actions; it can't be cancelled, so it stays until
	 * showResultDialog dismisses it.
	 */
	private ProgressDialog mProgressBar;
	/**
	 * How the screen was opened; onBackPressed uses it to decide whether back leads to the main
	 * tab.
	 */
	private int screenCallType;

	// RegisterView runs this on the thread that reports the update, so it posts to the UI thread.
	private final IAccessListUpdatedCallBack accessListUpdatedCallBack = () -> runOnUiThread(this::showAccountData);

	/**
	 * A signed-in user is signed out; anyone else goes through the interactive token flow. Both
	 * paths redraw, so the button text follows the new state, and only a failed sign-in adds a
	 * dialog.
	 */
	private final View.OnClickListener microsoftButtonListener = v -> {
		MicrosoftCalendarMVC microsoftCalendarMVC = AppMVC.getInstance().getMicrosoftCalendarMVC();
		if (microsoftCalendarMVC.isUserLoggedInToMSAcc()) {
			microsoftCalendarMVC.logOutFromMSAcc(this::showAccountData);
		} else {
			microsoftCalendarMVC.acquireTokenInteractively(this, isLoginSuccessful -> {
				showAccountData();
				if (!isLoginSuccessful) {
					showResultDialog(R.string.AccountMicrosoftSignInFailedMsg);
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vge_account_details_layout);

		view = AppMVC.getInstance().getRegisterView(this);
		mRegisterMVC = view.getRegisterMVC();
		// Falls back to the default type when the intent has no extra, so back then behaves
		// normally.
		screenCallType = getIntent().getIntExtra(Constant.PROFILE_SCREEN_CALL_STR, Constant.PROFILE_SCREEN_DEFAULT_TYPE);

		// The parent is null when this activity is not hosted in a tab.
		TabActivity parent = (TabActivity) getParent();
		if (parent != null) {
			parent.getActionBar().show();
		}

		mProgressBar = new ProgressDialog(this);
		mProgressBar.setCancelable(false);
		mProgressBar.setTitle("Please wait...");

		// Sends the PIN text as typed; the progress dialog stays up until onPinChangeSuccessful or
		// onPinChangeFailed.
		findViewById(R.id.accountVideoHostPinButton).setOnClickListener(v -> {
			mProgressBar.show();
			view.changeVideoHostPin(((EditText) findViewById(R.id.accountVideoHostPin)).getText().toString());
		});
		// The checkbox has already flipped when the click arrives, so isChecked() is the requested
		// new value.
		findViewById(R.id.accountVideoDisplayName).setOnClickListener(v -> {
			mProgressBar.show();
			view.changeDisplayNameSetting(((CheckBox) v).isChecked());
		});
		// Passes the current layout so the selection screen starts from it; the new value shows
		// when onResume redraws.
		findViewById(R.id.accountVideoLayoutButton).setOnClickListener(v ->
				view.showVideoStreamLayoutSelectionScreen(mRegisterMVC.getVGEAccountData().getVideoLayoutSetting()));
		findViewById(R.id.accountChangePasswordButton).setOnClickListener(v -> {
			Intent intent = new Intent(this, ResetPasswordActivity.class);
			intent.putExtra(Constant.RESET_PASSWORD_ORIGIN, Constant.RESET_PASSWORD_ORIGIN_PROFILE);
			startActivity(intent);
		});
		// Saved at once, with no progress dialog and no result callback.
		findViewById(R.id.accountAutoJoinCalls).setOnClickListener(v -> mRegisterMVC.setAutoJoinCalls(((CheckBox) v).isChecked()));
		findViewById(R.id.accountChooseCalendarsButton).setOnClickListener(v -> startActivity(new Intent(this, ChooseCalendarActivity.class)));
		Button microsoftButton = (Button) findViewById(R.id.accountMicrosoftButton);
		microsoftButton.setOnClickListener(microsoftButtonListener);
		// Hidden when Microsoft login is off in Constant; the listener stays attached either way.
		microsoftButton.setVisibility(Constant.IS_MICROSOFT_LOGIN_ENABLED ? View.VISIBLE : View.GONE);
		// Log out needs confirming; Cancel passes a null listener, which only closes the dialog.
		findViewById(R.id.accountLogOutButton).setOnClickListener(v -> new AlertDialog.Builder(this)
				.setTitle(R.string.ResetAppConfirmDialogTitle)
				.setMessage(R.string.ResetAppConfirmDialogMessage)
				.setPositiveButton(R.string.OKButtonText, (dialog, which) -> logOut())
				.setNegativeButton(R.string.CancelButtonText, null)
				.show());

		// Dial-in numbers are fetched only for a video account; the callback redraws once they
		// arrive.
		if (mRegisterMVC.isVideoRegistered()) {
			view.updateVideoAccessNumberList(accessListUpdatedCallBack);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while in front, so results never reach an instance that is going away.
		view.setAccountActivity(this);
		// Marks the account tab as current and rebuilds the options menu for it.
		AppMVCUtils.setCurrentSelectedTab(AppMVCUtils.tabAccountTag);
		invalidateOptionsMenu();
		// Settings changed on other screens (stream layout, calendars) show on return.
		showAccountData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes the registration made in onResume.
		view.setAccountActivity(null);
	}

	@Override
	public void onBackPressed() {
		// Opened by a login, the screen leads on to the meetings tab rather than back to the login.
		if (screenCallType == Constant.PROFILE_SCREEN_CALL_BY_VIDEO_LOGIN || screenCallType == Constant.PROFILE_SCREEN_CALL_BY_AUDIO_LOGIN) {
			view.showMain(false, false);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Rereads the model and rewrites every field, so it can run after any change or callback. A
	 * section whose account is missing is hidden, and its rows are left as they were.
	 */
	private void showAccountData() {
		VGEAccountBean data = mRegisterMVC.getVGEAccountData();
		boolean isVideo = mRegisterMVC.isVideoRegistered();
		// hasVGEAccount stands for the audio account here; the two flags are independent, so both
		// sections, one of them or neither can show.
		boolean isAudio = mRegisterMVC.hasVGEAccount();
		findViewById(R.id.accountVideoSection).setVisibility(isVideo ? View.VISIBLE : View.GONE);
		findViewById(R.id.accountAudioSection).setVisibility(isAudio ? View.VISIBLE : View.GONE);
		if (isVideo) {
			setRow(R.id.accountVideoUserName, R.string.AccountName, data.getVideoUserName());
			setRow(R.id.accountVideoEmail, R.string.AccountEmail, data.getVideoEmailStr());
			setRow(R.id.accountVideoVmrUrl, R.string.AccountVideoVmrUrl, data.getVideoVMRUrl());
			setRow(R.id.accountVideoMeetingCode, R.string.AccountVideoMeetingCode, data.getVideoMeetingCode());
			setRow(R.id.accountVideoLayout, R.string.AccountVideoLayout, data.getVideoLayoutSetting());
			((EditText) findViewById(R.id.accountVideoHostPin)).setText(data.getVideoHostPin());
			((CheckBox) findViewById(R.id.accountVideoDisplayName)).setChecked(data.getVideoDisplayNameSetting());
			// Rebuilt on each redraw, so the default marker follows the stored number.
			showVideoDialInNumbers(data);
		}
		if (isAudio) {
			setRow(R.id.accountAudioName, R.string.AccountName, data.getName());
			setRow(R.id.accountAudioEmail, R.string.AccountEmail, data.getEmail());
			setRow(R.id.accountAudioOwnerNumber, R.string.AccountOwnerNumber, data.getOwnerNumber());
			setRow(R.id.accountAudioPin, R.string.AccountPin, data.getPin());
			setRow(R.id.accountAudioConferenceCode, R.string.AccountConferenceCode, data.getConferenceCode());
			setRow(R.id.accountAudioDialInNumber, R.string.AccountDialInNumber, data.getDialInNumber());
		}
		((CheckBox) findViewById(R.id.accountAutoJoinCalls)).setChecked(mRegisterMVC.isAutoJoinCallsEnabled());
		((Button) findViewById(R.id.accountMicrosoftButton)).setText(AppMVC.getInstance().getMicrosoftCalendarMVC().isUserLoggedInToMSAcc()
				? R.string.AccountMicrosoftSignOutButton : R.string.AccountMicrosoftSignInButton);
	}

	/**
	 * One row per video dial-in number; tapping a row makes it the account's video dial-in number.
	 */
	private void showVideoDialInNumbers(VGEAccountBean data) {
		LinearLayout list = (LinearLayout) findViewById(R.id.accountVideoDialInNumbers);
		// Cleared first; otherwise each redraw would append a second copy of every row.
		list.removeAllViews();
		for (DINBean din : data.getVideoDINList()) {
			TextView row = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, list, false);
			// Rows are matched by number only, and a row with a null number is never the default.
			// For example, with "+1 212 555 0300" stored, only that row gets the default format.
			boolean isDefault = din.getNumber() != null && din.getNumber().equals(data.getVideoDialInNumber());
			row.setText(getString(isDefault ? R.string.AccountVideoDialInNumberDefault : R.string.AccountVideoDialInNumber,
					orEmpty(din.getCountryCode()), orEmpty(din.getNumber())));
			// Stores this row's number, even a null one, and redraws, which moves the default
			// marker to this row.
			row.setOnClickListener(v -> {
				mRegisterMVC.setVidDialingNumber(din.getNumber());
				showAccountData();
			});
			list.addView(row);
		}
	}

	/**
	 * formatId must take one string argument; a null value fills it with an empty string instead
	 * of "null".
	 */
	private void setRow(int viewId, int formatId, String value) {
		((TextView) findViewById(viewId)).setText(getString(formatId, orEmpty(value)));
	}

	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Same reset as the profile screen: any call is ended, then the registered accounts are reset.
	 */
	private void logOut() {
		if (AppMVC.getInstance().getConferenceView(this).mvc.isCallInProgress()) {
			AppMVC.getInstance().getConferenceView(this).mvc.endCall();
		}
		mRegisterMVC.resetApp(mRegisterMVC.hasVGEAccount(), mRegisterMVC.isVideoRegistered());

		Intent returnIntent = new Intent();
		returnIntent.putExtra("ACTION", "reset");
		// The result code RESET_APP and the ACTION extra "reset" reach the activity that started
		// this one, if it asked for a result.
		setResult(AppMVCUtils.RESET_APP, returnIntent);
		finish();
	}

	private void showResultDialog(int messageId) {
		// Only the PIN and display-name paths show the progress dialog, so on the Microsoft
		// failure path it is already hidden.
		if (mProgressBar.isShowing()) {
			mProgressBar.dismiss();
		}
		// Redraws before the dialog so the fields match the model as it stands after the request.
		showAccountData();
		new AlertDialog.Builder(this).setMessage(messageId).setPositiveButton(R.string.OKButtonText, null).show();
	}

	/**
	 * Each result callback only picks the message; showResultDialog closes the progress dialog and
	 * redraws.
	 */
	public void onPinChangeSuccessful() {
		showResultDialog(R.string.VideoHostPinChangeSuccessfulMsg);
	}

	public void onPinChangeFailed() {
		showResultDialog(R.string.VideoHostPinChangeFailedMsg);
	}

	public void onDisplayNameSettingChangeSuccessful() {
		showResultDialog(R.string.VideoDisplayNameSettingChangeSuccessfulMsg);
	}

	public void onDisplayNameSettingChangeFailed() {
		showResultDialog(R.string.VideoDisplayNameSettingChangeFailedMsg);
	}

	/**
	 * A separate message for a change refused on permission rather than a general failure.
	 */
	public void onDisplayNameSettingChangeFailedForPermission() {
		showResultDialog(R.string.VideoDisplayNameSettingChangeFailedForPermissionMsg);
	}
}
