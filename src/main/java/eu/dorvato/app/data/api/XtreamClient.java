package eu.dorvato.app.data.api;

import android.content.Context;

import eu.dorvato.app.R;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.EpgProgram;
import eu.dorvato.app.data.model.EpgSlot;
import eu.dorvato.app.data.model.Movie;
import eu.dorvato.app.data.model.PortalConfig;
import eu.dorvato.app.data.model.Series;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

/**
 * Verbeterde Xtream Codes API client.
 * Ondersteunt: accountstatus, streaming sync met batches, EPG, detail API.
 */
public class XtreamClient {

    /**
     * Sent as the User-Agent header on every connection built by openConnection, so account
     * checks, list downloads, category calls and EPG requests all present the same client string
     * to the provider.
     */
    private static final String USER_AGENT = "IPTVSmartersPro";

    /** Haalt interne resource-strings op zonder Context te hoeven doorgeven. */
    private static String getResString(int resId, Object... formatArgs) {
        // Looks strings up through the application singleton so static code without a Context can
        // still localise status text; callers get an empty string instead of an exception, so a
        // status message is blank when the app instance is not set yet or the resource lookup
        // fails.
        android.content.Context ctx = eu.dorvato.app.DorvaToApp.getInstance();
        if (ctx == null) return "";
        try {
            // The formatting overload is used only when arguments are supplied, so
            // sync_status_live_channels with a count gets the count substituted while a string
            // passed without arguments is returned unformatted.
            if (formatArgs != null && formatArgs.length > 0) {
                return ctx.getString(resId, formatArgs);
            }
            return ctx.getString(resId);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Regex om beoordeling uit de titel te halen (bijv. "★ 8.5", "[7.2]", "(9.0)").
     */
    private static final java.util.regex.Pattern PATTERN_TITLE_RATING = java.util.regex.Pattern.compile(

            "(?:\u2605|imdb[:\\s]*|\\[|\\()\\s*([1-9](?:[\\.,][0-9])?|10(?:[\\.,]0)?)\\s*(?:/10|\\]|\\)|\\b)",
            java.util.regex.Pattern.CASE_INSENSITIVE
    );

    /**
     * Globale synchronisatie-status voor UI blokkades.
     */
    private static volatile boolean sIsSyncing = false;
    /**
     * Wall-clock millisecond time at which the current sync claimed the flag; zero means no start
     * is recorded, which turns off the three-minute stale check in isSyncing and syncFull.
     */
    private static volatile long sSyncStartTime = 0L;
    /**
     * Last status text pushed through notifyStatus, kept so a screen that attaches mid-sync can
     * read it through getCurrentSyncStatus; it is cleared on completion, on error and on reset.
     */
    private static volatile String sCurrentStatus = "";
    /**
     * Process-wide listener list; the copy-on-write list lets the sync threads iterate while a UI
     * thread adds or removes a listener, and each notify loop works on the snapshot taken when it
     * began.
     */
    private static final List<SyncListener> syncListeners = new CopyOnWriteArrayList<>();

    /**
     * Receives the events of every sync started in the process, unlike the per-call
     * SyncProgressCallback. Apart from onSyncStarted and the first status, which run on the thread
     * that called syncFull, events arrive on the sync's background threads, and only onSyncStatus
     * has to be implemented.
     */
    public interface SyncListener {
        default void onSyncStarted() {}
        default void onLiveProgress(int current, int total) {}
        default void onVodProgress(int current, int total) {}
        default void onSeriesProgress(int current, int total) {}
        void onSyncStatus(String status);

        default void onLiveComplete(int count) {}
        default void onVodBatch(int totalCount) {}
        default void onSeriesBatch(int totalCount) {}
        default void onEpgComplete(int count) {}
        default void onSyncComplete(int liveCount, int vodCount, int seriesCount) {}
        default void onSyncError(String message) {}

        /**
         * Aangeroepen wanneer de provider aangeeft dat het abonnement verlopen is.
         */
        default void onPlaylistExpired(eu.dorvato.app.data.model.PortalConfig config) {}
    }

    /** Veilig een in String bevat een getal of uit "null" bestaat uit een JSON-gegeven. */
    private static String nextStringSafe(android.util.JsonReader reader) throws java.io.IOException {
        // Reads one JSON value as text whatever its token type, because the same field can arrive
        // as a string, number, boolean or null: null becomes an empty string, a boolean becomes
        // "true" or "false", a number keeps its literal text, and an object or array is skipped
        // whole so the reader stays positioned on the next name.
        android.util.JsonToken token = reader.peek();
        if (token == android.util.JsonToken.NULL) {
            reader.nextNull();
            return "";
        } else if (token == android.util.JsonToken.BOOLEAN) {
            return String.valueOf(reader.nextBoolean());
        } else if (token == android.util.JsonToken.STRING || token == android.util.JsonToken.NUMBER) {
            return reader.nextString();
        } else {
            reader.skipValue();
            return "";
        }
    }

    /** Detecteert een beoordelingsstring in de filmtitel, bijv. "Film Naam ★ 8.5" of "[7.0]" */
    public static String extractRatingFromTitle(String title) {
        // Returns an empty string for null or blank titles and whenever nothing matches, so
        // callers can test the result with isEmpty alone.
        if (title == null || title.trim().isEmpty()) return "";
        try {
            // find scans for the first marker anywhere in the title: a star sign, an imdb prefix,
            // or an opening bracket or parenthesis, followed by a value from 1 to 9 with at most
            // one decimal, or 10 or 10.0. For "Title (2019)" the four digits fail the value part,
            // while "Title [7,5]" captures 7,5.
            java.util.regex.Matcher matcher = PATTERN_TITLE_RATING.matcher(title);
            if (matcher.find()) {
                String ratingStr = matcher.group(1);
                if (ratingStr != null) {
                    // A comma decimal is turned into a dot, so the captured 7,5 is returned as 7.5
                    // and stored in the same form as ratings sent by the provider.
                    return ratingStr.replace(',', '.');
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    /** Veilig een Int bevat een getal of uit "null" bestaat uit een JSON-gegeven. */
    private static int nextIntSafe(android.util.JsonReader reader) throws java.io.IOException {
        // Reads one JSON value as an int, returning 0 for null, for unparsable text, and for
        // objects or arrays (which are skipped), so a missing or malformed stream_id or series_id
        // comes back as 0, which the list parsers treat as a record to drop.
        android.util.JsonToken token = reader.peek();
        if (token == android.util.JsonToken.NULL) {
            reader.nextNull();
            return 0;
        } else if (token == android.util.JsonToken.STRING) {
            try {
                // Quoted numbers are trimmed first, so " 42 " gives 42; a quoted decimal such as
                // "4.5" fails parseInt and yields 0.
                return Integer.parseInt(reader.nextString().trim());
            } catch (Exception e) {
                return 0;
            }
        } else if (token == android.util.JsonToken.NUMBER) {
            try {
                return reader.nextInt();
            } catch (Exception e) {
                try {
                    // When nextInt rejects a fractional number the value is read again as a double
                    // and truncated toward zero, so 12.7 becomes 12.
                    return (int) reader.nextDouble();
                } catch (Exception e2) {
                    return 0;
                }
            }
        } else {
            reader.skipValue();
            return 0;
        }
    }

    /**
     * Gegevens van account / user_info (auth, status, exp_date, max_connections, active_cons).
     */
    public static class AccountInfo {
        /**
         * The defaults describe a usable, active account, so a check that cannot reach the
         * provider or finds no user_info leaves the account treated as not expired.
         */
        public int auth = 1;
        public String status = "Active";
        public long expDate = 0L;
        public String maxConnections = "";
        public String activeConnections = "";
        public String message = "";
        /**
         * The flag syncFull acts on: when true it notifies listeners that the playlist expired,
         * but the sync goes on.
         */
        public boolean isExpired = false;
    }

    /** Voegt een nieuwe synchronisatie-listener toe. */
    public static void addSyncListener(SyncListener listener) {
        // Null and an already registered listener are ignored, so re-adding from a lifecycle
        // callback does not double the events; contains relies on the listener's equals.
        if (listener != null && !syncListeners.contains(listener)) {
            syncListeners.add(listener);
        }
    }

    /** Verwijdert een synchronisatie-listener. */
    public static void removeSyncListener(SyncListener listener) {
        if (listener != null) syncListeners.remove(listener);
    }

    /** Interne trigger: meld dat de playlist verlopen is aan alle listeners. */
    private static void notifyPlaylistExpired(eu.dorvato.app.data.model.PortalConfig config) {
        // Each listener call gets its own try/catch, as in every notify method here, so one
        // throwing listener cannot stop the others from hearing the event or abort the sync thread
        // doing the notifying.
        for (SyncListener listener : syncListeners) {
            try {
                listener.onPlaylistExpired(config);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Interne triggers om meldingen veilig door te sturen

    private static void notifyStatus(String status) {
        // The status is recorded before it is fanned out, so getCurrentSyncStatus reflects it even
        // for listeners that register afterwards.
        sCurrentStatus = status;
        for (SyncListener listener : syncListeners) {
            try {
                listener.onSyncStatus(status);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void notifyLiveProgress(int current, int total) {
        for (SyncListener listener : syncListeners) {
            try {
                listener.onLiveProgress(current, total);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void notifyLiveComplete(int count) {
        for (SyncListener listener : syncListeners) {
            try {
                listener.onLiveComplete(count);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void notifyVodProgress(int current, int total) {
        for (SyncListener listener : syncListeners) {
            try {
                listener.onVodProgress(current, total);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void notifyVodBatch(int totalCount) {
        for (SyncListener listener : syncListeners) {
            try {
                listener.onVodBatch(totalCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void notifySeriesProgress(int current, int total) {
        for (SyncListener listener : syncListeners) {
            try {
                listener.onSeriesProgress(current, total);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void notifySeriesBatch(int totalCount) {
        for (SyncListener listener : syncListeners) {
            try {
                listener.onSeriesBatch(totalCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void notifyEpgComplete(int count) {
        for (SyncListener listener : syncListeners) {
            try {
                listener.onEpgComplete(count);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void notifySyncComplete(int liveCount, int vodCount, int seriesCount) {
        // The flag is cleared before listeners hear of completion, so a listener that starts a new
        // sync from onSyncComplete passes the guard in syncFull.
        sIsSyncing = false;
        sCurrentStatus = "";
        for (SyncListener listener : syncListeners) {
            try {
                listener.onSyncComplete(liveCount, vodCount, seriesCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void notifySyncError(String message) {
        // Same order as on completion: the flag and status are cleared first so the error does not
        // leave the UI blocked behind isSyncing.
        sIsSyncing = false;
        sCurrentStatus = "";
        for (SyncListener listener : syncListeners) {
            try {
                listener.onSyncError(message);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the thread that called syncFull, before the worker thread exists, so onSyncStarted
     * reaches listeners ahead of any progress event.
     */
    private static void notifySyncStarted() {
        for (SyncListener listener : syncListeners) {
            try {
                listener.onSyncStarted();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Geeft terug of een Xtream synchronisatie op dit moment actief is.
     * Reset automatisch na 3 minuten.
     */
    public static boolean isSyncing() {
        // The stale check happens lazily on read: a sync running longer than three minutes
        // (180,000 ms) is reported as finished and its flag is cleared, even though its worker
        // threads may still be writing. With no recorded start time the flag is returned as it is.
        if (sIsSyncing && sSyncStartTime > 0) {
            long elapsed = System.currentTimeMillis() - sSyncStartTime;
            if (elapsed > 3 * 60 * 1000L) { // 3-minuten time-out
                sIsSyncing = false;
            }
        }
        return sIsSyncing;
    }

    /** Reset de synchronisatiestatus. */
    public static void resetSyncState() {
        // Clears all shared sync state, including the EPG discovery guard, without stopping any
        // thread already running, so a later syncFull or discoverAndSyncEpg can start at once.
        sIsSyncing = false;
        sSyncStartTime = 0L;
        sCurrentStatus = "";
        isEpgDiscoveryRunning.set(false);
    }

    /**
     * Simple callback used by sync; onComplete receives only the live channel count.
     */
    public interface SyncCallback {
        void onProgress(String message);
        void onComplete(int totalChannels);
        void onError(String message);
    }

    /**
     * Answered by fetchShortEpg on its own worker thread; onNoEpg covers both an empty listing and
     * any exception during the request or parse.
     */
    public interface EpgCallback {
        void onEpgLoaded(EpgProgram program);
        void onNoEpg();
    }

    /**
     * Answered by fetchEpgList on its worker thread; the list passed to onEpgListLoaded is never
     * empty, because an empty result goes to onNoEpg.
     */
    public interface EpgListCallback {
        void onEpgListLoaded(List<EpgSlot> slots);
        void onNoEpg();
    }

    /**
     * Answered by fetchDetailedEpg on its worker thread; the three strings are empty rather than
     * null when the remaining time or the next programme cannot be worked out.
     */
    public interface DetailedEpgCallback {
        /**
         * @param now           actuele programma info
         * @param timeRemaining resterende tijd van het huidige programma (bijv. "(nog 25 min)")
         * @param nextTitle     titel van het volgende programma
         * @param nextTimeRange tijdsbereik van het volgende programma (bijv. "14:55 - 15:40")
         */
        void onEpgLoaded(EpgProgram now, String timeRemaining, String nextTitle, String nextTimeRange);
        void onNoEpg();
    }

    // Bijsluiting voor gelijktijdige EPG-sync
    private static final java.util.concurrent.atomic.AtomicBoolean isEpgDiscoveryRunning = new java.util.concurrent.atomic.AtomicBoolean(false);

    // ===== PUBLIEKE API METHODEN =====

    /**
     * Controleert de accountstatus van de provider en update het portaal-object.
     * Haalt de login-gegevens zo nodig uit de M3U-URL.
     */
    public static AccountInfo checkAccountInfo(PortalConfig portal) {
        // Starts from the optimistic defaults, so a null portal or an unreachable server yields an
        // active account.
        AccountInfo info = new AccountInfo();
        if (portal == null) return info;

        // The built-in demo playlist is answered locally and never checked over the network.
        if ("demo_playlist".equals(portal.id)) {
            info.auth = 1;
            info.status = "Active";
            info.isExpired = false;
            return info;
        }

        // Local copies, so credentials recovered from the M3U URL are used for this check only and
        // never written back to the portal.
        String host = portal.host;
        String username = portal.username;
        String password = portal.password;

        // Probeer credentials uit urls te extraheren if host/username leeg zijn
        if ((host == null || host.trim().isEmpty() || username == null || username.trim().isEmpty()) &&
            portal.m3uUrl != null && portal.m3uUrl.contains("username=") && portal.m3uUrl.contains("password=")) {
            try {
                // When host or username is blank, a base URL is rebuilt from the M3U link: its
                // scheme (http if absent), its host name, and the port only when the URI has one,
                // since getPort returns -1 when none is given. Both username and password query
                // parameters must be present, otherwise the portal values stay.
                android.net.Uri uri = android.net.Uri.parse(portal.m3uUrl);
                String u = uri.getQueryParameter("username");
                String p = uri.getQueryParameter("password");
                if (u != null && p != null) {
                    String scheme = uri.getScheme() != null ? uri.getScheme() : "http";
                    String hPart = uri.getHost();
                    int port = uri.getPort();
                    String portStr = (port > 0) ? ":" + port : "";
                    host = scheme + "://" + hPart + portStr;
                    username = u;
                    password = p;
                }
            } catch (Exception ignored) {}
        }

        if (host != null && !host.trim().isEmpty() && 
            username != null && !username.trim().isEmpty() && 
            password != null && !password.trim().isEmpty()) {

            if (!host.startsWith("http://") && !host.startsWith("https://")) {
                host = "http://" + host;
            }
            if (host.endsWith("/")) host = host.substring(0, host.length() - 1);

            // The request carries no action parameter; the parser below expects the response to
            // hold a user_info object or root-level auth and status fields. Both credentials are
            // URI-encoded so reserved characters survive in the query.
            String url = host + "/player_api.php?username=" + android.net.Uri.encode(username) + "&password=" + android.net.Uri.encode(password);
            java.net.HttpURLConnection conn = null;
            try {
                conn = openConnection(url);
                // Overrides the longer timeouts from openConnection so an account check gives up
                // after 8 seconds to connect and 8 more without data.
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                int code = conn.getResponseCode();

                // An explicit 401 or 403 is final: the account and the portal are marked expired
                // and the M3U probe below is skipped.
                if (code == 401 || code == 403) {
                    // Provider blokkeert expliciet
                    info.auth = 0;
                    info.status = "Expired";
                    info.isExpired = true;
                    info.message = "Toegang geweigerd door provider (HTTP " + code + ")";
                    portal.status = "Expired";
                    conn.disconnect();
                    return info;
                }

                java.io.InputStream is;
                // Non-2xx replies are still read, from the error stream, so a JSON status sent
                // with an error code is parsed too; when getErrorStream returns null the body
                // parse is skipped and the M3U probe runs.
                if (code >= 200 && code < 300) {
                    is = getInputStreamSafe(conn);
                } else {
                    is = conn.getErrorStream();
                }

                if (is != null) {
                    // Lines are joined without separators, which leaves JSON intact.
                    java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(is, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    try {
                        while ((line = br.readLine()) != null) sb.append(line);
                    } finally {
                        br.close();
                    }

                    String body = sb.toString().trim();
                    // Only bodies that look like JSON are parsed; an HTML page or empty body keeps
                    // the defaults and still returns at the end of this block without running the
                    // M3U probe.
                    if (!body.isEmpty() && (body.startsWith("{") || body.startsWith("["))) {
                        org.json.JSONObject root = new org.json.JSONObject(body);
                        org.json.JSONObject userInfo = root.optJSONObject("user_info");
                        if (userInfo != null) {
                            // Missing fields keep the optimistic defaults: auth 1, status Active,
                            // and empty message and connection strings.
                            info.auth = userInfo.optInt("auth", 1);
                            info.status = userInfo.optString("status", "Active");
                            info.message = userInfo.optString("message", "");
                            info.maxConnections = userInfo.optString("max_connections", "");
                            info.activeConnections = userInfo.optString("active_cons", "");

                            // exp_date is read as Unix seconds; an absent, empty, "null" or
                            // non-numeric value leaves expDate at 0, meaning no expiry.
                            String expStr = userInfo.optString("exp_date", null);
                            if (expStr != null && !expStr.isEmpty() && !"null".equalsIgnoreCase(expStr)) {
                                try { info.expDate = Long.parseLong(expStr.trim()); }
                                catch (Exception ignored) {}
                            }

                            // Expiry is decided in two steps. A zero auth or a status of Expired,
                            // Banned or Disabled in any letter case marks the account expired
                            // outright; otherwise an exp_date in the past does, for example one
                            // equal to now minus 60 seconds. Either way the stored status is
                            // rewritten to Expired.
                            long nowSec = System.currentTimeMillis() / 1000;
                            boolean isActive = (info.auth != 0) && 
                                               !"Expired".equalsIgnoreCase(info.status) &&
                                               !"Banned".equalsIgnoreCase(info.status) &&
                                               !"Disabled".equalsIgnoreCase(info.status);

                            if (!isActive) {
                                info.isExpired = true;
                                info.status = "Expired";
                            } else if (info.expDate > 0 && info.expDate < nowSec) {
                                info.isExpired = true;
                                info.status = "Expired";
                            }

                            // The outcome is copied onto the portal so syncFull can persist it
                            // through updatePlaylistStatus.
                            portal.status = info.status;
                            portal.expDate = info.expDate;
                            portal.maxConnections = info.maxConnections;
                            portal.activeConnections = info.activeConnections;
                            portal.message = info.message;
                        } else {
                            // Without a user_info object the same auth and status test is applied
                            // to the root object; in that case no expiry date, connection counts
                            // or message are recorded.
                            int auth = root.optInt("auth", 1);
                            String statusStr = root.optString("status", "");
                            if (auth == 0 || "Expired".equalsIgnoreCase(statusStr) || 
                                "Banned".equalsIgnoreCase(statusStr) || "Disabled".equalsIgnoreCase(statusStr)) {
                                info.auth = 0;
                                info.status = "Expired";
                                info.isExpired = true;
                                portal.status = "Expired";
                            }
                        }
                    }
                    // Any readable response ends the check here, so the M3U probe runs only when
                    // credentials were missing, the request threw, or no stream was available.
                    return info;
                }
            } catch (Exception e) {
                // Network and JSON errors are logged and swallowed; control falls through to the
                // M3U probe with whatever the info object holds so far.
                android.util.Log.w("XtreamClient", "checkAccountInfo error: " + e.getMessage());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }

        // Controleer de m3uUrl met een kleine GET-aanvraag
        if (portal.m3uUrl != null && !portal.m3uUrl.trim().isEmpty()) {
            try {
                // The M3U probe reads only the status code; the Range header asks for the first
                // 201 bytes so a large playlist is not downloaded. Only 401 and 403 change the
                // result, while other codes and exceptions leave the account active.
                java.net.HttpURLConnection conn = openConnection(portal.m3uUrl);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Range", "bytes=0-200");
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                int code = conn.getResponseCode();
                conn.disconnect();
                if (code == 401 || code == 403) {
                    info.auth = 0;
                    info.status = "Expired";
                    info.isExpired = true;
                    info.message = "M3U link geeft toegang geweigerd (HTTP " + code + ")";
                    portal.status = "Expired";
                }
            } catch (Exception ignored) {}
        }

        return info;
    }

    /**
     * Synchroniseer kanalen + EPG met een eenvoudige voortgangscallback.
     */
    public static void sync(
            PortalConfig portal,
            DatabaseHelper db,
            SyncCallback callback
    ) {
        // Adapts the detailed callback to the simple one: each section's running count becomes a
        // text message and completion reports only the live count. The method returns as soon as
        // syncFull has started its thread or turned the request away, and in the latter case the
        // refusal arrives as an onProgress message.
        syncFull(portal, db, new SyncProgressCallback() {
            @Override
            public void onLiveProgress(int current, int total) {
                callback.onProgress("Live TV: " + current + " zenders...");
            }

            @Override
            public void onVodProgress(int current, int total) {
                callback.onProgress("Films: " + current + " geladen...");
            }

            @Override
            public void onSeriesProgress(int current, int total) {
                callback.onProgress("Series: " + current + " geladen...");
            }

            @Override
            public void onStatusUpdate(String status) {
                callback.onProgress(status);
            }

            @Override
            public void onComplete(int liveCount, int vodCount, int seriesCount) {
                callback.onComplete(liveCount);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    /**
     * Volledige synchronisatie van Live, VOD en Series in parallelle threads, gevolgd door EPG-koppeling.
     * Er is maar één synchronisatie tegelijk actief.
     */
    public static void syncFull(
            final PortalConfig portal,
            final DatabaseHelper db,
            final SyncProgressCallback callback
    ) {
        // Guard against overlapping syncs: a flag younger than three minutes turns the request
        // away with a status message, while an older one is treated as a stuck run and overridden.
        if (sIsSyncing) {
            // Terminate na drie minuten if de synchronisatie vastgelopen is
            if (sSyncStartTime > 0 && (System.currentTimeMillis() - sSyncStartTime) > 3 * 60 * 1000L) {
                sIsSyncing = false;
            } else {
                if (callback != null) {
                    callback.onStatusUpdate("Synchronisatie is al actief op de achtergrond...");
                }
                return;
            }
        }
        // The flag and start time are set on the caller's thread before the worker starts, so
        // isSyncing already returns true when syncFull returns.
        sIsSyncing = true;
        sSyncStartTime = System.currentTimeMillis();
        
        // Falls back to a fixed English string when the app instance is not available, unlike
        // getResString, which would return an empty one.
        String initialStatus = eu.dorvato.app.DorvaToApp.getInstance() != null 
                ? eu.dorvato.app.DorvaToApp.getInstance().getString(eu.dorvato.app.R.string.msg_connecting_to_provider) 
                : "Connecting to provider...";
        sCurrentStatus = initialStatus;
        
        // Berichten
        notifySyncStarted();
        // The initial status goes to listeners only; the per-call callback first hears from the
        // worker thread.
        notifyStatus(initialStatus);

        // All further work runs on one plain thread that in turn creates the category and content
        // pools; its finally block clears the running flag on every exit path.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Verwijder demo playlist items
                    if (db != null && portal != null && !"demo_playlist".equals(portal.id)) {
                        // Demo rows are removed before any real sync so they do not mix with
                        // provider data.
                        db.removeDemoPlaylist();
                    }

                    // portal.host is required here; the M3U-based fallback inside checkAccountInfo
                    // is not used to derive a host for the sync itself.
                    String host = portal.host;
                    if (host == null || host.trim().isEmpty()) {
                        sIsSyncing = false;
                        sCurrentStatus = "";
                        notifySyncError("Geen server URL opgegeven.");
                        callback.onError("Geen server URL opgegeven.");
                        return;
                    }
                    if (!host.startsWith("http://") && !host.startsWith("https://")) {
                        host = "http://" + host;
                    }
                    if (host.endsWith("/")) host = host.substring(0, host.length() - 1);
                    // Final copy so the anonymous Runnables below can build their URLs from the
                    // normalised host.
                    final String hostFinal = host;

                    // === Stage 0: Controleer op abonnementstatus / stuur verlopen-bericht ===
                    callback.onStatusUpdate(getResString(R.string.sync_status_checking_account));
                    notifyStatus(getResString(R.string.sync_status_checking_account));
                    // Runs synchronously on this thread before any download, so the account status
                    // is known and stored first.
                    AccountInfo account = checkAccountInfo(portal);
                    // checkAccountInfo never returns null and its status defaults to Active, so
                    // this branch runs on every sync and rewrites the stored playlist status each
                    // time.
                    if (account != null && (account.expDate > 0 || account.status != null)) {
                        // Bewaar de geüpdatete accountgegevens in de database
                        db.updatePlaylistStatus(
                                portal.id,
                                portal.status,
                                portal.expDate,
                                portal.maxConnections,
                                portal.activeConnections,
                                portal.message
                        );
                    }
                    // Listeners receive the portal object itself, whose status checkAccountInfo
                    // has just set to Expired.
                    if (account != null && account.isExpired) {
                        notifyPlaylistExpired(portal);
                        callback.onStatusUpdate(getResString(R.string.playlist_expired_title));
                        // Let op: de synchronisatie gaat door ondanks een verlopen account.
                    }

                    // Controleer if we de bibliotheek voor het eerst aan het downloaden zijn of but aanvullen (gap-fill)
                    boolean isInitialLive = (db.getChannelsCount() == 0);
                    // Each section is classified on its own: an empty table means an initial
                    // download, where rows are written in small early batches for a quick first
                    // screen, and a non-empty one means gap-fill, where only IDs missing from the
                    // database are inserted.
                    boolean isInitialVod = (db.getMoviesCount() == 0);
                    boolean isInitialSeries = (db.getSeriesCount() == 0);

                    // === Stage 1: Haal de drie categorieën parallel op ===
                    callback.onStatusUpdate(getResString(R.string.sync_status_fetching_categories));
                    notifyStatus(getResString(R.string.sync_status_fetching_categories));

                    // Three independent category downloads, one per content type, on a
                    // three-thread pool; each task counts the latch down in its finally so a
                    // failing download still releases the wait.
                    final CountDownLatch catLatch = new CountDownLatch(3);
                    ExecutorService catExecutor = Executors.newFixedThreadPool(3);

                    catExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Category URLs differ only in their action; an empty result,
                                // whether from a failure or a non-200 reply, leaves the stored
                                // categories of that type untouched.
                                String liveCatUrl = hostFinal + "/player_api.php?username=" + android.net.Uri.encode(portal.username)
                                        + "&password=" + android.net.Uri.encode(portal.password) + "&action=get_live_categories";
                                java.util.List<Category> liveCats = fetchCategoriesStream(liveCatUrl, "live");
                                if (!liveCats.isEmpty()) {
                                    db.syncCategoriesBatch(liveCats, "live");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                catLatch.countDown();
                            }
                        }
                    });

                    catExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String vodCatUrl = hostFinal + "/player_api.php?username=" + android.net.Uri.encode(portal.username)
                                        + "&password=" + android.net.Uri.encode(portal.password) + "&action=get_vod_categories";
                                java.util.List<Category> vodCats = fetchCategoriesStream(vodCatUrl, "vod");
                                if (!vodCats.isEmpty()) {
                                    db.syncCategoriesBatch(vodCats, "vod");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                catLatch.countDown();
                            }
                        }
                    });

                    catExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String seriesCatUrl = hostFinal + "/player_api.php?username=" + android.net.Uri.encode(portal.username)
                                        + "&password=" + android.net.Uri.encode(portal.password) + "&action=get_series_categories";
                                java.util.List<Category> seriesCats = fetchCategoriesStream(seriesCatUrl, "series");
                                if (!seriesCats.isEmpty()) {
                                    db.syncCategoriesBatch(seriesCats, "series");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                catLatch.countDown();
                            }
                        }
                    });

                    // Wacht op alle categorieen parallel (max 30 sec)
                    try {
                        // The wait is capped at 30 seconds; a slower download keeps running after
                        // the sync moves on, and shutdown only refuses new tasks, so its
                        // categories may be written later.
                        catLatch.await(30, java.util.concurrent.TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {}
                    catExecutor.shutdown();

                    // Cache ongeldig maken zodat de nieuwste categorieen gebruikt worden
                    if (eu.dorvato.app.DorvaToApp.getInstance() != null) {
                        // Invalidated straight after the category stage so screens opened during
                        // the content download read the new categories.
                        eu.dorvato.app.data.cache.CategoryCache.invalidate(eu.dorvato.app.DorvaToApp.getInstance());
                    }

                    // === Stage 2 + 3 + 4: Parallel Live + VOD + Series downloaden ===
                    // Bij een eerste download wordt geen set met bestaande ID's geladen.
                    final CountDownLatch syncLatch = new CountDownLatch(3);
                    // Second pool: one thread each for the live, VOD and series lists, all writing
                    // through the same DatabaseHelper at the same time.
                    ExecutorService syncExecutor = Executors.newFixedThreadPool(3);

                    // Counters shared with the workers: the total counters count every valid
                    // record the provider listed, including ones already stored, while the new
                    // counters count only rows queued for insert; Stage 5 reports the totals.
                    final java.util.concurrent.atomic.AtomicInteger totalLive = new java.util.concurrent.atomic.AtomicInteger(0);
                    final java.util.concurrent.atomic.AtomicInteger newLive = new java.util.concurrent.atomic.AtomicInteger(0);
                    final java.util.concurrent.atomic.AtomicInteger totalMovies = new java.util.concurrent.atomic.AtomicInteger(0);
                    final java.util.concurrent.atomic.AtomicInteger newMovies = new java.util.concurrent.atomic.AtomicInteger(0);
                    final java.util.concurrent.atomic.AtomicInteger totalSeries = new java.util.concurrent.atomic.AtomicInteger(0);
                    final java.util.concurrent.atomic.AtomicInteger newSeries = new java.util.concurrent.atomic.AtomicInteger(0);
                    
                    // Opmerking: threshold notification
                    final AtomicBoolean notifiedInitialThreshold = new AtomicBoolean(false);

                    // --- Stage 2 Thread: Live TV ---
                    syncExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Live worker. In gap-fill mode the set of stored channel IDs is
                            // loaded once and grows as new IDs are queued, so a stream_id repeated
                            // within the same response is inserted only once; in initial mode the
                            // set is null and every valid record is queued.
                            try {
                                // Bestaande ID's worden alleen bij gap-fill geladen
                                java.util.Set<Integer> existingLiveIds = isInitialLive ? null : db.getAllChannelIds();
                                
                                String msg = isInitialLive ? "Live TV zenders ophalen..." : "Zoeken naar ontbrekende Live TV zenders...";
                                callback.onStatusUpdate(msg);
                                notifyStatus(msg);
                                
                                String liveUrl = hostFinal + "/player_api.php?username=" + android.net.Uri.encode(portal.username)
                                        + "&password=" + android.net.Uri.encode(portal.password) + "&action=get_live_streams";
                                // Uses the 45-second read timeout from openConnection, which
                                // bounds how long a stalled list download can hold this worker.
                                HttpURLConnection liveConn = openConnection(liveUrl);
                                try {
                                int liveCode = liveConn.getResponseCode();

                                // Any status other than 200 skips parsing, so the worker reports a
                                // total of zero and Stage 5 falls back to the stored count in
                                // gap-fill mode.
                                if (liveCode == 200) {
                                    // A 128 KiB buffer feeds the streaming JsonReader, so the
                                    // channel list is parsed record by record and never held in
                                    // memory as one string.
                                    java.io.BufferedReader liveReader = new java.io.BufferedReader(
                                            new java.io.InputStreamReader(getInputStreamSafe(liveConn), "UTF-8"), 131072);
                                    android.util.JsonReader jsonReader = new android.util.JsonReader(liveReader);
                                    try {
                                    java.util.List<Channel> batch = new java.util.ArrayList<>();
                                    // Position of each accepted channel in the provider's order,
                                    // starting at 1; it also advances for records skipped as
                                    // already stored and is passed to the Channel constructor in
                                    // two places.
                                    int channelIdx = 0;

                                    jsonReader.beginArray();
                                    while (jsonReader.hasNext()) {
                                        // Per-record defaults, reset for every object, so a field
                                        // missing from one channel never inherits the previous
                                        // channel's value.
                                        String epgChannelId = "";
                                        String name = "";
                                        String logoUrl = "";
                                        String categoryId = "";
                                        int streamId = 0;
                                        int tvArchive = 0;
                                        int tvArchiveDuration = 0;

                                        jsonReader.beginObject();
                                        while (jsonReader.hasNext()) {
                                            // A failure while reading one field is caught per key
                                            // and the value skipped, so one malformed field does
                                            // not abort the whole channel list.
                                            String key = jsonReader.nextName();
                                            try {
                                                if ("stream_id".equals(key)) {
                                                    streamId = nextIntSafe(jsonReader);
                                                } else if ("name".equals(key)) {
                                                    // Names pass through Channel.cleanName before the
                                                    // empty-name test below, so if cleaning returns an
                                                    // empty string the record is dropped.
                                                    name = Channel.cleanName(nextStringSafe(jsonReader));
                                                } else if ("stream_icon".equals(key)) {
                                                    // Icon values of null, none or false are ignored,
                                                    // and relative paths are made absolute against the
                                                    // host, so "/images/a.png" and "images/a.png" both
                                                    // become host + "/images/a.png".
                                                    String rawIcon = nextStringSafe(jsonReader);
                                                    if (rawIcon != null && !rawIcon.trim().isEmpty()) {
                                                        rawIcon = rawIcon.trim();
                                                        if (!"null".equalsIgnoreCase(rawIcon) && !"none".equalsIgnoreCase(rawIcon) && !"false".equalsIgnoreCase(rawIcon)) {
                                                            if (!rawIcon.startsWith("http://") && !rawIcon.startsWith("https://")) {
                                                                if (rawIcon.startsWith("/")) {
                                                                    logoUrl = hostFinal + rawIcon;
                                                                } else {
                                                                    logoUrl = hostFinal + "/" + rawIcon;
                                                                }
                                                            } else {
                                                                logoUrl = rawIcon;
                                                            }
                                                        }
                                                    }
                                                } else if ("category_id".equals(key)) {
                                                    categoryId = nextStringSafe(jsonReader);
                                                } else if ("epg_channel_id".equals(key)) {
                                                    epgChannelId = nextStringSafe(jsonReader);
                                                } else if ("tv_archive".equals(key)) {
                                                    tvArchive = nextIntSafe(jsonReader);
                                                } else if ("tv_archive_duration".equals(key)) {
                                                    tvArchiveDuration = nextIntSafe(jsonReader);
                                                } else {
                                                    jsonReader.skipValue();
                                                }
                                            } catch (Exception e) {
                                                try { jsonReader.skipValue(); } catch (Exception ignored) {}
                                            }
                                        }
                                        jsonReader.endObject();

                                        // Records without a positive stream_id or without a name
                                        // are dropped and not counted.
                                        if (streamId > 0 && !name.isEmpty()) {
                                            channelIdx++;
                                            int currentTotal = totalLive.incrementAndGet();
                                            
                                            // Opmerking: gap-fill
                                            if (existingLiveIds == null || !existingLiveIds.contains(streamId)) {
                                                // The extension follows the stream format setting
                                                // read at sync time: .m3u8 when the helper returns
                                                // m3u8, .ts otherwise.
                                                String ext = "m3u8".equals(eu.dorvato.app.data.util.StreamFormatHelper.getStreamFormat(eu.dorvato.app.DorvaToApp.getInstance())) ? ".m3u8" : ".ts";
                                                // The playable URL is
                                                // host/live/username/password/streamId plus the
                                                // extension, with the credentials placed in the path
                                                // as stored on the portal.
                                                String url = hostFinal + "/live/" + portal.username
                                                        + "/" + portal.password + "/" + streamId + ext;
                                                batch.add(new Channel(streamId, channelIdx, name, logoUrl, url, categoryId,
                                                        epgChannelId, false, channelIdx, false, tvArchive, tvArchiveDuration));
                                                newLive.incrementAndGet();
                                                if (existingLiveIds != null) {
                                                    existingLiveIds.add(streamId);
                                                }
                                            }
                                            
                                            // Initial mode writes the first 100 new channels at
                                            // once and signals live completion through
                                            // onLiveSyncFinished, so the UI can leave its loading
                                            // state; after that it writes every 2000 channels with
                                            // a progress update.
                                            if (isInitialLive) {
                                                // Snelle UI-overgang: insert as soon as 100 channels are collected
                                                if (!notifiedInitialThreshold.get() && batch.size() >= 100) {
                                                    db.insertChannelsBatch(batch);
                                                    batch.clear();
                                                    notifiedInitialThreshold.set(true);
                                                    // A total of 0 marks the count as still running; the
                                                    // final call after parsing passes the same number
                                                    // twice.
                                                    callback.onLiveProgress(currentTotal, 0);
                                                    notifyLiveProgress(currentTotal, 0);
                                                    callback.onLiveSyncFinished(currentTotal); // Fire 1st-phase completion
                                                    notifyLiveComplete(currentTotal);
                                                    notifyStatus("Live TV klaar! Resterende bibliotheek wordt geladen...");
                                                } else if (batch.size() >= 2000) {
                                                    db.insertChannelsBatch(batch);
                                                    batch.clear();
                                                    callback.onLiveProgress(currentTotal, 0);
                                                    notifyLiveProgress(currentTotal, 0);
                                                    notifyStatus(getResString(R.string.sync_status_live_channels, currentTotal));
                                                }
                                            } else {
                                                // Gap-fill writes every 500 new rows but reports
                                                // progress by position in the provider list, every
                                                // 2500 records, with the number of additions so far;
                                                // at record 5000 with 12 additions the status shows
                                                // 5000 and 12.
                                                if (batch.size() >= 500) {
                                                    db.insertChannelsBatch(batch);
                                                    batch.clear();
                                                }
                                                if (currentTotal % 2500 == 0) {
                                                    int nNew = newLive.get();
                                                    callback.onLiveProgress(currentTotal, 0);
                                                    notifyLiveProgress(currentTotal, 0);
                                                    notifyStatus("Live TV controleren: " + currentTotal + " (" + nNew + " nieuw)...");
                                                }
                                            }
                                        }
                                    }

                                    // Writes whatever remains below the flush size before the
                                    // array is closed.
                                    if (!batch.isEmpty()) {
                                        db.insertChannelsBatch(batch);
                                        batch.clear();
                                    }
                                    jsonReader.endArray();
                                    } finally {
                                        // Closing the JsonReader also closes the buffered reader
                                        // and the response stream beneath it.
                                        jsonReader.close();
                                    }
                                }
                                } finally {
                                    liveConn.disconnect();
                                }

                                // Also runs after a non-200 reply, so listeners get a final live
                                // count, which may be 0.
                                int finalLive = totalLive.get();
                                callback.onLiveProgress(finalLive, finalLive);
                                notifyLiveProgress(finalLive, finalLive);
                                // Notify complete if we didn't trigger it mid-way for initial sync
                                if (!notifiedInitialThreshold.get()) {
                                    callback.onLiveSyncFinished(finalLive);
                                }
                                // notifyLiveComplete fires here even if it already fired at the
                                // 100-channel threshold, so listeners can receive it twice during
                                // an initial sync, whereas the callback's onLiveSyncFinished is
                                // guarded to fire at most once.
                                notifyLiveComplete(finalLive);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Counted down in finally so an exception in this worker cannot
                                // leave the main sync thread waiting on the latch.
                                syncLatch.countDown();
                            }
                        }
                    });

                    // --- Stage 3 Thread: VOD (Films) ---
                    syncExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // VOD worker; it follows the live worker's structure with its own ID
                            // set, batch and counters, but without the one-shot threshold flag.
                            try {
                                // Bestaande ID's worden alleen bij gap-fill geladen
                                java.util.Set<Integer> existingVodIds = isInitialVod ? null : db.getAllMovieIds();

                                String msg = isInitialVod ? "Films ophalen..." : "Zoeken naar ontbrekende films...";
                                callback.onStatusUpdate(msg);
                                notifyStatus(msg);
                                
                                String vodUrl = hostFinal + "/player_api.php?username=" + android.net.Uri.encode(portal.username)
                                        + "&password=" + android.net.Uri.encode(portal.password) + "&action=get_vod_streams";
                                HttpURLConnection vodConn = openConnection(vodUrl);
                                try {
                                int vodCode = vodConn.getResponseCode();

                                if (vodCode == 200) {
                                    java.io.BufferedReader vodReader = new java.io.BufferedReader(
                                            new java.io.InputStreamReader(getInputStreamSafe(vodConn), "UTF-8"), 131072);
                                    android.util.JsonReader vodJsonReader = new android.util.JsonReader(vodReader);
                                    try {
                                    java.util.List<Movie> vodBatch = new java.util.ArrayList<>();
                                    int vodIdx = 0;

                                    vodJsonReader.beginArray();
                                    while (vodJsonReader.hasNext()) {
                                        int streamId = 0;
                                        String name = "";
                                        String coverUrl = "";

                                        String categoryId = "";
                                        // The URL suffix defaults to mp4 when a record carries no
                                        // container_extension key.
                                        String containerExtension = "mp4";
                                        String ratingStr = "";
                                        String releaseDate = "";

                                        vodJsonReader.beginObject();
                                        while (vodJsonReader.hasNext()) {
                                            String key = vodJsonReader.nextName();
                                            try {
                                                if ("stream_id".equals(key)) {
                                                    streamId = nextIntSafe(vodJsonReader);
                                                } else if ("name".equals(key)) {
                                                    // Movie names are stored as received, without the
                                                    // cleanName step used for channels.
                                                    name = nextStringSafe(vodJsonReader);
                                                } else if ("stream_icon".equals(key) || "movie_image".equals(key)
                                                        || "cover_big".equals(key) || "cover".equals(key)
                                                        || "poster".equals(key)) {
                                                    // Any of five image keys may supply the cover. The
                                                    // first non-empty one fills coverUrl and a later
                                                    // stream_icon or cover_big replaces it, so with
                                                    // movie_image followed by stream_icon the
                                                    // stream_icon wins, while with stream_icon followed
                                                    // by poster the stream_icon stays.
                                                    String rawCover = nextStringSafe(vodJsonReader);
                                                    if (rawCover != null && !rawCover.trim().isEmpty()) {
                                                        rawCover = rawCover.trim();
                                                        if (!"null".equalsIgnoreCase(rawCover) && !"none".equalsIgnoreCase(rawCover) && !"false".equalsIgnoreCase(rawCover)) {
                                                            if (!rawCover.startsWith("http://") && !rawCover.startsWith("https://")) {
                                                                if (rawCover.startsWith("/")) {
                                                                    rawCover = hostFinal + rawCover;
                                                                } else {
                                                                    rawCover = hostFinal + "/" + rawCover;
                                                                }
                                                            }
                                                            // Een bestaande cover wordt alleen door stream_icon of cover_big vervangen
                                                            if (coverUrl.isEmpty() || "stream_icon".equals(key) || "cover_big".equals(key)) {
                                                                coverUrl = rawCover;
                                                            }
                                                        }
                                                    }
                                                } else if ("category_id".equals(key)) {
                                                    categoryId = nextStringSafe(vodJsonReader);
                                                } else if ("container_extension".equals(key)) {
                                                    containerExtension = nextStringSafe(vodJsonReader);
                                                } else if ("rating".equals(key) || "rating_imdb".equals(key) || "imdb_rating".equals(key)) {
                                                    String r = nextStringSafe(vodJsonReader);
                                                    // Zero and placeholder ratings are ignored so a real
                                                    // value from another key or from the title can still
                                                    // be used; a later valid rating key overwrites an
                                                    // earlier one.
                                                    if (r != null && !r.trim().isEmpty() && !"0".equals(r.trim()) && !"0.0".equals(r.trim()) && !"null".equalsIgnoreCase(r.trim()) && !"none".equalsIgnoreCase(r.trim())) {
                                                        ratingStr = r.trim();
                                                    }
                                                } else if ("rating_5based".equals(key)) {
                                                    // A five-point rating is doubled to the ten-point
                                                    // scale only when no ten-point rating has been seen
                                                    // yet in this record, so 4.25 becomes "8.5" and
                                                    // "3,8" becomes "7.6"; Locale.US keeps a dot as
                                                    // decimal separator on comma-locale devices. A
                                                    // rating key that appears later still overwrites the
                                                    // converted value.
                                                    String r5b = nextStringSafe(vodJsonReader);
                                                    if (r5b != null && !r5b.trim().isEmpty() && !"0".equals(r5b.trim()) && !"0.0".equals(r5b.trim())) {
                                                        try {
                                                            float fr = Float.parseFloat(r5b.trim().replace(',', '.'));
                                                            if (fr > 0.0f && (ratingStr.isEmpty() || "0".equals(ratingStr) || "0.0".equals(ratingStr))) {
                                                                ratingStr = String.format(Locale.US, "%.1f", fr * 2.0f);
                                                            }
                                                        } catch (Exception ignored) {}
                                                    }
                                                } else if ("year".equals(key)) {
                                                    // The year field is stored as the release date text,
                                                    // exactly as sent.
                                                    releaseDate = nextStringSafe(vodJsonReader);
                                                } else {
                                                    vodJsonReader.skipValue();
                                                }
                                            } catch (Exception e) {
                                                try { vodJsonReader.skipValue(); } catch (Exception ignored2) {}
                                            }
                                        }
                                        vodJsonReader.endObject();

                                        // Same acceptance rule as for channels: a positive
                                        // stream_id and a non-empty name.
                                        if (streamId > 0 && !name.isEmpty()) {
                                            vodIdx++;
                                            int currentTotal = totalMovies.incrementAndGet();
                                            
                                            // Opmerking: gap-fill filter
                                            if (existingVodIds == null || !existingVodIds.contains(streamId)) {
                                                // Rating uit de titel halen als de provider er geen geeft
                                                String finalRating = ratingStr;
                                                // The title is searched only when the provider gave
                                                // no usable rating, so a provider value of 7.1 wins
                                                // over "[8.0]" in the name.
                                                if (finalRating.isEmpty() || "0".equals(finalRating) || "0.0".equals(finalRating)) {
                                                    finalRating = extractRatingFromTitle(name);
                                                }
                                                
                                                // Movie URLs follow
                                                // host/movie/username/password/streamId.extension.
                                                String streamDownloadUrl = hostFinal + "/movie/" + portal.username + "/"
                                                        + portal.password + "/" + streamId + "." + containerExtension;
                                                Movie movie = new Movie(streamId, name, coverUrl, streamDownloadUrl,
                                                        categoryId, containerExtension, finalRating, releaseDate, vodIdx, false);
                                                vodBatch.add(movie);
                                                newMovies.incrementAndGet();
                                                if (existingVodIds != null) {
                                                    existingVodIds.add(streamId);
                                                }
                                            }
                                            
                                            // Because the batch is emptied each time it reaches
                                            // exactly 100, an initial VOD sync writes and reports
                                            // in chunks of 100 throughout, giving listeners a
                                            // steady series of onVodBatch calls with the running
                                            // total.
                                            if (isInitialVod) {
                                                // Snelle UI-overgang: insert as soon as 100 items are collected
                                                if (vodBatch.size() == 100) {
                                                    db.insertMoviesBatch(vodBatch);
                                                    vodBatch.clear();
                                                    callback.onVodProgress(currentTotal, 0);
                                                    notifyVodProgress(currentTotal, 0);
                                                    notifyVodBatch(currentTotal);
                                                    notifyStatus(getResString(R.string.sync_status_movies, currentTotal));
                                                } else if (vodBatch.size() >= 2000) {
                                                    db.insertMoviesBatch(vodBatch);
                                                    vodBatch.clear();
                                                    callback.onVodProgress(currentTotal, 0);
                                                    notifyVodProgress(currentTotal, 0);
                                                    notifyVodBatch(currentTotal);
                                                    notifyStatus(getResString(R.string.sync_status_movies, currentTotal));
                                                }
                                            } else {
                                                // In gap-fill mode onVodBatch receives the database
                                                // row count after the insert, not the position in
                                                // the provider list.
                                                if (vodBatch.size() >= 500) {
                                                    db.insertMoviesBatch(vodBatch);
                                                    vodBatch.clear();
                                                    notifyVodBatch(db.getMoviesCount());
                                                }
                                                // Progress is reported every 5000 listed movies,
                                                // twice the live interval, with the count of
                                                // additions so far.
                                                if (currentTotal % 5000 == 0) {
                                                    int nNew = newMovies.get();
                                                    callback.onVodProgress(currentTotal, 0);
                                                    notifyVodProgress(currentTotal, 0);
                                                    notifyStatus("Films controleren: " + currentTotal + " (" + nNew + " nieuw)...");
                                                }
                                            }
                                        }
                                    }

                                    // Writes the remainder and reports the new stored count.
                                    if (!vodBatch.isEmpty()) {
                                        db.insertMoviesBatch(vodBatch);
                                        vodBatch.clear();
                                        notifyVodBatch(db.getMoviesCount());
                                    }
                                    vodJsonReader.endArray();
                                    } finally {
                                        vodJsonReader.close();
                                    }
                                }
                                } finally {
                                    vodConn.disconnect();
                                }

                                int finalVod = totalMovies.get();
                                callback.onVodProgress(finalVod, finalVod);
                                notifyVodProgress(finalVod, finalVod);
                                // This last onVodBatch carries the provider total, unlike the
                                // gap-fill flushes above that pass the stored count, so the final
                                // value listeners see is the number of movies the provider listed.
                                notifyVodBatch(finalVod);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                syncLatch.countDown();
                            }
                        }
                    });

                    // --- Stage 4 Thread: Series (TV Series) ---
                    syncExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Series worker; it mirrors the VOD worker but keys records on
                            // series_id, also keeps a plot, and builds no playback URL.
                            try {
                                // Bestaande ID's worden alleen bij gap-fill geladen
                                java.util.Set<Integer> existingSeriesIds = isInitialSeries ? null : db.getAllSeriesIds();

                                String msg = isInitialSeries ? "Series ophalen..." : "Zoeken naar ontbrekende series...";
                                callback.onStatusUpdate(msg);
                                notifyStatus(msg);
                                
                                String seriesUrl = hostFinal + "/player_api.php?username=" + android.net.Uri.encode(portal.username)
                                        + "&password=" + android.net.Uri.encode(portal.password) + "&action=get_series";
                                HttpURLConnection seriesConn = openConnection(seriesUrl);
                                try {
                                int seriesCode = seriesConn.getResponseCode();

                                if (seriesCode == 200) {
                                    java.io.BufferedReader seriesReader = new java.io.BufferedReader(
                                            new java.io.InputStreamReader(getInputStreamSafe(seriesConn), "UTF-8"), 131072);
                                    android.util.JsonReader seriesJsonReader = new android.util.JsonReader(seriesReader);
                                    try {
                                    java.util.List<Series> seriesBatch = new java.util.ArrayList<>();
                                    int seriesIdx = 0;

                                    seriesJsonReader.beginArray();
                                    while (seriesJsonReader.hasNext()) {
                                        int seriesId = 0;
                                        String name = "";
                                        String cover = "";
                                        String categoryId = "";
                                        String plot = "";

                                        String ratingStr = "";

                                        // Per-record parse with the same per-key error handling as
                                        // the live and VOD workers.
                                        seriesJsonReader.beginObject();
                                        while (seriesJsonReader.hasNext()) {
                                            String key = seriesJsonReader.nextName();
                                            try {
                                                if ("series_id".equals(key)) {
                                                    seriesId = nextIntSafe(seriesJsonReader);
                                                } else if ("name".equals(key)) {
                                                    name = nextStringSafe(seriesJsonReader);
                                                } else if ("cover".equals(key) || "cover_big".equals(key)
                                                        || "series_icon".equals(key) || "stream_icon".equals(key)
                                                        || "poster".equals(key)) {
                                                    // Cover precedence differs from VOD: cover and
                                                    // cover_big replace an earlier value, while
                                                    // series_icon, stream_icon and poster only fill an
                                                    // empty one.
                                                    String rawCover = nextStringSafe(seriesJsonReader);
                                                    if (rawCover != null && !rawCover.trim().isEmpty()) {
                                                        rawCover = rawCover.trim();
                                                        if (!"null".equalsIgnoreCase(rawCover) && !"none".equalsIgnoreCase(rawCover) && !"false".equalsIgnoreCase(rawCover)) {
                                                            if (!rawCover.startsWith("http://") && !rawCover.startsWith("https://")) {
                                                                if (rawCover.startsWith("/")) {
                                                                    rawCover = hostFinal + rawCover;
                                                                } else {
                                                                    rawCover = hostFinal + "/" + rawCover;
                                                                }
                                                            }
                                                            // Een bestaande cover wordt alleen door cover of cover_big vervangen
                                                            if (cover.isEmpty() || "cover".equals(key) || "cover_big".equals(key)) {
                                                                cover = rawCover;
                                                            }
                                                        }
                                                    }
                                                } else if ("category_id".equals(key)) {
                                                    categoryId = nextStringSafe(seriesJsonReader);
                                                } else if ("rating".equals(key) || "rating_imdb".equals(key) || "imdb_rating".equals(key)) {
                                                    String r = nextStringSafe(seriesJsonReader);
                                                    // Same placeholder filter as for movies: 0, 0.0,
                                                    // null and none are ignored.
                                                    if (r != null && !r.trim().isEmpty() && !"0".equals(r.trim()) && !"0.0".equals(r.trim()) && !"null".equalsIgnoreCase(r.trim()) && !"none".equalsIgnoreCase(r.trim())) {
                                                        ratingStr = r.trim();
                                                    }
                                                } else if ("rating_5based".equals(key)) {
                                                    // Same five-point conversion as for movies, e.g. 3.5
                                                    // becomes "7.0", applied only when no ten-point
                                                    // rating was seen earlier in the record.
                                                    String r5b = nextStringSafe(seriesJsonReader);
                                                    if (r5b != null && !r5b.trim().isEmpty() && !"0".equals(r5b.trim()) && !"0.0".equals(r5b.trim())) {
                                                        try {
                                                            float fr = Float.parseFloat(r5b.trim().replace(',', '.'));
                                                            if (fr > 0.0f && (ratingStr.isEmpty() || "0".equals(ratingStr) || "0.0".equals(ratingStr))) {
                                                                ratingStr = String.format(Locale.US, "%.1f", fr * 2.0f);
                                                            }
                                                        } catch (Exception ignored) {}
                                                    }
                                                } else if ("plot".equals(key)) {
                                                    plot = nextStringSafe(seriesJsonReader);
                                                } else {
                                                    seriesJsonReader.skipValue();
                                                }
                                            } catch (Exception e) {
                                                try { seriesJsonReader.skipValue(); } catch (Exception ignored2) {}
                                            }
                                        }
                                        seriesJsonReader.endObject();

                                        // Same acceptance rule as the other workers: a positive ID
                                        // and a non-empty name.
                                        if (seriesId > 0 && !name.isEmpty()) {
                                            seriesIdx++;
                                            int currentTotal = totalSeries.incrementAndGet();
                                            
                                            // Opmerking: gap-fill filter
                                            if (existingSeriesIds == null || !existingSeriesIds.contains(seriesId)) {
                                                // Rating uit de titel halen als de provider er geen geeft
                                                String finalRating = ratingStr;
                                                // The title is searched only when no usable rating
                                                // arrived from the provider.
                                                if (finalRating.isEmpty() || "0".equals(finalRating) || "0.0".equals(finalRating)) {
                                                    finalRating = extractRatingFromTitle(name);
                                                }
                                                
                                                // seriesIdx is the 1-based position in the provider
                                                // list, and it also counts series already stored.
                                                Series s = new Series(seriesId, name, cover, categoryId, finalRating,
                                                        plot, seriesIdx, false);
                                                seriesBatch.add(s);
                                                newSeries.incrementAndGet();
                                                if (existingSeriesIds != null) {
                                                    existingSeriesIds.add(seriesId);
                                                }
                                            }
                                            
                                            // Same chunking as the initial VOD path: the batch is
                                            // written and reported each time it reaches 100.
                                            if (isInitialSeries) {
                                                // Snelle UI-overgang: insert as soon as 100 items are collected
                                                if (seriesBatch.size() == 100) {
                                                    db.insertSeriesBatch(seriesBatch);
                                                    seriesBatch.clear();
                                                    callback.onSeriesProgress(currentTotal, 0);
                                                    notifySeriesProgress(currentTotal, 0);
                                                    notifySeriesBatch(currentTotal);
                                                    notifyStatus(getResString(R.string.sync_status_series, currentTotal));
                                                } else if (seriesBatch.size() >= 2000) {
                                                    db.insertSeriesBatch(seriesBatch);
                                                    seriesBatch.clear();
                                                    callback.onSeriesProgress(currentTotal, 0);
                                                    notifySeriesProgress(currentTotal, 0);
                                                    notifySeriesBatch(currentTotal);
                                                    notifyStatus(getResString(R.string.sync_status_series, currentTotal));
                                                }
                                            } else {
                                                if (seriesBatch.size() >= 500) {
                                                    db.insertSeriesBatch(seriesBatch);
                                                    seriesBatch.clear();
                                                    // In gap-fill mode listeners receive the stored row
                                                    // count after each insert.
                                                    notifySeriesBatch(db.getSeriesCount());
                                                }
                                                if (currentTotal % 5000 == 0) {
                                                    int nNew = newSeries.get();
                                                    callback.onSeriesProgress(currentTotal, 0);
                                                    notifySeriesProgress(currentTotal, 0);
                                                    notifyStatus("Series controleren: " + currentTotal + " (" + nNew + " nieuw)...");
                                                }
                                            }
                                        }
                                    }

                                    if (!seriesBatch.isEmpty()) {
                                        db.insertSeriesBatch(seriesBatch);
                                        seriesBatch.clear();
                                        notifySeriesBatch(db.getSeriesCount());
                                    }
                                    seriesJsonReader.endArray();
                                    } finally {
                                        seriesJsonReader.close();
                                    }
                                }
                                } finally {
                                    seriesConn.disconnect();
                                }

                                int finalSeries = totalSeries.get();
                                callback.onSeriesProgress(finalSeries, finalSeries);
                                notifySeriesProgress(finalSeries, finalSeries);
                                // The final onSeriesBatch carries the provider total rather than
                                // the stored count.
                                notifySeriesBatch(finalSeries);
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                syncLatch.countDown();
                            }
                        }
                    });

                    // Wacht op alle threads
                    try {
                        // The workers do not stop on an interrupt, so the sync waits until each has
                        // inserted its last batch; a stalled download ends by its read timeout.
                        syncLatch.await();
                    } catch (InterruptedException ignored) {}
                    // By this point every worker has counted down unless the wait was interrupted;
                    // the pool's threads are released either way.
                    syncExecutor.shutdownNow();

                    // === Stage 4b: Update category counts voor accuraat sorteren ===
                    try {
                        // A failure while recounting categories is ignored and does not fail the
                        // sync.
                        db.updateCategoryCounts("live");
                        db.updateCategoryCounts("vod");
                        db.updateCategoryCounts("series");
                    } catch (Exception ignored) {}

                    // Na de sync de CategoryCache opnieuw laden
                    try {
                        // After reloading the cache, the action "eu.dorvato.categories.reloaded" is
                        // broadcast locally so that registered receivers can refresh.
                        if (eu.dorvato.app.DorvaToApp.getInstance() != null) {
                            // Invalidate and then preload, so the cache is rebuilt from the
                            // database at once rather than on next use.
                            eu.dorvato.app.data.cache.CategoryCache.invalidate(eu.dorvato.app.DorvaToApp.getInstance());
                            eu.dorvato.app.data.cache.CategoryCache.preloadAll(eu.dorvato.app.DorvaToApp.getInstance());
                            // Broadcast changed data if UI is listening
                            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(eu.dorvato.app.DorvaToApp.getInstance())
                                    .sendBroadcast(new android.content.Intent("eu.dorvato.categories.reloaded"));
                        }
                    } catch (Exception ignored) {}

                    // === Stage 5: Final verificatie and gegevens declareren ===
                    int finalLiveCount;
                    int finalVodCount;
                    int finalSeriesCount;
                    try {
                        // Each count prefers the number the provider listed in this run; when it
                        // is 0, an initial sync reports 0 and a gap-fill sync reports the stored
                        // count, so a live download that got an HTTP 500 reply during gap-fill
                        // reports db.getLiveCount() instead of an empty library.
                        finalLiveCount = totalLive.get() > 0 ? totalLive.get() : (isInitialLive ? 0 : db.getLiveCount());
                        finalVodCount = totalMovies.get() > 0 ? totalMovies.get() : (isInitialVod ? 0 : db.getMoviesCount());
                        finalSeriesCount = totalSeries.get() > 0 ? totalSeries.get() : (isInitialSeries ? 0 : db.getSeriesCount());
                    } catch (Exception cntEx) {
                        // A failure while counting ends the sync here; the outer finally still
                        // clears the running flag.
                        notifySyncError(cntEx.getMessage() != null ? cntEx.getMessage() : "Onbekende fout");
                        callback.onError(cntEx.getMessage());
                        return;
                    }

                    // Sla de aantallen op in de database
                    try {
                        // Storing the counts is best effort; failures are ignored.
                        db.updateBatchCounts(finalLiveCount, finalVodCount, finalSeriesCount);
                    } catch (Exception ignored) {}

                    // Sla sync-tijd en aantallen op in de voorkeuren
                    try {
                        // The preferences are written with apply, so the write happens
                        // asynchronously and does not block this thread.
                        Context ctx = eu.dorvato.app.DorvaToApp.getInstance();
                        if (ctx != null) {
                            // "dorvato_prefs" keeps the last sync time in milliseconds and the
                            // three counts reported in this run.
                            android.content.SharedPreferences prefs = ctx.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
                            prefs.edit()
                                 .putLong("last_sync_timestamp", System.currentTimeMillis())
                                 .putInt("last_sync_live_count", finalLiveCount)
                                 .putInt("last_sync_vod_count", finalVodCount)
                                 .putInt("last_sync_series_count", finalSeriesCount)
                                 .apply();
                        }
                    } catch (Exception ignored) {}

                    // === Stage 6: EPG auto-discovery in background ===
                    try {
                        // discoverAndSyncEpg only starts its own thread and returns, so completion
                        // is reported below while the XMLTV download may still run, and
                        // onEpgComplete arrives separately. If an EPG discovery is already
                        // running, the call returns at once and no new download starts.
                        discoverAndSyncEpg(hostFinal, portal, db, callback);

                        // Sync is klaar
                        notifySyncComplete(finalLiveCount, finalVodCount, finalSeriesCount);
                        // Listeners are told first, and notifySyncComplete has already cleared the
                        // flag by the time the per-call callback runs.
                        callback.onComplete(finalLiveCount, finalVodCount, finalSeriesCount);
                    } catch (Exception epgEx) {
                        notifySyncError(epgEx.getMessage() != null ? epgEx.getMessage() : "Onbekende fout");
                        callback.onError(epgEx.getMessage());
                    }

                } catch (Exception e) {
                    // Any unexpected exception in the stages above lands here and is reported to
                    // both the listeners and the callback.
                    notifySyncError(e.getMessage() != null ? e.getMessage() : "Onbekende fout");
                    callback.onError(e.getMessage());
                } finally {
                    // Runs on every exit, including the early return for a missing host, so
                    // isSyncing turns false even when no completion or error was notified.
                    sIsSyncing = false;
                    sSyncStartTime = 0L;
                }
            }
        }).start();
    }

    /**
     * Auto-detect EPG URL voor Xtream provider and sync.
     * Standaard methode: http://host:port/xmltv.php?username=X&password=Y
     */
    public static void discoverAndSyncEpg(
            final String host,
            final PortalConfig portal,
            final DatabaseHelper db,
            final SyncProgressCallback callback
    ) {
        // Voorkom dat meerdere EPG-syncs tegelijk lopen
        if (!isEpgDiscoveryRunning.compareAndSet(false, true)) {
            // compareAndSet makes the check and the claim one atomic step, so two callers cannot
            // both start an EPG download; the second returns silently. Every exit of the thread
            // below clears the flag again.
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on its own thread so the sync worker that calls this method is not held
                    // up by the XMLTV download.
                    android.content.Context ctx = eu.dorvato.app.DorvaToApp.getInstance();
                    // TTL-controle: EPG alleen opnieuw ophalen als data ontbreekt of verlopen is.
                    String portalKey = (portal != null && portal.id != null) ? portal.id : "default";
                    // One timestamp is used both for the active-EPG query and as the recorded sync
                    // time below.
                    long nowMs = System.currentTimeMillis();
                    boolean hasCurrentEpg = (db != null && db.hasActiveEpg(nowMs));
                    
                    // When the TTL manager reports the guide as fresh, the download is skipped and
                    // the guard released. With no app instance the TTL check is skipped entirely;
                    // the source is then registered but the else branch below releases the guard
                    // without downloading.
                    if (ctx != null && !eu.dorvato.app.data.util.SyncTtlManager.shouldSyncEpg(ctx, portalKey, hasCurrentEpg, false)) {
                        android.util.Log.i("XtreamClient", "EPG is actueel binnen TTL (" + eu.dorvato.app.data.util.SyncTtlManager.getEpgTtlHours(ctx) + "u), XMLTV download overgeslagen.");
                        isEpgDiscoveryRunning.set(false);
                        return;
                    }

                    // Bouw centrale XMLTV-URL (Xtream-indeling)
                    String hostClean = host != null ? host.trim() : "";
                    // Only a trailing slash is trimmed and no scheme is added here, unlike the
                    // other entry points, so the host passed in must already carry one; syncFull
                    // passes its normalised host.
                    if (hostClean.endsWith("/")) {
                        hostClean = hostClean.substring(0, hostClean.length() - 1);
                    }
                    
                    // The XMLTV URL carries the same URI-encoded credentials as the API calls.
                    String xmltvUrl = hostClean + "/xmltv.php?username=" + android.net.Uri.encode(portal.username) +
                                     "&password=" + android.net.Uri.encode(portal.password);

                    // 1. Registreer de XMLTV-URL als EPG-bron
                    db.addEpgSource("Provider XMLTV Gids", xmltvUrl);
                    if (callback != null) {
                        callback.onStatusUpdate("EPG gids gekoppeld via xmltv.php...");
                    }
                    // Listeners get a shorter status text than the per-call callback.
                    notifyStatus("EPG gids koppelen...");

                    // 2. Bewaar ook als secundaire EPG-URL
                    if (ctx != null) {
                        // Sla de sync-tijd direct op
                        eu.dorvato.app.data.util.SyncTtlManager.setLastEpgSync(ctx, portalKey, nowMs);
                        
                        // The last EPG sync time was recorded just above, before the download
                        // starts, so a failed download still counts toward the TTL; the URL is
                        // also saved as secondary_epg_url.
                        android.content.SharedPreferences prefs = ctx.getSharedPreferences("dorvato_prefs", android.content.Context.MODE_PRIVATE);
                        prefs.edit()
                                .putString("secondary_epg_url", xmltvUrl)
                                .apply();
                        
                        // 3. Start een eenmalige achtergrond-EPG-sync
                        try {
                            // A failure to schedule the one-time manager sync is ignored so the
                            // direct XMLTV parse below still runs.
                            eu.dorvato.app.data.epg.IptvEpgManager.getInstance(ctx).triggerOneTimeSync();
                        } catch (Exception ignored) {}
                        
                        // 4. Start de XMLTV-synchronisatie
                        eu.dorvato.app.data.parser.XmltvParser.syncXmltv(ctx, xmltvUrl, new eu.dorvato.app.data.parser.XmltvParser.SyncCallback() {
                            @Override
                            public void onProgress(String message, int totalEntries) {
                                // Progress only updates the status text; the discovery guard stays
                                // set until success or error.
                                notifyStatus(getResString(R.string.sync_status_epg, totalEntries));
                            }

                            @Override
                            public void onSuccess(int totalEntries) {
                                // Success and error are the two places the guard is released once
                                // a download has started, so if the parser never calls back,
                                // further discoveries stay blocked until resetSyncState.
                                isEpgDiscoveryRunning.set(false);
                                notifyStatus("EPG geladen: " + totalEntries + " programma's");
                                notifyEpgComplete(totalEntries);
                            }

                            @Override
                            public void onError(String error) {
                                // Errors are reported as a status text only; no error event
                                // reaches listeners, and the main sync has normally completed by
                                // then.
                                isEpgDiscoveryRunning.set(false);
                                notifyStatus("EPG sync afgerond: " + error);
                            }
                        });
                    } else {
                        isEpgDiscoveryRunning.set(false);
                    }

                } catch (Exception e) {
                    // Any exception before the parser takes over releases the guard here.
                    e.printStackTrace();
                    isEpgDiscoveryRunning.set(false);
                }
            }
        }).start();
    }

    /**
     * Haal huidig EPG-programma op voor een live channel.
     */
    public static void fetchShortEpg(
            final String host, final String username, final String password,
            final int streamId, final int serverTimeShiftHours,
            final EpgCallback callback
    ) {
        // Each call starts a new thread and answers on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String h = host;
                    if (!h.startsWith("http://") && !h.startsWith("https://")) h = "http://" + h;
                    if (h.endsWith("/")) h = h.substring(0, h.length() - 1);

                    // Asks for up to 10 listings for the stream; only the epg_listings array of
                    // the reply is read, and an absent or empty array counts as no EPG.
                    String url = h + "/player_api.php?username=" + android.net.Uri.encode(username)
                            + "&password=" + android.net.Uri.encode(password) + "&action=get_short_epg"
                            + "&stream_id=" + streamId + "&limit=10";
                    String response = httpGet(url);
                    // A reply that is not a JSON object, such as an empty body, makes the
                    // constructor throw and ends in onNoEpg.
                    org.json.JSONObject resp = new org.json.JSONObject(response);
                    org.json.JSONArray listings = resp.optJSONArray("epg_listings");

                    if (listings != null && listings.length() > 0) {
                        long now = System.currentTimeMillis();
                        // Whole-hour offset added to every parsed time: a shift of 2 adds
                        // 7,200,000 ms and a shift of -1 subtracts 3,600,000 ms.
                        long timeShiftMs = (long) serverTimeShiftHours * 60 * 60 * 1000;
                        // HH:mm in the device's default time zone, so displayed times follow the
                        // device clock after the shift.
                        java.text.SimpleDateFormat tf = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault());

                        org.json.JSONObject current = null;
                        int bestProgressPercent = 0;
                        String bestTitle = "";
                        String bestDesc = "";
                        long bestStartMs = 0;
                        long bestStopMs = 0;

                        for (int i = 0; i < listings.length(); i++) {
                            org.json.JSONObject item = listings.optJSONObject(i);
                            if (item == null) continue;

                            long startMs = 0;
                            long stopMs = 0;

                            // Unix-second timestamps are preferred, with end_timestamp standing in
                            // for a missing stop_timestamp; only when either is 0 are the start
                            // and end strings parsed with parseDateFlexible.
                            long startTs = item.optLong("start_timestamp", 0);
                            long stopTs = item.optLong("stop_timestamp", 0);
                            if (stopTs == 0) {
                                stopTs = item.optLong("end_timestamp", 0);
                            }

                            if (startTs > 0 && stopTs > 0) {
                                startMs = (startTs * 1000L) + timeShiftMs;
                                stopMs = (stopTs * 1000L) + timeShiftMs;
                            } else {
                                String startStr = item.optString("start", "");
                                String stopStr = item.optString("end", "");
                                Date startObj = parseDateFlexible(startStr);
                                Date stopObj = parseDateFlexible(stopStr);
                                if (startObj != null && stopObj != null) {
                                    startMs = startObj.getTime() + timeShiftMs;
                                    stopMs = stopObj.getTime() + timeShiftMs;
                                }
                            }

                            String rawTitle = item.optString("title", "");
                            String parsedTitle = rawTitle;
                            try {
                                // Titles are Base64-decoded when decoding succeeds; if it throws,
                                // the raw text is kept. Descriptions below get the same treatment,
                                // but only when non-empty.
                                byte[] bytes = android.util.Base64.decode(rawTitle, android.util.Base64.DEFAULT);
                                parsedTitle = new String(bytes, "UTF-8");
                            } catch (Exception ignored) {}

                            String rawDesc = item.optString("description", "");
                            String parsedDesc = rawDesc;
                            try {
                                if (!rawDesc.isEmpty()) {
                                    byte[] bytes = android.util.Base64.decode(rawDesc, android.util.Base64.DEFAULT);
                                    parsedDesc = new String(bytes, "UTF-8");
                                }
                            } catch (Exception ignored) {}

                            String timeRange = "";
                            if (startMs > 0 && stopMs > 0) {
                                timeRange = tf.format(new java.util.Date(startMs)) + " - " + tf.format(new java.util.Date(stopMs));
                            }

                            // Progress is elapsed time over duration as a whole percent clamped to
                            // 0..100, so a 60-minute programme that started 15 minutes ago gives
                            // 25; it stays 0 when the range is not valid.
                            int progress = 0;
                            if (startMs > 0 && stopMs > startMs) {
                                progress = (int) Math.min(100, Math.max(0, ((now - startMs) * 100) / (stopMs - startMs)));
                            }

                            // Check if program is currently airing
                            if (startMs > 0 && stopMs > 0 && startMs <= now && stopMs > now) {
                                // The first listing that contains the current time wins and ends
                                // the scan; this test needs both a known start and a known stop.
                                current = item;
                                bestTitle = parsedTitle;
                                bestDesc = parsedDesc;
                                bestStartMs = startMs;
                                bestStopMs = stopMs;
                                bestProgressPercent = progress;
                                break;
                            }

                            // Fallback: eerste programma dat nog niet afgelopen is
                            if (current == null && stopMs > now) {
                                // Until an airing listing is found, the first listing that has not
                                // ended yet is kept, even one with no parsed start; a later airing
                                // listing still replaces it because that test runs first.
                                current = item;
                                bestTitle = parsedTitle;
                                bestDesc = parsedDesc;
                                bestStartMs = startMs;
                                bestStopMs = stopMs;
                                bestProgressPercent = progress;
                            }
                        }

                        // When every listing has ended or lacks times, listing 0 is shown with its
                        // decoded text but with empty start and end times and progress 0.
                        if (current == null) {
                            // Absolute fallback: first program
                            current = listings.getJSONObject(0);
                            String rawTitle = current.optString("title", "");
                            bestTitle = rawTitle;
                            try {
                                byte[] bytes = android.util.Base64.decode(rawTitle, android.util.Base64.DEFAULT);
                                bestTitle = new String(bytes, "UTF-8");
                            } catch (Exception ignored) {}

                            String rawDesc = current.optString("description", "");
                            bestDesc = rawDesc;
                            try {
                                if (!rawDesc.isEmpty()) {
                                    byte[] bytes = android.util.Base64.decode(rawDesc, android.util.Base64.DEFAULT);
                                    bestDesc = new String(bytes, "UTF-8");
                                }
                            } catch (Exception ignored) {}
                        }

                        // Empty strings stand for unknown times instead of a formatted epoch.
                        String startTime = bestStartMs > 0 ? tf.format(new java.util.Date(bestStartMs)) : "";
                        String endTime = bestStopMs > 0 ? tf.format(new java.util.Date(bestStopMs)) : "";

                        // The listing's id comes from optString, which yields an empty string when
                        // the key is absent.
                        EpgProgram program = new EpgProgram(
                                current.optString("id"),
                                bestTitle,
                                startTime,
                                endTime,
                                bestDesc,
                                bestProgressPercent,
                                bestStartMs,
                                bestStopMs
                        );
                        callback.onEpgLoaded(program);
                    } else {
                        callback.onNoEpg();
                    }
                } catch (Exception e) {
                    // Any exception, including one thrown from onEpgLoaded itself, ends in
                    // onNoEpg.
                    callback.onNoEpg();
                }
            }
        }).start();
    }

    public static void fetchShortEpg(
            final String host, final String username, final String password,
            final int streamId, final EpgCallback callback
    ) {
        // Overload without a server time shift.
        fetchShortEpg(host, username, password, streamId, 0, callback);
    }

    /**
     * Haal het huidige en het volgende EPG-programma op, met voortgang en resterende tijd
     * op basis van de ingestelde tijdsverschuiving.
     */
    public static void fetchDetailedEpg(
            final String host, final String username, final String password,
            final int streamId, final int serverTimeShiftHours,
            final DetailedEpgCallback callback
    ) {
        // Same threading and host handling as fetchShortEpg; at most 4 listings are requested, so
        // the current and next programme must both come from those four.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String h = host;
                    if (!h.startsWith("http://") && !h.startsWith("https://")) h = "http://" + h;
                    if (h.endsWith("/")) h = h.substring(0, h.length() - 1);

                    String url = h + "/player_api.php?username=" + android.net.Uri.encode(username) + "&password=" + android.net.Uri.encode(password) + "&action=get_short_epg&stream_id=" + streamId + "&limit=4";
                    String response = httpGet(url);
                    org.json.JSONObject resp = new org.json.JSONObject(response);
                    org.json.JSONArray listings = resp.optJSONArray("epg_listings");

                    if (listings != null && listings.length() > 0) {
                        long now = System.currentTimeMillis();
                        long timeShiftMs = (long) serverTimeShiftHours * 60 * 60 * 1000;
                        java.text.SimpleDateFormat tf = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault());

                        int currentIndex = -1;
                        int nextIndex = -1;
                        org.json.JSONObject currentItem = null;
                        org.json.JSONObject nextItem = null;

                        // The scan looks for the airing listing and takes the entry after it as
                        // next, stopping there; until then it keeps the first future listing as a
                        // reserve next.
                        for (int i = 0; i < listings.length(); i++) {
                            org.json.JSONObject item = listings.optJSONObject(i);
                            if (item == null) continue;

                            long startMs = 0;
                            long stopMs = 0;

                            long startTs = item.optLong("start_timestamp", 0);
                            long stopTs = item.optLong("stop_timestamp", 0);
                            if (stopTs == 0) stopTs = item.optLong("end_timestamp", 0);

                            // Unlike fetchShortEpg, timestamps are used only when the stop is
                            // after the start; otherwise the date strings are tried.
                            if (startTs > 0 && stopTs > startTs) {
                                startMs = startTs * 1000L + timeShiftMs;
                                stopMs = stopTs * 1000L + timeShiftMs;
                            } else {
                                Date startObj = parseDateFlexible(item.optString("start", ""));
                                Date stopObj = parseDateFlexible(item.optString("end", ""));
                                if (startObj != null && stopObj != null) {
                                    startMs = startObj.getTime() + timeShiftMs;
                                    stopMs = stopObj.getTime() + timeShiftMs;
                                }
                            }

                            if (startMs > 0 && stopMs > 0) {
                                // We vinden het Now-programma if deze momenteel actief is
                                if (startMs <= now && stopMs > now) {
                                    currentIndex = i;
                                    currentItem = item;
                                    // The next programme is simply the following array entry,
                                    // taken without checking its times; it is null if that entry
                                    // is not an object.
                                    if (i + 1 < listings.length()) {
                                        nextIndex = i + 1;
                                        nextItem = listings.optJSONObject(i + 1);
                                    } else {
                                        nextIndex = -1;
                                        nextItem = null;
                                    }
                                    break;
                                }
                                
                                // Eerste toekomstige programma als reserve
                                if (nextIndex == -1 && startMs > now) {
                                    nextIndex = i;
                                    nextItem = item;
                                }
                            }
                        }

                        // Absolute backup
                        if (currentIndex == -1 && nextIndex == -1) {
                            // With neither an airing nor a future listing, entry 0 becomes current
                            // and entry 1, if present, becomes next.
                            currentIndex = 0;
                            currentItem = listings.getJSONObject(0);
                            if (listings.length() > 1) {
                                nextIndex = 1;
                                nextItem = listings.optJSONObject(1);
                            }
                        } else if (currentIndex == -1) {
                            // With only future listings, the first future one is promoted to
                            // current and the entry after it becomes next, so listings at 20:00
                            // and 21:00 with the time at 19:30 give current 20:00 and next 21:00.
                            currentIndex = nextIndex; // Use next if it is only the future
                            currentItem = nextItem;
                            if (currentIndex + 1 < listings.length()) {
                                nextIndex = currentIndex + 1;
                                nextItem = listings.optJSONObject(nextIndex);
                            } else {
                                nextIndex = -1;
                                nextItem = null;
                            }
                        }

                        // Parseer current
                        String currentTitle = currentItem.optString("title", "");
                        // Base64 decoding is tried on the title, and on the description when
                        // non-empty; the raw text is kept when decoding throws.
                        try {
                            byte[] bytes = android.util.Base64.decode(currentTitle, android.util.Base64.DEFAULT);
                            currentTitle = new String(bytes, "UTF-8");
                        } catch (Exception ignored) {}

                        String currentDesc = currentItem.optString("description", "");
                        try {
                            if (!currentDesc.isEmpty()) {
                                byte[] bytes = android.util.Base64.decode(currentDesc, android.util.Base64.DEFAULT);
                                currentDesc = new String(bytes, "UTF-8");
                            }
                        } catch (Exception ignored) {}

                        // The current programme's times are worked out again from its own fields,
                        // because the scan above kept only indexes and objects.
                        String startDate = currentItem.optString("start", "");
                        String endDate = currentItem.optString("end", "");
                        long currentStartTs = currentItem.optLong("start_timestamp", 0);
                        long currentStopTs = currentItem.optLong("stop_timestamp", 0);
                        if (currentStopTs == 0) currentStopTs = currentItem.optLong("end_timestamp", 0);

                        String timeRange = "";
                        String timeRemaining = "";
                        long currentStartMs = 0;
                        long currentStopMs = 0;
                        int progressPercent = 0;

                        if (currentStartTs > 0 && currentStopTs > currentStartTs) {
                            currentStartMs = (currentStartTs * 1000L) + timeShiftMs;
                            currentStopMs = (currentStopTs * 1000L) + timeShiftMs;
                        } else {
                            Date cStart = parseDateFlexible(startDate);
                            Date cStop = parseDateFlexible(endDate);
                            if (cStart != null && cStop != null) {
                                currentStartMs = cStart.getTime() + timeShiftMs;
                                currentStopMs = cStop.getTime() + timeShiftMs;
                            }
                        }

                        // Progress and remaining time need a valid millisecond range; without one,
                        // a time range is cut from the raw strings instead.
                        if (currentStartMs > 0 && currentStopMs > currentStartMs) {
                            timeRange = tf.format(new java.util.Date(currentStartMs)) + " - " + tf.format(new java.util.Date(currentStopMs));
                            
                            // Voortgang berekenen
                            long durationMs = currentStopMs - currentStartMs;
                            long elapsedMs = now - currentStartMs;
                            if (durationMs > 0 && elapsedMs >= 0) {
                                // Integer division rounds down, so 30 of 45 minutes elapsed gives
                                // 66.
                                progressPercent = (int) Math.min(100, Math.max(0, (elapsedMs * 100) / durationMs));
                            }
                            // Resterende tijd, bijv. "(nog 1u 30m)"
                            long diffMs = currentStopMs - now;
                            if (diffMs > 0) {
                                // Remaining minutes round down: 90.5 minutes left gives "(nog 1u
                                // 30m)", 25.9 gives "(nog 25 min)" and anything under a minute
                                // gives "(nog 0 min)"; once the stop time has passed the text
                                // stays empty.
                                long diffMin = diffMs / 60000;
                                if (diffMin >= 60) {
                                    long hours = diffMin / 60;
                                    long mins = diffMin % 60;
                                    timeRemaining = "(nog " + hours + "u " + mins + "m)";
                                } else {
                                    timeRemaining = "(nog " + diffMin + " min)";
                                }
                            }
                        } else if (startDate.length() >= 16 && endDate.length() >= 16) {
                            // Characters 11 to 15 of a "yyyy-MM-dd HH:mm:ss" string are its HH:mm
                            // part; the server time shift is not applied to this fallback.
                            timeRange = startDate.substring(11, 16) + " - " + endDate.substring(11, 16);
                        }

                        // Start and end labels use the shifted millisecond time when known, else
                        // the same substring fallback, else an empty string.
                        String startTime = currentStartMs > 0
                                ? tf.format(new java.util.Date(currentStartMs))
                                : (startDate.length() >= 16 ? startDate.substring(11, 16) : "");
                        String endTime = currentStopMs > 0
                                ? tf.format(new java.util.Date(currentStopMs))
                                : (endDate.length() >= 16 ? endDate.substring(11, 16) : "");

                        EpgProgram currentEpg = new EpgProgram(
                                currentItem.optString("id"),
                                currentTitle,
                                startTime,
                                endTime,
                                currentDesc,
                                progressPercent,
                                currentStartMs,
                                currentStopMs
                        );

                        String nextTitle = "";
                        String nextTime = "";
                        // The next programme contributes only its title and an HH:mm range; a
                        // failure while reading its times leaves the range empty but keeps the
                        // title.
                        if (nextIndex != -1 && nextItem != null) {
                            nextTitle = nextItem.optString("title", "");
                            try {
                                byte[] bytes = android.util.Base64.decode(nextTitle, android.util.Base64.DEFAULT);
                                nextTitle = new String(bytes, "UTF-8");
                            } catch (Exception ignored) {}

                            try {
                                long nextStartTs = nextItem.optLong("start_timestamp", 0);
                                long nextStopTs = nextItem.optLong("stop_timestamp", 0);
                                if (nextStopTs == 0) nextStopTs = nextItem.optLong("end_timestamp", 0);
                                
                                long nextStartMs = 0;
                                long nextStopMs = 0;
                                if (nextStartTs > 0 && nextStopTs > nextStartTs) {
                                    nextStartMs = nextStartTs * 1000L + timeShiftMs;
                                    nextStopMs = nextStopTs * 1000L + timeShiftMs;
                                } else {
                                    Date nStart = parseDateFlexible(nextItem.optString("start", ""));
                                    Date nStop = parseDateFlexible(nextItem.optString("end", ""));
                                    if (nStart != null && nStop != null) {
                                        nextStartMs = nStart.getTime() + timeShiftMs;
                                        nextStopMs = nStop.getTime() + timeShiftMs;
                                    }
                                }

                                if (nextStartMs > 0 && nextStopMs > nextStartMs) {
                                    nextTime = tf.format(new java.util.Date(nextStartMs)) + " - " + tf.format(new java.util.Date(nextStopMs));
                                }
                            } catch (Exception ignored) {}
                        }

                        android.util.Log.d("XtreamClient", "fetchDetailedEpg: streamId=" + streamId
                                + " program=" + currentTitle + " time=" + timeRange);
                        // Delivered on this worker thread; an exception thrown by the callback
                        // ends in the catch below.
                        callback.onEpgLoaded(currentEpg, timeRemaining, nextTitle, nextTime);
                    } else {
                        callback.onNoEpg();
                    }
                } catch (Exception e) {
                    android.util.Log.e("XtreamClient", "fetchDetailedEpg failed: " + e.getMessage());
                    // Any exception, including one thrown by the callback, is logged and answered
                    // with onNoEpg.
                    callback.onNoEpg();
                }
            }
        }).start();
    }

    /** Maakt een veilige InputStream, ondersteunt GZIP compressie van servers. */
    public static InputStream getInputStreamSafe(HttpURLConnection conn) throws IOException {
        // Getting the input stream sends the request if it has not been sent and throws an
        // IOException for status codes of 400 and above, as HttpURLConnection does.
        InputStream is = conn.getInputStream();
        String encoding = conn.getContentEncoding();
        // Because openConnection sets Accept-Encoding itself, the platform does not unzip
        // responses on its own, so a gzip Content-Encoding is unwrapped here; any other encoding
        // is passed through as is.
        if (encoding != null && "gzip".equalsIgnoreCase(encoding.trim())) {
            return new GZIPInputStream(is);
        }
        return is;
    }

    /**
     * Only configures the connection; no network traffic happens until a caller reads the response
     * code or stream, so callers can still change timeouts or headers, as checkAccountInfo does.
     */
    private static HttpURLConnection openConnection(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        // 15 seconds to connect; the 45-second read timeout applies to each wait for data, not to
        // the whole transfer, so a slow but steady list download can take longer than that.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(45000); // Hoge timeout voor grote IPTV JSON-lijsten
        conn.setRequestProperty("User-Agent", USER_AGENT);
        // Requesting gzip is what makes the manual unwrapping in getInputStreamSafe necessary.
        conn.setRequestProperty("Accept-Encoding", "gzip");
        conn.setRequestProperty("Connection", "Keep-Alive");
        return conn;
    }

    /**
     * Haal categorieën op van provider via JsonReader voor RAM-vriendelijke parsing.
     */
    public static java.util.List<Category> fetchCategoriesStream(String url, String type) {
        // Blocking call used by the category workers in syncFull. It returns an empty list for a
        // non-200 status or an exception before the first category, and an exception midway keeps
        // the categories parsed so far.
        java.util.List<Category> result = new java.util.ArrayList<>();
        HttpURLConnection conn = null;
        try {
            conn = openConnection(url);
            if (conn.getResponseCode() == 200) {
                java.io.BufferedReader reader = new java.io.BufferedReader(
                        new java.io.InputStreamReader(getInputStreamSafe(conn), "UTF-8"), 32768);
                android.util.JsonReader jsonReader = new android.util.JsonReader(reader);
                // Order index among kept categories only, starting at 0, so skipped entries leave
                // no gaps.
                int idx = 0;

                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    String catId = "";
                    String catName = "";

                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        String key = jsonReader.nextName();
                        if ("category_id".equals(key)) {
                            catId = nextStringSafe(jsonReader);
                        } else if ("category_name".equals(key)) {
                            catName = nextStringSafe(jsonReader);
                        } else {
                            jsonReader.skipValue();
                        }
                    }
                    jsonReader.endObject();

                    // Entries without a category_id are dropped; a missing name is allowed and
                    // stored as an empty string.
                    if (!catId.isEmpty()) {
                        result.add(new Category(catId, catName, 0, type, idx, false));
                        idx++;
                    }
                }
                jsonReader.endArray();
                jsonReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
        return result;
    }

    /**
     * Parseert diverse datum-indelingen van IPTV-providers.
     */
    public static Date parseDateFlexible(String str) {
        // Returns null for null or blank input and when no pattern matches.
        if (str == null || str.trim().isEmpty()) return null;
        str = str.trim();

        // Order matters because SimpleDateFormat.parse(String) accepts a match on a leading part
        // of the text: each variant with an offset is tried before its counterpart without one, so
        // an offset such as +0200 is applied instead of ignored, and the minute-only pattern comes
        // last.
        String[] formats = {
                "yyyy-MM-dd HH:mm:ss Z",
                "yyyy-MM-dd HH:mm:ssX",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ssX",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyyMMddHHmmss Z",
                "yyyyMMddHHmmss",
                "yyyy-MM-dd HH:mm"
        };

        for (String fmt : formats) {
            try {
                // A new formatter per attempt, since SimpleDateFormat is not thread-safe and this
                // method is called from several EPG threads at once.
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(fmt, java.util.Locale.US);
                // Patterns without an offset are read as UTC, so a listing at 12:00:00 becomes
                // 12:00 UTC and shows as 14:00 on a device two hours ahead, before any server
                // shift is added.
                sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC")); // Standard for API's
                Date d = sdf.parse(str);
                if (d != null) return d;
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Haal meerdere EPG-items op om door te bladeren.
     */
    public static void fetchEpgList(
            final String host, final String username, final String password,
            final int streamId, final int serverTimeShiftHours, final int limit,
            final EpgListCallback callback
    ) {
        // Asynchronous; answers on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String h = host;
                    if (!h.startsWith("http://") && !h.startsWith("https://")) h = "http://" + h;
                    if (h.endsWith("/")) h = h.substring(0, h.length() - 1);

                    // Minimaal 30 items opvragen
                    int safeLimit = Math.max(limit, 30);
                    // At least 30 listings are requested, so a limit of 10 still asks for 30 while
                    // 50 asks for 50, and the callback receives every valid listing returned, not
                    // only limit of them.
                    String url = h + "/player_api.php?username=" + android.net.Uri.encode(username) + "&password=" + android.net.Uri.encode(password) + "&action=get_short_epg&stream_id=" + streamId + "&limit=" + safeLimit;
                    String response = httpGet(url);
                    org.json.JSONObject resp = new org.json.JSONObject(response);
                    org.json.JSONArray listings = resp.optJSONArray("epg_listings");

                    java.util.List<EpgSlot> list = new java.util.ArrayList<>();
                    if (listings != null) {
                        long timeShiftMs = (long) serverTimeShiftHours * 60 * 60 * 1000;
                        for (int i = 0; i < listings.length(); i++) {
                            // getJSONObject throws on an entry that is not an object, which
                            // abandons the whole list and answers onNoEpg.
                            org.json.JSONObject item = listings.getJSONObject(i);
                            String rawTitle = item.optString("title", "");
                            String parsedTitle = rawTitle;
                            try {
                                byte[] bytes = android.util.Base64.decode(rawTitle, android.util.Base64.DEFAULT);
                                parsedTitle = new String(bytes, "UTF-8");
                            } catch (Exception ignored) {}

                            String rawDesc = item.optString("description", "");
                            String parsedDesc = rawDesc;
                            try {
                                if (!rawDesc.isEmpty()) {
                                    byte[] bytes = android.util.Base64.decode(rawDesc, android.util.Base64.DEFAULT);
                                    parsedDesc = new String(bytes, "UTF-8");
                                }
                            } catch (Exception ignored) {}

                            long startTs = item.optLong("start_timestamp", 0);
                            long stopTs = item.optLong("stop_timestamp", 0);
                            if (stopTs == 0) stopTs = item.optLong("end_timestamp", 0);

                            long startMs = 0;
                            long stopMs = 0;
                            // Timestamps need the stop after the start, otherwise the date strings
                            // are parsed; entries that still have no valid range are left out of
                            // the list.
                            if (startTs > 0 && stopTs > startTs) {
                                startMs = (startTs * 1000L) + timeShiftMs;
                                stopMs = (stopTs * 1000L) + timeShiftMs;
                            } else {
                                String startStr = item.optString("start", "");
                                String stopStr = item.optString("end", "");
                                Date startObj = parseDateFlexible(startStr);
                                Date stopObj = parseDateFlexible(stopStr);
                                if (startObj != null && stopObj != null) {
                                    startMs = startObj.getTime() + timeShiftMs;
                                    stopMs = stopObj.getTime() + timeShiftMs;
                                }
                            }

                            // Alleen items met een geldig tijdsbereik opslaan
                            if (startMs > 0 && stopMs > startMs) {
                                list.add(new EpgSlot(item.optString("id"), parsedTitle, parsedDesc, startMs, stopMs));
                            }
                        }
                    }

                    android.util.Log.d("XtreamClient", "fetchEpgList: streamId=" + streamId + " totalListings=" + (listings != null ? listings.length() : 0) + " parsedSlots=" + list.size());
                    // An empty result, including a reply without epg_listings, is reported as
                    // onNoEpg.
                    if (!list.isEmpty()) {
                        callback.onEpgListLoaded(list);
                    } else {
                        callback.onNoEpg();
                    }
                } catch (Exception e) {
                    android.util.Log.e("XtreamClient", "fetchEpgList error: " + e.getMessage());
                    callback.onNoEpg();
                }
            }
        }).start();
    }

    /**
     * Blocking GET through openConnection that returns the body with line breaks removed, which
     * keeps JSON intact. The status code is not read here, so an error status surfaces as the
     * IOException thrown by getInputStream.
     */
    public static String httpGet(String urlStr) throws Exception {
        HttpURLConnection conn = openConnection(urlStr);
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(getInputStreamSafe(conn), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } finally {
                reader.close();
            }
        } finally {
            // Disconnects even when reading fails.
            conn.disconnect();
        }
        return sb.toString();
    }

    /**
     * Genereert een timeshift-url voor live kanalen volgens het Xtream API-patroon,
     * met een utc-parameter als terugvaloptie.
     */
    public static String buildTimeshiftUrl(String streamUrl, int streamId, long startMillis, int durationMinutes) {
        // Returns null for a null or empty URL; any exception while building returns the input
        // unchanged.
        if (streamUrl == null || streamUrl.isEmpty()) return null;
        try {
            // A duration of zero or less becomes 60 minutes.
            if (durationMinutes <= 0) durationMinutes = 60;
            String url = streamUrl.trim();

            // 1. Parse user/pass/streamId from classic live pattern (tracks /live/ prefix exactly or bare)
            java.util.regex.Pattern p1 = java.util.regex.Pattern.compile("^(https?://[^/]+)(?:/live)?/([^/?#]+)/([^/?#]+)/([0-9]+)(?:\\.[a-zA-Z0-9]+)?(?:[?#].*)?$", java.util.regex.Pattern.CASE_INSENSITIVE);
            // First attempt: host followed by an optional /live and then exactly username,
            // password and a numeric id, with an optional extension and query. A positive streamId
            // argument replaces the id taken from the path.
            java.util.regex.Matcher m1 = p1.matcher(url);
            if (m1.find()) {
                String baseUrl = m1.group(1);
                String u = m1.group(2);
                String pass = m1.group(3);
                int sId = streamId > 0 ? streamId : Integer.parseInt(m1.group(4));

                // The start time is formatted in UTC as yyyy-MM-dd:HH-mm, so 14:30 UTC gives a
                // start segment ending in :14-30, and the result reads
                // base/timeshift/user/pass/duration/start/id.ts.
                java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd:HH-mm", java.util.Locale.US);
                fmt.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                String startStr = fmt.format(new java.util.Date(startMillis));

                return baseUrl + "/timeshift/" + u + "/" + pass + "/" + durationMinutes + "/" + startStr + "/" + sId + ".ts";
            }

            // 2. Parse arguments if they match standard timeshift or new pattern with path segments
            android.net.Uri uri = android.net.Uri.parse(streamUrl);
            // Second attempt, segment by segment: empty segments are dropped, then the credentials
            // and id are taken after a live segment anywhere in the path, or from the first three
            // segments when the path does not start with timeshift.
            if (uri != null) {
                String path = uri.getPath();
                if (path != null) {
                    String[] segments = path.split("/");
                    java.util.List<String> cleanedSegs = new java.util.ArrayList<>();
                    for (String s : segments) {
                        if (s != null && !s.trim().isEmpty()) cleanedSegs.add(s.trim());
                    }

                    // Seek "live" prefix at any index, then pull u/p/id forward
                    int liveIdx = -1;
                    for (int i = 0; i < cleanedSegs.size(); i++) {
                        if ("live".equalsIgnoreCase(cleanedSegs.get(i))) {
                            liveIdx = i;
                            break;
                        }
                    }

                    String extractedU = null;
                    String extractedP = null;
                    int extractedId = streamId;

                    if (liveIdx != -1 && cleanedSegs.size() >= liveIdx + 3) {
                        extractedU = cleanedSegs.get(liveIdx + 1);
                        extractedP = cleanedSegs.get(liveIdx + 2);
                        if (cleanedSegs.size() >= liveIdx + 4) {
                            // Non-digits are stripped from the id segment, so "123.ts" gives 123;
                            // if nothing parses, the streamId argument is kept.
                            String idStr = cleanedSegs.get(liveIdx + 3).replaceAll("[^0-9]", "");
                            if (!idStr.isEmpty()) {
                                try { extractedId = Integer.parseInt(idStr); } catch (Exception ignored) {}
                            }
                        }
                    } else if (cleanedSegs.size() >= 3) {
                        if (!cleanedSegs.get(0).equalsIgnoreCase("timeshift")) {
                            extractedU = cleanedSegs.get(0);
                            extractedP = cleanedSegs.get(1);
                            String idStr = cleanedSegs.get(2).replaceAll("[^0-9]", "");
                            if (!idStr.isEmpty()) {
                                try { extractedId = Integer.parseInt(idStr); } catch (Exception ignored) {}
                            }
                        }
                    }

                    // A positive id is required, so a path with no numeric id and a zero streamId
                    // falls through to the utc fallback below.
                    if (extractedU != null && extractedP != null && extractedId > 0) {
                        String scheme = uri.getScheme() != null ? uri.getScheme() : "http";
                        String hostStr = uri.getHost();
                        int port = uri.getPort();
                        // The base keeps the port only when the URI has one, since getPort returns
                        // -1 otherwise.
                        String baseUrl = scheme + "://" + hostStr + (port > 0 ? ":" + port : "");

                        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd:HH-mm", java.util.Locale.US);
                        fmt.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                        String startStr = fmt.format(new java.util.Date(startMillis));

                        return baseUrl + "/timeshift/" + extractedU + "/" + extractedP + "/" + durationMinutes + "/" + startStr + "/" + extractedId + ".ts";
                    }
                }
            }

            // Last resort for URLs that do not look like Xtream live paths: placeholders are
            // replaced with the start in seconds, otherwise utc and lutc are appended with the
            // right separator; startMillis 90,500 gives utc=90, and lutc is the current time in
            // seconds.
            long utcSeconds = startMillis / 1000;
            if (streamUrl.contains("${start}") || streamUrl.contains("${utc}") || streamUrl.contains("[utc]")) {
                return streamUrl.replace("${start}", String.valueOf(utcSeconds))
                          .replace("${utc}", String.valueOf(utcSeconds))
                          .replace("[utc]", String.valueOf(utcSeconds));
            } else {
                String sep = streamUrl.contains("?") ? "&" : "?";
                long lutcSeconds = System.currentTimeMillis() / 1000;
                return streamUrl + sep + "utc=" + utcSeconds + "&lutc=" + lutcSeconds;
            }
        } catch (Exception e) {
            // Any failure while building returns the original URL, so playback falls back to the
            // live stream.
            return streamUrl;
        }
    }

    /** Geeft de huidige synchronisatiestatus terug. */
    public static String getCurrentSyncStatus() {
        // Volatile read; empty between syncs and after completion, error or reset.
        return sCurrentStatus;
    }

    /** Uitgebreide callback-interface met aparte voortgang voor Live, VOD and Series. */
    public interface SyncProgressCallback {
        /**
         * The total argument is 0 while a section is still downloading and equals current in the
         * final call for that section.
         */
        void onLiveProgress(int current, int total);
        void onVodProgress(int current, int total);
        void onSeriesProgress(int current, int total);
        /**
         * Also called when syncFull turns a request away because another sync runs; in that case
         * no other method of this callback fires.
         */
        void onStatusUpdate(String status);
        /**
         * Called after all three sections finish, while the EPG download may still be running.
         */
        void onComplete(int liveCount, int vodCount, int seriesCount);
        /**
         * May receive null, because several call sites pass an exception's message without a
         * fallback.
         */
        void onError(String error);

        /** Aangeroepen zodra de eerste synchronisatiefase (Live TV) is voltooid en de gebruiker kan doorbladeren. */
        default void onLiveSyncFinished(int liveCount) {}
    }
}
