/*
 * Collects a name and phone number from a form and returns them to the calling activity with
 * result code 15, together with the state of the save checkbox. A tap on the button first checks
 * for the write-contacts permission when saving is ticked. If the permission is missing, it is
 * requested and onRequestPermissionsResult carries on. Both paths end in sendDataForAddContact.
 * Numbers without a dialing prefix get a dialog offering the meetings view's default prefix, and
 * either choice returns the result and closes the screen. Invalid numbers only show an OK dialog
 * and leave the form open.
 */
package com.vellenia.vge;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvenix.logging.VLog;
import com.lanvenix.mvc.Utils;

public class ManualContactGroupActivity extends VGEParentActivity {

	CheckBox saveToAddressBook;
	int groupPosition;
	MeetingsView view;
	private static final String TAG = "ManualContactGroupActivity";
	/**
	 * Request code for the contacts permission prompt; onRequestPermissionsResult acts only when
	 * this value comes back.
	 */
	private static final int CONTACTS_PERMISSION_RESULT = 101;
    /**
     * Reference to this activity for the anonymous listeners and the dialog, where plain this
     * would mean the inner class.
     */
    Activity activity = this;

    private View.OnClickListener callOutButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TextView name = (TextView) findViewById(R.id.CalloutFormName);
            TextView number = (TextView) findViewById(R.id.CalloutFormNumber);
            CheckBox save = (CheckBox) findViewById(R.id.CalloutFormSave);

            // Only saving to the address book needs WRITE_CONTACTS, so with the box unticked the
            // data is sent at once; otherwise a missing permission is requested and the answer
            // continues the flow in onRequestPermissionsResult.
            if (save.isChecked()) {
                if(AppUtil.isPermissionGranted(activity,  Manifest.permission.WRITE_CONTACTS)){
                    sendDataForAddContact();
                } else {
                    AppUtil.requestAppForPermission(activity, new String[]{Manifest.permission.WRITE_CONTACTS}, CONTACTS_PERMISSION_RESULT);
                }
            } else {
                sendDataForAddContact();
            }
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_manual_contact_form_layout);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		Button b = (Button) findViewById(R.id.CalloutDialButton);
  		b.setOnClickListener(callOutButtonListener);
      	String buttonText = getString(R.string.AddContact);
      	b.setText(buttonText);
      	
      	try {
			// The meetings view supplies the calls object used for the prefix check and the
			// default prefix in sendDataForAddContact; if this lookup throws, view keeps its null
			// default.
			view = AppMVC.getInstance().getMeetingsView(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
      	
		Bundle extras = getIntent().getExtras();
		
		// groupPosition keeps its default of 0 when the launching intent has no extras.
		if (extras != null) {
			groupPosition = extras.getInt("position");
		}
		
		saveToAddressBook = (CheckBox) findViewById(R.id.CalloutFormSave);
	}

    /**
     * Handle the response of the user to the contacts permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTACTS_PERMISSION_RESULT: {
                // An empty results array counts as a denial, as does a refusal; either way the box
                // is unticked so the next tap returns the contact without saving.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendDataForAddContact();
                } else {
                    CheckBox save = (CheckBox) findViewById(R.id.CalloutFormSave);
                    save.setChecked(false);
                }
            }
        }
    }

    private void sendDataForAddContact () {
        TextView name = (TextView) findViewById(R.id.CalloutFormName);
        TextView number = (TextView) findViewById(R.id.CalloutFormNumber);
        CheckBox save = (CheckBox) findViewById(R.id.CalloutFormSave);

        String sName = name.getText().toString();
        String sNumber = number.getText().toString();
        boolean isSave = save.isChecked();

        // An empty entry fails here before Utils.isPhoneNumber is consulted, and goes to the
        // invalid-number dialog.
        if (sNumber != null && !sNumber.equals("") && Utils.isPhoneNumber(sNumber)) {
            // A number already carrying a prefix is returned unchanged; otherwise the dialog
            // decides, and both of its buttons finish the activity themselves.
            if(!view.getCallsMVC().numberIncludesPrefix(sNumber)) {
                showDialogUpdatePhoneNumberWithPrefix(sName, sNumber, view.getCallsMVC().getDefaultPrefix(), activity, isSave);
            } else {
                sendIntentAndFinish(sName, sNumber, isSave);
            }
        } else {
            Utils.showOkDialog(this, getString(R.string.joinMeetingInvalidPhone), getString(R.string.OKButtonText));
        }
    }

    private void sendIntentAndFinish(String name, String number, boolean save) {
        Intent intent = new Intent();

        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("phone", number);

        // The result payload uses the keys name, phone and saveToAddressBook; anything reading the
        // result must use the same keys.
        bundle.putBoolean("saveToAddressBook", save);

        intent.putExtras(bundle);

        // The result code is the fixed value 15 rather than RESULT_OK, and the screen closes right
        // after setting it.
        setResult(15, intent);
        finish();
    }

    public void showDialogUpdatePhoneNumberWithPrefix(final String name, final String phoneNumber, final String dialingCode, final Context context, final boolean save) {
        VLog.d(TAG, "showDialogUpdatePhoneNumberWithPrefix");
        final String title = activity.getString(R.string.DialingPrefixTitle);
        final String msg = activity.getString(R.string.RewritePhoneNumberMessage, dialingCode);

        // Building and showing the dialog is posted to the UI thread, so this method can be called
        // from any thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(title);
                builder.setMessage(msg);

                final AlertDialog dialog = builder.create();


                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leading zeros are stripped, but the lookahead keeps a lone zero. With a
                        // dialing code of 44, 07700 becomes +447700, while 0 becomes +440.
                        String phoneNo = "+" + dialingCode + phoneNumber.replaceFirst("^0+(?!$)", "");

                        sendIntentAndFinish(name, phoneNo, save);
                        dialog.dismiss();
                    }
                });

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel keeps the number exactly as typed, but still returns the result
                        // and closes the form.
                        sendIntentAndFinish(name, phoneNumber, save);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 // Home (Up) closes the form without setting any result.
		 switch (item.getItemId()) {
	        case android.R.id.home:
	            // This is called when the Home (Up) button is pressed
	            // in the Action Bar.
	            finish();
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	
}
