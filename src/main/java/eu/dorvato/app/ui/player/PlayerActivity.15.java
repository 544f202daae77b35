package eu.dorvato.app.ui.player;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.R;
import eu.dorvato.app.data.api.PlayerDataSourceHelper;
import eu.dorvato.app.data.cache.ChannelResolutionCache;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.util.StreamDiagnosticHelper;
import eu.dorvato.app.data.util.ZapSpeedTracker;
import eu.dorvato.app.ui.base.BaseActivity;

public class PlayerActivity extends BaseActivity {

    private PlayerView playerView;

    private ExoPlayer player;



    // OSD Elements
    private ProgressBar playerLoading;
    private ImageView btnPlayerPlayPause;
    private ImageView btnPlayerLive;
    private ImageView btnVodPlayPause;
    private TextView osdQualityBadge;
    private TextView osdTimeshiftBadge;
    private String nextStreamUrl;

    private static final int[] RESIZE_MODES = {
        AspectRatioFrameLayout.RESIZE_MODE_FIT,
        AspectRatioFrameLayout.RESIZE_MODE_FILL,
        AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
        AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
    };


    private final AudioDelayProcessor audioDelayProcessor = new AudioDelayProcessor();
    private final AudioBoostProcessor audioBoostProcessor = new AudioBoostProcessor();
    private long audioOffsetMs = 0;

    private boolean isRadioMode = false;
    private boolean hasNextEpisode = false;
    private boolean hasCancelledAutoNextEpisode = false;
    private boolean isExiting = false;
    private Channel currentPlayingChannel = null;

    private boolean isVod = false;
    private boolean isMuted = false;

    private boolean isTimeshiftActive = false;
    private boolean isTimeshiftPaused = false;
    private boolean isCatchupMode = false;

    private String currentStreamUrl = null;
    private String currentChannelName = null;
    private int currentChannelNum = 1;
    private boolean hasSentTraktStart = false;
    private boolean hasRenderedFirstVideoFrame = false;
    private final Handler videoWatchdogHandler = new Handler(Looper.getMainLooper());
    private boolean bypassForcedMimeType = false;
    
    private final Handler streamWatchdogHandler = new Handler(Looper.getMainLooper());
    private long lastPlaybackReadyTimestamp = 0;
    private int recentJitterRebufferCount = 0;

    private int currentStreamId = 0;

    private int retryCount = 0;
    private final Handler retryHandler = new Handler(Looper.getMainLooper());

    private int currentResizeIndex = 0;

    private void initExoPlayer() {
        SharedPreferences prefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
        
        // Hardware acceleration is forced back on each time the player is built, so a stored false
        // never takes effect here.
        if (!prefs.getBoolean("hw_accel", true)) {
            prefs.edit().putBoolean("hw_accel", true).apply();
        }

        int bufferMode = prefs.getInt("buffer_mode", 0);
        // These are the defaults for buffer_mode 0. VOD buffers more than live, and live starts
        // playing sooner.
        int minBuffer = isVod ? 12000 : 5000;
        int maxBuffer = isVod ? 30000 : 15000;
        int bufferForPlayback = isVod ? 1000 : 500;
        int bufferForPlaybackAfterRebuffer = isVod ? 2000 : 1200;

        // Only buffer_mode 0 keeps this padding, because modes 1 to 3 below overwrite all four
        // values. Example for live with a count of 2: padding is 600, so bufferForPlayback is
        // 500+600=1100 and the rebuffer value is 1200+900=2100. Any count of 5 or more hits the
        // 1500 cap.
        if (recentJitterRebufferCount >= 2) {
            // Dynamic adaptive scaling: add up to 300ms padding per jitter hit, capped at 1500ms
            int padding = Math.min(1500, recentJitterRebufferCount * 300);
            bufferForPlayback += padding;
            bufferForPlaybackAfterRebuffer += (padding + 300);
            Log.i("DorvaTo_Stream", "Adaptive jitter buffer applied: bufferForPlayback=" + bufferForPlayback + "ms, rebuffer=" + bufferForPlaybackAfterRebuffer + "ms");
        }

        if (bufferMode == 1) {
            minBuffer = isVod ? 16000 : 8000;
            maxBuffer = isVod ? 35000 : 20000;
            bufferForPlayback = isVod ? 1200 : 800;
            bufferForPlaybackAfterRebuffer = isVod ? 2500 : 1600;
        } else if (bufferMode == 2) {
            minBuffer = 25000;
            maxBuffer = 50000;
            bufferForPlayback = 2000;
            bufferForPlaybackAfterRebuffer = 3500;
        } else if (bufferMode == 3) {
            minBuffer = 40000;
            maxBuffer = 60000;
            bufferForPlayback = 4000;
            bufferForPlaybackAfterRebuffer = 6000;
        }

        DataSource.Factory dataSourceFactory = PlayerDataSourceHelper.createDataSourceFactory(this);

        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
                .setConstantBitrateSeekingEnabled(true)
                .setTsExtractorFlags(
                        DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS |
                        DefaultTsPayloadReaderFactory.FLAG_IGNORE_SPLICE_INFO_STREAM |
                        DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                )
                .setTsExtractorTimestampSearchBytes(isCatchupMode ? 94000 : 18800);

        // Toepassen opgeslagen audio timing direct
        audioDelayProcessor.setDelayMs(Math.max(0L, audioOffsetMs));

        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory);

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this) {
            @Override
            protected AudioSink buildAudioSink(Context ctx, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
                // Both processors are final fields that are always created, so this branch is
                // always taken. Audio passes through the delay processor first and then the boost
                // processor, in array order.
                if (audioDelayProcessor != null || audioBoostProcessor != null) {
                    return new DefaultAudioSink.Builder(ctx)
                            .setEnableFloatOutput(enableFloatOutput)
                            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                            .setAudioProcessors(new AudioProcessor[]{audioDelayProcessor, audioBoostProcessor})
                            .build();
                }
                return super.buildAudioSink(ctx, enableFloatOutput, enableAudioTrackPlaybackParams);
            }
        }
        .setAllowedVideoJoiningTimeMs(2000)
        .setEnableDecoderFallback(true)
        .setEnableAudioTrackPlaybackParams(true)
        .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);

        int backBufferMs = getTimeshiftBufferDurationMs();

        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        minBuffer, 
                        maxBuffer, 
                        bufferForPlayback, 
                        bufferForPlaybackAfterRebuffer
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .setBackBuffer(isVod ? 10000 : backBufferMs, true)
                .build();

         AudioAttributes audioAttributes = new AudioAttributes.Builder()
                 .setUsage(C.USAGE_MEDIA)
                 .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                 .build();

         player = new ExoPlayer.Builder(this, renderersFactory)
                 .setMediaSourceFactory(mediaSourceFactory)
                 .setLoadControl(loadControl)
                 .setAudioAttributes(audioAttributes, true) // handleAudioFocus = TRUE
                 .setWakeMode(C.WAKE_MODE_NETWORK) // Houd CPU en netwerkverbinding wakker tijdens kijken
                 .build();

        // Apply global audio and subtitle preferences
        SharedPreferences sPrefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
        String globalAudio = sPrefs.getString("pref_audio_lang", "default");
        String globalSub = sPrefs.getString("pref_subtitle_lang", "off");
        TrackSelectionParameters.Builder paramsBuilder = player.getTrackSelectionParameters().buildUpon();
        // The value "default" leaves the audio language preference unchanged.
        if (!"default".equals(globalAudio)) {
            paramsBuilder.setPreferredAudioLanguage(globalAudio);
        }
        // The value "off" disables text tracks. Any other value enables them and is used as the
        // preferred language code.
        if ("off".equals(globalSub)) {
            paramsBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
        } else {
            paramsBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
            paramsBuilder.setPreferredTextLanguage(globalSub);
        }
        player.setTrackSelectionParameters(paramsBuilder.build());


        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_BUFFERING) {
                    long currentTime = SystemClock.elapsedRealtime();
                    // A rebuffer counts as jitter only if it starts within 25 s of the last READY.
                    // A timestamp of 0 means the stream has not been ready yet, so the first
                    // buffering of a stream is never counted.
                    if (lastPlaybackReadyTimestamp > 0 && currentTime - lastPlaybackReadyTimestamp < 25000) {
                        recentJitterRebufferCount++;
                        Log.d("DorvaTo_Stream", "Stream jitter detected! Rebuffer count: " + recentJitterRebufferCount);
                    }
                    
                    // Quiets down brief background buffering
                    long loadingDelay = isVod ? 800L : 1500L;
                    // A short buffering period that ends before this delay shows no spinner.
                    scheduleShowLoading(loadingDelay);

                    if (!isVod) {
                        // Schedule soft catch-up after 3.5 s and stall handling after 8.5 s of buffering
                        streamWatchdogHandler.removeCallbacks(softBufferCatchUpWatchdog);
                        streamWatchdogHandler.removeCallbacks(bufferingStallWatchdog);
                        streamWatchdogHandler.postDelayed(softBufferCatchUpWatchdog, 3500);
                        streamWatchdogHandler.postDelayed(bufferingStallWatchdog, 8500);
                    }

                } else if (playbackState == Player.STATE_READY) {
                    // Resetting here makes the backoff start again at 1 s after any successful
                    // recovery.
                    retryCount = 0;
                    lastPlaybackReadyTimestamp = SystemClock.elapsedRealtime();
                    if (!isMuted && player != null) {
                        player.setVolume(1f);
                    }

                    // All pending stream watchdogs are cancelled once playback is ready, so none
                    // of them can fire on a healthy stream.
                    streamWatchdogHandler.removeCallbacks(streamConnectWatchdog);
                    streamWatchdogHandler.removeCallbacks(softBufferCatchUpWatchdog);
                    streamWatchdogHandler.removeCallbacks(bufferingStallWatchdog);
                    hideLoadingImmediate();
                    
                    ZapSpeedTracker.onPlaybackReady();
                    hideNoSignal();
                    applyAutoFrameRate();
                    applyAudioBoost();
                    updatePipParams();
                    warmupAdjacentChannelConnection();
                    
                    // This flag limits the READY-driven start scrobble to once per flag reset.
                    // onIsPlayingChanged sends its own start events.
                    if (isVod && !hasSentTraktStart) {
                        hasSentTraktStart = true;
                        triggerTraktScrobble("start");
                    }
                } else if (playbackState == Player.STATE_ENDED) {
                    streamWatchdogHandler.removeCallbacks(streamConnectWatchdog);
                    streamWatchdogHandler.removeCallbacks(softBufferCatchUpWatchdog);
                    streamWatchdogHandler.removeCallbacks(bufferingStallWatchdog);
                    hideLoadingImmediate();
                    if (isVod) {
                        triggerTraktScrobble("stop");
                        if (hasNextEpisode && nextStreamUrl != null && !nextStreamUrl.isEmpty()) {
                            if (!hasCancelledAutoNextEpisode) {
                                hideNextEpisodeOverlay();
                                playNextEpisode();
                            } else {
                                showOsd();
                            }
                        } else {
                            showOsd();
                        }
                    }
                }
            }

            @Override
            public void onAudioSessionIdChanged(int audioSessionId) {
                applyAudioBoost();
            }


            @Override
            public void onRenderedFirstFrame() {
                hasRenderedFirstVideoFrame = true;
                if (!isMuted && player != null) {
                    player.setVolume(1f);
                }
                videoWatchdogHandler.removeCallbacks(videoStallWatchdog);
                streamWatchdogHandler.removeCallbacks(streamConnectWatchdog);
                hideLoadingImmediate();
                
                ZapSpeedTracker.onRenderedFirstFrame();

                hideNoSignal();
                updatePipParams();
                // In radio mode the surface and shutter are left alone, so the logo view stays
                // visible.
                if (playerView != null && !isRadioMode) {
                    View surface = playerView.getVideoSurfaceView();
                    if (surface != null) surface.setVisibility(View.VISIBLE);
                    View shutter = playerView.findViewById(R.id.exo_shutter);
                    if (shutter != null) shutter.setVisibility(View.GONE);
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (btnPlayerPlayPause != null) {
                    btnPlayerPlayPause.setImageResource(isPlaying ? eu.dorvato.app.R.drawable.ic_pause : eu.dorvato.app.R.drawable.ic_play_arrow);
                    attachTooltip(btnPlayerPlayPause, isPlaying ? "Pauzeren" : "Hervatten");
                }
                if (btnVodPlayPause != null) {
                    btnVodPlayPause.setImageResource(isPlaying ? eu.dorvato.app.R.drawable.ic_pause : eu.dorvato.app.R.drawable.ic_play_arrow);
                    attachTooltip(btnVodPlayPause, isPlaying ? "Pauzeren" : "Afspelen");
                }
                
                if (isVod) {
                    if (isPlaying) {
                        triggerTraktScrobble("start");
                    } else {
                        // No pause scrobble is sent while the activity is exiting.
                        if (!isExiting) {
                            triggerTraktScrobble("pause");
                        }
                    }
                }
            }

            @Override
            public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
                int width = videoSize.width;
                int height = videoSize.height;
                
                // Zero sizes, as for audio-only or unknown video, skip radio and badge handling.
                // Frame-rate matching still runs below.
                if (width > 0 && height > 0) {
                    if (isRadioMode) {
                        updateRadioMode(false, currentChannelName, null, null);
                        if (playerView != null) {
                            View videoSurface = playerView.getVideoSurfaceView();
                            if (videoSurface != null) videoSurface.setVisibility(View.VISIBLE);
                        }
                    }
                    String resStr = ChannelResolutionCache.formatResolution(width, height);
                    // The resolution is cached only for a positive stream id and a non-empty
                    // formatted string.
                    if (currentStreamId > 0 && !resStr.isEmpty()) {
                        ChannelResolutionCache.setResolution(currentStreamId, resStr);
                    }
                    if (osdQualityBadge != null && !resStr.isEmpty()) {
                        osdQualityBadge.setText(resStr);
                    }

                }
                applyAutoFrameRate();
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                if (!isVod && tracks != null) {
                    boolean hasAudio = tracks.isTypeSelected(C.TRACK_TYPE_AUDIO);
                    // Video counts as present even when the video track is not selected, so a
                    // stream that only has unselected video is not switched to radio mode.
                    boolean hasVideo = tracks.isTypeSelected(C.TRACK_TYPE_VIDEO) || tracks.containsType(C.TRACK_TYPE_VIDEO);
                    
                    String cat = (currentPlayingChannel != null) ? currentPlayingChannel.getCategoryId() : null;
                    boolean isRadio = isRadioChannel(currentPlayingChannel, currentChannelName, cat);

                    // Radio mode is entered for audio-only live streams. It is left only when
                    // video appears and the channel is not itself classed as radio.
                    if (hasAudio && !hasVideo && !isRadioMode) {
                        // Show the logo (if available)
                        String fallbackLogo = (currentPlayingChannel != null) ? currentPlayingChannel.getLogoUrl() : null;
                        // Without EPG data, a fixed caption is shown in place of the current
                        // program.
                        String currentProgram = (currentPlayingChannel != null && currentPlayingChannel.hasEpg()) ? currentPlayingChannel.getCurrentProgram() : "Live Audio Uitzending";
                        updateRadioMode(true, currentChannelName, fallbackLogo, currentProgram);
                    } else if (hasVideo && isRadioMode && !isRadio) {
                        updateRadioMode(false, currentChannelName, null, null);
                    }
                }
                updateFormatBadge(tracks);
                updateTrackAvailability(tracks);
                applyAutoFrameRate();
                applySavedChannelAudioSubPrefs();
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                // Every watchdog is cancelled first, so none of them fires while this handler
                // decides how to recover.
                videoWatchdogHandler.removeCallbacks(videoStallWatchdog);
                streamWatchdogHandler.removeCallbacks(streamConnectWatchdog);
                streamWatchdogHandler.removeCallbacks(softBufferCatchUpWatchdog);
                streamWatchdogHandler.removeCallbacks(bufferingStallWatchdog);
                hideLoadingImmediate();
                
                StreamDiagnosticHelper.DiagnosticResult diagnosis = StreamDiagnosticHelper.analyze(error, currentStreamUrl, currentChannelName);
                
                // A failing timeshift stream falls back to the channel's live URL before any
                // diagnosis-based handling runs, and this does not count as a retry. Catch-up
                // streams skip this path.
                if (!isCatchupMode && isTimeshiftActive && currentPlayingChannel != null) {
                    isTimeshiftActive = false;
                    isTimeshiftPaused = false;
                    if (btnPlayerLive != null) btnPlayerLive.setVisibility(View.GONE);
                    if (osdTimeshiftBadge != null) osdTimeshiftBadge.setVisibility(View.GONE);
                    if (btnPlayerPlayPause != null) {
                        btnPlayerPlayPause.setImageResource(eu.dorvato.app.R.drawable.ic_pause);
                        attachTooltip(btnPlayerPlayPause, "Pauzeren");
                    }
                    Toast.makeText(PlayerActivity.this, "Timeshift stream verbroken. Schakelen naar live...", Toast.LENGTH_SHORT).show();
                    
                    playStream(currentPlayingChannel.getStreamUrl(), currentPlayingChannel.getName(), 
                               currentPlayingChannel.getNumber(), currentPlayingChannel.getId());
                    return;
                }

                // This retry happens at most once while bypassForcedMimeType stays set, because
                // the flag is set but not cleared here. It also does not use up retryCount.
                if (diagnosis.category == StreamDiagnosticHelper.ErrorCategory.FORMAAT && !bypassForcedMimeType) {
                    bypassForcedMimeType = true;
                    Log.w("DorvaTo_Stream", "Parser failure on stream, retrying with container auto-detection...");
                    playStream(currentStreamUrl, currentChannelName, currentChannelNum, currentStreamId);
                    return;
                }

                // Codec errors are only logged and then fall through to the normal retry path.
                if (diagnosis.category == StreamDiagnosticHelper.ErrorCategory.CODEC) {
                    Log.w("DorvaTo_Stream", "Decoder error detected for stream, ExoPlayer fallback active.");
                }

                // A stream that has fallen behind the live window is moved to the live edge and
                // prepared again. This does not count as a retry and shows no no-signal screen.
                if (error != null && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    if (player != null && !isFinishing()) {
                        player.seekToDefaultPosition();
                        player.prepare();
                        player.setPlayWhenReady(true);
                    }
                    return;
                }

                // Authorization failures are not retried.
                if (diagnosis.category == StreamDiagnosticHelper.ErrorCategory.HTTP_AUTH) {
                    showNoSignal(diagnosis.title, diagnosis.userMessage);
                    return;
                }

                // A missing stream is not retried.
                if (diagnosis.category == StreamDiagnosticHelper.ErrorCategory.HTTP_404) {
                    showNoSignal(diagnosis.title, diagnosis.userMessage);
                    return;
                }

                int maxRetries = getMaxRetries();
                // A maxRetries of 0 or less disables automatic reconnects, so the diagnosis is
                // shown at once.
                if (maxRetries > 0 && retryCount < maxRetries) {
                    retryCount++;
                    showNoSignal("HERVERBINDEN (" + retryCount + "/" + maxRetries + ")", diagnosis.userMessage);
                    // The delay is 1000 ms for the first retry, 2200 ms for the second, and 3800
                    // ms for every later one.
                    long backoffDelay = retryCount == 1 ? 1000 : (retryCount == 2 ? 2200 : 3800);
                    retryHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // State is checked again when the delayed retry runs, because the
                            // activity may be finishing or the URL may have changed during the
                            // wait.
                            if (player != null && !isFinishing() && currentStreamUrl != null && !currentStreamUrl.isEmpty()) {
                                playStream(currentStreamUrl, currentChannelName, currentChannelNum, currentStreamId);
                            }
                        }
                    }, backoffDelay);
                } else {
                    showNoSignal(diagnosis.title, diagnosis.userMessage);
                }
            }
        });
         
         // The last frame stays on screen across player resets, and the shutter behind it is
         // opaque black.
         playerView.setKeepContentOnPlayerReset(true);
         playerView.setShutterBackgroundColor(0xFF000000);
         playerView.setPlayer(player);
         // currentResizeIndex must stay in 0 to 3, the range of RESIZE_MODES.
         playerView.setResizeMode(RESIZE_MODES[currentResizeIndex]);
        applySubtitleStyling();

        View surfaceView = playerView.getVideoSurfaceView();
        // Only a SurfaceView gets these callbacks. Any other surface type is left to PlayerView.
        if (surfaceView instanceof SurfaceView) {
            ((SurfaceView) surfaceView).getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(@NonNull SurfaceHolder holder) {
                    try {
                        // The holder is attached only while the activity is alive. Any exception
                        // is swallowed so the surface callback never throws.
                        if (player != null && !isFinishing() && !isDestroyed()) {
                            player.setVideoSurfaceHolder(holder);
                            if (playerLoading != null) {
                                playerLoading.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception ignored) {}
                }
                @Override
                public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {}
                @Override
                public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                    try {
                        if (player != null) {
                            // The holder is detached before the surface goes away, so the player
                            // does not keep rendering into a destroyed surface.
                            player.setVideoSurfaceHolder(null);
                        }
                    } catch (Exception ignored) {}
                }
            });
        }

    }
}
