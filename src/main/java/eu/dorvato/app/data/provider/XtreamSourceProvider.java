/*
 * Serves an Xtream account as a SourceProvider. The constructor normalises the account fields, and
 * testConnection checks the account through XtreamClient. The category, channel, movie and series
 * fetches read rows already held in DatabaseHelper rather than asking the server. Every
 * asynchronous method queues its work on one single-thread executor, so calls run one at a time in
 * the order they were made, and each hands its outcome to postSuccess or postError for delivery on
 * the main thread. buildPlaybackUrl runs synchronously and builds the stream address from the
 * stored host and credentials.
 */
package eu.dorvato.app.data.provider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import eu.dorvato.app.data.api.XtreamClient;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.Movie;
import eu.dorvato.app.data.model.PortalConfig;
import eu.dorvato.app.data.model.Series;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class XtreamSourceProvider implements SourceProvider {

    private final Context context;
    private final String id;
    private final String name;
    private final String host;
    private final String username;
    private final String password;

    /**
     * One worker thread is shared by all fetches and the connection test, so a slow account check
     * delays any database read queued after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread queued the
     * work.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public XtreamSourceProvider(Context context, String id, String name, String host, String username, String password) {
        // Only the application context is kept, so the provider does not hold on to an Activity; a
        // null context makes every database fetch deliver an empty list.
        this.context = context != null ? context.getApplicationContext() : null;
        // A missing id becomes "xtream_" plus the current epoch milliseconds, and a null or blank
        // name becomes "Xtream Codes".
        this.id = id != null ? id : "xtream_" + System.currentTimeMillis();
        this.name = name != null && !name.trim().isEmpty() ? name : "Xtream Codes";
        // Credentials are trimmed and nulls become empty strings, so buildPlaybackUrl never
        // concatenates null.
        this.host = host != null ? host.trim() : "";
        this.username = username != null ? username.trim() : "";
        this.password = password != null ? password.trim() : "";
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
        return SourceType.XTREAM;
    }

    @Override
    public void testConnection(SourceCallback<Boolean> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A fresh PortalConfig is built from the stored fields on each test.
                    PortalConfig config = new PortalConfig(id, name, "xtream", host, username, password, "", true, System.currentTimeMillis());
                    XtreamClient.AccountInfo info = XtreamClient.checkAccountInfo(config);
                    // Only an account with auth equal to 1 that is not expired counts as
                    // reachable; a null reply reports false through onSuccess rather than onError.
                    boolean success = info != null && info.auth == 1 && !info.isExpired;
                    postSuccess(callback, Boolean.valueOf(success));
                } catch (Throwable e) {
                    // Throwable is caught so even Errors reach the callback instead of leaving it
                    // without an answer.
                    postError(callback, e);
                }
            }
        });
    }

    @Override
    public void fetchLiveCategories(SourceCallback<List<Category>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Without a context there is no database to read, so an empty list is
                    // delivered instead of an error; a null query result is likewise replaced by
                    // an empty list, and the other fetches follow the same pattern.
                    if (context != null) {
                        DatabaseHelper db = DatabaseHelper.getInstance(context);
                        List<Category> cats = db.getCategories("live");
                        postSuccess(callback, cats != null ? cats : new ArrayList<Category>());
                    } else {
                        postSuccess(callback, new ArrayList<Category>());
                    }
                } catch (Throwable e) {
                    postError(callback, e);
                }
            }
        });
    }

    @Override
    public void fetchChannels(final String categoryId, SourceCallback<List<Channel>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (context != null) {
                        DatabaseHelper db = DatabaseHelper.getInstance(context);
                        // Channels for categoryId are read with the "server" argument, so only
                        // what is already stored locally is returned.
                        List<Channel> chs = db.getChannels(categoryId, "server");
                        postSuccess(callback, chs != null ? chs : new ArrayList<Channel>());
                    } else {
                        postSuccess(callback, new ArrayList<Channel>());
                    }
                } catch (Throwable e) {
                    postError(callback, e);
                }
            }
        });
    }

    @Override
    public void fetchVodCategories(SourceCallback<List<Category>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (context != null) {
                        DatabaseHelper db = DatabaseHelper.getInstance(context);
                        // Same flow as the live categories, with the "vod" category type.
                        List<Category> cats = db.getCategories("vod");
                        postSuccess(callback, cats != null ? cats : new ArrayList<Category>());
                    } else {
                        postSuccess(callback, new ArrayList<Category>());
                    }
                } catch (Throwable e) {
                    postError(callback, e);
                }
            }
        });
    }

    @Override
    public void fetchMovies(final String categoryId, SourceCallback<List<Movie>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (context != null) {
                        DatabaseHelper db = DatabaseHelper.getInstance(context);
                        // 500 and "added" are passed unchanged to DatabaseHelper.getMovies;
                        // fetchSeries passes the same pair to getSeries.
                        List<Movie> mov = db.getMovies(categoryId, 500, "added");
                        postSuccess(callback, mov != null ? mov : new ArrayList<Movie>());
                    } else {
                        postSuccess(callback, new ArrayList<Movie>());
                    }
                } catch (Throwable e) {
                    postError(callback, e);
                }
            }
        });
    }

    @Override
    public void fetchSeriesCategories(SourceCallback<List<Category>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (context != null) {
                        DatabaseHelper db = DatabaseHelper.getInstance(context);
                        // Series categories use the "series" type.
                        List<Category> cats = db.getCategories("series");
                        postSuccess(callback, cats != null ? cats : new ArrayList<Category>());
                    } else {
                        postSuccess(callback, new ArrayList<Category>());
                    }
                } catch (Throwable e) {
                    postError(callback, e);
                }
            }
        });
    }

    @Override
    public void fetchSeries(final String categoryId, SourceCallback<List<Series>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (context != null) {
                        DatabaseHelper db = DatabaseHelper.getInstance(context);
                        List<Series> ser = db.getSeries(categoryId, 500, "added");
                        postSuccess(callback, ser != null ? ser : new ArrayList<Series>());
                    } else {
                        postSuccess(callback, new ArrayList<Series>());
                    }
                } catch (Throwable e) {
                    postError(callback, e);
                }
            }
        });
    }

    @Override
    public String buildPlaybackUrl(String itemId, String format) {
        // Null or empty ids give an empty string, and an id that is already an http or https URL
        // is returned as is.
        if (itemId == null || itemId.isEmpty()) return "";
        if (itemId.startsWith("http://") || itemId.startsWith("https://")) {
            return itemId;
        }
        
        String ext = (format != null && !format.isEmpty()) ? "." + format : ".ts";
        // One trailing slash is dropped so the join below adds a single separator.
        String cleanHost = host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
        return cleanHost + "/live/" + username + "/" + password + "/" + itemId + ext;
    }

    @Override
    public void syncPlaybackProgress(String itemId, long positionMs, long durationMs, boolean finished) {
        // Playback progress is not synced for Xtream sources
    }

    /**
     * A null callback drops the result; otherwise the call is posted to the main looper, so
     * onSuccess runs after the worker thread has moved on.
     */
    private <T> void postSuccess(final SourceCallback<T> cb, final T result) {
        if (cb == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cb.onSuccess(result);
            }
        });
    }

    /**
     * Mirrors postSuccess for failures, passing the caught Throwable unchanged to onError on the
     * main thread.
     */
    private void postError(final SourceCallback<?> cb, final Throwable t) {
        if (cb == null) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cb.onError(t);
            }
        });
    }

    /**
     * Returns the trimmed host, or an empty string when none was given; the username and password
     * getters behave the same way.
     */
    public String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
