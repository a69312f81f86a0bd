/*
 * Joins one conference as a participant, runs its WebRTC call and sends conference commands over
 * the inherited HTTP client and token handling. requestToken posts the display name, plus a pin
 * header when there is a PIN, and stores the participant uuid. escalateMedia builds a Call whose
 * local offer is posted for that uuid; the answer SDP is set and an ack is sent. Commands post to
 * the conference URL and answer with a status. Server events build a participant map and become
 * delegate calls. Every URL build resets the shared client's headers, so extra headers must be
 * added afterwards.
 */
package com.selbenex.pexkit;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

/** A session in one conference: a token like a Registration's on the "conferences" endpoint,
 *  its events, the WebRTC call and the conference commands. Every answer and every delegate
 *  call arrives on the main looper. */
public class Conference extends Registration {

    private String displayName;
    private String pin;
    /**
     * Null until requestToken succeeds; participant and call URLs are built from it, so media
     * calls depend on a successful join.
     */
    private UUID participantUuid = null;
    private ConferenceDelegate conferenceDelegate = null;
    /**
     * The current WebRTC call; disconnectMedia and the disconnect events clear it before
     * destroying the old call.
     */
    private Call call = null;
    /** Participants by uuid, touched only on the event reader thread. */
    private final Map<UUID, Participant> participants = new LinkedHashMap<>();

    /** Reply of a successful POST: the answer, or null when it is given later. */
    private interface Reply {
        /**
         * A null result means the POST's closure is not called here, because a later step answers
         * it.
         */
        ServiceResponse result(JSONObject result) throws Exception;
    }

    /**
     * The uri is "alias@domain" (java.net.URI reads it as a path, so it is split at the last "@"),
     * or carries scheme, host and port, as in http://alias@127.0.0.1:8080. localhost is reached
     * over http, other domains over https.
     */
    public Conference(String displayName, URI uri, String pin) throws InvalidUriException {
        super("", "", "", "");
        this.displayName = displayName;
        // pin must be non-null; it is trimmed here, while setPin stores its value as given.
        this.pin = pin.trim();
        // For a URI with no host, such as "room@host", the scheme-specific part is the whole
        // address; with a host, the user info and host are joined into the same "alias@host" form.
        String address = uri.getHost() == null ? uri.getSchemeSpecificPart()
                : (uri.getUserInfo() == null ? "" : uri.getUserInfo()) + "@" + uri.getHost();
        int at = address.lastIndexOf('@');
        // Rejects a missing '@' (at == -1), an empty alias ("@host", at == 0) and an empty host
        // ("room@"); with lastIndexOf, "a@b@host" gives alias "a@b" and host "host".
        if (at < 1 || at == address.length() - 1) {
            throw new InvalidUriException("Invalid conference address " + uri);
        }
        alias = address.substring(0, at);
        host = address.substring(at + 1);
        // getPort gives -1 when there is no port, stored as 0.
        port = Math.max(uri.getPort(), 0);
        setScheme(uri.getHost() != null ? uri.getScheme() : host.equalsIgnoreCase("localhost") ? "http" : "https");
    }

    /** Account credentials, sent as HTTP Basic. */
    public void setCredentials(String user, String password) {
        // Null becomes an empty string.
        global_username = user == null ? "" : user;
        global_password = password == null ? "" : password;
    }

    public void setDelegate(ConferenceDelegate delegate) {
        conferenceDelegate = delegate;
    }

    /** PIN for the next requestToken; "none" joins as a guest without one. */
    public void setPin(String pin) {
        // pin must be non-null, since requestToken calls isEmpty on it.
        this.pin = pin;
    }

    public UUID getUUID() {
        return participantUuid;
    }

    @Override
    public String getEndpoint() { return "conferences"; }

    /** Joins the conference; a refused join answers with the reason the server gives. */
    @Override
    public void requestToken(final IStatusResponse closure) {
        // Clearing the token first means the request_token call carries an empty token header
        // rather than a stale one.
        setToken("");
        // conferenceUrl removes all headers, so the pin header must be added after it or it would
        // be lost.
        String url = conferenceUrl("request_token");
        if (!pin.isEmpty()) {
            client.addHeader("pin", pin);
        }
        post(url, json("display_name", displayName), closure, result -> {
            // A missing or malformed participant_uuid throws inside the reply, and post turns that
            // into Unknown.
            participantUuid = UUID.fromString(result.getString("participant_uuid"));
            storeSuccessfulToken(result);
            return ServiceResponse.Ok;
        });
    }

    /** Stops refreshing and events, then releases the token. */
    @Override
    public void releaseToken(IStatusResponse closure) {
        stop();
        super.releaseToken(closure);
    }

    /** Starts the WebRTC call: the local offer goes to the server, its answer is set, then acked. */
    public void escalateMedia(PexKit context, final IStatusResponse closure) {
        // The call uses the front camera and an empty ICE server list; the join must have
        // succeeded first, or the calls URL holds "null" for the participant.
        call = new Call(context, Call.CameraFacing.FRONT, new ArrayList<PeerConnection.IceServer>(), new ISdpResponse() {
            @Override
            public void localSdpGenerated(SessionDescription sdp) {
                // This runs on the call's thread; loopj handlers need a looper thread.
                onMain(() -> post(conferenceUrl("participants/" + participantUuid + "/calls"),
                        json("call_type", "WEBRTC", "sdp", sdp.description), closure, result -> {
                    // A local copy of the call, so the ack URL below uses this call's uuid.
                    final Call media = call;
                    // The server's call_uuid is what the ack and a later disconnectMedia put in
                    // their URLs.
                    media.setUuid(UUID.fromString(result.getString("call_uuid")));
                    media.setRemoteSdp(new SessionDescription(SessionDescription.Type.ANSWER, result.getString("sdp")), new ISdpResponse() {
                        @Override
                        public void remoteSdpSetResponse(boolean isMediaStarting) {
                            // The ack goes out only when media is starting, again through onMain
                            // for loopj, and its status answers the closure; otherwise the closure
                            // gets Unknown.
                            if (isMediaStarting) {
                                onMain(() -> command("participants/" + participantUuid + "/calls/" + media.getUuid() + "/ack", null, closure));
                            } else {
                                statusResponse(closure, ServiceResponse.Unknown);
                            }
                        }
                    });
                    // Returning null leaves the closure to the ack or to the Unknown branch above.
                    return null;
                }));
            }
        });
    }

    /** Ends the WebRTC call; Ok when there is none. */
    public void disconnectMedia(final IStatusResponse closure) {
        // The field is cleared at once, so mute and camera calls made during the disconnect become
        // no-ops.
        final Call media = call;
        call = null;
        // Without a call uuid the server never accepted this call, so it is only destroyed locally
        // and Ok is reported with no request.
        if (media == null || media.getUuid() == null) {
            if (media != null) {
                media.destroy();
            }
            statusResponse(closure, ServiceResponse.Ok);
            return ;
        }
        command("participants/" + participantUuid + "/calls/" + media.getUuid() + "/disconnect", null, new IStatusResponse() {
            @Override
            public void response(ServiceResponse status) {
                // The call is destroyed whatever status the server returns, and that status is
                // passed on unchanged.
                media.destroy();
                closure.response(status);
            }
        });
    }

    /**
     * With no call the mute state is not kept anywhere.
     */
    public void setAudioMute(boolean mute) {
        if (call != null) {
            call.setAudioMute(mute);
        }
    }

    public void setVideoMute(boolean mute) {
        if (call != null) {
            call.setVideoMute(mute);
        }
    }

    public void toggleCameraSwitch(IStatusResponse closure) {
        if (call != null) {
            call.switchCamera();
        }
        // Ok is reported whether or not a call existed to switch.
        statusResponse(closure, ServiceResponse.Ok);
    }

    /**
     * Conference-wide commands with no body, answered through command with the server's status.
     */
    public void muteAll(IStatusResponse closure) { command("mute_all", null, closure); }
    public void unmuteAll(IStatusResponse closure) { command("unmute_all", null, closure); }
    public void lockConference(IStatusResponse closure) { command("lock", null, closure); }
    public void unlockConference(IStatusResponse closure) { command("unlock", null, closure); }

    /**
     * Per-participant commands put the participant's uuid in the path.
     */
    public void muteParticipant(Participant p, IStatusResponse closure) { command("participants/" + p.uuid + "/mute", null, closure); }
    public void unmuteParticipant(Participant p, IStatusResponse closure) { command("participants/" + p.uuid + "/unmute", null, closure); }
    /** Admits a participant from the waiting room. */
    public void unlockParticipant(Participant p, IStatusResponse closure) { command("participants/" + p.uuid + "/unlock", null, closure); }
    public void disconnectParticipant(Participant p, IStatusResponse closure) { command("participants/" + p.uuid + "/disconnect", null, closure); }

    public void dialout(String protocol, String destination, String role, IStatusResponse closure) {
        command("dial", json("protocol", protocol, "destination", destination, "role", role), closure);
    }

    public void updateVideoLayout(String layout, IStatusResponse closure) {
        command("update_layout", json("layout", layout), closure);
    }

    public void sendMessage(String text, IStatusResponse closure) {
        command("message", json("type", "text/plain", "payload", text), closure);
    }

    /** Fetches the presentation image; the answer comes on the thread loopj uses. */
    public void fetchPresentation(boolean hiRes, final IStatusDataResponse closure) {
        // hiRes is sent as "true" or "false"; conferenceUrl also resets the headers to the current
        // token.
        client.get(conferenceUrl("presentation?hires=" + hiRes), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                closure.response(ServiceResponse.Ok, body);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable throwable) {
                PLog.e("pexkit.presentation", "returned " + statusCode + " exception " + throwable);
                // A failed fetch gives Unknown with no bytes.
                closure.response(ServiceResponse.Unknown, null);
            }
        });
    }

    /** Turns conference events into delegate calls on the main looper. */
    @Override
    public void onNewEvent(Event e) {
        // The delegate is read once so one event uses one delegate throughout; with no delegate
        // the event returns here, and even the participant map is not updated.
        final ConferenceDelegate d = conferenceDelegate;
        if (d == null) {
            return ;
        }
        try {
            PLog.d("pexkit.events", "Received event " + e.type);
            switch (e.type) {
                case "participant_create":
                case "participant_update": {
                    // Create and update share this path: put replaces any entry with the same
                    // uuid, and only the delegate method differs.
                    final Participant p = new Participant(e.data);
                    participants.put(p.uuid, p);
                    onMain(e.type.equals("participant_create") ? () -> d.participantAdded(p) : () -> d.participantChanged(p));
                    break;
                }
                case "participant_delete": {
                    // Only the "uuid" field of the delete event is read; an unknown uuid removes
                    // nothing and calls no delegate.
                    final Participant p = participants.remove(UUID.fromString(new JSONObject(e.data).getString("uuid")));
                    if (p != null) {
                        onMain(() -> d.participantRemoved(p));
                    }
                    break;
                }
                case "participant_sync_end": {
                    // The values are copied into an array on the reader thread, so the main thread
                    // gets a fixed list while the map keeps changing.
                    final Participant[] all = participants.values().toArray(new Participant[0]);
                    onMain(() -> d.participantSyncEnd(all));
                    break;
                }
                case "conference_update": {
                    JSONObject o = new JSONObject(e.data);
                    // A missing field reads as false.
                    final boolean locked = o.optBoolean("locked"), guestsMuted = o.optBoolean("guests_muted");
                    onMain(() -> d.conferenceUpdate(locked, guestsMuted));
                    break;
                }
                case "message_received": {
                    JSONObject o = new JSONObject(e.data);
                    // Missing fields read as empty strings.
                    final String sender = o.optString("uuid"), name = o.optString("origin"), text = o.optString("payload");
                    onMain(() -> d.messageReceived(sender, name, text));
                    break;
                }
                case "stage": {
                    // Sets vad (100 = talking) on the participants listed.
                    JSONArray stage = new JSONArray(e.data);
                    List<Participant> staged = new ArrayList<>();
                    for (int i = 0; i < stage.length(); i++) {
                        // Entries for participants not in the map are skipped, so the array can be
                        // shorter than the event; vad is written into the same Participant objects
                        // the map holds.
                        Participant p = participants.get(UUID.fromString(stage.getJSONObject(i).getString("participant_uuid")));
                        if (p != null) {
                            // A missing vad throws, and the catch below drops the whole stage
                            // event.
                            p.vad = stage.getJSONObject(i).getInt("vad");
                            staged.add(p);
                        }
                    }
                    final Participant[] onStage = staged.toArray(new Participant[0]);
                    onMain(() -> d.stageUpdate(onStage));
                    break;
                }
                case "presentation_start": {
                    final String presenter = new JSONObject(e.data).optString("presenter_name");
                    onMain(() -> d.presentationStart(presenter));
                    break;
                }
                case "presentation_frame":
                    // The frame's data string is handed over as it arrives.
                    onMain(() -> d.presentationFrame(e.data));
                    break;
                case "presentation_stop":
                    onMain(d::presentationStop);
                    break;
                case "disconnect":
                    // The server has dropped this participant: its token is no longer refreshed.
                    stop();
                    // fall through
                case "call_disconnected": {
                    // Both events clear and destroy the call the same way; the delegate gets the
                    // old call's uuid, or null when there was no call.
                    final Call media = call;
                    call = null;
                    if (media != null) {
                        media.destroy();
                    }
                    // A missing reason is passed as an empty string.
                    final String reason = new JSONObject(e.data).optString("reason");
                    onMain(() -> d.callDisconnected(media == null ? null : media.getUuid(), reason));
                    break;
                }
                default:
                    PLog.d("pexkit.events", "Did not respond to event " + e.type);
                    break;
            }
        } catch (Exception z) {
            // Any parse failure drops only this event; delegate calls posted before it stay
            // queued.
            PLog.e("pexkit.events", "Error processing event " + e.type + " " + z.toString());
        }
    }

    @Override
    public void connectionReset() {
        // Posted to the main looper like every other delegate call.
        if (conferenceDelegate != null) {
            onMain(conferenceDelegate::connectionReset);
        }
    }

    private void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Resets the shared client's headers to this conference's token and credentials. */
    private String conferenceUrl(String cmd) {
        // Headers are rebuilt on every URL, so each request carries the current token and
        // credentials and nothing left from an earlier request.
        client.removeAllHeaders();
        client.addHeader("token", getToken());
        addCredentialsIfConfigured();
        String alias_urlencoded;
        try {
            // The alias is form-encoded, so "a b" becomes "a+b" and "a@b" becomes "a%40b".
            alias_urlencoded = URLEncoder.encode(alias, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch falls back to the raw alias only in
            // theory.
            alias_urlencoded = alias;
        }
        // For example, cmd "lock" gives the request URL followed by "/conferences/<encoded
        // alias>/lock".
        return String.format("%s/conferences/%s/%s", getRequestURL(), alias_urlencoded, cmd);
    }

    /** A conference command that only answers with its status, on the main looper. */
    private void command(String cmd, JSONObject body, final IStatusResponse closure) {
        // Sends the command through the inherited commandConference and passes its status to
        // statusResponse.
        commandConference(alias, cmd, body, new ICommandResponse() {
            @Override
            public void response(ServiceResponse s) {
                statusResponse(closure, s);
            }
        });
    }

    /**
     * POSTs a JSON body. As in Registration.requestToken, an error status with a JSON body is
     * handled like a success; a "success" status goes to reply, any other to the error it names.
     */
    private void post(final String url, JSONObject body, final IStatusResponse closure, final Reply reply) {
        // The body is sent as UTF-8 JSON text.
        client.post(null, url, new StringEntity(body.toString(), "UTF-8"), "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                ServiceResponse response;
                try {
                    // A missing or non-object "result" throws and gives Unknown.
                    JSONObject result = jsonObject.getJSONObject("result");
                    // Any status other than "success" is mapped through failure using the result's
                    // "error" field.
                    response = jsonObject.getString("status").equals("success") ? reply.result(result) : failure(result.optString("error"));
                } catch (Exception e) {
                    PLog.e("pexkit.conference", url + " unknown error " + e);
                    response = ServiceResponse.Unknown;
                }
                // Null comes only from a reply that answers later, so the closure is not called
                // twice.
                if (response != null) {
                    statusResponse(closure, response);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                PLog.e("pexkit.conference", url + " returned " + statusCode + " with body " + responseString + " exception " + throwable);
                // An error answer whose body is not JSON gives Unknown.
                statusResponse(closure, ServiceResponse.Unknown);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                PLog.e("pexkit.conference", url + " returned " + statusCode + " with body " + errorResponse + " exception " + throwable);
                if (errorResponse != null) {
                    // For example, an error status with body
                    // {"status":"failed","result":{"error":"pin_required"}} goes through onSuccess
                    // and answers PinRequired.
                    onSuccess(statusCode, headers, errorResponse);
                } else {
                    statusResponse(closure, ServiceResponse.Unknown);
                }
            }
        });
    }

    private static ServiceResponse failure(String error) {
        // optString gives "" for a missing error, which falls to Unknown, so the switch never gets
        // null.
        switch (error) {
            case "pin_required": return ServiceResponse.PinRequired;
            case "guest_only": return ServiceResponse.GuestOnly;
            case "pin_invalid": return ServiceResponse.PinInvalid;
            case "extension_required": return ServiceResponse.ExtensionRequired;
            case "conference_invalid": return ServiceResponse.ConferenceInvalid;
            default: return ServiceResponse.Unknown;
        }
    }

    /**
     * Takes key, value, key, value…; an odd count throws ArrayIndexOutOfBoundsException, and a
     * repeated key keeps its last value.
     */
    private static JSONObject json(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return new JSONObject(map);
    }
}
