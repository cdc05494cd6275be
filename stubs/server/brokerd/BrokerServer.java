// Replacement of the broker's server, which can't be had here. It answers every request the app
// sends, at http://tick.brokerd.example/pero/ (stubs/hosts points that name at 127.0.0.1), from its
// state in Broker.java and Market.java, seeded from stubs/seed.txt. GET and POST, parameters in the
// query string or a form body, replies text/plain in UTF-8.
package brokerd;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class BrokerServer {
    private static Broker running;
    /** The raw query strings of the requests since the last start, for tests. */
    public static final List<String> queries = Collections.synchronizedList(new ArrayList<>());

    /** Starts the server on 127.0.0.1 port 80 once in this JVM, with a fresh state for each call. */
    public static synchronized Broker start() throws IOException {
        Broker broker = new Broker("stubs/seed.txt");
        if (running == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            server.createContext("/pero/", BrokerServer::serve);
            server.setExecutor(Executors.newFixedThreadPool(8));
            server.start();
        }
        running = broker;
        queries.clear();
        return broker;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/pero/".length());
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        queries.add(String.valueOf(exchange.getRequestURI().getRawQuery()));
        String reply;
        try {
            reply = running.handle(path, params);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = "Error";
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (path.equals("analytics") ? "text/html" : "text/plain") + "; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query or form parameters. */
    static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty())
            return params;
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            params.put(key, value);
        }
        return params;
    }
}
