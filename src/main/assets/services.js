// Services: the scripts' access to Android, storage and the network, shared by every JS environment.
// Java calls setJSEnv, setAndroidContext, setCurrentActivity, Network.setCookies, Email.getEmailOpts,
// Utils.iso8601ParseDate and UI.closeApp. `settings` is defined after this file, so it is read lazily.
var Services = {
    env: null,
    context: null,
    activity: null,
    store: null,

    setJSEnv: function (env) { Services.env = env; },
    // Called again on every resume, sometimes with null: the last real context is kept.
    setAndroidContext: function (ctx) { if (ctx != null) Services.context = ctx; },
    setCurrentActivity: function (activity) { Services.activity = activity; },

    // com.lanvenix.mvc.Storage, the persistent key/value store shared with the Java side.
    storage: function () {
        if (Services.store == null) Services.store = new Packages.com.lanvenix.mvc.Storage(Services.context);
        return Services.store;
    },

    log: function (msg) { Packages.com.lanvenix.logging.VLog.d('JS', String(msg)); },

    Network: {
        cookies: {},

        setCookies: function (cookies) {
            Services.Network.cookies = {};
            String(cookies || '').split(';').forEach(Services.Network.keepCookie);
        },

        keepCookie: function (pair) {
            var i = pair.indexOf('=');
            if (i > 0) Services.Network.cookies[pair.substring(0, i).trim()] = pair.substring(i + 1).trim();
        },

        cookieHeader: function () {
            var c = Services.Network.cookies, parts = [];
            for (var k in c) parts.push(k + '=' + c[k]);
            return parts.join('; ');
        },

        // The Authorization header value for HTTP Basic credentials.
        basicAuth: function (user, password) {
            return 'Basic ' + Packages.android.util.Base64.encodeToString(new java.lang.String(user + ':' + password).getBytes('UTF-8'), Packages.android.util.Base64.NO_WRAP);
        },

        // Services.Network.request(method, url, opts, callback): GET/POST/PUT/DELETE on a new thread.
        // opts (optional): {body: object sent as JSON, or a string; headers: {name: value}}; cookies go along.
        // callback(status, text, json) runs on that thread (a Looper is prepared); status 0 = no answer.
        request: function (method, url, opts, callback) {
            opts = opts || {};
            var run = function () {
                var status = 0, text = '', json = null;
                try {
                    var c = new java.net.URL(url).openConnection();
                    c.setRequestMethod(method);
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(30000);
                    var cookie = Services.Network.cookieHeader();
                    if (cookie) c.setRequestProperty('Cookie', cookie);
                    var headers = opts.headers || {};
                    for (var h in headers) c.setRequestProperty(h, String(headers[h]));
                    if (opts.body != null) {
                        if (!headers['Content-Type']) c.setRequestProperty('Content-Type', 'application/json; charset=utf-8');
                        c.setDoOutput(true);
                        var out = c.getOutputStream();
                        var body = typeof opts.body == 'string' ? opts.body : JSON.stringify(opts.body);
                        out.write(new java.lang.String(body).getBytes('UTF-8'));
                        out.close();
                    }
                    status = c.getResponseCode();
                    for (var i = 1; c.getHeaderFieldKey(i) != null; i++) {
                        if (String(c.getHeaderFieldKey(i)).toLowerCase() == 'set-cookie') {
                            Services.Network.keepCookie(String(c.getHeaderField(i)).split(';')[0]);
                        }
                    }
                    var is = status >= 400 ? c.getErrorStream() : c.getInputStream();
                    if (is != null) {
                        var s = new java.util.Scanner(is, 'UTF-8').useDelimiter('\\A');
                        text = s.hasNext() ? String(s.next()) : '';
                        s.close();
                    }
                    c.disconnect();
                } catch (e) {
                    Services.log(method + ' ' + url + ' failed: ' + e);
                    status = 0;
                }
                try { json = text ? JSON.parse(text) : null; } catch (e2) { json = null; }
                try {
                    if (callback) callback(status, text, json);
                } catch (e3) {
                    Services.log('callback of ' + method + ' ' + url + ' failed: ' + e3);
                }
            };
            new java.lang.Thread(new java.lang.Runnable({
                run: function () { Packages.android.os.Looper.prepare(); run(); }
            })).start();
        }
    },

    Email: {
        // Set by the script that opens the mail app; run once when the mail screen reports it was sent.
        onSent: null,

        getEmailOpts: function () {
            return {
                barColor: settings.colours.bgBlack,
                onsend: function () {
                    var f = Services.Email.onSent;
                    Services.Email.onSent = null;
                    if (f) f();
                }
            };
        }
    },

    Utils: {
        // ISO 8601 text -> the app's local date form yyyyMMdd'T'HHmmss (DateUtil), or null.
        iso8601ParseDate: function (iso) {
            var d = new Date(String(iso).replace(/(\.\d{3})\d+/, '$1'));
            return isNaN(d.getTime()) ? null : Services.Utils.toLocalDate(d);
        },

        toLocalDate: function (d) {
            var p = function (n) { return (n < 10 ? '0' : '') + n; };
            return d.getFullYear() + p(d.getMonth() + 1) + p(d.getDate()) + 'T' +
                p(d.getHours()) + p(d.getMinutes()) + p(d.getSeconds());
        }
    },

    UI: {
        closeApp: function () {
            Packages.com.vellenia.vge.AppMVC.getInstance().getRegisterView().closeApp();
        }
    }
};
