/*
 * Stand-in for the member portal (apps.client-portal.example), which can't be had here: a small HTTP server
 * on 127.0.0.1 that answers the portal's calls from the files in stubs/data. The JVM's http.proxyHost/Port
 * point the app's http traffic at it. https.proxyHost/Port point https at a CONNECT proxy that ends the TLS
 * with a certificate that keytool makes at start, which the JVM's trust store then holds alone, and passes
 * the requests on to the same server.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class PortalStandIn {

    private static final Path DATA = Paths.get("stubs", "data").toAbsolutePath();
    private static final Path KEYSTORE = Paths.get("target", "portal.p12").toAbsolutePath();
    private static final String KEYSTORE_PASSWORD = "portal";
    private static SSLContext sslContext;

    /** Badge counts by registration id. */
    public final Map<String, Integer> badges = new ConcurrentHashMap<>();
    /** Every answer's status with its request's url, in order: "200 http://apps.client-portal.example/index.cfm?zone=news". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** Starts the stand-in on free ports and points the JVM's http and https proxies and trust store at it. */
    public static PortalStandIn start() throws Exception {
        PortalStandIn portal = new PortalStandIn();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", portal::handle);
        server.start();
        makeKeystore();
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread tunnels = new Thread(() -> tunnel(proxy, server.getAddress().getPort()));
        tunnels.setDaemon(true);
        tunnels.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return portal;
    }

    /** A new key and certificate for the portal's hosts, made by the JDK's keytool; the next connection uses them. */
    private static synchronized void makeKeystore() throws Exception {
        sslContext = null;
        Files.createDirectories(KEYSTORE.getParent());
        Files.deleteIfExists(KEYSTORE);
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", KEYSTORE.toString(), "-storetype", "PKCS12", "-storepass", KEYSTORE_PASSWORD,
                "-alias", "portal", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=apps.client-portal.example",
                "-ext", "SAN=dns:apps.client-portal.example,dns:www.memberportal.example")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
    }

    /**
     * The TLS server side, made at the first connection with the JVM's TLS provider of that moment (under
     * Robolectric its Conscrypt: the JDK's own TLS server doesn't start beside it).
     */
    private static synchronized SSLContext sslContext() throws Exception {
        if (sslContext == null) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(KEYSTORE)) {
                keys.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, KEYSTORE_PASSWORD.toCharArray());
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers.getKeyManagers(), null, null);
        }
        return sslContext;
    }

    /** The https proxy: answers each CONNECT, ends the TLS and passes the bytes both ways to the HTTP server. */
    private static void tunnel(ServerSocket proxy, int httpPort) {
        while (true) {
            Socket client;
            try {
                client = proxy.accept();
            } catch (IOException e) {
                return;
            }
            new Thread(() -> {
                try (Socket app = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), httpPort)) {
                    InputStream in = app.getInputStream();
                    for (int last = 0; last != 0x0d0a0d0a; ) { // the CONNECT request's head ends with an empty line
                        int b = in.read();
                        if (b < 0) {
                            return;
                        }
                        last = last << 8 | b;
                    }
                    app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    SSLSocket tls = (SSLSocket) sslContext().getSocketFactory().createSocket(app, null, app.getPort(), false);
                    tls.setUseClientMode(false);
                    Thread up = new Thread(() -> {
                        try {
                            tls.getInputStream().transferTo(server.getOutputStream());
                        } catch (IOException ignored) {
                            // the other side closed
                        }
                    });
                    up.start();
                    server.getInputStream().transferTo(tls.getOutputStream());
                    tls.close();
                } catch (Exception ignored) {
                    // the app or the server closed the connection
                }
            }).start();
        }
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
        // A proxied http request names its whole url; one through the https tunnel names the path alone
        requests.add(status + " " + (uri.getScheme() == null ? "https://" : "http://") + exchange.getRequestHeaders().getFirst("Host")
                + uri.getPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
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
