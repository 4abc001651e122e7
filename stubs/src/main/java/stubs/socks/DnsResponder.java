// A stand-in for the public DNS servers the code names (8.8.8.8, 8.8.4.4), reached through
// Socks5Server's redirect: answers A queries over UDP and TCP on 127.0.0.1 from the table it is
// given (name -> IPv4 address); any other name gets NXDOMAIN, any other type an empty answer.
package stubs.socks;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public final class DnsResponder implements Closeable {
    /** Names (without the final dot, lower case) and their addresses; may change while running. */
    public final Map<String, String> table = new ConcurrentHashMap<>();
    private final DatagramSocket udp;
    private final ServerSocket tcp;

    /** Port 0 picks a free UDP port and uses it for TCP too. */
    public DnsResponder(int port, Map<String, String> hosts) throws IOException {
        hosts.forEach((name, ip) -> table.put(name.toLowerCase(Locale.ROOT), ip));
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        udp = new DatagramSocket(new InetSocketAddress(loopback, port));
        tcp = new ServerSocket(udp.getLocalPort(), 50, loopback);
        daemon(this::udpLoop);
        daemon(this::tcpLoop);
    }

    public int getPort() {
        return udp.getLocalPort();
    }

    @Override
    public void close() {
        udp.close();
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
    }

    byte[] answer(byte[] query) throws IOException {
        Message request = new Message(query);
        Message response = new Message(request.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        response.getHeader().setFlag(Flags.RA);
        if (request.getHeader().getFlag(Flags.RD)) response.getHeader().setFlag(Flags.RD);
        Record question = request.getQuestion();
        response.addRecord(question, Section.QUESTION);
        String ip = table.get(question.getName().toString(true).toLowerCase(Locale.ROOT));
        if (ip == null) {
            response.getHeader().setRcode(Rcode.NXDOMAIN);
        } else if (question.getType() == Type.A) {
            response.addRecord(new ARecord(question.getName(), DClass.IN, 60, InetAddress.getByName(ip)), Section.ANSWER);
        }
        return response.toWire();
    }

    private void udpLoop() {
        byte[] buf = new byte[4096];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                udp.receive(packet);
                byte[] reply = answer(Arrays.copyOf(packet.getData(), packet.getLength()));
                udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (udp.isClosed()) return;
            }
        }
    }

    // RFC 1035 4.2.2: each message is preceded by its two-byte length
    private void tcpLoop() {
        while (!tcp.isClosed()) {
            try {
                Socket client = tcp.accept();
                daemon(() -> {
                    try (Socket c = client) {
                        DataInputStream in = new DataInputStream(c.getInputStream());
                        DataOutputStream out = new DataOutputStream(c.getOutputStream());
                        while (true) {
                            byte[] query = new byte[in.readUnsignedShort()];
                            in.readFully(query);
                            byte[] reply = answer(query);
                            out.writeShort(reply.length);
                            out.write(reply);
                            out.flush();
                        }
                    } catch (IOException ignored) {
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void daemon(Runnable body) {
        Thread t = new Thread(body, "dns-responder");
        t.setDaemon(true);
        t.start();
    }
}
