/*
 * Builds a participant record from a JSON string by copying each key into a public field with an
 * explicit cast. Most yes/no flags arrive as strings, where any value other than "NO" means true.
 * is_streaming_conference may be a JSON boolean or a number, and a JSON null start_time leaves
 * startTime at 0. JSONObject.get throws JSONException for a missing key, so one absent field fails
 * the whole constructor.
 */
package com.selbenex.pexkit;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Participant {

    public String localAlias;
    public String displayName;
    public String apiUrl;
    public boolean isStreamingConference;
    public String callDirection;
    public String encryption;
    public double startTime;
    public String uri;
    public String vendor;
    public int spotlight = 0;
    public String rxPresentationPolicy;
    public boolean isMuted;
    public String serviceType;
    public String role;
    public boolean isPresenting;
    public boolean hasMedia;
    public String protocol;
    public boolean isPresentationSupported;
    public String overlayText;
    public UUID uuid;
    public boolean isAudioOnlyCall;
    public int vad = 0;

    Participant(String data) throws JSONException {
        JSONObject parsed = new JSONObject(data);

        localAlias = (String)parsed.get("local_alias");
        displayName = (String)parsed.get("display_name");
        apiUrl = (String)parsed.get("api_url");
        try {
            // If the value is not a Boolean, the cast throws and the catch reads it as an Integer,
            // where any nonzero value means true; for example, 1 gives true and 0 gives false.
            isStreamingConference = (Boolean)parsed.get("is_streaming_conference");
        } catch (ClassCastException t) {
            isStreamingConference = ((Integer)parsed.get("is_streaming_conference")) != 0;
        }
        callDirection = (String)parsed.get("call_direction");
        encryption = (String)parsed.get("encryption");
        PLog.d("Participant", parsed.get("start_time").toString());
        // A JSON null turns into the string "null", and in that case startTime keeps its default
        // of 0.
        if (!parsed.get("start_time").toString().equals("null")) {
            startTime = (Double) parsed.get("start_time");
        }
        uri = (String)parsed.get("uri");
        vendor = (String)parsed.get("vendor");
        spotlight = (Integer)parsed.get("spotlight");
        rxPresentationPolicy = (String)parsed.get("rx_presentation_policy");
        // Only the exact string "NO" means not muted; for example, "YES" gives true. The same rule
        // applies to is_presenting, presentation_supported and is_audio_only_call.
        isMuted = !((String) parsed.get("is_muted")).equals("NO");
        serviceType = (String)parsed.get("service_type");
        role = (String)parsed.get("role");
        isPresenting = !((String)parsed.get("is_presenting")).equals("NO");
        hasMedia = (Boolean)parsed.get("has_media");
        protocol = (String)parsed.get("protocol");
        isPresentationSupported = !((String)parsed.get("presentation_supported")).equals("NO");
        overlayText = (String)parsed.get("overlay_text");
        // UUID.fromString throws IllegalArgumentException for a badly formed value, and nothing
        // here catches it.
        uuid = UUID.fromString((String)parsed.get("uuid"));
        isAudioOnlyCall = !((String)parsed.get("is_audio_only_call")).equals("NO");
    }

    @Override
    public String toString() {
        // Joins the display name and URI with a slash; a null field prints as "null".
        return String.format("%s/%s", displayName, uri);
    }
}
