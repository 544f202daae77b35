package eu.dorvato.app.ui.player;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import eu.dorvato.app.R;

import eu.dorvato.app.data.api.ImageLoader;
import eu.dorvato.app.data.api.PlayerDataSourceHelper;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.EpgProgram;
import eu.dorvato.app.data.model.EpgSlot;
import eu.dorvato.app.data.util.ZapSpeedTracker;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.dialog.PinKeypadDialog;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class PlayerActivity extends BaseActivity {

    // Categorieën die in deze sessie al met PIN ontgrendeld zijn (in-memory, thread-safe).
    public static final Set<String> sessionUnlockedCategories = new CopyOnWriteArraySet<>();

    private View osdActionsLayout;
    private View osdContainer;
    private SharedPreferences prefs;

    // ── Mini-Guide Variables ──
    private boolean isMiniGuideActive = false; // Status pop-up onderin het scherm

    private int miniGuideTargetIndex = -1;     // De index die momenteel in de mini-guide wordt getoond

    private final Handler miniGuideTimeoutHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideMiniGuideRunnable = new Runnable() {
        @Override
        public void run() {
            // Resetting the target to -1 makes the next opening start again from the playing
            // channel.
            isMiniGuideActive = false;
            miniGuideTargetIndex = -1;
            hideOsd();
        }
    };

    private boolean isVod = false;
    private List<Channel> channelList = new ArrayList<>();
    private int currentChannelIndex = -1;
    // Stream-id van het opgestarte kanaal — fallback wanneer currentChannelIndex -1 is;
    // matcht op ch.getId().
    private int currentStreamId = 0;

    private String categoryId = "ALL";
    private final Handler zapDebounceHandler = new Handler(Looper.getMainLooper());
    private Runnable zapDebounceRunnable = null;

    /**
     * Toont de mini-guide voor het kanaal dat direction (+1/-1) plaatsen van de huidige doel-index ligt.
     * Zonder kanaallijst gebeurt er niets.
     */
    private void showMiniGuideOverlay(int direction) {
        if (channelList == null || channelList.isEmpty()) return;

        if (!isMiniGuideActive) {
            isMiniGuideActive = true;
            // Stel de initiële doel-index in op de huidige live-playing kanaal
            if (currentChannelIndex < 0 && currentStreamId > 0) {
                for (int i = 0; i < channelList.size(); i++) {
                    if (channelList.get(i).getId() == currentStreamId) {
                        currentChannelIndex = i;
                        break;
                    }
                }
            }
            // The target starts at the playing channel and is shifted once below, so the first
            // press already shows the neighbouring channel rather than the current one.
            miniGuideTargetIndex = currentChannelIndex >= 0 ? currentChannelIndex : 0;
        }

        // Schuif de doel-index cyclisch op en haal de nieuwe kanaal-gegevens op om mee te tonen
        int size = channelList.size();
        // Cyclic step; adding size keeps the sum non-negative for direction -1. With 10 channels,
        // index 0 and -1 gives 9; index 9 and +1 gives 0.
        miniGuideTargetIndex = (miniGuideTargetIndex + direction + size) % size;
        Channel miniGuideChannel = channelList.get(miniGuideTargetIndex);
        if (miniGuideChannel == null) return;

        // Reset de 6-seconden teller
        miniGuideTimeoutHandler.removeCallbacks(hideMiniGuideRunnable);
        // Every press restarts the 6-second countdown, so the guide hides 6 s after the last
        // press.
        miniGuideTimeoutHandler.postDelayed(hideMiniGuideRunnable, 6000);

        // Maak de container zichtbaar onderin het scherm
        if (osdContainer != null) osdContainer.setVisibility(View.VISIBLE);

        // Verberg de actiebalk en toon de EPG-regels
        if (osdActionsLayout != null) osdActionsLayout.setVisibility(View.GONE);
        if (osdExtendedLayout != null) osdExtendedLayout.setVisibility(View.VISIBLE);

        // Werk de Top Bar bij met de actuele datum en tijd
        if (osdTopBar != null) {
            osdTopBar.setVisibility(View.VISIBLE);
            String dayOfWeek = new SimpleDateFormat("EEEE d MMM, HH:mm", java.util.Locale.getDefault()).format(new Date());
            // Maak de eerste letter van de dag hoofdletter
            if (!dayOfWeek.isEmpty()) {
                // Capitalises the first letter, because some locales write weekday names in lower
                // case.
                dayOfWeek = Character.toUpperCase(dayOfWeek.charAt(0)) + dayOfWeek.substring(1);
            }
            if (tvOsdDateTime != null) {
                tvOsdDateTime.setText(dayOfWeek);
            }
        }
        // Werk het kanaalnummer van het doel-kanaal bij
        if (osdChannelNum != null) osdChannelNum.setText(String.valueOf(miniGuideChannel.getNumber()));

        // Werk de naam van het doel-kanaal bij
        if (osdChannelName != null) osdChannelName.setText(miniGuideChannel.getName() != null ? miniGuideChannel.getName() : "DorvaTo");

        // Laad het logo van het doel-kanaal
        if (osdChannelLogo != null) {
            ImageLoader.getInstance(this).loadChannelLogo(miniGuideChannel.getLogoUrl(), osdChannelLogo, miniGuideChannel.getName(), 120, 80);
        }

        // Laad de live EPG-informatie van het doel-kanaal
        long now = System.currentTimeMillis();
        EpgProgram cachedEpg = null;
        if (miniGuideChannel.hasEpg()) {
            cachedEpg = new EpgProgram(String.valueOf(miniGuideChannel.getId()),
                miniGuideChannel.getCurrentProgram(), miniGuideChannel.getProgramTime(), "",
                miniGuideChannel.getProgramDesc(), miniGuideChannel.getProgress());
        }
        // Channel-supplied EPG fields take priority; the database cache is only the fallback.
        if (cachedEpg == null) {
            cachedEpg = DatabaseHelper.getInstance(this).getCachedCurrentEpg(miniGuideChannel.getId(), now);
        }

        // This placeholder title counts as no EPG, so the generic live text is shown instead.
        if (cachedEpg != null && !"Geen programma-informatie".equals(cachedEpg.getTitle())) {
            if (osdProgramTitle != null) osdProgramTitle.setText(cachedEpg.getTitle());
            if (osdProgramDuration != null) osdProgramDuration.setText(cachedEpg.getStart() != null ? cachedEpg.getStart() : "");
            if (osdProgramDesc != null) osdProgramDesc.setText(cachedEpg.getDescription() != null ? cachedEpg.getDescription() : "");

            if (osdProgress != null) {
                osdProgress.setProgress(cachedEpg.getProgress());
                osdProgress.setVisibility(View.VISIBLE);
            }
            if (osdLiveEpgProgress != null) {
                osdLiveEpgProgress.setProgress(cachedEpg.getProgress());
                osdLiveEpgProgress.setVisibility(View.VISIBLE);
            }
        } else {
            if (osdProgramTitle != null) osdProgramTitle.setText("Live uitzending");
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault());
            if (osdProgramDuration != null) osdProgramDuration.setText(sdf.format(new java.util.Date()));
            if (osdProgramDesc != null) osdProgramDesc.setText("");
            if (osdProgress != null) osdProgress.setVisibility(View.INVISIBLE);
            if (osdLiveEpgProgress != null) osdLiveEpgProgress.setVisibility(View.GONE);
        }

        // Haal de volgende programma-informatie op de achtergrond op
        final int targetId = miniGuideChannel.getId();
        // A new thread per guide step; views are touched only through runOnUiThread, and any
        // failure leaves the next-programme line unchanged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long currentQueryTime = System.currentTimeMillis();
                    // Window of four hours (14,400,000 ms) from now.
                    List<EpgSlot> slots = DatabaseHelper.getInstance(PlayerActivity.this).getEpgSlots(targetId, currentQueryTime, currentQueryTime + 4 * 3600000L);
                    EpgSlot next = null;
                    if (slots != null) {
                        for (EpgSlot slot : slots) {
                            // Takes the first returned slot that starts after now, which skips the
                            // programme currently on air.
                            if (slot.getStartMs() > currentQueryTime) { next = slot; break; }
                        }
                    }
                    final EpgSlot finalNext = next;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The lookup finishes later on a background thread. Its result is
                            // applied only while the guide is still open and still targets this
                            // same channel, so a fast scroll cannot show another channel's next
                            // programme.
                            if (isMiniGuideActive && miniGuideTargetIndex >= 0 && miniGuideTargetIndex < channelList.size()) {
                                Channel targetCheck = channelList.get(miniGuideTargetIndex);
                                // Compared by id rather than index alone, because the target may
                                // have moved while the query ran.
                                if (targetCheck.getId() == targetId) {
                                    if (osdNextProgram != null) {
                                        if (finalNext != null && finalNext.getTitle() != null && !finalNext.getTitle().isEmpty()) {
                                            String cleanTitle = EpgProgram.sanitizeTitle(finalNext.getTitle());
                                            if (!"Live uitzending".equals(cleanTitle) && !"Geen programma-informatie".equals(cleanTitle)) {
                                                java.text.SimpleDateFormat sdf2 = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault());
                                                String timeStr = sdf2.format(new java.util.Date(finalNext.getStartMs()));
                                                osdNextProgram.setText("Straks: " + cleanTitle + " • " + timeStr);
                                                osdNextProgram.setVisibility(View.VISIBLE);
                                            } else {
                                                osdNextProgram.setVisibility(View.GONE);
                                            }
                                        } else {
                                            osdNextProgram.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception ignored) {}
            }
        }).start();

        if (osdButtonTooltip != null) {
            osdButtonTooltip.setText("Druk op OK om over te schakelen naar " + (miniGuideChannel.getName() != null ? miniGuideChannel.getName() : "deze zender"));
            osdButtonTooltip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stuurt een lichte HEAD-request naar de stream-URL van het volgende kanaal om de
     * verbinding vooraf op te warmen. Fire-and-forget, alleen voor live (niet voor VOD).
     */
    private void warmupAdjacentChannelConnection() {
        if (isVod) return;  // only Live TV, not VOD
        if (channelList == null || channelList.isEmpty()) return;
        // Only the following channel is warmed up, and there is no wrap from the last channel to
        // the first.
        int nextIdx = currentChannelIndex + 1;
        if (nextIdx >= channelList.size()) return;
        Channel nextChannel = channelList.get(nextIdx);
        if (nextChannel == null || nextChannel.getStreamUrl() == null
                || nextChannel.getStreamUrl().isEmpty()) return;
        okhttp3.OkHttpClient client = PlayerDataSourceHelper.getOkHttpClient();
        okhttp3.Request req = new okhttp3.Request.Builder()
            .url(nextChannel.getStreamUrl())
            .head()
            .header("User-Agent", PlayerDataSourceHelper.getUserAgent(this))
            .build();
        // Asynchronous, so the UI thread never waits on the request.
        client.newCall(req).enqueue(new okhttp3.Callback() {
            @Override public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                // The response must be closed to release the pooled connection; the body is not
                // needed.
                try { response.close(); } catch (Exception ignored) {}
            }
            @Override public void onFailure(okhttp3.Call call, IOException e) {
                // Warm-up is best-effort; failures are ignored
            }
        });
    }

    private void switchChannel(final int direction) {
        if (channelList == null || channelList.isEmpty()) return;
        final int validChannelSize = channelList.size();
        
        // Early exit for single channel in list
        if (validChannelSize == 1) {
            // With a single channel there is nothing to zap to, so only boundary feedback is
            // shown.
            showZapBoundaryFeedback(direction > 0 ? R.string.zap_boundary_end : R.string.zap_boundary_start);
            return;
        }
        
        // Fallback: als currentChannelIndex -1 is, bepaal index op basis van opgeslagen currentStreamId.
        if (currentChannelIndex < 0 && currentStreamId > 0) {
            for (int i = 0; i < channelList.size(); i++) {
                if (channelList.get(i).getId() == currentStreamId) {
                    currentChannelIndex = i;
                    break;
                }
            }
        }
        // Clamp a stale index into range before stepping, for example after the list shrank.
        if (currentChannelIndex < 0) currentChannelIndex = 0;
        if (currentChannelIndex >= channelList.size()) {
            currentChannelIndex = channelList.size() - 1;
        }
        int next = currentChannelIndex + direction;
        // Zapping wraps around at both ends of the list.
        if (next < 0) next = channelList.size() - 1;
        else if (next >= channelList.size()) next = 0;

        if (channelList == null || next < 0 || next >= channelList.size()) return;

        final Channel ch = channelList.get(next);
        if (ch == null) return;

        ZapSpeedTracker.onZapStart(ch.getName(), ch.getNumber(), ch.getId());

        // Ouderlijk toezicht: een vergrendeld kanaal vraagt eerst om de PIN,
        // tenzij de categorie in deze sessie al ontgrendeld is.
        boolean pinRequired = prefs.getBoolean("parental_enabled", true);
        // A category unlocked earlier in this session skips the per-channel lock lookup.
        final boolean unlockedInSession = categoryId != null
            && sessionUnlockedCategories.contains(categoryId);
        if (pinRequired && !unlockedInSession) {
            boolean locked = DatabaseHelper.getInstance(this)
                .isChannelParentalLocked(ch.getId(), categoryId, ch.getName());
            if (locked) {
                // PIN-vraag: debounce-runnable mag niet stiekem alsnog spelen.
                zapDebounceHandler.removeCallbacksAndMessages(null);
                final int targetIndex = next;
                setActiveDialog(PinKeypadDialog.show(this, ch.getName(), getString(R.string.dialog_parental_msg),
                    () -> {
                        // PIN OK → speel het doelkanaal af
                        currentChannelIndex = targetIndex;
                        playStream(ch.getStreamUrl(), ch.getName(), ch.getNumber(), ch.getId());
                    }));
                return;
            }
        }

        // The index is updated immediately so repeated presses keep stepping from the new
        // position. Only the stream start waits for the debounce.
        currentChannelIndex = next;
        // Live-TV zap: alleen UI-banner direct updaten, stream pas na korte delay
        updateZapOsdBanner(ch);
        if (zapDebounceRunnable != null) {
            zapDebounceHandler.removeCallbacks(zapDebounceRunnable);
        }
        zapDebounceRunnable = () -> {
            // Skips playback if the activity closed during the delay.
            if (!isFinishing() && !isDestroyed()) {
                playStream(ch.getStreamUrl(), ch.getName(), ch.getNumber(), ch.getId());
            }
        };
        // Each press cancels the previous runnable, so within a burst of presses only the last
        // channel, 120 ms after the final press, is actually played.
        zapDebounceHandler.postDelayed(zapDebounceRunnable, 120L);
    }

    private ImageView osdChannelLogo;
    private TextView osdProgramTitle, osdProgramDuration, osdProgramDesc, osdNextProgram;
    private ProgressBar osdLiveEpgProgress;
    private View osdTopBar;
    private TextView tvOsdDateTime; // Datum en tijd in de top bar
    private android.widget.LinearLayout osdExtendedLayout;
    private TextView osdButtonTooltip; // Tooltip met het doel-kanaal
    private TextView osdChannelNum, osdChannelName;
    private android.widget.ProgressBar osdProgress;

}
