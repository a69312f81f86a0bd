/*
 * Static helpers used by the app's screens and by the JS model. Toasts are posted to the main
 * looper through a Handler, and dialogs go through Activity.runOnUiThread. The dialing-prefix
 * dialog turns its button taps into calls to JS functions, each run in a Rhino Context entered on
 * the UI thread. Other helpers check phone and email text, start call, view and call-screen
 * intents, insert a device contact, and build the reminder and repeat lists, either from fixed
 * values or from sectioned resource arrays.
 */
package com.lanvenix.mvc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Patterns;
import android.widget.Toast;

import com.lanvenix.logging.VLog;
import com.vellenia.vge.ConferenceActivity;
import com.vellenia.vge.R;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Static helpers for the views and screens. Messages and dialogs are posted to the UI thread,
 * because the JS model calls the views from its own threads.
 */
public class Utils {

    private static final String TAG = "Utils";

    /** CustomContactsActivity.PHONE without its trailing comma, e.g. "+1 (555) 010-0100". */
    private static final Pattern PHONE = Pattern.compile("(\\+[0-9]+[\\- \\.]*)?"
            + "(\\([0-9]+\\)[\\- \\.]*)?" + "([0-9][0-9\\- \\.]+[0-9])");

    // Values sent to JS as "reminder" (minutes before start, -1 none) and "repeat", index for index
    // with the rows of R.array.CalendarEventAlert and R.array.CalendarEventRepeat.
    private static final String[] REMINDER_VALUES = {"-1", "0", "5", "15", "30", "60", "120", "1440", "2880", "10080"};
    private static final String[] REPEAT_VALUES = {"none", "daily", "weekly", "biweekly", "monthly", "yearly"};

    /**
     * A fresh Handler on the main looper always queues the Runnable, even on the main thread, so
     * the caller returns at once and the work runs later in order with other posted work.
     */
    private static void runOnMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Uses runOnMain rather than runOnUiThread because the context need not be an Activity; the
     * toast is built and shown on the main thread.
     */
    public static void showAlert(final Context context, final String message) {
        runOnMain(new Runnable() {
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The R.string id for a key sent by JS; R.string.appError for null or an unknown key.
     */
    public static int getStringResourceId(String name) {
        // Looks up the public static field of that name in the generated R.string class and reads
        // it with a null receiver because it is static; for example, "DialingPrefixTitle" gives
        // R.string.DialingPrefixTitle.
        try {
            return R.string.class.getField(name).getInt(null);
        } catch (Exception e) {
            // A null name (NullPointerException from getField) or an unknown one
            // (NoSuchFieldException) both end here, so callers always get a usable id.
            VLog.w(TAG, "No string resource for " + name);
            return R.string.appError;
        }
    }

    /**
     * All of the dialog overloads route to showDialog; a null title gives no title, and a null
     * callback means no callback runs on OK or on cancel.
     */
    public static void showOkDialog(Activity activity, String message, String okText) {
        showDialog(activity, null, message, okText, null);
    }

    public static void showOkDialog(Activity activity, String title, String message, String okText) {
        showDialog(activity, title, message, okText, null);
    }

    public static void showOkDialog(Activity activity, String message, String okText, CallbackInterface callback) {
        showDialog(activity, null, message, okText, callback);
    }

    public static void showSimpleDialog(Activity activity, String title, String message) {
        showDialog(activity, title, message, activity.getString(R.string.OKButtonText), null);
    }

    private static void showDialog(final Activity activity, final String title, final String message,
                                   final String okText, final CallbackInterface callback) {
        // runOnUiThread runs the Runnable inline when already on the UI thread, otherwise it posts
        // it.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The title is set only when there is one, so a title-less call shows no title
                // area.
                if (title != null) {
                    builder.setTitle(title);
                }
                builder.setMessage(message);
                builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before onOk runs, so the callback may open
                        // another dialog; a dismiss does not fire the cancel listener, so OK never
                        // also reports a cancel.
                        dialog.dismiss();
                        if (callback != null) {
                            callback.onOk();
                        }
                    }
                });
                // Only a cancel, such as the back key or a tap outside the dialog, calls onCancel;
                // without a callback the cancel goes unreported.
                if (callback != null) {
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            callback.onCancel();
                        }
                    });
                }
                builder.show();
            }
        });
    }

    /**
     * Asks about the dialing prefix; the message is a string key, and each button calls its JS
     * function.
     */
    public static void showConfirmationDialogPrefix(final Activity activity, final String messageKey,
                                                    final Scriptable onOk, final Scriptable onCancel) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // An unknown messageKey still shows a message, because getStringResourceId falls
                // back to R.string.appError.
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.DialingPrefixTitle)
                        .setMessage(getStringResourceId(messageKey))
                        .setPositiveButton(R.string.OKButtonText, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs on the UI thread when the button is tapped; a missing or
                                // non-function onOk does nothing.
                                callJS(onOk);
                            }
                        })
                        .setNegativeButton(R.string.CancelButtonText, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                callJS(onCancel);
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Neither null nor a non-function object passes the instanceof test, so both are ignored
     * without entering a Context.
     */
    private static void callJS(Scriptable jsFn) {
        if (!(jsFn instanceof Function)) {
            return;
        }
        try {
            // The Rhino Context is bound to the current thread, here the UI thread, and must be
            // paired with the Context.exit in finally.
            org.mozilla.javascript.Context jsCtx = org.mozilla.javascript.Context.enter();
            // Forces interpreted mode on this Context so no bytecode is generated.
            jsCtx.setOptimizationLevel(-1);
            // The function's parent scope is used as both scope and this, and the function gets no
            // arguments.
            Scriptable scope = jsFn.getParentScope();
            ((Function) jsFn).call(jsCtx, scope, scope, new Object[0]);
        } catch (Exception e) {
            // JS errors are printed and swallowed, so a failing callback does not throw out of the
            // dialog's click handler.
            e.printStackTrace();
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    /**
     * The trimmed text must match the whole pattern: "+1 (555) 010-0100" splits into "+1 ", "(555)
     * " and "010-0100". The last group needs a digit, at least one digit or separator, and a
     * closing digit, so "123" passes and "12" fails.
     */
    public static boolean isPhoneNumber(String number) {
        return number != null && PHONE.matcher(number.trim()).matches();
    }

    public static boolean isValidPhone(String number) {
        return isPhoneNumber(number);
    }

    /**
     * Trimmed text is checked against Android's built-in email pattern; null gives false.
     */
    public static boolean isEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static boolean isValidEmail(String email) {
        return isEmail(email);
    }

    /**
     * Either the manufacturer or the brand is enough, compared without case.
     */
    public static boolean isBlackberry() {
        return "BlackBerry".equalsIgnoreCase(Build.MANUFACTURER) || "BlackBerry".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, and isConnected
        // requires a connection that is up, not one still connecting.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A "tel:" dial string (commas are pauses) is called, with '#' encoded so it is not read as a
     * fragment; any other URL is viewed.
     */
    public static void openURL(Context context, String url) {
        Intent intent;
        // For example, "tel:5550100,,1234#" becomes "tel:5550100,,1234%23", so the whole tone
        // string reaches the dialer instead of the part after '#' being dropped as a fragment.
        if (url.startsWith("tel:")) {
            intent = new Intent(Intent.ACTION_CALL, Uri.parse(url.replace("#", Uri.encode("#"))));
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        // No FLAG_ACTIVITY_NEW_TASK is added, so context should be an Activity; url must be
        // non-null because startsWith is called on it.
        context.startActivity(intent);
    }

    public static void saveContactInPhoneBook(Context context, String name, String phone) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // The first operation makes a raw contact with no account, which keeps the contact on the
        // device only.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build());
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());
        try {
            // The three inserts go in as one batch; a failure is only logged and the caller is not
            // told.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            VLog.e(TAG, "Saving contact failed: " + e);
        }
    }

    /**
     * Brings the running call screen to the front.
     */
    public static void backToCallScreen(Activity activity) {
        Intent intent = new Intent(activity, ConferenceActivity.class);
        // REORDER_TO_FRONT brings the existing ConferenceActivity forward instead of stacking a
        // new one; a new one is started only when none exists.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    public static List<String> getReminderOptionsList(Context context, boolean labels) {
        return options(context, labels, R.array.CalendarEventAlert, REMINDER_VALUES);
    }

    public static List<String> getRepeatOptionsList(Context context, boolean labels) {
        return options(context, labels, R.array.CalendarEventRepeat, REPEAT_VALUES);
    }

    /**
     * The labels are the rows of every section of the sectioned resource array, in order.
     */
    private static List<String> options(Context context, boolean labels, int arrayId, String[] values) {
        if (!labels) {
            // The values are copied into a new ArrayList because Arrays.asList is backed by the
            // shared static array, and a caller's change must not alter it.
            return new ArrayList<String>(Arrays.asList(values));
        }
        List<String> list = new ArrayList<String>();
        // Each element of the resource array is itself an array resource (one section), read with
        // getTextArray; the rows of every section are appended in order, so list position i lines
        // up with values[i].
        TypedArray sections = context.getResources().obtainTypedArray(arrayId);
        for (int i = 0; i < sections.length(); i++) {
            for (CharSequence row : sections.getTextArray(i)) {
                list.add(row.toString());
            }
        }
        // A TypedArray must be recycled after use so its storage can be reused.
        sections.recycle();
        return list;
    }
}
