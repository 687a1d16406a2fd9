/*
 * A test HTTP server that serves classpath resources from under /media on the loopback address and
 * records every request's headers. Tests can then check what their client sent. The system picks
 * the port, so tests build addresses with url.
 */
package app.testing;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Serves the test media on a free loopback port and keeps each request's headers. */
public final class MediaServer implements AutoCloseable {
    /**
     * Appended from the server's thread and read from the test's; the copy-on-write list allows
     * both without locking.
     */
    public final List<Map<String, List<String>>> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public MediaServer() throws IOException {
        // Port 0 asks the system for a free port; a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestHeaders());
            byte[] body;
            // A request for /clip.mp4 reads resource /media/clip.mp4; a missing resource gives
            // null and a 404.
            try (InputStream in = MediaServer.class.getResourceAsStream("/media" + exchange.getRequestURI().getPath())) {
                body = in == null ? null : in.readAllBytes();
            }
            // A length of -1 declares no body, as the 404 has none; otherwise the exact byte count
            // is sent.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /**
     * The path is joined after a slash, so it is given without a leading one.
     */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }
}
