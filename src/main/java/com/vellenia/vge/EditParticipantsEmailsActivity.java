/*
 * Screen that builds the in-memory participant list held by AppMVCUtils and shows it through the
 * nested EfficientAdapter. A participant comes either from the manual email field, checked with
 * Utils.isEmail, or from a contact chosen in the system contacts picker, whose email rows
 * onActivityResult then queries. A single email is added directly, while several go through a
 * multi-choice dialog whose ticks land in selections and are read by DialogButtonClickHandler on
 * OK. Each addition, and each row removal from the adapter, is written to AppMVCUtils and followed
 * by adapter.refresh() so the list redraws.
 */
package com.vellenia.vge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvenix.logging.VLog;
import com.lanvenix.mvc.Utils;
import com.vellenia.vge.bean.ParticipantBean;

import java.util.ArrayList;
import java.util.List;

public class EditParticipantsEmailsActivity extends VGEParentListActivity {

	private static final String		TAG					= "EditParticipantsEmails";

	/**
	 * Id passed to showDialog and removeDialog and matched in onCreateDialog.
	 */
	static final int				SELECT_EMAIL_DIALOG	= 5;

	/**
	 * Request code for the contacts picker, matched in onActivityResult.
	 */
	static final int				PICK_CONTACT		= 6;

	/**
	 * Checked state of each row of the email dialog, in the same order and length as
	 * emailsArrayOptions; a new array is made each time onCreateDialog builds the dialog.
	 */
	boolean[]						selections;
	
	EfficientAdapter				adapter;

	private List<ParticipantBean>	partList			= new ArrayList<ParticipantBean>();

	/**
	 * Contact picked most recently in onActivityResult; onCreateDialog and the OK handler both
	 * read it, so it must be set before the email dialog is shown.
	 */
	private ParticipantBean			participant;

	Context							context;

	/**
	 * Emails offered in the dialog, in the order of participant.getEmails(); indexes match
	 * selections.
	 */
	private CharSequence[]			emailsArrayOptions;

	TextView						manualEmailTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attendees_layout);
		context = this;
		getActionBar().setDisplayHomeAsUpEnabled(true);		
		adapter = new EfficientAdapter(this);
		Button addEmailButton = (Button) findViewById(R.id.ContactsWindowAddFromAddressBookButton);
		addEmailButton.setOnClickListener(addEmailButtonListener);
		Button manualButton = (Button) findViewById(R.id.attendeesAddManualEmailButton);
		manualButton.setOnClickListener(addManualParticipantListener);
		manualEmailTextView = (TextView) findViewById(R.id.ContactWindowManualEmailField);
		setListAdapter(adapter);
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private View.OnClickListener	addManualParticipantListener	= new View.OnClickListener() {
																		public void onClick(View v) {
																			VLog.d(TAG, "CLICK");
																			String email = manualEmailTextView.getText().toString();
																			// Empty text is ignored with no message; text
																			// failing Utils.isEmail gets an alert and stays in
																			// the field to be corrected.
																			if (email.length() > 0) {
																				if (Utils.isEmail(email)) {
																					ParticipantBean manualParticipant = new ParticipantBean();
																					// A manual entry has no contact name, so the email
																					// serves as both the name and the primary email.
																					manualParticipant.setName(email);
																					manualParticipant.setPrimaryEmail(email);
																					AppMVCUtils.addParticipantFromMemory(manualParticipant);
																					adapter.refresh();
																					// The field is cleared only after a successful add.
																					manualEmailTextView.setText("");
																				} else {
																					Utils.showAlert(context, "Email address is not correct");
																				}
																			}
																		}
																	};

	private View.OnClickListener	addEmailButtonListener			= new View.OnClickListener() {
																		public void onClick(View v) {
																			// The picker opens only while the manual field is
																			// empty; otherwise the click does nothing.
																			if (manualEmailTextView.getText().toString().length() == 0) {
																				Intent intent = new Intent(Intent.ACTION_PICK);
																				intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
																				startActivityForResult(intent, PICK_CONTACT);
																			}
																		}
																	};

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		switch (reqCode) {
			case (PICK_CONTACT):
				VLog.d(TAG, "on curActivity result");
				// Null data, as from a cancelled pick, leaves the list unchanged.
				if (data != null) {
					Uri uri = data.getData();
					data.getDataString();

					// Only the first row of the picked contact is read.
					Cursor cursor = managedQuery(uri, null, null, null, null);
					if (cursor.moveToFirst()) {
						// Each pick makes a new bean that replaces participant, which the email
						// dialog reads later.
						participant = new ParticipantBean();
						int i = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
						cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
						String name = cursor.getString(i);
						VLog.d(TAG, "**** The name is: " + name);
						participant.setName(name);
						VLog.d(TAG, "SDK : " + Build.VERSION.SDK_INT);
						// Phone._ID is the shared _id column name, so this reads the picked
						// contact's id, used below to filter Email rows by CONTACT_ID.
						String id1 = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
						String[] projection = new String[] { ContactsContract.CommonDataKinds.Email._ID,
								ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DATA };
						ContentResolver cr = getContentResolver();
						// Selects email data rows of that contact with a non-null address; the
						// MIME type condition keeps other data kinds out.
						Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?"
								+ " AND " + ContactsContract.CommonDataKinds.Email.DATA + " IS NOT NULL AND " + ContactsContract.Data.MIMETYPE + " ='"
								+ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'", new String[] { id1 }, null);
						while (emails.moveToNext()) { // collect every email address of the picked contact
							String emailAddress = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
							participant.getEmails().add(emailAddress);
						}
						if (participant.getEmails().size() == 0) {
							Utils.showAlert(this, getString(R.string.contactHasNotEmail)); // there are no emails on the list
						} else if (participant.getEmails().size() == 1) { // if only 1 email in list
							// With exactly one address, the duplicate check is by email only,
							// through isPartInMemory.
							String email = participant.getEmails().get(0);
							if (!AppMVCUtils.isPartInMemory(email)) {								
								participant.setPrimaryEmail(email);
								AppMVCUtils.addParticipantFromMemory(participant);
								// The adapter's list is reassigned from memory before refresh so
								// getCount and getView read the current participants.
								adapter.participantsList = AppMVCUtils.getParticipantsFromMemory();
								adapter.refresh();
							} else {
								Utils.showAlert(this, getString(R.string.emailAlreadyInConference) + participant.getEmails().get(0)); // if email in the conference
							}
						} else { // if there are more than 1 email in list
							// showDialog reuses a dialog built for an earlier contact: drop it first.
							removeDialog(SELECT_EMAIL_DIALOG);
							showDialog(SELECT_EMAIL_DIALOG);
						}
					}
				}
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
			case SELECT_EMAIL_DIALOG:
				// A screen built again (e.g. rotated) has no picked contact: its dialog is not restored.
				if (participant == null) {
					return null;
				}
				List<String> emailList = participant.getEmails();
				// Copies the emails into the CharSequence array AlertDialog needs: a contact with
				// 3 addresses gives 3 options and 3 unticked selections.
				emailsArrayOptions = new CharSequence[emailList.size()];

				for (int i = 0; i < emailList.size(); i++) {
					emailsArrayOptions[i] = emailList.get(i);
				}
				// AlertDialog writes each tick into this array, which is how the OK handler learns
				// which options were chosen.
				selections = new boolean[emailsArrayOptions.length];

				return new AlertDialog.Builder(this).setTitle("Emails").setMultiChoiceItems(emailsArrayOptions, selections, new DialogSelectionClickHandler())
						.setPositiveButton("OK", new DialogButtonClickHandler()).create();
		}

		return null;
	}

	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
		/**
		 * Ticks are already stored in selections by the dialog, so this only logs.
		 */
		public void onClick(DialogInterface dialog, int clicked, boolean selected) {
			VLog.d(TAG, "DIALOG SELECTION");
		}
	}

	public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int clicked) {
			switch (clicked) {
				case DialogInterface.BUTTON_POSITIVE:
					// Walks options and selections by index: with options a, b, c and ticks on 0
					// and 2, beans for a and c are added, each named after the contact, and an
					// alert is shown for any address isPartInMemory already finds.
					for (int i = 0; i < emailsArrayOptions.length; i++) {
						if (selections[i]) {
							String newEmail = emailsArrayOptions[i].toString();
							participant.getEmails().add(emailsArrayOptions[i].toString());
							if (!AppMVCUtils.isPartInMemory(newEmail)) {								
								VLog.d(TAG, "Setting email in memory : " + newEmail);
								ParticipantBean bean = new ParticipantBean();
								bean.setName(participant.getName());
								bean.setPrimaryEmail(newEmail);
								AppMVCUtils.addParticipantFromMemory(bean);
								adapter.refresh();
							} else {
								Utils.showAlert(context, "Participant email already in list");
							}
						}
					}
					break;
			}
		}
	}

	/**
	 * Static, so it reaches the activity only through the context it is given; rows come from
	 * participantsList.
	 */
	public static class EfficientAdapter extends BaseAdapter implements Filterable {
		private LayoutInflater		mInflater;

		private Context				context;

		private int					contactPosition;

		private boolean				portail;

		private long				telemoteID;

		/**
		 * Taken from AppMVCUtils when the adapter is created and reassigned by onActivityResult
		 * after a single-email add.
		 */
		private List<ParticipantBean> participantsList = AppMVCUtils.getParticipantsFromMemory();

		public EfficientAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		public void refresh() {
			VLog.d(TAG, "Notify data set changed");
			this.notifyDataSetChanged();
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unnecessary calls
			// to findViewById() on each row.
			VLog.d(TAG, "get view position : " + position);
			ParticipantViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need
			// to reinflate it. We only inflate a new View when the view supplied by
			// ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.edit_participants_emails_list_adaptor_content, null);
				holder = new ParticipantViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.email = (TextView) convertView.findViewById(R.id.email);
				convertView.setTag(holder);
			} else {
				holder = (ParticipantViewHolder) convertView.getTag();
			}
			
			// The remove listener is set again on every bind, so a recycled row removes the
			// position it now shows.
			LinearLayout removeBtn = (LinearLayout) convertView.findViewById(R.id.removeButton);			
			removeBtn.setOnClickListener(new View.OnClickListener() {					
				public void onClick(View v) {
					// Removal is by index into AppMVCUtils' list, so that list must be in the same
					// order as participantsList for the right row to go.
					AppMVCUtils.removeParticipantFromMemory(position);
					refresh();
				}
			});
			String nameString = participantsList.get(position).getName();
			VLog.d(TAG, "Getting name: " + nameString + " position " + position);
			holder.name.setText(nameString);
			String mailString = participantsList.get(position).getPrimaryEmail();
			holder.email.setText(mailString);

			return convertView;
		}

		static class ParticipantViewHolder {
			TextView	name;
			TextView	email;
		}

		public Filter getFilter() {
			return null;
		}

		@Override
		public int getCount() {			
			return participantsList.size();			
		}

		@Override
		public Object getItem(int position) {
			return participantsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}
}
