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

/**
 * SQLite database helper voor IPTV channel lijst.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Column indexes must match the SELECT lists below: 14 columns in fixed order, and the flags
     * are true only when stored as 1.
     */
    private Channel cursorToChannel(Cursor cursor) {
        if (cursor == null) return null;
        return new Channel(
            cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
            cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getInt(7) == 1,
            cursor.getInt(8), cursor.getInt(9) == 1, cursor.getInt(10), cursor.getInt(11),
            cursor.getInt(12), cursor.getString(13)
        );
    }

    public List<Channel> getRawSportChannels() {
        List<Channel> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return list;
        
        String whereClause = getSportWhereClause("ch", "cat");
        String sql = "SELECT ch.id, ch.num, ch.name, ch.logo, ch.url, ch.category_id, ch.epg_id, ch.is_favorite, " +
                     "ch.order_index, ch.is_hidden, ch.tv_archive, ch.tv_archive_duration, ch.epg_time_offset, ch.custom_epg_id " +
                     "FROM channels ch " +
                     "LEFT JOIN categories cat ON ch.category_id = cat.id " +
                     "WHERE ch.is_hidden = 0 AND " + whereClause + " " +
                     "ORDER BY (CASE " +
                     "WHEN LOWER(ch.name) LIKE '%ziggo%' OR LOWER(ch.name) LIKE '%espn%' OR LOWER(ch.name) LIKE '%viaplay%' THEN 0 " +
                     "WHEN LOWER(cat.name) LIKE '%nl%' OR LOWER(cat.name) LIKE '%dutch%' OR LOWER(cat.name) LIKE '%nederland%' THEN 1 " +
                     "ELSE 2 END), ch.order_index ASC LIMIT 2000";
        try (Cursor c = db.rawQuery(sql, null)) {
            if (c != null) { while (c.moveToNext()) list.add(cursorToChannel(c)); }
        } catch (Exception e) { }
        return list;
    }

    public Channel findBestSportChannel(String aiSuggestion, String sportKeywords, String teamsKeywords, String scheduleDate) {
        return findBestSportChannel(aiSuggestion, sportKeywords, teamsKeywords, scheduleDate, null);
    }

    public List<Channel> getSportFallbackChannels() {
        List<Channel> list = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        SQLiteDatabase db = getReadableDatabase();
        if (db == null) return list;

        String[] searches = new String[] {
            "%ziggo%sport%select%", "%espn%1%", "%viaplay%", "%sky%sport%main%", 
            "%sky%sport%premier%", "%tnt%sport%1%", "%dazn%1%", "%bein%sport%1%",
            "%canal%+%foot%", "%supersport%premier%"
        };

        for (String search : searches) {
            try (Cursor c = db.rawQuery("SELECT ch.id, ch.num, ch.name, ch.logo, ch.url, ch.category_id, ch.epg_id, ch.is_favorite, " +
                    "ch.order_index, ch.is_hidden, ch.tv_archive, ch.tv_archive_duration, ch.epg_time_offset, ch.custom_epg_id " +
                    "FROM channels ch " +
                    "WHERE ch.is_hidden = 0 AND LOWER(ch.name) LIKE ? " +
                    "ORDER BY (CASE WHEN LOWER(ch.name) LIKE '%fhd%' OR LOWER(ch.name) LIKE '%1080%' THEN 0 ELSE 1 END), ch.order_index ASC LIMIT 1", new String[]{search})) {
                
                if (c != null && c.moveToFirst()) {
                    Channel ch = cursorToChannel(c);
                    // The set drops a channel already matched by an earlier pattern.
                    if (seen.add(ch.getId())) list.add(ch);
                }
            } catch (Throwable e) { }
        }

        // The broad search runs only when no specific pattern matched, and adds at most 6
        // channels.
        if (list.isEmpty()) {
            try (Cursor c = db.rawQuery("SELECT ch.id, ch.num, ch.name, ch.logo, ch.url, ch.category_id, ch.epg_id, ch.is_favorite, " +
                    "ch.order_index, ch.is_hidden, ch.tv_archive, ch.tv_archive_duration, ch.epg_time_offset, ch.custom_epg_id " +
                    "FROM channels ch " +
                    "WHERE ch.is_hidden = 0 AND (LOWER(ch.name) LIKE '%sport%' OR LOWER(ch.name) LIKE '%ziggo%' OR LOWER(ch.name) LIKE '%espn%') " +
                    "ORDER BY ch.order_index ASC LIMIT 6", null)) {
                if (c != null) {
                    while (c.moveToNext()) {
                        Channel ch = cursorToChannel(c);
                        if (seen.add(ch.getId())) list.add(ch);
                    }
                }
            } catch (Throwable e) { }
        }
        return list;
    }

    // --- PRIVATE HELPERS ---

    private static String extractCoreTeamKeyword(String s) {
        if (s == null) return "";
        String c = s.trim().toLowerCase(Locale.ROOT).replaceAll("['\u2019\u2018.-]", " ");
        // Only the first matching prefix is stripped, so longer forms like "olympique de " must
        // stay ahead of "olympique ".
        String[] pre = {"1. fc ", "1. fsv ", "fsv ", "vfb ", "vfl ", "tsg ", "bsc ", "sv ", "sc ", "spvgg ", "fc ", "cf ", "afc ", "ac ", "as ", "ss ", "us ", "ud ", "cd ", "sd ", "ca ", "rcd ", "rc ", "aj ", "ogc ", "losc ", "fk ", "sk ", "gnk ", "kaa ", "krc ", "bk ", "olympique de ", "olympique ", "athletic club ", "atletico de ", "atletico ", "sporting de ", "real club ", "real "};
        for (String p : pre) { if (c.startsWith(p)) { c = c.substring(p.length()).trim(); break; } }
        String[] suf = {" fc", " cf", " afc", " sc", " sv", " fsv", " bsc", " fk", " sk", " rotterdam", " amsterdam", " eindhoven", " alkmaar", " de madrid"};
        // At most one suffix is removed. For example, "Ajax Amsterdam" becomes "ajax".
        for (String sf : suf) { if (c.endsWith(sf)) { c = c.substring(0, c.length() - sf.length()).trim(); break; } }

        // Try word by word for meaningful words
        if (c.contains(" ")) {
            String[] words = c.split("\\s+");
            for (String w : words) {
                // Returns the first word of four or more letters that is not a generic word. For
                // example, "Manchester United" gives "manchester".
                if (w.length() >= 4 && !w.equals("club") && !w.equals("city") && !w.equals("town") && !w.equals("united")) return w;
            }
        }
        // A single word, or a name with no qualifying word, is returned whole. Null input gives
        // "".
        return c.trim();
    }
}
