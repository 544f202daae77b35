package eu.dorvato.app.data.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import eu.dorvato.app.data.model.Movie;
import eu.dorvato.app.data.model.Series;
import eu.dorvato.app.ui.util.CategoryFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseHelper extends SQLiteOpenHelper {

    private final Context mContext;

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
}
