/*
 * Exposes an M3U playlist as a source. It checks that the playlist file or URL can be reached, and
 * it answers category, channel, movie and series queries from what the local database already
 * holds, not from the playlist. Each call is queued on one background thread, so calls run one at
 * a time in the order they were made. Results and errors go back on the main thread through the
 * two helpers at the end, unless the callback is null. Playback URLs are the stored stream values
 * unchanged, and progress sync does nothing.
 */
package eu.dorvato.app.data.provider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import eu.dorvato.app.data.api.PlayerDataSourceHelper;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.Movie;
import eu.dorvato.app.data.model.Series;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

public class M3uSourceProvider implements SourceProvider {

    private final Context context;
    private final String id;
    private final String name;
    private final String urlOrPath;

    /**
     * A single worker thread runs every query and connection test in turn, so a slow HEAD request
     * delays the database reads queued after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so callbacks run on the UI thread even though the work happens on
     * the executor.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public M3uSourceProvider(Context context, String id, String name, String urlOrPath) {
        // Only the application context is kept, so no activity is held; with a null context every
        // fetch answers with an empty list.
        this.context = context != null ? context.getApplicationContext() : null;
        // A missing id is made from the clock, giving "m3u_" followed by the current milliseconds.
        this.id = id != null ? id : "m3u_" + System.currentTimeMillis();
        this.name = name != null && !name.trim().isEmpty() ? name : "M3U Afspeellijst";
        // Trimmed so that leading spaces do not defeat the prefix checks in isLocalFile; null
        // becomes the empty string.
        this.urlOrPath = urlOrPath != null ? urlOrPath.trim() : "";
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public SourceType getType() {
        return SourceType.M3U;
    }

    public String getUrlOrPath() {
        return urlOrPath;
    }

    public boolean isLocalFile() {
        return urlOrPath.startsWith("/") || urlOrPath.startsWith("file://") || !urlOrPath.toLowerCase(Locale.ROOT).startsWith("http");
    }

    @Override
    public void testConnection(SourceCallback<Boolean> callback) {
        executor.execute(() -> {
            try {
                boolean success;
                if (isLocalFile()) {
                    String path = urlOrPath.replace("file://", "");
                    File f = new File(path);
                    // A missing, unreadable or empty file counts as a failed test rather than an
                    // error.
                    success = f.exists() && f.canRead() && f.length() > 0;
                } else {
                    // A HEAD request checks that the server answers without downloading the
                    // playlist body.
                    Request request = new Request.Builder()
                            .url(urlOrPath)
                            .head()
                            .header("User-Agent", "IPTVSmartersPro")
                            .build();
                    try (Response response = PlayerDataSourceHelper.getOkHttpClient().newCall(request).execute()) {
                        // 405 means the server refused the HEAD method but did answer, so it still
                        // counts as reachable; other non-2xx codes give false, while network
                        // failures reach the catch and go to onError.
                        success = response.isSuccessful() || response.code() == 405;
                    }
                }
                postSuccess(callback, success);
            } catch (Throwable t) {
                postError(callback, t);
            }
        });
    }

    @Override
    public void fetchLiveCategories(SourceCallback<List<Category>> callback) {
        executor.execute(() -> {
            try {
                // These lists only reflect rows already stored in the database; nothing here reads
                // or parses the playlist.
                if (context != null) {
                    // A null list from the database is replaced by an empty one so callbacks never
                    // receive null.
                    List<Category> cats = DatabaseHelper.getInstance(context).getCategories("live");
                    postSuccess(callback, cats != null ? cats : new ArrayList<>());
                } else {
                    postSuccess(callback, new ArrayList<>());
                }
            } catch (Throwable t) {
                postError(callback, t);
            }
        });
    }

    @Override
    public void fetchChannels(String categoryId, SourceCallback<List<Channel>> callback) {
        executor.execute(() -> {
            try {
                if (context != null) {
                    List<Channel> channels = DatabaseHelper.getInstance(context).getChannels(categoryId, "server");
                    postSuccess(callback, channels != null ? channels : new ArrayList<>());
                } else {
                    postSuccess(callback, new ArrayList<>());
                }
            } catch (Throwable t) {
                postError(callback, t);
            }
        });
    }

    @Override
    public void fetchVodCategories(SourceCallback<List<Category>> callback) {
        executor.execute(() -> {
            try {
                if (context != null) {
                    List<Category> cats = DatabaseHelper.getInstance(context).getCategories("vod");
                    postSuccess(callback, cats != null ? cats : new ArrayList<>());
                } else {
                    postSuccess(callback, new ArrayList<>());
                }
            } catch (Throwable t) {
                postError(callback, t);
            }
        });
    }

    @Override
    public void fetchMovies(String categoryId, SourceCallback<List<Movie>> callback) {
        executor.execute(() -> {
            try {
                if (context != null) {
                    // Passes 500 and "added" with the category id; the series query below uses the
                    // same two values.
                    List<Movie> movies = DatabaseHelper.getInstance(context).getMovies(categoryId, 500, "added");
                    postSuccess(callback, movies != null ? movies : new ArrayList<>());
                } else {
                    postSuccess(callback, new ArrayList<>());
                }
            } catch (Throwable t) {
                postError(callback, t);
            }
        });
    }

    @Override
    public void fetchSeriesCategories(SourceCallback<List<Category>> callback) {
        executor.execute(() -> {
            try {
                if (context != null) {
                    List<Category> cats = DatabaseHelper.getInstance(context).getCategories("series");
                    postSuccess(callback, cats != null ? cats : new ArrayList<>());
                } else {
                    postSuccess(callback, new ArrayList<>());
                }
            } catch (Throwable t) {
                postError(callback, t);
            }
        });
    }

    @Override
    public void fetchSeries(String categoryId, SourceCallback<List<Series>> callback) {
        executor.execute(() -> {
            try {
                if (context != null) {
                    List<Series> series = DatabaseHelper.getInstance(context).getSeries(categoryId, 500, "added");
                    postSuccess(callback, series != null ? series : new ArrayList<>());
                } else {
                    postSuccess(callback, new ArrayList<>());
                }
            } catch (Throwable t) {
                postError(callback, t);
            }
        });
    }

    @Override
    public String buildPlaybackUrl(String streamId, String extension) {
        // The stream value itself is returned as the playback URL and the extension is ignored;
        // null becomes an empty string.
        return streamId != null ? streamId : "";
    }

    @Override
    public void syncPlaybackProgress(String itemId, long positionMs, long durationMs, boolean isFinished) {
        // M3U bestanden ondersteunen geen externe voortgang-synchronisatie.
    }

    /**
     * A null callback drops the result; otherwise delivery is posted, so it runs on the main
     * thread after the worker has moved on to its next queued task.
     */
    private <T> void postSuccess(SourceCallback<T> callback, T result) {
        if (callback == null) return;
        mainHandler.post(() -> callback.onSuccess(result));
    }

    private void postError(SourceCallback<?> callback, Throwable throwable) {
        if (callback == null) return;
        mainHandler.post(() -> callback.onError(throwable));
    }
}
