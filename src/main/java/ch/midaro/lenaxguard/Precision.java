/*
 * Defines five fixed levels, each bundling a key, a German label, five threshold numbers and a
 * wake flag. From VAGUE to EXPLICIT each number rises or stays the same, and only EXPLICIT sets
 * needsWake. of() turns a stored key back into a level.
 */
package ch.midaro.lenaxguard;

/** Die fünf Rückfragniveaus mit ihren Schwellen. */
public enum Precision {
    VAGUE   ("vague",   "Vage",        0.15, 0.45, 0.52, 0.45, 0.00, false),
    LOOSE   ("loose",   "Locker",      0.40, 0.55, 0.62, 0.50, 0.03, false),
    BALANCED("balanced","Ausgeglichen",0.65, 0.68, 0.78, 0.60, 0.06, false), // Default
    STRICT  ("strict",  "Genau",       0.80, 0.80, 0.88, 0.70, 0.10, false),
    EXPLICIT("explicit","Ausdrücklich",0.90, 0.86, 0.92, 0.80, 0.12, true);

    public final String key;
    public final String label;
    public final double covWeight;
    public final double actH;
    public final double actM;
    public final double suggestM;
    public final double margin;
    public final boolean needsWake;

    Precision(String k, String l, double cw, double ah, double am, double sm, double mg, boolean ww) {
        key=k; label=l; covWeight=cw; actH=ah; actM=am; suggestM=sm; margin=mg; needsWake=ww;
    }

    /**
     * Matches either the key or the constant name, ignoring case only for the name. A null or
     * unknown key falls back to BALANCED.
     */
    public static Precision of(String key) {
        for (Precision p : values()) if (p.key.equals(key) || p.name().equalsIgnoreCase(key)) return p;
        return BALANCED;
    }
}
