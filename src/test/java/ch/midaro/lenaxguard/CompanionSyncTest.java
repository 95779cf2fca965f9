/*
 * Runs the companion against a local guard server and checks four things. Answers come from posted
 * documents, and long conversations are compacted into files. Corrections, documents and the
 * utterance log travel through Sync. An answer that arrives after the activity closed is not
 * shown. A model file with the wrong checksum is rejected. The tests borrow CompanionTest's
 * microphone queue, controller and helpers through the static import, and its setUp and tearDown
 * through the mic instance, so its order of calls holds here too.
 */
package ch.midaro.lenaxguard;

import static ch.midaro.lenaxguard.CompanionTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubs.GuardServer;

/** Metrux with the guard-server stand-in: talking, corrections, documents, the log and the model check. */
@RunWith(RobolectricTestRunner.class)
public class CompanionSyncTest {
    /**
     * Used only to call CompanionTest's set-up and tear-down; the state they prepare lives in
     * CompanionTest's static fields.
     */
    private final CompanionTest mic = new CompanionTest();

    @Before public void setUp() throws Exception {
        mic.setUp();
        // The server must run before pairing. The code gets a nanoTime suffix that differs on
        // every run, so each test has its own family's documents and log. The test expects pair to
        // return null.
        GuardServer.start();
        // A device paired with its own family; the stand-in keeps one companion state per device.
        assertNull(Sync.pair(app, GuardServer.code("metrux-" + System.nanoTime())));
    }

    @After public void tearDown() {
        // Skipped while no companion activity has been built yet, since CompanionTest.tearDown
        // reads ctl.
        if (ctl != null) mic.tearDown();
    }

    /**
     * Reads a whole file as UTF-8 text, for checking the facts and summary files.
     */
    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Says one utterance and waits for the answer, whose speaking pauses the microphone. */
    private static void talk(CompanionActivity a, String s) throws Exception {
        hear(s);
        // hear returns once the decision is logged; waiting for a line that starts with "Metrux: "
        // also waits until the answer is shown.
        until(() -> a.line.getText().toString().startsWith("Metrux: "));
    }

    @Test public void talksFromDocumentsAndCompacts() throws Exception {
        // The document is posted before the activity starts, so the question below can be answered
        // from it.
        Sync.companion(app, "POST", "/companion/docs", new JSONObject().put("name", "Arzt")
                .put("text", "Der Zahnarzt heisst Doktor Huber. Die Praxis ist am Montag zu."));
        // A long wake window lets the later utterances be handled without saying the wake word
        // again.
        CompanionActivity a = start("{\"on\":true,\"window\":600}", null, true);
        hear("Metrux wie heisst der Zahnarzt");
        until(() -> a.line.getText().toString().contains("Metrux: Der Zahnarzt heisst Doktor Huber."));
        talk(a, "Mein Hund heisst Bello");
        File facts = new File(Knowledge.dir(app), "facts.md");
        // The fact is stored off the main thread, so the test polls for facts.md.
        until(() -> facts.exists());
        // Seven more answered turns, nine in all, must lead to exactly one compaction, as the next
        // wait requires.
        for (int i = 0; i < 7; i++) talk(a, "erzähl mir vom Tiger Nummer " + i);
        // The work thread writes the summary file first and then drops the compacted turns.
        until(() -> a.talk.compactions() == 1 && a.talk.turns().size() == a.talk.keepTurns);
        // The first compaction's summary must quote the earliest utterances, which were dropped
        // from the kept turns.
        File summary = new File(Knowledge.dir(app), "conversations").listFiles((d, n) -> n.endsWith("_summary_1.md"))[0];
        assertTrue(read(facts).contains("Mein Hund heisst Bello"));
        assertTrue(read(summary).contains("«Metrux wie heisst der Zahnarzt», «Mein Hund heisst Bello»"));
        // The quiz comes from the companion server, made from the documents.
        hear("Rätsel");
        // The game view opens only once the quiz round has arrived from the server.
        until(() -> a.game != null && a.game.round() != null);
        assertTrue(a.game.round().prompt.startsWith("Welches Wort fehlt"));
    }

    @Test public void correctionsDocumentsAndLogGoThroughTheSync() throws Exception {
        Sync.companion(app, "POST", "/companion/corrections",
                new JSONObject().put("heard", "mach die Musik dicker").put("intent", "louder"));
        Sync.companion(app, "POST", "/companion/docs", new JSONObject().put("name", "Oma").put("text", "Oma wohnt in Bern."));
        CompanionActivity a = start("{\"on\":true}", null, true);
        int v = volume();
        JSONObject d = hear("Metrux mach die Musik dicker");
        assertEquals("louder", d.getString("intent"));
        assertEquals(v + 1, volume());
        assertTrue(new File(Knowledge.dir(app), "documents/1_Oma.md").exists());
        ctl.destroy();
        until(() -> {
            try {
                JSONArray log = Sync.companion(app, "GET", "/companion/log", null).getJSONArray("entries");
                return log.length() == 1 && log.getJSONObject(0).getString("heard").equals("Metrux mach die Musik dicker");
            } catch (Exception e) { return false; }
        });
    }

    @Test public void answerAfterClosingIsDropped() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        CompanionActivity a = start("{\"on\":true}", null, true);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The server answers only after the companion closed.
        synchronized (GuardServer.class) {
            hear("Metrux erzähl mir vom Tiger");
            ctl.destroy();
        }
        until(() -> {
            try {
                return Sync.companion(app, "GET", "/companion/log", null).getJSONArray("entries").length() == 1;
            } catch (Exception e) { return false; }
        });
        assertFalse(a.line.getText().toString().startsWith("Metrux: "));
    }

    @Test public void wrongModelFileIsRefused() throws Exception {
        GuardServer.file(new URL(BuildConfig.MODEL_URL).getPath(), "kein Modell".getBytes(StandardCharsets.UTF_8));
        CompanionActivity a = start("{\"on\":true}", null, false);
        until(() -> a.line.getText().toString().contains("Prüfsumme stimmt nicht"));
        assertFalse(a.engine.loaded());
        assertFalse(CompanionActivity.modelDir(app, "model").exists());
    }
}
