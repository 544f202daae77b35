/*
 * Runs the app's home screen. It wires six cards that open MainActivity in a chosen mode, the EPG
 * guide or settings, and shows a clock, the device activation status, and library counts next to a
 * sync status bar. Counts are read from DatabaseHelper on a worker thread and posted back to the
 * UI. Sync progress reaches the screen in two ways: XtreamClient.SyncListener callbacks,
 * registered in onResume and removed in onPause and onDestroy, and OnlinePlaylistSyncHelper
 * listeners. Both paths finish through updateCounts and displayLastSyncStatus. The screen can
 * redirect to ActivationActivity in two places: when the online status check reports expiry, and
 * when updateCounts finds an empty library with nothing syncing.
 */
package eu.dorvato.app.ui.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import eu.dorvato.app.DorvaToApp;
import eu.dorvato.app.R;
import eu.dorvato.app.data.api.LeadPortalApi;
import eu.dorvato.app.data.api.XtreamClient;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.PortalConfig;
import eu.dorvato.app.data.util.OnlinePlaylistSyncHelper;
import eu.dorvato.app.ui.activation.ActivationActivity;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.guide.EpgGuideActivity;
import eu.dorvato.app.ui.main.MainActivity;
import eu.dorvato.app.ui.settings.SettingsActivity;
import eu.dorvato.app.ui.util.DialogHelper;
import eu.dorvato.app.ui.util.FocusZoom;
import eu.dorvato.app.ui.util.ThemeHelper;
import eu.dorvato.app.ui.util.TransitionHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implements SyncListener so global sync events update this screen only while it is registered,
 * which is between onResume and onPause.
 */
public class HomeActivity extends BaseActivity implements XtreamClient.SyncListener {

    /**
     * Every view field is null-checked before use, so a layout without one of these ids leaves
     * that card or label inert instead of throwing.
     */
    private LinearLayout cardLiveTv, cardGuide, cardCatchup, cardMovies, cardSeries, cardSettings;
    private TextView tvHomeTime, tvHomeDate;
    private TextView tvHomeStatus;
    /**
     * Shared singleton, queried both on the UI thread in displayLastSyncStatus and on a worker
     * thread in updateCounts.
     */
    private DatabaseHelper db;

    private TextView tvLiveCount, tvMoviesCount, tvSeriesCount;

    private LinearLayout layoutHomeSyncBar;
    private ProgressBar pbHomeSync;
    private TextView tvHomeSyncStatus;
    private Button btnHomeSyncRefresh;
    /**
     * Bound to the main looper, so the clock runnable posted here always runs on the UI thread and
     * may touch views directly.
     */
    private final Handler timeHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a field so onDestroy can remove the exact runnable that keeps rescheduling itself.
     */
    private Runnable timeRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        
        // Must be assigned before onResume runs, because updateCounts and displayLastSyncStatus
        // both dereference it.
        db = DatabaseHelper.getInstance(this);

        // Responsive Padding
        View root = findViewById(R.id.layout_home_root);
        if (root != null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Width in dp decides the padding. For example, 1920 px at density 2.0 gives 960 dp,
            // which selects 48 dp, or 96 px, horizontally and 28 dp, or 56 px, vertically. 1280 px
            // at density 2.0 gives 640 dp, which selects 16 dp, or 32 px, horizontally and 14 dp,
            // or 28 px, vertically.
            float dpWidth = dm.widthPixels / dm.density;
            // 16dp below 720dp width, 28dp below 900dp, 48dp otherwise
            int padDp = dpWidth < 720 ? 16 : (dpWidth < 900 ? 28 : 48); 
            // The int cast truncates, so a fractional density such as 1.5 with 28 dp gives exactly
            // 42 px, while 1.33 gives 37 px.
            int padPx = (int) (padDp * dm.density);
            
            // Vertical adjust
            int vPadDp = dpWidth < 720 ? 14 : 28;
            int vPadPx = (int) (vPadDp * dm.density);
            root.setPadding(padPx, vPadPx, padPx, vPadPx);
        }

        tvHomeTime = findViewById(R.id.tv_home_time);
        tvHomeDate = findViewById(R.id.tv_home_date);
        tvHomeStatus = findViewById(R.id.tv_home_status);

        cardLiveTv   = findViewById(R.id.card_live_tv);
        cardGuide    = findViewById(R.id.card_guide);
        cardCatchup  = findViewById(R.id.card_catchup);
        cardMovies   = findViewById(R.id.card_movies);
        cardSeries   = findViewById(R.id.card_series);
        cardSettings = findViewById(R.id.card_settings);
        tvLiveCount = findViewById(R.id.tv_live_count);
        tvMoviesCount = findViewById(R.id.tv_movies_count);
        tvSeriesCount = findViewById(R.id.tv_series_count);

        layoutHomeSyncBar  = findViewById(R.id.layout_home_sync_bar);
        pbHomeSync         = findViewById(R.id.pb_home_sync);
        tvHomeSyncStatus   = findViewById(R.id.tv_home_sync_status);
        btnHomeSyncRefresh = findViewById(R.id.btn_home_sync_refresh);

        // Views must be looked up before these calls. setupClock posts its first tick at once, so
        // the time appears without waiting 10 seconds.
        setupCardInteractions();
        setupSyncBar();
        setupClock();
        applyColorTheme();
        
        // Background non-blocking online device status check
        checkDeviceStatusOnline();
    }

    private void setupCardInteractions() {
        // Null entries are skipped, so the focus wiring and the click wiring below each tolerate
        // missing cards independently.
        LinearLayout[] cards = {cardLiveTv, cardGuide, cardCatchup, cardMovies, cardSeries, cardSettings};
        for (LinearLayout card : cards) {
            if (card == null) continue;
            // Applies the unfocused state up front so every card starts from the same look before
            // the focus listener toggles it.
            FocusZoom.apply(card, false);
            card.setOnFocusChangeListener((v, hasFocus) -> FocusZoom.apply(v, hasFocus));
        }

        if (cardLiveTv != null) {
            // The "mode" extra tells MainActivity which section to open. The Live TV, catch-up,
            // movies and series cards differ only in this string: live, catchup, vod and series.
            cardLiveTv.setOnClickListener(v -> {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("mode", "live");
                startActivity(intent);
            });
        }
        if (cardGuide != null) {
            cardGuide.setOnClickListener(v -> {
                // If starting the guide throws, for example when the activity cannot be resolved,
                // the user lands in live TV instead of seeing a crash.
                try {
                    Intent intent = new Intent(this, EpgGuideActivity.class);
                    startActivity(intent);
                } catch (Exception e) {
                    // Fall back to live TV if the guide can't be opened
                    Intent fallback = new Intent(this, MainActivity.class);
                    fallback.putExtra("mode", "live");
                    startActivity(fallback);
                }
            });
        }
        if (cardCatchup != null) {
            cardCatchup.setOnClickListener(v -> {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("mode", "catchup");
                startActivity(intent);
            });
        }
        if (cardMovies != null) {
            cardMovies.setOnClickListener(v -> {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("mode", "vod");
                startActivity(intent);
            });
        }
        if (cardSeries != null) {
            cardSeries.setOnClickListener(v -> {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("mode", "series");
                startActivity(intent);
            });
        }
        if (cardSettings != null) {
            cardSettings.setOnClickListener(v -> {
                startActivity(new Intent(this, SettingsActivity.class));
                TransitionHelper.applyDrawerEnterTransition(this);
            });
        }
    }

    private void setupSyncBar() {
        if (btnHomeSyncRefresh != null) {
            btnHomeSyncRefresh.setOnClickListener(v -> {
                // Refuses a second manual sync while XtreamClient reports one running, and shows
                // only a toast.
                if (XtreamClient.isSyncing()) {
                    Toast.makeText(this, "Synchronisatie is al actief...", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (pbHomeSync != null) pbHomeSync.setVisibility(android.view.View.VISIBLE);
                if (tvHomeSyncStatus != null) tvHomeSyncStatus.setText("Synchronisatie handmatig gestart...");
                // The manual button passes true, while the automatic check in onResume passes
                // false. Each callback posts to the UI thread before it touches views.
                OnlinePlaylistSyncHelper.checkAndSyncOnlinePlaylist(this, true, new OnlinePlaylistSyncHelper.SyncCheckListener() {
                    @Override
                    public void onStatus(String message) {
                        runOnUiThread(() -> {
                            if (tvHomeSyncStatus != null) tvHomeSyncStatus.setText(message);
                        });
                    }
                    @Override
                    public void onNewPlaylistDetected(PortalConfig newConfig) {
                        runOnUiThread(() -> {
                            if (tvHomeSyncStatus != null) tvHomeSyncStatus.setText("Nieuwe afspeellijst gekoppeld! Bezig met laden...");
                            // A newly linked playlist makes the current counts stale, so the
                            // labels switch to the syncing message until onSyncFinished re-reads
                            // the database.
                            resetCountsToLoading();
                        });
                    }
                    @Override
                    public void onSyncFinished(int live, int vod, int series) {
                        runOnUiThread(() -> {
                            if (pbHomeSync != null) pbHomeSync.setVisibility(android.view.View.GONE);
                            updateCounts();
                            displayLastSyncStatus();
                        });
                    }
                    @Override
                    public void onError(String error) {
                        runOnUiThread(() -> {
                            if (pbHomeSync != null) pbHomeSync.setVisibility(android.view.View.GONE);
                            if (tvHomeSyncStatus != null) tvHomeSyncStatus.setText("Fout: " + error);
                        });
                    }
                });
            });
        }
    }

    private void checkDeviceStatusOnline() {
        // The MAC becomes an empty string when the app instance is null. The pairing code can be
        // empty or null and is passed on as is.
        String mac = DorvaToApp.getInstance() != null ? DorvaToApp.getInstance().getMacAddress() : "";
        String pairCode = DorvaToApp.getInstance() != null ? DorvaToApp.getInstance().getDevicePairingCode() : "";
        // Without a usable MAC the status check is skipped entirely and the status label keeps its
        // layout text.
        if (mac == null || mac.trim().isEmpty()) {
            return;
        }
        LeadPortalApi.checkDeviceStatus(mac, pairCode, new LeadPortalApi.StatusCallback() {
            @Override
            public void onStatus(boolean isExpired, boolean active, String expiresAtStr, int daysRemaining, boolean is1YearActivated) {
                // The five-argument form delegates to the six-argument one with the activation
                // status fixed to "trial", so both overloads share a single UI path.
                onStatus(isExpired, active, expiresAtStr, daysRemaining, is1YearActivated, "trial");
            }

            @Override
            public void onStatus(final boolean isExpired, final boolean active, final String expiresAtStr, final int daysRemaining, final boolean is1YearActivated, final String activationStatus) {
                runOnUiThread(() -> {
                    // The network answer can arrive after the user has left, so a finishing or
                    // destroyed activity ignores it.
                    if (isFinishing() || isDestroyed()) return;
                    // On expiry the user is sent to activation with the expiry string. finish()
                    // removes Home from the back stack so Back cannot return to it.
                    if (isExpired) {
                        // Redirect to ActivationActivity
                        Intent intent = new Intent(HomeActivity.this, ActivationActivity.class);
                        intent.putExtra("expired", true);
                        intent.putExtra("exp_date", expiresAtStr);
                        startActivity(intent);
                        finish();
                    } else {
                        if (tvHomeStatus != null) {
                            // Examples: active with 5 days left shows the trial text with 5.
                            // Active or not, 30 days left shows the one-year text. 500 days shows
                            // plain activated. Inactive with 3 days also falls through to plain
                            // activated, because 3 is not above 7.
                            if (active && daysRemaining <= 7) {
                                tvHomeStatus.setText(String.format(getString(R.string.status_trial), daysRemaining));
                            } else if (daysRemaining > 7 && daysRemaining <= 400) {
                                tvHomeStatus.setText(getString(R.string.status_1year_activated));
                            } else {
                                tvHomeStatus.setText(getString(R.string.status_activated));
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(String message) {}
        });
    }

    private void applyColorTheme() {
        // A single accent colour is applied to the brand title, all six card indicators and all
        // six watch labels. Missing ids are skipped.
        int accent = ThemeHelper.getAccentColor(this);

        TextView brand = findViewById(R.id.tv_home_brand);
        if (brand != null) brand.setTextColor(accent);

        // Card indicator blocks
        int[] indicatorIds = {
                R.id.indicator_live, R.id.indicator_guide, R.id.indicator_catchup,
                R.id.indicator_movies, R.id.indicator_series, R.id.indicator_settings
        };
        for (int id : indicatorIds) {
            View ind = findViewById(id);
            if (ind != null) ind.setBackgroundColor(accent);
        }

        // Card watch labels
        int[] watchIds = {
                R.id.tv_home_watch_live, R.id.tv_home_watch_guide, R.id.tv_home_watch_catchup,
                R.id.tv_home_watch_movies, R.id.tv_home_watch_series, R.id.tv_home_watch_settings
        };
        for (int id : watchIds) {
            TextView tv = findViewById(id);
            if (tv != null) tv.setTextColor(accent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and paired with the removal in onPause, so at most one
        // registration is active while the screen is visible.
        XtreamClient.addSyncListener(this);

        // Can start ActivationActivity and finish this screen when the library is empty and
        // nothing is syncing or checking.
        updateCounts();
        displayLastSyncStatus();

        if (cardLiveTv != null) {
            // Puts initial focus on the Live TV card, which also triggers its focus listener.
            cardLiveTv.requestFocus();
        }

        // Passive check on every resume, passing false. If it detects a new playlist, the counts
        // reset and the progress bar shows until onSyncFinished or onError hides it.
        OnlinePlaylistSyncHelper.checkAndSyncOnlinePlaylist(this, false, new OnlinePlaylistSyncHelper.SyncCheckListener() {
            @Override
            public void onStatus(String message) {
                runOnUiThread(() -> {
                    if (tvHomeSyncStatus != null) tvHomeSyncStatus.setText(message);
                });
            }
            @Override
            public void onNewPlaylistDetected(PortalConfig newConfig) {
                runOnUiThread(() -> {
                    resetCountsToLoading();
                    if (pbHomeSync != null) pbHomeSync.setVisibility(android.view.View.VISIBLE);
                    if (tvHomeSyncStatus != null) tvHomeSyncStatus.setText("Nieuwe afspeellijst gedetecteerd, synchroniseren...");
                });
            }
            @Override
            public void onSyncFinished(int live, int vod, int series) {
                runOnUiThread(() -> {
                    if (pbHomeSync != null) pbHomeSync.setVisibility(android.view.View.GONE);
                    updateCounts();
                    displayLastSyncStatus();
                });
            }
            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    if (pbHomeSync != null) pbHomeSync.setVisibility(android.view.View.GONE);
                    if (tvHomeSyncStatus != null) tvHomeSyncStatus.setText("Fout: " + error);
                });
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops background sync events from updating a paused screen. onDestroy repeats the
        // removal as a backstop.
        XtreamClient.removeSyncListener(this);
    }

    private void resetCountsToLoading() {
        // All three counters show the same syncing message until real numbers arrive from batch
        // callbacks or updateCounts.
        if (tvLiveCount != null) tvLiveCount.setText(getString(R.string.msg_syncing_in_progress));
        if (tvMoviesCount != null) tvMoviesCount.setText(getString(R.string.msg_syncing_in_progress));
        if (tvSeriesCount != null) tvSeriesCount.setText(getString(R.string.msg_syncing_in_progress));
    }

    private void updateCounts() {
        // Each call starts a new thread so the count queries stay off the UI thread. Overlapping
        // calls each post their own results, and the last one to finish wins.
        new Thread(() -> {
            int live = db.getLiveCount();
            int movies = db.getMoviesCount();
            int series = db.getSeriesCount();
            
            // Check if genuinely empty (no channels synced and no playlists registered)
            if (live == 0 && movies == 0 && series == 0
                    && db.getActivePlaylist() == null
                    && db.getPlaylists().isEmpty() && !XtreamClient.isSyncing()
                    && !OnlinePlaylistSyncHelper.isChecking()) {
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        startActivity(new Intent(HomeActivity.this, ActivationActivity.class));
                        finish();
                    }
                });
                return;
            }

            // Library is not empty; mark that channels are available
            getSharedPreferences("dorvato_prefs", MODE_PRIVATE).edit().putBoolean("has_channels", true).apply();

            runOnUiThread(() -> {
                if (tvLiveCount != null)
                    tvLiveCount.setText(live > 0
                            ? String.format(Locale.getDefault(), "%,d live tv-zenders beschikbaar", live)
                            : "Geen zenders beschikbaar");
                if (tvMoviesCount != null)
                    tvMoviesCount.setText(movies > 0
                            ? String.format(Locale.getDefault(), "%,d films on-demand beschikbaar", movies)
                            : "Geen films beschikbaar");
                if (tvSeriesCount != null)
                    tvSeriesCount.setText(series > 0
                            ? String.format(Locale.getDefault(), "%,d series en seizoenen beschikbaar", series)
                            : "Geen series beschikbaar");
            });
        }).start();
    }

    private void displayLastSyncStatus() {
        // While a sync runs, the bar shows XtreamClient's current status text, falling back to a
        // generic message when it is null or empty.
        if (XtreamClient.isSyncing()) {
            if (pbHomeSync != null) pbHomeSync.setVisibility(android.view.View.VISIBLE);
            if (tvHomeSyncStatus != null) {
                String curStatus = XtreamClient.getCurrentSyncStatus();
                tvHomeSyncStatus.setText(curStatus != null && !curStatus.isEmpty() ? curStatus : "Synchroniseren...");
            }
            return;
        }

        if (pbHomeSync != null) pbHomeSync.setVisibility(android.view.View.GONE);
        SharedPreferences prefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
        long lastSyncMillis = prefs.getLong("last_sync_timestamp", 0);
        // The database defaults are evaluated even when the preference exists, because Java
        // evaluates arguments eagerly. These count queries therefore always run here on the UI
        // thread.
        int live = prefs.getInt("last_sync_live_count", db.getLiveCount());
        int vod = prefs.getInt("last_sync_vod_count", db.getMoviesCount());
        int series = prefs.getInt("last_sync_series_count", db.getSeriesCount());

        // A timestamp of 0 means no sync was ever recorded, so the neutral "ready" text is shown
        // instead of a date.
        if (lastSyncMillis > 0) {
            // Pattern "d MMM HH:mm" renders, for example, 5 Mar 14:07 in English, combined with
            // the three saved counts.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM HH:mm", Locale.getDefault());
            String dateStr = sdf.format(new Date(lastSyncMillis));
            if (tvHomeSyncStatus != null) {
                tvHomeSyncStatus.setText(String.format(Locale.getDefault(), "Laatste sync: %s — %,d zenders, %,d films, %,d series", dateStr, live, vod, series));
            }
        } else {
            if (tvHomeSyncStatus != null) {
                tvHomeSyncStatus.setText("Bibliotheek gereed");
            }
        }
    }

    // ── XtreamClient.SyncListener ──────────────────────────────────────────────

    @Override
    public void onSyncStarted() {
        // A started sync invalidates the shown counts, so they reset to the syncing message until
        // later callbacks fill them in.
        runOnUiThread(() -> {
            if (pbHomeSync != null) pbHomeSync.setVisibility(android.view.View.VISIBLE);
            if (tvHomeSyncStatus != null) tvHomeSyncStatus.setText("Synchronisatie gestart...");
            resetCountsToLoading();
        });
    }

    @Override
    public void onSyncStatus(String msg) {
        runOnUiThread(() -> {
            if (pbHomeSync != null) pbHomeSync.setVisibility(android.view.View.VISIBLE);
            if (tvHomeSyncStatus != null) tvHomeSyncStatus.setText(msg);
        });
    }

    @Override
    public void onLiveProgress(int count, int total) {
        runOnUiThread(() -> {
            if (tvHomeSyncStatus != null) {
                // Only the running count is shown; progress messages overwrite the status line and
                // leave the card counters untouched.
                tvHomeSyncStatus.setText(String.format(Locale.getDefault(), "Live TV: %,d zenders...", count));
            }
        });
    }

    @Override
    public void onLiveComplete(int total) {
        runOnUiThread(() -> {
            if (tvLiveCount != null) {
                // Sets the live counter straight from the callback total, ahead of the database
                // re-read that onSyncComplete triggers.
                tvLiveCount.setText(String.format(Locale.getDefault(), "%,d live tv-zenders beschikbaar", total));
            }
        });
    }

    @Override
    public void onVodProgress(int count, int total) {
        runOnUiThread(() -> {
            if (tvHomeSyncStatus != null) {
                tvHomeSyncStatus.setText(String.format(Locale.getDefault(), "Films: %,d geladen...", count));
            }
        });
    }

    @Override
    public void onVodBatch(int totalVodCount) {
        runOnUiThread(() -> {
            if (tvMoviesCount != null) {
                // Each batch passes the running VOD total, so the movies counter climbs as batches
                // arrive.
                tvMoviesCount.setText(String.format(Locale.getDefault(), "%,d films on-demand beschikbaar", totalVodCount));
            }
        });
    }

    @Override
    public void onSeriesProgress(int count, int total) {
        runOnUiThread(() -> {
            if (tvHomeSyncStatus != null) {
                tvHomeSyncStatus.setText(String.format(Locale.getDefault(), "Series: %,d geladen...", count));
            }
        });
    }

    @Override
    public void onSeriesBatch(int totalSeriesCount) {
        runOnUiThread(() -> {
            if (tvSeriesCount != null) {
                // Same running-total pattern as movies, applied to the series counter.
                tvSeriesCount.setText(String.format(Locale.getDefault(), "%,d series en seizoenen beschikbaar", totalSeriesCount));
            }
        });
    }

    @Override
    public void onSyncComplete(int live, int vod, int series) {
        runOnUiThread(() -> {
            if (pbHomeSync != null) pbHomeSync.setVisibility(android.view.View.GONE);
            // Final counts are re-read from the database through updateCounts rather than taken
            // from the callback arguments, and the bar then switches to the last-sync summary.
            updateCounts();
            displayLastSyncStatus();
        });
    }

    @Override
    public void onSyncError(String error) {
        runOnUiThread(() -> {
            if (pbHomeSync != null) pbHomeSync.setVisibility(android.view.View.GONE);
            // The progress bar is hidden, and the counters keep whatever text they last showed,
            // which may still be the syncing message.
            if (tvHomeSyncStatus != null) tvHomeSyncStatus.setText("Sync fout: " + error);
        });
    }

    // ──────────────────────────────────────────────────────────────────────────

    private void setupClock() {
        // Each tick formats time and date fresh and upper-cases the first character, because some
        // locales write weekday names in lower case, for example Dutch maandag becomes Maandag.
        timeRunnable = new Runnable() {
            @Override
            public void run() {
                SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
                SimpleDateFormat sdfDate = new SimpleDateFormat("EEEE d MMMM", Locale.getDefault());
                Date now = new Date();
                if (tvHomeTime != null) tvHomeTime.setText(sdfTime.format(now));
                String dateStr = sdfDate.format(now);
                if (dateStr.length() > 0) {
                    dateStr = Character.toUpperCase(dateStr.charAt(0)) + dateStr.substring(1);
                }
                if (tvHomeDate != null) tvHomeDate.setText(dateStr);
                // Re-posts itself every 10 seconds, so the displayed minute can lag the real one
                // by up to 10 seconds.
                timeHandler.postDelayed(this, 10000);
            }
        };
        timeHandler.post(timeRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        XtreamClient.removeSyncListener(this);
        // Removing the pending tick ends the self-rescheduling loop. Otherwise the handler would
        // keep running the runnable, and it holds this activity.
        if (timeRunnable != null) timeHandler.removeCallbacks(timeRunnable);
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of leaving at once. Confirming calls finishAffinity,
        // which closes every activity in this task, while cancel passes null and only dismisses
        // the dialog.
        DialogHelper.showConfirmationCard(this,
                getString(R.string.exit_title),
                getString(R.string.exit_message),
                getString(R.string.btn_exit),
                () -> finishAffinity(),
                getString(R.string.btn_cancel),
                null);
    }
}
