/*
 * Shows the waiting-room part of a conference screen: it inflates its layout into itself, lists
 * waiting participants in a grid, and wires an unlock button. The unlock button looks up the
 * conference view for the hosting activity and asks its controller to unlock either the audio call
 * or the video call, depending on the video flag. Both flags are fixed at construction and are
 * passed to every grid adapter the view builds.
 */
package com.vellenia.vge;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vellenia.vge.bean.ParticipantBean;

import java.util.ArrayList;
import java.util.List;

public class InCallWaitingView extends LinearLayout{

      
    private ExpandableHeightGridView mWaitingGridView;
    private RelativeLayout mUnlockRelativeLayout;
    private RelativeLayout mEmptyWaitingButtonLayout;
    private CustomConferenceGridAdapter mWaitingCallAdapter;

    private List<ParticipantBean> mWaitingParticipantList;
    
    private Activity mActivity;
    private CustomPagerAdapter mPageAdapter;
    private boolean mIsVideoCall = false;
    private boolean mIsLeaderCall = false;
    /**
     * All four fields are assigned before initInCallWaitingView runs, because that method reads
     * mIsVideoCall and mIsLeaderCall when it builds the first adapter.
     */
    public InCallWaitingView(Activity activity, CustomPagerAdapter mPageAdapter
            , boolean isVideoCall,
            boolean isLeaderCall) {
        super(activity);
        mActivity = activity;
        this.mPageAdapter = mPageAdapter;
        mIsVideoCall = isVideoCall;
        mIsLeaderCall = isLeaderCall; 
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Attaching the inflated layout to this view (third argument true) is what lets the
        // findViewById calls in initInCallWaitingView find the grid and button layouts.
        inflater.inflate(R.layout.in_participant_second_waiting_room, this, true);
        initInCallWaitingView();
    }
    
    private void initInCallWaitingView(){
        mWaitingGridView = (ExpandableHeightGridView)findViewById(R.id.gv_participantWaiting);
        mWaitingGridView.setExpanded(true);
        mWaitingParticipantList = new ArrayList<ParticipantBean>();
        
        mWaitingCallAdapter = new CustomConferenceGridAdapter(mActivity, mWaitingParticipantList, 3,
                mIsVideoCall, false, mIsLeaderCall);
        mUnlockRelativeLayout = (RelativeLayout)findViewById(R.id.rl_participantInWaitingButtonLayout);
        mEmptyWaitingButtonLayout = (RelativeLayout)findViewById(R.id.rl_participantInWaitingEmpty);
        
        mUnlockRelativeLayout.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The activity given to the constructor must be a ConferenceActivity, or this cast
                // throws when the button is tapped.
                ConferenceView mView= AppMVC.getInstance().getConferenceView((ConferenceActivity)mActivity);
                // Passing false asks the controller to unlock; the audio or video variant is
                // chosen by the flag captured at construction.
                if (!mIsVideoCall){
                    mView.mvc.lockCall(false);
                }else{
                    mView.mvc.lockVideoCall(false);
                }
    
            }
        });

    }
    
    /**
     * Builds a new adapter over the caller's list and attaches it to the grid on every call, with
     * the same column count and flags as the initial one; mWaitingParticipantList is left as it
     * was.
     */
    public void setWaitingParticipantList(List<ParticipantBean> waitingParticipantList){
       
        mWaitingCallAdapter = new CustomConferenceGridAdapter(mActivity, waitingParticipantList, 3,
                mIsVideoCall, false, mIsLeaderCall);
        
        mWaitingGridView.setAdapter(mWaitingCallAdapter);
    }

}
