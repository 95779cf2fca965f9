package ch.midaro.lenaxguard;

import java.util.HashMap;
import java.util.Map;

/** Die Regeln und ihre Auswertung als eine reine Funktion ohne Systemaufrufe. */
final class Policy {

    static final String ALL = "*";

    boolean bedOn;
    /**
     * Minutes of the day: 20:00 to 07:00 by default.
     */
    int bedFrom = 20 * 60, bedTo = 7 * 60;
    int dailyMax = 0;                                            // Minuten, 0 = ohne Grenze
    boolean lockSettings;                                        // Einstellungen gesperrt
    final Map<String, String> mode = new HashMap<>();            // app oder '*' -> always|block|limit
    final Map<String, Integer> limitMin = new HashMap<>();       // app oder '*' -> Minuten
    final Map<String, Integer> bonus = new HashMap<>();          // app oder '*' -> extra Minuten heute

    // Sperrdauer nach Fehlversuchen: 5 bis 60 Minuten.
    static long pinLockMs(int failedPinCount) {
        if (failedPinCount < 5) return 0;
        // 5 failures give 5 min, 8 give 40. From 9 on the shift stays at 4, giving 80, which is
        // capped to 60 min.
        long min = 5L << Math.min(failedPinCount - 5, 4);        // 5,10,20,40,60 Minuten
        return Math.min(min, 60L) * 60_000L;
    }

    boolean isRestrictive() {                                    // drosselt überhaupt etwas
        return dailyMax > 0 || bedOn || lockSettings
                || mode.containsValue("block") || mode.containsValue("limit");
    }

    boolean inBedtime(int minOfDay) {
        // Equal start and end mean no bedtime, not a whole day.
        if (!bedOn || bedFrom == bedTo) return false;
        // With 20:00–07:00, 1380 (23:00) and 419 (06:59) are inside, but 420 (07:00) is not.
        return bedFrom < bedTo ? (minOfDay >= bedFrom && minOfDay < bedTo)
                               : (minOfDay >= bedFrom || minOfDay < bedTo); // Mitternacht darüber
    }

    static final class Verdict {
        final boolean block;
        final String kind;       // block | limit | settings | bedtime | daily | ''
        final long leftMs;       // Zeit bis zur nächsten Grenze, Long.MAX_VALUE = unbegrenzt
        Verdict(boolean b, String k, long left) { block = b; kind = k; leftMs = left; }
        static Verdict ok(long left) { return new Verdict(false, "", left); }
    }

    /** Wertet die Grenzen in fester Reihenfolge aus. */
    Verdict check(String pkg, boolean isSettings, int minOfDay, long usedForPkg,
                  long totalToday, boolean packageExempt) {
        // Fixed order: exempt, settings, always, bedtime, block, app limit, daily limit. "always"
        // therefore ignores bedtime and the daily limit.
        if (packageExempt) return Verdict.ok(Long.MAX_VALUE);
        if (isSettings) {
            return lockSettings ? new Verdict(true, "settings", 0) : Verdict.ok(Long.MAX_VALUE);
        }
        String m = mode.get(pkg), own = m != null ? pkg : ALL;   // ohne eigenen Eintrag gilt '*'
        if (m == null) m = mode.get(ALL);
        if ("always".equals(m)) return Verdict.ok(Long.MAX_VALUE);   // schlägt die Schlafenszeit
        if (inBedtime(minOfDay)) return new Verdict(true, "bedtime", 0);
        // A blocked app with a bonus becomes a limit of just the bonus minutes.
        if ("block".equals(m) && bonus.getOrDefault(pkg, 0) <= 0) return new Verdict(true, "block", 0);

        long left = Long.MAX_VALUE;
        if ("limit".equals(m) || "block".equals(m)) {
            // A limited app without minutes gets 30; an app without its own entry takes those of '*'.
            int lim = "block".equals(m) ? 0 : limitMin.getOrDefault(own, 30);
            lim += bonus.getOrDefault(pkg, 0);                               // Bonus zählt auf App-Grenze
            // For example, a 30 min limit plus a 10 min bonus gives 40 min = 2,400,000 ms.
            long cap = lim * 60_000L;
            if (usedForPkg >= cap) return new Verdict(true, "block".equals(m) ? "block" : "limit", 0);
            left = cap - usedForPkg;
        }
        if (dailyMax > 0) {                                      // Bonus zählt auf Tagesgrenze
            // The daily bonus sits under "*". The result is whichever of the app and daily limits
            // ends first.
            long cap = (dailyMax + bonus.getOrDefault(ALL, 0)) * 60_000L;
            if (totalToday >= cap) return new Verdict(true, "daily", 0);
            left = Math.min(left, cap - totalToday);
        }
        return Verdict.ok(left);
    }

    static int hhmm(String s, int def) {
        try {
            String[] p = s.split(":");
            // "7:30" gives 450. A missing part or a non-number gives def.
            return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
        } catch (Exception e) { return def; }
    }
}
