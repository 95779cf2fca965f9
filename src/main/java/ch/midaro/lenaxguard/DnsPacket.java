package ch.midaro.lenaxguard;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Eine DNS-Anfrage, wie der Tunnel sie liefert: IPv4 oder IPv6, UDP an Port 53. */
final class DnsPacket {

    String name;
    int qtype;
    /** Die DNS-Nachricht ohne IP- und UDP-Kopf. */
    byte[] dns;

    private boolean v6;
    private byte[] src, dst;
    private int srcPort, dstPort;
    /** Ende der Frage in dns (Name, Typ, Klasse). */
    private int qEnd;

    /** Liest eine Anfrage; null fuer alles andere (kein UDP an 53, keine Anfrage, abgeschnitten). */
    static DnsPacket parse(byte[] buf, int n) {
        try {
            DnsPacket p = new DnsPacket();
            int udp;
            int version = (buf[0] & 0xff) >> 4;
            if (version == 4) {
                udp = (buf[0] & 0x0f) * 4;
                // Protocol 17 is UDP; fragments (offset or more-fragments bit set) are not read.
                if (udp < 20 || buf[9] != 17 || (u16(buf, 6) & 0x3fff) != 0 || u16(buf, 2) > n) return null;
                n = u16(buf, 2);
                p.src = Arrays.copyOfRange(buf, 12, 16);
                p.dst = Arrays.copyOfRange(buf, 16, 20);
            } else if (version == 6) {
                // Only UDP directly after the fixed 40-byte header; extension headers are not read.
                if (buf[6] != 17 || 40 + u16(buf, 4) > n) return null;
                udp = 40;
                n = 40 + u16(buf, 4);
                p.v6 = true;
                p.src = Arrays.copyOfRange(buf, 8, 24);
                p.dst = Arrays.copyOfRange(buf, 24, 40);
            } else return null;
            int len = u16(buf, udp + 4);
            if (len < 8 + 12 || udp + len > n) return null;
            p.srcPort = u16(buf, udp);
            p.dstPort = u16(buf, udp + 2);
            if (p.dstPort != 53) return null;
            byte[] m = Arrays.copyOfRange(buf, udp + 8, udp + len);
            // QR must be 0 (a query), opcode 0, and at least one question.
            if ((m[2] & 0xf8) != 0 || u16(m, 4) < 1) return null;
            StringBuilder name = new StringBuilder();
            int i = 12;
            while (m[i] != 0) {
                int l = m[i] & 0xff;
                // Compression pointers (0xC0) do not belong in a question.
                if (l > 63) return null;
                if (name.length() > 0) name.append('.');
                name.append(new String(m, i + 1, l, StandardCharsets.ISO_8859_1));
                i += 1 + l;
            }
            if (i + 5 > m.length || name.length() == 0) return null;
            p.name = name.toString();
            p.qtype = u16(m, i + 1);
            p.qEnd = i + 5;
            p.dns = m;
            return p;
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /** Packt eine DNS-Nachricht in das Paket zurueck an den Fragenden. */
    byte[] reply(byte[] message) {
        int ip = v6 ? 40 : 20, udpLen = 8 + message.length;
        byte[] out = new byte[ip + udpLen];
        if (v6) {
            out[0] = 0x60;
            put16(out, 4, udpLen);
            out[6] = 17;
            out[7] = 64;
            System.arraycopy(dst, 0, out, 8, 16);
            System.arraycopy(src, 0, out, 24, 16);
        } else {
            out[0] = 0x45;
            put16(out, 2, out.length);
            out[8] = 64;
            out[9] = 17;
            System.arraycopy(dst, 0, out, 12, 4);
            System.arraycopy(src, 0, out, 16, 4);
            put16(out, 10, ~sum(out, 0, 20, 0) & 0xffff);
        }
        put16(out, ip, dstPort);
        put16(out, ip + 2, srcPort);
        put16(out, ip + 4, udpLen);
        System.arraycopy(message, 0, out, ip + 8, message.length);
        // UDP checksum over the pseudo header (both addresses, protocol, length) and the datagram.
        int pseudo = sum(src, 0, src.length, sum(dst, 0, dst.length, 17 + udpLen));
        int ck = ~sum(out, ip, udpLen, pseudo) & 0xffff;
        put16(out, ip + 6, ck == 0 ? 0xffff : ck);
        return out;
    }

    /** Gesperrt: A mit 0.0.0.0, AAAA mit ::, andere Typen ohne Eintrag; eine Minute gueltig. */
    byte[] blocked() {
        List<InetAddress> none = new ArrayList<>();
        try {
            if (qtype == 1) none.add(InetAddress.getByAddress(new byte[4]));
            if (qtype == 28) none.add(InetAddress.getByAddress(new byte[16]));
        } catch (Exception ignore) {}
        return answer(none, 60);
    }

    /** Dieselbe Frage fuer einen anderen Namen, z.B. das Ziel der sicheren Suche. */
    byte[] queryFor(String target) {
        byte[] q = new byte[12 + target.length() + 2 + 4];
        q[0] = dns[0];
        q[1] = dns[1];
        q[2] = 1;                    // recursion desired
        q[5] = 1;                    // one question
        int i = 12;
        for (String label : target.split("\\.")) {
            q[i++] = (byte) label.length();
            for (char ch : label.toCharArray()) q[i++] = (byte) ch;
        }
        q[i++] = 0;
        put16(q, i, qtype);
        put16(q, i + 2, 1);
        return q;
    }

    /** Die A- oder AAAA-Adressen einer Antwort; leer wenn keine, null wenn sie nicht lesbar ist. */
    static List<InetAddress> addresses(byte[] reply, int qtype) {
        List<InetAddress> ips = new ArrayList<>();
        List<int[]> rr = records(reply);
        if (rr == null) return null;
        try {
            for (int[] r : rr)
                if (r[0] == qtype && (qtype == 1 && r[3] == 4 || qtype == 28 && r[3] == 16))
                    ips.add(InetAddress.getByAddress(Arrays.copyOfRange(reply, r[2], r[2] + r[3])));
        } catch (Exception e) { return null; }
        return ips;
    }

    /** Kleinste TTL der Antworten in Sekunden, -1 ohne Antworten oder wenn nicht lesbar. */
    static long ttl(byte[] reply) {
        List<int[]> rr = records(reply);
        long min = -1;
        if (rr != null) for (int[] r : rr)
            if (min < 0 || (r[1] & 0xffffffffL) < min) min = r[1] & 0xffffffffL;
        return min;
    }

    /** Die Antwort auf die Frage mit diesen Adressen (nur die zum Typ passenden). */
    byte[] answer(List<InetAddress> ips, int ttl) {
        int size = 16 * ips.size() + ips.size() * 12;
        byte[] out = new byte[qEnd + size];
        System.arraycopy(dns, 0, out, 0, qEnd);
        // QR and RA set, opcode and RD kept from the query, rcode 0; one question, no extra records.
        out[2] = (byte) (0x80 | (dns[2] & 0x01));
        out[3] = (byte) 0x80;
        put16(out, 4, 1);
        put16(out, 8, 0);
        put16(out, 10, 0);
        int i = qEnd, n = 0;
        for (InetAddress a : ips) {
            if (!(qtype == 1 && a instanceof Inet4Address || qtype == 28 && a instanceof Inet6Address)) continue;
            byte[] b = a.getAddress();
            put16(out, i, 0xc00c);            // the name of the question
            put16(out, i + 2, qtype);
            put16(out, i + 4, 1);
            put16(out, i + 6, ttl >>> 16);
            put16(out, i + 8, ttl);
            put16(out, i + 10, b.length);
            System.arraycopy(b, 0, out, i + 12, b.length);
            i += 12 + b.length;
            n++;
        }
        put16(out, 6, n);
        return Arrays.copyOf(out, i);
    }

    /** Die Antwort-Eintraege als {Typ, TTL, Start der Daten, Laenge}; null wenn nicht lesbar. */
    private static List<int[]> records(byte[] m) {
        try {
            int i = 12;
            for (int q = u16(m, 4); q > 0; q--) i = skipName(m, i) + 4;
            List<int[]> out = new ArrayList<>();
            for (int a = u16(m, 6); a > 0; a--) {
                i = skipName(m, i);
                int len = u16(m, i + 8);
                if (i + 10 + len > m.length) return null;
                out.add(new int[]{u16(m, i), (u16(m, i + 4) << 16) | u16(m, i + 6), i + 10, len});
                i += 10 + len;
            }
            return out;
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    /** Ueberspringt einen Namen; ein Zeiger (0xC0) beendet ihn nach zwei Bytes. */
    private static int skipName(byte[] m, int i) {
        while (true) {
            int l = m[i] & 0xff;
            if (l == 0) return i + 1;
            if ((l & 0xc0) == 0xc0) { if (i + 1 >= m.length) throw new IndexOutOfBoundsException(); return i + 2; }
            i += 1 + l;
        }
    }

    private static int u16(byte[] b, int i) {
        return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
    }

    private static void put16(byte[] b, int i, int v) {
        b[i] = (byte) (v >> 8);
        b[i + 1] = (byte) v;
    }

    /** Internet-Pruefsumme (RFC 1071), noch nicht invertiert. */
    private static int sum(byte[] b, int from, int len, int start) {
        long s = start;
        for (int i = 0; i < len; i += 2)
            s += ((b[from + i] & 0xff) << 8) | (i + 1 < len ? b[from + i + 1] & 0xff : 0);
        while ((s >> 16) != 0) s = (s & 0xffff) + (s >> 16);
        return (int) s;
    }
}
