package ch.midaro.lenaxguard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Die Verbindung zum Familien-Server (BuildConfig.API): Kopplung, Regeln, Meldungen und der
 * Abgleich, den SyncJob regelmässig startet. JSON hin und zurück, mit dem Geräteschlüssel.
 */
final class Sync {
    private Sync() {}

    /** Die eine SharedPreferences-Datei der App. */
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("lenaxguard", Context.MODE_PRIVATE); }
    static boolean paired(Context c) { return !Secret.token(c).isEmpty(); }

    /**
     * JSON-Anfrage an BuildConfig.API + path mit dem Geräteschlüssel. IOException ohne Verbindung
     * oder bei einer Ablehnung; ihre Meldung ist dann der deutsche Text des Servers.
     */
    static JSONObject call(Context c, String method, String path, JSONObject body) throws IOException {
        HttpURLConnection h = open(c, method, path, body);
        try {
            String text = new String(read(h.getInputStream()), StandardCharsets.UTF_8);
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (IOException e) {
            throw new IOException("Keine Verbindung zum Server.", e);
        } catch (Exception e) {
            throw new IOException("Ungültige Antwort vom Server.", e);
        } finally {
            h.disconnect();
        }
    }

    /** Lädt BuildConfig.API + path in die Datei; true, wenn sich die Datei geändert hat. */
    static boolean download(Context c, String path, File to) throws IOException {
        HttpURLConnection h = open(c, "GET", path, null);
        File part = new File(to.getPath() + ".part");
        try (InputStream in = h.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        } finally {
            h.disconnect();
        }
        // Gleicher Inhalt: die alte Datei bleibt, samt ihrem Zeitstempel.
        if (to.isFile() && Arrays.equals(Files.readAllBytes(part.toPath()),
                Files.readAllBytes(to.toPath()))) {
            part.delete();
            return false;
        }
        if (!part.renameTo(to)) throw new IOException("Datei nicht speicherbar: " + to.getName());
        return true;
    }

    /**
     * Öffnet die Anfrage und prüft die Antwort. Meldet der Server, dass das Gerät entfernt wurde
     * (HTTP 410, code "revoked"), wird alles auf dem Gerät gelöscht.
     */
    private static HttpURLConnection open(Context c, String method, String path, JSONObject body) throws IOException {
        HttpURLConnection h;
        int code;
        try {
            h = (HttpURLConnection) new URL(BuildConfig.API + path).openConnection();
            h.setConnectTimeout(15000);
            h.setReadTimeout(30000);
            h.setRequestMethod(method);
            h.setRequestProperty("Accept", "application/json");
            h.setRequestProperty("User-Agent", "LenaXGuard/" + BuildConfig.VERSION_NAME);
            String token = Secret.token(c);
            if (!token.isEmpty()) h.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                h.setDoOutput(true);
                h.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = h.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            code = h.getResponseCode();
        } catch (IOException e) {
            Log.w("LenaXGuard", "Server nicht erreichbar: " + path, e);
            throw new IOException("Keine Verbindung zum Server.", e);
        }
        if (code < 300) return h;
        JSONObject refusal;
        try (InputStream err = h.getErrorStream()) {
            refusal = new JSONObject(new String(read(err), StandardCharsets.UTF_8));
        } catch (Exception e) {
            refusal = new JSONObject();
        } finally {
            h.disconnect();
        }
        String msg = refusal.optString("message", "Der Server lehnt ab (HTTP " + code + ").");
        if (code == 410 && "revoked".equals(refusal.optString("code"))) Wipe.all(c, msg);
        throw new IOException(msg);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (in == null) return b.toByteArray();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    /** Die Meldung zu einem Fehler, zum Anzeigen. */
    private static String why(Exception e) {
        return e instanceof IOException ? e.getMessage() : "Ungültige Antwort vom Server.";
    }

    /** Koppelt mit dem Code der Eltern: null bei Erfolg, sonst die Meldung. */
    static String pair(Context c, String code) {
        try {
            JSONObject r = call(c, "POST", "/pair", new JSONObject()
                    .put("code", code.trim()).put("device", Build.MODEL));
            String token = r.getString("token");
            JSONObject rules = r.getJSONObject("rules");
            Secret.setToken(c, token);
            Rules.store(c, rules);
            GuardService.start(c);
            SyncJob.schedule(c);
            return null;
        } catch (Exception e) {
            return why(e);
        }
    }

    /** Ein ganzer Abgleich (was SyncJob ausführt): null bei Erfolg, sonst die Meldung. */
    static String sync(Context c) {
        if (!paired(c)) return "Nicht verbunden.";
        try {
            Rules.store(c, call(c, "GET", "/rules", null));
            Owner.apply(c);
            // Die App-Nutzung geht nur hoch, wo gemeldet werden darf.
            if (Collector.hasAccess(c) && NetRules.mayReport(c)) {
                Collector.Result u = Collector.collect(c, Collector.DAYS - 1);
                JSONObject buckets = new JSONObject();
                for (Map.Entry<String, long[]> e : u.buckets.entrySet())
                    buckets.put(e.getKey(), new JSONArray().put(e.getValue()[0]).put(e.getValue()[1]));
                call(c, "POST", "/usage", new JSONObject().put("from", u.from)
                        .put("buckets", buckets).put("labels", new JSONObject(u.labels)));
            }
            DnsStats.send(c);
            NetNotify.send(c);
            LabLog.send(c);
            ListStore.fetch(c);
            if (CompanionSettings.load(c).on) {
                Knowledge.syncDocs(c);
                Knowledge.syncCorrections(c);
                if (NetRules.mayReport(c)) Knowledge.uploadLog(c);
            }
            Updater.checkDaily(c);
            return null;
        } catch (Exception e) {
            return why(e);
        }
    }

    /** Das Kind bittet um mehr Zeit für eine App: die Nummer der Bitte, oder null ohne Verbindung. */
    static String askMore(Context c, String pkg) {
        try {
            return call(c, "POST", "/ask", new JSONObject().put("pkg", pkg)).getString("id");
        } catch (Exception e) {
            return null;
        }
    }

    /** Die Antwort der Eltern: "open", "yes" oder "no"; null ohne Verbindung. Bei "yes" kommen die neuen Regeln (Bonus). */
    static String asked(Context c, String id) {
        try {
            String state = call(c, "GET", "/ask/" + id, null).getString("state");
            if ("yes".equals(state)) Rules.store(c, call(c, "GET", "/rules", null));
            return state;
        } catch (Exception e) {
            return null;
        }
    }

    static JSONObject companion(Context c, String method, String path, JSONObject body) throws Exception { return call(c, method, path, body); }

    /** Zustimmung (Erwachsenen-Profil) geben oder zurückziehen; gilt sofort auch in den gespeicherten Regeln. */
    static String consent(Context c, boolean accept) {
        String value = accept ? "yes" : "no";
        try {
            call(c, "POST", "/consent", new JSONObject().put("consent", value));
            JSONObject stored = Rules.raw(c);
            JSONObject rules = stored.optJSONObject("rules");
            if (rules == null) stored.put("rules", rules = new JSONObject());
            rules.put("consent", value);
            Rules.store(c, stored);
            return null;
        } catch (Exception e) {
            return why(e);
        }
    }

    /** Wer hat was angesehen: die Liste des Servers, oder null ohne Verbindung. */
    static JSONArray access(Context c) {
        try {
            return call(c, "GET", "/access", null).optJSONArray("access");
        } catch (Exception e) {
            return null;
        }
    }

    static String abuse(Context c, String text, String from) {
        try {
            call(c, "POST", "/abuse", new JSONObject().put("text", text).put("from", from));
            return null;
        } catch (Exception e) {
            return why(e);
        }
    }

    /** Eine Ausnahme (kind "site" oder "app") für target, duration "hour", "today" oder "forever". */
    static String exception(Context c, String kind, String target, String duration) {
        try {
            call(c, "POST", "/exception", new JSONObject().put("kind", kind)
                    .put("target", target).put("duration", duration));
            return null;
        } catch (Exception e) {
            return why(e);
        }
    }
}
