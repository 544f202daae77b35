package eu.dorvato.app.ui.player;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.util.KeyUtils;

/**
 * Volledige Android TV PlayerActivity voor LEAD TV.
 */
public class PlayerActivity extends BaseActivity {

    // ── UI elementen ──────────────────────────────────────────────────────
    private PlayerView  playerView;
    private View        osdContainer;
    private ExoPlayer   player;
    private TextView    tvPlayerError;
    private SeekBar     vodSeekBar;

    private FrameLayout layoutRecentStrip;
    private ImageView btnPlayerFav, btnPlayerPlayPause;

    // ── State variabelen ──────────────────────────────────────────────────
    private boolean isFullOsdVisible = false;

    // ── Quick Drawer ──────────────────────────────────────────────────────
    private LinearLayout drawerQuickChannels;
    private RecyclerView rvQuickCategories;
    private RecyclerView rvQuickChannels;

    // ── Misc ──────────────────────────────────────────────────────────────

    private android.content.SharedPreferences prefs;

    // ── Long press state ──────────────────────────────────────────────────
    private boolean isLongPressHandled = false;
    /**
     * Time of the last long press, used by onKeyUp to ignore OK releases for 1000 ms afterwards.
     */
    private long lastPlayerLongPressTimeMs = 0;
    /**
     * Both Handlers run on the main looper, so runnables and key callbacks share one thread and
     * need no locking.
     */
    private final Handler keyConfirmHandler = new Handler(Looper.getMainLooper());
    private Runnable keyConfirmLongPressRunnable = null;

    private View layoutNoSignal;

    // ── State ─────────────────────────────────────────────────────────────
    private boolean isMiniGuideActive = false;
    private boolean isVod           = false;
    private boolean isMuted         = false;

    private boolean isTimeshiftActive = false;
    private boolean isTimeshiftPaused = false;
    private boolean isCatchupMode     = false;
    private String  currentStreamUrl  = null;
    private String  currentChannelName = null;
    private int     currentChannelNum  = 1;
    /**
     * Digits typed for a numeric channel zap. It is cleared by cancelNumpadDial when UP or DOWN is
     * pressed.
     */
    private final StringBuilder numpadBuffer = new StringBuilder();

    // ── Stream state ──────────────────────────────────────────────────────
    private int    currentStreamId   = 0;
    private final Handler zapDebounceHandler = new Handler(Looper.getMainLooper());
    /**
     * Set while a zap is waiting for its debounce delay. onKeyUp runs it early when OK is pressed.
     */
    private Runnable zapDebounceRunnable = null;

    // ── Player listener + retry ───────────────────────────────────────────

    private int     retryCount          = 0;
    /**
     * Uptime in ms when a dialog was last dismissed, compared against the 350 ms key-absorb
     * window.
     */
    private long lastDialogDismissTime = 0;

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

}
