/*
 * Runs the form for creating or editing an audio favourite made of a name, a dial number and a
 * meeting code. onCreate gets the meetings view from AppMVC, makes this screen its current
 * activity, wires the save and delete buttons and, in edit mode, fills the form from the favourite
 * at the position given in the intent extras. Save checks the phone number and passes the fields
 * to the calls MVC tagged "audio". Delete passes the loaded favourite's id.
 * AppMVCUtils.closeFavouriteFlag is raised in onCreate and lowered in onStop.
 */
package com.vellenia.vge;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvenix.logging.VLog;
import com.lanvenix.mvc.Utils;
import com.vellenia.vge.bean.FavouriteBean;

public class AddFavouriteAudioActivity extends VGEParentActivity {

	private static final String TAG = "AddFavouritesAudioActivity";
	
	Activity activity;
	int favPosition;
	
	FavouriteBean favourite;
	/**
	 * Stays false when the intent has no extras, so the form opens blank for a new favourite and
	 * the delete button is hidden.
	 */
	boolean editMode = false;
	MeetingsView view;
	/**
	 * Stays null for a new favourite; in edit mode it holds the loaded favourite's id, which is
	 * then passed to saveFav.
	 */
	String favId = null;
	
	@Override
	protected void onStop() {
		super.onStop();
		AppMVCUtils.closeFavouriteFlag = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.edit_favourite_layout);

		// Raised while this screen is in use and lowered again in onStop.
		AppMVCUtils.closeFavouriteFlag = true;

		try {
			view = AppMVC.getInstance().getMeetingsView(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		view.setCurrentActivity(this);

		((Button) findViewById(R.id.SaveFavouriteButton))
				.setOnClickListener(saveFavouriteButtonListener);

		Button deleteButton = ((Button) findViewById(R.id.DeleteFavouriteButton));
		deleteButton.setOnClickListener(deleteFavouriteButtonListener);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle returns false and 0 for missing keys, so extras without "editmode" still open
			// a new favourite.
			editMode = extras.getBoolean("editmode");
			favPosition = extras.getInt("position");
		}

		if (editMode) {
			
			VLog.d(TAG, "Favourite id : " + favPosition);
			// favPosition indexes the favourites list held by the calls MVC; a null entry shows
			// the app error alert instead of a filled form.
			favourite = view.getCallsMVC().getFavs().get(favPosition);
			if (favourite != null) {
				TextView textName = (TextView) findViewById(R.id.FavouriteFormName);
				TextView textPhone = (TextView) findViewById(R.id.FavouriteFormDialNumber);
				TextView textMeetingCode = (TextView) findViewById(R.id.FavouriteFormMeetingCode);
	
				textName.setText(favourite.getName());
				textPhone.setText(favourite.getPhoneNumber());
				textMeetingCode.setText(favourite.getMeetingCode());
	
				favId = favourite.getId();
	
				if (editMode) {
					if (actionBar != null)
						actionBar.setTitle(favourite.getName());
				}
			} else
				Utils.showAlert(this, getString(R.string.appError));

		} else
			deleteButton.setVisibility(View.GONE);

	}

	private View.OnClickListener saveFavouriteButtonListener = new View.OnClickListener() {
		public void onClick(View v) {

			String name = ((TextView) findViewById(R.id.FavouriteFormName))
					.getText().toString();
			String phone = ((TextView) findViewById(R.id.FavouriteFormDialNumber))
					.getText().toString();
			String meetingCode = ((TextView) findViewById(R.id.FavouriteFormMeetingCode))
					.getText().toString();

			VLog.d(TAG, "Save fav : " + name + " " + phone + " " + meetingCode);

			// The empty check short-circuits before Utils.isPhoneNumber; on failure the dialog is
			// shown and nothing is saved.
			if (phone.equals("") || !Utils.isPhoneNumber(phone)) {
				String ok = getString(R.string.OKButtonText);
				String message = getString(R.string.joinMeetingInvalidPhone);
				Utils.showOkDialog(activity, message, ok);
				return;
			}

			// The literal "audio" tags the favourite's type; favId is null when the entry is new.
			view.getCallsMVC().saveFav(favId, name, phone, meetingCode,
					"audio");

		}
	};

	private View.OnClickListener deleteFavouriteButtonListener = new View.OnClickListener() {
		public void onClick(View v) {

			String name = ((TextView) findViewById(R.id.FavouriteFormName))
					.getText().toString();

			// Uses the favourite loaded in onCreate; the button is hidden unless the screen is in
			// edit mode.
			view.getCallsMVC().deleteFav(favourite.getId());

		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate just finishes this screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
