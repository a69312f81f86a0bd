package com.selbenex.pexkit;

import org.json.simple.JSONObject;

/**
 * Delegate for receiving registration specific events.
 */
public class RegistrationDelegate {

    /** Called if token refreshing or the event stream failed. */
    public void connectionReset() {
    }

    /** Called when an incoming call is detected.
     *
     * @param aliasOfConferenceToJoin
     *      Alias of the meeting to join.
     * @param serviceType
     *      Service type of the call.
     * @param token
     *      Call token.
     */
    public void onIncomingCall(String aliasOfConferenceToJoin, String serviceType, String token) {
    }

    /** Called when an incoming call is cancelled.
     */
    public void onIncomingCallCancelled(JSONObject data) {
    }
}
