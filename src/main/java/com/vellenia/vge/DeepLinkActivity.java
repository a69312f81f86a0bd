/*
 * Routes an incoming launch intent, records what it carries in Storage, then hands off to
 * VGEActivity and finishes. An auto-join launch, flagged by the "AutoJoin.IsAutoJoin" extra, has
 * its meeting details copied into "AutoJoin.*" keys. Otherwise, when the user has a registration
 * flag set and the intent is ACTION_VIEW, link parameters are taken from the extras or the data
 * URI. They are turned into a "key=value&&" string of whitelisted keys and stored with a deep-link
 * type. Whatever the branch, VGEActivity is started last, so it reads these stored values.
 */
package com.vellenia.vge;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.lanvenix.logging.VLog;
import com.lanvenix.mvc.Storage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class DeepLinkActivity extends VGEParentActivity {
    public static final String TAG = "DeepLink";
    public static final boolean TEST = true;
    /**
     * Whitelist of link parameters that are kept; it also fixes their order in the stored string,
     * whatever order they arrived in.
     */
    public static final String URL_PARAMETER_KEYS[] = {"act", "na", "co", "di", "cb"};

    String confNumber;
    String urlParametersString = "";
    String subject;
    String confMeetingCode;
    String webexURL;
    boolean isWebex = false;
    boolean enabledCallBack = false;
    boolean userCallBackEnable = false;
    boolean autoJoinEnable = false;
    String mSnoozeCount;
    String dateDescription;
    String id;
    String title;
    String mConferenceURL;
    int mConfType;

    int smallIconResource;
    Bitmap largeIconBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_link);
        VLog.d(TAG, "onCreate");

        Intent intent = getIntent();
        if (intent != null) {
            Bundle myBundle = intent.getExtras();
            if (myBundle != null) {

                // The auto-join branch runs without the login check below.
                boolean isAutoJoin = myBundle.getBoolean("AutoJoin.IsAutoJoin", false);
                if (isAutoJoin) {
                    handleAutoJoin(myBundle);
                } else {
                    Storage storage = new Storage(this);
                    // Either registration flag counts as logged in; if neither is set, the link is
                    // dropped but VGEActivity still starts.
                    boolean isUserLoggedIn = storage.getBoolean("User.isVidRegistered")
                            || storage.getBoolean("User.isAudRegistered");

                    if (isUserLoggedIn) {
                        Uri uri = null;

                        Intent notificationIntent = getIntent();
                        if (notificationIntent != null
                                && Intent.ACTION_VIEW.equals(notificationIntent.getAction())) {
                            Bundle receivedBundle = notificationIntent.getExtras();
                            String audioCode = receivedBundle.getString("di", null);
                            // A "di" extra means the parameters arrived as extras; without it they
                            // are parsed from the intent's data URI.
                            if (audioCode != null) {
                                // Audio code so parse parameters and store as Preferences
                                for (String paramKey : URL_PARAMETER_KEYS) {
                                    // Each present value is URL-decoded; if decoding throws, the
                                    // raw value is appended unchanged. For example, extras
                                    // di=12345 and act=join give "act=join&&di=12345&&".
                                    String val = receivedBundle.getString(paramKey, null);
                                    if (val != null) {
                                        try {
                                            val = URLDecoder.decode(val, "UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        urlParametersString += paramKey + "=" + val + "&&";
                                    }
                                }

                                // A code made only of digits is stored as an audio link; any other
                                // code, such as "ab12", is stored as video.
                                if (audioCode.matches("\\d+")) {
                                    // Audio
                                    storage.setString("DeepLink.Type", "DeepLink.Audio");
                                    storage.setBoolean("isDeepLink", true);
                                    storage.setString("OpenByDeepLink", urlParametersString);

                                } else {
                                    storage.setString("DeepLink.Type", "DeepLink.Video");
                                    storage.setBoolean("isDeepLink", true);
                                    storage.setString("OpenByDeepLink", urlParametersString);
                                }
                            } else {
                                uri = notificationIntent.getData();
                                // Cleared so only the URI's parameters end up stored on this path.
                                urlParametersString = "";
                                if (uri != null) {
                                    String fullURLString = null;
                                    try {
                                        // The whole URI is decoded before it is split, so an
                                        // encoded "&" or "=" inside a value becomes a separator.
                                        fullURLString = URLDecoder.decode(uri.toString(), "UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    if (fullURLString != null) {
                                        urlParametersString = getParameterStrForDeepLink(fullURLString);
                                        // The audio prefix is checked first; a URL matching
                                        // neither test stores nothing, and any earlier deep-link
                                        // values stay as they were.
                                        if (fullURLString.contains("http://audio-link.example/")) { //it's audio
                                            storage.setString("DeepLink.Type", "DeepLink.Audio");
                                            storage.setBoolean("isDeepLink", true);
                                            storage.setString("OpenByDeepLink", urlParametersString);
                                        } else if (isValidVideoURL(fullURLString)) {
                                            storage.setString("DeepLink.Type", "DeepLink.Video");
                                            storage.setBoolean("isDeepLink", true);
                                            storage.setString("OpenByDeepLink", urlParametersString);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached on every path, so the app always moves on to VGEActivity with whatever Storage
        // now holds.
        Intent videoIntent = new Intent(this, VGEActivity.class);
        videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        videoIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(videoIntent);
        // Finished here because this activity only forwards; it shows nothing of its own to return
        // to.
        finish();
    }

    /**
     * Copies the auto-join extras into Storage. A missing number or URL becomes "n/a", and a
     * missing confType falls back to Constant.CALENDAR_MEETING_TYPE_NONE.
     */
    private void handleAutoJoin(Bundle myBundle) {
        id = myBundle.getString("id");
        title = myBundle.getString("title");
        confNumber = myBundle.getString("number");
        confMeetingCode = myBundle.getString("meetingCode");
        enabledCallBack = myBundle.getBoolean("callback");
        autoJoinEnable = myBundle.getBoolean("isAutoJoinEnable");
        mSnoozeCount = myBundle.getString("alarm");
        mConfType = myBundle.getInt("confType", Constant.CALENDAR_MEETING_TYPE_NONE);
        mConferenceURL = myBundle.getString("confURL");

        if (confNumber == null)
            confNumber = "n/a";
        if (mConferenceURL == null)
            mConferenceURL = "n/a";
        Storage storage = new Storage(this);
        storage.setBoolean("AutoJoin.IsAutoJoin", true);

        storage.setString("AutoJoin.ConfId", id);
        storage.setString("AutoJoin.ConfTitle", title);
        storage.setString("AutoJoin.DialInNumber", confNumber);
        storage.setString("AutoJoin.MeetingCode", confMeetingCode);
        storage.setBoolean("AutoJoin.EnableCallBack", enabledCallBack);
        storage.setBoolean("AutoJoin.IsAutoJoinEnable", autoJoinEnable);
        // Stored as text because the value goes through setString; readers must parse it back to
        // an int.
        storage.setString("AutoJoin.ConfType", mConfType + "");
        storage.setString("AutoJoin.URL", mConferenceURL);
    }

    private void parseAudioURL() {
    }

    /**
     * With no "?" in the string, indexOf returns -1, so the whole string is split on "&".
     */
    private String getParameterStrForDeepLink(String fullURLString) {
        // Splits the part after the first "?" on single "&". Segments without "=" are skipped, the
        // key ends at the first "=", and a repeated key keeps its last value.
        String[] parameters = fullURLString.substring(fullURLString.indexOf("?") + 1).split("&");

        Map<String, String> parameterValuePairs = new HashMap<String, String>();

        for (int i = 0; i < parameters.length; i++) {
            int pos = parameters[i].indexOf("=");
            if (pos == -1)
                continue;
            // Only the first "=" splits the pair, so a value may itself contain "="; "cb=" gives
            // an empty value, which is still kept.
            parameterValuePairs.put(parameters[i].substring(0, pos), parameters[i].substring(pos + 1, parameters[i].length()));
        }

        // cycle down all parameters and yank out only those we want in fixed order
        String urlParameters = "";
        // For "x?co=5&act=join&zz=1" this loop yields "act=join&&co=5&&": "zz" is not whitelisted,
        // and "act" moves ahead of "co".
        for (String param : URL_PARAMETER_KEYS) {
            // Absent keys are skipped, so an input with no whitelisted parameters returns an empty
            // string.
            if (parameterValuePairs.get(param) != null) {
                urlParameters += param + "=" + parameterValuePairs.get(param) + "&&";
            }
        }

        return urlParameters;
    }

    /**
     * Chooses the domain expected for the running package, falling back to RC_DOMAIN for unknown
     * packages. A URL passes when it contains that domain anywhere, not only in the host part.
     */
    private boolean isValidVideoURL(String urlString) {
        String packageName = getPackageName();

        String DEV_DOMAIN = "meet.test.example";
        String RC_DOMAIN = "meet.example";
        String PREPROD_DOMAIN = "meet.staging.example";
        String PROD_DOMAIN = "meet.example";

        String includedString_domain = RC_DOMAIN;

        if (packageName.equals("com.mirum.vma.video")) {
            // valid pattern is http://<DEV_DOMAIN>
            includedString_domain = DEV_DOMAIN;
        }
        if (packageName.equals("com.mirum.vma.video.prod")) {
            // valid pattern is http://<PROD_DOMAIN>
            includedString_domain = PROD_DOMAIN;
        }

        if (packageName.equals("com.mirum.vma.video.preprod")) {
            // valid pattern is http://<PREPROD_DOMAIN>
            includedString_domain = PREPROD_DOMAIN;
        }
        if (packageName.equals("com.vellenia.vge")) {
            includedString_domain = RC_DOMAIN;
        }

        return urlString.contains(includedString_domain);
    }
}
