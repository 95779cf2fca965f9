package ch.midaro.lenaxguard;

import static org.junit.Assert.*;

import org.junit.Test;

public class DnsPacketTest {

    /** A UDP DNS query from the device (port 40000) to the tunnel's DNS address. */
    static byte[] packet(boolean v6, String name, int qtype) {
        byte[] dns = new byte[12 + name.length() + 2 + 4];
        dns[0] = 0x12; dns[1] = 0x34; dns[2] = 1; dns[5] = 1;
        int i = 12;
        for (String l : name.split("\\.")) {
            dns[i++] = (byte) l.length();
            for (char ch : l.toCharArray()) dns[i++] = (byte) ch;
        }
        dns[i + 2] = (byte) qtype; dns[i + 4] = 1;
        int ip = v6 ? 40 : 20, udp = 8 + dns.length;
        byte[] p = new byte[ip + udp];
        if (v6) {
            p[0] = 0x60; p[4] = (byte) (udp >> 8); p[5] = (byte) udp; p[6] = 17; p[7] = 64;
            p[8] = (byte) 0xfd; p[23] = 2; p[24] = (byte) 0xfd; p[39] = 1;
        } else {
            p[0] = 0x45; p[2] = (byte) (p.length >> 8); p[3] = (byte) p.length; p[8] = 64; p[9] = 17;
            p[12] = 10; p[15] = 2; p[16] = 10; p[19] = 1;
        }
        p[ip] = (byte) 0x9c; p[ip + 1] = 0x40; p[ip + 3] = 53; p[ip + 4] = (byte) (udp >> 8); p[ip + 5] = (byte) udp;
        System.arraycopy(dns, 0, p, ip + 8, dns.length);
        return p;
    }
}
