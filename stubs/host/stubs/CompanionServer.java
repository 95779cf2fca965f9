// Stand-in for the companion endpoints of the family's guard server (API paths under /companion/):
// keeps documents, corrections and logs per device and answers from what it is sent and holds.
package stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CompanionServer {
    private CompanionServer() {}

    /** Words too common to tie a question to a sentence. */
    private static final Set<String> COMMON = new HashSet<>(Arrays.asList(
            "der", "die", "das", "den", "dem", "des", "und", "oder", "ist", "sind", "ein", "eine", "einen",
            "wer", "wie", "was", "wo", "wann", "warum", "mein", "meine", "dein", "deine", "ich", "du", "hat",
            "hast", "heisst", "heißt", "sich", "mir", "dir", "mit", "von", "auf", "für", "nicht", "metrux"));
    /** «X heisst lauter»: a phrase the child gives a command. */
    private static final Pattern PHRASE = Pattern.compile("(?i)^(.+?) (?:heisst|heißt|bedeutet) (lauter|leiser|weiter|stopp)$");
    private static final Random RND = new Random();

    /** Answers GET/POST API paths under /companion for one device; state is that device's stored JSON. */
    public static JSONObject handle(String method, String path, JSONObject body, JSONObject state) throws Exception {
        String p = path.replaceFirst("\\?.*", "");
        int at = p.indexOf("/companion/");
        p = at >= 0 ? p.substring(at + "/companion/".length()) : p.replaceFirst("^/", "");
        JSONObject ok = new JSONObject().put("ok", true);
        switch (method + " " + p) {
            case "GET docs": return ok.put("docs", list(state, "docs"));
            case "POST docs":
                // the parents' side adds a document
                list(state, "docs").put(new JSONObject().put("name", body.optString("name", "Notiz"))
                        .put("text", body.getString("text")));
                return ok;
            case "GET corrections": return ok.put("corrections", list(state, "corrections"));
            case "POST corrections": {
                // the parents' side teaches: heard sentence -> intent id (or "none"); the newest wins
                JSONArray old = list(state, "corrections"), now = new JSONArray();
                for (int i = 0; i < old.length(); i++) {
                    if (!old.getJSONObject(i).optString("heard").equalsIgnoreCase(body.getString("heard"))) now.put(old.get(i));
                }
                state.put("corrections", now.put(new JSONObject().put("heard", body.getString("heard"))
                        .put("intent", body.getString("intent"))));
                return ok;
            }
            case "POST log": {
                JSONArray in = body.getJSONArray("entries"), log = list(state, "log");
                for (int i = 0; i < in.length(); i++) log.put(in.get(i));
                return ok.put("count", in.length());
            }
            case "GET log": return ok.put("entries", list(state, "log"));
            case "POST chat": return chat(body, state, ok);
            case "POST compact": return ok.put("summary", compact(body));
            case "GET quiz": return quiz(state, ok);
            default: return new JSONObject().put("ok", false).put("message", "Unbekannt: " + method + " /companion/" + p);
        }
    }

    /** The sentence of the documents, the phone's hits, the summary or the child's earlier turns that shares most words with the question. */
    private static JSONObject chat(JSONObject body, JSONObject state, JSONObject ok) throws Exception {
        String text = body.getString("text").trim();
        List<String> known = new ArrayList<>();
        JSONArray docs = list(state, "docs");
        for (int i = 0; i < docs.length(); i++) known.addAll(sentences(docs.getJSONObject(i).optString("text")));
        JSONArray hits = body.optJSONArray("hits");
        for (int i = 0; hits != null && i < hits.length(); i++) known.addAll(sentences(hits.getJSONObject(i).optString("text")));
        known.addAll(sentences(body.optString("summary")));
        JSONArray turns = body.optJSONArray("turns");
        for (int i = 0; turns != null && i < turns.length(); i++) {
            if (!turns.getJSONObject(i).optBoolean("assistant")) known.addAll(sentences(turns.getJSONObject(i).optString("text")));
        }
        Set<String> asked = words(text);
        String best = null;
        int bestScore = 0;
        for (String s : known) {
            int score = 0;
            for (String w : words(s)) for (String a : asked) if (similar(w, a)) { score++; break; }
            if (score > bestScore) { bestScore = score; best = s; }
        }
        boolean fact = text.matches("(?iu)^(ich|mein|meine)\\b.*");
        String answer = fact ? "Das merke ich mir: " + text + "."
                : best != null ? best : "Das weiss ich nicht: «" + text + "». Frag doch Mama oder Papa.";
        ok.put("answer", answer);
        if (fact) ok.put("facts", new JSONArray().put(text));
        Matcher m = PHRASE.matcher(text);
        if (m.find()) {
            String intent = new String[]{"louder", "quieter", "next", "stop"}[
                    Arrays.asList("lauter", "leiser", "weiter", "stopp").indexOf(m.group(2).toLowerCase(Locale.ROOT))];
            ok.put("phrases", new JSONArray().put(new JSONObject().put("intent", intent).put("phrase", m.group(1))));
        }
        list(state, "chat").put(new JSONObject().put("text", text).put("answer", answer));
        return ok;
    }

    /** A summary of the turns sent ("Person: …" / "Metrux: …" lines), after the earlier summary. */
    private static String compact(JSONObject body) {
        List<String> child = new ArrayList<>(), said = new ArrayList<>();
        for (String l : body.optString("text").split("\n")) {
            if (l.startsWith("Person: ")) child.add("«" + l.substring(8).trim() + "»");
            else if (l.startsWith("Metrux: ")) said.add(l.substring(8).trim());
        }
        String before = body.optString("summary").trim();
        return (before.isEmpty() ? "" : before + "\n") + "Das Kind sagte: " + String.join(", ", child)
                + ". Metrux antwortete " + said.size() + " Mal" + (said.isEmpty() ? "." : ", zuletzt: " + said.get(said.size() - 1));
    }

    /** A missing word from a document sentence, or a sum when there are no documents. */
    private static JSONObject quiz(JSONObject state, JSONObject ok) throws Exception {
        List<String> long4 = new ArrayList<>(), all = new ArrayList<>();
        JSONArray docs = list(state, "docs");
        for (int i = 0; i < docs.length(); i++) all.addAll(sentences(docs.getJSONObject(i).optString("text")));
        for (String s : all) for (String w : s.split("[^\\p{L}]+")) if (w.length() >= 4) long4.add(w);
        int right = RND.nextInt(2);
        for (String s : all) {
            String[] ws = s.split("[^\\p{L}]+");
            String gap = null;
            for (String w : ws) if (w.length() >= 4 && (gap == null || w.length() > gap.length())) gap = w;
            String other = null;
            for (String w : long4) if (!w.equalsIgnoreCase(gap) && !s.contains(w)) other = w;
            if (gap == null || other == null) continue;
            String[] a = right == 0 ? new String[]{gap, other} : new String[]{other, gap};
            return ok.put("question", "Welches Wort fehlt: " + s.replace(gap, "…") + "?").put("answers", new JSONArray(a)).put("right", right);
        }
        int x = 1 + RND.nextInt(4), y = 1 + RND.nextInt(4);
        String[] a = right == 0 ? new String[]{"" + (x + y), "" + (x + y + 1)} : new String[]{"" + (x + y + 1), "" + (x + y)};
        return ok.put("question", "Was gibt " + x + " und " + y + "?").put("answers", new JSONArray(a)).put("right", right);
    }

    private static JSONArray list(JSONObject state, String key) throws Exception {
        if (!state.has(key)) state.put(key, new JSONArray());
        return state.getJSONArray(key);
    }

    private static List<String> sentences(String text) {
        List<String> out = new ArrayList<>();
        for (String s : text.split("(?<=[.!?])\\s+|\n")) if (!s.trim().isEmpty() && !s.startsWith("#")) out.add(s.trim());
        return out;
    }

    private static Set<String> words(String s) {
        Set<String> out = new HashSet<>();
        for (String w : s.toLowerCase(Locale.ROOT).split("[^\\p{L}0-9]+")) if (w.length() > 2 && !COMMON.contains(w)) out.add(w);
        return out;
    }

    /** Same word or the same first four letters (Zahnarzt, Zahnarztes). */
    private static boolean similar(String a, String b) {
        return a.equals(b) || a.length() >= 4 && b.length() >= 4 && a.regionMatches(0, b, 0, 4);
    }
}
