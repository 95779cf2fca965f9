/*
 * Plays short sound cues from a small additive synthesizer, each on its own thread, with no audio
 * files. The named cues and tap() all pass frequencies, a start gap and a duration to chime(),
 * which renders the notes into one 16-bit mono buffer and plays it through a static AudioTrack.
 */
package ch.midaro.lenaxguard;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.Random;

/** Toene aus einem schlichten Synthesizer, ohne Asset. */
final class Earcons {

    private Earcons() {}

    /**
     * Sample rate in Hz, used for rendering and for playback.
     */
    private static final int SR = 22050;
    private static final Random RND = new Random();
    /** Pentatonik, passt immer zusammen. */
    static final double[] PENTA = {261.63, 293.66, 329.63, 392.0, 440.0, 523.25, 587.33, 659.25, 783.99, 880.0};

    static void ready() { chime(new double[]{659.25, 987.77}, 0.09, 0.22); }
    static void listen() { chime(new double[]{880.0}, 0, 0.12); }
    static void ok() { chime(new double[]{523.25, 659.25, 783.99}, 0.07, 0.25); }
    static void refuse() { chime(new double[]{392.0, 329.63}, 0.12, 0.3); }

    static void tap(double pos) {
        // Maps pos from 0 to 1 onto the ten scale notes; 0.5 gives round(4.5) = 5, the sixth
        // entry, and values outside the range are clamped to the ends.
        int i = Math.max(0, Math.min(PENTA.length - 1, (int) Math.round(pos * (PENTA.length - 1))));
        chime(new double[]{PENTA[i]}, 0, 0.45);
    }

    static void chime(final double[] freqs, final double gap, final double dur) {
        new Thread(() -> {
            // Tonhoehe leicht schwanken lassen, jedes Mal ein etwas anderer Klang.
            double spread = 1 + (RND.nextDouble() - 0.5) * 0.01;
            // Covers the last note's start plus one duration; three notes with gap 0.07 and
            // duration 0.25 give (2 * 0.07 + 0.25) * 22050, about 8599 samples.
            int n = (int) (((freqs.length - 1) * gap + dur) * SR);
            short[] buf = new short[n];
            for (int ni = 0; ni < freqs.length; ni++) {
                // Each note starts gap seconds after the previous one, so notes overlap when gap
                // is shorter than dur and their samples add up.
                int start = (int) (gap * SR * ni);
                int len = (int) (dur * SR);
                double f0 = freqs[ni] * spread;
                for (int i = 0; i < len; i++) {
                    int pos = start + i;
                    // Guards against rounding in start and len running past the buffer end.
                    if (pos >= n) break;
                    double t = i / (double) SR;
                    // An 8 ms linear fade-in, then a decay scaled to the duration, so every note
                    // has fallen to exp(-7) of its peak at its end whatever its length.
                    double attack = Math.min(1, t / 0.008);
                    double env = attack * Math.exp(-t * 7 / dur);
                    // Fundamental plus a quieter second harmonic.
                    double s = Math.sin(2 * Math.PI * f0 * t) * 0.7
                            + Math.sin(4 * Math.PI * f0 * t) * 0.15;
                    int v = buf[pos] + (int) (s * env * 9000);
                    // Clamped to the short range so overlapping notes saturate instead of wrapping
                    // around.
                    buf[pos] = (short) Math.max(-32768, Math.min(32767, v));
                }
            }
            // Any failure while building or playing the track is dropped, so a cue never reaches
            // the caller as an error.
            try {
                AudioTrack track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(SR).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                        .setBufferSizeInBytes(n * 2)
                        .setTransferMode(AudioTrack.MODE_STATIC).build();
                track.write(buf, 0, n);
                track.play();
                // Waits for the whole buffer to play, plus 100 ms, before releasing the track.
                Thread.sleep(n * 1000L / SR + 100);
                track.release();
            } catch (Exception ignore) {}
        }, "earcon").start();
    }
}
