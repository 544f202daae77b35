/*
 * Downloads an XMLTV programme guide into a per-URL cache file, then stream-parses it and writes
 * matched programme slots to the app database in batches. Each sync entry point starts a worker
 * thread that calls downloadFeedCached and then parseXmltvFile, and reports through SyncCallback
 * from that thread. Downloading reuses a large, fresh cache file, sends conditional headers
 * otherwise, follows redirects by hand and swaps in new data only after a complete, non-empty
 * download. Parsing resolves XMLTV channel ids to stream ids through a shared lookup map, keeps
 * programmes inside a time window, then invalidates the EPG cache and broadcasts completion.
 */
package eu.dorvato.app.data.parser;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.dorvato.app.data.db.DatabaseHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;

public class XmltvParser {
    private static final String TAG = "XmltvParser";

    /**
     * Receives sync progress and outcome; every call in this class comes from the worker thread
     * started by the sync methods, not from the caller's thread.
     */
    public interface SyncCallback {
        /**
         * current is the number of programmes queued so far; it is 0 for the connect, download and
         * start-of-parse stages.
         */
        void onProgress(String status, int current);
        /**
         * programmeCount is the number of titled, in-window, matched programmes handed to the
         * database, as returned by parseXmltvFile.
         */
        void onSuccess(int programCount);
        void onError(String message);
    }

    /**
     * Validates the URL synchronously, so an empty URL reports onError on the caller's thread. All
     * later work runs on a new thread, and any exception from download or parse becomes a single
     * onError call.
     */
    public static void syncXmltv(Context context, String xmltvUrl, SyncCallback callback) {
        if (xmltvUrl == null || xmltvUrl.trim().isEmpty()) {
            if (callback != null) callback.onError("Geen geldige XMLTV URL opgegeven");
            return;
        }

        // The download runs before the parse because parseXmltvFile reads the cache file that
        // downloadFeedCached leaves on disk.
        new Thread(() -> {
            try {
                // Download bestand naar lokaal cache bestand
                File feedFile = downloadFeedCached(context, xmltvUrl, callback);
                // Parse lokaal bestand
                parseXmltvFile(context, feedFile, false, callback);
            } catch (Exception e) {
                // The catch covers both download and parse failures, so a failed parse after a
                // good download still reaches onError and never onSuccess.
                Log.e(TAG, "Error syncing XMLTV: " + e.getMessage(), e);
                if (callback != null) callback.onError("Fout bij verwerken XMLTV: " + e.getMessage());
            }
        }).start();
    }


    /**
     * Same flow as syncXmltv, but it passes isExternal true, so slots get an "ext_" id prefix and
     * go through the external bulk-save path.
     */
    public static void syncXmltvExternal(Context context, String xmltvUrl, SyncCallback callback) {
        if (xmltvUrl == null || xmltvUrl.trim().isEmpty()) {
            if (callback != null) callback.onError("Geen geldige XMLTV URL opgegeven");
            return;
        }
        new Thread(() -> {
            try {
                File feedFile = downloadFeedCached(context, xmltvUrl, callback);
                parseXmltvFile(context, feedFile, true, callback);
            } catch (Exception e) {
                Log.e(TAG, "Error syncing external XMLTV: " + e.getMessage(), e);
                if (callback != null) callback.onError("Fout bij verwerken externe EPG: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Maps a URL to a stable file under the cache directory's epg_feeds folder, so the same URL
     * always hits the same cache file. Every character outside letters, digits, dot and dash
     * becomes an underscore. A name longer than 60 characters keeps only its last 60. If the
     * result ends with neither ".gz" nor ".xml", it gets ".xml.gz" when ".gz" appears anywhere in
     * the URL, else ".xml". The file is not created here, only its folder.
     */
    public static File getCacheFileForUrl(Context context, String urlStr) {
        File cacheDir = new File(context.getCacheDir(), "epg_feeds");
        if (!cacheDir.exists()) cacheDir.mkdirs();
        String safeName = urlStr.replaceAll("[^a-zA-Z0-9.-]", "_");
        if (safeName.length() > 60) safeName = safeName.substring(safeName.length() - 60);
        if (!safeName.endsWith(".gz") && !safeName.endsWith(".xml")) {
            safeName += urlStr.toLowerCase(java.util.Locale.ROOT).contains(".gz") ? ".xml.gz" : ".xml";
        }
        return new File(cacheDir, "epg_" + safeName);
    }


    /**
     * Returns a local file holding the feed, downloading only when needed. The order is cache
     * check, then an HTTP loop with conditional headers and manual redirects, then a streamed
     * write to a temporary file that replaces the cache. A 304 reply reuses the existing file and
     * refreshes its timestamp. Throws on a failed connection, a non-200 final status, more than
     * six redirects or an empty body. May return the temporary file if the rename fails.
     */
    public static File downloadFeedCached(Context context, String urlStr, SyncCallback callback) throws Exception {
        File feedFile = getCacheFileForUrl(context, urlStr);
        // The file's modification time marks when it was last fetched or confirmed, since both
        // success paths below reset it to now.
        long fileAgeMs = System.currentTimeMillis() - feedFile.lastModified();
        // Converts the configured hours to milliseconds; for example a TTL of 6 hours gives 6 ×
        // 3,600,000 = 21,600,000 ms.
        long ttlMs = eu.dorvato.app.data.util.SyncTtlManager.getEpgTtlHours(context) * 60L * 60L * 1000L;

        // 1. Controleer lokale cache geldigheid
        if (feedFile.exists() && feedFile.length() > 20_000 && fileAgeMs < ttlMs) {
            // A cached file counts only if it is over 20,000 bytes and younger than the TTL;
            // smaller files are treated as suspect and refetched even when fresh.
            Log.i(TAG, "Using cached EPG feed: " + feedFile.getName() + " (" + feedFile.length() + " bytes, age: " + fileAgeMs / 60000 + "m)");
            return feedFile;
        }


        if (callback != null) {
            callback.onProgress("Verbinden met EPG feed...", 0);
        }

        // A URL without a scheme is assumed to be plain http.
        String currentUrlStr = urlStr.trim();
        if (!currentUrlStr.startsWith("http://") && !currentUrlStr.startsWith("https://")) {
            currentUrlStr = "http://" + currentUrlStr;
        }

        try {
            // Installs a process-wide cookie manager only when none exists, so any cookies the
            // platform stores are kept across requests; failures here are ignored and do not stop
            // the download.
            if (CookieHandler.getDefault() == null) {
                CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            }
        } catch (Exception ignore) {}

        int redirectCount = 0;
        HttpURLConnection connection = null;
        String cookieHeader = null;
        // Each pass makes one request. A 200 breaks out, a 304 returns, a redirect with a Location
        // header loops with the new URL, and anything else throws. Six redirects end the loop with
        // an error.
        while (redirectCount < 6) {
            URL url = new URL(currentUrlStr);
            connection = (HttpURLConnection) url.openConnection();
            // HttpURLConnection follows same-protocol redirects itself but not switches between
            // http and https, so those replies reach the manual redirect branch below.
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(30000); // 30 seconds connection timeout
            connection.setReadTimeout(120000);   // 2 minutes read timeout

            // Gebruik een desktop user-agent
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36");
            connection.setRequestProperty("Accept", "text/xml, application/xml, application/gzip, */*");
            // Cookies captured from a previous hop's Set-Cookie headers are sent on the next hop.
            if (cookieHeader != null && !cookieHeader.isEmpty()) {
                connection.setRequestProperty("Cookie", cookieHeader);
            }

            // Voeg ETag en Last-Modified conditionele headers toe als er een cache bestand is
            if (feedFile.exists() && feedFile.length() > 0) {
                String cachedEtag = eu.dorvato.app.data.util.SyncTtlManager.getEtag(context, currentUrlStr);
                if (cachedEtag != null && !cachedEtag.isEmpty()) {
                    connection.setRequestProperty("If-None-Match", cachedEtag);
                }
                String cachedLastMod = eu.dorvato.app.data.util.SyncTtlManager.getLastModifiedHeader(context, currentUrlStr);
                if (cachedLastMod != null && !cachedLastMod.isEmpty()) {
                    connection.setRequestProperty("If-Modified-Since", cachedLastMod);
                }
            }

            int status;
            try {
                status = connection.getResponseCode();
            } catch (Exception e) {
                // Disconnects before rethrowing so a failed request does not leave the connection
                // open.
                connection.disconnect();
                throw e;
            }

            java.util.Map<String, java.util.List<String>> headers = connection.getHeaderFields();
            java.util.List<String> setCookies = headers.get("Set-Cookie");
            if (setCookies != null && !setCookies.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (String sc : setCookies) {
                    if (sb.length() > 0) sb.append("; ");
                    // Keeps only the name=value part before the first semicolon of each
                    // Set-Cookie, dropping attributes such as path or expiry, and joins them with
                    // "; ".
                    sb.append(sc.split(";")[0]);
                }
                cookieHeader = sb.toString();
            }

            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log.i(TAG, "Server returned HTTP 304 (Not Modified) for EPG: reusing " + feedFile.getName());
                // Touching the file resets its age, so the TTL check skips the network until the
                // TTL passes again.
                feedFile.setLastModified(System.currentTimeMillis());
                connection.disconnect();
                return feedFile;
            }

            if ((status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_SEE_OTHER
                    || status == 307 || status == 308)) {
                String location = connection.getHeaderField("Location");
                if (location != null && !location.isEmpty()) {
                    // A Location starting with "/" is resolved against the current protocol, host
                    // and explicit port; any other value is used as given, so a relative path
                    // without a leading slash is taken as is.
                    currentUrlStr = location.startsWith("/") ?
                            url.getProtocol() + "://" + url.getHost()
                                    + (url.getPort() != -1 ? ":" + url.getPort() : "") + location : location;
                    connection.disconnect();
                    redirectCount++;
                    continue;
                }
            }
            // A redirect status without a Location header falls through to here and fails as a
            // non-200 status.
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new java.io.IOException("Server retourneerde statuscode: " + status);
            }
            // Server returned HTTP 200, save new ETag and Last-Modified for future conditionals
            eu.dorvato.app.data.util.SyncTtlManager.saveEtagAndLastModified(
                    context,
                    currentUrlStr,
                    connection.getHeaderField("ETag"),
                    connection.getHeaderField("Last-Modified")
            );
            // On a 200, the loop exits with connection still open; the body is read below.
            break;
        }

        // Reached only when the loop ran out of redirects, because every other exit returns,
        // throws or breaks.
        if (redirectCount >= 6) {
            throw new java.io.IOException("Te veel redirects voor EPG feed");
        }

        // Writing to a sibling ".tmp" file keeps the current cache intact until the new download
        // is complete.
        File tmpFile = new File(feedFile.getAbsolutePath() + ".tmp");
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            if (callback != null) {
                callback.onProgress("Downloaden van gidsbestand...", 0);
            }

            // Stream direct met grote 64KB buffers
            is = new BufferedInputStream(connection.getInputStream(), 65536);
            fos = new FileOutputStream(tmpFile);
            byte[] buffer = new byte[65536];
            int read;
            while ((read = is.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }
            fos.flush();
        } finally {
            // Closes the output before the input and disconnects last; each close is guarded so
            // one failure does not skip the others.
            try { if (fos != null) fos.close(); } catch (Exception ignore) {}
            try { if (is != null) is.close(); } catch (Exception ignore) {}
            try { if (connection != null) connection.disconnect(); } catch (Exception ignore) {}
        }

        // An empty body is discarded and reported as an error rather than replacing the old cache.
        if (tmpFile.length() <= 0) {
            tmpFile.delete();
            throw new java.io.IOException("Gedownload EPG bestand is leeg");
        }

        // Verwijder oude cache en benoem tijdelijk bestand om als nieuwe actieve cache
        if (feedFile.exists()) {
            feedFile.delete();
        }
        // If renaming fails, the temporary file is returned so this sync can still parse it, and
        // the old cache file is already gone.
        if (!tmpFile.renameTo(feedFile)) {
            return tmpFile;
        }
        // Marks the new file as just fetched so the TTL is measured from this download.
        feedFile.setLastModified(System.currentTimeMillis());
        return feedFile;
    }

    /**
     * Pulls channel and programme elements from the feed file and writes matched programmes to the
     * database in batches of 1000. Channel elements add extra keys to the lookup map, so a
     * programme can match a channel whose feed id differs from the database id. Returns the number
     * of programmes saved, after a final flush, cache invalidation and broadcast. Exceptions in
     * opening or reading the stream propagate; errors inside a single channel or programme element
     * are ignored.
     */
    public static int parseXmltvFile(Context context, File feedFile, boolean isExternal, SyncCallback callback) throws Exception {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);

        // Haal alle streams op met hun EPG matchings
        List<DatabaseHelper.ChannelEpgInfo> infos = dbHelper.getChannelEpgInfoList();

        // Zet de thread-prioriteit naar BACKGROUND
        try {
            // Lowers the priority of whichever thread calls this method, which for the sync
            // methods is their worker thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        } catch (Exception ignore) {}

        // 1. Bouw lookup maps (XMLTV IDs -> stream ID) met multi-match support
        final class CandidateChannel {
            final String normName;
            final int streamId;
            CandidateChannel(String normName, int streamId) {
                this.normName = normName;
                this.streamId = streamId;
            }
        }
        // Keys are the stream id as text, the lowercased and normalized EPG id (a custom id wins
        // over the stored one) and the lowercased and normalized channel name, each with any alias
        // keys. A later channel with the same key replaces an earlier one, because
        // registerChannelKey always puts the key itself.
        Map<String, Integer> epgLookup = new HashMap<>(infos.size() * 5);
        // Groups candidates by the first three characters of their normalized name; names shorter
        // than three characters are never fuzzy-matched.
        Map<String, List<CandidateChannel>> nameIndex = new HashMap<>();

        for (DatabaseHelper.ChannelEpgInfo info : infos) {
            // Registering the stream id as text lets a feed that uses the app's own stream ids as
            // channel ids match directly.
            epgLookup.put(String.valueOf(info.streamId), info.streamId);
            String epgId = (info.customEpgId != null && !info.customEpgId.isEmpty()) ? info.customEpgId : info.epgId;
            if (epgId != null && !epgId.isEmpty()) {
                registerChannelKey(epgLookup, epgId.toLowerCase(Locale.ROOT).trim(), info.streamId);
                String normId = normalizeChannelName(epgId);
                if (!normId.isEmpty()) {
                    registerChannelKey(epgLookup, normId, info.streamId);
                }
            }
            if (info.name != null && !info.name.isEmpty()) {
                registerChannelKey(epgLookup, info.name.toLowerCase(Locale.ROOT).trim(), info.streamId);
                String normName = normalizeChannelName(info.name);
                if (!normName.isEmpty()) {
                    registerChannelKey(epgLookup, normName, info.streamId);
                    if (normName.length() >= 3) {
                        String prefix = normName.substring(0, 3);
                        List<CandidateChannel> prefixList = nameIndex.get(prefix);
                        if (prefixList == null) {
                            prefixList = new ArrayList<>();
                            nameIndex.put(prefix, prefixList);
                        }
                        prefixList.add(new CandidateChannel(normName, info.streamId));
                    }
                }
            }
        }

        if (callback != null) callback.onProgress("XMLTV gidsdata verwerken...", 0);

        // 2. Pull parse van het (eventueel gzip) bestand
        InputStream is = new FileInputStream(feedFile);
        InputStream bis = new BufferedInputStream(is, 65536);
        InputStream decompressedStream = bis;
        try {
            // Detecteer GZIP via mark/reset
            bis.mark(4);
            int b1 = bis.read();
            int b2 = bis.read();
            bis.reset();

            // The gzip magic bytes are 0x1f followed by 0x8b; any other start is read as plain
            // XML.
            if (b1 == 0x1f && (b2 & 0xff) == 0x8b) {
                try {
                    // The GZIPInputStream constructor reads and checks the header, so a bad header
                    // fails here and triggers the fallback.
                    decompressedStream = new GZIPInputStream(bis, 65536);
                } catch (Exception e) {
                    Log.w(TAG, "GZIP decompressie gefaald (" + e.getMessage() + "), direct terugvallen op platte XML stream");
                    // The fallback closes the buffered stream and reopens the file, because the
                    // failed gzip constructor may have consumed header bytes.
                    try { bis.close(); } catch (Exception ignore) {}
                    InputStream rawIs = new FileInputStream(feedFile);
                    decompressedStream = new BufferedInputStream(rawIs, 65536);
                }
            }

            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect it from the XML declaration or byte order
            // mark.
            parser.setInput(decompressedStream, null);

            final long now = System.currentTimeMillis();
            // Keeps programmes that end no earlier than 12 hours ago and start no later than 72
            // hours ahead; for example a show ending 13 hours ago is skipped.
            final long minWindow = now - (12L * 3600_000L);
            final long maxWindow = now + (72L * 3600_000L);

            final int BATCH_SIZE = 1000;
            java.util.List<DatabaseHelper.EpgBatchEntry> entriesBatch = new java.util.ArrayList<>(BATCH_SIZE);

            int eventType = parser.getEventType();
            int count = 0;
            // These hold the channel element currently being read; its display name resets to
            // empty for each new channel.
            String currentChannelId = null;
            String currentChannelName = "";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("channel".equalsIgnoreCase(tag)) {
                        // Fouten in een enkel kanaal-element worden overgeslagen
                        try {
                            currentChannelId = parser.getAttributeValue(null, "id");
                            currentChannelName = "";
                            // Reads to the matching </channel> and keeps the first non-blank
                            // display-name; later display-name elements do not replace it.
                            while (true) {
                                int subEventType = parser.next();
                                if (subEventType == XmlPullParser.END_DOCUMENT) break;
                                if (subEventType == XmlPullParser.START_TAG) {
                                    if ("display-name".equalsIgnoreCase(parser.getName())) {
                                        try {
                                            String dn = parser.nextText();
                                            if (dn != null && !dn.trim().isEmpty() && currentChannelName.isEmpty()) {
                                                currentChannelName = dn.trim();
                                            }
                                        } catch (Exception ignore) {}
                                    }
                                } else if (subEventType == XmlPullParser.END_TAG) {
                                    if ("channel".equalsIgnoreCase(parser.getName())) {
                                        break;
                                    }
                                }
                            }

                            // Tries exact lookups in order: lowercased id, normalized id,
                            // lowercased display name, normalized display name. The prefix search
                            // runs only after all four miss.
                            if (currentChannelId != null && !currentChannelId.isEmpty()) {
                                String normalizedId = currentChannelId.toLowerCase(Locale.ROOT).trim();
                                Integer channelStreamId = epgLookup.get(normalizedId);
                                if (channelStreamId == null) {
                                    channelStreamId = epgLookup.get(normalizeChannelName(currentChannelId));
                                }
                                if (channelStreamId == null && !currentChannelName.isEmpty()) {
                                    channelStreamId = epgLookup.get(currentChannelName.toLowerCase(Locale.ROOT).trim());
                                }
                                if (channelStreamId == null && !currentChannelName.isEmpty()) {
                                    channelStreamId = epgLookup.get(normalizeChannelName(currentChannelName));
                                }
                                if (channelStreamId == null) {
                                    String epgNormId = normalizeChannelName(currentChannelId);
                                    String epgNormName = !currentChannelName.isEmpty() ? normalizeChannelName(currentChannelName) : "";
                                    // The three-letter prefix comes from the normalized id when it
                                    // is long enough, else from the normalized name. A candidate
                                    // matches when either string starts with the other; for
                                    // example an id normalizing to "sport1extra" matches a
                                    // candidate "sport1". The first match in database order wins.
                                    if (epgNormId.length() >= 3 || epgNormName.length() >= 3) {
                                        String prefix = epgNormId.length() >= 3 ? epgNormId.substring(0, 3) : epgNormName.substring(0, 3);
                                        if (!prefix.isEmpty()) {
                                            List<CandidateChannel> candidates = nameIndex.get(prefix);
                                            if (candidates != null) {
                                                for (CandidateChannel c : candidates) {
                                                    if (!epgNormId.isEmpty() && (epgNormId.startsWith(c.normName) || c.normName.startsWith(epgNormId))) {
                                                        channelStreamId = c.streamId;
                                                        break;
                                                    }
                                                    if (!epgNormName.isEmpty() && (epgNormName.startsWith(c.normName) || c.normName.startsWith(epgNormName))) {
                                                        channelStreamId = c.streamId;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Storing the feed's own id and name forms for the matched stream
                                // lets later programme elements, which only try two lookups, find
                                // it. Matches therefore help only programmes that come after their
                                // channel element.
                                if (channelStreamId != null) {
                                    registerChannelKey(epgLookup, normalizedId, channelStreamId);
                                    String normIdStr = normalizeChannelName(currentChannelId);
                                    if (!normIdStr.isEmpty()) {
                                        registerChannelKey(epgLookup, normIdStr, channelStreamId);
                                    }
                                    if (!currentChannelName.isEmpty()) {
                                        registerChannelKey(epgLookup, currentChannelName.toLowerCase(Locale.ROOT).trim(), channelStreamId);
                                        String normNameStr = normalizeChannelName(currentChannelName);
                                        if (!normNameStr.isEmpty()) {
                                            registerChannelKey(epgLookup, normNameStr, channelStreamId);
                                        }
                                    }
                                }
                            }
                        } catch (Exception ignore) {}

                    } else if ("programme".equalsIgnoreCase(tag)) {
                        // Fouten in een enkel programma-element worden overgeslagen
                        try {
                            // Programmes are matched only by their channel attribute, lowercased
                            // and then normalized, with no name or prefix search.
                            String xmltvChannel = parser.getAttributeValue(null, "channel");
                            Integer channelStreamId = null;
                            String normalizedXmltvChannel = null;
                            if (xmltvChannel != null) {
                                normalizedXmltvChannel = xmltvChannel.toLowerCase(Locale.ROOT).trim();
                                channelStreamId = epgLookup.get(normalizedXmltvChannel);
                                if (channelStreamId == null) {
                                    channelStreamId = epgLookup.get(normalizeChannelName(xmltvChannel));
                                }
                            }



                            if (channelStreamId == null) {
                                // Unmatched programmes skip their whole subtree, so nested tags
                                // are not mistaken for top-level elements; the loop then resumes
                                // from the programme's end tag.
                                skipSubTree(parser);
                                eventType = parser.getEventType();
                                continue;
                            }

                            String startStr = parser.getAttributeValue(null, "start");
                            String stopStr = parser.getAttributeValue(null, "stop");
                            // Both times come back as 0 when unparseable, which the start > 0 test
                            // treats as invalid.
                            long startTimeMs = parseXmltvTimeRobust(startStr);
                            long stopTimeMs = parseXmltvTimeRobust(stopStr);

                            // Requires a valid start, a stop after the start, and overlap with the
                            // time window; failing any of these skips the element.
                            if (startTimeMs > 0 && stopTimeMs > startTimeMs && stopTimeMs >= minWindow && startTimeMs <= maxWindow) {
                                String title = "";
                                String descriptionText = "";
                                // If a programme has several title or desc elements, the last one
                                // read wins.
                                while (true) {
                                    int subEvtType = parser.next();
                                    if (subEvtType == XmlPullParser.END_DOCUMENT) break;
                                    if (subEvtType == XmlPullParser.START_TAG) {
                                        String subTag = parser.getName();
                                        if ("title".equalsIgnoreCase(subTag)) {
                                            try {
                                                title = parser.nextText();
                                            } catch (Exception ignore) {}
                                        } else if ("desc".equalsIgnoreCase(subTag)) {
                                            try {
                                                descriptionText = parser.nextText();
                                            } catch (Exception ignore) {}
                                        }
                                    } else if (subEvtType == XmlPullParser.END_TAG) {
                                        if ("programme".equalsIgnoreCase(parser.getName())) {
                                            break;
                                        }
                                    }
                                }

                                // Programmes with an empty title are dropped and not counted.
                                if (title != null && !title.isEmpty()) {
                                    // The slot id combines stream id and start time, with an
                                    // "ext_" prefix for external feeds; for example stream 42
                                    // starting at 1,000,000 ms gives "ext_42_1000000" when
                                    // external, else "42_1000000".
                                    String slotId = (isExternal ? "ext_" : "") + channelStreamId + "_" + startTimeMs;
                                    entriesBatch.add(new DatabaseHelper.EpgBatchEntry(
                                            channelStreamId, slotId, title.trim(),
                                            descriptionText != null ? descriptionText.trim() : "",
                                            startTimeMs, stopTimeMs
                                    ));
                                    count++;

                                    // Flushes every 1000 entries to bound memory, and reports
                                    // progress only at these flushes.
                                    if (entriesBatch.size() >= BATCH_SIZE) {
                                        if (isExternal) {
                                            dbHelper.saveEpgSlotsBulkExternal(entriesBatch);
                                        } else {
                                            dbHelper.saveEpgSlotsBulk(entriesBatch);
                                        }
                                        // The list is reused after each flush, so the bulk-save
                                        // methods must not keep a reference to it.
                                        entriesBatch.clear();
                                        if (callback != null) callback.onProgress("EPG: " + count + " programma's geladen...", count);
                                    }
                                }
                            } else {
                                // Out-of-window or badly timed programmes are skipped whole, the
                                // same way as unmatched ones.
                                skipSubTree(parser);
                                eventType = parser.getEventType();
                                continue;
                            }
                        } catch (Exception ignore) {}
                    }
                }
                eventType = parser.next();
            }

            // Saves the last partial batch, which holds fewer than 1000 entries.
            if (!entriesBatch.isEmpty()) {
                if (isExternal) {
                    dbHelper.saveEpgSlotsBulkExternal(entriesBatch);
                } else {
                    dbHelper.saveEpgSlotsBulk(entriesBatch);
                }
                entriesBatch.clear();
            }

            // Invalidation happens after all writes, so readers rebuild from the complete new
            // data; the broadcast follows so listeners see the new data.
            dbHelper.invalidateEpgCache();

            try {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("eu.dorvato.epg.synced"));
            } catch (Exception ignore) {}

            if (callback != null) {
                callback.onSuccess(count);
            }
            return count;
        } finally {
            // Closing the outermost stream also closes the streams it wraps.
            try { decompressedStream.close(); } catch (Exception ignore) {}
        }
    }

    // Register known alias keys for a channel so differently named XMLTV ids map to the same stream.
    private static void registerChannelKey(Map<String, Integer> map, String key, int streamId) {
        // Empty or null keys are ignored. The key itself always overwrites the map entry, but
        // alias keys are added only if absent, so an alias never replaces an existing mapping. A
        // key in a listed pair also registers its partner; several keys register two aliases.
        if (key == null || key.isEmpty()) return;
        map.put(key, streamId);
        if ("vrt1".equals(key)) {
            if (!map.containsKey("een")) map.put("een", streamId);
        } else if ("een".equals(key)) {
            if (!map.containsKey("vrt1")) map.put("vrt1", streamId);
        } else if ("canvas".equals(key)) {
            if (!map.containsKey("vrtcanvas")) map.put("vrtcanvas", streamId);
        } else if ("vrtcanvas".equals(key)) {
            if (!map.containsKey("canvas")) map.put("canvas", streamId);
        } else if ("ketnet".equals(key)) {
            if (!map.containsKey("vrtketnet")) map.put("vrtketnet", streamId);
        } else if ("vrtketnet".equals(key)) {
            if (!map.containsKey("ketnet")) map.put("ketnet", streamId);
        } else if ("viaplaytv".equals(key)) {
            if (!map.containsKey("sbs9")) map.put("sbs9", streamId);
        } else if ("sbs9".equals(key)) {
            if (!map.containsKey("viaplaytv")) map.put("viaplaytv", streamId);
        } else if ("starchannel".equals(key)) {
            if (!map.containsKey("fox")) map.put("fox", streamId);
        } else if ("fox".equals(key)) {
            if (!map.containsKey("starchannel")) map.put("starchannel", streamId);
        } else if ("espn1".equals(key)) {
            if (!map.containsKey("espn")) map.put("espn", streamId);
        } else if ("espn".equals(key)) {
            if (!map.containsKey("espn1")) map.put("espn1", streamId);
        } else if ("ziggosport".equals(key)) {
            if (!map.containsKey("ziggosportselect")) map.put("ziggosportselect", streamId);
            if (!map.containsKey("ziggosport1")) map.put("ziggosport1", streamId);
        } else if ("ziggosportselect".equals(key)) {
            if (!map.containsKey("ziggosport")) map.put("ziggosport", streamId);
            if (!map.containsKey("ziggosport1")) map.put("ziggosport1", streamId);
        } else if ("veronica".equals(key)) {
            if (!map.containsKey("veronicadisneyxd")) map.put("veronicadisneyxd", streamId);
        } else if ("veronicadisneyxd".equals(key)) {
            if (!map.containsKey("veronica")) map.put("veronica", streamId);
        } else if ("discovery".equals(key)) {
            if (!map.containsKey("discoverychannel")) map.put("discoverychannel", streamId);
        } else if ("discoverychannel".equals(key)) {
            if (!map.containsKey("discovery")) map.put("discovery", streamId);
        } else if ("nationalgeographic".equals(key)) {
            if (!map.containsKey("natgeo")) map.put("natgeo", streamId);
            if (!map.containsKey("nationalgeographicchannel")) map.put("nationalgeographicchannel", streamId);
        } else if ("npo1".equals(key)) {
            if (!map.containsKey("nederland1")) map.put("nederland1", streamId);
            if (!map.containsKey("ned1")) map.put("ned1", streamId);
        } else if ("nederland1".equals(key) || "ned1".equals(key)) {
            if (!map.containsKey("npo1")) map.put("npo1", streamId);
        } else if ("npo2".equals(key)) {
            if (!map.containsKey("nederland2")) map.put("nederland2", streamId);
            if (!map.containsKey("ned2")) map.put("ned2", streamId);
        } else if ("nederland2".equals(key) || "ned2".equals(key)) {
            if (!map.containsKey("npo2")) map.put("npo2", streamId);
        } else if ("npo3".equals(key)) {
            if (!map.containsKey("nederland3")) map.put("nederland3", streamId);
            if (!map.containsKey("ned3")) map.put("ned3", streamId);
        } else if ("nederland3".equals(key) || "ned3".equals(key)) {
            if (!map.containsKey("npo3")) map.put("npo3", streamId);
        } else if ("play4".equals(key)) {
            if (!map.containsKey("vier")) map.put("vier", streamId);
        } else if ("vier".equals(key)) {
            if (!map.containsKey("play4")) map.put("play4", streamId);
        } else if ("play5".equals(key)) {
            if (!map.containsKey("vijf")) map.put("vijf", streamId);
        } else if ("vijf".equals(key)) {
            if (!map.containsKey("play5")) map.put("play5", streamId);
        } else if ("play6".equals(key)) {
            if (!map.containsKey("zes")) map.put("zes", streamId);
        } else if ("zes".equals(key)) {
            if (!map.containsKey("play6")) map.put("play6", streamId);
        } else if ("play7".equals(key)) {
            if (!map.containsKey("zeven")) map.put("zeven", streamId);
        } else if ("zeven".equals(key)) {
            if (!map.containsKey("play7")) map.put("play7", streamId);
        } else if ("vtm".equals(key)) {
            if (!map.containsKey("vtm1")) map.put("vtm1", streamId);
        } else if ("vtm1".equals(key)) {
            if (!map.containsKey("vtm")) map.put("vtm", streamId);
        }
    }

    /**
     * Expects the parser on a START_TAG and advances to its matching END_TAG by counting depth. It
     * stops early at the end of the document.
     */
    private static void skipSubTree(XmlPullParser parser) throws Exception {
        int depth = 1;
        while (depth > 0) {
            int evt = parser.next();
            if (evt == XmlPullParser.START_TAG) {
                depth++;
            } else if (evt == XmlPullParser.END_TAG) {
                depth--;
            } else if (evt == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
    }

    /**
     * Reduces a channel id or name to lowercase letters and digits for fuzzy comparison; null
     * gives "". For example "NL | Sport 1 HD" loses the "nl | " prefix and the "hd" tag, then
     * spaces, giving "sport1".
     */
    public static String normalizeChannelName(String name) {
        if (name == null) return "";
        // Turns "+" into the word "plus" so names that differ only by a plus sign stay distinct
        // after symbols are stripped.
        String clean = name.replace("+", " plus ");
        clean = java.text.Normalizer.normalize(clean, java.text.Normalizer.Form.NFD);
        // NFD splits accented letters into base letter plus combining mark, and this line removes
        // the marks, so an e with an acute accent becomes plain "e".
        clean = clean.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        clean = clean.toLowerCase(java.util.Locale.ROOT).trim();

        String previous;
        // Repeats until nothing changes, so stacked prefixes such as a bracketed tag followed by a
        // country code are all removed.
        do {
            previous = clean;
            // 1. Strip bracketed group tags (e.g. |SHOWTIME|, [US], (UK), [HEVC])
            clean = clean.replaceAll("^[|\\[\\(][a-z0-9_\\-/\\s\\\\]+[|\\]\\)]\\s*[:|\\-]?\\s*", "");

            // 2. Strip leading country, region and quality prefixes followed by a separator (:, |, -, _, ., /, > or space)
            clean = clean.replaceAll("^(?:nl|be|de|fr|es|it|pt|uk|us|tr|pl|se|no|dk|fi|gr|al|exyu|nederland|belgie|germany|deutschland|france|16k|8k|4k|2k|fhd|uhd|hd|sd|vip|raw)(?:[-/](?:nl|be|de|fr|uk|us))?\\s*[:|\\-_./>\\s]+\\s*(?!\\d+$)", "");
        } while (!clean.equals(previous));

        // 3. Strip remaining bracketed parts, quality tags, a trailing extension and all non-alphanumeric characters
        clean = clean.replaceAll("[\n\\(\\[][^\n\\)\\]]*[\n\\)\\]]", " ");
        clean = clean.replaceAll("\\b(16k|8k|4k|2k|fhd|uhd|hd|sd|hevc|h\\.?265|h\\.?264|1080p\\d*|1080i|720p\\d*|576i|\\d+fps|\\d+\\s*fps|raw|backup|vip|hdr10\\+?|hdr|dolby|5\\.1|stereo|hq|direct|stream|ott)\\b", " ");
        // Drops a trailing dot plus two to four letters, such as a domain-like suffix, before the
        // remaining punctuation is removed.
        clean = clean.replaceAll("\\.[a-z]{2,4}$", "");
        clean = clean.replaceAll("[^a-z0-9]", "");
        return clean.trim();
    }

    /**
     * Converts a proleptic Gregorian date to days since 1970-01-01. The year is shifted so it
     * starts in March, which puts the leap day at its end. Era is a 400-year cycle of 146,097
     * days; for example 1970-01-01 gives era 4 and day-of-era 135,080, so 4 × 146,097 + 135,080 −
     * 719,468 = 0.
     */
    private static long daysFromCivil(int y, int m, int d) {
        if (m <= 2) y -= 1;
        int era = (y >= 0 ? y : y - 399) / 400;
        int yoe = (y - era * 400);
        int doy = (153 * (m > 2 ? m - 3 : m + 9) + 2) / 5 + d - 1;
        int doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
        return era * 146097L + doe - 719468L;
    }

    /**
     * Parses "YYYYMMDDhhmmss" with an optional "+hhmm" or "-hhmm" offset into epoch milliseconds,
     * or 0 on failure. Digits are taken by position and other characters are skipped, so
     * separators within the date are tolerated. Seconds may be missing, but at least 12 digits are
     * required.
     */
    public static long parseXmltvTimeRobust(String xmltvTime) {
        if (xmltvTime == null || xmltvTime.length() < 10) return 0;
        try {
            int year = 0, month = 0, day = 0, hour = 0, minute = 0, second = 0;
            int digits = 0;
            int offSign = 0;
            int offHour = 0, offMin = 0;
            int offsetDigits = 0;

            for (int i = 0; i < xmltvTime.length(); i++) {
                char c = xmltvTime.charAt(i);
                // Once a sign is seen, digits fill the offset as hhmm and the date fields stop
                // changing.
                if (offSign != 0) {
                    if (c >= '0' && c <= '9') {
                        offsetDigits++;
                        if (offsetDigits == 1) offHour = (c - '0') * 10;
                        else if (offsetDigits == 2) offHour += (c - '0');
                        else if (offsetDigits == 3) offMin = (c - '0') * 10;
                        else if (offsetDigits == 4) offMin += (c - '0');
                    }
                } else if (c >= '0' && c <= '9') {
                    digits++;
                    if (digits == 1) year += (c - '0') * 1000;
                    else if (digits == 2) year += (c - '0') * 100;
                    else if (digits == 3) year += (c - '0') * 10;
                    else if (digits == 4) year += (c - '0');
                    else if (digits == 5) month += (c - '0') * 10;
                    else if (digits == 6) month += (c - '0');
                    else if (digits == 7) day += (c - '0') * 10;
                    else if (digits == 8) day += (c - '0');
                    else if (digits == 9) hour += (c - '0') * 10;
                    else if (digits == 10) hour += (c - '0');
                    else if (digits == 11) minute += (c - '0') * 10;
                    else if (digits == 12) minute += (c - '0');
                    else if (digits == 13) second += (c - '0') * 10;
                    else if (digits == 14) second += (c - '0');
                } else if (digits >= 12) {
                    if (c == '+') offSign = 1;
                    else if (c == '-') offSign = -1;
                }
            }

            // Rejects dates before 1970 and months or days out of range; the day check does not
            // depend on the month.
            if (digits < 12 || year < 1970 || month < 1 || month > 12 || day < 1 || day > 31) {
                return 0;
            }

            long days = daysFromCivil(year, month, day);
            long utcSeconds = days * 86400L + hour * 3600L + minute * 60L + second;
            long utcMillis = utcSeconds * 1000L;

            if (offSign != 0 && offsetDigits >= 2) {
                // The offset is subtracted to get UTC; for example "+0130" gives (60 + 30) × 60 =
                // 5,400 s, so 5,400,000 ms is removed, and "-0500" adds 18,000,000 ms.
                long offsetSeconds = (offHour * 60 + offMin) * 60L * (long)offSign;
                utcMillis -= offsetSeconds * 1000L;
            } else {
                // Naive XMLTV time without offset: treat as local time
                java.util.TimeZone tz = java.util.TimeZone.getDefault();
                // The default time zone's offset is looked up at the wall-clock time read as if it
                // were UTC.
                utcMillis -= tz.getOffset(utcMillis);
            }
            return utcMillis;
        } catch (Exception e) {
            // Any failure gives 0, which callers treat as an invalid time.
            return 0;
        }
    }
}
