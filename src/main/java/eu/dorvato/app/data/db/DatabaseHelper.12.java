package eu.dorvato.app.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import eu.dorvato.app.data.model.EpgProgram;
import eu.dorvato.app.data.model.EpgSlot;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Cached counts: {favorites, live, recent, movies, series}
    private static volatile int[] sCachedBatchCounts = null;
    private static volatile long sCachedBatchCountsTime = 0L;

    private final Context mContext;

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
        if (sCachedBatchCounts != null && sCachedBatchCounts[1] >= 0 && System.currentTimeMillis() - sCachedBatchCountsTime < 600000L)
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
        if (sCachedBatchCounts != null && sCachedBatchCounts[3] >= 0 && System.currentTimeMillis() - sCachedBatchCountsTime < 600000L)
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
        if (sCachedBatchCounts != null && sCachedBatchCounts[4] >= 0 && System.currentTimeMillis() - sCachedBatchCountsTime < 600000L)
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
        if (sCachedBatchCounts != null && now - sCachedBatchCountsTime < 600000L) {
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
                if (l >= 0 && mv >= 0 && s >= 0 && now - t < 600000L) {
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
}
