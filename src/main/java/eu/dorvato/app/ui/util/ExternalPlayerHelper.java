/*
 * Finds installed video player apps, stores which playback engine and which external player to
 * use, and starts a stream accordingly. Players are found in two passes: a fixed list of package
 * names is looked up directly, then a video view intent is queried for any other handlers, and the
 * results are ranked by getPriorityScore. The choices live in the "dorvato_prefs"
 * SharedPreferences under "player_engine" (values "ask", "internal" or "external") and the two
 * package and name keys below, and each dialog here writes those keys. executePlayback reads the
 * engine and either shows showPlayerChoiceDialog, runs the internal runnable, or calls
 * launchExternalWithFallback, which leads on to launchStream, launchDirectIntent or the system
 * chooser. Every card click handler calls DialogHelper.markDialogDismissed and dismisses the
 * dialog before it acts on the item's tag.
 */
package eu.dorvato.app.ui.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Toast;

import eu.dorvato.app.data.util.StreamFormatHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Bouwt en start een intent voor een externe videospeler (bv. VLC, MX Player).
 */
public class ExternalPlayerHelper {

    /**
     * Sentinel stored under PREF_EXTERNAL_PLAYER_PKG meaning no fixed player, so launchStream
     * offers a choice instead; the same literal "ask" is also used as a value of the separate
     * "player_engine" key.
     */
    public static final String PKG_ASK_EVERY_TIME = "ask";
    /**
     * Preference keys inside "dorvato_prefs" for the chosen player's package and display name,
     * written together by showPlayerSelectionDialog.
     */
    public static final String PREF_EXTERNAL_PLAYER_PKG = "external_player_package";
    public static final String PREF_EXTERNAL_PLAYER_NAME = "external_player_name";

    /**
     * Value object for one detected player; when built by getInstalledPlayers, appName falls back
     * to the package name and so is never null or empty, while icon may be null.
     */
    public static class PlayerAppInfo {
        public final String packageName;
        public final String appName;
        public final Drawable icon;

        public PlayerAppInfo(String packageName, String appName, Drawable icon) {
            this.packageName = packageName;
            this.appName = appName;
            this.icon = icon;
        }
    }

    /** Scant het systeem op alle geïnstalleerde videospelers */
    public static List<PlayerAppInfo> getInstalledPlayers(Context ctx) {
        // Returns an empty list, never null, when the context or package manager is missing, so
        // callers can test isEmpty() directly.
        List<PlayerAppInfo> players = new ArrayList<>();
        if (ctx == null) return players;
        PackageManager pm = ctx.getPackageManager();
        if (pm == null) return players;

        // 1. Specifieke Popular Packages direct checken voor perfecte labels/iconen
        String[] popularPkgs = {
                "org.videolan.vlc",
                "com.mxtech.videoplayer.ad",
                "com.mxtech.videoplayer.pro",
                "com.brouken.player",
                "is.xyz.mpv",
                "org.courville.nova",
                "org.xbmc.kodi",
                "net.gtvbox.videoplayer",
                "net.gtvbox.videoplayer.gh",
                "com.bsplayer.bspandroid.free",
                "com.bsplayer.bspandroid.full",
                "dev.anilbeesetti.nextplayer"
        };

        // Prevents a package found in the first pass from being added again by the intent query,
        // which can return several activities from one app.
        Set<String> seenPackages = new HashSet<>();
        String ownPkg = ctx.getPackageName();

        for (String pkg : popularPkgs) {
            // The app's own package is skipped so it never offers itself as an external player.
            if (pkg.equals(ownPkg)) continue;
            try {
                // Throws NameNotFoundException for packages that are not installed, which the
                // catch below turns into a skip; installed but disabled apps are skipped as well.
                ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
                if (info == null || !info.enabled) continue;

                CharSequence labelSeq = pm.getApplicationLabel(info);
                String label;
                Drawable icon = null;
                // An icon failure leaves icon null but still lists the player.
                try {
                    icon = pm.getApplicationIcon(info);
                } catch (Throwable iconErr) {
                    // Icoon niet beschikbaar
                }

                // A missing or empty label falls back to the package name, so sorting by appName
                // never meets a null.
                if (labelSeq != null && labelSeq.length() > 0) {
                    label = labelSeq.toString();
                } else {
                    label = pkg;
                }

                players.add(new PlayerAppInfo(pkg, label, icon));
                seenPackages.add(pkg);
            } catch (PackageManager.NameNotFoundException ignored) {
                // App niet geïnstalleerd
            }
        }

        // 2. Zoek andere apps die overweg kunnen met standaard video-intents (bijv. Just (Video) Player)
        try {
            // The whole query pass sits inside a catch-all, so any failure here keeps the
            // first-pass results instead of losing the list.
            Intent probeIntent = new Intent(Intent.ACTION_VIEW);
            probeIntent.setDataAndType(Uri.parse("http://127.0.0.1/video.mp4"), "video/*");
            List<ResolveInfo> resolveList = pm.queryIntentActivities(probeIntent, 0);
            if (resolveList != null) {
                for (ResolveInfo ri : resolveList) {
                    if (ri == null || ri.activityInfo == null) continue;
                    String pkg = ri.activityInfo.packageName;
                    // Because seenPackages is updated at each add, an app with several matching
                    // activities is listed once, under the label of its first one.
                    if (pkg == null || pkg.equals(ownPkg) || seenPackages.contains(pkg)) continue;

                    CharSequence labelSeq = ri.loadLabel(pm);
                    String label;
                    Drawable icon = null;
                    try {
                        icon = ri.loadIcon(pm);
                    } catch (Throwable iconErr) {
                        // Icoon niet beschikbaar
                    }

                    if (labelSeq != null && labelSeq.length() > 0) {
                        label = labelSeq.toString();
                    } else {
                        label = pkg;
                    }

                    players.add(new PlayerAppInfo(pkg, label, icon));
                    seenPackages.add(pkg);
                }
            }
        } catch (Throwable ignored) {}

        // Sorteer zodat populaire spelers bovenaan staan, overige apps onderaan
        Collections.sort(players, new Comparator<PlayerAppInfo>() {
            @Override
            public int compare(PlayerAppInfo p1, PlayerAppInfo p2) {
                // Example: "org.videolan.vlc" scores 100 and "is.xyz.mpv" scores 70, so the first
                // sorts ahead; two unknown packages both score 10 and fall through to the name
                // comparison.
                int score1 = getPriorityScore(p1.packageName);
                int score2 = getPriorityScore(p2.packageName);
                // Arguments are reversed so that higher scores come first.
                if (score1 != score2) return Integer.compare(score2, score1);
                // Ties are broken alphabetically, ignoring case.
                return p1.appName.compareToIgnoreCase(p2.appName);
            }
        });

        return players;
    }

    /**
     * Matches substrings, not whole package names, and returns the first hit in this order; for
     * example "org.courville.nova" contains "nova" and scores 60, while any package matching none
     * of the substrings gets 10.
     */
    private static int getPriorityScore(String pkg) {
        if (pkg == null) return 0;
        if (pkg.contains("vlc")) return 100;
        if (pkg.contains("mxtech")) return 90;
        if (pkg.contains("brouken")) return 80;
        if (pkg.contains("mpv")) return 70;
        if (pkg.contains("nova")) return 60;
        if (pkg.contains("kodi")) return 50;
        if (pkg.contains("vimu")) return 40;
        return 10;
    }

    /**
     * Yields the "ask" sentinel both when the context is null and when no package has been saved
     * yet.
     */
    public static String getSelectedPlayerPackage(Context ctx) {
        if (ctx == null) return PKG_ASK_EVERY_TIME;
        SharedPreferences prefs = ctx.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
        return prefs.getString(PREF_EXTERNAL_PLAYER_PKG, PKG_ASK_EVERY_TIME);
    }

    /**
     * Resolves the name in this order: the fixed "ask" text, the stored name, the current app
     * label from the package manager, and finally the raw package name.
     */
    public static String getSelectedPlayerName(Context ctx) {
        if (ctx == null) return "Altijd vragen";
        SharedPreferences prefs = ctx.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
        String pkg = prefs.getString(PREF_EXTERNAL_PLAYER_PKG, PKG_ASK_EVERY_TIME);
        if (PKG_ASK_EVERY_TIME.equals(pkg)) return "Altijd vragen (Keuzemenu)";

        String name = prefs.getString(PREF_EXTERNAL_PLAYER_NAME, null);
        if (name != null && !name.isEmpty()) return name;

        // Any lookup failure, for example a package uninstalled since it was chosen, drops through
        // to returning the package name itself.
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (Throwable ignored) {}
        return pkg;
    }

    /**
     * Toont een card-list-dialoog om de algemene externe videospeler te kiezen.
     */
    public static Dialog showPlayerSelectionDialog(final Context ctx, final OnPlayerSelectedListener listener) {
        // Returns null for a null context, otherwise the dialog created by DialogHelper.
        if (ctx == null) return null;
        final List<PlayerAppInfo> installed = getInstalledPlayers(ctx);
        // The saved package decides which card is marked active.
        final String currentPkg = getSelectedPlayerPackage(ctx);

        List<DialogHelper.CardListItem> items = new ArrayList<>();

        // Keuze 1: Altijd vragen
        items.add(new DialogHelper.CardListItem(
                "ask".equals(currentPkg) ? "[ACTIEF]" : "MENU",
                "Altijd vragen (Android keuzemenu)",
                "Toon bij elke video een menu met beschikbare spelers",
                "ask".equals(currentPkg),
                PKG_ASK_EVERY_TIME
        ));

        // Voeg gedetecteerde spelers toe
        for (final PlayerAppInfo p : installed) {
            // Each player card carries its package name as the tag, which the click handler
            // stores.
            boolean active = p.packageName.equals(currentPkg);
            items.add(new DialogHelper.CardListItem(
                    active ? "[ACTIEF]" : "SPELER",
                    p.appName,
                    p.packageName,
                    active,
                    p.packageName
            ));
        }

        // Voeg een tip toe als geen spelers zijn geïnstalleerd
        if (installed.isEmpty()) {
            // The tip card has a null tag, so tapping it only closes the dialog (see the early
            // return in the click handler).
            items.add(new DialogHelper.CardListItem(
                    "TIP",
                    "Geen externe videospelers gevonden",
                    "Installeer VLC of MX Player via de Google Play Store",
                    false,
                    null
            ));
        }

        return DialogHelper.showCardListDialog(
                ctx,
                "Externe Videospeler Kiezen",
                "Selecteer de standaard mediaplayer voor het afspelen van streams",
                items,
                new DialogHelper.OnCardListItemClickListener() {
                    @Override
                    public void onItemClick(Dialog dialog, DialogHelper.CardListItem item, int position) {
                        DialogHelper.markDialogDismissed();
                        dialog.dismiss();

                        // The tag is either a package name or the "ask" sentinel; null only for
                        // the tip card.
                        String chosenPkg = (String) item.tag;
                        if (chosenPkg == null) return;

                        // The card title becomes the stored display name, except for the sentinel,
                        // which gets a short fixed name.
                        String chosenName = item.title;
                        if (PKG_ASK_EVERY_TIME.equals(chosenPkg)) {
                            chosenName = "Altijd vragen";
                        }

                        // Configureer externe speler als standaard-engine
                        ctx.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE)
                                .edit()
                                .putString("player_engine", "external")
                                .putString(PREF_EXTERNAL_PLAYER_PKG, chosenPkg)
                                .putString(PREF_EXTERNAL_PLAYER_NAME, chosenName)
                                .apply();

                        // By this point "player_engine" has been set to "external" whatever was
                        // picked, including the "ask" card, so executePlayback will route through
                        // launchExternalWithFallback and launchStream's choice logic.
                        Toast.makeText(ctx, "Externe speler ingesteld: " + chosenName, Toast.LENGTH_SHORT).show();

                        // The listener is optional; showPlayerEngineSettingsDialog passes null.
                        if (listener != null) {
                            listener.onPlayerSelected(chosenPkg, chosenName);
                        }
                    }
                }
        );
    }

    /**
     * Receives the stored package (or sentinel) and display name after the preferences are
     * written.
     */
    public interface OnPlayerSelectedListener {
        void onPlayerSelected(String packageName, String playerName);
    }

    /**
     * Toont een keuzemenu om de standaard videospeler-engine in te stellen.
     */
    public static void showPlayerEngineSettingsDialog(final Context ctx, final Runnable onPreferenceChanged) {
        if (ctx == null) return;
        // Kept final because the click handler below writes through it.
        final SharedPreferences prefs = ctx.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
        // An unset engine is shown as "internal" here, as executePlayback plays an unset engine
        // internally.
        String engine = prefs.getString("player_engine", "internal");

        List<DialogHelper.CardListItem> items = new ArrayList<>();
        // The tags of these three cards are the raw engine values written straight into
        // "player_engine".
        items.add(new DialogHelper.CardListItem(
                "ask".equals(engine) ? "[ACTIEF]" : "MENU",
                "Altijd vragen",
                "Kies bij elke video tussen de ingebouwde speler of overige apps",
                "ask".equals(engine),
                "ask"
        ));
        items.add(new DialogHelper.CardListItem(
                "internal".equals(engine) ? "[ACTIEF]" : "SPELER",
                "Ingebouwde speler (DorvaTo)",
                "Gebruik altijd de eigen ingebouwde videospeler van de app",
                "internal".equals(engine),
                "internal"
        ));
        items.add(new DialogHelper.CardListItem(
                "external".equals(engine) ? "[ACTIEF]" : "APPS",
                "Overige apps (Externe videospeler)",
                "Gebruik altijd externe apps (VLC, MX Player, Just Player, Kodi)",
                "external".equals(engine),
                "external"
        ));

        // The returned dialog is not kept; all work happens in the click handler.
        DialogHelper.showCardListDialog(
                ctx,
                "Standaard Videospeler Instellen",
                "Selecteer hoe streams en video's standaard moeten worden geopend:",
                items,
                new DialogHelper.OnCardListItemClickListener() {
                    @Override
                    public void onItemClick(Dialog dialog, DialogHelper.CardListItem item, int position) {
                        DialogHelper.markDialogDismissed();
                        dialog.dismiss();
                        // One of "ask", "internal" or "external", taken from the card tags above.
                        String engineChoice = (String) item.tag;
                        if (engineChoice != null) {
                            // Stores the engine and sets "player_engine_chosen" to true in the
                            // same edit.
                            prefs.edit()
                                    .putString("player_engine", engineChoice)
                                    .putBoolean("player_engine_chosen", true)
                                    .apply();
                            // Any value other than "ask" or "external" is shown as the built-in
                            // player.
                            String displayName = "ask".equals(engineChoice) ? "Altijd vragen" :
                                                 "external".equals(engineChoice) ? "Overige apps" : "Ingebouwde speler";
                            Toast.makeText(ctx, "Videospeler ingesteld: " + displayName, Toast.LENGTH_SHORT).show();

                            // Choosing external immediately opens the package picker, with no
                            // listener, and that picker writes "external" into "player_engine"
                            // again when a card is tapped.
                            if ("external".equals(engineChoice)) {
                                // Als externe speler gekozen is, direct externe app-kiezer openen
                                showPlayerSelectionDialog(ctx, null);
                            }
                            // Runs right after the picker is shown, not after a player is picked
                            // there.
                            if (onPreferenceChanged != null) {
                                onPreferenceChanged.run();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Helper voor de afspeel-flow: kiest de juiste speler op basis van instellingen.
     */
    public static void executePlayback(final Activity activity, final String streamUrl, final String streamName, final long startPositionMs, final Runnable internalPlayRunnable) {
        // A finishing activity is ignored so no dialog is opened on a window that is going away.
        if (activity == null || activity.isFinishing()) return;
        SharedPreferences prefs = activity.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
        // A missing value counts as internal; any value other than "ask" or "external" also
        // reaches the internal branch.
        String engine = prefs.getString("player_engine", "internal");

        if ("ask".equals(engine)) {
            showPlayerChoiceDialog(activity, streamUrl, streamName, startPositionMs, internalPlayRunnable);
        } else if ("external".equals(engine)) {
            launchExternalWithFallback(activity, streamUrl, streamName, startPositionMs, internalPlayRunnable);
        } else {
            // internal of onbekend -> gebruik ingebouwde speler direct
            if (internalPlayRunnable != null) {
                internalPlayRunnable.run();
            }
        }
    }

    /**
     * Toont een dialoog om een engine te kiezen bij het afspelen.
     */
    public static void showPlayerChoiceDialog(final Activity activity, final String streamUrl, final String streamName, final long startPositionMs, final Runnable internalPlayRunnable) {
        // Same guard as executePlayback, because this method is also public and opens a dialog on
        // the activity.
        if (activity == null || activity.isFinishing()) return;
        final SharedPreferences prefs = activity.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
        // Here the default is "ask" rather than "internal"; it only decides which card is
        // highlighted.
        String currentEngine = prefs.getString("player_engine", "ask");

        // Tags ending in "_save" and "ask_always" change the saved engine, while "_once" tags play
        // without touching the preferences.
        List<DialogHelper.CardListItem> items = new ArrayList<>();

        // Optie 1: Ingebouwde speler (Stel standaard in)
        items.add(new DialogHelper.CardListItem(
                "STANDAARD",
                "Ingebouwde speler (DorvaTo)",
                "Stel in als standaard videospeler (keuze onthouden)",
                "internal".equals(currentEngine),
                "internal_save"
        ));

        // Optie 2: Overige apps (Stel standaard in)
        items.add(new DialogHelper.CardListItem(
                "STANDAARD",
                "Overige apps",
                "Stel in als standaard videospeler (keuze onthouden)",
                "external".equals(currentEngine),
                "external_save"
        ));

        // Optie 3: Ingebouwde speler (Eenmalig afspelen)
        items.add(new DialogHelper.CardListItem(
                "EENMALIG",
                "Ingebouwde speler (Alleen deze keer)",
                "Eenmalig afspelen met DorvaTo zonder instelling op te slaan",
                false,
                "internal_once"
        ));

        // Optie 4: Overige apps (Eenmalig afspelen)
        items.add(new DialogHelper.CardListItem(
                "EENMALIG",
                "Overige apps (Alleen deze keer)",
                "Eenmalig afspelen met externe app zonder instelling op te slaan",
                false,
                "external_once"
        ));

        // Optie 5: Altijd vragen
        items.add(new DialogHelper.CardListItem(
                "OPTIES",
                "Altijd blijven vragen",
                "Bij elke video opnieuw dit keuzemenu tonen",
                "ask".equals(currentEngine),
                "ask_always"
        ));

        // An empty or null stream name shows as "Video" in the subtitle.
        DialogHelper.showCardListDialog(
                activity,
                "Kies Videospeler",
                (streamName != null && !streamName.isEmpty() ? streamName : "Video") + " • Selecteer gewenste videospeler",
                items,
                new DialogHelper.OnCardListItemClickListener() {
                    @Override
                    public void onItemClick(Dialog dialog, DialogHelper.CardListItem item, int position) {
                        DialogHelper.markDialogDismissed();
                        dialog.dismiss();
                        // Tags are the five literals set on the cards above; any other value does
                        // nothing.
                        String tag = (String) item.tag;

                        if ("internal_save".equals(tag)) {
                            prefs.edit()
                                    .putString("player_engine", "internal")
                                    .putBoolean("player_engine_chosen", true)
                                    .apply();
                            Toast.makeText(activity, "Ingebouwde speler ingesteld als standaard", Toast.LENGTH_SHORT).show();
                            // The runnable may be null, in which case saving the choice is the
                            // only effect.
                            if (internalPlayRunnable != null) internalPlayRunnable.run();
                        }
                        else if ("external_save".equals(tag)) {
                            prefs.edit()
                                    .putString("player_engine", "external")
                                    .putBoolean("player_engine_chosen", true)
                                    .apply();
                            Toast.makeText(activity, "Overige apps ingesteld als standaard", Toast.LENGTH_SHORT).show();
                            // Playback after saving goes through the same fallback path that
                            // executePlayback uses for the external engine.
                            launchExternalWithFallback(activity, streamUrl, streamName, startPositionMs, internalPlayRunnable);
                        }
                        else if ("internal_once".equals(tag)) {
                            if (internalPlayRunnable != null) internalPlayRunnable.run();
                        }
                        else if ("external_once".equals(tag)) {
                            launchExternalWithFallback(activity, streamUrl, streamName, startPositionMs, internalPlayRunnable);
                        }
                        else if ("ask_always".equals(tag)) {
                            prefs.edit()
                                    .putString("player_engine", "ask")
                                    .putBoolean("player_engine_chosen", true)
                                    .apply();
                            Toast.makeText(activity, "Instelling: Altijd vragen bij afspelen", Toast.LENGTH_SHORT).show();
                            // Saving "ask" still plays this stream with the built-in player.
                            if (internalPlayRunnable != null) internalPlayRunnable.run();
                        }
                    }
                }
        );
   }

   /**
    * Probeert een externe app te starten, en valt terug op de ingebouwde speler als dit niet lukt
    * (bijvoorbeeld als er geen externe speler is of een systeemfout optreedt).
    */
   public static void launchExternalWithFallback(Context ctx, String url, String streamName, long startPositionMs, Runnable internalPlayRunnable) {
       // With a null context nothing happens, not even the internal fallback.
       if (ctx == null) return;
       try {
           // Controleer eerst of er wel een externe speler beschikbaar is op het systeem
           List<PlayerAppInfo> installedPlayers = getInstalledPlayers(ctx);
           // No detected players means the internal runnable runs instead of showing the system
           // chooser that launchStream would otherwise open.
           if (installedPlayers.isEmpty()) {
               Toast.makeText(ctx, "Geen externe videospeler gevonden. Ingebouwde speler gestart.", Toast.LENGTH_SHORT).show();
               if (internalPlayRunnable != null) {
                   internalPlayRunnable.run();
               }
               return;
           }

           // Only exceptions that escape launchStream reach the catch below; its own launch paths
           // catch their errors and show a toast, so those failures do not start the built-in
           // player.
           launchStream(ctx, url, streamName, startPositionMs);
       } catch (Throwable t) {
           Toast.makeText(ctx, "Externe speler starten mislukt. Ingebouwde speler gestart.", Toast.LENGTH_SHORT).show();
           if (internalPlayRunnable != null) {
               internalPlayRunnable.run();
           }
       }
   }

    /**
     * Start een stream in de gekozen externe speler als een video-intent.
     */
    public static void launchStream(Context ctx, String rawUrl, String streamName, long startPositionMs) {
        // A null context returns silently; a blank URL gets a toast instead.
        if (ctx == null) return;
        if (rawUrl == null || rawUrl.trim().isEmpty()) {
            Toast.makeText(ctx, "Geen geldige stream URL beschikbaar", Toast.LENGTH_SHORT).show();
            return;
        }

        // Trimmed before formatting so surrounding whitespace does not reach Uri.parse.
        rawUrl = rawUrl.trim();
        // Formatteer de URL voor de externe speler
        String urlForPlayer = StreamFormatHelper.formatUrl(ctx, rawUrl);
        // Reads the stored package, or the sentinel when none is saved.
        String selectedPkg = getSelectedPlayerPackage(ctx);

        // 1. Als een specifieke speler is gekozen, valideer of deze is geïnstalleerd
        if (!PKG_ASK_EVERY_TIME.equals(selectedPkg)) {
            // getPackageInfo throws NameNotFoundException when the package is absent, leaving
            // found false.
            boolean found = false;
            try {
                ctx.getPackageManager().getPackageInfo(selectedPkg, 0);
                found = true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            // A present package is targeted directly and the method ends; no scan is needed.
            if (found) {
                launchDirectIntent(ctx, urlForPlayer, streamName, startPositionMs, selectedPkg);
                return;
            } else {
                // After the toast, control falls through to the same detection used for "ask".
                Toast.makeText(ctx, "Geselecteerde speler is niet meer aanwezig, kies een andere speler.", Toast.LENGTH_SHORT).show();
            }
        }

        // Scans again even though launchExternalWithFallback has just scanned; each call builds a
        // fresh list.
        List<PlayerAppInfo> installedPlayers = getInstalledPlayers(ctx);

        // 2. Standaard of "ask" bij geen voorkeur -> toon keuzemenu
        if (installedPlayers.size() == 1) {
            // Slechts één speler -> start direct
            launchDirectIntent(ctx, urlForPlayer, streamName, startPositionMs, installedPlayers.get(0).packageName);
        } else if (installedPlayers.size() > 1) {
            // Meerdere spelers -> toon onze card-list-dialoog
            showStreamPlayerChoiceDialog(ctx, urlForPlayer, streamName, startPositionMs, installedPlayers);
        } else {
            // Geen externe spelers gevonden -> system chooser openen
            try {
                // Reached only when the scan found no players, so the chooser gets a plain intent
                // without a target package.
                Intent sysIntent = buildViewIntent(urlForPlayer, streamName, startPositionMs);
                ctx.startActivity(Intent.createChooser(sysIntent, "Videospeler openen"));
            } catch (Throwable t) {
                Toast.makeText(ctx, "Geen externe videospeler (bijv. VLC of MX Player) gevonden.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Lists each detected player with its package as the tag, plus one card tagged "system" that
     * opens the Android chooser.
     */
    private static void showStreamPlayerChoiceDialog(final Context ctx, final String rawUrl, final String streamName, final long startPositionMs, final List<PlayerAppInfo> installed) {
        List<DialogHelper.CardListItem> items = new ArrayList<>();

        // Voeg gedetecteerde externe spelers toe
        for (final PlayerAppInfo p : installed) {
            items.add(new DialogHelper.CardListItem(
                    "SPELER",
                    p.appName,
                    p.packageName,
                    false,
                    p.packageName
            ));
        }

        // Voegt de systeem-chooser in voor alle overige apps (zoals Just Player)
        items.add(new DialogHelper.CardListItem(
                "ANDROID",
                "Overige apps (Systeem keuzemenu)",
                "Open via standaard Android chooser",
                false,
                "system"
        ));

        // Only a null name falls back to "Stream"; an empty name leaves the subtitle starting with
        // the separator.
        DialogHelper.showCardListDialog(
                ctx,
                "Kies een Videospeler",
                (streamName != null ? streamName : "Stream") + " • Selecteer speler voor weergave",
                items,
                new DialogHelper.OnCardListItemClickListener() {
                    @Override
                    public void onItemClick(Dialog dialog, DialogHelper.CardListItem item, int position) {
                        DialogHelper.markDialogDismissed();
                        dialog.dismiss();

                        // The "system" card opens the chooser with the same extras as a direct
                        // launch.
                        if ("system".equals(item.tag)) {
                            try {
                                Intent sysIntent = buildViewIntent(rawUrl, streamName, startPositionMs);
                                ctx.startActivity(Intent.createChooser(sysIntent, "Videospeler openen"));
                            } catch (Throwable ignored) {
                                Toast.makeText(ctx, "Fout bij openen van speler", Toast.LENGTH_SHORT).show();
                            }
                        } else if (item.tag != null) {
                            // Any other non-null tag is a package name and is launched directly.
                            launchDirectIntent(ctx, rawUrl, streamName, startPositionMs, (String) item.tag);
                        }
                    }
                }
        );
    }

    /** Bouwt een algemene video-intent. */
    private static Intent buildViewIntent(String rawUrl, String streamName, long startPositionMs) {
        // Shared by the direct and chooser launches, so every player receives the same data, type
        // and extras.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(rawUrl), "video/*");
        // NEW_TASK is set because several callers pass a plain Context, and starting an activity
        // from a context that is not an Activity requires this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Stel de naam van de stream in als de titel en geef aanvullende extra's mee
        intent.putExtra("title", (streamName == null ? "DorvaTo Stream" : streamName));
        // The start offset in milliseconds is only added when positive, so zero or a negative
        // value starts playback from the beginning.
        if (startPositionMs > 0L) {
            intent.putExtra("position", startPositionMs);
        }
        // Stel headers in voor compatibiliteit met bepaalde spelers (zoals VLC/MX Player)
        intent.putExtra("headers", new String[] {
            "User-Agent", "TiviMate/4.7.0 (Linux; Android 11)"
        });
        // The "headers" extra set above is a flat array of alternating name and value entries,
        // here one User-Agent pair.
        return intent;
    }

    /**
     * Targets one package; if that launch throws, for example when the package has no activity for
     * the intent, it retries through the chooser, and only if both fail does it show a toast
     * naming the package.
     */
    private static void launchDirectIntent(Context ctx, String rawUrl, String streamName, long startPositionMs, String pkg) {
        try {
            Intent intent = buildViewIntent(rawUrl, streamName, startPositionMs);
            // Richt de intent specifiek op de geselecteerde speler
            intent.setPackage(pkg);
            ctx.startActivity(intent);
        } catch (Throwable t) {
            // Als directe targeting mislukt, probeer als chooser
            try {
                Intent sysIntent = buildViewIntent(rawUrl, streamName, startPositionMs);
                ctx.startActivity(Intent.createChooser(sysIntent, "Videospeler openen"));
            } catch (Throwable ignored) {
                Toast.makeText(ctx, "Kon speler (" + pkg + ") niet starten", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
