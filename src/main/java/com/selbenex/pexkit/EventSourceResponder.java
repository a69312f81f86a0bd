package com.selbenex.pexkit;

/**
 * What an EventSource needs from the registration or conference it reads events for.
 */
public interface EventSourceResponder {
    String getScheme();
    String getHost();
    int getPort();
    /** "registrations" or "conferences". */
    String getEndpoint();
    String getConferenceName();
    String getUsername();
    String getPassword();
    String getToken();
    /** Called on the reader thread. */
    void onNewEvent(Event e);
    /** Called on the reader thread when the stream fails or ends before stop. */
    void connectionReset();
}
