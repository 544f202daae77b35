package eu.dorvato.app.data.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.EpgProgram;
import eu.dorvato.app.data.model.EpgSlot;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    private volatile java.util.Map<Integer, EpgProgram> memoryEpgMapCache = null;
    private volatile long memoryEpgMapCacheTime = 0;

    // ==================== EPG CRUD ====================

    /**
     * Gibt gespeicherte EPG-Slots für einen Stream in einem Zeitbereich zurück.
     * Bei Zeitüberlappung behalten Xtream-Slots Vorrang vor IPTV-EPG.
     */
    public java.util.List<EpgSlot> getEpgSlots(int streamId, long startMs, long endMs) {
        SQLiteDatabase db = this.getReadableDatabase();
        java.util.List<EpgSlot> xtreamSlots = new java.util.ArrayList<>();
        java.util.List<EpgSlot> iptvSlots = new java.util.ArrayList<>();
        Cursor cursor = null;
        try {
            // Bounds are inclusive, so a slot ending exactly at startMs or starting exactly at
            // endMs is still returned.
            String selection = "SELECT id, title, description, start_ms, end_ms, source FROM epg WHERE stream_id = ? AND end_ms >= ? AND start_ms <= ? ORDER BY start_ms ASC";
            cursor = db.rawQuery(selection, new String[]{ String.valueOf(streamId), String.valueOf(startMs), String.valueOf(endMs) });
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String src = cursor.getString(5);
                    // An empty or null source counts as Xtream, so such rows take priority over
                    // IPTV slots.
                    if (src == null || src.isEmpty()) src = "xtream";
                    EpgSlot slot = new EpgSlot(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getLong(3),
                        cursor.getLong(4),
                        src
                    );
                    if ("iptv-epg".equalsIgnoreCase(src)) iptvSlots.add(slot);
                    else xtreamSlots.add(slot);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        
        // Wenn direkt keine Daten gefunden wurden, prüfe Custom-EPG Fallback Mapping
        if (xtreamSlots.isEmpty() && iptvSlots.isEmpty()) {
            String customEpg = getChannelCustomEpgId(streamId);
            if (customEpg != null && !customEpg.trim().isEmpty()) {
                try {
                    int targetId = Integer.parseInt(customEpg.trim());
                    // A mapping onto the stream itself is skipped because it would recurse on the
                    // same id. Non-numeric mappings are ignored in this method.
                    if (targetId > 0 && targetId != streamId) {
                        return getEpgSlots(targetId, startMs, endMs);
                    }
                } catch (NumberFormatException ignored) {}
            }
        }
        
        if (iptvSlots.isEmpty()) return xtreamSlots;
        if (xtreamSlots.isEmpty()) return iptvSlots;
        // Overlap: IPTV-Slots, die einen Xtream-Slot zeitlich überlappen, werden verworfen
        java.util.List<EpgSlot> merged = new java.util.ArrayList<>(xtreamSlots);
        for (EpgSlot iptv : iptvSlots) {
            boolean overlap = false;
            for (EpgSlot xt : xtreamSlots) {
                long overlapStart = Math.max(iptv.getStartMs(), xt.getStartMs());
                long overlapEnd = Math.min(iptv.getEndMs(), xt.getEndMs());
                // The strict comparison means touching slots do not overlap. For example, Xtream
                // 10:00–11:00 and IPTV 11:00–12:00 are both kept, but IPTV 10:59–12:00 shares one
                // minute and is dropped.
                if (overlapStart < overlapEnd) { overlap = true; break; }
            }
            if (!overlap) merged.add(iptv);
        }
        // Sorting is required because IPTV slots are appended after all Xtream slots.
        java.util.Collections.sort(merged, new java.util.Comparator<EpgSlot>() {
            @Override public int compare(EpgSlot a, EpgSlot b) { return Long.compare(a.getStartMs(), b.getStartMs()); }
        });
        return merged;
    }

    /**
     * Liefert EPG-Slots für mehrere Streams gruppiert im selben Zeitfenster.
     * Abfrage in Blöcken zu je 150 IDs, Xtream gewinnt pro Zeitslot.
     */
    public java.util.Map<Integer, java.util.List<EpgSlot>> getEpgSlotsBatch(java.util.List<Integer> streamIds, long startMs, long endMs) {
        java.util.Map<Integer, java.util.List<EpgSlot>> results = new java.util.HashMap<>();
        if (streamIds == null || streamIds.isEmpty()) return results;

        SQLiteDatabase db = this.getReadableDatabase();
        // Each query binds at most 150 ids plus the two time bounds, which is 152 parameters. For
        // example, 320 ids run as batches of 150, 150 and 20.
        int batchSize = 150;
        int offset = 0;
        while (offset < streamIds.size()) {
            int end = Math.min(offset + batchSize, streamIds.size());
            // subList is a view of the caller's list, so the list must not be changed while this
            // runs.
            List<Integer> sub = streamIds.subList(offset, end);

            StringBuilder idBlock = new StringBuilder();
            String[] args = new String[sub.size() + 2];
            for (int i = 0; i < sub.size(); i++) {
                if (i > 0) idBlock.append(",");
                idBlock.append("?");
                args[i] = String.valueOf(sub.get(i));
            }
            args[sub.size()] = String.valueOf(startMs);
            args[sub.size() + 1] = String.valueOf(endMs);

            // Ordering by stream_id first keeps each stream's slots in start order inside its
            // bucket.
            String selection = "SELECT stream_id, id, title, description, start_ms, end_ms, source FROM epg WHERE stream_id IN (" + idBlock + ") AND end_ms >= ? AND start_ms <= ? ORDER BY stream_id, start_ms ASC";
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(selection, args);
                if (cursor != null) {
                    // Gruppiere nach stream_id — Xtream/IPTV getrennt, dann mergen
                    java.util.Map<Integer, java.util.List<EpgSlot>> xtreamMap = new java.util.HashMap<>();
                    java.util.Map<Integer, java.util.List<EpgSlot>> iptvMap = new java.util.HashMap<>();
                    // The cursor starts before the first row, so moveToNext alone visits every
                    // row.
                    while (cursor.moveToNext()) {
                        int sid = cursor.getInt(0);
                        String src = cursor.getString(6);
                        if (src == null || src.isEmpty()) src = "xtream";
                        EpgSlot slot = new EpgSlot(
                            cursor.getString(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getLong(4),
                            cursor.getLong(5),
                            src
                        );
                        if ("iptv-epg".equalsIgnoreCase(src)) {
                            java.util.List<EpgSlot> lst = iptvMap.get(sid);
                            if (lst == null) { lst = new java.util.ArrayList<>(); iptvMap.put(sid, lst); }
                            lst.add(slot);
                        } else {
                            java.util.List<EpgSlot> lst = xtreamMap.get(sid);
                            if (lst == null) { lst = new java.util.ArrayList<>(); xtreamMap.put(sid, lst); }
                            lst.add(slot);
                        }
                    }
                    // Merge pro Stream-ID: IPTV-Slots mit Zeitüberlappung zu Xtream werden verworfen
                    java.util.Set<Integer> allIds = new java.util.HashSet<>(xtreamMap.keySet());
                    allIds.addAll(iptvMap.keySet());
                    // Streams without any rows in the window get no key in the result map, rather
                    // than an empty list.
                    for (int sid : allIds) {
                        java.util.List<EpgSlot> xtreamSlots = xtreamMap.get(sid);
                        java.util.List<EpgSlot> iptvSlots = iptvMap.get(sid);
                        if (iptvSlots == null || iptvSlots.isEmpty()) {
                            if (xtreamSlots != null) results.put(sid, xtreamSlots);
                            continue;
                        }
                        if (xtreamSlots == null || xtreamSlots.isEmpty()) {
                            results.put(sid, iptvSlots);
                            continue;
                        }
                        // Gleiche Logik wie bei Einzel-Query: Xtream behält Vorrang bei Überlappung
                        java.util.List<EpgSlot> merged = new java.util.ArrayList<>(xtreamSlots);
                        for (EpgSlot iptv : iptvSlots) {
                            boolean overlap = false;
                            for (EpgSlot xt : xtreamSlots) {
                                long overlapStart = Math.max(iptv.getStartMs(), xt.getStartMs());
                                long overlapEnd = Math.min(iptv.getEndMs(), xt.getEndMs());
                                if (overlapStart < overlapEnd) { overlap = true; break; }
                            }
                            if (!overlap) merged.add(iptv);
                        }
                        java.util.Collections.sort(merged, new java.util.Comparator<EpgSlot>() {
                            @Override public int compare(EpgSlot a, EpgSlot b) { return Long.compare(a.getStartMs(), b.getStartMs()); }
                        });
                        results.put(sid, merged);
                    }
                }
            } catch (Exception e) {
                // Rows are put into results only after the whole cursor has been read. A failure
                // in this batch therefore adds nothing from it, but earlier batches stay.
                e.printStackTrace();
                // Bei einem Fehler werden die bisher gesammelten Ergebnisse zurückgegeben
                return results;
            } finally {
                if (cursor != null) cursor.close();
            }
            offset = end;
        }
        return results;
    }

    /**
     * Gibt die nächste Sendung NACH dem übergebenen Zeitpunkt zurück.
     */
    public EpgProgram getNextEpgProgram(int channelId, long nowTimestampMs) {
        // The channel offset is in hours. For example, an offset of 2 adds 7,200,000 ms before the
        // stored times are compared.
        long offsetMs = (long) getChannelEpgOffset(channelId) * 60 * 60 * 1000;
        long correctedNowMs = nowTimestampMs + offsetMs;

        SQLiteDatabase db = this.getReadableDatabase();
        if (db == null) return null;

        // The strict start_ms > now excludes a program that starts exactly at the corrected time.
        String selection = "SELECT id, title, start_time, end_time, description, start_ms, end_ms, source FROM epg WHERE stream_id = ? AND start_ms > ? ORDER BY start_ms ASC LIMIT 1";

        try (Cursor cursor = db.rawQuery(selection, new String[]{ String.valueOf(channelId), String.valueOf(correctedNowMs) })) {
            if (cursor != null && cursor.moveToFirst()) {
                String src = cursor.getString(7);
                if (src == null || src.isEmpty()) src = "xtream";
                return new EpgProgram(
                        cursor.getString(0), // id
                        cursor.getString(1), // title
                        cursor.getString(2), // start_time
                        cursor.getString(3), // end_time
                        cursor.getString(4), // desc
                        0,                   // progress
                        cursor.getLong(5),   // startTimestampMs
                        cursor.getLong(6),   // endTimestampMs
                        src                  // source
                );
            }
        } catch (Exception ignored) {
        }
        // Null here covers no match, a missing database and any query error.
        return null;
    }

    /**
     * Gibt die aktuell laufende Sendung eines Kanals zurück (Xtream bevorzugt),
     * mit Fallback über die Custom-EPG-Zuordnung des Kanals.
     */
    public EpgProgram getCachedCurrentEpg(int channelId, long timestampMs) {
        long offsetMs = (long) getChannelEpgOffset(channelId) * 60 * 60 * 1000;
        long correctedNowMs = timestampMs + offsetMs;

        SQLiteDatabase db = this.getReadableDatabase();
        // Rows whose source is NULL or empty sort after 'xtream' here, although they are labelled
        // "xtream" once read.
        String selection = "SELECT id, title, start_time, end_time, description, start_ms, end_ms, source FROM epg WHERE stream_id = ? AND start_ms <= ? AND end_ms > ? ORDER BY CASE WHEN source = 'xtream' THEN 0 ELSE 1 END, start_ms DESC LIMIT 1";

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selection, new String[]{String.valueOf(channelId), String.valueOf(correctedNowMs), String.valueOf(correctedNowMs)});
            if (cursor != null && cursor.moveToFirst()) {
                String src = cursor.getString(7);
                if (src == null || src.isEmpty()) src = "xtream";
                long startMs = cursor.getLong(5);
                long endMs = cursor.getLong(6);
                int progress = 0;
                if (endMs > startMs) {
                    // The product is taken in long before dividing and then clamped to 0..100. For
                    // example, start 0, end 3,600,000 and now 900,000 give 25.
                    progress = Math.max(0, Math.min(100, (int) ((correctedNowMs - startMs) * 100 / (endMs - startMs))));
                }
                return new EpgProgram(
                        cursor.getString(0), // id
                        cursor.getString(1), // title
                        cursor.getString(2), // start_time
                        cursor.getString(3), // end_time
                        cursor.getString(4), // desc
                        progress,            // progress
                        startMs,             // startTimestampMs
                        endMs,               // endTimestampMs
                        src                  // source
                );
            }
            // Custom-EPG Fallback
            // Wenn kein aktueller Eintrag gefunden wurde, schauen wir, ob der Kanal ein Mapping auf einen anderen Kanal hat
            if (cursor != null) cursor.close();
            
            String customEpg = getChannelCustomEpgId(channelId);
            if (customEpg != null && !customEpg.trim().isEmpty()) {
                String customId = customEpg.trim();
                // Wenn es eine Zahl ist, versuchen wir es direkt als Stream-ID
                try {
                    int targetId = Integer.parseInt(customId);
                    if (targetId > 0 && targetId != channelId) {
                        // The original timestamp is passed on, so the target channel's own offset
                        // applies rather than this channel's.
                        return getCachedCurrentEpg(targetId, timestampMs);
                    }
                } catch (NumberFormatException ignored) {}
                
                // Alternativ suchen wir nach einem Sender mit dieser EPG-ID oder dem Namen
                cursor = db.rawQuery("SELECT id, title, start_time, end_time, description, start_ms, end_ms, source FROM epg WHERE stream_id IN (SELECT id FROM channels WHERE epg_id = ? OR name = ?) AND start_ms <= ? AND end_ms > ? ORDER BY start_ms DESC LIMIT 1",
                    new String[]{customId, customId, String.valueOf(correctedNowMs), String.valueOf(correctedNowMs)});
                if (cursor != null && cursor.moveToFirst()) {
                    String src = cursor.getString(7);
                    // Rows found through this mapping without a source are labelled "custom"
                    // instead of "xtream".
                    if (src == null || src.isEmpty()) src = "custom";
                    long startMs = cursor.getLong(5);
                    long endMs = cursor.getLong(6);
                    int progress = 0;
                    if (endMs > startMs) {
                        progress = Math.max(0, Math.min(100, (int) ((correctedNowMs - startMs) * 100 / (endMs - startMs))));
                    }
                    return new EpgProgram(
                            cursor.getString(0), // id
                            cursor.getString(1), // title
                            cursor.getString(2), // start_time
                            cursor.getString(3), // end_time
                            cursor.getString(4), // desc
                            progress,            // progress
                            startMs,             // startTimestampMs
                            endMs,               // endTimestampMs
                            src                  // source
                    );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Sucht aktuelle EPG-Programme für mehrere Kanäle in einer einzigen Abfrage.
     */
    public java.util.Map<Integer, EpgProgram> getCurrentEpgMapForChannels(List<Channel> channels, long timestampMs) {
        java.util.Map<Integer, EpgProgram> map = new java.util.HashMap<>();
        if (channels == null || channels.isEmpty()) return map;

        // RAM-Cache
        if (memoryEpgMapCache != null && (timestampMs - memoryEpgMapCacheTime) < 300000) { // 5 Min Cache
            for (Channel ch : channels) {
                EpgProgram p = memoryEpgMapCache.get(ch.getId());
                if (p != null) map.put(ch.getId(), p);
            }
            return map;
        }

        // No per-channel EPG offset is applied in this method.
        long correctedNowMs = timestampMs;

        StringBuilder inClause = new StringBuilder();
        boolean first = true;
        for (Channel ch : channels) {
            if (!first) inClause.append(",");
            // Ids are ints, so they are inlined into the SQL instead of bound. The list size is
            // not limited here.
            inClause.append(ch.getId());
            first = false;
        }

        // Wir holen alle Sendungen, die zum aktuellen Zeitpunkt laufen und für die übergebenen Kanäle relevant sind
        String selection = "SELECT stream_id, id, title, start_time, end_time, description, start_ms, end_ms, source FROM epg" +
                           " WHERE end_ms > " + correctedNowMs +
                           " AND start_ms <= " + correctedNowMs +
                           " AND stream_id IN (" + inClause.toString() + ")";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selection, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int streamId = cursor.getInt(0);
                    String id = cursor.getString(1);
                    String title = cursor.getString(2);
                    String startTimeStr = cursor.getString(3);
                    String endTimeStr = cursor.getString(4);
                    String desc = cursor.getString(5);
                    long startMs = cursor.getLong(6);
                    long endMs = cursor.getLong(7);

                    String src = cursor.getString(8);
                    if (src == null || src.isEmpty()) src = "xtream";

                    // IPTV-EPG gewinnt bei Konflikten (gleicher Zeitraum)
                    EpgProgram existing = map.get(streamId);
                    if (existing != null) {
                        boolean existingIsIptv = "iptv-epg".equalsIgnoreCase(existing.getSource());
                        boolean currentIsIptv = "iptv-epg".equalsIgnoreCase(src);
                        if (currentIsIptv && !existingIsIptv) {
                            // Neuer Kandidat ist IPTV, nimm ihn als Gewinner
                        } else if (currentIsIptv == existingIsIptv) {
                            // Gleiches Provider-Level: die spätere Startzeit gewinnt
                            if (startMs <= existing.getStartTimestampMs()) continue;
                        } else {
                            // Existing ist IPTV, Current ist Xtream -> Xtream ignorieren
                            continue;
                        }
                    }

                    int progress = 0;
                    if (endMs > startMs) {
                        progress = Math.max(0, Math.min(100, (int) ((correctedNowMs - startMs) * 100 / (endMs - startMs))));
                    }

                    map.put(streamId, new EpgProgram(id, title, startTimeStr, endTimeStr, desc, progress, startMs, endMs, src));
                }
            }
        } catch (Exception e) {
            // Fehler werden ignoriert, bisherige Ergebnisse werden zurückgegeben
        } finally {
            if (cursor != null) cursor.close();
        }
        return map;
    }

}
