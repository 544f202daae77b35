/*
 * Keeps the configured sources in one process-wide instance: a global list plus one list per
 * profile. They are saved as a JSON array in shared preferences and rebuilt from it when the
 * instance is first made. Registering or removing a source updates both structures, rewrites the
 * stored array and then tells the listeners. Callers read the active profile's sources, which fall
 * back to the global list. They can also pull a Stalker or Jellyfin source's catalogue into the
 * local database on a background thread, where the callback-based provider calls become blocking
 * waits.
 */
package eu.dorvato.app.data.provider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.dorvato.app.data.cache.CategoryCache;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.Movie;
import eu.dorvato.app.data.model.PortalConfig;
import eu.dorvato.app.data.model.Series;
import eu.dorvato.app.data.parser.M3uParser;
import eu.dorvato.app.data.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class SourceManager {

    public interface OnSourcesUpdatedListener {
        void onSourcesUpdated();
    }

    /**
     * Preferences file and key that hold the JSON array written by saveProvidersToStorage.
     */
    private static final String PREF_NAME = "dorvato_source_providers";
    private static final String KEY_PROVIDERS = "configured_providers_json";

    private final Context context;
    /**
     * Global list of sources in registration order; copy-on-write, so a list handed out by
     * getProvidersForActiveProfile can be iterated while sources change.
     */
    private final List<SourceProvider> activeProviders = new CopyOnWriteArrayList<>();
    /**
     * Maps a profile id to that profile's sources; a plain HashMap, only touched inside the
     * synchronized methods and by the load in the constructor.
     */
    private final Map<String, List<SourceProvider>> profileProvidersMap = new HashMap<>();
    private final List<OnSourcesUpdatedListener> listeners = new CopyOnWriteArrayList<>();

    private static SourceManager sInstance;

    /**
     * The first call fixes the context, keeping only its application context; later calls ignore
     * their argument and return the same instance.
     */
    public static synchronized SourceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SourceManager(context != null ? context.getApplicationContext() : null);
        }
        return sInstance;
    }

    private SourceManager(Context context) {
        this.context = context;
        loadProvidersFromStorage();
    }

    public void addListener(OnSourcesUpdatedListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(OnSourcesUpdatedListener listener) {
        listeners.remove(listener);
    }

    /**
     * An exception from one listener is swallowed so the rest are still told; listeners run on the
     * caller's thread, and when called from registerProvider or removeProvider the manager's lock
     * is still held.
     */
    private void notifyListeners() {
        for (OnSourcesUpdatedListener listener : listeners) {
            try {
                listener.onSourcesUpdated();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Proveedores del perfil activo; si el perfil no tiene ninguno, todos los proveedores cargados.
     */
    public synchronized List<SourceProvider> getProvidersForActiveProfile() {
        if (context == null) return Collections.emptyList();
        // The active profile is looked up on every call, so a profile switch takes effect on the
        // next read.
        String activeId = ProfileManager.getActiveProfile(context).getId();
        List<SourceProvider> perfilProviders = profileProvidersMap.get(activeId);
        
        // Si el perfil tiene proveedores específicos, úsalos; de lo contrario, la lista global.
        if (perfilProviders != null && !perfilProviders.isEmpty()) {
            return Collections.unmodifiableList(perfilProviders);
        }
        
        return Collections.unmodifiableList(activeProviders);
    }

    public synchronized void registerProvider(SourceProvider provider) {
        registerProvider(provider, null);
    }

    public synchronized void registerProvider(SourceProvider provider, String profileId) {
        if (provider == null) return;
        
        // With no profile given, the source goes to the active profile; it goes to "default" only
        // when there is no context or the active profile has no id.
        if (profileId == null && context != null) {
            profileId = ProfileManager.getActiveProfile(context).getId();
        }
        if (profileId == null) {
            profileId = "default";
        }

        List<SourceProvider> profileList = profileProvidersMap.get(profileId);
        if (profileList == null) {
            profileList = new CopyOnWriteArrayList<>();
            profileProvidersMap.put(profileId, profileList);
        }

        // Reemplazar por id si repite en ese perfil
        boolean replaced = false;
        for (int i = 0; i < profileList.size(); i++) {
            if (profileList.get(i).getId().equals(provider.getId())) {
                profileList.set(i, provider);
                replaced = true;
                break;
            }
        }
        if (!replaced) profileList.add(provider);

        // Global list: replace by id or append
        for (int i = 0; i < activeProviders.size(); i++) {
            // Replacing in place keeps the source's position in the global list; both branches
            // save and notify before returning.
            if (activeProviders.get(i).getId().equals(provider.getId())) {
                activeProviders.set(i, provider);
                saveProvidersToStorage();
                notifyListeners();
                return;
            }
        }
        activeProviders.add(provider);
        saveProvidersToStorage();
        notifyListeners();
    }

    public synchronized void removeProvider(String id) {
        if (id == null) return;
        // Only the first match in each profile list is removed; the copy-on-write iterator walks a
        // snapshot, so removing while iterating does not throw.
        for (List<SourceProvider> profileProviders : profileProvidersMap.values()) {
            for (SourceProvider p : profileProviders) {
                if (p.getId().equals(id)) {
                    profileProviders.remove(p);
                    break;
                }
            }
        }
        for (SourceProvider p : activeProviders) {
            if (p.getId().equals(id)) {
                activeProviders.remove(p);
                break;
            }
        }
        // Storage is rewritten and listeners are told even if no source had that id.
        saveProvidersToStorage();
        notifyListeners();
    }

    /** The active profile's Stalker and Jellyfin sources, fetched and stored again (see syncContent). */
    public void syncActiveProfileSources() {
        for (SourceProvider p : getProvidersForActiveProfile()) {
            // Each matching source starts its own sync thread, so several syncs may run at the
            // same time.
            if (p.getType() == SourceType.STALKER || p.getType() == SourceType.JELLYFIN) syncContent(p);
        }
    }

    /**
     * Fetches a source's categories, channels, movies and series on a thread of its own, stores them
     * with the M3U import's batch calls and reloads the browse lists as an Xtream sync does. Ids are
     * made in the M3U import's ranges from the source's id, and category ids start with it, so they
     * stay apart from the playlist's catalogue. Streams get the URL the provider builds.
     */
    public void syncContent(SourceProvider p) {
        // Without a context nothing can be stored, so no thread is started.
        if (context == null) return;
        new Thread(() -> {
            try {
                // The prefix, e.g. "abc|" for id "abc", goes before every category id and into the
                // input of the id generators, so the same remote id from two sources is hashed
                // from different strings.
                String pre = p.getId() + "|";
                List<Category> cats = new ArrayList<>();
                // Keyed by id: a portal's "all" category lists the channels of the others again
                Map<Integer, Channel> channels = new LinkedHashMap<>();
                Map<Integer, Movie> movies = new LinkedHashMap<>();
                List<Series> series = new ArrayList<>();
                for (Category c : SourceManager.<List<Category>>await(p::fetchLiveCategories)) {
                    // The order index is the running size of cats, shared by all three types:
                    // three live categories get 0, 1 and 2, and the first VOD category gets 3.
                    cats.add(new Category(pre + c.getId(), c.getName(), 0, "live", cats.size(), false));
                    // Categories and their items are fetched strictly one after another, and each
                    // wait may last up to two minutes.
                    for (Channel ch : SourceManager.<List<Channel>>await(cb -> p.fetchChannels(c.getId(), cb))) {
                        int id = M3uParser.generateStableChannelId(null, pre + ch.getId(), null);
                        // Only the first copy of a channel is kept, and the LinkedHashMap keeps
                        // first-seen order for the insert.
                        if (channels.containsKey(id)) continue;
                        // Stores the category id the provider reported on the channel, with the
                        // prefix, not the id of the category being walked.
                        channels.put(id, new Channel(id, ch.getNumber(), ch.getName(), ch.getLogoUrl(), p.buildPlaybackUrl(ch.getStreamUrl(), "ts"),
                                pre + ch.getCategoryId(), ch.getEpgChannelId(), false, ch.getOrderIndex(), false, ch.getTvArchive(), ch.getTvArchiveDuration()));
                    }
                }
                for (Category c : SourceManager.<List<Category>>await(p::fetchVodCategories)) {
                    cats.add(new Category(pre + c.getId(), c.getName(), 0, "vod", cats.size(), false));
                    for (Movie m : SourceManager.<List<Movie>>await(cb -> p.fetchMovies(c.getId(), cb))) {
                        // The movie id is generated from the prefixed category id as well as the
                        // remote id.
                        int id = M3uParser.generateStableMovieId(String.valueOf(m.getId()), pre + m.getCategoryId());
                        if (movies.containsKey(id)) continue;
                        movies.put(id, new Movie(id, m.getName(), m.getLogoUrl(), p.buildPlaybackUrl(m.getStreamUrl(), m.getExtension()),
                                pre + m.getCategoryId(), m.getExtension(), m.getRating(), m.getYear(), m.getOrderIndex(), false));
                    }
                }
                for (Category c : SourceManager.<List<Category>>await(p::fetchSeriesCategories)) {
                    cats.add(new Category(pre + c.getId(), c.getName(), 0, "series", cats.size(), false));
                    // Series are not de-duplicated; the id is hashed from the prefix, category id
                    // and remote id joined by "|", e.g. "abc|7|42".
                    for (Series s : SourceManager.<List<Series>>await(cb -> p.fetchSeries(c.getId(), cb))) {
                        series.add(new Series(M3uParser.generateStableSeriesId(pre + s.getCategoryId() + "|" + s.getId()), s.getName(),
                                s.getLogoUrl(), pre + s.getCategoryId(), s.getRating(), s.getPlot(), s.getOrderIndex(), false));
                    }
                }
                // Only categories that got items: a portal's "all" genre and Stalker's series categories stay empty
                Set<String> used = new HashSet<>();
                // Keys join the type and the prefixed category id, e.g. "live" + "abc|5" gives
                // "liveabc|5", so a live and a VOD category with the same id are judged
                // separately.
                for (Channel ch : channels.values()) used.add("live" + ch.getCategoryId());
                for (Movie m : movies.values()) used.add("vod" + m.getCategoryId());
                for (Series s : series) used.add("series" + s.getCategoryId());
                cats.removeIf(c -> !used.contains(c.getType() + c.getId()));
                // Nothing is written until every fetch has finished, so a failure or a two-minute
                // timeout in any wait skips all storing for this run.
                DatabaseHelper db = DatabaseHelper.getInstance(context);
                db.insertCategoriesBatch(cats);
                db.insertChannelsBatch(new ArrayList<>(channels.values()));
                db.insertMoviesBatch(new ArrayList<>(movies.values()));
                db.insertSeriesBatch(series);
                // Counts are recomputed with a null argument, then the cache is cleared before it
                // is refilled so it does not serve the old lists.
                db.updateCategoryCounts(null);
                CategoryCache.invalidate(context);
                CategoryCache.preloadAll(context);
                // Sent through the local broadcast manager, so only receivers inside this app
                // process get it.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("eu.dorvato.categories.reloaded"));
            } catch (Exception e) {
                // Failures are only logged; callers are not told.
                Log.w("SourceManager", "Loading " + p.getName() + " failed", e);
            }
        }).start();
    }

    /** Waits on this thread for a provider call, which answers on the main thread. */
    private static <T> T await(Consumer<SourceCallback<T>> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        call.accept(new SourceCallback<T>() {
            @Override public void onSuccess(T value) { result.complete(value); }
            @Override public void onError(Throwable t) { result.completeExceptionally(t); }
        });
        // Must run off the main thread when the provider answers there, as the M3U provider does:
        // a blocked main looper cannot deliver the callback, so get would fail after two minutes
        // with a TimeoutException; a provider error arrives as an ExecutionException.
        return result.get(2, TimeUnit.MINUTES);
    }

    /**
     * Only M3U and Xtream sources come from a portal configuration; anything not M3U is built as
     * Xtream, and a null config gives null.
     */
    public SourceProvider createFromPortalConfig(PortalConfig config) {
        if (config == null) return null;
        if (config.isM3u()) {
            return new M3uSourceProvider(context, config.id, config.name, config.m3uUrl);
        } else {
            return new XtreamSourceProvider(
                    context,
                    config.id,
                    config.name,
                    config.host,
                    config.username,
                    config.password
            );
        }
    }

    private void saveProvidersToStorage() {
        if (context == null) return;
        try {
            JSONArray array = new JSONArray();
            // Sources are written per profile with that profile's id, and the global list is not
            // stored on its own; loading rebuilds it from these entries.
            for (Map.Entry<String, List<SourceProvider>> entry : profileProvidersMap.entrySet()) {
                String pId = entry.getKey();
                for (SourceProvider provider : entry.getValue()) {
                    JSONObject obj = new JSONObject();
                    obj.put("id", provider.getId());
                    obj.put("name", provider.getName());
                    obj.put("type", provider.getType().name());
                    obj.put("profileId", pId);

                    // Each type stores the fields its constructor needs again on load; a source of
                    // any other class keeps only id, name, type and profile.
                    if (provider instanceof M3uSourceProvider m3u) {
                        obj.put("url", m3u.getUrlOrPath());
                    } else if (provider instanceof XtreamSourceProvider xt) {
                        obj.put("host", xt.getHost());
                        obj.put("username", xt.getUsername());
                        obj.put("password", xt.getPassword());
                    } else if (provider instanceof StalkerSourceProvider st) {
                        obj.put("portalUrl", st.getPortalUrl());
                        obj.put("macAddress", st.getMacAddress());
                    } else if (provider instanceof JellyfinSourceProvider jf) {
                        obj.put("serverUrl", jf.getServerUrl());
                        obj.put("username", jf.getUsername());
                        obj.put("password", jf.getPassword());
                    }
                    array.put(obj);
                }
            }
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background; a JSON error is swallowed and leaves the earlier stored value.
            prefs.edit().putString(KEY_PROVIDERS, array.toString()).apply();
        } catch (Exception ignored) {}
    }

    private void loadProvidersFromStorage() {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String data = prefs.getString(KEY_PROVIDERS, null);
        // No stored value means no sources, and the lists stay empty.
        if (data == null || data.trim().isEmpty()) return;

        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String id = obj.optString("id", "");
                String name = obj.optString("name", "");
                // Missing fields default to empty strings, the type to XTREAM and the profile to
                // "default".
                String typeStr = obj.optString("type", "XTREAM");
                String pId = obj.optString("profileId", "default");
                // An unknown type name makes valueOf throw, which ends the loop in the catch
                // below: entries before it stay loaded and later ones are skipped.
                SourceType type = SourceType.valueOf(typeStr);

                SourceProvider provider = null;
                switch (type) {
                    case M3U:
                        provider = new M3uSourceProvider(context, id, name, obj.optString("url", ""));
                        break;
                    case XTREAM:
                        provider = new XtreamSourceProvider(
                                context, id, name,
                                obj.optString("host", ""),
                                obj.optString("username", ""),
                                obj.optString("password", "")
                        );
                        break;
                    case STALKER:
                        // Stalker and Jellyfin sources are built without a context, unlike M3U and
                        // Xtream.
                        provider = new StalkerSourceProvider(id, name, obj.optString("portalUrl", ""), obj.optString("macAddress", ""));
                        break;
                    case JELLYFIN:
                        provider = new JellyfinSourceProvider(id, name, obj.optString("serverUrl", ""), obj.optString("username", ""), obj.optString("password", ""));
                        break;
                    default:
                        break;
                }

                if (provider != null) {
                    List<SourceProvider> pList = profileProvidersMap.get(pId);
                    if (pList == null) {
                        pList = new CopyOnWriteArrayList<>();
                        profileProvidersMap.put(pId, pList);
                    }
                    // Each stored entry is added both to its profile's list and to the global
                    // list, in stored order.
                    pList.add(provider);
                    activeProviders.add(provider);
                }
            }
        } catch (Exception ignored) {}
    }
}
