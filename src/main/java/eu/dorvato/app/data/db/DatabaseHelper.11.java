package eu.dorvato.app.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import eu.dorvato.app.data.model.Movie;
import eu.dorvato.app.data.model.Series;
import eu.dorvato.app.data.model.SeriesEpisode;
import eu.dorvato.app.data.profile.ProfileManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * DatabaseHelper
 * Persistent SQLite storage for movies, series and series episodes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    // In-memory cache of the latest batch counts
    private static volatile int[] sCachedBatchCounts = null;
    /**
     * Set to the time of the last updateBatchCounts call; 0 until the first call.
     */
    private static volatile long sCachedBatchCountsTime = 0;

    /**
     * May be null: CONTINUE lists then come back empty and batch counts are not persisted.
     */
    private final Context mContext;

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
     * Only slots 1, 3 and 4 of the five-slot array are written. The same timestamp goes to memory
     * and to prefs. apply() writes prefs asynchronously, and failures there are ignored.
     */
    public void updateBatchCounts(int liveCount, int movieCount, int seriesCount) {
        if (sCachedBatchCounts == null) {
            sCachedBatchCounts = new int[5];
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

}
