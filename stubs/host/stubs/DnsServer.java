// Stands in for Quad9's DNS over TLS (dns.quad9.net, port 853) and the network's plain resolvers (UDP port 53),
// both on System.getProperty("stubs.ip"), answering A/AAAA from a table that the run fills, NXDOMAIN otherwise.
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DnsServer {
    private DnsServer() {}

    private static final Map<String, List<InetAddress>> TABLE = new ConcurrentHashMap<>();
    /** Queries answered over TLS and over plain UDP. */
    public static final AtomicInteger dot = new AtomicInteger(), plain = new AtomicInteger();
    /** While true the TLS server drops every connection, as an unreachable Quad9 would. */
    public static volatile boolean dotDown;
    private static boolean started;

    /** Adds a name with its addresses (IPv4 and IPv6 literals). */
    public static void put(String name, String... ips) throws Exception {
        List<InetAddress> l = new ArrayList<>();
        for (String ip : ips) l.add(InetAddress.getByName(ip));
        TABLE.put(name.toLowerCase(Locale.ROOT), l);
    }

    /** Starts both servers once; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (started) return;
        InetAddress ip = InetAddress.getByName(System.getProperty("stubs.ip", "127.0.0.1"));
        char[] pass = System.getProperty("stubs.pass").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keyStore"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        ServerSocket tls = ssl.getServerSocketFactory().createServerSocket();
        tls.setReuseAddress(true);
        tls.bind(new InetSocketAddress(ip, 853));
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(ip, 53));
        daemon(() -> {
            while (true) {
                Socket s = tls.accept();
                daemon(() -> serve(s));
            }
        });
        daemon(() -> {
            while (true) {
                DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
                udp.receive(p);
                byte[] a = answer(Arrays.copyOf(p.getData(), p.getLength()));
                plain.incrementAndGet();
                udp.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
            }
        });
        started = true;
    }

    /** DNS over TCP/TLS: two length bytes before each message. */
    private static void serve(Socket s) throws Exception {
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            DataOutputStream out = new DataOutputStream(sock.getOutputStream());
            while (true) {
                byte[] q = new byte[in.readUnsignedShort()];
                in.readFully(q);
                // Even while dotDown is set, the TCP connect and TLS handshake succeed and the
                // query is read before the socket closes without a reply. An unreachable Quad9
                // would already fail at connect.
                if (dotDown) return;
                byte[] a = answer(q);
                dot.incrementAndGet();
                out.writeShort(a.length);
                out.write(a);
                out.flush();
            }
        }
    }

    /** The reply: the question, then the table's addresses of the asked family, NXDOMAIN for unknown names. */
    static byte[] answer(byte[] q) {
        int i = 12;
        StringBuilder name = new StringBuilder();
        while (q[i] != 0) {
            if (name.length() > 0) name.append('.');
            name.append(new String(q, i + 1, q[i], java.nio.charset.StandardCharsets.ISO_8859_1));
            i += 1 + q[i];
        }
        int qtype = ((q[i + 1] & 0xff) << 8) | (q[i + 2] & 0xff);
        int end = i + 5;
        List<InetAddress> ips = TABLE.get(name.toString().toLowerCase(Locale.ROOT));
        // Anything after the first question, such as an EDNS OPT record, is dropped, and no OPT
        // record is sent back, unlike Quad9, which answers EDNS queries with its own.
        byte[] out = Arrays.copyOf(q, end + 28 * (ips == null ? 0 : ips.size()));
        out[2] = (byte) (0x80 | (q[2] & 1));
        out[3] = (byte) (ips == null ? 0x83 : 0x80);
        out[5] = 1;
        out[7] = out[8] = out[9] = out[10] = out[11] = 0;
        int n = 0, at = end;
        if (ips != null) for (InetAddress a : ips) {
            // For a known name, any query type other than A or AAAA gets an empty answer with no
            // error here, whereas Quad9 returns the name's records of that type.
            if ((a instanceof Inet4Address) != (qtype == 1) || qtype != 1 && qtype != 28) continue;
            byte[] b = a.getAddress();
            byte[] rr = {(byte) 0xc0, 12, 0, (byte) qtype, 0, 1, 0, 0, 1, 44, 0, (byte) b.length};
            System.arraycopy(rr, 0, out, at, 12);
            System.arraycopy(b, 0, out, at + 12, b.length);
            at += 12 + b.length;
            n++;
        }
        out[7] = (byte) n;
        return Arrays.copyOf(out, at);
    }

    private interface Job { void run() throws Exception; }

    private static void daemon(Job job) {
        Thread t = new Thread(() -> { try { job.run(); } catch (Exception ignore) {} }, "stub-dns");
        t.setDaemon(true);
        t.start();
    }
}
