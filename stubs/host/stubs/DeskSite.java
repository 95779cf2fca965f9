// Stands in for the desk web app (www.desk.example/ai/lenax-guard/, the page stubs/desk/index.html) and
// its sign-in service (/ai/tb-login/v1/: Google start and the session from code and PKCE verifier).
// Codes and sessions are kept in memory; Google itself is left out, the start returns a code at once.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class DeskSite {
    static final String PAGE = "/ai/lenax-guard/", LOGIN = "/ai/tb-login/v1/";
    /** Code → challenge, until the code's first use. */
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();
    private static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();
    private static final SecureRandom RANDOM = new SecureRandom();

    private DeskSite() {}

    static void serve(HttpExchange x, String path, byte[] in) throws Exception {
        String method = x.getRequestMethod();
        if (path.equals(PAGE) && method.equals("GET")) {
            String cookie = String.valueOf(x.getRequestHeaders().getFirst("Cookie"));
            boolean signedIn = false;
            for (String c : cookie.split(";\\s*")) signedIn |= c.startsWith("lgdesk=") && SESSIONS.contains(c.substring(7));
            String drop = signedIn ? "signed-out" : "signed-in";
            String page = Files.readString(Path.of("stubs/desk/index.html"))
                    .replaceAll("(?s)<!--" + drop + "-->.*?<!--/" + drop + "-->", "");
            text(x, 200, "text/html", page);
        } else if (path.equals(LOGIN + "google/start") && method.equals("GET")) {
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            if (q.getOrDefault("sso_state", "").isEmpty() || q.getOrDefault("sso_challenge", "").isEmpty()) {
                text(x, 400, "text/plain", "Anmeldung ungültig: sso_state und sso_challenge fehlen.");
                return;
            }
            String code = random();
            CODES.put(code, q.get("sso_challenge"));
            x.getResponseHeaders().set("Location", "lenaxguard://auth?code=" + code
                    + "&state=" + URLEncoder.encode(q.get("sso_state"), StandardCharsets.UTF_8));
            x.sendResponseHeaders(302, -1);
        } else if (path.equals(LOGIN + "sso/session") && method.equals("POST")) {
            Map<String, String> f = form(new String(in, StandardCharsets.UTF_8));
            String challenge = CODES.remove(f.getOrDefault("code", ""));
            byte[] sha = MessageDigest.getInstance("SHA-256")
                    .digest(f.getOrDefault("code_verifier", "").getBytes(StandardCharsets.US_ASCII));
            if (challenge == null || f.get("return") == null
                    || !challenge.equals(Base64.getUrlEncoder().withoutPadding().encodeToString(sha))) {
                text(x, 403, "text/plain", "Anmeldung abgelehnt: Der Code ist falsch, abgelaufen oder schon benutzt.");
                return;
            }
            String session = random();
            SESSIONS.add(session);
            x.getResponseHeaders().set("Set-Cookie", "lgdesk=" + session + "; Path=/; Secure; HttpOnly");
            x.getResponseHeaders().set("Location", f.get("return"));
            x.sendResponseHeaders(302, -1);
        } else {
            text(x, 404, "text/plain", "Nicht gefunden: " + method + " " + path);
        }
    }

    private static String random() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Query or form body a=1&b=2 as a map. */
    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String p : s.split("&")) {
            int e = p.indexOf('=');
            if (e > 0) m.put(URLDecoder.decode(p.substring(0, e), StandardCharsets.UTF_8),
                    URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void text(HttpExchange x, int status, String type, String s) throws Exception {
        GuardServer.send(x, status, type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }
}
