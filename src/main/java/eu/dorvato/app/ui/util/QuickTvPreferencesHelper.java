/*
 * Builds a TV quick-settings card list from values in one private SharedPreferences file, and lets
 * the user change each setting through a single-choice picker. showQuickPreferences reads each
 * preference, turns it into a short label with the label helpers, and adds a card tagged with a
 * string; the click lambda dispatches on that tag. Each picker saves the choice with apply(),
 * shows a toast, closes the list after clearing its dismiss listener, and calls
 * showQuickPreferences again so the rebuilt list shows the new value. The caller's
 * onDismissCallback is passed through every picker and attached to each rebuilt list. The theme,
 * remote-help and all-settings cards close the list and open an activity or the guide dialog
 * instead.
 */
package eu.dorvato.app.ui.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import eu.dorvato.app.R;
import eu.dorvato.app.data.cache.CategoryCache;
import eu.dorvato.app.ui.settings.ColorThemeActivity;
import eu.dorvato.app.ui.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

public class QuickTvPreferencesHelper {

    /**
     * Every builder read and every picker opens this same file. Each key's default appears twice,
     * once in the list builder and once in its picker (for example 3 for reconnect attempts and
     * 5000 for the OSD time), so changing a default means changing both places.
     */
    private static final String PREF_NAME = "dorvato_prefs";

    /**
     * Returns without showing anything when there is no context or the Activity is finishing. A
     * context that is not an Activity is only checked for null.
     */
    public static void showQuickPreferences(Context context, Runnable onDismissCallback) {
        if (context == null) return;
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // The order of the add calls is the order of the cards on screen. Each card's last
        // argument is the tag that the click handler compares against, so every tag here must
        // match one of the strings in the dispatch below.
        List<DialogHelper.CardListItem> options = new ArrayList<>();

        // 1. Audio Language
        String audioLang = prefs.getString("pref_audio_lang", "default");
        // The first argument is the label for the current stored value. Any code the helper does
        // not know, including the default "default", shows as "Origineel".
        options.add(new DialogHelper.CardListItem(
                getAudioLangLabel(audioLang),
                "Voorkeurstaal Audio",
                "Standaard gesproken audiospoor voor zenders en video's", false, "audio_lang"));

        // 2. Subtitle Language
        String subLang = prefs.getString("pref_subtitle_lang", "off");
        options.add(new DialogHelper.CardListItem(
                getSubtitleLangLabel(subLang),
                "Voorkeurstaal Ondertiteling",
                "Automatisch inschakelen bij beschikbaarheid", false, "sub_lang"));

        // 3. Default Aspect Ratio
        int aspectMode = prefs.getInt("default_aspect_mode", 0);
        options.add(new DialogHelper.CardListItem(
                getAspectModeLabel(aspectMode),
                "Standaard Beeldverhouding",
                "Schermvulling en weergaveformaat voor live tv en films", false, "aspect"));

        // 4. Audio Boost
        int audioBoost = prefs.getInt("audio_boost_mode", 0);
        // Only 1, 2 and 3 map to dB labels. Any other stored int, such as 0 or 7, shows "Uit".
        String boostStr = audioBoost == 1 ? "+3 dB" : audioBoost == 2 ? "+6 dB" : audioBoost == 3 ? "+10 dB" : "Uit";
        options.add(new DialogHelper.CardListItem(
                boostStr,
                "Audio Volumeversterking",
                "Compenseer zachte IPTV livestreams met volumeboost", false, "audio_boost"));

        // 5. Auto Reconnect Attempts
        int autoReconnect = prefs.getInt("stream_auto_reconnect_attempts", 3);
        // Zero shows "Uit" and any other count is shown with an x suffix. The default of 3 gives
        // "3x".
        String reconStr = autoReconnect == 0 ? "Uit" : autoReconnect + "x";
        options.add(new DialogHelper.CardListItem(
                reconStr,
                "Automatisch Herverbinden",
                "Herstart streams automatisch bij netwerk- of serverhaperingen", false, "auto_reconnect"));

        // 6. Channel Logo Style
        String logoStyle = prefs.getString("channel_logo_style", "normal");
        // Both "normal" and any unrecognised value show "Standaard".
        String logoStr = "large".equals(logoStyle) ? "Groot" : "compact".equals(logoStyle) ? "Compact" : "Standaard";
        options.add(new DialogHelper.CardListItem(
                logoStr,
                "Zenderlogo Formaat",
                "Formaat van pictogrammen in zenderoverzichten", false, "logo_style"));

        // 7. OSD Timeout
        int osdTimeout = prefs.getInt("osd_timeout_ms", 5000);
        // Integer division truncates the seconds. The default 5000 ms shows "5 sec", and 2500 ms
        // would show "2 sec".
        String osdStr = (osdTimeout / 1000) + " sec";
        options.add(new DialogHelper.CardListItem(
                osdStr,
                "Zenderbalk Weergaveduur",
                "Hoe lang de informatiebalk zichtbaar blijft bij het zappen", false, "osd"));

        // 8. Channel Sort Order
        String sortOrder = prefs.getString("sort_order", "server");
        String sortStr = getSortOrderLabel(sortOrder);
        options.add(new DialogHelper.CardListItem(
                sortStr,
                "Zenderlijst Sortering",
                "Volgorde waarin kanalen in de lijst worden weergegeven", false, "sort"));

        // 9. App Theme / Color themes
        int themeIdx = prefs.getInt("theme_index", 0);
        // Indexes outside 1 to 6 fall back to the first theme's name.
        String themeStr = getThemeName(themeIdx);
        options.add(new DialogHelper.CardListItem(
                themeStr,
                "Kleurthema & Uiterlijk",
                "Kies een kleuraccent en achtergrondstijl voor de hele app", false, "theme"));

        // 10. Remote Control Help Guide
        options.add(new DialogHelper.CardListItem(
                "Gids",
                "TV Afstandsbediening Knoppenhulp",
                "Uitleg van de knoppen op uw Android TV afstandsbediening", false, "remote_help"));

        // 11. All Settings
        options.add(new DialogHelper.CardListItem(
                "Meer",
                context.getString(R.string.title_all_settings_accounts),
                "Open het volledige instellingenmenu (afspeellijsten, epg bronnen, cache)", false, "all_settings"));

        // The returned dialog is null-checked below before the dismiss listener is attached.
        Dialog list = DialogHelper.showCardListDialog(context,
                "Snelle TV Voorkeuren & Bediening",
                "Beheer direct de belangrijkste TV instellingen op één plek",
                options,
                (dialog, item, position) -> {
                    if (item == null) return;
                    // A tag that is missing or not a String becomes the empty string. It then
                    // matches no branch, so the click does nothing.
                    String tag = item.tag instanceof String ? (String) item.tag : "";

                    if ("audio_lang".equals(tag)) {
                        // Each picker receives the list dialog and closes it only after a choice
                        // has been saved. This lambda itself leaves the list open while the picker
                        // is shown.
                        showAudioLangPicker(context, dialog, onDismissCallback);
                    } else if ("sub_lang".equals(tag)) {
                        showSubtitleLangPicker(context, dialog, onDismissCallback);
                    } else if ("aspect".equals(tag)) {
                        showAspectRatioPicker(context, dialog, onDismissCallback);
                    } else if ("audio_boost".equals(tag)) {
                        showAudioBoostPicker(context, dialog, onDismissCallback);
                    } else if ("auto_reconnect".equals(tag)) {
                        showAutoReconnectPicker(context, dialog, onDismissCallback);
                    } else if ("logo_style".equals(tag)) {
                        showLogoStylePicker(context, dialog, onDismissCallback);
                    } else if ("osd".equals(tag)) {
                        showOsdTimeoutPicker(context, dialog, onDismissCallback);
                    } else if ("sort".equals(tag)) {
                        showSortOrderPicker(context, dialog, onDismissCallback);
                    } else if ("theme".equals(tag)) {
                        // These three branches close the list themselves with its dismiss listener
                        // still attached, so the caller's callback runs. Any exception from
                        // dismiss is swallowed so the navigation that follows still happens.
                        try { dialog.dismiss(); } catch (Exception ignored) {}
                        Intent i = new Intent(context, ColorThemeActivity.class);
                        context.startActivity(i);
                    } else if ("remote_help".equals(tag)) {
                        try { dialog.dismiss(); } catch (Exception ignored) {}
                        showRemoteControlGuide(context);
                    } else if ("all_settings".equals(tag)) {
                        try { dialog.dismiss(); } catch (Exception ignored) {}
                        Intent i = new Intent(context, SettingsActivity.class);
                        context.startActivity(i);
                    }
                });
        // The caller hears when the list closes; a picker's choice swaps it for a fresh one silently
        if (list != null && onDismissCallback != null) {
            // The listener is attached only when a callback was given. Without a callback,
            // DialogHelper.markDialogDismissed is not called when this list closes.
            list.setOnDismissListener(d -> { DialogHelper.markDialogDismissed(); onDismissCallback.run(); });
        }
    }

    /**
     * Matching ignores case, so "NL" also gives "Nederlands". A null or unknown code gives the
     * fallback label, because equalsIgnoreCase returns false for null.
     */
    private static String getAudioLangLabel(String lang) {
        if ("nl".equalsIgnoreCase(lang)) return "Nederlands";
        if ("en".equalsIgnoreCase(lang)) return "Engels";
        if ("de".equalsIgnoreCase(lang)) return "Duits";
        if ("fr".equalsIgnoreCase(lang)) return "Frans";
        if ("es".equalsIgnoreCase(lang)) return "Spaans";
        if ("it".equalsIgnoreCase(lang)) return "Italiaans";
        if ("tr".equalsIgnoreCase(lang)) return "Turks";
        if ("ar".equalsIgnoreCase(lang)) return "Arabisch";
        return "Origineel"; // "default"
    }

    /**
     * Works like the audio mapping but has no Italian entry, so a stored "it" shows
     * "Uitgeschakeld".
     */
    private static String getSubtitleLangLabel(String lang) {
        if ("nl".equalsIgnoreCase(lang)) return "Nederlands";
        if ("en".equalsIgnoreCase(lang)) return "Engels";
        if ("de".equalsIgnoreCase(lang)) return "Duits";
        if ("fr".equalsIgnoreCase(lang)) return "Frans";
        if ("es".equalsIgnoreCase(lang)) return "Spaans";
        if ("tr".equalsIgnoreCase(lang)) return "Turks";
        if ("ar".equalsIgnoreCase(lang)) return "Arabisch";
        return "Uitgeschakeld"; // "off"
    }

    /**
     * A case-insensitive match on the stored sort key. "server" and any unknown key show
     * "Aanbieder".
     */
    private static String getSortOrderLabel(String order) {
        if ("name".equalsIgnoreCase(order)) return "A-Z";
        if ("num".equalsIgnoreCase(order)) return "Nummer";
        if ("fav".equalsIgnoreCase(order)) return "Favorieten";
        if ("recent".equalsIgnoreCase(order)) return "Recent";
        return "Aanbieder"; // "server"
    }

    /**
     * Finds the index of the stored language code, shows the picker with that row preselected, and
     * on a choice saves the code at the chosen index and rebuilds the list.
     */
    private static void showAudioLangPicker(Context context, Dialog parentDialog, Runnable onDismissCallback) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String current = prefs.getString("pref_audio_lang", "default");

        String[] labels = {
                "Origineel / Standaard van stream",
                "Nederlands (nl/dut)",
                "Engels (en/eng)",
                "Duits (de/ger)",
                "Frans (fr/fra)",
                "Spaans (es/spa)",
                "Italiaans (it/ita)",
                "Turks (tr/tur)",
                "Arabisch (ar/ara)"
        };
        // This array is parallel to labels by position, so both must keep the same length and
        // order. Row 3 ("Duits") stores "de".
        String[] values = {"default", "nl", "en", "de", "fr", "es", "it", "tr", "ar"};

        // A stored code not in values, such as "pt", leaves the first row ("Origineel")
        // preselected.
        int selectedIdx = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(current)) {
                selectedIdx = i;
                break;
            }
        }

        DialogHelper.showSingleChoiceCardDialog(context,
                "Voorkeurstaal Audio",
                "Kies het standaard gesproken audiospoor",
                labels,
                selectedIdx,
                (index, choice) -> {
                    // The bounds check keeps an out-of-range index from the dialog from being used
                    // to index values.
                    if (index >= 0 && index < values.length) {
                        // apply() updates the in-memory preferences at once and writes to disk
                        // later, so the rebuilt list a few lines below already reads the new
                        // value.
                        prefs.edit().putString("pref_audio_lang", values[index]).apply();
                        Toast.makeText(context, "Voorkeurstaal audio ingesteld: " + choice, Toast.LENGTH_SHORT).show();
                        // The listener is cleared before dismiss so the caller's callback does not
                        // run while the list is being replaced. The rebuilt list gets a fresh
                        // listener inside showQuickPreferences.
                        try { parentDialog.setOnDismissListener(null); parentDialog.dismiss(); } catch (Exception ignored) {}
                        showQuickPreferences(context, onDismissCallback);
                    }
                });
    }

    /**
     * Uses the same lookup, save, close and rebuild steps as the audio picker, with "off" as the
     * first value and the fallback.
     */
    private static void showSubtitleLangPicker(Context context, Dialog parentDialog, Runnable onDismissCallback) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String current = prefs.getString("pref_subtitle_lang", "off");

        String[] labels = {
                "Uitgeschakeld",
                "Nederlands (nl/dut)",
                "Engels (en/eng)",
                "Duits (de/ger)",
                "Frans (fr/fra)",
                "Spaans (es/spa)",
                "Turks (tr/tur)",
                "Arabisch (ar/ara)"
        };
        // Parallel to labels by position, with "off" at index 0 to match "Uitgeschakeld".
        String[] values = {"off", "nl", "en", "de", "fr", "es", "tr", "ar"};

        int selectedIdx = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(current)) {
                selectedIdx = i;
                break;
            }
        }

        DialogHelper.showSingleChoiceCardDialog(context,
                "Voorkeurstaal Ondertiteling",
                "Kies de standaard ondertiteltaal voor uitzendingen en films",
                labels,
                selectedIdx,
                (index, choice) -> {
                    if (index >= 0 && index < values.length) {
                        prefs.edit().putString("pref_subtitle_lang", values[index]).apply();
                        Toast.makeText(context, "Voorkeurstaal ondertitels ingesteld: " + choice, Toast.LENGTH_SHORT).show();
                        try { parentDialog.setOnDismissListener(null); parentDialog.dismiss(); } catch (Exception ignored) {}
                        showQuickPreferences(context, onDismissCallback);
                    }
                });
    }

    /**
     * This picker has no values array: the chosen row index itself is stored as the aspect mode.
     * Index 0 to 3 therefore lines up with the cases in getAspectModeLabel.
     */
    private static void showAspectRatioPicker(Context context, Dialog parentDialog, Runnable onDismissCallback) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int current = prefs.getInt("default_aspect_mode", 0);

        String[] labels = {
                "Beste Pasvorm (Fit - behoudt verhouding)",
                "16:9 Breedbeeld",
                "Schermvullend (Crop / beeldvullend)",
                "Zoom (Vergroot)"
        };

        // The stored mode is passed as the preselected index as it is.
        DialogHelper.showSingleChoiceCardDialog(context,
                "Standaard Beeldverhouding",
                "Kies hoe videobeelden standaard op uw scherm worden weergegeven",
                labels,
                current,
                (index, choice) -> {
                    prefs.edit().putInt("default_aspect_mode", index).apply();
                    Toast.makeText(context, "Beeldverhouding ingesteld: " + choice, Toast.LENGTH_SHORT).show();
                    try { parentDialog.setOnDismissListener(null); parentDialog.dismiss(); } catch (Exception ignored) {}
                    showQuickPreferences(context, onDismissCallback);
                });
    }

    /**
     * The chosen row index is stored directly as the boost mode, so rows 0 to 3 match the dB
     * labels built in the list.
     */
    private static void showAudioBoostPicker(Context context, Dialog parentDialog, Runnable onDismissCallback) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int current = prefs.getInt("audio_boost_mode", 0);

        String[] labels = {
                "Uit (Standaard volume)",
                "+3 dB (Lichte versterking)",
                "+6 dB (Aanbevolen voor zachte IPTV streams)",
                "+10 dB (Maximale versterking / Luid)"
        };

        // The preselected index is clamped into 0 to 3. A stored 7 preselects "+10 dB", and -1
        // preselects "Uit".
        DialogHelper.showSingleChoiceCardDialog(context,
                "Audio Volumeversterking (Boost)",
                "Verhoog het geluidsniveau van zachte IPTV livestreams en films",
                labels,
                Math.max(0, Math.min(3, current)),
                (index, choice) -> {
                    if (index >= 0 && index < labels.length) {
                        prefs.edit().putInt("audio_boost_mode", index).apply();
                        Toast.makeText(context, "Audio boost ingesteld: " + choice, Toast.LENGTH_SHORT).show();
                        try { parentDialog.setOnDismissListener(null); parentDialog.dismiss(); } catch (Exception ignored) {}
                        showQuickPreferences(context, onDismissCallback);
                    }
                });
    }

    /**
     * Stores a count of attempts rather than a row index, by mapping the chosen row through
     * values.
     */
    private static void showAutoReconnectPicker(Context context, Dialog parentDialog, Runnable onDismissCallback) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int current = prefs.getInt("stream_auto_reconnect_attempts", 3);

        String[] labels = {
                "3x Automatisch herverbinden (Standaard)",
                "5x Automatisch herverbinden (Agressief herstel)",
                "Uitgeschakeld (Direct foutmelding tonen)"
        };
        // The order of this array does not follow the size of the counts. Row 0 stores 3, row 1
        // stores 5, and row 2 stores 0, which the list builder shows as "Uit".
        int[] values = {3, 5, 0};

        // A stored count not in values, such as 4, preselects row 0 (the 3x option).
        int selectedIdx = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == current) {
                selectedIdx = i;
                break;
            }
        }

        DialogHelper.showSingleChoiceCardDialog(context,
                "Stream Automatisch Herverbinden",
                "Herstart streams automatisch bij een tijdelijke server- of bufferonderbreking",
                labels,
                selectedIdx,
                (index, choice) -> {
                    if (index >= 0 && index < values.length) {
                        prefs.edit().putInt("stream_auto_reconnect_attempts", values[index]).apply();
                        Toast.makeText(context, "Automatisch herverbinden: " + choice, Toast.LENGTH_SHORT).show();
                        try { parentDialog.setOnDismissListener(null); parentDialog.dismiss(); } catch (Exception ignored) {}
                        showQuickPreferences(context, onDismissCallback);
                    }
                });
    }

    /**
     * Maps the stored style string to a row, and maps the chosen row back to "normal", "large" or
     * "compact".
     */
    private static void showLogoStylePicker(Context context, Dialog parentDialog, Runnable onDismissCallback) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String current = prefs.getString("channel_logo_style", "normal");

        String[] labels = {
                "Standaard (Normale logogrootte)",
                "Groot (Extra duidelijk en prominent)",
                "Compact (Sneller laden en compacte lijsten)"
        };
        String[] values = {"normal", "large", "compact"};

        int selectedIdx = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(current)) {
                selectedIdx = i;
                break;
            }
        }

        DialogHelper.showSingleChoiceCardDialog(context,
                "Zenderlogo Formaat",
                "Kies de weergavegrootte van zenderlogo's in kanalenlijsten",
                labels,
                selectedIdx,
                (index, choice) -> {
                    if (index >= 0 && index < values.length) {
                        prefs.edit().putString("channel_logo_style", values[index]).apply();
                        Toast.makeText(context, "Logo formaat: " + choice, Toast.LENGTH_SHORT).show();
                        try { parentDialog.setOnDismissListener(null); parentDialog.dismiss(); } catch (Exception ignored) {}
                        showQuickPreferences(context, onDismissCallback);
                    }
                });
    }

    /**
     * Offers fixed durations in milliseconds and saves the one at the chosen row.
     */
    private static void showOsdTimeoutPicker(Context context, Dialog parentDialog, Runnable onDismissCallback) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        int current = prefs.getInt("osd_timeout_ms", 5000);

        String[] labels = {
                "2 seconden (Snel)",
                "3 seconden",
                "5 seconden (Aanbevolen)",
                "8 seconden",
                "10 seconden (Lang)"
        };
        int[] values = {2000, 3000, 5000, 8000, 10000};

        int selectedIdx = 2; // default 5 sec
        // The preselection changes only on an exact millisecond match. A stored 4000 keeps the
        // 5-second row preselected.
        for (int i = 0; i < values.length; i++) {
            if (values[i] == current) {
                selectedIdx = i;
                break;
            }
        }

        DialogHelper.showSingleChoiceCardDialog(context,
                "Zenderbalk Weergaveduur",
                "Hoe lang blijft de kanaalbalk in beeld bij het zappen?",
                labels,
                selectedIdx,
                (index, choice) -> {
                    if (index >= 0 && index < values.length) {
                        prefs.edit().putInt("osd_timeout_ms", values[index]).apply();
                        Toast.makeText(context, "Zenderbalk weergaveduur: " + choice, Toast.LENGTH_SHORT).show();
                        try { parentDialog.setOnDismissListener(null); parentDialog.dismiss(); } catch (Exception ignored) {}
                        showQuickPreferences(context, onDismissCallback);
                    }
                });
    }

    /**
     * Besides saving the key, a new sort order clears the category cache and sends a broadcast
     * before the list is rebuilt.
     */
    private static void showSortOrderPicker(Context context, Dialog parentDialog, Runnable onDismissCallback) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String current = prefs.getString("sort_order", "server");

        String[] labels = {
                "Aanbieder Volgorde (Standaard van provider)",
                "Alfabetisch (A-Z)",
                "Kanaalnummer (Numeriek)",
                "Favorieten Eerst",
                "Recent Bekeken Eerst"
        };
        String[] values = {"server", "name", "num", "fav", "recent"};

        int selectedIdx = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(current)) {
                selectedIdx = i;
                break;
            }
        }

        DialogHelper.showSingleChoiceCardDialog(context,
                "Zenderlijst Sortering",
                "Kies de volgorde van zenders in het live tv overzicht",
                labels,
                selectedIdx,
                (index, choice) -> {
                    if (index >= 0 && index < values.length) {
                        String val = values[index];
                        prefs.edit().putString("sort_order", val).apply();
                        // Clear cached categories and notify listeners so channel lists refresh
                        CategoryCache.invalidate(context);
                        // setPackage limits the broadcast to receivers inside this app's own
                        // package.
                        context.sendBroadcast(new Intent("eu.dorvato.visibility.changed")
                                .setPackage(context.getPackageName()));
                        Toast.makeText(context, "Zendersortering bijgewerkt: " + choice, Toast.LENGTH_SHORT).show();
                        try { parentDialog.setOnDismissListener(null); parentDialog.dismiss(); } catch (Exception ignored) {}
                        showQuickPreferences(context, onDismissCallback);
                    }
                });
    }

    /**
     * Reuses the generic confirm-card layout to show fixed button help with a single dismiss
     * button. Every view lookup is null-checked, so a missing id only skips that part of the
     * setup. This method is public and is also reached from the list's remote_help card after the
     * list has closed.
     */
    public static void showRemoteControlGuide(Context context) {
        if (context == null) return;
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;

        Dialog dialog = new DialogHelper.SafeTvDialog(context);
        dialog.setContentView(R.layout.dialog_confirm_card);
        DialogHelper.setupCustomDialog(dialog);

        TextView tvTitle = dialog.findViewById(R.id.tv_confirm_title);
        TextView tvMsg = dialog.findViewById(R.id.tv_confirm_message);
        Button btnPos = dialog.findViewById(R.id.btn_confirm_positive);
        Button btnNeg = dialog.findViewById(R.id.btn_confirm_negative);
        Button btnNeu = dialog.findViewById(R.id.btn_confirm_neutral);

        if (tvTitle != null) tvTitle.setText("TV Afstandsbediening Knoppengids");
        if (tvMsg != null) {
            tvMsg.setText("Bediening tijdens Live TV & Videospeler:\n\n" +
                    "• OK / Select : Toont kanaaloverzicht of pauzeert/start afspelen\n" +
                    "• Pijl Omhoog / Omlaag : Direct zappen naar volgend of vorig kanaal\n" +
                    "• Pijl Links / Rechts : Navigeren tussen categorieën en tijdlijn\n" +
                    "• Terug (Back) : Sluit menu of opent zenderlijst\n" +
                    "• Menu / Info knop : Opent het spelermenu & Snelle TV Voorkeuren\n" +
                    "• Gids / EPG knop : Opent direct de elektronische programmagids\n" +
                    "• Cijfers (0-9) : Direct kanaalnummer intoetsen om snel te zappen\n\n" +
                    "Bediening in Zenderoverzicht & Navigatie:\n" +
                    "• Pijl Links : Gaat naar linker navigatiebalk (TV, Films, Series, TV Voorkeuren)\n" +
                    "• Lang indrukken OK : Kanaal toevoegen aan Favorieten");
        }

        if (btnPos != null) {
            btnPos.setText("Begrepen");
            btnPos.setOnClickListener(v -> {
                try { dialog.dismiss(); } catch (Exception ignored) {}
            });
            // Focus goes to the single visible button, so pressing OK on a remote closes the guide
            // straight away.
            btnPos.requestFocus();
        }
        // The negative and neutral buttons of the shared layout are hidden, leaving one action.
        if (btnNeg != null) btnNeg.setVisibility(View.GONE);
        if (btnNeu != null) btnNeu.setVisibility(View.GONE);

        // The dialog is shown only after its texts and buttons are set up.
        dialog.show();
    }

    /**
     * Mode 0 and any value outside 1 to 3 give "Passend".
     */
    private static String getAspectModeLabel(int mode) {
        switch (mode) {
            case 1: return "16:9 Breed";
            case 2: return "Vullend";
            case 3: return "Zoom";
            default: return "Passend";
        }
    }

    /**
     * Case 0 falls through to default, so index 0 and any unknown index both give "Iceberg".
     */
    private static String getThemeName(int themeIdx) {
        switch (themeIdx) {
            case 1: return "Asphalt";
            case 2: return "Purple Jelly";
            case 3: return "Red Cabbage";
            case 4: return "Phthalein Blue";
            case 5: return "Lemon Yellow";
            case 6: return "Luminous";
            case 0:
            default: return "Iceberg";
        }
    }
}
