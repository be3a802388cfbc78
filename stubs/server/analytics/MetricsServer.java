/*
 * Replacement of the analytics metrics endpoint (MediastreamPlayerCollector's TRACK_HOST_PROD), which
 * cannot be reached here: it listens on 127.0.0.1, takes the collector's POST of {"data":[event, ...]},
 * keeps every event and answers with the number received; a body that is not such JSON gets a 400.
 */
package analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MetricsServer {

    private static final String PATH = "/inbound/v1/event/register/";

    private final HttpServer server;
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();

    public MetricsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, this::register);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** Every event received so far, in the order received. */
    public List<JSONObject> events() {
        return events;
    }

    public void stop() {
        server.stop(0);
    }

    private void register(HttpExchange exchange) throws IOException {
        int status;
        String answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONArray data = new JSONObject(body).getJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                events.add(data.getJSONObject(i));
            }
            status = 200;
            answer = new JSONObject().put("received", data.length()).toString();
        } catch (JSONException e) {
            status = 400;
            answer = JSONObject.quote(e.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
