package ch.midaro.lenaxguard;

import java.util.List;
import java.util.Random;

/** Die Spiele des Begleiters: Runden, die GameView zeichnet, und was im Gesagten erkannt wird. */
final class Games {

    enum Type {
        ANIMALS("animals", "Tiere", "🐮"),
        COUNT("count", "Zählen", "🔢"),
        DRUM("drum", "Trommeln", "🥁"),
        QUIZ("quiz", "Rätsel", "❓"),
        COLORS("colors", "Farben", "🎨");

        final String key, label, icon;

        Type(String key, String label, String icon) {
            this.key = key;
            this.label = label;
            this.icon = icon;
        }
    }

    /** Eine Runde: Frage, zwei Antworten (Trommeln hat keine) und der richtige Index. */
    static final class Round {
        final Type type;
        final String prompt, sound, praise;
        final String[] options, icons;
        final int right, dots, beats;

        Round(Type type, String prompt, String[] options, String[] icons, int right, int dots,
              int beats, String sound, String praise) {
            this.type = type; this.prompt = prompt; this.options = options; this.icons = icons;
            this.right = right; this.dots = dots; this.beats = beats; this.sound = sound; this.praise = praise;
        }
    }

    /** Tiere: Tondatei companion/sounds/<name>.mp3, Name, Bild. */
    static final String[][] ANIMALS = {
            {"kuh", "Kuh", "🐮"}, {"hund", "Hund", "🐶"}, {"katze", "Katze", "🐱"},
            {"ente", "Ente", "🦆"}, {"schaf", "Schaf", "🐑"}, {"pferd", "Pferd", "🐴"}};
    private static final String[] NUMBERS = {"null", "eins", "zwei", "drei", "vier", "fünf", "sechs",
            "sieben", "acht", "neun", "zehn"};
    /** Eigene Rätsel, wenn der Server keines liefert: Frage, zwei Antworten, richtiger Index. */
    private static final String[][] QUIZ = {
            {"Wer ist grösser?", "Elefant", "Maus", "0"},
            {"Was ist kalt?", "Feuer", "Schnee", "1"},
            {"Wer kann fliegen?", "Vogel", "Fisch", "0"},
            {"Wann ist es dunkel?", "Mittag", "Nacht", "1"}};
    /** Woran ein Spiel im Gesagten erkannt wird, in der Reihenfolge von Type. */
    private static final String[][] NAMES = {
            {"tiere", "tier", "tierspiel"}, {"zählen", "zählspiel", "punkte"},
            {"trommeln", "trommel", "trommelspiel"}, {"rätsel", "raten", "quiz"},
            {"farben", "farbe", "malen"}};

    private final Random rnd;

    Games(Random rnd) { this.rnd = rnd; }

    Round animals() {
        int a = rnd.nextInt(ANIMALS.length), b = (a + 1 + rnd.nextInt(ANIMALS.length - 1)) % ANIMALS.length;
        int right = rnd.nextInt(2);
        String[][] two = right == 0 ? new String[][]{ANIMALS[a], ANIMALS[b]} : new String[][]{ANIMALS[b], ANIMALS[a]};
        return new Round(Type.ANIMALS, "Welches Tier macht dieses Geräusch?",
                new String[]{two[0][1], two[1][1]}, new String[]{two[0][2], two[1][2]}, right, 0, 0,
                ANIMALS[a][0], "Richtig, das war " + ANIMALS[a][1] + "!");
    }

    Round count() {
        int n = 1 + rnd.nextInt(6);
        // The other number lies one or two away and stays between 1 and 8.
        int other = n + (rnd.nextBoolean() ? 1 : -1) * (1 + rnd.nextInt(2));
        if (other < 1) other = n + 2;
        int right = rnd.nextInt(2);
        String[] opt = right == 0 ? new String[]{"" + n, "" + other} : new String[]{"" + other, "" + n};
        return new Round(Type.COUNT, "Wie viele Punkte siehst du?", opt, new String[]{"", ""}, right, n, 0,
                null, "Genau, " + NUMBERS[n] + "!");
    }

    Round drum() {
        return new Round(Type.DRUM, "Hör gut zu und trommle nach!", new String[0], new String[0], -1, 0,
                2 + rnd.nextInt(3), null, "Super getrommelt!");
    }

    /** Ein Rätsel vom Server; ohne gültiges eines aus der eigenen Liste. */
    Round quiz(String q, String[] a, int right) {
        if (q == null || q.isEmpty() || a == null || a.length != 2 || right < 0 || right > 1) {
            String[] own = QUIZ[rnd.nextInt(QUIZ.length)];
            q = own[0];
            a = new String[]{own[1], own[2]};
            right = Integer.parseInt(own[3]);
        }
        return new Round(Type.QUIZ, q, a, new String[]{"", ""}, right, 0, 0, null, "Richtig, " + a[right] + "!");
    }

    /** Das im Gesagten genannte Spiel oder null. */
    static Type pick(String t) {
        for (String w : TextMatch.tokens(TextMatch.fold(t))) {
            for (int i = 0; i < NAMES.length; i++) {
                for (String n : NAMES[i]) {
                    if (TextMatch.similarity(w, TextMatch.fold(n)) >= 0.85) return Type.values()[i];
                }
            }
        }
        return null;
    }

    /** Die im Gesagten genannte Antwort; -1, wenn keine oder beide genannt sind. */
    static int match(Round r, String t) {
        List<String> heard = TextMatch.tokens(TextMatch.fold(t));
        int hit = -1;
        for (int i = 0; i < r.options.length; i++) {
            String o = r.options[i];
            // Numbers are said as words: "3" is heard as "drei".
            if (o.matches("\\d+") && Integer.parseInt(o) < NUMBERS.length) o = NUMBERS[Integer.parseInt(o)];
            if (named(TextMatch.tokens(TextMatch.fold(o)), heard) || heard.contains(r.options[i])) {
                if (hit >= 0) return -1;
                hit = i;
            }
        }
        return hit;
    }

    /** Every word of the answer is in what was said, allowing small slips. */
    private static boolean named(List<String> words, List<String> heard) {
        if (words.isEmpty()) return false;
        for (String w : words) {
            boolean found = false;
            for (String h : heard) if (TextMatch.similarity(w, h) >= 0.8) { found = true; break; }
            if (!found) return false;
        }
        return true;
    }

    /** Die Tipps passen, wenn genau so oft getrommelt wurde wie vorgespielt. */
    static boolean drumOk(Round r, int taps) {
        return taps == r.beats;
    }
}
