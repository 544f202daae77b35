/*
 * Base activity for the app's screens. It applies the persisted theme and language before the
 * window is built, then caches the applied theme index, background mode, opacity and language. On
 * resume and on broadcasts it compares those cached values with fresh ones and restarts the
 * activity when any differ. It also hides the system bars on non-TV devices, pads content for
 * display cutouts, keeps the screen on, reacts to EPG reminder broadcasts and maps several select
 * keys to DPAD center. Receivers are registered in onStart and unregistered in onStop, so they act
 * only while the activity is started.
 */
package eu.dorvato.app.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.dorvato.app.ui.player.PlayerActivity;
import eu.dorvato.app.ui.settings.SettingsActivity;
import eu.dorvato.app.ui.util.DeviceUtils;
import eu.dorvato.app.ui.util.DialogHelper;
import eu.dorvato.app.ui.util.LocaleHelper;
import eu.dorvato.app.ui.util.ThemeHelper;

import java.util.Locale;

/**
 * BaseActivity met volledige ondersteuning voor:
 * - Dynamische taal
 * - Theme
 * - Theme achtergrond met transparantie
 * - Systeem UI / Cutout support
 * - Theme / Language change broadcasts
 */
public abstract class BaseActivity extends AppCompatActivity {

    // ============================================================
    // CACHE STATES
    // ============================================================
    protected int currentAppliedTheme = -1;
    /**
     * A value of -1 in these caches means no baseline has been recorded yet, and every change
     * check treats such a field as unchanged, so it can never trigger a restart on its own.
     */
    protected int currentAppliedBgMode = -1;
    protected int currentAppliedOpacity = -1;
    /**
     * A null language likewise disables the language comparison in onResume and in
     * languageReceiver until onCreate fills it.
     */
    protected String currentAppliedLanguage = null;

    // ============================================================
    // THEME (SCHERMKLEUR)
    // ============================================================
    @Override
    public int getThemeResId() {
        // Resolved fresh from ThemeHelper on each call; onCreate passes it to setTheme before
        // super.onCreate so the decor and inflated views use this style.
        return ThemeHelper.getThemeStyleRes(this);
    }

    // ============================================================
    // LANGUAGE (INTERNE TAAL)
    // ============================================================
    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped by LocaleHelper before attaching, so resources resolve in
        // the app language from the very first lookup.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    // ============================================================
    // ONCREATE
    // ============================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // 1. Controleer op expliciete taalwissel-intentie
        if (getIntent() != null && getIntent().hasExtra("set_language")) {
            // An explicit "set_language" extra asks this instance to switch language before
            // anything else is set up.
            String expectedLang = getIntent().getStringExtra("set_language");
            if (expectedLang != null && !expectedLang.isEmpty()) {
                // The persisted language is read before setLocale runs, so the comparison below
                // sees the language that was active before this intent.
                String activeLang = LocaleHelper.getPersistedLanguage(this);
                // Forceer de voorkeurs-taal op de ActivityContext
                LocaleHelper.setLocale(this, expectedLang);
                // Als de taal net gewijzigd is, ruim de intent-markering op en herstart de schil
                if (!expectedLang.equalsIgnoreCase(activeLang)) {
                    // The extra is removed so the instance built by recreate() does not take this
                    // branch again and loop forever.
                    getIntent().removeExtra("set_language");
                    currentAppliedLanguage = expectedLang;
                    // super.onCreate must still run before returning, because the framework
                    // requires it; the theme caches stay at -1 on this pass.
                    super.onCreate(savedInstanceState);
                    recreate();
                    return;
                }
            }
        }

        // 2. Initial theme values cachen
        currentAppliedTheme = ThemeHelper.getThemeIndex(this);
        // These values become the baseline that onResume and themeReceiver compare against.
        currentAppliedBgMode = ThemeHelper.getBackgroundMode(this);
        currentAppliedOpacity = ThemeHelper.getBackgroundOpacity(this);
        currentAppliedLanguage = LocaleHelper.getEffectiveLanguage(this);

        // Theme juist toepassen
        setTheme(getThemeResId());

        // setTheme is called first, because the theme must be set before super.onCreate creates
        // the window.
        super.onCreate(savedInstanceState);

        // 3. Background toepassen
        if (!(this instanceof SettingsActivity)) {
            // Every screen except SettingsActivity gets the themed window background here.
            ThemeHelper.applyBackgroundToWindow(this);
        } else {
            // Integer.MIN_VALUE is 0x80000000, meaning alpha 128 of 255 with zero RGB, which gives
            // half-transparent black.
            try {
                // Half-transparant zwart
                getWindow().setBackgroundDrawable(new ColorDrawable(Integer.MIN_VALUE));
            } catch (Exception ignored) {}
        }

        // 4. Keep screen on
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 5. Volledig scherm / System UI
        hideSystemUI();
    }

    // ============================================================
    // SYSTEM UI
    // ============================================================
    public void hideSystemUI() {
        // Op TV doen we niets
        if (DeviceUtils.isTv(this)) return;

        // Any failure while changing window flags is swallowed, so a missing or unsupported window
        // leaves the bars as they are.
        try {
            Window window = getWindow();
            if (window == null) return;
            
            // From API 28 the window may draw into the cutout area along the short edges of the
            // screen.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                window.getAttributes().layoutInDisplayCutoutMode =
                        android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }

            // Drawing edge to edge lets content extend under the bars once they are hidden.
            WindowCompat.setDecorFitsSystemWindows(window, false);
            WindowInsetsControllerCompat controller =
                    new WindowInsetsControllerCompat(window, window.getDecorView());

            // Both status and navigation bars are hidden; a swipe shows them only briefly, and
            // they hide again on their own.
            controller.hide(WindowInsetsCompat.Type.systemBars());
            controller.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            );

        } catch (Exception ignored) {}
    }

    // ============================================================
    // CUTOUT PADDING
    // ============================================================
    protected boolean shouldApplyCutoutPadding() {
        // Cutout padding is skipped on TV and below API 28, where the cutout API used below does
        // not exist.
        if (DeviceUtils.isTv(this)) return false;
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P;
    }

    /**
     * Called from every setContentView overload; each call installs a new listener on the content
     * root in place of the old one.
     */
    protected void applyCutoutInsets() {
        if (!shouldApplyCutoutPadding()) return;
        try {
            View root = findViewById(android.R.id.content);
            if (root != null) {
                // The listener runs on every insets pass, so padding follows rotation and cutout
                // changes.
                ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
                    try {
                        Insets cut = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                        int left = cut.left;
                        int right = cut.right;
                        // Only the horizontal cutout insets are used, and top and bottom padding
                        // are forced to 0. For example, a landscape notch of 80 px on the left
                        // gives padding (80, 0, 0, 0). Padding is reset only when left or right
                        // differ, so unchanged insets cause no extra relayout.
                        if (v.getPaddingLeft() != left || v.getPaddingRight() != right) {
                            v.setPadding(left, 0, right, 0);
                        }
                    } catch (Exception ignored) {}
                    // The insets are returned unconsumed, so child views still receive them.
                    return insets;
                });
            }
        } catch (Exception ignored) {}
    }

    // ============================================================
    // SET CONTENT VIEW (CUTOUT BEHAVIOUR)
    // ============================================================
    @Override
    public void setContentView(int layoutResID) {
        // After the content is set, the themed background is reapplied and the cutout listener is
        // installed; the other two overloads follow the same order.
        super.setContentView(layoutResID);
        ThemeHelper.applyBackgroundToWindow(this);
        applyCutoutInsets();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        ThemeHelper.applyBackgroundToWindow(this);
        applyCutoutInsets();
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        ThemeHelper.applyBackgroundToWindow(this);
        applyCutoutInsets();
    }

    // ============================================================
    // SAFE RECREATE
    // ============================================================
    protected void safeRecreate() {
        // No restart for an activity that is already finishing or destroyed.
        if (isFinishing() || isDestroyed()) return;

        // PlayerActivity is never restarted by a theme or language change.
        if (this instanceof PlayerActivity) return;

        try {
            // Herstart zonder animatie, met behoud van de intent-extras
            Intent intent = new Intent(this, this.getClass());
            // NO_ANIMATION together with overridePendingTransition(0, 0) around finish and start
            // suppresses both the closing and the opening animations.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            if (getIntent() != null) {
                // The extras are copied so the new instance receives the same input as this one.
                intent.putExtras(getIntent());
            }
            finish();
            overridePendingTransition(0, 0);
            startActivity(intent);
            overridePendingTransition(0, 0);
        } catch (Exception e) {
            try {
                // If the manual restart throws, the platform recreate() is tried as a fallback.
                recreate();
            } catch (Exception ignored) {}
        }
    }

    // ============================================================
    // RECEIVERS (THEME + TAAL)
    // ============================================================
    private final BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving while the activity is finishing, or on PlayerActivity, are
            // ignored.
            if (isFinishing() || isDestroyed()) return;
            if (BaseActivity.this instanceof PlayerActivity) return;

            // The cache is invalidated first, so the getters below read current settings and not
            // stale cached values.
            ThemeHelper.invalidateCache();

            int newIndex = ThemeHelper.getThemeIndex(BaseActivity.this);
            int newBgMode = ThemeHelper.getBackgroundMode(BaseActivity.this);
            int newOpacity = ThemeHelper.getBackgroundOpacity(BaseActivity.this);

            // A field still at -1, for example after onCreate took the language-switch return,
            // counts as unchanged.
            boolean themeChanged =
                    (currentAppliedTheme != -1 && newIndex != currentAppliedTheme) ||
                    (currentAppliedBgMode != -1 && newBgMode != currentAppliedBgMode) ||
                    (currentAppliedOpacity != -1 && newOpacity != currentAppliedOpacity);

            if (themeChanged) {
                // The caches are updated before restarting, so a later onResume on this instance
                // does not detect the same change again.
                currentAppliedTheme = newIndex;
                currentAppliedBgMode = newBgMode;
                currentAppliedOpacity = newOpacity;

                // The new background is applied at once, then the subclass hook runs, then the
                // activity restarts.
                ThemeHelper.applyBackgroundToWindow(BaseActivity.this);
                onThemeChanged(newIndex);
                safeRecreate();
            }
        }
    };

    /**
     * This receiver is registered both locally and with the context, so a change can arrive by
     * either path. A second delivery finds the cache already updated and does nothing.
     */
    private final BroadcastReceiver languageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing() || isDestroyed()) return;
            // Hard guard: SettingsActivity en PlayerActivity slaan we over
            if (BaseActivity.this instanceof SettingsActivity || BaseActivity.this instanceof PlayerActivity) return;

            // Nothing happens while the cache is null or when the languages match ignoring case.
            String newLang = LocaleHelper.getEffectiveLanguage(BaseActivity.this);

            if (currentAppliedLanguage != null && !currentAppliedLanguage.equalsIgnoreCase(newLang)) {
                currentAppliedLanguage = newLang;
                onLanguageChanged(newLang);
                safeRecreate();
            }
        }
    };

    // ============================================================
    // EPG HERINNERING RECEIVER
    // ============================================================
    private final android.content.BroadcastReceiver epgReminderReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            // Turns a reminder broadcast into either an immediate switch to the player or a
            // confirmation dialog.
            if (isFinishing() || isDestroyed() || intent == null) return;

            final String channelName = intent.getStringExtra("channel_name");
            final String channelUrl = intent.getStringExtra("channel_url");
            // Missing channel number or stream id default to 0.
            final int channelNum = intent.getIntExtra("channel_num", 0);
            final int streamId = intent.getIntExtra("stream_id", 0);
            final String programTitle = intent.getStringExtra("program_title");

            // A reminder without a usable stream URL is dropped silently.
            if (channelUrl == null || channelUrl.trim().isEmpty()) return;

            android.content.SharedPreferences prefs = context.getSharedPreferences("dorvato_prefs", android.content.Context.MODE_PRIVATE);
            // Auto-switch is off unless the preference has been set to true.
            boolean autoSwitch = prefs.getBoolean("epg_reminder_auto_switch", false);

            // With auto-switch on, a toast is shown and playback starts without asking.
            if (autoSwitch) {
                android.widget.Toast.makeText(
                        context, 
                        "Herinnering: Schakelen naar " + (channelName != null ? channelName : "zender"), 
                        android.widget.Toast.LENGTH_LONG
                ).show();

                android.content.Intent playerIntent = new android.content.Intent(context, PlayerActivity.class);
                // The reminder's "channel_url" is passed to the player under the key "stream_url".
                playerIntent.putExtra("stream_url", channelUrl);
                playerIntent.putExtra("channel_name", channelName);
                playerIntent.putExtra("channel_num", channelNum);
                playerIntent.putExtra("stream_id", streamId);
                // NEW_TASK allows starting from the receiver's context, and CLEAR_TOP brings an
                // existing PlayerActivity in the task forward, closing the activities above it.
                playerIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(playerIntent);
                return;
            }

            // For example, title "Journaal" on channel "Een" gives "\"Journaal\" begint nu op
            // Een.\n\nWil je nu overschakelen?", and missing values fall back to generic words.
            String msg = "\"" + (programTitle != null ? programTitle : "Programma") + "\" begint nu op " +
                         (channelName != null ? channelName : "deze zender") + ".\n\nWil je nu overschakelen?";

            // The confirm button starts the player, while "Later" is given a null action.
            DialogHelper.showConfirmationCard(
                    BaseActivity.this,
                    "Programma Herinnering",
                    msg,
                    "Nu Kijken",
                    new Runnable() {
                        @Override
                        public void run() {
                            // The same extras and flags are used as on the auto-switch path.
                            android.content.Intent switchIntent = new android.content.Intent(BaseActivity.this, PlayerActivity.class);
                            switchIntent.putExtra("stream_url", channelUrl);
                            switchIntent.putExtra("channel_name", channelName);
                            switchIntent.putExtra("channel_num", channelNum);
                            switchIntent.putExtra("stream_id", streamId);
                            switchIntent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(switchIntent);
                        }
                    },
                    "Later",
                    null
            );
        }
    };

    /**
     * Hooks for subclasses, called after the caches are updated and just before safeRecreate; by
     * default they do nothing.
     */
    protected void onThemeChanged(int newThemeIndex) {}
    protected void onLanguageChanged(String newLanguageCode) {}

    // ============================================================
    // ACTIVITY LIFECYCLE
    // ============================================================
    @Override
    protected void onStart() {
        // Registration failures are swallowed, so the theme and language receivers may simply be
        // absent.
        super.onStart();
        try {
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(themeReceiver, new IntentFilter("eu.dorvato.theme.changed"));

            // Taal-broadcast zowel lokaal als via het systeem (niet-exported)
            LocalBroadcastManager.getInstance(this).registerReceiver(languageReceiver, new android.content.IntentFilter("eu.dorvato.language.changed"));
            // The non-exported registration means only broadcasts from this app reach the receiver
            // through the context.
            android.content.IntentFilter langFilter = new android.content.IntentFilter("eu.dorvato.language.changed");
            ContextCompat.registerReceiver(this, languageReceiver, langFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception ignored) {}

        // Registreer herinneringen receiver
        try {
            android.content.IntentFilter remFilter = new android.content.IntentFilter("eu.dorvato.app.REMINDER_ALERT");
            // The reminder receiver is non-exported, so only this app's broadcasts can trigger it.
            ContextCompat.registerReceiver(this, epgReminderReceiver, remFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception ignored) {}
    }

    @Override
    protected void onStop() {
        // Unregistration mirrors onStart, and exceptions from unregistering a receiver that was
        // never registered are swallowed.
        super.onStop();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(themeReceiver);
            
            LocalBroadcastManager.getInstance(this).unregisterReceiver(languageReceiver);
            unregisterReceiver(languageReceiver);
        } catch (Exception ignored) {}

        try {
            // This is kept in its own try block, so a failure above does not prevent unregistering
            // the reminder receiver.
            unregisterReceiver(epgReminderReceiver);
        } catch (Exception ignored) {}
    }

    @Override
    protected void onResume() {
        super.onResume();

        // PlayerActivity only re-hides the bars and skips the theme and language checks.
        if (this instanceof PlayerActivity) {
            if (!DeviceUtils.isTv(this)) {
                hideSystemUI();
            }
            return;
        }

        // Receivers are unregistered while the activity is stopped, so changes made in the
        // meantime are caught here with fresh values.
        ThemeHelper.invalidateCache();

        int newTheme = ThemeHelper.getThemeIndex(this);
        int newMode = ThemeHelper.getBackgroundMode(this);
        int newOpacity = ThemeHelper.getBackgroundOpacity(this);

        // The same -1 rule applies as in themeReceiver.
        boolean changed = (currentAppliedTheme != -1 && newTheme != currentAppliedTheme)
                || (currentAppliedBgMode != -1 && newMode != currentAppliedBgMode)
                || (currentAppliedOpacity != -1 && newOpacity != currentAppliedOpacity);

        if (changed) {
            currentAppliedTheme = newTheme;
            currentAppliedBgMode = newMode;
            currentAppliedOpacity = newOpacity;
            ThemeHelper.applyBackgroundToWindow(this);
            onThemeChanged(newTheme);
            // It returns early because the restarted instance rebuilds all caches, so the language
            // check would add nothing.
            safeRecreate();
            return;
        }

        // --- Taalcontrole ---
        String newLang = LocaleHelper.getEffectiveLanguage(this);
        // A language change is handled only when no theme change was found.
        if (currentAppliedLanguage != null && !currentAppliedLanguage.equalsIgnoreCase(newLang)) {
            currentAppliedLanguage = newLang;
            onLanguageChanged(newLang);
            safeRecreate();
            return;
        }

        // The bars are re-hidden only when no restart is pending.
        if (!DeviceUtils.isTv(this)) {
            hideSystemUI();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog closes, can bring the bars back, so they are
        // hidden again.
        if (hasFocus && !DeviceUtils.isTv(this)) {
            hideSystemUI();
        }
    }

    // ============================================================
    // OVERRIDE LOCALE
    // ============================================================
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // The override locale is forced to the app language; for example, code "nl" yields
        // Locale("nl"), and a failure leaves the configuration untouched.
        if (overrideConfiguration != null) {
            try {
                String langCode = LocaleHelper.getEffectiveLanguage(this);
                Locale locale = new Locale(langCode);
                overrideConfiguration.setLocale(locale);

                // A single-entry LocaleList makes resource lookup use only this language.
                LocaleList localeList = new LocaleList(locale);
                overrideConfiguration.setLocales(localeList);
            } catch (Exception ignored) {}
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    // ============================================================
    // DISPATCH KEY EVENT (SELECTIETOETSEN NAAR DPAD CENTER)
    // ============================================================
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A null event is passed straight to the superclass.
        if (event == null) return super.dispatchKeyEvent(event);
        int kc = event.getKeyCode();

        // Numpad Enter, gamepad A and Select become DPAD_CENTER. Action, repeat count, meta state,
        // device, scan code, flags and source are all kept, so down and up pairs stay matched.
        if (kc == KeyEvent.KEYCODE_NUMPAD_ENTER || kc == KeyEvent.KEYCODE_BUTTON_A || kc == KeyEvent.KEYCODE_BUTTON_SELECT) {
            KeyEvent translated = new KeyEvent(
                    event.getDownTime(), event.getEventTime(), event.getAction(), KeyEvent.KEYCODE_DPAD_CENTER,
                    event.getRepeatCount(), event.getMetaState(), event.getDeviceId(), event.getScanCode(),
                    event.getFlags(), event.getSource()
            );
            return super.dispatchKeyEvent(translated);
        }

        // All other keys are dispatched unchanged.
        return super.dispatchKeyEvent(event);
    }
}
