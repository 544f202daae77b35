/*
 * Caches category lists per category type in a static concurrent RAM map, backed by one JSON file
 * per cache key in the app's files directory. The key combines type, sort order, language, kids
 * mode and simple mode. getCategories looks in RAM, then on disk, and returns copies; for sport
 * and catchup it always rebuilds from the database. putCategories, preloadAll and invalidate fill
 * RAM and hand the disk work to one low-priority worker thread, so writes and rebuilds run one at
 * a time in submission order. buildCategoriesFromDb puts synthetic entries ahead of the database
 * categories, then applies the kids and simple-mode filters.
 */
package eu.dorvato.app.data.cache;

import android.content.Context;
import android.util.Log;

import eu.dorvato.app.R;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.CustomGroup;
import eu.dorvato.app.data.profile.ProfileManager;
import eu.dorvato.app.ui.util.CategoryFormatter;
import eu.dorvato.app.ui.util.LocaleHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-memory + persistent (disk) cache for ALL category types
 * (live, vod, series, favorites, catchup, sport).
 *
 * Lookup strategy:
 *   1. RAM: first-level lookup.
 *   2. Disk: JSON persistence.
 *   3. DB: reconstruction only on cache miss.
 */
public class CategoryCache {

    private static final String TAG = "CategoryCache";

    // ── Long-lived RAM cache ────────────────────────────────────────────
    private static final Map<String, List<Category>> sRamCache = new ConcurrentHashMap<>();

    // Single-thread executor for disk I/O
    private static final ExecutorService sDiskExecutor = Executors.newSingleThreadExecutor(r -> {
        // Only one worker thread exists, so every queued write, preload and rebuild runs after the
        // tasks submitted before it and never in parallel.
        Thread t = new Thread(r, "CategoryCache-DiskWorker");
        t.setPriority(Thread.MIN_PRIORITY); // Background priority
        return t;
    });

    /** Counts invalidations, so a screen can tell that its lists were built before one. */
    private static volatile int sGeneration;

    /**
     * The value is a plain volatile read; a caller stores it alongside its lists and compares
     * later to detect an intervening invalidate.
     */
    public static int getGeneration() {
        return sGeneration;
    }

    // ── Cache key helpers ───────────────────────────────────────────────

    private static String getCacheKey(Context context, String type, String sortOrder) {
        // Null arguments fall back to the defaults, so "live"/null and "live"/"server" map to the
        // same key.
        if (type == null) type = "live";
        if (sortOrder == null) sortOrder = "server";
        String kidsSuffix = (context != null && ProfileManager.isKidsMode(context)) ? "_kids" : "";
        String simpleSuffix = (context != null && CategoryFormatter.isSimpleModeEnabled(context)) ? "_simple" : "";
        // With no context the key uses "en" and no suffixes, e.g. type "vod" and sort null give
        // "v5_vod_server_en"; with language nl and kids mode on it becomes
        // "v5_vod_server_nl_kids".
        String lang = context != null ? LocaleHelper.getEffectiveLanguage(context) : "en";
        // Key includes language, kids mode and simple mode flags
        return "v5_" + type + "_" + sortOrder + "_" + lang + kidsSuffix + simpleSuffix;
    }

    // ── Disk cache file helpers ─────────────────────────────────────────

    private static File getDiskCacheFile(Context context, String type, String sortOrder) {
        // The cache key is computed from the profile state when this runs, so a later language or
        // mode change points to a different file.
        return new File(context.getFilesDir(), "cat_cache_" + getCacheKey(context, type, sortOrder) + ".json");
    }

    /**
     * Finds the newest disk cache file whose name starts with the current cache key
     * for the given category type and sort order.
     */
    private static File findLegacyDiskCacheFile(Context context, String type, String sortOrder) {
        if (context == null) return null;
        try {
            File filesDir = context.getFilesDir();
            if (filesDir == null || !filesDir.exists()) return null;

            // Because the current key already carries any active "_kids" or "_simple" suffix, the
            // checks below only look at the text after the prefix.
            String currentKey = getCacheKey(context, type, sortOrder);
            String prefix = "cat_cache_" + currentKey;

            // This is a prefix match, but names that extend the current key with a "_kids" or
            // "_simple" suffix belong to another profile mode and do not qualify.
            File[] files = filesDir.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".json")
                    && !name.substring(prefix.length()).contains("_kids")
                    && !name.substring(prefix.length()).contains("_simple"));
            // Temp files end in ".json.tmp" and fail the ".json" test, so a half-written file is
            // never picked.
            if (files != null && files.length > 0) {
                File newest = files[0];
                for (File f : files) {
                    // The newest file by modification time wins when several names share the
                    // prefix.
                    if (f.lastModified() > newest.lastModified()) newest = f;
                }
                return newest;
            }
        } catch (Exception e) {
            // Ignore
        }
        return null;
    }

    // ── Public API ──────────────────────────────────────────────────────

    public static List<Category> getCategories(Context context, String type, String sortOrder) {
        // Without a context no key or file can be resolved, so the method reports a miss.
        if (context == null) return null;

        // Special branch: Generate sport/catchup categories on the fly from DB instead of cache
        if ("sport".equals(type) || "catchup".equals(type)) {
            // Sport and catchup skip both cache levels and run their database queries on the
            // calling thread every time.
            return buildCategoriesFromDb(context, type, sortOrder);
        }

        String key = getCacheKey(context, type, sortOrder);

        // 1. RAM
        List<Category> cached = sRamCache.get(key);
        // An empty cached list counts as a miss, so lookup falls through to disk.
        if (cached != null && !cached.isEmpty()) {
            // A copy is returned so the caller can sort or trim it without changing the shared
            // cache entry.
            return new ArrayList<>(cached);
        }

        // 2. DISK
        List<Category> fromDisk = readFromDisk(context, type, sortOrder);
        if (fromDisk != null && !fromDisk.isEmpty()) {
            // A disk hit is promoted to RAM so the next call stops at level one.
            sRamCache.put(key, new ArrayList<>(fromDisk));
            return new ArrayList<>(fromDisk);
        }

        // Null means neither level had data; nothing is built or stored here.
        return null;
    }

    /**
     * Store categories in RAM and asynchronously write to disk.
     *
     * @param context    Android context (used for disk persistence)
     * @param type       category type
     * @param sortOrder  sort order string
     * @param categories the categories to cache
     */
    public static void putCategories(Context context, String type, String sortOrder,
                                      List<Category> categories) {
        // Null or empty input is ignored, so an existing entry is never replaced by an empty list.
        if (categories == null || categories.isEmpty()) return;
        String key = getCacheKey(context, type, sortOrder);
        // One snapshot is shared by RAM and the disk task, so later edits to the caller's list
        // reach neither.
        List<Category> copy = new ArrayList<>(categories);
        sRamCache.put(key, copy);
        // Without a context the list is still kept in RAM under the default-language key, but not
        // written to disk.
        if (context != null) {
            sDiskExecutor.execute(() -> writeToDisk(context, type, sortOrder, copy));
        }
    }

    /**
     * Preloads all category types into RAM and disk cache in the background.
     */
    public static void preloadAll(Context context) {
        if (context == null) return;

        // Running on the disk thread queues the preload behind earlier writes instead of racing
        // them.
        sDiskExecutor.execute(() -> {
            long t = System.currentTimeMillis();
            // Only the sort order saved in preferences, "server" by default, is preloaded.
            String sortOrder = context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE)
                    .getString("sort_order", "server");

            String[] types = new String[]{"live", "vod", "series", "favorites", "catchup", "sport"};
            for (String type : types) {
                String key = getCacheKey(context, type, sortOrder);
                // Keys already in RAM are left alone; only missing ones are loaded from disk or
                // the database.
                if (!sRamCache.containsKey(key)) {
                    List<Category> fromDisk = readFromDisk(context, type, sortOrder);
                    if (fromDisk != null && !fromDisk.isEmpty()) {
                        sRamCache.put(key, fromDisk);
                    } else {
                        try {
                            // The database is only consulted when the disk file is missing, empty
                            // or unreadable.
                            List<Category> fetched = buildCategoriesFromDb(context, type, sortOrder);
                            if (fetched != null && !fetched.isEmpty()) {
                                sRamCache.put(key, fetched);
                                writeToDisk(context, type, sortOrder, fetched);
                            }
                        } catch (Exception e) {
                            // A failure for one type is logged and the loop continues with the
                            // next type.
                            Log.w(TAG, "Failed preloading mode " + type, e);
                        }
                    }
                }
            }

            Log.i(TAG, "Preloaded all categories in " + (System.currentTimeMillis() - t) + "ms");
        });
    }

    /**
     * Quickly clears the in-memory RAM cache only.
     */
    public static void clearRamOnly() {
        // Disk files stay, so the next getCategories refills RAM from disk.
        sRamCache.clear();
    }

    /**
     * Clears the RAM cache and schedules a background job that rebuilds
     * all category lists from the database and stores them in RAM and on disk.
     */
    public static void invalidate(Context context) {
        // RAM is cleared immediately, but the old disk files remain until the rebuild rewrites
        // them, so getCategories can still return disk content before the rebuild finishes.
        sRamCache.clear();
        // Screens compare against this counter to detect lists built before this call.
        sGeneration++;
        // With no context only RAM is cleared and the counter bumped; nothing is rebuilt.
        if (context == null) return;

        sDiskExecutor.execute(() -> {
            long t = System.currentTimeMillis();
            String sortOrder = context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE)
                    .getString("sort_order", "server");

            String[] types = new String[]{"live", "vod", "series", "favorites", "catchup", "sport"};
            for (String type : types) {
                String key = getCacheKey(context, type, sortOrder);
                try {
                    // Every type is rebuilt unconditionally, overwriting what preloadAll or
                    // putCategories stored.
                    List<Category> fetched = buildCategoriesFromDb(context, type, sortOrder);
                    // An empty rebuild result leaves the RAM key absent and the previous disk file
                    // in place.
                    if (fetched != null && !fetched.isEmpty()) {
                        sRamCache.put(key, fetched);
                        writeToDisk(context, type, sortOrder, fetched);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed refreshing mode " + type, e);
                }
            }
            Log.i(TAG, "Refreshed and persisted all categories in " + (System.currentTimeMillis() - t) + "ms");
        });
    }

    /**
     * Clears both RAM and disk cache for all category types.
     */
    public static void clearDiskCache(Context context) {
        // RAM is cleared synchronously; file deletion happens later on the disk thread, after any
        // queued writes.
        sRamCache.clear();
        if (context == null) return;
        sDiskExecutor.execute(() -> {
            try {
                File filesDir = context.getFilesDir();
                if (filesDir == null || !filesDir.exists()) return;
                // All cache files are matched regardless of language, sort order or mode, while
                // ".json.tmp" files are not.
                File[] cacheFiles = filesDir.listFiles((dir, name) ->
                        name.startsWith("cat_cache_") && name.endsWith(".json"));
                if (cacheFiles != null) {
                    for (File f : cacheFiles) {
                        f.delete();
                    }
                }
            } catch (Exception e) {
                // Ignore
            }
        });
    }

    // ── DB construction helpers ─────────────────────────────────────────

    /**
     * Builds the category list for the given type from the database,
     * including the synthetic entries (favorites, recent, all, ...).
     */
    public static List<Category> buildCategoriesFromDb(Context context, String type, String sortOrder) {
        // Each call runs fresh database queries; nothing here reads or fills the cache.
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        List<Category> list = new ArrayList<>();

        // Fetch the main category counts in one batch
        int[] counts = dbHelper.getBatchCounts();
        int countFav = counts[0];
        int countLive = counts[1];
        int countRecent = counts[2];
        int countMovies = counts[3];
        int countSeries = counts[4];

        // Without a context the labels fall back to fixed strings instead of localized resources.
        String favName   = context != null ? context.getString(R.string.cat_favorites) : "Favorieten";
        String recentName = context != null ? context.getString(R.string.cat_recent) : "Onlangs bekeken";
        String contName  = context != null ? context.getString(R.string.cat_continue_watching) : "Verder kijken";
        String allLiveTV = context != null ? context.getString(R.string.cat_all_channels) : "Alle zenders";
        String allMovies = context != null ? context.getString(R.string.cat_all_movies) : "Alle films";
        String allSeries = context != null ? context.getString(R.string.cat_all_series) : "Alle series";
        String allItems  = context != null ? context.getString(R.string.all_items) : "Alle items";

        // Build default category structures
        if ("favorites".equals(type)) {
            // Favorites holds a single synthetic entry and no database categories.
            list.add(new Category("FAV", favName, countFav, "live"));
        } else if ("live".equals(type)) {
            // Live order is FAV, RECENT, one CUSTOM_<id> per custom group, ALL, then the database
            // categories.
            list.add(new Category("FAV", favName, countFav, "live"));
            list.add(new Category("RECENT", recentName, countRecent, "live"));

            // Custom groups
            List<CustomGroup> customGroups = dbHelper.getCustomGroups();
            if (customGroups != null) {
                for (CustomGroup group : customGroups) {
                    // Each group's count comes from loading its channel list, one query per group.
                    List<Channel> channels = dbHelper.getChannelsForGroup(group.getId());
                    int count = channels != null ? channels.size() : 0;
                    list.add(new Category("CUSTOM_" + group.getId(), group.getName(), count, "live"));
                }
            }

            list.add(new Category("ALL", allLiveTV, countLive, type));
            list.addAll(dbHelper.getCategories(type, sortOrder));
        } else if ("vod".equals(type)) {
            int countContinue = dbHelper.getContinueWatchingMoviesCount();
            // The CONTINUE entry only appears when at least one movie is in progress.
            if (countContinue > 0) {
                list.add(new Category("CONTINUE", contName, countContinue, type));
            }

            String recName = context != null ? context.getString(R.string.cat_recommended) : "Aanbevelingen";
            int countRecommended = dbHelper.getRecommendedMoviesCount();
            if (countRecommended <= 0) {
                // Example: no recommendations and 120 movies give 120, capped to 50 below; with 0
                // movies the count becomes 1.
                countRecommended = Math.max(1, countMovies); // Fallback when no recommendations are counted
            }
            list.add(new Category("RECOMMENDED", recName, Math.min(50, countRecommended), type));
            list.add(new Category("ALL", allMovies, countMovies, type));
            list.addAll(dbHelper.getCategories(type, sortOrder));
        } else if ("catchup".equals(type)) {
            // Catchup uses its own channel count and category query instead of the batch counts.
            int allCatchupCount = dbHelper.getCatchupChannelCount();
            list.add(new Category("ALL", allLiveTV, allCatchupCount, "catchup"));
            list.addAll(dbHelper.getCatchupCategories(sortOrder));
        } else if ("sport".equals(type)) {
            String sAll = context != null ? context.getString(R.string.cat_sport_all_today) : "All Matches Today";
            String sLive = context != null ? context.getString(R.string.cat_sport_live_scores) : "Live Scores";
            String sFin = context != null ? context.getString(R.string.cat_sport_finished_today) : "Finished Matches";
            String sUp = context != null ? context.getString(R.string.cat_sport_upcoming) : "Upcoming Matches";

            // Sport counts are queried individually
            int liveCount = dbHelper.getSportLiveScoresCount();
            int finCount = dbHelper.getSportFinishedCount();
            int upCount = dbHelper.getSportUpcomingCount();
            int allCount = dbHelper.getSportAllTodayCount();

            list.add(new Category("SPORT_ALL_TODAY", sAll, allCount, "sport"));
            list.add(new Category("SPORT_LIVE_SCORES", sLive, liveCount, "sport"));
            list.add(new Category("SPORT_FINISHED_TODAY", sFin, finCount, "sport"));
            list.add(new Category("SPORT_UPCOMING", sUp, upCount, "sport"));
        } else if ("series".equals(type)) {
            int countContinue = dbHelper.getContinueWatchingSeriesCount();
            if (countContinue > 0) {
                list.add(new Category("CONTINUE", contName, countContinue, type));
            }

            String recName = context != null ? context.getString(R.string.cat_recommended) : "Aanbevelingen";
            int countRecommended = dbHelper.getRecommendedSeriesCount();
            if (countRecommended <= 0) {
                countRecommended = Math.max(1, countSeries); // Fallback when no recommendations are counted
            }
            list.add(new Category("RECOMMENDED", recName, Math.min(50, countRecommended), type));
            list.add(new Category("ALL", allSeries, countSeries, type));
            list.addAll(dbHelper.getCategories(type, sortOrder));
        } else {
            // Unrecognised types get an ALL entry with count 0 followed by the database
            // categories.
            list.add(new Category("ALL", allItems, 0, type));
            list.addAll(dbHelper.getCategories(type, sortOrder));
        }

        // Kids Mode Filter: drop locked and sensitive categories
        if (ProfileManager.isKidsMode(context)) {
            Iterator<Category> it = list.iterator();
            while (it.hasNext()) {
                Category c = it.next();
                if (c.isLocked() || DatabaseHelper.isSensitiveName(c.getName())) {
                    it.remove();
                }
            }
        }

        // Simple Dutch Mode Filter
        if (CategoryFormatter.isSimpleModeEnabled(context)) {
            Iterator<Category> it = list.iterator();
            while (it.hasNext()) {
                Category c = it.next();
                if (!CategoryFormatter.isDutchOrMainCategory(c, context)) {
                    it.remove();
                }
            }
        }

        return list;
    }

    // ── Disk cache helpers ──────────────────────────────────────────────

    private static List<Category> readFromDisk(Context context, String type, String sortOrder) {
        File cacheFile = getDiskCacheFile(context, type, sortOrder);
        boolean isLegacy = false;

        // A missing or zero-length exact file triggers the legacy search.
        if (!cacheFile.exists() || cacheFile.length() == 0) {
            cacheFile = findLegacyDiskCacheFile(context, type, sortOrder);
            isLegacy = true;
            if (cacheFile == null || !cacheFile.exists() || cacheFile.length() <= 0) return null;
        }

        try (FileInputStream fis = new FileInputStream(cacheFile);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(fis, StandardCharsets.UTF_8))) {

            StringBuilder jsonBuilder = new StringBuilder();
            String line;
            // Lines are joined without separators, which suits the single-line JSON that
            // writeToDisk produces.
            while ((line = reader.readLine()) != null) {
                jsonBuilder.append(line);
            }

            JSONArray array = new JSONArray(jsonBuilder.toString());
            List<Category> list = new ArrayList<>(array.length());

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // Missing "id" or "name" makes getString throw, so the whole file is treated as
                // corrupt; a missing type falls back to the requested type.
                list.add(new Category(
                        obj.getString("id"),
                        obj.getString("name"),
                        obj.optInt("count", 0),
                        obj.optString("type", type),
                        obj.optInt("order", 0),
                        obj.optBoolean("hidden", false),
                        obj.optBoolean("locked", false)
                ));
            }

            // Rewrite a legacy file under the current key
            if (isLegacy && !list.isEmpty()) {
                List<Category> finalCategories = new ArrayList<>(list);
                sDiskExecutor.execute(() -> writeToDisk(context, type, sortOrder, finalCategories));
            }

            return list;
        } catch (Exception e) {
            Log.w(TAG, "Error reading category disk cache for " + type, e);
            try { cacheFile.delete(); } catch (Exception ex) { /* Ignore */ }
            return null;
        }
    }

    /**
     * Every call in this class runs on the single disk thread, so writes never overlap.
     */
    private static void writeToDisk(Context context, String type, String sortOrder, List<Category> categories) {
        if (categories == null || categories.isEmpty()) return;

        File cacheFile = getDiskCacheFile(context, type, sortOrder);
        // The temp file sits next to the target with a ".tmp" suffix so readers and the legacy
        // search skip it.
        File tmpFile = new File(cacheFile.getAbsolutePath() + ".tmp");

        try {
            JSONArray array = new JSONArray();
            for (Category c : categories) {
                JSONObject obj = new JSONObject();
                obj.put("id", c.getId());
                obj.put("name", c.getName());
                obj.put("count", c.getChannelCount());
                obj.put("type", c.getType());
                obj.put("order", c.getOrderIndex());
                obj.put("hidden", c.isHidden());
                obj.put("locked", c.isLocked());
                array.put(obj);
            }

            // Write to a temp file first, then replace the cache file
            try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
                fos.write(array.toString().getBytes(StandardCharsets.UTF_8));
                fos.flush();
            }

            // The old file is deleted before the rename, so a read between the two steps finds no
            // exact file and uses the legacy search.
            if (tmpFile.exists()) {
                if (cacheFile.exists()) cacheFile.delete();
                tmpFile.renameTo(cacheFile);
            }
        } catch (Exception e) {
            // On failure only the temp file is removed; the existing cache file stays untouched.
            Log.w(TAG, "Error writing category disk cache for " + type, e);
            try { tmpFile.delete(); } catch (Exception ex) { /* Ignore */ }
        }
    }
}
