package eu.dorvato.app.ui.player;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import eu.dorvato.app.R;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.EpgProgram;
import eu.dorvato.app.data.util.ZapSpeedTracker;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.util.ThemeHelper;

public class PlayerActivity extends BaseActivity {

    public static final java.util.Set<String> sessionUnlockedCategories = new java.util.concurrent.CopyOnWriteArraySet<>();

    private ExoPlayer player;
    private ProgressBar playerLoading;
    // Vertraagde loading spinner
    private final android.os.Handler loadingHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private void scheduleShowLoading(long delayMs) {
        // Removing first keeps at most one pending show, so repeated calls push the spinner
        // further out instead of stacking.
        loadingHandler.removeCallbacks(showLoadingRunnable);
        loadingHandler.postDelayed(showLoadingRunnable, delayMs);
    }
    private void hideLoadingImmediate() {
        // Cancels a pending show too, so the spinner cannot pop up after playback has already
        // started.
        loadingHandler.removeCallbacks(showLoadingRunnable);
        if (this.playerLoading != null) this.playerLoading.setVisibility(View.GONE);
    }
    private SeekBar vodSeekBar;
    private TextView tvVodPosition, tvVodDuration;
    private View overlayPlayerDial;
    private TextView tvChannelNumberInput, tvPlayerDialPreview;

    private ProgressBar osdProgress;
    private ProgressBar osdLiveEpgProgress;
    private TextView osdSleepBadge;
    private TextView osdProgramDuration;
    private View overlaySkipIntro;
    private TextView tvSkipIntroLabel;
    private ImageView btnPlayerPlayPause;
    private boolean hasNextEpisode = false;

    private void triggerTraktScrobble(String state) {
        if (!isVod || player == null) return;
        try {
            long pos = player.getCurrentPosition();
            long dur = player.getDuration();
            // Percent of the item watched, clamped to 0..100. An unknown duration (zero or
            // negative) sends 0.
            float progress = (dur > 0) ? (float)((pos * 100.0) / dur) : 0f;
            if (progress < 0) progress = 0;
            if (progress > 100) progress = 100;

            // A series name takes priority, so an item carrying both series and movie fields is
            // scrobbled as an episode.
            if (seriesName != null && !seriesName.isEmpty()) {
                int sNum = 1;
                if (seasonName != null) {
                    try {
                        // Keeps only the digits, e.g. "Season 2" gives 2 and "S01" gives 1. With
                        // no digits, or a number too large for int, the season stays 1.
                        String sMatch = seasonName.replaceAll("[^0-9]", "");
                        if (!sMatch.isEmpty()) sNum = Integer.parseInt(sMatch);
                    } catch (Exception ignored) {}
                }
                // An unknown episode number is sent as episode 1.
                int eNum = episodeNum > 0 ? episodeNum : 1;
                eu.dorvato.app.data.trakt.TraktManager.scrobbleEpisode(this, seriesName, sNum, eNum, progress, state);
            } else if (movieTitle != null && !movieTitle.isEmpty()) {
                int year = 0;
                if (movieYear != null) {
                    // A missing or non-numeric year is sent as 0.
                    try { year = Integer.parseInt(movieYear.trim()); } catch (Exception ignored) {}
                }
                eu.dorvato.app.data.trakt.TraktManager.scrobbleMovie(this, movieTitle, year, progress, state);
            }
        } catch (Exception ignored) {}
    }
    private boolean hasTriggeredAutoNextEpisode = false, hasCancelledAutoNextEpisode = false;
    private boolean hasSkippedIntro = false;
    private boolean isExiting = false;
    private boolean isScrubbing = false;

    private Channel currentPlayingChannel = null;
    private EpgProgram currentEpgProgram = null;

    private boolean isVod = false;

    private boolean isMuted = false;

    private boolean isTimeshiftActive = false;
    private boolean isCatchupMode = false;
    private String catchupProgramTitle = null;
    private long catchupStartMs = 0, catchupEndMs = 0;
    private int seriesId = 0;

    private final Handler vodProgressHandler = new Handler(Looper.getMainLooper());
    private final Runnable vodProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // The ticker may still run after teardown starts; it bails out before touching the
            // player or views.
            if (isExiting || isFinishing() || isDestroyed() || player == null) return;
            try {
                if (isVod && player != null) {
                    long pos = player.getCurrentPosition();
                    long dur = player.getDuration();
                    if (dur > 0) {
                        if (!isScrubbing && vodSeekBar != null) {
                            // Seek bar progress is per mille of the duration, e.g. 30 min into a
                            // 60 min film gives 500. The long multiply comes before the int cast,
                            // so long films do not overflow.
                            int progressMs = (int) ((pos * 1000) / dur);
                            vodSeekBar.setProgress(progressMs);
                        }
                        if (!isScrubbing && tvVodPosition != null) tvVodPosition.setText(formatDuration(pos));
                        if (tvVodDuration != null) tvVodDuration.setText(formatDuration(dur));
                        int pct = (int) ((pos * 100) / dur);
                        if (osdProgress != null) osdProgress.setProgress(pct);
                        if (osdProgramDuration != null) osdProgramDuration.setText(formatDuration(pos) + " / " + formatDuration(dur));

                        // Resume position is saved on every one-second tick, but only after the
                        // first 5 s. Opening a title briefly therefore keeps the earlier saved
                        // position.
                        if (currentStreamId > 0 && pos > 5000) saveVodResumeProgress(pos, dur);

                        // Auto-Next-Episode Countdown Timer
                        if (hasNextEpisode && nextStreamUrl != null && !nextStreamUrl.isEmpty()) {
                            long remainingMs = dur - pos;
                            // The 60 s minimum keeps short clips from ever starting the countdown.
                            // Once the countdown is cancelled it stays off for this activity.
                            if (!hasTriggeredAutoNextEpisode && !hasCancelledAutoNextEpisode && dur > 60000) {
                                // Start the countdown within the last 30 seconds, once past 85% progress
                                if (remainingMs <= 30000 && pos >= dur * 0.85) {
                                    hasTriggeredAutoNextEpisode = true;
                                    // Never less than 5 s, so reaching this check with 2 s left
                                    // still shows a 5 s countdown.
                                    int countdownSec = (int)Math.max(5, remainingMs / 1000);
                                    showNextEpisodeOverlay(countdownSec);
                                }
                            } else if (hasTriggeredAutoNextEpisode) {
                                // If user seeks backwards (>35s gap), cancel countdown
                                if (remainingMs > 35000) {
                                    hasTriggeredAutoNextEpisode = false;
                                    hideNextEpisodeOverlay();
                                }
                            }
                        }

                        // Intro Skip Button Logic
                        if (overlaySkipIntro != null && dur > 600000) {
                            if (!hasSkippedIntro && pos >= 15000 && pos <= 140000) {
                                if (overlaySkipIntro.getVisibility() != View.VISIBLE) {
                                    if (tvSkipIntroLabel != null) {
                                        tvSkipIntroLabel.setText(getString(R.string.btn_skip_intro));
                                    }
                                    overlaySkipIntro.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (overlaySkipIntro.getVisibility() == View.VISIBLE) {
                                    overlaySkipIntro.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                } else if (isTimeshiftActive || isCatchupMode) {
                    if (player != null) {
                        long pos = player.getCurrentPosition();
                        long dur = player.getDuration();
                        // A catchup stream may report no duration (zero or negative). In that case
                        // the EPG window stands in, so the bar and times still move.
                        if (dur <= 0 && isCatchupMode && catchupEndMs > catchupStartMs) {
                            dur = catchupEndMs - catchupStartMs;
                        }
                        if (dur > 0) {
                            if (!isScrubbing && vodSeekBar != null) {
                                // Clamped to 0..1000 because the position can run past a duration
                                // taken from the EPG window.
                                int progressMs = (int) Math.min(1000, Math.max(0, (pos * 1000) / dur));
                                vodSeekBar.setProgress(progressMs);
                            }
                            if (!isScrubbing && tvVodPosition != null) {
                                tvVodPosition.setText(formatDuration(pos));
                            }
                            if (tvVodDuration != null) {
                                tvVodDuration.setText(formatDuration(dur));
                            }
                            int pct = (int) ((pos * 100) / dur);
                            if (osdProgress != null) {
                                osdProgress.setProgress(pct);
                            }
                            if (osdProgramDuration != null) {
                                String currentTime = formatDuration(pos);
                                String totalTime = formatDuration(dur);
                                osdProgramDuration.setText(currentTime + " / " + totalTime);
                            }
                        }
                    }
                } else if (!isVod && currentEpgProgram != null) {
                    long now = System.currentTimeMillis();
                    long start = currentEpgProgram.getStartTimestampMs();
                    long end = currentEpgProgram.getEndTimestampMs();
                    if (end > start) {
                        // Clamped to 0..100 so a program that has not started or has already ended
                        // still shows a valid bar. The end > start check avoids dividing by zero.
                        int pct = (int) Math.max(0, Math.min(100, ((now - start) * 100) / (end - start)));
                        if (osdLiveEpgProgress != null) {
                            osdLiveEpgProgress.setVisibility(View.VISIBLE);
                            osdLiveEpgProgress.setProgress(pct);
                        }
                    }
                }
            } catch (Exception e) {
            }
            // The ticker reposts itself every second even after a swallowed exception. It stops
            // only once the activity is exiting, finishing or destroyed.
            if (!isExiting && !isFinishing() && !isDestroyed()) {
                vodProgressHandler.postDelayed(this, 1000);
            }
        }
    };

    private final Runnable hideSeekHudRunnable = new Runnable() {
        @Override
        public void run() {
            if (overlayPlayerDial != null) overlayPlayerDial.setVisibility(View.GONE);
            if (tvChannelNumberInput != null) tvChannelNumberInput.setVisibility(View.GONE);
            if (tvPlayerDialPreview != null) tvPlayerDialPreview.setVisibility(View.GONE);
        }
    };

    private static final int[] RESIZE_MODES = { AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH };

    private final android.os.Handler sleepTimerHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private long sleepEndTimeMs = 0;
    private final Runnable sleepTimerRunnable = new Runnable() {
        @Override
        public void run() {
            if (sleepEndTimeMs > 0 && System.currentTimeMillis() >= sleepEndTimeMs) {
                if (player != null) player.stop();
                Toast.makeText(PlayerActivity.this, "Slaaptimer verstreken. DorvaTo gaat in slaapstand.", Toast.LENGTH_LONG).show();
                finish();
            } else if (sleepEndTimeMs > 0) {
                // Resterende minuten, naar boven afgerond
                long minutesLeft = (sleepEndTimeMs - System.currentTimeMillis() + 59999) / 60000;
                if (osdSleepBadge != null) {
                    osdSleepBadge.setText(getString(R.string.osd_sleep_format, minutesLeft));
                    osdSleepBadge.setVisibility(View.VISIBLE);
                }
                // Checked every 10 s, so playback can stop up to 10 s after the set end time. A
                // value of 0 means no timer and ends the loop.
                sleepTimerHandler.postDelayed(this, 10000);
            }
        }
    };

    private final Runnable numpadZapRunnable = new Runnable() { @Override public void run() { executeNumpadZap(); } };

    private int osdTimeoutMs = 5000;
    private final android.os.Handler osdHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private final Runnable hideOsdRunnable = new Runnable() { @Override public void run() { hideOsd(); } };

    private int currentResizeIndex = 0;
    private Dialog activeDialog = null;
    private long lastDialogDismissTime = 0;

    // In-memory quick-zap lijst
    private java.util.List<Channel> channelList = new java.util.ArrayList<>();
    private int currentChannelIndex = -1;
    private String categoryId = "ALL";
    private final android.os.Handler zapDebounceHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private Runnable zapDebounceRunnable = null;

    private int currentStreamId = 0;

    private android.widget.Toast zapBoundaryToast = null;

    private final AudioDelayProcessor audioDelayProcessor = new AudioDelayProcessor();
    private final AudioBoostProcessor audioBoostProcessor = new AudioBoostProcessor();
    private int currentAudioBoostMode = 0;
    private android.content.SharedPreferences prefs;
    private long audioOffsetMs = 0;

    // --- Variables for Next Episode OVERLAY ---
    private String seriesName, seasonName, episodeTitle, nextStreamUrl, nextEpisodeTitle;
    private String movieTitle, movieYear, imdbId;
    private int episodeNum, nextEpisodeNum, nextStreamId;

    // --- Numpad Zapping buffer ---
    private final StringBuilder numpadBuffer = new StringBuilder();

    // Maximum aantal automatische herverbindingspogingen
    private int getMaxRetries() {
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
            // 10 attempts when the preference is missing or cannot be read.
            return prefs.getInt("stream_auto_reconnect_attempts", 10);
        } catch (Exception e) {
            return 10;
        }
    }

    private int retryCount = 0;
    private final android.os.Handler retryHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    private float getPlaybackVolume() {
        // Mute wins over any configured boost.
        if (isMuted) return 0f;
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("dorvato_prefs", android.content.Context.MODE_PRIVATE);
            int boostDb = prefs.getInt("audio_boost_db", 0);
            if (boostDb > 0) {
                // Converts dB to linear gain: 6 dB gives 10^(6/20) ≈ 2.0. Zero or negative boost,
                // or a prefs failure, leaves gain at 1.0.
                return (float) Math.pow(10.0, (double) boostDb / 20.0);
            }
        } catch (Exception e) {}
        return 1.0f;
    }

    private String[] getResizeLabels() {
        // Order must match RESIZE_MODES index for index: fit, fill, zoom, then stretch for
        // FIXED_WIDTH.
        return new String[]{getString(R.string.aspect_fit), getString(R.string.aspect_fill), getString(R.string.aspect_zoom), getString(R.string.aspect_stretch)};
    }

    // Pas de accentkleur toe op de voortgangsbalken
    @Override
    protected void onThemeChanged(int newStyle) {
        super.onThemeChanged(newStyle);
        int accent = ThemeHelper.getAccentColor(this);
        if (osdProgress != null) osdProgress.setProgressTintList(ColorStateList.valueOf(accent));
        if (vodSeekBar != null) {
            vodSeekBar.setProgressTintList(ColorStateList.valueOf(accent));
            vodSeekBar.setThumbTintList(ColorStateList.valueOf(accent));
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake during playback, since there is no touch input to reset the
        // screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_player);
        
        // Lees opgeslagen OSD timeout en audio-vertraging uit de player-voorkeuren
        android.content.SharedPreferences p = getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
        prefs = p;
        osdTimeoutMs = p.getInt("osd_timeout_ms", 5000);
        audioOffsetMs = p.getLong("pref_audio_delay_ms", 0);
        audioDelayProcessor.setDelayMs(audioOffsetMs);

        // Audio boost modus
        currentAudioBoostMode = p.getInt("audio_boost_mode", 0);
        audioBoostProcessor.setBoostMode(currentAudioBoostMode);
        
        // Standaard beeldverhouding (resize mode) uit preferences
        int defMode = p.getInt("default_aspect_mode", 0);
        currentResizeIndex = defMode;
        // A stored index outside RESIZE_MODES falls back to fit, so later array lookups stay in
        // range.
        if (currentResizeIndex < 0 || currentResizeIndex >= RESIZE_MODES.length) currentResizeIndex = 0;
        
        initViews();
        initExoPlayer();
        registerEpgSyncReceiver();
        // Koppel reminder/herinnering broadcast ontvanger
        registerReminderAlertReceiver();

        // Controleer vervaldatum van portaal (wijs op verlengen als nodig)
        eu.dorvato.app.data.util.PlaylistExpirationHelper.checkDetailedExpirationAsync(this, new eu.dorvato.app.data.util.PlaylistExpirationHelper.OnExpirationDetailListener() {
            @Override
            public void onCheckFinished(boolean isExpired, boolean isExpiringSoon, eu.dorvato.app.data.model.PortalConfig activePortal) {
                if (isExpired && activePortal != null && !isFinishing() && !isDestroyed()) {
                    if (player != null) {
                        try {
                            player.stop();
                        } catch (Exception ignored) {}
                    }
                    eu.dorvato.app.data.util.PlaylistExpirationHelper.showExpiredDialog(PlayerActivity.this, activePortal, new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                } else if (isExpiringSoon && activePortal != null && !isFinishing() && !isDestroyed()) {
                    eu.dorvato.app.data.util.PlaylistExpirationHelper.showExpiringSoonDialog(PlayerActivity.this, activePortal, null);
                }
            }
        });

        String url = getIntent().getStringExtra("stream_url"), name = getIntent().getStringExtra("channel_name");
        int num = getIntent().getIntExtra("channel_num", 1);
        currentStreamId = getIntent().getIntExtra("stream_id", 0);
        categoryId = getIntent().getStringExtra("category_id");
        if (categoryId == null) categoryId = "ALL";
        if (getIntent().getBooleanExtra("is_category_unlocked", false) && categoryId != null) {
            // Unlocks are kept in a static set for the whole process, so other player instances
            // see them too. The copy-on-write set tolerates access from other threads.
            sessionUnlockedCategories.add(categoryId);
        }
        isVod = getIntent().getBooleanExtra("is_vod", false);
        // A movie or series path in the URL, or a VOD or SERIES category, marks the stream as VOD
        // even if the caller did not set is_vod.
        if (!isVod && url != null && (url.contains("/movie/") || url.contains("/series/") || "VOD".equals(categoryId) || "SERIES".equals(categoryId))) {
            isVod = true;
        }

        isCatchupMode = getIntent().getBooleanExtra("is_catchup", false);
        catchupProgramTitle = getIntent().getStringExtra("program_title");
        catchupStartMs = getIntent().getLongExtra("catchup_start_ms", 0);
        catchupEndMs = getIntent().getLongExtra("catchup_end_ms", 0);
        if (catchupEndMs <= catchupStartMs) {
            int durMin = getIntent().getIntExtra("catchup_duration_min", 60);
            // With no valid end time, the end is start plus the given minutes, 60 by default: 60 ×
            // 60000 = 3,600,000 ms. The L suffix keeps the multiply in long.
            catchupEndMs = catchupStartMs + (durMin * 60000L);
        }

        if (isCatchupMode) {
            // Catchup runs through the timeshift path, so the ticker drives the seek bar from the
            // player position.
            isTimeshiftActive = true;
            if (btnPlayerPlayPause != null) btnPlayerPlayPause.setVisibility(View.VISIBLE);
        }

        movieTitle = getIntent().getStringExtra("movie_title");
        movieYear = getIntent().getStringExtra("movie_year");
        imdbId = getIntent().getStringExtra("imdb_id");
        seriesName = getIntent().getStringExtra("series_name");
        seasonName = getIntent().getStringExtra("season_name");
        episodeTitle = getIntent().getStringExtra("episode_title");
        episodeNum = getIntent().getIntExtra("episode_num", 0);
        hasNextEpisode = getIntent().getBooleanExtra("has_next_episode", false);
        nextStreamUrl = getIntent().getStringExtra("next_stream_url");
        nextEpisodeTitle = getIntent().getStringExtra("next_episode_title");
        nextEpisodeNum = getIntent().getIntExtra("next_episode_num", 0);
        nextStreamId = getIntent().getIntExtra("next_stream_id", 0);
        seriesId = getIntent().getIntExtra("series_id", 0);

        if (prefs == null) prefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);

        // Controleer of interne player geforceerd is
        boolean forceInternal = getIntent().getBooleanExtra("force_internal_player", true);
        String defEngine = prefs.getString("player_engine", "internal");
        if (!forceInternal && "external".equals(defEngine)) {
            openWithExternalPlayer(url, name);
            finish();
            return;
        }

        setupActionButtons();

        if (!isVod) {
            // A Channel is only built for a positive stream id. Otherwise currentPlayingChannel
            // stays null.
            if (currentStreamId > 0) currentPlayingChannel = new Channel(currentStreamId, num, name, null, url, categoryId, null, false, 0, false, 0, 0, 0, null);
            ZapSpeedTracker.onZapStart(name, num, currentStreamId);
            // Laad quick-zap lijst
            loadChannelList(currentStreamId);
        }

        playStream(url, name, num, currentStreamId);
        // Start VOD progress ticker (polls getCurrentPosition — no listener needed)
        vodProgressHandler.post(vodProgressRunnable);
        // Controleer opgeslagen kijkpositie voor deze VOD
        if (isVod) checkResumePosition();
    }
}
