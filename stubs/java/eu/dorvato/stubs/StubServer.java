/*
 * Not a stand-in itself: the HTTP plumbing the stand-ins share. A server on 127.0.0.1 with daemon
 * threads that logs every request, parses its query and hands it to the stand-in's handle (an
 * exception answers 500); the data files under stubs/data; and helpers to answer (JSON strings,
 * gzip, a small PNG, sending bytes).
 */
package eu.dorvato.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.GZIPOutputStream;

abstract class StubServer {

    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private ExecutorService pool;

    /** Starts serving on 127.0.0.1:port (0 = a free port), on daemon threads named threadName. */
    final void listen(int port, String threadName) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, threadName);
            t.setDaemon(true);
            return t;
        });
        server.createContext("/", this::dispatch);
        server.setExecutor(pool);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** "METHOD /path?query" of every request, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String rawQuery = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + (rawQuery != null ? "?" + rawQuery : ""));
        try {
            handle(ex, ex.getRequestURI().getPath(), query(rawQuery));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Answers one request: path decoded, qs the query's parameters (a map that may be changed). */
    abstract void handle(HttpExchange ex, String path, Map<String, String> qs) throws IOException;

    /** Prints where the stand-in listens, then keeps the process running. */
    static void serve(StubServer stub, String name) throws InterruptedException {
        System.out.println(name + " on " + stub.baseUrl());
        new CountDownLatch(1).await();
    }

    /** stubs/data/name, looked up from the working directory upwards. */
    static File dataFile(String name) throws IOException {
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, "stubs/data/" + name);
            if (f.isFile()) return f;
        }
        throw new IOException("stubs/data/" + name + " not found above " + new File("").getAbsolutePath());
    }

    /** The records of stubs/data/name: its lines split at "|", without blank lines and "#" comments. */
    static List<String[]> records(String name) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(dataFile(name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) out.add(line.split("\\|", -1));
        }
        return out;
    }

    /** The base URL the client used (its Host header). */
    String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + port());
    }

    /** Parameters of a query or form body; a pair that does not decode is left out. */
    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String part : raw.split("&")) {
            String[] kv = part.split("=", 2);
            try {
                out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            } catch (IllegalArgumentException malformed) {
                // Only a form body can hold one: HttpServer refuses such a request URI with 400 itself.
            }
        }
        return out;
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String quote(String s) {
        return quote(s, false);
    }

    /** A JSON string; with slash, "/" is escaped too. */
    static String quote(String s, boolean slash) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\' || (slash && c == '/')) b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** A 16x16 PNG in a colour taken from the seed. */
    static byte[] png(int seed) throws IOException {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = new Random(seed).nextInt(0xffffff);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        }
        return out.toByteArray();
    }

    static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static void status(HttpExchange ex, int code) throws IOException {
        send(ex, code, "text/plain", new byte[0]);
    }

    /** HEAD gets the headers (with Content-Length) and no body; so do 204 and 304, without a length. */
    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD") || code == 204 || code == 304) {
            if (code != 204 && code != 304) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
