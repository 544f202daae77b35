/*
 * Formats catalogue titles, category names and person names for display, and keeps category
 * settings in the "dorvato_prefs" preferences. The title cleaners are chained: cleanPosterTitle
 * and cleanEpisodeTitle both start from the output of cleanMediaTitle. Simple mode, clean names
 * and the per-type pinned category sets are read and written through static getters and setters.
 * The pinned sets are also held in two volatile RAM fields, which the getter fills lazily and the
 * setter replaces. initOrMigrate resets these settings once and clears the CategoryCache, and
 * isDutchOrMainCategory consults the pinned sets when deciding which categories to keep.
 */
package eu.dorvato.app.ui.util;

import android.content.Context;
import android.content.SharedPreferences;

import eu.dorvato.app.data.cache.CategoryCache;
import eu.dorvato.app.data.model.Category;
import eu.dorvato.app.data.profile.ProfileManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CategoryFormatter {

    private static final String PREFS_NAME       = "dorvato_prefs";
    private static final String KEY_SIMPLE_MODE  = "pref_simple_category_mode";
    private static final String KEY_CLEAN_NAMES  = "pref_clean_category_names";
    private static final String KEY_PINNED_VOD   = "rec_pinned_cats_vod";
    private static final String KEY_PINNED_SERIES = "rec_pinned_cats_series";

    private CategoryFormatter() {
    }

    /**
     * The body runs once per preferences file: the flag and the resets go out in one edit, and
     * after that this method does nothing. The RAM caches are set to empty sets so later reads
     * cannot return pins loaded before the keys were removed. Any failure while clearing the cache
     * is swallowed, and the flag stays set regardless.
     */
    public static void initOrMigrate(Context context) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        final String KEY_MIGRATED = "pref_migrated_categories_v348";
        if (!prefs.getBoolean(KEY_MIGRATED, false)) {
            sCachedPinnedVod = new HashSet<>();
            sCachedPinnedSeries = new HashSet<>();
            prefs.edit()
                    .putBoolean(KEY_MIGRATED, true)
                    .putBoolean(KEY_SIMPLE_MODE, false)
                    .putBoolean(KEY_CLEAN_NAMES, false)
                    .remove(KEY_PINNED_VOD)
                    .remove(KEY_PINNED_SERIES)
                    .apply();
                    
            try {
                CategoryCache.clearDiskCache(context);
                CategoryCache.clearRamOnly();
            } catch (Throwable ignored) {
            }
        }
    }

    public static String cleanMediaTitle(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        // Four patterns run in order on the trimmed text: a leading bracket tag of up to 10
        // characters, a leading 2–4 letter word followed by :, | or -, a trailing bracket tag of
        // up to 12 characters, then a .mkv, .mp4 or .avi extension. For example, "[HD] NL: Film
        // Title [1080p]" loses "[HD] ", then "NL: ", then " [1080p]", leaving "Film Title".
        return raw.trim()
                .replaceAll("(?i)^\\[[a-z0-9\\+\\s\\.\\-\\_]{1,10}\\]\\s*", "")
                .replaceAll("(?i)^[a-z]{2,4}\\s*[:|\\-]\\s*", "")
                .replaceAll("(?i)\\s*\\[[a-z0-9\\+\\s\\.\\-\\_]{1,12}\\]$", "")
                .replaceAll("(?i)\\.(mkv|mp4|avi)$", "")
                .trim();
    }

    public static String cleanPosterTitle(String raw) {
        String t = cleanMediaTitle(raw);
        // A trailing four-digit year in parentheses is dropped after the media cleanup, so "Film
        // (2019)" becomes "Film".
        return t.replaceAll("\\s*\\(\\d{4}\\)$", "").trim();
    }

    public static String cleanEpisodeTitle(String raw, int episodeNum) {
        // Null or empty input, or input that cleans down to nothing, yields "Aflevering " plus the
        // given number, for example "Aflevering 3".
        if (raw == null || raw.isEmpty()) return "Aflevering " + episodeNum;
        String t = cleanMediaTitle(raw);
        if (t.isEmpty()) return "Aflevering " + episodeNum;
        
        // 1. Check S01E01 - Title (incl. en-dash and em-dash)
        Matcher m1 = Pattern.compile("(?i)S\\d+E\\d+\\s*[-:\u2013\u2014]\\s*(.+)").matcher(t);
        // find allows text before the marker, so "Serie S01E02 - Pilot" yields "Pilot". When the
        // extracted part is only "Episode 2" or "Aflevering 2", the default with episodeNum is
        // returned instead.
        if (m1.find()) {
            String extracted = m1.group(1).trim();
            if (!extracted.isEmpty()) {
                if (extracted.matches("(?i)^Episode\\s*\\d+$") || extracted.matches("(?i)^Aflevering\\s*\\d+$")) {
                    return "Aflevering " + episodeNum;
                }
                return extracted;
            }
        }
        
        // 2. Check Episode 1 - Title
        Matcher m2 = Pattern.compile("(?i)Episode\\s*\\d+\\s*[-:\u2013\u2014]\\s*(.+)").matcher(t);
        // For example, "Episode 4: Finale" returns "Finale".
        if (m2.find()) {
            String extracted = m2.group(1).trim();
            if (!extracted.isEmpty()) {
                return extracted;
            }
        }
        
        // 3. Titles carrying an S/E marker without an episode name get the default
        if (t.matches("(?i).*[-:\u2013\u2014]\\s*S\\d+E\\d+.*") || t.matches("(?i)^S\\d+E\\d+$")
                || t.matches("(?i)^(Episode|Aflevering)\\s*\\d+$")) {
            return "Aflevering " + episodeNum;
        }
        
        // A title without any recognised marker is returned as cleaned, so "The Pilot" stays "The
        // Pilot".
        return t;
    }

    // ── Simple Category Mode (uit voor Kids-profielen) ──────────────────────
    public static boolean isSimpleModeEnabled(Context context) {
        if (context == null) return false;
        try {
            // Kids mode forces false whatever is stored; an exception from the profile check is
            // ignored, and then the stored value decides.
            if (ProfileManager.isKidsMode(context)) return false;
        } catch (Throwable ignored) {}
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_SIMPLE_MODE, false);
    }

    public static void setSimpleModeEnabled(Context context, boolean enabled) {
        if (context == null) return;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_SIMPLE_MODE, enabled)
                .apply();
    }

    // ── Clean Category Names ────────────────────────────────────────────────
    public static boolean isCleanNamesEnabled(Context context) {
        if (context == null) return false;
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_CLEAN_NAMES, false);
    }

    public static void setCleanNamesEnabled(Context context, boolean enabled) {
        if (context == null) return;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_CLEAN_NAMES, enabled)
                .apply();
    }

    // ── Pinned Recommended Categories RAM Cache ─────────────────────────────
    private static volatile Set<String> sCachedPinnedVod;
    /**
     * Both cache fields are null until first loaded. The getter fills them, the setter swaps in a
     * new set, and volatile makes each new reference visible to other threads.
     */
    private static volatile Set<String> sCachedPinnedSeries;

    // ── Pinned Recommended Categories ───────────────────────────────────────
    public static Set<String> getPinnedRecommendedCategories(Context context, String type) {
        if (context == null) return Collections.emptySet();
        // Only "series", in any letter case, selects the series set; every other type, including
        // null, uses the VOD set.
        boolean isSeries = "series".equalsIgnoreCase(type);
        // Once filled, the cache answers every later call without reading preferences.
        if (isSeries && sCachedPinnedSeries != null) return sCachedPinnedSeries;
        if (!isSeries && sCachedPinnedVod != null) return sCachedPinnedVod;

        Set<String> stored = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getStringSet(isSeries ? KEY_PINNED_SERIES : KEY_PINNED_VOD, null);
        // The stored set is copied into a new HashSet because Android forbids modifying the
        // instance getStringSet returns; a missing key gives an empty set.
        Set<String> result = (stored != null) ? new HashSet<>(stored) : new HashSet<>();
        if (isSeries) sCachedPinnedSeries = result;
        else sCachedPinnedVod = result;
        return result;
    }

    public static boolean isCategoryPinnedRecommended(Context context, String type, String categoryId) {
        // A null or empty id returns false without loading either set.
        if (categoryId == null || categoryId.isEmpty()) return false;
        return getPinnedRecommendedCategories(context, type).contains(categoryId);
    }

    public static void setCategoryPinnedRecommended(Context context, String type, String categoryId, boolean pinned) {
        if (context == null || categoryId == null || categoryId.isEmpty()) return;
        boolean isSeries = "series".equalsIgnoreCase(type);
        // The change is made on a copy that then becomes the cache, so a set handed out earlier
        // keeps its old contents. Pinning an id that is already pinned, or unpinning one that is
        // absent, still writes the same contents back.
        Set<String> copy = new HashSet<>(getPinnedRecommendedCategories(context, type));
        if (pinned) {
            copy.add(categoryId);
        } else {
            copy.remove(categoryId);
        }
        if (isSeries) sCachedPinnedSeries = copy;
        else sCachedPinnedVod = copy;

        // The cache is already updated when apply queues the disk write, so
        // getPinnedRecommendedCategories sees the change at once.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putStringSet(isSeries ? KEY_PINNED_SERIES : KEY_PINNED_VOD, copy)
                .apply();
    }

    // ── Format category name helper ─────────────────────────────────────────
    public static String formatCategoryName(String name) {
        // Null and blank names give an empty string. Otherwise, "★★ Films ★★" becomes "Films",
        // while "★★★" strips to nothing and is returned unchanged.
        if (name == null) return "";
        String trimmed = name.trim();
        if (trimmed.isEmpty()) return "";
        
        // Remove leading/trailing symbols like ✦, ★, •, *, _, =, ~ and spaces
        String clean = trimmed.replaceAll("^[\u2726\u2605\u2022*_=~\\s]+", "")
                             .replaceAll("[\u2726\u2605\u2022*_=~\\s]+$", "")
                             .trim();
                             
        // Fall back to the trimmed name if nothing is left
        return clean.isEmpty() ? trimmed : clean;
    }

    // ── Check if category is from Netherlands or is a major/top category ───
    public static boolean isDutchOrMainCategory(Category cat, Context context) {
        // The checks run in a fixed order and the first one that decides wins: system or prefixed
        // ids, then pinned ids, excluded prefixes, inclusion keywords and a generic prefix
        // pattern, with true as the final answer.
        if (cat == null) return false;
        String id = cat.getId();
        if (id == null) return false;

        // Always keep system/headers
        if ("FAV".equals(id) || "RECENT".equals(id) || "CONTINUE".equals(id) || 
            "RECOMMENDED".equals(id) || "ALL".equals(id) || 
            id.startsWith("SPORT_") || id.startsWith("CUSTOM_")) {
            return true;
        }

        // Always keep pinned recommended categories
        if (context != null && (isCategoryPinnedRecommended(context, "vod", id) || isCategoryPinnedRecommended(context, "series", id))) {
            return true;
        }

        String name = cat.getName();
        // A category with no usable name is dropped unless an id check above already kept it.
        if (name == null || name.trim().isEmpty()) return false;

        // Locale.ROOT keeps the uppercase mapping independent of the device language.
        String upper = name.toUpperCase(Locale.ROOT);

        // Excluded regions/languages
        String[] exclusions = {
            "TR |", "TR -", "TR:", // Turkish
            "AR |", "AR -", "AR:", // Arabic
            "DE |", "DE -", "DE:", // German
            "FR |", "FR -", "FR:", // French
            "PL |", "PL -", "PL:", // Polish
            "IT |", "IT -", "IT:", // Italian
            "ES |", "ES -", "ES:", // Spanish
            "PT |", "PT -", "PT:", // Portuguese
            "EX-YU", "ALB |", "KURD", "AF |", // Balkan / Albanian / Kurdish / AF
            "RO |", "BG |", "RU |", "IN |", "GR |", // Romanian / Bulgarian / Russian / Indian / Greek
            "SCAND", "NORDIC" // Skandinavisch / Nordic
        };

        // Prefixes are tested with startsWith before any keyword, so "DE | Sport" is dropped even
        // though it contains "SPORT".
        for (String ex : exclusions) {
            if (upper.startsWith(ex)) return false;
        }

        // Explicit Dutch markers or major general topics
        if (upper.contains("NL |") || upper.contains("NEDERLAND") || upper.contains("DUTCH") || 
            upper.contains("VLAAMS") || upper.contains("BELGI") || upper.contains("HOLLAND") ||
            upper.contains("NETFLIX") || upper.contains("DISNEY") || upper.contains("HBO") || 
            upper.contains("AMAZON") || upper.contains("PRIME") || upper.contains("APPLE") ||
            upper.contains("CINEMA") || upper.contains("BIOSCOOP") || upper.contains("SPORT") ||
            upper.contains("F1") || upper.contains("VIAPLAY") || upper.contains("ZIGGO") ||
            upper.contains("ESPN") || upper.contains("KIDS") || upper.contains("JEUGD") ||
            upper.contains("KINDER") || upper.contains("ANIMAT") || upper.contains("CARTOON") ||
            upper.contains("FAMILY") || upper.contains("FAMILIE") || upper.contains("VIDEOLAND")) {
            return true;
        }

        // Any other country prefix like "XX |" is treated as foreign
        if (upper.matches("^[A-Z]{2,4}\\s*\\|.*")) {
            return false;
        }

        // Default to true if it's not clearly excluded
        return true;
    }

    /**
     * Cleans actor and director names from the server, stripping brackets, quotes, and "null" values.
     */
    public static String cleanPersonName(String raw) {
        if (raw == null) return "";
        String trimmed = raw.trim();
        if (trimmed.isEmpty() || 
            trimmed.equalsIgnoreCase("null") || 
            trimmed.equalsIgnoreCase("[]") || 
            trimmed.equalsIgnoreCase("[ ]") ||
            trimmed.equalsIgnoreCase("n/a") ||
            trimmed.equalsIgnoreCase("none") ||
            trimmed.equalsIgnoreCase("geen") ||
            trimmed.equalsIgnoreCase("niet opgegeven") ||
            trimmed.equalsIgnoreCase("unknown")) {
            return "";
        }

        // Strip enclosing brackets if present
        String cleaned = trimmed;
        // For example, "['Jan', 'Piet']" loses its brackets to give "'Jan', 'Piet'", then its
        // quotes to give "Jan, Piet".
        if (cleaned.startsWith("[") && cleaned.endsWith("]")) {
            cleaned = cleaned.substring(1, cleaned.length() - 1).trim();
        }

        // Strip all quotes (both single and double)
        cleaned = cleaned.replace("\"", "").replace("'", "").trim();

        // Check again after cleaning if it's empty or 'null'
        if (cleaned.isEmpty() || 
            cleaned.equalsIgnoreCase("null") || 
            cleaned.equalsIgnoreCase("n/a") || 
            cleaned.equalsIgnoreCase("none")) {
            return "";
        }

        return cleaned;
    }
}
