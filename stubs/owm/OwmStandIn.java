/*
 * Stand-in for the OpenWeatherMap 2.5 service, which can't be reached here: an HTTP server on
 * 127.0.0.1 that answers /data/2.5/weather, /data/2.5/forecast and /data/2.5/forecast/daily from
 * a data folder its user fills, and 404 {"cod":"404","message":"city not found"} otherwise.
 *
 * A reply is the file <folder>/<path>/<key>.json, where <path> is weather, forecast or
 * forecast/daily and <key> is the request's q (a city name such as London,uk) or "lat,lon" as the
 * request gives them. The app reaches it through the JVM's proxy setting (http.proxyHost=127.0.0.1,
 * http.proxyPort=<port>), so the server reads the path and query of the absolute request line.
 *
 * On its own: java stubs/owm/OwmStandIn.java <port> <folder>
 */
package owm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public final class OwmStandIn {
    private static final String PREFIX = "/data/2.5/";
    private static final String NOT_FOUND = "{\"cod\":\"404\",\"message\":\"city not found\"}";

    private final HttpServer server;
    private final Path folder;

    private OwmStandIn(int port, Path folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** Starts the server; port 0 takes a free one. */
    public static OwmStandIn start(int port, Path folder) throws IOException {
        return new OwmStandIn(port, folder);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Path reply = replyFile(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery());
        boolean found = reply != null && Files.isRegularFile(reply);
        byte[] body = found ? Files.readAllBytes(reply) : NOT_FOUND.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Path replyFile(String path, String query) {
        if (path == null || !path.startsWith(PREFIX)) return null;
        String endpoint = path.substring(PREFIX.length());
        if (!endpoint.equals("weather") && !endpoint.equals("forecast") && !endpoint.equals("forecast/daily"))
            return null;
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String key = params.containsKey("q") ? params.get("q")
                : params.containsKey("lat") && params.containsKey("lon") ? params.get("lat") + "," + params.get("lon") : null;
        if (key == null || key.isEmpty() || key.contains("/") || key.contains("\\") || key.startsWith("."))
            return null;
        return folder.resolve(endpoint).resolve(key + ".json");
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/owm/OwmStandIn.java <port> <folder>");
            System.exit(2);
        }
        OwmStandIn standIn = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Weather service stand-in on 127.0.0.1:" + standIn.port() + ", replies from " + args[1]);
    }
}
