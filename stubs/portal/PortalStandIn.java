/*
 * Stand-in for the member portal (apps.client-portal.example), which can't be had here: a small HTTP server
 * on 127.0.0.1 that answers the portal's calls from the files in stubs/data. The JVM's http.proxyHost and
 * http.proxyPort point the app's http traffic at it; https is not served.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PortalStandIn {

    private static final Path DATA = Paths.get("stubs", "data").toAbsolutePath();

    /** Badge counts by registration id. */
    public final Map<String, Integer> badges = new ConcurrentHashMap<>();
    /** Every answer's status with its request's path and query, in order: "200 /index.cfm?zone=news". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** Starts the stand-in on a free port and points the JVM's http proxy at it. */
    public static PortalStandIn start() throws IOException {
        PortalStandIn portal = new PortalStandIn();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", portal::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return portal;
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        Map<String, String> query = new HashMap<>();
        for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        try {
            if (path.equals("/getclientparams.php")) {
                String line = find("clients.txt", query.get("siteid"));
                send(exchange, line == null ? 404 : 200, line == null ? "" : line.substring(line.indexOf(':') + 1));
            } else if (path.equals("/pushmessaging/resetbadgecount.php")) {
                badges.put(query.getOrDefault("regid", ""), 0);
                send(exchange, 200, "0");
            } else if (path.startsWith("/clients/") || path.startsWith("/plists/")) {
                sendFile(exchange, DATA.resolve(path.substring(1)).normalize());
            } else if (path.equals("/index.cfm")) {
                String zone = query.getOrDefault("zone", "");
                if (!"applogin".equals(query.get("action"))) {
                    send(exchange, 200, "<html><body><h1>" + zone + "</h1></body></html>");
                    return;
                }
                String[] user = user(query);
                if (user == null) {
                    send(exchange, 200, "<html><body><p class=\"errortext\"><b>Incorrect username or password</b></p></body></html>");
                } else if (zone.equals("emergency")) {
                    send(exchange, 200, "<html><body><h1>Tel:" + user[3] + "</h1></body></html>");
                } else {
                    send(exchange, 200, "<html><body><h1>" + zone + "</h1><p>Welcome, " + user[0] + "</p></body></html>");
                }
            } else if (path.equals("/app/user.cfm")) {
                String[] user = user(query);
                send(exchange, 200, user == null ? "<p class=\"errortext\"><b>Incorrect</b></p>" : user[0] + "|" + user[2]);
            } else if (path.equals("/forgotpassword.cfm")) {
                send(exchange, 200, "<html><body><h1>Forgot your password?</h1></body></html>");
            } else {
                send(exchange, 404, "");
            }
        } catch (Exception e) {
            send(exchange, 500, e.toString());
        }
    }

    /** The users.txt line (username:password:level:number) whose name and password MD5 match the query. */
    private String[] user(Map<String, String> query) throws Exception {
        String line = find("users.txt", query.get("username"));
        if (line == null) {
            return null;
        }
        String[] user = line.split(":");
        return md5(user[1].getBytes(StandardCharsets.UTF_8)).equals(query.get("password")) ? user : null;
    }

    private static String find(String file, String key) throws IOException {
        for (String line : Files.readAllLines(DATA.resolve(file))) {
            if (line.startsWith(key + ":")) {
                return line;
            }
        }
        return null;
    }

    private void sendFile(HttpExchange exchange, Path file) throws Exception {
        if (!file.startsWith(DATA) || !Files.isRegularFile(file)) {
            send(exchange, 404, "");
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String etag = "\"" + md5(body) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            send(exchange, 304, new byte[0]);
            return;
        }
        send(exchange, 200, body);
    }

    private void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        URI uri = exchange.getRequestURI();
        requests.add(status + " " + uri.getPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        // No kept-alive connections: a test may move the proxy to make the portal unreachable
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
