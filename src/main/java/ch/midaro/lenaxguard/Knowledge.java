/*
 * Stores the assistant's knowledge as plain files under the app's private files folder and
 * exchanges it with the companion server through Sync.companion. Vocabulary and facts only grow by
 * appending, the documents folder is replaced as a whole on each sync, and corrections are cached
 * as raw JSON so they can be rebuilt offline. index reads every markdown file except the
 * vocabulary into a KnowledgeIndex. The recognition log is written line by line to a separate
 * folder and uploaded incrementally, with the preference clogUpTo marking what the server already
 * has. All appends pass through one synchronized helper.
 */
package ch.midaro.lenaxguard;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The knowledge files on the phone and their sync with the companion server. */
final class Knowledge {

    private Knowledge() {}

    /**
     * Called on every access, so the folder is recreated if missing; mkdirs returning false when
     * it already exists is harmless.
     */
    static File dir(Context c) {
        File d = new File(c.getFilesDir(), "knowledge");
        //noinspection ResultOfMethodCallIgnored
        d.mkdirs();
        return d;
    }

    /** The personal vocabulary in markdown format. */
    static String personalVocabulary(Context c) {
        File f = new File(dir(c), "vocabulary.md");
        try {
            // A missing file and a read error both yield an empty string, so callers cannot tell
            // them apart.
            return f.exists() ? new String(Files.readAllBytes(f.toPath()),
                    StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** Append a learned phrase (from the chat) to the personal vocabulary. */
    static void learnPhrase(Context c, String action, String phrase, String via) {
        File f = new File(dir(c), "vocabulary.md");
        String day = new SimpleDateFormat("d.M.yyyy HH:mm", Locale.ROOT).format(new Date());
        // Each entry is a heading with the action, a comment line with time and source, then the
        // phrase with commas turned into spaces.
        append(f, "## " + action + "\n# gelernt " + day + " aus " + via + "\n" + phrase.replace(",", " ") + "\n");
    }

    /** A fact shared during the conversation. */
    static void remember(Context c, String fact) {
        File f = new File(dir(c), "facts.md");
        if (!f.exists()) {
            // The header is written only when the file does not exist yet, so it appears once at
            // the top.
            append(f, "# Was Metrux sich gemerkt hat\n\n");
        }
        String day = new SimpleDateFormat("d.M.yyyy", Locale.ROOT).format(new Date());
        // Newlines become spaces so every fact stays a single bullet line.
        append(f, "- " + day + ": " + fact.replace('\n', ' ') + "\n");
    }

    /**
     * Stores each document in its own file. Names are numbered so that
     * equal titles do not collide.
     */
    static int syncDocs(Context c) {
        try {
            JSONObject r = Sync.companion(c, "GET", "/companion/docs", null);
            // Returns before anything is deleted, so a refused request leaves the previous
            // documents in place.
            if (!r.optBoolean("ok")) {
                return -1;
            }
            File d = new File(dir(c), "documents");
            //noinspection ResultOfMethodCallIgnored
            d.mkdirs();
            File[] old = d.listFiles();
            if (old != null) {
                for (File o : old) {
                    o.delete();
                }
            }
            JSONArray docs = r.optJSONArray("docs");
            int count = 0;
            for (int i = 0; docs != null && i < docs.length(); i++) {
                JSONObject doc = docs.getJSONObject(i);
                String name = doc.optString("name", "Notiz");
                // Characters other than letters, digits, umlauts, space, dot, underscore and
                // hyphen become underscores: "Arzt/Termine?" turns into "Arzt_Termine_"; the
                // heading inside the file keeps the original name.
                String fileBase = name.replaceAll("[^A-Za-z0-9äöüÄÖÜ ._-]", "_");
                try (FileOutputStream f = new FileOutputStream(
                        new File(d, (++count) + "_" + fileBase + ".md"))) {
                    f.write(("# " + name + "\n\n" + doc.optString("text"))
                            .getBytes(StandardCharsets.UTF_8));
                }
            }
            // Number of documents written; 0 when the reply holds no list or an empty one.
            return count;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Everything stored at this point, searchable. The personal vocabulary
     * stays out of it.
     */
    static KnowledgeIndex index(Context c) {
        KnowledgeIndex index = new KnowledgeIndex();
        File root = dir(c);
        // The empty entry stands for the knowledge root itself, where facts.md lives.
        String[] folders = {"", "documents", "conversations"};
        for (String f : folders) {
            File d = f.isEmpty() ? root : new File(root, f);
            File[] files = d.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                // Subfolders and non-markdown files such as corrections.json are skipped here, and
                // so is the vocabulary.
                if (!file.isFile() || !file.getName().endsWith(".md")
                        || file.getName().equals("vocabulary.md")) {
                    continue;
                }
                // Documents are labelled by title: "3_Arzt Termine.md" becomes "Arzt Termine";
                // files from other folders keep their full file name.
                String doc = f.equals("documents")
                        ? file.getName().replaceFirst("^\\d+_", "").replace(".md", "")
                        : file.getName();
                try {
                    String text = new String(Files.readAllBytes(file.toPath()),
                            StandardCharsets.UTF_8);
                    // An unreadable file is skipped without affecting the rest of the index.
                    index.add(doc, text);
                } catch (Exception ignored) {}
            }
        }
        return index;
    }

    /**
     * Corrections from the server: heard phrase → learned intent id. Kept on
     * the phone as a cache, updated on every sync, usable offline too.
     */
    static Map<String, String> syncCorrections(Context c) {
        Map<String, String> out = new HashMap<>();
        try {
            JSONObject r = Sync.companion(c, "GET", "/companion/corrections", null);
            // An error reply keeps the cache: it goes to the offline path below.
            if (!r.optBoolean("ok")) throw new IOException("Der Server lehnt ab.");
            JSONArray list = r.optJSONArray("corrections");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject j = list.getJSONObject(i);
                // Keys are folded and tokenised, then rejoined with single spaces, so a lookup
                // normalised the same way matches regardless of spacing; blank keys are dropped.
                String heard = String.join(" ", TextMatch.tokens(TextMatch.fold(j.optString("heard"))));
                if (!heard.isEmpty()) {
                    out.put(heard, j.optString("intent"));
                }
            }
            // The raw server list is cached rather than the map, so the offline path redoes the
            // normalisation.
            try (FileOutputStream f = new FileOutputStream(new File(dir(c), "corrections.json"))) {
                f.write((list == null ? "[]" : list.toString()).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Offline: reuse the cache.
            try {
                // With no cache or an unreadable one the map stays empty; unlike the online path,
                // blank keys are not filtered here.
                JSONArray list = new JSONArray(new String(Files.readAllBytes(
                        new File(dir(c), "corrections.json").toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < list.length(); i++) {
                    JSONObject j = list.getJSONObject(i);
                    out.put(String.join(" ", TextMatch.tokens(TextMatch.fold(j.optString("heard")))),
                            j.optString("intent"));
                }
            } catch (Exception ignored) {}
        }
        return out;
    }

    /**
     * Uploads the recognition journal. Incremental: only entries after the
     * last uploaded timestamp ({@code clogUpTo}).
     *
     * @return pushed entry count, 0 if nothing was due, -1 on error
     */
    static int uploadLog(Context c) {
        try {
            // Lives under companion rather than knowledge, so index never reads the log.
            File file = new File(new File(c.getFilesDir(), "companion"), "log.jsonl");
            if (!file.exists()) {
                return 0;
            }
            // Timestamp of the newest entry already accepted by the server; 0 sends the whole log.
            long upTo = Sync.prefs(c).getLong("clogUpTo", 0);
            JSONArray entries = new JSONArray();
            long newest = upTo;
            for (String line : new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8).split("\n")) {
                // Skips blank lines such as the one after the last newline; a broken line that
                // does start with a brace throws and the upload returns -1.
                if (!line.startsWith("{")) {
                    continue;
                }
                JSONObject j = new JSONObject(line);
                long t = j.optLong("t");
                // Only entries newer than the marker that carry recognised text are sent.
                if (t <= upTo || !j.has("heard")) {
                    continue;
                }
                entries.put(new JSONObject()
                        .put("t", t)
                        .put("heard", j.optString("heard"))
                        .put("kind", j.optString("kind").toLowerCase(Locale.ROOT))
                        .put("intent", j.isNull("intent") ? "" : j.optString("intent"))
                        .put("score", j.optDouble("score", 0))
                        .put("done", j.optString("done")));
                newest = Math.max(newest, t);
            }
            if (entries.length() == 0) {
                return 0;
            }
            JSONObject body = new JSONObject().put("entries", entries);
            JSONObject r = Sync.companion(c, "POST", "/companion/log", body);
            if (r.optBoolean("ok")) {
                // The marker advances only on success, so a failed upload resends the same entries
                // next time; with marker 1000 and entries at 1200 and 1500, it becomes 1500.
                Sync.prefs(c).edit().putLong("clogUpTo", newest).apply();
            }
            return r.optBoolean("ok") ? entries.length() : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Local JSONL logbook. */
    static void log(Context c, JSONObject entry) {
        File dir = new File(c.getFilesDir(), "companion");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        try {
            // Any timestamp already in the entry is overwritten by the current time.
            entry.put("t", System.currentTimeMillis());
        } catch (Exception ignored) {}
        append(new File(dir, "log.jsonl"), entry.toString() + "\n");
    }

    /**
     * Synchronized on the class, so appends from different threads in this process do not
     * interleave; write errors are swallowed.
     */
    private static synchronized void append(File f, String text) {
        try (FileOutputStream out = new FileOutputStream(f, true)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }
}
