/*
 * Loads ratings and posters for catalog items off the main thread and reports them back on the
 * main thread. A singleton keeps two LRU caches of 1000 entries keyed by cleaned title and year, a
 * set of keys being fetched, and an 8-thread pool that calls ImdbMetadataHelper.fetchQuickInfo. A
 * rating found in the title itself, or a cache hit, is answered at once on the caller's thread. A
 * miss queues a fetch; its result is cached, written to the database row when an id above zero is
 * given, and posted to the callback.
 */
package eu.dorvato.app.data.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.ui.util.RatingHelper;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImdbRatingLoader {

    /**
     * The default method forwards only the rating, so an implementer that overrides just
     * onRatingLoaded never sees the poster.
     */
    public interface RatingCallback {
        void onRatingLoaded(String rating);
        default void onRatingAndPosterLoaded(String rating, String poster) {
            onRatingLoaded(rating);
        }
    }

    /**
     * volatile lets the unsynchronized first null check in getInstance see a fully built instance.
     */
    private static volatile ImdbRatingLoader sInstance;
    private final LruCache<String, String> mRatingCache = new LruCache<>(1000);
    private final LruCache<String, String> mPosterCache = new LruCache<>(1000);
    /**
     * Concurrent because keys are added on the caller's thread and removed on pool threads.
     */
    private final Set<String> mInFlight = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * At most 8 fetches run at once; further requests wait in the executor queue.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(8);
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private ImdbRatingLoader() {}

    public static ImdbRatingLoader getInstance() {
        if (sInstance == null) {
            synchronized (ImdbRatingLoader.class) {
                if (sInstance == null) {
                    sInstance = new ImdbRatingLoader();
                }
            }
        }
        return sInstance;
    }

    /**
     * Key shape: "Heat 1995" with year "1995" gives "heat_1995", because cleanTitle drops the
     * trailing year and the year is appended again.
     */
    private String buildKey(String name, String year) {
        String cleanName = ImdbMetadataHelper.cleanTitle(name);
        return cleanName.toLowerCase() + "_" + (year != null ? year.trim() : "");
    }

    public void loadMovieRating(final Context context, final int movieId, final String name, final String year, final RatingCallback callback) {
        if (name == null || name.trim().isEmpty()) return;

        // A rating embedded in the title answers at once with an empty poster, without caching or
        // a database write. If formatting yields "", the remote lookup still runs.
        String xtreamRating = XtreamClient.extractRatingFromTitle(name);
        if (xtreamRating != null && !xtreamRating.isEmpty()) {
            String formatted = RatingHelper.formatRating(xtreamRating);
            if (!formatted.isEmpty()) {
                if (callback != null) {
                    callback.onRatingAndPosterLoaded(formatted, "");
                }
                return;
            }
        }

        final String key = buildKey(name, year);

        String cachedRating = mRatingCache.get(key);
        String cachedPoster = mPosterCache.get(key);
        // A hit on either cache is enough; the missing half is reported as "" and is not fetched.
        if (cachedRating != null || cachedPoster != null) {
            if (callback != null) {
                callback.onRatingAndPosterLoaded(
                        cachedRating != null ? cachedRating : "",
                        cachedPoster != null ? cachedPoster : ""
                );
            }
            return;
        }

        // A second request for a key already being fetched returns without any callback, so only
        // the first caller hears back.
        if (mInFlight.contains(key)) return;
        mInFlight.add(key);

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ImdbMetadataHelper.ImdbResult result = ImdbMetadataHelper.fetchQuickInfo(name, year);
                    String rating = result != null && result.rating != null ? result.rating : "";
                    String poster = result != null && result.posterUrl != null ? result.posterUrl : "";

                    if (!rating.isEmpty()) {
                        mRatingCache.put(key, rating);
                    }
                    if (!poster.isEmpty()) {
                        mPosterCache.put(key, poster);
                    }

                    // Empty values are passed as null. Database errors are ignored, so the
                    // callback below still runs.
                    if (context != null && movieId > 0 && (!rating.isEmpty() || !poster.isEmpty())) {
                        try {
                            DatabaseHelper.getInstance(context.getApplicationContext())
                                    .updateMovieMetadata(movieId,
                                            poster.isEmpty() ? null : poster,
                                            rating.isEmpty() ? null : rating,
                                            null);
                        } catch (Exception e) {
                        }
                    }

                    // Posted even when both values are empty, so a miss reaches the callback as
                    // ("", "") unless an exception skipped this line.
                    postSuccess(rating, poster, callback);
                } catch (Exception e) {
                } finally {
                    // Clears the key on every outcome, so a later request can retry after a miss
                    // or an error.
                    mInFlight.remove(key);
                }
            }
        });
    }

    public void loadSeriesRating(final Context context, final int seriesId, final String name, final RatingCallback callback) {
        if (name == null || name.trim().isEmpty()) return;

        String xtreamRating = XtreamClient.extractRatingFromTitle(name);
        if (xtreamRating != null && !xtreamRating.isEmpty()) {
            String formatted = RatingHelper.formatRating(xtreamRating);
            if (!formatted.isEmpty()) {
                if (callback != null) {
                    callback.onRatingAndPosterLoaded(formatted, "");
                }
                return;
            }
        }

        // Series take their year only from the name, so a name without a year shares the key
        // "title_" with every other yearless entry of that title.
        final String year = ImdbMetadataHelper.extractYear(name);
        final String key = buildKey(name, year);

        String cachedRating = mRatingCache.get(key);
        String cachedPoster = mPosterCache.get(key);
        if (cachedRating != null || cachedPoster != null) {
            if (callback != null) {
                callback.onRatingAndPosterLoaded(
                        cachedRating != null ? cachedRating : "",
                        cachedPoster != null ? cachedPoster : ""
                );
            }
            return;
        }

        if (mInFlight.contains(key)) return;
        mInFlight.add(key);

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ImdbMetadataHelper.ImdbResult result = ImdbMetadataHelper.fetchQuickInfo(name, year);
                    String rating = result != null && result.rating != null ? result.rating : "";
                    String poster = result != null && result.posterUrl != null ? result.posterUrl : "";

                    if (!rating.isEmpty()) {
                        mRatingCache.put(key, rating);
                    }
                    if (!poster.isEmpty()) {
                        mPosterCache.put(key, poster);
                    }

                    if (context != null && seriesId > 0 && (!rating.isEmpty() || !poster.isEmpty())) {
                        try {
                            DatabaseHelper.getInstance(context.getApplicationContext())
                                    .updateSeriesMetadata(seriesId,
                                            poster.isEmpty() ? null : poster,
                                            rating.isEmpty() ? null : rating,
                                            null);
                        } catch (Exception e) {
                        }
                    }

                    postSuccess(rating, poster, callback);
                } catch (Exception e) {
                } finally {
                    mInFlight.remove(key);
                }
            }
        });
    }

    /**
     * Skipped when there is no callback; otherwise the callback always runs on the main looper,
     * whatever thread called this.
     */
    private void postSuccess(final String rating, final String poster, final RatingCallback callback) {
        if (callback == null) return;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onRatingAndPosterLoaded(rating, poster);
            }
        });
    }
}
