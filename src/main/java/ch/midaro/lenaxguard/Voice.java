package ch.midaro.lenaxguard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

/**
 * Deutsche Sprachausgabe über TextToSpeech. Fortschritt geht an
 * {@link Events} auf dem Main-Thread; ohne Stimme folgt onSpeakDone nach
 * geschätzter Dauer, höchstens 1,5 s.
 */
final class Voice {

    interface Events {
        /** @param estimateMs geschätzte Sprechdauer */
        void onSpeakStart(String text, long estimateMs);
        /** Ein Wort wird gesprochen. */
        void onWord();
        /** Sprechen beendet oder abgebrochen. */
        void onSpeakDone();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Events ev;
    private TextToSpeech tts;
    private boolean ok;
    private volatile int seq;

    Voice(Context ctx, Events ev) {
        this.ev = ev;
        tts = new TextToSpeech(ctx.getApplicationContext(), status -> {
            if (status != TextToSpeech.SUCCESS) return;
            int r = tts.setLanguage(Locale.GERMAN);
            ok = r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED;
            tts.setSpeechRate(0.95f);
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {}
                @Override public void onRangeStart(String id, int s, int e, int f) { main.post(ev::onWord); }
                @Override public void onDone(String id) { main.post(ev::onSpeakDone); }
                @Override public void onError(String id) { main.post(ev::onSpeakDone); }
                // Stopped speech is done too; one cut off by the next say() gets that one's done.
                @Override public void onStop(String id, boolean interrupted) {
                    if (id.equals("lx" + seq)) main.post(ev::onSpeakDone);
                }
            });
        });
    }

    boolean available() { return ok; }

    /** Spricht den Text, danach onSpeakDone (geschätzt, falls keine Stimme). */
    void say(String text) {
        long est = Math.max(600, text.length() * 70L);
        ev.onSpeakStart(text, est);
        if (!ok) { main.postDelayed(ev::onSpeakDone, Math.min(est, 1500)); return; }
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "lx" + (++seq));
    }

    void stop() { if (tts != null) tts.stop(); }

    /** TTS-Dienst freigeben. */
    void close() { if (tts != null) { tts.shutdown(); tts = null; } }
}
