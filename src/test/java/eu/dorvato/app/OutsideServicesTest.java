/*
 * Drives the app's screens in Robolectric against two local HTTP servers that are started fresh
 * for each test. The ProviderStub server's demo account is synced into the database in setUp, and
 * every host in AppTestSupport.SERVICE_HOSTS is pointed at ServicesStub. Tests then check what
 * that server received through requests(). setUp also clears the static lookup caches of the
 * metadata and translation helpers, so each test's lookups go over the network again. Each test
 * reaches its screen by the user's path (adapters, detail dialog, settings tabs and list choices)
 * and polls with waitFor, up to WAIT_MS, before asserting on results that background threads
 * produce.
 */
package eu.dorvato.app;

import static eu.dorvato.app.AppTestSupport.app;
import static eu.dorvato.app.AppTestSupport.chooseItem;
import static eu.dorvato.app.AppTestSupport.findTextStarting;
import static eu.dorvato.app.AppTestSupport.items;
import static eu.dorvato.app.AppTestSupport.getStatic;
import static eu.dorvato.app.AppTestSupport.readUrl;
import static eu.dorvato.app.AppTestSupport.row;
import static eu.dorvato.app.AppTestSupport.setStatic;
import static eu.dorvato.app.AppTestSupport.tab;
import static eu.dorvato.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.LruCache;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import eu.dorvato.app.data.api.ImdbMetadataHelper;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.sport.SportScoreHelper;
import eu.dorvato.app.data.stremio.StremioAddonManager;
import eu.dorvato.app.data.util.AutoTranslationHelper;
import eu.dorvato.app.ui.main.ChannelAdapter;
import eu.dorvato.app.ui.main.MainActivity;
import eu.dorvato.app.ui.main.MovieAdapter;
import eu.dorvato.app.ui.player.PlayerActivity;
import eu.dorvato.app.ui.settings.SettingsActivity;
import eu.dorvato.app.ui.util.LocaleHelper;
import eu.dorvato.app.ui.util.SpeedtestHelper;
import eu.dorvato.stubs.ProviderStub;
import eu.dorvato.stubs.ServicesStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The outside services (the ServicesStub stand-in) as the app's screens use them, on the provider
 * stand-in's synced demo catalogue: sport scores on the sport channels, ratings and translated
 * descriptions in the movie detail, the VOD download, Stremio add-ons and the speed test.
 */
@RunWith(RobolectricTestRunner.class)
public class OutsideServicesTest {

    /**
     * Upper bound, in milliseconds, given to every waitFor call in this class for background work
     * to show its result.
     */
    private static final long WAIT_MS = 30_000;

    /**
     * Both servers are created in setUp and stopped in tearDown, so no test sees another test's
     * request log.
     */
    private ProviderStub provider;
    private ServicesStub services;

    @Before
    public void setUp() throws Exception {
        // Runs before the caches are cleared and the servers start, so the helpers and database of
        // the previous test are gone first.
        AppTestSupport.resetSingletons();
        // Lookups cached by an earlier test would spare this one its requests to the stand-in
        ((Map<?, ?>) getStatic(ImdbMetadataHelper.class, "sCache")).clear();
        ((LruCache<?, ?>) getStatic(AutoTranslationHelper.class, "sMemoryCache")).evictAll();
        provider = ProviderStub.start(0);
        services = ServicesStub.start(0);
        // Pointing the hosts has to wait until the server is started, because its baseUrl is only
        // known then.
        for (String host : AppTestSupport.SERVICE_HOSTS) AppTestSupport.pointHost(host, services.baseUrl());
        // StartApp prints this result as live/vod/series counts, so "6/3/1" is 6 live channels, 3
        // movies and 1 series. Asserting it here makes a failed sync stop the test at once,
        // instead of surfacing later as a missing row.
        assertEquals("6/3/1", AppTestSupport.syncDemoAccount(provider.baseUrl()));
    }

    @After
    public void tearDown() {
        // Stopping both servers after every test, whether it passed or not, keeps their ports and
        // threads from piling up over the run.
        provider.stop();
        services.stop();
    }

    @Test
    public void scoresOfTheStandInAppearOnTheMatchingSportChannelRows() throws Exception {
        // A fetch from an earlier test in this process would hold the next one back for a minute
        setStatic(SportScoreHelper.class, "sLastFetchTimeMs", 0L);
        // Clearing the cached channel list makes the helper read the sport channels that this
        // test's sync just wrote.
        setStatic(SportScoreHelper.class, "CACHED_RAW_SPORT_CHANNELS", null);
        ((Map<?, ?>) getStatic(SportScoreHelper.class, "sFixtureLookupCache")).clear();

        // As the splash screen starts it
        Activity splash = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the callback lambda set the flag while the variable stays
        // effectively final; waitFor then polls it.
        boolean[] done = {false};
        SportScoreHelper.fetchOnlineScoresAsync(splash, () -> done[0] = true);
        assertTrue(waitFor(() -> done[0], WAIT_MS));
        // The scoreboard request proves that the scores came from ServicesStub and not from any
        // cached earlier run.
        assertTrue(services.requests().stream().anyMatch(r -> r.startsWith("GET /apis/site/v2/sports/soccer/ned.1/scoreboard")));

        // The scoreboard list of the sport mode, bound as MainActivity binds it
        List<Channel> rows = DatabaseHelper.getInstance(app()).getSportChannels("SPORT_ALL_TODAY", "server");
        // The click listener does nothing and the third argument is null, because only the bound
        // texts are checked.
        ChannelAdapter adapter = new ChannelAdapter(rows, channel -> {}, null);
        FrameLayout parent = new FrameLayout(splash);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            // The holders are created and bound directly, without a RecyclerView, so every row is
            // bound, not just the visible ones. Each entry reads id, home, centre, away, e.g. "201
            // Havenstad 2 - 1 Polderdam".
            RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, adapter.getItemViewType(i));
            adapter.bindViewHolder((ChannelAdapter.ViewHolder) holder, i);
            shown.add(rows.get(i).getId() + " " + text(holder.itemView, R.id.tv_home_name) + " "
                    + text(holder.itemView, R.id.tv_match_center_main) + " " + text(holder.itemView, R.id.tv_away_name));
        }
        // fixtures.txt: finished 2-1 and live 1-1 on "Sport Plus 1" (channel 201), upcoming on "Sport
        // Plus 2" (202); the rows show the short team names ("Havenstad FC" as "Havenstad")
        assertTrue(shown.toString(), shown.contains("201 Havenstad 2 - 1 Polderdam"));
        assertTrue(shown.toString(), shown.contains("201 Duinwijk 1 - 1 Kustvogels"));
        // For the upcoming match only the channel and both team names are checked; the centre text
        // between them is left open.
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.startsWith("202 Rivierstad ") && s.endsWith(" Windhoven")));
    }

    @Test
    public void movieDetailShowsTheStandInsRatingAndTranslatedDescription() {
        // Opened from the VOD grid as a user would, so the rating and plot lookups start from the
        // dialog itself.
        Dialog detail = openMovieDetail("De Laatste Overval");
        TextView rating = detail.findViewById(R.id.tv_detail_rating);
        TextView plot = detail.findViewById(R.id.tv_detail_plot);
        // The rating arrives from a background lookup, so the test polls the text instead of
        // reading it once.
        assertTrue(waitFor(() -> rating.getText().toString().equals("IMDb 7.2"), WAIT_MS));
        // The exact query shows the lookup used the movie's id tt9900101.
        assertTrue(services.requests().contains("GET /api/ratings?id=tt9900101"));
        // A provider's tag goes before the lookup; a title's own first word stays
        assertEquals("De Laatste Overval", ImdbMetadataHelper.cleanTitle("[HD] NL: De Laatste Overval"));
        assertEquals("Dune Part Two", ImdbMetadataHelper.cleanTitle("Dune: Part Two"));

        // The provider's Dutch plot, shown in the app language (the device's English here)
        assertEquals("en", LocaleHelper.getEffectiveLanguage(app()));
        // The expected text is the Dutch plot with an "[en] " prefix, so the check fails if the
        // untranslated plot stays on screen.
        assertTrue(waitFor(() -> plot.getText().toString().equals("[en] Een bende plant een laatste kraak in Rotterdam."), WAIT_MS));
    }

    @Test
    public void movieDownloadedFromItsDetailPlaysFromTheFile() throws Exception {
        Dialog detail = openMovieDetail("De Laatste Overval");
        Button download = detail.findViewById(R.id.btn_detail_download);
        download.performClick();

        // The app's own WorkManager runs the download, and the button follows it
        assertTrue(waitFor(() -> "Gedownload".equals(download.getText().toString()), WAIT_MS));
        // The unique work name carries the movie id 1001. get() blocks on the future, and the
        // first WorkInfo is the one run.
        WorkInfo info = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("vod_download_1001").get().get(0);
        File file = new File(info.getOutputData().getString("result_file_path"));
        // The file is compared with a direct fetch of the stream URL. Requiring more than 1 MiB
        // keeps a trivially small body from passing.
        byte[] expected = readUrl(DatabaseHelper.getInstance(app()).getMovie(1001).getStreamUrl());
        assertTrue(expected.length > 1024 * 1024);
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));

        // "Afspelen" plays the file, without the provider
        int asked = provider.requests().size();
        detail.findViewById(R.id.btn_detail_play).performClick();
        // getNextStartedActivity takes the intent off Robolectric's queue, so a later call sees
        // only newer starts.
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(file.getAbsolutePath(), play.getStringExtra("stream_url"));
        PlayerView view = Robolectric.buildActivity(PlayerActivity.class, play).setup().get().findViewById(R.id.player_view);
        // STATE_READY shows the player actually opened the local file named in the intent.
        assertTrue(waitFor(() -> view.getPlayer() != null && view.getPlayer().getPlaybackState() == Player.STATE_READY, WAIT_MS));
        assertTrue(provider.requests().subList(asked, provider.requests().size()).stream().noneMatch(r -> r.contains("/movie/")));

        // Settings lists it among the downloads, and it plays from there too
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tab(settings, "Systeem");
        row(settings, "Downloads").performClick();
        // The downloads list is matched by file name, the same name the worker reported.
        chooseItem(file.getName());
        assertEquals(file.getAbsolutePath(), shadowOf(settings).getNextStartedActivity().getStringExtra("stream_url"));
    }

    @Test
    public void failedDownloadShowsTheWorkersError() {
        // The provider no longer serves this film
        DatabaseHelper.getInstance(app()).getWritableDatabase().execSQL("UPDATE movies SET url = ? WHERE id = 1001",
                new Object[] {provider.baseUrl() + "/movie/demo/demo123/9999.mkv"});
        Button download = openMovieDetail("De Laatste Overval").findViewById(R.id.btn_detail_download);
        download.performClick();
        // The button shows the worker's error text instead of a generic failure.
        assertTrue(waitFor(() -> "HTTP foutcode 404".equals(download.getText().toString()), WAIT_MS));
    }

    @Test
    public void addonAddedInSettingsOpensItsCatalogueAndPlaysAStream() {
        // The base URL is what the app stores; the input gets it with "/manifest.json" appended.
        String addonUrl = services.baseUrl() + "/stremio";
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tab(settings, "Systeem");
        row(settings, "Stremio add-ons").performClick();
        // The first entry of the add-ons list opens the input dialog, which is read back as the
        // latest dialog.
        chooseItem(0);
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_dialog_input)).setText(addonUrl + "/manifest.json");
        input.findViewById(R.id.btn_input_confirm).performClick();
        // Installing runs in the background, so the test polls until the base URL, without the
        // manifest suffix, is listed.
        assertTrue(waitFor(() -> StremioAddonManager.getInstalledAddonUrls(app()).contains(addonUrl), WAIT_MS));

        // The installed add-on: its catalogue, the streams of a title, and the player on one of them
        row(settings, "Stremio add-ons").performClick();
        // Once installed, the add-on is entry 1 of the reopened list, after the entry that adds
        // one.
        chooseItem(1);
        chooseItem("Catalogus");
        // The expected title is read from movie 1003 in the synced database, so it follows the
        // provider's catalogue.
        String movie = DatabaseHelper.getInstance(app()).getMovie(1003).getName();
        assertTrue(waitFor(() -> items().stream().anyMatch(i -> movie.equals(i.title)), WAIT_MS));
        chooseItem(movie);
        // Stream entries are titled with the name followed by " (2018)", which tells them apart
        // from the catalogue entry.
        assertTrue(waitFor(() -> items().stream().anyMatch(i -> i.title.startsWith(movie + " (2018)")), WAIT_MS));
        chooseItem(0);
        Intent play = shadowOf(settings).getNextStartedActivity();
        assertEquals(movie, play.getStringExtra("movie_title"));
        Robolectric.buildActivity(PlayerActivity.class, play).setup();
        // Building PlayerActivity with the intent is enough to trigger the request for the chosen
        // stream.
        assertTrue(waitFor(() -> services.requests().stream().anyMatch(r -> r.startsWith("GET /stremio/play/")), WAIT_MS));
    }

    @Test
    public void speedTestInSettingsReportsTheStandInsDownloadSpeed() throws Exception {
        // A run left unfinished by an earlier test in this process would block the new one
        setStatic(SpeedtestHelper.class, "isTesting", false);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tab(settings, "Systeem");
        row(settings, "Snelheidstest").performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AtomicReference<String> speed = new AtomicReference<>();
        // The AtomicReference carries the last text seen out of the lambda, so the later asserts
        // can report it.
        assertTrue(waitFor(() -> {
            TextView shown = findTextStarting(dialog, "Downloadsnelheid: ");
            speed.set(shown == null ? null : shown.getText().toString());
            return speed.get() != null && speed.get().contains("Mbit/s");
        }, WAIT_MS));
        assertTrue(services.requests().stream().anyMatch(r -> r.startsWith("GET /__down?bytes=")));
        // The stand-in sends at 50 Mbit/s; the app's fallbacks when nothing was measured are 25.0 and 18.5
        Matcher m = Pattern.compile("(\\d+)[.,](\\d)").matcher(speed.get());
        assertTrue(speed.get(), m.find());
        double mbps = Double.parseDouble(m.group(1) + "." + m.group(2));
        // The range 30 to 55 lies around the server's 50 Mbit/s and excludes both fallback values,
        // 25.0 and 18.5.
        assertTrue(speed.get(), mbps > 30 && mbps <= 55);
    }

    // ===== Helpers =====

    /** Opens the movie grid as the home card does (mode vod) and clicks the movie's poster. */
    private Dialog openMovieDetail(String name) {
        Intent intent = new Intent(app(), MainActivity.class).putExtra("mode", "vod");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        RecyclerView grid = main.findViewById(R.id.rv_content);
        int[] pos = {-1};
        assertTrue(waitFor(() -> {
            // Until MovieAdapter is attached, the grid may still show other content, so nothing is
            // matched before that.
            if (!(grid.getAdapter() instanceof MovieAdapter)) return false;
            // Only attached children are searched, so the movie has to be among the posters laid
            // out on screen.
            for (int i = 0; i < grid.getChildCount(); i++) {
                View poster = grid.getChildAt(i);
                if (name.equals(text(poster, R.id.tv_poster_title))) pos[0] = grid.getChildAdapterPosition(poster);
            }
            return pos[0] >= 0;
        }, WAIT_MS));
        grid.findViewHolderForAdapterPosition(pos[0]).itemView.performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertNotNull(detail);
        // Checking the title shows the dialog opened is this movie's detail and not an earlier
        // dialog.
        assertEquals(name, text(detail.getWindow().getDecorView(), R.id.tv_detail_title));
        return detail;
    }

    private static String text(View root, int id) {
        TextView tv = root.findViewById(id);
        // Returns null when the view has no such id, so callers compare with the expected value on
        // the left.
        return tv != null ? tv.getText().toString() : null;
    }
}
