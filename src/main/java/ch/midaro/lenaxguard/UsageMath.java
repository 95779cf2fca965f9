package ch.midaro.lenaxguard;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Aus der Folge von Vorder- und Hintergrund-Ereignissen werden Nutzungszeiten
 * je Stunde und Programm. Geht ein Programm in den Hintergrund und kommt es
 * binnen GAP_MS wieder nach vorn, läuft dieselbe Sitzung weiter. Eine Spanne
 * zählt höchstens MAX_MS; eine noch offene Spanne endet am Fensterende.
 *
 * Reine Rechnung ohne Android.
 */
final class UsageMath {
    static final long GAP_MS = 2000;
    static final long MAX_MS = 4 * 3_600_000L; // längste gezählte Spanne
    static final int FG = 1, BG = 2;

    /** type: 1=FG, 2=BG. */
    static final class Ev {
        final long t;
        final String pkg;
        final int type;
        Ev(long t, String pkg, int type) { this.t = t; this.pkg = pkg; this.type = type; }
    }

    /**
     * Schlüssel = Tag + "|" + Stunde + "|" + Programm, Feld = [ms, Starts].
     */
    @SuppressWarnings("ConstantConditions")
    static Map<String, long[]> buckets(List<Ev> evs, long from, long until,
                                       Set<String> allowed, TimeZone tz) {
        Map<String, long[]> out = new TreeMap<>();
        String pkg = null;
        long start = 0, lastBg = 0;
        String bgPkg = null;
        for (Ev e : evs) {
            if (e.type == FG) {
                if (bgPkg != null) {
                    if (bgPkg.equals(e.pkg) && e.t - lastBg <= GAP_MS) { bgPkg = null; continue; }
                    add(out, pkg, start, lastBg, from, until, allowed, tz);
                    pkg = null;
                    bgPkg = null;
                }
                if (pkg != null && !pkg.equals(e.pkg)) { // harter Wechsel – Lücke verpasst
                    add(out, pkg, start, e.t, from, until, allowed, tz);
                    pkg = null;
                }
                if (pkg == null) {
                    pkg = e.pkg;
                    start = e.t;
                    if (allowed.contains(pkg) && e.t >= from && e.t < until)
                        slot(out, e.t, pkg, tz)[1]++;
                }
            } else if (e.type == BG && pkg != null && pkg.equals(e.pkg)) {
                bgPkg = e.pkg;
                lastBg = e.t;
            }
        }
        if (pkg != null)
            add(out, pkg, start, bgPkg != null ? lastBg : until, from, until, allowed, tz);
        return out;
    }

    /** Die überwachten Programme im Fenster, Nutzung in Stunden geteilt. */
    private static void add(Map<String, long[]> out, String pkg, long a, long b,
                            long from, long until, Set<String> allowed, TimeZone tz) {
        if (pkg == null || !allowed.contains(pkg)) return;
        if (b - a > MAX_MS) b = a + MAX_MS;
        long to = Math.min(b, until);
        for (long t = Math.max(a, from); t < to; ) {
            Calendar c = Calendar.getInstance(tz);
            c.setTimeInMillis(t);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            c.add(Calendar.HOUR_OF_DAY, 1);
            long end = Math.min(to, c.getTimeInMillis());
            slot(out, t, pkg, tz)[0] += end - t;
            t = end;
        }
    }

    private static long[] slot(Map<String, long[]> out, long t, String pkg, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(t);
        String key = String.format(Locale.ROOT, "%04d-%02d-%02d|%02d|%s",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), pkg);
        long[] slot = out.get(key);
        if (slot == null) {
            slot = new long[2];
            out.put(key, slot);
        }
        return slot;
    }

    /** Tagesbeginn von until, um daysAgo Tage zurückgesetzt. */
    static long dayStart(long until, int daysAgo, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(until);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return c.getTimeInMillis();
    }

    /** Tagesschlüssel yyyy-mm-dd in der gegebenen Zone. */
    static String day(long t, TimeZone tz) {
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(t);
        return String.format(Locale.ROOT, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }
}
