// Stand-in for Vosk's org.vosk.Recognizer. It cannot hear: the audio bytes it is fed are taken as
// UTF-8 text, and a newline ends an utterance. It reports that text in Vosk's JSON: "partial",
// "text" and, with setWords(true), "result" with a conf per word. It gives no "spk".
package org.vosk;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class Recognizer implements AutoCloseable {
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    private String done = "";
    private boolean words;

    public Recognizer(Model model, float sampleRate) {}

    public Recognizer(Model model, float sampleRate, SpeakerModel speaker) {}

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
        return new JSONObject(java.util.Map.of("partial", current())).toString();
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

    @Override public void close() {}
}
