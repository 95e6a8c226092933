package iptv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for an IPTV server, which can't be had here: serves player_api.php (Xtream Codes style)
 * on 127.0.0.1 for the one account, and the categories and streams, of a data file.
 * Start: java stubs/iptv/StubIptvServer.java [port, default 8080] [data file, default stubs/iptv/iptv-data.properties]
 */
public final class StubIptvServer {
    private final Properties data = new Properties();
    private final HttpServer server;

    public StubIptvServer(int port, String dataFile) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/player_api.php", this::answer);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        String body;
        if (!data.getProperty("username").equals(query.get("username"))
                || !data.getProperty("password").equals(query.get("password"))) {
            body = "{\"user_info\":{\"auth\":0}}";
        } else if (query.get("action") == null) {
            body = "{\"user_info\":{\"auth\":1,\"status\":\"Active\",\"username\":\"" + data.getProperty("username")
                    + "\",\"exp_date\":" + data.getProperty("exp_date") + "},\"server_info\":{\"port\":\"" + getPort() + "\"}}";
        } else {
            body = data.getProperty(query.get("action"), "[]");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubIptvServer server = new StubIptvServer(port, args.length > 1 ? args[1] : "stubs/iptv/iptv-data.properties");
        System.out.println("Stub IPTV server on http://127.0.0.1:" + server.getPort() + "/");
    }
}
