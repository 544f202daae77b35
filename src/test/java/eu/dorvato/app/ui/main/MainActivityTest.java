/*
 * Drives MainActivity in its live, vod and series modes after syncDemoAccount has loaded the
 * ProviderStub catalogue, which is checked to be "6/3/1". Each test opens the screen through
 * open(), which keeps the ActivityController for tearDown and waits until categories are listed
 * and the loading spinner is gone. Interaction goes through AppTestSupport click helpers on
 * RecyclerViews and through views of the latest showing dialog. started() checks that a
 * PlayerActivity intent was launched and returns it so its extras can be checked. Locks,
 * favourites and custom groups are set up and verified through DatabaseHelper.
 */
package eu.dorvato.app.ui.main;

import static eu.dorvato.app.AppTestSupport.app;
import static eu.dorvato.app.AppTestSupport.assertRows;
import static eu.dorvato.app.AppTestSupport.chooseItem;
import static eu.dorvato.app.AppTestSupport.click;
import static eu.dorvato.app.AppTestSupport.pin;
import static eu.dorvato.app.AppTestSupport.rowStarting;
import static eu.dorvato.app.AppTestSupport.texts;
import static eu.dorvato.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.dorvato.app.AppTestSupport;
import eu.dorvato.app.R;
import eu.dorvato.app.data.cache.CategoryCache;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.ui.player.PlayerActivity;
import eu.dorvato.stubs.ProviderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The browse screen against the provider stand-in's synced catalogue: live, movies, series, search, locks, targets. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ProviderStub stub;
    private String base;
    /**
     * Set only by open(); tearDown uses it to pause, stop and destroy the activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        stub = ProviderStub.start(0);
        base = stub.baseUrl();
        AppTestSupport.pointHost("iptv-epg.org", base);
        assertEquals("6/3/1", AppTestSupport.syncDemoAccount(base));
    }

    @After
    public void tearDown() {
        // Tests that never opened the screen leave the controller null and skip its lifecycle.
        if (controller != null) controller.pause().stop().destroy();
        stub.stop();
    }

    @Test
    public void liveListsCategoriesAndTheirChannelsAndPlaysAChannel() {
        MainActivity main = open(new Intent().putExtra("mode", "live"));
        RecyclerView cats = main.findViewById(R.id.col_categories);
        // containsAll lets the live list hold other categories too.
        assertTrue(texts(cats, R.id.tv_category_name).containsAll(Arrays.asList("Nederland", "Sport", "Nieuws")));

        click(cats, R.id.tv_category_name, "Nederland");
        RecyclerView content = main.findViewById(R.id.rv_content);
        assertRows(Arrays.asList("Kanaal Een HD", "Kanaal Twee", "Familie TV"), content, R.id.tv_channel_name);

        click(content, R.id.tv_channel_name, "Kanaal Twee");
        Intent play = started(main);
        assertEquals(base + "/live/demo/demo123/102.ts", play.getStringExtra("stream_url"));
        // The channel was tapped inside Nederland, so the player receives that category's id.
        assertEquals("1", play.getStringExtra("category_id"));
    }

    @Test
    public void vodListsMoviesAndPlaysOneWithVodExtras() {
        MainActivity main = open(new Intent().putExtra("mode", "vod"));
        click(main.findViewById(R.id.col_categories), R.id.tv_category_name, "Actiefilms");
        RecyclerView content = main.findViewById(R.id.rv_content);
        assertRows(Arrays.asList("De Laatste Overval", "Storm over de Haven"), content, R.id.tv_poster_title);

        click(content, R.id.tv_poster_title, "Storm over de Haven");
        // A movie tap first opens a detail dialog; playback starts from its play button.
        assertTrue(waitFor(() -> dialogView(R.id.btn_detail_play) != null, 2000));
        dialogView(R.id.btn_detail_play).performClick();
        Intent play = started(main);
        assertTrue(play.getBooleanExtra("is_vod", false));
        assertEquals("Storm over de Haven", play.getStringExtra("movie_title"));
        assertEquals(base + "/movie/demo/demo123/1002.mp4", play.getStringExtra("stream_url"));
    }

    @Test
    public void seriesDetailListsSeasonEpisodesAndPlaysWithNextEpisode() {
        MainActivity main = open(new Intent().putExtra("mode", "series"));
        click(main.findViewById(R.id.col_categories), R.id.tv_category_name, "Drama Series");
        click(main.findViewById(R.id.rv_content), R.id.tv_poster_title, "De Kustlijn");
        // Episodes load asynchronously; season 1 is expected to list three.
        assertTrue(waitFor(() -> buttons(R.id.ll_series_episodes).size() == 3, 5000));
        assertEquals(Arrays.asList("Seizoen 1 (3)", "Seizoen 2 (2)"), buttons(R.id.ll_series_seasons));
        assertEquals("E01  Aangespoeld", buttons(R.id.ll_series_episodes).get(0));

        // The last episode of season 1 goes on with the first of season 2.
        dialogButton(R.id.ll_series_episodes, "E03").performClick();
        Intent play = started(main);
        assertEquals(base + "/series/demo/demo123/50013.mkv", play.getStringExtra("stream_url"));
        assertEquals(5001, play.getIntExtra("series_id", 0));
        assertTrue(play.getBooleanExtra("has_next_episode", false));
        assertEquals(base + "/series/demo/demo123/50021.mp4", play.getStringExtra("next_stream_url"));
        assertEquals("Terug aan Zee", play.getStringExtra("next_episode_title"));
        assertEquals(50021, play.getIntExtra("next_stream_id", 0));
    }

    @Test
    public void searchFindsChannelAndMovieByName() {
        MainActivity main = open(new Intent().putExtra("mode", "live"));
        main.findViewById(R.id.nav_search).performClick();
        assertTrue(waitFor(() -> dialogView(R.id.et_search_query) != null, 2000));
        RecyclerView results = dialogView(R.id.rv_search_results);

        ((EditText) dialogView(R.id.et_search_query)).setText("Nieuws 24");
        assertTrue(waitFor(() -> texts(results, R.id.tv_search_ch_name).contains("Nieuws 24"), 5000));
        ((EditText) dialogView(R.id.et_search_query)).setText("Storm");
        assertTrue(waitFor(() -> texts(results, R.id.tv_search_media_title).contains("Storm over de Haven"), 5000));

        ((EditText) dialogView(R.id.et_search_query)).setText("Kanaal Een");
        click(results, R.id.tv_search_ch_name, "Kanaal Een HD");
        assertEquals(base + "/live/demo/demo123/101.ts", started(main).getStringExtra("stream_url"));
    }

    @Test
    public void lockedCategoryOpensOnlyWithTheRightPin() {
        // Category "3" is Nieuws, as the target-category test also shows; it is locked before the
        // screen opens.
        DatabaseHelper.getInstance(app()).setCategoryLocked("3", "live", true);
        MainActivity main = open(new Intent().putExtra("mode", "live"));
        RecyclerView content = main.findViewById(R.id.rv_content);
        click(main.findViewById(R.id.col_categories), R.id.tv_category_name, "Nieuws");
        assertTrue(waitFor(() -> dialogView(R.id.btn_num_ok) != null, 2000));

        // A wrong PIN keeps the dialog open and leaves both the title and the channel list
        // unchanged.
        pin("9999");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotEquals("Nieuws", ((TextView) main.findViewById(R.id.tv_content_title)).getText().toString());
        assertNotEquals(Arrays.asList("Nieuws 24"), texts(content, R.id.tv_channel_name));

        pin("1234");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertRows(Arrays.asList("Nieuws 24"), content, R.id.tv_channel_name);
    }

    @Test
    public void longPressOnAChannelLocksItAndMakesItAFavourite() {
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        MainActivity main = open(new Intent().putExtra("mode", "live"));
        click(main.findViewById(R.id.col_categories), R.id.tv_category_name, "Nederland");
        RecyclerView content = main.findViewById(R.id.rv_content);
        assertRows(Arrays.asList("Kanaal Een HD", "Kanaal Twee", "Familie TV"), content, R.id.tv_channel_name);

        rowStarting(content, R.id.tv_channel_name, "Kanaal Twee").performLongClick();
        chooseItem("Vergrendelen met PIN");
        assertTrue(db.isChannelLocked(102));
        // The channel also counts as parentally locked when checked together with its category and
        // name.
        assertTrue(db.isChannelParentalLocked(102, "1", "Kanaal Twee"));
        rowStarting(content, R.id.tv_channel_name, "Kanaal Twee").performLongClick();
        chooseItem("Toevoegen aan Favorieten");
        assertTrue(db.isFavorite(102));

        // Unlocking asks the PIN
        rowStarting(content, R.id.tv_channel_name, "Kanaal Twee").performLongClick();
        chooseItem("Ontgrendelen");
        // Choosing unlock alone changes nothing; the lock is cleared only after the PIN is
        // entered.
        assertTrue(db.isChannelLocked(102));
        pin("1234");
        assertFalse(db.isChannelLocked(102));

        // A tap after the long presses plays the channel
        rowStarting(content, R.id.tv_channel_name, "Kanaal Twee").performClick();
        assertTrue(started(main).getStringExtra("stream_url").endsWith("/102.ts"));
    }

    @Test
    public void customGroupListsItsOwnChannelsInPlaylistOrder() {
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        // Channel 103 is added before 101, yet Kanaal Een HD (101) is listed first, so the group
        // follows playlist order, not insertion order.
        String group = db.createCustomGroup("Zondagavond");
        db.addChannelToGroup(group, 103);
        db.addChannelToGroup(group, 101);
        // As the player does after a group change; the cache is rebuilt in the background
        CategoryCache.invalidate(app());
        // The test waits until the rebuilt cache includes the group, otherwise the category column
        // would not offer it.
        assertTrue(waitFor(() -> CategoryCache.getCategories(app(), "live", "server").stream().anyMatch(c -> "Zondagavond".equals(c.getName())), 10_000));
        MainActivity main = open(new Intent().putExtra("mode", "live"));
        // Selecting Nieuws first means the group's rows must replace content already on screen.
        click(main.findViewById(R.id.col_categories), R.id.tv_category_name, "Nieuws");
        click(main.findViewById(R.id.col_categories), R.id.tv_category_name, "Zondagavond");
        assertRows(Arrays.asList("Kanaal Een HD", "Familie TV"), main.findViewById(R.id.rv_content), R.id.tv_channel_name);
        assertEquals("Zondagavond", ((TextView) main.findViewById(R.id.tv_content_title)).getText().toString());
    }

    @Test
    public void newIntentWithTargetCategorySelectsIt() {
        MainActivity main = open(new Intent().putExtra("mode", "vod"));
        // The new intent carries only the target category, while the screen is in vod mode;
        // Nieuws' channels must still appear.
        controller.newIntent(new Intent(app(), MainActivity.class).putExtra("target_category_id", "3"));
        TextView title = main.findViewById(R.id.tv_content_title);
        RecyclerView content = main.findViewById(R.id.rv_content);
        assertRows(Arrays.asList("Nieuws 24"), content, R.id.tv_channel_name);
        assertEquals("Nieuws", title.getText().toString());
    }

    // ── helpers ──────────────────────────────────────────────────────────────────────────────────

    private MainActivity open(Intent extras) {
        // The extras are copied onto an explicit MainActivity intent so that setup runs onCreate
        // with them.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtras(extras)).setup();
        MainActivity main = controller.get();
        RecyclerView cats = main.findViewById(R.id.col_categories);
        // Categories must be listed and the content spinner hidden before a test may click
        // anything.
        assertTrue(waitFor(() -> cats.getAdapter().getItemCount() > 0
                && main.findViewById(R.id.pb_content_loading).getVisibility() != View.VISIBLE, 10_000));
        return main;
    }

    private static Intent started(MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <T extends View> T dialogView(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing dialog counts, so a dismissed earlier dialog yields null and the waits
        // keep polling.
        return d != null && d.isShowing() ? d.findViewById(id) : null;
    }

    /** Labels of the buttons in a container of the open dialog. */
    private static List<String> buttons(int containerId) {
        List<String> out = new ArrayList<>();
        ViewGroup group = dialogView(containerId);
        // With no dialog open the result is an empty list, which lets waitFor poll for the
        // container to appear.
        for (int i = 0; group != null && i < group.getChildCount(); i++) {
            out.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return out;
    }

    private static View dialogButton(int containerId, String prefix) {
        ViewGroup group = dialogView(containerId);
        // Returns the first child whose label starts with the prefix; a dialog must be open, and
        // an AssertionError is thrown if no label matches.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((TextView) group.getChildAt(i)).getText().toString().startsWith(prefix)) return group.getChildAt(i);
        }
        throw new AssertionError("no button " + prefix);
    }
}
