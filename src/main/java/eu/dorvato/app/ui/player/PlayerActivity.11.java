package eu.dorvato.app.ui.player;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import eu.dorvato.app.R;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.guide.EpgGuideActivity;
import eu.dorvato.app.ui.main.ChannelAdapter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlayerActivity extends BaseActivity {

    private PlayerView  playerView;
    private ExoPlayer   player;
    private ProgressBar playerLoading;
    private boolean     isVod = false;

    private ImageView   btnPlayerAspect;
    private View        overlayPlayerDial;
    private LinearLayout drawerQuickChannels;
    private TextView    osdButtonTooltip;

    private ChannelAdapter quickChannelAdapter;

    private static final int[] RESIZE_MODES = {
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_FILL,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
            AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
    };

    private float   lastAfrFps          = -1f;
    private long    lastAfrAttemptMs    = 0L;
    /**
     * 0 means no candidate mode is waiting for confirmation.
     */
    private int     pendingAfrModeId    = 0;
    private int     pendingAfrConfirmCount = 0;

    private final android.os.Handler afrReattachHandler = new android.os.Handler(android.os.Looper.getMainLooper());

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

    private final StringBuilder numpadBuffer = new StringBuilder();
    private TextView tvChannelNumberInput;
    private TextView tvPlayerDialPreview;
    private final Runnable numpadZapRunnable = new Runnable() {
        @Override public void run() { executeNumpadZap(); }
    };

    private final android.os.Handler osdHandler = new android.os.Handler(android.os.Looper.getMainLooper());

    private List<Channel>  channelList = new ArrayList<>();
    private int currentChannelIndex    = -1;
    private int currentStreamId        = 0;
    private int currentResizeIndex     = 0;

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

}
