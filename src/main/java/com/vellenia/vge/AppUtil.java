/*
 * Wraps Android runtime permission checks and requests. isPermissionGranted is the check the other
 * helpers build on: below Android 6.0 (API 23, M) it reports every permission as granted, because
 * permissions are granted at install there, and from M on it asks ContextCompat.
 * getAllDeniedPermissions yields the subset to pass to requestAppForPermission, whose answer
 * arrives in the activity's onRequestPermissionsResult under the given request code.
 * showPermissionAlertDialog then lets the user open the app's system settings page or close the
 * activity.
 */
package com.vellenia.vge;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class AppUtil {

    public static final int REQUEST_CODE_CONTACTS = 101;
    public static final int REQUEST_CODE_SMS = 102;
    public static final int REQUEST_CODE_CALENDAR = 103;
    public static final int REQUEST_CODE_ALL_DENIED_PERMISSION = 100;
    /**
     * Fixed set to check and request as a group; Android shows a request only for permissions also
     * declared in the manifest.
     */
    public static final String[] ALL_APP_PERMISSIONS = { Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECORD_AUDIO };

    /**
     * Identifies if permission passed as String is granted or not
     *
     * @param permission
     * @return if permission granted returns true
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isPermissionGranted(Context context, String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether a rationale should be shown to the user before requesting the permission.
     *
     * @param permission manifest permission
     */
    public static boolean shouldShowRequestPermissionRationale(Activity ctx, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(ctx, permission);
    }

    public static boolean isCalendarPermissionGranted(Context ctx) {
        return AppUtil.isPermissionGranted(ctx, Manifest.permission.READ_CALENDAR);
    }

    public static boolean isContactPermissionGranted(Context ctx) {
        return AppUtil.isPermissionGranted(ctx, Manifest.permission.READ_CONTACTS);
    }

    public static boolean isExternalStoragePermissionGranted(Context ctx) {
        boolean res = isPermissionGranted(ctx, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Storage counts as granted only when both read and write are; &= runs both checks rather
        // than stopping at the first false.
        res &= isPermissionGranted(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return res;
    }

    /**
     * Requests permissions to be granted to this application. These permissions
     * must be requested in your manifest, they should not be granted to your app,
     * and they should have protection level.
     *
     * @param permissionsList
     */
    public static void requestAppForPermission(Activity ctx, String[] permissionsList, int requestCode) {
        // Does nothing below API 23 or for an empty array, so the result of
        // getAllDeniedPermissions can be passed in directly even when nothing is denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionsList.length > 0) {
            ActivityCompat.requestPermissions(ctx, permissionsList, requestCode);
        }
    }

    public static boolean checkAllAppPermissionsGranted(Context context, String[] permissionsList) {
        boolean res = true;
        // Checks every entry without stopping early; an empty array gives true.
        for (int index = 0; index < permissionsList.length; index++) {
            if (!isPermissionGranted(context, permissionsList[index])) {
                res = false;
            }
        }
        return res;
    }

    public static String[] getAllDeniedPermissions(Context context, String[] permissionsList) {
        List<String> permList = new ArrayList<String>();
        for (String permission : permissionsList) {
            if (!isPermissionGranted(context, permission)) {
                permList.add(permission);
            }
        }
        // Keeps the input order. For example, if only CAMERA and RECORD_AUDIO are denied from
        // ALL_APP_PERMISSIONS, the result holds those two with CAMERA first. If all are granted,
        // the array is empty.
        return permList.toArray(new String[permList.size()]);
    }

    public static void showPermissionAlertDialog(final Activity aActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(aActivity);
        builder.setTitle(aActivity.getResources().getString(R.string.NeedPermissions))
                .setMessage(aActivity.getResources().getString(R.string.PermissionMsg))
                .setCancelable(false)
                .setPositiveButton("Setting",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Opens this app's details page in system settings, addressed by a
                                // package URI built from the package name; permissions can be
                                // changed there.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", aActivity.getPackageName(), null));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                aActivity.startActivity(intent);
                            }
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Declining dismisses the dialog and then closes the calling
                                // activity.
                                aActivity.finish();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
