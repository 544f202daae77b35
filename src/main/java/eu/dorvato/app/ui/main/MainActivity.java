/*
 * Drives the browse screen from intent to playback. handleIntent picks a mode, switchMode resets
 * state and calls loadCategories, which reads categories on the single io executor and selects
 * one, and openCategory builds sport tabs or calls loadContent. Channel lists come from the static
 * LRU map or the database and then get their running programme; movies and series fill poster
 * grids whose dialogs query the provider's player API. Each content load bumps loadToken, so a
 * late result never overwrites a newer choice. State such as last_category_id and the parental
 * flags is shared with the player through SharedPreferences, and every playback path ends in a
 * PlayerActivity intent.
 */
package eu.dorvato.app.ui.main;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import eu.dorvato.app.R;
import eu.dorvato.app.data.api.ImageLoader;
import eu.dorvato.app.data.api.ImdbRatingLoader;
import eu.dorvato.app.data.api.XtreamClient;
import eu.dorvato.app.data.cache.CategoryCache;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.download.VodDownloadManager;
import eu.dorvato.app.data.download.VodDownloadWorker;
import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.EpgProgram;
import eu.dorvato.app.data.model.EpgSearchResult;
import eu.dorvato.app.data.model.EpgSlot;
import eu.dorvato.app.data.model.Movie;
import eu.dorvato.app.data.model.PortalConfig;
import eu.dorvato.app.data.model.Profile;
import eu.dorvato.app.data.model.Series;
import eu.dorvato.app.data.model.SeriesEpisode;
import eu.dorvato.app.data.model.Subcategory;
import eu.dorvato.app.data.parser.M3uParser;
import eu.dorvato.app.data.profile.ProfileManager;
import eu.dorvato.app.data.provider.SourceManager;
import eu.dorvato.app.data.recording.RecordingManager;
import eu.dorvato.app.data.sport.SportScoreHelper;
import eu.dorvato.app.data.util.AutoTranslationHelper;
import eu.dorvato.app.data.util.PlaylistExpirationHelper;
import eu.dorvato.app.data.util.SmartSearchEngine;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.dialog.PinKeypadDialog;
import eu.dorvato.app.ui.guide.EpgGuideActivity;
import eu.dorvato.app.ui.home.HomeActivity;
import eu.dorvato.app.ui.player.PlayerActivity;
import eu.dorvato.app.ui.settings.SettingsActivity;
import eu.dorvato.app.ui.util.CategoryFormatter;
import eu.dorvato.app.ui.util.DialogHelper;
import eu.dorvato.app.ui.util.FocusZoom;
import eu.dorvato.app.ui.util.ThemeHelper;
import eu.dorvato.app.ui.util.TrailerDialogHelper;
import eu.dorvato.app.ui.util.TransitionHelper;
import eu.dorvato.app.ui.util.TvCategoryLayoutManager;
import eu.dorvato.app.ui.util.TvGridLayoutManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Browse screen: a sidebar with the modes (live, catch-up, movies, series) and the shortcuts
 * (search, guide, home, settings), a categories column and the content of the selected category.
 * Live and catch-up show channels, movies and series show poster grids with detail dialogs. The
 * class also owns the process-wide channel list cache that the player drawer and the splash
 * warm-up share.
 */
public class MainActivity extends BaseActivity {

    // ── CHANNEL CACHE (shared with PlayerActivity and SplashActivity) ────────────────────────────

    /** At most this many channel lists are kept; the least recently used one is dropped first. */
    private static final int MAX_CACHED_LISTS = 24;

    /**
     * Access-ordered map behind a synchronized wrapper, so get (which reorders) and put from the
     * splash warm-up thread or the player's worker thread never race.
     */
    private static final Map<String, List<Channel>> sChannelCache = Collections.synchronizedMap(
            new LinkedHashMap<String, List<Channel>>(32, 0.75f, true) {
                // With accessOrder true, every get moves its key to the tail, so the head is
                // always the least recently read or written list. LinkedHashMap calls
                // removeEldestEntry after each put, and returning true drops that head.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, List<Channel>> eldest) {
                    // Worked example: with 24 lists cached, the 25th put makes size() 25, which is
                    // above 24, so the one eldest entry is removed and the map stays at 24.
                    return size() > MAX_CACHED_LISTS;
                }
            });

    /**
     * Key of one channel list: mode ("live", "catchup", "sport"), category id (null or empty is
     * "ALL") and the sort order it was read with ("server", "alpha", ...).
     */
    public static String getItemCacheKey(String mode, String categoryId, String sortOrder) {
        // An empty or null category collapses to ALL, so "" and null share one cache entry.
        // Example: mode null, categoryId "" and sortOrder null give "live|ALL|server"; "catchup",
        // "12", "alpha" give "catchup|12|alpha".
        String cat = (categoryId == null || categoryId.isEmpty()) ? "ALL" : categoryId;
        return (mode != null ? mode : "live") + "|" + cat + "|" + (sortOrder != null ? sortOrder : "server");
    }

    /**
     * Returns the map itself, not a copy, so callers share the same entries, the same LRU order
     * and the same synchronized wrapper.
     */
    public static Map<String, List<Channel>> getMemoryChannelCache() {
        return sChannelCache;
    }

    /**
     * Reads one channel list from the database into the cache unless it is already there. Movie
     * and series modes have no channel lists and are ignored. Safe to call from any thread.
     */
    public static void prewarmChannelCache(Context ctx, String mode, String categoryId, String sortOrder) {
        // A null context or a movie/series mode returns before any key is built or the database is
        // touched.
        if (ctx == null || !isChannelMode(mode)) return;
        String key = getItemCacheKey(mode, categoryId, sortOrder);
        // This lookup also refreshes the entry's LRU position, so a list warmed again is less
        // likely to be evicted.
        List<Channel> cached = sChannelCache.get(key);
        if (cached != null && !cached.isEmpty()) return;
        DatabaseHelper db = DatabaseHelper.getInstance(ctx);
        if (db == null) return;
        // Runs on the caller's thread; the splash or player worker thread calls it, so the query
        // never blocks the UI here.
        List<Channel> list = queryChannels(db, mode, categoryId, sortOrder);
        // Empty lists are not cached, so they are read again next time.
        if (list != null && !list.isEmpty()) sChannelCache.put(key, new ArrayList<>(list));
    }

    /**
     * Only these three modes have channel lists; "vod" and "series" return false and go to the
     * poster queries instead.
     */
    private static boolean isChannelMode(String mode) {
        return "live".equals(mode) || "catchup".equals(mode) || "sport".equals(mode);
    }

    /**
     * The scoreboard ids (SPORT_ALL_TODAY, SPORT_LIVE_SCORES, ...) and the sport mode go to the
     * sport queries, catch-up to the archive query, everything else (ALL, FAV, RECENT, CUSTOM_x,
     * provider ids) to getChannels, which caps ALL at 300 rows.
     */
    private static List<Channel> queryChannels(DatabaseHelper db, String mode, String categoryId, String sort) {
        // Normalised the same way as getItemCacheKey, so the query and its cache key always
        // describe the same category.
        String id = (categoryId == null || categoryId.isEmpty()) ? "ALL" : categoryId;
        List<Channel> list;
        // A scoreboard id is sent to the sport query even when mode is "live", which is how the
        // sport tabs of a live category load their lists.
        if ("sport".equals(mode) || SportScoreHelper.isScoreboardCategory(id)) {
            list = db.getSportChannels(id, sort);
        } else if ("catchup".equals(mode)) {
            list = db.getCatchupChannels(id, sort);
        } else {
            list = db.getChannels(id, sort);
        }
        // Never returns null, so callers can call isEmpty and size on the result directly.
        return list != null ? list : new ArrayList<Channel>();
    }

    // ── SPORT RULES (same keywords as DatabaseHelper's sport queries) ────────────────────────────

    /** Channel-name keywords of DatabaseHelper.getSportWhereClause. */
    private static final String[] SPORT_CHANNEL_WORDS = {"sport", "espn", "ziggo", "viaplay", "dazn",
            "eurosport", "sky sp", "bein", "f1", "formula", "motogp", "premier", "eredivisie",
            "champions", "tnt sp", "supersport", "voetbal", "football", "boxing", "ufc", "racing",
            "darts", "tennis", "nba"};
    /** Category-name keywords of getSportWhereClause (the extra safety net on the category). */
    private static final String[] SPORT_GROUP_WORDS = {"sport", "voetbal", "football", "racing"};
    /** Positive category-name keywords of getSportCategoryWhereClause. */
    private static final String[] SPORT_CATEGORY_WORDS = {"sport", "voetbal", "football", "soccer",
            "racing", "f1", "formula", "formule", "motogp", "espn", "ziggo", "viaplay", "dazn",
            "eurosport", "sky sp", "bein", "tnt sp", "supersport", "ufc", "boxing", "tennis", "darts", "nba"};
    /** Negative category-name keywords of getSportCategoryWhereClause. */
    private static final String[] NON_SPORT_CATEGORY_WORDS = {"film", "serie", "movie", "info", "nieuws",
            "news", "kids", "kinderen", "xxx", "adult", "18+"};

    /**
     * True for the synthetic scoreboard rows and for channels that the sport queries select: a
     * sport keyword in the channel name or in the name of its category. Case is ignored, like
     * SQLite LIKE does for ASCII.
     */
    public static boolean isSportChannel(Channel channel) {
        // A null channel is never sport, so callers can pass unchecked list entries.
        if (channel == null) return false;
        if (SportScoreHelper.isScoreboardCategory(channel.getCategoryId())) return true;
        // Substring match on the lower-cased name: "Ziggo Sport 2" matches "ziggo", and any name
        // containing "f1" or "nba" anywhere also matches.
        if (containsAny(channel.getName(), SPORT_CHANNEL_WORDS)) return true;
        // getCategoryName answers from its RAM cache on the main thread and never blocks there.
        DatabaseHelper db = DatabaseHelper.getInstance(null);
        // The category name is matched only against the short group list, not the longer channel
        // keyword list.
        return db != null && containsAny(db.getCategoryName(channel.getCategoryId()), SPORT_GROUP_WORDS);
    }

    /** Provider live categories that getSportCategories would list. */
    private static boolean isSportCategory(Category cat) {
        // Categories without an id cannot be matched to a sport list and are excluded.
        if (cat == null || cat.getId() == null) return false;
        String id = cat.getId();
        // The synthetic ALL, FAV and RECENT rows and user-made CUSTOM_ groups never get sport
        // tabs, whatever their names say.
        if ("ALL".equals(id) || "FAV".equals(id) || "RECENT".equals(id) || id.startsWith("CUSTOM_")) return false;
        // A negative word vetoes a positive one. Example: "Sport Films" contains "sport" but also
        // "film", so it returns false; "Eredivisie Voetbal" contains "voetbal" and no negative
        // word, so it returns true.
        return containsAny(cat.getName(), SPORT_CATEGORY_WORDS) && !containsAny(cat.getName(), NON_SPORT_CATEGORY_WORDS);
    }

    /**
     * Lower-cases with Locale.ROOT so the match does not depend on the device language; every
     * keyword list is already lower case, so only the text needs converting.
     */
    private static boolean containsAny(String text, String[] words) {
        if (text == null || text.isEmpty()) return false;
        String lower = text.toLowerCase(Locale.ROOT);
        for (String w : words) {
            if (lower.contains(w)) return true;
        }
        return false;
    }

    // ── STATE ────────────────────────────────────────────────────────────────────────────────────

    private static final String[] MODES = {"live", "catchup", "vod", "series"};
    /**
     * Channel grid columns; list view uses span 1.
     */
    private static final int CHANNEL_GRID_SPAN = 4;
    /**
     * Movies and series always use this five-column grid.
     */
    private static final int POSTER_GRID_SPAN = 5;

    private DatabaseHelper db;
    private SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Database work runs here one job at a time; results are posted back to the UI thread. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /** Bumped for every content load; a result whose token is no longer current is dropped. */
    private int loadToken = 0;
    /**
     * Bumped by each runSearch; a search thread whose token is no longer current does not touch
     * the result list.
     */
    private int searchToken = 0;

    private String mode = "live";
    private String sortOrder = "server";
    private Category currentCategory;
    /**
     * Id of a channel to focus once its list is shown; -1 or 0 means none. showChannels consumes
     * it and resets it to -1.
     */
    private int pendingChannelFocusId = -1;
    /**
     * Read by loadCategories and showChannels: true puts focus on the categories and only scrolls
     * a target channel into view, false lets the channel itself take focus.
     */
    private boolean focusCategoriesOnLoad = true;
    /** Set when RIGHT leaves the categories while their content is still loading. */
    private boolean focusContentOnLoad = false;
    /**
     * Last focused row of the content grid, used by focusContent to return to the same item; reset
     * to 0 on every new content load.
     */
    private int lastContentPosition = 0;

    private LinearLayout sidebar;
    private RecyclerView rvCategories, rvTabs, rvContent;
    private TextView tvContentTitle, tvContentCount, tvEmpty;
    private TextView tvPreviewName, tvPreviewProgram;
    private ProgressBar pbLoading;
    private Button btnViewToggle;
    private View banner, miniPlayerFrame;
    private PlayerView miniPlayerView;
    private ExoPlayer miniPlayer;
    /**
     * Non-null exactly while the in-app mini player is showing; the banner, back key and focus
     * code all branch on it.
     */
    private Channel miniPlayerChannel;

    private final List<Category> categories = new ArrayList<>();
    private final List<Channel> channels = new ArrayList<>();
    private final List<Movie> movies = new ArrayList<>();
    private final List<Series> seriesList = new ArrayList<>();
    private CategoryAdapter categoryAdapter;
    private SubcategoryAdapter tabAdapter;
    private ChannelAdapter channelAdapter;
    private MovieAdapter movieAdapter;
    private SeriesAdapter seriesAdapter;

    /**
     * Categories reloaded after a sync, visibility or sort changes, recording state changes: the
     * cached channel lists may be stale, so the categories and the open content are read again.
     */
    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast can arrive while the activity is closing; reloading then would post
            // results to dead views.
            if (isFinishing() || isDestroyed()) return;
            reloadAll();
        }
    };

    /** An expired or refused account, as the sync reports it while this screen is shown: the expiry dialog, as the player shows it. */
    private final XtreamClient.SyncListener syncListener = new XtreamClient.SyncListener() {
        @Override public void onSyncStatus(String status) {}
        // The listener runs on whichever thread reports the sync, so the dialog is posted to the
        // UI thread.
        @Override public void onPlaylistExpired(PortalConfig config) {
            runOnUiThread(() -> PlaylistExpirationHelper.showExpiredDialog(MainActivity.this, config, null));
        }
    };

    /** CategoryCache's invalidation count when the categories were last loaded. */
    private int categoryGeneration;

    /** The kids filter and the favourites belong to the profile, so a profile switch reloads too. */
    private final ProfileManager.OnProfileChangeListener profileListener = p -> runOnUiThread(() -> {
        // Same guard as reloadReceiver, applied on the UI thread where the views live.
        if (!isFinishing() && !isDestroyed()) reloadAll();
    });

    // ── LIFECYCLE ────────────────────────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The database singleton and preferences must exist before setupLists, which reads
        // channel_grid_view from prefs.
        db = DatabaseHelper.getInstance(this);
        prefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
        // SearchAdapter uses the context-free getInstance(), so the loader is initialised here.
        ImageLoader.getInstance(this);

        // All views are looked up before setupSidebar and setupLists, which attach listeners to
        // them.
        sidebar = findViewById(R.id.sidebar_nav);
        rvCategories = findViewById(R.id.col_categories);
        rvTabs = findViewById(R.id.rv_subcategories);
        rvContent = findViewById(R.id.rv_content);
        tvContentTitle = findViewById(R.id.tv_content_title);
        tvContentCount = findViewById(R.id.tv_content_count);
        tvEmpty = findViewById(R.id.tv_content_empty);
        pbLoading = findViewById(R.id.pb_content_loading);
        btnViewToggle = findViewById(R.id.btn_view_toggle);
        banner = findViewById(R.id.layout_live_preview_banner);
        tvPreviewName = findViewById(R.id.tv_preview_name);
        tvPreviewProgram = findViewById(R.id.tv_preview_program);
        miniPlayerFrame = findViewById(R.id.fl_mini_player);
        miniPlayerView = findViewById(R.id.pv_mini_player);

        // Both must run before handleIntent, because switchMode touches the adapters, the view
        // toggle and the banner that these calls create.
        setupSidebar();
        setupLists();

        // In-process broadcast, sent when a sync has written new categories.
        LocalBroadcastManager.getInstance(this).registerReceiver(reloadReceiver,
                new IntentFilter("eu.dorvato.categories.reloaded"));
        IntentFilter global = new IntentFilter("eu.dorvato.visibility.changed");
        global.addAction(RecordingManager.ACTION_RECORDING_STATE_CHANGED);
        // Registered as not exported, so only broadcasts from inside the app reach it. The same
        // receiver object is also registered locally, which is why onDestroy unregisters it twice.
        ContextCompat.registerReceiver(this, reloadReceiver, global, ContextCompat.RECEIVER_NOT_EXPORTED);
        ProfileManager.addProfileChangeListener(profileListener);

        // first=true restores the last category and channel when the intent carries no targets.
        handleIntent(getIntent(), true);
        handlePlaylistFlags();
        // The start-up choice is asked once per process; backing out keeps the active profile.
        if (ProfileManager.isProfilePickerOnStartupEnabled(this) && !ProfileManager.isSessionProfileSelected()) {
            // Set before the picker opens, so a second creation of this screen in the same process
            // does not ask again.
            ProfileManager.setSessionProfileSelected(true);
            showProfilePicker();
        }
    }

    /** "Who is watching": choosing another profile goes through SettingsActivity.chooseProfile (its PIN first). */
    private void showProfilePicker() {
        // Captured once; the tick and the comparison in the click handler both use the profile
        // that was active when the list was built.
        final String activeId = ProfileManager.getActiveProfile(this).getId();
        List<DialogHelper.CardListItem> items = new ArrayList<>();
        for (Profile p : ProfileManager.getProfiles(this)) {
            boolean active = p.getId().equals(activeId);
            // Badge precedence: the active profile shows ACTIEF even when it is also a kids
            // profile.
            items.add(new DialogHelper.CardListItem(active ? "ACTIEF" : p.isKids() ? "KIDS" : null, p.getName(),
                    p.hasPin() ? "Met PIN" : null, active, p));
        }
        DialogHelper.showCardListDialog(this, "Wie kijkt er?", null, items, (dialog, item, position) -> {
            DialogHelper.markDialogDismissed();
            dialog.dismiss();
            Profile p = (Profile) item.tag;
            // Choosing the profile that is already active just closes the dialog.
            if (!p.getId().equals(activeId)) SettingsActivity.chooseProfile(this, p, null);
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Callers use CLEAR_TOP|SINGLE_TOP, so a running instance receives their extras here.
        setIntent(intent);
        // first=false: without mode or targets the current mode stays and only focus may change.
        handleIntent(intent, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The player's PiP fallback asks for the in-app mini player with the channel it played.
        if (prefs.getBoolean("in_app_mini_player", false)) {
            // The mini player reads the channel the player last played; the default 0 makes
            // getChannelById find nothing and showMiniPlayer then returns.
            final int channelId = prefs.getInt("last_active_channel_id", 0);
            // Cleared at once, so a later resume does not start the mini player a second time.
            prefs.edit().putBoolean("in_app_mini_player", false).apply();
            io.execute(() -> {
                // The lookup runs on io and the result is posted back, because the player must be
                // built on the UI thread.
                final Channel ch = db.getChannelById(channelId);
                runOnUiThread(() -> showMiniPlayer(ch));
            });
        } else if (miniPlayer != null && miniPlayerChannel != null) {
            // Resumes the mini player that onPause paused.
            miniPlayer.play();
        }
        // Leaving live playback asks this screen to put focus back on the categories.
        if (prefs.getBoolean("focus_category_on_resume", false)) {
            prefs.edit().putBoolean("focus_category_on_resume", false).apply();
            focusCategories();
        }
        // Highlights the channel the player last played; -1 clears the highlight when none was
        // saved.
        if (channelAdapter != null) channelAdapter.setPlayingChannelId(prefs.getInt("last_active_channel_id", -1));
        // Resume badges change after watching, so the poster grids read their snapshot again.
        if (movieAdapter != null && rvContent.getAdapter() == movieAdapter) {
            movieAdapter.refreshResumeCache();
            movieAdapter.notifyDataSetChanged();
        } else if (seriesAdapter != null && rvContent.getAdapter() == seriesAdapter) {
            seriesAdapter.refreshResumeCache();
            seriesAdapter.notifyDataSetChanged();
        }
        // The last-channel text would overwrite the mini player's label, so it is shown only when
        // no mini player runs.
        if (miniPlayerChannel == null) showLastChannelBanner();
        // Added on every resume and removed in onPause, so expiry dialogs only appear while this
        // screen is in front.
        XtreamClient.addSyncListener(syncListener);
        // An expiry the sync found while this screen was not in front
        PlaylistExpirationHelper.checkExpirationAsync(this, (expired, playlist) -> {
            if (expired) PlaylistExpirationHelper.showExpiredDialog(this, playlist, null);
        });
        // Another screen (the player's custom groups) changed the categories meanwhile
        if (categoryGeneration != CategoryCache.getGeneration()) reloadAll();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the add in onResume; without it a sync running behind the player would still
        // open dialogs here.
        XtreamClient.removeSyncListener(syncListener);
        if (miniPlayer != null) {
            // Paused, not stopped, so onResume can continue the same stream.
            try { miniPlayer.pause(); } catch (Exception ignored) {}
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ProfileManager.removeProfileChangeListener(profileListener);
        try { LocalBroadcastManager.getInstance(this).unregisterReceiver(reloadReceiver); } catch (Exception ignored) {}
        try { unregisterReceiver(reloadReceiver); } catch (Exception ignored) {}
        // Drops a pending search debounce so it cannot run on a destroyed dialog.
        handler.removeCallbacksAndMessages(null);
        if (miniPlayer != null) {
            // The player holds decoders and network resources, so it is stopped and released here;
            // stopMiniPlayer only stops it so it can be reused.
            try { miniPlayer.stop(); miniPlayer.release(); } catch (Exception ignored) {}
            miniPlayer = null;
        }
        // Interrupts a running database job and drops queued ones; their UI posts are also guarded
        // by isDestroyed or isFinishing checks.
        io.shutdownNow();
    }

    @Override
    public void onBackPressed() {
        // Back walks outwards: mini player, content, categories, sidebar, then the exit question.
        View focus = getCurrentFocus();
        if (miniPlayerChannel != null) {
            stopMiniPlayer();
        } else if (isInside(focus, rvContent) || isInside(focus, rvTabs) || isInside(focus, banner)) {
            focusCategories();
        } else if (isInside(focus, rvCategories)) {
            focusSidebar();
        } else {
            DialogHelper.showConfirmationCard(this, "Afsluiten", "Wil je de app afsluiten?",
                    "Afsluiten", this::finishAffinity, "Annuleren", null);
        }
    }

    // ── INTENT AND MODES ─────────────────────────────────────────────────────────────────────────

    /**
     * Applies mode, expand_sidebar, focus_categories, target_category_id and target_channel_id. A
     * new intent without a mode or targets keeps the current mode. On the first start without
     * targets the last category and the last watched live channel are restored.
     */
    private void handleIntent(Intent intent, boolean first) {
        if (intent == null) return;
        String newMode = intent.getStringExtra("mode");
        String targetCat = intent.getStringExtra("target_category_id");
        // Read from every intent, so an intent without target_channel_id clears an older pending
        // target.
        pendingChannelFocusId = intent.getIntExtra("target_channel_id", -1);
        boolean known = false;
        for (String m : MODES) if (m.equals(newMode)) known = true;
        // Targets without a mode come from live playback.
        if (!known) newMode = first || targetCat != null || pendingChannelFocusId > 0 ? "live" : mode;

        // Worked example: a cold start with no extras gives newMode "live", targetCat null and a
        // pending id of -1, so the id saved as last_channel_id becomes the channel to focus.
        if (first && targetCat == null && pendingChannelFocusId <= 0 && "live".equals(newMode)) {
            pendingChannelFocusId = prefs.getInt("last_channel_id", -1);
        }
        // A target channel gets the focus unless the caller asks for the categories.
        focusCategoriesOnLoad = pendingChannelFocusId <= 0 || intent.getBooleanExtra("focus_categories", false);
        setSidebarExpanded(intent.getBooleanExtra("expand_sidebar", false));

        // A new intent with the same mode and no category only moves focus. Example: current mode
        // "vod", intent mode "vod" without target, so switchMode is skipped and the categories get
        // focus.
        if (first || !newMode.equals(mode) || targetCat != null) {
            switchMode(newMode, targetCat);
        } else if (focusCategoriesOnLoad) {
            focusCategories();
        }
    }

    private void switchMode(String newMode, String targetCategoryId) {
        mode = newMode;
        sortOrder = prefs.getString("sort_order", "server");
        // Clearing the category makes userSwitchMode treat a second tap as a real switch until a
        // category is open again.
        currentCategory = null;
        // Invalidates content loads still running for the previous mode.
        ++loadToken;
        updateSidebarStyles();
        boolean channelMode = isChannelMode(mode);
        // The list/grid toggle only applies to channel lists.
        btnViewToggle.setVisibility(channelMode ? View.VISIBLE : View.GONE);
        // The banner stays visible in movie and series modes while the mini player runs, since it
        // holds the player's label.
        banner.setVisibility(channelMode || miniPlayerChannel != null ? View.VISIBLE : View.GONE);
        rvTabs.setVisibility(View.GONE);
        // A null adapter empties the content column until the new category loads.
        showContentAdapter(null, 1);
        String wanted = targetCategoryId;
        // The per-mode key is written by openCategory; for live the player's last_category_id
        // fills in before this screen has saved one, and other modes fall back to ALL.
        if (wanted == null) {
            // The player's last category is the fallback for live until this screen saved one.
            wanted = prefs.getString("last_category_id_" + mode,
                    "live".equals(mode) ? prefs.getString("last_category_id", "ALL") : "ALL");
        }
        // rebuild=false lets CategoryCache answer without a database read.
        loadCategories(wanted, false);
    }

    // ── SIDEBAR ──────────────────────────────────────────────────────────────────────────────────

    private static final int[] NAV_IDS = {R.id.nav_live, R.id.nav_catchup, R.id.nav_vod, R.id.nav_series,
            R.id.nav_search, R.id.nav_guide, R.id.nav_home, R.id.nav_settings};

    private void setupSidebar() {
        for (int id : NAV_IDS) {
            View item = findViewById(id);
            if (item == null) continue;
            // Each item dispatches on its own id, so one listener serves all eight.
            item.setOnClickListener(v -> onNavClick(v.getId()));
            // Restyles only the item whose focus changed; updateSidebarStyles restyles all after a
            // mode switch.
            item.setOnFocusChangeListener((v, hasFocus) -> styleNavItem(v));
        }
        // Moving into the sidebar unfolds its labels, moving into the content folds them to icons;
        // the categories keep the state, so expand_sidebar holds until the user goes further. The
        // window's own first focus (old focus null) changes nothing.
        getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener((oldFocus, newFocus) -> {
            // Also skips focus leaving the window, when newFocus is null.
            if (oldFocus == null || newFocus == null) return;
            if (isInside(newFocus, sidebar)) setSidebarExpanded(true);
            else if (isInside(newFocus, rvContent) || isInside(newFocus, rvTabs) || isInside(newFocus, banner)) setSidebarExpanded(false);
        });
    }

    private void onNavClick(int id) {
        if (id == R.id.nav_live) userSwitchMode("live");
        else if (id == R.id.nav_catchup) userSwitchMode("catchup");
        else if (id == R.id.nav_vod) userSwitchMode("vod");
        else if (id == R.id.nav_series) userSwitchMode("series");
        else if (id == R.id.nav_search) showSearch();
        else if (id == R.id.nav_guide) {
            Intent intent = new Intent(this, EpgGuideActivity.class);
            // The guide gets the open category only in channel modes; from movies or series it
            // opens without one.
            if (isChannelMode(mode) && currentCategory != null) intent.putExtra("category_id", currentCategory.getId());
            startActivity(intent);
        } else if (id == R.id.nav_home) {
            startActivity(new Intent(this, HomeActivity.class));
        } else if (id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            // Applied right after startActivity so it replaces the default animation of that
            // start.
            TransitionHelper.applyDrawerEnterTransition(this);
        }
    }

    private void userSwitchMode(String newMode) {
        pendingChannelFocusId = -1;
        focusCategoriesOnLoad = true;
        // Tapping the active mode with a category already open only returns focus instead of
        // reloading everything.
        if (newMode.equals(mode) && currentCategory != null) {
            focusCategories();
        } else {
            switchMode(newMode, null);
        }
    }

    private void setSidebarExpanded(boolean expanded) {
        for (int id : NAV_IDS) {
            View item = findViewById(id);
            // Each nav item is a group whose second child is its label; an item with fewer
            // children is left as it is.
            View label = (item instanceof ViewGroup && ((ViewGroup) item).getChildCount() > 1) ? ((ViewGroup) item).getChildAt(1) : null;
            if (label != null) label.setVisibility(expanded ? View.VISIBLE : View.GONE);
        }
    }

    private void updateSidebarStyles() {
        for (int id : NAV_IDS) {
            View item = findViewById(id);
            if (item != null) styleNavItem(item);
        }
    }

    /** Focus gives the selected pill, the current mode the active look. */
    private void styleNavItem(View item) {
        int id = item.getId();
        // Only the four mode items can be active; search, guide, home and settings never get the
        // active look.
        boolean active = (id == R.id.nav_live && "live".equals(mode)) || (id == R.id.nav_catchup && "catchup".equals(mode))
                || (id == R.id.nav_vod && "vod".equals(mode)) || (id == R.id.nav_series && "series".equals(mode));
        // Assumes every nav item is a ViewGroup with the icon as child 0 and an optional label as
        // child 1.
        ViewGroup group = (ViewGroup) item;
        ImageView icon = group.getChildAt(0) instanceof ImageView ? (ImageView) group.getChildAt(0) : null;
        TextView label = group.getChildCount() > 1 && group.getChildAt(1) instanceof TextView ? (TextView) group.getChildAt(1) : null;
        ThemeHelper.styleSidebarItem(item, item.hasFocus(), active, 0, icon, label);
    }

    private void focusSidebar() {
        // Lands on the item of the current mode; any other mode value falls back to live.
        int id = "catchup".equals(mode) ? R.id.nav_catchup : "vod".equals(mode) ? R.id.nav_vod
                : "series".equals(mode) ? R.id.nav_series : R.id.nav_live;
        View item = findViewById(id);
        if (item != null) item.requestFocus();
    }

    // ── LISTS ────────────────────────────────────────────────────────────────────────────────────

    private void setupLists() {
        TvCategoryLayoutManager catLayout = new TvCategoryLayoutManager(this);
        catLayout.setRecyclerView(rvCategories);
        // RIGHT at the edge of the categories falls through to the content column.
        catLayout.setRightFallbackView(rvContent);
        rvCategories.setLayoutManager(catLayout);
        rvCategories.setItemAnimator(null);
        // Clicks pass fromUser=true, so a locked category asks for the PIN instead of being
        // skipped.
        categoryAdapter = new CategoryAdapter(categories, (cat, pos) -> selectCategory(cat, pos, true));
        categoryAdapter.setOnCategoryNavigationListener(new CategoryAdapter.OnCategoryNavigationListener() {
            @Override public void onNavigateRight() { focusContent(); }
            @Override public void onNavigateLeft() { focusSidebar(); }
        });
        rvCategories.setAdapter(categoryAdapter);

        rvTabs.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Starts empty; showSportTabs fills it when a live sport category opens.
        tabAdapter = new SubcategoryAdapter(new ArrayList<Subcategory>(), (sub, pos) -> openTab(sub));
        tabAdapter.setOnNavListener(new SubcategoryAdapter.OnNavListener() {
            @Override public void onNavigateLeft() { focusCategories(); }
            @Override public void onNavigateDown() { focusContent(); }
        });
        rvTabs.setAdapter(tabAdapter);

        rvContent.setItemAnimator(null);
        channelAdapter = new ChannelAdapter(channels, this::onChannelClicked, new ChannelAdapter.OnChannelFocusListener() {
            @Override public void onChannelFocus(Channel channel) { showChannelInBanner(channel); }
            @Override public void onChannelFocus(Channel channel, int position) {
                // Stored so focusContent can return to the row that was last focused.
                lastContentPosition = position;
                showChannelInBanner(channel);
            }
        });
        // The saved view choice is applied before any channels are shown.
        channelAdapter.setGridView(prefs.getBoolean("channel_grid_view", false));
        channelAdapter.setOnChannelLongClickListener(ch -> {
            showChannelOptions(ch);
            return true;
        });
        // UP from the first row leaves the grid for the tabs or the banner, see focusAboveContent.
        channelAdapter.setOnChannelNavigationListener(new ChannelAdapter.OnChannelNavigationListener() {
            @Override public void onNavigateLeft() { focusCategories(); }
            @Override public void onNavigateUpFromTop() { focusAboveContent(); }
        });

        movieAdapter = new MovieAdapter(movies, this::showMovieDetail, new MovieAdapter.OnMovieFocusListener() {
            @Override public void onMovieFocus(Movie movie) {}
            // Only the position is kept; movies have no banner preview.
            @Override public void onMovieFocus(Movie movie, int position) { lastContentPosition = position; }
        });
        seriesAdapter = new SeriesAdapter(seriesList, this::showSeriesDetail, new SeriesAdapter.OnSeriesFocusListener() {
            @Override public void onSeriesFocus(Series item) {}
            @Override public void onSeriesFocus(Series item, int position) { lastContentPosition = position; }
        });
        // Movies and series share the same LEFT and UP behaviour; the series listener forwards to
        // this one.
        MovieAdapter.OnNavListener posterNav = new MovieAdapter.OnNavListener() {
            @Override public void onNavigateLeft() { focusCategories(); }
            @Override public void onNavigateUpFromTop() { focusAboveContent(); }
        };
        movieAdapter.setOnNavListener(posterNav);
        seriesAdapter.setOnNavListener(new SeriesAdapter.OnNavListener() {
            @Override public void onNavigateLeft() { posterNav.onNavigateLeft(); }
            @Override public void onNavigateUpFromTop() { posterNav.onNavigateUpFromTop(); }
        });

        // The button names the view it switches to, not the current one.
        btnViewToggle.setText(channelAdapter.isGridView() ? "Lijst" : "Raster");
        btnViewToggle.setOnClickListener(v -> {
            boolean grid = !channelAdapter.isGridView();
            prefs.edit().putBoolean("channel_grid_view", grid).apply();
            channelAdapter.setGridView(grid);
            btnViewToggle.setText(grid ? "Lijst" : "Raster");
            // When posters are showing the new choice is only stored; showChannels applies it on
            // the next channel load.
            if (rvContent.getAdapter() == channelAdapter) showContentAdapter(channelAdapter, grid ? CHANNEL_GRID_SPAN : 1);
        });
        // Zooms the banner while focused, like the other focusable cards.
        banner.setOnFocusChangeListener((v, hasFocus) -> FocusZoom.apply(v, hasFocus));
        // The banner opens the mini player's channel full screen, or resumes the last channel.
        banner.setOnClickListener(v -> {
            // With a mini player the banner goes full screen on the mini player's channel;
            // otherwise it resumes the last saved channel.
            if (miniPlayerChannel != null) playChannel(miniPlayerChannel, prefs.getString("last_category_id", "ALL"));
            else resumeLastChannel();
        });
    }

    /** Sets the adapter with a list (span 1) or grid layout; the categories are the left fallback. */
    private void showContentAdapter(RecyclerView.Adapter<?> adapter, int span) {
        RecyclerView.LayoutManager current = rvContent.getLayoutManager();
        // Reuses the current manager when it already fits. Example: channel grid with span 4 and
        // then a movie grid with span 5 do not match, so a new TvGridLayoutManager with 5 columns
        // is made; list to list keeps the existing TvCategoryLayoutManager.
        boolean sameLayout = span > 1
                ? current instanceof TvGridLayoutManager && ((TvGridLayoutManager) current).getSpanCount() == span
                : current instanceof TvCategoryLayoutManager;
        if (!sameLayout) {
            if (span > 1) {
                TvGridLayoutManager grid = new TvGridLayoutManager(this, span);
                grid.setRecyclerView(rvContent);
                grid.setLeftFallbackView(rvCategories);
                rvContent.setLayoutManager(grid);
            } else {
                TvCategoryLayoutManager list = new TvCategoryLayoutManager(this);
                list.setRecyclerView(rvContent);
                list.setLeftFallbackView(rvCategories);
                rvContent.setLayoutManager(list);
            }
        }
        // Setting the same adapter again would reset the view, so it is only set when it changes.
        if (rvContent.getAdapter() != adapter) rvContent.setAdapter(adapter);
    }

    // ── CATEGORIES ───────────────────────────────────────────────────────────────────────────────

    /**
     * Categories come from CategoryCache; on a miss (or when rebuild is asked) they are built from
     * the database and put back into the cache. CategoryCache types equal the mode names.
     */
    private void loadCategories(final String wantedId, final boolean rebuild) {
        // Mode and sort are captured, so the background read and the later mode check use the
        // values of this call.
        final String type = mode;
        final String sort = sortOrder;
        // Stored before reading, so a change made by another screen after this point is seen by
        // onResume and reloads again.
        categoryGeneration = CategoryCache.getGeneration();
        showLoading(true);
        io.execute(() -> {
            // rebuild skips the cache entirely; a null or empty answer also counts as a miss.
            List<Category> list = rebuild ? null : CategoryCache.getCategories(this, type, sort);
            if (list == null || list.isEmpty()) {
                list = CategoryCache.buildCategoriesFromDb(this, type, sort);
                // The freshly built list is stored, so the next visit of this mode reads it from
                // the cache.
                CategoryCache.putCategories(this, type, sort, list);
            }
            final List<Category> result = list != null ? list : new ArrayList<Category>();
            runOnUiThread(() -> {
                // A result for a mode the user already left is dropped, so it cannot fill the
                // other mode's column.
                if (isFinishing() || isDestroyed() || !type.equals(mode)) return;
                categories.clear();
                categories.addAll(result);
                categoryAdapter.setCategories(categories);
                int pos = 0;
                // The loop stops at the first match after index 0. Example: wanted "7" at index 3
                // gives pos 3; an id not in the list leaves pos 0, the first category.
                for (int i = 0; i < categories.size() && pos == 0; i++) {
                    if (wantedId != null && wantedId.equals(categories.get(i).getId())) pos = i;
                }
                // An automatic choice never opens a locked category; the first open one is taken.
                if (!categories.isEmpty() && isLocked(categories.get(pos))) {
                    // Walks to the first unlocked category. If every category is locked pos stops
                    // at the last one, and selectCategory with fromUser=false then only hides the
                    // spinner.
                    pos = 0;
                    while (pos < categories.size() - 1 && isLocked(categories.get(pos))) pos++;
                }
                if (categories.isEmpty()) {
                    showLoading(false);
                    showEmpty("Geen categorieën beschikbaar");
                } else {
                    // fromUser=false: a locked choice never shows the PIN dialog on its own.
                    selectCategory(categories.get(pos), pos, false);
                }
                if (focusCategoriesOnLoad) {
                    // A target channel still loading reads the flag when its list arrives.
                    focusCategoriesOnLoad = pendingChannelFocusId > 0;
                    focusCategories();
                }
            });
        });
    }

    /** Reloads categories and the open content after data changed elsewhere. */
    private void reloadAll() {
        // Every cached channel list may be stale after the change, so all are dropped, not only
        // the open one.
        sChannelCache.clear();
        sortOrder = prefs.getString("sort_order", "server"); // the quick preferences change it and broadcast
        // A background reload never moves the focus.
        focusCategoriesOnLoad = false;
        // The open category is kept when it still exists; rebuild=true bypasses CategoryCache.
        loadCategories(currentCategory != null ? currentCategory.getId() : null, true);
    }

    /**
     * A category is locked when parental control is on (default) and it is locked in the database
     * or has a sensitive name, unless it was unlocked with the PIN in this session.
     */
    private boolean isLocked(Category cat) {
        // Parental control defaults to on when the preference was never written.
        if (cat == null || !prefs.getBoolean("parental_enabled", true)) return false;
        // A category unlocked with the PIN in this process stays open, here and in the player,
        // which shares the same set.
        if (PlayerActivity.sessionUnlockedCategories.contains(cat.getId())) return false;
        // Catch-up categories are checked under the live type in the database.
        String dbType = "catchup".equals(mode) ? "live" : mode;
        return cat.isLocked() || DatabaseHelper.isSensitiveName(cat.getName())
                || (cat.getId() != null && db.isCategoryLocked(cat.getId(), dbType));
    }

    private void selectCategory(final Category cat, final int pos, boolean fromUser) {
        if (cat == null) return;
        if (isLocked(cat)) {
            // An automatic selection of a locked category leaves the content empty and just hides
            // the spinner.
            if (!fromUser) {
                showLoading(false);
                return;
            }
            PinKeypadDialog.show(this, displayName(cat), "Deze categorie is vergrendeld. Voer de pincode in.", () -> {
                // Recorded before opening, so isLocked, the channel checks and the player intent
                // all see it as unlocked.
                PlayerActivity.sessionUnlockedCategories.add(cat.getId());
                openCategory(cat, pos);
            });
            return;
        }
        openCategory(cat, pos);
    }

    private void openCategory(Category cat, int pos) {
        currentCategory = cat;
        categoryAdapter.setSelectedPosition(pos);
        tvContentTitle.setText(displayName(cat));
        // Read before it is overwritten: a scoreboard tab open last time is opened again.
        String lastTab = "sport".equals(prefs.getString("last_browsed_mode", "")) ? prefs.getString("last_category_id_sport", "") : "";
        // Both keys are written before loading, so switchMode and the next start reopen this
        // category.
        prefs.edit().putString("last_browsed_mode", mode).putString("last_category_id_" + mode, cat.getId()).apply();
        // Sport tabs only exist in live mode; catch-up never shows them.
        if ("live".equals(mode) && isSportCategory(cat)) {
            showSportTabs(cat, lastTab);
        } else {
            rvTabs.setVisibility(View.GONE);
            loadContent(cat.getId(), mode);
        }
    }

    /**
     * Same name the category list shows, so the title and the list agree.
     */
    private String displayName(Category cat) {
        return CategoryFormatter.isCleanNamesEnabled(this) ? CategoryFormatter.formatCategoryName(cat.getName()) : cat.getName();
    }

    /**
     * A live sport category gets tabs: its own channels first, then the scoreboard lists of the
     * "sport" categories (all today, live scores, finished, upcoming), lastTab preselected.
     */
    private void showSportTabs(final Category cat, final String lastTab) {
        final String sort = sortOrder;
        io.execute(() -> {
            final List<Subcategory> tabs = new ArrayList<>();
            // The first tab filters on the category's own id, giving its channels.
            tabs.add(new Subcategory(cat.getId(), "Zenders", cat.getId(), cat.getChannelCount()));
            // Reads only the cache; when the sport categories were never cached there is just the
            // channel tab.
            List<Category> sport = CategoryCache.getCategories(this, "sport", sort);
            if (sport != null) {
                for (Category s : sport) tabs.add(new Subcategory(s.getId(), s.getName(), s.getId(), s.getChannelCount()));
            }
            runOnUiThread(() -> {
                // Identity check: the tabs are dropped when another category was opened while they
                // were built.
                if (cat != currentCategory) return;
                int selected = 0;
                // The last tab whose id equals lastTab wins; an empty lastTab matches nothing, so
                // the channel tab (index 0) is selected.
                for (int i = 0; i < tabs.size(); i++) if (tabs.get(i).getId().equals(lastTab)) selected = i;
                tabAdapter.setItems(tabs);
                tabAdapter.setSelectedPosition(selected);
                rvTabs.setVisibility(View.VISIBLE);
                // Opening the tab starts the content load, so the tab list and the content always
                // agree.
                openTab(tabs.get(selected));
            });
        });
    }

    /** The channel tab loads the category; a scoreboard tab loads its sport list. */
    private void openTab(Subcategory tab) {
        if (tab == null || currentCategory == null) return;
        // The filter key, not the tab id, decides what loads.
        String key = tab.getFilterKey();
        boolean scoreboard = SportScoreHelper.isScoreboardCategory(key);
        // Saved so openCategory can reopen this scoreboard tab next time; a channel tab resets the
        // mode to live.
        SharedPreferences.Editor ed = prefs.edit().putString("last_browsed_mode", scoreboard ? "sport" : "live");
        if (scoreboard) ed.putString("last_category_id_sport", key);
        ed.apply();
        // Scoreboard tabs load through the sport query, the channel tab as a plain live list.
        loadContent(key, scoreboard ? "sport" : "live");
    }

    // ── CONTENT ──────────────────────────────────────────────────────────────────────────────────

    private void loadContent(final String key, final String contentMode) {
        // Taking the new token here makes any earlier load of channels or posters stale.
        final int token = ++loadToken;
        // The sort is captured so the cache key and the query use the same order.
        final String sort = sortOrder;
        showLoading(true);
        if (isChannelMode(contentMode)) {
            // Favourites and recents change while watching, so they are always read fresh.
            final boolean cacheable = !"FAV".equals(key) && !"RECENT".equals(key);
            // Built before the cache check, so a list stored under one sort is never served for
            // another.
            final String cacheKey = getItemCacheKey(contentMode, key, sort);
            List<Channel> cached = cacheable ? sChannelCache.get(cacheKey) : null;
            // A cache hit is shown synchronously, with no executor hop and no spinner flash.
            if (cached != null && !cached.isEmpty()) {
                showChannels(new ArrayList<>(cached), token);
                return;
            }
            io.execute(() -> {
                final List<Channel> list = queryChannels(db, contentMode, key, sort);
                // Only non-empty, cacheable lists are stored; a copy is stored so later changes to
                // the shown list leave the cache alone.
                if (cacheable && !list.isEmpty()) sChannelCache.put(cacheKey, new ArrayList<>(list));
                runOnUiThread(() -> showChannels(list, token));
            });
        } else {
            // Only one of the two queries runs; the other list stays null.
            final boolean vod = "vod".equals(contentMode);
            io.execute(() -> {
                final List<Movie> foundMovies = vod ? db.getMovies(key, 0, sort) : null;
                final List<Series> foundSeries = vod ? null : db.getSeries(key, 0, sort);
                runOnUiThread(() -> {
                    // A stale token or a destroyed screen drops the posters.
                    if (token != loadToken || isDestroyed()) return;
                    // Both lists are cleared, so the adapter that is not shown holds nothing from
                    // an earlier category.
                    movies.clear();
                    seriesList.clear();
                    if (foundMovies != null) movies.addAll(foundMovies);
                    if (foundSeries != null) seriesList.addAll(foundSeries);
                    RecyclerView.Adapter<?> adapter = vod ? movieAdapter : seriesAdapter;
                    // Switching between movies and series keeps the same five-column manager and
                    // only swaps the adapter.
                    showContentAdapter(adapter, POSTER_GRID_SPAN);
                    adapter.notifyDataSetChanged();
                    afterContentShown(adapter.getItemCount(), vod ? "Geen films in deze categorie" : "Geen series in deze categorie");
                });
            });
        }
    }

    private void showChannels(List<Channel> list, int token) {
        // Both the cache path and the io path pass through this check, so only the newest load
        // updates the list.
        if (token != loadToken || isDestroyed()) return;
        channels.clear();
        channels.addAll(list);
        // Re-read on every load, since the player may have changed it while this screen was
        // hidden.
        channelAdapter.setPlayingChannelId(prefs.getInt("last_active_channel_id", -1));
        // The list or grid layout follows the current toggle state.
        showContentAdapter(channelAdapter, channelAdapter.isGridView() ? CHANNEL_GRID_SPAN : 1);
        channelAdapter.notifyDataSetChanged();
        afterContentShown(channels.size(), "Geen zenders in deze categorie");
        // The target id is matched against channel ids; when the channel is not in this list
        // nothing is focused.
        if (pendingChannelFocusId > 0) {
            for (int i = 0; i < channels.size(); i++) {
                if (channels.get(i).getId() != pendingChannelFocusId) continue;
                // With categories in focus the channel is only scrolled into view; otherwise it
                // takes focus itself.
                if (focusCategoriesOnLoad) rvContent.scrollToPosition(i); else focusPosition(rvContent, i);
                break;
            }
            // Cleared even without a match, so a later category load does not jump to this
            // channel.
            pendingChannelFocusId = -1;
        }
        // The programmes are fetched after the list is visible and are filled in afterwards.
        fillCurrentPrograms(token);
    }

    /**
     * Puts the running programme (title, description, progress, minutes left) on the shown
     * channels and refreshes only those fields through the adapter's payload bind. Scoreboard
     * rows carry their own texts and are left alone.
     */
    private void fillCurrentPrograms(final int token) {
        // The snapshot is taken on the UI thread; the background job never reads the live channels
        // list.
        final List<Channel> snapshot = new ArrayList<>();
        for (Channel ch : channels) {
            if (ch != null && ch.isPlayable() && !SportScoreHelper.isScoreboardCategory(ch.getCategoryId())) snapshot.add(ch);
        }
        // No playable channel means no query at all.
        if (snapshot.isEmpty()) return;
        io.execute(() -> {
            long now = System.currentTimeMillis();
            // One query for the whole snapshot, keyed by channel id.
            final Map<Integer, EpgProgram> map = db.getCurrentEpgMapForChannels(snapshot, now);
            // Without data the job ends without posting anything back.
            if (map == null || map.isEmpty()) return;
            runOnUiThread(() -> {
                for (Channel ch : snapshot) {
                    EpgProgram p = map.get(ch.getId());
                    if (p == null) continue;
                    ch.setCurrentProgram(p.getTitle());
                    ch.setProgramDesc(p.getDescription());
                    ch.setProgress(p.getProgress());
                    // Integer division rounds down. Example: 150000 ms left gives 2, so "nog 2
                    // min"; 40000 ms gives 0, so the text is empty.
                    long left = (p.getEndMs() - now) / 60000L;
                    ch.setRemainingText(left > 0 ? "nog " + left + " min" : "");
                }
                // The channel objects are updated in any case, but the rows are only redrawn when
                // this load is still current and channels are on screen.
                if (token == loadToken && rvContent.getAdapter() == channelAdapter) {
                    channelAdapter.notifyItemRangeChanged(0, channels.size(), "epg");
                }
            });
        });
    }

    private void afterContentShown(int count, String emptyText) {
        showLoading(false);
        // A new list starts its remembered position at the top.
        lastContentPosition = 0;
        // Fulfils a RIGHT press made while loading; an empty list keeps focus where it is. The
        // flag is cleared either way.
        if (focusContentOnLoad && count > 0) focusPosition(rvContent, 0);
        focusContentOnLoad = false;
        // Zero items shows no count, only the empty text.
        tvContentCount.setText(count > 0 ? String.valueOf(count) : "");
        if (count == 0) showEmpty(emptyText); else tvEmpty.setVisibility(View.GONE);
    }

    /**
     * Starting a load hides an old empty message, so the spinner and the message never show
     * together.
     */
    private void showLoading(boolean loading) {
        pbLoading.setVisibility(loading ? View.VISIBLE : View.GONE);
        if (loading) tvEmpty.setVisibility(View.GONE);
    }

    private void showEmpty(String text) {
        tvEmpty.setText(text);
        tvEmpty.setVisibility(View.VISIBLE);
    }

    // ── FOCUS ────────────────────────────────────────────────────────────────────────────────────

    private void focusCategories() {
        // Returns to the selected category, not the top of the list.
        focusPosition(rvCategories, categoryAdapter.getSelectedPosition());
    }

    private void focusContent() {
        // While loading the grid has no rows to focus, so the request is stored and served by
        // afterContentShown.
        if (pbLoading.getVisibility() == View.VISIBLE) {
            focusContentOnLoad = true;
            return;
        }
        focusPosition(rvContent, lastContentPosition);
    }

    /** Up from the first row goes to the tabs when shown, else to the banner when it can act. */
    private void focusAboveContent() {
        if (rvTabs.getVisibility() == View.VISIBLE) {
            focusPosition(rvTabs, tabAdapter.getSelectedPosition());
        } else if (banner.getVisibility() == View.VISIBLE && banner.isFocusable()) {
            banner.requestFocus();
        }
    }

    private void focusPosition(final RecyclerView rv, int position) {
        RecyclerView.Adapter<?> adapter = rv != null ? rv.getAdapter() : null;
        if (adapter == null || adapter.getItemCount() == 0) return;
        // Clamped to the list. Example: position 12 with 5 items gives 4; -1 gives 0.
        final int pos = Math.max(0, Math.min(position, adapter.getItemCount() - 1));
        rv.scrollToPosition(pos);
        // The view holder exists only after the scroll's layout pass, so the focus request is
        // posted. Without a holder the RecyclerView itself gets focus.
        rv.post(() -> {
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(pos);
            if (holder != null) holder.itemView.requestFocus(); else rv.requestFocus();
        });
    }

    /**
     * Walks up the parent chain; a null view or one outside the parent gives false.
     */
    private static boolean isInside(View view, View parent) {
        if (parent == null) return false;
        while (view != null) {
            if (view == parent) return true;
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return false;
    }

    // ── BANNER AND IN-APP MINI PLAYER ────────────────────────────────────────────────────────────

    private void showChannelInBanner(Channel ch) {
        // With a mini player the banner keeps the player's label instead of the focused channel.
        if (ch == null || miniPlayerChannel != null) return;
        // Example: number 5 and name "NPO 1" give "5  NPO 1"; number 0 gives only the name.
        tvPreviewName.setText(ch.getNumber() > 0 ? ch.getNumber() + "  " + ch.getName() : ch.getName());
        String program = ch.hasEpg() ? ch.getCurrentProgram() : "";
        // The remaining time is appended only when the running programme was filled in by
        // fillCurrentPrograms.
        if (ch.hasEpg() && !ch.getRemainingText().isEmpty()) program += "  •  " + ch.getRemainingText();
        tvPreviewProgram.setText(program);
    }

    /** The last channel the player saved (never a catch-up URL) can be resumed from the banner. */
    private void showLastChannelBanner() {
        String name = prefs.getString("last_channel_name", "");
        boolean hasLast = !prefs.getString("last_channel_url", "").isEmpty();
        // Without a saved URL the banner cannot be focused, so UP from the grid skips it.
        banner.setFocusable(hasLast);
        if (!hasLast) return;
        int num = prefs.getInt("last_channel_num", 0);
        tvPreviewName.setText("Laatst bekeken: " + (num > 0 ? num + "  " : "") + name);
        tvPreviewProgram.setText("Druk op OK om verder te kijken");
    }

    private void resumeLastChannel() {
        String url = prefs.getString("last_channel_url", "");
        if (url.isEmpty()) return;
        String catId = prefs.getString("last_category_id", "ALL");
        // A channel is rebuilt from the saved fields alone, with no database read.
        playChannel(new Channel(prefs.getInt("last_channel_id", 0), prefs.getInt("last_channel_num", 1),
                prefs.getString("last_channel_name", ""), "", url, catId, false), catId);
    }

    private void showMiniPlayer(Channel ch) {
        // Nothing starts for a missing channel or URL or a closing screen.
        if (ch == null || ch.getStreamUrl() == null || ch.getStreamUrl().isEmpty() || isFinishing() || isDestroyed()) return;
        try {
            // One player is created the first time and reused for every later channel until
            // onDestroy releases it.
            if (miniPlayer == null) {
                miniPlayer = new ExoPlayer.Builder(this).build();
                miniPlayerView.setPlayer(miniPlayer);
            }
            miniPlayerChannel = ch;
            miniPlayerFrame.setVisibility(View.VISIBLE);
            banner.setVisibility(View.VISIBLE);
            // Made focusable so UP from the grid can reach the OK-to-fullscreen action.
            banner.setFocusable(true);
            tvPreviewName.setText(ch.getNumber() > 0 ? ch.getNumber() + "  " + ch.getName() : ch.getName());
            tvPreviewProgram.setText("Mini-speler • OK voor volledig scherm, Terug om te sluiten");
            // Replacing the media item switches the reused player to the new channel.
            miniPlayer.setMediaItem(MediaItem.fromUri(ch.getStreamUrl()));
            miniPlayer.prepare();
            miniPlayer.play();
        } catch (Throwable t) {
            android.util.Log.e("MainActivity", "Error starting mini player", t);
        }
    }

    private void stopMiniPlayer() {
        if (miniPlayerChannel == null) return;
        // Cleared first, so the banner and back key no longer treat the mini player as active even
        // when stop throws.
        miniPlayerChannel = null;
        if (miniPlayer != null) {
            // Stopped but not released; showMiniPlayer can start it again.
            try { miniPlayer.stop(); } catch (Exception ignored) {}
        }
        miniPlayerFrame.setVisibility(View.GONE);
        // In movie and series modes the banner only existed for the mini player.
        if (!isChannelMode(mode)) banner.setVisibility(View.GONE);
        showLastChannelBanner();
    }

    // ── PLAYBACK: LIVE AND CATCH-UP ──────────────────────────────────────────────────────────────

    private void onChannelClicked(Channel ch) {
        // Rows that cannot be played ignore clicks.
        if (ch == null || !ch.isPlayable()) return;
        final String catId = currentCategory != null ? currentCategory.getId() : "ALL";
        // In catch-up mode a click opens the archive list instead of playing live, both behind the
        // same lock check.
        withChannelUnlocked(ch, catId, "catchup".equals(mode) ? () -> showCatchupPicker(ch, catId) : () -> playChannel(ch, catId));
    }

    /** Long press: favourite and lock; unlocking asks the PIN, as category locks do. */
    private void showChannelOptions(Channel ch) {
        // The favourite and lock states are read once when the menu opens; both actions flip these
        // captured values.
        final boolean fav = db.isFavorite(ch.getId());
        final boolean locked = db.isChannelLocked(ch.getId());
        List<DialogHelper.CardListItem> items = new ArrayList<>();
        // Each item carries its action as the tag; the click handler dismisses the dialog and runs
        // it.
        items.add(new DialogHelper.CardListItem(fav ? "AAN" : null, fav ? "Verwijderen uit Favorieten" : "Toevoegen aan Favorieten",
                null, false, (Runnable) () -> {
                    db.toggleFavorite(ch.getId());
                    // The database and the shown object are updated together, so the row changes
                    // without a reload.
                    ch.setFavorite(!fav);
                    channelAdapter.notifyDataSetChanged();
                }));
        items.add(new DialogHelper.CardListItem(locked ? "AAN" : null, locked ? "Ontgrendelen" : "Vergrendelen met PIN",
                null, false, (Runnable) () -> {
                    Runnable apply = () -> {
                        db.setChannelLocked(ch.getId(), !locked);
                        ch.setLocked(!locked);
                        channelAdapter.notifyDataSetChanged();
                    };
                    // Unlocking requires the PIN, locking does not.
                    if (locked) PinKeypadDialog.show(this, ch.getName(), "Voer de PIN in om te ontgrendelen", apply);
                    else apply.run();
                }));
        DialogHelper.showCardListDialog(this, ch.getName(), null, items, (dialog, item, position) -> {
            DialogHelper.markDialogDismissed();
            dialog.dismiss();
            ((Runnable) item.tag).run();
        });
    }

    /** Runs the action at once, or after the PIN when the channel is parentally locked. */
    private void withChannelUnlocked(Channel ch, String catId, Runnable action) {
        // Parental control defaults to on, as in isLocked.
        boolean parental = prefs.getBoolean("parental_enabled", true);
        // A category unlocked in this session lets all its channels through without checking the
        // channel lock.
        if (parental && !PlayerActivity.sessionUnlockedCategories.contains(catId)
                && db.isChannelParentalLocked(ch.getId(), ch.getCategoryId(), ch.getName())) {
            PinKeypadDialog.show(this, ch.getName(), "Deze zender is vergrendeld. Voer de pincode in.", action);
            return;
        }
        action.run();
    }

    private Intent playerIntent(Channel ch, String catId) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("stream_url", ch.getStreamUrl());
        intent.putExtra("channel_name", ch.getName());
        intent.putExtra("channel_num", ch.getNumber());
        intent.putExtra("stream_id", ch.getId());
        intent.putExtra("category_id", catId);
        // The name is only sent when the id is that of the open category; a search result from
        // another category goes without one.
        if (currentCategory != null && catId.equals(currentCategory.getId())) intent.putExtra("category_name", displayName(currentCategory));
        // Tells the player the category was already unlocked with the PIN, so it does not ask
        // again.
        intent.putExtra("is_category_unlocked", PlayerActivity.sessionUnlockedCategories.contains(catId));
        return intent;
    }

    private void playChannel(Channel ch, String catId) {
        // The mini player stops first, so two streams never play at once.
        stopMiniPlayer();
        startActivity(playerIntent(ch, catId));
    }

    /** Lists the channel's past programmes within its archive window, newest first. */
    private void showCatchupPicker(final Channel ch, final String catId) {
        io.execute(() -> {
            final long now = System.currentTimeMillis();
            // At least one day, even when the channel reports no archive length.
            int days = Math.max(1, ch.getTvArchiveDuration());
            // Example: an archive of 3 days gives a window from now minus 259200000 ms up to now.
            final List<EpgSlot> slots = db.getEpgSlots(ch.getId(), now - days * 86400000L, now);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                SimpleDateFormat fmt = new SimpleDateFormat("EEE d MMM HH:mm", Locale.getDefault());
                List<DialogHelper.CardListItem> items = new ArrayList<>();
                // Walks backwards so the newest programme is listed first; a null result leaves
                // the loop empty.
                for (int i = slots != null ? slots.size() - 1 : -1; i >= 0; i--) {
                    EpgSlot s = slots.get(i);
                    // Programmes that have not started yet are skipped.
                    if (s.getStartMs() >= now) continue;
                    // A programme still running is marked LIVE and can be watched from its start.
                    items.add(new DialogHelper.CardListItem(s.getEndMs() > now ? "LIVE" : null, s.getTitle(),
                            fmt.format(new Date(s.getStartMs())), false, s));
                }
                // An empty archive gives a toast instead of an empty dialog.
                if (items.isEmpty()) {
                    Toast.makeText(this, "Geen uitzendingen in het archief van " + ch.getName(), Toast.LENGTH_SHORT).show();
                    return;
                }
                DialogHelper.showCardListDialog(this, ch.getName(), "Kies een uitzending om terug te kijken", items,
                        (dialog, item, position) -> {
                            dialog.dismiss();
                            playCatchup(ch, catId, (EpgSlot) item.tag);
                        });
            });
        });
    }

    private void playCatchup(Channel ch, String catId, EpgSlot slot) {
        // Rounded down to whole minutes with a minimum of one. Example: a 45-minute slot of
        // 2700000 ms gives 45; a 30-second slot gives 1.
        int durationMin = (int) Math.max(1, slot.getDurationMs() / 60000L);
        // A null or empty URL means the timeshift link could not be built, and the toast explains
        // it.
        String url = XtreamClient.buildTimeshiftUrl(ch.getStreamUrl(), ch.getId(), slot.getStartMs(), durationMin);
        if (url == null || url.isEmpty()) {
            Toast.makeText(this, "Terugkijken is niet beschikbaar voor deze zender", Toast.LENGTH_SHORT).show();
            return;
        }
        stopMiniPlayer();
        Intent intent = playerIntent(ch, catId);
        // Replaces the live URL that playerIntent set with the timeshift URL.
        intent.putExtra("stream_url", url);
        intent.putExtra("is_catchup", true);
        intent.putExtra("program_title", slot.getTitle());
        intent.putExtra("catchup_start_ms", slot.getStartMs());
        intent.putExtra("catchup_end_ms", slot.getEndMs());
        intent.putExtra("catchup_duration_min", durationMin);
        startActivity(intent);
    }

    // ── MOVIES ───────────────────────────────────────────────────────────────────────────────────

    private void showMovieDetail(final Movie movie) {
        if (movie == null || isFinishing()) return;
        final Dialog dialog = new DialogHelper.SafeTvDialog(this);
        dialog.setContentView(R.layout.dialog_movie_detail);
        DialogHelper.setupCustomDialog(dialog);

        final String title = CategoryFormatter.cleanMediaTitle(movie.getName());
        final String year = MovieAdapter.extractYear(movie.getName(), movie.getYear());
        // The poster loads asynchronously into the dialog's image view.
        ImageLoader.getInstance(this).load(movie.getLogoUrl(), (ImageView) dialog.findViewById(R.id.iv_detail_poster), 400, 600);
        ((TextView) dialog.findViewById(R.id.tv_detail_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.tv_detail_meta)).setText(joinMeta(year, movie.getGenre()));
        final TextView tvRating = dialog.findViewById(R.id.tv_detail_rating);
        final TextView tvPlot = dialog.findViewById(R.id.tv_detail_plot);
        showDescription(tvPlot, movie.getPlot());

        // The player itself offers to resume from pos_<id> above 10 s; the detail shows the same.
        long resumeMs = getSharedPreferences("dorvato_resume_prefs", MODE_PRIVATE).getLong("pos_" + movie.getId(), 0);
        TextView tvResume = dialog.findViewById(R.id.tv_detail_resume);
        // Positions of 10 s or less hide the resume line.
        tvResume.setVisibility(resumeMs > 10000L ? View.VISIBLE : View.GONE);
        tvResume.setText("Verder kijken vanaf " + formatTime(resumeMs));

        // [0] trailer id, [1] IMDb id; both come from the provider's movie info when it has them.
        final String[] extra = {"", ""};
        Button btnPlay = dialog.findViewById(R.id.btn_detail_play);
        Button btnTrailer = dialog.findViewById(R.id.btn_detail_trailer);
        Button btnDownload = dialog.findViewById(R.id.btn_detail_download);
        Button btnClose = dialog.findViewById(R.id.btn_detail_close);
        ThemeHelper.applyThemeToButton(btnPlay, true);
        for (Button b : new Button[]{btnTrailer, btnDownload, btnClose}) ThemeHelper.applyThemeToButton(b, false);
        btnPlay.setOnClickListener(v -> {
            dialog.dismiss();
            // imdb id is passed as it is at click time, possibly still empty.
            playMovie(movie, title, year, extra[1]);
        });
        btnTrailer.setOnClickListener(v -> TrailerDialogHelper.showTrailerDialog(this, title, extra[0]));
        // The button follows the movie's download while the dialog is open; a tap cancels one under way
        final boolean[] downloading = {false};
        btnDownload.setOnClickListener(v -> {
            if (downloading[0]) {
                VodDownloadManager.cancelDownload(this, movie.getId());
                return;
            }
            VodDownloadManager.enqueueDownload(this, movie.getStreamUrl(), title, movie.getId(), "movie");
            Toast.makeText(this, "Download gestart: " + title, Toast.LENGTH_SHORT).show();
        });
        // Unique work per movie id, so this movie's own download is observed.
        final LiveData<List<WorkInfo>> download = WorkManager.getInstance(this)
                .getWorkInfosForUniqueWorkLiveData(VodDownloadManager.WORK_TAG_PREFIX + movie.getId());
        final Observer<List<WorkInfo>> follow = infos -> {
            if (infos == null || infos.isEmpty()) return;
            WorkInfo work = infos.get(0);
            // Any state that is not finished (enqueued, running, blocked) counts as under way.
            downloading[0] = !work.getState().isFinished();
            // After success the button stays disabled; after failure or cancellation it can start
            // a new download.
            btnDownload.setEnabled(work.getState() != WorkInfo.State.SUCCEEDED);
            if (downloading[0]) btnDownload.setText("Annuleren (" + work.getProgress().getInt(VodDownloadWorker.PROGRESS_PERCENT, 0) + "%)");
            else if (work.getState() == WorkInfo.State.SUCCEEDED) btnDownload.setText("Gedownload");
            else if (work.getState() == WorkInfo.State.FAILED) btnDownload.setText(work.getOutputData().getString("error"));
            else btnDownload.setText("Geannuleerd");
        };
        // Tied to the activity lifecycle, and removed earlier on dismiss so a closed dialog stops
        // receiving updates.
        download.observe(this, follow);
        dialog.setOnDismissListener(d -> download.removeObserver(follow));
        btnClose.setOnClickListener(v -> dialog.dismiss());

        // The rating arrives asynchronously; an empty or null rating leaves the field as it is.
        ImdbRatingLoader.getInstance().loadMovieRating(this, movie.getId(), movie.getName(), year, rating -> {
            if (rating != null && !rating.isEmpty()) tvRating.setText("IMDb " + rating);
        });
        // A plain thread, not io, so the network wait does not hold the single database executor.
        new Thread(() -> {
            String[] cred = providerCredentials();
            JSONObject root = cred != null ? providerInfo(cred, "get_vod_info", "vod_id", movie.getId()) : null;
            final JSONObject info = root != null ? root.optJSONObject("info") : null;
            // Without credentials, or on any request failure, the dialog keeps only the database
            // fields.
            if (info == null) return;
            runOnUiThread(() -> {
                extra[0] = info.optString("youtube_trailer", "");
                extra[1] = info.optString("imdb_id", "");
                String plot = info.optString("plot", info.optString("description", ""));
                // The provider's plot is used only when the movie has none of its own.
                if (!plot.isEmpty() && movie.getPlot().isEmpty()) showDescription(tvPlot, plot);
            });
        }).start();

        // Shown before the background results arrive; they update the open dialog later.
        dialog.show();
        btnPlay.requestFocus();
    }

    /** Shows a description, translated to the app language when it is written in another one. */
    private void showDescription(TextView tv, String text) {
        // The original text shows at once; the translation replaces it only when the helper
        // reports a change.
        tv.setText(text);
        AutoTranslationHelper.translate(this, text, (translated, changed) -> { if (changed) tv.setText(translated); });
    }

    private void playMovie(Movie movie, String title, String year, String imdbId) {
        stopMiniPlayer();
        Intent intent = new Intent(this, PlayerActivity.class);
        // A downloaded copy plays from its file, without the provider
        intent.putExtra("stream_url", VodDownloadManager.isDownloaded(this, title, movie.getId())
                ? VodDownloadManager.getDownloadedFile(this, title, movie.getId()).getAbsolutePath() : movie.getStreamUrl());
        intent.putExtra("channel_name", title);
        intent.putExtra("stream_id", movie.getId());
        // The fixed "VOD" category id marks movie playback for the player.
        intent.putExtra("category_id", "VOD");
        intent.putExtra("is_vod", true);
        intent.putExtra("movie_title", title);
        intent.putExtra("movie_year", year);
        intent.putExtra("imdb_id", imdbId);
        startActivity(intent);
    }

    // ── SERIES ───────────────────────────────────────────────────────────────────────────────────

    private void showSeriesDetail(final Series series) {
        if (series == null || isFinishing()) return;
        final Dialog dialog = new DialogHelper.SafeTvDialog(this);
        dialog.setContentView(R.layout.dialog_series_detail);
        DialogHelper.setupCustomDialog(dialog);

        final String title = CategoryFormatter.cleanMediaTitle(series.getName());
        ImageLoader.getInstance(this).load(series.getLogoUrl(), (ImageView) dialog.findViewById(R.id.iv_series_poster), 400, 600);
        ((TextView) dialog.findViewById(R.id.tv_series_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.tv_series_meta)).setText(joinMeta(series.getYear(), series.getGenre()));
        final TextView tvRating = dialog.findViewById(R.id.tv_series_rating);
        final TextView tvPlot = dialog.findViewById(R.id.tv_series_plot);
        // A null plot becomes "", so the later check on empty text works.
        showDescription(tvPlot, series.getPlot() != null ? series.getPlot() : "");
        final ProgressBar pb = dialog.findViewById(R.id.pb_series_loading);
        final String[] trailer = {""};
        Button btnTrailer = dialog.findViewById(R.id.btn_series_trailer);
        Button btnClose = dialog.findViewById(R.id.btn_series_close);
        ThemeHelper.applyThemeToButton(btnTrailer, false);
        ThemeHelper.applyThemeToButton(btnClose, false);
        // trailer[0] is read at click time and may still be "" before the info arrives.
        btnTrailer.setOnClickListener(v -> TrailerDialogHelper.showTrailerDialog(this, title, trailer[0]));
        btnClose.setOnClickListener(v -> dialog.dismiss());

        ImdbRatingLoader.getInstance().loadSeriesRating(this, series.getId(), series.getName(), rating -> {
            if (rating != null && !rating.isEmpty()) tvRating.setText("IMDb " + rating);
        });
        new Thread(() -> {
            final String[] plot = {""};
            final List<SeriesEpisode> episodes = loadEpisodes(series.getId(), trailer, plot);
            runOnUiThread(() -> {
                // Results for a dialog that was closed meanwhile are dropped.
                if (!dialog.isShowing()) return;
                pb.setVisibility(View.GONE);
                // The provider's plot is shown only when the dialog has no plot text yet.
                if (!plot[0].isEmpty() && tvPlot.getText().length() == 0) showDescription(tvPlot, plot[0]);
                showSeasons(dialog, series, episodes);
            });
        }).start();

        dialog.show();
        btnClose.requestFocus();
    }

    /**
     * Episodes from the provider's series info (player_api.php?action=get_series_info, episodes
     * grouped per season as object or array), or from the series_episodes table when the
     * provider gives none (M3U playlists). Sorted by season, then episode.
     */
    private List<SeriesEpisode> loadEpisodes(int seriesId, String[] trailerOut, String[] plotOut) {
        // Starts empty and stays empty when the provider gives nothing, which triggers the
        // database fallback.
        List<SeriesEpisode> episodes = new ArrayList<>();
        String[] cred = providerCredentials();
        // root is non-null only when cred was non-null, so cred is safe to use inside this block.
        JSONObject root = cred != null ? providerInfo(cred, "get_series_info", "series_id", seriesId) : null;
        if (root != null) {
            JSONObject info = root.optJSONObject("info");
            if (info != null) {
                trailerOut[0] = info.optString("youtube_trailer", "");
                plotOut[0] = info.optString("plot", "");
            }
            List<JSONArray> seasons = new ArrayList<>();
            JSONObject bySeason = root.optJSONObject("episodes");
            JSONArray asArray = root.optJSONArray("episodes");
            // Providers send episodes either as an object keyed by season or as an array of season
            // arrays; whichever form is present is collected.
            if (bySeason != null) {
                for (Iterator<String> it = bySeason.keys(); it.hasNext(); ) {
                    JSONArray arr = bySeason.optJSONArray(it.next());
                    if (arr != null) seasons.add(arr);
                }
            } else if (asArray != null) {
                for (int i = 0; i < asArray.length(); i++) {
                    if (asArray.optJSONArray(i) != null) seasons.add(asArray.optJSONArray(i));
                }
            }
            // Running order over all seasons in the order they were read, before sorting.
            int order = 0;
            for (JSONArray arr : seasons) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject e = arr.optJSONObject(i);
                    if (e == null) continue;
                    String id = e.optString("id", "");
                    String ext = e.optString("container_extension", "mp4");
                    JSONObject epInfo = e.optJSONObject("info");
                    // Episode URL built from the base URL, user, password, the episode id and its
                    // container extension (mp4 when missing).
                    String url = cred[0] + "/series/" + cred[1] + "/" + cred[2] + "/" + id + "." + ext;
                    // Season defaults to 1 and the episode number to the index within its season
                    // plus one.
                    episodes.add(new SeriesEpisode(id, seriesId, e.optInt("season", 1), e.optInt("episode_num", i + 1),
                            e.optString("title", ""), url, epInfo != null ? epInfo.optString("movie_image", "") : "", ext, order++));
                }
            }
        }
        // Only used when the provider produced no episodes at all.
        if (episodes.isEmpty()) episodes = db.getSeriesEpisodes(seriesId);
        // Sorted by season, then episode; the sort is stable, so equal pairs keep their read
        // order.
        Collections.sort(episodes, (a, b) -> a.getSeasonNum() != b.getSeasonNum()
                ? Integer.compare(a.getSeasonNum(), b.getSeasonNum()) : Integer.compare(a.getEpisodeNum(), b.getEpisodeNum()));
        return episodes;
    }

    /** One button per season; the season of the last watched episode is opened first. */
    private void showSeasons(final Dialog dialog, final Series series, final List<SeriesEpisode> episodes) {
        LinearLayout llSeasons = dialog.findViewById(R.id.ll_series_seasons);
        TextView tvEmpty = dialog.findViewById(R.id.tv_series_empty);
        // Cleared first, so calling this again never duplicates buttons.
        llSeasons.removeAllViews();
        if (episodes.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            return;
        }
        // TreeMap keeps seasons in ascending order; each value counts the episodes of that season.
        TreeMap<Integer, Integer> seasonCounts = new TreeMap<>();
        for (SeriesEpisode ep : episodes) {
            Integer n = seasonCounts.get(ep.getSeasonNum());
            seasonCounts.put(ep.getSeasonNum(), n == null ? 1 : n + 1);
        }
        // Written by the player per series; 0 means no episode was watched.
        int lastEpisodeId = getSharedPreferences("dorvato_resume_prefs", MODE_PRIVATE).getInt("last_ep_id_" + series.getId(), 0);
        // Defaults to the lowest season number.
        int startSeason = seasonCounts.firstKey();
        for (SeriesEpisode ep : episodes) {
            // The last matching episode wins, so the season holding the last watched episode opens
            // first.
            if (lastEpisodeId > 0 && toStreamId(ep.getId()) == lastEpisodeId) startSeason = ep.getSeasonNum();
        }
        for (final Map.Entry<Integer, Integer> e : seasonCounts.entrySet()) {
            Button b = makeDialogButton("Seizoen " + e.getKey() + " (" + e.getValue() + ")");
            // A season button passes 0, so the first episode of that season gets focus.
            b.setOnClickListener(v -> showEpisodes(dialog, series, episodes, e.getKey(), 0));
            llSeasons.addView(b);
        }
        // The initial view focuses the last watched episode when it is in the start season.
        showEpisodes(dialog, series, episodes, startSeason, lastEpisodeId);
    }

    private void showEpisodes(final Dialog dialog, final Series series, final List<SeriesEpisode> episodes, int season, int focusEpisodeId) {
        LinearLayout llEpisodes = dialog.findViewById(R.id.ll_series_episodes);
        llEpisodes.removeAllViews();
        // Focus goes to the first episode of the season unless an episode matching focusEpisodeId
        // is found later.
        Button focusTarget = null;
        for (int i = 0; i < episodes.size(); i++) {
            final SeriesEpisode ep = episodes.get(i);
            if (ep.getSeasonNum() != season) continue;
            // The index into the full sorted list, needed by playEpisode to find the next episode
            // across seasons.
            final int index = i;
            // Example: episode 3 titled "Pilot" gives "E03  Pilot", after CategoryFormatter cleans
            // the title.
            String label = String.format(Locale.getDefault(), "E%02d  %s", ep.getEpisodeNum(),
                    CategoryFormatter.cleanEpisodeTitle(ep.getTitle(), ep.getEpisodeNum()));
            Button b = makeDialogButton(label);
            b.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
            b.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            b.setOnClickListener(v -> {
                dialog.dismiss();
                playEpisode(series, episodes, index);
            });
            llEpisodes.addView(b);
            // The first button, or the one whose numeric id equals focusEpisodeId, becomes the
            // focus target.
            if (focusTarget == null || toStreamId(ep.getId()) == focusEpisodeId) focusTarget = b;
        }
        if (focusTarget != null) focusTarget.requestFocus();
    }

    private Button makeDialogButton(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setFocusable(true);
        ThemeHelper.applyThemeToButton(b, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A 4 dp margin on every side, converted to pixels for this screen.
        int m = ThemeHelper.dpToPx(this, 4);
        lp.setMargins(m, m, m, m);
        b.setLayoutParams(lp);
        return b;
    }

    /** Plays an episode with the next one in season/episode order for the player's auto-next. */
    private void playEpisode(Series series, List<SeriesEpisode> episodes, int index) {
        SeriesEpisode ep = episodes.get(index);
        // The next item in the sorted list, which can be the first episode of the following
        // season; the last episode has none.
        SeriesEpisode next = index + 1 < episodes.size() ? episodes.get(index + 1) : null;
        String seriesName = CategoryFormatter.cleanMediaTitle(series.getName());
        String epTitle = CategoryFormatter.cleanEpisodeTitle(ep.getTitle(), ep.getEpisodeNum());
        stopMiniPlayer();
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("stream_url", ep.getStreamUrl());
        intent.putExtra("channel_name", seriesName + " - " + epTitle);
        // The player keys resume positions on this number, so the same conversion is used as in
        // showSeasons.
        intent.putExtra("stream_id", toStreamId(ep.getId()));
        intent.putExtra("category_id", "SERIES");
        intent.putExtra("is_vod", true);
        intent.putExtra("series_id", series.getId());
        intent.putExtra("series_name", seriesName);
        intent.putExtra("season_name", "Seizoen " + ep.getSeasonNum());
        intent.putExtra("episode_title", epTitle);
        intent.putExtra("episode_num", ep.getEpisodeNum());
        // The player only offers auto-next when this is true and the next_* extras are set.
        intent.putExtra("has_next_episode", next != null);
        if (next != null) {
            intent.putExtra("next_stream_url", next.getStreamUrl());
            intent.putExtra("next_episode_title", CategoryFormatter.cleanEpisodeTitle(next.getTitle(), next.getEpisodeNum()));
            intent.putExtra("next_episode_num", next.getEpisodeNum());
            intent.putExtra("next_stream_id", toStreamId(next.getId()));
        }
        startActivity(intent);
    }

    /** Xtream episode ids are numeric; other ids get a stable positive number from their hash. */
    private static int toStreamId(String id) {
        // Null or empty ids map to 0.
        if (id == null || id.isEmpty()) return 0;
        try {
            // Example: "12345" or " 12345 " gives 12345.
            return Integer.parseInt(id.trim());
        } catch (NumberFormatException e) {
            // Masking the sign bit keeps the value non-negative for any hash, and the same string
            // always gives the same number.
            return id.hashCode() & 0x7FFFFFFF;
        }
    }

    // ── PROVIDER INFO ────────────────────────────────────────────────────────────────────────────

    /**
     * Base URL (scheme added, no trailing slash), user and password in the guide's order: the
     * xtream_* preferences, the manual_* ones, then the database. Null without credentials.
     */
    private String[] providerCredentials() {
        // Each xtream_* value falls back to its manual_* value on its own.
        String host = prefs.getString("xtream_server", "");
        if (host.isEmpty()) host = prefs.getString("manual_server_url", "");
        String user = prefs.getString("xtream_user", "");
        if (user.isEmpty()) user = prefs.getString("manual_username", "");
        String pass = prefs.getString("xtream_pass", "");
        if (pass.isEmpty()) pass = prefs.getString("manual_password", "");
        // An empty password alone does not trigger the database fallback; only host or user does.
        if (host.isEmpty() || user.isEmpty()) {
            String[] dbCreds = db.getStreamCredentials();
            // The database answer must be exactly three strings, else there are no credentials.
            if (dbCreds == null || dbCreds.length != 3) return null;
            host = dbCreds[0];
            user = dbCreds[1];
            pass = dbCreds[2];
        }
        if (!host.startsWith("http://") && !host.startsWith("https://")) host = "http://" + host;
        while (host.endsWith("/")) host = host.substring(0, host.length() - 1);
        // Trailing slashes are removed, so a host ending in one or more slashes joins
        // "/player_api.php" with exactly one slash.
        return new String[]{host, user, pass};
    }

    /** Blocking call to the provider's player API; null on any failure. */
    private JSONObject providerInfo(String[] cred, String action, String idParam, int id) {
        try {
            // User and password are URL-encoded, so special characters survive the query string.
            String response = XtreamClient.httpGet(cred[0] + "/player_api.php?username=" + Uri.encode(cred[1])
                    + "&password=" + Uri.encode(cred[2]) + "&action=" + action + "&" + idParam + "=" + id);
            // Anything that does not start with "{" (an HTML error page, an array or an empty
            // body) gives null instead of a parse error.
            return response != null && response.trim().startsWith("{") ? new JSONObject(response) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String joinMeta(String year, String genre) {
        StringBuilder sb = new StringBuilder();
        if (year != null && !year.isEmpty()) sb.append(year);
        // Example: "2019" and "Drama" give "2019  •  Drama"; an empty year gives just "Drama";
        // both empty give "".
        if (genre != null && !genre.isEmpty()) sb.append(sb.length() > 0 ? "  •  " : "").append(genre);
        return sb.toString();
    }

    /**
     * Example: 3725000 ms gives "1:02:05"; 95000 ms gives "01:35".
     */
    private static String formatTime(long ms) {
        long s = ms / 1000;
        return s >= 3600
                ? String.format(Locale.getDefault(), "%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
                : String.format(Locale.getDefault(), "%02d:%02d", s / 60, s % 60);
    }

    // ── SEARCH ───────────────────────────────────────────────────────────────────────────────────

    private void showSearch() {
        final Dialog dialog = new DialogHelper.SafeTvDialog(this);
        dialog.setContentView(R.layout.dialog_search);
        DialogHelper.setupCustomDialog(dialog);
        final EditText etQuery = dialog.findViewById(R.id.et_search_query);
        final TextView tvStatus = dialog.findViewById(R.id.tv_search_status);
        RecyclerView rvResults = dialog.findViewById(R.id.rv_search_results);
        rvResults.setLayoutManager(new LinearLayoutManager(this));
        final SearchAdapter adapter = new SearchAdapter(new SearchAdapter.OnSearchItemClickListener() {
            @Override public void onChannelClick(Channel channel) {
                dialog.dismiss();
                // A channel without a category plays under ALL.
                String catId = channel.getCategoryId() != null ? channel.getCategoryId() : "ALL";
                withChannelUnlocked(channel, catId, () -> playChannel(channel, catId));
            }
            // The detail dialogs open on top of the search, which stays open.
            @Override public void onMovieClick(Movie movie) { showMovieDetail(movie); }
            @Override public void onSeriesClick(Series series) { showSeriesDetail(series); }
            @Override public void onEpgClick(EpgSearchResult result) {
                dialog.dismiss();
                playEpgResult(result);
            }
        });
        rvResults.setAdapter(adapter);
        // Holds the one pending search, so a new keystroke can cancel it.
        final Runnable[] pending = {null};
        etQuery.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Typing restarts a 400 ms wait, so only the last text is searched.
                if (pending[0] != null) handler.removeCallbacks(pending[0]);
                final String query = s.toString();
                // The runnable checks the dialog is still open when the delay ends.
                pending[0] = () -> {
                    if (dialog.isShowing()) runSearch(query, adapter, tvStatus);
                };
                // Example: typing "nos" within 400 ms of each key runs one search for "nos", not
                // three.
                handler.postDelayed(pending[0], 400);
            }
        });
        dialog.show();
        etQuery.requestFocus();
    }

    /** Smart search over channels, programmes, movies and series, grouped under headers. */
    private void runSearch(final String query, final SearchAdapter adapter, final TextView tvStatus) {
        // Bumped even for short queries, so a running search for an older text cannot overwrite
        // the cleared list.
        final int token = ++searchToken;
        if (query.trim().length() < 2) {
            adapter.setItems(null);
            tvStatus.setText("Typ minstens 2 tekens");
            return;
        }
        tvStatus.setText("Zoeken...");
        // A plain thread per search; the token check decides which result is shown.
        new Thread(() -> {
            SmartSearchEngine.QueryIntent intent = SmartSearchEngine.parse(query);
            List<Channel> foundChannels = db.searchChannelsSmart(intent, null);
            List<EpgSearchResult> foundPrograms = db.searchEpgSmart(intent, 30);
            List<Movie> foundMovies = db.searchMoviesSmart(intent, null);
            List<Series> foundSeries = db.searchSeriesSmart(intent, null);
            final List<SearchAdapter.SearchItem> items = new ArrayList<>();
            addSearchSection(items, "Zenders", foundChannels);
            addSearchSection(items, "Programma's", foundPrograms);
            addSearchSection(items, "Films", foundMovies);
            addSearchSection(items, "Series", foundSeries);
            // The total counts the found items, not the header rows.
            final int total = foundChannels.size() + foundPrograms.size() + foundMovies.size() + foundSeries.size();
            runOnUiThread(() -> {
                // Results of a search that a newer one replaced are discarded.
                if (token != searchToken) return;
                adapter.setItems(items);
                tvStatus.setText(total == 0 ? "Geen resultaten voor \"" + query.trim() + "\"" : total + " resultaten");
            });
        }).start();
    }

    private static void addSearchSection(List<SearchAdapter.SearchItem> items, String title, List<?> found) {
        // Empty sections get no header.
        if (found == null || found.isEmpty()) return;
        items.add(SearchAdapter.SearchItem.header(title, found.size()));
        for (Object o : found) {
            // Anything not a channel, movie or series is taken as a programme result; the four
            // sections keep their types apart.
            items.add(o instanceof Channel ? SearchAdapter.SearchItem.channel((Channel) o)
                    : o instanceof Movie ? SearchAdapter.SearchItem.movie((Movie) o)
                    : o instanceof Series ? SearchAdapter.SearchItem.series((Series) o)
                    : SearchAdapter.SearchItem.epg((EpgSearchResult) o));
        }
    }

    /** A past programme with archive plays as catch-up, anything else tunes to the channel live. */
    private void playEpgResult(final EpgSearchResult r) {
        io.execute(() -> {
            // The channel is read on io; a missing channel ends the action without a message.
            final Channel ch = db.getChannelById(r.getChannelId());
            runOnUiThread(() -> {
                if (ch == null || isFinishing()) return;
                final String catId = ch.getCategoryId() != null ? ch.getCategoryId() : "ALL";
                // A past programme without archive falls through to live playback of its channel.
                if (r.isPast() && r.hasArchive()) {
                    // A slot is built from the search result, so playCatchup gets the same start
                    // and end as from the archive list.
                    final EpgSlot slot = new EpgSlot(null, r.getProgramTitle(), r.getProgramDesc(), r.getStartMs(), r.getEndMs());
                    withChannelUnlocked(ch, catId, () -> playCatchup(ch, catId, slot));
                } else {
                    withChannelUnlocked(ch, catId, () -> playChannel(ch, catId));
                }
            });
        });
    }

    // ── PLAYLIST FLAGS FROM THE SPLASH SCREEN ────────────────────────────────────────────────────

    /**
     * The splash screen flags a newly linked portal playlist: it is announced once, and a sync is
     * started. For a new playlist the previous playlist's content is cleared first so the lists
     * are not mixed. portal_mode (the manual login's type) decides Xtream or M3U when the
     * playlist has no type.
     */
    private void handlePlaylistFlags() {
        if (prefs.getBoolean("pending_new_playlist_announcement", false)) {
            String name = prefs.getString("pending_playlist_name", "Nieuwe Afspeellijst");
            // The announcement flag and name are cleared before the dialog, so it appears once.
            prefs.edit().putBoolean("pending_new_playlist_announcement", false).remove("pending_playlist_name").apply();
            DialogHelper.showConfirmationCard(this, "Nieuwe afspeellijst",
                    "\"" + name + "\" is gekoppeld aan dit apparaat. Zenders, films en series worden nu geladen.",
                    "OK", null, null, null);
        }
        final boolean newPlaylist = prefs.getBoolean("force_sync_new_playlist", false);
        if (!newPlaylist && !prefs.getBoolean("force_sync_on_start", false)) return;
        // Both sync flags are cleared before the sync starts, so it does not start again on the
        // next creation.
        prefs.edit().putBoolean("force_sync_new_playlist", false).putBoolean("force_sync_on_start", false).apply();
        io.execute(() -> {
            final PortalConfig p = db.getActivePlaylist();
            // No active playlist means no sync.
            if (p == null) return;
            if (newPlaylist) {
                // Old content and the cached channel lists are removed before the new playlist is
                // loaded.
                db.clearContentForFullResync();
                sChannelCache.clear();
            }
            // The playlist's own type wins; portal_mode decides only when it is empty.
            String type = p.type != null && !p.type.isEmpty() ? p.type : prefs.getString("portal_mode", "xtream");
            runOnUiThread(() -> Toast.makeText(this, "Afspeellijst wordt gesynchroniseerd...", Toast.LENGTH_SHORT).show());
            // Shared by the direct M3U path and the Xtream fallback, so both end in the same
            // favourites sync, cache invalidation and reload.
            final M3uParser.M3uCallback m3uDone = new M3uParser.M3uCallback() {
                @Override public void onProgress(String pct) {}
                @Override public void onComplete(int count) {
                    db.syncProfileFavorites(ProfileManager.getActiveProfile(MainActivity.this).getId());
                    SourceManager.getInstance(MainActivity.this).syncActiveProfileSources();
                    // Invalidating changes CategoryCache's generation, so other screens reload
                    // their categories on resume.
                    CategoryCache.invalidate(MainActivity.this);
                    runOnUiThread(() -> reloadAll());
                }
                @Override public void onError(String err) {}
            };
            // Xtream is used only with a non-m3u type, a host and a username; otherwise the M3U
            // link is tried when present.
            if (!"m3u".equalsIgnoreCase(type) && p.host != null && !p.host.trim().isEmpty()
                    && p.username != null && !p.username.trim().isEmpty()) {
                // Xtream announces its end with eu.dorvato.categories.reloaded; a failure falls
                // back to the playlist's M3U link, as in the activation screen.
                XtreamClient.syncFull(p, db, new XtreamClient.SyncProgressCallback() {
                    @Override public void onStatusUpdate(String s) {}
                    @Override public void onLiveProgress(int c, int t) {}
                    @Override public void onVodProgress(int c, int t) {}
                    @Override public void onSeriesProgress(int c, int t) {}
                    @Override public void onComplete(int l, int v, int s) {
                        // Favourites and sources follow the new data; the category reload comes
                        // from the broadcast.
                        db.syncProfileFavorites(ProfileManager.getActiveProfile(MainActivity.this).getId());
                        SourceManager.getInstance(MainActivity.this).syncActiveProfileSources();
                    }
                    @Override public void onError(String msg) {
                        // Without an M3U link a failed Xtream sync ends silently.
                        if (p.m3uUrl != null && !p.m3uUrl.isEmpty()) M3uParser.parseUrl(p.m3uUrl, db, m3uDone);
                    }
                });
            } else if (p.m3uUrl != null && !p.m3uUrl.isEmpty()) {
                M3uParser.parseUrl(p.m3uUrl, db, m3uDone);
            }
        });
    }
}
