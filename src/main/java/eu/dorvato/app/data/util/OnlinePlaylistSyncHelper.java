/*
 * Decides whether the device's linked online playlist must be fetched and stored, then loads its
 * content into the database. checkAndSyncOnlinePlaylist throttles non-forced calls to one per five
 * minutes and claims the shared isChecking flag. It asks LeadPortalApi for the device status and
 * caches the license fields in preferences, then fetches the linked portal and compares it with
 * the active database playlist through isPlaylistEqual. When the portal differs, it saves and
 * activates it, and startPlaylistSync loads it as M3U or Xtream while reporting through
 * SyncCheckListener. The flag is released when a check ends without syncing, or when a sync
 * completes or fails.
 */
package eu.dorvato.app.data.util;

import android.content.Context;

import eu.dorvato.app.DorvaToApp;
import eu.dorvato.app.data.api.LeadPortalApi;
import eu.dorvato.app.data.api.XtreamClient;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.PortalConfig;

import java.util.concurrent.atomic.AtomicBoolean;

public class OnlinePlaylistSyncHelper {

    /**
     * Five minutes, 300000 ms; for example, if the last accepted check was at 0 ms, a non-forced
     * call at 120000 ms returns at once.
     */
    private static final long CHECK_INTERVAL_MS = 5 * 60 * 1000; // 5 minutes
    /**
     * Set only after the single-run claim succeeds and before the MAC test, so a check that stops
     * for a missing MAC still starts a new five-minute window.
     */
    private static long lastCheckTimestamp = 0;
    /**
     * Stays true across the asynchronous callbacks, from the claim until the check ends or the
     * sync finishes, so overlapping calls are rejected.
     */
    private static final AtomicBoolean isChecking = new AtomicBoolean(false);

    /**
     * Every call on the listener is guarded by a null test, so callers may pass null and just let
     * the sync run silently.
     */
    public interface SyncCheckListener {
        void onStatus(String status);
        void onError(String error);
        void onNewPlaylistDetected(PortalConfig newPlaylist);
        void onSyncFinished(int channelCount, int movieCount, int seriesCount);
    }

    public static boolean isChecking() {
        return isChecking.get();
    }
    /**
     * force bypasses the throttle and posts the initial status. On an unlinked device, a missing
     * portal or a failed request it re-syncs the current active playlist instead of only
     * reporting, and it syncs even when the portal is unchanged.
     */
    public static void checkAndSyncOnlinePlaylist(Context context, boolean force, SyncCheckListener listener) {
        if (context == null) return;
        long now = System.currentTimeMillis();
        if (!force && (now - lastCheckTimestamp) < CHECK_INTERVAL_MS) {
            return; // Skip check, too soon
        }
        // The atomic claim fails while another check holds the flag; this call then returns
        // without moving the timestamp.
        if (!isChecking.compareAndSet(false, true)) {
            return; // Already checking in background
        }
        lastCheckTimestamp = now;

        final DatabaseHelper db = DatabaseHelper.getInstance(context);
        // When the application instance is absent, both values fall back to empty strings, and the
        // empty MAC then ends the check below.
        String mac = DorvaToApp.getInstance() != null ? DorvaToApp.getInstance().getMacAddress() : "";
        String pairingCode = DorvaToApp.getInstance() != null ? DorvaToApp.getInstance().getDevicePairingCode() : "";

        // No callback will run on this path, so the flag must be released here or every later
        // check would be rejected.
        if (mac == null || mac.trim().isEmpty()) {
            isChecking.set(false);
            return;
        }

        if (listener != null && force) {
            listener.onStatus("Controleren op online afspeellijst...");
        }

        LeadPortalApi.checkDeviceStatus(mac, pairingCode, new LeadPortalApi.StatusCallback() {
            @Override
            public void onStatus(boolean isBlocked, boolean isActive, String expDate, int trialDays, boolean isLinked, String deviceStatus) {
                // Cache device status in preferences
                try {
                    // License data is cached whatever the link state, with is_licensed stored as
                    // the inverse of isBlocked. Write failures are swallowed so the playlist logic
                    // still runs.
                    context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE).edit()
                            .putString("server_exp_date", expDate != null ? expDate : "")
                            .putInt("server_days_left", trialDays)
                            .putString("device_status", deviceStatus != null ? deviceStatus : "")
                            .putLong("last_license_check_timestamp", System.currentTimeMillis())
                            .putBoolean("is_licensed", !isBlocked)
                            .apply();
                } catch (Exception ignored) {}

                // A forced call keeps the flag set and hands it to syncCurrentActivePlaylist,
                // which releases it when that sync ends. A non-forced call releases it and only
                // reports.
                if (!isLinked) {
                    if (!force) isChecking.set(false);
                    // Sync current active one if forced
                    if (force) {
                        syncCurrentActivePlaylist(context, db, listener);
                    } else if (listener != null) {
                        listener.onStatus("Geen online afspeellijst gekoppeld");
                    }
                    return;
                }

                LeadPortalApi.fetchPortal(mac, pairingCode, new LeadPortalApi.PortalCallback() {
                    @Override
                    public void onSuccess(PortalConfig portal) {
                        if (portal == null) {
                            isChecking.set(false);
                            return;
                        }

                        PortalConfig current = db.getActivePlaylist();
                        boolean hasDemo = db.hasDemoPlaylist();

                        // Compare deep credentials
                        boolean isEqual = isPlaylistEqual(portal, current);

                        // An update is needed when there is no active playlist, a demo is stored,
                        // the active one is the demo while the portal is not, or the credentials
                        // differ. The null test comes first, so current.id is never read on null.
                        boolean needsUpdate = (current == null || hasDemo ||
                                (!"demo_playlist".equals(portal.id) && "demo_playlist".equals(current.id)) ||
                                !isEqual);

                        // Also check if our local DB counts are empty
                        boolean emptyCache = (db.getLiveCount() == 0 && db.getMoviesCount() == 0 && db.getSeriesCount() == 0);
                        // Even a matching portal is saved and fully synced when the local
                        // catalogue is empty (zero live, movies and series) or when the call is
                        // forced.
                        if (needsUpdate || emptyCache || force) {
                            // Removal is skipped only when no demo is stored and the fetched
                            // portal is itself the demo.
                            if (hasDemo || !"demo_playlist".equals(portal.id)) {
                                db.removeDemoPlaylist();
                            }

                            // The portal is saved before it is activated, so setActivePlaylist
                            // refers to a stored row. The category cache is then dropped so that
                            // old categories are not shown.
                            db.savePlaylist(portal);
                            if (portal.id != null) db.setActivePlaylist(portal.id);

                            try {
                                eu.dorvato.app.data.cache.CategoryCache.invalidate(context);
                            } catch (Exception ignored) {}

                            // has_channels is set here, before the sync has loaded any content.
                            context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE).edit().putBoolean("has_channels", true).apply();

                            if (listener != null) {
                                listener.onNewPlaylistDetected(portal);
                                listener.onStatus("Nieuwe afspeellijst gevonden! Synchroniseren...");
                            }

                            // Fully synchronize the new playlist
                            startPlaylistSync(context, portal, db, listener);
                        } else {
                            // Nothing changed, so the flag is released and the counts already in
                            // the database are reported as the result.
                            isChecking.set(false);
                            if (listener != null) {
                                listener.onSyncFinished(db.getLiveCount(), db.getMoviesCount(), db.getSeriesCount());
                            }
                        }
                    }

                    @Override
                    public void onNoPortal() {
                        // A device with no portal is handled like an unlinked one: a forced call
                        // re-syncs the active playlist and a plain call only releases the flag.
                        if (!force) isChecking.set(false);
                        if (force) {
                            syncCurrentActivePlaylist(context, db, listener);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        if (!force) isChecking.set(false);
                        if (force) {
                            syncCurrentActivePlaylist(context, db, listener);
                        } else if (listener != null) {
                            listener.onError("Fout bij ophalen portaal: " + message);
                        }
                    }
                });
            }

            // The five-argument status variant delegates to the full one, using "trial" as the
            // device status.
            @Override
            public void onStatus(boolean isBlocked, boolean isActive, String expDate, int trialDays, boolean isLinked) {
                onStatus(isBlocked, isActive, expDate, trialDays, isLinked, "trial");
            }

            // If the status request fails, a forced call still re-syncs the active playlist;
            // otherwise the message is passed on unchanged.
            @Override
            public void onError(String message) {
                if (!force) isChecking.set(false);
                if (force) {
                    syncCurrentActivePlaylist(context, db, listener);
                } else if (listener != null) {
                    listener.onError(message);
                }
            }
        });
    }

    /**
     * Used only by the forced fallbacks. With no active playlist, it releases the flag and reports
     * an error, since no sync callback will do so.
     */
    private static void syncCurrentActivePlaylist(Context context, DatabaseHelper db, SyncCheckListener listener) {
        PortalConfig current = db.getActivePlaylist();
        if (current != null) {
            startPlaylistSync(context, current, db, listener);
        } else {
            isChecking.set(false);
            if (listener != null) {
                listener.onError("Geen actieve afspeellijst gevonden om te synchroniseren.");
            }
        }
    }

    /**
     * Type "m3u" in any case with a non-empty URL goes to M3uParser; anything else, including an
     * m3u entry without a URL, goes to XtreamClient.syncFull. t0 makes the benchmark time cover
     * the whole sync.
     */
    private static void startPlaylistSync(Context context, PortalConfig playlist, DatabaseHelper db, SyncCheckListener listener) {
        long t0 = System.currentTimeMillis();
        if ("m3u".equalsIgnoreCase(playlist.type) && playlist.m3uUrl != null && !playlist.m3uUrl.isEmpty()) {
            if (listener != null) listener.onStatus("M3U afspeellijst inladen...");
            eu.dorvato.app.data.parser.M3uParser.parseUrl(playlist.m3uUrl, db, new eu.dorvato.app.data.parser.M3uParser.M3uCallback() {
                @Override
                public void onProgress(String status) {
                    if (listener != null) listener.onStatus(status);
                }

                @Override
                public void onComplete(int totalChannels) {
                    // The flag is released before the listener is notified, so a check started
                    // from onSyncFinished is not rejected.
                    isChecking.set(false);
                    long t1 = System.currentTimeMillis();
                    AppPerformanceBenchmark.recordSyncComplete(t1 - t0, totalChannels);
                    try {
                        eu.dorvato.app.data.cache.CategoryCache.invalidate(context);
                    } catch (Exception ignored) {}
                    // The M3U parser reports a single total, which is passed as the channel count
                    // with zero movies and series.
                    if (listener != null) listener.onSyncFinished(totalChannels, 0, 0);
                }

                @Override
                public void onError(String message) {
                    isChecking.set(false);
                    if (listener != null) listener.onError("M3U fout: " + message);
                }
            });
        } else {
            if (listener != null) listener.onStatus("Xtream afspeellijst synchroniseren...");
            XtreamClient.syncFull(playlist, db, new XtreamClient.SyncProgressCallback() {
                @Override
                public void onLiveProgress(int loaded, int total) {
                    if (listener != null) listener.onStatus("Live TV: " + loaded + " zenders...");
                }

                @Override
                public void onVodProgress(int loaded, int total) {
                    if (listener != null) listener.onStatus("Films: " + loaded + " geladen...");
                }

                @Override
                public void onSeriesProgress(int loaded, int total) {
                    if (listener != null) listener.onStatus("Series: " + loaded + " geladen...");
                }

                @Override
                public void onStatusUpdate(String message) {
                    if (listener != null) listener.onStatus(message);
                }

                @Override
                public void onLiveSyncFinished(int count) {
                    // Dropping the cache after the live phase lets live categories show new data
                    // while movies and series are still loading.
                    try {
                        eu.dorvato.app.data.cache.CategoryCache.invalidate(context);
                    } catch (Exception ignored) {}
                }

                @Override
                public void onComplete(int liveCount, int vodCount, int seriesCount) {
                    isChecking.set(false);
                    long t1 = System.currentTimeMillis();
                    // The benchmark receives the sum of the three counts; for example, 1200 live,
                    // 5000 VOD and 800 series are recorded as 7000 items.
                    AppPerformanceBenchmark.recordSyncComplete(t1 - t0, liveCount + vodCount + seriesCount);
                    try {
                        eu.dorvato.app.data.cache.CategoryCache.invalidate(context);
                    } catch (Exception ignored) {}
                    if (listener != null) listener.onSyncFinished(liveCount, vodCount, seriesCount);
                }

                @Override
                public void onError(String message) {
                    isChecking.set(false);
                    if (listener != null) listener.onError("Sync fout: " + message);
                }
            });
        }
    }

    // Utility helpers to normalize strings and compare playlists deep
    public static String normalizeUrl(String url) {
        if (url == null) return "";
        String res = url.trim().toLowerCase();
        if (res.startsWith("https://")) res = res.substring(8);
        else if (res.startsWith("http://")) res = res.substring(7);
        while (res.endsWith("/")) {
            res = res.substring(0, res.length() - 1);
        }
        return res;
    }

    public static String normalizeString(String str) {
        // null maps to "", so the later equality tests never dereference null.
        return str == null ? "" : str.trim();
    }

    /**
     * Either argument null returns false, which makes the caller treat the portal as changed.
     */
    public static boolean isPlaylistEqual(PortalConfig p1, PortalConfig p2) {
        if (p1 == null || p2 == null) return false;
        
        // 1. M3U URL match
        if ("m3u".equalsIgnoreCase(p1.type) || "m3u".equalsIgnoreCase(p2.type)) {
            String u1 = normalizeUrl(p1.m3uUrl);
            String u2 = normalizeUrl(p2.m3uUrl);
            // If either URL normalizes to empty, the M3U test is skipped and the Xtream
            // credentials decide instead.
            if (!u1.isEmpty() && !u2.isEmpty()) {
                return u1.equalsIgnoreCase(u2);
            }
        }
        
        // 2. Xtream credentials compare
        String h1 = normalizeUrl(p1.host);
        String h2 = normalizeUrl(p2.host);
        String u1 = normalizeString(p1.username);
        String u2 = normalizeString(p2.username);
        String ps1 = normalizeString(p1.password);
        String ps2 = normalizeString(p2.password);
        
        if (!h1.isEmpty() && !h2.isEmpty()) {
            return h1.equalsIgnoreCase(h2) && u1.equalsIgnoreCase(u2) && ps1.equals(ps2);
        }
        
        return false;
    }
}
