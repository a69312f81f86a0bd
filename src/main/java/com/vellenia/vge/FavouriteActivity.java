/*
 * Shows a form for adding or editing a saved favourite with a name, dial number and meeting code.
 * Saves and deletes go to the calls controller reached through the meetings view. The launching
 * intent's "editmode" and "position" extras decide the mode. In edit mode the form is filled from
 * the favourite at that position and its id is kept for saving; otherwise the delete button is
 * hidden and favId stays null. A static flag in AppMVCUtils is raised in onCreate and lowered in
 * onStop.
 */
package com.vellenia.vge;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvenix.mvc.Utils;
import com.vellenia.vge.bean.FavouriteBean;

public class FavouriteActivity extends VGEParentActivity {
    MeetingsView view;
    
    boolean editMode = false;
    FavouriteBean favourite;
    
    /**
     * Null for a new favourite, so saveFav receives null then; in edit mode it holds the id of the
     * loaded favourite.
     */
    String favId = null;
    int favPosition;
    
    protected void onStop(){
    	super.onStop();
		// closeFavouriteFlag stays true only between onCreate and onStop of this screen.
		AppMVCUtils.closeFavouriteFlag = false;
	}
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_favourite_layout);
		AppMVCUtils.closeFavouriteFlag = true;
		try{
			view  = AppMVC.getInstance().getMeetingsView(this); 
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Registers this screen with the meetings view so that its callbacks act on this activity.
		view.setCurrentActivity(this);
		Button saveFavouriteButton = (Button)findViewById(R.id.SaveFavouriteButton);
		saveFavouriteButton.setOnClickListener(saveFavouriteButtonListener);
		Button deleteFavouriteButton = (Button)findViewById(R.id.DeleteFavouriteButton);
		deleteFavouriteButton.setOnClickListener(deleteFavouriteButtonListener);
		
		Bundle bundle = this.getIntent().getExtras();
        if(bundle!=null){
        	// If the intent has no extras, editMode stays false and favPosition stays 0.
        	editMode = bundle.getBoolean("editmode");
        	favPosition = bundle.getInt("position");
        }
        
        if(editMode){
        	
        	System.out.println("Favourite id : " + favPosition);
        	// favPosition indexes the controller's favourites list; for example, position 2 loads
        	// the third favourite.
        	favourite = view.getCallsMVC().getFavs().get(favPosition);
        	if(favourite != null){
        		TextView name = (TextView)findViewById(R.id.FavouriteFormName);
        		TextView phoneNumber = (TextView)findViewById(R.id.FavouriteFormDialNumber);
        		TextView meetingCode = (TextView)findViewById(R.id.FavouriteFormMeetingCode);
        		name.setText(favourite.getName());
        		phoneNumber.setText(favourite.getPhoneNumber());
        		meetingCode.setText(favourite.getMeetingCode());
        		favId = favourite.getId();
        	}else{
				Utils.showAlert(this, getString(R.string.appError));	
        	}
        }else{
        	// A new favourite has nothing to delete, so the delete button is removed from the
        	// layout.
        	deleteFavouriteButton.setVisibility(View.GONE);
        }
	}
	private View.OnClickListener saveFavouriteButtonListener = new View.OnClickListener(){
		public void onClick(View v) {
			TextView favouriteFormNameTextView = (TextView)findViewById(R.id.FavouriteFormName);
			String favouriteFormName = favouriteFormNameTextView.getText().toString();
			TextView favouriteFormDialNumberTextView = (TextView)findViewById(R.id.FavouriteFormDialNumber);
			String favouriteFormDialNumber= favouriteFormDialNumberTextView.getText().toString();
			TextView favouriteFormMeetingCodeTextView = (TextView)findViewById(R.id.FavouriteFormMeetingCode);
			String favouriteFormMeetingCode= favouriteFormMeetingCodeTextView.getText().toString();
			System.out.println("Save fav : " + favouriteFormName + " " + 
					favouriteFormDialNumber + " " + favouriteFormMeetingCode);
			// The values are sent as typed, with the media type fixed to "audio".
			view.getCallsMVC().saveFav(favId,favouriteFormName,favouriteFormDialNumber, favouriteFormMeetingCode, "audio");
		}
	};
	private View.OnClickListener deleteFavouriteButtonListener = new View.OnClickListener(){
		public void onClick(View v) {
			TextView favouriteFormNameTextView = (TextView)findViewById(R.id.FavouriteFormName);
			favouriteFormNameTextView.getText().toString();	
			// Uses the favourite loaded in onCreate; the button is visible only in edit mode.
			view.getCallsMVC().deleteFav(favourite.getId());
		}
	};
}
