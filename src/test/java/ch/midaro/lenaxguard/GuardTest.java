/*
 * Robolectric tests of the device side that need no server: the main screen's pairing form and
 * status, the guard service's checks and block screens, the parents' PIN, device-owner
 * enforcement, the desk after boot, and installing an update. Rules are written straight into
 * storage with rules(). Usage is faked by adding foreground events to the shadow
 * UsageStatsManager. blocked runs one guard check and returns the block-screen intent it started,
 * if any. clean resets secrets, prefs, usage events and two static flags before each test, and
 * stop destroys any guard the test started. The static app field and helpers are also used by
 * GuardServerTest.
 */
package ch.midaro.lenaxguard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.UserManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowVpnService;

/** Main screen, guard service, block screen, device owner and boot. */
@RunWith(RobolectricTestRunner.class)
public class GuardTest {
    static Application app;
    /**
     * Set by guard(this) so that stop can destroy it. A test that destroys the guard itself sets
     * this to null.
     */
    ServiceController<GuardService> guard;

    @Before public void clean() {
        app = RuntimeEnvironment.getApplication();
        Secret.clear(app);
        Sync.prefs(app).edit().clear().putLong("updCheckedAt", System.currentTimeMillis()).commit();
        ShadowUsageStatsManager.reset();
        // Reset here so every test starts with no filter running and the desk content not visible.
        FilterVpn.running = false;
        Desk.contentVisible = false;
    }

    @After public void stop() {
        if (guard != null) guard.destroy();
        // With a null result, VpnService.prepare returns null again, the value meaning consent was
        // already given.
        ShadowVpnService.setPrepareResult(null);
    }

    /**
     * Writes rules without a server: the given JSON is wrapped as the value of a rules key and
     * handed to Rules.store.
     */
    static void rules(String json) throws Exception {
        Rules.store(app, new JSONObject().put("rules", new JSONObject(json)));
    }

    static GuardService guard(GuardTest t) {
        // startCommand calls onStartCommand with flags 0 and start id 1, so the service is started
        // as well as created. This is what lets statusFollowsRulesAndFilter read its foreground
        // notification.
        t.guard = Robolectric.buildService(GuardService.class).create().startCommand(0, 1);
        return t.guard.get();
    }

    /**
     * Sets the usage-stats app op for this app's uid and package. MODE_ALLOWED grants usage access
     * and MODE_IGNORED withholds it.
     */
    static void usageAccess(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Makes pkg resolve for ACTION_MAIN with the given category. CATEGORY_LAUNCHER makes it a
     * launchable app, and CATEGORY_HOME makes it a home screen.
     */
    static void activity(String category, String pkg) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(category), ri);
    }

    /** The app came to the front minutes ago and is still there. */
    static void inFront(String pkg, int minutes) {
        // Earlier events are cleared first so that only this app is in front. For example, minutes
        // 3 places the foreground event 180000 ms in the past.
        ShadowUsageStatsManager.reset();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(pkg,
                System.currentTimeMillis() - minutes * 60_000L, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /** The verdict the guard's check opened the block screen with, or null. */
    static Intent blocked(GuardService s) {
        // Cleared first so that an activity started earlier cannot be taken for the result of this
        // check.
        shadowOf(app).clearNextStartedActivities();
        s.check();
        Intent i = shadowOf(app).getNextStartedActivity();
        // Any other started activity, or none at all, counts as not blocked.
        return i != null && BlockActivity.class.getName().equals(i.getComponent().getClassName()) ? i : null;
    }

    /**
     * Depth-first search that returns the first TextView whose text contains the given text, not
     * only equals it. Buttons are found too, because Button extends TextView.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Depth-first search in child order; the root view itself is tested first.
     */
    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T f = first(((ViewGroup) v).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }

    static View root(android.app.Activity a) { return a.getWindow().getDecorView(); }

    /**
     * Fails with the label when no text matches. Idling the main looper afterwards runs the work
     * the click posted.
     */
    static void click(android.app.Activity a, String label) {
        View b = find(root(a), label);
        assertNotNull("no «" + label + "»", b);
        b.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test public void startsWithPairingFormAndParentsSignIn() {
        // A stored wipedNote must appear on the unpaired form.
        Sync.prefs(app).edit().putString("wipedNote", "Gerät entfernt").commit();
        Intent fromDesk = new Intent(app, MainActivity.class).putExtra("fromDesk", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, fromDesk).setup().get();
        assertNotNull(find(root(main), "Nicht verbunden"));
        assertEquals(R.drawable.ic_mark_offline, shadowOf(first(root(main), ImageView.class).getDrawable()).getCreatedFromResId());
        assertNull(find(root(main), "Zurück zum Tisch"));
        assertNotNull(find(root(main), "Kopplungs-Code"));
        assertNotNull(find(root(main), "Gerät entfernt"));
        // Koppeln with an empty code only shows a hint and does not pair.
        click(main, "Koppeln");
        assertNotNull(find(root(main), "Bitte zuerst den Kopplungs-Code eingeben."));
        assertFalse(Sync.paired(app));
        shadowOf(app).clearNextStartedActivities();
        // The parents' sign-in button sets deskParent and opens DeskActivity.
        click(main, "Eltern-Anmeldung am Tisch");
        assertTrue(Sync.prefs(app).getBoolean("deskParent", false));
        assertEquals(DeskActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // A new main screen opened from the desk with deskParent set now offers the way back to
        // the desk, which the first one did not.
        main = Robolectric.buildActivity(MainActivity.class, fromDesk).setup().get();
        assertNotNull(find(root(main), "Zurück zum Tisch"));
    }

    @Test public void statusFollowsRulesAndFilter() throws Exception {
        usageAccess(AppOpsManager.MODE_IGNORED);
        // No token means not connected. A token without a running guard means Schutz aus. A
        // running guard means Geschützt.
        assertEquals("Nicht verbunden", Status.label(app));
        Secret.setToken(app, "t1");
        assertEquals("Schutz aus", Status.label(app));
        GuardService s = guard(this);
        assertEquals("Geschützt", Status.label(app));
        android.app.Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("guard", n.getChannelId());
        assertEquals("aktiv", n.extras.getString(android.app.Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The net filter is switched on while FilterVpn.running is false, so after the next check
        // the status drops back to Schutz aus.
        rules("{\"net\":{\"on\":true}}");
        s.check();
        assertEquals("Schutz aus", Status.label(app));
        // A non-null prepare result means VPN consent is still missing, so the main screen offers
        // Netzfilter erlauben.
        ShadowVpnService.setPrepareResult(new Intent());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(find(root(main), "Schutz aus"));
        assertNotNull(find(root(main), "Netzfilter erlauben"));
        assertNotNull(find(root(main), "Nutzungszugriff erlauben"));
        // These rules replace the net rule with an app rule. Usage access is still ignored, so the
        // guard reports missing app rules and the status becomes Hinweis.
        rules("{\"apps\":{\"com.game\":{\"m\":\"block\"}}}");
        assertTrue(GuardService.state(app).startsWith("keine App-Regeln"));
        assertEquals("Hinweis", Status.label(app));
        // Advances one GuardService.EVERY_MS period so the open main screen refreshes its status
        // text.
        ShadowLooper.idleMainLooper(GuardService.EVERY_MS, TimeUnit.MILLISECONDS);
        assertNotNull(find(root(main), "Hinweis"));
        usageAccess(AppOpsManager.MODE_ALLOWED);
        assertEquals("Geschützt", Status.label(app));
        ShadowLooper.idleMainLooper(GuardService.EVERY_MS, TimeUnit.MILLISECONDS);
        // Once usage access is granted and the net rule is gone, the screen shows none of these
        // prompts.
        for (String none : new String[]{"Nutzungszugriff erlauben", "Netzfilter erlauben", "Installieren", "Zustimmung", "abgeben"})
            assertNull(none, find(root(main), none));
        guard.destroy();
        // Cleared so that stop does not destroy the guard a second time.
        guard = null;
        assertEquals("Schutz aus", Status.label(app));
    }

    @Test public void eachRuleShowsItsScene() throws Exception {
        Secret.setToken(app, "t1");
        usageAccess(AppOpsManager.MODE_ALLOWED);
        activity(Intent.CATEGORY_LAUNCHER, "com.game");
        activity(Intent.CATEGORY_HOME, "com.home");
        GuardService s = guard(this);
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        long now = System.currentTimeMillis();
        // The bedtime window runs from one minute ago to two minutes ahead, so now lies inside it;
        // for example, at 21:30 it runs from 21:29 to 21:32.
        String bed = "\"bedtime\":{\"on\":true,\"from\":\"" + hm.format(now - 60_000) + "\",\"to\":\"" + hm.format(now + 120_000) + "\"}";
        // Each case gives the rules JSON, the app in front, the expected kind extra and the
        // expected picture. The * entry applies the limit to com.game as well.
        Object[][] cases = {
            {"{\"apps\":{\"com.game\":{\"m\":\"block\"}}}", "com.game", "block", R.drawable.kid_blocked},
            {"{\"apps\":{\"com.game\":{\"m\":\"limit\",\"min\":1}}}", "com.game", "limit", R.drawable.kid_timeup},
            {"{\"apps\":{\"*\":{\"m\":\"limit\",\"min\":1}}}", "com.game", "limit", R.drawable.kid_timeup},
            {"{" + bed + "}", "com.game", "bedtime", R.drawable.kid_bedtime},
            {"{\"dailyMax\":1}", "com.game", "daily", R.drawable.kid_timeup},
            {"{\"lockSettings\":true}", "com.android.settings", "settings", R.drawable.kid_settings},
        };
        for (Object[] c : cases) {
            rules((String) c[0]);
            // Three minutes in front is over every one-minute limit among the cases.
            inFront((String) c[1], 3);
            Intent i = blocked(s);
            assertNotNull(c[2].toString(), i);
            assertEquals(c[2], i.getStringExtra("kind"));
            BlockActivity block = Robolectric.buildActivity(BlockActivity.class, i).setup().get();
            ImageView picture = first(root(block), ImageView.class);
            assertEquals(c[2].toString(), c[3], shadowOf(picture.getDrawable()).getCreatedFromResId());
            assertNotNull(find(root(block), "Zur Startseite"));
            // Fragen, the request for more time, is offered for every kind except bedtime and
            // settings.
            assertEquals(!c[2].equals("bedtime") && !c[2].equals("settings"), find(root(block), "Fragen") != null);
        }
        // Within the limit, on the home screen and in the guard itself nothing is blocked.
        rules("{\"dailyMax\":30,\"apps\":{\"com.game\":{\"m\":\"limit\",\"min\":10}}}");
        inFront("com.game", 3);
        assertNull(blocked(s));
        rules("{\"dailyMax\":1}");
        // Even when dailyMax 1 is exceeded, the app registered with CATEGORY_HOME and the guard's
        // own package stay open.
        inFront("com.home", 3);
        assertNull(blocked(s));
        inFront(app.getPackageName(), 3);
        assertNull(blocked(s));
    }

    /**
     * PBKDF2 with HMAC-SHA1 over the PIN, using the salt's bytes, 1000 rounds and 160 bits, which
     * gives 20 bytes or 40 lowercase hex characters. The parameters match the salt, rounds and
     * hash fields of the pin rule.
     */
    static String hash(String pin) throws Exception {
        byte[] h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(pin.toCharArray(), "salz".getBytes(), 1000, 160)).getEncoded();
        StringBuilder hex = new StringBuilder();
        for (byte b : h) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static void pin(android.app.Activity a, String pin, String button) {
        // Uses the first EditText on the screen, so the PIN field must come before any other
        // field.
        EditText field = first(root(a), EditText.class);
        field.setText(pin);
        click(a, button);
    }

    @Test public void pinOpensFifteenMinutesAndWrongPinsLockOut() throws Exception {
        Secret.setToken(app, "t1");
        usageAccess(AppOpsManager.MODE_ALLOWED);
        rules("{\"apps\":{\"com.game\":{\"m\":\"block\"}},\"pin\":{\"salt\":\"salz\",\"rounds\":1000,\"hash\":\"" + hash("4711") + "\"}}");
        GuardService s = guard(this);
        inFront("com.game", 3);
        // This intent is kept so the block screen can be built from it later.
        Intent i = blocked(s);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pin(main, "4711", "Freigeben (15 Minuten)");
        assertNotNull(find(root(main), "Offen für 15 Minuten."));
        // unlockUntil must lie more than 14 minutes and at most Rules.UNLOCK_MS ahead, which
        // leaves slack for time that passed since the unlock.
        long open = Sync.prefs(app).getLong("unlockUntil", 0) - System.currentTimeMillis();
        assertTrue(open > 14 * 60_000 && open <= Rules.UNLOCK_MS);
        // While unlocked, the check blocks nothing. Ending the unlock brings the block back.
        assertNull(blocked(s));
        click(main, "Freigabe beenden");
        assertFalse(Rules.unlocked(app));
        assertNotNull(blocked(s));

        BlockActivity block = Robolectric.buildActivity(BlockActivity.class, i).setup().get();
        // Four wrong PINs leave one try before the lock-out. Each try reopens the PIN field first.
        for (int n = 1; n <= 4; n++) {
            click(block, "Eltern-PIN");
            pin(block, "0000", "Freigeben");
        }
        assertNotNull(find(root(block), "Noch 1 Versuch bis zur Sperre."));
        click(block, "Eltern-PIN");
        pin(block, "0000", "Freigeben");
        // The fifth wrong PIN locks for Policy.pinLockMs(5), shown in whole minutes.
        assertNotNull(find(root(block), "Gesperrt für " + Policy.pinLockMs(5) / 60_000 + " Min."));
        click(block, "Eltern-PIN");
        // During the lock even the correct PIN is refused, and nothing is unlocked.
        pin(block, "4711", "Freigeben");
        assertNotNull(find(root(block), "Zu viele falsche Versuche"));
        assertFalse(Rules.unlocked(app));
    }

    @Test public void deviceOwnerEnforcesAndLetsGo() throws Exception {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        UserManager users = app.getSystemService(UserManager.class);
        android.content.pm.PackageInfo game = new android.content.pm.PackageInfo();
        game.packageName = "com.game";
        game.applicationInfo = new android.content.pm.ApplicationInfo();
        game.applicationInfo.packageName = "com.game";
        // Installs com.game as a known package, so its suspension can be checked.
        shadowOf(app.getPackageManager()).installPackage(game);
        shadowOf(dpm).setDeviceOwner(Owner.admin(app));
        Secret.setToken(app, "t1");
        rules("{\"apps\":{\"com.game\":{\"m\":\"block\"}},\"net\":{\"on\":true}}");
        // onEnabled applies the stored rules as device owner. The net rule leads to the VPN
        // configuration restriction and the block rule to the suspended game, and the guard's
        // uninstall is blocked and it is allowed in lock task mode.
        new AdminReceiver().onEnabled(app, new Intent());
        assertTrue(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_VPN));
        assertTrue(dpm.isPackageSuspended(Owner.admin(app), "com.game"));
        assertTrue(dpm.isUninstallBlocked(Owner.admin(app), app.getPackageName()));
        assertTrue(java.util.Arrays.asList(dpm.getLockTaskPackages(Owner.admin(app))).contains(app.getPackageName()));

        // The parents' unlock is opened first, and the main screen shows it next to the
        // device-owner state. Giving up the owner then lifts both the VPN restriction and the
        // suspension.
        Rules.unlock(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(find(root(main), "Geräteverwalter, Eltern-Freigabe offen"));
        click(main, "Geräteverwalter abgeben");
        assertNotNull(find(root(main), "Der Geräteverwalter ist abgegeben."));
        assertFalse(users.hasUserRestriction(UserManager.DISALLOW_CONFIG_VPN));
        assertFalse(dpm.isPackageSuspended(Owner.admin(app), "com.game"));
    }

    @Test public void lockedDeskComesBackAndBootRaisesTheGuard() throws Exception {
        Secret.setToken(app, "t1");
        rules("{\"desk\":{\"lock\":true}}");
        // The boot broadcast starts GuardService and, because of the desk lock rule, also the
        // desk.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(GuardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(DeskActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        guard(this);
        ShadowLooper.idleMainLooper();
        // Right after the guard starts, it does not open the desk again at once.
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowLooper.idleMainLooper(GuardService.EVERY_MS, TimeUnit.MILLISECONDS);
        // After one EVERY_MS period the desk is opened again, since its content is not visible.
        assertEquals(DeskActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Desk.contentVisible = true;
        // With the desk content reported as visible, two further periods start nothing.
        ShadowLooper.idleMainLooper(2 * GuardService.EVERY_MS, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void gamesFromTheLockedDeskStayUntilTheChildLeaves() throws Exception {
        Secret.setToken(app, "t1");
        rules("{\"desk\":{\"lock\":true},\"companion\":{\"on\":true}}");
        guard(this);
        ActivityController<DeskActivity> desk = Robolectric.buildActivity(DeskActivity.class).setup();
        WebView web = first(root(desk.get()), WebView.class);
        // Runs the client's onPageStarted for the last loaded URL, as a real page load would.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        // The desk page's button: LGDesk.open('games').
        Object bridge = shadowOf(web).getJavascriptInterface("LGDesk");
        // Reflection is used because the bridge object's class is not known here. setAccessible
        // allows the call even if that class is not public.
        java.lang.reflect.Method open = bridge.getClass().getMethod("open", String.class);
        open.setAccessible(true);
        open.invoke(bridge, "games");
        Intent games = shadowOf(desk.get()).getNextStartedActivity();
        // The desk pauses as the games screen comes up in front.
        desk.pause();
        ActivityController<CompanionActivity> companion = Robolectric.buildActivity(CompanionActivity.class, games).setup();
        assertNotNull(companion.get().game);
        shadowOf(app).clearNextStartedActivities();
        // A full minute of guard checks passes while the companion's game is in front, and no desk
        // is opened.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The child leaves for another app: the desk comes back.
        companion.pause().stop();
        ShadowLooper.idleMainLooper(2 * GuardService.EVERY_MS, TimeUnit.MILLISECONDS);
        assertEquals(DeskActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        companion.destroy();
    }

    @Test public void updateInstalledFromMainScreen() throws Exception {
        Secret.setToken(app, "t1");
        File apk = new File(app.getFilesDir(), "update/LenaXGuard-21.apk");
        apk.getParentFile().mkdirs();
        java.nio.file.Files.write(apk.toPath(), new byte[]{1, 2, 3});
        // updReady points at a downloaded file and updCode gives its version code, so the main
        // screen offers Installieren.
        Sync.prefs(app).edit().putString("updReady", apk.getPath()).putInt("updCode", 21).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, "Installieren");
        assertNotNull(find(root(main), "«Installieren» bestätigen"));
        // Installing opens exactly one package-installer session and asks the user to confirm.
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
    }
}
