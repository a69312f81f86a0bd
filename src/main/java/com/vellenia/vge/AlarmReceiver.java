/*
 * Turns a scheduled meeting-reminder broadcast into either an in-app auto-join prompt or a
 * status-bar notification. onReceive copies the alarm's extras into instance fields. It then hands
 * a ConferenceBean to the registered MeetingsActivity when that activity reports itself running,
 * and otherwise calls sendEventNotificationForAutoJoin. That method reads the same fields, so
 * onReceive must run first on the same instance. The notification carries pending intents for a
 * deep link, a snooze service that gets the alarm's extras back, and a cancel service.
 */
package com.vellenia.vge;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.lanvenix.logging.VLog;
import com.vellenia.vge.bean.ConferenceBean;

@SuppressLint("NewApi")
public class AlarmReceiver extends BroadcastReceiver 
{
	private static final String TAG = "AlarmReceiver";
	private static final int NOTIFY_IDENTIFIER = 999;
	/**
	 * Filled on each onReceive and used only by sendEventNotificationForAutoJoin on the same
	 * object.
	 */
	private NotificationManager notificationManager;
	
	 String id;
     String title;
     String subject;
     String confNumber;
     String dateDescription;
     String webexURL;     
     String confMeetingCode;
     /**
      * Snooze count kept as a string under the "alarm" key; null counts as zero when the
      * notification actions are chosen.
      */
     String mSnoozeCount;
     
	int smallIconResource;
	Bitmap largeIconBitmap;
	boolean isWebex = false;
	boolean enabledCallBack = false;
	boolean userCallBackEnable = false;
	boolean autoJoinEnable = false;
	
	/**
	 * Static so the reference outlives any one receiver object; it is set only through
	 * setMeetingActivity.
	 */
	private static MeetingsActivity mMeetingActivity = null;
	
	int mConfType;
	String mConferenceURL;
	boolean mIsAutoJoinCall;

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		
		VLog.d(TAG,"AlarmReceiver onReceive");
		// this notificationManager is used for the scheduled reminders
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		smallIconResource = R.drawable.profile;
		largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.profile);
		
		// The intent must carry extras, since every field below comes from them; a missing key
		// gives a null string, false for a flag and CALENDAR_MEETING_TYPE_NONE for the type.
		Bundle extras = intent.getExtras();

		id = extras.getString("id");
		title = extras.getString("title");
		subject = extras.getString("subject");
		confNumber = extras.getString("number");	
		confMeetingCode = extras.getString("meetingCode");
		dateDescription = extras.getString("dateDescription");
		isWebex = extras.getBoolean("isWebex");
		webexURL = extras.getString("webexURL");
		enabledCallBack = extras.getBoolean("callback"); 
		userCallBackEnable = extras.getBoolean("userCallbackEnable");
		autoJoinEnable = extras.getBoolean("isAutoJoinEnable");
		mSnoozeCount = extras.getString("alarm");
		mConfType= extras.getInt("confType", Constant.CALENDAR_MEETING_TYPE_NONE);
		mConferenceURL=extras.getString("confURL");
		mIsAutoJoinCall = extras.getBoolean("AutoJoin.IsAutoJoin",false);
		
		
		VLog.d(TAG,"snooze by call mvc= "+mSnoozeCount);
		VLog.d(TAG, "Alarm received: " + title + " isWebex " + isWebex 
			+ " webexURL: " + webexURL + "User call back enable " + userCallBackEnable + "autojaoin enable  "+ autoJoinEnable);
        
        // Both checks must pass: if the running flag is set but no activity has registered, the
        // reminder still goes to the notification path.
        if(MeetingsActivity.mActivityIsRunning && mMeetingActivity != null)
        {
            ConferenceBean confBean = new ConferenceBean();
            
            confBean.setId(id);
            confBean.setTitle(title);
            confBean.setDialNumber(confNumber);
            confBean.setMeetingCode(confMeetingCode);
            confBean.setEnableCallBack(enabledCallBack);
            confBean.setConfType(mConfType);
    		confBean.setURL(mConferenceURL);
    		
            // Only id, title, dial number, meeting code, call-back flag, type and URL reach the
            // activity; subject, date text and the Webex fields are not passed on this path.
            mMeetingActivity.handleAutoJoinInApp(confBean, autoJoinEnable);
        }
        else
        {
            sendEventNotificationForAutoJoin(context,extras);
        }
	}
    
	/*
	 * Set event notification for AutoJoin
	 * */
	public void sendEventNotificationForAutoJoin(Context context, Bundle intentExtras)
	{
		VLog.d(TAG, "setEventNotification: " + title + " isWebex: " + isWebex 
			+ " webexURL: " + webexURL);

        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(context,DeepLinkActivity.class);
        
		// All original extras are copied so the deep-link activity sees the alarm's keys, plus the
		// tab and action set next.
		notifyIntent.putExtras(intentExtras);

        //Navigate to correct tab
        notifyIntent.putExtra("tab", AppMVCUtils.MAIN_TAB);
        // The intent names DeepLinkActivity explicitly, so the component, not this action, picks
        // the target; the action only travels with the extras.
        notifyIntent.setAction(Intent.ACTION_DIAL);

        // Creates the PendingIntent
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds DeepLinkActivity's declared parent activities beneath it, so Back from the opened
        // screen goes to a parent screen.
        stackBuilder.addParentStack(DeepLinkActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notifyIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes a later reminder reuse this PendingIntent
        // and replace its extras with the newest ones.
        PendingIntent notifyPendingIntent =
            stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
            );

		String notificationTitle = context.getString(R.string.app_name);
		String notificationMsg = context.getString(R.string.AutomaticCallJoiningMessage, title, dateDescription);
		
		
		// Re-sends each key onReceive read, under the same names, so SnoozeServices gets extras
		// shaped like the original alarm's.
		Intent snoozeIntent = new Intent(context, SnoozeServices.class);
    
		snoozeIntent.putExtra("id", id);
		snoozeIntent.putExtra("title", title);
		snoozeIntent.putExtra("subject", subject);        
		snoozeIntent.putExtra("number", confNumber);        
		snoozeIntent.putExtra("meetingCode", confMeetingCode); 
		snoozeIntent.putExtra("dateDescription", dateDescription);
		snoozeIntent.putExtra("isWebex", isWebex); 
		snoozeIntent.putExtra("webexURL", webexURL); 
		snoozeIntent.putExtra("callback", enabledCallBack);
		snoozeIntent.putExtra("userCallbackEnable",userCallBackEnable);
		snoozeIntent.putExtra("isAutoJoinEnable", autoJoinEnable);
		snoozeIntent.putExtra("confType",mConfType);
		snoozeIntent.putExtra("confURL", mConferenceURL);
        snoozeIntent.putExtra("AutoJoin.IsAutoJoin", mIsAutoJoinCall);
		
		// The count is passed on unchanged here.
		snoozeIntent.putExtra("alarm", mSnoozeCount);
		VLog.d(TAG,"snooze to services= "+snoozeIntent.getExtras().getString("alarm"));
		
		PendingIntent service = PendingIntent.getService(context, 0, snoozeIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent cancelReceive = new Intent(context, CancelNotificationServices.class);
		cancelReceive.putExtras(intentExtras);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, cancelReceive, 0);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
			.setContentTitle(notificationTitle)
			.setContentText(notificationMsg)
			.setSmallIcon(smallIconResource)
			.setLargeIcon(largeIconBitmap);
		VLog.d(TAG,"snooze count in broadcast receiver= "+builder);
      int iCount=mSnoozeCount!=null?Integer.valueOf(mSnoozeCount):0;
        {
          // Example: "alarm" absent or "1" gives Cancel and Snooze buttons; "2" or more leaves
          // only an Ok button that opens the deep link, so this notification offers no further
          // snooze.
          if(iCount<2)
          {
			 builder.addAction(R.drawable.ic_cancel, "Cancel", pendingIntent);	
			builder.addAction(R.drawable.ic_snooze, "Snooze", service);
           
            
          }
          else   
          {
        	  builder.addAction(R.drawable.ic_snooze, "Ok", notifyPendingIntent);
          }
			  
        }
		// Tapping the body also opens the deep link, and auto-cancel removes the notification
		// after that tap.
		builder.setContentIntent(notifyPendingIntent);
		builder.setAutoCancel(true);
		
		
		VLog.d(TAG, "notificationManager.notify notification ID: " + Integer.valueOf(id) + 
			" Name: " + title + " When: " + dateDescription);

		// Every reminder is posted under id 1, so a new one replaces any reminder still showing
		// instead of stacking.
		notificationManager.notify(1, builder.build());
        
	}
    
    
    /**
     * Registers the activity that onReceive hands reminders to; passing null sends later reminders
     * to the notification path.
     */
    public static void setMeetingActivity(MeetingsActivity activity)
    {
        mMeetingActivity = activity;
    }
   
}
