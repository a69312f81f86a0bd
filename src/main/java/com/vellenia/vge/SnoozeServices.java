/*
 * Reschedules a meeting alarm as a snooze. On start, the service copies the meeting details out of
 * the intent extras and increments the snooze counter. It then removes notification 1 and arms a
 * one-shot wake-up alarm that broadcasts the same extras to AlarmReceiver twenty seconds later.
 * The fields hold only the values from the latest start, and the service stops itself as soon as
 * the alarm is set.
 */
package com.vellenia.vge;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.lanvenix.logging.VLog;

import java.util.Calendar;

public class SnoozeServices extends Service {

    String id;
    String title;
    String subject;
    String confNumber;
    String confMeetingCode;
    String dateDescription;
    boolean isWebex = false;
    String webexURL;
    boolean enabledCallBack=false;
    int smallIconResource;
    Bitmap largeIconBitmap;

    private static final String TAG = "SnoozeServices";

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onStart(Intent intent, int startId) {

        // A null intent does nothing at all, and the service is not stopped on that path.
        if (intent != null) {
            Bundle details = intent.getExtras();
            id = details.getString("id");
            title = details.getString("title");
            subject = details.getString("subject");
            confNumber = details.getString("number");
            confMeetingCode = details.getString("meetingCode");
            dateDescription = details.getString("dateDescription");
            isWebex = details.getBoolean("isWebex");
            webexURL = details.getString("webexURL");
            enabledCallBack=details.getBoolean("callback");
            String snoozeCount = details.getString("alarm");
            // The counter travels as a string: a missing value becomes 0, and "2" becomes 3. Text
            // that is not a number makes Integer.valueOf throw NumberFormatException.
            int alarmCount = snoozeCount != null ? (Integer.valueOf(snoozeCount) + 1) : 0;
            // Writes the new count back into the same bundle so that the extras forwarded to
            // AlarmReceiver carry it. The log below prints the old value.
            details.putString("alarm", "" + alarmCount);
            VLog.d(TAG,"snooze count in services= " +snoozeCount);

            NotificationManager mNotificationManager = (NotificationManager) this.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes the notification posted with id 1 before the next alarm is armed.
            mNotificationManager.cancel(1);

            Intent alarmIntent = new Intent(this, AlarmReceiver.class);
            alarmIntent.putExtras(details);

            // Request code -1 with FLAG_UPDATE_CURRENT reuses one PendingIntent. A later snooze
            // replaces the pending alarm, and the newer extras win. The meeting alarms use codes
            // from 0 up (CallsMVC.setAlarm), so a snooze never replaces or cancels one of them.
            PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(this, -1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Calendar calendar = Calendar.getInstance();
            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            // Snooze: fire the alarm again in 20 seconds
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + 1000 * 20, alarmPendingIntent);
            // The pending alarm is held by AlarmManager, so it still fires after this service
            // stops.
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {

    }
}
