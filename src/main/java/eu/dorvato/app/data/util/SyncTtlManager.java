package eu.dorvato.app.data.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Centraliseert alle TTL- (time-to-live) en conditional-request-logica.
 */
public final class SyncTtlManager {

    // ── SharedPreferences-sleutels ──────────────────────────────────────────
    public static final String PREFS_NAME            = "dorvato_prefs";

    // Globale timestamps
    private static final String PREF_GLOBAL_CHANNELS  = "last_playlist_auto_sync_ts";
    private static final String PREF_GLOBAL_EPG       = "last_epg_sync_timestamp";

    // Per-bron timestamps
    private static final String PREF_PREFIX_CHANNELS  = "last_sync_channels_";
    private static final String PREF_PREFIX_EPG       = "last_sync_epg_";

    // TTL-instellingen (uren)
    public static final String KEY_CHANNELS_TTL_HOURS = "channels_sync_ttl_hours";
    public static final String KEY_EPG_TTL_HOURS      = "epg_sync_ttl_hours";

    // Standaard TTL (fallback als gebruiker nog niet heeft ingesteld)
    public static final long DEFAULT_CHANNELS_TTL_HOURS = 24L;
    public static final long DEFAULT_EPG_TTL_HOURS      = 6L;

    // Conditional-request sleutels (HTTP-headers per-URL veilig bewaren)
    private static final String PREF_ETAG_PREFIX      = "cache_etag_";
    private static final String PREF_LASTMOD_PREFIX   = "cache_lastmod_";

    /**
     * Static helpers only, so no instances.
     */
    private SyncTtlManager() {}

    // ── Privé toegangshelper ────────────────────────────────────────────────
    private static SharedPreferences getPrefs(Context ctx) {
        // A null context gives null prefs. Every caller then falls back to a default or does
        // nothing.
        return (ctx == null) ? null
            : ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ── TTL-instellingen — opgeslagen als uren ──

    /**
     * TTL voor kanaalsynchronisatie in UREN.
     * <0 = nooit automatisch synchroniseren (alleen handmatig per knop)
     *  0 = altijd bij elke opstart synchroniseren
     * >0 = synchroniseren wanneer het opgeslagen moment meer dan N uur geleden is
     */
    public static long getChannelsTtlHours(Context ctx) {
        SharedPreferences p = getPrefs(ctx);
        // Hours are stored as a long. A value of -1 disables automatic sync, and 0 syncs on every
        // check.
        return p == null ? DEFAULT_CHANNELS_TTL_HOURS
            : p.getLong(KEY_CHANNELS_TTL_HOURS, DEFAULT_CHANNELS_TTL_HOURS);
    }

    public static void setChannelsTtlHours(Context ctx, long hours) {
        SharedPreferences p = getPrefs(ctx);
        if (p == null) return;
        p.edit().putLong(KEY_CHANNELS_TTL_HOURS, hours).apply();
    }

    /**
     * TTL voor EPG-synchronisatie in UREN.
     * Regels identiek aan kanalen maar standaard korter.
     */
    public static long getEpgTtlHours(Context ctx) {
        SharedPreferences p = getPrefs(ctx);
        return p == null ? DEFAULT_EPG_TTL_HOURS
            : p.getLong(KEY_EPG_TTL_HOURS, DEFAULT_EPG_TTL_HOURS);
    }

    public static void setEpgTtlHours(Context ctx, long hours) {
        SharedPreferences p = getPrefs(ctx);
        if (p == null) return;
        p.edit().putLong(KEY_EPG_TTL_HOURS, hours).apply();
    }

    // ── Laatste sync-tijdstempels ───────────────────────────────────────────

    /** Laatste kanaalsynchronisatie in ms voor een specifieke bron-ID. */
    public static long getLastChannelsSync(Context ctx, String sourceId) {
        SharedPreferences p = getPrefs(ctx);
        if (p == null) return 0L;
        // A null or empty source id shares the "default" slot.
        String id = (sourceId == null || sourceId.isEmpty()) ? "default" : sourceId;
        long perSource = p.getLong(PREF_PREFIX_CHANNELS + id, 0L);
        // A source with no timestamp of its own inherits the last global sync time. A newly added
        // source can therefore count as recently synced.
        if (perSource > 0L) return perSource;
        return p.getLong(PREF_GLOBAL_CHANNELS, 0L);
    }

    /**
     * Sla synchronisatietijdstempel op voor een specifieke bron.
     * Werkt ook de globale sleutel bij.
     */
    public static void setLastChannelsSync(Context ctx, String sourceId, long timeMs) {
        SharedPreferences p = getPrefs(ctx);
        if (p == null) return;
        String id = (sourceId == null || sourceId.isEmpty()) ? "default" : sourceId;
        // The per-source and global keys go through one editor, so they are applied together.
        p.edit()
            .putLong(PREF_PREFIX_CHANNELS + id, timeMs)
            .putLong(PREF_GLOBAL_CHANNELS, timeMs)
            .apply();
    }

    /** Laatste EPG-sync in ms voor een specifieke bron. */
    public static long getLastEpgSync(Context ctx, String sourceId) {
        SharedPreferences p = getPrefs(ctx);
        if (p == null) return 0L;
        String id = (sourceId == null || sourceId.isEmpty()) ? "default" : sourceId;
        long perSource = p.getLong(PREF_PREFIX_EPG + id, 0L);
        if (perSource > 0L) return perSource;
        return p.getLong(PREF_GLOBAL_EPG, 0L);
    }

    public static void setLastEpgSync(Context ctx, String sourceId, long timeMs) {
        SharedPreferences p = getPrefs(ctx);
        if (p == null) return;
        String id = (sourceId == null || sourceId.isEmpty()) ? "default" : sourceId;
        p.edit()
            .putLong(PREF_PREFIX_EPG + id, timeMs)
            .putLong(PREF_GLOBAL_EPG, timeMs)
            .apply();
    }

    // ── TTL-evaluatie ───────────────────────────────────────────────────────

    /**
     * Bepaal of kanalen gesynchroniseerd moeten worden.
     *
     * Regels:
     *  1. force=true                                   → altijd
     *  2. lege cache (geen items)                      → altijd
     *  3. TTL negatief                                 → nooit automatisch
     *  4. nooit gesynchroniseerd                       → altijd
     *  5. TTL verlopen                                 → altijd
     */
    public static boolean shouldSyncChannels(Context ctx, String sourceId, int cachedCount, boolean force) {
        long ttlH = getChannelsTtlHours(ctx);
        long lastTs = getLastChannelsSync(ctx, sourceId);
        return evaluateChannelsSyncNeed(ttlH, lastTs, cachedCount, force, System.currentTimeMillis());
    }

    /**
     * Bepaal of EPG gesynchroniseerd moet worden.
     * Regels identiek aan kanaalsynchronisatie.
     */
    public static boolean shouldSyncEpg(Context ctx, String sourceId, boolean hasCachedEpg, boolean force) {
        long ttlH   = getEpgTtlHours(ctx);
        long lastTs = getLastEpgSync(ctx, sourceId);
        return evaluateEpgSyncNeed(ttlH, lastTs, hasCachedEpg, force, System.currentTimeMillis());
    }

    // ── Zuivere statische evaluatiemethoden ─────────

    public static boolean evaluateChannelsSyncNeed(
            long ttlHours, long lastSyncMs, int cachedCount, boolean force, long nowMs) {
        // Order matters. An empty cache syncs before the negative-TTL check, so even "never" still
        // fills an empty cache.
        if (force) return true;
        if (cachedCount <= 0) return true;        // lege cache → altijd synchroniseren
        if (ttlHours < 0L) return false;          // negatief = nooit automatisch synchroniseren
        if (lastSyncMs <= 0L) return true;        // nog nooit gesynchroniseerd
        long elapsedMs = nowMs - lastSyncMs;
        // For example, 24 h gives 86,400,000 ms. With TTL 0, any positive elapsed time syncs. A
        // clock set back (now < last) gives a negative elapsed time, so no sync.
        return elapsedMs > ttlHours * 3_600_000L; // TTL verlopen → synchroniseren
    }

    /**
     * Same rule order as channels, with a boolean in place of the item count.
     */
    public static boolean evaluateEpgSyncNeed(
            long ttlHours, long lastSyncMs, boolean hasCachedEpg, boolean force, long nowMs) {
        if (force) return true;
        if (!hasCachedEpg) return true;            // geen EPG-cache → altijd synchroniseren
        if (ttlHours < 0L) return false;           // negatief = nooit automatisch synchroniseren
        if (lastSyncMs <= 0L) return true;         // nog nooit gesynchroniseerd
        long elapsedMs = nowMs - lastSyncMs;
        return elapsedMs > ttlHours * 3_600_000L;  // TTL verlopen → synchroniseren
    }

    // ── Conditional-request headers (ETag / Last-Modified) ──────────────────

    /** Maak een veilige URL-sleutel (zonder scheidingstekens) voor veilig opzoeken. */
    private static String safeUrlKey(String url) {
        // All null URLs share the single "null" key.
        if (url == null) return "null";
        // Behoudt alleen alfanumerieke tekens, punten en koppeltekens; vervangt al het andere
        String safe = url.replaceAll("[^a-zA-Z0-9.-]", "_");
        // Alleen de laatste 64 tekens behouden, aangevuld met een hash van de volledige URL
        if (safe.length() > 64) safe = safe.substring(safe.length() - 64) + "_" + Integer.toHexString(url.hashCode());
        return safe.toLowerCase(Locale.ROOT);
    }

    /**
     * Haal de voor deze URL opgeslagen ETag op.
     * Geeft null terug als er geen is opgeslagen (volledige download vereist).
     */
    public static String getEtag(Context ctx, String url) {
        SharedPreferences p = getPrefs(ctx);
        if (p == null) return null;
        return p.getString(PREF_ETAG_PREFIX + safeUrlKey(url), null);
    }

    /**
     * Haal de voor deze URL opgeslagen Last-Modified header op.
     * Geeft null terug als er geen is opgeslagen.
     */
    public static String getLastModifiedHeader(Context ctx, String url) {
        SharedPreferences p = getPrefs(ctx);
        if (p == null) return null;
        return p.getString(PREF_LASTMOD_PREFIX + safeUrlKey(url), null);
    }

    /**
     * Bewaar ETag en/of Last-Modified voor deze URL na een succesvolle download.
     */
    public static void saveEtagAndLastModified(
            Context ctx, String url,
            String etag,
            String lastModified) {
        SharedPreferences p = getPrefs(ctx);
        if (p == null) return;
        SharedPreferences.Editor e = p.edit();
        String key = safeUrlKey(url);
        // Blank values are skipped, so a previously stored ETag or Last-Modified stays in place
        // rather than being cleared.
        if (etag != null && !etag.trim().isEmpty())
            e.putString(PREF_ETAG_PREFIX + key, etag.trim());
        if (lastModified != null && !lastModified.trim().isEmpty())
            e.putString(PREF_LASTMOD_PREFIX + key, lastModified.trim());
        e.apply();
    }
}
