/*
 * Builds a popup of actions for one conference participant: mute, private call and disconnect. The
 * constructor inflates the layout once and labels the buttons from the participant's muted and
 * private state. showToolTip places the popup beside the tapped tile and schedules an auto-dismiss
 * after four seconds through a Handler message. A button click sends the participant's id to the
 * conference view's mvc object and closes the popup. Every dismissal path resets the anchor tile's
 * background, so showToolTip must run before a click or the handler message, since both use
 * mAnchorView.
 */
package com.vellenia.vge;

import android.app.Activity;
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

import com.lanvenix.logging.VLog;
import com.vellenia.vge.bean.ParticipantBean;

@SuppressWarnings("deprecation")
public class ParticipantMenu implements View.OnClickListener {
	
	private static final String TAG = "ParticipantMenu";
	
	private Activity mActivity;
	private PopupWindow tipWindow;
	private ParticipantBean mParticipantDetails;
	private LayoutInflater inflater;
	private View contentView, mAnchorView;
	private ImageView mLeftArrow, mRightArrow;
	private Button mMuteButton,mCallButton, mDisconnectButton;
	/**
	 * Muted state captured at construction; onClick reads the bean's current state instead.
	 */
	private boolean mIsMuted;
    private boolean mInPrivateRoom;
    private boolean mIsPrivateCallRunning;
	
	/**
	 * Handler message code that hides the popup and restores the anchor background.
	 */
	private final static int MSG_DISMISS_TOOLTIP = 1000;

	public ParticipantMenu(Activity mActivity, ParticipantBean mParticipantDetails, boolean isPrivateRoom) {
		this.mActivity = mActivity;
		tipWindow = new PopupWindow(mActivity);
		this.mParticipantDetails = mParticipantDetails;
		
		inflater = (LayoutInflater) mActivity.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);

		contentView = inflater.inflate(R.layout.in_participant_tool_tip, null); 
		mLeftArrow = (ImageView) contentView.findViewById(R.id.iv_popup_left);
		mRightArrow = (ImageView) contentView.findViewById(R.id.iv_popup_right);
		
		mMuteButton = (Button)contentView.findViewById(R.id.b_ActionMute);
		mCallButton = (Button)contentView.findViewById(R.id.b_ActionCall);
		mDisconnectButton = (Button)contentView.findViewById(R.id.b_ActionDisconnect);
				
		// The mute button offers the opposite of the current state, so a muted participant gets
		// the unmute label.
		if (mParticipantDetails.isMuted())
			mMuteButton.setText(mActivity.getResources().getString(R.string.ConfPopUpUnMute));
		else
			mMuteButton.setText(mActivity.getResources().getString(R.string.ConfPopUpMute));
		
		mIsMuted = mParticipantDetails.isMuted();
		
		mDisconnectButton.setText(mActivity.getResources().getString(R.string.ConfPopUpDisconnected));		
		
		// Outside a private room the call button gets one fixed label; inside one it reads end or
		// add private call, depending on whether this participant is private.
		if(isPrivateRoom) { // if the user is in private call
			if (mParticipantDetails.isPrivate())
				mCallButton.setText(mActivity.getResources().getString(R.string.ConfPopUpEndPrivateCall));
			else
				mCallButton.setText(mActivity.getResources().getString(R.string.ConfPopUpAddPrivateCall));
		}
		else {
			mCallButton.setText(mActivity.getResources().getString(R.string.ConfPopUpInPrivateCall));
		}

		mMuteButton.setOnClickListener(this);
		mCallButton.setOnClickListener(this);
		mDisconnectButton.setOnClickListener(this);
		
		// Bound to the looper of the thread that builds the menu, so the delayed dismiss runs
		// there; it resets the anchor background even when the popup has already closed.
		handler = new Handler() {

			public void handleMessage(Message msg) {
				switch (msg.what) {
					case MSG_DISMISS_TOOLTIP: {
                        if(tipWindow != null && tipWindow.isShowing()) {
                            tipWindow.dismiss();
                        }
						mAnchorView.setBackgroundResource(R.drawable.btn_participant);
					}
					break;
				}
			}
		};
	}
	
	/*Display the tooltip.
	 * This method gets the position of anchor view and based on that
	 * position show the itemview based on the visible area of the screen*/
	void showToolTip(View anchorView, int position, int visibleItems) {
		mAnchorView = anchorView;
		tipWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		tipWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		tipWindow.setOutsideTouchable(true);
		tipWindow.setTouchable(true);
		tipWindow.setFocusable(true);
		// A background drawable is set together with outside-touchable so that taps outside the
		// popup can dismiss it.
		tipWindow.setBackgroundDrawable(new BitmapDrawable());
	    tipWindow.setContentView(contentView);
	   
	    Rect anchorRect = new Rect();
	    int anchorLoc[] = new int[2];
	    anchorView.getLocationOnScreen(anchorLoc);
	    // anchorRect holds the anchor's screen bounds; a 100x80 tile at (200,300) gives left 200,
	    // top 300, right 300, bottom 380.
	    anchorRect.set(anchorLoc[0], anchorLoc[1], anchorLoc[0]
	            + anchorView.getWidth(), anchorLoc[1] + anchorView.getHeight());

	    // Measuring before showing gives the popup's size, which the top and left calculations
	    // below depend on.
	    contentView.measure(WindowManager.LayoutParams.WRAP_CONTENT,
	            WindowManager.LayoutParams.WRAP_CONTENT);

	    int rootHeight = contentView.getMeasuredHeight();
	    int rootWidth = contentView.getMeasuredWidth();
	    mLeftArrow.measure(WindowManager.LayoutParams.WRAP_CONTENT,
	            WindowManager.LayoutParams.WRAP_CONTENT);

	    // calculate top.
	    int popupTop = anchorRect.centerY() - rootHeight /2;
	    
	    int popupLeft = 0;
	    boolean isRightAligned = false;
	    
	    // The last tile of each visible row gets the arrow on the right. With visibleItems 4,
	    // positions 3, 7 and 11 qualify; a visibleItems of 0 throws ArithmeticException.
	    if(position % visibleItems == visibleItems - 1){ // if the arrow on the right side of the tooltip
	    
	    	isRightAligned = true;
	    }
	    	
	    // Arrow on the right: the popup is shown to the left of the anchor.
		if (isRightAligned) {
			// The popup ends at the anchor's left edge, pushed right by the measured left-arrow
			// width. For the tile above, with rootWidth 150 and a 20-wide arrow: 250 - 50 - 150 +
			// 20 = 70.
			mLeftArrow.setVisibility(View.GONE);
			// calculate left.
			popupLeft = anchorRect.centerX() - anchorRect.width() / 2
					- rootWidth + mLeftArrow.getMeasuredWidth();
		} else { // arrow on the left: the popup is shown to the right of the anchor.
			// The popup starts at the anchor's right edge; for the same tile, 250 + 50 = 300.
			mRightArrow.setVisibility(View.GONE);
			// calculate left.
			popupLeft = anchorRect.centerX() + anchorRect.width() / 2;
		}
	    tipWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, popupLeft, popupTop);
	    // The delayed message is not removed when the popup closes earlier, so it still fires
	    // after 4000 ms and resets the anchor background.
	    handler.sendEmptyMessageDelayed(MSG_DISMISS_TOOLTIP, 4000);
	    
	    // Any dismissal, including an outside touch, restores the anchor tile's default
	    // background.
	    tipWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                tipWindow.dismiss();
                mAnchorView.setBackgroundResource(R.drawable.btn_participant);
            }
        });
	};

	boolean isTooltipShown() {
		return (tipWindow != null && tipWindow.isShowing());
	}

	
	void dismissTooltip() {
		if (tipWindow != null && tipWindow.isShowing())
			tipWindow.dismiss();
	};
	
	Handler handler;
	
	@Override
	public void onClick(View v) {
		// The activity given to the constructor must be a ConferenceActivity, or this cast throws
		// ClassCastException.
		ConferenceView conferenceView = AppMVC.getInstance().getConferenceView((ConferenceActivity)mActivity);
		
		switch (v.getId()) {
		case R.id.b_ActionMute:
			VLog.d(TAG, "Setting Mute : " + (!mParticipantDetails.isMuted()));
			// Sends the inverse of the participant's current mute state, with the participant's
			// id.
			conferenceView.mvc.mute(!mParticipantDetails.isMuted(), mParticipantDetails.getIdStr());

			break;
		case R.id.b_ActionCall:
			// A private participant is taken out of the private call (false); any other is added
			// to it (true).
			if (!mParticipantDetails.isPrivate()) {
				conferenceView.mvc.privateCall(mParticipantDetails.getIdStr(), true);
			}
			else {
				conferenceView.mvc.privateCall(mParticipantDetails.getIdStr(), false);
			}
			break;
			
		case R.id.b_ActionDisconnect:
			conferenceView.mvc.disconnect(mParticipantDetails.getIdStr());
			break;

		}
		//Dismissing the tooltip after take some action
		tipWindow.dismiss();
		// The background is reset here as well, in addition to the dismiss listener.
		mAnchorView.setBackgroundResource(R.drawable.btn_participant);
	}
	
	
}
