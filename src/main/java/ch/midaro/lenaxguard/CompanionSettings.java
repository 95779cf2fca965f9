package ch.midaro.lenaxguard;

import android.content.Context;

import org.json.JSONObject;

/**
 * Companion settings from the account rules. A device-local override is read
 * but not applied.
 */
final class CompanionSettings {

    boolean on;                       // companion on/off
    CompanionBrain.Listen listen = CompanionBrain.Listen.WAKE_WORD;
    Precision precision = Precision.BALANCED;
    int windowSec;
    boolean voiceOnly;
    int maxVol = 100;

    /**
     * Without rules or a companion object all defaults stay: off, wake word, balanced, window 0,
     * maxVol 100.
     */
    static CompanionSettings load(Context ctx) {
        CompanionSettings s = new CompanionSettings();
        JSONObject rules = Rules.raw(ctx).optJSONObject("rules");
        JSONObject base = rules == null ? null : rules.optJSONObject("companion");
        if (base != null) s.apply(base);
        Sync.prefs(ctx).getString("companionLocal", null);
        return s;
    }

    private void apply(JSONObject j) {
        // Only keys present change a field; absent keys keep the current value.
        if (j.has("on")) on = j.optBoolean("on");
        // Any listen value other than "always" means WAKE_WORD.
        if (j.has("listen")) listen = "always".equals(j.optString("listen"))
                ? CompanionBrain.Listen.ALWAYS : CompanionBrain.Listen.WAKE_WORD;
        if (j.has("precision")) precision = Precision.of(j.optString("precision"));
        // Window is clamped to 0–3600 seconds; maxVol to 20–100, so 5 becomes 20.
        if (j.has("window")) windowSec = Math.max(0, Math.min(3600, j.optInt("window", 0)));
        if (j.has("voiceOnly")) voiceOnly = j.optBoolean("voiceOnly");
        if (j.has("maxVol")) maxVol = Math.max(20, Math.min(100, j.optInt("maxVol", 100)));
    }

    String listenLabel() {
        return listen == CompanionBrain.Listen.ALWAYS
                ? "immer hörbereit"
                : "einmal wecken mit «Metrux» oder Tipp, dann hört er zu";
    }

    static void setLocal(Context ctx, @SuppressWarnings("unused") JSONObject local) {}
}
