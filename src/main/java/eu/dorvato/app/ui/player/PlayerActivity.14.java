package eu.dorvato.app.ui.player;

import android.content.SharedPreferences;
import androidx.recyclerview.widget.RecyclerView;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.dialog.PinKeypadDialog;
import eu.dorvato.app.ui.main.CategoryAdapter;
import eu.dorvato.app.ui.main.ChannelAdapter;
import eu.dorvato.app.ui.main.MainActivity;
import java.util.ArrayList;
import java.util.List;

public class PlayerActivity extends BaseActivity {
    /** Houd bij welke categorieën de gebruiker deze sessie (na PIN) heeft ontgrendeld. */
    public static final java.util.Set<String> sessionUnlockedCategories = new java.util.concurrent.CopyOnWriteArraySet<>();
    private SharedPreferences prefs;

    // Overlay UI
    private RecyclerView rvQuickCategories;
    private RecyclerView rvQuickChannels;
    private final List<Category> quickCategoryList = new ArrayList<>();
    private CategoryAdapter quickCategoryAdapter;
    private ChannelAdapter quickChannelAdapter;
    private android.widget.TextView tvDrawerChannelCount;
    private android.widget.TextView tvQuickCatHeader;

    private final android.os.Handler quickCatHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private Runnable quickCatDebounceRunnable;

    // Navigation buffer (in-memory full list)
    private List<Channel> channelList = new ArrayList<>();
    private int currentChannelIndex = -1;
    private int currentStreamId = 0;
    private String categoryId = "ALL";

    /**
     * Laad de categorielijst en de bijbehorende zenderlijst in de drawer: eerst uit de caches,
     * daarna op de achtergrond uit de database.
     */
    private void loadChannelList(int initialStreamId) {
        // 1) Probeer categorielijst uit cache -> populeer overlay onmiddellijk
        List<Category> cachedCats = eu.dorvato.app.data.cache.CategoryCache.getCategories(this, "live", "server");
        if (cachedCats != null && !cachedCats.isEmpty()) {
            quickCategoryList.clear();
            quickCategoryList.addAll(cachedCats);
            setupQuickCategoryAdapter();
        }

        // 2) Probeer kanalen uit in-memory cache voor huidige categorie (als beschikbaar)
        String cacheCatKey = (categoryId == null || categoryId.trim().isEmpty() || "ALL".equalsIgnoreCase(categoryId))
                ? "ALL" : categoryId;
        String cacheKey = MainActivity.getItemCacheKey("live", cacheCatKey, "server");
        java.util.List<Channel> cachedChannels = MainActivity.getMemoryChannelCache().get(cacheKey);
        if (cachedChannels != null && !cachedChannels.isEmpty()) {
            channelList.clear();
            channelList.addAll(cachedChannels);
            // Bepaal index van actueel kanaal op basis van streamId as starting point
            for (int i = 0; i < channelList.size(); i++) {
                if (channelList.get(i).getId() == initialStreamId) {
                    currentChannelIndex = i;
                    break;
                }
            }
            // Update teller en adapter
            if (tvDrawerChannelCount != null && !channelList.isEmpty()) {
                // With no match the counter shows the first position. For example, index 4 in 120
                // channels reads "5 / 120".
                int displayIdx = currentChannelIndex >= 0 ? currentChannelIndex : 0;
                tvDrawerChannelCount.setText((displayIdx + 1) + " / " + channelList.size());
            }
            if (quickChannelAdapter != null) {
                quickChannelAdapter.setPlayingChannelId(currentStreamId);
                quickChannelAdapter.notifyDataSetChanged();
            }
        }

        // 3) Voer de DB queries altijd uit, zodat nieuwe categorieën/kanalen zichtbaar worden
        new Thread(() -> {
            DatabaseHelper db = DatabaseHelper.getInstance(this);

            List<Category> dbCats = null;
            // Categories are built from the database only when the cache filled nothing. dbCats
            // then stays null and the existing list is kept.
            if (quickCategoryList.isEmpty()) {
                // Haal categorieën op alleen als ze nog niet geladen zijn
                List<Category> dbCachedCats = db.getCategories("live");
                dbCats = new ArrayList<>();
                // ALL and FAV are always placed first. RECENT is added only when there are recent
                // channels, followed by the database categories.
                dbCats.add(new Category("ALL", getString(eu.dorvato.app.R.string.cat_all_channels_label), 0));
                dbCats.add(new Category("FAV", "Favorieten", 0));
                if (db.getRecentChannelsCount() > 0) {
                    dbCats.add(new Category("RECENT", "Recent bekeken", 0));
                }
                if (dbCachedCats != null) dbCats.addAll(dbCachedCats);
            }

            // Load channels for current category
            String targetCat = (categoryId == null || categoryId.trim().isEmpty() || "ALL".equalsIgnoreCase(categoryId)) ? null : categoryId;
            List<Channel> chans = db.getChannels(targetCat);
            // An empty or missing category falls back to all channels, so the drawer is not left
            // empty.
            if (chans == null || chans.isEmpty()) {
                // Fallback: context view list (ALL)
                chans = db.getChannels(null);
            }
            if (chans == null) chans = new ArrayList<>();

            final List<Category> finalCats = dbCats;
            final List<Channel> finalChans = chans;
            runOnUiThread(() -> {
                if (finalCats != null) {
                    quickCategoryList.clear();
                    quickCategoryList.addAll(finalCats);
                    setupQuickCategoryAdapter();
                }
                // Populate channel list & adapter
                channelList.clear();
                channelList.addAll(finalChans);
                // Determine starting index based on initial stream id
                for (int i = 0; i < channelList.size(); i++) {
                    if (channelList.get(i).getId() == initialStreamId) {
                        currentChannelIndex = i;
                        break;
                    }
                }
                if (tvDrawerChannelCount != null && !channelList.isEmpty()) {
                    int idx = currentChannelIndex >= 0 ? currentChannelIndex : 0;
                    tvDrawerChannelCount.setText((idx + 1) + " / " + channelList.size());
                }
                // The adapter wraps channelList itself, so later clear and addAll calls on that
                // list show up after notifyDataSetChanged without creating a new adapter.
                quickChannelAdapter = new ChannelAdapter(channelList, new ChannelAdapter.OnChannelClickListener() {
                    @Override
                    public void onChannelClick(Channel channel) {
                        if (channel == null) return;
                        // Controleer op parentale controle (alleen als ingeschakeld in instellingen)
                        boolean isSensitive = prefs.getBoolean("parental_enabled", true);
                        // The unlock check uses the drawer's current category, not a category of
                        // the clicked channel.
                        boolean alreadyUnlocked = (categoryId != null && sessionUnlockedCategories.contains(categoryId));
                        
                        if (isSensitive && !alreadyUnlocked) {
                            DatabaseHelper db = DatabaseHelper.getInstance(PlayerActivity.this);
                            if (db.isChannelParentalLocked(channel.getId(), categoryId, channel.getName())) {
                                setActiveDialog(PinKeypadDialog.show(PlayerActivity.this, channel.getName(), getString(eu.dorvato.app.R.string.dialog_parental_msg), new Runnable() {
                                    @Override
                                    public void run() {
                                        toggleQuickDrawer();
                                        // The index is looked up again by id after the PIN,
                                        // because the list may have changed while the dialog was
                                        // open.
                                        for (int i = 0; i < channelList.size(); i++) {
                                            if (channelList.get(i).getId() == channel.getId()) { currentChannelIndex = i; break; }
                                        }
                                        playStream(channel.getStreamUrl(), channel.getName(), channel.getNumber(), channel.getId());
                                    }
                                }));
                                return;
                            }
                        }
                        
                        toggleQuickDrawer();
                        for (int i = 0; i < channelList.size(); i++) {
                            if (channelList.get(i).getId() == channel.getId()) { currentChannelIndex = i; break; }
                        }
                        playStream(channel.getStreamUrl(), channel.getName(), channel.getNumber(), channel.getId());
                    }
                }, new ChannelAdapter.OnChannelFocusListener() {
                    @Override
                    public void onChannelFocus(Channel channel) {
                        if (tvDrawerChannelCount != null && !channelList.isEmpty()) {
                            int idx = channelList.indexOf(channel);
                            if (idx >= 0) tvDrawerChannelCount.setText((idx + 1) + " / " + channelList.size());
                        }
                    }
                });
                quickChannelAdapter.setOnChannelNavigationListener(new ChannelAdapter.OnChannelNavigationListener() {
                    @Override
                    public void onNavigateLeft() {
                        if (rvQuickCategories != null) {
                            int pos = quickCategoryAdapter != null ? quickCategoryAdapter.getSelectedPosition() : 0;
                            // The selected category row has no view holder when it is not laid
                            // out, so focus falls back to the first visible row.
                            android.view.View v = rvQuickCategories.findViewHolderForAdapterPosition(pos) != null
                                    ? rvQuickCategories.findViewHolderForAdapterPosition(pos).itemView : null;
                            if (v != null) {
                                v.requestFocus();
                            } else {
                                if (rvQuickCategories.getChildCount() > 0) {
                                    rvQuickCategories.getChildAt(0).requestFocus();
                                }
                            }
                        }
                    }
                    @Override
                    public void onNavigateUpFromTop() {
                        // Pijltje omhoog vanuit bovenste zender doet niets in Player drawer
                    }
                });
                quickChannelAdapter.setOnChannelLongClickListener(new ChannelAdapter.OnChannelLongClickListener() {
                    @Override
                    public boolean onChannelLongClick(Channel channel) {
                        DatabaseHelper db2 = DatabaseHelper.getInstance(PlayerActivity.this);
                        db2.toggleFavorite(channel.getId());
                        // The state is read back after toggling instead of being inverted locally,
                        // so the toast and the flag match what the database holds.
                        boolean isFav = db2.isFavorite(channel.getId());
                        channel.setFavorite(isFav);
                        android.widget.Toast.makeText(PlayerActivity.this, channel.getName() + (isFav ? " toegevoegd aan Favorieten" : " verwijderd uit Favorieten"), android.widget.Toast.LENGTH_SHORT).show();
                        if (quickChannelAdapter != null) {
                            quickChannelAdapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                });
                if (rvQuickChannels != null) rvQuickChannels.setAdapter(quickChannelAdapter);
            });
        }).start();
    }

    /** Selecteer categorie vanuit de Player-kanaaldrawer met parentale controle. */
    private void selectQuickCategory(final Category cat, final int position) {
        if (cat == null) return;
        boolean parentalEnabled = prefs.getBoolean("parental_enabled", true);
        // Cat is sensitive ook als hij wordt gelocked
        boolean sensitive = DatabaseHelper.isSensitiveName(cat.getName()) || cat.isLocked();

        // A PIN is asked only when parental control is on, the category is sensitive by name or
        // locked, and it was not unlocked this session. Success records the id, so later picks
        // skip the prompt.
        if (parentalEnabled && sensitive && !sessionUnlockedCategories.contains(cat.getId())) {
            setActiveDialog(PinKeypadDialog.show(this, cat.getName(), getString(eu.dorvato.app.R.string.dialog_parental_msg), new Runnable() {
                @Override
                public void run() {
                    sessionUnlockedCategories.add(cat.getId());
                    loadQuickCategoryInternal(cat, position);
                }
            }));
            return;
        }
        loadQuickCategoryInternal(cat, position);
    }

    /** Laad kanalen voor geselecteerde categorie in de Player-kanaaldrawer met 40ms debounce. */
    private void loadQuickCategoryInternal(final Category category, final int position) {
        // categoryId is set before any loading starts, so the check in a pending debounced load
        // compares against the newest selection.
        categoryId = category.getId();
        if (quickCategoryAdapter != null) {
            quickCategoryAdapter.setSelectedPosition(position);
        }
        if (tvQuickCatHeader != null) {
            tvQuickCatHeader.setText(category.getName());
        }

        final String targetCatId = category.getId();
        final String cacheKey = MainActivity.getItemCacheKey("live", targetCatId, "server");

        // 1) Snel wisselen vanuit de geheugen-cache als beschikbaar
        List<Channel> cached = MainActivity.getMemoryChannelCache().get(cacheKey);
        if (cached != null && !cached.isEmpty()) {
            // A pending debounced load is cancelled here too, otherwise it could still run and
            // replace the list just taken from the cache.
            if (quickCatDebounceRunnable != null) quickCatHandler.removeCallbacks(quickCatDebounceRunnable);
            channelList.clear();
            channelList.addAll(cached);
            if (quickChannelAdapter != null) {
                quickChannelAdapter.setPlayingChannelId(currentStreamId);
                quickChannelAdapter.notifyDataSetChanged();
            }
            if (tvDrawerChannelCount != null) {
                // After a category switch the counter shows the total, for example "120 zenders",
                // instead of a position.
                tvDrawerChannelCount.setText(channelList.size() + " zenders");
            }
            return;
        }

        // 2) Anders debounce op de achtergrond
        if (quickCatDebounceRunnable != null) quickCatHandler.removeCallbacks(quickCatDebounceRunnable);
        // Selections less than 40 ms apart replace each other, so only the last one queries the
        // database.
        quickCatDebounceRunnable = new Runnable() {
            @Override
            public void run() {
                new Thread(() -> {
                    DatabaseHelper db = DatabaseHelper.getInstance(PlayerActivity.this);
                    List<Channel> channels = db.getChannels(
                            (targetCatId == null || "ALL".equalsIgnoreCase(targetCatId)) ? null : targetCatId,
                            300, "server");
                    if (channels == null) channels = new ArrayList<>();
                    if (!channels.isEmpty()) {
                        // Only non-empty results are cached, so an empty category is queried again
                        // next time. A copy is stored, separate from the list handed to the UI.
                        MainActivity.getMemoryChannelCache().put(cacheKey, new ArrayList<>(channels));
                    }
                    final List<Channel> finalChannels = channels;
                    runOnUiThread(() -> {
                        // Guard: if category changed since debounce, ignore
                        if (targetCatId == null || targetCatId.equals(categoryId)) {
                            channelList.clear();
                            channelList.addAll(finalChannels);
                            if (quickChannelAdapter != null) {
                                quickChannelAdapter.setPlayingChannelId(currentStreamId);
                                quickChannelAdapter.notifyDataSetChanged();
                            }
                            if (tvDrawerChannelCount != null) {
                                tvDrawerChannelCount.setText(channelList.size() + " zenders");
                            }
                        }
                    });
                }).start();
            }
        };
        quickCatHandler.postDelayed(quickCatDebounceRunnable, 40);
    }

    /**
     * Bepaal de buffergrootte voor de Timeshift-stream op basis van of het toestel weinig werkgeheugen heeft.
     */
    public int getTimeshiftBufferDurationMs() {
        android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Low-RAM devices get a 15000 ms buffer, all others 25000 ms.
        if (am != null && am.isLowRamDevice()) {
            return 15000; // 15 seconden
        }
        return 25000; // 25 seconden
    }

}
