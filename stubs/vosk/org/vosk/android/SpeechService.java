// Stand-in for Vosk's org.vosk.android.SpeechService: reads the microphone through AudioRecord as
// Vosk does and hands the bytes to the stand-in Recognizer; results reach the listener on the main
// thread.
package org.vosk.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.vosk.Recognizer;

public class SpeechService {
    private final Recognizer recognizer;
    private final AudioRecord recorder;
    private final int bufferSize;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean paused, stopped;
    private Thread thread;

    public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
        this.recognizer = recognizer;
        bufferSize = Math.round(sampleRate * 0.2f);
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, (int) sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
        if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
            recorder.release();
            throw new IOException("Failed to initialize recorder. Microphone might be already in use.");
        }
    }

    public boolean startListening(RecognitionListener listener) {
        if (thread != null) return false;
        stopped = false;
        thread = new Thread(() -> {
            recorder.startRecording();
            byte[] buf = new byte[bufferSize];
            while (!stopped) {
                int n = recorder.read(buf, 0, buf.length);
                if (n < 0) { main.post(() -> listener.onError(new IOException("error reading audio"))); break; }
                if (!paused && n > 0) feed(recognizer, buf, n, main, listener);
            }
            recorder.stop();
            String f = recognizer.getFinalResult();
            main.post(() -> listener.onFinalResult(f));
        }, "vosk-mic");
        thread.start();
        return true;
    }

    /** Hands bytes to the recognizer; a result or a partial result goes to the listener. */
    static void feed(Recognizer recognizer, byte[] buf, int n, Handler main, RecognitionListener listener) {
        if (recognizer.acceptWaveForm(buf, n)) {
            String r = recognizer.getResult();
            main.post(() -> listener.onResult(r));
        } else {
            String p = recognizer.getPartialResult();
            main.post(() -> listener.onPartialResult(p));
        }
    }

    public void setPause(boolean paused) { this.paused = paused; }

    public boolean stop() {
        if (thread == null) return false;
        stopped = true;
        try { thread.join(); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        thread = null;
        return true;
    }

    public void shutdown() { recorder.release(); }
}
