// A stand-in for the connectivity check (www.google.com/generate_204, reached at 172.217.10.78)
// and a proxy's status page (http://<proxy>:800/status.json): answers GET /generate_204 with
// 204 and GET /status.json with {"status":<status>}, anything else with 404, on 127.0.0.1.
package stubs.socks;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class HttpResponder implements Closeable {
    /** What status.json reports: 1 the server is in service, 0 it is not. */
    public volatile int status = 1;
    private final ServerSocket server;

    public HttpResponder(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "http-responder");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            // Each connection gets exactly one response and is then closed, with no Connection:
            // close header, whereas a real HTTP/1.1 server such as the one behind generate_204
            // keeps the connection open for further requests.
            try (Socket c = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII));
                String requestLine = in.readLine();
                // the headers end with an empty line
                for (String line = requestLine; line != null && !line.isEmpty(); line = in.readLine()) {
                }
                String path = requestLine == null ? "" : requestLine.split(" ").length > 1 ? requestLine.split(" ")[1] : "";
                String response;
                if (path.equals("/generate_204")) {
                    response = "HTTP/1.1 204 No Content\r\nContent-Length: 0\r\n\r\n";
                } else if (path.equals("/status.json")) {
                    String body = "{\"status\":" + status + "}";
                    response = "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
                } else {
                    response = "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n";
                }
                OutputStream out = c.getOutputStream();
                out.write(response.getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (IOException e) {
                if (server.isClosed()) return;
            }
        }
    }
}
