package eu.dorvato.app.ui.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * GenreHelper - Helper voor genre vertalingen en formatting
 * 
 * Zorgt ervoor dat genres:
 * - correct gekapitaliseerd zijn
 * - scheidingstekens nette komma's gebruiken
 * - engelse termen vertaald worden
 */
public class GenreHelper {
    
    // Genre mapping van Engels/variaties naar standaard Nederlands
    private static final Map<String, String> GENRE_TRANSLATIONS = new HashMap<>();
    
    static {
        // Engels -> Nederlands
        GENRE_TRANSLATIONS.put("action", "Actie");
        GENRE_TRANSLATIONS.put("adventure", "Avontuur");
        GENRE_TRANSLATIONS.put("action & adventure", "Actie & Avontuur");
        GENRE_TRANSLATIONS.put("animation", "Animatie");
        GENRE_TRANSLATIONS.put("comedy", "Komedie");
        GENRE_TRANSLATIONS.put("crime", "Misdaad");
        GENRE_TRANSLATIONS.put("documentary", "Documentaire");
        GENRE_TRANSLATIONS.put("drama", "Drama");
        GENRE_TRANSLATIONS.put("family", "Familie");
        GENRE_TRANSLATIONS.put("fantasy", "Fantasy");
        GENRE_TRANSLATIONS.put("history", "Geschiedenis");
        GENRE_TRANSLATIONS.put("horror", "Horror");
        GENRE_TRANSLATIONS.put("music", "Muziek");
        GENRE_TRANSLATIONS.put("musical", "Musical");
        GENRE_TRANSLATIONS.put("mystery", "Mysterie");
        GENRE_TRANSLATIONS.put("romance", "Romantiek");
        GENRE_TRANSLATIONS.put("romantic", "Romantiek");
        GENRE_TRANSLATIONS.put("sci-fi", "Sci-Fi");
        GENRE_TRANSLATIONS.put("science fiction", "Sci-Fi");
        GENRE_TRANSLATIONS.put("sci-fi & fantasy", "Sci-Fi & Fantasy");
        GENRE_TRANSLATIONS.put("thriller", "Thriller");
        GENRE_TRANSLATIONS.put("tv movie", "TV Film");
        GENRE_TRANSLATIONS.put("war", "Oorlog");
        GENRE_TRANSLATIONS.put("war & politics", "Oorlog & Politiek");
        GENRE_TRANSLATIONS.put("western", "Western");
        GENRE_TRANSLATIONS.put("kids", "Kinderen");
        GENRE_TRANSLATIONS.put("children", "Kinderen");
        GENRE_TRANSLATIONS.put("reality", "Reality");
        GENRE_TRANSLATIONS.put("news", "Nieuws");
        GENRE_TRANSLATIONS.put("talk", "Talkshow");
        GENRE_TRANSLATIONS.put("sport", "Sport");
        GENRE_TRANSLATIONS.put("sports", "Sport");
        GENRE_TRANSLATIONS.put("biography", "Biografie");
        
        // Nederlandse variaties (normaliseer naar standaard)
        GENRE_TRANSLATIONS.put("actie", "Actie");
        GENRE_TRANSLATIONS.put("avontuur", "Avontuur");
        GENRE_TRANSLATIONS.put("animatie", "Animatie");
        GENRE_TRANSLATIONS.put("komedie", "Komedie");
        GENRE_TRANSLATIONS.put("misdaad", "Misdaad");
        GENRE_TRANSLATIONS.put("documentaire", "Documentaire");
        GENRE_TRANSLATIONS.put("familie", "Familie");
        GENRE_TRANSLATIONS.put("geschiedenis", "Geschiedenis");
        GENRE_TRANSLATIONS.put("muziek", "Muziek");
        GENRE_TRANSLATIONS.put("mysterie", "Mysterie");
        GENRE_TRANSLATIONS.put("romantiek", "Romantiek");
        GENRE_TRANSLATIONS.put("oorlog", "Oorlog");
        GENRE_TRANSLATIONS.put("kinderen", "Kinderen");
        
        // Extra varianten
        GENRE_TRANSLATIONS.put("tekenfilm", "Animatie");
        GENRE_TRANSLATIONS.put("jeugd", "Jeugd");
        GENRE_TRANSLATIONS.put("spanning", "Thriller");
    }
    
    /**
     * Vertaal een genre naar het standaard Nederlands
     * Als genre niet bekend is, retourneer gewoon gecapitalizeerd
     */
    public static String translateGenre(String genre) {
        // Whitespace-only input passes this check, but it still ends up as an empty string below.
        if (TextUtils.isEmpty(genre)) {
            return "";
        }
        
        // Zoek in mapping (case insensitive), ook voor samengestelde genres zoals "sci-fi & fantasy"
        String trimmed = genre.trim();
        // Locale.ROOT keeps lowercasing independent of the device language, so keys match under
        // any locale.
        String originalLower = trimmed.toLowerCase(java.util.Locale.ROOT);
        // Lookup uses the whole trimmed string. Every key must therefore be lowercase, and
        // compound keys such as "sci-fi & fantasy" match only when passed in one piece.
        if (GENRE_TRANSLATIONS.containsKey(originalLower)) {
            return GENRE_TRANSLATIONS.get(originalLower);
        }
        
        // Als niet gevonden, retourneer origineel met capitalize
        if (trimmed.length() > 1) {
            // Only the first character is raised and the rest is kept, so "noir" becomes "Noir"
            // and "NOIR" stays "NOIR".
            return Character.toUpperCase(trimmed.charAt(0)) 
                   + trimmed.substring(1);
        }
        return trimmed.toUpperCase(java.util.Locale.ROOT);
    }
    
    /**
     * Formateer genres string:
     * - Splits op komma's, slashes, pipes, bullets, streepjes
     * - Vertaal elk genre
     * - Join met ", " (komma-spatie)
     * - Maximaal maxGenres tonen
     */
    public static String formatGenres(String genreString, int maxGenres) {
        if (TextUtils.isEmpty(genreString)) {
            return "";
        }
        
        // Split op verschillende scheidingstekens
        String[] parts = genreString.split("[,/|•·]|(?<!\\p{L})-|-(?!\\p{L})");
        List<String> translated = new ArrayList<>();
        
        for (String part : parts) {
            part = part.trim();
            if (TextUtils.isEmpty(part)) {
                continue;
            }
            
            // Vertaal en voeg toe (behoud duplikaten detectie)
            String translatedGenre = translateGenre(part);
            // Duplicates are judged after translation and on the exact text, so "comedy, Komedie"
            // shows a single "Komedie".
            if (!TextUtils.isEmpty(translatedGenre) && !translated.contains(translatedGenre)) {
                translated.add(translatedGenre);
                
                // Stop als we max hebben
                if (translated.size() >= maxGenres) {
                    break;
                }
            }
        }
        
        // Reached only when every part is blank, for example " / , ". An empty string is then
        // returned so the caller can fall back to the category.
        if (translated.isEmpty()) {
            return "";
        }
        
        // Join met komma-spatie
        return TextUtils.join(", ", translated);
    }
    
    /**
     * Extraheer genre uit category naam, bijvoorbeeld "Nederlandse films | Horror".
     * Deze methode extraheert een relevant genre uit zo'n categorie
     */
    public static String extractGenreFromCategory(String category) {
        if (TextUtils.isEmpty(category)) {
            return "";
        }
        
        // Lowercase voor vergelijking
        String categoryLower = category.toLowerCase(java.util.Locale.ROOT);
        
        // Zoek genre keywords in categorieën
        if (categoryLower.contains("actie") || categoryLower.contains("action")) {
            // Checks run in this order and the first substring hit wins, so "Romantische komedie"
            // gives "Komedie" and "Actie & Avontuur" gives "Actie". Moving a check changes
            // results.
            return "Actie";
        }
        if (categoryLower.contains("komedie") || categoryLower.contains("comedy") || categoryLower.contains("humor")) {
            return "Komedie";
        }
        if (categoryLower.contains("romant") || categoryLower.contains("romance") || categoryLower.contains("love")) {
            return "Romantiek";
        }
        if (categoryLower.contains("thriller") || categoryLower.contains("spanning")) {
            return "Thriller";
        }
        if (categoryLower.contains("horror") || categoryLower.contains("griezel")) {
            return "Horror";
        }
        if (categoryLower.contains("sci-fi") || categoryLower.contains("science fiction") || categoryLower.contains("scifi")) {
            return "Sci-Fi";
        }
        if (categoryLower.contains("animat") || categoryLower.contains("cartoon") || categoryLower.contains("tekenfilm") || categoryLower.contains("anime")) {
            return "Animatie";
        }
        if (categoryLower.contains("misdaad") || categoryLower.contains("crime") || categoryLower.contains("mafia")) {
            return "Misdaad";
        }
        if (categoryLower.contains("avontuur") || categoryLower.contains("adventure")) {
            return "Avontuur";
        }
        if (categoryLower.contains("drama")) {
            return "Drama";
        }
        if (categoryLower.contains("familie") || categoryLower.contains("family") || categoryLower.contains("kids") || categoryLower.contains("kinder")) {
            return "Familie";
        }
        if (categoryLower.contains("docu") || categoryLower.contains("documenta")) {
            return "Documentaire";
        }
        if (categoryLower.contains("oorlog") || categoryLower.contains("war")) {
            return "Oorlog";
        }
        if (categoryLower.contains("western")) {
            return "Western";
        }
        if (categoryLower.contains("fantasy")) {
            return "Fantasy";
        }
        if (categoryLower.contains("mysterie") || categoryLower.contains("mystery")) {
            return "Mysterie";
        }
        if (categoryLower.contains("muziek") || categoryLower.contains("music") || categoryLower.contains("musical")) {
            return "Muziek";
        }
        if (categoryLower.contains("geschiedenis") || categoryLower.contains("history") || categoryLower.contains("historisch")) {
            return "Geschiedenis";
        }
        if (categoryLower.contains("sport")) {
            return "Sport";
        }
        if (categoryLower.contains("biograf") || categoryLower.contains("biography")) {
            return "Biografie";
        }
        
        // Als we niets vonden, neem de laatste deel van calegorie (na "|" of "-")
        int lastPipeIndex = category.lastIndexOf('|');
        // A pipe wins over a dash, and a separator that is the last character is ignored.
        // "Nederlandse films | Noir" gives "Noir".
        if (lastPipeIndex >= 0 && lastPipeIndex < category.length() - 1) {
            return category.substring(lastPipeIndex + 1).trim();
        }
        
        // With no usable pipe or dash, the category is returned untrimmed and in its original
        // case.
        int lastDashIndex = category.lastIndexOf('-');
        if (lastDashIndex >= 0 && lastDashIndex < category.length() - 1) {
            return category.substring(lastDashIndex + 1).trim();
        }
        
        // Als niks werkt, retourneer de hele categorie
        return category;
    }
    
    /**
     * Resolve genre: neem eerst de opgegeven genres, anders categorie
     */
    public static String resolveGenre(String rawGenres, String category) {
        if (!TextUtils.isEmpty(rawGenres)) {
            // At most two genres are shown. An empty result falls through to the category.
            String formatted = formatGenres(rawGenres, 2);
            if (!TextUtils.isEmpty(formatted)) {
                return formatted;
            }
        }
        
        // Fallback: extraheer uit categorie
        return extractGenreFromCategory(category);
    }
}
