/*
 * Binds a list of conference participants to list rows. Each row shows the participant's name,
 * number and leader, mute and talking icons, and a background that depends on status. During a
 * leader call, non-leader rows also get an expandable area with mute, private and disconnect
 * buttons, and those buttons send requests through the view's mvc object. The shared state is the
 * public participantList and isLeaderCall. After replacing or changing the list, call refresh so
 * the list is redrawn.
 */
package com.vellenia.vge;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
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

import com.lanvenix.logging.VLog;
import com.vellenia.vge.bean.ParticipantBean;

import java.util.ArrayList;
import java.util.List;

public class ConferenceEfficientAdapter extends BaseAdapter implements Filterable {

	/**
	 * When true, non-leader rows show the arrow, restore their open or closed controls and label
	 * the mute and private buttons. When false, the arrow is hidden on every row.
	 */
	public boolean isLeaderCall = false;

	private ConferenceView view;

	private static final String TAG = "ConferenceEffAdapter";

	private LayoutInflater mInflater;

	/**
	 * Positions in this list are the row positions used by getView and by all the click handlers.
	 */
	public List<ParticipantBean> participantList;

	private CharSequence mMuteText;
	private CharSequence mUnmuteText;
	private Drawable mMuteDrawable;
	private Drawable mUnmuteDrawable;

	private CharSequence mPrivateText;
	private CharSequence mEndPrivateText;
	private Drawable mPrivateDrawable;
	private Drawable mPrivateActiveDrawable;

	private Activity context;

	public ConferenceEfficientAdapter(Activity context, ConferenceView view) {
		super();
		this.view = view;
		this.participantList = new ArrayList<ParticipantBean>();
		mInflater = LayoutInflater.from(context);
		this.context = context;
		fetchResources();
	}

	/**
	 * Texts and icons are loaded once here, so binding a row reuses them (the icons as copies)
	 * instead of reading resources for every row.
	 */
	private void fetchResources() {

		Resources r = context.getResources();

		mMuteText = r.getString(R.string.ParticipantControlMuteButtonText);
		mUnmuteText = r.getString(R.string.ParticipantControlUnmuteButtonText);
		mMuteDrawable = r.getDrawable(R.drawable.icon_participant_muteoff_selector);
		mUnmuteDrawable = r.getDrawable(R.drawable.icon_participant_muteon_selector);

		mPrivateText = r.getString(R.string.ParticipantControlPrivateButtonText);
		mEndPrivateText = r.getString(R.string.ParticipantControlUnprivateButtonText);
		mPrivateDrawable = r.getDrawable(R.drawable.icon_participant_private_normal);
		mPrivateActiveDrawable = r.getDrawable(R.drawable.icon_participant_private_active);
	}

	/**
	 * Redraws the list through the overridden notifyDataSetChanged, which logs before delegating.
	 */
	public void refresh() {

		this.notifyDataSetChanged();
	}

	// ////////////// GETTERS AND SETTERS /////////
	public List<ParticipantBean> getParticipantList() {
		return participantList;
	}

	/**
	 * Only swaps the reference and does not redraw, so call refresh afterwards.
	 */
	public void setParticipantList(List<ParticipantBean> participantList) {
		this.participantList = participantList;
	}

	@Override
	public void notifyDataSetChanged() {
		VLog.d(TAG, "notifyDataSetChanged");
		super.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		VLog.d(TAG, "Get view. Position : " + position);

		ParticipantViewHolder holder = null;
		if (convertView == null) {
			VLog.d(TAG, "CONVERT VIEW IS NULL : INFLATING");
			convertView = mInflater.inflate(R.layout.conference_participant_adapter, null);
			// Creates a ViewHolder and stores references to the child views
			// we want to bind data to.
			holder = new ParticipantViewHolder();
			holder.topArea = (LinearLayout) convertView.findViewById(R.id.ParticipantTopArea);
			holder.muteButton = (Button) convertView.findViewById(R.id.ParticipantMuteButton);
			holder.privateButton = (Button) convertView.findViewById(R.id.ParticipantPrivateButton);
			holder.disconnectButton = (Button) convertView.findViewById(R.id.ParticipantDisconnectButton);
			holder.arrow = (ImageView) convertView.findViewById(R.id.ParticipantArrowIcon);
			holder.name = (TextView) convertView.findViewById(R.id.ParticipantName);
			holder.phone = (TextView) convertView.findViewById(R.id.ParticipantPhoneNumber);
			holder.talkingIcon = (ImageView) convertView.findViewById(R.id.ParticipantTalkingIcon);
			holder.leaderIcon = (ImageView) convertView.findViewById(R.id.ParticipantLeaderIcon);
			holder.muteIcon = (ImageView) convertView.findViewById(R.id.ParticipantMuteIcon);
			holder.buttonsArea = (LinearLayout) convertView.findViewById(R.id.ParticipantsAllButtonsLayout);
			holder.parentLayout = (LinearLayout) convertView.findViewById(R.id.ParticipantContainerLayout);

			// The mute listener is one shared instance, so it is attached only when a row is
			// inflated. It finds its participant from the button tag set during binding. The other
			// listeners are created again on each bind because they capture the position and bean.
			holder.muteButton.setOnClickListener(muteClickListener);

			convertView.setTag(holder);
		} else {
			VLog.d(TAG, "CONVERT VIEW NOTNULL : REUSING");
			// Get the ViewHolder back to get fast access to the child views.
			holder = (ParticipantViewHolder) convertView.getTag();
		}

		// Recycled rows may still be expanded from another participant, so the area is collapsed
		// first. The branch below reopens it from the bean's stored state.
		hideButtonsArea(holder);

		final ParticipantViewHolder partView = holder;
		final ParticipantBean currentPart = this.participantList.get(position);

		partView.name.setText(currentPart.getName());
		partView.phone.setText(currentPart.getPhoneNumber());

		VLog.d(TAG, "*PART " + position);

		// A type of "0" marks the leader. The code below also treats "1" as a participant whose
		// controls can be toggled and "3" as one whose arrow is hidden.
		boolean isLeader = currentPart.getType().equals("0");

		if (isLeader == true) {
			partView.leaderIcon.setVisibility(View.VISIBLE);
		} else {
			partView.leaderIcon.setVisibility(View.INVISIBLE);
		}

		if (!isLeader && this.isLeaderCall == true) {
			partView.arrow.setVisibility(View.VISIBLE);
			// GONE here replaces the INVISIBLE set just above. The click check below toggles only
			// when the leader icon is not VISIBLE.
			partView.leaderIcon.setVisibility(View.GONE);

			if (currentPart.isHasControlsOpen()) {
				showButtonsArea(partView);
			} else {
				hideButtonsArea(partView);
			}
			// muteClickListener reads this tag back with toString and Integer.valueOf to find the
			// bean.
			partView.muteButton.setTag(position);
			if (currentPart.isMuted()) {
				// A muted participant gets the unmute label and icon, and an unmuted one gets the
				// mute label and icon.
				updateButtonResources(partView.muteButton, mUnmuteText, mUnmuteDrawable);
			} else {
				updateButtonResources(partView.muteButton, mMuteText, mMuteDrawable);
			}

			if (currentPart.isPrivate()) {
				updateButtonResources(partView.privateButton, mEndPrivateText, mPrivateActiveDrawable);
			} else {
				updateButtonResources(partView.privateButton, mPrivateText, mPrivateDrawable);
			}

			// The open or closed state is written to the bean as well as the view, so rebinding a
			// recycled row restores it.
			partView.topArea.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Only type "1" rows toggle. For example, a type "3" row ignores taps, though
					// its mute and private labels are still set.
					if (partView.leaderIcon.getVisibility() != View.VISIBLE && currentPart.getType().equals("1")) {
						if (partView.buttonsArea.getVisibility() == View.GONE) {
							showButtonsArea(partView);
							currentPart.setHasControlsOpen(true);
						} else {
							hideButtonsArea(partView);
							currentPart.setHasControlsOpen(false);
						}
					}
				}
			});

			// If the participant type is (3) then make the arrow disapear
			if (currentPart.getType().equals("3")) {
				// The arrow was made visible above. This overrides it after the buttons have been
				// labelled.
				partView.arrow.setVisibility(View.GONE);
			}
		} else {
			partView.arrow.setVisibility(View.GONE);
		}

		// The on or off choice comes from the bean captured at bind time, but the id sent is
		// looked up by position when the click happens.
		partView.privateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				VLog.d(TAG, "private");
				if (!currentPart.isPrivate()) {
					VLog.d(TAG, "Setting PRIVATE TO : true");
					// Not private yet, so the request asks to make this participant private. The
					// branch below asks to end it.
					view.mvc.privateCall(participantList.get(position).getIdStr(), true);
				} else {
					VLog.d(TAG, "Setting PRIVATE TO : false");
					view.mvc.privateCall(participantList.get(position).getIdStr(), false);
				}
			}
		});

		partView.disconnectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				VLog.d(TAG, "Setting DISCONECT TO : true");
				// Sends the id of the participant at this position when the click happens, with no
				// confirmation step.
				view.mvc.disconnect(participantList.get(position).getIdStr());

			}
		});

		// Set the style rules for the mute options
		if (currentPart.isMuted()) {
			partView.muteIcon.setVisibility(View.VISIBLE);
		} else {
			partView.muteIcon.setVisibility(View.INVISIBLE);
		}

		// Set the style rules for the talking icon
		if (currentPart.isTalking()) {
			partView.talkingIcon.setVisibility(View.VISIBLE);
		} else {
			partView.talkingIcon.setVisibility(View.INVISIBLE);
		}

		// Set the style rules for the row background
		if (currentPart.getStatus().equals("Active")) {
			partView.parentLayout.setBackgroundResource(R.drawable.list);
		} else if (currentPart.getStatus().equals("New")) {
			partView.parentLayout.setBackgroundResource(R.drawable.list_newcaller);
		} else if (currentPart.getStatus().equals("Removed")) {
			partView.parentLayout.setBackgroundResource(R.drawable.list_disconnect);
		}

		return convertView;
	}

	/**
	 * Flips the bean's current mute state. For example, a bean with isMuted true sends mute(false,
	 * id). The shown icon changes only when the list is bound again.
	 */
	View.OnClickListener muteClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = Integer.valueOf(v.getTag().toString());
			ParticipantBean bean = participantList.get(position);
			view.mvc.mute(!bean.isMuted(), bean.getIdStr());

		}
	};

	/**
	 * Holds the row's child views, so findViewById runs once per inflated row rather than on every
	 * bind.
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
		LinearLayout parentLayout;
	}

	@Override
	public int getCount() {
		return participantList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the ParticipantBean at that position as an Object.
		return participantList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Collapses the controls and points the arrow down. showButtonsArea does the reverse, and
	 * together they keep the arrow matching the area.
	 */
	private void hideButtonsArea(ParticipantViewHolder holder) {
		holder.buttonsArea.setVisibility(View.GONE);
		holder.arrow.setBackgroundResource(R.drawable.icon_arrow_down);
	}

	private void showButtonsArea(ParticipantViewHolder holder) {
		holder.buttonsArea.setVisibility(View.VISIBLE);
		holder.arrow.setBackgroundResource(R.drawable.icon_arrow_up);
	}

	private void updateButtonResources(Button button, CharSequence text, Drawable icon) {
		button.setText(text);
		// Places a copy of the icon above the button text, using the drawable's own size; each
		// button needs its own instance for its state and bounds.
		button.setCompoundDrawablesWithIntrinsicBounds(null, icon.getConstantState().newDrawable(), null, null);
	}

	@Override
	public Filter getFilter() {
		return null;
	}

}
