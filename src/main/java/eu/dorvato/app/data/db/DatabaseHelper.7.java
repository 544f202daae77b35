package eu.dorvato.app.data.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.Movie;
import eu.dorvato.app.data.model.Series;
import eu.dorvato.app.data.profile.ProfileManager;
import eu.dorvato.app.data.util.SmartSearchEngine;

public class DatabaseHelper extends SQLiteOpenHelper {
    private final Context mContext;

    /**
     * Tries three credential sources in order: the active playlist, then any playlist row with all
     * three fields, then user and password parsed from a stored stream URL. Returns {baseUrl,
     * username, password}, or null when none works.
     */
    public String[] getStreamCredentials() {
        SQLiteDatabase db = getReadableDatabase();
        // Prefer the active playlist's credentials
        try {
            eu.dorvato.app.data.model.PortalConfig active = getActivePlaylist();
            // A value of only whitespace counts as missing, so a half-filled active playlist falls
            // through to the next source. Any exception here also falls through.
            if (active != null && active.host != null && !active.host.trim().isEmpty()
                    && active.username != null && !active.username.trim().isEmpty()
                    && active.password != null && !active.password.trim().isEmpty()) {
                return new String[]{active.host.trim(), active.username.trim(), active.password.trim()};
            }
        } catch (Exception ignored) {}

        // Otherwise fetch dynamic credentials from active playlist
        Cursor cursor = null;
        try {
            // is_active DESC puts the active row first if it qualifies; otherwise any other
            // complete playlist is used.
            cursor = db.rawQuery("SELECT host, username, password FROM playlists WHERE host != '' AND username != '' AND password != '' ORDER BY is_active DESC LIMIT 1", null);
            if (cursor != null && cursor.moveToFirst()) {
                String host = cursor.getString(0);
                String user = cursor.getString(1);
                String pass = cursor.getString(2);
                if (host != null && !host.trim().isEmpty() && user != null && !user.trim().isEmpty() && pass != null && !pass.trim().isEmpty()) {
                    return new String[]{host.trim(), user.trim(), pass.trim()};
                }
            }
        } catch (Exception e) {
            // ignore and fall back to stream url
        } finally {
            if (cursor != null) cursor.close();
        }

        // Fallback to stream url parsing if the playlist table has no usable credentials
        String sampleUrl = null;
        // A /live/ channel URL is tried first; a /movie/ URL is used only when no channel URL is
        // found.
        cursor = db.rawQuery("SELECT url FROM channels WHERE url LIKE '%/live/%' LIMIT 1", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                sampleUrl = cursor.getString(0);
            }
            cursor.close();
        }
        
        if (sampleUrl == null || sampleUrl.isEmpty()) {
            cursor = db.rawQuery("SELECT url FROM movies WHERE url LIKE '%/movie/%' LIMIT 1", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    sampleUrl = cursor.getString(0);
                }
                cursor.close();
            }
        }
        
        if (sampleUrl != null && !sampleUrl.isEmpty()) {
            try {
                android.net.Uri uri = android.net.Uri.parse(sampleUrl);
                java.util.List<String> segments = uri.getPathSegments();
                if (segments != null && segments.size() >= 3) {
                    String user = segments.get(1);
                    String pass = segments.get(2);
                    String scheme = uri.getScheme() != null ? uri.getScheme() : "http";
                    String host = uri.getHost();
                    int port = uri.getPort();
                    // getPort() returns -1 when the URL has no port, so the ":port" part is left
                    // out.
                    String baseUrl = scheme + "://" + host + (port > 0 ? ":" + port : "");
                    if (!user.isEmpty() && !pass.isEmpty() && host != null) {
                        return new String[]{baseUrl, user, pass};
                    }
                }
                
                // Second form: credentials passed as username and password query parameters.
                // Unlike the values taken from the playlist table, these are returned untrimmed.
                String userRaw = uri.getQueryParameter("username");
                String passRaw = uri.getQueryParameter("password");
                if (userRaw != null && passRaw != null) {
                    String scheme = uri.getScheme() != null ? uri.getScheme() : "http";
                    String host = uri.getHost();
                    int port = uri.getPort();
                    String baseUrl = scheme + "://" + host + (port > 0 ? ":" + port : "");
                    return new String[]{baseUrl, userRaw, passRaw};
                }
            } catch (Exception e) {
                // ignore
            }
        }
        
        return null;
    }

    public int getFavoriteCount() {
        int count = 0;
        SQLiteDatabase db = getReadableDatabase();
        // Hidden channels are not counted, even when marked favourite.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM channels WHERE is_favorite = 1 AND is_hidden = 0", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    
    // ==========================================
    // SMART SEARCH METHODS
    // ==========================================
    
    public java.util.List<Channel> searchChannels(String query) {
        return searchChannels(query, null);
    }

    /**
     * A null or blank query returns an empty list without touching the database. A null categoryId
     * means no category filter.
     */
    public java.util.List<Channel> searchChannels(String query, String categoryId) {
        if (query == null || query.trim().isEmpty()) return new java.util.ArrayList<>();
        return searchChannelsSmart(SmartSearchEngine.parse(query), categoryId);
    }

    /**
     * Each part of the intent adds SQL text and its args in the same order. The ORDER BY args are
     * appended last, so any new filter must be inserted before the ordering step or the
     * placeholders will bind the wrong values.
     */
    public java.util.List<Channel> searchChannelsSmart(SmartSearchEngine.QueryIntent intent, String categoryId) {
        java.util.List<Channel> results = new java.util.ArrayList<>();
        if (intent == null) return results;

        SQLiteDatabase db = getReadableDatabase();
        StringBuilder sql = new StringBuilder(
            "SELECT ch.id, ch.num, ch.name, ch.logo, ch.url, ch.category_id, " +
            "ch.epg_id, ch.is_favorite, ch.order_index, ch.is_hidden, " +
            "ch.tv_archive, ch.tv_archive_duration, ch.epg_time_offset, " +
            "ch.custom_epg_id, c.name " +
            "FROM channels ch " +
            "LEFT JOIN categories c ON ch.category_id = c.id AND c.type = 'live' " +
            "WHERE ch.is_hidden = 0 "
        );

        java.util.List<String> args = new java.util.ArrayList<>();

        // Category filter
        if (categoryId != null && !categoryId.isEmpty() && !"ALL".equalsIgnoreCase(categoryId) && !"FAV".equalsIgnoreCase(categoryId)) {
            sql.append("AND ch.category_id = ? ");
            args.add(categoryId);
        }

        // Genre filters
        if (intent.genreAliases != null && !intent.genreAliases.isEmpty()) {
            // Genre aliases are ORed, so a row matching any one alias passes.
            sql.append("AND (");
            for (int i = 0; i < intent.genreAliases.size(); i++) {
                if (i > 0) sql.append(" OR ");
                sql.append("(c.name LIKE ? OR ch.name LIKE ?)");
                String alias = "%" + intent.genreAliases.get(i) + "%";
                args.add(alias);
                args.add(alias);
            }
            sql.append(") ");
        } else if (intent.detectedGenre != null && !intent.detectedGenre.isEmpty()) {
            sql.append("AND (c.name LIKE ? OR ch.name LIKE ?) ");
            args.add("%" + intent.detectedGenre + "%");
            args.add("%" + intent.detectedGenre + "%");
        }

        // Keywords
        if (intent.searchKeywords != null && !intent.searchKeywords.isEmpty()) {
            // Each keyword adds its own AND clause, so a row must contain every keyword, in its
            // name or its category name.
            for (String k : intent.searchKeywords) {
                if (k == null || k.trim().isEmpty()) continue;
                String kw = k.trim();
                sql.append("AND (ch.name LIKE ? OR c.name LIKE ?) ");
                args.add("%" + kw + "%");
                args.add("%" + kw + "%");
            }
        } else if (!intent.isSemantic && intent.rawQuery != null && !intent.rawQuery.trim().isEmpty()){
            sql.append("AND (ch.name LIKE ? OR c.name LIKE ?) ");
            String kw = "%" + intent.rawQuery.trim() + "%";
            args.add(kw);
            args.add(kw);
        }

        // Ordering
        if (intent.isSemantic) {
            sql.append("ORDER BY ch.order_index ASC LIMIT 200");
        } else {
            String cleanQuery = (intent.cleanQuery != null && !intent.cleanQuery.isEmpty()) ? intent.cleanQuery : intent.rawQuery;
            // Rank 1 is a name that starts with the clean query and rank 2 is a name that contains
            // it. Ties keep order_index.
            sql.append("ORDER BY CASE WHEN ch.name LIKE ? THEN 1 WHEN ch.name LIKE ? THEN 2 ELSE 3 END, ch.order_index ASC LIMIT 200");
            args.add(cleanQuery + "%");
            args.add("%" + cleanQuery + "%");
        }

        Cursor cursor = null;
        try {
            // LIMIT 200 applies before the kids-mode, sensitive-name and parental-lock checks
            // below, so fewer than 200 rows can come back.
            cursor = db.rawQuery(sql.toString(), args.toArray(new String[0]));
            if (cursor != null) {
                boolean kidsMode = ProfileManager.isKidsMode(mContext);
                while (cursor.moveToNext()) {
                    String name = cursor.getString(2);
                    String channelCategoryId = cursor.getString(5);
                    // Live channels are left out of search results entirely in kids mode
                    if (kidsMode) continue;
                    if (isSensitiveName(name)) continue;
                    if (isChannelParentalLocked(cursor.getInt(0), channelCategoryId, name)) continue;

                    // Cursor indexes follow the SELECT column order; column 14, the category name,
                    // is not read.
                    Channel c = new Channel(
                        cursor.getInt(0),
                        cursor.getInt(1),
                        name,
                        cursor.getString(3),
                        cursor.getString(4),
                        channelCategoryId,
                        cursor.getString(6),
                        cursor.getInt(7) == 1,
                        cursor.getInt(8),
                        cursor.getInt(9) == 1,
                        cursor.getInt(10),
                        cursor.getInt(11),
                        cursor.getInt(12),
                        cursor.getString(13)
                    );
                    results.add(c);
                }
            }
        } catch (Exception e) {
            // On an exception, the rows already added are still returned.
            android.util.Log.e("SmartSearch", "Error searching channels smart", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return results;
    }

    public java.util.List<Movie> searchMovies(String query) {
        return searchMovies(query, null);
    }

    public java.util.List<Movie> searchMovies(String query, String categoryId) {
        if (query == null || query.trim().isEmpty()) return new java.util.ArrayList<>();
        return searchMoviesSmart(SmartSearchEngine.parse(query), categoryId);
    }

    public java.util.List<Movie> searchMoviesSmart(SmartSearchEngine.QueryIntent intent, String categoryId) {
        java.util.List<Movie> results = new java.util.ArrayList<>();
        if (intent == null) return results;

        SQLiteDatabase db = getReadableDatabase();
        StringBuilder sql = new StringBuilder(
            "SELECT m.id, m.name, m.logo, m.url, m.category_id, " +
            "m.extension, m.rating, m.year, m.order_index, m.is_hidden, " +
            "m.plot, m.[cast], m.director, " +
            "c.name FROM movies m " +
            "LEFT JOIN categories c ON m.category_id = c.id AND c.type = 'movie' " +
            "WHERE m.is_hidden = 0 "
        );

        java.util.List<String> args = new java.util.ArrayList<>();

        // Category filter
        if (categoryId != null && !categoryId.isEmpty() && !"ALL".equalsIgnoreCase(categoryId) && !"FAV".equalsIgnoreCase(categoryId)) {
            sql.append("AND m.category_id = ? ");
            args.add(categoryId);
        }

        // Year filters
        if (intent.yearStart > 0 && intent.yearEnd > 0) {
            if (intent.yearStart == intent.yearEnd) {
                // A single year matches the year column exactly or by substring, or appears in the
                // title.
                sql.append("AND (m.year = ? OR m.year LIKE ? OR m.name LIKE ?) ");
                args.add(String.valueOf(intent.yearStart));
                args.add("%" + intent.yearStart + "%");
                args.add("%" + intent.yearStart + "%");
            } else {
                // CAST turns a non-numeric year text into 0 in SQLite, so such rows pass only
                // through the LIKE fallback.
                sql.append("AND ((CAST(m.year AS INTEGER) >= ? AND CAST(m.year AS INTEGER) <= ?) OR m.year LIKE ?) ");
                args.add(String.valueOf(intent.yearStart));
                args.add(String.valueOf(intent.yearEnd));
                // Fallback: match the decade prefix of the year
                args.add(String.valueOf(intent.yearStart).substring(0, 3) + "%");
            }
        }

        // Genre filters
        if (intent.genreAliases != null && !intent.genreAliases.isEmpty()) {
            sql.append("AND (");
            for (int i = 0; i < intent.genreAliases.size(); i++) {
                if (i > 0) sql.append(" OR ");
                sql.append("(c.name LIKE ? OR m.plot LIKE ? OR m.name LIKE ?)");
                String alias = "%" + intent.genreAliases.get(i) + "%";
                args.add(alias);
                args.add(alias);
                args.add(alias);
            }
            sql.append(") ");
        } else if (intent.detectedGenre != null && !intent.detectedGenre.isEmpty()) {
            sql.append("AND (c.name LIKE ? OR m.plot LIKE ? OR m.name LIKE ?) ");
            args.add("%" + intent.detectedGenre + "%");
            args.add("%" + intent.detectedGenre + "%");
            args.add("%" + intent.detectedGenre + "%");
        }

        // Language filter (Dutch categories and titles)
        if (intent.detectedLanguage != null && !intent.detectedLanguage.isEmpty()) {
            // Any non-empty detectedLanguage applies the same Dutch match, whatever language it
            // names.
            sql.append("AND (c.name LIKE ? OR m.name LIKE ? OR c.name LIKE ? OR m.name LIKE ?) ");
            args.add("%NL%");
            args.add("%NL%");
            args.add("%NEDERLAND%");
            args.add("%NEDERLAND%");
        }

        // Keywords
        if (intent.searchKeywords != null && !intent.searchKeywords.isEmpty()) {
            for (String k : intent.searchKeywords) {
                if (k == null || k.trim().isEmpty()) continue;
                String kw = k.trim();
                // As with channels, every keyword must match at least one of the five columns.
                sql.append("AND (m.name LIKE ? OR m.plot LIKE ? OR m.[cast] LIKE ? OR m.director LIKE ? OR c.name LIKE ?) ");
                args.add("%" + kw + "%");
                args.add("%" + kw + "%");
                args.add("%" + kw + "%");
                args.add("%" + kw + "%");
                args.add("%" + kw + "%");
            }
        } else if (!intent.isSemantic && intent.rawQuery != null && !intent.rawQuery.trim().isEmpty()){
            sql.append("AND (m.name LIKE ? OR m.plot LIKE ? OR m.[cast] LIKE ? OR m.director LIKE ? OR c.name LIKE ?) ");
            String kw = "%" + intent.rawQuery.trim() + "%";
            args.add(kw);
            args.add(kw);
            args.add(kw);
            args.add(kw);
            args.add(kw);
        }

        // Ordering - Best Match First
        if (intent.isSemantic) {
            if (intent.yearStart > 0) {
                // For a semantic query with a year, the newest years come first.
                sql.append("ORDER BY CAST(m.year AS INTEGER) DESC, m.order_index ASC LIMIT 200");
            } else {
                sql.append("ORDER BY m.order_index ASC LIMIT 200");
            }
        } else {
            String cleanQuery = (intent.cleanQuery != null && !intent.cleanQuery.isEmpty()) ? intent.cleanQuery : intent.rawQuery;
            sql.append("ORDER BY CASE WHEN m.name LIKE ? THEN 1 WHEN m.name LIKE ? THEN 2 ELSE 3 END, m.order_index ASC LIMIT 200");
            args.add(cleanQuery + "%");
            args.add("%" + cleanQuery + "%");
        }

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql.toString(), args.toArray(new String[0]));
            if (cursor != null) {
                boolean kidsMode = ProfileManager.isKidsMode(mContext);
                while (cursor.moveToNext()) {
                    String name = cursor.getString(1);
                    String movieCategoryId = cursor.getString(4);
                    // The parental-lock check on movies runs only in kids mode and passes 0 as the
                    // id. The sensitive-name check runs in both modes.
                    if (kidsMode) {
                        if (isSensitiveName(name)) continue;
                        if (isChannelParentalLocked(0, movieCategoryId, name)) continue;
                    } else {
                        if (isSensitiveName(name)) continue;
                    }

                    Movie m = new Movie(
                        cursor.getInt(0),
                        name,
                        cursor.getString(2),
                        cursor.getString(3),
                        movieCategoryId,
                        cursor.getString(5),
                        cursor.getString(6),
                        cursor.getString(7),
                        cursor.getInt(8),
                        cursor.getInt(9) == 1
                    );
                    m.setPlot(cursor.getString(10));
                    m.setCast(cursor.getString(11));
                    m.setDirector(cursor.getString(12));
                    // Column 13 is the joined category name, which is stored as the genre. It
                    // stays unset when the category is missing.
                    String genre = cursor.getString(13);
                    if (genre != null) m.setGenre(genre);
                    
                    // Generate match reason
                    if (intent.isSemantic) {
                        StringBuilder reason = new StringBuilder();
                        if (intent.detectedGenre != null) reason.append(intent.detectedGenre);
                        if (intent.detectedLanguage != null) {
                            if (reason.length() > 0) reason.append(" • ");
                            // "NL" is shown for any detected language, matching the fixed Dutch
                            // filter above.
                            reason.append("NL");
                        }
                        if (intent.yearStart > 0) {
                            if (reason.length() > 0) reason.append(" • ");
                            if (intent.yearStart == intent.yearEnd) {
                                reason.append(intent.yearStart);
                            } else {
                                // A range is shown by its decade. For example, yearStart 1980
                                // gives "Jaren '80". A single year is shown in full.
                                reason.append("Jaren '").append(String.valueOf(intent.yearStart).substring(2));
                            }
                        }
                        m.setMatchReason(reason.toString());
                    }
                    
                    results.add(m);
                }
            }
        } catch (Exception e) {
            android.util.Log.e("SmartSearch", "Error searching movies smart", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return results;
    }

    public java.util.List<Series> searchSeries(String query) {
        return searchSeries(query, null);
    }

    public java.util.List<Series> searchSeries(String query, String categoryId) {
        if (query == null || query.trim().isEmpty()) return new java.util.ArrayList<>();
        return searchSeriesSmart(SmartSearchEngine.parse(query), categoryId);
    }

}
