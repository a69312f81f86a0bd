/*
 * List adapter for the favourites screen, reading its rows from the MeetingsView's
 * getCallsMVC().getFavs(). Each row shows a favourite's name; its edit area opens the audio or
 * video favourite editor in edit mode for that position, and its call area opens a confirmation
 * dialog built by showStartCallDialog. Confirming there starts a video conference through
 * MeetingsView or launches ConferenceActivity for result with the call details in a bundle, unless
 * a call is already in progress. refresh() and notifyDataSetChanged() both reload the list from
 * the MVC.
 */
package com.vellenia.vge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvenix.logging.VLog;
import com.lanvenix.mvc.Utils;
import com.vellenia.vge.bean.FavouriteBean;

import java.util.ArrayList;
import java.util.List;

public class FavouritesEfficientAdapter extends BaseAdapter implements Filterable{
	
	private static final String TAG = "FavEffAdapter";
	
	private List<FavouriteBean> favouriteList = new ArrayList<FavouriteBean>(); 
	
	private LayoutInflater mInflater;		
	
	/**
	 * Source of the favourites and of startVideoConference; the constructor reads it at once, so
	 * it must be non-null.
	 */
	private MeetingsView view;
	
	/**
	 * Used to start the editor activities and to format the call button text.
	 */
	private final Activity context; 
	
	public FavouritesEfficientAdapter(Activity context, MeetingsView view) {
		super();
		this.view = view;
		this.favouriteList = view.getCallsMVC().getFavs();				 		
		this.mInflater = LayoutInflater.from(context);		
		this.context = context;
	}
	
	public void refresh(){
		notifyDataSetChanged();		
	}
	
	@Override
	public void notifyDataSetChanged() {
		VLog.d(TAG, "notifyDataSetChanged");
		super.notifyDataSetChanged();
		favouriteList = view.getCallsMVC().getFavs();
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
            
            VLog.d(TAG, "getView. Position: " + position);
            final FavoriteViewHolder holder;
            if (convertView == null) {
            	convertView = mInflater.inflate(R.layout.favourite_adapter, null);                    
            	holder = new FavoriteViewHolder();                    
            	holder.name = (TextView)convertView.findViewById(R.id.favoriteName);
            	holder.callButton = (Button)convertView.findViewById(R.id.favoriteCallButton);
            	holder.callClickArea = (RelativeLayout) convertView.findViewById(R.id.favouriteCallClickArea);
            	holder.favouriteEdition = (RelativeLayout) convertView.findViewById(R.id.favouriteEdit);
            	convertView.setTag(holder);
            	// The button takes no clicks itself, so taps reach callClickArea, which handles
            	// calls.
            	holder.callButton.setClickable(false);
            	// An empty listener makes the whole row take clicks without acting on them.
            	convertView.setOnClickListener(new View.OnClickListener() {					
					public void onClick(View v) {
						
					}
				});
            } else {
               holder = (FavoriteViewHolder) convertView.getTag();
            }
            final FavouriteBean favorite = favouriteList.get(position);
            holder.name.setText(favorite.getName());
            // Video favourites get the video button background.
            if (favorite.isVideoTypeFav()) {
            	holder.callButton.setBackgroundResource(R.drawable.btn_calendar_vma);            	            	
			}             
            final Button callButton = (Button)convertView.findViewById(R.id.favoriteCallButton);
            //adding listeners
            holder.favouriteEdition.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					VLog.d(TAG, "click open fav");
					Intent curActivity;
					// The favourite's type picks the editor; both get editmode=true and position,
					// the index in favouriteList.
					if (favorite.isVideoTypeFav()) {
						curActivity = new Intent(v.getContext(),AddFavouriteVideoActivity.class);
					} else {
						curActivity = new Intent(v.getContext(),AddFavouriteAudioActivity.class);
					}
					Bundle bundle = new Bundle();
					bundle.putBoolean("editmode", true);
					bundle.putInt("position", position);
					curActivity.putExtras(bundle);
					context.startActivity(curActivity);										
				}
			});
            
            holder.callClickArea.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					VLog.d(TAG, "Make call");
					view.getCallsMVC().getFavById(position);
					// Fetches the favourite by list position; its meeting code goes both as
					// meetingCode and as the host pin argument, with leader and the callback
					// button off.
					FavouriteBean favBean = view.getCallsMVC().getFavById(position);
					showStartCallDialog(favBean.getName(),favBean.getPhoneNumber(),favBean.getMeetingCode(),v.getContext(),
							v.getContext().getString(R.string.JoinCallMessageMeetingTitleFavourite, favBean.getName()),
							context.getString(R.string.JoinCallButtonText, favBean.getName()), false, false, favorite.isVideoTypeFav(), favBean.getMeetingCode());				
				}
			});
            final Button callButt = (Button)convertView.findViewById(R.id.favoriteCallButton);
            // Returning false lets the touch go on to the click listener while the button is shown
            // pressed.
            holder.callClickArea.setOnTouchListener(new View.OnTouchListener() {				
				public boolean onTouch(View v, MotionEvent event) {					
					callButton.setPressed(true);
					return false;
				}
			});
            return convertView;
	}      
	
	static class FavoriteViewHolder{
		TextView name;
		Button callButton;
		RelativeLayout callClickArea;
		RelativeLayout favouriteEdition;		
	}
	
	@Override
	public Object getItem(int position) {
		return favouriteList.get(position);
	}
	
	public int getCount() {		
		return favouriteList.size();
	}
	
	/**
	 * Builds a non-cancelable confirmation dialog, so only its buttons close it. On confirm, a
	 * call already in progress gets only an alert; otherwise isMeetingTypeVideo chooses between
	 * MeetingsView.startVideoConference and a ConferenceActivity launch. fContext must be an
	 * Activity because it is cast to start ConferenceActivity for result.
	 */
	private void showStartCallDialog(final String confName, final String numberOrUrl, final String meetingCode, final Context fContext, String message, String positiveButtonText, final boolean leader, boolean showCallbackButton, final boolean isMeetingTypeVideo, final String aHostPin) {
		AlertDialog dialog = new AlertDialog.Builder(fContext).create();	
		dialog.setCancelable(false);
		dialog.setMessage(message);	
		
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,positiveButtonText, new DialogInterface.OnClickListener() {		
			public void onClick(DialogInterface dialog, int which) {				
				dialog.dismiss();				
				if(AppMVC.getInstance().getConferenceView(fContext).mvc.isCallInProgress()){
					Utils.showAlert(fContext, fContext.getString(R.string.AlertCallInProgressJoinMessage));
				}else{
					Bundle bundle = new Bundle();
					if (isMeetingTypeVideo) {
						// A null pin becomes an empty joining string, and password protection
						// follows from a non-empty pin: pin 1234 gives true, while null or empty
						// gives false.
						String joiningUrl = aHostPin==null?"":aHostPin;						
						boolean isPasswordProtected = (aHostPin!=null) && (aHostPin.length() > 0);
						view.startVideoConference(confName, isPasswordProtected, numberOrUrl, joiningUrl, false, null, null);
					} else {
						// Audio calls pass their details as extras: number holds numberOrUrl and
						// meetingCode holds the code, with call=true and callback=false.
						bundle.putString("confName", confName);
						bundle.putBoolean("leader", leader);
						bundle.putBoolean("callback", false);
						bundle.putString("meetingCode", meetingCode);
						bundle.putString("number", numberOrUrl);
						bundle.putBoolean("call", true);				
						((Activity) fContext).startActivityForResult(new Intent(fContext, ConferenceActivity.class).putExtras(bundle), Constant.REQUEST_CODE_FOR_CONFERENCE_ACTIVITY);						
					}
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
		
		// In the callback bundle, "code" carries numberOrUrl and "number" carries meetingCode. The
		// call-in-progress alert is shown after ConferenceActivity has been started.
		if (showCallbackButton) {
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL,"Request Callback", new DialogInterface.OnClickListener() {		
				public void onClick(DialogInterface dialog, int which) {
					try{
						AppMVC.getInstance().getConferenceView(context);
					}catch (Exception e) {
						try{
							e.printStackTrace();
						}catch (Exception e2) {
							e2.printStackTrace();
							return;
						}
					}
					try{
						Bundle bundle = new Bundle();
						bundle.putBoolean("leader", leader);
						bundle.putBoolean("callback", true);
						bundle.putString("code", numberOrUrl);
						bundle.putString("number", meetingCode);
						dialog.dismiss();
						((Activity) fContext).startActivityForResult(new Intent(fContext, ConferenceActivity.class).putExtras(bundle), Constant.REQUEST_CODE_FOR_CONFERENCE_ACTIVITY);
						if (AppMVC.getInstance().getConferenceView(fContext).mvc.isCallInProgress()) {
							Utils.showAlert(fContext, fContext.getString(R.string.AlertCallInProgressStartMessage));
						}						
					}catch (Exception e) {
						e.printStackTrace();
					}									
				}
			});	
		}

		dialog.show();
	}

	public Filter getFilter() {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Row ids equal positions, so they change when the list changes.
		return position;
	}
	
}
