/*
 * Searches the rest.opensubtitles.org search endpoint for subtitles on a background thread, and
 * downloads a chosen hit into the app cache. A search first tries an IMDb-id URL, then a cleaned
 * title with a year (films only), then the cleaned title alone. Each attempt goes through
 * executeSearch, which follows at most one redirect by hand and passes the JSON body to
 * parseLegacyJson; rankResults then reorders the accepted list in place. Both callback interfaces
 * are called on the worker thread, not the caller's thread. downloadSubtitle takes an item from a
 * search, builds a URL from its file id when the link is empty, and writes the body, gunzipped
 * where needed, to a new .srt file.
 */
package eu.dorvato.app.data.api;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenSubtitlesClient {

    private static final String TAG = "OpenSubtitlesClient";
    private static final String LEGACY_BASE_URL = "https://rest.opensubtitles.org/search";
    /**
     * Sent as X-User-Agent on both search requests, but as User-Agent only on the redirected
     * download request; the first download request carries neither header.
     */
    private static final String LEGACY_USER_AGENT = "TemporaryUserAgent";

    /**
     * One search hit. The constructor sets the identity and download fields; parseLegacyJson fills
     * movieName, movieYear, score, downloadCount and imdbId afterwards, and rankResults reads
     * them.
     */
    public static class SubtitleItem {
        public String id;
        public String language;
        public String languageName;
        public String release;
        public String downloadUrl;
        public int fileId;
        public String movieName;
        public String movieYear;
        public double score;
        public int downloadCount;
        public String imdbId;

        public SubtitleItem(String id, String language, String languageName, String release, String downloadUrl, int fileId) {
            this.id = id;
            this.language = language != null ? language : "nl";
            // Falls back to the raw argument, not to the "nl" default above, so a null language
            // leaves languageName null.
            this.languageName = languageName != null ? languageName : language;
            this.release = release != null ? release : "";
            this.downloadUrl = downloadUrl; // Is soms leeg uit legacy API, we bouwen hem dan zelf
            this.fileId = fileId;
        }
    }

    /**
     * Both methods run on the search worker thread, so a UI caller must switch threads itself.
     */
    public interface SearchCallback {
        void onResults(List<SubtitleItem> results);
        void onError(String error);
    }

    public interface DownloadCallback {
        void onSuccess(File file, String language);
        void onError(String error);
    }

    /**
     * Zoek ondertitels op basis van titel en afleveringsnummers.
     * Ondersteunt opgeschoonde titels en haalt een jaartal uit de titel indien aanwezig.
     */
    public static void searchSubtitles(String title, int season, int episode, String language, SearchCallback callback) {
        // With null year and imdbId only the title strategies run, but a "(1999)" in the title can
        // still supply the year.
        searchSubtitles(title, null, null, season, episode, language, callback);
    }

    /**
     * Zoek ondertitels op basis van titel, jaartal, IMDb ID en afleveringsnummers.
     */
    public static void searchSubtitles(String title, String year, String imdbId, int season, int episode, String language, SearchCallback callback) {
        // The thread is started and not returned, so a search cannot be cancelled or joined.
        new Thread(() -> {
            try {
                String queryTitle = title != null ? title.trim() : "";
                // A search needs a non-blank title or a non-empty IMDb id; with neither it reports
                // an error and makes no request.
                if (queryTitle.isEmpty() && (imdbId == null || imdbId.isEmpty())) {
                    if (callback != null) {
                        callback.onError("Geen zoektitel opgegeven");
                    }
                    return;
                }

                // Converted once and reused by every attempt below.
                String subLang = toSubLanguageId(language);

                // STRATEGIE 1: Zoek op exacte IMDb ID indien bekend (zeer betrouwbaar)
                if (imdbId != null && !imdbId.isEmpty()) {
                    // Keeps digits only, so "tt0133093" becomes "0133093"; an id with no digits
                    // skips this strategy.
                    String cleanImdb = imdbId.replaceAll("[^0-9]", "");
                    if (!cleanImdb.isEmpty()) {
                        String imdbUrl = buildImdbUrl(cleanImdb, subLang, season, episode);
                        List<SubtitleItem> imdbResults = executeSearch(imdbUrl);
                        // Both null (request failed) and an empty list fall through to the title
                        // strategies.
                        if (imdbResults != null && !imdbResults.isEmpty()) {
                            // Ranked against the raw title and the caller's year, which may be
                            // null, rather than the cleaned values.
                            rankResults(imdbResults, queryTitle, year);
                            if (callback != null) {
                                callback.onResults(imdbResults);
                            }
                            return;
                        }
                    }
                }

                // STRATEGIE 2: Strip landcodes en jaren van de titel
                String cleanTitle = queryTitle;
                // Drops a leading tag of 2 to 4 uppercase letters or digits followed by -, :, | or
                // /, so "NL - Up (2009)" becomes "Up (2009)".
                cleanTitle = cleanTitle.replaceAll("^[A-Z0-9]{2,4}\\s*[-:|/]\\s*", "");

                String cleanYear = year;
                java.util.regex.Pattern yp = java.util.regex.Pattern.compile("\\((\\d{4})\\)");
                java.util.regex.Matcher ym = yp.matcher(cleanTitle);
                // A parenthesised year from the title is used only when the caller gave none; the
                // caller's year wins.
                if (ym.find() && (cleanYear == null || cleanYear.isEmpty())) {
                    cleanYear = ym.group(1);
                }
                // Removes the first "(dddd)" and everything after it: "Up (2009) HD" becomes "Up".
                cleanTitle = cleanTitle.replaceAll("\\s*\\(\\d{4}\\).*", "").trim();
                if (cleanTitle.isEmpty()) {
                    // Covers a title that was only a tag and a year: "NL - (2009)" strips to ""
                    // above, so this retries without removing the tag and gives "NL -".
                    cleanTitle = queryTitle.replaceAll("\\s*\\(\\d{4}\\).*", "").trim();
                }
                if (cleanTitle.isEmpty()) {
                    // Last fallback, e.g. a title of just "(2009)" is searched as "(2009)".
                    cleanTitle = queryTitle.trim();
                }

                // Eerste poging in rest.opensubtitles.org met jaartal indien beschikbaar
                if (cleanYear != null && !cleanYear.isEmpty() && season <= 0) {
                    String url1 = buildTitleUrl(cleanTitle, subLang, cleanYear, season, episode);
                    List<SubtitleItem> res1 = executeSearch(url1);
                    // Only a non-empty list is accepted here; otherwise the query without a year
                    // runs.
                    if (res1 != null && !res1.isEmpty()) {
                        rankResults(res1, cleanTitle, cleanYear);
                        if (callback != null) {
                            callback.onResults(res1);
                        }
                        return;
                    }
                }

                // Tweede poging: zonder jaartal
                String url2 = buildTitleUrl(cleanTitle, subLang, null, season, episode);
                List<SubtitleItem> res2 = executeSearch(url2);
                // A failed last request yields an empty list through onResults, not onError, so
                // callers see "no results".
                if (res2 != null) {
                    rankResults(res2, cleanTitle, cleanYear);
                }
                if (callback != null) {
                    callback.onResults(res2 != null ? res2 : new java.util.ArrayList<>());
                }

            } catch (Exception e) {
                Log.e(TAG, "Error searching subtitles", e);
                if (callback != null) {
                    callback.onError(e.getMessage() != null ? e.getMessage() : "Netwerkfout");
                }
            }
        }).start();
    }

    /**
     * Builds e.g. ".../search/query-the%20matrix/movieyear-1999/sublanguageid-dut,eng"; the title
     * is lowercased with Locale.ROOT and URL-encoded, with "+" turned into "%20" because it sits
     * in a path segment.
     */
    private static String buildTitleUrl(String title, String language, String year, int season, int episode) {
        try {
            StringBuilder sb = new StringBuilder(LEGACY_BASE_URL + "/query-");
            sb.append(URLEncoder.encode(title.toLowerCase(Locale.ROOT), "UTF-8").replace("+", "%20"));
            
            if (year != null && !year.isEmpty()) {
                sb.append("/movieyear-").append(year);
            }
            if (language != null && !language.isEmpty() && !"all".equalsIgnoreCase(language)) {
                sb.append("/sublanguageid-").append(language);
            }
            // Season and episode are added only when both are positive; a season alone is ignored.
            if (season > 0 && episode > 0) {
                sb.append("/season-").append(season);
                sb.append("/episode-").append(episode);
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "Error building title URL", e);
            // On an encoding failure the bare search URL is returned and requested as-is.
            return LEGACY_BASE_URL;
        }
    }

    /**
     * Same segment order as buildTitleUrl; expects the id already reduced to digits.
     */
    private static String buildImdbUrl(String imdbId, String language, int season, int episode) {
        StringBuilder sb = new StringBuilder(LEGACY_BASE_URL + "/imdbid-");
        sb.append(imdbId);
        if (language != null && !language.isEmpty() && !"all".equalsIgnoreCase(language)) {
            sb.append("/sublanguageid-").append(language);
        }
        if (season > 0 && episode > 0) {
            sb.append("/season-").append(season);
            sb.append("/episode-").append(episode);
        }
        return sb.toString();
    }

    /**
     * Returns the parsed list on a 2xx status, and null on any other status or exception; callers
     * treat null as a failed attempt.
     */
    private static List<SubtitleItem> executeSearch(String urlStr) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(ServiceHosts.resolve(urlStr));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Automatic redirects are off so the Location header can be rewritten before it is
            // followed.
            conn.setInstanceFollowRedirects(false); // Wij beheren redirects zelf (zoals de _/ host)
            conn.setRequestProperty("X-User-Agent", LEGACY_USER_AGENT);
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(10000);

            int responseCode = conn.getResponseCode();
            if (responseCode == 301 || responseCode == 302 || responseCode == 307 || responseCode == 308) {
                String location = conn.getHeaderField("Location");
                if (location != null && !location.isEmpty()) {
                    // Handel pseudo-domeinen van OpenSubtitles af (zoals https://_/download/)
                    if (location.startsWith("https://_/") || location.startsWith("http://_/")) {
                        location = location.replaceFirst("https?://_/", "https://rest.opensubtitles.org/");
                    } else if (location.startsWith("/")) {
                        location = "https://rest.opensubtitles.org" + location;
                    }
                    // The redirect connection keeps default redirect handling but gets the same
                    // headers and timeouts; any 3xx it still returns ends in the non-2xx branch
                    // below.
                    conn.disconnect();
                    url = new URL(ServiceHosts.resolve(location));
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("X-User-Agent", LEGACY_USER_AGENT);
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(10000);
                    responseCode = conn.getResponseCode();
                }
            }

            if (responseCode >= 200 && responseCode < 300) {
                // Lines are joined without separators, which JSON tolerates; bytes are decoded
                // with the platform default charset.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                return parseLegacyJson(sb.toString());
            } else {
                Log.w(TAG, "Search response code: " + responseCode + " for URL: " + urlStr);
                return null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error executing search: " + urlStr, e);
            return null;
        } finally {
            // Disconnects whichever connection is current, including after a redirect.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Sorteert en scoort resultaten op basis van jaar-match en titel-overeenkomsten.
     */
    private static void rankResults(List<SubtitleItem> results, String title, String year) {
        // Zero or one item needs no ordering.
        if (results == null || results.size() <= 1) {
            return;
        }
        final String queryT = title != null ? title.toLowerCase(Locale.ROOT).trim() : "";
        final String queryY = year != null ? year.trim() : "";

        // Sorts from highest to lowest rank; Collections.sort is stable, so items with equal rank
        // keep the server's order.
        Collections.sort(results, new Comparator<SubtitleItem>() {
            @Override
            public int compare(SubtitleItem a, SubtitleItem b) {
                double ra = computeRank(a);
                double rb = computeRank(b);
                return Double.compare(rb, ra); // Hoog naar laag
            }

            // Example: score 7.5, matching year +50, exact title +20, 1000 downloads
            // +log10(1000)=3, giving a rank of 80.5; downloads add at most 5 points (100000 or
            // more).
            private double computeRank(SubtitleItem item) {
                // Taken from MovieScore, or from Score when that is zero, in parseLegacyJson.
                double sc = item.score; // Core score from OpenSubtitles
                
                // Jaartal match (Hoog gewicht)
                if (!queryY.isEmpty() && item.movieYear != null && item.movieYear.equals(queryY)) {
                    sc += 50.0;
                }
                
                // Titel match (Naam)
                if (!queryT.isEmpty() && item.movieName != null) {
                    String itemT = item.movieName.toLowerCase(Locale.ROOT).trim();
                    if (itemT.equals(queryT)) {
                        sc += 20.0;
                    } else if (itemT.contains(queryT) || queryT.contains(itemT)) {
                        sc += 10.0;
                    }
                }
                
                // Extra gewicht voor aantal downloads
                if (item.downloadCount > 0) {
                    // Logaritmische schaal, maximaal +5 punten
                    sc += Math.min(Math.log10(item.downloadCount), 5.0);
                }
                
                return sc;
            }
        });
    }

    /**
     * Never returns null: a body that is not a JSON array, or a malformed entry, is logged, and
     * items parsed before the failure are kept.
     */
    private static List<SubtitleItem> parseLegacyJson(String json) {
        List<SubtitleItem> items = new java.util.ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                
                String id = obj.optString("IDSubtitle", "");
                // Language comes from ISO639, then SubLanguageID, then "nl" when neither key is
                // present.
                String lang = obj.optString("ISO639", obj.optString("SubLanguageID", "nl"));
                String langName = obj.optString("LanguageName", "");
                String release = obj.optString("MovieReleaseName", "").trim();
                // Release text falls back from MovieReleaseName to SubFileName, and below to the
                // movie name and year.
                if (release.isEmpty()) {
                    release = obj.optString("SubFileName", "");
                }
                
                String downloadUrl = obj.optString("SubDownloadLink", "");
                int fileId = obj.optInt("IDSubtitleFile", 0);

                if (langName.isEmpty()) {
                    // Only reached when the server sent no LanguageName.
                    langName = getLanguageDisplayName(lang);
                }

                // Filmmetadata uitlezen
                String movieName = obj.optString("MovieName", "");
                String movieYear = obj.optString("MovieYear", "");
                double movieScore = obj.optDouble("MovieScore", 0.0);
                // A zero MovieScore counts as missing and Score is tried instead.
                if (movieScore == 0.0) {
                    movieScore = obj.optDouble("Score", 0.0);
                }
                int downloadCount = obj.optInt("SubDownloadsCnt", 0);
                String imdbId = obj.optString("IDMovieImdb", "");

                // Zorg dat alles een goede titelbeschrijving (release) heeft
                if (release.isEmpty()) {
                    // Gives e.g. "Up (2009)", or an empty string when MovieName is missing too.
                    release = !movieYear.isEmpty() ? movieName + " (" + movieYear + ")" : movieName;
                }

                // Entries with neither a download link nor a positive file id are dropped, because
                // downloadSubtitle could not fetch them.
                if (!downloadUrl.isEmpty() || fileId > 0) {
                    SubtitleItem item = new SubtitleItem(id, lang, langName, release, downloadUrl, fileId);
                    item.movieName = movieName;
                    item.movieYear = movieYear;
                    item.score = movieScore;
                    item.downloadCount = downloadCount;
                    item.imdbId = imdbId;
                    items.add(item);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse legacy subtitles JSON", e);
        }
        return items;
    }

    /**
     * Vertaal interne DorvaTo taalcodes naar OpenSubtitles API-ondersteunde ISO 639-2 taal-IDs.
     */
    private static String toSubLanguageId(String language) {
        // Null, blank or "all" becomes "all", which both URL builders treat as no language filter.
        if (language == null || language.trim().isEmpty() || "all".equalsIgnoreCase(language.trim())) {
            return "all";
        }
        
        StringBuilder ids = new StringBuilder();
        // Splits on commas or plus signs, so "nl+en" becomes "dut,eng"; unknown codes pass through
        // lowercased, e.g. "nl, xx" becomes "dut,xx".
        String[] codes = language.split("[,+]");
        for (String code : codes) {
            String lower = code.trim().toLowerCase(Locale.ROOT);
            if (lower.isEmpty()) continue;
            
            String id = lower;
            switch (lower) {
                case "nl": id = "dut"; break;
                case "en": id = "eng"; break;
                case "fr": id = "fre"; break;
                case "de": id = "ger"; break;
                case "ar": id = "ara"; break;
                case "tr": id = "tur"; break;
                case "es": id = "spa"; break;
                case "it": id = "ita"; break;
                case "ru": id = "rus"; break;
                case "pt": id = "por"; break;
                case "pl": id = "pol"; break;
                case "el": id = "gre"; break;
                case "all": id = "all"; break;
            }
            if (ids.length() > 0) {
                ids.append(",");
            }
            ids.append(id);
        }
        // An input of only separators, such as ",", splits to nothing and falls back to "dut,eng".
        return ids.length() > 0 ? ids.toString() : "dut,eng";
    }

    /**
     * Accepts two- and three-letter codes and returns Dutch names; codes it does not map,
     * including "pl" and "ru", are upper-cased, e.g. "pol" becomes "POL".
     */
    private static String getLanguageDisplayName(String lang) {
        if (lang == null) return "Onbekend";
        switch (lang.toLowerCase()) {
            case "nl": case "dut": return "Nederlands";
            case "en": case "eng": return "Engels";
            case "fr": case "fre": case "fra": return "Frans";
            case "de": case "ger": case "deu": return "Duits";
            case "it": case "ita": return "Italiaans";
            case "es": case "spa": return "Spaans";
            case "pt": case "por": return "Portugees";
            case "ar": case "ara": return "Arabisch";
            case "tr": case "tur": return "Turks";
            default: return lang.toUpperCase();
        }
    }

    /**
     * Download en pak onderschriften DIRECT uit naar de lokale cache van de toestel.
     */
    public static void downloadSubtitle(Context context, SubtitleItem item, DownloadCallback callback) {
        // The item must be non-null; the context is used only to find the cache directory.
        new Thread(() -> {
            try {
                String downloadUrl = item.downloadUrl;
                if (downloadUrl == null || downloadUrl.isEmpty()) {
                    // The built URL ends in ".gz", so the decompression check below applies to it.
                    if (item.fileId > 0) {
                        // Zonder download-link de URL opbouwen uit het bestands-ID; een redirect wordt hieronder gevolgd.
                        downloadUrl = "https://dl.opensubtitles.org/en/download/src-api/vrf-/filead/" + item.fileId + ".gz";
                    } else {
                        if (callback != null) {
                            callback.onError("Geen download-link beschikbaar");
                        }
                        return;
                    }
                }

                URL downloadUrlObj = new URL(ServiceHosts.resolve(downloadUrl));
                HttpURLConnection downloadConn = (HttpURLConnection) downloadUrlObj.openConnection();
                downloadConn.setInstanceFollowRedirects(false);
                downloadConn.setConnectTimeout(8000);
                downloadConn.setReadTimeout(12000);

                int downloadCode = downloadConn.getResponseCode();
                // One redirect is followed by hand, with the "_" pseudo-host mapped to
                // dl.opensubtitles.org; the new connection sends its request when getInputStream
                // is called below.
                if (downloadCode == 301 || downloadCode == 302 || downloadCode == 307 || downloadCode == 308) {
                    String location = downloadConn.getHeaderField("Location");
                    if (location != null && !location.isEmpty()) {
                        if (location.startsWith("https://_/") || location.startsWith("http://_/")) {
                            location = location.replaceFirst("https?://_/", "https://dl.opensubtitles.org/");
                        } else if (location.startsWith("/")) {
                            location = "https://dl.opensubtitles.org" + location;
                        }
                        downloadConn.disconnect();
                        downloadUrlObj = new URL(ServiceHosts.resolve(location));
                        downloadConn = (HttpURLConnection) downloadUrlObj.openConnection();
                        downloadConn.setRequestProperty("User-Agent", LEGACY_USER_AGENT);
                        downloadConn.setConnectTimeout(8000);
                        downloadConn.setReadTimeout(12000);
                    }
                }

                // Bestand opslaan in cache directory voor subtitels
                File cacheDir = new File(context.getCacheDir(), "subtitles");
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                // Names like "sub_<millis>_nl.srt" keep successive downloads apart; the ".srt"
                // suffix is used whatever format the server sends.
                File subFile = new File(cacheDir, "sub_" + System.currentTimeMillis() + "_" + item.language + ".srt");

                // An HTTP error status makes this throw, which reaches the outer catch and
                // onError.
                InputStream rawStream = downloadConn.getInputStream();
                InputStream finalInputStream;

                // Uitpakken als de URL op .gz eindigt of de server GZIP-codering meldt
                if (downloadUrl.endsWith(".gz") || "gzip".equalsIgnoreCase(downloadConn.getContentEncoding())) {
                    finalInputStream = new GZIPInputStream(rawStream);
                } else {
                    finalInputStream = rawStream;
                }

                // If writing fails, the partial file is deleted and the exception rethrown to the
                // outer catch; the streams and connection are closed on every path.
                try {
                    FileOutputStream fos = new FileOutputStream(subFile);
                    try {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = finalInputStream.read(buffer)) != -1) {
                            fos.write(buffer, 0, bytesRead);
                        }
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                } catch (Exception e) {
                    subFile.delete();
                    throw e;
                } finally {
                    finalInputStream.close();
                    rawStream.close();
                    downloadConn.disconnect();
                }

                // onSuccess receives the finished file and the item's language, not the language
                // read from the server.
                if (callback != null) {
                    callback.onSuccess(subFile, item.language);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error downloading subtitle", e);
                if (callback != null) {
                    callback.onError(e.getMessage() != null ? e.getMessage() : "Download mislukt");
                }
            }
        }).start();
    }
}
