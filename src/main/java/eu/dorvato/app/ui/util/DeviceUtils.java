package eu.dorvato.app.ui.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

/**
 * Device-class checks. isTablet and isPhone both build on isTv.
 */
public class DeviceUtils {
    /**
     * Detecteert of de applicatie draait op een hardware apparaat dat voornamelijk
     * met een afstandsbediening (D-pad / Afstandsbediening) wordt bediend.
     * Biedt full override opties via de SharedPreferences "force_tv_mode".
     */
    public static boolean isTv(Context context) {
        if (context == null) return false;

        // Any exception in the checks below counts as not a TV.
        try {
            // 0. Handmatige override in de app-instellingen (Force TV Mode)
            SharedPreferences prefs = context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
            // The override can only force TV mode on. When it is false, detection continues.
            if (prefs.getBoolean("force_tv_mode", false)) {
                return true;
            }

            // 1. Standaard UI Mode check
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager != null) {
                if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                    return true;
                }
            }

            // 2. Hardware Feature checks
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                // Either the platform constants or their literal string names count.
                if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                    pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION) ||
                    pm.hasSystemFeature("android.software.leanback") ||
                    pm.hasSystemFeature("amazon.hardware.fire_tv")) {
                    return true;
                }
            }

            // 3. Hardware / Model fingerprint checks (voor goedkope MIUI boxes, Mi Box, en Android TV dongles)
            String model = Build.MODEL != null ? Build.MODEL.toUpperCase() : "";
            String fp = Build.FINGERPRINT != null ? Build.FINGERPRINT.toUpperCase() : "";
            String hw = Build.HARDWARE != null ? Build.HARDWARE.toUpperCase() : "";
            String board = Build.BOARD != null ? Build.BOARD.toUpperCase() : "";
            String product = Build.PRODUCT != null ? Build.PRODUCT.toUpperCase() : "";
            String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toUpperCase() : "";

            boolean isTvModel = model.startsWith("AFT") || // Amazon Fire TV
                                model.contains("FIRETV") ||
                                model.contains("SHIELD") || // Nvidia Shield
                                model.contains("NEXUS PLAYER") ||
                                model.contains("MIBOX") || // Mi Box
                                model.contains("BRAVIA") || // Sony TV
                                model.contains("PHILIPS_TV") || // Philips
                                model.contains("FORMULER") || // Dreamlink / Formuler
                                model.contains("X96") || // X96 Max / Mini / MIUI
                                model.contains("H96") || // H96 Max
                                model.contains("TX3") || // TX3 Mini
                                model.contains("TX6") || // TX6
                                model.contains("TANIX") || // Tanix TV Boxes
                                model.contains("T95") || // T95 Boxes
                                model.contains("MAGCUBIC");

            // A fingerprint qualifies when "TV" stands as a separate token, or contains "LEANBACK".
            boolean isTvFingerprint = fp.matches(".*(^|[^A-Z0-9])TV([^A-Z0-9]|$).*") || fp.contains("LEANBACK");
            
            // Chips die vooral in goedkope Android TV-boxen gebruikt worden.
            boolean isTvChip = hw.contains("AMLOGIC") || // Meest TV Box chip
                               hw.contains("ALLWINNER") || // Legacy TV Box chip
                               hw.contains("ROCKCHIP") || // Veelgebruikte TV Box chip
                               hw.contains("SUNXI") ||
                               hw.contains("DROIDLOGIC");

            boolean isTvProductOrBoard = board.contains("BOX") ||
                                         product.contains("BOX") ||
                                         product.contains("TV");

            if (isTvModel || isTvFingerprint || isTvChip || isTvProductOrBoard) {
                return true;
            }

            // 4. Terugval op touchscreen-, telefonie- en ethernet-check
            if (pm == null) return false;
            
            // Een TV-box heeft GEEN capacitieve touchscreen
            boolean hasTouchscreen = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
            boolean hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            boolean hasEthernet = pm.hasSystemFeature(PackageManager.FEATURE_ETHERNET);
            
            // Any device without the touchscreen feature is treated as a TV, before the telephony
            // check runs.
            if (!hasTouchscreen) {
                return true;
            }

            // Als een GSM-modem afwezig is terwijl Ethernet wel aanwezig is,
            // is het bijna zeker een TV-Box (dus geen telefoon of tablet).
            if (!hasTelephony && hasEthernet) {
                // Ethernet without telephony counts as a TV. A touch device with neither falls
                // through to false.
                return true;
            }

            return false;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Bepaalt of de app draait op een Android-tablet (niet TV, schermgrootte large of groter).
     */
    public static boolean isTablet(Context context) {
        if (context == null) return false;
        // TV is checked first, so a large-screen TV is never reported as a tablet.
        if (isTv(context)) return false;
        // The mask isolates the size bits. LARGE and XLARGE both pass because the size constants
        // increase with size.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Bepaalt of de app draait op een mobiele smartphone.
     */
    public static boolean isPhone(Context context) {
        // A phone is whatever is neither TV nor tablet, so forcing TV mode also makes this false.
        // isTv runs twice here, once through isTablet.
        return !isTv(context) && !isTablet(context);
    }
}
