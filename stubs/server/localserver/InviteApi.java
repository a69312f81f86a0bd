// Replacement server (stand-in for the app's backend): scheduled-meeting invites of the audio conference-management API.
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * {@code POST /proxy/rest/conference-management/invite} creates an invite (201, the invite with its id);
 * {@code PUT .../invite/{id}} creates or replaces it; {@code DELETE .../invite/{id}} removes it (204, 404).
 * An invite needs a title and dates {@code yyyyMMdd'T'HHmmss} with the end after the start (else 400).
 */
public final class InviteApi implements ReplacementServer.Api {

    static final String PATH = "/proxy/rest/conference-management/invite";

    private static final Map<String, JSONObject> INVITES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1000);

    /** The invite kept under an id, or null. */
    public static JSONObject invite(String id) {
        return INVITES.get(id);
    }

    public static Collection<JSONObject> invites() {
        return INVITES.values();
    }

    @Override
    public void register(ReplacementServer server) {
        server.context(PATH, this::handle);
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange ex) throws IOException {
        String rest = ex.getRequestURI().getPath().substring(PATH.length());
        String id = rest.startsWith("/") && rest.length() > 1 ? rest.substring(1) : null;
        String method = ex.getRequestMethod();
        if (!rest.isEmpty() && id == null) {
            ReplacementServer.send(ex, 404, null, null);
        } else if ("DELETE".equals(method) && id != null) {
            ReplacementServer.send(ex, INVITES.remove(id) != null ? 204 : 404, null, null);
        } else if ("POST".equals(method) && id == null || "PUT".equals(method) && id != null) {
            Object body = JSONValue.parse(ReplacementServer.readBody(ex));
            String error = body instanceof JSONObject ? check((JSONObject) body) : "body is not a JSON object";
            if (error != null) {
                JSONObject answer = new JSONObject();
                answer.put("error", error);
                ReplacementServer.send(ex, 400, "application/json", answer.toJSONString());
                return;
            }
            JSONObject invite = (JSONObject) body;
            invite.put("id", id != null ? id : String.valueOf(NEXT_ID.getAndIncrement()));
            boolean created = INVITES.put((String) invite.get("id"), invite) == null;
            ReplacementServer.send(ex, created ? 201 : 200, "application/json", invite.toJSONString());
        } else {
            ReplacementServer.send(ex, 405, null, null);
        }
    }

    private static String check(JSONObject invite) {
        Object title = invite.get("title");
        if (!(title instanceof String) || ((String) title).trim().isEmpty()) {
            return "title missing";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        format.setLenient(false);
        try {
            if (!format.parse(String.valueOf(invite.get("ends"))).after(format.parse(String.valueOf(invite.get("starts"))))) {
                return "ends must be after starts";
            }
        } catch (ParseException e) {
            return "starts/ends must be yyyyMMdd'T'HHmmss";
        }
        Object attendees = invite.get("attendees");
        if (attendees != null && !(attendees instanceof JSONArray)) {
            return "attendees must be a list";
        }
        return null;
    }
}
