/*
 * Stand-in for the SDK's web backend at http://backend.example/api/, a server that can't be had here.
 * It stores the phones (updateDevice.php, by uuid) and the BlueStones (updateBluestone.php, by mac) that
 * the SDK posts, prints each row it stores and answers "success", or an error naming a missing key field.
 * Run it with `java stubs/BackendStub.java PORT`; the SDK's JVM reaches it with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, its URLs unchanged.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackendStub {
    public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    public final Map<String, Map<String, String>> bluestones = new ConcurrentHashMap<>();
    private final HttpServer server;

    public BackendStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/updateDevice.php", exchange -> store(exchange, "uuid", devices));
        server.createContext("/api/updateBluestone.php", exchange -> store(exchange, "mac", bluestones));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void store(HttpExchange exchange, String key, Map<String, Map<String, String>> table) throws IOException {
        Map<String, String> row = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                row.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String answer = "success";
        String id = row.get(key);
        if (id == null || id.isEmpty()) {
            answer = "Missing field: " + key;
        } else {
            table.put(id, row);
            System.out.println("backend stored " + exchange.getRequestURI().getPath() + " " + row);
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws IOException {
        new BackendStub(Integer.parseInt(args[0]));
        System.out.println("Backend stand-in listening on 127.0.0.1:" + args[0]);
    }
}
