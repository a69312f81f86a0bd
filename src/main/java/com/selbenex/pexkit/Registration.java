/*
 * Manages a registration to an alias on a server. It gets a token by posting account credentials,
 * keeps the token alive on a background refresh thread, and releases it on request. It also relays
 * incoming-call events from a server event stream to a RegistrationDelegate on the main thread.
 * Every instance shares one static async HTTP client, and each request resets its headers and
 * credentials before sending. The token is read and written under this object's lock. Releasing a
 * token and sending conference commands report NotReady until requestToken has stored a token, and
 * stop() ends refreshing and the event stream.
 */
package com.selbenex.pexkit;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/** Handles registration to alias. The registration can be used to listen to incoming events.
 *  The class provides methods for requesting and releasing tokens. */
public class Registration implements ISrvResponder, EventSourceResponder {

    private String TAG = getClass().getName();

    /**
     * Put verbatim into every request URL; setHost can replace it.
     */
    public String host;
    /**
     * A value of 0 or 80 leaves the port out of the URL.
     */
    public int port;
    private String scheme = "https";

    /**
     * One static client shared by all Registration instances, created with the ports 80 and 443.
     * Each request clears its headers and resets its credentials first, so state left by one call
     * holds only until the next request.
     */
    static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

    private PexKit context;
    /**
     * URL-encoded as UTF-8 wherever it appears in a request path.
     */
    String alias;
    private UUID uuid;
    private String displayName;

    /**
     * The account credentials. They are sent only by requestToken, inside the Authorization
     * header.
     */
    private String username = "";
    private String password = "";

    /**
     * HTTP basic-auth pair, applied only when both values are non-empty. getUsername and
     * getPassword return these values, not the account credentials.
     */
    String global_username = "";
    String global_password = "";

    /**
     * Token lifetime in seconds, taken from the last token reply; it is 0 when the reply has no
     * expires key. It sets the refresh interval and also keeps the refresh loop running.
     */
    public int expires = 0;

    /**
     * In milliseconds; it is applied to each client before each request.
     */
    private int connectTimeout;

    /**
     * An empty value means logged out. It is only read or written through the synchronized getter
     * and setter.
     */
    private String token = "";
    private Event lastStageEvent = null;
    /**
     * Non-null while a refresh thread exists; it is used as the is-refreshing flag.
     */
    private Thread refreshThread = null;

    private EventSource eventSource = null;
    private RegistrationDelegate delegate = null;

    /** Callback for conference command responses. */
    class ICommandResponse {
        public void response(ServiceResponse s) {}
    }

    private IStatusResponse callDone = null;

    public Registration(String username, String password, String alias, String host) throws InvalidUriException {
        // A port of 0 makes getRequestURL leave out the port. The constructor only stores values
        // and makes no network call.
        port = 0;
        connectTimeout = 7000;
        resolveUri(host);
        this.username = username;
        this.password = password;
        this.alias = alias;
    }

    @Override
    public void setHost(String host) {
        // Affects only URLs built after this call.
        this.host = host;
    }

    @Override
    public void setPort(Integer port) {
        // Unboxing a null Integer here throws NullPointerException.
        this.port = port;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    public void setDelegate(RegistrationDelegate delegate) {
        this.delegate = delegate;
    }

    /** Whether the registration is logged in or not.
     *
     * @return
     *      True if logged in otherwise false. */
    public boolean isLoggedIn() {
        // requestToken and releaseToken both clear the token, so this is false while a token
        // request is in flight and right after a release is sent.
        return !getToken().isEmpty();
    }

    /** Connect to a registration. */
    public void connect(IStatusResponse closure) {
        // Hands this object to SrvTask as the responder and passes the closure along.
        new SrvTask(this, closure).execute();
    }

    @Override
    public String getUsername() { return global_username; }
    @Override
    public String getPassword() { return global_password; }

    public void setScheme(String _scheme) { scheme = _scheme; }
    @Override
    public String getScheme() { return scheme; }
    @Override
    public String getConferenceName() { return alias; }

    public String getAlias() {
        return alias;
    }

    public void setConnectTimeout(int timeoutMs) {
        connectTimeout = timeoutMs;
    }

    public void setPort(int p) {
        port = p;
    }

    /** Stop token refreshing and the event source.
     *
     * */
    public void stop() {
        // The token is not released on the server; releaseToken does that.
        stopRefreshing();
        if (eventSource != null)
            eventSource.stop();
    }

    /**
     * Releases the token.
     *
     * @param closure
     *      Closure that encodes response. */
    public void releaseToken(final IStatusResponse closure) {
        // With no token, NotReady is posted to the main thread and no request is sent.
        if (!isLoggedIn()) {
            statusResponse(closure, ServiceResponse.NotReady);
            return ;
        }
        client.setConnectTimeout(connectTimeout);
        client.removeAllHeaders();
        // The header takes the token before it is cleared locally, so the registration counts as
        // logged out as soon as the request is built, whatever the outcome.
        client.addHeader("token", getToken());
        setToken("");
        String alias_urlencoded;
        try {
            alias_urlencoded = URLEncoder.encode(alias, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the raw alias if UTF-8 is reported as unsupported.
            alias_urlencoded = alias;
        }
        // Example: alias "a b" is encoded as "a+b", giving <request
        // URL>/<endpoint>/a+b/release_token.
        final String url = String.format("%s/%s/%s/release_token", getRequestURL(), getEndpoint(), alias_urlencoded);
        // Runs after removeAllHeaders so that each request sets or clears the shared client's
        // basic auth for itself.
        addCredentialsIfConfigured();
        client.post(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                try {
                    ServiceResponse result;
                    // Any status other than "success" becomes Unknown; a missing status key throws
                    // JSONException, which also reports Unknown.
                    String status = (String) jsonObject.get("status");
                    if (status.equals("success")) {
                        result = ServiceResponse.Ok;
                    } else {
                        result = ServiceResponse.Unknown;
                    }

                    PLog.i("pexkit.releaseToken", "succeeded with " + result);
                    // Reached for any reply that has a status field, even a failed one. On an HTTP
                    // failure or a JSON error the refresh thread keeps running.
                    stopRefreshing();
                    statusResponse(closure, result);
                } catch (JSONException e) {
                    PLog.e("pexkit.releaseToken", "unknown error " + e);
                    statusResponse(closure, ServiceResponse.Unknown);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                PLog.e("pexkit.releaseToken", "returned " + statusCode + " with body " + responseString + " exception " + throwable);
                statusResponse(closure, ServiceResponse.Unknown);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                PLog.e("pexkit.releaseToken", "returned " + statusCode + " with body " + errorResponse + " exception " + throwable);
                statusResponse(closure, ServiceResponse.Unknown);
            }
        });
    }

    void statusResponse(final IStatusResponse closure, final ServiceResponse response) {
        // Posts the closure to the main looper, so callers get the result on the UI thread after
        // this method has returned.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Things to do on the main thread
                closure.response(response);
            }
        });
    }

    /** Request registration token.
     *
     * @param closure
     *      Closure that encodes response.
     */
    public void requestToken(final IStatusResponse closure) throws UnsupportedEncodingException {
        client.setConnectTimeout(connectTimeout);
        // Clears headers and the old token so a stale token header is not sent with the
        // credentials.
        client.removeAllHeaders();
        client.removeHeader("token");
        setToken("");
        String alias_urlencoded = null;
        try {
            alias_urlencoded = URLEncoder.encode(alias, "utf-8");
        } catch (UnsupportedEncodingException e) {
            PLog.i(TAG, "Error while url encoding " + e.toString());
            // Unlike the HTTP outcomes, this error reaches the closure directly on the calling
            // thread.
            closure.response(ServiceResponse.Unknown);
            return ;
        }
        // The endpoint is written out as "registrations" here, while release and refresh get it
        // from getEndpoint(), which returns the same string.
        final String url = String.format("%s/registrations/%s/request_token",
                getRequestURL(), alias_urlencoded);
        PLog.i(TAG, "[requestToken] Sending request to " + url);
        if (url == null) {
            PLog.i(TAG, "Error while url encoding");
            closure.response(ServiceResponse.Unknown);
            return ;
        }
        // The params are empty, so the POST carries no form fields.
        RequestParams params = new RequestParams();
        String account_header = null;
        try {
            // Sent as the header "x-selbenex-basic " followed by Base64 of "username:password". For
            // example, "u:p" becomes "dTpw". NO_WRAP keeps the value on a single header line.
            String construct = String.format("%s:%s", username, password);
            account_header = Base64.encodeToString(construct.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            PLog.i(TAG, "Error while creating username and password Base64 blob " + e.toString());
            closure.response(ServiceResponse.Unknown);
            return ;
        }
        // Basic auth from the global pair goes through the client's credentials provider, apart
        // from the Authorization header added next.
        addCredentialsIfConfigured();
        client.addHeader("Authorization", "x-selbenex-basic " + account_header);
        client.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                handleRequestTokenResponse(statusCode, headers, jsonObject, closure);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                PLog.e("pexkit.requestToken", "returned " + statusCode + " with body " + responseString + " exception " + throwable);
                statusResponse(closure, ServiceResponse.Unknown);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                PLog.e("pexkit.requestToken", "returned " + statusCode + " with body " + errorResponse + " exception " + throwable);
                // An error reply with a JSON body is handled like a success reply, so its status
                // field decides the result, which is Unknown unless it says "success".
                if (errorResponse != null) {
                    handleRequestTokenResponse(statusCode, headers, errorResponse, closure);
                } else {
                    statusResponse(closure, ServiceResponse.Unknown);
                }
            }
        });
    }

    /**
     * Reads status. On "success" it stores result.token and expires, which can start refreshing,
     * and then posts Ok. Any other status, or a missing key, posts Unknown.
     */
    private void handleRequestTokenResponse(int statusCode, Header[] headers, JSONObject jsonObject, IStatusResponse closure) {
        try {
            String status = (String) jsonObject.get("status");
            if (status.equals("success")) {
                JSONObject result = (JSONObject) jsonObject.get("result");
                PLog.i("pexkit.requestToken", "succeeded");
                storeSuccessfulToken(result);
                statusResponse(closure, ServiceResponse.Ok);
            } else {
                PLog.e("pexkit.requestToken", "unknown error");
                statusResponse(closure, ServiceResponse.Unknown);
            }
        } catch (JSONException e) {
            PLog.e("pexkit.requestToken", "unknown error " + e);
            statusResponse(closure, ServiceResponse.Unknown);
        }
    }

    void addCredentialsIfConfigured() {
        // Both values must be non-empty; otherwise the credentials are cleared so a pair set by an
        // earlier request is not reused.
        if (!global_username.isEmpty() &&
                !global_password.isEmpty()) {
            client.setBasicAuth(global_username, global_password);
        } else {
            client.clearCredentialsProvider();
        }
    }

    /** Set a new token.
     * @param v
     *      The new token.
     */
    public void setToken(String v) {
        // Shares this object's lock with getToken, because the refresh thread and callers' threads
        // both reach the token.
        synchronized (this) {
            token = v;
        }
    }

    /** Get the current valid token.
     *
     * @return
     *      Current valid token.
     */
    @Override
    public String getToken() {
        synchronized (this) {
            return token;
        }
    }

    /**
     * Called for both the first token and each refresh. Because refreshThread is non-null during
     * refreshes, only one thread is started, and later calls just update the token and the expires
     * value the loop reads.
     */
    void storeSuccessfulToken(JSONObject params) throws JSONException {
        String token = (String) params.get("token");
        setToken(token);
        // expires is cast to a string and parsed; for example, "120" gives 120 seconds. A
        // non-numeric string throws NumberFormatException, and a missing key gives 0, which ends
        // the refresh loop at its next check.
        expires = params.has("expires") ? Integer.parseInt((String)params.get("expires")) : 0;
        if (expires > 0 && refreshThread == null) {
            startRefreshing();
        }
    }

    private void resolveUri(String _host) {
        host = _host;
    }

    String getRequestURL() {
        String url;
        if (port == 0 || port == 80) {
            url = String.format("%s://%s/api/client/v2", scheme, host);
        } else {
            url = String.format("%s://%s:%d/api/client/v2", scheme, host, port);
        }
        return url;
    }

    public boolean isRefreshing() {
        return refreshThread != null;
    }

    private void stopRefreshing() {
        if (isRefreshing()) {
            // The interrupt wakes the loop's sleep, which then exits. The reference is dropped at
            // once, so startRefreshing can create a new thread later.
            refreshThread.interrupt();
            refreshThread = null;
        }
    }

    private void startRefreshing() {
        refreshThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Prepares a Looper on this worker thread before any response handler is created
                // on it.
                Looper.prepare();
                // A separate blocking client, so each post runs to completion on this thread and
                // never touches the shared client's headers.
                SyncHttpClient syncClient = new SyncHttpClient(false, 80, 443);
                syncClient.setConnectTimeout(connectTimeout);
                // Refresh the token four times per expiry period
                while (expires > 0 && !Thread.interrupted()) {
                    try {
                        // For example, expires 120 sleeps 30000 ms. expires is read again each
                        // pass, so a refreshed value changes the next interval.
                        Thread.sleep(expires * 1000 / 4);
                    } catch (InterruptedException e) {
                        break;
                    }
                    // Unlike addCredentialsIfConfigured, nothing is cleared when the pair is
                    // empty.
                    if (!global_username.isEmpty() && !global_password.isEmpty()) {
                        syncClient.setBasicAuth(global_username, global_password);
                    }
                    // Sends the current token, which the previous pass may have replaced.
                    syncClient.addHeader("token", getToken());
                    final String url;
                    String alias_urlencoded;
                    try {
                        alias_urlencoded = URLEncoder.encode(alias, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        alias_urlencoded = alias;
                    }
                    url = String.format("%s/%s/%s/refresh_token", getRequestURL(), getEndpoint(), alias_urlencoded);
                    syncClient.post(url, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                            try {
                                String status = (String) jsonObject.get("status");
                                if (status.equals("success")) {
                                    JSONObject result = (JSONObject) jsonObject.get("result");
                                    // Updates the token and expires; refreshThread is already set,
                                    // so no second thread starts.
                                    storeSuccessfulToken(result);
                                    PLog.i("pexkit.refreshToken", "succeeded");
                                } else {
                                    PLog.e("pexkit.refreshToken", "failed to refresh, resetting connection");
                                    // After the delegate is told, the loop tries again with the
                                    // same token after the next sleep.
                                    connectionReset();
                                }
                            } catch (JSONException e) {
                                PLog.e("pexkit.refreshToken", "unknown error " + e);
                                connectionReset();
                            }
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            PLog.e("pexkit.refreshToken", "returned " + statusCode + " with body " + responseString + " exception " + throwable);
                            connectionReset();
                        }
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            PLog.e("pexkit.refreshToken", "returned " + statusCode + " with body " + errorResponse + " exception " + throwable);
                            connectionReset();
                        }
                        @Override
                        public boolean getUseSynchronousMode() {
                            // Synchronous mode runs these callbacks directly on this thread
                            // instead of posting them to its Looper, which is never looped here.
                            return true;
                        }
                    });
                }
            }
        });
        refreshThread.start();
    }

    /**
     * Tells the delegate on the main thread that refreshing or the event stream failed. If no
     * delegate is set, the failure is only logged. The refresh loop keeps running after this.
     */
    @Override
    public void connectionReset() {
        if (delegate != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Things to do on the main thread
                    delegate.connectionReset();
                }
            });
        }
    }

    /** Listen for events from the server. Includes incoming calls.
     */
    public void listenForEvents() {
        // Each call replaces the field, and stop() stops only the EventSource stored there.
        eventSource = new EventSource(this);
        eventSource.open();
    }

    /**
     * Handles an event received from the event source.
     * @param e
     *      Received event.
     */
    @SuppressWarnings("WeakerAccess")
    @Override
    public void onNewEvent(Event e) {
        // Only "incoming" and "incoming_cancelled" are acted on. Any exception from parsing or
        // dispatch is logged and swallowed, so it never reaches the event source.
        try {
            PLog.d("pexkit.events", "Received event " + e.type);
            switch (e.type) {
                case "incoming":
                    onIncomingCall(e);
                    break;
                case "incoming_cancelled":
                    onIncomingCallCancelled(e);
                    break;
                default:
                    PLog.d("pexkit.events", "Did not respond to event " + e.type);
                    break;
            }
        } catch (Exception z) {
            PLog.e("pexkit.events", "Error processing event " + e.type + " " + z.toString());
            z.printStackTrace();
        }
    }

    /** Reject incoming call.
     *
     * @param aliasOfConference
     *      The conference alias of the call we want to reject.
     * @param callToken
     *      The call token of the call we want to reject.
     */
    public void rejectCall(String aliasOfConference, String callToken, final ICommandResponse closure) {
        // The call token goes in the query string and the header carries the registration token;
        // for example, alias "c" and token "t" post to <request
        // URL>/conferences/c/release_token?token=t.
        commandConference(aliasOfConference, "release_token?token=" + callToken, null, closure);
    }

    /**
     * Issues a POST to conferences/<alias>/<cmd> with the token header, with a JSON body when
     * body is given, and with no body otherwise. The alias is URL-encoded. Without a token,
     * NotReady is returned at once on the calling thread.
     */
    void commandConference(final String aliasOfConference, final String cmd, final JSONObject body, final ICommandResponse closure) {
        if (!isLoggedIn()) {
            closure.response(ServiceResponse.NotReady);
            return ;
        }
        try {
            final String url = String.format("%s/conferences/%s/%s", getRequestURL(), URLEncoder.encode(aliasOfConference, "utf-8"), cmd);
            // Resets the shared client so that the registration token is the only header sent.
            Registration.client.removeAllHeaders();
            Registration.client.addHeader("token", getToken());
            JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                    try {
                        String status = (String) jsonObject.get("status");
                        if (!status.equals("success")) {
                            PLog.e("pexkit.command", "failed to exec command " + cmd);
                            // Unlike the token methods, the closure is called directly on the HTTP
                            // callback thread, not posted to the main thread.
                            closure.response(ServiceResponse.Unknown);
                        } else {
                            closure.response(ServiceResponse.Ok);
                            PLog.i("pexkit.command", cmd + " succeeded");
                        }
                    } catch (JSONException e) {
                        PLog.e("pexkit.command", cmd + " unknown error " + e);
                        closure.response(ServiceResponse.Unknown);
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    PLog.e("pexkit.command", cmd + " returned " + statusCode + " with body " + responseString + " exception " + throwable);
                    closure.response(ServiceResponse.Unknown);
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    PLog.e("pexkit.command", cmd + " returned " + statusCode + " with body " + errorResponse + " exception " + throwable);
                    closure.response(ServiceResponse.Unknown);
                }
            };
            // Here body is the JSON body parameter. Registration.client is the shared HTTP
            // client.
            if (body != null) {
                // The body is turned into a UTF-8 string and sent with the content type
                // application/json.
                StringEntity entity = new StringEntity(body.toString(), "UTF-8");
                addCredentialsIfConfigured();
                Registration.client.post(null, url, entity, "application/json", handler);
            } else {
                addCredentialsIfConfigured();
                Registration.client.post(url, handler);
            }
        } catch (Exception e) {
            // An exception while building or sending the request, such as from encoding, becomes
            // Unknown on the calling thread.
            closure.response(ServiceResponse.Unknown);
        }
    }

    private void onIncomingCall(Event e) {
        org.json.simple.JSONObject parsed;
        String conferenceAlias, serviceType, callToken;
        try {
            // Keys that are missing come back as null and are passed to the delegate as null. A
            // top-level value that is not a JSON object throws ClassCastException, which
            // onNewEvent catches.
            parsed = (org.json.simple.JSONObject) new JSONParser().parse(e.data);
            conferenceAlias = (String)parsed.get("conference_alias");
            serviceType = (String)parsed.get("service_type");
            callToken = (String)parsed.get("token");
        } catch (ParseException ex) {
            PLog.e(TAG, "Error parsing incomingCall message: " + e.data);
            return ;
        }
        // With no delegate set, the event is dropped after parsing.
        if (delegate != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Things to do on the main thread
                    delegate.onIncomingCall(conferenceAlias, serviceType, callToken);
                }
            });
        }
    }

    private void onIncomingCallCancelled(Event e) {
        org.json.simple.JSONObject parsed;
        try {
            parsed = (org.json.simple.JSONObject) new JSONParser().parse(e.data);
        } catch (ParseException ex) {
            PLog.e(TAG, "Error parsing incomingCall message: " + e.data);
            return ;
        }
        if (delegate != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Things to do on the main thread
                    delegate.onIncomingCallCancelled(parsed);
                }
            });
        }
    }

    /** API endpoint, for internal use.
     *
     * @return
     *      Endpoint string.
     */
    @Override
    public String getEndpoint() { return "registrations"; }
}
