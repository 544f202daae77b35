/*
 * Translates free text into a target language in the background and hands the result to a
 * callback. translateToLanguage first looks in a shared LruCache keyed by target and trimmed text.
 * It then uses isLikelyLanguage to skip text that already seems to be in the target language, and
 * only otherwise submits performTranslation to a two-thread pool. The cache, pool and main-thread
 * handler are static and shared by all callers, and every cache access is synchronized on the
 * cache object. Callbacks for cache hits and skipped text run synchronously on the calling thread,
 * while network results are posted to the main thread.
 */
package eu.dorvato.app.data.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import eu.dorvato.app.data.api.ServiceHosts;
import eu.dorvato.app.ui.util.LocaleHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Helper to automatically translate descriptions to the app language.
 * - Detects whether text is already in the target language (simple stopword heuristic).
 * - Uses Google Translate free endpoint.
 * - Async with LruCache caching.
 */
public class AutoTranslationHelper {

    private static final String TAG = "AutoTranslation";
    /**
     * Holds up to 1000 entries (default LruCache sizing counts entries); the key is the lowercased
     * target code, a colon and the trimmed source, e.g. "nl:Good morning", and the value is the
     * text to show, which may equal the source.
     */
    private static final LruCache<String, String> sMemoryCache = new LruCache<>(1000);
    /**
     * Two worker threads, so at most two translation requests run at once and further ones wait in
     * the queue.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);
    /**
     * Bound to the main looper so background results reach callbacks on the UI thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Stopword sets are matched against lowercased words of at least two letters; a language code
     * with no set here makes isLikelyLanguage return false.
     */
    private static final java.util.Set<String> DUTCH_STOPWORDS = new java.util.HashSet<>(java.util.Arrays.asList(
            "de", "het", "een", "van", "en", "in", "met", "voor", "zijn", "haar", "op", "te", "dat", "die", "wordt", "werd", "is", "was", "maar", "om", "door", "over", "zich", "bij", "ook", "naar", "uit", "deze", "hun"
    ));

    private static final java.util.Set<String> GERMAN_STOPWORDS = new java.util.HashSet<>(java.util.Arrays.asList(
            "der", "die", "das", "und", "in", "den", "von", "zu", "mit", "ist", "ein", "eine", "eines", "einer", "einem", "einen", "nicht", "dem", "sich", "des"
    ));

    private static final java.util.Set<String> FRENCH_STOPWORDS = new java.util.HashSet<>(java.util.Arrays.asList(
            "le", "la", "les", "un", "une", "des", "et", "en", "dans", "pour", "est", "qui", "par", "sur", "avec", "pas", "plus", "son", "sa", "ses"
    ));

    private static final java.util.Set<String> SPANISH_STOPWORDS = new java.util.HashSet<>(java.util.Arrays.asList(
            "el", "la", "los", "las", "un", "una", "unos", "unas", "y", "en", "de", "con", "por", "para", "es", "que", "se", "del", "al", "su"
    ));

    private static final java.util.Set<String> TURKISH_STOPWORDS = new java.util.HashSet<>(java.util.Arrays.asList(
            "ve", "bir", "bu", "da", "de", "için", "ile", "olan", "olarak", "en", "cok", "daha", "kadar", "sonra", "gibi", "icin"
    ));

    /**
     * Blank or null text counts as a match so nothing is sent for translation; a missing code,
     * English, or a code without a stopword set counts as no match.
     */
    public static boolean isLikelyLanguage(String text, String languageCode) {
        if (text == null || text.trim().isEmpty()) {
            return true;
        }

        if (languageCode == null || languageCode.isEmpty() || "en".equalsIgnoreCase(languageCode)) {
            return false;
        }

        if ("ar".equalsIgnoreCase(languageCode)) {
            for (char c : text.toCharArray()) {
                // Arabic is recognized by a single character in the Arabic Unicode block, with no
                // word counting.
                if (c >= '\u0600' && c <= '\u06FF') {
                    return true;
                }
            }
            return false;
        }

        java.util.Set<String> stopwords = null;
        if ("nl".equalsIgnoreCase(languageCode)) stopwords = DUTCH_STOPWORDS;
        else if ("de".equalsIgnoreCase(languageCode)) stopwords = GERMAN_STOPWORDS;
        else if ("fr".equalsIgnoreCase(languageCode)) stopwords = FRENCH_STOPWORDS;
        else if ("es".equalsIgnoreCase(languageCode)) stopwords = SPANISH_STOPWORDS;
        else if ("tr".equalsIgnoreCase(languageCode)) stopwords = TURKISH_STOPWORDS;

        if (stopwords == null) {
            return false;
        }

        // Splits on runs of anything other than ASCII letters and the Latin-1 and Latin Extended-A
        // letters, so digits and punctuation act as separators and words such as "für" stay whole.
        String[] words = text.toLowerCase().split("[^a-zA-Z\\u00C0-\\u017F]+");
        int totalWords = 0;
        int matches = 0;

        for (String w : words) {
            if (w.length() >= 2) {
                totalWords++;
                if (stopwords.contains(w)) {
                    matches++;
                }
            }
        }

        // Fewer than four counted words is too little evidence, so such text is treated as not in
        // the language and gets translated.
        if (totalWords < 4) {
            return false;
        }

        // For "de film gaat over een man" six words count and de, over and een match, so 3/6 = 0.5
        // passes; one match in ten words, 0.1, fails.
        double ratio = (double) matches / totalWords;
        return ratio >= 0.15;
    }

    public static boolean isLikelyDutch(String text) {
        return isLikelyLanguage(text, "nl");
    }

    /**
     * wasTranslated is true only when the delivered text differs from the trimmed source.
     */
    public interface TranslationCallback {
        void onResult(String translatedText, boolean wasTranslated);
    }

    /**
     * Translates text to the language selected in app settings.
     */
    public static void translate(android.content.Context context, String text, TranslationCallback callback) {
        // Without a context the target falls back to Dutch; otherwise the language comes from
        // LocaleHelper.
        String targetLang = (context != null) ? LocaleHelper.getEffectiveLanguage(context) : "nl";
        translateToLanguage(text, targetLang, callback);
    }

    public static void translateToDutch(String text, TranslationCallback callback) {
        translateToLanguage(text, "nl", callback);
    }

    public static void translateToLanguage(String text, String targetLang, TranslationCallback callback) {
        if (text == null || text.trim().isEmpty()) {
            // Null or blank input is echoed back as given, untrimmed, with wasTranslated false;
            // callback may be null on every path.
            if (callback != null) callback.onResult(text, false);
            return;
        }

        final String cleanText = text.trim();
        // A null or empty target becomes "nl"; lowercasing lets "NL" and "nl" share cache entries.
        final String effectiveTarget = (targetLang == null || targetLang.isEmpty()) ? "nl" : targetLang.toLowerCase();
        final String cacheKey = effectiveTarget + ":" + cleanText;

        // 1. Check memory cache (Thread-safe with synchronized block for Android LruCache)
        synchronized (sMemoryCache) {
            String cached = sMemoryCache.get(cacheKey);
            if (cached != null) {
                // A cached value equal to the source marks text kept as is, so wasTranslated is
                // reported false.
                if (callback != null) callback.onResult(cached, !cached.equals(cleanText));
                return;
            }
        }

        // 2. If text is already likely in target language, return it immediately (save API call & latency)
        if (isLikelyLanguage(cleanText, effectiveTarget)) {
            synchronized (sMemoryCache) {
                // Storing the source under its own key lets the next call return from the cache
                // without rerunning the stopword check.
                sMemoryCache.put(cacheKey, cleanText);
            }
            if (callback != null) callback.onResult(cleanText, false);
            return;
        }

        // 3. Translate in background
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String translated = performTranslation(cleanText, effectiveTarget);
                // If translation failed or returned nothing, use original
                final String resultText = (translated != null && !translated.isEmpty()) ? translated : cleanText;
                // Stays false when the service echoes the same text back, even though a request
                // was made.
                final boolean actualTranslated = (translated != null && !translated.isEmpty() && !translated.equals(cleanText));

                // Save to cache
                if (translated != null && !translated.isEmpty()) {
                    synchronized (sMemoryCache) {
                        sMemoryCache.put(cacheKey, resultText);
                    }
                }

                if (callback != null) {
                    // Posting to the main handler lets callers update views directly inside
                    // onResult.
                    sMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(resultText, actualTranslated);
                        }
                    });
                }
            }
        });
    }

    /**
     * Makes one blocking GET with a 2.5 s connect and 3 s read timeout and returns the trimmed
     * concatenation of translated segments, or null on a non-200 status, an empty result or any
     * exception.
     */
    private static String performTranslation(String text, String targetLang) {
        HttpURLConnection connection = null;
        try {
            // Limit string length to avoid HTTP or URL max size issues (max 1500 chars)
            String queryText = text;
            if (queryText.length() > 1500) {
                queryText = queryText.substring(0, 1500);
            }
            String encoded = URLEncoder.encode(queryText, "UTF-8");
            // sl=auto asks the service to detect the source language itself.
            String urlString = "https://translate.googleapis.com/translate_a/single?client=gtx&sl=auto&tl=" + targetLang + "&dt=t&q=" + encoded;

            URL url = new URL(ServiceHosts.resolve(urlString));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(2500);
            connection.setReadTimeout(3000);
            connection.setRequestProperty("User-Agent", "DorvaTo/2.4 (Android TV)");

            // getResponseCode sends the request and waits for the status line.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream stream = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                // Parse JSON response:
                // [[["vertaald","original",...]]]
                JSONArray array = new JSONArray(response.toString());
                if (array.length() > 0) {
                    JSONArray inner = array.optJSONArray(0);
                    if (inner != null) {
                        StringBuilder translatedBuilder = new StringBuilder();
                        for (int i = 0; i < inner.length(); i++) {
                            // Each element of the first array is one segment whose index 0 holds
                            // its translated piece; pieces are appended in order with nothing
                            // between them.
                            JSONArray lineArr = inner.optJSONArray(i);
                            if (lineArr != null) {
                                String part = lineArr.optString(0, "");
                                if (!part.isEmpty()) {
                                    translatedBuilder.append(part);
                                }
                            }
                        }
                        if (translatedBuilder.length() > 0) {
                            return translatedBuilder.toString().trim();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Timeouts, I/O errors and malformed JSON all end here at debug level and fall through
            // to return null, which the caller treats as no translation.
            Log.d(TAG, "Translation fallback: " + e.getMessage());
        } finally {
            if (connection != null) {
                try {
                    // Runs on both success and failure paths so the connection is always released.
                    connection.disconnect();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return null;
    }
}
