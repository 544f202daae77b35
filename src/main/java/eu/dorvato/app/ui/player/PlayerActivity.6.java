package eu.dorvato.app.ui.player;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import eu.dorvato.app.R;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.EpgProgram;
import eu.dorvato.app.data.model.Recording;
import eu.dorvato.app.data.recording.RecordingManager;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.util.DialogHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlayerActivity extends BaseActivity {

    private PlayerView playerView;
    private ExoPlayer player;
    private View osdContainer;
    private ImageView btnPlayerAspect;

    /**
     * The order must match the labels and codes in showAspectRatioDialog. The selected list index
     * is used directly as an index into this array, and it is stored in currentResizeIndex.
     */
    private static final int[] RESIZE_MODES = {
        androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT,
        androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FILL,
        androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
        androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
    };

    private FrameLayout layoutRecentStrip;
    private RecyclerView rvRecentStrip;
    private RecentStripAdapter recentStripAdapter;
    private final Handler recentStripHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideRecentStripRunnable = new Runnable() {
        @Override
        public void run() {
            hideRecentChannelsStrip();
        }
    };

    // Current playback state
    private Channel currentPlayingChannel = null;
    private EpgProgram currentEpgProgram = null;
    private boolean isVod = false;
    private String currentStreamUrl = null;
    private String currentChannelName = null;
    private int currentChannelNum = 1;

    // Live playback speed & audio boost state
    private float currentPlaybackSpeed = 1.0f;
    private int currentAudioBoostMode = 0;
    /**
     * A value of 0 or less means there is no live stream. Recording is refused and the record
     * indicator stays off in that state.
     */
    private int currentStreamId = 0;

    // ─── ASPECT RATIO ──────────────────────────────────────────────────────────
    private int currentResizeIndex = 0;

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

    private View osdRecIndicator;
    private TextView tvOsdRecTime;
    private ImageView btnPlayerRecord;
    private View dotRecIndicator;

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
}
