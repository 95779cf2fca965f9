/*
 * Decides the desk lock: locked means paired, rules.desk.lock set and the current time at or past
 * the stored deskOpenUntil timestamp. unlock pushes that timestamp forward, and DeskActivity sets
 * and clears contentVisible.
 */
package ch.midaro.lenaxguard;

import android.content.Context;

import org.json.JSONObject;

/**
 * Tischmodus: Sperrregel und befristete Freigabe.
 * contentVisible merkt, ob der Tischmodus gerade sichtbar ist.
 */
final class Desk {
    private Desk() {}

    static volatile boolean contentVisible = false;
    static final long AWAY_MS = 3000L;

    static boolean lockRule(Context ctx) {
        JSONObject rules = Rules.raw(ctx).optJSONObject("rules");
        JSONObject desk = rules == null ? null : rules.optJSONObject("desk");
        return desk != null && desk.optBoolean("lock");
    }

    static long openUntil(Context ctx) {
        return Sync.prefs(ctx).getLong("deskOpenUntil", 0L);
    }

    static boolean locked(Context ctx) {
        return Sync.paired(ctx) && lockRule(ctx) && System.currentTimeMillis() >= openUntil(ctx);
    }

    /**
     * The long multiplier avoids int overflow; for example, 10 minutes stores now + 600000 ms.
     */
    static void unlock(Context ctx, int minutes) {
        Sync.prefs(ctx).edit()
                .putLong("deskOpenUntil", System.currentTimeMillis() + minutes * 60_000L)
                .apply();
    }
}
