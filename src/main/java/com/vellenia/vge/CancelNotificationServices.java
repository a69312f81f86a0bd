/*
 * Runs as a one-shot started service: each start command removes the reminder through
 * NotificationManager and then stops the service, so nothing keeps running after the tap.
 */
package com.vellenia.vge;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The "Cancel" action of the reminder notification: it clears notification 1 and stops itself.
 */
public class CancelNotificationServices extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered, so the service can only be started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1);
        stopSelf();
        // With START_NOT_STICKY, a service killed after this point is not recreated to repeat the
        // cancel.
        return START_NOT_STICKY;
    }
}
