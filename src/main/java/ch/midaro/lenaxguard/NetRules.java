package ch.midaro.lenaxguard;

import android.content.Context;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Die abgeleitete Netz-Sicht der Rohregeln: Filter, Meldewege und Kanal. */
final class NetRules {

    /** Die Familienregeln als JSON, oder null wenn es sie noch nicht gibt. */
    static JSONObject rules(Context c) {
        // optJSONObject gives null when the key is missing or not an object.
        return Rules.raw(c).optJSONObject("rules");
    }

    /** Das Netz-Stueck der Regeln. */
    static JSONObject net(Context c) {
        JSONObject r = rules(c);
        return r == null ? null : r.optJSONObject("net");
    }

    /** Soll der Netzfilter laufen? */
    static boolean on(Context c) {
        JSONObject n = net(c);
        return n != null && n.optBoolean("on", false);
    }

    /** Die Filterregeln aus den gespeicherten Rohdaten. */
    static NetPolicy policy(Context c) {
        NetPolicy p = new NetPolicy();
        // The shared maps are assigned before the early return, so every policy sees local
        // exceptions added later without being rebuilt.
        p.proceed = NetLocal.PROCEED;
        p.localExcept = NetLocal.EXCEPT;
        JSONObject n = net(c);
        if (n == null) return p;
        p.on = n.optBoolean("on", false);
        p.safe = n.optBoolean("safe", false);
        // Without a value YouTube stays unchanged here, unlike the "strict" field default used
        // when there is no net section.
        p.yt = n.optString("yt", "off");
        p.whitelistOnly = n.optBoolean("whitelistOnly", false);
        add(n.optJSONArray("allow"), p.allow);
        add(n.optJSONArray("block"), p.block);
        JSONObject mode = n.optJSONObject("mode");
        // Every area gets an entry. The newer format has a "mode" object. The older format has one
        // boolean per area, where true means "block".
        for (String a : NetPolicy.AREAS)
            p.mode.put(a, mode != null ? mode.optString(a, "off")
                    : (n.optBoolean(a, false) ? "block" : "off")); // aelter: an = sperren
        JSONArray ex = rules(c) == null ? null : rules(c).optJSONArray("except");
        if (ex != null) for (int i = 0; i < ex.length(); i++) {
            JSONObject e = ex.optJSONObject(i);
            // Only "site" exceptions apply to the network filter. Other kinds are skipped.
            if (e == null || !"site".equals(e.optString("k"))) continue;
            String host = Blocklist.parseLine(e.optString("v"));
            // "u" is in seconds and the map holds ms, so 1700000000 becomes 1700000000000. A
            // missing "u" gives 0, which means permanent.
            if (host != null) p.except.put(host, e.optLong("u") * 1000L);
        }
        return p;
    }

    /** Wohin Sperrmeldungen fuer einen Bereich gehen: {wie oft, an wen}. */
    static String[] report(Context c, String area) {
        JSONObject n = net(c);
        // A missing report section or area falls back to {"daily", "admin"}.
        JSONObject r = n != null && n.optJSONObject("report") != null
                ? n.optJSONObject("report").optJSONObject(area) : null;
        return new String[]{r != null ? r.optString("when", "daily") : "daily",
                r != null ? r.optString("to", "admin") : "admin"};
    }

    /** Der Kanal aus den Regeln, sonst green. */
    static String channel(Context c) {
        JSONObject r = rules(c);
        return r != null ? r.optString("channel", "green") : "green";
    }

    /** Ist ein Erwachsenenprofil eingestellt? */
    static boolean adult(Context c) {
        JSONObject r = rules(c);
        return r != null && "adult".equals(r.optString("profile"));
    }

    /** Die Einwilligung aus den Regeln, sonst leer. */
    static String consent(Context c) {
        JSONObject r = rules(c);
        return r != null ? r.optString("consent", "") : "";
    }

    /** Darf gemeldet werden? Bei einem Erwachsenenprofil nur mit gegebener Einwilligung. */
    static boolean mayReport(Context c) {
        // Without an adult profile, reporting is always allowed.
        return !adult(c) || "yes".equals(consent(c));
    }

    /** Anzeigename eines Bereichs. */
    static String areaLabel(String a) {
        switch (a) {
            case "ads": return "Werbung und Tracker";
            case "danger": return "Gefährliche Seiten";
            case "adult": return "Erwachseneninhalte";
            case "gambling": return "Glücksspiel";
            case "lookalike": return "Doppelgänger-Seite";
            case "custom": return "von den Eltern gesperrt";
            case "only": return "nicht auf der Liste der erlaubten Seiten";
            default: return a;
        }
    }

    /** Warum die Seite gesperrt ist, in einfachen Worten. */
    static String areaWhy(String a) {
        switch (a) {
            case "ads": return "Diese Adresse gehört zu Werbung oder Tracking.";
            case "danger": return "Diese Seite steht auf einer Liste für Betrug oder Phishing. "
                    + "Dort werden oft Passwörter oder Geld gestohlen.";
            case "adult": return "Diese Seite zeigt Inhalte nur für Erwachsene.";
            case "gambling": return "Auf dieser Seite geht es um Glücksspiel oder Wetten. "
                    + "Dabei kann man viel Geld verlieren.";
            case "lookalike": return "Diese Adresse sieht aus wie eine bekannte Seite, ist es aber nicht. "
                    + "So werden oft Passwörter gestohlen.";
            case "custom": return "Diese Seite haben die Eltern gesperrt.";
            case "only": return "Auf diesem Gerät gehen nur erlaubte Seiten.";
            default: return "";
        }
    }

    /** Die treffgenaue Begruendung, sofern noch bekannt (aktuell nur der Doppelgaenger). */
    static String areaWhy(String a, String d) {
        // The decision keeps only the area, so the lookalike check runs again on the domain.
        // Without a hit now, the general text is used.
        if ("lookalike".equals(a)) {
            Lookalike.Hit h = Lookalike.check(d);
            if (h != null) return Lookalike.why(h);
        }
        return areaWhy(a);
    }

    /** Ein Domain fuer Anzeigen: Punycode wird als Unicode gezeigt, roh dahinter zum Vergleichen. */
    static String shown(String d) {
        String u = Lookalike.unicode(d);
        // The raw form is shown too only when the Unicode form differs, so lookalike characters
        // can be compared.
        return u.equals(d) ? d : u + " (" + d + ")";
    }

    private static void add(JSONArray a, Set<String> out) {
        if (a == null) return;
        for (int i = 0; i < a.length(); i++) {
            // Entries that parseLine rejects come back as null and are skipped.
            String h = Blocklist.parseLine(a.optString(i));
            if (h != null) out.add(h);
        }
    }
}
