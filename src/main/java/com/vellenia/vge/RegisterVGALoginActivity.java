/*
 * Collects an owner number and a leader PIN and passes them to the register controller obtained
 * from the register view. When a child activity returns, it takes over the child's result code as
 * its own and finishes, so the screen that started it sees the outcome directly.
 */
package com.vellenia.vge;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class RegisterVGALoginActivity extends VGEParentActivity {
    RegisterView view;
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Forwards the child's result code, for example RESULT_OK, to whoever started this screen.
    	setResult(resultCode);    	
        //Terminate the current activity
    	finish();
    }

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_vge_layout);
		try{
			view  = AppMVC.getInstance().getRegisterView(this); 
		}catch(Exception e){
			e.printStackTrace();
		}
		Button registerLeaderLoginButton = (Button)findViewById(R.id.registerLeaderLoginButton);
		registerLeaderLoginButton.setOnClickListener(registerLeaderLoginButtonListener);
	}
	private View.OnClickListener registerLeaderLoginButtonListener = new View.OnClickListener(){
		public void onClick(View v) {
			TextView registerOwnerNumberTextView = (TextView)findViewById(R.id.registerOwnerNumber);
			// Focus moves to the owner number field before the values are read.
			registerOwnerNumberTextView.requestFocus();
			registerOwnerNumberTextView.setFocusableInTouchMode(true);
			
			
			TextView registerLeaderPINTextView = (TextView)findViewById(R.id.registerLeaderPIN);
			String registerOwnerNumber = registerOwnerNumberTextView.getText().toString();
			String registerLeaderPIN = registerLeaderPINTextView.getText().toString();
			// Both strings are passed exactly as typed, including when they are empty.
			view.getRegisterMVC().registerVGEAudio(registerOwnerNumber, registerLeaderPIN);
		}
	};
}
