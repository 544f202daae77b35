/*
 * Lets the user pick one of seven accent colours and a background opacity, with a live preview
 * that works with D-pad and confirm keys. The colour, name and view-id arrays are parallel by
 * index, so row i shows THEME_NAME_RES[i] and applies THEME_COLORS[i]. Two indices drive the
 * drawing: focusedThemeIndex follows focus and colours the highlighted row and every preview card,
 * while savedThemeIndex marks the checked radio. updateUiState redraws everything from these two
 * indices and the stored opacity. selectTheme stores the choice through ThemeHelper, sends a
 * theme-changed intent both locally and app-wide, and closes the screen shortly after.
 */
package eu.dorvato.app.ui.settings;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.dorvato.app.R;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.util.DialogHelper;
import eu.dorvato.app.ui.util.KeyUtils;
import eu.dorvato.app.ui.util.ThemeHelper;

public class ColorThemeActivity extends BaseActivity {

    /**
     * Its length bounds the saved and selected indices, while the row loops use a literal 7, so
     * the name array, the three id arrays and the view arrays must keep the same length or lookups
     * go out of bounds.
     */
    public static final int[] THEME_COLORS = {
        0xFF00E5FF, 0xFF90A4AE, 0xFFCE93D8, 0xFFFF4081, 0xFF448AFF, 0xFFFFD600, 0xFF76FF03
    };

    private static final int[] THEME_NAME_RES = {
        R.string.theme_iceberg, R.string.theme_asphalt, R.string.theme_purple_jelly,
        R.string.theme_red_cabbage, R.string.theme_phthalein_blue, R.string.theme_lemon_yellow, R.string.theme_luminous
    };

    private static final int[] ROW_IDS = {
        R.id.row_theme_0, R.id.row_theme_1, R.id.row_theme_2, R.id.row_theme_3,
        R.id.row_theme_4, R.id.row_theme_5, R.id.row_theme_6
    };

    private static final int[] TV_NAME_IDS = {
        R.id.tv_theme_name_0, R.id.tv_theme_name_1, R.id.tv_theme_name_2, R.id.tv_theme_name_3,
        R.id.tv_theme_name_4, R.id.tv_theme_name_5, R.id.tv_theme_name_6
    };

    private static final int[] IV_RADIO_IDS = {
        R.id.iv_theme_radio_0, R.id.iv_theme_radio_1, R.id.iv_theme_radio_2, R.id.iv_theme_radio_3,
        R.id.iv_theme_radio_4, R.id.iv_theme_radio_5, R.id.iv_theme_radio_6
    };

    /**
     * Preview views recoloured with the focused theme colour; each is skipped when the layout does
     * not provide it.
     */
    private View card1ChannelPill, card2CatPill, card3EpgBlock, card4ProgressFill, card4PlayBox;
    private View rowThemeOpacity;
    private TextView tvThemeOpacityBadge;
    /**
     * Used here only to read the stored theme index; a new choice is written through ThemeHelper.
     */
    private android.content.SharedPreferences mPrefs;

    private TextView tvSelectedThemeName;

    /**
     * Index of the applied theme, drawn as the checked radio. After loading it changes only in
     * selectTheme.
     */
    private int savedThemeIndex = 0;
    /**
     * Index of the row that holds focus; its colour fills that row and the preview. It can differ
     * from savedThemeIndex while the user browses.
     */
    private int focusedThemeIndex = 0;

    private LinearLayout rows[] = new LinearLayout[7];
    private TextView tvNames[] = new TextView[7];
    private ImageView ivRadios[] = new ImageView[7];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_theme);

        mPrefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
        savedThemeIndex = mPrefs.getInt("theme_index", 0);
        // An out-of-range stored value, such as 9 with seven colours, falls back to 0, so the
        // array lookups below cannot fail.
        if (savedThemeIndex < 0 || savedThemeIndex >= THEME_COLORS.length) {
            savedThemeIndex = 0;
        }
        focusedThemeIndex = savedThemeIndex;

        tvSelectedThemeName = findViewById(R.id.tv_selected_theme_name);

        card1ChannelPill = findViewById(R.id.card1_channel_pill);
        card2CatPill = findViewById(R.id.card2_cat_pill);
        card3EpgBlock = findViewById(R.id.card3_epg_block);
        card4ProgressFill = findViewById(R.id.card4_progress_fill);
        card4PlayBox = findViewById(R.id.card4_play_box);
        rowThemeOpacity = findViewById(R.id.row_theme_opacity);
        tvThemeOpacityBadge = findViewById(R.id.tv_theme_opacity_badge);

        // The opacity row opens its dialog both on click and on the key-down of a confirm key.
        if (rowThemeOpacity != null) {
            rowThemeOpacity.setOnClickListener(v -> showOpacityDialog());
            rowThemeOpacity.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN && KeyUtils.isConfirmKey(keyCode)) {
                    showOpacityDialog();
                    return true;
                }
                return false;
            });
        }

        for (int i = 0; i < 7; i++) {
            rows[i] = findViewById(ROW_IDS[i]);
            tvNames[i] = findViewById(TV_NAME_IDS[i]);
            ivRadios[i] = findViewById(IV_RADIO_IDS[i]);

            if (rows[i] != null) {
                // A copy of the loop index, because the lambdas below need an effectively final
                // value.
                final int index = i;
                // Focus alone only previews: it moves focusedThemeIndex and redraws, without
                // saving anything.
                rows[i].setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) {
                        focusedThemeIndex = index;
                        updateUiState();
                    }
                });

                rows[i].setOnClickListener(v -> selectTheme(index));
                // DPAD right selects as well, so moving right from a row applies that theme.
                // Returning true keeps the key from moving focus.
                rows[i].setOnKeyListener((v, keyCode, event) -> {
                    // Bevestigtoets of DPAD_RIGHT selecteert het thema
                    if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        (KeyUtils.isConfirmKey(keyCode) || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                        selectTheme(index);
                        return true;
                    }
                    return false;
                });
            }
        }

        // Drawn once before focus is requested, so the saved theme is shown even before any row
        // gains focus.
        updateUiState();

        if (rows[savedThemeIndex] != null) {
            // Focus is requested in a posted task that runs after onCreate returns; the row's
            // focus listener then redraws for that index.
            rows[savedThemeIndex].post(() -> rows[savedThemeIndex].requestFocus());
        }
    }

    private void selectTheme(int index) {
        // Indices outside the palette are ignored.
        if (index >= 0 && index < THEME_COLORS.length) {
            savedThemeIndex = index;
            focusedThemeIndex = index;
            ThemeHelper.setThemeIndex(this, index);
            // This screen closes below, so its own theme receiver must not restart it first.
            currentAppliedTheme = index;
            updateUiState();
            
            // Thema-wijziging melden
            try {
                // The same intent is sent twice: through LocalBroadcastManager for in-process
                // receivers, and as a broadcast limited to this package. Each send has its own
                // try, so a failure in one does not stop the other, the toast or the close.
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(new android.content.Intent("eu.dorvato.theme.changed"));
            } catch (Exception ignored) { }
            try {
                sendBroadcast(new android.content.Intent("eu.dorvato.theme.changed").setPackage(getPackageName()));
            } catch (Exception ignored) { }

            android.widget.Toast.makeText(this, getString(THEME_NAME_RES[index]) + " geactiveerd", android.widget.Toast.LENGTH_SHORT).show();
            
            // A theme was chosen, so RESULT_OK is returned; back returns the same code.
            setResult(RESULT_OK);
            
            // Korte vertraging voordat de activity sluit
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 150);
        }
    }

    private void updateUiState() {
        // The index is clamped to 0 for the colour and name lookups; row highlighting below
        // compares each row with the field itself.
        int index = focusedThemeIndex;
        if (index < 0 || index >= THEME_COLORS.length) {
            index = 0;
        }
        int color = THEME_COLORS[index];

        if (tvSelectedThemeName != null) {
            tvSelectedThemeName.setText(getString(THEME_NAME_RES[index]));
            // The name label stays white whatever the colour; only the focused row's own text uses
            // the contrast colour.
            tvSelectedThemeName.setTextColor(0xFFFFFFFF);
        }

        for (int i = 0; i < 7; i++) {
            LinearLayout layout = rows[i];
            if (layout != null) {
                // Enkel de gefocuste rij krijgt de themakleur
                if (i == focusedThemeIndex) {
                    // A new drawable with a 22 dp corner radius fills only the focused row; every
                    // other row's background is cleared.
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setColor(color);
                    drawable.setCornerRadius(dpToPx(22));
                    rows[i].setBackground(drawable);
                    
                    TextView tv = tvNames[i];
                    if (tv != null) {
                        // Automatische contrastwaarde gebaseerd op donkere of lichte thema-kleur
                        tv.setTextColor(ThemeHelper.getContrastTextColor(color));
                    }
                } else {
                    rows[i].setBackground(null);
                    TextView tv = tvNames[i];
                    if (tv != null) {
                        tv.setTextColor(android.graphics.Color.parseColor("#CCCCCC"));
                    }
                }

                ImageView ivRadio = ivRadios[i];
                if (ivRadio != null) {
                    // The radio follows savedThemeIndex, not focus, so browsing moves the
                    // highlight while the check stays on the applied theme.
                    if (i == savedThemeIndex) {
                        ivRadio.setImageResource(R.drawable.ic_theme_radio_checked);
                    } else {
                        ivRadio.setImageResource(R.drawable.ic_theme_radio_unchecked);
                    }
                }
            }
        }

        // Each preview card gets the focused colour with its own corner radius; the two pill cards
        // also recolour their children for contrast.
        if (card1ChannelPill != null) {
            GradientDrawable d = new GradientDrawable();
            d.setColor(color);
            d.setCornerRadius(dpToPx(12));
            card1ChannelPill.setBackground(d);
            tintPreviewChildren(card1ChannelPill, ThemeHelper.getContrastTextColor(color), ThemeHelper.getContrastSecondaryTextColor(color));
        }
        if (card2CatPill != null) {
            GradientDrawable d = new GradientDrawable();
            d.setColor(color);
            d.setCornerRadius(dpToPx(12));
            card2CatPill.setBackground(d);
            tintPreviewChildren(card2CatPill, ThemeHelper.getContrastTextColor(color), ThemeHelper.getContrastSecondaryTextColor(color));
        }
        if (card3EpgBlock != null) {
            GradientDrawable d = new GradientDrawable();
            d.setColor(color);
            d.setCornerRadius(dpToPx(4));
            card3EpgBlock.setBackground(d);
        }
        if (card4ProgressFill != null) {
            GradientDrawable d = new GradientDrawable();
            d.setColor(color);
            d.setCornerRadius(dpToPx(2));
            card4ProgressFill.setBackground(d);
        }
        if (card4PlayBox != null) {
            GradientDrawable d = new GradientDrawable();
            // The stroke uses the full colour, and the fill keeps the colour's RGB while replacing
            // its alpha with 0x22; for example, 0xFF448AFF gives a fill of 0x22448AFF.
            d.setStroke(dpToPx(2), color);
            // Transparent badge background version
            int transparentBgColor = (0x22000000) | (color & 0x00FFFFFF);
            d.setColor(transparentBgColor);
            d.setCornerRadius(dpToPx(8));
            card4PlayBox.setBackground(d);
        }
        if (tvThemeOpacityBadge != null) {
            String[] labels = new String[] {
                    getString(R.string.opacity_100),
                    getString(R.string.opacity_85),
                    getString(R.string.opacity_70),
                    getString(R.string.opacity_50)
            };
            // Finds the stored opacity in OPACITY_VALUES; a value that isn't found leaves idx at
            // 0, which shows the first label. The idx < 4 check keeps the lookup inside the four
            // labels.
            int val = ThemeHelper.getBackgroundOpacity(this);
            int idx = 0;
            for (int i = 0; i < ThemeHelper.OPACITY_VALUES.length; i++) {
                if (ThemeHelper.OPACITY_VALUES[i] == val) {
                    idx = i;
                    break;
                }
            }
            if (idx < 4) {
                tvThemeOpacityBadge.setText(labels[idx]);
            }
        }

        // Achtergrondkleur van het venster direct bijwerken
        android.view.View decorView = getWindow().getDecorView();
        // Set on every redraw, so an opacity chosen in the dialog shows on this window at once.
        if (decorView != null) {
            int bgColor = ThemeHelper.getBackgroundColor(this);
            decorView.setBackgroundColor(bgColor);
        }
    }

    /**
     * Preselects the stored opacity the same way the badge does, falling back to index 0 when the
     * value isn't found.
     */
    private void showOpacityDialog() {
        String[] labels = new String[] {
                getString(R.string.opacity_100),
                getString(R.string.opacity_85),
                getString(R.string.opacity_70),
                getString(R.string.opacity_50)
        };
        int currentOpacity = ThemeHelper.getBackgroundOpacity(this);
        int idx = 0;
        for (int i = 0; i < ThemeHelper.OPACITY_VALUES.length; i++) {
            if (ThemeHelper.OPACITY_VALUES[i] == currentOpacity) {
                idx = i;
                break;
            }
        }

        DialogHelper.showSingleChoiceCardDialog(
                this,
                getString(R.string.pref_background_opacity_title),
                getString(R.string.pref_background_opacity_desc),
                labels,
                idx,
                new DialogHelper.OnSingleChoiceSelectedListener() {
                    @Override
                    public void onSelected(int selectedIndex, String selectedText) {
                        // Saves the chosen value, redraws the badge and the window, and then sends
                        // the same two theme-changed broadcasts as selectTheme, but keeps the
                        // screen open.
                        if (selectedIndex >= 0 && selectedIndex < ThemeHelper.OPACITY_VALUES.length) {
                            int newOpacity = ThemeHelper.OPACITY_VALUES[selectedIndex];
                            ThemeHelper.setBackgroundOpacity(ColorThemeActivity.this, newOpacity);
                            updateUiState();
                            ThemeHelper.applyBackgroundToWindow(ColorThemeActivity.this);
                            // Broadcast veranderde stijlen!
                            try {
                                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(ColorThemeActivity.this).sendBroadcast(new android.content.Intent("eu.dorvato.theme.changed"));
                            } catch (Exception ignored) { }
                            try {
                                sendBroadcast(new android.content.Intent("eu.dorvato.theme.changed").setPackage(getPackageName()));
                            } catch (Exception ignored) { }
                        }
                    }
                }
        );
    }

    /**
     * Walks the view tree recursively: text views get textColor, and any other non-group child
     * gets a solid background, textColor when it is the first child of its parent and
     * secondaryColor otherwise. A root that is not a group is left unchanged.
     */
    private void tintPreviewChildren(View view, int textColor, int secondaryColor) {
        if (view == null) return;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof android.view.ViewGroup) {
                    tintPreviewChildren(child, textColor, secondaryColor);
                } else if (child instanceof android.widget.TextView) {
                    ((android.widget.TextView) child).setTextColor(textColor);
                } else if (child != null) {
                    // Dit is mogelijk een kleurtekstvlak/status-dot indicator
                    child.setBackgroundColor(i == 0 ? textColor : secondaryColor);
                }
            }
        }
    }

    /**
     * Converts dp to pixels with rounding; 22 dp becomes 44 px at density 2.0 and 33 px at density
     * 1.5.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Back also reports RESULT_OK, so the caller gets the same result whether or not a theme was
     * picked.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }
}
