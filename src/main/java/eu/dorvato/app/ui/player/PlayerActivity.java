package eu.dorvato.app.ui.player;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import eu.dorvato.app.R;
import eu.dorvato.app.data.api.ImageLoader;
import eu.dorvato.app.data.api.OpenSubtitlesClient;
import eu.dorvato.app.data.api.PlayerDataSourceHelper;
import eu.dorvato.app.data.api.XtreamClient;
import eu.dorvato.app.data.cache.CategoryCache;
import eu.dorvato.app.data.cache.ChannelResolutionCache;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.CustomGroup;
import eu.dorvato.app.data.model.EpgProgram;
import eu.dorvato.app.data.model.EpgSlot;
import eu.dorvato.app.data.model.Recording;
import eu.dorvato.app.data.recording.RecordingManager;
import eu.dorvato.app.data.util.StreamDiagnosticHelper;
import eu.dorvato.app.data.util.StreamFormatHelper;
import eu.dorvato.app.data.util.ZapSpeedTracker;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.dialog.PinKeypadDialog;
import eu.dorvato.app.ui.guide.EpgGuideActivity;
import eu.dorvato.app.ui.main.CategoryAdapter;
import eu.dorvato.app.ui.main.ChannelAdapter;
import eu.dorvato.app.ui.main.MainActivity;
import eu.dorvato.app.ui.util.DeviceUtils;
import eu.dorvato.app.ui.util.DialogHelper;
import eu.dorvato.app.ui.util.ExternalPlayerHelper;
import eu.dorvato.app.ui.util.FocusZoom;
import eu.dorvato.app.ui.util.KeyUtils;
import eu.dorvato.app.ui.util.QuickTvPreferencesHelper;
import eu.dorvato.app.ui.util.ThemeHelper;
import eu.dorvato.app.ui.util.TransitionHelper;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen player for live channels, VOD and catch-up. Live rewind tries ExoPlayer's own buffer
 * first and then the server archive. It also handles the sleep timer, per-channel audio and
 * subtitle choices, and system or in-app picture-in-picture.
 * <p>
 * isVod and isCatchupMode decide which menu entries appear, and whether resume progress is saved.
 * The track dialogs build their lists from the tracks ExoPlayer currently reports and apply the
 * user's pick as a track override.
 * <p>
 * Marked UnstableApi because the class uses Media3 APIs that carry that annotation.
 */
@androidx.media3.common.util.UnstableApi
public class PlayerActivity extends BaseActivity {

    private int osdTimeoutMs = 5000;
    /**
     * All handlers here post to the main looper, so their runnables run on the UI thread and touch
     * views and player fields without extra locking.
     */
    private final Handler osdHandler = new Handler(Looper.getMainLooper());

    /**
     * One shared instance, so removeCallbacks can cancel any pending hide before a new one is
     * posted and only one hide is queued at a time.
     */
    private final Runnable hideOsdRunnable = new Runnable() {
        @Override
        public void run() {
            hideOsd();
        }
    };

    /**
     * A value of 0 or less means there is no live stream. Recording is refused and the record
     * indicator stays off in that state.
     *
     * 0 means no stream. Per-channel preferences and the mini-player fallback require a positive
     * id.
     *
     * Stream/episode ID: used to save user preferences per channel.
     *
     * 0 means no live stream. EPG callbacks compare against this value to drop results for a
     * channel that is no longer shown.
     */
    private int currentStreamId = 0;
    private int retryCount = 0;
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    private static final int DEFAULT_MAX_RETRIES = 10;

    private PlayerView playerView;
    private ProgressBar playerLoading;
    private TextView tvPlayerError;
    private android.view.View layoutNoSignal;
    private TextView tvNoSignalTitle;

    private ImageView btnPlayerAspect;

    private View btnNoSignalRetry;
    private View btnNoSignalChannels;
    private LinearLayout osdExtendedLayout;
    private TextView tvOsdCategoryName;

    private Button btnNextEpCancel;
    private Button btnNextEpPlayNow;
    private ImageView btnPlayerAudio;
    private ImageView btnPlayerBack;
    private ImageView btnPlayerChannels;
    private ImageView btnPlayerFav;
    private ImageView btnPlayerGuide;
    private ImageView btnPlayerLive;
    private ImageView btnPlayerMore;
    private ImageView btnPlayerNext;
    private ImageView btnPlayerPlayPause;
    private ImageView btnPlayerPrevious;
    private ImageView btnPlayerSleep;
    private ImageView btnPlayerSubtitles;
    private View btnSideZapNext;
    private View btnSideZapPrev;
    private ImageView btnVodForward10;
    private View btnVodNextEpisode;
    private ImageView btnVodPlayPause;
    private ImageView btnVodRestart;
    private ImageView btnVodRewind10;
    private LinearLayout drawerQuickChannels;
    private BroadcastReceiver epgSyncReceiver;
    private int episodeNum = 0;
    private String episodeTitle = null;
    private GestureDetector gestureDetector;
    private String imdbId;
    private ImageView ivRadioStationLogo;
    private View layoutRadioDisc;
    private View layoutRadioMode;
    private FrameLayout layoutRecentStrip;
    private View layoutTopTouchControls;
    private View layoutVodTimeline;
    private View layoutVodTransport;
    private String movieTitle = null;
    private String movieYear = null;
    private Dialog nextEpisodeCountdownDialog = null;
    private int nextEpisodeNum = 0;
    private String nextEpisodeTitle = null;
    private int nextStreamId = 0;
    private String nextStreamUrl = null;
    private View osdActionsLayout;
    private TextView osdAudioBadge;
    private TextView osdButtonTooltip; // Tooltip met het doel-kanaal
    private TextView osdCcBadge;
    private ImageView osdChannelLogo;
    private TextView osdChannelName;
    private TextView osdChannelNum;
    private ProgressBar osdLiveEpgProgress;
    private View osdLiveHeader;
    private TextView osdNextProgram;
    private TextView osdProgramDesc;
    private TextView osdProgramDuration;
    private TextView osdProgramTitle;
    private ProgressBar osdProgress;
    private TextView osdQualityBadge;
    private TextView osdSleepBadge;
    private TextView osdTime;
    private TextView osdTimeshiftBadge;
    private View osdTopBar;
    private TextView osdVodScrubBadge;
    private TextView osdVodTime;
    private View overlayGestureHud;
    private View overlayNextEpisodeCountdown;
    private View overlayPlayerDial;
    private View overlaySkipIntro;
    private ProgressBar pbGestureLevel;
    private ExoPlayer player;
    private SharedPreferences prefs;
    private Runnable quickCatDebounceRunnable;
    private CategoryAdapter quickCategoryAdapter;
    private ChannelAdapter quickChannelAdapter;
    private ObjectAnimator radioDiscAnimator;
    private RecentStripAdapter recentStripAdapter;
    private BroadcastReceiver reminderAlertReceiver;
    private RecyclerView rvQuickCategories;
    private RecyclerView rvQuickChannels;
    private RecyclerView rvRecentStrip;
    private TextView tvChannelNumberInput;
    private TextView tvCustomSubtitle;
    private TextView tvDrawerChannelCount;
    private TextView tvGestureIcon;
    private TextView tvGestureText;
    private TextView tvNextEpOverlayCountdown;
    private TextView tvNextEpOverlayTitle;
    private TextView tvNextEpTimerBadge;
    private TextView tvOsdDateTime; // Datum en tijd in de top bar
    private TextView tvOsdRecTime;
    private TextView tvPlayerDialPreview;
    private TextView tvQuickCatHeader;
    private TextView tvRadioStationName;
    private TextView tvRadioTrackInfo;
    private TextView tvSkipIntroLabel;
    private TextView tvVodDuration;
    private TextView tvVodPosition;
    private TextView tvVodQualityBadge;
    private TextView tvVodSubtitle;
    private TextView tvVodTitle;
    private SeekBar vodSeekBar;
    private final List<Category> quickCategoryList = new ArrayList<>();
    private final Handler quickCatHandler = new Handler(Looper.getMainLooper());
    private final List<SrtCue> activeCustomSubtitles = new ArrayList<>();
    private long subtitleOffsetMs = 0L;
    private final AudioDelayProcessor audioDelayProcessor = new AudioDelayProcessor();
    private final AudioBoostProcessor audioBoostProcessor = new AudioBoostProcessor();
    private long audioOffsetMs = 0L;
    private final Handler customSubtitleHandler = new Handler(Looper.getMainLooper());
    // Keeps the custom subtitle in sync with the playback position while cues are loaded
    private final Runnable customSubtitleRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops reposting once the activity is exiting, the player is gone or the cue list is
            // emptied, so clearing activeCustomSubtitles ends the polling loop.
            if (!isExiting && !isFinishing() && !isDestroyed() && player != null
                    && !activeCustomSubtitles.isEmpty()) {
                updateCustomSubtitle(player.getCurrentPosition());
                // Re-reads the position every 150 ms, so a cue can show up to about 150 ms late.
                customSubtitleHandler.postDelayed(this, 150L);
            }
        }
    };
    private final Handler gestureHudHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideGestureHudRunnable = new Runnable() {
        @Override
        public void run() {
            if (overlayGestureHud != null) {
                overlayGestureHud.setVisibility(View.GONE);
            }
        }
    };
    private float touchStartX = 0.0f;
    private float touchStartY = 0.0f;
    private boolean isTouchDragging = false;
    private int initialVolume = 0;
    private float initialBrightness = 0.5f;
    private boolean isFullOsdVisible = false;
    private boolean isLongPressHandled = false;

    /**
     * Time of the last long press, used by onKeyUp to ignore OK releases for 1000 ms afterwards.
     */
    private long lastPlayerLongPressTimeMs = 0L;

    /**
     * Both Handlers run on the main looper, so runnables and key callbacks share one thread and
     * need no locking.
     */
    private final Handler keyConfirmHandler = new Handler(Looper.getMainLooper());
    private Runnable keyConfirmLongPressRunnable = null;
    private final Handler loadingHandler = new Handler(Looper.getMainLooper());
    private final Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            if (playerLoading != null && !isFinishing() && !isDestroyed()) {
                // Runs after a delay, so if playback became ready and playing in the meantime, the
                // spinner stays hidden.
                if (player != null && player.getPlaybackState() == Player.STATE_READY && player.isPlaying()) {
                    return;
                }
                playerLoading.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * The debounce and watchdog handlers run on the main looper, so their runnables can touch
     * views directly.
     */
    private final Handler epgDebounceHandler = new Handler(Looper.getMainLooper());
    private Runnable epgDebounceRunnable = null;
    private final Handler recentChannelDebounceHandler = new Handler(Looper.getMainLooper());
    private Runnable recentChannelDebounceRunnable = null;

    private boolean isRadioMode = false;
    private View osdContainer;

    private boolean hasNextEpisode = false;
    private final Handler nextEpisodeCountdownHandler = new Handler(Looper.getMainLooper());
    private Runnable nextEpisodeCountdownRunnable = null;
    private int nextEpisodeSecondsLeft = 10;
    private boolean hasTriggeredAutoNextEpisode = false;

    /**
     * Set once back cancels the countdown.
     */
    private boolean hasCancelledAutoNextEpisode = false;
    private int autoNextEpisodeSecondsLeft = 0;
    private final Handler autoNextEpisodeHandler = new Handler(Looper.getMainLooper());
    private Runnable autoNextEpisodeRunnable = null;
    private boolean hasSkippedIntro = false;
    private boolean isMiniGuideActive = false; // Status pop-up onderin het scherm
    /**
     * -1 means no channel is targeted by the mini guide.
     */
    private int miniGuideTargetIndex = -1;     // De index die momenteel in de mini-guide wordt getoond
    private final Handler miniGuideTimeoutHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideMiniGuideRunnable = new Runnable() {
        @Override
        public void run() {
            // Resets the mini guide state before hiding the OSD, so a later OSD show does not
            // reuse a stale target index.
            isMiniGuideActive = false;
            miniGuideTargetIndex = -1;
            hideOsd();
        }
    };
    private final Handler recentStripHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideRecentStripRunnable = new Runnable() {
        @Override
        public void run() {
            hideRecentChannelsStrip();
        }
    };
    private boolean isExiting = false;

    /**
     * Scrub state lives only between the first seek press and the debounced commit.
     */
    private boolean isScrubbing = false;
    private long scrubTargetMs = 0L;
    private long scrubAccumMs = 0L;
    private final Handler scrubDebounceHandler = new Handler(Looper.getMainLooper());
    // Applies the pending scrub position and restarts the OSD hide timer
    private final Runnable commitScrubRunnable = new Runnable() {
        @Override
        public void run() {
            // Seeks only when the duration is known; with an unset or zero duration the scrub is
            // dropped but the scrub state is still cleared.
            if (player != null && player.getDuration() > 0L) {
                player.seekTo(scrubTargetMs);
            }
            isScrubbing = false;
            if (osdVodScrubBadge != null) {
                osdVodScrubBadge.setVisibility(View.GONE);
            }
            // Removes any pending hide first so only one hide timer is queued, restarted from now
            // with osdTimeoutMs.
            osdHandler.removeCallbacks(hideOsdRunnable);
            osdHandler.postDelayed(hideOsdRunnable, osdTimeoutMs);
        }
    };
    private Channel previousChannel = null;
    private Channel currentPlayingChannel = null;
    private EpgProgram currentEpgProgram = null;

    /**
     * Controls whether the OpenSubtitles button is shown and whether an empty subtitle list offers
     * a server re-fetch.
     */
    private boolean isVod = false;
    private boolean isMuted = false;
    private boolean isTimeshiftActive = false;

    private ImageView btnPlayerRecord;
    private View osdRecIndicator;


    private View dotRecIndicator;

    private boolean isTimeshiftPaused = false;
    
    // catch-up state
    private boolean isCatchupMode = false;
    private String catchupProgramTitle = null;
    private long catchupStartMs = 0;
    private long catchupEndMs = 0;
    private long pauseWallClockMs = 0;
    

    /**
     * Stores the original stream URL for VOD re-scanning purposes.
     */
    private String currentStreamUrl = null;
    private String currentChannelName = null;
    private int currentChannelNum = 1;
    
    // Series episode tracking params

    /**
     * A non-empty value makes the subtitle lookup use the series API instead of the VOD API.
     */
    private String seriesName = null;
    private String seasonName = null;
    private int seriesId = 0;

    private float currentPlaybackSpeed = 1.0f;

    private android.media.audiofx.LoudnessEnhancer loudnessEnhancer = null;

    /**
     * Modes above 3 get the same 10 dB gain as mode 3.
     */
    private int currentAudioBoostMode = 0; // 0: Normal, 1: +3dB, 2: +6dB, 3: +10dB
    private boolean hasSentTraktStart = false;
    /**
     * -1 marks that no frame rate has been applied yet, so the first detected rate always counts
     * as a change.
     */
    private float lastAfrFps = -1.0f;
    private long lastAfrAttemptMs = 0L;

    /**
     * 0 means no candidate mode is waiting for confirmation.
     */
    private int pendingAfrModeId = 0;
    private int pendingAfrConfirmCount = 0;
    private final Handler afrReattachHandler = new Handler(Looper.getMainLooper());


    private View osdVodHeader;


    /**
     * Order of the aspect-ratio cycle: fit, fill, zoom, fixed width.
     *
     * The order must match the labels and codes in showAspectRatioDialog. The selected list index
     * is used directly as an index into this array, and it is stored in currentResizeIndex.
     */
    private static final int[] RESIZE_MODES = {
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
    };

    /**
     * Static and concurrent, so unlocked categories are shared by every PlayerActivity instance
     * and kept for the life of the process, not just this screen.
     *
     * Houd bij welke categorieën de gebruiker deze sessie (na PIN) heeft ontgrendeld.
     */
    public static final java.util.Set<String> sessionUnlockedCategories = new java.util.concurrent.CopyOnWriteArraySet<>();

    private boolean hasRenderedFirstVideoFrame = false;
    private final Handler videoWatchdogHandler = new Handler(Looper.getMainLooper());
    private final Runnable videoStallWatchdog = new Runnable() {
        @Override
        public void run() {
            // Radio mode is skipped because no video frame is expected there.
            if (isExiting || isFinishing() || isDestroyed() || isRadioMode) return;
            // Fires only when the player is ready or playing, no frame has been rendered yet, and
            // an audio track is selected, meaning sound without picture.
            if (player != null && !hasRenderedFirstVideoFrame &&
                    (player.getPlaybackState() == Player.STATE_READY || player.isPlaying())) {
                androidx.media3.common.Tracks tracks = player.getCurrentTracks();
                if (tracks != null && tracks.isTypeSelected(androidx.media3.common.C.TRACK_TYPE_AUDIO)) {
                    android.util.Log.w("PlayerActivity", "Video stall watchdog triggered: audio is playing but no video frame rendered! Forcing surface visible & shutter hidden.");
                    if (playerView != null) {
                        android.view.View videoSurfaceView = playerView.getVideoSurfaceView();
                        if (videoSurfaceView != null) {
                            videoSurfaceView.setVisibility(android.view.View.VISIBLE);
                        }
                        // The shutter id belongs to the media3 UI resources, hence the full name.
                        android.view.View shutter = playerView.findViewById(androidx.media3.ui.R.id.exo_shutter);
                        if (shutter != null) {
                            shutter.setVisibility(android.view.View.GONE);
                        }
                    }
                }
            }
        }
    };

    private boolean bypassForcedMimeType = false;
    private final Handler streamWatchdogHandler = new Handler(Looper.getMainLooper());
    // Retries the stream with a growing back-off when it does not start in time
    private final Runnable streamConnectWatchdog = new Runnable() {
        @Override
        public void run() {
            if (isExiting || isFinishing() || isDestroyed() || player == null) return;
            // Acts only while nothing has rendered and the player is still buffering or idle; a
            // stream that reached ready or started playing is left alone.
            if (!hasRenderedFirstVideoFrame && !player.isPlaying()
                    && (player.getPlaybackState() == Player.STATE_BUFFERING
                    || player.getPlaybackState() == Player.STATE_IDLE)) {
                Log.w("DorvaTo_Stream", "Stream connect watchdog timed out after 12s for channel: " + currentChannelName);
                int maxRetries = getMaxRetries();
                // A limit of 0 disables retries and goes straight to the expired message;
                // otherwise each attempt shows its count, for example "(3/10)" with a limit of 10.
                if (maxRetries > 0 && retryCount < maxRetries) {
                    retryCount++;
                    showNoSignal(getString(eu.dorvato.app.R.string.status_reconnecting) + " (" + retryCount + "/" + maxRetries + ")",
                            getString(eu.dorvato.app.R.string.player_conn_retry));

                    // Back-off grows with the attempt: the 1st retry waits 1.2 s, the 2nd 2.2 s,
                    // the 3rd and later 3.5 s.
                    long backoffMs = retryCount == 1 ? 1200L : (retryCount == 2 ? 2200L : 3500L);
                    retryHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Re-checked at run time because the activity may be finishing or the
                            // URL cleared during the back-off; the saved channel name, number and
                            // stream id are replayed.
                            if (player != null && !isFinishing() && currentStreamUrl != null && !currentStreamUrl.isEmpty()) {
                                playStream(currentStreamUrl, currentChannelName, currentChannelNum, currentStreamId);
                            }
                        }
                    }, backoffMs);
                    return;
                }
                // Reached only when retries are disabled or used up; the spinner is hidden so it
                // does not show over the final message.
                if (playerLoading != null) {
                    playerLoading.setVisibility(View.GONE);
                }
                showNoSignal(getString(eu.dorvato.app.R.string.player_conn_expired),
                        getString(eu.dorvato.app.R.string.player_conn_expired_desc));
            }
        }
    };

    private long lastPlaybackReadyTimestamp = 0L;
    private int recentJitterRebufferCount = 0;

    /**
     * 0 means the drawer has not yet been closed by back.
     */
    private long lastDrawerClosedByBack = 0L;

    // Watchdog Runnables
    private final Runnable softBufferCatchUpWatchdog = new Runnable() {
        @Override
        public void run() {
            if (isExiting || isFinishing() || isDestroyed() || player == null) return;
            // Live streams only; VOD buffering is left to the player.
            if (!isVod && player.getPlaybackState() == Player.STATE_BUFFERING) {
                try {
                    // Only re-asserts play-when-ready as a nudge; any failure is swallowed and the
                    // stall watchdog handles a stream that stays stuck.
                    player.setPlayWhenReady(true);
                } catch (Throwable ignored) {}
            }
        }
    };

    private final Runnable bufferingStallWatchdog = new Runnable() {
        @Override
        public void run() {
            if (isExiting || isFinishing() || isDestroyed() || player == null) return;
            // Live only, and only if still buffering when this runs.
            if (!isVod && player.getPlaybackState() == Player.STATE_BUFFERING) {
                android.util.Log.w("DorvaTo_Stream", "Live stream buffering stalled for 8.5s, triggering auto-reconnect...");
                int maxRetries = getMaxRetries();
                // Once retryCount reaches the limit, this watchdog neither retries nor shows the
                // expired message.
                if (maxRetries > 0 && retryCount < maxRetries) {
                    retryCount++;
                    showNoSignal("HERVERBINDEN (" + retryCount + "/" + maxRetries + ")", "Stream hapering gedetecteerd. Verbinding herstellen...");
                    
                    // Shorter back-off than the connect watchdog: 0.8 s, then 1.8 s, then 2.8 s
                    // for every later attempt.
                    int backoffMs = retryCount == 1 ? 800 : (retryCount == 2 ? 1800 : 2800);
                    retryHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (player != null && !isFinishing() && currentStreamUrl != null && !currentStreamUrl.isEmpty()) {
                                playStream(currentStreamUrl, currentChannelName, currentChannelNum, currentStreamId);
                            }
                        }
                    }, backoffMs);
                }
            }
        }
    };

    private final Handler vodProgressHandler = new Handler(Looper.getMainLooper());
    
    /**
     * One parsed subtitle cue; start and end are in milliseconds on the playback timeline and the
     * fields are fixed after construction.
     */
    public static class SrtCue {
        public final long startMs;
        public final long endMs;
        public final String text;
        public SrtCue(long startMs, long endMs, String text) {
            this.startMs = startMs;
            this.endMs = endMs;
            this.text = text;
        }
    }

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
                            int progressPermille = (int) ((pos * 1000) / dur);
                            vodSeekBar.setProgress(progressPermille);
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
                                int progressPermille = (int) Math.min(1000, Math.max(0, (pos * 1000) / dur));
                                vodSeekBar.setProgress(progressPermille);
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

    /**
     * Bound to the main looper, so the sleep timer runnable runs on the UI thread and may touch
     * views.
     */
    private final android.os.Handler sleepTimerHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * 0 means no sleep timer is active.
     */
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

    private int currentResizeIndex = 0;
    private Dialog activeDialog = null;

    /**
     * Uptime in ms when a dialog was last dismissed, compared against the 350 ms key-absorb
     * window.
     */
    private long lastDialogDismissTime = 0;

    // In-memory quick-zap lijst
    private java.util.List<Channel> channelList = new java.util.ArrayList<>();

    /**
     * -1 means the playing channel has no known position in channelList.
     */
    private int currentChannelIndex = -1;
    private String categoryId = "ALL";
    private final android.os.Handler zapDebounceHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Set while a zap is waiting for its debounce delay. onKeyUp runs it early when OK is pressed.
     */
    private Runnable zapDebounceRunnable = null;

    private android.widget.Toast zapBoundaryToast = null;

    // --- Numpad Zapping buffer ---

    /**
     * Digits typed for a numeric channel zap. It is cleared by cancelNumpadDial when UP or DOWN is
     * pressed.
     *
     * A non-empty buffer means a channel number is being typed, and back cancels it first.
     */
    private final StringBuilder numpadBuffer = new StringBuilder();

    // Maximum aantal automatische herverbindingspogingen
    private int getMaxRetries() {
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
            // 10 attempts when the preference is missing or cannot be read.
            return prefs.getInt("stream_auto_reconnect_attempts", DEFAULT_MAX_RETRIES);
        } catch (Exception e) {
            return DEFAULT_MAX_RETRIES;
        }
    }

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
        currentResizeIndex = p.getInt("default_aspect_mode", 0);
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

    private void initViews() {
        playerView = findViewById(R.id.player_view);
        // Keeps the screen awake during playback. Making the player view focusable and requesting
        // focus sends key input to it before any OSD control takes focus.
        playerView.setKeepScreenOn(true);
        playerView.setFocusable(true);
        playerView.setFocusableInTouchMode(true);
        playerView.requestFocus();
        // A black shutter covers the gap before the first frame of each stream.
        playerView.setShutterBackgroundColor(android.graphics.Color.BLACK);

        tvCustomSubtitle = findViewById(R.id.tv_custom_subtitle);

        // التقاط عناصر الـ OSD وإعداد الشريط العلوي
        osdContainer = findViewById(R.id.osd_container);
        osdTopBar = findViewById(R.id.osd_top_bar);
        tvOsdCategoryName = findViewById(R.id.tv_osd_category_name);
        tvOsdDateTime = findViewById(R.id.tv_osd_date_time);
        drawerQuickChannels = findViewById(R.id.drawer_quick_channels);

        // دعم إزاحة الكاميرا (display cutout) للهواتف عبر الـ WindowInsets API
        if (!DeviceUtils.isTv(this)) {
            // Cutout padding is applied only on phones and tablets running API 28 or later. On TV
            // devices and older releases the OSD keeps the layout's own padding.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                try {
                    android.view.View rootLayout = findViewById(android.R.id.content);
                    if (rootLayout != null) {
                        // The listener sits on the activity's content root, so it fires on each
                        // inset dispatch, such as after rotation, and not only once.
                        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new androidx.core.view.OnApplyWindowInsetsListener() {
                            @Override
                            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                                // Any failure here is swallowed, but the insets are still
                                // returned, so inset dispatch to other views goes on.
                                try {
                                    Insets cutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                                    int left = cutoutInsets.left;
                                    int right = cutoutInsets.right;

                                    // تحديث الهوامش فقط عند تغيّرها
                                    if (osdContainer != null) {
                                        // Padding is set only when a side changed, because
                                        // setPadding requests a new layout. Top and bottom are
                                        // forced to 0, which overwrites any vertical padding the
                                        // layout gave these views.
                                        if (osdContainer.getPaddingLeft() != left || osdContainer.getPaddingRight() != right) {
                                            osdContainer.setPadding(left, 0, right, 0);
                                        }
                                    }
                                    if (osdTopBar != null) {
                                        if (osdTopBar.getPaddingLeft() != left || osdTopBar.getPaddingRight() != right) {
                                            osdTopBar.setPadding(left, 0, right, 0);
                                        }
                                    }
                                    if (drawerQuickChannels != null) {
                                        if (drawerQuickChannels.getPaddingLeft() != left) {
                                            // The drawer takes only the left cutout inset, and its
                                            // top, right and bottom padding are set to 0.
                                            drawerQuickChannels.setPadding(left, 0, 0, 0);
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                                // Returning the insets unconsumed lets child views still receive
                                // the same cutout insets after these paddings are applied.
                                return insets; // إرجاع الـ insets دون استهلاكها
                            }
                        });
                    }
                } catch (Exception ignored) {
                }
            }
        }

        // تهيئة قائمة الأقسام في الدرج الجانبي
        rvQuickCategories = findViewById(R.id.rv_quick_categories);
        if (rvQuickCategories != null) {
            eu.dorvato.app.ui.util.TvCategoryLayoutManager catLayoutManager = new eu.dorvato.app.ui.util.TvCategoryLayoutManager(this);
            catLayoutManager.setRecyclerView(rvQuickCategories);

            // ربط الانتقال لليمين بقائمة المحطات
            if (rvQuickChannels != null) {
                catLayoutManager.setRightFallbackView(rvQuickChannels);
            }

            rvQuickCategories.setLayoutManager(catLayoutManager);
            // A cache of 12 item views and no item animator let rows rebind without change
            // animations while focus moves through the list.
            rvQuickCategories.setItemViewCacheSize(12);
            rvQuickCategories.setItemAnimator(null);
        }
        tvQuickCatHeader = findViewById(R.id.tv_quick_cat_header);
        tvDrawerChannelCount = findViewById(R.id.tv_drawer_channel_count);

        // تهيئة قائمة المحطات في الدرج الجانبي
        rvQuickChannels = findViewById(R.id.rv_quick_channels);
        if (rvQuickChannels != null) {
            eu.dorvato.app.ui.util.TvCategoryLayoutManager chLayoutManager = new eu.dorvato.app.ui.util.TvCategoryLayoutManager(this);
            chLayoutManager.setRecyclerView(rvQuickChannels);

            // ربط الانتقال لليسار بقائمة الأقسام
            if (rvQuickCategories != null) {
                // rvQuickCategories was already looked up above, so this link is set whenever the
                // categories list exists in the layout.
                chLayoutManager.setLeftFallbackView(rvQuickCategories);
            }

            rvQuickChannels.setLayoutManager(chLayoutManager);
            rvQuickChannels.setItemViewCacheSize(12);
            rvQuickChannels.setItemAnimator(null);
        }

        osdLiveHeader = findViewById(R.id.osd_live_header);
        osdChannelLogo = findViewById(R.id.osd_channel_logo);
        osdChannelNum = findViewById(R.id.osd_channel_num);
        osdChannelName = findViewById(R.id.osd_channel_name);

        // ضبط شارة الجودة لتكون تفاعلية عند النقر
        osdQualityBadge = findViewById(R.id.osd_quality_badge);
        // The quality badge is also made focusable, so D-pad navigation can reach it. The CC and
        // audio badges only get click listeners here.
        if (osdQualityBadge != null) {
            osdQualityBadge.setClickable(true);
            osdQualityBadge.setFocusable(true);
            osdQualityBadge.setOnClickListener(v -> showStreamTechnicalDetails());
        }

        osdCcBadge = findViewById(R.id.osd_cc_badge);
        if (osdCcBadge != null) osdCcBadge.setOnClickListener(v -> showSubtitleSelectionDialog());

        osdAudioBadge = findViewById(R.id.osd_audio_badge);
        if (osdAudioBadge != null) osdAudioBadge.setOnClickListener(v -> showAudioSelectionDialog());

        osdSleepBadge = findViewById(R.id.osd_sleep_badge);
        osdTimeshiftBadge = findViewById(R.id.osd_timeshift_badge);

        tvChannelNumberInput = findViewById(R.id.tv_channel_number_input);
        overlayPlayerDial = findViewById(R.id.overlay_player_dial);
        tvPlayerDialPreview = findViewById(R.id.tv_player_dial_preview);

        osdExtendedLayout = findViewById(R.id.osd_extended_layout);
        osdActionsLayout = findViewById(R.id.osd_actions_layout);
        osdProgramTitle = findViewById(R.id.osd_program_title);
        osdProgramDuration = findViewById(R.id.osd_program_duration);
        osdProgramDesc = findViewById(R.id.osd_program_desc);
        osdNextProgram = findViewById(R.id.osd_next_program);
        osdProgress = findViewById(R.id.osd_progress);
        osdLiveEpgProgress = findViewById(R.id.osd_live_epg_progress);
        osdTime = findViewById(R.id.osd_time);
        playerLoading = findViewById(R.id.player_loading);

        layoutNoSignal = findViewById(R.id.layout_no_signal);
        tvPlayerError = findViewById(R.id.tv_player_error);
        tvNoSignalTitle = findViewById(R.id.tv_no_signal_title);
        btnNoSignalRetry = findViewById(R.id.btn_no_signal_retry);
        if (btnNoSignalRetry != null) {
            btnNoSignalRetry.setOnClickListener(v -> {
                // The retry counter starts again from 0 so a manual retry is counted separately
                // from earlier attempts. With no stored URL, the existing player is prepared again
                // instead.
                retryCount = 0;
                // playStream gets the last stored channel name, number and id together with the
                // URL, so the retried stream keeps its channel details.
                if (currentStreamUrl != null && !currentStreamUrl.isEmpty()) {
                    playStream(currentStreamUrl, currentChannelName, currentChannelNum, currentStreamId);
                } else if (player != null) {
                    player.prepare();
                    player.setPlayWhenReady(true);
                }
            });
        }
        btnNoSignalChannels = findViewById(R.id.btn_no_signal_channels);
        if (btnNoSignalChannels != null) {
            btnNoSignalChannels.setOnClickListener(v -> toggleQuickDrawer());
        }
        // This runs after all no-signal views are looked up, so the overlay starts hidden on every
        // new screen.
        hideNoSignal();

        layoutRadioMode = findViewById(R.id.layout_radio_mode);
        layoutRadioDisc = findViewById(R.id.layout_radio_disc);
        ivRadioStationLogo = findViewById(R.id.iv_radio_station_logo);
        tvRadioStationName = findViewById(R.id.tv_radio_station_name);
        tvRadioTrackInfo = findViewById(R.id.tv_radio_track_info);

        osdVodHeader = findViewById(R.id.osd_vod_header);
        tvVodTitle = findViewById(R.id.tv_vod_title);
        tvVodSubtitle = findViewById(R.id.tv_vod_subtitle);
        tvVodQualityBadge = findViewById(R.id.tv_vod_quality_badge);
        osdVodTime = findViewById(R.id.osd_vod_time);
        osdVodScrubBadge = findViewById(R.id.osd_vod_scrub_badge);
        tvVodPosition = findViewById(R.id.tv_vod_position);
        tvVodDuration = findViewById(R.id.tv_vod_duration);
        vodSeekBar = findViewById(R.id.vod_seek_bar);

        btnVodRewind10 = findViewById(R.id.btn_vod_rewind_10);
        btnVodPlayPause = findViewById(R.id.btn_vod_play_pause);
        btnVodForward10 = findViewById(R.id.btn_vod_forward_10);
        btnVodRestart = findViewById(R.id.btn_vod_restart);
        btnVodNextEpisode = findViewById(R.id.btn_vod_next_episode);
        layoutVodTransport = findViewById(R.id.layout_vod_transport);
        layoutVodTimeline = findViewById(R.id.layout_vod_timeline);
        osdButtonTooltip = findViewById(R.id.osd_button_tooltip);

        btnPlayerGuide = findViewById(R.id.btn_player_guide);
        btnPlayerChannels = findViewById(R.id.btn_player_channels);
        btnPlayerAudio = findViewById(R.id.btn_player_audio);
        btnPlayerSubtitles = findViewById(R.id.btn_player_subtitles);
        btnPlayerFav = findViewById(R.id.btn_player_fav);
        btnPlayerRecord = findViewById(R.id.btn_player_record);
        osdRecIndicator = findViewById(R.id.osd_rec_indicator);
        dotRecIndicator = findViewById(R.id.dot_rec_indicator);
        tvOsdRecTime = findViewById(R.id.tv_osd_rec_time);

        // Recent Channels Strip
        layoutRecentStrip = findViewById(R.id.layout_recent_strip);
        rvRecentStrip = findViewById(R.id.rv_recent_strip);
        if (rvRecentStrip != null) {
            rvRecentStrip.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this, androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL, false));
            recentStripAdapter = new RecentStripAdapter();
            rvRecentStrip.setAdapter(recentStripAdapter);
            // The strip closes before playback is requested. A null channel only closes the strip.
            recentStripAdapter.setOnChannelClickListener((channel, position) -> {
                hideRecentChannelsStrip();
                if (channel != null) {
                    playStream(channel.getStreamUrl(), channel.getName(), channel.getNumber(), channel.getId());
                }
            });
        }
        btnPlayerSleep = findViewById(R.id.btn_player_sleep);
        btnPlayerMore = findViewById(R.id.btn_player_more);
        btnPlayerBack = findViewById(R.id.btn_player_back);
        if (btnPlayerBack != null) {
            btnPlayerBack.setOnClickListener(v -> exitPlayer());
        }

        btnSideZapPrev = findViewById(R.id.btn_side_zap_prev);
        btnSideZapNext = findViewById(R.id.btn_side_zap_next);
        if (btnSideZapPrev != null) {
            btnSideZapPrev.setOnClickListener(v -> switchChannel(-1));
        }
        if (btnSideZapNext != null) {
            btnSideZapNext.setOnClickListener(v -> switchChannel(1));
        }

        // Hide top control container and side zap arrows completely
        if (layoutTopTouchControls != null) {
            layoutTopTouchControls.setVisibility(android.view.View.GONE);
        }
        if (btnSideZapPrev != null) {
            btnSideZapPrev.setVisibility(android.view.View.GONE);
        }
        if (btnSideZapNext != null) {
            btnSideZapNext.setVisibility(android.view.View.GONE);
        }

        // Only TV devices lose the on-screen back button. On other devices it keeps its exitPlayer
        // listener.
        if (DeviceUtils.isTv(this) && btnPlayerBack != null) {
            btnPlayerBack.setVisibility(android.view.View.GONE);
        }

        btnPlayerPrevious = findViewById(R.id.btn_player_previous);
        btnPlayerPlayPause = findViewById(R.id.btn_player_play_pause);
        btnPlayerNext = findViewById(R.id.btn_player_next);
        btnPlayerLive = findViewById(R.id.btn_player_live);

        overlayGestureHud = findViewById(R.id.overlay_gesture_hud);
        tvGestureIcon = findViewById(R.id.tv_gesture_icon);
        tvGestureText = findViewById(R.id.tv_gesture_text);
        pbGestureLevel = findViewById(R.id.pb_gesture_level);

        // Called after the gesture HUD views are looked up, so those fields are already set when
        // the touch controls are configured.
        setupTouchControls();

        // Restore saved sleep timer
        int savedSleepMin = getSharedPreferences("dorvato_prefs", 0).getInt("pref_sleep_timer_minutes", 0);
        if (savedSleepMin > 0) {
            setSleepTimer(savedSleepMin);
        }

        // Next Episode Auto Play Views
        overlayNextEpisodeCountdown = findViewById(R.id.overlay_next_episode_countdown);
        tvNextEpTimerBadge = findViewById(R.id.tv_next_ep_timer_badge);
        tvNextEpOverlayTitle = findViewById(R.id.tv_next_ep_overlay_title);
        tvNextEpOverlayCountdown = findViewById(R.id.tv_next_ep_overlay_countdown);
        btnNextEpPlayNow = findViewById(R.id.btn_next_ep_play_now);
        btnNextEpCancel = findViewById(R.id.btn_next_ep_cancel);

        if (btnNextEpPlayNow != null) {
            eu.dorvato.app.ui.util.ThemeHelper.applyThemeToButton(btnNextEpPlayNow, true);
            // The overlay is hidden before playNextEpisode starts, so the countdown is not left on
            // screen over the new episode.
            btnNextEpPlayNow.setOnClickListener(v -> {
                hideNextEpisodeOverlay();
                playNextEpisode();
            });
        }
        if (btnNextEpCancel != null) {
            btnNextEpCancel.setOnClickListener(v -> {
                // Records that the user declined the next episode. This field starts false and is
                // set to true here, and hideNextEpisodeOverlay alone does not change it.
                hasCancelledAutoNextEpisode = true;
                hideNextEpisodeOverlay();
            });
        }

        // Skip Intro views are not used
        overlaySkipIntro = null;
        tvSkipIntroLabel = null;
    }


    /**
     * Marks the intro as handled before seeking, so the overlay stays hidden even though the jump
     * is fixed and does not look at where the intro actually ends.
     */
    final void skipIntroOrRecap() {
        if (player == null) return;
        hasSkippedIntro = true;
        if (overlaySkipIntro != null) overlaySkipIntro.setVisibility(View.GONE);

        long currentPos = player.getCurrentPosition();
        long duration = player.getDuration();
        // The jump is 85 s. A duration of zero or less means the length is not known, so the
        // target is only capped when the duration is positive.
        long jumpMs = 85L * 1000L;
        long targetMs;

        if (duration > 0) {
            targetMs = Math.min(duration, currentPos + jumpMs);
        } else {
            targetMs = currentPos + jumpMs;
        }
        player.seekTo(targetMs);
        Toast.makeText(this, "Intro overgeslagen", Toast.LENGTH_SHORT).show();
    }


    private void nextChapter() {
        if (player == null || !isVod) return;
        long currentPosition = player.getCurrentPosition();
        long videoDuration = player.getDuration();

        long jumpInterval = 10L * 60L * 1000L;
        // Chapters are fixed 10-minute blocks, not real chapter marks. At 723000 ms the index is
        // 1, so the target is 1200000 (20:00), capped at the duration.
        long currentChapterIndex = currentPosition / jumpInterval;

        long targetPosition = Math.min(videoDuration, (currentChapterIndex + 1) * jumpInterval);
        player.seekTo(targetPosition);
        Toast.makeText(this, "Volgend hoofdstuk (" + formatDuration(targetPosition) + ")", Toast.LENGTH_SHORT).show();
    }

    private void previousChapter() {
        if (player == null || !isVod) return;
        long currentPosition = player.getCurrentPosition();

        long jumpInterval = 10L * 60L * 1000L;

        // Moving back 5 s first means a press just after a boundary goes to the chapter before. At
        // 12:03 (723000 ms) this gives 718000, which rounds down to 600000 (10:00). At 10:03 it
        // rounds down to 0.
        long rewindThreshold = currentPosition - 5000L;
        long targetPosition = (rewindThreshold / jumpInterval) * jumpInterval;
        // Near the start the threshold is negative. Java integer division rounds toward zero, so
        // that already gives 0, and the max() keeps it there.
        targetPosition = Math.max(0, targetPosition);

        player.seekTo(targetPosition);
        Toast.makeText(this, "Vorig hoofdstuk (" + formatDuration(targetPosition) + ")", Toast.LENGTH_SHORT).show();
    }

    private void showNoSignal(String msg) { showNoSignal("GEEN SIGNAAL", msg); }

    /**
     * An empty or null title falls back to the default heading. An empty message keeps whatever
     * error text was shown before.
     */
    private void showNoSignal(String title, String msg) {
        if (layoutNoSignal != null) layoutNoSignal.setVisibility(View.VISIBLE);
        if (tvNoSignalTitle != null) tvNoSignalTitle.setText(title == null || title.isEmpty() ? "GEEN SIGNAAL" : title);
        if (tvPlayerError != null) {
            tvPlayerError.setVisibility(View.VISIBLE);
            if (msg != null && !msg.isEmpty()) tvPlayerError.setText(msg);
        }
        // Focus op de retry-knop voor TV remote navigatie
        if (btnNoSignalRetry != null) btnNoSignalRetry.requestFocus();
    }
    private void hideNoSignal() {
        if (layoutNoSignal != null) layoutNoSignal.setVisibility(View.GONE);
        if (tvPlayerError != null) tvPlayerError.setVisibility(View.GONE);
    }


    /**
     * Each call restarts the 1.2 s hide timer, so the HUD stays up during a continuous gesture.
     * Progress is clamped to 0..100.
     */
    private void showGestureHud(String icon, String text, int barProgress, boolean showBar) {
        if (overlayGestureHud == null) return;
        overlayGestureHud.setVisibility(View.VISIBLE);
        if (tvGestureIcon != null) tvGestureIcon.setText(icon);
        if (tvGestureText != null) tvGestureText.setText(text);
        if (pbGestureLevel != null) {
            pbGestureLevel.setVisibility(showBar ? View.VISIBLE : View.GONE);
            if (showBar) pbGestureLevel.setProgress(Math.max(0, Math.min(100, barProgress)));
        }
        gestureHudHandler.removeCallbacks(hideGestureHudRunnable);
        gestureHudHandler.postDelayed(hideGestureHudRunnable, 1200);
    }

    /**
     * Only a finishing call is guarded by isExiting, so it runs once. Calls that do not finish can
     * repeat, and every step below tolerates already-cleared fields.
     */
    private void cleanupPlayerResources(boolean finishActivity) {
        if (finishActivity) {
            if (isExiting) return;
            isExiting = true;
        }

        try {
            // The last live channel is saved only for live streams with a real id, since 0 means
            // no channel.
            if (!isVod && currentStreamId > 0) {
                SharedPreferences sp = getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
                sp.edit().putInt("last_active_channel_id", currentStreamId).apply();
            }
        } catch (Exception ignored) {}

        if (isVod) triggerTraktScrobble("stop");
        // Pending callbacks are removed before the player is released, so no delayed task reaches
        // a released or null player.
        vodProgressHandler.removeCallbacksAndMessages(null);
        scrubDebounceHandler.removeCallbacksAndMessages(null);
        osdHandler.removeCallbacksAndMessages(null);
        afrReattachHandler.removeCallbacksAndMessages(null);
        retryHandler.removeCallbacksAndMessages(null);
        sleepTimerHandler.removeCallbacksAndMessages(null);
        gestureHudHandler.removeCallbacksAndMessages(null);
        customSubtitleHandler.removeCallbacksAndMessages(null);
        videoWatchdogHandler.removeCallbacksAndMessages(null);
        streamWatchdogHandler.removeCallbacksAndMessages(null);
        cancelNextEpisodeCountdown();
        if (keyConfirmHandler != null) keyConfirmHandler.removeCallbacksAndMessages(null);
        stopRadioDiscAnimation();
        radioDiscAnimator = null;

        // The view is detached before release, so it no longer renders from a player that is being
        // torn down.
        if (playerView != null) {
            try { playerView.setPlayer(null); } catch (Exception ignored) {}
        }
        if (player != null) {
            try { player.stop(); player.clearMediaItems(); player.release(); } catch (Exception ignored) {}
            player = null;
        }
        if (loudnessEnhancer != null) {
            try { loudnessEnhancer.release(); } catch (Exception ignored) {}
            loudnessEnhancer = null;
        }
        try {
            if (playerView != null) playerView.setKeepScreenOn(false);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception ignored) {}
        try { resetAutoFrameRate(); } catch (Exception ignored) {}

        if (finishActivity) {
            // When this activity is alone in its task, finishing would leave nothing behind. The
            // main screen is started first and told which category and channel to focus.
            if (isTaskRoot()) {
                Intent mainIntent = new Intent(this, MainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (categoryId != null && !categoryId.isEmpty()) mainIntent.putExtra("target_category_id", categoryId);
                if (currentStreamId > 0) mainIntent.putExtra("target_channel_id", currentStreamId);
                mainIntent.putExtra("focus_categories", true);
                startActivity(mainIntent);
            }
            finish();
            TransitionHelper.applyExitTransition(this);
        }
    }
    /**
     * Each dismissal records its time. The field is cleared only if it still holds this dialog, so
     * an old dismissal cannot clear a newer dialog that replaced it.
     */
    private void setActiveDialog(Dialog d) {
        if (d == null) return;
        activeDialog = d;
        activeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface dialog) {
                lastDialogDismissTime = SystemClock.uptimeMillis();
                if (activeDialog == dialog) activeDialog = null;
            }
        });
    }

    private void exitPlayer() {
        // Only live playback asks the next screen to focus categories on resume.
        if (!isVod) {
            try { getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE).edit().putBoolean("focus_category_on_resume", true).apply(); } catch (Exception ignored) {}
        }
        cleanupPlayerResources(true);
    }

    private void setupTouchControls() {
        if (playerView == null) return;

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }

            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                if (drawerQuickChannels != null && drawerQuickChannels.getVisibility() == View.VISIBLE) {
                    drawerQuickChannels.setVisibility(View.GONE);
                    if (playerView != null) playerView.requestFocus();
                    return true;
                }

                // On live streams, a tap in the outer 22% on either side zaps instead of toggling
                // the OSD. The left side goes to the previous channel, the right side to the next.
                if (!isVod && playerView != null && playerView.getWidth() > 0) {
                    float touchX = e.getX();
                    float viewWidth = playerView.getWidth();

                    if (touchX < viewWidth * 0.22f) { switchChannel(-1); showShortOsd(); return true; }
                    if (touchX > viewWidth * 0.78f) { switchChannel(1); showShortOsd(); return true; }
                }

                if (osdContainer != null && osdContainer.getVisibility() == View.VISIBLE) {
                    hideOsd();
                } else {
                    showFullOsd(); focusDefaultAction();
                }
                return true;
            }

            @Override public boolean onDoubleTap(MotionEvent e) {
                // A double tap seeks ±10 s depending on which half of the view was tapped. A view
                // that has not been laid out yet is ignored.
                int w = playerView.getWidth(); if (w <= 0) return false;
                boolean isRight = e.getX() >= (w / 2f);
                if (isRight) {
                    seekRelative(10_000L); showGestureHud("+10s", "", 0, false);
                } else {
                    seekRelative(-10_000L); showGestureHud("-10s", "", 0, false);
                }
                return true;
            }

            @Override public void onLongPress(MotionEvent e) {
                handlePlayerLongPress();
            }
        });

        playerView.setClickable(true);
        playerView.setFocusable(true);
        playerView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (drawerQuickChannels != null && drawerQuickChannels.getVisibility() == View.VISIBLE) {
                    drawerQuickChannels.setVisibility(View.GONE);
                    if (playerView != null) playerView.requestFocus();
                    return;
                }
                if (osdContainer != null && osdContainer.getVisibility() == View.VISIBLE) {
                    hideOsd();
                } else {
                    showFullOsd(); focusDefaultAction();
                }
            }
        });

        playerView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                handlePlayerLongPress();
                return true;
            }
        });

        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                // The gesture detector gets each event first. Only events it does not consume fall
                // through to the swipe handling below.
                if (gestureDetector != null && gestureDetector.onTouchEvent(event)) return true;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = event.getX(); touchStartY = event.getY(); isTouchDragging = false;
                        try { AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE); if (am != null) initialVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC); } catch (Exception ignored) {}
                        WindowManager.LayoutParams lp = getWindow().getAttributes();
                        initialBrightness = lp.screenBrightness;
                        // A negative window brightness means the system setting is used. The
                        // system value is read on its 0..255 scale and mapped to 0..1.
                        if (initialBrightness < 0) {
                            try { int sys = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS); initialBrightness = sys / 255f; }
                            catch (Exception e) { initialBrightness = 0.5f; }
                        }
                        // Claiming ACTION_DOWN keeps the following MOVE events coming to this
                        // listener.
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        float deltaX = event.getX() - touchStartX;
                        float deltaY = event.getY() - touchStartY;
                        int viewW = playerView.getWidth(); int viewH = playerView.getHeight();
                        float density = getResources().getDisplayMetrics().density;

                        // A swipe that starts within 60 dp of the left edge and moves right by 70
                        // dp opens the quick drawer. Setting touchStartX to -999 fails every later
                        // ">= 0" check, so the same drag cannot fire again.
                        if (touchStartX >= 0 && touchStartX < 60 * density && deltaX > 70 * density && Math.abs(deltaY) < 60 * density) {
                            toggleQuickDrawer(); touchStartX = -999; return true;
                        }
                        // A horizontal swipe has to pass 80 dp and be 1.4 times its vertical
                        // movement. Swiping left goes to the next channel.
                        if (!isVod && touchStartX >= 0 && Math.abs(deltaX) > 80 * density && Math.abs(deltaX) > Math.abs(deltaY) * 1.4f) {
                            isTouchDragging = true; if (deltaX < 0) switchChannel(1); else switchChannel(-1);
                            touchStartX = -999; return true;
                        }
                        if (Math.abs(deltaY) > 24 * density && Math.abs(deltaY) > Math.abs(deltaX)) {
                            // Moving up gives a positive fraction of the view height. With a
                            // height of 1000 px, dragging up 250 px gives +0.25, so brightness 0.5
                            // becomes 0.75.
                            isTouchDragging = true; float yPercent = -deltaY / Math.max(1, viewH);
                            if (touchStartX < viewW * 0.28f) {
                                // The floor of 0.05 keeps the screen from going fully dark.
                                float newBrightness = Math.max(0.05f, Math.min(1.0f, initialBrightness + yPercent));
                                WindowManager.LayoutParams lParams = getWindow().getAttributes();
                                lParams.screenBrightness = newBrightness; getWindow().setAttributes(lParams);
                                int pct = (int)(newBrightness * 100); showGestureHud("Helderheid", pct + "%", pct, true);
                            } else if (touchStartX > viewW * 0.72f) {
                                try { AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE); if (am != null) {
                                    int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                    // The volume change scales with the stream maximum. With a max
                                    // of 15, a start of 5 and +0.4, the result is 5 + 6 = 11.
                                    int newVol = Math.max(0, Math.min(max, (int)(initialVolume + (yPercent * max))));
                                    am.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0);
                                    int pct = (int)((newVol / (float)max) * 100); showGestureHud(newVol == 0 ? "Dempen" : "Volume", pct + "%", pct, true);
                                }} catch (Exception ignored) {}
                            } else {
                                // A vertical drag in the middle band zaps once it passes 50 dp.
                                // Both start points are then set to the sentinel, so one drag
                                // changes at most one channel.
                                if (!isVod && touchStartY >= 0 && Math.abs(deltaY) > 50 * density) {
                                    boolean swapInvert = prefs != null && prefs.getBoolean("invert_zap_direction", false);
                                    if (deltaY < 0) switchChannel(swapInvert ? -1 : 1); else switchChannel(swapInvert ? 1 : -1);
                                    touchStartY = -999; touchStartX = -999;
                                }
                            }
                            return true;
                        }
                        return false;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // A drag that took an action consumes its UP so it is not also handled as
                        // a click.
                        if (isTouchDragging) { isTouchDragging = false; return true; }
                        return false;
                }
                return false;
            }
        });
    }


    private void attachTooltip(final View button, final String tooltipText) {
        if (button == null) return;
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View v, boolean hasFocus) {
                FocusZoom.applyRow(v, hasFocus);
                if (v instanceof android.widget.ImageView) {
                    ThemeHelper.styleIconButton((android.widget.ImageView) v, hasFocus, ThemeHelper.getAccentColor(PlayerActivity.this));
                }
                // Moving focus between buttons restarts the OSD hide timer, so the OSD stays open
                // while the user is navigating.
                if (hasFocus) {
                    if (osdButtonTooltip != null) { osdButtonTooltip.setText(tooltipText); osdButtonTooltip.setVisibility(View.VISIBLE); }
                    osdHandler.removeCallbacks(hideOsdRunnable);
                    osdHandler.postDelayed(hideOsdRunnable, osdTimeoutMs);
                } else {
                    // Hides the tooltip only if it still shows this button's text, so another
                    // button's tooltip is not hidden.
                    if (osdButtonTooltip != null && tooltipText.equals(osdButtonTooltip.getText().toString())) osdButtonTooltip.setVisibility(View.GONE);
                }
            }
        });
    }
    /**
     * The first run of digits is the season number: "Season 3" gives "S03" and "12" gives "S12".
     * No digits, or a number too large for an int, falls back to "S01".
     */
    private String parseSeasonCode(String seasonName) {
        if (seasonName == null || seasonName.isEmpty()) return "S01";
        try {
            java.util.regex.Pattern p = java.util.regex.Pattern.compile("\\d+");
            java.util.regex.Matcher m = p.matcher(seasonName);
            if (m.find()) {
                int sNum = Integer.parseInt(m.group());
                return String.format(java.util.Locale.getDefault(), "S%02d", sNum);
            }
        } catch (Exception ignored) {}
        return "S01";
    }

    private void cancelNextEpisodeCountdown() {
        hideNextEpisodeOverlay();
        if (nextEpisodeCountdownRunnable != null) { nextEpisodeCountdownHandler.removeCallbacks(nextEpisodeCountdownRunnable); nextEpisodeCountdownRunnable = null; }
        // dismiss() can throw once the window is gone. The reference is cleared either way, so the
        // countdown can always be restarted.
        if (nextEpisodeCountdownDialog != null) { try { if (nextEpisodeCountdownDialog.isShowing()) nextEpisodeCountdownDialog.dismiss(); } catch (Exception ignored) {} nextEpisodeCountdownDialog = null; }
    }

    private void showNextEpisodeOverlay(int seconds) {
        if (isFinishing() || isDestroyed() || !hasNextEpisode || nextStreamUrl == null || nextStreamUrl.isEmpty()) return;
        if (overlayNextEpisodeCountdown == null) return;

        // The requested length is clamped to 5..30 seconds, so 2 becomes 5 and 45 becomes 30.
        autoNextEpisodeSecondsLeft = Math.max(5, Math.min(seconds, 30));

        String seasonPrefix = parseSeasonCode(seasonName);
        // Episode numbers of 0 or below are shown as E01. %02d pads to two digits, so 7 gives
        // "E07" and 123 gives "E123".
        String epCode = String.format(Locale.getDefault(), "E%02d", nextEpisodeNum > 0 ? nextEpisodeNum : 1);
        String displayEpTitle = (nextEpisodeTitle != null && !nextEpisodeTitle.isEmpty()) ? nextEpisodeTitle : "Aflevering " + nextEpisodeNum;

        if (tvNextEpOverlayTitle != null) {
            tvNextEpOverlayTitle.setText(seasonPrefix + epCode + " — " + displayEpTitle);
        }

        updateNextEpisodeOverlayText();
        overlayNextEpisodeCountdown.setVisibility(View.VISIBLE);
        overlayNextEpisodeCountdown.bringToFront();

        if (btnNextEpPlayNow != null) {
            btnNextEpPlayNow.requestFocus();
        }

        // Any earlier overlay tick is removed first, so two countdowns never decrement the same
        // counter at once.
        if (autoNextEpisodeRunnable != null) {
            autoNextEpisodeHandler.removeCallbacks(autoNextEpisodeRunnable);
        }

        autoNextEpisodeRunnable = new Runnable() {
            @Override
            public void run() {
                // Each tick checks again because the activity can finish, or the next episode can
                // be consumed, between posts.
                if (isFinishing() || isDestroyed() || !hasNextEpisode) {
                    hideNextEpisodeOverlay();
                    return;
                }
                // Decrementing before the check means the first tick comes one second after
                // showing. A start of 10 plays the episode after 10 seconds, with 9..1 shown along
                // the way.
                autoNextEpisodeSecondsLeft--;
                if (autoNextEpisodeSecondsLeft <= 0) {
                    hideNextEpisodeOverlay();
                    playNextEpisode();
                } else {
                    updateNextEpisodeOverlayText();
                    autoNextEpisodeHandler.postDelayed(this, 1000);
                }
            }
        };

        autoNextEpisodeHandler.postDelayed(autoNextEpisodeRunnable, 1000);
    }

    private void updateNextEpisodeOverlayText() {
        if (tvNextEpTimerBadge != null) {
            tvNextEpTimerBadge.setText(autoNextEpisodeSecondsLeft + "s");
        }
        if (tvNextEpOverlayCountdown != null) {
            tvNextEpOverlayCountdown.setText("Begint over " + autoNextEpisodeSecondsLeft + " seconden...");
        }
    }

    private void hideNextEpisodeOverlay() {
        if (autoNextEpisodeRunnable != null) {
            autoNextEpisodeHandler.removeCallbacks(autoNextEpisodeRunnable);
            autoNextEpisodeRunnable = null;
        }
        if (overlayNextEpisodeCountdown != null) {
            overlayNextEpisodeCountdown.setVisibility(View.GONE);
        }
    }

    private void showNextEpisodeCountdownDialog() {
        if (isFinishing() || isDestroyed()) return;
        // With no usable next URL, the OSD is shown instead of a dialog.
        if (!hasNextEpisode || nextStreamUrl == null || nextStreamUrl.isEmpty()) {
            showOsd();
            return;
        }

        // Any running dialog countdown is cancelled before the counter is reset to 10, so an old
        // runnable cannot keep ticking on the new value.
        cancelNextEpisodeCountdown();
        nextEpisodeSecondsLeft = 10;

        String seasonPrefix = parseSeasonCode(seasonName);
        String epCode = String.format(Locale.getDefault(), "E%02d", nextEpisodeNum > 0 ? nextEpisodeNum : 1);
        String epLabel = seasonPrefix + epCode + (nextEpisodeTitle != null && !nextEpisodeTitle.isEmpty() ? " — " + nextEpisodeTitle : "");

        final Dialog dialog = new DialogHelper.SafeTvDialog(this);
        dialog.setContentView(R.layout.dialog_confirm_card);
        DialogHelper.setupCustomDialog(dialog);

        TextView tvTitle = dialog.findViewById(R.id.tv_confirm_title);
        final TextView tvMsg = dialog.findViewById(R.id.tv_confirm_message);
        Button btnPos = dialog.findViewById(R.id.btn_confirm_positive);
        Button btnNeg = dialog.findViewById(R.id.btn_confirm_negative);

        if (tvTitle != null) {
            tvTitle.setText("Volgende Aflevering");
            tvTitle.setTextColor(0xFFFFFFFF);
        }

        final Runnable updateMessageText = new Runnable() {
            @Override
            public void run() {
                if (tvMsg != null) {
                    tvMsg.setText("Aflevering '" + epLabel + "' start over " + nextEpisodeSecondsLeft + " seconden...");
                    tvMsg.setTextColor(0xFFD0D6E0);
                }
            }
        };
        updateMessageText.run();

        if (btnPos != null) {
            btnPos.setText("Nu Afspelen");
            ThemeHelper.applyThemeToButton(btnPos, true);
            btnPos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelNextEpisodeCountdown();
                    playNextEpisode();
                }
            });
        }

        if (btnNeg != null) {
            btnNeg.setText(getString(R.string.btn_cancel));
            btnNeg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelNextEpisodeCountdown();
                    showOsd();
                }
            });
        }

        // Back or an outside touch ends the countdown in the same way as the cancel button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelNextEpisodeCountdown();
                showOsd();
            }
        });

        nextEpisodeCountdownDialog = dialog;
        dialog.show();
        // Focus is requested after show(), so the D-pad starts on the play-now button.
        if (btnPos != null) {
            btnPos.requestFocus();
        }

        nextEpisodeCountdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) {
                    cancelNextEpisodeCountdown();
                    return;
                }
                nextEpisodeSecondsLeft--;
                if (nextEpisodeSecondsLeft <= 0) {
                    cancelNextEpisodeCountdown();
                    playNextEpisode();
                } else {
                    updateMessageText.run();
                    nextEpisodeCountdownHandler.postDelayed(this, 1000);
                }
            }
        };
        nextEpisodeCountdownHandler.postDelayed(nextEpisodeCountdownRunnable, 1000);
    }

    private void playNextEpisode() {
        // Both the tick and the button call this, so the countdown is stopped here whichever path
        // arrives first.
        cancelNextEpisodeCountdown();
        if (!hasNextEpisode || nextStreamUrl == null || nextStreamUrl.isEmpty()) {
            Toast.makeText(this, "Geen volgende aflevering beschikbaar", Toast.LENGTH_SHORT).show();
            return;
        }

        // The next-episode values are copied to locals before the fields are cleared. Once
        // hasNextEpisode is false, a repeated call only shows the toast, and a pending overlay
        // tick hides itself instead of replaying.
        String nextUrl = nextStreamUrl;
        // Only a null title falls back to "Aflevering N"; an empty title is used as it is.
        String nextName = nextEpisodeTitle != null ? nextEpisodeTitle : "Aflevering " + nextEpisodeNum;
        int nextNum = nextEpisodeNum;
        int nextSId = nextStreamId;

        nextStreamUrl = null;
        hasNextEpisode = false;
        if (btnVodNextEpisode != null) btnVodNextEpisode.setVisibility(View.GONE);

        // currentStreamId, the episode number and title are set to the new episode before
        // playStream runs, which builds the OSD and the scrobbles from them.
        currentStreamId = nextSId;
        episodeNum = nextNum;
        episodeTitle = nextName;
        String prefix = parseSeasonCode(seasonName);
        String epCode = String.format(Locale.getDefault(), "E%02d", nextNum > 0 ? nextNum : 1);
        if (tvVodSubtitle != null) {
            tvVodSubtitle.setText(prefix + epCode + " — " + nextName);
            tvVodSubtitle.setVisibility(View.VISIBLE);
        }

        playStream(nextUrl, (seriesName != null ? seriesName + " - " : "") + nextName, nextNum, nextSId);
        Toast.makeText(this, "Volgende aflevering gestart: " + prefix + epCode, Toast.LENGTH_SHORT).show();
    }

    // Reads an SRT file into cues; blocks are separated by blank lines and markup tags are stripped.
    private List<SrtCue> parseSrtFile(File file) {
        List<SrtCue> cues = new ArrayList<SrtCue>();
        // A null or missing file yields an empty list, which hides the custom subtitle view.
        if (file == null || !file.exists()) return cues;

        // The file is always decoded as UTF-8, whatever encoding it was saved in.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            long currentStart = -1, currentEnd = -1;
            StringBuilder currentLines = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // A blank line closes the current block. The cue is kept only if both timestamps
                // parsed and at least one text line remains.
                if (line.isEmpty()) {
                    if (currentStart >= 0 && currentEnd >= 0 && currentLines.length() > 0) {
                        cues.add(new SrtCue(currentStart, currentEnd, currentLines.toString().trim()));
                    }
                    currentStart = -1;
                    currentEnd = -1;
                    currentLines.setLength(0);
                    continue;
                }

                // A timing line must split into exactly two parts on "-->". Otherwise, or if a
                // timestamp fails to parse, start or end stays -1 and the block is dropped.
                if (line.contains("-->")) {
                    String[] parts = line.split("-->");
                    if (parts.length == 2) {
                        currentStart = parseSrtTimestamp(parts[0].trim());
                        currentEnd = parseSrtTimestamp(parts[1].trim());
                    }
                } else if (currentStart >= 0) {
                    // Markup tags such as <i> or <font ...> are removed. A line left empty by this
                    // adds nothing to the cue.
                    String cleanLine = line.replaceAll("<[^>]*>", "").trim();
                    if (!cleanLine.isEmpty()) {
                        if (currentLines.length() > 0) currentLines.append("\n");
                        currentLines.append(cleanLine);
                    }
                }
            }
            // This flushes the last block when the file does not end with a blank line.
            if (currentStart >= 0 && currentEnd >= 0 && currentLines.length() > 0) {
                cues.add(new SrtCue(currentStart, currentEnd, currentLines.toString().trim()));
            }
        } catch (Exception ignored) {
        }
        return cues;
    }

    /**
     * "HH:MM:SS,mmm" or "HH:MM:SS.mmm" becomes milliseconds, so "00:01:02,500" gives 62500. Any
     * other shape, or text after the time, returns -1.
     */
    private static long parseSrtTimestamp(String time) {
        try {
            time = time.replace(',', '.');
            String[] parts = time.split(":");
            if (parts.length == 3) {
                long h = Long.parseLong(parts[0].trim());
                long m = Long.parseLong(parts[1].trim());
                String[] secParts = parts[2].trim().split("\\.");
                long s = Long.parseLong(secParts[0].trim());
                // The fraction is read as a plain integer of milliseconds, so ".5" adds 5 ms, not
                // 500.
                long ms = secParts.length > 1 ? Long.parseLong(secParts[1].trim()) : 0;
                return (h * 3600000) + (m * 60000) + (s * 1000) + ms;
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    private void updateCustomSubtitle(long currentPos) {
        if (tvCustomSubtitle == null) return;

        if (activeCustomSubtitles.isEmpty()) {
            // Visibility is changed only when it differs, since this runs on every position
            // update.
            if (tvCustomSubtitle.getVisibility() != View.GONE) tvCustomSubtitle.setVisibility(View.GONE);
            return;
        }

        // A positive offset looks ahead in the cue list. With position 10000 and offset +500, a
        // cue starting at 10500 is shown at 10000.
        long targetTime = currentPos + subtitleOffsetMs;
        String matchText = null;

        // Both bounds are inclusive, and the first matching cue in file order wins when cues
        // overlap.
        for (SrtCue cue : activeCustomSubtitles) {
            if (targetTime >= cue.startMs && targetTime <= cue.endMs) {
                matchText = cue.text;
                break;
            }
        }

        if (matchText != null && !matchText.isEmpty()) {
            tvCustomSubtitle.setText(matchText);
            if (tvCustomSubtitle.getVisibility() != View.VISIBLE) {
                tvCustomSubtitle.setVisibility(View.VISIBLE);
            }
        } else {
            if (tvCustomSubtitle.getVisibility() != View.GONE) {
                tvCustomSubtitle.setVisibility(View.GONE);
            }
        }
    }

    private void showSubtitleSyncDialog() {
        final Dialog dialog = new DialogHelper.SafeTvDialog(this);
        dialog.setContentView(R.layout.dialog_subtitle_sync);
        DialogHelper.setupCustomDialog(dialog);

        final TextView tvOffset = dialog.findViewById(R.id.tv_sync_offset_value);
        Button btnMin1000 = dialog.findViewById(R.id.btn_sync_minus_1000);
        Button btnMin250 = dialog.findViewById(R.id.btn_sync_minus_250);
        Button btnReset = dialog.findViewById(R.id.btn_sync_reset);
        Button btnPlus250 = dialog.findViewById(R.id.btn_sync_plus_250);
        Button btnPlus1000 = dialog.findViewById(R.id.btn_sync_plus_1000);
        Button btnClose = dialog.findViewById(R.id.btn_sync_close);

        final Runnable updateOffsetDisplay = new Runnable() {
            @Override
            public void run() {
                if (tvOffset != null) {
                    // Locale.ROOT keeps a dot as the decimal separator, so 1250 ms displays as
                    // "+1.25 s" and -250 as "-0.25 s".
                    double offsetSec = subtitleOffsetMs / 1000.0;
                    String sign = offsetSec > 0 ? "+" : "";
                    tvOffset.setText(String.format(Locale.ROOT, "%s%.2f s", sign, offsetSec));

                    if (subtitleOffsetMs == 0) {
                        tvOffset.setTextColor(0xFFFFFFFF);
                    } else if (subtitleOffsetMs > 0) {
                        tvOffset.setTextColor(0xFF4CAF50);
                    } else {
                        tvOffset.setTextColor(0xFFFF9800);
                    }
                }
                // The shown subtitle is refreshed right away so each step can be judged without
                // waiting for the next position update.
                if (player != null) {
                    updateCustomSubtitle(player.getCurrentPosition());
                }
            }
        };
        updateOffsetDisplay.run();

        View.OnClickListener syncBtnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btn_sync_minus_1000) {
                    // The subtitle offset has no bound in either direction; each press moves it by
                    // 250 or 1000 ms.
                    subtitleOffsetMs -= 1000;
                } else if (id == R.id.btn_sync_minus_250) {
                    subtitleOffsetMs -= 250;
                } else if (id == R.id.btn_sync_reset) {
                    subtitleOffsetMs = 0;
                } else if (id == R.id.btn_sync_plus_250) {
                    subtitleOffsetMs += 250;
                } else if (id == R.id.btn_sync_plus_1000) {
                    subtitleOffsetMs += 1000;
                }
                updateOffsetDisplay.run();
            }
        };

        if (btnMin1000 != null) btnMin1000.setOnClickListener(syncBtnClickListener);
        if (btnMin250 != null) btnMin250.setOnClickListener(syncBtnClickListener);
        if (btnReset != null) btnReset.setOnClickListener(syncBtnClickListener);
        if (btnPlus250 != null) btnPlus250.setOnClickListener(syncBtnClickListener);
        if (btnPlus1000 != null) btnPlus1000.setOnClickListener(syncBtnClickListener);

        if (btnClose != null) {
            ThemeHelper.applyThemeToButton(btnClose, true);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        setActiveDialog(dialog);
        dialog.show();
    }

    private void showAudioSyncDialog() {
        final Dialog dialog = new DialogHelper.SafeTvDialog(this);
        dialog.setContentView(R.layout.dialog_audio_sync);
        DialogHelper.setupCustomDialog(dialog);

        final TextView tvOffset = dialog.findViewById(R.id.tv_audio_sync_offset_value);
        Button btnMin250 = dialog.findViewById(R.id.btn_audio_sync_minus_250);
        Button btnMin50 = dialog.findViewById(R.id.btn_audio_sync_minus_50);
        Button btnReset = dialog.findViewById(R.id.btn_audio_sync_reset);
        Button btnPlus50 = dialog.findViewById(R.id.btn_audio_sync_plus_50);
        Button btnPlus250 = dialog.findViewById(R.id.btn_audio_sync_plus_250);
        Button btnClose = dialog.findViewById(R.id.btn_audio_sync_close);

        final Runnable updateOffsetDisplay = new Runnable() {
            @Override
            public void run() {
                if (tvOffset != null) {
                    String sign = audioOffsetMs > 0 ? "+" : "";
                    tvOffset.setText(String.format(Locale.ROOT, "%s%d ms", sign, audioOffsetMs));

                    if (audioOffsetMs == 0) {
                        tvOffset.setTextColor(0xFFFFFFFF);
                    } else {
                        tvOffset.setTextColor(0xFF4CAF50);
                    }
                }
                // Every change goes straight to the processor and is saved under
                // "pref_audio_delay_ms" in "dorvato_prefs". apply() writes the value in the
                // background.
                audioDelayProcessor.setDelayMs(audioOffsetMs);
                SharedPreferences prefs = getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
                prefs.edit().putLong("pref_audio_delay_ms", audioOffsetMs).apply();
            }
        };
        // This first run also pushes and saves the current value before any button is pressed.
        updateOffsetDisplay.run();

        View.OnClickListener syncBtnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.btn_audio_sync_minus_250) {
                    // The audio delay stays within 0..2000 ms. For example, 100 - 250 gives 0 and
                    // 1900 + 250 gives 2000.
                    audioOffsetMs = Math.max(0, audioOffsetMs - 250);
                } else if (id == R.id.btn_audio_sync_minus_50) {
                    audioOffsetMs = Math.max(0, audioOffsetMs - 50);
                } else if (id == R.id.btn_audio_sync_reset) {
                    audioOffsetMs = 0;
                } else if (id == R.id.btn_audio_sync_plus_50) {
                    audioOffsetMs = Math.min(2000, audioOffsetMs + 50);
                } else if (id == R.id.btn_audio_sync_plus_250) {
                    audioOffsetMs = Math.min(2000, audioOffsetMs + 250);
                }
                updateOffsetDisplay.run();
            }
        };

        if (btnMin250 != null) btnMin250.setOnClickListener(syncBtnClickListener);
        if (btnMin50 != null) btnMin50.setOnClickListener(syncBtnClickListener);
        if (btnReset != null) btnReset.setOnClickListener(syncBtnClickListener);
        if (btnPlus50 != null) btnPlus50.setOnClickListener(syncBtnClickListener);
        if (btnPlus250 != null) btnPlus250.setOnClickListener(syncBtnClickListener);

        if (btnClose != null) {
            ThemeHelper.applyThemeToButton(btnClose, true);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        setActiveDialog(dialog);
        dialog.show();
    }

    private void showAspectRatioDialog() {
        String[] labels = {
                getString(R.string.aspect_fit_option),
                getString(R.string.aspect_16_9_option),
                getString(R.string.aspect_zoom_option),
                getString(R.string.aspect_stretch_option)
        };
        String[] codes = {"FIT", "16:9", "ZOOM", "STR"};

        List<DialogHelper.CardListItem> items = new ArrayList<>();
        // The bound of 4 must stay equal to the length of the labels, the codes and RESIZE_MODES.
        for (int i = 0; i < 4; i++) {
            items.add(new DialogHelper.CardListItem(codes[i], labels[i], i == currentResizeIndex));
        }

        setActiveDialog(DialogHelper.showCardListDialog(
                this,
                getString(R.string.dialog_aspect_ratio),
                getString(R.string.pref_aspect_ratio_desc),
                items,
                new DialogHelper.OnCardListItemClickListener() {
                    @Override
                    public void onItemClick(Dialog dialog, DialogHelper.CardListItem item, int index) {
                        // Out-of-range indexes change nothing, but the dialog is still dismissed
                        // below.
                        if (index >= 0 && index < RESIZE_MODES.length) {
                            currentResizeIndex = index;
                            int mode = RESIZE_MODES[index];
                            if (playerView != null) {
                                playerView.setResizeMode(mode);
                            }
                            String[] labels = getResizeLabels();
                            if (labels != null && index < labels.length) {
                                if (btnPlayerAspect != null) {
                                    attachTooltip(btnPlayerAspect, getString(R.string.aspect_screen_label, labels[currentResizeIndex]));
                                }
                                Toast.makeText(PlayerActivity.this, getString(R.string.aspect_screen_label, labels[index]), Toast.LENGTH_SHORT).show();
                            }
                        }
                        DialogHelper.safeDismiss(dialog);
                    }
                }
        ));
    }

    /**
     * The recents are read on a background thread and the dialog is built on the UI thread. The
     * activity may have finished in between, so it is checked again before any UI is touched.
     */
    private void showRecentChannelsDialog() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Channel> recents = DatabaseHelper.getInstance(PlayerActivity.this).getChannels("RECENT");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) return;
                        if (recents == null || recents.isEmpty()) {
                            Toast.makeText(PlayerActivity.this, R.string.player_no_recent_channels, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        List<DialogHelper.CardListItem> items = new ArrayList<>();
                        for (Channel c : recents) {
                            String num = "";
                            // The playing channel is labelled and preselected. Other channels show
                            // a number only when it is positive.
                            if (c.getId() == currentStreamId) {
                                num = "NU ACTIEF";
                            } else if (c.getNumber() > 0) {
                                num = "CH " + c.getNumber();
                            }
                            items.add(new DialogHelper.CardListItem(num, c.getNumber() + ". " + c.getName(), (c.getId() == currentStreamId), c));
                        }
                        
                        try {
                            Dialog d = DialogHelper.showCardListDialog(
                                    PlayerActivity.this,
                                    getString(R.string.player_recent_channels),
                                    getString(R.string.player_recent_channels_hint),
                                    items,
                                    new DialogHelper.OnCardListItemClickListener() {
                                        @Override
                                        public void onItemClick(Dialog dialog, DialogHelper.CardListItem item, int index) {
                                            // A failure to dismiss is ignored, so the chosen
                                            // channel still starts.
                                            try {
                                                dialog.dismiss();
                                            } catch (Exception ignored) {}
                                            // The items were built one per channel in the order of
                                            // recents, so the click index maps straight back to
                                            // the channel.
                                            if (index >= 0 && index < recents.size()) {
                                                Channel selected = recents.get(index);
                                                playStream(selected.getStreamUrl(), selected.getName(), selected.getNumber(), selected.getId());
                                            }
                                        }
                                    }
                            );
                            setActiveDialog(d);
                        } catch (Throwable e) {
                            Log.e("PlayerActivity", "Error in showRecentChannelsDialog", e);
                        }
                    }
                });
            }
        }).start();
    }

    private void showRecentChannelsStrip() {
        // The strip is never shown during VOD playback.
        if (isFinishing() || isDestroyed() || isVod) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Channel> recents = DatabaseHelper.getInstance(PlayerActivity.this).getChannels("RECENT");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The strip layout may not be bound; in that case nothing is shown.
                        if (isFinishing() || isDestroyed() || layoutRecentStrip == null) return;

                        if (recents == null || recents.isEmpty()) {
                            Toast.makeText(PlayerActivity.this, R.string.player_no_recent_channels, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // When the adapter is null the strip still becomes visible, but with its
                        // previous contents.
                        if (recentStripAdapter != null) {
                            recentStripAdapter.setChannels(recents, currentStreamId);
                        }

                        // Verberg OSD balk indien zichtbaar
                        if (osdContainer != null && osdContainer.getVisibility() == View.VISIBLE) {
                            hideOsd();
                        }

                        layoutRecentStrip.setVisibility(View.VISIBLE);

                        // Scroll naar de eerste zender die niet de huidige is en zet daar de focus
                        if (rvRecentStrip != null) {
                            // Focus skips the channel that is already playing. For example, if the
                            // list holds three channels and the first is the current one, index 1
                            // gets focus. A list of one always uses index 0, even when that
                            // channel is the current one.
                            final int currentIndex = (recents.size() > 1 && recents.get(0).getId() == currentStreamId) ? 1 : 0;
                            rvRecentStrip.scrollToPosition(currentIndex);
                            // The 60 ms delay lets the RecyclerView lay out after the scroll.
                            // findViewByPosition returns null for a position that is not laid out
                            // yet, and in that case the whole list takes focus instead.
                            rvRecentStrip.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (rvRecentStrip != null && rvRecentStrip.getLayoutManager() != null) {
                                        View v = rvRecentStrip.getLayoutManager().findViewByPosition(currentIndex);
                                        if (v != null) {
                                            v.requestFocus();
                                        } else {
                                            rvRecentStrip.requestFocus();
                                        }
                                    }
                                }
                            }, 60);
                        }

                        // Verberg de strip automatisch na 5 seconden
                        recentStripHandler.removeCallbacks(hideRecentStripRunnable);
                        // The pending hide is removed before a new one is posted. Each call
                        // therefore restarts the 5 second timer rather than queueing several
                        // hides.
                        recentStripHandler.postDelayed(hideRecentStripRunnable, 5000);
                    }
                });
            }
        }).start();
    }

    private void hideRecentChannelsStrip() {
        // The pending auto-hide is cancelled even when the strip is already hidden, so a manual
        // hide leaves no timer behind. Focus goes back to the player only if the strip was
        // actually visible.
        recentStripHandler.removeCallbacks(hideRecentStripRunnable);
        if (layoutRecentStrip != null && layoutRecentStrip.getVisibility() == View.VISIBLE) {
            layoutRecentStrip.setVisibility(View.GONE);
            // Geef focus terug aan de hoofdspeler
            if (playerView != null) {
                playerView.requestFocus();
            }
        }
    }

    private void toggleLiveRecording() {
        // Recording needs a live stream with a positive id.
        if (isVod || currentStreamId <= 0) {
            Toast.makeText(this, "Opnemen is alleen beschikbaar bij Live TV", Toast.LENGTH_SHORT).show();
            return;
        }

        final RecordingManager rm = RecordingManager.getInstance(this);
        if (rm.isRecording(currentStreamId)) {
            // Vraag bevestiging voordat de actieve opname wordt gestopt
            DialogHelper.showConfirmDialog(
                    this,
                    getString(R.string.action_stop_recording),
                    "Wilt u de actieve opname voor " + currentChannelName + " stoppen en opslaan?",
                    getString(R.string.action_stop_recording),
                    "Doorgaan met opnemen",
                    new DialogHelper.OnConfirmListener() {
                        @Override
                        public void onConfirm(Dialog dialog) {
                            dialog.dismiss();
                            rm.stopRecordingForStream(currentStreamId);
                            Toast.makeText(PlayerActivity.this, "Opname beëindigd en opgeslagen in Mijn Opnames", Toast.LENGTH_SHORT).show();
                            updateRecordingUi();
                        }
                    },
                    new DialogHelper.OnCancelListener() {
                        @Override
                        public void onCancel(Dialog dialog) {
                            dialog.dismiss();
                        }
                    }
            );
        } else {
            // Start directe opname; zonder huidig Channel wordt er een opgebouwd uit de state
            Channel channelToRecord = (currentPlayingChannel != null) ? currentPlayingChannel :
                new Channel(currentStreamId, currentChannelNum, currentChannelName != null ? currentChannelName : "Live", "", currentStreamUrl != null ? currentStreamUrl : "", "", false);
            
            rm.startLiveRecording(channelToRecord, currentEpgProgram);
            Toast.makeText(this, "Opname gestart voor " + currentChannelName, Toast.LENGTH_SHORT).show();
            updateRecordingUi();
        }
    }

    private void updateRecordingUi() {
        if (isFinishing() || isDestroyed()) return;
        RecordingManager rm = RecordingManager.getInstance(this);
        // This method can be called again at any time. The recording state is derived fresh on
        // each call, and all views are null-checked.
        boolean isRec = !isVod && currentStreamId > 0 && rm.isRecording(currentStreamId);

        // Update OSD indicator
        if (osdRecIndicator != null) {
            osdRecIndicator.setVisibility(isRec ? View.VISIBLE : View.GONE);
        }

        // Update OSD klok en dot-blinker
        if (isRec) {
            Recording active = rm.getActiveRecording(currentStreamId);
            if (active != null) {
                if (tvOsdRecTime != null) {
                    tvOsdRecTime.setText("● REC " + active.getFormattedDuration());
                }
            }
            if (dotRecIndicator != null) {
                // Knippert tijdens het opnemen
                dotRecIndicator.setVisibility((System.currentTimeMillis() / 700) % 2 == 0 ? View.VISIBLE : View.INVISIBLE);
            }
        }

        // Update knop kleur
        if (btnPlayerRecord != null && !isVod) {
            btnPlayerRecord.setVisibility(View.VISIBLE);
            btnPlayerRecord.setTag(R.id.tag_preserve_icon_color, Boolean.TRUE);
            if (isRec) {
                int color = 0xFFFF2233; // Heldere PVR rode kleur
                btnPlayerRecord.setColorFilter(color);
                // When recording, the colour is also stored as the button's plain tag. It is
                // cleared to null when not recording, so the tag follows the recording state.
                btnPlayerRecord.setTag(color);
                attachTooltip(btnPlayerRecord, getString(R.string.action_stop_recording));
            } else {
                btnPlayerRecord.setColorFilter(null);
                btnPlayerRecord.setTag(null);
                attachTooltip(btnPlayerRecord, "Opname starten (PVR)");
            }
        }
    }

    private void showRecordingsDialog() {
        if (isFinishing() || isDestroyed()) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Recording> list = DatabaseHelper.getInstance(PlayerActivity.this).getRecordings();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) return;
                        if (list == null || list.isEmpty()) {
                            Toast.makeText(PlayerActivity.this, "Nog geen opnames gevonden", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        List<DialogHelper.CardListItem> items = new ArrayList<>();
                        for (Recording r : list) {
                            // The uppercased status is only a fallback. Recording, scheduled and
                            // completed entries replace it. Locale.ROOT keeps the uppercasing
                            // independent of the device language.
                            String statusLabel = r.getStatus().toUpperCase(Locale.ROOT);
                            if (r.isRecording()) statusLabel = "● BEZIG";
                            else if (r.isScheduled()) statusLabel = "INGEPLAND";
                            else if (r.isCompleted()) statusLabel = r.getFormattedSize();

                            String title = r.getProgramTitle() + " (" + r.getChannelName() + ")";
                            items.add(new DialogHelper.CardListItem(statusLabel, title, r.isRecording(), r));
                        }

                        Dialog d = DialogHelper.showCardListDialog(
                                PlayerActivity.this,
                                "Mijn Opnames",
                                "Bekijk en speel opgenomen programma's af",
                                items,
                                new DialogHelper.OnCardListItemClickListener() {
                                    @Override
                                    public void onItemClick(Dialog dialog, DialogHelper.CardListItem item, int index) {
                                        try { dialog.dismiss(); } catch (Exception ignored) {}
                                        // The items follow the order of the list, so the index
                                        // selects the matching recording.
                                        if (index >= 0 && index < list.size()) {
                                            showRecordingActionDialog(list.get(index));
                                        }
                                    }
                                }
                        );
                        setActiveDialog(d);
                    }
                });
            }
        }).start();
    }

    private void showRecordingActionDialog(final Recording r) {
        if (r == null || isFinishing() || isDestroyed()) return;

        // Every action item is added together with its Runnable at the same position. The click
        // index is used directly to pick the Runnable, so adding one without the other would run
        // the wrong action.
        List<DialogHelper.CardListItem> actions = new ArrayList<>();
        final List<Runnable> actionRunnables = new ArrayList<>();

        File f = r.getFilePath() != null ? new File(r.getFilePath()) : null;
        // The play options need a file that exists and is not empty. A missing path or a
        // zero-length file leaves only stop, cancel or delete, depending on the recording's state.
        boolean hasFile = f != null && f.exists() && f.length() > 0;

        if (hasFile) {
            actions.add(new DialogHelper.CardListItem("PLAY", "Afspelen in DorvaTo (" + r.getFormattedSize() + ")"));
            actionRunnables.add(new Runnable() {
                @Override
                public void run() {
                    playStream(r.getFilePath(), r.getProgramTitle(), 0, 0);
                }
            });

            actions.add(new DialogHelper.CardListItem("EXT", getString(R.string.opt_play_external_vlc)));
            actionRunnables.add(new Runnable() {
                @Override
                public void run() {
                    openWithExternalPlayer(r.getFilePath(), r.getProgramTitle());
                }
            });
        }

        if (r.isRecording()) {
            actions.add(new DialogHelper.CardListItem("STOP", "Opname nu stoppen"));
            actionRunnables.add(new Runnable() {
                @Override
                public void run() {
                    RecordingManager.getInstance(PlayerActivity.this).stopRecording(r.getId());
                    Toast.makeText(PlayerActivity.this, "Opname beëindigd", Toast.LENGTH_SHORT).show();
                    updateRecordingUi();
                }
            });
        }

        if (r.isScheduled()) {
            actions.add(new DialogHelper.CardListItem("CANCEL", "Geplande opname annuleren"));
            actionRunnables.add(new Runnable() {
                @Override
                public void run() {
                    RecordingManager.getInstance(PlayerActivity.this).cancelScheduledRecording(r.getId());
                    Toast.makeText(PlayerActivity.this, "Geplande opname geannuleerd", Toast.LENGTH_SHORT).show();
                    updateRecordingUi();
                }
            });
        }

        actions.add(new DialogHelper.CardListItem("DEL", "Opname definitief verwijderen"));
        actionRunnables.add(new Runnable() {
            @Override
            public void run() {
                // This action only opens a confirmation. The recording is deleted only on confirm.
                DialogHelper.showConfirmDialog(
                        PlayerActivity.this,
                        "Opname verwijderen",
                        "Weet u zeker dat u deze opname wilt verwijderen?",
                        "Verwijderen",
                        "Annuleren",
                        new DialogHelper.OnConfirmListener() {
                            @Override
                            public void onConfirm(Dialog dialog) {
                                dialog.dismiss();
                                RecordingManager.getInstance(PlayerActivity.this).deleteRecording(r);
                                Toast.makeText(PlayerActivity.this, "Opname verwijderd", Toast.LENGTH_SHORT).show();
                                updateRecordingUi();
                            }
                        },
                        new DialogHelper.OnCancelListener() {
                            @Override
                            public void onCancel(Dialog dialog) {
                                dialog.dismiss();
                            }
                        }
                );
            }
        });

        Dialog d = DialogHelper.showCardListDialog(
                PlayerActivity.this,
                r.getProgramTitle(),
                r.getFormattedDate() + " • " + r.getChannelName(),
                actions,
                new DialogHelper.OnCardListItemClickListener() {
                    @Override
                    public void onItemClick(Dialog dialog, DialogHelper.CardListItem item, int index) {
                        // The menu is dismissed before the action runs, so a dialog opened by the
                        // action does not sit on top of it.
                        try { dialog.dismiss(); } catch (Exception ignored) {}
                        if (index >= 0 && index < actionRunnables.size()) {
                            actionRunnables.get(index).run();
                        }
                    }
                }
        );
        setActiveDialog(d);
    }

    private void showPlaybackSpeedDialog() {
        if (isFinishing()) return;
        final String[] labels = {"0.75x", "1.0x (Normaal)", "1.25x", "1.5x", "2.0x"};
        final float[] speeds = {0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
        // The default points to 1.0x when the stored speed matches no option. The 0.05 tolerance
        // absorbs float error; for example, 1.24 still selects 1.25x.
        int currentIndex = 1;
        for (int i = 0; i < speeds.length; i++) {
            if (Math.abs(speeds[i] - currentPlaybackSpeed) < 0.05f) {
                currentIndex = i;
                break;
            }
        }
        setActiveDialog(DialogHelper.showSingleChoiceCardDialog(
                this,
                getString(R.string.playback_speed),
                "Pas de afspeelsnelheid van de video aan",
                labels,
                currentIndex,
                new DialogHelper.OnSingleChoiceSelectedListener() {
                    @Override
                    public void onSelected(int selectedIndex, String selectedLabel) {
                        if (selectedIndex >= 0 && selectedIndex < speeds.length) {
                            currentPlaybackSpeed = speeds[selectedIndex];
                            if (player != null) {
                                // If setPlaybackSpeed throws, the same speed is applied through
                                // PlaybackParameters. Failures of both are swallowed, and the
                                // chosen speed stays in currentPlaybackSpeed.
                                try {
                                    player.setPlaybackSpeed(currentPlaybackSpeed);
                                } catch (Exception ignored) {
                                    try {
                                        player.setPlaybackParameters(new PlaybackParameters(currentPlaybackSpeed));
                                    } catch (Exception ignored2) {}
                                }
                            }
                            Toast.makeText(PlayerActivity.this, "Afspeelsnelheid: " + labels[selectedIndex], Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        ));
    }

    private void showAudioBoostDialog() {
        if (isFinishing()) return;
        final String[] labels = {
            getString(R.string.audio_boost_off),
            getString(R.string.audio_boost_low),
            getString(R.string.audio_boost_med),
            getString(R.string.audio_boost_high)
        };
        // The stored mode is clamped to 0..3 to match the four labels. For example, 7 selects 3
        // and -1 selects 0.
        int selected = Math.max(0, Math.min(3, currentAudioBoostMode));
        setActiveDialog(DialogHelper.showSingleChoiceCardDialog(
                this,
                getString(R.string.audio_boost),
                "Versterk spraak en dialogen voor helderder geluid",
                labels,
                selected,
                new DialogHelper.OnSingleChoiceSelectedListener() {
                    @Override
                    public void onSelected(int index, String label) {
                        // The selection is stored and persisted before applyAudioBoost, so the
                        // boost is applied with the new mode.
                        currentAudioBoostMode = index;
                        getSharedPreferences("dorvato_prefs", 0)
                                .edit()
                                .putInt("audio_boost_mode", currentAudioBoostMode)
                                .apply();
                        applyAudioBoost();
                        Toast.makeText(PlayerActivity.this, "Audio Boost: " + labels[index], Toast.LENGTH_SHORT).show();
                    }
                }
        ));
    }

    /**
     * Always passes the mode to the software processor first, so that boost still applies when the
     * hardware effect is missing or throws.
     */
    private void applyAudioBoost() {
        if (audioBoostProcessor != null) {
            audioBoostProcessor.setBoostMode(currentAudioBoostMode);
        }
        if (player == null) return;
        try {
            int sessionId = player.getAudioSessionId();
            // A session id of zero or less means no audio session has been assigned yet, so the
            // hardware effect is skipped.
            if (sessionId != 0 && sessionId > 0) {
                if (loudnessEnhancer == null) {
                    // Created only once and bound to the session id present on the first
                    // successful call. Later calls reuse this instance.
                    loudnessEnhancer = new android.media.audiofx.LoudnessEnhancer(sessionId);
                }
                // Mode 0 or any negative value turns the hardware effect off instead of setting a
                // gain of zero.
                if (currentAudioBoostMode <= 0) {
                    loudnessEnhancer.setEnabled(false);
                } else {
                    loudnessEnhancer.setEnabled(true);
                    int gain = 0;
                    // Target gain is in millibels: mode 1 is 300 mB (3 dB), mode 2 is 600 mB (6
                    // dB), and mode 3 or higher is 1000 mB (10 dB).
                    if (currentAudioBoostMode == 1) gain = 300;
                    else if (currentAudioBoostMode == 2) gain = 600;
                    else if (currentAudioBoostMode >= 3) gain = 1000;
                    loudnessEnhancer.setTargetGain(gain);
                }
            }
        } catch (Throwable t) {
            Log.w("PlayerActivity", "Hardware LoudnessEnhancer not supported (using AudioBoostProcessor): " + t.getMessage());
        }
    }

    /**
     * Returns for a non-positive stream id. Offsets outside -12..12, which have no entry in
     * values, are shown preselected at 0 hours.
     */
    private void showChannelEpgShiftDialog(int streamId) {
        if (isFinishing() || streamId <= 0) return;
        DatabaseHelper db = DatabaseHelper.getInstance(PlayerActivity.this);
        final int currentShift = db.getChannelEpgOffset(streamId);

        // labels and values must stay the same length and in the same order. The chosen index is
        // used in both arrays.
        final String[] labels = {
            "-12 uur", "-11 uur", "-10 uur", "-9 uur", "-8 uur", "-7 uur", "-6 uur", "-5 uur", "-4 uur", "-3 uur", "-2 uur", "-1 uur",
            "0 uur (Standaard)",
            "+1 uur", "+2 uur", "+3 uur", "+4 uur", "+5 uur", "+6 uur", "+7 uur", "+8 uur", "+9 uur", "+10 uur", "+11 uur", "+12 uur"
        };
        final int[] values = {
            -12, -11, -10, -9, -8, -7, -6, -5, -4, -3, -2, -1,
            0,
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12
        };

        // Index 12 is the entry 0 in values.
        int selectedIdx = 12; // 0 uur default
        for (int i = 0; i < values.length; i++) {
            if (values[i] == currentShift) {
                selectedIdx = i;
                break;
            }
        }

        android.app.Dialog dialog = DialogHelper.showSingleChoiceCardDialog(PlayerActivity.this,
            getString(eu.dorvato.app.R.string.epg_time_offset_title),
            getString(eu.dorvato.app.R.string.epg_time_offset_desc),
            labels,
            selectedIdx,
            new DialogHelper.OnSingleChoiceSelectedListener() {
                @Override
                public void onSelected(int which, String label) {
                    if (which >= 0 && which < values.length) {
                        final int newShift = values[which];
                        // The database write runs off the UI thread. The toast and the EPG reload
                        // are posted back to it, and only after the write has finished, so
                        // fetchEpg sees the new offset.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Re-reads the stored custom EPG id and passes it with the new
                                // offset, so the mapping is written with the existing custom id.
                                db.updateChannelEpgMapping(streamId, newShift,
                                    db.getChannelCustomEpgId(streamId));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(PlayerActivity.this,
                                            "EPG tijdscorrectie: " + labels[which],
                                            Toast.LENGTH_SHORT).show();
                                        // Reloads the guide for the same stream so the new offset
                                        // takes effect straight away.
                                        fetchEpg(streamId);
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });
        setActiveDialog(dialog);
    }


    /**
     * Stores resume and watched state only for VOD with a positive stream id. Keys are per stream
     * id, and are mirrored under the series id when seriesId is positive. The type is "series" if
     * seriesId is positive or seriesName is non-empty. Any exception is swallowed, so a failed
     * save never interrupts playback.
     */
    private void saveVodResumeProgress(long progressMs, long durationMs) {
        if (!isVod || currentStreamId <= 0) return;
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("dorvato_resume_prefs", android.content.Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor editor = prefs.edit();

            // A title counts as finished when 30 s or less remain. For example, with a duration of
            // 3,600,000 ms, any progress of 3,570,000 ms or more counts. A title shorter than 30 s
            // counts as finished at any position. A duration of zero or less never counts as
            // finished.
            if (durationMs > 0 && progressMs >= durationMs - 30000) { // completed if <= 30s left
                // When a title is finished, its resume keys are removed so it is no longer offered
                // for resuming. The watched_* keys below keep it marked as completed.
                editor.remove("pos_" + currentStreamId)
                      .remove("dur_" + currentStreamId)
                      .remove("time_" + currentStreamId)
                      .remove("type_" + currentStreamId);
                      
                if (seriesId > 0) {
                    editor.remove("pos_series_" + seriesId)
                          .remove("dur_series_" + seriesId)
                          .remove("time_series_" + seriesId);
                }

                // Mark the title as fully watched
                editor.putLong("watched_time_" + currentStreamId, System.currentTimeMillis())
                      .putLong("watched_pos_" + currentStreamId, progressMs)
                      .putLong("watched_dur_" + currentStreamId, durationMs)
                      .putBoolean("watched_completed_" + currentStreamId, true)
                      .putString("watched_type_" + currentStreamId, (seriesId > 0 || (seriesName != null && !seriesName.isEmpty())) ? "series" : "movie");

                if (seriesId > 0) {
                    editor.putLong("watched_time_series_" + seriesId, System.currentTimeMillis())
                          .putLong("watched_pos_series_" + seriesId, progressMs)
                          .putLong("watched_dur_series_" + seriesId, durationMs)
                          .putBoolean("watched_completed_series_" + seriesId, true);
                }
            } else if (progressMs > 5000) { // store if > 5s elapsed
                editor.putLong("pos_" + currentStreamId, progressMs)
                      .putLong("dur_" + currentStreamId, durationMs)
                      .putLong("time_" + currentStreamId, System.currentTimeMillis())
                      .putString("type_" + currentStreamId, (seriesId > 0 || (seriesName != null && !seriesName.isEmpty())) ? "series" : "movie");

                // Also update Kijklijst status
                editor.putLong("watched_time_" + currentStreamId, System.currentTimeMillis())
                      .putLong("watched_pos_" + currentStreamId, progressMs)
                      .putLong("watched_dur_" + currentStreamId, durationMs)
                      .putBoolean("watched_completed_" + currentStreamId, false)
                      .putString("watched_type_" + currentStreamId, (seriesId > 0 || (seriesName != null && !seriesName.isEmpty())) ? "series" : "movie");
                      
                if (seriesId > 0) {
                    editor.putLong("pos_series_" + seriesId, progressMs)
                          .putLong("dur_series_" + seriesId, durationMs)
                          .putLong("time_series_" + seriesId, System.currentTimeMillis())
                          .putInt("last_ep_id_" + seriesId, currentStreamId)
                          .putString("last_ep_title_" + seriesId, episodeTitle != null ? episodeTitle : "");

                    editor.putLong("watched_time_series_" + seriesId, System.currentTimeMillis())
                          .putLong("watched_pos_series_" + seriesId, progressMs)
                          .putLong("watched_dur_series_" + seriesId, durationMs)
                          .putBoolean("watched_completed_series_" + seriesId, false);
                }
            }
            // The write is asynchronous. It also runs when nothing was put or removed.
            editor.apply();
        } catch (Exception ignored) {}
    }

    /**
     * Reads size and style from preferences on every call, so the dialogs can simply call it again
     * after saving. Any style value other than "box" or "yellow_outline" gets the white outline
     * style.
     */
    private void applySubtitleStyling() {
        SharedPreferences prefs = getSharedPreferences("dorvato_prefs", android.content.Context.MODE_PRIVATE);
        int fontSize = prefs.getInt("sub_font_size", 24);
        String styleType = prefs.getString("sub_style_type", "outline"); // "outline" (normal), "box", "yellow_outline"

        if (playerView != null && playerView.getSubtitleView() != null) {
            androidx.media3.ui.SubtitleView subtitleView = playerView.getSubtitleView();
            // Size is in sp, so it scales with the system font size setting.
            subtitleView.setFixedTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, fontSize);

            if ("box".equalsIgnoreCase(styleType)) {
                // Box style (white text on dark translucent background)
                androidx.media3.ui.CaptionStyleCompat style = new androidx.media3.ui.CaptionStyleCompat(
                        android.graphics.Color.WHITE,
                        android.graphics.Color.argb(200, 0, 0, 0),
                        Color.TRANSPARENT,
                        androidx.media3.ui.CaptionStyleCompat.EDGE_TYPE_NONE,
                        Color.TRANSPARENT,
                        null
                );
                subtitleView.setStyle(style);
            } else if ("yellow_outline".equalsIgnoreCase(styleType)) {
                // TV Classic (yellow text with black outline)
                androidx.media3.ui.CaptionStyleCompat style = new androidx.media3.ui.CaptionStyleCompat(
                        Color.parseColor("#FFE500"), // Classic bright yellow
                        Color.TRANSPARENT,
                        Color.TRANSPARENT,
                        androidx.media3.ui.CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                        Color.BLACK, // outline/shadow color
                        null
                );
                subtitleView.setStyle(style);
            } else {
                // Clean Outline (default white text with black outline)
                androidx.media3.ui.CaptionStyleCompat style = new androidx.media3.ui.CaptionStyleCompat(
                        android.graphics.Color.WHITE,
                        Color.TRANSPARENT,
                        Color.TRANSPARENT,
                        androidx.media3.ui.CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                        android.graphics.Color.BLACK, // edge color
                        null
                );
                subtitleView.setStyle(style);
            }
        }

        // Apply the same size and style to the custom subtitle overlay
        if (tvCustomSubtitle != null) {
            tvCustomSubtitle.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, fontSize);
            if ("box".equalsIgnoreCase(styleType)) {
                tvCustomSubtitle.setTextColor(android.graphics.Color.WHITE);
                tvCustomSubtitle.setBackgroundColor(android.graphics.Color.argb(200, 0, 0, 0));
                // setPadding takes pixels, not sp or dp.
                tvCustomSubtitle.setPadding(16, 8, 16, 8);
            } else if ("yellow_outline".equalsIgnoreCase(styleType)) {
                tvCustomSubtitle.setTextColor(Color.parseColor("#FFE500"));
                tvCustomSubtitle.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                tvCustomSubtitle.setShadowLayer(4f, 0f, 0f, android.graphics.Color.BLACK);
                tvCustomSubtitle.setPadding(0, 0, 0, 0);
            } else {
                tvCustomSubtitle.setTextColor(android.graphics.Color.WHITE);
                tvCustomSubtitle.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                tvCustomSubtitle.setShadowLayer(4f, 0f, 0f, android.graphics.Color.BLACK);
                tvCustomSubtitle.setPadding(0, 0, 0, 0);
            }
        }
    }

    private void showSubtitleStyleDialog() {
        SharedPreferences prefs = getSharedPreferences("dorvato_prefs", android.content.Context.MODE_PRIVATE);

        java.util.List<DialogHelper.CardListItem> items = new java.util.ArrayList<>();

        int currentSize = prefs.getInt("sub_font_size", 24);
        String currentStyle = prefs.getString("sub_style_type", "outline");

        String sizeSubtitle = currentSize + " sp";
        // Only exact "outline" and "box" get their own label. Any other stored value is shown as
        // the yellow contrast style.
        String styleSubtitle = "outline".equals(currentStyle) ? "Rand (Outline)" : ("box".equals(currentStyle) ? "Vlak (Box)" : "Geel Contrast");

        DialogHelper.CardListItem sizeItem = new DialogHelper.CardListItem(sizeSubtitle, "Tekstgrootte aanpassen");
        // Clicks are routed by tag, not by position, so the order of these items can change
        // freely.
        sizeItem.tag = "SIZE";
        items.add(sizeItem);

        DialogHelper.CardListItem styleItem = new DialogHelper.CardListItem(styleSubtitle, "Uiterlijk & stijl aanpassen");
        styleItem.tag = "STYLE";
        items.add(styleItem);

        setActiveDialog(DialogHelper.showCardListDialog(this,
            "Ondertiteling Weergave",
            "Pas lettergrootte en stijl aan",
            items,
            new DialogHelper.OnCardListItemClickListener() {
                @Override
                public void onItemClick(android.app.Dialog dialog, DialogHelper.CardListItem item, int index) {
                    // Dismissed before the follow-up dialog opens, so the two dialogs are never
                    // shown at once.
                    dialog.dismiss();
                    if ("SIZE".equals(item.tag)) {
                        showSubtitleFontSizeDialog();
                    } else if ("STYLE".equals(item.tag)) {
                        showSubtitleAppearanceDialog();
                    }
                }
            }
        ));
    }

    private void showSubtitleFontSizeDialog() {
        SharedPreferences prefs = getSharedPreferences("dorvato_prefs", android.content.Context.MODE_PRIVATE);
        // options and names are parallel arrays indexed by the same selection.
        final int[] options = {18, 22, 26, 30, 34};
        final String[] names = {
            "Klein (18 sp)",
            "Normaal (22 sp)",
            "Groot (26 sp - Aanbevolen voor TV)",
            "Zeer groot (30 sp)",
            "Extra groot (34 sp)"
        };
        int currentSize = prefs.getInt("sub_font_size", 24);

        // Falls back to 26 sp when the stored size is not one of the options. This includes the
        // default of 24, which is not in the list.
        int selectedIndex = 2;
        for (int i = 0; i < options.length; i++) {
            if (options[i] == currentSize) {
                selectedIndex = i;
                break;
            }
        }

        DialogHelper.showSingleChoiceCardDialog(this, "Ondertiteling Tekstgrootte", "Kies de gewenste lettergrootte", names, selectedIndex, new DialogHelper.OnSingleChoiceSelectedListener() {
            @Override
            public void onSelected(int which, String label) {
                prefs.edit().putInt("sub_font_size", options[which]).apply();
                applySubtitleStyling();
                Toast.makeText(PlayerActivity.this, "Ondertiteling grootte: " + names[which], Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showSubtitleAppearanceDialog() {
        SharedPreferences prefs = getSharedPreferences("dorvato_prefs", android.content.Context.MODE_PRIVATE);
        // Stored values must match the strings that applySubtitleStyling compares against.
        final String[] values = {"outline", "box", "yellow_outline"};
        final String[] names = {
            "Wit met zwarte rand (Outline - Standaard)",
            "Wit met donker vlak (Box)",
            "Geel met zwarte rand (High Contrast)"
        };
        String currentStyle = prefs.getString("sub_style_type", "outline");

        // A style not in values, compared case-insensitively, is preselected as outline.
        int selectedIndex = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(currentStyle)) {
                selectedIndex = i;
                break;
            }
        }

        DialogHelper.showSingleChoiceCardDialog(this, "Ondertiteling Weergavestijl", "Kies het visuele contrast voor de ondertiteling", names, selectedIndex, new DialogHelper.OnSingleChoiceSelectedListener() {
            @Override
            public void onSelected(int which, String label) {
                prefs.edit().putString("sub_style_type", values[which]).apply();
                applySubtitleStyling();
                Toast.makeText(PlayerActivity.this, "Ondertiteling stijl: " + names[which], Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Menu entries and their actions are two parallel lists, and a click runs actions.get(index).
     * Every items.add must be followed by the matching actions.add, in the same order, and under
     * the same condition, or clicks will run the wrong action.
     */
    private void showPlayerMenu() {
        if (isFinishing()) {
            return;
        }
        if (isDestroyed()) {
            return;
        }
        try {
            List<DialogHelper.CardListItem> items = new ArrayList<>();
            final List<Runnable> actions = new ArrayList<>();

            // Quick visual & sound shortcuts panel integrated for prefs
            items.add(new DialogHelper.CardListItem("Opties", "Snelle TV Voorkeuren & Bediening", "Audio, ondertitels, beeldformaat, zenderbalk tijd & knoppengids", false, "QUICK_PREFS"));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    QuickTvPreferencesHelper.showQuickPreferences(PlayerActivity.this, null);
                }
            });

            // GIDS, RECENT, REC, EPG+ and GRP are offered only for live playback.
            if (!isVod) {
                items.add(new DialogHelper.CardListItem("GIDS", getString(eu.dorvato.app.R.string.action_view_epg)));
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        openTvGuide();
                    }
                });
                items.add(new DialogHelper.CardListItem("RECENT", "Recent bekeken zenders (snel zappen)"));
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        showRecentChannelsDialog();
                    }
                });
                // The label reflects the recording state at the moment the menu is built, and is
                // not refreshed while it stays open.
                String recLabel = eu.dorvato.app.data.recording.RecordingManager.getInstance(PlayerActivity.this).isRecording(currentStreamId) ? "Opname stoppen (PVR)" : "Opname starten (PVR)";
                items.add(new DialogHelper.CardListItem("REC", recLabel));
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        toggleLiveRecording();
                    }
                });

                // EPG Source Mapping (EPG+)
                items.add(new DialogHelper.CardListItem("EPG+", "EPG Bron Handmatig Koppelen"));
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        // Without a Channel object, the channel is looked up by stream id. A
                        // failed lookup is treated the same as having no channel.
                        Channel ch = currentPlayingChannel;
                        if (ch == null && currentStreamId > 0) {
                            try {
                                ch = DatabaseHelper.getInstance(PlayerActivity.this).getChannelById(currentStreamId);
                            } catch (Exception ignored) {}
                        }
                        if (ch != null) {
                            eu.dorvato.app.ui.guide.EpgDialogHelper.showChannelEpgDialog(PlayerActivity.this, ch, new Runnable() {
                                @Override
                                public void run() {
                                    // Uses currentStreamId at the time the mapping dialog
                                    // completes, not at the time the menu was opened.
                                    fetchEpg(currentStreamId);
                                }
                            });
                        } else {
                            Toast.makeText(PlayerActivity.this, "Geen zender actief voor EPG-koppeling", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Add active channel to a custom group
                items.add(new DialogHelper.CardListItem("GRP", getString(eu.dorvato.app.R.string.action_add_to_custom_group)));
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        Channel ch = currentPlayingChannel;
                        if (ch == null && currentStreamId > 0) {
                            try {
                                DatabaseHelper db = DatabaseHelper.getInstance(PlayerActivity.this);
                                ch = db.getChannelById(currentStreamId);
                            } catch (Exception ignored) {}
                        }
                        if (ch != null) {
                            showAddToCustomGroupDialog(ch);
                        } else {
                            Toast.makeText(PlayerActivity.this, "Geen zender actief", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            // PVR / Recorded Programs Library
            items.add(new DialogHelper.CardListItem("PVR", "Mijn Opnames (PVR)"));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    showRecordingsDialog();
                }
            });

            // Audio Synchronisatie / Vertraging (Audio Delay)
            items.add(new DialogHelper.CardListItem("AUDIO_SYNC", "Audio Synchronisatie / Vertraging (Lip-sync)", "Geluidsvertraging aanpassen voor externe soundbar of receiver (-500ms tot +500ms)", false, "AUDIO_SYNC"));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    showAudioSyncDialog();
                }
            });

            // Subtitle Sync / Timing (Delay)
            items.add(new DialogHelper.CardListItem("SYNC", "Ondertiteling timing / sync"));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    showSubtitleSyncDialog();
                }
            });

            // Subtitle Styling (Appearance & Font Size)
            items.add(new DialogHelper.CardListItem("SUB_STYLE", "Ondertiteling grootte & stijl"));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    showSubtitleStyleDialog();
                }
            });

            // OpenSubtitles Search
            items.add(new DialogHelper.CardListItem("SUB+", "Online ondertitels zoeken (OpenSubtitles)"));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    showOpenSubtitlesDialog();
                }
            });

            if (!isVod) {
                // Multi-Screen Multi-View (Gaan kijken op meerdere schermen)
                items.add(new DialogHelper.CardListItem("MULTI", "Multi-view (meerdere schermen)"));
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        openMultiView();
                    }
                });
            }

            // PiP Mode (Picture-in-Picture)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                items.add(new DialogHelper.CardListItem("PIP", "Picture-in-Picture (PiP)"));
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        enterPipMode();
                    }
                });
            }

            items.add(new DialogHelper.CardListItem("INFO", "Stream specificaties inspecteren"));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    showStreamTechnicalDetails();
                }
            });

            // Speed control is offered only for VOD and catch-up.
            if (isVod || isCatchupMode) {
                // Speed options
                items.add(new DialogHelper.CardListItem("SPEED", "Afspeelsnelheid"));
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        showPlaybackSpeedDialog();
                    }
                });
            }

            // Audio Boost (Dialogue enhance)
            items.add(new DialogHelper.CardListItem("BOOST", "Audio Boost (Dialoogversterking)"));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    showAudioBoostDialog();
                }
            });

            // EPG Channel Shift / Offset Time Sync
            if (!isVod && currentStreamId > 0) {
                items.add(new DialogHelper.CardListItem("EPG", "EPG Tijdscorrectie voor deze zender"));
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        showChannelEpgShiftDialog(currentStreamId);
                    }
                });
            }

            items.add(new DialogHelper.CardListItem("EXT", getString(eu.dorvato.app.R.string.open_external_player)));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    openWithExternalPlayer(currentStreamUrl, currentChannelName);
                }
            });

            setActiveDialog(DialogHelper.showCardListDialog(this,
                "Speler Menu",
                "Geavanceerde speleropties",
                items,
                new DialogHelper.OnCardListItemClickListener() {
                    @Override
                    public void onItemClick(android.app.Dialog dialog, DialogHelper.CardListItem item, int index) {
                        // A failed dismiss is ignored so the chosen action still runs.
                        try { dialog.dismiss(); } catch (Exception ignored) { }
                        // Guards against an index outside actions.
                        if (index >= 0 && index < actions.size()) {
                            actions.get(index).run();
                        }
                    }
                }
            ));
        } catch (Throwable t) {
            android.util.Log.e("PlayerActivity", "Error showing player menu", t);
        }
    }


    private void openWithExternalPlayer(String url, String title) {
        if (url == null || url.isEmpty()) return;

        // The position is read before pausing so the external player can start at the same point.
        // The fallback callback resumes local playback.
        long positionMs = (player != null) ? player.getCurrentPosition() : 0L;
        // A failing pause is ignored so the external launch still happens.
        try { if (player != null) player.pause(); } catch (Exception ignored) {}
        ExternalPlayerHelper.launchExternalWithFallback(this, url, title, positionMs, () -> { if (player != null) player.play(); });
    }


    private void showAddToCustomGroupDialog(Channel channel) {
        if (channel == null || isFinishing()) return;
        // Database reads run off the main thread. The dialog is built back on the UI thread.
        new Thread(() -> {
            DatabaseHelper db = DatabaseHelper.getInstance(this);
            List<CustomGroup> groups = db.getCustomGroups();
            List<String> channelGroupIds = db.getGroupIdsForChannel(channel.getId());
            
            runOnUiThread(() -> {
                // The activity may have closed while the query ran, so no dialog is shown then.
                if (isFinishing() || isDestroyed()) return;
                
                List<DialogHelper.CardListItem> items = new ArrayList<>();
                items.add(new DialogHelper.CardListItem("+", "Nieuwe aangepaste groep maken...", false, "new"));
                
                for (CustomGroup g : groups) {
                    // Membership is a snapshot taken when the dialog opened. The click handler
                    // decides add or remove from this same snapshot.
                    boolean inGroup = channelGroupIds.contains(g.getId());
                    items.add(new DialogHelper.CardListItem(inGroup ? "AAN" : "GRP", g.getName() + (inGroup ? " (Toegevoegd)" : ""), inGroup, g));
                }
                
                DialogHelper.showCardListDialog(this, "Aangepaste Groepen", channel.getName(), items, new DialogHelper.OnCardListItemClickListener() {
                    @Override
                    public void onItemClick(Dialog dialog, DialogHelper.CardListItem item, int index) {
                        DialogHelper.markDialogDismissed();
                        try { dialog.dismiss(); } catch (Exception ignored) {}
                        
                        if ("new".equals(item.tag)) {
                            showCreateCustomGroupDialog(channel);
                        } else if (item.tag instanceof CustomGroup) {
                            CustomGroup group = (CustomGroup) item.tag;
                            boolean inGroup = channelGroupIds.contains(group.getId());
                            new Thread(() -> {
                                DatabaseHelper db2 = DatabaseHelper.getInstance(PlayerActivity.this);
                                if (inGroup) {
                                    db2.removeChannelFromGroup(group.getId(), channel.getId());
                                } else {
                                    db2.addChannelToGroup(group.getId(), channel.getId());
                                }
                                // The category cache is invalidated after any membership change so
                                // lists built from it reload.
                                CategoryCache.invalidate(PlayerActivity.this);
                                runOnUiThread(() -> {
                                    Toast.makeText(PlayerActivity.this, inGroup ? "Verwijderd uit " + group.getName() : "Toegevoegd aan " + group.getName(), Toast.LENGTH_SHORT).show();
                                });
                            }).start();
                        }
                    }
                });
            });
        }).start();
    }

    private void showCreateCustomGroupDialog(Channel channel) {
        DialogHelper.showInputCard(this, "Nieuwe Groep", "Geef een naam voor de nieuwe zendergroep:", "", "Bijv. Sport, Documentaires...", new DialogHelper.OnInputSubmittedListener() {
            @Override
            public void onSubmitted(String inputValue) {
                // Blank or whitespace-only names are dropped. The stored name is trimmed.
                if (inputValue == null || inputValue.trim().isEmpty()) return;
                final String groupName = inputValue.trim();
                new Thread(() -> {
                    DatabaseHelper db = DatabaseHelper.getInstance(PlayerActivity.this);
                    String gid = db.createCustomGroup(groupName);
                    // The channel is linked only when group creation returned a non-empty id.
                    if (gid != null && !gid.isEmpty() && channel != null) {
                        db.addChannelToGroup(gid, channel.getId());
                    }
                    CategoryCache.invalidate(PlayerActivity.this);
                    runOnUiThread(() -> Toast.makeText(PlayerActivity.this, "Groep '" + groupName + "' aangemaakt", Toast.LENGTH_SHORT).show());
                }).start();
            }
        });
    }

    private void showMoreOptionsMenu() {
        showPlayerMenu();
    }

    private void setupActionButtons() {
        if (btnPlayerGuide != null) {
            attachTooltip(btnPlayerGuide, "Tv-gids");
            btnPlayerGuide.setOnClickListener(v -> openTvGuide());
        }
        if (btnPlayerChannels != null) {
            attachTooltip(btnPlayerChannels, "Kanalenlijst");
            btnPlayerChannels.setOnClickListener(v -> toggleQuickDrawer());
        }
        if (btnPlayerAudio != null) {
            attachTooltip(btnPlayerAudio, "Audio (Lang indrukken voor Lip-sync)");
            btnPlayerAudio.setOnClickListener(v -> showAudioSelectionDialog());
            btnPlayerAudio.setOnLongClickListener(v -> {
                showAudioSyncDialog();
                return true;
            });
        }
        if (btnPlayerSubtitles != null) {
            attachTooltip(btnPlayerSubtitles, "Ondertiteling");
            btnPlayerSubtitles.setOnClickListener(v -> showSubtitleSelectionDialog());
        }
        if (btnPlayerAspect != null) {
            // The label comes from currentResizeIndex at setup time. This call does not refresh it
            // later.
            attachTooltip(btnPlayerAspect, getString(R.string.aspect_screen_label, getResizeLabels()[currentResizeIndex]));
            btnPlayerAspect.setOnClickListener(v -> showAspectRatioDialog());
        }
        if (btnPlayerFav != null) {
            attachTooltip(btnPlayerFav, "Favoriet in-/uitschakelen");
            btnPlayerFav.setOnClickListener(v -> {
                // Stream ids of 0 or below are not toggled.
                if (currentStreamId > 0) {
                    DatabaseHelper db = DatabaseHelper.getInstance(this);
                    db.toggleFavorite(currentStreamId);
                    // The state is read back after toggling, so the icon and text follow the
                    // stored value rather than a guess.
                    boolean isFav = db.isFavorite(currentStreamId);
                    btnPlayerFav.setImageResource(isFav ? R.drawable.ic_star_fav_filled : R.drawable.ic_star_fav);
                    attachTooltip(btnPlayerFav, isFav ? "Verwijderen uit favorieten" : "Toevoegen aan favorieten");
                    // The tooltip that is already on screen is updated too, so it does not keep
                    // the old action.
                    if (osdButtonTooltip != null) {
                        osdButtonTooltip.setText(isFav ? "Verwijderen uit favorieten" : "Toevoegen aan favorieten");
                    }
                    Toast.makeText(this, isFav ? "Toegevoegd aan Favorieten" : "Verwijderd uit Favorieten", Toast.LENGTH_SHORT).show();
                }
            });
        }
        if (btnPlayerRecord != null) {

            // This tag marks the record icon to keep its own colour.
            btnPlayerRecord.setTag(R.id.tag_preserve_icon_color, Boolean.TRUE);
            attachTooltip(btnPlayerRecord, "Opname starten / stoppen (PVR)");
            btnPlayerRecord.setOnClickListener(v -> toggleLiveRecording());
        }
        if (btnPlayerSleep != null) {
            attachTooltip(btnPlayerSleep, getString(R.string.osd_sleep_tooltip));
            btnPlayerSleep.setOnClickListener(v -> showSleepTimerDialog());
        }
        if (btnPlayerMore != null) {
            attachTooltip(btnPlayerMore, "Meer opties (Multi-view, PiP, Info, Sync)");
            btnPlayerMore.setOnClickListener(v -> showMoreOptionsMenu());
        }
        if (btnPlayerPrevious != null) {
            attachTooltip(btnPlayerPrevious, "Vorige zender");
            btnPlayerPrevious.setOnClickListener(v -> switchChannel(-1));
        }
        if (btnPlayerNext != null) {
            attachTooltip(btnPlayerNext, "Volgende zender");
            btnPlayerNext.setOnClickListener(v -> switchChannel(1));
        }
        if (btnPlayerPlayPause != null) {
            attachTooltip(btnPlayerPlayPause, "Pauzeren / Hervatten");
            btnPlayerPlayPause.setOnClickListener(v -> togglePlayPause());
        }
        if (btnPlayerLive != null) {
            attachTooltip(btnPlayerLive, "Naar Live");
            btnPlayerLive.setOnClickListener(v -> returnToLive());
        }
        if (btnVodRewind10 != null) {
            attachTooltip(btnVodRewind10, "10 seconden terug");
            btnVodRewind10.setOnClickListener(v -> {
                // VOD seeks relative to the item. Active timeshift seeks back but not below 0.
                // Plain live starts a timeshift 10 s back.
                if (isVod) seekRelativeVod(-10000);
                else if (isTimeshiftActive && player != null) player.seekTo(Math.max(0, player.getCurrentPosition() - 10000));
                else seekLiveTimeshift(-10000);
            });
        }
        if (btnVodPlayPause != null) {
            attachTooltip(btnVodPlayPause, "Afspelen / Pauzeren");
            btnVodPlayPause.setOnClickListener(v -> togglePlayPause());
        }
        if (btnVodForward10 != null) {
            attachTooltip(btnVodForward10, "10 seconden vooruit");
            btnVodForward10.setOnClickListener(v -> {
                // On plain live there is nothing ahead, so only a notice is shown.
                if (isVod) seekRelativeVod(10000);
                else if (isTimeshiftActive && player != null) player.seekTo(player.getCurrentPosition() + 10000);
                else Toast.makeText(this, "U kijkt al live", Toast.LENGTH_SHORT).show();
            });
        }
        if (btnVodRestart != null) {
            attachTooltip(btnVodRestart, "Vanaf begin afspelen");
            btnVodRestart.setOnClickListener(v -> {
                if (player != null) {
                    player.seekTo(0);
                    player.play();
                    Toast.makeText(this, "Vanaf begin gestart", Toast.LENGTH_SHORT).show();
                }
            });
        }
        if (btnVodNextEpisode != null) {
            attachTooltip(btnVodNextEpisode, getString(R.string.action_next_episode));
            btnVodNextEpisode.setOnClickListener(v -> playNextEpisode());
        }
        if (vodSeekBar != null) {
            attachTooltip(vodSeekBar, "Spoelen (D-pad links / rechts)");

            // ── Mouse-klik / touch scrub ──────────────────────────────────────
            vodSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress set from code, such as the D-pad handler, is ignored here so it
                    // does not redraw the preview twice.
                    if (!fromUser || player == null) return;
                    long dur = player.getDuration();
                    if (dur <= 0) return;
                    // Progress is read as thousandths of the duration. For example, a 3 600 000 ms
                    // item at progress 250 previews 900 000 ms. Multiplying before dividing keeps
                    // sub-second precision.
                    long previewMs = dur * progress / 1000L;
                    if (tvVodPosition != null) tvVodPosition.setText(formatDuration(previewMs));
                    if (osdVodScrubBadge != null) {
                        osdVodScrubBadge.setText(formatDuration(previewMs));
                        osdVodScrubBadge.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Auto-hide is cancelled while the finger or mouse is down and posted again in
                    // onStopTrackingTouch.
                    isScrubbing = true;
                    osdHandler.removeCallbacks(hideOsdRunnable);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (player != null) {
                        long dur = player.getDuration();
                        if (dur > 0) {
                            // Same thousandths mapping as the preview, so the seek lands where the
                            // label pointed.
                            long targetMs = dur * seekBar.getProgress() / 1000L;
                            player.seekTo(targetMs);
                        }
                    }
                    isScrubbing = false;
                    if (osdVodScrubBadge != null) osdVodScrubBadge.setVisibility(View.GONE);
                    osdHandler.postDelayed(hideOsdRunnable, osdTimeoutMs);
                }
            });

            // ── D-pad links / rechts: accumuleer stappen, seek na 600 ms ───────
            vodSeekBar.setOnKeyListener((v, keyCode, event) -> {
                // Key-up and all other keys return false so normal focus navigation still handles
                // them.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
                if (player == null) return false;
                long dur = player.getDuration();
                // Without a positive duration there is no range to map, so the key is not
                // consumed.
                if (dur <= 0) return false;

                // Initialiseer scrub-sessie vanuit huidige positie
                if (!isScrubbing) {
                    isScrubbing   = true;
                    scrubTargetMs = player.getCurrentPosition();
                    scrubAccumMs  = 0L;
                }

                // Stapgrootte groeit als toets ingehouden wordt (versnelling)
                int  repeat   = event.getRepeatCount();
                long stepMs;
                // The repeat count rises while the key is held, so a long hold jumps further.
                // Repeats 0–4 step 10 s, 5–10 step 30 s, 11–20 step 60 s, and more than 20 step
                // 120 s.
                if      (repeat > 20) stepMs = 120_000L;  // > 20 herhalingen → 2 min
                else if (repeat > 10) stepMs = 60_000L;   // > 10 herhalingen → 1 min
                else if (repeat > 4)  stepMs = 30_000L;   // >  4 herhalingen → 30 s
                else                  stepMs = 10_000L;   // standaard → 10 s
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) stepMs = -stepMs;

                // scrubAccumMs is the unclamped sum of steps, so the badge offset can exceed the
                // real distance moved once the target hits 0 or the end.
                scrubAccumMs  += stepMs;
                // Clamp so a run of steps can never go before the start or past the end; for
                // example 5 000 ms minus a 10 000 ms step gives 0, not -5 000.
                scrubTargetMs  = Math.max(0, Math.min(dur, scrubTargetMs + stepMs));

                // Voortgangsbalk direct bijwerken als visuele feedback
                vodSeekBar.setProgress((int)(scrubTargetMs * 1000L / dur));
                if (tvVodPosition != null) tvVodPosition.setText(formatDuration(scrubTargetMs));

                // Badge toont doelpositie + accumulatief offset
                if (osdVodScrubBadge != null) {
                    // Integer division truncates toward zero, so -25 500 ms shows as "-25s". Only
                    // the plus sign is added because negative values already carry their minus.
                    String offsetLabel = (scrubAccumMs >= 0 ? "+" : "") + (scrubAccumMs / 1000) + "s";
                    osdVodScrubBadge.setText(formatDuration(scrubTargetMs) + " (" + offsetLabel + ")");
                    osdVodScrubBadge.setVisibility(View.VISIBLE);
                }

                // OSD scherm openhouden, seek-debounce resetten
                osdHandler.removeCallbacks(hideOsdRunnable);
                // Each press cancels the pending commit and posts it again, so the seek runs once,
                // 600 ms after the last press, rather than once per press.
                scrubDebounceHandler.removeCallbacks(commitScrubRunnable);
                scrubDebounceHandler.postDelayed(commitScrubRunnable, 600L);

                return true;
            });
        }

        // VOD: verberg TV-specifieke knoppen die niet van toepassing zijn
        if (isVod) {
            if (btnPlayerGuide    != null) btnPlayerGuide.setVisibility(View.GONE);
            if (btnPlayerChannels != null) btnPlayerChannels.setVisibility(View.GONE);
            if (btnPlayerFav      != null) btnPlayerFav.setVisibility(View.GONE);
            if (drawerQuickChannels != null) drawerQuickChannels.setVisibility(View.GONE);
        }
    }

    private void openMultiView() {
        if (player != null) {
            // The local stream is stopped and cleared before the multi-view screen opens, so this
            // player holds no media while it runs.
            player.pause();
            player.stop();
            player.clearMediaItems();
        }
        Intent intent = new Intent(this, MultiViewActivity.class);
        // MultiViewActivity receives the current stream and category under these keys.
        intent.putExtra("stream_id",   currentStreamId);
        intent.putExtra("category_id", categoryId);
        startActivity(intent);
    }

    /**
     * Non-positive input yields "00:00" and sub-second remainders are dropped; 3,725,000 ms gives
     * "01:02:05" and 125,000 ms gives "02:05". Hours appear only when at least one full hour is
     * present.
     */
    private String formatDuration(long ms) {
        if (ms <= 0) return "00:00";
        long totalSeconds = ms / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
    }

    private void checkResumePosition() {
        // Resume is offered only for VOD with a positive stream ID, because the saved position is
        // keyed as "pos_" plus that ID.
        if (!isVod || currentStreamId <= 0) return;
        SharedPreferences prefs = getSharedPreferences("dorvato_resume_prefs", MODE_PRIVATE);
        final long savedPos = prefs.getLong("pos_" + currentStreamId, 0);
        // Positions of 10 seconds or less are not worth a prompt, so playback simply continues
        // from where it is.
        if (savedPos > 10000L) {
            setActiveDialog(DialogHelper.showConfirmationCard(this, "Hervatten?",
                    "U was gebleven bij " + formatDuration(savedPos) + ". Wilt u verder kijken of opnieuw beginnen?",
                    getString(eu.dorvato.app.R.string.action_continue_watching), new Runnable() {
                        @Override
                        public void run() {
                            if (player != null) {
                                player.seekTo(savedPos);
                            }
                        }
                    }, "Opnieuw beginnen", new Runnable() {
                        @Override
                        public void run() {
                            if (player != null) {
                                player.seekTo(0L);
                            }
                        }
                    }));
        }
    }

    /**
     * VOD seeks go through the debounced scrub path; live and timeshift seek the player
     * immediately and flash a short HUD.
     */
    private void seekRelative(long deltaMs) {
        if (isVod) {
            seekRelativeVod(deltaMs);
            return;
        }
        if (player == null) return;
        long curPos = player.getCurrentPosition();
        long dur = player.getDuration();
        long newPos = Math.max(0, curPos + deltaMs);
        // Duration is negative while unknown, which is typical for live, so only the lower bound
        // is clamped then.
        if (dur > 0) newPos = Math.min(newPos, dur);
        
        player.seekTo(newPos);
        if (tvChannelNumberInput != null) {
            String sign = deltaMs > 0 ? "+" : "";
            // Negative deltas need no sign prefix because the number already carries the minus.
            // Integer division truncates, so -10000 ms shows as "-10s".
            tvChannelNumberInput.setText("[ " + sign + (deltaMs / 1000) + "s • " + formatDuration(newPos) + " ]");
            tvChannelNumberInput.setVisibility(View.VISIBLE);
            osdHandler.removeCallbacks(hideSeekHudRunnable);
            osdHandler.postDelayed(hideSeekHudRunnable, 1800L);
        }
        showOsd();
    }

    /**
     * Repeated presses add up in scrubTargetMs rather than seeking the player each time, so rapid
     * presses are not limited by the player catching up.
     */
    private void seekRelativeVod(long deltaMs) {
        if (player == null) return;
        long dur = player.getDuration();
        // Without a known positive duration there is nothing to clamp against and the seek bar
        // ratio would divide by zero.
        if (dur <= 0) return;

        // A scrub session starts from the real playback position. Later presses build on the
        // pending target, not on the player, which has not moved yet.
        if (!isScrubbing) {
            isScrubbing = true;
            scrubTargetMs = player.getCurrentPosition();
            scrubAccumMs = 0L;
        }

        scrubAccumMs += deltaMs;
        // The target is kept within [0, dur]. scrubAccumMs is not clamped, so the badge can show
        // more seconds than were actually moved.
        scrubTargetMs = Math.max(0, Math.min(dur, scrubTargetMs + deltaMs));

        if (vodSeekBar != null) {
            // Progress is per-mille of the duration; 30 min into 120 min gives 250. Multiplying
            // before dividing keeps precision.
            vodSeekBar.setProgress((int) (scrubTargetMs * 1000 / dur));
        }
        if (tvVodPosition != null) {
            tvVodPosition.setText(formatDuration(scrubTargetMs));
        }
        if (osdVodScrubBadge != null) {
            String sign = scrubAccumMs >= 0 ? "+" : "";
            long totalSecs = scrubAccumMs / 1000;
            osdVodScrubBadge.setText(formatDuration(scrubTargetMs) + " (" + sign + totalSecs + "s)");
            osdVodScrubBadge.setVisibility(View.VISIBLE);
        }
        showOsd();
        // The pending auto-hide is cancelled so the OSD stays up while the user is still
        // scrubbing.
        osdHandler.removeCallbacks(hideOsdRunnable);
        // Commit the accumulated seek once the user stops scrubbing
        scrubDebounceHandler.removeCallbacks(commitScrubRunnable);
        scrubDebounceHandler.postDelayed(commitScrubRunnable, 600L);
    }

    /**
     * Three behaviours apply: VOD is a plain toggle, archive channels can resume as timeshift, and
     * other live channels are a plain toggle.
     */
    private void togglePlayPause() {
        if (player == null) return;
        if (isVod) {
            if (player.isPlaying()) {
                player.pause();
                if (btnPlayerPlayPause != null) btnPlayerPlayPause.setImageResource(eu.dorvato.app.R.drawable.ic_play_arrow);
                if (btnVodPlayPause != null) btnVodPlayPause.setImageResource(eu.dorvato.app.R.drawable.ic_play_arrow);
                attachTooltip(btnPlayerPlayPause, "Afspelen");
                Toast.makeText(this, "Gepauzeerd", Toast.LENGTH_SHORT).show();
                showOsd();
            } else {
                player.play();
                if (btnPlayerPlayPause != null) btnPlayerPlayPause.setImageResource(eu.dorvato.app.R.drawable.ic_pause);
                if (btnVodPlayPause != null) btnVodPlayPause.setImageResource(eu.dorvato.app.R.drawable.ic_pause);
                attachTooltip(btnPlayerPlayPause, "Pauzeren");
                Toast.makeText(this, "Afspelen", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        Channel ch = currentPlayingChannel;
        // The channel is loaded from the database on demand and cached, so later toggles skip the
        // lookup.
        if (ch == null && currentStreamId > 0) {
            DatabaseHelper db = DatabaseHelper.getInstance(this);
            ch = db.getChannelById(currentStreamId);
            currentPlayingChannel = ch;
        }
        boolean hasArchive = (ch != null && ch.hasArchive());

        if (hasArchive) {
            // Channels with archive support pausing live with timeshift resume
            if (player.isPlaying()) {
                // The wall-clock pause moment is used on resume both to measure the pause length
                // and as the timeshift start time.
                pauseWallClockMs = System.currentTimeMillis();
                isTimeshiftPaused = true;
                player.pause();
                
                if (btnPlayerPlayPause != null) {
                    btnPlayerPlayPause.setImageResource(eu.dorvato.app.R.drawable.ic_play_arrow);
                    attachTooltip(btnPlayerPlayPause, "Hervatten");
                }
                if (osdTimeshiftBadge != null) {
                    osdTimeshiftBadge.setText("Gepauzeerd");
                    osdTimeshiftBadge.setVisibility(View.VISIBLE);
                }
                if (btnPlayerLive != null) {
                    btnPlayerLive.setVisibility(View.VISIBLE);
                }
                Toast.makeText(this, "Live uitzending gepauzeerd", Toast.LENGTH_SHORT).show();
                showOsd();
            } else {
                // Resume: after a long pause switch to a timeshift stream from the pause moment
                long pauseDuration = System.currentTimeMillis() - pauseWallClockMs;
                // Pauses longer than 45 s resume from the pause moment through a 60-minute
                // timeshift window. Shorter pauses, or an already active timeshift, just resume
                // the buffered player. currentPlayingChannel is non-null here because hasArchive
                // required it.
                if (pauseDuration > 45000L && !isTimeshiftActive) {
                    String timeshiftUrl = XtreamClient.buildTimeshiftUrl(
                            currentPlayingChannel.getStreamUrl(),
                            currentPlayingChannel.getId(),
                            pauseWallClockMs,
                            60
                    );
                    // A null URL, or one equal to the live URL, means no timeshift could be built,
                    // so playback falls back to a plain resume.
                    if (timeshiftUrl != null && !timeshiftUrl.equals(currentPlayingChannel.getStreamUrl())) {
                        isTimeshiftActive = true;
                        if (osdTimeshiftBadge != null) {
                            osdTimeshiftBadge.setText("Timeshift");
                            osdTimeshiftBadge.setVisibility(View.VISIBLE);
                        }
                        if (btnPlayerLive != null) {
                            btnPlayerLive.setVisibility(View.VISIBLE);
                        }
                        playTimeshiftStream(
                                timeshiftUrl,
                                currentPlayingChannel.getName(),
                                currentPlayingChannel.getNumber(),
                                currentPlayingChannel.getId()
                        );
                        Toast.makeText(PlayerActivity.this, "Timeshift hervat vanaf pauzemoment", Toast.LENGTH_SHORT).show();
                    } else {
                        player.play();
                        Toast.makeText(this, getString(eu.dorvato.app.R.string.msg_playback_resumed), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    player.play();
                    Toast.makeText(this, getString(eu.dorvato.app.R.string.msg_playback_resumed), Toast.LENGTH_SHORT).show();
                }
                // This flag is cleared on every resume path, including the timeshift switch.
                isTimeshiftPaused = false;
                if (btnPlayerPlayPause != null) {
                    btnPlayerPlayPause.setImageResource(eu.dorvato.app.R.drawable.ic_pause);
                    attachTooltip(btnPlayerPlayPause, "Pauzeren");
                }
                // The badge stays only while a timeshift stream is playing. Otherwise the
                // "Gepauzeerd" text from the pause would linger.
                if (!isTimeshiftActive && osdTimeshiftBadge != null) {
                    osdTimeshiftBadge.setVisibility(View.GONE);
                }
            }
        } else {
            // Plain pause / resume for live channels without archive
            if (player.isPlaying()) {
                // This path sets the same paused flag but not pauseWallClockMs.
                isTimeshiftPaused = true;
                player.pause();
                if (btnPlayerPlayPause != null) {
                    btnPlayerPlayPause.setImageResource(eu.dorvato.app.R.drawable.ic_play_arrow);
                }
                attachTooltip(btnPlayerPlayPause, "Hervatten");
                Toast.makeText(this, "Gepauzeerd", Toast.LENGTH_SHORT).show();
            } else {
                isTimeshiftPaused = false;
                player.play();
                if (btnPlayerPlayPause != null) {
                    btnPlayerPlayPause.setImageResource(eu.dorvato.app.R.drawable.ic_pause);
                }
                attachTooltip(btnPlayerPlayPause, "Pauzeren");
                Toast.makeText(this, "Afspelen", Toast.LENGTH_SHORT).show();
            }
            showOsd();
        }
    }

    /**
     * Restarts the current programme through the archive. Nothing happens for VOD or when no
     * channel is playing.
     */
    private void restartCurrentProgram() {
        if (isVod) return;
        final Channel ch = currentPlayingChannel;
        if (ch == null) return;
        
        if (!ch.hasArchive()) {
            Toast.makeText(this, getString(eu.dorvato.app.R.string.msg_catchup_not_available), Toast.LENGTH_SHORT).show();
            return;
        }

        long startMs;
        // The start time is chosen in this order: catch-up start, then the current EPG programme
        // start, then 30 minutes ago.
        if (isCatchupMode && catchupStartMs > 0) {
            startMs = catchupStartMs;
        } else if (currentEpgProgram != null && currentEpgProgram.getStartTimestampMs() > 0) {
            startMs = currentEpgProgram.getStartTimestampMs();
        } else {
            startMs = System.currentTimeMillis() - 1800000L;
        }

        long currentTimeMs = System.currentTimeMillis();
        // The window covers the time elapsed since the start plus 30 minutes, with a minimum of
        // 30. A programme that began 45 min ago gives 75; a start in the future gives 30.
        int durationMinutes = (int) Math.max(30L, ((currentTimeMs - startMs) / 60000L) + 30L);

        String timeshiftUrl = XtreamClient.buildTimeshiftUrl(
                ch.getStreamUrl(),
                ch.getId(),
                startMs,
                durationMinutes
        );

        if (timeshiftUrl != null) {
            isTimeshiftActive = true;
            isTimeshiftPaused = false;
            if (btnPlayerPlayPause != null) {
                btnPlayerPlayPause.setImageResource(eu.dorvato.app.R.drawable.ic_pause);
                attachTooltip(btnPlayerPlayPause, "Pauzeren");
            }
            if (btnPlayerLive != null) {
                btnPlayerLive.setVisibility(View.VISIBLE);
            }
            if (osdTimeshiftBadge != null) {
                osdTimeshiftBadge.setText(isCatchupMode ? "Catch-up" : "Vanaf begin");
                osdTimeshiftBadge.setVisibility(View.VISIBLE);
            }
            playTimeshiftStream(
                    timeshiftUrl,
                    ch.getName(),
                    ch.getNumber(),
                    ch.getId()
            );
            Toast.makeText(this, "Programma opnieuw gestart vanaf het begin", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Kon timeshift stream niet starten", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * All timeshift and catch-up state is reset before the live URL is replayed, so the badge,
     * live button and pause state match live playback.
     */
    private void returnToLive() {
        if (isVod) return;
        if (currentPlayingChannel != null) {
            isTimeshiftActive = false;
            isTimeshiftPaused = false;
            isCatchupMode = false;
            catchupProgramTitle = null;
            catchupStartMs = 0L;
            if (btnPlayerLive != null) {
                btnPlayerLive.setVisibility(View.GONE);
            }
            if (osdTimeshiftBadge != null) {
                osdTimeshiftBadge.setVisibility(View.GONE);
            }
            if (btnPlayerPlayPause != null) {
                btnPlayerPlayPause.setImageResource(eu.dorvato.app.R.drawable.ic_pause);
                attachTooltip(btnPlayerPlayPause, "Pauzeren");
            }
            playStream(
                    currentPlayingChannel.getStreamUrl(),
                    currentPlayingChannel.getName(),
                    currentPlayingChannel.getNumber(),
                    currentPlayingChannel.getId()
            );
            Toast.makeText(this, "Terug naar live uitzending", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the catch-up list from local EPG slots, falling back to the Xtream API. The work runs
     * on a separate thread.
     */
    private void showCatchupProgramPicker() {
        if (isVod || currentPlayingChannel == null || !currentPlayingChannel.hasArchive()) {
            Toast.makeText(this, "Terugkijken niet beschikbaar voor dit kanaal", Toast.LENGTH_SHORT).show();
            return;
        }

        final long now = System.currentTimeMillis();
        // 7 days is 604,800,000 ms and sets the lower bound of the local slot query.
        final long pastLimit = now - (7L * 24L * 60L * 60L * 1000L); // 7 dagen geleden

        Runnable loader = new Runnable() {
            @Override
            public void run() {
                try {

                    // 1. Probeer eerst slots uit de lokale database te laden
                    DatabaseHelper db = DatabaseHelper.getInstance(PlayerActivity.this);
                    // Local slots within [pastLimit, now] are preferred, so no network call is
                    // made when any exist.
                    final List<EpgSlot> slots = db.getEpgSlots(currentStreamId, pastLimit, now);
                    if (slots != null && !slots.isEmpty()) {
                        displayCatchupSlotDialog(slots);
                        return;
                    }

                    // 2. Indien de database leeg is, vraag de gegevens op bij de Xtream API
                    android.content.SharedPreferences prefs = getSharedPreferences("dorvato_prefs", android.content.Context.MODE_PRIVATE);
                    String server = prefs.getString("xtream_server", "");
                    String user = prefs.getString("xtream_user", "");
                    String pass = prefs.getString("xtream_pass", "");
                    int timeShift = prefs.getInt("epg_time_shift_hours", 0);

                    // When stored credentials are incomplete, they are taken from the playing
                    // stream URL. The path "/live/a/b/c" splits into "", "live", "a", "b", "c", so
                    // index 2 is the user and index 3 the password.
                    if (server.isEmpty() || user.isEmpty() || pass.isEmpty()) {
                        if (currentStreamUrl != null && !currentStreamUrl.isEmpty()) {
                            try {
                                Uri uri = Uri.parse(currentStreamUrl);
                                String path = uri.getPath();
                                if (path != null && path.contains("/live/")) {
                                    String[] parts = path.split("/");
                                    if (parts.length >= 4) {
                                        user = parts[2];
                                        pass = parts[3];
                                        server = uri.getScheme() + "://" + uri.getAuthority();
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }

                    // Only server and user are required here; an empty password is still passed
                    // on.
                    if (!server.isEmpty() && !user.isEmpty()) {
                        XtreamClient.fetchEpgList(server, user, pass, currentStreamId, timeShift, 50, new XtreamClient.EpgListCallback() {
                            @Override
                    public void onEpgListLoaded(final List<EpgSlot> epgList) {
                                final List<EpgSlot> pastSlots = new ArrayList<>();
                                if (epgList != null) {
                                    for (EpgSlot slot : epgList) {
                                        // Only slots that began before now are kept. The dialog is
                                        // shown even when this leaves the list empty.
                                        if (slot.getStartMs() < now) {
                                            pastSlots.add(slot);
                                        }
                                    }
                                }
                                runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                        displayCatchupSlotDialog(pastSlots);
                            }
                        });
                    }

                    @Override
                    public void onNoEpg() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                        Toast.makeText(PlayerActivity.this, "Geen eerdere programma's gevonden om terug te kijken", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                        });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                                Toast.makeText(PlayerActivity.this, "Geen eerdere programma's gevonden om terug te kijken", Toast.LENGTH_SHORT).show();
                    }
                });
            }
                } catch (Throwable error) {

                    Log.e("PlayerActivity", "Error in catchup epg thread", error);

                }
            }
        };
        // Database and network work stays off the main thread. Results reach the UI through
        // runOnUiThread.
        new Thread(loader).start();
    }

    private void seekLiveTimeshift(long offsetMs) {
        if (isVod) return; 
        
        // First try to seek within the player's own rolling buffer
        if (player != null) {
            long currentPos = player.getCurrentPosition();
            long targetPos = currentPos + offsetMs;
            
            // offsetMs is negative for a rewind. The seek stays local only if the target is not
            // before position 0 and the rewind distance fits the timeshift buffer. For example,
            // position 120000 with offset -30000 gives target 90000, a 30000 ms rewind. A positive
            // offset makes the distance negative, so it always passes the buffer check.
            if (targetPos >= 0 && (currentPos - targetPos) <= getTimeshiftBufferDurationMs()) {
                player.seekTo(targetPos);
                isTimeshiftActive = true;
                isTimeshiftPaused = false;
                
                if (btnPlayerPlayPause != null) {
                    btnPlayerPlayPause.setImageResource(eu.dorvato.app.R.drawable.ic_pause);
                    attachTooltip(btnPlayerPlayPause, "Pauzeren");
                }
                if (btnPlayerLive != null) {
                    btnPlayerLive.setVisibility(View.VISIBLE);
                }
                if (osdTimeshiftBadge != null) {
                    osdTimeshiftBadge.setText("Rolling Buffer");
                    osdTimeshiftBadge.setVisibility(View.VISIBLE);
                }
                android.widget.Toast.makeText(this, (Math.abs(offsetMs) / 1000) + " sec teruggespoeld (buffer)", android.widget.Toast.LENGTH_SHORT).show();
                showShortOsd();
                return;
            }
        }
        
        // Outside the buffer: fall back to the server-side archive if the channel has one
        if (currentPlayingChannel != null && currentPlayingChannel.hasArchive()) {
            // The archive is addressed by wall-clock time, not player position. An offset of
            // -600000 asks the server for the stream from ten minutes ago, in a 60-minute window.
            long seekToMs = System.currentTimeMillis() + offsetMs;
            String tsUrl = eu.dorvato.app.data.api.XtreamClient.buildTimeshiftUrl(
                    currentPlayingChannel.getStreamUrl(),
                    currentPlayingChannel.getId(),
                    seekToMs,
                    60
            );
            if (tsUrl != null) {
                isTimeshiftActive = true;
                isTimeshiftPaused = false;
                
                if (btnPlayerPlayPause != null) {
                    btnPlayerPlayPause.setImageResource(eu.dorvato.app.R.drawable.ic_pause);
                    attachTooltip(btnPlayerPlayPause, "Pauzeren");
                }
                if (btnPlayerLive != null) {
                    btnPlayerLive.setVisibility(View.VISIBLE);
                }
                if (osdTimeshiftBadge != null) {
                    osdTimeshiftBadge.setText("Timeshift");
                    osdTimeshiftBadge.setVisibility(View.VISIBLE);
                }
                
                playTimeshiftStream(tsUrl, currentPlayingChannel.getName(), currentPlayingChannel.getNumber(), currentPlayingChannel.getId());
                // Integer division by 60000: an offset of -90000 reports 1 minute and -30000
                // reports 0.
                android.widget.Toast.makeText(this, "Timeshift: " + (Math.abs(offsetMs) / 60000) + " minuut teruggespoeld", android.widget.Toast.LENGTH_SHORT).show();
            }
        } else {
            android.widget.Toast.makeText(this, "Verder terugspoelen niet beschikbaar voor dit kanaal", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    private void playTimeshiftStream(String url, String channelName, int channelNumber, int channelId) {
        if (player == null || url == null || url.isEmpty()) return;

        if (playerLoading != null) playerLoading.setVisibility(View.VISIBLE);
        hideNoSignal();

        if (player != null) {
            androidx.media3.common.MediaItem.Builder mediaItemBuilder =
                    new androidx.media3.common.MediaItem.Builder()
                            .setUri(android.net.Uri.parse(url));

            String urlLower = url.toLowerCase(java.util.Locale.ROOT);
            // The match is a plain substring test anywhere in the URL, including query parameters.
            // ".ts" is checked first, so it wins when both extensions appear. With neither,
            // ExoPlayer infers the type itself.
            if (urlLower.contains(".ts")) {
                mediaItemBuilder.setMimeType(androidx.media3.common.MimeTypes.VIDEO_MP2T);
            } else if (urlLower.contains(".m3u8")) {
                mediaItemBuilder.setMimeType(androidx.media3.common.MimeTypes.APPLICATION_M3U8);
            }

            // Passing true resets the position, so the new URL plays from its default start rather
            // than the previous stream's offset.
            player.setMediaItem(mediaItemBuilder.build(), true);
            player.prepare();
            player.play();
        }

        showShortOsd();
    }

    private void showStreamTechnicalDetails() {
        if (player == null) return;

        androidx.media3.common.Format videoFormat = player.getVideoFormat();
        androidx.media3.common.Format audioFormat = null;

        androidx.media3.common.Tracks currentTracks = player.getCurrentTracks();
        if (currentTracks != null) {
            for (androidx.media3.common.Tracks.Group group : currentTracks.getGroups()) {
                if (group.getType() == androidx.media3.common.C.TRACK_TYPE_AUDIO && group.isSelected()) {
                    // Only the inner loop breaks. If more than one audio group is selected, the
                    // last one's first selected track is what gets shown.
                    for (int i = 0; i < group.length; i++) {
                        if (group.isTrackSelected(i)) {
                            audioFormat = group.getTrackFormat(i);
                            break;
                        }
                    }
                }
            }
        }

        StringBuilder msg = new StringBuilder();

        msg.append("Video Resolutie: ");
        if (videoFormat != null && videoFormat.width > 0) {
            msg.append(videoFormat.width).append("x").append(videoFormat.height);
        } else {
            msg.append("Onbekend");
        }
        msg.append("\n");

        msg.append("Framerate: ");
        if (videoFormat != null && videoFormat.frameRate > 0) {
            msg.append(String.format(java.util.Locale.getDefault(), "%.1f fps", videoFormat.frameRate));
        } else {
            msg.append("Onbekend");
        }
        msg.append("\n");

        msg.append("Video Codec: ");
        if (videoFormat != null && videoFormat.sampleMimeType != null) {
            msg.append(videoFormat.sampleMimeType.replace("video/", "").toUpperCase());
        } else {
            msg.append("Onbekend");
        }
        msg.append("\n");

        msg.append("Video Bitrate: ");
        if (videoFormat != null && videoFormat.bitrate > 0) {
            // Format bitrate is in bits per second, so 4500000 is shown as 4500 kbps. Unknown
            // bitrates are not positive and fall to "Variabel".
            msg.append(videoFormat.bitrate / 1000).append(" kbps");
        } else {
            msg.append("Variabel");
        }
        msg.append("\n\n");

        msg.append("Audio Codec: ");
        if (audioFormat != null && audioFormat.sampleMimeType != null) {
            msg.append(audioFormat.sampleMimeType.replace("audio/", "").toUpperCase());
        } else {
            msg.append("Onbekend");
        }
        msg.append("\n");

        msg.append("Kanalen: ");
        if (audioFormat != null) {
            if (audioFormat.channelCount >= 6) {
                msg.append("5.1 Surround (" + audioFormat.channelCount + " kanalen)");
            } else if (audioFormat.channelCount == 2) {
                msg.append("Stereo (2 kanalen)");
            } else {
                msg.append(audioFormat.channelCount).append(" kanalen");
            }
        } else {
            msg.append("Onbekend");
        }
        msg.append("\n");

        msg.append("Sample Rate: ");
        if (audioFormat != null && audioFormat.sampleRate > 0) {
            msg.append(audioFormat.sampleRate).append(" Hz");
        } else {
            msg.append("Onbekend");
        }
        msg.append("\n\n");

        // currentResizeIndex must stay within the bounds of the getResizeLabels() array, or this
        // throws.
        msg.append("Beeldverhouding Modus: ").append(getResizeLabels()[currentResizeIndex]);
        msg.append("\n");

        msg.append("Type: ").append(isVod ? "VOD / Video on Demand" : "Live IPTV Stream");

        androidx.appcompat.app.AlertDialog dialog = eu.dorvato.app.ui.util.DialogHelper.createBuilder(this)
                .setTitle("Stream Specificaties")
                .setMessage(msg.toString())
                .setPositiveButton("OK", null)
                .show();
        // Registered so the activity can track and close the open dialog.
        setActiveDialog(dialog);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(android.view.Gravity.CENTER);
        }
    }

    private void zapToPreviousChannel() {
        if (previousChannel != null) {

            // Keeps currentChannelIndex in step with the channel being zapped to, matched by id.
            // If the previous channel is no longer in the list, the index is left unchanged.
            for (int i = 0; i < channelList.size(); i++) {
                if (channelList.get(i).getId() == previousChannel.getId()) {
                    currentChannelIndex = i;
                    break;
                }
            }

            playStream(previousChannel.getStreamUrl(), previousChannel.getName(), previousChannel.getNumber(), previousChannel.getId());
            android.widget.Toast.makeText(this,
                    "Gewisseld naar: " + previousChannel.getName(),
                    android.widget.Toast.LENGTH_SHORT).show();
        } else {
            android.widget.Toast.makeText(this,
                    "Geen vorige zender bekend",
                    android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    private void displayCatchupSlotDialog(java.util.List<eu.dorvato.app.data.model.EpgSlot> catchupSlots) {
        if (catchupSlots == null || catchupSlots.isEmpty()) {
            android.widget.Toast.makeText(this, "Geen eerdere programma's gevonden om terug te kijken", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        // Newest programme first
        java.util.Collections.sort(catchupSlots, new java.util.Comparator<eu.dorvato.app.data.model.EpgSlot>() {
            @Override
            public int compare(eu.dorvato.app.data.model.EpgSlot a, eu.dorvato.app.data.model.EpgSlot b) {
                return Long.compare(b.getStartMs(), a.getStartMs());
            }
        });

        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("EEE d MMM HH:mm", java.util.Locale.getDefault());
        java.util.List<eu.dorvato.app.ui.util.DialogHelper.CardListItem> cardItems = new java.util.ArrayList<>();
        for (int i = 0; i < catchupSlots.size(); i++) {
            eu.dorvato.app.data.model.EpgSlot slot = catchupSlots.get(i);
            String timeLabel = sdf.format(new java.util.Date(slot.getStartMs()));
            // The shown length is at least 1 minute, so a zero or negative span never displays as
            // 0.
            int durationMin = (int) Math.max(1, (slot.getEndMs() - slot.getStartMs()) / 60000);
            String meta = durationMin + " minuten";
            cardItems.add(new eu.dorvato.app.ui.util.DialogHelper.CardListItem(timeLabel, slot.getTitle(), meta, false, slot));
        }

        Dialog dialog = eu.dorvato.app.ui.util.DialogHelper.showCardListDialog(
                this,
                "Terugkijken (Catch-up)",
                "" + (currentPlayingChannel != null ? currentPlayingChannel.getName() : "Kanaal") + " \u2022 Kies een programma om af te spelen",
                cardItems,
                new eu.dorvato.app.ui.util.DialogHelper.OnCardListItemClickListener() {
                    @Override
                    public void onItemClick(Dialog dialogInst, eu.dorvato.app.ui.util.DialogHelper.CardListItem item, int index) {
                        // The helper is told the dialog is gone before it is dismissed.
                        eu.dorvato.app.ui.util.DialogHelper.markDialogDismissed();
                        dialogInst.dismiss();
                        // The bounds and channel are checked because the channel may have changed
                        // or gone while the dialog was open.
                        if (index >= 0 && index < catchupSlots.size() && currentPlayingChannel != null) {
                            eu.dorvato.app.data.model.EpgSlot selectedSlot = catchupSlots.get(index);
                            // The requested archive length is at least 30 minutes, even when the
                            // card shows less. A 20-minute slot is labelled "20 minuten" but
                            // fetched as 30.
                            int durationMinutes = (int) Math.max(30, (selectedSlot.getEndMs() - selectedSlot.getStartMs()) / 60000);
                            String catchupUrl = eu.dorvato.app.data.api.XtreamClient.buildTimeshiftUrl(
                                    currentPlayingChannel.getStreamUrl(),
                                    currentPlayingChannel.getId(),
                                    selectedSlot.getStartMs(),
                                    durationMinutes
                            );
                            if (catchupUrl != null) {
                                isTimeshiftActive = true;
                                isTimeshiftPaused = false;
                                isCatchupMode = true;
                                catchupProgramTitle = selectedSlot.getTitle();
                                catchupStartMs = selectedSlot.getStartMs();
                                
                                if (btnPlayerPlayPause != null) {
                                    btnPlayerPlayPause.setImageResource(eu.dorvato.app.R.drawable.ic_pause);
                                }
                                if (btnPlayerLive != null) {
                                    btnPlayerLive.setVisibility(View.VISIBLE);
                                }
                                if (osdTimeshiftBadge != null) {
                                    osdTimeshiftBadge.setText("Catch-up: " + selectedSlot.getTitle());
                                    osdTimeshiftBadge.setVisibility(View.VISIBLE);
                                }
                                
                                playTimeshiftStream(catchupUrl, currentPlayingChannel.getName(), currentPlayingChannel.getNumber(), currentPlayingChannel.getId());
                                android.widget.Toast.makeText(PlayerActivity.this, "Terugkijken gestart: " + selectedSlot.getTitle(), android.widget.Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
        );
        setActiveDialog(dialog);
    }

    private void applySavedChannelAudioSubPrefs() {
        if (player == null || currentStreamId <= 0) return;
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
            // Choices are stored per stream id, for example "channel_audio_42". This is why
            // currentStreamId must be positive to look them up.
            String savedAudioLang = prefs.getString("channel_audio_" + currentStreamId, null);
            String savedSubLang = prefs.getString("channel_sub_" + currentStreamId, null);

            if (savedAudioLang == null && savedSubLang == null) return;

            androidx.media3.common.TrackSelectionParameters.Builder builder =
                    player.getTrackSelectionParameters().buildUpon();

            boolean changed = false;
            if (savedAudioLang != null && !savedAudioLang.isEmpty()) {
                builder.setPreferredAudioLanguage(savedAudioLang);
                changed = true;
            }
            // "off" is the stored marker for subtitles disabled. Any other non-empty value
            // re-enables the text track and prefers that language. An empty string changes
            // nothing.
            if ("off".equals(savedSubLang)) {
                builder.setTrackTypeDisabled(androidx.media3.common.C.TRACK_TYPE_TEXT, true);
                changed = true;
            } else if (savedSubLang != null && !savedSubLang.isEmpty()) {
                builder.setTrackTypeDisabled(androidx.media3.common.C.TRACK_TYPE_TEXT, false);
                builder.setPreferredTextLanguage(savedSubLang);
                changed = true;
            }

            // The player's parameters are only replaced when a preference actually applied, so
            // current selections are not reset for nothing.
            if (changed) {
                player.setTrackSelectionParameters(builder.build());
            }
        } catch (Exception ignored) {}
    }

    private void showSleepTimerDialog() {
        // timerTitles, timerBadges and timerMinutes are parallel arrays. The click index picks
        // from all three, so they must keep the same length and order.
        String[] timerTitles = {
                "Uit (Geen slaaptimer)",
                "15 minuten",
                "30 minuten",
                "45 minuten",
                "60 minuten",
                "90 minuten",
                "120 minuten"
        };
        String[] timerBadges = {
                "UIT",
                "15m",
                "30m",
                "45m",
                "60m",
                "90m",
                "120m"
        };
        int[] timerMinutes = {
                0,
                15,
                30,
                45,
                60,
                90,
                120
        };

        java.util.List<eu.dorvato.app.ui.util.DialogHelper.CardListItem> cardItems = new java.util.ArrayList<>();
        for (int i = 0; i < timerTitles.length; i++) {
            // Mark the option matching the currently running timer (within one minute)
            boolean isSelected = (timerMinutes[i] == 0 && sleepEndTimeMs <= 0) || (timerMinutes[i] > 0 && Math.abs(sleepEndTimeMs - System.currentTimeMillis() - timerMinutes[i] * 60000L) < 60000);
            cardItems.add(new eu.dorvato.app.ui.util.DialogHelper.CardListItem(timerBadges[i], timerTitles[i], isSelected));
        }

        Dialog dialog = eu.dorvato.app.ui.util.DialogHelper.showCardListDialog(
                this,
                "Slaaptimer instellen",
                "Schakelt de speler automatisch uit na de gekozen tijd",
                cardItems,
                new eu.dorvato.app.ui.util.DialogHelper.OnCardListItemClickListener() {
                    @Override
                    public void onItemClick(Dialog dialogInst, eu.dorvato.app.ui.util.DialogHelper.CardListItem item, int index) {
                        dialogInst.dismiss();
                        int chosenMinutes = timerMinutes[index];
                        setSleepTimer(chosenMinutes);
                    }
                }
        );
        setActiveDialog(dialog);
    }

    private void setSleepTimer(int minutes) {

        // Any pending timer is cancelled first, so re-arming or switching off never leaves two
        // runnables queued.
        sleepTimerHandler.removeCallbacks(sleepTimerRunnable);
        if (minutes <= 0) {

            sleepEndTimeMs = 0;
            if (osdSleepBadge != null) {
                osdSleepBadge.setVisibility(View.GONE);
            }
            android.widget.Toast.makeText(this, "Slaaptimer uitgeschakeld", android.widget.Toast.LENGTH_SHORT).show();
        } else {
            // The deadline is absolute wall-clock time. The long literal keeps the product in long
            // arithmetic: 120 minutes gives 7200000 ms.
            sleepEndTimeMs = System.currentTimeMillis() + (minutes * 60 * 1000L);
            if (osdSleepBadge != null) {
                osdSleepBadge.setText(getString(eu.dorvato.app.R.string.osd_sleep_format, minutes));
                osdSleepBadge.setVisibility(View.VISIBLE);
            }
            android.widget.Toast.makeText(this, "Slaaptimer actief: " + minutes + " minuten", android.widget.Toast.LENGTH_SHORT).show();
            // The runnable is first posted 10 s out, not at the deadline. The deadline itself
            // lives in sleepEndTimeMs.
            sleepTimerHandler.postDelayed(sleepTimerRunnable, 10000);
        }
    }

    private void updatePipParams() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                android.app.PictureInPictureParams.Builder builder = new android.app.PictureInPictureParams.Builder();
                android.util.Rational aspectRatio = new android.util.Rational(16, 9);

                // Use the video's own ratio only when it lies within the range PiP accepts
                if (player != null && player.getVideoFormat() != null) {
                    int w = player.getVideoFormat().width;
                    int h = player.getVideoFormat().height;
                    if (w > 0 && h > 0) {
                        float ratio = (float) w / (float) h;
                        // Picture-in-picture rejects aspect ratios outside roughly 1:2.39 to
                        // 2.39:1 with an exception, so only ratios inside that range are used.
                        // 1920x1080 (1.78) and 2560x1080 (2.37) pass. 3840x1600 (2.4) falls back
                        // to 16:9.
                        if (ratio >= 0.42f && ratio <= 2.38f) {
                            aspectRatio = new android.util.Rational(w, h);
                        }
                    }
                }
                builder.setAspectRatio(aspectRatio);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    // Auto-enter lets the system switch to PiP on its own when the user leaves, on
                    // Android 12 and later.
                    builder.setAutoEnterEnabled(true);
                    builder.setSeamlessResizeEnabled(true);
                }
                setPictureInPictureParams(builder.build());
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // PiP is only offered while something is actually playing. The preference is on unless
            // the user turned it off.
            boolean shouldPip = player != null && player.isPlaying();
            if (shouldPip) {
                android.content.SharedPreferences prefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
                if (prefs.getBoolean("auto_pip_home", true)) {
                    enterPipMode();
                }
            }
        }
    }

    private void enterPipMode() {
        boolean pipEntered = false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            try {
                if (getPackageManager() != null && getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                    android.app.PictureInPictureParams.Builder pipBuilder = new android.app.PictureInPictureParams.Builder();
                    android.util.Rational defaultAspectRatio = new android.util.Rational(16, 9);

                    if (player != null && player.getVideoFormat() != null) {
                        int width = player.getVideoFormat().width;
                        int height = player.getVideoFormat().height;
                        if (width > 0 && height > 0) {
                            float ratio = (float) width / (float) height;
                            if (ratio >= 0.42f && ratio <= 2.38f) {
                                defaultAspectRatio = new android.util.Rational(width, height);
                            }
                        }
                    }

                    pipBuilder.setAspectRatio(defaultAspectRatio);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                        pipBuilder.setSeamlessResizeEnabled(true);
                    }
                    // The boolean result decides whether the in-app fallback below runs.
                    pipEntered = enterPictureInPictureMode(pipBuilder.build());
                }
            } catch (Throwable e) {
                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        // If building the parameters failed, the parameterless call is tried.
                        // Success is assumed when it does not throw.
                        enterPictureInPictureMode();
                        pipEntered = true;
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        // No system PiP: fall back to the in-app mini player in MainActivity
        if (!pipEntered) {
            try {
                android.content.SharedPreferences prefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
                // This prefers the playing channel's id and falls back to the last stream id. With
                // neither positive, the fallback is skipped.
                int lastChannelId = currentPlayingChannel != null ? currentPlayingChannel.getId() : (currentStreamId > 0 ? currentStreamId : 0);
                if (lastChannelId > 0) {
                    prefs.edit()
                            .putBoolean("in_app_mini_player", true)
                            .putInt("last_active_channel_id", lastChannelId)
                            .apply();
                    android.widget.Toast.makeText(this, "Mini-Speler (In-App PiP) geactiveerd", android.widget.Toast.LENGTH_SHORT).show();
                    android.content.Intent intent = new android.content.Intent(this, eu.dorvato.app.ui.main.MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity instead of
                    // stacking a new one. The stored flag and channel id tell it to show the mini
                    // player, and this activity finishes.
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                    return;
                }
            } catch (Throwable ignored) {
            }
            android.widget.Toast.makeText(this, "Picture-in-Picture niet beschikbaar op dit apparaat", android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, android.content.res.Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // The PiP window is too small for controls, so every overlay, dial and loading indicator
        // is hidden.
        if (isInPictureInPictureMode) {

            if (osdContainer != null) osdContainer.setVisibility(View.GONE);
            if (btnPlayerBack != null) btnPlayerBack.setVisibility(View.GONE);
            if (layoutTopTouchControls != null) layoutTopTouchControls.setVisibility(View.GONE);
            if (drawerQuickChannels != null) drawerQuickChannels.setVisibility(View.GONE);
            if (playerLoading != null) playerLoading.setVisibility(View.GONE);
            hideNoSignal();
            if (tvChannelNumberInput != null) tvChannelNumberInput.setVisibility(View.GONE);
            if (overlayPlayerDial != null) overlayPlayerDial.setVisibility(View.GONE);
            if (tvPlayerDialPreview != null) tvPlayerDialPreview.setVisibility(View.GONE);

        } else {

            // On leaving PiP, playback resumes if it had stopped.
            if (player != null && !player.isPlaying()) {
                player.play();
            }
        }
    }

    private void applyAutoFrameRate() {
        if (player == null) return;
        SharedPreferences prefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
        if (!prefs.getBoolean("afr_enabled", false)) return;

        Format videoFormat = player.getVideoFormat();
        if (videoFormat == null || videoFormat.frameRate <= 0) return;

        float fps = videoFormat.frameRate;
        long now = System.currentTimeMillis();
        // Debounce: a rate within 0.3 fps of the last attempt is ignored for 4000 ms. For example,
        // 25.0 and then 25.1 two seconds later is skipped. lastAfrFps of -1 means no attempt has
        // been made yet.
        if (lastAfrFps > 0f && Math.abs(fps - lastAfrFps) < 0.3f && now - lastAfrAttemptMs < 4000L) return;
        lastAfrFps = fps;
        lastAfrAttemptMs = now;

        try {
            android.view.Display display;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                display = getDisplay();
            } else {
                display = getWindowManager().getDefaultDisplay();
            }
            if (display == null) return;

            android.view.Display.Mode[] modes = display.getSupportedModes();
            if (modes == null || modes.length == 0) return;

            android.view.Display.Mode currentMode  = display.getMode();
            int currentWidth  = currentMode.getPhysicalWidth();
            int currentHeight = currentMode.getPhysicalHeight();

            // Map the content frame rate to the refresh rate the display should run at
            float targetHz;
            // The order of these checks matters because the 0.6 windows overlap. 24.5 fps falls in
            // both the 25 and the 24 window, and since 25 is tested first it maps to 50 Hz.
            if      (Math.abs(fps - 25f)    < 0.6f) { targetHz = 50f;    }
            else if (Math.abs(fps - 29.97f) < 0.6f || Math.abs(fps - 30f)  < 0.6f) { targetHz = 60f; }
            else if (Math.abs(fps - 23.976f)< 0.6f || Math.abs(fps - 24f)  < 0.6f) { targetHz = 24f; }
            else if (Math.abs(fps - 50f)    < 0.6f) { targetHz = 50f;    }
            else if (Math.abs(fps - 59.94f) < 0.6f || Math.abs(fps - 60f)  < 0.6f) { targetHz = 60f; }
            else    { targetHz = fps; }

            android.view.Display.Mode bestMode = null;
            float bestDiff = Float.MAX_VALUE;
            for (android.view.Display.Mode mode : modes) {
                // Only modes with the current physical resolution are considered, so AFR changes
                // the refresh rate but never the resolution.
                if (mode.getPhysicalWidth() != currentWidth ||
                        mode.getPhysicalHeight() != currentHeight) continue;
                float diff = Math.abs(mode.getRefreshRate() - targetHz);
                if (diff < bestDiff) {
                    bestDiff  = diff;
                    bestMode  = mode;
                }
            }

            // A mode is used only within 1 Hz of the target. For example, a 24 Hz target on a
            // display offering only 50 and 60 Hz switches nothing.
            if (bestMode != null && bestDiff < 1.0f) {
                android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
                int bestModeId = bestMode.getModeId();
                // Nothing is switched when the mode is already requested or active, or when the
                // current refresh rate is within 0.5 Hz of the target. Any pending candidate is
                // dropped as well.
                if (lp.preferredDisplayModeId == bestModeId || currentMode.getModeId() == bestModeId
                        || Math.abs(currentMode.getRefreshRate() - targetHz) < 0.5f) {
                    pendingAfrModeId      = 0;
                    pendingAfrConfirmCount = 0;
                    return;
                }

                // Only switch once the same mode has been chosen twice in a row
                if (bestModeId == pendingAfrModeId) {
                    pendingAfrConfirmCount++;
                } else {
                    pendingAfrModeId      = bestModeId;
                    pendingAfrConfirmCount = 1;
                }
                // The first pick only records the candidate and returns. Because of the 4000 ms
                // debounce above, the confirming call must come at least 4 s later, or with a
                // frame rate that differs by 0.3 or more.
                if (pendingAfrConfirmCount < 2) return;

                lp.preferredDisplayModeId = bestModeId;
                getWindow().setAttributes(lp);

                android.widget.Toast.makeText(this,
                        "AFR: Scherm refreshrate " +
                                Math.round(bestMode.getRefreshRate()) + " Hz (" +
                                String.format(Locale.getDefault(), "%.1f", fps) + " fps)",
                        android.widget.Toast.LENGTH_SHORT).show();

                pendingAfrModeId      = 0;
                pendingAfrConfirmCount = 0;

                // The runnables capture the player as it is now and do nothing if the activity has
                // since switched to another player instance.
                final ExoPlayer     playerRef = player;
                final PlayerView    pvRef     = playerView;
                if (pvRef != null && playerRef != null) {
                    // This clears every pending callback on this handler, so a second mode switch
                    // replaces the reattach runs of the first one. The handler must not be used
                    // for anything else.
                    afrReattachHandler.removeCallbacksAndMessages(null);
                    afrReattachHandler.postDelayed(new Runnable() {
                        @Override public void run() {
                            try {
                                if (isFinishing() || isDestroyed() || pvRef == null) return;
                                if (playerRef == null || playerRef != player) return;
                                // Setting the player to null and back again rebinds it to the view
                                // 400 ms after the mode request. If that throws, the player is
                                // prepared again and told to play.
                                pvRef.setPlayer(null);
                                pvRef.setPlayer(playerRef);
                                if (playerLoading != null) playerLoading.setVisibility(View.GONE);
                            } catch (Exception ignored) {
                                try {
                                    if (playerRef != null && !isFinishing() && !isDestroyed()) {
                                        playerRef.prepare();
                                        playerRef.setPlayWhenReady(true);
                                    }
                                } catch (Exception ignored2) {}
                            }
                        }
                    }, 400L);
                    // The 2.5 s check hides the spinner regardless of state. It only prepares
                    // again when playback is still buffering and not playing.
                    afrReattachHandler.postDelayed(new Runnable() {
                        @Override public void run() {
                            try {
                                if (isFinishing() || isDestroyed()) return;
                                if (playerRef == null || playerRef != player) return;
                                if (playerLoading != null && playerLoading.getVisibility() == View.VISIBLE) {
                                    playerLoading.setVisibility(View.GONE);
                                }
                                int state = playerRef.getPlaybackState();
                                if (state == Player.STATE_BUFFERING && !playerRef.isPlaying()) {
                                    playerRef.prepare();
                                    playerRef.setPlayWhenReady(true);
                                }
                            } catch (Exception ignored) {}
                        }
                    }, 2500L);
                }
            } else {
                // With no usable mode, the two-step confirmation starts over.
                pendingAfrModeId      = 0;
                pendingAfrConfirmCount = 0;
            }
        } catch (Exception ignored) {
        }
    }

    private void resetAutoFrameRate() {
        resetAfrState();
        try {
            android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            // 0 hands the mode choice back to the system. The window attributes are only rewritten
            // when a mode was actually requested.
            if (lp.preferredDisplayModeId != 0) {
                lp.preferredDisplayModeId = 0;
                getWindow().setAttributes(lp);
            }
        } catch (Exception ignored) {
        }
    }

    private void handleDigitInput(int digit) {
        // At most 4 digits are kept, and a fifth digit starts a new number. For example, "1234"
        // followed by 5 becomes "5".
        if (numpadBuffer.length() >= 4) {
            numpadBuffer.setLength(0);
        }
        numpadBuffer.append(digit);

        if (tvChannelNumberInput != null) {
            tvChannelNumberInput.setText(numpadBuffer.toString());
        }
        if (overlayPlayerDial != null) {
            overlayPlayerDial.setVisibility(View.VISIBLE);
        } else if (tvChannelNumberInput != null) {
            tvChannelNumberInput.setVisibility(View.VISIBLE);
        }
        updatePlayerDialPreview();

        // Each digit restarts the timer, so the zap fires 1.5 s after the last key press.
        osdHandler.removeCallbacks(numpadZapRunnable);
        osdHandler.postDelayed(numpadZapRunnable, 1500L);
    }

    private void updatePlayerDialPreview() {
        if (tvPlayerDialPreview == null || numpadBuffer.length() == 0) return;
        try {
            final int targetNum = Integer.parseInt(numpadBuffer.toString());
            java.util.List<Channel> snapshot;
            try {
                List<Channel> src = channelList;
                // The loop works on a copy of the list, so adding channels while it runs cannot
                // disturb it.
                snapshot = src != null
                        ? new java.util.ArrayList<>(src)
                        : java.util.Collections.emptyList();
            } catch (Throwable t) {
                snapshot = java.util.Collections.emptyList();
            }
            for (Channel item : snapshot) {
                if (item != null && item.getNumber() == targetNum) {
                    tvPlayerDialPreview.setText(item.getName());
                    tvPlayerDialPreview.setTextColor(getColor(R.color.text_secondary));
                    tvPlayerDialPreview.setVisibility(View.VISIBLE);
                    return;
                }
            }
            tvPlayerDialPreview.setText("Zoeken...");
            tvPlayerDialPreview.setVisibility(View.VISIBLE);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    eu.dorvato.app.data.model.Channel found = DatabaseHelper.getInstance(PlayerActivity.this).getChannelByNum(targetNum);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A lookup result is shown only if the digits typed so far still equal
                            // the number it was started for. For example, a late result for "1" is
                            // dropped once "12" has been typed.
                            if (numpadBuffer.length() > 0) {
                                try {
                                    int active = Integer.parseInt(numpadBuffer.toString());
                                    if (active == targetNum) {
                                        if (found != null) {
                                            tvPlayerDialPreview.setText(found.getName());
                                            tvPlayerDialPreview.setTextColor(getColor(R.color.text_secondary));
                                        } else {
                                            tvPlayerDialPreview.setText("Geen zender gevonden");
                                            tvPlayerDialPreview.setTextColor(getColor(R.color.text_muted));
                                        }
                                    }
                                } catch (Exception ignored) {}
                            }
                        }
                    });
                }
            }).start();

        } catch (Exception ignored) {
        }
    }

    private void cancelNumpadDial() {
        osdHandler.removeCallbacks(numpadZapRunnable);
        numpadBuffer.setLength(0);
        if (overlayPlayerDial != null)    overlayPlayerDial.setVisibility(View.GONE);
        if (tvChannelNumberInput != null) tvChannelNumberInput.setVisibility(View.GONE);
        if (tvPlayerDialPreview != null)  tvPlayerDialPreview.setVisibility(View.GONE);
    }

    private void executeNumpadZap() {
        osdHandler.removeCallbacks(numpadZapRunnable);
        if (overlayPlayerDial != null)    overlayPlayerDial.setVisibility(View.GONE);
        if (tvChannelNumberInput != null) tvChannelNumberInput.setVisibility(View.GONE);
        if (tvPlayerDialPreview != null)  tvPlayerDialPreview.setVisibility(View.GONE);

        if (numpadBuffer.length() == 0) return;
        try {
            // Leading zeros are lost in the parse, so "007" tunes channel 7. The buffer is cleared
            // before the lookup so new digits start a fresh number.
            final int targetNum = Integer.parseInt(numpadBuffer.toString());
            numpadBuffer.setLength(0);

            // The first channel with the number wins when numbers repeat.
            for (int i = 0; i < channelList.size(); i++) {
                Channel ch = channelList.get(i);
                if (ch.getNumber() == targetNum) {
                    currentChannelIndex = i;
                    playStream(ch.getStreamUrl(), ch.getName(), ch.getNumber(), ch.getId());
                    return;
                }
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    eu.dorvato.app.data.model.Channel ch = DatabaseHelper.getInstance(PlayerActivity.this).getChannelByNum(targetNum);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ch != null) {
                                // A channel found only in the database is appended to the list and
                                // becomes the current index.
                                channelList.add(ch);
                                currentChannelIndex = channelList.size() - 1;
                                if (quickChannelAdapter != null) quickChannelAdapter.notifyDataSetChanged();
                                playStream(ch.getStreamUrl(), ch.getName(), ch.getNumber(), ch.getId());
                            } else {
                                android.widget.Toast.makeText(PlayerActivity.this, "Zender " + targetNum + " niet gevonden", android.widget.Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }).start();

        } catch (Exception e) {
            numpadBuffer.setLength(0);
        }
    }

    private void cycleAspectRatio() {
        // The modes wrap around: FIT, FILL, ZOOM, FIXED_WIDTH, then FIT again.
        currentResizeIndex = (currentResizeIndex + 1) % RESIZE_MODES.length;
        int mode = RESIZE_MODES[currentResizeIndex];
        playerView.setResizeMode(mode);

        // Labels are indexed like RESIZE_MODES, so they need at least four entries in the same
        // order.
        String[] labels = getResizeLabels();
        if (btnPlayerAspect != null) {
            attachTooltip(btnPlayerAspect, getString(R.string.aspect_screen_label, labels[currentResizeIndex]));
        }

        if (osdButtonTooltip != null) {
            if (btnPlayerAspect != null && btnPlayerAspect.hasFocus()) {
                osdButtonTooltip.setText(getString(R.string.aspect_screen_label, labels[currentResizeIndex]));
            }
        }

        Toast.makeText(this, getString(R.string.aspect_screen_label, labels[currentResizeIndex]), Toast.LENGTH_SHORT).show();
    }

    private void openTvGuide() {
        // For live TV, the first press opens the quick channel drawer. Only a press while the
        // drawer is visible, or any press during VOD, opens the guide.
        if (!isVod && drawerQuickChannels != null && drawerQuickChannels.getVisibility() != View.VISIBLE) {
            toggleQuickDrawer();
            return;
        }
        Intent intent = new Intent(this, EpgGuideActivity.class);
        intent.putExtra("category_id", "ALL");
        // The guide focuses on the current list channel, otherwise on currentStreamId if positive,
        // otherwise on nothing.
        if (currentChannelIndex >= 0 && currentChannelIndex < channelList.size()) {
            intent.putExtra("focus_channel_id", channelList.get(currentChannelIndex).getId());
        } else if (currentStreamId > 0) {
            intent.putExtra("focus_channel_id", currentStreamId);
        }
        startActivity(intent);
    }

    private String formatLanguage(String langCode) {
        if (langCode == null || langCode.trim().isEmpty()) return "";
        String lc = langCode.trim().toLowerCase(java.util.Locale.ROOT);
        
        try {
            java.util.Locale langLoc = new java.util.Locale(lc);
            String loc = eu.dorvato.app.ui.util.LocaleHelper.getEffectiveLanguage(this);
            java.util.Locale displayLoc = new java.util.Locale(loc);
            String display = langLoc.getDisplayLanguage(displayLoc);
            // If the locale cannot name the code, it returns the code itself. For example, "xx"
            // gives "xx", which falls through to "XX". A known code such as "nl" shown in English
            // gives "Dutch".
            if (display != null && !display.isEmpty() && !display.equalsIgnoreCase(lc)) {
                return display.substring(0, 1).toUpperCase(displayLoc) + display.substring(1);
            }
        } catch (Exception ignored) {}

        return langCode.toUpperCase(java.util.Locale.ROOT);
    }

    private void cycleAudioTrackDirectly() {
        if (player == null) return;
        
        androidx.media3.common.Tracks tracks = player.getCurrentTracks();
        if (tracks == null) {
            Toast.makeText(this, "Geen audiotracks beschikbaar", Toast.LENGTH_SHORT).show();
            return;
        }
        
        java.util.List<androidx.media3.common.Tracks.Group> audioGroups = new java.util.ArrayList<>();
        java.util.List<Integer> audioIndices = new java.util.ArrayList<>();
        java.util.List<String> audioLabels = new java.util.ArrayList<>();
        int selectedIndex = -1;
        
        // Tracks from all audio groups are flattened into three parallel lists. absoluteIndex is a
        // track's position in those lists.
        int absoluteIndex = 0;
        for (androidx.media3.common.Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_AUDIO) {
                for (int i = 0; i < group.length; i++) {
                    Format format = group.getTrackFormat(i);
                    audioGroups.add(group);
                    audioIndices.add(i);
                    
                    String label = formatLanguage(format.language);
                    // A track's own label beats the language name, which beats a 1-based
                    // "Audiokanaal n".
                    if (format.label != null && !format.label.isEmpty()) {
                        label = format.label;
                    } else if (label.isEmpty()) {
                        label = "Audiokanaal " + (absoluteIndex + 1);
                    }
                    audioLabels.add(label);
                    
                    if (group.isTrackSelected(i)) {
                        selectedIndex = absoluteIndex;
                    }
                    absoluteIndex++;
                }
            }
        }
        
        if (audioLabels.isEmpty()) {
            Toast.makeText(this, "Geen alternatieve audiotracks gevonden", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // With no selected track, selectedIndex is -1 and the first track is chosen. With three
        // tracks and the third selected, the choice wraps to the first.
        int nextIndex = (selectedIndex + 1) % audioLabels.size();
        androidx.media3.common.Tracks.Group group = audioGroups.get(nextIndex);
        int trackIdx = audioIndices.get(nextIndex);
        
        Format selectedFormat = group.getTrackFormat(trackIdx);
        // The language is stored per stream before the override is applied, so it is saved even if
        // applying fails. Tracks without a language, or a stream id of 0, store nothing.
        if (selectedFormat.language != null && !selectedFormat.language.isEmpty() && currentStreamId > 0) {
            getSharedPreferences("dorvato_prefs", MODE_PRIVATE)
                    .edit()
                    .putString("channel_audio_" + currentStreamId, selectedFormat.language)
                    .apply();
        }

        try {
            androidx.media3.common.TrackSelectionOverride selectionOverride = 
                new androidx.media3.common.TrackSelectionOverride(group.getMediaTrackGroup(), trackIdx);
            // The override for the audio type replaces any earlier audio override.
            player.setTrackSelectionParameters(
                player.getTrackSelectionParameters().buildUpon()
                    .setOverrideForType(selectionOverride)
                    .build()
            );
        } catch (Exception ignored) {}
        
        // The toast shows a 1-based position, for example "(2/3)".
        Toast.makeText(this, "Audio: " + audioLabels.get(nextIndex) + " (" + (nextIndex + 1) + "/" + audioLabels.size() + ")", Toast.LENGTH_SHORT).show();
    }

    private void cycleSubtitleTrackDirectly() {
        if (player == null) return;
        
        androidx.media3.common.Tracks tracks = player.getCurrentTracks();
        if (tracks == null) {
            Toast.makeText(this, "Geen ondertiteling beschikbaar", Toast.LENGTH_SHORT).show();
            return;
        }
        
        java.util.List<androidx.media3.common.Tracks.Group> textGroups = new java.util.ArrayList<>();
        java.util.List<Integer> textIndices = new java.util.ArrayList<>();
        java.util.List<String> textLabels = new java.util.ArrayList<>();
        
        // Entry 0 switches subtitles off
        textGroups.add(null);
        textIndices.add(-1);
        textLabels.add("Uit");
        
        // When no text track is selected, "off" counts as the current entry.
        int selectedIndex = 0;
        
        // Counting from 1 keeps the fallback label number equal to the list position.
        int absoluteIndex = 1;
        for (androidx.media3.common.Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_TEXT) {
                for (int i = 0; i < group.length; i++) {
                    Format format = group.getTrackFormat(i);
                    textGroups.add(group);
                    textIndices.add(i);
                    
                    String label = formatLanguage(format.language);
                    if (format.label != null && !format.label.isEmpty()) {
                        label = format.label;
                    } else if (label.isEmpty()) {
                        label = "Ondertiteling " + absoluteIndex;
                    }
                    textLabels.add(label);
                    
                    if (group.isTrackSelected(i)) {
                        selectedIndex = absoluteIndex;
                    }
                    absoluteIndex++;
                }
            }
        }
        
        // A single entry means only "off" exists.
        if (textLabels.size() <= 1) {
            Toast.makeText(this, "Geen ondertiteling gevonden voor deze stream", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // With two tracks and the second selected, (2 + 1) % 3 = 0 turns subtitles off.
        int nextIndex = (selectedIndex + 1) % textLabels.size();
        applySubtitleTrack(nextIndex, textLabels.toArray(new String[0]), textGroups, textIndices);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Track Audio Dialog
    // ══════════════════════════════════════════════════════════════════════════
    private void showAudioSelectionDialog() {
        if (player == null) return;
        Tracks currentTracks = player.getCurrentTracks();
        if (currentTracks == null) {
            Toast.makeText(this, "Geen audiotracks beschikbaar", Toast.LENGTH_SHORT).show();
            return;
        }

        // audioGroups, indices and labels are filled in lockstep, one entry per audio track, so a
        // position addresses the same track in all three and equals the adapter position.
        List<Tracks.Group> audioGroups = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        int selectedIndex = -1;
        int counter = 0;

        for (Tracks.Group g : currentTracks.getGroups()) {
            if (g.getType() == C.TRACK_TYPE_AUDIO) {
                for (int i = 0; i < g.length; i++) {
                    Format f = g.getTrackFormat(i);
                    audioGroups.add(g);
                    indices.add(i);

                    String lang = formatLanguage(f.language);
                    String label;
                    if (f.label != null && !f.label.isEmpty()) {
                        label = f.label;
                    } else if (!lang.isEmpty()) {
                        label = lang;
                    } else {
                        // Numbering is 1-based across all audio groups, so the third track without
                        // label or language is "Audiokanaal 3".
                        label = "Audiokanaal " + (counter + 1);
                    }

                    // Channel layout / Surround sound indicator
                    String channelInfo = "";
                    // For example 6 gives " (5.1 Surround)" and 4 gives " (4 kanalen)"; 0 or
                    // Format.NO_VALUE (-1) adds nothing.
                    if (f.channelCount == 1) channelInfo = " (Mono)";
                    else if (f.channelCount == 2) channelInfo = " (Stereo)";
                    else if (f.channelCount == 6) channelInfo = " (5.1 Surround)";
                    else if (f.channelCount == 8) channelInfo = " (7.1 Surround)";
                    else if (f.channelCount > 0) channelInfo = " (" + f.channelCount + " kanalen)";

                    String codecType = "";
                    if (f.sampleMimeType != null) {
                        // Drops the "audio/" prefix, e.g. "audio/mp4a-latm" becomes " •
                        // MP4A-LATM".
                        String mime = f.sampleMimeType.replace("audio/", "").toUpperCase();
                        codecType = " • " + mime;
                    }

                    String fullLabel = label + channelInfo + codecType;
                    labels.add(fullLabel);
                    // counter equals this label's index because both grow together. If several
                    // audio tracks report as selected, the last one wins; -1 remains when none is.
                    if (g.isTrackSelected(i)) selectedIndex = counter;
                    counter++;
                }
            }
        }

        // With no audio tracks to list, the user goes straight to the audio delay dialog instead
        // of an empty list.
        if (labels.isEmpty()) {
            Toast.makeText(this,
                    "Standaard audiotrack actief. Audio vertraging openen...",
                    Toast.LENGTH_SHORT).show();
            showAudioSyncDialog();
            return;
        }

        Dialog audioDialog = new DialogHelper.SafeTvDialog(this);
        audioDialog.setContentView(R.layout.dialog_audio_selection);
        DialogHelper.setupCustomDialog(audioDialog);

        ListView lv = audioDialog.findViewById(R.id.lv_audio_tracks);
        Button btnClose = audioDialog.findViewById(R.id.btn_audio_close);

        if (lv != null) {
            // Copied into a local because selectedIndex is reassigned in the loop, and an
            // anonymous class may only capture effectively final variables.
            int selIdx = selectedIndex;
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_subtitle_track, labels) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = convertView;
                    if (v == null) {
                        v = getLayoutInflater().inflate(R.layout.item_subtitle_track, parent, false);
                    }
                    TextView tvBadge    = v.findViewById(R.id.tv_track_badge);
                    TextView tvName     = v.findViewById(R.id.tv_track_name);
                    TextView tvSelCheck = v.findViewById(R.id.tv_track_selected_check);

                    if (tvBadge != null) {
                        String shortLang = "AUD";
                        if (position < audioGroups.size() && position < indices.size()) {
                            Format fm = audioGroups.get(position).getTrackFormat(indices.get(position));
                            if (fm.language != null && !fm.language.isEmpty()) {
                                shortLang = fm.language.toUpperCase(Locale.ROOT);
                                // Badge is capped at three characters, e.g. "nl" gives "NL" and
                                // "en-US" gives "EN-"; tracks without a language keep "AUD".
                                if (shortLang.length() > 3) shortLang = shortLang.substring(0, 3);
                            }
                        }
                        tvBadge.setText(shortLang);
                    }
                    if (tvName != null && position < labels.size()) {
                        tvName.setText(labels.get(position));
                    }
                    // Set on every call because ListView recycles row views; a reused row would
                    // otherwise keep the check mark of the row it showed before.
                    if (tvSelCheck != null) tvSelCheck.setVisibility(position == selIdx ? View.VISIBLE : View.GONE);
                    return v;
                }
            };
            lv.setAdapter(adapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position >= 0 && position < audioGroups.size() && position < indices.size()) {
                        Tracks.Group group = audioGroups.get(position);
                        int trackIndex = indices.get(position);

                        Format f = group.getTrackFormat(trackIndex);
                        // Stored per stream, e.g. stream 42 writes "channel_audio_42"; nothing is
                        // stored without a language or with a stream ID of 0 or less.
                        if (f.language != null && !f.language.isEmpty() && currentStreamId > 0) {
                            getSharedPreferences("dorvato_prefs", MODE_PRIVATE)
                                    .edit()
                                    .putString("channel_audio_" + currentStreamId, f.language)
                                    .apply();
                        }

                        if (player != null) {
                            try {
                                TrackSelectionOverride override =
                                        new TrackSelectionOverride(group.getMediaTrackGroup(), trackIndex);
                                // setOverrideForType replaces any earlier override for the audio
                                // type, so only the chosen track is forced. If this throws, the
                                // current selection stays, and the toast and dismissal still
                                // follow.
                                player.setTrackSelectionParameters(
                                        player.getTrackSelectionParameters().buildUpon()
                                                .setOverrideForType(override)
                                                .build());
                            } catch (Exception e) {
                                // silently ignore override set error
                            }
                        }

                        if (position < labels.size()) {
                            Toast.makeText(PlayerActivity.this, "Audio: " + labels.get(position), Toast.LENGTH_SHORT).show();
                        }
                        DialogHelper.safeDismiss(audioDialog);
                    }
                }
            });
            // Gives the list focus so key navigation starts inside the track list.
            lv.requestFocus();
            // selIdx is -1 when no audio track is selected; then no row is preselected or checked.
            if (selIdx >= 0 && selIdx < labels.size()) {
                lv.setSelection(selIdx);
            }
        }

        if (btnClose != null) btnClose.setOnClickListener(v -> audioDialog.dismiss());

        // Synchronization setup button
        Button btnSetupSync = audioDialog.findViewById(R.id.btn_audio_sync);
        if (btnSetupSync != null) {
            btnSetupSync.setOnClickListener(v -> {
                audioDialog.dismiss();
                showAudioSyncDialog();
            });
        }

        // Registered as the active dialog before it is shown.
        setActiveDialog(audioDialog);
        audioDialog.show();
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Track Ondertiteling Dialog
    // ══════════════════════════════════════════════════════════════════════════
    private void showSubtitleSelectionDialog() {
        if (player == null) return;
        Tracks currentTracks = player.getCurrentTracks();

        // Data lists for list display mapping
        List<Tracks.Group> textGroups  = new ArrayList<>();
        List<Integer>      indices     = new ArrayList<>();
        List<String>       labels      = new ArrayList<>();
        List<String>       badges      = new ArrayList<>();

        // Entry position 0 is always the 'Off' option
        labels.add(getString(R.string.dialog_subtitle_disabled));
        badges.add(getString(R.string.track_badge_off));
        // The Off entry gets a null group and index -1 so all four lists stay aligned and real
        // tracks start at position 1.
        textGroups.add(null);
        indices.add(-1);

        int selectedIndex = 0;
        int counter = 0;

        if (currentTracks != null) {
            for (Tracks.Group g : currentTracks.getGroups()) {
                if (g.getType() == C.TRACK_TYPE_TEXT) {
                    for (int i = 0; i < g.length; i++) {
                        // counter is incremented before use, so fallback names start at
                        // "Ondertiteling 1". It counts only real tracks, which makes counter == 0
                        // mean only the Off entry exists.
                        counter++;
                        Format f = g.getTrackFormat(i);
                        textGroups.add(g);
                        indices.add(i);

                        // Assign badge/tag text code
                        String badge = "CC";
                        if (f.language != null && !f.language.trim().isEmpty()) {
                            badge = f.language.trim().toUpperCase(Locale.ROOT);
                        }
                        // Trimmed and capped at three characters, e.g. " de " gives "DE"; a track
                        // without a language shows "CC".
                        if (badge.length() > 3) {
                            badge = badge.substring(0, 3);
                        }
                        badges.add(badge);

                        // Assign descriptive formatted label
                        String lang = formatLanguage(f.language);
                        String label;
                        if (f.label != null && !f.label.trim().isEmpty()) {
                            label = f.label.trim();
                        } else if (!lang.isEmpty()) {
                            label = lang;
                        } else {
                            label = "Ondertiteling " + counter;
                        }

                        // Identify subtitle file format / MIME Type
                        String formatSuffix = "";
                        if (f.sampleMimeType != null) {
                            String mime = f.sampleMimeType.toLowerCase(Locale.ROOT);
                            // Substring checks run in order and the first match wins, e.g.
                            // "text/vtt" gives " (WebVTT)" and "application/x-subrip" gives "
                            // (SRT)"; an unmatched type adds no suffix.
                            if (mime.contains("vtt")) {
                                formatSuffix = " (WebVTT)";
                            } else if (mime.contains("subrip")) {
                                formatSuffix = " (SRT)";
                            } else if (mime.contains("dvb")) {
                                formatSuffix = " (DVB)";
                            } else if (mime.contains("teletext")) {
                                formatSuffix = " (Teletekst)";
                            } else if (mime.contains("cea-608") || mime.contains("cea608")) {
                                formatSuffix = " (CC CEA-608)";
                            } else if (mime.contains("cea-708") || mime.contains("cea708")) {
                                formatSuffix = " (CC CEA-708)";
                            } else if (mime.contains("ttml")) {
                                formatSuffix = " (TTML)";
                            }
                        }

                        String fullLabel = label + formatSuffix;
                        labels.add(fullLabel);

                        // Determine which position is active in the unified list
                        if (g.isTrackSelected(i)) {
                            // Because Off holds position 0, the first text track lands at 1;
                            // selectedIndex stays 0 (Off) when no text track is selected.
                            selectedIndex = labels.size() - 1;
                        }
                    }
                }
            }
        }

        Dialog dialog = new DialogHelper.SafeTvDialog(this);
        dialog.setContentView(R.layout.dialog_subtitle_selection);
        DialogHelper.setupCustomDialog(dialog);

        TextView tvEmpty          = dialog.findViewById(R.id.tv_subtitle_empty);
        ListView lv               = dialog.findViewById(R.id.lv_subtitle_tracks);
        Button   btnNeutral       = dialog.findViewById(R.id.btn_sub_action_neutral);
        Button   btnOpenSubs      = dialog.findViewById(R.id.btn_sub_action_opensubtitles);
        Button   btnClose         = dialog.findViewById(R.id.btn_sub_action_close);

        // OpenSubtitles is only offered for VOD
        if (btnOpenSubs != null) {
            if (isVod) {
                btnOpenSubs.setVisibility(View.VISIBLE);
                btnOpenSubs.setOnClickListener(v -> {
                    // uptimeMillis counts from boot and does not jump when the wall clock is
                    // changed.
                    lastDialogDismissTime = SystemClock.uptimeMillis();
                    dialog.dismiss();
                    showOpenSubtitlesDialog();
                });
            } else {
                btnOpenSubs.setVisibility(View.GONE);
            }
        }
        
        // Setup synchronization adjustment button
        Button btnSyncSubs = dialog.findViewById(R.id.btn_sub_action_sync);
        if (btnSyncSubs != null) {
            btnSyncSubs.setOnClickListener(v -> {
                lastDialogDismissTime = SystemClock.uptimeMillis();
                dialog.dismiss();
                showSubtitleSyncDialog();
            });
        }

        // Snapshot taken after the Off entry and all tracks are added, so array positions match
        // the adapter positions passed to applySubtitleTrack.
        String[] labelsArr = labels.toArray(new String[0]);

        if (counter == 0) {
            // Layout toestand: Geen automatische tracks gevonden. Toon 'Opnieuw scannen' knop.
            if (tvEmpty != null) tvEmpty.setVisibility(View.VISIBLE);
            if (lv != null)      lv.setVisibility(View.GONE);

            if (btnNeutral != null) {
                // A server re-fetch needs a VOD stream with a positive ID; otherwise the button
                // re-reads the player's current tracks and reopens this dialog.
                if (isVod && currentStreamId > 0) {
                    btnNeutral.setText("Opnieuw scannen");
                    btnNeutral.setOnClickListener(v -> {
                        lastDialogDismissTime = SystemClock.uptimeMillis();
                        dialog.dismiss();
                        Toast.makeText(PlayerActivity.this, "Ondertitels opnieuw ophalen van server...", Toast.LENGTH_SHORT).show();
                        
                        // Prefers the stored stream URL, then the URI of the current media item,
                        // and uses an empty string when neither exists.
                        String urlToUse = (currentStreamUrl != null && !currentStreamUrl.isEmpty()) ? currentStreamUrl : 
                                          (player != null && player.getCurrentMediaItem() != null && player.getCurrentMediaItem().localConfiguration != null) ? 
                                          player.getCurrentMediaItem().localConfiguration.uri.toString() : "";
                                          
                        fetchVodSubtitles(currentStreamId, urlToUse);
                    });
                } else {
                    btnNeutral.setText("Opnieuw scannen");
                    btnNeutral.setOnClickListener(v -> {
                        dialog.dismiss();
                        if (player != null) {
                            updateTrackAvailability(player.getCurrentTracks());
                            showSubtitleSelectionDialog();
                        }
                    });
                }
            }
        } else {
            // Layout toestand: Ondertitels gevonden, toon volledige ListView en actieknoppen
            if (tvEmpty != null) tvEmpty.setVisibility(View.GONE);
            if (lv != null)      lv.setVisibility(View.VISIBLE);

            if (lv != null) {
                // Same capture rule as the audio dialog.
                int finalSelectedIndex = selectedIndex;
                lv.setAdapter(new ArrayAdapter<String>(this, R.layout.item_subtitle_track, labels) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View v = convertView;
                        if (v == null) {
                            v = getLayoutInflater().inflate(R.layout.item_subtitle_track, parent, false);
                        }
                        TextView tvBadge    = v.findViewById(R.id.tv_track_badge);
                        TextView tvName     = v.findViewById(R.id.tv_track_name);
                        TextView tvSelCheck = v.findViewById(R.id.tv_track_selected_check);

                        if (tvBadge != null && position < badges.size()) {
                            tvBadge.setText(badges.get(position));
                        }
                        if (tvName != null && position < labels.size()) {
                            tvName.setText(labels.get(position));
                        }
                        if (tvSelCheck != null) {
                            // Both states are set for the same row-recycling reason as in the
                            // audio list.
                            tvSelCheck.setVisibility(position == finalSelectedIndex ? View.VISIBLE : View.GONE);
                        }
                        return v;
                    }
                });
                
                // selectedIndex is never negative here, since it starts at the Off entry.
                lv.setSelection(selectedIndex);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        lastDialogDismissTime = SystemClock.uptimeMillis();
                        dialog.dismiss();
                        applySubtitleTrack(position, labelsArr, textGroups, indices);
                    }
                });
            }

            if (btnNeutral != null) {
                btnNeutral.setText("Uitschakelen");
                btnNeutral.setOnClickListener(v -> {
                    lastDialogDismissTime = SystemClock.uptimeMillis();
                    dialog.dismiss();
                    // Position 0 is the Off entry, so this disables subtitles through the same
                    // path as picking Off in the list.
                    applySubtitleTrack(0, labelsArr, textGroups, indices);
                });
            }
        }

        if (btnClose != null) {
            btnClose.setOnClickListener(v -> {
                lastDialogDismissTime = SystemClock.uptimeMillis();
                dialog.dismiss();
            });
        }

        setActiveDialog(dialog);
        dialog.show();
    }

    private void setupQuickCategoryAdapter() {
        // The adapter is created and attached once. Later calls only refresh it, so the listeners
        // are never registered twice.
        if (rvQuickCategories != null && quickCategoryAdapter == null) {
            quickCategoryAdapter = new CategoryAdapter(quickCategoryList, new CategoryAdapter.OnCategoryClickListener() {
                @Override
                public void onCategoryClick(Category category, int position) {
                    selectQuickCategory(category, position);
                }
            });

            // Focus selects a category as well as a click does, so moving the D-pad through
            // categories reloads the channel list at each step.
            quickCategoryAdapter.setOnCategoryFocusListener(new CategoryAdapter.OnCategoryFocusListener() {
                @Override
                public void onCategoryFocus(Category category, int position) {
                    selectQuickCategory(category, position);
                }
            });
            
            quickCategoryAdapter.setOnCategoryNavigationListener(new CategoryAdapter.OnCategoryNavigationListener() {
                @Override
                public void onNavigateRight() {
                    if (rvQuickChannels != null) {
                        // currentChannelIndex starts at -1 and can point past a shorter list after
                        // the category changes, so those cases focus the first channel instead.
                        int targetPos = (currentChannelIndex < 0 || currentChannelIndex >= channelList.size()) ? 0 : currentChannelIndex;
                        RecyclerView.ViewHolder holder = rvQuickChannels.findViewHolderForAdapterPosition(targetPos);
                        if (holder != null && holder.itemView != null) {
                            holder.itemView.requestFocus();
                        } else {
                            // If not found, focus the first visible child or scroll to it
                            if (rvQuickChannels.getChildCount() > 0) {
                                rvQuickChannels.getChildAt(0).requestFocus();
                            } else {
                                rvQuickChannels.scrollToPosition(targetPos);
                                // Runs after the scroll has laid out rows. If the target still has
                                // no holder, the first visible row is focused.
                                rvQuickChannels.post(() -> {
                                    RecyclerView.ViewHolder h = rvQuickChannels.findViewHolderForAdapterPosition(targetPos);
                                    if (h != null && h.itemView != null) {
                                        h.itemView.requestFocus();
                                    } else if (rvQuickChannels.getChildCount() > 0) {
                                        rvQuickChannels.getChildAt(0).requestFocus();
                                    }
                                });
                            }
                        }
                    }
                }

                @Override
                public void onNavigateLeft() {
                }
            });
            rvQuickCategories.setAdapter(quickCategoryAdapter);
        } else if (quickCategoryAdapter != null) {
            quickCategoryAdapter.notifyDataSetChanged();
        }
    }

    private void showOpenSubtitlesDialog() {
        final DialogHelper.SafeTvDialog osDialog = new DialogHelper.SafeTvDialog(this);
        osDialog.setContentView(R.layout.dialog_opensubtitles_search);
        DialogHelper.setupCustomDialog(osDialog);

        TextView tvTarget = osDialog.findViewById(R.id.tv_os_subtitle_target);
        ProgressBar pbLoading = osDialog.findViewById(R.id.pb_os_loading);
        ListView lvResults = osDialog.findViewById(R.id.lv_os_results);
        TextView tvEmpty = osDialog.findViewById(R.id.tv_os_empty);
        Button btnClose = osDialog.findViewById(R.id.btn_os_close);
        
        Button btnLangNl = osDialog.findViewById(R.id.btn_os_lang_nl);
        Button btnLangEn = osDialog.findViewById(R.id.btn_os_lang_en);
        Button btnLangAll = osDialog.findViewById(R.id.btn_os_lang_all);

        String searchTitle = (seriesName != null && !seriesName.isEmpty()) ? seriesName : 
                             (movieTitle != null && !movieTitle.isEmpty()) ? movieTitle : currentChannelName;
        // Strip country prefixes like NL-, UK -, BE | etc.
        if (searchTitle != null) {
            // The leading token of 2 to 4 capitals or digits and its separator are removed, so "NL
            // - Journaal" becomes "Journaal" and "UK|News" becomes "News", while "Dune: Part Two"
            // stays whole.
            searchTitle = searchTitle.replaceAll("^[A-Z0-9]{2,4}\\s*[-:|/]\\s*", "").trim();
        } else {
            searchTitle = "";
        }
        // If stripping leaves nothing (e.g. a title of just "NL -"), fall back to the unstripped
        // title so the search still has a query.
        if (searchTitle.isEmpty()) {
            searchTitle = (seriesName != null && !seriesName.isEmpty()) ? seriesName : 
                          (movieTitle != null && !movieTitle.isEmpty()) ? movieTitle : currentChannelName;
            if (searchTitle == null) searchTitle = "";
        }
        
        int seasonNum = 0;
        if (this.seasonName != null && this.seasonName.matches(".*\\d+.*")) {
            // Every digit in the season name is joined before parsing, so "Season 2" gives 2 and
            // "S12" gives 12.
            seasonNum = Integer.parseInt(this.seasonName.replaceAll("[^0-9]", ""));
        }
        final int epNum = this.episodeNum;
        
        if (tvTarget != null) {
            String targetText = "Zoeken voor: " + searchTitle;
            // The SxxEyy suffix is shown only when both season and episode are positive.
            if (seasonNum > 0 && epNum > 0) {
                targetText += " (S" + seasonNum + "E" + epNum + ")";
            }
            tvTarget.setText(targetText);
        }

        // A one-element array lets the button listeners and the search Runnable change the filter
        // while the local stays effectively final. The first search uses "nl".
        final String[] currentLangFilter = {"nl"};
        final String finalSearchTitle = searchTitle;
        final int finalSeasonNum = seasonNum;

        final Runnable updateLangButtons = new Runnable() {
            @Override
            public void run() {
                String s = currentLangFilter[0];
                boolean isNl = "nl".equals(s);
                boolean isEn = "en".equals(s);
                // Any filter other than "nl" or "en" counts as "all".
                boolean isAll = !isNl && !isEn;

                if (btnLangNl != null) ThemeHelper.applyThemeToButton(btnLangNl, isNl);
                if (btnLangEn != null) ThemeHelper.applyThemeToButton(btnLangEn, isEn);
                if (btnLangAll != null) ThemeHelper.applyThemeToButton(btnLangAll, isAll);
            }
        };
        updateLangButtons.run();

        final Runnable executeSearch = new Runnable() {
            @Override
            public void run() {
                if (pbLoading != null) pbLoading.setVisibility(View.VISIBLE);
                if (lvResults != null) lvResults.setVisibility(View.GONE);
                if (tvEmpty != null) tvEmpty.setVisibility(View.GONE);

                OpenSubtitlesClient.searchSubtitles(
                    finalSearchTitle,
                    movieYear,
                    imdbId,
                    finalSeasonNum,
                    epNum,
                    currentLangFilter[0],
                    new OpenSubtitlesClient.SearchCallback() {
                        @Override
                        public void onResults(final List<OpenSubtitlesClient.SubtitleItem> results) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Results can arrive after the dialog was closed or the
                                    // activity finished. They are dropped then, so no view of a
                                    // gone window is touched.
                                    if (isFinishing() || isDestroyed() || !osDialog.isShowing()) return;
                                    if (pbLoading != null) pbLoading.setVisibility(View.GONE);

                                    if (results == null || results.isEmpty()) {
                                        if (tvEmpty != null) {
                                            tvEmpty.setText("Geen ondertitels gevonden voor '" + finalSearchTitle + "'");
                                            tvEmpty.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        if (lvResults != null) {
                                            lvResults.setVisibility(View.VISIBLE);
                                            ArrayAdapter<OpenSubtitlesClient.SubtitleItem> adapter = new ArrayAdapter<OpenSubtitlesClient.SubtitleItem>(
                                                    PlayerActivity.this, R.layout.item_subtitle_track, results) {
                                                @Override
                                                public View getView(int position, View convertView, ViewGroup parent) {
                                                    View view = convertView;
                                                    if (view == null) {
                                                        view = getLayoutInflater().inflate(R.layout.item_subtitle_track, parent, false);
                                                    }
                                                    // Recycled rows may keep the selected or activated
                                                    // state of an earlier row, so both are reset before
                                                    // binding.
                                                    view.setSelected(false);
                                                    view.setActivated(false);

                                                    OpenSubtitlesClient.SubtitleItem item = getItem(position);
                                                    TextView tvBadge = view.findViewById(R.id.tv_track_badge);
                                                    TextView tvName = view.findViewById(R.id.tv_track_name);
                                                    TextView tvSelectedCheck = view.findViewById(R.id.tv_track_selected_check);

                                                    if (item != null) {
                                                        if (tvBadge != null) {
                                                            tvBadge.setText(item.language.toUpperCase(Locale.ROOT));
                                                        }
                                                        if (tvName != null) {
                                                            String displayText = item.languageName;
                                                            if (item.release != null && !item.release.isEmpty()) {
                                                                displayText += " • " + item.release;
                                                            }
                                                            tvName.setText(displayText);
                                                        }
                                                    }

                                                    // Search results are never the active track, so the
                                                    // check mark is always hidden.
                                                    if (tvSelectedCheck != null) {
                                                        tvSelectedCheck.setVisibility(View.GONE);
                                                    }

                                                    return view;
                                                }
                                            };
                                            lvResults.setAdapter(adapter);
                                            lvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                    // Positions index the same list the adapter was
                                                    // built from, so the clicked row maps straight to
                                                    // its item.
                                                    OpenSubtitlesClient.SubtitleItem selectedItem = results.get(position);
                                                    Toast.makeText(PlayerActivity.this, "Ondertiteling downloaden...", Toast.LENGTH_SHORT).show();
                                                    // The dialog is dismissed before the download
                                                    // starts. The result is applied later on the UI
                                                    // thread.
                                                    osDialog.dismiss();
                                                    downloadAndApplyExternalSubtitle(selectedItem);
                                                }
                                            });
                                            lvResults.requestFocus();
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(final String errorMsg) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Same guard as for results: errors for a closed dialog or a
                                    // finishing activity are ignored.
                                    if (isFinishing() || isDestroyed() || !osDialog.isShowing()) return;
                                    if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                                    if (tvEmpty != null) {
                                        tvEmpty.setText("Zoeken mislukt: " + errorMsg);
                                        tvEmpty.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    }
                );
            }
        };

        if (btnLangNl != null) {
            btnLangNl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentLangFilter[0] = "nl";
                    updateLangButtons.run();
                    executeSearch.run();
                }
            });
        }
        if (btnLangEn != null) {
            btnLangEn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentLangFilter[0] = "en";
                    updateLangButtons.run();
                    executeSearch.run();
                }
            });
        }
        if (btnLangAll != null) {
            btnLangAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentLangFilter[0] = "all";
                    updateLangButtons.run();
                    executeSearch.run();
                }
            });
        }

        if (btnClose != null) {
            ThemeHelper.applyThemeToButton(btnClose, false);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    osDialog.dismiss();
                }
            });
        }
        setActiveDialog(osDialog);
        osDialog.show();
        
        // The first search runs after show() so that the loading indicator is visible while it
        // runs.
        executeSearch.run();
    }

    private void downloadAndApplyExternalSubtitle(OpenSubtitlesClient.SubtitleItem subtitle) {
        OpenSubtitlesClient.downloadSubtitle(this, subtitle, new OpenSubtitlesClient.DownloadCallback() {
            @Override
            public void onSuccess(final File subFile, final String language) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The download can finish after playback stopped or the activity closed.
                        // Nothing is applied then.
                        if (player == null || isFinishing() || isDestroyed()) return;
                        try {
                            // Parse subtitle file into cues
                            List<SrtCue> cues = parseSrtFile(subFile);
                            // The new cues replace the old ones, and the offset goes back to 0
                            // because any earlier sync adjustment belonged to the previous file.
                            activeCustomSubtitles.clear();
                            activeCustomSubtitles.addAll(cues);
                            subtitleOffsetMs = 0L;

                            // Start or reset the custom subtitle timer
                            customSubtitleHandler.removeCallbacks(customSubtitleRunnable);
                            customSubtitleHandler.post(customSubtitleRunnable);

                        // Add as MediaItem subtitle configuration
                        MediaItem currentMediaItem = player.getCurrentMediaItem();
                        // The item is only rebuilt when it has a local configuration. Without one,
                        // the parsed cues are still shown through the custom timer, but no toast
                        // appears.
                        if (currentMediaItem != null && currentMediaItem.localConfiguration != null) {
                            // Position and play state are read before setMediaItem, because
                            // replacing the item resets both.
                            long positionMs = player.getCurrentPosition();
                            boolean wasPlaying = player.isPlaying();

                            MediaItem.SubtitleConfiguration subConfig = new MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(subFile))
                                    .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                                    .setLanguage(language)
                                    .setLabel("OpenSubtitles (" + language.toUpperCase(Locale.ROOT) + ")")
                                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT | C.SELECTION_FLAG_FORCED)
                                    .build();

                            // A new single-entry list replaces every earlier subtitle
                            // configuration, so only the latest download is attached to the item.
                            List<MediaItem.SubtitleConfiguration> newSubtitles = new ArrayList<>();
                            newSubtitles.add(subConfig);

                            MediaItem newMediaItem = currentMediaItem.buildUpon()
                                    .setSubtitleConfigurations(newSubtitles)
                                    .build();

                            // Replacing the item with a start position reloads the stream, so
                            // prepare() must follow. Playback resumes only if it was playing
                            // before.
                            player.setMediaItem(newMediaItem, positionMs);
                            player.prepare();
                            if (wasPlaying) {
                                player.play();
                            }

                            // Re-set track selection parameters
                            TrackSelectionParameters params = player.getTrackSelectionParameters();
                            TrackSelectionParameters.Builder builder = params.buildUpon()
                                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                    .setPreferredTextLanguage(language);
                            player.setTrackSelectionParameters(builder.build());
                            
                            if (playerView != null && playerView.getSubtitleView() != null) {
                                playerView.getSubtitleView().setVisibility(View.VISIBLE);
                            }

                            Toast.makeText(PlayerActivity.this, "Ondertiteling geladen (" + cues.size() + " regels): " + language.toUpperCase(Locale.ROOT), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(PlayerActivity.this, "Fout bij toepassen ondertitels: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                });
            }

            @Override
            public void onError(final String errorMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PlayerActivity.this, "Download fout: " + errorMsg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Index 0 means subtitles off. Any other index addresses trackNames, subtitleGroups and
     * trackIndices in parallel, so the three must stay aligned, with slot 0 reserved for "off".
     */
    private void applySubtitleTrack(int index, String[] trackNames, List<Tracks.Group> subtitleGroups, List<Integer> trackIndices) {
        if (player == null) return;

        SharedPreferences prefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
        if (index == 0) {
            // Off
            activeCustomSubtitles.clear();
            customSubtitleHandler.removeCallbacks(customSubtitleRunnable);
            if (tvCustomSubtitle != null) tvCustomSubtitle.setVisibility(View.GONE);

            TrackSelectionParameters params = player.getTrackSelectionParameters();
            // The text type is disabled and its overrides are cleared, so no embedded track comes
            // back by itself.
            TrackSelectionParameters.Builder builder = params.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT);
            player.setTrackSelectionParameters(builder.build());

            // "off" is saved as the global choice, and also per stream when a stream id is known
            // (greater than 0).
            prefs.edit().putString("pref_subtitle_lang", "off").apply();
            if (currentStreamId > 0) {
                prefs.edit().putString("channel_sub_" + currentStreamId, "off").apply();
            }

            if (playerView != null && playerView.getSubtitleView() != null) {
                playerView.getSubtitleView().setVisibility(View.GONE);
            }
            updateTrackAvailability(player.getCurrentTracks());
            Toast.makeText(this, "Ondertiteling uitgeschakeld", Toast.LENGTH_SHORT).show();

        } else if (index > 0 && index < subtitleGroups.size() && index < trackIndices.size()) {
            Tracks.Group group = subtitleGroups.get(index);
            if (group == null) return;
            int trackIndex = trackIndices.get(index);
            // A stale track index that no longer fits the group is ignored rather than passed to
            // the override.
            if (trackIndex < 0 || trackIndex >= group.length) return;

            Format format = group.getTrackFormat(trackIndex);
            TrackSelectionOverride override = new TrackSelectionOverride(group.getMediaTrackGroup(), trackIndex);

            TrackSelectionParameters params = player.getTrackSelectionParameters();
            // Earlier text overrides are cleared first, so only the chosen track stays overridden.
            TrackSelectionParameters.Builder builder = params.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setOverrideForType(override);

            // The preference is saved only when the track declares a language. Tracks without one
            // leave the stored choice unchanged.
            if (format.language != null && !format.language.isEmpty()) {
                builder.setPreferredTextLanguage(format.language);
                prefs.edit().putString("pref_subtitle_lang", format.language).apply();
                if (currentStreamId > 0) {
                    prefs.edit().putString("channel_sub_" + currentStreamId, format.language).apply();
                }
            }
            player.setTrackSelectionParameters(builder.build());
            if (playerView != null && playerView.getSubtitleView() != null) {
                playerView.getSubtitleView().setVisibility(View.VISIBLE);
            }
            updateTrackAvailability(player.getCurrentTracks());

            // The confirmation toast is shown only when a name exists for that index.
            if (trackNames != null && index < trackNames.length) {
                Toast.makeText(this, "Ondertiteling ingeschakeld: " + trackNames[index], Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Laad de categorielijst en de bijbehorende zenderlijst in de drawer: eerst uit de caches,
     * daarna op de achtergrond uit de database.
     */
    private void loadChannelList(int initialStreamId) {
        // 1) Probeer categorielijst uit cache -> populeer overlay onmiddellijk
        List<Category> cachedCats = eu.dorvato.app.data.cache.CategoryCache.getCategories(this, "live", "server");
        if (cachedCats != null && !cachedCats.isEmpty()) {
            quickCategoryList.clear();
            quickCategoryList.addAll(cachedCats);
            setupQuickCategoryAdapter();
        }

        // 2) Probeer kanalen uit in-memory cache voor huidige categorie (als beschikbaar)
        String cacheCatKey = (categoryId == null || categoryId.trim().isEmpty() || "ALL".equalsIgnoreCase(categoryId))
                ? "ALL" : categoryId;
        String cacheKey = MainActivity.getItemCacheKey("live", cacheCatKey, "server");
        java.util.List<Channel> cachedChannels = MainActivity.getMemoryChannelCache().get(cacheKey);
        if (cachedChannels != null && !cachedChannels.isEmpty()) {
            channelList.clear();
            channelList.addAll(cachedChannels);
            // Bepaal index van actueel kanaal op basis van streamId as starting point
            for (int i = 0; i < channelList.size(); i++) {
                if (channelList.get(i).getId() == initialStreamId) {
                    currentChannelIndex = i;
                    break;
                }
            }
            // Update teller en adapter
            if (tvDrawerChannelCount != null && !channelList.isEmpty()) {
                // With no match the counter shows the first position. For example, index 4 in 120
                // channels reads "5 / 120".
                int displayIdx = currentChannelIndex >= 0 ? currentChannelIndex : 0;
                tvDrawerChannelCount.setText((displayIdx + 1) + " / " + channelList.size());
            }
            if (quickChannelAdapter != null) {
                quickChannelAdapter.setPlayingChannelId(currentStreamId);
                quickChannelAdapter.notifyDataSetChanged();
            }
        }

        // 3) Voer de DB queries altijd uit, zodat nieuwe categorieën/kanalen zichtbaar worden
        new Thread(() -> {
            DatabaseHelper db = DatabaseHelper.getInstance(this);

            List<Category> dbCats = null;
            // Categories are built from the database only when the cache filled nothing. dbCats
            // then stays null and the existing list is kept.
            if (quickCategoryList.isEmpty()) {
                // Haal categorieën op alleen als ze nog niet geladen zijn
                List<Category> dbCachedCats = db.getCategories("live");
                dbCats = new ArrayList<>();
                // ALL and FAV are always placed first. RECENT is added only when there are recent
                // channels, followed by the database categories.
                dbCats.add(new Category("ALL", getString(eu.dorvato.app.R.string.cat_all_channels_label), 0));
                dbCats.add(new Category("FAV", "Favorieten", 0));
                if (db.getRecentChannelsCount() > 0) {
                    dbCats.add(new Category("RECENT", "Recent bekeken", 0));
                }
                if (dbCachedCats != null) dbCats.addAll(dbCachedCats);
            }

            // Load channels for current category
            String targetCat = (categoryId == null || categoryId.trim().isEmpty() || "ALL".equalsIgnoreCase(categoryId)) ? null : categoryId;
            List<Channel> chans = db.getChannels(targetCat);
            // An empty or missing category falls back to all channels, so the drawer is not left
            // empty.
            if (chans == null || chans.isEmpty()) {
                // Fallback: context view list (ALL)
                chans = db.getChannels(null);
            }
            if (chans == null) chans = new ArrayList<>();

            final List<Category> finalCats = dbCats;
            final List<Channel> finalChans = chans;
            runOnUiThread(() -> {
                if (finalCats != null) {
                    quickCategoryList.clear();
                    quickCategoryList.addAll(finalCats);
                    setupQuickCategoryAdapter();
                }
                // Populate channel list & adapter
                channelList.clear();
                channelList.addAll(finalChans);
                // Determine starting index based on initial stream id
                for (int i = 0; i < channelList.size(); i++) {
                    if (channelList.get(i).getId() == initialStreamId) {
                        currentChannelIndex = i;
                        break;
                    }
                }
                if (tvDrawerChannelCount != null && !channelList.isEmpty()) {
                    int idx = currentChannelIndex >= 0 ? currentChannelIndex : 0;
                    tvDrawerChannelCount.setText((idx + 1) + " / " + channelList.size());
                }
                // The adapter wraps channelList itself, so later clear and addAll calls on that
                // list show up after notifyDataSetChanged without creating a new adapter.
                quickChannelAdapter = new ChannelAdapter(channelList, new ChannelAdapter.OnChannelClickListener() {
                    @Override
                    public void onChannelClick(Channel channel) {
                        if (channel == null) return;
                        // Controleer op parentale controle (alleen als ingeschakeld in instellingen)
                        boolean parentalEnabled = prefs.getBoolean("parental_enabled", true);
                        // The unlock check uses the drawer's current category, not a category of
                        // the clicked channel.
                        boolean alreadyUnlocked = (categoryId != null && sessionUnlockedCategories.contains(categoryId));
                        
                        if (parentalEnabled && !alreadyUnlocked) {
                            DatabaseHelper db = DatabaseHelper.getInstance(PlayerActivity.this);
                            if (db.isChannelParentalLocked(channel.getId(), categoryId, channel.getName())) {
                                setActiveDialog(PinKeypadDialog.show(PlayerActivity.this, channel.getName(), getString(eu.dorvato.app.R.string.dialog_parental_msg), new Runnable() {
                                    @Override
                                    public void run() {
                                        toggleQuickDrawer();
                                        // The index is looked up again by id after the PIN,
                                        // because the list may have changed while the dialog was
                                        // open.
                                        for (int i = 0; i < channelList.size(); i++) {
                                            if (channelList.get(i).getId() == channel.getId()) { currentChannelIndex = i; break; }
                                        }
                                        playStream(channel.getStreamUrl(), channel.getName(), channel.getNumber(), channel.getId());
                                    }
                                }));
                                return;
                            }
                        }
                        
                        toggleQuickDrawer();
                        for (int i = 0; i < channelList.size(); i++) {
                            if (channelList.get(i).getId() == channel.getId()) { currentChannelIndex = i; break; }
                        }
                        playStream(channel.getStreamUrl(), channel.getName(), channel.getNumber(), channel.getId());
                    }
                }, new ChannelAdapter.OnChannelFocusListener() {
                    @Override
                    public void onChannelFocus(Channel channel) {
                        if (tvDrawerChannelCount != null && !channelList.isEmpty()) {
                            int idx = channelList.indexOf(channel);
                            if (idx >= 0) tvDrawerChannelCount.setText((idx + 1) + " / " + channelList.size());
                        }
                    }
                });
                quickChannelAdapter.setOnChannelNavigationListener(new ChannelAdapter.OnChannelNavigationListener() {
                    @Override
                    public void onNavigateLeft() {
                        if (rvQuickCategories != null) {
                            int pos = quickCategoryAdapter != null ? quickCategoryAdapter.getSelectedPosition() : 0;
                            // The selected category row has no view holder when it is not laid
                            // out, so focus falls back to the first visible row.
                            android.view.View v = rvQuickCategories.findViewHolderForAdapterPosition(pos) != null
                                    ? rvQuickCategories.findViewHolderForAdapterPosition(pos).itemView : null;
                            if (v != null) {
                                v.requestFocus();
                            } else {
                                if (rvQuickCategories.getChildCount() > 0) {
                                    rvQuickCategories.getChildAt(0).requestFocus();
                                }
                            }
                        }
                    }
                    @Override
                    public void onNavigateUpFromTop() {
                        // Pijltje omhoog vanuit bovenste zender doet niets in Player drawer
                    }
                });
                quickChannelAdapter.setOnChannelLongClickListener(new ChannelAdapter.OnChannelLongClickListener() {
                    @Override
                    public boolean onChannelLongClick(Channel channel) {
                        DatabaseHelper db2 = DatabaseHelper.getInstance(PlayerActivity.this);
                        db2.toggleFavorite(channel.getId());
                        // The state is read back after toggling instead of being inverted locally,
                        // so the toast and the flag match what the database holds.
                        boolean isFav = db2.isFavorite(channel.getId());
                        channel.setFavorite(isFav);
                        android.widget.Toast.makeText(PlayerActivity.this, channel.getName() + (isFav ? " toegevoegd aan Favorieten" : " verwijderd uit Favorieten"), android.widget.Toast.LENGTH_SHORT).show();
                        if (quickChannelAdapter != null) {
                            quickChannelAdapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                });
                if (rvQuickChannels != null) rvQuickChannels.setAdapter(quickChannelAdapter);
            });
        }).start();
    }

    /** Selecteer categorie vanuit de Player-kanaaldrawer met parentale controle. */
    private void selectQuickCategory(final Category cat, final int position) {
        if (cat == null) return;
        boolean parentalEnabled = prefs.getBoolean("parental_enabled", true);
        // Cat is sensitive ook als hij wordt gelocked
        boolean sensitive = DatabaseHelper.isSensitiveName(cat.getName()) || cat.isLocked();

        // A PIN is asked only when parental control is on, the category is sensitive by name or
        // locked, and it was not unlocked this session. Success records the id, so later picks
        // skip the prompt.
        if (parentalEnabled && sensitive && !sessionUnlockedCategories.contains(cat.getId())) {
            setActiveDialog(PinKeypadDialog.show(this, cat.getName(), getString(eu.dorvato.app.R.string.dialog_parental_msg), new Runnable() {
                @Override
                public void run() {
                    sessionUnlockedCategories.add(cat.getId());
                    loadQuickCategoryInternal(cat, position);
                }
            }));
            return;
        }
        loadQuickCategoryInternal(cat, position);
    }

    /** Laad kanalen voor geselecteerde categorie in de Player-kanaaldrawer met 40ms debounce. */
    private void loadQuickCategoryInternal(final Category category, final int position) {
        // categoryId is set before any loading starts, so the check in a pending debounced load
        // compares against the newest selection.
        categoryId = category.getId();
        if (quickCategoryAdapter != null) {
            quickCategoryAdapter.setSelectedPosition(position);
        }
        if (tvQuickCatHeader != null) {
            tvQuickCatHeader.setText(category.getName());
        }

        final String targetCatId = category.getId();
        final String cacheKey = MainActivity.getItemCacheKey("live", targetCatId, "server");

        // 1) Snel wisselen vanuit de geheugen-cache als beschikbaar
        List<Channel> cached = MainActivity.getMemoryChannelCache().get(cacheKey);
        if (cached != null && !cached.isEmpty()) {
            // A pending debounced load is cancelled here too, otherwise it could still run and
            // replace the list just taken from the cache.
            if (quickCatDebounceRunnable != null) quickCatHandler.removeCallbacks(quickCatDebounceRunnable);
            channelList.clear();
            channelList.addAll(cached);
            if (quickChannelAdapter != null) {
                quickChannelAdapter.setPlayingChannelId(currentStreamId);
                quickChannelAdapter.notifyDataSetChanged();
            }
            if (tvDrawerChannelCount != null) {
                // After a category switch the counter shows the total, for example "120 zenders",
                // instead of a position.
                tvDrawerChannelCount.setText(channelList.size() + " zenders");
            }
            return;
        }

        // 2) Anders debounce op de achtergrond
        if (quickCatDebounceRunnable != null) quickCatHandler.removeCallbacks(quickCatDebounceRunnable);
        // Selections less than 40 ms apart replace each other, so only the last one queries the
        // database.
        quickCatDebounceRunnable = new Runnable() {
            @Override
            public void run() {
                new Thread(() -> {
                    DatabaseHelper db = DatabaseHelper.getInstance(PlayerActivity.this);
                    List<Channel> channels = db.getChannels(
                            (targetCatId == null || "ALL".equalsIgnoreCase(targetCatId)) ? null : targetCatId,
                            300, "server");
                    if (channels == null) channels = new ArrayList<>();
                    if (!channels.isEmpty()) {
                        // Only non-empty results are cached, so an empty category is queried again
                        // next time. A copy is stored, separate from the list handed to the UI.
                        MainActivity.getMemoryChannelCache().put(cacheKey, new ArrayList<>(channels));
                    }
                    final List<Channel> finalChannels = channels;
                    runOnUiThread(() -> {
                        // Guard: if category changed since debounce, ignore
                        if (targetCatId == null || targetCatId.equals(categoryId)) {
                            channelList.clear();
                            channelList.addAll(finalChannels);
                            if (quickChannelAdapter != null) {
                                quickChannelAdapter.setPlayingChannelId(currentStreamId);
                                quickChannelAdapter.notifyDataSetChanged();
                            }
                            if (tvDrawerChannelCount != null) {
                                tvDrawerChannelCount.setText(channelList.size() + " zenders");
                            }
                        }
                    });
                }).start();
            }
        };
        quickCatHandler.postDelayed(quickCatDebounceRunnable, 40);
    }

    /**
     * Bepaal de buffergrootte voor de Timeshift-stream op basis van of het toestel weinig werkgeheugen heeft.
     */
    public int getTimeshiftBufferDurationMs() {
        android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Low-RAM devices get a 15000 ms buffer, all others 25000 ms.
        if (am != null && am.isLowRamDevice()) {
            return 15000; // 15 seconden
        }
        return 25000; // 25 seconden
    }

    private void initExoPlayer() {
        SharedPreferences prefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
        
        // Hardware acceleration is forced back on each time the player is built, so a stored false
        // never takes effect here.
        if (!prefs.getBoolean("hw_accel", true)) {
            prefs.edit().putBoolean("hw_accel", true).apply();
        }

        int bufferMode = prefs.getInt("buffer_mode", 0);
        // These are the defaults for buffer_mode 0. VOD buffers more than live, and live starts
        // playing sooner.
        int minBuffer = isVod ? 12000 : 5000;
        int maxBuffer = isVod ? 30000 : 15000;
        int bufferForPlayback = isVod ? 1000 : 500;
        int bufferForPlaybackAfterRebuffer = isVod ? 2000 : 1200;

        // Only buffer_mode 0 keeps this padding, because modes 1 to 3 below overwrite all four
        // values. Example for live with a count of 2: padding is 600, so bufferForPlayback is
        // 500+600=1100 and the rebuffer value is 1200+900=2100. Any count of 5 or more hits the
        // 1500 cap.
        if (recentJitterRebufferCount >= 2) {
            // Dynamic adaptive scaling: add up to 300ms padding per jitter hit, capped at 1500ms
            int padding = Math.min(1500, recentJitterRebufferCount * 300);
            bufferForPlayback += padding;
            bufferForPlaybackAfterRebuffer += (padding + 300);
            Log.i("DorvaTo_Stream", "Adaptive jitter buffer applied: bufferForPlayback=" + bufferForPlayback + "ms, rebuffer=" + bufferForPlaybackAfterRebuffer + "ms");
        }

        if (bufferMode == 1) {
            minBuffer = isVod ? 16000 : 8000;
            maxBuffer = isVod ? 35000 : 20000;
            bufferForPlayback = isVod ? 1200 : 800;
            bufferForPlaybackAfterRebuffer = isVod ? 2500 : 1600;
        } else if (bufferMode == 2) {
            minBuffer = 25000;
            maxBuffer = 50000;
            bufferForPlayback = 2000;
            bufferForPlaybackAfterRebuffer = 3500;
        } else if (bufferMode == 3) {
            minBuffer = 40000;
            maxBuffer = 60000;
            bufferForPlayback = 4000;
            bufferForPlaybackAfterRebuffer = 6000;
        }

        DataSource.Factory dataSourceFactory = PlayerDataSourceHelper.createDataSourceFactory(this);

        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
                .setConstantBitrateSeekingEnabled(true)
                .setTsExtractorFlags(
                        DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS |
                        DefaultTsPayloadReaderFactory.FLAG_IGNORE_SPLICE_INFO_STREAM |
                        DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                )
                .setTsExtractorTimestampSearchBytes(isCatchupMode ? 94000 : 18800);

        // Toepassen opgeslagen audio timing direct
        audioDelayProcessor.setDelayMs(Math.max(0L, audioOffsetMs));

        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory);

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this) {
            @Override
            protected AudioSink buildAudioSink(Context ctx, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
                // Both processors are final fields that are always created, so this branch is
                // always taken. Audio passes through the delay processor first and then the boost
                // processor, in array order.
                if (audioDelayProcessor != null || audioBoostProcessor != null) {
                    return new DefaultAudioSink.Builder(ctx)
                            .setEnableFloatOutput(enableFloatOutput)
                            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                            .setAudioProcessors(new AudioProcessor[]{audioDelayProcessor, audioBoostProcessor})
                            .build();
                }
                return super.buildAudioSink(ctx, enableFloatOutput, enableAudioTrackPlaybackParams);
            }
        }
        .setAllowedVideoJoiningTimeMs(2000)
        .setEnableDecoderFallback(true)
        .setEnableAudioTrackPlaybackParams(true)
        .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);

        int backBufferMs = getTimeshiftBufferDurationMs();

        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        minBuffer, 
                        maxBuffer, 
                        bufferForPlayback, 
                        bufferForPlaybackAfterRebuffer
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .setBackBuffer(isVod ? 10000 : backBufferMs, true)
                .build();

         AudioAttributes audioAttributes = new AudioAttributes.Builder()
                 .setUsage(C.USAGE_MEDIA)
                 .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                 .build();

         player = new ExoPlayer.Builder(this, renderersFactory)
                 .setMediaSourceFactory(mediaSourceFactory)
                 .setLoadControl(loadControl)
                 .setAudioAttributes(audioAttributes, true) // handleAudioFocus = TRUE
                 .setWakeMode(C.WAKE_MODE_NETWORK) // Houd CPU en netwerkverbinding wakker tijdens kijken
                 .build();

        // Apply global audio and subtitle preferences
        SharedPreferences sPrefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
        String globalAudio = sPrefs.getString("pref_audio_lang", "default");
        String globalSub = sPrefs.getString("pref_subtitle_lang", "off");
        TrackSelectionParameters.Builder paramsBuilder = player.getTrackSelectionParameters().buildUpon();
        // The value "default" leaves the audio language preference unchanged.
        if (!"default".equals(globalAudio)) {
            paramsBuilder.setPreferredAudioLanguage(globalAudio);
        }
        // The value "off" disables text tracks. Any other value enables them and is used as the
        // preferred language code.
        if ("off".equals(globalSub)) {
            paramsBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
        } else {
            paramsBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
            paramsBuilder.setPreferredTextLanguage(globalSub);
        }
        player.setTrackSelectionParameters(paramsBuilder.build());


        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_BUFFERING) {
                    long currentTime = SystemClock.elapsedRealtime();
                    // A rebuffer counts as jitter only if it starts within 25 s of the last READY.
                    // A timestamp of 0 means the stream has not been ready yet, so the first
                    // buffering of a stream is never counted.
                    if (lastPlaybackReadyTimestamp > 0 && currentTime - lastPlaybackReadyTimestamp < 25000) {
                        recentJitterRebufferCount++;
                        Log.d("DorvaTo_Stream", "Stream jitter detected! Rebuffer count: " + recentJitterRebufferCount);
                    }
                    
                    // Quiets down brief background buffering
                    long loadingDelay = isVod ? 800L : 1500L;
                    // A short buffering period that ends before this delay shows no spinner.
                    scheduleShowLoading(loadingDelay);

                    if (!isVod) {
                        // Schedule soft catch-up after 3.5 s and stall handling after 8.5 s of buffering
                        streamWatchdogHandler.removeCallbacks(softBufferCatchUpWatchdog);
                        streamWatchdogHandler.removeCallbacks(bufferingStallWatchdog);
                        streamWatchdogHandler.postDelayed(softBufferCatchUpWatchdog, 3500);
                        streamWatchdogHandler.postDelayed(bufferingStallWatchdog, 8500);
                    }

                } else if (playbackState == Player.STATE_READY) {
                    // Resetting here makes the backoff start again at 1 s after any successful
                    // recovery.
                    retryCount = 0;
                    lastPlaybackReadyTimestamp = SystemClock.elapsedRealtime();
                    if (!isMuted && player != null) {
                        player.setVolume(1f);
                    }

                    // All pending stream watchdogs are cancelled once playback is ready, so none
                    // of them can fire on a healthy stream.
                    streamWatchdogHandler.removeCallbacks(streamConnectWatchdog);
                    streamWatchdogHandler.removeCallbacks(softBufferCatchUpWatchdog);
                    streamWatchdogHandler.removeCallbacks(bufferingStallWatchdog);
                    hideLoadingImmediate();
                    
                    ZapSpeedTracker.onPlaybackReady();
                    hideNoSignal();
                    applyAutoFrameRate();
                    applyAudioBoost();
                    updatePipParams();
                    warmupAdjacentChannelConnection();
                    
                    // This flag limits the READY-driven start scrobble to once per flag reset.
                    // onIsPlayingChanged sends its own start events.
                    if (isVod && !hasSentTraktStart) {
                        hasSentTraktStart = true;
                        triggerTraktScrobble("start");
                    }
                } else if (playbackState == Player.STATE_ENDED) {
                    streamWatchdogHandler.removeCallbacks(streamConnectWatchdog);
                    streamWatchdogHandler.removeCallbacks(softBufferCatchUpWatchdog);
                    streamWatchdogHandler.removeCallbacks(bufferingStallWatchdog);
                    hideLoadingImmediate();
                    if (isVod) {
                        triggerTraktScrobble("stop");
                        if (hasNextEpisode && nextStreamUrl != null && !nextStreamUrl.isEmpty()) {
                            if (!hasCancelledAutoNextEpisode) {
                                hideNextEpisodeOverlay();
                                playNextEpisode();
                            } else {
                                showOsd();
                            }
                        } else {
                            showOsd();
                        }
                    }
                }
            }

            @Override
            public void onAudioSessionIdChanged(int audioSessionId) {
                applyAudioBoost();
            }


            @Override
            public void onRenderedFirstFrame() {
                hasRenderedFirstVideoFrame = true;
                if (!isMuted && player != null) {
                    player.setVolume(1f);
                }
                videoWatchdogHandler.removeCallbacks(videoStallWatchdog);
                streamWatchdogHandler.removeCallbacks(streamConnectWatchdog);
                hideLoadingImmediate();
                
                ZapSpeedTracker.onRenderedFirstFrame();

                hideNoSignal();
                updatePipParams();
                // In radio mode the surface and shutter are left alone, so the logo view stays
                // visible.
                if (playerView != null && !isRadioMode) {
                    View surface = playerView.getVideoSurfaceView();
                    if (surface != null) surface.setVisibility(View.VISIBLE);
                    View shutter = playerView.findViewById(androidx.media3.ui.R.id.exo_shutter);
                    if (shutter != null) shutter.setVisibility(View.GONE);
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (btnPlayerPlayPause != null) {
                    btnPlayerPlayPause.setImageResource(isPlaying ? eu.dorvato.app.R.drawable.ic_pause : eu.dorvato.app.R.drawable.ic_play_arrow);
                    attachTooltip(btnPlayerPlayPause, isPlaying ? "Pauzeren" : "Hervatten");
                }
                if (btnVodPlayPause != null) {
                    btnVodPlayPause.setImageResource(isPlaying ? eu.dorvato.app.R.drawable.ic_pause : eu.dorvato.app.R.drawable.ic_play_arrow);
                    attachTooltip(btnVodPlayPause, isPlaying ? "Pauzeren" : "Afspelen");
                }
                
                if (isVod) {
                    if (isPlaying) {
                        triggerTraktScrobble("start");
                    } else {
                        // No pause scrobble is sent while the activity is exiting.
                        if (!isExiting) {
                            triggerTraktScrobble("pause");
                        }
                    }
                }
            }

            @Override
            public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                int width = videoSize.width;
                int height = videoSize.height;
                
                // Zero sizes, as for audio-only or unknown video, skip radio and badge handling.
                // Frame-rate matching still runs below.
                if (width > 0 && height > 0) {
                    if (isRadioMode) {
                        updateRadioMode(false, currentChannelName, null, null);
                        if (playerView != null) {
                            View videoSurface = playerView.getVideoSurfaceView();
                            if (videoSurface != null) videoSurface.setVisibility(View.VISIBLE);
                        }
                    }
                    String resStr = ChannelResolutionCache.formatResolution(width, height);
                    // The resolution is cached only for a positive stream id and a non-empty
                    // formatted string.
                    if (currentStreamId > 0 && !resStr.isEmpty()) {
                        ChannelResolutionCache.setResolution(currentStreamId, resStr);
                    }
                    if (osdQualityBadge != null && !resStr.isEmpty()) {
                        osdQualityBadge.setText(resStr);
                    }

                }
                applyAutoFrameRate();
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                if (!isVod && tracks != null) {
                    boolean hasAudio = tracks.isTypeSelected(C.TRACK_TYPE_AUDIO);
                    // Video counts as present even when the video track is not selected, so a
                    // stream that only has unselected video is not switched to radio mode.
                    boolean hasVideo = tracks.isTypeSelected(C.TRACK_TYPE_VIDEO) || tracks.containsType(C.TRACK_TYPE_VIDEO);
                    
                    String cat = (currentPlayingChannel != null) ? currentPlayingChannel.getCategoryId() : null;
                    boolean isRadio = isRadioChannel(currentPlayingChannel, currentChannelName, cat);

                    // Radio mode is entered for audio-only live streams. It is left only when
                    // video appears and the channel is not itself classed as radio.
                    if (hasAudio && !hasVideo && !isRadioMode) {
                        // Show the logo (if available)
                        String fallbackLogo = (currentPlayingChannel != null) ? currentPlayingChannel.getLogoUrl() : null;
                        // Without EPG data, a fixed caption is shown in place of the current
                        // program.
                        String currentProgram = (currentPlayingChannel != null && currentPlayingChannel.hasEpg()) ? currentPlayingChannel.getCurrentProgram() : "Live Audio Uitzending";
                        updateRadioMode(true, currentChannelName, fallbackLogo, currentProgram);
                    } else if (hasVideo && isRadioMode && !isRadio) {
                        updateRadioMode(false, currentChannelName, null, null);
                    }
                }
                updateFormatBadge(tracks);
                updateTrackAvailability(tracks);
                applyAutoFrameRate();
                applySavedChannelAudioSubPrefs();
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                // Every watchdog is cancelled first, so none of them fires while this handler
                // decides how to recover.
                videoWatchdogHandler.removeCallbacks(videoStallWatchdog);
                streamWatchdogHandler.removeCallbacks(streamConnectWatchdog);
                streamWatchdogHandler.removeCallbacks(softBufferCatchUpWatchdog);
                streamWatchdogHandler.removeCallbacks(bufferingStallWatchdog);
                hideLoadingImmediate();
                
                StreamDiagnosticHelper.DiagnosticResult diagnosis = StreamDiagnosticHelper.analyze(error, currentStreamUrl, currentChannelName);
                
                // A failing timeshift stream falls back to the channel's live URL before any
                // diagnosis-based handling runs, and this does not count as a retry. Catch-up
                // streams skip this path.
                if (!isCatchupMode && isTimeshiftActive && currentPlayingChannel != null) {
                    isTimeshiftActive = false;
                    isTimeshiftPaused = false;
                    if (btnPlayerLive != null) btnPlayerLive.setVisibility(View.GONE);
                    if (osdTimeshiftBadge != null) osdTimeshiftBadge.setVisibility(View.GONE);
                    if (btnPlayerPlayPause != null) {
                        btnPlayerPlayPause.setImageResource(eu.dorvato.app.R.drawable.ic_pause);
                        attachTooltip(btnPlayerPlayPause, "Pauzeren");
                    }
                    Toast.makeText(PlayerActivity.this, "Timeshift stream verbroken. Schakelen naar live...", Toast.LENGTH_SHORT).show();
                    
                    playStream(currentPlayingChannel.getStreamUrl(), currentPlayingChannel.getName(), 
                               currentPlayingChannel.getNumber(), currentPlayingChannel.getId());
                    return;
                }

                // This retry happens at most once while bypassForcedMimeType stays set, because
                // the flag is set but not cleared here. It also does not use up retryCount.
                if (diagnosis.category == StreamDiagnosticHelper.ErrorCategory.FORMAAT && !bypassForcedMimeType) {
                    bypassForcedMimeType = true;
                    Log.w("DorvaTo_Stream", "Parser failure on stream, retrying with container auto-detection...");
                    playStream(currentStreamUrl, currentChannelName, currentChannelNum, currentStreamId);
                    return;
                }

                // Codec errors are only logged and then fall through to the normal retry path.
                if (diagnosis.category == StreamDiagnosticHelper.ErrorCategory.CODEC) {
                    Log.w("DorvaTo_Stream", "Decoder error detected for stream, ExoPlayer fallback active.");
                }

                // A stream that has fallen behind the live window is moved to the live edge and
                // prepared again. This does not count as a retry and shows no no-signal screen.
                if (error != null && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    if (player != null && !isFinishing()) {
                        player.seekToDefaultPosition();
                        player.prepare();
                        player.setPlayWhenReady(true);
                    }
                    return;
                }

                // Authorization failures are not retried.
                if (diagnosis.category == StreamDiagnosticHelper.ErrorCategory.HTTP_AUTH) {
                    showNoSignal(diagnosis.title, diagnosis.userMessage);
                    return;
                }

                // A missing stream is not retried.
                if (diagnosis.category == StreamDiagnosticHelper.ErrorCategory.HTTP_404) {
                    showNoSignal(diagnosis.title, diagnosis.userMessage);
                    return;
                }

                int maxRetries = getMaxRetries();
                // A maxRetries of 0 or less disables automatic reconnects, so the diagnosis is
                // shown at once.
                if (maxRetries > 0 && retryCount < maxRetries) {
                    retryCount++;
                    showNoSignal("HERVERBINDEN (" + retryCount + "/" + maxRetries + ")", diagnosis.userMessage);
                    // The delay is 1000 ms for the first retry, 2200 ms for the second, and 3800
                    // ms for every later one.
                    long backoffDelay = retryCount == 1 ? 1000 : (retryCount == 2 ? 2200 : 3800);
                    retryHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // State is checked again when the delayed retry runs, because the
                            // activity may be finishing or the URL may have changed during the
                            // wait.
                            if (player != null && !isFinishing() && currentStreamUrl != null && !currentStreamUrl.isEmpty()) {
                                playStream(currentStreamUrl, currentChannelName, currentChannelNum, currentStreamId);
                            }
                        }
                    }, backoffDelay);
                } else {
                    showNoSignal(diagnosis.title, diagnosis.userMessage);
                }
            }
        });
         
         // The last frame stays on screen across player resets, and the shutter behind it is
         // opaque black.
         playerView.setKeepContentOnPlayerReset(true);
         playerView.setShutterBackgroundColor(0xFF000000);
         playerView.setPlayer(player);
         // currentResizeIndex must stay in 0 to 3, the range of RESIZE_MODES.
         playerView.setResizeMode(RESIZE_MODES[currentResizeIndex]);
        applySubtitleStyling();

        View surfaceView = playerView.getVideoSurfaceView();
        // Only a SurfaceView gets these callbacks. Any other surface type is left to PlayerView.
        if (surfaceView instanceof SurfaceView) {
            ((SurfaceView) surfaceView).getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(@NonNull SurfaceHolder holder) {
                    try {
                        // The holder is attached only while the activity is alive. Any exception
                        // is swallowed so the surface callback never throws.
                        if (player != null && !isFinishing() && !isDestroyed()) {
                            player.setVideoSurfaceHolder(holder);
                            if (playerLoading != null) {
                                playerLoading.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception ignored) {}
                }
                @Override
                public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {}
                @Override
                public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                    try {
                        if (player != null) {
                            // The holder is detached before the surface goes away, so the player
                            // does not keep rendering into a destroyed surface.
                            player.setVideoSurfaceHolder(null);
                        }
                    } catch (Exception ignored) {}
                }
            });
        }

    }

    /**
     * Zet de kwaliteitsbadge op basis van de geselecteerde video- en audiotrack
     * en schrijft de gedecodeerde resolutie naar de cache.
     */
    private void updateFormatBadge(Tracks tracks) {
        if (osdQualityBadge == null || tracks == null) return;

        int height = 0;
        int width = 0;
        int audioCh = 0;

        // Later selected groups overwrite earlier ones, so the last selected video or audio group
        // wins; with none, the values stay 0.
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_VIDEO && group.isSelected()) {
                for (int i = 0; i < group.length; i++) {
                    if (group.isTrackSelected(i)) {
                        androidx.media3.common.Format f = group.getTrackFormat(i);
                        width = f.width;
                        height = f.height;
                        break; // Pak de eerste actieve video-track
                    }
                }
            } else if (group.getType() == C.TRACK_TYPE_AUDIO && group.isSelected()) {
                for (int i = 0; i < group.length; i++) {
                    if (group.isTrackSelected(i)) {
                        audioCh = group.getTrackFormat(i).channelCount;
                        break;
                    }
                }
            }
        }

        String qualityLabel = ChannelResolutionCache.formatOsdBadge(width, height, audioCh);
        // An empty label keeps the previous badge text and also skips the cache write below.
        if (qualityLabel.isEmpty()) return;

        osdQualityBadge.setText(qualityLabel);

        // Cache ook de resolutie voor deze stream.
        String formatId = ChannelResolutionCache.formatResolution(width, height);
        // 0 is the unset default, so nothing is cached until a positive stream id is set.
        if (currentStreamId > 0 && !formatId.isEmpty()) {
            ChannelResolutionCache.setResolution(currentStreamId, formatId);
        }
    }

    /**
     * Null tracks count as no tracks at all.
     */
    private void updateTrackAvailability(Tracks tracks) {
        // No view updates once the activity is finishing or destroyed.
        if (isFinishing() || isDestroyed()) return;
        int audioCount = 0;
        int subtitleCount = 0;
        boolean subtitleActive = false;

        if (tracks != null) {
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() == C.TRACK_TYPE_AUDIO) {
                    audioCount += group.length;
                } else if (group.getType() == C.TRACK_TYPE_TEXT) {
                    subtitleCount += group.length;
                    if (group.isSelected()) subtitleActive = true;
                }
            }
        }

        // Counts every audio track, selected or not; the badge shows only when there is more than
        // one to pick from.
        boolean hasAudio = audioCount > 1;

        int accent = ThemeHelper.getAccentColor(this);

        if (osdCcBadge != null) {
            if (subtitleActive) {
                // Actieve ondertiteling: altijd direct zichtbaar met accentkleur
                osdCcBadge.setVisibility(View.VISIBLE);
                osdCcBadge.setText("CC AAN");
                osdCcBadge.setTextColor(accent);
            } else if (subtitleCount > 0) {
                osdCcBadge.setVisibility(View.VISIBLE);
                osdCcBadge.setText("CC");
                osdCcBadge.setTextColor(0xFFFFFFFF);
            } else {
                osdCcBadge.setVisibility(View.GONE);
            }
        }
        if (osdAudioBadge != null) {
            osdAudioBadge.setVisibility(hasAudio ? View.VISIBLE : View.GONE);
        }

        // Both buttons stay visible and enabled whatever the counts; only the subtitle button dims
        // when no text tracks exist.
        if (btnPlayerAudio != null) {
            btnPlayerAudio.setVisibility(View.VISIBLE);
            btnPlayerAudio.setEnabled(true);
            btnPlayerAudio.setFocusable(true);
            btnPlayerAudio.setAlpha(1.0f);
            // A count of 0 is shown as 1: 0 or 1 gives "Audio (1 track)", 3 gives "Audio (3
            // tracks)".
            attachTooltip(btnPlayerAudio, "Audio (" + (audioCount > 0 ? audioCount : 1) + " track" + (audioCount > 1 ? "s" : "") + ")");
        }

        if (btnPlayerSubtitles != null) {
            btnPlayerSubtitles.setVisibility(View.VISIBLE);
            btnPlayerSubtitles.setEnabled(true);
            btnPlayerSubtitles.setFocusable(true);

            if (subtitleActive) {
                btnPlayerSubtitles.setAlpha(1.0f);
                // Tag and color filter change together; a non-null tag holds the accent color only
                // while subtitles are active.
                btnPlayerSubtitles.setTag(Integer.valueOf(accent)); // Markeer actieve status
                btnPlayerSubtitles.setColorFilter(accent);
                attachTooltip(btnPlayerSubtitles, "Ondertiteling: Actief");
            } else if (subtitleCount > 0) {
                btnPlayerSubtitles.setAlpha(1.0f);
                btnPlayerSubtitles.setTag(null);
                btnPlayerSubtitles.clearColorFilter();
                attachTooltip(btnPlayerSubtitles, "Ondertiteling (" + subtitleCount + " beschikbaar)");
            } else {
                btnPlayerSubtitles.setAlpha(0.75f);
                btnPlayerSubtitles.setTag(null);
                btnPlayerSubtitles.clearColorFilter();
                attachTooltip(btnPlayerSubtitles, "Ondertiteling (CC)");
            }
        }
    }

    /**
     * Starts playback of one stream and rebuilds the OSD for live or VoD, depending on isVod. A
     * null player or a blank URL returns silently and leaves every field untouched. isVod,
     * isCatchupMode and the series or movie fields must be set before the call, because they
     * decide the MIME type, the live settings and which header is shown.
     */
    private void playStream(String streamUrl, String channelName,
                            int channelNum, int streamId) {
        if (player == null || streamUrl == null || streamUrl.trim().isEmpty()) return;

        String formattedUrl = StreamFormatHelper.formatUrl(this,
                streamUrl.trim());
        // The URL is encoded after formatting, so any spaces the helper adds are escaped too.
        if (formattedUrl.contains(" ")) formattedUrl = formattedUrl.replace(" ", "%20");

        // The bypass flag survives a replay of the same streamId, so a retry of that stream skips
        // the MPEG-TS fallback below. It resets only when the id changes.
        if (currentStreamId != streamId) bypassForcedMimeType = false;
        currentStreamUrl  = formattedUrl;
        currentChannelName= channelName;

        currentChannelNum = channelNum;
        hasSentTraktStart = false;
        currentStreamId   = streamId;

        hasTriggeredAutoNextEpisode = false;
        hasCancelledAutoNextEpisode = false;
        hasSkippedIntro = false;
        if (overlaySkipIntro != null) overlaySkipIntro.setVisibility(View.GONE);
        hideNextEpisodeOverlay();
        hasRenderedFirstVideoFrame = false;
        // Each watchdog is removed before it is posted, so at most one of each is pending per
        // stream. The stall check fires after 3.5 s and the connect check after 12 s.
        videoWatchdogHandler.removeCallbacks(videoStallWatchdog);
        videoWatchdogHandler.postDelayed(videoStallWatchdog, 3500);
        // Buffering watchdogs left over from the previous stream are cancelled here, so they
        // cannot act on the new one.
        streamWatchdogHandler.removeCallbacks(streamConnectWatchdog);
        streamWatchdogHandler.removeCallbacks(softBufferCatchUpWatchdog);
        streamWatchdogHandler.removeCallbacks(bufferingStallWatchdog);
        streamWatchdogHandler.postDelayed(streamConnectWatchdog, 12000L);

        // For VoD the shutter covers the old frame until the new video renders. For live it stays
        // hidden, so the last channel's picture remains visible during the zap.
        if (this.playerView != null && isVod) {
            View shutter = this.playerView.findViewById(androidx.media3.ui.R.id.exo_shutter);
            if (shutter != null) shutter.setVisibility(View.VISIBLE);
        } else if (this.playerView != null) {
            View shutter = this.playerView.findViewById(androidx.media3.ui.R.id.exo_shutter);
            if (shutter != null) shutter.setVisibility(View.GONE);
        }

        MediaItem.Builder builder = new MediaItem.Builder()
                .setUri(Uri.parse(formattedUrl));

        // ROOT locale keeps lowercasing independent of the device language, so the extension
        // checks match everywhere.
        String lcUrl = formattedUrl.toLowerCase(java.util.Locale.ROOT);
        
        // This flag is computed apart from the chain below, because it also drives the live
        // configuration and the repeat mode.
        boolean isMp4MkvWebm = lcUrl.endsWith(".mp4") || lcUrl.contains(".mp4?") ||
                              lcUrl.endsWith(".mkv") || lcUrl.contains(".mkv?") ||
                              lcUrl.endsWith(".webm") || lcUrl.contains(".webm?");

        // Pick the container MIME type from the URL; plain live URLs default to MPEG-TS
        if (lcUrl.contains(".m3u8") || lcUrl.contains("/hls/") || lcUrl.contains("m3u8") ||
            lcUrl.contains("output=hls") || lcUrl.contains("format=hls")) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if (lcUrl.contains(".mpd") || lcUrl.contains("format=mpd")) {
            builder.setMimeType(MimeTypes.APPLICATION_MPD);
        } else if (lcUrl.contains(".ism") || lcUrl.contains("/manifest")) {
            builder.setMimeType(MimeTypes.APPLICATION_SS);
        } else if (lcUrl.endsWith(".mp4") || lcUrl.contains(".mp4?")) {
            builder.setMimeType(MimeTypes.VIDEO_MP4);
        } else if (lcUrl.endsWith(".mkv") || lcUrl.contains(".mkv?")) {
            builder.setMimeType(MimeTypes.VIDEO_MATROSKA);
        } else if (lcUrl.endsWith(".webm") || lcUrl.contains(".webm?")) {
            builder.setMimeType(MimeTypes.VIDEO_WEBM);
        } else if (lcUrl.contains(".ts") || lcUrl.contains("output=ts") ||
                   lcUrl.contains("format=ts") || lcUrl.contains("extension=ts")) {
            builder.setMimeType(MimeTypes.VIDEO_MP2T);
        } else if (!isVod && !bypassForcedMimeType && !isMp4MkvWebm) {
            builder.setMimeType(MimeTypes.VIDEO_MP2T);
        }

        if (!isVod && !isMp4MkvWebm && !isCatchupMode && !isTimeshiftActive) {
            // Pinning the speed to 1.0 stops ExoPlayer from speeding up or slowing down to chase
            // the live edge. -9223372036854775807 is C.TIME_UNSET, so the stream's own target
            // offset is used.
            builder.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                 .setMaxPlaybackSpeed(1.0f)
                 .setMinPlaybackSpeed(1.0f)
                    .setTargetOffsetMs(-9223372036854775807L)
                 .build());
        }

        if (!isVod && !isCatchupMode && !isTimeshiftActive && !isMuted) {
            player.setVolume(0f);
        }

        // Passing true resets the position, so a new item never inherits the previous stream's
        // playback position.
        player.setMediaItem(builder.build(), true);
        // A live channel that points at an mp4, mkv or webm file loops forever, like a channel.
        // VoD plays once.
        player.setRepeatMode((!isVod && isMp4MkvWebm) ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        player.prepare();
        eu.dorvato.app.data.util.ZapSpeedTracker.onPrepare();
        player.setPlayWhenReady(true);
        resetAfrState();

        if (isCatchupMode) {
            isTimeshiftActive = true;
            isTimeshiftPaused = false;
            if (btnPlayerLive != null) btnPlayerLive.setVisibility(View.VISIBLE);
            if (osdTimeshiftBadge != null) {
                osdTimeshiftBadge.setVisibility(View.VISIBLE);
                osdTimeshiftBadge.setText("TERUGKIJKEN");
            }
            if (btnPlayerPlayPause != null) {
                btnPlayerPlayPause.setVisibility(View.VISIBLE);
                btnPlayerPlayPause.setImageResource(eu.dorvato.app.R.drawable.ic_pause);
                attachTooltip(btnPlayerPlayPause, "Pauzeren");
            }
        } else {
            isTimeshiftActive = false;
            isTimeshiftPaused = false;
            if (btnPlayerLive != null) btnPlayerLive.setVisibility(View.GONE);
            if (osdTimeshiftBadge != null) osdTimeshiftBadge.setVisibility(View.GONE);
            if (btnPlayerPlayPause != null) {
                btnPlayerPlayPause.setVisibility(View.VISIBLE);
                btnPlayerPlayPause.setImageResource(eu.dorvato.app.R.drawable.ic_pause);
                attachTooltip(btnPlayerPlayPause, "Pauzeren");
            }
        }

        // previousChannel moves only when the id actually changes, so replaying the same channel
        // keeps the earlier channel as the jump-back target.
        if (!isVod) {
            if (currentPlayingChannel != null && currentPlayingChannel.getId() != streamId) {
                previousChannel = currentPlayingChannel;
            }
            currentPlayingChannel = null;
            for (Channel ch : channelList) {
                if (ch.getId() == streamId) {
                    currentPlayingChannel = ch;
                    break;
                }
            }
            // Channels missing from the in-memory list are looked up in the database, but only for
            // positive ids.
            if (currentPlayingChannel == null && streamId > 0) {
                currentPlayingChannel = DatabaseHelper.getInstance(this).getChannelById(streamId);
            }
        }

        this.currentStreamId = streamId;
        // Resetting the counter and dropping queued retries stops a retry for the old stream from
        // restarting it after the zap.
        retryCount = 0; retryHandler.removeCallbacksAndMessages(null);
        // Rapid zapping should record only the channel the user settles on. The 1.5 s debounce
        // cancels the pending save for each earlier channel.
        if (!isVod && streamId > 0) {
            recentChannelDebounceHandler.removeCallbacks(recentChannelDebounceRunnable);
            // catId and the URL are captured now, so a later change to categoryId does not alter
            // what gets saved. isCatchupMode is still read when the task runs.
            final String catId = categoryId;
            final String streamUrlSnapshot = formattedUrl;
            recentChannelDebounceRunnable = new Runnable() {
                @Override public void run() {
                    // Database and preference writes run off the main thread. Any exception is
                    // swallowed, so a failed save never affects playback.
                    new Thread(new Runnable() {
                        @Override public void run() {
                            try {
                                android.content.SharedPreferences sp = getSharedPreferences("dorvato_prefs",
                                        android.content.Context.MODE_PRIVATE);
                                // Parental control counts as on when the preference is missing. A
                                // locked channel is kept out of both the recent list and the
                                // last-channel preferences.
                                boolean par = sp.getBoolean("parental_enabled", true);
                                if (par && DatabaseHelper.getInstance(PlayerActivity.this)
                                        .isChannelParentalLocked(streamId, catId, channelName)) return;
                                DatabaseHelper.getInstance(PlayerActivity.this).addRecentChannel(streamId);
                                // Catch-up URLs are never stored as the last channel, so a restart
                                // resumes live TV rather than a past programme.
                                if (!isCatchupMode && streamUrlSnapshot != null && !streamUrlSnapshot.isEmpty()) {
                                    sp.edit()
                                     .putInt("last_channel_id", streamId)
                                     .putString("last_channel_url", streamUrlSnapshot)
                                     .putString("last_channel_name", channelName != null ? channelName : "")
                                     .putInt("last_channel_num", channelNum)
                                     .putString("last_category_id", catId != null ? catId : "ALL")
                                     .apply();
                                }
                            } catch (Exception ignored) {}
                        }
                    }).start();
                }
            };
            recentChannelDebounceHandler.postDelayed(recentChannelDebounceRunnable, 1500);
        }
        hideNoSignal();

        // The loading indicator waits 800 ms for VoD and 1500 ms for live. A fast start never
        // shows it.
        long loadingDelay = isVod ? 800L : 1500L;
        scheduleShowLoading(loadingDelay);

        if (!isVod) {

            if (osdLiveHeader != null) osdLiveHeader.setVisibility(View.VISIBLE);
            if (osdVodHeader != null) osdVodHeader.setVisibility(View.GONE);
            if (osdExtendedLayout != null) osdExtendedLayout.setVisibility(View.VISIBLE);
            if (layoutVodTransport != null) layoutVodTransport.setVisibility(View.GONE);
            // On live, the timeline shows only in catch-up or timeshift, where seeking is
            // possible.
            if (layoutVodTimeline != null) layoutVodTimeline.setVisibility(isCatchupMode || isTimeshiftActive ? View.VISIBLE : View.GONE);
            if (btnPlayerChannels != null) btnPlayerChannels.setVisibility(View.VISIBLE);
            if (btnPlayerGuide != null) btnPlayerGuide.setVisibility(View.VISIBLE);
            if (btnPlayerPrevious != null) btnPlayerPrevious.setVisibility(View.GONE);
            if (btnPlayerNext != null) btnPlayerNext.setVisibility(View.GONE);
            if (btnVodRewind10 != null) btnVodRewind10.setVisibility(isTimeshiftActive || isCatchupMode ? View.VISIBLE : View.GONE);
            if (btnVodForward10 != null) btnVodForward10.setVisibility(isTimeshiftActive || isCatchupMode ? View.VISIBLE : View.GONE);
            if (btnVodNextEpisode != null) btnVodNextEpisode.setVisibility(View.GONE);
            if (btnPlayerPlayPause != null) {
                btnPlayerPlayPause.setVisibility(View.VISIBLE);
                btnPlayerPlayPause.setImageResource(eu.dorvato.app.R.drawable.ic_pause);
                attachTooltip(btnPlayerPlayPause, "Pauzeren");
            }
            if (btnPlayerFav != null) {
                btnPlayerFav.setVisibility(View.VISIBLE);
                boolean isFav = (currentPlayingChannel != null) ? currentPlayingChannel.isFavorite() : false;
                btnPlayerFav.setImageResource(isFav ? eu.dorvato.app.R.drawable.ic_star_fav_filled : eu.dorvato.app.R.drawable.ic_star_fav);
                attachTooltip(btnPlayerFav, isFav ? "Verwijderen uit favorieten" : "Toevoegen aan favorieten");
            }
            if (btnPlayerAudio != null) btnPlayerAudio.setVisibility(View.VISIBLE);
            if (btnPlayerSubtitles != null) btnPlayerSubtitles.setVisibility(View.VISIBLE);
            updateTrackAvailability(player != null ? player.getCurrentTracks() : null);
            if (btnPlayerAspect != null) btnPlayerAspect.setVisibility(View.VISIBLE);
            if (btnPlayerSleep != null) btnPlayerSleep.setVisibility(View.VISIBLE);
            if (btnPlayerMore != null) btnPlayerMore.setVisibility(View.VISIBLE);

            // These views are dereferenced without null checks, so they must be bound before the
            // first call.
            osdChannelNum.setText(String.valueOf(channelNum));
            osdChannelName.setText(channelName != null ? channelName : "DorvaTo");


            // The category label comes from the intent extra when present. Otherwise FAV shows
            // "Favorieten", null or ALL shows "Live TV", and any other category id is shown as it
            // is.
            if (tvOsdCategoryName != null) {
                String catName = getIntent().getStringExtra("category_name");
                if (catName == null || catName.isEmpty()) {
                    String resolvedCat = currentPlayingChannel != null ? currentPlayingChannel.getCategoryId() : categoryId;
                    if ("FAV".equalsIgnoreCase(resolvedCat)) catName = "Favorieten";
                    else if (resolvedCat == null || "ALL".equalsIgnoreCase(resolvedCat)) catName = "Live TV";
                    else catName = resolvedCat;
                }
                tvOsdCategoryName.setText(catName);
            }

            if (isCatchupMode && catchupProgramTitle != null && !catchupProgramTitle.isEmpty()) {
                osdProgramTitle.setText(catchupProgramTitle);
            } else if (currentPlayingChannel != null && currentPlayingChannel.hasEpg()) {
                osdProgramTitle.setText(currentPlayingChannel.getCurrentProgram());
                if (currentPlayingChannel.getProgramTime() != null && !currentPlayingChannel.getProgramTime().isEmpty()) {
                    osdProgramDuration.setText(currentPlayingChannel.getProgramTime());
                }
                if (currentPlayingChannel.getProgramDesc() != null && !currentPlayingChannel.getProgramDesc().isEmpty()) {
                    osdProgramDesc.setText(currentPlayingChannel.getProgramDesc());
                }
                if (osdProgress != null) {
                    osdProgress.setProgress(currentPlayingChannel.getProgress());
                    osdProgress.setVisibility(View.VISIBLE);
                }
                if (osdLiveEpgProgress != null) {
                    osdLiveEpgProgress.setProgress(currentPlayingChannel.getProgress());
                    osdLiveEpgProgress.setVisibility(View.VISIBLE);
                }
            } else {
                osdProgramTitle.setText("Geen programma-informatie");
                osdProgramDuration.setText("");
                osdProgramDesc.setText("");
                if (osdProgress != null) {
                    osdProgress.setProgress(0);
                    osdProgress.setVisibility(View.INVISIBLE);
                }
                if (osdLiveEpgProgress != null) {
                    osdLiveEpgProgress.setProgress(0);
                    osdLiveEpgProgress.setVisibility(View.GONE);
                }
            }

            if (osdNextProgram != null) osdNextProgram.setText("");

            if (isCatchupMode) {
                isTimeshiftActive = true;
                if (osdTimeshiftBadge != null) {
                    osdTimeshiftBadge.setText("Catch-up");
                    osdTimeshiftBadge.setVisibility(View.VISIBLE);
                }
                if (btnPlayerLive != null) {
                    btnPlayerLive.setVisibility(View.VISIBLE);
                }
            }


            // The logo loads only for channels found in channelList. A channel resolved from the
            // database gets no logo here.
            for (Channel ch : channelList) {
                if (ch.getId() == streamId) {
                    ImageLoader.getInstance(this).loadChannelLogo(
                            ch.getLogoUrl(), osdChannelLogo, ch.getName(), 120, 80);
                    break;
                }
            }

            // Radio mode is recomputed on every live zap. The VoD branch always turns it off.
            boolean isRadioChannel = isRadioChannel(currentPlayingChannel, channelName, categoryId);
            String logoUrl = currentPlayingChannel != null ? currentPlayingChannel.getLogoUrl() : null;
            String programTitle = (currentPlayingChannel != null && currentPlayingChannel.hasEpg())
                    ? currentPlayingChannel.getCurrentProgram() : "Live Audio Uitzending";
            updateRadioMode(isRadioChannel, channelName, logoUrl, programTitle);
        } else {
            updateRadioMode(false, null, null, null);

            if (osdLiveHeader != null) osdLiveHeader.setVisibility(View.GONE);
            if (osdVodHeader != null) osdVodHeader.setVisibility(View.VISIBLE);
            
            if (osdExtendedLayout != null) osdExtendedLayout.setVisibility(View.GONE);
            
            if (layoutVodTransport != null) layoutVodTransport.setVisibility(View.GONE);

            if (btnPlayerChannels != null) btnPlayerChannels.setVisibility(View.GONE);
            if (btnPlayerGuide != null) btnPlayerGuide.setVisibility(View.GONE);

            if (btnPlayerFav != null) btnPlayerFav.setVisibility(View.GONE);


            if (btnPlayerPrevious != null) btnPlayerPrevious.setVisibility(View.GONE);
            if (btnPlayerNext != null) btnPlayerNext.setVisibility(View.GONE);
            if (btnVodRewind10 != null) btnVodRewind10.setVisibility(View.VISIBLE);
            if (btnVodForward10 != null) btnVodForward10.setVisibility(View.VISIBLE);
            if (btnPlayerPlayPause != null) {
                btnPlayerPlayPause.setVisibility(View.VISIBLE);
                btnPlayerPlayPause.setImageResource(eu.dorvato.app.R.drawable.ic_pause);
                attachTooltip(btnPlayerPlayPause, "Pauzeren");
            }
            if (btnPlayerAudio != null) btnPlayerAudio.setVisibility(View.VISIBLE);
            if (btnPlayerSubtitles != null) btnPlayerSubtitles.setVisibility(View.VISIBLE);
            updateTrackAvailability(player != null ? player.getCurrentTracks() : null);
            if (btnPlayerAspect != null) btnPlayerAspect.setVisibility(View.VISIBLE);
            if (btnPlayerSleep != null) btnPlayerSleep.setVisibility(View.VISIBLE);
            if (btnPlayerMore != null) btnPlayerMore.setVisibility(View.VISIBLE);

            if (seriesName != null && !seriesName.isEmpty()) {
                if (tvVodTitle != null) tvVodTitle.setText(seriesName);

                // The subtitle is the season prefix plus a two-digit episode number. Episode 5
                // gives "E05", 123 gives "E123", and 0 or less shows as "E01".
                String seasonWord = parseSeasonCode(seasonName);
                String epStr = String.format(Locale.getDefault(), "E%02d",
                        episodeNum > 0 ? episodeNum : 1);
                String subtitle = seasonWord + epStr;
                if (episodeTitle != null && !episodeTitle.isEmpty()) subtitle += " — " + episodeTitle;
                
                if (tvVodSubtitle != null) {
                    tvVodSubtitle.setText(subtitle);
                    tvVodSubtitle.setVisibility(View.VISIBLE);
                }
                if (tvVodQualityBadge != null) tvVodQualityBadge.setText("SERIE");

                // The next-episode button needs both the flag and a URL to play.
                if (btnVodNextEpisode != null) {
                    btnVodNextEpisode.setVisibility(
                        (hasNextEpisode && nextStreamUrl != null) ? View.VISIBLE : View.GONE);
                }
            } else {
                String title;
                if (movieTitle != null && !movieTitle.isEmpty()) {
                    title = movieTitle;
                } else {
                    title = (channelName != null) ? channelName : "Film";
                }

                // The year is appended only when the title doesn't already contain it. For
                // example, "Film" with 2020 gives "Film (2020)", while "Film 2020" stays as it is.
                if (movieYear != null && !movieYear.isEmpty()) {
                    if (!title.contains(movieYear)) {
                        title += " (" + movieYear + ")";
                    }
                }

                if (tvVodTitle != null) tvVodTitle.setText(title);
                if (tvVodSubtitle != null) tvVodSubtitle.setVisibility(View.GONE);
                if (tvVodQualityBadge != null) tvVodQualityBadge.setText("FILM");
                if (btnVodNextEpisode != null) btnVodNextEpisode.setVisibility(View.GONE);
            }

            if (layoutVodTimeline != null) layoutVodTimeline.setVisibility(View.VISIBLE);



            if (osdLiveEpgProgress != null) osdLiveEpgProgress.setVisibility(View.GONE);

            // The timeline starts at zero for every new VoD item, so the previous item's position
            // never shows.
            if (vodSeekBar != null) vodSeekBar.setProgress(0);
            if (tvVodPosition != null) tvVodPosition.setText("00:00");
            if (tvVodDuration != null) tvVodDuration.setText("00:00");
        }

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        osdTime.setText(sdf.format(new Date()));

        showShortOsd();

        // The 350 ms debounce fetches EPG only for the channel the user stops on. Catch-up skips
        // it, and VoD loads subtitles at once instead.
        if (!isVod && streamId > 0 && !isCatchupMode) {
            epgDebounceHandler.removeCallbacks(epgDebounceRunnable);
            epgDebounceRunnable = new Runnable() {
                @Override public void run() {
                    fetchEpg(streamId);
                }
            };
            epgDebounceHandler.postDelayed(epgDebounceRunnable, 350);
        } else if (isVod && streamId > 0) {
            fetchVodSubtitles(streamId, formattedUrl);
        }
    }

    /**
     * Local broadcasts only reach this receiver from inside the app process.
     */
    private void registerEpgSyncReceiver() {
        epgSyncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // VOD and catch-up have no live programme to refresh. A stream id of 0 or less
                // means no live channel is known.
                if (isVod || isCatchupMode || currentStreamId <= 0) return;
                fetchEpg(currentStreamId); // Herlaad huidige programma na achtergrondsynchronisatie
            }
        };
        IntentFilter filter = new IntentFilter("eu.dorvato.epg.synced");
        LocalBroadcastManager.getInstance(this).registerReceiver(epgSyncReceiver, filter);
    }

    private void registerReminderAlertReceiver() {
        reminderAlertReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || isFinishing()) return;
                if (isDestroyed()) return;
                
                String chName = intent.getStringExtra("channel_name");
                String programTitle = intent.getStringExtra("program_title");
                String chUrl = intent.getStringExtra("channel_url");
                int chNum = intent.getIntExtra("channel_num", 0);
                int streamId = intent.getIntExtra("stream_id", 0);
                
                // Als we al op deze zender kijken, hoeven we geen melding te tonen
                if (streamId > 0 && streamId == currentStreamId) {
                    return;
                }
                
                // Toon dialoogvenster bovenop de video player
                DialogHelper.showConfirmationCard(PlayerActivity.this,
                        "Herinnering: " + (chName != null ? chName : "TV"),
                        (programTitle != null ? programTitle : "Programma") + " begint nu!\nWil je nu overschakelen?",
                        "Nu Kijken", new Runnable() {
                    @Override
                    public void run() {
                        // A reminder without a channel URL only closes the card. Nothing is
                        // played.
                        if (chUrl != null && !chUrl.isEmpty()) {
                            playStream(chUrl, chName, chNum, streamId);
                            showShortOsd();
                        }
                    }
                }, "Sluiten", null);
            }
        };
        IntentFilter filter = new IntentFilter("eu.dorvato.app.REMINDER_ALERT");
        // From Android 13 on, runtime receivers must state whether they are exported. NOT_EXPORTED
        // limits this one to broadcasts from this app; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(reminderAlertReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(reminderAlertReceiver, filter);
        }
    }

    /**
     * Haal ondertiteling op via de Xtream Codes API en voeg ze toe aan het huidige media-item
     */
    private void fetchVodSubtitles(final int vodId, final String streamUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences prefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
                    String baseUrl = prefs.getString("xtream_server", "");
                    String user = prefs.getString("xtream_user", "");
                    String pass = prefs.getString("xtream_pass", "");
                    
                    // Stored credentials win. The stream URL is parsed only when one of the three
                    // preferences is empty.
                    if (baseUrl.isEmpty() || user.isEmpty() || pass.isEmpty()) {
                        if (streamUrl != null && !streamUrl.isEmpty()) {
                            Uri u = Uri.parse(streamUrl);
                            baseUrl = u.getScheme() + "://" + u.getAuthority();
                            String path = u.getPath();
                            if (path != null) {
                                // A leading "/" makes the first split element empty. For
                                // "/movie/u/p/12.mp4" the parts are ["", "movie", "u", "p",
                                // "12.mp4"], so parts[2] is the user and parts[3] the password.
                                String[] parts = path.split("/");
                                if (parts.length >= 4) {
                                    user = parts[2];
                                    pass = parts[3];
                                }
                            }
                        }
                    }
                    
                    // With credentials still incomplete no request is made at all.
                    if (baseUrl.isEmpty() || user.isEmpty() || pass.isEmpty()) return;
                    
                    if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
                        baseUrl = "http://" + baseUrl;
                    }
                    if (baseUrl.endsWith("/")) {
                        baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                    }
                    
                    // A non-empty seriesName switches both the action and the parameter name;
                    // vodId is then sent as series_id.
                    String action = "get_vod_info";
                    if (seriesName != null && !seriesName.isEmpty()) {
                        action = "get_series_info";
                    }
                    
                    String apiUrl = baseUrl + "/player_api.php?username=" + Uri.encode(user) + "&password=" + Uri.encode(pass) + "&action=" + action + 
                                    (seriesName != null && !seriesName.isEmpty() ? "&series_id=" + vodId : "&vod_id=" + vodId);
                    
                    String responseStr = XtreamClient.httpGet(apiUrl);
                    if (responseStr == null || responseStr.isEmpty()) return;
                    
                    JSONObject root = new JSONObject(responseStr);
                    // The subtitle list may sit at the root or under "info". The root is tried
                    // first.
                    JSONArray subsArray = root.optJSONArray("subtitles");
                    if (subsArray == null) {
                        JSONObject info = root.optJSONObject("info");
                        if (info != null) {
                            subsArray = info.optJSONArray("subtitles");
                        }
                    }
                    
                    if (subsArray == null || subsArray.length() == 0) return;
                    
                    final List<MediaItem.SubtitleConfiguration> subConfigs = new ArrayList<MediaItem.SubtitleConfiguration>();
                    for (int j = 0; j < subsArray.length(); j++) {
                        Object subObj = subsArray.get(j);
                        String subUrl = null;
                        // Bare string entries, and objects without "language" or "lang", are
                        // labelled "nl".
                        String lang = "nl";
                        
                        if (subObj instanceof String) {
                            subUrl = (String) subObj;
                        } else if (subObj instanceof JSONObject) {
                            JSONObject subJson = (JSONObject) subObj;
                            // "url" is preferred, then "link". An entry with neither becomes empty
                            // and is skipped below.
                            subUrl = subJson.optString("url", subJson.optString("link", ""));
                            lang = subJson.optString("language", subJson.optString("lang", "nl"));
                        }
                        
                        if (subUrl == null || subUrl.isEmpty()) continue;
                        
                        if (!subUrl.startsWith("http://") && !subUrl.startsWith("https://")) {
                            // Relative paths are joined to the server, with a "/" added when
                            // missing: "subs/a.srt" becomes baseUrl + "/subs/a.srt".
                            subUrl = baseUrl + (subUrl.startsWith("/") ? "" : "/") + subUrl;
                        }
                        
                        // Only a URL ending exactly in ".vtt" (case-sensitive, query included) is
                        // treated as WebVTT; everything else as SubRip.
                        String mimeType = MimeTypes.APPLICATION_SUBRIP;
                        if (subUrl.endsWith(".vtt")) {
                            mimeType = MimeTypes.TEXT_VTT;
                        }
                        
                        MediaItem.SubtitleConfiguration subtitle = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subUrl))
                                .setMimeType(mimeType)
                                .setLanguage(lang)
                                .setLabel(lang.toUpperCase())
                                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                                .build();
                        subConfigs.add(subtitle);
                    }
                    
                    if (!subConfigs.isEmpty()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The request may finish after the activity has closed or the
                                // player is released. In that case the result is dropped.
                                if (player != null && !isFinishing() && !isDestroyed()) {
                                    MediaItem currentItem = player.getCurrentMediaItem();
                                    if (currentItem != null && currentItem.localConfiguration != null) {
                                        // Replacing the media item would restart from the
                                        // beginning. The position and play state are captured
                                        // first so playback continues where it was.
                                        long curPos = player.getCurrentPosition();
                                        boolean isPlaying = player.isPlaying();
                                        
                                        MediaItem updatedItem = currentItem.buildUpon()
                                                .setSubtitleConfigurations(subConfigs)
                                                .build();
                                        
                                        // The position passed here is the one captured just above,
                                        // not re-read after the replacement.
                                        player.setMediaItem(updatedItem, curPos);
                                        if (isPlaying) {
                                            player.play();
                                        }
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Stil falen
                }
            }
        }).start();
    }

    /**
     * The local cache is checked first on a worker thread. The API is asked only when no cached
     * current programme exists for this moment.
     */
    private void fetchEpg(final int streamId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long now = System.currentTimeMillis();
                    final EpgProgram cachedProg = DatabaseHelper.getInstance(PlayerActivity.this).getCachedCurrentEpg(streamId, now);
                    if (cachedProg != null) {
                        final EpgProgram nextProg = DatabaseHelper.getInstance(PlayerActivity.this).getNextEpgProgram(streamId, now);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The user may have switched channel while the lookup ran. Results
                                // for any other stream are discarded.
                                if (currentStreamId != streamId) return;
                                currentEpgProgram = cachedProg;
                                
                                // In catch-up mode the title shown belongs to the replayed
                                // programme and must not be replaced by the live one.
                                if (!isCatchupMode && osdProgramTitle != null) osdProgramTitle.setText(cachedProg.getTitle());
                                if (osdProgramDuration != null && cachedProg != null) {
                                    String start = cachedProg.getStart();
                                    String end = cachedProg.getEnd();
                                    String duration = "";
                                    // start may already hold a full range such as "20:00 - 21:00"
                                    // and is then shown as is. Otherwise start "20:00" and end
                                    // "21:00" are joined into the same form.
                                    if (start != null && start.contains(" - ")) {
                                        duration = start;
                                    } else if (start != null && !start.isEmpty() && end != null && !end.isEmpty()) {
                                        duration = start + " - " + end;
                                    } else if (start != null && !start.isEmpty()) {
                                        duration = start;
                                    } else {
                                        duration = "";
                                    }
                                    osdProgramDuration.setText(duration);
                                }
                                
                                if (vodSeekBar != null && cachedProg != null) {
                                    // The seek bar uses ten times the scale of the OSD progress
                                    // bars: a progress of 45 becomes 450.
                                    vodSeekBar.setProgress(cachedProg.getProgress() * 10);
                                }
                                if (tvVodPosition != null && cachedProg != null && cachedProg.getStart() != null) {
                                    tvVodPosition.setText(cachedProg.getStart());
                                }
                                if (tvVodDuration != null && cachedProg != null && cachedProg.getEnd() != null) {
                                    tvVodDuration.setText(cachedProg.getEnd());
                                }
                                
                                if (osdProgress != null && cachedProg != null) {
                                    osdProgress.setVisibility(View.VISIBLE);
                                    osdProgress.setProgress(cachedProg.getProgress());
                                }
                                if (osdLiveEpgProgress != null && cachedProg != null) {
                                    osdLiveEpgProgress.setVisibility(View.VISIBLE);
                                    osdLiveEpgProgress.setProgress(cachedProg.getProgress());
                                }
                                if (osdProgramDesc != null && cachedProg != null && cachedProg.getDescription() != null) {
                                    osdProgramDesc.setText(cachedProg.getDescription());
                                }
                                // The "next" line in the network path's form, "Volgende: title • 21:00 - 22:00"
                                if (osdNextProgram != null) {
                                    if (nextProg != null) osdNextProgram.setText("Volgende: " + nextProg.getTitle() + " • " + nextProg.getStart() + " - " + nextProg.getEnd());
                                    osdNextProgram.setVisibility(nextProg != null ? View.VISIBLE : View.GONE);
                                }
                            }
                        });
                        // A cache hit ends here so no network request follows.
                        return;
                    }
                    
                    // Fallback: Fetch EPG from API directly
                    fetchEpgFromApi(streamId);
                } catch (Throwable t) {
                    Log.e("PlayerActivity", "Error in fetchEpg thread", t);
                }
            }
        }).start();
    }

    /**
     * Called from the fetchEpg worker. Preferences are read on that thread, and the network work
     * starts on a further thread.
     */
    private void fetchEpgFromApi(final int streamId) {
        SharedPreferences prefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
        String baseUrl = prefs.getString("xtream_server", "");
        String user = prefs.getString("xtream_user", "");
        String pass = prefs.getString("xtream_pass", "");
        // The global shift is added to the per-channel offset below: a shift of 1 with a channel
        // offset of -2 gives -1.
        final int timeShiftHours = prefs.getInt("epg_time_shift_hours", 0);

        if (baseUrl.isEmpty() || user.isEmpty() || pass.isEmpty()) {
            if (currentStreamUrl != null && !currentStreamUrl.isEmpty()) {
                try {
                    Uri uri = Uri.parse(currentStreamUrl);
                    String path = uri.getPath();
                    // Unlike the subtitle lookup, credentials are taken only from "/live/" URLs.
                    // Any other path leaves them empty and the method returns.
                    if (path != null && path.contains("/live/")) {
                        String[] parts = path.split("/");
                        if (parts.length >= 4) {
                            user = parts[2];
                            pass = parts[3];
                            baseUrl = uri.getScheme() + "://" + uri.getAuthority();
                        }
                    }
                } catch (Exception e) {}
            }
        }

        if (baseUrl.isEmpty() || user.isEmpty() || pass.isEmpty()) {
            return;
        }

        if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
            baseUrl = "http://" + baseUrl;
        }
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }

        // Final copies are needed because the anonymous callback captures them.
        final String host = baseUrl;
        final String finalUser = user;
        final String finalPass = pass;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int channelOffset = DatabaseHelper.getInstance(PlayerActivity.this).getChannelEpgOffset(streamId);
                    int effectiveOffset = timeShiftHours + channelOffset;
                    
                    XtreamClient.fetchDetailedEpg(host, finalUser, finalPass, streamId, effectiveOffset, new XtreamClient.DetailedEpgCallback() {
                        @Override
                        public void onEpgLoaded(final EpgProgram current, final String remainingText, final String nextTitle, final String nextTime) {
                            // The programme is stored in the field and saved to the cache before
                            // the UI is posted. This runs on the callback's thread, not the UI
                            // thread.
                            currentEpgProgram = current;
                            DatabaseHelper.getInstance(PlayerActivity.this).saveEpgProgram(streamId, current);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (currentStreamId != streamId) return;
                                    if (isRadioMode && tvRadioTrackInfo != null && current != null) {
                                        String title = current.getTitle();
                                        if (current.getStart() != null && !current.getStart().isEmpty()) {
                                            // Radio shows "start • title", e.g. "20:00 • News".
                                            // Without a start time only the title appears.
                                            title = current.getStart() + " • " + title;
                                        }
                                        tvRadioTrackInfo.setText(title);
                                    }
                                    
                                    if (!isCatchupMode && osdProgramTitle != null) osdProgramTitle.setText(current.getTitle());
                                    if (osdProgramDuration != null) {
                                        String clockTime = current.getStart();
                                        String duration = "";
                                        if (remainingText != null && !remainingText.isEmpty()) {
                                            // Clock time and remaining text share one line, e.g.
                                            // "20:00 " followed by the remaining text.
                                            duration = clockTime + " " + remainingText;
                                        } else {
                                            duration = clockTime;
                                        }
                                        osdProgramDuration.setText(duration);
                                    }
                                    
                                    if (vodSeekBar != null) {
                                        vodSeekBar.setProgress(current.getProgress() * 10);
                                    }
                                    if (tvVodPosition != null && current.getStart() != null) {
                                        tvVodPosition.setText(current.getStart());
                                    }
                                    if (tvVodDuration != null) {
                                        String clockEnd = current.getEnd();
                                        String durationEnd = "";
                                        // The end clock time is preferred. Only when it is null
                                        // does the remaining text fill this field.
                                        if (clockEnd != null) {
                                            durationEnd = clockEnd;
                                        } else if (remainingText != null) {
                                            durationEnd = remainingText;
                                        }
                                        tvVodDuration.setText(durationEnd);
                                    }
                                    
                                    if (osdProgress != null) {
                                        osdProgress.setVisibility(View.VISIBLE);
                                        osdProgress.setProgress(current.getProgress());
                                    }
                                    if (osdLiveEpgProgress != null) {
                                        osdLiveEpgProgress.setVisibility(View.VISIBLE);
                                        osdLiveEpgProgress.setProgress(current.getProgress());
                                    }
                                    if (osdProgramDesc != null && current.getDescription() != null) {
                                        osdProgramDesc.setText(current.getDescription());
                                    }
                                    
                                    String sanitizedNextTitle = EpgProgram.sanitizeTitle(nextTitle);
                                    // These two titles are placeholders, not real programmes, so
                                    // the "next" line is hidden for them as for empty titles.
                                    if (osdNextProgram != null && sanitizedNextTitle != null && !sanitizedNextTitle.isEmpty() && !"Live uitzending".equals(sanitizedNextTitle) && !"Geen programma-informatie".equals(sanitizedNextTitle)) {
                                        String nextStr = "Volgende: " + sanitizedNextTitle;
                                        if (nextTime != null && !nextTime.isEmpty()) {
                                            nextStr += " • " + nextTime;
                                        }
                                        osdNextProgram.setText(nextStr);
                                        osdNextProgram.setVisibility(View.VISIBLE);
                                    } else {
                                        if (osdNextProgram != null) osdNextProgram.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onNoEpg() {
                            // Try to load from database cache
                            long now = System.currentTimeMillis();
                            // A cached programme only updates the field. The OSD keeps whatever it
                            // showed and is not reset.
                            EpgProgram cachedProg = DatabaseHelper.getInstance(PlayerActivity.this).getCachedCurrentEpg(streamId, now);
                            if (cachedProg != null) {
                                currentEpgProgram = cachedProg;
                                return;
                            }

                            // With neither API nor cache data the field is cleared, and the OSD
                            // shows "Live uitzending" with the current clock time.
                            currentEpgProgram = null;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (currentStreamId != streamId) return;
                                    if (osdProgramTitle != null) osdProgramTitle.setText("Live uitzending");
                                    if (osdProgramDuration != null) {
                                        SimpleDateFormat sdf = new SimpleDateFormat(
                                                "HH:mm", Locale.getDefault());
                                        osdProgramDuration.setText(sdf.format(new Date()));
                                    }
                                    if (osdNextProgram != null) osdNextProgram.setVisibility(View.GONE);
                                    if (osdProgress != null) {
                                        osdProgress.setProgress(0);
                                        // The OSD bar becomes INVISIBLE and keeps its layout
                                        // space, while the live bar becomes GONE and frees it.
                                        osdProgress.setVisibility(View.INVISIBLE);
                                    }
                                    if (osdLiveEpgProgress != null) {
                                        osdLiveEpgProgress.setProgress(0);
                                        osdLiveEpgProgress.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    });
                } catch (Throwable t) {
                    Log.e("PlayerActivity", "Error in fetchEpgFromApi worker", t);
                }
            }
        }).start();
    }

    // ── Radio Mode Logic ───────────────────────────────────────────────────────

    private boolean isRadioChannel(Channel channel, String overrideName, String overrideCategory) {
        // Overrides apply only when non-blank. Otherwise the channel's own name and category are
        // used, or null without a channel.
        String name = (overrideName != null && !overrideName.trim().isEmpty())
                ? overrideName
                : (channel != null ? channel.getName() : null);
        String catId = (overrideCategory != null && !overrideCategory.trim().isEmpty())
                ? overrideCategory
                : (channel != null ? channel.getCategoryId() : null);

        // The category is tested before the name. "radio" or "audio" in it wins at once, so "Radio
        // HD" counts as radio.
        if (catId != null) {
            String lowerCat = catId.toLowerCase(Locale.ROOT);
            if (lowerCat.contains("radio") || lowerCat.contains("audio")) {
                return true;
            }
            // Radio keywords must never override obvious TV/video categories.
            if (lowerCat.contains("nederland") || lowerCat.contains("tv") || lowerCat.contains("sport") ||
                lowerCat.contains("film") || lowerCat.contains("movie") || lowerCat.contains("serie") ||
                lowerCat.contains("vod") || lowerCat.contains("4k") || lowerCat.contains("8k") ||
                lowerCat.contains("uhd") || lowerCat.contains("fhd") || lowerCat.contains("hd")) {
                return false;
            }
        }
        if (name != null) {
            String lowerName = name.toLowerCase(Locale.ROOT);
            if (lowerName.contains("radio veronica")) {
                return true;
            }
            // "fm" must be bounded by spaces or the start or end of the name, so names that merely
            // contain those letters are not matched.
            if (lowerName.contains("radio ") || lowerName.endsWith(" radio") ||
                lowerName.contains(" fm ") || lowerName.endsWith(" fm") || lowerName.startsWith("fm ") ||
                lowerName.contains("qmusic") || lowerName.contains("sky radio") ||
                lowerName.contains("slam! radio") || lowerName.contains("slam! fm") ||
                lowerName.contains("radio 538") || lowerName.contains("538 radio") ||
                lowerName.contains("100% nl radio") || lowerName.contains("radio nostalgie") ||
                lowerName.contains("joe fm") || lowerName.contains("sublime fm") ||
                lowerName.contains("arrow classic rock") || lowerName.contains("bnr nieuwsradio")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The video surface is made INVISIBLE rather than GONE, so it keeps its place in the layout
     * while audio plays.
     */
    private void updateRadioMode(boolean isRadio, String stationName, String logoUrl, String trackInfo) {
        isRadioMode = isRadio;
        if (layoutRadioMode != null) {
            layoutRadioMode.setVisibility(isRadio ? View.VISIBLE : View.GONE);
        }
        View videoSurfaceView = (playerView != null) ? playerView.getVideoSurfaceView() : null;
        if (videoSurfaceView != null) {
            videoSurfaceView.setVisibility(isRadio ? View.INVISIBLE : View.VISIBLE);
        }
        if (isRadio) {
            if (tvRadioStationName != null) {
                // A null station name falls back to a generic label. A blank track text shows the
                // live-audio label.
                tvRadioStationName.setText(stationName != null ? stationName : "Radio Station");
            }
            if (tvRadioTrackInfo != null) {
                if (trackInfo != null && !trackInfo.trim().isEmpty()) {
                    tvRadioTrackInfo.setText(trackInfo);
                } else {
                    tvRadioTrackInfo.setText("Live Audio Uitzending");
                }
            }
            if (ivRadioStationLogo != null) {
                // The station name is passed along with the logo URL and a fixed 180 by 180 size.
                ImageLoader.getInstance(this).loadChannelLogo(
                        logoUrl,
                        ivRadioStationLogo,
                        stationName,
                        180, 180);
            }
            startRadioDiscAnimation();
        } else {
            stopRadioDiscAnimation();
        }
    }


    private void startRadioDiscAnimation() {
        if (layoutRadioDisc == null) return;
        // Calling start() on a running animator would restart it from 0 degrees and make the disc
        // jump, so a running spin is left alone.
        if (radioDiscAnimator != null && radioDiscAnimator.isRunning()) return;
        // Built once and reused, so every later start continues with the same settings.
        if (radioDiscAnimator == null) {
            // One full turn takes 12000 ms with a linear interpolator, a steady 30 degrees per
            // second, repeated until cancelled.
            radioDiscAnimator = ObjectAnimator.ofFloat(layoutRadioDisc, "rotation", 0f, 360f);
            radioDiscAnimator.setDuration(12000L);
            radioDiscAnimator.setInterpolator(new LinearInterpolator());
            radioDiscAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        }
        radioDiscAnimator.start();
    }

    private void stopRadioDiscAnimation() {
        if (radioDiscAnimator != null) {
            // cancel() leaves the disc at whatever angle it reached, so rotation is reset to 0 to
            // show it upright. If the animator was never created, the rotation is not touched.
            radioDiscAnimator.cancel();
            if (layoutRadioDisc != null) layoutRadioDisc.setRotation(0f);
        }
    }

    /**
     * Short banner used after a zap. Action row, VOD transport and extended info are hidden, and
     * it auto-hides after a fixed 3500 ms instead of osdTimeoutMs.
     */
    private void showShortOsd() {
        if (osdContainer == null) return;
        isFullOsdVisible = false;
        if (osdActionsLayout != null) osdActionsLayout.setVisibility(View.GONE);
        if (player != null) updateTrackAvailability(player.getCurrentTracks());
        if (layoutVodTransport != null) layoutVodTransport.setVisibility(View.GONE);
        if (osdExtendedLayout != null) osdExtendedLayout.setVisibility(View.GONE);
        osdContainer.setVisibility(View.VISIBLE);
        if (osdTopBar != null) {
            osdTopBar.setVisibility(View.VISIBLE);
            // Some locales write day names in lower case, so the first character is upper-cased.
            // For example, a lower-case "maandag 3 mrt, 14:05" becomes "Maandag 3 mrt, 14:05". The
            // isEmpty check keeps charAt(0) from throwing.
            String dateStr = new SimpleDateFormat("EEEE d MMM, HH:mm", Locale.getDefault()).format(new Date());
            if (!dateStr.isEmpty()) {
                dateStr = Character.toUpperCase(dateStr.charAt(0)) + dateStr.substring(1);
            }
            if (tvOsdDateTime != null) tvOsdDateTime.setText(dateStr);
        }

        boolean isTv = DeviceUtils.isTv(this);
        if (btnPlayerBack != null) {
            btnPlayerBack.setVisibility(isTv ? View.GONE : View.VISIBLE);
            // bringToFront keeps the back button above the other overlays so touches reach it.
            if (!isTv) btnPlayerBack.bringToFront();
        }

        if (layoutTopTouchControls != null) {
            layoutTopTouchControls.setVisibility(View.GONE);
        }

        if (btnSideZapPrev != null) btnSideZapPrev.setVisibility(View.GONE);
        if (btnSideZapNext != null) btnSideZapNext.setVisibility(View.GONE);

        if (btnSideZapPrev != null) {
            // Side zap buttons appear only on touch devices during live playback. They are never
            // shown on TV or for VOD.
            btnSideZapPrev.setVisibility(!isTv && !isVod ? View.VISIBLE : View.GONE);
            if (!isTv && !isVod) btnSideZapPrev.bringToFront();
        }

        if (btnSideZapNext != null) {
            btnSideZapNext.setVisibility(isTv || isVod ? View.GONE : View.VISIBLE);
            if (!isTv && !isVod) btnSideZapNext.bringToFront();
        }

        String timeStr = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        if (osdTime != null) osdTime.setText(timeStr);
        if (osdVodTime != null) osdVodTime.setText(timeStr);

        updateRecordingUi();

        // Removing first means each show restarts the countdown instead of letting an older hide
        // cut the new OSD short.
        osdHandler.removeCallbacks(hideOsdRunnable);
        osdHandler.postDelayed(hideOsdRunnable, 3500);
    }

    /**
     * Full OSD with the action row. The extended programme info appears only for live streams, and
     * it auto-hides after osdTimeoutMs (5000 ms by default).
     */
    private void showFullOsd() {
        if (osdContainer == null) return;
        isFullOsdVisible = true;
        updateRecordingUi();
        if (osdActionsLayout != null) osdActionsLayout.setVisibility(View.VISIBLE);
        if (player != null) updateTrackAvailability(player.getCurrentTracks());
        if (layoutVodTransport != null) layoutVodTransport.setVisibility(View.GONE);
        if (osdExtendedLayout != null) osdExtendedLayout.setVisibility(isVod ? View.GONE : View.VISIBLE);
        osdContainer.setVisibility(View.VISIBLE);
        if (osdTopBar != null) {
            osdTopBar.setVisibility(View.VISIBLE);
            String dateStr = new SimpleDateFormat("EEEE d MMM, HH:mm", Locale.getDefault()).format(new Date());
            if (!dateStr.isEmpty()) {
                dateStr = Character.toUpperCase(dateStr.charAt(0)) + dateStr.substring(1);
            }
            if (tvOsdDateTime != null) tvOsdDateTime.setText(dateStr);
        }

        boolean isTv = DeviceUtils.isTv(this);
        if (btnPlayerBack != null) {
            btnPlayerBack.setVisibility(isTv ? View.GONE : View.VISIBLE);
            if (!isTv) btnPlayerBack.bringToFront();
        }

        if (layoutTopTouchControls != null) {
            layoutTopTouchControls.setVisibility(View.GONE);
        }

        if (btnSideZapPrev != null) btnSideZapPrev.setVisibility(View.GONE);
        if (btnSideZapNext != null) btnSideZapNext.setVisibility(View.GONE);

        if (btnSideZapPrev != null) {
            btnSideZapPrev.setVisibility(!isTv && !isVod ? View.VISIBLE : View.GONE);
            if (!isTv && !isVod) btnSideZapPrev.bringToFront();
        }

        if (btnSideZapNext != null) {
            btnSideZapNext.setVisibility(isTv || isVod ? View.GONE : View.VISIBLE);
            if (!isTv && !isVod) btnSideZapNext.bringToFront();
        }

        String timeStr = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        if (osdTime != null) osdTime.setText(timeStr);
        if (osdVodTime != null) osdVodTime.setText(timeStr);

        osdHandler.removeCallbacks(hideOsdRunnable);
        osdHandler.postDelayed(hideOsdRunnable, osdTimeoutMs);
    }

    private void hideOsd() {
        if (osdContainer != null) osdContainer.setVisibility(View.GONE);
        if (osdTopBar != null) osdTopBar.setVisibility(View.GONE);
        // Unlike the other views, the extended layout is set back to VISIBLE. Both show methods
        // set it again explicitly.
        if (osdExtendedLayout != null) osdExtendedLayout.setVisibility(View.VISIBLE);
        if (osdButtonTooltip != null) osdButtonTooltip.setVisibility(View.GONE);
        if (osdVodScrubBadge != null) osdVodScrubBadge.setVisibility(View.GONE);
        if (btnPlayerBack != null) btnPlayerBack.setVisibility(View.GONE);
        if (layoutTopTouchControls != null) layoutTopTouchControls.setVisibility(View.GONE);
        if (btnSideZapPrev != null) btnSideZapPrev.setVisibility(View.GONE);
        if (btnSideZapNext != null) btnSideZapNext.setVisibility(View.GONE);
        isFullOsdVisible = false;
        osdHandler.removeCallbacks(hideOsdRunnable);
        // The focused control has just been hidden, so focus goes back to the player view to keep
        // D-pad keys reaching the player.
        if (isActionFocused() && playerView != null) playerView.requestFocus();
    }

    /**
     * Always opens the full variant. The short one is used only by the zap banner.
     */
    private void showOsd() {
        showFullOsd();
    }

    private void focusDefaultAction() {
        if (osdContainer == null) return;
        // Posted so the focus request runs after the visibility changes just made are applied. The
        // activity check stops it from acting on a closing screen.
        osdContainer.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) return;
                // Preferred target: VOD tries play/pause, then rewind. Live tries channels, then
                // play/pause. Only visible buttons are tried, since hidden views cannot take
                // focus.
                if (isVod) {
                    if (btnPlayerPlayPause != null && btnPlayerPlayPause.getVisibility() == View.VISIBLE) {
                        btnPlayerPlayPause.requestFocus();
                    } else if (btnVodRewind10 != null && btnVodRewind10.getVisibility() == View.VISIBLE) {
                        btnVodRewind10.requestFocus();
                    }
                } else {
                    if (btnPlayerChannels != null && btnPlayerChannels.getVisibility() == View.VISIBLE) {
                        btnPlayerChannels.requestFocus();
                    } else if (btnPlayerPlayPause != null && btnPlayerPlayPause.getVisibility() == View.VISIBLE) {
                        btnPlayerPlayPause.requestFocus();
                    }
                }
            }
        });
    }

    private void toggleQuickDrawer() {
        if (drawerQuickChannels == null) return;
        // Closing the drawer hands focus back to the player. Opening it first hides the OSD so the
        // two overlays never show together.
        if (drawerQuickChannels.getVisibility() == View.VISIBLE) {
            drawerQuickChannels.setVisibility(View.GONE);
            if (playerView != null) playerView.requestFocus();
        } else {
            if (osdContainer != null) osdContainer.setVisibility(View.GONE);
            if (osdTopBar != null) osdTopBar.setVisibility(View.GONE);
            drawerQuickChannels.setVisibility(View.VISIBLE);
            
            if (quickChannelAdapter != null) {
                quickChannelAdapter.setPlayingChannelId(currentStreamId);
            }

            if (tvDrawerChannelCount != null && !channelList.isEmpty()) {
                // An index of -1 or out of range falls back to the first channel. The label is
                // 1-based, so index 4 of 20 channels shows "5 / 20". It is skipped for an empty
                // list.
                int activeIdx = (currentChannelIndex >= 0 && currentChannelIndex < channelList.size()) ? currentChannelIndex : 0;
                tvDrawerChannelCount.setText((activeIdx + 1) + " / " + channelList.size());
            }
            
            if (rvQuickChannels != null) {
                rvQuickChannels.requestFocus();
                int targetIdx = (currentChannelIndex >= 0 && currentChannelIndex < channelList.size()) ? currentChannelIndex : 0;
                // Scroll to the current channel
                rvQuickChannels.scrollToPosition(targetIdx);
                // Force focus after layout is built if possible.
                // The row view for targetIdx may not exist until the scroll has been laid out, so the
                // lookup is posted. If it is still null, focus stays on the RecyclerView itself.
                rvQuickChannels.post(new Runnable() {
                    @Override
                    public void run() {
                        RecyclerView.ViewHolder holder = rvQuickChannels.findViewHolderForAdapterPosition(targetIdx);
                        if (holder != null && holder.itemView != null) {
                            holder.itemView.requestFocus();
                        }
                    }
                });
            }
        }
    }

    /**
     * True when any OSD control holds focus. hideOsd uses this to decide whether focus must be
     * moved back to the player.
     */
    private boolean isActionFocused() {
        return (osdActionsLayout != null && osdActionsLayout.hasFocus())
                || (btnPlayerChannels != null && btnPlayerChannels.hasFocus())
                || (btnPlayerGuide != null && btnPlayerGuide.hasFocus())
                || (btnPlayerAudio != null && btnPlayerAudio.hasFocus())
                || (btnPlayerSubtitles != null && btnPlayerSubtitles.hasFocus())
                || (btnPlayerRecord != null && btnPlayerRecord.hasFocus())
                || (btnPlayerAspect != null && btnPlayerAspect.hasFocus())
                || (btnPlayerFav != null && btnPlayerFav.hasFocus())
                || (btnPlayerSleep != null && btnPlayerSleep.hasFocus())
                || (btnPlayerMore != null && btnPlayerMore.hasFocus())
                || (btnPlayerPrevious != null && btnPlayerPrevious.hasFocus())
                || (btnPlayerNext != null && btnPlayerNext.hasFocus())
                || (btnPlayerPlayPause != null && btnPlayerPlayPause.hasFocus())
                || (btnPlayerLive != null && btnPlayerLive.hasFocus())
                || (vodSeekBar != null && vodSeekBar.hasFocus())
                || (btnVodRewind10 != null && btnVodRewind10.hasFocus())
                || (btnVodPlayPause != null && btnVodPlayPause.hasFocus())
                || (btnVodForward10 != null && btnVodForward10.hasFocus())
                || (btnVodRestart != null && btnVodRestart.hasFocus())
                || (btnVodNextEpisode != null && btnVodNextEpisode.hasFocus())
                || (btnPlayerBack != null && btnPlayerBack.hasFocus());
    }

    private void showZapBoundaryFeedback(int messageResId) {
        // Cancelling the previous toast makes repeated presses at the first or last channel
        // replace the message instead of queueing several.
        if (zapBoundaryToast != null) {
            zapBoundaryToast.cancel();
        }
        zapBoundaryToast = Toast.makeText(this, messageResId, Toast.LENGTH_SHORT);
        zapBoundaryToast.show();
    }

    /**
     * Fills the banner for the new channel, then shows the short OSD. Without EPG data, fixed
     * fallback texts are used and the current time stands in for the programme time.
     */
    private void updateZapOsdBanner(Channel switchedChannel) {
        if (switchedChannel == null) return;
        if (osdChannelNum != null) osdChannelNum.setText(String.valueOf(switchedChannel.getNumber()));
        if (osdChannelName != null) osdChannelName.setText(switchedChannel.getName() != null ? switchedChannel.getName() : "DorvaTo");
        if (osdProgramTitle != null) osdProgramTitle.setText(switchedChannel.hasEpg() ? switchedChannel.getCurrentProgram() : "Live uitzending");
        if (osdProgramDuration != null) {
            if (switchedChannel.hasEpg() && switchedChannel.getProgramTime() != null && !switchedChannel.getProgramTime().isEmpty()) {
                osdProgramDuration.setText(switchedChannel.getProgramTime());
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                osdProgramDuration.setText(sdf.format(new Date()));
            }
        }
        if (osdProgramDesc != null) {
            osdProgramDesc.setText(switchedChannel.hasEpg() && switchedChannel.getProgramDesc() != null ? switchedChannel.getProgramDesc() : "");
        }
        if (osdProgress != null) {
            osdProgress.setProgress(switchedChannel.hasEpg() ? switchedChannel.getProgress() : 0);
            // INVISIBLE keeps the space of this bar, while the live EPG bar below uses GONE and
            // collapses.
            osdProgress.setVisibility(switchedChannel.hasEpg() ? View.VISIBLE : View.INVISIBLE);
        }
        if (osdLiveEpgProgress != null) {
            osdLiveEpgProgress.setProgress(switchedChannel.hasEpg() ? switchedChannel.getProgress() : 0);
            osdLiveEpgProgress.setVisibility(switchedChannel.hasEpg() ? View.VISIBLE : View.GONE);
        }
        if (osdChannelLogo != null) {
            ImageLoader.getInstance(this).loadChannelLogo(
                    switchedChannel.getLogoUrl(), osdChannelLogo, switchedChannel.getName(), 120, 80);
        }
        showShortOsd();
    }

    /**
     * Toont de mini-guide voor het kanaal dat direction (+1/-1) plaatsen van de huidige doel-index ligt.
     * Zonder kanaallijst gebeurt er niets.
     */
    private void showMiniGuideOverlay(int direction) {
        if (channelList == null || channelList.isEmpty()) return;

        if (!isMiniGuideActive) {
            isMiniGuideActive = true;
            // Stel de initiële doel-index in op de huidige live-playing kanaal
            if (currentChannelIndex < 0 && currentStreamId > 0) {
                for (int i = 0; i < channelList.size(); i++) {
                    if (channelList.get(i).getId() == currentStreamId) {
                        currentChannelIndex = i;
                        break;
                    }
                }
            }
            // The target starts at the playing channel and is shifted once below, so the first
            // press already shows the neighbouring channel rather than the current one.
            miniGuideTargetIndex = currentChannelIndex >= 0 ? currentChannelIndex : 0;
        }

        // Schuif de doel-index cyclisch op en haal de nieuwe kanaal-gegevens op om mee te tonen
        int size = channelList.size();
        // Cyclic step; adding size keeps the sum non-negative for direction -1. With 10 channels,
        // index 0 and -1 gives 9; index 9 and +1 gives 0.
        miniGuideTargetIndex = (miniGuideTargetIndex + direction + size) % size;
        Channel miniGuideChannel = channelList.get(miniGuideTargetIndex);
        if (miniGuideChannel == null) return;

        // Reset de 6-seconden teller
        miniGuideTimeoutHandler.removeCallbacks(hideMiniGuideRunnable);
        // Every press restarts the 6-second countdown, so the guide hides 6 s after the last
        // press.
        miniGuideTimeoutHandler.postDelayed(hideMiniGuideRunnable, 6000);

        // Maak de container zichtbaar onderin het scherm
        if (osdContainer != null) osdContainer.setVisibility(View.VISIBLE);

        // Verberg de actiebalk en toon de EPG-regels
        if (osdActionsLayout != null) osdActionsLayout.setVisibility(View.GONE);
        if (osdExtendedLayout != null) osdExtendedLayout.setVisibility(View.VISIBLE);

        // Werk de Top Bar bij met de actuele datum en tijd
        if (osdTopBar != null) {
            osdTopBar.setVisibility(View.VISIBLE);
            String dayOfWeek = new SimpleDateFormat("EEEE d MMM, HH:mm", java.util.Locale.getDefault()).format(new Date());
            // Maak de eerste letter van de dag hoofdletter
            if (!dayOfWeek.isEmpty()) {
                // Capitalises the first letter, because some locales write weekday names in lower
                // case.
                dayOfWeek = Character.toUpperCase(dayOfWeek.charAt(0)) + dayOfWeek.substring(1);
            }
            if (tvOsdDateTime != null) {
                tvOsdDateTime.setText(dayOfWeek);
            }
        }
        // Werk het kanaalnummer van het doel-kanaal bij
        if (osdChannelNum != null) osdChannelNum.setText(String.valueOf(miniGuideChannel.getNumber()));

        // Werk de naam van het doel-kanaal bij
        if (osdChannelName != null) osdChannelName.setText(miniGuideChannel.getName() != null ? miniGuideChannel.getName() : "DorvaTo");

        // Laad het logo van het doel-kanaal
        if (osdChannelLogo != null) {
            ImageLoader.getInstance(this).loadChannelLogo(miniGuideChannel.getLogoUrl(), osdChannelLogo, miniGuideChannel.getName(), 120, 80);
        }

        // Laad de live EPG-informatie van het doel-kanaal
        long now = System.currentTimeMillis();
        EpgProgram cachedEpg = null;
        if (miniGuideChannel.hasEpg()) {
            cachedEpg = new EpgProgram(String.valueOf(miniGuideChannel.getId()),
                miniGuideChannel.getCurrentProgram(), miniGuideChannel.getProgramTime(), "",
                miniGuideChannel.getProgramDesc(), miniGuideChannel.getProgress());
        }
        // Channel-supplied EPG fields take priority; the database cache is only the fallback.
        if (cachedEpg == null) {
            cachedEpg = DatabaseHelper.getInstance(this).getCachedCurrentEpg(miniGuideChannel.getId(), now);
        }

        // This placeholder title counts as no EPG, so the generic live text is shown instead.
        if (cachedEpg != null && !"Geen programma-informatie".equals(cachedEpg.getTitle())) {
            if (osdProgramTitle != null) osdProgramTitle.setText(cachedEpg.getTitle());
            if (osdProgramDuration != null) osdProgramDuration.setText(cachedEpg.getStart() != null ? cachedEpg.getStart() : "");
            if (osdProgramDesc != null) osdProgramDesc.setText(cachedEpg.getDescription() != null ? cachedEpg.getDescription() : "");

            if (osdProgress != null) {
                osdProgress.setProgress(cachedEpg.getProgress());
                osdProgress.setVisibility(View.VISIBLE);
            }
            if (osdLiveEpgProgress != null) {
                osdLiveEpgProgress.setProgress(cachedEpg.getProgress());
                osdLiveEpgProgress.setVisibility(View.VISIBLE);
            }
        } else {
            if (osdProgramTitle != null) osdProgramTitle.setText("Live uitzending");
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault());
            if (osdProgramDuration != null) osdProgramDuration.setText(sdf.format(new java.util.Date()));
            if (osdProgramDesc != null) osdProgramDesc.setText("");
            if (osdProgress != null) osdProgress.setVisibility(View.INVISIBLE);
            if (osdLiveEpgProgress != null) osdLiveEpgProgress.setVisibility(View.GONE);
        }

        // Haal de volgende programma-informatie op de achtergrond op
        final int targetId = miniGuideChannel.getId();
        // A new thread per guide step; views are touched only through runOnUiThread, and any
        // failure leaves the next-programme line unchanged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long currentQueryTime = System.currentTimeMillis();
                    // Window of four hours (14,400,000 ms) from now.
                    List<EpgSlot> slots = DatabaseHelper.getInstance(PlayerActivity.this).getEpgSlots(targetId, currentQueryTime, currentQueryTime + 4 * 3600000L);
                    EpgSlot next = null;
                    if (slots != null) {
                        for (EpgSlot slot : slots) {
                            // Takes the first returned slot that starts after now, which skips the
                            // programme currently on air.
                            if (slot.getStartMs() > currentQueryTime) { next = slot; break; }
                        }
                    }
                    final EpgSlot finalNext = next;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The lookup finishes later on a background thread. Its result is
                            // applied only while the guide is still open and still targets this
                            // same channel, so a fast scroll cannot show another channel's next
                            // programme.
                            if (isMiniGuideActive && miniGuideTargetIndex >= 0 && miniGuideTargetIndex < channelList.size()) {
                                Channel targetCheck = channelList.get(miniGuideTargetIndex);
                                // Compared by id rather than index alone, because the target may
                                // have moved while the query ran.
                                if (targetCheck.getId() == targetId) {
                                    if (osdNextProgram != null) {
                                        if (finalNext != null && finalNext.getTitle() != null && !finalNext.getTitle().isEmpty()) {
                                            String cleanTitle = EpgProgram.sanitizeTitle(finalNext.getTitle());
                                            if (!"Live uitzending".equals(cleanTitle) && !"Geen programma-informatie".equals(cleanTitle)) {
                                                java.text.SimpleDateFormat sdf2 = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault());
                                                String timeStr = sdf2.format(new java.util.Date(finalNext.getStartMs()));
                                                osdNextProgram.setText("Straks: " + cleanTitle + " • " + timeStr);
                                                osdNextProgram.setVisibility(View.VISIBLE);
                                            } else {
                                                osdNextProgram.setVisibility(View.GONE);
                                            }
                                        } else {
                                            osdNextProgram.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception ignored) {}
            }
        }).start();

        if (osdButtonTooltip != null) {
            osdButtonTooltip.setText("Druk op OK om over te schakelen naar " + (miniGuideChannel.getName() != null ? miniGuideChannel.getName() : "deze zender"));
            osdButtonTooltip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stuurt een lichte HEAD-request naar de stream-URL van het volgende kanaal om de
     * verbinding vooraf op te warmen. Fire-and-forget, alleen voor live (niet voor VOD).
     */
    private void warmupAdjacentChannelConnection() {
        if (isVod) return;  // only Live TV, not VOD
        if (channelList == null || channelList.isEmpty()) return;
        // Only the following channel is warmed up, and there is no wrap from the last channel to
        // the first.
        int nextIdx = currentChannelIndex + 1;
        if (nextIdx >= channelList.size()) return;
        Channel nextChannel = channelList.get(nextIdx);
        if (nextChannel == null || nextChannel.getStreamUrl() == null
                || nextChannel.getStreamUrl().isEmpty()) return;
        okhttp3.OkHttpClient client = PlayerDataSourceHelper.getOkHttpClient();
        okhttp3.Request req = new okhttp3.Request.Builder()
            .url(nextChannel.getStreamUrl())
            .head()
            .header("User-Agent", PlayerDataSourceHelper.getUserAgent(this))
            .build();
        // Asynchronous, so the UI thread never waits on the request.
        client.newCall(req).enqueue(new okhttp3.Callback() {
            @Override public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                // The response must be closed to release the pooled connection; the body is not
                // needed.
                try { response.close(); } catch (Exception ignored) {}
            }
            @Override public void onFailure(okhttp3.Call call, IOException e) {
                // Warm-up is best-effort; failures are ignored
            }
        });
    }

    private void switchChannel(final int direction) {
        if (channelList == null || channelList.isEmpty()) return;
        final int validChannelSize = channelList.size();
        
        // Early exit for single channel in list
        if (validChannelSize == 1) {
            // With a single channel there is nothing to zap to, so only boundary feedback is
            // shown.
            showZapBoundaryFeedback(direction > 0 ? R.string.zap_boundary_end : R.string.zap_boundary_start);
            return;
        }
        
        // Fallback: als currentChannelIndex -1 is, bepaal index op basis van opgeslagen currentStreamId.
        if (currentChannelIndex < 0 && currentStreamId > 0) {
            for (int i = 0; i < channelList.size(); i++) {
                if (channelList.get(i).getId() == currentStreamId) {
                    currentChannelIndex = i;
                    break;
                }
            }
        }
        // Clamp a stale index into range before stepping, for example after the list shrank.
        if (currentChannelIndex < 0) currentChannelIndex = 0;
        if (currentChannelIndex >= channelList.size()) {
            currentChannelIndex = channelList.size() - 1;
        }
        int next = currentChannelIndex + direction;
        // Zapping wraps around at both ends of the list.
        if (next < 0) next = channelList.size() - 1;
        else if (next >= channelList.size()) next = 0;

        if (channelList == null || next < 0 || next >= channelList.size()) return;

        final Channel ch = channelList.get(next);
        if (ch == null) return;

        ZapSpeedTracker.onZapStart(ch.getName(), ch.getNumber(), ch.getId());

        // Ouderlijk toezicht: een vergrendeld kanaal vraagt eerst om de PIN,
        // tenzij de categorie in deze sessie al ontgrendeld is.
        boolean pinRequired = prefs.getBoolean("parental_enabled", true);
        // A category unlocked earlier in this session skips the per-channel lock lookup.
        final boolean unlockedInSession = categoryId != null
            && sessionUnlockedCategories.contains(categoryId);
        if (pinRequired && !unlockedInSession) {
            boolean locked = DatabaseHelper.getInstance(this)
                .isChannelParentalLocked(ch.getId(), categoryId, ch.getName());
            if (locked) {
                // PIN-vraag: debounce-runnable mag niet stiekem alsnog spelen.
                zapDebounceHandler.removeCallbacksAndMessages(null);
                final int targetIndex = next;
                setActiveDialog(PinKeypadDialog.show(this, ch.getName(), getString(R.string.dialog_parental_msg),
                    () -> {
                        // PIN OK → speel het doelkanaal af
                        currentChannelIndex = targetIndex;
                        playStream(ch.getStreamUrl(), ch.getName(), ch.getNumber(), ch.getId());
                    }));
                return;
            }
        }

        // The index is updated immediately so repeated presses keep stepping from the new
        // position. Only the stream start waits for the debounce.
        currentChannelIndex = next;
        // Live-TV zap: alleen UI-banner direct updaten, stream pas na korte delay
        updateZapOsdBanner(ch);
        if (zapDebounceRunnable != null) {
            zapDebounceHandler.removeCallbacks(zapDebounceRunnable);
        }
        zapDebounceRunnable = () -> {
            // Skips playback if the activity closed during the delay.
            if (!isFinishing() && !isDestroyed()) {
                playStream(ch.getStreamUrl(), ch.getName(), ch.getNumber(), ch.getId());
            }
        };
        // Each press cancels the previous runnable, so within a burst of presses only the last
        // channel, 120 ms after the final press, is actually played.
        zapDebounceHandler.postDelayed(zapDebounceRunnable, 120L);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // VOLLEDIG INVULBARE ALGEMENE KEY DISPATCHER
    // ══════════════════════════════════════════════════════════════════════════
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Key events that arrive within 350 ms of a dialog closing are swallowed, so the press
        // that closed the dialog cannot also trigger a player action. onKeyUp applies the same
        // window.
        if (android.os.SystemClock.uptimeMillis() - lastDialogDismissTime < 350) {
            return true; // Absorb keys shortly after a dialog was dismissed
        }
        // ── BAN 0: VOLUME MUTE ──
        if (keyCode == android.view.KeyEvent.KEYCODE_VOLUME_MUTE) {
            // Mute only changes the player volume, not the system volume. The key is consumed even
            // when there is no player.
            if (player != null) {
                isMuted = !isMuted;
                player.setVolume(isMuted ? 0f : 1f);
                android.widget.Toast.makeText(this, isMuted ? "Geluid gedempt (Mute)" : "Geluid hersteld", android.widget.Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        // ── BAN 1: VOD PLAY/PAUSE ──
        if (keyCode == android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            togglePlayPause();
            return true;
        }
        if (keyCode == android.view.KeyEvent.KEYCODE_MEDIA_PLAY) {
            // When live playback is paused for timeshift, PLAY goes through togglePlayPause
            // instead of calling play() directly.
            if (!isVod && isTimeshiftPaused) {
                togglePlayPause();
            } else if (player != null && !player.isPlaying()) {
                player.play();
                if (btnPlayerPlayPause != null) {
                    btnPlayerPlayPause.setImageResource(eu.dorvato.app.R.drawable.ic_pause);
                    attachTooltip(btnPlayerPlayPause, "Pauzeren");
                }
            }
            return true;
        }
        if (keyCode == android.view.KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (player != null && player.isPlaying()) togglePlayPause();
            return true;
        }
        if (keyCode == android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            if (isVod) seekRelative(30_000);
            else if (isTimeshiftActive && player != null) player.seekTo(player.getCurrentPosition() + 30_000);
            else android.widget.Toast.makeText(this, "U kijkt al live", android.widget.Toast.LENGTH_SHORT).show();
            return true;
        }
        if (keyCode == android.view.KeyEvent.KEYCODE_MEDIA_REWIND) {
            if (isVod) seekRelative(-30_000);
            else if (isTimeshiftActive && player != null) player.seekTo(Math.max(0, player.getCurrentPosition() - 30_000));
            else seekLiveTimeshift(-60_000);
            return true;
        }

        // ── BAN 2: NUMPAD ZAP VS VOD PERCENTAGE ──
        int digit = -1;
        if (keyCode >= android.view.KeyEvent.KEYCODE_0 && keyCode <= android.view.KeyEvent.KEYCODE_9) {
            digit = keyCode - android.view.KeyEvent.KEYCODE_0;
        } else if (keyCode >= android.view.KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= android.view.KeyEvent.KEYCODE_NUMPAD_9) {
            digit = keyCode - android.view.KeyEvent.KEYCODE_NUMPAD_0;
        }
        // Digits zap on live TV only while "remote_numpad_zap" is on. On VOD they seek only when
        // the duration is known. Otherwise the digit falls through to the later checks.
        if (digit != -1) {
            if (!isVod) {
                // Live TV: check of numpad_zap enabled is
                android.content.SharedPreferences p = getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
                if (p.getBoolean("remote_numpad_zap", true)) {
                    handleDigitInput(digit);
                    return true;
                }
            } else if (isVod && player != null && player.getDuration() > 0) {
                // VOD: cijfers 0 t/m 9 springen naar 0% t/m 90% van de duur
                long targetPos = (player.getDuration() * digit) / 10;
                player.seekTo(targetPos);
                android.widget.Toast.makeText(this, "Ga naar " + (digit * 10) + "%", android.widget.Toast.LENGTH_SHORT).show();
                return true;
            }
        }

        if (keyCode == android.view.KeyEvent.KEYCODE_INFO) {
            if (isVod) { showFullOsd(); focusDefaultAction(); }
            else { showFullOsd(); focusDefaultAction(); }
            return true;
        }
        if (keyCode == android.view.KeyEvent.KEYCODE_GUIDE || keyCode == android.view.KeyEvent.KEYCODE_G) {
            if (!isVod) { openTvGuide(); return true; }
        }
        // Chapter and guide keys are consumed only in the matching mode. Otherwise they fall
        // through to the checks below.
        if (keyCode == android.view.KeyEvent.KEYCODE_PAGE_DOWN || keyCode == android.view.KeyEvent.KEYCODE_MEDIA_NEXT) {
            if (isVod) { nextChapter(); return true; }
        }
        if (keyCode == android.view.KeyEvent.KEYCODE_PAGE_UP || keyCode == android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            if (isVod) { previousChapter(); return true; }
        }
        if (keyCode == android.view.KeyEvent.KEYCODE_CAPTIONS) {
            showSubtitleSelectionDialog();
            return true;
        }
        if (keyCode == android.view.KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK) {
            showAudioSelectionDialog();
            return true;
        }
        if (keyCode == android.view.KeyEvent.KEYCODE_MEDIA_RECORD) {
            toggleLiveRecording();
            return true;
        }
        if (keyCode == android.view.KeyEvent.KEYCODE_PROG_RED) {
            return handleMappedKeyAction("keymap_red", "record");
        }
        if (keyCode == android.view.KeyEvent.KEYCODE_BOOKMARK || keyCode == android.view.KeyEvent.KEYCODE_PROG_GREEN) {
            return handleMappedKeyAction("keymap_green", "favorite");
        }
        if (keyCode == android.view.KeyEvent.KEYCODE_PROG_YELLOW) {
            cycleAudioTrackDirectly();
            return true;
        }
        if (keyCode == android.view.KeyEvent.KEYCODE_PROG_BLUE) {
            cycleSubtitleTrackDirectly();
            return true;
        }

        // Tracking only the first down event lets onKeyLongPress fire for these keys. Their
        // short-press handling below still runs on every down event.
        if (event.getRepeatCount() == 0 && (
                keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT ||
                        keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT ||
                        keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP ||
                        keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN ||
                        keyCode == android.view.KeyEvent.KEYCODE_CHANNEL_UP ||
                        keyCode == android.view.KeyEvent.KEYCODE_CHANNEL_DOWN)) {
            event.startTracking();
        }

        // MEDIA_PREVIOUS on VOD is already handled as the previous chapter above, so here it only
        // reaches live playback.
        if (keyCode == android.view.KeyEvent.KEYCODE_LAST_CHANNEL || keyCode == android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            android.content.SharedPreferences p = getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
            if (p.getBoolean("prev_channel_zap", true)) {
                zapToPreviousChannel();
                return true;
            }
        }

        // ── BAN 4: INPUT ROUTING ──

        if (layoutRecentStrip != null && layoutRecentStrip.getVisibility() == View.VISIBLE) {
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK || keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) {
                hideRecentChannelsStrip();
                return true;
            }
        }

        // While the quick drawer is open, keys other than BACK and LEFT go to super so the lists
        // keep normal focus navigation. This return also skips all D-pad handling further down.
        if (drawerQuickChannels != null && drawerQuickChannels.getVisibility() == View.VISIBLE) {
            if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                // BACK steps out of the channel list into the categories first. A second BACK
                // closes the drawer.
                if (rvQuickChannels != null && rvQuickChannels.hasFocus() && rvQuickCategories != null) {
                    rvQuickCategories.requestFocus();
                    return true;
                } else {
                    drawerQuickChannels.setVisibility(View.GONE);
                    if (playerView != null) playerView.requestFocus();
                    return true;
                }
            } else if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
                if (rvQuickCategories != null && rvQuickCategories.hasFocus()) {
                    drawerQuickChannels.setVisibility(View.GONE);
                    if (playerView != null) playerView.requestFocus();
                    return true;
                }
            }
            return super.onKeyDown(keyCode, event);
        }

        // On the no-signal screen the D-pad moves focus instead of zapping or seeking.
        if (layoutNoSignal != null && layoutNoSignal.getVisibility() == View.VISIBLE &&
                (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT || keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT ||
                        keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP  || keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN)) {
            return super.onKeyDown(keyCode, event);
        }

        // ===============================================================
        // HORIZONTALE NAVIGATIE (DPAD LEFT / RIGHT): SEEKEN BIJ VOD, INSTELBARE ACTIE BIJ LIVE TV
        // ===============================================================
        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
            // With an OSD action focused, LEFT and RIGHT move focus between the actions.
            if (isActionFocused()) return super.onKeyDown(keyCode, event);

            if (isVod) {
                seekRelative(-10_000);
                return true;
            }

            android.content.SharedPreferences p = getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
            String actionLeft = p.getString("action_dpad_left", "quick_drawer");
            boolean inv = p.getBoolean("invert_zap_direction", false);

            // Any unrecognised setting value, including the "quick_drawer" default, opens the
            // quick drawer.
            if ("seek".equals(actionLeft)) seekRelative(-10_000);
            else if ("zap_prev".equals(actionLeft)) switchChannel(inv ? 1 : -1);
            else if ("osd".equals(actionLeft)) { showFullOsd(); focusDefaultAction(); }
            else toggleQuickDrawer();
            return true;
        }

        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (isActionFocused()) return super.onKeyDown(keyCode, event);

            // Catch-up and timeshift always seek on RIGHT, whatever "action_dpad_right" is set to.
            if (isVod || isCatchupMode) { seekRelative(10_000); return true; }

            if (isTimeshiftActive || isTimeshiftPaused) { seekRelative(10_000); return true; }

            // With the OSD open, RIGHT moves focus into its actions instead of running the
            // configured action.
            if (osdContainer != null && osdContainer.getVisibility() == View.VISIBLE) {
                focusDefaultAction();
                return true;
            } else {
                android.content.SharedPreferences p = getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
                String actionRight = p.getString("action_dpad_right", "guide");
                boolean inv = p.getBoolean("invert_zap_direction", false);

                if ("seek".equals(actionRight)) seekRelative(10_000);
                else if ("zap_next".equals(actionRight)) switchChannel(inv ? -1 : 1);
                else if ("osd".equals(actionRight)) { showFullOsd(); focusDefaultAction(); }
                else if ("quick_drawer".equals(actionRight)) toggleQuickDrawer();
                else openTvGuide();
                return true;
            }
        }

        // OK / ENTER toets
        if (KeyUtils.isConfirmKey(keyCode)) {
            // In the quick drawer, OK goes to super so the focused list item handles it.
            if (drawerQuickChannels != null && drawerQuickChannels.getVisibility() == View.VISIBLE) {
                return super.onKeyDown(keyCode, event);
            }

            if (isActionFocused()) {
                View currentFocus = getCurrentFocus();
                if (currentFocus != null && currentFocus.isClickable()) {
                    currentFocus.performClick();
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            }

            // Foutmelding zichtbaar: stream opnieuw proberen
            if (tvPlayerError != null && tvPlayerError.getVisibility() == View.VISIBLE) {
                // Retrying from the error screen resets the retry counter, so automatic retries
                // start counting from zero again.
                retryCount = 0;
                if (currentStreamUrl != null && !currentStreamUrl.isEmpty()) {
                    playStream(currentStreamUrl, currentChannelName, currentChannelNum, currentStreamId);
                } else if (player != null) {
                    player.prepare();
                    player.setPlayWhenReady(true);
                }
                return true;
            }

            // startTracking is required for onKeyLongPress to be delivered for this key.
            event.startTracking();
            if (event.getRepeatCount() == 0) {
                isLongPressHandled = false;
                if (keyConfirmLongPressRunnable != null) keyConfirmHandler.removeCallbacks(keyConfirmLongPressRunnable);
                keyConfirmLongPressRunnable = new Runnable() {
                    @Override
                    public void run() {
                        isLongPressHandled = true;
                        lastPlayerLongPressTimeMs = android.os.SystemClock.uptimeMillis();
                        handlePlayerLongPress();
                    }
                };
                // The 450 ms timer is the main long-press trigger. It fires while the key is still
                // held, without waiting for repeats or the platform long-press callback.
                keyConfirmHandler.postDelayed(keyConfirmLongPressRunnable, 450);
            } else if (event.getRepeatCount() >= 1 || event.isLongPress()) {
                if (!isLongPressHandled && keyConfirmLongPressRunnable != null) {
                    keyConfirmHandler.removeCallbacks(keyConfirmLongPressRunnable);
                    isLongPressHandled = true;
                    lastPlayerLongPressTimeMs = android.os.SystemClock.uptimeMillis();
                    handlePlayerLongPress();
                }
            }
            return true;
        }

        // CHANNEL UP
        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP || keyCode == android.view.KeyEvent.KEYCODE_CHANNEL_UP) {
            // Zapping or moving focus cancels a number that is still being typed.
            if (numpadBuffer.length() > 0) cancelNumpadDial();
            if (drawerQuickChannels != null && drawerQuickChannels.getVisibility() == View.VISIBLE) return super.onKeyDown(keyCode, event);

            if (isActionFocused()) {
                if (isVod) {
                    if (vodSeekBar != null && !vodSeekBar.hasFocus()) { vodSeekBar.requestFocus(); return true; }
                    hideOsd(); return true;
                }
                hideOsd();
                // UP zaps +1 unless "invert_zap_direction" is set. DOWN does the opposite. With no
                // prefs loaded, the direction is not inverted.
                switchChannel(prefs == null || !prefs.getBoolean("invert_zap_direction", false) ? 1 : -1);
                return true;
            }

            if (isVod) { showOsd(); focusDefaultAction(); return true; }
            // prefs is loaded on first use and kept for later key presses.
            if (prefs == null) prefs = getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
            switchChannel(prefs == null || !prefs.getBoolean("invert_zap_direction", false) ? 1 : -1);
            return true;
        }

        // CHANNEL DOWN
        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN || keyCode == android.view.KeyEvent.KEYCODE_CHANNEL_DOWN) {
            if (numpadBuffer.length() > 0) cancelNumpadDial();
            if (drawerQuickChannels != null && drawerQuickChannels.getVisibility() == View.VISIBLE) return super.onKeyDown(keyCode, event);

            if (isActionFocused()) {
                if (isVod) {
                    // On VOD, DOWN moves focus from the seek bar to play/pause. A second DOWN
                    // hides the OSD.
                    if (vodSeekBar != null && vodSeekBar.hasFocus()) {
                        if (btnPlayerPlayPause != null) { btnPlayerPlayPause.requestFocus(); return true; }
                    }
                    hideOsd(); return true;
                }
                hideOsd();
                switchChannel(prefs != null && prefs.getBoolean("invert_zap_direction", false) ? 1 : -1);
                return true;
            }

            if (isVod) { showOsd(); focusDefaultAction(); return true; }
            if (prefs == null) prefs = getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
            switchChannel(prefs != null && prefs.getBoolean("invert_zap_direction", false) ? 1 : -1);
            return true;
        }

        if (keyCode == android.view.KeyEvent.KEYCODE_MENU) {
            showPlayerMenu();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns false when the configured action does not apply, for example on VOD or with no
     * stream id, so the caller can pass the key on to super.
     */
    private boolean handleMappedKeyAction(String prefKey, String defaultAction) {
        android.content.SharedPreferences p = getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
        String action = p.getString(prefKey, defaultAction);

        if ("favorite".equals(action)) {
            // Favorites are only toggled for live channels with a positive stream id.
            // currentStreamId 0 means no stream is set.
            if (!isVod && currentStreamId > 0) {
                DatabaseHelper db = DatabaseHelper.getInstance(this);
                db.toggleFavorite(currentStreamId);
                // The icon and toast follow the state read back from the database after the
                // toggle.
                boolean nowFav = db.isFavorite(currentStreamId);
                if (btnPlayerFav != null) btnPlayerFav.setImageResource(nowFav ? eu.dorvato.app.R.drawable.ic_star_fav_filled : eu.dorvato.app.R.drawable.ic_star_fav);
                Toast.makeText(this, nowFav ? "Toegevoegd aan Favorieten" : "Verwijderd uit Favorieten", Toast.LENGTH_SHORT).show();
                return true;
            }
        } else if ("guide".equals(action)) {
            if (!isVod) { openTvGuide(); return true; }
        } else if ("audio".equals(action)) {
            showAudioSelectionDialog(); return true;
        } else if ("subtitles".equals(action)) {
            showSubtitleSelectionDialog(); return true;
        } else if ("quick_drawer".equals(action)) {
            if (!isVod) { toggleQuickDrawer(); return true; }
        } else if ("multiview".equals(action)) {
            if (!isVod) { openMultiView(); return true; }
        } else if ("recent".equals(action)) {
            if (!isVod) { showRecentChannelsDialog(); return true; }
        } else if ("record".equals(action)) {
            toggleLiveRecording(); return true;
        } else if ("recordings".equals(action)) {
            showRecordingsDialog(); return true;
        } else if ("recent_strip".equals(action)) {
            if (!isVod) { showRecentChannelsStrip(); return true; }
        } else if ("sleep".equals(action)) {
            showSleepTimerDialog(); return true;
        } else if ("aspect".equals(action)) {
            showAspectRatioDialog(); return true;
        }
        return false;
    }

    /**
     * Throwables are caught and logged, so a failing long-press action does not take down the
     * player. Unknown or "menu" values open the menu when the OSD is visible, and the OSD
     * otherwise.
     */
    private void handlePlayerLongPress() {
        try {
            if (playerView != null) playerView.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            android.content.SharedPreferences p = getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
            String action = p.getString("action_ok_long", "menu");
            if ("quick_drawer".equals(action)) toggleQuickDrawer();
            else if ("epg".equals(action)) openTvGuide();
            else if ("aspect".equals(action)) showAspectRatioDialog();
            else if (osdContainer != null && osdContainer.getVisibility() == View.VISIBLE) showPlayerMenu();
            else { showFullOsd(); focusDefaultAction(); }
        } catch (Throwable t) { Log.e("PlayerActivity", "Error in handlePlayerLongPress", t); }
    }

    /**
     * Third path to the same long-press action. It cancels the pending timer so
     * handlePlayerLongPress is not run a second time by it.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, android.view.KeyEvent event) {
        if (KeyUtils.isConfirmKey(keyCode)) {
            if (keyConfirmLongPressRunnable != null) {
                keyConfirmHandler.removeCallbacks(keyConfirmLongPressRunnable);
                keyConfirmLongPressRunnable = null;
            }
            isLongPressHandled = true;
            handlePlayerLongPress();
            return true;
        }

        // The long-press mappings default to "none", which matches no action, so
        // handleMappedKeyAction returns false and the event reaches super.
        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) return handleMappedKeyAction("keymap_long_left", "none");
        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) return handleMappedKeyAction("keymap_long_right", "none");
        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) return handleMappedKeyAction("keymap_long_up", "none");
        if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN) return handleMappedKeyAction("keymap_long_down", "none");
        if (keyCode == android.view.KeyEvent.KEYCODE_CHANNEL_UP) return handleMappedKeyAction("keymap_long_ch_up", "none");
        if (keyCode == android.view.KeyEvent.KEYCODE_CHANNEL_DOWN) return handleMappedKeyAction("keymap_long_ch_down", "none");

        return super.onKeyLongPress(keyCode, event);
    }

    @Override public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
        if (android.os.SystemClock.uptimeMillis() - lastDialogDismissTime < 350) {
            return true; // Absorb completely
        }
        if (KeyUtils.isConfirmKey(keyCode)) {

            if (keyConfirmLongPressRunnable != null) {
                keyConfirmHandler.removeCallbacks(keyConfirmLongPressRunnable);
                keyConfirmLongPressRunnable = null;
            }

            // A short OK action runs only when no long press was handled during this hold. It is
            // also skipped within 1000 ms of the last long press, so a release that follows a long
            // press is not read as a tap.
            if (!isLongPressHandled) {
                long currentTime = android.os.SystemClock.uptimeMillis();
                if (currentTime - lastPlayerLongPressTimeMs >= 1000) {

                    // Toetsen negeren zolang de mini-gids actief is
                    if (isMiniGuideActive) {
                        return true;
                    }

                    // Een wachtende (debounced) zap direct uitvoeren bij OK-druk
                    if (zapDebounceRunnable != null) {
                        zapDebounceHandler.removeCallbacks(zapDebounceRunnable);
                        // The field is cleared before run() so the runnable is not treated as
                        // still pending during its own execution.
                        java.lang.Runnable pendingZap = zapDebounceRunnable;
                        zapDebounceRunnable = null;
                        pendingZap.run();
                        return true;
                    }

                    if (drawerQuickChannels != null && drawerQuickChannels.getVisibility() == View.VISIBLE) return super.onKeyUp(keyCode, event);
                    if (isActionFocused()) {
                        View currentFocus = getCurrentFocus();
                        if (currentFocus != null && currentFocus.isClickable()) { currentFocus.performClick(); return true; }
                        return super.onKeyUp(keyCode, event);
                    }

                    // A paused player always resumes on OK, before the VOD and live-specific
                    // handling below.
                    if (player != null && !player.isPlaying()) { togglePlayPause(); return true; }

                    // VOD: pauzeren als de OSD zichtbaar is, anders de OSD tonen
                    if (isVod) {
                        if (osdContainer != null && osdContainer.getVisibility() == View.VISIBLE) {
                            togglePlayPause();
                        } else {
                            showFullOsd();
                            focusDefaultAction();
                        }
                        return true;
                    }

                    if (isTimeshiftPaused) { togglePlayPause(); return true; }

                    android.content.SharedPreferences p = getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
                    // "action_ok_short" takes priority. "action_ok" is read as the fallback value,
                    // and "quick_drawer" is used if neither is set.
                    String action = p.getString("action_ok_short", p.getString("action_ok", "quick_drawer"));

                    if ("osd".equals(action)) {
                        if (osdContainer != null && osdContainer.getVisibility() == View.VISIBLE && isFullOsdVisible) focusDefaultAction();
                        else { showFullOsd(); focusDefaultAction(); }

                    } else if ("play_pause".equals(action)) {
                        togglePlayPause();
                    } else {
                        if (osdContainer != null && osdContainer.getVisibility() == View.VISIBLE) hideOsd();
                        toggleQuickDrawer();
                    }
                    return true;
                }
            }

            // Reset for the next press, whether or not this release ran a short action.
            isLongPressHandled = false;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * BACK is consumed here before onKeyDown sees it. The down event is swallowed and the action
     * runs only on release, so one press triggers handleBackAction exactly once.
     */
    @Override public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        if (event == null) return super.dispatchKeyEvent(event);

        if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK) {
            // Consuming ACTION_DOWN stops the default activity back handling, which would
            // otherwise act before the release.
            if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) return true;

            if (event.getAction() == android.view.KeyEvent.ACTION_UP) {
                handleBackAction();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Each back press closes only the topmost layer, checked in this order: no-signal screen,
     * dialog, numpad entry, next-episode countdown, skip-intro, drawer, OSD. Reordering changes
     * which layer a single press dismisses.
     */
    private void handleBackAction() {
        // Nederlands: Als geen signaal wordt getoond, druk op terug stopt het opnieuw proberen en verlaat het spelen
        if (layoutNoSignal != null && layoutNoSignal.getVisibility() == View.VISIBLE) {
            // Pending retries are dropped before leaving so a queued retry cannot restart the
            // stream after exit.
            if (retryHandler != null) {
                retryHandler.removeCallbacksAndMessages(null);
            }
            hideNoSignal();
            exitPlayer();
            return;
        }

        // Nederlands: Sluit open dialogen bovenop het afspelen
        if (activeDialog != null && activeDialog.isShowing()) {
            try { activeDialog.dismiss(); } catch (Exception ignored) {}
            activeDialog = null;
            return;
        }

        // Nederlands: Wis de numpad-invoerbuffer als deze niet leeg is
        if (numpadBuffer != null && numpadBuffer.length() > 0) {
            cancelNumpadDial();
            return;
        }

        // Nederlands: Annuleer auto volgende-aflevering timer
        if (overlayNextEpisodeCountdown != null && overlayNextEpisodeCountdown.getVisibility() == View.VISIBLE) {
            hasCancelledAutoNextEpisode = true;
            hideNextEpisodeOverlay();
            return;
        }

        // Nederlands: Verberg overlay-overslaan
        if (overlaySkipIntro != null && overlaySkipIntro.getVisibility() == View.VISIBLE) {
            overlaySkipIntro.setVisibility(View.GONE);
            return;
        }

        // Controleer side drawer
        if (drawerQuickChannels != null && drawerQuickChannels.getVisibility() == View.VISIBLE) {
            // While the channel column has focus, the first back press moves focus to the
            // categories column. The drawer closes only on a later press, or at once when there is
            // no categories list.
            if (rvQuickChannels != null && rvQuickChannels.hasFocus()) {
                if (rvQuickCategories != null) {
                    rvQuickCategories.requestFocus();
                    return;
                }
            }
            drawerQuickChannels.setVisibility(View.GONE);
            lastDrawerClosedByBack = System.currentTimeMillis();
            if (playerView != null) playerView.requestFocus();
            return;
        }

        if (osdContainer != null && osdContainer.getVisibility() == View.VISIBLE) {
            hideOsd();
            if (playerView != null) playerView.requestFocus();
            return;
        }

        // Nederlands: Controleer systeembehavior-voorkeur voor de terugknop
        android.content.SharedPreferences prefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
        // Defaults to "exit" when the user never chose a behaviour.
        String backBehavior = prefs.getString("back_button_behavior", "exit");

        // Nederlands: Als back_button_behavior "confirm" is, vraag om bevestiging
        if ("confirm".equals(backBehavior)) {
            // The second button passes no action, so choosing it leaves playback running.
            DialogHelper.showConfirmationCard(this, "DorvaTo Afspelen", 
                    "Weet je zeker dat je het afspelen wilt stoppen?", 
                    "Ja, afsluiten", 
                    new Runnable() {
                        @Override
                        public void run() {
                            exitPlayer();
                        }
                    }, 
                    getString(eu.dorvato.app.R.string.action_continue_watching), 
                    null);
            return;
        }

        // Voer native behaviors uit als geen overlays op de AFSPEL-pagina zijn geopend
        if ("prev_channel".equals(backBehavior) && !isVod && previousChannel != null && previousChannel.getId() != currentStreamId) {
            // Applies only to live channels, and only when the previous channel differs from the
            // one now playing. Otherwise it falls through to PiP or exit.
            zapToPreviousChannel();
            return;
        }

        // Picture-in-Picture behaviors
        boolean pipOnBack = prefs.getBoolean("pip_on_back", false);
        // Picture-in-picture needs API 26 (O) or later. It is entered only while playing, so a
        // paused player exits instead.
        if (pipOnBack && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (player != null && player.isPlaying()) {
                enterPipMode();
                return;
            }
        }

        // Standaard: verlaat speler
        exitPlayer();
    }

    @Override
    public void onBackPressed() {
        handleBackAction();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resume playback when returning to the app (e.g. from background or multitasking)
        if (player != null) {
            // onPause leaves the player idle and onStop also clears its items, so either condition
            // means the stream must be rebuilt. A live channel is rebuilt from its Channel,
            // anything else from the stored URL, name, number and id.
            if (player.getPlaybackState() == Player.STATE_IDLE || player.getMediaItemCount() == 0) {
                if (currentPlayingChannel != null && !isVod) {
                    playStream(currentPlayingChannel.getStreamUrl(), currentPlayingChannel.getName(), currentPlayingChannel.getNumber(), currentPlayingChannel.getId());
                } else if (currentStreamUrl != null && !currentStreamUrl.isEmpty()) {
                    playStream(currentStreamUrl, currentChannelName, currentChannelNum, currentStreamId);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop a running auto-advance countdown
        cancelNextEpisodeCountdown();

        // Cancel any pending auto-save to avoid writing stale position after pause
        vodProgressHandler.removeCallbacksAndMessages(null);

        // Niet pauzeren als we naar PiP overschakelen
        if (isInPictureInPictureMode()) {
            // In PiP the activity is paused but still on screen, so playback must not be
            // saved-and-stopped here.
            return;
        }

        // Save VOD resume position on pause
        if (isVod && player != null && currentStreamId > 0) {
            try {
                saveVodResumeProgress(player.getCurrentPosition(), player.getDuration());
                // The TV launcher's Watch Next row offers the paused title for resuming
                eu.dorvato.app.ui.util.TvLauncherHelper.publishWatchNext(this, seriesName != null && !seriesName.isEmpty() ? seriesName : currentChannelName,
                        episodeTitle, null, player.getCurrentPosition(), player.getDuration(), currentStreamId);
            } catch (Exception ignored) {}
        }

        if (player != null) {
            try {
                player.pause();
                player.stop(); // Volledig stoppen
            } catch (Exception ignored) {}
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancel any pending auto-save to avoid writing stale position after stop
        vodProgressHandler.removeCallbacksAndMessages(null);

        // Standaard zorgen dat geen levende retry taken worden afgevuurd als de scherm verborgen is
        if (retryHandler != null) {
            retryHandler.removeCallbacksAndMessages(null);
        }

        if (streamWatchdogHandler != null) {
            streamWatchdogHandler.removeCallbacksAndMessages(null);
        }
        if (videoWatchdogHandler != null) {
            videoWatchdogHandler.removeCallbacksAndMessages(null);
        }
        if (afrReattachHandler != null) {
            afrReattachHandler.removeCallbacksAndMessages(null);
        }
        if (osdHandler != null) {
            osdHandler.removeCallbacksAndMessages(null);
        }

        if (sleepTimerHandler != null) {
            sleepTimerHandler.removeCallbacksAndMessages(null);
        }

        if (gestureHudHandler != null) {
            gestureHudHandler.removeCallbacksAndMessages(null);
        }
        if (customSubtitleHandler != null) {
            customSubtitleHandler.removeCallbacksAndMessages(null);
        }
        if (keyConfirmHandler != null) {
            keyConfirmHandler.removeCallbacksAndMessages(null);
        }
        if (loadingHandler != null) {
            loadingHandler.removeCallbacksAndMessages(null);
        }
        if (epgDebounceHandler != null) {
            epgDebounceHandler.removeCallbacksAndMessages(null);
        }
        if (recentChannelDebounceHandler != null) {
            recentChannelDebounceHandler.removeCallbacksAndMessages(null);
        }

        // Niet pauzeren als we naar PiP overschakelen
        if (isInPictureInPictureMode()) {
            return;
        }

        if (player != null) {
            try {
                player.pause();
                player.stop(); // Volledig stoppen
                // Clearing the items makes getMediaItemCount() return 0, which onResume uses to
                // rebuild playback.
                player.clearMediaItems();
            } catch (Exception ignored) {}
        }
    }

    @Override
    protected void onDestroy() {
        // Release the broadcast receivers to avoid leaks.
        if (epgSyncReceiver != null) {
            try {
                // The EPG receiver is registered through LocalBroadcastManager and the reminder
                // receiver on the context, so each is unregistered the same way. Failures are
                // ignored because the receiver may not be registered.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(epgSyncReceiver);
            } catch (Exception ignored) {}
            epgSyncReceiver = null;
        }
        if (reminderAlertReceiver != null) {
            try {
                unregisterReceiver(reminderAlertReceiver);
            } catch (Exception ignored) {}
            reminderAlertReceiver = null;
        }
        // Player resources go before super.onDestroy().
        cleanupPlayerResources(false);
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Restore the display's original frame rate before leaving.
        try { resetAutoFrameRate(); } catch (Exception ignored) {}
        super.finish();
        try {
            // The exit animation is applied after super.finish().
            TransitionHelper.applyExitTransition(this);
        } catch (Exception ignored) {}
    }

    private void resetAfrState() {
        // -1 means no frame rate has been applied yet, and zero counters mean no mode switch is
        // pending.
        lastAfrFps = -1f;
        lastAfrAttemptMs = 0;
        pendingAfrModeId = 0;
        pendingAfrConfirmCount = 0;
    }

    /** Fullscreen video gets no cutout padding. */
    @Override
    protected boolean shouldApplyCutoutPadding() {
        return false;
    }
}
