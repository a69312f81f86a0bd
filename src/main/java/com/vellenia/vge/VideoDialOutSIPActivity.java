/*
 * Lets the user enter a SIP address and dial out to it from a video conference. Pressing the
 * button validates the text and normalizes it. The result goes, with the host toggle state, to the
 * conference view's videoDialOutSIPURI, and then the activity closes. Input that is rejected keeps
 * the activity open and shows an alert with only an OK button.
 */
package com.vellenia.vge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

public class VideoDialOutSIPActivity extends VGEParentActivity {
	
	private static final String TAG = "VideoDialOutSIPActivity";

	ConferenceView view;

    MeetingsView meetingsView;

	Activity activity = this;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_dial_out_sip_layout);
        
        view = AppMVC.getInstance().getConferenceView(this);

        meetingsView = AppMVC.getInstance().getMeetingsView(this);

        final RegisterView registerView = AppMVC.getInstance().getRegisterView(this);
		
        final EditText conferenceSIPURIEditText = (EditText)findViewById(R.id.et_videoDialOutSIPURI);
		Button dialSIPURIButton = (Button)findViewById(R.id.b_videoDialOutDialSIPURI);
		// Whether this toggle is checked is passed as the first argument of every dial-out call.
		final ToggleButton connectToHost = (ToggleButton)findViewById(R.id.tb_videoDialOutHostPin);
		
		// Three accepted forms: a "sip:" prefix; a URI matching the Selbenex, VC or SIP patterns; or
		// a base VMR, which gets the VMR domain appended. Anything else, including empty input,
		// shows the invalid dialog.
		View.OnClickListener buttonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isInvalid = true;
				String sipURI = conferenceSIPURIEditText.getText().toString();
				if (sipURI.length() > 0) {
					if(sipURI.startsWith("sip:")){
						// replaceAll removes every "sip:" in the text, not just the prefix. For
						// example, "sip:room@host" becomes "room@host".
						sipURI = sipURI.replaceAll("sip:", "");
						view.videoDialOutSIPURI(connectToHost.isChecked(), sipURI);
						finish();
						isInvalid = false;
					}else if (meetingsView.getCallsMVC().matchSelbenexURL(sipURI)
							|| meetingsView.getCallsMVC().matchVCURL(sipURI) 
							|| meetingsView.getCallsMVC().matchSipURI(sipURI)
							) {
						// A URI accepted by one of the matchers goes through the same "sip:"
						// stripping before it is dialed.
						sipURI = sipURI.replaceAll("sip:", "");
						view.videoDialOutSIPURI(connectToHost.isChecked(), sipURI);
						finish();
						isInvalid = false;
					}else {
						if(meetingsView.getCallsMVC().isValidBaseVMR(sipURI)){
							// The VMR domain is appended exactly as returned, with no separator
							// added. For example, base "1234" plus domain D is dialed as "1234"
							// followed by D.
							sipURI = sipURI+registerView.getRegisterMVC().getVmrDomain();
							view.videoDialOutSIPURI(connectToHost.isChecked(), sipURI);
							finish();
							isInvalid = false;
						}
					}
				}
				
				// isInvalid stays true only when no branch dialed, which includes empty input.
				if(isInvalid) showInvalidSipURIDialog();
			}
		};
		
		dialSIPURIButton.setOnClickListener(buttonListener);
	}

	/**
	 * Builds a new dialog on each call. Its OK button only dismisses the dialog.
	 */
	private void showInvalidSipURIDialog() {
		final AlertDialog inValidsipURIDialog = new AlertDialog.Builder(VideoDialOutSIPActivity.this).create();
		inValidsipURIDialog.setCancelable(true);
		inValidsipURIDialog.setTitle(R.string.SIPURIInvalidDialogTitle);
		inValidsipURIDialog.setMessage(getString(R.string.SIPURIInvalidDialogMsg));
		inValidsipURIDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OKButtonText), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				inValidsipURIDialog.dismiss();
			}
		});
		inValidsipURIDialog.show();
	}

}
