package eu.dorvato.app.data.util;

import android.content.Context;
import android.content.SharedPreferences;

import eu.dorvato.app.R;

import java.util.Locale;

/**
 * Maps the user's stream format choice onto stream URLs. It is stored in the same "dorvato_prefs"
 * file that SyncTtlManager.PREFS_NAME names.
 */
public class StreamFormatHelper {

    public static final String PREF_KEY = "stream_format";

    public static final String FORMAT_TS        = "ts";
    public static final String FORMAT_HLS       = "m3u8";
    public static final String FORMAT_AUTO      = "auto";

    /**
     * Haal het opgeslagen formaat op (standaard = "ts").
     */
    public static String getStreamFormat(Context context) {
        // A null context gives the same result as having nothing stored.
        if (context == null) return FORMAT_TS;
        SharedPreferences prefs = context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
        return prefs.getString(PREF_KEY, FORMAT_TS);
    }

    /**
     * Sla het gekozen formaat op.
     */
    public static void setStreamFormat(Context context, String format) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
        prefs.edit().putString(PREF_KEY, format).apply();
    }

    /**
     * Leesbare naam voor de weergave in instellingen.
     */
    public static String getFormatDisplayName(Context context, String format) {
        // With no context the labels are hard-coded. Any unknown format gets the TS label, which
        // matches the TS default.
        if (context == null) {
            if (FORMAT_HLS.equals(format)) return "HLS (.m3u8)";
            if (FORMAT_AUTO.equals(format)) return "Automatisch / Standaard";
            return "MPEG-TS (.ts)";
        }
        if (FORMAT_HLS.equals(format)) return context.getString(R.string.stream_format_hls);
        if (FORMAT_AUTO.equals(format)) return context.getString(R.string.stream_format_auto);
        return context.getString(R.string.stream_format_ts);
    }

    /**
     * Pas het geselecteerde formaat toe op een volledige stream-URL.
     * Herschrijft .ts ↔ .m3u8 extensies indien van toepassing.
     */
    public static String formatUrl(Context context, String url) {
        // A null or blank URL is returned as-is, not trimmed.
        if (url == null || url.trim().isEmpty()) return url;
        String format = getStreamFormat(context);
        return applyFormat(url, format);
    }

    /**
     * Pas formaat toe op URL op basis van de opgegeven string.
     */
    public static String applyFormat(String url, String format) {
        // AUTO returns the URL untouched, not even trimmed. An unknown format falls through and
        // only gets trimmed.
        if (url == null || url.trim().isEmpty() || FORMAT_AUTO.equals(format)) {
            return url;
        }

        String cleanUrl = url.trim();
        // Locale.ROOT keeps the extension matching independent of the device language. Slicing is
        // done on cleanUrl, so the rest of the URL keeps its original case.
        String lowerUrl = cleanUrl.toLowerCase(Locale.ROOT);

        // We mogen VOD files, series en timeshift URLs nooit wijzigen
        if (lowerUrl.endsWith(".mp4") || lowerUrl.contains(".mp4?") ||
            lowerUrl.endsWith(".mkv") || lowerUrl.contains(".mkv?") ||
            lowerUrl.endsWith(".avi") || lowerUrl.contains(".avi?") ||
            lowerUrl.endsWith(".webm") || lowerUrl.contains(".webm?") ||
            lowerUrl.endsWith(".mpd") || lowerUrl.contains(".mpd?") ||
            lowerUrl.contains(".ism") || lowerUrl.contains("/manifest") ||
            lowerUrl.contains("/movie/") || lowerUrl.contains("/series/") || lowerUrl.contains("/timeshift/")) {
            return cleanUrl;
        }

        if (FORMAT_HLS.equals(format)) {
            // Switch URL: /live/username/password/123.ts -> /live/username/password/123.m3u8
            if (lowerUrl.contains("/live/") && lowerUrl.endsWith(".ts")) {
                // Cuts the 3 characters of ".ts". For example, "123.ts" (6 chars) becomes "123" +
                // ".m3u8".
                return cleanUrl.substring(0, cleanUrl.length() - 3) + ".m3u8";
            }
            // Switch URL met query-parameters: /live/username/password/123.ts?token=123 -> /live/username/password/123.m3u8?token=123
            if (lowerUrl.contains("/live/") && lowerUrl.contains(".ts?")) {
                // (?i) also matches ".TS?". Only the first occurrence is rewritten.
                return cleanUrl.replaceFirst("(?i)\\.ts\\?", ".m3u8?");
            }
            // Veilige upgrade queries:
            if (cleanUrl.contains("output=ts")) {
                return cleanUrl.replace("output=ts", "output=m3u8");
            }
            if (cleanUrl.contains("format=ts")) {
                return cleanUrl.replace("format=ts", "format=m3u8");
            }
            if (cleanUrl.contains("extension=ts")) {
                return cleanUrl.replace("extension=ts", "extension=m3u8");
            }
        } else if (FORMAT_TS.equals(format)) {
            // Switch URL: /live/username/password/123.m3u8 -> /live/username/password/123.ts
            if (lowerUrl.contains("/live/") && lowerUrl.endsWith(".m3u8")) {
                // Cuts the 5 characters of ".m3u8". For example, "123.m3u8" becomes "123.ts".
                return cleanUrl.substring(0, cleanUrl.length() - 5) + ".ts";
            }
            // Switch URL met query-parameters: /live/username/password/123.m3u8?token=123 -> /live/username/password/123.ts?token=123
            if (lowerUrl.contains("/live/") && lowerUrl.contains(".m3u8?")) {
                return cleanUrl.replaceFirst("(?i)\\.m3u8\\?", ".ts?");
            }
            // Veilige downgrade queries:
            if (cleanUrl.contains("output=m3u8") || cleanUrl.contains("output=hls")) {
                // Both the "m3u8" and "hls" spellings map to "ts".
                return cleanUrl.replace("output=m3u8", "output=ts").replace("output=hls", "output=ts");
            }
            if (cleanUrl.contains("format=m3u8") || cleanUrl.contains("format=hls")) {
                return cleanUrl.replace("format=m3u8", "format=ts").replace("format=hls", "format=ts");
            }
            if (cleanUrl.contains("extension=m3u8")) {
                return cleanUrl.replace("extension=m3u8", "extension=ts");
            }
        }

        return cleanUrl;
    }
}
