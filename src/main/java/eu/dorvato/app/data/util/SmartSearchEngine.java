package eu.dorvato.app.data.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Zet een zoekopdracht in gewone taal (Nederlands of Engels) om in een QueryIntent voor de
 * searchXxxSmart queries van DatabaseHelper. Voorbeelden: "nederlandse komedies uit de jaren 80",
 * "horror 2019", "voetbal vanavond", "news now".
 */
public class SmartSearchEngine {

    /**
     * Uitkomst van parse. Niet gevonden onderdelen blijven null, leeg of 0; de lijsten zijn nooit
     * null.
     */
    public static class QueryIntent {
        /** De zoekopdracht zoals ingetypt (null wordt ""). */
        public String rawQuery = "";
        /** rawQuery zonder de herkende genre-, taal-, jaar- en tijdwoorden; voor de rangorde. */
        public String cleanQuery = "";
        /** Nederlandse weergavenaam van het eerste herkende genre, bijv. "Komedie". */
        public String detectedGenre;
        /** "nl" als om Nederlandstalig aanbod gevraagd wordt; de queries filteren dan op NL/NEDERLAND. */
        public String detectedLanguage;
        /** LIKE-termen (NL en EN) voor categorie, titel of plot van alle herkende genres. */
        public List<String> genreAliases = new ArrayList<>();
        /** Overgebleven woorden zonder vulwoorden; elk woord moet matchen. */
        public List<String> searchKeywords = new ArrayList<>();
        /** Waar als een genre, taal, jaar of tijdstip herkend is. */
        public boolean isSemantic;
        /** "nu", "live", "now": programma's die nu of binnenkort lopen. */
        public boolean isLiveNow;
        /** "vanavond", "tonight": programma's van vanavond. */
        public boolean isEvening;
        /** 0 = geen jaarfilter. Gelijk aan yearEnd voor één jaar, anders een decennium. */
        public int yearStart;
        public int yearEnd;
    }

    // Zoekwoord -> genre (weergavenaam zoals GenreHelper die gebruikt)
    private static final Map<String, String> GENRE_WORDS = new HashMap<>();
    // Genre -> LIKE-termen
    private static final Map<String, List<String>> GENRE_ALIASES = new HashMap<>();

    private static final Set<String> LANGUAGE_WORDS = new HashSet<>(Arrays.asList(
            "nl", "nederlands", "nederlandse", "nederlandstalig", "nederlandstalige",
            "hollands", "hollandse", "dutch"));
    private static final Set<String> NOW_WORDS = new HashSet<>(Arrays.asList(
            "nu", "live", "now", "momenteel"));
    private static final Set<String> EVENING_WORDS = new HashSet<>(Arrays.asList(
            "vanavond", "avond", "tonight", "evening", "primetime"));
    // Vulwoorden tellen niet als zoekwoord (blijven wel in cleanQuery)
    private static final Set<String> FILLER_WORDS = new HashSet<>(Arrays.asList(
            "de", "het", "een", "van", "uit", "met", "en", "in", "op", "voor", "over", "alle", "wat",
            "the", "a", "an", "of", "from", "with", "and", "on", "for", "about", "all", "what",
            "film", "films", "movie", "movies", "serie", "series", "show", "shows", "programma",
            "programmas", "zender", "zenders", "kanaal", "channel", "channels", "tv", "kijken", "watch",
            "jaar", "jaren", "year", "years"));

    private static final Pattern YEAR = Pattern.compile("(19|20)\\d{2}");
    // "80s", "'80s", "80's", "1980s", "'80" (na "jaren")
    private static final Pattern DECADE = Pattern.compile("'?((?:19|20)?\\d0)(?:'?s)?");

    static {
        genre("Actie", "actie,action", "actie action");
        genre("Komedie", "komedie,comedy,humor", "komedie komedies comedy comedies humor grappig grappige funny");
        genre("Romantiek", "romant,love", "romantiek romantisch romantische romance romantic liefde love");
        genre("Thriller", "thriller,spanning", "thriller spanning spannend spannende suspense");
        genre("Horror", "horror,griezel", "horror griezel griezelig scary");
        genre("Sci-Fi", "sci-fi,science fiction,scifi", "sci-fi scifi sf");
        genre("Animatie", "animat,tekenfilm,cartoon,anime", "animatie animation animated tekenfilm cartoon anime");
        genre("Misdaad", "misdaad,crime,mafia", "misdaad crime detective mafia");
        genre("Avontuur", "avontuur,adventure", "avontuur adventure");
        genre("Drama", "drama", "drama drama's");
        genre("Familie", "famil,kids,kinder,jeugd", "familie family kids kinderen kinder children jeugd");
        genre("Documentaire", "docu", "documentaire docu documentary documentaries");
        genre("Oorlog", "oorlog,war", "oorlog oorlogs war");
        genre("Western", "western", "western");
        genre("Fantasy", "fantasy", "fantasy");
        genre("Mysterie", "myster", "mysterie mystery");
        genre("Muziek", "muziek,music", "muziek music musical concert");
        genre("Geschiedenis", "geschiedenis,histor", "geschiedenis historisch historische history historical");
        genre("Sport", "sport,voetbal,football,soccer", "sport sports voetbal football soccer");
        genre("Biografie", "biograf,biograph,biopic", "biografie biography biopic");
        genre("Nieuws", "nieuws,news,journaal", "nieuws news journaal");
        genre("Reality", "reality", "reality");
        genre("Talkshow", "talkshow,talk show", "talkshow");
    }

    private static void genre(String name, String aliases, String words) {
        GENRE_ALIASES.put(name, Arrays.asList(aliases.split(",")));
        for (String w : words.split(" ")) GENRE_WORDS.put(w, name);
    }

    /**
     * Herkent genre-, taal-, jaar- en tijdwoorden; wat overblijft wordt cleanQuery en
     * searchKeywords. Geeft nooit null.
     */
    public static QueryIntent parse(String query) {
        QueryIntent intent = new QueryIntent();
        intent.rawQuery = query != null ? query : "";
        // Woordgroepen van twee woorden eerst samenvoegen
        String text = intent.rawQuery.trim()
                .replaceAll("(?i)science\\s+fiction", "sci-fi")
                .replaceAll("(?i)talk\\s+show", "talkshow");
        String[] tokens = text.isEmpty() ? new String[0] : text.split("\\s+");
        List<String> rest = new ArrayList<>();

        for (int i = 0; i < tokens.length; i++) {
            String original = tokens[i].replaceAll("^[\\p{Punct}&&[^']]+|[\\p{Punct}&&[^']]+$", "");
            String w = original.toLowerCase(Locale.ROOT);
            if (w.isEmpty()) continue;

            // "jaren 80", "jaren '90", "jaren 2000"
            if (w.equals("jaren") && i + 1 < tokens.length
                    && setDecade(intent, tokens[i + 1].toLowerCase(Locale.ROOT).replaceAll("[.,!?]+$", ""))) {
                i++;
                continue;
            }
            if (YEAR.matcher(w).matches()) {
                intent.yearStart = intent.yearEnd = Integer.parseInt(w);
                continue;
            }
            if (w.endsWith("s") && setDecade(intent, w)) continue;

            String genre = findGenre(w);
            if (genre != null) {
                if (intent.detectedGenre == null) intent.detectedGenre = genre;
                for (String a : GENRE_ALIASES.get(genre)) {
                    if (!intent.genreAliases.contains(a)) intent.genreAliases.add(a);
                }
            } else if (LANGUAGE_WORDS.contains(w)) {
                intent.detectedLanguage = "nl";
            } else if (NOW_WORDS.contains(w)) {
                intent.isLiveNow = true;
            } else if (EVENING_WORDS.contains(w)) {
                intent.isEvening = true;
            } else {
                rest.add(original);
            }
        }

        intent.isSemantic = intent.detectedGenre != null || intent.detectedLanguage != null
                || intent.yearStart > 0 || intent.isLiveNow || intent.isEvening;
        StringBuilder clean = new StringBuilder();
        for (String r : rest) {
            if (clean.length() > 0) clean.append(' ');
            clean.append(r);
            if (!FILLER_WORDS.contains(r.toLowerCase(Locale.ROOT).replace("'", ""))) {
                intent.searchKeywords.add(r);
            }
        }
        intent.cleanQuery = clean.toString();
        return intent;
    }

    /** Genre van een woord, ook in meervoud of samengesteld ("thrillers", "actiefilms", "oorlogsfilm"). */
    private static String findGenre(String w) {
        String g = GENRE_WORDS.get(w);
        if (g == null && w.endsWith("s")) g = GENRE_WORDS.get(w.substring(0, w.length() - 1));
        if (g == null) {
            String stem = w.replaceFirst("(film|films|serie|series|zender|zenders)$", "");
            if (stem.length() > 1 && stem.length() < w.length()) {
                g = GENRE_WORDS.get(stem);
                if (g == null && stem.endsWith("s")) g = GENRE_WORDS.get(stem.substring(0, stem.length() - 1));
            }
        }
        return g;
    }

    /** "80", "'80", "80s", "1980s", "2000" -> decennium. 00-20 wordt 2000-2020, 30-90 de 1900's. */
    private static boolean setDecade(QueryIntent intent, String w) {
        Matcher m = DECADE.matcher(w);
        if (!m.matches()) return false;
        String d = m.group(1);
        int start = Integer.parseInt(d);
        if (d.length() == 2) start += start >= 30 ? 1900 : 2000;
        intent.yearStart = start;
        intent.yearEnd = start + 9;
        return true;
    }
}
