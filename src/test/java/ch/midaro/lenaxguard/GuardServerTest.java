/*
 * Tests pairing and the request for more time from start to finish against GuardServer.
 * parentsCode registers a new device name with its rules and returns a pairing code. The device
 * then pairs with that code, either through the main screen or through Sync.pair. parentsAnswer
 * waits until that device's request shows as open on the server and then answers it. Because the
 * device name is held in a static field that parentsCode sets, parentsAnswer only works after
 * parentsCode in the same test. The UI and usage helpers and the shared app field come from
 * GuardTest.
 */
package ch.midaro.lenaxguard;

import static ch.midaro.lenaxguard.GuardTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;

import stubs.GuardServer;

/** Pairing and the request for more time against the guard-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GuardServerTest {

    /**
     * Set by parentsCode and read by parentsAnswer. It is static so the static helpers can share
     * it, and each parentsCode call replaces it.
     */
    private static String device;

    /** A fresh pairing code from the stand-in whose family has these rules. */
    static String parentsCode(JSONObject rules) throws Exception {
        GuardServer.start();
        // System.nanoTime makes the name different on every call, so a test never meets rules or
        // requests left on the server by an earlier test.
        device = "kind-" + System.nanoTime();
        GuardServer.rules(device, rules);
        return GuardServer.code(device);
    }

    /** The parents answer the device's open request for more time, once it got there. */
    static void parentsAnswer(boolean yes, int minutes) throws Exception {
        // This is a one-element array because the lambda may only capture effectively final locals
        // but must hand the found id back out.
        String[] open = new String[1];
        // The request is sent by background work, so the server may not have it yet; until keeps
        // retrying for about ten seconds.
        until(() -> {
            JSONObject asks = GuardServer.state(device).optJSONObject("asks");
            for (java.util.Iterator<String> it = asks.keys(); it.hasNext(); ) {
                String id = it.next();
                // If several requests are open, the last one the key iteration reaches is
                // answered. Requests in any other state are skipped.
                if ("open".equals(asks.optJSONObject(id).optString("state"))) open[0] = id;
            }
            return open[0] != null;
        });
        // A no is sent as zero minutes and a yes as the given minutes.
        GuardServer.answer(open[0], yes ? minutes : 0);
    }

    @Before public void clean() {
        // Sets GuardTest's static app, because the GuardTest helpers imported here read it.
        app = RuntimeEnvironment.getApplication();
        Secret.clear(app);
        // updCheckedAt is set to now so that no background update check runs while the test syncs.
        Sync.prefs(app).edit().clear().putLong("updCheckedAt", System.currentTimeMillis()).commit();
        ShadowUsageStatsManager.reset();
    }

    /**
     * Polls up to 200 times at 50 ms each, about ten seconds in all. Each round advances the main
     * looper by BlockActivity.POLL_MS so screens that poll on the main thread pick up background
     * results. The final assert fails the test if the condition never held.
     */
    static void until(BooleanSupplier ok) throws Exception {
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(BlockActivity.POLL_MS, TimeUnit.MILLISECONDS);
        }
        assertTrue(ok.getAsBoolean());
    }

    /**
     * Returns the resource id the first ImageView's drawable was created from, so a test can tell
     * which picture a screen shows.
     */
    static int picture(android.app.Activity a) {
        return shadowOf(first(root(a), ImageView.class).getDrawable()).getCreatedFromResId();
    }

    @Test public void pairsFromTheMainScreen() throws Exception {
        String code = parentsCode(new JSONObject().put("apps", new JSONObject()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The code goes into the first EditText on the screen, which must be the pairing-code
        // field.
        first(root(main), EditText.class).setText(code);
        click(main, "Koppeln");
        // Pairing runs in the background, so the test waits for the Gekoppelt. text before
        // checking the stored state, the started GuardService and the scheduled job.
        until(() -> find(root(main), "Gekoppelt.") != null);
        assertTrue(Sync.paired(app));
        assertEquals(GuardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }

    @Test public void askingForMoreTimeIsAnsweredYesOrNo() throws Exception {
        JSONObject block = new JSONObject().put("m", "block");
        // The tests treat a null return from Sync.pair as success. The one-minute dailyMax covers
        // every app, while com.chat is blocked outright.
        assertNull(Sync.pair(app, parentsCode(new JSONObject().put("dailyMax", 1).put("apps",
                new JSONObject().put("com.chat", block)))));
        usageAccess(AppOpsManager.MODE_ALLOWED);
        activity(Intent.CATEGORY_LAUNCHER, "com.game");
        // The service is created but not started; the test drives its checks itself through
        // blocked.
        org.robolectric.android.controller.ServiceController<GuardService> guard = Robolectric.buildService(GuardService.class).create();
        GuardService s = guard.get();
        // The first round puts com.game, allowed by mode but two minutes over the one-minute daily
        // maximum, in front and answers yes. The second round puts the blocked com.chat in front
        // and answers no.
        try { for (boolean yes : new boolean[]{true, false}) {
            String pkg = yes ? "com.game" : "com.chat";
            inFront(pkg, 2);
            BlockActivity screen = Robolectric.buildActivity(BlockActivity.class, blocked(s)).setup().get();
            click(screen, "Fragen");
            // The waiting picture confirms the request was sent before the parents answer.
            assertEquals(R.drawable.kid_wait, picture(screen));
            parentsAnswer(yes, 10);
            until(() -> picture(screen) != R.drawable.kid_wait);
            assertEquals(yes ? R.drawable.kid_yes : R.drawable.kid_denied, picture(screen));
            // The daily limit (com.game) asks for all apps, the blocked com.chat for itself.
            assertEquals(yes ? Integer.valueOf(10) : null, Rules.policy(app).bonus.get(yes ? Policy.ALL : pkg));
            // After a yes, the ten bonus minutes lift the daily limit, so a new check opens no
            // block screen. After a no, com.chat is still blocked.
            assertEquals(!yes, blocked(s) != null);
        } } finally { guard.destroy(); }
    }
}
