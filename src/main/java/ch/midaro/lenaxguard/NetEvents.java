package ch.midaro.lenaxguard;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Die Netz-Ereignisse (sperren, warnen, Hinweis, trotzdem geoeffnet), neueste zuerst, in net-events.json. */
final class NetEvents {

    static final int MAX = 200;

    static final class Recent {
        String base, area, act;
        long t;
        /** to: wem gemeldet wird, leer = nie; sent: schon beim Server. */
        String to = "";
        boolean sent;
    }

    private static final List<Recent> LIST = new ArrayList<>();
    private static boolean loaded;

    /**
     * Reads the file once per process, before the first event is added; after that the memory is
     * the newer copy and the file only its backup.
     */
    static synchronized void load(File f) {
        if (loaded) return;
        loaded = true;
        try {
            JSONArray a = new JSONArray(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < a.length() && LIST.size() < MAX; i++) {
                JSONObject o = a.getJSONObject(i);
                Recent r = new Recent();
                r.base = o.optString("base");
                r.area = o.optString("area");
                r.act = o.optString("act");
                r.t = o.optLong("t");
                r.to = o.optString("to");
                r.sent = o.optBoolean("sent");
                LIST.add(r);
            }
        } catch (Exception ignore) {}
    }

    static synchronized void add(Recent r) {
        LIST.add(0, r);
        if (LIST.size() > MAX) LIST.remove(MAX);
    }

    /** Gibt es seit since schon dasselbe Ereignis fuer diese Seite? */
    static synchronized boolean seen(String base, String act, long since) {
        for (Recent r : LIST) {
            if (r.t < since) return false;
            if (r.base.equals(base) && r.act.equals(act)) return true;
        }
        return false;
    }

    /** Neueste zuerst. */
    static synchronized List<Recent> recent() {
        return new ArrayList<>(LIST);
    }

    static synchronized void save(File f) {
        JSONArray a = new JSONArray();
        try {
            for (Recent r : LIST)
                a.put(new JSONObject().put("base", r.base).put("area", r.area).put("act", r.act)
                        .put("t", r.t).put("to", r.to).put("sent", r.sent));
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(a.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignore) {}
    }

    static synchronized void clear() {
        LIST.clear();
        loaded = false;
    }
}
