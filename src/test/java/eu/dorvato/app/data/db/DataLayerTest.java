package eu.dorvato.app.data.db;

import static eu.dorvato.app.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import eu.dorvato.app.AppTestSupport;
import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.Movie;
import eu.dorvato.app.data.model.PortalConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The local store: schema and upgrade, playlists, favourites, recent channels, smart search. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Every table the current schema must have; both schema tests compare with containsAll, so
     * extra tables do not fail them.
     */
    private static final List<String> TABLES = Arrays.asList("categories", "playlists", "channels", "epg_sources", "movies",
            "series", "series_episodes", "epg", "recent_channels", "epg_reminders", "profile_favorites", "recordings",
            "custom_groups", "custom_group_channels");

    private DatabaseHelper db;

    @Before
    public void setUp() {
        AppTestSupport.resetSingletons();
        db = DatabaseHelper.getInstance(app());
    }

    @Test
    public void newDatabaseHoldsEveryTable() {
        assertTrue(tables(db.getReadableDatabase()).containsAll(TABLES));
    }

    @Test
    public void upgradeFromVersion10KeepsUserRows() {
        // The schema as version 10 had it: no status columns on playlists, no playlist_id, no
        // recordings or groups.
        db.close();
        app().deleteDatabase("dorvato.db"); // the app's start-up already made a current one
        // The old file is built at the helper's own database path, so the next open through the
        // helper finds it and upgrades it.
        java.io.File file = app().getDatabasePath("dorvato.db");
        file.getParentFile().mkdirs();
        // Opened with plain SQLiteDatabase, outside DatabaseHelper, so no upgrade runs while the
        // old tables and rows are written.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE categories (id TEXT, name TEXT, type TEXT, count INTEGER, order_index INTEGER DEFAULT 0, is_hidden INTEGER DEFAULT 0, is_locked INTEGER DEFAULT 0, PRIMARY KEY(id, type))");
        old.execSQL("CREATE TABLE playlists (id TEXT PRIMARY KEY, name TEXT, type TEXT, host TEXT, username TEXT, password TEXT, m3u_url TEXT, is_active INTEGER DEFAULT 0, created_at INTEGER)");
        old.execSQL("CREATE TABLE channels (id INTEGER PRIMARY KEY, num INTEGER, name TEXT, logo TEXT, url TEXT, category_id TEXT, epg_id TEXT, is_favorite INTEGER, order_index INTEGER DEFAULT 0, is_hidden INTEGER DEFAULT 0, tv_archive INTEGER DEFAULT 0, tv_archive_duration INTEGER DEFAULT 0, epg_time_offset INTEGER DEFAULT 0, custom_epg_id TEXT DEFAULT '')");
        old.execSQL("CREATE TABLE movies (id INTEGER PRIMARY KEY, name TEXT, logo TEXT, url TEXT, category_id TEXT, extension TEXT, rating TEXT, year TEXT, order_index INTEGER DEFAULT 0, is_hidden INTEGER DEFAULT 0)");
        old.execSQL("CREATE TABLE series (id INTEGER PRIMARY KEY, name TEXT, logo TEXT, category_id TEXT, rating TEXT, plot TEXT, order_index INTEGER DEFAULT 0, is_hidden INTEGER DEFAULT 0)");
        old.execSQL("CREATE TABLE epg (id TEXT PRIMARY KEY, stream_id INTEGER, title TEXT, start_time TEXT, end_time TEXT, description TEXT, start_ms INTEGER DEFAULT 0, end_ms INTEGER DEFAULT 0, updated_at INTEGER DEFAULT 0)");
        old.execSQL("CREATE TABLE recent_channels (channel_id INTEGER PRIMARY KEY, watched_at INTEGER)");
        old.execSQL("CREATE TABLE epg_sources (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, url TEXT, is_active INTEGER DEFAULT 1, last_updated INTEGER DEFAULT 0)");
        // One row of each user-visible kind: a playlist with an unencrypted password, a category,
        // favourite channel 101, movie 5005 and a recent entry for 101; each is looked up again
        // after the upgrade.
        old.execSQL("INSERT INTO playlists VALUES ('playlist_1', 'Thuis', 'xtream', 'http://iptv.example', 'jan', 'geheim', '', 1, 1600000000000)");
        old.execSQL("INSERT INTO categories (id, name, type, count) VALUES ('1', 'Nederland', 'live', 1)");
        old.execSQL("INSERT INTO channels (id, num, name, url, category_id, epg_id, is_favorite) VALUES (101, 1, 'Kanaal Een HD', 'http://iptv.example/live/jan/geheim/101.ts', '1', 'kanaal1.nl', 1)");
        old.execSQL("INSERT INTO movies (id, name, url, category_id, extension, rating, year) VALUES (5005, 'Het Vergeten Bos', 'http://iptv.example/movie/jan/geheim/5005.mp4', '10', 'mp4', '8.1', '2018')");
        old.execSQL("INSERT INTO recent_channels VALUES (101, 1600000000000)");
        // Stamping version 10 is what makes the helper's open step upgrade this file instead of
        // creating a new one.
        old.setVersion(10);
        old.close();

        // The upgrade happens here, on the first open through the helper after it was closed and
        // the file replaced.
        SQLiteDatabase upgraded = db.getReadableDatabase();
        assertEquals(23, upgraded.getVersion());
        assertTrue(tables(upgraded).containsAll(TABLES));
        PortalConfig active = db.getActivePlaylist();
        assertEquals("playlist_1", active.id);
        assertEquals("geheim", active.password);
        // The version 10 playlists table had no status column, yet the upgraded row reads as
        // Active, and its unencrypted password still reads back as geheim.
        assertEquals("Active", active.status);
        assertEquals(new HashSet<>(Arrays.asList(101)), db.getFavoriteIds());
        assertEquals(101, db.getRecentChannels(10).get(0).getId());
        assertEquals("Het Vergeten Bos", db.getMovie(5005).getName());
        assertTrue(columns(upgraded, "channels").containsAll(Arrays.asList("is_locked", "playlist_id")));
        assertTrue(columns(upgraded, "movies").containsAll(Arrays.asList("plot", "cast", "director", "playlist_id")));
        assertTrue(columns(upgraded, "epg").contains("source"));
    }

    @Test
    public void savedPlaylistKeepsPasswordEncryptedAndBecomesActive() {
        db.insertChannelsBatch(Arrays.asList(channel(1005, "Sport Een")));
        db.savePlaylist(new PortalConfig("playlist_a", "Eerste", "xtream", "http://a.example", "jan", "wachtwoord1", "", true, 0));
        PortalConfig second = new PortalConfig("playlist_b", "Tweede", "xtream", "http://b.example", "piet", "wachtwoord2", "", true, 0);
        db.savePlaylist(second);
        // Both playlists are saved; activating the second must leave exactly one playlist active,
        // as counted below.
        db.setActivePlaylist(second.id);

        // Reads the raw column, skipping the helper's decryption: the stored value must start with
        // ENC: and must not contain the plain password.
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT password FROM playlists WHERE id = ?", new String[]{"playlist_b"})) {
            assertTrue(c.moveToFirst());
            assertTrue(c.getString(0).startsWith("ENC:"));
            assertFalse(c.getString(0).contains("wachtwoord2"));
        }
        PortalConfig active = db.getActivePlaylist();
        assertEquals("playlist_b", active.id);
        assertEquals("wachtwoord2", active.password);
        int activeCount = 0;
        for (PortalConfig p : db.getPlaylists()) if (p.isActive) activeCount++;
        assertEquals(1, activeCount);
        // A provider's channel whose id the old demo list used stays
        assertNotNull(db.getChannelById(1005));

        // One password in two playlists is stored twice differently, and one stored with the
        // former fixed IV still reads
        db.savePlaylist(new PortalConfig("playlist_c", "Derde", "xtream", "http://c.example", "jan", "wachtwoord1", "", false, 0));
        // playlist_a and playlist_c hold the same password yet their stored values differ, so the
        // stored form does not depend on the password alone.
        assertFalse(storedPassword("playlist_a").equals(storedPassword("playlist_c")));
        // Writes a fixed encrypted value straight into the column, skipping savePlaylist;
        // getPlaylists must still decrypt it to wachtwoord1.
        db.getWritableDatabase().execSQL("UPDATE playlists SET password = ? WHERE id = ?",
                new Object[] {"ENC:08920d267dd0ed44c8a294829d0ae007", "playlist_c"});
        assertEquals("wachtwoord1", db.getPlaylists().stream().filter(p -> p.id.equals("playlist_c")).findFirst().get().password);
    }

    /**
     * Raw stored password of one playlist, or null when no row has that id.
     */
    private String storedPassword(String playlistId) {
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT password FROM playlists WHERE id = ?", new String[]{playlistId})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void favouritesSurviveResyncAndRecentsKeepWatchOrder() throws InterruptedException {
        List<Channel> channels = Arrays.asList(channel(101, "Kanaal Een HD"), channel(102, "Kanaal Twee"), channel(103, "Familie TV"));
        db.insertChannelsBatch(channels);

        // toggleFavorite flips the flag: this call marks 102 and the one after the upsert clears
        // it again.
        db.toggleFavorite(102);
        db.insertChannelsBatch(channels); // a playlist re-sync upserts the same rows
        // Re-inserting identical rows must not reset the favourite flag, which is why it is
        // checked right after the upsert.
        assertTrue(db.isFavorite(102));
        // The test asks getChannels for category FAV to get the favourites list.
        assertEquals(Arrays.asList(102), ids(db.getChannels("FAV")));
        db.toggleFavorite(102);
        assertTrue(db.getChannels("FAV").isEmpty());

        db.addRecentChannel(101);
        // The sleeps give each addRecentChannel call a later time, so the order is decided by
        // watch time rather than by ties.
        Thread.sleep(5);
        db.addRecentChannel(103);
        Thread.sleep(5);
        // Watching 101 again must move it to the front without adding a second entry, and id 0
        // must add nothing, leaving 101 then 103.
        db.addRecentChannel(101);
        db.addRecentChannel(0);
        assertEquals(Arrays.asList(101, 103), ids(db.getRecentChannels(10)));
    }

    @Test
    public void smartSearchFiltersByGenreAndYear() {
        // Categories and movies stored as the loaders store them: VOD categories have type "vod".
        db.insertCategoriesBatch(Arrays.asList(new Category("10", "Actiefilms", 0, "vod"), new Category("11", "Familiefilms", 0, "vod")));
        db.insertMoviesBatch(Arrays.asList(
                movie(1001, "De Laatste Overval", "10", "2019"),
                movie(1002, "Storm over de Haven", "10", "2021"),
                movie(1003, "Het Vergeten Bos", "11", "2019")));

        // actie must match category Actiefilms and 2019 the year, leaving 1001: 1002 is from 2021
        // and 1003 is in another category.
        assertEquals(Arrays.asList(1001), movieIds(db.searchMovies("actie 2019")));
        // familiefilms names category 11 and the decade phrase must take in 2019, so only 1003
        // matches.
        assertEquals(Arrays.asList(1003), movieIds(db.searchMovies("familiefilms uit de jaren 10")));
    }

    private static Channel channel(int id, String name) {
        // Minimal channel for seeding: the id also fills two further numeric arguments and ends
        // the stream URL.
        return new Channel(id, id, name, "", "http://iptv.example/live/u/p/" + id + ".ts", "1", "", false, id, false, 0, 0);
    }

    private static Movie movie(int id, String name, String categoryId, String year) {
        // Minimal movie for seeding, with a fixed mp4 extension and 7.0 rating; the category and
        // year given are what the search test filters on.
        return new Movie(id, name, "", "http://iptv.example/movie/u/p/" + id + ".mp4", categoryId, "mp4", "7.0", year, id, false);
    }

    private static List<Integer> ids(List<Channel> channels) {
        List<Integer> ids = new ArrayList<>();
        for (Channel c : channels) ids.add(c.getId());
        return ids;
    }

    private static List<Integer> movieIds(List<Movie> movies) {
        List<Integer> ids = new ArrayList<>();
        for (Movie m : movies) ids.add(m.getId());
        return ids;
    }

    /**
     * Reads table names from sqlite_master, so the check does not depend on DatabaseHelper's code.
     */
    private static Set<String> tables(SQLiteDatabase d) {
        Set<String> names = new HashSet<>();
        try (Cursor c = d.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
            while (c.moveToNext()) names.add(c.getString(0));
        }
        return names;
    }

    private static Set<String> columns(SQLiteDatabase d, String table) {
        Set<String> names = new HashSet<>();
        try (Cursor c = d.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) names.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        return names;
    }
}
