package eu.dorvato.app.ui.player;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import eu.dorvato.app.data.api.ImageLoader;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.util.StreamFormatHelper;
import eu.dorvato.app.ui.base.BaseActivity;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Marked UnstableApi because the class uses Media3 APIs that carry that annotation.
 */
@androidx.media3.common.util.UnstableApi
public class PlayerActivity extends BaseActivity {

    private ExoPlayer player;
    private PlayerView playerView;

    private ImageView osdChannelLogo;

    private TextView osdChannelNum, osdChannelName, osdProgramTitle,
                     osdProgramDuration, osdProgramDesc, osdNextProgram,
                     osdTime, osdTimeshiftBadge;
    private ProgressBar osdProgress;
    private ProgressBar osdLiveEpgProgress;

    private TextView  tvOsdCategoryName;
    private TextView  tvVodTitle;
    private TextView  tvVodSubtitle;
    private TextView  tvVodQualityBadge;
    private TextView  tvVodPosition;
    private TextView  tvVodDuration;
    private SeekBar   vodSeekBar;

    private View      osdLiveHeader;
    private View      osdVodHeader;
    private View      overlaySkipIntro;

    private ImageView btnPlayerChannels;
    private ImageView btnPlayerGuide;
    private View layoutVodTransport;
    private View layoutVodTimeline;

    private boolean isTimeshiftActive = false;
    private boolean isTimeshiftPaused = false;
    private ImageView btnPlayerLive;

    private ImageView btnPlayerFav;
    private ImageView btnPlayerPrevious;
    private ImageView btnPlayerNext;
    private ImageView btnVodRewind10;
    private ImageView btnVodForward10;
    private ImageView btnPlayerAudio;
    private ImageView btnPlayerSubtitles;
    private ImageView btnPlayerAspect;
    private ImageView btnPlayerSleep;
    private ImageView btnPlayerMore;
    private ImageView btnPlayerPlayPause;

    private View btnVodNextEpisode;

    private LinearLayout osdExtendedLayout;

    private String seriesName  = null;
    private String seasonName  = null;
    private int    episodeNum  = 0;
    private String episodeTitle = null;

    private String movieTitle = null;
    private String movieYear  = null;
    private String catchupProgramTitle = null;
    private boolean isMuted = false;

    private String nextStreamUrl = null;
    private boolean hasNextEpisode = false;

    /**
     * The debounce and watchdog handlers run on the main looper, so their runnables can touch
     * views directly.
     */
    private final Handler epgDebounceHandler = new Handler(Looper.getMainLooper());
    private Runnable epgDebounceRunnable = null;
    private final Handler recentChannelDebounceHandler = new Handler(Looper.getMainLooper());
    private Runnable recentChannelDebounceRunnable = null;

    private Channel previousChannel = null;
    private Channel currentPlayingChannel = null;

    private boolean isVod                   = false;
    private boolean isCatchupMode           = false;
    private String  currentStreamUrl        = null;
    private String  currentChannelName      = null;
    private int     currentChannelNum       = 1;

    private boolean hasSentTraktStart       = false;
    private boolean hasRenderedFirstVideoFrame = false;
    private final Handler videoWatchdogHandler = new Handler(Looper.getMainLooper());

    private boolean bypassForcedMimeType = false;
    private boolean hasTriggeredAutoNextEpisode = false;
    private boolean hasCancelledAutoNextEpisode = false;
    private boolean hasSkippedIntro  = false;

    private final Handler  streamWatchdogHandler = new Handler(Looper.getMainLooper());

    private List<Channel> channelList       = new ArrayList<>();
    private int           currentStreamId   = 0;
    private String        categoryId        = "ALL";

    private int             retryCount   = 0;
    private final Handler   retryHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts playback of one stream and rebuilds the OSD for live or VoD, depending on isVod. A
     * null player or a blank URL returns silently and leaves every field untouched. isVod,
     * isCatchupMode and the series or movie fields must be set before the call, because they
     * decide the MIME type, the live settings and which header is shown.
     */
    private void playStream(String streamUrl, String channelName,
                            int channelNum, int streamId) {
        if (player == null || streamUrl == null || streamUrl.trim().isEmpty()) return;

        String formattedUrl = StreamFormatHelper.formatUrl(this,
                streamUrl.trim());
        // The URL is encoded after formatting, so any spaces the helper adds are escaped too.
        if (formattedUrl.contains(" ")) formattedUrl = formattedUrl.replace(" ", "%20");

        // The bypass flag survives a replay of the same streamId, so a retry of that stream skips
        // the MPEG-TS fallback below. It resets only when the id changes.
        if (currentStreamId != streamId) bypassForcedMimeType = false;
        currentStreamUrl  = formattedUrl;
        currentChannelName= channelName;

        currentChannelNum = channelNum;
        hasSentTraktStart = false;
        currentStreamId   = streamId;

        hasTriggeredAutoNextEpisode = false;
        hasCancelledAutoNextEpisode = false;
        hasSkippedIntro = false;
        if (overlaySkipIntro != null) overlaySkipIntro.setVisibility(View.GONE);
        hideNextEpisodeOverlay();
        hasRenderedFirstVideoFrame = false;
        // Each watchdog is removed before it is posted, so at most one of each is pending per
        // stream. The stall check fires after 3.5 s and the connect check after 12 s.
        videoWatchdogHandler.removeCallbacks(videoStallWatchdog);
        videoWatchdogHandler.postDelayed(videoStallWatchdog, 3500);
        // Buffering watchdogs left over from the previous stream are cancelled here, so they
        // cannot act on the new one.
        streamWatchdogHandler.removeCallbacks(streamConnectWatchdog);
        streamWatchdogHandler.removeCallbacks(softBufferCatchUpWatchdog);
        streamWatchdogHandler.removeCallbacks(bufferingStallWatchdog);
        streamWatchdogHandler.postDelayed(streamConnectWatchdog, 12000L);

        // For VoD the shutter covers the old frame until the new video renders. For live it stays
        // hidden, so the last channel's picture remains visible during the zap.
        if (this.playerView != null && isVod) {
            View shutter = this.playerView.findViewById(androidx.media3.ui.R.id.exo_shutter);
            if (shutter != null) shutter.setVisibility(View.VISIBLE);
        } else if (this.playerView != null) {
            View shutter = this.playerView.findViewById(androidx.media3.ui.R.id.exo_shutter);
            if (shutter != null) shutter.setVisibility(View.GONE);
        }

        MediaItem.Builder builder = new MediaItem.Builder()
                .setUri(Uri.parse(formattedUrl));

        // ROOT locale keeps lowercasing independent of the device language, so the extension
        // checks match everywhere.
        String lcUrl = formattedUrl.toLowerCase(java.util.Locale.ROOT);
        
        // This flag is computed apart from the chain below, because it also drives the live
        // configuration and the repeat mode.
        boolean isMp4MkvWebm = lcUrl.endsWith(".mp4") || lcUrl.contains(".mp4?") ||
                              lcUrl.endsWith(".mkv") || lcUrl.contains(".mkv?") ||
                              lcUrl.endsWith(".webm") || lcUrl.contains(".webm?");

        // Pick the container MIME type from the URL; plain live URLs default to MPEG-TS
        if (lcUrl.contains(".m3u8") || lcUrl.contains("/hls/") || lcUrl.contains("m3u8") ||
            lcUrl.contains("output=hls") || lcUrl.contains("format=hls")) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if (lcUrl.contains(".mpd") || lcUrl.contains("format=mpd")) {
            builder.setMimeType(MimeTypes.APPLICATION_MPD);
        } else if (lcUrl.contains(".ism") || lcUrl.contains("/manifest")) {
            builder.setMimeType(MimeTypes.APPLICATION_SS);
        } else if (lcUrl.endsWith(".mp4") || lcUrl.contains(".mp4?")) {
            builder.setMimeType(MimeTypes.VIDEO_MP4);
        } else if (lcUrl.endsWith(".mkv") || lcUrl.contains(".mkv?")) {
            builder.setMimeType(MimeTypes.VIDEO_MATROSKA);
        } else if (lcUrl.endsWith(".webm") || lcUrl.contains(".webm?")) {
            builder.setMimeType(MimeTypes.VIDEO_WEBM);
        } else if (lcUrl.contains(".ts") || lcUrl.contains("output=ts") ||
                   lcUrl.contains("format=ts") || lcUrl.contains("extension=ts")) {
            builder.setMimeType(MimeTypes.VIDEO_MP2T);
        } else if (!isVod && !bypassForcedMimeType && !isMp4MkvWebm) {
            builder.setMimeType(MimeTypes.VIDEO_MP2T);
        }

        if (!isVod && !isMp4MkvWebm && !isCatchupMode && !isTimeshiftActive) {
            // Pinning the speed to 1.0 stops ExoPlayer from speeding up or slowing down to chase
            // the live edge. -9223372036854775807 is C.TIME_UNSET, so the stream's own target
            // offset is used.
            builder.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                 .setMaxPlaybackSpeed(1.0f)
                 .setMinPlaybackSpeed(1.0f)
                    .setTargetOffsetMs(-9223372036854775807L)
                 .build());
        }

        if (!isVod && !isCatchupMode && !isTimeshiftActive && !isMuted) {
            player.setVolume(0f);
        }

        // Passing true resets the position, so a new item never inherits the previous stream's
        // playback position.
        player.setMediaItem(builder.build(), true);
        // A live channel that points at an mp4, mkv or webm file loops forever, like a channel.
        // VoD plays once.
        player.setRepeatMode((!isVod && isMp4MkvWebm) ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        player.prepare();
        eu.dorvato.app.data.util.ZapSpeedTracker.onPrepare();
        player.setPlayWhenReady(true);
        resetAfrState();

        if (isCatchupMode) {
            isTimeshiftActive = true;
            isTimeshiftPaused = false;
            if (btnPlayerLive != null) btnPlayerLive.setVisibility(View.VISIBLE);
            if (osdTimeshiftBadge != null) {
                osdTimeshiftBadge.setVisibility(View.VISIBLE);
                osdTimeshiftBadge.setText("TERUGKIJKEN");
            }
            if (btnPlayerPlayPause != null) {
                btnPlayerPlayPause.setVisibility(View.VISIBLE);
                btnPlayerPlayPause.setImageResource(eu.dorvato.app.R.drawable.ic_pause);
                attachTooltip(btnPlayerPlayPause, "Pauzeren");
            }
        } else {
            isTimeshiftActive = false;
            isTimeshiftPaused = false;
            if (btnPlayerLive != null) btnPlayerLive.setVisibility(View.GONE);
            if (osdTimeshiftBadge != null) osdTimeshiftBadge.setVisibility(View.GONE);
            if (btnPlayerPlayPause != null) {
                btnPlayerPlayPause.setVisibility(View.VISIBLE);
                btnPlayerPlayPause.setImageResource(eu.dorvato.app.R.drawable.ic_pause);
                attachTooltip(btnPlayerPlayPause, "Pauzeren");
            }
        }

        // previousChannel moves only when the id actually changes, so replaying the same channel
        // keeps the earlier channel as the jump-back target.
        if (!isVod) {
            if (currentPlayingChannel != null && currentPlayingChannel.getId() != streamId) {
                previousChannel = currentPlayingChannel;
            }
            currentPlayingChannel = null;
            for (Channel ch : channelList) {
                if (ch.getId() == streamId) {
                    currentPlayingChannel = ch;
                    break;
                }
            }
            // Channels missing from the in-memory list are looked up in the database, but only for
            // positive ids.
            if (currentPlayingChannel == null && streamId > 0) {
                currentPlayingChannel = DatabaseHelper.getInstance(this).getChannelById(streamId);
            }
        }

        this.currentStreamId = streamId;
        // Resetting the counter and dropping queued retries stops a retry for the old stream from
        // restarting it after the zap.
        retryCount = 0; retryHandler.removeCallbacksAndMessages(null);
        // Rapid zapping should record only the channel the user settles on. The 1.5 s debounce
        // cancels the pending save for each earlier channel.
        if (!isVod && streamId > 0) {
            recentChannelDebounceHandler.removeCallbacks(recentChannelDebounceRunnable);
            // catId and the URL are captured now, so a later change to categoryId does not alter
            // what gets saved. isCatchupMode is still read when the task runs.
            final String catId = categoryId;
            final String streamUrlSnapshot = formattedUrl;
            recentChannelDebounceRunnable = new Runnable() {
                @Override public void run() {
                    // Database and preference writes run off the main thread. Any exception is
                    // swallowed, so a failed save never affects playback.
                    new Thread(new Runnable() {
                        @Override public void run() {
                            try {
                                android.content.SharedPreferences sp = getSharedPreferences("dorvato_prefs",
                                        android.content.Context.MODE_PRIVATE);
                                // Parental control counts as on when the preference is missing. A
                                // locked channel is kept out of both the recent list and the
                                // last-channel preferences.
                                boolean par = sp.getBoolean("parental_enabled", true);
                                if (par && DatabaseHelper.getInstance(PlayerActivity.this)
                                        .isChannelParentalLocked(streamId, catId, channelName)) return;
                                DatabaseHelper.getInstance(PlayerActivity.this).addRecentChannel(streamId);
                                // Catch-up URLs are never stored as the last channel, so a restart
                                // resumes live TV rather than a past programme.
                                if (!isCatchupMode && streamUrlSnapshot != null && !streamUrlSnapshot.isEmpty()) {
                                    sp.edit()
                                     .putInt("last_channel_id", streamId)
                                     .putString("last_channel_url", streamUrlSnapshot)
                                     .putString("last_channel_name", channelName != null ? channelName : "")
                                     .putInt("last_channel_num", channelNum)
                                     .putString("last_category_id", catId != null ? catId : "ALL")
                                     .apply();
                                }
                            } catch (Exception ignored) {}
                        }
                    }).start();
                }
            };
            recentChannelDebounceHandler.postDelayed(recentChannelDebounceRunnable, 1500);
        }
        hideNoSignal();

        // The loading indicator waits 800 ms for VoD and 1500 ms for live. A fast start never
        // shows it.
        long loadingDelay = isVod ? 800L : 1500L;
        scheduleShowLoading(loadingDelay);

        if (!isVod) {

            if (osdLiveHeader != null) osdLiveHeader.setVisibility(View.VISIBLE);
            if (osdVodHeader != null) osdVodHeader.setVisibility(View.GONE);
            if (osdExtendedLayout != null) osdExtendedLayout.setVisibility(View.VISIBLE);
            if (layoutVodTransport != null) layoutVodTransport.setVisibility(View.GONE);
            // On live, the timeline shows only in catch-up or timeshift, where seeking is
            // possible.
            if (layoutVodTimeline != null) layoutVodTimeline.setVisibility(isCatchupMode || isTimeshiftActive ? View.VISIBLE : View.GONE);
            if (btnPlayerChannels != null) btnPlayerChannels.setVisibility(View.VISIBLE);
            if (btnPlayerGuide != null) btnPlayerGuide.setVisibility(View.VISIBLE);
            if (btnPlayerPrevious != null) btnPlayerPrevious.setVisibility(View.GONE);
            if (btnPlayerNext != null) btnPlayerNext.setVisibility(View.GONE);
            if (btnVodRewind10 != null) btnVodRewind10.setVisibility(isTimeshiftActive || isCatchupMode ? View.VISIBLE : View.GONE);
            if (btnVodForward10 != null) btnVodForward10.setVisibility(isTimeshiftActive || isCatchupMode ? View.VISIBLE : View.GONE);
            if (btnVodNextEpisode != null) btnVodNextEpisode.setVisibility(View.GONE);
            if (btnPlayerPlayPause != null) {
                btnPlayerPlayPause.setVisibility(View.VISIBLE);
                btnPlayerPlayPause.setImageResource(eu.dorvato.app.R.drawable.ic_pause);
                attachTooltip(btnPlayerPlayPause, "Pauzeren");
            }
            if (btnPlayerFav != null) {
                btnPlayerFav.setVisibility(View.VISIBLE);
                boolean isFav = (currentPlayingChannel != null) ? currentPlayingChannel.isFavorite() : false;
                btnPlayerFav.setImageResource(isFav ? eu.dorvato.app.R.drawable.ic_star_fav_filled : eu.dorvato.app.R.drawable.ic_star_fav);
                attachTooltip(btnPlayerFav, isFav ? "Verwijderen uit favorieten" : "Toevoegen aan favorieten");
            }
            if (btnPlayerAudio != null) btnPlayerAudio.setVisibility(View.VISIBLE);
            if (btnPlayerSubtitles != null) btnPlayerSubtitles.setVisibility(View.VISIBLE);
            updateTrackAvailability(player != null ? player.getCurrentTracks() : null);
            if (btnPlayerAspect != null) btnPlayerAspect.setVisibility(View.VISIBLE);
            if (btnPlayerSleep != null) btnPlayerSleep.setVisibility(View.VISIBLE);
            if (btnPlayerMore != null) btnPlayerMore.setVisibility(View.VISIBLE);

            // These views are dereferenced without null checks, so they must be bound before the
            // first call.
            osdChannelNum.setText(String.valueOf(channelNum));
            osdChannelName.setText(channelName != null ? channelName : "DorvaTo");


            // The category label comes from the intent extra when present. Otherwise FAV shows
            // "Favorieten", null or ALL shows "Live TV", and any other category id is shown as it
            // is.
            if (tvOsdCategoryName != null) {
                String catName = getIntent().getStringExtra("category_name");
                if (catName == null || catName.isEmpty()) {
                    String resolvedCat = currentPlayingChannel != null ? currentPlayingChannel.getCategoryId() : categoryId;
                    if ("FAV".equalsIgnoreCase(resolvedCat)) catName = "Favorieten";
                    else if (resolvedCat == null || "ALL".equalsIgnoreCase(resolvedCat)) catName = "Live TV";
                    else catName = resolvedCat;
                }
                tvOsdCategoryName.setText(catName);
            }

            if (isCatchupMode && catchupProgramTitle != null && !catchupProgramTitle.isEmpty()) {
                osdProgramTitle.setText(catchupProgramTitle);
            } else if (currentPlayingChannel != null && currentPlayingChannel.hasEpg()) {
                osdProgramTitle.setText(currentPlayingChannel.getCurrentProgram());
                if (currentPlayingChannel.getProgramTime() != null && !currentPlayingChannel.getProgramTime().isEmpty()) {
                    osdProgramDuration.setText(currentPlayingChannel.getProgramTime());
                }
                if (currentPlayingChannel.getProgramDesc() != null && !currentPlayingChannel.getProgramDesc().isEmpty()) {
                    osdProgramDesc.setText(currentPlayingChannel.getProgramDesc());
                }
                if (osdProgress != null) {
                    osdProgress.setProgress(currentPlayingChannel.getProgress());
                    osdProgress.setVisibility(View.VISIBLE);
                }
                if (osdLiveEpgProgress != null) {
                    osdLiveEpgProgress.setProgress(currentPlayingChannel.getProgress());
                    osdLiveEpgProgress.setVisibility(View.VISIBLE);
                }
            } else {
                osdProgramTitle.setText("Geen programma-informatie");
                osdProgramDuration.setText("");
                osdProgramDesc.setText("");
                if (osdProgress != null) {
                    osdProgress.setProgress(0);
                    osdProgress.setVisibility(View.INVISIBLE);
                }
                if (osdLiveEpgProgress != null) {
                    osdLiveEpgProgress.setProgress(0);
                    osdLiveEpgProgress.setVisibility(View.GONE);
                }
            }

            if (osdNextProgram != null) osdNextProgram.setText("");

            if (isCatchupMode) {
                isTimeshiftActive = true;
                if (osdTimeshiftBadge != null) {
                    osdTimeshiftBadge.setText("Catch-up");
                    osdTimeshiftBadge.setVisibility(View.VISIBLE);
                }
                if (btnPlayerLive != null) {
                    btnPlayerLive.setVisibility(View.VISIBLE);
                }
            }


            // The logo loads only for channels found in channelList. A channel resolved from the
            // database gets no logo here.
            for (Channel ch : channelList) {
                if (ch.getId() == streamId) {
                    ImageLoader.getInstance(this).loadChannelLogo(
                            ch.getLogoUrl(), osdChannelLogo, ch.getName(), 120, 80);
                    break;
                }
            }

            // Radio mode is recomputed on every live zap. The VoD branch always turns it off.
            boolean isRadioChannel = isRadioChannel(currentPlayingChannel, channelName, categoryId);
            String logoUrl = currentPlayingChannel != null ? currentPlayingChannel.getLogoUrl() : null;
            String programTitle = (currentPlayingChannel != null && currentPlayingChannel.hasEpg())
                    ? currentPlayingChannel.getCurrentProgram() : "Live Audio Uitzending";
            updateRadioMode(isRadioChannel, channelName, logoUrl, programTitle);
        } else {
            updateRadioMode(false, null, null, null);

            if (osdLiveHeader != null) osdLiveHeader.setVisibility(View.GONE);
            if (osdVodHeader != null) osdVodHeader.setVisibility(View.VISIBLE);
            
            if (osdExtendedLayout != null) osdExtendedLayout.setVisibility(View.GONE);
            
            if (layoutVodTransport != null) layoutVodTransport.setVisibility(View.GONE);

            if (btnPlayerChannels != null) btnPlayerChannels.setVisibility(View.GONE);
            if (btnPlayerGuide != null) btnPlayerGuide.setVisibility(View.GONE);

            if (btnPlayerFav != null) btnPlayerFav.setVisibility(View.GONE);


            if (btnPlayerPrevious != null) btnPlayerPrevious.setVisibility(View.GONE);
            if (btnPlayerNext != null) btnPlayerNext.setVisibility(View.GONE);
            if (btnVodRewind10 != null) btnVodRewind10.setVisibility(View.VISIBLE);
            if (btnVodForward10 != null) btnVodForward10.setVisibility(View.VISIBLE);
            if (btnPlayerPlayPause != null) {
                btnPlayerPlayPause.setVisibility(View.VISIBLE);
                btnPlayerPlayPause.setImageResource(eu.dorvato.app.R.drawable.ic_pause);
                attachTooltip(btnPlayerPlayPause, "Pauzeren");
            }
            if (btnPlayerAudio != null) btnPlayerAudio.setVisibility(View.VISIBLE);
            if (btnPlayerSubtitles != null) btnPlayerSubtitles.setVisibility(View.VISIBLE);
            updateTrackAvailability(player != null ? player.getCurrentTracks() : null);
            if (btnPlayerAspect != null) btnPlayerAspect.setVisibility(View.VISIBLE);
            if (btnPlayerSleep != null) btnPlayerSleep.setVisibility(View.VISIBLE);
            if (btnPlayerMore != null) btnPlayerMore.setVisibility(View.VISIBLE);

            if (seriesName != null && !seriesName.isEmpty()) {
                if (tvVodTitle != null) tvVodTitle.setText(seriesName);

                // The subtitle is the season prefix plus a two-digit episode number. Episode 5
                // gives "E05", 123 gives "E123", and 0 or less shows as "E01".
                String seasonWord = parseSeasonCode(seasonName);
                String epStr = String.format(Locale.getDefault(), "E%02d",
                        episodeNum > 0 ? episodeNum : 1);
                String subtitle = seasonWord + epStr;
                if (episodeTitle != null && !episodeTitle.isEmpty()) subtitle += " — " + episodeTitle;
                
                if (tvVodSubtitle != null) {
                    tvVodSubtitle.setText(subtitle);
                    tvVodSubtitle.setVisibility(View.VISIBLE);
                }
                if (tvVodQualityBadge != null) tvVodQualityBadge.setText("SERIE");

                // The next-episode button needs both the flag and a URL to play.
                if (btnVodNextEpisode != null) {
                    btnVodNextEpisode.setVisibility(
                        (hasNextEpisode && nextStreamUrl != null) ? View.VISIBLE : View.GONE);
                }
            } else {
                String title;
                if (movieTitle != null && !movieTitle.isEmpty()) {
                    title = movieTitle;
                } else {
                    title = (channelName != null) ? channelName : "Film";
                }

                // The year is appended only when the title doesn't already contain it. For
                // example, "Film" with 2020 gives "Film (2020)", while "Film 2020" stays as it is.
                if (movieYear != null && !movieYear.isEmpty()) {
                    if (!title.contains(movieYear)) {
                        title += " (" + movieYear + ")";
                    }
                }

                if (tvVodTitle != null) tvVodTitle.setText(title);
                if (tvVodSubtitle != null) tvVodSubtitle.setVisibility(View.GONE);
                if (tvVodQualityBadge != null) tvVodQualityBadge.setText("FILM");
                if (btnVodNextEpisode != null) btnVodNextEpisode.setVisibility(View.GONE);
            }

            if (layoutVodTimeline != null) layoutVodTimeline.setVisibility(View.VISIBLE);



            if (osdLiveEpgProgress != null) osdLiveEpgProgress.setVisibility(View.GONE);

            // The timeline starts at zero for every new VoD item, so the previous item's position
            // never shows.
            if (vodSeekBar != null) vodSeekBar.setProgress(0);
            if (tvVodPosition != null) tvVodPosition.setText("00:00");
            if (tvVodDuration != null) tvVodDuration.setText("00:00");
        }

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        osdTime.setText(sdf.format(new Date()));

        showShortOsd();

        // The 350 ms debounce fetches EPG only for the channel the user stops on. Catch-up skips
        // it, and VoD loads subtitles at once instead.
        if (!isVod && streamId > 0 && !isCatchupMode) {
            epgDebounceHandler.removeCallbacks(epgDebounceRunnable);
            final int sId = streamId;
            epgDebounceRunnable = new Runnable() {
                @Override public void run() {
                    fetchEpg(sId);
                }
            };
            epgDebounceHandler.postDelayed(epgDebounceRunnable, 350);
        } else if (isVod && streamId > 0) {
            fetchVodSubtitles(streamId, formattedUrl);
        }
    }


}
