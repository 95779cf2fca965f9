// Stand-in for Vosk's org.vosk.Recognizer. It cannot hear: the audio bytes it is fed are taken as
// UTF-8 text, and a newline ends an utterance. It reports that text in Vosk's JSON: "partial",
// "text" and, with setWords(true), "result" with a conf per word. Built with a SpeakerModel, it gives
// "spk" for an utterance that names its voice in square brackets, e.g. "[Lena] Metrux lauter": 128
// values in [-1, 1] from the SHA-256 of the voice's name, extended by hashing name and a counter. The
// bracket is not part of the text. A line without a voice, or no SpeakerModel, gives no "spk".
package org.vosk;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Recognizer implements AutoCloseable {
    /** The voice in square brackets at the start of a line. */
    private static final Pattern VOICE = Pattern.compile("^\\[([^\\]]*)\\]\\s*");
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    private String done = "";
    private boolean words;
    private boolean speakers;

    public Recognizer(Model model, float sampleRate) {}

    public Recognizer(Model model, float sampleRate, SpeakerModel speaker) { speakers = speaker != null; }

    public void setWords(boolean words) { this.words = words; }

    /** True when an utterance ended; its text is then in getResult(). */
    public boolean acceptWaveForm(byte[] data, int len) {
        boolean ended = false;
        for (int i = 0; i < len; i++) {
            if (data[i] == '\n') { done = take(); ended = true; }
            else if (data[i] != 0) heard.write(data[i]);
        }
        return ended;
    }

    public String getResult() {
        String t = done;
        done = "";
        return result(t);
    }

    public String getPartialResult() {
        return new JSONObject(java.util.Map.of("partial", VOICE.matcher(current()).replaceFirst(""))).toString();
    }

    public String getFinalResult() {
        return result(take());
    }

    private String current() { return new String(heard.toByteArray(), StandardCharsets.UTF_8).trim(); }

    private String take() {
        String t = current();
        heard.reset();
        return t;
    }

    private String result(String text) {
        try {
            JSONObject o = new JSONObject();
            Matcher voice = VOICE.matcher(text);
            if (voice.find()) {
                if (speakers) o.put("spk", new JSONArray(vector(voice.group(1).trim())));
                text = text.substring(voice.end()).trim();
            }
            if (words) {
                JSONArray r = new JSONArray();
                for (String w : text.split("\\s+")) if (!w.isEmpty())
                    r.put(new JSONObject().put("word", w).put("conf", 1.0));
                o.put("result", r);
            }
            return o.put("text", text).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 128 values in [-1, 1]: the same voice always gives the same vector. */
    private static double[] vector(String voice) throws Exception {
        double[] v = new double[128];
        for (int i = 0, round = 0; i < v.length; round++) {
            byte[] h = MessageDigest.getInstance("SHA-256").digest((voice + "#" + round).getBytes(StandardCharsets.UTF_8));
            for (int j = 0; j < h.length && i < v.length; j++) v[i++] = h[j] / 128.0;
        }
        return v;
    }

    @Override public void close() {}
}
