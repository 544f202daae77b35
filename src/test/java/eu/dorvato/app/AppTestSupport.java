package eu.dorvato.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Shared test plumbing: a fresh app state per test and waiting for background work. */
public final class AppTestSupport {

    private AppTestSupport() {}

    /** Singletons that keep a database or context across Robolectric's per-test app instances. */
    private static final String[][] SINGLETONS = {
            {"eu.dorvato.app.data.db.DatabaseHelper", "instance"},
            {"eu.dorvato.app.data.provider.SourceManager", "sInstance"},
            {"eu.dorvato.app.data.api.ImdbRatingLoader", "sInstance"},
            {"eu.dorvato.app.data.api.ImageLoader", "instance"},
            {"eu.dorvato.app.data.recording.RecordingManager", "instance"},
            {"eu.dorvato.app.data.epg.IptvEpgManager", "instance"},
    };

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Drops the singletons left by an earlier test, so each test starts on its own empty database. */
    public static void resetSingletons() {
        for (String[] s : SINGLETONS) {
            try {
                Field f = Class.forName(s[0]).getDeclaredField(s[1]);
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        eu.dorvato.app.data.cache.CategoryCache.clearRamOnly();
        eu.dorvato.app.ui.main.MainActivity.getMemoryChannelCache().clear();
        // Static caches and flags that would carry counts, sync state or a throttle into the next test
        try {
            setStatic("eu.dorvato.app.data.db.DatabaseHelper", "sCachedBatchCounts", null);
            setStatic("eu.dorvato.app.data.util.OnlinePlaylistSyncHelper", "lastCheckTimestamp", 0L);
            Field checking = Class.forName("eu.dorvato.app.data.util.OnlinePlaylistSyncHelper").getDeclaredField("isChecking");
            checking.setAccessible(true);
            ((java.util.concurrent.atomic.AtomicBoolean) checking.get(null)).set(false);
            // Browse screens of earlier tests stay registered as profile listeners, and the start-up choice is per process
            Field listeners = Class.forName("eu.dorvato.app.data.profile.ProfileManager").getDeclaredField("listeners");
            listeners.setAccessible(true);
            ((java.util.List<?>) listeners.get(null)).clear();
            eu.dorvato.app.data.profile.ProfileManager.setSessionProfileSelected(false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        eu.dorvato.app.data.db.DatabaseHelper.clearCategoryFilterCaches();
        eu.dorvato.app.data.db.DatabaseHelper.invalidateLockCaches();
        eu.dorvato.app.data.api.XtreamClient.resetSyncState();
        // The clock starts again in each test, so an earlier test's dialog dismiss would drop clicks for long.
        eu.dorvato.app.ui.util.DialogHelper.lastDialogDismissTime = Long.MIN_VALUE / 2;
    }

    private static void setStatic(String className, String field, Object value) throws ReflectiveOperationException {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Rows in a table of the app's database, counted directly rather than through the app's count caches. */
    public static int rows(String table) {
        try (android.database.Cursor c = eu.dorvato.app.data.db.DatabaseHelper.getInstance(app())
                .getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Points a fixed host that the code names at a stand-in, through the app's one host setting. */
    public static void pointHost(String host, String baseUrl) {
        app().getSharedPreferences("dorvato_prefs", 0).edit().putString("host." + host, baseUrl).commit();
    }

    /**
     * Runs the main looper, its clock moving with real time, while background threads do their HTTP,
     * until the condition holds.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    /**
     * Stores the provider stand-in's demo account (demo / demo123) and syncs it as the manual login
     * does (ActivationActivity): savePlaylist, then XtreamClient.syncFull. Returns the counts as
     * "live/vod/series", or "error ..." when the sync failed.
     */
    public static String syncDemoAccount(String providerBase) {
        eu.dorvato.app.data.db.DatabaseHelper db = eu.dorvato.app.data.db.DatabaseHelper.getInstance(app());
        eu.dorvato.app.data.model.PortalConfig demo = new eu.dorvato.app.data.model.PortalConfig(
                "playlist_demo", "Provider", "xtream", providerBase, "demo", "demo123", "", true, System.currentTimeMillis());
        db.savePlaylist(demo);
        AtomicReference<String> counts = new AtomicReference<>();
        eu.dorvato.app.data.api.XtreamClient.syncFull(demo, db, new eu.dorvato.app.data.api.XtreamClient.SyncProgressCallback() {
            @Override public void onLiveProgress(int current, int total) {}
            @Override public void onVodProgress(int current, int total) {}
            @Override public void onSeriesProgress(int current, int total) {}
            @Override public void onStatusUpdate(String status) {}
            @Override public void onComplete(int live, int vod, int series) { counts.set(live + "/" + vod + "/" + series); }
            @Override public void onError(String error) { counts.set("error " + error); }
        });
        waitFor(() -> counts.get() != null, 60_000);
        return counts.get();
    }
}
