/*
 * Entry activity that starts the app. On creation it attaches a no-op handler at level OFF to the
 * root java.util.logging logger and logs the package version code and name. It then moves stored
 * preferences to their "aud" key names and calls startApp on the register view. On every resume it
 * requests any app permissions still denied, and it logs and toasts the launching intent's title
 * and description when both are present. Any activity result finishes this activity.
 */
package com.vellenia.vge;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.lanvenix.logging.VLog;
import com.lanvenix.mvc.Storage;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

public class VGEActivity extends VGEParentActivity {

    private static final String TAG = "VGEActivity";

    Activity currentActivity;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores requestCode and resultCode, so every returning result closes this activity.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        VLog.d(TAG, "onResume");
        // The denied list is recomputed on each resume, so a permission refused earlier is asked
        // for again every time the activity comes back.
        AppUtil.requestAppForPermission(this, AppUtil.getAllDeniedPermissions(this, AppUtil.ALL_APP_PERMISSIONS), AppUtil.REQUEST_CODE_ALL_DENIED_PERMISSION);
        Intent intent = getIntent();
        // getExtras is null for an intent with no extras. The toast needs both title and
        // description to be non-null.
        if (intent.getExtras() != null) {
            String title = intent.getStringExtra("title");
            String description = intent.getStringExtra("description");
            if (title != null && description != null) {
                VLog.d(TAG, "onResume from notification: " + title + " " + description);
                Toast.makeText(this, "onResume:: " + title + " " + description, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landing_layout);

        // Every callback is empty, so a record that reaches this handler is dropped.
        final Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                //Keep quiet by doing nothing
            }

            @Override
            public void flush() {
                //Keep quiet by doing nothing
            }

            @Override
            public void close() {
                //Keep quiet by doing nothing
            }
        };
        handler.setLevel(Level.OFF);
        LogManager.getLogManager().getLogger("").addHandler(handler);

        PackageInfo info;
        // A NameNotFoundException is only printed, and startup carries on without the version
        // lines.
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
            VLog.i(TAG, "** Starting VGE app ** ");
            VLog.i(TAG, "* Version code: " + info.versionCode);
            VLog.i(TAG, "* Version name: " + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Runs before startApp, so anything the register view reads from Storage during start
        // already sees the moved keys.
        updatedAppSharedPreferenceValues();
        // Start the main app - this call wakes the register view.
        AppMVC.getInstance().getRegisterView(this).startApp(this);
    }

    /**
     * Moves each legacy key to its "aud" name, for example "User.name" to "User.audName", then
     * deletes the old key. Because the old key is gone afterwards, later launches skip it, so each
     * key moves at most once. If both names exist, the old value overwrites the new one.
     */
    private void updatedAppSharedPreferenceValues() {

        VLog.d(TAG, "Update Saved values in app");
        Storage storage = new Storage(VGEActivity.this);
        // Boolean keys are copied as soon as they exist, with no null check.
        if (storage.hasProperty("User.isRegistered")) {
            storage.setBoolean("User.isAudRegistered", storage.getBoolean("User.isRegistered"));
            storage.removeProperty("User.isRegistered");
        }

        if (storage.hasProperty("User.hasVGEAccount")) {
            storage.setBoolean("User.hasAudVGEAccount", storage.getBoolean("User.hasVGEAccount"));
            storage.removeProperty("User.hasVGEAccount");
        }
        if (storage.hasProperty("VGE.callBackEnabled")) {
            storage.setBoolean("VGE.audCallBackEnabled", storage.getBoolean("VGE.callBackEnabled"));
            storage.removeProperty("VGE.callBackEnabled");
        }
        if (storage.hasProperty("User.passCodeEnabled")) {
            storage.setBoolean("User.audPassCodeEnabled", storage.getBoolean("User.passCodeEnabled"));
            storage.removeProperty("User.passCodeEnabled");
        }
        // For string keys, a null value leaves the old key in place and writes nothing, so the
        // next launch tries again.
        if (storage.hasProperty("VGE.ownerNumber")) {
            String ownerNumber = storage.getString("VGE.ownerNumber");
            if (ownerNumber != null) {
                storage.setString("VGE.audOwnerNumber", ownerNumber);
                storage.removeProperty("VGE.ownerNumber");
            }
        }
        if (storage.hasProperty("VGE.pin")) {
            String securedPin = storage.getString("VGE.pin");
            if (securedPin != null) {
                storage.setString("VGE.audPin", securedPin);
                storage.removeProperty("VGE.pin");
            }
        }

        if (storage.hasProperty("VGE.dialInNumber")) {
            String dialInNumber = storage.getString("VGE.dialInNumber");
            if (dialInNumber != null) {
                storage.setString("VGE.audDialInNumber", dialInNumber);
                storage.removeProperty("VGE.dialInNumber");
            }
        }
        if (storage.hasProperty("VGE.dialInNumbers")) {
            String dialInNumbers = storage.getString("VGE.dialInNumbers");
            if (dialInNumbers != null) {
                storage.setString("VGE.audDialInNumbers", dialInNumbers);
                storage.removeProperty("VGE.dialInNumbers");
            }
        }
        if (storage.hasProperty("VGE.DINList")) {
            String dinList = storage.getString("VGE.DINList");
            if (dinList != null) {
                storage.setString("VGE.audDINList", dinList);
                storage.removeProperty("VGE.DINList");
            }
        }
        if (storage.hasProperty("VGE.conferenceCode")) {
            String conferenceCode = storage.getString("VGE.conferenceCode");
            if (conferenceCode != null) {
                storage.setString("VGE.audConferenceCode", conferenceCode);
                storage.removeProperty("VGE.conferenceCode");
            }
        }
        if (storage.hasProperty("User.locationCountryCode")) {
            String locationCountryCode = storage.getString("User.locationCountryCode");
            if (locationCountryCode != null) {
                storage.setString("User.audLocationCountryCode", locationCountryCode);
                storage.removeProperty("User.locationCountryCode");
            }
        }
        if (storage.hasProperty("User.name")) {
            String name = storage.getString("User.name");
            if (name != null) {
                storage.setString("User.audName", name);
                storage.removeProperty("User.name");
            }
        }
        if (storage.hasProperty("User.email")) {
            String email = storage.getString("User.email");
            if (email != null) {
                storage.setString("User.audEmail", email);
                storage.removeProperty("User.email");
            }
        }
        if (storage.hasProperty("User.phoneNumber")) {
            String phoneNumber = storage.getString("User.phoneNumber");
            if (phoneNumber != null) {
                storage.setString("User.audPhoneNumber", phoneNumber);
                storage.removeProperty("User.phoneNumber");
            }
        }

        if (storage.hasProperty("User.passCode")) {
            String passcode = storage.getString("User.passCode");
            if (passcode != null) {
                storage.setString("User.audPassCode", passcode);
                storage.removeProperty("User.passCode");
            }
        }

        if (storage.hasProperty("User.autoJoinCallsEnabled")) {
            storage.setBoolean("User.audAutoJoinCallsEnabled", storage.getBoolean("User.autoJoinCallsEnabled"));
            storage.removeProperty("User.autoJoinCallsEnabled");
        }
    }
}
