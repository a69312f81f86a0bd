/*
 * Lists groups from the MeetingsView's groups model in a ListView, one row per group showing its
 * name and a contact count. When the group has contacts, a tap on the row's call area opens a
 * start-call dialog; when it has none, it opens the participant editor. The edit area always opens
 * the editor, and the call button forwards its clicks to the call area. Confirming the dialog
 * bundles the group's JSON with the account's conference code and dial-in number and starts
 * ConferenceActivity for a result. Row count and items come from groupList, which
 * notifyDataSetChanged reloads from the model.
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
import com.vellenia.vge.bean.Group;
import com.vellenia.vge.bean.VGEAccountBean;

import java.util.ArrayList;
import java.util.List;

public class GroupsEfficientAdapter extends BaseAdapter implements Filterable
{
	private static final String TAG = "GroupEfficientAdapter";
	private MeetingsView view;
	private LayoutInflater mInflater;

	/**
	 * Backing list for getCount and getItem; the constructor and every notifyDataSetChanged
	 * replace it with whatever getGroups returns.
	 */
	private List<Group> groupList = new ArrayList<Group>();

	private final Activity context;
	
	public GroupsEfficientAdapter(Activity context, MeetingsView view){
		this.view = view;
		this.groupList = view.getGroupsMVC().getGroups();
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		
	}

	/**
	 * Public entry for a redraw: it only logs and delegates to notifyDataSetChanged, which also
	 * reloads groupList.
	 */
	public void refresh()
	{
		VLog.d(TAG, "refresh");
        notifyDataSetChanged();
	}
	
	/**
	 * Observers are notified first and groupList is then swapped for the model's current list, so
	 * counts and items read after this call come from the fresh list.
	 */
	@Override
	public void notifyDataSetChanged()
	{
		VLog.d(TAG, "notifyDataSetChanged");
		super.notifyDataSetChanged();
		groupList = view.getGroupsMVC().getGroups();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		VLog.d(TAG,"getView. Position: "+position);
		// getItem reads groupList, so position must be below getCount; the click handlers below
		// instead re-read the model by the same position when tapped.
		final Group group = (Group) getItem(position);
		
		FavoriteViewHolder holder;
		
		// A new row is inflated and its child views cached in a holder; a recycled row reuses the
		// holder stored in its tag, so every state below must be set again on each bind.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.favourite_adapter, null);
			
			holder = new FavoriteViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.favoriteName);
			holder.numberOfContacts = (TextView) convertView.findViewById(R.id.numberOfContactsLabel);
			holder.callButton = (Button) convertView.findViewById(R.id.favoriteCallButton);
			holder.callClickArea = (RelativeLayout)convertView.findViewById(R.id.favouriteCallClickArea);
			holder.favouriteEdition = (RelativeLayout) convertView.findViewById(R.id.favouriteEdit);
			
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					
				}
			});
			
		} else {
			holder = (FavoriteViewHolder) convertView.getTag();
		}
		
		convertView.setTag(holder);
		final String name = group.getName();
		final int size = group.getContacts().size();
		VLog.d("GroupEfficientAdapter", "Group name: "+name+ " Participants: " + size);
		
		// Visibility is reset first because a recycled row may have hidden the name; a null or
		// empty name hides it again.
		holder.name.setVisibility(TextView.VISIBLE);
		holder.name.setText(group.getName());
		if(name==null || name.equals("")){
			holder.name.setVisibility(TextView.GONE);
		}
		
		// The no-contacts label is the default and is overwritten below for one or more contacts.
		holder.numberOfContacts.setVisibility(TextView.VISIBLE);
		holder.numberOfContacts.setText(context.getString(R.string.NoGroupContactsLabel));
		
		// Zero contacts: the call button is disabled, and a tap on the call area opens the
		// participant editor in edit mode for this position instead of calling.
		if(size == 0){
			holder.callButton.setEnabled(false);
			holder.callButton.setBackgroundResource(R.drawable.btn_calendar_call);
			
			holder.callClickArea.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					VLog.d("GroupEfficientAdapter", "Click on group. No participants: Opening group in edit mode");
					Group clickedGroup = view.getGroupsMVC().getGroups().get(position);						
					Intent intent = new Intent(v.getContext(), EditGroupParticipantsActivity.class);
					Bundle b = new Bundle();
					b.putBoolean("editmode",true);
					b.putInt("position", position);
					intent.putExtras(b);
					context.startActivity(intent);
				}
			});
			
		}else if(size ==1){
			// Exactly one contact uses the singular label, formatted with 1.
			holder.callButton.setEnabled(true);
			String numberOfPeopleString = context.getString(R.string.NumberOfContactsOneContactLabel, size);
			holder.numberOfContacts.setText(numberOfPeopleString);
		}else if(size>0){
			holder.callButton.setEnabled(true);
			String numberOfPeopleString = context.getString(R.string.NumberOfContactsLabel, size);
			holder.numberOfContacts.setText(numberOfPeopleString);
		}
		// With any contacts, a tap on the call area asks to start the group meeting, replacing the
		// editor listener that a recycled zero-contact row may carry.
		if(size>0){
			holder.callClickArea.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					VLog.d("GroupEfficientAdapter", "Make call");
					// The group is looked up by position from the model at tap time, not taken
					// from the item bound to the row.
					Group clickedGroup = view.getGroupsMVC().getGroups().get(position);						
					showStartCallDialog(clickedGroup,v.getContext(),
							v.getContext().getString(R.string.JoinGroupMeetingDialogText,clickedGroup.getName()),context.getString(R.string.StartGroupMeetingButtonText),false,false);
					
				}
			});
			final Button button = holder.callButton;
			// Touching the call area shows the button as pressed; returning false lets the touch
			// continue, so the click listener above still fires.
			holder.callClickArea.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					VLog.d("GroupEfficientAdapter", "callClickArea onTouch");
					button.setPressed(true);
					return false;
				}
			});
		}
		final RelativeLayout callClickArea = holder.callClickArea;
		// The button just replays a click on the call area, so both share one action; while the
		// button is disabled it receives no clicks.
		holder.callButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callClickArea.performClick();
				
			}
		});
		
		// The edit area opens the participant editor for this position whatever the contact count.
		holder.favouriteEdition.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				VLog.d("GroupEfficientAdapter", "click open group");
				Intent intent = new Intent(v.getContext(), EditGroupParticipantsActivity.class);
				Bundle b = new Bundle();
				b.putBoolean("editmode",true);
				b.putInt("position", position);
				intent.putExtras(b);
				context.startActivity(intent);
			}
		});
		return convertView;
	}
	
	/**
	 * No filtering is offered; callers get null.
	 */
	@Override
	public Filter getFilter() {		
		return null;
	}

	@Override
	public int getCount()
	{
		return groupList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return groupList.get(position);
	}

	/**
	 * Ids are the positions themselves, so an id names a different group once the list changes.
	 */
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups.
	 */
	static class FavoriteViewHolder
	{
		TextView name;
		TextView numberOfContacts;
		Button callButton;
		RelativeLayout favouriteEdition;
		RelativeLayout callClickArea;
	
	}

	/**
	 * Shows a non-cancelable dialog whose message is title and whose positive button, labelled
	 * btnText, starts the group conference; db_context is cast to Activity on confirm, so it must
	 * be one.
	 */
	private void showStartCallDialog(final Group group,final Context db_context,String title,String btnText,final boolean ArrangeCall, final boolean staffGroup) {

		AlertDialog dlg;
		AlertDialog.Builder builder = new AlertDialog.Builder(db_context);
		dlg = builder.create();

		dlg.setCancelable(false);
		dlg.setMessage(title);
		dlg.setButton(DialogInterface.BUTTON_POSITIVE, btnText,
				new DialogInterface.OnClickListener() {

					
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Any exception while getting the conference view is printed and ignored,
						// and the call setup goes on.
						try {
							AppMVC.getInstance().getConferenceView(context);													
						} catch (Exception e) {
							e.printStackTrace();
						}
							String conferenceCode;
							
							
							// The conference code and dial-in number come from the registered
							// account; the group travels as JSON, and the caller is flagged as
							// leader with callback set.
							VGEAccountBean accountBean = AppMVC.getInstance().getRegisterView(context).getRegisterMVC().getVGEAccountData();
							Bundle extras = new Bundle();
							extras.putBoolean("groupCall", true);
							extras.putString("groupJSON", group.asJSON());
							extras.putBoolean("leader", true);
							extras.putBoolean("callback", true);
							conferenceCode = accountBean.getConferenceCode();
							extras.putString("meetingCode", conferenceCode);
							extras.putString("number", accountBean.getDialInNumber());
							extras.putString("confName", "My name");
							dialog.dismiss();
							Intent intent = new Intent(db_context, ConferenceActivity.class);						
							intent.putExtras(extras);
							
							
							((Activity)db_context).startActivityForResult(intent, Constant.REQUEST_CODE_FOR_CONFERENCE_ACTIVITY);
							// Checked after the conference screen is launched: if a call was
							// already in progress, an alert about it is also shown on db_context.
							if(AppMVC.getInstance().getConferenceView(db_context).mvc.isCallInProgress())Utils.showAlert(db_context,db_context.getString(R.string.AlertCallInProgressJoinMessage));
					}
				});
		// Cancel only dismisses the dialog; any exception from dismiss is printed.
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
				new DialogInterface.OnClickListener() {

					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							dialog.dismiss();						
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
		dlg.show();

	}
}
