/*
 * Holds the settings of a network filter and decides for each host name whether to let it through,
 * block it, warn, inform, or redirect it to a safe-search address. Callers fill the public fields
 * first and then call decide. decide normalises the host and runs a fixed chain of checks: the
 * basic hosts, then exceptions, parent blocks, whitelist-only mode and the danger list. After that
 * come the area lists with their modes and the lookalike check. safeTarget is consulted last, or
 * whenever a host is let through.
 */
package ch.midaro.lenaxguard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/** Netzfilter als reine Logik ohne Android. */
final class NetPolicy {

    /**
     * Result codes kept in Decision.what.
     */
    static final int ALLOW = 0, BLOCK = 1, SAFE = 2, WARN = 3, INFO = 4;
    /**
     * Area keys looked up in mode. "lookalike" is also ranked on its own in decide through
     * Lookalike.check.
     */
    static final String[] AREAS = {"ads", "danger", "adult", "gambling", "lookalike"};

    /** Stufe eines Gefahrenbereichs: 0 = aus, 1 = info, 2 = warn, 3 = block. */
    static int rank(String m) {
        // A missing mode maps to "", because a switch on a null String throws. Any unknown text
        // ranks 0, which means off.
        if (m == null) m = "";
        switch (m) {
            case "info": return 1;
            case "warn": return 2;
            case "block": return 3;
            default: return 0;
        }
    }

    /** Immer erlaubt. */
    static final String[] BASIC = {
            "guard-vendor.example", "vendor-short.example",
            "connectivitycheck.gstatic.com", "connectivitycheck.android.com",
            "clients3.google.com", "time.android.com", "pool.ntp.org",
    };

    boolean on;              // Netzfilter an
    boolean whitelistOnly;   // nur freigegebene Seiten, sonst keine
    boolean safe;            // sichere Suche erzwingen
    String yt = "strict";    // youtube: off | strict | moderate
    final Set<String> allow = new HashSet<>();   // freigegebene Domains
    final Set<String> block = new HashSet<>();   // von Eltern gesperrte Domains (Eltern-Regeln)
    Blocklist lists = new Blocklist();           // andere Blocklisten (gefaehrlich)
    final Map<String, Blocklist> areaLists = new LinkedHashMap<>(); // Gefahrenbereich -> Liste
    final Map<String, String> mode = new HashMap<>();   // ein jeder Bereich: aus | info | warn | block
    /**
     * Expiry is in epoch milliseconds and is compared against now in active.
     */
    final Map<String, Long> except = new HashMap<>();   // Ausnahmen der Eltern: Domain -> Ablauf (ms), 0 = dauerhaft
    // Lokale Ausnahmen, gehen den Sperren vor
    Map<String, Long> proceed = new ConcurrentHashMap<>();
    /**
     * Not final, so these maps can be replaced by shared ones. ConcurrentHashMap allows updates
     * while decide reads them.
     */
    Map<String, Long> localExcept = new ConcurrentHashMap<>();

    /** Was der Filter mit einer Domain macht: durchlassen, sperren, sichere Adresse nutzen, oder warnen. */
    static final class Decision {
        final int what;
        final String target;     // nur bei SAFE: wohin umgelenkt wird
        final String area;       // welcher Gefahrenbereich getroffen hat, sonst leer
        Decision(int what, String target) { this(what, target, ""); }
        Decision(int what, String target, String area) {
            this.what = what;
            this.target = target;
            this.area = area;
        }
    }

    private static final Pattern GOOGLE =
            Pattern.compile("^(www\\.)?google\\.[a-z]{2,3}(\\.[a-z]{2})?$");
    private static final Set<String> YOUTUBE = new HashSet<>();
    static {
        for (String h : new String[]{"www.youtube.com", "m.youtube.com", "youtubei.googleapis.com",
                "youtube.googleapis.com", "www.youtube-nocookie.com", "youtube.com", "music.youtube.com"})
            YOUTUBE.add(h);
    }

    /**
     * Lowercases and drops one trailing dot, so "Example.COM." becomes "example.com".
     */
    static String norm(String h) {
        h = h.toLowerCase(Locale.ROOT);
        return h.endsWith(".") ? h.substring(0, h.length() - 1) : h;
    }

    /**
     * Tries the host and then each parent suffix, so an entry also covers its subdomains:
     * "a.b.com" tries "a.b.com", then "b.com", then "com".
     */
    private static boolean inSet(Set<String> set, String host) {
        String h = host;
        while (true) {
            if (set.contains(h)) return true;
            int dot = h.indexOf('.');
            if (dot < 0) return false;
            h = h.substring(dot + 1);
        }
    }

    /** Gilt eine befristete Ausnahme noch (0 heisst dauerhaft)? */
    private static boolean active(Map<String, Long> map, String host, long now) {
        if (map.isEmpty()) return false;
        String h = host;
        while (true) {
            Long until = map.get(h);
            // Uses the same suffix walk as inSet. Expired entries are skipped but stay in the map.
            if (until != null && (until == 0L || until > now)) return true;
            int dot = h.indexOf('.');
            if (dot < 0) return false;
            h = h.substring(dot + 1);
        }
    }

    /**
     * The leading dot in the suffix test keeps "xpool.ntp.org" from matching "pool.ntp.org".
     */
    private static boolean basic(String host) {
        for (String b : BASIC)
            if (host.equals(b) || host.endsWith("." + b)) return true;
        return false;
    }

    Decision decide(String host) {
        return decide(host, System.currentTimeMillis());
    }

    /**
     * Order matters here: every kind of exception beats the parent blocks, the whitelist-only mode
     * and all lists. A host let through by an exception may still be sent to a safe-search
     * address.
     */
    Decision decide(String host, long now) {
        host = norm(host);
        if (!on || basic(host)) return new Decision(ALLOW, null);
        if (inSet(allow, host) || active(except, host, now)
                || active(localExcept, host, now) || active(proceed, host, now)) {
            String s = safeTarget(host);
            return s != null ? new Decision(SAFE, s) : new Decision(ALLOW, null);
        }
        // The area string tells the caller which rule applied: "custom", "only" or "danger".
        if (inSet(block, host)) return new Decision(BLOCK, null, "custom");
        if (whitelistOnly) return new Decision(BLOCK, null, "only");
        if (lists.contains(host)) return new Decision(BLOCK, null, "danger");
        // Gefahrenbereiche: die hoechste treffende Stufe gilt
        int worst = 0;
        String area = null;
        for (Map.Entry<String, Blocklist> e : areaLists.entrySet()) {
            // worst keeps the highest matching rank. A list is searched only when its rank could
            // raise worst, and the loop stops at 3. Example: ads on warn and adult on block both
            // match, so the result is BLOCK with area "adult".
            int r = rank(mode.get(e.getKey()));
            if (r > worst && e.getValue().contains(host)) {
                worst = r; area = e.getKey();
                if (r == 3) break;
            }
        }
        int lr = rank(mode.get("lookalike"));
        // The lookalike check only runs if its rank would beat the current worst.
        if (lr > worst && Lookalike.check(host) != null) { worst = lr; area = "lookalike"; }
        if (worst == 3) return new Decision(BLOCK, null, area);
        if (worst == 2) return new Decision(WARN, null, area);
        // Info level still lets the host through but prefers a safe-search redirect when one
        // exists.
        if (worst == 1) { String s = safeTarget(host); return new Decision(s != null ? SAFE : INFO, s, area); }
        String s = safeTarget(host); // sichere Suche
        return s != null ? new Decision(SAFE, s) : new Decision(ALLOW, null);
    }

    String safeTarget(String host) {
        if (!yt.equals("off") && YOUTUBE.contains(host))
            return yt.equals("moderate") ? "restrictmoderate.youtube.com" : "restrict.youtube.com";
        if (!safe) return null;
        if (GOOGLE.matcher(host).matches()) return "forcesafesearch.google.com";
        if (host.equals("www.bing.com") || host.equals("bing.com")) return "strict.bing.com";
        if (host.equals("duckduckgo.com") || host.equals("www.duckduckgo.com"))
            return "safe.duckduckgo.com";
        return null;
    }

    /**
     * Counts only the danger list and the area lists, not the allow or block sets.
     */
    int size() {
        int n = lists.size();
        for (Blocklist bl : areaLists.values()) n += bl.size();
        return n;
    }
}
