/*
 * Imports an M3U playlist from a URL into the local database as live channels, movies, and series
 * with their episodes and categories. parseUrl starts one background worker per process, guarded
 * by a shared volatile flag. The worker first pulls credentials out of the URL and, if it finds
 * them, hands the sync to the Xtream client. If that sync reports an error, or no credentials are
 * found, parseM3uStreamDirect downloads the text itself. It classifies each entry with
 * classifyStream and parseSeriesInfo, and writes new rows in batches. Results reach the caller
 * only through M3uCallback.
 */
package eu.dorvato.app.data.parser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.dorvato.app.DorvaToApp;
import eu.dorvato.app.data.api.XtreamClient;
import eu.dorvato.app.data.cache.CategoryCache;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.Movie;
import eu.dorvato.app.data.model.PortalConfig;
import eu.dorvato.app.data.model.Series;
import eu.dorvato.app.data.model.SeriesEpisode;
import eu.dorvato.app.ui.main.MovieAdapter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

public class M3uParser {
    private static final String TAG = "M3uParser";
    /**
     * Set by parseUrl before its worker starts and cleared in the worker's finally block. It is
     * volatile so that isParsing and later parseUrl calls on other threads see the current value.
     */
    private static volatile boolean sIsParsing = false;

    /**
     * Immutable holder for a server base (scheme plus authority) and the login pair found in a
     * playlist URL.
     */
    public static class XtreamCredentials {
        public final String host;
        public final String username;
        public final String password;

        public XtreamCredentials(String host, String username, String password) {
            this.host = host;
            this.username = username;
            this.password = password;
        }
    }

    public static XtreamCredentials extractXtreamCredentials(String urlString) {
        if (urlString == null || urlString.trim().isEmpty()) return null;
        try {
            String url = urlString.trim();
            // Keeps the scheme and everything up to the first slash, question mark or hash, so a
            // port stays part of the host.
            Pattern pHost = Pattern.compile("^(https?://[^/?#]+)", Pattern.CASE_INSENSITIVE);
            Matcher mHost = pHost.matcher(url);
            if (!mHost.find()) return null;
            String host = mHost.group(1);

            String user = null, pass = null;
            // The leading [?&] anchors the key to a parameter boundary, so "xuser=" inside another
            // key does not match. The value stops at the next ampersand or fragment.
            Pattern pUser = Pattern.compile("[?&](?:username|user|u)=([^&#]+)", Pattern.CASE_INSENSITIVE);
            Matcher mUser = pUser.matcher(url);
            if (mUser.find()) user = mUser.group(1);

            Pattern pPass = Pattern.compile("[?&](?:password|pass|p)=([^&#]+)", Pattern.CASE_INSENSITIVE);
            Matcher mPass = pPass.matcher(url);
            if (mPass.find()) pass = mPass.group(1);

            // Only query values are URL-decoded. If decoding throws, the raw values are kept
            // rather than dropping the credentials.
            if (user != null && pass != null && !user.isEmpty() && !pass.isEmpty()) {
                try {
                    user = URLDecoder.decode(user, "UTF-8");
                    pass = URLDecoder.decode(pass, "UTF-8");
                } catch (Exception e) {
                }
                return new XtreamCredentials(host, user, pass);
            }

            Pattern pPath = Pattern.compile("/(?:playlist|live|movie|series|get\\.php|xmltv\\.php)/([^/&?#]+)/([^/&?#.]+)", Pattern.CASE_INSENSITIVE);
            Matcher mPath = pPath.matcher(url);
            if (mPath.find()) {
                String pathUser = mPath.group(1);
                String pathPassword = mPath.group(2);
                if (pathUser != null && pathPassword != null && !pathUser.isEmpty() && !pathPassword.isEmpty()) {
                    return new XtreamCredentials(host, pathUser, pathPassword);
                }
            }
        } catch (Exception e) {
        }
        // Reached when nothing matched or an exception was swallowed above.
        return null;
    }

    /**
     * The value stops at a quote, a line break or a comma. A comma inside an unquoted group title
     * therefore truncates it, and the display name after the last comma is never captured.
     */
    private static final Pattern GROUP_PATTERN = Pattern.compile("(?i)group-title=[\"']?([^\"'\\r\\n,]+)[\"']?");
    /**
     * Accepts several attribute spellings. The first one present on the line wins, and the value
     * stops at whitespace, a quote or '>'.
     */
    private static final Pattern LOGO_PATTERN = Pattern.compile("(?i)(?:tvg-logo|logo|tvg-icon|icon)=[\"']?([^\"'\\s>]+)[\"']?");
    private static final Pattern TVG_ID_PATTERN = Pattern.compile("(?i)tvg-id=[\"']?([^\"'\\s>]+)[\"']?");
    private static final Pattern TVG_NAME_PATTERN = Pattern.compile("(?i)tvg-name=[\"']?([^\"'\\r\\n,]+)[\"']?");
    /**
     * Captures the text after the last comma on the EXTINF line, so "#EXTINF:-1
     * group-title=\"News\",Channel One" gives "Channel One". A name that itself contains a comma
     * keeps only its last part.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile(",([^,]*)$");
    /**
     * Two alternatives: a match on either attribute counts as catch-up support. Only the presence
     * of a match is used by the parser, not the captured value.
     */
    private static final Pattern CATCHUP_PATTERN = Pattern.compile("(?i)catchup=[\"']?([^\"'\\s>]+)[\"']?|tvg-rec=[\"']?([^\"'\\s>]+)[\"']?");
    private static final Pattern CATCHUP_DAYS_PATTERN = Pattern.compile("(?i)catchup-days=[\"']?([^\"'\\s>]+)[\"']?");
    /**
     * Finds the first rating-like number from 1.0 to 9.9, or 10.0 or 10, optionally prefixed by
     * "imdb" and followed by "/10". For example, "Title [7.5]" yields "7.5", and "imdb 8.1/10"
     * yields "8.1".
     */
    private static final Pattern RATING_PATTERN = Pattern.compile("(?i)(?:\\[|\\(|\\b)(?:imdb[:\\s]*)?([1-9]\\.[0-9]|10\\.0|10)(?:/10)?(?:\\]|\\)|\\b)");

    /**
     * The season token must start the name or follow a separator. Leading zeros are consumed
     * outside the groups, so "Show S02E05 Pilot" captures season 2 and episode 5. Season is
     * limited to two digits and episode to three.
     */
    private static final Pattern PATTERN_SEASON_EPISODE_1 = Pattern.compile("(?i)(?:^|[\\s\\.\\-_\\(\\[])(?:S|Season|Seizoen|Staffel|Saison|Temporada)\\s*0*(\\d{1,2})\\s*(?:[E\\.\\-_]|Episode|Afl|Aflevering|Folge|Capitulo|Ep)\\s*0*(\\d{1,3})\\b");
    /**
     * Matches the "1x03" form, which gives season 1 and episode 3. It needs the same leading
     * separator or start of string as the pattern above.
     */
    private static final Pattern PATTERN_SEASON_EPISODE_2 = Pattern.compile("(?i)(?:^|[\\s\\.\\-_\\(\\[])0*(\\d{1,2})x0*(\\d{1,3})\\b");
    /**
     * Episode number without a season, such as "Show Episode 7". parseSeriesInfo then assumes
     * season 1.
     */
    private static final Pattern PATTERN_EPISODE_ONLY = Pattern.compile("(?i)(?:^|[\\s\\.\\-_\\(\\[])(?:Episode|Aflevering|Afl|Folge|Capitulo|Ep)\\s*0*(\\d{1,3})\\b");

    /**
     * Checked with endsWith against the lower-cased path with its query removed, as the last
     * fallback in classifyStream.
     */
    private static final String[] VOD_EXTENSIONS = {".mp4", ".mkv", ".avi", ".mov", ".wmv", ".flv", ".webm", ".m4v", ".mpg", ".mpeg"};

    public enum StreamType {
        LIVE,
        VOD,
        SERIES
    }

    public static StreamType classifyStream(String streamUrl, String groupTitle, String cleanName) {
        String urlStr = streamUrl != null ? streamUrl.toLowerCase(Locale.ROOT).trim() : "";
        String groupStr = groupTitle != null ? groupTitle.toLowerCase(Locale.ROOT).trim() : "";
        String nameStr = cleanName != null ? cleanName.toLowerCase(Locale.ROOT).trim() : "";

        // Strip query string for extension matching
        int qIdx = urlStr.indexOf('?');
        // qIdx > 0 keeps a URL that starts with '?' whole. Otherwise "stream.mp4?token=1" would
        // not end with ".mp4".
        String urlPath = (qIdx > 0) ? urlStr.substring(0, qIdx) : urlStr;

        // 1. First, check the URL structure (Highest priority, immune to weird names)
        if (urlPath.contains("/series/")) {
            return StreamType.SERIES;
        }
        if (urlPath.contains("/movie/") || urlPath.contains("/movies/")) {
            return StreamType.VOD;
        }
        if (urlPath.contains("/live/")) {
            return StreamType.LIVE;
        }

        // 2. Look for season/episode patterns in the name (Strong indicator of a series)
        if (hasSeasonEpisodePattern(nameStr)) {
            return StreamType.SERIES;
        }

        // 3. Inspect movie/series words in the group title
        if (isSeriesGroup(groupStr)) {
            return StreamType.SERIES;
        }
        if (isVodGroup(groupStr)) {
            return StreamType.VOD;
        }

        // 4. Extension hints (using urlPath as check)
        for (String ext : VOD_EXTENSIONS) {
            // Reached only when neither path, name nor group decided the type. For example,
            // ".../12345.mkv" in a group "Algemeen" becomes VOD.
            if (urlPath.endsWith(ext)) {
                return StreamType.VOD;
            }
        }

        // Default to Live
        return StreamType.LIVE;
    }

    /**
     * True as soon as any of the three season/episode patterns finds a match anywhere in the
     * already lower-cased name.
     */
    private static boolean hasSeasonEpisodePattern(String name) {
        if (name == null || name.isEmpty()) return false;
        return PATTERN_SEASON_EPISODE_1.matcher(name).find() ||
               PATTERN_SEASON_EPISODE_2.matcher(name).find() ||
               PATTERN_EPISODE_ONLY.matcher(name).find();
    }

    /**
     * Plain substring tests on the lower-cased group. Because "serie" is tested first, any group
     * containing it, such as "Series NL", is treated as a series group before the movie words are
     * looked at.
     */
    private static boolean isSeriesGroup(String group) {
        if (group == null || group.isEmpty()) return false;
        return group.contains("serie") || group.contains("series") || group.contains("tv show") ||
               group.contains("tv-show") || group.contains("tv serie") || group.contains("tv-serie") ||
               group.contains("docuserie") || group.contains("seizoen") || group.contains("temporada") ||
               group.contains("staffel") || group.contains("diziler") || group.contains("dizi") ||
               group.contains("feuilleton");
    }

    /**
     * Substring tests on the lower-cased group, so "Movies HD" and "Cinema" both count as VOD.
     * Since "film" is one of the words, any group containing it qualifies unless the early exit
     * below applies.
     */
    private static boolean isVodGroup(String group) {
        if (group == null || group.isEmpty()) return false;
        String g = group.trim();
        // Only the exact titles "film1" and "film 1" are excluded. A group such as "Film 1 HD"
        // still contains "film" and is classified as VOD.
        if (g.equalsIgnoreCase("film1") || g.equalsIgnoreCase("film 1")) return false; // Ensure Film 1 is not VOD
        return g.contains("vod") || g.contains("cinema") || g.contains("kino") ||
               g.contains("pelicula") || g.contains("filme") || g.contains("cine") ||
               g.contains("movies") || g.contains("movie") || g.contains("films") || g.contains("film");
    }

    /**
     * Result of parseSeriesInfo: the title used to group episodes into one series, plus the season
     * number, episode number and display title.
     */
    public static class SeriesParsedInfo {
        public final String baseTitle;
        public final int seasonNum;
        public final int episodeNum;
        public final String episodeTitle;

        public SeriesParsedInfo(String baseTitle, int seasonNum, int episodeNum, String episodeTitle) {
            this.baseTitle = baseTitle;
            this.seasonNum = seasonNum;
            this.episodeNum = episodeNum;
            this.episodeTitle = episodeTitle;
        }
    }

    /**
     * Tries three patterns in order of specificity and stops at the first match. Text before the
     * match becomes the base title and text after it becomes the episode title. With no match, the
     * whole name is the base title, with season 1 and episode 1. Null input is treated as an empty
     * name.
     */
    public static SeriesParsedInfo parseSeriesInfo(String name) {
        if (name == null) name = "";
        String cleanName = name.trim();

        // Try 1: S<season>E<episode>, Season <season> Episode <episode>, Seizoen <season> Aflevering <episode>
        Matcher m1 = PATTERN_SEASON_EPISODE_1.matcher(cleanName);
        if (m1.find()) {
            int s = 1, e = 1;
            try { s = Integer.parseInt(m1.group(1)); } catch (Exception ex) {}
            try { e = Integer.parseInt(m1.group(2)); } catch (Exception ex) {}
            
            // m1.start() includes the separator that precedes the season token, so the base title
            // never keeps it. Both halves are then trimmed of leftover punctuation by the clean
            // helpers.
            String base = cleanName.substring(0, m1.start());
            String epTitle = cleanName.substring(m1.end());
            base = cleanSeriesBaseTitle(base);
            epTitle = cleanEpisodeTitle(epTitle, e);
            
            // Happens when the name begins with the marker, as in "S01E02 Pilot". The full name is
            // then used so that the series still has a title.
            if (base.isEmpty()) {
                base = Channel.cleanName(cleanName);
            }
            return new SeriesParsedInfo(base, s, e, epTitle);
        }

        // Try 2: 1x01 style
        Matcher m2 = PATTERN_SEASON_EPISODE_2.matcher(cleanName);
        // Same split as the first try, for "1x03" style names. If parsing a group ever failed, the
        // values stay at their default of 1.
        if (m2.find()) {
            int s = 1, e = 1;
            try { s = Integer.parseInt(m2.group(1)); } catch (Exception ex) {}
            try { e = Integer.parseInt(m2.group(2)); } catch (Exception ex) {}
            
            String base = cleanName.substring(0, m2.start());
            String epTitle = cleanName.substring(m2.end());
            base = cleanSeriesBaseTitle(base);
            epTitle = cleanEpisodeTitle(epTitle, e);
            
            if (base.isEmpty()) {
                base = Channel.cleanName(cleanName);
            }
            return new SeriesParsedInfo(base, s, e, epTitle);
        }

        // Try 3: Episode / Aflevering / Folge only
        Matcher m3 = PATTERN_EPISODE_ONLY.matcher(cleanName);
        // With no season in the name, every match is put in season 1. For example, "Show Episode
        // 7" gives base "Show" and episode 7.
        if (m3.find()) {
            int e = 1;
            try { e = Integer.parseInt(m3.group(1)); } catch (Exception ex) {}
            
            String base = cleanName.substring(0, m3.start());
            String epTitle = cleanName.substring(m3.end());
            base = cleanSeriesBaseTitle(base);
            epTitle = cleanEpisodeTitle(epTitle, e);
            
            if (base.isEmpty()) {
                base = Channel.cleanName(cleanName);
            }
            return new SeriesParsedInfo(base, 1, e, epTitle);
        }

        // Fallback: default to season 1, episode 1, full name as base title
        String cleanBase = Channel.cleanName(cleanName);
        // Names with no recognisable marker each form a one-episode series keyed by their full
        // cleaned name.
        return new SeriesParsedInfo(cleanBase, 1, 1, "Aflevering 1");
    }

    /**
     * Repeatedly removes one trailing separator and re-trims until none is left. For example,
     * "Show - " becomes "Show", and "Show.:" becomes "Show", before Channel.cleanName runs.
     */
    private static String cleanSeriesBaseTitle(String title) {
        if (title == null) return "";
        String cleaned = title.trim();
        while (cleaned.endsWith("-") || cleaned.endsWith(":") || cleaned.endsWith("|") || cleaned.endsWith("/") || cleaned.endsWith("•") || cleaned.endsWith(".") || cleaned.endsWith(" ")) {
            cleaned = cleaned.substring(0, cleaned.length() - 1).trim();
        }
        return Channel.cleanName(cleaned);
    }

    /**
     * Strips leading separators the same way. If nothing is left, it substitutes "Aflevering "
     * plus the episode number, so "Show S01E04 -" yields the title "Aflevering 4".
     */
    private static String cleanEpisodeTitle(String title, int episodeNum) {
        if (title == null) return "Aflevering " + episodeNum;
        String cleaned = title.trim();
        while (cleaned.startsWith("-") || cleaned.startsWith(":") || cleaned.startsWith("|") || cleaned.startsWith("/") || cleaned.startsWith("•") || cleaned.startsWith(".") || cleaned.startsWith(" ")) {
            cleaned = cleaned.substring(1).trim();
        }
        if (cleaned.isEmpty()) {
            return "Aflevering " + episodeNum;
        }
        return Channel.cleanName(cleaned);
    }

    private static String getFileExtension(String url, String defaultVal) {
        if (url == null || url.isEmpty()) return defaultVal;
        int qIndex = url.indexOf('?');
        if (qIndex > 0) {
            url = url.substring(0, qIndex);
        }
        int dotIndex = url.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < url.length() - 1) {
            String ext = url.substring(dotIndex + 1).toLowerCase(Locale.ROOT);
            // Rejects dots that belong to a host name or a directory, and long tails that are not
            // real extensions.
            if (ext.length() <= 5 && !ext.contains("/")) {
                return ext;
            }
        }
        return defaultVal;
    }

    /**
     * Returns the first rating captured by RATING_PATTERN, or an empty string when the name is
     * null or has none.
     */
    private static String extractRating(String name) {
        if (name == null) return "";
        Matcher m = RATING_PATTERN.matcher(name);
        if (m.find()) {
            return m.group(1);
        }
        return "";
    }

    /**
     * Calls player_api.php on the host with URI-encoded credentials and 5 s connect and 6 s read
     * timeouts. It returns true only for HTTP 200 when the first response line mentions user_info
     * or server_info. Any exception or other status gives false, and the connection is
     * disconnected in every case.
     */
    private static boolean testXtreamApi(XtreamCredentials creds) {
        if (creds == null || creds.host == null || creds.username == null || creds.password == null) return false;
        HttpURLConnection conn = null;
        try {
            String apiUrl = creds.host + (creds.host.endsWith("/") ? "" : "/") + "player_api.php?username=" + Uri.encode(creds.username) + "&password=" + Uri.encode(creds.password);
            URL u = new URL(apiUrl);
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(6000);
            conn.setRequestProperty("User-Agent", "IPTVSmartersPro");
            int code = conn.getResponseCode();
            if (code == 200) {
                InputStream ins = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(ins, StandardCharsets.UTF_8));
                String line = reader.readLine();
                reader.close();
                // Only the first line is read. Compact JSON replies put everything on that line,
                // so the keys are found there.
                return line != null && (line.contains("user_info") || line.contains("server_info"));
            }
        } catch (Exception e) {
        } finally {
            if (conn != null) conn.disconnect();
        }
        return false;
    }

    /**
     * Progress and result sink for parseUrl. Methods are called from the background worker thread,
     * not the caller's thread.
     */
    public interface M3uCallback {
        void onProgress(String status);
        void onComplete(int count);
        /**
         * Callers that only implement onComplete receive the sum of the three counts. For example,
         * 10 live, 5 VOD and 2 series arrive as 17.
         */
        default void onCompleteFull(int liveCount, int vodCount, int seriesCount) {
            onComplete(liveCount + vodCount + seriesCount);
        }
        void onError(String message);
    }

    /**
     * Returns at once. The actual work runs on a new thread. A second call while the flag is set
     * only reports a progress message and does nothing else.
     */
    public static void parseUrl(String m3uUrl, DatabaseHelper db, M3uCallback callback) {
        if (sIsParsing) {
            if (callback != null) {
                callback.onProgress("Er is al een synchronisatie actief op de achtergrond...");
            }
            return;
        }
        sIsParsing = true;

        // All network and database work happens on this thread, so callers may invoke parseUrl
        // from the main thread.
        new Thread(() -> {
            try {
                long startTime = System.currentTimeMillis();
                String sanitizedUrl = sanitizeUrlForLog(m3uUrl);
                
                // Verwijder de demo playlist automatisch wanneer er een echte playlist wordt ingeladen
                if (db != null) {
                    // Runs before any import so that the demo entries are not mixed with real
                    // playlist content.
                    db.removeDemoPlaylist();
                }
                
                // Probeer eerst de Xtream API sync als er in de M3U URL credentials staan
                XtreamCredentials xCreds = extractXtreamCredentials(m3uUrl);
                // With credentials, the config is filled from the URL, and the Xtream client's
                // shared state is reset before syncFull.
                if (xCreds != null) {
                    Log.i(TAG, "Xtream credentials gedetecteerd in M3U URL (" + xCreds.host + "). Gebruik razendsnelle parallelle Xtream API...");
                    if (callback != null) callback.onProgress("Verbinden via snelle Xtream API...");
                    
                    PortalConfig config = new PortalConfig();
                    config.host = xCreds.host;
                    config.username = xCreds.username;
                    config.password = xCreds.password;
                    config.m3uUrl = m3uUrl;
                    config.type = "xtream";
                    
                    // Reset sync state
                    XtreamClient.resetSyncState();
                    
                    // Xtream progress is translated into the M3U callback's text messages. The
                    // total is shown only when it is positive, for example "Films controleren:
                    // 40/300...".
                    XtreamClient.syncFull(config, db, new XtreamClient.SyncProgressCallback() {
                        @Override
                        public void onLiveProgress(int current, int total) {
                            if (callback != null) callback.onProgress("Live TV controleren: " + current + (total > 0 ? "/" + total : "") + "...");
                        }
                        @Override
                        public void onVodProgress(int current, int total) {
                            if (callback != null) callback.onProgress("Films controleren: " + current + (total > 0 ? "/" + total : "") + "...");
                        }
                        @Override
                        public void onSeriesProgress(int current, int total) {
                            if (callback != null) callback.onProgress("Series controleren: " + current + (total > 0 ? "/" + total : "") + "...");
                        }
                        @Override
                        public void onStatusUpdate(String status) {
                            if (callback != null) callback.onProgress(status);
                        }
                        @Override
                        public void onComplete(int liveCount, int vodCount, int seriesCount) {
                            if (callback != null) callback.onCompleteFull(liveCount, vodCount, seriesCount);
                        }
                        @Override
                        public void onError(String error) {
                            Log.w(TAG, "Xtream API fout (" + error + "), val terug op directe M3U stream...");
                            // On an Xtream error the same URL is downloaded as a plain M3U. The
                            // already extracted credentials are passed along so a later status 884
                            // does not need to parse them again.
                            parseM3uStreamDirect(m3uUrl, db, callback, startTime, sanitizedUrl, xCreds);
                        }
                    });
                    // Leaves the worker body. The direct parse below is used only when no
                    // credentials were found.
                    return;
                }

                parseM3uStreamDirect(m3uUrl, db, callback, startTime, sanitizedUrl, xCreds);
            } finally {
                // Clears the guard whenever the worker body exits, including after an exception,
                // so a later parseUrl call can start again.
                sIsParsing = false;
            }
        }).start();
    }

    /**
     * The seed is the tvg id when one is present. Otherwise it is the third argument, a '|'
     * separator, and the first argument, so entries without an id change their id if either part
     * changes. The hash is reduced modulo 8,000,000 and offset by 10,000. For example, a hash
     * whose absolute value is 8,000,123 gives 123 + 10,000 = 10,123.
     */
    public static int generateStableChannelId(String trimmed, String currentId, String currentGroup) {
        String seed = (currentId == null || currentId.isEmpty()) ? ((currentGroup == null ? "" : currentGroup) + "|" + (trimmed == null ? "" : trimmed)) : currentId;
        return (Math.abs(seed.hashCode()) % 8000000) + 10000;
    }

    /**
     * Same hash scheme, offset by 10,000,000 so that movie ids sit above the channel band. The
     * seed is the two arguments joined with '|'.
     */
    public static int generateStableMovieId(String trimmed, String currentGroup) {
        String seed = (currentGroup == null ? "" : currentGroup) + "|" + (trimmed == null ? "" : trimmed);
        return (Math.abs(seed.hashCode()) % 8000000) + 10000000;
    }

    /**
     * Offset by 20,000,000, above the movie band. A null key hashes as 0 and gets id 20,000,000.
     */
    public static int generateStableSeriesId(String seriesKey) {
        return (Math.abs(seriesKey != null ? seriesKey.hashCode() : 0) % 8000000) + 20000000;
    }

    /**
     * Downloads and parses the playlist with up to three attempts. Each attempt opens its own
     * connection and reader, and the finally block closes them. A success, a non-retryable error,
     * or the 884 hand-off to Xtream ends the method with a return. Only the catch blocks that call
     * continue start another attempt.
     */
    private static void parseM3uStreamDirect(String m3uUrl, DatabaseHelper db, M3uCallback callback, long startTime, String sanitizedUrl, XtreamCredentials detectedXCredentials) {
        int maxRetries = 3;
        // Each attempt re-parses from the start of the file. Rows flushed by a failed attempt are
        // already in the database, and the freshly loaded id sets then keep them from being
        // inserted twice.
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            HttpURLConnection conn = null;
            BufferedReader reader = null;
            try {
                if (attempt > 1) {
                    callback.onProgress("Opnieuw proberen verbinding te maken...");
                    // Delays the retry by 1.2 s. An interrupt is swallowed and the attempt simply
                    // proceeds.
                    try { Thread.sleep(1200); } catch (InterruptedException ie) {}
                } else {
                    callback.onProgress("Verbinden met M3U bron...");
                }

                String url = m3uUrl.trim();
                URL u = new URL(url);

                // Follow redirects manually (max 5) so 884 and other status codes can be handled
                int redirectCount = 0;
                // Each pass opens a fresh connection to u. A 3xx with a Location header moves u
                // and loops again. Any other status either throws or breaks out with conn still
                // open for reading.
                while (redirectCount < 5) {
                    conn = (HttpURLConnection) u.openConnection();
                    conn.setInstanceFollowRedirects(true);
                    conn.setConnectTimeout(8000);  // 8s voor verbinding
                    conn.setReadTimeout(45000);     // 45s leestijd
                    // Identificeer als IPTV Smarters app
                    conn.setRequestProperty("User-Agent", "IPTVSmartersPro");
                    conn.setRequestProperty("Accept", "*/*");
                    conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    conn.setRequestProperty("Connection", "keep-alive");

                    // Preset so that the 884 branch below can replace it when getResponseCode
                    // throws instead of returning.
                    int responseCode = 200;
                    try {
                        responseCode = conn.getResponseCode();
                    } catch (IOException ioe) {
                        String m = ioe.getMessage() != null ? ioe.getMessage() : "";
                        // Some servers answer with a status that HttpURLConnection rejects as
                        // malformed. The code detects this from the exception message containing
                        // "884" and treats it as that status rather than as a failure.
                        if (m.contains("884")) {
                            responseCode = 884;
                        } else {
                            throw ioe;
                        }
                    }

                    // On 401/403, try once more with a VLC user agent
                    if (responseCode == 403 || responseCode == 401) {
                        conn.disconnect();
                        // The first connection is discarded and the same URL is requested again
                        // with a different User-Agent and otherwise identical settings. If that
                        // also fails, the error checks below still see 401 or 403.
                        conn = (HttpURLConnection) u.openConnection();
                        conn.setInstanceFollowRedirects(true);
                        conn.setConnectTimeout(8000);
                        conn.setReadTimeout(45000);
                        conn.setRequestProperty("User-Agent", "VLC/3.0.18 LibVLC/3.0.18");
                        conn.setRequestProperty("Accept", "*/*");
                        conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
                        conn.setRequestProperty("Connection", "keep-alive");
                        try {
                            responseCode = conn.getResponseCode();
                        } catch (IOException ioe) {
                            String m = ioe.getMessage() != null ? ioe.getMessage() : "";
                            if (m.contains("884")) responseCode = 884;
                            else throw ioe;
                        }
                    }

                    // Covers 301, 302, 307 and 308. A redirect without a Location header falls
                    // through, and the status checks below do not reject it.
                    if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                            responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                            responseCode == 307 ||  // HTTP_TEMP_REDIRECT
                            responseCode == 308) {   // HTTP_PERM_REDIRECT
                        String location = conn.getHeaderField("Location");
                        if (location != null && !location.isEmpty()) {
                            // Resolving against the current URL lets relative Location values such
                            // as "/get.php?x=1" work.
                            u = new URL(u, location);
                            conn.disconnect();
                            redirectCount++;
                            continue;
                        }
                    }

                    // Handle 884 / error codes where provider restricts direct M3U download
                    if (responseCode == 884 || responseCode == 401 || responseCode == 403 || responseCode > 599) {
                        // For 884, credentials from parseUrl are preferred and otherwise
                        // re-extracted from the current, possibly redirected, URL. Without
                        // complete credentials the user gets an explanatory IOException.
                        if (responseCode == 884) {
                            // If we don't have credentials from config, extract them from the URL query parameters
                            XtreamCredentials creds = (detectedXCredentials != null) ? detectedXCredentials : extractXtreamCredentials(u.toString());
                            if (creds != null && creds.host != null && creds.username != null && creds.password != null) {
                                Log.i(TAG, "M3U status 884: provider weigert directe M3U downloads. Schakelt automatisch over naar Xtream Codes API voor " + creds.host);
                                callback.onProgress("Provider weigert directe M3U downloads. Automatisch overschakelen naar Xtream Codes...");
                                
                                // The playlist is stored and made active before syncing. The
                                // millisecond timestamp gives each saved playlist its own id.
                                String pId = "playlist_" + System.currentTimeMillis();
                                PortalConfig config = new PortalConfig(pId, "Afspeellijst (Xtream)", "xtream", creds.host, creds.username, creds.password, m3uUrl, true, System.currentTimeMillis());
                                db.savePlaylist(config);
                                if (config.id != null) {
                                    db.setActivePlaylist(config.id);
                                }
                                
                                // Execute full Xtream API sync instead
                                XtreamClient.syncFull(config, db, new XtreamClient.SyncProgressCallback() {
                                    // Per-type counters are not forwarded on this path. The user
                                    // only sees status text and the final result.
                                    @Override public void onLiveProgress(int current, int total) {}
                                    @Override public void onVodProgress(int current, int total) {}
                                    @Override public void onSeriesProgress(int current, int total) {}
                                    @Override
                                    public void onStatusUpdate(String status) {
                                        callback.onProgress(status);
                                    }
                                    @Override
                                    public void onComplete(int liveCount, int vodCount, int seriesCount) {
                                        callback.onCompleteFull(liveCount, vodCount, seriesCount);
                                    }
                                    @Override
                                    public void onError(String error) {
                                        callback.onError("Directe M3U download niet toegestaan en Xtream fallback mislukt: " + error);
                                    }
                                });
                                // Results and errors from here on arrive through the Xtream
                                // callbacks above, not from this method.
                                return;
                            } else {
                                // The generic IOException catch passes this non-empty message
                                // straight to onError, because it contains none of the retry
                                // phrases.
                                throw new IOException("Uw IPTV-provider staat geen directe M3U bestandsdownloads toe (fout 884). Voeg deze afspeellijst toe via Xtream Codes (met serveradres, gebruikersnaam en wachtwoord).");
                            }
                        }
                        if (responseCode == 401 || responseCode == 403) {
                            throw new IOException("Toegang geweigerd door de provider. Controleer de gebruikersnaam en het wachtwoord in de afspeellijst-link.");
                        } else {
                            throw new IOException("De provider-server gaf een foutmelding. Controleer uw verbinding of probeer het later opnieuw.");
                        }
                    }
                    // These messages also end in the generic IOException catch and are shown to
                    // the user verbatim. A 5xx status is not retried.
                    if (responseCode == 404) {
                        throw new IOException("Afspeellijst niet gevonden op deze URL. Controleer het webadres op typefouten.");
                    } else if (responseCode == 500 || responseCode == 502 || responseCode == 503 || responseCode == 504) {
                        throw new IOException("De server van uw provider is tijdelijk niet bereikbaar. Probeer het later opnieuw.");
                    } else if (responseCode >= 400) {
                        throw new IOException("De server van uw provider gaf een foutmelding. Controleer uw verbinding of probeer het later opnieuw.");
                    }
                    // Any remaining status, normally 2xx, ends the redirect loop with conn ready
                    // for reading.
                    break;
                }

                callback.onProgress("Afspeellijst downloaden...");
                // Data is read only after the status checks, so error bodies are never parsed as a
                // playlist.
                InputStream rawIs = conn.getInputStream();

                // Handle transparent gzip compression if server returns Content-Encoding: gzip
                String contentEncoding = conn.getContentEncoding();
                InputStream in = rawIs;
                if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    in = new GZIPInputStream(rawIs, 131072);
                } else {
                    // Alternatively, check magic bytes if Content-Encoding is empty but file is actually gzipped
                    BufferedInputStream bufferedIn = new BufferedInputStream(rawIs, 131072);
                    // Peeks at the first two bytes and rewinds with reset, so a gzip body sent
                    // without a Content-Encoding header is still detected by its standard 0x1f
                    // 0x8b header. The 4-byte mark limit covers the two bytes read.
                    bufferedIn.mark(4);
                    int b1 = bufferedIn.read();
                    int b2 = bufferedIn.read();
                    bufferedIn.reset();
                    if (b1 == 0x1f && b2 == 0x8b) {
                        in = new GZIPInputStream(bufferedIn, 131072);
                    } else {
                        in = bufferedIn;
                    }
                }

                // Decodes as UTF-8 through a 128 KiB buffer, so long playlists are read line by
                // line without loading the whole file.
                reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 131072);

                // Laad bestaande IDs en groepen eenmalig in geheugen voor incrementeel updaten
                final Set<Integer> existingChannelIds = (db != null) ? db.getAllChannelIds() : null;
                final Set<Integer> existingMovieIds = (db != null) ? db.getAllMovieIds() : null;
                final Set<Integer> existingSeriesIds = (db != null) ? db.getAllSeriesIds() : null;
                final Set<String> existingEpisodeIds = (db != null) ? db.getAllEpisodeIds() : null;
                final Set<String> existingLiveCatIds = (db != null) ? db.getAllCategoryIds("live") : new HashSet<>();
                final Set<String> existingVodCatIds = (db != null) ? db.getAllCategoryIds("vod") : new HashSet<>();
                final Set<String> existingSeriesCatIds = (db != null) ? db.getAllCategoryIds("series") : new HashSet<>();

                // When a table is empty, every parsed item of that kind counts as new, and the id
                // lookup below is skipped. Otherwise only ids missing from the loaded sets are
                // inserted, and each inserted id is added to the set so later duplicates in the
                // file are skipped.
                boolean isFirstM3uSync = (existingChannelIds == null || existingChannelIds.isEmpty());
                boolean isFirstM3uMovieSync = (existingMovieIds == null || existingMovieIds.isEmpty());
                boolean isFirstM3uSeriesSync = (existingSeriesIds == null || existingSeriesIds.isEmpty());
                
                // Houd categorieën en series keys bij in deze cache
                Map<String, Category> liveCatCache = new LinkedHashMap<>();
                Map<String, Category> vodCatCache = new LinkedHashMap<>();
                Map<String, Category> seriesCatCache = new LinkedHashMap<>();
                // Maps "group||lower-cased base title" to a series id, so every episode of one
                // show in one group attaches to a single Series row created once per parse.
                Map<String, Integer> seriesKeyMap = new HashMap<>();
                
                // Rows are collected and flushed in chunks, 500 for most kinds and 200 for series.
                // Categories are flushed at 50 so that their rows are written early in large
                // catalogues.
                List<Channel> channelBatch = new ArrayList<>(500);
                List<Movie> movieBatch = new ArrayList<>(500);
                List<Series> seriesBatch = new ArrayList<>(200);
                List<SeriesEpisode> episodeBatch = new ArrayList<>(500);
                List<Category> categoryBatch = new ArrayList<>(100);

                // Houd IDs bij binnen deze sessie om duplicates te mijden
                Set<Integer> seenChannelIds = new HashSet<>();
                // Per-parse sets used to bump colliding ids until unique. They are separate from
                // the database sets, which only decide what to insert.
                Set<Integer> seenMovieIds = new HashSet<>();
                
                int totalCount = 0;
                int liveCount = 0;
                int liveAddedCount = 0;
                int movieCount = 0;
                int movieAddedCount = 0;
                int seriesCount = 0;
                int seriesAddedCount = 0;

                // Entries without group-title fall into this default group.
                String currentGroup = "Algemeen";
                String currentId = "";
                String currentName = "";
                String currentLogo = "";
                String detectedEpgUrl = "";
                boolean hasCatchup = false;
                int catchupDays = 0;

                String line;
                // The state machine works line by line: #EXTM3U sets the guide URL, #EXTINF fills
                // the current* fields, and the next non-comment line is the stream URL that
                // consumes them.
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Verwijder mogelijke UTF-8 BOM uit het begin van de string
                    if (line.startsWith("\uFEFF")) {
                        line = line.substring(1).trim();
                    }
                    // Blank lines are skipped after trimming and BOM removal, so they never end up
                    // treated as URLs.
                    if (line.isEmpty()) continue;

                    if (line.startsWith("#EXTM3U")) {
                        // Heeft deze M3U een gekoppelde gids met url-tvg of x-tvg-url?
                        Pattern tvgPattern = Pattern.compile("(?:url-tvg|x-tvg-url)=\"([^\"]+)\"");
                        // Only the double-quoted form of url-tvg or x-tvg-url is recognised. The
                        // pattern is compiled anew for each header line. A later header overwrites
                        // an earlier value.
                        Matcher tvgMatcher = tvgPattern.matcher(line);
                        if (tvgMatcher.find()) {
                            detectedEpgUrl = tvgMatcher.group(1).trim();
                        }
                        continue;
                    }

                    // Every attribute is re-read from this line. A field the line lacks is reset
                    // to its default instead of keeping the previous entry's value.
                    if (line.startsWith("#EXTINF:")) {
                        // Extract Group Title
                        Matcher gm = GROUP_PATTERN.matcher(line);
                        if (gm.find()) {
                            currentGroup = gm.group(1).trim();
                        } else {
                            currentGroup = "Algemeen";
                        }

                        // Extract Logo URI
                        Matcher lm = LOGO_PATTERN.matcher(line);
                        if (lm.find()) {
                            currentLogo = lm.group(1).trim();
                        } else {
                            currentLogo = "";
                        }

                        // Extract TVG-ID or TVG-Name for ID matching
                        Matcher im = TVG_ID_PATTERN.matcher(line);
                        // tvg-id takes precedence. tvg-name is used only when tvg-id is absent,
                        // and the id stays empty when both are missing.
                        if (im.find()) {
                            currentId = im.group(1).trim();
                        } else {
                            Matcher tm = TVG_NAME_PATTERN.matcher(line);
                            if (tm.find()) {
                                currentId = tm.group(1).trim();
                            } else {
                                currentId = "";
                            }
                        }

                        // Check for Catchup / Recording / Timeshift info
                        hasCatchup = CATCHUP_PATTERN.matcher(line).find();

                        // Check for custom catchup days (e.g. 'catchup-days="7"')
                        Matcher cdm = CATCHUP_DAYS_PATTERN.matcher(line);
                        // A valid catchup-days value turns catch-up on even without a catchup
                        // attribute. A non-numeric value resets the days to 0 but leaves the
                        // earlier flag as it was.
                        if (cdm.find()) {
                            try {
                                catchupDays = Integer.parseInt(cdm.group(1).trim());
                                hasCatchup = true;
                            } catch (Exception e) {
                                catchupDays = 0;
                            }
                        } else {
                            catchupDays = 0;
                        }

                        // Name after the last comma, else tvg-id/tvg-name, else a numbered default
                        Matcher nm = NAME_PATTERN.matcher(line);
                        if (nm.find()) {
                            currentName = Channel.cleanName(nm.group(1));
                        } else if (!currentId.isEmpty()) {
                            currentName = Channel.cleanName(currentId);
                        } else {
                            // The number is the stream count so far plus one, so the third entry
                            // without a name or id becomes "Kanaal 3".
                            currentName = "Kanaal " + (totalCount + 1);
                        }

                    } else if (!line.startsWith("#") && !currentName.isEmpty()) {
                        // It's the actual stream URL line!
                        totalCount++;
                        // A URL line counts only when a name is pending from an #EXTINF. A second
                        // URL after the same EXTINF, or a URL with no EXTINF before it, is
                        // ignored. Other '#' directives are skipped entirely.
                        StreamType streamType = classifyStream(line, currentGroup, currentName);
                        
                        if (streamType == StreamType.SERIES) {
                            SeriesParsedInfo seriesInfo = parseSeriesInfo(currentName);
                            // Group and title together form the key, so the same show title in two
                            // groups makes two series.
                            String seriesKey = currentGroup + "||" + seriesInfo.baseTitle.toLowerCase(Locale.ROOT);
                            
                            int seriesId;
                            // A series is counted once, the first time its key is seen in this
                            // parse, even if the database already has it.
                            if (seriesKeyMap.containsKey(seriesKey)) {
                                seriesId = seriesKeyMap.get(seriesKey);
                            } else {
                                seriesId = generateStableSeriesId(seriesKey);
                                seriesKeyMap.put(seriesKey, seriesId);
                                
                                seriesCount++;
                                // Only series not yet in the database are added
                                if (isFirstM3uSeriesSync || (existingSeriesIds != null && !existingSeriesIds.contains(seriesId))) {
                                    // The series is created only if new. Its category is looked up
                                    // in the per-parse cache, and the category row is created only
                                    // if the database does not already hold that group.
                                    seriesAddedCount++;
                                    if (existingSeriesIds != null) existingSeriesIds.add(seriesId);
                                    // A group already in the database never enters the cache. Its
                                    // counts are therefore not raised here, and the final
                                    // updateBatchCounts call is the only count update for it.
                                    Category c = seriesCatCache.get(currentGroup);
                                    if (c == null) {
                                        if (existingSeriesCatIds == null || !existingSeriesCatIds.contains(currentGroup)) {
                                            c = new Category(currentGroup, currentGroup, 1, "series", seriesCatCache.size(), false, false);
                                            seriesCatCache.put(currentGroup, c);
                                            categoryBatch.add(c);
                                        }
                                    } else {
                                        // The first new item of a group creates its category with
                                        // count 1. Each further new item adds one, while the
                                        // Category object is still in the batch or cache.
                                        c.setChannelCount(c.getChannelCount() + 1);
                                    }
                                    
                                    String seriesRating = extractRating(currentName);
                                    Series series = new Series(
                                        seriesId,
                                        seriesInfo.baseTitle,
                                        currentLogo,
                                        currentGroup,
                                        seriesRating,
                                        "Afleveringen beschikbaar",
                                        seriesCount,
                                        false
                                    );
                                    seriesBatch.add(series);
                                }
                            }
                            
                            // Combines series id, season, episode and a six-digit slice of the URL
                            // hash. Two entries with the same season and episode but different
                            // URLs then usually get separate ids, for example
                            // "m3u_ep_20001234_1_5_482913".
                            String epId = "m3u_ep_" + seriesId + "_" + seriesInfo.seasonNum + "_" + seriesInfo.episodeNum + "_" + Math.abs(line.hashCode()) % 1000000;
                            // Episodes are checked even when their series already existed, so new
                            // episodes of a known show are still added.
                            if (existingEpisodeIds == null || !existingEpisodeIds.contains(epId)) {
                                if (existingEpisodeIds != null) {
                                    existingEpisodeIds.add(epId);
                                }
                                
                                String ext = getFileExtension(line, "mp4");
                                SeriesEpisode ep = new SeriesEpisode(
                                    epId,
                                    seriesId,
                                    seriesInfo.seasonNum,
                                    seriesInfo.episodeNum,
                                    seriesInfo.episodeTitle,
                                    line,
                                    currentLogo,
                                    ext,
                                    seriesInfo.episodeNum
                                );
                                episodeBatch.add(ep);
                            }
                            
                            // Flush checks run after every series entry, so no list grows past its
                            // threshold before being written.
                            if (seriesBatch.size() >= 200) {
                                db.insertSeriesBatch(seriesBatch);
                                seriesBatch.clear();
                            }
                            if (episodeBatch.size() >= 500) {
                                db.insertSeriesEpisodesBatch(episodeBatch);
                                episodeBatch.clear();
                            }
                            
                            if (categoryBatch.size() >= 50) {
                                db.insertCategoriesBatch(categoryBatch);
                                categoryBatch.clear();
                            }
                            
                        } else if (streamType == StreamType.VOD) {
                            movieCount++;
                            // The seed is the entry name and the URL, so the same film listed
                            // under two different URLs gets two ids.
                            int baseMovieId = generateStableMovieId(line, currentName);
                            int finalMovieId = baseMovieId;
                            // HASH COLLISION BESCHERMING
                            while (seenMovieIds.contains(finalMovieId)) {
                                finalMovieId++; // Verhoog met 1 totdat uniek in deze sync
                            }
                            // If an id was taken earlier in this parse, it is raised by one until
                            // free. For example, two entries hashing to 10,500,000 become
                            // 10,500,000 and 10,500,001. The outcome depends on the order of
                            // entries in the file.
                            seenMovieIds.add(finalMovieId);
                            
                            // Counting and id assignment happen for every movie, but rows,
                            // categories and added counts only for ids missing from the database.
                            if (isFirstM3uMovieSync || (existingMovieIds != null && !existingMovieIds.contains(finalMovieId))) {
                                movieAddedCount++;
                                if (existingMovieIds != null) {
                                    existingMovieIds.add(finalMovieId);
                                }

                                Category c = vodCatCache.get(currentGroup);
                                if (c == null) {
                                    if (existingVodCatIds == null || !existingVodCatIds.contains(currentGroup)) {
                                        c = new Category(currentGroup, currentGroup, 1, "vod", vodCatCache.size(), false, false);
                                        vodCatCache.put(currentGroup, c);
                                        categoryBatch.add(c);
                                    }
                                } else {
                                    c.setChannelCount(c.getChannelCount() + 1);
                                }
                                // Year, extension and rating are all derived from the name and
                                // URL. The extension defaults to mp4 when the URL has none.
                                String year = MovieAdapter.extractYear(currentName, "");
                                String ext = getFileExtension(line, "mp4");
                                String rating = extractRating(currentName);
                                Movie movie = new Movie(
                                    finalMovieId,
                                    currentName,
                                    currentLogo,
                                    line,
                                    currentGroup,
                                    ext,
                                    rating,
                                    year,
                                    movieCount,
                                    false
                                );
                                movieBatch.add(movie);
                                
                                if (movieBatch.size() >= 500) {
                                    db.insertMoviesBatch(movieBatch);
                                    movieBatch.clear();
                                }
                            }
                            
                            // Flush actieve categorie updates tijdens grote catalogi
                            if (categoryBatch.size() >= 50) {
                                db.insertCategoriesBatch(categoryBatch);
                                categoryBatch.clear();
                            }
                        } else {
                            liveCount++;
                            // Uses the tvg id when present, otherwise the entry name and URL. This
                            // keeps an id stable across syncs as long as those inputs do not
                            // change.
                            int baseId = generateStableChannelId(line, currentId, currentName);
                            int finalId = baseId;
                            // HASH COLLISION BESCHERMING
                            while (seenChannelIds.contains(finalId)) {
                                finalId++; // Verhoog met 1 totdat uniek in deze sync
                            }
                            seenChannelIds.add(finalId);
                            
                            // Existing channels are left untouched. Only unseen ids create rows
                            // and raise liveAddedCount.
                            if (isFirstM3uSync || (existingChannelIds != null && !existingChannelIds.contains(finalId))) {
                                liveAddedCount++;
                                if (existingChannelIds != null) {
                                    existingChannelIds.add(finalId);
                                }

                                Category c = liveCatCache.get(currentGroup);
                                if (c == null) {
                                    if (existingLiveCatIds == null || !existingLiveCatIds.contains(currentGroup)) {
                                        c = new Category(currentGroup, currentGroup, 1, "live", liveCatCache.size(), false, false);
                                        liveCatCache.put(currentGroup, c);
                                        categoryBatch.add(c);
                                    }
                                } else {
                                    c.setChannelCount(c.getChannelCount() + 1);
                                }
                                // Catch-up is on if the EXTINF attributes asked for it or the URL
                                // has the form /live/a/b/<digits>. For example,
                                // ".../live/u/p/123.ts" qualifies.
                                boolean isCatchupConfigured = hasCatchup || (line.contains("/live/") && line.matches(".*/live/[^/]+/[^/]+/\\d+.*"));
                                // Explicit days win. Otherwise catch-up-capable channels get 7
                                // days and others 0, so a URL-detected channel without
                                // catchup-days records 7.
                                int recDays = catchupDays > 0 ? catchupDays : (isCatchupConfigured ? 7 : 0);
                                // liveCount, the running position of this channel in the file, is
                                // passed in both numeric slots.
                                Channel channel = new Channel(
                                    finalId,
                                    liveCount,
                                    currentName,
                                    currentLogo,
                                    line,
                                    currentGroup,
                                    currentId,
                                    false,
                                    liveCount,
                                    false,
                                    isCatchupConfigured ? 1 : 0,
                                    recDays
                                );
                                channelBatch.add(channel);
                                
                                if (channelBatch.size() >= 500) {
                                    db.insertChannelsBatch(channelBatch);
                                    channelBatch.clear();
                                }
                            }
                            
                            // Flush actieve categorie updates tijdens grote catalogi
                            if (categoryBatch.size() >= 50) {
                                db.insertCategoriesBatch(categoryBatch);
                                categoryBatch.clear();
                            }
                        }

                        // Report progress every 1,000 streams
                        if (totalCount % 1000 == 0) {
                            // Fires on every 1000th stream. The wording switches to a "missing
                            // streams" count whenever any of the three tables already held data.
                            if (!isFirstM3uSync || !isFirstM3uMovieSync || !isFirstM3uSeriesSync) {
                                callback.onProgress(String.format(Locale.getDefault(), "Zoeken naar ontbrekende streams: %d gecontroleerd (%d nieuw live, %d films, %d series)...", totalCount, liveAddedCount, movieAddedCount, seriesAddedCount));
                            } else {
                                callback.onProgress(String.format(Locale.getDefault(), "Afspeellijst verwerken: %d Live, %d Films, %d Series...", liveCount, movieCount, seriesCount));
                            }
                        }

                        // Reset for next item (the group title carries over)
                        currentName = "";
                        currentLogo = "";
                        currentId = "";
                        hasCatchup = false;
                        catchupDays = 0;
                    }
                }

                // Insert residual items
                if (!channelBatch.isEmpty()) db.insertChannelsBatch(channelBatch);
                // Writes whatever is below the flush thresholds. Without this, the last few
                // hundred items of each kind would be lost.
                if (!movieBatch.isEmpty()) db.insertMoviesBatch(movieBatch);
                if (!seriesBatch.isEmpty()) db.insertSeriesBatch(seriesBatch);
                if (!episodeBatch.isEmpty()) db.insertSeriesEpisodesBatch(episodeBatch);
                if (!categoryBatch.isEmpty()) db.insertCategoriesBatch(categoryBatch);

                reader.close();

                // Also reached when the file has lines but no EXTINF and URL pairs. The
                // IOException is reported through onError with this message, since it matches none
                // of the retry phrases.
                if (totalCount == 0) {
                    throw new IOException("Geen zenders, films of series gevonden in de M3U afspeellijst. Controleer of de link geldig en actief is.");
                }

                // Tellers bijwerken
                db.updateBatchCounts(liveCount, movieCount, seriesCount);

                // Cache reload triggeren
                if (DorvaToApp.getInstance() != null) {
                    // After the totals are stored, the category cache is rebuilt and a local
                    // broadcast tells listeners the categories changed. This is skipped when the
                    // application instance is not available.
                    CategoryCache.invalidate(DorvaToApp.getInstance());
                    CategoryCache.preloadAll(DorvaToApp.getInstance());
                    LocalBroadcastManager.getInstance(DorvaToApp.getInstance())
                            .sendBroadcast(new Intent("eu.dorvato.categories.reloaded"));
                }

                // Als de M3U lijst een xmltv/gids url bevatte in de header, registreer deze automatisch als extra EPG bron
                final String foundTvgUrl = detectedEpgUrl;
                // An EPG URL found in the #EXTM3U header is saved as a guide source, stored in
                // preferences under secondary_epg_url, and downloaded at once.
                if (!foundTvgUrl.isEmpty()) {
                    db.addEpgSource("M3U TV-Gids", foundTvgUrl);
                    if (DorvaToApp.getInstance() != null) {
                        DorvaToApp.getInstance().getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE).edit()
                                .putString("secondary_epg_url", foundTvgUrl)
                                .apply();
                        // Download de TV-gids
                        XmltvParser.syncXmltv(DorvaToApp.getInstance(), foundTvgUrl, null);
                    }
                }

                long endTime = System.currentTimeMillis();
                Log.i(TAG, "M3U parse voltooid: " + liveCount + " Live (" + liveAddedCount + " nieuw), " + movieCount + " Films (" + movieAddedCount + " nieuw), " + seriesCount + " Series (" + seriesAddedCount + " nieuw) in " + (endTime - startTime) + "ms");
                
                // Sync succesvol! Voer de callback uit met de tellers
                callback.onCompleteFull(liveCount, movieCount, seriesCount);
                // Leaves the retry loop after success. The finally block still closes the reader
                // and disconnects.
                return;

            } catch (EOFException eof) {
                // These specific IOException subclasses are caught before the general IOException
                // clause, so each gets its own retry rule and message.
                long duration = System.currentTimeMillis() - startTime;
                Log.w(TAG, "M3U stream abrupt afgesloten na " + duration + "ms (poging " + attempt + "/" + maxRetries + "): " + sanitizedUrl);
                // A cut-off download is retried after 1.5 s, plus the 1.2 s pause at the top of
                // the next attempt. The third failure reports a fixed message.
                if (attempt < maxRetries) {
                    try { Thread.sleep(1500); } catch (InterruptedException ie) {}
                    continue;
                } else {
                    callback.onError("Verbinding verbroken tijdens download. Probeer het opnieuw.");
                    return;
                }
            } catch (SocketTimeoutException timeout) {
                long duration = System.currentTimeMillis() - startTime;
                Log.e(TAG, "M3U timeout na " + duration + "ms (poging " + attempt + "/" + maxRetries + "): " + sanitizedUrl, timeout);
                // Timeouts retry without an extra pause here. Only the 1.2 s delay at the start of
                // the next attempt applies.
                if (attempt < maxRetries) {
                    continue;
                } else {
                    callback.onError("Server reageert niet binnen de tijd. Probeer het later opnieuw.");
                    return;
                }
            } catch (UnknownHostException dns) {
                long duration = System.currentTimeMillis() - startTime;
                // Name lookup failures are not retried, since another attempt would resolve the
                // same host.
                Log.e(TAG, "M3U DNS fout na " + duration + "ms: " + sanitizedUrl, dns);
                callback.onError("Kan server niet vinden. Controleer de URL.");
                return;
            } catch (SSLException ssl) {
                long duration = System.currentTimeMillis() - startTime;
                // TLS failures end the parse on the first attempt. The message asks the user to
                // check the device clock.
                Log.e(TAG, "M3U SSL fout na " + duration + "ms: " + sanitizedUrl, ssl);
                callback.onError("Beveiligde verbinding mislukt. Controleer datum/tijd van het apparaat.");
                return;
            } catch (ConnectException ce) {
                long duration = System.currentTimeMillis() - startTime;
                Log.e(TAG, "M3U verbindingsfout na " + duration + "ms: " + sanitizedUrl, ce);
                // Refused connections are retried like timeouts, up to the third attempt.
                if (attempt < maxRetries) {
                    continue;
                } else {
                    callback.onError("Kan geen verbinding maken met de server. Controleer of de provider online is.");
                    return;
                }
            } catch (IOException e) {
                long duration = System.currentTimeMillis() - startTime;
                String errorMsg = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
                Log.e(TAG, "M3U IO fout na " + duration + "ms: " + sanitizedUrl, e);
                // Other I/O errors are retried only if their message suggests a dropped
                // connection. For example, "Connection reset by peer" on attempt 1 retries, while
                // the 404 message ends the parse.
                if (attempt < maxRetries && (errorMsg.contains("end of stream") || errorMsg.contains("connection reset") || errorMsg.contains("eof") || errorMsg.contains("broken pipe"))) {
                    try { Thread.sleep(1500); } catch (InterruptedException ie) {}
                    continue;
                }
                String message = e.getMessage() != null ? e.getMessage() : "";
                // Messages thrown by this method itself are in Dutch and shown as they are. A null
                // or empty message gets a generic text.
                callback.onError(message.isEmpty() ? "Onbekende M3U fout opgetreden" : message);
                return;
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - startTime;
                // Any non-IO failure, such as a database or parsing exception, ends the parse
                // without retry.
                Log.e(TAG, "M3U algemene fout na " + duration + "ms: " + sanitizedUrl, e);
                callback.onError("Fout bij verwerken van afspeellijst: " + e.getMessage());
                return;
            } finally {
                // Runs after every attempt, including returns and continues. Close failures are
                // ignored so the next attempt can still start.
                if (reader != null) {
                    try { reader.close(); } catch (Exception ignored) {}
                }
                if (conn != null) {
                    try { conn.disconnect(); } catch (Exception ignored) {}
                }
            }
        }
    }

    /**
     * Masks the value of any password= or pass= parameter before the URL is logged. For example,
     * "get.php?username=a&password=b" becomes "get.php?username=a&password=***". Path-embedded
     * credentials are left as they are.
     */
    private static String sanitizeUrlForLog(String url) {
        if (url == null) return "";
        return url.replaceAll("(?i)(password=)[^&]*", "$1***")
                  .replaceAll("(?i)(pass=)[^&]*", "$1***");
    }

    /**
     * True from the moment parseUrl accepts a request until its worker body returns.
     */
    public static boolean isParsing() {
        return sIsParsing;
    }
}
