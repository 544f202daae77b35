/*
 * Detects whether the active playlist has expired or is about to expire, and shows the matching
 * warning dialog. checkActivePlaylistSync reads the active playlist from the database, refreshes
 * its status through XtreamClient.checkAccountInfo and writes the result back. The two async
 * wrappers run it on a worker thread and post the result to the main thread. The dialog methods
 * share sDialogShowing so that only one of their dialogs is open at a time. The expiring-soon
 * warning is limited per playlist by a timestamp in preferences, and the expired dialog by a
 * static session flag.
 */
package eu.dorvato.app.data.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import eu.dorvato.app.data.api.XtreamClient;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.PortalConfig;
import eu.dorvato.app.ui.settings.SettingsActivity;
import eu.dorvato.app.ui.util.DialogHelper;

/**
 * Checks if the active playlist has expired and prompts the user.
 */
public class PlaylistExpirationHelper {

    /**
     * Tied to the main looper, so listener callbacks and dialog construction always run on the UI
     * thread.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set inside the posted runnables and cleared by the dialog buttons, the dismiss, cancel or
     * back handlers, or resetDialogState.
     */
    private static volatile boolean sDialogShowing = false;
    /**
     * Set as soon as showExpiredDialog passes its first checks, and kept until resetSessionFlags
     * even if the posted runnable returns early.
     */
    private static volatile boolean sExpiredDialogShownThisSession = false;

    /**
     * Synchronously checks if the active playlist is expired or expiring soon.
     * Returns that PortalConfig, or null.
     */
    public static PortalConfig checkActivePlaylistSync(Context context) {
        // Returns null when there is no context, no active playlist, only the demo playlist, a
        // playlist that is still valid, or any exception, which is logged.
        if (context == null) return null;
        try {
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            PortalConfig playlist = db.getActivePlaylist();
            if (playlist == null) return null;
            if ("demo_playlist".equals(playlist.id)) return null;
            
            // First check local flag
            if (playlist.isExpired()) {
                // An expiry already stored locally returns at once, without querying the account.
                return playlist;
            }
            
            // Check remote flag if host/username or m3u URL exists
            boolean hasHost = playlist.host != null && !playlist.host.trim().isEmpty() && playlist.username != null && !playlist.username.trim().isEmpty();
            boolean hasM3uUrl = playlist.m3uUrl != null && !playlist.m3uUrl.trim().isEmpty();
            
            // Both m3u and Xtream entries are queried. checkAccountInfo returns its result
            // directly, so this method belongs on a worker thread, as the async wrappers use it.
            if (hasHost || "xtream".equalsIgnoreCase(playlist.type) || hasM3uUrl || "m3u".equalsIgnoreCase(playlist.type)) {
                XtreamClient.AccountInfo accInfo = XtreamClient.checkAccountInfo(playlist);
                // Fields are overwritten only when the reply carries an expiry above zero or a
                // status, so an empty reply leaves the stored values intact.
                if (accInfo != null && (accInfo.expDate > 0 || accInfo.status != null)) {
                    playlist.status = accInfo.status;
                    playlist.expDate = accInfo.expDate;
                    playlist.maxConnections = accInfo.maxConnections;
                    playlist.activeConnections = accInfo.activeConnections;
                    playlist.message = accInfo.message;
                    
                    // Update database with latest details
                    db.updatePlaylistStatus(playlist.id, accInfo.status, accInfo.expDate, accInfo.maxConnections, accInfo.activeConnections, accInfo.message);
                }
                
                // A server-side expired flag forces the status to "Expired" and keeps the earlier
                // expDate when the server sends 0, then stores that state.
                if (accInfo != null && accInfo.isExpired) {
                    playlist.status = "Expired";
                    if (accInfo.expDate > 0) {
                        playlist.expDate = accInfo.expDate;
                    }
                    db.updatePlaylistStatus(playlist.id, "Expired", playlist.expDate, playlist.maxConnections, playlist.activeConnections, playlist.message);
                    return playlist;
                }
            }
            
            // Return playlist if expiring soon or already expired locally
            if (playlist.isExpired() || playlist.isExpiringSoon()) {
                // Checked again after the refresh, because the new expDate may now fall within the
                // expired or expiring-soon window.
                return playlist;
            }
        } catch (Exception e) {
            Log.w("PlaylistExpHelper", "checkActivePlaylistSync error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Asynchronously check if playlist expired. Calls listener on UI thread with result.
     */
    public static void checkExpirationAsync(Context context, OnExpirationCheckListener listener) {
        if (context == null) return;
        new Thread(() -> {
            PortalConfig expired = checkActivePlaylistSync(context);
            sMainHandler.post(() -> {
                if (listener != null) {
                    // The playlist may be non-null while isExpired is false, which means it is
                    // only expiring soon.
                    listener.onCheckFinished(expired != null && expired.isExpired(), expired);
                }
            });
        }, "PlaylistExpirationCheck").start();
    }

    /**
     * Detailed expiration check that returns whether the playlist is expired,
     * expiring soon, or valid.
     */
    public static void checkDetailedExpirationAsync(Context context, OnExpirationDetailListener listener) {
        if (context == null) return;
        new Thread(() -> {
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            PortalConfig playlist = db != null ? db.getActivePlaylist() : null;
            // The refresh still runs, even though the active playlist was already read above, so
            // the database receives the latest account status.
            PortalConfig expired = checkActivePlaylistSync(context);
            // If checkActivePlaylistSync returned null but we have a playlist in DB,
            // use the DB playlist for status checks
            if (expired == null && playlist != null && !"demo_playlist".equals(playlist.id)) {
                // The fallback gives the listener the playlist even when it is valid, with both
                // flags computed from that object and likely false.
                expired = playlist;
            }
            boolean isExpired = expired != null && expired.isExpired();
            boolean isExpiringSoon = expired != null && expired.isExpiringSoon();
            boolean ex = isExpired;
            boolean es = isExpiringSoon;
            // expired is reassigned above and so is not effectively final; these copies are what
            // the lambda can capture.
            PortalConfig p = expired;
            sMainHandler.post(() -> {
                if (listener != null) {
                    listener.onCheckFinished(ex, es, p);
                }
            });
        }, "PlaylistDetailedExpCheck").start();
    }

    /**
     * Check if the "expiring soon" warning was already shown for this playlist
     * within the last 12 hours.
     */
    public static boolean hasShownExpiringSoonRecently(Context context, String playlistId) {
        if (context == null || playlistId == null) return false;
        try {
            android.content.SharedPreferences prefs = context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
            // The key is per playlist id, and a missing entry reads as 0.
            long lastShown = prefs.getLong("last_exp_warn_" + playlistId, 0L);
            long now = System.currentTimeMillis();
            // For example, a warning shown 5 h ago gives 18000000 < 43200000, so true; never shown
            // gives diff equal to the current epoch time, so false.
            long diff = now - lastShown;
            // Show again after 12 hours (43200000 ms)
            return diff < 43200000L;
        } catch (Exception ignored) {}
        // A preference error returns false, which lets the warning show.
        return false;
    }

    /**
     * Mark the "expiring soon" warning as shown so it won't reappear within 12h.
     */
    public static void markExpiringSoonShown(Context context, String playlistId) {
        if (context == null || playlistId == null) return;
        try {
            android.content.SharedPreferences prefs = context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
            // apply() stores the timestamp per playlist and writes it to disk in the background.
            prefs.edit().putLong("last_exp_warn_" + playlistId, System.currentTimeMillis()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Shows a friendly "expiring soon" warning dialog.
     * Shown at most once per 12 hours per playlist.
     */
    public static void showExpiringSoonDialog(Activity activity, PortalConfig playlist, Runnable onDismiss) {
        // The activity and flag checks are repeated inside the posted runnable, because the
        // activity may finish or another dialog may open before it runs.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (sDialogShowing) return;
        if (playlist == null) return;
        if (hasShownExpiringSoonRecently(activity, playlist.id)) return;

        sMainHandler.post(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (sDialogShowing) return;
            sDialogShowing = true;

            // The warning is marked as shown when the dialog is built, not when it is
            // acknowledged, so closing it any way still starts the 12-hour wait.
            markExpiringSoonShown(activity, playlist.id);

            String name = (playlist.name != null && !playlist.name.trim().isEmpty())
                        ? playlist.name.trim() : "Standaard";
            String expDate = playlist.getFormattedExpiryDate();

            String message = "Afspeellijst '" + name + "' verloopt over " + playlist.getRemainingHoursFormatted()
                    + (expDate != null && !expDate.isEmpty() ? " op " + expDate : "")
                    + ".\n\nNeem contact op met uw IPTV-aanbieder om te verlengen.";

            // Both buttons clear the flag and run onDismiss. The first also opens the settings
            // screen with the playlist section flag set.
            Dialog dialog = DialogHelper.showConfirmationCard(activity, "Afspeellijst Verloopt Binnenkort", message,
                    "Afspeellijsten Beheren", () -> {
                        sDialogShowing = false;
                        Intent intent = new Intent(activity, SettingsActivity.class);
                        intent.putExtra("open_playlists", true);
                        activity.startActivity(intent);
                        if (onDismiss != null) onDismiss.run();
                    },
                    "Begrepen", () -> {
                        sDialogShowing = false;
                        if (onDismiss != null) onDismiss.run();
                    });

            if (dialog != null) {
                // This covers closing the dialog without pressing either button.
                dialog.setOnDismissListener(d -> sDialogShowing = false);
            }
        });
    }

    /**
     * Shows the "playlist expired" alert dialog.
     * The user can navigate to playlist settings to update their playlist.
     */
    public static void showExpiredDialog(Activity activity, PortalConfig expiredPlaylist, Runnable onDismiss) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (sDialogShowing) return;
        if (sExpiredDialogShownThisSession) return;
        // The flag is set before the post, so any later call in the same session is refused, even
        // if this runnable returns without showing the dialog.
        sExpiredDialogShownThisSession = true;

        sMainHandler.post(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (sDialogShowing) return;
            sDialogShowing = true;

            String name = (expiredPlaylist != null && expiredPlaylist.name != null && !expiredPlaylist.name.trim().isEmpty())
                        ? expiredPlaylist.name.trim() : "Standaard";
            String expDate = expiredPlaylist != null ? expiredPlaylist.getFormattedExpiryDate() : null;

            String message = "Afspeellijst '" + name + "' is verlopen"
                    + (expDate != null && !expDate.isEmpty() ? " op " + expDate : "")
                    + ".\n\nKies hoe u verder wilt gaan:";

            Dialog dialog = DialogHelper.showConfirmationCard(activity, "Afspeellijst Verlopen", message,
                    "Afspeellijsten Beheren", () -> {
                        sDialogShowing = false;
                        Intent intent = new Intent(activity, SettingsActivity.class);
                        intent.putExtra("open_playlists", true);
                        activity.startActivity(intent);
                        if (onDismiss != null) onDismiss.run();
                    },
                    "App Afsluiten", () -> {
                        sDialogShowing = false;
                        if (onDismiss != null) onDismiss.run();
                        // finishAffinity closes the task's activities, and 100 ms later the
                        // process is killed so the app really exits.
                        try { activity.finishAffinity(); } catch (Exception ignored) {}
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            try {
                                android.os.Process.killProcess(android.os.Process.myPid());
                                System.exit(0);
                            } catch (Exception ignored) {}
                        }, 100);
                    });

            if (dialog != null) {
                dialog.setOnDismissListener(d -> sDialogShowing = false);
                // Cancelling does not simply close the dialog: it leads to the playlist settings,
                // the same as the manage button.
                dialog.setOnCancelListener(d -> {
                    sDialogShowing = false;
                    Intent intent = new Intent(activity, SettingsActivity.class);
                    intent.putExtra("open_playlists", true);
                    activity.startActivity(intent);
                    if (onDismiss != null) onDismiss.run();
                });
                // The back key is consumed on both down and up, so the dialog's default cancel
                // never runs; the redirect happens only on ACTION_UP, once per press.
                dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
                    if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == android.view.KeyEvent.ACTION_UP) {
                            try { dialogInterface.dismiss(); } catch (Exception ignored) {}
                            sDialogShowing = false;
                            // Redirect to SettingsActivity instead of closing the app
                            Intent intent = new Intent(activity, SettingsActivity.class);
                            intent.putExtra("open_playlists", true);
                            activity.startActivity(intent);
                            if (onDismiss != null) onDismiss.run();
                        }
                        return true;
                    }
                    return false;
                });
            }
        });
    }

    /** Reset dialog state so it can be shown again. */
    public static void resetDialogState() {
        // Clears only the showing flag; the session flag needs resetSessionFlags.
        sDialogShowing = false;
    }

    /** Reset session flags so the expired dialog can be shown again. */
    public static void resetSessionFlags() {
        sExpiredDialogShownThisSession = false;
    }

    /** Check if the expired dialog has been shown at all this session. */
    public static boolean hasShownExpiredThisSession() {
        // Lets callers skip the expiry check after the expired dialog has already been accepted
        // once.
        return sExpiredDialogShownThisSession;
    }

    /**
     * The playlist is null when nothing is expired or expiring. isExpired tells a real expiry
     * apart from an expiring-soon result.
     */
    public interface OnExpirationCheckListener {
        void onCheckFinished(boolean isExpired, PortalConfig expiredPlaylist);
    }

    public interface OnExpirationDetailListener {
        /**
         * The playlist can also be a valid one with both flags false, or null when there is no
         * usable active playlist.
         */
        void onCheckFinished(boolean isExpired, boolean isExpiringSoon, PortalConfig playlist);
    }
}
