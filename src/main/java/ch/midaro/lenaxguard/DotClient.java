/*
 * Sends DNS queries over TLS to a short fixed list of resolver addresses and keeps up to POOL open
 * connections for reuse. ask() takes an idle connection from the queue or opens one through
 * open(), passes it to exchange() for one framed query and reply, then puts it back. A connection
 * that fails is closed and never requeued. The index good picks which address open() dials and
 * moves on after repeated failures, and two counters record successes and failures for ok() and
 * failed(). close() drains only the idle queue, so connections held by ask() at that moment are
 * not touched by it.
 */
package ch.midaro.lenaxguard;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** DNS over TLS zu Quad9. Verbindungen bleiben bis zu zwanzig Sekunden offen und sparen so den Neuaufbau.
 *  Das Zertifikat wird gegen den Hostnamen geprueft. */
final class DotClient {

    /**
     * Callback run on each raw socket before it connects; the VPN service passes its protect
     * method so the socket bypasses its own tunnel.
     */
    interface Protector { void protect(Socket s); }

    /**
     * Used for SNI and for the certificate check even when another address is dialled.
     */
    static final String HOST = "dns.quad9.net";
    static final int PORT = 853;
    /**
     * Capacity of the idle queue; a fifth connection handed back while four are idle is closed
     * instead.
     */
    static final int POOL = 4;
    /**
     * An idle connection older than this many milliseconds is closed rather than reused.
     */
    private static final long IDLE = 20000;

    private final InetAddress[] servers;
    private final Protector protector;

    private final BlockingQueue<Conn> idle = new ArrayBlockingQueue<>(POOL);
    /**
     * Index of the address open() dials; it is always read modulo servers.length, so any value
     * stays in range.
     */
    private volatile int good;
    private final AtomicLong okCount = new AtomicLong();
    private final AtomicLong failCount = new AtomicLong();

    DotClient(InetAddress[] servers, Protector protector) {
        this.servers = servers;
        this.protector = protector;
    }

    /**
     * getByAddress attaches HOST to each fixed address without a name lookup.
     */
    static DotClient quad9(Protector protector) {
        try {
            return new DotClient(new InetAddress[]{
                    InetAddress.getByAddress(HOST, new byte[]{9, 9, 9, 9}),
                    InetAddress.getByAddress(HOST, new byte[]{(byte) 149, 112, 112, 112}),
            }, protector);
        } catch (Exception e) {
            // getByAddress only throws for an array of the wrong length, and both arrays here have
            // four bytes.
            throw new IllegalStateException(e);
        }
    }

    /** Holt eine Antwort, null bei Netzproblem; der Aufrufer geht dann auf einfaches UDP. */
    byte[] ask(byte[] query) {
        // Three attempts at most. Example with two servers and good at 0: failures on attempts 0
        // and 1 move good to 1 after attempt 1, so if attempt 2 must open a new connection it
        // dials the second address.
        for (int attempt = 0; attempt < 3; attempt++) {
            Conn c = idle.poll();
            // A connection idle longer than IDLE, for example 20001 ms, is closed, and a new one
            // is opened below.
            if (c != null && System.currentTimeMillis() - c.lastUsed > IDLE) {
                c.close();
                c = null;
            }
            try {
                if (c == null) c = open();
                byte[] answer = exchange(c, query);
                c.lastUsed = System.currentTimeMillis();
                // The queue is bounded, so when it is already full the connection is closed
                // instead of kept.
                if (!idle.offer(c)) c.close();
                okCount.incrementAndGet();
                return answer;
            } catch (Exception e) {
                if (c != null) c.close();
                failCount.incrementAndGet();
                // Only the second failure switches servers, so one stale pooled connection alone
                // does not move the client off its current server.
                if (attempt == 1) good = (good + 1) % servers.length;
            }
        }
        return null;
    }

    private Conn open() throws Exception {
        InetAddress server = servers[good % servers.length];
        Socket raw = new Socket();
        // Protection has to happen before connect so that the connection itself goes outside the
        // VPN.
        if (protector != null) protector.protect(raw);
        SSLSocket tls;
        try {
            // 3 s to connect, then 4 s per read, which also limits how long exchange() waits for a
            // reply.
            raw.connect(new InetSocketAddress(server, PORT), 3000);
            raw.setSoTimeout(4000);
            raw.setTcpNoDelay(true);

            SSLSocketFactory ssl = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // Wraps the already connected socket; autoClose true means closing the TLS socket also
            // closes raw.
            tls = (SSLSocket) ssl.createSocket(raw, HOST, PORT, true);
            SSLParameters params = tls.getSSLParameters();
            // HTTPS endpoint identification makes the handshake fail unless the certificate names
            // HOST.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(params);
            tls.startHandshake();
        } catch (Exception e) {
            // A failed connect or handshake closes the socket here, as ask() never gets it.
            raw.close();
            throw e;
        }

        // Zusaetzlich den Hostnamen mit dem Standardpruefer abgleichen, ausser es ist der JDK-Standardpruefer.
        HostnameVerifier check = HttpsURLConnection.getDefaultHostnameVerifier();
        // The installed default HostnameVerifier is run as a second check only when it is some
        // class other than the JDK's own default verifier.
        if (!check.getClass().getName().equals("javax.net.ssl.HttpsURLConnection$DefaultHostnameVerifier")
                && !check.verify(HOST, tls.getSession())) {
            tls.close();
            throw new SecurityException("Zertifikat passt nicht zu " + HOST);
        }
        Conn c = new Conn();
        c.socket = tls;
        c.input = new DataInputStream(tls.getInputStream());
        c.output = tls.getOutputStream();
        c.lastUsed = System.currentTimeMillis();
        return c;
    }

    /** TCP traegt DNS mit zwei Byte Laenge davor; Antworten mit fremder ID werden uebersprungen. */
    private static byte[] exchange(Conn c, byte[] query) throws Exception {
        // Example: a 29-byte query gets the prefix bytes 0x00 0x1D, 31 bytes in all.
        byte[] framed = new byte[query.length + 2];
        framed[0] = (byte) (query.length >> 8);
        framed[1] = (byte) query.length;
        System.arraycopy(query, 0, framed, 2, query.length);
        c.output.write(framed);
        c.output.flush();
        // A reply whose first two bytes, the DNS ID, differ from the query's is read in full and
        // dropped, keeping the stream aligned; the socket timeout ends the wait with an exception.
        while (true) {
            int len = c.input.readUnsignedShort();
            byte[] reply = new byte[len];
            c.input.readFully(reply);
            if (len >= 2 && reply[0] == query[0] && reply[1] == query[1]) return reply;
        }
    }

    void close() {
        Conn c;
        while ((c = idle.poll()) != null) c.close();
    }

    long ok() { return okCount.get(); }
    long failed() { return failCount.get(); }

    /**
     * One pooled TLS connection with its streams, created only by open(); lastUsed holds the time
     * of its last successful use in milliseconds.
     */
    private static final class Conn {
        SSLSocket socket;
        DataInputStream input;
        OutputStream output;
        long lastUsed;

        void close() {
            // Errors on close are dropped so the cleanup paths in ask() cannot throw.
            try { socket.close(); } catch (Exception ignore) {}
        }
    }
}
