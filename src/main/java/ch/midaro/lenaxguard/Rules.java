/*
 * Stores the policy JSON in the preferences from Sync.prefs and rebuilds a Policy for the current
 * moment from it on each call. The Policy combines per-app modes, time-limited app exceptions, a
 * daily maximum, bedtime, the lockSettings flag and same-day bonus entries. The PIN is checked
 * against a PBKDF2 hash inside that policy, and failed attempts are counted with a lockout whose
 * length Policy.pinLockMs decides. A correct PIN opens a 15-minute unlock window.
 */
package ch.midaro.lenaxguard;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.TimeZone;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lokale Cache-Kopie der Regeln plus die Regel-Auswertung für einen Zeitpunkt. */
final class Rules {

    /**
     * 15 * 60000 = 900000 ms.
     */
    static final long UNLOCK_MS = 15 * 60000L;

    /**
     * Writes the whole policy text, its "ver" field (0 when absent) and the time of storing.
     * apply() writes to disk later, but reads in this process already see the new values.
     */
    static void store(Context c, JSONObject policy) {
        prefs(c).edit().putString("rules", policy.toString())
                .putInt("rulesVer", policy.optInt("ver"))
                .putLong("rulesAt", System.currentTimeMillis()).apply();
    }

    /**
     * Missing or unparsable stored text yields an empty object, so callers never get an exception
     * and simply find no "rules".
     */
    static JSONObject raw(Context c) {
        try { return new JSONObject(prefs(c).getString("rules", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /** Die für jetzt gültige Regel-Auswertung. */
    static Policy policy(Context c) {
        Policy p = new Policy();
        JSONObject stored = raw(c);
        JSONObject rules = stored.optJSONObject("rules");
        // Without a "rules" object the Policy keeps all its own defaults, including an empty bonus
        // map.
        if (rules == null) return p;

        JSONObject apps = rules.optJSONObject("apps");
        if (apps != null) {
            for (Iterator<String> it = apps.keys(); it.hasNext(); ) {
                String pkg = it.next();
                JSONObject e = apps.optJSONObject(pkg);
                if (e == null) continue;
                // Entries that are not objects are skipped. "m" becomes "" when missing, and a
                // limit is recorded only when "min" is present, falling back to 30 if that value
                // is not a number.
                p.mode.put(pkg, e.optString("m"));
                if (e.has("min")) p.limitMin.put(pkg, e.optInt("min", 30));
            }
        }

        // Exceptions are applied after the app entries so they override them. A live "app"
        // exception forces mode "always" for the package in "v" and drops its limit.
        JSONArray ex = rules.optJSONArray("except");
        long now = System.currentTimeMillis();
        if (ex != null) for (int i = 0; i < ex.length(); i++) {
            JSONObject x = ex.optJSONObject(i);
            if (x == null || !"app".equals(x.optString("k"))) continue;
            // "u" holds seconds, e.g. u=100 gives 100000 ms. A value of 0, or none at all, means
            // the exception never expires; otherwise it counts only while still in the future.
            long until = x.optLong("u") * 1000L;
            if (until == 0 || until > now) {
                p.mode.put(x.optString("v"), "always");
                p.limitMin.remove(x.optString("v"));
            }
        }

        // dailyMax is 0 when absent. The bedtime fields keep Policy's defaults when there is no
        // "bedtime" object.
        p.dailyMax = rules.optInt("dailyMax", 0);
        JSONObject bed = rules.optJSONObject("bedtime");
        if (bed != null) {
            p.bedOn = bed.optBoolean("on");
            p.bedFrom = Policy.hhmm(bed.optString("from"), 20 * 60);
            p.bedTo   = Policy.hhmm(bed.optString("to"), 7 * 60);
        }
        p.lockSettings = rules.optBoolean("lockSettings");

        // "today" and "bonus" sit at the top level of the stored object, beside "rules". The bonus
        // map is used only when its day string equals today's in the device time zone, so an older
        // bonus is ignored without being deleted.
        String today = UsageMath.day(System.currentTimeMillis(), TimeZone.getDefault());
        if (today.equals(stored.optString("today"))) {
            JSONObject bonus = stored.optJSONObject("bonus");
            if (bonus != null) for (Iterator<String> it = bonus.keys(); it.hasNext(); ) {
                String pkg = it.next();
                p.bonus.put(pkg, bonus.optInt(pkg));
            }
        }
        return p;
    }

    static boolean hasPin(Context c) {
        JSONObject rules = raw(c).optJSONObject("rules");
        // A PIN counts as set as soon as "pin" is an object, before any of its fields are looked
        // at.
        return rules != null && rules.optJSONObject("pin") != null;
    }

    /** PBKDF2-Prüfung gegen pin.hash (hex, 160 Bit, standardmäßig 20000 Runden). */
    static boolean checkPin(Context c, String pin) {
        try {
            JSONObject rules = raw(c).optJSONObject("rules");
            JSONObject pinO = rules == null ? null : rules.optJSONObject("pin");
            if (pinO == null) return false;
            // The salt is the UTF-8 bytes of the stored string and rounds default to 20000. The
            // 160-bit key length gives 20 bytes.
            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(),
                    pinO.getString("salt").getBytes(StandardCharsets.UTF_8),
                    pinO.optInt("rounds", 20000), 160);
            byte[] h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            StringBuilder hex = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so "hash" must be 40 lowercase
            // characters. Any missing field or provider error lands in the catch and counts as a
            // wrong PIN.
            for (byte b : h) hex.append(String.format("%02x", b));
            return hex.toString().equals(pinO.getString("hash"));
        } catch (Exception e) { return false; }
    }

    /** PIN-Versuch auswerten: null = ok, sonst Fehlermeldung. Die Sperrdauer liefert Policy.pinLockMs(). */
    static String tryPin(Context c, String pin) {
        SharedPreferences p = prefs(c);
        long now = System.currentTimeMillis();
        long lockUntil = p.getLong("pinLockUntil", 0);
        // While locked, the PIN is neither checked nor counted. Remaining time is rounded up to
        // whole minutes, at least 1: 90 s left gives (90000 + 59999) / 60000 = 2.
        if (lockUntil > now) {
            long min = Math.max(1, (lockUntil - now + 59999) / 60000);
            return "Zu viele falsche Versuche. Wieder möglich in " + min + " Min.";
        }
        // A correct PIN clears both the failure count and the lock, then opens the unlock window.
        if (checkPin(c, pin)) {
            p.edit().putInt("pinFails", 0).remove("pinLockUntil").apply();
            unlock(c);
            return null;
        }
        // The count is not reset when a lock starts, so it keeps rising across lockouts until a
        // correct PIN. A lockMs of 0 or less stores 0 as the lock end.
        int fails = p.getInt("pinFails", 0) + 1;
        long lockMs = Policy.pinLockMs(fails);
        p.edit().putInt("pinFails", fails)
                .putLong("pinLockUntil", lockMs > 0 ? now + lockMs : 0).apply();
        if (lockMs > 0) return "Falsche PIN. Gesperrt für " + (lockMs / 60000) + " Min.";
        // Lock minutes above are truncated. Here the count runs down from 5: the third failure
        // without a lock shows 5 - 3 = 2 "Versuche".
        int left = 5 - fails;
        return "Falsche PIN. Noch " + left + (left == 1 ? " Versuch" : " Versuche") + " bis zur Sperre.";
    }

    /** Kurzzeit-Freigabe per PIN. */
    static void unlock(Context c) {
        // Each call restarts the window at now plus 900000 ms. unlocked() stays true until then,
        // and lock() ends the window at once.
        prefs(c).edit().putLong("unlockUntil", System.currentTimeMillis() + UNLOCK_MS).apply();
    }
    static void lock(Context c) { prefs(c).edit().remove("unlockUntil").apply(); }
    static boolean unlocked(Context c) {
        return prefs(c).getLong("unlockUntil", 0) > System.currentTimeMillis();
    }

    /** Einstellungs-, Installations- und Store-Pakete. */
    static boolean isSettings(String pkg) {
        // Exact package names, plus any name ending in ".packageinstaller".
        return pkg.equals("com.android.settings")
                || pkg.equals("com.samsung.android.settings")
                || pkg.endsWith(".packageinstaller")
                || pkg.equals("com.android.vending");
    }

    /**
     * Rules, Secret and Sync all read and write this one preference store.
     */
    static SharedPreferences prefs(Context c) { return Sync.prefs(c); }
}
