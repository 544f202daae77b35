package eu.dorvato.app.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Looper;
import android.util.Log;

import eu.dorvato.app.DorvaToApp;
import eu.dorvato.app.data.cache.CategoryCache;
import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.CustomGroup;
import eu.dorvato.app.data.model.EpgProgram;
import eu.dorvato.app.data.model.EpgSearchResult;
import eu.dorvato.app.data.model.EpgSlot;
import eu.dorvato.app.data.model.EpgSource;
import eu.dorvato.app.data.model.Movie;
import eu.dorvato.app.data.model.PortalConfig;
import eu.dorvato.app.data.model.Recording;
import eu.dorvato.app.data.model.Series;
import eu.dorvato.app.data.model.SeriesEpisode;
import eu.dorvato.app.data.profile.ProfileManager;
import eu.dorvato.app.data.sport.SportScoreHelper;
import eu.dorvato.app.data.util.CredentialCryptoHelper;
import eu.dorvato.app.data.util.SmartSearchEngine;
import eu.dorvato.app.ui.util.CategoryFormatter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Database Helper for IPTV Application
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "dorvato.db";
    private static final int DB_VERSION = 23;
    private static DatabaseHelper instance;
    /**
     * May be null: CONTINUE lists then come back empty and batch counts are not persisted.
     */
    private final Context mContext;

    // In-memory EPG map cache
    private static final long EPG_CACHE_TTL_MS = 5 * 60 * 1000L;
    /**
     * volatile makes a cleared cache visible to other threads. The map and its time are two
     * separate writes, not one atomic update.
     */
    private volatile Map<Integer, EpgProgram> memoryEpgMapCache = null;
    private volatile long memoryEpgMapCacheTime = 0;

    // Cached batch counts and their lifetime
    private static final long BATCH_COUNTS_TTL_MS = 10 * 60 * 1000L;
    /**
     * Null means the counts must be recomputed. Bulk clears instead store five zeros with the
     * current time, matching the cached_batch_* preference keys they write.
     */
    private static volatile int[] sCachedBatchCounts = null;
    /**
     * Set to the time of the last updateBatchCounts call; 0 until the first call.
     */
    private static volatile long sCachedBatchCountsTime = 0;

    // ── Category filter caches ────────────────────────────────────────────────

    /** Hidden category IDs per content type. */
    private static final Map<String, Set<String>> sHiddenCatsCache = new ConcurrentHashMap<>();
    /** Sensitive category IDs per content type. */
    private static final Map<String, Set<String>> sSensitiveCatsCache = new ConcurrentHashMap<>();
    /** Per-channel is_locked cache. */
    private static final Map<Integer, Boolean> sChannelLockCache = new ConcurrentHashMap<>();
    /** Per-category is_locked cache. */
    private static final Map<String, Boolean> sCategoryLockCache = new ConcurrentHashMap<>();
    // Category id -> name cache, filled while reading categories.
    private static final Map<String, String> sCategoryNameCache = new ConcurrentHashMap<>();
    /** Preloaded IDs of locked channels and categories. */
    private static final Set<Integer> sLockedChannelIds = ConcurrentHashMap.newKeySet();
    private static final Set<String> sLockedCategoryIds = ConcurrentHashMap.newKeySet();
    /**
     * Volatile so that a thread sees the flag set by whichever thread ran the preload. While it is
     * false, isChannelParentalLocked triggers a preload.
     */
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
            // A locked or full database goes to the caller; any other SQLiteException on open or
            // upgrade deletes the whole database file, so every
            // table (channels, EPG, recordings, favourites, groups) starts empty again. The
            // "has_channels" flag and the last channel id are reset, and CategoryCache is
            // invalidated, so nothing still points at rows that are gone.
            if (e instanceof android.database.sqlite.SQLiteDatabaseLockedException
                    || e instanceof android.database.sqlite.SQLiteFullException) throw e;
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

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Add columns if missing
        if (oldVersion < 3) {
            try { db.execSQL("ALTER TABLE categories ADD COLUMN order_index INTEGER DEFAULT 0"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE categories ADD COLUMN is_hidden INTEGER DEFAULT 0"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE channels ADD COLUMN order_index INTEGER DEFAULT 0"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE channels ADD COLUMN is_hidden INTEGER DEFAULT 0"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE movies ADD COLUMN order_index INTEGER DEFAULT 0"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE movies ADD COLUMN is_hidden INTEGER DEFAULT 0"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE series ADD COLUMN order_index INTEGER DEFAULT 0"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE series ADD COLUMN is_hidden INTEGER DEFAULT 0"); } catch (Exception ignored) {}
        }
        if (oldVersion < 4) {
            // Several versions call createIndexes again, so it must be safe to run more than once.
            createIndexes(db);
        }
        // V5: recently watched channels table
        if (oldVersion < 5) {
            try {
                // The table and its index share one try, so if the CREATE TABLE fails the index is
                // skipped too.
                db.execSQL("CREATE TABLE IF NOT EXISTS recent_channels"
                        + " (channel_id INTEGER PRIMARY KEY, watched_at INTEGER)");
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_recent_watched ON recent_channels(watched_at DESC)");
            } catch (Exception ignored) {}
        }
        if (oldVersion < 6) {
            // Catchup TV columns
            try { db.execSQL("ALTER TABLE channels ADD COLUMN tv_archive INTEGER DEFAULT 0"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE channels ADD COLUMN tv_archive_duration INTEGER DEFAULT 0"); } catch (Exception ignored) {}
        }
        
        if (oldVersion < 7) {
            // Add numeric time columns for EPG filtering
            try { db.execSQL("ALTER TABLE epg ADD COLUMN start_ms INTEGER DEFAULT 0"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE epg ADD COLUMN end_ms INTEGER DEFAULT 0"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE epg ADD COLUMN updated_at INTEGER DEFAULT 0"); } catch (Exception ignored) {}
            
            // Add index for fast time filtering
            try { db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_stream_time ON epg(stream_id, start_ms, end_ms)"); } catch (Exception ignored) {}
            try { db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_stream_start ON epg(stream_id, start_ms)"); } catch (Exception ignored) {}
        }
        
        if (oldVersion < 8) {
            // Add table for Program Reminders
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS epg_reminders (" +
                    "id TEXT PRIMARY KEY, " +
                    "stream_id INTEGER, " +
                    "channel_name TEXT, " +
                    "channel_url TEXT, " +
                    "channel_num INTEGER, " +
                    "program_title TEXT, " +
                    "start_ms INTEGER, " +
                    "reminder_ms INTEGER)");
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_reminders_start ON epg_reminders(start_ms)");
            } catch (Exception ignored) {}
        }
        if (oldVersion < 9) {
            // EPG Offset per channel
            try { db.execSQL("ALTER TABLE channels ADD COLUMN epg_time_offset INTEGER DEFAULT 0"); } catch (Exception ignored) {}
            
            // Custom EPG ID per channel
            try { db.execSQL("ALTER TABLE channels ADD COLUMN custom_epg_id TEXT DEFAULT ''"); } catch (Exception ignored) {}
            
            // EPG sources list
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS epg_sources (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "name TEXT, " +
                    "url TEXT, " +
                    "is_active INTEGER DEFAULT 1, " +
                    "last_updated INTEGER DEFAULT 0)");
            } catch (Exception ignored) {}
        }
        if (oldVersion < 10) {
            // Category locks
            try { db.execSQL("ALTER TABLE categories ADD COLUMN is_locked INTEGER DEFAULT 0"); } catch (Exception ignored) {}

            // Multiple playlists management
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS playlists (" +
                    "id TEXT PRIMARY KEY, " +
                    "name TEXT, " +
                    "type TEXT, " +
                    "host TEXT, " +
                    "username TEXT, " +
                    "password TEXT, " +
                    "m3u_url TEXT, " +
                    "is_active INTEGER DEFAULT 0, " +
                    "created_at INTEGER)");
            } catch (Exception ignored) {}
        }
        if (oldVersion < 11) {
            // V11: additional indexes.
            createIndexes(db);
            try { db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_window ON epg(start_ms, end_ms)"); } catch (Exception ignored) {}
            try { db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_end ON epg(end_ms)"); } catch (Exception ignored) {}
            try { db.execSQL("CREATE INDEX IF NOT EXISTS idx_channels_num ON channels(num)"); } catch (Exception ignored) {}
            try { db.execSQL("CREATE INDEX IF NOT EXISTS idx_channels_fav ON channels(is_favorite, is_hidden)"); } catch (Exception ignored) {}
        }
        if (oldVersion < 12) {
            // V12: Optimized indexing for hidden and ordered VOD/Series queries
            createIndexes(db);
            
            // Movies: Composite indexes for fast listing and ordering
            try { db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_cat_hidden_order ON movies(category_id, is_hidden, order_index)"); } catch (Exception ignored) {}
            try { db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_hidden_order ON movies(is_hidden, order_index)"); } catch (Exception ignored) {}
            
            // Series: Composite indexes for fast listing and ordering
            try { db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_cat_hidden_order ON series(category_id, is_hidden, order_index)"); } catch (Exception ignored) {}
            try { db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_hidden_order ON series(is_hidden, order_index)"); } catch (Exception ignored) {}
            
            // Name-based indexing with NOCASE for faster searching and sorting
            try { db.execSQL("CREATE INDEX IF NOT EXISTS idx_movies_name ON movies(name COLLATE NOCASE)"); } catch (Exception ignored) {}
            try { db.execSQL("CREATE INDEX IF NOT EXISTS idx_series_name ON series(name COLLATE NOCASE)"); } catch (Exception ignored) {}
        }
        if (oldVersion < 13) {
            // V13: one-time clean-up of stored channel names.
            sanitizeAllChannelNames(db);
        }
        if (oldVersion < 14) {
            createIndexes(db);
            try { db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_end_start ON epg(end_ms, start_ms)"); } catch (Exception ignored) {}
            try { db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_stream_window ON epg(stream_id, end_ms, start_ms)"); } catch (Exception ignored) {}
        }
        if (oldVersion < 15) {
            try { db.execSQL("ALTER TABLE epg ADD COLUMN source TEXT DEFAULT 'xtream'"); } catch (Exception ignored) {}
            try { db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_stream_source ON epg(stream_id, source)"); } catch (Exception ignored) {}
        }
        if (oldVersion < 16) {
            try {
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_fast_now ON epg"
                        + "(end_ms, start_ms, stream_id, source)");
            } catch (Exception ignored) {}
        }
        if (oldVersion < 17) {
            try { db.execSQL("CREATE INDEX IF NOT EXISTS idx_channels_cat_hidden_order_num ON channels"
                    + "(category_id, is_hidden, order_index, num)"); } catch (Exception ignored) {}
            try { db.execSQL("CREATE INDEX IF NOT EXISTS idx_channels_hidden_order_num ON channels"
                    + "(is_hidden, order_index, num)"); } catch (Exception ignored) {}
        }

        if (oldVersion < 18) {
            // Recordings and custom groups
            try {
                db.execSQL("CREATE TABLE IF NOT EXISTS recordings (" +
                    "id TEXT PRIMARY KEY, " +
                    "stream_id INTEGER, " +
                    "channel_name TEXT, " +
                    "channel_url TEXT, " +
                    "channel_logo TEXT, " +
                    "program_title TEXT, " +
                    "program_desc TEXT, " +
                    "start_ms INTEGER, " +
                    "end_ms INTEGER, " +
                    "file_path TEXT, " +
                    "file_size INTEGER DEFAULT 0, " +
                    "duration_ms INTEGER DEFAULT 0, " +
                    "status TEXT, " +
                    "created_at INTEGER)");
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_recordings_status ON recordings(status, start_ms)");
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_recordings_created ON recordings(created_at DESC)");
                db.execSQL("CREATE TABLE IF NOT EXISTS custom_groups (" +
                    "id TEXT PRIMARY KEY, " +
                    "name TEXT, " +
                    "order_index INTEGER DEFAULT 0, " +
                    "created_at INTEGER)");
                db.execSQL("CREATE TABLE IF NOT EXISTS custom_group_channels (" +
                    "group_id TEXT, " +
                    "channel_id INTEGER, " +
                    "order_index INTEGER DEFAULT 0, " +
                    "PRIMARY KEY(group_id, channel_id))");
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_cgc_group ON custom_group_channels(group_id, order_index)");
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_cgc_channel ON custom_group_channels(channel_id)");
            } catch (Exception ignored) {}
        }

        if (oldVersion < 19) {
            try { db.execSQL("ALTER TABLE playlists ADD COLUMN status TEXT DEFAULT 'Active'"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE playlists ADD COLUMN exp_date INTEGER DEFAULT 0"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE playlists ADD COLUMN max_connections TEXT DEFAULT ''"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE playlists ADD COLUMN active_connections TEXT DEFAULT ''"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE playlists ADD COLUMN message TEXT DEFAULT ''"); } catch (Exception ignored) {}
        }

        if (oldVersion < 20) {
            cleanupLegacyDemoData(db);
        }

        // V21: make sure all tables and indexes exist, then drop legacy demo data
        if (oldVersion < 21) {
            // Tables are created before createIndexes, because an index on a missing table would
            // fail.
            createTablesIfNotExist(db);
            createIndexes(db);
            cleanupLegacyDemoData(db);
        }
        // V22: re-create missing tables/indexes and add newer columns.
        if (oldVersion < 22) {
            // The ALTERs below run after createTablesIfNotExist, so the playlists, channels and
            // movies tables exist when the columns are added.
            createTablesIfNotExist(db);
            createIndexes(db);
            // ALTER ... ADD COLUMN is idempotent through ignored duplicate errors.
            try { db.execSQL("ALTER TABLE playlists ADD COLUMN status TEXT DEFAULT 'Active'"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE playlists ADD COLUMN exp_date INTEGER DEFAULT 0"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE playlists ADD COLUMN max_connections TEXT DEFAULT ''"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE playlists ADD COLUMN active_connections TEXT DEFAULT ''"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE playlists ADD COLUMN message TEXT DEFAULT ''"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE channels ADD COLUMN is_locked INTEGER DEFAULT 0"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE movies ADD COLUMN plot TEXT DEFAULT ''"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE movies ADD COLUMN cast TEXT DEFAULT ''"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE movies ADD COLUMN director TEXT DEFAULT ''"); } catch (Exception ignored) {}
        }

        // V23: playlist_id columns on categories and content.
        if (oldVersion < 23) {
            // Rows that already exist receive an empty playlist_id.
            try { db.execSQL("ALTER TABLE categories ADD COLUMN playlist_id TEXT DEFAULT ''"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE channels ADD COLUMN playlist_id TEXT DEFAULT ''"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE movies ADD COLUMN playlist_id TEXT DEFAULT ''"); } catch (Exception ignored) {}
            try { db.execSQL("ALTER TABLE series ADD COLUMN playlist_id TEXT DEFAULT ''"); } catch (Exception ignored) {}
        }
    }
    
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Keep existing data; only make sure the schema is intact.
        try {
            createTablesIfNotExist(db);
            createIndexes(db);
        } catch (Exception ignored) {}
    }

    /**
     * Opens the writable database, which can itself trigger onCreate or onUpgrade.
     */
    public void sanitizeAllChannelNames() { sanitizeAllChannelNames(getWritableDatabase()); }

    public void sanitizeAllChannelNames(SQLiteDatabase db) {
        if (db == null) return;
        // Candidate rows; Channel.cleanName decides which names actually change.
        Cursor cursor = null;
        try {
            // This query only selects candidates. Rows are written only when Channel.cleanName
            // actually returns a different string.
            cursor = db.rawQuery(
                "SELECT id, name FROM channels"
                + " WHERE name LIKE '%#%'"
                + " OR name LIKE '%*%'"
                + " OR name LIKE '%_%'"
                + " OR name LIKE '%-%'"
                + " OR name LIKE '%=%'"
                + " OR name LIKE '%~%'"
                + " OR name LIKE '%|%'",
                null);
            if (cursor == null) return;
            // The statement is compiled once and reused for every row. clearBindings stops values
            // from the previous row leaking into the next.
            try (SQLiteStatement stmt = db.compileStatement(
                    "UPDATE channels SET name = ? WHERE id = ?")) {
                // All updates commit together. Any exception, including one from a null cleaned
                // name, skips setTransactionSuccessful, so the whole pass rolls back and is
                // silently ignored.
                db.beginTransactionNonExclusive();
                try {
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(0);
                        String original = cursor.getString(1);
                        String cleaned = Channel.cleanName(original);
                        // Rows whose names are already clean are not rewritten.
                        if (!cleaned.equals(original)) {
                            stmt.clearBindings();
                            stmt.bindString(1, cleaned);
                            stmt.bindLong(2, id);
                            stmt.execute();
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (Exception ignored) {
        } finally {
            // The cursor is closed here after the statement's try-with-resources has already
            // closed the statement.
            if (cursor != null) cursor.close();
        }
    }

    public void clearAll() {
        // Each delete runs on its own without a shared transaction. playlists, epg_reminders,
        // recordings, custom groups and epg_sources are kept.
        SQLiteDatabase db = getWritableDatabase();
        db.delete("channels", null, null);
        db.delete("categories", null, null);
        db.delete("movies", null, null);
        db.delete("series", null, null);
        db.delete("series_episodes", null, null);
        db.delete("epg", null, null);
        db.delete("recent_channels", null, null);

        // Drop cached batch counts.
        sCachedBatchCounts = null;
        sCachedBatchCountsTime = 0L;

        // Invalidate the EPG cache and the on-disk category cache.
        invalidateEpgCache();
        // mContext may be null, and then the on-disk category cache is left in place.
        if (mContext != null) {
            try { CategoryCache.clearDiskCache(mContext); } catch (Exception ignored) {}
        }
    }
    
    // Category operations
    public void insertCategory(Category category) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", category.getId());
        values.put("name", category.getName());
        values.put("type", category.getType());
        values.put("count", category.getChannelCount());
        values.put("order_index", category.getOrderIndex());
        values.put("is_hidden", category.isHidden() ? 1 : 0);
        values.put("is_locked", category.isLocked() ? 1 : 0);
        // CONFLICT_REPLACE overwrites the whole row, including is_hidden and is_locked, with the
        // values on this Category. Unlike the batch insert, stored flags are not preserved.
        db.insertWithOnConflict("categories", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    
    public void insertCategoriesBatch(List<Category> categories) {
        if (categories == null || categories.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();

        // Keeps existing hidden/locked flags of a category with the same id and type.
        String sql = "INSERT OR REPLACE INTO categories"
                + " (id, name, type, count, order_index, is_hidden, is_locked)"
                + " VALUES (?, ?, ?, ?, ?, COALESCE((SELECT is_hidden"
                + " FROM categories WHERE id = ? AND type = ?), 0), "
                + "COALESCE((SELECT is_locked FROM categories WHERE id = ? AND type = ?), 0))";
        try {
            try (SQLiteStatement stmt = db.compileStatement(sql)) {
                // The subselects read the old flags before REPLACE deletes the row. If the batch
                // throws, the transaction is never marked successful, so none of its rows are
                // kept.
                db.beginTransactionNonExclusive();
                try {
                    for (Category c : categories) {
                        // Entries that are null or have a null id are skipped instead of aborting
                        // the batch.
                        if (c == null || c.getId() == null) continue;
                        String id = c.getId();
                        // A null type is stored as "live". That same value is bound to the
                        // subselects, so the flag lookup matches what is written.
                        String type = c.getType() != null ? c.getType() : "live";
                        stmt.clearBindings();
                        // Parameters 6 to 9 repeat id and type for the two subselects, so their
                        // order must follow the placeholders in the SQL.
                        stmt.bindString(1, id);
                        stmt.bindString(2, c.getName() != null ? c.getName() : "");
                        stmt.bindString(3, type);
                        stmt.bindLong(4, c.getChannelCount());
                        stmt.bindLong(5, c.getOrderIndex());
                        stmt.bindString(6, id);
                        stmt.bindString(7, type);
                        stmt.bindString(8, id);
                        stmt.bindString(9, type);
                        stmt.execute();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (Exception e) {
            // The error is only printed, so callers cannot tell that the batch was discarded.
            e.printStackTrace();
        }
    }

    /**
     * Sync a batch of categories of one type in one transaction.
     * Keeps the existing is_hidden / is_locked flags and removes categories
     * of this type that are no longer in the batch.
     */
    public void syncCategoriesBatch(List<Category> categories, String type) {
        // A null list or type returns without opening the database.
        if (categories == null || type == null) return;
        SQLiteDatabase db = getWritableDatabase();
        // INSERT OR REPLACE deletes the old row before inserting, so the COALESCE subqueries read
        // the existing is_hidden / is_locked flags first and write them back; a category that is
        // new to this type gets 0 for both. Binds 6 to 9 repeat the id and type for those
        // subqueries.
        try (SQLiteStatement stmt = db.compileStatement(
                "INSERT OR REPLACE INTO categories" +
                " (id, name, type, count, order_index, is_hidden, is_locked)" +
                " VALUES (?, ?, ?, ?, ?," +
                " COALESCE((SELECT is_hidden FROM categories WHERE id = ? AND type = ?), 0)," +
                " COALESCE((SELECT is_locked FROM categories WHERE id = ? AND type = ?), 0))")) {
            db.beginTransactionNonExclusive();
            try {
                // Track which category IDs arrived in this sync batch
                Set<String> seenCategoryIds = new HashSet<>();

                for (Category cat : categories) {
                    // Null entries and null ids are skipped and not added to the seen set, so
                    // existing rows with such ids count as stale.
                    if (cat == null || cat.getId() == null) continue;
                    String catId = cat.getId();
                    seenCategoryIds.add(catId);
                    stmt.clearBindings();
                    stmt.bindString(1, catId);
                    stmt.bindString(2, cat.getName() != null ? cat.getName() : "");
                    stmt.bindString(3, type);
                    stmt.bindLong(4, cat.getChannelCount());
                    stmt.bindLong(5, cat.getOrderIndex());
                    stmt.bindString(6, catId);
                    stmt.bindString(7, type);
                    stmt.bindString(8, catId);
                    stmt.bindString(9, type);
                    stmt.execute();
                }

                // Delete categories no longer in the batch
                // Skip special IDs (ALL, FAV, RECENT, CUSTOM_)
                if (!seenCategoryIds.isEmpty()) {
                    // Get all category IDs of this type, excluding special ones
                    List<String> toDelete = new ArrayList<>();
                    // This only runs when the batch held at least one usable id, so an empty
                    // batch, or one whose ids are all null, never wipes a type. ALL, FAV, RECENT
                    // and CUSTOM_ ids are never selected, so they are never deleted.
                    Cursor staleCursor = db.rawQuery(
                            "SELECT id FROM categories" +
                            " WHERE type = ? AND id NOT LIKE 'CUSTOM_%' AND id NOT IN ('ALL', 'FAV', 'RECENT')",
                            new String[]{type});
                    if (staleCursor != null) {
                        try {
                            while (staleCursor.moveToNext()) {
                                String existingId = staleCursor.getString(0);
                                if (!seenCategoryIds.contains(existingId)) {
                                    toDelete.add(existingId);
                                }
                            }
                        } finally { staleCursor.close(); }
                    }
                    // Stale ids are collected first and deleted only after the cursor is closed,
                    // instead of deleting rows while the query over them is still open.
                    for (String staleId : toDelete) {
                        db.delete("categories", "id = ? AND type = ?", new String[]{staleId, type});
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                // If any insert or delete throws, setTransactionSuccessful is skipped and the
                // whole batch rolls back, so the table is never left half synced.
                db.endTransaction();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Recompute the count of visible items per category for the given type
     * (all types when type is null).
     */
    public void updateCategoryCounts(String type) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            // The updates run in one transaction, so when type is null, live, vod and series
            // counts commit together.
            db.beginTransactionNonExclusive();
            try {
                // Scalar subquery per category
                if ("live".equals(type) || type == null) {
                    // COUNT(*) gives 0 for a category with no channels, so empty categories get 0
                    // rather than NULL. Hidden channels are not counted.
                    db.execSQL(
                        "UPDATE categories SET count = " +
                        "(SELECT COUNT(*) FROM channels" +
                        " WHERE channels.category_id = categories.id" +
                        " AND channels.is_hidden = 0)" +
                        " WHERE type = 'live'");
                }
                if ("vod".equals(type) || type == null) {
                    db.execSQL(
                        "UPDATE categories SET count = " +
                        "(SELECT COUNT(*) FROM movies" +
                        " WHERE movies.category_id = categories.id" +
                        " AND movies.is_hidden = 0)" +
                        " WHERE type = 'vod'");
                }
                if ("series".equals(type) || type == null) {
                    db.execSQL(
                        "UPDATE categories SET count = " +
                        "(SELECT COUNT(*) FROM series" +
                        " WHERE series.category_id = categories.id" +
                        " AND series.is_hidden = 0)" +
                        " WHERE type = 'series'");
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) { e.printStackTrace(); }
        // Invalidate batch category counts cache
        sCachedBatchCounts = null;
        // Both cache fields are reset even when the update threw or type matched none of the
        // three, so the next read recomputes.
        sCachedBatchCountsTime = 0;
    }

    public List<Category> getCategories(String type, String sortMode) {
        List<Category> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Any sortMode other than "alpha", including null, sorts by order_index. Only these two
        // fixed strings are put into the SQL text.
        String orderBy = "alpha".equalsIgnoreCase(sortMode) ? "name COLLATE NOCASE ASC" : "order_index ASC";

        Cursor cursor = null;
        try {
            if ("live".equals(type)) {
                // Ids starting with "demo" and names containing "demo" in any ASCII case are never
                // listed. Hidden categories are also left out.
                cursor = db.rawQuery("SELECT id, name, count, type, order_index, is_hidden, is_locked FROM categories WHERE type = 'live' AND is_hidden = 0 AND id NOT LIKE 'demo%' AND name NOT LIKE '%demo%' ORDER BY " + orderBy, null);
            } else if ("vod".equals(type) || "movie".equals(type)) {
                // "vod" and "movie" both return rows of either type.
                cursor = db.rawQuery("SELECT id, name, count, type, order_index, is_hidden, is_locked FROM categories WHERE (type = 'vod' OR type = 'movie') AND is_hidden = 0 AND id NOT LIKE 'demo%' AND name NOT LIKE '%demo%' ORDER BY " + orderBy, null);
            } else if ("series".equals(type)) {
                cursor = db.rawQuery("SELECT id, name, count, type, order_index, is_hidden, is_locked FROM categories WHERE type = 'series' AND is_hidden = 0 AND id NOT LIKE 'demo%' AND name NOT LIKE '%demo%' ORDER BY " + orderBy, null);
            } else {
                // Any other type is passed as a bound parameter rather than put into the SQL text.
                cursor = db.rawQuery("SELECT id, name, count, type, order_index, is_hidden, is_locked FROM categories WHERE type = ? AND is_hidden = 0 AND id NOT LIKE 'demo%' AND name NOT LIKE '%demo%' ORDER BY " + orderBy, new String[]{type});
            }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String catId = cursor.getString(0);
                String catName = cursor.getString(1);
                // Rows with a null id or name are still returned but not cached. Entries are
                // overwritten, never removed here.
                if (catId != null && catName != null) sCategoryNameCache.put(catId, catName);
                list.add(new Category(catId, catName, cursor.getInt(2), cursor.getString(3), cursor.getInt(4), cursor.getInt(5) == 1, cursor.getInt(6) == 1));
            }
        }
        } catch (Exception e) { e.printStackTrace(); }
        finally { if (cursor != null) cursor.close(); }
        return list;
    }

    // ── CATCHUP CATEGORIES ──────────────────────────────────────────────────────

    /**
     * Returns categories that have at least 1 visible channel.
     * When any channel has tv_archive > 0, only such channels are counted.
     */
    public List<Category> getCatchupCategories(String sortMode) {
        List<Category> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return list;

        String orderBy = "alpha".equalsIgnoreCase(sortMode) ? "cat.name COLLATE NOCASE ASC" : "cat.order_index ASC";

        // Tolerant filter: include all non-hidden channels if no tv_archive flag is set
        boolean hasArchiveFlag = false;
        // A single visible channel with tv_archive > 0 switches the whole query to archive
        // channels only. If no channel has the flag, or the probe throws, every visible channel
        // counts.
        try (Cursor fc = db.rawQuery("SELECT 1 FROM channels WHERE is_hidden = 0 AND tv_archive > 0 LIMIT 1", null)) {
            if (fc != null && fc.moveToFirst()) hasArchiveFlag = true;
        } catch (Exception ignored) {}
        String archiveFilter = hasArchiveFlag ? " AND ch.tv_archive > 0 " : " ";
        // The INNER JOIN drops categories without channels. The count column is the number of
        // matching channels, not categories.count, and the type is always returned as "catchup".
        String sql = "SELECT cat.id, cat.name, " +
                "COUNT(ch.id) AS ch_count, " +
                "cat.type, cat.order_index, cat.is_hidden, cat.is_locked " +
                "FROM categories cat " +
                "INNER JOIN channels ch ON cat.id = ch.category_id " +
                "WHERE cat.is_hidden = 0 AND ch.is_hidden = 0" + archiveFilter +
                "AND (cat.type = 'live' OR cat.type = 'catchup' OR cat.type IS NULL) " +
                "GROUP BY cat.id " +
                "HAVING ch_count > 0 " +
                "ORDER BY " + orderBy;

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(new Category(cursor.getString(0), cursor.getString(1), cursor.getInt(2), "catchup", cursor.getInt(4), cursor.getInt(5) == 1, cursor.getInt(6) == 1));
            }
            cursor.close();
        }

        return list;
    }

    /**
     * Count visible catchup channels (only archive channels when any has the flag).
     */
    public int getCatchupChannelCount() {
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return 0;
        // Tolerant filter: if no channel has tv_archive yet, count all channels.
        boolean hasArchiveFlag = false;
        try (Cursor fc = db.rawQuery("SELECT 1 FROM channels WHERE is_hidden = 0 AND tv_archive > 0 LIMIT 1", null)) {
            if (fc != null && fc.moveToFirst()) hasArchiveFlag = true;
        } catch (Exception ignored) {}
        String archiveFilter = hasArchiveFlag ? " AND ch.tv_archive > 0 " : " ";
        String sql = "SELECT COUNT(ch.id) " +
                "FROM channels ch " +
                "INNER JOIN categories cat ON ch.category_id = cat.id " +
                "WHERE ch.is_hidden = 0" + archiveFilter +
                "AND (cat.is_hidden = 0 OR cat.is_hidden IS NULL) " +
                "AND (cat.type = 'live' OR cat.type = 'catchup' OR cat.type IS NULL)";
        int count = 0;
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    /**
     * Returns catchup channels for a category, or for all categories when
     * categoryId is null or "ALL".
     */
    public List<Channel> getCatchupChannels(String categoryId, String sortMode) {
        List<Channel> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return list;

        // Tolerant filter: prefer archive channels but show all channels if flag not set
        boolean hasArchiveFlag = false;
        try (Cursor fc = db.rawQuery("SELECT 1 FROM channels WHERE is_hidden = 0 AND tv_archive > 0 LIMIT 1", null)) {
            if (fc != null && fc.moveToFirst()) hasArchiveFlag = true;
        } catch (Exception ignored) {}
        String orderBy;
        // When archive channels exist they sort ahead of the others, then by name or order_index.
        String sortPrefix = hasArchiveFlag ? "(CASE WHEN tv_archive > 0 THEN 0 ELSE 1 END), " : "";
        if ("alpha".equalsIgnoreCase(sortMode)) {
            orderBy = sortPrefix + "name COLLATE NOCASE ASC";
        } else {
            orderBy = sortPrefix + "order_index ASC";
        }
        String archiveFilter = hasArchiveFlag ? " AND tv_archive > 0 " : " ";

        String sql;
        Cursor cursor;
        // A null categoryId or "ALL" in any case returns channels from every category.
        if (categoryId != null && !"ALL".equalsIgnoreCase(categoryId)) {
            sql = "SELECT id, num, name, logo, url, category_id, epg_id, is_favorite, order_index, is_hidden, tv_archive, tv_archive_duration, epg_time_offset, custom_epg_id FROM channels WHERE category_id = ? AND is_hidden = 0" + archiveFilter + "ORDER BY " + orderBy;
            cursor = db.rawQuery(sql, new String[]{categoryId});
        } else {
            sql = "SELECT id, num, name, logo, url, category_id, epg_id, is_favorite, order_index, is_hidden, tv_archive, tv_archive_duration, epg_time_offset, custom_epg_id FROM channels WHERE is_hidden = 0" + archiveFilter + "ORDER BY " + orderBy;
            cursor = db.rawQuery(sql, null);
        }

        if (cursor != null) {
            // Kids mode is read once per call. Only in kids mode are channels with sensitive names
            // or a parental lock skipped.
            boolean kidsMode = ProfileManager.isKidsMode(mContext);
            while (cursor.moveToNext()) {
                String name = cursor.getString(2);
                if (kidsMode && (isSensitiveName(name) || isChannelParentalLocked(cursor.getInt(0), cursor.getString(5), name))) continue;
                list.add(new Channel(cursor.getInt(0), cursor.getInt(1), name, cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getInt(7) == 1, cursor.getInt(8), cursor.getInt(9) == 1, cursor.getInt(10), cursor.getInt(11), cursor.getInt(12), cursor.getString(13)));
            }
            cursor.close();
        }
        return list;
    }

    // ── SPORT MODE ─────────────────────────────────────────────────────────────

    /** SQL WHERE clause for SPORT categories only (using category name) */
    public static String getSportCategoryWhereClause(String catAlias) {
        // The alias is put into the SQL text as written, so only a fixed table alias may be
        // passed. Null or empty leaves the columns unqualified.
        String c = (catAlias == null || catAlias.isEmpty()) ? "" : catAlias + ".";

        // POSITIVE filter: only show sport categories
        String match =
            c + "name LIKE '%sport%' OR " + c + "name LIKE '%sports%' OR " +
            c + "name LIKE '%voetbal%' OR " + c + "name LIKE '%football%' OR " +
            c + "name LIKE '%soccer%' OR " + c + "name LIKE '%racing%' OR " +
            c + "name LIKE '%f1%' OR " + c + "name LIKE '%formula%' OR " +
            c + "name LIKE '%formule%' OR " + c + "name LIKE '%motogp%' OR " +
            c + "name LIKE '%espn%' OR " +
            c + "name LIKE '%ziggo%' OR " +
            c + "name LIKE '%viaplay%' OR " +
            c + "name LIKE '%dazn%' OR " +
            c + "name LIKE '%eurosport%' OR " +
            c + "name LIKE '%sky sp%' OR " +
            c + "name LIKE '%bein%' OR " +
            c + "name LIKE '%tnt sp%' OR " + c + "name LIKE '%supersport%' OR " +
            c + "name LIKE '%ufc%' OR " + c + "name LIKE '%boxing%' OR " +
            c + "name LIKE '%tennis%' OR " + c + "name LIKE '%darts%' OR " +
            c + "name LIKE '%nba%'";

        // NEGATIVE filter: exclude non-sport categories
        String exclude =
            c + "name NOT LIKE '%film%' AND " + c + "name NOT LIKE '%serie%' AND " +
            c + "name NOT LIKE '%movie%' AND " + c + "name NOT LIKE '%info%' AND " +
            c + "name NOT LIKE '%nieuws%' AND " + c + "name NOT LIKE '%news%' AND " +
            c + "name NOT LIKE '%kids%' AND " + c + "name NOT LIKE '%kinderen%' AND " +
            c + "name NOT LIKE '%xxx%' AND " + c + "name NOT LIKE '%adult%' AND " +
            c + "name NOT LIKE '%18+%'";

        // The OR list must stay in parentheses; without them AND binds tighter and the exclusions
        // would apply only to the last keyword. SQLite LIKE ignores ASCII case, so "Sport Films"
        // matches 'sport' but is dropped by 'film', and "KIDS SPORT" is dropped by 'kids'.
        return "(" + match + ") AND " + exclude;
    }

    /** SQL WHERE clause for Sport mode, matching channel names and category names */
    public static String getSportWhereClause(String chAlias, String catAlias) {
        String ch = (chAlias == null || chAlias.isEmpty()) ? "" : chAlias + ".";
        String cat = (catAlias == null || catAlias.isEmpty()) ? "" : catAlias + ".";

        // Keywords in the channel name, plus a few in the category name.
        String nameFilter =
            // ── Generiek sport ────────────────────────────────────────────────
            ch + "name LIKE '%sport%' OR " + ch + "name LIKE '%sports%' OR " +
            // ── Grote zenders/platforms ───────────────────────────────────────
            ch + "name LIKE '%espn%' OR " +
            ch + "name LIKE '%ziggo%' OR " +
            ch + "name LIKE '%viaplay%' OR " +
            ch + "name LIKE '%dazn%' OR " +
            ch + "name LIKE '%eurosport%' OR " +
            ch + "name LIKE '%sky sp%' OR " +
            ch + "name LIKE '%bein%' OR " +
            // ── Formule 1 ────────────────────────────────────────────────────
            ch + "name LIKE '%f1%' OR " +
            ch + "name LIKE '%formula%' OR " +
            ch + "name LIKE '%motogp%' OR " +
            // ── Voetbal ───────────────────────────────────────────────────────
            ch + "name LIKE '%premier%' OR " +
            ch + "name LIKE '%eredivisie%' OR " +
            ch + "name LIKE '%champions%' OR " +
            // ── Overig sport ──────────────────────────────────────────────────
            ch + "name LIKE '%tnt sp%' OR " +
            ch + "name LIKE '%supersport%' OR " +
            ch + "name LIKE '%voetbal%' OR " +
            ch + "name LIKE '%football%' OR " +
            ch + "name LIKE '%boxing%' OR " +
            ch + "name LIKE '%ufc%' OR " +
            ch + "name LIKE '%racing%' OR " +
            ch + "name LIKE '%darts%' OR " +
            ch + "name LIKE '%tennis%' OR " +
            ch + "name LIKE '%nba%' OR " +
            // ── Categorienaam (extra vangnet) ────────────────────────────────
            cat + "name LIKE '%sport%' OR " + cat + "name LIKE '%sports%' OR " +
            cat + "name LIKE '%voetbal%' OR " +
            cat + "name LIKE '%football%' OR " +
            cat + "name LIKE '%racing%'"
            ;

        // The whole OR list is wrapped in parentheses so callers can join it with AND. The
        // category-name terms need a query that joins the categories table under catAlias.
        return "(" + nameFilter + ")";
    }

    /** Returns sport categories that contain at least one visible channel */
    public List<Category> getSportCategories(String sortMode) {
        List<Category> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        String orderBy = "alpha".equalsIgnoreCase(sortMode) ? "cat.name COLLATE NOCASE ASC" : "cat.order_index ASC";
        // Categories are picked only by category name, while getSportChannelCount also matches
        // channel names, so the two totals can differ. The type is always returned as "sport".
        String sql = "SELECT cat.id, cat.name, COUNT(ch.id) AS ch_count, " +
                "cat.type, cat.order_index, cat.is_hidden, cat.is_locked " +
                "FROM categories cat INNER JOIN channels ch ON cat.id = ch.category_id " +
                "WHERE cat.is_hidden = 0 AND ch.is_hidden = 0 " +
                "AND cat.type = 'live' " +
                "AND " + getSportCategoryWhereClause("cat") + " " +
                "GROUP BY cat.id " +
                "HAVING ch_count > 0 " +
                "ORDER BY " + orderBy;
        Cursor c = db.rawQuery(sql, null);
        if (c != null) {
            while (c.moveToNext()) {
                list.add(new Category(c.getString(0), c.getString(1), c.getInt(2), "sport", c.getInt(4), c.getInt(5) == 1, c.getInt(6) == 1));
            }
            c.close();
        }
        return list;
    }

    /** Total count of visible sport channels */
    public int getSportChannelCount() {
        // The LEFT JOIN keeps channels whose category row is missing; those can still match on the
        // channel name. Category hidden state is not checked here.
        String sql = "SELECT COUNT(ch.id) FROM channels ch " +
                "LEFT JOIN categories cat ON ch.category_id = cat.id " +
                "WHERE ch.is_hidden = 0 AND " + getSportWhereClause("ch", "cat");
        int count = 0;
        Cursor c = getReadableDatabase().rawQuery(sql, null);
        if (c != null) {
            if (c.moveToFirst()) count = c.getInt(0);
            c.close();
        }
        return count;
    }

    /** Live score count, from SportScoreHelper. */
    public int getSportLiveScoresCount() {
        // This passes the value through from SportScoreHelper; the database is not queried.
        return SportScoreHelper.getLiveScoreCount();
    }

    /** Finished match count, from SportScoreHelper. */
    public int getSportFinishedCount() {
        return SportScoreHelper.getFinishedCount();
    }

    /** Upcoming match count, from SportScoreHelper. */
    public int getSportUpcomingCount() {
        return SportScoreHelper.getUpcomingCount();
    }

    /** All of today's count, from SportScoreHelper. */
    public int getSportAllTodayCount() {
        return SportScoreHelper.getAllTodayCount();
    }

    // ── END SPORT MODE ─────────────────────────────────────────────────────────

    /**
     * Column indexes must match the SELECT lists below: 14 columns in fixed order, and the flags
     * are true only when stored as 1.
     */
    private Channel cursorToChannel(Cursor cursor) {
        if (cursor == null) return null;
        return new Channel(
            cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
            cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getInt(7) == 1,
            cursor.getInt(8), cursor.getInt(9) == 1, cursor.getInt(10), cursor.getInt(11),
            cursor.getInt(12), cursor.getString(13)
        );
    }

    public List<Channel> getRawSportChannels() {
        List<Channel> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return list;
        
        String whereClause = getSportWhereClause("ch", "cat");
        String sql = "SELECT ch.id, ch.num, ch.name, ch.logo, ch.url, ch.category_id, ch.epg_id, ch.is_favorite, " +
                     "ch.order_index, ch.is_hidden, ch.tv_archive, ch.tv_archive_duration, ch.epg_time_offset, ch.custom_epg_id " +
                     "FROM channels ch " +
                     "LEFT JOIN categories cat ON ch.category_id = cat.id AND cat.type = 'live' " +
                     "WHERE ch.is_hidden = 0 AND " + whereClause + " " +
                     "ORDER BY (CASE " +
                     "WHEN LOWER(ch.name) LIKE '%ziggo%' OR LOWER(ch.name) LIKE '%espn%' OR LOWER(ch.name) LIKE '%viaplay%' THEN 0 " +
                     "WHEN LOWER(cat.name) LIKE '%nl%' OR LOWER(cat.name) LIKE '%dutch%' OR LOWER(cat.name) LIKE '%nederland%' THEN 1 " +
                     "ELSE 2 END), ch.order_index ASC LIMIT 2000";
        try (Cursor c = db.rawQuery(sql, null)) {
            if (c != null) { while (c.moveToNext()) list.add(cursorToChannel(c)); }
        } catch (Exception e) { }
        return list;
    }

    public Channel findBestSportChannel(String matchKeywords, String homeTeam, String awayTeam, String leagueName) {
        return findBestSportChannel(matchKeywords, homeTeam, awayTeam, leagueName, null);
    }

    public List<Channel> getSportFallbackChannels() {
        List<Channel> list = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return list;

        String[] searches = new String[] {
            "%ziggo%sport%select%", "%espn%1%", "%viaplay%", "%sky%sport%main%", 
            "%sky%sport%premier%", "%tnt%sport%1%", "%dazn%1%", "%bein%sport%1%",
            "%canal%+%foot%", "%supersport%premier%"
        };

        for (String search : searches) {
            try (Cursor c = db.rawQuery("SELECT ch.id, ch.num, ch.name, ch.logo, ch.url, ch.category_id, ch.epg_id, ch.is_favorite, " +
                    "ch.order_index, ch.is_hidden, ch.tv_archive, ch.tv_archive_duration, ch.epg_time_offset, ch.custom_epg_id " +
                    "FROM channels ch " +
                    "WHERE ch.is_hidden = 0 AND LOWER(ch.name) LIKE ? " +
                    "ORDER BY (CASE WHEN LOWER(ch.name) LIKE '%fhd%' OR LOWER(ch.name) LIKE '%1080%' THEN 0 ELSE 1 END), ch.order_index ASC LIMIT 1", new String[]{search})) {
                
                if (c != null && c.moveToFirst()) {
                    Channel ch = cursorToChannel(c);
                    // The set drops a channel already matched by an earlier pattern.
                    if (seen.add(ch.getId())) list.add(ch);
                }
            } catch (Throwable e) { }
        }

        // The broad search runs only when no specific pattern matched, and adds at most 6
        // channels.
        if (list.isEmpty()) {
            try (Cursor c = db.rawQuery("SELECT ch.id, ch.num, ch.name, ch.logo, ch.url, ch.category_id, ch.epg_id, ch.is_favorite, " +
                    "ch.order_index, ch.is_hidden, ch.tv_archive, ch.tv_archive_duration, ch.epg_time_offset, ch.custom_epg_id " +
                    "FROM channels ch " +
                    "WHERE ch.is_hidden = 0 AND (LOWER(ch.name) LIKE '%sport%' OR LOWER(ch.name) LIKE '%ziggo%' OR LOWER(ch.name) LIKE '%espn%') " +
                    "ORDER BY ch.order_index ASC LIMIT 6", null)) {
                if (c != null) {
                    while (c.moveToNext()) {
                        Channel ch = cursorToChannel(c);
                        if (seen.add(ch.getId())) list.add(ch);
                    }
                }
            } catch (Throwable e) { }
        }
        return list;
    }

    // --- PRIVATE HELPERS ---

    private static String extractCoreTeamKeyword(String s) {
        if (s == null) return "";
        String c = s.trim().toLowerCase(Locale.ROOT).replaceAll("['\u2019\u2018.-]", " ");
        // Only the first matching prefix is stripped, so longer forms like "olympique de " must
        // stay ahead of "olympique ".
        String[] pre = {"1. fc ", "1. fsv ", "fsv ", "vfb ", "vfl ", "tsg ", "bsc ", "sv ", "sc ", "spvgg ", "fc ", "cf ", "afc ", "ac ", "as ", "ss ", "us ", "ud ", "cd ", "sd ", "ca ", "rcd ", "rc ", "aj ", "ogc ", "losc ", "fk ", "sk ", "gnk ", "kaa ", "krc ", "bk ", "olympique de ", "olympique ", "athletic club ", "atletico de ", "atletico ", "sporting de ", "real club ", "real "};
        for (String p : pre) { if (c.startsWith(p)) { c = c.substring(p.length()).trim(); break; } }
        String[] suf = {" fc", " cf", " afc", " sc", " sv", " fsv", " bsc", " fk", " sk", " rotterdam", " amsterdam", " eindhoven", " alkmaar", " de madrid"};
        // At most one suffix is removed. For example, "Ajax Amsterdam" becomes "ajax".
        for (String sf : suf) { if (c.endsWith(sf)) { c = c.substring(0, c.length() - sf.length()).trim(); break; } }

        // Try word by word for meaningful words
        if (c.contains(" ")) {
            String[] words = c.split("\\s+");
            for (String w : words) {
                // Returns the first word of four or more letters that is not a generic word. For
                // example, "Manchester United" gives "manchester".
                if (w.length() >= 4 && !w.equals("club") && !w.equals("city") && !w.equals("town") && !w.equals("united")) return w;
            }
        }
        // A single word, or a name with no qualifying word, is returned whole. Null input gives
        // "".
        return c.trim();
    }

    /**
     * Builds a ranked list of visible channels for a match from several searches run in a fixed
     * order. Earlier searches keep their places, and a channel found again later is skipped. The
     * result is never null and is empty when no database is available. The four team searches
     * alone can return up to 15 channels.
     */
    public List<eu.dorvato.app.data.model.Channel> findSportChannelsForMatch(
            String matchKeywords, String homeTeam, String awayTeam, String leagueName) {
        List<eu.dorvato.app.data.model.Channel> channels = new ArrayList<>();
        // Tracks ids across all searches. add() returns false for a repeat, so each channel
        // appears once, at the position where it was first found.
        Set<Integer> seenIds = new HashSet<>();
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return channels;

        // Locale.ROOT keeps lowercasing independent of the device locale, so matching against the
        // LOWER() values in SQL stays consistent.
        String homeLower = (homeTeam != null) ? homeTeam.trim().toLowerCase(Locale.ROOT) : "";
        String awayLower = (awayTeam != null) ? awayTeam.trim().toLowerCase(Locale.ROOT) : "";
        
        String homeKw = extractCoreTeamKeyword(homeTeam);
        String awayKw = extractCoreTeamKeyword(awayTeam);
        String leagueLower = (leagueName != null) ? leagueName.trim().toLowerCase(Locale.ROOT) : "";
        String keywordsLower = (matchKeywords != null) ? matchKeywords.trim().toLowerCase(Locale.ROOT) : "";
        // Read once so every time window below uses the same reference instant.
        long now = System.currentTimeMillis();

        // When the keyword helper returns nothing, the full trimmed lowercase name is used
        // instead. A team with neither skips every team search.
        if (homeKw.isEmpty()) homeKw = homeLower;
        if (awayKw.isEmpty()) awayKw = awayLower;

        // 1. Search EPG for both teams
        if (!homeKw.isEmpty() && !awayKw.isEmpty()) {
            // Takes programmes that ended no more than 15 minutes ago (900000 ms) and start within
            // 24 hours (86400000 ms). Both team keywords must appear in the same title.
            String epgQuery = "SELECT ch.id, ch.num, ch.name, ch.logo, ch.url, ch.category_id, ch.epg_id, ch.is_favorite, ch.order_index, ch.is_hidden, ch.tv_archive, ch.tv_archive_duration, ch.epg_time_offset, ch.custom_epg_id " +
                    "FROM channels ch INNER JOIN epg e ON ch.id = e.stream_id " +
                    "WHERE ch.is_hidden = 0 AND (e.end_ms >= ? - 900000 AND e.start_ms <= ? + 86400000) AND (LOWER(e.title) LIKE ? AND LOWER(e.title) LIKE ?) " +
                    "ORDER BY (CASE WHEN LOWER(ch.name) LIKE '%nl%' OR LOWER(ch.name) LIKE '%ziggo%' OR LOWER(ch.name) LIKE '%espn%' OR LOWER(ch.name) LIKE '%viaplay%' THEN 0 ELSE 1 END), " +
                    "ch.order_index ASC LIMIT 5";
            // Keywords are bound as parameters and wrapped in % so they match anywhere in the
            // title.
            try (Cursor cursor = db.rawQuery(epgQuery, new String[]{String.valueOf(now), String.valueOf(now), "%" + homeKw + "%", "%" + awayKw + "%"})) {
                if (cursor != null) while (cursor.moveToNext()) {
                    // Every query selects the same 14 columns in the same order, because all
                    // cursors go through cursorToChannel. Keep the column lists identical.
                    eu.dorvato.app.data.model.Channel c = cursorToChannel(cursor);
                    if (seenIds.add(c.getId())) channels.add(c);
                }
            } catch (Throwable ignored) {}
        }

        // 2. Search EPG for the home team
        if (!homeKw.isEmpty()) {
            // Home team only, with a narrower 12 hour window (43200000 ms). No search uses the
            // away team alone.
            String epgQuery2 = "SELECT ch.id, ch.num, ch.name, ch.logo, ch.url, ch.category_id, ch.epg_id, ch.is_favorite, ch.order_index, ch.is_hidden, ch.tv_archive, ch.tv_archive_duration, ch.epg_time_offset, ch.custom_epg_id " +
                    "FROM channels ch INNER JOIN epg e ON ch.id = e.stream_id " +
                    "WHERE ch.is_hidden = 0 AND (e.end_ms >= ? - 900000 AND e.start_ms <= ? + 43200000) AND LOWER(e.title) LIKE ? " +
                    "ORDER BY (CASE WHEN LOWER(ch.name) LIKE '%espn%' OR LOWER(ch.name) LIKE '%ziggo%' OR LOWER(ch.name) LIKE '%viaplay%' THEN 0 ELSE 1 END), " +
                    "ch.order_index ASC LIMIT 3";
            try (Cursor cursor = db.rawQuery(epgQuery2, new String[]{String.valueOf(now), String.valueOf(now), "%" + homeKw + "%"})) {
                if (cursor != null) while (cursor.moveToNext()) {
                    eu.dorvato.app.data.model.Channel c = cursorToChannel(cursor);
                    if (seenIds.add(c.getId())) channels.add(c);
                }
            } catch (Throwable ignored) {}
        }

        // 3. Search channel names for both teams
        if (!homeKw.isEmpty() && !awayKw.isEmpty()) {
            // Matches channels named after both teams. Names containing fhd or 1080 come first.
            String liveQuery = "SELECT ch.id, ch.num, ch.name, ch.logo, ch.url, ch.category_id, ch.epg_id, ch.is_favorite, ch.order_index, ch.is_hidden, ch.tv_archive, ch.tv_archive_duration, ch.epg_time_offset, ch.custom_epg_id " +
                    "FROM channels ch WHERE ch.is_hidden = 0 AND LOWER(ch.name) LIKE ? AND LOWER(ch.name) LIKE ? " +
                    "ORDER BY (CASE WHEN LOWER(ch.name) LIKE '%fhd%' OR LOWER(ch.name) LIKE '%1080%' THEN 0 ELSE 1 END), ch.order_index ASC LIMIT 5";
            try (Cursor cursor = db.rawQuery(liveQuery, new String[]{"%" + homeKw + "%", "%" + awayKw + "%"})) {
                if (cursor != null) while (cursor.moveToNext()) {
                    eu.dorvato.app.data.model.Channel c = cursorToChannel(cursor);
                    if (seenIds.add(c.getId())) channels.add(c);
                }
            } catch (Throwable ignored) {}
        }

        // 4. Search channel names for the home team
        if (!homeKw.isEmpty()) {
            String liveQuery2 = "SELECT ch.id, ch.num, ch.name, ch.logo, ch.url, ch.category_id, ch.epg_id, ch.is_favorite, ch.order_index, ch.is_hidden, ch.tv_archive, ch.tv_archive_duration, ch.epg_time_offset, ch.custom_epg_id " +
                    "FROM channels ch WHERE ch.is_hidden = 0 AND LOWER(ch.name) LIKE ? " +
                    "ORDER BY ch.order_index ASC LIMIT 2";
            try (Cursor cursor = db.rawQuery(liveQuery2, new String[]{"%" + homeKw + "%"})) {
                if (cursor != null) while (cursor.moveToNext()) {
                    eu.dorvato.app.data.model.Channel c = cursorToChannel(cursor);
                    if (seenIds.add(c.getId())) channels.add(c);
                }
            } catch (Throwable ignored) {}
        }

        List<String> likePatterns = new ArrayList<>();

        // Turn the given keywords into channel name patterns
        if (!keywordsLower.isEmpty()) {
            // Splits the keyword text on / | , or ; and reduces each piece to ASCII letters,
            // digits and spaces. For example, "Ziggo Sport / ESPN 1" gives "%ziggo%sport%" and
            // "%espn%1%". Letters outside ASCII are dropped rather than kept.
            String[] parts = keywordsLower.split("[/|,;]");
            for (String part : parts) {
                String trimmed = part.trim().replaceAll("[^a-zA-Z0-9 ]", "").trim();
                // The length is measured after stripping, so pieces shorter than 3 characters add
                // no pattern.
                if (trimmed.length() >= 3) {
                    String[] words = trimmed.split("\\s+");
                    if (words.length >= 2) {
                        // Only the first two words are used, joined by %, so they must occur in
                        // that order in the channel name.
                        likePatterns.add("%" + words[0] + "%" + words[1] + "%");
                    } else {
                        // A lone "sport" or "sports" would match almost every sports channel, so
                        // it adds no pattern.
                        if (!trimmed.equalsIgnoreCase("sport") && !trimmed.equalsIgnoreCase("sports")) {
                            likePatterns.add("%" + trimmed + "%");
                        }
                    }
                }
            }
        }

        // 5. Competition-based channel name patterns
        if (leagueLower.contains("eredivisie") || leagueLower.contains("knvb") || leagueLower.contains("keuken") || leagueLower.contains("nederland")) {
            likePatterns.add("%espn%1%");
            likePatterns.add("%espn%2%");
            likePatterns.add("%espn%3%");
            likePatterns.add("%espn%4%");
            likePatterns.add("%espn%");
        } else if (leagueLower.contains("champions") || leagueLower.contains("cl") || leagueLower.contains("europa") || leagueLower.contains("conference") || leagueLower.contains("uefa")) {
            likePatterns.add("%ziggo%sport%select%");
            likePatterns.add("%ziggo%sport%2%");
            likePatterns.add("%ziggo%sport%3%");
            likePatterns.add("%tnt%sport%1%");
            likePatterns.add("%tnt%sport%2%");
            likePatterns.add("%tnt%sport%3%");
            likePatterns.add("%paramount%");
            likePatterns.add("%cbs%sport%");
            likePatterns.add("%bein%sport%1%");
            likePatterns.add("%bein%sport%2%");
            likePatterns.add("%bein%sport%3%");
            likePatterns.add("%canal%+%foot%");
            likePatterns.add("%rmc%sport%1%");
            likePatterns.add("%sky%sport%austria%");
            likePatterns.add("%dazn%1%de%");
            likePatterns.add("%movistar%campeon%");
            likePatterns.add("%sky%sport%uno%");
            likePatterns.add("%tv8.5%");
            likePatterns.add("%trt%spor%");
            likePatterns.add("%arena%sport%premium%");
            likePatterns.add("%supersport%");
            likePatterns.add("%dazn%");
        } else if (leagueLower.contains("premier") && !leagueLower.contains("premiership")) {
            likePatterns.add("%sky%sport%premier%");
            likePatterns.add("%sky%sport%main%");
            likePatterns.add("%tnt%sport%1%");
            likePatterns.add("%sky%sport%football%");
            likePatterns.add("%viaplay%1%");
            likePatterns.add("%viaplay%xtra%");
            likePatterns.add("%ziggo%sport%select%");
            likePatterns.add("%viaplay%");
            likePatterns.add("%bein%sport%1%");
            likePatterns.add("%bein%sport%2%");
            likePatterns.add("%bein%sport%premier%");
            likePatterns.add("%canal%+%foot%");
            likePatterns.add("%canal%+%sport%");
            likePatterns.add("%sky%sport%premier%de%");
            likePatterns.add("%sky%sport%top%event%");
            likePatterns.add("%dazn%1%es%");
            likePatterns.add("%dazn%premier%");
            likePatterns.add("%sky%sport%calcio%");
            // The mixed case pattern still matches the lowercased name, because SQLite LIKE
            // ignores ASCII case by default.
            likePatterns.add("%beIN%sports%1%tr%");
            likePatterns.add("%s%sport%1%");
            likePatterns.add("%eleven%sport%1%");
            likePatterns.add("%sport%tv%1%");
            likePatterns.add("%arena%sport%1%premium%");
            likePatterns.add("%arena%sport%1%");
            likePatterns.add("%peacock%");
            likePatterns.add("%usa%network%");
            likePatterns.add("%supersport%premier%");
            likePatterns.add("%supersport%football%");
        } else if (leagueLower.contains("la liga") || leagueLower.contains("laliga")) {
            likePatterns.add("%ziggo%sport%voetbal%");
            likePatterns.add("%ziggo%sport%select%");
            likePatterns.add("%dazn%laliga%");
            likePatterns.add("%movistar%laliga%");
            likePatterns.add("%premier%sport%1%");
            likePatterns.add("%bein%sport%1%");
            likePatterns.add("%bein%sport%3%");
            likePatterns.add("%bein%sport%1%fr%");
            likePatterns.add("%espn+%");
            likePatterns.add("%espn%deportes%");
            likePatterns.add("%s%sport%1%");
            likePatterns.add("%s%sport%plus%");
        } else if (leagueLower.contains("bundesliga")) {
            likePatterns.add("%viaplay%1%");
            likePatterns.add("%viaplay%");
            likePatterns.add("%sky%sport%bundesliga%1%");
            likePatterns.add("%sky%sport%bundesliga%");
            likePatterns.add("%dazn%1%de%");
            likePatterns.add("%dazn%2%de%");
            likePatterns.add("%sky%sport%football%");
            likePatterns.add("%bein%sport%5%");
            likePatterns.add("%bein%sport%");
            likePatterns.add("%tivibu%spor%");
            likePatterns.add("%bein%sports%4%tr%");
        } else if (leagueLower.contains("serie a")) {
            likePatterns.add("%ziggo%sport%voetbal%");
            likePatterns.add("%ziggo%sport%select%");
            likePatterns.add("%dazn%1%it%");
            likePatterns.add("%sky%sport%calcio%");
            likePatterns.add("%sky%sport%serie%a%");
            likePatterns.add("%tnt%sport%1%");
            likePatterns.add("%tnt%sport%2%");
            likePatterns.add("%paramount+%");
            likePatterns.add("%cbs%sport%");
            likePatterns.add("%abu%dhabi%sport%premium%");
            likePatterns.add("%ssc%sport%");
            likePatterns.add("%s%sport%2%");
        } else if (leagueLower.contains("ligue 1") || leagueLower.contains("ligue1") || leagueLower.contains("france") || leagueLower.contains("coupe de france")) {
            likePatterns.add("%canal%+%foot%");
            likePatterns.add("%canal%+%sport%");
            likePatterns.add("%dazn%1%fr%");
            likePatterns.add("%dazn%ligue%");
            likePatterns.add("%bein%sport%1%fr%");
            likePatterns.add("%bein%sport%2%fr%");
            likePatterns.add("%ziggo%sport%select%");
            likePatterns.add("%ziggo%sport%voetbal%");
            likePatterns.add("%tnt%sport%1%");
        } else if (leagueLower.contains("primeira") || leagueLower.contains("portugal")) {
            likePatterns.add("%sport%tv%1%");
            likePatterns.add("%sport%tv%2%");
            likePatterns.add("%sport%tv%");
            likePatterns.add("%eleven%sport%1%");
            likePatterns.add("%benfica%tv%");
            likePatterns.add("%ziggo%sport%select%");
        } else if (leagueLower.contains("süper lig") || leagueLower.contains("super lig") || leagueLower.contains("turkije") || leagueLower.contains("turkey")) {
            likePatterns.add("%bein%sports%1%tr%");
            likePatterns.add("%bein%sports%2%tr%");
            likePatterns.add("%bein%sports%");
            likePatterns.add("%s%sport%");
            likePatterns.add("%tivibu%spor%");
        } else if (leagueLower.contains("pro league") || leagueLower.contains("belgie") || leagueLower.contains("belgië") || leagueLower.contains("belgium")) {
            likePatterns.add("%dazn%1%be%");
            likePatterns.add("%play%sports%1%");
            likePatterns.add("%proximus%");
            likePatterns.add("%ziggo%sport%");
        } else if (leagueLower.contains("premiership") || leagueLower.contains("schotland") || leagueLower.contains("scotland")) {
            likePatterns.add("%sky%sport%football%");
            likePatterns.add("%sky%sport%main%");
        } else {
            likePatterns.add("%sky%sport%main%");
            likePatterns.add("%sky%sport%premier%");
            likePatterns.add("%tnt%sport%1%");
            likePatterns.add("%bein%sport%1%");
            likePatterns.add("%canal%+%foot%");
            likePatterns.add("%supersport%");
            likePatterns.add("%ziggo%sport%select%");
            likePatterns.add("%espn%1%");
            likePatterns.add("%viaplay%");
            likePatterns.add("%dazn%");
            likePatterns.add("%s%sport%");
            likePatterns.add("%arena%sport%");
        }

        // Execute the patterns until up to 10 channels are found
        for (String pattern : likePatterns) {
            // Patterns run in list order, each adding at most 2 channels. If the team searches
            // already produced 10 or more, no pattern runs at all.
            if (channels.size() >= 10) break;
            String query = "SELECT ch.id, ch.num, ch.name, ch.logo, ch.url, ch.category_id, ch.epg_id, ch.is_favorite, ch.order_index, ch.is_hidden, ch.tv_archive, ch.tv_archive_duration, ch.epg_time_offset, ch.custom_epg_id " +
                    "FROM channels ch LEFT JOIN categories cat ON ch.category_id = cat.id " +
                    "WHERE ch.is_hidden = 0 AND LOWER(ch.name) LIKE ? " +
                    "ORDER BY (CASE WHEN LOWER(ch.name) LIKE '%fhd%' OR LOWER(ch.name) LIKE '%1080%' OR LOWER(ch.name) LIKE '%uhd%' THEN 0 ELSE 1 END), " +
                    "ch.order_index ASC LIMIT 2";
            try (Cursor cursor = db.rawQuery(query, new String[]{pattern})) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        eu.dorvato.app.data.model.Channel c = cursorToChannel(cursor);
                        if (seenIds.add(c.getId())) {
                            channels.add(c);
                            // Stops within the current cursor, so this loop never grows the list
                            // beyond 10 on its own.
                            if (channels.size() >= 10) break;
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }

        // FINAL FALLBACK: if nothing was found, take the common premium sports channels
        if (channels.isEmpty()) {
            String fallbackQuery = "SELECT ch.id, ch.num, ch.name, ch.logo, ch.url, ch.category_id, ch.epg_id, ch.is_favorite, ch.order_index, ch.is_hidden, ch.tv_archive, ch.tv_archive_duration, ch.epg_time_offset, ch.custom_epg_id " +
                    "FROM channels ch LEFT JOIN categories cat ON ch.category_id = cat.id " +
                    "WHERE ch.is_hidden = 0 AND (" +
                    "LOWER(ch.name) LIKE '%sky sport%' OR " +
                    "LOWER(ch.name) LIKE '%tnt sport%' OR " +
                    "LOWER(ch.name) LIKE '%supersport%' OR " +
                    "LOWER(ch.name) LIKE '%bein%' OR " +
                    "LOWER(ch.name) LIKE '%ziggo%' OR " +
                    "LOWER(ch.name) LIKE '%espn%' OR " +
                    "LOWER(ch.name) LIKE '%viaplay%' OR " +
                    "LOWER(ch.name) LIKE '%dazn%' OR " +
                    "LOWER(ch.name) LIKE '%canal+%' OR " +
                    "LOWER(ch.name) LIKE '%movistar%' OR " +
                    "LOWER(ch.name) LIKE '%s sport%' OR " +
                    "LOWER(ch.name) LIKE '%arena sport%'" +
                    ") " +
                    "ORDER BY (CASE WHEN LOWER(ch.name) LIKE '%fhd%' OR LOWER(ch.name) LIKE '%1080%' THEN 0 ELSE 1 END), ch.order_index ASC LIMIT 8";
            // The query has no placeholders, so no selection arguments are passed.
            try (Cursor cursor = db.rawQuery(fallbackQuery, null)) {
                if (cursor != null) while (cursor.moveToNext()) {
                    eu.dorvato.app.data.model.Channel c = cursorToChannel(cursor);
                    if (seenIds.add(c.getId())) {
                        channels.add(c);
                    }
                }
            } catch (Throwable ignored) {}
        }

        return channels;
    }

    /**
     * Returns the highest-ranked candidate whose id is not in viewedIds. A null viewedIds counts
     * as nothing viewed. The result is null only when there are no candidates.
     */
    public eu.dorvato.app.data.model.Channel findBestSportChannel(
            String matchKeywords, String homeTeam, String awayTeam, String leagueName,
            java.util.Set<Integer> viewedIds) {
        List<eu.dorvato.app.data.model.Channel> matches = findSportChannelsForMatch(matchKeywords, homeTeam, awayTeam, leagueName);
        if (matches.isEmpty()) return null;

        for (eu.dorvato.app.data.model.Channel c : matches) {
            if (viewedIds != null && viewedIds.contains(c.getId())) continue;
            return c;
        }
        // Every candidate has been viewed, so the list wraps around to the top-ranked one instead
        // of returning null.
        return matches.get(0);
    }

    public static class SportEpgEvent {
        public final int streamId;
        public final String channelName;
        public final String programTitle;
        public final String programDesc;
        public final long startMs;
        public final long endMs;
        public final boolean isLive;

        public SportEpgEvent(int streamId, String channelName, String programTitle, String programDesc, long startMs, long endMs, boolean isLive) {
            this.streamId = streamId;
            this.channelName = channelName;
            this.programTitle = programTitle;
            this.programDesc = programDesc;
            this.startMs = startMs;
            this.endMs = endMs;
            this.isLive = isLive;
        }
    }

    public List<Channel> getSportChannels(String filter, String order) {
        // The sport filter keywords are routed to SportScoreHelper before any query runs. "ALL",
        // "FAV", null and empty all mean the full today list, so any other value reaching the
        // query below is treated as a category id.
        if ("SPORT_LIVE_SCORES".equalsIgnoreCase(filter)) {
            return eu.dorvato.app.data.sport.SportScoreHelper.getLiveScoreMatches(this, order);
        } else if ("SPORT_FINISHED_TODAY".equalsIgnoreCase(filter)) {
            return eu.dorvato.app.data.sport.SportScoreHelper.getFinishedTodayMatches(this, order);
        } else if ("SPORT_UPCOMING".equalsIgnoreCase(filter)) {
            return eu.dorvato.app.data.sport.SportScoreHelper.getUpcomingMatches(this, order);
        } else if ("SPORT_ALL_TODAY".equalsIgnoreCase(filter) || "ALL".equalsIgnoreCase(filter) || "FAV".equalsIgnoreCase(filter) || filter == null || filter.isEmpty()) {
            return eu.dorvato.app.data.sport.SportScoreHelper.getAllTodayMatches(this, order);
        }

        List<Channel> channels = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // The ORDER BY text is always one of two fixed literals, so concatenating it does not
        // splice caller input into the SQL.
        String orderBy = "alpha".equalsIgnoreCase(order) ? "ch.name COLLATE NOCASE ASC" : "ch.order_index ASC";
        
        String sportWhereClause = getSportWhereClause("ch", "cat");
        Cursor cursor;
        if (filter != null && !"ALL".equalsIgnoreCase(filter)) {
            cursor = db.rawQuery("SELECT ch.id, ch.num, ch.name, ch.logo, ch.url, ch.category_id, ch.epg_id, ch.is_favorite, ch.order_index, ch.is_hidden, ch.tv_archive, ch.tv_archive_duration, ch.epg_time_offset, ch.custom_epg_id " +
                    "FROM channels ch WHERE ch.category_id = ? AND ch.is_hidden = 0 ORDER BY " + orderBy, new String[]{filter});
        } else {
            cursor = db.rawQuery("SELECT ch.id, ch.num, ch.name, ch.logo, ch.url, ch.category_id, ch.epg_id, ch.is_favorite, ch.order_index, ch.is_hidden, ch.tv_archive, ch.tv_archive_duration, ch.epg_time_offset, ch.custom_epg_id " +
                    "FROM channels ch LEFT JOIN categories cat ON ch.category_id = cat.id WHERE ch.is_hidden = 0 AND " + sportWhereClause + " ORDER BY " + orderBy + " LIMIT 500", null);
        }
        if (cursor != null) {
            // In kids mode a row is skipped if its name is sensitive or it is parentally locked.
            // Outside kids mode nothing is filtered beyond is_hidden.
            boolean kidsMode = ProfileManager.isKidsMode(mContext);
            while (cursor.moveToNext()) {
                String name = cursor.getString(2);
                String catId = cursor.getString(5);
                if (kidsMode) {
                    if (isSensitiveName(name)) continue;
                    if (isChannelParentalLocked(cursor.getInt(0), catId, name)) continue;
                }
                // Column indexes follow the SELECT list order. Changing that list means
                // renumbering these reads.
                Channel channel = new Channel(cursor.getInt(0), cursor.getInt(1), name, cursor.getString(3), cursor.getString(4), catId, cursor.getString(6), cursor.getInt(7) == 1, cursor.getInt(8), cursor.getInt(9) == 1, cursor.getInt(10), cursor.getInt(11), cursor.getInt(12), cursor.getString(13));
                channels.add(channel);
            }
            cursor.close();
        }
        return channels;
    }

    public List<SportEpgEvent> getLiveAndUpcomingSportPrograms(long nowMs, int limit) {
        List<SportEpgEvent> events = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return events;

        // The look-ahead is one day. For example, nowMs = 1,000,000 gives a bound of 1,000,000 +
        // 86,400,000 = 87,400,000.
        long endMsBound = nowMs + 24 * 60 * 60 * 1000L;
        // This keeps programs that have not ended and that start within the window. Rows already
        // running sort first, then by start time. A limit of zero or less becomes 50. SQLite LIKE
        // ignores ASCII case, so "Sport" and "SPORT" both match.
        try (Cursor cursor = db.rawQuery(
                "SELECT e.stream_id, ch.name, e.title, e.description, e.start_ms, e.end_ms " +
                "FROM epg e " +
                "INNER JOIN channels ch ON e.stream_id = ch.id " +
                "WHERE ch.is_hidden = 0 AND e.end_ms > ? AND e.start_ms <= ? " +
                "AND (e.title LIKE '%sport%' OR e.title LIKE '%voetbal%' OR e.title LIKE '%football%' OR e.title LIKE '%soccer%' " +
                "     OR e.title LIKE '%f1%' OR e.title LIKE '%formule 1%' OR e.title LIKE '%formula%' OR e.title LIKE '%motogp%' " +
                "     OR e.title LIKE '%tennis%' OR e.title LIKE '%darts%' OR e.title LIKE '%eredivisie%' OR e.title LIKE '%champions league%' " +
                "     OR e.title LIKE '%premier league%' OR e.title LIKE '%ufc%' OR e.title LIKE '%boxing%' OR e.title LIKE '%nba%' " +
                "     OR e.title LIKE '%wielrennen%' OR e.title LIKE '%cycling%' OR ch.name LIKE '%sport%' OR ch.name LIKE '%espn%' " +
                "     OR ch.name LIKE '%ziggo%' OR ch.name LIKE '%viaplay%' OR ch.name LIKE '%dazn%') " +
                "ORDER BY CASE WHEN e.start_ms <= ? THEN 0 ELSE 1 END ASC, e.start_ms ASC LIMIT ?",
                new String[]{String.valueOf(nowMs), String.valueOf(endMsBound), String.valueOf(nowMs), String.valueOf(limit > 0 ? limit : 50)})) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int streamId = cursor.getInt(0);
                        String channelName = cursor.getString(1);
                        String programTitle = cursor.getString(2);
                        String programDesc = cursor.getString(3);
                        long startMs = cursor.getLong(4);
                        long endMs = cursor.getLong(5);
                        // This uses the same test as the ORDER BY, so live rows are exactly the
                        // ones sorted first.
                        boolean isLive = startMs <= nowMs && endMs > nowMs;
                        events.add(new SportEpgEvent(streamId, channelName, programTitle, programDesc, startMs, endMs, isLive));
                    }
                }
        } catch (Exception e) {
            // Any failure is logged, and the events collected before it are still returned.
            Log.w("DatabaseHelper", "Error querying live/upcoming sport programs: " + e.getMessage());
        }
        return events;
    }

    /**
     * This is a substring test on the lowercased name, so a keyword anywhere in the name counts.
     * Locale.ROOT keeps the lowercasing independent of the device language. A null name is never
     * sensitive.
     */
    public static boolean isSensitiveName(String name) {
        if (name == null) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.contains("18+") ||
               lower.contains("xxx") ||
               lower.contains("adult") ||
               lower.contains("erotiek") ||
               lower.contains("erotic") ||
               lower.contains("erot") ||
               lower.contains("for adults") ||
               lower.contains("porn") ||
               lower.contains("porno") ||
               lower.contains("hentai") ||
               lower.contains("sex") ||
               lower.contains("playboy") ||
               lower.contains("hustler") ||
               lower.contains("redlight") ||
               lower.contains("brazzers");
    }

    public boolean isChannelParentalLocked(int streamId) {
        return isChannelParentalLocked(streamId, null, null);
    }

    /**
     * Name checks run first because they need no database access. The category id is also checked
     * against the keywords. Manual locks are then looked up in both the preloaded sets and the
     * per-id caches. A streamId of zero or less skips the channel check.
     */
    public boolean isChannelParentalLocked(int streamId, String categoryId, String channelName) {
        // Sensitive names are always locked (checked first, plain string ops)
        if (isSensitiveName(channelName)) return true;
        if (categoryId != null && isSensitiveName(categoryId)) return true;

        // Use in-memory preloaded lock sets for manual locks
        if (!sLocksPreloaded) {
            // Runs only while the flag is still false.
            preloadParentalLocks();
        }
        if (categoryId != null && (sLockedCategoryIds.contains(categoryId) || Boolean.TRUE.equals(sCategoryLockCache.get(categoryId)))) {
            return true;
        }
        if (streamId > 0 && (sLockedChannelIds.contains(streamId) || Boolean.TRUE.equals(sChannelLockCache.get(streamId)))) {
            return true;
        }
        return false;
    }

    public List<Category> getCategories(String type) {
        return getCategories(type, "server");
    }

    public List<Category> getCategories() {
        return getCategories("live", "server");
    }

    public List<Category> getAllCategories(String type) {
        List<Category> categories = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // "vod", "movie" and "movies" are treated as one category group.
            if ("vod".equals(type) || "movie".equals(type) || "movies".equals(type)) {
                cursor = db.rawQuery("SELECT id, name, count, type, order_index, is_hidden, is_locked FROM categories WHERE (type = 'vod' OR type = 'movie' OR type = 'movies') ORDER BY order_index ASC", null);
            } else {
                cursor = db.rawQuery("SELECT id, name, count, type, order_index, is_hidden, is_locked FROM categories WHERE type = ? ORDER BY order_index ASC", new String[]{type});
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Category cat = new Category(
                            cursor.getString(0),
                            cursor.getString(1),
                            cursor.getInt(2),
                            cursor.getString(3),
                            cursor.getInt(4),
                            cursor.getInt(5) == 1,
                            cursor.getInt(6) == 1
                    );
                    categories.add(cat);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return categories;
    }

    public void setCategoryHidden(String categoryId, String type, boolean hidden) {
        SQLiteDatabase db = getWritableDatabase();
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("is_hidden", hidden ? 1 : 0);
        // Same grouping as in getAllCategories. A null or empty type updates every category with
        // that id, whatever its type.
        if ("vod".equals(type) || "movie".equals(type) || "movies".equals(type)) {
            db.update("categories", values, "id = ? AND (type = 'vod' OR type = 'movie' OR type = 'movies')", new String[]{categoryId});
        } else if (type != null && !type.isEmpty()) {
            db.update("categories", values, "id = ? AND type = ?", new String[]{categoryId, type});
        } else {
            db.update("categories", values, "id = ?", new String[]{categoryId});
        }
    }

    public void setAllCategoriesHidden(String type, boolean hidden) {
        SQLiteDatabase db = getWritableDatabase();
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("is_hidden", hidden ? 1 : 0);
        if ("vod".equals(type) || "movie".equals(type) || "movies".equals(type)) {
            db.update("categories", values, "type = 'vod' OR type = 'movie' OR type = 'movies'", null);
        } else {
            db.update("categories", values, "type = ?", new String[]{type});
        }
    }

    public Set<String> getAllCategoryIds(String type) {
        Set<String> ids = new HashSet<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            if ("vod".equals(type) || "movie".equals(type) || "movies".equals(type)) {
                cursor = db.rawQuery("SELECT id FROM categories WHERE (type = 'vod' OR type = 'movie' OR type = 'movies')", null);
            } else {
                cursor = db.rawQuery("SELECT id FROM categories WHERE type = ?", new String[]{type});
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getString(0));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return ids;
    }

    /**
     * A null type is treated as "live". Results are cached per type, and an empty set is cached
     * too, so later calls skip the query. Callers receive a copy, so changing the returned set
     * does not alter the cache.
     */
    public Set<String> getHiddenCategoryIds(String type) {
        if (type == null) type = "live";
        Set<String> cached = sHiddenCatsCache.get(type);
        if (cached != null) return new HashSet<>(cached);
        
        Set<String> ids = new HashSet<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor;
        if ("vod".equals(type) || "movie".equals(type) || "movies".equals(type)) {
            cursor = db.rawQuery("SELECT id FROM categories WHERE (type = 'vod' OR type = 'movie' OR type = 'movies') AND is_hidden = 1", null);
        } else {
            cursor = db.rawQuery("SELECT id FROM categories WHERE type = ? AND is_hidden = 1", new String[]{type});
        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                // Null or empty ids are dropped, so callers never see a blank key.
                if (id != null && !id.isEmpty()) {
                    ids.add(id);
                }
            }
            cursor.close();
        }
        sHiddenCatsCache.put(type, new HashSet<>(ids));
        return ids;
    }

    /**
     * A category counts as sensitive if it is marked locked or its name matches isSensitiveName.
     * Only "vod" and "movie" are grouped here. "movies" falls through to the exact type = ? query.
     */
    public Set<String> getSensitiveCategoryIds(String type) {
        if (type == null) type = "live";
        Set<String> cached = sSensitiveCatsCache.get(type);
        if (cached != null) return new HashSet<>(cached);

        Set<String> ids = new HashSet<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            if ("vod".equals(type) || "movie".equals(type)) {
                cursor = db.rawQuery("SELECT id, name, is_locked FROM categories WHERE (type = 'vod' OR type = 'movie')", null);
            } else {
                cursor = db.rawQuery("SELECT id, name, is_locked FROM categories WHERE type = ?", new String[]{type});
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    String name = cursor.getString(1);
                    boolean isLocked = cursor.getInt(2) == 1;
                    if (isLocked || isSensitiveName(name)) {
                        if (id != null && !id.isEmpty()) {
                            ids.add(id);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // ignore
        } finally {
            if (cursor != null) cursor.close();
        }
        sSensitiveCatsCache.put(type, new HashSet<>(ids));
        return ids;
    }

    public Set<Integer> getAllChannelIds() {
        Set<Integer> ids = new HashSet<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id FROM channels", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
            cursor.close();
        }
        return ids;
    }

    public Set<Integer> getAllMovieIds() {
        Set<Integer> ids = new HashSet<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id FROM movies", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
            cursor.close();
        }
        return ids;
    }

    public Set<Integer> getAllSeriesIds() {
        Set<Integer> ids = new HashSet<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id FROM series", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
            cursor.close();
        }
        return ids;
    }

    public Set<String> getAllEpisodeIds() {
        Set<String> ids = new HashSet<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT id FROM series_episodes", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getString(0));
                }
            }
        } catch (Exception e) {
            // ignore
        } finally {
            if (cursor != null) cursor.close();
        }
        return ids;
    }

    public int getMaxOrderIndex(String table) {
        // The table name is concatenated into the SQL, so only these four names are accepted. Any
        // other name returns 0.
        if (!"channels".equals(table) && !"categories".equals(table) && !"movies".equals(table) && !"series".equals(table)) {
            return 0;
        }
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        int max = 0;
        try {
            cursor = db.rawQuery("SELECT MAX(order_index) FROM " + table, null);
            // MAX over an empty table yields NULL, which getInt reads as 0.
            if (cursor != null && cursor.moveToFirst()) {
                max = cursor.getInt(0);
            }
        } catch (Exception e) {
            // ignore
        } finally {
            if (cursor != null) cursor.close();
        }
        return max;
    }

    // Favorites

    public void syncProfileFavorites(String profileId) {
        // channels.is_favorite mirrors the favorites of the profile synced last. A null or empty
        // id means "default".
        if (profileId == null || profileId.isEmpty()) profileId = "default";
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM profile_favorites WHERE profile_id = ?", new String[]{profileId});
            boolean isEmpty = true;
            if (c != null) {
                if (c.moveToFirst()) {
                    isEmpty = c.getInt(0) == 0;
                }
                c.close();
            }

            // This seeds the default profile once, when it has no rows, from the existing
            // is_favorite flags. It must run before the flags are cleared below, or those
            // favorites would be lost.
            if (isEmpty && "default".equals(profileId)) {
                db.execSQL("INSERT OR IGNORE INTO profile_favorites (profile_id, channel_id) SELECT 'default', id FROM channels WHERE is_favorite = 1");
            }

            // Clearing and setting the flags inside one transaction means a failure rolls both
            // back. The flags are never left half cleared.
            db.execSQL("UPDATE channels SET is_favorite = 0");
            db.execSQL("UPDATE channels SET is_favorite = 1 WHERE id IN (SELECT channel_id FROM profile_favorites WHERE profile_id = ?)", new Object[]{profileId});
            db.setTransactionSuccessful();
        } catch (Exception e) { } finally { db.endTransaction(); }
    }

    public void toggleFavorite(int channelId, String profileId) {
        if (profileId == null || profileId.isEmpty()) profileId = "default";
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            // The current state is read from channels.is_favorite, which belongs to the profile
            // synced last. The profileId passed here should be that same profile.
            int val = isFavorite(channelId) ? 0 : 1;
            db.execSQL("UPDATE channels SET is_favorite = ? WHERE id = ?", new Object[]{val, channelId});
            if (val == 1) {
                // The flag and the profile row change in the same transaction, so the two stay in
                // step. If either fails, neither is kept.
                db.execSQL("INSERT OR REPLACE INTO profile_favorites (profile_id, channel_id) VALUES (?, ?)", new Object[]{profileId, channelId});
            } else {
                db.execSQL("DELETE FROM profile_favorites WHERE profile_id = ? AND channel_id = ?", new Object[]{profileId, channelId});
            }
            db.setTransactionSuccessful();
        } catch (Exception e) { } finally { db.endTransaction(); }
    }

    public void toggleFavorite(int channelId) {
        // Uses the active profile, whose favourites channels.is_favorite holds.
        toggleFavorite(channelId, ProfileManager.getActiveProfile(mContext).getId());
    }

    /**
     * This reads the flag of the profile synced last, not profile_favorites. A channel id that
     * does not exist reads as not favorite.
     */
    public boolean isFavorite(int channelId) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT is_favorite FROM channels WHERE id = ?", new String[]{String.valueOf(channelId)});
        boolean isFav = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) isFav = cursor.getInt(0) == 1;
            cursor.close();
        }
        return isFav;
    }

    public Set<Integer> getFavoriteIds() {
        Set<Integer> ids = new HashSet<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id FROM channels WHERE is_favorite = 1", null);
        if (cursor != null) {
            while (cursor.moveToNext()) ids.add(cursor.getInt(0));
            cursor.close();
        }
        return ids;
    }

    /**
     * Tries three credential sources in order: the active playlist, then any playlist row with all
     * three fields, then user and password parsed from a stored stream URL. Returns {baseUrl,
     * username, password}, or null when none works.
     */
    public String[] getStreamCredentials() {
        SQLiteDatabase db = getReadableDatabase();
        // Prefer the active playlist's credentials
        try {
            eu.dorvato.app.data.model.PortalConfig active = getActivePlaylist();
            // A value of only whitespace counts as missing, so a half-filled active playlist falls
            // through to the next source. Any exception here also falls through.
            if (active != null && active.host != null && !active.host.trim().isEmpty()
                    && active.username != null && !active.username.trim().isEmpty()
                    && active.password != null && !active.password.trim().isEmpty()) {
                return new String[]{active.host.trim(), active.username.trim(), active.password.trim()};
            }
        } catch (Exception ignored) {}

        // Otherwise fetch dynamic credentials from active playlist
        Cursor cursor = null;
        try {
            // is_active DESC puts the active row first if it qualifies; otherwise any other
            // complete playlist is used.
            cursor = db.rawQuery("SELECT host, username, password FROM playlists WHERE host != '' AND username != '' AND password != '' ORDER BY is_active DESC LIMIT 1", null);
            if (cursor != null && cursor.moveToFirst()) {
                String host = cursor.getString(0);
                String user = cursor.getString(1);
                String pass = CredentialCryptoHelper.decrypt(cursor.getString(2));
                if (host != null && !host.trim().isEmpty() && user != null && !user.trim().isEmpty() && pass != null && !pass.trim().isEmpty()) {
                    return new String[]{host.trim(), user.trim(), pass.trim()};
                }
            }
        } catch (Exception e) {
            // ignore and fall back to stream url
        } finally {
            if (cursor != null) cursor.close();
        }

        // Fallback to stream url parsing if the playlist table has no usable credentials
        String sampleUrl = null;
        // A /live/ channel URL is tried first; a /movie/ URL is used only when no channel URL is
        // found.
        cursor = db.rawQuery("SELECT url FROM channels WHERE url LIKE '%/live/%' LIMIT 1", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                sampleUrl = cursor.getString(0);
            }
            cursor.close();
        }
        
        if (sampleUrl == null || sampleUrl.isEmpty()) {
            cursor = db.rawQuery("SELECT url FROM movies WHERE url LIKE '%/movie/%' LIMIT 1", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    sampleUrl = cursor.getString(0);
                }
                cursor.close();
            }
        }
        
        if (sampleUrl != null && !sampleUrl.isEmpty()) {
            try {
                android.net.Uri uri = android.net.Uri.parse(sampleUrl);
                java.util.List<String> segments = uri.getPathSegments();
                if (segments != null && segments.size() >= 3) {
                    String user = segments.get(1);
                    String pass = segments.get(2);
                    String scheme = uri.getScheme() != null ? uri.getScheme() : "http";
                    String host = uri.getHost();
                    int port = uri.getPort();
                    // getPort() returns -1 when the URL has no port, so the ":port" part is left
                    // out.
                    String baseUrl = scheme + "://" + host + (port > 0 ? ":" + port : "");
                    if (!user.isEmpty() && !pass.isEmpty() && host != null) {
                        return new String[]{baseUrl, user, pass};
                    }
                }
                
                // Second form: credentials passed as username and password query parameters.
                // Unlike the values taken from the playlist table, these are returned untrimmed.
                String userRaw = uri.getQueryParameter("username");
                String passRaw = uri.getQueryParameter("password");
                if (userRaw != null && passRaw != null) {
                    String scheme = uri.getScheme() != null ? uri.getScheme() : "http";
                    String host = uri.getHost();
                    int port = uri.getPort();
                    String baseUrl = scheme + "://" + host + (port > 0 ? ":" + port : "");
                    return new String[]{baseUrl, userRaw, passRaw};
                }
            } catch (Exception e) {
                // ignore
            }
        }
        
        return null;
    }

    public int getFavoriteCount() {
        int count = 0;
        SQLiteDatabase db = getReadableDatabase();
        // Hidden channels are not counted, even when marked favourite.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM channels WHERE is_favorite = 1 AND is_hidden = 0", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    
    // ==========================================
    // SMART SEARCH METHODS
    // ==========================================
    
    public java.util.List<Channel> searchChannels(String query) {
        return searchChannels(query, null);
    }

    /**
     * A null or blank query returns an empty list without touching the database. A null categoryId
     * means no category filter.
     */
    public java.util.List<Channel> searchChannels(String query, String categoryId) {
        if (query == null || query.trim().isEmpty()) return new java.util.ArrayList<>();
        return searchChannelsSmart(SmartSearchEngine.parse(query), categoryId);
    }

    /**
     * Each part of the intent adds SQL text and its args in the same order. The ORDER BY args are
     * appended last, so any new filter must be inserted before the ordering step or the
     * placeholders will bind the wrong values.
     */
    public java.util.List<Channel> searchChannelsSmart(SmartSearchEngine.QueryIntent intent, String categoryId) {
        java.util.List<Channel> results = new java.util.ArrayList<>();
        if (intent == null) return results;

        SQLiteDatabase db = getReadableDatabase();
        StringBuilder sql = new StringBuilder(
            "SELECT ch.id, ch.num, ch.name, ch.logo, ch.url, ch.category_id, " +
            "ch.epg_id, ch.is_favorite, ch.order_index, ch.is_hidden, " +
            "ch.tv_archive, ch.tv_archive_duration, ch.epg_time_offset, " +
            "ch.custom_epg_id, c.name " +
            "FROM channels ch " +
            "LEFT JOIN categories c ON ch.category_id = c.id AND c.type = 'live' " +
            "WHERE ch.is_hidden = 0 "
        );

        java.util.List<String> args = new java.util.ArrayList<>();

        // Category filter
        if (categoryId != null && !categoryId.isEmpty() && !"ALL".equalsIgnoreCase(categoryId) && !"FAV".equalsIgnoreCase(categoryId)) {
            sql.append("AND ch.category_id = ? ");
            args.add(categoryId);
        }

        // Genre filters
        if (intent.genreAliases != null && !intent.genreAliases.isEmpty()) {
            // Genre aliases are ORed, so a row matching any one alias passes.
            sql.append("AND (");
            for (int i = 0; i < intent.genreAliases.size(); i++) {
                if (i > 0) sql.append(" OR ");
                sql.append("(c.name LIKE ? OR ch.name LIKE ?)");
                String alias = "%" + intent.genreAliases.get(i) + "%";
                args.add(alias);
                args.add(alias);
            }
            sql.append(") ");
        } else if (intent.detectedGenre != null && !intent.detectedGenre.isEmpty()) {
            sql.append("AND (c.name LIKE ? OR ch.name LIKE ?) ");
            args.add("%" + intent.detectedGenre + "%");
            args.add("%" + intent.detectedGenre + "%");
        }

        // Keywords
        if (intent.searchKeywords != null && !intent.searchKeywords.isEmpty()) {
            // Each keyword adds its own AND clause, so a row must contain every keyword, in its
            // name or its category name.
            for (String k : intent.searchKeywords) {
                if (k == null || k.trim().isEmpty()) continue;
                String kw = k.trim();
                sql.append("AND (ch.name LIKE ? OR c.name LIKE ?) ");
                args.add("%" + kw + "%");
                args.add("%" + kw + "%");
            }
        } else if (!intent.isSemantic && intent.rawQuery != null && !intent.rawQuery.trim().isEmpty()){
            sql.append("AND (ch.name LIKE ? OR c.name LIKE ?) ");
            String kw = "%" + intent.rawQuery.trim() + "%";
            args.add(kw);
            args.add(kw);
        }

        // Ordering
        if (intent.isSemantic) {
            sql.append("ORDER BY ch.order_index ASC LIMIT 200");
        } else {
            String cleanQuery = (intent.cleanQuery != null && !intent.cleanQuery.isEmpty()) ? intent.cleanQuery : intent.rawQuery;
            // Rank 1 is a name that starts with the clean query and rank 2 is a name that contains
            // it. Ties keep order_index.
            sql.append("ORDER BY CASE WHEN ch.name LIKE ? THEN 1 WHEN ch.name LIKE ? THEN 2 ELSE 3 END, ch.order_index ASC LIMIT 200");
            args.add(cleanQuery + "%");
            args.add("%" + cleanQuery + "%");
        }

        Cursor cursor = null;
        try {
            // LIMIT 200 applies before the kids-mode, sensitive-name and parental-lock checks
            // below, so fewer than 200 rows can come back.
            cursor = db.rawQuery(sql.toString(), args.toArray(new String[0]));
            if (cursor != null) {
                boolean kidsMode = ProfileManager.isKidsMode(mContext);
                while (cursor.moveToNext()) {
                    String name = cursor.getString(2);
                    String channelCategoryId = cursor.getString(5);
                    // Live channels are left out of search results entirely in kids mode
                    if (kidsMode) continue;
                    if (isSensitiveName(name)) continue;
                    if (isChannelParentalLocked(cursor.getInt(0), channelCategoryId, name)) continue;

                    // Cursor indexes follow the SELECT column order; column 14, the category name,
                    // is not read.
                    Channel c = new Channel(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        name,
                        cursor.getString(3),
                        cursor.getString(4),
                        channelCategoryId,
                        cursor.getString(6),
                        cursor.getInt(7) == 1,
                        cursor.getInt(8),
                        cursor.getInt(9) == 1,
                        cursor.getInt(10),
                        cursor.getInt(11),
                        cursor.getInt(12),
                        cursor.getString(13)
                    );
                    results.add(c);
                }
            }
        } catch (Exception e) {
            // On an exception, the rows already added are still returned.
            android.util.Log.e("SmartSearch", "Error searching channels smart", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return results;
    }

    public java.util.List<Movie> searchMovies(String query) {
        return searchMovies(query, null);
    }

    public java.util.List<Movie> searchMovies(String query, String categoryId) {
        if (query == null || query.trim().isEmpty()) return new java.util.ArrayList<>();
        return searchMoviesSmart(SmartSearchEngine.parse(query), categoryId);
    }

    public java.util.List<Movie> searchMoviesSmart(SmartSearchEngine.QueryIntent intent, String categoryId) {
        java.util.List<Movie> results = new java.util.ArrayList<>();
        if (intent == null) return results;

        SQLiteDatabase db = getReadableDatabase();
        StringBuilder sql = new StringBuilder(
            "SELECT m.id, m.name, m.logo, m.url, m.category_id, " +
            "m.extension, m.rating, m.year, m.order_index, m.is_hidden, " +
            "m.plot, m.[cast], m.director, " +
            "c.name FROM movies m " +
            "LEFT JOIN categories c ON m.category_id = c.id AND (c.type = 'vod' OR c.type = 'movie') " +
            "WHERE m.is_hidden = 0 "
        );

        java.util.List<String> args = new java.util.ArrayList<>();

        // Category filter
        if (categoryId != null && !categoryId.isEmpty() && !"ALL".equalsIgnoreCase(categoryId) && !"FAV".equalsIgnoreCase(categoryId)) {
            sql.append("AND m.category_id = ? ");
            args.add(categoryId);
        }

        // Year filters
        if (intent.yearStart > 0 && intent.yearEnd > 0) {
            if (intent.yearStart == intent.yearEnd) {
                // A single year matches the year column exactly or by substring, or appears in the
                // title.
                sql.append("AND (m.year = ? OR m.year LIKE ? OR m.name LIKE ?) ");
                args.add(String.valueOf(intent.yearStart));
                args.add("%" + intent.yearStart + "%");
                args.add("%" + intent.yearStart + "%");
            } else {
                // CAST turns a non-numeric year text into 0 in SQLite, so such rows pass only
                // through the LIKE fallback.
                sql.append("AND ((CAST(m.year AS INTEGER) >= ? AND CAST(m.year AS INTEGER) <= ?) OR m.year LIKE ?) ");
                args.add(String.valueOf(intent.yearStart));
                args.add(String.valueOf(intent.yearEnd));
                // Fallback: match the decade prefix of the year
                args.add(String.valueOf(intent.yearStart).substring(0, 3) + "%");
            }
        }

        // Genre filters
        if (intent.genreAliases != null && !intent.genreAliases.isEmpty()) {
            sql.append("AND (");
            for (int i = 0; i < intent.genreAliases.size(); i++) {
                if (i > 0) sql.append(" OR ");
                sql.append("(c.name LIKE ? OR m.plot LIKE ? OR m.name LIKE ?)");
                String alias = "%" + intent.genreAliases.get(i) + "%";
                args.add(alias);
                args.add(alias);
                args.add(alias);
            }
            sql.append(") ");
        } else if (intent.detectedGenre != null && !intent.detectedGenre.isEmpty()) {
            sql.append("AND (c.name LIKE ? OR m.plot LIKE ? OR m.name LIKE ?) ");
            args.add("%" + intent.detectedGenre + "%");
            args.add("%" + intent.detectedGenre + "%");
            args.add("%" + intent.detectedGenre + "%");
        }

        // Language filter (Dutch categories and titles)
        if (intent.detectedLanguage != null && !intent.detectedLanguage.isEmpty()) {
            // Any non-empty detectedLanguage applies the same Dutch match, whatever language it
            // names.
            sql.append("AND (c.name LIKE ? OR m.name LIKE ? OR c.name LIKE ? OR m.name LIKE ?) ");
            args.add("%NL%");
            args.add("%NL%");
            args.add("%NEDERLAND%");
            args.add("%NEDERLAND%");
        }

        // Keywords
        if (intent.searchKeywords != null && !intent.searchKeywords.isEmpty()) {
            for (String k : intent.searchKeywords) {
                if (k == null || k.trim().isEmpty()) continue;
                String kw = k.trim();
                // As with channels, every keyword must match at least one of the five columns.
                sql.append("AND (m.name LIKE ? OR m.plot LIKE ? OR m.[cast] LIKE ? OR m.director LIKE ? OR c.name LIKE ?) ");
                args.add("%" + kw + "%");
                args.add("%" + kw + "%");
                args.add("%" + kw + "%");
                args.add("%" + kw + "%");
                args.add("%" + kw + "%");
            }
        } else if (!intent.isSemantic && intent.rawQuery != null && !intent.rawQuery.trim().isEmpty()){
            sql.append("AND (m.name LIKE ? OR m.plot LIKE ? OR m.[cast] LIKE ? OR m.director LIKE ? OR c.name LIKE ?) ");
            String kw = "%" + intent.rawQuery.trim() + "%";
            args.add(kw);
            args.add(kw);
            args.add(kw);
            args.add(kw);
            args.add(kw);
        }

        // Ordering - Best Match First
        if (intent.isSemantic) {
            if (intent.yearStart > 0) {
                // For a semantic query with a year, the newest years come first.
                sql.append("ORDER BY CAST(m.year AS INTEGER) DESC, m.order_index ASC LIMIT 200");
            } else {
                sql.append("ORDER BY m.order_index ASC LIMIT 200");
            }
        } else {
            String cleanQuery = (intent.cleanQuery != null && !intent.cleanQuery.isEmpty()) ? intent.cleanQuery : intent.rawQuery;
            sql.append("ORDER BY CASE WHEN m.name LIKE ? THEN 1 WHEN m.name LIKE ? THEN 2 ELSE 3 END, m.order_index ASC LIMIT 200");
            args.add(cleanQuery + "%");
            args.add("%" + cleanQuery + "%");
        }

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql.toString(), args.toArray(new String[0]));
            if (cursor != null) {
                boolean kidsMode = ProfileManager.isKidsMode(mContext);
                while (cursor.moveToNext()) {
                    String name = cursor.getString(1);
                    String movieCategoryId = cursor.getString(4);
                    // The parental-lock check on movies runs only in kids mode and passes 0 as the
                    // id. The sensitive-name check runs in both modes.
                    if (kidsMode) {
                        if (isSensitiveName(name)) continue;
                        if (isChannelParentalLocked(0, movieCategoryId, name)) continue;
                    } else {
                        if (isSensitiveName(name)) continue;
                    }

                    Movie m = new Movie(
                        cursor.getInt(0),
                        name,
                        cursor.getString(2),
                        cursor.getString(3),
                        movieCategoryId,
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getString(7),
                        cursor.getInt(8),
                        cursor.getInt(9) == 1
                    );
                    m.setPlot(cursor.getString(10));
                    m.setCast(cursor.getString(11));
                    m.setDirector(cursor.getString(12));
                    // Column 13 is the joined category name, which is stored as the genre. It
                    // stays unset when the category is missing.
                    String genre = cursor.getString(13);
                    if (genre != null) m.setGenre(genre);
                    
                    // Generate match reason
                    if (intent.isSemantic) {
                        StringBuilder reason = new StringBuilder();
                        if (intent.detectedGenre != null) reason.append(intent.detectedGenre);
                        if (intent.detectedLanguage != null) {
                            if (reason.length() > 0) reason.append(" • ");
                            // "NL" is shown for any detected language, matching the fixed Dutch
                            // filter above.
                            reason.append("NL");
                        }
                        if (intent.yearStart > 0) {
                            if (reason.length() > 0) reason.append(" • ");
                            if (intent.yearStart == intent.yearEnd) {
                                reason.append(intent.yearStart);
                            } else {
                                // A range is shown by its decade. For example, yearStart 1980
                                // gives "Jaren '80". A single year is shown in full.
                                reason.append("Jaren '").append(String.valueOf(intent.yearStart).substring(2));
                            }
                        }
                        m.setMatchReason(reason.toString());
                    }
                    
                    results.add(m);
                }
            }
        } catch (Exception e) {
            android.util.Log.e("SmartSearch", "Error searching movies smart", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return results;
    }

    public java.util.List<Series> searchSeries(String query) {
        return searchSeries(query, null);
    }

    public java.util.List<Series> searchSeries(String query, String categoryId) {
        if (query == null || query.trim().isEmpty()) return new java.util.ArrayList<>();
        return searchSeriesSmart(SmartSearchEngine.parse(query), categoryId);
    }

    /**
     * Searches the whole series catalogue using the SmartSearchEngine query interpretation.
     * Joins with categories so genre and keyword terms also match category names.
     */
    public List<Series> searchSeriesSmart(SmartSearchEngine.QueryIntent intent, String currentCategoryId) {
        List<Series> results = new ArrayList<>();
        if (intent == null) return results;

        SQLiteDatabase db = getReadableDatabase();
        StringBuilder query = new StringBuilder();
        query.append("SELECT s.id, s.name, s.logo, s.category_id, s.rating, s.plot, s.order_index, ");
        query.append("s.is_hidden, c.name FROM series s ");
        // LEFT JOIN keeps series with no matching series category. For those, c.name is NULL, a
        // c.name LIKE test is never true, and the other OR branches must match instead.
        query.append("LEFT JOIN categories c ON s.category_id = c.id AND c.type = 'series' ");
        query.append("WHERE s.is_hidden = 0 ");

        List<String> args = new ArrayList<>();

        // Category filter if user is filtering inside specific view
        if (currentCategoryId != null && !currentCategoryId.isEmpty() && !"ALL".equalsIgnoreCase(currentCategoryId) && !"FAV".equalsIgnoreCase(currentCategoryId)) {
            query.append("AND s.category_id = ? ");
            args.add(currentCategoryId);
        }

        // Genre filter (matching category names, plots or titles)
        if (intent.genreAliases != null && !intent.genreAliases.isEmpty()) {
            query.append("AND (");
            for (int i = 0; i < intent.genreAliases.size(); i++) {
                if (i > 0) query.append(" OR ");
                query.append("(c.name LIKE ? OR s.plot LIKE ? OR s.name LIKE ?)");
                // Each alias adds one OR group with three placeholders, so exactly three args per
                // alias keep the args aligned. For example, "drama" is bound as "%drama%".
                String alias = "%" + intent.genreAliases.get(i) + "%";
                args.add(alias);
                args.add(alias);
                args.add(alias);
            }
            query.append(") ");
        } else if (intent.detectedGenre != null && !intent.detectedGenre.isEmpty()) {
            query.append("AND (c.name LIKE ? OR s.plot LIKE ? OR s.name LIKE ?) ");
            String genreLike = "%" + intent.detectedGenre + "%";
            args.add(genreLike);
            args.add(genreLike);
            args.add(genreLike);
        }

        // Language filter (matching category names OR names tagged with NL / NEDERLAND)
        if (intent.detectedLanguage != null && !intent.detectedLanguage.isEmpty()) {
            // Any non-empty detectedLanguage applies the same fixed NL / NEDERLAND patterns,
            // whatever its actual value.
            query.append("AND (c.name LIKE ? OR s.name LIKE ? OR c.name LIKE ? OR s.name LIKE ?) ");
            args.add("%NL%");
            args.add("%NL%");
            args.add("%NEDERLAND%");
            args.add("%NEDERLAND%");
        }

        // Explicit keywords contents filter
        if (intent.searchKeywords != null && !intent.searchKeywords.isEmpty()) {
            // Each non-blank keyword adds its own AND group, so every keyword must match somewhere
            // in name, plot or category name.
            for (String kw : intent.searchKeywords) {
                if (kw != null && !kw.trim().isEmpty()) {
                    kw = kw.trim();
                    query.append("AND (s.name LIKE ? OR s.plot LIKE ? OR c.name LIKE ?) ");
                    args.add("%" + kw + "%");
                    args.add("%" + kw + "%");
                    args.add("%" + kw + "%");
                }
            }
        } else if (!intent.isSemantic && intent.rawQuery != null && !intent.rawQuery.trim().isEmpty()) {
            // Basic raw text query
            query.append("AND (s.name LIKE ? OR s.plot LIKE ? OR c.name LIKE ?) ");
            String searchStr = "%" + intent.rawQuery.trim() + "%";
            args.add(searchStr);
            args.add(searchStr);
            args.add(searchStr);
        }

        // Ranking/Ordering (pushes best matches on top)
        if (intent.isSemantic) {
            // Semantic results keep catalogue order, and no boost args are appended here.
            query.append("ORDER BY s.order_index ASC LIMIT 200");
        } else {
            String boostQ = intent.cleanQuery != null && !intent.cleanQuery.isEmpty() ? intent.cleanQuery : intent.rawQuery;
            // These two placeholders come after the WHERE placeholders, so their args must be
            // appended last. Rank 1 is a name starting with the query, rank 2 a name containing
            // it, and rank 3 everything else. For "star" that gives "Star Trek" before "Lone
            // Star", then plot-only matches.
            query.append("ORDER BY CASE WHEN s.name LIKE ? THEN 1 WHEN s.name LIKE ? THEN 2 ELSE 3 END, s.order_index ASC LIMIT 200");
            args.add(boostQ + "%");
            args.add("%" + boostQ + "%");
        }

        // LIMIT 200 is applied before the parental checks below, so fewer than 200 results can
        // come back even when more rows match.
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query.toString(), args.toArray(new String[0]));
            if (cursor != null) {
                boolean isKidsMode = ProfileManager.isKidsMode(mContext);
                while (cursor.moveToNext()) {
                    String name = cursor.getString(1);
                    String catId = cursor.getString(3);
                    
                    // Automated Parental Filtering
                    if (isKidsMode) {
                        // Series have no channel id, so 0 is passed in that position.
                        if (isSensitiveName(name) || isChannelParentalLocked(0, catId, name)) {
                            continue;
                        }
                    } else {
                        // Sensitive names are dropped in every mode. Kids mode additionally
                        // applies the parental lock check.
                        if (isSensitiveName(name)) {
                            continue;
                        }
                    }

                    Series s = new Series(
                            cursor.getInt(0),
                            name,
                            cursor.getString(2),
                            catId,
                            cursor.getString(4),
                            cursor.getString(5),
                            cursor.getInt(6),
                            cursor.getInt(7) == 1
                    );
                    // Column 8 is c.name, which is null when the LEFT JOIN found no category.
                    String catName = cursor.getString(8);
                    if (catName != null) s.setGenre(catName);
                    
                    // Set match reason explanatory text if semantic
                    if (intent.isSemantic) {
                        // Example: detectedGenre "Comedy" with a language set gives "Comedy • NL".
                        // With only a language it gives "NL".
                        StringBuilder reason = new StringBuilder();
                        if (intent.detectedGenre != null) reason.append(intent.detectedGenre);
                        if (intent.detectedLanguage != null) {
                            if (reason.length() > 0) reason.append(" • ");
                            reason.append("NL");
                        }
                        s.setMatchReason(reason.toString());
                    }
                    
                    results.add(s);
                }
            }
        } catch (Exception e) {
            Log.e("SmartSearch", "Error searching series smart", e);
        } finally {
            if (cursor != null) cursor.close();
        }

        return results;
    }

    /**
     * Fetch the visible Channel matching exactly the user-entered channel number.
     */
    public Channel getChannelByNum(int num) {
        Channel channel = null;
        SQLiteDatabase db = getReadableDatabase();
        // Column order must match the Channel constructor arguments, indices 0 to 13. Hidden
        // channels are excluded, and without ORDER BY any one of several channels sharing a number
        // may be returned. Returns null when none match.
        String query = "SELECT id, num, name, logo, url, category_id, epg_id, is_favorite, order_index, is_hidden, tv_archive, tv_archive_duration, epg_time_offset, custom_epg_id " +
                "FROM channels WHERE num = ? AND is_hidden = 0 LIMIT 1";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(num)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                channel = new Channel(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getInt(7) == 1,
                        cursor.getInt(8),
                        cursor.getInt(9) == 1,
                        cursor.getInt(10),
                        cursor.getInt(11),
                        cursor.getInt(12),
                        cursor.getString(13)
                );
            }
            cursor.close();
        }
        return channel;
    }

    /**
     * Fetch Channel by its stream ID.
     */
    public Channel getChannelById(int id) {
        Channel channel = null;
        SQLiteDatabase db = getReadableDatabase();
        // Unlike the lookup by number, this also returns hidden channels.
        String query = "SELECT id, num, name, logo, url, category_id, epg_id, is_favorite, order_index, is_hidden, tv_archive, tv_archive_duration, epg_time_offset, custom_epg_id " +
                "FROM channels WHERE id = ? LIMIT 1";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                channel = new Channel(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getInt(7) == 1,
                        cursor.getInt(8),
                        cursor.getInt(9) == 1,
                        cursor.getInt(10),
                        cursor.getInt(11),
                        cursor.getInt(12),
                        cursor.getString(13)
                );
            }
            cursor.close();
        }
        return channel;
    }

    public void addRecentChannel(int channelId) {
        // Ids of zero or below are ignored.
        if (channelId <= 0) return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        values.put("watched_at", System.currentTimeMillis());
        db.insertWithOnConflict("recent_channels", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        
        // Clean up to max 50 entries
        try {
            // Keeps the 50 most recently watched channel ids. A failure here is swallowed so the
            // insert above still stands.
            db.execSQL("DELETE FROM recent_channels WHERE channel_id NOT IN (SELECT channel_id FROM recent_channels ORDER BY watched_at DESC LIMIT 50)");
        } catch (Exception e) {}
    }

    public int getRecentChannelsCount() {
        int count = 0;
        SQLiteDatabase db = getReadableDatabase();
        // Counts only recent entries whose channel still exists and is visible, so it can be lower
        // than the row count of recent_channels.
        String query = "SELECT COUNT(*) FROM recent_channels r INNER JOIN channels c ON r.channel_id = c.id WHERE c.is_hidden = 0";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    public List<Channel> getRecentChannels(int limit) {
        return getChannels("RECENT", limit, "recent");
    }

    public void insertChannel(Channel channel) {
        // CONFLICT_REPLACE below rewrites every column, so a favourite already stored under this
        // id is carried over. An incoming favourite flag is also honoured.
        boolean isFav = isFavorite(channel.getId()) || channel.isFavorite();
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", channel.getId());
        values.put("num", channel.getNumber());
        values.put("name", channel.getName());
        values.put("logo", channel.getLogoUrl());
        values.put("url", channel.getStreamUrl());
        values.put("category_id", channel.getCategoryId());
        values.put("epg_id", channel.getEpgChannelId());
        values.put("is_favorite", isFav ? 1 : 0);
        values.put("order_index", channel.getOrderIndex());
        values.put("is_hidden", channel.isHidden() ? 1 : 0);
        values.put("tv_archive", channel.getTvArchive());
        values.put("tv_archive_duration", channel.getTvArchiveDuration());
        values.put("epg_time_offset", channel.getEpgTimeOffset());
        values.put("custom_epg_id", channel.getCustomEpgId());

        db.insertWithOnConflict("channels", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void insertChannelsBatch(List<Channel> channels) {
        if (channels == null || channels.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        // Batch upsert keyed on id. On conflict it never updates is_favorite, is_hidden,
        // epg_time_offset or custom_epg_id, so those values survive a playlist refresh and are
        // taken from the incoming row only on first insert. Logo is kept when the incoming value
        // is empty, 'null', 'none' or 'false', and epg_id is kept when it is empty.
        String sql = "INSERT INTO channels (id, num, name, logo, url, category_id, epg_id, is_favorite, order_index, is_hidden, tv_archive, tv_archive_duration, epg_time_offset, custom_epg_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                "ON CONFLICT(id) DO UPDATE SET " +
                "num = excluded.num, " +
                "name = excluded.name, " +
                "logo = CASE WHEN excluded.logo IS NOT NULL AND excluded.logo != '' AND excluded.logo != 'null' AND excluded.logo != 'none' AND excluded.logo != 'false' THEN excluded.logo ELSE channels.logo END, " +
                "url = excluded.url, " +
                "category_id = excluded.category_id, " +
                "epg_id = CASE WHEN excluded.epg_id IS NOT NULL AND excluded.epg_id != '' THEN excluded.epg_id ELSE channels.epg_id END, " +
                "order_index = excluded.order_index, tv_archive = excluded.tv_archive, tv_archive_duration = excluded.tv_archive_duration";
        try (SQLiteStatement stmt = db.compileStatement(sql)) {
            // All rows commit together. If any execute throws, endTransaction runs without
            // setTransactionSuccessful and the whole batch rolls back.
            db.beginTransactionNonExclusive();
            try {
                for (Channel channel : channels) {
                    // The compiled statement is reused for every row, so bindings are reset before
                    // each one.
                    stmt.clearBindings();
                    stmt.bindLong(1, channel.getId());
                    stmt.bindLong(2, channel.getNumber());
                    stmt.bindString(3, channel.getName() != null ? channel.getName() : "");
                    // Nulls are bound as '' and the logo is trimmed, so a missing or
                    // whitespace-only logo reaches the CASE as '' and the stored logo is kept.
                    stmt.bindString(4, channel.getLogoUrl() != null ? channel.getLogoUrl().trim() : "");
                    stmt.bindString(5, channel.getStreamUrl() != null ? channel.getStreamUrl() : "");
                    stmt.bindString(6, channel.getCategoryId() != null ? channel.getCategoryId() : "");
                    stmt.bindString(7, channel.getEpgChannelId() != null ? channel.getEpgChannelId() : "");
                    stmt.bindLong(8, channel.isFavorite() ? 1 : 0);
                    stmt.bindLong(9, channel.getOrderIndex());
                    stmt.bindLong(10, channel.isHidden() ? 1 : 0);
                    stmt.bindLong(11, channel.getTvArchive());
                    stmt.bindLong(12, channel.getTvArchiveDuration());
                    stmt.bindLong(13, channel.getEpgTimeOffset());
                    stmt.bindString(14, channel.getCustomEpgId() != null ? channel.getCustomEpgId() : "");
                    stmt.execute();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public List<Channel> getChannels(String categoryId, int limit, String sortOption) {
        List<Channel> channels = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();

        String orderBy;
        if ("alpha".equalsIgnoreCase(sortOption) || "name".equalsIgnoreCase(sortOption)) {
            orderBy = "name COLLATE NOCASE ASC";
        } else if ("alpha_desc".equalsIgnoreCase(sortOption) || "name_desc".equalsIgnoreCase(sortOption)) {
            orderBy = "name COLLATE NOCASE DESC";
        } else if ("num".equalsIgnoreCase(sortOption) || "number".equalsIgnoreCase(sortOption)) {
            orderBy = "num ASC, order_index ASC";
        } else if ("recent".equalsIgnoreCase(sortOption)) {
            // Channels never watched get 0 and sort after all watched ones.
            orderBy = "(SELECT COALESCE(MAX(watched_at), 0) FROM recent_channels WHERE channel_id = channels.id) DESC, order_index ASC";
        } else if ("fav".equalsIgnoreCase(sortOption) || "fav_first".equalsIgnoreCase(sortOption) || "favorite".equalsIgnoreCase(sortOption)) {
            orderBy = "is_favorite DESC, order_index ASC, num ASC";
        } else {
            // Unknown options, including "server", fall back to playlist order.
            orderBy = "order_index ASC, num ASC";
        }

        String limitClause = "";
        // A limit of zero or below means no LIMIT clause.
        if (limit > 0) {
            limitClause = " LIMIT " + limit;
        }

        Cursor cursor = null;
        Set<String> hiddenIds = null;
        // A null categoryId takes the ALL path.
        if (categoryId != null && !categoryId.equals("ALL")) {
            if (categoryId.equals("FAV")) {
                cursor = db.rawQuery("SELECT id, num, name, logo, url, category_id, epg_id, is_favorite, order_index, is_hidden, tv_archive, tv_archive_duration, epg_time_offset, custom_epg_id " +
                        "FROM channels WHERE is_favorite = 1 AND is_hidden = 0 ORDER BY " + orderBy + limitClause, null);
            } else if (categoryId.equals("RECENT")) {
                // RECENT ignores sortOption and the limit clause and always orders by watch time
                // with at most 50 rows. A smaller caller limit is still enforced by the loop
                // below.
                cursor = db.rawQuery("SELECT c.id, c.num, c.name, c.logo, c.url, c.category_id, c.epg_id, c.is_favorite, c.order_index, c.is_hidden, c.tv_archive, c.tv_archive_duration, c.epg_time_offset, c.custom_epg_id " +
                        "FROM channels c INNER JOIN recent_channels r ON c.id = r.channel_id " +
                        "WHERE c.is_hidden = 0 ORDER BY r.watched_at DESC LIMIT 50", null);
            } else if (categoryId != null && categoryId.startsWith("CUSTOM_")) {
                // "CUSTOM_" is 7 characters, so "CUSTOM_12" gives group id "12".
                String groupId = categoryId.substring(7);
                cursor = db.rawQuery("SELECT id, num, name, logo, url, category_id, epg_id, is_favorite, order_index, is_hidden, tv_archive, tv_archive_duration, epg_time_offset, custom_epg_id " +
                        "FROM channels WHERE id IN (SELECT channel_id FROM custom_group_channels WHERE group_id = ?) AND is_hidden = 0 ORDER BY " + orderBy + limitClause, new String[]{groupId});
            } else {
                cursor = db.rawQuery("SELECT id, num, name, logo, url, category_id, epg_id, is_favorite, order_index, is_hidden, tv_archive, tv_archive_duration, epg_time_offset, custom_epg_id " +
                        "FROM channels WHERE category_id = ? AND is_hidden = 0 ORDER BY " + orderBy + limitClause, new String[]{categoryId});
            }
        } else {
            // "ALL" category selected
            hiddenIds = getHiddenCategoryIds("live");
            hiddenIds.addAll(getSensitiveCategoryIds("live"));
            
            // Fetch extra rows since hidden and sensitive categories are filtered out below;
            // 1000 rows when no limit is given
            int finalLimit = limit > 0 ? Math.max(limit * 2, 600) : 1000;
            // Over-fetch example: limit 300 fetches max(600, 600) = 600 rows, limit 400 fetches
            // 800, and limit 0 fetches 1000. The filtering below can still leave fewer than the
            // limit.
            String sql = "SELECT id, num, name, logo, url, category_id, epg_id, is_favorite, order_index, is_hidden, tv_archive, tv_archive_duration, epg_time_offset, custom_epg_id " +
                    "FROM channels WHERE is_hidden = 0 ORDER BY " + orderBy + " LIMIT " + finalLimit;
            cursor = db.rawQuery(sql, null);
        }
        if (cursor != null) {
            boolean isKidsMode = ProfileManager.isKidsMode(mContext);
            while (cursor.moveToNext()) {
                String catId = cursor.getString(5);
                
                // Exclude hidden/sensitive categories from the "ALL" listing
                if (hiddenIds != null && !hiddenIds.isEmpty() && catId != null && hiddenIds.contains(catId)) {
                    continue;
                }
                
                String channelName = cursor.getString(2);
                
                // In Kids Mode, skip sensitive or parental-locked channels
                if (isKidsMode) {
                    if (isSensitiveName(channelName) || isChannelParentalLocked(cursor.getInt(0), catId, channelName)) {
                        continue;
                    }
                }

                Channel channel = new Channel(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        channelName,
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getInt(7) == 1,
                        cursor.getInt(8),
                        cursor.getInt(9) == 1,
                        cursor.getInt(10),
                        cursor.getInt(11),
                        cursor.getInt(12),
                        cursor.getString(13)
                );
                channels.add(channel);
                // The limit counts rows that survived filtering, not rows read.
                if (limit > 0 && channels.size() >= limit) {
                    break;
                }
            }
            cursor.close();
        }
        return channels;
    }

    public List<Channel> getChannels(String categoryId, String sortOption) {
        int defLimit = 0;
        // Cap the "ALL" listing so large playlists stay light
        if (categoryId == null || "ALL".equals(categoryId)) {
            // Only the ALL listing (or null) gets a default cap of 300. Single categories are
            // unlimited.
            defLimit = 300;
        }
        return getChannels(categoryId, defLimit, sortOption);
    }

    public List<Channel> getChannels(String categoryId) {
        return getChannels(categoryId, "server");
    }

    /**
     * Lightweight per-channel EPG mapping: stream id, name, provider EPG id and user-set EPG id.
     */
    public static class ChannelEpgInfo {
        public final int streamId;
        public final String name;
        public final String epgId;
        public final String customEpgId;

        public ChannelEpgInfo(int streamId, String name, String epgId, String customEpgId) {
            this.streamId = streamId;
            this.name = name;
            this.epgId = epgId;
            this.customEpgId = customEpgId;
        }
    }

    public List<ChannelEpgInfo> getChannelEpgInfoList() {
        List<ChannelEpgInfo> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // All channels, hidden ones included, in no particular order.
        Cursor cursor = db.rawQuery("SELECT id, name, epg_id, custom_epg_id FROM channels", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(new ChannelEpgInfo(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3)
                ));
            }
            cursor.close();
        }
        return list;
    }

    public void insertMoviesBatch(List<Movie> movies) {
        if (movies == null || movies.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        // Movie upsert. is_hidden is written only on first insert. Rating is kept when the
        // incoming value is empty, '0', '0.0', 'null' or 'none', and year is kept when empty, so a
        // sparse refresh does not wipe known metadata.
        String sql = "INSERT INTO movies (id, name, logo, url, category_id, extension, rating, year, order_index, is_hidden) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                "ON CONFLICT(id) DO UPDATE SET " +
                "name = excluded.name, " +
                "logo = CASE WHEN excluded.logo IS NOT NULL AND excluded.logo != '' AND excluded.logo != 'null' AND excluded.logo != 'none' AND excluded.logo != 'false' THEN excluded.logo ELSE movies.logo END, " +
                "url = excluded.url, " +
                "category_id = excluded.category_id, " +
                "extension = excluded.extension, " +
                "rating = CASE WHEN excluded.rating IS NOT NULL AND excluded.rating != '' AND excluded.rating != '0' AND excluded.rating != '0.0' AND excluded.rating != 'null' AND excluded.rating != 'none' THEN excluded.rating ELSE movies.rating END, " +
                "year = CASE WHEN excluded.year IS NOT NULL AND excluded.year != '' THEN excluded.year ELSE movies.year END, " +
                "order_index = excluded.order_index";
        try (SQLiteStatement stmt = db.compileStatement(sql)) {
            db.beginTransactionNonExclusive();
            try {
                for (Movie movie : movies) {
                    stmt.clearBindings();
                    stmt.bindLong(1, movie.getId());
                    stmt.bindString(2, movie.getName() != null ? movie.getName() : "");
                    stmt.bindString(3, movie.getLogoUrl() != null ? movie.getLogoUrl().trim() : "");
                    stmt.bindString(4, movie.getStreamUrl() != null ? movie.getStreamUrl() : "");
                    stmt.bindString(5, movie.getCategoryId() != null ? movie.getCategoryId() : "");
                    stmt.bindString(6, movie.getExtension() != null ? movie.getExtension() : "mp4");
                    // Trimmed so that " 0 " matches the '0' check in the upsert and keeps the
                    // stored rating.
                    stmt.bindString(7, movie.getRating() != null ? movie.getRating().trim() : "");
                    stmt.bindString(8, movie.getYear() != null ? movie.getYear().trim() : "");
                    stmt.bindLong(9, movie.getOrderIndex());
                    stmt.bindLong(10, movie.isHidden() ? 1 : 0);
                    stmt.execute();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public Movie getMovie(int movieId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        Movie movie = null;
        try {
            // [cast] is bracketed because CAST is an SQL keyword. Column positions must stay in
            // step with the cursor indices below.
            String query = "SELECT id, name, logo, url, category_id, extension, rating, year, order_index, is_hidden, plot, [cast], director FROM movies WHERE id = ? LIMIT 1";
            cursor = db.rawQuery(query, new String[]{String.valueOf(movieId)});
            if (cursor != null && cursor.moveToFirst()) {
                movie = new Movie(
                        cursor.getInt(0), // id
                        cursor.getString(1), // name
                        cursor.getString(2), // logo
                        cursor.getString(3), // url
                        cursor.getString(4), // category_id
                        cursor.getString(5), // extension
                        cursor.getString(6), // rating
                        cursor.getString(7), // year
                        cursor.getInt(8), // order_index
                        cursor.getInt(9) == 1 // hidden
                );
                movie.setPlot(cursor.getString(10));
                movie.setCast(cursor.getString(11));
                movie.setDirector(cursor.getString(12));
            }
        } catch (Exception fallbackError) {
            // Fall back to the basic columns when the extended ones are not available
            try {
                // The failed first cursor is closed before the variable is reused. The finally
                // block only sees the second cursor.
                if (cursor != null) cursor.close();
                // The column list and order must match the first ten columns of the extended
                // query, because the same constructor argument order is used.
                String query = "SELECT id, name, logo, url, category_id, extension, rating, year, order_index, is_hidden FROM movies WHERE id = ? LIMIT 1";
                cursor = db.rawQuery(query, new String[]{String.valueOf(movieId)});
                if (cursor != null && cursor.moveToFirst()) {
                    movie = new Movie(
                            cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                            cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7),
                            cursor.getInt(8), cursor.getInt(9) == 1
                    );
                }
            } catch (Exception ignored) {}
        } finally {
            if (cursor != null) cursor.close();
        }
        return movie;
    }

    public Series getSeriesById(int seriesId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        Series series = null;

        String selectQuery = "SELECT id, name, logo, category_id, rating, plot, order_index, is_hidden FROM series WHERE id = ? LIMIT 1";

        // There is no try/finally here, so a query exception propagates to the caller. In
        // getRecentlyWatchedSeries it ends the loop, and only the series already collected are
        // returned.
        cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(seriesId)});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Constructor order is id, name, logo, category_id, rating, plot, order_index,
                // hidden. This differs from the column order used for Movie.
                series = new Series(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5),
                        cursor.getInt(6),
                        cursor.getInt(7) == 1
                );
            }
            cursor.close();
        }

        return series;
    }

    /**
     * Berekent het exacte aantal uniek unfinished films
     * (bekeken tijd >= 2 minuten, nog niet voltooid).
     */
    public int getContinueWatchingMoviesCount() {
        // With no context, the SharedPreferences cannot be read, so the count is 0. Any later
        // failure also yields 0.
        if (mContext == null) return 0;
        try {
            SharedPreferences prefs = mContext.getSharedPreferences("dorvato_resume_prefs", Context.MODE_PRIVATE);
            Map<String, ?> all = prefs.getAll();
            int count = 0;
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                // "pos_series_" keys also start with "pos_", so they must be excluded here.
                // Otherwise episodes would be counted as movies.
                if (entry.getKey().startsWith("pos_") && !entry.getKey().startsWith("pos_series_")) {
                    Object val = entry.getValue();
                    if (val instanceof Number) {
                        long pos = ((Number) val).longValue();
                        // Positions are in milliseconds, and 120000 is the 2-minute threshold.
                        if (pos >= 120000L) {
                            try {
                                // 4 is the length of "pos_". A non-numeric suffix throws
                                // NumberFormatException, which skips only that entry.
                                int movieId = Integer.parseInt(entry.getKey().substring(4));
                                // Must not be flagged as completed
                                boolean isCompleted = prefs.getBoolean("watched_completed_" + movieId, false);
                                if (!isCompleted) {
                                    // A missing type is treated as a movie.
                                    String type = prefs.getString("type_" + movieId, "movie");
                                    if (!"series".equals(type)) {
                                        count++;
                                    }
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                }
            }
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Berekent het exacte aantal uniek unfinished series/afleveringen
     * (bekeken tijd >= 2 minuten, nog niet voltooid).
     */
    public int getContinueWatchingSeriesCount() {
        if (mContext == null) return 0;
        try {
            SharedPreferences prefs = mContext.getSharedPreferences("dorvato_resume_prefs", Context.MODE_PRIVATE);
            Map<String, ?> all = prefs.getAll();
            int count = 0;
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                if (entry.getKey().startsWith("pos_series_")) {
                    Object val = entry.getValue();
                    if (val instanceof Number) {
                        long pos = ((Number) val).longValue();
                        if (pos >= 120000L) {
                            try {
                                // 11 is the length of "pos_series_".
                                int epId = Integer.parseInt(entry.getKey().substring(11));
                                boolean isCompleted = prefs.getBoolean("watched_completed_series_" + epId, false);
                                if (!isCompleted) {
                                    count++;
                                }
                            } catch (Exception ignored) {}
                        }
                    }
                }
            }
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String cleanTitle(String rawName) {
        if (rawName == null) return "";
        // Strip things like [4K], (2024), etc.
        String result = rawName.replaceAll("\\s*\\[.*?\\]", "");
        result = result.replaceAll("\\s*\\(.*?\\)", "");
        
        // Strip common technical/branding tags
        result = result.replaceAll("(?i)\\b(4k|uhd|fhd|hd|1080p|720p|hevc|x265|x264|nl\\s*subs?|en\\s*subs?)\\b", "");
        
        // Remove separators
        result = result.replaceAll("(?i)[\\|\\-\u2013\u2014]", " ");
        result = result.replaceAll("\\s+", " ").trim();
        // If stripping leaves nothing, the trimmed raw name is returned instead of an empty
        // string. Null input still gives "".
        return result.isEmpty() ? rawName.trim() : result;
    }

    public static String extractYear(String name, String yearHint) {
        if (yearHint != null && !yearHint.trim().isEmpty()) {
            String cleanY = yearHint.trim();
            if (cleanY.length() >= 4) {
                String y = cleanY.substring(0, 4);
                // Only the first four characters of the hint are checked, so "2019-05-01" gives
                // "2019". Hints outside 1900–2099 fall through to the name search.
                if (y.matches("^(19|20)\\d\\d$")) {
                    return y;
                }
            }
        }
        if (name != null) {
            Pattern pattern = Pattern.compile("\\b(19\\d\\d|20\\d\\d)\\b");
            Matcher matcher = pattern.matcher(name);
            String lastMatch = "";
            // Keeps the last year in the name, so "Blade Runner 2049 (2017)" gives 2017, not 2049.
            while (matcher.find()) {
                lastMatch = matcher.group(1);
            }
            if (!lastMatch.isEmpty()) return lastMatch;
        }
        return "";
    }

    private static float parseRating(String ratingStr) {
        if (ratingStr == null || ratingStr.trim().isEmpty()) return 0.0f;
        try {
            // Every character except digits and dots is removed before parsing, so "IMDb 7.2"
            // becomes 7.2. A leftover like "1.2.3" fails to parse and ends as 0.
            String clean = ratingStr.replaceAll("[^0-9.]", "").trim();
            if (!clean.isEmpty()) {
                return Float.parseFloat(clean);
            }
        } catch (Exception e) {}
        return 0.0f;
    }

    /**
     * Retrieves recently watched movies sorted by last viewed timestamp descending.
     */
    public List<Movie> getRecentlyWatchedMovies(int limit) {
        List<Movie> result = new ArrayList<>();
        if (mContext == null) return result;
        try {
            SharedPreferences prefs = mContext.getSharedPreferences("dorvato_resume_prefs", Context.MODE_PRIVATE);
            Map<String, ?> all = prefs.getAll();
            Map<Integer, Long> movieTimes = new HashMap<>();

            // 1. Gather watched movies (completed, >= 7% watched or >= 2 minutes)
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith("pos_") && !key.startsWith("pos_series_")) {
                    Object val = entry.getValue();
                    if (val instanceof Number) {
                        try {
                            int movieId = Integer.parseInt(key.substring(4));
                            long pos = ((Number) val).longValue();
                            long dur = prefs.getLong("dur_" + movieId, 0L);
                            boolean isCompleted = prefs.getBoolean("watched_completed_" + movieId, false);
                            // A movie qualifies if it is completed, watched for at least 7% of a
                            // known duration (7 minutes of 100 already counts), or watched for 2
                            // minutes. A duration of 0 skips the ratio test and avoids dividing by
                            // zero.
                            boolean qualifies = isCompleted || (dur > 0 && ((double)pos / (double)dur >= 0.07)) || pos >= 120000L;
                            if (qualifies) {
                                String type = prefs.getString("type_" + movieId, "movie");
                                if (!"series".equals(type)) {
                                    // A missing time_ entry gives 0, which sorts such movies last.
                                    long timestamp = prefs.getLong("time_" + movieId, 0L);
                                    Long existing = movieTimes.get(movieId);
                                    // The same id can come from both a pos_ and a watched_time_
                                    // entry. Only the latest timestamp is kept.
                                    if (existing == null || timestamp > existing) {
                                        movieTimes.put(movieId, timestamp);
                                    }
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                } else if (key.startsWith("watched_time_") && !key.startsWith("watched_time_series_")) {
                    try {
                        // 13 is the length of "watched_time_". Here the entry's own value is the
                        // timestamp.
                        int movieId = Integer.parseInt(key.substring(13));
                        String type = prefs.getString("watched_type_" + movieId, "movie");
                        if (!"series".equals(type)) {
                            // The watched_ position and duration take precedence, falling back to
                            // the plain pos_ and dur_ values, then to 0.
                            long pos = prefs.getLong("watched_pos_" + movieId, prefs.getLong("pos_" + movieId, 0L));
                            long dur = prefs.getLong("watched_dur_" + movieId, prefs.getLong("dur_" + movieId, 0L));
                            boolean isCompleted = prefs.getBoolean("watched_completed_" + movieId, false);
                            boolean qualifies = isCompleted || (dur > 0 && ((double)pos / (double)dur >= 0.07)) || pos >= 120000L;
                            if (qualifies) {
                                // A non-numeric stored value throws ClassCastException, which
                                // skips only this entry.
                                long timestamp = ((Number) entry.getValue()).longValue();
                                Long existing = movieTimes.get(movieId);
                                if (existing == null || timestamp > existing) {
                                    movieTimes.put(movieId, timestamp);
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }

            // 2. Sort descending by time
            List<Map.Entry<Integer, Long>> list = new ArrayList<>(movieTimes.entrySet());
            // Newest first. Equal timestamps keep HashMap iteration order, which is not fixed.
            Collections.sort(list, (a, b) -> Long.compare(b.getValue(), a.getValue()));

            for (Map.Entry<Integer, Long> item : list) {
                Movie m = getMovie(item.getKey());
                if (m != null) {
                    result.add(m);
                    // A limit of 0 or below returns every match. Ids with no database row are
                    // skipped and do not count toward the limit.
                    if (limit > 0 && result.size() >= limit) break;
                }
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Retrieves recently watched series/episodes sorted by last viewed timestamp descending.
     */
    public List<Series> getRecentlyWatchedSeries(int limit) {
        List<Series> result = new ArrayList<>();
        if (mContext == null) return result;
        try {
            SharedPreferences prefs = mContext.getSharedPreferences("dorvato_resume_prefs", Context.MODE_PRIVATE);
            Map<String, ?> all = prefs.getAll();
            Map<Integer, Long> seriesTimes = new HashMap<>();

            // 1. Gather watched episodes / series (completed, >= 7% watched or >= 2 minutes)
            for (Map.Entry<String, ?> entry : all.entrySet()) {
                String key = entry.getKey();
                if (key.startsWith("pos_series_")) {
                    Object val = entry.getValue();
                    if (val instanceof Number) {
                        try {
                            int epId = Integer.parseInt(key.substring(11));
                            long pos = ((Number) val).longValue();
                            long dur = prefs.getLong("dur_series_" + epId, 0L);
                            boolean isCompleted = prefs.getBoolean("watched_completed_series_" + epId, false);
                            boolean qualifies = isCompleted || (dur > 0 && ((double)pos / (double)dur >= 0.07)) || pos >= 120000L;
                            if (qualifies) {
                                long timestamp = prefs.getLong("time_series_" + epId, 0L);
                                Long existing = seriesTimes.get(epId);
                                if (existing == null || timestamp > existing) {
                                    seriesTimes.put(epId, timestamp);
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                } else if (key.startsWith("watched_time_series_")) {
                    try {
                        // 20 is the length of "watched_time_series_".
                        int epId = Integer.parseInt(key.substring(20));
                        long pos = prefs.getLong("watched_pos_series_" + epId, prefs.getLong("pos_series_" + epId, 0L));
                        long dur = prefs.getLong("watched_dur_series_" + epId, prefs.getLong("dur_series_" + epId, 0L));
                        boolean isCompleted = prefs.getBoolean("watched_completed_series_" + epId, false);
                        boolean qualifies = isCompleted || (dur > 0 && ((double)pos / (double)dur >= 0.07)) || pos >= 120000L;
                        if (qualifies) {
                            long timestamp = ((Number) entry.getValue()).longValue();
                            Long existing = seriesTimes.get(epId);
                            if (existing == null || timestamp > existing) {
                                seriesTimes.put(epId, timestamp);
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }

            // 2. Sort descending by time
            List<Map.Entry<Integer, Long>> list = new ArrayList<>(seriesTimes.entrySet());
            Collections.sort(list, (a, b) -> Long.compare(b.getValue(), a.getValue()));

            for (Map.Entry<Integer, Long> item : list) {
                Series s = getSeriesById(item.getKey());
                if (s != null) {
                    result.add(s);
                    // Same limit rule as for movies. Missing series rows are skipped.
                    if (limit > 0 && result.size() >= limit) break;
                }
            }
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Assigns a match percentage and reason to each movie based on pinned categories and watch history.
     */
    public void scoreMovies(List<Movie> allMovies, List<Movie> watchedMovies) {
        if (allMovies == null || allMovies.isEmpty()) return;
        boolean hasWatched = watchedMovies != null && !watchedMovies.isEmpty();

        // Without a context there are no pinned categories, so only history or the rating applies.
        Set<String> pinnedRecs = mContext != null 
                ? CategoryFormatter.getPinnedRecommendedCategories(mContext, "vod") 
                : Collections.emptySet();

        Map<String, String> pinnedNames = new HashMap<>();
        if (!pinnedRecs.isEmpty()) {
            for (String pid : pinnedRecs) {
                String cName = getCategoryName(pid);
                String formatted = CategoryFormatter.formatCategoryName(cName);
                // Falls back to a fixed label when the category name cannot be formatted.
                if (formatted == null || formatted.isEmpty()) {
                    formatted = "Gekozen categorie";
                }
                pinnedNames.put(pid, formatted);
            }
        }

        for (Movie target : allMovies) {
            float targetRating = parseRating(target.getRating());
            String targetCat = target.getCategoryId();

            // If pinned category matches, give a high matching score
            if (targetCat != null && pinnedRecs.contains(targetCat)) {
                String pName = pinnedNames.get(targetCat);
                if (pName == null) pName = "Gekozen categorie";
                // A pinned category skips all history scoring. Ratings ≥ 8 give 99, ≥ 7 give 97, ≥
                // 6 give 95, and anything else, including unparseable ratings, stays at 98.
                int highPercent = 98;
                if (targetRating >= 8.0f) {
                    highPercent = 99;
                } else if (targetRating >= 7.0f) {
                    highPercent = 97;
                } else if (targetRating >= 6.0f) {
                    highPercent = 95;
                }
                target.setMatchPercent(highPercent);
                target.setMatchReason("Jouw categorie: " + pName);
                continue;
            }

            if (!hasWatched) {
                // With no history, the percentage is the rating times ten, kept between 70 and 98.
                // A rating of 8.4 gives 84, 9.9 gives 98, 5.0 gives 70. A zero or unparseable
                // rating gives 75.
                int defaultPercent = targetRating > 0 ? Math.min(98, Math.max(70, Math.round(targetRating * 10.0f))) : 75;
                target.setMatchPercent(defaultPercent);
                target.setMatchReason("Top beoordeeld");
                continue;
            }
            String targetClean = cleanTitle(target.getName()).toLowerCase();
            int targetYear = 0;
            try {
                String yStr = extractYear(target.getName(), target.getYear());
                if (!yStr.isEmpty()) targetYear = Integer.parseInt(yStr);
            } catch (Exception ignored) {}

            int maxScore = 0;
            String bestReason = "";

            for (int i = 0; i < watchedMovies.size(); i++) {
                Movie watched = watchedMovies.get(i);
                if (watched == null) continue;

                // Assumes watchedMovies is ordered most recent first, as getRecentlyWatchedMovies
                // returns it. Index 0 gives 10, index 1 gives 8, and index 5 or later gives 0.
                int recencyBoost = Math.max(0, 10 - (i * 2));
                int score = recencyBoost;
                String reason = "";

                String watchedCat = watched.getCategoryId();
                // An empty category id never counts as a match, not even against another empty id.
                if (targetCat != null && !targetCat.isEmpty() && targetCat.equals(watchedCat)) {
                    score += 76;
                    reason = "Omdat je " + cleanTitle(watched.getName()) + " keek";
                } else {
                    // Without a category match the score restarts at 52 rather than adding to the
                    // recency boost, so recency only counts for same-category titles. The 72 floor
                    // below lifts any such path to at least 72.
                    score = 52;
                    reason = "Aanbevolen";
                }

                // Title word overlap check
                String watchedClean = cleanTitle(watched.getName()).toLowerCase();
                if (!targetClean.isEmpty() && !watchedClean.isEmpty()) {
                    String[] parts = watchedClean.split("\\s+");
                    int matchedWords = 0;
                    for (String p : parts) {
                        if (p.length() >= 4 && targetClean.contains(p)) {
                            matchedWords++;
                        }
                    }
                    // Words are matched as substrings of the target title, not as whole words. A
                    // match needs two watched words of at least 4 characters, or a single-word
                    // watched title of at least 5 characters. Example: "dark knight" against "the
                    // dark knight rises" matches on both words.
                    if (matchedWords >= 2 || (parts.length == 1 && parts[0].length() >= 5 && targetClean.contains(parts[0]))) {
                        score += 28;
                        reason = "Reeks: " + cleanTitle(watched.getName());
                    }
                }

                // Year check
                if (targetYear > 0) {
                    try {
                        String wStr = extractYear(watched.getName(), watched.getYear());
                        if (!wStr.isEmpty()) {
                            int wYear = Integer.parseInt(wStr);
                            int diff = Math.abs(targetYear - wYear);
                            if (diff <= 3) {
                                score += 8;
                            } else if (diff <= 6) {
                                score += 4;
                            }
                        }
                    } catch (Exception ignored) {}
                }

                // Rating bump
                if (targetRating >= 8.0f) {
                    score += 12;
                } else if (targetRating >= 7.0f) {
                    score += 8;
                } else if (targetRating >= 6.0f) {
                    score += 4;
                }

                // Strict greater-than, so on equal scores the earlier (more recent) watched title
                // keeps its reason.
                if (score > maxScore) {
                    maxScore = score;
                    bestReason = reason;
                }
            }

            // The raw score can pass 100. For example, the most recent watched title (10) + same
            // category (76) + title overlap (28) + year within 3 (8) + rating ≥ 8 (12) = 134,
            // which is clamped to 99. If every watched entry is null, maxScore stays 0, giving 72
            // with an empty reason.
            int finalPercent = Math.min(99, Math.max(72, maxScore));
            target.setMatchPercent(finalPercent);
            target.setMatchReason(bestReason);
        }
    }

    public void scoreSeries(List<Series> allSeries, List<Series> watchedSeries) {
        if (allSeries == null || allSeries.isEmpty()) return;
        boolean hasWatched = watchedSeries != null && !watchedSeries.isEmpty();

        Set<String> pinnedRecs = mContext != null 
                ? CategoryFormatter.getPinnedRecommendedCategories(mContext, "series") 
                : Collections.emptySet();

        Map<String, String> pinnedNames = new HashMap<>();
        if (!pinnedRecs.isEmpty()) {
            for (String pid : pinnedRecs) {
                String cName = getCategoryName(pid);
                String formatted = CategoryFormatter.formatCategoryName(cName);
                if (formatted == null || formatted.isEmpty()) {
                    formatted = "Gekozen categorie";
                }
                pinnedNames.put(pid, formatted);
            }
        }

        for (Series target : allSeries) {
            float targetRating = parseRating(target.getRating());
            String targetCat = target.getCategoryId();

            if (targetCat != null && pinnedRecs.contains(targetCat)) {
                String pName = pinnedNames.get(targetCat);
                if (pName == null) pName = "Gekozen categorie";
                int highPercent = 98;
                if (targetRating >= 8.0f) {
                    highPercent = 99;
                } else if (targetRating >= 7.0f) {
                    highPercent = 97;
                } else if (targetRating >= 6.0f) {
                    highPercent = 95;
                }
                target.setMatchPercent(highPercent);
                target.setMatchReason("Jouw categorie: " + pName);
                continue;
            }

            if (!hasWatched) {
                int defaultPercent = targetRating > 0 ? Math.min(98, Math.max(70, Math.round(targetRating * 10.0f))) : 75;
                target.setMatchPercent(defaultPercent);
                target.setMatchReason("Top beoordeeld");
                continue;
            }
            String targetClean = cleanTitle(target.getName()).toLowerCase();

            int maxScore = 0;
            String bestReason = "";

            for (int i = 0; i < watchedSeries.size(); i++) {
                Series watched = watchedSeries.get(i);
                if (watched == null) continue;

                int recencyBoost = Math.max(0, 10 - (i * 2));
                int score = recencyBoost;
                String reason = "";

                String watchedCat = watched.getCategoryId();
                if (targetCat != null && !targetCat.isEmpty() && targetCat.equals(watchedCat)) {
                    score += 76;
                    reason = "Omdat je " + cleanTitle(watched.getName()) + " keek";
                } else {
                    score = 52;
                    reason = "Aanbevolen";
                }

                String watchedClean = cleanTitle(watched.getName()).toLowerCase();
                if (!targetClean.isEmpty() && !watchedClean.isEmpty()) {
                    String[] parts = watchedClean.split("\\s+");
                    int matchedWords = 0;
                    for (String p : parts) {
                        if (p.length() >= 4 && targetClean.contains(p)) {
                            matchedWords++;
                        }
                    }
                    if (matchedWords >= 2 || (parts.length == 1 && parts[0].length() >= 5 && targetClean.contains(parts[0]))) {
                        score += 28;
                        reason = "Reeks: " + cleanTitle(watched.getName());
                    }
                }

                if (targetRating >= 8.0f) {
                    score += 12;
                } else if (targetRating >= 7.0f) {
                    score += 8;
                } else if (targetRating >= 6.0f) {
                    score += 4;
                }

                if (score > maxScore) {
                    maxScore = score;
                    bestReason = reason;
                }
            }

            // Same clamp as for movies, with no year bonus. The highest raw score is 10 + 76 + 28
            // + 12 = 126, which becomes 99.
            int finalPercent = Math.min(99, Math.max(72, maxScore));
            target.setMatchPercent(finalPercent);
            target.setMatchReason(bestReason);
        }
    }

    /**
     * Number of movie recommendations: up to 50, bounded by the number of movies
     */
    public int getRecommendedMoviesCount() {
        // Example: 12 movies give 12, 300 movies give 50.
        if (mContext == null) return 0;
        return Math.min(50, getMoviesCount());
    }

    /**
     * Get movie recommendations based on pinned categories and recently watched items,
     * filled up with top-rated movies and, if still empty, the newest movies
     */
    public List<eu.dorvato.app.data.model.Movie> getRecommendedMovies(int limit) {
        List<eu.dorvato.app.data.model.Movie> recommendations = new ArrayList<>();
        
        // The profile and pinned-category lookups need a context; without one the result is an
        // empty list.
        if (mContext == null) return recommendations;
        
        // Get recently watched movies
        List<eu.dorvato.app.data.model.Movie> recentlyWatched = getRecentlyWatchedMovies(20);
        
        // Collect recently watched ids and their categories
        Set<Integer> recentlyWatchedIds = new java.util.HashSet<>();
        // This set supplies the IN list of the secondary step. The LinkedHashSet collapses
        // repeated categories while keeping first-seen order.
        Set<String> watchedCategoryIds = new java.util.LinkedHashSet<>();
        
        for (eu.dorvato.app.data.model.Movie movie : recentlyWatched) {
            recentlyWatchedIds.add(movie.getId());
            if (movie.getCategoryId() != null && !movie.getCategoryId().isEmpty()) {
                watchedCategoryIds.add(movie.getCategoryId());
            }
        }

        String type = "vod";
        boolean isKidsMode = ProfileManager.isKidsMode(mContext);
        Set<String> hiddenVodCategoryIds = getHiddenCategoryIds("vod");
        Set<String> hiddenMovieCategoryIds = getHiddenCategoryIds("movie");
        // A category hidden under either "vod" or "movie" is excluded from the pinned, secondary
        // and top-rated steps. In kids mode the set also takes the sensitive categories of both
        // types.
        Set<String> combinedHiddenIds = new java.util.HashSet<>(hiddenVodCategoryIds);
        combinedHiddenIds.addAll(hiddenMovieCategoryIds);

        if (isKidsMode) {
            Set<String> sensitiveVodCategoryIds = getSensitiveCategoryIds("vod");
            Set<String> sensitiveMovieCategoryIds = getSensitiveCategoryIds("movie");
            combinedHiddenIds.addAll(sensitiveVodCategoryIds);
            combinedHiddenIds.addAll(sensitiveMovieCategoryIds);
        }

        SQLiteDatabase db = this.getReadableDatabase();

        // Applied before any query, so every LIMIT below gets a positive value and the remaining
        // count in the top-rated step is at least 1.
        if (limit <= 0) {
            limit = 50; // Default to 50 items
        }

        // PRIORITIZE PINNED CATEGORIES: take movies from pinned categories first
        java.util.Set<String> pinnedCategories = eu.dorvato.app.ui.util.CategoryFormatter.getPinnedRecommendedCategories(mContext, type);
        
        if (!pinnedCategories.isEmpty()) {
            StringBuilder pinnedCatPlaceholders = new StringBuilder();
            for (String catId : pinnedCategories) {
                if (!combinedHiddenIds.contains(catId)) {
                    if (pinnedCatPlaceholders.length() > 0) pinnedCatPlaceholders.append(",");
                    // Category ids are inlined as SQL string literals, so each single quote is
                    // doubled: a'b becomes 'a''b'. Hidden categories are left out, and if every
                    // pinned category is hidden the list stays empty and no query runs.
                    pinnedCatPlaceholders.append("'").append(catId.replace("'", "''")).append("'");
                }
            }
            if (pinnedCatPlaceholders.length() > 0) {
                // Unrated rows (NULL, empty or '0') sort last, the rest by numeric rating highest
                // first, and id breaks ties with the newest first. For ratings "7.5", "0" and
                // "8.2" the order is 8.2, 7.5, 0.
                String query = "SELECT id, name, logo, url, category_id, extension, rating, year, order_index, is_hidden FROM movies WHERE is_hidden = 0 AND category_id IN (" 
                               + pinnedCatPlaceholders.toString() + ") ORDER BY CASE WHEN rating IS NULL OR rating = '' OR rating = '0' THEN 1 ELSE 0 END, CAST(rating AS REAL) DESC, id DESC LIMIT " + limit;
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(query, null);
                    if (cursor != null) {
                        while (cursor.moveToNext() && recommendations.size() < limit) {
                            int id = cursor.getInt(0);
                            // Recently watched items are never added by the pinned, secondary or
                            // top-rated steps.
                            if (recentlyWatchedIds.contains(id)) continue;
                            String name = cursor.getString(1);
                            if (isKidsMode && isSensitiveName(name)) continue;
                            String logo = cursor.getString(2);
                            String url = cursor.getString(3);
                            String categoryId = cursor.getString(4);
                            String extension = cursor.getString(5);
                            String rating = cursor.getString(6);
                            String year = cursor.getString(7);
                            int orderIndex = cursor.getInt(8);
                            // Always false here, because the query keeps only rows with is_hidden
                            // = 0.
                            boolean isHidden = cursor.getInt(9) == 1;
                            recommendations.add(new eu.dorvato.app.data.model.Movie(id, name, logo, url, categoryId, extension, rating, year, orderIndex, isHidden));
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
        }

        // SECONDARY: If pinned categories didn't provide enough, use categories from recently watched
        if (recommendations.size() < limit && !watchedCategoryIds.isEmpty()) {
            StringBuilder categoryPlaceholders = new StringBuilder();
            for (String catId : watchedCategoryIds) {
                if (!combinedHiddenIds.contains(catId)) {
                    if (categoryPlaceholders.length() > 0) categoryPlaceholders.append(",");
                    categoryPlaceholders.append("'").append(catId.replace("'", "''")).append("'");
                }
            }

            if (categoryPlaceholders.length() > 0) {
                // LIMIT is the full limit, not the remaining count, because rows already collected
                // or recently watched are skipped in Java; the loop condition stops adding once
                // the list reaches limit.
                String query = "SELECT id, name, logo, url, category_id, extension, rating, year, order_index, is_hidden FROM movies WHERE is_hidden = 0 AND category_id IN (" 
                               + categoryPlaceholders.toString() + ") ORDER BY CASE WHEN rating IS NULL OR rating = '' OR rating = '0' THEN 1 ELSE 0 END, CAST(rating AS REAL) DESC, id DESC LIMIT " + limit;
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(query, null);
                    if (cursor != null) {
                        while (cursor.moveToNext() && recommendations.size() < limit) {
                            int id = cursor.getInt(0);
                            if (recentlyWatchedIds.contains(id)) continue;
                            boolean isDuplicate = false;
                            // Pinned and recently watched categories can overlap, so a row may
                            // already have been added by the pinned step. This is a linear scan
                            // over at most limit entries.
                            for (eu.dorvato.app.data.model.Movie m : recommendations) {
                                if (m.getId() == id) { isDuplicate = true; break; }
                            }
                            if (isDuplicate) continue;
                            
                            String name = cursor.getString(1);
                            if (isKidsMode && isSensitiveName(name)) continue;
                            String logo = cursor.getString(2);
                            String url = cursor.getString(3);
                            String categoryId = cursor.getString(4);
                            String extension = cursor.getString(5);
                            String rating = cursor.getString(6);
                            String year = cursor.getString(7);
                            int orderIndex = cursor.getInt(8);
                            boolean isHidden = cursor.getInt(9) == 1;
                            recommendations.add(new eu.dorvato.app.data.model.Movie(id, name, logo, url, categoryId, extension, rating, year, orderIndex, isHidden));
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
        }

        // FALLBACK 1: If we don't have enough recommendations yet, add top-rated movies from categories that are not hidden
        if (recommendations.size() < limit) {
            // Ids are ints, so they are joined unquoted; both the collected ids and the recently
            // watched ids end up in the NOT IN list.
            StringBuilder excludeIdsPlaceholders = new StringBuilder();
            for (eu.dorvato.app.data.model.Movie m : recommendations) {
                if (excludeIdsPlaceholders.length() > 0) excludeIdsPlaceholders.append(",");
                excludeIdsPlaceholders.append(m.getId());
            }
            for (Integer id : recentlyWatchedIds) {
                if (excludeIdsPlaceholders.length() > 0) excludeIdsPlaceholders.append(",");
                excludeIdsPlaceholders.append(id);
            }

            // The clause is left out entirely when there is nothing to exclude.
            String excludeIdsClause = excludeIdsPlaceholders.length() > 0 ? " AND id NOT IN (" + excludeIdsPlaceholders.toString() + ")" : "";
            
            StringBuilder categoryExclusionClause = new StringBuilder();
            if (!combinedHiddenIds.isEmpty()) {
                // NOT IN gives NULL rather than true when category_id is NULL, so the IS NULL
                // branch is what keeps movies without a category in this step.
                categoryExclusionClause.append(" AND (category_id IS NULL OR category_id NOT IN (");
                boolean first = true;
                for (String catId : combinedHiddenIds) {
                    if (!first) categoryExclusionClause.append(",");
                    categoryExclusionClause.append("'").append(catId.replace("'", "''")).append("'");
                    first = false;
                }
                categoryExclusionClause.append("))");
            }

            // Only the remaining count is requested, and the id NOT IN clause already removes rows
            // collected so far, so no duplicate check is needed. Example: limit 50 with 30
            // collected asks for 20. Names skipped in kids mode can leave the list below limit.
            String query = "SELECT id, name, logo, url, category_id, extension, rating, year, order_index, is_hidden FROM movies WHERE is_hidden = 0" 
                           + excludeIdsClause + categoryExclusionClause.toString() + " ORDER BY CASE WHEN rating IS NULL OR rating = '' OR rating = '0' THEN 1 ELSE 0 END, CAST(rating AS REAL) DESC, id DESC LIMIT " + (limit - recommendations.size());
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, null);
                if (cursor != null) {
                    while (cursor.moveToNext() && recommendations.size() < limit) {
                        int id = cursor.getInt(0);
                        String name = cursor.getString(1);
                        if (isKidsMode && isSensitiveName(name)) continue;
                        String logo = cursor.getString(2);
                        String url = cursor.getString(3);
                        String categoryId = cursor.getString(4);
                        String extension = cursor.getString(5);
                        String rating = cursor.getString(6);
                        String year = cursor.getString(7);
                        int orderIndex = cursor.getInt(8);
                        boolean isHidden = cursor.getInt(9) == 1;
                        recommendations.add(new eu.dorvato.app.data.model.Movie(id, name, logo, url, categoryId, extension, rating, year, orderIndex, isHidden));
                    }
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        // FALLBACK 2: If still no recommendations, get latest/newest movies from database
        if (recommendations.isEmpty()) {
            String query = "SELECT id, name, logo, url, category_id, extension, rating, year, order_index, is_hidden FROM movies WHERE is_hidden = 0 ORDER BY id DESC LIMIT " + limit;
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(0);
                        String name = cursor.getString(1);
                        String logo = cursor.getString(2);
                        String url = cursor.getString(3);
                        String categoryId = cursor.getString(4);
                        String extension = cursor.getString(5);
                        String rating = cursor.getString(6);
                        String year = cursor.getString(7);
                        int orderIndex = cursor.getInt(8);
                        boolean isHidden = cursor.getInt(9) == 1;
                        recommendations.add(new eu.dorvato.app.data.model.Movie(id, name, logo, url, categoryId, extension, rating, year, orderIndex, isHidden));
                    }
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        // APPLY SCORING against the recently watched movies
        scoreMovies(recommendations, recentlyWatched);
    
        return recommendations;
    }

    /**
     * Number of series recommendations: up to 50, bounded by the number of series
     */
    public int getRecommendedSeriesCount() {
        // Example: 12 series give 12, 300 series give 50.
        if (mContext == null) return 0;
        return Math.min(50, getSeriesCount());
    }

    /**
     * Get series recommendations based on pinned categories and recently watched items,
     * filled up with top-rated series and, if still empty, the newest series
     */
    public List<eu.dorvato.app.data.model.Series> getRecommendedSeries(int limit) {
        List<eu.dorvato.app.data.model.Series> recommendations = new ArrayList<>();
        
        // The profile and pinned-category lookups need a context; without one the result is an
        // empty list.
        if (mContext == null) return recommendations;
        
        // Get recently watched series
        List<eu.dorvato.app.data.model.Series> recentlyWatched = getRecentlyWatchedSeries(20);
        
        // Collect recently watched ids and their categories
        java.util.Set<Integer> recentlyWatchedIds = new java.util.HashSet<>();
        java.util.Set<String> categoryIds = new java.util.LinkedHashSet<>();
        
        for (eu.dorvato.app.data.model.Series series : recentlyWatched) {
            recentlyWatchedIds.add(series.getId());
            if (series.getCategoryId() != null && !series.getCategoryId().isEmpty()) {
                categoryIds.add(series.getCategoryId());
            }
        }

        boolean isKidsMode = ProfileManager.isKidsMode(mContext);
        // Only categories of type "series" are excluded here, plus the sensitive "series"
        // categories in kids mode.
        Set<String> excludedCategoryIds = new java.util.HashSet<>(getHiddenCategoryIds("series"));
        if (isKidsMode) excludedCategoryIds.addAll(getSensitiveCategoryIds("series"));

        SQLiteDatabase db = this.getReadableDatabase();

        // Applied before any query, so every LIMIT below gets a positive value.
        if (limit <= 0) {
            limit = 50; // Default to 50 items
        }

        // PRIORITIZE PINNED CATEGORIES
        java.util.Set<String> pinnedCategories = eu.dorvato.app.ui.util.CategoryFormatter.getPinnedRecommendedCategories(mContext, "series");
        
        if (!pinnedCategories.isEmpty()) {
            StringBuilder pinnedCatPlaceholders = new StringBuilder();
            for (String catId : pinnedCategories) {
                if (!excludedCategoryIds.contains(catId)) {
                    if (pinnedCatPlaceholders.length() > 0) pinnedCatPlaceholders.append(",");
                    pinnedCatPlaceholders.append("'").append(catId.replace("'", "''")).append("'");
                }
            }
            if (pinnedCatPlaceholders.length() > 0) {
                String query = "SELECT id, name, logo, category_id, rating, plot, order_index, is_hidden FROM series WHERE is_hidden = 0 AND category_id IN (" 
                               + pinnedCatPlaceholders.toString() + ") ORDER BY CASE WHEN rating IS NULL OR rating = '' OR rating = '0' THEN 1 ELSE 0 END, CAST(rating AS REAL) DESC, id DESC LIMIT " + limit;
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(query, null);
                    if (cursor != null) {
                        while (cursor.moveToNext() && recommendations.size() < limit) {
                            int id = cursor.getInt(0);
                            if (recentlyWatchedIds.contains(id)) continue;
                            String name = cursor.getString(1);
                            if (isKidsMode && isSensitiveName(name)) continue;
                            String logo = cursor.getString(2);
                            String categoryId = cursor.getString(3);
                            String rating = cursor.getString(4);
                            String plot = cursor.getString(5);
                            int orderIndex = cursor.getInt(6);
                            boolean isHidden = cursor.getInt(7) == 1;
                            recommendations.add(new eu.dorvato.app.data.model.Series(id, name, logo, categoryId, rating, plot, orderIndex, isHidden));
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
        }

        // SECONDARY: categories from recently watched
        if (recommendations.size() < limit && !categoryIds.isEmpty()) {
            StringBuilder categoryPlaceholders = new StringBuilder();
            for (String catId : categoryIds) {
                if (!excludedCategoryIds.contains(catId)) {
                    if (categoryPlaceholders.length() > 0) categoryPlaceholders.append(",");
                    categoryPlaceholders.append("'").append(catId.replace("'", "''")).append("'");
                }
            }

            if (categoryPlaceholders.length() > 0) {
                String query = "SELECT id, name, logo, category_id, rating, plot, order_index, is_hidden FROM series WHERE is_hidden = 0 AND category_id IN (" 
                               + categoryPlaceholders.toString() + ") ORDER BY CASE WHEN rating IS NULL OR rating = '' OR rating = '0' THEN 1 ELSE 0 END, CAST(rating AS REAL) DESC, id DESC LIMIT " + limit;
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(query, null);
                    if (cursor != null) {
                        while (cursor.moveToNext() && recommendations.size() < limit) {
                            int id = cursor.getInt(0);
                            if (recentlyWatchedIds.contains(id)) continue;
                            // The pinned step may already have added this series when its category
                            // is also a recently watched one.
                            boolean isDuplicate = false;
                            for (eu.dorvato.app.data.model.Series s : recommendations) {
                                if (s.getId() == id) { isDuplicate = true; break; }
                            }
                            if (isDuplicate) continue;
                            
                            String name = cursor.getString(1);
                            if (isKidsMode && isSensitiveName(name)) continue;
                            String logo = cursor.getString(2);
                            String categoryId = cursor.getString(3);
                            String rating = cursor.getString(4);
                            String plot = cursor.getString(5);
                            int orderIndex = cursor.getInt(6);
                            boolean isHidden = cursor.getInt(7) == 1;
                            recommendations.add(new eu.dorvato.app.data.model.Series(id, name, logo, categoryId, rating, plot, orderIndex, isHidden));
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
        }

        // FALLBACK
        if (recommendations.size() < limit) {
            StringBuilder excludeIdsPlaceholders = new StringBuilder();
            for (eu.dorvato.app.data.model.Series s : recommendations) {
                if (excludeIdsPlaceholders.length() > 0) excludeIdsPlaceholders.append(",");
                excludeIdsPlaceholders.append(s.getId());
            }
            for (Integer id : recentlyWatchedIds) {
                if (excludeIdsPlaceholders.length() > 0) excludeIdsPlaceholders.append(",");
                excludeIdsPlaceholders.append(id);
            }

            String excludeIdsClause = excludeIdsPlaceholders.length() > 0 ? " AND id NOT IN (" + excludeIdsPlaceholders.toString() + ")" : "";
            
            StringBuilder categoryExclusionClause = new StringBuilder();
            if (!excludedCategoryIds.isEmpty()) {
                // NOT IN gives NULL rather than true when category_id is NULL, so the IS NULL
                // branch is what keeps series without a category in this step.
                categoryExclusionClause.append(" AND (category_id IS NULL OR category_id NOT IN (");
                boolean first = true;
                for (String catId : excludedCategoryIds) {
                    if (!first) categoryExclusionClause.append(",");
                    categoryExclusionClause.append("'").append(catId.replace("'", "''")).append("'");
                    first = false;
                }
                categoryExclusionClause.append("))");
            }

            // Only the remaining count is requested; id NOT IN already removes collected and
            // recently watched series. Example: limit 50 with 45 collected asks for 5.
            String query = "SELECT id, name, logo, category_id, rating, plot, order_index, is_hidden FROM series WHERE is_hidden = 0" 
                           + excludeIdsClause + categoryExclusionClause.toString() + " ORDER BY CASE WHEN rating IS NULL OR rating = '' OR rating = '0' THEN 1 ELSE 0 END, CAST(rating AS REAL) DESC, id DESC LIMIT " + (limit - recommendations.size());
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, null);
                if (cursor != null) {
                    while (cursor.moveToNext() && recommendations.size() < limit) {
                        int id = cursor.getInt(0);
                        String name = cursor.getString(1);
                        if (isKidsMode && isSensitiveName(name)) continue;
                        String logo = cursor.getString(2);
                        String categoryId = cursor.getString(3);
                        String rating = cursor.getString(4);
                        String plot = cursor.getString(5);
                        int orderIndex = cursor.getInt(6);
                        boolean isHidden = cursor.getInt(7) == 1;
                        recommendations.add(new eu.dorvato.app.data.model.Series(id, name, logo, categoryId, rating, plot, orderIndex, isHidden));
                    }
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        // FALLBACK 2: Latest series
        if (recommendations.isEmpty()) {
            String query = "SELECT id, name, logo, category_id, rating, plot, order_index, is_hidden FROM series WHERE is_hidden = 0 ORDER BY id DESC LIMIT " + limit;
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(0);
                        String name = cursor.getString(1);
                        String logo = cursor.getString(2);
                        String categoryId = cursor.getString(3);
                        String rating = cursor.getString(4);
                        String plot = cursor.getString(5);
                        int orderIndex = cursor.getInt(6);
                        boolean isHidden = cursor.getInt(7) == 1;
                        recommendations.add(new eu.dorvato.app.data.model.Series(id, name, logo, categoryId, rating, plot, orderIndex, isHidden));
                    }
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        // APPLY SCORING
        scoreSeries(recommendations, recentlyWatched);
    
        return recommendations;
    }

    /**
     * Checks run in order: RECOMMENDED category, then "recommended" sort, then CONTINUE, then a
     * plain SQL query. A limit of zero or less means unlimited, except RECOMMENDED caps it at 50.
     */
    public List<Movie> getMovies(String categoryId, int limit, String sortPreference) {
        if ("RECOMMENDED".equals(categoryId)) {
            int maxRec = limit > 0 ? limit : 50;
            return getRecommendedMovies(maxRec);
        }

        // Special Dynamic Recommended rendering logic (ranks the generic list)
        if ("recommended".equalsIgnoreCase(sortPreference)) {
            // First fetch heavy core list, then let custom scoring adjust
            List<Movie> unranked = getMovies(categoryId, 400, "server");

            // Calculate Match Scores against recent history before returning for the View
            List<Movie> recent = getRecentlyWatchedMovies(10);
            // scoreMovies sets match percentages on these objects before they are sorted. The
            // recursive fetch above passes "server", so it cannot re-enter this branch, and
            // ranking only sees the first 400 rows by order_index.
            scoreMovies(unranked, recent);

            // Order is match percent descending, then parsed rating descending, then id
            // descending, so ties always resolve the same way.
            java.util.Collections.sort(unranked, (a, b) -> {
                int cmp = Integer.compare(b.getMatchPercent(), a.getMatchPercent());
                if (cmp != 0) return cmp;
                float r1 = parseRating(a.getRating());
                float r2 = parseRating(b.getRating());
                cmp = Float.compare(r2, r1);
                if (cmp != 0) return cmp;
                return Integer.compare(b.getId(), a.getId());
            });

            if (limit > 0 && unranked.size() > limit) {
                // The sublist is copied so the caller gets an independent list rather than a view
                // of the 400-row list.
                return new ArrayList<>(unranked.subList(0, limit));
            }
            return unranked;
        }

        List<Movie> movies = new ArrayList<>();

        // Dynamisch Verdergaan (CONTINUE) — resume-prefs → Movie-lijst
        if ("CONTINUE".equals(categoryId)) {
            try {
                if (mContext != null) {
                    android.content.SharedPreferences sp = mContext.getSharedPreferences("dorvato_resume_prefs", android.content.Context.MODE_PRIVATE);
                    java.util.Map<String, ?> allResumes = sp.getAll();
                    java.util.List<long[]> resumeList = new java.util.ArrayList<>();
                    
                    for (java.util.Map.Entry<String, ?> entry : allResumes.entrySet()) {
                        // "pos_" also matches "pos_series_" keys, so series positions are excluded
                        // here and handled by getSeries instead.
                        if (entry.getKey().startsWith("pos_") && !entry.getKey().startsWith("pos_series_")) {
                            Object val = entry.getValue();
                            // Only positions above 10000 count as resumable; smaller or
                            // non-numeric values are skipped.
                            if (val instanceof Number && ((Number) val).longValue() > 10000) {
                                try {
                                    // substring(4) strips "pos_"; a suffix that is not an int
                                    // throws, is caught below and only that entry is skipped.
                                    int mId = Integer.parseInt(entry.getKey().substring(4));
                                    // An entry with no "type_" key is treated as a movie.
                                    String currentType = sp.getString("type_" + mId, "movie");
                                    // Skip entries stored as series
                                    if ("series".equals(currentType)) continue;
                                    
                                    // An entry with no timestamp gets 0 and so sorts after every
                                    // timestamped entry.
                                    long time = sp.getLong("time_" + mId, 0);
                                    resumeList.add(new long[]{mId, time});
                                } catch (Exception ignored) {}
                            }
                        }
                    }
                    
                    // Resume-array chrono-sorteren (nieuwste eerst)
                    java.util.Collections.sort(resumeList, (a, b) -> Long.compare(b[1], a[1]));
                    
                    // limit counts only movies actually added; missing or hidden ones don't use up
                    // a slot.
                    for (long[] res : resumeList) {
                        Movie m = getMovie((int) res[0]);
                        if (m != null && !m.isHidden()) {
                            movies.add(m);
                        }
                        
                        if (limit > 0 && movies.size() >= limit) break;
                    }
                }
            } catch (Exception e) {
                // Resume load failed, return what was collected so far.
            }
            // If mContext is null or loading fails, this returns whatever was collected, possibly
            // an empty list.
            return movies;
        }

        SQLiteDatabase db = this.getReadableDatabase();

        String orderBy;
        if ("alpha".equalsIgnoreCase(sortPreference)) {
            orderBy = "name COLLATE NOCASE ASC";
        } else if ("alpha_desc".equalsIgnoreCase(sortPreference)) {
            orderBy = "name COLLATE NOCASE DESC";
        } else if ("added".equalsIgnoreCase(sortPreference) || "recent".equalsIgnoreCase(sortPreference)) {
            orderBy = "id DESC";
        } else if ("rating".equalsIgnoreCase(sortPreference)) {
            // The CASE key puts NULL, empty and '0' ratings after all others. Ties fall back to
            // case-insensitive name.
            orderBy = "CASE WHEN rating IS NULL OR rating = '' OR rating = '0' THEN 1 ELSE 0 END, CAST(rating AS REAL) DESC, name COLLATE NOCASE ASC";
        } else if ("year".equalsIgnoreCase(sortPreference)) {
            orderBy = "CASE WHEN year IS NULL OR year = '' OR year = '0' THEN 1 ELSE 0 END, CAST(year AS INTEGER) DESC, name COLLATE NOCASE ASC";
        } else {
            // "server", null and any unknown preference all use the stored order_index.
            orderBy = "order_index ASC";
        }

        // limit is an int, so concatenating it cannot inject SQL. Zero or negative means no LIMIT.
        String limitClause = limit > 0 ? " LIMIT " + limit : "";

        Cursor cursor;
        // A specific category skips the hidden and sensitive category exclusion in SQL. Only null
        // or "ALL" applies it.
        if (categoryId != null && !categoryId.equals("ALL")) {
            // Only visible movies of this category
            String query = "SELECT id, name, logo, url, category_id, extension, rating, year, order_index, is_hidden" +
                    " FROM movies" +
                    " WHERE category_id = ? AND is_hidden = 0" +
                    " ORDER BY " + orderBy + limitClause;
            cursor = db.rawQuery(query, new String[]{categoryId});
        } else {
            boolean isKidsMode = ProfileManager.isKidsMode(mContext);
            Set<String> excludeCats = new java.util.HashSet<>(getHiddenCategoryIds("vod"));
            if (isKidsMode) excludeCats.addAll(getSensitiveCategoryIds("vod"));
            // Null and empty ids are dropped so every placeholder is bound to a real category id.
            excludeCats.remove(null);
            excludeCats.remove("");
            // With nothing to exclude, the plain query avoids building an empty NOT IN list.
            if (excludeCats.isEmpty()) {
                String query = "SELECT id, name, logo, url, category_id, extension, rating, year, order_index, is_hidden" +
                        " FROM movies" +
                        " WHERE is_hidden = 0" +
                        " ORDER BY " + orderBy + limitClause;
                cursor = db.rawQuery(query, null);
            } else {
                // Perform database query filtering hidden items directly
                StringBuilder queryBuilder = new StringBuilder(
                        "SELECT id, name, logo, url, category_id, extension, rating, year, order_index, is_hidden" +
                                " FROM movies" +
                                " WHERE is_hidden = 0" +
                                " AND (category_id IS NULL OR category_id NOT IN ("
                );
                String[] args = new String[excludeCats.size()];
                int i = 0;
                // Placeholders and args are filled in the same pass, so the nth "?" always binds
                // the nth id.
                for (String id : excludeCats) {
                    if (i > 0) queryBuilder.append(",");
                    queryBuilder.append("?");
                    args[i++] = id;
                }
                queryBuilder.append(")) ORDER BY ").append(orderBy).append(limitClause);
                cursor = db.rawQuery(queryBuilder.toString(), args);
            }
        }

        if (cursor != null) {
            // Kids mode is filtered again per row because name checks cannot run in SQL and the
            // single-category query excluded no categories. It runs after LIMIT, so fewer than
            // limit rows may come back.
            boolean isKidsMode = ProfileManager.isKidsMode(mContext);
            Set<String> kidsHiddenCats = isKidsMode ? getSensitiveCategoryIds("vod") : Collections.emptySet();
            while (cursor.moveToNext()) {
                String movieName = cursor.getString(1);
                String rawCat = cursor.getString(4);
                if (isKidsMode && (isSensitiveName(movieName) || (rawCat != null && !rawCat.isEmpty() && kidsHiddenCats.contains(rawCat)))) {
                    continue;
                }
                // Null text columns become "", and a missing extension defaults to "mp4".
                Movie movie = new Movie(
                        cursor.getInt(0),
                        movieName != null ? movieName : "",
                        cursor.getString(2) != null ? cursor.getString(2) : "",
                        cursor.getString(3) != null ? cursor.getString(3) : "",
                        rawCat != null ? rawCat : "",
                        cursor.getString(5) != null ? cursor.getString(5) : "mp4",
                        cursor.getString(6) != null ? cursor.getString(6) : "",
                        cursor.getString(7) != null ? cursor.getString(7) : "",
                        cursor.getInt(8),
                        cursor.getInt(9) == 1
                );
                movies.add(movie);
            }
            cursor.close();
        }
        
        // Match-engine aanzetten als deze list in "recommended" sortering wordt getoond,
        // of als de categorie RECOMMENDED gerenderd wordt.
        if ("recommended".equalsIgnoreCase(sortPreference) || "RECOMMENDED".equals(categoryId)) {
            // A scoring failure is swallowed, so the list is still returned, just without match
            // percentages.
            try {
                List<Movie> recent = getRecentlyWatchedMovies(10);
                scoreMovies(movies, recent);
            } catch (Exception ignore) { }
        }
        return movies;
    }

    /**
     * Defaults to server order; the one-argument form also caps at 400 rows.
     */
    public List<Movie> getMovies(String categoryId, int limit) { return getMovies(categoryId, limit, "server"); }
    public List<Movie> getMovies(String categoryId) { return getMovies(categoryId, 400, "server"); }

    public void insertSeriesBatch(List<Series> seriesList) {
        if (seriesList == null || seriesList.isEmpty()) return;
        SQLiteDatabase db = this.getWritableDatabase();
        // Upsert keeps the stored logo, rating and plot when the incoming value is empty or one of
        // the listed placeholders. Name, category and order_index are always overwritten.
        // is_hidden is only written on first insert, so an existing row keeps its hidden flag.
        try (android.database.sqlite.SQLiteStatement stmt = db.compileStatement(
            "INSERT INTO series (id, name, logo, category_id, rating, plot, order_index, is_hidden) VALUES (?, ?, ?, ?, ?, ?, ?, ?) " +
            "ON CONFLICT(id) DO UPDATE SET " +
            "name = excluded.name, " +
            "logo = CASE WHEN excluded.logo IS NOT NULL AND excluded.logo != '' AND excluded.logo != 'null' AND excluded.logo != 'none' AND excluded.logo != 'false' THEN excluded.logo ELSE series.logo END, " +
            "category_id = excluded.category_id, " +
            "rating = CASE WHEN excluded.rating IS NOT NULL AND excluded.rating != '' AND excluded.rating != '0' AND excluded.rating != '0.0' AND excluded.rating != 'null' AND excluded.rating != 'none' THEN excluded.rating ELSE series.rating END, " +
            "plot = CASE WHEN excluded.plot IS NOT NULL AND excluded.plot != '' THEN excluded.plot ELSE series.plot END, " +
            "order_index = excluded.order_index"
        )) {
            // If any row throws, setTransactionSuccessful is never reached and the whole batch
            // rolls back; none of it is committed.
            db.beginTransactionNonExclusive();
            try {
                for (Series s : seriesList) {
                    // Reset bindings so no value from the previous row carries over.
                    stmt.clearBindings();
                    stmt.bindLong(1, s.getId());
                    stmt.bindString(2, s.getName() != null ? s.getName() : "");
                    // A null logo is bound as "", which the upsert treats as absent, so the
                    // existing logo stays.
                    stmt.bindString(3, s.getLogoUrl() != null ? s.getLogoUrl().trim() : "");
                    stmt.bindString(4, s.getCategoryId() != null ? s.getCategoryId() : "");
                    // Trimming first lets a padded " 0 " match the '0' placeholder test in the
                    // upsert and keep the stored rating.
                    stmt.bindString(5, s.getRating() != null ? s.getRating().trim() : "");
                    stmt.bindString(6, s.getPlot() != null ? s.getPlot().trim() : "");
                    stmt.bindLong(7, s.getOrderIndex());
                    stmt.bindLong(8, s.isHidden() ? 1 : 0);
                    stmt.execute();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * cast and director are passed as null, so neither column is touched.
     */
    public void updateMovieMetadata(int movieId, String logo, String rating, String plot) {
        updateMovieMetadata(movieId, logo, rating, plot, null, null);
    }

    /**
     * Only non-blank values that are not placeholders are written. If none remain, no update runs.
     * Ids of zero or less and any database error are ignored.
     */
    public void updateMovieMetadata(int movieId, String logo, String rating, String plot, String cast, String director) {
        if (movieId <= 0) return;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            if (logo != null && !logo.trim().isEmpty()) {
                values.put("logo", logo.trim());
            }
            if (rating != null && !rating.trim().isEmpty() && !"0".equals(rating.trim()) && !"0.0".equals(rating.trim())) {
                values.put("rating", rating.trim());
            }
            // Placeholder plot and cast texts are rejected so they never overwrite real metadata.
            if (plot != null && !plot.trim().isEmpty() && !"Geen beschrijving beschikbaar.".equals(plot.trim()) && !"Geen beschrijving beschikbaar".equals(plot.trim())) {
                values.put("plot", plot.trim());
            }
            if (cast != null && !cast.trim().isEmpty() && !"Cast niet opgegeven".equals(cast.trim())) {
                values.put("cast", cast.trim());
            }
            if (director != null && !director.trim().isEmpty()) {
                values.put("director", director.trim());
            }
            if (values.size() > 0) {
                db.update("movies", values, "id = ?", new String[]{String.valueOf(movieId)});
            }
        } catch (Exception ignored) {}
    }

    public void updateSeriesMetadata(int seriesId, String logo, String rating, String plot) {
        if (seriesId <= 0) return;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            if (logo != null && !logo.trim().isEmpty()) {
                values.put("logo", logo.trim());
            }
            if (rating != null && !rating.trim().isEmpty() && !"0".equals(rating.trim()) && !"0.0".equals(rating.trim())) {
                values.put("rating", rating.trim());
            }
            // Unlike movies, any non-blank plot is accepted here.
            if (plot != null && !plot.trim().isEmpty()) {
                values.put("plot", plot.trim());
            }
            if (values.size() > 0) {
                db.update("series", values, "id = ?", new String[]{String.valueOf(seriesId)});
            }
        } catch (Exception ignored) {}
    }

    public void insertSeriesEpisodesBatch(List<SeriesEpisode> episodes) {
        if (episodes == null || episodes.isEmpty()) return;
        SQLiteDatabase db = this.getWritableDatabase();
        // INSERT OR REPLACE swaps in the whole row on conflict, so unlike series no stored field
        // is kept.
        try (android.database.sqlite.SQLiteStatement stmt = db.compileStatement(
            "INSERT OR REPLACE INTO series_episodes (id, series_id, season_num, episode_num, title, stream_url, logo, container_ext, order_index) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)"
        )) {
            db.beginTransactionNonExclusive();
            try {
                for (SeriesEpisode ep : episodes) {
                    stmt.clearBindings();
                    stmt.bindString(1, ep.getId() != null ? ep.getId() : "");
                    stmt.bindLong(2, ep.getSeriesId());
                    stmt.bindLong(3, ep.getSeasonNum());
                    stmt.bindLong(4, ep.getEpisodeNum());
                    stmt.bindString(5, ep.getTitle() != null ? ep.getTitle() : "");
                    stmt.bindString(6, ep.getStreamUrl() != null ? ep.getStreamUrl() : "");
                    stmt.bindString(7, ep.getLogo() != null ? ep.getLogo() : "");
                    stmt.bindString(8, ep.getContainerExt() != null ? ep.getContainerExt() : "mp4");
                    stmt.bindLong(9, ep.getOrderIndex());
                    stmt.execute();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Episodes come sorted by season, episode, then order_index. An unknown series gives an empty
     * list.
     */
    public List<SeriesEpisode> getSeriesEpisodes(int seriesId) {
        List<SeriesEpisode> episodes = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT id, series_id, season_num, episode_num, title, stream_url, logo, container_ext, order_index" +
                       " FROM series_episodes" +
                       " WHERE series_id = ? ORDER BY season_num ASC, episode_num ASC, order_index ASC";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(seriesId)});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                SeriesEpisode ep = new SeriesEpisode(
                        cursor.getString(0) != null ? cursor.getString(0) : "",
                        cursor.getInt(1),
                        cursor.getInt(2),
                        cursor.getInt(3),
                        cursor.getString(4) != null ? cursor.getString(4) : "",
                        cursor.getString(5) != null ? cursor.getString(5) : "",
                        cursor.getString(6) != null ? cursor.getString(6) : "",
                        cursor.getString(7) != null ? cursor.getString(7) : "mp4",
                        cursor.getInt(8)
                );
                episodes.add(ep);
            }
            cursor.close();
        }
        return episodes;
    }

    /**
     * Same flow as getMovies, but there is no "year" sort, so "year" falls back to order_index.
     */
    public List<Series> getSeries(String categoryId, int limit, String sortPreference) {
        if ("RECOMMENDED".equals(categoryId)) {
            int maxRec = limit > 0 ? limit : 50;
            return getRecommendedSeries(maxRec);
        }

        // Special Dynamic Recommended rendering logic for Series
        if ("recommended".equalsIgnoreCase(sortPreference)) {
            List<Series> unranked = getSeries(categoryId, 400, "server");
            List<Series> recentSeries = getRecentlyWatchedSeries(10);
            scoreSeries(unranked, recentSeries);
            java.util.Collections.sort(unranked, (a, b) -> {
                int cmp = Integer.compare(b.getMatchPercent(), a.getMatchPercent());
                if (cmp != 0) return cmp;
                float r1 = parseRating(a.getRating());
                float r2 = parseRating(b.getRating());
                cmp = Float.compare(r2, r1);
                if (cmp != 0) return cmp;
                return Integer.compare(b.getId(), a.getId());
            });
            if (limit > 0 && unranked.size() > limit) {
                return new ArrayList<>(unranked.subList(0, limit));
            }
            return unranked;
        }

        List<Series> seriesList = new ArrayList<>();

        // Dynamisch Verdergaan voor series: gebruik resume-prefs (pos_series_X)
        if ("CONTINUE".equals(categoryId)) {
            try {
                if (mContext != null) {
                    android.content.SharedPreferences sp = mContext.getSharedPreferences("dorvato_resume_prefs", android.content.Context.MODE_PRIVATE);
                    java.util.Map<String, ?> allResumes = sp.getAll();
                    java.util.List<long[]> resumeList = new java.util.ArrayList<>();
                    
                    for (java.util.Map.Entry<String, ?> entry : allResumes.entrySet()) {
                        if (entry.getKey().startsWith("pos_series_")) {
                            Object val = entry.getValue();
                            if (val instanceof Number && ((Number) val).longValue() > 10000) {
                                try {
                                    // substring(11) strips "pos_series_"; a non-int suffix is
                                    // skipped.
                                    int sId = Integer.parseInt(entry.getKey().substring(11));
                                    // Series timestamps live under "time_series_"; a missing one
                                    // counts as 0 and sorts last.
                                    long time = sp.getLong("time_series_" + sId, 0);
                                    resumeList.add(new long[]{sId, time});
                                } catch (Exception ignored) {}
                            }
                        }
                    }
                    
                    java.util.Collections.sort(resumeList, (a, b) -> Long.compare(b[1], a[1]));
                    
                    for (long[] res : resumeList) {
                        Series s = getSeriesById((int) res[0]);
                        if (s != null && !s.isHidden()) {
                            seriesList.add(s);
                        }
                        if (limit > 0 && seriesList.size() >= limit) break;
                    }
                }
            } catch (Exception e) {}
            return seriesList;
        }

        SQLiteDatabase db = this.getReadableDatabase();

        String orderBy;
        if ("alpha".equalsIgnoreCase(sortPreference)) {
            orderBy = "name COLLATE NOCASE ASC";
        } else if ("alpha_desc".equalsIgnoreCase(sortPreference)) {
            orderBy = "name COLLATE NOCASE DESC";
        } else if ("added".equalsIgnoreCase(sortPreference) || "recent".equalsIgnoreCase(sortPreference)) {
            orderBy = "id DESC";
        } else if ("rating".equalsIgnoreCase(sortPreference)) {
            orderBy = "CASE WHEN rating IS NULL OR rating = '' OR rating = '0' THEN 1 ELSE 0 END, CAST(rating AS REAL) DESC, name COLLATE NOCASE ASC";
        } else {
            orderBy = "order_index ASC";
        }

        String limitClause = limit > 0 ? " LIMIT " + limit : "";
        Cursor cursor;
        if (categoryId != null && !categoryId.equals("ALL")) {
            String query = "SELECT id, name, logo, category_id, rating, plot, order_index, is_hidden" +
                           " FROM series" +
                           " WHERE category_id = ? AND is_hidden = 0" +
                           " ORDER BY " + orderBy + limitClause;
            cursor = db.rawQuery(query, new String[]{categoryId});
        } else {
            boolean isKidsMode = ProfileManager.isKidsMode(mContext);
            Set<String> excludeCats = new java.util.HashSet<>(getHiddenCategoryIds("series"));
            if (isKidsMode) excludeCats.addAll(getSensitiveCategoryIds("series"));
            excludeCats.remove(null);
            excludeCats.remove("");
            if (excludeCats.isEmpty()) {
                String query = "SELECT id, name, logo, category_id, rating, plot, order_index, is_hidden" +
                               " FROM series" +
                               " WHERE is_hidden = 0" +
                               " ORDER BY " + orderBy + limitClause;
                cursor = db.rawQuery(query, null);
            } else {
                StringBuilder queryBuilder = new StringBuilder(
                        "SELECT id, name, logo, category_id, rating, plot, order_index, is_hidden" +
                               " FROM series" +
                               " WHERE is_hidden = 0" +
                               " AND (category_id IS NULL OR category_id NOT IN ("
                );
                String[] args = new String[excludeCats.size()];
                int i = 0;
                for (String id : excludeCats) {
                    if (i > 0) queryBuilder.append(",");
                    queryBuilder.append("?");
                    args[i++] = id;
                }
                queryBuilder.append(")) ORDER BY ").append(orderBy).append(limitClause);
                cursor = db.rawQuery(queryBuilder.toString(), args);
            }
        }

        if (cursor != null) {
            boolean isKidsMode = ProfileManager.isKidsMode(mContext);
            Set<String> kidsHiddenCats = isKidsMode ? getSensitiveCategoryIds("series") : Collections.emptySet();
            while (cursor.moveToNext()) {
                // Name and category are normalised to "" before the kids check, so null values
                // never reach the filter.
                String seriesName = cursor.getString(1) != null ? cursor.getString(1) : "";
                String rawCat = cursor.getString(3) != null ? cursor.getString(3) : "";
                if (isKidsMode && (isSensitiveName(seriesName) || (!rawCat.isEmpty() && kidsHiddenCats.contains(rawCat)))) {
                    continue;
                }
                Series s = new Series(
                        cursor.getInt(0),
                        seriesName,
                        cursor.getString(2) != null ? cursor.getString(2) : "",
                        rawCat,
                        cursor.getString(4) != null ? cursor.getString(4) : "",
                        cursor.getString(5) != null ? cursor.getString(5) : "",
                        cursor.getInt(6),
                        cursor.getInt(7) == 1
                );
                seriesList.add(s);
            }
            cursor.close();
        }
        
        // Match-engine toepassen op series-lijst
        if ("recommended".equalsIgnoreCase(sortPreference) || "RECOMMENDED".equals(categoryId)) {
            try {
                scoreSeries(seriesList, getRecentlyWatchedSeries(10));
            } catch (Exception ignore) { }
        }
        return seriesList;
    }

    public List<Series> getSeries(String categoryId, int limit) { return getSeries(categoryId, limit, "server"); }
    public List<Series> getSeries(String categoryId) { return getSeries(categoryId, 400, "server"); }

    /**
     * Slots 1, 3 and 4 of the five-slot array are written; a new array gets slots 0 and 2 from
     * the database. The same timestamp goes to memory
     * and to prefs. apply() writes prefs asynchronously, and failures there are ignored.
     */
    public void updateBatchCounts(int liveCount, int movieCount, int seriesCount) {
        if (sCachedBatchCounts == null) {
            sCachedBatchCounts = new int[]{getFavoriteCount(), 0, getRecentChannelsCount(), 0, 0};
        }
        // Slots used here: 1 = live, 3 = movies, 4 = series
        sCachedBatchCounts[1] = liveCount;
        sCachedBatchCounts[3] = movieCount;
        sCachedBatchCounts[4] = seriesCount;
        sCachedBatchCountsTime = System.currentTimeMillis();
        if (mContext != null) {
            try {
                mContext.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putInt("cached_batch_live", liveCount)
                        .putInt("cached_batch_movies", movieCount)
                        .putInt("cached_batch_series", seriesCount)
                        .putLong("cached_batch_time", sCachedBatchCountsTime)
                        .apply();
            } catch (Exception ignored) {
            }
        }
    }

    // Entry for bulk EPG saves
    public static class EpgBatchEntry {
        public final int streamId;
        public final String slotId;
        public final String title;
        public final String desc;
        public final long startMs;
        public final long endMs;
        public EpgBatchEntry(int streamId, String slotId, String title, String desc, long startMs, long endMs) {
            this.streamId = streamId; this.slotId = slotId; this.title = title;
            this.desc = desc; this.startMs = startMs; this.endMs = endMs;
        }
    }

    /**
     * A cached value is used only while it is less than 10 minutes old. A miss queries the table
     * but does not refill the cache.
     */
    public int getLiveCount() {
        // Return cached value if < 10 min old
        if (sCachedBatchCounts != null && sCachedBatchCounts[1] >= 0 && System.currentTimeMillis() - sCachedBatchCountsTime < BATCH_COUNTS_TTL_MS)
            return sCachedBatchCounts[1];
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM channels WHERE is_hidden = 0", null);
        int count = 0;
        if (c != null) {
            if (c.moveToFirst()) count = c.getInt(0);
            c.close();
        }
        return count;
    }

    public int getMoviesCount() {
        if (sCachedBatchCounts != null && sCachedBatchCounts[3] >= 0 && System.currentTimeMillis() - sCachedBatchCountsTime < BATCH_COUNTS_TTL_MS)
            return sCachedBatchCounts[3];
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM movies WHERE is_hidden = 0", null);
        int count = 0;
        if (c != null) {
            if (c.moveToFirst()) count = c.getInt(0);
            c.close();
        }
        return count;
    }

    public int getSeriesCount() {
        if (sCachedBatchCounts != null && sCachedBatchCounts[4] >= 0 && System.currentTimeMillis() - sCachedBatchCountsTime < BATCH_COUNTS_TTL_MS)
            return sCachedBatchCounts[4];
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM series WHERE is_hidden = 0", null);
        int count = 0;
        if (c != null) {
            if (c.moveToFirst()) count = c.getInt(0);
            c.close();
        }
        return count;
    }

    public int getChannelsCount() {
        return getLiveCount();
    }

    /**
     * Counts come from three tiers in order: the static array, then SharedPreferences, then one
     * combined query. All tiers share the 10-minute (600000 ms) window. The result order is
     * {favorites, live, recent, movies, series}.
     */
    public int[] getBatchCounts() {
        long now = System.currentTimeMillis();
        if (sCachedBatchCounts != null && now - sCachedBatchCountsTime < BATCH_COUNTS_TTL_MS) {
            // A clone is returned so callers cannot change the shared static array.
            return sCachedBatchCounts.clone();
        }

        if (mContext != null) {
            try {
                SharedPreferences p = mContext.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
                int l = p.getInt("cached_batch_live", -1);
                int mv = p.getInt("cached_batch_movies", -1);
                int s = p.getInt("cached_batch_series", -1);
                int f = p.getInt("cached_batch_fav", -1);
                int r = p.getInt("cached_batch_recent", -1);
                long t = p.getLong("cached_batch_time", 0);

                // Live, movies and series must all have been stored (the -1 default means
                // missing). Favorites and recent are clamped to 0 instead, so they alone never
                // block a restore.
                if (l >= 0 && mv >= 0 && s >= 0 && now - t < BATCH_COUNTS_TTL_MS) {
                    int[] counts = sCachedBatchCounts = new int[]{Math.max(0, f), l, Math.max(0, r), mv, s};
                    // The stored time is kept rather than now, so a restored value still expires
                    // 10 minutes after the query that produced it.
                    sCachedBatchCountsTime = t;
                    return counts.clone();
                }
            } catch (Exception e) {}
        }

        int[] results = new int[5];
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT " +
                "(SELECT COUNT(*) FROM channels WHERE is_favorite = 1 AND is_hidden = 0), " +
                "(SELECT COUNT(*) FROM channels WHERE is_hidden = 0), " +
                "(SELECT COUNT(*) FROM recent_channels), " +
                "(SELECT COUNT(*) FROM movies WHERE is_hidden = 0), " +
                "(SELECT COUNT(*) FROM series WHERE is_hidden = 0)";
        Cursor c = null;
        try {
            c = db.rawQuery(sql, null);
            if (c != null && c.moveToFirst()) {
                results[0] = c.getInt(0);
                results[1] = c.getInt(1);
                results[2] = c.getInt(2);
                results[3] = c.getInt(3);
                results[4] = c.getInt(4);
            }
            // This is reached only if the query did not throw. If the cursor has no row, zeros are
            // cached and persisted. If the query throws, nothing is cached and all five counts
            // return as 0.
            sCachedBatchCounts = results;
            sCachedBatchCountsTime = now;
            if (mContext != null) {
                try {
                    mContext.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE).edit()
                            .putInt("cached_batch_fav", results[0])
                            .putInt("cached_batch_live", results[1])
                            .putInt("cached_batch_recent", results[2])
                            .putInt("cached_batch_movies", results[3])
                            .putInt("cached_batch_series", results[4])
                            .putLong("cached_batch_time", now)
                            .apply();
                } catch (Exception e) {}
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }
        return results;
    }

    public void setCategoryHidden(String id, boolean hidden) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_hidden", hidden ? 1 : 0);
        db.update("categories", values, "id = ?", new String[]{id});
    }

    /**
     * Inverts the flag and delegates, so visible=true stores is_hidden = 0.
     */
    public void setCategoryVisible(String id, boolean visible) {
        setCategoryHidden(id, !visible);
    }

    /**
     * The channel flag and the 'default' profile row are written separately, not in one
     * transaction. A failure on the profile row is ignored and leaves the channel flag set.
     */
    public void setFavorite(int channelId, boolean isFavorite) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_favorite", isFavorite ? 1 : 0);
        db.update("channels", contentValues, "id = ?", new String[]{String.valueOf(channelId)});
        try {
            if (isFavorite) {
                db.execSQL("INSERT OR REPLACE INTO profile_favorites (profile_id, channel_id) VALUES ('default', ?)", new Object[]{channelId});
            } else {
                db.execSQL("DELETE FROM profile_favorites WHERE profile_id = 'default' AND channel_id = ?", new Object[]{channelId});
            }
        } catch (Exception e) {}
    }

    // ── Fast EPG write helpers ──────────────────────────────────────────

    /**
     * Formats epoch milliseconds as "HH:mm", shifted by the given offset in minutes,
     * using plain arithmetic — no DateFormat.
     */
    private static String formatEpochHourMinute(long epochMs, int offsetMinutes) {
        // Java's % keeps the sign of the dividend, so a negative shifted time is wrapped into
        // 0..86399 below. Example: epochMs 3,600,000 with offset 120 gives 3600 + 7200 = 10800
        // seconds, which is "03:00"; epochMs 0 with offset -60 gives -3600, wrapped to 82800,
        // which is "23:00".
        long totalSeconds = (epochMs / 1000L + offsetMinutes * 60L) % 86400L;
        if (totalSeconds < 0) totalSeconds += 86400L;
        int h = (int)(totalSeconds / 3600L);
        int m = (int)((totalSeconds % 3600L) / 60L);
        return new String(new char[]{ (char)('0'+h/10), (char)('0'+h%10), ':',
                                       (char)('0'+m/10), (char)('0'+m%10) });
    }

    /**
     * Bulk-saves Xtream EPG entries in a single transaction.
     */
    public void saveEpgSlotsBulk(List<EpgBatchEntry> entries) {
        if (entries == null || entries.isEmpty()) return;

        SQLiteDatabase db = getWritableDatabase();
        // The compiled statement is reused for every row. INSERT OR REPLACE means a row that
        // conflicts on a unique key is overwritten, not duplicated.
        try (SQLiteStatement stmt = db.compileStatement(
            "INSERT OR REPLACE INTO epg " +
            "(id, stream_id, title, start_time, end_time, description, start_ms, end_ms, updated_at, source) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 'xtream')")) {
            // One transaction for the whole list makes the inserts a single commit. Any exception
            // skips setTransactionSuccessful, so endTransaction rolls back every row in the batch.
            db.beginTransactionNonExclusive();
            try {
                long nowMsFast = System.currentTimeMillis();
                // getOffset returns milliseconds; for example +5:30 is 19,800,000 ms, which is 330
                // minutes. One offset, taken now, is used for every entry in the batch, so entries
                // on the other side of a DST change are formatted with today's offset.
                int offsetMinutes = TimeZone.getDefault().getOffset(nowMsFast) / 60_000;
                for (EpgBatchEntry e : entries) {
                    // bindString rejects null, so a null slotId throws and rolls back the whole
                    // batch.
                    stmt.bindString(1, e.slotId);
                    stmt.bindLong(2, e.streamId);
                    stmt.bindString(3, e.title != null ? e.title : "");
                    stmt.bindString(4, formatEpochHourMinute(e.startMs, offsetMinutes));
                    stmt.bindString(5, formatEpochHourMinute(e.endMs, offsetMinutes));
                    stmt.bindString(6, e.desc != null ? e.desc : "");
                    stmt.bindLong(7, e.startMs);
                    stmt.bindLong(8, e.endMs);
                    stmt.bindLong(9, nowMsFast);
                    stmt.executeInsert();
                }
                // The cache is invalidated only after every insert has succeeded, still inside the
                // transaction.
                invalidateEpgCache();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * IPTV external playlist EPG batch save — source="iptv-epg", slotId with "ext_" prefix.
     */
    public void saveEpgSlotsBulkExternal(List<EpgBatchEntry> entries) {
        if (entries == null || entries.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        try (SQLiteStatement stmt = db.compileStatement(
            "INSERT OR REPLACE INTO epg " +
            "(id, stream_id, title, start_time, end_time, description, start_ms, end_ms, updated_at, source) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 'iptv-epg')")) {
            db.beginTransactionNonExclusive();
            try {
                long nowMsFast = System.currentTimeMillis();
                int offsetMinutes = TimeZone.getDefault().getOffset(nowMsFast) / 60_000;
                for (EpgBatchEntry e : entries) {
                    // The prefix is added only when it is missing, so an id that already has it is
                    // not prefixed twice. A null slotId is bound as "ext_null".
                    stmt.bindString(1, e.slotId != null && e.slotId.startsWith("ext_") ? e.slotId : "ext_" + e.slotId);
                    stmt.bindLong(2, e.streamId);
                    stmt.bindString(3, e.title != null ? e.title : "");
                    stmt.bindString(4, formatEpochHourMinute(e.startMs, offsetMinutes));
                    stmt.bindString(5, formatEpochHourMinute(e.endMs, offsetMinutes));
                    stmt.bindString(6, e.desc != null ? e.desc : "");
                    stmt.bindLong(7, e.startMs);
                    stmt.bindLong(8, e.endMs);
                    stmt.bindLong(9, nowMsFast);
                    stmt.executeInsert();
                }
                invalidateEpgCache();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * True if any stored program ends after nowMs. A query error is reported as false.
     */
    public boolean hasActiveEpg(long nowMs) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT 1 FROM epg WHERE end_ms > ? LIMIT 1",
                    new String[]{String.valueOf(nowMs)});
            return c != null && c.moveToFirst();
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.close();
        }
    }

    public int getEpgCount() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(*) FROM epg", null);
            return c != null && c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (c != null) c.close();
        }
    }

    // ── EPG write methods ────────────────────────────────────────────

    /**
     * Saves EPG slots for a channel to the database using a bulk insert transaction.
     */
    public void saveEpgSlots(int streamId, List<EpgSlot> slots) {
        if (slots == null || slots.isEmpty()) return;
        invalidateEpgCache();
        SQLiteDatabase db = getWritableDatabase();
        try (SQLiteStatement statement = db.compileStatement(
                "INSERT OR REPLACE INTO epg " +
                "(id, stream_id, title, start_time, end_time, description, start_ms, end_ms, updated_at, source) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            db.beginTransactionNonExclusive();
            try {
                long now = System.currentTimeMillis();
                // The formatter uses the device's default time zone. It is created per call
                // because SimpleDateFormat is not thread-safe.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                Date tmpDate = new Date();
                for (EpgSlot slot : slots) {
                    // A missing or empty id falls back to streamId_startMs, for example stream 42
                    // starting at 0 gives "42_0".
                    statement.bindString(1, slot.getId() != null && !slot.getId().isEmpty() ? slot.getId() : streamId + "_" + slot.getStartMs());
                    statement.bindLong(2, streamId);
                    statement.bindString(3, slot.getTitle() != null ? slot.getTitle() : "");

                    tmpDate.setTime(slot.getStartMs());
                    statement.bindString(4, sdf.format(tmpDate));

                    tmpDate.setTime(slot.getEndMs());
                    statement.bindString(5, sdf.format(tmpDate));

                    statement.bindString(6, slot.getDescription() != null ? slot.getDescription() : "");
                    statement.bindLong(7, slot.getStartMs());
                    statement.bindLong(8, slot.getEndMs());
                    statement.bindLong(9, now);
                    // Unlike the bulk methods, the source comes from each slot and defaults to
                    // "xtream".
                    statement.bindString(10, slot.getSource() != null ? slot.getSource() : "xtream");
                    statement.executeInsert();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves a single EPG program.
     */
    public void saveEpgProgram(int streamId, EpgProgram program) {
        if (program == null) return;
        invalidateEpgCache();
        SQLiteDatabase db = getWritableDatabase();
        try (SQLiteStatement st = db.compileStatement(
                "INSERT OR REPLACE INTO epg " +
                "(id, stream_id, title, start_time, end_time, description, start_ms, end_ms, updated_at, source) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            long now = System.currentTimeMillis();

            // A positive timestamp wins over the raw start string; with neither, an empty string
            // is stored.
            String startFormatted = "";
            if (program.getStartTimestampMs() > 0) {
                startFormatted = sdf.format(new Date(program.getStartTimestampMs()));
            } else if (program.getStart() != null) {
                startFormatted = program.getStart();
            }
            String endFormatted = "";
            if (program.getEndTimestampMs() > 0) {
                endFormatted = sdf.format(new Date(program.getEndTimestampMs()));
            } else if (program.getEnd() != null) {
                endFormatted = program.getEnd();
            }
            // Reduce full date-time strings to "HH:mm"; cut "start - end" ranges to the start part
            if (startFormatted.length() >= 16 && startFormatted.contains("-") && startFormatted.contains(":")) {
                startFormatted = startFormatted.substring(11, 16);
            } else if (startFormatted.contains(" - ")) {
                startFormatted = startFormatted.substring(0, startFormatted.indexOf(" - ")).trim();
            }
            // The end string is only reduced from a full date-time; a " - " range is not cut here.
            if (endFormatted.length() >= 16 && endFormatted.contains("-") && endFormatted.contains(":")) {
                endFormatted = endFormatted.substring(11, 16);
            }
            // With no timestamp, the fallback id uses 0, so two programs on one stream that both
            // lack an id and a timestamp replace each other.
            st.bindString(1, program.getId() != null && !program.getId().isEmpty() ? program.getId() : streamId + "_" + program.getStartTimestampMs());
            st.bindLong(2, streamId);
            st.bindString(3, program.getTitle() != null ? program.getTitle() : "");
            st.bindString(4, startFormatted);
            st.bindString(5, endFormatted);
            st.bindString(6, program.getDescription() != null ? program.getDescription() : "");
            st.bindLong(7, program.getStartTimestampMs());
            st.bindLong(8, program.getEndTimestampMs());
            st.bindLong(9, now);
            st.bindString(10, program.getSource() != null ? program.getSource() : "xtream");
            st.executeInsert();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==================== EPG CRUD ====================

    /**
     * Gibt gespeicherte EPG-Slots für einen Stream in einem Zeitbereich zurück.
     * Bei Zeitüberlappung behalten Xtream-Slots Vorrang vor IPTV-EPG.
     */
    public java.util.List<EpgSlot> getEpgSlots(int streamId, long startMs, long endMs) {
        SQLiteDatabase db = this.getReadableDatabase();
        java.util.List<EpgSlot> xtreamSlots = new java.util.ArrayList<>();
        java.util.List<EpgSlot> iptvSlots = new java.util.ArrayList<>();
        Cursor cursor = null;
        try {
            // Bounds are inclusive, so a slot ending exactly at startMs or starting exactly at
            // endMs is still returned.
            String selection = "SELECT id, title, description, start_ms, end_ms, source FROM epg WHERE stream_id = ? AND end_ms >= ? AND start_ms <= ? ORDER BY start_ms ASC";
            cursor = db.rawQuery(selection, new String[]{ String.valueOf(streamId), String.valueOf(startMs), String.valueOf(endMs) });
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String src = cursor.getString(5);
                    // An empty or null source counts as Xtream, so such rows take priority over
                    // IPTV slots.
                    if (src == null || src.isEmpty()) src = "xtream";
                    EpgSlot slot = new EpgSlot(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getLong(3),
                        cursor.getLong(4),
                        src
                    );
                    if ("iptv-epg".equalsIgnoreCase(src)) iptvSlots.add(slot);
                    else xtreamSlots.add(slot);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        
        // Wenn direkt keine Daten gefunden wurden, prüfe Custom-EPG Fallback Mapping
        if (xtreamSlots.isEmpty() && iptvSlots.isEmpty()) {
            String customEpg = getChannelCustomEpgId(streamId);
            if (customEpg != null && !customEpg.trim().isEmpty()) {
                try {
                    int targetId = Integer.parseInt(customEpg.trim());
                    // A mapping onto the stream itself is skipped because it would recurse on the
                    // same id. Non-numeric mappings are ignored in this method.
                    if (targetId > 0 && targetId != streamId) {
                        return getEpgSlots(targetId, startMs, endMs);
                    }
                } catch (NumberFormatException ignored) {}
            }
        }
        
        if (iptvSlots.isEmpty()) return xtreamSlots;
        if (xtreamSlots.isEmpty()) return iptvSlots;
        // Overlap: IPTV-Slots, die einen Xtream-Slot zeitlich überlappen, werden verworfen
        java.util.List<EpgSlot> merged = new java.util.ArrayList<>(xtreamSlots);
        for (EpgSlot iptv : iptvSlots) {
            boolean overlap = false;
            for (EpgSlot xt : xtreamSlots) {
                long overlapStart = Math.max(iptv.getStartMs(), xt.getStartMs());
                long overlapEnd = Math.min(iptv.getEndMs(), xt.getEndMs());
                // The strict comparison means touching slots do not overlap. For example, Xtream
                // 10:00–11:00 and IPTV 11:00–12:00 are both kept, but IPTV 10:59–12:00 shares one
                // minute and is dropped.
                if (overlapStart < overlapEnd) { overlap = true; break; }
            }
            if (!overlap) merged.add(iptv);
        }
        // Sorting is required because IPTV slots are appended after all Xtream slots.
        java.util.Collections.sort(merged, new java.util.Comparator<EpgSlot>() {
            @Override public int compare(EpgSlot a, EpgSlot b) { return Long.compare(a.getStartMs(), b.getStartMs()); }
        });
        return merged;
    }

    /**
     * Liefert EPG-Slots für mehrere Streams gruppiert im selben Zeitfenster.
     * Abfrage in Blöcken zu je 150 IDs, Xtream gewinnt pro Zeitslot.
     */
    public java.util.Map<Integer, java.util.List<EpgSlot>> getEpgSlotsBatch(java.util.List<Integer> streamIds, long startMs, long endMs) {
        java.util.Map<Integer, java.util.List<EpgSlot>> results = new java.util.HashMap<>();
        if (streamIds == null || streamIds.isEmpty()) return results;

        SQLiteDatabase db = this.getReadableDatabase();
        // Each query binds at most 150 ids plus the two time bounds, which is 152 parameters. For
        // example, 320 ids run as batches of 150, 150 and 20.
        int batchSize = 150;
        int offset = 0;
        while (offset < streamIds.size()) {
            int end = Math.min(offset + batchSize, streamIds.size());
            // subList is a view of the caller's list, so the list must not be changed while this
            // runs.
            List<Integer> sub = streamIds.subList(offset, end);

            StringBuilder idBlock = new StringBuilder();
            String[] args = new String[sub.size() + 2];
            for (int i = 0; i < sub.size(); i++) {
                if (i > 0) idBlock.append(",");
                idBlock.append("?");
                args[i] = String.valueOf(sub.get(i));
            }
            args[sub.size()] = String.valueOf(startMs);
            args[sub.size() + 1] = String.valueOf(endMs);

            // Ordering by stream_id first keeps each stream's slots in start order inside its
            // bucket.
            String selection = "SELECT stream_id, id, title, description, start_ms, end_ms, source FROM epg WHERE stream_id IN (" + idBlock + ") AND end_ms >= ? AND start_ms <= ? ORDER BY stream_id, start_ms ASC";
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(selection, args);
                if (cursor != null) {
                    // Gruppiere nach stream_id — Xtream/IPTV getrennt, dann mergen
                    java.util.Map<Integer, java.util.List<EpgSlot>> xtreamMap = new java.util.HashMap<>();
                    java.util.Map<Integer, java.util.List<EpgSlot>> iptvMap = new java.util.HashMap<>();
                    // The cursor starts before the first row, so moveToNext alone visits every
                    // row.
                    while (cursor.moveToNext()) {
                        int sid = cursor.getInt(0);
                        String src = cursor.getString(6);
                        if (src == null || src.isEmpty()) src = "xtream";
                        EpgSlot slot = new EpgSlot(
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getLong(4),
                            cursor.getLong(5),
                            src
                        );
                        if ("iptv-epg".equalsIgnoreCase(src)) {
                            java.util.List<EpgSlot> lst = iptvMap.get(sid);
                            if (lst == null) { lst = new java.util.ArrayList<>(); iptvMap.put(sid, lst); }
                            lst.add(slot);
                        } else {
                            java.util.List<EpgSlot> lst = xtreamMap.get(sid);
                            if (lst == null) { lst = new java.util.ArrayList<>(); xtreamMap.put(sid, lst); }
                            lst.add(slot);
                        }
                    }
                    // Merge pro Stream-ID: IPTV-Slots mit Zeitüberlappung zu Xtream werden verworfen
                    java.util.Set<Integer> allIds = new java.util.HashSet<>(xtreamMap.keySet());
                    allIds.addAll(iptvMap.keySet());
                    // Streams without any rows in the window get no key in the result map, rather
                    // than an empty list.
                    for (int sid : allIds) {
                        java.util.List<EpgSlot> xtreamSlots = xtreamMap.get(sid);
                        java.util.List<EpgSlot> iptvSlots = iptvMap.get(sid);
                        if (iptvSlots == null || iptvSlots.isEmpty()) {
                            if (xtreamSlots != null) results.put(sid, xtreamSlots);
                            continue;
                        }
                        if (xtreamSlots == null || xtreamSlots.isEmpty()) {
                            results.put(sid, iptvSlots);
                            continue;
                        }
                        // Gleiche Logik wie bei Einzel-Query: Xtream behält Vorrang bei Überlappung
                        java.util.List<EpgSlot> merged = new java.util.ArrayList<>(xtreamSlots);
                        for (EpgSlot iptv : iptvSlots) {
                            boolean overlap = false;
                            for (EpgSlot xt : xtreamSlots) {
                                long overlapStart = Math.max(iptv.getStartMs(), xt.getStartMs());
                                long overlapEnd = Math.min(iptv.getEndMs(), xt.getEndMs());
                                if (overlapStart < overlapEnd) { overlap = true; break; }
                            }
                            if (!overlap) merged.add(iptv);
                        }
                        java.util.Collections.sort(merged, new java.util.Comparator<EpgSlot>() {
                            @Override public int compare(EpgSlot a, EpgSlot b) { return Long.compare(a.getStartMs(), b.getStartMs()); }
                        });
                        results.put(sid, merged);
                    }
                }
            } catch (Exception e) {
                // Rows are put into results only after the whole cursor has been read. A failure
                // in this batch therefore adds nothing from it, but earlier batches stay.
                e.printStackTrace();
                // Bei einem Fehler werden die bisher gesammelten Ergebnisse zurückgegeben
                return results;
            } finally {
                if (cursor != null) cursor.close();
            }
            offset = end;
        }
        return results;
    }

    /**
     * Gibt die nächste Sendung NACH dem übergebenen Zeitpunkt zurück.
     */
    public EpgProgram getNextEpgProgram(int channelId, long nowTimestampMs) {
        // The channel offset is in hours. For example, an offset of 2 adds 7,200,000 ms before the
        // stored times are compared.
        long offsetMs = (long) getChannelEpgOffset(channelId) * 60 * 60 * 1000;
        long correctedNowMs = nowTimestampMs + offsetMs;

        SQLiteDatabase db = this.getReadableDatabase();
        if (db == null) return null;

        // The strict start_ms > now excludes a program that starts exactly at the corrected time.
        String selection = "SELECT id, title, start_time, end_time, description, start_ms, end_ms, source FROM epg WHERE stream_id = ? AND start_ms > ? ORDER BY start_ms ASC LIMIT 1";

        try (Cursor cursor = db.rawQuery(selection, new String[]{ String.valueOf(channelId), String.valueOf(correctedNowMs) })) {
            if (cursor != null && cursor.moveToFirst()) {
                String src = cursor.getString(7);
                if (src == null || src.isEmpty()) src = "xtream";
                return new EpgProgram(
                        cursor.getString(0), // id
                        cursor.getString(1), // title
                        cursor.getString(2), // start_time
                        cursor.getString(3), // end_time
                        cursor.getString(4), // desc
                        0,                   // progress
                        cursor.getLong(5),   // startTimestampMs
                        cursor.getLong(6),   // endTimestampMs
                        src                  // source
                );
            }
        } catch (Exception ignored) {
        }
        // Null here covers no match, a missing database and any query error.
        return null;
    }

    /**
     * Gibt die aktuell laufende Sendung eines Kanals zurück (Xtream bevorzugt),
     * mit Fallback über die Custom-EPG-Zuordnung des Kanals.
     */
    public EpgProgram getCachedCurrentEpg(int channelId, long timestampMs) {
        return getCachedCurrentEpg(channelId, timestampMs, new HashSet<Integer>());
    }

    private EpgProgram getCachedCurrentEpg(int channelId, long timestampMs, Set<Integer> visited) {
        visited.add(channelId);
        long offsetMs = (long) getChannelEpgOffset(channelId) * 60 * 60 * 1000;
        long correctedNowMs = timestampMs + offsetMs;

        SQLiteDatabase db = this.getReadableDatabase();
        // Rows whose source is NULL or empty sort after 'xtream' here, although they are labelled
        // "xtream" once read.
        String selection = "SELECT id, title, start_time, end_time, description, start_ms, end_ms, source FROM epg WHERE stream_id = ? AND start_ms <= ? AND end_ms > ? ORDER BY CASE WHEN source = 'xtream' THEN 0 ELSE 1 END, start_ms DESC LIMIT 1";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selection, new String[]{String.valueOf(channelId), String.valueOf(correctedNowMs), String.valueOf(correctedNowMs)});
            if (cursor != null && cursor.moveToFirst()) {
                String src = cursor.getString(7);
                if (src == null || src.isEmpty()) src = "xtream";
                long startMs = cursor.getLong(5);
                long endMs = cursor.getLong(6);
                int progress = 0;
                if (endMs > startMs) {
                    // The product is taken in long before dividing and then clamped to 0..100. For
                    // example, start 0, end 3,600,000 and now 900,000 give 25.
                    progress = Math.max(0, Math.min(100, (int) ((correctedNowMs - startMs) * 100 / (endMs - startMs))));
                }
                return new EpgProgram(
                        cursor.getString(0), // id
                        cursor.getString(1), // title
                        cursor.getString(2), // start_time
                        cursor.getString(3), // end_time
                        cursor.getString(4), // desc
                        progress,            // progress
                        startMs,             // startTimestampMs
                        endMs,               // endTimestampMs
                        src                  // source
                );
            }
            // Custom-EPG Fallback
            // Wenn kein aktueller Eintrag gefunden wurde, schauen wir, ob der Kanal ein Mapping auf einen anderen Kanal hat
            if (cursor != null) cursor.close();
            
            String customEpg = getChannelCustomEpgId(channelId);
            if (customEpg != null && !customEpg.trim().isEmpty()) {
                String customId = customEpg.trim();
                // Wenn es eine Zahl ist, versuchen wir es direkt als Stream-ID
                try {
                    int targetId = Integer.parseInt(customId);
                    if (targetId > 0 && targetId != channelId && !visited.contains(targetId)) {
                        // The original timestamp is passed on, so the target channel's own offset
                        // applies rather than this channel's.
                        return getCachedCurrentEpg(targetId, timestampMs, visited);
                    }
                } catch (NumberFormatException ignored) {}
                
                // Alternativ suchen wir nach einem Sender mit dieser EPG-ID oder dem Namen
                cursor = db.rawQuery("SELECT id, title, start_time, end_time, description, start_ms, end_ms, source FROM epg WHERE stream_id IN (SELECT id FROM channels WHERE epg_id = ? OR name = ?) AND start_ms <= ? AND end_ms > ? ORDER BY start_ms DESC LIMIT 1",
                    new String[]{customId, customId, String.valueOf(correctedNowMs), String.valueOf(correctedNowMs)});
                if (cursor != null && cursor.moveToFirst()) {
                    String src = cursor.getString(7);
                    // Rows found through this mapping without a source are labelled "custom"
                    // instead of "xtream".
                    if (src == null || src.isEmpty()) src = "custom";
                    long startMs = cursor.getLong(5);
                    long endMs = cursor.getLong(6);
                    int progress = 0;
                    if (endMs > startMs) {
                        progress = Math.max(0, Math.min(100, (int) ((correctedNowMs - startMs) * 100 / (endMs - startMs))));
                    }
                    return new EpgProgram(
                            cursor.getString(0), // id
                            cursor.getString(1), // title
                            cursor.getString(2), // start_time
                            cursor.getString(3), // end_time
                            cursor.getString(4), // desc
                            progress,            // progress
                            startMs,             // startTimestampMs
                            endMs,               // endTimestampMs
                            src                  // source
                    );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Sucht aktuelle EPG-Programme für mehrere Kanäle in einer einzigen Abfrage.
     */
    public java.util.Map<Integer, EpgProgram> getCurrentEpgMapForChannels(List<Channel> channels, long timestampMs) {
        java.util.Map<Integer, EpgProgram> map = new java.util.HashMap<>();
        if (channels == null || channels.isEmpty()) return map;

        // RAM-Cache
        Map<Integer, EpgProgram> cachedMap = memoryEpgMapCache;
        if (cachedMap != null && (timestampMs - memoryEpgMapCacheTime) < EPG_MEM_CACHE_TTL_MS) { // 5 Min Cache
            for (Channel ch : channels) {
                EpgProgram p = cachedMap.get(ch.getId());
                if (p != null) map.put(ch.getId(), p);
            }
            return map;
        }

        // No per-channel EPG offset is applied in this method.
        long correctedNowMs = timestampMs;

        StringBuilder inClause = new StringBuilder();
        boolean first = true;
        for (Channel ch : channels) {
            if (!first) inClause.append(",");
            // Ids are ints, so they are inlined into the SQL instead of bound. The list size is
            // not limited here.
            inClause.append(ch.getId());
            first = false;
        }

        // Wir holen alle Sendungen, die zum aktuellen Zeitpunkt laufen und für die übergebenen Kanäle relevant sind
        String selection = "SELECT stream_id, id, title, start_time, end_time, description, start_ms, end_ms, source FROM epg" +
                           " WHERE end_ms > " + correctedNowMs +
                           " AND start_ms <= " + correctedNowMs +
                           " AND stream_id IN (" + inClause.toString() + ")";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selection, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int streamId = cursor.getInt(0);
                    String id = cursor.getString(1);
                    String title = cursor.getString(2);
                    String startTimeStr = cursor.getString(3);
                    String endTimeStr = cursor.getString(4);
                    String desc = cursor.getString(5);
                    long startMs = cursor.getLong(6);
                    long endMs = cursor.getLong(7);

                    String src = cursor.getString(8);
                    if (src == null || src.isEmpty()) src = "xtream";

                    // IPTV-EPG gewinnt bei Konflikten (gleicher Zeitraum)
                    EpgProgram existing = map.get(streamId);
                    if (existing != null) {
                        boolean existingIsIptv = "iptv-epg".equalsIgnoreCase(existing.getSource());
                        boolean currentIsIptv = "iptv-epg".equalsIgnoreCase(src);
                        if (currentIsIptv && !existingIsIptv) {
                            // Neuer Kandidat ist IPTV, nimm ihn als Gewinner
                        } else if (currentIsIptv == existingIsIptv) {
                            // Gleiches Provider-Level: die spätere Startzeit gewinnt
                            if (startMs <= existing.getStartTimestampMs()) continue;
                        } else {
                            // Existing ist IPTV, Current ist Xtream -> Xtream ignorieren
                            continue;
                        }
                    }

                    int progress = 0;
                    if (endMs > startMs) {
                        progress = Math.max(0, Math.min(100, (int) ((correctedNowMs - startMs) * 100 / (endMs - startMs))));
                    }

                    map.put(streamId, new EpgProgram(id, title, startTimeStr, endTimeStr, desc, progress, startMs, endMs, src));
                }
            }
        } catch (Exception e) {
            // Fehler werden ignoriert, bisherige Ergebnisse werden zurückgegeben
        } finally {
            if (cursor != null) cursor.close();
        }
        return map;
    }

    // In-memory cache of the current-programme map per channel
    private static final long EPG_MEM_CACHE_TTL_MS = 300000L; // 5 minutes lifetime

    /**
     * This holds one row of the per-channel EPG diagnostics. Its text fields are filled with
     * display strings from getChannelEpgStatusList.
     */
    public static class ChannelEpgStatus {
        public int channelId;
        public int channelNum;
        public String channelName;
        public String categoryName;
        public String source;
        public String currentProgramTitle;
        public String timeText;
        public String reason; // Diagnostic reason why it failed or where it's from
    }

    public static class EpgSourceSummary {
        public int iptvEpgChannels;
        public int xtreamChannels;
        public int noEpgChannels;
        public int totalChannels;
        public int totalPrograms;
    }

    /**
     * This is a stored reminder with times in epoch milliseconds, as read back by
     * getPendingReminders.
     */
    public static class EpgReminderItem {
        public String id;
        public int streamId;
        public String channelName;
        public String channelUrl;
        public int channelNum;
        public String programTitle;
        public long startMs;
        public long reminderMs;

        public EpgReminderItem(String id, int streamId, String channelName, String channelUrl,
                int channelNum, String programTitle, long startMs, long reminderMs) {
            this.id          = id;
            this.streamId    = streamId;
            this.channelName = channelName;
            this.channelUrl  = channelUrl;
            this.channelNum  = channelNum;
            this.programTitle = programTitle;
            this.startMs     = startMs;
            this.reminderMs  = reminderMs;
        }
    }

    public Map<Integer, EpgProgram> getCurrentEpgMap(long nowMs) {
        // A cached map is reused while it is under 300000 ms (5 minutes) old. If nowMs is earlier
        // than the cache time, the difference is negative and the cache is still returned.
        Map<Integer, EpgProgram> cachedMap = memoryEpgMapCache;
        if (cachedMap != null && (nowMs - memoryEpgMapCacheTime) < EPG_MEM_CACHE_TTL_MS) {
            return cachedMap;
        }

        Map<Integer, EpgProgram> map = new HashMap<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            String query = "SELECT stream_id, id, title, start_time, end_time, description, start_ms, end_ms, source " +
                           "FROM epg WHERE end_ms > ? AND start_ms <= ?";
            cursor = db.rawQuery(query, new String[]{String.valueOf(nowMs), String.valueOf(nowMs)});
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int channelId = cursor.getInt(0);
                    String id = cursor.getString(1);
                    String title = cursor.getString(2);
                    String start = cursor.getString(3);
                    String end = cursor.getString(4);
                    String description = cursor.getString(5);
                    long startMs = cursor.getLong(6);
                    long endMs = cursor.getLong(7);
                    String source = cursor.getString(8);
                    
                    // A null or empty source is treated as xtream, both for priority and for what
                    // the stored programme reports.
                    if (source == null || source.isEmpty()) source = "xtream";
                    
                    EpgProgram existing = map.get(channelId);
                    boolean currentIsIptvOrg = "iptv-epg".equalsIgnoreCase(source);
                    
                    // IPTV-EPG rows override Xtream rows; within the same source the later-starting row wins
                    if (existing == null) {
                        // Progress is a percentage clamped to 0..100 and computed in long before
                        // the int cast. For example, start 1000, end 5000 and now 2000 give
                        // 1000*100/4000 = 25. A row whose end is not after its start gets 0, which
                        // avoids dividing by zero.
                        map.put(channelId, new EpgProgram(id, title, start, end, description, 
                                endMs > startMs ? Math.max(0, Math.min(100, (int)((nowMs - startMs) * 100 / (endMs - startMs)))) : 0,
                                startMs, endMs, source));
                    } else {
                        boolean existingIsIptvOrg = "iptv-epg".equalsIgnoreCase(existing.getSource());
                        // An iptv-epg row replaces a non-iptv-epg entry whatever its start time. A
                        // non-iptv-epg row never replaces an iptv-epg entry.
                        if (currentIsIptvOrg && !existingIsIptvOrg) {
                            // IPTV-EPG source found → always take this
                            map.put(channelId, new EpgProgram(id, title, start, end, description, 
                                endMs > startMs ? Math.max(0, Math.min(100, (int)((nowMs - startMs) * 100 / (endMs - startMs)))) : 0,
                                startMs, endMs, source));
                        } else if (currentIsIptvOrg == existingIsIptvOrg && startMs > existing.getStartTimestampMs()) {
                            // Same priority group, take the newer row (largest startMs)
                            map.put(channelId, new EpgProgram(id, title, start, end, description, 
                                endMs > startMs ? Math.max(0, Math.min(100, (int)((nowMs - startMs) * 100 / (endMs - startMs)))) : 0,
                                startMs, endMs, source));
                        }
                    }
                }
            }
            // The first cursor is closed and nulled before the variable is reused, so the finally
            // block closes only the offset cursor.
            if (cursor != null) cursor.close();
            cursor = null;

            // Channels with a time offset get their shifted current programme
            try {
                cursor = db.rawQuery("SELECT id, epg_time_offset FROM channels WHERE epg_time_offset != 0 AND is_hidden = 0", null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int channelId = cursor.getInt(0);
                        // A non-null result replaces whatever the first pass chose, including an
                        // iptv-epg row. A null result keeps the first-pass entry.
                        EpgProgram override = getCachedCurrentEpg(channelId, nowMs);
                        if (override != null) {
                            map.put(channelId, override);
                        }
                    }
                }
            } catch (Exception ignored) {
                // Offset overrides failing still leaves the unshifted programmes in the map
            }

            // Update memory cache
            memoryEpgMapCache = Collections.unmodifiableMap(map);
            // This is reached only when the first query succeeds. If it throws, the previous cache
            // and its time stay unchanged, and the partly filled map is returned uncached.
            memoryEpgMapCacheTime = nowMs;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        // This is never null. On failure it may be empty or partial.
        return map;
    }

    public EpgSourceSummary getEpgSourcesSummary() {
        EpgSourceSummary summary = new EpgSourceSummary();
        summary.totalPrograms = getEpgCount();
        long nowMs = System.currentTimeMillis();
        Map<Integer, EpgProgram> epgMap = getCurrentEpgMap(nowMs);
        
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // Every visible channel lands in exactly one bucket, so iptv + xtream + no-EPG equals
            // totalChannels. Any source other than iptv-epg counts as Xtream.
            cursor = db.rawQuery("SELECT id FROM channels WHERE is_hidden = 0", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    summary.totalChannels++;
                    int channelId = cursor.getInt(0);
                    EpgProgram program = epgMap.get(channelId);
                    if (program == null) {
                        summary.noEpgChannels++;
                    } else {
                        if ("iptv-epg".equalsIgnoreCase(program.getSource())) {
                            summary.iptvEpgChannels++;
                        } else {
                            summary.xtreamChannels++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return summary;
    }

    public List<ChannelEpgStatus> getChannelEpgStatusList() {
        List<ChannelEpgStatus> list = new ArrayList<>();
        long nowMs = System.currentTimeMillis();
        Map<Integer, EpgProgram> epgMap = getCurrentEpgMap(nowMs);
        
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        
        // Pre-fetch set of stream_ids with ANY programme data
        Set<Integer> channelsWithAnyData = new HashSet<>();
        Cursor dataCursor = null;
        try {
            // This separates channels that have programmes, just none at this moment, from
            // channels that never matched. A failure here leaves the set empty, so every channel
            // without a current programme is reported as unmatched.
            dataCursor = db.rawQuery("SELECT DISTINCT stream_id FROM epg", null);
            if (dataCursor != null) {
                while (dataCursor.moveToNext()) {
                    channelsWithAnyData.add(dataCursor.getInt(0));
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (dataCursor != null) dataCursor.close();
        }

        // The LEFT JOIN keeps channels with no live category. COALESCE turns missing category and
        // id columns into empty strings, so the checks below only need to test for empty.
        try {
            // Join channels with their live category
            String query = "SELECT c.id, c.num, c.name, COALESCE(cat.name, ''), COALESCE(c.epg_id, ''), COALESCE(c.custom_epg_id, '') " +
                           "FROM channels c " +
                           "LEFT JOIN categories cat ON c.category_id = cat.id AND cat.type = 'live' " +
                           "WHERE c.is_hidden = 0 " +
                           "ORDER BY c.order_index ASC, c.num ASC";
            cursor = db.rawQuery(query, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ChannelEpgStatus status = new ChannelEpgStatus();
                    status.channelId = cursor.getInt(0);
                    status.channelNum = cursor.getInt(1);
                    status.channelName = cursor.getString(2);
                    status.categoryName = cursor.getString(3);
                    String epgIdDb = cursor.getString(4);
                    String customEpgIdDb = cursor.getString(5);
                    
                    EpgProgram program = epgMap.get(status.channelId);
                    if (program != null) {
                        boolean isIptvOrg = "iptv-epg".equalsIgnoreCase(program.getSource());
                        status.source = isIptvOrg ? "iptv-epg.org" : "Xtream";
                        status.currentProgramTitle = program.getTitle();
                        // Without an end time only the start is shown, with no trailing dash.
                        status.timeText = program.getStart() + (program.getEnd() == null || program.getEnd().isEmpty() ? "" : " - " + program.getEnd());
                        status.reason = isIptvOrg ? "Gematcht via IPTV-EPG feed" : "Aanwezig via Xtream provider";
                    } else {
                        status.source = "Geen EPG";
                        status.currentProgramTitle = "Geen actueel programma bekend";
                        status.timeText = "";
                        
                        // Deep diagnostic failure reason
                        if (channelsWithAnyData.contains(status.channelId)) {
                            status.reason = "Feed bevat geen uitzending voor dit tijdstip";
                        } else {
                            // A non-empty custom EPG id takes precedence over the channel's own
                            // epg_id.
                            String actualId = customEpgIdDb != null && !customEpgIdDb.isEmpty() ? customEpgIdDb : epgIdDb;
                            if (actualId != null && !actualId.isEmpty()) {
                                status.reason = "Koppeling mislukt op tvg-id (" + actualId + ") en zendernaam";
                            } else {
                                status.reason = "Geen tvg-id; geen match gevonden in EPG-feed";
                            }
                        }
                    }
                    list.add(status);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * Deletes EPG programmes that have ended and invalidates the EPG cache.
     */
    public void cleanupExpiredEpg(long nowMs) {
        // Invalidation comes before the delete, so the cache is dropped even if the delete throws.
        invalidateEpgCache();
        try {
            // Rows with end_ms of 0 or below are kept. Only programmes with a positive end before
            // nowMs are removed.
            SQLiteDatabase db = getWritableDatabase();
            // Delete programs that have ended
            db.delete("epg", "end_ms > 0 AND end_ms < ?", new String[]{String.valueOf(nowMs)});
        } catch (Exception ignored) {
            // Ignore cleanup errors
        }
    }

    // ── Reminder persistence ─────────────────────────────────────────────

    /** Stores a reminder, replacing one with the same id. */
    public void addReminder(String id, int streamId, String channelName, String channelUrl,
                            int channelNum, String programTitle, long startMs, long reminderMs) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("stream_id", streamId);
        // Null text fields are stored as empty strings.
        cv.put("channel_name", channelName != null ? channelName : "");
        cv.put("channel_url", channelUrl != null ? channelUrl : "");
        cv.put("channel_num", channelNum);
        cv.put("program_title", programTitle != null ? programTitle : "");
        cv.put("start_ms", startMs);
        cv.put("reminder_ms", reminderMs);
        // CONFLICT_REPLACE overwrites the whole row for an existing id, so adding the same id
        // twice leaves one reminder holding the latest values.
        db.insertWithOnConflict("epg_reminders", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Remove a reminder from DB. */
    public void removeReminder(String id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("epg_reminders", "id = ?", new String[]{id});
    }

    /** Returns true if a reminder with this id is stored. */
    public boolean isReminderSet(String id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            // An error reads as "not set", so callers cannot tell a failed query from a missing
            // reminder.
            c = db.rawQuery("SELECT 1 FROM epg_reminders WHERE id = ? LIMIT 1", new String[]{id});
            return c != null && c.moveToFirst();
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.close();
        }
    }

    /** Returns all reminder ids in a single query. */
    public Set<String> getAllReminderIds() {
        Set<String> set = new HashSet<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT id FROM epg_reminders", null);
            if (c != null && c.moveToFirst()) {
                do {
                    set.add(c.getString(0));
                } while (c.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
        return set;
    }

    /** Removes reminders older than 1 hour after startMs (grace period). */
    public void cleanupOldReminders(long nowMs) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // The grace period is 3,600,000 ms. For example, a reminder with start_ms 1,000,000 is
            // removed once nowMs exceeds 4,600,000.
            long gracePeriod = 60 * 60 * 1000L;
            db.delete("epg_reminders", "start_ms < ?", new String[]{String.valueOf(nowMs - gracePeriod)});
        } catch (Exception ignored) {}
    }

    /** Returns all stored reminders whose reminderMs is still in the future. */
    public List<EpgReminderItem> getPendingReminders(long nowMs) {
        List<EpgReminderItem> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            // Only reminders strictly after nowMs are returned, ordered earliest first. A reminder
            // due exactly at nowMs is left out.
            c = db.rawQuery(
                "SELECT id, stream_id, channel_name, channel_url, channel_num, " +
                "program_title, start_ms, reminder_ms " +
                "FROM epg_reminders WHERE reminder_ms > ? ORDER BY reminder_ms ASC",
                new String[]{String.valueOf(nowMs)});
            if (c != null && c.moveToFirst()) {
                do {
                    list.add(new EpgReminderItem(
                        c.getString(0), c.getInt(1), c.getString(2),
                        c.getString(3), c.getInt(4), c.getString(5),
                        c.getLong(6), c.getLong(7)));
                } while (c.moveToNext());
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
        return list;
    }

    // ── EPG Sync Helper Classes ──────────────────────────────────────────

    public static class EpgChannelSummary {
        public final int id;
        public final String name;
        public final String logo;
        public final String epgId;
        public final int programCount;

        /**
         * Null strings become empty, so the fields are never null.
         */
        public EpgChannelSummary(int id, String name, String logo, String epgId, int programCount) {
            this.id = id;
            this.name = name != null ? name : "";
            this.logo = logo != null ? logo : "";
            this.epgId = epgId != null ? epgId : "";
            this.programCount = programCount;
        }
    }

    /**
     * Gets a list of channels that have associated programs in the EPG table,
     * along with their program counts.
     */
    public List<EpgChannelSummary> getChannelsWithEpgSummary() {
        List<EpgChannelSummary> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // The inner join returns only visible channels with at least one EPG row. The count
            // includes every stored row, past and future.
            cursor = db.rawQuery(
                "SELECT c.id, c.name, c.logo, c.epg_id, COUNT(e.id) as cnt " +
                "FROM channels c " +
                "JOIN epg e ON c.id = e.stream_id " +
                "WHERE c.is_hidden = 0 " +
                "GROUP BY c.id " +
                "ORDER BY c.name COLLATE NOCASE ASC",
                null
            );
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(new EpgChannelSummary(
                        cursor.getInt(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getInt(4)
                    ));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * Update specific channel details: custom EPG ID mapping and time offset
     */
    public void updateChannelEpgMapping(int channelId, int offsetHours, String customEpgId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("epg_time_offset", offsetHours);
        // The id is trimmed, and null is stored as empty. The status list treats empty as no
        // override and falls back to epg_id.
        values.put("custom_epg_id", customEpgId != null ? customEpgId.trim() : "");
        db.update("channels", values, "id = ?", new String[]{String.valueOf(channelId)});
        
        // Invalidate cached EPG so the new mapping takes effect
        invalidateEpgCache();
    }

    /**
     * This changes only the offset and leaves custom_epg_id as it is. The cache is invalidated so
     * the next map build applies the new offset.
     */
    public void updateChannelEpgTimeOffset(int channelId, int offsetHours) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("epg_time_offset", offsetHours);
        db.update("channels", values, "id = ?", new String[]{String.valueOf(channelId)});
        invalidateEpgCache();
    }

    /**
     * Get channel XMLTV time offset
     */
    public int getChannelEpgOffset(int channelId) {
        SQLiteDatabase db = getReadableDatabase();
        // An unknown channel id yields 0, the same as no offset.
        Cursor cursor = db.rawQuery("SELECT epg_time_offset FROM channels WHERE id = ? LIMIT 1", new String[]{String.valueOf(channelId)});
        int offset = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                offset = cursor.getInt(0);
            }
            cursor.close();
        }
        return offset;
    }

    /**
     * Get channel custom EPG ID override
     */
    public String getChannelCustomEpgId(int channelId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT custom_epg_id FROM channels WHERE id = ? LIMIT 1", new String[]{String.valueOf(channelId)});
        String id = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getString(0);
            }
            cursor.close();
        }
        // This never returns null. An unknown channel and a NULL column both give an empty string.
        return id != null ? id : "";
    }

    /**
     * Renames a channel; blank names are ignored.
     */
    public void updateChannelName(int channelId, String name) {
        // Blank input leaves the row untouched. Accepted names are stored trimmed.
        if (name == null || name.trim().isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name.trim());
        db.update("channels", values, "id = ?", new String[]{String.valueOf(channelId)});
    }

    /**
     * Direct single-channel number operation.
     */
    public void updateChannelNumber(int channelId, int num) {
        // Only this row changes. Other channels' numbers are not adjusted.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("num", num);
        db.update("channels", values, "id = ?", new String[]{String.valueOf(channelId)});
    }

    /**
     * Search for programs in the EPG data.
     */
    public List<EpgSearchResult> searchEpgPrograms(String queryText, int limit) {
        // Null or blank text returns an empty list without calling the parser.
        if (queryText == null || queryText.trim().isEmpty()) {
            return new ArrayList<>();
        }
        // Route all text queries through the smart engine for clean parsing
        SmartSearchEngine.QueryIntent intent = SmartSearchEngine.parse(queryText);
        return searchEpgSmart(intent, limit);
    }

    public List<EpgSearchResult> searchEpgSmart(SmartSearchEngine.QueryIntent intent, int maxResults) {
        List<EpgSearchResult> results = new ArrayList<>();
        if (intent == null) return results;

        int limit = maxResults > 0 ? maxResults : 100;
        long now = System.currentTimeMillis();
        // 24 * 60 * 60 * 1000 is computed in int: 86,400,000 ms. For 48 hours it is 172,800,000
        // ms. Both stay below the int maximum of 2,147,483,647 before being widened to long, but a
        // span of more than about 596 hours would overflow first.
        long yesterday = now - (24 * 60 * 60 * 1000);
        long twoDaysAhead = now + (48 * 60 * 60 * 1000);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            StringBuilder sql = new StringBuilder();
            // The column order here fixes the cursor indexes 0 to 10 that are read below.
            sql.append("SELECT c.id, c.name, c.num, c.logo, c.url, e.title, e.description, e.start_ms, e.end_ms, c.tv_archive, c.tv_archive_duration ")
               .append("FROM epg e INNER JOIN channels c ON e.stream_id = c.id ")
               .append("WHERE c.is_hidden = 0 ");

            List<String> args = new ArrayList<>();

            // Voeg tijd range condities toe
            if (intent.isEvening) {
                // Avond filter: zoek naar programma's vanaf 18:00 vandaag tot 23:59
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 18);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                long eveningStart = cal.getTimeInMillis();

                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                long eveningEnd = cal.getTimeInMillis();

                sql.append("AND e.start_ms >= ? AND e.start_ms <= ? ");
                args.add(String.valueOf(eveningStart));
                args.add(String.valueOf(eveningEnd));
            } else if (intent.isLiveNow) {
                // Keeps programmes that have not ended yet and that start within the next
                // 14,400,000 ms.
                sql.append("AND e.end_ms >= ? AND e.start_ms <= ? ");
                args.add(String.valueOf(now));
                args.add(String.valueOf(now + (4 * 60 * 60 * 1000))); // Binnen de komende 4 uur
            } else {
                // Standaard breed bereik
                sql.append("AND e.end_ms >= ? AND e.start_ms <= ? ");
                args.add(String.valueOf(yesterday));
                args.add(String.valueOf(twoDaysAhead));
            }

            // Voeg tekst zoek condities toe
            if (intent.searchKeywords != null && !intent.searchKeywords.isEmpty()) {
                for (String keyword : intent.searchKeywords) {
                    if (keyword != null && !keyword.trim().isEmpty()) {
                        sql.append("AND (e.title LIKE ? OR e.description LIKE ?) ");
                        args.add("%" + keyword.trim() + "%");
                        args.add("%" + keyword.trim() + "%");
                    }
                }
            } else if (intent.genreAliases != null && !intent.genreAliases.isEmpty()) {
                // Aliases share one parenthesised OR group, so a match on any single alias is
                // enough.
                sql.append("AND (");
                for (int i = 0; i < intent.genreAliases.size(); i++) {
                    if (i > 0) sql.append(" OR ");
                    sql.append("(e.title LIKE ? OR e.description LIKE ?)");
                    String alias = "%" + intent.genreAliases.get(i) + "%";
                    args.add(alias);
                    args.add(alias);
                }
                sql.append(") ");
            } else if (!intent.isSemantic && intent.rawQuery != null && !intent.rawQuery.trim().isEmpty()) {
                sql.append("AND (e.title LIKE ? OR e.description LIKE ?) ");
                String rawQ = "%" + intent.rawQuery.trim() + "%";
                args.add(rawQ);
                args.add(rawQ);
            }

            // Sorteren en limiet
            sql.append("ORDER BY e.start_ms ASC LIMIT ").append(limit);

            cursor = db.rawQuery(sql.toString(), args.toArray(new String[0]));

            if (cursor != null) {
                boolean isKidsMode = ProfileManager.isKidsMode(mContext);
                while (cursor.moveToNext()) {
                    String chName = cursor.getString(1);
                    // A row is added only when kids mode is off and isSensitiveName returns false
                    // for the channel name.
                    if (!isKidsMode && !isSensitiveName(chName)) {
                        EpgSearchResult r = new EpgSearchResult(
                            cursor.getInt(0),      // channel_id
                            chName,                // channel_name
                            cursor.getInt(2),      // num
                            cursor.getString(3),   // logo
                            cursor.getString(4),   // stream_url
                            cursor.getString(5),   // program_title
                            cursor.getString(6),   // program_desc
                            cursor.getLong(7),     // start_ms
                            cursor.getLong(8),     // end_ms
                            cursor.getInt(9) > 0,  // hasArchive
                            cursor.getInt(10)      // archiveDuration
                        );
                        results.add(r);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("SmartSearch", "Error searching epg smart", e);
        } finally {
            if (cursor != null) cursor.close();
        }

        return results;
    }

    // --- EPG BRONNEN BEHEER (XMLTV) ---

    public List<EpgSource> getEpgSources() {
        List<EpgSource> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id, name, url, is_active, last_updated FROM epg_sources ORDER BY id ASC", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                EpgSource s = new EpgSource(
                    cursor.getInt(0),    // id
                    cursor.getString(1), // name
                    cursor.getString(2), // url
                    cursor.getInt(3) == 1, // is_active
                    cursor.getLong(4)   // last_updated
                );
                list.add(s);
            }
            cursor.close();
        }
        return list;
    }

    public void addEpgSource(String name, String url) {
        // A null or blank URL is ignored. Duplicates are found by exact match on the trimmed URL.
        if (url == null || url.trim().isEmpty()) return;
        String cleanedUrl = url.trim();

        SQLiteDatabase db = this.getWritableDatabase();
        // Check op duplicate
        Cursor cursor = db.rawQuery("SELECT id FROM epg_sources WHERE url = ? LIMIT 1", new String[]{cleanedUrl});
        if (cursor != null) {
            boolean exists = cursor.moveToFirst();
            cursor.close();
            if (exists) return;
        }

        ContentValues values = new ContentValues();
        // name is stored as given, without trimming; only null falls back to the default label.
        values.put("name", name != null ? name : "XMLTV Bron");
        values.put("url", cleanedUrl);
        values.put("is_active", 1);
        // A new source starts active, with last_updated at 0 until updateEpgSourceUpdated stores a
        // time.
        values.put("last_updated", 0);
        db.insert("epg_sources", null, values);
    }

    public void deleteEpgSource(int sourceId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("epg_sources", "id = ?", new String[]{String.valueOf(sourceId)});
    }

    public void updateEpgSourceUpdated(int sourceId, long lastUpdated) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("last_updated", lastUpdated);
        db.update("epg_sources", values, "id = ?", new String[]{String.valueOf(sourceId)});
    }

    // ===== PLAYLIST & CATEGORIE BEHEER =====

    public String createCustomCategory(String name, String type) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The id comes from the clock, so two calls in the same millisecond produce the same id,
        // and CONFLICT_REPLACE then replaces the first row.
        String id = "custom_" + System.currentTimeMillis();
        // Places the new category one past the value getMaxOrderIndex returns for categories.
        int nextOrder = getMaxOrderIndex("categories") + 1;
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", (name != null && !name.trim().isEmpty()) ? name.trim() : "Nieuwe Groep");
        values.put("type", type != null ? type : "live");
        values.put("count", 0);
        values.put("order_index", nextOrder);
        values.put("is_hidden", 0);
        values.put("is_locked", 0);
        db.insertWithOnConflict("categories", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return id;
    }

    public void renameCategory(String categoryId, String type, String newName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // A null name is stored as an empty string rather than keeping the old name.
        values.put("name", newName != null ? newName.trim() : "");
        db.update("categories", values, "id = ? AND type = ?", new String[]{categoryId, type});
    }

    public void deleteCategory(String categoryId, String type) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("categories", "id = ? AND type = ?", new String[]{categoryId, type});
    }

    public void updateCategoryOrder(String categoryId, String type, int orderIndex) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("order_index", orderIndex);
        db.update("categories", values, "id = ? AND type = ?", new String[]{categoryId, type});
    }

    public void updateChannelOrder(int channelId, int orderIndex) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("order_index", orderIndex);
        db.update("channels", values, "id = ?", new String[]{String.valueOf(channelId)});
    }

    public void swapChannelsOrder(int channelId1, int orderIdx1, int channelId2, int orderIdx2) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Both updates share one transaction so the two channels exchange indexes together. If
        // either update throws, setTransactionSuccessful is skipped and endTransaction rolls both
        // back.
        db.beginTransactionNonExclusive();
        try {
            ContentValues values1 = new ContentValues();
            // Each channel receives the other channel's index.
            values1.put("order_index", orderIdx2);
            db.update("channels", values1, "id = ?", new String[]{String.valueOf(channelId1)});

            ContentValues values2 = new ContentValues();
            values2.put("order_index", orderIdx1);
            db.update("channels", values2, "id = ?", new String[]{String.valueOf(channelId2)});

            db.setTransactionSuccessful();
        } catch (Exception e) {}
        finally {
            db.endTransaction();
        }
    }

    public void reorderChannelsBatch(List<Integer> channelIdsInOrder) {
        if (channelIdsInOrder == null || channelIdsInOrder.isEmpty()) return;
        SQLiteDatabase db = this.getWritableDatabase();
        // One compiled statement is rebound for every row. The transaction ends inside the
        // try-with-resources block, so the statement closes after it.
        try (SQLiteStatement statement = db.compileStatement("UPDATE channels SET order_index = ? WHERE id = ?")) {
            db.beginTransactionNonExclusive();
            try {
                for (int i = 0; i < channelIdsInOrder.size(); i++) {
                    // Indexes are 1-based and follow list order: [42, 7, 13] gives 42→1, 7→2 and
                    // 13→3. Channels not in the list keep their old order_index.
                    statement.bindLong(1, i + 1);
                    statement.bindLong(2, channelIdsInOrder.get(i));
                    statement.executeUpdateDelete();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {}
    }

    public void reorderCategoriesBatch(List<String> categoryIdsInOrder, String type) {
        if (categoryIdsInOrder == null || categoryIdsInOrder.isEmpty()) return;
        SQLiteDatabase db = this.getWritableDatabase();
        try (SQLiteStatement statement = db.compileStatement("UPDATE categories SET order_index = ? WHERE id = ? AND type = ?")) {
            db.beginTransactionNonExclusive();
            try {
                for (int i = 0; i < categoryIdsInOrder.size(); i++) {
                    statement.bindLong(1, i + 1);
                    statement.bindString(2, categoryIdsInOrder.get(i));
                    // A null type falls back to "live", the same default that createCustomCategory
                    // uses.
                    statement.bindString(3, type != null ? type : "live");
                    statement.executeUpdateDelete();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {}
    }

    public void setChannelHidden(int channelId, boolean hidden) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_hidden", hidden ? 1 : 0);
        db.update("channels", values, "id = ?", new String[]{String.valueOf(channelId)});
    }

    public List<Channel> getHiddenChannels() {
        List<Channel> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            // SQLite's NOCASE collation folds only ASCII letters when sorting the names.
            String query = "SELECT id, num, name, logo, url, category_id, epg_id, is_favorite, order_index, is_hidden, tv_archive, tv_archive_duration, epg_time_offset, custom_epg_id FROM channels WHERE is_hidden = 1 ORDER BY name COLLATE NOCASE ASC";
            cursor = db.rawQuery(query, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Channel c = new Channel(
                        cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(5),
                        cursor.getString(6), cursor.getInt(7) == 1, cursor.getInt(8),
                        cursor.getInt(9) == 1, cursor.getInt(10), cursor.getInt(11),
                        cursor.getInt(12), cursor.getString(13)
                    );
                    list.add(c);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    public void restoreAllHiddenChannels() {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_hidden", 0);
        // A null where clause updates every row in channels.
        db.update("channels", values, null, null);
    }

    // ==========================================
    //         KINDBESCHERMING (LOCKS)
    // ==========================================

    public void setCategoryLocked(String categoryId, String type, boolean locked) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_locked", locked ? 1 : 0);
        db.update("categories", values, "id = ? AND type = ?", new String[]{categoryId, type});
        // The table is updated even for a null id, but only a non-null id reaches the caches. The
        // caches are written whether or not any row matched.
        if (categoryId != null) {
            sCategoryLockCache.put(categoryId, locked);
            if (locked) sLockedCategoryIds.add(categoryId);
            else sLockedCategoryIds.remove(categoryId);
        }
    }

    public boolean isCategoryLocked(String categoryId, String type) {
        // A cached value is returned without touching the table. The query runs only on a miss,
        // and its result is cached too, including false when no row matches.
        if (categoryId != null && sCategoryLockCache.containsKey(categoryId)) {
            Boolean cached = sCategoryLockCache.get(categoryId);
            if (cached != null) return cached;
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT is_locked FROM categories WHERE id = ? AND type = ? LIMIT 1", new String[]{categoryId, type});
        boolean result = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0) == 1;
            }
            cursor.close();
        }
        if (categoryId != null) {
            sCategoryLockCache.put(categoryId, result);
            if (result) sLockedCategoryIds.add(categoryId);
            else sLockedCategoryIds.remove(categoryId);
        }
        return result;
    }

    public void setChannelLocked(int channelId, boolean locked) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_locked", locked ? 1 : 0);
        db.update("channels", values, "id = ?", new String[]{String.valueOf(channelId)});
        // Only positive ids go into the caches.
        if (channelId > 0) {
            sChannelLockCache.put(channelId, locked);
            if (locked) sLockedChannelIds.add(channelId);
            else sLockedChannelIds.remove(channelId);
        }
    }

    /**
     * This always queries the table.
     */
    public boolean isChannelLocked(int channelId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT is_locked FROM channels WHERE id = ? LIMIT 1", new String[]{String.valueOf(channelId)});
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0) == 1;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return false;
    }

    public List<PortalConfig> getPlaylists() {
        List<PortalConfig> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String query = "SELECT id, name, type, host, username, password, m3u_url, is_active, created_at, status, exp_date, max_connections, active_connections, message FROM playlists ORDER BY created_at ASC";
            cursor = db.rawQuery(query, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The stored password goes through CredentialCryptoHelper.decrypt before
                    // PortalConfig is built.
                    String rawPass = cursor.getString(5);
                    String decryptedPass = CredentialCryptoHelper.decrypt(rawPass);
                    PortalConfig cfg = new PortalConfig(
                        cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), decryptedPass,
                        cursor.getString(6), cursor.getInt(7) == 1, cursor.getLong(8),
                        cursor.getString(9), cursor.getLong(10), cursor.getString(11),
                        cursor.getString(12), cursor.getString(13)
                    );
                    list.add(cfg);
                }
            }
        } catch (Exception e) {
            // Terugval op het oudere schema zonder statuskolommen
            try {
                // Any exception from the first pass leads here, including one thrown partway
                // through reading rows. The first cursor is closed before its variable is reused.
                if (cursor != null) cursor.close();
                String oldQuery = "SELECT id, name, type, host, username, password, m3u_url, is_active, created_at FROM playlists ORDER BY created_at ASC";
                cursor = db.rawQuery(oldQuery, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String rawPass = cursor.getString(5);
                        String decryptedPass = CredentialCryptoHelper.decrypt(rawPass);
                        PortalConfig cfg = new PortalConfig(
                            cursor.getString(0), cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4), decryptedPass,
                            cursor.getString(6), cursor.getInt(7) == 1, cursor.getLong(8)
                        );
                        list.add(cfg);
                    }
                }
            } catch (Exception ex) {}
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * Returns the first row with is_active = 1, or null when there is none or both queries fail.
     * The stored password is decrypted on the way out.
     */
    public PortalConfig getActivePlaylist() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        PortalConfig config = null;
        try {
            // The first query reads the status columns. If the table does not have them, rawQuery
            // throws and the catch retries with the nine original columns and the shorter
            // PortalConfig constructor.
            try {
                String sql = "SELECT id, name, type, host, username, password, m3u_url, is_active, created_at, status, exp_date, max_connections, active_connections, message FROM playlists WHERE is_active = 1 LIMIT 1";
                c = db.rawQuery(sql, null);
                if (c != null && c.moveToFirst()) {
                    config = new PortalConfig(
                            c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                            c.getString(4), CredentialCryptoHelper.decrypt(c.getString(5)), c.getString(6),
                            c.getInt(7) == 1, c.getLong(8),
                            c.getString(9), c.getLong(10), c.getString(11), c.getString(12),
                            c.getString(13)
                    );
                }
            } catch (Exception e) {
                // Fall back to the older column set without the status columns
                try {
                    // Close the cursor from the failed attempt before reusing c, because the
                    // finally block only closes the last cursor assigned.
                    if (c != null) c.close();
                    String fallbackSql = "SELECT id, name, type, host, username, password, m3u_url, is_active, created_at FROM playlists WHERE is_active = 1 LIMIT 1";
                    c = db.rawQuery(fallbackSql, null);
                    if (c != null && c.moveToFirst()) {
                        config = new PortalConfig(
                                c.getString(0), c.getString(1), c.getString(2), c.getString(3),
                                c.getString(4), CredentialCryptoHelper.decrypt(c.getString(5)), c.getString(6),
                                c.getInt(7) == 1, c.getLong(8)
                        );
                    }
                } catch (Exception ignored) {
                }
            }
        } finally {
            if (c != null) c.close();
        }
        return config;
    }

    /**
     * Accepts the caller's database so it can run on a handle that is already open. If a
     * transaction is already running, it joins it and leaves the commit to the caller.
     */
    public synchronized void cleanupLegacyDemoData(SQLiteDatabase db) {
        SQLiteDatabase writableDb = db != null ? db : getWritableDatabase();
        try {
            boolean alreadyInTransaction = writableDb.inTransaction();
            if (!alreadyInTransaction) writableDb.beginTransactionNonExclusive();
            // Each delete has its own catch, so a missing table or column skips only that table
            // and the rest still run.
            try {
                // Demo content used ids 1001-1020 (channels), 2001-2006 (movies) and 3001-3002 (series).
                // Content is removed only while a demo playlist or demo category is still present.
                boolean hasDemo = false;
                try (Cursor dc = writableDb.rawQuery("SELECT 1 FROM playlists WHERE id = 'demo_playlist' OR id LIKE 'demo_%' UNION ALL SELECT 1 FROM categories WHERE id LIKE 'demo%' LIMIT 1", null)) {
                    hasDemo = dc != null && dc.moveToFirst();
                } catch (Exception ignored) {}
                try { writableDb.delete("playlists", "id = 'demo_playlist' OR id LIKE 'demo_%'", null); } catch (Exception ignored) {}
                if (hasDemo) {
                    try { writableDb.delete("categories", "id LIKE 'demo%' OR name LIKE '%demo%'", null); } catch (Exception ignored) {}
                    try { writableDb.delete("channels", "category_id LIKE 'demo_%' OR (id >= 1001 AND id <= 1020)", null); } catch (Exception ignored) {}
                    try { writableDb.delete("movies", "category_id LIKE 'demo_%' OR (id >= 2001 AND id <= 2006)", null); } catch (Exception ignored) {}
                    try { writableDb.delete("series", "category_id LIKE 'demo_%' OR (id >= 3001 AND id <= 3002)", null); } catch (Exception ignored) {}
                    // Episodes are matched only by the demo series id range, without a category
                    // pattern.
                    try { writableDb.delete("series_episodes", "series_id >= 3001 AND series_id <= 3002", null); } catch (Exception ignored) {}
                    try { writableDb.delete("epg", "source = 'demo' OR id LIKE 'demo_%' OR (stream_id >= 1001 AND stream_id <= 1020)", null); } catch (Exception ignored) {}
                    try { writableDb.delete("recent_channels", "channel_id >= 1001 AND channel_id <= 1020", null); } catch (Exception ignored) {}
                    try { writableDb.delete("profile_favorites", "channel_id >= 1001 AND channel_id <= 1020", null); } catch (Exception ignored) {}
                    try { writableDb.delete("custom_group_channels", "channel_id >= 1001 AND channel_id <= 1020", null); } catch (Exception ignored) {}
                    try { writableDb.delete("epg_reminders", "stream_id >= 1001 AND stream_id <= 1020", null); } catch (Exception ignored) {}
                    try { writableDb.delete("recordings", "stream_id >= 1001 AND stream_id <= 1020", null); } catch (Exception ignored) {}
                }
                if (!alreadyInTransaction) writableDb.setTransactionSuccessful();
            } finally {
                if (!alreadyInTransaction) writableDb.endTransaction();
            }
            // Caches are reset after the transaction ends, even if some deletes were skipped.
            invalidateEpgCache();
            sCachedBatchCounts = null;
            sCachedBatchCountsTime = 0L;
            if (mContext != null) {
                try {
                    CategoryCache.invalidate(mContext);
                    SharedPreferences prefs = mContext.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
                    android.content.SharedPreferences.Editor ed = prefs.edit();
                    int lastChId = prefs.getInt("last_channel_id", 0);
                    // A remembered last channel in the demo range is forgotten along with its URL,
                    // name, number and category, so nothing points at a deleted row.
                    if (lastChId >= 1001 && lastChId <= 1020) {
                        ed.remove("last_channel_id").remove("last_channel_url").remove("last_channel_name").remove("last_channel_num").remove("last_category_id");
                    }
                    String manualM3U = prefs.getString("manual_m3u", "");
                    // Drops a saved manual M3U whose URL contains the host checked here.
                    if (manualM3U != null && manualM3U.contains("iptv-org.github.io")) {
                        ed.remove("manual_m3u");
                    }
                    // This runs after the transaction has ended, so it sees the rows as they are
                    // after the deletes.
                    if (!hasAnyChannels(writableDb)) ed.putBoolean("has_channels", false);
                    ed.apply();
                } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            // Failures are only logged, and callers get no signal.
            e.printStackTrace();
        }
    }

    public synchronized void removeDemoPlaylist() {
        cleanupLegacyDemoData(null);
    }

    public synchronized boolean hasDemoPlaylist() {
        return false;
    }

    /**
     * Saving any non-demo playlist first clears demo data. CONFLICT_REPLACE rewrites every column
     * of a row with the same id. Null optional fields become "" and a null status becomes
     * "Active". Other rows' is_active is left untouched; use setActivePlaylist to make one
     * playlist the only active one.
     */
    public void savePlaylist(PortalConfig p) {
        if (p == null) return;
        if (!"demo_playlist".equals(p.id)) removeDemoPlaylist();
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("id", p.id);
        v.put("name", p.name);
        v.put("type", p.type);
        v.put("host", p.host);
        v.put("username", p.username);
        // Stored encrypted; getActivePlaylist decrypts it.
        v.put("password", CredentialCryptoHelper.encrypt(p.password));
        v.put("m3u_url", p.m3uUrl);
        v.put("is_active", p.isActive ? 1 : 0);
        v.put("created_at", p.createdAt);
        v.put("status", p.status != null ? p.status : "Active");
        v.put("exp_date", p.expDate);
        v.put("max_connections", p.maxConnections != null ? p.maxConnections : "");
        v.put("active_connections", p.activeConnections != null ? p.activeConnections : "");
        v.put("message", p.message != null ? p.message : "");
        db.insertWithOnConflict("playlists", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Null arguments leave their columns unchanged, but exp_date is always overwritten.
     */
    public void updatePlaylistStatus(String id, String status, long expDate, String maxConn, String activeConn, String message) {
        if (id == null) return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        if (status != null) v.put("status", status);
        v.put("exp_date", expDate);
        if (maxConn != null) v.put("max_connections", maxConn);
        if (activeConn != null) v.put("active_connections", activeConn);
        if (message != null) v.put("message", message);
        db.update("playlists", v, "id = ?", new String[]{id});
    }

    /**
     * Not transactional. It removes the playlist row and its content first. If no playlist
     * remains, all content, EPG and recents are wiped, and the batch counts and category disk
     * cache are cleared. Otherwise, if none of the remaining playlists is active, the first one
     * returned by getPlaylists becomes active.
     */
    public void deletePlaylist(String id) {
        if (id == null) return;
        SQLiteDatabase db = getWritableDatabase();
        db.delete("playlists", "id = ?", new String[]{id});
        db.delete("channels", "playlist_id = ?", new String[]{id});
        db.delete("categories", "playlist_id = ?", new String[]{id});
        db.delete("movies", "playlist_id = ?", new String[]{id});
        db.delete("series", "playlist_id = ?", new String[]{id});
        List<PortalConfig> remaining = getPlaylists();
        if (remaining.isEmpty()) {
            db.delete("channels", null, null);
            db.delete("categories", null, null);
            db.delete("movies", null, null);
            db.delete("series", null, null);
            db.delete("epg", null, null);
            db.delete("recent_channels", null, null);
            sCachedBatchCounts = null;
            sCachedBatchCountsTime = 0L;
            if (mContext != null) {
                try {
                    CategoryCache.clearDiskCache(mContext);
                } catch (Exception ignored) {}
            }
        } else {
            boolean hasActive = false;
            for (PortalConfig rp : remaining) { if (rp.isActive) { hasActive = true; break; } }
            if (!hasActive && !remaining.isEmpty()) {
                setActivePlaylist(remaining.get(0).id);
            }
        }
    }

    /**
     * Playlists survive, but all their content is wiped for a fresh sync.
     */
    public void clearContentForFullResync() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            // Keep favorites of the default profile before the channels are wiped
            try {
                // OR IGNORE skips rows that would violate a constraint, so an existing favorite
                // pair does not abort the copy. The surrounding catch lets the resync continue if
                // this insert fails.
                db.execSQL("INSERT OR IGNORE INTO profile_favorites (profile_id, channel_id) "
                        + "SELECT 'default', id FROM channels WHERE is_favorite = 1");
            } catch (Exception ignored) {}
            db.delete("channels", null, null);
            db.delete("categories", null, null);
            db.delete("movies", null, null);
            db.delete("series", null, null);
            db.delete("series_episodes", null, null);
            db.delete("epg", null, null);
            db.delete("recent_channels", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Zeros with a fresh timestamp, not null, so readers see the empty state without
        // recounting. The same values are persisted below.
        sCachedBatchCounts = new int[]{0,0,0,0,0};
        sCachedBatchCountsTime = System.currentTimeMillis();
        invalidateEpgCache();
        if (mContext != null) {
            try {
                mContext.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE).edit()
                        .putInt("cached_batch_fav", 0)
                        .putInt("cached_batch_live", 0)
                        .putInt("cached_batch_recent", 0)
                        .putInt("cached_batch_movies", 0)
                        .putInt("cached_batch_series", 0)
                        .putLong("cached_batch_time", sCachedBatchCountsTime)
                        .apply();
            } catch (Exception ignored) {}
            try {
                CategoryCache.invalidate(mContext);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Wipes every table, including favorites, custom groups, reminders and recording rows, in one
     * transaction. It also removes stored server credentials and the last-channel preferences.
     * Errors are logged, not thrown.
     */
    public void deleteAllPlaylists() {
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransactionNonExclusive();
            try {
                db.delete("playlists", null, null);
                db.delete("channels", null, null);
                db.delete("categories", null, null);
                db.delete("movies", null, null);
                db.delete("series", null, null);
                db.delete("series_episodes", null, null);
                db.delete("epg", null, null);
                db.delete("recent_channels", null, null);
                db.delete("profile_favorites", null, null);
                db.delete("custom_groups", null, null);
                db.delete("custom_group_channels", null, null);
                db.delete("epg_reminders", null, null);
                db.delete("recordings", null, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            invalidateEpgCache();
            sCachedBatchCounts = new int[]{0,0,0,0,0};
            sCachedBatchCountsTime = System.currentTimeMillis();
            if (mContext != null) {
                try {
                    CategoryCache.clearDiskCache(mContext);
                    mContext.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE).edit()
                            .putInt("cached_batch_fav", 0)
                            .putInt("cached_batch_live", 0)
                            .putInt("cached_batch_recent", 0)
                            .putInt("cached_batch_movies", 0)
                            .putInt("cached_batch_series", 0)
                            .putLong("cached_batch_time", sCachedBatchCountsTime)
                            .putBoolean("has_channels", false)
                            .remove("last_channel_id")
                            .remove("last_channel_url")
                            .remove("last_channel_name")
                            .remove("last_channel_num")
                            .remove("last_category_id")
                            .remove("manual_m3u")
                            .remove("xtream_server")
                            .remove("xtream_user")
                            .remove("xtream_pass")
                            .remove("manual_server_url")
                            .remove("manual_username")
                            .remove("manual_password")
                            .apply();
                } catch (Exception ignored) {}
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Delegates to deleteAllPlaylists; no demo content is inserted here.
     */
    public synchronized void deleteAllPlaylistsAndLoadDemo() {
        deleteAllPlaylists();
    }

    /**
     * Clears every row first and then sets one, so at most one playlist is active afterwards. If
     * the id matches no row, all playlists end up inactive. The two updates are not in a
     * transaction.
     */
    public void setActivePlaylist(String id) {
        if (id != null && !"demo_playlist".equals(id)) removeDemoPlaylist();
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("is_active", 0);
        db.update("playlists", v, null, null);
        v = new ContentValues();
        v.put("is_active", 1);
        db.update("playlists", v, "id = ?", new String[]{id});
    }

    /**
     * Changes only this row, so several playlists can be active at once.
     */
    public void togglePlaylistActive(String id, boolean isActive) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("is_active", isActive ? 1 : 0);
        db.update("playlists", v, "id = ?", new String[]{id});
    }

    /**
     * Deletes programmes that ended before now minus 172,800,000 ms (2 days). VACUUM rewrites the
     * database file to reclaim the space and cannot run inside a transaction; its failure is
     * ignored.
     */
    public synchronized int pruneOldEpg() {
        SQLiteDatabase db = getWritableDatabase();
        long twoDaysAgoMs = System.currentTimeMillis() - (2L * 24 * 60 * 60 * 1000);
        int deleted = db.delete("epg", "end_ms < ?", new String[]{String.valueOf(twoDaysAgoMs)});
        try { db.execSQL("VACUUM"); } catch (Exception ignored) {}
        return deleted;
    }

    public synchronized int clearEpgCache() {
        SQLiteDatabase db = getWritableDatabase();
        int deleted = db.delete("epg", null, null);
        invalidateEpgCache();
        try { db.execSQL("VACUUM"); } catch (Exception ignored) {}
        return deleted;
    }

    /**
     * Any failure, including opening the database, reports false.
     */
    public boolean hasAnyChannels() {
        try {
            return hasAnyChannels(getReadableDatabase());
        } catch (Exception e) {
            return false;
        }
    }

    public boolean hasAnyChannels(SQLiteDatabase db) {
        if (db == null) return false;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT 1 FROM channels LIMIT 1", null);
            return c != null && c.moveToFirst();
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Replaces any recording with the same id.
     */
    public void saveRecording(Recording r) {
        if (r == null) return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("id", r.getId());
        v.put("stream_id", r.getStreamId());
        v.put("channel_name", r.getChannelName());
        v.put("channel_url", r.getChannelUrl());
        v.put("channel_logo", r.getChannelLogo());
        v.put("program_title", r.getProgramTitle());
        v.put("program_desc", r.getProgramDesc());
        v.put("start_ms", r.getStartMs());
        v.put("end_ms", r.getEndMs());
        v.put("file_path", r.getFilePath());
        v.put("file_size", r.getFileSize());
        v.put("duration_ms", r.getDurationMs());
        v.put("status", r.getStatus());
        v.put("created_at", r.getCreatedAt());
        db.insertWithOnConflict("recordings", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Null strings and non-positive sizes or durations leave the existing values unchanged.
     */
    public void updateRecordingStatus(String id, String status, String filePath, long fileSize, long durationMs) {
        if (id == null) return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        if (status != null) v.put("status", status);
        if (filePath != null) v.put("file_path", filePath);
        if (fileSize > 0) v.put("file_size", fileSize);
        if (durationMs > 0) v.put("duration_ms", durationMs);
        db.update("recordings", v, "id = ?", new String[]{id});
    }

    public void deleteRecording(String id) {
        if (id == null) return;
        SQLiteDatabase db = getWritableDatabase();
        db.delete("recordings", "id = ?", new String[]{id});
    }

    /**
     * Newest first by created_at. An error mid-read returns the rows collected so far.
     */
    public List<Recording> getRecordings() {
        List<Recording> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT id, stream_id, channel_name, channel_url, channel_logo, program_title, program_desc, "
                    + "start_ms, end_ms, file_path, file_size, duration_ms, status, created_at "
                    + "FROM recordings ORDER BY created_at DESC", null);
            if (c != null) {
                while (c.moveToNext()) {
                    // Column order must match the Recording constructor's parameter order.
                    list.add(new Recording(
                            c.getString(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4),
                            c.getString(5), c.getString(6), c.getLong(7), c.getLong(8), c.getString(9),
                            c.getLong(10), c.getLong(11), c.getString(12), c.getLong(13)
                    ));
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
        return list;
    }

    public Recording getRecording(String id) {
        if (id == null) return null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT id, stream_id, channel_name, channel_url, channel_logo, program_title, program_desc, "
                    + "start_ms, end_ms, file_path, file_size, duration_ms, status, created_at "
                    + "FROM recordings WHERE id = ? LIMIT 1", new String[]{id});
            if (c != null && c.moveToFirst()) {
                return new Recording(
                        c.getString(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4),
                        c.getString(5), c.getString(6), c.getLong(7), c.getLong(8), c.getString(9),
                        c.getLong(10), c.getLong(11), c.getString(12), c.getLong(13)
                );
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    /**
     * The id is "cgrp_" plus the current millis, for example "cgrp_1700000000000". The name is
     * stored trimmed, and blank names return null without inserting.
     */
    public String createCustomGroup(String name) {
        if (name == null || name.trim().isEmpty()) return null;
        String id = "cgrp_" + System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("name", name.trim());
        // Placed one past the current highest order_index, so a new group sorts last.
        int maxOrder = getMaxOrderIndex("custom_groups");
        v.put("order_index", maxOrder + 1);
        v.put("created_at", System.currentTimeMillis());
        db.insertWithOnConflict("custom_groups", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        return id;
    }

    /**
     * Also removes the group's channel memberships, leaving no orphan rows.
     */
    public void deleteCustomGroup(String id) {
        if (id == null) return;
        SQLiteDatabase db = getWritableDatabase();
        db.delete("custom_groups", "id = ?", new String[]{id});
        db.delete("custom_group_channels", "group_id = ?", new String[]{id});
    }

    public void renameCustomGroup(String id, String newName) {
        if (id == null || newName == null || newName.trim().isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("name", newName.trim());
        db.update("custom_groups", v, "id = ?", new String[]{id});
    }

    private static final String ORDER_DEFAULT   = "cgc.order_index ASC, ch.num ASC";
    private static final String ORDER_NAME      = "ch.name COLLATE NOCASE ASC";
    private static final String ORDER_NUM       = "ch.num ASC, ch.order_index ASC";

    public List<CustomGroup> getCustomGroups() {
        List<CustomGroup> result = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            // The LEFT JOIN keeps groups with no channels, and COUNT of a column skips the NULLs,
            // so an empty group reports 0. created_at breaks ties between groups with the same
            // order_index.
            String sql =
                    "SELECT g.id, g.name, g.order_index, COUNT(cgc.channel_id) AS cnt, g.created_at " +
                    "FROM custom_groups g " +
                    "LEFT JOIN custom_group_channels cgc ON g.id = cgc.group_id " +
                    "GROUP BY g.id " +
                    "ORDER BY g.order_index ASC, g.created_at ASC";
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    result.add(new CustomGroup(
                            cursor.getString(0),  // id
                            cursor.getString(1),  // name
                            cursor.getInt(2),     // orderIndex
                            cursor.getInt(3),     // channelCount
                            cursor.getLong(4)     // createdAt
                    ));
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    public void addChannelToGroup(String groupId, int channelId) {
        // A null group or a channel id of 0 or less is ignored without touching the database.
        if (groupId == null || channelId <= 0) return;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("group_id", groupId);
        values.put("channel_id", channelId);
        // The wall-clock time in milliseconds is used as the position, so a channel added later
        // sorts after earlier ones under ORDER_DEFAULT.
        values.put("order_index", System.currentTimeMillis()); // append at end
        // CONFLICT_IGNORE means a row that breaks a table constraint is dropped
        // without an exception. If the table has a unique key on the group and channel pair,
        // adding the same channel twice does nothing and keeps the first order_index.
        db.insertWithOnConflict("custom_group_channels", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void removeChannelFromGroup(String groupId, int channelId) {
        // Same guard as adding. Removing a pair that is not stored deletes nothing.
        if (groupId == null || channelId <= 0) return;
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("custom_group_channels",
                "group_id = ? AND channel_id = ?",
                new String[]{groupId, String.valueOf(channelId)});
    }

    public boolean isChannelInGroup(String groupId, int channelId) {
        if (groupId == null || channelId <= 0) return false;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT 1 FROM custom_group_channels WHERE group_id = ? AND channel_id = ? LIMIT 1",
                    new String[]{groupId, String.valueOf(channelId)});
            // moveToFirst is true only when at least one matching row exists.
            return cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    // ── Kanala ait grup ID'leri ───────────────────────────────────────────

    public List<String> getGroupIdsForChannel(int channelId) {
        List<String> ids = new ArrayList<>();
        // Ids of 0 or less return an empty list without a query.
        if (channelId <= 0) return ids;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT group_id FROM custom_group_channels WHERE channel_id = ?",
                    new String[]{String.valueOf(channelId)});
            if (cursor != null) {
                while (cursor.moveToNext()) ids.add(cursor.getString(0));
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return ids;
    }

    public List<Channel> getChannelsForGroup(String groupId) {
        return getChannelsForGroup(groupId, "default");
    }

    public List<Channel> getChannelsForGroup(String groupId, String sortOrder) {
        List<Channel> list = new ArrayList<>();
        // A null or empty group id returns an empty list without a query.
        if (groupId == null || groupId.isEmpty()) return list;

        SQLiteDatabase db = this.getReadableDatabase();
        String order = ORDER_DEFAULT;
        // A null, unknown or "default" sortOrder keeps ORDER_DEFAULT, because
        // equalsIgnoreCase(null) returns false.
        if ("alpha".equalsIgnoreCase(sortOrder)) order = ORDER_NAME;
        else if ("num".equalsIgnoreCase(sortOrder)) order = ORDER_NUM;

        Cursor cursor = null;
        try {
            String sql =
                    "SELECT ch.id, ch.num, ch.name, ch.logo, ch.url, ch.category_id, " +
                    "ch.epg_id, ch.is_favorite, ch.order_index, ch.is_hidden, " +
                    "ch.tv_archive, ch.tv_archive_duration, ch.epg_time_offset, ch.custom_epg_id " +
                    "FROM channels ch " +
                    "INNER JOIN custom_group_channels cgc ON ch.id = cgc.channel_id " +
                    "WHERE cgc.group_id = ? AND ch.is_hidden = 0 " +
                    "ORDER BY " + order;
            cursor = db.rawQuery(sql, new String[]{groupId});

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Channel channel;
                    // Argument positions must match the SELECT column order. Adding a column means
                    // renumbering the indexes below it.
                    channel = new Channel(
                            cursor.getInt(0),        // id
                            cursor.getInt(1),        // num
                            cursor.getString(2),     // name
                            cursor.getString(3),     // logo
                            cursor.getString(4),     // url
                            cursor.getString(5),     // category_id
                            cursor.getString(6),     // epg_id
                            cursor.getInt(7) == 1,   // is_favorite
                            cursor.getInt(8),        // order_index
                            cursor.getInt(9) == 1,   // is_hidden
                            cursor.getInt(10),       // tv_archive
                            cursor.getInt(11),       // tv_archive_duration
                            cursor.getInt(12),       // epg_time_offset
                            cursor.getString(13)     // custom_epg_id
                    );
                    list.add(channel);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    // =========================================================================
    // MULTI-PLAYLIST
    // =========================================================================

    /**
     * Tüm aktif oynatma listelerini getirir.
     * Dönüş sırası: oluşturulma tarihine göre (en eski önce).
     */
    public List<PortalConfig> getAllActivePlaylists() {
        List<PortalConfig> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT id, name, type, host, username, password, m3u_url, is_active, created_at, "
                            + "status, exp_date, max_connections, active_connections, message "
                            + "FROM playlists WHERE is_active = 1 "
                            + "ORDER BY created_at ASC", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The 14 columns map to the constructor by position. The password column is
                    // stored encrypted and is decrypted here for every row.
                    PortalConfig p = new PortalConfig(
                            cursor.getString(0),  // id
                            cursor.getString(1),  // name
                            cursor.getString(2),  // type
                            cursor.getString(3),  // host
                            cursor.getString(4),  // username
                            CredentialCryptoHelper.decrypt(cursor.getString(5)),  // password → decrypt
                            cursor.getString(6),  // m3u_url
                            cursor.getInt(7) == 1,
                            cursor.getLong(8),
                            cursor.getString(9),  // status
                            cursor.getLong(10),   // exp_date
                            cursor.getString(11), // max_connections
                            cursor.getString(12), // active_connections
                            cursor.getString(13)  // message
                    );
                    list.add(p);
                }
            }
        } catch (Exception ignored) {
            // Eski şema (migrasyon başarısız): eski sütunlarla dene
            try {
                // Close the first cursor before the variable is reused. The finally block only
                // sees the last cursor assigned.
                if (cursor != null) cursor.close();
                cursor = db.rawQuery(
                        "SELECT id, name, type, host, username, password, m3u_url, is_active, created_at "
                                + "FROM playlists WHERE is_active = 1 ORDER BY created_at ASC", null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        PortalConfig p = new PortalConfig(
                                cursor.getString(0), cursor.getString(1), cursor.getString(2),
                                cursor.getString(3), cursor.getString(4),
                                CredentialCryptoHelper.decrypt(cursor.getString(5)),  // password → decrypt
                                cursor.getString(6), cursor.getInt(7) == 1, cursor.getLong(8));
                        list.add(p);
                    }
                }
            } catch (Exception ignored2) { }
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * Çoklu oynatma listesi özelliğinin aktif olup olmadığını döner.
     */
    public boolean isMultiPlaylistEnabled() {
        // The file name and key must stay identical to the ones in setMultiPlaylistEnabled.
        return mContext.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE)
                .getBoolean("multi_playlist_enabled", false);
    }

    /**
     * Çoklu oynatma listesi özelliğini etkinleştirir veya devre dışı bırakır.
     */
    public void setMultiPlaylistEnabled(boolean enabled) {
        // apply() writes to disk in the background, but the in-memory preferences are updated at
        // once, so an immediate read sees the new value.
        mContext.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("multi_playlist_enabled", enabled).apply();
    }

    /**
     * This method always reports that no demo playlist was loaded, whatever the flag.
     */
    public boolean loadDemoPlaylist(boolean background) { return false; }

    public void invalidateBatchCounts() {
        sCachedBatchCounts = null;
        sCachedBatchCountsTime = 0;
    }

    /**
     * Bellek EPG cache'ini dışarıdan zorla temizler.
     */
    public void invalidateEpgCache() {
        memoryEpgMapCache = null;
        memoryEpgMapCacheTime = 0;
    }

    /**
     * This method always returns false and never inserts a playlist.
     */
    public boolean ensureDemoPlaylistIfEmpty() {
        return false;
    }
}
