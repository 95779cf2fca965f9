// Stands in for the family's guard server (BuildConfig.API) and the update host: a small working
// replacement over HTTPS that keeps pairings, rules, uploads and requests in memory, and serves files.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GuardServer {
    /** The path of BuildConfig.API on guard.example. */
    public static final String API = "/ai/wp-json/lenax-guard/v1";
    /** Bodies posted here are kept per device as received, under the path (e.g. state(d).optJSONArray("/usage")). */
    static final String[] UPLOADS = {"/usage", "/net/stats", "/net/events", "/lab"};

    private static HttpsServer server;
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> DEVICES = new LinkedHashMap<>();
    private static final Map<String, String> CODES = new LinkedHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static int asks;

    private GuardServer() {}

    /** Starts the server on stubs.ip:443; does nothing when it already runs. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] pass = System.getProperty("stubs.pass").toCharArray();
        KeyStore keys = KeyStore.getInstance(new File(System.getProperty("stubs.keyStore")), pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(System.getProperty("stubs.ip", "127.0.0.1"), 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", GuardServer::serve);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "guard-server");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
    }

    /** Serves data for GET on urlPath, on every host name (update feed, APK, model zips, API + "/lists/<area>"). */
    public static void file(String urlPath, byte[] data) { if (data == null) FILES.remove(urlPath); else FILES.put(urlPath, data); }

    /** The parents ask for a one-time pairing code for the device (created on first use). */
    public static synchronized String code(String device) {
        state(device);
        String code;
        do code = String.format("%06d", RANDOM.nextInt(1_000_000)); while (CODES.containsKey(code));
        CODES.put(code, device);
        return code;
    }

    /** The parents set the device's rules (the object that Rules.policy reads under "rules"). */
    public static synchronized void rules(String device, JSONObject rules) throws Exception {
        JSONObject policy = state(device).getJSONObject("policy");
        policy.put("rules", new JSONObject(rules.toString()));
        changed(policy);
    }

    /** Everything the server holds for the device, live (created when new). */
    public static synchronized JSONObject state(String device) {
        return DEVICES.computeIfAbsent(device, d -> {
            try {
                return new JSONObject().put("token", "").put("revoked", false)
                        .put("policy", new JSONObject().put("ver", 1).put("rules", new JSONObject())
                                .put("today", "").put("bonus", new JSONObject()))
                        .put("access", new JSONArray()).put("abuse", new JSONArray()).put("asks", new JSONObject());
            } catch (Exception e) { throw new IllegalStateException(e); }
        });
    }

    /** The parents (or the admin, who) look at what of the device; the device's access list records it. */
    public static synchronized JSONObject look(String device, String who, String what) throws Exception {
        JSONObject s = state(device);
        s.getJSONArray("access").put(new JSONObject().put("t", now()).put("who", who).put("what", what));
        return s;
    }

    /** The parents answer a request for more time: minutes > 0 is yes (bonus for today), 0 is no. */
    public static synchronized void answer(String id, int minutes) throws Exception {
        for (JSONObject s : DEVICES.values()) {
            JSONObject ask = s.getJSONObject("asks").optJSONObject(id);
            if (ask == null) continue;
            ask.put("state", minutes > 0 ? "yes" : "no");
            if (minutes <= 0) return;
            JSONObject policy = s.getJSONObject("policy");
            String today = LocalDate.now(ZoneId.systemDefault()).toString();
            if (!today.equals(policy.optString("today"))) policy.put("today", today).put("bonus", new JSONObject());
            JSONObject bonus = policy.getJSONObject("bonus");
            bonus.put(ask.getString("pkg"), bonus.optInt(ask.getString("pkg")) + minutes);
            changed(policy);
            return;
        }
        throw new IllegalArgumentException("no request " + id);
    }

    /** The parents remove the device: its token then answers 410 "revoked" and the app wipes itself. */
    public static synchronized void revoke(String device) throws Exception {
        state(device).put("revoked", true);
    }

    private static void serve(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath();
            byte[] in = x.getRequestBody().readAllBytes();
            byte[] file = FILES.get(path);
            if (file != null && "GET".equals(x.getRequestMethod())) {
                send(x, 200, "application/octet-stream", file);
                return;
            }
            if (path.startsWith(DeskSite.PAGE) || path.startsWith(DeskSite.LOGIN)) {
                DeskSite.serve(x, path, in);
                return;
            }
            if (!path.startsWith(API + "/")) {
                reply(x, 404, error(null, "Nicht gefunden: " + path));
                return;
            }
            String body = new String(in, StandardCharsets.UTF_8).trim();
            String answer;
            int status;
            synchronized (GuardServer.class) {
                JSONObject[] out = {null};
                status = handle(x, path.substring(API.length()), body.isEmpty() ? new JSONObject() : new JSONObject(body), out);
                answer = out[0].toString();
            }
            send(x, status, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            try { reply(x, 500, error(null, "Serverfehler: " + e)); } catch (Exception ignored) {}
        } finally {
            x.close();
        }
    }

    /** One API request; out[0] gets the JSON answer, the result is the HTTP status. */
    private static int handle(HttpExchange x, String path, JSONObject body, JSONObject[] out) throws Exception {
        String method = x.getRequestMethod();
        if (path.equals("/pair") && method.equals("POST")) {
            String device = CODES.remove(body.optString("code"));
            if (device == null) {
                out[0] = error("code", "Dieser Code ist falsch oder abgelaufen. Bitte in der Übersicht einen neuen holen.");
                return 403;
            }
            JSONObject s = state(device);
            byte[] token = new byte[24];
            RANDOM.nextBytes(token);
            s.put("token", new java.math.BigInteger(1, token).toString(16)).put("revoked", false)
                    .put("model", body.optString("device"));
            out[0] = new JSONObject().put("token", s.getString("token")).put("rules", s.getJSONObject("policy"));
            return 200;
        }
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
        JSONObject s = null;
        for (JSONObject d : DEVICES.values()) if (!token.isEmpty() && token.equals(d.optString("token"))) s = d;
        if (s == null) {
            out[0] = error("unknown", "Dieses Gerät ist nicht gekoppelt.");
            return 401;
        }
        if (s.optBoolean("revoked")) {
            out[0] = error("revoked", "Dieses Gerät wurde aus der Familie entfernt. Die Daten darauf sind gelöscht.");
            return 410;
        }
        JSONObject policy = s.getJSONObject("policy");
        out[0] = new JSONObject().put("ok", true);
        if (path.startsWith("/companion/")) {
            JSONObject r = CompanionServer.handle(method, path, method.equals("GET") ? null : body, s);
            if (r == null) out[0] = error(null, "Nicht gefunden: " + path);
            else out[0] = r;
            return r == null ? 404 : 200;
        }
        for (String up : UPLOADS) if (path.equals(up) && method.equals("POST")) {
            if (!s.has(up)) s.put(up, new JSONArray());
            s.getJSONArray(up).put(body);
            return 200;
        }
        switch (method + " " + path) {
            case "GET /rules":
                out[0] = policy;
                return 200;
            case "GET /access":
                out[0] = new JSONObject().put("access", s.getJSONArray("access"));
                return 200;
            case "POST /consent": {
                String v = body.optString("consent");
                if (!v.equals("yes") && !v.equals("no")) {
                    out[0] = error("consent", "Die Zustimmung ist ungültig.");
                    return 400;
                }
                policy.getJSONObject("rules").put("consent", v);
                changed(policy);
                return 200;
            }
            case "POST /abuse":
                if (body.optString("text").trim().isEmpty()) {
                    out[0] = error("empty", "Bitte schreib zuerst, was passiert ist.");
                    return 400;
                }
                s.getJSONArray("abuse").put(new JSONObject().put("t", now())
                        .put("text", body.getString("text")).put("from", body.optString("from")));
                return 200;
            case "POST /exception": {
                String kind = body.optString("kind"), target = body.optString("target").trim();
                long u;
                switch (body.optString("duration")) {
                    case "hour": u = now() + 3600; break;
                    case "today": u = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond(); break;
                    case "forever": u = 0; break;
                    default: u = -1;
                }
                if (!(kind.equals("site") || kind.equals("app")) || target.isEmpty() || u < 0) {
                    out[0] = error("exception", "Diese Ausnahme ist ungültig.");
                    return 400;
                }
                JSONObject rules = policy.getJSONObject("rules");
                if (!rules.has("except")) rules.put("except", new JSONArray());
                rules.getJSONArray("except").put(new JSONObject().put("k", kind).put("v", target).put("u", u));
                changed(policy);
                out[0].put("u", u);
                return 200;
            }
            case "POST /ask": {
                String id = "a" + (++asks);
                s.getJSONObject("asks").put(id, new JSONObject().put("pkg", body.optString("pkg"))
                        .put("state", "open").put("t", now()));
                out[0] = new JSONObject().put("id", id);
                return 200;
            }
            default:
                JSONObject ask = path.startsWith("/ask/") ? s.getJSONObject("asks").optJSONObject(path.substring(5)) : null;
                if (ask != null && method.equals("GET")) {
                    out[0] = new JSONObject().put("state", ask.getString("state"));
                    return 200;
                }
        }
        out[0] = error(null, "Nicht gefunden: " + method + " " + path);
        return 404;
    }

    private static void changed(JSONObject policy) throws Exception { policy.put("ver", policy.optInt("ver") + 1); }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static JSONObject error(String code, String message) throws Exception {
        return new JSONObject().put("ok", false).put("code", code == null ? "error" : code).put("message", message);
    }

    private static void reply(HttpExchange x, int status, JSONObject answer) throws Exception {
        send(x, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange x, int status, String type, byte[] data) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = x.getResponseBody()) { out.write(data); }
    }
}
