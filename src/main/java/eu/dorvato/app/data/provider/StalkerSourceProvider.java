/*
 * Connects the app to a portal that speaks the load.php JsHttpRequest protocol, and turns its
 * genre, channel, VOD and link-creation replies into Category, Channel and Movie models.
 * Constructor inputs are normalized once. Each fetch then runs on one background worker: it gets a
 * bearer token through ensureValidToken, which runs the handshake when the token is absent or
 * expired, sends a GET with the set-top user agent and mac cookie, and parses the reply through
 * parseJsHttpRequest. Results and errors are posted back to the main looper. The token and its
 * expiry are shared state guarded by this object's monitor, because buildPlaybackUrl reads them on
 * the caller's thread rather than on the worker.
 */
package eu.dorvato.app.data.provider;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.Movie;
import eu.dorvato.app.data.model.Series;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class StalkerSourceProvider implements SourceProvider {

    private final String id;
    private final String name;
    private final String portalUrl;
    private final String macAddress;
    private final OkHttpClient httpClient;
    /**
     * Null until the first successful handshake; volatile so a token written under the lock is
     * visible to any thread that reads it.
     */
    private volatile String authToken = null;
    /**
     * Epoch milliseconds after which ensureValidToken runs the handshake again; zero forces a
     * handshake on first use.
     */
    private volatile long tokenExpiryTime = 0L;
    /**
     * Queued fetches run one at a time in submission order, and the queue is unbounded, so no
     * submission is rejected for lack of capacity.
     */
    private final ExecutorService executor = newWorkerExecutor();
    /**
     * Bound to the main looper so every callback runs on the UI thread, whatever thread did the
     * network work.
     */
    private final Handler mainHandler =
            new Handler(Looper.getMainLooper());

    // MAG set-top box user agent expected by Stalker portals
    private static final String STALKER_USER_AGENT = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG250 stbapp ver: 2 rev: 250 Safari/533.3";

    public StalkerSourceProvider(String id, String name, String portalUrl, String macAddress) {
        // Only null is replaced; an empty id string is kept as given. A generated id is unique
        // only down to the millisecond.
        this.id = id == null ? "stalker_" + System.currentTimeMillis() : id;
        this.name = name == null || name.trim().isEmpty() ? "Stalker Portal" : name;
        this.portalUrl = normalizePortalUrl(portalUrl);
        this.macAddress = formatMacAddress(macAddress);
        
        // One client is shared by every call. Connections time out after 8 seconds and reads after
        // 15, and redirects are followed, which matters when the portal moves load.php behind
        // another path.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .followRedirects(true)
                .build();
    }

    /** Single worker whose thread ends when idle, so a discarded provider keeps no thread alive. */
    private static ExecutorService newWorkerExecutor() {
        // Core and maximum size are both 1, so the 60 second keep-alive only takes effect through
        // allowCoreThreadTimeOut below.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /**
     * Returns an empty string for null or blank input, so every request URL then begins with just
     * the query string and fails at request time, not here.
     */
    private static String normalizePortalUrl(String url) {
        if (url == null || url.trim().isEmpty()) return "";
        String u = url.trim();
        // Input without a scheme gets http, never https.
        if (!u.startsWith("http://") && !u.startsWith("https://")) {
            u = "http://" + u;
        }
        if (u.endsWith("/c") || u.endsWith("/c/")) {
            u = u.replaceAll("/c/?$", "/server/load.php");
        } else if (!u.endsWith("/server/load.php")) {
            if (u.endsWith("/")) u += "server/load.php";
            else u += "/server/load.php";
        }
        return u;
    }

    /**
     * Only trims and upper-cases; the format is not checked, so a malformed address is sent to the
     * portal as given. Null or blank input falls back to a fixed default address.
     */
    private static String formatMacAddress(String mac) {
        if (mac == null) return "00:1A:79:00:00:01";
        String m = mac.trim().toUpperCase(Locale.ROOT);
        if (m.isEmpty()) return "00:1A:79:00:00:01";
        return m;
    }

    @Override
    public String getId() { return id; }

    @Override
    public String getName() { return name; }

    @Override
    public SourceType getType() { return SourceType.STALKER; }

    public String getPortalUrl() { return portalUrl; }
    public String getMacAddress() { return macAddress; }

    /**
     * Synchronized with ensureValidToken so only one handshake runs at a time and the token and
     * expiry are written as a pair. It returns true only when the reply holds js.token. HTTP
     * failure, an empty body, a missing token and any exception all give false rather than an
     * error.
     */
    public synchronized boolean authenticate() {
        try {
            // The handshake is sent with an empty token parameter; the portal replies with the
            // token to use afterwards.
            String handshakeUrl = portalUrl + "?type=stb&action=handshake&token=&JsHttpRequest=1-xml";
            Request request = new Request.Builder()
                    .url(handshakeUrl)
                    .header("User-Agent", STALKER_USER_AGENT)
                    .header("Cookie", "mac=" + macAddress + "; stb_lang=en; timezone=Europe/Amsterdam")
                    .get()
                    .build();

            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) return false;
                
                String bodyStr = response.body().string();
                JSONObject jsonResponse = parseJsHttpRequest(bodyStr);
                if (jsonResponse != null && jsonResponse.has("js")) {
                    JSONObject jsObj = jsonResponse.getJSONObject("js");
                    if (jsObj.has("token")) {
                        authToken = jsObj.getString("token");
                        // Token is treated as valid for 12 hours
                        tokenExpiryTime = System.currentTimeMillis() + (12 * 60 * 60 * 1000L);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Re-entering authenticate works because Java monitors are reentrant. If the handshake fails,
     * this returns the stale or null token, and callers then send an empty Bearer value instead of
     * stopping.
     */
    private synchronized String ensureValidToken() {
        if (authToken == null || System.currentTimeMillis() > tokenExpiryTime) {
            authenticate();
        }
        return authToken;
    }

    /**
     * Returns null for null, blank or unparseable text, so every caller must check for null before
     * reading js.
     */
    private JSONObject parseJsHttpRequest(String responseText) {
        if (responseText == null || responseText.trim().isEmpty()) return null;
        try {
            return new JSONObject(responseText);
        } catch (Exception e) {
            // Fall back to the outermost braces in the response
            int start = responseText.indexOf("{");
            int end = responseText.lastIndexOf("}");
            if (start >= 0 && end > start) {
                try {
                    return new JSONObject(responseText.substring(start, end + 1));
                } catch (Exception ex) {
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public void testConnection(SourceCallback<Boolean> callback) {
        // An unreachable portal is reported as onSuccess(false), not onError, because authenticate
        // swallows its own exceptions.
        executor.execute(() -> {
            try {
                boolean reachable = authenticate();
                postSuccess(callback, reachable);
            } catch (Throwable t) {
                postError(callback, t);
            }
        });
    }

    @Override
    public void fetchLiveCategories(SourceCallback<List<Category>> callback) {
        executor.execute(() -> {
            try {
                // Runs on the worker thread, so a needed handshake adds its round trip before this
                // request.
                String token = ensureValidToken();
                String url = portalUrl + "?type=itv&action=get_genres&JsHttpRequest=1-xml";
                Request request = new Request.Builder()
                        .url(url)
                        .header("User-Agent", STALKER_USER_AGENT)
                        .header("Authorization", "Bearer " + (token == null ? "" : token))
                        .header("Cookie", "mac=" + macAddress)
                        .get()
                        .build();

                List<Category> categories = new ArrayList<>();
                try (Response response = httpClient.newCall(request).execute()) {
                    // Unlike the other fetches, a non-2xx reply here throws, so the callback gets
                    // onError with the status code instead of an empty list.
                    if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
                    if (response.isSuccessful() && response.body() != null) {
                        String bodyStr = response.body().string();
                        JSONObject jsonResponse = parseJsHttpRequest(bodyStr);
                        if (jsonResponse != null && jsonResponse.has("js")) {
                            // Here js must be an array; if it is an object, getJSONArray throws
                            // and the error reaches the callback.
                            JSONArray jsArray = jsonResponse.getJSONArray("js");
                            for (int i = 0; i < jsArray.length(); i++) {
                                JSONObject genre = jsArray.getJSONObject(i);
                                // Missing ids fall back to the array position, and missing titles
                                // to a name built from that id. Example: element 3 with neither
                                // becomes id 3, title Genre 3.
                                String genreId = genre.optString("id", String.valueOf(i));
                                String genreName = genre.optString("title", "Genre " + genreId);
                                // The position index is stored as the sort order, keeping the
                                // portal's order.
                                categories.add(new Category(genreId, genreName, 0, "live", i, false));
                            }
                        }
                    }
                }
                // A missing "js" still reports success, with an empty list.
                postSuccess(callback, categories);
            } catch (Throwable t) {
                postError(callback, t);
            }
        });
    }

    @Override
    public void fetchChannels(String categoryId, SourceCallback<List<Channel>> callback) {
        executor.execute(() -> {
            try {
                String token = ensureValidToken();
                // A null, empty or ALL category, in any letter case, omits the genre filter and
                // asks for every channel. Otherwise the id is appended as given.
                String url = portalUrl + "?type=itv&action=get_ordered_list" +
                             (categoryId == null || categoryId.isEmpty() || "ALL".equalsIgnoreCase(categoryId) ? "" : "&genre=" + categoryId) +
                             "&force_ch_link_check=0&JsHttpRequest=1-xml";

                Request request = new Request.Builder()
                        .url(url)
                        .header("User-Agent", STALKER_USER_AGENT)
                        .header("Authorization", "Bearer " + (token == null ? "" : token))
                        .header("Cookie", "mac=" + macAddress)
                        .get()
                        .build();

                // A failed HTTP status, an empty body, or a reply without js.data all end in an
                // empty list reported as success.
                List<Channel> channels = new ArrayList<>();
                try (Response response = httpClient.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String bodyStr = response.body().string();
                        JSONObject jsonResponse = parseJsHttpRequest(bodyStr);
                        if (jsonResponse != null && jsonResponse.has("js")) {
                            JSONObject jsObj = jsonResponse.getJSONObject("js");
                            JSONArray channelsArray = jsObj.optJSONArray("data");
                            if (channelsArray != null) {
                                for (int i = 0; i < channelsArray.length(); i++) {
                                    JSONObject ch = channelsArray.getJSONObject(i);
                                    // Missing id and number both default to position plus one.
                                    // Example: the first channel without them gets id 1 and number
                                    // 1.
                                    int id = ch.optInt("id", i + 1);
                                    int num = ch.optInt("number", i + 1);
                                    String chName = ch.optString("name", "Kanaal " + num);
                                    String logo = ch.optString("logo", "");
                                    String cmd = ch.optString("cmd", "");
                                    // The channel keeps the portal's genre id when present,
                                    // otherwise the requested category id, which may be null or
                                    // ALL.
                                    String catId = ch.optString("tv_genre_id", categoryId);
                                    
                                    // Archive support detection
                                    int hasArchive = ch.optInt("enable_tv_archive", 0) == 1 ? 1 : 0;

                                    // The string id is used as the channel's stream key; the raw
                                    // cmd is stored for later resolution by buildPlaybackUrl.
                                    channels.add(new Channel(
                                            id, num, chName, logo, cmd, catId, String.valueOf(id),
                                            false, i, false, hasArchive, 7, 0, ""
                                    ));
                                }
                            }
                        }
                    }
                }
                postSuccess(callback, channels);
            } catch (Throwable t) {
                postError(callback, t);
            }
        });
    }

    @Override
    public void fetchVodCategories(SourceCallback<List<Category>> callback) {
        executor.execute(() -> {
            try {
                String token = ensureValidToken();
                String url = portalUrl + "?type=vod&action=get_categories&JsHttpRequest=1-xml";
                Request request = new Request.Builder()
                        .url(url)
                        .header("User-Agent", STALKER_USER_AGENT)
                        .header("Authorization", "Bearer " + (token == null ? "" : token))
                        .header("Cookie", "mac=" + macAddress)
                        .get()
                        .build();

                List<Category> categories = new ArrayList<>();
                try (Response response = httpClient.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String bodyStr = response.body().string();
                        JSONObject jsonResponse = parseJsHttpRequest(bodyStr);
                        if (jsonResponse != null && jsonResponse.has("js")) {
                            // As with genres, js must be an array here or the exception becomes an
                            // onError.
                            JSONArray jsArray = jsonResponse.getJSONArray("js");
                            for (int i = 0; i < jsArray.length(); i++) {
                                JSONObject cat = jsArray.getJSONObject(i);
                                String catId = cat.optString("id", String.valueOf(i));
                                String catName = cat.optString("title", "Categorie " + catId);
                                categories.add(new Category(catId, catName, 0, "vod", i, false));
                            }
                        }
                    }
                }
                postSuccess(callback, categories);
            } catch (Throwable t) {
                postError(callback, t);
            }
        });
    }

    @Override
    public void fetchMovies(String categoryId, SourceCallback<List<Movie>> callback) {
        executor.execute(() -> {
            try {
                String token = ensureValidToken();
                // VOD filtering uses the category parameter, not genre. The same null, empty and
                // ALL rule as for channels applies.
                String url = portalUrl + "?type=vod&action=get_ordered_list" +
                             (categoryId == null || categoryId.isEmpty() || "ALL".equalsIgnoreCase(categoryId) ? "" : "&category=" + categoryId) +
                             "&JsHttpRequest=1-xml";

                Request request = new Request.Builder()
                        .url(url)
                        .header("User-Agent", STALKER_USER_AGENT)
                        .header("Authorization", "Bearer " + (token == null ? "" : token))
                        .header("Cookie", "mac=" + macAddress)
                        .get()
                        .build();

                List<Movie> movies = new ArrayList<>();
                try (Response response = httpClient.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String bodyStr = response.body().string();
                        JSONObject jsonResponse = parseJsHttpRequest(bodyStr);
                        if (jsonResponse != null && jsonResponse.has("js")) {
                            JSONObject jsObj = jsonResponse.getJSONObject("js");
                            JSONArray moviesArray = jsObj.optJSONArray("data");
                            if (moviesArray != null) {
                                for (int i = 0; i < moviesArray.length(); i++) {
                                    JSONObject mov = moviesArray.getJSONObject(i);
                                    int id = mov.optInt("id", i + 1);
                                    String mName = mov.optString("name", "Film " + id);
                                    // The screenshot URI is used as the poster; a missing one
                                    // gives an empty string.
                                    String poster = mov.optString("screenshot_uri", "");
                                    String cmd = mov.optString("cmd", ""); // Stalker Playback URL / cmd
                                    String catId = mov.optString("category_id", categoryId);
                                    String year = mov.optString("year", "");
                                    String rating = mov.optString("rating_imdb", "");

                                    movies.add(new Movie(
                                            id, mName, poster, cmd, catId, "mp4", rating, year, i, false
                                    ));
                                }
                            }
                        }
                    }
                }
                postSuccess(callback, movies);
            } catch (Throwable t) {
                postError(callback, t);
            }
        });
    }

    @Override
    public void fetchSeriesCategories(SourceCallback<List<Category>> callback) {
        // Series categories are the VOD categories, so they are typed as vod and come from the
        // same request.
        fetchVodCategories(callback);
    }

    @Override
    public void fetchSeries(String categoryId, SourceCallback<List<Series>> callback) {
        // No request is made. An empty list is still posted through the main handler, so the
        // callback runs later on the UI thread, not inline.
        postSuccess(callback, new ArrayList<>());
    }

    @Override
    public String buildPlaybackUrl(String itemId, String containerExtension) {
        // Makes blocking HTTP calls on the calling thread, and may run a handshake too, so on
        // Android it must not be called from the main thread.
        if (itemId == null || itemId.isEmpty()) return "";

        // 1. If it's already a direct URL, return as is
        if (itemId.startsWith("http://") || itemId.startsWith("https://")) {
            return itemId;
        }

        // 2. Otherwise, we need to resolve the 'cmd' from Stalker Portal
        try {
            String token = ensureValidToken();
            // Call create_link to materialize the stream command into real playback URL. The
            // command is resolved as live TV first and, if that yields nothing, as VOD.
            for (String type : new String[] {"itv", "vod"}) {
                // The cmd is URL-encoded because portal commands often contain spaces and a
                // scheme. Resolving as itv first costs a second round trip for VOD items whose itv
                // attempt returns nothing.
                String url = portalUrl + "?type=" + type + "&action=create_link&cmd=" + Uri.encode(itemId) +
                             "&series=&forced_storage=0&disable_ad=0&JsHttpRequest=1-xml";

                Request request = new Request.Builder()
                        .url(url)
                        .header("User-Agent", STALKER_USER_AGENT)
                        .header("Authorization", "Bearer " + (token == null ? "" : token))
                        .header("Cookie", "mac=" + macAddress)
                        .get()
                        .build();

                try (Response response = httpClient.newCall(request).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        String bodyStr = response.body().string();
                        JSONObject jsonResponse = parseJsHttpRequest(bodyStr);
                        if (jsonResponse != null && jsonResponse.has("js")) {
                            JSONObject jsObj = jsonResponse.getJSONObject("js");
                            String generatedCmd = jsObj.optString("cmd", "");
                            // Drops the seven-character ffmpeg prefix. For example, ffmpeg
                            // followed by a stream address yields only the trimmed address.
                            if (generatedCmd.startsWith("ffmpeg ")) {
                                generatedCmd = generatedCmd.substring(7).trim();
                            }
                            // An empty cmd makes the loop try the next type instead of returning.
                            if (!generatedCmd.isEmpty()) {
                                return generatedCmd;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // Fallback
        return itemId;
    }

    /**
     * Progress is not reported to the portal, so watched state is not synced for this source.
     */
    @Override
    public void syncPlaybackProgress(String itemId, long positionMs, long durationMs, boolean isWatched) {
        // No-op for Stalker portals
    }

    private <T> void postSuccess(SourceCallback<T> cb, T result) {
        // A null callback discards the result silently, so fire-and-forget calls are allowed.
        if (cb == null) return;
        mainHandler.post(() -> cb.onSuccess(result));
    }

    private void postError(SourceCallback<?> cb, Throwable t) {
        // Errors follow the same main-thread delivery as results, so callers can update the UI
        // directly in either callback.
        if (cb == null) return;
        mainHandler.post(() -> cb.onError(t));
    }
}
