package eu.dorvato.app.ui.player;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.Tracks;
import eu.dorvato.app.data.cache.ChannelResolutionCache;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.util.ThemeHelper;

public class PlayerActivity extends BaseActivity {


    private TextView osdAudioBadge;
    private TextView osdCcBadge;
    private TextView osdQualityBadge;
    private ImageView btnPlayerAudio;
    private ImageView btnPlayerSubtitles;
    private int currentStreamId = 0;

    /**
     * Zet de kwaliteitsbadge op basis van de geselecteerde video- en audiotrack
     * en schrijft de gedecodeerde resolutie naar de cache.
     */
    private void updateFormatBadge(Tracks tracks) {
        if (osdQualityBadge == null || tracks == null) return;

        int height = 0;
        int width = 0;
        int audioCh = 0;

        // Later selected groups overwrite earlier ones, so the last selected video or audio group
        // wins; with none, the values stay 0.
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_VIDEO && group.isSelected()) {
                for (int i = 0; i < group.length; i++) {
                    if (group.isTrackSelected(i)) {
                        androidx.media3.common.Format f = group.getTrackFormat(i);
                        width = f.width;
                        height = f.height;
                        break; // Pak de eerste actieve video-track
                    }
                }
            } else if (group.getType() == C.TRACK_TYPE_AUDIO && group.isSelected()) {
                for (int i = 0; i < group.length; i++) {
                    if (group.isTrackSelected(i)) {
                        audioCh = group.getTrackFormat(i).channelCount;
                        break;
                    }
                }
            }
        }

        String qualityLabel = ChannelResolutionCache.formatOsdBadge(width, height, audioCh);
        // An empty label keeps the previous badge text and also skips the cache write below.
        if (qualityLabel.isEmpty()) return;

        osdQualityBadge.setText(qualityLabel);

        // Cache ook de resolutie voor deze stream.
        String formatId = ChannelResolutionCache.formatResolution(width, height);
        // 0 is the unset default, so nothing is cached until a positive stream id is set.
        if (currentStreamId > 0 && !formatId.isEmpty()) {
            ChannelResolutionCache.setResolution(currentStreamId, formatId);
        }
    }

    /**
     * Null tracks count as no tracks at all.
     */
    private void updateTrackAvailability(Tracks tracks) {
        // No view updates once the activity is finishing or destroyed.
        if (isFinishing() || isDestroyed()) return;
        int audioCount = 0;
        int subtitleCount = 0;
        boolean subtitleActive = false;

        if (tracks != null) {
            for (Tracks.Group group : tracks.getGroups()) {
                if (group.getType() == C.TRACK_TYPE_AUDIO) {
                    audioCount += group.length;
                } else if (group.getType() == C.TRACK_TYPE_TEXT) {
                    subtitleCount += group.length;
                    if (group.isSelected()) subtitleActive = true;
                }
            }
        }

        // Counts every audio track, selected or not; the badge shows only when there is more than
        // one to pick from.
        boolean hasAudio = audioCount > 1;

        int accent = ThemeHelper.getAccentColor(this);

        if (osdCcBadge != null) {
            if (subtitleActive) {
                // Actieve ondertiteling: altijd direct zichtbaar met accentkleur
                osdCcBadge.setVisibility(View.VISIBLE);
                osdCcBadge.setText("CC AAN");
                osdCcBadge.setTextColor(accent);
            } else if (subtitleCount > 0) {
                osdCcBadge.setVisibility(View.VISIBLE);
                osdCcBadge.setText("CC");
                osdCcBadge.setTextColor(0xFFFFFFFF);
            } else {
                osdCcBadge.setVisibility(View.GONE);
            }
        }
        if (osdAudioBadge != null) {
            osdAudioBadge.setVisibility(hasAudio ? View.VISIBLE : View.GONE);
        }

        // Both buttons stay visible and enabled whatever the counts; only the subtitle button dims
        // when no text tracks exist.
        if (btnPlayerAudio != null) {
            btnPlayerAudio.setVisibility(View.VISIBLE);
            btnPlayerAudio.setEnabled(true);
            btnPlayerAudio.setFocusable(true);
            btnPlayerAudio.setAlpha(1.0f);
            // A count of 0 is shown as 1: 0 or 1 gives "Audio (1 track)", 3 gives "Audio (3
            // tracks)".
            attachTooltip(btnPlayerAudio, "Audio (" + (audioCount > 0 ? audioCount : 1) + " track" + (audioCount > 1 ? "s" : "") + ")");
        }

        if (btnPlayerSubtitles != null) {
            btnPlayerSubtitles.setVisibility(View.VISIBLE);
            btnPlayerSubtitles.setEnabled(true);
            btnPlayerSubtitles.setFocusable(true);

            if (subtitleActive) {
                btnPlayerSubtitles.setAlpha(1.0f);
                // Tag and color filter change together; a non-null tag holds the accent color only
                // while subtitles are active.
                btnPlayerSubtitles.setTag(Integer.valueOf(accent)); // Markeer actieve status
                btnPlayerSubtitles.setColorFilter(accent);
                attachTooltip(btnPlayerSubtitles, "Ondertiteling: Actief");
            } else if (subtitleCount > 0) {
                btnPlayerSubtitles.setAlpha(1.0f);
                btnPlayerSubtitles.setTag(null);
                btnPlayerSubtitles.clearColorFilter();
                attachTooltip(btnPlayerSubtitles, "Ondertiteling (" + subtitleCount + " beschikbaar)");
            } else {
                btnPlayerSubtitles.setAlpha(0.75f);
                btnPlayerSubtitles.setTag(null);
                btnPlayerSubtitles.clearColorFilter();
                attachTooltip(btnPlayerSubtitles, "Ondertiteling (CC)");
            }
        }
    }

}
