/*
 * A side-menu row that inflates its own layout with an icon, a name, an optional toggle switch and
 * a count badge that starts hidden. Tapping the row or flipping the toggle reports mItemId to
 * handleSideMenuButtonClick on the owning activity, which is cast to ConferenceActivity, so only
 * that activity can host these rows. The state methods swap the icon, the name text and its colour
 * between the normal and toggled forms and record the result in mToggledState, which taps never
 * change.
 */
package com.vellenia.vge;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class SideBarMenuItem extends RelativeLayout {

    // Identifier for menu item
    private int mItemId;

    // Member variable associated to the Item Icon
    private ImageView mIconView;
    /**
     * Drawable resource ids set as the icon background for the normal and the toggled state.
     */
    private int mItemNormalIconStateId;
    private int mItemToggledStateIconId;

    // Member variable associated to the Item Text
    private TextView mNameTextView;
    /**
     * Name text shown in each state.
     */
    private String mItemNameNormalState;
    private String mItemNameToggledState;

    // Member variable associated to the Item state (toggled or not)
    private boolean mToggledState;

    // UI Elements
    private Activity mActivity;

    // The following attribute is used to determine if we need to use a ToggleButton to represent each menu
    // item, ie: the menu is toggled on when a user clicks on it, and toggled off when clicked again
    private boolean mToggleButtonVisible;
    private ToggleButton mToggleButton;
    private CompoundButton.OnCheckedChangeListener mToggleButtonClickListener;
    private boolean viewEnabled;
    private TextView mBadgeTextView;

    /**
     * The row starts in the normal state with the toggle unchecked and no badge.
     */
    public SideBarMenuItem(Activity activity,
                           int itemId,
                           int itemNormalIconStateId,
                           int itemToggledStateIconId,
                           String itemNameNormalState,
                           String itemNameToggledState,
                           boolean toggleButtonVisible) {

        super(activity);
        mItemId = itemId;

        mItemNormalIconStateId = itemNormalIconStateId;
        mItemToggledStateIconId = itemToggledStateIconId;

        mItemNameNormalState = itemNameNormalState;
        mItemNameToggledState = itemNameToggledState;

        mToggledState = false;

        mToggleButtonVisible = toggleButtonVisible;
        // Activity is used in the click Listener, attach it now...
        mActivity = activity;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.in_participant_metting_item_row, this, true);

        mIconView = findViewById(R.id.iv_item_Icon);

        mBadgeTextView = findViewById(R.id.badge_textViewSideMenu);
        mBadgeTextView.setVisibility(GONE);
        mNameTextView = findViewById(R.id.tv_item_name);
        mNameTextView.setText(mItemNameNormalState);
        mIconView.setBackgroundResource(mItemNormalIconStateId);
        // A tap only reports mItemId; the icon, text and toggle change only when setToggledState,
        // setNormalState or setToggleStateWithoutTextColorChange is called.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ConferenceActivity)mActivity).handleSideMenuButtonClick(mItemId);
            }
        });
        // The toggle is always bound and given a listener; when toggleButtonVisible is false it is
        // only hidden, and the state methods leave it untouched.
        mToggleButton = findViewById(R.id.tb_sideMenuItem);
        if(mToggleButtonVisible){
            mToggleButton.setVisibility(VISIBLE);
        }else{
            mToggleButton.setVisibility(GONE);
        }
        // This runs before the listener is attached below, so the initial uncheck does not reach
        // the host.
        mToggleButton.setChecked(false);
        mToggleButtonClickListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((ConferenceActivity)mActivity).handleSideMenuButtonClick(mItemId);
            }
        };
        mToggleButton.setOnCheckedChangeListener(mToggleButtonClickListener);
    }

    public void setToggledState(){
        mToggledState = true;
        mIconView.setBackgroundResource(mItemToggledStateIconId);
        mNameTextView.setTextColor(mActivity.getResources().getColor(R.color.schedule_row_cur_event_color));
        mNameTextView.setText(mItemNameToggledState);
        if(mToggleButtonVisible){
            // The listener is detached while the check is set so that this call does not report a
            // click to the host, then reattached for user taps.
            mToggleButton.setOnCheckedChangeListener(null);
            mToggleButton.setChecked(true);
            mToggleButton.setOnCheckedChangeListener(mToggleButtonClickListener);
        }
    }

    public void setNormalState(){
        mToggledState = false;
        mIconView.setBackgroundResource(mItemNormalIconStateId);
        mNameTextView.setTextColor(mActivity.getResources().getColor(R.color.gray_dark_dark));
        mNameTextView.setText(mItemNameNormalState);
        if(mToggleButtonVisible){
            mToggleButton.setOnCheckedChangeListener(null);
            mToggleButton.setChecked(false);
            mToggleButton.setOnCheckedChangeListener(mToggleButtonClickListener);
        }
    }

    public void setVisible(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The row and its toggle are enabled or disabled together. Only the name color shows the
     * disabled look. A later state change sets that color again.
     */
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
        mToggleButton.setEnabled(enabled);
        if (enabled) {
            mNameTextView.setTextColor(mActivity.getResources().getColor(R.color.gray_dark_dark));
        } else {
            mNameTextView.setTextColor(mActivity.getResources().getColor(R.color.gray));

        }
    }

    public boolean isItemToggledState(){
        return mToggledState;
    }

    /**
     * Same as setToggledState, except the name keeps the normal gray_dark_dark colour instead of
     * the highlight colour.
     */
    public void setToggleStateWithoutTextColorChange(){
        mToggledState = true;
        mIconView.setBackgroundResource(mItemToggledStateIconId);
        mNameTextView.setTextColor(mActivity.getResources().getColor(R.color.gray_dark_dark));
        mNameTextView.setText(mItemNameToggledState);
        if(mToggleButtonVisible){
            mToggleButton.setOnCheckedChangeListener(null);
            mToggleButton.setChecked(true);
            mToggleButton.setOnCheckedChangeListener(mToggleButtonClickListener);
        }

    }

    public int getItemId(){
        return mItemId;
    }

    public void setBadgeCount(int count) {
        // Zero or negative counts hide the badge; a count of 3 shows "3".
        if (count <= 0) {
            mBadgeTextView.setVisibility(View.GONE);
        } else {
            mBadgeTextView.setVisibility(View.VISIBLE);
            mBadgeTextView.setText(count + "");
        }
    }
}
