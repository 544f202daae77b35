package eu.dorvato.app.ui.player;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.widget.Toast;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.util.DialogHelper;
import eu.dorvato.app.ui.util.QuickTvPreferencesHelper;
import java.util.ArrayList;
import java.util.List;

/**
 * Player screen for live, VOD and catch-up streams. isVod and isCatchupMode decide which menu
 * entries appear, and whether resume progress is saved.
 */
public class PlayerActivity extends BaseActivity {
    private ExoPlayer player;
    private PlayerView playerView;
    private Channel currentPlayingChannel = null;
    private boolean isVod = false;
    private boolean isCatchupMode = false;
    private String currentStreamUrl = null;
    private String currentChannelName = null;
    private int currentStreamId = 0;
    private final AudioBoostProcessor audioBoostProcessor = new AudioBoostProcessor();
    private android.widget.TextView tvCustomSubtitle;

    private android.media.audiofx.LoudnessEnhancer loudnessEnhancer = null;

    /**
     * Modes above 3 get the same 10 dB gain as mode 3.
     */
    private int currentAudioBoostMode = 0; // 0: Normal, 1: +3dB, 2: +6dB, 3: +10dB
    private String episodeTitle;
    private String seriesName;
    private int seriesId = 0;

    /**
     * Always passes the mode to the software processor first, so that boost still applies when the
     * hardware effect is missing or throws.
     */
    private void applyAudioBoost() {
        if (audioBoostProcessor != null) {
            audioBoostProcessor.setBoostMode(currentAudioBoostMode);
        }
        if (player == null) return;
        try {
            int sessionId = player.getAudioSessionId();
            // A session id of zero or less means no audio session has been assigned yet, so the
            // hardware effect is skipped.
            if (sessionId != 0 && sessionId > 0) {
                if (loudnessEnhancer == null) {
                    // Created only once and bound to the session id present on the first
                    // successful call. Later calls reuse this instance.
                    loudnessEnhancer = new android.media.audiofx.LoudnessEnhancer(sessionId);
                }
                // Mode 0 or any negative value turns the hardware effect off instead of setting a
                // gain of zero.
                if (currentAudioBoostMode <= 0) {
                    loudnessEnhancer.setEnabled(false);
                } else {
                    loudnessEnhancer.setEnabled(true);
                    int gain = 0;
                    // Target gain is in millibels: mode 1 is 300 mB (3 dB), mode 2 is 600 mB (6
                    // dB), and mode 3 or higher is 1000 mB (10 dB).
                    if (currentAudioBoostMode == 1) gain = 300;
                    else if (currentAudioBoostMode == 2) gain = 600;
                    else if (currentAudioBoostMode >= 3) gain = 1000;
                    loudnessEnhancer.setTargetGain(gain);
                }
            }
        } catch (Throwable t) {
            Log.w("PlayerActivity", "Hardware LoudnessEnhancer not supported (using AudioBoostProcessor): " + t.getMessage());
        }
    }

    /**
     * Returns for a non-positive stream id. Offsets outside -12..12, which have no entry in
     * values, are shown preselected at 0 hours.
     */
    private void showChannelEpgShiftDialog(int streamId) {
        if (isFinishing() || streamId <= 0) return;
        DatabaseHelper db = DatabaseHelper.getInstance(PlayerActivity.this);
        final int currentShift = db.getChannelEpgOffset(streamId);

        // labels and values must stay the same length and in the same order. The chosen index is
        // used in both arrays.
        final String[] labels = {
            "-12 uur", "-11 uur", "-10 uur", "-9 uur", "-8 uur", "-7 uur", "-6 uur", "-5 uur", "-4 uur", "-3 uur", "-2 uur", "-1 uur",
            "0 uur (Standaard)",
            "+1 uur", "+2 uur", "+3 uur", "+4 uur", "+5 uur", "+6 uur", "+7 uur", "+8 uur", "+9 uur", "+10 uur", "+11 uur", "+12 uur"
        };
        final int[] values = {
            -12, -11, -10, -9, -8, -7, -6, -5, -4, -3, -2, -1,
            0,
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12
        };

        // Index 12 is the entry 0 in values.
        int selectedIdx = 12; // 0 uur default
        for (int i = 0; i < values.length; i++) {
            if (values[i] == currentShift) {
                selectedIdx = i;
                break;
            }
        }

        android.app.Dialog dialog = DialogHelper.showSingleChoiceCardDialog(PlayerActivity.this,
            getString(eu.dorvato.app.R.string.epg_time_offset_title),
            getString(eu.dorvato.app.R.string.epg_time_offset_desc),
            labels,
            selectedIdx,
            new DialogHelper.OnSingleChoiceSelectedListener() {
                @Override
                public void onSelected(int which, String label) {
                    if (which >= 0 && which < values.length) {
                        final int newShift = values[which];
                        // The database write runs off the UI thread. The toast and the EPG reload
                        // are posted back to it, and only after the write has finished, so
                        // fetchEpg sees the new offset.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Re-reads the stored custom EPG id and passes it with the new
                                // offset, so the mapping is written with the existing custom id.
                                db.updateChannelEpgMapping(streamId, newShift,
                                    db.getChannelCustomEpgId(streamId));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(PlayerActivity.this,
                                            "EPG tijdscorrectie: " + labels[which],
                                            Toast.LENGTH_SHORT).show();
                                        // Reloads the guide for the same stream so the new offset
                                        // takes effect straight away.
                                        fetchEpg(streamId);
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });
        setActiveDialog(dialog);
    }


    /**
     * Stores resume and watched state only for VOD with a positive stream id. Keys are per stream
     * id, and are mirrored under the series id when seriesId is positive. The type is "series" if
     * seriesId is positive or seriesName is non-empty. Any exception is swallowed, so a failed
     * save never interrupts playback.
     */
    private void saveVodResumeProgress(long progressMs, long durationMs) {
        if (!isVod || currentStreamId <= 0) return;
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("dorvato_resume_prefs", android.content.Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor editor = prefs.edit();

            // A title counts as finished when 30 s or less remain. For example, with a duration of
            // 3,600,000 ms, any progress of 3,570,000 ms or more counts. A title shorter than 30 s
            // counts as finished at any position. A duration of zero or less never counts as
            // finished.
            if (durationMs > 0 && progressMs >= durationMs - 30000) { // completed if <= 30s left
                // When a title is finished, its resume keys are removed so it is no longer offered
                // for resuming. The watched_* keys below keep it marked as completed.
                editor.remove("pos_" + currentStreamId)
                      .remove("dur_" + currentStreamId)
                      .remove("time_" + currentStreamId)
                      .remove("type_" + currentStreamId);
                      
                if (seriesId > 0) {
                    editor.remove("pos_series_" + seriesId)
                          .remove("dur_series_" + seriesId)
                          .remove("time_series_" + seriesId);
                }

                // Mark the title as fully watched
                editor.putLong("watched_time_" + currentStreamId, System.currentTimeMillis())
                      .putLong("watched_pos_" + currentStreamId, progressMs)
                      .putLong("watched_dur_" + currentStreamId, durationMs)
                      .putBoolean("watched_completed_" + currentStreamId, true)
                      .putString("watched_type_" + currentStreamId, (seriesId > 0 || (seriesName != null && !seriesName.isEmpty())) ? "series" : "movie");

                if (seriesId > 0) {
                    editor.putLong("watched_time_series_" + seriesId, System.currentTimeMillis())
                          .putLong("watched_pos_series_" + seriesId, progressMs)
                          .putLong("watched_dur_series_" + seriesId, durationMs)
                          .putBoolean("watched_completed_series_" + seriesId, true);
                }
            } else if (progressMs > 5000) { // store if > 5s elapsed
                editor.putLong("pos_" + currentStreamId, progressMs)
                      .putLong("dur_" + currentStreamId, durationMs)
                      .putLong("time_" + currentStreamId, System.currentTimeMillis())
                      .putString("type_" + currentStreamId, (seriesId > 0 || (seriesName != null && !seriesName.isEmpty())) ? "series" : "movie");

                // Also update Kijklijst status
                editor.putLong("watched_time_" + currentStreamId, System.currentTimeMillis())
                      .putLong("watched_pos_" + currentStreamId, progressMs)
                      .putLong("watched_dur_" + currentStreamId, durationMs)
                      .putBoolean("watched_completed_" + currentStreamId, false)
                      .putString("watched_type_" + currentStreamId, (seriesId > 0 || (seriesName != null && !seriesName.isEmpty())) ? "series" : "movie");
                      
                if (seriesId > 0) {
                    editor.putLong("pos_series_" + seriesId, progressMs)
                          .putLong("dur_series_" + seriesId, durationMs)
                          .putLong("time_series_" + seriesId, System.currentTimeMillis())
                          .putInt("last_ep_id_" + seriesId, currentStreamId)
                          .putString("last_ep_title_" + seriesId, episodeTitle != null ? episodeTitle : "");

                    editor.putLong("watched_time_series_" + seriesId, System.currentTimeMillis())
                          .putLong("watched_pos_series_" + seriesId, progressMs)
                          .putLong("watched_dur_series_" + seriesId, durationMs)
                          .putBoolean("watched_completed_series_" + seriesId, false);
                }
            }
            // The write is asynchronous. It also runs when nothing was put or removed.
            editor.apply();
        } catch (Exception ignored) {}
    }

    /**
     * Reads size and style from preferences on every call, so the dialogs can simply call it again
     * after saving. Any style value other than "box" or "yellow_outline" gets the white outline
     * style.
     */
    private void applySubtitleStyling() {
        SharedPreferences prefs = getSharedPreferences("dorvato_prefs", android.content.Context.MODE_PRIVATE);
        int fontSize = prefs.getInt("sub_font_size", 24);
        String styleType = prefs.getString("sub_style_type", "outline"); // "outline" (normal), "box", "yellow_outline"

        if (playerView != null && playerView.getSubtitleView() != null) {
            androidx.media3.ui.SubtitleView subtitleView = playerView.getSubtitleView();
            // Size is in sp, so it scales with the system font size setting.
            subtitleView.setFixedTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, fontSize);

            if ("box".equalsIgnoreCase(styleType)) {
                // Box style (white text on dark translucent background)
                androidx.media3.ui.CaptionStyleCompat style = new androidx.media3.ui.CaptionStyleCompat(
                        android.graphics.Color.WHITE,
                        android.graphics.Color.argb(200, 0, 0, 0),
                        Color.TRANSPARENT,
                        androidx.media3.ui.CaptionStyleCompat.EDGE_TYPE_NONE,
                        Color.TRANSPARENT,
                        null
                );
                subtitleView.setStyle(style);
            } else if ("yellow_outline".equalsIgnoreCase(styleType)) {
                // TV Classic (yellow text with black outline)
                androidx.media3.ui.CaptionStyleCompat style = new androidx.media3.ui.CaptionStyleCompat(
                        Color.parseColor("#FFE500"), // Classic bright yellow
                        Color.TRANSPARENT,
                        Color.TRANSPARENT,
                        androidx.media3.ui.CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                        Color.BLACK, // outline/shadow color
                        null
                );
                subtitleView.setStyle(style);
            } else {
                // Clean Outline (default white text with black outline)
                androidx.media3.ui.CaptionStyleCompat style = new androidx.media3.ui.CaptionStyleCompat(
                        android.graphics.Color.WHITE,
                        Color.TRANSPARENT,
                        Color.TRANSPARENT,
                        androidx.media3.ui.CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                        android.graphics.Color.BLACK, // edge color
                        null
                );
                subtitleView.setStyle(style);
            }
        }

        // Apply the same size and style to the custom subtitle overlay
        if (tvCustomSubtitle != null) {
            tvCustomSubtitle.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, fontSize);
            if ("box".equalsIgnoreCase(styleType)) {
                tvCustomSubtitle.setTextColor(android.graphics.Color.WHITE);
                tvCustomSubtitle.setBackgroundColor(android.graphics.Color.argb(200, 0, 0, 0));
                // setPadding takes pixels, not sp or dp.
                tvCustomSubtitle.setPadding(16, 8, 16, 8);
            } else if ("yellow_outline".equalsIgnoreCase(styleType)) {
                tvCustomSubtitle.setTextColor(Color.parseColor("#FFE500"));
                tvCustomSubtitle.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                tvCustomSubtitle.setShadowLayer(4f, 0f, 0f, android.graphics.Color.BLACK);
                tvCustomSubtitle.setPadding(0, 0, 0, 0);
            } else {
                tvCustomSubtitle.setTextColor(android.graphics.Color.WHITE);
                tvCustomSubtitle.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                tvCustomSubtitle.setShadowLayer(4f, 0f, 0f, android.graphics.Color.BLACK);
                tvCustomSubtitle.setPadding(0, 0, 0, 0);
            }
        }
    }

    private void showSubtitleStyleDialog() {
        SharedPreferences prefs = getSharedPreferences("dorvato_prefs", android.content.Context.MODE_PRIVATE);

        java.util.List<DialogHelper.CardListItem> items = new java.util.ArrayList<>();

        int currentSize = prefs.getInt("sub_font_size", 24);
        String currentStyle = prefs.getString("sub_style_type", "outline");

        String sizeSubtitle = currentSize + " sp";
        // Only exact "outline" and "box" get their own label. Any other stored value is shown as
        // the yellow contrast style.
        String styleSubtitle = "outline".equals(currentStyle) ? "Rand (Outline)" : ("box".equals(currentStyle) ? "Vlak (Box)" : "Geel Contrast");

        DialogHelper.CardListItem sizeItem = new DialogHelper.CardListItem(sizeSubtitle, "Tekstgrootte aanpassen");
        // Clicks are routed by tag, not by position, so the order of these items can change
        // freely.
        sizeItem.tag = "SIZE";
        items.add(sizeItem);

        DialogHelper.CardListItem styleItem = new DialogHelper.CardListItem(styleSubtitle, "Uiterlijk & stijl aanpassen");
        styleItem.tag = "STYLE";
        items.add(styleItem);

        setActiveDialog(DialogHelper.showCardListDialog(this,
            "Ondertiteling Weergave",
            "Pas lettergrootte en stijl aan",
            items,
            new DialogHelper.OnCardListItemClickListener() {
                @Override
                public void onItemClick(android.app.Dialog dialog, DialogHelper.CardListItem item, int index) {
                    // Dismissed before the follow-up dialog opens, so the two dialogs are never
                    // shown at once.
                    dialog.dismiss();
                    if ("SIZE".equals(item.tag)) {
                        showSubtitleFontSizeDialog();
                    } else if ("STYLE".equals(item.tag)) {
                        showSubtitleAppearanceDialog();
                    }
                }
            }
        ));
    }

    private void showSubtitleFontSizeDialog() {
        SharedPreferences prefs = getSharedPreferences("dorvato_prefs", android.content.Context.MODE_PRIVATE);
        // options and names are parallel arrays indexed by the same selection.
        final int[] options = {18, 22, 26, 30, 34};
        final String[] names = {
            "Klein (18 sp)",
            "Normaal (22 sp)",
            "Groot (26 sp - Aanbevolen voor TV)",
            "Zeer groot (30 sp)",
            "Extra groot (34 sp)"
        };
        int currentSize = prefs.getInt("sub_font_size", 24);

        // Falls back to 26 sp when the stored size is not one of the options. This includes the
        // default of 24, which is not in the list.
        int selectedIndex = 2;
        for (int i = 0; i < options.length; i++) {
            if (options[i] == currentSize) {
                selectedIndex = i;
                break;
            }
        }

        DialogHelper.showSingleChoiceCardDialog(this, "Ondertiteling Tekstgrootte", "Kies de gewenste lettergrootte", names, selectedIndex, new DialogHelper.OnSingleChoiceSelectedListener() {
            @Override
            public void onSelected(int which, String label) {
                prefs.edit().putInt("sub_font_size", options[which]).apply();
                applySubtitleStyling();
                Toast.makeText(PlayerActivity.this, "Ondertiteling grootte: " + names[which], Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showSubtitleAppearanceDialog() {
        SharedPreferences prefs = getSharedPreferences("dorvato_prefs", android.content.Context.MODE_PRIVATE);
        // Stored values must match the strings that applySubtitleStyling compares against.
        final String[] values = {"outline", "box", "yellow_outline"};
        final String[] names = {
            "Wit met zwarte rand (Outline - Standaard)",
            "Wit met donker vlak (Box)",
            "Geel met zwarte rand (High Contrast)"
        };
        String currentStyle = prefs.getString("sub_style_type", "outline");

        // A style not in values, compared case-insensitively, is preselected as outline.
        int selectedIndex = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(currentStyle)) {
                selectedIndex = i;
                break;
            }
        }

        DialogHelper.showSingleChoiceCardDialog(this, "Ondertiteling Weergavestijl", "Kies het visuele contrast voor de ondertiteling", names, selectedIndex, new DialogHelper.OnSingleChoiceSelectedListener() {
            @Override
            public void onSelected(int which, String label) {
                prefs.edit().putString("sub_style_type", values[which]).apply();
                applySubtitleStyling();
                Toast.makeText(PlayerActivity.this, "Ondertiteling stijl: " + names[which], Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Menu entries and their actions are two parallel lists, and a click runs actions.get(index).
     * Every items.add must be followed by the matching actions.add, in the same order, and under
     * the same condition, or clicks will run the wrong action.
     */
    private void showPlayerMenu() {
        if (isFinishing()) {
            return;
        }
        if (isDestroyed()) {
            return;
        }
        try {
            List<DialogHelper.CardListItem> items = new ArrayList<>();
            final List<Runnable> actions = new ArrayList<>();

            // Quick visual & sound shortcuts panel integrated for prefs
            items.add(new DialogHelper.CardListItem("Opties", "Snelle TV Voorkeuren & Bediening", "Audio, ondertitels, beeldformaat, zenderbalk tijd & knoppengids", false, "QUICK_PREFS"));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    QuickTvPreferencesHelper.showQuickPreferences(PlayerActivity.this, null);
                }
            });

            // GIDS, RECENT, REC, EPG+ and GRP are offered only for live playback.
            if (!isVod) {
                items.add(new DialogHelper.CardListItem("GIDS", getString(eu.dorvato.app.R.string.action_view_epg)));
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        openTvGuide();
                    }
                });
                items.add(new DialogHelper.CardListItem("RECENT", "Recent bekeken zenders (snel zappen)"));
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        showRecentChannelsDialog();
                    }
                });
                // The label reflects the recording state at the moment the menu is built, and is
                // not refreshed while it stays open.
                String recLabel = eu.dorvato.app.data.recording.RecordingManager.getInstance(PlayerActivity.this).isRecording(currentStreamId) ? "Opname stoppen (PVR)" : "Opname starten (PVR)";
                items.add(new DialogHelper.CardListItem("REC", recLabel));
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        toggleLiveRecording();
                    }
                });

                // EPG Source Mapping (EPG+)
                items.add(new DialogHelper.CardListItem("EPG+", "EPG Bron Handmatig Koppelen"));
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        // Without a Channel object, the channel is looked up by stream id. A
                        // failed lookup is treated the same as having no channel.
                        Channel ch = currentPlayingChannel;
                        if (ch == null && currentStreamId > 0) {
                            try {
                                ch = DatabaseHelper.getInstance(PlayerActivity.this).getChannelById(currentStreamId);
                            } catch (Exception ignored) {}
                        }
                        if (ch != null) {
                            eu.dorvato.app.ui.guide.EpgDialogHelper.showChannelEpgDialog(PlayerActivity.this, ch, new Runnable() {
                                @Override
                                public void run() {
                                    // Uses currentStreamId at the time the mapping dialog
                                    // completes, not at the time the menu was opened.
                                    fetchEpg(currentStreamId);
                                }
                            });
                        } else {
                            Toast.makeText(PlayerActivity.this, "Geen zender actief voor EPG-koppeling", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Add active channel to a custom group
                items.add(new DialogHelper.CardListItem("GRP", getString(eu.dorvato.app.R.string.action_add_to_custom_group)));
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        Channel ch = currentPlayingChannel;
                        if (ch == null && currentStreamId > 0) {
                            try {
                                DatabaseHelper db = DatabaseHelper.getInstance(PlayerActivity.this);
                                ch = db.getChannelById(currentStreamId);
                            } catch (Exception ignored) {}
                        }
                        if (ch != null) {
                            showAddToCustomGroupDialog(ch);
                        } else {
                            Toast.makeText(PlayerActivity.this, "Geen zender actief", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            // PVR / Recorded Programs Library
            items.add(new DialogHelper.CardListItem("PVR", "Mijn Opnames (PVR)"));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    showRecordingsDialog();
                }
            });

            // Audio Synchronisatie / Vertraging (Audio Delay)
            items.add(new DialogHelper.CardListItem("AUDIO_SYNC", "Audio Synchronisatie / Vertraging (Lip-sync)", "Geluidsvertraging aanpassen voor externe soundbar of receiver (-500ms tot +500ms)", false, "AUDIO_SYNC"));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    showAudioSyncDialog();
                }
            });

            // Subtitle Sync / Timing (Delay)
            items.add(new DialogHelper.CardListItem("SYNC", "Ondertiteling timing / sync"));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    showSubtitleSyncDialog();
                }
            });

            // Subtitle Styling (Appearance & Font Size)
            items.add(new DialogHelper.CardListItem("SUB_STYLE", "Ondertiteling grootte & stijl"));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    showSubtitleStyleDialog();
                }
            });

            // OpenSubtitles Search
            items.add(new DialogHelper.CardListItem("SUB+", "Online ondertitels zoeken (OpenSubtitles)"));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    showOpenSubtitlesDialog();
                }
            });

            if (!isVod) {
                // Multi-Screen Multi-View (Gaan kijken op meerdere schermen)
                items.add(new DialogHelper.CardListItem("MULTI", "Multi-view (meerdere schermen)"));
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        openMultiView();
                    }
                });
            }

            // PiP Mode (Picture-in-Picture)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                items.add(new DialogHelper.CardListItem("PIP", "Picture-in-Picture (PiP)"));
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        enterPipMode();
                    }
                });
            }

            items.add(new DialogHelper.CardListItem("INFO", "Stream specificaties inspecteren"));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    showStreamTechnicalDetails();
                }
            });

            // Speed control is offered only for VOD and catch-up.
            if (isVod || isCatchupMode) {
                // Speed options
                items.add(new DialogHelper.CardListItem("SPEED", "Afspeelsnelheid"));
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        showPlaybackSpeedDialog();
                    }
                });
            }

            // Audio Boost (Dialogue enhance)
            items.add(new DialogHelper.CardListItem("BOOST", "Audio Boost (Dialoogversterking)"));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    showAudioBoostDialog();
                }
            });

            // EPG Channel Shift / Offset Time Sync
            if (!isVod && currentStreamId > 0) {
                items.add(new DialogHelper.CardListItem("EPG", "EPG Tijdscorrectie voor deze zender"));
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        showChannelEpgShiftDialog(currentStreamId);
                    }
                });
            }

            items.add(new DialogHelper.CardListItem("EXT", getString(eu.dorvato.app.R.string.open_external_player)));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    openWithExternalPlayer(currentStreamUrl, currentChannelName);
                }
            });

            setActiveDialog(DialogHelper.showCardListDialog(this,
                "Speler Menu",
                "Geavanceerde speleropties",
                items,
                new DialogHelper.OnCardListItemClickListener() {
                    @Override
                    public void onItemClick(android.app.Dialog dialog, DialogHelper.CardListItem item, int index) {
                        // A failed dismiss is ignored so the chosen action still runs.
                        try { dialog.dismiss(); } catch (Exception ignored) { }
                        // Guards against an index outside actions.
                        if (index >= 0 && index < actions.size()) {
                            actions.get(index).run();
                        }
                    }
                }
            ));
        } catch (Throwable t) {
            android.util.Log.e("PlayerActivity", "Error showing player menu", t);
        }
    }
}
