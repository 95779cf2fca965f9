/*
 * Runs offline Vosk speech recognition from the microphone or from a WAV file, sharing one loaded
 * model and an optional speaker model. Each source gets a fresh Recognizer with word results
 * enabled. Both sources report to one RecognitionListener, which parses the result JSON and passes
 * the text, the mean word confidence and any speaker vector to the Listener. startMic() and
 * feedWav() do nothing until load() has succeeded. close() stops both sources before freeing the
 * models.
 */
package ch.midaro.lenaxguard;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.SpeakerModel;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;
import org.vosk.android.SpeechStreamService;

/** Spracherkennung auf Basis von Vosk, aus dem Mikrofon oder aus einer WAV-Datei.
 *  Das Modell wird nur ein Mal geladen; Ergebnisse gehen an den Listener. */
final class SpeechEngine {

    private static final String TAG = "LGSpeech";
    /**
     * Sample rate in Hz for microphone capture and for file data, which is read as samples at this
     * rate.
     */
    static final float RATE = 16000f;

    interface Listener {
        /** confidence = Mittel über die Wörter; -1 = unbekannt. speaker = Sprechervektor
         *  aus "spk" oder null. */
        void onUtterance(String text, double confidence, double[] speaker);
        void onPartial(String text);
        void onError(String message);
    }

    private final Listener l;
    private Model model;
    private SpeakerModel spkModel;
    private SpeechService mic;
    private SpeechStreamService file;

    SpeechEngine(Listener l) { this.l = l; }

    /**
     * Loads only once; later calls keep the first model, even if they name another directory.
     */
    void load(File modelDir) throws IOException {
        if (model == null) model = new Model(modelDir.getAbsolutePath());
    }

    boolean loaded() { return model != null; }

    void loadSpeaker(File dir) throws IOException {
        if (spkModel == null) spkModel = new SpeakerModel(dir.getAbsolutePath());
    }

    boolean hasSpeaker() { return spkModel != null; }

    /** Neuer Recognizer mit Wortergebnissen, mit Sprechermodell falls geladen. */
    private Recognizer recognizer() throws Exception {
        // With a speaker model loaded, results also carry an "spk" vector.
        Recognizer r = spkModel != null
                ? new Recognizer(model, RATE, spkModel)
                : new Recognizer(model, RATE);
        r.setWords(true);
        return r;
    }

    /** Mikrofon starten. Ohne Wirkung, wenn kein Modell geladen ist oder es schon läuft. */
    void startMic() {
        // On failure mic is reset to null, so a later call can try again.
        if (model == null || mic != null) return;
        try {
            mic = new SpeechService(recognizer(), RATE);
            mic.startListening(listener);
        } catch (Exception e) {
            Log.w(TAG, "Mikrofon: " + e);
            l.onError("Mikrofon nicht verfügbar");
            mic = null;
        }
    }

    /** Mikrofon pausieren oder weiterlaufen lassen. */
    void pauseMic(boolean pause) { if (mic != null) mic.setPause(pause); }

    void stopMic() {
        // stop() ends listening and shutdown() releases the service before the reference is
        // dropped.
        if (mic != null) { mic.stop(); mic.shutdown(); mic = null; }
    }

    boolean micOn() { return mic != null; }

    /** Eine WAV-Datei einspeisen (Dateitest). Beendet einen laufenden Auftrag. */
    void feedWav(File wav) {
        if (model == null) return;
        try {
            // A running file job is stopped first, so only one file feeds the recognizer at a
            // time.
            if (file != null) file.stop();
            InputStream in = new FileInputStream(wav);
            try {
                // 44-Byte-WAV-Kopf überspringen; der Rest wird als Rohdaten gelesen.
                if (in.skip(44) != 44) throw new IllegalStateException("WAV zu kurz");
                // Only the first 44 bytes are skipped, so the file needs a plain 44-byte header
                // followed by raw samples. If setup fails the stream is closed here; otherwise the
                // service keeps it.
                file = new SpeechStreamService(recognizer(), in, RATE);
            } catch (Exception e) {
                in.close();
                throw e;
            }
            file.start(listener);
        } catch (Exception e) {
            Log.w(TAG, "Datei: " + e);
            l.onError("Testdatei: " + e.getMessage());
        }
    }

    void close() {
        // Sources stop before the models close, because their recognizers use those models.
        // Afterwards load() can load a model again.
        stopMic();
        if (file != null) { file.stop(); file = null; }
        if (model != null) { model.close(); model = null; }
        if (spkModel != null) { spkModel.close(); spkModel = null; }
    }

    private final RecognitionListener listener = new RecognitionListener() {
        // Intermediate and final results take the same path, and timeouts are ignored.
        @Override public void onResult(String json) { deliver(json); }
        @Override public void onFinalResult(String json) { deliver(json); }
        @Override public void onPartialResult(String json) {
            try { l.onPartial(new JSONObject(json).optString("partial")); } catch (Exception ignored) {}
        }
        @Override public void onError(Exception e) { l.onError(String.valueOf(e.getMessage())); }
        @Override public void onTimeout() {}
    };

    private void deliver(String json) {
        try {
            JSONObject o = new JSONObject(json);
            String text = o.optString("text").trim();
            // Empty results, such as silence, are not passed on.
            if (text.isEmpty()) return;
            JSONArray wa = o.optJSONArray("result");
            double conf = -1;
            if (wa != null && wa.length() > 0) {
                double sum = 0;
                // A word without "conf" counts as 1, e.g. words with 0.9, 0.7 and none give (0.9 +
                // 0.7 + 1) / 3 ≈ 0.87. Without a word list the confidence stays -1.
                for (int i = 0; i < wa.length(); i++) sum += wa.getJSONObject(i).optDouble("conf", 1);
                conf = sum / wa.length();
            }
            // "spk"-Array von Vosk (Sprechervektor) oder fehlend.
            JSONArray spkA = o.optJSONArray("spk");
            double[] spk = null;
            if (spkA != null && spkA.length() > 0) {
                spk = new double[spkA.length()];
                // Non-numeric entries become NaN through optDouble.
                for (int i = 0; i < spk.length; i++) spk[i] = spkA.optDouble(i);
            }
            l.onUtterance(text, conf, spk);
        } catch (Exception e) {
            // Malformed JSON and exceptions thrown by the listener are logged and dropped.
            Log.w(TAG, "Ergebnis: " + e);
        }
    }
}
