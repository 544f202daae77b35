package eu.dorvato.app.data.db;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.profile.ProfileManager;
import eu.dorvato.app.data.sport.SportScoreHelper;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DatabaseHelper extends SQLiteOpenHelper {

    private final Context mContext;

    // Category id -> name cache, filled while reading categories.
    private static final Map<String, String> sCategoryNameCache = new ConcurrentHashMap<>();

    // Cached batch category counts; reset whenever the counts are recomputed.
    private static volatile int[] sCachedBatchCounts = null;
    private static volatile long sCachedBatchCountsTime = 0;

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
        String archiveFilter2 = hasArchiveFlag ? " AND tv_archive > 0 " : " ";

        String sql;
        Cursor cursor;
        // A null categoryId or "ALL" in any case returns channels from every category.
        if (categoryId != null && !"ALL".equalsIgnoreCase(categoryId)) {
            sql = "SELECT id, num, name, logo, url, category_id, epg_id, is_favorite, order_index, is_hidden, tv_archive, tv_archive_duration, epg_time_offset, custom_epg_id FROM channels WHERE category_id = ? AND is_hidden = 0" + archiveFilter2 + "ORDER BY " + orderBy;
            cursor = db.rawQuery(sql, new String[]{categoryId});
        } else {
            sql = "SELECT id, num, name, logo, url, category_id, epg_id, is_favorite, order_index, is_hidden, tv_archive, tv_archive_duration, epg_time_offset, custom_epg_id FROM channels WHERE is_hidden = 0" + archiveFilter2 + "ORDER BY " + orderBy;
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
}
