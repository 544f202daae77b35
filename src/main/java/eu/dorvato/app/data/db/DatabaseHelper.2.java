package eu.dorvato.app.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import eu.dorvato.app.data.cache.CategoryCache;
import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.data.model.Channel;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Static, so every helper instance shares these counts. clearAll resets both fields, and a
     * time of 0 marks the counts as stale.
     */
    private static volatile int[] sCachedBatchCounts = null;
    private static volatile long sCachedBatchCountsTime = 0L;

    private final Context mContext;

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

}
