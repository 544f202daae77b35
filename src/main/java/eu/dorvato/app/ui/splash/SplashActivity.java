/*
 * Shows a splash screen that plays a bundled intro video while a background thread checks the
 * device's license with the server, syncs any server-side playlist into the local database, and
 * picks the next screen. The background work records its choice through setTargetIntent.
 * proceedToNextScreen launches whatever intent is pending at that moment and then finishes the
 * splash after 180 ms; it is reached from video completion, the fallback delay, a 2600 ms timeout,
 * or any key or touch. isNavigating is checked inside the synchronized proceedToNextScreen, so the
 * first caller wins and later triggers and background callbacks stop early. Navigation can happen
 * before the server answers, so the MainActivity live-mode intent set in onCreate is used whenever
 * the check has not decided yet.
 */
package eu.dorvato.app.ui.splash;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.VideoView;

import eu.dorvato.app.DorvaToApp;
import eu.dorvato.app.R;
import eu.dorvato.app.data.api.LeadPortalApi;
import eu.dorvato.app.data.api.TrialManager;
import eu.dorvato.app.data.cache.CategoryCache;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.PortalConfig;
import eu.dorvato.app.data.sport.SportScoreHelper;
import eu.dorvato.app.data.util.OnlinePlaylistSyncHelper;
import eu.dorvato.app.ui.activation.ActivationActivity;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.main.MainActivity;
import eu.dorvato.app.ui.util.CategoryFormatter;

import java.util.List;

/**
 * Fields are shared between the main thread, the initialization thread and whatever threads
 * LeadPortalApi calls back on; the target intent is written and read through synchronized methods.
 */
public class SplashActivity extends BaseActivity {

    private VideoView videoSplash;
    private LinearLayout layoutFallback;

    /**
     * Set once by proceedToNextScreen and never reset. The background callbacks and
     * determineContentTarget check it so they stop choosing a target once navigation has begun.
     */
    private boolean isNavigating = false;
    /**
     * Holds the intent launched on navigation. onCreate sets it to the default, and
     * setTargetIntent replaces it once the background check decides. A replacement that arrives
     * after navigation has no effect, because the launch has already happened.
     */
    private Intent pendingTargetIntent = null;
    private boolean isBackgroundCheckDone = false;
    private long createTimeMs = 0;
    /**
     * Bound to the main looper, so the timeout, the fallback delay and the delayed finish all run
     * on the UI thread. removeCallbacksAndMessages(null) cancels every pending post at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Safety net posted 2600 ms after onCreate, so the splash never waits on a slow or stuck video
     * or a slow server. Whichever target is pending when it fires is the one that gets launched.
     */
    private final Runnable maxTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            proceedToNextScreen();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any Throwable from the score fetch is swallowed, so a failure there cannot stop the
        // splash from being created.
        try { SportScoreHelper.fetchOnlineScoresAsync(this, null); } catch (Throwable ignored) {}
        CategoryFormatter.initOrMigrate(this);
        setContentView(R.layout.activity_splash);

        videoSplash = findViewById(R.id.video_splash);
        layoutFallback = findViewById(R.id.layout_splash_fallback);
        
        // Default fallback target
        Intent defaultTarget = new Intent(this, MainActivity.class);
        defaultTarget.putExtra("mode", "live");
        // The default is assigned before any skip listener or the timeout exists, so a target is
        // already set on the first path into proceedToNextScreen.
        pendingTargetIntent = defaultTarget;

        createTimeMs = SystemClock.uptimeMillis();

        // Allow any key or click to skip
        View root = findViewById(R.id.splash_root);
        // Listener wiring is skipped if the layout has no splash_root view; the activity-level key
        // and touch overrides still allow skipping.
        if (root != null) {
            root.setFocusable(true);
            root.setFocusableInTouchMode(true);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    proceedToNextScreen();
                }
            });
            // Consuming ACTION_DOWN makes the skip fire when the finger goes down. If the click
            // listener also fires later, its call returns at once because isNavigating is already
            // true.
            root.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        proceedToNextScreen();
                        return true;
                    }
                    return false;
                }
            });
        }
        if (videoSplash != null) {
            // Keeps focus off the VideoView so the root stays the focusable view; taps on the
            // video still skip through its own click listener.
            videoSplash.setFocusable(false);
            videoSplash.setFocusableInTouchMode(false);
            videoSplash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    proceedToNextScreen();
                }
            });
        }

        // 1. Start background initialization immediately (non-blocking)
        startBackgroundInitialization();

        // 2. Set a safety timeout to proceed if video takes too long to start or finish
        handler.postDelayed(maxTimeoutRunnable, 2600);

        // 3. Play introduction video from raw resources
        playIntroVideo();
    }

    /**
     * Shows the video view and hides the fallback, then wires the player listeners. A missing
     * view, a bad URI, a failure to start or a player error all route to showFallback, which
     * schedules navigation itself.
     */
    private void playIntroVideo() {
        if (videoSplash == null) {
            showFallback();
            return;
        }

        videoSplash.setVisibility(View.VISIBLE);
        if (layoutFallback != null) {
            layoutFallback.setVisibility(View.GONE);
        }

        try {
            // The android.resource scheme with the package name and the raw resource id lets
            // VideoView play a file bundled in res/raw.
            Uri videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.dorvato_intro);
            videoSplash.setVideoURI(videoUri);

            // Playback starts only once the player reports it is prepared. Looping is off so
            // completion fires once and triggers navigation.
            videoSplash.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    try {
                        mp.setLooping(false);
                        mp.start();
                    } catch (Throwable t) {
                        showFallback();
                    }
                }
            });

            videoSplash.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    proceedToNextScreen();
                }
            });

            videoSplash.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    showFallback();
                    // Returning true marks the error as handled, so MediaPlayer does not also
                    // invoke the completion listener for this error.
                    return true;
                }
            });

        } catch (Throwable e) {
            showFallback();
        }
    }

    /**
     * Hides the video, shows the static fallback layout and navigates 500 ms later. Each call
     * posts its own runnable, but only the first one to reach proceedToNextScreen navigates, and
     * that call cancels the rest. If the 2600 ms timeout comes first, it wins.
     */
    private void showFallback() {
        if (videoSplash != null) {
            try {
                videoSplash.stopPlayback();
                videoSplash.setVisibility(View.GONE);
            } catch (Throwable ignored) {}
        }
        if (layoutFallback != null) {
            layoutFallback.setVisibility(View.VISIBLE);
        }
        // Short delay before moving on
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                proceedToNextScreen();
            }
        }, 500);
    }

    /**
     * Runs the license check off the main thread. Every outcome below ends in setTargetIntent,
     * either directly or via determineContentTarget, unless the activity is finishing, destroyed
     * or already navigating.
     */
    private void startBackgroundInitialization() {
        // Run database and license check in background thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // prefs and db are final so the nested callbacks can capture them.
                final SharedPreferences prefs = getSharedPreferences(
                        "dorvato_prefs", MODE_PRIVATE);
                final DatabaseHelper db = DatabaseHelper.getInstance(SplashActivity.this);

                String mac = DorvaToApp.getInstance().getMacAddress();
                String pairCode = DorvaToApp.getInstance().getDevicePairingCode();

                // All three status callbacks funnel into onStatusDetails; the two shorter
                // overloads derive durationHint and pass it and planType as the last two
                // arguments.
                LeadPortalApi.checkDeviceStatus(mac, pairCode, new LeadPortalApi.StatusCallback() {
                    @Override
                    public void onStatus(boolean expired, boolean trial, String expDate, int remainingDays, boolean hasPortal) {
                        // Example: trial=true gives planType "trial" and durationHint "trial";
                        // trial=false gives "active" and "1_year".
                        String planType = trial ? "trial" : "active";
                        String durationHint = "1_year";
                        if (trial) {
                            durationHint = "trial";
                        }
                        onStatusDetails(expired, trial, expDate, "", remainingDays, hasPortal, planType, durationHint);
                    }

                    @Override
                    public void onStatus(boolean expired, boolean trial, String expDate, int remainingDays, boolean hasPortal, String planType) {
                        String durationHint = "1_year";
                        if (trial) {
                            durationHint = "trial";
                        }
                        onStatusDetails(expired, trial, expDate, "", remainingDays, hasPortal, planType, durationHint);
                    }

                    // Applies the server status through TrialManager. It then stores the check
                    // time and is_licensed=!expired, which onError later reads for the 48-hour
                    // offline window. Finally it routes: an expired device goes to the
                    // local-content check or to activation, a device with a portal fetches it
                    // first, and any other device goes straight to the content check.
                    @Override
                    public void onStatusDetails(boolean expired, boolean trial, String expDate, String planType, int remainingDays, boolean hasPortal,
                            String activationStatus, String durationHint) {
                        // Guard against calling after Splash has been closed
                        if (isFinishing() || isDestroyed() || isNavigating) return;

                        // Centraliseer status-logica (applyServerStatus)
                        TrialManager.applyServerStatus(
                                SplashActivity.this,
                                expired,
                                trial,
                                expDate,
                                planType,
                                remainingDays,
                                hasPortal,
                                activationStatus,
                                durationHint);

                        // Sla timestamp en licensie op voor offline-fallback
                        prefs.edit()
                                .putLong("last_license_check_timestamp", System.currentTimeMillis())
                                .putBoolean("is_licensed", !expired)
                                .apply();

                        // An expired device with any local playlist, active or not, is still
                        // routed by determineContentTarget. Without one it goes to
                        // ActivationActivity with the expired flag and the expiry date. The return
                        // skips the portal fetch in both cases.
                        if (expired) {
                            // Even if expired, check if we already have local data/channels in the database
                            PortalConfig localPlaylist = db.getActivePlaylist();
                            List<PortalConfig> localPlaylists = db.getPlaylists();

                            if (localPlaylist != null || (localPlaylists != null && !localPlaylists.isEmpty())) {
                                // We have local data - proceed directly to the local channels
                                determineContentTarget(prefs, db);
                            } else {
                                // No local data - show activation error screen
                                Intent intent = new Intent(SplashActivity.this, ActivationActivity.class);
                                intent.putExtra("expired", true);
                                intent.putExtra("exp_date", expDate);
                                setTargetIntent(intent);
                            }
                            return;
                        }

                        // Every PortalCallback outcome, whether success, null config, no portal or
                        // error, ends in determineContentTarget, so a failed fetch falls back to
                        // local data.
                        if (hasPortal) {
                            // Server reports a portal => fetch it
                            LeadPortalApi.fetchPortal(DorvaToApp.getInstance().getMacAddress(),
                                    DorvaToApp.getInstance().getDevicePairingCode(),
                                    new LeadPortalApi.PortalCallback() {
                                @Override
                                public void onSuccess(PortalConfig config) {
                                    if (isFinishing() || isDestroyed() || isNavigating) return;
                                    
                                    if (config == null) {
                                        // No portal data returned: continue with local data
                                        determineContentTarget(prefs, db);
                                        return;
                                    }

                                    try {
                                        // Beheer Online Afspeellijst Updates en Cache Management
                                        PortalConfig activePlaylist = db.getActivePlaylist();
                                        boolean playlistChanged = false;
                                        // The playlist counts as changed when there is no active
                                        // playlist or when isPlaylistEqual reports a difference.
                                        // An unchanged config leaves the database as it is, but
                                        // categories are still preloaded.
                                        if (activePlaylist == null || !OnlinePlaylistSyncHelper.isPlaylistEqual(config, activePlaylist)) {
                                            playlistChanged = true;
                                        }

                                        // On a change, the demo playlist is purged and the
                                        // category cache invalidated before the new config is
                                        // saved, so old categories are not served for it. The
                                        // flags then request a sync and an announcement, using
                                        // "Nieuwe Afspeellijst" as the name when the config has
                                        // none.
                                        if (playlistChanged) {
                                            // Purge demo playlist data if present
                                            if (db.hasDemoPlaylist()) {
                                                db.removeDemoPlaylist();
                                            }
                                            
                                            // Invalideer de oude categorie-cache
                                            try { CategoryCache.invalidate(SplashActivity.this); } catch (Exception ignored) {}

                                            db.savePlaylist(config);
                                            // Without an id the config is saved but not activated
                                            // here; determineContentTarget still promotes the
                                            // first playlist if none is active.
                                            if (config.id != null) {
                                                db.setActivePlaylist(config.id);
                                            }
                                            // Flag a sync and an announcement of the new playlist
                                            prefs.edit()
                                                .putBoolean("force_sync_new_playlist", true)
                                                .putBoolean("force_sync_on_start", true)
                                                .putBoolean("pending_new_playlist_announcement", true)
                                                .putString("pending_playlist_name", config.name != null ? config.name : "Nieuwe Afspeellijst")
                                                .apply();
                                        }

                                        // Categorieën vooraf laden tijdens het splash-scherm
                                        CategoryCache.preloadAll(SplashActivity.this);
                                    } catch (Throwable t) {
                                        // A failed sync is only logged; the flow continues to
                                        // determineContentTarget so the error never blocks the
                                        // splash.
                                        Log.w("SplashActivity", "Error updating playlist from portal: " + t.getMessage(), t);
                                    }

                                    // Check if local channels exist, if so proceed, if not, go to Activation screen
                                    determineContentTarget(prefs, db);
                                }
                                // Handled the same way as a failure: routing falls back to local
                                // content.
                                @Override
                                public void onNoPortal() {
                                    // Should not occur when hasPortal=true, but handle safely
                                    determineContentTarget(prefs, db);
                                }
                                @Override
                                public void onError(String error) {
                                    // Portal call failed; continue with local data
                                    determineContentTarget(prefs, db);
                                }
                            });

                        } else {
                            // No portal: continue with local data
                            determineContentTarget(prefs, db);
                        }
                    }

                    // Reached when the status call fails or the device is offline. Content routing
                    // is used directly when the last successful check said licensed and was less
                    // than 48 hours ago. In every branch the decision is made by
                    // determineContentTarget, which sends the user to activation only when no
                    // local content exists.
                    @Override
                    public void onError(String error) {
                        if (isFinishing() || isDestroyed() || isNavigating) return;

                        // Beveiligde Offline-veiligheid Logica
                        long lastCheck = prefs.getLong("last_license_check_timestamp", 0);
                        boolean isLicensed = prefs.getBoolean("is_licensed", false);
                        long now = System.currentTimeMillis();
                        // 48 × 60 × 60 × 1000 = 172,800,000 ms. With no stored timestamp,
                        // lastCheck defaults to 0, so now - lastCheck far exceeds the window and
                        // the first condition fails.
                        long fortyEightHoursMs = 48L * 60L * 60L * 1000L;

                        if (isLicensed && (now - lastCheck) < fortyEightHoursMs) {
                            // API faalt OF device is offline, MAAR device was eerder succesvol aangemeld binnen 48 uur.
                            determineContentTarget(prefs, db);
                        } else {
                            // Geen recente geldige licentiecontrole: beslis op basis van de lokale database.
                            boolean isFullyActivated = prefs.getBoolean("fully_activated", false);
                            if (isFullyActivated) {
                                determineContentTarget(prefs, db);
                            } else {
                                // Let determineContentTarget handle it (redirects to ActivationActivity if no local content)
                                determineContentTarget(prefs, db);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Chooses between MainActivity and ActivationActivity from local data only. It also starts
     * category and channel prewarming in the background without waiting for it, then sets the
     * target right away.
     */
    private void determineContentTarget(final SharedPreferences prefs, final DatabaseHelper db) {
        if (isFinishing() || isDestroyed() || isNavigating) return;

        // Check channel availability in local database
        int liveCount = db.getLiveCount();
        int moviesCount = db.getMoviesCount();
        int seriesCount = db.getSeriesCount();
        
        PortalConfig activePlaylist = db.getActivePlaylist();
        List<PortalConfig> playlists = db.getPlaylists();
        
        // If no playlist is active but some are stored, the first one in the list is made active
        // so later screens have one to use.
        if (activePlaylist == null && playlists != null && !playlists.isEmpty()) {
            activePlaylist = playlists.get(0);
            db.setActivePlaylist(activePlaylist.id);
        }

        // Credentials mean both host and username are non-empty, or an M3U URL is non-empty.
        // Example: host "x", username "" and a null m3uUrl give false.
        boolean hasCredentials = (activePlaylist != null &&
                ((activePlaylist.host != null && !activePlaylist.host.isEmpty() &&
                  activePlaylist.username != null && !activePlaylist.username.isEmpty()) ||
                 (activePlaylist.m3uUrl != null && !activePlaylist.m3uUrl.isEmpty())));

        boolean hasAnyPlaylists = (playlists != null && !playlists.isEmpty());

        // Any one of five signals is enough for MainActivity: credentials, any stored playlist, or
        // a non-zero live, movie or series count.
        if (hasCredentials || hasAnyPlaylists || liveCount != 0 || moviesCount != 0 || seriesCount != 0) {
            // has_channels is also read by proceedToNextScreen's fallback when no target has been
            // set.
            prefs.edit().putBoolean("has_channels", true).apply();

            // Laad categorieën en laatst bekeken categorie/kanaal vooraf op achtergrondthread
            final Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
            mainIntent.putExtra("mode", "live");

            // Preloading runs on the shared AsyncTask pool and is not awaited, so navigation may
            // happen before it finishes; its errors are swallowed.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Task 1: Preload all category lists
                        CategoryCache.preloadAll(SplashActivity.this);
                        
                        // Task 2: Prewarm last-browsed category mode/id
                        String lastMode = prefs.getString("last_browsed_mode", "live");
                        String lastCategoryId = prefs.getString("last_category_id_" + lastMode, "ALL");
                        
                        // In sport mode, a category of "ALL", null or empty is mapped to
                        // SPORT_ALL_TODAY before prewarming.
                        if ("sport".equals(lastMode) && ("ALL".equals(lastCategoryId) || lastCategoryId == null || lastCategoryId.isEmpty())) {
                            lastCategoryId = "SPORT_ALL_TODAY";
                        }
                        MainActivity.prewarmChannelCache(SplashActivity.this, lastMode, lastCategoryId, "server");
                        
                        // Zorg dat live ALL ook preloaded blijft als fallback
                        if (!"ALL".equals(lastCategoryId)) {
                            MainActivity.prewarmChannelCache(SplashActivity.this, "live", "ALL", "server");
                        }
                    } catch (Throwable ignored) {}
                }
            });

            setTargetIntent(mainIntent);
        } else {
            // Geen portal / credentials gevonden => Stuur gebruiker direct naar ActivationActivity
            setTargetIntent(new Intent(this, ActivationActivity.class));
        }
    }

    /**
     * Called from background threads; being synchronized with proceedToNextScreen means the target
     * cannot be swapped halfway through a launch.
     */
    private synchronized void setTargetIntent(Intent targetIntent) {
        pendingTargetIntent = targetIntent;
        isBackgroundCheckDone = true;
    }

    /**
     * The first call wins: it cancels every pending handler post, such as the timeout and the
     * fallback delay. It then detaches the video listeners so completion or error cannot re-enter,
     * and pauses playback.
     */
    private synchronized void proceedToNextScreen() {
        if (isNavigating || isFinishing()) return;
        isNavigating = true;

        // Clears everything posted so far; the delayed finish is posted further down, after this
        // call, so it is not cancelled.
        handler.removeCallbacksAndMessages(null);

        if (videoSplash != null) {
            try {
                videoSplash.setOnCompletionListener(null);
                videoSplash.setOnErrorListener(null);
                if (videoSplash.isPlaying()) {
                    videoSplash.pause();
                }
            } catch (Exception ignored) {}
        }

        // Fallback for direct execution (if background check didn't finish yet)
        if (pendingTargetIntent == null) {
            SharedPreferences prefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
            // Without a chosen target, the device counts as activated if an earlier run stored
            // has_channels or any subscription_type.
            boolean activated = prefs.getBoolean("has_channels", false) ||
                                prefs.contains("subscription_type");
            if (!activated) {
                pendingTargetIntent = new Intent(this, ActivationActivity.class);
            } else {
                pendingTargetIntent = new Intent(this, MainActivity.class);
                pendingTargetIntent.putExtra("mode", "live");
            }
        }

        // 1. Initieer foreground activation transities met expliciete transparant/statische animaties
        pendingTargetIntent.putExtra("expand_sidebar", true);
        // These extras are added to whatever the target is, including ActivationActivity.
        pendingTargetIntent.putExtra("focus_categories", true);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target at the top of the
        // task and delivers the intent to it, instead of stacking a new copy.
        pendingTargetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            startActivity(pendingTargetIntent);
            // API 34 and later use overrideActivityTransition, older versions use
            // overridePendingTransition; zero animation ids make the switch instant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0);
            } else {
                overridePendingTransition(0, 0);
            }
        } catch (Exception e) {
            Log.e("SplashActivity", "Error starting target activity", e);
            // Aggressive fallback
            try {
                // The last-resort target is MainActivity with NEW_TASK and no mode extra; if this
                // also fails, the error is swallowed and the splash still finishes.
                Intent fallbackIntent = new Intent(this, MainActivity.class);
                fallbackIntent.putExtra("expand_sidebar", true);
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(fallbackIntent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0);
                } else {
                    overridePendingTransition(0, 0);
                }
            } catch (Exception finalEx) {}
        }

        // 2. Sluit de SplashActivity na een korte vertraging, zodat het volgende scherm eerst getekend wordt
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Finishing 180 ms after the launch lets the next screen draw first, so there
                    // is no blank frame between the two screens.
                    finish();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0);
                    } else {
                        overridePendingTransition(0, 0);
                    }
                } catch (Exception ignored) {}
            }
        }, 180);
    }

    /**
     * Runs before focused views see the key. Any key-down except volume and power skips the
     * splash, and the event is consumed; key-ups and other actions pass through unchanged.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            // Let system handle volume and power keys, not navigate
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_MUTE ||
                keyCode == KeyEvent.KEYCODE_POWER) {
                return super.dispatchKeyEvent(event);
            }
            // Any other key press on remote skips to next screen
            proceedToNextScreen();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Uses the same exclusion list as dispatchKeyEvent; keep the two lists in step when editing
     * either one.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Fallback override: ensure volume and power keys are never consumed if they bypass dispatchKeyEvent
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            keyCode == KeyEvent.KEYCODE_VOLUME_MUTE ||
            keyCode == KeyEvent.KEYCODE_POWER) {
            return super.onKeyDown(keyCode, event);
        }
        // Any other key press on remote skips to next screen
        proceedToNextScreen();
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up events are passed on unchanged
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Catches touches that no view consumed, such as when splash_root is missing, and skips on
     * finger down.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            proceedToNextScreen();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Generic motion events are passed on unchanged
        return super.onGenericMotionEvent(event);
    }

    /**
     * Cancels all pending posts, including a delayed finish, and stops playback to release the
     * player. The background thread may still be running; its callbacks check isDestroyed before
     * acting.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        try {
            if (videoSplash != null) {
                videoSplash.stopPlayback();
            }
        } catch (Exception ignored) {}
    }
}
