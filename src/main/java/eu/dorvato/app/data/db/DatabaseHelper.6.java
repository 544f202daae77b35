package eu.dorvato.app.data.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.profile.ProfileManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SQLite access for channels, categories, favorites and sport listings. The caches and lock sets
 * are static, so every instance in the process shares them, and they are concurrent maps so
 * threads can read them while they are being filled.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final Map<String, Set<String>> sHiddenCatsCache = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> sSensitiveCatsCache = new ConcurrentHashMap<>();
    private static final Map<Integer, Boolean> sChannelLockCache = new java.util.concurrent.ConcurrentHashMap<>();
    private static final Map<String, Boolean> sCategoryLockCache = new java.util.concurrent.ConcurrentHashMap<>();
    private static final Set<Integer> sLockedChannelIds = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final Set<String> sLockedCategoryIds = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Volatile so that a thread sees the flag set by whichever thread ran the preload. While it is
     * false, isChannelParentalLocked triggers a preload.
     */
    private static volatile boolean sLocksPreloaded = false;

    private final Context mContext;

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
        // Uses the "default" profile, the same fallback used for a null or empty profile id.
        toggleFavorite(channelId, "default");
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
}
