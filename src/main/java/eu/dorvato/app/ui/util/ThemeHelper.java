package eu.dorvato.app.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import eu.dorvato.app.R;
import eu.dorvato.app.ui.settings.SettingsActivity;

/**
 * Utility central pentru gestiunea temei utilizatorului.
 * Ofera culori, drawables si helper-uri de selectare/focus
 * consistente in intreaga aplicatie.
 */
public class ThemeHelper {

    // ==================== 7 ACCENT COLOR PRESETS ====================
    // Culori solide (alpha FF); indexul corespunde cu THEME_STYLES

    /** Culorile disponibile pentru schimbarea temei, selectabile in grupa de selectie setari */
    public static final int[] THEME_COLORS = {
        0xFF00E5FF,  // 0 Iceberg
        0xFF90A4AE,  // 1 Asphalt
        0xFFCE93D8,  // 2 Purple Jelly
        0xFFFF4081,  // 3 Red Cabbage
        0xFF448AFF,  // 4 Phthalein Blue
        0xFFFFD600,  // 5 Lemon Yellow
        0xFF76FF03   // 6 Luminous

    };

    /** Stiluri Dark (Theme.Dorvato.*) */
    public static final int[] THEME_STYLES = {
        R.style.Theme_Dorvato_Iceberg,
        R.style.Theme_Dorvato_Asphalt,
        R.style.Theme_Dorvato_PurpleJelly,
        R.style.Theme_Dorvato_RedCabbage,
        R.style.Theme_Dorvato_PhthaleinBlue,
        R.style.Theme_Dorvato_LemonYellow,
        R.style.Theme_Dorvato_Luminous

    };

    /** Stiluri Drawer Dark (Theme.Dorvato.*.Drawer) */
    public static final int[] THEME_DRAWER_STYLES = {
        R.style.Theme_Dorvato_Iceberg_Drawer,
        R.style.Theme_Dorvato_Asphalt_Drawer,
        R.style.Theme_Dorvato_PurpleJelly_Drawer,
        R.style.Theme_Dorvato_RedCabbage_Drawer,
        R.style.Theme_Dorvato_PhthaleinBlue_Drawer,
        R.style.Theme_Dorvato_LemonYellow_Drawer,
        R.style.Theme_Dorvato_Luminous_Drawer
    };

    /** Stiluri Dialog (Theme.Dorvato.*.Dialog) */
    public static final int[] THEME_DIALOG_STYLES = {
        R.style.Theme_Dorvato_Iceberg_Dialog,
        R.style.Theme_Dorvato_Asphalt_Dialog,
        R.style.Theme_Dorvato_PurpleJelly_Dialog,
        R.style.Theme_Dorvato_RedCabbage_Dialog,
        R.style.Theme_Dorvato_PhthaleinBlue_Dialog,
        R.style.Theme_Dorvato_LemonYellow_Dialog,
        R.style.Theme_Dorvato_Luminous_Dialog
    };

    // ==================== STYLE RESOURCE CACHE ====================
    private static int    sCachedThemeIndex     = -1;
    /**
     * These fields are meaningful only after ensureStyleCache has run for a non-null context.
     * While sCachedThemeIndex is -1 they hold zeros, nulls or -1.
     */
    private static int    sCachedAccentColor    = 0;
    private static int    sCachedSelectionColor = 0;
    private static int    sCachedTextPrimary    = 0;
    private static int    sCachedTextSecondary  = 0;
    /**
     * 8dp and 4dp, converted with the density of the context that built the cache.
     * invalidateCache does not reset them.
     */
    private static int    sCachedRadius8dp      = -1;
    private static int    sCachedRadius4dp      = -1;
    private static android.graphics.drawable.Drawable.ConstantState sCachedPillState       = null;
    private static android.graphics.drawable.Drawable.ConstantState sCachedNumBadgeState   = null;
    private static android.graphics.drawable.Drawable.ConstantState sCachedCardSelectedState = null;

    private static void ensureStyleCache(Context context) {
        // The cache is keyed only on the stored theme index. It is rebuilt when that index differs
        // from sCachedThemeIndex or when invalidateCache has cleared the pill state. Otherwise
        // every field below keeps the values from the last build, even if the density of the
        // context has changed.
        if (context == null) return;
        // Indexul temei citit direct din SharedPreferences
        SharedPreferences prefs = context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
        int index = prefs.getInt("theme_index", 0);
        if (index < 0 || index >= THEME_COLORS.length) index = 0;
        // If the pill state is present, the other cached values for this index are too, because
        // all of them are written in the same pass below.
        if (sCachedThemeIndex == index && sCachedPillState != null) return;
        sCachedThemeIndex     = index;
        sCachedAccentColor    = THEME_COLORS[index];
        sCachedSelectionColor = sCachedAccentColor;
        sCachedTextPrimary    = getContrastTextColor(sCachedAccentColor);
        sCachedTextSecondary  = getContrastSecondaryTextColor(sCachedAccentColor);
        sCachedRadius8dp      = dpToPx(context, 8);
        sCachedRadius4dp      = dpToPx(context, 4);
        // Pre-build gradient pill (accent -> accent intunecat)
        GradientDrawable pill = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[]{sCachedAccentColor, darkenColor(sCachedAccentColor, 0.72f)});
        pill.setCornerRadius(sCachedRadius8dp);
        // The stroke is 2dp scaled by density, unlike the raw 2px in createPillSelector.
        pill.setStroke(dpToPx(context, 2), Color.WHITE); // 2dp alb

        sCachedPillState = pill.getConstantState();
        // Pre-build badge (semi-transparent pe gradient)
        sCachedNumBadgeState = createPillDrawable(0x33FFFFFF, sCachedRadius4dp).getConstantState();
        // Pre-build card selected background (gunmetal)
        GradientDrawable card = new GradientDrawable();
        card.setColor(CARD_SELECTED_BG);
        card.setCornerRadius(sCachedRadius8dp);
        sCachedCardSelectedState = card.getConstantState();
    }

    // Culori de text si fundal de referinta
    public static final int DARK_SUBTEXT_COLOR = 0xFF354458; // blue-gray overlay-safe

    /** Default selection color when no theme has been applied yet. */
    public static final int DEFAULT_SELECTION_COLOR = 0xFFE4E7EB;

    /** Text colors optimized for dark backgrounds */
    public static final int DARK_TEXT_COLOR     = 0xFF12161F;
    public static final int CARD_SELECTED_BG    = 0xFF182230;  // gunmetal rece

    // ==================== SHARE THEME INDEX ====================

    /**
     * Citeste indexul temei active din SharedPreferences.
     * Foloseste cache in-memory pentru a evita disk I/O repetitiv.
     * @return index tema 0-6
     */
    public static int getThemeIndex(Context context) {
        // Cache in-memory — evita SharedPreferences.getInt() in hot paths
        if (sCachedThemeIndex >= 0 && sCachedThemeIndex < THEME_COLORS.length) return sCachedThemeIndex;
        // A null context returns 0 without filling the cache.
        if (context == null) return 0;
        SharedPreferences prefs = context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
        int index = prefs.getInt("theme_index", 0);
        if (index < 0 || index >= THEME_COLORS.length) index = 0;
        sCachedThemeIndex = index;
        ensureStyleCache(context);
        return index;
    }

    /**
     * Salveaza indexul temei active in SharedPreferences.
     */
    public static void setThemeIndex(Context context, int index) {
        if (context == null) return;
        // An out-of-range index is saved as 0, not rejected.
        if (index < 0 || index >= THEME_COLORS.length) index = 0;
        SharedPreferences prefs = context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
        prefs.edit().putInt("theme_index", index).apply();
        // invalidateCache comes first so that ensureStyleCache rebuilds even when the same index
        // is saved again. apply() updates the in-memory preferences immediately, so the rebuild
        // already sees the new index.
        invalidateCache();
        ensureStyleCache(context);
    }

    // ==================== GETTERS ====================

    /**
     * Returneaza culoarea accent curenta a temei.
     */
    public static int getAccentColor(Context context) {
        return THEME_COLORS[getThemeIndex(context)];
    }

    /**
     * Returneaza resource ID-ul stilului dark al temei curente.
     */
    public static int getThemeStyleRes(Context context) {
        // THEME_STYLES, THEME_DRAWER_STYLES and THEME_DIALOG_STYLES are indexed with a value
        // bounded only by THEME_COLORS.length. All four arrays must keep the same length and
        // order.
        return THEME_STYLES[getThemeIndex(context)];
    }

    /**
     * Returneaza resource ID-ul stilului drawer al temei curente.
     */
    public static int getDrawerThemeStyleRes(Context context) {
        return THEME_DRAWER_STYLES[getThemeIndex(context)];
    }

    /**
     * Returneaza resource ID-ul stilului Dialog al temei curente.
     */
    public static int getDialogThemeStyleRes(Context context) {
        return THEME_DIALOG_STYLES[getThemeIndex(context)];
    }

    /**
     * Converteste dp in pixeli (px) pentru densitatea display curenta.
     */
    public static int dpToPx(Context context, float dp) {
        // With no context, density 2 is assumed; for example, 8dp becomes 16px. Otherwise the
        // result is rounded, so 8dp at density 1.5 gives 12px.
        if (context == null) return (int)(dp * 2f);
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Creaza un drawable GradientDrawable rotunjit cu culoarea data si cornerRadius in pixeli.
     */
    public static GradientDrawable createPillDrawable(int color, int radiusPx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radiusPx);
        return d;
    }

    // ==================== THEME FILTER SYSTEM ====================

    /**
     * Calculeaza luminanta relativa a unei culori (metoda WCAG).
     * @return valoare 0.0 - 1.0
     */
    public static double calculateLuminance(int color) {
        // Alpha is ignored here; only RGB goes into the sRGB linearisation. The result runs from 0
        // for black to 1 for white.
        double r = ((color >> 16) & 0xFF) / 255.0;
        double g = ((color >> 8) & 0xFF) / 255.0;
        double b = (color & 0xFF) / 255.0;
        r = (r <= 0.03928) ? r / 12.92 : Math.pow((r + 0.055) / 1.055, 2.4);
        g = (g <= 0.03928) ? g / 12.92 : Math.pow((g + 0.055) / 1.055, 2.4);
        b = (b <= 0.03928) ? b / 12.92 : Math.pow((b + 0.055) / 1.055, 2.4);
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }

    /**
     * Calculeaza contrast intre doua culori (metoda WCAG).
     * Returneaza raportul de contrast (1-21).
     */
    public static double calculateContrastRatio(int color1, int color2) {
        // A translucent color2 is first composited over 0xFF0E131E, then a translucent color1 is
        // composited over the now opaque color2. This means luminance never depends on alpha. A
        // translucent window background is judged as if it sat on 0xFF0E131E, not on whatever is
        // really behind it.
        color2 = (((color2 >>> 24) & 0xFF) < 0xFF) ? compositeColor(color2, 0xFF0E131E) : color2;
        color1 = (((color1 >>> 24) & 0xFF) < 0xFF) ? compositeColor(color1, color2) : color1;
        double l1 = calculateLuminance(color1);
        double l2 = calculateLuminance(color2);
        // The ratio is symmetric. White against black gives 1.05 / 0.05 = 21, and any colour
        // against itself gives 1.
        return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
    }

    /**
     * Intuneaza o culoare cu factorul dat (0.0=negru - 1.0=neschimbat).
     */
    public static int darkenColor(int color, float factor) {
        // A factor above 1 brightens, with each channel clamped to 255. A negative factor clamps
        // to 0.
        int r = Math.round((color >> 16 & 0xFF) * factor);
        int g = Math.round((color >> 8 & 0xFF) * factor);
        int b = Math.round((color & 0xFF) * factor);
        // Pastreaza alpha-ul original
        int alpha = (color >>> 24) & 0xFF;
        return (alpha << 24) | (Math.min(255, Math.max(0, r)) << 16) | (Math.min(255, Math.max(0, g)) << 8) | (Math.min(255, Math.max(0, b)));
    }

    /**
     * Determina daca o culoare este deschisa (prag: luminanta >= 0.179).
     */
    public static boolean isColorLight(int color) {
        // Culorile translucide se compun mai intai peste 0xFF0E131E
        int opaqueColor = (((color >>> 24) & 0xFF) < 0xFF) ? compositeColor(color, 0xFF0E131E) : color;
        double luminance = calculateLuminance(opaqueColor);
        // 0.179 is roughly where black and white text give equal contrast: (L+0.05)/0.05 =
        // 1.05/(L+0.05) gives L ≈ 0.179. Translucent colours are composited first, so alpha does
        // affect the result here.
        return luminance >= 0.179;
    }

    /**
     * Determina daca o culoare este inchisa (prag: luminanta < 0.179).
     */
    public static boolean isColorDark(int color) {
        return !isColorLight(color);
    }

    /**
     * Determina automat culoarea de text optima pentru fundalul dat,
     * cu contrast minim acceptabil de 4.5:1.
     *
     * @param backgroundColor culoarea de fundal
     * @return culoarea cu contrast mai bun (#0B111D sau #FFFFFF)
     */
    public static int getContrastTextColor(int backgroundColor) {
        // bg is opaque after this line, so calculateContrastRatio does not composite it again.
        int bg = (((backgroundColor >>> 24) & 0xFF) < 0xFF) ? compositeColor(backgroundColor, 0xFF0E131E) : backgroundColor;
        double darkContrast = calculateContrastRatio(0xFF0B111D, bg);
        double lightContrast = calculateContrastRatio(0xFFFFFFFF, bg);
        // Alege textul inchis daca indeplineste minimul WCAG AA (4.5:1) SI are contrast mai bun.
        if (darkContrast >= 4.5 && darkContrast >= lightContrast) return 0xFF0B111D;
        // Alb indeplineste minimul WCAG
        if (lightContrast >= 4.5) return 0xFFFFFFFF;
        // Niciunul nu indeplineste minimul — alegem contrastul mai bun
        return darkContrast > lightContrast ? 0xFF0B111D : 0xFFFFFFFF;
    }

    /**
     * Versiune secondary a textului — cel mai bun text secondary pe aceleasi principii.
     */
    public static int getContrastSecondaryTextColor(int backgroundColor) {
        int bg = (((backgroundColor >>> 24) & 0xFF) < 0xFF) ? compositeColor(backgroundColor, 0xFF0E131E) : backgroundColor;
        int darkRef = 0xFF334155;   // blue-gray — secondary inchis
        int lightRef = 0xFFCBD5E1;  // slate-300 — secondary deschis
        double darkContrast = calculateContrastRatio(darkRef, bg);
        double lightContrast = calculateContrastRatio(lightRef, bg);
        if (darkContrast >= 4.5 && darkContrast >= lightContrast) return darkRef;
        if (lightContrast >= 4.5) return lightRef;
        return darkContrast > lightContrast ? darkRef : lightRef;
    }

    // ==================== CONTRAST-AWARE TEXT COLOR HELPERS ====================

    /**
     * Returneaza culoarea de text potrivita pentru fundalul (background) BACKGROUND.
     */
    public static int getTextOnBackground(Context context) {
        return getContrastTextColor(getBackgroundColor(context));
    }

    /**
     * Returneaza culoarea de text potrivita pentru fundalul (surface).
     */
    public static int getTextOnSurface(Context context) {
        return getContrastTextColor(getSurfaceColor(context));
    }

    /**
     * Returneaza culoarea de text potrivita pentru accentul curent (primary).
     * Util pentru: butoane cu fundal primary.
     */
    public static int getTextOnPrimary(Context context) {
        return getContrastTextColor(getAccentColor(context));
    }

    /**
     * Returneaza culoarea text secundar potrivita pentru fundalul background.
     */
    public static int getSecondaryTextOnBackground(Context context) {
        return getContrastSecondaryTextColor(getBackgroundColor(context));
    }

    /**
     * Returneaza culoarea text secundar potrivita pentru fundalul surface.
     */
    public static int getSecondaryTextOnSurface(Context context) {
        return getContrastSecondaryTextColor(getSurfaceColor(context));
    }

    /**
     * Returneaza culoarea text secundar potrivita pentru culoarea primary.
     */
    public static int getSecondaryTextOnPrimary(Context context) {
        return getContrastSecondaryTextColor(getAccentColor(context));
    }

    // ==================== UNIFIED COLOR STATE LISTS ====================

    /**
     * ColorStateList standard pentru items din dialog.
     * Focused/selected/activated/pressed: alb (#FFFFFF).
     * Normal: alb rece (#F0F2F5).
     */
    public static ColorStateList createDialogItemTextColorStateList(Context context) {
        // ColorStateList also picks the first matching entry. new int[0] matches everything, so it
        // must stay last, and the states array must stay the same length as colors.
        int[][] states = new int[][]{
            new int[]{android.R.attr.state_focused},
            new int[]{android.R.attr.state_selected},
            new int[]{android.R.attr.state_activated},
            new int[]{android.R.attr.state_pressed},
            new int[0]
        };
        int[] colors = new int[]{
            0xFFFFFFFF, // focused: alb
            0xFFFFFFFF, // selected: alb
            0xFFFFFFFF, // activated (check): alb
            0xFFFFFFFF, // pressed: alb
            0xFFF0F2F5  // normal: alb rece
        };
        return new ColorStateList(states, colors);
    }

    /**
     * ColorStateList pentru subtitles (text_sub) din dialog items.
     * Focused/selected/activated/pressed: #E2E8F0.
     * Normal: gri (#8E9CAE).
     */
    public static ColorStateList createDialogItemSubtitleColorStateList(Context context) {
        int[][] states = new int[][]{
            new int[]{android.R.attr.state_focused},
            new int[]{android.R.attr.state_selected},
            new int[]{android.R.attr.state_activated},
            new int[]{android.R.attr.state_pressed},
            new int[0]
        };
        int[] colors = new int[]{
            0xFFE2E8F0, // focused: alba lizibila
            0xFFE2E8F0, // selected: alba lizibila
            0xFFE2E8F0, // activated (check): alba lizibila
            0xFFE2E8F0, // pressed: alba lizibila
            0xFF8E9CAE  // normal: gri
        };
        return new ColorStateList(states, colors);
    }

    // ==================== CHANNEL CARD STYLING ====================

    /**
     * Creates the normal (non-selected) channel card background
     * with a 1px subtle border.
     */
    public static GradientDrawable createNormalChannelCard(int radiusPx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(0xFF131B2A);                   // card background
        // The stroke width is 1 raw pixel at every density.
        d.setStroke(1, 0xFF1C2538);               // subtle border
        d.setCornerRadius(radiusPx);
        return d;
    }

    /**
     * Creates the channel pill selector (focused/selected/pressed/default states).
     *
     * @param selColor       the theme accent selection color (used for gradient)
     * @param radius         radius in px
     * @param hasChannelCard true to use the channel card as default state, otherwise transparent
     */
    public static StateListDrawable createPillSelector(int selColor, int radius, boolean hasChannelCard) {
        StateListDrawable sel = new StateListDrawable();
        // For example, Iceberg 0xFF00E5FF × 0.72 gives 0xFF00A5B8 (229→165, 255→184).
        int darkSel = darkenColor(selColor, 0.72f);

        // --- Focused: full gradient pill (accent → darkened) + white border 2px ---
        GradientDrawable gradientPill = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[]{selColor, darkSel});
        gradientPill.setCornerRadius(radius);
        // The 2 here is raw pixels, not dp. Other pills in this class use dpToPx(context, 2).
        gradientPill.setStroke(2, 0xFFFFFFFF); // 2px alb
        sel.addState(new int[]{android.R.attr.state_focused}, gradientPill);

        // --- Full gradient pill for selected state too ---
        GradientDrawable gradientPillSelected = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[]{selColor, darkSel});
        gradientPillSelected.setCornerRadius(radius);
        sel.addState(new int[]{android.R.attr.state_selected}, gradientPillSelected);

        // --- Pressed: deep dark gradient tint ---
        GradientDrawable deepPill = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[]{darkenColor(selColor, 0.85f), darkenColor(selColor, 0.60f)});
        deepPill.setCornerRadius(radius);
        sel.addState(new int[]{android.R.attr.state_pressed}, deepPill);

        // --- Default: channel card (border + bg) or fully transparent ---
        if (hasChannelCard) {
            GradientDrawable normalCard = createNormalChannelCard(radius);
            // StateListDrawable picks the first state that matches, so the empty state must be
            // added last. Because focused comes before pressed, a view that is both focused and
            // pressed shows the focused pill.
            sel.addState(new int[]{}, normalCard);
        } else {
            GradientDrawable noFill = new GradientDrawable();
            noFill.setColor(0x00000000);
            noFill.setCornerRadius(radius);
            sel.addState(new int[]{}, noFill);
        }

        return sel;
    }

    /**
     * Returneaza culoarea de selectie curenta.
     * Actualmente = culoarea accent.
     */
    public static int getSelectionColor(Context context) {
        // Selection and accent are the same colour, matching sCachedSelectionColor in the cache.
        return getAccentColor(context);
    }

    /** Overload without EPG next and quality badge (quality badge is looked up in the row). */
    public static void styleChannelRow(View row, boolean focused, int selColor,
            TextView tv_num, TextView tv_name, TextView tv_genre, TextView tv_epg) {
        styleChannelRow(row, focused, selColor, tv_num, tv_name, tv_genre, tv_epg, null, null);
    }

    /** Overload without quality badge (quality badge is looked up in the row). */
    public static void styleChannelRow(View row, boolean focused, int selColor,
            TextView tv_num, TextView tv_name, TextView tv_genre, TextView tv_epg, TextView tv_epg_next) {
        styleChannelRow(row, focused, selColor, tv_num, tv_name, tv_genre, tv_epg, tv_epg_next, null);
    }

    /** Style a channel row (selected or normal); quality badge is looked up in the row when null. */
    public static void styleChannelRow(View row, boolean focused, int selColor,
            TextView tv_num, TextView tv_name, TextView tv_genre, TextView tv_epg, TextView tv_epg_next,
            TextView tv_quality) {
        if (row == null) return;
        // ensureStyleCache inainte pentru ca sCachedPillState sa fie disponibil
        ensureStyleCache(row.getContext());

        // Try to find quality badge from view if not explicitly passed
        if (tv_quality == null) {
            // If the caller passes no badge, the one in the row is used when the layout has it.
            // Otherwise the badge is skipped.
            tv_quality = row.findViewById(R.id.tv_channel_quality_badge);
        }

        if (focused) {
            // --- Full gradient pill using CACHED ConstantState ---
            if (sCachedPillState != null) {
                // Each row gets its own Drawable from the shared ConstantState, so one view never
                // holds another view's instance. Drawables created from one ConstantState share
                // that state, so call mutate() on a drawable before changing its colour.
                row.setBackground(sCachedPillState.newDrawable());
            } else {
                // This is reached only when no pill state exists after ensureStyleCache. The
                // radius and colours then come from whatever the cache last held.
                row.setBackground(createPillDrawable(sCachedSelectionColor, sCachedRadius8dp));
            }
            // Culori text pre-calculate
            if (tv_num != null) {
                tv_num.setTextColor(sCachedTextPrimary);
                if (sCachedNumBadgeState != null) {
                    tv_num.setBackground(sCachedNumBadgeState.newDrawable());
                } else {
                    tv_num.setBackground(createPillDrawable(isColorLight(sCachedSelectionColor) ? 0x22000000 : 0x2EFFFFFF, sCachedRadius4dp));
                }
            }
            if (tv_name != null) tv_name.setTextColor(sCachedTextPrimary);
            if (tv_genre != null) tv_genre.setTextColor(sCachedTextSecondary);
            if (tv_epg != null) tv_epg.setTextColor(sCachedTextSecondary);
            if (tv_epg_next != null) tv_epg_next.setTextColor(sCachedTextPrimary);
            // --- Quality badge: text_main + badge semi-transparent ---
            if (tv_quality != null && tv_quality.getVisibility() == View.VISIBLE) {
                tv_quality.setTextColor(sCachedTextPrimary);
                tv_quality.setBackground(createPillDrawable(isColorLight(sCachedSelectionColor) ? 0x22000000 : 0x2EFFFFFF, sCachedRadius4dp));
            }
        } else {
            // Passing null drops any pill left from the playing state, so the row shows its
            // parent's background.
            row.setBackground(null);
            // Numarul canalului ia culoarea accent cand EPG Next e vizibil
            if (tv_num != null) {
                // The number uses the accent only while the next-EPG line is visible, and gray
                // otherwise.
                tv_num.setTextColor(tv_epg_next != null && tv_epg_next.getVisibility() == View.VISIBLE ? sCachedAccentColor : 0xFF8E9CAE);
                tv_num.setBackgroundResource(R.drawable.bg_badge_channel_num);
            }
            if (tv_name != null)  tv_name.setTextColor(0xFFFFFFFF);
            if (tv_genre != null) tv_genre.setTextColor(0xFFCBD5E1);
            if (tv_epg != null)   tv_epg.setTextColor(0xFF94A3B8);
            if (tv_epg_next != null) tv_epg_next.setTextColor(sCachedAccentColor);
            // --- Quality badge: reset la stil default daca e vizibil ---
            if (tv_quality != null && tv_quality.getVisibility() == View.VISIBLE) {
                tv_quality.setTextColor(0xFF60A5FA);
                tv_quality.setBackgroundResource(R.drawable.bg_badge_quality);
            }
        }
    }

    /**
     * Style a category row in the sidebar.
     * Supports selected, active and normal states.
     */
    public static void styleCategoryRow(View row, boolean isSelected, boolean isActive,
            int selColor, TextView tv_title, TextView tv_count) {
        if (row == null) return;
        ensureStyleCache(row.getContext());

        if (isSelected) {
            // Selected: gradient pill using cached ConstantState
            if (sCachedPillState != null) {
                row.setBackground(sCachedPillState.newDrawable());
            } else {
                row.setBackground(createPillDrawable(sCachedSelectionColor, sCachedRadius8dp));
            }
            if (tv_title != null) tv_title.setTextColor(sCachedTextPrimary);
            if (tv_count != null) {
                tv_count.setTextColor(sCachedTextSecondary);
                // The count pill uses the 8dp radius, while channel-number badges use 4dp.
                tv_count.setBackground(createPillDrawable(isColorLight(sCachedSelectionColor) ? 0x22000000 : 0x2EFFFFFF, sCachedRadius8dp));
            }
        } else if (isActive) {
            // border accent + bg gunmetal, titlu alb, count accent
            GradientDrawable activeDrawable = new GradientDrawable();
            activeDrawable.setColor(CARD_SELECTED_BG);
            activeDrawable.setStroke(dpToPx(row.getContext(), 1), sCachedAccentColor);
            activeDrawable.setCornerRadius(sCachedRadius8dp);
            row.setBackground(activeDrawable);
            if (tv_title != null) tv_title.setTextColor(0xFFFFFFFF);
            if (tv_count != null) {
                tv_count.setTextColor(sCachedAccentColor);
                tv_count.setBackgroundResource(R.drawable.bg_category_count_pill);
            }
        } else {
            row.setBackground(null);
            if (tv_title != null) tv_title.setTextColor(0xFFCBD5E1); // gri deschis
            if (tv_count != null) {
                tv_count.setTextColor(0xFF94A3B8);
                tv_count.setBackgroundResource(R.drawable.bg_category_count_pill);
            }
        }
    }

    // ==================== SUBCATEGORY TABS ====================

    /**
     * Style a subcategory tab (selected | active | normal).
     *
     * @param row        tab row view
     * @param isSelected true for the selected state (gradient pill)
     * @param isActive   true for the active state (tinted bg + accent border)
     * @param selColor   theme selection color (0 = read from context)
     * @param tv_label   name TextView (can be null)
     */
    public static void styleSubcategoryTab(View row, boolean isSelected, boolean isActive,
            int selColor, TextView tv_label) {
        if (row == null) return;

        // Fallback to accent color if none provided
        if (selColor == 0 && row.getContext() != null)
            selColor = getAccentColor(row.getContext());
        // The tab radius is 15dp in pixels for the row's density, shared by all three states.
        int dp15 = dpToPx(row.getContext(), 15);
        if (isSelected) {
            // SELECTED: gradient pill (accent → darkened) + white border 2dp
            int darkSel = darkenColor(selColor, 0.72f);
            GradientDrawable pill = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{selColor, darkSel});
            pill.setCornerRadius(dp15);
            pill.setStroke(dpToPx(row.getContext(), 2), 0xFFFFFFFF);
            row.setBackground(pill);
            if (tv_label != null) {
                // Selected tab text is picked for contrast against the start colour of the
                // gradient, not the darker end.
                tv_label.setTextColor(getContrastTextColor(selColor));
                tv_label.setTypeface(null, android.graphics.Typeface.BOLD);
            }
            // Scale 1.04 for selected
            row.animate().scaleX(1.04f).scaleY(1.04f).setDuration(150).start();
        } else if (isActive) {
            // ACTIVE: semi-transparent accent bg + accent border — text WHITE
            GradientDrawable active = new GradientDrawable();
            // 35% gives alpha 89 (0x59). For example, Iceberg becomes 0x5900E5FF.
            active.setColor(applyAlpha(selColor, 35)); // 35% opacity
            // For example, 1.5dp at density 1.5 gives 2.25, which rounds to 2px.
            active.setStroke(dpToPx(row.getContext(), 1.5f), selColor);
            active.setCornerRadius(dp15);
            row.setBackground(active);
            if (tv_label != null) {
                tv_label.setTextColor(0xFFFFFFFF);
                tv_label.setTypeface(null, android.graphics.Typeface.BOLD);
            }
            row.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
        } else {
            // NORMAL: neutral tab background
            GradientDrawable normalDrawable = new GradientDrawable();
            normalDrawable.setColor(0xFF111622);
            normalDrawable.setStroke(dpToPx(row.getContext(), 1), 0xFF1C2536);
            normalDrawable.setCornerRadius(dp15);
            row.setBackground(normalDrawable);
            if (tv_label != null) {
                tv_label.setTextColor(0xFF8E9CAE);
                tv_label.setTypeface(null, android.graphics.Typeface.NORMAL);
            }
            row.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
        }
    }

    // ==================== SIDEBAR ITEM ====================

    /**
     * Sidebar nav item styling: selected (gradient accent pill), active (accent border+bg), normal.
     *
     * @param item       sidebar nav item view
     * @param isSelected true for the selected state (gradient accent pill)
     * @param isActive   true for the active state (tinted bg + accent border)
     * @param accentColor theme accent color (pass 0 to read from context)
     * @param icon       ImageView icon (can be null)
     * @param label      TextView label (can be null)
     */
    public static void styleSidebarItem(View item, boolean isSelected, boolean isActive,
            int accentColor, android.widget.ImageView icon, TextView label) {
        if (item == null) return;
        // A 0 accent means the theme accent is used. Every THEME_COLORS entry is opaque and so
        // non-zero.
        if (accentColor == 0 && item.getContext() != null)
            accentColor = getAccentColor(item.getContext());
        int dp8 = dpToPx(item.getContext(), 8);

        if (isSelected) {
            // SELECTED: gradient pill + white border -> parity with guide tabs
            int darkSel = darkenColor(accentColor, 0.72f);
            GradientDrawable pill = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{accentColor, darkSel});
            pill.setCornerRadius(dp8);
            pill.setStroke(dpToPx(item.getContext(), 2), 0xFFFFFFFF);
            item.setBackground(pill);
            int textOnAccent = getContrastTextColor(accentColor);
            // ImageView.setColorFilter(int) tints with SRC_ATOP, unlike the SRC_IN filter used for
            // settings icons.
            if (icon != null) icon.setColorFilter(textOnAccent);
            if (label != null) {
                label.setTextColor(textOnAccent);
                label.setTypeface(null, android.graphics.Typeface.BOLD);
            }
            // Subtle scale-up for selected -> matches guide tabs (1.04f)
            item.animate().scaleX(1.04f).scaleY(1.04f).setDuration(150).start();
        } else if (isActive) {
            // ACTIVE: accent-tinted bg + accent border — text white for legibility
            GradientDrawable active = new GradientDrawable();
            active.setColor(applyAlpha(accentColor, 35));
            active.setStroke(dpToPx(item.getContext(), 1.5f), accentColor);
            active.setCornerRadius(dp8);
            item.setBackground(active);
            if (icon != null) icon.setColorFilter(accentColor);
            if (label != null) {
                label.setTextColor(0xFFFFFFFF);
                label.setTypeface(null, android.graphics.Typeface.BOLD);
            }
            item.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
        } else {
            // NORMAL: clear background
            item.setBackground(null);
            if (icon != null) icon.setColorFilter(0xFF8E9CAE);
            if (label != null) {
                label.setTextColor(0xFF8E9CAE);
                label.setTypeface(null, android.graphics.Typeface.NORMAL);
            }
            item.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start();
        }
    }

    // ==================== SETTINGS DRAWER: FOCUS-ONLY ====================

    /**
     * Normal card: clean transparent, no fills or borders.
     */
    public static GradientDrawable createSettingsNormalCard(Context ctx, int radiusPx) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(0x00000000); // fully transparent -> content on parent background
        // A radius of 0 or below falls back to 6dp.
        d.setCornerRadius(radiusPx > 0 ? radiusPx : dpToPx(ctx, 6));
        return d;
    }

    /**
     * Focused card: full gradient pill with white border.
     */
    public static GradientDrawable createSettingsFocusedCard(Context ctx, int accentColor, int radiusPx) {
        if (accentColor == 0 && ctx != null)
            accentColor = getAccentColor(ctx);
        int darkSel = darkenColor(accentColor, 0.72f);
        GradientDrawable d = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[]{accentColor, darkSel});
        d.setCornerRadius(radiusPx > 0 ? radiusPx : dpToPx(ctx, 6));
        d.setStroke(dpToPx(ctx, 2), 0xFFFFFFFF); // white border 2dp
        return d;
    }

    /**
     * Style a settings tab button.
     */
    public static void styleSettingsTab(Button btn, boolean selected, int accentColor) {
        if (btn == null) return;
        Context ctx = btn.getContext();
        int r = dpToPx(ctx, 6);
        if (selected) {
            btn.setBackground(createSettingsFocusedCard(ctx, accentColor, r));
            btn.setTextColor(getContrastTextColor(accentColor));
            btn.setTypeface(null, Typeface.BOLD);
            btn.animate().scaleX(1.03f).scaleY(1.03f).setDuration(150).start();
        } else {
            btn.setBackground(createSettingsNormalCard(ctx, r));
            btn.setTextColor(0xFFF0F2F5);
            btn.setTypeface(null, Typeface.NORMAL);
            btn.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
        }
    }

    /**
     * Style a settings row card — animate between normal and focused state.
     * Also recursively updates ALL child views (TextViews, ImageViews) for visibility.
     * Focused rows scale to 1.02, normal rows back to 1.0.
     */
    public static void styleSettingsRow(View row, boolean focused, int accentColor) {
        if (row == null) return;
        Context ctx = row.getContext();
        int r = dpToPx(ctx, 6);
        if (focused) {
            // The background is set before the children are recoloured, and both use the same
            // accentColor.
            row.setBackground(createSettingsFocusedCard(ctx, accentColor, r));
            updateRowContents(row, true, accentColor);
            // Subtle scale-up on focus
            row.animate().scaleX(1.02f).scaleY(1.02f).setDuration(150).start();
        } else {
            row.setBackground(createSettingsNormalCard(ctx, r));
            updateRowContents(row, false, accentColor);
            // Scale back to 1.0
            row.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
        }
    }

    /**
     * Recursively update all children of a settings row on focus change.
     */
    private static void updateRowContents(View view, boolean focused, int accentColor) {
        // ViewGroups only recurse; only leaf TextViews and ImageViews are recoloured. A Button is
        // a TextView, so it counts as a leaf.
        if (view == null) return;
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++)
                updateRowContents(vg.getChildAt(i), focused, accentColor);
        } else if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String idName = null;
            int id = tv.getId();
            if (id != View.NO_ID) {
                try {
                    // getResourceEntryName throws for ids that have no resource entry, such as
                    // generated ids. Such views are then treated as regular text, not as badges.
                    idName = tv.getResources().getResourceEntryName(id);
                } catch (Exception ignore) {}
            }
            // A TextView counts as a badge only when its id's entry name contains "badge".
            // Renaming such an id changes how it is coloured.
            boolean isBadge = idName != null && idName.contains("badge");

            // Compute luminance-aware colors based on accent
            int onAccent    = getContrastTextColor(accentColor); // black/white on accent bg
            int onAccentSub = getContrastSecondaryTextColor(accentColor);

            if (isBadge) {
                // === BADGE: no background, text colored ===
                tv.setBackground(null);
                if (focused) {
                    // On focused card: readable text (luminance-aware)
                    tv.setTextColor(onAccent);
                } else {
                    tv.setTextColor(accentColor);
                }
                // Don't change TypeFace
            } else {
                // === REGULAR TEXT: smart color + bold on title ===
                // Title (large text) = bold, subtitle (small) = normal
                float textSize = tv.getTextSize();
                float density = tv.getResources().getDisplayMetrics().density;
                float textSp = textSize / density;

                // Title versus subtitle is decided by pixel size divided by density, not by
                // scaledDensity. For example, 14sp at density 2 is 28px / 2 = 14, which counts as
                // a title. With a font scale above 1, smaller text can also cross 13: 12sp at
                // scale 1.15 gives 13.8.
                if (textSp >= 13) { // title or name
                    tv.setTextColor(focused ? onAccent : 0xFFFFFFFF);
                    tv.setTypeface(null, focused ? Typeface.BOLD : Typeface.NORMAL);
                } else {
                    // Subtitle
                    tv.setTextColor(focused ? onAccentSub : 0xFFCBD5E1);
                }
            }
        } else if (view instanceof ImageView) {
            ImageView iv = (ImageView) view;
            // Only icons with an id are recolored; the unlock key icon keeps its own colours
            if (iv.getId() == View.NO_ID || iv.getId() == R.id.iv_unlock_premium_key) return;
            int accentContrast = getContrastTextColor(accentColor);
            iv.setColorFilter(new PorterDuffColorFilter(
                focused ? accentContrast : 0xFF94A3B8, PorterDuff.Mode.SRC_IN));
        }
    }

    /**
     * Walk entire view-tree marking focusable views and attaching focus listeners.
     * Views already tagged with tag_settings_decorated are skipped.
     */
    public static void decorateSettingsViewTree(View view, int accentColor) {
        if (view == null) return;

        // Attach focus listener to focusable views
        // Skip tag_settings_decorated (a fost deja decorat)
        if (view.isFocusable() && view.getTag(R.id.tag_settings_decorated) == null) {
            // The tag is set before the listener is attached, so a second walk over the same tree
            // skips this view. Without it, each walk would wrap the previous listener once more.
            view.setTag(R.id.tag_settings_decorated, Boolean.TRUE);
            // Any listener set earlier is kept and called after the styling, so its effects win
            // over styleSettingsRow.
            View.OnFocusChangeListener existing = view.getOnFocusChangeListener();
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // The accent is read when focus changes, not when the tree is decorated, so a
                    // theme change applies to rows that were decorated earlier.
                    int ac = getAccentColor(v.getContext());
                    styleSettingsRow(v, hasFocus, ac);
                    if (existing != null) existing.onFocusChange(v, hasFocus);
                }
            });
        }

        // Recurse on ALL children (including inner buttons — they can focus via dpad)
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++)
                decorateSettingsViewTree(vg.getChildAt(i), accentColor);
        }
    }

    /**
     * Style an icon button with focus state.
     * Normal: semi-transparent bg + white border 1dp.
     * Focused: accent gradient + white border 2dp + icon recolor.
     */
    public static void styleIconButton(ImageView btn, boolean focused, int accentColor) {
        if (btn == null) return;
        // 0 means the theme accent is used.
        if (accentColor == 0 && btn.getContext() != null)
            accentColor = getAccentColor(btn.getContext());
        int r = dpToPx(btn.getContext(), 6);
        if (focused) {
            int darkSel = darkenColor(accentColor, 0.72f);
            GradientDrawable d = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{accentColor, darkSel});
            d.setStroke(dpToPx(btn.getContext(), 2), 0xFFFFFFFF);
            d.setCornerRadius(r);
            btn.setBackground(d);
            // Skip icons that should keep their own colour (stored tag)
            boolean preserve = Boolean.TRUE.equals(btn.getTag(R.id.tag_preserve_icon_color));
            // Icons tagged tag_preserve_icon_color keep their own colours while focused.
            if (!preserve) {
                btn.setColorFilter(getContrastTextColor(accentColor));
            }
            // Scale-up for focused
            btn.animate().scaleX(1.08f).scaleY(1.08f).setDuration(150).start();
        } else {
            // Normal: semi-transparent + white border 1dp
            GradientDrawable d = new GradientDrawable();
            d.setColor(0x59131F30);
            d.setStroke(dpToPx(btn.getContext(), 1), 0x55FFFFFF);
            d.setCornerRadius(r);
            btn.setBackground(d);
            btn.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
            // Restore original icon color if preserved
            boolean preserve = Boolean.TRUE.equals(btn.getTag(R.id.tag_preserve_icon_color));
            if (preserve) {
                // Restore from tag
                Object origTag = btn.getTag();
                if (origTag instanceof Integer) {
                    btn.setColorFilter((int) origTag);
                }
            } else {
                Object origTag = btn.getTag();
                if (origTag instanceof Integer) {
                    btn.setColorFilter((int) origTag);
                } else {
                    // Untagged icons that are not preserved go back to white.
                    btn.setColorFilter(0xFFFFFFFF);
                }
            }
        }
    }

    // ==================== THEMED BUTTON DRAWABLE ====================

    /**
     * Creeaza o ColorStateList pentru textul butoanelor.
     * Foloseste contrastul optim pe culoarea accent curenta.
     */
    public static ColorStateList createThemedButtonTextColorStateList(Context context) {
        int accentColor = getAccentColor(context);
        int contrastColor = getContrastTextColor(accentColor);

        int[][] states = new int[][]{
            new int[]{android.R.attr.state_focused},
            new int[]{android.R.attr.state_pressed},
            new int[]{android.R.attr.state_selected},
            new int[]{android.R.attr.state_activated},
            new int[]{}  // normal — text alb
        };
        // One colour per entry in states, in the same order. Only the last entry, the catch-all,
        // is white.
        int[] colors = new int[]{
            contrastColor,        // focused: contrast optim pe accent
            contrastColor,        // pressed: contrast optim pe accent
            contrastColor,        // selected: contrast optim pe accent
            contrastColor,        // activated: contrast optim pe accent
            0xFFFFFFFF            // normal: alb
        };
        return new ColorStateList(states, colors);
    }

    /**
     * Creează un StateListDrawable pentru butoanele temei:
     * - Normal: fundal inchis tintat cu accent + border accent, sau alb translucid
     * - Focused/Pressed: accent solid + border alb
     *
     * @param context   context pentru resolvarea culorilor
     * @param hasBorder daca butonul are border accent
     * @param radiusPx  cornerRadius in pixeli
     * @return StateListDrawable cu starile normal/focused/pressed
     */
    public static StateListDrawable createThemedButtonSelector(Context context, boolean hasBorder, int radiusPx) {
        int accentColor = getAccentColor(context);
        StateListDrawable sel = new StateListDrawable();

        // --- FOCUSED: accentul complet + border alb ---
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(accentColor);
        focused.setStroke(dpToPx(context, 2), 0xFFFFFFFF);
        focused.setCornerRadius(radiusPx);
        // Focused is listed before pressed, so a button that is both focused and pressed shows the
        // focused drawable. Both drawables look the same.
        sel.addState(new int[]{android.R.attr.state_focused}, focused);

        // --- PRESSED: accent complet ---
        GradientDrawable pressed = new GradientDrawable();
        pressed.setColor(accentColor);
        pressed.setStroke(dpToPx(context, 2), 0xFFFFFFFF);
        pressed.setCornerRadius(radiusPx);
        sel.addState(new int[]{android.R.attr.state_pressed}, pressed);

        // --- NORMAL ---
        GradientDrawable normal = new GradientDrawable();
        if (hasBorder) {
            int r = Color.red(accentColor);
            int g = Color.green(accentColor);
            int b = Color.blue(accentColor);
            float darkFactor = 0.22f;
            // For example, Iceberg gives r = 0 + 12 = 12, g = 50.38 + 16 → 66, b = 56.1 + 24 → 80,
            // which is 0xFF0C4250.
            r = Math.min(255, (int)(r * darkFactor + 12));
            g = Math.min(255, (int)(g * darkFactor + 16));
            b = Math.min(255, (int)(b * darkFactor + 24));
            normal.setColor(Color.rgb(r, g, b));
            // The stroke keeps the accent RGB and replaces its alpha with 0xB3 (179/255, about
            // 70%).
            normal.setStroke(dpToPx(context, 1.4f), 0xB3000000 | (accentColor & 0x00FFFFFF));
        } else {
            // A white fill at alpha 0x24 (36/255, about 14%) with a white border at 0x44.
            normal.setColor(0x24FFFFFF);
            normal.setStroke(dpToPx(context, 1), 0x44FFFFFF);
        }
        normal.setCornerRadius(radiusPx);
        sel.addState(new int[]{}, normal);

        return sel;
    }

    /**
     * Aplica tema completă (fundal + culoare text) unui Button.
     */
    public static void applyThemeToButton(android.widget.Button btn, boolean hasBorder) {
        // Background selector + text color state list + padding uniform + font rendering.
        if (btn == null) return;
        Context ctx = btn.getContext();

        // --- Background selector (focused=accent, normal) ---
        btn.setBackground(createThemedButtonSelector(ctx, hasBorder, dpToPx(ctx, 10)));

        // --- Text color (contrast optim pe accent) ---
        btn.setTextColor(createThemedButtonTextColorStateList(ctx));

        // --- focusability (DPAD navigation) ---
        btn.setFocusable(true);
        btn.setClickable(true);

        // --- Padding uniform ---
        int padH = dpToPx(ctx, 12);
        int padV = dpToPx(ctx, 6);
        btn.setPadding(padH, padV, padH, padV);

        // --- Inaltime minima 40dp ---
        btn.setMinHeight(dpToPx(ctx, 40));

        // --- Font rendering ---
        btn.setTypeface(null, hasBorder ? Typeface.BOLD : Typeface.NORMAL);
        btn.setSingleLine(false);
        btn.setMaxLines(3);
        // This works together with setMaxLines(3), so text beyond three lines ends in an ellipsis.
        btn.setEllipsize(TextUtils.TruncateAt.END);
        btn.setGravity(Gravity.CENTER);

        // Inaltimile fixe de pana la 54dp devin WRAP_CONTENT, ca textul pe mai multe linii sa incapa.
        try {
            ViewGroup.LayoutParams lp = btn.getLayoutParams();
            // Only fixed heights of 1..54dp become WRAP_CONTENT. MATCH_PARENT (-1), WRAP_CONTENT
            // (-2) and 0 (used with weights) are left as they are, because they are not greater
            // than 0.
            if (lp != null && lp.height > 0 && lp.height <= dpToPx(ctx, 54)) {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                btn.setLayoutParams(lp);
            }
        } catch (Exception ignored) {}
    }

    // ==================== TRANSPARENCY / OPACITY ====================

    /** Cheie SharedPreferences pentru modul de fundal */
    private static final String KEY_BACKGROUND_MODE = "background_mode";
    /**
     * Citeste opacitatea fundalului din SharedPreferences.
     * Valorile in afara intervalului 1-100 devin 100.
     * @return valoare 1-100, default 100
     */
    public static int getBackgroundOpacity(Context context) {
        if (context == null) return 100;
        SharedPreferences prefs = context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
        int val = prefs.getInt("background_opacity", 100);
        // A stored 0, a negative value or a value above 100 reads as 100. Fully transparent can
        // therefore never be configured.
        if (val <= 0 || val > 100) val = 100;
        return val;
    }

    /**
     * Salveaza opacitatea fundalului in SharedPreferences.
     * @param context context
     * @param value valoare 1-100 (in afara intervalului se salveaza 100)
     */
    public static void setBackgroundOpacity(Context context, int value) {
        if (context == null) return;
        // This uses the same range rule as getBackgroundOpacity. An out-of-range value is stored
        // as 100, not rejected.
        if (value <= 0 || value > 100) value = 100;
        SharedPreferences prefs = context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
        prefs.edit().putInt("background_opacity", value).apply();
        // Opacity does not feed the style cache. This only makes the next ensureStyleCache rebuild
        // it and makes getThemeIndex re-read the preference.
        invalidateCache();
    }

    /**
     * Modifica alpha-ul unei culori la procentual dat (0-100).
     * Aplica modulatii in runtime pentru a permite transparenta.
     * @param color culoarea originala (ARGB)
     * @param alphaPercent procent alpha (0-100)
     * @return culoarea cu alpha modificat
     */
    public static int applyAlpha(int color, int alphaPercent) {
        // At 100 or above, the colour is returned as is, keeping its own alpha instead of being
        // forced opaque.
        if (alphaPercent >= 100) return color;
        // For example, 35% gives 89.25, which rounds to 89 (0x59). The opacity steps 85, 70 and 50
        // give 0xD9, 0xB3 and 0x80. A negative percent clamps to alpha 0.
        int alpha = Math.round(alphaPercent / 100f * 255);
        if (alpha < 0) alpha = 0;
        if (alpha > 255) alpha = 255;
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    // ==================== BACKGROUND MODE SYSTEM ====================

    /**
     * Moduri de fundal.
     * Fiecare index are 3 culori: bg (principal), surface (panel), sidenav.
     */
    public static final int[] BACKGROUND_COLORS = {
        0xFF070A0F,  // 0
        0xFF000000,  // 1
        0xFF121518,  // 2
        0xFF061215,  // 3
        0xFF131316,  // 4
        0xFF0B0817,  // 5
        0xFF05120A,  // 6
        0xFF14070A,  // 7
        0xFF110C09   // 8
    };
    /**
     * SURFACE_COLORS and SIDENAV_COLORS are indexed by the same mode, bounded by
     * BACKGROUND_COLORS.length. The three arrays must stay parallel and of equal length.
     */
    public static final int[] SURFACE_COLORS = {
        0xFF0E1420,  // 0
        0xFF0A0A0A,  // 1
        0xFF1A1D22,  // 2
        0xFF0C1A1E,  // 3
        0xFF1E1E23,  // 4
        0xFF17112B,  // 5
        0xFF0B1F13,  // 6
        0xFF220D13,  // 7
        0xFF1E1611   // 8
    };
    public static final int[] SIDENAV_COLORS = {
        0xFF0B0F17,  // 0
        0xFF050505,  // 1
        0xFF14171A,  // 2
        0xFF081519,  // 3
        0xFF18181D,  // 4
        0xFF110D20,  // 5
        0xFF08170E,  // 6
        0xFF1A090E,  // 7
        0xFF17110D   // 8
    };

    /**
     * Nivele opacitate: 4 pasi de la 100% (opac) la 50% (translucent).
     * Index: 0=100, 1=85, 2=70, 3=50
     */
    public static final int[] OPACITY_VALUES = { 100, 85, 70, 50 };

    /**
     * Citeste indexul modului de fundal din SharedPreferences.
     */
    public static int getBackgroundMode(Context context) {
        if (context == null) return 0;
        SharedPreferences prefs = context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
        int val = prefs.getInt(KEY_BACKGROUND_MODE, 0);
        // An unknown mode falls back to 0 instead of throwing on the array lookup.
        if (val < 0 || val >= BACKGROUND_COLORS.length) val = 0;
        return val;
    }

    /** Returneaza culoarea background principala, cu opacitatea aplicata. */
    public static int getBackgroundColor(Context context) {
        return applyAlpha(BACKGROUND_COLORS[getBackgroundMode(context)],
            getBackgroundOpacity(context));
    }

    /** Returneaza culoarea surface (panel secundar), cu opacitatea aplicata. */
    public static int getSurfaceColor(Context context) {
        return applyAlpha(SURFACE_COLORS[getBackgroundMode(context)],
            getBackgroundOpacity(context));
    }

    /**
     * Returneaza culoarea sidebar-ului: culoarea modului activ
     * amestecata cu 12% din culoarea accent, cu opacitatea aplicata.
     */
    public static int getSideNavColor(Context context) {
        int base  = SIDENAV_COLORS[getBackgroundMode(context)];
        int accent = getAccentColor(context);
        if (accent == 0) return applyAlpha(base, getBackgroundOpacity(context));
        // Amestec: 88% culoarea de baza + 12% accent
        float t = 0.12f;
        // Channels are truncated. For example, mode 0 base 0xFF0B0F17 with Iceberg gives r = 0 +
        // 9.68 → 9, g = 27.48 + 13.2 → 40, b = 30.6 + 20.24 → 50, which is 0xFF092832 before
        // opacity is applied.
        int r = (int)(Color.red(accent)   * t + Color.red(base)   * 0.88f);
        int g = (int)(Color.green(accent) * t + Color.green(base) * 0.88f);
        int b = (int)(Color.blue(accent)  * t + Color.blue(base)  * 0.88f);
        return applyAlpha(
            Color.rgb(Math.min(255, r), Math.min(255, g), Math.min(255, b)),
            getBackgroundOpacity(context)
        );
    }

    /**
     * Returneaza GradientDrawable pentru dialoguri: fundal fix aproape opac
     * si border tintat cu culoarea accent.
     */
    public static GradientDrawable createDialogBackground(Context context) {
        int accent = getAccentColor(context);

        // Border color: accent tintat la intensitate semnificativa
        int borderColor;
        if (accent != 0) {
            float strength = 0.35f;
            // For example, Iceberg gives r = 23.4 → 23, g = 80.15 + 35.1 → 115, b = 89.25 + 50.05
            // → 139, which is border 0xFF17738B.
            int r = Math.min(255, (int)(Color.red(accent)   * strength + 23.4f));
            int g = Math.min(255, (int)(Color.green(accent) * strength + 35.1f));
            int b = Math.min(255, (int)(Color.blue(accent)  * strength + 50.05f));
            borderColor = Color.rgb(r, g, b);
        } else {
            borderColor = 0xFF24364D; // fallback
        }

        int radiusPx = dpToPx(context, 14);

        GradientDrawable d = new GradientDrawable();
        // The fill alpha is fixed at 0xFC (252/255) and does not follow the background opacity
        // setting.
        d.setColor(0xFC101726);
        d.setCornerRadius(radiusPx);
        d.setStroke(dpToPx(context, 1.2f), borderColor);
        return d;
    }

    /**
     * Aplica culorile modului de fundal pe fereastra activitatii
     * si pe containerele cunoscute din layout.
     *
     * @param activity Activitate target (poate fi null)
     */
    public static void applyBackgroundToWindow(Activity activity) {
        if (activity == null) return;
        // SettingsActivity nu este modificata
        if (activity instanceof SettingsActivity) return;
        // La opacitate sub 100 fereastra devine translucida
        int opacity = getBackgroundOpacity(activity);
        // The window is made translucent only when opacity is below 100. Nothing here switches it
        // back at 100.
        if (opacity < 100) {
            try {
                activity.getWindow().setFormat(android.graphics.PixelFormat.TRANSLUCENT);
            } catch (Exception ignored) {}
        }

        int bgColor = getBackgroundColor(activity);
        int surfaceColor = getSurfaceColor(activity);
        int sideNavColor = getSideNavColor(activity);

        // === WINDOW LEVEL ===
        View decorView = activity.getWindow().getDecorView();
        if (decorView != null) {
            decorView.setBackgroundColor(bgColor);
        }

        // Ids that the current layout lacks return null and are skipped, so one call serves every
        // screen.
        View contentView = activity.findViewById(android.R.id.content);
        if (contentView != null) {
            contentView.setBackgroundColor(bgColor);
        }

        // === SIDEBAR NAV ===
        View sidebar = activity.findViewById(R.id.sidebar_nav);
        if (sidebar != null) sidebar.setBackgroundColor(sideNavColor);

        // === COLOANA CATEGORII ===
        View colCategories = activity.findViewById(R.id.col_categories);
        if (colCategories != null) {
            colCategories.setBackgroundColor(surfaceColor);
        }

        // === CHANNEL PREVIEW BANNER ===
        View livePreviewBanner = activity.findViewById(R.id.layout_live_preview_banner);
        if (livePreviewBanner != null) {
            livePreviewBanner.setBackgroundColor(surfaceColor);
        }

        // === CONTAINER CONTENT ===
        View containerContent = activity.findViewById(R.id.container_content);
        if (containerContent != null) {
            containerContent.setBackgroundColor(bgColor);
        }

        // === CONTAINER DRAWER SETTINGS ===
        View drawerSettings = activity.findViewById(R.id.drawer_settings_container);
        if (drawerSettings != null) {
            drawerSettings.setBackgroundColor(surfaceColor);
        }

        // === TV GUIDE ===
        View guideRoot = activity.findViewById(R.id.guide_root);
        if (guideRoot != null) {
            guideRoot.setBackgroundColor(bgColor);
        }
        View guideHeader = activity.findViewById(R.id.guide_header);
        if (guideHeader != null) {
            guideHeader.setBackgroundColor(surfaceColor);
        }
    }

    /**
     * Composes a 2-color ARGB with alpha.
     * Returns 'fg' over 'bg' using standard 2-color alpha blending.
     */
    public static int compositeColor(int fg, int bg) {
        int a = (fg >>> 24) & 0xFF;
        // A fully transparent fg returns bg unchanged, including bg's own alpha. Every other path
        // returns an opaque colour.
        if (a == 255) return fg;
        if (a == 0) return bg;
        float fa = a / 255f;
        float fi = 1f - fa;
        // Channels are truncated, not rounded. For example, 0x80FFFFFF over 0xFF000000 gives fa =
        // 128/255 ≈ 0.502, and 255 × 0.502 = 128, so the result is 0xFF808080.
        return (0xFF << 24)
            | ((int) (((fg >> 16) & 0xFF) * fa + ((bg >> 16) & 0xFF) * fi) << 16)
            | ((int) (((fg >> 8) & 0xFF) * fa + ((bg >> 8) & 0xFF) * fi) << 8)
            | (int) ((fg & 0xFF) * fa + (bg & 0xFF) * fi);
    }

    /**
     * Forțează reîmprospătarea cache-ului (apelabil când se schimbă tema).
     */
    public static void invalidateCache() {
        // The radii are not reset here. The next ensureStyleCache rebuilds everything else, and
        // the next getThemeIndex reads SharedPreferences again.
        sCachedThemeIndex     = -1;
        sCachedAccentColor    = 0;
        sCachedSelectionColor = 0;
        sCachedTextPrimary    = 0;
        sCachedTextSecondary  = 0;
        sCachedPillState      = null;
        sCachedNumBadgeState  = null;
        sCachedCardSelectedState = null;
    }
}
