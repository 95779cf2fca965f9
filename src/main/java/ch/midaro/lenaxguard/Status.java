/*
 * Reads the pairing state and the GuardService status text, picks one of the status colors, and
 * derives the icon, text color and label from that color.
 */
package ch.midaro.lenaxguard;

import android.content.Context;

/** Eine Quelle für den Schutzstatus: Farbe, Markierung und Beschriftung. */
final class Status {

    static final int OK      = 0xFF19C37D;   // Regeln wirken
    static final int OBSERVE = 0xFF3E8EF7;   // Beobachten
    static final int WARN    = 0xFFF5A524;   // Hinweis
    static final int OFF     = 0xFFE5484D;   // Schutz aus
    static final int OFFLINE = 0xFF8A94A0;   // nicht gekoppelt

    static int color(Context c) {
        // Checks run in order: unpaired comes first, then "aus" at the start or "Netzfilter aus"
        // anywhere means OFF, then "keine App-Regeln" or "startet" means WARN, and anything else
        // is OK.
        if (!Sync.paired(c)) return OFFLINE;
        String s = GuardService.state(c);
        if (s.startsWith("aus") || s.contains("Netzfilter aus")) return OFF;
        if (s.contains("keine App-Regeln") || s.contains("startet")) return WARN;
        return OK;
    }

    /**
     * Each call evaluates color() again, so separate calls can disagree if the state changes in
     * between.
     */
    static int mark(Context c) {
        int col = color(c);
        return col == OFFLINE ? R.drawable.ic_mark_offline
             : col == OFF ? R.drawable.ic_mark_off
             : col == WARN ? R.drawable.ic_mark_warn
             : R.drawable.ic_mark_ok;
    }

    static int textColor(Context c) {
        int col = color(c);
        return col == OFFLINE ? 0xFF5D6875
             : col == OFF ? 0xFFC02B31
             : col == WARN ? 0xFF8A5200
             : col == OBSERVE ? 0xFF2B6FD0
             : 0xFF128A59;
    }

    static String label(Context c) {
        int col = color(c);
        return col == OFFLINE ? "Nicht verbunden"
             : col == OFF ? "Schutz aus"
             : col == WARN ? "Hinweis" : "Geschützt";
    }
}
