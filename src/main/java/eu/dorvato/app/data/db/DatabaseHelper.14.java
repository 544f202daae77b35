package eu.dorvato.app.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import eu.dorvato.app.data.model.EpgProgram;
import eu.dorvato.app.data.model.EpgSearchResult;
import eu.dorvato.app.data.util.SmartSearchEngine;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the SQLite access layer for channels, EPG programmes and reminders. It keeps a
 * short-lived in-memory map of each channel's current programme.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    // In-memory cache of the current-programme map per channel
    private static final long EPG_MEM_CACHE_TTL_MS = 300000L; // 5 minutes lifetime
    /**
     * The cache fields are volatile so that a rebuild on one thread is visible to readers on other
     * threads.
     */
    private volatile Map<Integer, EpgProgram> memoryEpgMapCache = null;
    private volatile long memoryEpgMapCacheTime = 0L;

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
        if (memoryEpgMapCache != null && (nowMs - memoryEpgMapCacheTime) < EPG_MEM_CACHE_TTL_MS) {
            return memoryEpgMapCache;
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
    public void updateChannelEpgMapping(int channelId, int offsetMinutes, String customEpgId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("epg_time_offset", offsetMinutes);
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
    public void updateChannelEpgTimeOffset(int channelId, int offsetMinutes) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("epg_time_offset", offsetMinutes);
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

}
