// Replacement server (stand-in for the app's backend): the audio provisioning API under /proxy/rest (auth/, prov/account, prov/access-numbers).
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Audio accounts by owner number, shared with the audio call API (account, session). POST /proxy/rest/auth/
 * {ownerNumber, pin}: a session (cookie "session", also answered as {"token"}), 401 for wrong credentials;
 * GET /proxy/rest/prov/account: the session's account; GET /proxy/rest/prov/access-numbers: the audio
 * dial-in numbers {number, countryCode, prefix, full, formatted}.
 */
public final class AudioProvisioningApi implements ReplacementServer.Api {

    public static final String SEED_OWNER_NUMBER = "7000100";
    public static final String SEED_PIN = "4321";
    /** Audio access numbers: country, calling code, national number, formatted. */
    static final String[][] ACCESS_NUMBERS = {
        {"GB", "44", "2079460200", "+44 20 7946 0200"}, {"US", "1", "2125550200", "+1 212 555 0200"},
        {"DE", "49", "3055570200", "+49 30 5557 0200"}};

    /** An audio conference account: the owner number and leader PIN log in; the conference code lets guests join. */
    static final class AudioAccount {
        final String ownerNumber;
        final String pin;
        final String name;
        final String email;
        final String conferenceCode;
        final String dialInNumber;
        final boolean callBackEnabled;
        final boolean recorderEnabled;

        AudioAccount(String ownerNumber, String pin, String name, String email, String conferenceCode, String dialInNumber,
                     boolean callBackEnabled, boolean recorderEnabled) {
            this.ownerNumber = ownerNumber;
            this.pin = pin;
            this.name = name;
            this.email = email;
            this.conferenceCode = conferenceCode;
            this.dialInNumber = dialInNumber;
            this.callBackEnabled = callBackEnabled;
            this.recorderEnabled = recorderEnabled;
        }
    }

    private static final Map<String, AudioAccount> ACCOUNTS = new ConcurrentHashMap<>();
    /** Session token -> owner number. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    static {
        seed();
    }

    /** Puts the seed account back (SEED_OWNER_NUMBER / SEED_PIN) and ends every session. */
    public static void seed() {
        ACCOUNTS.clear();
        SESSIONS.clear();
        ACCOUNTS.put(SEED_OWNER_NUMBER, new AudioAccount(SEED_OWNER_NUMBER, SEED_PIN, "Bob Example", "bob@vellenia.example",
                "8800123", ACCESS_NUMBERS[0][3], true, true));
    }

    static AudioAccount account(String ownerNumber) {
        return ACCOUNTS.get(ownerNumber);
    }

    /** The account whose conference code this is, or null. */
    static AudioAccount accountByCode(String code) {
        return ACCOUNTS.values().stream().filter(a -> a.conferenceCode.equals(code)).findFirst().orElse(null);
    }

    /** The account of the request's session cookie, or null. */
    static AudioAccount session(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        for (String c : cookies == null ? new String[0] : cookies.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("session") && SESSIONS.containsKey(kv[1])) return account(SESSIONS.get(kv[1]));
        }
        return null;
    }

    @Override
    public void register(ReplacementServer server) {
        server.context("/proxy/rest/auth/", ex -> {
            JSONObject body = VideoAccountApi.body(ex);
            AudioAccount a = account(String.valueOf(body.get("ownerNumber")));
            if (!"POST".equals(ex.getRequestMethod())) {
                VideoAccountApi.error(ex, 405, "invalid_request", "Method not allowed.");
            } else if (a == null || !a.pin.equals(body.get("pin"))) {
                VideoAccountApi.error(ex, 401, "invalid_login", "The owner number or leader PIN is incorrect.");
            } else {
                String token = UUID.randomUUID().toString();
                SESSIONS.put(token, a.ownerNumber);
                ex.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/proxy/rest");
                VideoAccountApi.json(ex, 200, Map.of("token", token));
            }
        });
        server.context("/proxy/rest/prov/account", ex -> {
            AudioAccount a = session(ex);
            if (a == null) {
                VideoAccountApi.error(ex, 401, "invalid_login", "Please log in.");
                return;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("ownerNumber", a.ownerNumber);
            m.put("pin", a.pin);
            m.put("name", a.name);
            m.put("email", a.email);
            m.put("conferenceCode", a.conferenceCode);
            m.put("dialInNumber", a.dialInNumber);
            m.put("callBackEnabled", a.callBackEnabled);
            m.put("recorderEnabled", a.recorderEnabled);
            VideoAccountApi.json(ex, 200, m);
        });
        server.context("/proxy/rest/prov/access-numbers", ex -> {
            List<Object> list = new ArrayList<>();
            for (String[] n : ACCESS_NUMBERS) {
                list.add(Map.of("number", n[2], "countryCode", n[0], "prefix", "+" + n[1], "full", "+" + n[1] + n[2], "formatted", n[3]));
            }
            ReplacementServer.send(ex, 200, "application/json", JSONValue.toJSONString(list));
        });
    }
}
