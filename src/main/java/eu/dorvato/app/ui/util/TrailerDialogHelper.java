/*
 * Shows a trailer for a title in an in-app dialog and offers a way out to the YouTube app or a
 * browser. A usable video id selects a direct embed on the youtube-nocookie domain; otherwise a
 * search embed for the title plus the word trailer is used. The embed URL sits in an iframe of a
 * small HTML page loaded into the layout's WebView, with JavaScript and autoplay allowed.
 * Dismissing the dialog tears the WebView down, and the Back key goes through that same dismiss.
 */
package eu.dorvato.app.ui.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import eu.dorvato.app.R;

public class TrailerDialogHelper {

    /**
     * Returns without showing anything when the activity is null, finishing or destroyed, because
     * the dialog needs a live activity window.
     */
    public static void showTrailerDialog(final Activity activity, final String title, final String trailerId) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        final Dialog dialog = new DialogHelper.SafeTvDialog(activity);
        dialog.setContentView(R.layout.dialog_trailer);
        DialogHelper.setupCustomDialog(dialog);

        // Any of these views may be missing from the layout. Each use below is null-checked, so
        // the dialog still shows without them.
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_trailer_title);
        final WebView wvPlayer = (WebView) dialog.findViewById(R.id.wv_trailer_player);
        final ProgressBar pbLoading = (ProgressBar) dialog.findViewById(R.id.pb_trailer_loading);
        ImageButton btnCloseIcon = (ImageButton) dialog.findViewById(R.id.btn_trailer_close_icon);
        Button btnOpenApp = (Button) dialog.findViewById(R.id.btn_trailer_open_app);
        Button btnClose = (Button) dialog.findViewById(R.id.btn_trailer_close);

        if (tvTitle != null) {
            tvTitle.setText(title != null ? "Trailer: " + title : "Officiële Trailer");
        }

        if (btnOpenApp != null) {
            ThemeHelper.applyThemeToButton(btnOpenApp, false);
        }
        if (btnClose != null) {
            ThemeHelper.applyThemeToButton(btnClose, true);
        }

        // Valideer trailerId (geen spaties, maximaal 32 tekens)
        final String videoId = trailerId != null ? trailerId.trim() : "";
        String embedUrl;
        // A trimmed id that is empty, contains a space or is longer than 32 characters switches to
        // a search embed. With a null trailerId and the title Dune, the query is Dune trailer,
        // with the space encoded as %20. An id of "  abc  " trims to abc and is embedded directly.
        if (videoId.isEmpty() || videoId.contains(" ") || videoId.length() > 32) {
            // Fallback naar YouTube zoekresultaten in de embed iframe
            String query = Uri.encode((title != null ? title : "") + " trailer");
            embedUrl = "https://www.youtube-nocookie.com/embed?listType=search&list=" +
                    query + "&autoplay=1&controls=1&rel=0";
        } else {
            embedUrl = "https://www.youtube-nocookie.com/embed/" + Uri.encode(videoId) +
                    "?autoplay=1&controls=1&rel=0&fs=0&playsinline=1";
        }

        if (wvPlayer != null) {
            WebSettings settings = wvPlayer.getSettings();
            // The embedded player needs JavaScript and DOM storage. Removing the user-gesture
            // requirement lets autoplay=1 start without a tap.
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);

            wvPlayer.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // The spinner hides at 80% progress or when the page finishes, whichever comes
                    // first; hiding it twice does no harm.
                    if (newProgress >= 80 && pbLoading != null) {
                        pbLoading.setVisibility(View.GONE);
                    }
                }
            });

            wvPlayer.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (pbLoading != null) {
                        pbLoading.setVisibility(View.GONE);
                    }
                }
            });

            // Centreer/maak fullscreen de iframe
            String html = "<html><body style=\"margin:0;padding:0;background-color:#000000;display:flex;align-items:center;justify-content:center;\">" +
                    "<iframe width=\"100%\" height=\"100%\" src=\"" + embedUrl + "\" " +
                    "frameborder=\"0\" allow=\"autoplay; encrypted-media\" allowfullscreen></iframe>" +
                    "</body></html>";
            wvPlayer.loadDataWithBaseURL("https://www.youtube.com", html, "text/html", "UTF-8", null);
        }

        // Sluiten
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };

        if (btnCloseIcon != null) btnCloseIcon.setOnClickListener(closeListener);
        if (btnClose != null) btnClose.setOnClickListener(closeListener);

        // Open in YouTube App / External Browser
        if (btnOpenApp != null) {
            btnOpenApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing first fires the dismiss listener, which destroys the WebView and
                    // ends playback in the dialog before leaving. A non-empty id without spaces
                    // tries the youtube scheme when some app resolves it, and the watch page
                    // otherwise; any other id opens the search results page. A launch that throws
                    // is reported in a toast.
                    dialog.dismiss();
                    try {
                        if (!videoId.isEmpty() && !videoId.contains(" ")) {
                            // Probeer YouTube App / External Player
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                                activity.startActivity(intent);
                            } else {
                                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
                                activity.startActivity(webIntent);
                            }
                        } else {
                            // Fallback naar YouTube zoekpagina via standaard browser
                            String query = Uri.encode((title != null ? title : "") + " trailer");
                            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/results?search_query=" + query));
                            activity.startActivity(webIntent);
                        }
                    } catch (Exception e) {
                        Toast.makeText(activity, "Kan YouTube niet openen: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // Cleanup WebView op dismiss
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (wvPlayer != null) {
                    try {
                        // Stops loading and loads a blank page to halt audio and video before
                        // destroy. The WebView must not be used after destroy, and errors during
                        // this teardown are ignored.
                        wvPlayer.stopLoading();
                        wvPlayer.loadUrl("about:blank");
                        wvPlayer.destroy();
                    } catch (Exception e) {
                        // Negeer
                    }
                }
            }
        });

        // Terug-knop afvangen
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-up of Back dismisses the dialog and is consumed, so the dialog's
                // own back handling does not also run. Key-down and all other keys pass through.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        dialog.show();
        // Focus is requested after show, once the views are attached, so key navigation starts on
        // the close button.
        if (btnClose != null) btnClose.requestFocus();
    }
}
