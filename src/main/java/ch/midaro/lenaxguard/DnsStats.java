package ch.midaro.lenaxguard;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/** Anfragen und Sperren je Basis-Domain seit dem letzten Senden, in dns-stats.json. */
final class DnsStats {

    /** base -> {Anfragen, gesperrt} */
    private static final Map<String, int[]> COUNTS = new HashMap<>();
    private static boolean loaded;

    static synchronized void count(String base, boolean blocked) {
        int[] n = COUNTS.get(base);
        if (n == null) COUNTS.put(base, n = new int[2]);
        n[0]++;
        if (blocked) n[1]++;
    }

    static synchronized void save(Context c) {
        load(c);
        JSONObject o = json(COUNTS);
        try (FileOutputStream out = new FileOutputStream(file(c))) {
            out.write(o.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignore) {}
    }

    static synchronized void clear() {
        COUNTS.clear();
        loaded = false;
    }

    /** Called by Sync.sync: uploads what is pending through Sync.call, where NetRules.mayReport allows. */
    static void send(Context c) {
        Map<String, int[]> sent = new HashMap<>();
        synchronized (DnsStats.class) {
            load(c);
            for (Map.Entry<String, int[]> e : COUNTS.entrySet()) sent.put(e.getKey(), e.getValue().clone());
        }
        if (sent.isEmpty() || !NetRules.mayReport(c)) return;
        try {
            // The filter's figures go along, as the main screen shows them.
            Sync.call(c, "POST", "/net/stats", new JSONObject().put("stats", json(sent)).put("filter", new JSONObject()
                    .put("running", FilterVpn.running).put("entries", FilterVpn.entries).put("avgMs", FilterVpn.avgMs)
                    .put("dotPct", FilterVpn.dotPct).put("alwaysOn", FilterVpn.alwaysOn).put("lockdown", FilterVpn.lockdown)));
        } catch (Exception e) {
            return;
        }
        // Counts added while sending stay for the next time.
        synchronized (DnsStats.class) {
            for (Iterator<Map.Entry<String, int[]>> it = COUNTS.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, int[]> e = it.next();
                int[] s = sent.get(e.getKey());
                if (s == null) continue;
                e.getValue()[0] -= s[0];
                e.getValue()[1] -= s[1];
                if (e.getValue()[0] <= 0) it.remove();
            }
            save(c);
        }
    }

    static File file(Context c) { return new File(c.getFilesDir(), "dns-stats.json"); }

    /** Adds the saved counts of an earlier run once, before the memory is written over them. */
    private static void load(Context c) {
        if (loaded) return;
        loaded = true;
        try {
            JSONObject o = new JSONObject(new String(Files.readAllBytes(file(c).toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String base = it.next();
                JSONObject n = o.getJSONObject(base);
                int[] have = COUNTS.get(base);
                if (have == null) COUNTS.put(base, have = new int[2]);
                have[0] += n.optInt("q");
                have[1] += n.optInt("b");
            }
        } catch (Exception ignore) {}
    }

    private static JSONObject json(Map<String, int[]> counts) {
        JSONObject o = new JSONObject();
        try {
            for (Map.Entry<String, int[]> e : counts.entrySet())
                o.put(e.getKey(), new JSONObject().put("q", e.getValue()[0]).put("b", e.getValue()[1]));
        } catch (Exception ignore) {}
        return o;
    }
}
