// Stand-in for the analytics collector (Google Analytics) the plug-in posts usage events to: a proxy on 127.0.0.1 that refuses every tunnel.
package standin.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * The plug-in sends its events with HttpClient, which honours the JVM's proxy settings; the host points
 * {@code https.proxyHost}/{@code https.proxyPort} at this stand-in, so no event leaves the machine: each request
 * (a {@code CONNECT host:443}) is logged and answered 403, which the plug-in logs as a failed send.
 */
public final class AnalyticsStandIn implements AutoCloseable {

    private static final Logger LOG = Logger.getLogger(AnalyticsStandIn.class.getName());

    private final ServerSocket server;

    public AnalyticsStandIn() {
        try {
            server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread thread = new Thread(this::serve, "analytics-stand-in");
        thread.setDaemon(true);
        thread.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept(); InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
                StringBuilder requestLine = new StringBuilder();
                for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
                    requestLine.append((char) c);
                }
                LOG.info("Analytics stand-in refused: " + requestLine.toString().trim());
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
