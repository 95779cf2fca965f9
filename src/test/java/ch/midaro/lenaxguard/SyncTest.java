/*
 * Tests Sync against GuardServer: pairing, rules coming down, consent, the trust and warning
 * screens, uploads of usage and logs, list downloads, the request for more time, companion files,
 * and a device removed by the server. Each test first sets a named device's rules on the server
 * and pairs with its code. It then checks both the device's stored policy and what
 * GuardServer.state recorded. Uploads are checked before and after Sync.consent(app, true) to show
 * that consent gates them. The UI helpers at the end match button text exactly, and await polls
 * for results that background calls post to the main thread.
 */
package ch.midaro.lenaxguard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.GuardServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void server() throws Exception {
        GuardServer.start();
        // Leaves the device unpaired, so each test pairs for itself.
        Secret.clear(app);
        // No update check in the background while these tests sync (UpdateTest checks updates).
        Sync.prefs(app).edit().putLong("updCheckedAt", System.currentTimeMillis()).commit();
    }

    /** The parents set the rules and hand out a code; the device pairs with it. */
    private void pair(String device, JSONObject rules) throws Exception {
        GuardServer.rules(device, rules);
        // Sync.pair returning null means success here; any message fails the test.
        assertNull(Sync.pair(app, GuardServer.code(device)));
    }

    private JSONObject serverRules(String device) throws Exception {
        // Reads back the rules the device wrote to the server, such as its consent or a PIN
        // exception.
        return GuardServer.state(device).getJSONObject("policy").getJSONObject("rules");
    }

    @Test public void pairsAndTheParentsRulesChangeWhatTheDeviceDoes() throws Exception {
        // A wrong code is refused with a message, and neither the pairing nor any rules are
        // stored.
        String refused = Sync.pair(app, "12-falsch");
        assertTrue(refused, refused.startsWith("Dieser Code ist falsch"));
        assertFalse(Sync.paired(app));
        assertFalse(Sync.prefs(app).contains("rules"));

        pair("lena", new JSONObject().put("apps", new JSONObject().put("com.game", new JSONObject().put("m", "block"))));
        assertTrue(Sync.paired(app));
        assertEquals("block", Rules.policy(app).mode.get("com.game"));
        // Pairing schedules the sync job as periodic and needing any network.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(SyncJob.ID);
        assertTrue(job.isPeriodic());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        // New rules on the server reach the device only at the next Sync.sync. These rules drop
        // the block on com.game.
        GuardServer.rules("lena", new JSONObject().put("dailyMax", 60)
                .put("net", new JSONObject().put("on", true).put("block", new org.json.JSONArray().put("casino.example"))));
        Activity main = Robolectric.setupActivity(MainActivity.class);
        // The main screen is opened before the sync, so the test shows that an already open screen
        // catches up.
        assertNull(Sync.sync(app));
        // The open main screen follows the new rules.
        ShadowLooper.idleMainLooper(GuardService.EVERY_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(shown(main), shown(main).contains("Netzfilter aus"));
        assertNull(Rules.policy(app).mode.get("com.game"));
        assertEquals(60, Rules.policy(app).dailyMax);
        assertTrue(NetRules.on(app));
        assertTrue(NetRules.policy(app).block.contains("casino.example"));
    }

    @Test public void trustScreenConsentBothWaysAccessListAndAbuseReport() throws Exception {
        pair("mia", new JSONObject().put("profile", "adult"));
        Activity trust = Robolectric.setupActivity(TrustActivity.class);
        // The screen shows the consent state, which stays open until the user chooses.
        assertTrue(shown(trust).contains("Stand: noch offen"));
        click(trust, "Ich stimme zu");
        await(trust, "Danke. Du kannst die Zustimmung");
        assertTrue(shown(trust).contains("Stand: zugestimmt"));
        assertTrue(NetRules.mayReport(app));
        // Consent goes up as yes or no in the rules on the server, and NetRules.mayReport follows
        // it both ways.
        assertEquals("yes", serverRules("mia").getString("consent"));
        click(trust, "Zustimmung zurückziehen");
        await(trust, "Stand: nicht zugestimmt");
        assertFalse(NetRules.mayReport(app));
        assertEquals("no", serverRules("mia").getString("consent"));

        // A parent's look at App-Nutzung registered on the server shows as the name and subject on
        // two lines.
        GuardServer.look("mia", "Mama", "App-Nutzung");
        click(trust, "Wer hat was angesehen");
        await(trust, "Mama\nApp-Nutzung");

        Activity abuse = Robolectric.buildActivity(TrustActivity.class,
                new Intent(app, TrustActivity.class).putExtra("show", "abuse")).setup().get();
        // Field 1 is the sender's address and field 0 the report text. Sending with only the
        // address is refused, and nothing reaches the server.
        views(abuse.getWindow().getDecorView(), EditText.class).get(1).setText("mia@example.org");
        click(abuse, "Meldung senden");
        await(abuse, "Bitte schreib zuerst, was passiert ist.");
        assertEquals(0, GuardServer.state("mia").getJSONArray("abuse").length());
        // The refused report comes back with what was typed.
        List<EditText> fields = views(abuse.getWindow().getDecorView(), EditText.class);
        assertEquals("mia@example.org", fields.get(1).getText().toString());
        fields.get(0).setText("Mein Handy wird heimlich gelesen.");
        click(abuse, "Meldung senden");
        await(abuse, "Die Meldung ist bei Beispiel AG angekommen.");
        JSONObject report = GuardServer.state("mia").getJSONArray("abuse").getJSONObject(0);
        assertEquals("Mein Handy wird heimlich gelesen.", report.getString("text"));
        assertEquals("mia@example.org", report.getString("from"));
    }

    @Test public void pinExceptionFromTheWarningReachesTheServerAndComesBackAsRule() throws Exception {
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // Uses the same PBKDF2 parameters as GuardTest.hash. UpdateCheck.hex turns the 20 bytes
        // into the hash field.
        byte[] h = f.generateSecret(new PBEKeySpec("4711".toCharArray(), "salz".getBytes(), 1000, 160)).getEncoded();
        pair("tim", new JSONObject().put("profile", "adult").put("net", new JSONObject().put("on", true)).put("pin", new JSONObject()
                .put("salt", "salz").put("rounds", 1000).put("hash", UpdateCheck.hex(h))));
        // Opened as for a blocked gambling site. Heute grants an exception for today once the
        // parents' PIN is given.
        Activity warn = Robolectric.buildActivity(WarnActivity.class, new Intent(app, WarnActivity.class)
                .putExtra("base", "casino.example").putExtra("area", "gambling").putExtra("act", "block")).setup().get();
        click(warn, "Eltern: Ausnahme mit PIN");
        views(warn.getWindow().getDecorView(), EditText.class).get(0).setText("4711");
        click(warn, "Heute");
        await(warn, "Erlaubt und in der Übersicht eingetragen.");
        // The exception goes up with kind site, the host as value and u, an end time in seconds
        // that lies in the future.
        JSONObject ex = serverRules("tim").getJSONArray("except").getJSONObject(0);
        assertEquals("site", ex.getString("k"));
        assertEquals("casino.example", ex.getString("v"));
        assertTrue(ex.getLong("u") * 1000 > System.currentTimeMillis());
        assertNull(Sync.sync(app));
        // After a sync the device stores the same end time in milliseconds; for example, u 100
        // becomes 100000.
        assertEquals(ex.getLong("u") * 1000, (long) NetRules.policy(app).except.get("casino.example"));
    }

    @Test public void usageAndCompanionLogGoUpForAnAdultOnlyWithConsent() throws Exception {
        pair("ben", new JSONObject().put("profile", "adult").put("companion", new JSONObject().put("on", true)));
        Knowledge.log(app, new JSONObject().put("heard", "Metrux lauter").put("kind", "act"));
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        UsageStatsManager usm = app.getSystemService(UsageStatsManager.class);
        // com.game was in front from 600 s ago until 60 s ago, which makes 540000 ms of use.
        shadowOf(usm).addEvent("com.game", now - 600_000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usm).addEvent("com.game", now - 60_000, UsageEvents.Event.MOVE_TO_BACKGROUND);
        // Registered as a launcher app, the same way GuardTest.activity does.
        ResolveInfo game = new ResolveInfo();
        game.activityInfo = new ActivityInfo();
        game.activityInfo.packageName = "com.game";
        game.activityInfo.name = "com.game.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), game);

        // Even for an adult, the first sync without consent sends neither usage nor the log.
        assertNull(Sync.sync(app));
        assertFalse(GuardServer.state("ben").has("/usage"));
        assertFalse(GuardServer.state("ben").has("log"));
        assertNull(Sync.consent(app, true));
        assertNull(Sync.sync(app));
        assertEquals("Metrux lauter", GuardServer.state("ben").getJSONArray("log").getJSONObject(0).getString("heard"));
        JSONObject buckets = GuardServer.state("ben").getJSONArray("/usage").getJSONObject(0).getJSONObject("buckets");
        long ms = 0;
        // Bucket keys end in |package, and the first array value is the time in ms. Summing over
        // buckets covers use that is split between them.
        for (java.util.Iterator<String> it = buckets.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.endsWith("|com.game")) ms += buckets.getJSONArray(k).getLong(0);
        }
        assertEquals(540_000, ms);
    }

    @Test public void dnsFiguresEventsAndLabGoUpOnlyWithConsentAndListsComeDown() throws Exception {
        GuardServer.file(GuardServer.API + "/lists/gambling", "wetten.example\n".getBytes());
        pair("noah", new JSONObject().put("profile", "adult").put("lab", new JSONObject().put("on", true))
                .put("net", new JSONObject().put("on", true).put("mode", new JSONObject().put("gambling", "block"))));
        // One blocked lookup is counted and saved, and one lab entry is added. Both are held back
        // until consent.
        DnsStats.count("wetten.example", true);
        DnsStats.save(app);
        LabLog.add(new JSONObject().put("k", "dns").put("name", "wetten.example"));
        assertNull(Sync.sync(app));
        for (String up : new String[]{"/net/stats", "/net/events", "/lab"}) assertFalse(up, GuardServer.state("noah").has(up));
        NetPolicy policy = NetRules.policy(app);
        ListStore.load(app, policy);
        assertEquals("gambling", policy.decide("www.wetten.example").area);

        assertNull(Sync.consent(app, true));
        NetNotify.event(app, "gambling", "wetten.example", "block");
        assertNull(Sync.sync(app));
        JSONObject s = GuardServer.state("noah");
        JSONObject stats = s.getJSONArray("/net/stats").getJSONObject(0);
        assertEquals(1, stats.getJSONObject("stats").getJSONObject("wetten.example").getInt("b"));
        // The filter figure goes up as the current FilterVpn.dotPct.
        assertEquals(FilterVpn.dotPct, stats.getJSONObject("filter").getInt("dotPct"));
        JSONObject events = s.getJSONArray("/net/events").getJSONObject(0);
        assertEquals("green", events.getString("channel"));
        assertEquals("block", events.getJSONArray("events").getJSONObject(0).getString("act"));
        assertEquals("wetten.example", s.getJSONArray("/lab").getJSONObject(0).getJSONArray("entries").getJSONObject(0).getString("name"));
    }

    @Test public void moreTimeWhenTheParentsSayYes() throws Exception {
        pair("ella", new JSONObject().put("apps", new JSONObject().put("com.game", new JSONObject().put("m", "limit").put("min", 30))));
        // Sync.askMore returns the request id. Sync.asked reports the request's state as the
        // server has it: open before the answer and yes after.
        String id = Sync.askMore(app, "com.game");
        assertEquals("open", Sync.asked(app, id));
        GuardServer.answer(id, 20);
        assertEquals("yes", Sync.asked(app, id));
        // The granted 20 minutes land as a bonus for com.game alone.
        assertEquals(20, (int) Rules.policy(app).bonus.get("com.game"));
    }

    @Test public void companionDocumentsAndCorrectionsComeDownAndItsLogGoesUp() throws Exception {
        pair("lia", new JSONObject().put("companion", new JSONObject().put("on", true)));
        Sync.companion(app, "POST", "/companion/docs", new JSONObject().put("name", "Oma").put("text", "Oma wohnt in Bern."));
        Sync.companion(app, "POST", "/companion/corrections", new JSONObject().put("heard", "mach dicker").put("intent", "louder"));
        Knowledge.log(app, new JSONObject().put("heard", "Metrux mach dicker").put("kind", "cmd"));
        assertNull(Sync.sync(app));
        // Documents come down as numbered markdown files; the first, named Oma, becomes 1_Oma.md.
        assertTrue(new File(Knowledge.dir(app), "documents/1_Oma.md").isFile());
        assertTrue(CompanionSyncTest.read(new File(Knowledge.dir(app), "corrections.json")).contains("\"heard\":\"mach dicker\""));
        assertEquals("Metrux mach dicker", GuardServer.state("lia").getJSONArray("log").getJSONObject(0).getString("heard"));
        // An error reply keeps the learned corrections.
        String corrections = GuardServer.API + "/companion/corrections";
        // The server answers the corrections path with ok false. The override is removed in
        // finally so later syncs get the normal reply again.
        GuardServer.file(corrections, "{\"ok\":false,\"message\":\"Wartung\"}".getBytes(StandardCharsets.UTF_8));
        try {
            assertNull(Sync.sync(app));
        } finally {
            GuardServer.file(corrections, null);
        }
        assertTrue(CompanionSyncTest.read(new File(Knowledge.dir(app), "corrections.json")).contains("\"heard\":\"mach dicker\""));
    }

    @Test public void removedDeviceWipesItselfWhenTheJobRuns() throws Exception {
        pair("alt", new JSONObject());
        Activity main = Robolectric.setupActivity(MainActivity.class);
        GuardServer.revoke("alt");
        // The job as Android runs it: the service created, then onStartJob with the job's parameters.
        SyncJob job = Robolectric.buildService(SyncJob.class).create().get();
        // Only the job id is given here. onStartJob returning true means the work continues in the
        // background, so the loop waits up to nine seconds for jobFinished.
        assertTrue(job.onStartJob(new JobParameters(null, null, SyncJob.ID, null, null, null, 0, false, false, false, null, null, null)));
        for (int i = 0; i < 300 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(30);
        assertTrue(shadowOf(job).getIsJobFinished());
        // The job has wiped both the pairing and the stored rules.
        assertFalse(Sync.paired(app));
        assertFalse(Sync.prefs(app).contains("rules"));
        // The open main screen shows the wipe at its next look.
        ShadowLooper.idleMainLooper(GuardService.EVERY_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(shown(main), shown(main).contains("Nicht verbunden"));
        assertTrue(shown(main), shown(main).contains("Die Daten auf diesem Gerät wurden gelöscht: Dieses Gerät wurde aus der Familie entfernt"));
    }

    /**
     * Collects every view of the type, depth-first in child order, so EditText indexes 0 and 1 are
     * a screen's first and second fields.
     */
    static <T extends View> List<T> views(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    /**
     * Joins every TextView's text with newlines. The result is used both for matching and as the
     * failure message.
     */
    static String shown(Activity a) {
        StringBuilder b = new StringBuilder();
        for (TextView t : views(a.getWindow().getDecorView(), TextView.class)) b.append(t.getText()).append('\n');
        return b.toString();
    }

    /**
     * Unlike GuardTest.click, the text must equal the label exactly, and no looper is idled
     * afterwards. Only the first match is clicked.
     */
    static void click(Activity a, String label) {
        for (TextView t : views(a.getWindow().getDecorView(), TextView.class))
            if (t.getText().toString().equals(label)) { t.performClick(); return; }
        fail("no " + label + " in " + shown(a));
    }

    /** Waits (nine seconds at most) for the background call to post its result. */
    static void await(Activity a, String text) throws Exception {
        // Each of the 30 ms rounds idles the main looper so that results posted by background work
        // reach the screen.
        for (int i = 0; i < 300 && !shown(a).contains(text); i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(shown(a), shown(a).contains(text));
    }
}
