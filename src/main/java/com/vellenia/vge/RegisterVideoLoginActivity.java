/*
 * Signs a user in with an email and password for video. Both the login button and the keyboard
 * Done action on the password field call handleDone, which reads the two fields and passes them to
 * RegisterMVC.registerVGEVideo. The forgot-password link hands the current email text to
 * RegisterView.showForgotPasswordScreen. Any result from a screen started from here is forwarded
 * as this screen's result before it closes.
 */
package com.vellenia.vge;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class RegisterVideoLoginActivity extends VGEParentActivity {
	private static final String TAG = "RegisterVGAVideoLoginActivity";

	RegisterView mRegisterView;
	
	private View.OnClickListener registerVideoLoginButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			handleDone();
		}
	};
	
	private View.OnClickListener forgotPasswordListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Passes the email field's current text, which may be empty.
			TextView usernameEditTxt = (TextView) findViewById(R.id.et_registerVideoEmail);
			String username = usernameEditTxt.getText().toString();
			mRegisterView.showForgotPasswordScreen(username);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.register_video_login_layout);
		try{
            mRegisterView = AppMVC.getInstance().getRegisterView(this);
        }catch (Exception e){
            e.printStackTrace();
        }
		
		Button loginBtn = (Button) findViewById(R.id.registerVideoLoginButton);
        loginBtn.setOnClickListener(registerVideoLoginButtonListener);
		
        EditText registerPasswordEditText = (EditText) findViewById(R.id.et_registerVideoPassword);
        registerPasswordEditText.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
        registerPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

        	@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        		// Only Done triggers the login and consumes the event; other editor actions fall
        		// through to default handling.
        		if (actionId == EditorInfo.IME_ACTION_DONE) {
        			System.out.println("Done pressed");
        			handleDone();
        			return true;
        		}
        		return false;
        	}
        });
        
        TextView forgotPasswordTxtView = (TextView) findViewById(R.id.registerVideoForgotPassword);
        forgotPasswordTxtView.setOnClickListener(forgotPasswordListener);
	}
	
	private void handleDone() {
		
		TextView emailId = (TextView) findViewById(R.id.et_registerVideoEmail);
		// Focus moves to the email field before the values are read.
		emailId.requestFocus();
		emailId.setFocusableInTouchMode(true);
		
		TextView password = (TextView) findViewById(R.id.et_registerVideoPassword);
		String videoLoginEmail = emailId.getText().toString();
		String videoLoginPassword = password.getText().toString();
		
		// Neither value is checked here; empty fields are passed on unchanged.
		mRegisterView.getRegisterMVC().registerVGEVideo(videoLoginEmail, videoLoginPassword);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the child's result code up and closes, without passing on the returned intent
		// data.
		setResult(resultCode);
		finish();
	}
}
