package eu.dorvato.app.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.CustomGroup;
import eu.dorvato.app.data.model.EpgProgram;
import eu.dorvato.app.data.model.PortalConfig;
import eu.dorvato.app.data.util.CredentialCryptoHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper {

    private final Context mContext;

    /**
     * volatile makes a cleared cache visible to other threads. The map and its time are two
     * separate writes, not one atomic update.
     */
    private volatile Map<Integer, EpgProgram> memoryEpgMapCache = null;
    private volatile long memoryEpgMapCacheTime = 0;

    /**
     * Static, so the batch counts are shared by every helper instance. A time of 0 together with
     * null marks the cache as empty.
     */
    private static volatile int[] sCachedBatchCounts = null;
    private static volatile long sCachedBatchCountsTime = 0;

    private static final String ORDER_DEFAULT   = "cgc.order_index ASC, ch.num ASC";
    private static final String ORDER_CHANNEL   = "ch.name COLLATE NOCASE ASC";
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
        // Passing 4 (CONFLICT_IGNORE) means a row that breaks a table constraint is dropped
        // without an exception. If the table has a unique key on the group and channel pair,
        // adding the same channel twice does nothing and keeps the first order_index.
        db.insertWithOnConflict("custom_group_channels", null, values, 4
                /* CONFLICT_IGNORE */);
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
        if ("alpha".equalsIgnoreCase(sortOrder)) order = ORDER_CHANNEL;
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
        // Mode 0 is Context.MODE_PRIVATE. The file name and key must stay identical to the ones in
        // setMultiPlaylistEnabled.
        return mContext.getSharedPreferences("dorvato_prefs", 0)
                .getBoolean("multi_playlist_enabled", false);
    }

    /**
     * Çoklu oynatma listesi özelliğini etkinleştirir veya devre dışı bırakır.
     */
    public void setMultiPlaylistEnabled(boolean enabled) {
        // apply() writes to disk in the background, but the in-memory preferences are updated at
        // once, so an immediate read sees the new value.
        mContext.getSharedPreferences("dorvato_prefs", 0).edit()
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

    // --- YAPISAL MODELLER ---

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

    public static class EpgBatchEntry {
        public final int streamId;
        public final String slotId;
        public final String title;
        public final String desc;
        public final long startMs;
        public final long endMs;
        public EpgBatchEntry(int streamId, String slotId, String title, String desc, long startMs, long endMs) {
            this.streamId = streamId;
            this.slotId = slotId;
            this.title = title;
            this.desc = desc;
            this.startMs = startMs;
            this.endMs = endMs;
        }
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

    /**
     * These fields are mutable and have no defaults beyond Java's, so they are null or 0 until the
     * filler sets them.
     */
    public static class ChannelEpgStatus {
        public int channelId;
        public int channelNum;
        public String channelName;
        public String categoryName;
        public String source;
        public String reason;
        public String timeText;
        public String currentProgramTitle;
    }

    public static class EpgSourceSummary {
        public int totalChannels;
        public int xtreamChannels;
        public int iptvEpgChannels;
        public int totalPrograms;
        public int noEpgChannels;
    }

    /**
     * This is a mutable holder. reminderMs and startMs are independent fields and are not checked
     * against each other.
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

        public EpgReminderItem(String id, int streamId, String channelName, String channelUrl, int channelNum,
                               String programTitle, long startMs, long reminderMs) {
            this.id = id;
            this.streamId = streamId;
            this.channelName = channelName;
            this.channelUrl = channelUrl;
            this.channelNum = channelNum;
            this.programTitle = programTitle;
            this.startMs = startMs;
            this.reminderMs = reminderMs;
        }
    }

    public static class EpgChannelSummary {
        public final int id;
        public final String name;
        public final String logo;
        public final String epgId;
        public final int programCount;
        public EpgChannelSummary(int id, String name, String logo, String epgId, int programCount) {
            this.id = id;
            // Null name, logo and epgId become empty strings, so readers need no null checks.
            this.name = name != null ? name : "";
            this.logo = logo != null ? logo : "";
            this.epgId = epgId != null ? epgId : "";
            this.programCount = programCount;
        }
    }
}
