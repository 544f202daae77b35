package eu.dorvato.app.ui.player;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.ui.base.BaseActivity;

/**
 * Full-screen player for live channels, VOD and catch-up. Live rewind tries ExoPlayer's own buffer
 * first and then the server archive. It also handles the sleep timer, per-channel audio and
 * subtitle choices, and system or in-app picture-in-picture.
 */
public class PlayerActivity extends BaseActivity {

    private ExoPlayer player;
    private View osdContainer;
    private ProgressBar playerLoading;

    private TextView tvPlayerDialPreview;
    private View overlayPlayerDial;
    private TextView tvChannelNumberInput;

    private ImageView btnPlayerBack;
    private View layoutTopTouchControls;
    private LinearLayout drawerQuickChannels;

    private Channel previousChannel = null;

    private boolean isVod = false;
    private boolean isTimeshiftActive = false;
    private boolean isTimeshiftPaused = false;

    private ImageView btnPlayerPlayPause;
    private ImageView btnPlayerLive;

    private Channel currentPlayingChannel = null;

    private boolean isCatchupMode = false;
    private String catchupProgramTitle = null;
    private long catchupStartMs = 0;

    private TextView osdSleepBadge;
    private TextView osdTimeshiftBadge;

    /**
     * Bound to the main looper, so the sleep timer runnable runs on the UI thread and may touch
     * views.
     */
    private final android.os.Handler sleepTimerHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * 0 means no sleep timer is active.
     */
    private long sleepEndTimeMs = 0L;

    private java.util.List<eu.dorvato.app.data.model.Channel> channelList = new java.util.ArrayList<>();
    /**
     * -1 means the playing channel has no known position in channelList.
     */
    private int currentChannelIndex = -1;

    /**
     * 0 means no stream. Per-channel preferences and the mini-player fallback require a positive
     * id.
     */
    private int currentStreamId = 0;

    private int currentResizeIndex = 0;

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

    private void playTimeshiftStream(String url, String channelName, int channelsTitleId, int channelId) {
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
}
