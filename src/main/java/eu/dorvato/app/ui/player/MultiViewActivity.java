/*
 * Shows up to four live channels at once in a tile grid, each tile with its own ExoPlayer, and
 * only the focused tile is audible. onCreate reads the intent extras, initViews wires the tiles
 * and mode buttons, and loadChannelsAndStart loads channels on a worker thread before it assigns
 * consecutive channels to the tiles and starts playback. The mode buttons change which tiles are
 * visible and start or stop their players. A click opens a picker dialog for the tile, which can
 * loop through a category dialog. A long press or the confirm key hands the tile's channel to
 * PlayerActivity and closes this screen. All per-tile arrays share one index per tile, and every
 * UI change runs on the main thread.
 */
package eu.dorvato.app.ui.player;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.PlayerView;

import eu.dorvato.app.R;
import eu.dorvato.app.data.api.PlayerDataSourceHelper;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.util.StreamFormatHelper;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.util.CategoryFormatter;
import eu.dorvato.app.ui.util.DialogHelper;
import eu.dorvato.app.ui.util.FocusZoom;
import eu.dorvato.app.ui.util.KeyUtils;
import eu.dorvato.app.ui.util.ThemeHelper;
import eu.dorvato.app.ui.util.TransitionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Each per-tile array below is indexed 0 to MAX_TILES - 1 by tile position, so index i in players,
 * tileChannels, retryCounts and the view arrays always refers to the same tile.
 */
public class MultiViewActivity extends BaseActivity {

    /**
     * Sizes every per-tile array and bounds the tile loops; the ID arrays in initViews list
     * exactly four views each, so changing this needs matching layout views.
     */
    private static final int MAX_TILES = 4;

    /**
     * Starts at 4, so startAllPlayers at launch loops over all four tiles.
     */
    private int currentMode = 4; // Number of visible tiles: 2, 3 or 4
    /**
     * Tile whose player is unmuted; set by onTileFocused and used as the target of the picker and
     * confirm keys in onKeyDown.
     */
    private int focusedIndex = 0;
    /**
     * Category used for the launch query and forwarded unchanged to PlayerActivity; "ALL" means no
     * category filter.
     */
    private String categoryId = "ALL";
    /**
     * Id from the "stream_id" extra, 0 when absent; if no loaded channel has this id, tile 0
     * starts at the first channel in the list.
     */
    private int initialStreamId = 0;

    /**
     * Posts the delayed error retries; onDestroy clears it so no retry runs after the players are
     * released.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Error retries per tile, capped at 2; reset when a player reaches READY or ENDED, or when the
     * user picks a channel for the tile.
     */
    private final int[] retryCounts = new int[MAX_TILES];

    // UI Components
    private final FrameLayout[] tileContainers = new FrameLayout[MAX_TILES];
    /**
     * Filled by findViewById in initViews and null-checked before most uses.
     */
    private final PlayerView[] playerViews = new PlayerView[MAX_TILES];
    private final ProgressBar[] loadBars = new ProgressBar[MAX_TILES];
    private final TextView[] tvNames = new TextView[MAX_TILES];
    private final TextView[] tvAudios = new TextView[MAX_TILES];
    
    /**
     * Hidden in two-tile mode and shown in the three- and four-tile modes.
     */
    private LinearLayout rowBottom;
    private Button btnMode2, btnMode3, btnMode4, btnExit;

    // Players array (light low-latency instances)
    private final ExoPlayer[] players = new ExoPlayer[MAX_TILES];
    /**
     * Channel assigned to each tile; stopPlayer does not clear it, so a tile whose player was
     * stopped by a mode switch can be restarted with the same channel.
     */
    private final Channel[] tileChannels = new Channel[MAX_TILES];
    /**
     * Result of the launch query; used only to hand out the initial tile channels.
     */
    private final List<Channel> availableChannels = new ArrayList<>();

    // last selected category for picker (defaults to input categoryId)
    private String activePickerCategoryId = "ALL";
    /**
     * Label of the picker's filter row; always changed together with activePickerCategoryId.
     */
    private String activePickerCategoryName = "Alle Kanalen";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while the streams play.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_multiview);

        initialStreamId = getIntent().getIntExtra("stream_id", 0);
        categoryId = getIntent().getStringExtra("category_id");
        // A missing or blank category falls back to "ALL".
        if (categoryId == null || categoryId.trim().isEmpty()) {
            categoryId = "ALL";
        }
        activePickerCategoryId = categoryId;
        // The label for a specific category is formatted from its id, because the intent carries
        // no category name.
        if (!"ALL".equalsIgnoreCase(activePickerCategoryId)) {
            activePickerCategoryName = CategoryFormatter.formatCategoryName(categoryId);
        } else {
            activePickerCategoryName = "Alle Kanalen";
        }

        // Views must be bound before loading, because the load callback sets focus on the tiles
        // and attaches players to their views.
        initViews();
        loadChannelsAndStart();
    }

    /**
     * Binds the four tiles through the parallel ID arrays, sets their focus, click and long-click
     * listeners, sets explicit D-pad links to the mode buttons, and styles the buttons.
     */
    private void initViews() {
        rowBottom = findViewById(R.id.row_multiview_bottom);
        btnMode2 = findViewById(R.id.btn_mode_2);
        btnMode3 = findViewById(R.id.btn_mode_3);
        btnMode4 = findViewById(R.id.btn_mode_4);
        btnExit = findViewById(R.id.btn_exit_multiview);

        int[] containerIds = {R.id.tile_container_0, R.id.tile_container_1, R.id.tile_container_2, R.id.tile_container_3};
        int[] playerViewIds = {R.id.player_view_0, R.id.player_view_1, R.id.player_view_2, R.id.player_view_3};
        int[] loadBarIds = {R.id.loading_0, R.id.loading_1, R.id.loading_2, R.id.loading_3};
        int[] tvNameIds = {R.id.tv_tile_name_0, R.id.tv_tile_name_1, R.id.tv_tile_name_2, R.id.tv_tile_name_3};
        int[] tvAudioIds = {R.id.tv_tile_audio_0, R.id.tv_tile_audio_1, R.id.tv_tile_audio_2, R.id.tv_tile_audio_3};

        for (int i = 0; i < MAX_TILES; i++) {
            tileContainers[i] = findViewById(containerIds[i]);
            playerViews[i] = findViewById(playerViewIds[i]);
            loadBars[i] = findViewById(loadBarIds[i]);
            tvNames[i] = findViewById(tvNameIds[i]);
            tvAudios[i] = findViewById(tvAudioIds[i]);

            // A copy of i that the lambdas can capture, since the loop variable is not effectively
            // final.
            final int index = i;
            // Gaining focus zooms the tile and moves audio to it; losing focus only removes the
            // zoom.
            tileContainers[i].setOnFocusChangeListener((view, hasFocus) -> {
                FocusZoom.apply(view, hasFocus);
                if (hasFocus) {
                    onTileFocused(index);
                }
            });
            // Click picks a channel for the tile, long click opens it fullscreen
            tileContainers[i].setOnClickListener(view -> showChannelPickerForTile(index));
            // Returning true consumes the long press, so the click listener does not also open the
            // picker.
            tileContainers[i].setOnLongClickListener(view -> {
                openChannelFullscreen(index);
                return true;
            });
        }

        // D-pad navigation between the mode buttons and the top tiles
        if (tileContainers[0] != null) {
            // Up from tile 0 leads to the two-tile button and up from tile 1 to the four-tile
            // button; on the way down, the two- and three-tile buttons lead to tile 0, and the
            // four-tile and exit buttons to tile 1.
            tileContainers[0].setNextFocusUpId(R.id.btn_mode_2);
        }
        if (tileContainers[1] != null) {
            tileContainers[1].setNextFocusUpId(R.id.btn_mode_4);
        }
        if (btnMode2 != null) {
            btnMode2.setNextFocusDownId(R.id.tile_container_0);
        }
        if (btnMode3 != null) {
            btnMode3.setNextFocusDownId(R.id.tile_container_0);
        }
        if (btnMode4 != null) {
            btnMode4.setNextFocusDownId(R.id.tile_container_1);
        }
        if (btnExit != null) {
            btnExit.setNextFocusDownId(R.id.tile_container_1);
        }

        // btnMode3 is the only button treated as optional here, so the layout must provide the
        // other three.
        btnMode2.setOnClickListener(view -> setMode(2));
        if (btnMode3 != null) {
            btnMode3.setOnClickListener(view -> setMode(3));
        }
        btnMode4.setOnClickListener(view -> setMode(4));
        btnExit.setOnClickListener(view -> finish());

        // Highlights the button of the starting mode and gives every button its unfocused scale
        // before any focus change happens.
        updateModeButtonStyles();
        FocusZoom.apply(btnMode2, false);
        if (btnMode3 != null) {
            FocusZoom.apply(btnMode3, false);
        }
        FocusZoom.apply(btnMode4, false);
        FocusZoom.apply(btnExit, false);
    }

    /**
     * Each mode button is highlighted only while it matches currentMode; the exit button is never
     * highlighted.
     */
    private void updateModeButtonStyles() {
        ThemeHelper.applyThemeToButton(btnMode2, currentMode == 2);
        if (btnMode3 != null) {
            ThemeHelper.applyThemeToButton(btnMode3, currentMode == 3);
        }
        ThemeHelper.applyThemeToButton(btnMode4, currentMode == 4);
        ThemeHelper.applyThemeToButton(btnExit, false);
    }

    /**
     * Tile 0 is visible in every mode and is never restarted here. Mode 2 shows tiles 0 and 1,
     * mode 3 shows tile 0 and the bottom tiles 2 and 3, and any other value shows all four. Hidden
     * tiles have their players released, but their channels are kept.
     */
    private void setMode(int mode) {
        currentMode = mode;
        updateModeButtonStyles();
        if (mode == 2) {
            rowBottom.setVisibility(View.GONE);
            tileContainers[0].setVisibility(View.VISIBLE);
            tileContainers[1].setVisibility(View.VISIBLE);
            // Tile 1 may have been stopped by mode 3; playTileStream releases any existing player
            // first, so a tile that is still playing is rebuilt as well.
            if (tileChannels[1] != null) {
                playTileStream(1, tileChannels[1]);
            }
            stopPlayer(2);
            stopPlayer(3);
            tileContainers[2].setVisibility(View.GONE);
            tileContainers[3].setVisibility(View.GONE);
            // If focus sat on a tile that is now hidden, it moves to tile 0, and the focus
            // listener then moves the audio there.
            if (focusedIndex >= 2) {
                tileContainers[0].requestFocus();
            }
        } else if (mode == 3) {
            // Tile 0 on top, tiles 2 and 3 in the bottom row
            rowBottom.setVisibility(View.VISIBLE);
            tileContainers[0].setVisibility(View.VISIBLE);
            tileContainers[1].setVisibility(View.GONE);
            stopPlayer(1);
            tileContainers[2].setVisibility(View.VISIBLE);
            tileContainers[3].setVisibility(View.VISIBLE);
            if (tileChannels[2] != null) {
                playTileStream(2, tileChannels[2]);
            }
            if (tileChannels[3] != null) {
                playTileStream(3, tileChannels[3]);
            }
            // Tile 1 is the tile hidden in this mode, so focus leaves it.
            if (focusedIndex == 1) {
                tileContainers[0].requestFocus();
            }
        } else {
            rowBottom.setVisibility(View.VISIBLE);
            tileContainers[0].setVisibility(View.VISIBLE);
            tileContainers[1].setVisibility(View.VISIBLE);
            tileContainers[2].setVisibility(View.VISIBLE);
            tileContainers[3].setVisibility(View.VISIBLE);
            // Tiles 1 to 3 are rebuilt even when already playing, because playTileStream always
            // recreates the player.
            if (tileChannels[1] != null) {
                playTileStream(1, tileChannels[1]);
            }
            if (tileChannels[2] != null) {
                playTileStream(2, tileChannels[2]);
            }
            if (tileChannels[3] != null) {
                playTileStream(3, tileChannels[3]);
            }
        }
    }

    /**
     * The database query runs on a new thread; all view and array updates are posted back to the
     * UI thread.
     */
    private void loadChannelsAndStart() {
        new Thread(() -> {
            DatabaseHelper db = DatabaseHelper.getInstance(this);
            List<Channel> channels;
            if ("ALL".equalsIgnoreCase(categoryId)) {
                channels = db.getChannels("ALL");
            } else {
                channels = db.getChannels(categoryId);
            }
            // An empty or null result for a category falls back to all channels.
            if (channels == null || channels.isEmpty()) {
                channels = db.getChannels("ALL");
            }
            List<Channel> loaded = channels == null ? new ArrayList<>() : channels;
            runOnUiThread(() -> {
                // The activity may have closed while the query ran, and its views must not be
                // touched then.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                availableChannels.clear();
                availableChannels.addAll(loaded);
                // With no channels, no tile gets a channel and no player starts.
                if (availableChannels.isEmpty()) {
                    Toast.makeText(this, "Geen kanalen gevonden", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Start at the requested channel, or at the first one if it is not in the list
                int startIndex = 0;
                for (int i = 0; i < availableChannels.size(); i++) {
                    if (availableChannels.get(i).getId() == initialStreamId) {
                        startIndex = i;
                        break;
                    }
                }
                for (int i = 0; i < MAX_TILES; i++) {
                    tileChannels[i] = availableChannels.get((startIndex + i) % availableChannels.size());
                }
                // onTileFocused is also called directly, so the audio labels and volumes are set
                // for tile 0 right after the players exist.
                startAllPlayers();
                tileContainers[0].requestFocus();
                onTileFocused(0);
            });
        }).start();
    }

    private void startAllPlayers() {
        // Starts tiles 0 to currentMode - 1 that have a channel.
        for (int i = 0; i < currentMode; i++) {
            if (tileChannels[i] != null) {
                playTileStream(i, tileChannels[i]);
            }
        }
    }

    /**
     * Ignores an out-of-range index or a null channel. Otherwise it records the channel, shows its
     * name and the spinner, releases the old player, builds a new one, and wires it to the view,
     * the listener and the media item. Retries call back into this method.
     */
    private void playTileStream(int index, Channel ch) {
        if (index < 0 || index >= MAX_TILES || ch == null) {
            return;
        }
        tileChannels[index] = ch;
        if (tvNames[index] != null) {
            tvNames[index].setText(ch.getNumber() + ". " + ch.getName());
        }
        if (loadBars[index] != null) {
            loadBars[index].setVisibility(View.VISIBLE);
        }
        // Releasing first keeps at most one player per tile.
        stopPlayer(index);
        try {
            ExoPlayer player = createLightweightPlayer();
            players[index] = player;
            if (playerViews[index] != null) {
                playerViews[index].setPlayer(player);
            }
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // READY or ENDED counts as success, so the retry budget refills and the
                    // spinner hides.
                    if (state == Player.STATE_READY || state == Player.STATE_ENDED) {
                        retryCounts[index] = 0;
                        if (loadBars[index] != null) {
                            loadBars[index].setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    // Retry twice with a delay, then show the error on the tile
                    if (retryCounts[index] < 2) {
                        // The counter is not reset by the retry itself, so errors one and two each
                        // schedule a restart after 3 s, and the third shows the error text. The
                        // players[index] == player check drops a retry if the tile was stopped or
                        // given a new player during the delay.
                        retryCounts[index]++;
                        if (loadBars[index] != null) {
                            loadBars[index].setVisibility(View.VISIBLE);
                        }
                        mainHandler.postDelayed(() -> {
                            if (!isFinishing() && !isDestroyed() && players[index] == player) {
                                playTileStream(index, ch);
                            }
                        }, 3000L);
                    } else {
                        if (loadBars[index] != null) {
                            loadBars[index].setVisibility(View.GONE);
                        }
                        if (tvNames[index] != null) {
                            tvNames[index].setText(ch.getName() + " " + getString(R.string.multiview_tile_error));
                        }
                    }
                }
            });

            String streamUrl = ch.getStreamUrl();
            // With a null or blank URL the player is created and attached, but it gets no media
            // item and never prepares.
            if (streamUrl != null && !streamUrl.trim().isEmpty()) {
                String url = StreamFormatHelper.formatUrl(this, streamUrl.trim());
                // Spaces are percent-encoded before Uri.parse.
                if (url.contains(" ")) {
                    url = url.replace(" ", "%20");
                }
                MediaItem.Builder builder = new MediaItem.Builder().setUri(Uri.parse(url));
                String lowerUrl = url.toLowerCase(Locale.ROOT);
                // MIME hints come from URL substrings, and the HLS markers are checked first, so a
                // URL that contains both ".m3u8" and ".mpd" is treated as HLS. A URL with neither
                // gets no hint, and the media source factory infers the type.
                if (lowerUrl.contains(".m3u8") || lowerUrl.contains("/hls/") || lowerUrl.contains("format=m3u8")
                        || lowerUrl.contains("type=m3u8")) {
                    builder.setMimeType("application/x-mpegURL");
                } else if (lowerUrl.contains(".mpd")) {
                    builder.setMimeType("application/dash+xml");
                }
                player.setMediaItem(builder.build());
                player.prepare();
                player.setPlayWhenReady(true);
            }
            // Only the focused tile plays audio
            player.setVolume(index == focusedIndex ? 1.0f : 0.0f);
        } catch (Exception e) {
            // A failure while building the player only hides the spinner; no retry is scheduled
            // for it.
            if (loadBars[index] != null) {
                loadBars[index].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ignores an out-of-range index; for a tile without a player it only detaches the view and
     * hides the spinner. The tile's channel is left in place for a later restart.
     */
    private void stopPlayer(int index) {
        if (index < 0 || index >= MAX_TILES) {
            return;
        }
        ExoPlayer player = players[index];
        if (player != null) {
            try {
                player.stop();
                player.release();
            } catch (Exception ignored) {
            }
            players[index] = null;
        }
        if (playerViews[index] != null) {
            playerViews[index].setPlayer(null);
        }
        if (loadBars[index] != null) {
            loadBars[index].setVisibility(View.GONE);
        }
    }

    private ExoPlayer createLightweightPlayer() {
        // Each call builds a new factory chain, with a data source from the helper that carries
        // the given user-agent string.
        DataSource.Factory dataSourceFactory = PlayerDataSourceHelper.createDataSourceFactory("TiviMate/4.7.0 (Linux; Android 11)");
        // Constant-bitrate seeking lets streams without a seek index seek by estimated position.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
                .setConstantBitrateSeekingEnabled(true)
                .setTsExtractorFlags(1);
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory, extractorsFactory);
        // Extension decoders are preferred over the platform decoders when they are available.
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
        // Small buffers to keep four simultaneous players light
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(1500, 4000, 500, 1000)
                .build();
        return new ExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setLoadControl(loadControl)
                .build();
    }

    /**
     * Updates the background and audio label of all four tiles, hidden ones included, then applies
     * the volumes.
     */
    private void onTileFocused(int index) {
        focusedIndex = index;
        for (int i = 0; i < MAX_TILES; i++) {
            boolean focused = i == index;
            tileContainers[i].setBackgroundResource(focused
                    ? R.drawable.bg_multiview_tile_focused
                    : R.drawable.bg_multiview_tile_normal);
            if (focused) {
                tvAudios[i].setText(R.string.multiview_audio_active);
                tvAudios[i].setTextColor(ThemeHelper.getAccentColor(this));
            } else {
                tvAudios[i].setText(R.string.multiview_audio_muted);
                tvAudios[i].setTextColor(getColor(R.color.text_secondary));
            }
        }
        updateAudioState();
    }

    /**
     * Touches only existing players; a player created later gets its volume inside playTileStream.
     */
    private void updateAudioState() {
        for (int i = 0; i < MAX_TILES; i++) {
            if (players[i] != null) {
                players[i].setVolume(i == focusedIndex ? 1.0f : 0.0f);
            }
        }
    }

    /**
     * Does nothing for a tile without a channel. Otherwise it releases every player before
     * PlayerActivity starts, passes the channel's URL, name, number and id together with the
     * launch category, and finishes this activity.
     */
    private void openChannelFullscreen(int index) {
        Channel channel = tileChannels[index];
        if (channel == null) {
            return;
        }
        for (int i = 0; i < MAX_TILES; i++) {
            ExoPlayer player = players[i];
            if (player != null) {
                try {
                    player.stop();
                    player.release();
                } catch (Exception ignored) {
                }
                players[i] = null;
            }
        }
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("stream_url", channel.getStreamUrl());
        intent.putExtra("channel_name", channel.getName());
        intent.putExtra("channel_num", channel.getNumber());
        intent.putExtra("stream_id", channel.getId());
        intent.putExtra("category_id", categoryId);
        startActivity(intent);
        finish();
    }

    /**
     * Loads the live categories and the picker's channel list on a worker thread, then shows a
     * dialog whose first row switches category and whose other rows are channels. The channel the
     * tile currently plays is marked as selected by id.
     */
    private void showChannelPickerForTile(int tileIndex) {
        new Thread(() -> {
            DatabaseHelper db = DatabaseHelper.getInstance(this);
            List<Category> categories = db.getCategories("live");
            List<Channel> channels;
            if (activePickerCategoryId != null && !"ALL".equalsIgnoreCase(activePickerCategoryId)) {
                channels = db.getChannels(activePickerCategoryId, 0, "server");
            } else {
                channels = db.getChannels("ALL", 0, "server");
            }
            List<Channel> pickerChannels = channels == null ? new ArrayList<>() : channels;
            runOnUiThread(() -> {
                List<DialogHelper.CardListItem> items = new ArrayList<>();
                items.add(new DialogHelper.CardListItem("FILTER", "Categorie: " + activePickerCategoryName,
                        "Druk op OK om een andere categorie of Alle Kanalen te kiezen", false, "SWITCH_CATEGORY"));
                for (Channel channel : pickerChannels) {
                    // Read on the UI thread, so the mark matches the tile's channel at the moment
                    // the dialog is built.
                    Channel current = tileChannels[tileIndex];
                    boolean selected = current != null && current.getId() == channel.getId();
                    items.add(new DialogHelper.CardListItem(String.valueOf(channel.getNumber()), channel.getName(),
                            selected, channel));
                }
                DialogHelper.showCardListDialog(this,
                        getString(R.string.multiview_pick_channel_title, tileIndex + 1),
                        "Kies een zender of wissel van categorie", items,
                        new DialogHelper.OnCardListItemClickListener() {
                            @Override
                            public void onItemClick(Dialog dialog, DialogHelper.CardListItem item, int position) {
                                dialog.dismiss();
                                // Row tags tell the rows apart: the string "SWITCH_CATEGORY" marks
                                // the filter row, and a Channel marks a channel row.
                                if ("SWITCH_CATEGORY".equals(item.tag)) {
                                    showCategorySelectionDialog(tileIndex, categories);
                                } else if (item.tag instanceof Channel) {
                                    // A tile that used up its retries gets two fresh attempts with
                                    // the new channel.
                                    retryCounts[tileIndex] = 0;
                                    playTileStream(tileIndex, (Channel) item.tag);
                                }
                            }
                        });
            });
        }).start();
    }

    /**
     * Lists an "ALL" row and then one row per non-null category. The choice updates the picker
     * category, which stays in effect for later pickers on any tile, and then reopens the channel
     * picker for the same tile, which queries the database again.
     */
    private void showCategorySelectionDialog(int tileIndex, List<Category> categories) {
        List<DialogHelper.CardListItem> items = new ArrayList<>();
        boolean allSelected = activePickerCategoryId == null || "ALL".equalsIgnoreCase(activePickerCategoryId);
        items.add(new DialogHelper.CardListItem("ALL", "Alle Kanalen", "Toon alle beschikbare live tv zenders",
                allSelected, "ALL"));
        if (categories != null) {
            for (Category category : categories) {
                if (category == null) {
                    continue;
                }
                // A category with a null id is never marked as selected.
                boolean selected = category.getId() != null && category.getId().equals(activePickerCategoryId);
                String name = CategoryFormatter.formatCategoryName(category.getName());
                items.add(new DialogHelper.CardListItem("CAT", name, "Kanaalcategorie", selected, category));
            }
        }
        DialogHelper.showCardListDialog(this, "Kies Categorie voor Multi-View",
                "Selecteer een categorie om zenders te filteren", items,
                new DialogHelper.OnCardListItemClickListener() {
                    @Override
                    public void onItemClick(Dialog dialog, DialogHelper.CardListItem item, int position) {
                        dialog.dismiss();
                        if ("ALL".equals(item.tag)) {
                            activePickerCategoryId = "ALL";
                            activePickerCategoryName = "Alle Kanalen";
                        } else if (item.tag instanceof Category) {
                            Category category = (Category) item.tag;
                            activePickerCategoryId = category.getId();
                            activePickerCategoryName = CategoryFormatter.formatCategoryName(category.getName());
                        }
                        // The channel picker reopens whichever row was chosen; a row with an
                        // unknown tag leaves the category unchanged.
                        showChannelPickerForTile(tileIndex);
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu, yellow and C keys open the channel picker for the focused tile
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_PROG_YELLOW
                || keyCode == KeyEvent.KEYCODE_C) {
            showChannelPickerForTile(focusedIndex);
            return true;
        }
        // Confirm on a mode or exit button clicks that button; confirm anywhere else opens the
        // last focused tile fullscreen.
        if (KeyUtils.isConfirmKey(keyCode)) {
            View currentFocus = getCurrentFocus();
            if (currentFocus != null && (currentFocus == btnMode2 || currentFocus == btnMode3
                    || currentFocus == btnMode4 || currentFocus == btnExit)) {
                currentFocus.performClick();
                return true;
            }
            openChannelFullscreen(focusedIndex);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Players are only paused here and keep their media, so onResume can continue them.
        for (ExoPlayer player : players) {
            if (player != null) {
                player.pause();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (int i = 0; i < MAX_TILES; i++) {
            ExoPlayer player = players[i];
            // In two-tile mode only tiles 0 and 1 resume.
            if (player != null && (currentMode != 2 || i < 2)) {
                player.play();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes queued retries first, so none can recreate a player after the release below.
        mainHandler.removeCallbacksAndMessages(null);
        for (int i = 0; i < MAX_TILES; i++) {
            if (players[i] != null) {
                players[i].release();
                players[i] = null;
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The exit transition is applied after every finish, including the one in
        // openChannelFullscreen.
        TransitionHelper.applyExitTransition(this);
    }
}
