package eu.dorvato.app.ui.player;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import eu.dorvato.app.R;
import eu.dorvato.app.data.api.OpenSubtitlesClient;
import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.main.CategoryAdapter;
import eu.dorvato.app.ui.util.DialogHelper;
import eu.dorvato.app.ui.util.ThemeHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlayerActivity extends BaseActivity {

    // --- LIVE TV QUICK NAVIGATION DRAWER ---
    private RecyclerView rvQuickCategories;
    private RecyclerView rvQuickChannels;
    private final List<Category> quickCategoryList = new ArrayList<>();
    private CategoryAdapter quickCategoryAdapter;
    private List<Channel> channelList = new ArrayList<>();
    private int currentChannelIndex = -1;

    // --- CUSTOM OPENSUBTITLES DOWNLOADED SUBTITLE FIELDS ---
    private final List<SrtCue> activeCustomSubtitles = new ArrayList<>();
    private long subtitleOffsetMs = 0L;
    private TextView tvCustomSubtitle;
    private final Handler customSubtitleHandler = new Handler(Looper.getMainLooper());

    private ExoPlayer player;
    private PlayerView playerView;
    private String currentChannelName = null;
    private int currentStreamId = 0;
    private int episodeNum;
    private String seriesName;
    private String seasonName;
    private String movieTitle;
    private String movieYear;
    private String imdbId;

    private void setupQuickCategoryAdapter() {
        // The adapter is created and attached once. Later calls only refresh it, so the listeners
        // are never registered twice.
        if (rvQuickCategories != null && quickCategoryAdapter == null) {
            quickCategoryAdapter = new CategoryAdapter(quickCategoryList, new CategoryAdapter.OnCategoryClickListener() {
                @Override
                public void onCategoryClick(Category category, int position) {
                    selectQuickCategory(category, position);
                }
            });

            // Focus selects a category as well as a click does, so moving the D-pad through
            // categories reloads the channel list at each step.
            quickCategoryAdapter.setOnCategoryFocusListener(new CategoryAdapter.OnCategoryFocusListener() {
                @Override
                public void onCategoryFocus(Category category, int position) {
                    selectQuickCategory(category, position);
                }
            });
            
            quickCategoryAdapter.setOnCategoryNavigationListener(new CategoryAdapter.OnCategoryNavigationListener() {
                @Override
                public void onNavigateRight() {
                    if (rvQuickChannels != null) {
                        // currentChannelIndex starts at -1 and can point past a shorter list after
                        // the category changes, so those cases focus the first channel instead.
                        int targetPos = (currentChannelIndex < 0 || currentChannelIndex >= channelList.size()) ? 0 : currentChannelIndex;
                        RecyclerView.ViewHolder holder = rvQuickChannels.findViewHolderForAdapterPosition(targetPos);
                        if (holder != null && holder.itemView != null) {
                            holder.itemView.requestFocus();
                        } else {
                            // If not found, focus the first visible child or scroll to it
                            if (rvQuickChannels.getChildCount() > 0) {
                                rvQuickChannels.getChildAt(0).requestFocus();
                            } else {
                                rvQuickChannels.scrollToPosition(targetPos);
                                // Runs after the scroll has laid out rows. If the target still has
                                // no holder, the first visible row is focused.
                                rvQuickChannels.post(() -> {
                                    RecyclerView.ViewHolder h = rvQuickChannels.findViewHolderForAdapterPosition(targetPos);
                                    if (h != null && h.itemView != null) {
                                        h.itemView.requestFocus();
                                    } else if (rvQuickChannels.getChildCount() > 0) {
                                        rvQuickChannels.getChildAt(0).requestFocus();
                                    }
                                });
                            }
                        }
                    }
                }

                @Override
                public void onNavigateLeft() {
                }
            });
            rvQuickCategories.setAdapter(quickCategoryAdapter);
        } else if (quickCategoryAdapter != null) {
            quickCategoryAdapter.notifyDataSetChanged();
        }
    }

    private void showOpenSubtitlesDialog() {
        final DialogHelper.SafeTvDialog osDialog = new DialogHelper.SafeTvDialog(this);
        osDialog.setContentView(R.layout.dialog_opensubtitles_search);
        DialogHelper.setupCustomDialog(osDialog);

        TextView tvTarget = osDialog.findViewById(R.id.tv_os_subtitle_target);
        ProgressBar pbLoading = osDialog.findViewById(R.id.pb_os_loading);
        ListView lvResults = osDialog.findViewById(R.id.lv_os_results);
        TextView tvEmpty = osDialog.findViewById(R.id.tv_os_empty);
        Button btnClose = osDialog.findViewById(R.id.btn_os_close);
        
        Button btnLangNl = osDialog.findViewById(R.id.btn_os_lang_nl);
        Button btnLangEn = osDialog.findViewById(R.id.btn_os_lang_en);
        Button btnLangAll = osDialog.findViewById(R.id.btn_os_lang_all);

        String searchTitle = (seriesName != null && !seriesName.isEmpty()) ? seriesName : 
                             (movieTitle != null && !movieTitle.isEmpty()) ? movieTitle : currentChannelName;
        // Strip country prefixes like NL-, UK -, BE | etc.
        if (searchTitle != null) {
            // The leading token of 2 to 4 letters or digits and its separator are removed, so "NL
            // - Journaal" becomes "Journaal" and "UK|News" becomes "News". The (?i) after ^ still
            // makes the whole pattern case-insensitive.
            searchTitle = searchTitle.replaceAll("^(?i)[a-z0-9]{2,4}\\s*[-:|/]\\s*", "").trim();
        } else {
            searchTitle = "";
        }
        // If stripping leaves nothing (e.g. a title of just "NL -"), fall back to the unstripped
        // title so the search still has a query.
        if (searchTitle.isEmpty()) {
            searchTitle = (seriesName != null && !seriesName.isEmpty()) ? seriesName : 
                          (movieTitle != null && !movieTitle.isEmpty()) ? movieTitle : currentChannelName;
            if (searchTitle == null) searchTitle = "";
        }
        
        int seasonNum = 0;
        if (this.seasonName != null && this.seasonName.matches(".*\\d+.*")) {
            // Every digit in the season name is joined before parsing, so "Season 2" gives 2 and
            // "S12" gives 12.
            seasonNum = Integer.parseInt(this.seasonName.replaceAll("[^0-9]", ""));
        }
        final int epNum = this.episodeNum;
        
        if (tvTarget != null) {
            String targetText = "Zoeken voor: " + searchTitle;
            // The SxxEyy suffix is shown only when both season and episode are positive.
            if (seasonNum > 0 && epNum > 0) {
                targetText += " (S" + seasonNum + "E" + epNum + ")";
            }
            tvTarget.setText(targetText);
        }

        // A one-element array lets the button listeners and the search Runnable change the filter
        // while the local stays effectively final. The first search uses "nl".
        final String[] currentLangFilter = {"nl"};
        final String finalSearchTitle = searchTitle;
        final int finalSeasonNum = seasonNum;

        final Runnable updateLangButtons = new Runnable() {
            @Override
            public void run() {
                String s = currentLangFilter[0];
                boolean isNl = "nl".equals(s);
                boolean isEn = "en".equals(s);
                // Any filter other than "nl" or "en" counts as "all".
                boolean isAll = !isNl && !isEn;

                if (btnLangNl != null) ThemeHelper.applyThemeToButton(btnLangNl, isNl);
                if (btnLangEn != null) ThemeHelper.applyThemeToButton(btnLangEn, isEn);
                if (btnLangAll != null) ThemeHelper.applyThemeToButton(btnLangAll, isAll);
            }
        };
        updateLangButtons.run();

        final Runnable executeSearch = new Runnable() {
            @Override
            public void run() {
                if (pbLoading != null) pbLoading.setVisibility(View.VISIBLE);
                if (lvResults != null) lvResults.setVisibility(View.GONE);
                if (tvEmpty != null) tvEmpty.setVisibility(View.GONE);

                OpenSubtitlesClient.searchSubtitles(
                    finalSearchTitle,
                    movieYear,
                    imdbId,
                    finalSeasonNum,
                    epNum,
                    currentLangFilter[0],
                    new OpenSubtitlesClient.SearchCallback() {
                        @Override
                        public void onResults(final List<OpenSubtitlesClient.SubtitleItem> results) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Results can arrive after the dialog was closed or the
                                    // activity finished. They are dropped then, so no view of a
                                    // gone window is touched.
                                    if (isFinishing() || isDestroyed() || !osDialog.isShowing()) return;
                                    if (pbLoading != null) pbLoading.setVisibility(View.GONE);

                                    if (results == null || results.isEmpty()) {
                                        if (tvEmpty != null) {
                                            tvEmpty.setText("Geen ondertitels gevonden voor '" + finalSearchTitle + "'");
                                            tvEmpty.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        if (lvResults != null) {
                                            lvResults.setVisibility(View.VISIBLE);
                                            ArrayAdapter<OpenSubtitlesClient.SubtitleItem> adapter = new ArrayAdapter<OpenSubtitlesClient.SubtitleItem>(
                                                    PlayerActivity.this, R.layout.item_subtitle_track, results) {
                                                @Override
                                                public View getView(int position, View convertView, ViewGroup parent) {
                                                    View view = convertView;
                                                    if (view == null) {
                                                        view = getLayoutInflater().inflate(R.layout.item_subtitle_track, parent, false);
                                                    }
                                                    // Recycled rows may keep the selected or activated
                                                    // state of an earlier row, so both are reset before
                                                    // binding.
                                                    view.setSelected(false);
                                                    view.setActivated(false);

                                                    OpenSubtitlesClient.SubtitleItem item = getItem(position);
                                                    TextView tvBadge = view.findViewById(R.id.tv_track_badge);
                                                    TextView tvName = view.findViewById(R.id.tv_track_name);
                                                    TextView tvSelectedCheck = view.findViewById(R.id.tv_track_selected_check);

                                                    if (item != null) {
                                                        if (tvBadge != null) {
                                                            tvBadge.setText(item.language.toUpperCase(Locale.ROOT));
                                                        }
                                                        if (tvName != null) {
                                                            String displayText = item.languageName;
                                                            if (item.release != null && !item.release.isEmpty()) {
                                                                displayText += " • " + item.release;
                                                            }
                                                            tvName.setText(displayText);
                                                        }
                                                    }

                                                    // Search results are never the active track, so the
                                                    // check mark is always hidden.
                                                    if (tvSelectedCheck != null) {
                                                        tvSelectedCheck.setVisibility(View.GONE);
                                                    }

                                                    return view;
                                                }
                                            };
                                            lvResults.setAdapter(adapter);
                                            lvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                    // Positions index the same list the adapter was
                                                    // built from, so the clicked row maps straight to
                                                    // its item.
                                                    OpenSubtitlesClient.SubtitleItem selectedItem = results.get(position);
                                                    Toast.makeText(PlayerActivity.this, "Ondertiteling downloaden...", Toast.LENGTH_SHORT).show();
                                                    // The dialog is dismissed before the download
                                                    // starts. The result is applied later on the UI
                                                    // thread.
                                                    osDialog.dismiss();
                                                    downloadAndApplyExternalSubtitle(selectedItem);
                                                }
                                            });
                                            lvResults.requestFocus();
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(final String errorMsg) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Same guard as for results: errors for a closed dialog or a
                                    // finishing activity are ignored.
                                    if (isFinishing() || isDestroyed() || !osDialog.isShowing()) return;
                                    if (pbLoading != null) pbLoading.setVisibility(View.GONE);
                                    if (tvEmpty != null) {
                                        tvEmpty.setText("Zoeken mislukt: " + errorMsg);
                                        tvEmpty.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    }
                );
            }
        };

        if (btnLangNl != null) {
            btnLangNl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentLangFilter[0] = "nl";
                    updateLangButtons.run();
                    executeSearch.run();
                }
            });
        }
        if (btnLangEn != null) {
            btnLangEn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentLangFilter[0] = "en";
                    updateLangButtons.run();
                    executeSearch.run();
                }
            });
        }
        if (btnLangAll != null) {
            btnLangAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentLangFilter[0] = "all";
                    updateLangButtons.run();
                    executeSearch.run();
                }
            });
        }

        if (btnClose != null) {
            ThemeHelper.applyThemeToButton(btnClose, false);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    osDialog.dismiss();
                }
            });
        }
        setActiveDialog(osDialog);
        osDialog.show();
        
        // The first search runs after show() so that the loading indicator is visible while it
        // runs.
        executeSearch.run();
    }

    private void downloadAndApplyExternalSubtitle(OpenSubtitlesClient.SubtitleItem subtitle) {
        OpenSubtitlesClient.downloadSubtitle(this, subtitle, new OpenSubtitlesClient.DownloadCallback() {
            @Override
            public void onSuccess(final File subFile, final String language) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The download can finish after playback stopped or the activity closed.
                        // Nothing is applied then.
                        if (player == null || isFinishing() || isDestroyed()) return;
                        try {
                            // Parse subtitle file into cues
                            List<SrtCue> cues = parseSrtFile(subFile);
                            // The new cues replace the old ones, and the offset goes back to 0
                            // because any earlier sync adjustment belonged to the previous file.
                            activeCustomSubtitles.clear();
                            activeCustomSubtitles.addAll(cues);
                            subtitleOffsetMs = 0L;

                            // Start or reset the custom subtitle timer
                            customSubtitleHandler.removeCallbacks(customSubtitleRunnable);
                            customSubtitleHandler.post(customSubtitleRunnable);

                        // Add as MediaItem subtitle configuration
                        MediaItem currentMediaItem = player.getCurrentMediaItem();
                        // The item is only rebuilt when it has a local configuration. Without one,
                        // the parsed cues are still shown through the custom timer, but no toast
                        // appears.
                        if (currentMediaItem != null && currentMediaItem.localConfiguration != null) {
                            // Position and play state are read before setMediaItem, because
                            // replacing the item resets both.
                            long positionMs = player.getCurrentPosition();
                            boolean wasPlaying = player.isPlaying();

                            MediaItem.SubtitleConfiguration subConfig = new MediaItem.SubtitleConfiguration.Builder(Uri.fromFile(subFile))
                                    .setMimeType(MimeTypes.APPLICATION_SUBRIP)
                                    .setLanguage(language)
                                    .setLabel("OpenSubtitles (" + language.toUpperCase(Locale.ROOT) + ")")
                                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT | C.SELECTION_FLAG_FORCED)
                                    .build();

                            // A new single-entry list replaces every earlier subtitle
                            // configuration, so only the latest download is attached to the item.
                            List<MediaItem.SubtitleConfiguration> newSubtitles = new ArrayList<>();
                            newSubtitles.add(subConfig);

                            MediaItem newMediaItem = currentMediaItem.buildUpon()
                                    .setSubtitleConfigurations(newSubtitles)
                                    .build();

                            // Replacing the item with a start position reloads the stream, so
                            // prepare() must follow. Playback resumes only if it was playing
                            // before.
                            player.setMediaItem(newMediaItem, positionMs);
                            player.prepare();
                            if (wasPlaying) {
                                player.play();
                            }

                            // Re-set track selection parameters
                            TrackSelectionParameters params = player.getTrackSelectionParameters();
                            TrackSelectionParameters.Builder builder = params.buildUpon()
                                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                    .setPreferredTextLanguage(language);
                            player.setTrackSelectionParameters(builder.build());
                            
                            if (playerView != null && playerView.getSubtitleView() != null) {
                                playerView.getSubtitleView().setVisibility(View.VISIBLE);
                            }

                            Toast.makeText(PlayerActivity.this, "Ondertiteling geladen (" + cues.size() + " regels): " + language.toUpperCase(Locale.ROOT), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(PlayerActivity.this, "Fout bij toepassen ondertitels: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                });
            }

            @Override
            public void onError(final String errorMsg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PlayerActivity.this, "Download fout: " + errorMsg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Index 0 means subtitles off. Any other index addresses trackNames, subtitleGroups and
     * trackIndices in parallel, so the three must stay aligned, with slot 0 reserved for "off".
     */
    private void applySubtitleTrack(int index, String[] trackNames, List<Tracks.Group> subtitleGroups, List<Integer> trackIndices) {
        if (player == null) return;

        SharedPreferences prefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
        if (index == 0) {
            // Off
            activeCustomSubtitles.clear();
            customSubtitleHandler.removeCallbacks(customSubtitleRunnable);
            if (tvCustomSubtitle != null) tvCustomSubtitle.setVisibility(View.GONE);

            TrackSelectionParameters params = player.getTrackSelectionParameters();
            // The text type is disabled and its overrides are cleared, so no embedded track comes
            // back by itself.
            TrackSelectionParameters.Builder builder = params.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT);
            player.setTrackSelectionParameters(builder.build());

            // "off" is saved as the global choice, and also per stream when a stream id is known
            // (greater than 0).
            prefs.edit().putString("pref_subtitle_lang", "off").apply();
            if (currentStreamId > 0) {
                prefs.edit().putString("channel_sub_" + currentStreamId, "off").apply();
            }

            if (playerView != null && playerView.getSubtitleView() != null) {
                playerView.getSubtitleView().setVisibility(View.GONE);
            }
            updateTrackAvailability(player.getCurrentTracks());
            Toast.makeText(this, "Ondertiteling uitgeschakeld", Toast.LENGTH_SHORT).show();

        } else if (index > 0 && index < subtitleGroups.size() && index < trackIndices.size()) {
            Tracks.Group group = subtitleGroups.get(index);
            if (group == null) return;
            int trackIndex = trackIndices.get(index);
            // A stale track index that no longer fits the group is ignored rather than passed to
            // the override.
            if (trackIndex < 0 || trackIndex >= group.length) return;

            Format format = group.getTrackFormat(trackIndex);
            TrackSelectionOverride override = new TrackSelectionOverride(group.getMediaTrackGroup(), trackIndex);

            TrackSelectionParameters params = player.getTrackSelectionParameters();
            // Earlier text overrides are cleared first, so only the chosen track stays overridden.
            TrackSelectionParameters.Builder builder = params.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setOverrideForType(override);

            // The preference is saved only when the track declares a language. Tracks without one
            // leave the stored choice unchanged.
            if (format.language != null && !format.language.isEmpty()) {
                builder.setPreferredTextLanguage(format.language);
                prefs.edit().putString("pref_subtitle_lang", format.language).apply();
                if (currentStreamId > 0) {
                    prefs.edit().putString("channel_sub_" + currentStreamId, format.language).apply();
                }
            }
            player.setTrackSelectionParameters(builder.build());
            if (playerView != null && playerView.getSubtitleView() != null) {
                playerView.getSubtitleView().setVisibility(View.VISIBLE);
            }
            updateTrackAvailability(player.getCurrentTracks());

            // The confirmation toast is shown only when a name exists for that index.
            if (trackNames != null && index < trackNames.length) {
                Toast.makeText(this, "Ondertiteling ingeschakeld: " + trackNames[index], Toast.LENGTH_SHORT).show();
            }
        }
    }
}
