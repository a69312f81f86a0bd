/*
 * Connects a script-side pass code controller to Android screens. The script layer calls these
 * methods to open or close PassCodeActivity from the stored activity or to show errors, and
 * changePassCode sends an entered code back to the script object. setCurrentActivity must run
 * before any method that uses currentActivity, and setPassCodeMVC must run before changePassCode.
 */
package com.vellenia.vge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanvenix.js.JSEnv;
import com.lanvenix.js.JSObject;
import com.lanvenix.mvc.Utils;

import org.mozilla.javascript.Scriptable;

public class CopyOfPassCodeView implements MvcView {

	// The parent activity
	Activity currentActivity;
	JSObject passCodeMVC;
	JSEnv env;

	public CopyOfPassCodeView(JSEnv env) {
		this.env = env;
	}

	public void setCurrentActivity(Activity activity) {
		this.currentActivity = activity;
	}

	public void setPassCodeMVC(Scriptable mvc) {
		System.out.println("Set pass code MVC");
		// Wraps the raw script object with the environment given to the constructor, so its
		// functions can be invoked by name.
		passCodeMVC = new JSObject(mvc, env);
	}

	public void showPassCodePrompt(String msgID) {

		System.out.println("showpasscodeprompt xx : " + msgID);

		Intent intent = new Intent(currentActivity, PassCodeActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putString("msgID", msgID);
		intent.putExtras(mBundle);
		// With request code 1, the result comes back to the current activity's onActivityResult.
		currentActivity.startActivityForResult(intent, 1);

	}

	@Override
	public void showError(String msgID) {
		System.out.println("passcode error : " + msgID);
		// Utils turns msgID into a string resource id, which is resolved to text and shown against
		// the application context.
		Utils.showAlert(
				currentActivity.getApplicationContext(),
				currentActivity.getString(Utils.getStringResourceId(msgID)));
	}

	public void hidePassCodePrompt() {
		System.out.println("Hide pass code prompt");
		// Finishes whichever activity is current, as closePassCodeDialog also does, so the prompt
		// must be the current activity when this is called.
		currentActivity.finish();

	}

	public void openPassCodeDialog() {

		System.out.println("Open pass code dialog");
		Intent intent = new Intent(currentActivity, PassCodeActivity.class);
		currentActivity.startActivity(intent);

	}

	public void closePassCodeDialog() {
		System.out.println("Close pass code dialog");
		currentActivity.finish();

	}

	public void changePassCode(String code) {
		System.out.println("Change pass code");

		// Passes the code to the script's passCodeEntered function.
		passCodeMVC.invoke("passCodeEntered", code);

	}

}
