/*
 * Exercises the app's loaders against a ProviderStub server started fresh for each test:
 * XtreamClient account sync and expiry, M3uParser and XmltvParser imports, StalkerSourceProvider
 * and JellyfinSourceProvider registration, and PlaylistExpirationHelper. setUp resets the app
 * singletons, starts the server, maps the guide host onto it and then takes the DatabaseHelper,
 * and tearDown stops the server. Every loader reports through callbacks. Each test records the
 * callback into an atomic holder or the Sync recorder and polls with waitFor until a value
 * arrives. It then checks table counts with rows() and reads data back through DatabaseHelper
 * queries.
 */
package eu.dorvato.app.data;

import static eu.dorvato.app.AppTestSupport.app;
import static eu.dorvato.app.AppTestSupport.readUrl;
import static eu.dorvato.app.AppTestSupport.rows;
import static eu.dorvato.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import eu.dorvato.app.AppTestSupport;
import eu.dorvato.app.R;
import eu.dorvato.app.data.api.XtreamClient;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.EpgSlot;
import eu.dorvato.app.data.model.PortalConfig;
import eu.dorvato.app.data.parser.M3uParser;
import eu.dorvato.app.data.parser.XmltvParser;
import eu.dorvato.app.data.provider.JellyfinSourceProvider;
import eu.dorvato.app.data.provider.SourceCallback;
import eu.dorvato.app.data.provider.SourceManager;
import eu.dorvato.app.data.provider.SourceProvider;
import eu.dorvato.app.data.provider.StalkerSourceProvider;
import eu.dorvato.app.data.util.PlaylistExpirationHelper;
import eu.dorvato.stubs.ProviderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** Loading from an IPTV provider (the ProviderStub stand-in): Xtream, M3U, XMLTV, Stalker, Jellyfin, expiry. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * Limit in milliseconds passed to each waitFor poll here and to await; syncs and guide imports
     * finish on their own schedule, so nothing is read before its callback or row count shows up.
     */
    private static final long WAIT_MS = 60_000;

    /**
     * Started in setUp and stopped in tearDown, so each test talks to its own server; base is its
     * root URL, used as the Xtream host and to build the M3U, XMLTV and portal links.
     */
    private ProviderStub provider;
    private String base;
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        // The reset comes first so that the DatabaseHelper fetched at the end of setUp is obtained
        // after it rather than carried over from an earlier test.
        AppTestSupport.resetSingletons();
        provider = ProviderStub.start(0);
        base = provider.baseUrl();
        // Maps the fixed guide host name onto the server's base URL, so requests the app sends to
        // that host reach this server as well.
        AppTestSupport.pointHost("iptv-epg.org", base);
        db = DatabaseHelper.getInstance(app());
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, since setUp starts a new server each time.
        provider.stop();
    }

    @Test
    public void xtreamSyncFillsCatalogueAndEpg() throws Exception {
        // Set by onEpgComplete; the guide load completes after syncAccount has returned, so the
        // EPG checks below wait on this flag.
        AtomicBoolean epgDone = new AtomicBoolean();
        XtreamClient.SyncListener listener = new XtreamClient.SyncListener() {
            @Override public void onSyncStatus(String status) {}
            @Override public void onEpgComplete(int count) { epgDone.set(true); }
        };
        // The listener is added through a static method; the finally block removes it again so it
        // is not called during later tests.
        XtreamClient.addSyncListener(listener);
        try {
            // syncAccount returns live/vod/series counts, so 6/3/1 means six live channels, three
            // movies and one series; the rows() checks confirm what reached each table.
            assertEquals("6/3/1", AppTestSupport.syncAccount(xtream("demo", "demo123")));
            assertEquals(6, rows("categories"));
            assertEquals(6, rows("channels"));
            assertEquals(3, rows("movies"));
            assertEquals(1, rows("series"));
            assertEquals("Active", db.getActivePlaylist().status);
            // Fetches the stored stream URL of channel 101 and checks that the first byte the
            // server returns is 0x47, showing the URL was assembled so that it reaches the
            // server's stream.
            assertEquals(0x47, readUrl(db.getChannelById(101).getStreamUrl())[0]);

            assertTrue(waitFor(epgDone::get, WAIT_MS));
            long now = System.currentTimeMillis();
            // Passing now as both start and end asks for the slot on air at this moment; which of
            // the five titles that is depends on when the test runs.
            List<EpgSlot> onAir = db.getEpgSlots(101, now, now);
            assertTrue(Arrays.asList("Ochtendjournaal", "Kookstudio", "Quizavond", "Het Weer", "Documentaire")
                    .contains(onAir.get(0).getTitle()));
        } finally {
            XtreamClient.removeSyncListener(listener);
        }
    }

    @Test
    public void xtreamWrongPasswordIsReportedAsExpiredAndLoadsNothing() {
        // The password does not match the server's demo account, so the login is refused.
        PortalConfig wrong = xtream("demo", "fout");
        // Saved first so that a stored playlist exists whose status the sync can change to
        // Expired.
        db.savePlaylist(wrong);
        Sync sync = new Sync();
        // The refusal is expected to arrive as onComplete with 0/0/0 plus an expired status
        // message, not through onError.
        XtreamClient.syncFull(wrong, db, sync);

        assertTrue(waitFor(() -> sync.counts.get() != null, WAIT_MS));
        assertEquals("0/0/0", sync.counts.get());
        // Compared with the string resource, so the test follows the app's own wording of the
        // expired message.
        assertTrue(sync.statuses.contains(app().getString(R.string.playlist_expired_title)));
        assertEquals("Expired", db.getActivePlaylist().status);
        assertEquals(0, rows("channels"));
    }

    @Test
    public void m3uLinkLoadsPlaylistAndItsGuide() {
        AtomicReference<String> done = new AtomicReference<>();
        // onComplete and onError both write to done, so one waitFor covers success and failure
        // alike.
        M3uParser.parseUrl(base + "/m3u/demo.m3u", db, new M3uParser.M3uCallback() {
            @Override public void onProgress(String status) {}
            @Override public void onComplete(int count) { done.set("ok " + count); }
            @Override public void onError(String message) { done.set("error " + message); }
        });

        assertTrue(waitFor(() -> done.get() != null, WAIT_MS));
        // done's text is the failure message, so an error string from onError appears in the test
        // report.
        assertTrue(done.get(), done.get().startsWith("ok"));
        assertEquals(6, rows("channels"));
        assertEquals(3, rows("movies"));
        assertEquals(1, rows("series"));
        // Five rows in series_episodes for the single series show that episodes are stored as well
        // as the series itself.
        assertEquals(5, rows("series_episodes"));
        // The playlist's url-tvg guide is registered and loaded
        assertTrue(db.getEpgSources().get(0).getUrl().startsWith(base + "/xmltv.php"));
        // Guide rows arrive after the playlist itself has completed, so the epg count is polled
        // instead of read once.
        assertTrue(waitFor(() -> rows("epg") > 0, WAIT_MS));
    }

    @Test
    public void xmltvImportMatchesChannelsByEpgIdAndByName() {
        // Three channels cover the matching rules: 7001 has no epg id and can only match by name,
        // 7002 carries an epg id under the short name N24, and 7003 matches neither.
        db.insertChannelsBatch(Arrays.asList(
                new Channel(7001, 1, "Kanaal Een HD", "", "http://iptv.example/1.ts", "1", "", false, 0, false, 0, 0),
                new Channel(7002, 2, "N24", "", "http://iptv.example/2.ts", "3", "nieuws24.be", false, 1, false, 0, 0),
                new Channel(7003, 3, "Onbekend Kanaal", "", "http://iptv.example/3.ts", "1", "", false, 2, false, 0, 0)));
        AtomicReference<String> done = new AtomicReference<>();
        // The XMLTV link carries the demo credentials as query parameters; both callbacks write
        // done so the wait ends either way.
        XmltvParser.syncXmltv(app(), base + "/xmltv.php?username=demo&password=demo123", new XmltvParser.SyncCallback() {
            @Override public void onProgress(String status, int current) {}
            @Override public void onSuccess(int programCount) { done.set("ok"); }
            @Override public void onError(String message) { done.set(message); }
        });

        assertTrue(waitFor(() -> done.get() != null, WAIT_MS));
        assertEquals("ok", done.get());
        long now = System.currentTimeMillis();
        assertTrue(Arrays.asList("Ochtendjournaal", "Kookstudio", "Quizavond", "Het Weer", "Documentaire")
                .contains(db.getEpgSlots(7001, now, now).get(0).getTitle()));
        assertTrue(Arrays.asList("Nieuws", "Weerbericht", "Economie").contains(db.getEpgSlots(7002, now, now).get(0).getTitle()));
        // Even a window from a day before to a day after now returns nothing for 7003, so an
        // unmatched channel receives no slots at all.
        assertTrue(db.getEpgSlots(7003, now - 86_400_000L, now + 86_400_000L).isEmpty());
    }

    @Test
    public void stalkerAndJellyfinSourcesListChannelsAndServeStreamsAfterRestart() throws Exception {
        // The registry the providers are added to; after resetSingletons a new getInstance must
        // list them again.
        SourceManager sources = SourceManager.getInstance(app());
        // Both providers point at the same server: the Stalker one at base plus /c/ with a MAC
        // address, the Jellyfin one at base with a user name and password.
        for (SourceProvider p : Arrays.<SourceProvider>asList(
                new StalkerSourceProvider("stalker_1", "Portaal", base + "/c/", "00:1A:79:12:34:56"),
                new JellyfinSourceProvider("jellyfin_1", "Mediaserver", base, "kijker", "kijk789"))) {
            // As the settings screen adds a source: test the connection, then register it
            assertTrue(this.<Boolean>await(p::testConnection));
            sources.registerProvider(p);
        }

        // After a restart the registry is read back from storage
        AppTestSupport.resetSingletons();
        // Ids seen after the restart, compared at the end so a provider missing from storage fails
        // the test.
        Set<String> listed = new HashSet<>();
        for (SourceProvider p : SourceManager.getInstance(app()).getProvidersForActiveProfile()) {
            listed.add(p.getId());
            // fetchChannels is called with null as its first argument; await hands back the list,
            // or throws if onError fired.
            List<Channel> channels = await(cb -> p.fetchChannels(null, cb));
            assertEquals(p.getId(), 6, channels.size());
            assertEquals(p.getId(), "Kanaal Een HD", channels.get(0).getName());
            // buildPlaybackUrl turns the channel's stream URL into a link for the ts format; its
            // first byte must be 0x47 for each provider.
            assertEquals(p.getId(), 0x47, readUrl(p.buildPlaybackUrl(channels.get(0).getStreamUrl(), "ts"))[0]);
        }
        assertEquals(new HashSet<>(Arrays.asList("stalker_1", "jellyfin_1")), listed);
    }

    @Test
    public void expiredAccountIsReportedExpired() {
        // Called directly and answered without a callback; the server's oud account carries an
        // expiry date in the past.
        XtreamClient.AccountInfo info = XtreamClient.checkAccountInfo(xtream("oud", "oud456"));
        assertTrue(info.isExpired);
        assertEquals("Expired", info.status);
        // expDate is in seconds since the epoch, hence currentTimeMillis divided by 1000; it must
        // be positive and earlier than now.
        assertTrue(info.expDate > 0 && info.expDate < System.currentTimeMillis() / 1000);

        // The same account is then saved and made active so PlaylistExpirationHelper checks it and
        // records Expired on it.
        PortalConfig oud = xtream("oud", "oud456");
        db.savePlaylist(oud);
        db.setActivePlaylist(oud.id);
        AtomicReference<Boolean> expired = new AtomicReference<>();
        // Only the first callback argument is kept; the soon flag and the playlist are ignored.
        PlaylistExpirationHelper.checkDetailedExpirationAsync(app(), (isExpired, soon, playlist) -> expired.set(isExpired));
        assertTrue(waitFor(() -> expired.get() != null, WAIT_MS));
        assertTrue(expired.get());
        assertEquals("Expired", db.getActivePlaylist().status);
    }

    private PortalConfig xtream(String user, String pass) {
        // The id is playlist_ plus the user name, so xtream("demo", ...) gives playlist_demo, and
        // the host is always this test's server.
        return new PortalConfig("playlist_" + user, "Provider", "xtream", base, user, pass, "", true, 0);
    }

    /** Records what a sync reports; counts as "live/vod/series" or "error ...". */
    private static final class Sync implements XtreamClient.SyncProgressCallback {
        /**
         * Null until onComplete or onError runs; the tests poll for it to become non-null.
         */
        final AtomicReference<String> counts = new AtomicReference<>();
        /**
         * A thread-safe list, since status callbacks and the test's own reads may run on different
         * threads.
         */
        final List<String> statuses = new CopyOnWriteArrayList<>();

        @Override public void onLiveProgress(int current, int total) {}
        @Override public void onVodProgress(int current, int total) {}
        @Override public void onSeriesProgress(int current, int total) {}
        @Override public void onStatusUpdate(String status) { statuses.add(status); }
        /**
         * For example 6 live, 3 vod and 1 series becomes 6/3/1, the same form syncAccount returns.
         */
        @Override public void onComplete(int live, int vod, int series) { counts.set(live + "/" + vod + "/" + series); }
        @Override public void onError(String error) { counts.set("error " + error); }
    }

    /** Runs a provider call and waits for its callback on the main looper. */
    @SuppressWarnings("unchecked")
    private <T> T await(Consumer<SourceCallback<T>> call) {
        // Typed as Object so one slot can hold either the value or the Throwable.
        AtomicReference<Object> result = new AtomicReference<>();
        call.accept(new SourceCallback<T>() {
            @Override public void onSuccess(T value) { result.set(value); }
            @Override public void onError(Throwable t) { result.set(t); }
        });
        assertTrue(waitFor(() -> result.get() != null, WAIT_MS));
        // An error callback is rethrown as AssertionError so the test fails with the provider's
        // cause attached.
        if (result.get() instanceof Throwable) throw new AssertionError((Throwable) result.get());
        // This unchecked cast is what the annotation covers; T comes from the caller, such as
        // Boolean for testConnection or List of Channel for fetchChannels.
        return (T) result.get();
    }
}
