package ch.midaro.lenaxguard;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Macht aus Sperren, Warnen, Hinweisen und «Trotzdem öffnen» Ereignisse, zeigt dem Kind den Warnbildschirm und meldet sie. */
final class NetNotify {

    /** Dieselbe Seite mit derselben Aktion zaehlt innerhalb einer Minute nur einmal. */
    static final long QUIET_MS = 60000;

    static void event(Context c, String area, String base, String act) {
        long now = System.currentTimeMillis();
        NetEvents.load(file(c));
        if (!"proceed".equals(act) && NetEvents.seen(base, act, now - QUIET_MS)) return;
        String[] report = NetRules.report(c, area);
        NetEvents.Recent r = new NetEvents.Recent();
        r.base = base;
        r.area = area;
        r.act = act;
        r.t = now;
        // "off" or "never" keeps the event on the device; without consent nothing is reported.
        boolean up = !"off".equals(report[0]) && !"never".equals(report[0]) && NetRules.mayReport(c);
        r.to = up ? report[1] : "";
        NetEvents.add(r);
        // Werbung wird still gesperrt.
        if (("block".equals(act) || "warn".equals(act)) && !"ads".equals(area)) {
            try {
                c.startActivity(new Intent(c, WarnActivity.class).putExtra("base", base)
                        .putExtra("area", area).putExtra("act", act)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            } catch (Exception ignore) {}
        }
        if (up && ("now".equals(report[0]) || "instant".equals(report[0])) && Sync.paired(c)) {
            new Thread(() -> send(c), "net-events").start();
        }
    }

    static void save(Context c) {
        NetEvents.load(file(c));
        NetEvents.save(file(c));
    }

    static File file(Context c) { return new File(c.getFilesDir(), "net-events.json"); }

    /** Called by Sync.sync: uploads what is pending through Sync.call, where NetRules.mayReport allows. */
    static synchronized void send(Context c) {
        if (!NetRules.mayReport(c)) return;
        NetEvents.load(file(c));
        List<NetEvents.Recent> open = new ArrayList<>();
        JSONArray a = new JSONArray();
        try {
            for (NetEvents.Recent r : NetEvents.recent()) {
                if (r.sent || r.to.isEmpty()) continue;
                open.add(r);
                a.put(new JSONObject().put("base", r.base).put("area", r.area).put("act", r.act)
                        .put("t", r.t).put("to", r.to));
            }
            if (open.isEmpty()) return;
            Sync.call(c, "POST", "/net/events", new JSONObject().put("events", a).put("channel", NetRules.channel(c)));
        } catch (Exception e) {
            return;
        }
        synchronized (NetEvents.class) { for (NetEvents.Recent r : open) r.sent = true; }
        save(c);
    }
}
