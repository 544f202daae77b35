/*
 * Tests background and system features as a user reaches them: the crash log and EPG diagnostics
 * in the Systeem section, the companion plug-in list with its signature check, the movie trailer
 * dialog and the quick TV preferences. setUp resets the app's singletons and starts a
 * ProviderStub; some tests sync the demo account against it first. Plug-ins and the video app are
 * set up in Robolectric's ShadowPackageManager, so the app finds them through the package manager.
 * dialogText and the shared item helpers read whichever dialog opened last.
 */
package eu.dorvato.app.ui.settings;

import static eu.dorvato.app.AppTestSupport.app;
import static eu.dorvato.app.AppTestSupport.assertRows;
import static eu.dorvato.app.AppTestSupport.chooseItem;
import static eu.dorvato.app.AppTestSupport.click;
import static eu.dorvato.app.AppTestSupport.findTextStarting;
import static eu.dorvato.app.AppTestSupport.findView;
import static eu.dorvato.app.AppTestSupport.items;
import static eu.dorvato.app.AppTestSupport.row;
import static eu.dorvato.app.AppTestSupport.settle;
import static eu.dorvato.app.AppTestSupport.tab;
import static eu.dorvato.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import eu.dorvato.app.AppTestSupport;
import eu.dorvato.app.R;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.epg.IptvEpgManager;
import eu.dorvato.app.data.plugin.CompanionPluginManager;
import eu.dorvato.app.ui.main.MainActivity;
import eu.dorvato.app.ui.util.DialogHelper;
import eu.dorvato.app.ui.util.QuickTvPreferencesHelper;
import eu.dorvato.stubs.ProviderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's system jobs as the user reaches them: crash log and diagnostics in the settings'
 * Systeem section, companion plug-ins, the movie trailer and the quick TV preferences.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h1400dp")
public class SystemJobsTest {

    private ProviderStub stub;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        stub = ProviderStub.start(0);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void crashIsLoggedAndDiagnosticsShowTheEpgOfTheSyncedChannels() {
        // The provider's own EPG only, so each channel's source is known
        IptvEpgManager.getInstance(app()).setEnabled(false);
        assertEquals("6/3/1", AppTestSupport.syncDemoAccount(stub.baseUrl()));

        // The thread is never started; it only gives the uncaught-exception handler a name to log.
        Thread worker = new Thread(() -> {}, "epg-worker");
        try {
            // Calls the default handler directly, as an uncaught crash would.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(worker, new IllegalStateException("Gids kapot"));
        } catch (Throwable passedOn) {
            // The handler before the app's (Robolectric's) may throw it on; the app has logged it first
        }

        SettingsActivity s = open();
        tab(s, "Systeem");
        row(s, "Crash logboek").performClick();
        // The log has to contain the thread name, the message and the exception's class with its
        // message.
        String log = dialogText();
        assertTrue(log, log.contains("Thread: epg-worker") && log.contains("Foutmelding: Gids kapot")
                && log.contains("java.lang.IllegalStateException: Gids kapot"));
        // Closed so the diagnostics dialog becomes the latest one.
        ShadowDialog.getLatestDialog().dismiss();

        // The provider's XMLTV arrives after the sync: every channel has a programme on air now
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        // Waits up to 30 s until all 6 channels have guide data from the provider.
        assertTrue(waitFor(() -> db.getEpgSourcesSummary().xtreamChannels == 6, 30_000));
        row(s, "Systeemdiagnose").performClick();
        String diag = dialogText();
        // The summary must have exactly these four lines in this order.
        assertTrue(diag, diag.contains("• Xtream kanalen: 6\n• iptv-epg.org kanalen: 0\n• Kanalen zonder EPG: 0\n"
                + "• Totaal aantal kanalen: 6\n"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogHelper.SafeTvDialog, 2000));
        View perChannel = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(waitFor(() -> findTextStarting(perChannel, "Totaal: 6 kanalen | Xtream: 6 | iptv-epg.org: 0 | Geen EPG: 0") != null, 5000));
        ListView list = findView(perChannel, v -> v instanceof ListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row keeps its TextViews in the view tag; the first holds the source label and
            // the second the channel name.
            TextView[] v = (TextView[]) list.getAdapter().getView(i, null, list).getTag();
            rows.add(v[0].getText() + " " + v[1].getText());
        }
        // The rows come in the order the channels were synced, each one marked XTREAM.
        assertEquals(Arrays.asList("XTREAM Kanaal Een HD", "XTREAM Kanaal Twee", "XTREAM Familie TV",
                "XTREAM Sport Plus 1 HD", "XTREAM Sport Plus 2", "XTREAM Nieuws 24"), rows);
    }

    @Test
    public void companionPluginsAreFoundAndListedWithTheirSignatureCheck() throws Exception {
        SettingsActivity s = open();
        tab(s, "Systeem");
        ShadowToast.reset();
        row(s, "Companion plug-ins").performClick();
        // Before any plug-in is installed, the only answer is a toast.
        assertEquals("Geen companion plug-ins gevonden", ShadowToast.getTextOfLatestToast());

        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        Signature own = new Signature("3082010a0282010100c0ffee");
        // Sets the app's own signature, so a plug-in signed with the same one is shown as
        // GEVERIFIEERD.
        pm.getInternalMutablePackageInfo(app().getPackageName()).signatures = new Signature[]{own};
        installPlugin(pm, "eu.dorvato.plugin.scores", "Uitslagen Plus", "2.1", "sport", own);
        // Without a version or capability, this plug-in is listed as v1.0 and general.
        installPlugin(pm, "org.vreemd.addon", "Onbekende Uitbreiding", null, null, new Signature("3082010a0282010100badbad"));

        row(s, "Companion plug-ins").performClick();
        List<String> shown = new ArrayList<>();
        for (DialogHelper.CardListItem item : items()) shown.add(item.badge + " " + item.title + " " + item.subtitle);
        // Sorted so the check does not depend on the order in which the plug-ins are found.
        shown.sort(null);
        assertEquals(Arrays.asList("GEVERIFIEERD Uitslagen Plus v2.1 · sport · eu.dorvato.plugin.scores",
                "ONBEKEND Onbekende Uitbreiding v1.0 · general · org.vreemd.addon"), shown);
    }

    @Test
    public void movieTrailerButtonShowsTheProvidersTrailerAndOpensTheYoutubeApp() {
        assertEquals("6/3/1", AppTestSupport.syncDemoAccount(stub.baseUrl()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("mode", "vod")).setup().get();
        click(main.findViewById(R.id.col_categories), R.id.tv_category_name, "Actiefilms");
        click(main.findViewById(R.id.rv_content), R.id.tv_poster_title, "De Laatste Overval");
        Dialog detail = ShadowDialog.getLatestDialog();
        // The detail asks the provider for its movie info, which carries the trailer id
        assertTrue(waitFor(() -> stub.requests().stream().anyMatch(r -> r.contains("get_vod_info") && r.contains("vod_id=1001")), 5000));
        // Gives the reply time to reach the detail dialog before the trailer button is clicked.
        settle(500);

        detail.findViewById(R.id.btn_detail_trailer).performClick();
        Dialog trailer = ShadowDialog.getLatestDialog();
        assertEquals("Trailer: De Laatste Overval", ((TextView) trailer.findViewById(R.id.tv_trailer_title)).getText().toString());
        WebView player = trailer.findViewById(R.id.wv_trailer_player);
        // The trailer plays in the WebView through the embed page loaded as HTML data.
        assertTrue(shadowOf(player).getLastLoadDataWithBaseURL().data.contains("https://www.youtube-nocookie.com/embed/trailer1001?"));
        // Without the YouTube app the watch page opens in a browser
        trailer.findViewById(R.id.btn_trailer_open_app).performClick();
        // With no app resolving the vnd.youtube intent, the watch page link is started instead.
        assertEquals("https://www.youtube.com/watch?v=trailer1001", shadowOf(main).getNextStartedActivity().getDataString());

        ResolveInfo youtube = new ResolveInfo();
        youtube.activityInfo = new ActivityInfo();
        youtube.activityInfo.packageName = "com.example.tube";
        youtube.activityInfo.name = "com.example.tube.WatchActivity";
        // Registers an activity for the vnd.youtube intent, so the same button now hands the
        // trailer to that app.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:trailer1001")), youtube);
        detail.findViewById(R.id.btn_detail_trailer).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_trailer_open_app).performClick();
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("vnd.youtube:trailer1001", sent.getDataString());
    }

    @Test
    public void quickPreferenceSortOrderResortsTheOpenChannelList() {
        assertEquals("6/3/1", AppTestSupport.syncDemoAccount(stub.baseUrl()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("mode", "live")).setup().get();
        RecyclerView content = main.findViewById(R.id.rv_content);
        click(main.findViewById(R.id.col_categories), R.id.tv_category_name, "Nederland");
        assertRows(Arrays.asList("Kanaal Een HD", "Kanaal Twee", "Familie TV"), content, R.id.tv_channel_name);

        // As the player's menu opens them, on top of the browse screen
        Activity player = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the lambda count how often the close callback runs.
        int[] closed = {0};
        QuickTvPreferencesHelper.showQuickPreferences(player, () -> closed[0]++);
        chooseItem("Zenderlijst Sortering");
        chooseItem("Alfabetisch (A-Z)");
        // The open channel list is re-sorted at once, without reloading the browse screen.
        assertRows(Arrays.asList("Familie TV", "Kanaal Een HD", "Kanaal Twee"), content, R.id.tv_channel_name);
        // The list of preferences opens again with the new choice
        assertEquals("A-Z", items().stream().filter(i -> i.title.equals("Zenderlijst Sortering")).findFirst().get().badge);
        // The caller hears when the list closes, not when a choice renews it
        assertEquals(0, closed[0]);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_card_list_close).performClick();
        settle(100);
        assertEquals(1, closed[0]);
    }

    // ── helpers ──────────────────────────────────────────────────────────────────────────────

    private static SettingsActivity open() {
        // setup runs the activity through create, start and resume, and settle lets its rows be
        // built.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle(100);
        return s;
    }

    /** A plug-in package with a receiver for the companion action, its manifest meta-data and signer. */
    private static void installPlugin(ShadowPackageManager pm, String pkg, String name, String version, String capability,
            Signature signer) throws Exception {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.signatures = new Signature[]{signer};
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = pkg;
        receiver.name = pkg + ".PluginReceiver";
        receiver.applicationInfo = p.applicationInfo;
        receiver.metaData = new Bundle();
        receiver.metaData.putString(CompanionPluginManager.META_PLUGIN_NAME, name);
        // Version and capability are optional meta-data and are only added when given.
        if (version != null) receiver.metaData.putString(CompanionPluginManager.META_PLUGIN_VERSION, version);
        if (capability != null) receiver.metaData.putString(CompanionPluginManager.META_PLUGIN_CAPABILITY, capability);
        pm.installPackage(p);
        pm.addOrUpdateReceiver(receiver);
        // The filter for ACTION_PLUGIN lets the app find the receiver when it looks for plug-ins.
        pm.addIntentFilterForReceiver(new ComponentName(pkg, receiver.name), new IntentFilter(CompanionPluginManager.ACTION_PLUGIN));
    }

    /** The text of the scrolling report in the open dialog. */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        // The report is the TextView whose parent is a ScrollView; if none is found, the text is
        // "".
        TextView t = findView(d.getWindow().getDecorView(), v -> v instanceof TextView && v.getParent() instanceof ScrollView);
        return t == null ? "" : t.getText().toString();
    }
}
