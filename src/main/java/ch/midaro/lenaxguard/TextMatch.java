/*
 * Normalizes text for fuzzy word matching. fold reduces input to runs of lowercase ASCII letters
 * and digits, separated by single spaces. tokens splits that result into words. similarity scores
 * two such words by edit distance and raises the score when their phonetic codes agree. phonetic
 * and similarity expect folded input, because phonetic gives no digit for any character outside a
 * to z.
 */
package ch.midaro.lenaxguard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TextMatch {
    private TextMatch() {}

    // Lower-cases, strips accents, collapses repeated letters and turns every other character run into one space.
    public static String fold(String value) {
        // A null input yields an empty string, so the later steps never receive null.
        if (value == null) return "";
        // The accent mapping runs after lowercasing, so upper-case umlauts are mapped too, and ß
        // becomes a single s.
        String text = value.toLowerCase(Locale.ROOT)
            .replace('ä', 'a')
            .replace('ö', 'o')
            .replace('ü', 'u')
            .replace("ß", "s")
            .replace('é', 'e')
            .replace('è', 'e')
            .replace('à', 'a');
        StringBuilder out = new StringBuilder(text.length());
        // Starting with space set to true keeps leading separators from producing a space, and
        // trim removes the one trailing space a final separator can leave.
        boolean space = true;
        char previous = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                // Only directly adjacent equal characters collapse, so "hallo" becomes "halo".
                if (c == previous) continue;
                out.append(c);
                space = false;
                previous = c;
            } else {
                if (!space) { out.append(' '); space = true; }
                // Resetting previous at a separator keeps a word's first letter even when it
                // equals the last letter of the word before, so "a a" stays "a a".
                previous = 0;
            }
        }
        return out.toString().trim();
    }

    public static List<String> tokens(String folded) {
        List<String> tokens = new ArrayList<>();
        // Folded text never contains double spaces. The empty check mainly drops the single empty
        // element that splitting an empty string returns.
        for (String token : folded.split(" ")) if (!token.isEmpty()) tokens.add(token);
        return tokens;
    }

    public static double similarity(String a, String b) {
        if (a.equals(b)) return 1.0;
        int shortest = Math.min(a.length(), b.length());
        // Words of one or two characters only count as similar when they are identical.
        if (shortest <= 2) return 0;
        // Example: "schmidt" and "schmitt" differ by one substitution over a length of 7, giving 1
        // - 1/7 ≈ 0.857. Both have the phonetic code "862", so the next line lifts the score to
        // 0.86.
        double score = 1.0 - (double) levenshtein(a, b) / Math.max(a.length(), b.length());
        String pa = phonetic(a), pb = phonetic(b);
        // The boost needs a base score of at least 0.5 and a code of at least three digits.
        // Three-letter words get a floor of 0.78 and longer words 0.86.
        if (score >= .5 && pa.length() >= 3 && pa.equals(pb)) return Math.max(score, shortest <= 3 ? .78 : .86);
        return score;
    }

    public static int levenshtein(String a, String b) {
        // Two rolling rows keep memory proportional to the length of b.
        int[] previous = new int[b.length() + 1], current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) previous[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                // The three terms are an insertion, a deletion, and a substitution, which costs
                // nothing when the characters match.
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            // After the swap, previous holds the newest row, which is why the result is read from
            // previous. For an empty a, that row is the initial one and the result is b's length.
            int[] swap = previous; previous = current; current = swap;
        }
        return previous[b.length()];
    }

    // Digit code in the manner of the Cologne phonetics; repeated digits and non-leading vowels are dropped.
    public static String phonetic(String folded) {
        StringBuilder raw = new StringBuilder();
        int length = folded.length();
        for (int i = 0; i < length; i++) {
            char c = folded.charAt(i);
            // The neighbours come from the folded string itself, so letters that get no digit,
            // such as h, still steer the choice for c.
            char previous = i > 0 ? folded.charAt(i - 1) : 0;
            char next = i + 1 < length ? folded.charAt(i + 1) : 0;
            char code;
            switch (c) {
                case 'a': case 'e': case 'i': case 'o': case 'u': case 'y': case 'j': code = '0'; break;
                case 'b': code = '1'; break;
                case 'p': code = next == 'h' ? '3' : '1'; break;
                case 'f': case 'v': case 'w': code = '3'; break;
                case 'g': case 'k': case 'q': code = '4'; break;
                // At the start of a word, c is 4 before a, h, k, l, o, q, r, u or x. Elsewhere it
                // is 8 after s or z, and otherwise 4 before a, h, k, o, q, u or x. Every other
                // case gives 8.
                case 'c': code = i == 0 ? ("ahkloqrux".indexOf(next) >= 0 ? '4' : '8') : (previous == 's' || previous == 'z' ? '8' : ("ahkoqux".indexOf(next) >= 0 ? '4' : '8')); break;
                case 'x': code = previous == 'c' || previous == 'k' || previous == 'q' ? '8' : '4'; break;
                case 'd': case 't': code = next == 'c' || next == 's' || next == 'z' ? '8' : '2'; break;
                case 'l': code = '5'; break;
                case 'm': case 'n': code = '6'; break;
                case 'r': code = '7'; break;
                case 's': case 'z': code = '8'; break;
                // Letters such as h add nothing to raw, so the digits on either side count as
                // adjacent during deduplication.
                default: continue;
            }
            raw.append(code);
            // An x that does not follow c, k or q becomes the two digits 48.
            if (c == 'x' && code == '4') raw.append('8');
        }
        StringBuilder coded = new StringBuilder();
        char previous = 0;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // previous is updated even for a dropped vowel. So raw "404" keeps both fours as "44",
            // while "440" collapses to "4".
            if (c == previous) continue;
            if (c != '0' || i == 0) coded.append(c);
            previous = c;
        }
        return coded.toString();
    }
}
