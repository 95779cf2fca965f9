package ch.midaro.lenaxguard;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Die Sperrlisten der eingeschalteten Bereiche, als Dateien vom Server (lists/<Bereich>.txt). */
final class ListStore {

    /** Listenstempel; Wipe behaelt ihn, damit die Listen nach dem Loeschen nicht als neu gelten. */
    static long stamp(Context c) {
        return Sync.prefs(c).getLong("listsStamp", 0);
    }

    /** Benennt die Auswahl: jeder eingeschaltete Bereich, "!" wenn seine Liste sperrt (danger in lists). */
    static String key(Context c) {
        NetPolicy p = NetRules.policy(c);
        StringBuilder k = new StringBuilder();
        for (String area : areas(p)) k.append(area).append(strict(p, area) ? "!," : ",");
        return k.toString();
    }

    /** Gefaehrliche Seiten im Sperrmodus kommen in lists, alle anderen Bereiche in areaLists. */
    static void load(Context c, NetPolicy p) {
        for (String area : areas(p)) {
            File f = file(c, area);
            if (!f.exists()) continue;
            try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
                Blocklist b = Blocklist.build(Collections.singletonList(r));
                if (strict(p, area)) p.lists = b;
                else p.areaLists.put(area, b);
            } catch (Exception ignore) {}
        }
    }

    /** Called by Sync.sync: downloads the lists of the switched-on areas through Sync.download. */
    static void fetch(Context c) {
        // Lists are fetched only while the filter is on.
        if (!NetRules.on(c)) return;
        boolean changed = false;
        for (String area : areas(NetRules.policy(c))) {
            File f = file(c, area);
            f.getParentFile().mkdirs();
            try {
                if (Sync.download(c, "/lists/" + area, f)) changed = true;
            } catch (Exception ignore) {}
        }
        if (changed) Sync.prefs(c).edit().putLong("listsStamp", System.currentTimeMillis()).apply();
    }

    static File file(Context c, String area) {
        return new File(new File(c.getFilesDir(), "lists"), area + ".txt");
    }

    /** Die Bereiche mit einer Liste, die nicht aus sind (Doppelgaenger prueft ohne Liste). */
    private static List<String> areas(NetPolicy p) {
        List<String> out = new ArrayList<>();
        for (String a : NetPolicy.AREAS)
            if (!"lookalike".equals(a) && NetPolicy.rank(p.mode.get(a)) > 0) out.add(a);
        return out;
    }

    private static boolean strict(NetPolicy p, String area) {
        return "danger".equals(area) && NetPolicy.rank(p.mode.get(area)) == 3;
    }
}
