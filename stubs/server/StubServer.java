/*
 * Stand-in for the app's servers, which can't be had here (see README, "Stand-ins"): the skin
 * server (server1..4.example), the server list (servers.example) and the country lookup
 * (api.wipmania.com), told apart by the Host header. The hosts file stubs/hosts points those
 * names at 127.0.0.1; this listens there on port 80 (http) and 443 (https).
 *
 * Run: java stubs/server/StubServer.java FILES_DIR STATE_DIR
 *   FILES_DIR  the skin server's files: halloween/skins/NAME.png and halloween/previews/NAME.png
 *   STATE_DIR  keystore.p12 (password "stubpass", key for servers.example), countries.txt and
 *              servers.txt; the two tables are read again on each request, so a run may edit them
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {

    private static final char[] KEYSTORE_PASSWORD = "stubpass".toCharArray();

    private final Path files;
    private final Path state;

    StubServer(Path files, Path state) {
        this.files = files.toAbsolutePath().normalize();
        this.state = state;
    }

    public static void main(String[] args) throws Exception {
        StubServer handler = new StubServer(Paths.get(args[0]), Paths.get(args[1]));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", handler);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(handler.state.resolve("keystore.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", handler);

        http.start();
        https.start();
        System.out.println("stub server: http://127.0.0.1:80 and https://127.0.0.1:443, files in " + handler.files);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            if (host.equals("api.wipmania.com")) {
                String address = exchange.getRemoteAddress().getAddress().getHostAddress();
                send(exchange, 200, (address + " " + countryOf(address)).getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("servers.example") && path.equals("/servers.json")) {
                sendServerList(exchange);
            } else {
                sendFile(exchange, path);
            }
        } finally {
            exchange.close();
        }
    }

    // The country for an address, from countries.txt: "ADDRESS CODE" lines, "*" for any other
    private String countryOf(String address) throws IOException {
        String country = "XX";
        for (String line : table("countries.txt")) {
            String[] fields = line.split("\\s+");
            if (fields.length == 2 && fields[0].equals(address)) {
                return fields[1];
            }
            if (fields.length == 2 && fields[0].equals("*")) {
                country = fields[1];
            }
        }
        return country;
    }

    // {"fifteen": [...]}: each base URL of servers.txt, hex-encoded
    private void sendServerList(HttpExchange exchange) throws IOException {
        if (!Files.exists(state.resolve("servers.txt"))) {
            send(exchange, 404, "no server list".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<String> encoded = new ArrayList<>();
        for (String url : table("servers.txt")) {
            StringBuilder hex = new StringBuilder();
            for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
                hex.append(String.format("%02x", b));
            }
            encoded.add("\"" + hex + "\"");
        }
        send(exchange, 200, ("{\"fifteen\": [" + String.join(", ", encoded) + "]}").getBytes(StandardCharsets.UTF_8));
    }

    private void sendFile(HttpExchange exchange, String path) throws IOException {
        Path file = files.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(files) || !Files.isRegularFile(file)) {
            send(exchange, 404, ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, Files.readAllBytes(file));
    }

    // A table's lines, without blank lines and # comments
    private List<String> table(String name) throws IOException {
        List<String> lines = new ArrayList<>();
        Path file = state.resolve(name);
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    lines.add(line.trim());
                }
            }
        }
        return lines;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
