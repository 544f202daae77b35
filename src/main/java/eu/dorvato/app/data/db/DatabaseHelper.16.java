package eu.dorvato.app.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import eu.dorvato.app.data.cache.CategoryCache;
import eu.dorvato.app.data.model.PortalConfig;
import eu.dorvato.app.data.model.Recording;
import eu.dorvato.app.data.util.CredentialCryptoHelper;
import java.util.ArrayList;
import java.util.List;

/**
 * Data access for playlists, their content tables, recordings and custom groups. It also holds one
 * process-wide set of batch counts with a timestamp, which every bulk write here resets.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Null means the counts must be recomputed. Bulk clears instead store five zeros with the
     * current time, matching the cached_batch_* preference keys they write.
     */
    private static volatile int[] sCachedBatchCounts = null;
    private static volatile long sCachedBatchCountsTime = 0L;
    private final Context mContext;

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
                // Demo content used ids 1001-1020 (channels), 2001-2006 (movies) and 3001-3002 (series)
                try { writableDb.delete("playlists", "id = 'demo_playlist' OR id LIKE 'demo_%'", null); } catch (Exception ignored) {}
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

}
