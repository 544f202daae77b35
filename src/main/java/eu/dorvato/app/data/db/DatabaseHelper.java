package eu.dorvato.app.data.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import eu.dorvato.app.DorvaToApp;
import eu.dorvato.app.data.cache.CategoryCache;
import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.data.model.EpgProgram;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Database Helper for IPTV Application
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "dorvato.db";
    private static final int DB_VERSION = 23;
    private static DatabaseHelper instance;
    private final Context mContext;

    // In-memory EPG map cache
    private static final long EPG_CACHE_TTL_MS = 5 * 60 * 1000L;
    private volatile Map<Integer, EpgProgram> memoryEpgMapCache = null;
    private volatile long memoryEpgMapCacheTime = 0;

    // Cached batch counts and their lifetime
    private static final long BATCH_COUNTS_TTL_MS = 10 * 60 * 1000L;
    private static volatile int[] sCachedBatchCounts = null;
    private static volatile long sCachedBatchCountsTime = 0L;

    // ── Category filter caches ────────────────────────────────────────────────

    /** Hidden category IDs per content type. */
    private static final Map<String, Set<String>> sHiddenCatsCache = new ConcurrentHashMap<>();
    /** Sensitive category IDs per content type. */
    private static final Map<String, Set<String>> sSensitiveCatsCache = new ConcurrentHashMap<>();
    /** Per-channel is_locked cache. */
    private static final Map<Integer, Boolean> sChannelLockCache = new ConcurrentHashMap<>();
    /** Per-category is_locked cache. */
    private static final Map<String, Boolean> sCategoryLockCache = new ConcurrentHashMap<>();
    /** Category name cache (id -> name). */
    private static final Map<String, String> sCategoryNameCache = new ConcurrentHashMap<>();
    /** Preloaded IDs of locked channels and categories. */
    private static final Set<Integer> sLockedChannelIds = ConcurrentHashMap.newKeySet();
    private static final Set<String> sLockedCategoryIds = ConcurrentHashMap.newKeySet();
    /** Whether the locked channel/category IDs have been preloaded. */
    private static volatile boolean sLocksPreloaded = false;
    /** Clear the hidden/sensitive category filter caches. */
    public static void clearCategoryFilterCaches() {
        // Clears only the hidden and sensitive sets. Lock and name caches need
        // invalidateLockCaches().
        sHiddenCatsCache.clear();
        sSensitiveCatsCache.clear();
    }
    /** Clear the parental-lock caches so they are rebuilt on next access. */
    public static void invalidateLockCaches() {
        // Also clears the name cache, so names cached as "" are looked up again. Resetting the
        // flag lets preloadParentalLocks() run again.
        sChannelLockCache.clear();
        sCategoryLockCache.clear();
        sCategoryNameCache.clear();
        sLockedChannelIds.clear();
        sLockedCategoryIds.clear();
        sLocksPreloaded = false;
    }

    /**
     * Preload the IDs of locked channels and categories into memory.
     */
    public synchronized void preloadParentalLocks() {
        // The flag is set only after both queries succeed. After an exception it stays false and
        // the next call retries. Any ids already added stay in the sets.
        if (sLocksPreloaded) return;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT id FROM channels WHERE is_locked = 1", null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        sLockedChannelIds.add(cursor.getInt(0));
                    }
                    // The first cursor is closed before the variable is reused. The finally block
                    // then only has to cover the second cursor or one left open by an exception.
                    cursor.close();
                }
                cursor = db.rawQuery("SELECT id, name FROM categories WHERE is_locked = 1", null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String catId = cursor.getString(0);
                        if (catId != null) sLockedCategoryIds.add(catId);
                    }
                    cursor.close();
                }
            } finally {
                // Guards against closing twice, because both cursors may already be closed on the
                // normal path.
                if (cursor != null && !cursor.isClosed()) cursor.close();
            }
            sLocksPreloaded = true;
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Fills the name and lock caches for every category, keyed by id alone. A category counts as
     * locked if is_locked = 1 or isSensitiveName() matches its name, so locks can appear here that
     * preloadParentalLocks() did not load.
     */
    public void warmUpCategoryNames() {
        try {
            preloadParentalLocks();
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT id, name, is_locked FROM categories", null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String catId = cursor.getString(0);
                        String catName = cursor.getString(1);
                        // A NULL is_locked is read as unlocked (0).
                        int dbLock = (cursor.getColumnCount() > 2 && !cursor.isNull(2)) ? cursor.getInt(2) : 0;
                        // Rows with a null id or null name are skipped entirely, including their
                        // lock state.
                        if (catId != null && catName != null) {
                            sCategoryNameCache.put(catId, catName);
                            boolean isLocked = (dbLock == 1) || isSensitiveName(catName);
                            sCategoryLockCache.put(catId, isLocked);
                            if (isLocked) {
                                sLockedCategoryIds.add(catId);
                            }
                        }
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /** Resolve the category name using the RAM cache or database. */
    public String getCategoryName(String catId) {
        // Virtual list ids (ALL, FAV, RECENT, CONTINUE, RECOMMENDED) and null or empty ids have no
        // category row; they resolve to "" without touching any cache.
        if (catId == null || catId.isEmpty() || "ALL".equalsIgnoreCase(catId)
                || "FAV".equalsIgnoreCase(catId)
                || "RECENT".equalsIgnoreCase(catId)
                || "CONTINUE".equalsIgnoreCase(catId)
                || "RECOMMENDED".equalsIgnoreCase(catId)) {
            return "";
        }
        String cached = sCategoryNameCache.get(catId);
        if (cached != null) return cached;

        // Fill the in-memory map from CategoryCache before falling back to the database.
        try {
            if (mContext != null) {
                String[] types = {"live", "vod", "series"};
                for (String type : types) {
                    // Loads every type into the shared map, not just the one being looked up. A
                    // null name is stored as "", so it counts as a hit later. Ids are stored
                    // without their type, so an id shared by two types keeps the name put last.
                    List<Category> cats = CategoryCache.getCategories(mContext, type, "server");
                    if (cats != null) {
                        for (Category c : cats) {
                            if (c.getId() != null) {
                                String name = c.getName() != null ? c.getName() : "";
                                sCategoryNameCache.put(c.getId(), name);
                            }
                        }
                    }
                }
                // check cache map again
                String cachedAfter = sCategoryNameCache.get(catId);
                if (cachedAfter != null) return cachedAfter;
            }
        } catch (Exception e) {
            // Ignore
        }

        // On the main thread, return empty instead of querying the database.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            sCategoryNameCache.put(catId, "");
            return "";
        }

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // No type filter is applied. If the id exists under several types, LIMIT 1 returns one
            // of them.
            cursor = db.rawQuery("SELECT name FROM categories WHERE id = ? LIMIT 1", new String[]{catId});
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null) {
                    sCategoryNameCache.put(catId, name);
                    return name;
                }
            }
        } catch (Exception e) {
            // Ignore
        } finally {
            if (cursor != null) cursor.close();
        }
        // Ids that are missing or fail to load are cached as "", so repeated lookups do not hit
        // the database again.
        sCategoryNameCache.put(catId, "");
        return "";
    }
    /**
     * The instance is rebuilt only when it is null or has no context. The context is chosen in
     * this order: the application context, then the given context, then DorvaToApp. If all three
     * are null and no instance exists yet, this returns null.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null || instance.mContext == null) {
            Context appContext = context != null ? context.getApplicationContext() : null;
            if (appContext == null && context != null) appContext = context;
            if (appContext == null) appContext = DorvaToApp.getInstance();
            if (appContext != null) {
                instance = new DatabaseHelper(appContext);
            }
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.mContext = context;
        // WAL lets readers on other threads run while a write transaction is open. onConfigure
        // enables it again on each connection.
        setWriteAheadLoggingEnabled(true); // enable concurrent reads while writing
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        try {
            return super.getWritableDatabase();
        } catch (android.database.sqlite.SQLiteException e) {
            // Any SQLiteException on open or upgrade deletes the whole database file, so every
            // table (channels, EPG, recordings, favourites, groups) starts empty again. The
            // "has_channels" flag and the last channel id are reset, and CategoryCache is
            // invalidated, so nothing still points at rows that are gone.
            android.util.Log.e("DatabaseHelper", "Database open/upgrade failure detected, performing auto-recovery: " + e.getMessage(), e);
            try {
                close();
                if (mContext != null) {
                    mContext.deleteDatabase(DB_NAME);
                    // Reset shared preferences
                    try {
                        mContext.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE).edit()
                                .putBoolean("has_channels", false)
                                .remove("last_active_channel_id")
                                .apply();
                        eu.dorvato.app.data.cache.CategoryCache.invalidate(mContext);
                    } catch (Exception ignore) {}
                }
                // Only one retry is made. If the fresh file also fails to open, the error goes to
                // the caller.
                return super.getWritableDatabase();
            } catch (Throwable t) {
                android.util.Log.e("DatabaseHelper", "Fatal failure after database auto-recovery: " + t.getMessage(), t);
                throw t;
            }
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        try {
            return super.getReadableDatabase();
        } catch (android.database.sqlite.SQLiteException e) {
            // A failed read-only open goes through getWritableDatabase, so a read can also trigger
            // the delete-and-recreate recovery.
            return getWritableDatabase();
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Performance pragmas
        try {
            db.enableWriteAheadLogging();
            // With WAL, NORMAL skips an fsync on each commit. After a power loss the last commits
            // can be rolled back, but the file stays consistent.
            db.execSQL("PRAGMA synchronous = NORMAL;");
            db.execSQL("PRAGMA temp_store = MEMORY;");
            // A negative cache_size is in KiB, so -16000 means 16000 KiB, about 16 MB per
            // connection.
            db.execSQL("PRAGMA cache_size = -16000;"); // about 16MB page cache
        } catch (Exception ignore) {}
    }

    public void createTablesIfNotExist(SQLiteDatabase db) {
        // One try block wraps every statement. If one statement throws, all the tables after it
        // are silently not created.
        try {
        // Category ids are unique only together with their type, so the same id can exist for
        // live, vod and series.
        db.execSQL("CREATE TABLE IF NOT EXISTS categories (id TEXT, name TEXT, type TEXT, count INTEGER, order_index INTEGER DEFAULT 0, is_hidden INTEGER DEFAULT 0, is_locked INTEGER DEFAULT 0, playlist_id TEXT DEFAULT '', PRIMARY KEY(id, type))");
        db.execSQL("CREATE TABLE IF NOT EXISTS playlists (id TEXT PRIMARY KEY, name TEXT, type TEXT, host TEXT, username TEXT, password TEXT, m3u_url TEXT, is_active INTEGER DEFAULT 0, created_at INTEGER, status TEXT DEFAULT 'Active', exp_date INTEGER DEFAULT 0, max_connections TEXT DEFAULT '', active_connections TEXT DEFAULT '', message TEXT DEFAULT '')");
        db.execSQL("CREATE TABLE IF NOT EXISTS channels (id INTEGER PRIMARY KEY, num INTEGER, name TEXT, logo TEXT, url TEXT, category_id TEXT, epg_id TEXT, is_favorite INTEGER, order_index INTEGER DEFAULT 0, is_hidden INTEGER DEFAULT 0, tv_archive INTEGER DEFAULT 0, tv_archive_duration INTEGER DEFAULT 0, epg_time_offset INTEGER DEFAULT 0, custom_epg_id TEXT DEFAULT '', is_locked INTEGER DEFAULT 0, playlist_id TEXT DEFAULT '')");
        db.execSQL("CREATE TABLE IF NOT EXISTS epg_sources (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT, is_active INTEGER DEFAULT 1, last_updated INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS movies (id INTEGER PRIMARY KEY, name TEXT, logo TEXT, url TEXT, category_id TEXT, extension TEXT, rating TEXT, year TEXT, plot TEXT DEFAULT '', cast TEXT DEFAULT '', director TEXT DEFAULT '', order_index INTEGER DEFAULT 0, is_hidden INTEGER DEFAULT 0, playlist_id TEXT DEFAULT '')");
        db.execSQL("CREATE TABLE IF NOT EXISTS series (id INTEGER PRIMARY KEY, name TEXT, logo TEXT, category_id TEXT, rating TEXT, plot TEXT, order_index INTEGER DEFAULT 0, is_hidden INTEGER DEFAULT 0, playlist_id TEXT DEFAULT '')");
        db.execSQL("CREATE TABLE IF NOT EXISTS series_episodes (id TEXT PRIMARY KEY, series_id INTEGER, season_num INTEGER, episode_num INTEGER, title TEXT, stream_url TEXT, logo TEXT, container_ext TEXT DEFAULT 'mp4', order_index INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS epg (id TEXT PRIMARY KEY, stream_id INTEGER, title TEXT, start_time TEXT, end_time TEXT, description TEXT, start_ms INTEGER DEFAULT 0, end_ms INTEGER DEFAULT 0, updated_at INTEGER DEFAULT 0, source TEXT DEFAULT 'xtream')");
        db.execSQL("CREATE TABLE IF NOT EXISTS recent_channels (channel_id INTEGER PRIMARY KEY, watched_at INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS epg_reminders (id TEXT PRIMARY KEY, stream_id INTEGER, channel_name TEXT, channel_url TEXT, channel_num INTEGER, program_title TEXT, start_ms INTEGER, reminder_ms INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS profile_favorites (profile_id TEXT, channel_id INTEGER, PRIMARY KEY(profile_id, channel_id))");
        // Recordings
        db.execSQL("CREATE TABLE IF NOT EXISTS recordings (id TEXT PRIMARY KEY, stream_id INTEGER, channel_name TEXT, channel_url TEXT, channel_logo TEXT, program_title TEXT, program_desc TEXT, start_ms INTEGER, end_ms INTEGER, file_path TEXT, file_size INTEGER DEFAULT 0, duration_ms INTEGER DEFAULT 0, status TEXT, created_at INTEGER)");
        // Custom groups
        db.execSQL("CREATE TABLE IF NOT EXISTS custom_groups (id TEXT PRIMARY KEY, name TEXT, order_index INTEGER DEFAULT 0, created_at INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS custom_group_channels (group_id TEXT, channel_id INTEGER, order_index INTEGER DEFAULT 0, PRIMARY KEY(group_id, channel_id))");
        } catch (Exception ignore) {}
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTablesIfNotExist(db);
        createIndexes(db);
    }

    // Database indexes
    private void createIndexes(SQLiteDatabase db) {
        // As with table creation, a failing statement silently skips every index after it.
        try {
            // Recent channels
            db.execSQL("CREATE TABLE IF NOT EXISTS recent_channels (channel_id INTEGER PRIMARY KEY, watched_at INTEGER)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_recent_watched ON recent_channels(watched_at DESC)");
            // Movies - browsing indexes
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_cat_hidden_order ON movies(category_id, is_hidden, order_index)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_hidden_order ON movies(is_hidden, order_index)");
            // Movies - by id descending
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_cat_hidden_id ON movies(category_id, is_hidden, id DESC)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_hidden_id ON movies(is_hidden, id DESC)");
            // Movies - by name (COLLATE NOCASE)
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_cat_hidden_name ON movies(category_id, is_hidden, name COLLATE NOCASE)");
            // Movies - by year / rating
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_cat_hidden_year ON movies(category_id, is_hidden, year DESC)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_cat_hidden_rating ON movies(category_id, is_hidden, rating DESC)");
            // Series
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_cat_hidden_order ON series(category_id, is_hidden, order_index)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_hidden_order ON series(is_hidden, order_index)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_cat_hidden_id ON series(category_id, is_hidden, id DESC)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_hidden_id ON series(is_hidden, id DESC)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_cat_hidden_name ON series(category_id, is_hidden, name COLLATE NOCASE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_cat_hidden_rating ON series(category_id, is_hidden, rating DESC)");
            // Channels — browsing + filtering
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_channels_cat_hidden_order ON channels(category_id, is_hidden, order_index)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_channels_cat_hidden_order_num ON channels(category_id, is_hidden, order_index, num)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_channels_hidden_order ON channels(is_hidden, order_index)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_channels_hidden_order_num ON channels(is_hidden, order_index, num)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_channels_fav_order ON channels(is_favorite, is_hidden, order_index)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_channels_fav ON channels(is_favorite, is_hidden)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_channels_num ON channels(num)");
            // Categories
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_categories_type ON categories(type, is_hidden, order_index)");
            // Archive channels
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_channels_archive ON channels(is_hidden, tv_archive, tv_archive_duration, category_id)");
            // EPG — composite indexes
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_stream_time ON epg(stream_id, start_ms, end_ms)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_stream_start ON epg(stream_id, start_ms)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_window ON epg(start_ms, end_ms)");
            // Range queries on end_ms
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_end ON epg(end_ms)");
            // Ordering by end_ms, start_ms
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_end_start ON epg(end_ms, start_ms)");
            // Lookups by stream_id within a time window
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_stream_window ON epg(stream_id, end_ms, start_ms)");
            // Covers end_ms, start_ms, stream_id and source
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_fast_now ON epg(end_ms, start_ms, stream_id, source)");
            // EPG filter by source
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_stream_source ON epg(stream_id, source)");
            // EPG REMINDERS
            db.execSQL("CREATE TABLE IF NOT EXISTS epg_reminders (id TEXT PRIMARY KEY, stream_id INTEGER, channel_name TEXT, channel_url TEXT, channel_num INTEGER, program_title TEXT, start_ms INTEGER, reminder_ms INTEGER)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_reminders_start ON epg_reminders(start_ms)");

            // Additional library optimizations
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_name ON movies(name COLLATE NOCASE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_year ON movies(year)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_hidden_year ON movies(is_hidden, year)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_name ON series(name COLLATE NOCASE)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_channels_name ON channels(name COLLATE NOCASE)");

            // Recordings table
            db.execSQL("CREATE TABLE IF NOT EXISTS recordings (id TEXT PRIMARY KEY, stream_id INTEGER, channel_name TEXT, channel_url TEXT, channel_logo TEXT, program_title TEXT, program_desc TEXT, start_ms INTEGER, end_ms INTEGER, file_path TEXT, file_size INTEGER DEFAULT 0, duration_ms INTEGER DEFAULT 0, status TEXT, created_at INTEGER)");
            // Supports looking up recordings by status, ordered by start time.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_recordings_status ON recordings(status, start_ms)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_recordings_created ON recordings(created_at DESC)");

            // Custom groups
            db.execSQL("CREATE TABLE IF NOT EXISTS custom_groups (id TEXT PRIMARY KEY, name TEXT, order_index INTEGER DEFAULT 0, created_at INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS custom_group_channels (group_id TEXT, channel_id INTEGER, order_index INTEGER DEFAULT 0, PRIMARY KEY(group_id, channel_id))");
            // Supports listing a group's channels in order. idx_cgc_channel handles the reverse
            // lookup from a channel to its groups.
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_cgc_group ON custom_group_channels(group_id, order_index)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_cgc_channel ON custom_group_channels(channel_id)");
            // Series episodes by series, season and episode
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_se_series_id ON series_episodes(series_id, season_num, episode_num)");
        } catch (Exception ignore) {}
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

}
