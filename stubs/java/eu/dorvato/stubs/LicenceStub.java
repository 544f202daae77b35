/*
 * A stand-in for the app's licence/activation server (device-portal.example), as LeadPortalApi
 * talks to it. It always refuses: every device is unknown and not activated (status "unknown",
 * not trial, not expired, 0 days, no portal), no portal is handed out (404) and a trial start is
 * refused (403 with an error). Nothing in a request, a setting or a date changes that.
 */
package eu.dorvato.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public final class LicenceStub extends StubServer {

    private LicenceStub() {}

    /** Starts on 127.0.0.1:port (0 = a free port). */
    public static LicenceStub start(int port) throws IOException {
        LicenceStub stub = new LicenceStub();
        stub.listen(port, "licence-stub");
        return stub;
    }

    @Override
    void handle(HttpExchange ex, String path, Map<String, String> params) throws IOException {
        String method = ex.getRequestMethod();
        if ("POST".equals(method)) params.putAll(query(body(ex)));
        String mac = params.getOrDefault("mac", "").trim();

        if (!path.startsWith("/api/device/")) {
            sendJson(ex, 404, error("unknown endpoint " + path));
        } else if (mac.isEmpty()) {
            sendJson(ex, 400, error("mac missing"));
        } else if ("/api/device/status".equals(path) && "GET".equals(method)) {
            sendJson(ex, 200, "{\"mac\":" + quote(mac) + ",\"code\":" + quote(params.getOrDefault("code", ""))
                    + ",\"status\":\"unknown\",\"expired\":false,\"trial\":false,\"exp_date\":\"\",\"expires_at\":\"\""
                    + ",\"days_left\":0,\"has_portal\":false,\"plan_type\":\"\",\"blocked\":false}");
        } else if ("/api/device/portal".equals(path) && "GET".equals(method)) {
            sendJson(ex, 404, error("Geen portaal gekoppeld aan " + mac));
        } else if ("/api/device/trial".equals(path) && "POST".equals(method)) {
            sendJson(ex, 403, error("Proefperiode geweigerd: apparaat " + mac + " is niet geregistreerd"));
        } else {
            sendJson(ex, 405, error(method + " not allowed on " + path));
        }
    }

    private static String error(String msg) {
        return "{\"error\":" + quote(msg) + "}";
    }

    public static void main(String[] args) throws Exception {
        serve(start(args.length > 0 ? Integer.parseInt(args[0]) : 0), "Licence stand-in");
    }
}
