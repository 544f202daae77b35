/*
 * Tests profile creation and switching in SettingsActivity while a MainActivity browse screen
 * stays open, checking kids mode, locked categories and per-profile favourites. setUp resets the
 * app's singletons, starts a ProviderStub and syncs the demo account against it, so every test
 * begins with the same catalogue. Each activity opened through open is recorded in controllers so
 * that tearDown can take it down before the server stops. The steps run in a fixed order: a
 * settings row is clicked, then the choices, name input and PIN entries follow on whichever dialog
 * opened last.
 */
package eu.dorvato.app.ui.settings;

import static eu.dorvato.app.AppTestSupport.app;
import static eu.dorvato.app.AppTestSupport.channel;
import static eu.dorvato.app.AppTestSupport.chooseItem;
import static eu.dorvato.app.AppTestSupport.findText;
import static eu.dorvato.app.AppTestSupport.pin;
import static eu.dorvato.app.AppTestSupport.row;
import static eu.dorvato.app.AppTestSupport.settle;
import static eu.dorvato.app.AppTestSupport.tab;
import static eu.dorvato.app.AppTestSupport.texts;
import static eu.dorvato.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;


import eu.dorvato.app.AppTestSupport;
import eu.dorvato.app.R;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.profile.ProfileManager;
import eu.dorvato.app.ui.main.MainActivity;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Profiles made and switched in the settings drawer, as the browse screen and the favourites see them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h1400dp")
public class ProfilesTest {

    private ProviderStub provider;
    /**
     * Controllers of the activities opened through open; tearDown pauses, stops and destroys each
     * of them in opening order.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetSingletons();
        provider = ProviderStub.start(0);
        // The sync must report exactly "6/3/1", or the test fails here before any profile is
        // touched.
        assertEquals("6/3/1", AppTestSupport.syncDemoAccount(provider.baseUrl()));
    }

    @After
    public void tearDown() {
        // Activities go down before the server stops, so none of them is still loading from it
        // when it disappears.
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
        provider.stop();
    }

    @Test
    public void kidsProfileWithPinHidesLockedContentAndHasItsOwnFavourites() {
        DatabaseHelper db = DatabaseHelper.getInstance(app());
        int fav = channel(db, "Kanaal Een").getId();
        db.toggleFavorite(fav); // in the default profile, as the player does
        // The catalogue has no adult category; kids mode drops locked categories and their channels alike.
        db.setCategoryLocked("3", "live", true);
        // The lock flag was written straight to the database, so the lock caches are cleared to
        // make the next read see category "3" as locked.
        DatabaseHelper.invalidateLockCaches();
        MainActivity main = open(MainActivity.class, new Intent().putExtra("mode", "live"));
        // Waits up to 5 s for Nieuws to appear, which shows the category is still listed in the
        // default profile before kids mode begins.
        assertTrue(waitFor(() -> categories(main).contains("Nieuws"), 5000));

        SettingsActivity s = open(SettingsActivity.class, new Intent());
        tab(s, "Profielen");
        // Creating a profile opens its dialogs in turn: the name input gets "Junior", then come
        // the kids choice, the PIN option and the new PIN.
        row(s, "Profiel toevoegen").performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_dialog_input)).setText("Junior");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_input_confirm).performClick();
        chooseItem("Kinderprofiel");
        chooseItem("Met PIN");
        // This PIN is Junior's own, and activating the profile below asks for it again.
        pin("2580");
        row(s, "Junior").performClick();
        chooseItem("Activeren");
        pin("2580");
        assertTrue(ProfileManager.isKidsMode(app()));
        // The Junior row must now carry the "ACTIEF" label.
        assertNotNull(findText(row(s, "Junior"), "ACTIEF"));

        // The open browse list reloads without the locked category, its channel is gone from all channels.
        assertTrue(waitFor(() -> !categories(main).contains("Nieuws") && categories(main).contains("Sport"), 5000));
        // Every channel in "ALL" is checked, so no channel from the locked Nieuws category remains
        // anywhere in kids mode.
        for (Channel c : db.getChannels("ALL")) assertFalse(c.getName().startsWith("Nieuws"));
        // Junior starts with no favourites, and the one toggled in the default profile is not
        // visible here.
        assertTrue(db.getFavoriteIds().isEmpty());

        // Back to the default profile (no PIN): the category and the favourite are back.
        row(s, "Standaard").performClick();
        chooseItem("Activeren");
        assertFalse(ProfileManager.isKidsMode(app()));
        // Exactly the one favourite toggled at the start comes back with the default profile.
        assertEquals(Collections.singleton(fav), db.getFavoriteIds());
        assertTrue(waitFor(() -> categories(main).contains("Nieuws"), 5000));

        // Junior again: the app's PIN (1234) does not open it, its own does.
        row(s, "Junior").performClick();
        chooseItem("Activeren");
        pin("1234");
        // After the wrong PIN the keypad stays open and kids mode stays off.
        Dialog keypad = ShadowDialog.getLatestDialog();
        assertTrue(keypad.isShowing());
        assertFalse(ProfileManager.isKidsMode(app()));
        pin("2580");
        assertTrue(ProfileManager.isKidsMode(app()));
    }

    @Test
    public void startupChoiceIsAskedOnceAndDeletedProfileIsGone() {
        SettingsActivity s = open(SettingsActivity.class, new Intent());
        tab(s, "Profielen");
        row(s, "Profielkeuze bij het opstarten").performClick();
        assertTrue(ProfileManager.isProfilePickerOnStartupEnabled(app()));

        MainActivity main = open(MainActivity.class, new Intent().putExtra("mode", "live"));
        assertTrue(waitFor(() -> categories(main).contains("Nieuws"), 5000));
        // With the startup choice on, opening the browse screen shows the picker titled "Wie kijkt
        // er?".
        assertEquals("Wie kijkt er?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_card_list_title)).getText().toString());
        chooseItem("Kinderen"); // the default kids profile, without a PIN
        assertTrue(ProfileManager.isKidsMode(app()));
        Dialog picker = ShadowDialog.getLatestDialog();
        open(MainActivity.class, new Intent().putExtra("mode", "live"));
        // The second MainActivity creates no new dialog, so the latest dialog is still the same
        // picker object.
        assertSame(picker, ShadowDialog.getLatestDialog()); // not asked again in this process

        tab(s, "Systeem");
        tab(s, "Profielen"); // rows built again, with Kinderen active
        row(s, "Standaard").performClick();
        chooseItem("Verwijderen");
        // Confirms the deletion in the confirm dialog that follows the "Verwijderen" choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_positive).performClick();
        // Gives the rebuilt rows time to settle before the Standaard row is looked up.
        settle(100);
        assertNull(row(s, "Standaard"));
        // Only Kinderen remains after Standaard is deleted.
        assertEquals(1, ProfileManager.getProfiles(app()).size());
    }

    // ── helpers ──────────────────────────────────────────────────────────────────────────────

    private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
        // setClass points the intent at the requested activity, and setup runs it through create,
        // start and resume.
        ActivityController<T> c = Robolectric.buildActivity(type, intent.setClass(app(), type)).setup();
        controllers.add(c);
        settle(100);
        return c.get();
    }

    /** Names in the browse screen's categories column, after a layout pass. */
    private static List<String> categories(MainActivity main) {
        // Reads the tv_category_name text of each row in col_categories.
        return texts(main.findViewById(R.id.col_categories), R.id.tv_category_name);
    }
}
