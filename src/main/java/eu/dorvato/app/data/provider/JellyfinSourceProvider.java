/*
 * Logs in to a media server over HTTP and turns its JSON listings into the app's Category,
 * Channel, Movie and Series models. Each fetch method queues a task on one single-thread executor.
 * The task first calls ensureAuthenticated, which logs in only while no token or user id is
 * stored. Most tasks then send a request with the header from getAuthHeader, parse the Items array
 * and pass the list to postSuccess or postError, which run the callback on the main looper. The
 * access token and user id set by authenticate are shared state read by every later request and by
 * buildPlaybackUrl, whose URL form depends on the directPlay flag.
 */
package eu.dorvato.app.data.provider;

import android.os.Handler;
import android.os.Looper;

import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.Movie;
import eu.dorvato.app.data.model.Series;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Source provider backed by a Jellyfin media server.
 *
 * All HTTP calls execute on a background executor and results are
 * posted back to the main thread via Handler.
 */
public class JellyfinSourceProvider implements SourceProvider {

    /**
     * Fixed client identity sent in every authorization header, so every instance of this class
     * reports the same device id to the server.
     */
    private static final String CLIENT_NAME = "DorvaTo";
    private static final String CLIENT_VERSION = "2.0.0";
    private static final String DEVICE_ID = "dorvato_tv_client_01";
    private static final String DEVICE_NAME = "Android TV";

    private final String id;
    private final String name;
    private final String serverUrl;
    private final String username;
    private final String password;

    /**
     * Null until a login gets a successful response, then the AccessToken from that response, or
     * an empty string if it had none; volatile because buildPlaybackUrl may read it on a thread
     * other than the executor.
     */
    private volatile String accessToken;
    /**
     * Set only when a login response contains a User object, so it can stay null after a
     * successful response that lacks one.
     */
    private volatile String userId;
    private final OkHttpClient httpClient;
    /**
     * True by default; chooses between the static stream URL and the playlist URL in
     * buildPlaybackUrl, and volatile so a change through setDirectPlay is seen by the executor
     * thread.
     */
    private volatile boolean directPlay = true;

    // Background executor for all I/O calls
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // Posts results back to the main thread safely from any executor thread
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public JellyfinSourceProvider(String id, String name, String serverUrl,
                                   String username, String password) {
        // A null id falls back to a prefix plus the current clock in milliseconds; a blank or null
        // name falls back to a fixed display name.
        this.id = id != null ? id : "jellyfin_" + System.currentTimeMillis();
        this.name = name != null && !name.trim().isEmpty() ? name : "Jellyfin";
        // Every request URL is built by appending a path to this value, so it must carry a scheme
        // and no trailing slash.
        this.serverUrl = normalizeUrl(serverUrl);
        this.username = username != null ? username.trim() : "";
        this.password = password != null ? password.trim() : "";
        // Requests give up after 8 seconds to connect or 15 seconds waiting for data, and OkHttp
        // follows redirects itself.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .followRedirects(true)
                .build();
    }

    private static String normalizeUrl(String raw) {
        if (raw == null || raw.trim().isEmpty()) return "";
        String trimmed = raw.trim();
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            trimmed = "http://" + trimmed;
        }
        if (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * The Token part is added only once accessToken is non-null, so the first login request goes
     * out without it and every request after a login response carries it.
     */
    private String getAuthHeader() {
        return "MediaBrowser Client=\"" + CLIENT_NAME + "\", "
                + "Device=\"" + DEVICE_NAME + "\", "
                + "DeviceId=\"" + DEVICE_ID + "\", "
                + "Version=\"" + CLIENT_VERSION + "\""
                + (accessToken != null ? ", Token=\"" + accessToken + "\"" : "");
    }

    @Override
    public SourceType getType() { return SourceType.JELLYFIN; }

    /** Synchronous — call only from an executor thread or with caution. */
    public synchronized boolean authenticate() {
        // Posts the username and password as JSON and returns true only when the 2xx response
        // yields both a non-empty token and a non-empty user id; a non-2xx status, a missing body
        // or any exception (network, malformed JSON) returns false and leaves the stored fields as
        // they were.
        try {
            JSONObject body = new JSONObject();
            body.put("Username", username);
            body.put("Pw", password);

            final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody reqBody = RequestBody.create(JSON, body.toString());

            Request request = new Request.Builder()
                    .url(serverUrl + "/Users/AuthenticateByName")
                    .header("X-Emby-Authorization", getAuthHeader())
                    .post(reqBody)
                    .build();

            // try-with-resources closes the response on every path, including when parsing throws.
            try (Response resp = httpClient.newCall(request).execute()) {
                if (resp.isSuccessful() && resp.body() != null) {
                    JSONObject json = new JSONObject(resp.body().string());
                    this.accessToken = json.optString("AccessToken", "");
                    JSONObject user = json.optJSONObject("User");
                    if (user != null) {
                        this.userId = user.optString("Id", "");
                    }
                    // The token is stored before this check, so a response with an empty
                    // AccessToken still replaces the old token with an empty string while
                    // returning false.
                    return !this.accessToken.isEmpty() && this.userId != null && !this.userId.isEmpty();
                }
            }
        } catch (Exception e) {
            // Silent fail
        }
        return false;
    }

    /**
     * Synchronized on the same monitor as authenticate, so two callers cannot log in at once; once
     * both fields are non-null it returns true without contacting the server.
     */
    private synchronized boolean ensureAuthenticated() {
        if (accessToken == null || userId == null) {
            return authenticate();
        }
        return true;
    }

    // ─── Async API ───────────────────────────────────────────────────────────

    @Override
    public void testConnection(final SourceCallback<Boolean> callback) {
        // Always logs in again, even when already logged in, replacing the stored token on
        // success; authenticate catches Exceptions itself, so postError here only sees Errors.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean ok = authenticate();
                    postSuccess(callback, ok);
                } catch (Throwable t) {
                    postError(callback, t);
                }
            }
        });
    }

    @Override
    public void fetchLiveCategories(final SourceCallback<List<Category>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed login is reported as success with an empty list, the same result an
                    // empty server gives; this pattern repeats in every fetch method.
                    if (!ensureAuthenticated()) {
                        postSuccess(callback, new ArrayList<Category>());
                        return;
                    }
                    List<Category> cats = new ArrayList<Category>();
                    // No request is made: live TV is always one fixed category whose id matches
                    // the category id given to each Channel in fetchChannels.
                    cats.add(new Category("jf_live", "Jellyfin Live TV", 0, "live", 1, false));
                    postSuccess(callback, cats);
                } catch (Throwable t) {
                    postError(callback, t);
                }
            }
        });
    }

    @Override
    public void fetchChannels(final String categoryId, final SourceCallback<List<Channel>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!ensureAuthenticated()) {
                        postSuccess(callback, new ArrayList<Channel>());
                        return;
                    }
                    // The categoryId argument is not used; all live channels for the logged-in
                    // user are requested.
                    String url = serverUrl + "/LiveTv/Channels?UserId=" + userId;
                    Request request = new Request.Builder()
                            .url(url)
                            .header("X-Emby-Authorization", getAuthHeader())
                            .get().build();

                    List<Channel> channels = new ArrayList<Channel>();
                    try (Response resp = httpClient.newCall(request).execute()) {
                        if (resp.isSuccessful() && resp.body() != null) {
                            JSONObject json = new JSONObject(resp.body().string());
                            JSONArray items = json.optJSONArray("Items");
                            if (items != null) {
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject item = items.getJSONObject(i);
                                    // A missing Id falls back to the item's index as text, e.g.
                                    // the third item gets "2", which then also feeds the logo and
                                    // stream URLs.
                                    String channelId = item.optString("Id", String.valueOf(i));
                                    String channelName = item.optString("Name", "Kanaal " + (i + 1));
                                    // Without a ChannelNumber the channel is numbered by position,
                                    // e.g. the first item gets 1.
                                    int chNum = item.optInt("ChannelNumber", i + 1);
                                    // The logo URL is built from the id alone, without checking
                                    // that the server has an image for it.
                                    String logoUrl = serverUrl + "/Items/" + channelId + "/Images/Primary";
                                    // The URL form is chosen by directPlay in buildPlaybackUrl,
                                    // not by the "ts" argument.
                                    String streamUrl = buildPlaybackUrl(channelId, "ts");

                                    // The first value is the 1-based position and the category id
                                    // is the fixed one from fetchLiveCategories.
                                    channels.add(new Channel(
                                            i + 1, chNum, channelName, logoUrl, streamUrl,
                                            "jf_live", channelId, false,
                                            i, false, 0, 0, 0, ""
                                    ));
                                }
                            }
                        }
                    }
                    postSuccess(callback, channels);
                } catch (Throwable t) {
                    postError(callback, t);
                }
            }
        });
    }

    @Override
    public void fetchVodCategories(final SourceCallback<List<Category>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!ensureAuthenticated()) {
                        postSuccess(callback, new ArrayList<Category>());
                        return;
                    }
                    // Fetch user's folders / views as VOD categories
                    String url = serverUrl + "/Users/" + userId + "/Views";
                    Request request = new Request.Builder()
                            .url(url)
                            .header("X-Emby-Authorization", getAuthHeader())
                            .get().build();

                    List<Category> cats = new ArrayList<Category>();
                    try (Response resp = httpClient.newCall(request).execute()) {
                        if (resp.isSuccessful() && resp.body() != null) {
                            JSONObject json = new JSONObject(resp.body().string());
                            JSONArray items = json.optJSONArray("Items");
                            if (items != null) {
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject item = items.getJSONObject(i);
                                    String catId = item.optString("Id", "");
                                    String catName = item.optString("Name", "Bibliotheek");
                                    String collectionType = item.optString("CollectionType", "");

                                    // Keeps views typed "movies" in any letter case, plus views
                                    // with no or empty CollectionType; e.g. views typed movies,
                                    // tvshows and music yield only the movies view and any untyped
                                    // ones.
                                    if ("movies".equalsIgnoreCase(collectionType) || "".equals(collectionType)) {
                                        cats.add(new Category(catId, catName, 0, "vod", i, false));
                                    }
                                }
                            }
                        }
                    }
                    // The fallback id carries the jf_ prefix, so fetchMovies adds no ParentId for
                    // it and lists movies across the whole library.
                    if (cats.isEmpty()) {
                        cats.add(new Category("jf_movies_all", "Jellyfin Films", 0, "vod", 1, false));
                    }
                    postSuccess(callback, cats);
                } catch (Throwable t) {
                    postError(callback, t);
                }
            }
        });
    }

    @Override
    public void fetchMovies(final String categoryId, final SourceCallback<List<Movie>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!ensureAuthenticated()) {
                        postSuccess(callback, new ArrayList<Movie>());
                        return;
                    }
                    // ParentId is added only for real server view ids; null, empty or jf_-prefixed
                    // ids leave the recursive query unscoped.
                    String parent = (categoryId != null && !categoryId.isEmpty()
                            && !categoryId.startsWith("jf_")) ? "&ParentId=" + categoryId : "";
                    // The Fields parameter asks the server to include the extra metadata columns
                    // in each item.
                    String url = serverUrl + "/Users/" + userId
                            + "/Items?IncludeItemTypes=Movie&Recursive=true" + parent
                            + "&Fields=Overview,Genres,CommunityRating,ProductionYear";
                    Request request = new Request.Builder()
                            .url(url)
                            .header("X-Emby-Authorization", getAuthHeader())
                            .get().build();

                    List<Movie> movies = new ArrayList<Movie>();
                    try (Response resp = httpClient.newCall(request).execute()) {
                        if (resp.isSuccessful() && resp.body() != null) {
                            JSONObject json = new JSONObject(resp.body().string());
                            JSONArray items = json.optJSONArray("Items");
                            if (items != null) {
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject item = items.getJSONObject(i);
                                    String movieId = item.optString("Id", "");
                                    String title = item.optString("Name", "Film " + (i + 1));
                                    // optString returns numbers in text form, e.g. ProductionYear
                                    // 1999 becomes "1999" and CommunityRating 7.4 becomes "7.4";
                                    // missing fields give "".
                                    String year = item.optString("ProductionYear", "");
                                    String rating = item.optString("CommunityRating", "");
                                    String posterUrl = serverUrl + "/Items/" + movieId + "/Images/Primary";
                                    // The stream URL includes the token held right now, so the
                                    // list carries URLs tied to this login.
                                    String streamUrl = buildPlaybackUrl(movieId, "mp4");

                                    // The categoryId is stored as given, including jf_ fallback
                                    // ids, and the list position i is passed alongside the 1-based
                                    // number.
                                    movies.add(new Movie(
                                            i + 1, title, posterUrl, streamUrl,
                                            categoryId, "mp4", rating, year, i, false
                                    ));
                                }
                            }
                        }
                    }
                    postSuccess(callback, movies);
                } catch (Throwable t) {
                    postError(callback, t);
                }
            }
        });
    }

    @Override
    public void fetchSeriesCategories(final SourceCallback<List<Category>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!ensureAuthenticated()) {
                        postSuccess(callback, new ArrayList<Category>());
                        return;
                    }
                    String url = serverUrl + "/Users/" + userId + "/Views";
                    Request request = new Request.Builder()
                            .url(url)
                            .header("X-Emby-Authorization", getAuthHeader())
                            .get().build();

                    List<Category> cats = new ArrayList<Category>();
                    try (Response resp = httpClient.newCall(request).execute()) {
                        if (resp.isSuccessful() && resp.body() != null) {
                            JSONObject json = new JSONObject(resp.body().string());
                            JSONArray items = json.optJSONArray("Items");
                            if (items != null) {
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject item = items.getJSONObject(i);
                                    String catId = item.optString("Id", "");
                                    String catName = item.optString("Name", "Series");
                                    String collectionType = item.optString("CollectionType", "");

                                    // Same filter as fetchVodCategories but for "tvshows", so an
                                    // untyped view shows up in both the movie and series category
                                    // lists.
                                    if ("tvshows".equalsIgnoreCase(collectionType) || "".equals(collectionType)) {
                                        cats.add(new Category(catId, catName, 0, "series", i, false));
                                    }
                                }
                            }
                        }
                    }
                    // The jf_ fallback id makes fetchSeries query every series in the library.
                    if (cats.isEmpty()) {
                        cats.add(new Category("jf_series_all", "Jellyfin Series", 0, "series", 1, false));
                    }
                    postSuccess(callback, cats);
                } catch (Throwable t) {
                    postError(callback, t);
                }
            }
        });
    }

    @Override
    public void fetchSeries(final String categoryId, final SourceCallback<List<Series>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!ensureAuthenticated()) {
                        postSuccess(callback, new ArrayList<Series>());
                        return;
                    }
                    // Same ParentId rule as fetchMovies: only non-empty ids without the jf_ prefix
                    // scope the query.
                    String parent = (categoryId != null && !categoryId.isEmpty()
                            && !categoryId.startsWith("jf_")) ? "&ParentId=" + categoryId : "";
                    String url = serverUrl + "/Users/" + userId
                            + "/Items?IncludeItemTypes=Series&Recursive=true" + parent
                            + "&Fields=Overview,Genres,CommunityRating,ProductionYear";
                    Request request = new Request.Builder()
                            .url(url)
                            .header("X-Emby-Authorization", getAuthHeader())
                            .get().build();

                    List<Series> seriesList = new ArrayList<Series>();
                    try (Response resp = httpClient.newCall(request).execute()) {
                        if (resp.isSuccessful() && resp.body() != null) {
                            JSONObject json = new JSONObject(resp.body().string());
                            JSONArray items = json.optJSONArray("Items");
                            if (items != null) {
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject item = items.getJSONObject(i);
                                    String seriesId = item.optString("Id", "");
                                    String title = item.optString("Name", "Serie " + (i + 1));
                                    String year = item.optString("ProductionYear", "");
                                    String rating = item.optString("CommunityRating", "");
                                    String posterUrl = serverUrl + "/Items/" + seriesId + "/Images/Primary";

                                    // No playback URL is built here, unlike movies.
                                    seriesList.add(new Series(
                                            i + 1, title, posterUrl, categoryId,
                                            rating, "", i, false
                                    ));
                                }
                            }
                        }
                    }
                    postSuccess(callback, seriesList);
                } catch (Throwable t) {
                    postError(callback, t);
                }
            }
        });
    }

    @Override
    public String buildPlaybackUrl(String itemId, String extension) {
        // Null or empty ids give an empty URL, and an id that is already an http(s) URL is
        // returned unchanged.
        if (itemId == null || itemId.isEmpty()) return "";
        if (itemId.startsWith("http://") || itemId.startsWith("https://")) return itemId;

        if (directPlay) {
            return serverUrl + "/Videos/" + itemId
                    + "/stream?static=true&api_key=" + (accessToken != null ? accessToken : "");
        } else {
            return serverUrl + "/Videos/" + itemId
                    + "/master.m3u8?api_key=" + (accessToken != null ? accessToken : "");
        }
    }

    @Override
    public void syncPlaybackProgress(final String itemId, final long positionMs,
                                      final long durationMs, final boolean isCompleted) {
        // The login check runs on the executor, so the caller's thread never waits on the login
        // request.
        if (itemId == null || itemId.isEmpty()) return;
        // The null and empty id check runs on the caller's thread, so nothing is queued for such
        // ids.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // If login fails the update is dropped with no callback or error.
                    if (!ensureAuthenticated()) return;
                    // A completed item reports a stop event; anything else reports progress at the
                    // current position.
                    String endpoint = isCompleted
                            ? "/Sessions/Playing/Stopped"
                            : "/Sessions/Playing/Progress";

                    JSONObject playbackInfo = new JSONObject();
                    playbackInfo.put("ItemId", itemId);
                    // The server counts time in 100-nanosecond ticks, 10,000 per millisecond, e.g.
                    // 90,000 ms becomes 900,000,000 ticks.
                    playbackInfo.put("PositionTicks", positionMs * 10000L);
                    playbackInfo.put("EventName", "timeupdate");

                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    RequestBody body = RequestBody.create(JSON, playbackInfo.toString());

                    Request request = new Request.Builder()
                            .url(serverUrl + endpoint)
                            .header("X-Emby-Authorization", getAuthHeader())
                            .post(body).build();

                    // The response body is ignored and the response closed straight away; a failed
                    // status is not distinguished from success.
                    Response resp = httpClient.newCall(request).execute();
                    if (resp != null) resp.close();
                } catch (Exception e) {
                    // Fire-and-forget
                }
            }
        });
    }

    // ─── Thread-safe result dispatchers ──────────────────────────────────────

    private <T> void postSuccess(final SourceCallback<T> cb, final T value) {
        // A null callback drops the result; otherwise it is posted to the main looper, and since
        // one executor thread posts in queue order, results arrive in the order the requests were
        // queued.
        if (cb == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() { cb.onSuccess(value); }
        });
    }

    /**
     * Errors follow the same main-looper path as results, so callbacks never run on the executor
     * thread.
     */
    private void postError(final SourceCallback<?> cb, final Throwable t) {
        if (cb == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() { cb.onError(t); }
        });
    }

    @Override public String getId() { return id; }
    @Override public String getName() { return name; }
    public String getServerUrl() { return serverUrl; }
    public String getUsername() { return username; }
    /**
     * Returns the trimmed password kept since construction, not the raw constructor argument.
     */
    public String getPassword() { return password; }
    public boolean isDirectPlay() { return directPlay; }
    /**
     * Affects only URLs built after the change; lists already delivered keep the URLs they were
     * built with.
     */
    public void setDirectPlay(boolean directPlay) { this.directPlay = directPlay; }
}
