/*
 * Collects the app's compile-time constants: feature flags, shared-preference keys, intent and
 * bundle keys, activity request codes, server host names, URL query keys and message templates
 * with %s placeholders in java.util.Formatter syntax. Nothing here holds state or runs logic.
 * Every field is static final with a constant initializer, so javac copies each value into the
 * classes that use it, and a changed value takes effect there only after those classes are
 * recompiled. The shared-preference keys are the names data is saved under, so editing one stops
 * earlier saved entries from being found.
 */
package com.vellenia.vge;

/**
 * Only static fields; no instance is ever needed to read them.
 */
public class Constant {

    //variable to disable/enable the chat functionality
    public static final boolean DISABLE_CHAT = false;

    /**
     * Like the other boolean flags, this is a compile-time constant, so javac can drop any block
     * guarded by an if on it while it is false; switching it takes a rebuild, not a runtime
     * setting.
     */
    public static final boolean TEST_VIDEO = false;

    //area for deciding extra functionality of remote logging frameworks
    public static final boolean USE_REMOTE_LOGGING = false;

    //flag to se whether or not to enable microsoft login
    public static final boolean IS_MICROSOFT_LOGIN_ENABLED = true;

    //internal storage keys
    public static final String SHARED_PREFERENCE_MEETING_DEEP_LINK = "OpenByDeepLink";
    /**
     * The type key and the two type values share the "DeepLink." prefix with the video-login key;
     * every key string must stay unique across the whole preference file, whatever its prefix.
     */
    public static final String SHARED_PREFERENCE_MEETING_DEEP_LINK_TYPE = "DeepLink.Type";
    public static final String SHARED_PREFERENCE_MEETING_DEEP_LINK_TYPE_AUDIO = "DeepLink.Audio";
    public static final String SHARED_PREFERENCE_MEETING_DEEP_LINK_TYPE_VIDEO = "DeepLink.Video";
    public static final String SHARED_PREFERENCE_DEEP_LINK_VIDEO_LOGIN = "DeepLink.VideoLogin";
    /**
     * Sits in the same "User." namespace as the audio and old keys below; it differs from
     * "User.isAudRegistered" and "User.isRegistered" only in its middle part, so a rename must
     * keep the three apart.
     */
    public static final String SHARED_PREFERENCE_IS_VIDEO_REGISTER_KEY = "User.isVidRegistered";
    public static final String SHARED_PREFERENCE_IS_APP_OPEN_BY_DEEP_LINK = "isDeepLink";



    //constant for reset password origin
    public static final String RESET_PASSWORD_ORIGIN = "resetPasswordOrigin";
    /**
     * The origin values all begin with "resetPasswordOrigin" in lower camel case, while the
     * extra-data keys begin with "ResetPassword"; string keys match case-sensitively, so the two
     * groups can't collide.
     */
    public static final String RESET_PASSWORD_ORIGIN_PROFILE = "resetPasswordOriginProfile";
    public static final String RESET_PASSWORD_ORIGIN_LOGIN_EXPIRED = "resetPasswordOriginLoginExpired";
    public static final String RESET_PASSWORD_EXTRA_ERROR_MESSAGE = "ResetPasswordExtraErrorMessage";
    public static final String RESET_PASSWORD_ORIGIN_LOGIN_INITIAL = "resetPasswordOriginLoginInitial";
    public static final String RESET_PASSWORD_ORIGIN_AUTHORIZE_EXPIRED = "resetPasswordOriginAuthorizeExpired";
    public static final String RESET_PASSWORD_EXTRA_EMAIL_TO_USE = "ResetPasswordExtraEmailToUse";
    public static final String RESET_PASSWORD_EXTRA_PASSWORD_TO_USE = "ResetPasswordExtraPasswordToUse";
    public static final String FORGOT_PASSWORD_EMAIL_ADDRESS = "ForgotPasswordEmailAddress";



    //scanner screen timeout
    public static final int SCAN_QR_CODE_TIME_OUT = 10 * 1000;

    //repository base url
    public static final String VIDEO_SCHEDULE_MEETING_BASE_URL_DEV = "dev.conference.example";
    /**
     * The three video values are bare host names with no scheme or trailing slash, unlike
     * AUDIO_SCHEDULE_BASE_URL, which carries both, so code joining a path onto them must handle
     * each style differently.
     */
    public static final String VIDEO_SCHEDULE_MEETING_BASE_URL_PRO = "conference.example";
    public static final String VIDEO_SCHEDULE_MEETING_BASE_URL_PRE_PROD = "preprod.conference.example";
    /**
     * Holds the same string as the DEV constant above, not the production or pre-production one.
     */
    public static final String VIDEO_SCHEDULE_BASE_URL = "dev.conference.example";
    public static final String AUDIO_SCHEDULE_BASE_URL = "http://audio.conference.example/";


    /**
     * The invitation template below writes "sip:" as literal text, so changing this value does not
     * change that template.
     */
    public static final String SIP_URI_TEXT = "sip:";

    //constant for the video stream layout selection source
    public static final String VIDEO_STREAM_LAYOUT_ORIGIN = "VideoStreamLayoutOrigin";
    /**
     * Both origin values are meant to be passed under the VIDEO_STREAM_LAYOUT_ORIGIN key; they are
     * plain strings compared by content.
     */
    public static final String VIDEO_STREAM_LAYOUT_ORIGIN_PROFILE = "VideoStreamLayoutOriginProfile";
    public static final String VIDEO_STREAM_LAYOUT_ORIGIN_CONFERENCE = "VideoStreamLayoutOriginConference";

    //constant for the selected video stream layout source
    public static final String VIDEO_STREAM_SELECTED_LAYOUT = "VideoStreamSelectedLayout";

    // identifier keys for al the shared preference elements used in the application
    public static final String SHARED_PREFERENCE_AUDIO_VGE_OWNER_NUMBER_KEY = "VGE.audOwnerNumber";
    /**
     * The sixteen audio keys pair one to one with the sixteen old keys below: each audio key is
     * its old counterpart with "aud" inserted into the name part, e.g. "VGE.ownerNumber" becomes
     * "VGE.audOwnerNumber" and "User.passCode" becomes "User.audPassCode".
     */
    public static final String SHARED_PREFERENCE_AUDIO_USER_REGISTERED_KEY = "User.isAudRegistered";
    public static final String SHARED_PREFERENCE_AUDIO_HAS_VGE_ACCOUNT_KEY = "User.hasAudVGEAccount";
    public static final String SHARED_PREFERENCE_AUDIO_USER_EMAIL_KEY = "User.audEmail";
    public static final String SHARED_PREFERENCE_AUDIO_USER_NAME_KEY = "User.audName";
    public static final String SHARED_PREFERENCE_AUDIO_USER_PHONE_NUMBER_KEY = "User.audPhoneNumber";
    public static final String SHARED_PREFERENCE_AUDIO_USER_LOCATION_COUNTRY_CODE_KEY = "User.audLocationCountryCode";
    public static final String SHARED_PREFERENCE_AUDIO_VGE_PIN_KEY = "VGE.audPin";
    public static final String SHARED_PREFERENCE_AUDIO_VGE_DIAL_IN_NUMBERS_KEY = "VGE.audDialInNumbers";
    public static final String SHARED_PREFERENCE_AUDIO_VGE_DIAL_IN_NUMBER_KEY = "VGE.audDialInNumber";
    public static final String SHARED_PREFERENCE_AUDIO_VGE_CONFERENCE_CODE_KEY = "VGE.audConferenceCode";
    public static final String SHARED_PREFERENCE_AUDIO_VGE_CALLBACK_ENABLED_KEY = "VGE.audCallBackEnabled";
    public static final String SHARED_PREFERENCE_AUDIO_USER_AUTO_JOIN_CALL_ENABLED_KEY = "User.audAutoJoinCallsEnabled";
    public static final String SHARED_PREFERENCE_AUDIO_VGE_DIN_LIST_KEY = "VGE.audDINList";
    public static final String SHARED_PREFERENCE_AUDIO_USER_PASS_CODE_KEY = "User.audPassCode";
    public static final String SHARED_PREFERENCE_AUDIO_USER_PASS_CODE_ENABLED_KEY = "User.audPassCodeEnabled";

    /**
     * Counterparts of the audio keys above without the "aud" infix; both sets live side by side,
     * so a key added to one set needs a distinct string in the other.
     */
    public static final String SHARED_PREFERENCE_OLD_VGE_OWNER_NUMBER_KEY = "VGE.ownerNumber";
    public static final String SHARED_PREFERENCE_OLD_USER_REGISTERED_KEY = "User.isRegistered";
    public static final String SHARED_PREFERENCE_OLD_USER_PASS_CODE_ENABLED_KEY = "User.passCodeEnabled";
    public static final String SHARED_PREFERENCE_OLD_HAS_VGE_ACCOUNT_KEY = "User.hasVGEAccount";
    public static final String SHARED_PREFERENCE_OLD_USER_EMAIL_KEY = "User.email";
    public static final String SHARED_PREFERENCE_OLD_USER_NAME_KEY = "User.name";
    public static final String SHARED_PREFERENCE_OLD_USER_PHONE_NUMBER_KEY = "User.phoneNumber";
    public static final String SHARED_PREFERENCE_OLD_USER_LOCATION_COUNTRY_CODE_KEY = "User.locationCountryCode";
    public static final String SHARED_PREFERENCE_OLD_VGE_PIN_KEY = "VGE.pin";
    public static final String SHARED_PREFERENCE_OLD_VGE_DIAL_IN_NUMBERS_KEY = "VGE.dialInNumbers";
    public static final String SHARED_PREFERENCE_OLD_VGE_DIAL_IN_NUMBER_KEY = "VGE.dialInNumber";
    public static final String SHARED_PREFERENCE_OLD_VGE_CONFERENCE_CODE_KEY = "VGE.conferenceCode";
    public static final String SHARED_PREFERENCE_OLD_VGE_CALLBACK_ENABLED_KEY = "VGE.callBackEnabled";
    public static final String SHARED_PREFERENCE_OLD_USER_AUTO_JOIN_CALL_ENABLED_KEY = "User.autoJoinCallsEnabled";
    public static final String SHARED_PREFERENCE_OLD_VGE_DIN_LIST_KEY = "VGE.DINList";
    public static final String SHARED_PREFERENCE_OLD_USER_PASS_CODE_KEY = "User.passCode";


    //keys for meeting parameters
    public static final String URL_MEETING_NAME_KEY = "na";
    /**
     * Two-letter URL query keys; the invitation template below writes "act", "na" and "di"
     * literally into its join link, so these constants and that link must be changed together.
     */
    public static final String URL_MEETING_AUDIO_CALL_BACK_KEY = "cb";
    public static final String URL_MEETING_CODE_KEY = "co";

    ////keys for meeting parameters
    public static final String URL_MEETING_ACT_KEY = "act";

    //keys for sharing intent parameters with other activity
    public static final String AUTO_JOIN_INTENT_TITLE_KEY = "AutoJoin.ConfTitle";
    /**
     * Every auto-join extra key starts with "AutoJoin."; the call key further down,
     * "AutoJoin.IsAutoJoin", is a prefix of "AutoJoin.IsAutoJoinEnable" but a different key, since
     * lookups compare whole strings.
     */
    public static final String AUTO_JOIN_INTENT_DIAL_IN_NUMBER_KEY = "AutoJoin.DialInNumber";
    public static final String AUTO_JOIN_INTENT_MEETING_CODE_KEY = "AutoJoin.MeetingCode";
    public static final String AUTO_JOIN_INTENT_ENABLE_CALL_BACK_KEY = "AutoJoin.EnableCallBack";
    public static final String AUTO_JOIN_INTENT_CONF_TYPE_KEY = "AutoJoin.ConfType";
    public static final String AUTO_JOIN_INTENT_CONFERENCE_ID_KEY = "AutoJoin.ConfId";
    public static final String AUTO_JOIN_INTENT_URL_KEY = "AutoJoin.URL";
    public static final String AUTO_JOIN_INTENT_IS_AUTO_JOIN_ENABLE_KEY = "AutoJoin.IsAutoJoinEnable";

    //keys for adding favourite audio/video meeting
    public static final String ADD_FAVOURITE_TYPE_AUDIO_KEY = "audio";
    /**
     * Lower-case type tags, compared by exact string, so "Audio" would not match.
     */
    public static final String ADD_FAVOURITE_TYPE_VIDEO_KEY = "video";
    //request code for identifying activity initiated with call for result
    public static final int REQUEST_CODE_FOR_CONFERENCE_ACTIVITY = 10;
    public static final String QR_CODE = "qr_code";
    /**
     * Continues the profile screen types declared below, which use 0 (default), 1 (video login)
     * and 2 (audio login); all four must stay distinct because they travel under the single key
     * PROFILE_SCREEN_CALL_STR.
     */
    public static final int PROFILE_SCREEN_CALL_BY_MAIN = 3;
    //constant for intent to identifying profile screen is being initialied by different activity types
    public static final String PROFILE_SCREEN_CALL_STR = "screenCallType";
    /**
     * Not the same key as AUTO_JOIN_INTENT_IS_AUTO_JOIN_ENABLE_KEY above, although one string is
     * the start of the other.
     */
    public static final String AUTO_JOIN_CALL_KEY = "AutoJoin.IsAutoJoin";
    public static final String KEY_CONFERENCE_NAME = "confName";
    public static final String KEY_CONFERENCE_NUMBER = "number";
    public static final String KEY_CONFERENCE_CALL = "call";
    public static final String KEY_LEADER_CALL = "leader";
    public static final String KEY_CONFERENCE_NOTE = "note";
    public static final String KEY_MEETING_CODE = "meetingCode";
    public static final String KEY_VIDEO_HOST_PIN = "videoConferenceHostPin";
    public static final String KEY_VIDEO_CALL = "videocall";
    ////meeting default name
    public static final String MEETING_DEFAULT_TEXT = "My Meeting";
    //profile screen types
    public static final int PROFILE_SCREEN_DEFAULT_TYPE = 0;
    public static final int PROFILE_SCREEN_CALL_BY_AUDIO_LOGIN = 2;
    public static final int PROFILE_SCREEN_CALL_BY_VIDEO_LOGIN = 1;
    //reminder and notifications text for conference screens
    public static final String VIDEO_PRESENTATION_BANNER_TEXT = "%s is sharing a presentation";
    /**
     * Neither message begins with a space, so the caller supplies the separator after the
     * participant name; the left message ends with a trailing space and the join message does not.
     */
    public static final String VIDEO_PARTICIPANT_JOIN_MSG = "has joined the conference";
    public static final String VIDEO_PARTICIPANT_LEFT_MSG = "has left the conference ";
    //reminder and notifications text for conference screens
    public static final String INVITE_VIDEO_TEXT = "%s wishes to remind you that the video meeting has started. Please join by video using %s or by audio only dialling %s and conference code: %s.";
    /**
     * INVITE_VIDEO_TEXT just above has four %s placeholders, filled in order by sender name, video
     * join address, dial-in number and conference code. The calendar request codes here run 101 to
     * 105, one per option screen.
     */
    public static final int REQUEST_CODE_FOR_CALENDAR_REPEAT_OPTIONS = 101;
    ////request codes for calendar tab related events
    public static final int REQUEST_CODE_FOR_CALENDAR_ALERT_OPTIONS = 102;
    public static final int REQUEST_CODE_FOR_CALENDAR_END_REPEAT_OPTIONS = 103;
    public static final int REQUEST_CODE_FOR_CALENDAR_CHOOSE_CAL_OPTIONS = 104;
    public static final int REQUEST_CODE_FOR_CALENDAR_INVITEES_OPTIONS = 105;

    public static final String KEY_SELECTED_ROW = "selectedRow";
    public static final String KEY_SELECTED_SECTION = "selectedSection";
    //bundle keys for shared intent data passing
    public static final String KEY_OPTIONS_ARRAY = "optionsArray";
    public static final String KEY_SELECTED_CONTACTS = "selectedContacts";
    public static final String KEY_EXISTING_CONTACTS = "existingContacts";
    public static final String KEY_CUSTOM_CONTACT_MODE_EMAIL = "customContactModeEmail";
    public static final String KEY_UPDATED_OPTION_DATA = "updatedOptionData";
    public static final String KEY_DIAL_OUT_URI = "dialOutURI";
    public static final String KEY_DISABLE_MEDIA_INITIALLY = "disableMediaInitially";
    //appointment bundle keys
    public static final String KEY_EVENT_ID = "eventId";
    public static final String KEY_SUB_EVENT_ID = "subEventId";
    public static final String KEY_VIDEO_CONFERENCE_URI = "videoConferenceURI";
    //invitation text templates
    public static final String SCHEDULE_NEW_VIDEO_EVENT_STR = "%s%s\n\nJoin using your Internet browser\nClick the following link and enter your name:\nhttps://%s/?act=join&na=My+Meeting&di=%s\n\nJoin using a standard Video Endpoint\nEnter the following address into the video system:\n%s\n\nJoin using Microsoft Skype for Business, Lync or Cisco Jabber\n1. Use the following link sip:%s\n2. Click the video icon in the chat window to launch your video into the meeting\n\nJoin using Vodafone Meet Anywhere App (links to download below)\nEnter the following Virtual Meeting Room address into the App interface:\n%s\n\nJoin via Phone only\nDial access phone number below and when prompted enter Meeting ID: %s\n%s Access Number: %s        %s\nFor international numbers check here: https://conference.example/dialin.html\n\nPlease note that if you are a Cisco powered Vodafone One Net Enterprise (VONE) customer then you can also access the service using a simple short code from your Vodafone mobile, fixed telephone or video endpoint. Contact your company administrator for your company short code. Once you\u2019ve entered the short code you will be prompted to enter your Meeting ID: %s\n \n* Download Vodafone Meet Anywhere App here:\nhttps://itunes.apple.com/se/app/vodafone-meet-anywhere/id468738757?l=en&mt=8\nhttps://play.google.com/store/apps/details?id=com.vellenia.vge\n \nVodafone Meet Anywhere";
    /**
     * Equals the text that follows the first %s in INVITE_VIDEO_TEXT, leading space included. The
     * long invitation template above takes twelve %s arguments in order; the query string in its
     * link repeats "act", "na" and "di", and "My+Meeting" is MEETING_DEFAULT_TEXT with its space
     * form-encoded as "+".
     */
    public static final String REMIND_VIDEO_FIRST_LINE = " wishes to remind you that the video meeting has started.";
    /**
     * Keeps its trailing space so that a meeting title can be appended directly.
     */
    public static final String SCHEDULE_NEW_TITLE_TEXT = "Join: ";
    /**
     * Starts with a space because it is written to follow the inviter's name.
     */
    public static final String SCHEDULE_NEW_VIDEO_FIRST_LINE = " has invited you to join a Video Meeting via Vodafone Meet Anywhere.";
    /**
     * The invite codes 201 to 204 lie apart from the conference code 10, the QR codes 1 to 4 and
     * the calendar codes 101 to 105, so one result handler can tell all of these apart by value.
     */
    public static final int REQUEST_CODE_FOR_AUDIO_INVITE_SMS = 201;
    public static final int REQUEST_CODE_FOR_AUDIO_INVITE_EMAIL = 202;
    public static final int REQUEST_CODE_FOR_VIDEO_INVITE_SMS = 203;
    public static final int REQUEST_CODE_FOR_VIDEO_INVITE_EMAIL = 204;
    /**
     * The landscape pair sets right and top margins while the portrait pair sets right and bottom,
     * so each orientation anchors the thumbnail against different edges.
     */
    public static final int VIDEO_THUMB_LANDSCAPE_RIGHT_MARGIN = 40;
    public static final int VIDEO_THUMB_PORTRAIT_RIGHT_MARGIN = 4;
    public static final int VIDEO_THUMB_LANDSCAPE_TOP_MARGIN = 16;
    public static final int VIDEO_THUMB_PORTRAIT_BOTTOM_MARGIN = 5;
    /**
     * Seven meeting types numbered 0 to 6 with no gaps or repeats; NONE takes the last value, 6,
     * so a new type needs a fresh number rather than reusing one.
     */
    public static final int CALENDAR_MEETING_TYPE_INTER_CALL = 0;
    public static final int CALENDAR_MEETING_TYPE_WEBEX = 1;
    public static final int CALENDAR_MEETING_TYPE_LYNC = 2;
    public static final int CALENDAR_MEETING_TYPE_CISCO_VIDEO = 3;
    public static final int CALENDAR_MEETING_TYPE_PEX_KIT_VIDEO = 4;
    public static final int CALENDAR_MEETING_TYPE_ALL_DAY = 5;
    public static final int CALENDAR_MEETING_TYPE_NONE = 6;
    //constant for package name
    public static final String PROJECT_PACKAGE_NAME_FOR_PLAY_STORE = "com.vellenia.vge";
    /**
     * The play-store name above is the same string as this class's own package; the three below
     * share a stem, and pre-production and production each add a suffix.
     */
    public static final String PROJECT_PACKAGE_NAME_FOR_DEV = "com.mirum.vma.video";
    public static final String PROJECT_PACKAGE_NAME_FOR_PRE_PRO = "com.mirum.vma.video.preprod";
    public static final String PROJECT_PACKAGE_NAME_FOR_PROD = "com.mirum.vma.video.prod";
    /**
     * The QR scan codes run 1 to 4 by the meeting that starts the scan.
     */
    public static final int REQUEST_CODE_SCAN_QR_CODE_BY_VIDEO_MEETING_AD_HOC = 1;
    //request codes for identifying qr code initializers for video meeting and calls
    public static final int REQUEST_CODE_SCAN_QR_CODE_BY_VIDEO_MEETING_OWN = 2;
    public static final int REQUEST_CODE_SCAN_QR_CODE_BY_VIDEO_MEETING_OTHER = 3;
    public static final int REQUEST_CODE_SCAN_QR_CODE_BY_VIDEO_MEETING_CISCO = 4;
    /**
     * Has the same value 1 as the ad-hoc scan code above, so the two are told apart only by which
     * screen receives the result. The settings script below is a JavaScript source whose \n and \t
     * escapes become real newlines and tabs; its two double-underscore tokens stay literal text in
     * this string, and because every video endpoint is built by appending a path that starts with
     * "/" to BASE_URI_VIDEO, a value put in for that token should end without a slash.
     */
    public static final int REQUEST_CODE_SCAN_QR_CODE_BY_CONFERENCE_ACTIVITY_DIAL_OUT = 1;
    //settings.js details as per pxp
    public static final String SETTINGS_JS_STR = "var BASE_URI_AUDIO = 'https://api.conference.example/proxy/rest';\n\nvar BASE_URI_VIDEO = '__BASE_URL__';\n\nvar VIDEO_CISCO_DIALIN_NUMBERS_URL = 'https://conference.example/vc/vc-dial-in-numbers.json';\n\nvar VIDEO_SCHEDULE_MEETING_BASE_URL = '__MEETING_BASE__';\n\nvar settings ={\n\tbaseURI: \t\t    \t BASE_URI_AUDIO,\n    authURIAudio:            BASE_URI_AUDIO+'/auth/',\n    registerURIAudio:        BASE_URI_AUDIO+'/prov/account',\n    accessNumbersURIAudio:   BASE_URI_AUDIO+'/prov/access-numbers',\n    callControlURIAudio:     BASE_URI_AUDIO+'/call/',\n    confManagementURIAudio:  BASE_URI_AUDIO+'/conference-management/',\n    calendarScanAccessNumberListURIAudio: 'https://conference.example/vc/calendar-scan-access-numbers.csv',\n    registerURIVideo: \t\t BASE_URI_VIDEO + '/fred/v1/user',\n    dialInNumbersURIVideo:\t BASE_URI_VIDEO + '/fred/v1/dial',\n    preAuthURIVideo:\t\t BASE_URI_VIDEO + '/fred/v1/pxpauth',\n    versionURI:\t\t BASE_URI_VIDEO + '/fred/v1/version?vmaversion=',\n    preDialTimeout:     8000,\n\tcolours: {\n\t\tbgBlack:    '#000000',\n\t\tbtBlack:    '#000000',\n\t\tbtWhite:    '#FFFFFF',\n\t\tlbGrey :    '#CCCCCC',\n\t\tbgGrey :    '#CCCCCC',\n\t\teBgGrey:    '#CCCCCC',\n\t\tbbBgGrey:   '#C5C5C5'\n\t},\n    tableRowSelectedBgColor: '#404040',\n\timages : {\n\t\tbuttonLargeBlackOff: 'images/buttons/large-blue-off.png',\n\t\tbuttonLargeBlackOn:  'images/buttons/large-blue-on.png'\n\t},\n    urlScheme: 'vodafonemeet',\n    scheduleMeetingBaseUrlVideo : VIDEO_SCHEDULE_MEETING_BASE_URL\n};\n";
    //url parameter key for the dial address
    public static final String URL_MEETING_DIAL_KEY = "di";

}
