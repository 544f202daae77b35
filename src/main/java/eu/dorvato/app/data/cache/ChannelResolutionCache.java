/*
 * Keeps a detected resolution label per channel id in a concurrent map mirrored in
 * SharedPreferences under the id as a string. init copies the stored entries into memory once;
 * getResolution reads only memory, so it returns null until init or setResolution has covered that
 * id. setResolution updates memory immediately and persists through apply. The format helpers turn
 * video size and audio channel count into badge text.
 */
package eu.dorvato.app.data.cache;

import android.content.Context;
import android.content.SharedPreferences;

import eu.dorvato.app.DorvaToApp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Persists the detected video resolution of channels.
 */
public class ChannelResolutionCache {

    private static final String PREF_NAME = "dorvato_channel_resolutions";
    private static final Map<Integer, String> sMemoryCache = new ConcurrentHashMap<>();
    /**
     * The volatile flag plus a synchronized recheck makes concurrent init calls load the
     * preferences only once.
     */
    private static volatile boolean sInitialized = false;

    public static void init(Context context) {
        if (sInitialized || context == null) return;
        synchronized (ChannelResolutionCache.class) {
            if (sInitialized) return;
            try {
                Context appContext = context.getApplicationContext();
                SharedPreferences prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                Map<String, ?> all = prefs.getAll();
                if (all != null) {
                    for (Map.Entry<String, ?> entry : all.entrySet()) {
                        try {
                            // Non-numeric keys and non-string values are skipped.
                            int id = Integer.parseInt(entry.getKey());
                            if (entry.getValue() instanceof String) {
                                sMemoryCache.put(id, (String) entry.getValue());
                            }
                        } catch (NumberFormatException e) {
                            // skip malformed key
                        }
                    }
                }
            } catch (Exception e) {
                // Ignore
            }
            // The flag is set even if loading threw, so a failed load is not retried.
            sInitialized = true;
        }
    }

    public static String getResolution(int channelId) {
        return sMemoryCache.get(channelId);
    }

    public static void setResolution(int channelId, String resolution) {
        setResolution(DorvaToApp.getInstance(), channelId, resolution);
    }

    public static void setResolution(Context context, int channelId, String resolution) {
        // Ids of zero or below, null and blank labels are ignored; stored labels are trimmed.
        if (channelId <= 0 || resolution == null || resolution.trim().isEmpty()) return;
        String clean = resolution.trim();
        sMemoryCache.put(channelId, clean);
        if (context != null) {
            try {
                Context appContext = context.getApplicationContext();
                SharedPreferences prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                prefs.edit().putString(String.valueOf(channelId), clean).apply();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Formats video width/height into a human-readable resolution badge.
     */
    public static String formatResolution(int width, int height) {
        // Width also counts, so a cropped 1920x800 frame gives "1080p" because 1920 ≥ 1900.
        if (height >= 2100 || width >= 3800) return "4K";
        if (height >= 1400 || width >= 2500) return "1440p";
        if (height >= 1000 || width >= 1900) return "1080p";
        if (height >= 700 || width >= 1200) return "720p";
        // Below 720p only height matters, e.g. 720x576 gives "576p".
        if (height >= 570) return "576p";
        if (height >= 470) return "480p";
        // Other positive heights become the raw number, 360 becomes "360p"; zero or negative gives
        // "".
        if (height > 0) return height + "p";
        return "";
    }

    /**
     * Formats video width/height and audio channel count for the OSD.
     */
    public static String formatOsdBadge(int width, int height, int channels) {
        String video = formatResolution(width, height);
        String audio = formatAudioBadge(channels);
        // Audio is only shown next to a video label; 0x0 with six channels yields "".
        if (!video.isEmpty() && !audio.isEmpty()) {
            return video + " • " + audio;
        }
        return video;
    }

    public static String formatAudioBadge(int channels) {
        // Six or more channels give "5.1", exactly two give "Stereo"; mono and three to five give
        // "".
        if (channels >= 6) return "5.1";
        if (channels == 2) return "Stereo";
        return "";
    }
}
