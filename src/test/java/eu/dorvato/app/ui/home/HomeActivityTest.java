/*
 * Checks the HomeActivity dashboard after a demo account sync. setUp starts a ProviderStub and a
 * LicenceStub, points the licence host at the latter, and requires syncDemoAccount to return
 * "6/3/1", the live, movie and series counts that the card texts then show. The test waits for the
 * online-playlist status, starts a manual sync, and then clicks each card. For every card it
 * checks the activity that gets started; for the four mode cards it also builds MainActivity from
 * that intent and waits until content of the matching adapter type appears.
 */
package eu.dorvato.app.ui.home;

import static eu.dorvato.app.AppTestSupport.text;
import static eu.dorvato.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import eu.dorvato.app.AppTestSupport;
import eu.dorvato.app.R;
import eu.dorvato.app.ui.guide.EpgGuideActivity;
import eu.dorvato.app.ui.main.ChannelAdapter;
import eu.dorvato.app.ui.main.MainActivity;
import eu.dorvato.app.ui.main.MovieAdapter;
import eu.dorvato.app.ui.main.SeriesAdapter;
import eu.dorvato.app.ui.settings.SettingsActivity;
import eu.dorvato.stubs.LicenceStub;
import eu.dorvato.stubs.ProviderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home dashboard on the provider stand-in's synced demo catalogue. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Generous because counts, syncs and lists all load in the background.
     */
    private static final long WAIT_MS = 30_000;

    private ProviderStub provider;
    private LicenceStub licence;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        provider = ProviderStub.start(0);
        licence = LicenceStub.start(0);
        AppTestSupport.pointHost("device-portal.example", licence.baseUrl());
        assertEquals("6/3/1", AppTestSupport.syncDemoAccount(provider.baseUrl()));
    }

    @After
    public void tearDown() {
        provider.stop();
        licence.stop();
    }

    @Test
    public void showsTheSyncedCountsAndEachCardOpensItsScreen() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The counts appear only after the dashboard has loaded them, so the first check polls
        // instead of asserting at once.
        assertTrue(waitFor(() -> text(home, R.id.tv_live_count).equals("6 live tv-zenders beschikbaar"), WAIT_MS));
        assertEquals("3 films on-demand beschikbaar", text(home, R.id.tv_movies_count));
        assertEquals("1 series en seizoenen beschikbaar", text(home, R.id.tv_series_count));
        // The online playlist check on resume (the licence stand-in links none), then a manual sync
        assertTrue(waitFor(() -> text(home, R.id.tv_home_sync_status).equals("Geen online afspeellijst gekoppeld"), WAIT_MS));
        home.findViewById(R.id.btn_home_sync_refresh).performClick();
        // On failure, the message shows the status text that was actually displayed; the pattern
        // accepts any timestamp.
        assertTrue(text(home, R.id.tv_home_sync_status), waitFor(() -> text(home, R.id.tv_home_sync_status)
                .matches("Laatste sync: .* — 6 zenders, 3 films, 1 series"), WAIT_MS));

        // Each mode card opens MainActivity in its mode, which then lists that mode's content
        int[] cards = {R.id.card_live_tv, R.id.card_catchup, R.id.card_movies, R.id.card_series};
        String[] modes = {"live", "catchup", "vod", "series"};
        Class<?>[] adapters = {ChannelAdapter.class, ChannelAdapter.class, MovieAdapter.class, SeriesAdapter.class};
        // The three arrays are read together by index; catch-up lists channels, so it expects
        // ChannelAdapter just as live does.
        for (int i = 0; i < cards.length; i++) {
            Intent intent = click(home, cards[i]);
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(modes[i], intent.getStringExtra("mode"));
            MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            RecyclerView content = main.findViewById(R.id.rv_content);
            Class<?> adapter = adapters[i];
            // The intent's mode must decide the adapter type, and the list must hold at least one
            // item.
            assertTrue(modes[i], waitFor(() -> adapter.isInstance(content.getAdapter()) && content.getAdapter().getItemCount() > 0, WAIT_MS));
        }
        assertEquals(EpgGuideActivity.class.getName(), click(home, R.id.card_guide).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), click(home, R.id.card_settings).getComponent().getClassName());
    }

    /**
     * Asserts that the click started an activity and returns that intent; getNextStartedActivity
     * consumes it, so each click sees only its own intent.
     */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }
}
