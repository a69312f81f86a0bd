/*
 * Feeds a grid of conference participant cells from a list of participant beans, filling each cell
 * with name, number, photo, mic state and leader marker. The cell also gets a click handler that
 * can open a per-participant menu. The list given to the constructor is kept by reference, and
 * refreshList empties and refills that same list before telling the grid to redraw. Photos and
 * video-call names come from the ConferenceView fetched through AppMVC at construction. Audio and
 * video calls use separate popup menus, and a new menu of a kind first dismisses the earlier one
 * if it is still shown.
 */
package com.vellenia.vge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellenia.vge.bean.ParticipantBean;

import java.util.List;

public class CustomConferenceGridAdapter extends BaseAdapter {
	/**
	 * Same list object the caller passed in, so refreshList changes the caller's list too.
	 */
	private List<ParticipantBean> mParticipantList;
	private Activity mActivity;
	/**
	 * Static, so every adapter instance shares the inflater set by the most recent constructor.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * Holds the last audio menu opened, so it can be dismissed before the next one is shown.
	 */
	private ParticipantMenu mAudioPopupMenu;
	private VideoParticipantMenuPopup mVideoPopupMenu;
	/**
	 * Passed to each menu's showToolTip along with the cell position.
	 */
	private int mNoOfColInGrid;
	private static final String TAG = "ConferenceGridAdapter";
	ConferenceView view;
	private boolean mIsVideoCall;
	/**
	 * Stays false until refreshList sets it, then goes to each menu built on click.
	 */
	private boolean mPrivateMeetingRunning;
	private boolean mInCallView;
	private boolean mIsLeaderCall;

	public CustomConferenceGridAdapter(Activity activity, List<ParticipantBean> participantList,
			int noOfColInGrid, boolean isVideoCall, boolean inCallView, boolean isLeaderCall) {
		mNoOfColInGrid = noOfColInGrid;
		mActivity = activity;
		mParticipantList = participantList;
		// The activity must be a ConferenceActivity; any other Activity makes this cast throw
		// ClassCastException.
		ConferenceActivity conferenceActivity=(ConferenceActivity)mActivity;
		view = AppMVC.getInstance().getConferenceView(conferenceActivity);
		mIsVideoCall = isVideoCall;
		mInCallView = inCallView;
		mIsLeaderCall = isLeaderCall;
		inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mParticipantList.size();
	}

	@Override
	public Object getItem(int position) {
		return mParticipantList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change when refreshList reorders participants.
		return position;
	}

	public void refreshList(List<ParticipantBean> participantList,
			boolean privateMeetingRunning) {
		// Stored before the redraw, so menus opened on clicks after this refresh get the new
		// value.
		mPrivateMeetingRunning = privateMeetingRunning;
		mParticipantList.clear();
		mParticipantList.addAll(participantList);
		this.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public class Holder {
		ImageView group, mic;
		RelativeLayout mainBgRl;
		TextView name, phoneNumber;
		ImageView participantImage;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// For a recycled cell this fresh Holder is replaced by the one stored in the view's tag at
		// inflation.
		Holder holder = new Holder();
		final ParticipantBean curParticipant = (ParticipantBean) getItem(position);
		if (convertView == null) {
			convertView = inflater
					.inflate(R.layout.in_call_participant_cell, null);

			holder.name = (TextView) convertView
					.findViewById(R.id.tv_in_participant_name);
			holder.phoneNumber = (TextView) convertView
					.findViewById(R.id.tv_in_participant_phone_number);
			holder.participantImage = (ImageView) convertView
					.findViewById(R.id.iv_participant_photo);
			holder.mic = (ImageView) convertView
					.findViewById(R.id.iv_in_participant_speaker);
			holder.group = (ImageView) convertView
					.findViewById(R.id.iv_in_participant_group);
			holder.mainBgRl = (RelativeLayout) convertView
					.findViewById(R.id.rl_in_cell_participant_main);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();

		}

		if (curParticipant.isParticipantAsNew()) {
			holder.mainBgRl.setBackgroundResource(R.drawable.btn_participant_active);
		}

		holder.name.setText(curParticipant.getName());
		holder.phoneNumber.setText(curParticipant.getPhoneNumber());
		// Both icons are made visible first so a recycled cell hidden earlier shows again; the
		// branches below hide them where needed.
		holder.mic.setVisibility(View.VISIBLE);
		holder.group.setVisibility(View.VISIBLE);
		String name = curParticipant.getName();
		// Participants without a name are shown with a placeholder text
		boolean nameAvailable = true;
		if (name.length() == 0) {
			name = mActivity.getString(R.string.UnknownPartNameText);
			nameAvailable = false;
		}
		// In video calls a named participant's label is resolved by ConferenceView from id and
		// name, and an unnamed one shows the placeholder.
		if (mIsVideoCall) {

			if (nameAvailable)
				holder.name.setText(view.getNameForVideoNumber(
						mActivity,
						"" + curParticipant.getIdStr(),
						curParticipant.getName()));
			else
				holder.name.setText(name);
		}
		// A recycled cell drops the earlier participant's photo; one found below replaces it.
		holder.participantImage.setImageDrawable(null);
		// Audio calls look the photo up by id and phone number; video calls use id and name and
		// skip the lookup when the name is empty.
		if (mIsVideoCall == false) {

			Bitmap bitmap = view.getPhotoForParticipant(""
					+ curParticipant.getIdStr(),
					curParticipant.getPhoneNumber());
			if (bitmap != null) {
				holder.participantImage.setImageBitmap(bitmap);
			}

		} else {

			if (nameAvailable) {
				Bitmap bitmap = view.getPhotoForVideoParticipant(
						mActivity,
						"" + curParticipant.getIdStr(),
						curParticipant.getName());
				if (bitmap != null) {
					holder.participantImage.setImageBitmap(bitmap);
				}
			}
		}

		// Talking wins over muted: a participant who is both shows the speaking icon, and one who
		// is neither has the mic icon hidden.
		if (curParticipant.isTalking()) {
			holder.mic.setBackgroundResource(R.drawable.ic_participant_speaking);
		} else {
			if (curParticipant.isMuted()) {
				holder.mic.setBackgroundResource(R.drawable.ic_participant_muted);
			} else {
				holder.mic.setVisibility(View.GONE);
			}

		}
		if (curParticipant.isLeader()) {
			holder.group.setVisibility(View.VISIBLE);
		} else {
			holder.group.setVisibility(View.GONE);
		}

		// Only the leader can open the participant menu
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (mIsLeaderCall) {
							// Audio menus are not offered for the leader or waiting participants;
							// video menus are not offered for the user's own participant.
							if (!mIsVideoCall) {
								if (!curParticipant.isLeader()
										&& !curParticipant.isWaiting()) { 
									final RelativeLayout rl = (RelativeLayout) v
											.findViewById(R.id.rl_in_cell_participant_main);
									// The cell is highlighted before its menu is shown.
									rl.setBackgroundResource(R.drawable.btn_participant_active);
									if (mAudioPopupMenu != null
											&& mAudioPopupMenu.isTooltipShown()) {
										mAudioPopupMenu.dismissTooltip();
									}
									// The menu gets the bean read from the list at click time by
									// the bound position, not the curParticipant captured when the
									// cell was filled.
									mAudioPopupMenu = new ParticipantMenu(
											mActivity,
											mParticipantList.get(position),
											mPrivateMeetingRunning);
									mAudioPopupMenu.showToolTip(
											rl, position,
											mNoOfColInGrid);
								}
							} else {
								// This check looks up the ConferenceView through AppMVC again at
								// click time rather than using the one cached in the field.
								if (!AppMVC
										.getInstance()
										.getConferenceView(mActivity).mvc
										.isVideoParticipantSelf(
												curParticipant.getIdStr())) {
									final RelativeLayout rl = (RelativeLayout) v
											.findViewById(R.id.rl_in_cell_participant_main);
									rl.setBackgroundResource(R.drawable.btn_participant_active);
									if (mVideoPopupMenu != null
											&& mVideoPopupMenu.isTooltipShown()) {
										mVideoPopupMenu.dismissTooltip();
									}
									mVideoPopupMenu = new VideoParticipantMenuPopup(
											mActivity,
											mParticipantList.get(position),
											mPrivateMeetingRunning, mInCallView);
									mVideoPopupMenu.showToolTip(rl,
											position, mNoOfColInGrid);
								}
							}
						}

					}
				});
			}
		});

		// Returns the cell, whether newly inflated or recycled, now filled for this position.
		return convertView;
	}
}
