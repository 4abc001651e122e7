// Stands in for the native local SOCKS5 client libabcd.so (ss-local style) that the service starts
// from nativeLibraryDir: a SOCKS5 server on 127.0.0.1 that relays CONNECT streams and the UDP
// datagrams the code sends straight to the same port (SOCKS5 UDP header, no UDP ASSOCIATE).
// Destinations go where the system property "stubs.socks.redirect" points them
// ("8.8.8.8:53=127.0.0.1:5353,172.217.10.78=127.0.0.1:8080", a rule without a port matches any
// port and keeps it when the target has none); a destination that is neither redirected nor on
// this machine is refused, so nothing leaves 127.0.0.1.
package stubs.socks;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class Socks5Server implements Closeable {
    public static final String REDIRECT = "stubs.socks.redirect";

    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private volatile boolean running = true;

    /** Listens on 127.0.0.1:port for TCP and UDP; port 0 picks a free TCP port and uses it for UDP too. */
    public Socks5Server(int port) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        tcp = new ServerSocket(port, 50, loopback);
        udp = new DatagramSocket(new InetSocketAddress(loopback, tcp.getLocalPort()));
        thread("socks5-tcp", this::acceptLoop);
        thread("socks5-udp", this::udpLoop);
    }

    public int getPort() {
        return tcp.getLocalPort();
    }

    @Override
    public void close() {
        running = false;
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
        udp.close();
    }

    /** Takes the ss-local arguments the service passes; only -l (port) matters here. */
    public static void main(String[] args) throws Exception {
        int port = 1080;
        // ss-local uses its other arguments (server, server port, password, cipher) to reach a
        // remote server through which every connection is encrypted and tunnelled; here they are
        // skipped, no remote server is contacted, and each connection is opened straight from this
        // machine to the address route() gives.
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-l")) port = Integer.parseInt(args[i + 1]);
        }
        new Socks5Server(port);
        Thread.currentThread().join();
    }

    /** Where a destination really goes, or null when it may not be reached. */
    static InetSocketAddress route(String host, int port) {
        String rules = System.getProperty(REDIRECT, "");
        for (String rule : rules.split(",")) {
            int eq = rule.indexOf('=');
            if (eq < 0) continue;
            String from = rule.substring(0, eq).trim();
            String to = rule.substring(eq + 1).trim();
            if (from.equals(host + ":" + port) || from.equals(host)) {
                int colon = to.lastIndexOf(':');
                return colon < 0 ? new InetSocketAddress(to, port)
                        : new InetSocketAddress(to.substring(0, colon), Integer.parseInt(to.substring(colon + 1)));
            }
        }
        if (host.equals("127.0.0.1") || host.equals("localhost")) return new InetSocketAddress(host, port);
        return null;
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket client = tcp.accept();
                thread("socks5-conn", () -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            // greeting: VER NMETHODS METHODS...; only "no authentication" is offered
            if (in.readUnsignedByte() != 5) return;
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[]{5, 0});
            // request: VER CMD RSV ATYP DST.ADDR DST.PORT
            if (in.readUnsignedByte() != 5) return;
            int cmd = in.readUnsignedByte();
            in.readUnsignedByte();
            String host = readHost(in, in.readUnsignedByte());
            int port = in.readUnsignedShort();
            InetSocketAddress target = cmd == 1 ? route(host, port) : null;
            Socket remote = null;
            if (target != null) {
                try {
                    remote = new Socket();
                    remote.connect(target, 5000);
                } catch (IOException e) {
                    remote.close();
                    remote = null;
                }
            }
            // REP 0 succeeded, 2 not allowed, 5 refused, 7 command not supported
            int rep = cmd != 1 ? 7 : target == null ? 2 : remote == null ? 5 : 0;
            out.write(new byte[]{5, (byte) rep, 0, 1, 127, 0, 0, 1, 0, 0});
            out.flush();
            if (remote == null) return;
            try (Socket r = remote) {
                Thread up = thread("socks5-up", () -> pipe(in, r));
                pipe(r.getInputStream(), c);
                up.join(1000);
            }
        } catch (Exception ignored) {
        }
    }

    private void udpLoop() {
        byte[] buf = new byte[65536];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(packet);
            } catch (IOException e) {
                return;
            }
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            InetSocketAddress client = (InetSocketAddress) packet.getSocketAddress();
            thread("socks5-datagram", () -> relayDatagram(data, client));
        }
    }

    // RSV RSV FRAG ATYP DST.ADDR DST.PORT DATA; the answer goes back with the same header
    private void relayDatagram(byte[] data, InetSocketAddress client) {
        try (DatagramSocket socket = new DatagramSocket()) {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
            // The FRAG byte is skipped along with the two reserved bytes and never checked, so a
            // fragment is relayed as if it were a whole datagram, whereas ss-local drops any
            // datagram whose FRAG is not zero.
            in.readFully(new byte[3]);
            String host = readHost(in, in.readUnsignedByte());
            int port = in.readUnsignedShort();
            int headerLength = data.length - in.available();
            InetSocketAddress target = route(host, port);
            if (target == null) return;
            socket.setSoTimeout(5000);
            socket.send(new DatagramPacket(data, headerLength, data.length - headerLength, target));
            byte[] answer = new byte[65536];
            DatagramPacket reply = new DatagramPacket(answer, answer.length);
            // Only the first reply within 5 seconds is relayed back, and the socket closes after
            // it, so later replies from the same destination are lost; ss-local keeps the
            // association open and relays every reply until its idle timeout runs out.
            socket.receive(reply);
            ByteBuffer back = ByteBuffer.allocate(headerLength + reply.getLength());
            back.put(data, 0, headerLength).put(answer, 0, reply.getLength());
            udp.send(new DatagramPacket(back.array(), back.position(), client));
        } catch (IOException ignored) {
        }
    }

    private static String readHost(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 1: {
                byte[] a = new byte[4];
                in.readFully(a);
                return InetAddress.getByAddress(a).getHostAddress();
            }
            case 4: {
                byte[] a = new byte[16];
                in.readFully(a);
                return InetAddress.getByAddress(a).getHostAddress();
            }
            case 3: {
                byte[] a = new byte[in.readUnsignedByte()];
                in.readFully(a);
                return new String(a, StandardCharsets.US_ASCII);
            }
            default:
                throw new IOException("address type " + type);
        }
    }

    private static void pipe(InputStream in, Socket to) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) >= 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private static Thread thread(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
        return t;
    }
}
