package com.selbenex.pexkit;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Reads the conference server-sent event stream on a background thread and passes each data line
 * to the responder as an Event; a stream that fails or ends before stop is reported to it as a
 * connection reset.
 */
public class EventSource {
    Thread sseEventReaderThread = null;
    volatile HttpURLConnection sseConnection = null;
    EventSourceResponder conference;

    EventSource(EventSourceResponder conference) {
        this.conference = conference;
    }

    public void stop() {
        if (this.sseEventReaderThread != null) {
            this.sseEventReaderThread.interrupt();
            this.sseEventReaderThread = null;
            // The interrupt cannot end a blocked read; closing the connection does. That runs on a
            // thread of its own, as a read in progress may hold the stream until it returns.
            HttpURLConnection connection = sseConnection;
            if (connection != null) {
                new Thread(connection::disconnect).start();
            }
        }
    }

    private String getRequestURL() {
        if (this.conference.getPort() == 0 || this.conference.getPort() == 80) {
            return String.format("%s://%s/api/client/v2", this.conference.getScheme(), this.conference.getHost());
        }
        else {
            return String.format("%s://%s:%d/api/client/v2", this.conference.getScheme(), this.conference.getHost(), this.conference.getPort());
        }
    }

    public void open() {

        URL url;
        try {
            // If the URL cannot be built, open returns without starting a reader thread.
            url = new URL(String.format("%s/%s/%s/events", getRequestURL(), this.conference.getEndpoint(), URLEncoder.encode(this.conference.getConferenceName(), "utf-8")));
        }
        catch (Exception ex) {
            return ;
        }

        PLog.i("pexkit.events", String.format("Starting EventSource %s", url.toString()));

        HashMap<String, String> headers = new HashMap<> ();
        // Basic auth is sent only when both username and password are non-empty. NO_WRAP keeps
        // line breaks out of the header value.
        if (!this.conference.getUsername().isEmpty() && !this.conference.getPassword().isEmpty()) {
            String encoded;
            try {
                String s = String.format("%s:%s", this.conference.getUsername(), this.conference.getPassword());
                encoded = new String(Base64.encode(s.getBytes("UTF-8"), Base64.NO_WRAP));
            }
            catch (UnsupportedEncodingException ex) {
                encoded = "";
                ex.printStackTrace();
            }
            headers.put("Authorization", "Basic "+encoded);
        }
        headers.put("token", this.conference.getToken());
        headers.put("Accept", "*/*");
        headers.put("User-Agent", "Mozilla/5.0 ( compatible ) ");

        this.sseEventReaderThread = new Thread () {
            public void run() {
                try {
                    HttpURLConnection urlConnection = connectURL(url, "GET", headers);
                    sseConnection = urlConnection;
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String event = "";
                    String id = "";
                    String data;
                    String line;
                    // Event and id carry over until a later line replaces them, and each data line
                    // is dispatched at once. Data splits only at the first ": ", so "data: {\"a\":
                    // 1}" gives "{\"a\": 1}". A matching line with no ": " throws, which ends the
                    // loop. Blank lines are skipped. A line read after stop ends the loop.
                    while ((line = reader.readLine()) != null && !isInterrupted()) {
                        PLog.i("pexkit.EventSource", line);
                        if (line.startsWith("event")) {
                            String[] parts = line.split(": ");
                            event = parts[1];
                        }
                        else if (line.startsWith("id")) {
                            String[] parts = line.split(": ");
                            id = parts[1];
                        }
                        else if (line.startsWith("data")) {
                            String[] parts = line.split(": ", 2);
                            data = parts[1];
                            Event clientEvent = new Event(event, id, data);
                            conference.onNewEvent(clientEvent);
                        }
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (!isInterrupted()) {
                    conference.connectionReset();
                }

            }  // end run()
        };

        // A daemon thread does not keep the process alive.
        this.sseEventReaderThread.setDaemon(true);
        this.sseEventReaderThread.start();
    }

    private HttpURLConnection connectURL(URL url, String method, HashMap<String, String> headers) throws Exception {

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        urlConnection.setRequestMethod(method);
        for (String header : headers.keySet()) {
            urlConnection.setRequestProperty(header, headers.get(header));
        }
        // Sends the request. The status is only logged; a status of 400 or above makes
        // getInputStream throw in the reader thread.
        int response = urlConnection.getResponseCode();

        PLog.i("pexkit.EventSource", String.format("(%s) %s responded with %d", url.toString(), method, response));
        return urlConnection;
    }
}
