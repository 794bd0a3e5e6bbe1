// Local replacement for the app's backend and the public services it calls; a test/start helper,
// not part of the app. One HTTPS server on 127.0.0.1:443 answers by Host header:
// the backend (Backend), the tool services (Services), placeholder images, download files and a
// few plain web pages. The hosts file and trust store named in the README send the app's calls here.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.*;

public final class LocalServer {
    static final String BACKEND = "box.catalog.example";
    static final List<String> SERVICES = List.of("60s.viki.moe", "api.ip.sb", "speed.cloudflare.com");
    static final List<String> IMAGES = List.of("cdn.example", "static.example",
        "static.avatars.example", "cdn.avatars.example", "picsum.photos");
    static final List<String> FILES = List.of("dl.example", "media.box.example");
    static final List<String> PAGES = List.of("portal.example", "admin.backend.example", "www.vendor.example");
    /** Every host this server answers; stubs/hosts lists the same names for the hosts file. */
    public static final String[] HOSTS = Stream.of(List.of(BACKEND), SERVICES, IMAGES, FILES, PAGES)
        .flatMap(List::stream).toArray(String[]::new);

    private static HttpsServer server;
    private static Backend backend;
    private static Services services;
    private static JSONObject data;
    private static final Map<String, Long> files = new HashMap<>();
    private static byte[] png;
    private static String pngTag;

    private LocalServer() { }

    /** Starts the server once per JVM; later calls (from any class loader) do nothing. */
    public static synchronized void start() {
        if (server != null || System.getProperty("localserver.running") != null) return;
        if (System.getProperty("localserver.failed") != null) throw new IllegalStateException(System.getProperty("localserver.failed"));
        try {
            data = new JSONObject(Files.readString(Path.of(
                System.getProperty("localserver.data", "stubs/server/data.json"))));
            backend = new Backend(data);
            services = new Services(data);
            indexFiles();
            png = placeholder();
            pngTag = "\"" + Backend.hex(MessageDigest.getInstance("SHA-256").digest(png)).substring(0, 16) + "\"";
            char[] password = System.getProperty("localserver.password", "changeit").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Path.of(
                    System.getProperty("localserver.keystore", "target/local.p12")))) {
                keys.load(in, password);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            HttpsServer created = null;
            // Another test run on this machine may hold the port: wait for it, for at most 2 minutes.
            for (long end = System.currentTimeMillis() + 120_000; created == null; Thread.sleep(500)) {
                try { created = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64); }
                catch (java.net.BindException busy) { if (System.currentTimeMillis() > end) throw busy; }
            }
            created.setHttpsConfigurator(new HttpsConfigurator(tls));
            created.setExecutor(Executors.newCachedThreadPool(task -> daemon(task, "localserver")));
            created.createContext("/", LocalServer::handle);
            // The dispatcher thread inherits daemon status from the thread that starts it.
            Thread starter = daemon(created::start, "localserver-start");
            starter.start();
            starter.join();
            server = created;
            System.setProperty("localserver.running", "127.0.0.1:443");
        } catch (Exception error) {
            System.setProperty("localserver.failed", "local server did not start: " + error);
            throw new IllegalStateException("local server did not start: " + error, error);
        }
    }

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("local server on https://127.0.0.1:443 for " + String.join(" ", HOSTS));
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange exchange) {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI());
            if (host.equals(BACKEND)) backend(exchange, path);
            else if (SERVICES.contains(host)) {
                String remote = exchange.getRemoteAddress().getAddress().getHostAddress();
                Services.Answer answer = services.answer(host, path, query, remote);
                if (answer.json != null) send(exchange, answer.status, "application/json; charset=utf-8",
                    answer.json.toString().getBytes(StandardCharsets.UTF_8));
                else reply(exchange, 200, "application/octet-stream", answer.bytes, new byte[0]);
            } else if (FILES.contains(host)) file(exchange, host + path);
            else if (PAGES.contains(host)) page(exchange, host + path);
            else image(exchange);
        } catch (Exception error) {
            try {
                send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) { }
        } finally {
            exchange.close();
        }
    }

    private static void backend(HttpExchange exchange, String path) throws IOException {
        String prefix = "/server/Admin/";
        if (!path.startsWith(prefix)) { send(exchange, 404, "text/plain", "not found".getBytes()); return; }
        if (!exchange.getRequestMethod().equals("POST")) { send(exchange, 405, "text/plain", "POST only".getBytes()); return; }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject answer = backend.call(path.substring(prefix.length()), body,
            exchange.getRequestHeaders().getFirst("token"));
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every host that matches no other list, picsum.photos included, gets this same 96x96
     * single-colour PNG with one fixed ETag for any path, so a matching If-None-Match earns a 304
     * whatever the URL; picsum.photos itself serves a picture of the width and height named in the
     * path.
     */
    private static void image(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("ETag", pngTag);
        exchange.getResponseHeaders().set("Cache-Control", "max-age=3600");
        if (pngTag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        send(exchange, 200, "image/png", png);
    }

    /** Download sizes by host and path: the games, the app versions and the data file's "files". */
    private static void indexFiles() throws JSONException {
        List<JSONObject> sources = list(data.getJSONArray("games"));
        sources.addAll(list(data.getJSONArray("files")));
        JSONObject apps = data.getJSONObject("apps");
        for (Iterator<String> keys = apps.keys(); keys.hasNext(); ) sources.add(apps.getJSONObject(keys.next()));
        for (JSONObject source : sources) {
            URI uri = URI.create(source.getString("downloadUrl"));
            files.put(uri.getHost() + uri.getPath(), source.optLong("apkSize", source.optLong("size")));
        }
    }

    private static void file(HttpExchange exchange, String key) throws IOException {
        Long size = files.get(key);
        if (size == null) { send(exchange, 404, "text/plain", "no such file".getBytes()); return; }
        boolean video = key.endsWith(".mp4");
        // An MP4 body opens with an ISO "ftyp" box (the app checks it); the rest is padding.
        byte[] head = video ? new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '1'} : new byte[0];
        reply(exchange, 200, video ? "video/mp4" : "application/vnd.android.package-archive", size, head);
    }

    private static void page(HttpExchange exchange, String key) throws IOException, JSONException {
        JSONObject page = data.getJSONObject("pages").optJSONObject(key);
        String title = page == null ? "页面不存在" : page.getString("title");
        String text = page == null ? key : page.getString("text");
        String html = "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
            + "</title></head><body><h1>" + escape(title) + "</h1><p>"
            + escape(text).replace("\n", "<br>") + "</p></body></html>";
        send(exchange, page == null ? 404 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        reply(exchange, status, type, body.length, body);
    }

    /** {@code length} bytes: {@code start}, then zeros. HEAD gets only the headers, with Content-Length. */
    static void reply(HttpExchange exchange, int status, String type, long length, byte[] start) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        OutputStream out = exchange.getResponseBody();
        out.write(start);
        byte[] zeros = new byte[64 * 1024];
        for (long left = length - start.length; left > 0; left -= zeros.length)
            out.write(zeros, 0, (int) Math.min(zeros.length, left));
    }

    static Map<String, String> query(URI uri) {
        Map<String, String> values = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static List<JSONObject> list(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.optJSONObject(i));
        return out;
    }

    /** A JSON object from alternating keys and values (Android's org.json has checked exceptions). */
    static JSONObject obj(Object... pairs) {
        return with(new JSONObject(), pairs);
    }

    /** A copy of {@code base} with the pairs added. */
    static JSONObject with(JSONObject base, Object... pairs) {
        try {
            JSONObject out = new JSONObject(base.toString());
            for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
            return out;
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    private static byte[] placeholder() throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[96 * 96];
        Arrays.fill(pixels, 0xE9E3F7);
        image.setRGB(0, 0, 96, 96, pixels, 0, 96);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
