package eu.dorvato.app.ui.player;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import eu.dorvato.app.R;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.util.DialogHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Player screen; the dialogs below build their lists from the tracks ExoPlayer currently reports
 * and apply the user's pick as a track override.
 */
public class PlayerActivity extends BaseActivity {

    // ══════════════════════════════════════════════════════════════════════════
    // ExoPlayer
    // ══════════════════════════════════════════════════════════════════════════
    private ExoPlayer player;
    /**
     * Controls whether the OpenSubtitles button is shown and whether an empty subtitle list offers
     * a server re-fetch.
     */
    private boolean isVod       = false;

    /** Stores the original stream URL for VOD re-scanning purposes. */
    private String currentStreamUrl = null;

    /** Stream/episode ID: used to save user preferences per channel. */
    private int currentStreamId = 0;

    // --- Tijdstip waarop een dialoog voor het laatst door de gebruiker gesloten werd ---
    private long lastDialogDismissTime = 0L;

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

}
