// Replacement server (stand-in for the app's backend): the audio bridge's call-control and conference-management API.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONObject;

/**
 * One conference per audio account's conference code, kept in memory; its legs are the phone lines in it.
 * <ul>
 * <li>{@code POST /proxy/rest/conference-management/participant-session {code, name, phoneNumber}}: the caller's
 * line joins (into the waiting room while the conference is locked); 404 unknown_conference.</li>
 * <li>{@code POST .../leader-session {code, name, phoneNumber}}: needs the audio login (session cookie) of the
 * account owning the code (401 invalid_login, 403 not_leader). Both answer 201 {session, participantId}.</li>
 * <li>{@code GET /proxy/rest/call/{session}/participants}: {locked, recording, participants: [...]};
 * 410 disconnected once the line was dropped, 404 no_session.</li>
 * <li>{@code POST /proxy/rest/call/{session}/mute {muted, participantId?}} (no id: everybody but leaders),
 * {@code lock {locked}} (unlocking admits the waiting room), {@code record {recording}},
 * {@code private {participantId, private}}, {@code disconnect {participantId}}, {@code dial {name, number}}:
 * leader only (403 not_leader); {@code callback {phoneNumber}}: the bridge rings that phone (recorded).
 * {@code DELETE /proxy/rest/call/{session}}: hang up; a leader's hang-up ends the conference for all.</li>
 * </ul>
 */
public final class AudioCallApi implements ReplacementServer.Api {

    static final String CM = "/proxy/rest/conference-management/", CALL = "/proxy/rest/call/";

    /** A phone line in the conference (the app's participant shape). */
    public static final class Leg {
        public final String id, name, phoneNumber;
        public final boolean leader;
        public volatile boolean muted, isPrivate, waiting;

        Leg(String id, String name, String phoneNumber, boolean leader) {
            this.id = id;
            this.name = name;
            this.phoneNumber = phoneNumber;
            this.leader = leader;
        }

        Map<String, Object> json() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", id);
            m.put("name", name);
            m.put("phoneNumber", phoneNumber);
            m.put("type", leader ? "0" : "1");
            m.put("muted", muted);
            m.put("talking", false);
            m.put("private", isPrivate);
            m.put("waiting", waiting);
            m.put("status", "Active");
            return m;
        }
    }

    public static final class Conference {
        public final String code;
        public final Map<String, Leg> legs = new ConcurrentHashMap<>();
        /** Phones the bridge called: callbacks (number), dial-outs ("name number", the name may be empty). */
        public final List<String> callbacks = new ArrayList<>(), dialOuts = new ArrayList<>();
        public volatile boolean locked, recording;

        Conference(String code) {
            this.code = code;
        }

        /** The legs in joining order. */
        public List<Leg> legs() {
            List<Leg> list = new ArrayList<>(legs.values());
            list.sort((a, b) -> Integer.parseInt(a.id) - Integer.parseInt(b.id));
            return list;
        }

        public Leg leg(String name) {
            return legs().stream().filter(l -> l.name.equals(name)).findFirst().orElse(null);
        }
    }

    private static final Map<String, Conference> CONFERENCES = new ConcurrentHashMap<>();
    /** Session token -> {conference code, leg id, "leader"|"participant"}. */
    private static final Map<String, String[]> SESSIONS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_LEG = new AtomicInteger(100);

    /** Every conference empty and unlocked, no sessions. */
    public static void seed() {
        CONFERENCES.clear();
        SESSIONS.clear();
    }

    /** The conference of an account's code (empty until someone joins), or null for an unknown code. */
    public static Conference conference(String code) {
        AudioProvisioningApi.AudioAccount a = AudioProvisioningApi.accountByCode(code);
        return a == null ? null : CONFERENCES.computeIfAbsent(code, Conference::new);
    }

    /** Someone dials in by phone (the phone network's side of the bridge). */
    public static Leg phoneJoins(String code, String name, String phoneNumber) {
        return join(conference(code), name, phoneNumber, false);
    }

    private static Leg join(Conference c, String name, String phoneNumber, boolean leader) {
        Leg leg = new Leg(String.valueOf(NEXT_LEG.getAndIncrement()), name, phoneNumber, leader);
        leg.waiting = c.locked && !leader;
        c.legs.put(leg.id, leg);
        return leg;
    }

    @Override
    public void register(ReplacementServer server) {
        server.context(CM, this::management);
        server.context(CALL, this::call);
    }

    private void management(HttpExchange ex) throws IOException {
        String what = ex.getRequestURI().getPath().substring(CM.length());
        JSONObject body = VideoAccountApi.body(ex);
        Conference c = conference(String.valueOf(body.get("code")));
        boolean leader = what.equals("leader-session");
        AudioProvisioningApi.AudioAccount login = AudioProvisioningApi.session(ex);
        if (!"POST".equals(ex.getRequestMethod()) || !leader && !what.equals("participant-session")) {
            VideoAccountApi.error(ex, 404, "not_found", "No such resource.");
        } else if (c == null) {
            VideoAccountApi.error(ex, 404, "unknown_conference", "There is no meeting with this conference code.");
        } else if (leader && login == null) {
            VideoAccountApi.error(ex, 401, "invalid_login", "Please log in.");
        } else if (leader && !login.conferenceCode.equals(c.code)) {
            VideoAccountApi.error(ex, 403, "not_leader", "Only the meeting's owner can lead it.");
        } else {
            Leg leg = join(c, String.valueOf(body.getOrDefault("name", "")), String.valueOf(body.getOrDefault("phoneNumber", "")), leader);
            String token = UUID.randomUUID().toString();
            SESSIONS.put(token, new String[]{c.code, leg.id, leader ? "leader" : "participant"});
            VideoAccountApi.json(ex, 201, Map.of("session", token, "participantId", leg.id));
        }
    }

    private void call(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().substring(CALL.length()).split("/");
        String[] s = SESSIONS.get(path[0]);
        Conference c = s == null ? null : conference(s[0]);
        String action = path.length > 1 ? path[1] : "";
        JSONObject body = VideoAccountApi.body(ex);
        Leg target = c == null ? null : c.legs.get(String.valueOf(body.get("participantId")));
        if (c == null) {
            VideoAccountApi.error(ex, 404, "no_session", "The call has ended.");
        } else if (!c.legs.containsKey(s[1])) {
            VideoAccountApi.error(ex, 410, "disconnected", "You were disconnected from the meeting.");
        } else if ("DELETE".equals(ex.getRequestMethod()) && action.isEmpty()) {
            SESSIONS.remove(path[0]);
            if (s[2].equals("leader")) {
                c.legs.clear();
                c.locked = c.recording = false;
            } else {
                c.legs.remove(s[1]);
            }
            ReplacementServer.send(ex, 204, null, null);
        } else if (action.equals("participants")) {
            List<Object> list = new ArrayList<>();
            c.legs().forEach(l -> list.add(l.json()));
            VideoAccountApi.json(ex, 200, Map.of("locked", c.locked, "recording", c.recording, "participants", list));
        } else if (action.equals("callback")) {
            c.callbacks.add(String.valueOf(body.getOrDefault("phoneNumber", "")));
            VideoAccountApi.json(ex, 200, Map.of("status", "ringing"));
        } else if (!s[2].equals("leader")) {
            VideoAccountApi.error(ex, 403, "not_leader", "Only the meeting's leader can do this.");
        } else if (action.equals("mute") && body.get("participantId") == null) {
            c.legs.values().stream().filter(l -> !l.leader).forEach(l -> l.muted = Boolean.TRUE.equals(body.get("muted")));
            ok(ex);
        } else if (action.equals("lock")) {
            c.locked = Boolean.TRUE.equals(body.get("locked"));
            c.legs.values().forEach(l -> l.waiting = l.waiting && c.locked);
            ok(ex);
        } else if (action.equals("record")) {
            c.recording = Boolean.TRUE.equals(body.get("recording"));
            ok(ex);
        } else if (action.equals("dial")) {
            String number = String.valueOf(body.get("number")).replaceAll("[\\s-]", "");
            if (!number.matches("\\+?\\d{3,15}")) {
                VideoAccountApi.error(ex, 400, "invalid_number", "This phone number cannot be dialled.");
                return;
            }
            String name = String.valueOf(body.getOrDefault("name", ""));
            c.dialOuts.add(name + " " + number);
            Leg leg = new Leg(String.valueOf(NEXT_LEG.getAndIncrement()), name, number, false);
            c.legs.put(leg.id, leg);
            VideoAccountApi.json(ex, 201, Map.of("participantId", leg.id));
        } else if (target == null) {
            VideoAccountApi.error(ex, 404, "unknown_participant", "This participant is not in the meeting.");
        } else if (action.equals("mute")) {
            target.muted = Boolean.TRUE.equals(body.get("muted"));
            ok(ex);
        } else if (action.equals("private")) {
            target.isPrivate = Boolean.TRUE.equals(body.get("private"));
            ok(ex);
        } else if (action.equals("disconnect")) {
            c.legs.remove(target.id);
            ok(ex);
        } else {
            VideoAccountApi.error(ex, 404, "not_found", "No such resource.");
        }
    }

    private static void ok(HttpExchange ex) throws IOException {
        VideoAccountApi.json(ex, 200, Map.of("status", "ok"));
    }
}
