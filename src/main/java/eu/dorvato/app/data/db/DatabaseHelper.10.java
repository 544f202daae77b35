package eu.dorvato.app.data.db;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import eu.dorvato.app.data.model.Movie;
import eu.dorvato.app.data.model.Series;
import eu.dorvato.app.data.profile.ProfileManager;
import eu.dorvato.app.ui.util.CategoryFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Database helper class
 * Handles SQLite database operations
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private final Context mContext;

    /**
     * Number of movie recommendations: up to 50, bounded by the number of movies
     */
    public int getRecommendedMoviesCount() {
        // Example: 12 movies give 12, 300 movies give 50.
        if (mContext == null) return 0;
        return Math.min(50, getMoviesCount());
    }

    /**
     * Get movie recommendations based on pinned categories and recently watched items,
     * filled up with top-rated movies and, if still empty, the newest movies
     */
    public List<eu.dorvato.app.data.model.Movie> getRecommendedMovies(int limit) {
        List<eu.dorvato.app.data.model.Movie> recommendations = new ArrayList<>();
        
        // The profile and pinned-category lookups need a context; without one the result is an
        // empty list.
        if (mContext == null) return recommendations;
        
        // Get recently watched movies
        List<eu.dorvato.app.data.model.Movie> recentlyWatched = getRecentlyWatchedMovies(20);
        
        // Collect recently watched ids and their categories
        Set<Integer> recentlyWatchedIds = new java.util.HashSet<>();
        // This set supplies the IN list of the secondary step. The LinkedHashSet collapses
        // repeated categories while keeping first-seen order.
        Set<String> excludedCategoryIds = new java.util.LinkedHashSet<>();
        
        for (eu.dorvato.app.data.model.Movie movie : recentlyWatched) {
            recentlyWatchedIds.add(movie.getId());
            if (movie.getCategoryId() != null && !movie.getCategoryId().isEmpty()) {
                excludedCategoryIds.add(movie.getCategoryId());
            }
        }

        String type = "vod";
        boolean isKidsMode = ProfileManager.isKidsMode(mContext);
        Set<String> hiddenVodCategoryIds = getHiddenCategoryIds("vod");
        Set<String> hiddenMovieCategoryIds = getHiddenCategoryIds("movie");
        // A category hidden under either "vod" or "movie" is excluded from the pinned, secondary
        // and top-rated steps. In kids mode the set also takes the sensitive categories of both
        // types.
        Set<String> combinedHiddenIds = new java.util.HashSet<>(hiddenVodCategoryIds);
        combinedHiddenIds.addAll(hiddenMovieCategoryIds);

        if (isKidsMode) {
            Set<String> sensitiveVodCategoryIds = getSensitiveCategoryIds("vod");
            Set<String> sensitiveMovieCategoryIds = getSensitiveCategoryIds("movie");
            combinedHiddenIds.addAll(sensitiveVodCategoryIds);
            combinedHiddenIds.addAll(sensitiveMovieCategoryIds);
        }

        SQLiteDatabase db = this.getReadableDatabase();

        // Applied before any query, so every LIMIT below gets a positive value and the remaining
        // count in the top-rated step is at least 1.
        if (limit <= 0) {
            limit = 50; // Default to 50 items
        }

        // PRIORITIZE PINNED CATEGORIES: take movies from pinned categories first
        java.util.Set<String> pinnedCategories = eu.dorvato.app.ui.util.CategoryFormatter.getPinnedRecommendedCategories(mContext, type);
        
        if (!pinnedCategories.isEmpty()) {
            StringBuilder pinnedCatPlaceholders = new StringBuilder();
            for (String catId : pinnedCategories) {
                if (!combinedHiddenIds.contains(catId)) {
                    if (pinnedCatPlaceholders.length() > 0) pinnedCatPlaceholders.append(",");
                    // Category ids are inlined as SQL string literals, so each single quote is
                    // doubled: a'b becomes 'a''b'. Hidden categories are left out, and if every
                    // pinned category is hidden the list stays empty and no query runs.
                    pinnedCatPlaceholders.append("'").append(catId.replace("'", "''")).append("'");
                }
            }
            if (pinnedCatPlaceholders.length() > 0) {
                // Unrated rows (NULL, empty or '0') sort last, the rest by numeric rating highest
                // first, and id breaks ties with the newest first. For ratings "7.5", "0" and
                // "8.2" the order is 8.2, 7.5, 0.
                String query = "SELECT id, name, logo, url, category_id, extension, rating, year, order_index, is_hidden FROM movies WHERE is_hidden = 0 AND category_id IN (" 
                               + pinnedCatPlaceholders.toString() + ") ORDER BY CASE WHEN rating IS NULL OR rating = '' OR rating = '0' THEN 1 ELSE 0 END, CAST(rating AS REAL) DESC, id DESC LIMIT " + limit;
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(query, null);
                    if (cursor != null) {
                        while (cursor.moveToNext() && recommendations.size() < limit) {
                            int id = cursor.getInt(0);
                            // Recently watched items are never added by the pinned, secondary or
                            // top-rated steps.
                            if (recentlyWatchedIds.contains(id)) continue;
                            String name = cursor.getString(1);
                            if (isKidsMode && isSensitiveName(name)) continue;
                            String logo = cursor.getString(2);
                            String url = cursor.getString(3);
                            String categoryId = cursor.getString(4);
                            String extension = cursor.getString(5);
                            String rating = cursor.getString(6);
                            String year = cursor.getString(7);
                            int orderIndex = cursor.getInt(8);
                            // Always false here, because the query keeps only rows with is_hidden
                            // = 0.
                            boolean isHidden = cursor.getInt(9) == 1;
                            recommendations.add(new eu.dorvato.app.data.model.Movie(id, name, logo, url, categoryId, extension, rating, year, orderIndex, isHidden));
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
        }

        // SECONDARY: If pinned categories didn't provide enough, use categories from recently watched
        if (recommendations.size() < limit && !excludedCategoryIds.isEmpty()) {
            StringBuilder categoryPlaceholders = new StringBuilder();
            for (String catId : excludedCategoryIds) {
                if (!combinedHiddenIds.contains(catId)) {
                    if (categoryPlaceholders.length() > 0) categoryPlaceholders.append(",");
                    categoryPlaceholders.append("'").append(catId.replace("'", "''")).append("'");
                }
            }

            if (categoryPlaceholders.length() > 0) {
                // LIMIT is the full limit, not the remaining count, because rows already collected
                // or recently watched are skipped in Java; the loop condition stops adding once
                // the list reaches limit.
                String query = "SELECT id, name, logo, url, category_id, extension, rating, year, order_index, is_hidden FROM movies WHERE is_hidden = 0 AND category_id IN (" 
                               + categoryPlaceholders.toString() + ") ORDER BY CASE WHEN rating IS NULL OR rating = '' OR rating = '0' THEN 1 ELSE 0 END, CAST(rating AS REAL) DESC, id DESC LIMIT " + limit;
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(query, null);
                    if (cursor != null) {
                        while (cursor.moveToNext() && recommendations.size() < limit) {
                            int id = cursor.getInt(0);
                            if (recentlyWatchedIds.contains(id)) continue;
                            boolean isDuplicate = false;
                            // Pinned and recently watched categories can overlap, so a row may
                            // already have been added by the pinned step. This is a linear scan
                            // over at most limit entries.
                            for (eu.dorvato.app.data.model.Movie m : recommendations) {
                                if (m.getId() == id) { isDuplicate = true; break; }
                            }
                            if (isDuplicate) continue;
                            
                            String name = cursor.getString(1);
                            if (isKidsMode && isSensitiveName(name)) continue;
                            String logo = cursor.getString(2);
                            String url = cursor.getString(3);
                            String categoryId = cursor.getString(4);
                            String extension = cursor.getString(5);
                            String rating = cursor.getString(6);
                            String year = cursor.getString(7);
                            int orderIndex = cursor.getInt(8);
                            boolean isHidden = cursor.getInt(9) == 1;
                            recommendations.add(new eu.dorvato.app.data.model.Movie(id, name, logo, url, categoryId, extension, rating, year, orderIndex, isHidden));
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
        }

        // FALLBACK 1: If we don't have enough recommendations yet, add top-rated movies from categories that are not hidden
        if (recommendations.size() < limit) {
            // Ids are ints, so they are joined unquoted; both the collected ids and the recently
            // watched ids end up in the NOT IN list.
            StringBuilder excludeIdsPlaceholders = new StringBuilder();
            for (eu.dorvato.app.data.model.Movie m : recommendations) {
                if (excludeIdsPlaceholders.length() > 0) excludeIdsPlaceholders.append(",");
                excludeIdsPlaceholders.append(m.getId());
            }
            for (Integer id : recentlyWatchedIds) {
                if (excludeIdsPlaceholders.length() > 0) excludeIdsPlaceholders.append(",");
                excludeIdsPlaceholders.append(id);
            }

            // The clause is left out entirely when there is nothing to exclude.
            String excludeIdsClause = excludeIdsPlaceholders.length() > 0 ? " AND id NOT IN (" + excludeIdsPlaceholders.toString() + ")" : "";
            
            StringBuilder categoryExclusionClause = new StringBuilder();
            if (!combinedHiddenIds.isEmpty()) {
                // NOT IN gives NULL rather than true when category_id is NULL, so the IS NULL
                // branch is what keeps movies without a category in this step.
                categoryExclusionClause.append(" AND (category_id IS NULL OR category_id NOT IN (");
                boolean first = true;
                for (String catId : combinedHiddenIds) {
                    if (!first) categoryExclusionClause.append(",");
                    categoryExclusionClause.append("'").append(catId.replace("'", "''")).append("'");
                    first = false;
                }
                categoryExclusionClause.append("))");
            }

            // Only the remaining count is requested, and the id NOT IN clause already removes rows
            // collected so far, so no duplicate check is needed. Example: limit 50 with 30
            // collected asks for 20. Names skipped in kids mode can leave the list below limit.
            String query = "SELECT id, name, logo, url, category_id, extension, rating, year, order_index, is_hidden FROM movies WHERE is_hidden = 0" 
                           + excludeIdsClause + categoryExclusionClause.toString() + " ORDER BY CASE WHEN rating IS NULL OR rating = '' OR rating = '0' THEN 1 ELSE 0 END, CAST(rating AS REAL) DESC, id DESC LIMIT " + (limit - recommendations.size());
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, null);
                if (cursor != null) {
                    while (cursor.moveToNext() && recommendations.size() < limit) {
                        int id = cursor.getInt(0);
                        String name = cursor.getString(1);
                        if (isKidsMode && isSensitiveName(name)) continue;
                        String logo = cursor.getString(2);
                        String url = cursor.getString(3);
                        String categoryId = cursor.getString(4);
                        String extension = cursor.getString(5);
                        String rating = cursor.getString(6);
                        String year = cursor.getString(7);
                        int orderIndex = cursor.getInt(8);
                        boolean isHidden = cursor.getInt(9) == 1;
                        recommendations.add(new eu.dorvato.app.data.model.Movie(id, name, logo, url, categoryId, extension, rating, year, orderIndex, isHidden));
                    }
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        // FALLBACK 2: If still no recommendations, get latest/newest movies from database
        if (recommendations.isEmpty()) {
            String query = "SELECT id, name, logo, url, category_id, extension, rating, year, order_index, is_hidden FROM movies WHERE is_hidden = 0 ORDER BY id DESC LIMIT " + limit;
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(0);
                        String name = cursor.getString(1);
                        String logo = cursor.getString(2);
                        String url = cursor.getString(3);
                        String categoryId = cursor.getString(4);
                        String extension = cursor.getString(5);
                        String rating = cursor.getString(6);
                        String year = cursor.getString(7);
                        int orderIndex = cursor.getInt(8);
                        boolean isHidden = cursor.getInt(9) == 1;
                        recommendations.add(new eu.dorvato.app.data.model.Movie(id, name, logo, url, categoryId, extension, rating, year, orderIndex, isHidden));
                    }
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        // APPLY SCORING against the recently watched movies
        scoreMovies(recommendations, recentlyWatched);
    
        return recommendations;
    }

    /**
     * Number of series recommendations: up to 50, bounded by the number of series
     */
    public int getRecommendedSeriesCount() {
        // Example: 12 series give 12, 300 series give 50.
        if (mContext == null) return 0;
        return Math.min(50, getSeriesCount());
    }

    /**
     * Get series recommendations based on pinned categories and recently watched items,
     * filled up with top-rated series and, if still empty, the newest series
     */
    public List<eu.dorvato.app.data.model.Series> getRecommendedSeries(int limit) {
        List<eu.dorvato.app.data.model.Series> recommendations = new ArrayList<>();
        
        // The profile and pinned-category lookups need a context; without one the result is an
        // empty list.
        if (mContext == null) return recommendations;
        
        // Get recently watched series
        List<eu.dorvato.app.data.model.Series> recentlyWatched = getRecentlyWatchedSeries(20);
        
        // Collect recently watched ids and their categories
        java.util.Set<Integer> recentlyWatchedIds = new java.util.HashSet<>();
        java.util.Set<String> categoryIds = new java.util.LinkedHashSet<>();
        
        for (eu.dorvato.app.data.model.Series series : recentlyWatched) {
            recentlyWatchedIds.add(series.getId());
            if (series.getCategoryId() != null && !series.getCategoryId().isEmpty()) {
                categoryIds.add(series.getCategoryId());
            }
        }

        boolean isKidsMode = ProfileManager.isKidsMode(mContext);
        // Only categories of type "series" are excluded here, plus the sensitive "series"
        // categories in kids mode.
        Set<String> excludedCategoryIds = new java.util.HashSet<>(getHiddenCategoryIds("series"));
        if (isKidsMode) excludedCategoryIds.addAll(getSensitiveCategoryIds("series"));

        SQLiteDatabase db = this.getReadableDatabase();

        // Applied before any query, so every LIMIT below gets a positive value.
        if (limit <= 0) {
            limit = 50; // Default to 50 items
        }

        // PRIORITIZE PINNED CATEGORIES
        java.util.Set<String> pinnedCategories = eu.dorvato.app.ui.util.CategoryFormatter.getPinnedRecommendedCategories(mContext, "series");
        
        if (!pinnedCategories.isEmpty()) {
            StringBuilder pinnedCatPlaceholders = new StringBuilder();
            for (String catId : pinnedCategories) {
                if (!excludedCategoryIds.contains(catId)) {
                    if (pinnedCatPlaceholders.length() > 0) pinnedCatPlaceholders.append(",");
                    pinnedCatPlaceholders.append("'").append(catId.replace("'", "''")).append("'");
                }
            }
            if (pinnedCatPlaceholders.length() > 0) {
                String query = "SELECT id, name, logo, category_id, rating, plot, order_index, is_hidden FROM series WHERE is_hidden = 0 AND category_id IN (" 
                               + pinnedCatPlaceholders.toString() + ") ORDER BY CASE WHEN rating IS NULL OR rating = '' OR rating = '0' THEN 1 ELSE 0 END, CAST(rating AS REAL) DESC, id DESC LIMIT " + limit;
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(query, null);
                    if (cursor != null) {
                        while (cursor.moveToNext() && recommendations.size() < limit) {
                            int id = cursor.getInt(0);
                            if (recentlyWatchedIds.contains(id)) continue;
                            String name = cursor.getString(1);
                            if (isKidsMode && isSensitiveName(name)) continue;
                            String logo = cursor.getString(2);
                            String categoryId = cursor.getString(3);
                            String rating = cursor.getString(4);
                            String plot = cursor.getString(5);
                            int orderIndex = cursor.getInt(6);
                            boolean isHidden = cursor.getInt(7) == 1;
                            recommendations.add(new eu.dorvato.app.data.model.Series(id, name, logo, categoryId, rating, plot, orderIndex, isHidden));
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
        }

        // SECONDARY: categories from recently watched
        if (recommendations.size() < limit && !categoryIds.isEmpty()) {
            StringBuilder categoryPlaceholders = new StringBuilder();
            for (String catId : categoryIds) {
                if (!excludedCategoryIds.contains(catId)) {
                    if (categoryPlaceholders.length() > 0) categoryPlaceholders.append(",");
                    categoryPlaceholders.append("'").append(catId.replace("'", "''")).append("'");
                }
            }

            if (categoryPlaceholders.length() > 0) {
                String query = "SELECT id, name, logo, category_id, rating, plot, order_index, is_hidden FROM series WHERE is_hidden = 0 AND category_id IN (" 
                               + categoryPlaceholders.toString() + ") ORDER BY CASE WHEN rating IS NULL OR rating = '' OR rating = '0' THEN 1 ELSE 0 END, CAST(rating AS REAL) DESC, id DESC LIMIT " + limit;
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(query, null);
                    if (cursor != null) {
                        while (cursor.moveToNext() && recommendations.size() < limit) {
                            int id = cursor.getInt(0);
                            if (recentlyWatchedIds.contains(id)) continue;
                            // The pinned step may already have added this series when its category
                            // is also a recently watched one.
                            boolean isDuplicate = false;
                            for (eu.dorvato.app.data.model.Series s : recommendations) {
                                if (s.getId() == id) { isDuplicate = true; break; }
                            }
                            if (isDuplicate) continue;
                            
                            String name = cursor.getString(1);
                            if (isKidsMode && isSensitiveName(name)) continue;
                            String logo = cursor.getString(2);
                            String categoryId = cursor.getString(3);
                            String rating = cursor.getString(4);
                            String plot = cursor.getString(5);
                            int orderIndex = cursor.getInt(6);
                            boolean isHidden = cursor.getInt(7) == 1;
                            recommendations.add(new eu.dorvato.app.data.model.Series(id, name, logo, categoryId, rating, plot, orderIndex, isHidden));
                        }
                    }
                } catch (Exception e) {
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
        }

        // FALLBACK
        if (recommendations.size() < limit) {
            StringBuilder excludeIdsPlaceholders = new StringBuilder();
            for (eu.dorvato.app.data.model.Series s : recommendations) {
                if (excludeIdsPlaceholders.length() > 0) excludeIdsPlaceholders.append(",");
                excludeIdsPlaceholders.append(s.getId());
            }
            for (Integer id : recentlyWatchedIds) {
                if (excludeIdsPlaceholders.length() > 0) excludeIdsPlaceholders.append(",");
                excludeIdsPlaceholders.append(id);
            }

            String excludeIdsClause = excludeIdsPlaceholders.length() > 0 ? " AND id NOT IN (" + excludeIdsPlaceholders.toString() + ")" : "";
            
            StringBuilder categoryExclusionClause = new StringBuilder();
            if (!excludedCategoryIds.isEmpty()) {
                // NOT IN gives NULL rather than true when category_id is NULL, so the IS NULL
                // branch is what keeps series without a category in this step.
                categoryExclusionClause.append(" AND (category_id IS NULL OR category_id NOT IN (");
                boolean first = true;
                for (String catId : excludedCategoryIds) {
                    if (!first) categoryExclusionClause.append(",");
                    categoryExclusionClause.append("'").append(catId.replace("'", "''")).append("'");
                    first = false;
                }
                categoryExclusionClause.append("))");
            }

            // Only the remaining count is requested; id NOT IN already removes collected and
            // recently watched series. Example: limit 50 with 45 collected asks for 5.
            String query = "SELECT id, name, logo, category_id, rating, plot, order_index, is_hidden FROM series WHERE is_hidden = 0" 
                           + excludeIdsClause + categoryExclusionClause.toString() + " ORDER BY CASE WHEN rating IS NULL OR rating = '' OR rating = '0' THEN 1 ELSE 0 END, CAST(rating AS REAL) DESC, id DESC LIMIT " + (limit - recommendations.size());
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, null);
                if (cursor != null) {
                    while (cursor.moveToNext() && recommendations.size() < limit) {
                        int id = cursor.getInt(0);
                        String name = cursor.getString(1);
                        if (isKidsMode && isSensitiveName(name)) continue;
                        String logo = cursor.getString(2);
                        String categoryId = cursor.getString(3);
                        String rating = cursor.getString(4);
                        String plot = cursor.getString(5);
                        int orderIndex = cursor.getInt(6);
                        boolean isHidden = cursor.getInt(7) == 1;
                        recommendations.add(new eu.dorvato.app.data.model.Series(id, name, logo, categoryId, rating, plot, orderIndex, isHidden));
                    }
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        // FALLBACK 2: Latest series
        if (recommendations.isEmpty()) {
            String query = "SELECT id, name, logo, category_id, rating, plot, order_index, is_hidden FROM series WHERE is_hidden = 0 ORDER BY id DESC LIMIT " + limit;
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(0);
                        String name = cursor.getString(1);
                        String logo = cursor.getString(2);
                        String categoryId = cursor.getString(3);
                        String rating = cursor.getString(4);
                        String plot = cursor.getString(5);
                        int orderIndex = cursor.getInt(6);
                        boolean isHidden = cursor.getInt(7) == 1;
                        recommendations.add(new eu.dorvato.app.data.model.Series(id, name, logo, categoryId, rating, plot, orderIndex, isHidden));
                    }
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        // APPLY SCORING
        scoreSeries(recommendations, recentlyWatched);
    
        return recommendations;
    }

}
