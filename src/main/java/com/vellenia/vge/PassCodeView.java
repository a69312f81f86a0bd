/*
 * Connects a JavaScript pass-code controller to Android screens. Calls from the script open or
 * close PassCodeActivity and show errors, while changePassCode passes typed codes back to the
 * script's passCodeEntered function. Every screen operation goes through currentActivity, so
 * setCurrentActivity must be called first, and setPassCodeMVC must run before changePassCode.
 */
package com.vellenia.vge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanvenix.js.JSEnv;
import com.lanvenix.js.JSObject;
import com.lanvenix.logging.VLog;
import com.lanvenix.mvc.Utils;

import org.mozilla.javascript.Scriptable;

public class PassCodeView implements MvcView {
	private static final String TAG = "PassCodeView";
	JSEnv env;
	JSObject passCodeMVC;
	Activity currentActivity;
	Activity passCodeDialogActivity;

	public PassCodeView(JSEnv env) {
		this.env = env;
	}
	
	public void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	public void setPassCodeMVC(Scriptable mvc) {
		VLog.d(TAG, "Set pass code MVC");
		passCodeMVC = new JSObject(mvc, env);
	}


	public void showPassCodePrompt(String msgID) {

		VLog.d(TAG, "showpasscodeprompt xx : "+ msgID);
		Intent i = new Intent(currentActivity, PassCodeActivity.class);
		Bundle b = new Bundle();
	
		// The message id travels as the msgID extra that PassCodeActivity reads; the prompt uses
		// request code 1.
		b.putString("msgID", msgID);
		i.putExtras(b);
		// always start for result
		currentActivity.startActivityForResult(i,1);
	}

	@Override
	public void showError(String error) {
		// error is a string resource name, resolved through Utils.getStringResourceId before the
		// alert is shown.
		VLog.d(TAG, "passcode error : " + error);
		//take the error resource id
		Utils.showAlert(currentActivity , currentActivity.getString(Utils.getStringResourceId(error)));
	}

	public void hidePassCodePrompt() {
		VLog.d(TAG, "Hide pass code prompt");
		currentActivity.finish();
	}
	
	/*
	 * Opens the pass code dialog on top of the current activity.
	 */

	public void openPassCodeDialog() {
		VLog.d(TAG, "Open pass code dialog");
		Intent i = new Intent(currentActivity, PassCodeActivity.class);
		currentActivity.startActivity(i);
	}

	public void closePassCodeDialog() {
		VLog.d(TAG, "Close pass code dialog");
		currentActivity.finish();
	}

	public void changePassCode(String passCode) {
		VLog.d(TAG, "Change pass code");
		passCodeMVC.invoke("passCodeEntered", passCode);

	}

}
