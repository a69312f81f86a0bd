/*
 * Signs the user in through MSAL and calls the Graph REST API with Volley to list calendars, read,
 * create, change and delete events, and read contacts. The constructor builds the MSAL client,
 * rewrites the Graph host from manifest meta-data, reads the saved account id and starts a silent
 * token request; that request's callback scans device meetings and loads the calendar list. Every
 * request method first checks isUserLoggedInToMSAcc and reports failure at once when no token is
 * held. Otherwise it sends a request whose headers take the access token from authResult at send
 * time. Results flow back through the small callback interfaces declared here, while calendarsList
 * and the calendarEvents cache hold shared state. The calendar helpers need a completed
 * fetchCalendars, fetchEvents needs clearSavedEvents to have created the cache, and updateEvent
 * needs the event to be cached by fetchEvents or fetchEventDetails.
 */
package com.lanvenix.mvc;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.lanvenix.logging.VLog;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalServiceException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;
import com.vellenia.vge.AppMVC;
import com.vellenia.vge.MeetingsView;
import com.vellenia.vge.R;
import com.vellenia.vge.RegisterView;
import com.vellenia.vge.bean.CalendarBean;
import com.vellenia.vge.bean.CalendarEventBean;
import com.vellenia.vge.bean.CustomContactBean;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MicrosoftCalendarMVC
{
    /**
     * Both the silent and the interactive token requests ask for these scopes: read-write access
     * to calendars, used by addEvent, updateEvent and deleteEvent, and read access to contacts for
     * fetchContacts.
     */
    static final String[] SCOPES = {"https://graph.microsoft.com/Calendars.ReadWrite", "https://graph.microsoft.com/Contacts.Read"};
    /**
     * These URIs are static and not final because the constructor replaces their host with the
     * graphBaseUrl meta-data value; since they are shared, a later instance finds the default host
     * already replaced and its replace calls change nothing.
     */
    static String CALENDARS_URI = "https://graph.microsoft.com/v1.0/me/calendars";
    /**
     * The %s is filled with the calendar id by String.format in fetchEvents, and the trailing
     * question mark lets it append the startdatetime, enddatetime and $top query parameters
     * directly.
     */
    static String EVENTS_URI = "https://graph.microsoft.com/v1.0/me/calendars/%s/calendarview?";
    /**
     * fetchEventDetails and updateEvent use this base with GET and PATCH, and deleteEvent with
     * DELETE, each appending a slash and the event id.
     */
    static String UPDATE_DELETE_EVENT_URI = "https://graph.microsoft.com/v1.0/me/events";
    /**
     * The query asks for up to 5000 contacts in one response with only the listed fields;
     * fetchContacts passes on the value array of that single response.
     */
    static String CONTACTS_URI  = "https://graph.microsoft.com/v1.0/me/contacts?$top=5000&$select=displayName,emailAddresses,mobilePhone,homePhones,businessPhones,photo";

    private Context appContext;

    private PublicClientApplication clientApp;

    /**
     * Holds the last successful token result: null until the silent or interactive sign-in
     * succeeds and again after logout. isUserLoggedInToMSAcc and every request's Authorization
     * header read its access token.
     */
    private IAuthenticationResult authResult;

    /**
     * Set to true on every way out of the silent and interactive sign-in flows (success, error,
     * cancel or nothing to sign in), so callers can poll getIsSilentLoginCompleted to learn when
     * the signed-in state is settled.
     */
    private boolean isSilentLoginCompleted = false;

    private static final String STORAGE_KEY_MICROSOFT_ACCOUNT_ID = "VGE.MSAccId";

    /**
     * Home account identifier of the chosen account. It is loaded from the register MVC at
     * construction, replaced on interactive success and set to null on logout;
     * acquireTokenSilently and logOutFromMSAcc compare it with each cached MSAL account.
     */
    private String microsoftAccountId;

    /**
     * Maps event id to the raw event JSON with an added calendarId key. fetchEvents and
     * fetchEventDetails fill it and getEventJSONObject reads it; it stays null until
     * clearSavedEvents creates it.
     */
    private HashMap<String, JSONObject> calendarEvents;

    /**
     * Calendars from the last successful fetchCalendars, each with its selection flag. It is null
     * until then, so the selection and lookup helpers below require a completed fetch before they
     * are called.
     */
    private ArrayList<CalendarBean> calendarsList;

    private static final String TAG = MicrosoftCalendarMVC.class.getSimpleName();

    /**
     * Kept from acquireTokenInteractively until the interactive callback reports the outcome, then
     * set back to null.
     */
    private MSLoginCallback loginCallback;

    /**
     * One request queue, made on first use, carries every Graph request.
     */
    private RequestQueue requestQueue;

    /**
     * loginCompleted(true) is reported only after both the interactive token and the calendar list
     * fetch that follows it succeed.
     */
    public interface MSLoginCallback {
        void loginCompleted(boolean aIsLoginSuccessful);
    }

    /**
     * logoutCompleted is called from the MSAL removal callback, so it is not called when no cached
     * account matches the saved id.
     */
    public interface MSLogoutCallback {
        void logoutCompleted();
    }

    /**
     * fetchCalendarsCompleted runs after calendarsList has been rebuilt and before the select-all
     * step that runs when no selection is stored yet.
     */
    public interface MSFetchCalendarsCallback {
        void fetchCalendarsCompleted();
        void fetchCalendarsFailed();
    }

    /**
     * fetchContactsCompleted receives the raw value array of contact objects, limited to the
     * fields selected in CONTACTS_URI.
     */
    public interface MSFetchContactsCallback {
        void fetchContactsCompleted(JSONArray aContacts);
        void fetchContactsFailed();
    }

    /**
     * fetchEventCompleted gets the events in response order, after each one has also been put in
     * the calendarEvents cache.
     */
    public interface MSFetchEventCallback {
        void fetchEventCompleted(List<CalendarEventBean> aEvents);
        void fetchEventFailed();
    }

    /**
     * fetchEventDetailCompleted gets the full event JSON with the calendarId key already added.
     */
    public interface MSFetchEventDetailsCallback {
        void fetchEventDetailCompleted(JSONObject aEvent);
        void fetchEventDetailFailed();
    }

    /**
     * addEventCompleted is called once the create response carries no error object, without
     * waiting for the follow-up detail fetch.
     */
    public interface MSAddEventCallback {
        void addEventCompleted();
        void addEventFailed();
    }

    /**
     * updateEventCompleted is also called, with no request sent, when isUpdateRequired finds
     * nothing changed.
     */
    public interface MSUpdateEventCallback {
        void updateEventCompleted();
        void updateEventFailed();
    }

    /**
     * deleteEventCompleted is called when the DELETE response body holds no error object, which
     * includes an empty body.
     */
    public interface MSDeleteEventCallback {
        void deleteEventCompleted();
        void deleteEventFailed();
    }

    /**
     * Order matters here. The MSAL client must exist before acquireTokenSilently uses it, the URIs
     * are rewritten before any request can be built, and the saved account id must be in the field
     * before the silent flow compares it. The register view must already be available from AppMVC.
     */
    public MicrosoftCalendarMVC(Context aAppContext) {

        // The MSAL client is configured from the auth_config raw resource.
        this.clientApp = new PublicClientApplication(aAppContext, R.raw.auth_config);
        this.appContext = aAppContext;

        try {
            // Meta-data graphBaseUrl, when present, replaces the Graph host in the URIs above.
            String host = "https://graph.microsoft.com";
            // The lookup defaults to the standard host, so without the meta-data key each replace
            // below swaps the host for itself and the URIs stay unchanged.
            String graphBase = aAppContext.getPackageManager().getApplicationInfo(aAppContext.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("graphBaseUrl", host);
            CALENDARS_URI = CALENDARS_URI.replace(host, graphBase);
            EVENTS_URI = EVENTS_URI.replace(host, graphBase);
            UPDATE_DELETE_EVENT_URI = UPDATE_DELETE_EVENT_URI.replace(host, graphBase);
            CONTACTS_URI = CONTACTS_URI.replace(host, graphBase);
        } catch (PackageManager.NameNotFoundException e) {
            // When the package cannot be found, the URIs keep their standard host and construction
            // continues.
            e.printStackTrace();
        }

        RegisterView registerView = AppMVC.getInstance().getRegisterView();
        String msAccountID = registerView.getRegisterMVC().getMicrosoftAccountID();
        this.microsoftAccountId = msAccountID;

        //If there is no saved account, there is no silent login to wait for.
        if (msAccountID == null) {
            // The flag is settled here early for the no-account case; acquireTokenSilently is
            // still called and takes the same early exit.
            isSilentLoginCompleted = true;
        }

        // Asynchronous: the constructor returns before any token arrives. When an account id is
        // saved, isSilentLoginCompleted stays false until a callback sets it.
        acquireTokenSilently();
    }

    /**
     * Loads the accounts MSAL has cached, picks the one whose home account identifier equals
     * microsoftAccountId and requests a token for it without UI; the result lands in
     * getAuthSilentCallback. The request methods also call this when Graph answers
     * InvalidAuthenticationToken, so later calls get a fresh token.
     */
    private void acquireTokenSilently() {

        this.clientApp.getAccounts(new PublicClientApplication.AccountsLoadedCallback() {

            @Override
            public void onAccountsLoaded(List<IAccount> accounts) {

                // A null saved id or an empty account cache ends the flow without a token;
                // authResult keeps whatever it held before.
                if (microsoftAccountId == null || accounts.isEmpty()) {
                    isSilentLoginCompleted = true;
                    return;
                }

                for (int i = 0; i < accounts.size(); i++) {
                    IAccount currentAccount = accounts.get(i);
                    String currentAccountId = currentAccount.getHomeAccountIdentifier().getIdentifier();

                    if (currentAccountId.equals(microsoftAccountId)) {

                        clientApp.acquireTokenSilentAsync(SCOPES, currentAccount,
                                getAuthSilentCallback());
                        // Returning here leaves isSilentLoginCompleted to be set by the
                        // authentication callback once MSAL answers.
                        return;
                    }
                }

                // No cached account matches the saved id, so there is nothing to sign in silently
                // either.
                isSilentLoginCompleted = true;
            }
        });
    }

    /**
     * Hands the meetings view the comma-separated calendar ids to scan: the stored Graph calendar
     * selection when a token is held, otherwise the stored device calendar selection. It does
     * nothing if either the register view or the meetings view is not yet available.
     */
    private void startCalendarScan() {
        RegisterView registerView = AppMVC.getInstance().getRegisterView();
        if (registerView == null) {
            return;
        }
        String selectedCalendarIdsStr;
        // After a failed silent sign-in this is false unless a token was already held, so the
        // device calendar selection is used.
        if (isUserLoggedInToMSAcc()) {
            selectedCalendarIdsStr = registerView.getRegisterMVC().getSelectedMicrosoftCalendarIds();
        }
        else {
            selectedCalendarIdsStr = registerView.getRegisterMVC().getSelectedCalendarIdsStr();
        }

        MeetingsView masterView = AppMVC.getInstance().getMeetingsView();
        if (masterView == null) {
            return;
        }

        masterView.getCallsMVC().scanDeviceCalendarForMeetings(selectedCalendarIdsStr);
    }

    /**
     * On success the token is stored and the calendar list is fetched with a null callback, so
     * that fetch only refreshes calendarsList. On every outcome the flag is set and a meeting scan
     * is started, so the scan runs whether or not sign-in worked.
     */
    private AuthenticationCallback getAuthSilentCallback() {

        return new AuthenticationCallback() {

            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {

                VLog.d(TAG, "Successfully authenticated");

                // authResult is set before startCalendarScan because isUserLoggedInToMSAcc reads
                // it, and that result chooses between Graph and device calendar ids.
                authResult = authenticationResult;
                isSilentLoginCompleted = true;

                //Scan the calendar events now that we are logged in to the MS account.
                startCalendarScan();

                //Fetch calendars
                fetchCalendars(null);

            }

            @Override
            public void onError(MsalException exception) {

                VLog.d(TAG, "Authentication failed: " + exception.toString());

                // authResult is left unchanged on error, so a token held earlier still serves
                // later requests and the scan picks the Graph selection.
                isSilentLoginCompleted = true;

                //Scan the calendar events even though the MS account login failed.
                startCalendarScan();

                if (exception instanceof MsalClientException) {
                    //Exception inside MSAL
                }
                else if (exception instanceof MsalServiceException) {
                    //Exception when communicating with the service
                }
                else if (exception instanceof MsalUiRequiredException) {
                    //Interactive login is required
                }
            }

            @Override
            public void onCancel() {
                //User canceled the authentication
                VLog.d(TAG, "User cancelled login.");

                // A cancel is handled like an error: the flag is settled and a scan starts, with
                // no change to the token.
                isSilentLoginCompleted = true;

                //Scan the calendar events even though the MS account login was cancelled.
                startCalendarScan();
            }
        };
    }

    /**
     * Creates the Volley queue on the first call and hands back the same queue afterwards;
     * synchronized so two threads cannot each create one.
     */
    private synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this.appContext);
        }
        return requestQueue;
    }

    /**
     * Only reports the flag and does not wait, so callers check it again until it turns true.
     */
    public boolean getIsSilentLoginCompleted() {
        return this.isSilentLoginCompleted;
    }

    /**
     * Starts the MSAL sign-in UI in aActivity for SCOPES and reports the outcome to aLoginCallback
     * through getAuthInteractiveCallback; a second call before the first finishes replaces the
     * stored callback.
     */
    public void acquireTokenInteractively(Activity aActivity, MSLoginCallback aLoginCallback) {

        //Call this acquireToken when a user taps a sign-in button.
        this.loginCallback = aLoginCallback;
        this.clientApp.acquireToken(aActivity, SCOPES, getAuthInteractiveCallback());
    }

    //
    // getAuthInteractiveCallback() - callback defined to handle acquireToken() case
    //
    private AuthenticationCallback getAuthInteractiveCallback() {

        return new AuthenticationCallback() {

            // The new account id replaces microsoftAccountId and is saved in the register MVC; the
            // login result is reported only when the calendar fetch finishes.
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                /* Successfully got a token, fetch the calendars now */
                VLog.d(TAG, "Successfully authenticated");

                authResult = authenticationResult;

                //save microsoft account id
                String msAccId = authenticationResult.getAccount().getHomeAccountIdentifier().getIdentifier();
                microsoftAccountId = msAccId;

                // The calendar fetch decides what the caller hears: completed reports true and
                // failed reports false, and only then is sign-in marked settled.
                fetchCalendars(new MSFetchCalendarsCallback(){

                    @Override
                    public void fetchCalendarsCompleted() {
                        // loginCallback is cleared after use. The interactive callbacks require
                        // acquireTokenInteractively to have been given a non-null callback.
                        loginCallback.loginCompleted(true);
                        loginCallback = null;
                        isSilentLoginCompleted = true;
                    }

                    @Override
                    public void fetchCalendarsFailed() {
                        loginCallback.loginCompleted(false);
                        loginCallback = null;
                        isSilentLoginCompleted = true;
                    }
                });

                // This runs right after the calendar request is queued, so the account id is saved
                // even if that fetch later fails.
                AppMVC.getInstance().getRegisterView().getRegisterMVC().setMicrosoftAccountID(microsoftAccountId);
            }

            @Override
            public void onError(MsalException exception) {
                /* Failed to acquireToken */
                VLog.d(TAG, "Authentication failed: " + exception.toString());

                // Interactive errors are reported as a failed login; authResult is left as it was.
                loginCallback.loginCompleted(false);
                loginCallback = null;

                isSilentLoginCompleted = true;

                if (exception instanceof MsalClientException) {
                    /* Exception inside MSAL */
                }
                else if (exception instanceof MsalServiceException) {
                    /* Exception when communicating with the service */
                }
            }

            // Cancelling the sign-in UI is reported to the caller the same way as an error.
            @Override
            public void onCancel() {
                /* User canceled the authentication */
                isSilentLoginCompleted = true;
                Log.d(TAG, "User cancelled login.");

                loginCallback.loginCompleted(false);
                loginCallback = null;
            }
        };
    }

    /**
     * Removes the signed-in account from this app and clears the saved account data.
     */
    public void logOutFromMSAcc(MSLogoutCallback aLogoutCallback) {

        // Loads the cached MSAL accounts and asks MSAL to remove each one whose id equals
        // microsoftAccountId. When MSAL reports back on a removal, the saved id, the token and the
        // saved Graph calendar selection are cleared and aLogoutCallback is called. With no cached
        // account, or no match, nothing is cleared and no callback runs.
        clientApp.getAccounts(new PublicClientApplication.AccountsLoadedCallback() {

            @Override
            public void onAccountsLoaded(List<IAccount> accounts) {

                if (!accounts.isEmpty()) {

                    for (IAccount account : accounts) {

                        String currentAccountId = account.getHomeAccountIdentifier().getIdentifier();

                        if (currentAccountId.equals(microsoftAccountId)) {

                            PublicClientApplication.AccountsRemovedCallback accountsRemovedCallback = new PublicClientApplication.AccountsRemovedCallback() {

                                @Override
                                public void onAccountsRemoved(Boolean aIsRemoved) {

                                    if (aIsRemoved) {

                                    }
                                    // State is cleared whatever aIsRemoved says, so the app treats
                                    // the user as signed out even when MSAL did not remove the
                                    // account.
                                    microsoftAccountId = null;
                                    authResult = null;

                                    AppMVC.getInstance().getRegisterView().getRegisterMVC().removeMicrosoftAccountID();
                                    AppMVC.getInstance().getRegisterView().getRegisterMVC().removeSelectedMicrosoftCalendarIds();

                                    if (aLogoutCallback != null) {
                                        aLogoutCallback.logoutCompleted();
                                    }
                                }
                            };

                            clientApp.removeAccount(account, accountsRemovedCallback);

                        }
                    }
                }
            }
        });
    }

    /**
     * Joins the ids of the selected calendars in list order with commas and stores them in the
     * register MVC. For example, calendars A selected, B not selected and C selected give A,C.
     * calendarsList must be filled first.
     */
    public void saveSelectedMicrosoftCalendarIds(){
        StringBuilder selectedIds = new StringBuilder();
        for (int i = 0; i < calendarsList.size(); i++) {
            CalendarBean currObj = calendarsList.get(i);
            if (currObj.isSelected()) {
                if (selectedIds.length() > 0) {
                    selectedIds.append(",");
                }
                selectedIds.append(currObj.id);
            }
        }

        String selectedIdsStr = selectedIds.toString();

        // An empty selection is stored as na rather than the empty string, because fetchCalendars
        // treats an empty stored string as never chosen and would select every calendar again.
        if (selectedIdsStr.equals("")) {
            selectedIdsStr = "na";
        }

        VLog.d(TAG, "Setting selected calendar ids to : " + selectedIdsStr);

        AppMVC.getInstance().getRegisterView().getRegisterMVC().setSelectedMicrosoftCalendarIds(selectedIdsStr);
    }

    /**
     * Marks every calendar selected, then stores the selection once.
     */
    public void setAllMicrosoftCalendarsSelected() {
        for (int i = 0; i < calendarsList.size(); i++) {
            calendarsList.get(i).setSelected(true);
        }
        saveSelectedMicrosoftCalendarIds();
    }

    /**
     * Returns the list object itself, not a copy; flag changes made through it are stored only
     * after saveSelectedMicrosoftCalendarIds or updateMicrosoftCalendarsArr.
     */
    public ArrayList<CalendarBean> getMicrosoftCalendarArr(){
        return calendarsList;
    }

    /**
     * Replaces the held list with the caller's list and stores its selection at once.
     */
    public void updateMicrosoftCalendarsArr(ArrayList<CalendarBean> aMicrosoftCalendarsArr) {
        calendarsList = aMicrosoftCalendarsArr;
        saveSelectedMicrosoftCalendarIds();
    }

    /**
     * Selects the first calendar whose id matches; an unknown id changes no flag, but the current
     * selection is still stored.
     */
    public void setCalendarSelected(String aCalendarId) {
        for (int i = 0; i < calendarsList.size(); i++) {
            CalendarBean currObj = calendarsList.get(i);
            if (currObj.id.equals(aCalendarId)) {
                currObj.setSelected(true);
                break;
            }
        }
        saveSelectedMicrosoftCalendarIds();
    }

    /**
     * Returns the name of the first calendar with the given id, or the empty string when none
     * matches.
     */
    public String getCalendarNameForId(String aCalendarId) {

        String calName = "";
        for (int i = 0; i < calendarsList.size(); i++) {
            CalendarBean currObj = calendarsList.get(i);
            if (currObj.id.equals(aCalendarId)) {
                calName = currObj.name;
                break;
            }
        }
        return calName;
    }

    /**
     * Returns the canEdit value of the calendar with this id, or false when no calendar matches.
     */
    public boolean isCalendarEditable(String aCalendarId) {
        boolean canEdit = false;

        for (int i = 0; i < calendarsList.size(); i++) {
            CalendarBean currObj = calendarsList.get(i);
            if (currObj.id.equals(aCalendarId)) {
                canEdit = currObj.canEdit;
                break;
            }
        }
        return canEdit;
    }

    /**
     * Builds a new list holding the same CalendarBean objects whose canEdit is true, in list
     * order.
     */
    public ArrayList<CalendarBean> getEditableMicrosoftCalendarArr(){
        ArrayList<CalendarBean> editableMSBeans = new ArrayList<>();

        for (int i = 0; i < calendarsList.size(); i++) {
            if (calendarsList.get(i).canEdit) {
                editableMSBeans.add(calendarsList.get(i));
            }
        }

        return editableMSBeans;
    }

    //Fetch the calendars as the first step of requesting calendar api.
    public void fetchCalendars(MSFetchCalendarsCallback aFetchCalendarsCallback) {

        // Without a token the callback fails at once and nothing is sent. Otherwise a GET for the
        // calendar list is queued, and its response either reports an error or rebuilds
        // calendarsList with selection flags taken from the stored Graph selection.
        if (!isUserLoggedInToMSAcc()) {
            if (aFetchCalendarsCallback != null) {
                aFetchCalendarsCallback.fetchCalendarsFailed();
            }
            return;
        }

        RequestQueue queue = getRequestQueue();
        JSONObject parameters = new JSONObject();
        try {
            parameters.put("key", "value");
        } catch (JSONException e) {
            VLog.d(TAG, "Failed to put parameters: " + e.toString());
        }

        String url = CALENDARS_URI;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, parameters,

                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        VLog.d(TAG, "Fecth calendars response " + response.toString());

                        // getJSONObject throws when the key is missing, so errorObj stays null for
                        // a normal response and is non-null only when Graph returned an error
                        // object.
                        JSONObject errorObj = null;
                        try {
                            errorObj = response.getJSONObject("error");
                        } catch (JSONException e) {
                            //Do Nothing
                        }

                        if (errorObj != null) {
                            String errorCode = null;
                            try {
                                errorCode = errorObj.getString("code");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            //If the error code is InvalidToken then acquireTokenSilently
                            if (errorCode != null && errorCode.equals("InvalidAuthenticationToken")) {
                                // The token refresh does not re-send this request; the failure
                                // below is still reported and the caller must fetch again.
                                acquireTokenSilently();
                            }

                            //Call the failure callback
                            if (aFetchCalendarsCallback != null) {
                                aFetchCalendarsCallback.fetchCalendarsFailed();
                            }
                            return;
                        }

                        try {

                            RegisterView registerView = AppMVC.getInstance().getRegisterView();
                            // The stored selection is read before the list is rebuilt, so each new
                            // bean can take its flag from it.
                            String selectedIdsStr = registerView.getRegisterMVC().getSelectedMicrosoftCalendarIds();

                            final JSONArray result = response.getJSONArray("value");
                            VLog.d(TAG, "Fetched calendars json = " + result.toString());

                            // A fresh list replaces the old one on every successful fetch, so
                            // beans handed out before are no longer part of calendarsList.
                            MicrosoftCalendarMVC.this.calendarsList = new ArrayList<>();

                            for(int i = 0; i < result.length(); i++) {
                                JSONObject jsonObject = result.getJSONObject(i);

                                String calendarName = jsonObject.getString("name");
                                String calendarId = jsonObject.getString("id");
                                boolean canEdit = jsonObject.getBoolean("canEdit");

                                // Every calendar gets Color.BLACK as a decimal string, since no
                                // colour is read from the response.
                                CalendarBean currCalendarObj = new CalendarBean(calendarName, calendarId, Color.BLACK + "", canEdit);

                                // Selection is a substring test on the stored comma-separated
                                // string; for example, stored A,C and calendar id C give selected.
                                currCalendarObj.setSelected(selectedIdsStr.contains(calendarId));

                                MicrosoftCalendarMVC.this.calendarsList.add(currCalendarObj);
                            }

                            // The callback runs before the select-all step below, so when nothing
                            // is stored yet it sees every flag false; the flags turn true right
                            // after.
                            if (aFetchCalendarsCallback != null) {
                                aFetchCalendarsCallback.fetchCalendarsCompleted();
                            }

                            //set all calendars selected initially.
                            if (selectedIdsStr.equals("")) {
                                // An empty stored string, not na, means nothing was ever chosen,
                                // so every calendar is selected and that selection is saved.
                                setAllMicrosoftCalendarsSelected();
                            }

                        } catch (JSONException e) {
                            // A malformed calendar entry stops the loop and neither callback is
                            // called; calendarsList keeps the beans added so far.
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley calls this for timeouts, connection failures and non-success HTTP
                // statuses; the callback gets no detail and no token refresh is started on this
                // path.
                if (aFetchCalendarsCallback != null) {
                    aFetchCalendarsCallback.fetchCalendarsFailed();
                }
                VLog.d(TAG, "Fetch calendars Error: " + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Volley asks for headers when it sends the request, so the token held in
                // authResult at that moment is used.
                params.put("Authorization", "Bearer " + authResult.getAccessToken());
                // The Prefer header asks Graph to return event bodies as plain text rather than
                // HTML.
                params.put("Prefer", "outlook.body-content-type=text");
                return params;
            }
        };

        VLog.d(TAG, "Fetching calendars");

        // Each Graph request here uses a 3000 ms initial timeout with Volley's default retry count
        // and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);

    }

    /**
     * Empties the event cache, or creates it on the first call. fetchEvents and fetchEventDetails
     * store into it without a null check, so this must run before their responses arrive.
     */
    public void clearSavedEvents() {
        if (calendarEvents != null) {
            calendarEvents.clear();
        }
        else {
            calendarEvents = new HashMap<String, JSONObject>();
        }
    }

    /**
     * Returns null when the cache has not been created or holds no event with this id.
     */
    public JSONObject getEventJSONObject(String eventId) {

        if (this.calendarEvents != null) {
            return this.calendarEvents.get(eventId);
        }

        return null;
    }

    //Fetch the events between the given start and end date/times
    public void fetchEvents(final String aCalendarId, String aStartDateTime, String aEndDateTime, final MSFetchEventCallback aFetchEventCallback) {

        // Asks the calendar view of one calendar for event instances between the two times, at
        // most 100 per call. Each instance becomes a CalendarEventBean, and its raw JSON is cached
        // tagged with aCalendarId. The times must be in the compact yyyyMMdd'T'HHmmss form, and
        // any Z in them is dropped.
        if (!isUserLoggedInToMSAcc()) {
            if (aFetchEventCallback != null) {
                aFetchEventCallback.fetchEventFailed();
            }
            return;
        }

        RequestQueue queue = getRequestQueue();

        JSONObject parameters = new JSONObject();
        try {
            parameters.put("key", "value");
        } catch (JSONException e) {
            VLog.d(TAG, "Failed to put parameters: " + e.toString());
        }

        String uri = String.format( MicrosoftCalendarMVC.EVENTS_URI, aCalendarId);
        // Every Z is removed because the parse pattern has no zone field. The rest is read as
        // local time and written as UTC, so with a default zone of UTC+2 a start ending T090000 is
        // sent ending T07:00:00. A string that does not parse becomes the text null in the query.
        String url = uri + "startdatetime=" + convertDateTimeStrToUTC(aStartDateTime.replaceAll("Z", "")) + "&enddatetime=" + convertDateTimeStrToUTC(aEndDateTime.replaceAll("Z", "")) + "&$top=100";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, parameters,

                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        VLog.d(TAG, "Fetch events response = " + response.toString());

                        JSONObject errorObj = null;
                        try {
                            errorObj = response.getJSONObject("error");
                        } catch (JSONException e) {
                            //Do Nothing
                        }

                        if (errorObj != null) {
                            String errorCode = null;
                            try {
                                errorCode = errorObj.getString("code");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            //If the error code is InvalidToken then acquireTokenSilently
                            if (errorCode != null && errorCode.equals("InvalidAuthenticationToken")) {
                                acquireTokenSilently();
                            }

                            //Call the failure callback
                            if (aFetchEventCallback != null) {
                                aFetchEventCallback.fetchEventFailed();
                            }
                            return;
                        }

                        try {
                            JSONArray jsonArray = response.getJSONArray("value");
                            ArrayList<CalendarEventBean> calEvents = new ArrayList<>();

                            for(int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                String eventId = jsonObject.getString("id");
                                String subject = jsonObject.getString("subject");
                                // Start and end are each parsed in their own timeZone field; a
                                // value that does not match the microsecond pattern leaves that
                                // Date null.
                                Date startDateTime = dateFromDateTimeMicroUTCStr(jsonObject.getJSONObject("start").getString("dateTime"), jsonObject.getJSONObject("start").getString("timeZone"));
                                Date endDateTime = dateFromDateTimeMicroUTCStr(jsonObject.getJSONObject("end").getString("dateTime"), jsonObject.getJSONObject("end").getString("timeZone"));
                                String location = jsonObject.getJSONObject("location").getString("displayName");
                                String body = jsonObject.getJSONObject("body").getString("content");

                                // The bean constructor takes the end time last, after body and
                                // location.
                                CalendarEventBean calendarEventObj = new CalendarEventBean(eventId, subject, startDateTime, body, location, endDateTime);
                                boolean isAllDay = jsonObject.getBoolean("isAllDay");
                                calendarEventObj.setAllDay(isAllDay);

                                // Each raw event is also cached with its calendar id, so
                                // updateEvent can later compare against it and
                                // getUpdateParametersJSON can use it as the base of the PATCH
                                // body. The map must already exist; see clearSavedEvents.
                                calEvents.add(calendarEventObj);

                                //put the calendar id in the json
                                jsonObject.put("calendarId", aCalendarId);
                                //put the event in map
                                calendarEvents.put(eventId, jsonObject);
                            }

                            if (aFetchEventCallback != null) {
                                aFetchEventCallback.fetchEventCompleted(calEvents);
                            }

                        } catch (JSONException e) {
                            // A missing or mistyped field in any event fails the whole call;
                            // events cached before it stay in the map.
                            if (aFetchEventCallback != null) {
                                aFetchEventCallback.fetchEventFailed();
                            }
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (aFetchEventCallback != null) {
                    aFetchEventCallback.fetchEventFailed();
                }

                VLog.d(TAG, "Error fetching events : " + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + authResult.getAccessToken());
                params.put("Prefer", "outlook.body-content-type=text");
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VLog.d(TAG, "Sending Request for fetching events for start date = " + aStartDateTime + " calendarID = " + aCalendarId);

        queue.add(request);

    }


     //Fetch details of event
    public void fetchEventDetails(String aEventId, String aCalendarId, final MSFetchEventDetailsCallback aFetchEventDetailsCallback) {

        if (!isUserLoggedInToMSAcc()) {
            if (aFetchEventDetailsCallback != null) {
                aFetchEventDetailsCallback.fetchEventDetailFailed();
            }
            return;
        }

        RequestQueue queue = getRequestQueue();

        JSONObject parameters = new JSONObject();
        try {
            parameters.put("key", "value");
        } catch (JSONException e) {
            VLog.d(TAG, "Failed to put parameters: " + e.toString());
        }

        // The calendar id is not part of the URL; it is only recorded in the cached JSON.
        String url = UPDATE_DELETE_EVENT_URI + "/" + aEventId;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, parameters,

                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {

                        JSONObject errorObj = null;
                        try {
                            errorObj = response.getJSONObject("error");
                        } catch (JSONException e) {
                            //Do Nothing
                        }

                        if (errorObj != null) {
                            String errorCode = null;
                            try {
                                errorCode = errorObj.getString("code");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            //If the error code is InvalidToken then acquireTokenSilently
                            if (errorCode != null && errorCode.equals("InvalidAuthenticationToken")) {
                                acquireTokenSilently();
                            }

                            //Call the failure callback
                            if (aFetchEventDetailsCallback != null) {
                                aFetchEventDetailsCallback.fetchEventDetailFailed();
                            }
                            return;
                        }

                        // The response is cached even with a null callback; it is reported only to a
                        // callback.
                        try {

                            //put calendar id into json
                            response.put("calendarId", aCalendarId);
                            // response itself is changed and stored, so the object given to the
                            // callback is the same one held in the cache.
                            calendarEvents.put(aEventId, response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (aFetchEventDetailsCallback != null) {
                            aFetchEventDetailsCallback.fetchEventDetailCompleted(response);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (aFetchEventDetailsCallback != null) {
                    aFetchEventDetailsCallback.fetchEventDetailFailed();
                }

                Log.d(TAG, "Error: " + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + authResult.getAccessToken());
                params.put("Prefer", "outlook.body-content-type=text");
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VLog.d("FetchAsyncCalendarEnries", "Sending Request");

        queue.add(request);

    }


    /**
     * Without a token this fails at once; otherwise it sends one GET for contacts and hands the
     * value array to the callback. A Graph error object with code InvalidAuthenticationToken
     * starts a token refresh before the failure is reported.
     */
    public void fetchContacts(final MSFetchContactsCallback aFetchContactsCallback){

        if (!isUserLoggedInToMSAcc()) {
            if (aFetchContactsCallback != null) {
                aFetchContactsCallback.fetchContactsFailed();
            }
            return;
        }

        RequestQueue queue = getRequestQueue();

        JSONObject parameters = new JSONObject();
        try {
            parameters.put("key", "value");
        } catch (JSONException e) {
            VLog.d(TAG, "Failed to put parameters: " + e.toString());
        }

        String url = CONTACTS_URI;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, parameters,

                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {

                        JSONObject errorObj = null;
                        try {
                            errorObj = response.getJSONObject("error");
                        } catch (JSONException e) {
                            //Do Nothing
                        }

                        if (errorObj != null) {
                            String errorCode = null;
                            try {
                                errorCode = errorObj.getString("code");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            //If the error code is InvalidToken then acquireTokenSilently
                            if (errorCode != null && errorCode.equals("InvalidAuthenticationToken")) {
                                acquireTokenSilently();
                            }

                            //Call the failure callback
                            if (aFetchContactsCallback != null) {
                                aFetchContactsCallback.fetchContactsFailed();
                            }
                            return;
                        }

                        JSONArray contactsArr = null;

                        try {
                            // With a null callback the response is read no further; when the value
                            // array is missing, neither callback is called.
                            if (aFetchContactsCallback != null) {
                                contactsArr = response.getJSONArray("value");
                                aFetchContactsCallback.fetchContactsCompleted(contactsArr);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (aFetchContactsCallback != null) {
                    aFetchContactsCallback.fetchContactsFailed();
                }

                Log.d(TAG, "Error: " + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + authResult.getAccessToken());
                params.put("Prefer", "outlook.body-content-type=text");
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);

    }


    //@param aRecurrenceType value -1 means No Rec, 0 - Daily, 1 - Weekly, 2 - Every two weeks, 3 - Monthly, 4 - Yearly
    public void addEvent(String aEventName, String aLocationName, boolean aIsAllDay, Calendar aStartDateTime, Calendar aEndDateTime, int aRecurrenceType, String aCalendarId, ArrayList<CustomContactBean> aAttendees, String aNote, int aReminderMinutes, Calendar aRecurrenceEndDate, final MSAddEventCallback aAddEventCallback) {

        // Creates an event with a POST to the chosen calendar's events collection. Start and end
        // go out as wall-clock times labelled with the device's zone id, and recurrence,
        // attendees, a plain-text note and the reminder are added from the arguments. On success
        // the calendar is marked selected and the new event is fetched into the cache.
        if (!isUserLoggedInToMSAcc()) {
            if (aAddEventCallback != null) {
                aAddEventCallback.addEventFailed();
            }
            return;
        }

        RequestQueue queue = getRequestQueue();

        JSONObject parameters = new JSONObject();
        try {
            parameters.put("subject", aEventName);

            // Add a location
            JSONObject locationJson = new JSONObject();
            locationJson.put("displayName", aLocationName);
            parameters.put("location", locationJson);

            // Add an all day or not boolean
            parameters.put("isAllDay", aIsAllDay);

            // Add a start date
            JSONObject startDateJson = new JSONObject();
            //    "dateTime": "2017-04-15T12:00:00",
            String startDateTimeStr = getFormattedUTCDateTimeStr(aStartDateTime);
            startDateJson.put("dateTime", startDateTimeStr);
            // getFormattedUTCDateTimeStr formats in the default zone, so the default zone id is
            // sent as timeZone to tell Graph how to read that wall-clock time.
            startDateJson.put("timeZone", Calendar.getInstance().getTimeZone().getID());
            parameters.put("start", startDateJson);

            // Add a end date
            JSONObject endDateJson = new JSONObject();
            String endDateTimeStr = getFormattedUTCDateTimeStr(aEndDateTime);
            endDateJson.put("dateTime", endDateTimeStr);
            endDateJson.put("timeZone", Calendar.getInstance().getTimeZone().getID());
            parameters.put("end", endDateJson);


            // With no recurrence end date the range is sent with type noEnd and endDate
            // 0001-01-01; otherwise endDate is the given day and the type is endDate.
            String endDateStr = "0001-01-01";
            String endType = "noEnd";
            if (aRecurrenceEndDate != null) {
                endDateStr = getFormattedUTCDateStr(aRecurrenceEndDate);
                endType = "endDate";
            }


            // Recurrence type:  -1 means No Rec, 0 - Daily, 1 - Weekly, 2 - Every two weeks, 3 - Monthly, 4 - Yearly
            if (aRecurrenceType != -1) {

                JSONObject patternJson = new JSONObject();

                JSONObject rangeJson = new JSONObject();


                String type = "";
                int interval = 1;

                // A value other than -1 and 0 to 4 still sends a recurrence, with an empty type
                // and interval 1.
                switch (aRecurrenceType) {
                    case 0:{
                        type = "daily";
                        break;
                    }
                    case 1: {
                        type="weekly";
                        JSONArray daysOfWeekArray = new JSONArray();
                        // The weekday comes from the start time in English; for example, a start
                        // on a Tuesday gives daysOfWeek [Tuesday].
                        daysOfWeekArray.put(getUTCDayOfWeek(aStartDateTime));
                        patternJson.put("daysOfWeek", daysOfWeekArray);

                        patternJson.put("firstDayOfWeek", "sunday");

                        break;
                    }
                    case 2:{
                        type="weekly";
                        // Every two weeks is a weekly pattern with interval 2.
                        interval = 2;
                        JSONArray daysOfWeekArray = new JSONArray();
                        daysOfWeekArray.put(getUTCDayOfWeek(aStartDateTime));
                        patternJson.put("daysOfWeek", daysOfWeekArray);

                        patternJson.put("firstDayOfWeek", "sunday");
                        break;
                    }
                    case 3:{
                        type="absoluteMonthly";
                        // Monthly repeats on the start's day of month; for example, a start on the
                        // 15th gives dayOfMonth 15.
                        patternJson.put("dayOfMonth", aStartDateTime.get(Calendar.DAY_OF_MONTH));
                        break;
                    }
                    case 4:{
                        type="absoluteYearly";

                        patternJson.put("dayOfMonth", aStartDateTime.get(Calendar.DAY_OF_MONTH));

                        // Calendar.MONTH counts from 0, so a March start gives 2 here and month 3
                        // in the pattern.
                        patternJson.put("month", aStartDateTime.get(Calendar.MONTH) + 1);
                        break;
                    }
                }
                patternJson.put("type", type);
                patternJson.put("interval", interval);

                rangeJson.put("type", endType);
                // The series begins on the event's start date, formatted in the default zone.
                rangeJson.put("startDate", getFormattedUTCDateStr(aStartDateTime));
                rangeJson.put("endDate", endDateStr);
                // recurrenceTimeZone is the device's zone id, the same id sent with start and end.
                rangeJson.put("recurrenceTimeZone", Calendar.getInstance().getTimeZone().getID());

                JSONObject recurrenceJson = new JSONObject();
                recurrenceJson.put("pattern", patternJson);
                recurrenceJson.put("range", rangeJson);

                parameters.put("recurrence", recurrenceJson);

            }


            // aAttendees must not be null; an empty list sends no attendees key. Each contact
            // becomes a required attendee, with contactDetail as its email address.
            if (aAttendees.size() > 0) {
                JSONArray attendeesJsonArr = new JSONArray();
                for (int i=0 ; i < aAttendees.size(); i++) {
                    CustomContactBean c =  aAttendees.get(i);

                    JSONObject emailJson = new JSONObject();
                    emailJson.put("name", c.displayName);
                    emailJson.put("address", c.contactDetail);

                    JSONObject attendeeJson = new JSONObject();
                    attendeeJson.put("type", "required");
                    attendeeJson.put("emailAddress", emailJson);

                    attendeesJsonArr.put(attendeeJson);
                }

                parameters.put("attendees", attendeesJsonArr);
            }

            //put the aNote
            JSONObject bodyJson = new JSONObject();
            // The note is sent as plain text, the same body type the Prefer header asks for when
            // reading events.
            bodyJson.put("contentType", "Text");
            bodyJson.put("content", aNote);

            parameters.put("body", bodyJson);

            //put the reminder values
            if (aReminderMinutes >= 0) {
                // A negative aReminderMinutes turns the reminder off; zero or more turns it on, so
                // 15 reminds fifteen minutes before the start.
                parameters.put("isReminderOn", true);
                parameters.put("reminderMinutesBeforeStart", aReminderMinutes);
            }
            else {
                parameters.put("isReminderOn", false);
            }

        } catch (JSONException e) {
            // On a JSONException the request is still sent, with whatever had been put into
            // parameters before it.
            VLog.d(TAG, "Failed to put parameters: " + e.toString());
        }


        // The event is created under the calendar given by aCalendarId.
        String url = CALENDARS_URI + "/" + aCalendarId + "/events";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, parameters,

                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {

                        JSONObject errorObj = null;
                        try {
                            errorObj = response.getJSONObject("error");
                        } catch (JSONException e) {
                            //Do Nothing
                        }

                        // Create errors only report failure; unlike the fetch methods, no token
                        // refresh is started here.
                        if (errorObj != null) {
                            String errorCode = null;
                            try {
                                errorCode = errorObj.getString("code");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            //Call the failure callback
                            if (aAddEventCallback != null) {
                                aAddEventCallback.addEventFailed();
                            }
                            return;
                        }

                        // With a null callback a successful create is not followed up: the
                        // calendar is not marked selected and the event is not fetched. Otherwise,
                        // marking the calendar selected stores it in the Graph selection, so
                        // startCalendarScan includes it in later scans.
                        if (aAddEventCallback != null) {
                            //set the calendar as selected
                            setCalendarSelected(aCalendarId);

                            //fetch details of the created event
                            try {
                                String eventId = response.getString("id");
                                // Passes a null callback: fetchEventDetails caches the new event, so
                                // it can be updated before the next events fetch.
                                fetchEventDetails(eventId, aCalendarId, null);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Completion is reported right after the detail fetch is queued, not
                            // after it returns, so the cache may not yet hold the new event.
                            aAddEventCallback.addEventCompleted();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (aAddEventCallback != null) {
                    aAddEventCallback.addEventFailed();
                }

                Log.d(TAG, "Error: " + error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + authResult.getAccessToken());
                // The body is sent as JSON, so the Content-Type header states it.
                params.put("Content-Type", "application/json");
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);

    }

    //Compares the stored and the new event objects; returns true if they differ or cannot be compared.
    private boolean isUpdateRequired(JSONObject aPrevCalObj, JSONObject aNewCalObj, Calendar calStartDateTime, Calendar calEndDateTime) {
        // Start and end are compared as instants against the caller's Calendars rather than
        // against the strings in the prepared body; every other field is read from both JSON
        // objects.
        boolean isSameObj = false;

        try {
            //Compare prev and new calendar event objects to verify if an update call is required.

            String prevCalSubject = aPrevCalObj.getString("subject");
            String updatedCalSubject = aNewCalObj.getString("subject");

            String prevCalLocation = aPrevCalObj.getJSONObject("location").getString("displayName");
            String updatedCalLocation = aNewCalObj.getJSONObject("location").getString("displayName");

            boolean prevCalIsAllDay = aPrevCalObj.getBoolean("isAllDay");
            boolean updatedCalIsAllDay = aNewCalObj.getBoolean("isAllDay");

            // The cached start and end are parsed with their timeZone fields and compared by
            // compareTo, so only the instant matters: the same moment written in another zone
            // counts as equal.
            Calendar prevCalStartDate = getCalendarFromDateTimeMicroUTCStr(aPrevCalObj.getJSONObject("start").getString("dateTime"), aPrevCalObj.getJSONObject("start").getString("timeZone"));
            Calendar updatedCalStartDateTime = calStartDateTime;

            Calendar prevCalEndDate = getCalendarFromDateTimeMicroUTCStr(aPrevCalObj.getJSONObject("end").getString("dateTime"), aPrevCalObj.getJSONObject("end").getString("timeZone"));
            Calendar updatedCalEndDateTime = calEndDateTime;

            // A recurrence counts only when the key exists and is not JSON null; JSONObject.NULL
            // prints as null, which the string test catches.
            boolean prevCalHasRecurrenceObj = aPrevCalObj.has("recurrence");
            if (prevCalHasRecurrenceObj){
                Object prevCalRecObj = aPrevCalObj.get("recurrence");
                if (prevCalRecObj == null || prevCalRecObj.toString().equals("null")) {
                    prevCalHasRecurrenceObj = false;
                }
            }

            boolean updatedCalHasRecurrenceObj = aNewCalObj.has("recurrence");
            if (updatedCalHasRecurrenceObj){
                Object updatedCalRecObj = aNewCalObj.get("recurrence");
                if (updatedCalRecObj == null || updatedCalRecObj.toString().equals("null")) {
                    updatedCalHasRecurrenceObj = false;
                }
            }

            boolean isRecurrenceObjSame = false;

            if (prevCalHasRecurrenceObj && updatedCalHasRecurrenceObj) {

                //Similarity logic : Compare pattern's type, interval .
                // Compare range's type and endDate
                JSONObject prevCalRecObj = aPrevCalObj.getJSONObject("recurrence");
                JSONObject updatedCalRecObj = aNewCalObj.getJSONObject("recurrence");

                // Only pattern type, pattern interval, range type and range endDate are compared;
                // daysOfWeek, dayOfMonth, month and range startDate are not. So Weekly to Every
                // two weeks differs by interval 1 against 2, and changing only the series end
                // differs by endDate.
                if (prevCalRecObj.length() > 0 && updatedCalRecObj.length() > 0) {

                    JSONObject prevCalPattern = prevCalRecObj.getJSONObject("pattern");
                    String prevCalPatternType = prevCalPattern.getString("type");
                    int prevCalPatternInterVal = prevCalPattern.getInt("interval");

                    JSONObject prevCalRangeObj = prevCalRecObj.getJSONObject("range");
                    String prevCalRangeType = prevCalRangeObj.getString("type");
                    String prevCalRangeEndDate = prevCalRangeObj.getString("endDate");


                    JSONObject updatedCalPattern = updatedCalRecObj.getJSONObject("pattern");
                    String updatedCalPatternType = updatedCalPattern.getString("type");
                    int updatedCalPatternInterVal = updatedCalPattern.getInt("interval");

                    JSONObject updatedCalRangeObj = updatedCalRecObj.getJSONObject("range");
                    String updatedCalRangeType = updatedCalRangeObj.getString("type");
                    String updatedCalRangeEndDate = updatedCalRangeObj.getString("endDate");

                    if ((prevCalPatternType.equals(updatedCalPatternType)) &&
                            prevCalPatternInterVal == updatedCalPatternInterVal &&
                            prevCalRangeType.equals(updatedCalRangeType) &&
                            prevCalRangeEndDate.equals(updatedCalRangeEndDate)
                    ) {
                        isRecurrenceObjSame = true;
                    }
                }
                else if (prevCalRecObj.length() == 0 && updatedCalRecObj.length() == 0) {
                    // Two empty recurrence objects count as equal; one empty and one filled stays
                    // unequal.
                    isRecurrenceObjSame = true;
                }

            }
            else if (prevCalHasRecurrenceObj && !updatedCalHasRecurrenceObj) {
                isRecurrenceObjSame = false;
            }
            else if (!prevCalHasRecurrenceObj && updatedCalHasRecurrenceObj) {
                isRecurrenceObjSame = false;
            }
            else {
                // Neither side having a recurrence counts as the same.
                isRecurrenceObjSame = true;
            }

            //Attendees verification

            JSONArray previousAttendeesJson = aPrevCalObj.getJSONArray("attendees");
            // Attendees are compared position by position on name and address, so the same people
            // in another order count as a change. A missing attendees array in either object ends
            // in the exception path and returns true.
            boolean isAttendeesSame = false;
            JSONArray updatedAttendeesJson = aNewCalObj.getJSONArray("attendees");
            // Arrays of different length count as changed without any entry being looked at.
            if (previousAttendeesJson.length() == updatedAttendeesJson.length()) {

                isAttendeesSame = true;
                for (int i=0; i<previousAttendeesJson.length(); i++) {
                    JSONObject previousAttendeeJson = previousAttendeesJson.getJSONObject(i);
                    JSONObject previousEmailJson = previousAttendeeJson.getJSONObject("emailAddress");
                    String prevDisplayName = previousEmailJson.getString("name");
                    String prevDetail = previousEmailJson.getString("address");

                    JSONObject updatedAttendeeJson = updatedAttendeesJson.getJSONObject(i);
                    JSONObject updatedEmailJson = updatedAttendeeJson.getJSONObject("emailAddress");

                    String updatedDisplayName = updatedEmailJson.getString("name");
                    String updatedDetail = updatedEmailJson.getString("address");

                    if (!(prevDisplayName.equals(updatedDisplayName) && prevDetail.equals(updatedDetail))) {
                        isAttendeesSame = false;
                        break;
                    }
                }
            }

            String prevCalBody = aPrevCalObj.getJSONObject("body").getString("content");
            String updatedCalBody = aNewCalObj.getJSONObject("body").getString("content");

            boolean prevCalIsReminderOn = aPrevCalObj.getBoolean("isReminderOn");
            boolean updatedCalIsReminderOn = aNewCalObj.getBoolean("isReminderOn");

            // When the reminder is turned off, the prepared body keeps the cached minutes, so only
            // isReminderOn differs.
            int prevCalReminderMinutes = aPrevCalObj.getInt("reminderMinutesBeforeStart");
            int updatedCalReminderMinutes = aNewCalObj.getInt("reminderMinutesBeforeStart");

            if (!prevCalSubject.equals(updatedCalSubject) ||
                    !prevCalLocation.equals(updatedCalLocation) ||
                    prevCalIsAllDay != updatedCalIsAllDay ||
                    prevCalStartDate.compareTo(updatedCalStartDateTime) != 0 ||
                    prevCalEndDate.compareTo(updatedCalEndDateTime) != 0 ||
                    !isRecurrenceObjSame ||
                    !isAttendeesSame ||
                    !prevCalBody.equals(updatedCalBody) ||
                    prevCalIsReminderOn != updatedCalIsReminderOn ||
                    prevCalReminderMinutes != updatedCalReminderMinutes) {

                //Continue as the calendar object attributes have changed.
                return true;
            }

        } catch (JSONException e) {
            // Any missing or mistyped field, such as an event without reminderMinutesBeforeStart,
            // returns true, so the update is sent rather than skipped.
            e.printStackTrace();
            return true;
        }

        return false;
    }

    /**
     * Builds the PATCH body from a copy of the cached event with the edited fields put over it.
     * Working on a copy leaves the cache entry untouched, so isUpdateRequired can still compare
     * old against new. The event must be in the cache.
     */
    private JSONObject getUpdateParametersJSON(String aEventId, String aEventName, String aLocationName, boolean aIsAllDay, Calendar aStartDateTime, Calendar aEndDateTime, int aRecurrenceType, String aCalendarId, ArrayList<CustomContactBean> aAttendees, String aNote, int aReminderMinutes, Calendar aRecurrenceEndDate) {

        JSONObject originalJSONObject = getEventJSONObject(aEventId);
        String originalJSONObjectStr = originalJSONObject.toString();

        JSONObject parameters = new JSONObject();

        try {

            // Re-parsing the text gives an independent copy; changes below do not reach the cached
            // object.
            parameters = new JSONObject(originalJSONObjectStr);

            // calendarId was added locally when caching and is not an event field, so it is
            // removed from the body.
            parameters.remove("calendarId");

            parameters.put("subject", aEventName);

            // Add a location
            JSONObject locationJson = new JSONObject();
            locationJson.put("displayName", aLocationName);
            parameters.put("location", locationJson);

            // Add an all day or not boolean
            parameters.put("isAllDay", aIsAllDay);

            // Add a start date
            JSONObject startDateJson = new JSONObject();
            //"dateTime": "2017-04-15T12:00:00.000000",
            String startDateTimeStr = getFormattedUTCDateTimeStr(aStartDateTime) + ".000000";
            startDateJson.put("dateTime", startDateTimeStr);
            String timeZone = Calendar.getInstance().getTimeZone().getID();
            startDateJson.put("timeZone", timeZone);
            parameters.put("start", startDateJson);

            // Add a end date
            JSONObject endDateJson = new JSONObject();
            String endDateTimeStr = getFormattedUTCDateTimeStr(aEndDateTime) + ".000000";
            endDateJson.put("dateTime", endDateTimeStr);
            String timeZoneEnd = Calendar.getInstance().getTimeZone().getID();
            endDateJson.put("timeZone", timeZoneEnd);
            parameters.put("end", endDateJson);


            // With aRecurrenceType -1 the copied recurrence, if any, is left in the body as it
            // was; the other values rebuild it with the same mapping as addEvent.
            String endDateStr = "0001-01-01";
            String endType = "noEnd";
            if (aRecurrenceEndDate != null) {
                endDateStr = getFormattedUTCDateStr(aRecurrenceEndDate);
                endType = "endDate";
            }


            // Recurrence type:  -1 means No Rec, 0 - Daily, 1 - Weekly, 2 - Every two weeks, 3 - Monthly, 4 - Yearly
            if (aRecurrenceType != -1) {

                JSONObject patternJson = new JSONObject();

                JSONObject rangeJson = new JSONObject();


                String type = "";
                int interval = 1;

                switch (aRecurrenceType) {
                    case 0: {
                        type = "daily";
                        break;
                    }
                    case 1: {
                        type = "weekly";
                        JSONArray daysOfWeekArray = new JSONArray();
                        daysOfWeekArray.put(getUTCDayOfWeek(aStartDateTime));
                        patternJson.put("daysOfWeek", daysOfWeekArray);

                        patternJson.put("firstDayOfWeek", "sunday");

                        break;
                    }
                    case 2: {
                        type = "weekly";
                        interval = 2;
                        JSONArray daysOfWeekArray = new JSONArray();
                        daysOfWeekArray.put(getUTCDayOfWeek(aStartDateTime));
                        patternJson.put("daysOfWeek", daysOfWeekArray);

                        patternJson.put("firstDayOfWeek", "sunday");
                        break;
                    }
                    case 3: {
                        type = "absoluteMonthly";
                        patternJson.put("dayOfMonth", aStartDateTime.get(Calendar.DAY_OF_MONTH));
                        break;
                    }
                    case 4: {
                        type = "absoluteYearly";

                        patternJson.put("dayOfMonth", aStartDateTime.get(Calendar.DAY_OF_MONTH));

                        patternJson.put("month", aStartDateTime.get(Calendar.MONTH) + 1);
                        break;
                    }
                }
                patternJson.put("type", type);
                patternJson.put("interval", interval);

                // Same test as in isUpdateRequired: a recurrence is present only when the key
                // exists and is not JSON null.
                boolean hasRecurenceObj = originalJSONObject.has("recurrence");
                if (hasRecurenceObj) {
                    Object value = originalJSONObject.get("recurrence");
                    if (value == null || value.toString().equals("null")) {
                        hasRecurenceObj = false;
                    }
                }

                //Keep the original series start date if the event already recurs
                String rangeStartDate = getFormattedUTCDateStr(aStartDateTime);
                // For a non-recurring original, the new start date begins the series.
                if (hasRecurenceObj) {
                    rangeStartDate = originalJSONObject.getJSONObject("recurrence").getJSONObject("range").getString("startDate");
                }

                rangeJson.put("type", endType);
                rangeJson.put("startDate", rangeStartDate);
                rangeJson.put("endDate", endDateStr);

                JSONObject recurrenceJson = new JSONObject();
                recurrenceJson.put("pattern", patternJson);
                recurrenceJson.put("range", rangeJson);

                parameters.put("recurrence", recurrenceJson);

            }


            // An empty list leaves the copied attendees as they were; a non-empty list replaces
            // them all.
            if (aAttendees.size() > 0) {

                JSONArray attendeesJsonArr = new JSONArray();
                for (int i = 0; i < aAttendees.size(); i++) {
                    CustomContactBean c = aAttendees.get(i);

                    JSONObject emailJson = new JSONObject();
                    emailJson.put("name", c.displayName);
                    emailJson.put("address", c.contactDetail);

                    JSONObject attendeeJson = new JSONObject();
                    attendeeJson.put("type", "required");
                    attendeeJson.put("emailAddress", emailJson);

                    attendeesJsonArr.put(attendeeJson);
                }

                parameters.put("attendees", attendeesJsonArr);
            }

            //put the aNote
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("contentType", "Text");
            bodyJson.put("content", aNote);

            parameters.put("body", bodyJson);

            //put the reminder values
            if (aReminderMinutes >= 0) {
                parameters.put("isReminderOn", true);
                parameters.put("reminderMinutesBeforeStart", aReminderMinutes);
            } else {
                parameters.put("isReminderOn", false);
            }

        } catch (JSONException e) {
            // On a JSONException the partly edited copy is returned, or the empty object if the
            // copy itself could not be made.
            VLog.d(TAG, "Failed to put parameters: " + e.toString());
        }


        return parameters;
    }

    //@param aRecurrenceType value -1 means No Rec, 0 - Daily, 1 - Weekly, 2 - Every two weeks, 3 - Monthly, 4 - Yearly
    public void updateEvent(String aEventId, String aEventName, String aLocationName, boolean aIsAllDay, Calendar aStartDateTime, Calendar aEndDateTime, int aRecurrenceType, String aCalendarId, ArrayList<CustomContactBean> aAttendees, String aNote, int aReminderMinutes, Calendar aRecurrenceEndDate, final MSUpdateEventCallback aUpdateEventCallback) {

        // Updates a cached event with PATCH. It first compares the new body with the cached one
        // and reports success without any request when nothing differs.
        if (!isUserLoggedInToMSAcc()) {
            if (aUpdateEventCallback != null) {
                aUpdateEventCallback.updateEventFailed();
            }
            return;
        }

        RequestQueue queue = getRequestQueue();

        JSONObject parameters = getUpdateParametersJSON(aEventId, aEventName, aLocationName, aIsAllDay, aStartDateTime, aEndDateTime, aRecurrenceType, aCalendarId, aAttendees, aNote, aReminderMinutes, aRecurrenceEndDate);

        // The cached object is still the unedited one, because getUpdateParametersJSON worked on a
        // copy.
        boolean shouldUpdateEvent = isUpdateRequired(getEventJSONObject(aEventId), parameters, aStartDateTime, aEndDateTime);

        if (!shouldUpdateEvent) {
            if (aUpdateEventCallback != null) {
                aUpdateEventCallback.updateEventCompleted();
            }
            return;
        }


        String url = UPDATE_DELETE_EVENT_URI + "/" + aEventId;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PATCH, url, parameters,

                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {

                        JSONObject errorObj = null;
                        try {
                            errorObj = response.getJSONObject("error");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (errorObj != null) {
                            String errorCode = null;
                            try {
                                errorCode = errorObj.getString("code");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            //Call the failure callback
                            if (aUpdateEventCallback != null) {
                                aUpdateEventCallback.updateEventFailed();
                            }
                            return;
                        }

                        if (aUpdateEventCallback != null) {
                            aUpdateEventCallback.updateEventCompleted();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (aUpdateEventCallback != null) {
                    aUpdateEventCallback.updateEventFailed();
                }

                Log.d(TAG, "Error: " + error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + authResult.getAccessToken());
                params.put("Content-Type", "application/json");
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);

    }

    /**
     * Deletes one event by id. A StringRequest is used because a successful DELETE can answer with
     * an empty body: parsing it throws, errorObj stays null and success is reported. The event
     * stays in the calendarEvents cache.
     */
    public void deleteEvent(String aEventId, final MSDeleteEventCallback aDeleteEventCallback) {

        if (!isUserLoggedInToMSAcc()) {
            if (aDeleteEventCallback != null) {
                aDeleteEventCallback.deleteEventFailed();
            }
            return;
        }

        RequestQueue queue = getRequestQueue();

        String url = UPDATE_DELETE_EVENT_URI + "/" + aEventId;
        StringRequest stringRequest = new StringRequest(Request.Method.DELETE, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Result handling

                        JSONObject errorObj = null;
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            errorObj = jsonResponse.getJSONObject("error");
                        } catch (JSONException e) {
                            //Do Nothing
                        }

                        if (errorObj != null) {
                            String errorCode = null;
                            try {
                                errorCode = errorObj.getString("code");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            //Call the failure callback
                            if (aDeleteEventCallback != null) {
                                aDeleteEventCallback.deleteEventFailed();
                            }
                            return;
                        }

                        if (aDeleteEventCallback != null) {
                            aDeleteEventCallback.deleteEventCompleted();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Error handling

                if (aDeleteEventCallback != null) {
                    aDeleteEventCallback.deleteEventFailed();
                }

                Log.d(TAG, "Error: " + error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Only the Authorization header is sent, as the request has no body.
                params.put("Authorization", "Bearer " + authResult.getAccessToken());
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(stringRequest);

    }

    /**
     * Writes yyyy-MM-dd'T'HH:mm:ss in the default time zone, since no zone is set on the format;
     * the result is wall-clock time, not UTC.
     */
    private String getFormattedUTCDateTimeStr(Calendar aDateTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        return sdf.format(aDateTime.getTime());
    }

    /**
     * Writes the day as yyyy-MM-dd, also in the default time zone.
     */
    private String getFormattedUTCDateStr(Calendar aDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        //"startDate": "2019-12-18",
        return sdf.format(aDate.getTime());
    }

    /**
     * Reads a compact yyyyMMdd'T'HHmmss string in the default zone and writes the same instant as
     * yyyy-MM-dd'T'HH:mm:ss in UTC; for example, T093000 at UTC-5 gives T14:30:00. Returns null
     * when the text does not parse.
     */
    private String convertDateTimeStrToUTC(String aDateTimeStr) {
        SimpleDateFormat inputDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.getDefault());
        String dateStr = null;
        try {
            Date d = inputDateFormat.parse(aDateTimeStr);
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);

            // create a SimpleDateFormat instance for the desired format
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            // set the desired time zone
            TimeZone timezone = TimeZone.getTimeZone("UTC");
            sdf.setTimeZone(timezone);
            // format the Calendar as per the specified format and time zone
            dateStr = sdf.format(cal.getTime());
        }
        catch(Exception ex) {
        }

        return dateStr;
    }


    /**
     * Full English day name, as the service expects, formatted in the default time zone.
     */
    private String getUTCDayOfWeek(Calendar aCalendar) {
        // create a SimpleDateFormat instance for the EEEE format which is responsible for Full day of week
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.ENGLISH);

        // format the Calendar as per the specified format
        return sdf.format(aCalendar.getTime());
    }

    /**
     * Parses yyyy-MM-dd'T'HH:mm:ss.SSSSSS in the named zone and returns null when parsing fails.
     * TimeZone.getTimeZone falls back to GMT for an id it does not know.
     */
    private Date dateFromDateTimeMicroUTCStr(String aDateTimeMicroUTCStr, String aTimeZoneId) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");

        sdf.setTimeZone(TimeZone.getTimeZone(aTimeZoneId));
        Date d = null;
        try {
            d = sdf.parse(aDateTimeMicroUTCStr);
            System.out.println(d);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return d;
    }

    /**
     * Wraps the parsed instant in a Calendar in the default zone; null passes through when parsing
     * fails.
     */
    public Calendar getCalendarFromDateTimeMicroUTCStr(String aDateTimeMicroUTCStr, String aTimeZoneId) {

        Date d = dateFromDateTimeMicroUTCStr(aDateTimeMicroUTCStr, aTimeZoneId);
        if (d != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);

            return cal;
        }
        return null;
    }

    /**
     * Signed in means a token result is held with a non-empty access token; the token's expiry is
     * not checked here.
     */
    public boolean isUserLoggedInToMSAcc() {
        if (this.authResult == null || this.authResult.getAccessToken().isEmpty()) {
            return false;
        }
        return true;
    }
}
