/*
 * Stand-in for the maker's web services, which can't be had here: the rate, currency-list,
 * version, notify and register services that the app calls at http://localhost:8765/<service>?.
 * Rates, names and country codes come from currencies.csv beside this file, the notice from
 * notice.properties. It listens on localhost only. Run it alone from the project's root with
 * `java stubs/StubServices.java`.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class StubServices {

    public static final int PORT = 8765;

    // code -> {name, country code, units of the currency to one unit of the reference currency}
    private final Map<String, String[]> currencies = new LinkedHashMap<>();
    private final Properties notice = new Properties();
    // registered address -> uuid of the device that registered it
    private final Map<String, String> registered = new HashMap<>();
    private volatile String version = "F";
    private HttpServer server;

    public StubServices(Path dataDir) throws IOException {
        for (String line : Files.readAllLines(dataDir.resolve("currencies.csv"), StandardCharsets.UTF_8)) {
            String[] fields = line.split(",");
            if (fields.length == 4 && !line.startsWith("#")) {
                currencies.put(fields[0].trim(), new String[] {fields[1].trim(), fields[2].trim(), fields[3].trim()});
            }
        }
        try (Reader reader = Files.newBufferedReader(dataDir.resolve("notice.properties"), StandardCharsets.UTF_8)) {
            notice.load(reader);
        }
    }

    /** The edition the version service reports; it answers "F" (unpaid) unless a test sets it. */
    public void setVersion(String version) {
        this.version = version;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/rate", exchange -> {
            String code = query(exchange).getOrDefault("a9", "");
            String[] currency = currencies.get(code);
            if (currency == null) {
                answer(exchange, 1, "Unknown currency: " + code, "rate", "");
            } else {
                answer(exchange, 0, "", "rate", currency[2]);
            }
        });
        server.createContext("/currencies", exchange -> {
            StringBuilder list = new StringBuilder();
            for (Map.Entry<String, String[]> entry : currencies.entrySet()) {
                if (list.length() > 0) list.append(';');
                list.append(entry.getKey()).append(',').append(entry.getValue()[0]).append(',').append(entry.getValue()[1]);
            }
            answer(exchange, 0, "", "currencies", list.toString());
        });
        server.createContext("/version", exchange -> answer(exchange, 0, "", "version", version));
        server.createContext("/notify", exchange -> {
            String id = notice.getProperty("id");
            if (number(id) > number(query(exchange).get("a9"))) {
                answer(exchange, 0, "", "notify_id", id, "notify_message", notice.getProperty("message"),
                        "notify_url", notice.getProperty("url"));
            } else {
                answer(exchange, 1, "No new notice", "notify_id", "", "notify_message", "", "notify_url", "");
            }
        });
        server.createContext("/register", exchange -> {
            Map<String, String> query = query(exchange);
            String address = query.getOrDefault("a3", "").trim().toLowerCase();
            String uuid = query.getOrDefault("a4", "");
            synchronized (registered) {
                String owner = registered.get(address);
                if (owner != null && !owner.equals(uuid)) {
                    answer(exchange, 1, "This address is registered to another device.");
                } else {
                    registered.put(address, uuid);
                    answer(exchange, 0, "");
                }
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> parameters = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return parameters;
    }

    /** Sends one JSON object: "error", "error_message", then the given name and value pairs. */
    private static void answer(HttpExchange exchange, int error, String message, String... fields) throws IOException {
        StringBuilder json = new StringBuilder("{\"error\":").append(error).append(",\"error_message\":").append(quote(message));
        for (int i = 0; i < fields.length; i += 2) {
            json.append(',').append(quote(fields[i])).append(':').append(quote(fields[i + 1]));
        }
        byte[] body = json.append("}\n").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    public static void main(String[] args) throws IOException {
        new StubServices(Paths.get(args.length > 0 ? args[0] : "stubs")).start();
        System.out.println("Stand-in services on http://localhost:" + PORT + "/ (stop with Ctrl+C)");
    }
}
