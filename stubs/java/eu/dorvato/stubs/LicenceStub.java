/*
 * A stand-in for the app's licence/activation server (device-portal.example), as LeadPortalApi
 * talks to it. It always refuses: every device is unknown and not activated (status "unknown",
 * not trial, not expired, 0 days, no portal), no portal is handed out (404) and a trial start is
 * refused (403 with an error). Nothing in a request, a setting or a date changes that.
 */
package eu.dorvato.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LicenceStub {

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private LicenceStub(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1:port (0 = a free port). */
    public static LicenceStub start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        LicenceStub stub = new LicenceStub(server);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** "METHOD /path?query" of every request, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        requests.add(method + " " + path + (rawQuery != null ? "?" + rawQuery : ""));
        Map<String, String> params = parse(rawQuery);
        if ("POST".equals(method)) params.putAll(parse(readBody(ex.getRequestBody())));
        String mac = params.getOrDefault("mac", "").trim();

        if (!path.startsWith("/api/device/")) {
            send(ex, 404, error("unknown endpoint " + path));
        } else if (mac.isEmpty()) {
            send(ex, 400, error("mac missing"));
        } else if ("/api/device/status".equals(path) && "GET".equals(method)) {
            send(ex, 200, "{\"mac\":" + quote(mac) + ",\"code\":" + quote(params.getOrDefault("code", ""))
                    + ",\"status\":\"unknown\",\"expired\":false,\"trial\":false,\"exp_date\":\"\",\"expires_at\":\"\""
                    + ",\"days_left\":0,\"has_portal\":false,\"plan_type\":\"\",\"blocked\":false}");
        } else if ("/api/device/portal".equals(path) && "GET".equals(method)) {
            send(ex, 404, error("Geen portaal gekoppeld aan " + mac));
        } else if ("/api/device/trial".equals(path) && "POST".equals(method)) {
            send(ex, 403, error("Proefperiode geweigerd: apparaat " + mac + " is niet geregistreerd"));
        } else {
            send(ex, 405, error(method + " not allowed on " + path));
        }
    }

    private static String error(String msg) {
        return "{\"error\":" + quote(msg) + "}";
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            try {
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (Exception ignored) {
            }
        }
        return map;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        LicenceStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("LicenceStub on " + stub.baseUrl());
    }
}
