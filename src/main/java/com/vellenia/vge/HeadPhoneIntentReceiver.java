/*
 * Relays wired-headset plug and unplug broadcasts to a ConferenceActivity, passing false for an
 * unplug and true for a plug. Broadcasts with any other action are ignored, and removeCallback
 * clears the activity so later events are only logged.
 */
package com.vellenia.vge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvenix.logging.VLog;

public class HeadPhoneIntentReceiver extends BroadcastReceiver {
    public static final String TAG = "HeadPhoneIntentReceiver";

	private ConferenceActivity mConferenceActivity;
    /**
     * Without an activity, events are only logged.
     */
    public HeadPhoneIntentReceiver()
    {
    	super();
    }
    public HeadPhoneIntentReceiver(ConferenceActivity onChange)
    {
    	mConferenceActivity = onChange;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	if(!(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)))return;
    	
        // A missing state extra yields -1, which falls to the default branch like any value other
        // than 0 or 1.
        int state = intent.getIntExtra("state", -1);
        switch (state) {
            case 0:{
            	
                VLog.d(TAG, "Headset is unplugged");
                if(mConferenceActivity!=null)mConferenceActivity.updateWiredHeadsetState(false);
                break;
            }
            case 1:{
                VLog.d(TAG, "Headset is plugged");
                if(mConferenceActivity!=null)mConferenceActivity.updateWiredHeadsetState(true);

                break;
            }
            default:
                VLog.d(TAG, "I have no idea what the headset state is");
        }
    }
	public void removeCallback() {
		mConferenceActivity = null;
		
	}
}
