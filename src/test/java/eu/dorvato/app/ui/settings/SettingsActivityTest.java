/*
 * Drives SettingsActivity through its rows and dialogs against a ProviderStub, then checks the
 * effect where other parts of the app read it: the database, shared preferences, WorkManager,
 * MainActivity and PlayerActivity. setUp resets the app's singletons, starts the server and routes
 * the country-guide host to it, so EPG downloads appear among its requests. The helpers add
 * playlists through the add dialog and wait for the toast that ends a sync. Several helpers act on
 * ShadowDialog's latest dialog, so each test only clicks in the dialog that opened most recently.
 */
package eu.dorvato.app.ui.settings;

import static eu.dorvato.app.AppTestSupport.app;
import static eu.dorvato.app.AppTestSupport.channel;
import static eu.dorvato.app.AppTestSupport.chooseItem;
import static eu.dorvato.app.AppTestSupport.click;
import static eu.dorvato.app.AppTestSupport.findText;
import static eu.dorvato.app.AppTestSupport.items;
import static eu.dorvato.app.AppTestSupport.pin;
import static eu.dorvato.app.AppTestSupport.pointHost;
import static eu.dorvato.app.AppTestSupport.row;
import static eu.dorvato.app.AppTestSupport.rowStarting;
import static eu.dorvato.app.AppTestSupport.rows;
import static eu.dorvato.app.AppTestSupport.settle;
import static eu.dorvato.app.AppTestSupport.tab;
import static eu.dorvato.app.AppTestSupport.texts;
import static eu.dorvato.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import eu.dorvato.app.AppTestSupport;
import eu.dorvato.app.DorvaToApp;
import eu.dorvato.app.data.BackupManager;
import eu.dorvato.app.R;
import eu.dorvato.app.data.api.PlayerDataSourceHelper;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.epg.IptvEpgCountry;
import eu.dorvato.app.data.epg.IptvEpgManager;
import eu.dorvato.app.data.model.PortalConfig;
import eu.dorvato.app.ui.main.MainActivity;
import eu.dorvato.app.ui.player.PlayerActivity;
import eu.dorvato.app.ui.util.DialogHelper;
import eu.dorvato.stubs.ProviderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** The settings drawer driven as a user does, against the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h1400dp")
public class SettingsActivityTest {

    private ProviderStub stub;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        stub = ProviderStub.start(0);
        pointHost("iptv-epg.org", stub.baseUrl());
        // Mode 0 is Context.MODE_PRIVATE; the tests read and clear the same preferences file that
        // the settings write to.
        prefs = app().getSharedPreferences("dorvato_prefs", 0);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void openPlaylistsShowsStoredPlaylistsAndAddingM3uFillsTheDatabase() {
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        // Two stored playlists: an xtream one with server and credentials, and an m3u one with
        // only a link.
        db.savePlaylist(new PortalConfig("p1", "Woonkamer", "xtream", stub.baseUrl(), "demo", "demo123", "", true, 1000));
        db.savePlaylist(new PortalConfig("p2", "Zolder", "m3u", "", "", "", stub.baseUrl() + "/m3u/demo.m3u", false, 2000));
        SettingsActivity s = open(true);
        assertNotNull(row(s, "Woonkamer"));
        assertNotNull(row(s, "Zolder"));
        // With open_playlists set, the playlists section opens and its first stored row takes
        // focus.
        assertTrue(row(s, "Woonkamer").hasFocus());

        addM3u(s, "Demo", stub.baseUrl() + "/m3u/demo.m3u");
        // The channels count given by rows must be above zero once the sync has finished.
        assertTrue(rows("channels") > 0);
        PortalConfig active = db.getActivePlaylist();
        // A newly added playlist becomes the active one, with its link stored as m3uUrl.
        assertEquals("Demo", active.name);
        assertEquals(stub.baseUrl() + "/m3u/demo.m3u", active.m3uUrl);
        assertNotNull(row(s, "Demo"));
    }

    @Test
    public void addedJellyfinAndStalkerSourcesAreBrowsedAndPlayed() {
        SettingsActivity s = open(false);
        // The media server source needs a user and password but no MAC.
        addSource(s, R.id.btn_playlist_type_jellyfin, "Mediaserver", stub.baseUrl(), "kijker", "kijk789", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("mode", "vod")).setup().get();
        RecyclerView cats = main.findViewById(R.id.col_categories);
        RecyclerView content = main.findViewById(R.id.rv_content);
        click(cats, R.id.tv_category_name, "Actiefilms");
        click(content, R.id.tv_poster_title, "De Laatste Overval");
        // The detail dialog fills in after a load, so the test waits up to 5 s for its play
        // button.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_detail_play) != null, 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_detail_play).performClick();
        // Starts the player from the intent MainActivity sent when play was clicked.
        Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Waits up to 20 s for a stream request that carries static=true and an api_key, which
        // shows that the player fetched the film from the server.
        assertTrue(waitFor(() -> stub.requests().stream().anyMatch(r -> r.matches("GET /Videos/0+3e9/stream\\?static=true&api_key=.+")), 20000));

        // The Stalker portal's channels join those of the Jellyfin server on the open browse screen
        addSource(s, R.id.btn_playlist_type_stalker, "Portaal", stub.baseUrl() + "/c/", null, null, "00:1A:79:12:34:56");
        main.findViewById(R.id.nav_live).performClick();
        click(cats, R.id.tv_category_name, "Jellyfin Live TV");
        assertTrue(waitFor(() -> texts(content, R.id.tv_channel_name).contains("Kanaal Een HD"), 5000));
        click(cats, R.id.tv_category_name, "Nederland");
        // The portal's "All" genre and its series categories got no items of their own, so they are not listed
        assertFalse(texts(cats, R.id.tv_category_name).contains("All"));
        // Each series category that is kept has at least one item, so empty ones are left out.
        assertTrue(DatabaseHelper.getInstance(app()).getCategories("series", null).stream().allMatch(c -> c.getChannelCount() > 0));
        // The portal's films get their link as VOD, so none keeps its raw command
        try (Cursor c = DatabaseHelper.getInstance(app()).getReadableDatabase()
                .rawQuery("SELECT url FROM movies WHERE url LIKE '%/vod/%' OR url LIKE '%/play/movie.php?%'", null)) {
            assertTrue(c.moveToFirst());
            // Every movie URL in the /vod/ or movie.php form must begin with the server's
            // play/movie.php link; moveToFirst above makes sure there is at least one.
            do assertTrue(c.getString(0).startsWith(stub.baseUrl() + "/play/movie.php?")); while (c.moveToNext());
        }
        click(content, R.id.tv_channel_name, "Kanaal Twee");
        // A live channel from the portal is handed to the player as a play/live.php link in the
        // stream_url extra.
        assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("stream_url").startsWith(stub.baseUrl() + "/play/live.php?"));
    }

    @Test
    public void hiddenCategoryLeavesMainActivityList() {
        SettingsActivity s = open(false);
        addM3u(s, "Demo", stub.baseUrl() + "/m3u/demo.m3u");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("mode", "live")).setup().get();
        assertTrue(waitFor(() -> categoryRow(main, "Nieuws") != null, 5000));

        visibilityRow(s, "Nieuws").performClick();
        // One click toggles the category, and its status text becomes "Verborgen".
        assertEquals("Verborgen", ((TextView) visibilityRow(s, "Nieuws").findViewById(R.id.tv_vis_cat_status)).getText().toString());
        // The open list reloads on the settings broadcast, a new one starts without the category.
        assertTrue(waitFor(() -> categoryRow(main, "Nieuws") == null && categoryRow(main, "Sport") != null, 5000));
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("mode", "live")).setup().get();
        assertTrue(waitFor(() -> categoryRow(fresh, "Sport") != null, 5000));
        assertNull(categoryRow(fresh, "Nieuws"));
    }

    @Test
    public void chosenEpgCountryIsSavedAndSynced() throws Exception {
        SettingsActivity s = open(false);
        // The same demo list as in the other tests, this time with a type=m3u query on the link.
        addM3u(s, "Demo", stub.baseUrl() + "/m3u/demo.m3u?type=m3u");
        IptvEpgManager mgr = IptvEpgManager.getInstance(app());
        // The start-up sync of the default country runs first; a choice made during it would wait.
        assertTrue(waitFor(() -> mgr.getLastSyncMs() > 0, 20000));
        long before = mgr.getLastSyncMs();
        // The app start scheduled the 12-hour sync; saving schedules it again
        WorkManager wm = WorkManager.getInstance(app());
        // The start-up periodic work is cancelled, and the test waits for that, so a live work
        // item later can only come from saving the choice.
        wm.cancelUniqueWork("iptv_epg_periodic_sync").getResult().get();

        tab(s, "EPG");
        row(s, "EPG per land").performClick();
        List<DialogHelper.CardListItem> items = items();
        // Item 0 is not a country and is skipped. Each country whose selection differs from being
        // "be" is toggled; for example, a selected "nl" gets deselected and an unselected "be"
        // gets selected, which leaves only "be".
        for (int i = 1; i < items.size(); i++) {
            String code = ((IptvEpgCountry) items.get(i).tag).getCode();
            if (items.get(i).isSelected != code.equals("be")) chooseItem(i);
        }
        // Choosing item 0 after the toggles saves the selection.
        chooseItem(0);
        assertEquals(Collections.singleton("be"), mgr.getSelectedCountryCodes());
        assertTrue(waitFor(() -> mgr.getLastSyncMs() > before, 20000));
        assertTrue(stub.requests().contains("GET /epg/be.xml.gz"));
        // The first work info for the unique name is not finished, so saving scheduled the
        // periodic sync again.
        assertFalse(wm.getWorkInfosForUniqueWork("iptv_epg_periodic_sync").get().get(0).getState().isFinished());
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        long now = System.currentTimeMillis();
        // A slot from now to now asks for a programme airing at this moment on Nieuws 24.
        assertFalse(db.getEpgSlots(channel(db, "Nieuws 24").getId(), now, now).isEmpty());
        assertNotNull(findText(row(s, "EPG per land"), "België"));
    }

    @Test
    public void restoredBackupBringsBackPlaylistsAndFavourites() throws Exception {
        SettingsActivity s = open(false);
        addM3u(s, "Demo", stub.baseUrl() + "/m3u/demo.m3u");
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        int fav = channel(db, "Kanaal Een").getId();
        db.toggleFavorite(fav);
        db.savePlaylist(new PortalConfig("playlist_thuis", "Thuis", "xtream", stub.baseUrl(), "demo", "geheim42", "", false, 1L));
        tab(s, "Back-up");
        row(s, "Back-up maken").performClick();
        // Backup runs in the background; the test waits for the "Back-up gemaakt" dialog before
        // finishing the activity.
        assertTrue(waitFor(() -> dialogText(R.id.tv_confirm_title).equals("Back-up gemaakt"), 5000));
        s.finish();
        // The copy in Downloads, which other apps can read, holds no password as it is
        File[] shared = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertTrue(shared.length > 0);
        // No file in Downloads holds the password text as written.
        for (File f : shared) assertFalse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("geheim42"));

        // An empty app, as after a reinstall: no database, no settings, only the copy in Downloads.
        for (File f : BackupManager.getBackupDirectory(app()).listFiles()) f.delete();
        // The helper is closed before its database file is deleted, and the preferences are
        // cleared with commit so they are gone at once.
        db.close();
        app().deleteDatabase(db.getDatabaseName());
        prefs.edit().clear().commit();
        // Resetting the singletons makes getInstance build a new helper over the empty database.
        AppTestSupport.resetSingletons();
        db = DatabaseHelper.getInstance(app());
        assertTrue(db.getPlaylists().isEmpty());

        SettingsActivity r = open(false);
        tab(r, "Back-up");
        row(r, "Back-up herstellen of delen").performClick();
        // Picks the first listed backup, then "Herstellen", then confirms.
        chooseItem(0);
        chooseItem("Herstellen");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_positive).performClick();
        assertTrue(waitFor(() -> dialogText(R.id.tv_confirm_title).equals("Back-up hersteld"), 5000));
        assertEquals("Demo", db.getActivePlaylist().name);
        // The Thuis password is back after the restore even though the shared file's text never
        // held it.
        assertEquals("geheim42", db.getPlaylists().stream().filter(p -> p.name.equals("Thuis")).findFirst().get().password);

        // The restored playlist syncs again and its favourite is back.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_positive).performClick();
        tab(r, "Afspeellijsten");
        row(r, "Demo").performClick();
        // Resets the toasts so the wait below sees the resync's toast and not an earlier one.
        ShadowToast.reset();
        chooseItem("Opnieuw synchroniseren");
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("items geladen"), 20000));
        // After the resync the favourite keeps its id and is still the only one.
        assertEquals(Collections.singleton(fav), db.getFavoriteIds());
    }

    @Test
    public void newPinReplacesTheOldOneForLockedCategories() {
        SettingsActivity s = open(false);
        addM3u(s, "Demo", stub.baseUrl() + "/m3u/demo.m3u");
        // A long click on the category row opens its menu, where it gets locked.
        visibilityRow(s, "Nieuws").performLongClick();
        chooseItem("Vergrendelen met PIN");
        // Closes the dialog on top, so later settings rows can be clicked.
        ShadowDialog.getLatestDialog().dismiss();

        tab(s, "Ouderlijk toezicht");
        row(s, "PIN wijzigen").performClick();
        // Changing the PIN first asks for the current one, then for the new one.
        pin("1234"); // the default PIN
        pin("4321");
        assertEquals("4321", prefs.getString(DorvaToApp.KEY_PIN_CODE, null));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("mode", "live")).setup().get();
        assertTrue(waitFor(() -> categoryRow(main, "Nieuws") != null, 5000));
        TextView title = main.findViewById(R.id.tv_content_title);
        categoryRow(main, "Nieuws").performClick();
        // The old PIN now fails: the keypad stays open with its error shown and the content title
        // unchanged.
        pin("1234");
        Dialog keypad = ShadowDialog.getLatestDialog();
        assertTrue(keypad.isShowing());
        assertEquals(View.VISIBLE, keypad.findViewById(R.id.tv_pin_error).getVisibility());
        assertFalse(title.getText().toString().startsWith("Nieuws"));
        pin("4321");
        assertFalse(keypad.isShowing());
        // The new PIN closes the keypad and opens the locked category.
        assertTrue(title.getText().toString().startsWith("Nieuws"));
    }

    @Test
    public void changedSettingsReachTheirReaders() {
        SettingsActivity s = open(false);
        tab(s, "Speler");
        row(s, "Buffergrootte").performClick();
        chooseItem("Groot (8-20 s)");
        // "Groot (8-20 s)" is stored as 1 under buffer_mode.
        assertEquals(1, prefs.getInt("buffer_mode", 0)); // PlayerActivity's buffer choice
        assertNotNull(findText(row(s, "Buffergrootte"), "Groot (8-20 s)"));

        tab(s, "Afstandsbediening");
        row(s, "Zaprichting omkeren").performClick();
        assertTrue(prefs.getBoolean("invert_zap_direction", false));
        // The row's own label shows "AAN" once the toggle is on.
        assertNotNull(findText(row(s, "Zaprichting omkeren"), "AAN"));

        tab(s, "EPG");
        row(s, "EPG tijdverschuiving (alle zenders)").performClick();
        chooseItem("+2 uur");
        // "+2 uur" is stored as 2 hours.
        assertEquals(2, prefs.getInt("epg_time_shift_hours", 0));

        tab(s, "Systeem");
        row(s, "User-Agent voor streams").performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_dialog_input)).setText("Kijker/2.0");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_input_confirm).performClick();
        // The text typed into the input dialog becomes the User-Agent for streams.
        assertEquals("Kijker/2.0", PlayerDataSourceHelper.getUserAgent(app()));
    }

    // ── helpers ──────────────────────────────────────────────────────────────────────────────

    private static SettingsActivity open(boolean playlists) {
        // The open_playlists extra decides whether the playlists section opens first.
        Intent i = new Intent(app(), SettingsActivity.class).putExtra("open_playlists", playlists);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
        settle(100);
        return s;
    }

    /** Adds a playlist through the add dialog as an M3U link and waits for its sync. */
    private static void addM3u(SettingsActivity s, String name, String url) {
        tab(s, "Afspeellijsten");
        row(s, "Afspeellijst toevoegen").performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The M3U type is picked before the fields are filled, and the link goes into the server
        // field.
        d.findViewById(R.id.btn_playlist_type_m3u).performClick();
        ((EditText) d.findViewById(R.id.et_playlist_name)).setText(name);
        ((EditText) d.findViewById(R.id.et_playlist_server)).setText(url);
        // Resets the toasts so the wait reacts only to the toast from this sync.
        ShadowToast.reset();
        d.findViewById(R.id.btn_playlist_save).performClick();
        // The sync may take up to 20 s; its toast contains "items geladen".
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("items geladen"), 20000));
        settle(100);
    }

    /** Adds a Jellyfin or Stalker source through the add dialog and waits until it is added. */
    private static void addSource(SettingsActivity s, int type, String name, String server, String user, String pass, String mac) {
        tab(s, "Afspeellijsten");
        row(s, "Afspeellijst toevoegen").performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(type).performClick();
        ((EditText) d.findViewById(R.id.et_playlist_name)).setText(name);
        ((EditText) d.findViewById(R.id.et_playlist_server)).setText(server);
        ((EditText) d.findViewById(R.id.et_playlist_username)).setText(user);
        ((EditText) d.findViewById(R.id.et_playlist_password)).setText(pass);
        ((EditText) d.findViewById(R.id.et_playlist_mac)).setText(mac);
        d.findViewById(R.id.btn_playlist_save).performClick();
        // Waits up to 20 s for the exact "Bron toegevoegd: " toast with the source name.
        assertTrue(waitFor(() -> ("Bron toegevoegd: " + name).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 20000));
    }

    /** The category's row in the visibility dialog, opened from "Weergave" when not on screen. */
    private static View visibilityRow(SettingsActivity s, String name) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Reuses the visibility dialog if it is still showing; otherwise it opens it from the
        // Weergave section.
        if (d == null || !d.isShowing() || d.findViewById(R.id.rv_vis_categories) == null) {
            tab(s, "Weergave");
            row(s, "Categorieën beheren").performClick();
            settle(100);
            d = ShadowDialog.getLatestDialog();
        }
        RecyclerView rv = d.findViewById(R.id.rv_vis_categories);
        // Lets the list lay out its rows; only rows that are laid out are searched.
        settle(50);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View r = rv.getChildAt(i);
            if (((TextView) r.findViewById(R.id.tv_vis_cat_name)).getText().toString().equals(name)) return r;
        }
        // Fails the test when no laid-out row carries the name.
        throw new AssertionError("no category " + name);
    }

    private static View categoryRow(MainActivity main, String name) {
        // Matches the first row whose category name starts with the given text.
        return rowStarting(main.findViewById(R.id.col_categories), R.id.tv_category_name, name);
    }

    private static String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when there is no dialog or no such view, so waitFor can keep polling without
        // an exception.
        TextView t = d == null ? null : d.findViewById(id);
        return t == null ? "" : t.getText().toString();
    }
}
