package ch.midaro.lenaxguard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Das Vokabular: für jede Absicht die Formulierungen, an denen sie erkannt
 * wird. Neue Texte werden angehaengt, nie ueberschrieben.
 */
public final class Vocabulary {

    /** Risikostufe einer Absicht; Unbekanntes gilt als H. */
    public enum Risk {
        H,
        M,
        K,
    }

    public static final class Intent {
        public final String id;
        public final Risk risk;
        public final String label;
        public final List<String> phrases = new ArrayList<>();

        Intent(String id, Risk risk, String label) {
            this.id = id;
            this.risk = risk;
            this.label = label;
        }
    }

    public final Map<String, Intent> intents = new LinkedHashMap<>();

    public static Vocabulary parse(String document) {
        Vocabulary v = new Vocabulary();
        v.merge(document);
        return v;
    }

    /** Haengt Formulierungen an; mehrfach angehaengt wirkt wie einmal. */
    public void merge(String document) {
        Intent current = null;
        for (String line : document.split("\r?\n")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("## ")) {
                String[] parts = line.substring(3).split("\\|");
                String id = parts[0].trim();
                Risk risk = parts.length > 1 ? parseRisk(parts[1].trim()) : Risk.H;
                String label = parts.length > 2 ? parts[2].trim() : id;
                current = intents.get(id);
                if (current == null) {
                    current = new Intent(id, risk, label);
                    intents.put(id, current);
                }
            } else if (!line.startsWith("#") && current != null) {
                for (String phrase : line.split(",")) {
                    phrase = TextMatch.fold(phrase);
                    if (!phrase.isEmpty() && !current.phrases.contains(phrase))
                        current.phrases.add(phrase);
                }
            }
        }
    }

    /**
     * Lernt eine Formulierung für eine Absicht.
     *
     * @return false, wenn es die Absicht nicht gibt, der Satz leer ist oder schon bekannt ist
     */
    public boolean learn(String intentId, String phrase) {
        Intent in = intents.get(intentId);
        phrase = TextMatch.fold(phrase);
        if (in == null || phrase.isEmpty() || in.phrases.contains(phrase)) return false;
        in.phrases.add(phrase);
        return true;
    }

    public int phraseCount() {
        int n = 0;
        for (Intent in : intents.values()) n += in.phrases.size();
        return n;
    }

    private static Risk parseRisk(String s) {
        try {
            return Risk.valueOf(s.toUpperCase());
        } catch (IllegalArgumentException e) {
            return Risk.H;
        }
    }
}
