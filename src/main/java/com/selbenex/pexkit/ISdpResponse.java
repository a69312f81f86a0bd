package com.selbenex.pexkit;

import org.webrtc.SessionDescription;

/**
 * Callback for receiving the local SDP and the result of setting the remote SDP.
 */
public class ISdpResponse {
    /** SDP that was created.
     *
     * @param sdp
     *      Local SDP
     */
    public void localSdpGenerated(SessionDescription sdp) {}

    /**
     * Called when the remote SDP has been processed.
     *
     * @param isMediaStarting
     *      Whether or not the media is considered to start.
     */
    public void remoteSdpSetResponse(boolean isMediaStarting) {}
}
