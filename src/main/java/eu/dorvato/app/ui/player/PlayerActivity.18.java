package eu.dorvato.app.ui.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import eu.dorvato.app.data.api.ImageLoader;
import eu.dorvato.app.data.api.XtreamClient;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.EpgProgram;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.util.DialogHelper;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TV player activity.
 */
public class PlayerActivity extends BaseActivity {

    private ExoPlayer player;
    private PlayerView playerView;

    private TextView tvVodPosition;
    private TextView tvVodDuration;
    private SeekBar vodSeekBar;

    // Dynamic OSD Shortcut controls
    private TextView osdProgramTitle;
    private TextView osdProgramDuration;
    private ProgressBar osdProgress;
    private ProgressBar osdLiveEpgProgress;
    private TextView osdProgramDesc;
    private TextView osdNextProgram;
    /**
     * A non-empty value makes the subtitle lookup use the series API instead of the VOD API.
     */
    private String seriesName;
    private BroadcastReceiver epgSyncReceiver;
    private BroadcastReceiver reminderAlertReceiver;
    private View layoutRadioMode;
    private TextView tvRadioStationName;
    private TextView tvRadioTrackInfo;
    private ImageView ivRadioStationLogo;
    private boolean isRadioMode = false;
    private EpgProgram currentEpgProgram = null;
    private boolean isVod = false;
    private boolean isCatchupMode = false;

    private String currentStreamUrl = null;
    /**
     * 0 means no live stream. EPG callbacks compare against this value to drop results for a
     * channel that is no longer shown.
     */
    private int currentStreamId = 0;

    /**
     * Local broadcasts only reach this receiver from inside the app process.
     */
    private void registerEpgSyncReceiver() {
        epgSyncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // VOD and catch-up have no live programme to refresh. A stream id of 0 or less
                // means no live channel is known.
                if (isVod || isCatchupMode || currentStreamId <= 0) return;
                fetchEpg(currentStreamId); // Herlaad huidige programma na achtergrondsynchronisatie
            }
        };
        IntentFilter filter = new IntentFilter("eu.dorvato.epg.synced");
        LocalBroadcastManager.getInstance(this).registerReceiver(epgSyncReceiver, filter);
    }

    private void registerReminderAlertReceiver() {
        reminderAlertReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || isFinishing()) return;
                if (isDestroyed()) return;
                
                String chName = intent.getStringExtra("channel_name");
                String programTitle = intent.getStringExtra("program_title");
                String chUrl = intent.getStringExtra("channel_url");
                int chNum = intent.getIntExtra("channel_num", 0);
                int streamId = intent.getIntExtra("stream_id", 0);
                
                // Als we al op deze zender kijken, hoeven we geen melding te tonen
                if (streamId > 0 && streamId == currentStreamId) {
                    return;
                }
                
                // Toon dialoogvenster bovenop de video player
                DialogHelper.showConfirmationCard(PlayerActivity.this,
                        "Herinnering: " + (chName != null ? chName : "TV"),
                        (programTitle != null ? programTitle : "Programma") + " begint nu!\nWil je nu overschakelen?",
                        "Nu Kijken", new Runnable() {
                    @Override
                    public void run() {
                        // A reminder without a channel URL only closes the card. Nothing is
                        // played.
                        if (chUrl != null && !chUrl.isEmpty()) {
                            playStream(chUrl, chName, chNum, streamId);
                            showShortOsd();
                        }
                    }
                }, "Sluiten", null);
            }
        };
        IntentFilter filter = new IntentFilter("eu.dorvato.app.REMINDER_ALERT");
        // From Android 13 on, runtime receivers must state whether they are exported. NOT_EXPORTED
        // limits this one to broadcasts from this app; older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(reminderAlertReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(reminderAlertReceiver, filter);
        }
    }

    /**
     * Haal ondertiteling op via de Xtream Codes API en voeg ze toe aan het huidige media-item
     */
    private void fetchVodSubtitles(final int vodId, final String streamUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences prefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
                    String baseUrl = prefs.getString("xtream_server", "");
                    String user = prefs.getString("xtream_user", "");
                    String pass = prefs.getString("xtream_pass", "");
                    
                    // Stored credentials win. The stream URL is parsed only when one of the three
                    // preferences is empty.
                    if (baseUrl.isEmpty() || user.isEmpty() || pass.isEmpty()) {
                        if (streamUrl != null && !streamUrl.isEmpty()) {
                            Uri u = Uri.parse(streamUrl);
                            baseUrl = u.getScheme() + "://" + u.getAuthority();
                            String path = u.getPath();
                            if (path != null) {
                                // A leading "/" makes the first split element empty. For
                                // "/movie/u/p/12.mp4" the parts are ["", "movie", "u", "p",
                                // "12.mp4"], so parts[2] is the user and parts[3] the password.
                                String[] parts = path.split("/");
                                if (parts.length >= 4) {
                                    user = parts[2];
                                    pass = parts[3];
                                }
                            }
                        }
                    }
                    
                    // With credentials still incomplete no request is made at all.
                    if (baseUrl.isEmpty() || user.isEmpty() || pass.isEmpty()) return;
                    
                    if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
                        baseUrl = "http://" + baseUrl;
                    }
                    if (baseUrl.endsWith("/")) {
                        baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                    }
                    
                    // A non-empty seriesName switches both the action and the parameter name;
                    // vodId is then sent as series_id.
                    String action = "get_vod_info";
                    if (seriesName != null && !seriesName.isEmpty()) {
                        action = "get_series_info";
                    }
                    
                    String apiUrl = baseUrl + "/player_api.php?username=" + user + "&password=" + pass + "&action=" + action + 
                                    (seriesName != null && !seriesName.isEmpty() ? "&series_id=" + vodId : "&vod_id=" + vodId);
                    
                    String responseStr = XtreamClient.httpGet(apiUrl);
                    if (responseStr == null || responseStr.isEmpty()) return;
                    
                    JSONObject root = new JSONObject(responseStr);
                    // The subtitle list may sit at the root or under "info". The root is tried
                    // first.
                    JSONArray subsArray = root.optJSONArray("subtitles");
                    if (subsArray == null) {
                        JSONObject info = root.optJSONObject("info");
                        if (info != null) {
                            subsArray = info.optJSONArray("subtitles");
                        }
                    }
                    
                    if (subsArray == null || subsArray.length() == 0) return;
                    
                    final List<MediaItem.SubtitleConfiguration> subConfigs = new ArrayList<MediaItem.SubtitleConfiguration>();
                    for (int j = 0; j < subsArray.length(); j++) {
                        Object subObj = subsArray.get(j);
                        String subUrl = null;
                        // Bare string entries, and objects without "language" or "lang", are
                        // labelled "nl".
                        String lang = "nl";
                        
                        if (subObj instanceof String) {
                            subUrl = (String) subObj;
                        } else if (subObj instanceof JSONObject) {
                            JSONObject subJson = (JSONObject) subObj;
                            // "url" is preferred, then "link". An entry with neither becomes empty
                            // and is skipped below.
                            subUrl = subJson.optString("url", subJson.optString("link", ""));
                            lang = subJson.optString("language", subJson.optString("lang", "nl"));
                        }
                        
                        if (subUrl == null || subUrl.isEmpty()) continue;
                        
                        if (!subUrl.startsWith("http://") && !subUrl.startsWith("https://")) {
                            // Relative paths are joined to the server, with a "/" added when
                            // missing: "subs/a.srt" becomes baseUrl + "/subs/a.srt".
                            subUrl = baseUrl + (subUrl.startsWith("/") ? "" : "/") + subUrl;
                        }
                        
                        // Only a URL ending exactly in ".vtt" (case-sensitive, query included) is
                        // treated as WebVTT; everything else as SubRip.
                        String mimeType = MimeTypes.APPLICATION_SUBRIP;
                        if (subUrl.endsWith(".vtt")) {
                            mimeType = MimeTypes.TEXT_VTT;
                        }
                        
                        MediaItem.SubtitleConfiguration subtitle = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subUrl))
                                .setMimeType(mimeType)
                                .setLanguage(lang)
                                .setLabel(lang.toUpperCase())
                                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                                .build();
                        subConfigs.add(subtitle);
                    }
                    
                    if (!subConfigs.isEmpty()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The request may finish after the activity has closed or the
                                // player is released. In that case the result is dropped.
                                if (player != null && !isFinishing() && !isDestroyed()) {
                                    MediaItem currentItem = player.getCurrentMediaItem();
                                    if (currentItem != null && currentItem.localConfiguration != null) {
                                        // Replacing the media item would restart from the
                                        // beginning. The position and play state are captured
                                        // first so playback continues where it was.
                                        long curPos = player.getCurrentPosition();
                                        boolean isPlaying = player.isPlaying();
                                        
                                        MediaItem updatedItem = currentItem.buildUpon()
                                                .setSubtitleConfigurations(subConfigs)
                                                .build();
                                        
                                        // The position passed here is the one captured just above,
                                        // not re-read after the replacement.
                                        player.setMediaItem(updatedItem, curPos);
                                        if (isPlaying) {
                                            player.play();
                                        }
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Stil falen
                }
            }
        }).start();
    }

    /**
     * The local cache is checked first on a worker thread. The API is asked only when no cached
     * current programme exists for this moment.
     */
    private void fetchEpg(final int streamId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long now = System.currentTimeMillis();
                    final EpgProgram cachedProg = DatabaseHelper.getInstance(PlayerActivity.this).getCachedCurrentEpg(streamId, now);
                    if (cachedProg != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The user may have switched channel while the lookup ran. Results
                                // for any other stream are discarded.
                                if (currentStreamId != streamId) return;
                                currentEpgProgram = cachedProg;
                                
                                // In catch-up mode the title shown belongs to the replayed
                                // programme and must not be replaced by the live one.
                                if (!isCatchupMode && osdProgramTitle != null) osdProgramTitle.setText(cachedProg.getTitle());
                                if (osdProgramDuration != null && cachedProg != null) {
                                    String start = cachedProg.getStart();
                                    String end = cachedProg.getEnd();
                                    String duration = "";
                                    // start may already hold a full range such as "20:00 - 21:00"
                                    // and is then shown as is. Otherwise start "20:00" and end
                                    // "21:00" are joined into the same form.
                                    if (start != null && start.contains(" - ")) {
                                        duration = start;
                                    } else if (start != null && !start.isEmpty() && end != null && !end.isEmpty()) {
                                        duration = start + " - " + end;
                                    } else if (start != null && !start.isEmpty()) {
                                        duration = start;
                                    } else {
                                        duration = "";
                                    }
                                    osdProgramDuration.setText(duration);
                                }
                                
                                if (vodSeekBar != null && cachedProg != null) {
                                    // The seek bar uses ten times the scale of the OSD progress
                                    // bars: a progress of 45 becomes 450.
                                    vodSeekBar.setProgress(cachedProg.getProgress() * 10);
                                }
                                if (tvVodPosition != null && cachedProg != null && cachedProg.getStart() != null) {
                                    tvVodPosition.setText(cachedProg.getStart());
                                }
                                if (tvVodDuration != null && cachedProg != null && cachedProg.getEnd() != null) {
                                    tvVodDuration.setText(cachedProg.getEnd());
                                }
                                
                                if (osdProgress != null && cachedProg != null) {
                                    osdProgress.setVisibility(View.VISIBLE);
                                    osdProgress.setProgress(cachedProg.getProgress());
                                }
                                if (osdLiveEpgProgress != null && cachedProg != null) {
                                    osdLiveEpgProgress.setVisibility(View.VISIBLE);
                                    osdLiveEpgProgress.setProgress(cachedProg.getProgress());
                                }
                                if (osdProgramDesc != null && cachedProg != null && cachedProg.getDescription() != null) {
                                    osdProgramDesc.setText(cachedProg.getDescription());
                                }
                            }
                        });
                        // A cache hit ends here so no network request follows.
                        return;
                    }
                    
                    // Fallback: Fetch EPG from API directly
                    fetchEpgFromApi(streamId);
                } catch (Throwable t) {
                    Log.e("PlayerActivity", "Error in fetchEpg thread", t);
                }
            }
        }).start();
    }

    /**
     * Called from the fetchEpg worker. Preferences are read on that thread, and the network work
     * starts on a further thread.
     */
    private void fetchEpgFromApi(final int streamId) {
        SharedPreferences prefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
        String baseUrl = prefs.getString("xtream_server", "");
        String user = prefs.getString("xtream_user", "");
        String pass = prefs.getString("xtream_pass", "");
        // The global shift is added to the per-channel offset below: a shift of 1 with a channel
        // offset of -2 gives -1.
        final int timeShiftHours = prefs.getInt("epg_time_shift_hours", 0);

        if (baseUrl.isEmpty() || user.isEmpty() || pass.isEmpty()) {
            if (currentStreamUrl != null && !currentStreamUrl.isEmpty()) {
                try {
                    Uri uri = Uri.parse(currentStreamUrl);
                    String path = uri.getPath();
                    // Unlike the subtitle lookup, credentials are taken only from "/live/" URLs.
                    // Any other path leaves them empty and the method returns.
                    if (path != null && path.contains("/live/")) {
                        String[] parts = path.split("/");
                        if (parts.length >= 4) {
                            user = parts[2];
                            pass = parts[3];
                            baseUrl = uri.getScheme() + "://" + uri.getAuthority();
                        }
                    }
                } catch (Exception e) {}
            }
        }

        if (baseUrl.isEmpty() || user.isEmpty() || pass.isEmpty()) {
            return;
        }

        if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
            baseUrl = "http://" + baseUrl;
        }
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }

        // Final copies are needed because the anonymous callback captures them.
        final String host = baseUrl;
        final String finalUser = user;
        final String finalPass = pass;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int channelOffset = DatabaseHelper.getInstance(PlayerActivity.this).getChannelEpgOffset(streamId);
                    int effectiveOffset = timeShiftHours + channelOffset;
                    
                    XtreamClient.fetchDetailedEpg(host, finalUser, finalPass, streamId, effectiveOffset, new XtreamClient.DetailedEpgCallback() {
                        @Override
                        public void onEpgLoaded(final EpgProgram current, final String remainingText, final String nextTitle, final String nextTime) {
                            // The programme is stored in the field and saved to the cache before
                            // the UI is posted. This runs on the callback's thread, not the UI
                            // thread.
                            currentEpgProgram = current;
                            DatabaseHelper.getInstance(PlayerActivity.this).saveEpgProgram(streamId, current);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (currentStreamId != streamId) return;
                                    if (isRadioMode && tvRadioTrackInfo != null && current != null) {
                                        String title = current.getTitle();
                                        if (current.getStart() != null && !current.getStart().isEmpty()) {
                                            // Radio shows "start • title", e.g. "20:00 • News".
                                            // Without a start time only the title appears.
                                            title = current.getStart() + " • " + title;
                                        }
                                        tvRadioTrackInfo.setText(title);
                                    }
                                    
                                    if (!isCatchupMode && osdProgramTitle != null) osdProgramTitle.setText(current.getTitle());
                                    if (osdProgramDuration != null) {
                                        String clockTime = current.getStart();
                                        String duration = "";
                                        if (remainingText != null && !remainingText.isEmpty()) {
                                            // Clock time and remaining text share one line, e.g.
                                            // "20:00 " followed by the remaining text.
                                            duration = clockTime + " " + remainingText;
                                        } else {
                                            duration = clockTime;
                                        }
                                        osdProgramDuration.setText(duration);
                                    }
                                    
                                    if (vodSeekBar != null) {
                                        vodSeekBar.setProgress(current.getProgress() * 10);
                                    }
                                    if (tvVodPosition != null && current.getStart() != null) {
                                        tvVodPosition.setText(current.getStart());
                                    }
                                    if (tvVodDuration != null) {
                                        String clockEnd = current.getEnd();
                                        String durationEnd = "";
                                        // The end clock time is preferred. Only when it is null
                                        // does the remaining text fill this field.
                                        if (clockEnd != null) {
                                            durationEnd = clockEnd;
                                        } else if (remainingText != null) {
                                            durationEnd = remainingText;
                                        }
                                        tvVodDuration.setText(durationEnd);
                                    }
                                    
                                    if (osdProgress != null) {
                                        osdProgress.setVisibility(View.VISIBLE);
                                        osdProgress.setProgress(current.getProgress());
                                    }
                                    if (osdLiveEpgProgress != null) {
                                        osdLiveEpgProgress.setVisibility(View.VISIBLE);
                                        osdLiveEpgProgress.setProgress(current.getProgress());
                                    }
                                    if (osdProgramDesc != null && current.getDescription() != null) {
                                        osdProgramDesc.setText(current.getDescription());
                                    }
                                    
                                    String sanitizedNextTitle = EpgProgram.sanitizeTitle(nextTitle);
                                    // These two titles are placeholders, not real programmes, so
                                    // the "next" line is hidden for them as for empty titles.
                                    if (osdNextProgram != null && sanitizedNextTitle != null && !sanitizedNextTitle.isEmpty() && !"Live uitzending".equals(sanitizedNextTitle) && !"Geen programma-informatie".equals(sanitizedNextTitle)) {
                                        String nextStr = "Volgende: " + sanitizedNextTitle;
                                        if (nextTime != null && !nextTime.isEmpty()) {
                                            nextStr += " • " + nextTime;
                                        }
                                        osdNextProgram.setText(nextStr);
                                        osdNextProgram.setVisibility(View.VISIBLE);
                                    } else {
                                        if (osdNextProgram != null) osdNextProgram.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onNoEpg() {
                            // Try to load from database cache
                            long now = System.currentTimeMillis();
                            // A cached programme only updates the field. The OSD keeps whatever it
                            // showed and is not reset.
                            EpgProgram cachedProg = DatabaseHelper.getInstance(PlayerActivity.this).getCachedCurrentEpg(streamId, now);
                            if (cachedProg != null) {
                                currentEpgProgram = cachedProg;
                                return;
                            }

                            // With neither API nor cache data the field is cleared, and the OSD
                            // shows "Live uitzending" with the current clock time.
                            currentEpgProgram = null;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (currentStreamId != streamId) return;
                                    if (osdProgramTitle != null) osdProgramTitle.setText("Live uitzending");
                                    if (osdProgramDuration != null) {
                                        SimpleDateFormat sdf = new SimpleDateFormat(
                                                "HH:mm", Locale.getDefault());
                                        osdProgramDuration.setText(sdf.format(new Date()));
                                    }
                                    if (osdNextProgram != null) osdNextProgram.setVisibility(View.GONE);
                                    if (osdProgress != null) {
                                        osdProgress.setProgress(0);
                                        // The OSD bar becomes INVISIBLE and keeps its layout
                                        // space, while the live bar becomes GONE and frees it.
                                        osdProgress.setVisibility(View.INVISIBLE);
                                    }
                                    if (osdLiveEpgProgress != null) {
                                        osdLiveEpgProgress.setProgress(0);
                                        osdLiveEpgProgress.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    });
                } catch (Throwable t) {
                    Log.e("PlayerActivity", "Error in fetchEpgFromApi worker", t);
                }
            }
        }).start();
    }

    // ── Radio Mode Logic ───────────────────────────────────────────────────────

    private boolean isRadioChannel(Channel channel, String overrideName, String overrideCategory) {
        // Overrides apply only when non-blank. Otherwise the channel's own name and category are
        // used, or null without a channel.
        String name = (overrideName != null && !overrideName.trim().isEmpty())
                ? overrideName
                : (channel != null ? channel.getName() : null);
        String catId = (overrideCategory != null && !overrideCategory.trim().isEmpty())
                ? overrideCategory
                : (channel != null ? channel.getCategoryId() : null);

        // The category is tested before the name. "radio" or "audio" in it wins at once, so "Radio
        // HD" counts as radio.
        if (catId != null) {
            String lowerCat = catId.toLowerCase(Locale.ROOT);
            if (lowerCat.contains("radio") || lowerCat.contains("audio")) {
                return true;
            }
            // Radio keywords must never override obvious TV/video categories.
            if (lowerCat.contains("nederland") || lowerCat.contains("tv") || lowerCat.contains("sport") ||
                lowerCat.contains("film") || lowerCat.contains("movie") || lowerCat.contains("serie") ||
                lowerCat.contains("vod") || lowerCat.contains("4k") || lowerCat.contains("8k") ||
                lowerCat.contains("uhd") || lowerCat.contains("fhd") || lowerCat.contains("hd")) {
                return false;
            }
        }
        if (name != null) {
            String lowerName = name.toLowerCase(Locale.ROOT);
            if (lowerName.contains("radio veronica")) {
                return true;
            }
            // "fm" must be bounded by spaces or the start or end of the name, so names that merely
            // contain those letters are not matched.
            if (lowerName.contains("radio ") || lowerName.endsWith(" radio") ||
                lowerName.contains(" fm ") || lowerName.endsWith(" fm") || lowerName.startsWith("fm ") ||
                lowerName.contains("qmusic") || lowerName.contains("sky radio") ||
                lowerName.contains("slam! radio") || lowerName.contains("slam! fm") ||
                lowerName.contains("radio 538") || lowerName.contains("538 radio") ||
                lowerName.contains("100% nl radio") || lowerName.contains("radio nostalgie") ||
                lowerName.contains("joe fm") || lowerName.contains("sublime fm") ||
                lowerName.contains("arrow classic rock") || lowerName.contains("bnr nieuwsradio")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The video surface is made INVISIBLE rather than GONE, so it keeps its place in the layout
     * while audio plays.
     */
    private void updateRadioMode(boolean isRadio, String stationName, String logoUrl, String trackInfo) {
        isRadioMode = isRadio;
        if (layoutRadioMode != null) {
            layoutRadioMode.setVisibility(isRadio ? View.VISIBLE : View.GONE);
        }
        View videoSurfaceView = (playerView != null) ? playerView.getVideoSurfaceView() : null;
        if (videoSurfaceView != null) {
            videoSurfaceView.setVisibility(isRadio ? View.INVISIBLE : View.VISIBLE);
        }
        if (isRadio) {
            if (tvRadioStationName != null) {
                // A null station name falls back to a generic label. A blank track text shows the
                // live-audio label.
                tvRadioStationName.setText(stationName != null ? stationName : "Radio Station");
            }
            if (tvRadioTrackInfo != null) {
                if (trackInfo != null && !trackInfo.trim().isEmpty()) {
                    tvRadioTrackInfo.setText(trackInfo);
                } else {
                    tvRadioTrackInfo.setText("Live Audio Uitzending");
                }
            }
            if (ivRadioStationLogo != null) {
                // The station name is passed along with the logo URL and a fixed 180 by 180 size.
                ImageLoader.getInstance(this).loadChannelLogo(
                        logoUrl,
                        ivRadioStationLogo,
                        stationName,
                        180, 180);
            }
            startRadioDiscAnimation();
        } else {
            stopRadioDiscAnimation();
        }
    }

}
