/*
 * Stores Trakt settings in SharedPreferences (enabled flag, username, access token and
 * auto-scrobble switch) and posts scrobble events to the Trakt scrobble API. The scrobble methods
 * check the two flags on the caller's thread, build a JSON body on a background thread, and hand
 * it to sendScrobbleRequest, which reads the stored access token at send time. disconnect resets
 * the account-related keys that the scrobble gate and request headers depend on.
 */
package eu.dorvato.app.data.trakt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import eu.dorvato.app.data.api.ServiceHosts;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Trakt settings live in the shared "dorvato_prefs" file. Scrobbles are fire-and-forget: results
 * are only logged.
 */
public class TraktManager {

    private static final String TAG = "TraktManager";
    private static final String TRAKT_API_BASE = "https://api.trakt.tv";
    private static final String PREF_NAME = "dorvato_prefs";
    private static final String PREF_TRAKT_ENABLED = "trakt_enabled";
    private static final String PREF_TRAKT_USERNAME = "trakt_username";
    private static final String PREF_TRAKT_ACCESS_TOKEN = "trakt_access_token";
    private static final String PREF_TRAKT_AUTO_SCROBBLE = "trakt_auto_scrobble";

    // Trakt Client ID
    private static final String CLIENT_ID = "YOUR_TRAKT_CLIENT_ID";

    /**
     * A single thread sends scrobbles one at a time in call order, so one slow request (up to 8 s
     * connect plus 8 s read) delays every later scrobble.
     */
    private static final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface TraktCallback {
        void onSuccess(String message);
        void onError(String error);
    }

    public static boolean isEnabled(Context context) {
        if (context == null) return false;
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(PREF_TRAKT_ENABLED, false);
    }

    public static boolean isTraktEnabled(Context context) {
        return isEnabled(context);
    }

    public static void setEnabled(Context context, boolean enabled) {
        if (context == null) return;
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_TRAKT_ENABLED, enabled).apply();
    }

    public static void setTraktEnabled(Context context, boolean enabled) {
        setEnabled(context, enabled);
    }

    public static boolean isAutoScrobbleEnabled(Context context) {
        if (context == null) return false;
        // Defaults to true, so scrobbling happens as soon as the enabled flag, which defaults to
        // false, is switched on.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(PREF_TRAKT_AUTO_SCROBBLE, true);
    }

    public static void setAutoScrobbleEnabled(Context context, boolean enabled) {
        if (context == null) return;
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(PREF_TRAKT_AUTO_SCROBBLE, enabled).apply();
    }

    public static String getUsername(Context context) {
        if (context == null) return "";
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_TRAKT_USERNAME, "");
    }

    public static void setUsername(Context context, String username) {
        if (context == null) return;
        // A null username is stored as "", and other values are trimmed.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(PREF_TRAKT_USERNAME, username != null ? username.trim() : "").apply();
    }

    public static String getAccessToken(Context context) {
        if (context == null) return "";
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(PREF_TRAKT_ACCESS_TOKEN, "");
    }

    public static void setAccessToken(Context context, String token) {
        if (context == null) return;
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(PREF_TRAKT_ACCESS_TOKEN, token != null ? token.trim() : "").apply();
    }

    /**
     * Clears the enabled flag, username and token in one edit; the auto-scrobble preference is
     * left as it was.
     */
    public static void disconnect(Context context) {
        if (context == null) return;
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(PREF_TRAKT_ENABLED, false)
                .remove(PREF_TRAKT_USERNAME)
                .remove(PREF_TRAKT_ACCESS_TOKEN)
                .apply();
    }

    // --- Scrobbling Logic ---

    public static void scrobbleMovie(Context context, String movieTitle, int year, float progressPercent, String action) {
        // Both flags are read at call time on the caller's thread; the context is captured by the
        // lambda and used again in sendScrobbleRequest to read the token.
        if (!isEnabled(context) || !isAutoScrobbleEnabled(context)) return;
        if (movieTitle == null || movieTitle.trim().isEmpty()) return;

        networkExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                JSONObject movieObj = new JSONObject();
                movieObj.put("title", movieTitle.trim());
                // The year is sent only when above 1900, so 0 or other unknown values are omitted
                // instead of sent.
                if (year > 1900) {
                    movieObj.put("year", year);
                }
                
                body.put("movie", movieObj);
                // Progress is clamped to 0..100, e.g. 120.5 becomes 100 and -3 becomes 0.
                body.put("progress", Math.max(0, Math.min(100, progressPercent)));
                body.put("app_version", "DorvaTo 2.4.30");

                sendScrobbleRequest(context, action, body);
            } catch (Exception e) {
                Log.w(TAG, "Fout bij verzenden van film-scrobble naar Trakt: " + e.getMessage());
            }
        });
    }

    public static void scrobbleEpisode(Context context, String showTitle, int season, int episode, float progressPercent, String action) {
        if (!isEnabled(context) || !isAutoScrobbleEnabled(context)) return;
        if (showTitle == null || showTitle.trim().isEmpty()) return;

        networkExecutor.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                JSONObject showObj = new JSONObject();
                showObj.put("title", showTitle.trim());
                
                JSONObject episodeObj = new JSONObject();
                // Season and episode are raised to at least 1, so 0 or negative values are sent as
                // 1.
                episodeObj.put("season", Math.max(1, season));
                episodeObj.put("number", Math.max(1, episode));

                body.put("show", showObj);
                body.put("episode", episodeObj);
                body.put("progress", Math.max(0, Math.min(100, progressPercent)));
                body.put("app_version", "DorvaTo 2.4.30");

                sendScrobbleRequest(context, action, body);
            } catch (Exception e) {
                Log.w(TAG, "Fout bij verzenden van serie-scrobble naar Trakt: " + e.getMessage());
            }
        });
    }

    /**
     * The action becomes the last path segment unchecked, e.g. "start" gives ".../scrobble/start",
     * and the URL is passed through ServiceHosts.resolve before connecting.
     */
    private static void sendScrobbleRequest(Context context, String action, JSONObject body) {
        try {
            URL url = new URL(ServiceHosts.resolve(TRAKT_API_BASE + "/scrobble/" + action));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // API version 2 and the client id are sent on every request, while the Authorization
            // header is added only when a non-empty token is stored.
            conn.setRequestProperty("trakt-api-version", "2");
            conn.setRequestProperty("trakt-api-key", CLIENT_ID);

            String accessToken = getAccessToken(context);
            if (accessToken != null && !accessToken.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            }

            byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
            try {
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(out);
                    os.flush();
                }

                // getResponseCode completes the request and reads the status, which is only
                // logged; any exception here is caught below, so failures never reach the caller.
                int responseCode = conn.getResponseCode();
                Log.d(TAG, "Trakt scrobble (" + action + ") status: " + responseCode);
            } finally {
                // Placed in an inner finally so the connection is released even when writing the
                // body or reading the status throws.
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.w(TAG, "Trakt request mislukt: " + e.getMessage());
        }
    }
}
