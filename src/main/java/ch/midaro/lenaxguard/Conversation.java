/*
 * Keeps a conversation as an in-memory list of turns and appends each turn to a Markdown
 * transcript, <sitzung>_original.md. Callers add turns and ask needsCompaction when to compact.
 * They then hand the toCompact text to a summarizer and pass the result to applySummary. That call
 * writes a numbered summary file, links it from the transcript and drops the summarized turns.
 * toCompact and applySummary each compute their cut from the current turn count and keepTurns, so
 * adding a turn between the two calls shifts which turns are removed.
 */
package ch.midaro.lenaxguard;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Gesprächs-Historie mit verlustfreier Verdichtung.
 *
 * Jedes Gespräch wird in der Datei <sitzung>_original.md vollständig mitgeschrieben.
 * Verdichtungen landen als eigene Dateien im selben Verzeichnis; jede nennt die
 * Originaldatei, und das Original enthält einen Gegenverweis auf die Verdichtung.
 */
public final class Conversation {

    /**
     * Immutable record of one turn; assistant selects the "Metrux" label over "Person".
     */
    public static final class Turn {
        public final boolean assistant;
        public final String text;
        public Turn(boolean assistant, String text) { this.assistant = assistant; this.text = text; }
    }

    private final File dir;
    private final String session;
    private final List<Turn> turns = new ArrayList<>();
    private String summary = "";
    private int compactions = 0;

    /**
     * Public, mutable thresholds: maxTurns and maxChars trigger compaction, and keepTurns is how
     * many recent turns survive it.
     */
    public int maxTurns = 16;
    public int maxChars = 5000;
    public int keepTurns = 4;

    public Conversation(File appDir, Date started) {
        dir = new File(appDir, "conversations");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // Second resolution: two conversations started in the same second under the same appDir
        // share file names.
        session = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.ROOT).format(started);
    }

    public File original() { return new File(dir, session + "_original.md"); }
    public String summary() { return summary; }
    public List<Turn> turns() { return new ArrayList<>(turns); }
    public int compactions() { return compactions; }

    public void add(boolean assistant, String text) {
        turns.add(new Turn(assistant, text));
        String time = new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
        // The heading is written only when the transcript does not exist yet, that is, on the
        // first turn.
        if (!original().exists()) {
            append(original(), "# Gespräch " + session + "\n\n");
        }
        // Newlines become spaces so each turn stays one Markdown list line.
        append(original(), "- " + time + " " + (assistant ? "Metrux" : "Person") + ": "
                + text.replace('\n', ' ') + "\n");
    }

    public boolean needsCompaction() {
        // With the default 16, a 17th turn triggers compaction; otherwise the total text length
        // must exceed maxChars.
        if (turns.size() > maxTurns) return true;
        int chars = 0;
        for (Turn t : turns) chars += t.text.length();
        return chars > maxChars;
    }

    /** Verdichtungstext der weiter zurückliegenden Züge. */
    public String toCompact() {
        // With 10 turns and keepTurns 4, end is 6 and turns 0–5 are returned; with 4 or fewer
        // turns the result is empty.
        int end = Math.max(0, turns.size() - keepTurns);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < end; i++) {
            Turn t = turns.get(i);
            sb.append(t.assistant ? "Metrux: " : "Person: ").append(t.text).append('\n');
        }
        return sb.toString();
    }

    /**
     * Schreibt die Verdichtung in eine eigene Datei, markiert den Verdichtungspunkt im
     * Original, entfernt die verdichteten Züge aus dem aktiven Kontext und liefert die
     * Verdichtungsdatei.
     */
    public File applySummary(String newSummary) {
        // The counter is incremented first, so the first file is <sitzung>_summary_1.md.
        compactions++;
        File comp = new File(dir, session + "_summary_" + compactions + ".md");
        String body = "# Verdichtung " + compactions + " des Gesprächs " + session + "\n\n"
                + "Original: " + original().getName() + "\n\n"
                + newSummary.trim() + "\n";
        append(comp, body);

        String ref = "\n> Verdichtet bis hier: " + comp.getName() + "\n\n";
        append(original(), ref);

        int end = Math.max(0, turns.size() - keepTurns);
        // Removes the same prefix toCompact produced, provided the turn count is unchanged.
        turns.subList(0, end).clear();
        // The previous summary is replaced, not merged.
        summary = newSummary.trim();
        return comp;
    }

    private static void append(File f, String s) {
        // Opens in append mode; write errors are swallowed, so in-memory state still changes when
        // the file does not.
        try (FileOutputStream out = new FileOutputStream(f, true)) {
            out.write(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) { }
    }
}
