// Stands in for the VPN tun device that VpnService.Builder.establish() hands out, which Robolectric lacks:
// the app gets one end of a connected UDP socket pair (one datagram = one IP packet), the test the other.
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {

    /** VpnService.protect(DatagramSocket) needs Android's DatagramSocket.getFileDescriptor$, which the JDK lacks. */
    @Implements(VpnService.class)
    public static class Protect extends ShadowVpnService {
        @Implementation protected boolean protect(DatagramSocket socket) { return true; }
    }

    private static DatagramChannel app, test;
    @RealObject private VpnService.Builder real;

    // The real ones parse with Android's InetAddress.parseNumericAddress, which the JDK lacks; the stand-in ignores them.
    @Implementation protected VpnService.Builder addAddress(String address, int prefix) { return real; }
    @Implementation protected VpnService.Builder addRoute(String address, int prefix) { return real; }
    @Implementation protected VpnService.Builder addDnsServer(String address) { return real; }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        // The app end of the last tunnel is closed only now, so a read still blocked on it cannot meet a reused descriptor.
        if (app != null) app.close();
        InetAddress ip = InetAddress.getByName(System.getProperty("stubs.ip", "127.0.0.1"));
        app = DatagramChannel.open().bind(new InetSocketAddress(ip, 0));
        test = DatagramChannel.open().bind(new InetSocketAddress(ip, 0));
        app.connect(test.getLocalAddress());
        test.connect(app.getLocalAddress());
        test.socket().setSoTimeout(5000);
        DatagramChannel end = test;
        return new ParcelFileDescriptor(descriptor(app)) {
            @Override public void close() {
                // Wakes the filter's blocked read: an empty datagram reads as the end.
                try { end.write(java.nio.ByteBuffer.allocate(0)); end.close(); } catch (Exception ignore) {}
            }
        };
    }

    /** Writes one IP packet into the tunnel. */
    public static void write(byte[] packet) throws Exception {
        test.socket().send(new DatagramPacket(packet, packet.length));
    }

    /** Reads the next packet out of the tunnel; SocketTimeoutException after five seconds. */
    public static byte[] read() throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
        test.socket().receive(p);
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    /** The socket's descriptor, read through Unsafe since java.base does not open sun.nio.ch. */
    private static FileDescriptor descriptor(DatagramChannel ch) throws Exception {
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        sun.misc.Unsafe u = (sun.misc.Unsafe) f.get(null);
        return (FileDescriptor) u.getObject(ch, u.objectFieldOffset(ch.getClass().getDeclaredField("fd")));
    }
}
