/*
 * Form that collects an owner number and a leader PIN and passes both to the register view's MVC
 * object through registerVGEAudio. Either the login button or the keyboard's Done action triggers
 * it. When any activity started from here returns, its result code becomes this screen's result
 * and the screen finishes.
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

public class RegisterAudioLoginActivity extends VGEParentActivity {

	RegisterView view;	
	
	private static final String TAG = "RegisterAudioLoginActivity";
	
	private View.OnClickListener registerLeaderLoginButtonListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View view) {
    	
    		handleDone();
    	}
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

    	// Every request code is handled the same way; only the result code is passed on, not the
    	// returned data intent.
    	setResult(resultCode);
		finish();
    }

    
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_vge_layout);
		try {
			view = AppMVC.getInstance().getRegisterView(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Button b = (Button) findViewById(R.id.registerLeaderLoginButton);
  		b.setOnClickListener(registerLeaderLoginButtonListener);

		final EditText et = (EditText) findViewById(R.id.registerLeaderPIN);
		// Labels the keyboard action Done, so the listener below can treat IME_ACTION_DONE like a
		// tap on the login button.
		et.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE){
					System.out.println("Done pressed");
					handleDone();
					return true;
				}
				return false;
			}
		});
	}

	private void handleDone() {
		TextView ownerNumber = (TextView) findViewById(R.id.registerOwnerNumber);
		// Moves focus from the PIN field to the owner number field before the values are read.
		ownerNumber.requestFocus();
		ownerNumber.setFocusableInTouchMode(true);
		TextView	leaderPinEdit = (TextView) findViewById(R.id.registerLeaderPIN);
		String on = ownerNumber.getText().toString();
		String lp = leaderPinEdit.getText().toString();
		view.getRegisterMVC().registerVGEAudio(on,lp);
	}


	
	
}
