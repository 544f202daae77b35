package eu.dorvato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.PortalConfig;
import eu.dorvato.app.ui.util.DialogHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Shared test plumbing: a fresh app state per test, waiting for background work, and driving the
 * screens and dialogs as a user does.
 */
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

    /** The outside hosts that the app names, apart from its licence portal and the EPG country feeds. */
    public static final String[] SERVICE_HOSTS = {"rest.opensubtitles.org", "dl.opensubtitles.org", "api.trakt.tv",
            "site.api.espn.com", "a.espncdn.com", "v3.sg.media-imdb.com", "m.media-amazon.com", "image.tmdb.org",
            "api.agregarr.org", "v3-cinemeta.strem.io", "speed.cloudflare.com", "translate.googleapis.com"};

    private static final String[] FIXED_HOSTS = java.util.stream.Stream.concat(java.util.Arrays.stream(SERVICE_HOSTS),
            java.util.stream.Stream.of("device-portal.example", "iptv-epg.org")).toArray(String[]::new);

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Before a test's app starts (FreshAppState): the earlier app's singletons and WorkManager go. */
    public static void dropSingletons() {
        dropSingletons(SINGLETONS);
        dropSingletons(new String[][] {{"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"}});
    }

    private static void dropSingletons(String[][] fields) {
        for (String[] s : fields) {
            try {
                setStatic(Class.forName(s[0]), s[1], null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Drops the singletons left by an earlier test, so each test starts on its own empty database. */
    public static void resetSingletons() {
        // No test reaches a real outside host: until a test points one at a stand-in, each answers
        // from a closed local port at once.
        for (String host : FIXED_HOSTS) pointHost(host, "http://127.0.0.1:9");
        // The device is online: Robolectric's network lacks the validated internet that a network constraint asks for
        android.net.ConnectivityManager cm = app().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        dropSingletons(SINGLETONS);
        eu.dorvato.app.data.cache.CategoryCache.clearRamOnly();
        eu.dorvato.app.ui.main.MainActivity.getMemoryChannelCache().clear();
        eu.dorvato.app.ui.player.PlayerActivity.sessionUnlockedCategories.clear();
        // Static caches and flags that would carry counts, sync state or a throttle into the next test
        try {
            setStatic(DatabaseHelper.class, "sCachedBatchCounts", null);
            Class<?> onlineSync = Class.forName("eu.dorvato.app.data.util.OnlinePlaylistSyncHelper");
            setStatic(onlineSync, "lastCheckTimestamp", 0L);
            ((java.util.concurrent.atomic.AtomicBoolean) getStatic(onlineSync, "isChecking")).set(false);
            // Browse screens of earlier tests stay registered as profile listeners, and the start-up choice is per process
            ((List<?>) getStatic(Class.forName("eu.dorvato.app.data.profile.ProfileManager"), "listeners")).clear();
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

    /** Sets a static field, private or not. */
    public static void setStatic(Class<?> cls, String field, Object value) throws ReflectiveOperationException {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Reads a static field, private or not. */
    public static Object getStatic(Class<?> cls, String field) throws ReflectiveOperationException {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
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
        long last = System.currentTimeMillis();
        long end = last + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // The looper's clock keeps pace with real time, also when a loaded machine runs few turns
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(20, now - last)));
            last = now;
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

    /** Runs the main looper for a while, so posted work and background threads get done. */
    public static void settle(long ms) {
        waitFor(() -> false, ms);
    }

    /**
     * Stores the provider stand-in's demo account (demo / demo123) and syncs it as the manual login
     * does (ActivationActivity): savePlaylist, then XtreamClient.syncFull. Returns the counts as
     * "live/vod/series", or "error ..." when the sync failed.
     */
    public static String syncDemoAccount(String providerBase) {
        return syncAccount(new PortalConfig("playlist_demo", "Provider", "xtream", providerBase, "demo", "demo123", "", true,
                System.currentTimeMillis()));
    }

    /** Stores the playlist and syncs it as syncDemoAccount does; the counts, "error ...", or null after a minute. */
    public static String syncAccount(PortalConfig config) {
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        db.savePlaylist(config);
        AtomicReference<String> counts = new AtomicReference<>();
        eu.dorvato.app.data.api.XtreamClient.syncFull(config, db, new eu.dorvato.app.data.api.XtreamClient.SyncProgressCallback() {
            @Override public void onLiveProgress(int current, int total) {}
            @Override public void onVodProgress(int current, int total) {}
            @Override public void onSeriesProgress(int current, int total) {}
            @Override public void onStatusUpdate(String status) {}
            @Override public void onComplete(int live, int vod, int series) { counts.set(live + "/" + vod + "/" + series); }
            @Override public void onError(String error) { counts.set("error " + error); }
        });
        waitFor(() -> counts.get() != null, 60_000);
        // The rebuild that resetSingletons started may have cached the lists from before the sync.
        eu.dorvato.app.data.cache.CategoryCache.clearRamOnly();
        eu.dorvato.app.ui.main.MainActivity.getMemoryChannelCache().clear();
        return counts.get();
    }

    /** The first channel whose name starts with name. */
    public static Channel channel(DatabaseHelper db, String name) {
        for (Channel c : db.getChannels("ALL")) if (c.getName().startsWith(name)) return c;
        throw new AssertionError("no channel " + name);
    }

    /** The body of a GET of the URL. */
    public static byte[] readUrl(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    // ── Views ────────────────────────────────────────────────────────────────────────────────

    /** The first view in the tree under root (root included, depth first) that matches, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View root, Predicate<View> match) {
        if (match.test(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = findView(((ViewGroup) root).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first TextView under root whose text is exactly text, or null. */
    public static TextView findText(View root, String text) {
        return findView(root, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    /** The first TextView under root whose text starts with prefix, or null. */
    public static TextView findTextStarting(View root, String prefix) {
        return findView(root, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix));
    }

    /** The text of the activity's TextView with this id. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the settings screen's tab with this title. */
    public static void tab(Activity a, String title) {
        ViewGroup tabs = a.findViewById(R.id.ll_settings_tabs);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (((TextView) tabs.getChildAt(i)).getText().toString().equals(title)) {
                tabs.getChildAt(i).performClick();
                settle(50);
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** The settings row of the open tab whose title is the text, or null. */
    public static View row(Activity a, String title) {
        ViewGroup rows = a.findViewById(R.id.ll_settings_rows);
        for (int i = 1; i < rows.getChildCount(); i++) {
            View r = rows.getChildAt(i);
            if (r instanceof ViewGroup && findText(((ViewGroup) r).getChildAt(0), title) != null) return r;
        }
        return null;
    }

    /** Texts of one view in each shown row of a list, after a layout pass. */
    public static List<String> texts(RecyclerView rv, int textId) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1920, 4000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(textId);
            if (tv != null) out.add(tv.getText().toString());
        }
        return out;
    }

    /** Waits for the list's rows to show these texts, then checks that they do. */
    public static void assertRows(List<String> expected, RecyclerView rv, int textId) {
        waitFor(() -> texts(rv, textId).equals(expected), 5000);
        assertEquals(expected, texts(rv, textId));
    }

    /** The first shown row of a list whose view textId starts with the text, or null. */
    public static View rowStarting(RecyclerView rv, int textId, String prefix) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(textId);
            if (t != null && t.getText().toString().startsWith(prefix)) return rv.getChildAt(i);
        }
        return null;
    }

    /** Waits for the row whose text is given and clicks it as the user does. */
    public static void click(RecyclerView rv, int textId, String text) {
        assertTrue(text + " in " + texts(rv, textId), waitFor(() -> texts(rv, textId).contains(text), 10_000));
        settle(200); // clicks right after a dialog closed are dropped
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(textId);
            if (tv != null && tv.getText().toString().equals(text)) {
                rv.getChildAt(i).performClick();
                break;
            }
        }
        settle(100);
    }

    // ── Dialogs ──────────────────────────────────────────────────────────────────────────────

    /** The rows of the card list dialog on screen; none when there is no such dialog. */
    public static List<DialogHelper.CardListItem> items() {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lv = d == null ? null : d.findViewById(R.id.lv_card_list_items);
        List<DialogHelper.CardListItem> out = new ArrayList<>();
        for (int i = 0; lv != null && i < lv.getAdapter().getCount(); i++) {
            out.add((DialogHelper.CardListItem) lv.getAdapter().getItem(i));
        }
        return out;
    }

    /** Clicks a row of the card list dialog on screen, once it has that many. */
    public static void chooseItem(int index) {
        assertTrue(waitFor(() -> items().size() > index, 2000));
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.lv_card_list_items);
        lv.performItemClick(null, index, index);
        settle(200);
    }

    /** Clicks the row of the card list dialog on screen that has this title. */
    public static void chooseItem(String title) {
        List<DialogHelper.CardListItem> items = items();
        for (int i = 0; i < items.size(); i++) {
            if (title.equals(items.get(i).title)) {
                chooseItem(i);
                return;
            }
        }
        throw new AssertionError("no item " + title + " in " + items.size());
    }

    /** Types the digits on the PIN keypad on screen; four digits check or set the PIN. */
    public static void pin(String digits) {
        // The screen may still be deciding on a worker thread whether to ask for the PIN
        waitFor(() -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            return shown != null && shown.isShowing() && shown.findViewById(R.id.btn_num_0) != null;
        }, 10_000);
        Dialog d = ShadowDialog.getLatestDialog();
        int[] keys = {R.id.btn_num_0, R.id.btn_num_1, R.id.btn_num_2, R.id.btn_num_3, R.id.btn_num_4,
                R.id.btn_num_5, R.id.btn_num_6, R.id.btn_num_7, R.id.btn_num_8, R.id.btn_num_9};
        for (char c : digits.toCharArray()) d.findViewById(keys[c - '0']).performClick();
        settle(300);
    }
}
