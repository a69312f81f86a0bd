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
 * Base activity. It starts App Center on create, tracks whether it is resumed, and starts or stops
 * the AppMVC transition timer on pause and resume.
 */
public class VGEParentActivity extends Activity {

    String hockeyAppId = "";
    boolean isActivityRunning = false;


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkForCrashes();

        // The foreground hook runs only when AppMVC reports it was in the background.
        if (AppMVC.getInstance().wasInBackground) {
            applicationDidEnterForeground();
        }

        if (AppMVC.getInstance().getRegisterView(this) != null) {
            VLog.d("ParentActivity", "register view is available");
        }

        // onPause starts this timer and the next resume stops it, so it runs only between one
        // activity pausing and one resuming.
        AppMVC.getInstance().stopActivityTransitionTimer();

        isActivityRunning = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // The App Center secret comes from manifest meta-data. Only NameNotFoundException is
            // caught, so the meta-data bundle must exist.
            hockeyAppId = bundle.getString("net.hockeyapp.android.appIdentifier");
            VLog.d("Parent", "hockey app id =" + hockeyAppId);
            AppCenter.start(getApplication(), hockeyAppId, Analytics.class, Crashes.class, Distribute.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        checkForUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppMVC.getInstance().startActivityTransitionTimer();
        isActivityRunning = false;
    }

    private void checkForCrashes() {
    }

    private void checkForUpdates() {
        // Disabled on every create, so Distribute stays off although it is started above.
        Distribute.setEnabled(false);
    }

    public boolean isRunning() {
        return isActivityRunning;
    }

    protected void applicationDidEnterForeground() {
        // Just stub this handler - override in sub-class to do something with it.
    }
}
