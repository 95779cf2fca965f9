package ch.midaro.lenaxguard;

import android.app.admin.ConnectEvent;
import android.app.admin.DnsEvent;
import android.app.admin.NetworkEvent;
import android.content.Context;

import java.io.File;
import java.net.InetAddress;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Das Labor: solange die Regeln es einschalten ({"lab": {"on": true, "netlog": true}}), wird jede DNS-Entscheidung protokolliert. */
final class Lab {

    private static String seen;
    private static JSONObject lab = new JSONObject();

    /** Das Labor-Stueck der Regeln; neu gelesen nur, wenn sich die gespeicherten Regeln geaendert haben. */
    private static synchronized JSONObject lab(Context c) {
        String raw = Sync.prefs(c).getString("rules", "");
        if (!raw.equals(seen)) {
            JSONObject r = NetRules.rules(c);
            JSONObject l = r == null ? null : r.optJSONObject("lab");
            // Without the right to report, the lab stays off.
            lab = l == null || !NetRules.mayReport(c) ? new JSONObject() : l;
            seen = raw;
        }
        return lab;
    }

    static boolean on(Context c) {
        return lab(c).optBoolean("on", false);
    }

    /** Eine DNS-Entscheidung des Filters: ok, info, safe, warn oder block. */
    static void dns(Context c, DnsPacket p, String what) {
        if (!on(c)) return;
        try {
            LabLog.add(new JSONObject().put("t", System.currentTimeMillis()).put("k", "dns")
                    .put("name", p.name).put("qtype", p.qtype).put("what", what));
        } catch (Exception ignore) {}
    }

    static File file(Context c) { return new File(c.getFilesDir(), "lab-queue.jsonl"); }

    /** Der Schalter fuer Androids Netzwerk-Protokoll, den Owner setzt. */
    static boolean networkLogWanted(Context c) {
        return on(c) && lab(c).optBoolean("netlog", false);
    }

    /** Die Netzwerk-Protokolle, die Android dem Geraeteverwalter liefert, ins Labor. */
    static void networkLogs(Context c, List<NetworkEvent> events) {
        if (!on(c) || events == null) return;
        for (NetworkEvent e : events) {
            try {
                JSONObject o = new JSONObject().put("t", e.getTimestamp()).put("pkg", e.getPackageName());
                if (e instanceof DnsEvent) {
                    JSONArray ips = new JSONArray();
                    for (InetAddress a : ((DnsEvent) e).getInetAddresses()) ips.put(a.getHostAddress());
                    o.put("k", "netdns").put("name", ((DnsEvent) e).getHostname()).put("ips", ips);
                } else if (e instanceof ConnectEvent) {
                    o.put("k", "connect").put("ip", ((ConnectEvent) e).getInetAddress().getHostAddress())
                            .put("port", ((ConnectEvent) e).getPort());
                } else continue;
                LabLog.add(o);
            } catch (Exception ignore) {}
        }
        LabLog.save(file(c));
    }
}
