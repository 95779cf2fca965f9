/*
 * Runs the DNS filter service as on a device, with a local DNS server answering both DoT and plain
 * lookups. Test queries go into a tun shadow and answers come out of it. start stores net rules
 * and runs a guard check, which starts FilterVpn; ask then writes a query packet and reads its
 * answer. The tests cover block and warning screens with the recent-events list, upstream order
 * with cache and safe-search rewrites, proceeding and PIN exceptions, and the lab log. Static
 * filter state is cleared in setUp because it lives across tests.
 */
package ch.midaro.lenaxguard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import stubs.DnsServer;
import stubs.ShadowTunBuilder;

/** The filter as the device runs it: rules switch it on, queries go through the tun stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTunBuilder.class, ShadowTunBuilder.Protect.class})
public class FilterVpnTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<FilterVpn> vpn;
    private ServiceController<GuardService> guard;

    @Before public void setUp() throws Exception {
        // Names the local server resolves; the two search names get their own addresses, so the
        // safe-search rewrite shows in the answer.
        DnsServer.start();
        DnsServer.put("allowed.example", "192.0.2.10", "2001:db8::10");
        DnsServer.put("forcesafesearch.google.com", "192.0.2.20");
        DnsServer.put("restrict.youtube.com", "192.0.2.30");
        DnsServer.put("casino.example", "192.0.2.40");
        DnsServer.put("bad.example", "192.0.2.50");
        // DoT answers again, even after a test that switched it off.
        DnsServer.dotDown = false;
        // The network's plain resolver is the stand-in too.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties lp = new LinkProperties();
        // The active network's plain resolver points at the local server, whose address comes from
        // the stubs.ip property.
        lp.addDnsServer(InetAddress.getByName(System.getProperty("stubs.ip")));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        ListStore.file(app, "ads").getParentFile().mkdirs();
        // The gambling list holds plain names; the ads list is in hosts format.
        Files.write(ListStore.file(app, "gambling").toPath(), "casino.example\n".getBytes());
        Files.write(ListStore.file(app, "ads").toPath(), "0.0.0.0 ads.example\n".getBytes());
        // Stores a lists stamp and marks the update check as done just now.
        Sync.prefs(app).edit().putLong("listsStamp", 7).putLong("updCheckedAt", System.currentTimeMillis()).commit();
        // Events, lab log and exceptions are static, so each test starts with them empty.
        NetEvents.clear();
        LabLog.clear();
        NetLocal.PROCEED.clear();
        NetLocal.EXCEPT.clear();
        // The user has given Android's VPN consent.
        ShadowVpnService.setPrepareResult(null);
    }

    @After public void tearDown() {
        // Destroying both services ends the filter and the guard before the next test.
        if (vpn != null) vpn.destroy();
        if (guard != null) guard.destroy();
    }

    private void start(JSONObject rules) throws Exception {
        // Filter on, with safe search, strict yt, bad.example on the custom block list, ads and
        // lookalikes blocked, and gambling warned.
        JSONObject net = new JSONObject().put("on", true).put("safe", true).put("yt", "strict")
                .put("block", new JSONArray().put("bad.example"))
                .put("mode", new JSONObject().put("ads", "block").put("gambling", "warn").put("lookalike", "block"));
        Rules.store(app, new JSONObject().put("ver", 1).put("rules", rules.put("net", net)));
        // The guard's round starts the filter while the rules switch it on.
        if (guard == null) guard = Robolectric.buildService(GuardService.class).create();
        // One guard check reads the stored rules and starts FilterVpn.
        guard.get().check();
        // The start intent is taken from the shadow application and handed to a real service
        // controller.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FilterVpn.class.getName(), started.getComponent().getClassName());
        vpn = Robolectric.buildService(FilterVpn.class, started).create().startCommand(0, 1);
    }

    /** Asks through the tunnel; the answer's addresses. */
    static List<InetAddress> ask(String name, int qtype) throws Exception {
        byte[] q = DnsPacketTest.packet(false, name, qtype);
        // Byte 28 is the first byte of the DNS id; a random value ties the answer read back to
        // this query.
        q[28] = (byte) (Math.random() * 256);
        ShadowTunBuilder.write(q);
        byte[] r = ShadowTunBuilder.read();
        assertEquals("answer to this query", q[28], r[28]);
        return DnsPacket.addresses(Arrays.copyOfRange(r, 28, r.length), qtype);
    }

    /** The next WarnActivity start (the filter thread opens it just after answering). */
    private Intent warned() throws Exception {
        // Up to 250 checks 20 ms apart, 5 s in all, since the screen starts on the filter thread
        // after the answer; returns null if none appears.
        for (int i = 0; i < 250; i++, Thread.sleep(20)) {
            Intent w = shadowOf(app).getNextStartedActivity();
            if (w != null) return w;
        }
        return null;
    }

    private static List<TextView> views(View v, List<TextView> out) {
        // EditText and Button are TextViews too, so inputs and buttons are collected as well.
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static TextView find(Activity a, String start) {
        for (TextView t : views(a.getWindow().getDecorView(), new ArrayList<>()))
            if (t.getText().toString().startsWith(start)) return t;
        // Fails the test when no text starts with start.
        throw new AssertionError("nicht da: " + start);
    }

    @Test public void blocksWarnsAndListsEvents() throws Exception {
        start(new JSONObject());
        assertTrue(FilterVpn.running);
        assertEquals(2, FilterVpn.entries);
        // Neither always-on nor lockdown is set here.
        assertEquals(0, FilterVpn.alwaysOn + FilterVpn.lockdown);
        String[][] cases = {{"www.bad.example", "custom", "block"}, {"casino.example", "gambling", "warn"},
                {"paypal-login.com", "lookalike", "block"}};
        for (String[] c : cases) {
            assertEquals("[/0.0.0.0]", ask(c[0], 1).toString());
            Intent w = warned();
            assertEquals(WarnActivity.class.getName(), w.getComponent().getClassName());
            // The warning names the base domain as Blocklist.base computes it.
            assertEquals(Blocklist.base(c[0]), w.getStringExtra("base"));
            assertEquals(c[1], w.getStringExtra("area"));
            assertEquals(c[2], w.getStringExtra("act"));
        }
        // The real brand site, written with capitals as in links, is no lookalike.
        assertNull(Lookalike.check("PayPal.com"));
        // An AAAA query for a blocked name gets the all-zero IPv6 address.
        assertEquals("[/0:0:0:0:0:0:0:0]", ask("casino.example", 28).toString());
        // Ads: blocked without a screen; the same site is not shown again so soon.
        assertEquals("[/0.0.0.0]", ask("ads.example", 1).toString());
        // The filter thread handles one query after the other, so the next answer comes after any screen.
        ask("allowed.example", 1);
        // No screen was started for the ads block.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The recent list, newest first.
        Activity list = Robolectric.buildActivity(WarnActivity.class).setup().get();
        List<String> rows = new ArrayList<>();
        for (TextView t : views(list.getWindow().getDecorView(), new ArrayList<>()))
            if (t.getText().toString().contains(" · ")) rows.add(t.getText().toString().split(" · ")[0]);
        assertEquals(Arrays.asList("ads.example", "paypal-login.com", "casino.example", "bad.example"), rows);
    }

    @Test public void upstreamOverDotThenCacheElsePlainAndSafeSearch() throws Exception {
        start(new JSONObject());
        // Counters are read first, since earlier tests added to them.
        int dot = DnsServer.dot.get(), plain = DnsServer.plain.get();
        assertEquals("[/192.0.2.10]", ask("allowed.example", 1).toString());
        // The first lookup goes over DoT.
        assertEquals(dot + 1, DnsServer.dot.get());
        assertEquals("[/192.0.2.10]", ask("Allowed.Example", 1).toString());
        // The same name in other letter case is served from the cache, and the DoT count stays the
        // same.
        assertEquals("from the cache", dot + 1, DnsServer.dot.get());
        // An unknown name gets an empty answer, not a block.
        assertEquals("[]", ask("unknown.example", 1).toString());
        // The search names resolve to the safe-search hosts set in setUp.
        assertEquals("[/192.0.2.20]", ask("www.google.com", 1).toString());
        assertEquals("[/192.0.2.30]", ask("www.youtube.com", 1).toString());
        // So far every upstream answer has come over DoT.
        assertEquals(100, FilterVpn.dotPct);
        assertTrue(FilterVpn.avgMs >= 0);
        // With DoT down, the AAAA lookup falls back to the network's plain resolver.
        DnsServer.dotDown = true;
        assertEquals("[/2001:db8:0:0:0:0:0:10]", ask("allowed.example", 28).toString());
        assertEquals(plain + 1, DnsServer.plain.get());
        // The figures follow just after the answer.
        for (int i = 0; i < 250 && FilterVpn.dotPct == 100; i++) Thread.sleep(20);
        // 80 matches four DoT lookups and one plain lookup among the five upstream lookups so far.
        assertEquals(80, FilterVpn.dotPct);
        // With a token set, MainActivity's filter status line reports the encrypted share.
        Secret.setToken(app, "figures");
        Activity main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(find(main, "Netzfilter läuft · ").getText().toString().contains(" · 80 % verschlüsselt"));
        // The token is removed again for later tests.
        Secret.clear(app);
        // Rules without the filter: the guard's next round stops it.
        Rules.store(app, new JSONObject().put("ver", 2).put("rules", new JSONObject()));
        // Old start intents are cleared so the next one taken is the stop.
        shadowOf(app).clearStartedServices();
        guard.get().check();
        // The guard's new intent, delivered to the running service, stops it.
        vpn.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertFalse(FilterVpn.running);
    }

    @Test public void proceedAndPinExceptionOpenAtOnce() throws Exception {
        // PIN 1234, hashed as Rules.checkPin does.
        byte[] h = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
                new javax.crypto.spec.PBEKeySpec("1234".toCharArray(), "salz".getBytes(), 1000, 160)).getEncoded();
        StringBuilder hex = new StringBuilder();
        // The hex of the 160-bit key, 40 characters, as the rules store it.
        for (byte b : h) hex.append(String.format("%02x", b));
        // The rules carry the PIN's salt, rounds and hash next to the net settings.
        start(new JSONObject().put("pin", new JSONObject().put("salt", "salz").put("rounds", 1000).put("hash", hex)));
        // A subdomain of a gambling-list name gets a warning screen.
        assertEquals("[/0.0.0.0]", ask("spiel.casino.example", 1).toString());
        Activity warn = Robolectric.buildActivity(WarnActivity.class, warned()).setup().get();
        // Proceeding opens the whole site: the base name now resolves to its real address.
        find(warn, "Trotzdem öffnen").performClick();
        assertEquals("[/192.0.2.40]", ask("casino.example", 1).toString());

        assertEquals("[/0.0.0.0]", ask("bad.example", 1).toString());
        warn = Robolectric.buildActivity(WarnActivity.class, warned()).setup().get();
        // The parents' exception asks for the PIN; every EditText gets 1234.
        find(warn, "Eltern: Ausnahme").performClick();
        for (TextView t : views(warn.getWindow().getDecorView(), new ArrayList<>()))
            if (t instanceof EditText) t.setText("1234");
        // An exception for one hour lifts the custom block at once.
        find(warn, "1 Stunde").performClick();
        assertEquals("[/192.0.2.50]", ask("bad.example", 1).toString());
        // The screen confirms the allowed time.
        find(warn, "Erlaubt: 1 stunde");
    }

    @Test public void labLogFillsOnlyWhileLabIsOn() throws Exception {
        start(new JSONObject());
        ask("allowed.example", 1);
        // With the lab off nothing was recorded, so saving writes no file.
        LabLog.save(Lab.file(app));
        assertFalse(Lab.file(app).exists());
        // Restarts with the lab on; start creates a new filter service but keeps the guard.
        vpn.destroy();
        start(new JSONObject().put("lab", new JSONObject().put("on", true)));
        ask("www.bad.example", 1);
        LabLog.save(Lab.file(app));
        // The first line records the blocked name and what was done.
        JSONObject line = new JSONObject(Files.readAllLines(Lab.file(app).toPath()).get(0));
        assertEquals("www.bad.example", line.getString("name"));
        assertEquals("block", line.getString("what"));
    }
}
