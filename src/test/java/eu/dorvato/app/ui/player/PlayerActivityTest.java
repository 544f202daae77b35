/*
 * Robolectric tests that drive PlayerActivity with intents shaped the way the app's browse, guide
 * and series screens shape them, playing from a local ProviderStub server while ServicesStub
 * answers the subtitle search and scrobble hosts. Each test opens players through start(), which
 * destroys the previous activity first, then advances the main looper with press, pick and click
 * and checks the results through the servers' request logs, SharedPreferences, the shared
 * DatabaseHelper and view state. setUp resets static singletons and playlist-expiration flags so
 * no test inherits another's dialogs or session state, and tearDown destroys whatever activities
 * remain before stopping both servers.
 */
package eu.dorvato.app.ui.player;

import static android.os.Looper.getMainLooper;
import static eu.dorvato.app.AppTestSupport.app;
import static eu.dorvato.app.AppTestSupport.findView;
import static eu.dorvato.app.AppTestSupport.readUrl;
import static eu.dorvato.app.AppTestSupport.text;
import static eu.dorvato.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import eu.dorvato.app.AppTestSupport;
import eu.dorvato.app.R;
import eu.dorvato.app.data.api.OpenSubtitlesClient;
import eu.dorvato.app.data.api.XtreamClient;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.EpgSlot;
import eu.dorvato.app.data.model.Movie;
import eu.dorvato.app.data.model.PortalConfig;
import eu.dorvato.app.data.model.Recording;
import eu.dorvato.app.data.recording.RecordingService;
import eu.dorvato.app.data.util.PlaylistExpirationHelper;
import eu.dorvato.app.ui.main.MainActivity;
import eu.dorvato.app.ui.util.DialogHelper;
import eu.dorvato.stubs.ProviderStub;
import eu.dorvato.stubs.ServicesStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player's jobs, each started by the intent the app's own screens send, against the provider and services stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * Upper bound in milliseconds for every waitFor poll; playback, guide loading and service
     * calls finish asynchronously, so assertions wait instead of checking once.
     */
    private static final long WAIT = 30_000;

    private ProviderStub provider;
    private ServicesStub services;
    private DatabaseHelper db;
    private String base;
    /**
     * Controllers still alive; start() destroys and clears them before opening the next player, so
     * at most one test-opened activity is running at a time.
     */
    private final List<ActivityController<? extends Activity>> open = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Static state is reset before anything else, because the servers, the database instance
        // and the activities all read it.
        AppTestSupport.resetSingletons();
        PlaylistExpirationHelper.resetSessionFlags();
        PlaylistExpirationHelper.resetDialogState();
        // The real address is read back through baseUrl() after start, so no test hard-codes a
        // port.
        provider = ProviderStub.start(0);
        services = ServicesStub.start(0);
        base = provider.baseUrl();
        // Hosts ending in "epg.org" are routed to the provider server, which serves the guide;
        // every other host goes to the services server. For example "iptv-epg.org" maps to base,
        // while "api.trakt.tv" maps to services.baseUrl().
        for (String host : new String[] {"iptv-epg.org", "rest.opensubtitles.org", "dl.opensubtitles.org", "api.trakt.tv"}) {
            AppTestSupport.pointHost(host, host.endsWith("epg.org") ? base : services.baseUrl());
        }
        // The same singleton the activities use, so rows the tests write (playlists, locks) are
        // seen by the player and vice versa.
        db = DatabaseHelper.getInstance(app());
        // The demo account must be synced before any intent is built, because live() and movie()
        // read channels and movies from the database that this sync fills.
        assertEquals("6/3/1", AppTestSupport.syncDemoAccount(base));
    }

    @After
    public void tearDown() {
        // Each remaining activity is taken through pause, stop and destroy in lifecycle order
        // before the servers go down.
        for (ActivityController<? extends Activity> c : open) c.pause().stop().destroy();
        provider.stop();
        services.stop();
    }

    /**
     * Covers the live, movie and episode URL paths, the error screen for a refused stream and the
     * dialog shown for an expired account.
     */
    @Test
    public void playsLiveMovieAndEpisodeAndExplainsWhatFails() {
        PlayerActivity live = start(live(101));
        assertTrue(requested("/live/demo/demo123/101.ts"));
        assertTrue(waitFor(() -> state(live) == Player.STATE_READY, WAIT));
        assertEquals("Kanaal Een HD", text(live, R.id.osd_channel_name));

        // Channel 202 is offline: the stand-in answers 403 and the error screen names the cause
        PlayerActivity refused = start(live(202));
        // The error title appears only after the failed request comes back, so it is polled rather
        // than asserted directly.
        assertTrue(waitFor(() -> "TOEGANG GEWEIGERD".equals(text(refused, R.id.tv_no_signal_title)), WAIT));
        assertTrue(shown(refused, R.id.layout_no_signal));
        assertTrue(text(refused, R.id.tv_player_error).contains("HTTP 403"));

        PlayerActivity movie = start(movie(1001));
        assertTrue(requested("/movie/demo/demo123/1001.mkv"));
        assertEquals("De Laatste Overval (2019)", text(movie, R.id.tv_vod_title));

        start(episode());
        assertTrue(requested("/series/demo/demo123/50011.mp4"));

        // An expired account: the player stops and offers the way to the playlists
        PortalConfig oud = new PortalConfig("playlist_oud", "Oud", "xtream", base, "oud", "oud456", "", true, 0);
        // Saving and activating this playlist makes the next player use its credentials; the test
        // expects the expiration dialog rather than playback.
        db.savePlaylist(oud);
        db.setActivePlaylist(oud.id);
        start(live(101));
        assertTrue(waitFor(() -> dialogText().contains("Afspeellijst Verlopen"), WAIT));
    }

    @Test
    public void zapsByKeysNumberAndPreviousChannelWithDrawerRecentsAndOsd() {
        PlayerActivity a = start(live(101));
        // The drawer count ending in "/ 3" shows the category's channel list has loaded, which
        // zapping by key and drawer position relies on.
        assertTrue(waitFor(() -> text(a, R.id.tv_drawer_channel_count).endsWith("/ 3"), WAIT));
        // The now/next OSD checks below need guide rows for channel 102 already stored locally
        // before the zap.
        assertTrue(waitFor(() -> db.getNextEpgProgram(102, System.currentTimeMillis()) != null, WAIT));

        press(a, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(requested("/live/demo/demo123/102.ts"));
        assertEquals("Kanaal Twee", text(a, R.id.osd_channel_name));
        // The OSD shows what is on now and next in the stand-in's guide, stored locally
        assertTrue(waitFor(() -> text(a, R.id.osd_program_title).matches("Tekenfilms|Soap|Talkshow"), WAIT));
        // The actual OSD text is passed as the failure message so a mismatch shows what appeared.
        // A matching value is "Volgende: Soap • 20:00 - 21:00".
        assertTrue(text(a, R.id.osd_next_program), text(a, R.id.osd_next_program)
                .matches("Volgende: (Tekenfilms|Soap|Talkshow) • \\d\\d:\\d\\d - \\d\\d:\\d\\d"));

        // A digit key zaps by channel number; the test expects it to land on stream 201.
        press(a, KeyEvent.KEYCODE_4);
        assertTrue(requested("/live/demo/demo123/201.ts"));
        // Last-channel returns to 102, the channel before 201, not to 101 where the session began.
        press(a, KeyEvent.KEYCODE_LAST_CHANNEL);
        assertEquals("Kanaal Twee", text(a, R.id.osd_channel_name));
        assertTrue(playing(a).endsWith("/102.ts"));

        // The quick drawer opens on the left key and plays the channel picked in it
        press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(shown(a, R.id.drawer_quick_channels));
        androidx.recyclerview.widget.RecyclerView rv = a.findViewById(R.id.rv_quick_channels);
        // Without a measure and layout pass the RecyclerView creates no view holders and
        // findViewHolderForAdapterPosition returns null. Position 2 is the third row, which the
        // test expects to be stream 103.
        layout(a);
        rv.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(requested("/live/demo/demo123/103.ts"));
        assertFalse(shown(a, R.id.drawer_quick_channels));

        // Recently watched channels (those watched for more than a moment), from the player menu
        idle(2000);
        assertTrue(waitFor(() -> db.getChannels("RECENT").size() == 2, WAIT));
        press(a, KeyEvent.KEYCODE_MENU);
        pick("Recent bekeken");
        assertTrue(waitFor(() -> dialogText().contains("Kanaal Twee"), WAIT));
        pick("Kanaal Twee");
        assertTrue(playing(a).endsWith("/102.ts"));
    }

    @Test
    public void audioTrackIsRememberedAndDelayBoostAspectSpeedAndSleepApply() {
        PlayerActivity a = start(live(101));
        assertTrue(waitFor(() -> state(a) == Player.STATE_READY, WAIT));
        // The audio track list matches on part of the label, and the choice is stored per channel
        // under "channel_audio_" plus the stream id.
        a.findViewById(R.id.btn_player_audio).performClick();
        pick("Engl");
        assertEquals("en", prefs().getString("channel_audio_101", null));
        // The choice is remembered for this channel when it is played again
        PlayerActivity again = start(live(101));
        // A fresh activity for the same channel must read that preference into its track selection
        // parameters as a preferred language.
        assertTrue(waitFor(() -> state(again) == Player.STATE_READY
                && player(again).getTrackSelectionParameters().preferredAudioLanguages.contains("en"), WAIT));

        // A long click opens the audio sync dialog rather than the track list; one +250 step
        // stores 250 ms.
        again.findViewById(R.id.btn_player_audio).performLongClick();
        click(R.id.btn_audio_sync_plus_250);
        assertEquals(250L, prefs().getLong("pref_audio_delay_ms", 0));
        // The sync dialog is dismissed so the following MENU key reaches the activity instead of
        // the dialog.
        closeDialog();
        press(again, KeyEvent.KEYCODE_MENU);
        pick("Audio Boost");
        pick(app().getString(R.string.audio_boost_high));
        assertEquals(3, prefs().getInt("audio_boost_mode", 0));

        // commit() writes synchronously, so the key mapping is in place before the green key is
        // pressed.
        prefs().edit().putString("keymap_green", "aspect").commit();
        press(again, KeyEvent.KEYCODE_PROG_GREEN);
        pick(app().getString(R.string.aspect_zoom_option));
        assertEquals(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM, ((PlayerView) again.findViewById(R.id.player_view)).getResizeMode());

        again.findViewById(R.id.btn_player_sleep).performClick();
        pick("15 minuten");
        assertTrue(shown(again, R.id.osd_sleep_badge));

        PlayerActivity movie = start(movie(1001));
        assertTrue(waitFor(() -> state(movie) == Player.STATE_READY, WAIT));
        press(movie, KeyEvent.KEYCODE_MENU);
        pick("Afspeelsnelheid");
        pick("1.5x");
        assertEquals(1.5f, player(movie).getPlaybackParameters().speed, 0.001f);
    }

    @Test
    public void subtitlesFromTheProviderAndFromOpenSubtitlesShowInSync() {
        // Checks provider subtitles, a downloaded OpenSubtitles file, the manual sync offset and
        // how a title with a colon is searched.
        PlayerActivity a = start(movie(1001));
        // The provider's own subtitle for the film is offered as a track (added once the film's info is in) and loaded once chosen
        assertTrue(waitFor(() -> state(a) == Player.STATE_READY && player(a).getCurrentTracks().containsType(C.TRACK_TYPE_TEXT), WAIT));
        a.findViewById(R.id.btn_player_subtitles).performClick();
        // The provider subtitle is fetched only when picked, and the choice is stored under
        // "channel_sub_" plus the movie's stream id.
        pick("NL");
        assertTrue(requested("/subs/1001.nl.srt"));
        assertEquals("nl", prefs().getString("channel_sub_1001", null));

        press(a, KeyEvent.KEYCODE_MENU);
        pick("OpenSubtitles");
        assertTrue(waitFor(() -> listSize() > 0 && dialogText().contains("De.Laatste.Overval"), WAIT));
        // The search query is the title lowercased and URL-encoded: "De Laatste Overval" becomes
        // "de%20laatste%20overval".
        assertTrue(services.requests().stream().anyMatch(r -> r.startsWith("GET /search/query-de%20laatste%20overval")));
        pick("De.Laatste.Overval");
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Ondertiteling geladen"), WAIT));
        assertTrue(services.requests().stream().anyMatch(r -> r.contains("/filead/1001.gz")));
        TextView sub = a.findViewById(R.id.tv_custom_subtitle);
        // Paused at the start, the first line (1.0 s to 3.5 s) shows once the subtitles are moved 2 s ahead
        assertTrue(waitFor(() -> player(a).isPlaying() && player(a).getDuration() > 0, WAIT));
        // Pause and then key 0 hold the position at the start, so only the sync offset decides
        // which cue shows.
        press(a, KeyEvent.KEYCODE_MEDIA_PAUSE);
        press(a, KeyEvent.KEYCODE_0);
        press(a, KeyEvent.KEYCODE_MENU);
        pick("timing / sync");
        // The subtitle view stays hidden at position 0 because the first cue starts at 1.0 s.
        assertFalse(shown(a, R.id.tv_custom_subtitle));
        // Two +1000 steps make an offset of 2000 ms; position 0 plus 2000 falls inside the 1.0 s
        // to 3.5 s cue, so its text becomes visible.
        click(R.id.btn_sync_plus_1000);
        click(R.id.btn_sync_plus_1000);
        assertEquals("Nog één keer, en dan stoppen we.", sub.getText().toString());
        assertTrue(shown(a, R.id.tv_custom_subtitle));
        // Resetting the offset takes the shifted time back to 0, before the cue, so the view hides
        // again.
        click(R.id.btn_sync_reset);
        assertTrue(waitFor(() -> sub.getVisibility() != View.VISIBLE, WAIT));

        // A title's own first word stays in the search
        PlayerActivity dune = start(movie(1001).putExtra("movie_title", "Dune: Part Two"));
        press(dune, KeyEvent.KEYCODE_MENU);
        pick("OpenSubtitles");
        assertTrue(waitFor(() -> dialogText().contains("Zoeken voor: Dune: Part Two"), WAIT));
    }

    @Test
    public void resumeNextEpisodeTraktTimeshiftAndCatchUp() {
        // Scrobbling is switched on through preferences, written with commit() before the player
        // is created.
        prefs().edit().putBoolean("trakt_enabled", true).putString("trakt_access_token", "token").commit();
        PlayerActivity first = start(movie(1001));
        assertTrue(waitFor(() -> state(first) == Player.STATE_READY && player(first).getDuration() > 0, WAIT));
        assertTrue(waitFor(() -> services.scrobbles().stream().anyMatch(s -> s.startsWith("start ") && s.contains("De Laatste Overval")), WAIT));
        // Half way through (key 5), the viewer leaves with Back
        press(first, KeyEvent.KEYCODE_5);
        long left = player(first).getCurrentPosition();
        assertTrue(left > 10_000);
        // Up to three Back presses, stopping as soon as the activity is finishing; earlier presses
        // may only close overlays.
        for (int i = 0; i < 3 && !first.isFinishing(); i++) press(first, KeyEvent.KEYCODE_BACK);
        assertTrue(waitFor(() -> services.scrobbles().stream().anyMatch(s -> s.matches("stop .*\"progress\":5\\d\\..*")), WAIT));

        PlayerActivity again = start(movie(1001));
        assertTrue(waitFor(() -> dialogText().contains("Hervatten?"), WAIT));
        click(R.id.btn_confirm_positive);
        long at = player(again).getCurrentPosition();
        // Confirming resume must land at or just after the position left, within 5 seconds.
        assertTrue(at >= left && at < left + 5000);

        // The next episode, from the button under the time line
        PlayerActivity ep = start(episode());
        assertTrue(requested("/series/demo/demo123/50011.mp4"));
        ep.findViewById(R.id.btn_vod_next_episode).performClick();
        assertTrue(requested("/series/demo/demo123/50012.mp4"));
        assertTrue(text(ep, R.id.tv_vod_subtitle).startsWith("S01E02"));

        // Rewinding live beyond the player's buffer goes to the archive; the guide's catch-up intent plays a past programme
        PlayerActivity live = start(live(101));
        assertTrue(waitFor(() -> state(live) == Player.STATE_READY, WAIT));
        // Rewinding is expected to request a timeshift URL with 60 in the duration segment for
        // stream 101.
        press(live, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertTrue(waitFor(() -> provider.requests().stream().anyMatch(r -> r.matches("GET /timeshift/demo/demo123/60/.*/101\\.ts")), WAIT));
        live.findViewById(R.id.btn_player_live).performClick();
        assertTrue(playing(live).endsWith("/live/demo/demo123/101.ts"));
        long now = System.currentTimeMillis();
        // A guide slot that started between three hours and one hour ago, so it is in the past.
        EpgSlot past = db.getEpgSlots(101, now - 3 * 3600_000L, now - 3600_000L).get(0);
        // catchup() turns the slot length into minutes for the timeshift URL; a 30-minute slot
        // gives 1,800,000 / 60,000 = 30.
        PlayerActivity catchup = start(catchup(101, past));
        assertTrue(waitFor(() -> provider.requests().stream().anyMatch(r -> r.matches("GET /timeshift/demo/demo123/\\d+/.*/101\\.ts")), WAIT));
        assertEquals(past.getTitle(), text(catchup, R.id.osd_program_title));
    }

    @Test
    public void favouritesCustomGroupsAndTheParentalLock() {
        // The browse screen the player is opened from
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("mode", "live")).setup().pause().stop();
        PlayerActivity a = start(live(101));
        assertTrue(waitFor(() -> text(a, R.id.tv_drawer_channel_count).endsWith("/ 3"), WAIT));
        a.findViewById(R.id.btn_player_fav).performClick();
        assertTrue(db.isFavorite(101));

        press(a, KeyEvent.KEYCODE_MENU);
        pick(app().getString(R.string.action_add_to_custom_group));
        assertTrue(waitFor(() -> dialogText().contains("Nieuwe aangepaste groep"), WAIT));
        pick("Nieuwe aangepaste groep");
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.et_dialog_input)).setText("Avond");
        click(R.id.btn_input_confirm);
        assertTrue(waitFor(() -> db.getCustomGroups().size() == 1 && db.getGroupIdsForChannel(101).size() == 1, WAIT));

        // A locked channel asks for the PIN before it plays
        db.setChannelLocked(102, true);
        // Idling lets the lock change take effect before the zap that would otherwise play 102
        // directly.
        idle(500);
        press(a, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_num_1) != null, WAIT));
        idle(1000);
        // After a further second with the PIN pad up, channel 102 must still not have been
        // requested.
        assertEquals(0, count("/live/demo/demo123/102.ts"));
        // The digits 1, 2, 3 and 4 are entered on the PIN pad; the test then expects channel 102
        // to be requested.
        for (int id : new int[] {R.id.btn_num_1, R.id.btn_num_2, R.id.btn_num_3, R.id.btn_num_4}) click(id);
        idle(200);
        assertTrue(requested("/live/demo/demo123/102.ts"));

        // Back on the browse screen, the new group is listed
        open.add(main.restart().resume());
        androidx.recyclerview.widget.RecyclerView cats = main.get().findViewById(R.id.col_categories);
        assertTrue(waitFor(() -> AppTestSupport.texts(cats, R.id.tv_category_name).contains("Avond"), WAIT));
    }

    @Test
    public void recordsTheLiveChannelToAFileListedUnderRecordings() throws Exception {
        PlayerActivity a = start(live(101));
        assertTrue(waitFor(() -> state(a) == Player.STATE_READY, WAIT));
        a.findViewById(R.id.btn_player_record).performClick();
        // The record button only starts the service; Robolectric records the intent without
        // running it, so the test builds the service from that intent and delivers the start
        // command itself.
        Intent service = shadowOf((android.app.Application) app()).getNextStartedService();
        assertEquals(RecordingService.ACTION_START_RECORDING, service.getAction());
        Robolectric.buildService(RecordingService.class, service).create().startCommand(0, 1);
        assertTrue(waitFor(() -> !db.getRecordings().isEmpty() && db.getRecordings().get(0).isCompleted(), WAIT));
        Recording r = db.getRecordings().get(0);
        // The stored size must equal the file's length on disk.
        assertEquals(new File(r.getFilePath()).length(), r.getFileSize());
        // The recorded bytes must match a direct fetch of the same stream from the provider
        // server.
        assertArrayEquals(readUrl(base + "/live/demo/demo123/101.ts"), Files.readAllBytes(new File(r.getFilePath()).toPath()));

        press(a, KeyEvent.KEYCODE_MENU);
        pick("Mijn Opnames");
        assertTrue(waitFor(() -> dialogText().contains("Kanaal Een HD"), WAIT));
        pick("Kanaal Een HD");
        // Played from the list, the file itself goes through the player
        pick("Afspelen in DorvaTo");
        // Playing from the recordings list must hand the file path itself to the same player.
        assertTrue(playing(a).endsWith(new File(r.getFilePath()).getName()));
        assertTrue(waitFor(() -> state(a) == Player.STATE_READY && player(a).getPlayerError() == null, WAIT));
    }

    @Test
    public void multiViewExternalPlayerAndMiniPlayer() {
        PlayerActivity a = start(live(101));
        assertTrue(waitFor(() -> state(a) == Player.STATE_READY, WAIT));
        press(a, KeyEvent.KEYCODE_MENU);
        pick("Multi-view");
        // The multi-view intent is only recorded, so the test launches MultiViewActivity from it
        // and registers it for teardown.
        Intent multi = shadowOf(a).getNextStartedActivity();
        ActivityController<MultiViewActivity> mc = Robolectric.buildActivity(MultiViewActivity.class, multi).setup();
        open.add(mc);
        MultiViewActivity m = mc.get();
        // The tiles start at the channel that was playing and take the next ones of its category
        assertTrue(requested("/live/demo/demo123/102.ts"));
        assertTrue(waitFor(() -> tile(m, R.id.player_view_0).endsWith("/101.ts") && tile(m, R.id.player_view_1).endsWith("/102.ts"), WAIT));
        assertTrue(waitFor(() -> ((PlayerView) m.findViewById(R.id.player_view_1)).getPlayer().getPlaybackState() == Player.STATE_READY, WAIT));
        // Two-tile mode hides the third tile and leaves its PlayerView without a player.
        m.findViewById(R.id.btn_mode_2).performClick();
        assertEquals(View.GONE, m.findViewById(R.id.tile_container_2).getVisibility());
        assertNull(((PlayerView) m.findViewById(R.id.player_view_2)).getPlayer());

        // Installing an enabled package under this name gives the external-player option an app to
        // target.
        PackageInfo vlc = new PackageInfo();
        vlc.packageName = "org.videolan.vlc";
        vlc.applicationInfo = new android.content.pm.ApplicationInfo();
        vlc.applicationInfo.packageName = vlc.packageName;
        vlc.applicationInfo.enabled = true;
        shadowOf(app().getPackageManager()).installPackage(vlc);
        PlayerActivity b = start(live(103));
        press(b, KeyEvent.KEYCODE_MENU);
        pick(app().getString(R.string.open_external_player));
        Intent view = shadowOf(b).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("org.videolan.vlc", view.getPackage());
        assertTrue(view.getDataString().endsWith("/live/demo/demo123/103.ts"));

        // Without system picture-in-picture the channel goes on in the main screen's mini player
        press(b, KeyEvent.KEYCODE_MENU);
        pick("Picture-in-Picture");
        // These preferences tell the main screen to continue channel 103 in its mini player; the
        // player then starts MainActivity and finishes.
        assertTrue(prefs().getBoolean("in_app_mini_player", false));
        assertEquals(103, prefs().getInt("last_active_channel_id", 0));
        assertEquals(eu.dorvato.app.ui.main.MainActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        assertTrue(b.isFinishing());
    }

    // ===== Intents as the app's screens build them =====

    /** MainActivity.playerIntent for a channel in its own category. */
    private Intent live(int id) {
        Channel ch = db.getChannelById(id);
        Intent i = new Intent(app(), PlayerActivity.class);
        i.putExtra("stream_url", ch.getStreamUrl());
        i.putExtra("channel_name", ch.getName());
        i.putExtra("channel_num", ch.getNumber());
        i.putExtra("stream_id", ch.getId());
        i.putExtra("category_id", ch.getCategoryId());
        // The unlocked flag comes from the static session set, so a category unlocked earlier in
        // the session plays without a PIN.
        i.putExtra("is_category_unlocked", PlayerActivity.sessionUnlockedCategories.contains(ch.getCategoryId()));
        return i;
    }

    /** MainActivity.playMovie. */
    private Intent movie(int id) {
        Movie m = db.getMovie(id);
        Intent i = new Intent(app(), PlayerActivity.class);
        i.putExtra("stream_url", m.getStreamUrl());
        i.putExtra("channel_name", m.getName());
        i.putExtra("stream_id", m.getId());
        i.putExtra("category_id", "VOD");
        i.putExtra("is_vod", true);
        i.putExtra("movie_title", m.getName());
        i.putExtra("movie_year", m.getYear());
        // An empty IMDb id leaves the subtitle search to go by title.
        i.putExtra("imdb_id", "");
        return i;
    }

    /** MainActivity.playEpisode for the first episode of "De Kustlijn", with the second as the next one. */
    private Intent episode() {
        Intent i = new Intent(app(), PlayerActivity.class);
        // Episode URLs are built from base directly, with episode 50012 as the next one for the
        // next-episode button.
        i.putExtra("stream_url", base + "/series/demo/demo123/50011.mp4");
        i.putExtra("channel_name", "De Kustlijn - Aangespoeld");
        i.putExtra("stream_id", 50011);
        i.putExtra("category_id", "SERIES");
        i.putExtra("is_vod", true);
        i.putExtra("series_id", 5001);
        i.putExtra("series_name", "De Kustlijn");
        i.putExtra("season_name", "Seizoen 1");
        i.putExtra("episode_title", "Aangespoeld");
        i.putExtra("episode_num", 1);
        i.putExtra("has_next_episode", true);
        i.putExtra("next_stream_url", base + "/series/demo/demo123/50012.mp4");
        i.putExtra("next_episode_title", "De Storm");
        i.putExtra("next_episode_num", 2);
        i.putExtra("next_stream_id", 50012);
        return i;
    }

    /** EpgGuideActivity.launchCatchupInternal. */
    private Intent catchup(int id, EpgSlot slot) {
        Channel ch = db.getChannelById(id);
        Intent i = new Intent(app(), PlayerActivity.class);
        i.putExtra("stream_url", XtreamClient.buildTimeshiftUrl(ch.getStreamUrl(), id, slot.getStartMs(),
                (int) ((slot.getEndMs() - slot.getStartMs()) / 60000L)));
        i.putExtra("channel_name", ch.getName());
        i.putExtra("channel_num", ch.getNumber());
        i.putExtra("stream_id", id);
        // Catch-up uses category "ALL", and the programme title and start and end times travel
        // with the timeshift URL.
        i.putExtra("category_id", "ALL");
        i.putExtra("is_catchup", true);
        i.putExtra("program_title", slot.getTitle());
        i.putExtra("catchup_start_ms", slot.getStartMs());
        i.putExtra("catchup_end_ms", slot.getEndMs());
        return i;
    }

    // ===== Plumbing =====

    /** Leaves the player that is open (as Back would) and starts a new one. */
    private PlayerActivity start(Intent intent) {
        // Destroying the previous player first mirrors leaving it with Back and keeps a single
        // player at a time.
        for (ActivityController<? extends Activity> c : open) c.pause().stop().destroy();
        open.clear();
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        open.add(c);
        // idle(0) runs the tasks posted during setup so the caller sees the started activity.
        idle(0);
        return c.get();
    }

    private static Player player(PlayerActivity a) {
        // Returns null until the activity has attached a player to its view.
        return ((PlayerView) a.findViewById(R.id.player_view)).getPlayer();
    }

    private static int state(PlayerActivity a) {
        Player p = player(a);
        // A missing player counts as idle so waitFor can poll from the start without a
        // NullPointerException.
        return p == null ? Player.STATE_IDLE : p.getPlaybackState();
    }

    private static String playing(PlayerActivity a) {
        // Unlike tile(), this throws if nothing is loaded; callers use it only after playback has
        // begun.
        return player(a).getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private static String tile(MultiViewActivity m, int playerViewId) {
        Player p = ((PlayerView) m.findViewById(playerViewId)).getPlayer();
        // Returns an empty string when the tile has no player or no item, so waitFor just keeps
        // polling.
        return p == null || p.getCurrentMediaItem() == null ? "" : p.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private boolean requested(String path) {
        // Polls until the provider has logged at least one GET for the exact path.
        return waitFor(() -> count(path) > 0, WAIT);
    }

    private int count(String path) {
        // Counts only exact "GET " plus path matches, so zero proves a stream was never requested.
        return (int) provider.requests().stream().filter(r -> r.equals("GET " + path)).count();
    }

    /** Sends a key press to the player and lets the debounced actions run. */
    private static void press(Activity a, int keyCode) {
        // 400 ms before lets earlier debounced work settle; 1600 ms after lets this key's delayed
        // actions, such as number-entry zaps, fire.
        idle(400);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(1600);
    }

    private static void idle(long ms) {
        // Advances the main looper's virtual clock, running every task due within that span.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        // Exact 1920 by 1080 specs give the views real sizes so lists can lay out rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1920, 1080);
        idle(0);
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static SharedPreferences prefs() {
        // Mode 0 is the private mode; this is the file the player reads and writes its settings
        // in.
        return app().getSharedPreferences("dorvato_prefs", 0);
    }

    /** All text of the dialog on top, or "" when none is showing. */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog is showing, so contains() checks simply fail
        // until one appears.
        if (d == null || !d.isShowing()) return "";
        StringBuilder b = new StringBuilder();
        // collect() gathers visible text but skips ListView children; the list's rows are added
        // from its adapter through label(), which also covers rows not yet laid out.
        collect(d.getWindow().getDecorView(), b);
        ListView lv = list();
        if (lv != null) for (int i = 0; i < lv.getAdapter().getCount(); i++) b.append(label(lv.getAdapter().getItem(i))).append('\n');
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup && !(v instanceof ListView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
        }
    }

    private static ListView list() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a visible ListView counts, so a hidden list left in the dialog layout is ignored.
        return d == null ? null : findView(d.getWindow().getDecorView(), v -> v instanceof ListView && v.getVisibility() == View.VISIBLE);
    }

    private static int listSize() {
        ListView lv = list();
        return lv == null || lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
    }

    private static String label(Object item) {
        // Card rows are matched by title and subtitle results by release name; anything else by
        // its string form.
        if (item instanceof DialogHelper.CardListItem) return ((DialogHelper.CardListItem) item).title;
        if (item instanceof OpenSubtitlesClient.SubtitleItem) return ((OpenSubtitlesClient.SubtitleItem) item).release;
        return String.valueOf(item);
    }

    /** Clicks the first row of the dialog's list whose label contains the text. */
    private static void pick(String part) {
        idle(0);
        ListView lv = list();
        assertNotNull("no list for " + part, lv);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (label(lv.getAdapter().getItem(i)).contains(part)) {
                // A fresh row view is passed because rows may not be laid out; 400 ms of idling
                // then lets the choice be handled.
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                idle(400);
                return;
            }
        }
        // Fails with the dialog's full text so a missing option shows what was offered.
        fail(part + " not in " + dialogText());
    }

    private static void click(int id) {
        // Looks only in the latest dialog, so the dialog holding the button must be the one on
        // top.
        View v = ShadowDialog.getLatestDialog().findViewById(id);
        assertNotNull(v);
        v.performClick();
        idle(200);
    }

    private static void closeDialog() {
        ShadowDialog.getLatestDialog().dismiss();
        idle(400);
    }
}
