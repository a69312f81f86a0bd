/*
 * Form for calling a manually entered participant into the current conference. On creation it
 * fetches the conference view and marks this as its current activity. The dial button passes the
 * typed name, number and save-checkbox state unchanged to the conference controller's
 * dialManualParticipant.
 */
package com.vellenia.vge;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class ManualContactCall extends VGEParentActivity {

	ConferenceView view;

	private View.OnClickListener callOutButtonListener =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			TextView name = (TextView) findViewById(R.id.CalloutFormName);
			TextView number = (TextView) findViewById(R.id.CalloutFormNumber);
			CheckBox saveCheckBox = (CheckBox) findViewById(R.id.CalloutFormSave);
			
			// The fields are read when the button is tapped, not when the form opens; if the
			// lookup in onCreate failed, view is null here.
			view.mvc.dialManualParticipant(name.getText().toString(), number.getText().toString(), saveCheckBox.isChecked());
			
		}

		

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_manual_contact_form_layout);

		Button callOut = (Button) findViewById(R.id.CalloutDialButton);
		callOut.setOnClickListener(callOutButtonListener);

		try {
			// A failed lookup is only printed, and setCurrentActivity is then skipped.
			view = AppMVC.getInstance().getConferenceView(this);
			view.setCurrentActivity(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
