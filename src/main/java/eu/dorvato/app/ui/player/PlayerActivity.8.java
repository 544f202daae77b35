package eu.dorvato.app.ui.player;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.exoplayer.ExoPlayer;
import eu.dorvato.app.R;
import eu.dorvato.app.data.cache.CategoryCache;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.CustomGroup;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.util.DialogHelper;
import eu.dorvato.app.ui.util.ExternalPlayerHelper;
import java.util.ArrayList;
import java.util.List;

public class PlayerActivity extends BaseActivity {

    private ExoPlayer player;
    private LinearLayout drawerQuickChannels;
    private ImageView btnPlayerGuide, btnPlayerChannels, btnPlayerAudio, btnPlayerSubtitles, btnPlayerAspect, btnPlayerFav, btnPlayerRecord, btnPlayerSleep, btnPlayerMore, btnPlayerPrevious, btnPlayerNext;
    private ImageView btnPlayerPlayPause, btnPlayerLive;
    private ImageView btnVodRewind10, btnVodPlayPause, btnVodForward10, btnVodRestart;
    private View btnVodNextEpisode;
    private TextView tvVodPosition;
    private SeekBar vodSeekBar;
    private TextView osdVodScrubBadge;
    private boolean isScrubbing = false;
    private long scrubTargetMs    = 0L;
    private long scrubAccumMs     = 0L;
    private final Handler scrubDebounceHandler = new Handler(Looper.getMainLooper());
    private TextView osdButtonTooltip;

    private boolean isVod = false;
    private boolean isTimeshiftActive = false;
    private int osdTimeoutMs = 5000;

    private final Handler osdHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideOsdRunnable = this::hideOsd;
    private int currentStreamId = 0;
    private String categoryId = "ALL";
    private int currentResizeIndex = 0;


    private void openWithExternalPlayer(String url, String title) {
        if (url == null || url.isEmpty()) return;

        // The position is read before pausing so the external player can start at the same point.
        // The fallback callback resumes local playback.
        long positionMs = (player != null) ? player.getCurrentPosition() : 0L;
        // A failing pause is ignored so the external launch still happens.
        try { if (player != null) player.pause(); } catch (Exception ignored) {}
        ExternalPlayerHelper.launchExternalWithFallback(this, url, title, positionMs, () -> { if (player != null) player.play(); });
    }


    private void showAddToCustomGroupDialog(Channel channel) {
        if (channel == null || isFinishing()) return;
        // Database reads run off the main thread. The dialog is built back on the UI thread.
        new Thread(() -> {
            DatabaseHelper db = DatabaseHelper.getInstance(this);
            List<CustomGroup> groups = db.getCustomGroups();
            List<String> channelGroupIds = db.getGroupIdsForChannel(channel.getId());
            
            runOnUiThread(() -> {
                // The activity may have closed while the query ran, so no dialog is shown then.
                if (isFinishing() || isDestroyed()) return;
                
                List<DialogHelper.CardListItem> items = new ArrayList<>();
                items.add(new DialogHelper.CardListItem("+", "Nieuwe aangepaste groep maken...", false, "new"));
                
                for (CustomGroup g : groups) {
                    // Membership is a snapshot taken when the dialog opened. The click handler
                    // decides add or remove from this same snapshot.
                    boolean inGroup = channelGroupIds.contains(g.getId());
                    items.add(new DialogHelper.CardListItem(inGroup ? "AAN" : "GRP", g.getName() + (inGroup ? " (Toegevoegd)" : ""), inGroup, g));
                }
                
                DialogHelper.showCardListDialog(this, "Aangepaste Groepen", channel.getName(), items, new DialogHelper.OnCardListItemClickListener() {
                    @Override
                    public void onItemClick(Dialog dialog, DialogHelper.CardListItem item, int index) {
                        DialogHelper.markDialogDismissed();
                        try { dialog.dismiss(); } catch (Exception ignored) {}
                        
                        if ("new".equals(item.tag)) {
                            showCreateCustomGroupDialog(channel);
                        } else if (item.tag instanceof CustomGroup) {
                            CustomGroup group = (CustomGroup) item.tag;
                            boolean inGroup = channelGroupIds.contains(group.getId());
                            new Thread(() -> {
                                DatabaseHelper db2 = DatabaseHelper.getInstance(PlayerActivity.this);
                                if (inGroup) {
                                    db2.removeChannelFromGroup(group.getId(), channel.getId());
                                } else {
                                    db2.addChannelToGroup(group.getId(), channel.getId());
                                }
                                // The category cache is invalidated after any membership change so
                                // lists built from it reload.
                                CategoryCache.invalidate(PlayerActivity.this);
                                runOnUiThread(() -> {
                                    Toast.makeText(PlayerActivity.this, inGroup ? "Verwijderd uit " + group.getName() : "Toegevoegd aan " + group.getName(), Toast.LENGTH_SHORT).show();
                                });
                            }).start();
                        }
                    }
                });
            });
        }).start();
    }

    private void showCreateCustomGroupDialog(Channel channel) {
        DialogHelper.showInputCard(this, "Nieuwe Groep", "Geef een naam voor de nieuwe zendergroep:", "", "Bijv. Sport, Documentaires...", new DialogHelper.OnInputSubmittedListener() {
            @Override
            public void onSubmitted(String inputValue) {
                // Blank or whitespace-only names are dropped. The stored name is trimmed.
                if (inputValue == null || inputValue.trim().isEmpty()) return;
                final String groupName = inputValue.trim();
                new Thread(() -> {
                    DatabaseHelper db = DatabaseHelper.getInstance(PlayerActivity.this);
                    String gid = db.createCustomGroup(groupName);
                    // The channel is linked only when group creation returned a non-empty id.
                    if (gid != null && !gid.isEmpty() && channel != null) {
                        db.addChannelToGroup(gid, channel.getId());
                    }
                    CategoryCache.invalidate(PlayerActivity.this);
                    runOnUiThread(() -> Toast.makeText(PlayerActivity.this, "Groep '" + groupName + "' aangemaakt", Toast.LENGTH_SHORT).show());
                }).start();
            }
        });
    }

    private void showMoreOptionsMenu() {
        showPlayerMenu();
    }

    private void setupActionButtons() {
        if (btnPlayerGuide != null) {
            attachTooltip(btnPlayerGuide, "Tv-gids");
            btnPlayerGuide.setOnClickListener(v -> openTvGuide());
        }
        if (btnPlayerChannels != null) {
            attachTooltip(btnPlayerChannels, "Kanalenlijst");
            btnPlayerChannels.setOnClickListener(v -> toggleQuickDrawer());
        }
        if (btnPlayerAudio != null) {
            attachTooltip(btnPlayerAudio, "Audio (Lang indrukken voor Lip-sync)");
            btnPlayerAudio.setOnClickListener(v -> showAudioSelectionDialog());
            btnPlayerAudio.setOnLongClickListener(v -> {
                showAudioSyncDialog();
                return true;
            });
        }
        if (btnPlayerSubtitles != null) {
            attachTooltip(btnPlayerSubtitles, "Ondertiteling");
            btnPlayerSubtitles.setOnClickListener(v -> showSubtitleSelectionDialog());
        }
        if (btnPlayerAspect != null) {
            // The label comes from currentResizeIndex at setup time. This call does not refresh it
            // later.
            attachTooltip(btnPlayerAspect, getString(R.string.aspect_screen_label, getResizeLabels()[currentResizeIndex]));
            btnPlayerAspect.setOnClickListener(v -> showAspectRatioDialog());
        }
        if (btnPlayerFav != null) {
            attachTooltip(btnPlayerFav, "Favoriet in-/uitschakelen");
            btnPlayerFav.setOnClickListener(v -> {
                // Stream ids of 0 or below are not toggled.
                if (currentStreamId > 0) {
                    DatabaseHelper db = DatabaseHelper.getInstance(this);
                    db.toggleFavorite(currentStreamId);
                    // The state is read back after toggling, so the icon and text follow the
                    // stored value rather than a guess.
                    boolean isFav = db.isFavorite(currentStreamId);
                    btnPlayerFav.setImageResource(isFav ? R.drawable.ic_star_fav_filled : R.drawable.ic_star_fav);
                    attachTooltip(btnPlayerFav, isFav ? "Verwijderen uit favorieten" : "Toevoegen aan favorieten");
                    // The tooltip that is already on screen is updated too, so it does not keep
                    // the old action.
                    if (osdButtonTooltip != null) {
                        osdButtonTooltip.setText(isFav ? "Verwijderen uit favorieten" : "Toevoegen aan favorieten");
                    }
                    Toast.makeText(this, isFav ? "Toegevoegd aan Favorieten" : "Verwijderd uit Favorieten", Toast.LENGTH_SHORT).show();
                }
            });
        }
        if (btnPlayerRecord != null) {

            // This tag marks the record icon to keep its own colour.
            btnPlayerRecord.setTag(R.id.tag_preserve_icon_color, Boolean.TRUE);
            attachTooltip(btnPlayerRecord, "Opname starten / stoppen (PVR)");
            btnPlayerRecord.setOnClickListener(v -> toggleLiveRecording());
        }
        if (btnPlayerSleep != null) {
            attachTooltip(btnPlayerSleep, getString(R.string.osd_sleep_tooltip));
            btnPlayerSleep.setOnClickListener(v -> showSleepTimerDialog());
        }
        if (btnPlayerMore != null) {
            attachTooltip(btnPlayerMore, "Meer opties (Multi-view, PiP, Info, Sync)");
            btnPlayerMore.setOnClickListener(v -> showMoreOptionsMenu());
        }
        if (btnPlayerPrevious != null) {
            attachTooltip(btnPlayerPrevious, "Vorige zender");
            btnPlayerPrevious.setOnClickListener(v -> switchChannel(-1));
        }
        if (btnPlayerNext != null) {
            attachTooltip(btnPlayerNext, "Volgende zender");
            btnPlayerNext.setOnClickListener(v -> switchChannel(1));
        }
        if (btnPlayerPlayPause != null) {
            attachTooltip(btnPlayerPlayPause, "Pauzeren / Hervatten");
            btnPlayerPlayPause.setOnClickListener(v -> togglePlayPause());
        }
        if (btnPlayerLive != null) {
            attachTooltip(btnPlayerLive, "Naar Live");
            btnPlayerLive.setOnClickListener(v -> returnToLive());
        }
        if (btnVodRewind10 != null) {
            attachTooltip(btnVodRewind10, "10 seconden terug");
            btnVodRewind10.setOnClickListener(v -> {
                // VOD seeks relative to the item. Active timeshift seeks back but not below 0.
                // Plain live starts a timeshift 10 s back.
                if (isVod) seekRelativeVod(-10000);
                else if (isTimeshiftActive && player != null) player.seekTo(Math.max(0, player.getCurrentPosition() - 10000));
                else seekLiveTimeshift(-10000);
            });
        }
        if (btnVodPlayPause != null) {
            attachTooltip(btnVodPlayPause, "Afspelen / Pauzeren");
            btnVodPlayPause.setOnClickListener(v -> togglePlayPause());
        }
        if (btnVodForward10 != null) {
            attachTooltip(btnVodForward10, "10 seconden vooruit");
            btnVodForward10.setOnClickListener(v -> {
                // On plain live there is nothing ahead, so only a notice is shown.
                if (isVod) seekRelativeVod(10000);
                else if (isTimeshiftActive && player != null) player.seekTo(player.getCurrentPosition() + 10000);
                else Toast.makeText(this, "U kijkt al live", Toast.LENGTH_SHORT).show();
            });
        }
        if (btnVodRestart != null) {
            attachTooltip(btnVodRestart, "Vanaf begin afspelen");
            btnVodRestart.setOnClickListener(v -> {
                if (player != null) {
                    player.seekTo(0);
                    player.play();
                    Toast.makeText(this, "Vanaf begin gestart", Toast.LENGTH_SHORT).show();
                }
            });
        }
        if (btnVodNextEpisode != null) {
            attachTooltip(btnVodNextEpisode, getString(R.string.action_next_episode));
            btnVodNextEpisode.setOnClickListener(v -> playNextEpisode());
        }
        if (vodSeekBar != null) {
            attachTooltip(vodSeekBar, "Spoelen (D-pad links / rechts)");

            // ── Mouse-klik / touch scrub ──────────────────────────────────────
            vodSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Progress set from code, such as the D-pad handler, is ignored here so it
                    // does not redraw the preview twice.
                    if (!fromUser || player == null) return;
                    long dur = player.getDuration();
                    if (dur <= 0) return;
                    // Progress is read as thousandths of the duration. For example, a 3 600 000 ms
                    // item at progress 250 previews 900 000 ms. Multiplying before dividing keeps
                    // sub-second precision.
                    long previewMs = dur * progress / 1000L;
                    if (tvVodPosition != null) tvVodPosition.setText(formatDuration(previewMs));
                    if (osdVodScrubBadge != null) {
                        osdVodScrubBadge.setText(formatDuration(previewMs));
                        osdVodScrubBadge.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Auto-hide is cancelled while the finger or mouse is down and posted again in
                    // onStopTrackingTouch.
                    isScrubbing = true;
                    osdHandler.removeCallbacks(hideOsdRunnable);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (player != null) {
                        long dur = player.getDuration();
                        if (dur > 0) {
                            // Same thousandths mapping as the preview, so the seek lands where the
                            // label pointed.
                            long targetMs = dur * seekBar.getProgress() / 1000L;
                            player.seekTo(targetMs);
                        }
                    }
                    isScrubbing = false;
                    if (osdVodScrubBadge != null) osdVodScrubBadge.setVisibility(View.GONE);
                    osdHandler.postDelayed(hideOsdRunnable, osdTimeoutMs);
                }
            });

            // ── D-pad links / rechts: accumuleer stappen, seek na 600 ms ───────
            vodSeekBar.setOnKeyListener((v, keyCode, event) -> {
                // Key-up and all other keys return false so normal focus navigation still handles
                // them.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
                if (player == null) return false;
                long dur = player.getDuration();
                // Without a positive duration there is no range to map, so the key is not
                // consumed.
                if (dur <= 0) return false;

                // Initialiseer scrub-sessie vanuit huidige positie
                if (!isScrubbing) {
                    isScrubbing   = true;
                    scrubTargetMs = player.getCurrentPosition();
                    scrubAccumMs  = 0L;
                }

                // Stapgrootte groeit als toets ingehouden wordt (versnelling)
                int  repeat   = event.getRepeatCount();
                long stepMs;
                // The repeat count rises while the key is held, so a long hold jumps further.
                // Repeats 0–4 step 10 s, 5–10 step 30 s, 11–20 step 60 s, and more than 20 step
                // 120 s.
                if      (repeat > 20) stepMs = 120_000L;  // > 20 herhalingen → 2 min
                else if (repeat > 10) stepMs = 60_000L;   // > 10 herhalingen → 1 min
                else if (repeat > 4)  stepMs = 30_000L;   // >  4 herhalingen → 30 s
                else                  stepMs = 10_000L;   // standaard → 10 s
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) stepMs = -stepMs;

                // scrubAccumMs is the unclamped sum of steps, so the badge offset can exceed the
                // real distance moved once the target hits 0 or the end.
                scrubAccumMs  += stepMs;
                // Clamp so a run of steps can never go before the start or past the end; for
                // example 5 000 ms minus a 10 000 ms step gives 0, not -5 000.
                scrubTargetMs  = Math.max(0, Math.min(dur, scrubTargetMs + stepMs));

                // Voortgangsbalk direct bijwerken als visuele feedback
                vodSeekBar.setProgress((int)(scrubTargetMs * 1000L / dur));
                if (tvVodPosition != null) tvVodPosition.setText(formatDuration(scrubTargetMs));

                // Badge toont doelpositie + accumulatief offset
                if (osdVodScrubBadge != null) {
                    // Integer division truncates toward zero, so -25 500 ms shows as "-25s". Only
                    // the plus sign is added because negative values already carry their minus.
                    String offsetLabel = (scrubAccumMs >= 0 ? "+" : "") + (scrubAccumMs / 1000) + "s";
                    osdVodScrubBadge.setText(formatDuration(scrubTargetMs) + " (" + offsetLabel + ")");
                    osdVodScrubBadge.setVisibility(View.VISIBLE);
                }

                // OSD scherm openhouden, seek-debounce resetten
                osdHandler.removeCallbacks(hideOsdRunnable);
                // Each press cancels the pending commit and posts it again, so the seek runs once,
                // 600 ms after the last press, rather than once per press.
                scrubDebounceHandler.removeCallbacks(commitScrubRunnable);
                scrubDebounceHandler.postDelayed(commitScrubRunnable, 600L);

                return true;
            });
        }

        // VOD: verberg TV-specifieke knoppen die niet van toepassing zijn
        if (isVod) {
            if (btnPlayerGuide    != null) btnPlayerGuide.setVisibility(View.GONE);
            if (btnPlayerChannels != null) btnPlayerChannels.setVisibility(View.GONE);
            if (btnPlayerFav      != null) btnPlayerFav.setVisibility(View.GONE);
            if (drawerQuickChannels != null) drawerQuickChannels.setVisibility(View.GONE);
        }
    }

    private void openMultiView() {
        if (player != null) {
            // The local stream is stopped and cleared before the multi-view screen opens, so this
            // player holds no media while it runs.
            player.pause();
            player.stop();
            player.clearMediaItems();
        }
        Intent intent = new Intent(this, MultiViewActivity.class);
        // MultiViewActivity receives the current stream and category under these keys.
        intent.putExtra("stream_id",   currentStreamId);
        intent.putExtra("category_id", categoryId);
        startActivity(intent);
    }

}
