/*
 * Decides which UI language the app uses and pushes it into the JVM default locale, AppCompat's
 * application locales and the resource configuration. The choice is stored under one key in the
 * "dorvato_prefs" preferences. A stored "system" or empty value defers to the device language.
 * getEffectiveLanguage checks the choice against SUPPORTED_LANGUAGES and falls back to English.
 * initOnAppStart, onAttach and setLocale each apply its result through updateResources.
 */
package eu.dorvato.app.ui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import eu.dorvato.app.data.cache.CategoryCache;

import java.util.Locale;

public class LocaleHelper {
    private static final String TAG = "LocaleHelper";
    // Default language: English (first in SUPPORTED_LANGUAGES)
    public static final String DEFAULT_LANGUAGE = "en";
    /**
     * Preference key read by getPersistedLanguage and written by persistLanguage.
     */
    private static final String SELECTED_LANGUAGE = "app_language";

    /**
     * Parallel to LANGUAGE_ENDONYMS: index i in both arrays must name the same language, so
     * entries must be added or reordered in both arrays together.
     */
    public static final String[] SUPPORTED_LANGUAGES = {
        "en", "nl", "de", "fr", "es", "it", "pt", "tr", "ru", "ar", "fa", "he",
        "pl", "uk", "ro", "el", "cs", "sk", "hu", "bg", "hr", "sr", "sl",
        "da", "sv", "no", "fi", "et", "lv", "lt",
        "hi", "th", "zh", "ja", "ko", "id", "ms"
    };

    public static final String[] LANGUAGE_ENDONYMS = {
        "English",      // en
        "Nederlands",   // nl
        "Deutsch",      // de
        "Français",     // fr
        "Español",      // es
        "Italiano",     // it
        "Português",    // pt
        "Türkçe",       // tr
        "Русский",      // ru
        "العربية",      // ar
        "فارسی",        // fa
        "עברית",       // he
        "Polski",       // pl
        "Українська",   // uk
        "Română",       // ro
        "Ελληνικά",     // el
        "Čeština",      // cs
        "Slovenčina",   // sk
        "Magyar",       // hu
        "Български",    // bg
        "Hrvatski",     // hr
        "Српски",       // sr
        "Slovenščina",  // sl
        "Dansk",        // da
        "Svenska",      // sv
        "Norsk",        // no
        "Suomi",        // fi
        "Eesti",        // et
        "Latviešu",     // lv
        "Lietuvių",     // lt
        "हिन्दी",        // hi
        "ไทย",          // th
        "简体中文",      // zh
        "日本語",        // ja
        "한국어",        // ko
        "Bahasa Indonesia", // id
        "Bahasa Melayu" // ms
    };

    /**
     * Looks the code up case-insensitively and returns the endonym at the same index, e.g. "NL"
     * gives "Nederlands". Null gives "English", and an unknown code is returned as passed.
     */
    public static String getLanguageEndonym(String languageCode) {
        if (languageCode == null) return "English";
        for (int i = 0; i < SUPPORTED_LANGUAGES.length; i++) {
            if (SUPPORTED_LANGUAGES[i].equalsIgnoreCase(languageCode)) {
                return LANGUAGE_ENDONYMS[i];
            }
        }
        return languageCode;
    }

    public static boolean isLanguageSupported(String languageCode) {
        if (languageCode == null) return false;
        for (String s : SUPPORTED_LANGUAGES) {
            if (s.equalsIgnoreCase(languageCode)) return true;
        }
        return false;
    }

    /**
     * Compares the lowercased code against a fixed set of right-to-left languages, independently
     * of SUPPORTED_LANGUAGES.
     */
    public static boolean isRtl(String languageCode) {
        if (languageCode == null) return false;
        String lang = languageCode.toLowerCase(java.util.Locale.ROOT);
        return "ar".equals(lang) || "fa".equals(lang) || "he".equals(lang) || "ur".equals(lang);
    }

    // Return persisted language code, or default
    public static String getPersistedLanguage(Context context) {
        // A null context yields the default without touching preferences. Otherwise a missing key
        // also yields "en".
        if (context == null) return DEFAULT_LANGUAGE;
        SharedPreferences prefs = context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
        return prefs.getString(SELECTED_LANGUAGE, DEFAULT_LANGUAGE);
    }

    /**
     * Get the effective language to use: persisted language or system language, but only if supported.
     * If system language isn't supported, fall back to DEFAULT_LANGUAGE (English).
     */
    public static String getEffectiveLanguage(Context context) {
        String stored = getPersistedLanguage(context);
        // An explicit code wins when supported, else English: stored "de" gives "de", stored "xx"
        // gives "en". Only "system" (in any case) or an empty value reaches the device lookup
        // below.
        if (!"system".equalsIgnoreCase(stored) && stored != null && !stored.isEmpty()) {
            return isLanguageSupported(stored) ? stored : DEFAULT_LANGUAGE;
        }

        // system mode
        String sys = null;
        try {
            // Reads the device configuration rather than this app's resources, which
            // updateResources may already have overridden.
            Locale sysLoc = android.content.res.Resources.getSystem().getConfiguration().getLocales().get(0);
            if (sysLoc != null) sys = sysLoc.getLanguage();
        } catch (Exception ignored) {}

        // Fallback when the lookup failed; Locale.getDefault() may already hold a language this
        // class set earlier.
        if (sys == null) sys = Locale.getDefault().getLanguage();
        if (sys != null) sys = sys.toLowerCase(Locale.ROOT);
        // Java can report Hebrew as "iw" and Indonesian as "in", and Norwegian Bokmål comes as
        // "nb". Each is mapped to the code used in SUPPORTED_LANGUAGES, so a device "iw" resolves
        // to "he".
        if ("iw".equals(sys)) sys = "he"; else if ("in".equals(sys)) sys = "id"; else if ("nb".equals(sys)) sys = "no";
        return isLanguageSupported(sys) ? sys : DEFAULT_LANGUAGE;
    }

    /**
     * Applies the effective language at application start.
     */
    public static void initOnAppStart(Context context) {
        if (context == null) return;
        String lang = getEffectiveLanguage(context);
        Log.i(TAG, "initOnAppStart: applying effective language = " + lang);
        // new Locale(lang) takes only the language code, so any region of the device locale is
        // dropped.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        // Update AppCompat application locales as well
        try {
            // A failure to register with AppCompatDelegate is only logged, and the resource update
            // below still runs.
            LocaleListCompat list = LocaleListCompat.forLanguageTags(lang);
            AppCompatDelegate.setApplicationLocales(list);
        } catch (Exception e) {
            Log.w(TAG, "Failed to set AppCompat application locales", e);
        }
        updateResources(context, locale);
    }

    /**
     * Unlike initOnAppStart it does not touch AppCompatDelegate. Callers must use the returned
     * context, not the one passed in, to get localized resources; a null context returns null.
     */
    public static Context onAttach(Context context) {
        if (context == null) return null;
        String lang = getEffectiveLanguage(context);
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        return updateResources(context, locale);
    }

    /**
     * A null or empty language is stored as "en". Persisting must come before
     * getEffectiveLanguage, because that method reads the value back from preferences.
     */
    public static Context setLocale(Context context, String language) {
        if (language == null || language.isEmpty()) language = DEFAULT_LANGUAGE;
        // Persist selection
        persistLanguage(context, language);

        // Drop cached categories so they are reloaded for the new locale
        try { CategoryCache.invalidate(context); } catch (Exception ignored) {}

        // Apply the effective language
        String effective = getEffectiveLanguage(context);
        // requested and effective can differ: "system" resolves to the device language, and an
        // unsupported code such as "xx" resolves to "en".
        Log.i(TAG, "setLocale: requested=" + language + ", effective=" + effective);
        Locale locale = new Locale(effective);
        Locale.setDefault(locale);

        // Also update AppCompat application locales
        try {
            LocaleListCompat list = LocaleListCompat.forLanguageTags(effective);
            AppCompatDelegate.setApplicationLocales(list);
        } catch (Exception e) {
            Log.w(TAG, "Failed to set AppCompat application locales in setLocale", e);
        }

        return updateResources(context, locale);
    }

    /**
     * Writes to the same preferences file and key that getPersistedLanguage reads; a null context
     * skips the write.
     */
    private static void persistLanguage(Context context, String language) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
        // Use commit() so the value is persisted synchronously before we read it back.
        prefs.edit().putString(SELECTED_LANGUAGE, language).commit();
        Log.i(TAG, "persistLanguage: saved '" + language + "' to dorvato_prefs");
    }

    private static Context updateResources(Context context, Locale locale) {
        if (context == null) return null;
        Resources res = context.getResources();
        // Copies the current configuration so that only the locale fields change and the original
        // object is left unmodified.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        // ensure layout direction set per locale (helps RTL)
        config.setLayoutDirection(locale);

        // Set locales list explicitly
        android.os.LocaleList list = new android.os.LocaleList(locale);
        // Also replaces the process-wide default LocaleList, not just this configuration.
        android.os.LocaleList.setDefault(list);
        config.setLocales(list);

        try {
            // Updates the given context's resources in place; any exception is swallowed so that
            // the configuration context is still built.
            res.updateConfiguration(config, res.getDisplayMetrics());
        } catch (Exception ignored) {}

        // Also update the application context configuration so resources
        // resolved via the application context return localized variants.
        Context appCtx = context.getApplicationContext();
        // Skips the second update when the given context already is the application context.
        if (appCtx != null && appCtx != context) {
            try {
                android.content.res.Resources appRes = appCtx.getResources();
                Configuration appConfig = new Configuration(appRes.getConfiguration());
                appConfig.setLocale(locale);
                appConfig.setLocales(new android.os.LocaleList(locale));
                appRes.updateConfiguration(appConfig, appRes.getDisplayMetrics());
            } catch (Exception ignored) {}
        }

        // The new context carries its own resources built from config, so the locale is visible
        // only through the returned context.
        return context.createConfigurationContext(config);
    }
}
