/*
 * Runs the lifecycle steps that base activities share, in their create, resume and pause order.
 * Creation reads an App Center id from the manifest metadata and starts analytics, crash reporting
 * and distribution. Resume runs the caller's foreground hook when AppMVC reports a return from
 * background, stops AppMVC's transition timer and sets the running flag. Pause restarts that timer
 * and clears the flag.
 */
package com.vellenia.vge;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.lanvenix.logging.VLog;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.distribute.Distribute;

/**
 * The body shared by VGEParentActivity and VGEParentListActivity: App Center start on create, the
 * foreground hook and AppMVC transition timer on resume and pause, and the running flag.
 */
class VGEParentBody {

    String hockeyAppId = "";
    /**
     * True from onResume until the next onPause; VGEParentListActivity.isRunning reads it.
     */
    boolean isActivityRunning = false;

    void onCreate(Activity activity) {
        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            hockeyAppId = bundle.getString("net.hockeyapp.android.appIdentifier");
            VLog.d("Parent", "hockey app id =" + hockeyAppId);
            AppCenter.start(activity.getApplication(), hockeyAppId, Analytics.class, Crashes.class, Distribute.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Sits outside the try, so distribution is turned off even when the metadata lookup fails.
        Distribute.setEnabled(false);
    }

    void onResume(Activity activity, Runnable foregroundHook) {
        if (AppMVC.getInstance().wasInBackground) {
            foregroundHook.run();
        }

        if (AppMVC.getInstance().getRegisterView(activity) != null) {
            VLog.d("ParentActivity", "register view is available");
        }

        AppMVC.getInstance().stopActivityTransitionTimer();

        isActivityRunning = true;
    }

    void onPause() {
        AppMVC.getInstance().startActivityTransitionTimer();
        isActivityRunning = false;
    }
}
