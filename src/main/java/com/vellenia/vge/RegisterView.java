/*
 * Acts as the screen-facing half of the registration flow: the constructor builds a RegisterMVC
 * with this object as its view, and RegisterMVC's work surfaces here as dialogs, toasts and
 * Activity launches. Most UI methods read the currentActivity field, so setCurrenActivity must run
 * before any of them; setCurrentActivity is a different method that only forwards the Activity to
 * RegisterMVC. Screens such as account details or reset password register themselves through the
 * setters, and the result methods at the end post onto that Activity's UI thread and pass the
 * outcome to whichever screen is registered.
 */
package com.vellenia.vge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.lanvenix.logging.VLog;
import com.lanvenix.mvc.RegisterMVC;
import com.lanvenix.mvc.Utils;

import org.mozilla.javascript.Scriptable;

public class RegisterView implements MvcView {

	/**
	 * Log tag passed to every VLog call in this class.
	 */
	private static final String TAG = "RegisterView";
	
	/**
	 * Created once in the constructor and never replaced, so every delegating method below talks
	 * to the same RegisterMVC instance.
	 */
	private RegisterMVC registerMVC;
	/**
	 * Holds a single listener; a later call to updateVideoAccessNumberList replaces the earlier
	 * one.
	 */
	private IAccessListUpdatedCallBack mAccessListCallBack;
	/**
	 * Activity that nearly every dialog, Intent and runOnUiThread call uses; it stays null until
	 * setCurrenActivity is called.
	 */
	private Activity currentActivity;
	/**
	 * These screen references are set only through the matching setters and are never cleared
	 * here; the result methods skip a screen whose reference is still null.
	 */
	private VGEAccountDetailsActivity mAccountDetailsActivity;
	private RegisterVideoForgotPasswordActivity mForgotPasswordActivity;
	private ResetPasswordActivity mResetPasswordActivity;
	private VideoStreamLayoutSelectionActivity mVideoStreamLayoutSelectionActivity;
	private MeetingsView meetingsView;
	
	/**
	 * Passes this object into RegisterMVC, so the controller has its view before startApp or any
	 * other call reaches it.
	 */
	public RegisterView(Context context)
	{
		VLog.d(TAG, "RegisterView constructor");
		registerMVC = new RegisterMVC(context, this);
	}
	
	public RegisterMVC getRegisterMVC(){
		return registerMVC;
	}

	/**
	 * Gives RegisterMVC the Activity before calling its startApp, then runs the two access number
	 * list checks once startup has been requested.
	 */
	public void startApp(Activity activity)
	{
		registerMVC.setCurrentActivity(activity);
		registerMVC.startApp(this);
		
		/*
		 * Run the access number list checks
		 */
		registerMVC.doCalendarScanAccessNumberListCheck();
		registerMVC.doCiscoDialInListCheck();
	}
	public void closeApp()
	{
		Toast.makeText(currentActivity, "APp close", Toast.LENGTH_LONG).show();
		currentActivity.finish();
	}
	/**
	 * Sets only this view's own Activity field; RegisterMVC is not told about it, so call
	 * setCurrentActivity as well when both must change.
	 */
	public void setCurrenActivity(Activity activity)
	{
		currentActivity = activity;
	}
	
	public void setCurrentContext(Context context)
	{
		VLog.d(TAG, "Setting current curActivity : RegisterView");
		registerMVC.setAndroidContext(context);
	}
	/**
	 * Forwards to RegisterMVC only and leaves currentActivity unchanged.
	 */
	public void setCurrentActivity(Activity activity)
	{
		registerMVC.setCurrentActivity(activity);
	}
	public void hideBusy() {
		
	}
	
	public Activity getCurrentActivity() {
		return currentActivity;
	}
	
	/**
	 * Returns the same Activity as getCurrentActivity, because an Activity is a Context.
	 */
	public Context getCurrentContext()
	{
		return currentActivity;
	}

	public void showErrorDialog(int titleId, int messageId)
	{
		Utils.showAlert(currentActivity, currentActivity.getString(messageId));
	}

	/**
	 * The message is not shown as text: it is a key that Utils.getStringResourceId maps to a
	 * string resource, which getString then resolves for the alert.
	 */
	public void showBusy(String message)
	{
		VLog.d(TAG, "Show busy");
		Utils.showAlert(currentActivity, currentActivity.getString(Utils.getStringResourceId(message)));
	}
	
    /**
     * The dialog is built on the UI thread, so this returns at once on any calling thread.
     */
    public void showRegistrationErrorWithReceivedMessage(final String message) {
    	currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		    	// The Activity is read from the field when the Runnable runs on the UI thread, not
		    	// when this method was called.
		    	AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
		        builder.setTitle(currentActivity.getString(R.string.VGERegistrationErrorDialogTitle));
		        builder.setMessage(message);
		        final AlertDialog dialog = builder.create();
		        
		        // The negative button, labelled with the try-again text, only dismisses the dialog
		        // so the user stays on the current screen.
		        dialog.setButton(AlertDialog.BUTTON_NEGATIVE,currentActivity.getString(R.string.TryAgainButtonText), new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		            }
		        });
		        
		        // The positive button, labelled with the cancel text, finishes whichever Activity
		        // the field holds at click time.
		        dialog.setButton(AlertDialog.BUTTON_POSITIVE,currentActivity.getString(R.string.CancelButtonText), new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	currentActivity.finish();
		            }
		        });
		        dialog.show();
			}
		});
    }
    
    /**
     * Converts the key into its localized string first, then shows it with the same two-button
     * dialog as a received message.
     */
    public void showRegistrationError(String message) {
    	showRegistrationErrorWithReceivedMessage(currentActivity.getString(Utils.getStringResourceId(message)));
    }
    
    /**
     * Like the registration error, the alert is shown on the UI thread and this returns at once.
     */
    public void showNetworkError() {
    	Utils.showAlert(currentActivity, currentActivity.getString(R.string.NetworkErrorDialogMessage));
    }
    
	/**
	 * Both the field name and the message come from resources; the resolved field name fills the
	 * format argument of the RequiredFieldAlertMessage string.
	 */
	public void showRequiredFieldError(String field) {
        Utils.showSimpleDialog(currentActivity, currentActivity.getResources().getString(R.string.RequiredFieldAlertTitle),
        		currentActivity.getResources().getString(R.string.RequiredFieldAlertMessage,currentActivity.getString(Utils.getStringResourceId(field))));
	}
	@Override
	public void showError(String message) 
	{
		VLog.d(TAG, "passcode error : "+message);
		Utils.showAlert(currentActivity, currentActivity.getString(Utils.getStringResourceId(message)));
		
	}
	public void showMessage(String message) {
		VLog.d(TAG, "Showing msg: "+message);
		Utils.showAlert(currentActivity, currentActivity.getString(Utils.getStringResourceId(message)));
	}
	/**
	 * Passes the Rhino Scriptable functions straight through, so the OK and cancel actions run
	 * whatever script functions the caller supplied.
	 */
	public void showConfirmationDialogPrefix(Activity activity, String messageKey, Scriptable onOKFunction, Scriptable onCancelFunction) {
		
		Utils.showConfirmationDialogPrefix(activity, messageKey, onOKFunction, onCancelFunction);
		
	}

	public void showDialogForInvalidPhoneNumber(Activity activity){
		
		Utils.showOkDialog(activity,
				activity.getString(R.string.VGEAccountFormInvalidPhoneNumber),
				activity.getString(R.string.OKButtonText));
		
	}

	/**
	 * setMessage gets a resource id from Utils.getStringResourceId, so the builder looks up the
	 * text itself; the dialog has no buttons and is dismissed by back or an outside touch.
	 */
	public void showDialog(String message)
	{
		VLog.d(TAG, "Showwing dialog : "+message);
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(currentActivity);
	
		// set dialog message
        alertDialogBuilder
            .setMessage(Utils.getStringResourceId(message))
            .setCancelable(true);
           
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
 
        // show it
        alertDialog.show();
        
	}
	
	/**
	 * Opens MainTab on the main tab and then finishes the current Activity so back does not return
	 * to it; FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing MainTab in the task.
	 */
	public void showMain(boolean displayForm, boolean displayFormPrefix) 
	{
		VLog.d(TAG, "ShowMain : flag active");
		Intent i = new Intent(currentActivity, MainTab.class);
		Bundle bundle = new Bundle();
		bundle.putInt("tab", AppMVCUtils.MAIN_TAB);
		i.putExtras(bundle);
		
		i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
		currentActivity.startActivityForResult(i,200);
		currentActivity.finish();
	}

	/**
	 * Same launch as showMain but selects the register tab, again finishing the current Activity.
	 */
	public void showFrontpage() {
		VLog.d(TAG, "ShowFrontPage");
		
		Intent i = new Intent(currentActivity, MainTab.class);
		Bundle bundle = new Bundle();
		bundle.putInt("tab", AppMVCUtils.REGISTER_TAB);
		i.putExtras(bundle);
		
		i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
		currentActivity.startActivityForResult(i,13);
		currentActivity.finish();
		
	}
	
	/**
	 * Marks the profile screen as opened from main through the PROFILE_SCREEN_CALL_STR extra; the
	 * current Activity stays open under it.
	 */
	public void showVGEAccountDetails()
	{
		VLog.d(TAG, "showVGEAcountDetgils");
		Intent i = new Intent(currentActivity, VGEAccountDetailsActivity.class);
		i.putExtra(Constant.PROFILE_SCREEN_CALL_STR, Constant.PROFILE_SCREEN_CALL_BY_MAIN);
		Bundle bundle = new Bundle();
		bundle.putInt("tab", 2);
		i.putExtras(bundle);
		
		i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 111 is shared by several launches in this class, so a result handler cannot
		// tell them apart by code alone.
		currentActivity.startActivityForResult(i,111);
	}
	
	/**
	 * After opening the profile screen in video-login mode, closes a registered reset-password
	 * screen so it does not remain in the stack.
	 */
	public void showVGEAccountDetailsForVideo()
	{
		VLog.d(TAG, "showVGEAcountDetgils");
		Intent i = new Intent(currentActivity, VGEAccountDetailsActivity.class);
		i.putExtra(Constant.PROFILE_SCREEN_CALL_STR, Constant.PROFILE_SCREEN_CALL_BY_VIDEO_LOGIN);
		Bundle bundle = new Bundle();
		bundle.putInt("tab", 2);
		i.putExtras(bundle);
		
		i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
		currentActivity.startActivityForResult(i,111);
		
		if( mResetPasswordActivity != null ){
			mResetPasswordActivity.closeActivity();
		}
	}
	
	/**
	 * Sends the email, password and error text to ResetPasswordActivity with an origin value that
	 * marks the initial-login path; the expired variant below differs only in that origin value.
	 */
	public void showResetPasswordLoginInitial(String email, String pwdToUse, String errorMessage)
	{
		VLog.d(TAG, "showResetPasswordLoginInitial");
		Intent i = new Intent(currentActivity, ResetPasswordActivity.class);
		i.putExtra("resetPasswordOrigin" , "resetPasswordOriginLoginInitial" );
		i.putExtra("ResetPasswordExtraEmailToUse",  email);
		i.putExtra("ResetPasswordExtraPasswordToUse",  pwdToUse);
		i.putExtra("ResetPasswordExtraErrorMessage",  errorMessage);
		
		i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
		currentActivity.startActivityForResult(i,111);
	}

	public void showResetPasswordLoginExpired(String email, String pwdToUse, String errorMessage)
	{
		VLog.d(TAG, "showResetPasswordLoginExpired");
		Intent i = new Intent(currentActivity, ResetPasswordActivity.class);
		i.putExtra("resetPasswordOrigin" , "resetPasswordOriginLoginExpired" );
		i.putExtra("ResetPasswordExtraEmailToUse",  email);
		i.putExtra("ResetPasswordExtraPasswordToUse",  pwdToUse);
		i.putExtra("ResetPasswordExtraErrorMessage",  errorMessage);
		
		i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
		currentActivity.startActivityForResult(i,111);
	}

	public void showVGEAccountDetailsForAudio()
	{
		VLog.d(TAG, "showVGEAcountDetgils");
		Intent i = new Intent(currentActivity, VGEAccountDetailsActivity.class);
		i.putExtra(Constant.PROFILE_SCREEN_CALL_STR, Constant.PROFILE_SCREEN_CALL_BY_AUDIO_LOGIN);
		Bundle bundle = new Bundle();
		bundle.putInt("tab", 2);
		i.putExtras(bundle);
		
		i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
		currentActivity.startActivityForResult(i,111);
	}
	
	/**
	 * Deletes the groups file through the MeetingsView that AppMVC returns for the current
	 * Activity.
	 */
	public void resetJavaCreatedJSONFiles() {
		VLog.d(TAG, "resetJavaCreatedJSONFiles");
		AppMVC.getInstance().getMeetingsView(currentActivity).getGroupsMVC().deleteGroupsFile();
		
	}
	
	/**
	 * Reloads call history before returning to the register tab; the goToVideoLogin key is put
	 * into the bundle only when the flag is true and is absent otherwise.
	 */
	public void resetToFrontpage(boolean goToVideoLogin) {
		VLog.d(TAG, "resetToFrontPage");
		meetingsView = AppMVC.getInstance().getMeetingsView(currentActivity);
		meetingsView.getCallsMVC().loadHistory();
		Intent i = new Intent(currentActivity, MainTab.class);
		Bundle bundle = new Bundle();
		bundle.putInt("tab", AppMVCUtils.REGISTER_TAB);
		
		if( goToVideoLogin ){
			bundle.putBoolean("goToVideoLogin", true);
		}
		
		i.putExtras(bundle);
		i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
		currentActivity.startActivityForResult(i,111);	
	}

	/**
	 * Opens the initial pass-code screen and finishes the current Activity.
	 */
	public void showPassCodePrompt(String errorMessage, boolean paramBoolean) {
		VLog.d(TAG, "Show pass code prompt");
		Intent intent = new Intent(currentActivity,PassCodeInitialActivity.class);
		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
		currentActivity.startActivity(intent);	
		currentActivity.finish();
	}

	public void showPassCodeError() {
		
	}
	
	
	/**
	 * Unlike the two-argument overload, this opens RegisterNoVGALoginActivity and leaves the
	 * current Activity running.
	 */
	public void showPassCodePrompt()
	{
		VLog.d(TAG, "showPassCodePrompt");
		Intent intent = new Intent(currentActivity,RegisterNoVGALoginActivity.class);
		currentActivity.startActivity(intent);
	}
	public void hidePassCodePrompt()
	{
		VLog.d(TAG, "Hide pass code promt : TODO");
	}
	public void joinCall()
	{
		VLog.d(TAG, "Join call");
	}

	public void showRegisterAudioLoginScreen(){
		Intent registerAudioLogin = new Intent(currentActivity,RegisterAudioLoginActivity.class);
		currentActivity.startActivity(registerAudioLogin);
	}
	
	public void showRegisterNoVGEAccountDetails(){

		Intent registerNoVGEAccountDetails = new Intent(currentActivity,RegisterNoVGALoginActivity.class);
		currentActivity.startActivity(registerNoVGEAccountDetails);
		
	}
	
	public void showRegisterVideoLoginScreen(){
		
		Intent registerVideoLogin = new Intent(currentActivity,RegisterVideoLoginActivity.class);
		currentActivity.startActivity(registerVideoLogin);
	}
	public void showHelpScreen(){
		
		Intent registerHelpIntent = new Intent(currentActivity,RegisterHelpActivity.class);
		currentActivity.startActivity(registerHelpIntent);		
	}
	public void showPrivacyScreen(){
		
		Intent registerPrivacyIntent = new Intent(currentActivity,RegisterPrivacyPolicyActivity.class);
		currentActivity.startActivity(registerPrivacyIntent);		
	}
	/**
	 * The email goes into the extras under the ForgotPasswordEmailAddress key so the new screen
	 * can read it.
	 */
	public void showForgotPasswordScreen(String email){
		
		Intent registerForgotPasswordIntent = new Intent(currentActivity,RegisterVideoForgotPasswordActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("ForgotPasswordEmailAddress", email);
		registerForgotPasswordIntent.putExtras(bundle);		
		currentActivity.startActivity(registerForgotPasswordIntent);		
	}
	
	/**
	 * Passes the selected layout plus an origin marker saying the request came from the profile
	 * screen.
	 */
	public void showVideoStreamLayoutSelectionScreen(String selectedLayout){
		
		Intent videoStreamLayoutSelectionIntent = new Intent(currentActivity, VideoStreamLayoutSelectionActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("VideoStreamSelectedLayout", selectedLayout);
		bundle.putString("VideoStreamLayoutOrigin", "VideoStreamLayoutOriginProfile");
		videoStreamLayoutSelectionIntent.putExtras(bundle);		
		currentActivity.startActivity(videoStreamLayoutSelectionIntent);		
	}
	
	/**
	 * The callback is stored before the update starts so it is already in place when
	 * videoAccessNumberListUpdated is called.
	 */
	public void updateVideoAccessNumberList(IAccessListUpdatedCallBack callback){
		/*
		 * Set the call back
		 */
		this.mAccessListCallBack = callback;
		
		getRegisterMVC().updateVideoAccessNumberList();
	}
	
	/**
	 * Does nothing if no callback has been set.
	 */
	public void videoAccessNumberListUpdated(){
		
		if(this.mAccessListCallBack != null){
			this.mAccessListCallBack.videoAccessListHasUpdated();
		}
	}
	
	public void setAccountActivity( VGEAccountDetailsActivity accountActivity ){
		
		this.mAccountDetailsActivity = accountActivity;
	}
	
	public void setResetPasswordActivity( ResetPasswordActivity resetPasswordActivity ){
		
		this.mResetPasswordActivity = resetPasswordActivity;
	}
	
	public void setForgotPasswordActivity( RegisterVideoForgotPasswordActivity forgotPasswordActivity ){
		
		this.mForgotPasswordActivity = forgotPasswordActivity;
	}
	
	public void setVideoStreamLayoutSelectionActivity( VideoStreamLayoutSelectionActivity videoStreamLayoutSelectionActivity ){
		
		this.mVideoStreamLayoutSelectionActivity = videoStreamLayoutSelectionActivity;
	}
	
	/**
	 * Only starts the change in RegisterMVC and returns nothing; the outcome reaches this view
	 * later through its success and failure methods.
	 */
	public void changeVideoHostPin(String newPin){
		
		getRegisterMVC().changeVideoHostPin(newPin);
	}
	
	public void changeVideoLayout(String newLayout){
		
		getRegisterMVC().changeVideoLayout(newLayout);
	}
	
	public void changeDisplayNameSetting(boolean newSettingValue){
		
		getRegisterMVC().changeDisplayNameSetting(newSettingValue);
	}
	
	public void changeVideoPassword(String newPassword){
		getRegisterMVC().changeVideoPassword(newPassword); 
	}
	
	public void changeVideoPasswordWithCredentials(String username, String password, String newPassword){
		getRegisterMVC().changeVideoPasswordWithCredentials(username, password, newPassword); 
	}
	
	/**
	 * Can be called from any thread: the work is posted to the current Activity's UI thread, and
	 * the account screen is notified only if one is registered, otherwise the event is dropped.
	 */
	public void videoPinChangeSuccessfully(){
		this.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if( mAccountDetailsActivity != null ){
					mAccountDetailsActivity.onPinChangeSuccessful();	
				}
				
			}
		});
		
	}
	
	public void videoPinChangeFailed(){
		this.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if( mAccountDetailsActivity != null ){
					mAccountDetailsActivity.onPinChangeFailed();	
				}
				
			}
		});
	}
	
	/**
	 * Routes to the layout selection screen rather than the account screen, on the UI thread, and
	 * only if that screen is registered.
	 */
	public void videoLayoutChangeSuccessful(){
		this.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if( mVideoStreamLayoutSelectionActivity != null ){
					mVideoStreamLayoutSelectionActivity.onLayoutChangeSuccessful();	
				}
				
			}
		});
	}
	
	public void videoLayoutChangeFailedForPermission(){
		this.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if( mVideoStreamLayoutSelectionActivity != null ){
					mVideoStreamLayoutSelectionActivity.onLayoutChangeFailedForPermission();	
				}
				
			}
		});
		
	}
	
	public void videoLayoutChangeFailed(){
		this.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if( mVideoStreamLayoutSelectionActivity != null ){
					mVideoStreamLayoutSelectionActivity.onLayoutChangeFailed();	
				}
				
			}
		});
		
	}
	
	public void videoDisplayNameSettingChangeSuccessful(){
		this.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if( mAccountDetailsActivity != null ){
					mAccountDetailsActivity.onDisplayNameSettingChangeSuccessful();	
				}
				
			}
		});
		
	}
	
	public void videoDisplayNameSettingChangeFailed(){
		this.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if( mAccountDetailsActivity != null ){
					mAccountDetailsActivity.onDisplayNameSettingChangeFailed();	
				}
				
			}
		});
	}
	
	/**
	 * The permission failure is reported separately from the plain failure so the account screen
	 * can react to each one differently.
	 */
	public void videoDisplayNameSettingChangeFailedForPermission(){
		
		this.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if( mAccountDetailsActivity != null ){
					mAccountDetailsActivity.onDisplayNameSettingChangeFailedForPermission();	
				}
				
			}
		});
		
	}
	
	public void resetPasswordSuccessful(){
		
		this.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if( mResetPasswordActivity != null ){
					mResetPasswordActivity.resetPasswordSuccessful();	
				}
				
			}
		});
	}
	
	public void resetPasswordFailed(){
		
		this.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if( mResetPasswordActivity != null ){
					mResetPasswordActivity.resetPasswordFailed();	
				}
				
			}
		});
	}
	
	public void resetPasswordFailedForPermission(){
		
		this.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if( mResetPasswordActivity != null ){
					mResetPasswordActivity.resetPasswordFailedForPermission();	
				}
				
			}
		});
	}
	
	/**
	 * errorMessage is final so the Runnable can capture it and hand it to the reset-password
	 * screen on the UI thread.
	 */
	public void resetPasswordFailedWithMessage(final String errorMessage){

		this.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if( mResetPasswordActivity != null ){
					mResetPasswordActivity.resetPasswordFailedWithMessage(errorMessage);	
				}
				
			}
		});
	}

	/**
	 * Reports to the forgot-password screen if one is registered; a forgotten
	 * setForgotPasswordActivity call makes this result go unseen.
	 */
	public void forgotPasswordFailed(){
		
		this.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if( mForgotPasswordActivity != null ){
					mForgotPasswordActivity.requestNewPasswordFailed();	
				}
				
			}
		});
		
	}
	
	public void forgotPasswordSuccessful(){
		
		this.currentActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				if( mForgotPasswordActivity != null ){
					mForgotPasswordActivity.requestNewPasswordSuccessful();	
				}
				
			}
		});
		
	}
}
