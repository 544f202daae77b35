package eu.dorvato.app.ui.player;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.main.MainActivity;
import eu.dorvato.app.ui.util.FocusZoom;
import eu.dorvato.app.ui.util.ThemeHelper;
import eu.dorvato.app.ui.util.TransitionHelper;

public class PlayerActivity extends BaseActivity {
    private PlayerView playerView;
    private ExoPlayer player;
    private SharedPreferences prefs;
    private TextView osdButtonTooltip;
    private View osdContainer;
    private TextView tvPlayerError;
    private TextView tvNoSignalTitle;
    private View layoutNoSignal;
    private View btnNoSignalRetry;
    private View overlayGestureHud;
    private TextView tvGestureIcon;
    private TextView tvGestureText;
    private ProgressBar pbGestureLevel;
    private LinearLayout drawerQuickChannels;
    private View overlaySkipIntro;
    private ObjectAnimator radioDiscAnimator;
    private Dialog nextEpisodeCountdownDialog;

    private final Handler customSubtitleHandler = new Handler(Looper.getMainLooper());
    private final Handler gestureHudHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideGestureHudRunnable = new Runnable() {
        @Override
        public void run() {
            if (overlayGestureHud != null) overlayGestureHud.setVisibility(View.GONE);
        }
    };
    private float touchStartX = 0;
    private float touchStartY = 0;
    private boolean isTouchDragging = false;
    private int initialVolume = 0;
    private float initialBrightness = 0.5f;

    private final Handler keyConfirmHandler = new Handler(Looper.getMainLooper());

    private final Handler nextEpisodeCountdownHandler = new Handler(Looper.getMainLooper());
    private Runnable nextEpisodeCountdownRunnable = null;

    private boolean hasSkippedIntro = false;
    private boolean isExiting = false;

    private final Handler scrubDebounceHandler = new Handler(Looper.getMainLooper());
    private boolean isVod = false;
    private LoudnessEnhancer loudnessEnhancer = null;

    private final Handler afrReattachHandler = new Handler(Looper.getMainLooper());
    private final Handler videoWatchdogHandler = new Handler(Looper.getMainLooper());
    private final Handler streamWatchdogHandler = new Handler(Looper.getMainLooper());
    private final Handler vodProgressHandler = new Handler(Looper.getMainLooper());
    private final Handler sleepTimerHandler = new Handler(Looper.getMainLooper());

    private int osdTimeoutMs = 5000;
    private final Handler osdHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideOsdRunnable = new Runnable() {
        @Override
        public void run() {
            hideOsd();
        }
    };
    private int currentStreamId = 0;
    private String categoryId = "ALL";
    private final Handler retryHandler = new Handler(Looper.getMainLooper());


    private Dialog activeDialog = null;
    private long lastDialogDismissTime = 0;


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


    private GestureDetector gestureDetector;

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
    private String parseSeasonCode(String title) {
        if (title == null || title.isEmpty()) return "S01";
        try {
            java.util.regex.Pattern p = java.util.regex.Pattern.compile("\\d+");
            java.util.regex.Matcher m = p.matcher(title);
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
}
