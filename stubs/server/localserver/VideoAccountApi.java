// Replacement server (stand-in for the app's backend): the video account API under /fred/v1 (user, dial, pxpauth, version).
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Accounts by e-mail, authenticated with HTTP Basic (e-mail:password). Errors answer
 * {"error", "message"}: 401 invalid_login, 403 password_initial / password_expired / permission_denied,
 * 423 account_locked, 400 invalid_request, 404 not_found.
 * GET /fred/v1/user: the account; PUT /fred/v1/user {vidHostPin | vidLayoutSetting | vidDisplayNameSetting |
 * password}: changes it (only the password while one must be set); POST /fred/v1/user/password-reset {email}:
 * a new initial password; GET/POST /fred/v1/pxpauth: the same check as GET user, answering the meeting room;
 * GET /fred/v1/dial: the dial-in numbers; GET /fred/v1/version?vmaversion=: whether that app version is supported.
 */
public final class VideoAccountApi implements ReplacementServer.Api {

    public static final String SEED_EMAIL = "alice@vellenia.example";
    public static final String SEED_PASSWORD = "Start#2024";
    static final List<String> LAYOUTS = List.of("1:0", "1:7", "1:21", "2:21");
    /** Dial-in numbers: number, country, locale. */
    static final String[][] DIAL_IN = {
        {"+44 20 7946 0300", "GB", "en_gb"}, {"+1 212 555 0300", "US", "en_us"}, {"+49 30 5557 0300", "DE", "de_de"}};

    /** A video account; tests change its fields to flag it (passwordState "initial"/"expired", locked). */
    public static final class Account {
        public String password;
        public String passwordState = "ok";
        public boolean locked;
        public String hostPin = "1234";
        public String layout = "1:7";
        public boolean displayName = true;
        final String email;
        final String userName;
        final String vmrUrl;
        final String conferenceCode;
        final String locale;

        Account(String email, String password, String userName, String vmrUrl, String conferenceCode, String locale) {
            this.email = email;
            this.password = password;
            this.userName = userName;
            this.vmrUrl = vmrUrl;
            this.conferenceCode = conferenceCode;
            this.locale = locale;
        }
    }

    private static final Map<String, Account> ACCOUNTS = new ConcurrentHashMap<>();
    /** The oldest app version the server accepts. */
    public static volatile String minimumVersion;

    static {
        seed();
    }

    /** Puts the seed data back: one account (SEED_EMAIL / SEED_PASSWORD), minimum app version 1.0. */
    public static void seed() {
        ACCOUNTS.clear();
        ACCOUNTS.put(SEED_EMAIL, new Account(SEED_EMAIL, SEED_PASSWORD, "Alice Example", "alice@localhost", "4711", "en_gb"));
        minimumVersion = "1.0";
    }

    public static Account account(String email) {
        return ACCOUNTS.get(email);
    }

    @Override
    public void register(ReplacementServer server) {
        server.context("/fred/v1/user", ex -> {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/fred/v1/user/password-reset") && "POST".equals(ex.getRequestMethod())) {
                Account a = ACCOUNTS.get(String.valueOf(body(ex).get("email")));
                if (a == null) {
                    error(ex, 404, "not_found", "No account with this e-mail address.");
                    return;
                }
                a.password = UUID.randomUUID().toString().substring(0, 8) + "#A1";
                a.passwordState = "initial";
                json(ex, 200, Map.of("email", a.email));
            } else if (!path.equals("/fred/v1/user")) {
                error(ex, 404, "not_found", "Unknown resource.");
            } else if ("GET".equals(ex.getRequestMethod())) {
                Account a = login(ex, false);
                if (a != null) json(ex, 200, user(a));
            } else if ("PUT".equals(ex.getRequestMethod())) {
                Account a = login(ex, true);
                if (a != null) change(ex, a, body(ex));
            } else {
                error(ex, 405, "invalid_request", "Method not allowed.");
            }
        });
        server.context("/fred/v1/pxpauth", ex -> {
            Account a = login(ex, false);
            if (a != null) json(ex, 200, Map.of("vidVmrUrl", a.vmrUrl, "vidUserName", a.userName));
        });
        server.context("/fred/v1/dial", ex -> {
            List<Object> list = new ArrayList<>();
            for (String[] d : DIAL_IN) list.add(Map.of("number", d[0], "countryCode", d[1], "locale", d[2]));
            send(ex, 200, JSONValue.toJSONString(list));
        });
        server.context("/fred/v1/version", ex -> {
            String q = ex.getRequestURI().getQuery();
            String version = q != null && q.startsWith("vmaversion=") ? q.substring(11) : "";
            if (!version.matches("\\d+(\\.\\d+)*")) {
                error(ex, 400, "invalid_request", "vmaversion must be a version number.");
                return;
            }
            json(ex, 200, Map.of("vmaversion", version, "minimumVersion", minimumVersion,
                    "supported", compare(version, minimumVersion) >= 0));
        });
    }

    /** The account the Basic credentials name, or null once an error is sent. A password change may pass a flagged password. */
    private static Account login(HttpExchange ex, boolean passwordChange) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String[] cred = {"", ""};
        if (auth != null && auth.startsWith("Basic ")) {
            cred = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        }
        Account a = ACCOUNTS.get(cred[0]);
        if (a != null && a.locked) {
            error(ex, 423, "account_locked", "Your account is locked. Please contact your administrator.");
            return null;
        }
        if (a == null || cred.length < 2 || !a.password.equals(cred[1])) {
            error(ex, 401, "invalid_login", "The e-mail address or password is incorrect.");
            return null;
        }
        if (!a.passwordState.equals("ok") && !passwordChange) {
            error(ex, 403, "password_" + a.passwordState, a.passwordState.equals("initial")
                    ? "Please choose your own password before you continue."
                    : "Your password has expired. Please choose a new password.");
            return null;
        }
        return a;
    }

    private static void change(HttpExchange ex, Account a, JSONObject body) throws IOException {
        Object pin = body.get("vidHostPin"), layout = body.get("vidLayoutSetting"), display = body.get("vidDisplayNameSetting");
        Object password = body.get("password");
        if (!a.passwordState.equals("ok") && (password == null || body.size() > 1)) {
            error(ex, 403, "permission_denied", "Please choose a new password first.");
        } else if (pin != null && !String.valueOf(pin).matches("\\d{4,6}")) {
            error(ex, 400, "invalid_request", "The host PIN must have 4 to 6 digits.");
        } else if (layout != null && !LAYOUTS.contains(layout)) {
            error(ex, 400, "invalid_request", "Unknown layout.");
        } else if (display != null && !(display instanceof Boolean)) {
            error(ex, 400, "invalid_request", "vidDisplayNameSetting must be true or false.");
        } else if (password != null && (String.valueOf(password).length() < 8 || password.equals(a.password))) {
            error(ex, 400, "invalid_request", "The new password must have at least 8 characters and differ from the current one.");
        } else {
            if (pin != null) a.hostPin = (String) pin;
            if (layout != null) a.layout = (String) layout;
            if (display != null) a.displayName = (Boolean) display;
            if (password != null) {
                a.password = (String) password;
                a.passwordState = "ok";
            }
            json(ex, 200, user(a));
        }
    }

    private static Map<String, Object> user(Account a) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("vidUserName", a.userName);
        u.put("vidVrmEmail", a.email);
        u.put("vidVmrUrl", a.vmrUrl);
        u.put("vidHostPin", a.hostPin);
        u.put("vidLayoutSetting", a.layout);
        u.put("vidDisplayNameSetting", a.displayName);
        u.put("vidConferenceCode", a.conferenceCode);
        u.put("vidLocale", a.locale);
        for (String[] d : DIAL_IN) {
            if (d[2].equals(a.locale)) u.put("vidDialInNumber", d[0]);
        }
        return u;
    }

    static int compare(String v1, String v2) {
        String[] a = v1.split("\\."), b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int d = Integer.compare(i < a.length ? Integer.parseInt(a[i]) : 0, i < b.length ? Integer.parseInt(b[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    /** The request's JSON object body; an empty object when there is none or it is not an object. */
    static JSONObject body(HttpExchange ex) throws IOException {
        Object o = JSONValue.parse(ReplacementServer.readBody(ex));
        return o instanceof JSONObject ? (JSONObject) o : new JSONObject();
    }

    static void json(HttpExchange ex, int status, Map<String, ?> map) throws IOException {
        send(ex, status, JSONValue.toJSONString(map));
    }

    static void error(HttpExchange ex, int status, String error, String message) throws IOException {
        json(ex, status, Map.of("error", error, "message", message));
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        ReplacementServer.send(ex, status, "application/json", body);
    }
}
