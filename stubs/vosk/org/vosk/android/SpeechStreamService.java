// Stand-in for Vosk's org.vosk.android.SpeechStreamService: reads the given stream and hands the
// bytes to the stand-in Recognizer; results reach the listener on the main thread.
package org.vosk.android;

import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;

import org.vosk.Recognizer;

public class SpeechStreamService {
    private final Recognizer recognizer;
    private final InputStream in;
    private final int bufferSize;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean stopped;
    private Thread thread;

    public SpeechStreamService(Recognizer recognizer, InputStream in, float sampleRate) {
        this.recognizer = recognizer;
        this.in = in;
        bufferSize = Math.round(sampleRate * 0.4f);
    }

    public void start(RecognitionListener listener) {
        if (thread != null) return;
        thread = new Thread(() -> {
            byte[] buf = new byte[bufferSize];
            try (InputStream s = in) {
                for (int n; !stopped && (n = s.read(buf)) >= 0; ) SpeechService.feed(recognizer, buf, n, main, listener);
                String f = recognizer.getFinalResult();
                main.post(() -> listener.onFinalResult(f));
            } catch (Exception e) {
                main.post(() -> listener.onError(e));
            }
        }, "vosk-stream");
        thread.start();
    }

    public void stop() {
        stopped = true;
        Thread t = thread;
        if (t != null) try { t.join(); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        thread = null;
    }
}
