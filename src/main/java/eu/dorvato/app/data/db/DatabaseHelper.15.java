package eu.dorvato.app.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.EpgSearchResult;
import eu.dorvato.app.data.model.EpgSource;
import eu.dorvato.app.data.model.PortalConfig;
import eu.dorvato.app.data.profile.ProfileManager;
import eu.dorvato.app.data.util.CredentialCryptoHelper;
import eu.dorvato.app.data.util.SmartSearchEngine;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SQLiteOpenHelper for the channels, categories, epg, epg_sources and playlists tables. Lock state
 * is also mirrored in static caches that outlive any single instance.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    // Caches van de vergrendelstatus van kanalen en categorieën
    private static final Map<Integer, Boolean> sChannelLockCache = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> sCategoryLockCache = new ConcurrentHashMap<>();
    private static final Set<Integer> sLockedChannelIds = ConcurrentHashMap.newKeySet();
    private static final Set<String> sLockedCategoryIds = ConcurrentHashMap.newKeySet();

    private static DatabaseHelper instance;
    private final Context mContext;

    public List<EpgSearchResult> searchEpgSmart(SmartSearchEngine.QueryIntent intent, int maxResults) {
        List<EpgSearchResult> results = new ArrayList<>();
        if (intent == null) return results;

        int limit = maxResults > 0 ? maxResults : 100;
        long now = System.currentTimeMillis();
        // 24 * 60 * 60 * 1000 is computed in int: 86,400,000 ms. For 48 hours it is 172,800,000
        // ms. Both stay below the int maximum of 2,147,483,647 before being widened to long, but a
        // span of more than about 596 hours would overflow first.
        long yesterday = now - (24 * 60 * 60 * 1000);
        long twoDaysAhead = now + (48 * 60 * 60 * 1000);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            StringBuilder sql = new StringBuilder();
            // The column order here fixes the cursor indexes 0 to 10 that are read below.
            sql.append("SELECT c.id, c.name, c.num, c.logo, c.url, e.title, e.description, e.start_ms, e.end_ms, c.tv_archive, c.tv_archive_duration ")
               .append("FROM epg e INNER JOIN channels c ON e.stream_id = c.id ")
               .append("WHERE c.is_hidden = 0 ");

            List<String> args = new ArrayList<>();

            // Voeg tijd range condities toe
            if (intent.isEvening) {
                // Avond filter: zoek naar programma's vanaf 18:00 vandaag tot 23:59
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 18);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                long eveningStart = cal.getTimeInMillis();

                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                long eveningEnd = cal.getTimeInMillis();

                sql.append("AND e.start_ms >= ? AND e.start_ms <= ? ");
                args.add(String.valueOf(eveningStart));
                args.add(String.valueOf(eveningEnd));
            } else if (intent.isLiveNow) {
                // Keeps programmes that have not ended yet and that start within the next
                // 14,400,000 ms.
                sql.append("AND e.end_ms >= ? AND e.start_ms <= ? ");
                args.add(String.valueOf(now));
                args.add(String.valueOf(now + (4 * 60 * 60 * 1000))); // Binnen de komende 4 uur
            } else {
                // Standaard breed bereik
                sql.append("AND e.end_ms >= ? AND e.start_ms <= ? ");
                args.add(String.valueOf(yesterday));
                args.add(String.valueOf(twoDaysAhead));
            }

            // Voeg tekst zoek condities toe
            if (intent.searchKeywords != null && !intent.searchKeywords.isEmpty()) {
                for (String keyword : intent.searchKeywords) {
                    if (keyword != null && !keyword.trim().isEmpty()) {
                        sql.append("AND (e.title LIKE ? OR e.description LIKE ?) ");
                        args.add("%" + keyword.trim() + "%");
                        args.add("%" + keyword.trim() + "%");
                    }
                }
            } else if (intent.genreAliases != null && !intent.genreAliases.isEmpty()) {
                // Aliases share one parenthesised OR group, so a match on any single alias is
                // enough.
                sql.append("AND (");
                for (int i = 0; i < intent.genreAliases.size(); i++) {
                    if (i > 0) sql.append(" OR ");
                    sql.append("(e.title LIKE ? OR e.description LIKE ?)");
                    String alias = "%" + intent.genreAliases.get(i) + "%";
                    args.add(alias);
                    args.add(alias);
                }
                sql.append(") ");
            } else if (!intent.isSemantic && intent.rawQuery != null && !intent.rawQuery.trim().isEmpty()) {
                sql.append("AND (e.title LIKE ? OR e.description LIKE ?) ");
                String rawQ = "%" + intent.rawQuery.trim() + "%";
                args.add(rawQ);
                args.add(rawQ);
            }

            // Sorteren en limiet
            sql.append("ORDER BY e.start_ms ASC LIMIT ").append(limit);

            cursor = db.rawQuery(sql.toString(), args.toArray(new String[0]));

            if (cursor != null) {
                boolean isKidsMode = ProfileManager.isKidsMode(mContext);
                while (cursor.moveToNext()) {
                    String chName = cursor.getString(1);
                    // A row is added only when kids mode is off and isSensitiveName returns false
                    // for the channel name.
                    if (!isKidsMode && !isSensitiveName(chName)) {
                        EpgSearchResult r = new EpgSearchResult(
                            cursor.getInt(0),      // channel_id
                            chName,                // channel_name
                            cursor.getInt(2),      // num
                            cursor.getString(3),   // logo
                            cursor.getString(4),   // stream_url
                            cursor.getString(5),   // program_title
                            cursor.getString(6),   // program_desc
                            cursor.getLong(7),     // start_ms
                            cursor.getLong(8),     // end_ms
                            cursor.getInt(9) > 0,  // hasArchive
                            cursor.getInt(10)      // archiveDuration
                        );
                        results.add(r);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("SmartSearch", "Error searching epg smart", e);
        } finally {
            if (cursor != null) cursor.close();
        }

        return results;
    }

    // --- EPG BRONNEN BEHEER (XMLTV) ---

    public List<EpgSource> getEpgSources() {
        List<EpgSource> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT id, name, url, is_active, last_updated FROM epg_sources ORDER BY id ASC", null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                EpgSource s = new EpgSource(
                    cursor.getInt(0),    // id
                    cursor.getString(1), // name
                    cursor.getString(2), // url
                    cursor.getInt(3) == 1, // is_active
                    cursor.getLong(4)   // last_updated
                );
                list.add(s);
            }
            cursor.close();
        }
        return list;
    }

    public void addEpgSource(String name, String url) {
        // A null or blank URL is ignored. Duplicates are found by exact match on the trimmed URL.
        if (url == null || url.trim().isEmpty()) return;
        String cleanedUrl = url.trim();

        SQLiteDatabase db = this.getWritableDatabase();
        // Check op duplicate
        Cursor cursor = db.rawQuery("SELECT id FROM epg_sources WHERE url = ? LIMIT 1", new String[]{cleanedUrl});
        if (cursor != null) {
            boolean exists = cursor.moveToFirst();
            cursor.close();
            if (exists) return;
        }

        ContentValues values = new ContentValues();
        // name is stored as given, without trimming; only null falls back to the default label.
        values.put("name", name != null ? name : "XMLTV Bron");
        values.put("url", cleanedUrl);
        values.put("is_active", 1);
        // A new source starts active, with last_updated at 0 until updateEpgSourceUpdated stores a
        // time.
        values.put("last_updated", 0);
        db.insert("epg_sources", null, values);
    }

    public void deleteEpgSource(int sourceId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("epg_sources", "id = ?", new String[]{String.valueOf(sourceId)});
    }

    public void updateEpgSourceUpdated(int sourceId, long lastUpdated) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("last_updated", lastUpdated);
        db.update("epg_sources", values, "id = ?", new String[]{String.valueOf(sourceId)});
    }

    // ===== PLAYLIST & CATEGORIE BEHEER =====

    public String createCustomCategory(String name, String type) {
        SQLiteDatabase db = this.getWritableDatabase();
        // The id comes from the clock, so two calls in the same millisecond produce the same id,
        // and CONFLICT_REPLACE then replaces the first row.
        String id = "custom_" + System.currentTimeMillis();
        // Places the new category one past the value getMaxOrderIndex returns for categories.
        int nextOrder = getMaxOrderIndex("categories") + 1;
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", (name != null && !name.trim().isEmpty()) ? name.trim() : "Nieuwe Groep");
        values.put("type", type != null ? type : "live");
        values.put("count", 0);
        values.put("order_index", nextOrder);
        values.put("is_hidden", 0);
        values.put("is_locked", 0);
        db.insertWithOnConflict("categories", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return id;
    }

    public void renameCategory(String categoryId, String type, String newName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // A null name is stored as an empty string rather than keeping the old name.
        values.put("name", newName != null ? newName.trim() : "");
        db.update("categories", values, "id = ? AND type = ?", new String[]{categoryId, type});
    }

    public void deleteCategory(String categoryId, String type) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("categories", "id = ? AND type = ?", new String[]{categoryId, type});
    }

    public void updateCategoryOrder(String categoryId, String type, int orderIndex) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("order_index", orderIndex);
        db.update("categories", values, "id = ? AND type = ?", new String[]{categoryId, type});
    }

    public void updateChannelOrder(int channelId, int orderIndex) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("order_index", orderIndex);
        db.update("channels", values, "id = ?", new String[]{String.valueOf(channelId)});
    }

    public void swapChannelsOrder(int channelId1, int orderIdx1, int channelId2, int orderIdx2) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Both updates share one transaction so the two channels exchange indexes together. If
        // either update throws, setTransactionSuccessful is skipped and endTransaction rolls both
        // back.
        db.beginTransactionNonExclusive();
        try {
            ContentValues values1 = new ContentValues();
            // Each channel receives the other channel's index.
            values1.put("order_index", orderIdx2);
            db.update("channels", values1, "id = ?", new String[]{String.valueOf(channelId1)});

            ContentValues values2 = new ContentValues();
            values2.put("order_index", orderIdx1);
            db.update("channels", values2, "id = ?", new String[]{String.valueOf(channelId2)});

            db.setTransactionSuccessful();
        } catch (Exception e) {}
        finally {
            db.endTransaction();
        }
    }

    public void reorderChannelsBatch(List<Integer> channelIdsInOrder) {
        if (channelIdsInOrder == null || channelIdsInOrder.isEmpty()) return;
        SQLiteDatabase db = this.getWritableDatabase();
        // One compiled statement is rebound for every row. The transaction ends inside the
        // try-with-resources block, so the statement closes after it.
        try (SQLiteStatement statement = db.compileStatement("UPDATE channels SET order_index = ? WHERE id = ?")) {
            db.beginTransactionNonExclusive();
            try {
                for (int i = 0; i < channelIdsInOrder.size(); i++) {
                    // Indexes are 1-based and follow list order: [42, 7, 13] gives 42→1, 7→2 and
                    // 13→3. Channels not in the list keep their old order_index.
                    statement.bindLong(1, i + 1);
                    statement.bindLong(2, channelIdsInOrder.get(i));
                    statement.executeUpdateDelete();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {}
    }

    public void reorderCategoriesBatch(List<String> categoryIdsInOrder, String type) {
        if (categoryIdsInOrder == null || categoryIdsInOrder.isEmpty()) return;
        SQLiteDatabase db = this.getWritableDatabase();
        try (SQLiteStatement statement = db.compileStatement("UPDATE categories SET order_index = ? WHERE id = ? AND type = ?")) {
            db.beginTransactionNonExclusive();
            try {
                for (int i = 0; i < categoryIdsInOrder.size(); i++) {
                    statement.bindLong(1, i + 1);
                    statement.bindString(2, categoryIdsInOrder.get(i));
                    // A null type falls back to "live", the same default that createCustomCategory
                    // uses.
                    statement.bindString(3, type != null ? type : "live");
                    statement.executeUpdateDelete();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {}
    }

    public void setChannelHidden(int channelId, boolean hidden) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_hidden", hidden ? 1 : 0);
        db.update("channels", values, "id = ?", new String[]{String.valueOf(channelId)});
    }

    public List<Channel> getHiddenChannels() {
        List<Channel> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            // SQLite's NOCASE collation folds only ASCII letters when sorting the names.
            String query = "SELECT id, num, name, logo, url, category_id, epg_id, is_favorite, order_index, is_hidden, tv_archive, tv_archive_duration, epg_time_offset, custom_epg_id FROM channels WHERE is_hidden = 1 ORDER BY name COLLATE NOCASE ASC";
            cursor = db.rawQuery(query, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Channel c = new Channel(
                        cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(5),
                        cursor.getString(6), cursor.getInt(7) == 1, cursor.getInt(8),
                        cursor.getInt(9) == 1, cursor.getInt(10), cursor.getInt(11),
                        cursor.getInt(12), cursor.getString(13)
                    );
                    list.add(c);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    public void restoreAllHiddenChannels() {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_hidden", 0);
        // A null where clause updates every row in channels.
        db.update("channels", values, null, null);
    }

    // ==========================================
    //         KINDBESCHERMING (LOCKS)
    // ==========================================

    public void setCategoryLocked(String categoryId, String type, boolean locked) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_locked", locked ? 1 : 0);
        db.update("categories", values, "id = ? AND type = ?", new String[]{categoryId, type});
        // The table is updated even for a null id, but only a non-null id reaches the caches. The
        // caches are written whether or not any row matched.
        if (categoryId != null) {
            sCategoryLockCache.put(categoryId, locked);
            if (locked) sLockedCategoryIds.add(categoryId);
            else sLockedCategoryIds.remove(categoryId);
        }
    }

    public boolean isCategoryLocked(String categoryId, String type) {
        // A cached value is returned without touching the table. The query runs only on a miss,
        // and its result is cached too, including false when no row matches.
        if (categoryId != null && sCategoryLockCache.containsKey(categoryId)) {
            Boolean cached = sCategoryLockCache.get(categoryId);
            if (cached != null) return cached;
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT is_locked FROM categories WHERE id = ? AND type = ? LIMIT 1", new String[]{categoryId, type});
        boolean result = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0) == 1;
            }
            cursor.close();
        }
        if (categoryId != null) {
            sCategoryLockCache.put(categoryId, result);
            if (result) sLockedCategoryIds.add(categoryId);
            else sLockedCategoryIds.remove(categoryId);
        }
        return result;
    }

    public void setChannelLocked(int channelId, boolean locked) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_locked", locked ? 1 : 0);
        db.update("channels", values, "id = ?", new String[]{String.valueOf(channelId)});
        // Only positive ids go into the caches.
        if (channelId > 0) {
            sChannelLockCache.put(channelId, locked);
            if (locked) sLockedChannelIds.add(channelId);
            else sLockedChannelIds.remove(channelId);
        }
    }

    /**
     * This always queries the table.
     */
    public boolean isChannelLocked(int channelId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT is_locked FROM channels WHERE id = ? LIMIT 1", new String[]{String.valueOf(channelId)});
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0) == 1;
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return false;
    }

    public List<PortalConfig> getPlaylists() {
        List<PortalConfig> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            String query = "SELECT id, name, type, host, username, password, m3u_url, is_active, created_at, status, exp_date, max_connections, active_connections, message FROM playlists ORDER BY created_at ASC";
            cursor = db.rawQuery(query, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The stored password goes through CredentialCryptoHelper.decrypt before
                    // PortalConfig is built.
                    String rawPass = cursor.getString(5);
                    String decryptedPass = CredentialCryptoHelper.decrypt(rawPass);
                    PortalConfig cfg = new PortalConfig(
                        cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), decryptedPass,
                        cursor.getString(6), cursor.getInt(7) == 1, cursor.getLong(8),
                        cursor.getString(9), cursor.getLong(10), cursor.getString(11),
                        cursor.getString(12), cursor.getString(13)
                    );
                    list.add(cfg);
                }
            }
        } catch (Exception e) {
            // Terugval op het oudere schema zonder statuskolommen
            try {
                // Any exception from the first pass leads here, including one thrown partway
                // through reading rows. The first cursor is closed before its variable is reused.
                if (cursor != null) cursor.close();
                String oldQuery = "SELECT id, name, type, host, username, password, m3u_url, is_active, created_at FROM playlists ORDER BY created_at ASC";
                cursor = db.rawQuery(oldQuery, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String rawPass = cursor.getString(5);
                        String decryptedPass = CredentialCryptoHelper.decrypt(rawPass);
                        PortalConfig cfg = new PortalConfig(
                            cursor.getString(0), cursor.getString(1), cursor.getString(2),
                            cursor.getString(3), cursor.getString(4), decryptedPass,
                            cursor.getString(6), cursor.getInt(7) == 1, cursor.getLong(8)
                        );
                        list.add(cfg);
                    }
                }
            } catch (Exception ex) {}
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

}
