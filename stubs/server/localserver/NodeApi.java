// Replacement server (stand-in for the app's backend): the conferencing node's client API (/api/client/v2/conferences/{alias}/...) with its event stream.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rooms in memory, each with its participants. Every request and event runs under the node's lock;
 * an event stream stays open until its participant leaves or is disconnected.
 */
final class NodeApi implements ReplacementServer.Api {

    private static final String BASE = "/api/client/v2/conferences/";
    private static final List<String> LAYOUTS = Arrays.asList("1:0", "1:7", "1:21", "2:21");


    /** guestOnly: a room with a host PIN and no guest PIN admits guests without a PIN. */
    private static final class Room {
        final String alias, hostPin, guestPin;
        final boolean guestOnly;
        boolean locked, guestsMuted;
        String layout = "1:7";
        final Map<String, Member> members = new LinkedHashMap<>();

        Room(String alias, String hostPin, String guestPin, boolean guestOnly) {
            this.alias = alias;
            this.hostPin = hostPin;
            this.guestPin = guestPin;
            this.guestOnly = guestOnly;
        }
    }

    /** A participant: an app that joined (token, event stream) or a dialled-out endpoint. */
    private static final class Member {
        final String uuid = UUID.randomUUID().toString();
        final double startTime = (System.currentTimeMillis() | 1) / 1000.0;
        String token, name, role, serviceType, protocol, uri, callUuid;
        boolean muted;
        HttpExchange events;
    }

    private final Map<String, Room> rooms = new HashMap<>();

    NodeApi() {
        for (Room room : new Room[]{new Room("alice", "1234", "", true), new Room("team", "1111", "2222", false),
                new Room("open", "", "", false)}) {
            rooms.put(room.alias, room);
        }
    }

    @Override
    public void register(ReplacementServer server) {
        server.context(BASE, ex -> handle(ex, this::conference));
    }

    private interface Route {
        void serve(HttpExchange ex) throws Exception;
    }

    private void handle(HttpExchange ex, Route route) throws IOException {
        try {
            synchronized (this) {
                route.serve(ex);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void conference(HttpExchange ex) throws Exception {
        String[] path = ex.getRequestURI().getPath().substring(BASE.length()).split("/", 2);
        Room room = rooms.get(path[0]);
        String cmd = path.length > 1 ? path[1] : "";
        if (room == null) {
            reply(ex, 404, failed("conference_invalid"));
            return;
        }
        if (cmd.equals("request_token")) {
            join(ex, room);
            return;
        }
        String query = ex.getRequestURI().getQuery();
        String token = query != null && query.startsWith("token=") ? query.substring(6) : ex.getRequestHeaders().getFirst("token");
        Member self = null;
        for (Member m : room.members.values()) {
            if (m.token != null && m.token.equals(token)) {
                self = m;
            }
        }
        if (self == null) {
            reply(ex, 403, failed("invalid_token"));
        } else if (cmd.equals("events")) {
            openEvents(ex, room, self);
        } else {
            String body = ReplacementServer.readBody(ex);
            Object result = command(room, self, cmd, body.isEmpty() ? new JSONObject() : new JSONObject(body));
            reply(ex, result == null ? 404 : 200, result == null ? failed("unknown_command") : new JSONObject().put("status", "success").put("result", result));
        }
    }

    /** The PIN decides the role: the host PIN (or none in a room without one) chairs, the guest PIN is a guest. */
    private static String role(Room room, String pin) {
        boolean guestsWithoutPin = room.guestPin.isEmpty() && room.guestOnly;
        if (room.hostPin.isEmpty() || pin.equals(room.hostPin)) {
            return "chair";
        } else if (!room.guestPin.isEmpty() && pin.equals(room.guestPin) || pin.equals("none") && guestsWithoutPin) {
            return "guest";
        } else if (pin.isEmpty()) {
            return guestsWithoutPin ? "!guest_only" : "!pin_required";
        }
        return pin.equals("none") ? "!pin_required" : "!pin_invalid";
    }

    private void join(HttpExchange ex, Room room) throws Exception {
        String pin = ex.getRequestHeaders().getFirst("pin");
        String role = role(room, pin == null ? "" : pin.trim());
        if (role.startsWith("!")) {
            reply(ex, 403, failed(role.substring(1)));
            return;
        }
        Member m = new Member();
        m.name = new JSONObject(ReplacementServer.readBody(ex)).optString("display_name");
        m.role = role;
        m.serviceType = room.locked && role.equals("guest") ? "waiting_room" : "conference";
        m.protocol = "webrtc";
        m.uri = m.name;
        m.token = UUID.randomUUID().toString();
        m.muted = room.guestsMuted && role.equals("guest");
        add(room, m);
        reply(ex, 200, new JSONObject().put("status", "success").put("result", tokenObject(m)
                .put("participant_uuid", m.uuid).put("role", role)));
    }

    private static JSONObject tokenObject(Member m) throws Exception {
        return new JSONObject().put("token", m.token).put("expires", "120");
    }

    /** Opens the stream: the participants (self included) between sync markers, then the room state. */
    private void openEvents(HttpExchange ex, Room room, Member self) throws Exception {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        self.events = ex;
        emit(self, "participant_sync_begin", new JSONObject());
        for (Member m : room.members.values()) {
            emit(self, "participant_create", participant(room, m));
        }
        emit(self, "participant_sync_end", new JSONObject());
        emit(self, "conference_update", roomState(room));
    }

    /** Runs a command of the participant self; null for an unknown one. */
    private Object command(Room room, Member self, String cmd, JSONObject body) throws Exception {
        String[] part = cmd.split("/");
        switch (part[0]) {
            case "refresh_token":
                self.token = UUID.randomUUID().toString();
                return tokenObject(self);
            case "release_token":
                leave(room, self, null);
                return true;
            case "lock":
            case "unlock":
                room.locked = cmd.equals("lock");
                for (Member m : room.members.values()) {
                    if (!room.locked && m.serviceType.equals("waiting_room")) {
                        m.serviceType = "conference";
                        emitAll(room, "participant_update", participant(room, m));
                    }
                }
                emitAll(room, "conference_update", roomState(room));
                return true;
            case "mute_all":
            case "unmute_all":
                room.guestsMuted = cmd.equals("mute_all");
                for (Member m : room.members.values()) {
                    if (m.role.equals("guest")) {
                        m.muted = room.guestsMuted;
                        emitAll(room, "participant_update", participant(room, m));
                    }
                }
                emitAll(room, "conference_update", roomState(room));
                return true;
            case "message":
                JSONObject message = new JSONObject().put("origin", self.name).put("uuid", self.uuid)
                        .put("type", body.optString("type")).put("payload", body.optString("payload"));
                for (Member m : room.members.values()) {
                    if (m != self) {
                        emit(m, "message_received", message);
                    }
                }
                return true;
            case "update_layout":
                if (!LAYOUTS.contains(body.optString("layout"))) {
                    return null;
                }
                room.layout = body.getString("layout");
                return true;
            case "dial":
                Member out = new Member();
                out.name = body.getString("destination");
                out.uri = body.getString("protocol") + ":" + out.name;
                out.protocol = body.getString("protocol");
                out.role = body.optString("role").equals("host") ? "chair" : "guest";
                out.serviceType = "conference";
                add(room, out);
                return new JSONArray().put(out.uuid);
            case "participants":
                Member target = part.length > 2 ? room.members.get(part[1]) : null;
                return target == null ? null : participantCommand(room, target, Arrays.copyOfRange(part, 2, part.length), body);
            default:
                return null;
        }
    }

    private Object participantCommand(Room room, Member target, String[] cmd, JSONObject body) throws Exception {
        switch (cmd[0]) {
            case "mute":
            case "unmute":
                target.muted = cmd[0].equals("mute");
                break;
            case "unlock":
                if (target.serviceType.equals("waiting_room")) {
                    target.serviceType = "conference";
                }
                break;
            case "disconnect":
                leave(room, target, "Disconnected by the host");
                return true;
            case "calls":
                if (cmd.length == 1) {
                    target.callUuid = UUID.randomUUID().toString();
                    return new JSONObject().put("call_uuid", target.callUuid).put("sdp", answer(body.getString("sdp"), target.callUuid));
                } else if (cmd.length == 3 && cmd[1].equals(target.callUuid) && cmd[2].equals("ack")) {
                    break;
                } else if (cmd.length == 3 && cmd[1].equals(target.callUuid) && cmd[2].equals("disconnect")) {
                    target.callUuid = null;
                    break;
                }
                return null;
            default:
                return null;
        }
        emitAll(room, "participant_update", participant(room, target));
        return true;
    }

    /** The node's answer: each offered m-line back with its mid, sending and receiving one stream. */
    private static String answer(String offer, String stream) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        String kind = "";
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kind = line.substring(2, line.indexOf(' '));
            }
            if (line.startsWith("m=") || line.startsWith("c=") || line.startsWith("a=group:") || line.startsWith("a=rtpmap:")) {
                sdp.append(line).append("\r\n");
            } else if (line.startsWith("a=mid:")) {
                sdp.append(line).append("\r\na=sendrecv\r\na=msid:").append(stream).append(' ').append(kind).append("\r\n");
            }
        }
        return sdp.toString();
    }

    private void add(Room room, Member m) throws Exception {
        room.members.put(m.uuid, m);
        emitAll(room, "participant_create", participant(room, m));
    }

    /** Removes a participant; one disconnected by another is told why. Its stream closes. */
    private void leave(Room room, Member m, String reason) throws Exception {
        room.members.remove(m.uuid);
        emitAll(room, "participant_delete", new JSONObject().put("uuid", m.uuid));
        if (reason != null) {
            emit(m, "disconnect", new JSONObject().put("reason", reason));
        }
        if (m.events != null) {
            m.events.close();
            m.events = null;
        }
    }

    private static JSONObject roomState(Room room) throws Exception {
        return new JSONObject().put("locked", room.locked).put("guests_muted", room.guestsMuted);
    }

    private static JSONObject participant(Room room, Member m) throws Exception {
        return new JSONObject().put("uuid", m.uuid).put("display_name", m.name).put("role", m.role)
                .put("service_type", m.serviceType).put("protocol", m.protocol).put("uri", m.uri)
                .put("local_alias", room.alias).put("api_url", "/api/client/v2/conferences/" + room.alias + "/participants/" + m.uuid)
                .put("call_direction", m.token == null ? "out" : "in").put("encryption", "On").put("vendor", m.protocol)
                .put("rx_presentation_policy", "ALLOW").put("overlay_text", m.name).put("is_muted", yesNo(m.muted))
                .put("is_presenting", "NO").put("presentation_supported", yesNo(m.token != null)).put("is_audio_only_call", "NO")
                .put("is_streaming_conference", false).put("has_media", m.callUuid != null || m.token == null)
                .put("spotlight", 0).put("start_time", m.startTime);
    }

    private static String yesNo(boolean b) {
        return b ? "YES" : "NO";
    }

    private static void emitAll(Room room, String event, JSONObject data) {
        for (Member m : new ArrayList<>(room.members.values())) {
            emit(m, event, data);
        }
    }

    /** Writes one event to the participant's open stream; a broken stream is dropped. */
    private static void emit(Member to, String event, Object data) {
        if (to.events == null) {
            return;
        }
        try {
            OutputStream out = to.events.getResponseBody();
            out.write(("event: " + event + "\ndata: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            to.events = null;
        }
    }

    private static JSONObject failed(String error) throws Exception {
        return new JSONObject().put("status", "failed").put("result", new JSONObject().put("error", error));
    }

    private static void reply(HttpExchange ex, int status, JSONObject body) throws IOException {
        ReplacementServer.send(ex, status, "application/json", body.toString());
    }
}
