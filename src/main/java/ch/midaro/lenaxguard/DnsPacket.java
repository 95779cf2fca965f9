package ch.midaro.lenaxguard;

import java.net.InetAddress;
import java.util.List;

// PLACEHOLDER (issue 4)
final class DnsPacket {
    String name;
    int qtype;
    byte[] dns;
    static DnsPacket parse(byte[] buf, int n) { return null; }
    byte[] reply(byte[] dns) { return dns; }
    byte[] blocked() { return dns; }
    byte[] queryFor(String target) { return dns; }
    static List<InetAddress> addresses(byte[] reply, int qtype) { return null; }
    byte[] answer(List<InetAddress> ips, int ttl) { return dns; }
}
