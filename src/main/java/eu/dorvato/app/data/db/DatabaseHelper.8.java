package eu.dorvato.app.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.Movie;
import eu.dorvato.app.data.model.Series;
import eu.dorvato.app.data.profile.ProfileManager;
import eu.dorvato.app.data.util.SmartSearchEngine;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * SQLite access for channels, movies, series and recently watched channels, including the upsert
 * rules that keep user-set fields across playlist refreshes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private final Context mContext;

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
        } else if ("fav_first".equalsIgnoreCase(sortOption) || "favorite".equalsIgnoreCase(sortOption)) {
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
                cursor = db.rawQuery("SELECT c.id, c.num, c.name, c.logo, c.url, c.category_id, c.epg_id, c.is_favorite, c.order_index, c.is_hidden, c.tv_archive, c.tv_archive_duration, c.epg_time_offset, c.custom_epg_id " +
                        "FROM channels c INNER JOIN custom_group_channels g ON c.id = g.channel_id " +
                        "WHERE g.group_id = ? AND c.is_hidden = 0 ORDER BY " + orderBy + limitClause, new String[]{groupId});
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

}
