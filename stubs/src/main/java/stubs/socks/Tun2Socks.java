// Stands in for the native tun2socks helper libbcde.so that the service starts from
// nativeLibraryDir: it listens on the Unix socket given by --sock-path, where the service hands it
// the tun descriptor, takes each hand-over and stays up until it is killed. It moves no packets.
// A path past the JVM's Unix socket length (a test's long data folder) is kept short by address().
package stubs.socks;

import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Tun2Socks {
    /** The socket address for a --sock-path: the path itself, or one in the temporary folder named for it when too long. */
    public static UnixDomainSocketAddress address(String path) {
        if (path.length() < 100) return UnixDomainSocketAddress.of(path);
        return UnixDomainSocketAddress.of(Path.of(System.getProperty("java.io.tmpdir"), "sock-" + Integer.toHexString(path.hashCode())));
    }

    public static void main(String[] args) throws Exception {
        Path path = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--sock-path")) path = Path.of(args[i + 1]);
        }
        UnixDomainSocketAddress address = address(path.toString());
        Files.deleteIfExists(address.getPath());
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(address);
            while (true) {
                try (SocketChannel handOver = server.accept()) {
                    // Only the single data byte is read; the tun descriptor that arrives with it
                    // as ancillary data is never taken, whereas tun2socks receives it and starts
                    // moving packets through the tun device.
                    handOver.read(ByteBuffer.allocate(1));
                }
            }
        }
    }
}
