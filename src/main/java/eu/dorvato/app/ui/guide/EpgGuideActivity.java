/*
 * Shows a scrollable TV guide grid with one row per live channel and program blocks placed on a
 * shared time axis. The axis spans 24 hours from six hours before the current half hour, or a
 * whole day moved by the day buttons. Channels come from the local database on a worker pool.
 * Program slots come from a batch database query, per-row database reads and a network fetch whose
 * results are saved back, and all of them are merged into epgCache on the main thread, keyed by
 * channel id. Every horizontal scroll of the ruler or a row goes through broadcastScrollX, so all
 * rows stay at sharedScrollX. Focusing a block fills the detail panel and, after a short delay,
 * starts a small preview player; clicks open dialogs that tune, play catch-up, record or set
 * alarm-based reminders.
 */
package eu.dorvato.app.ui.guide;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.dorvato.app.R;
import eu.dorvato.app.data.api.ImageLoader;
import eu.dorvato.app.data.api.XtreamClient;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.EpgSlot;
import eu.dorvato.app.data.recording.RecordingManager;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.dialog.PinKeypadDialog;
import eu.dorvato.app.ui.player.PlayerActivity;
import eu.dorvato.app.ui.util.DialogHelper;
import eu.dorvato.app.ui.util.FocusZoom;
import eu.dorvato.app.ui.util.ThemeHelper;
import eu.dorvato.app.ui.util.TransitionHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns one preview ExoPlayer, a four-thread executor and two main-looper handlers. onPause stops
 * the clock, the pending preview and the sync receiver, and onDestroy releases the player and
 * shuts the executor down. Worker results are always posted back through mainHandler before they
 * touch views or the shared collections.
 */
public class EpgGuideActivity extends BaseActivity {

    /**
     * How far before the current half hour the grid starts. With the clock at 14:47 the grid
     * starts at 08:30.
     */
    private static final int PAST_MINUTES     = 6 * 60;
    /**
     * Length of the grid window in minutes. shiftDay uses a one-day span, which is the same
     * length, so day shifts keep the same grid width.
     */
    private static final int WINDOW_MINUTES   = 24 * 60;
    /**
     * Rounding step for the grid start, and the spacing of the ruler labels.
     */
    private static final int SLOT_MINUTES     = 30;
    /**
     * Horizontal scale of the grid, so a 30-minute slot is 180 dp wide. At density 2 this is 12 px
     * per minute and 360 px per slot.
     */
    private static final int PX_PER_MIN_DP    = 6;
    /**
     * Lower bound on a program block's width, so short programs stay readable. A 5-minute program
     * at 12 px/min would be 56 px; it is widened to 180 px and then reaches past the start of the
     * next block.
     */
    private static final int MIN_BLOCK_WIDTH_DP = 90;
    /**
     * Maximum number of entries requested from XtreamClient.fetchEpgList for one channel.
     */
    private static final int EPG_FETCH_LIMIT  = 50;

    private RecyclerView rvRows;
    private FrameLayout rulerContent;
    private SyncedHorizontalScrollView hsvRuler;
    private TextView tvClock;
    private TextView tvDetailTitle, tvDetailTime, tvDetailDesc;
    private ProgressBar pbMiniLoading;
    private PlayerView miniPlayerView;
    private ExoPlayer miniPlayer;
    /**
     * URL the preview player was last given. It is null when no preview is loaded, and onResume
     * only restarts playback when it is set.
     */
    private String currentPreviewStreamUrl = null;

    private GuideRowAdapter adapter;
    private ExecutorService dbExecutor;
    private Handler mainHandler;

    /**
     * Channels shown by the adapter; adapter positions index into this list. It is a filtered copy
     * of allChannels, and both are replaced only on the main thread.
     */
    private final List<Channel> channels          = new ArrayList<>();
    /**
     * Full channel list of the current category as last loaded, kept so that clearing the filter
     * can restore it without a database query.
     */
    private final List<Channel> allChannels       = new ArrayList<>();
    /**
     * Program slots per channel id for the current grid window. An empty list means a lookup found
     * nothing, so binding renders the placeholder without fetching again. The cache is cleared
     * whenever the window, category or EPG source changes.
     */
    private final Map<Integer, List<EpgSlot>> epgCache = new HashMap<>();
    /**
     * Reminder ids known to the database, mirrored here so rows, dialogs and the detail panel can
     * mark programs that have a reminder without a query.
     */
    private final Set<String> activeReminders = new HashSet<>();

    private String categoryId;
    private String host, user, pass;
    /**
     * Hour offset from preferences; it is added to each channel's own offset before a network EPG
     * fetch.
     */
    private int epgTimeShiftHours;

    /**
     * Scale factors in pixels, computed once in onCreate from the screen density.
     */
    private int pxPerMin;
    private int minBlockWidthPx;
    private float density;
    /**
     * Epoch milliseconds of the grid's left edge. Every block, ruler label and now-line position
     * is measured in whole minutes from here.
     */
    private long gridStartMs;
    /**
     * Right edge of the window; slots are clamped to it and the now-line is hidden past it.
     */
    private long gridEndMs;
    /**
     * Horizontal offset that every scroller should show. Newly bound rows and a rebuilt ruler
     * scroll to it after layout.
     */
    private int sharedScrollX = 0;
    /**
     * Re-entrancy guard for broadcastScrollX. While it is set, scrolls reported by the views being
     * moved are ignored.
     */
    private boolean isSyncingScroll = false;
    /**
     * Channel id from the launching intent to scroll to and focus after channels load; only values
     * above zero are acted on.
     */
    private int focusChannelId = -1;

    private TextView tvEmptyGuideTitle, tvEmptyGuideDesc;
    private ImageView ivEmptyGuideIcon;
    private ProgressBar pbGuideLoading;

    private BroadcastReceiver epgSyncReceiver;

    /**
     * Format for the header clock; hours and minutes in 24-hour form.
     */
    private final SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Updates the clock and re-posts itself every 30 seconds. onResume starts the loop and onPause
     * removes it.
     */
    private final Runnable clockTicker = new Runnable() {
        @Override public void run() {
            tvClock.setText(clockFormat.format(new Date()));
            mainHandler.postDelayed(this, 30_000);
        }
    };

    private EditText etChannelFilter;
    private Button btnJumpNow;
    private Button btnPrevDay, btnToday, btnNextDay;
    private View layoutEmptyGuide;
    private TextView tvGuideCategoryName;
    private View btnGuideCategory;
    /**
     * Handler used only for the delayed preview start, so pending previews can be cancelled
     * without touching the clock ticker.
     */
    private Handler previewHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending preview start. Each new focus replaces it, so moving quickly across blocks
     * starts only the last channel.
     */
    private Runnable previewRunnable = null;
    /**
     * Whole days the grid is shifted from today; 0 means the window around the current time.
     */
    private int currentDayOffset = 0;
    /**
     * Channel whose block or info card last took focus. Clicking the mini player card opens it.
     */
    private Channel lastFocusedChannel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: density and pxPerMin must exist before computeGridWindow, and
        // dbExecutor must exist before updateCategoryButtonText queues work on it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epg_guide);

        density     = getResources().getDisplayMetrics().density;
        // Example: 6 dp at density 2.0 gives 12 px per minute, and 90 dp gives a 180 px minimum
        // block.
        pxPerMin    = Math.round(PX_PER_MIN_DP * density);
        minBlockWidthPx = Math.round(MIN_BLOCK_WIDTH_DP * density);

        mainHandler = new Handler(Looper.getMainLooper());
        // Four workers, so per-row database reads, network callbacks and batch loads can overlap.
        // Every result is handed back through mainHandler.
        dbExecutor  = Executors.newFixedThreadPool(4);

        // A missing or empty category id means all channels. A missing focus id stays -1, which
        // loadChannels ignores.
        categoryId = getIntent().getStringExtra("category_id");
        if (categoryId == null || categoryId.isEmpty()) categoryId = "ALL";
        focusChannelId = getIntent().getIntExtra("focus_channel_id", -1);

        // Credentials and the grid window must be ready before buildRuler and loadChannels run
        // further down.
        loadCredentials();
        computeGridWindow();

        rvRows          = findViewById(R.id.rv_guide_rows);
        rulerContent    = findViewById(R.id.ll_guide_ruler_content);
        hsvRuler        = findViewById(R.id.hsv_guide_ruler);
        tvClock         = findViewById(R.id.tv_guide_clock);
        tvDetailTitle   = findViewById(R.id.tv_guide_detail_title);
        tvDetailTime    = findViewById(R.id.tv_guide_detail_time);
        tvDetailDesc    = findViewById(R.id.tv_guide_detail_desc);

        layoutEmptyGuide   = findViewById(R.id.layout_empty_guide);
        pbGuideLoading     = findViewById(R.id.pb_guide_loading);
        ivEmptyGuideIcon   = findViewById(R.id.iv_empty_guide_icon);
        tvEmptyGuideTitle  = findViewById(R.id.tv_empty_guide_title);
        tvEmptyGuideDesc   = findViewById(R.id.tv_empty_guide_desc);

        miniPlayerView = findViewById(R.id.guide_mini_player_view);
        pbMiniLoading  = findViewById(R.id.pb_guide_mini_loading);
        View miniPlayerCard = findViewById(R.id.card_guide_mini_player);
        if (miniPlayerCard != null) {
            int accent = ThemeHelper.getAccentColor(this);
            // Rounded accent-coloured frame around the mini player card
            GradientDrawable focusFrame = new GradientDrawable();
            focusFrame.setCornerRadius(6 * getResources().getDisplayMetrics().density);
            // Keeps the accent's RGB bits and replaces its alpha with 0x99, so the 1.5 dp border
            // is a partly transparent accent line.
            focusFrame.setStroke((int)(1.5 * getResources().getDisplayMetrics().density), (accent & 0xFFFFFF) | 0x99000000);
            focusFrame.setColor(0x00000000);
            
            miniPlayerCard.setForeground(focusFrame);
            // Opens the full player for the channel that last took focus; before any focus the
            // click does nothing.
            miniPlayerCard.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (lastFocusedChannel != null) {
                        launchPlayerInternal(lastFocusedChannel);
                    }
                }
            });
        }
        // Runs after miniPlayerView has been looked up, because initMiniPlayer returns early when
        // that view is null.
        initMiniPlayer();

        btnGuideCategory = findViewById(R.id.btn_guide_category);
        tvGuideCategoryName = findViewById(R.id.tv_guide_category_name);

        // Sets the label before any channels load; for a specific category the name arrives later
        // from a worker.
        updateCategoryButtonText();

        if (btnGuideCategory != null) {
            btnGuideCategory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCategoryPickerDialog();
                }
            });
        }

        View btnBack = findViewById(R.id.btn_guide_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { finish(); }
            });
        }

        etChannelFilter = findViewById(R.id.et_guide_channel_filter);
        if (etChannelFilter != null) {
            etChannelFilter.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Filters on every keystroke against allChannels, so deleting text widens the
                    // result again.
                    filterChannels(s != null ? s.toString() : "");
                }
                @Override public void afterTextChanged(Editable s) {}
            });
        }

        btnJumpNow = findViewById(R.id.btn_guide_jump_now);
        if (btnJumpNow != null) {
            btnJumpNow.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // When another day is shown, the window is rebuilt around now, which also
                    // resets sharedScrollX, and the cache is dropped because its slots belong to
                    // the old window. When today is already shown, only the scroll position moves.
                    if (currentDayOffset != 0) {
                        currentDayOffset = 0;
                        computeGridWindow();
                        updateDayNavLabels();
                        epgCache.clear();
                        buildRuler();
                        loadChannels();
                    } else {
                        jumpToNowPosition();
                    }
                }
            });
        }

        View layoutDayNav = findViewById(R.id.layout_guide_day_nav);
        if (layoutDayNav != null) {
            // Forces the day navigation visible whenever the layout contains it.
            layoutDayNav.setVisibility(View.VISIBLE);
            btnPrevDay = findViewById(R.id.btn_guide_prev_day);
            btnToday   = findViewById(R.id.btn_guide_today);
            btnNextDay = findViewById(R.id.btn_guide_next_day);

            if (btnPrevDay != null) {
                btnPrevDay.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        shiftDay(-1);
                    }
                });
            }
            if (btnToday != null) {
                btnToday.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if (currentDayOffset != 0) {
                            currentDayOffset = 0;
                            computeGridWindow();
                            updateDayNavLabels();
                            epgCache.clear();
                            buildRuler();
                            loadChannels();
                        } else {
                            jumpToNowPosition();
                        }
                    }
                });
            }
            if (btnNextDay != null) {
                btnNextDay.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        shiftDay(1);
                    }
                });
            }
            updateDayNavLabels();
        }

        View btnEpgSettings = findViewById(R.id.btn_guide_epg_settings);
        if (btnEpgSettings != null) {
            btnEpgSettings.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Runs after the secondary EPG settings are confirmed. Cached slots may come
                    // from the previous source, so they are dropped before reloading.
                    EpgDialogHelper.showSecondaryEpgDialog(EpgGuideActivity.this, new Runnable() {
                        @Override public void run() {
                            epgCache.clear();
                            loadChannels();
                        }
                    });
                }
            });
        }

        // Rows have a fixed height layout, and ten off-screen rows are kept bound so scrolling
        // back does not rebuild their blocks.
        rvRows.setLayoutManager(new LinearLayoutManager(this));
        rvRows.setHasFixedSize(true);
        rvRows.setItemViewCacheSize(10);
        adapter = new GuideRowAdapter();
        rvRows.setAdapter(adapter);

        // Scrolling the ruler moves every visible row to the same offset.
        hsvRuler.setOnScrollListener(new SyncedHorizontalScrollView.OnScrollListener() {
            @Override
            public void onScroll(SyncedHorizontalScrollView source, int scrollX) {
                broadcastScrollX(scrollX, source);
            }
        });

        // Builds the ruler, starts the channel load, loads reminder ids and prunes old EPG data in
        // the background; all of it is queued or posted, so onCreate returns at once.
        buildRuler();
        loadChannels();
        loadReminders();
        dbExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Slots older than seven days before now are removed from the database.
                long cutoffMs = System.currentTimeMillis() - (7L * 24 * 60 * 60 * 1000);
                DatabaseHelper.getInstance(EpgGuideActivity.this).cleanupExpiredEpg(cutoffMs);
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // The first tick runs immediately, so the clock is correct as soon as the screen returns.
        mainHandler.post(clockTicker);
        // Reminders may have fired or been removed while the screen was away, so the set is
        // reloaded each time.
        loadReminders();
        // Only restarts a preview that was loaded before the pause; a fresh screen waits for the
        // first focus.
        if (miniPlayer != null && currentPreviewStreamUrl != null) {
            try {
                miniPlayer.play();
            } catch (Exception e) {}

        }
        // Registered here and unregistered in onPause, so sync notices only refresh the grid while
        // it is visible.
        epgSyncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Nothing to refresh before channels load. The id list is copied on the main
                // thread so the worker does not read channels while it changes.
                if (channels.isEmpty()) return;
                final List<Integer> channelIds = new ArrayList<>();
                for (Channel c : channels) channelIds.add(c.getId());
                dbExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Re-reads the current window for every listed channel. An empty or null
                        // result leaves the cache and rows untouched.
                        final Map<Integer, List<EpgSlot>> batchMap = DatabaseHelper.getInstance(EpgGuideActivity.this).getEpgSlotsBatch(channelIds, gridStartMs, gridEndMs);
                        if (batchMap != null && !batchMap.isEmpty()) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    epgCache.putAll(batchMap);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                });
            }
        };
        // Listens only on the app's local broadcast bus for the sync-finished action.
        IntentFilter filter = new IntentFilter("eu.dorvato.epg.synced");
        LocalBroadcastManager.getInstance(this).registerReceiver(epgSyncReceiver, filter);
    }

    private void initMiniPlayer() {
        if (miniPlayerView == null) return;
        // Failure here leaves miniPlayer null, and every later use checks for null, so the guide
        // works without previews.
        try {
            // Short buffers (2 s min, 6 s max, 0.6 s to start, 1 s after a rebuffer) let a preview
            // start quickly at the cost of stalling sooner.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(2000, 6000, 600, 1000)
                    .build();

            miniPlayer = new ExoPlayer.Builder(this)
                    .setLoadControl(loadControl)
                    .build();
            miniPlayer.setVolume(1.0f);

            // The small spinner follows the buffering state and is hidden again on any player
            // error.
            miniPlayer.addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int state) {
                    if (pbMiniLoading != null) {
                        pbMiniLoading.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
                    }
                }
                @Override public void onPlayerError(PlaybackException error) {
                    if (pbMiniLoading != null) pbMiniLoading.setVisibility(View.GONE);
                }
            });
            miniPlayerView.setPlayer(miniPlayer);
        } catch (Throwable t) {
            Log.e("EpgGuideActivity", "Error initializing mini preview player", t);
        }
    }

    private void playMiniPreview(Channel channel) {
        // The preview is started from a delayed runnable, so the screen may already be closing or
        // the player may have failed to build.
        if (isFinishing() || isDestroyed()) return;
        if (miniPlayer == null || channel == null) return;
        
        String url = channel.getStreamUrl();
        // A channel without a URL stops whatever was playing and clears the remembered URL, so the
        // next valid channel starts fresh.
        if (url == null || url.trim().isEmpty()) {
            try { miniPlayer.stop(); } catch (Exception ignored) {}
            currentPreviewStreamUrl = null;
            if (pbMiniLoading != null) pbMiniLoading.setVisibility(View.GONE);
            return;
        }

        // A URL that is loaded but paused or still buffering does not return here, so it is set
        // and prepared again.
        if (url.equals(currentPreviewStreamUrl) && miniPlayer.isPlaying()) {
            return; // Already playing this preview stream
        }
        
        currentPreviewStreamUrl = url;
        
        try {
            if (pbMiniLoading != null) pbMiniLoading.setVisibility(View.VISIBLE);
            MediaItem item = MediaItem.fromUri(url);
            miniPlayer.setMediaItem(item);
            miniPlayer.prepare();
            miniPlayer.play();
        } catch (Throwable t) {
            Log.e("EpgGuideActivity", "Error starting mini preview: " + channel.getName(), t);
            if (pbMiniLoading != null) pbMiniLoading.setVisibility(View.GONE);
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // Stops the clock, cancels a pending preview and pauses playback; the player itself is
        // kept for onResume.
        mainHandler.removeCallbacks(clockTicker);
        if (previewRunnable != null) {
            previewHandler.removeCallbacks(previewRunnable);
        }
        if (miniPlayer != null) {
            try { miniPlayer.pause(); } catch (Exception ignored) {}

        }
        // Cleared after unregistering so onResume can register a fresh receiver.
        if (epgSyncReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(epgSyncReceiver);
            } catch (Exception e) {}
            epgSyncReceiver = null;
        }
    }

    @Override protected void onDestroy() {
        // Releases the player and interrupts workers with shutdownNow. Network callbacks check
        // isShutdown before queueing more work.
        super.onDestroy();
        if (previewRunnable != null) {
            previewHandler.removeCallbacks(previewRunnable);
            previewRunnable = null;
        }
        if (miniPlayer != null) {
            try {
                miniPlayer.stop();
                miniPlayer.release();
            } catch (Exception e) {}
            miniPlayer = null;
        }
        if (dbExecutor != null) {
            dbExecutor.shutdownNow();
        }
    }

    /**
     * Rounds now down to the half hour, goes back six hours and spans 24 hours. Example: at 14:47,
     * start is 08:30 and end is 08:30 the next day. nowMinutes is 377; at 12 px/min that is 4524
     * px, minus 120 dp (240 px at density 2), giving an initial scroll of 4284 px, which puts now
     * just right of the left edge.
     */
    private void computeGridWindow() {
        Calendar cal = Calendar.getInstance();
        int minute = cal.get(Calendar.MINUTE);
        // Setting the minute to a multiple of SLOT_MINUTES keeps ruler labels on :00 and :30.
        cal.set(Calendar.MINUTE, minute - (minute % SLOT_MINUTES));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MINUTE, -PAST_MINUTES);
        gridStartMs = cal.getTimeInMillis();
        gridEndMs   = gridStartMs + WINDOW_MINUTES * 60_000L;
        long nowMs = System.currentTimeMillis();
        int nowMinutes = (int) ((nowMs - gridStartMs) / 60_000L);
        sharedScrollX = Math.max(0, nowMinutes * pxPerMin - Math.round(120 * density));
    }

    /**
     * Scrolls the current grid so now sits 140 dp from the left edge; the window is not
     * recomputed. A null source makes broadcastScrollX move the ruler and every row.
     */
    private void jumpToNowPosition() {
        long nowMs = System.currentTimeMillis();
        int nowMinutes = (int) ((nowMs - gridStartMs) / 60_000L);
        int targetX = Math.max(0, nowMinutes * pxPerMin - Math.round(140 * density));
        broadcastScrollX(targetX, null);
    }

    /**
     * Offsets 0 and ±1 use localized strings; larger offsets show the signed day count, such as
     * "-3 dagen" or "+2 dagen".
     */
    private void updateDayNavLabels() {
        if (btnToday != null) {
            if (currentDayOffset == 0) {
                btnToday.setText(getString(R.string.time_today));
            } else if (currentDayOffset == -1) {
                btnToday.setText(getString(R.string.time_yesterday));
            } else if (currentDayOffset == 1) {
                btnToday.setText(getString(R.string.time_tomorrow));
            } else if (currentDayOffset < 0) {
                btnToday.setText(currentDayOffset + " dagen");
            } else {
                btnToday.setText("+" + currentDayOffset + " dagen");
            }
        }
    }

    /**
     * Three states: loading shows the spinner and hides the rows; empty shows the icon with a
     * message that depends on whether a filter is active; otherwise the panel hides and rows show.
     * Loading takes priority over the other arguments.
     */
    private void updateGuideEmptyState(boolean isLoading, boolean isEmpty, String filterQuery) {
        if (layoutEmptyGuide == null) return;
        if (isLoading) {
            layoutEmptyGuide.setVisibility(View.VISIBLE);
            if (pbGuideLoading != null) pbGuideLoading.setVisibility(View.VISIBLE);
            if (ivEmptyGuideIcon != null) ivEmptyGuideIcon.setVisibility(View.GONE);
            if (tvEmptyGuideTitle != null) tvEmptyGuideTitle.setText(getString(R.string.msg_loading_tv_guide));
            if (tvEmptyGuideDesc != null) tvEmptyGuideDesc.setText(getString(R.string.msg_fetching_guide_data));
            if (rvRows != null) rvRows.setVisibility(View.GONE);
            return;
        }
        if (isEmpty) {
            layoutEmptyGuide.setVisibility(View.VISIBLE);
            if (pbGuideLoading != null) pbGuideLoading.setVisibility(View.GONE);
            if (ivEmptyGuideIcon != null) ivEmptyGuideIcon.setVisibility(View.VISIBLE);

            if (filterQuery != null && !filterQuery.trim().isEmpty()) {
                if (tvEmptyGuideTitle != null) tvEmptyGuideTitle.setText(getString(R.string.msg_no_results_found));
                if (tvEmptyGuideDesc != null) tvEmptyGuideDesc.setText("Geen zenders gevonden voor \"" + filterQuery + "\".");
            } else {
                if (tvEmptyGuideTitle != null) tvEmptyGuideTitle.setText(getString(R.string.msg_no_channels_found));
                if (tvEmptyGuideDesc != null) tvEmptyGuideDesc.setText(getString(R.string.msg_no_channels_in_category));
            }
            if (rvRows != null) rvRows.setVisibility(View.GONE);
        } else {
            layoutEmptyGuide.setVisibility(View.GONE);
            if (rvRows != null) rvRows.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An empty or blank query restores the full list. Otherwise a channel matches when its
     * lower-cased name contains the trimmed lower-cased query, or its number's digits contain it,
     * so "12" matches channel 112.
     */
    private void filterChannels(String query) {
        if (query == null || query.trim().isEmpty()) {
            channels.clear();
            channels.addAll(allChannels);
            adapter.notifyDataSetChanged();
            updateGuideEmptyState(false, channels.isEmpty(), null);
            return;
        }
        // Locale.ROOT keeps case folding independent of the device language.
        String q = query.trim().toLowerCase(Locale.ROOT);
        List<Channel> filtered = new ArrayList<>();
        for (Channel c : allChannels) {
            if ((c.getName() != null && c.getName().toLowerCase(Locale.ROOT).contains(q)) || 
                String.valueOf(c.getNumber()).contains(q)) {
                filtered.add(c);
            }
        }
        channels.clear();
        channels.addAll(filtered);
        adapter.notifyDataSetChanged();
        updateGuideEmptyState(false, channels.isEmpty(), query);
    }

    /**
     * Moves the window by whole days from its current start. From the 08:30 example, -1 gives
     * 08:30 yesterday to 08:30 today. The cache is cleared and the ruler and rows are rebuilt for
     * the new span.
     */
    private void shiftDay(int delta) {
        currentDayOffset += delta;
        long oneDayMs = 24L * 60L * 60L * 1000L;
        // delta is an int, but oneDayMs is long, so the product is computed in long arithmetic.
        gridStartMs += delta * oneDayMs;
        gridEndMs = gridStartMs + oneDayMs;

        updateDayNavLabels();

        // Back on today the scroll is aimed at now again; any other day opens at its left edge.
        if (currentDayOffset == 0) {
            long nowMs = System.currentTimeMillis();
            int nowMinutes = (int) ((nowMs - gridStartMs) / 60_000L);
            sharedScrollX = Math.max(0, nowMinutes * pxPerMin - Math.round(120 * density));
        } else {
            sharedScrollX = 0;
        }

        epgCache.clear();
        buildRuler();
        loadChannels();
    }

    /**
     * For a specific category the name is looked up on a worker and the raw id is shown if the
     * lookup finds nothing. "ALL" uses the localized all-channels label.
     */
    private void updateCategoryButtonText() {
        if (tvGuideCategoryName == null) return;
        if (categoryId != null && !"ALL".equals(categoryId)) {
            dbExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    String realCatName = DatabaseHelper.getInstance(EpgGuideActivity.this).getCategoryName(categoryId);
                    if (realCatName == null || realCatName.isEmpty()) {
                        realCatName = categoryId;
                    }
                    final String displayName = realCatName;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (tvGuideCategoryName != null) {
                                tvGuideCategoryName.setText(displayName);
                            }
                        }
                    });
                }
            });
        } else {
            tvGuideCategoryName.setText(getString(R.string.cat_all_channels_label));
        }
    }

    /**
     * Categories are read on a worker, and the dialog is built on the main thread only if the
     * activity is still alive.
     */
    private void showCategoryPickerDialog() {
        dbExecutor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper db = DatabaseHelper.getInstance(EpgGuideActivity.this);
                final List<Category> catList = db.getCategories("live");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) return;

                        final List<String> catNames = new ArrayList<>();
                        final List<String> catIds = new ArrayList<>();

                        // Add "All channels" option at top
                        catNames.add(getString(R.string.cat_all_channels_label));
                        // catIds runs parallel to catNames, so the clicked index maps straight to
                        // an id, with "ALL" at index 0.
                        catIds.add("ALL");

                        // The radio selection defaults to "All channels" unless the current id
                        // matches a listed category.
                        int selectedIndex = 0;
                        if (catList != null) {
                            for (int i = 0; i < catList.size(); i++) {
                                Category cat = catList.get(i);
                                catNames.add(cat.getName());
                                catIds.add(cat.getId());
                                if (categoryId != null && categoryId.equals(cat.getId())) {
                                    selectedIndex = catNames.size() - 1;
                                }
                            }
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(EpgGuideActivity.this);
                        builder.setTitle("Kies categorie");
                        builder.setSingleChoiceItems(catNames.toArray(new String[0]), selectedIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                String selId = catIds.get(which);
                                // Choosing the category already shown does nothing; otherwise the
                                // label, cache and rows are reloaded.
                                if (!selId.equals(categoryId)) {
                                    categoryId = selId;
                                    updateCategoryButtonText();
                                    // Reload channels and rebuild the channel rows for the new category
                                    epgCache.clear();
                                    loadChannels();
                                }
                            }
                        });
                        builder.setNegativeButton("Annuleren", null);
                        builder.show();
                    }
                });
            }
        });
    }

    /**
     * Reads each value from the stream preference keys, falls back to the manual keys when a value
     * is empty, and finally to the database when host or user is still empty. The database values
     * are used only when exactly three entries come back.
     */
    private void loadCredentials() {
        SharedPreferences prefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
        host = prefs.getString("xtream_server", "");
        if (host.isEmpty()) host = prefs.getString("manual_server_url", "");
        user = prefs.getString("xtream_user", "");
        if (user.isEmpty()) user = prefs.getString("manual_username", "");
        pass = prefs.getString("xtream_pass", "");
        if (pass.isEmpty()) pass = prefs.getString("manual_password", "");
        epgTimeShiftHours = prefs.getInt("epg_time_shift_hours", 0);

        if (host.isEmpty() || user.isEmpty()) {
            String[] dbCreds = DatabaseHelper.getInstance(this).getStreamCredentials();
            if (dbCreds != null && dbCreds.length == 3) {
                host = dbCreds[0]; user = dbCreds[1]; pass = dbCreds[2];
            }
        }
    }

    /**
     * The category and focus id are captured before the worker starts, so a later change does not
     * alter this load. It shows the loading state, reads channels, fills both lists on the main
     * thread, starts a batch slot load and then optionally focuses one channel.
     */
    private void loadChannels() {
        final String catId = categoryId;
        final int targetFocusId = focusChannelId;
        
        updateCategoryButtonText();
        
        updateGuideEmptyState(true, false, null);
        dbExecutor.execute(new Runnable() {
            @Override public void run() {
                DatabaseHelper db = DatabaseHelper.getInstance(EpgGuideActivity.this);
                List<Channel> list = null;
                if (catId != null && !catId.equals("ALL")) {
                    list = db.getChannels(catId, "server");
                }
                // A category with no channels falls back to all channels, while categoryId keeps
                // the chosen category.
                if (list == null || list.isEmpty()) {
                    list = db.getChannels("ALL", "server");
                }

                final List<Channel> finalList = (list == null) ? new ArrayList<Channel>() : list;
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        allChannels.clear();
                        allChannels.addAll(finalList);

                        // An active filter is applied to the new list, so typing survives a
                        // category or day change.
                        if (etChannelFilter != null && etChannelFilter.getText() != null && etChannelFilter.getText().length() > 0) {
                            filterChannels(etChannelFilter.getText().toString());
                        } else {
                            channels.clear();
                            channels.addAll(finalList);
                            adapter.notifyDataSetChanged();
                            updateGuideEmptyState(false, finalList.isEmpty(), null);
                        }

                        if (!finalList.isEmpty()) {
                            // Start batch timeline load of 24h EPG slots
                            final long loadStart = System.currentTimeMillis();
                            // The window is captured so the batch result can be compared with the
                            // current window when it arrives.
                            final long winStart = gridStartMs;
                            final long winEnd = gridEndMs;
                            dbExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    List<Integer> ids = new ArrayList<>();
                                    for (Channel c : finalList) ids.add(c.getId());
                                    // One query for every channel in the window, instead of one
                                    // per row as the adapter does on a cache miss.
                                    final Map<Integer, List<EpgSlot>> batchMap = DatabaseHelper.getInstance(EpgGuideActivity.this).getEpgSlotsBatch(ids, winStart, winEnd);
                                    if (batchMap != null && !batchMap.isEmpty()) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The day or window changed while the query ran, so
                                                // these slots would be drawn against the wrong axis.
                                                if (winStart != gridStartMs || winEnd != gridEndMs) return;
                                                epgCache.putAll(batchMap);
                                                adapter.notifyDataSetChanged();
                                                long duration = System.currentTimeMillis() - loadStart;
                                                Log.i("EpgGuideActivity", "EPG Timeline loaded for " + finalList.size() + " channels in " + duration + " ms");
                                            }
                                        });
                                    }
                                }
                            });
                        }

                        // Scroll and focus to targeted focus_channel_id if specified
                        int foundIndex = -1;
                        // The search runs in channels, the filtered list, so a focus id hidden by
                        // the filter is not scrolled to.
                        if (targetFocusId > 0) {
                            for (int i = 0; i < channels.size(); i++) {
                                if (channels.get(i).getId() == targetFocusId) {
                                    foundIndex = i;
                                    break;
                                }
                            }
                        }
                        if (foundIndex >= 0) {
                            final int idx = foundIndex;
                            rvRows.post(new Runnable() {
                                @Override public void run() {
                                    LinearLayoutManager lm = (LinearLayoutManager) rvRows.getLayoutManager();
                                    if (lm != null) {
                                        // Puts the target row 100 dp below the top instead of
                                        // flush with the edge.
                                        lm.scrollToPositionWithOffset(idx, Math.round(100 * density));
                                    } else {
                                        rvRows.scrollToPosition(idx);
                                    }
                                    
                                    // Request focus on the first focusable program block in the row
                                    rvRows.postDelayed(new Runnable() {
                                        @Override public void run() {
                                            RecyclerView.ViewHolder vh = rvRows.findViewHolderForAdapterPosition(idx);
                                            if (vh instanceof GuideRowViewHolder) {
                                                GuideRowViewHolder grh = (GuideRowViewHolder) vh;
                                                if (grh.rowContent != null && grh.rowContent.getChildCount() > 0) {
                                                    // Find the first focusable block (EPG item) inside this row
                                                    for (int i = 0; i < grh.rowContent.getChildCount(); i++) {
                                                        View child = grh.rowContent.getChildAt(i);
                                                        // Program blocks and the placeholder are the only
                                                        // TextViews added to rowContent, so this finds the
                                                        // earliest one in child order.
                                                        if (child instanceof TextView && child.isFocusable()) {
                                                            child.requestFocus();
                                                            return;
                                                        }
                                                    }
                                                }
                                                // If no focusable child found, request focus on channel info card (focusable)
                                                if (grh.channelInfoView != null) {
                                                    grh.channelInfoView.requestFocus();
                                                }
                                            }
                                        }
                                    }, 200);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the time ruler: one label every 30 minutes across the window, so a 24-hour window
     * gets 48 labels. Each label is absolutely placed with a left margin, followed by the
     * now-line.
     */
    private void buildRuler() {
        rulerContent.removeAllViews();

        // The label width equals one slot. At 12 px/min this is 360 px.
        final int blockPx = pxPerMin * SLOT_MINUTES;
        final SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
        for (long slotStart = gridStartMs; slotStart < gridEndMs; slotStart += SLOT_MINUTES * 60_000L) {
            TextView tv = new TextView(this);
            tv.setText(fmt.format(new Date(slotStart)));
            tv.setTextColor(getColor(R.color.text_secondary));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            tv.setPadding(Math.round(8 * density), 0, 0, 0);

            // Minutes from the start times the scale. The 09:00 label in the 08:30 grid sits at 30
            // × 12 = 360 px.
            int leftPx = (int) ((slotStart - gridStartMs) / 60_000L) * pxPerMin;
            // -1 is MATCH_PARENT, so each label fills the ruler height.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(blockPx, -1);
            lp.leftMargin = leftPx;
            rulerContent.addView(tv, lp);
        }

        addNowLine(rulerContent);

        // Posted so the scroll applies after the new children are laid out; the width is unknown
        // before that.
        hsvRuler.post(new Runnable() {
            @Override public void run() {
                hsvRuler.scrollTo(sharedScrollX, 0);
            }
        });
    }

    /**
     * Adds a 2 dp accent line at now's whole-minute offset. When now is outside the window, as on
     * shifted days, nothing is drawn.
     */
    private void addNowLine(FrameLayout container) {
        final long nowMs = System.currentTimeMillis();
        if (nowMs < gridStartMs || nowMs > gridEndMs) return;
        long offsetMin = (nowMs - gridStartMs) / 60_000L;
        int lineX = (int) offsetMin * pxPerMin;

        View nowLine = new View(this);
        nowLine.setBackgroundColor(ThemeHelper.getAccentColor(this));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Math.round(2 * density), -1);
        lp.leftMargin = lineX;
        container.addView(nowLine, lp);
    }

    /**
     * Stores the offset and moves the ruler and every attached row except the one that reported
     * it. Rows not currently attached pick up sharedScrollX when renderRow binds them.
     */
    private void broadcastScrollX(int scrollX, SyncedHorizontalScrollView source) {
        // Moving a scroller can make it report a scroll of its own; while the flag is set, such a
        // nested call returns at once instead of looping.
        if (isSyncingScroll) return;
        isSyncingScroll = true;
        sharedScrollX = scrollX;

        if (source != hsvRuler) {
            hsvRuler.scrollTo(scrollX, 0);
        }

        // Only the RecyclerView's current children are scrolled; cached or recycled rows are
        // scrolled when they are rendered again.
        for (int i = 0; i < rvRows.getChildCount(); i++) {
            View child = rvRows.getChildAt(i);
            RecyclerView.ViewHolder vh = rvRows.getChildViewHolder(child);
            if (vh instanceof GuideRowViewHolder) {
                SyncedHorizontalScrollView row = ((GuideRowViewHolder) vh).hsvRow;
                if (row != source) row.scrollTo(scrollX, 0);
            }
        }
        isSyncingScroll = false;
    }

    /**
     * When parental control is on (the default when the preference is missing) and the database
     * reports the channel as locked, the player opens only after the PIN dialog succeeds.
     */
    private void tuneToChannel(final Channel channel) {
        if (channel == null) return;

        SharedPreferences prefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
        boolean isParentalEnabled = prefs.getBoolean("parental_enabled", true);

        if (isParentalEnabled) {
            DatabaseHelper db = DatabaseHelper.getInstance(this);
            if (db.isChannelParentalLocked(channel.getId(), categoryId, channel.getName())) {
                PinKeypadDialog.show(this, channel.getName(), getString(R.string.dialog_parental_msg), new Runnable() {
                    @Override
                    public void run() {
                        launchPlayerInternal(channel);
                    }
                });
                return;
            }
        }

        launchPlayerInternal(channel);
    }

    /**
     * Pauses the preview so it does not play alongside the full player; onResume restarts it.
     */
    private void launchPlayerInternal(Channel channel) {
        if (miniPlayer != null) {
            try { miniPlayer.pause(); } catch (Exception ignored) {}
        }
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("stream_url",   channel.getStreamUrl());
        intent.putExtra("channel_name", channel.getName());
        intent.putExtra("channel_num",  channel.getNumber());
        intent.putExtra("stream_id",    channel.getId());
        intent.putExtra("category_id",  categoryId);
        startActivity(intent);
    }

    /**
     * Applies the same parental gate as tuneToChannel before starting catch-up.
     */
    private void playCatchup(final Channel channel, final EpgSlot slot) {
        if (channel == null || slot == null) return;

        SharedPreferences prefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
        boolean isParentalEnabled = prefs.getBoolean("parental_enabled", true);

        if (isParentalEnabled) {
            DatabaseHelper db = DatabaseHelper.getInstance(this);
            if (db.isChannelParentalLocked(channel.getId(), categoryId, channel.getName())) {
                PinKeypadDialog.show(this, channel.getName(), getString(R.string.dialog_parental_msg), new Runnable() {
                    @Override
                    public void run() {
                        launchCatchupInternal(channel, slot);
                    }
                });
                return;
            }
        }

        launchCatchupInternal(channel, slot);
    }

    /**
     * Builds a timeshift URL for the program's start and length and opens the player in catch-up
     * mode. Example: a 20:00–20:45 slot gives durationMin 45; a slot with equal or reversed times
     * falls back to 60 minutes.
     */
    private void launchCatchupInternal(Channel channel, EpgSlot slot) {
        if (miniPlayer != null) {
            try { miniPlayer.pause(); } catch (Exception ignored) {}
        }
        int durationMin = (int) ((slot.getEndMs() - slot.getStartMs()) / 60000L);
        if (durationMin <= 0) durationMin = 60;

        String timeshiftUrl = XtreamClient.buildTimeshiftUrl(
                channel.getStreamUrl(),
                channel.getId(),
                slot.getStartMs(),
                durationMin
        );

        // No usable URL shows a short error instead of opening the player.
        if (timeshiftUrl == null || timeshiftUrl.isEmpty()) {
            android.widget.Toast.makeText(this, R.string.epg_catchup_error_url, android.widget.Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("stream_url", timeshiftUrl);
        intent.putExtra("channel_name", channel.getName());
        intent.putExtra("channel_num", channel.getNumber());
        intent.putExtra("stream_id", channel.getId());
        intent.putExtra("category_id", categoryId);
        intent.putExtra("is_catchup", true);
        intent.putExtra("program_title", slot.getTitle());
        intent.putExtra("catchup_start_ms", slot.getStartMs());
        intent.putExtra("catchup_end_ms", slot.getEndMs());

        startActivity(intent);
    }

    /**
     * Live programs tune straight away. Past programs offer catch-up when the channel has an
     * archive and the start is inside its archive span; otherwise they offer live viewing. Future
     * programs open a list for watching live, scheduling a recording, or toggling a reminder.
     */
    private void onEpgSlotClicked(final Channel channel, final EpgSlot slot, final boolean isLive, final boolean isPast) {
        // Directly tune to the channel if the user presses OK on the live current program
        if (isLive) {
            tuneToChannel(channel);
            return;
        }

        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String timeStr = fmt.format(new Date(slot.getStartMs())) + " - " + fmt.format(new Date(slot.getEndMs()));

        if (isPast) {
            boolean hasArchive = channel.hasArchive();
            if (hasArchive) {
                // A missing or zero archive length is treated as seven days.
                int archiveDays = channel.getTvArchiveDuration();
                if (archiveDays <= 0) archiveDays = 7;

                long nowMs = System.currentTimeMillis();
                // Example: with a three-day archive, a program that started four days ago fails
                // the check below and only gets a toast.
                long maxPastMs = nowMs - (archiveDays * 24L * 60L * 60L * 1000L);

                if (slot.getStartMs() >= maxPastMs) {
                    DialogHelper.showConfirmationCard(
                            this,
                            slot.getTitle(),
                            channel.getName() + " • " + timeStr + "\n\n" + getString(R.string.epg_catchup_confirm_title),
                            getString(R.string.epg_catchup_btn),
                            new Runnable() {
                                @Override public void run() {
                                    playCatchup(channel, slot);
                                }
                            },
                            getString(R.string.btn_cancel),
                            null,
                            getString(R.string.epg_watch_live_btn),
                            new Runnable() {
                                @Override public void run() {
                                    tuneToChannel(channel);
                                }
                            }
                    );
                } else {
                    android.widget.Toast.makeText(this,
                            getString(R.string.epg_catchup_unavailable_format, archiveDays),
                            android.widget.Toast.LENGTH_SHORT).show();
                }
            } else {
                DialogHelper.showConfirmationCard(
                        this,
                        slot.getTitle(),
                        getString(R.string.epg_no_catchup_msg, channel.getName()),
                        getString(R.string.epg_watch_live_btn),
                        new Runnable() {
                            @Override public void run() {
                                tuneToChannel(channel);
                            }
                        },
                        getString(R.string.btn_cancel),
                        null
                );
            }
        } else {
            // Future programs - offer options: Watch live, Record, Set/remove reminder
            String reminderId = slot.getId() != null && !slot.getId().isEmpty() ? slot.getId() : (channel.getId() + "_" + slot.getStartMs());
            boolean isReminderSet = activeReminders.contains(reminderId);

            List<DialogHelper.CardListItem> items = new ArrayList<>();
            items.add(new DialogHelper.CardListItem("PLAY", getString(R.string.epg_watch_live_btn), false, "live"));
            items.add(new DialogHelper.CardListItem("REC", getString(R.string.action_schedule_recording), false, "record"));
            items.add(new DialogHelper.CardListItem("ALARM", getString(isReminderSet ? R.string.epg_reminder_remove_btn : R.string.epg_reminder_set_btn), isReminderSet, "reminder"));

            DialogHelper.showCardListDialog(
                    this,
                    slot.getTitle(),
                    channel.getName() + " • " + timeStr,
                    items,
                    new DialogHelper.OnCardListItemClickListener() {
                        @Override
                        public void onItemClick(Dialog dialog, DialogHelper.CardListItem item, int index) {
                            // The dialog helper is told about the dismissal before dismiss is
                            // called, and a failure to dismiss does not stop the chosen action.
                            DialogHelper.markDialogDismissed();
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {}

                            String tag = (String) item.tag;
                            if ("live".equals(tag)) {
                                tuneToChannel(channel);
                            } else if ("record".equals(tag)) {
                                RecordingManager.getInstance(EpgGuideActivity.this).scheduleRecording(
                                        channel,
                                        slot.getTitle(),
                                        slot.getStartMs(),
                                        slot.getEndMs()
                                );
                                android.widget.Toast.makeText(EpgGuideActivity.this, "Opname ingepland: " + slot.getTitle(), android.widget.Toast.LENGTH_SHORT).show();
                            } else if ("reminder".equals(tag)) {
                                // isReminderSet was read when the dialog opened, so the toggle
                                // acts on the state the user saw.
                                if (isReminderSet) {
                                    cancelReminder(reminderId);
                                } else {
                                    scheduleReminder(channel, slot, reminderId);
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Long-press menu. Tune is always offered. A current program adds a record-now toggle. A
     * future program adds scheduled recording and a reminder toggle. A current or past program on
     * a channel with an archive adds catch-up from the start.
     */
    private void showProgramOptionDialog(final Channel channel, final EpgSlot slot, boolean isCurrent, boolean isPast) {
        if (slot == null || channel == null) return;
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String timeStr = fmt.format(new Date(slot.getStartMs())) + " - " + fmt.format(new Date(slot.getEndMs()));

        List<DialogHelper.CardListItem> items = new ArrayList<>();
        items.add(new DialogHelper.CardListItem("PLAY", "Afstemmen op " + channel.getName(), false, "tune"));

        if (isCurrent) {
            boolean isRec = RecordingManager.getInstance(this).isRecording(channel.getId());
            items.add(new DialogHelper.CardListItem("REC", getString(isRec ? R.string.action_stop_recording : R.string.action_record_now), isRec, "record_now"));
        } else if (!isPast) {
            items.add(new DialogHelper.CardListItem("REC", getString(R.string.action_schedule_recording), false, "record_plan"));
            // Same id rule as in onEpgSlotClicked, so the remove or set label matches the stored
            // reminder.
            String rid = slot.getId() != null && !slot.getId().isEmpty() ? slot.getId() : (channel.getId() + "_" + slot.getStartMs());
            boolean isSet = activeReminders.contains(rid);
            items.add(new DialogHelper.CardListItem("ALARM", getString(isSet ? R.string.epg_reminder_remove_btn : R.string.epg_reminder_set_btn), isSet, "reminder"));
        }

        if (channel.hasArchive() && (isPast || isCurrent)) {
            items.add(new DialogHelper.CardListItem("ARCH", getString(R.string.action_catchup_from_start), false, "catchup"));
        }

        DialogHelper.showCardListDialog(this, slot.getTitle(), channel.getName() + " • " + timeStr, items,
                new DialogHelper.OnCardListItemClickListener() {
                    @Override
                    public void onItemClick(Dialog dialog, DialogHelper.CardListItem item, int index) {
                        DialogHelper.markDialogDismissed();
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            // Ignore
                        }
                        String tag = (String) item.tag;
                        if ("tune".equals(tag)) {
                            tuneToChannel(channel);
                        } else if ("record_now".equals(tag)) {
                            RecordingManager rm = RecordingManager.getInstance(EpgGuideActivity.this);
                            if (rm.isRecording(channel.getId())) {
                                rm.stopRecording(channel.getId());
                                Toast.makeText(EpgGuideActivity.this, getString(R.string.msg_recording_stopped), Toast.LENGTH_SHORT).show();
                            } else {
                                // Records until the program's end. When less than a minute or
                                // nothing remains, an hour is used instead; with 30 seconds left,
                                // durMs becomes 3600000.
                                long durMs = slot.getEndMs() - System.currentTimeMillis();
                                if (durMs <= 60000L) durMs = 3600000L;
                                rm.startRecording(channel, slot.getTitle(), durMs);
                                android.widget.Toast.makeText(EpgGuideActivity.this, "Opname gestart: " + slot.getTitle(), android.widget.Toast.LENGTH_SHORT).show();
                            }
                        } else if ("record_plan".equals(tag)) {
                            RecordingManager.getInstance(EpgGuideActivity.this).scheduleRecording(channel, slot.getTitle(), slot.getStartMs(), slot.getEndMs());
                            android.widget.Toast.makeText(EpgGuideActivity.this, "Opname ingepland: " + slot.getTitle(), android.widget.Toast.LENGTH_SHORT).show();
                        } else if ("reminder".equals(tag)) {
                            // The reminder state is re-read at click time rather than when the
                            // menu was built.
                            String rid = slot.getId() != null && !slot.getId().isEmpty() ? slot.getId() : (channel.getId() + "_" + slot.getStartMs());
                            if (activeReminders.contains(rid)) {
                                cancelReminder(rid);
                            } else {
                                scheduleReminder(channel, slot, rid);
                            }
                        } else if ("catchup".equals(tag)) {
                            playCatchup(channel, slot);
                        }
                    }
                });
    }

    /**
     * Deletes reminders older than now, then replaces the in-memory set with the stored ids and
     * redraws rows so their markers match.
     */
    private void loadReminders() {
        dbExecutor.execute(new Runnable() {
            @Override
            public void run() {
                long nowMs = System.currentTimeMillis();
                DatabaseHelper.getInstance(EpgGuideActivity.this).cleanupOldReminders(nowMs);
                final Set<String> ids = DatabaseHelper.getInstance(EpgGuideActivity.this).getAllReminderIds();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        activeReminders.clear();
                        activeReminders.addAll(ids);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    /**
     * Aims the alarm two minutes before the start. If that moment has passed, the start itself is
     * used. Example: setting a reminder one minute before a 21:00 program fires at 21:00.
     */
    private void scheduleReminder(final Channel channel, final EpgSlot slot, final String reminderId) {
        long triggerMs = slot.getStartMs() - 120 * 1000L; // 2 minutes before start
        if (triggerMs <= System.currentTimeMillis()) {
            triggerMs = slot.getStartMs();
        }

        Intent intent = new Intent(this, EpgReminderReceiver.class);
        intent.putExtra("reminder_id", reminderId);
        intent.putExtra("stream_id", channel.getId());
        intent.putExtra("channel_name", channel.getName());
        intent.putExtra("channel_url", channel.getStreamUrl());
        intent.putExtra("channel_num", channel.getNumber());
        intent.putExtra("program_title", slot.getTitle());

        // The request code is the id's hash, so cancelReminder can rebuild an equal PendingIntent;
        // extras do not take part in that match. FLAG_UPDATE_CURRENT replaces the extras when the
        // same reminder is set again.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this,
                reminderId.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Exact alarm that also fires while the device is idle
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pendingIntent);
        }

        final long finalTriggerMs = triggerMs;
        dbExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The database copy keeps the computed trigger time, not the program start.
                DatabaseHelper.getInstance(EpgGuideActivity.this).addReminder(
                        reminderId,
                        channel.getId(),
                        channel.getName(),
                        channel.getStreamUrl(),
                        channel.getNumber(),
                        slot.getTitle(),
                        slot.getStartMs(),
                        finalTriggerMs
                );
            }
        });

        // The set is updated at once, before the background write finishes, so the rows show the
        // marker immediately.
        activeReminders.add(reminderId);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        android.widget.Toast.makeText(this, getString(R.string.epg_reminder_set_toast, slot.getTitle()), android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds a PendingIntent with the same receiver and request code as scheduleReminder, so
     * AlarmManager cancels the matching alarm, then deletes the stored row and updates the set.
     */
    private void cancelReminder(final String reminderId) {
        Intent intent = new Intent(this, EpgReminderReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this,
                reminderId.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }

        dbExecutor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper.getInstance(EpgGuideActivity.this).removeReminder(reminderId);
            }
        });

        activeReminders.remove(reminderId);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        android.widget.Toast.makeText(this, getString(R.string.epg_reminder_removed_toast), android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills the detail panel for a focused block, appending tags for catch-up (past or current on
     * an archive channel) and for an active reminder, then queues the preview for that channel.
     */
    private void updateDetailPanel(Channel channel, EpgSlot slot) {
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String timeStr = fmt.format(new Date(slot.getStartMs())) + " - " + fmt.format(new Date(slot.getEndMs()));
        
        // A program ending exactly now counts as past; one starting exactly now counts as current.
        boolean isPast = slot.getEndMs() <= System.currentTimeMillis();
        boolean isCurrent = slot.getStartMs() <= System.currentTimeMillis() && slot.getEndMs() > System.currentTimeMillis();
        
        if (channel.hasArchive() && (isPast || isCurrent)) {
            timeStr += " • Catch-up";
        }

        String reminderId = slot.getId() != null && !slot.getId().isEmpty() ? slot.getId() : (channel.getId() + "_" + slot.getStartMs());
        if (activeReminders.contains(reminderId)) {
            timeStr += " • Herinnering actief";
        }

        tvDetailTitle.setText(channel.getName() + ": " + slot.getTitle());
        tvDetailTime.setText(timeStr);
        String desc = slot.getDescription();
        // Slots with no description show a fixed fallback text.
        if (desc == null || desc.isEmpty()) {
            desc = "Geen beschrijving beschikbaar.";
        }
        tvDetailDesc.setText(desc);

        // Setup mini-player preview
        lastFocusedChannel = channel;
        if (channel != null) {
            if (previewRunnable != null) {
                previewHandler.removeCallbacks(previewRunnable);
            }
            final Channel previewChannel = channel;
            // A 350 ms delay before the preview starts. Focus moving on before then cancels it, so
            // quick scrolling does not start a stream per block.
            previewRunnable = new Runnable() {
                @Override
                public void run() {
                    playMiniPreview(previewChannel);
                }
            };
            previewHandler.postDelayed(previewRunnable, 350);
        }
    }

    /**
     * Clears the row and adds one absolutely placed TextView per slot that overlaps the window,
     * plus a progress bar under the live program. It adds a full-width placeholder when no slot
     * fits, then the now-line, then restores the shared scroll.
     */
    private void renderRow(final GuideRowViewHolder holder, final Channel channel, final List<EpgSlot> slots) {
        final long nowMs = System.currentTimeMillis();

        final FrameLayout row = holder.rowContent;
        row.removeAllViews();

        boolean hasValidSlot = false;
        if (slots != null) {
            for (final EpgSlot slot : slots) {
                // Clamping trims programs that cross the window's edges. A slot from 08:00 to
                // 09:00 in an 08:30 window is drawn from 08:30; slots wholly outside are skipped.
                long clampedStart = Math.max(slot.getStartMs(), gridStartMs);
                long clampedEnd   = Math.min(slot.getEndMs(), gridEndMs);
                if (clampedEnd <= clampedStart) continue;

                hasValidSlot = true;
                int xLeft = (int) ((clampedStart - gridStartMs) / 60_000L) * pxPerMin;
                // Whole minutes times the scale, minus a 2 dp gap, with the block minimum applied.
                // A 30-minute slot at density 2 is 360 − 4 = 356 px; a 10-minute slot is raised to
                // 180 px.
                int blockWidth = Math.max(minBlockWidthPx, (int) ((clampedEnd - clampedStart) / 60_000L) * pxPerMin - Math.round(2 * density));

                // State uses the slot's own times, not the clamped ones, so a program clipped at
                // the window start is still judged by its real start.
                final boolean isPast = slot.getEndMs() <= nowMs;
                final boolean isLive = slot.getStartMs() <= nowMs && slot.getEndMs() > nowMs;
                final boolean canWatchCatchup = isPast && channel.hasArchive();

                String reminderId = slot.getId() != null && !slot.getId().isEmpty() ? slot.getId() : (channel.getId() + "_" + slot.getStartMs());
                final boolean hasReminder = activeReminders.contains(reminderId);

                TextView block = new TextView(this);
                
                // A reminder marker wins over the replay marker; a past program cannot have a
                // reminder because old reminders are removed in loadReminders.
                String prefix = "";
                if (hasReminder) {
                    prefix = "[Herinnering] ";
                } else if (canWatchCatchup) {
                    prefix = "[Replay] ";
                }
                block.setText(prefix + (slot.getTitle() != null ? slot.getTitle() : ""));

                // Theme colouring for focus contrast
                int accent = ThemeHelper.getAccentColor(this);
                final int focusBgColor = accent;
                final int focusTextColor = ThemeHelper.getContrastTextColor(focusBgColor);

                // Past archive programs use the accent colour, other past programs are muted, the
                // live program is bold primary, and future ones are secondary or bold accent when
                // a reminder exists.
                int blockTextColor;
                if (isPast) {
                    if (canWatchCatchup) {
                        block.setBackgroundResource(R.drawable.bg_epg_block_archive);
                        blockTextColor = accent;
                    } else {
                        block.setBackgroundResource(R.drawable.bg_epg_block_past);
                        blockTextColor = getColor(R.color.text_muted);
                    }
                } else if (isLive) {
                    block.setBackgroundResource(R.drawable.bg_epg_block_current);
                    blockTextColor = getColor(R.color.text_primary);
                    block.setTypeface(null, Typeface.BOLD);
                } else {
                    block.setBackgroundResource(R.drawable.bg_epg_block_future);
                    blockTextColor = hasReminder ? accent : getColor(R.color.text_secondary);
                    if (hasReminder) {
                        block.setTypeface(null, Typeface.BOLD);
                    }
                }

                block.setTextColor(blockTextColor);
                block.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                block.setMaxLines(2);
                block.setEllipsize(TextUtils.TruncateAt.END);
                block.setPadding(Math.round(8 * density), Math.round(4 * density),
                        Math.round(8 * density), Math.round(4 * density));
                // Focusable so a D-pad can move between blocks; focus drives the detail panel and
                // preview.
                block.setFocusable(true);
                block.setClickable(true);

                FocusZoom.apply(block, false);

                block.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        onEpgSlotClicked(channel, slot, isLive, isPast);
                    }
                });
                block.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override public boolean onLongClick(View v) {
                        showProgramOptionDialog(channel, slot, isLive, isPast);
                        return true;
                    }
                });

                // On focus the text switches to a colour that contrasts with the accent and
                // switches back on blur.
                block.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        FocusZoom.apply(v, hasFocus);
                        if (v instanceof TextView) {
                            ((TextView) v).setTextColor(hasFocus ? focusTextColor : blockTextColor);
                        }
                        if (hasFocus) {
                            updateDetailPanel(channel, slot);
                        }
                    }
                });

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(blockWidth, -1);
                // The 1 dp inset pairs with the 2 dp width cut to leave a visible gap between
                // neighbouring blocks.
                lp.leftMargin = xLeft + Math.round(1 * density);
                row.addView(block, lp);

                // Draw elapsed progress overlay for live program
                if (isLive) {
                    // Progress is the elapsed share of the real duration, clamped to 0..1.
                    // Example: 15 minutes into a 60-minute show the block is 716 px, the track is
                    // 716 − 8 = 708 px, and the bar is 177 px, never less than 6 dp.
                    long totalDurationMs = slot.getEndMs() - slot.getStartMs();
                    if (totalDurationMs > 0) {
                        float progress = Math.max(0f, Math.min(1f, (float) (nowMs - slot.getStartMs()) / totalDurationMs));
                        
                        // Progress bar width follows the elapsed share of the block, with a small minimum
                        int indicatorMaxWidthPx = blockWidth - Math.round(4 * density);
                        int indicatorWidth = Math.max(Math.round(6 * density), (int) (indicatorMaxWidthPx * progress));

                        View progressView = new View(EpgGuideActivity.this);
                        progressView.setBackgroundResource(R.drawable.bg_epg_progress);
                        FrameLayout.LayoutParams progLp = new FrameLayout.LayoutParams(indicatorWidth, Math.round(3 * density));
                        progLp.gravity = Gravity.BOTTOM | Gravity.START;
                        progLp.leftMargin = xLeft + Math.round(3 * density);
                        progLp.bottomMargin = Math.round(3 * density);
                        row.addView(progressView, progLp);
                    }
                }
            }
        }

        // Also reached for a cached empty list or a list whose slots all fall outside the window.
        if (!hasValidSlot) {
            // Empty program guide row placeholder
            final int accent = ThemeHelper.getAccentColor(this);
            final int fallbackFocusTextColor = ThemeHelper.getContrastTextColor(accent);
            TextView placeholder = new TextView(this);
            placeholder.setText("Geen programma-informatie");
            placeholder.setBackgroundResource(R.drawable.bg_epg_block_past);
            placeholder.setTextColor(getColor(R.color.text_muted));
            placeholder.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            placeholder.setGravity(Gravity.CENTER_VERTICAL);
            placeholder.setPadding(Math.round(12 * density), Math.round(8 * density),
                    Math.round(12 * density), Math.round(8 * density));
            placeholder.setFocusable(true);
            placeholder.setClickable(true);

            FocusZoom.apply(placeholder, false);

            placeholder.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { tuneToChannel(channel); }
            });
            placeholder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    FocusZoom.apply(v, hasFocus);
                    if (v instanceof TextView) {
                        ((TextView) v).setTextColor(hasFocus ? fallbackFocusTextColor : getColor(R.color.text_muted));
                    }
                    if (hasFocus) {
                        tvDetailTitle.setText(channel.getName());
                        tvDetailTime.setText("Live");
                        tvDetailDesc.setText(R.string.press_ok_fullscreen);
                    }
                }
            });
            
            // Spans the whole window so the row keeps the full scroll width and lines up with the
            // ruler.
            int defaultWidth = (int) ((gridEndMs - gridStartMs) / 60_000L) * pxPerMin;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(defaultWidth, -1);
            lp.leftMargin = Math.round(1 * density);
            row.addView(placeholder, lp);
        }

        // Draw Now-line inside row
        addNowLine(row);

        // Sync row horizontal scroll to the shared scroll position
        holder.hsvRow.post(new Runnable() {
            // Posted so the scroll applies after the new blocks are laid out.
            @Override public void run() {
                holder.hsvRow.scrollTo(sharedScrollX, 0);
            }
        });
    }

    /**
     * Holds one guide row's views. The channel info card on the left is separate from the
     * scrolling program strip.
     */
    private class GuideRowViewHolder extends RecyclerView.ViewHolder {
        View channelInfoView;
        TextView tvNumber, tvName, tvArchive;
        ImageView ivLogo;
        SyncedHorizontalScrollView hsvRow;
        FrameLayout rowContent;

        GuideRowViewHolder(View itemView) {
            super(itemView);
            channelInfoView = itemView.findViewById(R.id.ll_row_channel_info);
            tvNumber = itemView.findViewById(R.id.tv_row_channel_number);
            tvName   = itemView.findViewById(R.id.tv_row_channel_name);
            tvArchive = itemView.findViewById(R.id.tv_row_channel_archive);
            ivLogo   = itemView.findViewById(R.id.iv_row_channel_logo);
            hsvRow   = itemView.findViewById(R.id.hsv_row);
            rowContent = itemView.findViewById(R.id.ll_row_content);

            // Registered once per holder, so a recycled row keeps reporting its scrolls to
            // broadcastScrollX.
            hsvRow.setOnScrollListener(new SyncedHorizontalScrollView.OnScrollListener() {
                @Override
                public void onScroll(SyncedHorizontalScrollView source, int scrollX) {
                    broadcastScrollX(scrollX, source);
                }
            });
        }
    }

    /**
     * Adapter over channels. Binding draws cached slots at once, or draws a placeholder and fills
     * it from the database or the network.
     */
    private class GuideRowAdapter extends RecyclerView.Adapter<GuideRowViewHolder> {

        @Override
        public GuideRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_epg_channel_row, parent, false);
            return new GuideRowViewHolder(v);
        }

        /**
         * Flow on a cache miss: placeholder now, then a database read for the window, then a
         * network fetch only if the database has nothing and credentials exist. Each result is
         * cached and drawn only if the holder still shows the same channel.
         */
        @Override
        public void onBindViewHolder(final GuideRowViewHolder holder, int position) {
            final Channel channel = channels.get(position);

            holder.tvNumber.setText(String.valueOf(channel.getNumber()));
            holder.tvName.setText(channel.getName());

            if (holder.tvArchive != null) {
                holder.tvArchive.setVisibility(channel.hasArchive() ? View.VISIBLE : View.GONE);
            }

            // Loads the logo scaled to 90×60 and passes the channel name along with it.
            ImageLoader.getInstance(EpgGuideActivity.this).loadChannelLogo(
                    channel.getLogoUrl(),
                    holder.ivLogo,
                    channel.getName(),
                    90, 60
            );

            if (holder.channelInfoView != null) {
                holder.channelInfoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tuneToChannel(channel);
                    }
                });
                holder.channelInfoView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            // Focusing the channel card shows channel info instead of a program
                            // and schedules the same delayed preview as a program block.
                            lastFocusedChannel = channel;
                            tvDetailTitle.setText(channel.getName());
                            tvDetailTime.setText("Kanaal " + channel.getNumber());
                            tvDetailDesc.setText("Selecteer een programma in het overzicht om details te bekijken of druk op OK om direct af te stemmen.");

                            if (previewRunnable != null) {
                                previewHandler.removeCallbacks(previewRunnable);
                            }
                            previewRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    playMiniPreview(channel);
                                }
                            };
                            previewHandler.postDelayed(previewRunnable, 350);
                        }
                    }
                });
                holder.channelInfoView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // After the per-channel EPG dialog finishes, that channel's cached slots
                        // are dropped and only its row is rebound, which refetches them.
                        EpgDialogHelper.showChannelEpgDialog(EpgGuideActivity.this, channel, new Runnable() {
                            @Override public void run() {
                                epgCache.remove(channel.getId());
                                // Uses the holder's current position, since the list may have
                                // changed since this bind.
                                adapter.notifyItemChanged(holder.getBindingAdapterPosition());
                            }
                        });
                        return true;
                    }
                });
            }

            // A non-null entry, even an empty list, counts as loaded and skips every lookup.
            List<EpgSlot> cached = epgCache.get(channel.getId());
            if (cached != null) {
                renderRow(holder, channel, cached);
                return;
            }

            // Instantly show empty row placeholder to prevent layout jumps
            renderRow(holder, channel, null);

            // The position at bind time, compared in isStillBound to detect recycling.
            final int boundPos = position;
            dbExecutor.execute(new Runnable() {
                @Override public void run() {
                    DatabaseHelper db = DatabaseHelper.getInstance(EpgGuideActivity.this);
                    // Reads the current window's fields when the worker runs, not when the row was
                    // bound.
                    List<EpgSlot> dbSlots = db.getEpgSlots(channel.getId(), gridStartMs, gridEndMs);

                    if (dbSlots != null && !dbSlots.isEmpty()) {
                        mainHandler.post(new Runnable() {
                            @Override public void run() {
                                epgCache.put(channel.getId(), dbSlots);
                                if (isStillBound(holder, boundPos, channel)) {
                                    renderRow(holder, channel, dbSlots);
                                }
                            }
                        });
                        return;
                    }

                    // Without host or user the placeholder stays and nothing is cached, so the
                    // next bind tries the database again.
                    if (host == null || host.isEmpty() || user == null || user.isEmpty()) return;

                    // Global shift plus the channel's own offset, in hours.
                    final int offset = epgTimeShiftHours + channel.getEpgTimeOffset();
                    XtreamClient.fetchEpgList(host, user, pass, channel.getId(), offset, EPG_FETCH_LIMIT,
                            new XtreamClient.EpgListCallback() {
                                @Override
                                public void onEpgListLoaded(final List<EpgSlot> slots) {
                                    // Callbacks can arrive after onDestroy; queueing on a
                                    // shut-down executor would throw.
                                    if (dbExecutor.isShutdown()) return;
                                    dbExecutor.execute(new Runnable() {
                                        @Override public void run() {
                                            DatabaseHelper freshDb = DatabaseHelper.getInstance(EpgGuideActivity.this);
                                            freshDb.saveEpgSlots(channel.getId(), slots);

                                            // Saved slots are re-read for the window; if that
                                            // returns nothing, the raw list is drawn, and
                                            // renderRow still clamps and skips out-of-window
                                            // slots.
                                            List<EpgSlot> filteredSlots = freshDb.getEpgSlots(channel.getId(), gridStartMs, gridEndMs);
                                            final List<EpgSlot> slotsToRender = (filteredSlots == null || filteredSlots.isEmpty()) ? slots : filteredSlots;

                                            mainHandler.post(new Runnable() {
                                                @Override public void run() {
                                                    epgCache.put(channel.getId(), slotsToRender);
                                                    if (isStillBound(holder, boundPos, channel)) {
                                                        renderRow(holder, channel, slotsToRender);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }

                                @Override
                                public void onNoEpg() {
                                    // Uses whatever the database holds; if that is also empty, an
                                    // empty list is cached so rebinding shows the placeholder
                                    // without fetching again.
                                    if (dbExecutor.isShutdown()) return;
                                    dbExecutor.execute(new Runnable() {
                                        @Override public void run() {
                                            // Fall back to whatever the database holds for this window
                                            DatabaseHelper freshDb = DatabaseHelper.getInstance(EpgGuideActivity.this);
                                            final List<EpgSlot> fallbackSlots = freshDb.getEpgSlots(channel.getId(), gridStartMs, gridEndMs);
                                            mainHandler.post(new Runnable() {
                                                @Override public void run() {
                                                    if (fallbackSlots != null && !fallbackSlots.isEmpty()) {
                                                        epgCache.put(channel.getId(), fallbackSlots);
                                                        if (isStillBound(holder, boundPos, channel)) {
                                                            renderRow(holder, channel, fallbackSlots);
                                                        }
                                                    } else {
                                                        epgCache.put(channel.getId(), new ArrayList<EpgSlot>());
                                                        if (isStillBound(holder, boundPos, channel)) {
                                                            renderRow(holder, channel, null);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                }
            });
        }

        @Override
        public int getItemCount() { return channels.size(); }

        /**
         * True only if the holder still sits at the bound position and that position still holds
         * the same channel id, so a late result never draws onto a recycled row or a changed list.
         */
        private boolean isStillBound(GuideRowViewHolder holder, int boundPos, Channel channel) {
            return holder.getBindingAdapterPosition() == boundPos
                    && boundPos < channels.size()
                    && channels.get(boundPos).getId() == channel.getId();
        }
    }

    @Override
    public void finish() {
        super.finish();
        TransitionHelper.applyExitTransition(this);
    }
}
