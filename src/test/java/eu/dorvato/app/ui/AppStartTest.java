/*
 * Drives the app's start-up screens under Robolectric, with a LicenceStub and a ProviderStub
 * server started per test and mapped onto the licence and guide hosts. Tests open activities
 * through open(), which builds and sets them up and records the controller so tearDown closes it
 * before the servers stop. splashTarget replays a launcher start and manualLogin fills the manual
 * login dialog. Tests then read the next started activity, wait with waitFor for database counts,
 * toasts or dialogs, or check that a screen's layout holds a known view. The qualifiers fix a
 * landscape 960 by 540 dp screen for every test.
 */
package eu.dorvato.app.ui;

import static eu.dorvato.app.AppTestSupport.app;
import static eu.dorvato.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;


import eu.dorvato.app.AppTestSupport;
import eu.dorvato.app.R;
import eu.dorvato.app.data.api.TrialManager;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.PortalConfig;
import eu.dorvato.app.data.util.PlaylistExpirationHelper;
import eu.dorvato.app.ui.activation.ActivationActivity;
import eu.dorvato.app.ui.guide.EpgGuideActivity;
import eu.dorvato.app.ui.home.HomeActivity;
import eu.dorvato.app.ui.main.MainActivity;
import eu.dorvato.app.ui.player.MultiViewActivity;
import eu.dorvato.app.ui.player.PlayerActivity;
import eu.dorvato.app.ui.settings.ColorThemeActivity;
import eu.dorvato.app.ui.splash.SplashActivity;
import eu.dorvato.app.ui.util.ThemeHelper;
import eu.dorvato.stubs.LicenceStub;
import eu.dorvato.stubs.ProviderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The start (splash, activation, manual login) and the screens it leads to, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class AppStartTest {

    /**
     * Both servers start in setUp and stop in tearDown, after the opened activities have been
     * closed.
     */
    private LicenceStub licence;
    private ProviderStub provider;
    /** Every activity a test opens; closed after it, so none keeps listening into the next test. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Reset first so stored state from an earlier test does not reach the screens opened here.
        AppTestSupport.resetSingletons();
        licence = LicenceStub.start(0);
        provider = ProviderStub.start(0);
        AppTestSupport.pointHost("device-portal.example", licence.baseUrl());
        AppTestSupport.pointHost("iptv-epg.org", provider.baseUrl());
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) c.close();
        licence.stop();
        provider.stop();
        // The theme index is cached statically; the next test starts from its own preferences.
        ThemeHelper.invalidateCache();
    }

    @Test
    public void newDeviceRoutesToActivation() {
        // With nothing stored after the reset, the splash screen routes to ActivationActivity.
        assertEquals(ActivationActivity.class.getName(), splashTarget().getComponent().getClassName());
    }

    @Test
    public void storedPlaylistRoutesToMain() {
        // A saved xtream playlist pointing at the provider server is enough for the splash to
        // route to MainActivity, which is then opened from that same intent.
        DatabaseHelper.getInstance(app()).savePlaylist(new PortalConfig("playlist_demo", "Provider", "xtream",
                provider.baseUrl(), "demo", "demo123", "", true, System.currentTimeMillis()));
        Intent next = splashTarget();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(open(MainActivity.class, next).findViewById(R.id.sidebar_nav));
    }

    @Test
    public void refusedTrialShowsTheServersMessageAndKeepsTheTrialButton() {
        ActivationActivity activation = open(ActivationActivity.class, null);
        View trial = activation.findViewById(R.id.btn_start_trial);
        trial.performClick();
        // The refusal arrives asynchronously, so the toast is polled; String.valueOf turns a
        // missing toast into the text null, which fails startsWith instead of throwing.
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith("Fout bij starten proefperiode: Proefperiode geweigerd"), 20000));
        // After the refusal the trial button must still be enabled and visible, and the trial must
        // not count as expired.
        assertTrue(trial.isEnabled() && trial.getVisibility() == View.VISIBLE);
        assertFalse(TrialManager.isTrialExpired(app()));
    }

    @Test
    public void manualLoginSyncsAndOpensMain() {
        ActivationActivity activation = manualLogin(provider.baseUrl(), "demo", "demo123", null);
        // The intent the login started; it is reused below to open MainActivity as the app would.
        Intent next = shadowOf(activation).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        // The sync continues after the screen change, so all three counts are polled for up to 60
        // seconds.
        assertTrue(waitFor(() -> db.getLiveCount() > 0 && db.getMoviesCount() > 0 && db.getSeriesCount() > 0, 60000));
        assertNotNull(open(MainActivity.class, next).findViewById(R.id.sidebar_nav));
    }

    @Test
    public void manualLoginWithReservedCharactersInThePasswordSyncs() {
        // The password contains & and +, characters with special meaning in a URL query; passing
        // counts show the login still reached the server intact.
        manualLogin(provider.baseUrl(), "gezin", "k&m+2026", null);
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        assertTrue(waitFor(() -> db.getLiveCount() > 0 && db.getMoviesCount() > 0, 60000));
    }

    @Test
    public void manualM3uLoginFillsTheOpenBrowseScreen() {
        // MainActivity is opened in live mode before any playlist exists.
        MainActivity main = open(MainActivity.class, new Intent().putExtra("mode", "live"));
        RecyclerView content = main.findViewById(R.id.rv_content);
        // A condition that never holds makes waitFor simply pause 500 ms so the screen can settle;
        // its result is ignored, and the list must still be empty.
        waitFor(() -> false, 500);
        assertTrue(AppTestSupport.texts(content, R.id.tv_channel_name).isEmpty());

        // Logging in by M3U link while MainActivity is open must fill the list already on screen,
        // without reopening it.
        manualLogin(null, null, null, provider.baseUrl() + "/m3u/demo.m3u");
        assertTrue(waitFor(() -> !AppTestSupport.texts(content, R.id.tv_channel_name).isEmpty(), 60000));
    }

    @Test
    public void expiredAccountShowsTheExpiryDialogOnTheBrowseScreen() {
        // Clears PlaylistExpirationHelper's static flags and dialog state first, so this test's
        // dialog is not held back by an earlier test.
        PlaylistExpirationHelper.resetSessionFlags();
        PlaylistExpirationHelper.resetDialogState();
        open(MainActivity.class, new Intent().putExtra("mode", "live"));
        // oud is the account the server reports as expired; the dialog is found by its title text
        // in the latest dialog's view tree.
        manualLogin(provider.baseUrl(), "oud", "oud456", null);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && AppTestSupport.findText(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Afspeellijst Verlopen") != null, 30000));
    }

    @Test
    public void expiryFoundBeforeTheBrowseScreenOpensIsShownThere() {
        PlaylistExpirationHelper.resetSessionFlags();
        PlaylistExpirationHelper.resetDialogState();
        ActivationActivity activation = manualLogin(provider.baseUrl(), "oud", "oud456", null);
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        // Here the expiry is stored on the active playlist before MainActivity exists; opening it
        // afterwards must still show the dialog.
        assertTrue(waitFor(() -> db.getActivePlaylist() != null && db.getActivePlaylist().isExpired(), 30000));
        open(MainActivity.class, shadowOf(activation).getNextStartedActivity());
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && AppTestSupport.findText(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Afspeellijst Verlopen") != null, 30000));
    }

    @Test
    public void choosingAColourThemeAppliesIt() {
        ColorThemeActivity themes = open(ColorThemeActivity.class, null);
        // Row 3 sets theme index 3 at once, and the screen must then finish by itself within two
        // seconds.
        themes.findViewById(R.id.row_theme_3).performClick();
        assertEquals(3, ThemeHelper.getThemeIndex(app()));
        assertTrue(waitFor(themes::isFinishing, 2000));

        // A screen opened afterwards is drawn in the chosen theme.
        TypedValue accent = new TypedValue();
        // HomeActivity is opened after the choice, so its resolved colorAccent must equal the
        // accent colour resource expected for theme 3.
        open(HomeActivity.class, null).getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        assertEquals(app().getColor(R.color.red_cabbage_accent), accent.data);
    }

    @Test
    public void screensOpenWithTheirLayout() {
        // Fills the store with six live, three movie and one series entries, so channel 101 exists
        // for the intents below.
        assertEquals("6/3/1", AppTestSupport.syncDemoAccount(provider.baseUrl()));
        Channel ch = DatabaseHelper.getInstance(app()).getChannelById(101);
        // The extras MainActivity sends when a channel is chosen.
        Intent play = new Intent().putExtra("stream_url", ch.getStreamUrl()).putExtra("channel_name", ch.getName())
                .putExtra("channel_num", ch.getNumber()).putExtra("stream_id", ch.getId())
                .putExtra("category_id", "ALL").putExtra("is_category_unlocked", false);

        // Each screen is opened after the sync and checked only for one view of its own layout.
        assertNotNull(open(HomeActivity.class, null).findViewById(R.id.card_live_tv));
        assertNotNull(open(EpgGuideActivity.class, null).findViewById(R.id.rv_guide_rows));
        assertNotNull(open(MultiViewActivity.class, new Intent().putExtra("stream_id", ch.getId()).putExtra("category_id", "ALL"))
                .findViewById(R.id.tile_container_0));
        assertNotNull(open(PlayerActivity.class, play).findViewById(R.id.player_view));
    }

    /** Fills and submits the activation screen's manual login: Xtream, or the M3U link when m3u is given. */
    private ActivationActivity manualLogin(String server, String user, String pass, String m3u) {
        ActivationActivity activation = open(ActivationActivity.class, null);
        activation.findViewById(R.id.btn_manual).performClick();
        // The dialog opened by the manual button holds the login form.
        Dialog form = ShadowDialog.getLatestDialog();
        // A non-null m3u switches the form to M3U mode, and server, user and pass are then not
        // used.
        if (m3u != null) {
            form.findViewById(R.id.btn_mode_m3u).performClick();
            ((EditText) form.findViewById(R.id.et_manual_m3u)).setText(m3u);
        } else {
            ((EditText) form.findViewById(R.id.et_manual_server)).setText(server);
            ((EditText) form.findViewById(R.id.et_manual_username)).setText(user);
            ((EditText) form.findViewById(R.id.et_manual_password)).setText(pass);
        }
        // Submitting returns at once; callers wait for the sync or read the next started activity
        // themselves.
        form.findViewById(R.id.btn_dialog_submit).performClick();
        return activation;
    }

    /** Launches SplashActivity as the launcher does and returns the screen it routes to. */
    private Intent splashTarget() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = open(SplashActivity.class, launcher);
        Intent[] next = new Intent[1];
        // The assignment inside the condition captures the intent, and the one-element array lets
        // the lambda write it.
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 15000);
        // Checked separately because waitFor's own result is not asserted here.
        assertNotNull(next[0]);
        return next[0];
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through creation to resume so its views exist; the controller
        // is recorded for tearDown.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c.get();
    }
}
