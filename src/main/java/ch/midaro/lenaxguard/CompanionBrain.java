package ch.midaro.lenaxguard;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The decision engine of the companion mode — pure Java, without Android.
 *
 * <p><b>Pipeline per utterance.</b>
 * <ol>
 *   <li>Wake words are stripped; a wake word with nothing else → {@code WAKE}.</li>
 *   <li>A correction taught by the parents wins over matching.</li>
 *   <li>Without a wake word, commands pass only when the precision level and
 *       the listening mode allow it.</li>
 *   <li>Sentences starting with a family member ("mama", "papa" …) are ignored.</li>
 *   <li>Candidates are scored by similarity, coverage and context.</li>
 *   <li>Without a pending question, a close non-yes/no reading beats a yes/no one.</li>
 *   <li>Thresholds and margin by risk: K is blocked, M may act, suggest or ask,
 *       H needs a clear margin.</li>
 * </ol>
 */
public final class CompanionBrain {

    /** Wake words as the speech recognizer writes them. */
    static final Set<String> WAKE = new HashSet<>(Arrays.asList(
            "metrux", "metrucks", "metruks", "metrix", "lenax", "lenaks", "lena", "lenna", "lenox",
            "lennox", "linax", "lenaxs", "elenax"));
    /** Pre-normalized sentence starters for wake words SPLIT across several words. */
    static final String[][] WAKE_AT_START = {
            {"mit", "rucksack", "zion"}, {"metro", "station"}, {"mit", "rucksack"},
            {"metro"}, {"matrix"}, {"mitrux"}, {"nachts"}, {"nacht"},
            {"linux"}, {"lenachs"}, {"lenacs"}, {"mitags"}};

    /** Media controls; slightly penalized when no media is active and the last
     *  action is long ago. */
    static final Set<String> MEDIA_INTENTS = new HashSet<>(Arrays.asList(
            "next", "repeat", "back", "stop", "resume", "louder", "quieter", "like", "reject", "more_like"));

    /** Intent pairs that don't compete: when winner and runner-up form such a
     *  pair, the margin is not applied. */
    static final String[][] RELATED = {
        {"reject", "wrong"}, {"stop", "sleep"}, {"like", "yes"}, {"next", "other"}
    };

    /** Family members: a sentence starting with one of them is addressed to
     *  them, not to the guard. */
    final Set<String> others = new HashSet<>(Arrays.asList(
            "mama", "mami", "mutti", "papa", "papi", "vati", "oma", "omi", "opa", "opi"));

    public enum Kind { ACT, SUGGEST, ASK, DROP, BLOCKED, WAKE, IGNORE }

    public enum Listen {
        /** A wake word or tap is needed before commands. */
        WAKE_WORD,
        /** "always listening": no wake word needed for commands. */
        ALWAYS
    }

    public static final class Decision {
        public final Kind kind;
        public final String intent;
        public final String label;
        public final double score;
        public final String heard;
        public final String reason;
        public final String second;

        Decision(Kind kind, String intent, String label, double score, String heard,
                 String reason, String second) {
            this.kind = kind; this.intent = intent; this.label = label;
            this.score = score; this.heard = heard; this.reason = reason; this.second = second;
        }

        public int percent() { return (int) Math.round(score * 100); }

        @Override public String toString() {
            return kind + " " + intent + " " + String.format(Locale.ROOT, "%.2f", score) + " (" + reason + ")";
        }
    }

    /** Conversation situation, rebuilt before every utterance. */
    public static final class Context {
        /** Millis since the last action ({@code Long.MAX_VALUE} when none). */
        public long msSinceAction = Long.MAX_VALUE;
        /** Media is currently active. */
        public boolean mediaActive;
        /** The guard asked a yes/no question in the last turn. */
        public boolean questionPending;
        /** The companion was woken recently; commands pass without a wake word. */
        public boolean awake;
    }

    private final Vocabulary vocab;
    private final IntentMatcher matcher;

    public Precision precision = Precision.BALANCED;
    /** User corrections from practice: normalized utterance → intent id (or "none"). */
    public final Map<String, String> corrections = new HashMap<>();
    /** Listening mode (parent setting). */
    public Listen listen = Listen.WAKE_WORD;

    public CompanionBrain(Vocabulary vocab) {
        this.vocab = vocab;
        this.matcher = new IntentMatcher(vocab);
    }

    public Vocabulary vocabulary() { return vocab; }

    // ---- entry point -------------------------------------------------------

    public Decision decide(String heardRaw, double confidence, Context ctx) {
        // stripWake removes from this list in place, so tokens must return a modifiable list.
        List<String> tokens = TextMatch.tokens(TextMatch.fold(heardRaw));
        boolean wake = stripWake(tokens);
        // nothing but the wake word and fillers → just acknowledge
        boolean realSpeech = false;
        for (String t : tokens) if (!IntentMatcher.PURE_FILLER.contains(t)) { realSpeech = true; break; }
        if (wake && !realSpeech) {
            return new Decision(Kind.WAKE, null, "Bereit", 1.0, heardRaw, "Weckwort", null);
        }
        // Reached only without a wake word, since a wake word with just fillers returned WAKE
        // above.
        if (tokens.isEmpty()) return drop(heardRaw, "nichts gehört");

        // Corrections are keyed by the folded utterance with wake words already removed.
        String key = String.join(" ", tokens);
        String corr = corrections.get(key);
        if (corr != null) {
            // "none" ignores the sentence even when a wake word was said.
            if ("none".equals(corr)) return ignore(heardRaw, "von den Eltern als nicht gemeint markiert");
            Vocabulary.Intent ci = vocab.intents.get(corr);
            // a learned correction still needs the wake word, the awake state or always-listening
            if (ci != null && (wake || ctx.awake || listen == Listen.ALWAYS)) {
                return new Decision(Kind.ACT, corr, ci.label, 1.0, heardRaw, "von den Eltern gelernt", null);
            }
        }

        // the wake word is the gate for commands
        if (precision.needsWake && !wake) return drop(heardRaw, "Stufe «Ausdrücklich» verlangt das Weckwort");
        if (listen == Listen.WAKE_WORD && !wake && !ctx.awake) return drop(heardRaw, "nicht angesprochen");

        // sentence addressed to a family member
        if (!wake && addressedToOther(tokens)) return ignore(heardRaw, "an jemand anderen gerichtet");

        List<IntentMatcher.Candidate> cands = matcher.match(tokens);
        if (cands.isEmpty()) return ignore(heardRaw, "nicht gemeint");

        // A negative confidence means unknown and counts as 1; 0.4 becomes 0.75 + 0.25 × 0.4 =
        // 0.85.
        double csm = confidence < 0 ? 1.0 : Math.max(0, Math.min(1, confidence));
        csm = 0.75 + 0.25 * csm; // recognizer confidence weighs in by at most a quarter

        // best and runner-up by effective score
        double best = -1, second = -1;
        IntentMatcher.Candidate bestC = null, secondC = null;
        // Strict comparisons: on a tie the earlier candidate stays best.
        for (IntentMatcher.Candidate c : cands) {
            double e = effective(c, ctx) * csm;
            if (e > best) { second = best; secondC = bestC; best = e; bestC = c; }
            else if (e > second) { second = e; secondC = c; }
        }

        // without a pending question, a close non-yes/no reading beats yes/no
        if (!ctx.questionPending && secondC != null && isYesNo(bestC.intent.id)
                && !isYesNo(secondC.intent.id) && second >= best - 0.15) {
            IntentMatcher.Candidate t = bestC; bestC = secondC; secondC = t;
            double te = best; best = second; second = te;
        }

        String winner = bestC.intent.id;
        // "wrong" long after the last action means reject
        if ("wrong".equals(winner) && ctx.msSinceAction > 8000 && vocab.intents.containsKey("reject")) winner = "reject";

        Vocabulary.Intent wi = vocab.intents.get(winner);
        String secondId = secondC == null ? null : secondC.intent.id;
        // the runner-up only narrows the margin when it is a different, unrelated
        // reading that is not contained in the winning phrase
        double margin = secondC == null || secondId.equals(winner) ? 1.0 : best - second;
        if (secondId != null && related(winner, secondId)) margin = 1.0;
        // A runner-up whose phrase lies inside the winning phrase and matched fewer elements is
        // only a partial reading of the same words.
        if (secondC != null && bestC.matched > secondC.matched
                && TextMatch.tokens(bestC.phrase).containsAll(TextMatch.tokens(secondC.phrase))) margin = 1.0;

        // ---- decision ------------------------------------------------------
        if (wi.risk == Vocabulary.Risk.K) {
            // Risk K is blocked whatever the score or margin.
            return new Decision(Kind.BLOCKED, winner, wi.label, best, heardRaw, "kritisch, im Labor gesperrt", secondId);
        }
        // Every risk other than M, including H, uses the H threshold.
        double actTh = wi.risk == Vocabulary.Risk.M ? precision.actM : precision.actH;

        if (best >= actTh && margin >= precision.margin) {
            return new Decision(Kind.ACT, winner, wi.label, best, heardRaw, "Treffer «" + bestC.phrase + "»", secondId);
        }
        // VAGUE and LOOSE act, STRICT and EXPLICIT ask, all other levels suggest.
        if (wi.risk == Vocabulary.Risk.M && best >= precision.suggestM) {
            // uncertain M commands: suggest, ask in strict levels, act in loose ones
            Kind k = (precision == Precision.STRICT || precision == Precision.EXPLICIT) ? Kind.ASK : Kind.SUGGEST;
            if (precision == Precision.VAGUE || precision == Precision.LOOSE) k = Kind.ACT;
            return new Decision(k, winner, wi.label, best, heardRaw, "unsicher, «" + bestC.phrase + "»", secondId);
        }
        // Strong enough for an H command but too close to the runner-up.
        if (wi.risk == Vocabulary.Risk.H && best >= actTh && margin < precision.margin) {
            return new Decision(Kind.DROP, winner, wi.label, best, heardRaw,
                    "zu nah an «" + labelOf(secondId) + "»", secondId);
        }
        // without a wake word, a poorly covered or weak match was probably not meant
        if (!wake && (bestC.coverage < 0.5 || best < precision.actH * 0.8)) {
            return ignore(heardRaw, "nicht gemeint");
        }
        return new Decision(Kind.DROP, winner, wi.label, best, heardRaw, "zu unsicher", secondId);
    }

    // ---- pipeline building blocks ------------------------------------------

    /**
     * Removes all wake words (also "lena x" and "hey du") from the token list
     * in place, plus one split wake word at the start. Returns true when a wake
     * word was found.
     */
    boolean stripWake(List<String> tokens) {
        boolean found = false;
        // Walks backwards so removals never shift indices still to visit; "lena x" loses "x" here
        // and "lena" on the next step.
        for (int i = tokens.size() - 1; i >= 0; i--) {
            String t = tokens.get(i);
            if (WAKE.contains(t) || ("x".equals(t) && i > 0 && "lena".equals(tokens.get(i - 1)))) {
                tokens.remove(i);
                found = true;
            } else if (i > 0 && "hey".equals(tokens.get(i - 1)) && "du".equals(t)) {
                // Removes both "hey" and "du"; the i-- skips the index that held "hey".
                tokens.remove(i); tokens.remove(i - 1); i--; found = true;
            }
        }
        // split wake word at the start, after leading fillers
        int p = 0;
        while (p < tokens.size() && IntentMatcher.PURE_FILLER.contains(tokens.get(p))) p++;
        // Longer fragments are listed first so "mit rucksack zion" wins over "mit rucksack"; at
        // most one fragment is removed.
        for (String[] frag : WAKE_AT_START) {
            if (p + frag.length > tokens.size()) continue;
            boolean hit = true;
            for (int k = 0; k < frag.length; k++) if (!frag[k].equals(tokens.get(p + k))) { hit = false; break; }
            if (hit) {
                for (int k = 0; k < frag.length; k++) tokens.remove(p);
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * A sentence is an address to a third party when the first real word (no
     * filler) is a family member and more follows.
     */
    boolean addressedToOther(List<String> tokens) {
        int i = 0;
        while (i < tokens.size() && IntentMatcher.PURE_FILLER.contains(tokens.get(i))) i++;
        // A family word needs at least one token after it; "mama" alone is not an address.
        return i < tokens.size() - 1 && others.contains(tokens.get(i));
    }

    /**
     * Effective score = similarity × coverage factor × context factor, capped
     * at 1, plus a small bonus for several matched elements.
     */
    double effective(IntentMatcher.Candidate c, Context ctx) {
        // Example: sim 0.9, covWeight 0.5, coverage 0.6 gives 0.9 × (1 − 0.5 × 0.4) = 0.72.
        double base = c.sim * (1.0 - precision.covWeight * (1.0 - c.coverage));
        String id = c.intent.id;
        if (isYesNo(id)) base *= ctx.questionPending ? 1.10 : 0.90;
        // media controls are less likely when nothing plays and no action is recent
        if (MEDIA_INTENTS.contains(id) && !ctx.mediaActive && ctx.msSinceAction > 20000) base *= 0.92;
        // "wrong" right after an action is more likely
        if ("wrong".equals(id) && ctx.msSinceAction <= 8000) base *= 1.08;
        // element support (light), capped at 3 extra = 4 elements
        return Math.min(1.0, base) + Math.min(3, c.matched - 1) * 0.02;
    }

    private String labelOf(String id) {
        Vocabulary.Intent i = id == null ? null : vocab.intents.get(id);
        return i == null ? "?" : i.label;
    }

    /**
     * Symmetric: the order of a and b does not matter.
     */
    static boolean related(String a, String b) {
        for (String[] p : RELATED) {
            if ((p[0].equals(a) && p[1].equals(b)) || (p[0].equals(b) && p[1].equals(a))) return true;
        }
        return false;
    }

    private static boolean isYesNo(String id) { return "yes".equals(id) || "no".equals(id); }

    /**
     * Extracts the search phrase from a music command for Spotify: removes
     * wake words, the app name in its recognized spellings and command filler.
     */
    public static String spotifyQuery(String utterance) {
        // Example: "Lenax, spiel Queen auf Spotify" gives "queen"; tokens are lowercased and also
        // checked folded against WAKE.
        Set<String> junk = new HashSet<>(Arrays.asList(
                "spotify", "spotifai", "spotifei", "schpotifai", "spoti", "spotti",
                "auf", "mit", "bei", "spiel", "spiele", "spielen", "mach", "öffnen",
                "offnen", "starten", "bitte", "musik", "lied", "song", "von", "das",
                "die", "der", "ich", "will", "möchte", "mochte", "hören", "horen",
                "metrux", "lenax", "lena", "mal", "doch", "noch", "den", "ein", "eine",
                "einen"));
        StringBuilder out = new StringBuilder();
        for (String tok : (utterance == null ? "" : utterance.toLowerCase(Locale.ROOT)).split("[^\\p{L}0-9]+")) {
            if (tok.isEmpty() || junk.contains(tok) || WAKE.contains(TextMatch.fold(tok))) continue;
            out.append(out.length() > 0 ? " " : "").append(tok);
        }
        return out.toString();
    }

    private static Decision ignore(String heard, String reason) {
        return new Decision(Kind.IGNORE, null, "", 0, heard, reason, null);
    }

    private static Decision drop(String heard, String reason) {
        return new Decision(Kind.DROP, null, "", 0, heard, reason, null);
    }
}
