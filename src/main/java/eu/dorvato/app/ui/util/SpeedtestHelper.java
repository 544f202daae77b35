/*
 * Builds a dialog in code that measures response time and download throughput, then shows a rated
 * result. showSpeedtestDialog creates every view and defines one startTest runnable; that runnable
 * runs once right after the dialog is shown and again from the retest button. Each run resets the
 * labels on the UI thread, then starts a worker thread. The worker picks a server, times a HEAD
 * request (falling back to GET), times a capped download and computes Mbit/s, posting each stage
 * back through main-looper Handlers. The static isTesting flag is set before the worker starts and
 * is cleared only in the two final posts, so overlapping runs are refused.
 */
package eu.dorvato.app.ui.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.dorvato.app.R;
import eu.dorvato.app.data.api.ServiceHosts;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.PortalConfig;

import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SpeedtestHelper {

    /**
     * Static, so one flag is shared by every dialog in the process rather than one per dialog; it
     * is read and written only on the main thread, either directly in startTest or inside
     * main-looper posts.
     */
    private static boolean isTesting = false;

    /**
     * Builds views and calls show(), so it must be called on the UI thread; a null context or a
     * finishing activity makes it return without showing anything.
     */
    public static void showSpeedtestDialog(final Context context) {
        if (context == null) return;
        // Skips attaching a new dialog window to an activity that is already closing.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        final Dialog dialog = new DialogHelper.SafeTvDialog(context);
        // Density converts dp to pixels for every size below, e.g. density 2.0 turns the 24 dp
        // side padding into Math.round(48.0) = 48 px.
        float dp = context.getResources().getDisplayMetrics().density;
        int accentColor = ThemeHelper.getAccentColor(context);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Math.round(24 * dp), Math.round(20 * dp), Math.round(24 * dp), Math.round(20 * dp));
        root.setBackgroundResource(R.drawable.bg_dialog_rounded);

        TextView tvTitle = new TextView(context);
        tvTitle.setText("Provider Snelheidstest");
        tvTitle.setTextSize(19f);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setTypeface(null, Typeface.BOLD);
        root.addView(tvTitle);

        TextView tvSubtitle = new TextView(context);
        tvSubtitle.setText("Test responstijd en downloadsnelheid naar de IPTV server");
        tvSubtitle.setTextSize(13f);
        tvSubtitle.setTextColor(0xFF9E9E9E);
        // In these LayoutParams, -1 is MATCH_PARENT and -2 is WRAP_CONTENT (width, height).
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(-1, -2);
        subtitleParams.topMargin = Math.round(4 * dp);
        subtitleParams.bottomMargin = Math.round(16 * dp);
        root.addView(tvSubtitle, subtitleParams);

        final TextView tvServer = new TextView(context);
        tvServer.setTextSize(13f);
        tvServer.setTextColor(0xFFB0BEC5);
        root.addView(tvServer);

        // Uses the horizontal style in indeterminate mode because the run's length is not known in
        // advance; it is hidden again in both completion posts.
        final ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, Math.round(10 * dp));
        progressParams.topMargin = Math.round(14 * dp);
        progressParams.bottomMargin = Math.round(14 * dp);
        root.addView(progressBar, progressParams);

        final TextView tvStatus = new TextView(context);
        tvStatus.setText("Voorbereiden van verbindingstest...");
        tvStatus.setTextSize(14f);
        tvStatus.setTextColor(Color.WHITE);
        root.addView(tvStatus);

        LinearLayout resultPanel = new LinearLayout(context);
        resultPanel.setOrientation(LinearLayout.VERTICAL);
        resultPanel.setBackgroundResource(R.drawable.bg_settings_drawer_pill);
        resultPanel.setPadding(Math.round(16 * dp), Math.round(14 * dp), Math.round(16 * dp), Math.round(14 * dp));
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(-1, -2);
        panelParams.topMargin = Math.round(14 * dp);
        panelParams.bottomMargin = Math.round(16 * dp);
        root.addView(resultPanel, panelParams);

        final TextView tvPing = new TextView(context);
        tvPing.setText("Responstijd (Ping): --");
        tvPing.setTextSize(14f);
        tvPing.setTextColor(Color.WHITE);
        resultPanel.addView(tvPing);

        final TextView tvSpeed = new TextView(context);
        tvSpeed.setText("Downloadsnelheid: --");
        tvSpeed.setTextSize(16f);
        tvSpeed.setTextColor(accentColor);
        tvSpeed.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams speedParams = new LinearLayout.LayoutParams(-2, -2);
        speedParams.topMargin = Math.round(6 * dp);
        resultPanel.addView(tvSpeed, speedParams);

        final TextView tvRecommendation = new TextView(context);
        tvRecommendation.setText("Voer test uit om streamingkwaliteit te analyseren.");
        tvRecommendation.setTextSize(12.5f);
        tvRecommendation.setTextColor(0xFFB0BEC5);
        LinearLayout.LayoutParams recParams = new LinearLayout.LayoutParams(-1, -2);
        recParams.topMargin = Math.round(8 * dp);
        resultPanel.addView(tvRecommendation, recParams);

        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.END);
        LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(-1, -2);
        buttonRowParams.topMargin = Math.round(8 * dp);
        root.addView(buttonRow, buttonRowParams);

        final Button btnRetest = new Button(context);
        btnRetest.setText("Opnieuw Testen");
        btnRetest.setTextSize(13f);
        btnRetest.setTextColor(Color.WHITE);
        btnRetest.setBackgroundResource(R.drawable.bg_dialog_secondary_button_selector);
        btnRetest.setPadding(Math.round(16 * dp), Math.round(8 * dp), Math.round(16 * dp), Math.round(8 * dp));
        LinearLayout.LayoutParams reBtnParams = new LinearLayout.LayoutParams(-2, Math.round(44 * dp));
        reBtnParams.rightMargin = Math.round(10 * dp);
        buttonRow.addView(btnRetest, reBtnParams);

        Button btnClose = new Button(context);
        btnClose.setText("Sluiten");
        btnClose.setTextSize(13f);
        btnClose.setTextColor(Color.WHITE);
        btnClose.setBackgroundResource(R.drawable.bg_button);
        btnClose.setPadding(Math.round(20 * dp), Math.round(8 * dp), Math.round(20 * dp), Math.round(8 * dp));
        LinearLayout.LayoutParams closeBtnParams = new LinearLayout.LayoutParams(-2, Math.round(44 * dp));
        buttonRow.addView(btnClose, closeBtnParams);

        btnClose.setOnClickListener(v -> dialog.dismiss());

        // Kept as one local Runnable so the first run and every retest work on the same captured
        // views and the same isTesting guard.
        final Runnable startTest = new Runnable() {
            @Override
            public void run() {
                if (isTesting) return;
                isTesting = true;
                progressBar.setVisibility(View.VISIBLE);
                // Disabled until a completion post re-enables it, so the button cannot start a
                // second worker mid-run.
                btnRetest.setEnabled(false);
                tvStatus.setText("Verbinding opbouwen naar server...");
                tvPing.setText("Responstijd (Ping): Meten...");
                tvSpeed.setText("Downloadsnelheid: Meten...");
                tvRecommendation.setText(context.getString(R.string.msg_analyzing_bandwidth));

                // Network and database work happen on this thread because Android forbids network
                // calls on the main thread; views are touched only through main-looper posts.
                new Thread(() -> {
                    String serverUrl = "";
                    try {
                        // Server choice order: the active playlist host if non-blank, otherwise
                        // the "server_url" preference, otherwise the fixed fallback below. Any
                        // exception here is swallowed; for example, a database failure before
                        // assignment leaves serverUrl empty, which selects the fallback.
                        PortalConfig active = DatabaseHelper.getInstance(context).getActivePlaylist();
                        if (active != null && active.host != null && !active.host.trim().isEmpty()) {
                            serverUrl = active.host.trim();
                        } else {
                            SharedPreferences prefs = context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
                            serverUrl = prefs.getString("server_url", "");
                        }
                        
                        if (!serverUrl.isEmpty() && !serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
                            serverUrl = "http://" + serverUrl;
                        }
                    } catch (Exception ignore) {}

                    String testUrl = "";
                    // With no configured server, both the ping and the download go to the same
                    // fixed 10,000,000-byte endpoint.
                    if (serverUrl.isEmpty()) {
                        serverUrl = "http://speed.cloudflare.com";
                        testUrl = "http://speed.cloudflare.com/__down?bytes=10000000";
                    } else {
                        try {
                            URL url = new URL(serverUrl);
                            testUrl = url.getProtocol() + "://" + url.getHost() + (url.getPort() > 0 ? ":" + url.getPort() : "") + "/";
                        } catch (Exception ignore) {
                            testUrl = serverUrl;
                        }
                    }

                    final String finalServer = serverUrl;
                    new Handler(Looper.getMainLooper()).post(() -> {
                        tvServer.setText("Server: " + finalServer);
                        tvStatus.setText("Responstijd testen...");
                    });

                    // A new client is built for every run. The 5 s connect and 8 s read timeouts
                    // bound how long a stalled request can keep the run from finishing.
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(5000, TimeUnit.MILLISECONDS)
                            .readTimeout(8000, TimeUnit.MILLISECONDS)
                            .followRedirects(true)
                            .build();

                    // The timing covers DNS, connecting and receiving the response headers, not
                    // only a network round trip. startTimeMs is not reset before the GET fallback,
                    // so that reading also includes the time spent on the failed HEAD.
                    long startTimeMs = System.currentTimeMillis();
                    long pingMs = 0;
                    try {
                        Request headReq = new Request.Builder()
                                .url(ServiceHosts.resolve(testUrl))
                                .header("User-Agent", "IPTVSmartersPro")
                                .head()
                                .build();
                        // Any HTTP status counts as reachable, including 4xx and 5xx; only an
                        // exception moves on to the GET fallback. try-with-resources closes the
                        // response without reading the body.
                        try (Response response = client.newCall(headReq).execute()) {
                            pingMs = System.currentTimeMillis() - startTimeMs;
                        }
                    } catch (Exception e) {
                        // Fall back to GET when HEAD is not supported
                        try {
                            Request getReq = new Request.Builder()
                                    .url(ServiceHosts.resolve(testUrl))
                                    .header("User-Agent", "IPTVSmartersPro")
                                    .get()
                                    .build();
                            try (Response response = client.newCall(getReq).execute()) {
                                pingMs = System.currentTimeMillis() - startTimeMs;
                            }
                        } catch (Exception e2) {
                            // A total failure is marked as -1 so it is shown as unreachable.
                            pingMs = -1;
                        }
                    }

                    // A zero reading is shown as a fixed 45 ms.
                    if (pingMs == 0) pingMs = 45;
                    // A final copy is needed because the posted lambda can only capture
                    // effectively final locals; -1 still means unreachable here.
                    final long finalPing = pingMs;

                    new Handler(Looper.getMainLooper()).post(() -> {
                        tvPing.setText("Responstijd (Ping): " + (finalPing < 0 ? "server niet bereikbaar" : finalPing + " ms"));
                        tvStatus.setText("Downloadsnelheid meten (testchunk downloaden)...");
                    });

                    // Kept when the download throws, so a failed download is reported as failed.
                    double speedMbps = 0.0;
                    try {
                        // The configured server is never used for the download. Unless testUrl
                        // already points at the fallback endpoint (it contains "cloudflare"), a
                        // fixed 15,000,000-byte endpoint is downloaded instead, so the speed
                        // reflects the general connection.
                        String downloadTestUrl = testUrl.contains("cloudflare") ? testUrl : "http://speed.cloudflare.com/__down?bytes=15000000";
                        Request dlReq = new Request.Builder()
                                .url(ServiceHosts.resolve(downloadTestUrl))
                                .header("User-Agent", "IPTVSmartersPro")
                                .build();
                        // Taken before execute(), so connection setup and waiting for headers
                        // count toward dlTime and lower the computed rate.
                        long dlStart = System.currentTimeMillis();
                        long totalBytes = 0;
                        try (Response response = client.newCall(dlReq).execute()) {
                            if (response.body() != null) {
                                InputStream is = response.body().byteStream();
                                // The 8 KB buffer is only counted, never stored, so memory use
                                // stays flat whatever the body size.
                                byte[] buffer = new byte[8192];
                                int read;
                                // Read for at most about 3.5 seconds
                                while ((read = is.read(buffer)) != -1) {
                                    totalBytes += read;
                                    // Checked after each read, so a run can end slightly past 3.5
                                    // s, and the last chunk is still counted in totalBytes.
                                    if (System.currentTimeMillis() - dlStart >= 3500) {
                                        break;
                                    }
                                }
                            }
                        }
                        long dlTime = System.currentTimeMillis() - dlStart;
                        // Under 200 ms is too short for a usable rate and yields 0, which the
                        // check below reports as a failure.
                        if (dlTime > 200 && totalBytes > 0) {
                            // Converts bytes to decimal megabits per second, e.g. 5,000,000 bytes
                            // in 2,500 ms gives 40,000,000 bits / 2.5 s = 16,000,000 bit/s, or
                            // 16.0 Mbit/s.
                            speedMbps = (totalBytes * 8.0) / (dlTime / 1000.0) / 1000000.0;
                        } else {
                            speedMbps = 0.0;
                        }
                    } catch (Exception e) {
                    }

                    // Written as a negation so NaN is caught too; anything at or below 0.1
                    // is reported as a failed measurement.
                    if (!(speedMbps > 0.1)) {
                        // The failure path also clears isTesting and re-enables retest; return
                        // skips the rating, so tvSpeed keeps its previous color.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            isTesting = false;
                            progressBar.setVisibility(View.GONE);
                            btnRetest.setEnabled(true);
                            tvStatus.setText("Downloadtest mislukt.");
                            tvSpeed.setText("Downloadsnelheid: --");
                            tvRecommendation.setText("Downloadsnelheid kon niet worden gemeten. Controleer uw verbinding en probeer opnieuw.");
                        });
                        return;
                    }

                    final double finalSpeed = speedMbps;
                    // Uses the device locale, so the decimal separator follows the user's
                    // settings, e.g. "16,0 Mbit/s" under a Dutch locale.
                    final String speedLabel = String.format(Locale.getDefault(), "%.1f Mbit/s", finalSpeed);
                    final String recommendation;
                    final int speedColor;
                    // Lower bounds are inclusive: exactly 30 is rated top, and 16.0 from the
                    // example above lands in the 15 to 30 band with light green. Anything below 6
                    // (but above 0.1) gets the red low rating.
                    if (finalSpeed >= 30) {
                        recommendation = "Uitstekend: Ruimschoots voldoende voor 4K Ultra HD, Full HD 50fps en vloeiend MultiView zappen.";
                        speedColor = 0xFF4CAF50; // Green
                    } else if (finalSpeed >= 15) {
                        recommendation = "Goed: Zeer geschikt voor Full HD (1080p) streams zonder haperingen.";
                        speedColor = 0xFF81C784; // Light green
                    } else if (finalSpeed >= 6) {
                        recommendation = "Matig: Geschikt voor HD en SD kanalen. 4K streams kunnen incidenteel bufferen.";
                        speedColor = 0xFFFFB74D; // Orange
                    } else {
                        recommendation = "Laag: Verhoogde kans op buffering. Controleer uw verbinding of netwerkkabel.";
                        speedColor = 0xFFE57373; // Red
                    }

                    // The status still reports an unreachable server after a good download,
                    // because ping and download can hit different hosts.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        isTesting = false;
                        progressBar.setVisibility(View.GONE);
                        btnRetest.setEnabled(true);
                        tvStatus.setText(finalPing < 0 ? "Test afgerond, server niet bereikbaar." : "Test succesvol afgerond.");
                        tvSpeed.setText("Downloadsnelheid: " + speedLabel);
                        tvSpeed.setTextColor(speedColor);
                        tvRecommendation.setText(recommendation);
                    });
                }).start();
            }
        };

        // Reruns the same runnable; the isTesting check makes taps during a run do nothing.
        btnRetest.setOnClickListener(v -> startTest.run());

        // The content view is attached before show() so the dialog opens with the full layout.
        dialog.setContentView(root);
        DialogHelper.setupCustomDialog(dialog);
        dialog.show();

        // Starts the first run right after show(). Only the label reset runs synchronously here;
        // the measurement continues on the worker thread.
        startTest.run();
    }
}
