package ch.midaro.lenaxguard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stimmabdruck: der Mittelwert mehrerer Merkmalsvektoren. Neue Proben werden
 * per Kosinus-Ähnlichkeit damit verglichen.
 */
public final class VoicePrint {

    /** Mittelwert aller Proben. */
    private double[] mean;
    private final List<double[]> samples = new ArrayList<>();

    public int size() { return samples.size(); }
    /** Ab drei Proben wird verglichen. */
    public boolean ready() { return samples.size() >= 3; }

    public void add(double[] s) {
        if (s == null || s.length == 0) return;
        samples.add(s.clone());
        mean = new double[s.length];
        for (double[] x : samples)
            for (int i = 0; i < mean.length && i < x.length; i++) mean[i] += x[i] / samples.size();
    }

    /** Cosinus-Aehnlichkeit; 0 bei fehlenden oder leeren Vektoren. */
    public static double cosine(double[] a, double[] b) {
        if (a == null || b == null) return 0;
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i];
        }
        return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
    }

    /** Aehnlichkeit zum Mittelwert; -1, solange der Abdruck nicht bereit ist. */
    public double similarity(double[] sample) {
        return ready() ? cosine(mean, sample) : -1;
    }

    /** Mindestaehnlichkeit je Genauigkeit; strenger heisst hoeher. */
    public static double threshold(Precision p) {
        switch (p) {
            case VAGUE: return 0.40;
            case LOOSE: return 0.45;
            case STRICT: return 0.56;
            case EXPLICIT: return 0.60;
            default: return 0.50;
        }
    }

    /**
     * Ohne fertigen Abdruck oder ohne Probe wird angenommen, sonst ab der
     * Schwelle der gewählten Genauigkeit.
     */
    public boolean accepts(double[] spectrum, Precision p) {
        return !ready() || spectrum == null || similarity(spectrum) >= threshold(p);
    }

    // Eine Vektorzeile je Probe, Werte mit Komma.
    public String serialize() {
        StringBuilder b = new StringBuilder();
        for (double[] s : samples) {
            for (int i = 0; i < s.length; i++) b.append(i > 0 ? "," : "").append(String.format(Locale.ROOT, "%.5f", s[i]));
            b.append('\n');
        }
        return b.toString();
    }

    /** Zeilen mit weniger als 8 Werten oder ungueltigen Zahlen werden uebersprungen. */
    public static VoicePrint parse(String text) {
        VoicePrint vp = new VoicePrint();
        if (text == null) return vp;
        for (String line : text.split("\n")) {
            String[] part = line.trim().split(",");
            if (part.length < 8) continue;
            double[] parsed = new double[part.length];
            boolean valid = true;
            for (int i = 0; i < parsed.length; i++) {
                try { parsed[i] = Double.parseDouble(part[i]); }
                catch (NumberFormatException e) { valid = false; break; }
            }
            if (valid) vp.add(parsed);
        }
        return vp;
    }
}
