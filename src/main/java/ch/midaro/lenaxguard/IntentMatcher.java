package ch.midaro.lenaxguard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Intent matching core.
 *
 * <p>A dictated command is rarely literally identical to a phrase: Mama
 * says “Kannst du das Lied von Peppa aufmachen” while we hold
 * “Peppa Wutz Lied”. Looking for an exact sub-window therefore fails;
 * only soft, factor-length-normalised comparison with a fold of the
 * phrase onto the best window of the dictation solves it.
 */
public final class IntentMatcher {

    /** Pure filler words – on their own they carry next to nothing. */
    static final Set<String> PURE_FILLER = new HashSet<>(Arrays.asList(
            "bite", "bitte", "doch", "jetzt", "eben", "ah", "ahm", "ahem", "hm",
            "hmm", "mhm", "also", "und", "na", "so", "mal", "ma", "mol", "einfach",
            "gleich", "schon", "dan", "dann", "jo", "he", "hey", "du", "mir",
            "mich", "ich", "i", "her", "herr", "halo", "hallo", "das", "des", "s",
            "es", "ein", "eine", "en", "dir", "danke", "wil", "will", "moch",
            "mochte", "mocht", "las", "lass", "uns", "wir", "kanst", "kannst",
            "kan", "kann", "bit", "mach", "mache"));

    /** Extended list for the coverage count that is used in gating. */
    static final Set<String> FILLER = new HashSet<>(PURE_FILLER);

    static {
        // Media nouns, family words and "von"/"mit" count as filler only for the leftover count,
        // so in "das Lied von Peppa" only the matched words remain and coverage stays full.
        FILLER.addAll(Arrays.asList("lied", "song", "bild", "foto", "video", "film",
                "stuck", "titel", "spiel", "musik", "mama", "papa", "oma",
                "opa", "von", "mit"));
    }

    /** One interpretation of the dictation (deduped at intent level). */
    public static final class Candidate {
        public final Vocabulary.Intent intent;
        public final double sim;
        /** Share of the intent in the command (matched vs leftover). */
        public final double coverage;
        public final int matched;
        public final String phrase;

        Candidate(Vocabulary.Intent intent, double sim, double coverage,
                  int matched, String phrase) {
            this.intent = intent;
            this.sim = sim;
            this.coverage = coverage;
            this.matched = matched;
            this.phrase = phrase;
        }
    }

    private final Vocabulary vocab;

    public IntentMatcher(Vocabulary vocab) {
        this.vocab = vocab;
    }

    /** Best windows of length n±1 plus whole string similarity. */
    static double[] bestWindow(List<String> toks, List<String> t) {
        // Result is {score, window length, window start} packed as doubles; match() casts the last
        // two back. If no window fits, for example with fewer tokens than n-1, all three stay 0.
        int n = toks.size();
        int m = t.size();
        String join = String.join("", toks);
        double best = 0;
        int bestLen = 0;
        int bestStart = 0;
        for (int start = 0; start < m; start++) {
            // Window lengths run from n-1 to n+1, at least 1, and never past the end of the
            // dictation.
            for (int len = Math.max(1, n - 1);
                 len <= Math.min(n + 1, m - start); len++) {
                double r = 0;
                // Words are compared one by one only when the window has exactly as many tokens as
                // the phrase. Example: word scores 0.9 and 0.5 give (0.9 + 0) / 2 = 0.45.
                if (len == n) {
                    double word = 0;
                    for (int k = 0; k < n; k++) {
                        double s = TextMatch.similarity(toks.get(k), t.get(start + k));
                        // Likely stray word: recognised too faintly, let's not guess.
                        word += s >= 0.6 ? s : 0;
                    }
                    r = word / n;
                }
                String mid = String.join("", t.subList(start, start + len));
                // Tiny strings would otherwise glue together completely.
                if (join.length() >= 4 && mid.length() >= 4) {
                    double whole = TextMatch.similarity(join, mid);
                    // Equal blocks win over got-lucky-with-whole-string.
                    if (len != n) {
                        // A perfect glued match of 1.0 over n-1 or n+1 tokens drops to 0.97.
                        whole *= 0.97;
                    }
                    r = Math.max(r, whole);
                }
                // On equal score prefer the longer window.
                if (r > best + 1e-9
                        || (Math.abs(r - best) < 1e-9 && len > bestLen)) {
                    best = r;
                    bestLen = len;
                    bestStart = start;
                }
            }
        }
        return new double[] {best, bestLen, bestStart};
    }

    /** All intents with the best phrase, sorted best first. */
    public List<Candidate> match(List<String> t) {
        List<Candidate> out = new ArrayList<>();
        // An empty dictation yields no candidates at all.
        if (t.isEmpty()) {
            return out;
        }
        for (Vocabulary.Intent intent : vocab.intents.values()) {
            double bestScore = 0;
            double bestSim = 0;
            double bestCoverage = 0;
            int bestMatched = 0;
            String bestPhrase = null;
            for (String phrase : intent.phrases) {
                List<String> toks = TextMatch.tokens(phrase);
                if (toks.isEmpty()) {
                    continue;
                }
                double[] win = bestWindow(toks, t);
                double sim = win[0];
                int winLen = (int) win[1];
                int winStart = (int) win[2];
                // Phrases scoring 0.4 or less never count; an intent without any phrase above that
                // is left out.
                if (sim <= 0.4) {
                    continue;
                }
                // Leftover beyond the window = the rest of the command.
                int extra = 0;
                for (int k = 0; k < t.size(); k++) {
                    if (k < winStart || k >= winStart + winLen) {
                        if (!FILLER.contains(t.get(k))) {
                            extra++;
                        }
                    }
                }
                // winLen is at least 1 here, since any score above 0.4 set it. Example: a window
                // of 3 with 1 non-filler word left over gives 3 / 4 = 0.75.
                double coverage = (double) winLen / (winLen + extra);
                // Intent-weighted coverage: the smaller part may not hijack
                // the command. Window length breaks ties.
                double sc = sim * (0.75 + 0.25 * coverage) + winLen * 0.01;
                // Strict comparison: on a tie the phrase listed first for the intent is kept.
                if (sc > bestScore) {
                    bestScore = sc;
                    bestSim = sim;
                    bestCoverage = coverage;
                    bestMatched = winLen;
                    bestPhrase = phrase;
                }
            }
            if (bestPhrase != null) {
                out.add(new Candidate(intent, bestSim, bestCoverage, bestMatched, bestPhrase));
            }
        }
        // Repeats the formula used for sc above; both must change together, or the order stops
        // matching the per-intent choice.
        out.sort((a, b) -> Double.compare(
                b.sim * (0.75 + 0.25 * b.coverage) + b.matched * 0.01,
                a.sim * (0.75 + 0.25 * a.coverage) + a.matched * 0.01));
        return out;
    }
}
