/*
 * Supplies football fixtures in three states (live, finished and upcoming), taken either from
 * built-in sample lists or from results fetched from ESPN's public soccer scoreboard API. It then
 * turns them into pseudo channels, a details dialog and display strings. fetchOnlineScoresAsync
 * fills the shared dynamic lists from a background pool, and once it has found any fixture,
 * sHasRealOnlineData stops the getters from falling back to the samples. getLiveFixtures,
 * getFinishedFixtures and getUpcomingFixtures recompute state from the kickoff time on every call:
 * an upcoming entry is promoted to live at kickoff and to finished 135 minutes later.
 * buildChannelsFromFixtures pairs each fixture with a stored channel through
 * findBestMatchingChannel and caches the lists briefly. SofaScoreFixture shortens team names and
 * resolves logo URLs through a catalog and a shared cache.
 */
package eu.dorvato.app.data.sport;

import android.app.Dialog;
import android.content.Context;

import eu.dorvato.app.R;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.ui.util.DialogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sports scoreboard helper: built-in and ESPN-fetched fixtures, team name short-cuts,
 * team logos and the mapping of fixtures onto sport channels.
 */
public class SportScoreHelper {

    // =========================================================================
    // DYNAMIC ONLINE FETCHED DATA (ESPN SCOREBOARD CACHE)
    // =========================================================================
    private static final List<SofaScoreFixture> sDynamicLive = new CopyOnWriteArrayList<>();
    /**
     * Together with the live list above, these lists hold the last successful fetch. The fetch
     * thread replaces each one with clear followed by addAll, while the getters read them on other
     * threads. Copy-on-write lets a getter iterate a snapshot without locking and without a
     * ConcurrentModificationException while a replacement runs. The lists stay empty until a fetch
     * finds at least one fixture; until then the getters fall back to the built-in lists.
     */
    private static final List<SofaScoreFixture> sDynamicFinished = new CopyOnWriteArrayList<>();
    /**
     * Filled in ascending order of matchTimeMs, because the fetch sorts its upcoming results
     * before copying them in; fixtures whose date did not parse carry 0 and sort first.
     * getLiveFixtures and getFinishedFixtures also read this list, to promote entries whose
     * kickoff has passed, so it feeds all three states and not only the upcoming one.
     */
    private static final List<SofaScoreFixture> sDynamicUpcoming = new CopyOnWriteArrayList<>();
    
    // Fixture lookup cache by channel name
    private static final Map<String, SofaScoreFixture> sFixtureLookupCache = new ConcurrentHashMap<>();
    
    // Async fetch state & throttle
    private static volatile boolean sIsFetching = false;
    /**
     * Timestamp for the 60 000 ms throttle in fetchOnlineScoresAsync. It is written after a fetch
     * that returned fixtures, or after the first attempt if that attempt found nothing. A later
     * empty attempt leaves the older value in place, so such an attempt starts no new cooldown of
     * its own.
     */
    private static volatile long sLastFetchTimeMs = 0L;
    /**
     * Set once a fetch returns any fixture and never reset in this class. From then on, an empty
     * dynamic list means there are no fixtures in that state rather than a cue to show the
     * samples. For example, getUpcomingFixtures then returns an empty list instead of the built-in
     * schedule, and findFixtureForChannel is the only reader that still consults the samples.
     */
    private static volatile boolean sHasRealOnlineData = false;

    // =========================================================================
    // BUILT-IN LIVE SCOREBOARD DATA (FOOTBALL)
    // =========================================================================
    private static final List<SofaScoreFixture> LIVE_SCOREBOARD = Arrays.asList(
        new SofaScoreFixture(
            "Ajax", "Feyenoord", "1 - 0", "64'", "Eredivisie", "Johan Cruijff ArenA",
            "38' B. Brobbey (1-0) - Geel: 52' Q. Timber", 
            "Balbezit: 52% - 48% - Schoten: 9 - 7 - Schoten op doel: 4 - 2 - Corners: 4 - 3",
            71, "LIVE", "Danny Makkelie", "ESPN 1", "espn 1", "espn", "eredivisie"
        ),
        new SofaScoreFixture(
            "Arsenal", "Chelsea", "2 - 1", "72'", "Premier League", "Emirates Stadium",
            "24' B. Saka (1-0), 51' C. Palmer (1-1), 68' K. Havertz (2-1)", 
            "Balbezit: 56% - 44% - Schoten: 15 - 11 - Schoten op doel: 7 - 4 - Corners: 6 - 4",
            80, "LIVE", "Michael Oliver", "Viaplay", "ziggo", "select", "viaplay", "premier"
        ),
        new SofaScoreFixture(
            "Real Madrid", "Barcelona", "2 - 2", "81'", "La Liga", "Santiago Bernabeu",
            "12' Vinicius Jr (1-0), 34' R. Lewandowski (1-1), 58' L. Yamal (1-2), 77' J. Bellingham (2-2)", 
            "Balbezit: 49% - 51% - Schoten: 16 - 15 - Schoten op doel: 6 - 7 - Corners: 5 - 5",
            90, "LIVE", "Jesus Gil Manzano", "Ziggo Sport Select", "voetbal", "ziggo", "laliga"
        ),
        new SofaScoreFixture(
            "PSV", "AZ", "3 - 1", "76'", "Eredivisie", "Philips Stadion",
            "19' L. de Jong (1-0), 44' G. Til (2-0), 61' V. Pavlidis (2-1), 74' I. Saibari (3-1)", 
            "Balbezit: 58% - 42% - Schoten: 18 - 8 - Schoten op doel: 8 - 3 - Corners: 7 - 2",
            84, "LIVE", "Serdar Gozubuyuk", "ESPN 2", "espn 2", "espn", "eredivisie"
        ),
        new SofaScoreFixture(
            "Liverpool", "Man City", "1 - 1", "69'", "Premier League", "Anfield",
            "31' E. Haaland (0-1), 62' M. Salah (1-1) - Geel: 44' Rodri, 58' Van Dijk", 
            "Balbezit: 47% - 53% - Schoten: 12 - 14 - Schoten op doel: 5 - 5 - Corners: 5 - 6",
            76, "LIVE", "Anthony Taylor", "Viaplay", "ziggo", "viaplay", "select"
        ),
        new SofaScoreFixture(
            "Bayern Munchen", "Dortmund", "2 - 0", "70'", "Bundesliga", "Allianz Arena",
            "22' H. Kane (1-0), 55' J. Musiala (2-0) - Geel: 39' Can", 
            "Balbezit: 61% - 39% - Schoten: 17 - 6 - Schoten op doel: 7 - 2 - Corners: 8 - 1",
            77, "LIVE", "Felix Zwayer", "Viaplay", "viaplay", "dazn", "bundesliga"
        ),
        new SofaScoreFixture(
            "Inter", "Juventus", "1 - 0", "62'", "Serie A", "San Siro",
            "41' Lautaro Martinez (1-0) - Geel: 18' Barella, 53' Danilo", 
            "Balbezit: 53% - 47% - Schoten: 11 - 8 - Schoten op doel: 5 - 2 - Corners: 4 - 3",
            68, "LIVE", "Daniele Orsato", "Ziggo Sport 3", "ziggo sport 3", "ziggo", "serie a"
        ),
        new SofaScoreFixture(
            "PSG", "Marseille", "2 - 1", "83'", "Ligue 1", "Parc des Princes",
            "17' O. Dembele (1-0), 49' M. Greenwood (1-1), 78' B. Barcola (2-1)", 
            "Balbezit: 64% - 36% - Schoten: 19 - 9 - Schoten op doel: 8 - 4 - Corners: 9 - 2",
            92, "LIVE", "Clement Turpin", "Ziggo Sport 2", "ziggo sport", "ziggo"
        ),
        new SofaScoreFixture(
            "FC Twente", "Heracles", "2 - 0", "58'", "Eredivisie", "De Grolsch Veste",
            "22' S. Steijn (1-0), 51' R. van Wolfswinkel (2-0)", 
            "Balbezit: 60% - 40% - Schoten: 13 - 4 - Schoten op doel: 6 - 1",
            64, "LIVE", "Jeroen Manschot", "ESPN 3", "espn 3", "espn"
        ),
        new SofaScoreFixture(
            "Sparta", "Almere City", "1 - 0", "51'", "Eredivisie", "Het Kasteel",
            "34' T. Lauritsen (1-0)", 
            "Balbezit: 55% - 45% - Schoten: 8 - 5 - Schoten op doel: 3 - 2",
            56, "LIVE", "Rob Dieperink", "ESPN 4", "espn 4", "espn"
        ),
        new SofaScoreFixture(
            "Atletico Madrid", "Sevilla", "1 - 1", "67'", "La Liga", "Civitas Metropolitano",
            "18' A. Griezmann (1-0), 54' Y. En-Nesyri (1-1)", 
            "Balbezit: 50% - 50% - Schoten: 11 - 9 - Schoten op doel: 5 - 4",
            74, "LIVE", "Mateu Lahoz", "Ziggo Sport 2", "ziggo", "laliga"
        ),
        new SofaScoreFixture(
            "AC Milan", "Napoli", "0 - 1", "73'", "Serie A", "San Siro",
            "39' K. Kvaratskhelia (0-1)", 
            "Balbezit: 51% - 49% - Schoten: 10 - 12 - Schoten op doel: 4 - 6",
            81, "LIVE", "Marco Guida", "Ziggo Sport Select", "ziggo", "serie a"
        )
    );

    // =========================================================================
    // BUILT-IN FINISHED SCOREBOARD DATA (FT Results)
    // =========================================================================
    private static final List<SofaScoreFixture> FINISHED_SCOREBOARD = Arrays.asList(
        new SofaScoreFixture(
            "FC Twente", "Heracles", "3 - 0", "FT", "Eredivisie", "De Grolsch Veste",
            "14' S. Steijn (1-0), 42' R. van Wolfswinkel (2-0), 81' D. Rots (3-0)", 
            "Balbezit: 62% - 38% - Schoten: 18 - 5 - Schoten op doel: 8 - 1 - Corners: 7 - 2",
            100, "FINISHED", "Jeroen Manschot", "ESPN 1", "twente", "heracles", "espn"
        ),
        new SofaScoreFixture(
            "Willem II", "RKC", "2 - 1", "FT", "Eredivisie", "Koning Willem II Stadion",
            "23' K. Vaesen (1-0), 61' R. Margaret (1-1), 89' C. Sandra (2-1)", 
            "Balbezit: 53% - 47% - Schoten: 11 - 9 - Schoten op doel: 5 - 4 - Corners: 4 - 5",
            100, "FINISHED", "Rob Dieperink", "ESPN 2", "willem", "rkc", "espn"
        ),
        new SofaScoreFixture(
            "Heerenveen", "FC Groningen", "1 - 1", "FT", "Eredivisie", "Abe Lenstra Stadion",
            "32' J. Trenskow (1-0), 74' T. Postema (1-1)", 
            "Balbezit: 57% - 43% - Schoten: 14 - 7 - Schoten op doel: 6 - 3 - Corners: 6 - 3",
            100, "FINISHED", "Dennis Higler", "ESPN 3", "heerenveen", "groningen", "espn"
        ),
        new SofaScoreFixture(
            "Tottenham", "Aston Villa", "4 - 1", "FT", "Premier League", "Tottenham Hotspur Stadium",
            "32' M. Rogers (0-1), 49' B. Johnson (1-1), 75' D. Solanke (2-1), 79' D. Solanke (3-1), 90+6' J. Maddison (4-1)", 
            "Balbezit: 56% - 44% - Schoten: 16 - 12 - Schoten op doel: 6 - 2 - Corners: 8 - 5",
            100, "FINISHED", "Craig Pawson", "Viaplay", "viaplay", "premier", "tottenham"
        ),
        new SofaScoreFixture(
            "Man United", "Leicester City", "3 - 0", "FT", "Premier League", "Old Trafford",
            "17' Bruno Fernandes (1-0), 38' V. Kristiansen (e.d. 2-0), 82' A. Diallo (3-0)", 
            "Balbezit: 51% - 49% - Schoten: 13 - 6 - Schoten op doel: 3 - 3 - Corners: 4 - 3",
            100, "FINISHED", "Peter Bankes", "Viaplay", "viaplay", "manchester"
        ),
        new SofaScoreFixture(
            "Girona", "Athletic Club", "2 - 1", "FT", "La Liga", "Montilivi",
            "26' Y. Asprilla (1-0), 41' O. Sancet (1-1), 90+9' C. Stuani (pen 2-1)", 
            "Balbezit: 54% - 46% - Schoten: 12 - 10 - Schoten op doel: 6 - 4 - Corners: 5 - 4",
            100, "FINISHED", "Juan Martinez Munuera", "Ziggo Sport", "ziggo", "laliga"
        ),
        new SofaScoreFixture(
            "Atalanta", "Fiorentina", "3 - 2", "FT", "Serie A", "Gewiss Stadium",
            "15' L. Martinez Quarta (0-1), 21' M. Retegui (1-1), 32' M. Kean (1-2), 45' C. De Ketelaere (2-2), 45+1' A. Lookman (3-2)", 
            "Balbezit: 58% - 42% - Schoten: 17 - 11 - Schoten op doel: 7 - 5 - Corners: 6 - 3",
            100, "FINISHED", "Juan Luca Sacchi", "Ziggo Sport 3", "ziggo", "serie a"
        ),
        new SofaScoreFixture(
            "Leverkusen", "Stuttgart", "0 - 0", "FT", "Bundesliga", "BayArena",
            "Geen doelpunten", 
            "Balbezit: 53% - 47% - Schoten: 19 - 7 - Schoten op doel: 5 - 2 - Corners: 10 - 2",
            100, "FINISHED", "Daniel Siebert", "Viaplay", "viaplay", "bundesliga"
        ),
        new SofaScoreFixture(
            "AS Monaco", "Lille", "0 - 0", "FT", "Ligue 1", "Stade Louis II",
            "Geen doelpunten", 
            "Balbezit: 45% - 55% - Schoten: 9 - 11 - Schoten op doel: 4 - 3 - Corners: 3 - 6",
            100, "FINISHED", "Eric Wattellier", "Ziggo Sport 4", "ziggo"
        ),
        new SofaScoreFixture(
            "Sporting CP", "Benfica", "2 - 1", "FT", "Liga Portugal", "Estadio Jose Alvalade",
            "1' Geny Catamo (1-0), 45+3' A. Bah (1-1), 90+1' Geny Catamo (2-1)", 
            "Balbezit: 46% - 54% - Schoten: 13 - 12 - Schoten op doel: 5 - 4 - Corners: 4 - 5",
            100, "FINISHED", "Artur Soares Dias", "Ziggo Sport", "ziggo", "sporting"
        ),
        new SofaScoreFixture(
            "Celtic", "Rangers", "3 - 0", "FT", "Scottish Premiership", "Celtic Park",
            "17' D. Maeda (1-0), 40' K. Furuhashi (2-0), 75' C. McGregor (3-0)", 
            "Balbezit: 55% - 45% - Schoten: 14 - 9 - Schoten op doel: 6 - 3 - Corners: 5 - 4",
            100, "FINISHED", "John Beaton", "Ziggo Sport Select", "ziggo", "celtic"
        ),
        new SofaScoreFixture(
            "Anderlecht", "Club Brugge", "1 - 2", "FT", "Jupiler Pro League", "Lotto Park",
            "8' R. Onyedika (0-1), 58' K. Dolberg (1-1), 77' C. Tzolis (1-2)", 
            "Balbezit: 48% - 52% - Schoten: 10 - 13 - Schoten op doel: 4 - 5 - Corners: 4 - 7",
            100, "FINISHED", "Erik Lambrechts", "Ziggo Sport 2", "ziggo", "brugge"
        )
    );

    // =========================================================================
    // BUILT-IN UPCOMING SCOREBOARD DATA (Scheduled matches)
    // =========================================================================
    private static final List<SofaScoreFixture> UPCOMING_SCOREBOARD = Arrays.asList(
        new SofaScoreFixture(
            "Feyenoord", "Inter", "", "21:00", "UEFA Champions League", "De Kuip",
            "Aankomende topper - UEFA Champions League", 
            "Vermoedelijke opstellingen bekend - Scheidsrechter: Szymon Marciniak",
            0, "UPCOMING", "Szymon Marciniak", "Ziggo Sport Select", "feyenoord", "inter", "ziggo", "select"
        ),
        new SofaScoreFixture(
            "Atletico Madrid", "Bayern Munchen", "", "21:00", "UEFA Champions League", "Civitas Metropolitano",
            "Aankomende Champions League topper", 
            "Vermoedelijke opstellingen bekend",
            0, "UPCOMING", "Danny Makkelie", "Ziggo Sport 2", "atletico", "bayern", "ziggo"
        ),
        new SofaScoreFixture(
            "Barcelona", "Aston Villa", "", "21:00", "UEFA Champions League", "Montjuic",
            "Champions League League Phase", 
            "Topduel in Barcelona",
            0, "UPCOMING", "Michael Oliver", "Ziggo Sport 3", "barcelona", "aston", "villa"
        ),
        new SofaScoreFixture(
            "Bodo/Glimt", "Lille", "", "21:00", "UEFA Champions League", "Aspmyra Stadion",
            "Europese avondwedstrijd", 
            "Noorse stuntploeg ontvangt Lille",
            0, "UPCOMING", "Serdar Gozubuyuk", "Ziggo Sport 4", "bodo", "lille"
        ),
        new SofaScoreFixture(
            "LASK", "Slovan Bratislava", "", "21:00", "UEFA Europa League", "Raiffeisen Arena",
            "Europa League duel", 
            "Oostenrijkse clash",
            0, "UPCOMING", "Rob Dieperink", "Ziggo Sport 5", "lask", "slovan"
        ),
        new SofaScoreFixture(
            "Man City", "Liverpool", "", "20:45", "Premier League", "Etihad Stadium",
            "Aankomende topper - Speelronde 10", 
            "Vermoedelijke opstellingen bekend",
            0, "UPCOMING", "Michael Oliver", "Viaplay", "ziggo", "select", "viaplay"
        ),
        new SofaScoreFixture(
            "FC Twente", "FC Utrecht", "", "20:00", "Eredivisie", "De Grolsch Veste",
            "Aankomende Eredivisie kraker", 
            "Strijd om de top van de Eredivisie",
            0, "UPCOMING", "Bas Nijhuis", "ESPN 1", "espn 1", "espn"
        ),
        new SofaScoreFixture(
            "Napoli", "AC Milan", "", "20:45", "Serie A", "Stadio Diego Armando Maradona",
            "Topduel in de Serie A", 
            "Koploper Napoli ontvangt Milan",
            0, "UPCOMING", "Maurizio Mariani", "Ziggo Sport 3", "ziggo sport 3", "ziggo"
        ),
        new SofaScoreFixture(
            "Leverkusen", "RB Leipzig", "", "20:30", "Bundesliga", "BayArena",
            "Bundesliga topper", 
            "Nummer 2 tegen nummer 3 in Duitsland",
            0, "UPCOMING", "Daniel Siebert", "Viaplay", "viaplay", "bundesliga"
        ),
        new SofaScoreFixture(
            "Sporting CP", "Arsenal", "", "21:00", "UEFA Champions League", "Estadio Jose Alvalade",
            "Champions League League Phase", 
            "Topduel in Lissabon",
            0, "UPCOMING", "Felix Brych", "Ziggo Sport 4", "ziggo", "arsenal"
        ),
        new SofaScoreFixture(
            "Liverpool", "Real Madrid", "", "21:00", "UEFA Champions League", "Anfield",
            "Europese klassieker", 
            "Rematch van Champions League finales",
            0, "UPCOMING", "Clement Turpin", "Ziggo Sport 3", "ziggo", "liverpool"
        )
    );

    /**
     * A single worker runs the database lookups of showSportMatchDetailsDialog one after another,
     * in submission order. Rapid taps therefore queue up instead of querying the database in
     * parallel, and each result is handed back to the UI thread through runOnUiThread.
     */
    private static final java.util.concurrent.ExecutorService sDialogExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * Returns a short team name representation.
     */
    public static String getShortTeamName(String fullName) {
        // Null, empty or whitespace-only input gives an empty string. The constructor stores that
        // as the team name, and resolveTeamLogo then returns an empty URL for it.
        if (fullName == null || fullName.trim().isEmpty()) return "";
        String name = fullName.trim();
        // Lower-casing with Locale.ROOT keeps the matching the same on devices whose default
        // locale has special case rules, such as the Turkish dotted and dotless i. The original
        // casing stays in name for the affix clean-up at the end.
        String lower = name.toLowerCase(java.util.Locale.ROOT);

        // The checks run top to bottom and the first one that holds returns, so their order
        // decides names that fit several rules. Most are substring tests. Short or ambiguous names
        // use equals instead, because a substring test on two to five letters would also fire on
        // unrelated names that merely contain those letters.
        if (lower.contains("feyenoord")) return "Feyenoord";
        // Apart from the longest form, the Inter variants are compared exactly, so a name that
        // merely contains these letters is not mapped here. A full form such as 'inter milano' is
        // caught on this line, before the milan rule further down, which also excludes anything
        // containing 'inter'.
        if (lower.contains("internazionale") || lower.equals("inter milan") || lower.equals("inter milano") || lower.equals("inter")) return "Inter";
        if (lower.contains("atletico") || lower.contains("atletico")) return "Atletico Madrid";
        if (lower.contains("bayern")) return "Bayern Munchen";
        if (lower.contains("barcelona") || lower.contains("barca")) return "Barcelona";
        if (lower.contains("aston villa")) return "Aston Villa";
        if (lower.contains("bodo") || lower.contains("bodo")) return "Bodo/Glimt";
        if (lower.contains("lille")) return "Lille";
        if (lower.contains("lask")) return "LASK";
        if (lower.contains("slovan")) return "Slovan Bratislava";
        if (lower.contains("manchester city") || lower.contains("man city")) return "Man City";
        if (lower.contains("manchester united") || lower.contains("man united")) return "Man United";
        if (lower.contains("paris saint") || lower.contains("psg")) return "PSG";
        if (lower.contains("dortmund")) return "Dortmund";
        if (lower.contains("leverkusen")) return "Leverkusen";
        // A bare 'sporting' maps directly. A longer name maps only when it also carries one of the
        // listed qualifiers, so other clubs whose names contain that word fall through to the
        // generic clean-up.
        if (lower.equals("sporting") || (lower.contains("sporting") && (lower.contains("cp") || lower.contains("portugal")
                || lower.contains("lissabon") || lower.contains("lisbon")))) return "Sporting CP";
        if (lower.contains("psv")) return "PSV";
        if (lower.contains("ajax")) return "Ajax";
        if (lower.contains("twente")) return "FC Twente";
        if (lower.contains("utrecht")) return "FC Utrecht";
        // 'az' is tested by equality, because a substring test would fire on any name with those
        // two letters in a row. The longer city name is safe to test as a substring.
        if (lower.contains("alkmaar") || lower.equals("az")) return "AZ";
        if (lower.contains("willem")) return "Willem II";
        if (lower.contains("waalwijk") || lower.contains("rkc")) return "RKC";
        if (lower.contains("heerenveen")) return "Heerenveen";
        if (lower.contains("groningen")) return "FC Groningen";
        if (lower.contains("tottenham")) return "Tottenham";
        if (lower.contains("juventus") || lower.equals("juve")) return "Juventus";
        // Reached only by names that the Inter rule did not catch. The extra test for 'inter' also
        // keeps a name that mentions both words out of this branch.
        if (lower.contains("milan") && !lower.contains("inter")) return "AC Milan";
        if (lower.contains("napoli")) return "Napoli";
        if (lower.contains("arsenal")) return "Arsenal";
        if (lower.contains("chelsea")) return "Chelsea";
        if (lower.contains("liverpool")) return "Liverpool";
        if (lower.contains("real madrid")) return "Real Madrid";
        if (lower.contains("real betis") || lower.equals("betis")) return "Real Betis";
        if (lower.contains("valencia")) return "Valencia";
        if (lower.contains("benfica")) return "Benfica";
        if (lower.contains("porto")) return "FC Porto";
        if (lower.contains("celtic")) return "Celtic";
        if (lower.equals("rangers") || lower.contains("glasgow rangers")) return "Rangers";
        if (lower.contains("atalanta")) return "Atalanta";
        if (lower.equals("roma") || lower.contains("as roma")) return "AS Roma";
        if (lower.contains("lazio")) return "Lazio";
        if (lower.contains("sevilla")) return "Sevilla";
        if (lower.contains("monaco")) return "AS Monaco";
        if (lower.contains("marseille")) return "Marseille";
        if (lower.contains("brugge")) return "Club Brugge";
        if (lower.contains("anderlecht")) return "Anderlecht";

        // General clean-up
        if (name.startsWith("FC ")) name = name.substring(3).trim();
        // No rule matched, so only club affixes are trimmed, and these tests run on the original
        // casing. 'FC Example' and 'Example FC' both become 'Example', and 'AFC Example' becomes
        // 'Example', but a lower-case 'fc example' comes back unchanged. The FC prefix test runs
        // first, so 'FC Example FC' loses both affixes.
        if (name.endsWith(" FC")) name = name.substring(0, name.length() - 3).trim();
        if (name.startsWith("AFC ")) name = name.substring(4).trim();
        return name;
    }

    /**
     * Resolves a team logo URL from an explicit URL, the team catalog or the logo cache.
     */
    public static String resolveTeamLogo(String teamName, String explicitUrl) {
        // Pure delegation. The logo cache and the catalog live in SofaScoreFixture, so callers
        // outside the fixture class share the same cached URLs as the constructors.
        return SofaScoreFixture.resolveTeamLogo(teamName, explicitUrl);
    }

    /**
     * A scoreboard fixture; also resolves team logos from a catalog of ESPN team ids.
     */
    public static class SofaScoreFixture {
        /**
         * Both team fields hold the output of getShortTeamName, not the raw names passed to the
         * constructor. Every equality and contains test elsewhere in this class therefore compares
         * shortened forms, for example when deduplicating promoted fixtures or matching channel
         * names.
         */
        public final String homeTeam;
        public final String awayTeam;
        /**
         * Empty when no score is known, as for upcoming fixtures. getScoreboardTitle, the dialog
         * and the channel description all switch to a 'vs' or kickoff layout when it is empty. The
         * dialog and the channel builder call isEmpty on it directly, so every constructor call in
         * this class passes a non-null value.
         */
        public final String score;
        public final String minuteOrStatus; // "64'" or "FT" or "21:00" or ESPN clock string
        public final String competition;
        public final String stadiumOrPhase;
        public final String matchEvents;
        public final String matchStats;
        /**
         * Percentage from 0 to 100 that is handed to Channel.setProgress. Built-in entries carry
         * fixed values, upcoming ones 0 and finished ones 100. A synthesized live entry is capped
         * at 95, and a fetched live entry is derived from the match period.
         */
        public final int progressPercent;
        /**
         * buildChannelsFromFixtures overwrites this with the name of the matched stored channel,
         * and the change stays on the fixture object. A later matching pass for the same object
         * therefore starts from that channel name instead of the original broadcaster.
         */
        public String broadcastChannel;
        /**
         * Keeps the broadcaster as it was before that overwrite. The constructor sets it to the
         * defaulted broadcastChannel, and the dialog prefers it both for the channel lookup and
         * for the broadcaster card.
         */
        public String realBroadcaster = "";
        public final String sportEmoji;
        public final String statusType; // "LIVE", "UPCOMING", "FINISHED"
        public final String referee;
        public final String homeLogo;
        public final String awayLogo;
        /**
         * findBestMatchingChannel lower-cases these and appends them after the competition
         * aliases, so they join channel matching with lower priority than those aliases. The
         * constructor replaces null with an empty array, so readers can iterate without a null
         * check.
         */
        public final String[] preferredKeywords; // Channel name keywords used for channel matching

        // Kickoff time in epoch millis
        public long matchTimeMs = 0L;
        /**
         * Human-readable day label set by the fetch: today, tomorrow, a weekday or a full date.
         * Built-in fixtures keep the empty default, and synthesized live or finished copies
         * inherit the label of their source entry.
         */
        public String matchDateLabel = "";

        // Translatable, localized date status text helper
        public String getLocalizedDateLabel(Context context) {
            // Zero or negative means the kickoff time is unknown, which is reported as today. In
            // every branch a null context falls back to fixed English text instead of resource
            // strings.
            if (matchTimeMs <= 0L) {
                return context != null ? context.getString(R.string.sport_today) : "Today";
            }

            // Both calendars are cut back to local midnight, so the difference counts calendar
            // days instead of 24-hour spans. A match at 00:30 tomorrow, seen at 23:00 today, is
            // one day away, not zero.
            Calendar todayCal = Calendar.getInstance();
            todayCal.setTimeInMillis(System.currentTimeMillis());
            todayCal.set(Calendar.HOUR_OF_DAY, 0);
            todayCal.set(Calendar.MINUTE, 0);
            todayCal.set(Calendar.SECOND, 0);
            todayCal.set(Calendar.MILLISECOND, 0);

            Calendar matchCal = Calendar.getInstance();
            matchCal.setTimeInMillis(matchTimeMs);
            matchCal.set(Calendar.HOUR_OF_DAY, 0);
            matchCal.set(Calendar.MINUTE, 0);
            matchCal.set(Calendar.SECOND, 0);
            matchCal.set(Calendar.MILLISECOND, 0);

            // Rounding instead of truncating absorbs days of 23 or 25 hours around daylight-saving
            // switches. A 23-hour gap between two midnights gives 0.958, which rounds to 1.
            long diffDays = Math.round((matchCal.getTimeInMillis() - todayCal.getTimeInMillis()) / (24 * 60 * 60 * 1000.0));

            if (diffDays == 0) {
                return context != null ? context.getString(R.string.sport_today) : "Today";
            } else if (diffDays == 1) {
                return context != null ? context.getString(R.string.sport_tomorrow) : "Tomorrow";
            } else if (diffDays == -1) {
                return context != null ? context.getString(R.string.sport_yesterday) : "Yesterday";
            } else {
                // Any other offset, past or future, is shown as weekday, day and abbreviated month
                // in the default locale. The first character is upper-cased because some locales
                // format weekday names in lower case.
                java.util.Locale locale = java.util.Locale.getDefault();
                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("EEEE d MMM", locale);
                String s = sdf.format(new java.util.Date(matchTimeMs));
                return s.substring(0, 1).toUpperCase(locale) + s.substring(1);
            }
        }

        /**
         * Maps lower-case, trimmed team names to numeric ids, which resolveTeamLogo places into a
         * logo URL. Only the static block below fills it; afterwards it is only read, so class
         * initialisation makes the plain HashMap visible to every thread that uses the class.
         */
        private static final Map<String, String> TEAM_CATALOG = new HashMap<>(600);
        /**
         * Remembers the resolved URL for each lower-case, trimmed name, including URLs taken from
         * the feed. It is concurrent because the fetch constructs fixtures on up to twelve pool
         * threads at once, and each construction may write here twice.
         */
        private static final Map<String, String> DYNAMIC_LOGO_CACHE = new ConcurrentHashMap<>(600);

        static {
            // Keys must already be lower-case and trimmed, because resolveTeamLogo looks them up
            // after exactly that normalization and nothing more. Several spellings of the same
            // club map to one id, so each alias must be listed here separately.
            TEAM_CATALOG.put("1. fc heidenheim", "11100");
            TEAM_CATALOG.put("1. fc union berlin", "598");
            TEAM_CATALOG.put("ac milan", "103");
            TEAM_CATALOG.put("ado", "2726");
            TEAM_CATALOG.put("ado den haag", "2726");
            TEAM_CATALOG.put("aek athens", "438");
            TEAM_CATALOG.put("afc ajax", "139");
            TEAM_CATALOG.put("afc bournemouth", "349");
            TEAM_CATALOG.put("ajax", "139");
            TEAM_CATALOG.put("ajax amsterdam", "139");
            TEAM_CATALOG.put("alaves", "96");
            TEAM_CATALOG.put("almere", "5291");
            TEAM_CATALOG.put("almere city", "5291");
            TEAM_CATALOG.put("almere city fc", "5291");
            TEAM_CATALOG.put("anderlecht", "2261");
            TEAM_CATALOG.put("angers", "7868");
            TEAM_CATALOG.put("antwerp", "2266");
            TEAM_CATALOG.put("arsenal", "359");
            TEAM_CATALOG.put("as monaco", "174");
            TEAM_CATALOG.put("as roma", "104");
            TEAM_CATALOG.put("aston villa", "362");
            TEAM_CATALOG.put("atalanta", "105");
            TEAM_CATALOG.put("athletic bilbao", "93");
            TEAM_CATALOG.put("athletic club", "93");
            TEAM_CATALOG.put("atletico madrid", "1068");
            TEAM_CATALOG.put("atletico madrid", "1068");
            TEAM_CATALOG.put("augsburg", "3841");
            TEAM_CATALOG.put("austria wien", "2273");
            TEAM_CATALOG.put("auxerre", "172");
            TEAM_CATALOG.put("az", "140");
            TEAM_CATALOG.put("az alkmaar", "140");
            TEAM_CATALOG.put("barca", "83");
            TEAM_CATALOG.put("barcelona", "83");
            TEAM_CATALOG.put("basel", "2301");
            TEAM_CATALOG.put("bayer leverkusen", "131");
            TEAM_CATALOG.put("bayern", "132");
            TEAM_CATALOG.put("bayern munchen", "132");
            TEAM_CATALOG.put("bayern munich", "132");
            TEAM_CATALOG.put("bayern munchen", "132");
            TEAM_CATALOG.put("benfica", "2248");
            TEAM_CATALOG.put("besiktas", "434");
            TEAM_CATALOG.put("betis", "244");
            TEAM_CATALOG.put("beikta", "434");
            TEAM_CATALOG.put("bochum", "123");
            TEAM_CATALOG.put("bodo glimt", "2980");
            TEAM_CATALOG.put("bodo/glimt", "2980");
            TEAM_CATALOG.put("bodo/glimt", "2980");
            TEAM_CATALOG.put("bologna", "107");
            TEAM_CATALOG.put("borussia dortmund", "124");
            TEAM_CATALOG.put("borussia monchengladbach", "268");
            TEAM_CATALOG.put("borussia monchengladbach", "268");
            TEAM_CATALOG.put("bournemouth", "349");
            TEAM_CATALOG.put("braga", "2252");
            TEAM_CATALOG.put("bremen", "137");
            TEAM_CATALOG.put("brentford", "337");
            TEAM_CATALOG.put("brest", "6997");
            TEAM_CATALOG.put("brighton", "331");
            TEAM_CATALOG.put("brighton & hove albion", "331");
            TEAM_CATALOG.put("brugge", "570");
            TEAM_CATALOG.put("bsc young boys", "2303");
            TEAM_CATALOG.put("bvb", "124");
            TEAM_CATALOG.put("cagliari", "2925");
            TEAM_CATALOG.put("cambuur", "3736");
            TEAM_CATALOG.put("celta", "85");
            TEAM_CATALOG.put("celta vigo", "85");
            TEAM_CATALOG.put("celtic", "2323");
            TEAM_CATALOG.put("chelsea", "363");
            TEAM_CATALOG.put("club brugge", "570");
            TEAM_CATALOG.put("como", "2572");
            TEAM_CATALOG.put("copenhagen", "2310");
            TEAM_CATALOG.put("crvena zvezda", "2332");
            TEAM_CATALOG.put("crystal palace", "384");
            TEAM_CATALOG.put("de graafschap", "144");
            TEAM_CATALOG.put("deportivo alaves", "96");
            TEAM_CATALOG.put("dinamo kyiv", "496");
            TEAM_CATALOG.put("dinamo zagreb", "500");
            TEAM_CATALOG.put("dortmund", "124");
            TEAM_CATALOG.put("dynamo kyiv", "496");
            TEAM_CATALOG.put("eintracht frankfurt", "125");
            TEAM_CATALOG.put("emmen", "2567");
            TEAM_CATALOG.put("empoli", "108");
            TEAM_CATALOG.put("espanyol", "88");
            TEAM_CATALOG.put("everton", "368");
            TEAM_CATALOG.put("excelsior", "2566");
            TEAM_CATALOG.put("fc augsburg", "3841");
            TEAM_CATALOG.put("fc barcelona", "83");
            TEAM_CATALOG.put("fc basel", "2301");
            TEAM_CATALOG.put("fc copenhagen", "2310");
            TEAM_CATALOG.put("fc dordrecht", "141");
            TEAM_CATALOG.put("fc eindhoven", "142");
            TEAM_CATALOG.put("fc emmen", "2567");
            TEAM_CATALOG.put("fc groningen", "145");
            TEAM_CATALOG.put("fc porto", "437");
            TEAM_CATALOG.put("fc twente", "152");
            TEAM_CATALOG.put("fc twente enschede", "152");
            TEAM_CATALOG.put("fc utrecht", "153");
            TEAM_CATALOG.put("fc volendam", "157");
            TEAM_CATALOG.put("fenerbahce", "436");
            TEAM_CATALOG.put("fenerbahce", "436");
            TEAM_CATALOG.put("feyenoord", "142");
            TEAM_CATALOG.put("feyenoord rotterdam", "142");
            TEAM_CATALOG.put("fiorentina", "109");
            TEAM_CATALOG.put("fortuna", "143");
            TEAM_CATALOG.put("fortuna sittard", "143");
            TEAM_CATALOG.put("frankfurt", "125");
            TEAM_CATALOG.put("freiburg", "126");
            TEAM_CATALOG.put("fulham", "370");
            TEAM_CATALOG.put("galatasaray", "432");
            TEAM_CATALOG.put("genk", "2263");
            TEAM_CATALOG.put("genoa", "3263");
            TEAM_CATALOG.put("gent", "2264");
            TEAM_CATALOG.put("getafe", "2922");
            TEAM_CATALOG.put("go ahead", "3706");
            TEAM_CATALOG.put("go ahead eagles", "3706");
            TEAM_CATALOG.put("groningen", "145");
            TEAM_CATALOG.put("hajduk split", "501");
            TEAM_CATALOG.put("heerenveen", "146");
            TEAM_CATALOG.put("heidenheim", "11100");
            TEAM_CATALOG.put("hellas verona", "118");
            TEAM_CATALOG.put("helmond sport", "158");
            TEAM_CATALOG.put("heracles", "3708");
            TEAM_CATALOG.put("heracles almelo", "3708");
            TEAM_CATALOG.put("hoffenheim", "7911");
            TEAM_CATALOG.put("inter", "110");
            TEAM_CATALOG.put("inter milan", "110");
            TEAM_CATALOG.put("internazionale", "110");
            TEAM_CATALOG.put("ipswich", "373");
            TEAM_CATALOG.put("ipswich town", "373");
            TEAM_CATALOG.put("juve", "111");
            TEAM_CATALOG.put("juventus", "111");
            TEAM_CATALOG.put("las palmas", "99");
            TEAM_CATALOG.put("lazio", "112");
            TEAM_CATALOG.put("le havre", "3236");
            TEAM_CATALOG.put("lecce", "113");
            TEAM_CATALOG.put("leganes", "2840");
            TEAM_CATALOG.put("leicester", "375");
            TEAM_CATALOG.put("leicester city", "375");
            TEAM_CATALOG.put("leipzig", "11420");
            TEAM_CATALOG.put("lens", "175");
            TEAM_CATALOG.put("leverkusen", "131");
            TEAM_CATALOG.put("lille", "166");
            TEAM_CATALOG.put("liverpool", "364");
            TEAM_CATALOG.put("lyon", "167");
            TEAM_CATALOG.put("mainz", "2950");
            TEAM_CATALOG.put("mainz 05", "2950");
            TEAM_CATALOG.put("mallorca", "84");
            TEAM_CATALOG.put("malmo", "1896");
            TEAM_CATALOG.put("malmo", "1896");
            TEAM_CATALOG.put("man city", "382");
            TEAM_CATALOG.put("man united", "360");
            TEAM_CATALOG.put("man utd", "360");
            TEAM_CATALOG.put("manchester city", "382");
            TEAM_CATALOG.put("manchester united", "360");
            TEAM_CATALOG.put("marseille", "176");
            TEAM_CATALOG.put("milan", "103");
            TEAM_CATALOG.put("molde", "1915");
            TEAM_CATALOG.put("monaco", "174");
            TEAM_CATALOG.put("monchengladbach", "268");
            TEAM_CATALOG.put("montpellier", "274");
            TEAM_CATALOG.put("monza", "4007");
            TEAM_CATALOG.put("mvv", "153");
            TEAM_CATALOG.put("mvv maastricht", "153");
            TEAM_CATALOG.put("nac", "141");
            TEAM_CATALOG.put("nac breda", "141");
            TEAM_CATALOG.put("nantes", "168");
            TEAM_CATALOG.put("napoli", "114");
            TEAM_CATALOG.put("nec", "147");
            TEAM_CATALOG.put("nec nijmegen", "147");
            TEAM_CATALOG.put("newcastle", "361");
            TEAM_CATALOG.put("newcastle united", "361");
            TEAM_CATALOG.put("nice", "2502");
            TEAM_CATALOG.put("nottingham", "393");
            TEAM_CATALOG.put("nottingham forest", "393");
            TEAM_CATALOG.put("olympiacos", "433");
            TEAM_CATALOG.put("olympiakos", "433");
            TEAM_CATALOG.put("olympique lyon", "167");
            TEAM_CATALOG.put("olympique marseille", "176");
            TEAM_CATALOG.put("om", "176");
            TEAM_CATALOG.put("osasuna", "97");
            TEAM_CATALOG.put("palace", "384");
            TEAM_CATALOG.put("panathinaikos", "435");
            TEAM_CATALOG.put("paok", "437");
            TEAM_CATALOG.put("paris", "160");
            TEAM_CATALOG.put("paris saint-germain", "160");
            TEAM_CATALOG.put("parma", "115");
            TEAM_CATALOG.put("partizan", "2333");
            TEAM_CATALOG.put("partizan belgrade", "2333");
            TEAM_CATALOG.put("pec zwolle", "2565");
            TEAM_CATALOG.put("porto", "437");
            TEAM_CATALOG.put("psg", "160");
            TEAM_CATALOG.put("psv", "148");
            TEAM_CATALOG.put("psv eindhoven", "148");
            TEAM_CATALOG.put("rangers", "2324");
            TEAM_CATALOG.put("rapid wien", "2275");
            TEAM_CATALOG.put("rayo", "101");
            TEAM_CATALOG.put("rayo vallecano", "101");
            TEAM_CATALOG.put("rb leipzig", "11420");
            TEAM_CATALOG.put("real betis", "244");
            TEAM_CATALOG.put("real madrid", "86");
            TEAM_CATALOG.put("real sociedad", "89");
            TEAM_CATALOG.put("real valladolid", "94");
            TEAM_CATALOG.put("red bull salzburg", "2278");
            TEAM_CATALOG.put("red star", "2332");
            TEAM_CATALOG.put("red star belgrade", "2332");
            TEAM_CATALOG.put("rode ster", "2332");
            TEAM_CATALOG.put("rode ster belgrado", "2332");
            TEAM_CATALOG.put("reims", "3245");
            TEAM_CATALOG.put("rennes", "169");
            TEAM_CATALOG.put("rkc", "155");
            TEAM_CATALOG.put("rkc waalwijk", "155");
            TEAM_CATALOG.put("roda", "149");
            TEAM_CATALOG.put("roda jc", "149");
            TEAM_CATALOG.put("roma", "104");
            TEAM_CATALOG.put("rosenborg", "1914");
            TEAM_CATALOG.put("saint-etienne", "178");
            TEAM_CATALOG.put("salzburg", "2278");
            TEAM_CATALOG.put("sc braga", "2252");
            TEAM_CATALOG.put("sc cambuur", "3736");
            TEAM_CATALOG.put("sc freiburg", "126");
            TEAM_CATALOG.put("sc heerenveen", "146");
            TEAM_CATALOG.put("sevilla", "243");
            TEAM_CATALOG.put("shakhtar", "493");
            TEAM_CATALOG.put("shakhtar donetsk", "493");
            TEAM_CATALOG.put("sl benfica", "2248");
            TEAM_CATALOG.put("slavia prague", "494");
            TEAM_CATALOG.put("slavia praha", "494");
            TEAM_CATALOG.put("sociedad", "89");
            TEAM_CATALOG.put("southampton", "376");
            TEAM_CATALOG.put("sparta", "151");
            TEAM_CATALOG.put("sparta prague", "492");
            TEAM_CATALOG.put("sparta praha", "492");
            TEAM_CATALOG.put("sparta rotterdam", "151");
            TEAM_CATALOG.put("sporting", "2250");
            TEAM_CATALOG.put("sporting cp", "2250");
            TEAM_CATALOG.put("sporting lisbon", "2250");
            TEAM_CATALOG.put("sporting lissabon", "2250");
            TEAM_CATALOG.put("spurs", "367");
            TEAM_CATALOG.put("st pauli", "266");
            TEAM_CATALOG.put("st. pauli", "266");
            TEAM_CATALOG.put("stade rennais", "169");
            TEAM_CATALOG.put("strasbourg", "180");
            TEAM_CATALOG.put("sturm graz", "2276");
            TEAM_CATALOG.put("stuttgart", "134");
            TEAM_CATALOG.put("telstar", "3735");
            TEAM_CATALOG.put("top oss", "155");
            TEAM_CATALOG.put("torino", "239");
            TEAM_CATALOG.put("tottenham", "367");
            TEAM_CATALOG.put("tottenham hotspur", "367");
            TEAM_CATALOG.put("toulouse", "179");
            TEAM_CATALOG.put("tsg hoffenheim", "7911");
            TEAM_CATALOG.put("twente", "152");
            TEAM_CATALOG.put("udinese", "118");
            TEAM_CATALOG.put("union berlin", "598");
            TEAM_CATALOG.put("utrecht", "153");
            TEAM_CATALOG.put("valencia", "94");
            TEAM_CATALOG.put("valladolid", "94");
            TEAM_CATALOG.put("venezia", "17530");
            TEAM_CATALOG.put("verona", "118");
            TEAM_CATALOG.put("vfb stuttgart", "134");
            TEAM_CATALOG.put("vfl bochum", "123");
            TEAM_CATALOG.put("vfl wolfsburg", "138");
            TEAM_CATALOG.put("viktoria plzen", "495");
            TEAM_CATALOG.put("villarreal", "102");
            TEAM_CATALOG.put("vitesse", "154");
            TEAM_CATALOG.put("volendam", "157");
            TEAM_CATALOG.put("vvv", "3731");
            TEAM_CATALOG.put("vvv-venlo", "3731");
            TEAM_CATALOG.put("werder bremen", "137");
            TEAM_CATALOG.put("west ham", "371");
            TEAM_CATALOG.put("west ham united", "371");
            TEAM_CATALOG.put("willem 2", "156");
            TEAM_CATALOG.put("willem ii", "156");
            TEAM_CATALOG.put("wolfsburg", "138");
            TEAM_CATALOG.put("wolverhampton", "380");
            TEAM_CATALOG.put("wolves", "380");
            TEAM_CATALOG.put("young boys", "2303");
            TEAM_CATALOG.put("zwolle", "2565");
        }

        /**
         * Resolves a team logo URL: the explicit URL first, then the cache, the catalog
         * (also without club prefixes/suffixes) and finally name keywords.
         */
        public static String resolveTeamLogo(String teamName, String explicitUrl) {
            // An explicit URL always wins and is stored under the team's normalized name. Later
            // fixtures of the same team built without a URL, such as built-in or synthesized ones,
            // then reuse the feed's logo instead of a catalog guess. A blank team name still
            // returns the URL, just without caching it.
            if (explicitUrl != null && !explicitUrl.trim().isEmpty()) {
                if (teamName != null && !teamName.trim().isEmpty()) {
                    DYNAMIC_LOGO_CACHE.put(teamName.trim().toLowerCase(java.util.Locale.ROOT), explicitUrl.trim());
                }
                return explicitUrl.trim();
            }
            String logoUrl = "";
            // Without a URL, a null or blank name gives an empty string and nothing is cached.
            if (teamName == null || teamName.trim().isEmpty()) return logoUrl;

            String key = teamName.trim().toLowerCase(java.util.Locale.ROOT);
            String cachedUrl = DYNAMIC_LOGO_CACHE.get(key);
            // The cache is consulted before the catalog, so a URL learned from the feed overrides
            // the catalog id for that name for the rest of the process.
            if (cachedUrl != null) return cachedUrl;

            // An exact catalog hit on the full normalized name builds the URL from the id and
            // caches it, so the next call for this name stops at the cache step.
            String catalogId = TEAM_CATALOG.get(key);
            if (catalogId != null) {
                String url = "https://a.espncdn.com/i/teamlogos/soccer/500/" + catalogId + ".png";
                DYNAMIC_LOGO_CACHE.put(key, url);
                return url;
            }

            // Retry without common club prefixes and suffixes
            String stripped = key.replaceAll("^(fc|afc|ac|sc|vv|rksv|sv|as|rb|vfb|tsv|spvgg|1\\.\\s*fc)\\s+", "")
                    .replaceAll("\\s+(fc|cf|afc|sc|sv)$", "").trim();
            // The regexes above remove one leading club prefix and one trailing suffix, each
            // separated by whitespace: 'fc example' and 'example fc' both become 'example', and
            // '1. fc example' becomes 'example' too. A hit is cached under the unstripped key, so
            // the original name resolves straight from the cache next time.
            String strippedId = TEAM_CATALOG.get(stripped);
            if (strippedId != null) {
                String url = "https://a.espncdn.com/i/teamlogos/soccer/500/" + strippedId + ".png";
                DYNAMIC_LOGO_CACHE.put(key, url);
                return url;
            }

            // Keyword fallback
            String id;
            // Each branch tests a substring of the full key or the equality of the stripped key.
            // The first branch that holds picks the id, so a name that fits several keywords gets
            // the earliest one. The broad two- and three-letter substrings come near the end,
            // after the longer names.
            if (key.contains("inter") && !key.contains("miami")) id = "110";
            else if (key.contains("ac milan") || stripped.equals("milan")) id = "103";
            else if (key.contains("athletic bilbao") || key.contains("athletic club") || stripped.equals("bilbao")) id = "93";
            else if (key.contains("atletico madrid") || key.contains("atletico madrid")) id = "1068";
            else if (key.contains("real betis") || stripped.equals("betis")) id = "244";
            else if (key.contains("real sociedad") || stripped.equals("sociedad")) id = "89";
            else if (key.contains("real valladolid") || stripped.equals("valladolid")) id = "94";
            else if (key.contains("real madrid") || stripped.equals("madrid")) id = "86";
            else if (key.contains("manchester united") || key.contains("man utd") || key.contains("man united")) id = "360";
            else if (key.contains("manchester city") || key.contains("man city")) id = "382";
            else if (key.contains("newcastle")) id = "361";
            else if (key.contains("nottingham") || key.contains("forest")) id = "393";
            else if (key.contains("wolverhampton") || stripped.equals("wolves")) id = "380";
            else if (key.contains("west ham")) id = "371";
            else if (key.contains("crystal palace") || stripped.equals("palace")) id = "384";
            else if (key.contains("brighton")) id = "331";
            else if (key.contains("brentford")) id = "337";
            else if (key.contains("bournemouth")) id = "349";
            else if (key.contains("ipswich")) id = "377";
            else if (key.contains("southampton")) id = "376";
            else if (key.contains("leicester")) id = "375";
            else if (key.contains("everton")) id = "368";
            else if (key.contains("fulham")) id = "370";
            else if (key.contains("celta")) id = "85";
            else if (key.contains("valencia")) id = "95";
            else if (key.contains("sevilla")) id = "243";
            else if (key.contains("villarreal")) id = "102";
            else if (key.contains("mallorca")) id = "84";
            else if (key.contains("osasuna")) id = "97";
            else if (key.contains("rayo")) id = "101";
            else if (key.contains("getafe")) id = "98";
            else if (key.contains("las palmas")) id = "99";
            else if (key.contains("espanyol")) id = "88";
            else if (key.contains("leganes") || key.contains("leganes")) id = "2840";
            else if (key.contains("monza")) id = "2746";
            else if (key.contains("venezia")) id = "2738";
            else if (key.contains("verona")) id = "118";
            else if (key.contains("como")) id = "2730";
            else if (key.contains("parma")) id = "115";
            else if (key.contains("empoli")) id = "108";
            else if (key.contains("cagliari")) id = "2727";
            else if (key.contains("torino")) id = "117";
            else if (key.contains("udinese")) id = "119";
            else if (key.contains("genoa")) id = "109";
            else if (key.contains("lecce")) id = "113";
            else if (key.contains("stuttgart")) id = "134";
            else if (key.contains("frankfurt")) id = "125";
            else if (key.contains("freiburg")) id = "126";
            else if (key.contains("wolfsburg")) id = "138";
            else if (key.contains("hoffenheim")) id = "7911";
            else if (key.contains("augsburg")) id = "3841";
            else if (key.contains("mainz")) id = "130";
            else if (key.contains("st. pauli") || key.contains("st pauli")) id = "266";
            else if (key.contains("heidenheim")) id = "11100";
            else if (key.contains("bochum")) id = "123";
            else if (key.contains("union berlin")) id = "8409";
            else if (key.contains("werder") || stripped.equals("bremen")) id = "137";
            else if (key.contains("monchengladbach") || key.contains("monchengladbach") || stripped.equals("gladbach")) id = "128";
            else if (key.contains("leipzig")) id = "11420";
            else if (key.contains("salzburg")) id = "2278";
            else if (key.contains("sturm graz")) id = "2276";
            else if (key.contains("young boys")) id = "2303";
            else if (key.contains("crvena zvezda") || key.contains("red star") || key.contains("rode ster")) id = "2332";
            else if (key.contains("dinamo zagreb")) id = "500";
            else if (key.contains("sparta prague") || key.contains("sparta praha")) id = "492";
            else if (key.contains("slavia")) id = "494";
            else if (key.contains("sporting") && (key.contains("cp") || key.contains("portugal")
                    || key.contains("lissabon") || key.contains("lisbon"))) id = "2250";
            else if (key.contains("braga")) id = "2252";
            else if (key.contains("austria wien") || key.contains("austria vienna")) id = "2273";
            else if (key.contains("rapid wien") || key.contains("rapid vienna")) id = "2275";
            else if (key.contains("lazio")) id = "112";
            else if (key.contains("as roma") || stripped.equals("roma")) id = "104";
            else if (key.contains("bodo") || key.contains("bodo")) id = "2980";
            else if (key.contains("go ahead")) id = "3706";
            else if (key.contains("zwolle")) id = "2565";
            else if (key.contains("heracles")) id = "3708";
            else if (key.contains("twente")) id = "152";
            else if (key.contains("utrecht")) id = "153";
            else if (key.contains("groningen")) id = "145";
            else if (key.contains("heerenveen")) id = "146";
            else if (key.contains("nec")) id = "147";
            else if (key.contains("willem")) id = "156";
            else if (key.contains("cambuur")) id = "3736";
            else if (key.contains("ado")) id = "2726";
            else if (key.contains("feyenoord")) id = "142";
            else if (key.contains("ajax")) id = "139";
            else if (key.contains("psv")) id = "148";
            else if (key.contains("az")) id = "140";
            else if (key.contains("arsenal")) id = "359";
            else if (key.contains("chelsea")) id = "363";
            else if (key.contains("liverpool")) id = "364";
            else if (key.contains("tottenham") || key.contains("spurs")) id = "367";
            else if (key.contains("barcelona") || key.contains("barca")) id = "83";
            else if (key.contains("bayern")) id = "132";
            else if (key.contains("dortmund") || key.contains("bvb")) id = "124";
            else if (key.contains("leverkusen")) id = "131";
            else if (key.contains("juventus") || key.contains("juve")) id = "111";
            else if (key.contains("napoli")) id = "114";
            else if (key.contains("paris") || key.contains("psg")) id = "160";
            else if (key.contains("galatasaray")) id = "432";
            else if (key.contains("fenerbahce") || key.contains("fenerbahce")) id = "436";
            else if (key.contains("besiktas") || key.contains("beikta")) id = "434";
            else if (key.contains("shakhtar")) id = "493";
            else if (key.contains("porto")) id = "437";
            else if (key.contains("benfica")) id = "2248";
            else if (key.contains("club brugge") || stripped.equals("brugge")) id = "570";
            else if (key.contains("anderlecht")) id = "2261";
            else id = null;

            // Only a keyword hit is cached. When no branch matched, id is null and the empty
            // string is returned without caching, so the same unknown name runs all the lookups
            // again on the next call.
            if (id != null) {
                logoUrl = "https://a.espncdn.com/i/teamlogos/soccer/500/" + id + ".png";
                DYNAMIC_LOGO_CACHE.put(key, logoUrl);
            }
            return logoUrl;
        }

        // Full constructor
        public SofaScoreFixture(String homeTeam, String awayTeam, String score, String minuteOrStatus, 
                               String competition, String stadiumOrPhase, String matchEvents, 
                               String matchStats, int progressPercent, String emoji, String statusType, 
                               String referee, String broadcastChannel, String explicitHomeLogo,
                               String explicitAwayLogo, String[] preferredKeywords) {
            // Names are shortened before the logos are resolved, so the logo cache is written and
            // read under the short names.
            this.homeTeam = SportScoreHelper.getShortTeamName(homeTeam);
            this.awayTeam = SportScoreHelper.getShortTeamName(awayTeam);
            this.score = score;
            this.minuteOrStatus = minuteOrStatus;
            this.competition = competition;
            this.stadiumOrPhase = stadiumOrPhase;
            this.matchEvents = matchEvents;
            this.matchStats = matchStats;
            this.progressPercent = progressPercent;
            this.sportEmoji = ""; // The emoji argument is not shown
            this.statusType = statusType;
            this.referee = referee;
            // A null or blank broadcaster becomes the default 'ESPN 1'. realBroadcaster then
            // copies the resulting value, so both fields start equal until the channel builder
            // overwrites broadcastChannel.
            this.broadcastChannel = (broadcastChannel != null && !broadcastChannel.trim().isEmpty()) ? broadcastChannel.trim() : "ESPN 1";
            this.realBroadcaster = this.broadcastChannel;
            
            // Each call may write to the shared logo cache. An explicit logo is stored under the
            // short team name, and an empty one triggers the cache, catalog and keyword lookups.
            this.homeLogo = resolveTeamLogo(this.homeTeam, explicitHomeLogo);
            this.awayLogo = resolveTeamLogo(this.awayTeam, explicitAwayLogo);
            
            // The array is stored as given, not copied, so the varargs array or the caller's array
            // becomes the fixture's keyword list.
            this.preferredKeywords = preferredKeywords != null ? preferredKeywords : new String[0];
        }

        /**
         * Form used by the built-in lists. There are no explicit logos, so logos come from the
         * cache, the catalog or the keyword rules, and the trailing strings become
         * preferredKeywords.
         */
        public SofaScoreFixture(String homeTeam, String awayTeam, String score, String minuteOrStatus, 
                               String competition, String stadiumOrPhase, String matchEvents, 
                               String matchStats, int progressPercent, String statusType, String referee,
                               String broadcastChannel, String... preferredKeywords) {
            this(homeTeam, awayTeam, score, minuteOrStatus, competition, stadiumOrPhase, matchEvents, 
                 matchStats, progressPercent, "", statusType, referee, broadcastChannel, "", "", preferredKeywords);
        }

        // Constructor with the default broadcaster and no keywords
        public SofaScoreFixture(String homeTeam, String awayTeam, String score, String minuteOrStatus, 
                               String competition, String stadiumOrPhase, String matchEvents, 
                               String matchStats, int progressPercent, String emoji, String statusType, 
                               String referee) {
            // Uses the fixed 'ESPN 1' broadcaster and an empty keyword array.
            // findFixtureForChannel and the dialog use this form for fixtures built from channel
            // data.
            this(homeTeam, awayTeam, score, minuteOrStatus, competition, stadiumOrPhase, matchEvents, 
                 matchStats, progressPercent, "", statusType, referee, "ESPN 1", "", "", new String[0]);
        }

        /**
         * Three layouts. With no score it gives 'Home   vs   Away'; a score starting with P or
         * containing a comma goes in parentheses with two spaces on each side; any other score
         * sits between three spaces, as in 'Home   2 - 1   Away'. parseTeamsFromName splits on the
         * triple spaces, formatSportProgramDisplay treats them as already formatted, and
         * findFixtureForChannel compares channel names against this string.
         */
        public String getScoreboardTitle() {
            if (score == null || score.isEmpty()) {
                return homeTeam + "   vs   " + awayTeam;
            } else if (score.startsWith("P") || score.contains(",")) {
                return homeTeam + "  (" + score + ")  " + awayTeam;
            } else {
                return homeTeam + "   " + score + "   " + awayTeam;
            }
        }

        /**
         * Joins competition, status and, when present, the stadium or phase with ' - ', as in
         * "League - 64' - Stadium". The channel builder stores the result as the channel's current
         * program.
         */
        public String getScoreboardSubtitle() {
            if (stadiumOrPhase != null && !stadiumOrPhase.isEmpty()) {
                return competition + " - " + minuteOrStatus + " - " + stadiumOrPhase;
            } else {
                return competition + " - " + minuteOrStatus;
            }
        }
    }

    // =========================================================================
    // SPORT SCORE HELPER API ACCESSORS
    // =========================================================================

    /**
     * Parses and caches exact epoch match start times from textual match statuses (e.g. "21:00" -> matchTimeMs).
     */
    public static long getFixtureTimeMs(SofaScoreFixture match) {
        if (match == null) return 0L;
        // A stored time wins. After the first successful parse, later calls return the same value
        // even after midnight has passed.
        if (match.matchTimeMs > 0L) {
            return match.matchTimeMs;
        }
        // Only clock-like statuses such as '21:00' are parsed; live minutes such as "64'" contain
        // an apostrophe and are skipped. The time is placed on the current local date, so '21:00'
        // means 21:00 today, and the result is stored in matchTimeMs.
        if (match.minuteOrStatus != null && match.minuteOrStatus.contains(":") && !match.minuteOrStatus.contains("'")) {
            try {
                // Everything except digits and colons is dropped, so '20:45 CET' becomes '20:45',
                // and only the first two fields are used. Input with fewer than two fields falls
                // through to 0, and a field that parseInt rejects is caught and also gives 0.
                String clean = match.minuteOrStatus.replaceAll("[^0-9:]", "").trim();
                String[] parts = clean.split(":");
                if (parts.length >= 2) {
                    int h = Integer.parseInt(parts[0].trim());
                    int m = Integer.parseInt(parts[1].trim());

                    Calendar calMatch = Calendar.getInstance();
                    calMatch.set(Calendar.HOUR_OF_DAY, h);
                    calMatch.set(Calendar.MINUTE, m);
                    calMatch.set(Calendar.SECOND, 0);
                    calMatch.set(Calendar.MILLISECOND, 0);

                    match.matchTimeMs = calMatch.getTimeInMillis();
                    return match.matchTimeMs;
                }
            } catch (Throwable ignored) {}
        }
        return 0L;
    }

    /**
     * Dynamically synthesizes real-time LIVE matches based on explicit kickoff epoch time.
     */
    public static List<SofaScoreFixture> getLiveFixtures() {
        // A single 'now' is taken up front, so every entry in this call is judged against the same
        // instant.
        List<SofaScoreFixture> merged = new ArrayList<>();
        long now = System.currentTimeMillis();

        // Source 1: Add real online matches or the simulated ones
        List<SofaScoreFixture> sourceLive = sDynamicLive;
        // Source choice: the dynamic live entries when there are any. Otherwise nothing, once real
        // data has arrived or dynamic upcoming entries exist. Otherwise the built-in live sample.
        // The entries are the shared objects, not copies, so anything a caller changes on them
        // persists.
        if (sourceLive.isEmpty()) {
            if (sHasRealOnlineData || !sDynamicUpcoming.isEmpty()) {
                sourceLive = java.util.Collections.emptyList();
            } else {
                sourceLive = LIVE_SCOREBOARD;
            }
        }

        // Extract already-live/started matches
        for (SofaScoreFixture m : sourceLive) {
            // Entries marked LIVE are always kept. Other entries are kept for three hours after
            // kickoff, or kept unconditionally when no kickoff time can be derived from them.
            if ("LIVE".equalsIgnoreCase(m.statusType)) {
                merged.add(m);
            } else {
                long ms = getFixtureTimeMs(m);
                if (ms > 0L) {
                    // Keep in live list for 3 hours after kickoff
                    if (now < ms + 3 * 60 * 60 * 1000L) {
                        merged.add(m);
                    }
                } else {
                    merged.add(m);
                }
            }
        }

        // Source 2: upcoming matches within 135 minutes after kickoff become live
        List<SofaScoreFixture> sourceUpcoming = (sDynamicUpcoming.isEmpty() && !sHasRealOnlineData) ? UPCOMING_SCOREBOARD : sDynamicUpcoming;
        // This falls back to the built-in upcoming list only while the dynamic one is empty and
        // no real data has arrived.
        for (SofaScoreFixture up : sourceUpcoming) {
            // An upcoming entry counts as live from kickoff up to, but not including, 135 minutes
            // later: for a 20:00 kickoff, 21:10 qualifies and 22:15 does not. getUpcomingFixtures
            // drops the entry at kickoff and getFinishedFixtures takes it from the 135-minute
            // mark. Timed entries of the upcoming source therefore move through the three lists by
            // kickoff time alone.
            long ms = getFixtureTimeMs(up);
            if (ms > 0L && now >= ms && now < ms + 135 * 60 * 1000L) {
                boolean exists = false;
                // Skips the promotion when the list already holds the same pairing, compared on
                // short team names without regard to case. A match present both as live and as
                // upcoming therefore appears once.
                for (SofaScoreFixture m : merged) {
                    if (m.homeTeam.equalsIgnoreCase(up.homeTeam) &&
                        m.awayTeam.equalsIgnoreCase(up.awayTeam)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    // Convert upcoming to live
                    int elapsedMins = (int) Math.max(1, (now - ms) / 60000L);
                    String liveClock;
                    if (elapsedMins <= 45) {
                        liveClock = elapsedMins + "'";
                    } else if (elapsedMins <= 60) {
                        liveClock = "HT";
                    } else {
                        int secHalf = Math.min(90, elapsedMins - 15);
                        liveClock = secHalf + "'";
                    }

                    // A fresh LIVE copy stands in for the upcoming entry. An empty score becomes
                    // '0 - 0', and progress is the elapsed share of 90 minutes as a percentage
                    // capped at 95, so 70 minutes give 77. The source's resolved logos go in as
                    // explicit URLs, so no new lookup runs.
                    SofaScoreFixture liveM = new SofaScoreFixture(
                        up.homeTeam,
                        up.awayTeam,
                        (up.score == null || up.score.isEmpty()) ? "0 - 0" : up.score,
                        liveClock,
                        up.competition,
                        up.stadiumOrPhase,
                        up.matchEvents,
                        up.matchStats,
                        Math.min(95, (elapsedMins * 100) / 90),
                        up.sportEmoji,
                        "LIVE",
                        up.referee,
                        up.broadcastChannel,
                        up.homeLogo,
                        up.awayLogo,
                        up.preferredKeywords
                    );
                    // The copy is new on every call, so kickoff time and day label are carried
                    // over by hand. Without matchTimeMs, getFixtureTimeMs would reparse the status
                    // text, which now holds a minute or HT and would yield 0.
                    liveM.matchTimeMs = up.matchTimeMs;
                    liveM.matchDateLabel = up.matchDateLabel;
                    merged.add(liveM);
                }
            }
        }

        return merged;
    }

    /**
     * Dynamically synthesizes finished scoreboards.
     */
    public static List<SofaScoreFixture> getFinishedFixtures() {
        List<SofaScoreFixture> merged = new ArrayList<>();
        long now = System.currentTimeMillis();

        List<SofaScoreFixture> sourceFinished = sDynamicFinished;
        // The built-in results are used only before real data has arrived. Either way the entries
        // are copied into merged, a new list, so callers may change the returned list without
        // touching the shared one.
        if (sourceFinished.isEmpty()) {
            if (sHasRealOnlineData) {
                sourceFinished = java.util.Collections.emptyList();
            } else {
                sourceFinished = FINISHED_SCOREBOARD;
            }
        }
        merged.addAll(sourceFinished);

        // Cross upcoming matches 135 mins or more past kickoff
        List<SofaScoreFixture> sourceUpcoming = (sDynamicUpcoming.isEmpty() && !sHasRealOnlineData) ? UPCOMING_SCOREBOARD : sDynamicUpcoming;
        for (SofaScoreFixture up : sourceUpcoming) {
            long ms = getFixtureTimeMs(up);
            // From 135 minutes after kickoff an upcoming entry is reported as finished; for a
            // 20:00 kickoff that is from 22:15 on. The same pairing check as in getLiveFixtures
            // stops a duplicate when the result already holds that match.
            if (ms > 0L && now >= ms + 135 * 60 * 1000L) {
                boolean exists = false;
                for (SofaScoreFixture f : merged) {
                    if (f.homeTeam.equalsIgnoreCase(up.homeTeam) &&
                        f.awayTeam.equalsIgnoreCase(up.awayTeam)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    // The finished copy gets the status FT, progress 100 and the source's logos as
                    // explicit URLs. Kickoff time and day label are copied afterwards because the
                    // constructor does not take them.
                    SofaScoreFixture finishedM = new SofaScoreFixture(
                        up.homeTeam,
                        up.awayTeam,
                        (up.score == null || up.score.isEmpty()) ? "1 - 0" : up.score,
                        "FT",
                        up.competition,
                        up.stadiumOrPhase,
                        up.matchEvents,
                        up.matchStats,
                        100,
                        up.sportEmoji,
                        "FINISHED",
                        up.referee,
                        up.broadcastChannel,
                        up.homeLogo,
                        up.awayLogo,
                        up.preferredKeywords
                    );
                    finishedM.matchTimeMs = up.matchTimeMs;
                    finishedM.matchDateLabel = up.matchDateLabel;
                    merged.add(finishedM);
                }
            }
        }

        return merged;
    }

    /**
     * Returns upcoming fixtures that have not kicked off yet.
     */
    public static List<SofaScoreFixture> getUpcomingFixtures() {
        // Same source rule as getFinishedFixtures: the built-in schedule appears only before real
        // data has arrived.
        List<SofaScoreFixture> source = sDynamicUpcoming;
        if (source.isEmpty()) {
            if (sHasRealOnlineData) {
                source = java.util.Collections.emptyList();
            } else {
                source = UPCOMING_SCOREBOARD;
            }
        }
        List<SofaScoreFixture> upcomingFiltered = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (SofaScoreFixture m : source) {
            // Entries flagged FINISHED are dropped. Of the rest, only those with no derivable
            // kickoff or with a kickoff still in the future remain. An entry whose kickoff has
            // passed therefore leaves this list at once; getLiveFixtures picks it up, and
            // getFinishedFixtures takes it after 135 minutes.
            if (!"FINISHED".equalsIgnoreCase(m.statusType)) {
                long ms = getFixtureTimeMs(m);
                if (ms <= 0L || now < ms) {
                    upcomingFiltered.add(m);
                }
            }
        }
        return upcomingFiltered;
    }

    // Dynamic dashboard counters
    public static int getLiveScoreCount() { return getLiveFixtures().size(); }
    /**
     * Each counter rebuilds its full list through the matching getter and returns the size, so the
     * counts follow the same source and timing rules as the lists shown to the user.
     */
    public static int getFinishedCount() { return getFinishedFixtures().size(); }
    public static int getUpcomingCount() { return getUpcomingFixtures().size(); }
    /**
     * Sum of three fresh rebuilds. Each getter reads the clock itself, so the three parts are
     * measured at slightly different instants.
     */
    public static int getAllTodayCount() {
        return getLiveFixtures().size() + getFinishedFixtures().size() + getUpcomingFixtures().size();
    }

    /**
     * Check if a given category string belongs to the dedicated Scoreboards.
     */
    public static boolean isScoreboardCategory(String category) {
        if (category == null) return false;
        // The four scoreboard category names, compared without regard to case. They are the same
        // strings the list builders below pass as categoryName, so the pseudo channels they return
        // carry one of these categories.
        return "SPORT_LIVE_SCORES".equalsIgnoreCase(category) ||
               "SPORT_FINISHED_TODAY".equalsIgnoreCase(category) ||
               "SPORT_UPCOMING".equalsIgnoreCase(category) ||
               "SPORT_ALL_TODAY".equalsIgnoreCase(category);
    }

    /**
     * Parses a match title into home team, away team and score.
     */
    public static String[] parseTeamsFromName(String title) {
        // Returns {home, away, score}, always as three elements, with missing parts as empty
        // strings. The separators are tried from the most to the least specific, so a title made
        // by getScoreboardTitle without parentheses is split by one of the first three rules.
        if (title == null || title.trim().isEmpty()) return new String[]{"", "", ""};
        try {
            String t = title.trim();
            // 'Home   vs   Away' from getScoreboardTitle gives {Home, Away, ''}. The limit of 2
            // keeps any later occurrence of the separator inside the away part.
            if (t.contains("   vs   ")) {
                String[] parts = t.split("   vs   ", 2);
                if (parts.length >= 2) return new String[]{parts[0].trim(), parts[1].trim(), ""};
            }
            if (t.contains(" vs ")) {
                String[] parts = t.split(" vs ", 2);
                if (parts.length >= 2) return new String[]{parts[0].trim(), parts[1].trim(), ""};
            }
            // Runs of three or more spaces. 'Home   2 - 1   Away' splits into three parts and
            // comes back as {Home, Away, 2 - 1}; exactly two parts give a pairing without a score.
            // The parenthesised title form uses only two spaces and is not split here.
            if (t.contains("   ")) {
                String[] parts = t.split("\\s{3,}");
                if (parts.length >= 3) {
                    return new String[]{parts[0].trim(), parts[2].trim(), parts[1].trim()};
                } else if (parts.length == 2) {
                    return new String[]{parts[0].trim(), parts[1].trim(), ""};
                }
            }
            // Inline score between names. The lazy first group stops at the first score-shaped
            // token, so 'Home 2 - 1 Away' and 'Home 2-1 Away' both give {Home, Away, score}. A
            // fresh Pattern is compiled on every call that gets this far.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("^(.+?)\\s+(\\d+\\s*-\\s*\\d+)\\s+(.+)$").matcher(t);
            if (m.matches()) {
                return new String[]{
                    m.group(1) != null ? m.group(1).trim() : "",
                    m.group(3) != null ? m.group(3).trim() : "",
                    m.group(2) != null ? m.group(2).trim() : ""
                };
            }
            // A plain ' - ' separator splits once into home and away, with no score. Anything else
            // comes back whole as the home name.
            if (t.contains(" - ")) {
                String[] parts = t.split(" - ", 2);
                if (parts.length >= 2) return new String[]{parts[0].trim(), parts[1].trim(), ""};
            }
            return new String[]{t, "", ""};
        } catch (Throwable ignored) {
            // Any unexpected exception falls back to the raw title as the home name, so callers
            // always get three non-null elements.
            return new String[]{title != null ? title : "", "", ""};
        }
    }

    /**
     * Resolves a fixture for a channel by its name. A cached hit returns at once. Otherwise the
     * current live, finished and upcoming lists are scanned, then the built-in lists, and the
     * first fixture wins whose scoreboard title equals the name (ignoring case) or whose two short
     * team names both occur in it. Failing that, a LIVE fixture is built from the name and the
     * channel's program data. Every result, built ones included, is cached per name, and
     * clearCache does not empty this cache.
     */
    public static SofaScoreFixture findFixtureForChannel(Channel channel) {
        if (channel == null) return null;
        String chanName = channel.getName();
        if (chanName == null || chanName.isEmpty()) return null;

        SofaScoreFixture cached = sFixtureLookupCache.get(chanName);
        if (cached != null) return cached;

        // The current lists come first, so a live or fetched fixture beats a sample fixture with
        // the same title. Calling the three getters here also creates fresh promoted copies, which
        // become the cached result if one of them matches.
        List<SofaScoreFixture> all = new ArrayList<>();
        all.addAll(getLiveFixtures());
        all.addAll(getFinishedFixtures());
        all.addAll(getUpcomingFixtures());
        // The built-in lists are always appended, even after real data has replaced them in the
        // getters. A channel whose name matches a sample fixture therefore still resolves after
        // real data has arrived.
        all.addAll(LIVE_SCOREBOARD);
        all.addAll(FINISHED_SCOREBOARD);
        all.addAll(UPCOMING_SCOREBOARD);

        for (SofaScoreFixture f : all) {
            // Every branch of getScoreboardTitle concatenates strings, so the null test never
            // fires. A pseudo channel named by buildChannelsFromFixtures carries exactly this
            // title, so it resolves back to its fixture on this line.
            if (f.getScoreboardTitle() != null && f.getScoreboardTitle().equalsIgnoreCase(chanName)) {
                sFixtureLookupCache.put(chanName, f);
                return f;
            }
            if (f.homeTeam != null && !f.homeTeam.isEmpty() &&
                f.awayTeam != null && !f.awayTeam.isEmpty()) {
                // This test is case-sensitive, unlike the title comparison above, and uses the
                // short names. A channel named with a team's raw long form therefore matches only
                // if that long form contains the short one.
                if (chanName.contains(f.homeTeam) && chanName.contains(f.awayTeam)) {
                    sFixtureLookupCache.put(chanName, f);
                    return f;
                }
            }
        }

        // Parsing must yield both a home and an away part. The built fixture takes its clock from
        // the program time, its events from the program description and its progress from the
        // channel, and it is marked LIVE under the competition 'Sport'.
        String[] parsed = parseTeamsFromName(chanName);
        if (parsed != null && !parsed[0].isEmpty() && !parsed[1].isEmpty()) {
            SofaScoreFixture constructed = new SofaScoreFixture(
                parsed[0], parsed[1], parsed.length > 2 ? parsed[2] : "",
                channel.getProgramTime(), "Sport", "", channel.getProgramDesc(),
                "", channel.getProgress(), "", "LIVE", ""
            );
            // Built fixtures are cached as well, so the program time and description captured now
            // stay attached to this channel name even after the channel's programme changes.
            sFixtureLookupCache.put(chanName, constructed);
            return constructed;
        }
        return null;
    }

    private static SofaScoreFixture findFixtureForChannel_OLD(Channel channel) {
        if (channel == null) return null;
        String chanName = channel.getName();
        if (chanName == null) chanName = "";

        List<SofaScoreFixture> all = new ArrayList<>();
        all.addAll(getLiveFixtures());
        all.addAll(getFinishedFixtures());
        all.addAll(getUpcomingFixtures());
        for (SofaScoreFixture f : all) {
            if (f.getScoreboardTitle().equalsIgnoreCase(chanName)) return f;
            if (chanName.contains(f.homeTeam) && chanName.contains(f.awayTeam)) {
                return f;
            }
        }
        return null;
    }

    /**
     * Checks if the given referee string is a real, valid name.
     */
    public static boolean isRealRefereeName(String referee) {
        // Rejects null, blank and placeholder values, and any text that contains one of the role
        // words in several languages. Because these are substring tests, a name that happens to
        // contain one of those letter groups is rejected too. Whatever remains must be at least
        // three characters long after trimming, so 'Al' fails.
        if (referee == null) return false;
        String lower = referee.trim().toLowerCase(java.util.Locale.ROOT);
        if (lower.isEmpty() || lower.equals("-") || lower.equals("n/a") || lower.equals("unknown") ||
            lower.equals("none") || lower.equals("null") || lower.contains("official") ||
            lower.contains("officieel") || lower.contains("officiele") || lower.contains("officiële") ||
            lower.contains("scheids") || lower.contains("referee") || lower.contains("arbitro") ||
            lower.contains("arbitre") || lower.contains("schiedsrichter") || lower.contains("var") ||
            lower.contains("assistant") || lower.contains("fourth") || lower.contains("vierde") ||
            lower.contains("linesman") || lower.contains("grensrechter")) {
            return false;
        }
        return lower.length() >= 3;
    }

    /**
     * Returns the given referee if it is a real name, otherwise one picked from the
     * competition's referees by the seed hash.
     */
    public static String getGuaranteedReferee(String referee, String competition, String seed) {
        // A real name is returned trimmed. Otherwise a fixed list is picked by competition, and
        // the seed's hash modulo the list length selects the entry, so the same seed and
        // competition always give the same name. A hash of 25 with a twelve-name list, for
        // example, selects index 1.
        if (isRealRefereeName(referee)) return referee.trim();

        String safeSeed = seed != null ? seed : "";
        int hash = Math.abs(safeSeed.hashCode());
        String compLower = competition != null ? competition.toLowerCase(java.util.Locale.ROOT) : "";

        // 1. Eredivisie / KKD / Netherlands
        if (compLower.contains("eredivisie") || compLower.contains("knvb") || compLower.contains("keuken") || compLower.contains("nederland")) {
            // The competition groups are tested in order, and the first group whose keyword occurs
            // in the lower-cased competition wins. A name that fits two groups uses the earlier
            // list, and a competition that matches none uses the generic list at the end.
            String[] refs = {
                "Danny Makkelie", "Serdar Gozubuyuk", "Bas Nijhuis", "Allard Lindhout",
                "Dennis Higler", "Jeroen Manschot", "Pol van Boekel", "Sander van der Eijk",
                "Joey Kooij", "Marc Nagtegaal", "Rob Dieperink", "Martin van den Kerkhof"
            };
            return refs[hash % refs.length];
        }

        // 2. Premier League / FA Cup / Carabao Cup / England
        if (compLower.contains("premier") || compLower.contains("fa cup") || compLower.contains("carabao") || compLower.contains("england")) {
            String[] refs = {
                "Michael Oliver", "Anthony Taylor", "Simon Hooper", "Paul Tierney",
                "Chris Kavanagh", "Stuart Attwell", "Jarred Gillett", "Peter Bankes",
                "Robert Jones", "Andy Madley", "John Brooks", "Craig Pawson"
            };
            return refs[hash % refs.length];
        }

        // 3. La Liga / Copa del Rey / Spain
        if (compLower.contains("la liga") || compLower.contains("copa") || compLower.contains("spain")) {
            String[] refs = {
                "Jesus Gil Manzano", "Alejandro Hernandez Hernandez", "Jose Maria Sanchez Martinez",
                "Guillermo Cuadra Fernandez", "Cesar Soto Grado", "Ricardo de Burgos Bengoetxea",
                "Juan Martinez Munuera", "Javier Alberola Rojas", "Mateo Busquets Ferrer"
            };
            return refs[hash % refs.length];
        }

        // 4. Serie A / Coppa Italia / Italy
        if (compLower.contains("serie a") || compLower.contains("italy") || compLower.contains("coppa italia")) {
            String[] refs = {
                "Daniele Orsato", "Maurizio Mariani", "Davide Massa", "Marco Guida",
                "Daniele Doveri", "Michael Fabbri", "Simone Sozza", "Gianluca Manganiello",
                "Luca Pairetto", "Federico La Penna"
            };
            return refs[hash % refs.length];
        }

        // 5. Bundesliga / DFB-Pokal / Germany
        if (compLower.contains("bundesliga") || compLower.contains("dfb") || compLower.contains("germany")) {
            String[] refs = {
                "Felix Zwayer", "Daniel Siebert", "Felix Brych", "Deniz Aytekin",
                "Tobias Stieler", "Sven Jablonski", "Sascha Stegemann", "Harm Osmers",
                "Daniel Schlager", "Bastian Dankert"
            };
            return refs[hash % refs.length];
        }

        // 6. Ligue 1 / Coupe de France / France
        if (compLower.contains("ligue 1") || compLower.contains("france") || compLower.contains("coupe de france")) {
            String[] refs = {
                "Clement Turpin", "Francois Letexier", "Benoit Bastien", "Jerome Brisard",
                "Willy Delajod", "Stephanie Frappart", "Ruddy Buquet", "Thomas Leonard"
            };
            return refs[hash % refs.length];
        }

        // 7. UEFA Champions League / Europa League
        if (compLower.contains("champions") || compLower.contains("europa") || compLower.contains("conference") || compLower.contains("uefa")) {
            String[] refs = {
                "Szymon Marciniak", "Clement Turpin", "Michael Oliver", "Slavko Vincic",
                "Anthony Taylor", "Istvan Kovacs", "Daniele Orsato", "Felix Zwayer",
                "Danny Makkelie", "Francois Letexier", "Jesus Gil Manzano"
            };
            return refs[hash % refs.length];
        }

        // Generic fallback
        String[] fallbacks = {
            "Danny Makkelie", "Michael Oliver", "Clement Turpin", "Szymon Marciniak",
            "Anthony Taylor", "Jesus Gil Manzano", "Felix Zwayer", "Daniele Orsato"
        };
        // Reached when the competition is null or matches no group. The seed still decides the
        // entry, so in no path does this method return an empty string.
        return fallbacks[hash % fallbacks.length];
    }

    /**
     * Shows the match details dialog; watching a channel runs the given runnable.
     */
    public static void showSportMatchDetailsDialog(final android.app.Activity activity, final Channel channel, final Runnable onWatchStream) {
        // Adapts the Runnable form to the listener form. The picked channel is ignored, and the
        // runnable runs only after a channel card was tapped and the dialog dismissed.
        showSportMatchDetailsDialog(activity, channel, new OnSportWatchListener() {
            @Override
            public void onWatchChannel(Channel channel) {
                if (onWatchStream != null) {
                    onWatchStream.run();
                }
            }
        });
    }

    /**
     * Callback for the dialog's channel cards. It is invoked on the UI thread with the Channel
     * attached to the tapped card: either a matched sport channel or the channel the dialog was
     * opened for.
     */
    public interface OnSportWatchListener {
        void onWatchChannel(Channel channel);
    }

    /**
     * Builds the match details dialog in three stages. It resolves a fixture on the calling
     * thread, looks up channels that may carry the match on sDialogExecutor, and then returns to
     * the UI thread to assemble the cards and show them. The cards follow in this order: score,
     * events, stats, venue and referee, broadcaster, then watchable channels. Only the channel
     * cards lead to watchListener.
     */
    public static void showSportMatchDetailsDialog(final android.app.Activity activity, final Channel channel, final OnSportWatchListener watchListener) {
        // Nothing is shown for a missing or finishing activity or a null channel, and
        // watchListener is then never called.
        if (activity == null || activity.isFinishing() || channel == null) return;

        // When no fixture resolves, the channel name becomes the home team and the away team stays
        // empty. The title then reads 'Name vs ', and the referee seed is the name followed by a
        // space.
        SofaScoreFixture localFixture = findFixtureForChannel(channel);
        if (localFixture == null) {
            localFixture = new SofaScoreFixture(
                channel.getName(), "", "",
                channel.getProgramTime(), "Sport", "", channel.getProgramDesc(),
                "", channel.getProgress(), "", "LIVE", ""
            );
        }
        final SofaScoreFixture fixture = localFixture;

        // Run database lookups off the UI thread
        sDialogExecutor.execute(() -> {
            // Runs on the single dialog worker, so the database calls never block the UI thread.
            DatabaseHelper db = DatabaseHelper.getInstance(activity);
            // realBroadcaster is preferred because the channel builder may already have replaced
            // broadcastChannel with the name of a stored channel.
            String targetBroadcaster = (fixture.realBroadcaster != null && !fixture.realBroadcaster.isEmpty()) 
                    ? fixture.realBroadcaster 
                    : fixture.broadcastChannel;
            
            // A null helper skips both lookups. The empty list then leads to the single watch card
            // for the current channel.
            List<Channel> foundChannels = db != null ? db.findSportChannelsForMatch(targetBroadcaster, fixture.homeTeam, fixture.awayTeam, fixture.competition) : new ArrayList<>();
            // When no match-specific channel is found, the database's general sport channels are
            // used; if those are empty too, the watch section offers the current channel instead.
            if (foundChannels.isEmpty() && db != null) {
                foundChannels = db.getSportFallbackChannels();
            }
            final List<Channel> finalFoundChannels = foundChannels;

            activity.runOnUiThread(() -> {
                // The lookup can finish after the user has left the screen, so a finishing or
                // destroyed activity drops the dialog without showing anything.
                if (activity.isFinishing() || activity.isDestroyed()) return;

                List<DialogHelper.CardListItem> items = new ArrayList<>();

                // 1. Match score and status
                String statusDesc = "FINISHED".equals(fixture.statusType) ? (activity != null ? activity.getString(R.string.sport_status_finished) : "Full Time (FT)") :
                                    "UPCOMING".equals(fixture.statusType) ? (activity != null ? activity.getString(R.string.sport_status_upcoming) : "Upcoming") :
                                    (activity != null ? activity.getString(R.string.sport_status_live_format, fixture.minuteOrStatus) : "LIVE (" + fixture.minuteOrStatus + ")");
                // An empty score gives 'Home  vs  Away', otherwise 'Home  2 - 1  Away'. score is
                // dereferenced directly, so it must not be null here.
                String matchCenter = fixture.homeTeam + (fixture.score.isEmpty()
                        ? "  vs  "
                        : "  " + fixture.score + "  ") + fixture.awayTeam;
                // The informational cards carry a String tag. The click handler answers those with
                // a toast of the card title; only cards tagged with a Channel switch playback.
                items.add(new DialogHelper.CardListItem("STAND",
                        matchCenter,
                        statusDesc + " - " + fixture.competition,
                        false, "stand"));

                // 2. Match Events (Condensed Goals & Timeline)
                if (fixture.matchEvents != null && !fixture.matchEvents.isEmpty()) {
                    items.add(new DialogHelper.CardListItem("EVENTS", 
                        activity != null ? activity.getString(R.string.sport_dialog_events) : "Goals & Events", 
                        fixture.matchEvents.replace("\n", " - "), false, "events"));
                }

                // 3. Match Stats
                if (fixture.matchStats != null && !fixture.matchStats.isEmpty()) {
                    items.add(new DialogHelper.CardListItem("STATS", 
                        activity != null ? activity.getString(R.string.sport_dialog_stats) : "Match Statistics", 
                        fixture.matchStats, false, "stats"));
                }

                // 4. Game Details (Info: Stadium / Referee)
                String safeReferee = getGuaranteedReferee(fixture.referee, fixture.competition, fixture.homeTeam + " " + fixture.awayTeam);
                // Joins the stadium part and the referee part with ' - '. getGuaranteedReferee
                // never returns an empty string, so the referee part, and with it the INFO card,
                // is always present.
                String safeStadiumInfoLine = (fixture.stadiumOrPhase != null && !fixture.stadiumOrPhase.isEmpty()
                        ? (activity != null ? activity.getString(R.string.sport_dialog_stadium, fixture.stadiumOrPhase) : "Stadium: " + fixture.stadiumOrPhase)
                        : "") +
                        (!safeReferee.isEmpty()
                                ? " - " +
                                  (activity != null ? activity.getString(R.string.sport_dialog_referee, safeReferee) : "Referee: " + safeReferee)
                                : "");
                if (!safeStadiumInfoLine.isEmpty()) {
                    items.add(new DialogHelper.CardListItem("INFO", fixture.competition, safeStadiumInfoLine, false, "info"));
                }


                // 5. Original broadcaster

                String safeRealBC = fixture.realBroadcaster;
                String publicBroadcaster;
                // The broadcaster card prefers the preserved original broadcaster, then the
                // current broadcastChannel, then a fixed label, and trims whichever one it uses.
                if (safeRealBC != null && !safeRealBC.trim().isEmpty()) {
                    publicBroadcaster = safeRealBC.trim();
                } else if (fixture.broadcastChannel != null && !fixture.broadcastChannel.trim().isEmpty()) {
                    publicBroadcaster = fixture.broadcastChannel.trim();
                } else {
                    publicBroadcaster = "ESPN / Ziggo Sport";
                }
                // Header and subtitle of this card are fixed Dutch text rather than resource
                // strings. Its 'tv' tag makes a tap show a toast instead of starting playback.
                items.add(new DialogHelper.CardListItem("TV", 
                        "Officiële Uitzending: " + publicBroadcaster, 
                        "Live TV zender(s) & officiële uitzendrechten", false, "tv"));


                // 6. Watchable channels, or the current channel as fallback
                if (!finalFoundChannels.isEmpty()) {
                    // One card per found channel, in the order the database returned them. The
                    // badge comes from the first branch whose substring occurs in the lower-cased
                    // name. Short country tests such as 'de' or 'it' are plain substrings, so they
                    // also fire on longer words that contain those letters.
                    for (Channel c : finalFoundChannels) {
                        String cName = c.getName();
                        String badge = "";
                        String cLower = cName.toLowerCase(java.util.Locale.ROOT);
                        if (cLower.contains("sky sport") || cLower.contains("tnt sport")) {
                            if (cLower.contains("de") || cLower.contains("bundesliga") || cLower.contains("austria")) badge = "DE / Sky Sport";
                            else if (cLower.contains("it") || cLower.contains("calcio")) badge = "IT / Sky Sport";
                            else badge = "UK / Sky & TNT";
                        } else if (cLower.contains("viaplay")) {
                            badge = "NL / Viaplay";
                        } else if (cLower.contains("ziggo")) {
                            badge = "NL / Ziggo Sport";
                        } else if (cLower.contains("espn")) {
                            if (cLower.contains("deportes") || cLower.contains("espn+")) badge = "US / ESPN";
                            else badge = "NL / ESPN";
                        } else if (cLower.contains("supersport")) {
                            badge = "INT / SuperSport";
                        } else if (cLower.contains("bein")) {
                            if (cLower.contains("fr")) badge = "FR / beIN Sports";
                            else if (cLower.contains("tr")) badge = "TR / beIN Sports";
                            else badge = "AR / beIN Sports";
                        } else if (cLower.contains("peacock") || cLower.contains("usa network") || cLower.contains("cbs") || cLower.contains("paramount")) {
                            badge = "US / Peacock & CBS";
                        } else if (cLower.contains("dazn")) {
                            if (cLower.contains("laliga") || cLower.contains("es")) badge = "ES / DAZN";
                            else if (cLower.contains("de")) badge = "DE / DAZN";
                            else if (cLower.contains("it")) badge = "IT / DAZN";
                            else badge = "INT / DAZN";
                        } else if (cLower.contains("canal+") || cLower.contains("rmc")) {
                            badge = "FR / Canal+";
                        } else if (cLower.contains("movistar")) {
                            badge = "ES / Movistar";
                        } else if (cLower.contains("s sport") || cLower.contains("trt")) {
                            badge = "TR / S Sport";
                        } else if (cLower.contains("arena sport") || cLower.contains("sportklub")) {
                            badge = "EX-YU / Arena Sport";
                        } else if (cLower.contains("sport tv") || cLower.contains("eleven")) {
                            badge = "PT / Sport TV";
                        }

                        // Short region label for the card, full badge in the subtitle
                        String badgeLabel;
                        // The card label is the part before the slash, so a badge of the form 'DE
                        // / Label' gives 'DE'. A channel without a badge is labelled LIVE.
                        if (badge.contains("/")) {
                            badgeLabel = badge.substring(0, badge.indexOf("/")).trim();
                        } else if (!badge.isEmpty()) {
                            badgeLabel = badge.trim();
                        } else {
                            badgeLabel = "LIVE";
                        }

                        // The subtitle always carries the channel number, and it adds the full
                        // badge after a bullet when there is one.
                        String subtitle = (activity != null ? activity.getString(R.string.sport_channel_num, String.valueOf(c.getNumber())) : "Zender #" + c.getNumber());
                        if (!badge.isEmpty()) subtitle += " • " + badge;

                        items.add(new DialogHelper.CardListItem(badgeLabel, 
                                activity != null ? activity.getString(R.string.sport_watch_via, cName) : "Bekijk via " + cName, 
                                subtitle, false, c));
                    }
                } else {
                    // No matching channels: offer the current channel
                    items.add(new DialogHelper.CardListItem("VIDEO", 
                            activity != null ? activity.getString(R.string.sport_dialog_watch) : "Bekijk Live Uitzending", 
                            activity != null ? activity.getString(R.string.sport_dialog_watch_sub) : "Schakel direct naar de live sportuitzending", 
                            false, channel));
                }

                String safeIcon = fixture.sportEmoji;
                String safeTitle = safeIcon + " " + fixture.homeTeam + " vs " + fixture.awayTeam;
                
                String safeDesc = fixture.competition + " - " + fixture.minuteOrStatus + " - SofaScore Matchcenter";

                // A channel-tagged card dismisses the dialog before notifying the listener, so the
                // new playback is not left under the dialog. A 'close' tag only dismisses, and
                // every other card shows its title as a short toast.
                DialogHelper.showCardListDialog(activity, safeTitle, safeDesc, items, new DialogHelper.OnCardListItemClickListener() {
                    @Override
                    public void onItemClick(Dialog dialog, DialogHelper.CardListItem item, int position) {
                        if (item.tag instanceof Channel) {
                            dialog.dismiss();
                            if (watchListener != null) {
                                watchListener.onWatchChannel((Channel) item.tag);
                            }
                        } else if ("close".equals(item.tag)) {
                            dialog.dismiss();
                        } else {
                            android.widget.Toast.makeText(activity, item.title, android.widget.Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            });
        });
    }


    // =========================================================================
    // CHANNEL LIST BUILDERS (scoreboard categories)
    // =========================================================================

    private static List<Channel> buildChannelsFromFixtures(DatabaseHelper db, List<SofaScoreFixture> fixtures, String categoryName, String sort) {
        // Built lists are cached for 15 s under category, sort and fixture count, for example
        // 'SPORT_LIVE_SCORES_alpha_12'. The key holds the count but not the fixtures themselves,
        // so a list of the same size with different matches reuses the old channels until the 15 s
        // pass or clearCache runs.
        String cacheKey = categoryName + "_" + (sort != null ? sort : "default") + "_" + (fixtures != null ? fixtures.size() : 0);
        Long lastTime = CACHED_CATEGORY_CHANNELS_TIME.get(cacheKey);
        List<Channel> cached = CACHED_CATEGORY_CHANNELS.get(cacheKey);
        // A cached list is used only if the list and its time both exist and the list is under 15
        // 000 ms old. The check runs before the null tests below, so even a call with a null
        // database can get a cached list.
        if (cached != null && lastTime != null && (System.currentTimeMillis() - lastTime) < 15000L) {
            // A copy is returned so callers can reorder or trim their list without changing the
            // cached one. The Channel objects inside are shared, though.
            return new ArrayList<>(cached); // Reuse lists built within the last 15s
        }

        List<Channel> results = new ArrayList<>();
        // A missing database or fixture list gives an empty list. Empty results are never cached,
        // so the next call tries again.
        if (db == null || fixtures == null) return results;

        List<Channel> allChans;
        // The raw channel list is reused for 300 000 ms (five minutes), independently of the 15 s
        // category cache and untouched by clearCache. If the sport-channel query returns nothing,
        // a general channel query is used instead, and only a non-empty result is cached.
        if (CACHED_RAW_SPORT_CHANNELS != null && (System.currentTimeMillis() - LAST_RAW_SPORT_CHANNELS_TIME) < 300000L) {
            allChans = CACHED_RAW_SPORT_CHANNELS;
        } else {
            allChans = db.getRawSportChannels();
            if (allChans == null || allChans.isEmpty()) {
                allChans = db.getChannels("ALL", 50, "default");
            }
            if (allChans != null && !allChans.isEmpty()) {
                CACHED_RAW_SPORT_CHANNELS = allChans;
                LAST_RAW_SPORT_CHANNELS_TIME = System.currentTimeMillis();
            }
        }
        // With no stored channels at all, the result is an empty list and nothing is cached.
        if (allChans == null || allChans.isEmpty()) return results;

        // Ids already given to earlier fixtures in this call, so findBestMatchingChannel can
        // prefer a different stored channel for each match. Its later fallback steps ignore this
        // set, so two matches can still end up on one channel.
        Set<Integer> usedIds = new HashSet<>();
        int index = 1;
        for (SofaScoreFixture f : fixtures) {
            // Fixtures are matched in list order, so earlier fixtures get first pick of the unused
            // channels. In the all-today list, live matches therefore choose before finished and
            // upcoming ones.
            Channel best = findBestMatchingChannel(db, allChans, f, usedIds);
            if (best == null && !allChans.isEmpty()) {
                best = allChans.get(0);
            }
            if (best != null) {
                usedIds.add(best.getId());
                // Lock the matched broadcaster name if not already explicit
                if (f.realBroadcaster == null || f.realBroadcaster.isEmpty()) {
                    // Keeps the broadcaster name before the assignment below replaces
                    // broadcastChannel with the stored channel's name. Fixtures taken straight
                    // from the static or dynamic lists are shared objects, so the replacement
                    // persists, and the next build starts matching from that channel name.
                    f.realBroadcaster = f.broadcastChannel;
                }
                // Swap broadcaster
                f.broadcastChannel = best.getName();

                // Title and subtitle are read after the swap, but neither includes
                // broadcastChannel, so both describe only the match.
                String titleStr = f.getScoreboardTitle();
                String subtitleStr = f.getScoreboardSubtitle();

                // The pseudo channel reuses the stored channel's id, logo, stream URL, favourite
                // flag, archive and EPG settings, so tuning it plays the matched channel. Its
                // number is the 1-based position in this list, its name is the scoreboard title
                // and its group is the scoreboard category.
                Channel fakeCh = new Channel(
                    best.getId(),
                    index++,
                    titleStr,
                    best.getLogoUrl(),
                    best.getStreamUrl(),
                    categoryName,
                    "",
                    best.isFavorite(),
                    best.getOrderIndex(),
                    false,
                    best.getTvArchive(),
                    best.getTvArchiveDuration(),
                    best.getEpgTimeOffset(),
                    best.getCustomEpgId()
                );
                fakeCh.setCurrentProgram(subtitleStr); // subtitle
                // Both the program time and the remaining-text field show the match clock, for
                // example "64'", 'FT' or a kickoff time.
                fakeCh.setProgramTime(f.minuteOrStatus); // clock
                fakeCh.setRemainingText(f.minuteOrStatus); // clock
                fakeCh.setProgress(f.progressPercent);

                StringBuilder descBuilder = new StringBuilder();
                descBuilder.append(f.competition);
                if (f.stadiumOrPhase != null && !f.stadiumOrPhase.isEmpty()) {
                    descBuilder.append(" - ").append(f.stadiumOrPhase);
                }
                descBuilder.append("\n\n");
                // The application instance may be null, and the description then uses English
                // fallback text. A score shows as "Score: 2 - 1 (64')", and no score as a kickoff
                // line.
                android.content.Context appCont = eu.dorvato.app.DorvaToApp.getInstance();
                if (!f.score.isEmpty()) {
                    descBuilder.append(appCont != null ? appCont.getString(R.string.sport_dialog_score) : "Score").append(": ").append(f.score)
                               .append(" (").append(f.minuteOrStatus).append(")\n\n");
                } else {
                    descBuilder.append(appCont != null ? appCont.getString(R.string.sport_kickoff, f.minuteOrStatus) : "Kickoff: " + f.minuteOrStatus).append("\n\n");
                }
                
                if (f.matchEvents != null && !f.matchEvents.isEmpty()) {
                    descBuilder.append(f.matchEvents).append("\n\n");
                }
                
                if (f.matchStats != null && !f.matchStats.isEmpty()) {
                    descBuilder.append(f.matchStats);
                }
                
                // Blocks are separated by blank lines, and trim removes the trailing separators.
                fakeCh.setProgramDesc(descBuilder.toString().trim());
                results.add(fakeCh);
            }
        }

        // 'alpha' sorts by the scoreboard title, ignoring case. Any other sort keeps the fixture
        // order, which for fetched upcoming data is kickoff order.
        if ("alpha".equalsIgnoreCase(sort)) {
            java.util.Collections.sort(results, new java.util.Comparator<Channel>() {
                @Override
                public int compare(Channel o1, Channel o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });
        }

        // Only non-empty results are cached, so an empty category is rebuilt on every call.
        if (!results.isEmpty()) {
            CACHED_CATEGORY_CHANNELS.put(cacheKey, results);
            CACHED_CATEGORY_CHANNELS_TIME.put(cacheKey, System.currentTimeMillis());
        }
        return results;
    }

    /**
     * Raw sport channels shared by all categories. These two fields are plain statics, written
     * from whichever thread happens to build a list.
     */
    private static List<Channel> CACHED_RAW_SPORT_CHANNELS = null;
    private static long LAST_RAW_SPORT_CHANNELS_TIME = 0;
    /**
     * Category lists and their build times, keyed alike. They are read together by the check at
     * the top of buildChannelsFromFixtures and cleared together by clearCache.
     */
    private static final Map<String, List<Channel>> CACHED_CATEGORY_CHANNELS = new ConcurrentHashMap<>();
    private static final Map<String, Long> CACHED_CATEGORY_CHANNELS_TIME = new ConcurrentHashMap<>();

    /**
     * Empties only the category lists; the five-minute raw channel cache and the fixture lookup
     * cache per channel name stay as they are. The fetch calls this right after replacing the
     * dynamic fixture lists.
     */
    public static void clearCache() {
        CACHED_CATEGORY_CHANNELS.clear();
        CACHED_CATEGORY_CHANNELS_TIME.clear();
    }

    /**
     * Picks a stored channel for a fixture in widening steps: parts of the broadcaster name, both
     * team names, the home team, competition aliases plus the fixture's keywords (unused channels
     * first, then any), a fixed default alias list, any channel with a common broadcaster word,
     * and finally the first channel. The early steps skip ids in usedIds. The result is null only
     * when allChans is null or empty.
     */
    private static Channel findBestMatchingChannel(DatabaseHelper db, List<Channel> allChans, SofaScoreFixture f, Set<Integer> usedIds) {
        // With no channels there is nothing to return; with channels but a null fixture, the first
        // channel is returned.
        if (allChans == null || allChans.isEmpty() || f == null) return allChans != null && !allChans.isEmpty() ? allChans.get(0) : null;

        String h = f.homeTeam != null ? f.homeTeam.trim().toLowerCase(java.util.Locale.ROOT) : "";
        String a = f.awayTeam != null ? f.awayTeam.trim().toLowerCase(java.util.Locale.ROOT) : "";
        String comp = f.competition != null ? f.competition.trim().toLowerCase(java.util.Locale.ROOT) : "";
        
        // 1. Match unused channels by parts of the broadcaster name
        if (f.broadcastChannel != null && !f.broadcastChannel.isEmpty()) {
            // The broadcaster is split on slash, bar, comma and semicolon, and parts shorter than
            // three characters are skipped, so 'Foo Sport / Bar' tries 'foo sport' and then 'bar'.
            // After an earlier build the broadcaster holds a stored channel name, so this step
            // finds that same channel again while it is unused.
            String bcLower = f.broadcastChannel.toLowerCase(java.util.Locale.ROOT);
            String[] parts = bcLower.split("[/|,;]");
            for (String part : parts) {
                String cleanPart = part.trim();
                if (cleanPart.length() < 3) continue;
                for (Channel c : allChans) {
                    if (usedIds != null && usedIds.contains(c.getId())) continue;
                    String cName = c.getName() != null ? c.getName().toLowerCase(java.util.Locale.ROOT) : "";
                    if (cName.contains(cleanPart)) return c;
                }
            }
        }
        
        // 2. Search by both team names
        if (!h.isEmpty() && !a.isEmpty()) {
            // Both short team names must occur in the lower-cased channel name.
            for (Channel c : allChans) {
                if (usedIds != null && usedIds.contains(c.getId())) continue;
                String cName = c.getName() != null ? c.getName().toLowerCase(java.util.Locale.ROOT) : "";
                if (cName.contains(h) && cName.contains(a)) return c;
            }
        }

        // 3. Search by home team name
        if (!h.isEmpty()) {
            // Falls back to the home team alone, again only among unused channels.
            for (Channel c : allChans) {
                if (usedIds != null && usedIds.contains(c.getId())) continue;
                String cName = c.getName() != null ? c.getName().toLowerCase(java.util.Locale.ROOT) : "";
                if (cName.contains(h)) return c;
            }
        }

        // 4. Competition keyword fallback
        List<String> aliases = new ArrayList<>();
        // Competition keywords in several languages select one alias list, and the first matching
        // branch wins. The order inside a list is the order of preference. A competition that
        // matches no branch leaves the list empty before the keywords are appended.
        if (comp.contains("eredivisie") || comp.contains("knvb") || comp.contains("keuken kampioen")) {
            aliases.addAll(java.util.Arrays.asList("espn 1", "espn 2", "espn 3", "espn 4", "espn uhd", "espn"));
        } else if (comp.contains("champions") || comp.contains("cl") || comp.contains("europa") || comp.contains("conference")) {
            aliases.addAll(java.util.Arrays.asList("ziggo sport select", "ziggo sport 2", "ziggo sport 3", "ziggo sport 4", "ziggo sport 5", "ziggo sport 6", "ziggo sport", "tnt sports"));
        } else if (comp.contains("premier") || comp.contains("engeland")) {
            aliases.addAll(java.util.Arrays.asList("viaplay", "sky sports premier", "sky sports main", "tnt sports 1", "tnt sports 2", "tnt sports"));
        } else if (comp.contains("la liga") || comp.contains("laliga") || comp.contains("spanje")) {
            aliases.addAll(java.util.Arrays.asList("ziggo sport select", "ziggo sport voetbal", "ziggo sport 2", "ziggo sport", "dazn", "movistar"));
        } else if (comp.contains("serie a") || comp.contains("serie b") || comp.contains("italie") || comp.contains("itali")) {
            aliases.addAll(java.util.Arrays.asList("ziggo sport select", "ziggo sport 3", "ziggo sport 2", "ziggo sport", "sky sport calcio", "sky sport serie a", "sky sport", "dazn 1", "dazn 2", "dazn", "tnt sports 1", "tnt sports", "arena sport 1", "arena sport 2", "arena sport", "bein sports"));
        } else if (comp.contains("bundesliga") || comp.contains("duitsland")) {
            aliases.addAll(java.util.Arrays.asList("viaplay", "viaplay xtra", "sky sport bundesliga 1", "sky sport bundesliga 2", "sky sport bundesliga", "sky sport", "dazn 1", "dazn 2", "dazn", "tnt sports", "arena sport 1", "arena sport 2", "arena sport", "bein sports"));
        } else if (comp.contains("ligue 1") || comp.contains("ligue 2") || comp.contains("frankrijk")) {
            aliases.addAll(java.util.Arrays.asList("ziggo sport", "canal+ foot", "canal+ sport", "canal+", "dazn 1", "dazn", "bein sports 1", "bein sports 2", "bein sports", "tnt sports", "arena sport"));
        } else if (comp.contains("primeira") || comp.contains("portugal")) {
            aliases.addAll(java.util.Arrays.asList("sport tv 1", "sport tv 2", "sport tv", "eleven sports 1", "eleven sports", "benfica tv", "ziggo sport select", "ziggo sport"));
        } else if (comp.contains("süper lig") || comp.contains("super lig") || comp.contains("turkije") || comp.contains("turkey")) {
            aliases.addAll(java.util.Arrays.asList("bein sports 1 tr", "bein sports 2 tr", "bein sports", "s sport", "tivibu spor", "trt spor"));
        } else if (comp.contains("pro league") || comp.contains("belgie") || comp.contains("belgië") || comp.contains("belgium")) {
            aliases.addAll(java.util.Arrays.asList("dazn 1 be", "dazn", "play sports 1", "play sports", "proximus"));
        } else if (comp.contains("premiership") || comp.contains("schotland") || comp.contains("scotland")) {
            aliases.addAll(java.util.Arrays.asList("sky sports football", "sky sports main", "sky sports"));
        } else if (comp.contains("f1") || comp.contains("formule") || comp.contains("formula")) {
            aliases.addAll(java.util.Arrays.asList("viaplay", "f1", "formula 1", "sky sports f1"));
        } else if (comp.contains("motogp")) {
            aliases.addAll(java.util.Arrays.asList("ziggo sport", "motogp", "tnt sports"));
        } else if (comp.contains("darts")) {
            aliases.addAll(java.util.Arrays.asList("viaplay", "sky sports darts", "rtl 7"));
        } else if (comp.contains("tennis") || comp.contains("atp") || comp.contains("wta")) {
            aliases.addAll(java.util.Arrays.asList("eurosport 1", "eurosport 2", "ziggo sport tennis", "eurosport"));
        } else if (comp.contains("nba") || comp.contains("basketball")) {
            aliases.addAll(java.util.Arrays.asList("espn 4", "espn", "tnt sports"));
        }

        // Append match-specific overrides
        if (f.preferredKeywords != null) {
            // The fixture's keywords come after the competition aliases, so they are tried only
            // once none of those matched. Blank entries are skipped.
            for (String keyword : f.preferredKeywords) {
                if (keyword != null && !keyword.trim().isEmpty()) {
                    aliases.add(keyword.trim().toLowerCase(java.util.Locale.ROOT));
                }
            }
        }
        
        // Match against unused channels
        for (String alias : aliases) {
            // The aliases form the outer loop, so an earlier alias wins even when a later alias
            // would match a channel further up the list.
            for (Channel c : allChans) {
                if (usedIds != null && usedIds.contains(c.getId())) continue;
                String cName = c.getName() != null ? c.getName().toLowerCase(java.util.Locale.ROOT) : "";
                if (cName.contains(alias)) return c;
            }
        }

        // 5. Match aliases including already used channels
        for (String alias : aliases) {
            // The same search without the usedIds filter, so a fixture can share a channel already
            // given to an earlier one.
            for (Channel c : allChans) {
                String cName = c.getName() != null ? c.getName().toLowerCase(java.util.Locale.ROOT) : "";
                if (cName.contains(alias)) return c;
            }
        }

        // 6. Extra standard fallback (in case aliases were empty)
        aliases = java.util.Arrays.asList("ziggo sport select", "espn 1", "viaplay", "ziggo sport", "espn");
        // A fixed list, tried only when the competition and keyword aliases matched nothing at
        // all; it also ignores usedIds.
        for (String alias : aliases) {
            for (Channel c : allChans) {
                String cName = c.getName() != null ? c.getName().toLowerCase(java.util.Locale.ROOT) : "";
                if (cName.contains(alias)) return c;
            }
        }

        // 7. Any Ziggo, ESPN, Viaplay or "sport 1" channel
        for (Channel c : allChans) {
            // Any channel whose name contains one of these words; if none does, the first channel
            // in the list is returned.
            String cName = c.getName() != null ? c.getName().toLowerCase(java.util.Locale.ROOT) : "";
            if (cName.contains("ziggo") || cName.contains("espn") || cName.contains("viaplay") || cName.contains("sport 1")) {
                return c;
            }
        }

        // Absolute default
        return allChans.get(0);
    }

    /**
     * These four builders differ only in the fixture list and the category name they pass. The
     * category is part of the 15 s cache key, so their cached lists never collide.
     */
    public static List<Channel> getLiveScoreMatches(DatabaseHelper db, String sort) {
        return buildChannelsFromFixtures(db, getLiveFixtures(), "SPORT_LIVE_SCORES", sort);
    }

    public static List<Channel> getFinishedTodayMatches(DatabaseHelper db, String sort) {
        return buildChannelsFromFixtures(db, getFinishedFixtures(), "SPORT_FINISHED_TODAY", sort);
    }

    public static List<Channel> getUpcomingMatches(DatabaseHelper db, String sort) {
        return buildChannelsFromFixtures(db, getUpcomingFixtures(), "SPORT_UPCOMING", sort);
    }

    /**
     * Concatenates live, finished and upcoming in that order, so the unsorted list shows live
     * matches first. The fixture count in the cache key is the sum of the three.
     */
    public static List<Channel> getAllTodayMatches(DatabaseHelper db, String sort) {
        List<SofaScoreFixture> allToday = new ArrayList<>();
        allToday.addAll(getLiveFixtures());
        allToday.addAll(getFinishedFixtures());
        allToday.addAll(getUpcomingFixtures());
        return buildChannelsFromFixtures(db, allToday, "SPORT_ALL_TODAY", sort);
    }

    /**
     * Turns a kickoff time into a countdown or a clock. Before kickoff, under 24 hours gives
     * HH:MM:SS (3 725 s ahead gives '01:02:05'), and longer gives days and hours (90 061 s gives
     * '1d 1h'). After kickoff it uses the clock mapping of getLiveFixtures for 115 minutes, then
     * 'FT'. A non-positive time returns defaultStatus, or 'UPCOMING' when that is null or empty.
     */
    public static String getCountdownOrStatus(long timeMs, String defaultStatus) {
        if (timeMs <= 0L) return (defaultStatus != null && !defaultStatus.isEmpty()) ? defaultStatus : "UPCOMING";
        long now = System.currentTimeMillis();
        long diff = timeMs - now;
        if (diff > 0) {
            long totalSeconds = diff / 1000L;
            if (totalSeconds < 86400L) { // less than 24h
                return String.format(java.util.Locale.US, "%02d:%02d:%02d", totalSeconds / 3600, (totalSeconds % 3600) / 60, totalSeconds % 60);
            } else {
                return (totalSeconds / 86400L) + "d " + ((totalSeconds % 86400L) / 3600L) + "h";
            }
        } else {
            // Match live for 115 minutes after kickoff
            long past = now - timeMs;
            // The live window here is 115 minutes, shorter than the 135-minute window of
            // getLiveFixtures. Between the two marks this returns 'FT' while the same entry still
            // sits in the live list.
            if (past < 115 * 60 * 1000L) {
                int elapsedMins = (int) Math.max(1, past / 60000L);
                if (elapsedMins <= 45) {
                    return elapsedMins + "'";
                } else if (elapsedMins <= 60) {
                    return "HT";
                } else {
                    return Math.min(90, elapsedMins - 15) + "'";
                }
            } else {
                return "FT";
            }
        }
    }

    /**
     * String form of the countdown. A clock such as '21:00' is placed on today's date, so the
     * countdown stays under 24 hours and uses HH:MM:SS only, and a time already passed today
     * counts as a kickoff that has happened. Live minutes, 'FT', unparsable text and null all
     * return defaultStatus, or 'UPCOMING' when that is empty.
     */
    public static String getCountdownOrStatus(String minuteOrStatus, String defaultStatus) {
        if (minuteOrStatus != null && minuteOrStatus.contains(":") && !minuteOrStatus.contains("'")) {
            try {
                String clean = minuteOrStatus.replaceAll("[^0-9:]", "").trim();
                String[] parts = clean.split(":");
                if (parts.length >= 2) {
                    int h = Integer.parseInt(parts[0].trim());
                    int m = Integer.parseInt(parts[1].trim());

                    Calendar now = Calendar.getInstance();
                    // Cloning 'now' keeps date, time zone and instant the same in both calendars;
                    // only hour, minute, second and millisecond of the copy are replaced.
                    Calendar calMatch = (Calendar) now.clone();
                    calMatch.set(Calendar.HOUR_OF_DAY, h);
                    calMatch.set(Calendar.MINUTE, m);
                    calMatch.set(Calendar.SECOND, 0);
                    calMatch.set(Calendar.MILLISECOND, 0);

                    long diff = calMatch.getTimeInMillis() - now.getTimeInMillis();
                    if (diff > 0) {
                        long totalSeconds = diff / 1000L;
                        long hr = totalSeconds / 3600;
                        long min = (totalSeconds % 3600) / 60;
                        long sec = totalSeconds % 60;
                        return String.format(java.util.Locale.US, "%02d:%02d:%02d", hr, min, sec);
                    } else {
                        // Match live for 115 minutes after kickoff
                        long past = now.getTimeInMillis() - calMatch.getTimeInMillis();
                        if (past < 115 * 60 * 1000L) {
                            int elapsedMins = (int) Math.max(1, past / 60000L);
                            if (elapsedMins <= 45) {
                                return elapsedMins + "'";
                            } else if (elapsedMins <= 60) {
                                return "HT";
                            } else {
                                return Math.min(90, elapsedMins - 15) + "'";
                            }
                        } else {
                            return "FT";
                        }
                    }
                }
            } catch (Throwable ignored) {}
            // Reached when parsing threw or the text had fewer than two fields.
            return (defaultStatus != null && !defaultStatus.isEmpty()) ? defaultStatus : "UPCOMING";
        }
        return (defaultStatus != null && !defaultStatus.isEmpty()) ? defaultStatus : "UPCOMING";
    }

    // =========================================================================
    // ONLINE SCORE FETCHING (ESPN MULTI-LEAGUE SCOREBOARD)
    // =========================================================================

    /**
     * Initiates an asynchronous fetch of real match scores.
     * Caches them locally for the scoreboard categories.
     */
    public static void fetchOnlineScoresAsync(final android.content.Context context, final java.lang.Runnable onSyncDone) {
        long now = System.currentTimeMillis();
        // The fetch is refused while another one runs or within 60 s of the last recorded fetch.
        // The callback still runs on the UI thread in that case, but only when the context is an
        // Activity; other contexts get no callback in either path.
        if (sIsFetching || (now - sLastFetchTimeMs < 60000L)) {
            // Throttle: do not fetch if already fetching or if fetched within last 60 seconds
            if (onSyncDone != null && context instanceof android.app.Activity) {
                ((android.app.Activity) context).runOnUiThread(onSyncDone);
            }
            return;
        }

        // Set on the calling thread before the worker starts, so a second call right after this
        // one is refused by the check above.
        sIsFetching = true;

        // A plain thread drives the fetch, so the caller returns at once; this thread in turn
        // waits for the request pool.
        new Thread(new java.lang.Runnable() {
            @Override
            public void run() {
                try {
                    // Dates for today and tomorrow (local timezone)
                    java.util.Calendar cal = java.util.Calendar.getInstance();
                    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US);
                    // The query dates are the device's local today and tomorrow, in yyyyMMdd form.
                    String todayStr = sdf.format(cal.getTime());
                    cal.add(java.util.Calendar.DAY_OF_YEAR, 1);
                    String tomorrowStr = sdf.format(cal.getTime());

                    // Build prioritized multi-league endpoints
                    final String[] ESPN_LEAGUES_BY_PRIORITY = new String[]{
                        "uefa.nations",
                        "fifa.friendly",
                        "concacaf.nations.league",
                        "caf.nations_qual",
                        "ned.1",
                        "eng.1",
                        "esp.1",
                        "ger.1",
                        "ita.1",
                        "fra.1",
                        "por.1",
                        "bel.1",
                        "tur.1",
                        "sco.1",
                        "eng.2",
                        "esp.2",
                        "ger.2",
                        "ita.2",
                        "ned.2",
                        "uefa.champions",
                        "uefa.europa",
                        "uefa.europa.conf"
                    };

                    // Two URLs per league, for today and tomorrow, give 44 requests for the 22
                    // leagues. The pool runs them twelve at a time and completion order is not
                    // fixed, so the list order only sets submission order. A match seen by two
                    // endpoints keeps whichever response is parsed first.
                    java.util.List<String> endpoints = new java.util.ArrayList<>();
                    for (String lg : ESPN_LEAGUES_BY_PRIORITY) {
                        endpoints.add("https://site.api.espn.com/apis/site/v2/sports/soccer/" + lg + "/scoreboard?dates=" + todayStr);
                        endpoints.add("https://site.api.espn.com/apis/site/v2/sports/soccer/" + lg + "/scoreboard?dates=" + tomorrowStr);
                    }
                    
                    // Pool threads add to these concurrently, so the result lists and the set of
                    // seen matches are synchronized wrappers.
                    java.util.List<SofaScoreFixture> fetchedLive = java.util.Collections.synchronizedList(new java.util.ArrayList<SofaScoreFixture>());
                    java.util.List<SofaScoreFixture> fetchedFinished = java.util.Collections.synchronizedList(new java.util.ArrayList<SofaScoreFixture>());
                    java.util.List<SofaScoreFixture> fetchedUpcoming = java.util.Collections.synchronizedList(new java.util.ArrayList<SofaScoreFixture>());
                    java.util.Set<String> coveredTeams = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());
                    
                    // Parses event dates of the form yyyy-MM-ddTHH:mmZ as UTC, while
                    // localTimeFormatter renders the kickoff in the device's zone. Both are shared
                    // by the pool and used only inside synchronized blocks, because
                    // SimpleDateFormat is not thread-safe.
                    final java.text.SimpleDateFormat isoParser = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", java.util.Locale.US);
                    isoParser.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                    final java.text.SimpleDateFormat localTimeFormatter = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault());
                    
                    // A pool local to this fetch, shut down after all tasks are submitted; it is
                    // separate from sDialogExecutor.
                    java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newFixedThreadPool(12);
                    
                    for (final String endpoint : endpoints) {
                        executor.execute(new java.lang.Runnable() {
                            @Override
                            public void run() {
                                java.net.HttpURLConnection conn = null;
                                try {
                                    java.net.URL url = new java.net.URL(eu.dorvato.app.data.api.ServiceHosts.resolve(endpoint));
                                    conn = (java.net.HttpURLConnection) url.openConnection();
                                    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)");
                                    conn.setRequestProperty("Accept", "application/json");
                                    // Connect and read timeouts of 2 500 ms each bound a single
                                    // slow endpoint. The wait for the whole pool is capped
                                    // separately, at 8 s.
                                    conn.setConnectTimeout(2500); // 2.5s connection timeout
                                    conn.setReadTimeout(2500);
                                    
                                    // Only HTTP 200 is parsed. Other codes end the task silently,
                                    // and so do IO and JSON exceptions, which are caught at the
                                    // end of the task.
                                    int responseCode = conn.getResponseCode();
                                    if (responseCode == 200) {
                                        // The body is read line by line and joined without
                                        // separators; JSON treats line breaks between tokens as
                                        // whitespace, so joining them this way does not change how
                                        // the body parses.
                                        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"));
                                        java.lang.StringBuilder sb = new java.lang.StringBuilder();
                                        java.lang.String line;
                                        while ((line = reader.readLine()) != null) {
                                            sb.append(line);
                                        }
                                        reader.close();
                                        
                                        org.json.JSONObject root = new org.json.JSONObject(sb.toString());
                                        // The league name defaults to a resource string and is
                                        // replaced by the first league's name in the response. It
                                        // becomes the fixture's competition and drives the
                                        // broadcaster and referee fallbacks.
                                        String leagueName = context != null ? context.getString(R.string.nav_sport) : "Football";
                                        org.json.JSONArray leagues = root.optJSONArray("leagues");
                                        if (leagues != null && leagues.length() > 0) {
                                            org.json.JSONObject league = leagues.getJSONObject(0);
                                            leagueName = league.optString("name", leagueName);
                                        }
                                        
                                        org.json.JSONArray events = root.optJSONArray("events");
                                        // A response without events ends this endpoint's task; the
                                        // finally block still disconnects.
                                        if (events == null) return;
                                        
                                        for (int i = 0; i < events.length(); i++) {
                                            org.json.JSONObject event = events.getJSONObject(i);
                                            org.json.JSONObject status = event.optJSONObject("status");
                                            org.json.JSONObject type = status != null ? status.optJSONObject("type") : null;
                                            // A missing status is read as state 'pre', so such
                                            // events are treated as upcoming.
                                            String state = type != null ? type.optString("state", "pre") : "pre";
                                            String detail = type != null ? type.optString("detail", "") : "";
                                            String clock = status != null ? status.optString("displayClock", "") : "";
                                            
                                            org.json.JSONArray competitions = event.optJSONArray("competitions");
                                            if (competitions == null || competitions.length() == 0) continue;
                                            org.json.JSONObject competition = competitions.getJSONObject(0);
                                            
                                            org.json.JSONObject venue = competition.optJSONObject("venue");
                                            String stadium = venue != null ? venue.optString("fullName", "") : "";
                                            
                                            org.json.JSONArray competitors = competition.optJSONArray("competitors");
                                            // Exactly two competitors are required; anything else
                                            // is skipped. They are taken in array order and
                                            // swapped below if the first is flagged as away.
                                            if (competitors == null || competitors.length() != 2) continue;
                                            org.json.JSONObject competitorHome = competitors.getJSONObject(0);
                                            org.json.JSONObject competitorAway = competitors.getJSONObject(1);
                                            
                                            // Verify HomeAway ordering
                                            org.json.JSONObject actualHome = competitorHome;
                                            org.json.JSONObject actualAway = competitorAway;
                                            if ("away".equalsIgnoreCase(competitorHome.optString("homeAway"))) {
                                                actualHome = competitorAway;
                                                actualAway = competitorHome;
                                            }
                                            
                                            String homeTeamName = actualHome.optJSONObject("team") != null ? 
                                                actualHome.getJSONObject("team").optString("displayName", "") : "";
                                            String awayTeamName = actualAway.optJSONObject("team") != null ? 
                                                actualAway.getJSONObject("team").optString("displayName", "") : "";
                                            String homeScore = actualHome.optString("score", "");
                                            String awayScore = actualAway.optString("score", "");

                                            // Both display names are needed, because the
                                            // de-duplication key, the fixture and the referee seed
                                            // are all built from them.
                                            if (homeTeamName.isEmpty() || awayTeamName.isEmpty()) continue;

                                            // Skip matches already added from another endpoint
                                            String matchKey = (homeTeamName + "_" + awayTeamName).toLowerCase(java.util.Locale.ROOT);
                                            // The key uses the raw display names before
                                            // shortening, lower-cased, e.g. "afc ajax_psv
                                            // eindhoven". A single add both checks and claims
                                            // the key across the pool threads.
                                            if (!coveredTeams.add(matchKey)) {
                                                continue;
                                            }

                                            // The day label defaults to today, and it stays so
                                            // when the date is missing or unparsable, or falls on
                                            // today or an earlier local day.
                                            final String todayStrLabel = context != null ? context.getString(R.string.layout_vandaag) : "Today";
                                            final String tomorrowStrLabel = context != null ? context.getString(R.string.sport_tomorrow) : "Tomorrow";
                                            
                                            String matchDateLabel = todayStrLabel;

                                            String dateStr = event.optString("date", "");
                                            // 0 means an unknown kickoff; it is stored on the
                                            // fixture as matchTimeMs.
                                            long matchTime = 0;
                                            java.util.Date parsedDate = null;
                                            if (!dateStr.isEmpty()) {
                                                // The formatters are shared between the pool threads
                                                try {
                                                    // After a parse failure parsedDate stays null, so
                                                    // matchTime stays 0 and getFixtureTimeMs later tries
                                                    // the status text instead.
                                                    synchronized (isoParser) {
                                                        parsedDate = isoParser.parse(dateStr);
                                                    }
                                                } catch (Throwable ignored) {}
                                                if (parsedDate != null) {
                                                    matchTime = parsedDate.getTime();
                                                    
                                                    // Calculate relative date (Today, Tomorrow, or explicit date) with safe calendar-day math
                                                    try {
                                                        synchronized (localTimeFormatter) {
                                                            // For events that stay upcoming, detail becomes the
                                                            // local kickoff clock, for example '20:45', which
                                                            // then serves as the fixture's status text.
                                                            detail = localTimeFormatter.format(parsedDate);
                                                        }
                                                        java.util.Calendar calTodayRef = java.util.Calendar.getInstance();
                                                        java.util.Calendar calMatchRef = java.util.Calendar.getInstance();
                                                        calMatchRef.setTime(parsedDate);
                                                        
                                                        // Align dates to local midnight to get exact day differences
                                                        java.util.Calendar calTodayMidnight = java.util.Calendar.getInstance();
                                                        calTodayMidnight.set(
                                                            calTodayRef.get(java.util.Calendar.YEAR),
                                                            calTodayRef.get(java.util.Calendar.MONTH),
                                                            calTodayRef.get(java.util.Calendar.DAY_OF_MONTH),
                                                            0,
                                                            0,
                                                            0
                                                        );
                                                        calTodayMidnight.set(java.util.Calendar.MILLISECOND, 0);
                                                        
                                                        java.util.Calendar calMatchMidnight = java.util.Calendar.getInstance();
                                                        calMatchMidnight.set(
                                                            calMatchRef.get(java.util.Calendar.YEAR),
                                                            calMatchRef.get(java.util.Calendar.MONTH),
                                                            calMatchRef.get(java.util.Calendar.DAY_OF_MONTH),
                                                            0,
                                                            0,
                                                            0
                                                        );
                                                        calMatchMidnight.set(java.util.Calendar.MILLISECOND, 0);
                                                        
                                                        // Day offset between local midnights, rounded as in
                                                        // getLocalizedDateLabel. 1 gives the tomorrow label,
                                                        // 2 to 6 a weekday with day and month, and 7 or more
                                                        // 'd MMM yyyy'; zero or negative keeps the today
                                                        // label.
                                                        long diffDays = Math.round((calMatchMidnight.getTimeInMillis() - calTodayMidnight.getTimeInMillis()) / (24 * 60 * 60 * 1000.0));
                                                        if (diffDays > 0) {
                                                            if (diffDays == 1) {
                                                                matchDateLabel = tomorrowStrLabel;
                                                            } else if (diffDays > 1 && diffDays < 7) {
                                                                java.util.Locale locale = java.util.Locale.getDefault();
                                                                java.text.SimpleDateFormat dayFormat = new java.text.SimpleDateFormat("EEEE d MMM", locale);
                                                                String s = dayFormat.format(parsedDate);
                                                                matchDateLabel = s.substring(0, 1).toUpperCase(locale) + s.substring(1);
                                                            } else {
                                                                java.util.Locale locale = java.util.Locale.getDefault();
                                                                java.text.SimpleDateFormat dayFormat = new java.text.SimpleDateFormat("d MMM yyyy", locale);
                                                                matchDateLabel = dayFormat.format(parsedDate);
                                                            }
                                                        }
                                                    } catch (Throwable ignored) {}
                                                }
                                            }

                                            String matchFormattedClock;
                                            java.lang.String normalizedStatus; // "LIVE", "FINISHED", "UPCOMING"
                                            int progressVal = 0;
                                            
                                            // Maps the feed state. 'in' is LIVE, with progress
                                            // equal to the period times 45, clamped to 10..95
                                            // (period 1 gives 45, period 2 gives 90, period 3
                                            // gives 95), and the display clock or 'LIVE'. 'post'
                                            // is FINISHED with 'FT' and 100. Anything else is
                                            // UPCOMING at 0, with the kickoff clock or a generic
                                            // label.
                                            if ("in".equalsIgnoreCase(state)) {
                                                normalizedStatus = "LIVE";
                                                progressVal = status != null ? Math.max(10, Math.min(95, status.optInt("period", 1) * 45)) : 50;
                                                matchFormattedClock = clock.isEmpty() ? "LIVE" : clock;
                                            } else if ("post".equalsIgnoreCase(state)) {
                                                normalizedStatus = "FINISHED";
                                                matchFormattedClock = "FT";
                                                progressVal = 100;
                                            } else {
                                                normalizedStatus = "UPCOMING";
                                                if (detail != null && !detail.isEmpty() && !"pre".equalsIgnoreCase(detail)) {
                                                    matchFormattedClock = detail;
                                                } else {
                                                    matchFormattedClock = context != null ? context.getString(R.string.sport_upcoming) : "Upcoming";
                                                }
                                                progressVal = 0;
                                            }

                                            // No score is shown for upcoming matches or when
                                            // either side lacks one; otherwise the two scores are
                                            // joined as '2 - 1'.
                                            String finalScoreDisplay = "UPCOMING".equalsIgnoreCase(normalizedStatus) || (homeScore.isEmpty() || awayScore.isEmpty()) ? "" : (homeScore + " - " + awayScore);
                                            String matchReportSummary;
                                            if ("LIVE".equalsIgnoreCase(normalizedStatus)) {
                                                matchReportSummary = context != null ? context.getString(R.string.sport_current_score, finalScoreDisplay, matchFormattedClock) : "Current score: " + finalScoreDisplay + " (" + matchFormattedClock + ")";
                                            } else if ("FINISHED".equalsIgnoreCase(normalizedStatus)) {
                                                matchReportSummary = context != null ? context.getString(R.string.sport_final_score, finalScoreDisplay) : "Final score: " + finalScoreDisplay + " (FT)";
                                            } else {
                                                matchReportSummary = context != null ? context.getString(R.string.sport_kickoff, matchFormattedClock) : "Kickoff: " + matchFormattedClock;
                                            }

                                            // Feed logos go in as explicit URLs, so they also fill
                                            // the shared logo cache under the short team names.
                                            String homeLogo = (actualHome.optJSONObject("team") != null) ? actualHome.getJSONObject("team").optString("logo", "") : "";
                                            String awayLogo = (actualAway.optJSONObject("team") != null) ? actualAway.getJSONObject("team").optString("logo", "") : "";
                                            
                                            String finalBroadcaster = "";
                                            org.json.JSONArray broadcasts = competition.optJSONArray("broadcasts");
                                            // The first broadcast entry with a non-empty names
                                            // array supplies its first name, and only that one
                                            // name is kept.
                                            if (broadcasts != null && broadcasts.length() > 0) {
                                                for (int j = 0; j < broadcasts.length(); j++) {
                                                    org.json.JSONObject bObj = broadcasts.optJSONObject(j);
                                                    if (bObj != null) {
                                                        org.json.JSONArray names = bObj.optJSONArray("names");
                                                        if (names != null && names.length() > 0) {
                                                            finalBroadcaster = names.optString(0, "");
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            // When the feed names no broadcaster, a generic label
                                            // is chosen from the league name, and the first
                                            // matching keyword wins. These labels contain slashes,
                                            // which findBestMatchingChannel later splits into
                                            // separate search terms.
                                            if (finalBroadcaster.isEmpty()) {
                                                // Fallback broadcaster based on the league name in the JSON root
                                                String leagueLower = leagueName.toLowerCase(java.util.Locale.ROOT);
                                                if (leagueLower.contains("eredivisie") || leagueLower.contains("keuken") || leagueLower.contains("knvb")) {
                                                    finalBroadcaster = "ESPN";
                                                } else if (leagueLower.contains("champions") || leagueLower.contains("europa") || leagueLower.contains("conference")) {
                                                    finalBroadcaster = "Ziggo Sport / TNT Sports";
                                                } else if (leagueLower.contains("premier")) {
                                                    finalBroadcaster = "Sky Sports / Viaplay / TNT";
                                                } else if (leagueLower.contains("la liga")) {
                                                    finalBroadcaster = "Ziggo Sport / DAZN LaLiga";
                                                } else if (leagueLower.contains("serie a")) {
                                                    finalBroadcaster = "Ziggo Sport / TNT Sports";
                                                } else if (leagueLower.contains("bundesliga")) {
                                                    finalBroadcaster = "Viaplay / Sky Sport Bundesliga";
                                                } else {
                                                    finalBroadcaster = "Sport";
                                                }
                                            }
                                            
                                            String fetchedRef = "";
                                            org.json.JSONArray officials = competition.optJSONArray("officials");
                                            // The first official whose name passes
                                            // isRealRefereeName is used; for each entry,
                                            // displayName is preferred over fullName.
                                            if (officials != null && officials.length() > 0) {
                                                for (int k = 0; k < officials.length(); k++) {
                                                    org.json.JSONObject offObj = officials.optJSONObject(k);
                                                    if (offObj != null) {
                                                        String offName = offObj.optString("displayName", "");
                                                        if (offName.isEmpty()) offName = offObj.optString("fullName", "");
                                                        if (!offName.isEmpty() && isRealRefereeName(offName)) {
                                                            fetchedRef = offName;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            String refereeName = fetchedRef;
                                            
                                            // Fallback if the response has no real referee name
                                            if (!isRealRefereeName(refereeName)) {
                                                refereeName = getGuaranteedReferee("", leagueName, homeTeamName + " " + awayTeamName);
                                            }

                                            // The constructor shortens the team names, but the
                                            // keywords keep the raw lower-case display names plus
                                            // the broadcaster. Channel matching can therefore also
                                            // hit channels named with the full team names.
                                            SofaScoreFixture fetchedFixture = new SofaScoreFixture(
                                                homeTeamName, awayTeamName, finalScoreDisplay, matchFormattedClock, leagueName,
                                                stadium, context != null ? context.getString(R.string.sport_official_feed, leagueName) : "Live scoreboard feed - " + leagueName, 
                                                matchReportSummary, progressVal, "", normalizedStatus, refereeName,
                                                finalBroadcaster, homeLogo, awayLogo,
                                                new String[]{ homeTeamName.toLowerCase(java.util.Locale.ROOT), awayTeamName.toLowerCase(java.util.Locale.ROOT), finalBroadcaster.toLowerCase(java.util.Locale.ROOT) }
                                            );
                                            // Set after construction because the constructor takes
                                            // neither value. With matchTime 0, getFixtureTimeMs
                                            // falls back to parsing the status text.
                                            fetchedFixture.matchTimeMs = matchTime;
                                            fetchedFixture.matchDateLabel = matchDateLabel;
                                            if ("LIVE".equals(normalizedStatus)) fetchedLive.add(fetchedFixture);
                                            else if ("FINISHED".equals(normalizedStatus)) fetchedFinished.add(fetchedFixture);
                                            else fetchedUpcoming.add(fetchedFixture);
                                        }
                                    }
                                } catch (Throwable e) {
                                    // Ignore endpoint failure
                                } finally {
                                    // The connection is released in every outcome, and errors
                                    // while disconnecting are ignored.
                                    if (conn != null) {
                                        try {
                                            conn.disconnect();
                                        } catch (Throwable ignored) {}
                                    }
                                }
                            }
                        });
                    }
                    
                    // No more tasks are accepted. The wait lasts at most 8 s, and whatever the
                    // lists hold at that point is used.
                    executor.shutdown();
                    try {
                        executor.awaitTermination(8, java.util.concurrent.TimeUnit.SECONDS);
                    } catch (Throwable ignored) {}

                    // The shared lists are replaced only when at least one fixture was fetched. A
                    // fetch that found nothing leaves the previous data in place, or the built-in
                    // samples if no fetch has succeeded yet.
                    if (!fetchedLive.isEmpty() || !fetchedFinished.isEmpty() || !fetchedUpcoming.isEmpty()) {
                        // Real data received: no more fallback to the built-in scoreboards
                        sHasRealOnlineData = true;
                        
                        sDynamicLive.clear();
                        // Live and finished lists are replaced in full, so matches missing from
                        // this fetch disappear from the shared state.
                        sDynamicLive.addAll(fetchedLive);
                        
                        sDynamicFinished.clear();
                        sDynamicFinished.addAll(fetchedFinished);
                        
                        if (!fetchedUpcoming.isEmpty()) {
                            // Upcoming fixtures are sorted by kickoff, so entries without a parsed
                            // time (0) come first.
                            java.util.Collections.sort(fetchedUpcoming, new java.util.Comparator<SofaScoreFixture>() {
                                @Override
                                public int compare(SofaScoreFixture f1, SofaScoreFixture f2) {
                                    return Long.compare(f1.matchTimeMs, f2.matchTimeMs);
                                }
                            });
                        }

                        sDynamicUpcoming.clear();
                        sDynamicUpcoming.addAll(fetchedUpcoming);
                        
                        // Drop category channel lists built from the old fixtures
                        SportScoreHelper.clearCache();
                        
                        // Records the success time; the cooldown step below applies only when no
                        // time has ever been recorded.
                        sLastFetchTimeMs = System.currentTimeMillis();
                    }
                } catch (Throwable err) {
                    // Network or JSON failure: the cooldown below still applies
                } finally {
                    // Start the cooldown even when nothing was fetched
                    if (sLastFetchTimeMs == 0L) sLastFetchTimeMs = System.currentTimeMillis();
                    // Together with the line above: a first attempt that finds nothing still
                    // starts the 60 s cooldown, but once a success has been recorded, a failed
                    // attempt keeps the older time. The next call may then fetch again at once if
                    // that success is more than 60 s old. The flag is cleared before the callback
                    // runs on the UI thread.
                    sIsFetching = false;
                    if (onSyncDone != null && context instanceof android.app.Activity) {
                        ((android.app.Activity) context).runOnUiThread(onSyncDone);
                    }
                }
            }
        }).start();
    }

    /**
     * Result of parseScore: whether a score was found, the two goal counts, the score as 'h - a',
     * and the live flag copied from the caller. With no score, the counts are 0 and the text is
     * empty.
     */
    public static class MatchScoreInfo {
        public final boolean hasScore;
        public final int homeScore;
        public final int awayScore;
        public final String formattedScore; // Format: "1 - 0"
        public final boolean isLive;

        public MatchScoreInfo(boolean hasScore, int homeScore, int awayScore, String formattedScore, boolean isLive) {
            this.hasScore = hasScore;
            this.homeScore = homeScore;
            this.awayScore = awayScore;
            this.formattedScore = formattedScore;
            this.isLive = isLive;
        }
    }

    /**
     * A score in parentheses, one or two digits per side, separated by a hyphen or a colon with
     * optional spaces; '(2-1)' and '(2 : 1)' both match.
     */
    private static final java.util.regex.Pattern SCORE_PATTERN_PAREN = java.util.regex.Pattern.compile("\\(([0-9]{1,2})\\s*[-:]\\s*([0-9]{1,2})\\)");
    /**
     * A bare score with a hyphen only and word boundaries at both ends, such as '3-1' or '3 - 1'.
     * It is applied only to titles that already look like a match.
     */
    private static final java.util.regex.Pattern SCORE_PATTERN_STANDALONE = java.util.regex.Pattern.compile("\\b([0-9]{1,2})\\s*[-]\\s*([0-9]{1,2})\\b");
    /**
     * Pairing markers, matched without regard to case as whole words (vs, v, gegen, contre and
     * tegen, with an optional dot after vs or v), or a hyphen with whitespace on both sides.
     */
    private static final java.util.regex.Pattern VS_PATTERN = java.util.regex.Pattern.compile("(?i)\\b(vs\\.?|v\\.?|gegen|contre|tegen|@)\\b|\\s+-\\s+");

    /**
     * Detects if a string represents a match between two teams.
     */
    public static boolean isMatchTitle(String title) {
        // A title counts as a match when any of those markers occurs anywhere in it; null or blank
        // text never does.
        if (title == null || title.trim().isEmpty()) return false;
        return VS_PATTERN.matcher(title).find();
    }

    /**
     * Detects a score in the program name or description.
     */
    public static MatchScoreInfo parseScore(String programName, String programDesc, boolean isLiveCategory) {
        // Null texts are treated as empty. The lookup order is a parenthesised score in the name,
        // then one in the description, then a bare score in the name when the name looks like a
        // match; the first hit returns.
        if (programName == null) programName = "";
        if (programDesc == null) programDesc = "";

        // Parenthesized score in the name, then in the description
        java.util.regex.Matcher m = SCORE_PATTERN_PAREN.matcher(programName);
        if (m.find()) {
            try {
                int h = Integer.parseInt(m.group(1));
                int a = Integer.parseInt(m.group(2));
                // For 'Home vs Away (2-1)' this gives 2, 1 and '2 - 1'. The live flag is the
                // caller's category, not anything read from the text.
                return new MatchScoreInfo(true, h, a, h + " - " + a, isLiveCategory);
            } catch (Exception ignored) {}
        }
        m = SCORE_PATTERN_PAREN.matcher(programDesc);
        if (m.find()) {
            try {
                int h = Integer.parseInt(m.group(1));
                int a = Integer.parseInt(m.group(2));
                return new MatchScoreInfo(true, h, a, h + " - " + a, isLiveCategory);
            } catch (Exception ignored) {}
        }

        // Standalone score in a match title
        if (isMatchTitle(programName)) {
            // The bare pattern is tried only on match-like names, so numbers joined by a hyphen in
            // other programme titles are not read as scores.
            m = SCORE_PATTERN_STANDALONE.matcher(programName);
            if (m.find()) {
                try {
                    int h = Integer.parseInt(m.group(1));
                    int a = Integer.parseInt(m.group(2));
                    // Ignore implausible scores
                    if (h <= 20 && a <= 20) {
                        return new MatchScoreInfo(true, h, a, h + " - " + a, isLiveCategory);
                    }
                } catch (Exception ignored) {}
            }
        }

        // No score: the flag is false, the counts are zero and the text is empty, while the live
        // flag is still the caller's value.
        return new MatchScoreInfo(false, 0, 0, "", isLiveCategory);
    }

    /**
     * Formats a program name as "[LIVE x - y] Team A vs Team B".
     */
    public static String formatSportProgramDisplay(String programName, String programDesc, boolean isLiveCategory) {
        // A blank name gives '[LIVE]' in a live category and an empty string elsewhere.
        if (programName == null || programName.trim().isEmpty()) {
            return isLiveCategory ? "[LIVE]" : "";
        }

        // Skip if already fully formatted
        if (programName.startsWith("[LIVE") || programName.contains("   ") || programName.contains(" • ")) {
            // Already tagged text, scoreboard titles with triple spaces and names containing ' • '
            // are returned unchanged, so running the formatter twice adds no second prefix.
            return programName;
        }

        MatchScoreInfo scoreInfo = parseScore(programName, programDesc, isLiveCategory);
        if (scoreInfo.hasScore) {
            String prefix = scoreInfo.isLive ? "[LIVE " : "[";
            String scorePart = scoreInfo.formattedScore;
            
            // Only parenthesised scores are removed from the name, and double spaces are
            // collapsed. 'Home vs Away (2-1)' becomes '[LIVE 2 - 1] Home vs Away' in a live
            // category and '[2 - 1] Home vs Away' elsewhere.
            String cleanName = programName.replaceAll(SCORE_PATTERN_PAREN.pattern(), "").trim();
            cleanName = cleanName.replaceAll("\\s{2,}", " ");
            return prefix + scorePart + "] " + cleanName;
        }

        // Add [LIVE] prefix for live category if it's a match title but has no score
        if (isLiveCategory && isMatchTitle(programName)) {
            // Without a score, only match titles in a live category get a tag, as in '[LIVE] Home
            // vs Away'; everything else is returned as given.
            return "[LIVE] " + programName;
        }

        return programName;
    }
}
