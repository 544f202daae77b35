/*
 * Checks the licence code's handling of a device the LicenceStub server refuses, with the server
 * started per test and mapped onto the licence host. It covers three callers: TrialManager's
 * status sync, LeadPortalApi's portal lookup and OnlinePlaylistSyncHelper's online check. setUp
 * reads this device's MAC address and pairing code from DorvaToApp after resetting the singletons
 * and mapping the host. Each test waits for its callback with waitFor, then checks stored
 * preferences, TrialManager flags and the saved playlists.
 */
package eu.dorvato.app.data.api;

import static eu.dorvato.app.AppTestSupport.app;
import static eu.dorvato.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import eu.dorvato.app.AppTestSupport;
import eu.dorvato.app.DorvaToApp;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.PortalConfig;
import eu.dorvato.app.data.util.OnlinePlaylistSyncHelper;
import eu.dorvato.stubs.LicenceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** The licence check against the licence server's stand-in, which refuses every device. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    /**
     * Limit in milliseconds for each waitFor in this class.
     */
    private static final long WAIT_MS = 20_000;

    private LicenceStub licence;
    private String mac;
    private String code;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        licence = LicenceStub.start(0);
        AppTestSupport.pointHost("device-portal.example", licence.baseUrl());
        mac = DorvaToApp.getInstance().getMacAddress();
        code = DorvaToApp.getInstance().getDevicePairingCode();
    }

    @After
    public void tearDown() {
        licence.stop();
    }

    @Test
    public void statusCheckLeavesNoActiveLicenceOrTrial() {
        AtomicBoolean done = new AtomicBoolean();
        // The Runnable only signals that the sync ended; what it decided is read afterwards from
        // preferences and TrialManager.
        TrialManager.syncWithServer(app(), () -> done.set(true));

        assertTrue(waitFor(done::get, WAIT_MS));
        // The first request the server recorded must be the device status query carrying the MAC
        // address.
        assertTrue(licence.requests().get(0).startsWith("GET /api/device/status?mac="));
        // TrialManager keeps the status in the dorvato_licence preferences; unknown here, with
        // every plan flag false and zero days left.
        assertEquals("unknown", app().getSharedPreferences("dorvato_licence", 0).getString("device_status", null));
        assertFalse(TrialManager.isTrialActive(app()));
        assertFalse(TrialManager.isOneYearActive(app()));
        assertFalse(TrialManager.isUnlimitedActive(app()));
        assertEquals(0, TrialManager.getDaysRemaining(app()));
    }

    @Test
    public void pairingCheckHandsOutNoPortal() {
        // The refused trial: AppStartTest.refusedTrialShowsTheServersMessageAndKeepsTheTrialButton
        AtomicReference<String> portal = new AtomicReference<>();
        // Each callback writes a different string, so one assertion tells no portal apart from a
        // returned portal or an error.
        LeadPortalApi.fetchPortal(mac, code, new LeadPortalApi.PortalCallback() {
            @Override public void onSuccess(PortalConfig config) { portal.set("portal " + config.host); }
            @Override public void onNoPortal() { portal.set("none"); }
            @Override public void onError(String error) { portal.set("error: " + error); }
        });

        assertTrue(waitFor(() -> portal.get() != null, WAIT_MS));
        assertEquals("none", portal.get());
    }

    @Test
    public void onlineCheckStoresRefusedStatusAndKeepsPlaylists() {
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        // A playlist the user entered, saved and made active before the check so the test can show
        // the check leaves it untouched.
        PortalConfig own = new PortalConfig("playlist_eigen", "Eigen", "xtream", "http://iptv.example", "jan", "geheim", "", true, 0);
        db.savePlaylist(own);
        db.setActivePlaylist(own.id);
        List<String> statuses = new CopyOnWriteArrayList<>();
        List<String> changes = new CopyOnWriteArrayList<>();

        // false is passed as the second argument; statuses and change callbacks go to separate
        // lists so the test can require that no change callback fired.
        OnlinePlaylistSyncHelper.checkAndSyncOnlinePlaylist(app(), false, new OnlinePlaylistSyncHelper.SyncCheckListener() {
            @Override public void onStatus(String status) { statuses.add(status); }
            @Override public void onError(String error) { changes.add("error " + error); }
            @Override public void onNewPlaylistDetected(PortalConfig p) { changes.add("new " + p.id); }
            @Override public void onSyncFinished(int live, int movies, int series) { changes.add("sync"); }
        });

        // Waits for a status and for isChecking to return false, so the checks below run only
        // after the helper has finished.
        assertTrue(waitFor(() -> !statuses.isEmpty() && !OnlinePlaylistSyncHelper.isChecking(), WAIT_MS));
        assertEquals("Geen online afspeellijst gekoppeld", statuses.get(0));
        assertTrue(changes.isEmpty());
        // This check writes its status to dorvato_prefs, a different file from the dorvato_licence
        // one TrialManager used above, along with a positive timestamp of the check.
        SharedPreferences prefs = app().getSharedPreferences("dorvato_prefs", 0);
        assertEquals("unknown", prefs.getString("device_status", null));
        assertTrue(prefs.getLong("last_license_check_timestamp", 0) > 0);
        // The own playlist is still the only one, still active and still has its password.
        assertEquals(1, db.getPlaylists().size());
        assertEquals("playlist_eigen", db.getActivePlaylist().id);
        assertEquals("geheim", db.getActivePlaylist().password);
    }
}
