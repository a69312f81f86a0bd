/*
 * Two-button popup menu shown beside a participant tile. In call view the buttons are labeled Mute
 * or Unmute and Disconnect; otherwise they add the participant to, or remove them from, the video
 * meeting. The constructor inflates the layout and sets the labels once. showToolTip stores the
 * anchor, places the window on the left or right depending on the grid column, and queues a
 * dismiss message four seconds later. A button press, the timer or the dismiss listener resets the
 * anchor background to btn_participant. onClick and the timer both use mAnchorView, so they rely
 * on showToolTip having run first.
 */
package com.vellenia.vge;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.vellenia.vge.bean.ParticipantBean;

public class VideoParticipantMenuPopup implements View.OnClickListener {
	private static final String TAG = "ParticipantMenu";
	private ParticipantBean mParticipantDetails;
	private boolean mIsCallView;	
	private ImageView mLeftArrow;
	private ImageView mRightArrow;
	private Activity mActivity;
	private LayoutInflater inflater;
	private PopupWindow tipWindow;
	private View contentView;
	private View mAnchorView;
	private boolean mIsPrivateCallRunning;
	private boolean mInPrivateRoom;
	
	private Button mButtonOne;
	private Button mButtonTwo;
	private boolean mIsMuted = false;
	private static final int MSG_DISMISS_TOOLTIP = 1000;

	public VideoParticipantMenuPopup(Activity activity, ParticipantBean participantDetails, boolean isPrivateCallRunning, boolean isCallView) {
		this.mActivity = activity;
		tipWindow = new PopupWindow(activity);
		this.mParticipantDetails = participantDetails;
		this.mIsCallView = isCallView;
		this.inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.video_participant_pop_up_menu, null);
		
		mLeftArrow = (ImageView)contentView.findViewById(R.id.iv_popup_left);
		mRightArrow = (ImageView)contentView.findViewById(R.id.iv_popup_right);
		
		mButtonOne = (Button)contentView.findViewById(R.id.b_videoPopupButtonOne);
		mButtonTwo = (Button)contentView.findViewById(R.id.b_videoPopupButtonTwo);

		// The label reflects the participant's mute state when the popup is built. It does not
		// update while the popup is open.
		if(mIsCallView){
			if (mParticipantDetails.isMuted()) {
				mButtonOne.setText(mActivity.getResources().getString(R.string.ConfPopUpUnMute));
			} else {
				mButtonOne.setText(mActivity.getResources().getString(R.string.ConfPopUpMute));
			}
			mIsMuted = mParticipantDetails.isMuted();
			mButtonTwo.setText(mActivity.getResources().getString(R.string.ConfPopUpDisconnected));
		}else{
			mButtonOne.setText(mActivity.getResources().getString(R.string.ConfPopUpAddToMeeting));
			mButtonTwo.setText(mActivity.getResources().getString(R.string.ConfPopUpLeaveMeeting));
		}
		
		mButtonOne.setOnClickListener(this);
		mButtonTwo.setOnClickListener(this);
		
	}
	
	void showToolTip(View anchor, int gridPosition, int gridColoumn) {
		mAnchorView = anchor;
		tipWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		tipWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		tipWindow.setOutsideTouchable(true);
		tipWindow.setTouchable(true);
		tipWindow.setFocusable(true);
		tipWindow.setBackgroundDrawable(new BitmapDrawable());
		tipWindow.setContentView(contentView);
		
		int icon[] = new int[2];
		anchor.getLocationOnScreen(icon);

		final Rect anchorRect = new Rect(icon[0], icon[1], icon[0]
				+ anchor.getWidth(), icon[1] + anchor.getHeight());

		contentView.measure(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		final int contentHeight = contentView.getMeasuredHeight();
		final int contentWidth = contentView.getMeasuredWidth();

		mLeftArrow.measure(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		
		
		// The names are swapped: xPos is the vertical offset and yPos the horizontal one, which is
		// why showAtLocation receives (yPos, xPos). For an anchor at top 100 with height 80,
		// centerY is 140; content 60 high gives 110, centering the popup vertically on the anchor.
		int xPos = anchorRect.centerY() - contentHeight / 2;
		int yPos;
		// In the last grid column the popup opens to the left of the anchor
		boolean isLeftGrid = ((gridPosition%gridColoumn)==(gridColoumn-1));
		if(isLeftGrid){
			mLeftArrow.setVisibility(View.GONE);
			// contentWidth was measured before the left arrow was hidden, so adding the arrow's
			// width back lets the popup's right edge meet the anchor's left edge.
			yPos = (anchorRect.centerX()-anchorRect.width() / 2)-contentWidth+mLeftArrow.getMeasuredWidth();
		}else{
			mRightArrow.setVisibility(View.GONE);
			// Places the popup at the anchor's right edge, with the right arrow hidden.
			yPos = anchorRect.centerX() + (anchorRect.width() / 2);
		}
		
		tipWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, yPos, xPos);
  		
		// This message is not removed on an earlier dismiss. When it arrives late, the isShowing
		// check turns it into a no-op apart from resetting the background.
		handler.sendEmptyMessageDelayed(MSG_DISMISS_TOOLTIP, 4000);
		
		tipWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				tipWindow.dismiss();
				mAnchorView.setBackgroundResource(R.drawable.btn_participant);
			}
		});
	}
	
	boolean isTooltipShown() {
		if(tipWindow!=null) return tipWindow.isShowing();
		return false;
	}

	void dismissTooltip() {
		if(tipWindow!=null) if(tipWindow.isShowing())tipWindow.dismiss();
	}
	
	@Override
	public void onClick(View v) {
		
		// The cast needs mActivity to be a ConferenceActivity; any other activity makes a click
		// throw ClassCastException.
		ConferenceView conferenceView = AppMVC.getInstance().getConferenceView((ConferenceActivity)mActivity);
		
		switch (v.getId()) {
		
		case R.id.b_videoPopupButtonOne:
			if(mIsCallView){
				conferenceView.mvc.muteParticipant(mParticipantDetails.getIdStr());
			}else{
				conferenceView.mvc.addToVideoMeeting(mParticipantDetails.getIdStr());
			}
			
			break;

		case R.id.b_videoPopupButtonTwo:
			if(mIsCallView){
				conferenceView.mvc.disconnectVideoParticipant(mParticipantDetails.getIdStr());
			}else{
				conferenceView.mvc.leaveVideoMeeting(mParticipantDetails.getIdStr());
			}
			
			break;

		default:
			break;
		}
		
		// Runs after every click, even one that matches neither button.
		tipWindow.dismiss();
		mAnchorView.setBackgroundResource(R.drawable.btn_participant);
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the popup, so the
	 * delayed dismiss runs on that thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
	           handlerUsingRunnable(msg);
		}
		
		private void handlerUsingRunnable(Message msg) {
			if(msg.what == MSG_DISMISS_TOOLTIP){
				if(tipWindow!=null) if(tipWindow.isShowing()) tipWindow.dismiss(); 
				mAnchorView.setBackgroundResource(R.drawable.btn_participant);
			}
		}
	};
	
}
