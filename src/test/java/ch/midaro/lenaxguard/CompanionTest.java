/*
 * Drives the companion activity under Robolectric by feeding text lines into the audio recorder,
 * where the recognizer takes the bytes as spoken words. It reads each decision back from the
 * JSON-lines log the app writes. start stores the companion rules and builds the activity, hear
 * pushes one utterance and waits for its log line, and until polls a condition while running the
 * main looper. The microphone queue, application and controller are static so CompanionSyncTest
 * can share them. setUp must come before start and tearDown after, or the microphone thread keeps
 * reading into the next test.
 */
package ch.midaro.lenaxguard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

/** Speaks to Metrux through the Vosk stand-in: the microphone's bytes are the words. */
@RunWith(RobolectricTestRunner.class)
public class CompanionTest {
    /**
     * Utterances waiting for the recorder; each entry is one chunk of text bytes ending in a
     * newline.
     */
    static final BlockingQueue<byte[]> MIC = new LinkedBlockingQueue<>();
    static Application app;
    static ActivityController<CompanionActivity> ctl;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Leftovers from an earlier test would otherwise be heard first.
        MIC.clear();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                try {
                    // A short poll, so a read without speech returns 0 bytes after 20 ms instead
                    // of blocking the recording thread.
                    byte[] d = MIC.poll(20, TimeUnit.MILLISECONDS);
                    if (d == null) return 0;
                    // The whole chunk is copied at once, so one queued utterance arrives in a
                    // single read.
                    System.arraycopy(d, 0, b, off, d.length);
                    return d.length;
                } catch (InterruptedException e) { return 0; }
            }
        });
        // The shadow application grants RECORD_AUDIO so the activity may record.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Ends the microphone thread, which would else hear the next test. */
    @After public void tearDown() {
        // Tests that destroy the activity themselves leave it destroyed, and it is not destroyed a
        // second time.
        if (!ctl.get().isDestroyed()) ctl.destroy();
    }

    /** Starts the companion with these settings; the speech models count as installed when asked. */
    static CompanionActivity start(String settings, String open, boolean models) throws Exception {
        // Empty folders named model and spk are enough for the models to count as installed, so no
        // download is attempted.
        if (models) for (String m : new String[]{"model", "spk"}) CompanionActivity.modelDir(app, m).mkdirs();
        // The settings JSON is stored as rules.companion before the activity reads the rules.
        Rules.store(app, new JSONObject().put("rules", new JSONObject().put("companion", new JSONObject(settings))));
        // open goes in as the "open" extra; the games test passes "games" to start at the game
        // menu.
        ctl = Robolectric.buildActivity(CompanionActivity.class,
                new Intent(app, CompanionActivity.class).putExtra("open", open)).setup();
        CompanionActivity a = ctl.get();
        // Waiting for micOn makes sure the first hear is read by a running microphone.
        if (models) until(() -> a.engine.micOn());
        return a;
    }

    static void until(BooleanSupplier done) throws Exception {
        // Up to 1000 rounds of a 10 ms sleep, about 10 s, each followed by running due main-looper
        // tasks, so callbacks posted from background threads can make done true.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Checks once more, so a condition that never came true fails the test here.
        assertTrue(done.getAsBoolean());
    }

    static List<String> log() throws Exception {
        // Each line of companion/log.jsonl is one JSON decision; a missing file means no decisions
        // yet.
        File f = new File(app.getFilesDir(), "companion/log.jsonl");
        return f.exists() ? Files.readAllLines(f.toPath()) : List.of();
    }

    /** Says one utterance after what was spoken before has ended; returns the logged decision. */
    static JSONObject hear(String s) throws Exception {
        // Advances the paused main looper by 1.6 s first, so whatever was being spoken counts as
        // finished before the next utterance.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        // Counting the lines before speaking lets the new entry be found at index n, even when
        // earlier entries exist.
        int n = log().size();
        // The newline ends the utterance in the text the recorder delivers.
        MIC.add((s + "\n").getBytes(StandardCharsets.UTF_8));
        until(() -> { try { return log().size() > n; } catch (Exception e) { return false; } });
        return new JSONObject(log().get(n));
    }

    static int volume() {
        // The music stream is the one the volume intents change.
        return app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test public void offSaysSoAndDoesNotListen() throws Exception {
        // With the companion off, no engine is created and the line says it is switched off.
        CompanionActivity a = start("{\"on\":false}", null, false);
        assertNull(a.engine);
        assertTrue(a.line.getText().toString().contains("ausgeschaltet"));
    }

    @Test public void wakesOnMetruxAndActsWithinMaxVol() throws Exception {
        // Starting at 6 makes both a raise and the cap visible.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        CompanionActivity a = start("{\"on\":true,\"window\":30,\"maxVol\":50}", null, true);
        // Without the wake word the command is dropped and the volume stays at 6.
        assertEquals("DROP", hear("lauter").getString("kind"));
        assertEquals(6, volume());
        assertEquals("WAKE", hear("Metrux").getString("kind"));
        // Inside the wake window after "Metrux", the same word raises the volume by one, from 6 to
        // 7.
        assertEquals("louder", hear("lauter").getString("intent"));
        assertEquals(7, volume());
        hear("lauter");
        // maxVol 50 caps the volume at 50 % of the stream maximum of 15, which is 7.5, so 7 is the
        // highest value reached and the second raise does nothing.
        assertEquals("maxVol 50 % of 15", 7, volume());
        JSONObject music = hear("Metrux spiel Musik von Queen");
        assertEquals("ACT", music.getString("kind"));
        // The play command opens a media search in the named app, with the artist lowercased as
        // the query.
        Intent spotify = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, spotify.getAction());
        assertEquals("com.spotify.music", spotify.getPackage());
        assertEquals("queen", spotify.getStringExtra(SearchManager.QUERY));
    }

    @Test public void asksRefusesAndIgnoresTalkToMama() throws Exception {
        CompanionActivity a = start("{\"on\":true,\"window\":30}", null, true);
        // A purchase is refused outright, and the screen shows that it is locked.
        JSONObject buy = hear("Metrux kauf das");
        assertEquals("BLOCKED", buy.getString("kind"));
        assertTrue(a.line.getText().toString().contains("gesperrt"));
        // Sleeping is only suggested; the plain "ja" that follows is taken as the answer and
        // carries it out.
        assertEquals("SUGGEST", hear("Metrux schlafen").getString("kind"));
        JSONObject yes = hear("ja");
        assertEquals("yes", yes.getString("intent"));
        assertTrue(yes.getString("done").startsWith("schläft"));
        // Waking again puts the next utterance inside the window; a sentence addressed to Mama is
        // still ignored and leaves the volume alone.
        hear("Metrux");
        int v = volume();
        assertEquals("IGNORE", hear("Mama mach lauter").getString("kind"));
        assertEquals(v, volume());
    }

    @Test public void voicePrintFromThreeUtterancesIgnoresAnotherVoice() throws Exception {
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        start("{\"on\":true,\"window\":30}", null, true);
        // The bracketed name marks which voice says the line; three wake words from the same voice
        // fill the voiceprint file with three lines.
        for (int i = 0; i < 3; i++) hear("[Lena] Metrux");
        File print = new File(app.getFilesDir(), "companion/voiceprint.txt");
        assertEquals(3, Files.readAllLines(print.toPath()).size());
        // Another voice is ignored even with the wake word, and the decision gives "andere Stimme"
        // as the reason.
        JSONObject other = hear("[Tom] Metrux lauter");
        assertEquals("IGNORE", other.getString("kind"));
        assertEquals("andere Stimme", other.getString("done"));
        assertEquals(6, volume());
        assertEquals("andere Stimme", hear("[Papa] Metrux lauter").getString("done"));
        assertEquals(6, volume());
        assertEquals("louder", hear("[Lena] Metrux lauter").getString("intent"));
        assertEquals(7, volume());
        // After a restart the voiceprint is read back from the file: the other voices are still
        // ignored, and the file does not grow.
        ctl.destroy();
        start("{\"on\":true,\"window\":30}", null, true);
        assertEquals("andere Stimme", hear("[Tom] Metrux lauter").getString("done"));
        assertEquals("andere Stimme", hear("[Papa] Metrux leiser").getString("done"));
        assertEquals(7, volume());
        assertEquals(3, Files.readAllLines(print.toPath()).size());
    }

    @Test public void parentsFeedATestFile() throws Exception {
        // Unlocking the rules gives parents the control used below to feed a file.
        Rules.unlock(app);
        CompanionActivity a = start("{\"on\":true}", null, true);
        ((LinearLayout) a.line.getParent()).getChildAt(2).performClick();
        // Clicking the line's third sibling started a picker; its intent is needed to deliver the
        // result.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri wav = Uri.parse("content://test/metrux.wav");
        // 44 filler bytes come before the utterance text, which the app reads as it reads
        // microphone input.
        byte[] b = ("0".repeat(44) + "Metrux kauf das\n").getBytes(StandardCharsets.UTF_8);
        shadowOf(app.getContentResolver()).registerInputStream(wav, new ByteArrayInputStream(b));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(wav));
        // The file's utterance is decided like spoken input and logged as the only entry.
        until(() -> { try { return log().size() == 1; } catch (Exception e) { return false; } });
        assertEquals("BLOCKED", new JSONObject(log().get(0)).getString("kind"));
    }

    @Test public void fiveGamesByTapAndVoiceKeepStars() throws Exception {
        // The index equals the number, so words[3] is "drei" for an answer of 3.
        String[] words = {"null", "eins", "zwei", "drei", "vier", "fünf", "sechs", "sieben", "acht"};
        CompanionActivity a = start("{\"on\":true}", "games", true);
        GameView g = a.game;
        // The menu is being spoken: the microphone must not take its game names for the child's choice.
        MIC.add("Tiere\n".getBytes(StandardCharsets.UTF_8));
        // Waits until the recorder has taken the word, then gives the app 100 ms and a looper
        // pass; no game may start from it while the menu is being spoken.
        until(MIC::isEmpty);
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertNull(g.type());
        // Taps go by view tag; tapping the right option of the first round earns the first star.
        g.tap("game_animals");
        g.tap("game_ans_" + g.round().right);
        assertEquals(1, g.stars());
        // A game name heard outside the menu speech switches the game.
        assertEquals("GAME", hear("Zählen").getString("kind"));
        assertEquals(Games.Type.COUNT, g.type());
        // The right option is a number as text, and saying its word answers the counting round.
        hear(words[Integer.parseInt(g.round().options[g.round().right])]);
        assertEquals(2, g.stars());
        hear("Trommeln");
        // Five seconds of looper time pass, then as many random taps as the round has beats, then
        // 2.1 s more, which brings the third star.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        for (int i = 0; i < g.round().beats; i++) g.tapRandom();
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals(3, g.stars());
        hear("Rätsel");
        // The quiz round can arrive after the switch, so the test waits for it.
        until(() -> g.round() != null && g.round().type == Games.Type.QUIZ);
        hear(g.round().options[g.round().right]);
        assertEquals(4, g.stars());
        hear("Farben");
        g.tapRandom();
        // game.json holds the current game type and star count; the random colour tap left the
        // stars at 4.
        JSONObject state = new JSONObject(new String(Files.readAllBytes(
                new File(app.getFilesDir(), "companion/game.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("colors", state.getString("type"));
        assertEquals(4, state.getInt("stars"));
        // Straight from the colours to the animals: «weiter» gives a new round, not new colours.
        hear("Tiere");
        // After switching, «weiter» starts a new round of the current game.
        assertTrue(hear("Metrux weiter").getString("done").startsWith("Spiel: neue Runde"));
    }
}
