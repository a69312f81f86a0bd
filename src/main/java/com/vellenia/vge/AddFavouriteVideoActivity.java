/*
 * Runs the form for creating or editing a video favourite, whose address is a VMR URL rather than
 * a phone number. onCreate sets up the meetings view, the buttons and edit-mode prefill in the
 * same way as the audio form. It also attaches three listeners to the URL field. Typing or gaining
 * focus calls updateAutoCompleteText, which shows the address with the registration's VMR domain
 * as the hint of a second field. Pressing Enter writes that domain into the field itself, and
 * losing focus clears the hint. Save completes the address the same way and passes it to the calls
 * MVC tagged "video". closeFavouriteFlag is raised in onCreate and lowered in onStop.
 */
package com.vellenia.vge;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvenix.logging.VLog;
import com.lanvenix.mvc.Utils;
import com.vellenia.vge.bean.FavouriteBean;

public class AddFavouriteVideoActivity extends VGEParentActivity {

	private static final String TAG = "AddFavouritesVideoActivity";
	
	int favPosition;
	
	FavouriteBean favourite;
	/**
	 * Stays false without intent extras, so the form opens blank and the delete button is hidden.
	 */
	boolean editMode = false;
	MeetingsView view;
	String favId = null;
	Activity mCurrentActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mCurrentActivity = AddFavouriteVideoActivity.this;
		setContentView(R.layout.activity_add_or_edit_favourite_video_layout);
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Raised while this screen is in use; onStop lowers it.
		AppMVCUtils.closeFavouriteFlag =  true;
		
		try {
			view = AppMVC.getInstance().getMeetingsView(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		view.setCurrentActivity(this);

		((Button) findViewById(R.id.SaveFavouriteButton)).setOnClickListener(saveFavouriteButtonListener);

		Button deleteButton = ((Button) findViewById(R.id.DeleteFavouriteButton));
		deleteButton.setOnClickListener(deleteFavouriteButtonListener);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			editMode = extras.getBoolean("editmode");
			// Missing keys read as false and 0 from the Bundle.
			favPosition = extras.getInt("position");
		}

		final EditText vmrUrl = (EditText) findViewById(R.id.et_favouriteFormVMRUrl);
		// Every change recomputes the suggestion hint, including the setText calls made by the
		// Enter handler and by edit-mode prefill.
		vmrUrl.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateAutoCompleteText();
			}
		});

		vmrUrl.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acting only on ACTION_DOWN keeps a single Enter press from running the append
				// for both its down and up events.
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							RegisterView registerView = AppMVC.getInstance().getRegisterView(mCurrentActivity);
							String text = vmrUrl.getText().toString();

							// Text that already has an "@" is left alone; for example "room1"
							// becomes "room1" followed by the VMR domain, while "room1@host" stays
							// as typed.
							if (!text.contains("@")) {
								String vmrDomain = registerView.getRegisterMVC().getVmrDomain();
								vmrUrl.setText(text + vmrDomain);
							}
						}
					});
				}

				// Returning false leaves the key event unconsumed, so the EditText's own Enter
				// handling still runs.
				return false;
			}
		});

		vmrUrl.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				// Gaining focus refreshes the suggestion; losing it blanks the hint so no stale
				// completion remains shown.
				if (hasFocus) {
					updateAutoCompleteText();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							((EditText) findViewById(R.id.et_favouriteFormVMRUrlAutoComplete)).setHint("");
						}
					});

				}
			}

		});
		
		if (editMode) {
			VLog.d(TAG, "Favourite id : " + favPosition);
			// favPosition indexes the calls MVC's favourites list; a null entry shows the app
			// error alert.
			favourite = view.getCallsMVC().getFavs().get(favPosition);
			if (favourite != null) {
				TextView textName = (TextView) findViewById(R.id.et_favouriteFormName);
				TextView textMeetingCode = (TextView) findViewById(R.id.et_favouriteFormMeetingCode);

				textName.setText(favourite.getName());
				// The VMR URL lives in the favourite's phone number slot, matching the third
				// argument given to saveFav.
				vmrUrl.setText(favourite.getPhoneNumber());
				textMeetingCode.setText(favourite.getMeetingCode());

				if (editMode) {
					if (actionBar != null)
						actionBar.setTitle(favourite.getName());
				}
				favId = favourite.getId();
			} else {
				Utils.showAlert(this, getString(R.string.appError));
			}
		} else
			deleteButton.setVisibility(View.GONE);
	}
	
	private View.OnClickListener saveFavouriteButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			RegisterView registerView = AppMVC.getInstance().getRegisterView(mCurrentActivity);
			String name = ((TextView) findViewById(R.id.et_favouriteFormName)).getText().toString();
			
			String vmr = ((TextView) findViewById(R.id.et_favouriteFormVMRUrl)).getText().toString();
			// Same completion as the Enter handler, so a bare name saved without pressing Enter
			// still gets the VMR domain.
			if (!vmr.contains("@")) {
				vmr = vmr+registerView.getRegisterMVC().getVmrDomain();
			}
			
			String meetingCode = ((TextView) findViewById(R.id.et_favouriteFormMeetingCode)).getText().toString();
			VLog.d(TAG, "Save fav : " + name + " " + vmr + " " + meetingCode);
			// favId is null for a new favourite; the literal "video" tags the type.
			view.getCallsMVC().saveFav(favId,
										name,
										vmr,
										meetingCode,
										"video");
		}
	};

	private View.OnClickListener deleteFavouriteButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			String name = ((TextView) findViewById(R.id.et_favouriteFormName)).getText().toString();
			// Uses the favourite loaded in onCreate; the button is hidden outside edit mode.
			view.getCallsMVC().deleteFav(favourite.getId());
		}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Puts the completed address only in the hint of the second field, so nothing is written into
	 * the URL field until Enter or save. Typing "room1" gives a hint of "room1" plus the VMR
	 * domain. Empty text, or text containing "@", sets the hint to an empty string.
	 */
	public void updateAutoCompleteText() {

		// Callers are UI listeners, so runOnUiThread runs the block at once on the main thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				RegisterView registerView = AppMVC.getInstance().getRegisterView(mCurrentActivity);
				EditText vmrUrl = (EditText) findViewById(R.id.et_favouriteFormVMRUrl);
				EditText vmrUrlAutoComplete = (EditText) findViewById(R.id.et_favouriteFormVMRUrlAutoComplete);
				String text = vmrUrl.getText().toString();
				String suggestedText = "";

				if (text.length() > 0) {
					if (!text.contains("@")) {
						String vmrDomain = registerView.getRegisterMVC().getVmrDomain();
						suggestedText = text + vmrDomain;
					}
				}

				vmrUrlAutoComplete.setHint(suggestedText);
			}
		});
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AppMVCUtils.closeFavouriteFlag = false;
	}

}
