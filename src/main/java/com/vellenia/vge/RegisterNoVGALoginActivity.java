/*
 * Shows a profile form for a user without a full login, saving name, email and phone through the
 * shared RegisterMVC. When audio registration already exists, onCreate fills the form from the
 * stored profile and reveals buttons to add login details or reset the app. The listeners are
 * fields that read the view set up in onCreate. onResume picks the selected tab and shows a
 * back-to-call button only while a conference call is in progress.
 */
package com.vellenia.vge;

import android.app.ActionBar;
import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvenix.mvc.RegisterMVC;
import com.lanvenix.mvc.Utils;

public class RegisterNoVGALoginActivity extends VGEParentActivity {

	MeetingsView meetingsView;
	/**
	 * Lets the anonymous listeners below refer to this activity without qualifying this.
	 */
	private Activity activity = this;

	private View.OnClickListener registerCancelButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			activity.finish();
		}
	};

    private View.OnClickListener registerSaveButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            TextView nameTextView = (TextView) findViewById(R.id.ProfileFormName);
            TextView emailTextView = (TextView) findViewById(R.id.ProfileFormEmail);
            TextView phoneTextView = (TextView) findViewById(R.id.ProfileFormPhoneNumber);

            String name = nameTextView.getText().toString();
            String email = emailTextView.getText().toString();

            // Only the email is validated; an invalid one shows a dialog and nothing is saved,
            // while name and phone are passed as typed, even when empty.
            if (!Utils.isEmail(email)) {
                Utils.showSimpleDialog(activity, getResources().getString(R.string.RequiredFieldAlertTitle),
                        getResources().getString(R.string.EmailInvalidMessage));
            } else{
                String phoneNumber = phoneTextView.getText().toString();
                view.getRegisterMVC().createProfile(name, email, phoneNumber);
            }
        }
    };

	private View.OnClickListener addVGEDetailsListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(v.getContext(), RegisterAudioLoginActivity.class);
			activity.startActivityForResult(intent, 13);
		}
	};

	private View.OnClickListener resetAppButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			// An active call is ended first; the reset then runs, and the caller receives result
			// code 13 with ACTION set to reset before this screen closes.
			if (AppMVC.getInstance().getConferenceView(activity).mvc.isCallInProgress()) {
				AppMVC.getInstance().getConferenceView(activity).mvc.endCall();
			}
			view.getRegisterMVC().resetApp(true, false);

			Intent returnIntent = new Intent();
			returnIntent.putExtra("ACTION", "reset");
			setResult(13, returnIntent);
			finish();
		}
	};

	private View.OnClickListener backToCallButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			Utils.backToCallScreen(activity);
			// The button hides itself once the call screen is requested, and onResume decides its
			// visibility again on the next resume.
			v.setVisibility(View.GONE);
		}
	};

	RegisterView view;
	private RegisterMVC mRegisterMVC;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_no_vge_layout);

		view = AppMVC.getInstance().getRegisterView(this);
		view.setCurrentContext(this);

		meetingsView = AppMVC.getInstance().getMeetingsView(this);

		TabActivity parent = (TabActivity) getParent();

		// The parent may be absent, so the action bar is shown only when this screen is hosted in
		// a tab.
		if (parent != null) {
			ActionBar ab = parent.getActionBar();
			ab.show();
		}

		Button saveBtn = (Button) findViewById(R.id.registerNoVGESaveButton);
		saveBtn.setOnClickListener(registerSaveButtonListener);

		Button cancelBtn = (Button) findViewById(R.id.registerNoVGECancelButton);
		cancelBtn.setOnClickListener(registerCancelButtonListener);

		// Kept in a field because onResume reads it to pick the selected tab.
		mRegisterMVC = AppMVC.getInstance().getRegisterView(this).getRegisterMVC();

		// Without audio registration the form starts as laid out, and the add and reset buttons
		// keep their layout visibility.
		if (mRegisterMVC.isAudioRegistered() == true) {
			TextView nameTextView = (TextView) findViewById(R.id.ProfileFormName);
			TextView emailTextView = (TextView) findViewById(R.id.ProfileFormEmail);
			TextView phoneTextView = (TextView) findViewById(R.id.ProfileFormPhoneNumber);

			nameTextView.setText(mRegisterMVC.getUserProfileData().getName());
			emailTextView.setText(mRegisterMVC.getUserProfileData().getEmail());
			phoneTextView.setText(mRegisterMVC.getUserProfileData().getPhoneNumber());

			Button add = (Button) findViewById(R.id.registerNoVGEaddVGEButton);
			add.setOnClickListener(addVGEDetailsListener);
			add.setVisibility(View.VISIBLE);

			Button reset = (Button) findViewById(R.id.ResetAppButton);
			reset.setOnClickListener(resetAppButtonListener);
			reset.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is attached on every resume rather than in onCreate; attaching the same
		// listener again has no further effect.
		Button backToCallBtn = (Button) findViewById(R.id.backToCallButton);
		backToCallBtn.setOnClickListener(backToCallButtonListener);
		if (mRegisterMVC.isAudioRegistered() == true) {
			AppMVCUtils.setCurrentSelectedTab(AppMVCUtils.tabAccountTag);
		} else {
			AppMVCUtils.setCurrentSelectedTab(AppMVCUtils.tabRegisterNoVGETag);
		}
		invalidateOptionsMenu();
		if (AppMVC.getInstance().getConferenceView(this).mvc.isCallInProgress()) {
			backToCallBtn.setVisibility(View.VISIBLE);
		} else {
			backToCallBtn.setVisibility(View.GONE);
		}
	}
}
