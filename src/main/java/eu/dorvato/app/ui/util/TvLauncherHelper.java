/*
 * Detects television devices and, on them, records playback progress as a row in the TV provider's
 * Watch Next table for the system launcher. publishWatchNext first checks isAndroidTv and the API
 * level, then validates its input. It then updates the row keyed by the provider id, or inserts
 * one if no row matched.
 */
package eu.dorvato.app.ui.util;

import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;

public class TvLauncherHelper {
    private static final String TAG = "TvLauncherHelper";
    /**
     * Points at the platform TvContract watch_next_program table; the column names used below
     * follow its schema.
     */
    private static final Uri WATCH_NEXT_URI = Uri.parse("content://android.media.tv/watch_next_program");

    public static boolean isAndroidTv(Context context) {
        if (context == null) return false;
        // A device counts as a TV if its current UI mode is television or, failing that, if it
        // declares the leanback feature.
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    public static void publishWatchNext(Context context,
                                        String title,
                                        @Nullable String episodeTitle,
                                        @Nullable String posterArtUri,
                                        long playbackPositionMillis,
                                        long durationMillis,
                                        int internalProviderId) {
        // The Watch Next table exists from API 26 (O); on older releases or on non-TV devices
        // nothing is written.
        if (!isAndroidTv(context) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Blank titles and provider ids of 0 or less are rejected, since the id is the key for the
        // update below.
        if (title == null || title.trim().isEmpty() || internalProviderId <= 0) {
            return;
        }

        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues value = new ContentValues();
            value.put("title", title);
            if (episodeTitle != null && !episodeTitle.isEmpty()) {
                value.put("episode_title", episodeTitle);
            }
            if (posterArtUri != null && !posterArtUri.isEmpty()) {
                value.put("poster_art_uri", posterArtUri);
            }
            // Negative positions are clamped to 0 and durations to at least 1 ms; for example, a
            // duration of 0 is stored as 1.
            value.put("last_playback_position_millis",
                    Math.max(0L, playbackPositionMillis));
            value.put("duration_millis",
                    Math.max(1L, durationMillis));
            // The engagement time is the current wall-clock time, so each publish refreshes it.
            value.put("last_engagement_time_utc_millis",
                    System.currentTimeMillis());
            // Stored as text so it matches the string selection argument in the update below.
            value.put("internal_provider_id",
                    String.valueOf(internalProviderId));
            value.put("watch_next_type", 0);
            // A row with the same provider id is updated; otherwise a new row is inserted. Any
            // exception is logged and not rethrown.
            String[] args = {String.valueOf(internalProviderId)};
            if (resolver.update(WATCH_NEXT_URI, value, "internal_provider_id=?", args) == 0) {
                resolver.insert(WATCH_NEXT_URI, value);
            }
            Log.d(TAG, "Watch Next gepubliceerd voor Android TV launcher: " + title);
        } catch (Exception e) {
            Log.w(TAG, "Watch Next kon niet worden gepubliceerd: " + e.getMessage());
        }
    }
}
