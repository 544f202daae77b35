package eu.dorvato.app.data.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import eu.dorvato.app.data.model.Channel;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Builds a ranked list of visible channels for a match from several searches run in a fixed
     * order. Earlier searches keep their places, and a channel found again later is skipped. The
     * result is never null and is empty when no database is available. The four team searches
     * alone can return up to 15 channels.
     */
    public List<eu.dorvato.app.data.model.Channel> findSportChannelsForMatch(
            String matchKeywords, String homeTeam, String awayTeam, String leagueName) {
        List<eu.dorvato.app.data.model.Channel> channels = new ArrayList<>();
        // Tracks ids across all searches. add() returns false for a repeat, so each channel
        // appears once, at the position where it was first found.
        Set<Integer> seenIds = new HashSet<>();
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return channels;

        // Locale.ROOT keeps lowercasing independent of the device locale, so matching against the
        // LOWER() values in SQL stays consistent.
        String homeLower = (homeTeam != null) ? homeTeam.trim().toLowerCase(Locale.ROOT) : "";
        String awayLower = (awayTeam != null) ? awayTeam.trim().toLowerCase(Locale.ROOT) : "";
        
        String homeKw = extractCoreTeamKeyword(homeTeam);
        String awayKw = extractCoreTeamKeyword(awayTeam);
        String leagueLower = (leagueName != null) ? leagueName.trim().toLowerCase(Locale.ROOT) : "";
        String keywordsLower = (matchKeywords != null) ? matchKeywords.trim().toLowerCase(Locale.ROOT) : "";
        // Read once so every time window below uses the same reference instant.
        long now = System.currentTimeMillis();

        // When the keyword helper returns nothing, the full trimmed lowercase name is used
        // instead. A team with neither skips every team search.
        if (homeKw.isEmpty()) homeKw = homeLower;
        if (awayKw.isEmpty()) awayKw = awayLower;

        // 1. Search EPG for both teams
        if (!homeKw.isEmpty() && !awayKw.isEmpty()) {
            // Takes programmes that ended no more than 15 minutes ago (900000 ms) and start within
            // 24 hours (86400000 ms). Both team keywords must appear in the same title.
            String epgQuery = "SELECT ch.id, ch.num, ch.name, ch.logo, ch.url, ch.category_id, ch.epg_id, ch.is_favorite, ch.order_index, ch.is_hidden, ch.tv_archive, ch.tv_archive_duration, ch.epg_time_offset, ch.custom_epg_id " +
                    "FROM channels ch INNER JOIN epg e ON ch.id = e.stream_id " +
                    "WHERE ch.is_hidden = 0 AND (e.end_ms >= ? - 900000 AND e.start_ms <= ? + 86400000) AND (LOWER(e.title) LIKE ? AND LOWER(e.title) LIKE ?) " +
                    "ORDER BY (CASE WHEN LOWER(ch.name) LIKE '%nl%' OR LOWER(ch.name) LIKE '%ziggo%' OR LOWER(ch.name) LIKE '%espn%' OR LOWER(ch.name) LIKE '%viaplay%' THEN 0 ELSE 1 END), " +
                    "ch.order_index ASC LIMIT 5";
            // Keywords are bound as parameters and wrapped in % so they match anywhere in the
            // title.
            try (Cursor cursor = db.rawQuery(epgQuery, new String[]{String.valueOf(now), String.valueOf(now), "%" + homeKw + "%", "%" + awayKw + "%"})) {
                if (cursor != null) while (cursor.moveToNext()) {
                    // Every query selects the same 14 columns in the same order, because all
                    // cursors go through cursorToChannel. Keep the column lists identical.
                    eu.dorvato.app.data.model.Channel c = cursorToChannel(cursor);
                    if (seenIds.add(c.getId())) channels.add(c);
                }
            } catch (Throwable ignored) {}
        }

        // 2. Search EPG for the home team
        if (!homeKw.isEmpty()) {
            // Home team only, with a narrower 12 hour window (43200000 ms). No search uses the
            // away team alone.
            String epgQuery2 = "SELECT ch.id, ch.num, ch.name, ch.logo, ch.url, ch.category_id, ch.epg_id, ch.is_favorite, ch.order_index, ch.is_hidden, ch.tv_archive, ch.tv_archive_duration, ch.epg_time_offset, ch.custom_epg_id " +
                    "FROM channels ch INNER JOIN epg e ON ch.id = e.stream_id " +
                    "WHERE ch.is_hidden = 0 AND (e.end_ms >= ? - 900000 AND e.start_ms <= ? + 43200000) AND LOWER(e.title) LIKE ? " +
                    "ORDER BY (CASE WHEN LOWER(ch.name) LIKE '%espn%' OR LOWER(ch.name) LIKE '%ziggo%' OR LOWER(ch.name) LIKE '%viaplay%' THEN 0 ELSE 1 END), " +
                    "ch.order_index ASC LIMIT 3";
            try (Cursor cursor = db.rawQuery(epgQuery2, new String[]{String.valueOf(now), String.valueOf(now), "%" + homeKw + "%"})) {
                if (cursor != null) while (cursor.moveToNext()) {
                    eu.dorvato.app.data.model.Channel c = cursorToChannel(cursor);
                    if (seenIds.add(c.getId())) channels.add(c);
                }
            } catch (Throwable ignored) {}
        }

        // 3. Search channel names for both teams
        if (!homeKw.isEmpty() && !awayKw.isEmpty()) {
            // Matches channels named after both teams. Names containing fhd or 1080 come first.
            String liveQuery = "SELECT ch.id, ch.num, ch.name, ch.logo, ch.url, ch.category_id, ch.epg_id, ch.is_favorite, ch.order_index, ch.is_hidden, ch.tv_archive, ch.tv_archive_duration, ch.epg_time_offset, ch.custom_epg_id " +
                    "FROM channels ch WHERE ch.is_hidden = 0 AND LOWER(ch.name) LIKE ? AND LOWER(ch.name) LIKE ? " +
                    "ORDER BY (CASE WHEN LOWER(ch.name) LIKE '%fhd%' OR LOWER(ch.name) LIKE '%1080%' THEN 0 ELSE 1 END), ch.order_index ASC LIMIT 5";
            try (Cursor cursor = db.rawQuery(liveQuery, new String[]{"%" + homeKw + "%", "%" + awayKw + "%"})) {
                if (cursor != null) while (cursor.moveToNext()) {
                    eu.dorvato.app.data.model.Channel c = cursorToChannel(cursor);
                    if (seenIds.add(c.getId())) channels.add(c);
                }
            } catch (Throwable ignored) {}
        }

        // 4. Search channel names for the home team
        if (!homeKw.isEmpty()) {
            String liveQuery2 = "SELECT ch.id, ch.num, ch.name, ch.logo, ch.url, ch.category_id, ch.epg_id, ch.is_favorite, ch.order_index, ch.is_hidden, ch.tv_archive, ch.tv_archive_duration, ch.epg_time_offset, ch.custom_epg_id " +
                    "FROM channels ch WHERE ch.is_hidden = 0 AND LOWER(ch.name) LIKE ? " +
                    "ORDER BY ch.order_index ASC LIMIT 2";
            try (Cursor cursor = db.rawQuery(liveQuery2, new String[]{"%" + homeKw + "%"})) {
                if (cursor != null) while (cursor.moveToNext()) {
                    eu.dorvato.app.data.model.Channel c = cursorToChannel(cursor);
                    if (seenIds.add(c.getId())) channels.add(c);
                }
            } catch (Throwable ignored) {}
        }

        List<String> likePatterns = new ArrayList<>();

        // Turn the given keywords into channel name patterns
        if (!keywordsLower.isEmpty()) {
            // Splits the keyword text on / | , or ; and reduces each piece to ASCII letters,
            // digits and spaces. For example, "Ziggo Sport / ESPN 1" gives "%ziggo%sport%" and
            // "%espn%1%". Letters outside ASCII are dropped rather than kept.
            String[] parts = keywordsLower.split("[/|,;]");
            for (String part : parts) {
                String trimmed = part.trim().replaceAll("[^a-zA-Z0-9 ]", "").trim();
                // The length is measured after stripping, so pieces shorter than 3 characters add
                // no pattern.
                if (trimmed.length() >= 3) {
                    String[] words = trimmed.split("\\s+");
                    if (words.length >= 2) {
                        // Only the first two words are used, joined by %, so they must occur in
                        // that order in the channel name.
                        likePatterns.add("%" + words[0] + "%" + words[1] + "%");
                    } else {
                        // A lone "sport" or "sports" would match almost every sports channel, so
                        // it adds no pattern.
                        if (!trimmed.equalsIgnoreCase("sport") && !trimmed.equalsIgnoreCase("sports")) {
                            likePatterns.add("%" + trimmed + "%");
                        }
                    }
                }
            }
        }

        // 5. Competition-based channel name patterns
        if (leagueLower.contains("eredivisie") || leagueLower.contains("knvb") || leagueLower.contains("keuken") || leagueLower.contains("nederland")) {
            likePatterns.add("%espn%1%");
            likePatterns.add("%espn%2%");
            likePatterns.add("%espn%3%");
            likePatterns.add("%espn%4%");
            likePatterns.add("%espn%");
        } else if (leagueLower.contains("champions") || leagueLower.contains("cl") || leagueLower.contains("europa") || leagueLower.contains("conference") || leagueLower.contains("uefa")) {
            likePatterns.add("%ziggo%sport%select%");
            likePatterns.add("%ziggo%sport%2%");
            likePatterns.add("%ziggo%sport%3%");
            likePatterns.add("%tnt%sport%1%");
            likePatterns.add("%tnt%sport%2%");
            likePatterns.add("%tnt%sport%3%");
            likePatterns.add("%paramount%");
            likePatterns.add("%cbs%sport%");
            likePatterns.add("%bein%sport%1%");
            likePatterns.add("%bein%sport%2%");
            likePatterns.add("%bein%sport%3%");
            likePatterns.add("%canal%+%foot%");
            likePatterns.add("%rmc%sport%1%");
            likePatterns.add("%sky%sport%austria%");
            likePatterns.add("%dazn%1%de%");
            likePatterns.add("%movistar%campeon%");
            likePatterns.add("%sky%sport%uno%");
            likePatterns.add("%tv8.5%");
            likePatterns.add("%trt%spor%");
            likePatterns.add("%arena%sport%premium%");
            likePatterns.add("%supersport%");
            likePatterns.add("%dazn%");
        } else if (leagueLower.contains("premier") && !leagueLower.contains("premiership")) {
            likePatterns.add("%sky%sport%premier%");
            likePatterns.add("%sky%sport%main%");
            likePatterns.add("%tnt%sport%1%");
            likePatterns.add("%sky%sport%football%");
            likePatterns.add("%viaplay%1%");
            likePatterns.add("%viaplay%xtra%");
            likePatterns.add("%ziggo%sport%select%");
            likePatterns.add("%viaplay%");
            likePatterns.add("%bein%sport%1%");
            likePatterns.add("%bein%sport%2%");
            likePatterns.add("%bein%sport%premier%");
            likePatterns.add("%canal%+%foot%");
            likePatterns.add("%canal%+%sport%");
            likePatterns.add("%sky%sport%premier%de%");
            likePatterns.add("%sky%sport%top%event%");
            likePatterns.add("%dazn%1%es%");
            likePatterns.add("%dazn%premier%");
            likePatterns.add("%sky%sport%calcio%");
            // The mixed case pattern still matches the lowercased name, because SQLite LIKE
            // ignores ASCII case by default.
            likePatterns.add("%beIN%sports%1%tr%");
            likePatterns.add("%s%sport%1%");
            likePatterns.add("%eleven%sport%1%");
            likePatterns.add("%sport%tv%1%");
            likePatterns.add("%arena%sport%1%premium%");
            likePatterns.add("%arena%sport%1%");
            likePatterns.add("%peacock%");
            likePatterns.add("%usa%network%");
            likePatterns.add("%supersport%premier%");
            likePatterns.add("%supersport%football%");
        } else if (leagueLower.contains("la liga") || leagueLower.contains("laliga")) {
            likePatterns.add("%ziggo%sport%voetbal%");
            likePatterns.add("%ziggo%sport%select%");
            likePatterns.add("%dazn%laliga%");
            likePatterns.add("%movistar%laliga%");
            likePatterns.add("%premier%sport%1%");
            likePatterns.add("%bein%sport%1%");
            likePatterns.add("%bein%sport%3%");
            likePatterns.add("%bein%sport%1%fr%");
            likePatterns.add("%espn+%");
            likePatterns.add("%espn%deportes%");
            likePatterns.add("%s%sport%1%");
            likePatterns.add("%s%sport%plus%");
        } else if (leagueLower.contains("bundesliga")) {
            likePatterns.add("%viaplay%1%");
            likePatterns.add("%viaplay%");
            likePatterns.add("%sky%sport%bundesliga%1%");
            likePatterns.add("%sky%sport%bundesliga%");
            likePatterns.add("%dazn%1%de%");
            likePatterns.add("%dazn%2%de%");
            likePatterns.add("%sky%sport%football%");
            likePatterns.add("%bein%sport%5%");
            likePatterns.add("%bein%sport%");
            likePatterns.add("%tivibu%spor%");
            likePatterns.add("%bein%sports%4%tr%");
        } else if (leagueLower.contains("serie a")) {
            likePatterns.add("%ziggo%sport%voetbal%");
            likePatterns.add("%ziggo%sport%select%");
            likePatterns.add("%dazn%1%it%");
            likePatterns.add("%sky%sport%calcio%");
            likePatterns.add("%sky%sport%serie%a%");
            likePatterns.add("%tnt%sport%1%");
            likePatterns.add("%tnt%sport%2%");
            likePatterns.add("%paramount+%");
            likePatterns.add("%cbs%sport%");
            likePatterns.add("%abu%dhabi%sport%premium%");
            likePatterns.add("%ssc%sport%");
            likePatterns.add("%s%sport%2%");
        } else if (leagueLower.contains("ligue 1") || leagueLower.contains("ligue1") || leagueLower.contains("france") || leagueLower.contains("coupe de france")) {
            likePatterns.add("%canal%+%foot%");
            likePatterns.add("%canal%+%sport%");
            likePatterns.add("%dazn%1%fr%");
            likePatterns.add("%dazn%ligue%");
            likePatterns.add("%bein%sport%1%fr%");
            likePatterns.add("%bein%sport%2%fr%");
            likePatterns.add("%ziggo%sport%select%");
            likePatterns.add("%ziggo%sport%voetbal%");
            likePatterns.add("%tnt%sport%1%");
        } else if (leagueLower.contains("primeira") || leagueLower.contains("portugal")) {
            likePatterns.add("%sport%tv%1%");
            likePatterns.add("%sport%tv%2%");
            likePatterns.add("%sport%tv%");
            likePatterns.add("%eleven%sport%1%");
            likePatterns.add("%benfica%tv%");
            likePatterns.add("%ziggo%sport%select%");
        } else if (leagueLower.contains("süper lig") || leagueLower.contains("super lig") || leagueLower.contains("turkije") || leagueLower.contains("turkey")) {
            likePatterns.add("%bein%sports%1%tr%");
            likePatterns.add("%bein%sports%2%tr%");
            likePatterns.add("%bein%sports%");
            likePatterns.add("%s%sport%");
            likePatterns.add("%tivibu%spor%");
        } else if (leagueLower.contains("pro league") || leagueLower.contains("belgie") || leagueLower.contains("belgië") || leagueLower.contains("belgium")) {
            likePatterns.add("%dazn%1%be%");
            likePatterns.add("%play%sports%1%");
            likePatterns.add("%proximus%");
            likePatterns.add("%ziggo%sport%");
        } else if (leagueLower.contains("premiership") || leagueLower.contains("schotland") || leagueLower.contains("scotland")) {
            likePatterns.add("%sky%sport%football%");
            likePatterns.add("%sky%sport%main%");
        } else {
            likePatterns.add("%sky%sport%main%");
            likePatterns.add("%sky%sport%premier%");
            likePatterns.add("%tnt%sport%1%");
            likePatterns.add("%bein%sport%1%");
            likePatterns.add("%canal%+%foot%");
            likePatterns.add("%supersport%");
            likePatterns.add("%ziggo%sport%select%");
            likePatterns.add("%espn%1%");
            likePatterns.add("%viaplay%");
            likePatterns.add("%dazn%");
            likePatterns.add("%s%sport%");
            likePatterns.add("%arena%sport%");
        }

        // Execute the patterns until up to 10 channels are found
        for (String pattern : likePatterns) {
            // Patterns run in list order, each adding at most 2 channels. If the team searches
            // already produced 10 or more, no pattern runs at all.
            if (channels.size() >= 10) break;
            String query = "SELECT ch.id, ch.num, ch.name, ch.logo, ch.url, ch.category_id, ch.epg_id, ch.is_favorite, ch.order_index, ch.is_hidden, ch.tv_archive, ch.tv_archive_duration, ch.epg_time_offset, ch.custom_epg_id " +
                    "FROM channels ch LEFT JOIN categories cat ON ch.category_id = cat.id " +
                    "WHERE ch.is_hidden = 0 AND LOWER(ch.name) LIKE ? " +
                    "ORDER BY (CASE WHEN LOWER(ch.name) LIKE '%fhd%' OR LOWER(ch.name) LIKE '%1080%' OR LOWER(ch.name) LIKE '%uhd%' THEN 0 ELSE 1 END), " +
                    "ch.order_index ASC LIMIT 2";
            try (Cursor cursor = db.rawQuery(query, new String[]{pattern})) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        eu.dorvato.app.data.model.Channel c = cursorToChannel(cursor);
                        if (seenIds.add(c.getId())) {
                            channels.add(c);
                            // Stops within the current cursor, so this loop never grows the list
                            // beyond 10 on its own.
                            if (channels.size() >= 10) break;
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }

        // FINAL FALLBACK: if nothing was found, take the common premium sports channels
        if (channels.isEmpty()) {
            String fallbackQuery = "SELECT ch.id, ch.num, ch.name, ch.logo, ch.url, ch.category_id, ch.epg_id, ch.is_favorite, ch.order_index, ch.is_hidden, ch.tv_archive, ch.tv_archive_duration, ch.epg_time_offset, ch.custom_epg_id " +
                    "FROM channels ch LEFT JOIN categories cat ON ch.category_id = cat.id " +
                    "WHERE ch.is_hidden = 0 AND (" +
                    "LOWER(ch.name) LIKE '%sky sport%' OR " +
                    "LOWER(ch.name) LIKE '%tnt sport%' OR " +
                    "LOWER(ch.name) LIKE '%supersport%' OR " +
                    "LOWER(ch.name) LIKE '%bein%' OR " +
                    "LOWER(ch.name) LIKE '%ziggo%' OR " +
                    "LOWER(ch.name) LIKE '%espn%' OR " +
                    "LOWER(ch.name) LIKE '%viaplay%' OR " +
                    "LOWER(ch.name) LIKE '%dazn%' OR " +
                    "LOWER(ch.name) LIKE '%canal+%' OR " +
                    "LOWER(ch.name) LIKE '%movistar%' OR " +
                    "LOWER(ch.name) LIKE '%s sport%' OR " +
                    "LOWER(ch.name) LIKE '%arena sport%'" +
                    ") " +
                    "ORDER BY (CASE WHEN LOWER(ch.name) LIKE '%fhd%' OR LOWER(ch.name) LIKE '%1080%' THEN 0 ELSE 1 END), ch.order_index ASC LIMIT 8";
            // The query has no placeholders, so no selection arguments are passed.
            try (Cursor cursor = db.rawQuery(fallbackQuery, null)) {
                if (cursor != null) while (cursor.moveToNext()) {
                    eu.dorvato.app.data.model.Channel c = cursorToChannel(cursor);
                    if (seenIds.add(c.getId())) {
                        channels.add(c);
                    }
                }
            } catch (Throwable ignored) {}
        }

        return channels;
    }

    /**
     * Returns the highest-ranked candidate whose id is not in viewedIds. A null viewedIds counts
     * as nothing viewed. The result is null only when there are no candidates.
     */
    public eu.dorvato.app.data.model.Channel findBestSportChannel(
            String matchKeywords, String homeTeam, String awayTeam, String leagueName,
            java.util.Set<Integer> viewedIds) {
        List<eu.dorvato.app.data.model.Channel> matches = findSportChannelsForMatch(matchKeywords, homeTeam, awayTeam, leagueName);
        if (matches.isEmpty()) return null;

        for (eu.dorvato.app.data.model.Channel c : matches) {
            if (viewedIds != null && viewedIds.contains(c.getId())) continue;
            return c;
        }
        // Every candidate has been viewed, so the list wraps around to the top-ranked one instead
        // of returning null.
        return matches.get(0);
    }

}
