/*
 * Screen on edit_group_layout whose working path is adding a contact: the add button opens a
 * dialog offering the contacts picker, a ManualContactCall screen, or Cancel. The picker is
 * started for result with PICK_CONTACT only once WRITE_CONTACTS is granted. Otherwise the
 * permission is requested, and onRequestPermissionsResult opens the picker when the first result
 * is a grant. The editmode and position extras, when present, are read into fields on creation.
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
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.vellenia.vge.bean.FavouriteBean;

public class GroupsActivity extends VGEParentActivity {
	
	static final int SELECT_EMAIL_DIALOG = 5;
	
	static final int PICK_CONTACT = 6;
	
	FavouriteBean favourite;
	
	int groupPosition;
	
	boolean editMode = false;
	
	String favId = null;
	
	@Override
	protected void onStop() {
		// Clears the shared AppMVCUtils.closeFavouriteFlag each time this screen stops.
		super.onStop();
		AppMVCUtils.closeFavouriteFlag = false; 
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.edit_group_layout);		
		Button addContactButton = (Button)findViewById(R.id.ContactsWindowAddContactButton);
		addContactButton.setOnClickListener(addContactButtonListener);
		Button renameButton = (Button)findViewById(R.id.ContactsWindowRenameGroupButton);
		renameButton.setOnClickListener(renameGroupButtonListener);
		Button copyButton = (Button)findViewById(R.id.ContactsWindowCopyGroupButton);
		copyButton.setOnClickListener(copyGroupButtonListener);
		Button deleteButton = (Button)findViewById(R.id.ContactsWindowDeleteGroupButton);
		deleteButton.setOnClickListener(deleteGroupButtonListener);		
		Bundle bundle = getIntent().getExtras();
		// Without extras, editMode stays false and groupPosition stays 0.
		if (bundle != null) {
			editMode = bundle.getBoolean("editmode");			
			groupPosition = bundle.getInt("position");			
		}
	}
	
	
	private void refreshParticipantsList(){
		
	}
	
	private View.OnClickListener addContactButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			createAddContactDialog(v.getContext());
		}
	};
	
	private View.OnClickListener renameGroupButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			
		}
	};

	private View.OnClickListener copyGroupButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			
		}
	};
	
	private View.OnClickListener deleteGroupButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			TextView favouriteField = (TextView)findViewById(R.id.FavouriteFormName); 
			String favouriteName = favouriteField.getText().toString();
		}
	};
	
	private void createAddContactDialog(Context context) {		
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		// Kept as a local so the dialog callbacks, where this is the listener, can pass the
		// activity to AppUtil and to the Intent.
		Activity currentActivity = this;
		// Non-cancelable: the dialog closes only through one of its three buttons.
		dialog.setCancelable(false);
		dialog.setTitle(R.string.GroupWindowAddContactLabel);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,getResources().getString(R.string.CalloutDialogAddressBookButtonText), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// With the permission held, the picker opens at once; otherwise the answer arrives
				// in onRequestPermissionsResult under REQUEST_CODE_CONTACTS.
				if (AppUtil.isPermissionGranted(currentActivity, Manifest.permission.WRITE_CONTACTS)) {					
					openAddressBook();
				} else {
					AppUtil.requestAppForPermission(currentActivity, new String[]{Manifest.permission.WRITE_CONTACTS}, AppUtil.REQUEST_CODE_CONTACTS);					
				}
			}
		});	
		
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel", new DialogInterface.OnClickListener() {		
			public void onClick(DialogInterface dialog, int which) {
				try{
					dialog.dismiss();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		dialog.setButton(DialogInterface.BUTTON_NEUTRAL,"Manual", new DialogInterface.OnClickListener() {		
			public void onClick(DialogInterface dialog, int which) {
				try{
					Intent callIntent = new Intent(currentActivity,ManualContactCall.class);
					startActivity(callIntent);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		dialog.show();
	}
	
	private void openAddressBook(){
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		startActivityForResult(intent, PICK_CONTACT);
	}

	@Override
	public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults){
		switch (reqCode){
			case AppUtil.REQUEST_CODE_CONTACTS:
			// An empty grantResults array, as when the request is interrupted, counts as a refusal
			// and nothing opens; other request codes are ignored.
			if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)){
				openAddressBook();
			}				
		}
	}

}
