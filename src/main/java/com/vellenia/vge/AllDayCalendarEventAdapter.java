/*
 * Shows one day's all-day calendar events as a list sorted by title, and opens an event when its
 * info area is tapped. Events come from MeetingsView's calls MVC for a day offset. The constructor
 * and every notifyDataSetChanged call reload and re-sort them, and refresh changes the offset
 * before such a reload. A tap goes through editMeetingSchedule. With a signed-in Microsoft
 * account, the event's cached JSON decides between the app's edit screen and a single-or-series
 * dialog; without one, the system calendar shows the event.
 */
package com.vellenia.vge;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvenix.logging.VLog;
import com.vellenia.vge.bean.ConferenceBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AllDayCalendarEventAdapter extends BaseAdapter 
{
	private List<ConferenceBean> 					mAllDayCalendarEventList;
	private static final String 					TAG = "AllDayCalenda";
	private Context 								mContext; 
	/**
	 * Day offset passed to getAllDayEvents; changed only through refresh.
	 */
	private int										mDayOffset;
	private MeetingsView    						mMeetingView;
	LayoutInflater mInflater = null;	
	
	public AllDayCalendarEventAdapter(Context ctx, MeetingsView mv, int dayOffset)
	{
		super();
		mContext 	 = ctx;
		mDayOffset   = dayOffset;
    	// The field has no initializer, so this branch always runs on construction; it uses mv
    	// directly because mMeetingView is assigned only further down.
    	if(mAllDayCalendarEventList == null)
    	{
    		mAllDayCalendarEventList = new ArrayList<ConferenceBean>();
    		mAllDayCalendarEventList.addAll(mv.getCallsMVC().getAllDayEvents(mDayOffset));
            sortEvents();
    	}
    	mInflater = LayoutInflater.from(mContext);
    	mMeetingView = mv;
	}		
	
    private void sortEvents()
    {
        // Sort events by title
        Collections.sort(mAllDayCalendarEventList,new Comparator<ConferenceBean>(){
            public int compare(ConferenceBean bean1, ConferenceBean bean2)
            {
                // String.compareTo orders by UTF-16 code, so capitals sort before lowercase: "Zoo"
                // comes before "apple".
                return bean1.getTitle().compareTo(bean2.getTitle());
            }
         });
    }
	@Override
	public int getCount() 
	{
		return mAllDayCalendarEventList.size();
	}

	
	@Override
  	public long getItemId(int position) {
		 return 0;
  	}
	@Override
	public Object getItem(int position) {
		return mAllDayCalendarEventList.get(position);
	}
	
	public void refresh(int dayOffset)
	{
		// The offset must be stored first, because the reload below reads it.
		mDayOffset = dayOffset;
		notifyDataSetChanged();
	}

    /**
     * Overridden so that any caller of notifyDataSetChanged, not only refresh, refetches the
     * events before the list redraws; the same list object is cleared and refilled in place.
     */
    @Override
    public void notifyDataSetChanged() 
    {
		List<ConferenceBean> tempAllDayEvent = mMeetingView.getCallsMVC().getAllDayEvents(mDayOffset);
		mAllDayCalendarEventList.clear();
		mAllDayCalendarEventList.addAll(tempAllDayEvent);
        sortEvents();
    	super.notifyDataSetChanged();
		VLog.d(TAG, "tempAllDayEvent = "+tempAllDayEvent);
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View      row    = convertView;
		EventHolder holder;
			
		// A recycled row is reused only when it carries an EventHolder tag; a null row or a row
		// from another layout is inflated anew.
		boolean needsToCreateLayoutView   = ((row  ==   null)  || (!(row.getTag() instanceof EventHolder)));

		if(needsToCreateLayoutView)
		{
			row = mInflater.inflate(R.layout.schedule_all_day_event_row_item, null);
			holder = new EventHolder();
			holder.name = (TextView)row.findViewById(R.id.scheduleEventRowItemName);
			holder.separator = (RelativeLayout)row.findViewById(R.id.scheduleAllDayEventRowSeparator);
			holder.infoLayout = (RelativeLayout)row.findViewById(R.id.infoLayout);
			holder.infoButton = (Button)row.findViewById(R.id.infoButton);
			row.setTag(holder);
		}
		else 
		{
			holder =  (EventHolder)row.getTag();
			// Reset because a recycled row may earlier have been the last row, where the separator
			// was hidden; without this a middle row could lose its divider.
			holder.separator.setVisibility(View.VISIBLE);
		}
		holder.name.setText(mAllDayCalendarEventList.get(position).getTitle());
		// The last row has no separator below it; with three events, only position 2 hides it.
		if(position == mAllDayCalendarEventList.size() - 1)
		{
			holder.separator.setVisibility(View.GONE);
		}
		// A non-clickable button does not consume the touch, so a tap on it reaches infoLayout's
		// listener.
		holder.infoButton.setClickable(false);
		
		holder.infoLayout.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				// The event is looked up at tap time in the list as it stands then, so a reload
				// since binding changes which event this position names.
				ConferenceBean selectedEvent = mAllDayCalendarEventList.get(position);
				editMeetingSchedule(selectedEvent);
			}
		});
		
		return row;
	}
	
	private void editMeetingSchedule(ConferenceBean selectedEvent)
	{
		if(AppMVC.getInstance().getMicrosoftCalendarMVC().isUserLoggedInToMSAcc())
		{
			JSONObject confJSONObject = AppMVC.getInstance().getMicrosoftCalendarMVC(). 
					getEventJSONObject(selectedEvent.getId());
				String seriesMasterId = null;
				try {
					seriesMasterId = confJSONObject == null ? null : confJSONObject.getString("seriesMasterId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A series id counts as absent when the event is not held while a new scan
				// refills the cache, or the key is missing, empty, or the string
				// "null", which getString yields for a JSON null. Only a real series id offers the
				// single-or-series dialog.
				if(seriesMasterId != null && !seriesMasterId.isEmpty() && !seriesMasterId.equals("null"))
				{
					createEditMeetingButtonDialog(mContext ,selectedEvent, seriesMasterId);
				}
				else
				{
					// A plain event, or one whose JSON is not in the cache, opens the app's editor
					// keyed by eventId alone.
					Intent intent = new Intent(mContext, AddUpdateCalendarEventActivity.class);
					intent.putExtra("eventId", selectedEvent.getId());
					mContext.startActivity(intent);
				}
		}
		else
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			// Without a Microsoft account the id is parsed as a numeric calendar provider event
			// id: id "42" gives the Events content URI ending in /42, opened with ACTION_VIEW.
			Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Integer.parseInt(selectedEvent.getId()));
			i.setData(uri);
			mContext.startActivity(i);
		}
		
	}
	//Edit meeting dialog	
		public void createEditMeetingButtonDialog(final Context aContext, final ConferenceBean aConfBean, final String aSeriesMasterId)
		{
			// Reuses the video meeting row dialog layout. Its first button opens the tapped
			// occurrence and its second the whole series. The audio button is hidden and the last
			// button cancels.
			LayoutInflater inflate = LayoutInflater.from(aContext);
			final View dialogView = inflate.inflate(R.layout.video_meeting_row_dialog_layout, null);
			
			final AlertDialog dialog = new AlertDialog.Builder(aContext, AlertDialog.THEME_HOLO_LIGHT).create();
			dialog.setView(dialogView);
			dialog.show();
			
			JSONObject confJSONObject = AppMVC.getInstance().getMicrosoftCalendarMVC().getEventJSONObject(aConfBean.getId());
			// Stays false, and so gives the view-only labels, when reading the calendarId key
			// throws.
			boolean calendarIsEditable = false;
			try {
				calendarIsEditable = AppMVC.getInstance().getMicrosoftCalendarMVC().isCalendarEditable(confJSONObject.getString("calendarId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			TextView meetingDialogHeaderText 					= (TextView)dialogView.findViewById(R.id.tv_videoMeetingRowDialogHeaderText);
			Button viaVMAAppButton 								= (Button) dialogView.findViewById(R.id.b_videoMeetingRowDialogJoinViaVMAApp);
			Button roomSystemButton 							= (Button) dialogView.findViewById(R.id.b_videoMeetingRowDialogJoinRoomSystem);
			Button audioButton 									= (Button) dialogView.findViewById(R.id.b_videoMeetingRowDialogJoinByAudio);
			Button cancelButton 								= (Button) dialogView.findViewById(R.id.b_videoMeetingRowDialogCancel);
			
			meetingDialogHeaderText.setText(aConfBean.getTitle());
			
				
				// The label switches between edit and view wording by whether the event's calendar
				// is editable; both labels open the same screen.
				viaVMAAppButton.setText(aContext.getResources().getString(calendarIsEditable ? R.string.MSGraphEditSingleEventButtonTitle : R.string.MSGraphViewSingleEventButtonTitle));
				viaVMAAppButton.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) 
					{
						dialog.dismiss();
						Intent intent = new Intent(aContext, AddUpdateCalendarEventActivity.class);
						intent.putExtra("eventId", aConfBean.getId());
						aContext.startActivity(intent);
					}
				});
				roomSystemButton.setText(aContext.getResources().getString(calendarIsEditable ? R.string.MSGraphEditMasterEventButtonTitle : R.string.MSGraphViewMasterEventButtonTitle));
				roomSystemButton.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) 
					{
						dialog.dismiss();
						JSONObject confJSONObject = AppMVC.getInstance().getMicrosoftCalendarMVC(). 
								getEventJSONObject(aConfBean.getId());
						Intent intent = new Intent(aContext, AddUpdateCalendarEventActivity.class);
						// The series master id becomes the event to open, and the tapped
						// occurrence goes along as subEventId.
						intent.putExtra("eventId", aSeriesMasterId);
						intent.putExtra("subEventId", aConfBean.getId());
						aContext.startActivity(intent);
					}
				});
		
				audioButton.setVisibility(View.GONE);
			cancelButton.setText(aContext.getResources().getString(R.string.CancelButtonText));
			cancelButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
	
	
	/**
	 * Caches a row's child views in its tag, so rebinding a recycled row needs no findViewById
	 * calls.
	 */
	static class EventHolder
	{
		TextView  			name; 	
		Button  			infoButton; 
		RelativeLayout 		separator; 
		RelativeLayout 		infoLayout;
	}
	

}
