/*
 * Shows a small popup beside an anchor view with two buttons. One button swaps cameras; the
 * other's label reads turn camera off or turn camera on, depending on the state given at
 * construction. The content is inflated once in the constructor and reused by each showToolTip
 * call. That call places the window from the anchor's screen position and queues a dismiss message
 * for four seconds later. A button press forwards to the callback and closes the popup.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

public class VideoSelfPopupMenu implements View.OnClickListener {
    private static final String TAG = "VideoSelfPopupMenu";

    private PopupWindow tipWindow;
    private View mAnchorView;
    private Activity mActivity;
    private IVideoPopupCallBack mVideoPopupCallBack;
    private View contentView;
    private ImageView mUpArrow;
    private Button mTurnVideoViewButton;
    private Button mSwapCameraButton;
    private LayoutInflater inflater;
    private static final int MSG_DISMISS_TOOLTIP = 1000;

    public VideoSelfPopupMenu(Activity activity, boolean videoOn, IVideoPopupCallBack videoPopupCallBack){

        mActivity = activity;
        tipWindow = new PopupWindow(activity);
        mVideoPopupCallBack = videoPopupCallBack;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.video_self_popup_layout, null);
        mUpArrow = contentView.findViewById(R.id.iv_popup_up);
        mTurnVideoViewButton = contentView.findViewById(R.id.b_ActionVideoCameraView);
        mSwapCameraButton = contentView.findViewById(R.id.b_ActionVideoCameraSwap);
        setVideoViewTextState(videoOn);
        mTurnVideoViewButton.setOnClickListener(this);
        mSwapCameraButton.setOnClickListener(this);

    }



    /**
     * true picks the turn-off label and false the turn-on label; it is called only from the
     * constructor, so the label reflects the state at creation.
     */
    private void setVideoViewTextState(boolean videoState){

        if(videoState) mTurnVideoViewButton.setText(mActivity.getResources().getString(R.string.VideoPopUpMenuTurnOffCameraText));
        else mTurnVideoViewButton.setText(mActivity.getResources().getString(R.string.VideoPopUpMenuTurnOnCameraText));
    }

    void showToolTip(View anchor) {


        mAnchorView = anchor;
        tipWindow.setHeight(LayoutParams.WRAP_CONTENT);
        tipWindow.setWidth(LayoutParams.WRAP_CONTENT);
        tipWindow.setOutsideTouchable(true);
        tipWindow.setTouchable(true);
        tipWindow.setFocusable(true);
        tipWindow.setBackgroundDrawable(new BitmapDrawable());
        tipWindow.setContentView(contentView);
        // Screen coordinates of the anchor's top-left corner, used to build its bounding rect.
        int location[] = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect =
                new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]
                        + anchor.getHeight());
        contentView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mUpArrow.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int padding = (anchorRect.height() / 2);

        // Example: an anchor at (100, 200) that is 80 wide and 60 tall has its centre at (140,
        // 230) and padding 30. The popup's top-left is then x 170 and y 230 - 40 = 190, which is
        // right of centre by half the height and above centre by half the width.
        int popupX =anchorRect.centerX() + padding;
        int popupY = anchorRect.centerY() - (anchorRect.width() / 2) ;

        tipWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, popupX, popupY);

        // Auto-dismiss after 4000 ms; the handler skips it if the popup is already closed.
        handler.sendEmptyMessageDelayed(MSG_DISMISS_TOOLTIP, 4000);

        tipWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                tipWindow.dismiss();
            }
        });
    }

    boolean isTooltipShown() {
        return tipWindow != null && tipWindow.isShowing();
    }

    void dismissTooltip() {
        if (tipWindow != null && tipWindow.isShowing()) {
            tipWindow.dismiss();
        }
    }

    /**
     * Created with the menu, so it runs on that thread's looper; only MSG_DISMISS_TOOLTIP is acted
     * on.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISMISS_TOOLTIP:
                    if (tipWindow != null && tipWindow.isShowing())
                        tipWindow.dismiss();
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Views with other ids skip the callback and fall through to the dismiss below.
        switch (v.getId()){
            case R.id.b_ActionVideoCameraSwap:

                mVideoPopupCallBack.swapCamera();
                break;
            case R.id.b_ActionVideoCameraView:

                mVideoPopupCallBack.changeVideoViewState();
                break;
        }

        tipWindow.dismiss();
    }
}
