package eu.dorvato.app.ui.player;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.exoplayer.ExoPlayer;
import eu.dorvato.app.data.api.XtreamClient;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.EpgProgram;
import eu.dorvato.app.data.model.EpgSlot;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.util.DialogHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlayerActivity extends BaseActivity {

    private ExoPlayer player;
    private TextView tvChannelNumberInput;

    // Broadcast / timeshift badge
    private TextView osdTimeshiftBadge;
    private TextView osdVodScrubBadge;

    private ImageView btnPlayerLive;
    private ImageView btnPlayerPlayPause;

    // VOD custom interactive controls
    private ImageView btnVodPlayPause;
    private TextView tvVodPosition;
    private SeekBar vodSeekBar;

    private Channel currentPlayingChannel = null;
    private EpgProgram currentEpgProgram = null;

    // OSD auto-hide
    private final Handler osdHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideOsdRunnable = new Runnable() {
        @Override
        public void run() {
            hideOsd();
        }
    };

    private boolean isVod = false;
    private boolean isTimeshiftActive = false;
    private boolean isTimeshiftPaused = false;
    private boolean isCatchupMode = false;
    private String catchupProgramTitle = null;
    private long catchupStartMs = 0;
    private long pauseWallClockMs = 0;

    private String currentStreamUrl = null;

    // Resume playback variables
    private int currentStreamId = 0;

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
     * Scrub state lives only between the first seek press and the debounced commit.
     */
    private boolean isScrubbing = false;
    private long scrubTargetMs = 0L;
    private long scrubAccumMs = 0L;
    private final Handler scrubDebounceHandler = new Handler(Looper.getMainLooper());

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

}
