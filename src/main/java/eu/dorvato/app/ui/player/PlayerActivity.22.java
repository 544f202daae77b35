package eu.dorvato.app.ui.player;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.util.DialogHelper;
import eu.dorvato.app.ui.util.TransitionHelper;

public class PlayerActivity extends BaseActivity {

    // Views
    private PlayerView playerView;
    private View osdContainer;
    private View overlaySkipIntro;

    /**
     * Set once back cancels the countdown.
     */
    private boolean hasCancelledAutoNextEpisode = false;

    // Drawer Views

    private android.widget.LinearLayout drawerQuickChannels;

    /**
     * 0 means the drawer has not yet been closed by back.
     */
    private long lastDrawerClosedByBack = 0;

    private View layoutNoSignal;
    private ExoPlayer player;

    private RecyclerView rvQuickCategories;
    private RecyclerView rvQuickChannels;
    private final Handler customSubtitleHandler = new Handler(Looper.getMainLooper());
    private final Handler gestureHudHandler = new Handler(Looper.getMainLooper());
    private final Handler keyConfirmHandler = new Handler(Looper.getMainLooper());
    private final Handler epgDebounceHandler = new Handler(Looper.getMainLooper());
    private final Handler recentChannelDebounceHandler = new Handler(Looper.getMainLooper());

    private BroadcastReceiver epgSyncReceiver;
    private BroadcastReceiver reminderAlertReceiver;
    private View overlayNextEpisodeCountdown;

    private Channel previousChannel = null;
    private Channel currentPlayingChannel = null;

    private boolean isVod = false;
    private String currentStreamUrl = null;
    private String currentChannelName = null;
    private int currentChannelNum = 1;

    // ----- Auto-frame-rate (AFR) state
    private float lastAfrFps = -1.0F;
    private long lastAfrAttemptMs = 0L;
    private int pendingAfrModeId = 0;
    private int pendingAfrConfirmCount = 0;
    private final Handler afrReattachHandler = new Handler(Looper.getMainLooper());

    // Watchdogs
    private final Handler videoWatchdogHandler = new Handler(Looper.getMainLooper());
    private final Handler streamWatchdogHandler = new Handler(Looper.getMainLooper());
    private final Handler loadingHandler = new Handler(Looper.getMainLooper());

    private final Handler vodProgressHandler = new Handler(Looper.getMainLooper());

    // Sleep Timer state
    private final Handler sleepTimerHandler = new Handler(Looper.getMainLooper());

    /**
     * A non-empty buffer means a channel number is being typed, and back cancels it first.
     */
    private final StringBuilder numpadBuffer = new StringBuilder();

    // Nederlands: OSD state

    private final Handler osdHandler = new Handler(Looper.getMainLooper());
    private int currentStreamId = 0;

    // Connection status / Error retry
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    private Dialog activeDialog = null;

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

    /** Simple DTO for a parsed SRT cue. */
    public static class SrtCue {
        /**
         * Cue start and end times in milliseconds.
         */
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
