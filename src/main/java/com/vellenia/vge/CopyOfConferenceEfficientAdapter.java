/*
 * Turns a list of ParticipantBean records into rows of a conference participant list. Each row
 * layout is inflated once and then reused through a cached holder of its child views. getView
 * binds the name, phone and the mute, talking and leader icons. When isLeaderCall is set and the
 * participant's type is not "0", it also wires an expandable controls area and a mute toggle.
 * Every button action calls view.mvc with the participant's id as a string, and refresh redraws
 * the rows from whichever list is current.
 */
package com.vellenia.vge;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellenia.vge.bean.ParticipantBean;

import java.util.ArrayList;
import java.util.List;

public class CopyOfConferenceEfficientAdapter extends BaseAdapter implements
        Filterable {
	
    /**
     * Public and replaceable: counts, items, ids and click handlers all read this field when they
     * run, so a handler bound earlier uses whatever list is current when tapped.
     */
    public List<ParticipantBean> participantList;
    private LayoutInflater mInflater;
    private ConferenceView view;
    private Activity context;
    /**
     * Set from outside this class. When true, rows whose participant type is not "0" get the
     * expand arrow and the mute control; the default false gives no row these controls.
     */
    public boolean isLeaderCall = false;
    
    public CopyOfConferenceEfficientAdapter(Activity context, ConferenceView view) {
    	this.view = view;
        participantList = new ArrayList<ParticipantBean>();
        mInflater = LayoutInflater.from(context);
        this.context = context;
    } 
       
    /**
     * Only triggers a redraw, so after swapping the list with setParticipantList, call this to
     * make the rows match.
     */
    public void refresh(){
    	notifyDataSetChanged();
    }
    
    /**
     * Keeps the given reference without copying it, so later changes to that list show up on the
     * next redraw.
     */
    public void setParticipantList (List<ParticipantBean> partList){
    	participantList = partList;
    }
    
    @Override  
    public void notifyDataSetChanged() {
    	System.out.println("CONF NOTIFY DATA CHANGED");
        super.notifyDataSetChanged();
    }
    
    public int getCount() {
        return participantList.size();
    }

   
    public Object getItem(int position) {
        return participantList.get(position);
    }

   
    /**
     * Uses the participant's own id, so the row id follows the participant rather than its
     * position.
     */
    public long getItemId(int position) {
        return participantList.get(position).getId();
    }

    
    public View getView(final int position, View convertView, ViewGroup parent) {
        //A ViewHolder keeps references to children views to avoid unneccessary calls
        //to findViewById() on each row.
    	System.out.println("Get view position : " + position);
        ParticipantViewHolder partView;

        //When convertView is not null, we can reuse it directly, thereby avoiding
        //similar unnecessary calls to findViewById() on each row, which is expensive
        //for each row inflation.
        if (convertView == null) {
        	System.out.println("CONVERT VIEW IS NULL : INFLATING");
            // The layout is inflated with a null parent, so it is not attached here; the list
            // attaches the returned view.
            convertView = mInflater.inflate(R.layout.conference_participant_adapter, null);

            //Creates a ViewHolder and store references to the children views
            //we want to bind data to.
            partView = new ParticipantViewHolder();
            partView.topArea = (LinearLayout)convertView.findViewById(R.id.ParticipantTopArea);
            partView.muteButton = (Button)convertView.findViewById(R.id.ParticipantMuteButton);
            partView.privateButton = (Button)convertView.findViewById(R.id.ParticipantPrivateButton);
            partView.disconnectButton = (Button)convertView.findViewById(R.id.ParticipantDisconnectButton);
            partView.arrow =(ImageView) convertView.findViewById(R.id.ParticipantArrowIcon);
            partView.name = (TextView) convertView.findViewById(R.id.ParticipantName);
            partView.phone = (TextView) convertView.findViewById(R.id.ParticipantPhoneNumber);
            partView.talkingIcon = (ImageView) convertView.findViewById(R.id.ParticipantTalkingIcon);
            partView.leaderIcon = (ImageView) convertView.findViewById(R.id.ParticipantLeaderIcon);
            partView.muteIcon = (ImageView) convertView.findViewById(R.id.ParticipantMuteIcon);
            partView.buttonsArea = (LinearLayout) convertView.findViewById(R.id.ParticipantsAllButtonsLayout);

            // The holder travels with the view, so a recycled row skips all the lookups in this
            // branch.
            convertView.setTag(partView);
        } else {
        	System.out.println("CONVERT VIEW NOTNULL : REUSING");
            // Get the ViewHolder back to get fast access to the TextViews.
            partView = (ParticipantViewHolder) convertView.getTag();
        }

        // Bind the data efficiently with the holder.
        ParticipantBean currentPart = participantList.get(position);
        partView.name.setText(currentPart.getName());
        partView.phone.setText(currentPart.getPhoneNumber());
        System.out.println("*PART " + position);
        if(currentPart.isMuted()){
        	partView.muteIcon.setVisibility(View.VISIBLE);
        }else{
        	partView.muteIcon.setVisibility(View.INVISIBLE);
        }
        if(currentPart.isTalking()){
        	partView.talkingIcon.setVisibility(View.VISIBLE);
        }else{
        	partView.talkingIcon.setVisibility(View.INVISIBLE);
        }
        // Type "0" marks the row that shows the leader icon. getType must not return null, because
        // equals is called on its result.
        boolean isParticipantTypeZero = currentPart.getType().equals("0")?true:false;
        if(isParticipantTypeZero){
        	partView.leaderIcon.setVisibility(View.VISIBLE);
        }else{
        	partView.leaderIcon.setVisibility(View.INVISIBLE);
        }
        // A final copy, so the anonymous listeners below capture the holder of this exact row.
        final ParticipantViewHolder holder = partView;
        if(!isParticipantTypeZero && isLeaderCall){
        	System.out.println("SETTINGUP PARTICIPANT CONTROLS");
        	partView.arrow.setVisibility(View.VISIBLE);
        	partView.topArea.setOnClickListener(new View.OnClickListener(){
        		public void onClick(View v){
        			LinearLayout layout = holder.buttonsArea;
        			// Toggles between GONE and VISIBLE and swaps the arrow to match: a collapsed
        			// row opens and shows the up arrow, and an open row collapses and shows the
        			// down arrow.
        			if(layout.getVisibility() == View.GONE){
        				
        				layout.setVisibility(View.VISIBLE);
        				holder.arrow.setBackgroundResource(R.drawable.icon_arrow_up);
        			}else{
        				layout.setVisibility(View.GONE);
        				holder.arrow.setBackgroundResource(R.drawable.icon_arrow_down);
        			}
        		}
        	});
        	partView.muteButton.setOnClickListener(new View.OnClickListener(){
        		public void onClick(View v){
        			System.out.println("MUTE");
        			// The request is chosen from the icon shown, not from the bean. An INVISIBLE
        			// icon, meaning the row was bound as not muted, asks to mute; otherwise it
        			// asks to unmute. The icon itself only changes on a later rebind.
        			if(holder.muteIcon.getVisibility() == View.INVISIBLE){ 
        				System.out.println("Setting MUTE TO : true");
        				// position is captured when the row is bound, so the id comes from
        				// whatever entry sits at that index in the current list when the button is
        				// tapped.
        				view.mvc.mute(true, Integer.toString(participantList.get(position).getId()));
        			}else{
        				System.out.println("Setting MUTE TO : false");
        				view.mvc.mute(false, Integer.toString(participantList.get(position).getId()));
        			}
        		}
        	});
        }else{
        	partView.arrow.setVisibility(View.INVISIBLE);
        	// A recycled row drops the controls of the participant it showed before.
        	partView.topArea.setOnClickListener(null);
        	partView.muteButton.setOnClickListener(null);
        	// Collapsing the area and resetting the arrow keeps a recycled row that was expanded
        	// from staying open.
        	partView.buttonsArea.setVisibility(View.GONE);
        	partView.arrow.setBackgroundResource(R.drawable.icon_arrow_down);
        }
        // The private and disconnect listeners are set on every row, whatever its type or leader
        // mode.
        partView.privateButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		System.out.println("private");
        		// The direction comes from the bean's current private flag: a non-private
        		// participant is asked to go private, and a private one to leave it.
        		if(!participantList.get(position).isPrivate()){
        			System.out.println("Setting PRIVATE TO : true");
        			view.mvc.privateCall(String.valueOf(participantList.get(position).getId()), true);
    			}else{
    				System.out.println("Setting PRIVATE TO : false");
    				view.mvc.privateCall(String.valueOf(participantList.get(position).getId()), false);
    			}
        	}
        });
        partView.disconnectButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		System.out.println("Setting DISCONECT TO : true");
        		view.mvc.disconnect(String.valueOf(participantList.get(position).getId()));
        	}
        });
        return convertView;
    }

    /**
     * Caches the child views of one inflated row; one holder is made per inflation and stored as
     * the row's tag.
     */
    static class ParticipantViewHolder {
    	LinearLayout topArea;
        Button muteButton;
        Button privateButton;
        Button disconnectButton;
        
        ImageView arrow;
        TextView name;
        TextView phone;
        ImageView talkingIcon;
        ImageView leaderIcon;
        ImageView muteIcon;
       
        LinearLayout buttonsArea;
    }

	@Override
	public Filter getFilter() {
		// Returns null, so no filter is provided for this list.
		return null;
	}

	

}
