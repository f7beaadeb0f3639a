// Stand-in for the telemetry collector, which cannot be had here: a local HTTP server (JDK
// com.sun.net.httpserver, loopback, a free port) that holds an RSA key pair, takes each POSTed JWE
// (compact serialization, RSA-OAEP-256 + A256GCM), decrypts it with the private key and keeps the
// event. Told to fail, it answers every post with that status instead. It counts every post.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public final class TelemetryReceiver implements AutoCloseable {
    /** One decrypted event: the path and query it was posted to, and its JSON. */
    public static final class Event {
        public final String path;
        public final String query;
        public final String json;

        Event(String path, String query, String json) {
            this.path = path;
            this.query = query;
            this.json = json;
        }
    }

    private final HttpServer server;
    private final KeyPair keys;
    private final int failStatus;
    public final List<Event> events = new CopyOnWriteArrayList<>();
    public final AtomicInteger posts = new AtomicInteger();

    private TelemetryReceiver(int failStatus) throws IOException, GeneralSecurityException {
        this.failStatus = failStatus;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static TelemetryReceiver accepting() throws IOException, GeneralSecurityException {
        return new TelemetryReceiver(0);
    }

    /** Answers every post with {@code status}. */
    public static TelemetryReceiver failing(int status) throws IOException, GeneralSecurityException {
        return new TelemetryReceiver(status);
    }

    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + "/telemetry";
    }

    /** The public key, base64 of its X.509 encoding. */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    private void handle(HttpExchange exchange) throws IOException {
        posts.incrementAndGet();
        int status = failStatus;
        if (status == 0) {
            try (InputStream in = exchange.getRequestBody()) {
                String json = decrypt(new String(in.readAllBytes(), StandardCharsets.US_ASCII));
                events.add(new Event(exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery(), json));
                status = 200;
            } catch (GeneralSecurityException | RuntimeException e) {
                status = 400;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private String decrypt(String compact) throws GeneralSecurityException {
        String[] parts = compact.split("\\.", -1);
        if (parts.length != 5) throw new GeneralSecurityException("not a compact JWE");
        Base64.Decoder decoder = Base64.getUrlDecoder();
        String header = new String(decoder.decode(parts[0]), StandardCharsets.UTF_8).replace(" ", "");
        if (!header.contains("\"alg\":\"RSA-OAEP-256\"") || !header.contains("\"enc\":\"A256GCM\"")) {
            throw new GeneralSecurityException("unexpected header " + header);
        }
        Cipher keyCipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        keyCipher.init(Cipher.DECRYPT_MODE, keys.getPrivate(),
                new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] contentKey = keyCipher.doFinal(decoder.decode(parts[1]));
        Cipher contentCipher = Cipher.getInstance("AES/GCM/NoPadding");
        contentCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(contentKey, "AES"),
                new GCMParameterSpec(128, decoder.decode(parts[2])));
        contentCipher.updateAAD(parts[0].getBytes(StandardCharsets.US_ASCII));
        byte[] cipherText = decoder.decode(parts[3]);
        byte[] tag = decoder.decode(parts[4]);
        byte[] sealed = new byte[cipherText.length + tag.length];
        System.arraycopy(cipherText, 0, sealed, 0, cipherText.length);
        System.arraycopy(tag, 0, sealed, cipherText.length, tag.length);
        return new String(contentCipher.doFinal(sealed), StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
