package eu.dorvato.app.ui.player;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import eu.dorvato.app.R;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.util.DeviceUtils;

public class PlayerActivity extends BaseActivity {
    private PlayerView playerView;
    private TextView osdChannelName, osdChannelNum, osdQualityBadge, osdCcBadge, osdAudioBadge, osdProgramTitle, osdProgramDesc, osdTime, osdProgramDuration, osdNextProgram, tvVodTitle, tvVodSubtitle, tvOsdCategoryName, tvOsdDateTime;
    private LinearLayout osdExtendedLayout, drawerQuickChannels;
    private View osdActionsLayout, osdContainer, osdTopBar, osdLiveHeader;
    private ImageView ivRadioStationLogo;
    private RecyclerView rvQuickCategories, rvQuickChannels;
    private TextView tvQuickCatHeader, tvDrawerChannelCount;
    private ProgressBar osdProgress, osdLiveEpgProgress, playerLoading;
    private View layoutNoSignal;
    private TextView tvPlayerError, tvCustomSubtitle;
    private TextView tvNoSignalTitle;
    private View btnNoSignalRetry, btnNoSignalChannels;
    private ImageView btnPlayerLive, btnPlayerPlayPause, btnPlayerPrevious, btnPlayerNext, btnVodRewind10, btnVodPlayPause, btnVodForward10;
    private View overlayPlayerDial, overlaySkipIntro, overlayNextEpisodeCountdown;
    private TextView tvPlayerDialPreview, tvSkipIntroLabel;
    private TextView tvNextEpTimerBadge, tvNextEpOverlayTitle, tvNextEpOverlayCountdown;
    private android.widget.Button btnNextEpPlayNow, btnNextEpCancel;
    private boolean hasCancelledAutoNextEpisode = false;

    private View layoutRadioMode, layoutRadioDisc;
    private TextView tvRadioStationName, tvRadioTrackInfo;

    private ImageView btnPlayerAudio, btnPlayerBack, btnPlayerChannels, btnPlayerFav, btnPlayerGuide, btnPlayerMore, btnPlayerRecord, btnPlayerSleep, btnPlayerSubtitles, btnVodRestart, osdChannelLogo;
    private View btnSideZapNext, btnSideZapPrev, btnVodNextEpisode, dotRecIndicator, layoutTopTouchControls, layoutVodTimeline, layoutVodTransport, osdRecIndicator, osdVodHeader, overlayGestureHud;
    private TextView osdButtonTooltip, osdSleepBadge, osdTimeshiftBadge, osdVodScrubBadge, osdVodTime, tvChannelNumberInput, tvGestureIcon, tvOsdRecTime, tvVodDuration, tvVodPosition, tvVodQualityBadge;
    private FrameLayout layoutRecentStrip;
    private RecyclerView rvRecentStrip;
    private SeekBar vodSeekBar;

    private TextView tvGestureText;
    private ProgressBar pbGestureLevel;
    private ExoPlayer player;
    private String currentStreamUrl = null;
    private String currentChannelName = null;
    private int currentChannelNum = 1;
    private int currentStreamId = 0;
    private int retryCount = 0;
    private RecentStripAdapter recentStripAdapter;

    private void initViews() {
        playerView = findViewById(R.id.player_view);
        // Keeps the screen awake during playback. Making the player view focusable and requesting
        // focus sends key input to it before any OSD control takes focus.
        playerView.setKeepScreenOn(true);
        playerView.setFocusable(true);
        playerView.setFocusableInTouchMode(true);
        playerView.requestFocus();
        // A black shutter covers the gap before the first frame of each stream.
        playerView.setShutterBackgroundColor(android.graphics.Color.BLACK);

        tvCustomSubtitle = findViewById(R.id.tv_custom_subtitle);

        // التقاط عناصر الـ OSD وإعداد الشريط العلوي
        osdContainer = findViewById(R.id.osd_container);
        osdTopBar = findViewById(R.id.osd_top_bar);
        tvOsdCategoryName = findViewById(R.id.tv_osd_category_name);
        tvOsdDateTime = findViewById(R.id.tv_osd_date_time);
        drawerQuickChannels = findViewById(R.id.drawer_quick_channels);

        // دعم إزاحة الكاميرا (display cutout) للهواتف عبر الـ WindowInsets API
        if (!DeviceUtils.isTv(this)) {
            // Cutout padding is applied only on phones and tablets running API 28 or later. On TV
            // devices and older releases the OSD keeps the layout's own padding.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                try {
                    android.view.View rootLayout = findViewById(android.R.id.content);
                    if (rootLayout != null) {
                        // The listener sits on the activity's content root, so it fires on each
                        // inset dispatch, such as after rotation, and not only once.
                        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, new androidx.core.view.OnApplyWindowInsetsListener() {
                            @Override
                            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                                // Any failure here is swallowed, but the insets are still
                                // returned, so inset dispatch to other views goes on.
                                try {
                                    Insets cutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                                    int left = cutoutInsets.left;
                                    int right = cutoutInsets.right;

                                    // تحديث الهوامش فقط عند تغيّرها
                                    if (osdContainer != null) {
                                        // Padding is set only when a side changed, because
                                        // setPadding requests a new layout. Top and bottom are
                                        // forced to 0, which overwrites any vertical padding the
                                        // layout gave these views.
                                        if (osdContainer.getPaddingLeft() != left || osdContainer.getPaddingRight() != right) {
                                            osdContainer.setPadding(left, 0, right, 0);
                                        }
                                    }
                                    if (osdTopBar != null) {
                                        if (osdTopBar.getPaddingLeft() != left || osdTopBar.getPaddingRight() != right) {
                                            osdTopBar.setPadding(left, 0, right, 0);
                                        }
                                    }
                                    if (drawerQuickChannels != null) {
                                        if (drawerQuickChannels.getPaddingLeft() != left) {
                                            // The drawer takes only the left cutout inset, and its
                                            // top, right and bottom padding are set to 0.
                                            drawerQuickChannels.setPadding(left, 0, 0, 0);
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                                // Returning the insets unconsumed lets child views still receive
                                // the same cutout insets after these paddings are applied.
                                return insets; // إرجاع الـ insets دون استهلاكها
                            }
                        });
                    }
                } catch (Exception ignored) {
                }
            }
        }

        // تهيئة قائمة الأقسام في الدرج الجانبي
        rvQuickCategories = findViewById(R.id.rv_quick_categories);
        if (rvQuickCategories != null) {
            eu.dorvato.app.ui.util.TvCategoryLayoutManager catLayoutManager = new eu.dorvato.app.ui.util.TvCategoryLayoutManager(this);
            catLayoutManager.setRecyclerView(rvQuickCategories);

            // ربط الانتقال لليمين بقائمة المحطات
            if (rvQuickChannels != null) {
                catLayoutManager.setRightFallbackView(rvQuickChannels);
            }

            rvQuickCategories.setLayoutManager(catLayoutManager);
            // A cache of 12 item views and no item animator let rows rebind without change
            // animations while focus moves through the list.
            rvQuickCategories.setItemViewCacheSize(12);
            rvQuickCategories.setItemAnimator(null);
        }
        tvQuickCatHeader = findViewById(R.id.tv_quick_cat_header);
        tvDrawerChannelCount = findViewById(R.id.tv_drawer_channel_count);

        // تهيئة قائمة المحطات في الدرج الجانبي
        rvQuickChannels = findViewById(R.id.rv_quick_channels);
        if (rvQuickChannels != null) {
            eu.dorvato.app.ui.util.TvCategoryLayoutManager chLayoutManager = new eu.dorvato.app.ui.util.TvCategoryLayoutManager(this);
            chLayoutManager.setRecyclerView(rvQuickChannels);

            // ربط الانتقال لليسار بقائمة الأقسام
            if (rvQuickCategories != null) {
                // rvQuickCategories was already looked up above, so this link is set whenever the
                // categories list exists in the layout.
                chLayoutManager.setLeftFallbackView(rvQuickCategories);
            }

            rvQuickChannels.setLayoutManager(chLayoutManager);
            rvQuickChannels.setItemViewCacheSize(12);
            rvQuickChannels.setItemAnimator(null);
        }

        osdLiveHeader = findViewById(R.id.osd_live_header);
        osdChannelLogo = findViewById(R.id.osd_channel_logo);
        osdChannelNum = findViewById(R.id.osd_channel_num);
        osdChannelName = findViewById(R.id.osd_channel_name);

        // ضبط شارة الجودة لتكون تفاعلية عند النقر
        osdQualityBadge = findViewById(R.id.osd_quality_badge);
        // The quality badge is also made focusable, so D-pad navigation can reach it. The CC and
        // audio badges only get click listeners here.
        if (osdQualityBadge != null) {
            osdQualityBadge.setClickable(true);
            osdQualityBadge.setFocusable(true);
            osdQualityBadge.setOnClickListener(v -> showStreamTechnicalDetails());
        }

        osdCcBadge = findViewById(R.id.osd_cc_badge);
        if (osdCcBadge != null) osdCcBadge.setOnClickListener(v -> showSubtitleSelectionDialog());

        osdAudioBadge = findViewById(R.id.osd_audio_badge);
        if (osdAudioBadge != null) osdAudioBadge.setOnClickListener(v -> showAudioSelectionDialog());

        osdSleepBadge = findViewById(R.id.osd_sleep_badge);
        osdTimeshiftBadge = findViewById(R.id.osd_timeshift_badge);

        tvChannelNumberInput = findViewById(R.id.tv_channel_number_input);
        overlayPlayerDial = findViewById(R.id.overlay_player_dial);
        tvPlayerDialPreview = findViewById(R.id.tv_player_dial_preview);

        osdExtendedLayout = findViewById(R.id.osd_extended_layout);
        osdActionsLayout = findViewById(R.id.osd_actions_layout);
        osdProgramTitle = findViewById(R.id.osd_program_title);
        osdProgramDuration = findViewById(R.id.osd_program_duration);
        osdProgramDesc = findViewById(R.id.osd_program_desc);
        osdNextProgram = findViewById(R.id.osd_next_program);
        osdProgress = findViewById(R.id.osd_progress);
        osdLiveEpgProgress = findViewById(R.id.osd_live_epg_progress);
        osdTime = findViewById(R.id.osd_time);
        playerLoading = findViewById(R.id.player_loading);

        layoutNoSignal = findViewById(R.id.layout_no_signal);
        tvPlayerError = findViewById(R.id.tv_player_error);
        tvNoSignalTitle = findViewById(R.id.tv_no_signal_title);
        btnNoSignalRetry = findViewById(R.id.btn_no_signal_retry);
        if (btnNoSignalRetry != null) {
            btnNoSignalRetry.setOnClickListener(v -> {
                // The retry counter starts again from 0 so a manual retry is counted separately
                // from earlier attempts. With no stored URL, the existing player is prepared again
                // instead.
                retryCount = 0;
                // playStream gets the last stored channel name, number and id together with the
                // URL, so the retried stream keeps its channel details.
                if (currentStreamUrl != null && !currentStreamUrl.isEmpty()) {
                    playStream(currentStreamUrl, currentChannelName, currentChannelNum, currentStreamId);
                } else if (player != null) {
                    player.prepare();
                    player.setPlayWhenReady(true);
                }
            });
        }
        btnNoSignalChannels = findViewById(R.id.btn_no_signal_channels);
        if (btnNoSignalChannels != null) {
            btnNoSignalChannels.setOnClickListener(v -> toggleQuickDrawer());
        }
        // This runs after all no-signal views are looked up, so the overlay starts hidden on every
        // new screen.
        hideNoSignal();

        layoutRadioMode = findViewById(R.id.layout_radio_mode);
        layoutRadioDisc = findViewById(R.id.layout_radio_disc);
        ivRadioStationLogo = findViewById(R.id.iv_radio_station_logo);
        tvRadioStationName = findViewById(R.id.tv_radio_station_name);
        tvRadioTrackInfo = findViewById(R.id.tv_radio_track_info);

        osdVodHeader = findViewById(R.id.osd_vod_header);
        tvVodTitle = findViewById(R.id.tv_vod_title);
        tvVodSubtitle = findViewById(R.id.tv_vod_subtitle);
        tvVodQualityBadge = findViewById(R.id.tv_vod_quality_badge);
        osdVodTime = findViewById(R.id.osd_vod_time);
        osdVodScrubBadge = findViewById(R.id.osd_vod_scrub_badge);
        tvVodPosition = findViewById(R.id.tv_vod_position);
        tvVodDuration = findViewById(R.id.tv_vod_duration);
        vodSeekBar = findViewById(R.id.vod_seek_bar);

        btnVodRewind10 = findViewById(R.id.btn_vod_rewind_10);
        btnVodPlayPause = findViewById(R.id.btn_vod_play_pause);
        btnVodForward10 = findViewById(R.id.btn_vod_forward_10);
        btnVodRestart = findViewById(R.id.btn_vod_restart);
        btnVodNextEpisode = findViewById(R.id.btn_vod_next_episode);
        layoutVodTransport = findViewById(R.id.layout_vod_transport);
        layoutVodTimeline = findViewById(R.id.layout_vod_timeline);
        osdButtonTooltip = findViewById(R.id.osd_button_tooltip);

        btnPlayerGuide = findViewById(R.id.btn_player_guide);
        btnPlayerChannels = findViewById(R.id.btn_player_channels);
        btnPlayerAudio = findViewById(R.id.btn_player_audio);
        btnPlayerSubtitles = findViewById(R.id.btn_player_subtitles);
        btnPlayerFav = findViewById(R.id.btn_player_fav);
        btnPlayerRecord = findViewById(R.id.btn_player_record);
        osdRecIndicator = findViewById(R.id.osd_rec_indicator);
        dotRecIndicator = findViewById(R.id.dot_rec_indicator);
        tvOsdRecTime = findViewById(R.id.tv_osd_rec_time);

        // Recent Channels Strip
        layoutRecentStrip = findViewById(R.id.layout_recent_strip);
        rvRecentStrip = findViewById(R.id.rv_recent_strip);
        if (rvRecentStrip != null) {
            rvRecentStrip.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(this, androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL, false));
            recentStripAdapter = new RecentStripAdapter();
            rvRecentStrip.setAdapter(recentStripAdapter);
            // The strip closes before playback is requested. A null channel only closes the strip.
            recentStripAdapter.setOnChannelClickListener((channel, position) -> {
                hideRecentChannelsStrip();
                if (channel != null) {
                    playStream(channel.getStreamUrl(), channel.getName(), channel.getNumber(), channel.getId());
                }
            });
        }
        btnPlayerSleep = findViewById(R.id.btn_player_sleep);
        btnPlayerMore = findViewById(R.id.btn_player_more);
        btnPlayerBack = findViewById(R.id.btn_player_back);
        if (btnPlayerBack != null) {
            btnPlayerBack.setOnClickListener(v -> exitPlayer());
        }

        btnSideZapPrev = findViewById(R.id.btn_side_zap_prev);
        btnSideZapNext = findViewById(R.id.btn_side_zap_next);
        if (btnSideZapPrev != null) {
            btnSideZapPrev.setOnClickListener(v -> switchChannel(-1));
        }
        if (btnSideZapNext != null) {
            btnSideZapNext.setOnClickListener(v -> switchChannel(1));
        }

        // Hide top control container and side zap arrows completely
        if (layoutTopTouchControls != null) {
            layoutTopTouchControls.setVisibility(android.view.View.GONE);
        }
        if (btnSideZapPrev != null) {
            btnSideZapPrev.setVisibility(android.view.View.GONE);
        }
        if (btnSideZapNext != null) {
            btnSideZapNext.setVisibility(android.view.View.GONE);
        }

        // Only TV devices lose the on-screen back button. On other devices it keeps its exitPlayer
        // listener.
        if (DeviceUtils.isTv(this) && btnPlayerBack != null) {
            btnPlayerBack.setVisibility(android.view.View.GONE);
        }

        btnPlayerPrevious = findViewById(R.id.btn_player_previous);
        btnPlayerPlayPause = findViewById(R.id.btn_player_play_pause);
        btnPlayerNext = findViewById(R.id.btn_player_next);
        btnPlayerLive = findViewById(R.id.btn_player_live);

        overlayGestureHud = findViewById(R.id.overlay_gesture_hud);
        tvGestureIcon = findViewById(R.id.tv_gesture_icon);
        tvGestureText = findViewById(R.id.tv_gesture_text);
        pbGestureLevel = findViewById(R.id.pb_gesture_level);

        // Called after the gesture HUD views are looked up, so those fields are already set when
        // the touch controls are configured.
        setupTouchControls();

        // Restore saved sleep timer
        int savedSleepMin = getSharedPreferences("dorvato_prefs", 0).getInt("pref_sleep_timer_minutes", 0);
        if (savedSleepMin > 0) {
            setSleepTimer(savedSleepMin);
        }

        // Next Episode Auto Play Views
        overlayNextEpisodeCountdown = findViewById(R.id.overlay_next_episode_countdown);
        tvNextEpTimerBadge = findViewById(R.id.tv_next_ep_timer_badge);
        tvNextEpOverlayTitle = findViewById(R.id.tv_next_ep_overlay_title);
        tvNextEpOverlayCountdown = findViewById(R.id.tv_next_ep_overlay_countdown);
        btnNextEpPlayNow = findViewById(R.id.btn_next_ep_play_now);
        btnNextEpCancel = findViewById(R.id.btn_next_ep_cancel);

        if (btnNextEpPlayNow != null) {
            eu.dorvato.app.ui.util.ThemeHelper.applyThemeToButton(btnNextEpPlayNow, true);
            // The overlay is hidden before playNextEpisode starts, so the countdown is not left on
            // screen over the new episode.
            btnNextEpPlayNow.setOnClickListener(v -> {
                hideNextEpisodeOverlay();
                playNextEpisode();
            });
        }
        if (btnNextEpCancel != null) {
            btnNextEpCancel.setOnClickListener(v -> {
                // Records that the user declined the next episode. This field starts false and is
                // set to true here, and hideNextEpisodeOverlay alone does not change it.
                hasCancelledAutoNextEpisode = true;
                hideNextEpisodeOverlay();
            });
        }

        // Skip Intro views are not used
        overlaySkipIntro = null;
        tvSkipIntroLabel = null;
    }

}
