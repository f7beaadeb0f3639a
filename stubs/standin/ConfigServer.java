// Stand-in for the SDK's config server, which cannot be had here: a local HTTP server (JDK
// com.sun.net.httpserver, loopback, a free port) that answers every GET with the config document
// it is given, or with the error status and message it is told to give. It keeps each request URI.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConfigServer implements AutoCloseable {
    private final HttpServer server;
    private final int status;
    private final String body;
    public final List<URI> requests = new CopyOnWriteArrayList<>();

    private ConfigServer(int status, String body) throws IOException {
        this.status = status;
        this.body = body;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves {@code document} with status 200. */
    public static ConfigServer serving(String document) throws IOException {
        return new ConfigServer(200, document);
    }

    /** Answers {@code status} with {@code message} as the body. */
    public static ConfigServer failing(int status, String message) throws IOException {
        return new ConfigServer(status, message);
    }

    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + "/config";
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI());
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
