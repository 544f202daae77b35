package eu.dorvato.app.data.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import eu.dorvato.app.data.model.PortalConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Client of the app's own licence/activation server (device-portal.example). The server alone
 * decides whether a device is activated; this class only asks and passes the answer on.
 *
 * REST shape (base URL through ServiceHosts.resolve):
 * <ul>
 * <li>GET /api/device/status?mac=&amp;code= : 200 {"status":"unknown|trial|active|expired",
 *     "expired":bool, "trial":bool, "exp_date":"..", "expires_at":"..", "days_left":int,
 *     "has_portal":bool, "plan_type":"trial|1_year|unlimited|..", "blocked":bool}</li>
 * <li>GET /api/device/portal?mac=&amp;code= : 200 {"portal":{"id","name","type","host","username",
 *     "password","m3u_url","status","exp_date","max_connections","active_connections","message"}},
 *     204/404 no portal, 403 {"expired":true,"error":".."} an expired device.</li>
 * <li>POST /api/device/trial (form: mac, code) : 200 {"plan_type","message","exp_date",
 *     "expires_at","days_left","has_portal"}, 409 {"error":".."} trial already used, 403 {"error":".."} refused.</li>
 * </ul>
 * Every callback is delivered on the main thread.
 */
public class LeadPortalApi {

    private static final String TAG = "LeadPortalApi";
    private static final String BASE_URL = "https://device-portal.example";

    private static final ExecutorService networkExecutor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The callers read the positions differently; the server fields that feed each position are:
     * <ol>
     * <li>"expired" OR "blocked" (Splash, Activation, Home: expired; OnlinePlaylistSyncHelper:
     *     isBlocked; a blocked device is refused either way)</li>
     * <li>"trial" (Splash, Activation: trial; Home and OnlinePlaylistSyncHelper call it active,
     *     Home shows the trial text for it)</li>
     * <li>"exp_date"</li>
     * <li>"days_left"</li>
     * <li>"has_portal" (hasPortal/hasPlaylist/isLinked; Home names it is1YearActivated and does not
     *     read it)</li>
     * <li>"status", the device status</li>
     * </ol>
     * onStatusDetails adds "expires_at" after exp_date and "plan_type" at the end. The client
     * calls only onStatusDetails; by default it forwards to the six-argument onStatus.
     */
    public interface StatusCallback {
        void onStatus(boolean expired, boolean trial, String expDate, int days, boolean hasPortal);
        void onStatus(boolean expired, boolean trial, String expDate, int days, boolean hasPortal, String deviceStatus);
        void onError(String error);

        default void onStatusDetails(boolean expired, boolean trial, String expDate, String expiresAt, int days,
                                     boolean hasPortal, String deviceStatus, String planType) {
            onStatus(expired, trial, expDate, days, hasPortal, deviceStatus);
        }
    }

    public interface PortalCallback {
        void onSuccess(PortalConfig config);
        void onNoPortal();
        /** A message starting with "EXPIRED:" means the server refused an expired device. */
        void onError(String error);
    }

    public interface TrialCallback {
        /** msg is the server's plan type (or its message when it sends no plan type). */
        void onSuccess(String msg, String expDate, String expiresAt, int trialDays, boolean hasPlaylist);
        void onAlreadyUsed(String msg);
        void onError(String error);
    }

    public static void checkDeviceStatus(String mac, String pairingCode, StatusCallback callback) {
        networkExecutor.execute(() -> {
            try {
                Response r = request("GET", "/api/device/status?" + query(mac, pairingCode));
                if (r.code != 200) {
                    post(() -> callback.onError(errorText(r)));
                    return;
                }
                JSONObject o = new JSONObject(r.body);
                boolean expired = o.optBoolean("expired", false) || o.optBoolean("blocked", false);
                boolean trial = o.optBoolean("trial", false);
                String expDate = str(o, "exp_date");
                String expiresAt = str(o, "expires_at");
                int days = o.optInt("days_left", 0);
                boolean hasPortal = o.optBoolean("has_portal", false);
                String status = str(o, "status");
                String planType = str(o, "plan_type");
                post(() -> callback.onStatusDetails(expired, trial, expDate, expiresAt, days, hasPortal, status, planType));
            } catch (Exception e) {
                Log.w(TAG, "Device status check failed: " + e.getMessage());
                post(() -> callback.onError(message(e)));
            }
        });
    }

    public static void fetchPortal(String mac, PortalCallback callback) {
        fetchPortal(mac, null, callback);
    }

    public static void fetchPortal(String mac, String pairingCode, PortalCallback callback) {
        networkExecutor.execute(() -> {
            try {
                Response r = request("GET", "/api/device/portal?" + query(mac, pairingCode));
                if (r.code == 204 || r.code == 404) {
                    post(callback::onNoPortal);
                    return;
                }
                if (r.code != 200) {
                    JSONObject err = parseOrNull(r.body);
                    String text = errorText(r);
                    // The activation screen shows an "EXPIRED:" error as an expiry.
                    String msg = err != null && err.optBoolean("expired", false) ? "EXPIRED:" + text : text;
                    post(() -> callback.onError(msg));
                    return;
                }
                JSONObject p = new JSONObject(r.body).optJSONObject("portal");
                if (p == null) {
                    post(callback::onNoPortal);
                    return;
                }
                PortalConfig config = new PortalConfig(
                        p.isNull("id") ? null : p.optString("id"), str(p, "name"), str(p, "type"),
                        str(p, "host"), str(p, "username"), str(p, "password"), str(p, "m3u_url"),
                        true, System.currentTimeMillis(),
                        str(p, "status"), p.optLong("exp_date", 0), str(p, "max_connections"),
                        str(p, "active_connections"), str(p, "message"));
                if (config.type.isEmpty()) config.type = "xtream";
                post(() -> callback.onSuccess(config));
            } catch (Exception e) {
                Log.w(TAG, "Portal fetch failed: " + e.getMessage());
                post(() -> callback.onError(message(e)));
            }
        });
    }

    public static void startTrial(String mac, String pairingCode, TrialCallback callback) {
        networkExecutor.execute(() -> {
            try {
                Response r = request("POST", "/api/device/trial", query(mac, pairingCode));
                if (r.code == 409) {
                    String msg = errorText(r);
                    post(() -> callback.onAlreadyUsed(msg));
                    return;
                }
                if (r.code != 200) {
                    post(() -> callback.onError(errorText(r)));
                    return;
                }
                JSONObject o = new JSONObject(r.body);
                String plan = str(o, "plan_type");
                String msg = plan.isEmpty() ? str(o, "message") : plan;
                String expDate = str(o, "exp_date");
                String expiresAt = str(o, "expires_at");
                int days = o.optInt("days_left", 0);
                boolean hasPortal = o.optBoolean("has_portal", false);
                post(() -> callback.onSuccess(msg, expDate, expiresAt, days, hasPortal));
            } catch (Exception e) {
                Log.w(TAG, "Trial start failed: " + e.getMessage());
                post(() -> callback.onError(message(e)));
            }
        });
    }

    // --- HTTP helpers ---

    private static final class Response {
        final int code;
        final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private static Response request(String method, String pathAndQuery) throws Exception {
        return request(method, pathAndQuery, null);
    }

    private static Response request(String method, String pathAndQuery, String form) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(ServiceHosts.resolve(BASE_URL + pathAndQuery)).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Accept", "application/json");
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = "";
            if (is != null) {
                try (InputStream in = is) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    body = new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            return new Response(code, body);
        } finally {
            conn.disconnect();
        }
    }

    private static String query(String mac, String pairingCode) throws Exception {
        String q = "mac=" + URLEncoder.encode(mac != null ? mac.trim() : "", "UTF-8");
        if (pairingCode != null && !pairingCode.trim().isEmpty()) {
            q += "&code=" + URLEncoder.encode(pairingCode.trim(), "UTF-8");
        }
        return q;
    }

    private static void post(Runnable r) {
        mainHandler.post(r);
    }

    /** A JSON string field, "" when it is missing or null. */
    private static String str(JSONObject o, String key) {
        return o.isNull(key) ? "" : o.optString(key, "");
    }

    private static JSONObject parseOrNull(String body) {
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            return null;
        }
    }

    private static String errorText(Response r) {
        JSONObject o = parseOrNull(r.body);
        String err = o != null ? str(o, "error") : "";
        return err.isEmpty() ? "Serverfout (HTTP " + r.code + ")" : err;
    }

    private static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : "Netwerkfout";
    }
}
