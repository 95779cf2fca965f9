/*
 * Tests DnsPacket's parsing of tunnel packets and its building of answers, DnsCache's time-limited
 * reuse, and NetLocal's exception end times. packet builds a raw IPv4 or IPv6 UDP DNS query byte
 * by byte, and udpSum verifies the UDP checksum of a reply. The tests check that replies swap
 * addresses and ports and carry correct lengths and checksums, and that malformed input gives
 * null.
 */
package ch.midaro.lenaxguard;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;

public class DnsPacketTest {

    /** A UDP DNS query from the device (port 40000) to the tunnel's DNS address. */
    static byte[] packet(boolean v6, String name, int qtype) {
        // A 12-byte DNS header, then the name as length-prefixed labels, then 2 bytes of type and
        // 2 of class. The labels take the name length plus 2: each dot becomes a length byte, plus
        // the first length byte and the closing zero. "a.example" gives 12 + 11 + 4 = 27 bytes.
        byte[] dns = new byte[12 + name.length() + 2 + 4];
        // Header: id 0x1234, the recursion-desired flag, and one question.
        dns[0] = 0x12; dns[1] = 0x34; dns[2] = 1; dns[5] = 1;
        int i = 12;
        for (String l : name.split("\\.")) {
            dns[i++] = (byte) l.length();
            for (char ch : l.toCharArray()) dns[i++] = (byte) ch;
        }
        // Only the low bytes of qtype and of class 1 (IN) are set; the high bytes and the zero
        // that ends the name come from the new array, so qtype must be below 256.
        dns[i + 2] = (byte) qtype; dns[i + 4] = 1;
        // The IPv4 header has 20 bytes and the IPv6 header 40; the UDP length includes its own
        // 8-byte header.
        int ip = v6 ? 40 : 20, udp = 8 + dns.length;
        byte[] p = new byte[ip + udp];
        if (v6) {
            // IPv6 fields: version 6, payload length, next header 17 (UDP), hop limit 64, then the
            // source and destination addresses.
            p[0] = 0x60; p[4] = (byte) (udp >> 8); p[5] = (byte) udp; p[6] = 17; p[7] = 64;
            p[8] = (byte) 0xfd; p[23] = 2; p[24] = (byte) 0xfd; p[39] = 1;
        } else {
            // IPv4 fields: version 4 with a 5-word header, total length, TTL 64 and protocol 17;
            // the header checksum is left zero.
            p[0] = 0x45; p[2] = (byte) (p.length >> 8); p[3] = (byte) p.length; p[8] = 64; p[9] = 17;
            p[12] = 10; p[15] = 2; p[16] = 10; p[19] = 1;
        }
        // UDP source port 0x9c40 = 40000, destination port 53, and the length; the UDP checksum
        // stays zero.
        p[ip] = (byte) 0x9c; p[ip + 1] = 0x40; p[ip + 3] = 53; p[ip + 4] = (byte) (udp >> 8); p[ip + 5] = (byte) udp;
        System.arraycopy(dns, 0, p, ip + 8, dns.length);
        return p;
    }

    /** One's complement sum over the UDP pseudo header and datagram: 0xffff when the checksum is right. */
    private static int udpSum(byte[] p, boolean v6) {
        int ip = v6 ? 40 : 20, len = p.length - ip;
        // The pseudo header adds protocol 17 plus the UDP length.
        long s = 17 + len;
        // Adds the source and destination addresses as 16-bit words; they sit at bytes 8–39 for
        // IPv6 and 12–19 for IPv4.
        for (int i = v6 ? 8 : 12; i < ip; i += 2) s += ((p[i] & 0xff) << 8) | (p[i + 1] & 0xff);
        // An odd last byte is padded with a zero low half.
        for (int i = ip; i < p.length; i += 2) s += ((p[i] & 0xff) << 8) | (i + 1 < p.length ? p[i + 1] & 0xff : 0);
        while ((s >> 16) != 0) s = (s & 0xffff) + (s >> 16);
        // Carries are folded back into 16 bits; for example, 0x1fffe becomes 0xfffe + 1 = 0xffff.
        return (int) s;
    }

    @Test public void ipv6QueryAnswerAndChecksums() throws Exception {
        byte[] in = packet(true, "Www.Example.org", 28);
        // Bytes past the given length must be ignored.
        DnsPacket q = DnsPacket.parse(Arrays.copyOf(in, in.length + 50), in.length);
        assertEquals("Www.Example.org", q.name);
        assertEquals(28, q.qtype);
        // The IPv4 address in the list must not appear in the AAAA answer.
        byte[] out = q.reply(q.answer(Arrays.asList(InetAddress.getByName("2001:db8::7"),
                InetAddress.getByName("192.0.2.1")), 300));
        // The IPv6 payload length covers everything after the 40-byte header.
        assertEquals(out.length - 40, ((out[4] & 0xff) << 8) | (out[5] & 0xff));
        // The query's destination (bytes 24–39) must be the reply's source (bytes 8–23).
        assertArrayEquals("addresses swapped", Arrays.copyOfRange(in, 24, 40), Arrays.copyOfRange(out, 8, 24));
        assertEquals(53, out[41]);
        assertEquals(0x9c40, ((out[42] & 0xff) << 8) | (out[43] & 0xff));
        assertEquals(0xffff, udpSum(out, true));
        // The DNS message starts after 40 IP bytes and 8 UDP bytes.
        byte[] dns = Arrays.copyOfRange(out, 48, out.length);
        assertEquals("only the AAAA", "[/2001:db8:0:0:0:0:0:7]", DnsPacket.addresses(dns, 28).toString());
        assertEquals(300, DnsPacket.ttl(dns));
        // The blocked answer for IPv4, with both checksums right.
        q = DnsPacket.parse(packet(false, "a.example", 1), 100);
        out = q.reply(q.blocked());
        assertEquals("[/0.0.0.0]", DnsPacket.addresses(Arrays.copyOfRange(out, 28, out.length), 1).toString());
        // IPv4 header checksum: the ten 16-bit words, folded once, sum to 0xffff when it is right.
        long h = 0;
        for (int i = 0; i < 20; i += 2) h += ((out[i] & 0xff) << 8) | (out[i + 1] & 0xff);
        assertEquals(0xffff, (h & 0xffff) + (h >> 16));
        assertEquals(0xffff, udpSum(out, false));
    }

    @Test public void malformedGivesNull() {
        byte[] ok = packet(false, "a.example", 1);
        assertNotNull(DnsPacket.parse(ok, ok.length));
        // Three bytes short of the packet.
        assertNull("cut off", DnsPacket.parse(ok, ok.length - 3));
        // Protocol byte 6 means TCP.
        byte[] tcp = ok.clone(); tcp[9] = 6;
        assertNull("not UDP", DnsPacket.parse(tcp, tcp.length));
        // The low byte of the UDP destination port no longer says 53.
        byte[] other = ok.clone(); other[23] = 80;
        assertNull("not port 53", DnsPacket.parse(other, other.length));
        // Sets the QR bit in the DNS flags byte at 28 + 2.
        byte[] answer = ok.clone(); answer[30] |= (byte) 0x80;
        assertNull("an answer, not a query", DnsPacket.parse(answer, answer.length));
        // 0xc0 in the first label's length byte marks a compression pointer.
        byte[] pointer = ok.clone(); pointer[40] = (byte) 0xc0;
        assertNull("pointer in the question", DnsPacket.parse(pointer, pointer.length));
        // Too short for any IP header.
        assertNull(DnsPacket.parse(new byte[]{0x45, 0, 0}, 3));
        // An answer cut to 14 bytes, the header plus two, has no complete question.
        assertNull("answer cut off", DnsPacket.addresses(Arrays.copyOf(DnsPacket.parse(ok, ok.length)
                .answer(Collections.emptyList(), 60), 14), 1));
    }

    @Test public void cacheKeepsForTtlUnderNewId() throws Exception {
        DnsPacket q = DnsPacket.parse(packet(false, "a.example", 1), 100);
        DnsCache cache = new DnsCache();
        // Stored at time 0 with a TTL of 300 s.
        cache.put("a.example", 1, q.answer(Collections.singletonList(InetAddress.getByName("192.0.2.1")), 300), 0);
        // A query with another id, 7 and 9, in its first two bytes.
        byte[] query = q.dns.clone(); query[0] = 7; query[1] = 9;
        // The lookup ignores case and a trailing dot; at 299000 ms, inside the 300 s, it hits, and
        // the answer carries the new id.
        byte[] hit = cache.get("A.example.", 1, query, 299000);
        assertEquals(7, hit[0]);
        assertEquals(9, hit[1]);
        assertNull(cache.get("a.example", 28, query, 0));
        // At exactly 300000 ms the entry has expired.
        assertNull("expired", cache.get("a.example", 1, query, 300000));
    }

    @Test public void localExceptionEnds() {
        long now = System.currentTimeMillis();
        // forever has no end, which is given as 0.
        assertEquals(0, NetLocal.until("forever", now));
        assertEquals(now + 3600000, NetLocal.until("hour", now));
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(NetLocal.until("today", now));
        // today ends at the next local midnight, within 24 h.
        assertEquals(0, end.get(Calendar.HOUR_OF_DAY) + end.get(Calendar.MINUTE));
        assertTrue(end.getTimeInMillis() > now && end.getTimeInMillis() <= now + 86400000L);
    }
}
