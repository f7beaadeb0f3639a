// Stand-in for the header-bidding exchange, which cannot be had here: a local HTTP server (JDK
// com.sun.net.httpserver, loopback, a free port) that answers each OpenRTB bid request (POST /bid) with one bid
// for its first impression: the seat is the network named in the impression's extension, the price is its own
// price or the impression's floor when higher, the creative is made from the unit and the network's signals, and
// the bid expires after its own expiry. It counts the impression pings (GET /imp) it gets.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RtbExchange implements AutoCloseable {
    private final HttpServer server;
    private final AtomicInteger bids = new AtomicInteger();
    /** What each bid offers (per thousand impressions) unless the floor is higher. */
    public volatile double price = 2.5;
    /** Seconds a bid may be shown after the answer; null for no expiry. */
    public volatile Integer expirySeconds;
    /** The query of each impression ping, in order. */
    public final List<String> impressions = new CopyOnWriteArrayList<>();

    public RtbExchange() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/bid", this::bid);
        server.createContext("/imp", this::impression);
        server.start();
    }

    /** The bid endpoint, for the config's "rU". */
    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + "/bid";
    }

    private void bid(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject imp = request.getJSONArray("imp").getJSONObject(0);
            JSONObject ext = imp.getJSONObject("ext");
            Iterator<String> networks = ext.keys();
            if (!networks.hasNext()) {
                answer(exchange, 204, "");
                return;
            }
            String seat = networks.next();
            String creative = "<ad unit=\"" + imp.optString("tagid") + "\" signals=\""
                    + ext.getJSONObject(seat).optString("gdem_signals") + "\"/>";
            String id = "bid-" + bids.incrementAndGet();
            JSONObject bid = new JSONObject()
                    .put("id", id)
                    .put("impid", imp.getString("id"))
                    .put("price", Math.max(price, imp.optDouble("bidfloor", 0)))
                    .put("adm", creative)
                    .put("burl", url().replace("/bid", "/imp") + "?bid=" + id + "&price=${AUCTION_PRICE}");
            if (expirySeconds != null) bid.put("exp", expirySeconds);
            JSONObject response = new JSONObject()
                    .put("id", request.getString("id"))
                    .put("cur", "USD")
                    .put("seatbid", new JSONArray().put(new JSONObject().put("seat", seat).put("bid", new JSONArray().put(bid))));
            answer(exchange, 200, response.toString());
        } catch (JSONException e) {
            answer(exchange, 400, e.getMessage());
        }
    }

    private void impression(HttpExchange exchange) throws IOException {
        impressions.add(exchange.getRequestURI().getQuery());
        answer(exchange, 204, "");
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
