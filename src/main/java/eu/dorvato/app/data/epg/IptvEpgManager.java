/*
 * Keeps the user's EPG country selection, enabled flag and last sync time in shared preferences,
 * and downloads each selected country's XMLTV feed into the database. A lazily built singleton
 * loads the country list once from a bundled JSON asset, sorts it by name and seeds a default
 * country from the device locale. Syncs start from a 12-hour WorkManager job, from a one-time job
 * that also starts an in-process async sync, and from a delayed check at app start. A static
 * atomic flag lets only one sync run at a time, and each run ends by stamping the sync time,
 * invalidating the EPG cache and sending a local broadcast.
 */
package eu.dorvato.app.data.epg;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.parser.XmltvParser;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class IptvEpgManager {

    private static final String TAG = "IptvEpgManager";
    private static final String PREF_NAME = "dorvato_prefs";
    private static final String KEY_COUNTRY = "iptv_epg_country";
    private static final String KEY_COUNTRIES = "iptv_epg_countries";
    private static final String KEY_ENABLED = "iptv_epg_enabled";
    private static final String KEY_LAST_SYNC = "iptv_epg_last_sync";
    private static final String WORK_TAG = "iptv_epg_periodic_sync";
    private static final String ONE_TIME_WORK_TAG = "iptv_epg_one_time_sync";
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * manager to other threads.
     */
    private static volatile IptvEpgManager instance;
    private final Context context;
    /**
     * Filled only by the constructor and sorted by name. It stays empty if the asset cannot be
     * read, and every selection lookup below then finds nothing.
     */
    private final List<IptvEpgCountry> availableCountries = new ArrayList<>();

    /**
     * Both sync paths share this six-thread pool of low-priority daemon threads. In the async path
     * the coordinating task also holds one of the threads while it waits, which leaves five for
     * country downloads.
     */
    private static final ExecutorService EPG_SYNC_EXECUTOR = Executors.newFixedThreadPool(6,
            new ThreadFactory() {
                private final java.util.concurrent.atomic.AtomicInteger count = new java.util.concurrent.atomic.AtomicInteger(1);

                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "epg-sync-worker-" + count.getAndIncrement());
                    t.setPriority(Thread.MIN_PRIORITY);
                    t.setDaemon(true);
                    return t;
                }
            });

    /**
     * Static, so it guards across every caller. It is set by compareAndSet when a sync starts and
     * must be cleared on every exit path, or all later syncs are refused.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean isSyncInProgress
            = new java.util.concurrent.atomic.AtomicBoolean(false);

    private IptvEpgManager(Context context) {
        // Holding the application context keeps this long-lived singleton from pinning an
        // activity.
        this.context = context.getApplicationContext();
        // Countries must be loaded before the default is chosen, because
        // detectDeviceDefaultCountry matches the locale against this list.
        loadCountriesFromAssets();
        initDefaultCountryIfUnset();
    }

    /**
     * The context is used only by the call that creates the instance. Later calls ignore it.
     */
    public static IptvEpgManager getInstance(Context context) {
        if (instance == null) {
            synchronized (IptvEpgManager.class) {
                if (instance == null) {
                    instance = new IptvEpgManager(context);
                }
            }
        }
        return instance;
    }

    private void loadCountriesFromAssets() {
        try {
            InputStream is = context.getAssets().open("iptv_epg_countries.json");
            // The asset is read with a single read into a buffer sized by available(), and only
            // the bytes actually read are decoded.
            byte[] buffer = new byte[is.available()];
            int read = is.read(buffer);
            is.close();
            if (read > 0) {
                String json = new String(buffer, 0, read, StandardCharsets.UTF_8);
                JSONArray array = new JSONArray(json);
                availableCountries.clear();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    String name = obj.optString("name", "");
                    String code = obj.optString("code", "");
                    String gzUrl = obj.optString("gzUrl", "");
                    // Entries without a name or a code are dropped. An empty gzUrl is kept as it
                    // is.
                    if (!name.isEmpty() && !code.isEmpty()) {
                        availableCountries.add(new IptvEpgCountry(name, code, gzUrl));
                    }
                }
                // The sort ignores case, so for example "belgium" sorts before "Netherlands".
                // Lookups that return the first match therefore follow name order.
                Collections.sort(availableCountries, new Comparator<IptvEpgCountry>() {
                    @Override
                    public int compare(IptvEpgCountry a, IptvEpgCountry b) {
                        return a.getName().compareToIgnoreCase(b.getName());
                    }
                });
                Log.i(TAG, "Loaded " + availableCountries.size() + " countries from assets");
            }
        } catch (Exception e) {
            // A missing asset or malformed JSON is only logged, so construction still succeeds.
            Log.e(TAG, "Failed to load countries from assets", e);
        }
    }

    private void initDefaultCountryIfUnset() {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Only the first run writes a default. Later runs keep whatever code is already stored.
        if (!prefs.contains(KEY_COUNTRY)) {
            String defaultCode = detectDeviceDefaultCountry();
            prefs.edit().putString(KEY_COUNTRY, defaultCode).apply();
            Log.i(TAG, "Default country set to: " + defaultCode);
        }
    }

    /**
     * First looks for a listed code equal to the locale's region and returns the list's own
     * spelling. If none matches, it maps a few languages, so an en_US locale with no "us" entry
     * gives "gb". Any other language, or an exception, gives "nl".
     */
    private String detectDeviceDefaultCountry() {
        try {
            Locale locale = Locale.getDefault();
            String country = locale.getCountry().toLowerCase(Locale.ROOT);
            for (IptvEpgCountry c : availableCountries) {
                if (c.getCode().equalsIgnoreCase(country)) {
                    return c.getCode();
                }
            }
            String lang = locale.getLanguage().toLowerCase(Locale.ROOT);
            if ("nl".equals(lang)) return "nl";
            if ("de".equals(lang)) return "de";
            if ("en".equals(lang)) return "gb";
            if ("fr".equals(lang)) return "fr";
            if ("es".equals(lang)) return "es";
            if ("it".equals(lang)) return "it";
        } catch (Exception e) {
        }
        return "nl";
    }

    public List<IptvEpgCountry> getAvailableCountries() {
        return Collections.unmodifiableList(availableCountries);
    }

    /**
     * Order of preference: the comma list, then the single-code key, then the device default, with
     * "be" added when that default is "nl". For example, a stored " NL, be ,," yields {nl, be}. A
     * stored value of only commas yields an empty set. Because the result is a HashSet, its
     * iteration order is not defined.
     */
    public java.util.Set<String> getSelectedCountryCodes() {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        java.util.Set<String> result = new java.util.HashSet<>();
        String storedCodes = prefs.getString(KEY_COUNTRIES, null);
        if (storedCodes != null && !storedCodes.trim().isEmpty()) {
            for (String code : storedCodes.split(",")) {
                code = code.trim().toLowerCase(Locale.ROOT);
                if (!code.isEmpty()) {
                    result.add(code);
                }
            }
        } else {
            String singleCode = prefs.getString(KEY_COUNTRY, null);
            if (singleCode != null && !singleCode.trim().isEmpty()) {
                result.add(singleCode.trim().toLowerCase(Locale.ROOT));
            } else {
                String deviceCode = detectDeviceDefaultCountry();
                result.add(deviceCode);
                if ("nl".equals(deviceCode)) {
                    result.add("be");
                }
            }
        }
        return result;
    }

    public void setSelectedCountryCodes(java.util.Set<String> codes) {
        // A null or empty selection is replaced by the device default, so the comma list is never
        // written empty.
        if (codes == null || codes.isEmpty()) {
            codes = java.util.Collections.singleton(detectDeviceDefaultCountry());
        }
        StringBuilder sb = new StringBuilder();
        for (String code : codes) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(code.trim().toLowerCase(Locale.ROOT));
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Both keys are written. The single-code key gets the first element in the passed set's
        // iteration order, without the trimming and lowercasing applied to the list.
        prefs.edit()
                .putString(KEY_COUNTRIES, sb.toString())
                .putString(KEY_COUNTRY, codes.iterator().next())
                .apply();
    }

    /**
     * Keeps the available list's name order and drops selected codes that match no known country.
     * If nothing matches, it falls back to getSelectedCountry, so the result is empty only when
     * that also finds nothing.
     */
    public List<IptvEpgCountry> getSelectedCountries() {
        java.util.Set<String> selectedCodes = getSelectedCountryCodes();
        List<IptvEpgCountry> result = new ArrayList<>();
        for (IptvEpgCountry country : getAvailableCountries()) {
            if (selectedCodes.contains(country.getCode().toLowerCase(Locale.ROOT))) {
                result.add(country);
            }
        }
        if (result.isEmpty()) {
            IptvEpgCountry single = getSelectedCountry();
            if (single != null) result.add(single);
        }
        return result;
    }

    /**
     * With several codes selected, which one comes back depends on HashSet iteration. The stored
     * single code is read only when the set is empty.
     */
    public String getSelectedCountryCode() {
        java.util.Set<String> codes = getSelectedCountryCodes();
        if (!codes.isEmpty()) {
            return codes.iterator().next();
        }
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_COUNTRY, "nl");
    }

    /**
     * Matches the code ignoring case, then falls back to the "nl" entry. It returns null only when
     * neither is in the loaded list, for example after the asset failed to load.
     */
    public IptvEpgCountry getSelectedCountry() {
        String code = getSelectedCountryCode();
        for (IptvEpgCountry country : getAvailableCountries()) {
            if (country.getCode().equalsIgnoreCase(code)) {
                return country;
            }
        }
        for (IptvEpgCountry country : getAvailableCountries()) {
            if ("nl".equals(country.getCode())) {
                return country;
            }
        }
        return null;
    }

    public void setSelectedCountryCode(String countryCode) {
        // A null code is ignored. Any other code replaces the whole multi-country selection with
        // just this one.
        if (countryCode == null) return;
        java.util.Set<String> set = new java.util.HashSet<>();
        set.add(countryCode.trim().toLowerCase(Locale.ROOT));
        setSelectedCountryCodes(set);
    }

    public boolean isEnabled() {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install syncs without the user opting in.
        return prefs.getBoolean(KEY_ENABLED, true);
    }

    public void setEnabled(boolean enabled) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
        // Enabling schedules the periodic job and syncs at once. Disabling cancels only the
        // periodic job, leaving an enqueued one-time job or a running in-process sync alone.
        if (enabled) {
            schedulePeriodicSync();
            triggerOneTimeSync();
        } else {
            cancelPeriodicSync();
        }
    }

    public long getLastSyncMs() {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getLong(KEY_LAST_SYNC, 0);
    }

    public void setLastSyncMs(long ms) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putLong(KEY_LAST_SYNC, ms).apply();
    }

    /**
     * KEEP leaves an existing schedule untouched, so calling this on every app start does not
     * restart the 12-hour period. Runs wait for a connected network.
     */
    public void schedulePeriodicSync() {
        if (!isEnabled()) return;
        try {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                    IptvEpgSyncWorker.class, 12, TimeUnit.HOURS)
                    .setConstraints(constraints)
                    .addTag(WORK_TAG)
                    .build();

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WORK_TAG, ExistingPeriodicWorkPolicy.KEEP, request);

            Log.i(TAG, "Periodic EPG sync scheduled (every 12h)");
        } catch (Exception e) {
            Log.e(TAG, "Failed to schedule periodic EPG sync", e);
        }
    }

    public void triggerOneTimeSync() {
        if (!isEnabled()) return;
        try {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(
                    IptvEpgSyncWorker.class)
                    .setConstraints(constraints)
                    .addTag(ONE_TIME_WORK_TAG)
                    .build();

            // REPLACE drops a still-pending one-time request in favour of this one.
            WorkManager.getInstance(context).enqueueUniqueWork(
                    ONE_TIME_WORK_TAG, ExistingWorkPolicy.REPLACE, request);

            Log.i(TAG, "One-time external EPG sync requested via WorkManager");
        } catch (Exception e) {
            Log.e(TAG, "Failed to enqueue one-time sync via WorkManager", e);
        }
        // The in-process sync runs alongside the worker. Whichever takes the shared flag first
        // does the work. The other finds the flag set, and the worker then asks for a retry.
        syncAllSelectedCountriesAsync(null);
    }

    public void cancelPeriodicSync() {
        try {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_TAG);
            Log.i(TAG, "Periodic EPG sync cancelled");
        } catch (Exception e) {
            Log.e(TAG, "Failed to cancel periodic EPG sync", e);
        }
    }

    /**
     * Schedules the periodic job, then picks a delay: 2.5 s if there has never been a sync or the
     * EPG table is empty, otherwise 60 s. After the delay it syncs if forced or if more than 12 h
     * have passed. For example, with a last sync 13 h ago and a filled table, it waits 60 s and
     * then triggers; with a last sync 3 h ago it does nothing.
     */
    public static void initOnAppStart(Context context) {
        IptvEpgManager mgr = getInstance(context);
        if (!mgr.isEnabled()) return;

        mgr.schedulePeriodicSync();

        long lastSync = mgr.getLastSyncMs();
        // Sync soon when never synced or the EPG table is empty
        boolean shouldSyncNow = lastSync <= 0 || DatabaseHelper.getInstance(context).getEpgCount() == 0;
        long delayMs = shouldSyncNow ? 2500 : 60000;

        final boolean finalShouldSyncNow = shouldSyncNow;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Rechecked because the user may disable EPG during the delay.
                if (!mgr.isEnabled()) return;

                long lastSync = mgr.getLastSyncMs();
                long elapsed = System.currentTimeMillis() - lastSync;
                // 43,200,000 ms, which still fits in an int before widening to long.
                long maxGapMs = 12 * 60 * 60 * 1000;

                if (finalShouldSyncNow || elapsed > maxGapMs) {
                    mgr.triggerOneTimeSync();
                }
            }
        }, delayMs);
    }

    /**
     * Blocks the caller until every country finishes or 300 s pass. Returns false when EPG is
     * disabled, a sync is already running, no country resolves, or the wait is interrupted.
     * Otherwise it returns true, even if every country failed.
     */
    public boolean syncSynchronously() {
        if (!isEnabled()) return false;
        if (!isSyncInProgress.compareAndSet(false, true)) {
            Log.i(TAG, "Sync already in progress, skipping duplicate synchronous sync");
            return false;
        }

        final List<IptvEpgCountry> selectedCountries = getSelectedCountries();
        if (selectedCountries.isEmpty()) {
            // The finally below does not cover this early return, so the flag is cleared here by
            // hand.
            isSyncInProgress.set(false);
            Log.w(TAG, "No valid countries for sync");
            return false;
        }

        Log.i(TAG, "Starting external EPG sync for " + selectedCountries.size() + " countries");

        final java.util.concurrent.atomic.AtomicInteger totalPrograms = new java.util.concurrent.atomic.AtomicInteger(0);
        // One count per country. Each task counts down in finally, so a failed download still
        // releases the wait.
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(selectedCountries.size());

        for (final IptvEpgCountry country : selectedCountries) {
            EPG_SYNC_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        File xmlFile = XmltvParser.downloadFeedCached(context, country.getGzUrl(), null);
                        int count = XmltvParser.parseXmltvFile(context, xmlFile, true, null);
                        totalPrograms.addAndGet(count);
                        Log.i(TAG, "Sync complete for " + country.getCode() + ": " + count + " programs");
                    } catch (Exception e) {
                        Log.e(TAG, "Sync failed for " + country.getCode() + ": " + e.getMessage(), e);
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }

        try {
            // The timeout result is ignored. After 300 s the method carries on and clears the flag
            // while unfinished tasks keep running on the pool.
            latch.await(300, java.util.concurrent.TimeUnit.SECONDS);
            // Stamped whatever the per-country outcomes were, which also postpones
            // initOnAppStart's next forced sync.
            setLastSyncMs(System.currentTimeMillis());
            try {
                // Failures in cache invalidation or the broadcast are swallowed so they cannot
                // change the result.
                DatabaseHelper.getInstance(context).invalidateEpgCache();
                androidx.localbroadcastmanager.content.LocalBroadcastManager
                        .getInstance(context)
                        .sendBroadcast(new Intent("eu.dorvato.epg.synced"));
            } catch (Exception ignored) {}
            return true;
        } catch (InterruptedException e) {
            return false;
        } finally {
            isSyncInProgress.set(false);
        }
    }

    /**
     * The checks run on the caller's thread. Listener callbacks are always posted to the main
     * thread. onError is used only for the three refusals before any work starts.
     */
    public void syncAllSelectedCountriesAsync(final SyncListener listener) {
        if (!isEnabled()) {
            if (listener != null) listener.onError("EPG is uitgeschakeld");
            return;
        }

        if (!isSyncInProgress.compareAndSet(false, true)) {
            Log.i(TAG, "Sync already in progress, skipping duplicate async sync");
            if (listener != null) listener.onError("Synchronisatie is al bezig");
            return;
        }

        final List<IptvEpgCountry> countries = getSelectedCountries();

        if (countries.isEmpty()) {
            isSyncInProgress.set(false);
            if (listener != null) listener.onError("Geen landen geselecteerd");
            return;
        }

        // Built here so callbacks reach the main looper no matter which thread started the sync.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        // The coordinating task waits on the latch off the caller's thread, then does the same
        // finishing steps as the synchronous path.
        EPG_SYNC_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final java.util.concurrent.atomic.AtomicInteger totalPrograms = new java.util.concurrent.atomic.AtomicInteger(0);
                final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(countries.size());

                for (final IptvEpgCountry country : countries) {
                    EPG_SYNC_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (listener != null) {
                                    // The count is read when the posted callback runs, so it
                                    // includes any countries that have finished by then.
                                    mainHandler.post(() -> listener.onProgress(
                                            "Verbinden met " + country.getDisplayName() + "...",
                                            totalPrograms.get()));
                                }

                                // Only progress is forwarded. The empty onSuccess and onError mean
                                // failures reach the caller only as exceptions caught below.
                                File file = XmltvParser.downloadFeedCached(context, country.getGzUrl(), new XmltvParser.SyncCallback() {
                                    @Override
                                    public void onProgress(String message, int count) {
                                        if (listener != null) {
                                            mainHandler.post(() -> listener.onProgress(
                                                    country.getCode().toUpperCase(Locale.ROOT) + ": " + message,
                                                    totalPrograms.get() + count));
                                        }
                                    }

                                    @Override
                                    public void onSuccess(int programCount) {
                                    }

                                    @Override
                                    public void onError(String error) {
                                    }
                                });

                                int count = XmltvParser.parseXmltvFile(context, file, true, new XmltvParser.SyncCallback() {
                                    @Override
                                    public void onProgress(String message, int count) {
                                        if (listener != null) {
                                            // Reported count is the finished countries' total plus
                                            // this parser's running count. For example, 5000
                                            // already stored plus 1200 parsed so far gives 6200.
                                            mainHandler.post(() -> listener.onProgress(
                                                    country.getCode().toUpperCase(Locale.ROOT) + ": " + message,
                                                    totalPrograms.get() + count));
                                        }
                                    }

                                    @Override
                                    public void onSuccess(int programCount) {
                                    }

                                    @Override
                                    public void onError(String error) {
                                    }
                                });

                                totalPrograms.addAndGet(count);

                            } catch (Exception e) {
                                // A failed country is logged and skipped, and the others carry on.
                                // The listener is not told about it.
                                Log.e(TAG, "Error syncing country " + country.getCode() + ": " + e.getMessage(), e);
                            } finally {
                                latch.countDown();
                            }
                        }
                    });
                }

                try {
                    latch.await(300, java.util.concurrent.TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                } finally {
                    // Cleared after the wait even on timeout or interruption, so a new sync may
                    // overlap tasks that are still running.
                    isSyncInProgress.set(false);
                }

                setLastSyncMs(System.currentTimeMillis());

                try {
                    DatabaseHelper.getInstance(context).invalidateEpgCache();
                    androidx.localbroadcastmanager.content.LocalBroadcastManager
                            .getInstance(context)
                            .sendBroadcast(new Intent("eu.dorvato.epg.synced"));
                } catch (Exception ignored) {}

                final int finalTotal = totalPrograms.get();
                if (listener != null) {
                    // Posted even when every country failed. The total counts only countries that
                    // completed before the wait ended.
                    mainHandler.post(() -> listener.onSuccess(finalTotal));
                }
            }
        });
    }

    /**
     * Same as syncAllSelectedCountriesAsync, including its refusals.
     */
    public void syncAsync(SyncListener listener) {
        syncAllSelectedCountriesAsync(listener);
    }

    /**
     * When used by syncAllSelectedCountriesAsync, every callback arrives on the main thread.
     */
    public interface SyncListener {
        void onProgress(String message, int count);

        void onSuccess(int totalPrograms);

        void onError(String error);
    }
}
