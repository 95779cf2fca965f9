package ch.midaro.lenaxguard;

import java.util.Random;

// PLACEHOLDER (issue 6)
final class Games {
    enum Type {
        ANIMALS, COUNT, DRUM, QUIZ, COLORS;
        String key = name().toLowerCase(), label = name(), icon = "";
    }
    static final class Round {
        Type type;
        String prompt, sound, praise;
        String[] options = new String[0], icons = new String[0];
        int right, dots, beats;
    }
    Games(Random r) {}
    Round animals() { return new Round(); }
    Round count() { return new Round(); }
    Round drum() { return new Round(); }
    Round quiz(String q, String[] a, int right) { return new Round(); }
    static Type pick(String t) { return null; }
    static int match(Round r, String t) { return -1; }
    static boolean drumOk(Round r, int taps) { return false; }
}
