/*
 * Runs a local VPN whose tunnel routes only its own two resolver addresses, which it also sets as
 * the device's DNS servers. A reader thread parses each query, asks the current NetPolicy for a
 * decision, and answers with a blocked reply, a cached answer, or a lookup on a thread pool that
 * tries DNS over TLS first and the network's own DNS servers over UDP second. Rules and lists are
 * reloaded when their stamps change. The static volatile fields publish status such as running,
 * entry count, average answer time and the TLS share.
 */
package ch.midaro.lenaxguard;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FilterVpn extends VpnService {

    /**
     * Resolver addresses inside the tunnel; they are the only routes and also the advertised DNS
     * servers.
     */
    private static final String V4 = "10.111.222.1";
    private static final String V6 = "fd00:1e5a::1";
    static final String STOP = "stop";

    static volatile boolean running;
    static volatile int entries;
    /**
     * Average answer time in ms and percent of upstream lookups answered over TLS; both stay -1
     * until there is data.
     */
    static volatile int avgMs = -1;
    static volatile int dotPct = -1;
    /** Erst ab API 29 auslesbar, -1 heisst nicht verfuegbar. */
    static volatile int alwaysOn = -1;
    static volatile int lockdown = -1;

    private ParcelFileDescriptor tun;
    private FileOutputStream out;
    private volatile boolean stop;

    /**
     * Replaced by reassignment only after a new policy is fully built, so the reader and pool
     * threads see either the old policy or the new one.
     */
    private volatile NetPolicy policy = new NetPolicy();
    private ExecutorService pool;
    private DotClient dot;
    /**
     * Guarded by this object's lock in timing() and ask().
     */
    private long sumMs, nMs, nDot, nFallback;

    private final List<InetAddress> upstream = new ArrayList<>();
    private final DnsCache cache = new DnsCache();
    /**
     * Index of the upstream server that last answered over UDP; askPlain() starts there.
     */
    private volatile int good;
    /**
     * Stamps of what was last loaded; -1 makes the first comparison differ.
     */
    private long loadedVer = -1, loadedLists = -1, loadedLocal = -1;
    /**
     * List selection key plus list stamp of the lists in the current policy, set only by build().
     */
    private String loadedKey = "";

    static boolean allowed(Context c) {
        // VpnService.prepare returns null once the user has granted VPN consent, so start() does
        // nothing without it.
        return VpnService.prepare(c) == null;
    }

    static void start(Context c) {
        if (!allowed(c)) return;
        try { c.startService(new Intent(c, FilterVpn.class)); } catch (Exception ignore) {}
    }

    static void stopNow(Context c) {
        // Stopping goes through onStartCommand with the STOP action, so shutdown runs inside the
        // service.
        try { c.startService(new Intent(c, FilterVpn.class).setAction(STOP)); } catch (Exception ignore) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null && STOP.equals(intent.getAction())) {
            shutdown();
            stopSelf();
            return START_NOT_STICKY;
        }
        // A further start while a tunnel exists only refreshes the status values below.
        if (tun == null) establish();
        // The always-on and lockdown queries exist only from API 29, so older devices keep -1.
        if (Build.VERSION.SDK_INT >= 29) {
            alwaysOn = isAlwaysOn() ? 1 : 0;
            lockdown = isLockdownEnabled() ? 1 : 0;
        }
        // With START_STICKY the system restarts a killed service with a null intent, which reaches
        // establish() because tun is null again.
        return START_STICKY;
    }

    private void establish() {
        try {
            // Upstream servers are read before this tunnel exists, and VPN networks are skipped in
            // any case.
            collectUpstream();
            // The system property lenaxguard.dot (an IP address) sends DNS over TLS to another
            // server instead of Quad9, e.g. in a test run; its certificate must still name HOST.
            String own = System.getProperty("lenaxguard.dot", "");
            dot = own.isEmpty() ? DotClient.quad9(this::protect)
                    : new DotClient(new InetAddress[]{InetAddress.getByAddress(DotClient.HOST,
                            InetAddress.getByName(own).getAddress())}, this::protect);
            // The first policy is built synchronously here, so the tunnel never starts without
            // rules.
            reload(true);

            Builder b = new Builder()
                    .setSession("LenaX Guard Netzfilter")
                    .setMtu(1500)
                    .addAddress("10.111.222.2", 32)
                    .addRoute(V4, 32)
                    .addDnsServer(V4)
                    .addAddress("fd00:1e5a::2", 128)
                    .addRoute(V6, 128)
                    .addDnsServer(V6)
                    .setBlocking(true)
                    .setConfigureIntent(PendingIntent.getActivity(this, 0,
                            new Intent(this, MainActivity.class),
                            PendingIntent.FLAG_IMMUTABLE));
            // Keeps this app's own traffic out of the tunnel; if that fails it is ignored, and
            // protect() on each socket still applies.
            try { b.addDisallowedApplication(getPackageName()); } catch (Exception ignore) {}
            // establish returns null when the app is not, or no longer, prepared for VPN use.
            tun = b.establish();
            if (tun == null) { stopSelf(); return; }

            out = new FileOutputStream(tun.getFileDescriptor());
            // Up to eight upstream lookups run at once, so the reader thread never waits for the
            // network.
            pool = Executors.newFixedThreadPool(8);
            stop = false;
            // running is set only after tunnel, output stream and pool are ready.
            running = true;
            new Thread(this::loop, "dns-filter").start();
        } catch (Exception e) {
            shutdown();
            stopSelf();
        }
    }

    private void collectUpstream() {
        upstream.clear();
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // Collects the DNS servers of every non-VPN network in order, without duplicates.
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps == null || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                LinkProperties lp = cm.getLinkProperties(n);
                if (lp == null) continue;
                for (InetAddress a : lp.getDnsServers()) {
                    if (!upstream.contains(a)) upstream.add(a);
                }
            }
        } catch (Exception ignore) {}
    }

    /** Laedt Regeln und Listen neu, sobald sich Regelversion oder Listenstempel geaendert haben. */
    private void reload(boolean force) {
        SharedPreferences p = Sync.prefs(this);
        long ver = p.getInt("rulesVer", 0);
        long lists = ListStore.stamp(this);
        long local = NetLocal.stamp;
        // Runs after every packet, so the common case of no change returns without work.
        if (!force && ver == loadedVer && lists == loadedLists && local == loadedLocal) return;
        // Hat sich nur der lokale Stempel geaendert, wird nichts neu aufgebaut.
        boolean current = !force && ver == loadedVer && lists == loadedLists;
        loadedVer = ver; loadedLists = lists; loadedLocal = local;
        if (current) return;
        // Rules or lists changed, so cached answers may no longer match the policy.
        cache.clear();
        // The forced first load builds synchronously.
        if (force) { build(); return; }
        String key = ListStore.key(this) + "@" + lists;
        if (key.equals(loadedKey)) {
            // Gleiche Listenauswahl: nur die Regeln neu, die geladenen Listen wiederverwenden.
            NetPolicy old = policy;
            NetPolicy changed = NetRules.policy(this);
            changed.lists = old.lists;
            changed.areaLists.putAll(old.areaLists);
            policy = changed;
            return;
        }
        // Listen im Hintergrund neu bauen, nicht im Paketthread; bis dahin gilt die alte Policy.
        new Thread(this::build, "lists-reload").start();
    }

    /** Baut die Policy samt Listen und setzt sie danach ein. */
    private void build() {
        // The key is read before loading, so it never names newer lists than the ones loaded
        // below.
        String key = ListStore.key(this) + "@" + ListStore.stamp(this);
        NetPolicy np = NetRules.policy(this);
        ListStore.load(this, np);
        entries = np.size();
        // Set only after the lists are loaded, so queries keep the old policy until this point.
        policy = np;
        loadedKey = key;
    }

    private void loop() {
        byte[] buf = new byte[32767];
        long lastSave = System.currentTimeMillis();
        // Remembers which tunnel this loop belongs to, for the check in finally.
        ParcelFileDescriptor mine = tun;
        try (FileInputStream in = new FileInputStream(tun.getFileDescriptor())) {
            while (!stop) {
                int n = in.read(buf);
                if (n <= 0) continue;
                // Packets that do not parse are dropped without a reply.
                DnsPacket pkt = DnsPacket.parse(buf, n);
                if (pkt != null) handle(pkt);
                long now = System.currentTimeMillis();
                // Checked after each packet, so changed rules take effect from the next query on.
                reload(false);
                // Zaehlungen jede Minute sichern.
                if (now - lastSave > 60000) {
                    DnsStats.save(this);
                    NetNotify.save(this);
                    if (Sync.paired(this)) LabLog.save(Lab.file(this));
                    lastSave = now;
                }
            }
        } catch (Exception ignore) {
        } finally {
            // A loop left behind by a quick stop and start must not mark the new tunnel as off.
            if (tun == mine) running = false;
        }
    }

    private void handle(DnsPacket pkt) {
        // The decision also picks the label for Lab.dns: block, warn, safe, info when an area is
        // set, or ok.
        NetPolicy.Decision d = policy.decide(pkt.name);
        String base = Blocklist.base(NetPolicy.norm(pkt.name));
        // Warn is answered exactly like block; it differs only in its label and event.
        boolean blocking = d.what == NetPolicy.BLOCK || d.what == NetPolicy.WARN;
        Lab.dns(this, pkt, blocking ? (d.what == NetPolicy.WARN ? "warn" : "block")
                : (d.what == NetPolicy.SAFE ? "safe" : (d.area.isEmpty() ? "ok" : "info")));

        // Sperren und Warnen: gesperrte Antwort zurueck und melden.
        if (blocking) {
            DnsStats.count(base, true);
            // Blocked queries are answered at once on the reader thread, with no network access.
            write(pkt.reply(pkt.blocked()));
            NetNotify.event(this, d.area, base, d.what == NetPolicy.WARN ? "warn" : "block");
            return;
        }
        // Auch erlaubte Zugriffe mit Bereich melden.
        if (!d.area.isEmpty()) NetNotify.event(this, d.area, base, "info");

        DnsStats.count(base, false);
        final long started = System.currentTimeMillis();

        // Umleitungen auf sichere Ziele gehen nicht ueber den Cache.
        byte[] hit = d.what == NetPolicy.SAFE ? null : cache.get(pkt.name, pkt.qtype, pkt.dns, started);
        if (hit != null) {
            write(pkt.reply(hit));
            // Cached answers count toward the average time but not toward the TLS share, since
            // only ask() updates nDot and nFallback.
            timing(started, true);
            return;
        }

        pool.execute(() -> {
            byte[] reply = null;
            // SAFE resolves the target name instead and answers the original question with its
            // addresses and a TTL of 300 seconds.
            if (d.what == NetPolicy.SAFE) {
                byte[] q = ask(pkt.queryFor(d.target));
                List<InetAddress> ips = q == null ? null : DnsPacket.addresses(q, pkt.qtype);
                if (ips != null && !ips.isEmpty()) reply = pkt.answer(ips, 300);
                else if (pkt.qtype == 28) reply = pkt.answer(new ArrayList<>(), 300);
            }
            if (reply == null) {
                reply = ask(pkt.dns);
                // Only answers from the plain lookup are cached, stamped with the time they
                // arrived.
                if (reply != null) cache.put(pkt.name, pkt.qtype, reply, System.currentTimeMillis());
            }
            // When no server answers, nothing is written back for this query.
            if (reply != null) write(pkt.reply(reply));
            timing(started, false);
        });
    }

    private synchronized void timing(long started, boolean cached) {
        sumMs += System.currentTimeMillis() - started;
        nMs++;
        // Gleitendes Mittel: ab 200 Werten alle Zaehler halbieren.
        if (nMs >= 200) { sumMs /= 2; nMs /= 2; nDot /= 2; nFallback /= 2; }
        // Example: at 200 samples summing 6000 ms both halve to 100 and 3000, so the mean stays 30
        // ms while later samples weigh more.
        avgMs = (int) (sumMs / nMs);
        long total = nDot + nFallback;
        // Example: 30 TLS answers and 10 fallbacks give 30 * 100 / 40 = 75 percent.
        dotPct = total == 0 ? -1 : (int) (nDot * 100 / total);
    }

    private byte[] ask(byte[] query) {
        DotClient d = dot;
        // A null reply, whether from a missing client or a failed TLS lookup, counts as a
        // fallback.
        byte[] reply = d == null ? null : d.ask(query);
        // Zaehler unter demselben Lock wie timing().
        synchronized (this) {
            if (reply != null) nDot++; else nFallback++;
        }
        return reply == null ? askPlain(query) : reply;
    }

    /** Einfaches UDP an die DNS-Server des Netzes, beginnend beim zuletzt erfolgreichen. */
    private byte[] askPlain(byte[] query) {
        int servers = upstream.size();
        if (servers == 0) return null;
        for (int i = 0; i < servers; i++) {
            // Example with three servers and good at 2: tries index 2, then 0, then 1.
            int idx = (good + i) % servers;
            try (DatagramSocket s = new DatagramSocket()) {
                protect(s);
                // The first server gets 3 s and each other one 2 s, so three servers wait at most
                // about 7 s in all.
                s.setSoTimeout(i == 0 ? 3000 : 2000);
                s.send(new DatagramPacket(query, query.length, upstream.get(idx), 53));
                byte[] buf = new byte[4096];
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                s.receive(dp);
                // Remembered so the next lookup starts with the server that answered.
                good = idx;
                // Trimmed to the received length; receive cuts off any datagram longer than the
                // 4096-byte buffer.
                return Arrays.copyOf(buf, dp.getLength());
            } catch (Exception ignore) {}
        }
        return null;
    }

    /** Schreibt unter Lock, damit shutdown() den Ausgang nicht mittendrin entfernt. */
    private void write(byte[] packet) {
        try {
            synchronized (this) {
                FileOutputStream o = out;
                // After shutdown out is null, so replies still coming from the pool are dropped.
                if (o != null) o.write(packet);
            }
        } catch (Exception ignore) {}
    }

    /**
     * Each step checks for null or ignores its errors, so it can run again from onStartCommand,
     * onRevoke and onDestroy after the tunnel is gone.
     */
    private void shutdown() {
        // stop ends the reader loop at its next check, while running goes false at once for anyone
        // reading the flag.
        stop = true;
        running = false;
        DnsStats.save(this);
        NetNotify.save(this);
        // shutdownNow interrupts running lookups, and queued ones never start.
        try { if (pool != null) pool.shutdownNow(); } catch (Exception ignore) {}
        try { if (dot != null) dot.close(); } catch (Exception ignore) {}
        try { if (tun != null) tun.close(); } catch (Exception ignore) {}
        tun = null;
        synchronized (this) { out = null; }
    }

    @Override
    public void onRevoke() {
        shutdown();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        shutdown();
        super.onDestroy();
    }
}
