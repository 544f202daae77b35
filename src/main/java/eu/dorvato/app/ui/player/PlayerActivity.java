package eu.dorvato.app.ui.player;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.R;
import androidx.recyclerview.widget.RecyclerView;
import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.EpgProgram;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.main.CategoryAdapter;
import eu.dorvato.app.ui.main.ChannelAdapter;
import java.util.ArrayList;
import java.util.List;

public class PlayerActivity extends BaseActivity {

    private int osdTimeoutMs = 5000;
    /**
     * All handlers here post to the main looper, so their runnables run on the UI thread and touch
     * views and player fields without extra locking.
     */
    private final Handler osdHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideOsdRunnable = new Runnable() {
        @Override
        public void run() {
            hideOsd();
        }
    };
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
    private int episodeNum;
    private String episodeTitle;
    private GestureDetector gestureDetector;
    private String imdbId;
    private ImageView ivRadioStationLogo;
    private View layoutRadioDisc;
    private View layoutRadioMode;
    private FrameLayout layoutRecentStrip;
    private View layoutTopTouchControls;
    private View layoutVodTimeline;
    private View layoutVodTransport;
    private String movieTitle;
    private String movieYear;
    private Dialog nextEpisodeCountdownDialog;
    private int nextEpisodeNum;
    private String nextEpisodeTitle;
    private int nextStreamId;
    private String nextStreamUrl;
    private View osdActionsLayout;
    private TextView osdAudioBadge;
    private TextView osdButtonTooltip;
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
    private TextView tvOsdDateTime;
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
    private long lastPlayerLongPressTimeMs = 0L;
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
    private boolean hasCancelledAutoNextEpisode = false;
    private int autoNextEpisodeSecondsLeft = 0;
    private final Handler autoNextEpisodeHandler = new Handler(Looper.getMainLooper());
    private Runnable autoNextEpisodeRunnable = null;
    private boolean hasSkippedIntro = false;
    private boolean isMiniGuideActive = false;
    /**
     * -1 means no channel is targeted by the mini guide.
     */
    private int miniGuideTargetIndex = -1;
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
    
    private String currentStreamUrl = null;
    private String currentChannelName = null;
    private int currentChannelNum = 1;
    
    // Series episode tracking params
    private String seriesName;
    private String seasonName;
    private int seriesId = 0;

    private float currentPlaybackSpeed = 1.0f;

    private android.media.audiofx.LoudnessEnhancer loudnessEnhancer = null;
    private int currentAudioBoostMode = 0;
    private boolean hasSentTraktStart = false;
    /**
     * -1 marks that no frame rate has been applied yet, so the first detected rate always counts
     * as a change.
     */
    private float lastAfrFps = -1.0f;
    private long lastAfrAttemptMs = 0L;
    private int pendingAfrModeId = 0;
    private int pendingAfrConfirmCount = 0;
    private final Handler afrReattachHandler = new Handler(Looper.getMainLooper());


    private View osdVodHeader;


    /**
     * Order of the aspect-ratio cycle: fit, fill, zoom, fixed width.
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
                        // R here is the media3 UI resource class from the imports, which is why
                        // app resources elsewhere are written as eu.dorvato.app.R.
                        android.view.View shutter = playerView.findViewById(R.id.exo_shutter);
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

}
