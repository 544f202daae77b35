package eu.dorvato.app.ui.player;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import eu.dorvato.app.data.api.ImageLoader;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.main.ChannelAdapter;
import eu.dorvato.app.ui.util.DeviceUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PlayerActivity extends BaseActivity {

    private ImageView btnPlayerAspect;
    private ImageView btnPlayerAudio;
    private ImageView btnPlayerBack;
    private ImageView btnPlayerChannels;
    private ImageView btnPlayerFav;
    private ImageView btnPlayerGuide;
    private ImageView btnPlayerLive;
    private ImageView btnPlayerMore;
    private ImageView btnPlayerNext;
    private ImageView btnPlayerPlayPause;
    private ImageView btnPlayerPrevious;
    private ImageView btnPlayerRecord;
    private ImageView btnPlayerSleep;
    private ImageView btnPlayerSubtitles;
    private View btnSideZapNext;
    private View btnSideZapPrev;
    private ImageView btnVodForward10;
    private View btnVodNextEpisode;
    private ImageView btnVodPlayPause;
    private ImageView btnVodRestart;
    private ImageView btnVodRewind10;
    private LinearLayout drawerQuickChannels;
    private View layoutRadioDisc;
    private View layoutTopTouchControls;
    private View layoutVodTransport;
    private View osdActionsLayout;
    private TextView osdButtonTooltip;
    private ImageView osdChannelLogo;
    private TextView osdChannelName;
    private TextView osdChannelNum;
    private View osdContainer;
    private LinearLayout osdExtendedLayout;
    private ProgressBar osdLiveEpgProgress;
    private TextView osdProgramDesc;
    private TextView osdProgramDuration;
    private TextView osdProgramTitle;
    private ProgressBar osdProgress;
    private TextView osdTime;
    private View osdTopBar;
    private TextView osdVodScrubBadge;
    private TextView osdVodTime;
    private ExoPlayer player;
    private PlayerView playerView;
    private ChannelAdapter quickChannelAdapter;
    private ObjectAnimator radioDiscAnimator;
    private RecyclerView rvQuickChannels;
    private TextView tvDrawerChannelCount;
    private TextView tvOsdDateTime;
    private SeekBar vodSeekBar;

    private boolean isFullOsdVisible = false;
    private boolean isVod = false;
    private int osdTimeoutMs = 5000;
    private final Handler osdHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks can cancel any pending hide before a new one is
     * posted and only one hide is queued at a time.
     */
    private final Runnable hideOsdRunnable = new Runnable() {
        @Override
        public void run() { hideOsd(); }
    };

    private List<Channel> channelList = new ArrayList<>();
    private int currentChannelIndex = -1;
    private int currentStreamId = 0;
    private Toast zapBoundaryToast = null;


    private void startRadioDiscAnimation() {
        if (layoutRadioDisc == null) return;
        // Calling start() on a running animator would restart it from 0 degrees and make the disc
        // jump, so a running spin is left alone.
        if (radioDiscAnimator != null && radioDiscAnimator.isRunning()) return;
        // Built once and reused, so every later start continues with the same settings.
        if (radioDiscAnimator == null) {
            // One full turn takes 12000 ms with a linear interpolator, a steady 30 degrees per
            // second, repeated until cancelled.
            radioDiscAnimator = ObjectAnimator.ofFloat(layoutRadioDisc, "rotation", 0f, 360f);
            radioDiscAnimator.setDuration(12000L);
            radioDiscAnimator.setInterpolator(new LinearInterpolator());
            radioDiscAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        }
        radioDiscAnimator.start();
    }

    private void stopRadioDiscAnimation() {
        if (radioDiscAnimator != null) {
            // cancel() leaves the disc at whatever angle it reached, so rotation is reset to 0 to
            // show it upright. If the animator was never created, the rotation is not touched.
            radioDiscAnimator.cancel();
            if (layoutRadioDisc != null) layoutRadioDisc.setRotation(0f);
        }
    }

    /**
     * Short banner used after a zap. Action row, VOD transport and extended info are hidden, and
     * it auto-hides after a fixed 3500 ms instead of osdTimeoutMs.
     */
    private void showShortOsd() {
        if (osdContainer == null) return;
        isFullOsdVisible = false;
        if (osdActionsLayout != null) osdActionsLayout.setVisibility(View.GONE);
        if (player != null) updateTrackAvailability(player.getCurrentTracks());
        if (layoutVodTransport != null) layoutVodTransport.setVisibility(View.GONE);
        if (osdExtendedLayout != null) osdExtendedLayout.setVisibility(View.GONE);
        osdContainer.setVisibility(View.VISIBLE);
        if (osdTopBar != null) {
            osdTopBar.setVisibility(View.VISIBLE);
            // Some locales write day names in lower case, so the first character is upper-cased.
            // For example, a lower-case "maandag 3 mrt, 14:05" becomes "Maandag 3 mrt, 14:05". The
            // isEmpty check keeps charAt(0) from throwing.
            String dateStr = new SimpleDateFormat("EEEE d MMM, HH:mm", Locale.getDefault()).format(new Date());
            if (!dateStr.isEmpty()) {
                dateStr = Character.toUpperCase(dateStr.charAt(0)) + dateStr.substring(1);
            }
            if (tvOsdDateTime != null) tvOsdDateTime.setText(dateStr);
        }

        boolean isTv = DeviceUtils.isTv(this);
        if (btnPlayerBack != null) {
            btnPlayerBack.setVisibility(isTv ? View.GONE : View.VISIBLE);
            // bringToFront keeps the back button above the other overlays so touches reach it.
            if (!isTv) btnPlayerBack.bringToFront();
        }

        if (layoutTopTouchControls != null) {
            layoutTopTouchControls.setVisibility(View.GONE);
        }

        if (btnSideZapPrev != null) btnSideZapPrev.setVisibility(View.GONE);
        if (btnSideZapNext != null) btnSideZapNext.setVisibility(View.GONE);

        if (btnSideZapPrev != null) {
            // Side zap buttons appear only on touch devices during live playback. They are never
            // shown on TV or for VOD.
            btnSideZapPrev.setVisibility(!isTv && !isVod ? View.VISIBLE : View.GONE);
            if (!isTv && !isVod) btnSideZapPrev.bringToFront();
        }

        if (btnSideZapNext != null) {
            btnSideZapNext.setVisibility(isTv || isVod ? View.GONE : View.VISIBLE);
            if (!isTv && !isVod) btnSideZapNext.bringToFront();
        }

        String timeStr = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        if (osdTime != null) osdTime.setText(timeStr);
        if (osdVodTime != null) osdVodTime.setText(timeStr);

        updateRecordingUi();

        // Removing first means each show restarts the countdown instead of letting an older hide
        // cut the new OSD short.
        osdHandler.removeCallbacks(hideOsdRunnable);
        osdHandler.postDelayed(hideOsdRunnable, 3500);
    }

    /**
     * Full OSD with the action row. The extended programme info appears only for live streams, and
     * it auto-hides after osdTimeoutMs (5000 ms by default).
     */
    private void showFullOsd() {
        if (osdContainer == null) return;
        isFullOsdVisible = true;
        updateRecordingUi();
        if (osdActionsLayout != null) osdActionsLayout.setVisibility(View.VISIBLE);
        if (player != null) updateTrackAvailability(player.getCurrentTracks());
        if (layoutVodTransport != null) layoutVodTransport.setVisibility(View.GONE);
        if (osdExtendedLayout != null) osdExtendedLayout.setVisibility(isVod ? View.GONE : View.VISIBLE);
        osdContainer.setVisibility(View.VISIBLE);
        if (osdTopBar != null) {
            osdTopBar.setVisibility(View.VISIBLE);
            String dateStr = new SimpleDateFormat("EEEE d MMM, HH:mm", Locale.getDefault()).format(new Date());
            if (!dateStr.isEmpty()) {
                dateStr = Character.toUpperCase(dateStr.charAt(0)) + dateStr.substring(1);
            }
            if (tvOsdDateTime != null) tvOsdDateTime.setText(dateStr);
        }

        boolean isTv = DeviceUtils.isTv(this);
        if (btnPlayerBack != null) {
            btnPlayerBack.setVisibility(isTv ? View.GONE : View.VISIBLE);
            if (!isTv) btnPlayerBack.bringToFront();
        }

        if (layoutTopTouchControls != null) {
            layoutTopTouchControls.setVisibility(View.GONE);
        }

        if (btnSideZapPrev != null) btnSideZapPrev.setVisibility(View.GONE);
        if (btnSideZapNext != null) btnSideZapNext.setVisibility(View.GONE);

        if (btnSideZapPrev != null) {
            btnSideZapPrev.setVisibility(!isTv && !isVod ? View.VISIBLE : View.GONE);
            if (!isTv && !isVod) btnSideZapPrev.bringToFront();
        }

        if (btnSideZapNext != null) {
            btnSideZapNext.setVisibility(isTv || isVod ? View.GONE : View.VISIBLE);
            if (!isTv && !isVod) btnSideZapNext.bringToFront();
        }

        String timeStr = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        if (osdTime != null) osdTime.setText(timeStr);
        if (osdVodTime != null) osdVodTime.setText(timeStr);

        osdHandler.removeCallbacks(hideOsdRunnable);
        osdHandler.postDelayed(hideOsdRunnable, osdTimeoutMs);
    }

    private void hideOsd() {
        if (osdContainer != null) osdContainer.setVisibility(View.GONE);
        if (osdTopBar != null) osdTopBar.setVisibility(View.GONE);
        // Unlike the other views, the extended layout is set back to VISIBLE. Both show methods
        // set it again explicitly.
        if (osdExtendedLayout != null) osdExtendedLayout.setVisibility(View.VISIBLE);
        if (osdButtonTooltip != null) osdButtonTooltip.setVisibility(View.GONE);
        if (osdVodScrubBadge != null) osdVodScrubBadge.setVisibility(View.GONE);
        if (btnPlayerBack != null) btnPlayerBack.setVisibility(View.GONE);
        if (layoutTopTouchControls != null) layoutTopTouchControls.setVisibility(View.GONE);
        if (btnSideZapPrev != null) btnSideZapPrev.setVisibility(View.GONE);
        if (btnSideZapNext != null) btnSideZapNext.setVisibility(View.GONE);
        isFullOsdVisible = false;
        osdHandler.removeCallbacks(hideOsdRunnable);
        // The focused control has just been hidden, so focus goes back to the player view to keep
        // D-pad keys reaching the player.
        if (isActionFocused() && playerView != null) playerView.requestFocus();
    }

    /**
     * Always opens the full variant. The short one is used only by the zap banner.
     */
    private void showOsd() {
        showFullOsd();
    }

    private void focusDefaultAction() {
        if (osdContainer == null) return;
        // Posted so the focus request runs after the visibility changes just made are applied. The
        // activity check stops it from acting on a closing screen.
        osdContainer.post(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) return;
                // Preferred target: VOD tries play/pause, then rewind. Live tries channels, then
                // play/pause. Only visible buttons are tried, since hidden views cannot take
                // focus.
                if (isVod) {
                    if (btnPlayerPlayPause != null && btnPlayerPlayPause.getVisibility() == View.VISIBLE) {
                        btnPlayerPlayPause.requestFocus();
                    } else if (btnVodRewind10 != null && btnVodRewind10.getVisibility() == View.VISIBLE) {
                        btnVodRewind10.requestFocus();
                    }
                } else {
                    if (btnPlayerChannels != null && btnPlayerChannels.getVisibility() == View.VISIBLE) {
                        btnPlayerChannels.requestFocus();
                    } else if (btnPlayerPlayPause != null && btnPlayerPlayPause.getVisibility() == View.VISIBLE) {
                        btnPlayerPlayPause.requestFocus();
                    }
                }
            }
        });
    }

    private void toggleQuickDrawer() {
        if (drawerQuickChannels == null) return;
        // Closing the drawer hands focus back to the player. Opening it first hides the OSD so the
        // two overlays never show together.
        if (drawerQuickChannels.getVisibility() == View.VISIBLE) {
            drawerQuickChannels.setVisibility(View.GONE);
            if (playerView != null) playerView.requestFocus();
        } else {
            if (osdContainer != null) osdContainer.setVisibility(View.GONE);
            if (osdTopBar != null) osdTopBar.setVisibility(View.GONE);
            drawerQuickChannels.setVisibility(View.VISIBLE);
            
            if (quickChannelAdapter != null) {
                quickChannelAdapter.setPlayingChannelId(currentStreamId);
            }

            if (tvDrawerChannelCount != null && !channelList.isEmpty()) {
                // An index of -1 or out of range falls back to the first channel. The label is
                // 1-based, so index 4 of 20 channels shows "5 / 20". It is skipped for an empty
                // list.
                int activeIdx = (currentChannelIndex >= 0 && currentChannelIndex < channelList.size()) ? currentChannelIndex : 0;
                tvDrawerChannelCount.setText((activeIdx + 1) + " / " + channelList.size());
            }
            
            if (rvQuickChannels != null) {
                rvQuickChannels.requestFocus();
                int targetIdx = (currentChannelIndex >= 0 && currentChannelIndex < channelList.size()) ? currentChannelIndex : 0;
                // Scroll to the current channel
                rvQuickChannels.scrollToPosition(targetIdx);
                // Force focus after layout is built if possible
                final int pos = targetIdx;
                // The row view for pos may not exist until the scroll has been laid out, so the
                // lookup is posted. If it is still null, focus stays on the RecyclerView itself.
                rvQuickChannels.post(new Runnable() {
                    @Override
                    public void run() {
                        RecyclerView.ViewHolder holder = rvQuickChannels.findViewHolderForAdapterPosition(pos);
                        if (holder != null && holder.itemView != null) {
                            holder.itemView.requestFocus();
                        }
                    }
                });
            }
        }
    }

    /**
     * True when any OSD control holds focus. hideOsd uses this to decide whether focus must be
     * moved back to the player.
     */
    private boolean isActionFocused() {
        return (osdActionsLayout != null && osdActionsLayout.hasFocus())
                || (btnPlayerChannels != null && btnPlayerChannels.hasFocus())
                || (btnPlayerGuide != null && btnPlayerGuide.hasFocus())
                || (btnPlayerAudio != null && btnPlayerAudio.hasFocus())
                || (btnPlayerSubtitles != null && btnPlayerSubtitles.hasFocus())
                || (btnPlayerRecord != null && btnPlayerRecord.hasFocus())
                || (btnPlayerAspect != null && btnPlayerAspect.hasFocus())
                || (btnPlayerFav != null && btnPlayerFav.hasFocus())
                || (btnPlayerSleep != null && btnPlayerSleep.hasFocus())
                || (btnPlayerMore != null && btnPlayerMore.hasFocus())
                || (btnPlayerPrevious != null && btnPlayerPrevious.hasFocus())
                || (btnPlayerNext != null && btnPlayerNext.hasFocus())
                || (btnPlayerPlayPause != null && btnPlayerPlayPause.hasFocus())
                || (btnPlayerLive != null && btnPlayerLive.hasFocus())
                || (vodSeekBar != null && vodSeekBar.hasFocus())
                || (btnVodRewind10 != null && btnVodRewind10.hasFocus())
                || (btnVodPlayPause != null && btnVodPlayPause.hasFocus())
                || (btnVodForward10 != null && btnVodForward10.hasFocus())
                || (btnVodRestart != null && btnVodRestart.hasFocus())
                || (btnVodNextEpisode != null && btnVodNextEpisode.hasFocus())
                || (btnPlayerBack != null && btnPlayerBack.hasFocus());
    }

    private void showZapBoundaryFeedback(int messageResId) {
        // Cancelling the previous toast makes repeated presses at the first or last channel
        // replace the message instead of queueing several.
        if (zapBoundaryToast != null) {
            zapBoundaryToast.cancel();
        }
        zapBoundaryToast = Toast.makeText(this, messageResId, Toast.LENGTH_SHORT);
        zapBoundaryToast.show();
    }

    /**
     * Fills the banner for the new channel, then shows the short OSD. Without EPG data, fixed
     * fallback texts are used and the current time stands in for the programme time.
     */
    private void updateZapOsdBanner(Channel switchedChannel) {
        if (switchedChannel == null) return;
        if (osdChannelNum != null) osdChannelNum.setText(String.valueOf(switchedChannel.getNumber()));
        if (osdChannelName != null) osdChannelName.setText(switchedChannel.getName() != null ? switchedChannel.getName() : "DorvaTo");
        if (osdProgramTitle != null) osdProgramTitle.setText(switchedChannel.hasEpg() ? switchedChannel.getCurrentProgram() : "Live uitzending");
        if (osdProgramDuration != null) {
            if (switchedChannel.hasEpg() && switchedChannel.getProgramTime() != null && !switchedChannel.getProgramTime().isEmpty()) {
                osdProgramDuration.setText(switchedChannel.getProgramTime());
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                osdProgramDuration.setText(sdf.format(new Date()));
            }
        }
        if (osdProgramDesc != null) {
            osdProgramDesc.setText(switchedChannel.hasEpg() && switchedChannel.getProgramDesc() != null ? switchedChannel.getProgramDesc() : "");
        }
        if (osdProgress != null) {
            osdProgress.setProgress(switchedChannel.hasEpg() ? switchedChannel.getProgress() : 0);
            // INVISIBLE keeps the space of this bar, while the live EPG bar below uses GONE and
            // collapses.
            osdProgress.setVisibility(switchedChannel.hasEpg() ? View.VISIBLE : View.INVISIBLE);
        }
        if (osdLiveEpgProgress != null) {
            osdLiveEpgProgress.setProgress(switchedChannel.hasEpg() ? switchedChannel.getProgress() : 0);
            osdLiveEpgProgress.setVisibility(switchedChannel.hasEpg() ? View.VISIBLE : View.GONE);
        }
        if (osdChannelLogo != null) {
            ImageLoader.getInstance(this).loadChannelLogo(
                    switchedChannel.getLogoUrl(), osdChannelLogo, switchedChannel.getName(), 120, 80);
        }
        showShortOsd();
    }
}
