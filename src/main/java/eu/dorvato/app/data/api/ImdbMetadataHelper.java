/*
 * Looks up film and series metadata for a raw catalog title. cleanTitle and extractYear turn the
 * title into a search term and a year, and remote JSON endpoints then fill one ImdbResult.
 * fetchQuickInfo runs one IMDb suggestion search plus a ratings API lookup. fetchMetadata also
 * resolves a known id and pulls plot, cast, director, genre, rating and trailer from a meta
 * service. All lookups share one static LRU cache of up to 500 results, keyed by cleaned title and
 * year or by id. The suggestion helpers fill only empty fields, while the meta query overwrites
 * most of them, so call order decides which source wins. Errors are swallowed, and callers get an
 * empty or partly filled result instead of an exception.
 */
package eu.dorvato.app.data.api;

import android.util.Log;

import eu.dorvato.app.ui.util.RatingHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members, so the cache below is shared by every caller and thread in the
 * process.
 */
public class ImdbMetadataHelper {
    private static final String TAG = "ImdbMetadataHelper";
    /**
     * Browser-like agent sent to the suggestion endpoint; the ratings API and the meta service get
     * the agent on the next lines instead.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64)";
    private static final String AGREGARR_API_URL = "https://api.agregarr.org/api/ratings";
    private static final String IPTV_USER_AGENT = "DorvaTo/2.4 (Android TV)";
    private static final int MAX_CACHE_SIZE = 500;

    // Access-ordered map that evicts the least recently used entry once full
    private static final Map<String, ImdbResult> sCache = Collections.synchronizedMap(
            new LinkedHashMap<String, ImdbResult>(MAX_CACHE_SIZE, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, ImdbResult> eldest) {
                    // Runs after each insert, so the map briefly holds 501 entries before the
                    // least recently accessed one is dropped. In access-order mode get also
                    // reorders entries, which is why reads go through the synchronized wrapper
                    // too.
                    return size() > MAX_CACHE_SIZE;
                }
            }
    );

    /**
     * Returns "" for null, otherwise an ASCII-only search term with the original case kept. For
     * example "Dune: Part Two (2024) 4K" has no leading tag because "Dune" is not all capitals;
     * the parentheses step leaves "Dune: Part Two   4K", the colon becomes a space, and the result
     * is "Dune Part Two 4K".
     */
    public static String cleanTitle(String title) {
        if (title == null) return "";
        String result = title.trim();
        // Repeatedly strip leading tags such as "[HD]", "(EN)" or "UK -" prefixes
        while (true) {
            // Any leading word of up to six capitals or digits followed by -, | or : counts as a
            // tag, so "Dune: Part Two" keeps its first word. For example, "[HD] FR: Amelie" becomes
            // "FR: Amelie" on the first pass and "Amelie" on the second.
            String cleaned = result.replaceAll("^\\s*(?:\\[[^\\]]*\\]|\\([^\\)]*\\)|[A-Z0-9]{1,6}\\s*[-|:]+)\\s*", "");
            if (cleaned.equals(result)) break;
            result = cleaned;
        }
        // Non-greedy, so "[a] x [b]" loses both groups instead of everything from the first "[" to
        // the last "]".
        result = result.replaceAll("\\[.*?\\]", " ");
        result = result.replaceAll("\\(.*?\\)", " ");
        result = result.replaceAll("\\s*\\(\\d{4}\\).*", " ");
        // Drops a bare trailing year, so "Heat 1995" becomes "Heat "; a year written in the middle
        // of a title stays.
        result = result.replaceAll("\\s+\\d{4}$", " ");
        // NFD splits an accented letter into its base letter plus a combining mark, and the next
        // line drops the mark, so "é" ends as "e".
        String normalized = Normalizer.normalize(result, Normalizer.Form.NFD);
        normalized = normalized.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        // Every character outside ASCII letters and digits becomes a space, so a title written
        // wholly in a non-Latin script cleans to "", and fetchQuickInfo then returns an empty
        // result.
        normalized = normalized.replaceAll("[^a-zA-Z0-9\\s]", " ");
        normalized = normalized.replaceAll("\\s+", " ").trim();
        return normalized;
    }

    /**
     * Returns the last standalone year from 1900 to 2099, or "" for none or null. "Blade Runner
     * 2049 (1982)" gives "1982" because later matches replace earlier ones; the word boundaries
     * make "12001" match nothing.
     */
    public static String extractYear(String title) {
        if (title == null) return "";
        Pattern pattern = Pattern.compile("\\b(19\\d{2}|20\\d{2})\\b");
        Matcher matcher = pattern.matcher(title);
        String last = "";
        while (matcher.find()) {
            last = matcher.group(1);
        }
        return last;
    }

    /**
     * Never returns null; misses come back as an ImdbResult with every field "". An explicit year
     * wins over one parsed from the title.
     */
    public static ImdbResult fetchQuickInfo(String title, String year) {
        if (title == null || title.trim().isEmpty()) return new ImdbResult();
        String clean = cleanTitle(title);
        if (clean.isEmpty()) return new ImdbResult();
        String targetYear = year;
        if (targetYear == null || targetYear.isEmpty()) targetYear = extractYear(title);
        String yearCacheKey = targetYear != null ? targetYear : "";
        String exactKey = "rating_" + clean.toLowerCase() + "_" + yearCacheKey;
        ImdbResult cachedExact = sCache.get(exactKey);
        // A cached entry only counts when it has a rating or a poster, so entries that found
        // neither are queried again.
        if (cachedExact != null && (cachedExact.hasRating() || !cachedExact.posterUrl.isEmpty())) return cachedExact;
        String titleOnlyKey = clean.toLowerCase() + "_" + yearCacheKey;
        ImdbResult cachedTitleOnly = sCache.get(titleOnlyKey);
        if (cachedTitleOnly != null && (cachedTitleOnly.hasRating() || !cachedTitleOnly.posterUrl.isEmpty())) return cachedTitleOnly;
        ImdbResult result = new ImdbResult();
        // Suggestions carry no rating, so in this method the rating can only come from the ratings
        // API below.
        queryImdbSuggestions(clean, targetYear, result);
        if (!result.imdbId.isEmpty()) {
            String agregarrRating = fetchAgregarrRating(result.imdbId);
            if (agregarrRating != null && !agregarrRating.isEmpty()) result.rating = agregarrRating;
            // Results are cached only under the exact key, and only once an id was found; a failed
            // search is not cached and will be repeated.
            sCache.put(exactKey, result);
            // Back-fills the empty fields of the title-only entry in place, so that shared
            // instance counts as a hit on its next probe.
            if (cachedTitleOnly != null) {
                if (cachedTitleOnly.rating.isEmpty()) cachedTitleOnly.rating = result.rating;
                if (cachedTitleOnly.posterUrl.isEmpty()) cachedTitleOnly.posterUrl = result.posterUrl;
            }
        }
        return result;
    }

    public static String fetchQuickRating(String title, String year) {
        ImdbResult result = fetchQuickInfo(title, year);
        // fetchQuickInfo never returns null, so a miss yields "" here.
        return result != null ? result.rating : "";
    }

    public static ImdbResult fetchMetadata(String title, String year, String imdbId) {
        // Defaults to movie preference, which decides which meta type is tried first and which
        // cache suffix is used.
        return fetchMetadata(title, year, imdbId, false);
    }

    public static ImdbResult fetchMetadata(String title, String year, String imdbId, boolean preferSeries) {
        // Needs at least a title or an id; cleanTitle turns a null title into "" on the next line.
        if ((title == null || title.trim().isEmpty()) && (imdbId == null || imdbId.trim().isEmpty())) return new ImdbResult();
        String clean = cleanTitle(title);
        String targetYear = year;
        if (targetYear == null || targetYear.isEmpty()) targetYear = extractYear(title);
        String cleanImdbId = cleanImdbId(imdbId);
        String cacheKey;
        // A known id is the key on its own, so movie and series lookups by id share one entry.
        if (!cleanImdbId.isEmpty()) cacheKey = cleanImdbId;
        else {
            // Without an id, the suffix keeps movie and series lookups of one title apart:
            // "Fargo", "2014" with preferSeries gives "fargo_2014_s".
            String typePart = preferSeries ? "_s" : "_m";
            cacheKey = clean.toLowerCase() + "_" + (targetYear != null ? targetYear : "") + typePart;
        }
        ImdbResult cached = sCache.get(cacheKey);
        // Any cached entry is returned as is, since only entries with a rating, cast or plot are
        // ever stored here.
        if (cached != null) return cached;
        ImdbResult result = new ImdbResult();
        result.imdbId = cleanImdbId;
        if (!result.imdbId.isEmpty()) queryImdbByTitleId(result.imdbId, result);
        // Runs when there is no id or the by-id lookup gave no cast. In the second case imdbId is
        // already set, so queryImdbSuggestions accepts only an entry with that exact id.
        if (result.imdbId.isEmpty() || result.cast.isEmpty()) queryImdbSuggestions(clean, targetYear, result);
        String resultImdbId = result.imdbId;
        if (!resultImdbId.isEmpty()) queryCinemeta(resultImdbId, preferSeries, result);
        // The ratings API is only a fallback when the meta service gave no rating.
        if (!resultImdbId.isEmpty() && result.rating.isEmpty()) {
            String agregarrRating = fetchAgregarrRating(resultImdbId);
            if (agregarrRating != null && !agregarrRating.isEmpty()) result.rating = agregarrRating;
        }
        // Results with no rating, cast or plot stay uncached so a later call retries the network.
        if (result.hasRating() || result.hasCast() || result.hasPlot()) {
            sCache.put(cacheKey, result);
        }
        return result;
    }

    /**
     * Pads an all-digit id with the "tt" prefix: " 0133093 " becomes "tt0133093". Other text is
     * only trimmed, and null becomes "".
     */
    private static String cleanImdbId(String imdbId) {
        if (imdbId == null) return "";
        String result = imdbId.trim();
        if (!result.startsWith("tt") && result.matches("\\d+")) {
            result = "tt" + result;
        }
        return result;
    }

    /**
     * Asks the suggestion endpoint about one id and reads the first entry of its "d" array: "l"
     * gives the title, "s" the cast line, "y" the year and "i.imageUrl" the poster. Only empty
     * fields are filled.
     */
    private static void queryImdbByTitleId(String imdbId, ImdbResult result) {
        if (imdbId == null || imdbId.isEmpty()) return;
        try {
            String url = "https://v3.sg.media-imdb.com/suggestion/t/" + imdbId + ".json";
            String json = httpGet(url, USER_AGENT);
            if (json == null || json.isEmpty()) return;
            org.json.JSONObject root = new org.json.JSONObject(json);
            org.json.JSONArray d = root.optJSONArray("d");
            if (d == null || d.length() == 0) return;
            org.json.JSONObject item = d.optJSONObject(0);
            if (item == null) return;
            if (result.imdbId.isEmpty()) result.imdbId = item.optString("id", imdbId);
            if (result.title.isEmpty()) result.title = item.optString("l", "");
            if (result.cast.isEmpty()) result.cast = item.optString("s", "");
            int year = item.optInt("y", 0);
            // A missing "y" reads as 0 and is skipped, so year never becomes "0".
            if (year > 0 && result.year.isEmpty()) result.year = String.valueOf(year);
            org.json.JSONObject img = item.optJSONObject("i");
            if (img != null && result.posterUrl.isEmpty()) result.posterUrl = img.optString("imageUrl", "");
        } catch (Exception e) {
            Log.d(TAG, "Error in queryImdbByTitleId: " + e.getMessage());
        }
    }

    private static void queryImdbSuggestions(String title, String year, ImdbResult result) {
        if (title == null || title.isEmpty()) return;
        try {
            // The path is built from the lowercased term with spaces turned into underscores,
            // under its first character: "the matrix" requests "t/the_matrix.json". The empty
            // check above keeps charAt(0) in range.
            String q = title.toLowerCase().replace(' ', '_');
            String url = "https://v3.sg.media-imdb.com/suggestion/"
                    + q.charAt(0) + "/" + URLEncoder.encode(q, "UTF-8") + ".json";
            String json = httpGet(url, USER_AGENT);
            if (json == null || json.isEmpty()) return;
            org.json.JSONObject root = new org.json.JSONObject(json);
            org.json.JSONArray d = root.optJSONArray("d");
            if (d == null || d.length() == 0) return;
            org.json.JSONObject best = null;
            // Picks a suggestion in falling order of preference: the exact known id, then the
            // first title id with the wanted year, then the first movie or TV entry, then the
            // first title id. Entries whose id does not start with "tt" are skipped after the
            // first step. A known id with no exact match picks nothing.
            if (!result.imdbId.isEmpty()) {
                for (int i = 0; i < d.length(); i++) {
                    org.json.JSONObject obj = d.optJSONObject(i);
                    if (obj == null) continue;
                    String id = obj.optString("id", "");
                    if (result.imdbId.equalsIgnoreCase(id)) {
                        best = obj;
                        break;
                    }
                }
                // With a known id and no exact match, the result is left untouched rather than
                // filled from a different title.
                if (best == null) return;
            }
            if (best == null && year != null && !year.isEmpty()) {
                for (int i = 0; i < d.length(); i++) {
                    org.json.JSONObject obj = d.optJSONObject(i);
                    if (obj == null) continue;
                    String id = obj.optString("id", "");
                    if (!id.startsWith("tt")) continue;
                    int suggestionYear = obj.optInt("y", 0);
                    // Compared as text, so an entry without "y" becomes "0" and never matches a
                    // real year.
                    if (String.valueOf(suggestionYear).equals(year)) {
                        best = obj;
                        break;
                    }
                }
            }
            if (best == null) {
                for (int i = 0; i < d.length(); i++) {
                    org.json.JSONObject obj = d.optJSONObject(i);
                    if (obj == null) continue;
                    String id = obj.optString("id", "");
                    if (!id.startsWith("tt")) continue;
                    String qid = obj.optString("qid", "");
                    if ("movie".equalsIgnoreCase(qid) || "tvSeries".equalsIgnoreCase(qid)
                            || "tvMiniSeries".equalsIgnoreCase(qid) || "tvMovie".equalsIgnoreCase(qid)) {
                        best = obj;
                        break;
                    }
                }
            }
            if (best == null) {
                for (int i = 0; i < d.length(); i++) {
                    org.json.JSONObject obj = d.optJSONObject(i);
                    if (obj == null) continue;
                    String id = obj.optString("id", "");
                    if (!id.startsWith("tt")) continue;
                    best = obj;
                    break;
                }
            }
            if (best != null) {
                // Fills only fields still empty, so values from an earlier by-id lookup are kept.
                if (result.imdbId.isEmpty()) result.imdbId = best.optString("id", "");
                if (result.title.isEmpty()) result.title = best.optString("l", "");
                if (result.cast.isEmpty()) result.cast = best.optString("s", "");
                int y = best.optInt("y", 0);
                if (y > 0 && result.year.isEmpty()) result.year = String.valueOf(y);
                org.json.JSONObject img = best.optJSONObject("i");
                if (img != null && result.posterUrl.isEmpty()) result.posterUrl = img.optString("imageUrl", "");
            }
        } catch (Exception e) {
            Log.d(TAG, "Error in queryImdbSuggestions: " + e.getMessage());
        }
    }

    /**
     * Returns null for an empty id, an empty or failed response, or an empty array. Otherwise it
     * returns the formatted "rating" of the first array element.
     */
    private static String fetchAgregarrRating(String imdbId) {
        if (imdbId == null || imdbId.isEmpty()) return null;
        try {
            String url = AGREGARR_API_URL + "?id=" + URLEncoder.encode(imdbId, "UTF-8");
            String json = httpGet(url, IPTV_USER_AGENT);
            if (json == null || json.isEmpty()) return null;
            org.json.JSONArray array = new org.json.JSONArray(json);
            if (array.length() > 0) {
                org.json.JSONObject first = array.optJSONObject(0);
                if (first != null) {
                    Object ratingObj = first.opt("rating");
                    // The rating may arrive as a number or a string; String.valueOf turns 7.8 into
                    // "7.8", and a missing field becomes "".
                    String ratingStr = ratingObj != null ? String.valueOf(ratingObj) : "";
                    return RatingHelper.formatRating(ratingStr);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Error in fetchAgregarrRating: " + e.getMessage());
        }
        return null;
    }

    /**
     * Tries the two meta types in preference order. Each response overwrites plot, cast, director,
     * genre, rating and trailer when present; the poster is set only if still empty.
     */
    private static void queryCinemeta(String imdbId, boolean preferSeries, ImdbResult result) {
        if (imdbId == null || imdbId.isEmpty()) return;
        String[] types;
        if (preferSeries) {
            types = new String[]{"series", "movie"};
        } else {
            types = new String[]{"movie", "series"};
        }
        for (String type : types) {
            try {
                String url = "https://v3-cinemeta.strem.io/meta/" + type + "/" + imdbId + ".json";
                String json = httpGet(url, IPTV_USER_AGENT);
                if (json == null || json.isEmpty()) continue;
                org.json.JSONObject root = new org.json.JSONObject(json);
                org.json.JSONObject meta = root.optJSONObject("meta");
                if (meta == null) continue;
                String desc = meta.optString("description", "");
                if (!desc.isEmpty()) result.plot = desc.trim();
                org.json.JSONArray castArr = meta.optJSONArray("cast");
                if (castArr != null && castArr.length() > 0) {
                    StringBuilder castList = new StringBuilder();
                    // At most the first 10 cast names are joined; blank names are skipped without
                    // counting toward a separator.
                    for (int i = 0; i < castArr.length() && i < 10; i++) {
                        String actor = castArr.optString(i, "").trim();
                        if (!actor.isEmpty()) {
                            if (castList.length() > 0) castList.append(", ");
                            castList.append(actor);
                        }
                    }
                    if (castList.length() > 0) result.cast = castList.toString();
                }
                org.json.JSONArray directorArr = meta.optJSONArray("director");
                if (directorArr != null && directorArr.length() > 0) {
                    StringBuilder dirList = new StringBuilder();
                    for (int i = 0; i < directorArr.length() && i < 5; i++) {
                        String dir = directorArr.optString(i, "").trim();
                        if (!dir.isEmpty()) {
                            if (dirList.length() > 0) dirList.append(", ");
                            dirList.append(dir);
                        }
                    }
                    if (dirList.length() > 0) result.director = dirList.toString();
                } else {
                    // Used when "director" is not an array; placeholder strings such as "[]",
                    // "null" or "n/a" are ignored.
                    String directorStr = meta.optString("director", "");
                    if (!directorStr.isEmpty() && !directorStr.equals("[]") && !directorStr.equalsIgnoreCase("null") && !directorStr.equalsIgnoreCase("n/a")) {
                        result.director = directorStr.trim();
                    }
                }
                org.json.JSONArray genreArr = meta.optJSONArray("genre");
                if (genreArr != null && genreArr.length() > 0) {
                    StringBuilder genreList = new StringBuilder();
                    for (int i = 0; i < genreArr.length() && i < 4; i++) {
                        String g = genreArr.optString(i, "").trim();
                        if (!g.isEmpty()) {
                            if (genreList.length() > 0) genreList.append(", ");
                            genreList.append(g);
                        }
                    }
                    if (genreList.length() > 0) result.genre = genreList.toString();
                }
                String ratingStr = meta.optString("imdbRating", "");
                if (!ratingStr.isEmpty()) {
                    String formatted = RatingHelper.formatRating(ratingStr);
                    if (!formatted.isEmpty()) result.rating = formatted;
                }
                String poster = meta.optString("poster", "");
                if (!poster.isEmpty() && result.posterUrl.isEmpty()) result.posterUrl = poster;
                org.json.JSONArray trailers = meta.optJSONArray("trailers");
                if (trailers != null && trailers.length() > 0) {
                    // Only the first trailer with a non-empty "source" is kept.
                    for (int i = 0; i < trailers.length(); i++) {
                        org.json.JSONObject trailer = trailers.optJSONObject(i);
                        if (trailer == null) continue;
                        String trailerUrl = trailer.optString("source", "");
                        if (!trailerUrl.isEmpty()) {
                            result.trailer = trailerUrl;
                            break;
                        }
                    }
                }
                // Stop once this type yielded a plot or cast; otherwise try the other type
                if (!result.plot.isEmpty()) return;
                if (!result.cast.isEmpty()) return;
            } catch (Exception e) {
                // A failure on one type is logged and the loop still tries the other type.
                Log.d(TAG, "Error in queryCinemeta: " + e.getMessage());
            }
        }
    }

    /**
     * Returns the whole body only for HTTP 200, and null on any other status or error. The lines
     * are joined without newlines, which JSON parsing tolerates. Each request waits at most 2
     * seconds to connect and 2 seconds to read.
     */
    private static String httpGet(String urlStr, String userAgent) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(ServiceHosts.resolve(urlStr));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestProperty("Accept", "application/json");
            if (conn.getResponseCode() == 200) {
                InputStream is = conn.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                return sb.toString();
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, including the early return after reading the body.
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    /**
     * Mutable result whose fields all start as "", so callers can test isEmpty without null
     * checks. Cached instances are shared and can be changed later by fetchQuickInfo's back-fill.
     */
    public static class ImdbResult {
        public String imdbId = "";
        public String title = "";
        public String cast = "";
        public String director = "";
        public String genre = "";
        public String year = "";
        public String rating = "";
        public String posterUrl = "";
        public String plot = "";
        public String trailer = "";

        /**
         * The has* checks treat null the same as "", for code that assigns null to a public field.
         */
        public boolean hasRating() { return rating != null && !rating.isEmpty(); }
        public boolean hasCast()   { return cast   != null && !cast.isEmpty();   }
        public boolean hasPlot()   { return plot   != null && !plot.isEmpty();   }
        public boolean hasDirector(){ return director != null && !director.isEmpty(); }
        public boolean hasGenre()  { return genre  != null && !genre.isEmpty();  }
    }
}
