/*
 * Stand-in for the news site (https://news.example): the site itself can't be had here, so this
 * small HTTPS server answers the WordPress-style posts endpoint that PostFetcher calls and the
 * images the posts name, from stubs/posts.json and stubs/uploads/. It listens on port 443 with the
 * key in target/news-example.p12 (made by keytool at build time); the JVM that runs the app maps
 * news.example to this machine through stubs/hosts and trusts that key.
 */
package news;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NewsServer {
    private static HttpsServer server;

    /** Starts the server once; later calls while it runs do nothing. */
    public static synchronized void start() throws Exception {
        if (server == null) server = listen(NewsServer::handle);
    }

    /** An HTTPS server on 127.0.0.1:443 with the stand-in's key, answering every path with handler. */
    public static HttpsServer listen(HttpHandler handler) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/news-example.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", handler);
        https.start();
        return https;
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        try {
            if (path.equals("/index.php") && "/wp/v2/posts".equals(params.get("rest_route"))) {
                posts(exchange, params);
            } else if (path.startsWith("/wp-content/uploads/") && path.indexOf("..") < 0
                && Files.isRegularFile(Paths.get("stubs/uploads", path.substring(20)))) {
                // Every upload is sent as image/png whatever its real type, unlike a real web
                // server, which gives each file its own type.
                send(exchange, 200, "image/png", Files.readAllBytes(Paths.get("stubs/uploads", path.substring(20))));
            } else {
                send(exchange, 404, "application/json; charset=UTF-8", "{\"code\":\"rest_no_route\"}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception error) {
            send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
        }
    }

    // One page of the posts, newest first, filtered by category and by every search term.
    private static void posts(HttpExchange exchange, Map<String, String> params) throws Exception {
        JSONArray all = new JSONArray(new String(Files.readAllBytes(Path.of("stubs/posts.json")), StandardCharsets.UTF_8));
        int category = Integer.parseInt(params.getOrDefault("categories", "0"));
        String[] terms = params.getOrDefault("search", "").trim().toLowerCase(Locale.ROOT).split("\\s+");
        ArrayList<JSONObject> matches = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject post = all.getJSONObject(i);
            boolean keep = category == 0 || post.getJSONArray("categories").toString().matches(".*[\\[,]" + category + "[\\],].*");
            String text = (post.getJSONObject("title").getString("rendered") + ' '
                + post.getJSONObject("excerpt").getString("rendered") + ' '
                + post.getJSONObject("content").getString("rendered")).toLowerCase(Locale.ROOT);
            for (String term : terms) keep &= text.contains(term);
            if (keep) matches.add(post);
        }
        matches.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        // Any per_page is taken here, unlike WordPress, which refuses values outside 1 to 100 with
        // a 400; zero makes the division below throw, so the reply is a 500.
        int perPage = Integer.parseInt(params.getOrDefault("per_page", "10"));
        int page = Integer.parseInt(params.getOrDefault("page", "1"));
        int totalPages = (matches.size() + perPage - 1) / perPage;
        if (page < 1 || (page > totalPages && page > 1)) {
            send(exchange, 400, "application/json; charset=UTF-8",
                "{\"code\":\"rest_post_invalid_page_number\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONArray body = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(matches.size(), page * perPage); i++) body.put(matches.get(i));
        exchange.getResponseHeaders().set("X-WP-Total", String.valueOf(matches.size()));
        exchange.getResponseHeaders().set("X-WP-TotalPages", String.valueOf(totalPages));
        send(exchange, 200, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
