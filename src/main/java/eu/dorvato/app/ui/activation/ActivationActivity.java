/*
 * Activates the device and hands the user to the main screen once a playlist config is known. It
 * shows the MAC, pairing code, PIN and a portal QR code, then reflects the stored trial or
 * subscription state through updateStatusViews. That method is re-run after the startup server
 * sync, a trial start, a pairing check or an already-used reply. A config can come from three
 * paths: the trial flow, the pairing check (both through fetchPortalAndSync), or the manual login
 * dialog. Each path finishes in startSyncWithConfig, which stores credentials in the shared
 * "dorvato_prefs" file, saves the playlist, starts a background import and finishes this activity.
 */
package eu.dorvato.app.ui.activation;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import eu.dorvato.app.DorvaToApp;
import eu.dorvato.app.R;
import eu.dorvato.app.data.api.LeadPortalApi;
import eu.dorvato.app.data.api.TrialManager;
import eu.dorvato.app.data.api.XtreamClient;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.PortalConfig;
import eu.dorvato.app.data.parser.M3uParser;
import eu.dorvato.app.ui.base.BaseActivity;
import eu.dorvato.app.ui.main.MainActivity;
import eu.dorvato.app.ui.util.DeviceUtils;
import eu.dorvato.app.ui.util.DialogHelper;
import eu.dorvato.app.ui.util.QrCodeGenerator;
import eu.dorvato.app.ui.util.ThemeHelper;

/**
 * Activation screen.
 *
 *  - Shows the MAC address, pairing code and PIN, plus a QR code linking to the device portal
 *  - Lets the user start a free trial, check the pairing status or log in manually
 *  - Once a portal config is available it is saved, synced in the background and MainActivity is started
 */
public class ActivationActivity extends BaseActivity {

    /**
     * Views are resolved once in onCreate. Most uses null-check them, so the layout may leave such
     * a view out, but btnCheck and btnManual are dereferenced without checks and must exist in the
     * layout.
     */
    private TextView tvMac;
    private TextView tvPairingCode;
    private TextView tvPin;
    private Button   btnStartTrial;
    private Button   btnCheck;
    private Button   btnManual;
    private View     llTrialBanner;
    private TextView tvTrialBannerText;
    /**
     * Overlay shown while a trial is being activated; the watchdog, the trial callbacks and the
     * portal fetch callbacks hide it again.
     */
    private View     llSyncProgress;
    private ProgressBar progressBarSync;
    private TextView tvSyncStatus;
    private TextView tvCountLive;
    private TextView tvCountVod;
    private TextView tvCountSeries;
    /**
     * Order matters here: updateStatusViews runs first from locally stored state so the screen is
     * usable at once, and syncDeviceStatus then refreshes that state from the server
     * asynchronously and redraws.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);

        tvMac             = findViewById(R.id.tv_mac_address);
        tvPairingCode     = findViewById(R.id.tv_pairing_code);
        tvPin             = findViewById(R.id.tv_pin_code);
        btnStartTrial     = findViewById(R.id.btn_start_trial);
        btnCheck          = findViewById(R.id.btn_check_pairing);
        btnManual         = findViewById(R.id.btn_manual);
        llTrialBanner     = findViewById(R.id.ll_trial_banner);
        tvTrialBannerText = findViewById(R.id.tv_trial_banner_text);
        llSyncProgress    = findViewById(R.id.ll_sync_progress);
        progressBarSync   = findViewById(R.id.progress_bar_sync);
        tvSyncStatus      = findViewById(R.id.tv_sync_status);
        tvCountLive       = findViewById(R.id.tv_count_live);
        tvCountVod        = findViewById(R.id.tv_count_vod);
        tvCountSeries     = findViewById(R.id.tv_count_series);

        // --- APPLY THEME ACCENT COLOR ---
        int accent = ThemeHelper.getAccentColor(this);
        TextView tvSubtitle = findViewById(R.id.tv_activation_subtitle);
        if (tvSubtitle != null) tvSubtitle.setTextColor(accent);
        if (tvPairingCode != null) tvPairingCode.setTextColor(accent);
        if (tvSyncStatus != null) tvSyncStatus.setTextColor(accent);
        if (progressBarSync != null) {
            // The indeterminate spinner is tinted separately because setting text colours does not
            // affect the progress drawable.
            progressBarSync.setIndeterminateTintList(ColorStateList.valueOf(accent));
        }
        if (btnStartTrial != null) ThemeHelper.applyThemeToButton(btnStartTrial, true); // Accent
        if (btnCheck != null) ThemeHelper.applyThemeToButton(btnCheck, false); // Secondary
        if (btnManual != null) ThemeHelper.applyThemeToButton(btnManual, false); // Secondary

        // The MAC, pairing code and PIN are read once for display. renderQrCode and the click
        // handlers read them again from DorvaToApp, so later changes there show up in the QR code
        // and requests.
        DorvaToApp app = DorvaToApp.getInstance();
        String mac  = app.getMacAddress();
        String code = app.getDevicePairingCode();
        String pin  = app.getPinCode();
        if (tvMac != null) tvMac.setText(mac);
        if (tvPairingCode != null) tvPairingCode.setText(code);
        if (tvPin != null) tvPin.setText(pin);

        // On mobile/tablet devices, increase padding to make it look elegant and not cramped
        if (!DeviceUtils.isTv(this)) {
            View rightContent = findViewById(R.id.ll_activation_right_content);
            if (rightContent != null) {
                // 18dp converted to pixels by screen density, so a density of 2.0 gives 36px of
                // padding on every side of the right-hand pane; TV devices keep the layout's own
                // padding.
                int paddingPx = (int) (18 * getResources().getDisplayMetrics().density);
                rightContent.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
            }
        }

        // Show correct UI based on trial/expiration state
        updateStatusViews();

        // Render the QR Code in the QR pane
        renderQrCode();

        // Trigger background status sync
        syncDeviceStatus();

        // Trial button — tap to start free trial
        if (btnStartTrial != null) {
            // startTrialFlow itself also returns early when btnStartTrial is null, so the guard
            // here only avoids a null dereference when wiring the listener.
            btnStartTrial.setOnClickListener(v -> startTrialFlow());
        }

        // The MAC is read at click time, not the value captured above; checkPortal disables this
        // button until one of its callbacks, or a fetchPortalAndSync callback, re-enables it.
        btnCheck.setOnClickListener(v -> checkPortal(DorvaToApp.getInstance().getMacAddress()));

        // Manual login dialog
        btnManual.setOnClickListener(v -> {
            showManualLoginDialog();
        });
    }

    /**
     * The QR target uses the pairing code only when it is non-null, non-empty and contains no
     * dash; otherwise it falls back to the MAC, or an empty mac parameter if the MAC is null. For
     * example, a code of "AB12CD" goes into the code parameter, while "AB-12" switches to the MAC.
     * If the generator returns null the ImageView keeps its previous image.
     */
    private void renderQrCode() {
        ImageView ivQr = findViewById(R.id.iv_qr_code);
        if (ivQr == null) return;
        DorvaToApp app = DorvaToApp.getInstance();
        String code = app.getDevicePairingCode();
        String url;
        if (code != null && !code.isEmpty() && !code.contains("-")) {
            // Generate URL to device registration portal with pairing code
            url = "https://device-portal.example/device?code=" + code.trim();
        } else {
            // Fall back to the MAC address if the pairing code is missing or contains a dash
            String mac = app.getMacAddress();
            url = "https://device-portal.example/device?mac=" + (mac != null ? mac.trim() : "");
        }
        // Calculate responsive QR code size (about 130dp)
        int qrSizePx = (int) (130 * getResources().getDisplayMetrics().density);
        // At density 3.0 the size is 390px; the 260px fallback only applies when the product
        // truncates to zero or less, which needs a density below about 0.0077.
        if (qrSizePx <= 0) qrSizePx = 260; // fallback size 130dp * 2 pixel density
        Bitmap qrBitmap = QrCodeGenerator.generateQrBitmap(url, qrSizePx, qrSizePx);
        if (qrBitmap != null) {
            ivQr.setImageBitmap(qrBitmap);
        }
    }

    /**
     * The server reply can arrive after the activity has finished, for example after
     * startSyncWithConfig called finish(), so the redraw is skipped in that case. The QR code is
     * re-rendered because the sync may have changed the pairing code or MAC held by DorvaToApp.
     */
    private void syncDeviceStatus() {
        TrialManager.syncWithServer(this, () -> {
            runOnUiThread(() -> {
                if (!isFinishing() && !isDestroyed()) {
                    updateStatusViews();
                    // Update QR code after status sync is complete
                    renderQrCode();
                }
            });
        });
    }

    /**
     * Branches are tried in a fixed precedence: expired, then unlimited, then one-year, then
     * trial, then no plan. The first match wins, so an expired device never shows an active
     * banner. Each branch sets the visibility of every banner it touches because the method is
     * called repeatedly and must undo the previous state. The trial branch leaves btnCheck's label
     * as it was.
     */
    private void updateStatusViews() {
        View llExpiredBanner = findViewById(R.id.ll_expired_banner);
        TextView tvExpiredDesc = findViewById(R.id.tv_expired_desc);
        
        // The "expired" intent extra persists for this activity instance, so once it is true every
        // later call shows the expired state whatever TrialManager reports.
        boolean isExpired = getIntent().getBooleanExtra("expired", false) || TrialManager.isTrialExpired(this);
        
        // An expiry date passed by the launcher takes priority over the stored one; an empty extra
        // counts as absent.
        String expDateStr = getIntent().getStringExtra("exp_date");
        if (expDateStr == null || expDateStr.isEmpty()) {
            expDateStr = TrialManager.getExpirationDate(this);
        }

        if (isExpired) {
            // Show expired banner
            if (llExpiredBanner != null) llExpiredBanner.setVisibility(View.VISIBLE);
            if (llTrialBanner != null) llTrialBanner.setVisibility(View.GONE);
            if (tvExpiredDesc != null) {
                if (expDateStr != null && !expDateStr.isEmpty()) {
                    // The description includes the expiry date only when one is known; otherwise
                    // the date-less variant below is used.
                    tvExpiredDesc.setText("Uw 1-jarig abonnement is verlopen op " + expDateStr + ".\nActiveer dit MAC-adres via uw wederverkoper of device-portal.example om verder te kijken.");
                } else {
                    tvExpiredDesc.setText("Uw 1-jarig abonnement is verlopen.\nActiveer dit MAC-adres via uw wederverkoper of device-portal.example om verder te kijken.");
                }
            }
            if (btnStartTrial != null) btnStartTrial.setVisibility(View.GONE);
            if (btnCheck != null) btnCheck.setText(R.string.btn_check_activation);
        } else if (TrialManager.isUnlimitedActive(this)) {
            if (llExpiredBanner != null) llExpiredBanner.setVisibility(View.GONE);
            // Hide proefperiode button since they have full access
            if (btnStartTrial != null) btnStartTrial.setVisibility(View.GONE);
            if (llTrialBanner != null) {
                llTrialBanner.setVisibility(View.VISIBLE);
                // The banner tint is the same green as the text but with alpha 0x26 (38 of 255),
                // giving a faint background behind fully opaque text.
                llTrialBanner.setBackgroundTintList(ColorStateList.valueOf(0x2600E676));
                if (tvTrialBannerText != null) {
                    tvTrialBannerText.setText(R.string.status_unlimited_activated);
                    tvTrialBannerText.setTextColor(0xFF00E676);
                }
            }
            if (btnCheck != null) btnCheck.setText(R.string.btn_open_playlist);
        } else if (TrialManager.isOneYearActive(this)) {
            if (llExpiredBanner != null) llExpiredBanner.setVisibility(View.GONE);
            // Hide proefperiode button since they have full access
            if (btnStartTrial != null) btnStartTrial.setVisibility(View.GONE);
            if (llTrialBanner != null) {
                llTrialBanner.setVisibility(View.VISIBLE);
                llTrialBanner.setBackgroundTintList(ColorStateList.valueOf(0x2600E676));
                if (tvTrialBannerText != null) {
                    int days = TrialManager.getDaysRemaining(this);
                    // A known expiry date wins over the day count. Days are shown only in the
                    // range 1 to 899, so 200 remaining days gives the formatted label, while 0 or
                    // 1000 falls back to the generic one-year label.
                    if (expDateStr != null && !expDateStr.isEmpty()) {
                        tvTrialBannerText.setText("1 Jaar Geactiveerd (Geldig tot " + expDateStr + ")");
                    } else if (days > 0 && days < 900) {
                        tvTrialBannerText.setText(getString(R.string.status_1year_activated_format, days));
                    } else {
                        tvTrialBannerText.setText(R.string.status_1year_activated);
                    }
                    tvTrialBannerText.setTextColor(0xFF00E676);
                }
            }
            if (btnCheck != null) btnCheck.setText(R.string.btn_open_playlist);
        } else if (TrialManager.isTrialActive(this)) {
            if (llExpiredBanner != null) llExpiredBanner.setVisibility(View.GONE);
            // During a trial the start button stays visible and shows the remaining days, the same
            // text as the banner.
            int days = TrialManager.getDaysRemaining(this);
            if (llTrialBanner != null) {
                llTrialBanner.setVisibility(View.VISIBLE);
                llTrialBanner.setBackgroundTintList(ColorStateList.valueOf(0x263D9BE9));
                if (tvTrialBannerText != null) {
                    tvTrialBannerText.setText(getString(R.string.status_trial_active_format, days));
                    tvTrialBannerText.setTextColor(0xFF3D9BE9);
                }
            }
            if (btnStartTrial != null) {
                btnStartTrial.setVisibility(View.VISIBLE);
                btnStartTrial.setText(getString(R.string.status_trial_active_format, days));
            }
        } else {
            // No plan at all: both banners are hidden and both buttons get their default labels,
            // undoing any earlier state.
            if (llExpiredBanner != null) llExpiredBanner.setVisibility(View.GONE);
            if (llTrialBanner != null) llTrialBanner.setVisibility(View.GONE);
            if (btnStartTrial != null) {
                btnStartTrial.setVisibility(View.VISIBLE);
                btnStartTrial.setText(R.string.btn_start_trial);
            }
            if (btnCheck != null) btnCheck.setText(R.string.btn_check_pairing);
        }
    }

    // -----------------------------------------------------------------------
    // Manual login dialog (for existing users who want direct credential entry)
    // -----------------------------------------------------------------------
    private void showManualLoginDialog() {
        // The dialog offers two forms, server with username and password, or a single M3U URL.
        // Both forms are pre-filled from the last stored values. Submit validates the active form,
        // builds a PortalConfig and may register the provider's XMLTV guide. It then stores the
        // values, dismisses the dialog and hands the config to startSyncWithConfig. Cancel only
        // dismisses and changes nothing.
        final Dialog dialog = new DialogHelper.SafeTvDialog(this);
        dialog.setContentView(R.layout.dialog_manual_login);
        DialogHelper.setupCustomDialog(dialog);
        dialog.setCancelable(true);

        final Button btnModeXtream = dialog.findViewById(R.id.btn_mode_xtream);
        final Button btnModeM3u    = dialog.findViewById(R.id.btn_mode_m3u);

        final View layoutXtream = dialog.findViewById(R.id.layout_xtream_form);
        final View layoutM3u    = dialog.findViewById(R.id.layout_m3u_form);

        final EditText etServer   = dialog.findViewById(R.id.et_manual_server);
        final EditText etUsername = dialog.findViewById(R.id.et_manual_username);
        final EditText etPassword = dialog.findViewById(R.id.et_manual_password);
        final EditText etM3u      = dialog.findViewById(R.id.et_manual_m3u);

        // Pre-fill saved credentials from past session if present
        SharedPreferences prefs = getSharedPreferences("dorvato_prefs", MODE_PRIVATE);
        // These keys are also rewritten by startSyncWithConfig, so the fields show the last config
        // used by any path, not only the last manual entry. Missing keys read as empty strings and
        // leave the fields untouched.
        String lastServer = prefs.getString("manual_server_url", "");
        String lastUser   = prefs.getString("manual_username", "");
        String lastPass   = prefs.getString("manual_password", "");
        String lastM3u    = prefs.getString("manual_m3u", "");

        if (!lastServer.isEmpty()) etServer.setText(lastServer);
        if (!lastUser.isEmpty())   etUsername.setText(lastUser);
        if (!lastPass.isEmpty())   etPassword.setText(lastPass);
        if (!lastM3u.isEmpty())    etM3u.setText(lastM3u);

        // A one-element array so the click lambdas can change the mode; it starts in server mode,
        // and submit reads it to decide which form to validate.
        final boolean[] isXtreamMode = {true};

        // Each toggle swaps which form is visible and restyles the pair so the selected mode has
        // the button background and primary text colour.
        btnModeXtream.setOnClickListener(v -> {
            isXtreamMode[0] = true;
            layoutXtream.setVisibility(View.VISIBLE);
            layoutM3u.setVisibility(View.GONE);
            btnModeXtream.setBackgroundResource(R.drawable.bg_button);
            btnModeXtream.setTextColor(getColor(R.color.text_primary));
            btnModeM3u.setBackgroundResource(R.drawable.bg_category_item);
            btnModeM3u.setTextColor(getColor(R.color.text_secondary));
        });

        btnModeM3u.setOnClickListener(v -> {
            isXtreamMode[0] = false;
            layoutXtream.setVisibility(View.GONE);
            layoutM3u.setVisibility(View.VISIBLE);
            btnModeM3u.setBackgroundResource(R.drawable.bg_button);
            btnModeM3u.setTextColor(getColor(R.color.text_primary));
            btnModeXtream.setBackgroundResource(R.drawable.bg_category_item);
            btnModeXtream.setTextColor(getColor(R.color.text_secondary));
        });

        Button btnCancel = dialog.findViewById(R.id.btn_dialog_cancel);
        Button btnSubmit = dialog.findViewById(R.id.btn_dialog_submit);

        if (btnCancel != null) {
            ThemeHelper.applyThemeToButton(btnCancel, false); // Secondary
            btnCancel.setOnClickListener(v -> dialog.dismiss());
        }

        if (btnSubmit != null) {
            ThemeHelper.applyThemeToButton(btnSubmit, true); // Accent
            btnSubmit.setOnClickListener(v -> {
                PortalConfig config = new PortalConfig();
                config.type = isXtreamMode[0] ? "xtream" : "m3u";

                if (isXtreamMode[0]) {
                    String srv  = etServer.getText().toString().trim();
                    String user = etUsername.getText().toString().trim();
                    String pass = etPassword.getText().toString().trim();

                    // All three fields are required after trimming; on failure a toast is shown
                    // and the dialog stays open with the input kept.
                    if (srv.isEmpty() || user.isEmpty() || pass.isEmpty()) {
                        Toast.makeText(this, getString(R.string.msg_fill_all_fields), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (!srv.startsWith("http://") && !srv.startsWith("https://")) srv = "http://" + srv;
                    config.host     = srv;
                    config.username = user;
                    config.password = pass;
                } else {
                    String m3uUrl = etM3u.getText().toString().trim();
                    if (m3uUrl.isEmpty()) {
                        Toast.makeText(this, getString(R.string.msg_enter_valid_m3u), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    config.m3uUrl = m3uUrl;
                    config.type   = "m3u";
                    // Extract credentials from M3U URL to allow dual-source EPG/XMLTV sync
                    try {
                        Uri parsedUri = Uri.parse(m3uUrl);
                        String user = parsedUri.getQueryParameter("username");
                        String pass = parsedUri.getQueryParameter("password");
                        if (user != null && pass != null) {
                            config.host = parsedUri.getScheme() + "://" + parsedUri.getAuthority();
                            config.username = user;
                            config.password = pass;
                        }
                    } catch (Exception e) {
                        // Ignore parsing errors
                    }
                }

                // Register custom XMLTV EPG source from the provider domain
                if (config.host != null && !config.host.isEmpty() && config.username != null && !config.username.isEmpty() && config.password != null && !config.password.isEmpty()) {
                    String baseUrl = config.host;
                    if (baseUrl.endsWith("/")) {
                        baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                    }
                    // Only server-mode configs reach here without an M3U URL; the one built here
                    // gives startSyncWithConfig an M3U fallback if the full server sync fails.
                    if (config.m3uUrl == null || config.m3uUrl.isEmpty()) {
                        config.m3uUrl = baseUrl + "/get.php?username=" + Uri.encode(config.username) + "&password=" + Uri.encode(config.password) + "&type=m3u_plus&output=ts";
                    }
                    String providerEpgUrl = baseUrl + "/xmltv.php?username=" + Uri.encode(config.username) + "&password=" + Uri.encode(config.password);
                    // The guide URL is stored in prefs and also added to the database as a guide
                    // source.
                    prefs.edit().putString("secondary_epg_url", providerEpgUrl).apply();
                    DatabaseHelper.getInstance(this).addEpgSource("Provider XMLTV Gids", providerEpgUrl);
                }

                // Save credentials for future auto-fill
                prefs.edit()
                        .putString("portal_mode", config.type)
                        .putString("manual_server_url", config.host != null ? config.host : "")
                        .putString("manual_username",   config.username != null ? config.username : "")
                        .putString("manual_password",   config.password != null ? config.password : "")
                        .putString("manual_m3u",        config.m3uUrl != null ? config.m3uUrl : "")
                        .apply();

                // Dismissed before startSyncWithConfig because that method finishes the activity,
                // and a dialog still showing on a finished activity would leak its window.
                dialog.dismiss();
                startSyncWithConfig(config);
            });
        }

        dialog.show();
    }

    // -----------------------------------------------------------------------
    // Trial Flow Logic
    // -----------------------------------------------------------------------
    private void startTrialFlow() {
        // A 15-second watchdog races the server call. The shared completed flag lets only the
        // first of the watchdog and the three callbacks act; the rest return at once. Every
        // contender runs on the main thread (the handler uses the main looper, the callbacks use
        // runOnUiThread), so the check-and-set never interleaves.
        if (btnStartTrial == null) return;
        String mac = DorvaToApp.getInstance().getMacAddress();
        String code = DorvaToApp.getInstance().getDevicePairingCode();

        // Show loading/sync overlay with watchdog
        btnStartTrial.setEnabled(false);
        btnStartTrial.setText(R.string.trial_activating);
        if (llSyncProgress != null) llSyncProgress.setVisibility(View.VISIBLE);
        if (tvSyncStatus != null) tvSyncStatus.setText(R.string.trial_activating);

        Handler timeoutHandler = new Handler(Looper.getMainLooper());
        final boolean[] completed = {false};
        
        // If the watchdog wins, the UI is reset for a retry and any later reply is ignored, even a
        // success. A trial granted after the timeout is then only picked up locally by a later
        // status sync or pairing check.
        Runnable timeoutRunnable = () -> {
            if (completed[0]) return;
            completed[0] = true;
            Log.w("ActivationActivity", "Trial start watchdog timeout (15s)");
            // completed is set before the finishing check so callbacks are still blocked after the
            // activity is gone.
            if (isFinishing() || isDestroyed()) return;
            if (llSyncProgress != null) llSyncProgress.setVisibility(View.GONE);
            btnStartTrial.setEnabled(true);
            btnStartTrial.setText(R.string.btn_retry);
            Toast.makeText(this, getString(R.string.msg_connection_timeout), Toast.LENGTH_LONG).show();
        };
        timeoutHandler.postDelayed(timeoutRunnable, 15000L);

        // On success the device is stored locally as a non-expired trial and the views are
        // redrawn. The overlay stays up with a syncing message, and fetchPortalAndSync hides it
        // when the portal answers. On already-used, local state is set to expired before
        // redrawing, so the expired branch of updateStatusViews decides the visible buttons.
        LeadPortalApi.startTrial(mac, code, new LeadPortalApi.TrialCallback() {
            @Override
            public void onSuccess(String msg, String expDate, String expiresAt, int trialDays, boolean hasPlaylist) {
                runOnUiThread(() -> {
                    if (completed[0]) return;
                    completed[0] = true;
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                    
                    Log.i("ActivationActivity", "Trial activated successfully. planType=" + msg + ", days=" + trialDays);
                    
                    // Update local trial manager
                    TrialManager.applyServerStatus(ActivationActivity.this, false, true, expDate, expiresAt, trialDays, hasPlaylist, "trial", msg);
                    // Redrawing here switches the UI to the trial-active branch before the portal
                    // fetch starts.
                    updateStatusViews();

                    // Update status text
                    if (tvSyncStatus != null) tvSyncStatus.setText(getString(R.string.msg_syncing_playlist));

                    // Fetch portal immediately to sync trial playlist
                    fetchPortalAndSync(mac);
                });
            }

            @Override
            public void onAlreadyUsed(String msg) {
                runOnUiThread(() -> {
                    if (completed[0]) return;
                    completed[0] = true;
                    timeoutHandler.removeCallbacks(timeoutRunnable);

                    Log.w("ActivationActivity", "Trial already used: " + msg);
                    if (isFinishing() || isDestroyed()) return;
                    
                    if (llSyncProgress != null) llSyncProgress.setVisibility(View.GONE);
                    btnStartTrial.setEnabled(true);
                    btnStartTrial.setText(R.string.btn_retry);
                    
                    // Update local TrialManager to expired
                    TrialManager.applyServerStatus(ActivationActivity.this, true, true, "", "", 0, false, "expired", "trial");
                    // Marking the device expired before the redraw means updateStatusViews takes
                    // the expired branch. The server's own message is then shown as the toast
                    // text.
                    updateStatusViews();
                    
                    Toast.makeText(ActivationActivity.this, msg, Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onError(String err) {
                runOnUiThread(() -> {
                    if (completed[0]) return;
                    completed[0] = true;
                    timeoutHandler.removeCallbacks(timeoutRunnable);

                    Log.e("ActivationActivity", "Trial start error: " + err);
                    if (isFinishing() || isDestroyed()) return;
                    
                    if (llSyncProgress != null) llSyncProgress.setVisibility(View.GONE);
                    btnStartTrial.setEnabled(true);
                    btnStartTrial.setText(R.string.btn_retry);
                    // Errors only reset the UI for a retry; local trial state is left unchanged.
                    Toast.makeText(ActivationActivity.this, "Fout bij starten proefperiode: " + err, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    // -----------------------------------------------------------------------
    // Portal pairing check
    // -----------------------------------------------------------------------
    private void checkPortal(String mac) {
        // The two shorter onStatus overloads funnel into onStatusDetails with defaults, an empty
        // expiresAt and plan "trial" or "1_year" chosen from isTrial. An expired reply restores
        // the button as a retry and overwrites the expired description with the server date. Any
        // other reply, and any network error, goes on to fetchPortalAndSync.
        btnCheck.setEnabled(false);
        btnCheck.setText(getString(R.string.msg_checking_status));

        LeadPortalApi.checkDeviceStatus(mac, DorvaToApp.getInstance().getDevicePairingCode(), new LeadPortalApi.StatusCallback() {
            @Override
            public void onStatus(boolean isExpired, boolean isTrial, String expDate, int trialDays, boolean hasPlaylist) {
                // Default device status and plan from the trial flag: (isExpired false, isTrial
                // true) maps to "trial" and "trial", while (false, false) maps to "active" and
                // "1_year".
                onStatusDetails(isExpired, isTrial, expDate, "", trialDays, hasPlaylist, isTrial ? "trial" : "active", isTrial ? "trial" : "1_year");
            }

            @Override
            public void onStatus(boolean isExpired, boolean isTrial, String expDate, int trialDays, boolean hasPlaylist, String deviceStatus) {
                onStatusDetails(isExpired, isTrial, expDate, "", trialDays, hasPlaylist, deviceStatus, isTrial ? "trial" : "1_year");
            }

            @Override
            public void onStatusDetails(boolean isExpired, boolean isTrial, String expDate, String expiresAt, int trialDays, boolean hasPlaylist, String deviceStatus, String planType) {
                runOnUiThread(() -> {
                    // Server status is stored before redrawing so updateStatusViews reads the
                    // fresh values.
                    TrialManager.applyServerStatus(ActivationActivity.this, isExpired, isTrial, expDate, expiresAt, trialDays, hasPlaylist, deviceStatus, planType);
                    updateStatusViews();

                    if (isExpired) {
                        btnCheck.setEnabled(true);
                        btnCheck.setText(R.string.btn_retry);
                        // Show expired banner with the server's expiry date
                        View llBanner = ActivationActivity.this.findViewById(R.id.ll_expired_banner);
                        if (llBanner != null) llBanner.setVisibility(View.VISIBLE);
                        TextView tvDesc = ActivationActivity.this.findViewById(R.id.tv_expired_desc);
                        if (tvDesc != null) tvDesc.setText("Uw testperiode is verlopen op " + expDate + ".\nActiveer dit MAC-adres via uw wederverkoper of device-portal.example.");
                        Toast.makeText(ActivationActivity.this, getString(R.string.msg_trial_expired), Toast.LENGTH_LONG).show();
                    } else {
                        // Not expired! Check if we can fetch the portal to sync playlist
                        fetchPortalAndSync(mac);
                    }
                });
            }

            @Override
            public void onError(String err) {
                // On network error, still try to fetch portal
                runOnUiThread(() -> fetchPortalAndSync(mac));
            }
        });
    }

    /**
     * On success the overlay is hidden and the config goes straight to startSyncWithConfig. Both
     * failure callbacks first re-enable the check and trial buttons. While a trial is active they
     * then substitute the built-in demo config instead of reporting the failure. The demo playlist
     * is then imported and the app opens as with a real config.
     */
    private void fetchPortalAndSync(String mac) {
        LeadPortalApi.fetchPortal(mac, new LeadPortalApi.PortalCallback() {
            @Override
            public void onSuccess(PortalConfig config) {
                runOnUiThread(() -> {
                    if (llSyncProgress != null) llSyncProgress.setVisibility(View.GONE);
                    startSyncWithConfig(config);
                });
            }

            @Override
            public void onNoPortal() {
                runOnUiThread(() -> {
                    if (llSyncProgress != null) llSyncProgress.setVisibility(View.GONE);
                    btnCheck.setEnabled(true);
                    btnCheck.setText(R.string.btn_check_pairing);
                    if (btnStartTrial != null) {
                        btnStartTrial.setEnabled(true);
                        btnStartTrial.setText(R.string.btn_retry);
                    }
                    
                    // Automatically load trial demo playlist if trial is active
                    if (TrialManager.isTrialActive(ActivationActivity.this)) {
                        Log.i("ActivationActivity", "Trial active but onNoPortal - fallback to trial demo playlist");
                        // The demo config carries its own non-empty id, name and creation time, so
                        // startSyncWithConfig keeps them, and its type is not "m3u", so a full
                        // server sync is attempted first.
                        PortalConfig trialConfig = new PortalConfig(
                                "pl_trial_default",
                                "Demo Proefperiode",
                                "xtream",
                                "http://stream-host.example",
                                "YOUR_USERNAME",
                                "YOUR_PASSWORD",
                                "http://stream-host.example/get.php?username=YOUR_USERNAME&password=YOUR_PASSWORD&type=m3u_plus&output=ts",
                                true,
                                System.currentTimeMillis()
                        );
                        startSyncWithConfig(trialConfig);
                        return;
                    }
                    
                    // Only reached when no trial is active; the user is pointed to the portal or
                    // to manual login.
                    Toast.makeText(ActivationActivity.this,
                            "Nog niet gekoppeld. Bezoek https://device-portal.example " +
                                    "of gebruik Handmatig Inloggen.",
                            Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onError(String err) {
                runOnUiThread(() -> {
                    if (llSyncProgress != null) llSyncProgress.setVisibility(View.GONE);
                    btnCheck.setEnabled(true);
                    btnCheck.setText(R.string.btn_retry);
                    if (btnStartTrial != null) {
                        btnStartTrial.setEnabled(true);
                        btnStartTrial.setText(R.string.btn_retry);
                    }
                    
                    // Automatically load trial demo playlist if trial is active
                    if (TrialManager.isTrialActive(ActivationActivity.this)) {
                        Log.i("ActivationActivity", "Trial active but onError - fallback to trial demo playlist");
                        PortalConfig trialConfig = new PortalConfig(
                                "pl_trial_default",
                                "Demo Proefperiode",
                                "xtream",
                                "http://stream-host.example",
                                "YOUR_USERNAME",
                                "YOUR_PASSWORD",
                                "http://stream-host.example/get.php?username=YOUR_USERNAME&password=YOUR_PASSWORD&type=m3u_plus&output=ts",
                                true,
                                System.currentTimeMillis()
                        );
                        startSyncWithConfig(trialConfig);
                        return;
                    }
                    
                    // If the error is an EXPIRED error, show expired banner instead of connection error toast
                    if (err != null && err.startsWith("EXPIRED:")) {
                        View llBanner = ActivationActivity.this.findViewById(R.id.ll_expired_banner);
                        if (llBanner != null) llBanner.setVisibility(View.VISIBLE);
                        Toast.makeText(ActivationActivity.this, err.substring(8), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(ActivationActivity.this,
                                "Fout bij verbinden: " + err,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }


    // -----------------------------------------------------------------------
    // Start sync with credentials
    // -----------------------------------------------------------------------
    private void startSyncWithConfig(PortalConfig config) {
        // Save all provider credentials to prefs for main app usages
        getSharedPreferences("dorvato_prefs", MODE_PRIVATE).edit()
                .putString("xtream_server", config.host != null ? config.host : "")
                .putString("xtream_user", config.username != null ? config.username : "")
                .putString("xtream_pass", config.password != null ? config.password : "")
                .putString("manual_server_url", config.host != null ? config.host : "")
                .putString("manual_username", config.username != null ? config.username : "")
                .putString("manual_password", config.password != null ? config.password : "")
                .putString("manual_m3u", config.m3uUrl != null ? config.m3uUrl : "")
                .apply();

        // By this point the config's host, user, password and M3U URL are mirrored into both the
        // xtream_* and manual_* keys, with null stored as an empty string. The manual dialog
        // therefore pre-fills with whichever config was used last. Any demo playlist is removed
        // before the new one is saved.
        DatabaseHelper db = DatabaseHelper.getInstance(this);
        db.removeDemoPlaylist();

        // Missing ids and names are filled in so savePlaylist always gets a non-empty id and name.
        // The generated id is "playlist_" followed by the current epoch milliseconds.
        if (config.id == null || config.id.isEmpty()) {
            config.id = "playlist_" + System.currentTimeMillis();
        }
        if (config.name == null || config.name.isEmpty()) {
            config.name = "Hoofdafspeellijst";
        }
        config.isActive = true;
        // A creation time of zero or less counts as unset and becomes the current time; a positive
        // value from the server or demo config is kept.
        if (config.createdAt <= 0) {
            config.createdAt = System.currentTimeMillis();
        }
        db.savePlaylist(config);

        // Automatic Background Sync if Xtream info exists
        if (!"m3u".equalsIgnoreCase(config.type) &&
                config.host != null && !config.host.trim().isEmpty() &&
                config.username != null && !config.username.trim().isEmpty()) {
            // Routing: any type other than "m3u", compared case-insensitively, with a non-blank
            // host and username gets a full server sync. A null type also takes this route. If
            // that sync reports an error, the M3U URL is parsed instead when present. Without
            // server credentials, only the M3U URL is parsed, and with neither nothing is
            // imported, though the playlist is still saved. All progress callbacks are empty
            // because this activity finishes immediately and shows no progress.
            XtreamClient.syncFull(config, db, new XtreamClient.SyncProgressCallback() {
                @Override public void onStatusUpdate(String s) {}
                @Override public void onLiveProgress(int c, int t) {}
                @Override public void onVodProgress(int c, int t) {}
                @Override public void onSeriesProgress(int c, int t) {}
                @Override public void onComplete(int l, int v, int s) {}
                @Override public void onLiveSyncFinished(int l) {}
                @Override
                public void onError(String msg) {
                    // Fall back to M3U parsing if Xtream fails
                    if (config.m3uUrl != null && !config.m3uUrl.isEmpty()) {
                        M3uParser.parseUrl(config.m3uUrl, db, new M3uParser.M3uCallback() {
                            @Override public void onProgress(String pct) {}
                            @Override public void onComplete(int count) {}
                            @Override public void onError(String err) {}
                        });
                    }
                }
            });
        } else if (config.m3uUrl != null && !config.m3uUrl.isEmpty()) {
            M3uParser.parseUrl(config.m3uUrl, db, new M3uParser.M3uCallback() {
                @Override public void onProgress(String pct) {}
                @Override public void onComplete(int count) {}
                @Override public void onError(String err) {}
            });
        }


        // The toast and the switch to MainActivity happen right away; the imports above continue
        // in the background and are not awaited.
        Toast.makeText(this,
                getString(R.string.msg_playlist_linked_sync),
                Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("mode", "live");
        // MainActivity opens in live mode. finish() removes the activation screen so Back does not
        // return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

}
