package eu.dorvato.app.ui.player;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.exoplayer.ExoPlayer;
import eu.dorvato.app.R;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.util.DialogHelper;
import eu.dorvato.app.ui.util.ThemeHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlayerActivity extends BaseActivity {

    private TextView tvVodSubtitle;
    private View btnVodNextEpisode;
    private ExoPlayer player;
    private String seasonName;
    private String seriesName;
    private boolean hasNextEpisode = false;
    private String nextStreamUrl = null;
    private String nextEpisodeTitle = null;
    private int autoNextEpisodeSecondsLeft = 0;
    private final Handler autoNextEpisodeHandler = new Handler(Looper.getMainLooper());
    private Runnable autoNextEpisodeRunnable = null;

    private int nextEpisodeNum = 0;
    private int nextStreamId = 0;
    private View overlayNextEpisodeCountdown;
    private TextView tvNextEpTimerBadge;
    private TextView tvNextEpOverlayTitle;
    private TextView tvNextEpOverlayCountdown;
    private Button btnNextEpPlayNow;

    private TextView tvCustomSubtitle;
    private final List<SrtCue> activeCustomSubtitles = new ArrayList<SrtCue>();
    private long subtitleOffsetMs = 0;

    private final AudioDelayProcessor audioDelayProcessor = new AudioDelayProcessor();
    private long audioOffsetMs = 0L;

    private int currentStreamId = 0;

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

    private final Handler nextEpisodeCountdownHandler = new Handler(Looper.getMainLooper());
    private Runnable nextEpisodeCountdownRunnable = null;
    private int nextEpisodeSecondsLeft = 10;
    private Dialog nextEpisodeCountdownDialog = null;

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

        // currentStreamId is set to the new episode before playStream runs.
        currentStreamId = nextSId;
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

}
