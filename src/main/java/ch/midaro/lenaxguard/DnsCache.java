package ch.midaro.lenaxguard;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Antworten von oben, nach Name und Typ, so lange ihre TTL gilt. */
final class DnsCache {

    /** Antworten ohne Eintrag (z.B. NXDOMAIN) gelten eine Minute, keine laenger als einen Tag. */
    private static final long EMPTY_S = 60, MAX_S = 86400;
    private static final int MAX = 5000;

    private static final class Entry {
        final byte[] reply;
        final long until;
        Entry(byte[] reply, long until) { this.reply = reply; this.until = until; }
    }

    private final Map<String, Entry> map = new ConcurrentHashMap<>();

    /** Die Antwort unter der ID der neuen Anfrage, oder null. */
    byte[] get(String name, int qtype, byte[] query, long now) {
        String k = key(name, qtype);
        Entry e = map.get(k);
        if (e == null) return null;
        if (e.until <= now) { map.remove(k); return null; }
        byte[] r = e.reply.clone();
        r[0] = query[0];
        r[1] = query[1];
        return r;
    }

    void put(String name, int qtype, byte[] reply, long now) {
        long ttl = DnsPacket.ttl(reply);
        if (ttl == 0 || reply.length < 12) return;
        // Grows without order; when full it starts over instead of keeping a least-recently-used order.
        if (map.size() >= MAX) map.clear();
        map.put(key(name, qtype), new Entry(reply, now + 1000 * Math.min(ttl < 0 ? EMPTY_S : ttl, MAX_S)));
    }

    void clear() { map.clear(); }

    private static String key(String name, int qtype) {
        return NetPolicy.norm(name) + "/" + qtype;
    }
}
