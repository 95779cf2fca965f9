/*
 * Splits knowledge text into paragraph chunks and ranks them against a query with BM25, where each
 * query word may also match a similar word form in the chunk. add can be called for many
 * documents; each stored chunk updates the per-chunk term counts, the document frequency table and
 * the average chunk length at once. search then scores every chunk and returns the best topK as
 * hits carrying the document label and chunk text.
 */
package ch.midaro.lenaxguard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Small BM25 retrieval over chunked knowledge documents. No embeddings,
 * no dependencies.
 */
public final class KnowledgeIndex {

    /**
     * One ranked chunk: the label passed to add, the chunk text and its summed score.
     */
    public static final class Hit {
        public final String doc;
        public final String text;
        public final double score;

        Hit(String doc, String text, double score) {
            this.doc = doc;
            this.text = text;
            this.score = score;
        }
    }

    private static final class Chunk {
        final String doc;
        final String text;
        /**
         * Counts only words kept by words, so len excludes stop words and one-letter words.
         */
        final Map<String, Integer> tf = new HashMap<>();
        int len;

        Chunk(String doc, String text) {
            this.doc = doc;
            this.text = text;
        }
    }

    /** Words too common to get a term hit on their own. */
    static final Set<String> STOP = new HashSet<>(Arrays.asList(
            "der", "die", "das", "und", "oder", "ist", "sind", "ein", "eine",
            "einen", "dem", "den", "des", "zu", "im", "in", "mit", "von", "auf",
            "fur", "an", "am", "es", "er", "sie", "ich", "du", "wir", "ihr",
            "mein", "meine", "dein", "was", "wie", "wo", "wer", "wan", "nicht",
            "auch", "noch", "so", "ja", "nein", "mal", "hat", "hast", "habe",
            "bin", "bist", "war", "wird", "werden", "kan", "kanst", "wil",
            "mag", "mochte", "aber", "dann", "den", "als"));

    private final List<Chunk> chunks = new ArrayList<>();
    /**
     * Counts chunks containing a word, not documents, since BM25 here runs over chunks.
     */
    private final Map<String, Integer> df = new HashMap<>();
    /**
     * Kept current after every added chunk so search can use it directly.
     */
    private double avgLen;

    public void add(String doc, String text) {
        if (text == null) {
            return;
        }
        // Paragraphs first; headings glue to the body that follows.
        StringBuilder buf = new StringBuilder();
        // A blank line or a heading closes the running chunk: "# Arzt", "Termin Montag", "",
        // "Impfung" gives "Arzt: Termin Montag" and "Impfung".
        for (String line : text.split("\r?\n")) {
            boolean heading = line.startsWith("#");
            if ((line.trim().isEmpty() || heading) && buf.length() > 0) {
                put(doc, buf.toString());
                buf.setLength(0);
            }
            if (line.trim().isEmpty()) {
                continue;
            }
            if (buf.length() > 0) {
                buf.append(' ');
            }
            buf.append(heading
                    ? line.replaceAll("^#+\\s*", "") + ":"
                    : line.trim());
            // Long paragraphs: cut after roughly 600 characters.
            if (buf.length() > 600) {
                put(doc, buf.toString());
                buf.setLength(0);
            }
        }
        if (buf.length() > 0) {
            put(doc, buf.toString());
        }
    }

    private void put(String doc, String text) {
        Chunk c = new Chunk(doc, text.trim());
        for (String w : words(text)) {
            c.tf.merge(w, 1, Integer::sum);
            c.len++;
        }
        // A chunk of nothing but stop words is dropped before touching df, so it never skews the
        // statistics.
        if (c.len == 0) {
            return;
        }
        for (String w : c.tf.keySet()) {
            df.merge(w, 1, Integer::sum);
        }
        chunks.add(c);
        avgLen = chunks.stream().mapToDouble(x -> x.len).sum() / chunks.size();
    }

    static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        for (String w : TextMatch.tokens(TextMatch.fold(s))) {
            // Query and chunks pass through this same filter, so their terms line up; STOP entries
            // are compared after folding.
            if (w.length() > 1 && !STOP.contains(w)) {
                out.add(w);
            }
        }
        return out;
    }

    public int size() {
        return chunks.size();
    }

    public List<Hit> search(String query, int topK) {
        List<String> terms = words(query);
        List<Hit> out = new ArrayList<>();
        // A query of only stop words or an empty index yields no hits.
        if (terms.isEmpty() || chunks.isEmpty()) {
            return out;
        }
        int n = chunks.size();
        double k1 = 1.2;
        double b = 0.75;
        for (Chunk c : chunks) {
            double score = 0;
            for (String t : terms) {
                // Soft term matching: conjugated word forms and typos count.
                // Shorter side must not be too short or false friends cascade.
                String best = null;
                double bs = 0;
                // Each query term takes the single best word of the chunk: exact equality counts
                // 1, a prefix with the shorter side at least 3 letters 0.85, anything else the
                // string similarity; "spiel" against "spielen" scores 0.85.
                for (String k : c.tf.keySet()) {
                    double s;
                    if (k.equals(t)) {
                        s = 1;
                    } else if ((k.startsWith(t) && t.length() >= 3)
                            || (t.startsWith(k) && k.length() >= 3)) {
                        s = 0.85;
                    } else {
                        s = TextMatch.similarity(t, k);
                    }
                    if (s > bs) {
                        bs = s;
                        best = k;
                    }
                }
                // Matches below 0.8 add nothing to this chunk.
                if (bs < 0.8 || best == null) {
                    continue;
                }
                int tf = c.tf.get(best);
                // The +1 inside the log keeps idf positive even for words in every chunk; with 10
                // chunks and df 2 it is ln(4.4), about 1.48.
                double idf = Math.log((n - df.get(best) + 0.5) / (df.get(best) + 0.5) + 1);
                // Term frequency saturates through k1, and b scales by chunk length against the
                // average, so long chunks do not win just by repetition.
                double termScore = idf * (tf * (k1 + 1)) / (tf + k1 * (1 - b + b * c.len / avgLen));
                // A softer match may not completely outweigh an exact one.
                score += bs * termScore;
            }
            if (score > 0) {
                out.add(new Hit(c.doc, c.text, score));
            }
        }
        out.sort((x, y) -> Double.compare(y.score, x.score));
        // Only the top topK hits are kept, copied into a new list.
        return out.size() > topK ? new ArrayList<>(out.subList(0, topK)) : out;
    }
}
