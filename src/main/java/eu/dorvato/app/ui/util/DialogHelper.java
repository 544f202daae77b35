/*
 * Builds, styles and shows remote-control-friendly dialogs: a Dialog subclass that swallows a
 * confirm-key release whose press it never saw, an AlertDialog builder that runs the TV
 * enhancement on create and show, static helpers that center, theme, size and wire D-pad focus,
 * and three card dialogs for text input, confirmation and item lists. The card dialogs follow one
 * order: construct a SafeTvDialog, set its content view, call setupCustomDialog, look up and style
 * the views, attach click and key listeners, then show. setupCustomDialog calls
 * enhanceDialogForTv, which installs the show, dismiss and key listeners, and SafeTvDialog repeats
 * setupCustomDialog in onStart and after show, so these passes run several times and must stay
 * repeatable. Shared static state is the last dismiss time read by isDismissedRecently and a weak
 * map that keeps layout listeners from being added twice to the same view.
 */
package eu.dorvato.app.ui.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.AlertDialog;

import eu.dorvato.app.R;

import java.util.ArrayList;
import java.util.List;

public class DialogHelper {

    // -----------------------------------------------------------------------
    // Dismiss tracking (150 ms window)
    // -----------------------------------------------------------------------
    public static volatile long lastDialogDismissTime;
    
    /** Records the dismiss time used by isDismissedRecently(). */
    public static void markDialogDismissed() {
        // Called from every button click in the card dialogs and from the dismiss listener that
        // enhanceDialogForTv installs, so one dismissal can write the time twice within a few
        // milliseconds. uptimeMillis is monotonic and unaffected by wall-clock changes, and the
        // field is volatile, so a write on one thread is visible to readers on another.
        lastDialogDismissTime = android.os.SystemClock.uptimeMillis();
    }
    
    /** @return true if within 150 ms after the last recorded dismiss */
    public static boolean isDismissedRecently() {
        // Example: a dismiss at uptime 10000 ms makes this true up to 10149 ms and false from
        // 10150 ms. Before any dismissal the field is 0, so the check is false once uptime exceeds
        // 150 ms.
        return (android.os.SystemClock.uptimeMillis() - lastDialogDismissTime) < 150;
    }

    // -----------------------------------------------------------------------
    // SafeTvDialog - A dialog base that ignores a confirm-key ACTION_UP whose
    // ACTION_DOWN it never saw (e.g. the UP of the key that opened the dialog).
    // The flag is cleared on attach to window, on show and in markShown().
    // -----------------------------------------------------------------------
    public static class SafeTvDialog extends Dialog {
        /**
         * Set by a confirm-key press seen by this dialog and by a swallowed stray release; cleared
         * on window attach, in show() and by markShown(). While it is false, the next confirm-key
         * release is consumed instead of being dispatched.
         */
        private boolean hasSeenDown = false;

        /**
         * Uses the dialog style id that ThemeHelper returns for this context, the same one the
         * CenteredBuilder uses.
         */
        public SafeTvDialog(android.content.Context ctx) {
            super(ctx, ThemeHelper.getDialogThemeStyleRes(ctx));
        }

        public SafeTvDialog(android.content.Context ctx, int themeResId) {
            // A theme id of 0 or the generic DorvaToDialogTheme is swapped for the style chosen by
            // ThemeHelper, so only an explicit different theme overrides it.
            super(ctx, themeResId == 0 || themeResId == R.style.DorvaToDialogTheme ? ThemeHelper.getDialogThemeStyleRes(ctx) : themeResId);
        }

        /**
         * Each new window attachment starts with no confirm press recorded, so the first confirm
         * release after attaching is swallowed unless a press reaches the dialog first.
         */
        @Override
        public void onAttachedToWindow() {
        super.onAttachedToWindow();
            hasSeenDown = false;
        }

        /**
         * onStart runs inside super.show() on every showing, before the window is added, so the TV
         * setup is applied here once and then again by show() after the window exists.
         */
        @Override
        protected void onStart() {
            super.onStart();
            setupCustomDialog(this);
        }

        /**
         * Returns silently when no live Activity backs the context, because adding a window for a
         * finishing or destroyed Activity fails. Any Throwable from showing or from the second
         * setup pass is logged and swallowed, so callers cannot tell from this call whether the
         * dialog appeared; isShowing() tells them.
         */
        @Override
        public void show() {
            Context ctx = getContext();
            if (isActivityDestroyedOrFinishing(ctx)) {
                return;
            }
            try {
                // Reset ahead of super.show() so that a press recorded during an earlier showing
                // of this same dialog cannot let the opening key's release through.
                hasSeenDown = false;
                super.show();
                // Apply sizing again once the window is shown.
                setupCustomDialog(this);
            } catch (Throwable e) {
                Log.w("DialogHelper", "Suppressed error showing SafeTvDialog", e);
            }
        }

        /**
         * Worked trace: the user presses OK, the Activity receives the press and opens the dialog,
         * and the release then reaches the dialog with hasSeenDown false, so it is consumed and
         * the flag set; the next full press and release both pass to super. Since the flag is only
         * cleared on attach, show and markShown, no later release is filtered during the same
         * showing. All other keys, except a D-pad Left press that finds a target, go straight to
         * super.
         */
        @Override
        public boolean dispatchKeyEvent(android.view.KeyEvent event) {
            if (KeyUtils.isConfirmKey(event.getKeyCode())) {
                 if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                  hasSeenDown = true;
                 } else if (event.getAction() == android.view.KeyEvent.ACTION_UP) {
                 // Als we de DOWN van deze knop niet hadden gezien (dus deze UP hoort
                 // bij de knop die het dialog opende), consumeer hem. Anders handle normaal.
                if (!hasSeenDown) {
                 hasSeenDown = true; // nu wel gezien zodat volgende UP wel doorgaat
                 return true; // consumeer spook-UP
                }
                 }
            } else if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_DPAD_LEFT && event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                // D-pad links zonder focusdoel links springt naar de actieknop
                if (handleDpadLeftToBottomAction()) {
                    return true;
                }
            }
            return super.dispatchKeyEvent(event);
        }

        /**
         * Als D-pad Links wordt ingedrukt, zoek naar de actieknop (Opslaan/Sluiten)
         * en focus deze alleen als we niet al ergens anders NAAR LINKS kunnen.
         */
        private boolean handleDpadLeftToBottomAction() {
            // Returns true only when focus was actually moved, which makes dispatchKeyEvent
            // consume the press; with nothing focused the key goes to normal dispatch.
            View currentFocus = getCurrentFocus();
            if (currentFocus == null) return false;

            // Als we al ergens naar LINKS kunnen, laat het systeem dat afhandelen
            View nextLeft = currentFocus.focusSearch(android.view.View.FOCUS_LEFT);
            // A left neighbour counts only when it is a different, visible, focusable view; a null
            // result or the current view itself means focus is at the left edge, and only then is
            // the jump tried.
            if (nextLeft != null && nextLeft != currentFocus && nextLeft.getVisibility() == android.view.View.VISIBLE && nextLeft.isFocusable()) {
                return false;
            }

            // We zitten aan de uiterste linkerkant. Zoek naar de actieknop.
            View bottomBtn = findSaveOrCloseButton();
            // The candidate must be visible, focusable and not already focused; otherwise the
            // press is left unconsumed so the framework's own left handling still runs.
            if (bottomBtn != null && bottomBtn != currentFocus && bottomBtn.getVisibility() == android.view.View.VISIBLE && bottomBtn.isFocusable()) {
                bottomBtn.requestFocus();
                return true;
            }

            return false;
        }

        /**
         * Zoek de meest waarschijnlijke dialog-actie knop (bijv. Opslaan, Sluiten, Bevestig):
         * eerst op bekende IDs, dan op knoptekst, anders de onderste focusbare knop.
         */
        private android.view.View findSaveOrCloseButton() {
            // Zoek op bekende IDs van dialog opslaan/sluiten knoppen
            int[] knownIds = {
                R.id.btn_vis_close_bottom,
                R.id.btn_card_list_close,
                R.id.btn_playlist_save,
                R.id.btn_confirm_positive,
                R.id.btn_input_confirm,
                R.id.btn_reorder_close,
                R.id.btn_vis_close
            };
            // Ids are tried in array order and the first visible, focusable match wins, so when a
            // layout holds several of them the earlier entry is chosen. The catch keeps a failing
            // lookup from stopping the remaining ids.
            for (int id : knownIds) {
                try {
                    android.view.View v = findViewById(id);
                    if (v != null && v.getVisibility() == android.view.View.VISIBLE && v.isFocusable()) {
                        return v;
                    }
                } catch (Exception ignored) {}
            }
            // Zoek op tekst-inhoud van knoppen (Opslaan, Sluiten, Bevestig, etc)
            android.view.Window window = getWindow();
            // Without a window or decor view there is no hierarchy to scan, so no button is
            // returned and the left press is not consumed.
            if (window == null) return null;
            android.view.View decorView = window.getDecorView();
            if (decorView == null) return null;

            java.util.List<android.view.View> allButtons = new java.util.ArrayList<>();
            // collectFocusableButtons walks the whole decor depth-first in pre-order, so
            // allButtons is in layout order, and it also gathers clickable views that are not
            // Buttons.
            collectFocusableButtons(decorView, allButtons);
            if (allButtons.isEmpty()) return null;

            // Zoek de knop met betekenisvolle tekst als "Opslaan", "Sluiten", etc.
            for (android.view.View btn : allButtons) {
                // Only real Button instances are matched by text; other clickable views gathered
                // above reach only the position fallback. Lower-casing with Locale.ROOT keeps the
                // match independent of the device language, and substring matching lets a label
                // such as Save changes qualify too.
                if (btn instanceof android.widget.Button) {
                    CharSequence txt = ((android.widget.Button) btn).getText();
                    if (txt != null) {
                        String lowerTxt = txt.toString().toLowerCase(java.util.Locale.ROOT);
                        if (lowerTxt.contains("opslaan") || lowerTxt.contains("sluit") || lowerTxt.contains("bewaar") || lowerTxt.contains("bevestig") ||
                            lowerTxt.contains("klaar") || lowerTxt.contains("save") || lowerTxt.contains("close") || lowerTxt.contains("gereed")) {
                            return btn;
                        }
                    }
                }
            }

            // Fallback: Als we knoppen hebben, zoek de knop die het verst onderaan de dialog ligt.
            int[] loc = new int[2];
            // A button's bottom edge is its screen y plus its height. For buttons at y 900 with
            // height 80 and at y 960 with height 40, both edges are 980 and the strict
            // greater-than keeps the earlier one in layout order.
            android.view.View bottomMostBtn = null;
            int maxBottom = -1;
            for (android.view.View btn : allButtons) {
                btn.getLocationOnScreen(loc);
                int btnBottom = loc[1] + btn.getHeight();
                if (btnBottom > maxBottom) {
                    maxBottom = btnBottom;
                    bottomMostBtn = btn;
                }
            }
            return bottomMostBtn;
        }

        /**
         * Verzamel alle focusbare knoppen in de hiërarchie van view v.
         */
        private void collectFocusableButtons(android.view.View v, java.util.List<android.view.View> result) {
            // A non-VISIBLE view ends its branch, so children of an INVISIBLE or GONE parent are
            // never collected even if they are visible themselves. A matching view is added and
            // its children are still scanned, so a clickable container and the buttons inside it
            // can both appear in the list.
            if (v == null || v.getVisibility() != android.view.View.VISIBLE) return;
            if (v.isFocusable() && (v instanceof android.widget.Button || v.isClickable())) {
                result.add(v);
            }
            if (v instanceof android.view.ViewGroup) {
                android.view.ViewGroup vg = (android.view.ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    collectFocusableButtons(vg.getChildAt(i), result);
                }
            }
        }

        /** Always true. */
        public boolean hasKeyReleasedSinceShow() {
            return true;
        }
        /** Always false. */
        public boolean isConfirmKeyPaused() {
            return false;
        }
        /** Resets the confirm-key DOWN tracking when the dialog is shown. */
        public void markShown() {
            // Also called from the show listener set by enhanceDialogForTv, which runs after the
            // window is showing, so a press recorded between show() and that callback is forgotten
            // again.
            hasSeenDown = false;
        }
    }

    // -----------------------------------------------------------------------
    // CenteredBuilder - A drop-in AlertDialog.Builder subclass that applies
    // enhanceDialogForTv() automatically in create() and show(). Use this instead of
    // AlertDialog.Builder when you want dialogs to always center with keys fix.
    // -----------------------------------------------------------------------
    public static class CenteredBuilder extends AlertDialog.Builder {
        /**
         * The theme style comes from ThemeHelper, so dialogs built here get the same style as
         * SafeTvDialog's one-argument constructor.
         */
        public CenteredBuilder(Context context) {
            super(context, ThemeHelper.getDialogThemeStyleRes(context));
        }

        /**
         * Returns null instead of throwing when creation or enhancement fails, so callers of
         * create() must null-check. enhanceDialogForTv runs before the dialog is shown; its show
         * listener then repeats the theming and adds the focus wiring once the dialog content
         * exists.
         */
        @Override
        public AlertDialog create() {
            try {
                AlertDialog d = super.create();
                enhanceDialogForTv(d);
                return d;
            } catch (Throwable t) {
                Log.w("DialogHelper", "Suppressed error creating CenteredBuilder dialog", t);
                return null;
            }
        }

        /**
         * AppCompat's Builder.show() calls create() and then shows that dialog, so
         * enhanceDialogForTv runs twice: once inside the overridden create(), whose show listener
         * fires for this showing, and again here, which replaces those listeners for later
         * showings. If create() returned null, showing it throws and null is returned here as
         * well.
         */
        @Override
        public AlertDialog show() {
            Context ctx = getContext();
            if (isActivityDestroyedOrFinishing(ctx)) {
                return null;
            }
            try {
                AlertDialog d = super.show();
                enhanceDialogForTv(d);
                return d;
            } catch (Throwable t) {
                Log.w("DialogHelper", "Suppressed error showing CenteredBuilder dialog", t);
                return null;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Core helpers
    // -----------------------------------------------------------------------

    /** Walk through ContextWrappers until an Activity is found. */
    public static Activity scanForActivity(Context context) {
        // Follows getBaseContext() recursively through wrapper layers, such as a themed wrapper
        // around an Activity. A null context, a context that is neither Activity nor wrapper, and
        // a wrapper chain that bottoms out without an Activity, as with an application or service
        // context, all yield null.
        if (context == null) return null;
        if (context instanceof Activity) return (Activity) context;
        if (context instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper) context).getBaseContext());
        }
        return null;
    }

    /** @return true when no live Activity backs the context */
    public static boolean isActivityDestroyedOrFinishing(Context context) {
        // A null context and a context with no Activity behind it both count as destroyed, so
        // SafeTvDialog.show(), CenteredBuilder.show() and the card dialogs refuse to show on an
        // application or service context.
        if (context == null) return true;
        Activity activity = scanForActivity(context);
        if (activity == null) return true;
        if (activity.isFinishing()) return true;
        if (activity.isDestroyed()) return true;
        return false;
    }

    /** Dismiss a showing dialog while its Activity is alive; errors are ignored. */
    public static void safeDismiss(Dialog dialog) {
        // Dismissal is skipped when the dialog is not showing or its Activity is finishing or
        // destroyed, and any Throwable from the checks or from dismiss() is swallowed, so teardown
        // code can call this without its own guards.
        if (dialog == null) return;
        try {
            if (dialog.isShowing() && !isActivityDestroyedOrFinishing(dialog.getContext())) {
                dialog.dismiss();
            }
        } catch (Throwable ignored) {}
    }

    /** Create an AlertDialog.Builder that centers automatically. */
    public static AlertDialog.Builder createBuilder(Context context) {
        // Returned as the plain Builder type, but create() and show() on it still run the
        // CenteredBuilder overrides.
        return new CenteredBuilder(context);
    }

    /** Show an existing builder (no-op wrapper). */
    public static AlertDialog showCentered(AlertDialog.Builder builder) {
        // Adds nothing itself: centering and styling happen only when the builder is a
        // CenteredBuilder, and a null builder throws.
        return builder.show();
    }

    /** Center any already-created dialog. */
    public static void center(Dialog dialog) {
        // Only the gravity changes; window size and background are left as they are.
        if (dialog == null) return;
        Window window = dialog.getWindow();
        if (window != null) window.setGravity(Gravity.CENTER);
    }

    /** Apply theme to an already-created dialog (call during show listener). */
    public static void applyThemeToDialog(Dialog dialog) {
        // Repeatable: the padding step keeps the larger of the current and the minimum value, so
        // calling this from create and again from the show listener never grows the padding.
        // Example, if 20 dp converts to 40 px: a left padding of 24 px becomes 40 px, while 48 px
        // stays 48 px.
        if (dialog == null) return;
        Context context = dialog.getContext();
        if (context == null) return;
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves the visible shape to the backgrounds set on
            // the views below.
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            // parentPanel is the AppCompat alert container; custom layouts lack it, and then only
            // the first child of the content root is styled.
            View parentPanel = window.findViewById(androidx.appcompat.R.id.parentPanel);
            if (parentPanel != null) {
                parentPanel.setBackground(ThemeHelper.createDialogBackground(context));
            }
            View contentRoot = window.findViewById(android.R.id.content);
            if (contentRoot instanceof ViewGroup) {
                ViewGroup rootGroup = (ViewGroup) contentRoot;
                if (rootGroup.getChildCount() > 0) {
                    View outerContent = rootGroup.getChildAt(0);
                    // Skipped when that child is the alert container itself, so it is not painted
                    // and padded a second time.
                    if (outerContent != null && outerContent != parentPanel) {
                        int pl = outerContent.getPaddingLeft();
                        int pt = outerContent.getPaddingTop();
                        int pr = outerContent.getPaddingRight();
                        int pb = outerContent.getPaddingBottom();
                        outerContent.setBackground(ThemeHelper.createDialogBackground(context));
                        outerContent.setPadding(
                                Math.max(pl, ThemeHelper.dpToPx(context, 20)),
                                Math.max(pt, ThemeHelper.dpToPx(context, 16)),
                                Math.max(pr, ThemeHelper.dpToPx(context, 20)),
                                Math.max(pb, ThemeHelper.dpToPx(context, 20))
                        );
                    }
                }
            }
        }
    }

    /** Center dialog, apply theme, and style/wire D-pad focus when the dialog is shown. */
    public static void enhanceDialogForTv(Dialog dialog) {
        // Can be called before or after show(). Centering and theming done directly here reach
        // only views that already exist; the rest waits for the show listener. Each call replaces
        // the dialog's dismiss, show and key listeners, so one a caller set earlier on the same
        // dialog is dropped and one set later replaces these.
        if (dialog == null) return;
        center(dialog);
        applyThemeToDialog(dialog);
        // Key events are never consumed here; the listeners below only record state.
        final long[] showTime = { android.os.SystemClock.uptimeMillis() };
        final boolean[] keyReleased = { false };
        // Every dismissal, including one caused by Back, records the time read by
        // isDismissedRecently().
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                markDialogDismissed();
            }
        });
        // Runs once the dialog is showing, when AlertDialog panels and custom layouts have been
        // inflated, so theming, sizing and focus work that needs the real views is done here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override public void onShow(DialogInterface d) {
                showTime[0] = android.os.SystemClock.uptimeMillis();
                keyReleased[0] = false;
                // Reset SafeTvDialog's confirm-key tracking
                if (dialog instanceof SafeTvDialog) {
                    ((SafeTvDialog) dialog).markShown();
                }
                // Repeated here because views looked up during the first pass may not have existed
                // yet.
                applyThemeToDialog(dialog);
                // AlertDialogs get button styling, panel sizing and D-pad wiring; any other Dialog
                // only gets a posted search for its first focus target.
                if (dialog instanceof AlertDialog) {
                    AlertDialog alertD = (AlertDialog) dialog;
                    android.widget.Button btnPos = alertD.getButton(DialogInterface.BUTTON_POSITIVE);
                    android.widget.Button btnNeg = alertD.getButton(DialogInterface.BUTTON_NEGATIVE);
                    android.widget.Button btnNeu = alertD.getButton(DialogInterface.BUTTON_NEUTRAL);
                    
                    // Ensure buttons are fully visible height-wise with optimal horizontal spacing
                    android.util.DisplayMetrics dm = dialog.getContext().getResources().getDisplayMetrics();
                    float density = dm.density;
                    int visibleButtonCount = 0;
                    if (btnPos != null && btnPos.getVisibility() == android.view.View.VISIBLE) visibleButtonCount++;
                    if (btnNeg != null && btnNeg.getVisibility() == android.view.View.VISIBLE) visibleButtonCount++;
                    if (btnNeu != null && btnNeu.getVisibility() == android.view.View.VISIBLE) visibleButtonCount++;
                    // Three visible buttons get tighter padding and smaller text so they fit one
                    // row. At density 2, three buttons give 16 px side padding and 12.5 sp text,
                    // fewer give 28 px and 13.5 sp; every button is 80 px high (40 dp) with 12 px
                    // vertical padding and 6 px margins.
                    int hPad = (int) ((visibleButtonCount >= 3 ? 8.0f : 14.0f) * density);
                    float scaledTextSize = 13.5f;
                    if (visibleButtonCount >= 3) scaledTextSize = 12.5f;
                    int targetHeight = (int) (40.0f * density);
                    // Every non-null button is styled, hidden ones included, using the count of
                    // visible ones; the positive button passes true to
                    // ThemeHelper.applyThemeToButton and the others pass false. The three blocks
                    // differ only in the button and that flag.
                    if (btnPos != null) {
                        ThemeHelper.applyThemeToButton(btnPos, true);
                        btnPos.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, scaledTextSize);
                        btnPos.setPadding(hPad, (int)(6 * density), hPad, (int)(6 * density));
                        android.view.ViewGroup.LayoutParams lp = btnPos.getLayoutParams();
                        // Without layout params the height and margin changes are skipped; margins
                        // are set only when the params support them.
                        if (lp != null) { 
                            lp.height = targetHeight; 
                            if (lp instanceof android.view.ViewGroup.MarginLayoutParams) {
                                ((android.view.ViewGroup.MarginLayoutParams)lp).setMargins((int)(3*density), (int)(3*density), (int)(3*density), (int)(3*density));
                            }
                            btnPos.setLayoutParams(lp); 
                        }
                    }
                    if (btnNeg != null) {
                        ThemeHelper.applyThemeToButton(btnNeg, false);
                        btnNeg.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, scaledTextSize);
                        btnNeg.setPadding(hPad, (int)(6 * density), hPad, (int)(6 * density));
                        android.view.ViewGroup.LayoutParams lp = btnNeg.getLayoutParams();
                        if (lp != null) { 
                            lp.height = targetHeight; 
                            if (lp instanceof android.view.ViewGroup.MarginLayoutParams) {
                                ((android.view.ViewGroup.MarginLayoutParams)lp).setMargins((int)(3*density), (int)(3*density), (int)(3*density), (int)(3*density));
                            }
                            btnNeg.setLayoutParams(lp); 
                        }
                    }
                    if (btnNeu != null) {
                        ThemeHelper.applyThemeToButton(btnNeu, false);
                        btnNeu.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, scaledTextSize);
                        btnNeu.setPadding(hPad, (int)(6 * density), hPad, (int)(6 * density));
                        android.view.ViewGroup.LayoutParams lp = btnNeu.getLayoutParams();
                        if (lp != null) { 
                            lp.height = targetHeight; 
                            if (lp instanceof android.view.ViewGroup.MarginLayoutParams) {
                                ((android.view.ViewGroup.MarginLayoutParams)lp).setMargins((int)(3*density), (int)(3*density), (int)(3*density), (int)(3*density));
                            }
                            btnNeu.setLayoutParams(lp); 
                        }
                    }

                    // Cap content height so the buttons stay on screen
                    try {
                        // The outer try keeps a failure in any panel lookup or styling from
                        // stopping the key and focus wiring that follows.
                        final android.util.DisplayMetrics _dm = dialog.getContext().getResources().getDisplayMetrics();
                        // At 1080 px screen height the cap is 453 px, since 1080 × 0.42 = 453.6
                        // truncates to 453.
                        int maxContentH = (int)(_dm.heightPixels * 0.42f);
                        // Find the scrollView inside dialog (if present) and limit height
                        android.view.View scroll = alertD.findViewById(androidx.appcompat.R.id.scrollView);
                        // Falls back to the custom-view container when the alert has no message
                        // scroll view; only one of the two is capped.
                        if (scroll == null) scroll = alertD.findViewById(android.R.id.custom);
                        if (scroll != null) {
                            final android.view.View _scroll = scroll;
                            // Measured height is known only after layout, so the check runs in a
                            // posted task; the height is only ever lowered, and only when the
                            // content is taller than the cap.
                            _scroll.post(new Runnable() {
                                @Override public void run() {
                                    try {
                                        int current = _scroll.getHeight();
                                        if (current > maxContentH) {
                                            ViewGroup.LayoutParams lp = _scroll.getLayoutParams();
                                            lp.height = maxContentH;
                                            _scroll.setLayoutParams(lp);
                                        }
                                    } catch (Exception e) {}
                                }
                            });
                        }
                        // Panel paddings
                        android.view.View topPanel = alertD.findViewById(androidx.appcompat.R.id.topPanel);
                        // Panel paddings are set outright, replacing earlier values; at density 2
                        // the title panel gets 44 px sides, 32 px top and 8 px bottom.
                        if (topPanel != null) {
                            int topPad = (int)(22 * density);
                            topPanel.setPadding(topPad, (int)(16 * density), topPad, (int)(4 * density));
                        }
                            // Apply card-like title styling to AppCompat AlertDialog
                            android.view.View titleView = alertD.findViewById(androidx.appcompat.R.id.alertTitle);
                            // Title and message colors are fixed values independent of the theme;
                            // 0xFFFFFFFF is opaque white.
                            if (titleView instanceof android.widget.TextView) {
                                ((android.widget.TextView) titleView).setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 17f);
                                ((android.widget.TextView) titleView).setTypeface(null, android.graphics.Typeface.BOLD);
                                ((android.widget.TextView) titleView).setTextColor(0xFFFFFFFF);
                            }
                            android.view.View messageView = alertD.findViewById(android.R.id.message);
                            if (messageView instanceof android.widget.TextView) {
                                ((android.widget.TextView) messageView).setTextColor(0xFFE2E8F0);
                            }
                            // contentPad is 22 dp, so at density 2 the content panel gets 44 px
                            // sides, 4 px top and 12 px bottom.
                            android.view.View contentPanel = alertD.findViewById(androidx.appcompat.R.id.contentPanel);
                            int contentPad = (int)(22 * density);
                            if (contentPanel != null) {
                                contentPanel.setPadding(contentPad, (int)(2 * density), contentPad, (int)(6 * density));
                            }
                            // At density 2 the button panel gets 32 px sides, 8 px top and 16 px
                            // bottom.
                            android.view.View buttonPanel = alertD.findViewById(androidx.appcompat.R.id.buttonPanel);
                            if (buttonPanel != null) {
                                int buttonPad = (int)(16 * density);
                                buttonPanel.setPadding(buttonPad, (int)(4 * density), buttonPad, (int)(8 * density));
                            }
                        // Make dialog window a sensible size so TV doesn't stretch to full-screen
                        try {
                            // Nested try so that a window sizing failure still leaves the panel
                            // styling above in place.
                            android.view.Window w = alertD.getWindow();
                            if (w != null) {
                                w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
                                // For AlertDialogs this replaces the ThemeHelper background that
                                // applyThemeToDialog put on parentPanel with the bg_dialog_rounded
                                // resource.
                                android.view.View parentPanel = w.findViewById(androidx.appcompat.R.id.parentPanel);
                                if (parentPanel != null) {
                                    parentPanel.setBackgroundResource(R.drawable.bg_dialog_rounded);
                                }
                                // Width is 48% of the screen raised to 620 dp when that is larger,
                                // but never above 70%. Example: 1920 px at density 2 gives
                                // max(921.6, 1240) = 1240, under the 1344 cap, so 1240 px; 1280 px
                                // at density 1.5 gives max(614.4, 930) = 930, capped to 896 px.
                                int targetW = (int)Math.min(_dm.widthPixels * 0.70f, Math.max(_dm.widthPixels * 0.48f, 620f * _dm.density));
                                // Use wrap_content for height so the window can shrink to the content.
                                w.setLayout(targetW, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                            }
                        } catch (Exception ew) {}
                    } catch (Exception ix) {}

                    // getListView() returns null for alerts without an item list; lv then decides
                    // both the Up handling on buttons and the initial focus choice.
                    final android.widget.ListView lv = alertD.getListView();
                    
                    // Visible buttons act as a row ordered negative, neutral, positive from left
                    // to right, with wrapping ends: Left from positive tries neutral then
                    // negative, from neutral tries negative then positive, and from negative goes
                    // to positive; Right mirrors that. Up from any button jumps to a visible list.
                    // A press that finds no visible target returns false so the framework moves
                    // focus instead.
                    android.view.View.OnKeyListener buttonKeyListener = new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                                    if (lv != null && lv.getVisibility() == View.VISIBLE) {
                                        lv.requestFocus();
                                        return true;
                                    }
                                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                                    if (v == btnPos) {
                                        if (btnNeu != null && btnNeu.getVisibility() == View.VISIBLE) { btnNeu.requestFocus(); return true; }
                                        if (btnNeg != null && btnNeg.getVisibility() == View.VISIBLE) { btnNeg.requestFocus(); return true; }
                                    } else if (v == btnNeu) {
                                        if (btnNeg != null && btnNeg.getVisibility() == View.VISIBLE) { btnNeg.requestFocus(); return true; }
                                        if (btnPos != null && btnPos.getVisibility() == View.VISIBLE) { btnPos.requestFocus(); return true; }
                                    } else if (v == btnNeg) {
                                        if (btnPos != null && btnPos.getVisibility() == View.VISIBLE) { btnPos.requestFocus(); return true; }
                                    }
                                } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                    if (v == btnNeg) {
                                        if (btnNeu != null && btnNeu.getVisibility() == View.VISIBLE) { btnNeu.requestFocus(); return true; }
                                        if (btnPos != null && btnPos.getVisibility() == View.VISIBLE) { btnPos.requestFocus(); return true; }
                                    } else if (v == btnNeu) {
                                        if (btnPos != null && btnPos.getVisibility() == View.VISIBLE) { btnPos.requestFocus(); return true; }
                                        if (btnNeg != null && btnNeg.getVisibility() == View.VISIBLE) { btnNeg.requestFocus(); return true; }
                                    } else if (v == btnPos) {
                                        if (btnNeg != null && btnNeg.getVisibility() == View.VISIBLE) { btnNeg.requestFocus(); return true; }
                                    }
                                }
                            }
                            return false;
                        }
                    };
                    // One listener instance is shared; it tells the buttons apart by comparing v
                    // with the captured button references.
                    if (btnPos != null) btnPos.setOnKeyListener(buttonKeyListener);
                    if (btnNeg != null) btnNeg.setOnKeyListener(buttonKeyListener);
                    if (btnNeu != null) btnNeu.setOnKeyListener(buttonKeyListener);

                    // A visible list gets focus first and is made focusable in touch mode so it
                    // can hold focus. Without a visible list, focus goes to positive, else
                    // negative; neutral is never chosen here.
                    if (lv != null && lv.getVisibility() == View.VISIBLE) {
                        lv.setFocusable(true);
                        lv.setFocusableInTouchMode(true);
                        try {
                            // If the selector drawable cannot be loaded, the accent's RGB is used
                            // with alpha forced to 0x33, about 20% opacity.
                            lv.setSelector(androidx.core.content.ContextCompat.getDrawable(dialog.getContext(), R.drawable.bg_dialog_item_selector));
                        } catch (Exception e) {
                            int accent = ThemeHelper.getAccentColor(dialog.getContext());
                            lv.setSelector(new android.graphics.drawable.ColorDrawable((accent & 0x00FFFFFF) | 0x33000000));
                        }
                        lv.setDrawSelectorOnTop(false);
                        // Cap ListView height to prevent it from pushing buttons off-screen on TV
                        try {
                            android.util.DisplayMetrics _ldm = dialog.getContext().getResources().getDisplayMetrics();
                            // Lists may take up to 48% of the screen height, a little more than
                            // the 42% message cap; 518 px on a 1080 px screen.
                            final int _maxListH = (int)(_ldm.heightPixels * 0.48f);
                            if (lv.getLayoutParams() != null) {
                                // Apply max-height in a posted runnable to allow layout to settle first
                                lv.post(new Runnable() {
                                    @Override public void run() {
                                        try {
                                            int current = lv.getHeight();
                                            if (current > _maxListH) {
                                                ViewGroup.LayoutParams lp2 = lv.getLayoutParams();
                                                lp2.height = _maxListH;
                                                lv.setLayoutParams(lp2);
                                            }
                                        } catch (Exception e) {}
                                    }
                                });
                            }
                        } catch (Exception ex) {}
                        // Down on the last row and Left or Right on any row jump to the first
                        // visible of positive, negative, neutral; other keys stay with the
                        // ListView. Example: with 5 items and row 4 selected, 4 >= 4 so Down
                        // leaves the list; with nothing selected the position is -1, which only
                        // reaches count - 1 when the list is empty.
                        lv.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                        if (lv.getSelectedItemPosition() >= lv.getCount() - 1) {
                                            if (btnPos != null && btnPos.getVisibility() == View.VISIBLE) { btnPos.requestFocus(); return true; }
                                            if (btnNeg != null && btnNeg.getVisibility() == View.VISIBLE) { btnNeg.requestFocus(); return true; }
                                            if (btnNeu != null && btnNeu.getVisibility() == View.VISIBLE) { btnNeu.requestFocus(); return true; }
                                        }
                                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                                        if (btnPos != null && btnPos.getVisibility() == View.VISIBLE) { btnPos.requestFocus(); return true; }
                                        if (btnNeg != null && btnNeg.getVisibility() == View.VISIBLE) { btnNeg.requestFocus(); return true; }
                                        if (btnNeu != null && btnNeu.getVisibility() == View.VISIBLE) { btnNeu.requestFocus(); return true; }
                                    }
                                }
                                return false;
                            }
                        });

                        // After layout the list takes focus and selects the checked row, or row 0
                        // when nothing is checked, choice mode is off or the position is out of
                        // range; an empty or adapter-less list only gets focus.
                        lv.post(new Runnable() {
                            @Override
                            public void run() {
                                lv.requestFocus();
                                if (lv.getAdapter() != null && lv.getCount() > 0) {
                                    int checked = lv.getCheckedItemPosition();
                                    if (checked >= 0 && checked < lv.getCount()) lv.setSelection(checked);
                                    else lv.setSelection(0);
                                }
                            }
                        });
                    } else if (btnPos != null && btnPos.getVisibility() == View.VISIBLE) {
                        btnPos.requestFocus();
                    } else if (btnNeg != null && btnNeg.getVisibility() == View.VISIBLE) {
                        btnNeg.requestFocus();
                    }
                } else {
                    // Custom Dialog: find first focusable interactive element
                    findAndFocusFirstInteractive(dialog);
                }
            }
        });

        // Do NOT consume the event – return false so the system still processes key events.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                // Only confirm-key releases are noted, and false is always returned, so the event
                // continues to the dialog's normal key handling.
                if (KeyUtils.isConfirmKey(keyCode) && event.getAction() == KeyEvent.ACTION_UP) {
                    keyReleased[0] = true;
                }
                return false; // never consume
            }
        });
    }

    /**
     * For custom (non-AlertDialog) dialogs: find the first interactive content
     * (list, recycler, edit text, radio group, spinner), else the primary button,
     * else any button, and give it focus after layout.
     */
    private static void findAndFocusFirstInteractive(final android.app.Dialog d) {
        // The search is posted to the decor view so it runs after the content is laid out; without
        // a window or decor nothing is focused, and any failure leaves focus to the framework.
        try {
            android.view.Window window = d.getWindow();
            if (window == null) return;
            final android.view.View decor = window.getDecorView();
            if (decor == null) return;
            decor.post(new Runnable() {
                @Override public void run() {
                    // findFocusable prefers content inputs, then a primary button, then any
                    // button; requestFocus decides whether focus actually moves to the chosen
                    // view.
                    android.view.View target = findFocusable(decor);
                    if (target != null) target.requestFocus();
                }
            });
        } catch (Exception e) {
            // Best-effort
        }
    }

    /** Find first content input (list/recycler/edittext/radio/spinner check before buttons). */
    private static android.view.View findInteractiveContent(android.view.View root) {
        // Depth-first pre-order where the first match wins, and a non-visible view cuts off its
        // whole subtree. Focusability is not checked, so a matched widget is returned even if it
        // cannot take focus and the button searches are then never tried.
        if (root == null || root.getVisibility() != android.view.View.VISIBLE) return null;
        // A match ends the descent, so the search never looks inside a matched ListView,
        // RecyclerView or RadioGroup.
        if (root instanceof android.widget.ListView || root instanceof androidx.recyclerview.widget.RecyclerView
                || root instanceof android.widget.EditText || root instanceof android.widget.RadioGroup
                || root instanceof android.widget.Spinner) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup vg = (android.view.ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                android.view.View hit = findInteractiveContent(vg.getChildAt(i));
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Find Confirm (positive) button — skip negative/close/cancel buttons. */
    private static android.view.View findPrimaryButton(android.view.View root) {
        if (root == null || root.getVisibility() != android.view.View.VISIBLE) return null;
        // A visible, focusable Button is accepted unless its id is one of the three excluded ids;
        // an excluded button does not end the search, which moves on to its siblings.
        if (root instanceof android.widget.Button && root.isFocusable()) {
            int id = root.getId();
            if (id != R.id.btn_confirm_negative && id != R.id.btn_card_list_close
                    && id != R.id.btn_playlist_cancel) {
                return root;
            }
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup vg = (android.view.ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                android.view.View hit = findPrimaryButton(vg.getChildAt(i));
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Find any focusable button (last resort). */
    private static android.view.View findAnyButton(android.view.View root) {
        // Same walk without the id filter, so it can return a button that findPrimaryButton
        // skipped.
        if (root == null || root.getVisibility() != android.view.View.VISIBLE) return null;
        if (root instanceof android.widget.Button && root.isFocusable()) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup vg = (android.view.ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                android.view.View hit = findAnyButton(vg.getChildAt(i));
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /**
     * Returns the first non-null result of the three searches in order; null only when none finds
     * anything.
     */
    private static android.view.View findFocusable(android.view.View root) {
        if (root == null) return null;
        android.view.View content = findInteractiveContent(root);
        if (content != null) return content;
        android.view.View primary = findPrimaryButton(root);
        if (primary != null) return primary;
        return findAnyButton(root);
    }

    // -----------------------------------------------------------------------
    // Custom Dialogs
    // -----------------------------------------------------------------------

    public static void setupCustomDialog(android.app.Dialog dialog) {
        // Must be called after setContentView, because the search-dialog check, the content-root
        // width and the button and scroll-view passes all read the inflated views.
        // enhanceDialogForTv runs first and installs its listeners; the window then gets center
        // gravity, a transparent background, a dim layer and the standard dialog animation.
        if (dialog == null) return;
        enhanceDialogForTv(dialog);
        android.view.Window win = dialog.getWindow();
        if (win != null) {
            win.setGravity(Gravity.CENTER);
            win.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
            win.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            win.setDimAmount(0.68f);
            try { win.setWindowAnimations(android.R.style.Animation_Dialog); } catch (Exception ignored) {}

            // Special-case: search dialogs use the entire screen
            try {
                // A dialog containing either search view becomes full screen with an opaque
                // background and no dim, and returns here, so the sizing, scroll caps and button
                // adjustments below never run for it.
                if (dialog.findViewById(R.id.rv_search_results) != null || dialog.findViewById(R.id.et_search_query) != null) {
                    win.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
                    win.setGravity(Gravity.CENTER);
                    win.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0xFF070A10));
                    win.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    return;
                }
            } catch (Exception ex) {}

            // --- RELAXED SIZING: Respect the XML MATCH_PARENT if it wants to be big ---
            try {
                // DisplayMetrics values are pixels, so every width and height below is in pixels;
                // dp values are converted with the density or ThemeHelper.dpToPx.
                android.util.DisplayMetrics dm = dialog.getContext().getResources().getDisplayMetrics();
                boolean bigPosterDialog = false;
                try {
                    bigPosterDialog = dialog.findViewById(R.id.iv_detail_poster) != null
                            || dialog.findViewById(R.id.iv_series_poster) != null;
                } catch (Exception ignored) {}
                int maxW = (int)(dm.widthPixels * 0.95f);
                // Poster dialogs aim for 70% of the width or 960 dp, whichever is larger, capped
                // at 88%; others aim for 36% or 480 dp, capped at 52%. Example on 1920 px at
                // density 2: poster gives max(1344, 1920) = 1920, capped to 1689 px; others give
                // max(691.2, 960) = 960, within 998.4, so 960 px.
                int minW = (int)(bigPosterDialog
                        ? Math.min(dm.widthPixels * 0.88f, Math.max(dm.widthPixels * 0.70f, dm.density * 960f))
                        : Math.min(dm.widthPixels * 0.52f, Math.max(dm.widthPixels * 0.36f, 480f * dm.density)));
                int target = minW;

                android.view.View decor = win.getDecorView();
                // Prefer honoring a MATCH_PARENT or large width defined on the root content view
                android.view.View contentRoot = decor != null ? decor.findViewById(android.R.id.content) : null;
                boolean keepMatchParent = false;
                if (contentRoot instanceof android.view.ViewGroup && ((android.view.ViewGroup)contentRoot).getChildCount() > 0) {
                    android.view.View mainContent = ((android.view.ViewGroup)contentRoot).getChildAt(0);
                    if (mainContent != null && mainContent.getLayoutParams() != null) {
                        int w = mainContent.getLayoutParams().width;
                        // Only an explicit pixel width strictly between target and maxW raises the
                        // target. MATCH_PARENT (-1) and WRAP_CONTENT (-2) are never larger, so
                        // they keep the computed width, and a 1900 px width on a 1920 px screen
                        // exceeds maxW (1824) and is ignored as well.
                        if (w > target && w < maxW) target = w;
                        // A MATCH_PARENT height on the root content makes the window a fixed 84%
                        // of the screen height instead of wrapping its content.
                        if (mainContent.getLayoutParams().height == android.view.ViewGroup.LayoutParams.MATCH_PARENT) keepMatchParent = true;
                    }
                }
                final int tw = target;
                final int maxAllowedHeight = (int)(dm.heightPixels * 0.84f);
                // Scroll areas get the smaller of 46% of the screen height and the window cap
                // minus 170 dp. Example at 1080 px: 46% is 496 px and the cap is 907 px, so the
                // second term wins whenever 170 dp converts to more than 411 px.
                int scrollableMaxH = Math.min((int)(dm.heightPixels * 0.46f), maxAllowedHeight - ThemeHelper.dpToPx(dialog.getContext(), 170));
                
                if (keepMatchParent) {
                    win.setLayout(tw, maxAllowedHeight);
                } else {
                    win.setLayout(tw, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                final android.view.Window finalWin = win;
                final android.view.View finalDecor = decor;
                final int finalScrollH = scrollableMaxH;
                
                if (decor != null) {
                    // markLayoutHooked stops the repeated calls from onStart and show() from
                    // stacking listeners on the same decor. The listener re-applies the scroll
                    // caps after each layout pass and pins the window to the height cap once the
                    // decor grows past it, but never enlarges anything; tw and maxAllowedHeight
                    // are captured, so later screen size changes do not reach it.
                    if (markLayoutHooked(decor, decor.getViewTreeObserver())) decor.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            try {
                                // Only enforce MAX constraints
                                constrainScrollableViews(finalDecor, finalScrollH);
                                int h = finalDecor.getHeight();
                                if (h > maxAllowedHeight) finalWin.setLayout(tw, maxAllowedHeight);
                            } catch (Exception ex) {}
                        }
                    });
                    // Also run once immediately
                    constrainScrollableViews(decor, finalScrollH);
                    // Button fixes run once per call rather than on layout, so buttons added later
                    // are adjusted only at the next onStart or show().
                    ensureButtonsNotClipped(decor);
                }
            } catch (Exception e) {}

        }
    }

    /**
     * Ensures all Button views in the hierarchy don't have artificially small
     * height constraints that would clip text under standard scaling/padding.
     */
    private static void ensureButtonsNotClipped(android.view.View v) {
        // Recurses through ViewGroups and stops at each Button. Only fixed positive heights below
        // 64 dp become WRAP_CONTENT; MATCH_PARENT, WRAP_CONTENT and fixed heights of 64 dp or more
        // are kept. Example: a 48 dp button becomes WRAP_CONTENT with the 44 dp minimum below,
        // while a 72 dp one keeps 72 dp.
        if (v == null) return;
        if (v instanceof android.widget.Button) {
            android.widget.Button btn = (android.widget.Button) v;
            try {
                android.view.ViewGroup.LayoutParams lp = btn.getLayoutParams();
                if (lp != null && lp.height > 0) {
                    int minRequired = ThemeHelper.dpToPx(btn.getContext(), 64); // At least 64dp for safety with padding/text
                    if (lp.height < minRequired) {
                        lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
                        btn.setLayoutParams(lp);
                    }
                }
                // Also force padding so text isn't glued to edges
                btn.setMinHeight(ThemeHelper.dpToPx(btn.getContext(), 44));
                btn.setMaxLines(2);
                btn.setSingleLine(false);
                btn.setEllipsize(android.text.TextUtils.TruncateAt.END);
                // Text may wrap to two lines and is ellipsized at the end; this padding replaces
                // whatever padding the button had before with 12 dp sides and 8 dp top and bottom.
                int pad = ThemeHelper.dpToPx(btn.getContext(), 8);
                btn.setPadding(ThemeHelper.dpToPx(btn.getContext(), 12), pad, ThemeHelper.dpToPx(btn.getContext(), 12), pad);
                btn.setGravity(Gravity.CENTER);
            } catch (Exception e) {}
        } else if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup vg = (android.view.ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                ensureButtonsNotClipped(vg.getChildAt(i));
            }
        }
    }

    /** Views that already carry a layout listener, per tree observer. */
    private static final java.util.Map<android.view.ViewTreeObserver, java.util.Set<android.view.View>> sLayoutHooks = new java.util.WeakHashMap<>();

    /** @return true the first time the view is seen for this tree observer. */
    private static boolean markLayoutHooked(android.view.View v, android.view.ViewTreeObserver vto) {
        // The outer map holds observers weakly and each inner set holds views weakly, so entries
        // vanish when either is collected and no view is kept alive here. The result is that of
        // Set.add: true exactly once per view and observer pair, false on every repeat.
        java.util.Set<android.view.View> hooked = sLayoutHooks.get(vto);
        if (hooked == null) {
            hooked = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<android.view.View, Boolean>());
            sLayoutHooks.put(vto, hooked);
        }
        return hooked.add(v);
    }

    /**
     * Constrains hardcoded dp heights for ScrollViews/ListViews to MAX limits 
     * only. Weighted views are skipped to preserve layout proportions.
     */
    private static void constrainScrollableViews(android.view.View v, int maxH) {
        // Stops at the first ListView, ScrollView or NestedScrollView on each branch and never
        // looks inside it, so a scroll container nested in another is not capped.
        if (v == null) return;
        if (v instanceof android.widget.ListView || v instanceof android.widget.ScrollView || v instanceof androidx.core.widget.NestedScrollView) {
            android.view.ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp instanceof android.widget.LinearLayout.LayoutParams) {
                if (((android.widget.LinearLayout.LayoutParams)lp).weight > 0) {
                    return;
                }
            }
            // A listener is added once per matching view and tree observer, and it re-checks the
            // weight before capping.
            if (markLayoutHooked(v, v.getViewTreeObserver())) v.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                // Params are re-read on every pass because they may have been replaced; the
                // lp2.height != maxH test keeps a capped view from setting its params again, which
                // would request yet another layout each pass.
                @Override public void onGlobalLayout() {
                    try {
                        android.view.ViewGroup.LayoutParams lp2 = v.getLayoutParams();
                        if (lp2 instanceof android.widget.LinearLayout.LayoutParams) {
                            if (((android.widget.LinearLayout.LayoutParams)lp2).weight > 0) return;
                        }
                        if (v.getHeight() > maxH && lp2 != null && lp2.height != maxH) {
                            lp2.height = maxH;
                            v.setLayoutParams(lp2);
                        }
                    } catch (Exception e) {}
                }
            });
            try {
                // The immediate cap covers fixed heights only: MATCH_PARENT and WRAP_CONTENT are
                // negative and never exceed maxH, so those are capped later by the listener from
                // their measured height. Example with maxH 496: a fixed 600 px height becomes 496
                // right away.
                if (lp != null && lp.height > maxH) { 
                    lp.height = maxH; 
                    v.setLayoutParams(lp); 
                }
            } catch (Exception e) {}
        } else if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup vg = (android.view.ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                constrainScrollableViews(vg.getChildAt(i), maxH);
            }
        }
    }

    /**
     * Shows a single-choice dialog styled to match the Dorvato premium card list.
     * Selection returns via the listener; the dialog dismisses immediately on selection.
     */
    public static Dialog showSingleChoiceCardDialog(
            Context context,
            String title,
            String subtitle,
            String[] items,
            int checkedIndex,
            OnSingleChoiceSelectedListener listener) {
        // A null context or null items returns null without showing; the Activity check happens in
        // showCardListDialog.
        if (context == null || items == null) return null;

        List<CardListItem> cardItems = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            // A checkedIndex outside 0 to length - 1, such as -1, marks no item, so no row shows
            // the AAN tag and focus starts on row 0. Each item's tag is its boxed index.
            boolean selected = i == checkedIndex;
            cardItems.add(new CardListItem(null, items[i], selected, Integer.valueOf(i)));
        }

        return showCardListDialog(context, title, subtitle, cardItems, new OnCardListItemClickListener() {
            @Override
            public void onItemClick(Dialog dialog, CardListItem item, int position) {
                // Dismisses first, then reports the clicked position and the item title, which is
                // the string from items at that index.
                dialog.dismiss();
                if (listener != null) listener.onSelected(position, item.title);
            }
        });
    }

    /**
     * Shows a premium input dialog with a text field, styled like showCardListDialog.
     *
     * @param context       Context.
     * @param title         Dialog title (e.g., "Zoek op alle velden").
     * @param subtitle      Optional subtitle (e.g., "Typ voor instant filteren").
     * @param initialText   Pre-filled text (or null).
     * @param hint          Hint text in the field (or null).
     * @param isPassword    Whether to use numeric password input.
     * @param confirmLabel  Label for the confirm button (or null to keep the layout's label).
     * @param listener      Callback with the entered text.
     * @return The Dialog instance, or null if it could not be shown.
     */
    public static Dialog showInputCard(
            Context context,
            String title,
            String subtitle,
            String initialText,
            String hint,
            boolean isPassword,
            String confirmLabel,
            OnInputConfirmedListener listener) {
        // Returns null when no live Activity backs the context; any Throwable during construction
        // or showing is logged and also gives null.
        if (isActivityDestroyedOrFinishing(context)) return null;
        try {
            final Dialog dialog = new SafeTvDialog(context, ThemeHelper.getDialogThemeStyleRes(context));
            dialog.setContentView(R.layout.dialog_input_card);
            setupCustomDialog(dialog);

            // Any lookup may be null if the layout lacks that id; every later use is guarded.
            android.widget.TextView titleTv = dialog.findViewById(R.id.tv_input_dialog_title);
            android.widget.TextView subtitleTv = dialog.findViewById(R.id.tv_input_dialog_subtitle);
            final android.widget.EditText etInput = dialog.findViewById(R.id.et_dialog_input);
            android.widget.Button btnConfirm = dialog.findViewById(R.id.btn_input_confirm);
            android.widget.Button btnCancel = dialog.findViewById(R.id.btn_input_cancel);

            int accent = ThemeHelper.getAccentColor(context);

            if (titleTv != null) {
                if (title != null) titleTv.setText(title);
                titleTv.setTextColor(0xFFFFFFFF);
            }

            if (subtitleTv != null) {
                if (subtitle != null && !subtitle.isEmpty()) {
                    subtitleTv.setText(subtitle);
                    subtitleTv.setVisibility(View.VISIBLE);
                } else {
                    subtitleTv.setVisibility(View.GONE);
                }
            }

            // Style input field
            if (etInput != null) {
                // The cursor is put after the prefilled text so typing appends to it.
                if (initialText != null) {
                    etInput.setText(initialText);
                    etInput.setSelection(initialText.length());
                }
                if (hint != null) {
                    etInput.setHint(hint);
                }
                // Password mode switches to a numeric keyboard with masked digits; false keeps the
                // layout's input type.
                if (isPassword) {
                    etInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                            | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                }
                android.graphics.drawable.GradientDrawable editDrawable = new android.graphics.drawable.GradientDrawable();
                editDrawable.setColor(0xFF131B2A);
                // The stroke keeps the accent's RGB with alpha 0x88, about 53% opacity, and the
                // selection highlight uses alpha 0x4D, about 30%.
                editDrawable.setStroke(ThemeHelper.dpToPx(context, 1.5f), (accent & 0x00FFFFFF) | 0x88000000);
                editDrawable.setCornerRadius(ThemeHelper.dpToPx(context, 8));
                etInput.setBackground(editDrawable);
                etInput.setHighlightColor((accent & 0x00FFFFFF) | 0x4D000000);
            }

            // Apply accent colors to key buttons
            if (btnConfirm != null) {
                if (confirmLabel != null) btnConfirm.setText(confirmLabel);
                ThemeHelper.applyThemeToButton(btnConfirm, true);
                // The dialog is dismissed before the listener runs, and the text is read
                // afterwards from the EditText, which keeps its content. No callback fires when
                // the layout lacks the input field.
                btnConfirm.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override public void onClick(android.view.View v) {
                        markDialogDismissed();
                        dialog.dismiss();
                        if (listener != null && etInput != null) {
                            listener.onInputConfirmed(dialog, etInput.getText().toString());
                        }
                    }
                });
            }
            // Cancel only records the time and dismisses; no callback reports it.
            if (btnCancel != null) {
                ThemeHelper.applyThemeToButton(btnCancel, false);
                btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override public void onClick(android.view.View v) {
                        markDialogDismissed();
                        dialog.dismiss();
                    }
                });
            }

            // D-pad left/right navigation between Save and Cancel
            View.OnKeyListener navKeyListener = new View.OnKeyListener() {
                // Left and Right toggle between the two buttons whatever their on-screen order,
                // and Up returns to the text field. Only presses are handled, so releases reach
                // the buttons normally.
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                    if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (v == btnConfirm && btnCancel != null) { btnCancel.requestFocus(); return true; }
                        if (v == btnCancel && btnConfirm != null) { btnConfirm.requestFocus(); return true; }
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        // D-pad up goes to the EditText
                        if (etInput != null) { etInput.requestFocus(); return true; }
                    }
                    return false;
                }
            };
            if (btnConfirm != null) btnConfirm.setOnKeyListener(navKeyListener);
            if (btnCancel != null) btnCancel.setOnKeyListener(navKeyListener);

            // Handle keyboard action (Done/Go/Next) on EditText
            if (etInput != null) {
                etInput.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                        // Done, Go and Next all submit, as does a confirm-key press delivered as
                        // an editor action; each goes through performClick so submitting follows
                        // the same path as clicking the button.
                        if (actionId == EditorInfo.IME_ACTION_DONE
                                || actionId == EditorInfo.IME_ACTION_GO
                                || actionId == EditorInfo.IME_ACTION_NEXT
                                || (event != null && KeyUtils.isConfirmKey(event.getKeyCode())
                                && event.getAction() == KeyEvent.ACTION_DOWN)) {
                            if (btnConfirm != null) { btnConfirm.performClick(); return true; }
                        }
                        return false;
                    }
                });
                // DPAD_DOWN from EditText → go to Save button
                etInput.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Down moves to the confirm button and a confirm-key press in the field
                        // submits directly; because this listener consumes the press, the field's
                        // own key handling does not also act on it.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                if (btnConfirm != null) { btnConfirm.requestFocus(); return true; }
                            } else if (KeyUtils.isConfirmKey(keyCode)) {
                                // D-pad center / Enter on EditText → trigger save
                                if (btnConfirm != null) { btnConfirm.performClick(); return true; }
                            }
                        }
                        return false;
                    }
                });
            }

            // SafeTvDialog.show() re-runs setupCustomDialog, so button sizes and padding set above
            // may be adjusted again here.
            dialog.show();

            // Show soft keyboard after dialog is visible so user can type immediately
            if (etInput != null) {
                // Posted so the field takes focus after the window is up; SHOW_IMPLICIT asks for
                // the soft keyboard without forcing it.
                etInput.post(new Runnable() {
                    @Override public void run() {
                        etInput.requestFocus();
                        try {
                            android.view.inputmethod.InputMethodManager imm =
                                    (android.view.inputmethod.InputMethodManager)
                                            context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                imm.showSoftInput(etInput, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
                            }
                        } catch (Exception ignored) {}
                    }
                });
            }
            return dialog;
        } catch (Throwable t) {
            Log.e("DialogHelper", "Error in showInputCard", t);
            return null;
        }
    }

    /** Overload with "Opslaan" as confirm label and a text-only callback. */
    public static Dialog showInputCard(Context context, String title, String subtitle,
            String initialText, String hint, final OnInputSubmittedListener listener) {
        // Same dialog without password mode and with Opslaan as the confirm label; the Dialog
        // argument is dropped before the text-only listener is called.
        return showInputCard(context, title, subtitle, initialText, hint, false, "Opslaan",
                new OnInputConfirmedListener() {
                    @Override
                    public void onInputConfirmed(Dialog dialog, String text) {
                        if (listener != null) listener.onSubmitted(text);
                    }
                });
    }

    /**
     * Receives only the entered text, after the dialog has been dismissed.
     */
    public interface OnInputSubmittedListener {
        void onSubmitted(String text);
    }

    /**
     * Receives the already dismissed dialog together with the entered text.
     */
    public interface OnInputConfirmedListener {
        void onInputConfirmed(Dialog dialog, String text);
    }

    /**
     * Shows a premium 2-button confirmation dialog styled in the dark, high-end glassmorphism design.
     *
     * @param context      Context.
     * @param title        Dialog title (string).
     * @param message      Dialog message text (string).
     * @param positiveText Positive button label.
     * @param positiveAction Action to run when positive clicked.
     * @param negativeText Negative button label (null to hide the button).
     * @param negativeAction Action to run when negative clicked.
     */
    public static Dialog showConfirmationCard(
            Context context,
            String title,
            String message,
            String positiveText,
            Runnable positiveAction,
            String negativeText,
            Runnable negativeAction) {
        // Delegates with no neutral button, so the two-button horizontal layout is used.
        return showConfirmationCard(context, title, message, positiveText, positiveAction, negativeText, negativeAction, null, null);
    }

    /**
     * Shows a premium confirmation dialog with optional neutral button.
     */
    public static Dialog showConfirmationCard(
            Context context,
            String title,
            String message,
            String positiveText,
            Runnable positiveAction,
            String negativeText,
            Runnable negativeAction,
            String neutralText,
            Runnable neutralAction) {
        // Returns null when no live Activity backs the context or when anything during setup or
        // show throws.
        if (isActivityDestroyedOrFinishing(context)) return null;
        try {
            final Dialog dialog = new SafeTvDialog(context, ThemeHelper.getDialogThemeStyleRes(context));
            dialog.setContentView(R.layout.dialog_confirm_card);
            setupCustomDialog(dialog);

            android.widget.TextView titleTv = dialog.findViewById(R.id.tv_confirm_title);
            android.widget.TextView msgTv = dialog.findViewById(R.id.tv_confirm_message);
            android.widget.Button btnPos = dialog.findViewById(R.id.btn_confirm_positive);
            android.widget.Button btnNeg = dialog.findViewById(R.id.btn_confirm_negative);
            android.widget.Button btnNeu = dialog.findViewById(R.id.btn_confirm_neutral);
            // The accent bar, button container and neutral button are optional; when missing,
            // their styling and the button rearrangement below are skipped.
            android.view.View accentBar = dialog.findViewById(R.id.view_confirm_accent_bar);
            android.widget.LinearLayout buttonLayout = dialog.findViewById(R.id.layout_confirm_buttons);

            int accent = ThemeHelper.getAccentColor(context);
            // Apply accent bar color
            if (accentBar != null) {
                // The accent bar is always made visible with a solid accent fill and 2 dp corners.
                android.graphics.drawable.GradientDrawable barBg = new android.graphics.drawable.GradientDrawable();
                barBg.setColor(accent);
                barBg.setCornerRadius(ThemeHelper.dpToPx(context, 2));
                accentBar.setBackground(barBg);
                accentBar.setVisibility(android.view.View.VISIBLE);
            }

            if (titleTv != null) {
                if (title != null) titleTv.setText(title);
                titleTv.setTextColor(0xFFFFFFFF);
            }

            if (msgTv != null) {
                if (message != null) msgTv.setText(message);
                msgTv.setTextColor(0xFFE2E8F0);
            }

            // Style primary confirm button
            if (btnPos != null) {
                // The positive button keeps the layout's label when positiveText is null and is
                // never hidden by this method.
                if (positiveText != null) btnPos.setText(positiveText);
                ThemeHelper.applyThemeToButton(btnPos, true);
                // Each button click records the dismiss time, dismisses with errors ignored, and
                // only then runs its action, so an action that opens another dialog starts after
                // this one was dismissed.
                btnPos.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override public void onClick(android.view.View v) {
                        markDialogDismissed();
                        try { dialog.dismiss(); } catch (Exception e) {}
                        if (positiveAction != null) positiveAction.run();
                    }
                });
            }

            // Style negative cancel button
            if (btnNeg != null) {
                // A null negativeText hides the button entirely and negativeAction is then never
                // used.
                if (negativeText != null) {
                    btnNeg.setText(negativeText);
                    ThemeHelper.applyThemeToButton(btnNeg, false);
                    btnNeg.setVisibility(android.view.View.VISIBLE);
                    btnNeg.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override public void onClick(android.view.View v) {
                            markDialogDismissed();
                            try { dialog.dismiss(); } catch (Exception e) {}
                            if (negativeAction != null) negativeAction.run();
                        }
                    });
                } else {
                    btnNeg.setVisibility(android.view.View.GONE);
                }
            }

            // Style optional neutral button
            if (btnNeu != null) {
                // Neutral follows the same null rule, and its resulting visibility picks the
                // vertical or horizontal button layout below.
                if (neutralText != null) {
                    btnNeu.setText(neutralText);
                    ThemeHelper.applyThemeToButton(btnNeu, false);
                    btnNeu.setVisibility(android.view.View.VISIBLE);
                    btnNeu.setOnClickListener(new android.view.View.OnClickListener() {
                        @Override public void onClick(android.view.View v) {
                            markDialogDismissed();
                            try { dialog.dismiss(); } catch (Exception e) {}
                            if (neutralAction != null) neutralAction.run();
                        }
                    });
                } else {
                    btnNeu.setVisibility(android.view.View.GONE);
                }
            }

            // Vertical stack for 3 buttons if neutral is visible
            boolean hasNeutral = (btnNeu != null && btnNeu.getVisibility() == android.view.View.VISIBLE);
            if (buttonLayout != null && hasNeutral) {
                buttonLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
                // removeAllViews clears the whole container, including any other child the layout
                // placed there; the buttons are re-added top to bottom as positive, neutral,
                // negative, each full width and 48 dp high, with 10 dp below all but the last.
                buttonLayout.removeAllViews();
                if (btnPos != null) {
                    android.widget.LinearLayout.LayoutParams p1 = new android.widget.LinearLayout.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            ThemeHelper.dpToPx(context, 48));
                    p1.setMargins(0, 0, 0, ThemeHelper.dpToPx(context, 10));
                    btnPos.setLayoutParams(p1);
                    buttonLayout.addView(btnPos);
                }
                if (btnNeu != null) {
                    android.widget.LinearLayout.LayoutParams p2 = new android.widget.LinearLayout.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            ThemeHelper.dpToPx(context, 48));
                    p2.setMargins(0, 0, 0, ThemeHelper.dpToPx(context, 10));
                    btnNeu.setLayoutParams(p2);
                    buttonLayout.addView(btnNeu);
                }
                if (btnNeg != null) {
                    android.widget.LinearLayout.LayoutParams p3 = new android.widget.LinearLayout.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            ThemeHelper.dpToPx(context, 48));
                    p3.setMargins(0, 0, 0, 0);
                    btnNeg.setLayoutParams(p3);
                    buttonLayout.addView(btnNeg);
                }

                // Down walks positive, neutral, negative and Up walks back; Left and Right jump
                // between the two ends, and from neutral both go to positive. A move onto a hidden
                // button is refused and the press falls back to the framework.
                View.OnKeyListener navKeyListener = new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                if (v == btnPos && btnNeu != null && btnNeu.getVisibility() == android.view.View.VISIBLE) { btnNeu.requestFocus(); return true; }
                                if (v == btnNeu && btnNeg != null && btnNeg.getVisibility() == android.view.View.VISIBLE) { btnNeg.requestFocus(); return true; }
                            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                                if (v == btnNeg && btnNeu != null && btnNeu.getVisibility() == android.view.View.VISIBLE) { btnNeu.requestFocus(); return true; }
                                if (v == btnNeu && btnPos != null && btnPos.getVisibility() == android.view.View.VISIBLE) { btnPos.requestFocus(); return true; }
                            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                                // In vertical stack, right/left moves focus to a different button
                                if (v == btnPos && btnNeg != null && btnNeg.getVisibility() == android.view.View.VISIBLE) { btnNeg.requestFocus(); return true; }
                                if (v == btnNeg && btnPos != null && btnPos.getVisibility() == android.view.View.VISIBLE) { btnPos.requestFocus(); return true; }
                                if (v == btnNeu && btnPos != null && btnPos.getVisibility() == android.view.View.VISIBLE) { btnPos.requestFocus(); return true; }
                            }
                        }
                        return false;
                    }
                };
                if (btnPos != null) btnPos.setOnKeyListener(navKeyListener);
                if (btnNeu != null) btnNeu.setOnKeyListener(navKeyListener);
                if (btnNeg != null) btnNeg.setOnKeyListener(navKeyListener);
            } else if (buttonLayout != null) {
                // Horizontal layout when neutral is hidden
                buttonLayout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
                // Only when both exist are they given zero width and weight 1, splitting the row
                // evenly; each side of the gap gets 8 dp, so 16 dp separate them, and their order
                // stays as the layout defines it.
                if (btnNeg != null && btnPos != null) {
                    android.widget.LinearLayout.LayoutParams p1 = new android.widget.LinearLayout.LayoutParams(
                            0, ThemeHelper.dpToPx(context, 48), 1.0f);
                    p1.setMargins(0, 0, ThemeHelper.dpToPx(context, 8), 0);
                    btnNeg.setLayoutParams(p1);
                    android.widget.LinearLayout.LayoutParams p2 = new android.widget.LinearLayout.LayoutParams(
                            0, ThemeHelper.dpToPx(context, 48), 1.0f);
                    p2.setMargins(ThemeHelper.dpToPx(context, 8), 0, 0, 0);
                    btnPos.setLayoutParams(p2);
                }

                // Left and Right both toggle between the two buttons, so the direction pressed
                // does not matter.
                View.OnKeyListener horizontalNavListener = new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                if (v == btnPos && btnNeg != null && btnNeg.getVisibility() == android.view.View.VISIBLE) { btnNeg.requestFocus(); return true; }
                                if (v == btnNeg && btnPos != null && btnPos.getVisibility() == android.view.View.VISIBLE) { btnPos.requestFocus(); return true; }
                            }
                        }
                        return false;
                    }
                };
                if (btnPos != null) btnPos.setOnKeyListener(horizontalNavListener);
                if (btnNeg != null) btnNeg.setOnKeyListener(horizontalNavListener);
            }

            // Set initial focus — primary button
            if (btnPos != null && btnPos.getVisibility() == android.view.View.VISIBLE) {
                // Initial focus goes to positive, else to negative, before the dialog is shown.
                btnPos.requestFocus();
            } else if (btnNeg != null && btnNeg.getVisibility() == android.view.View.VISIBLE) {
                btnNeg.requestFocus();
            }

            dialog.show();

            // A posted request after show() puts focus back on a visible positive button once its
            // task runs.
            if (btnPos != null && btnPos.getVisibility() == android.view.View.VISIBLE) {
                btnPos.post(new Runnable() {
                    @Override
                    public void run() {
                        btnPos.requestFocus();
                    }
                });
            }

            return dialog;
        } catch (Throwable t) {
            Log.e("DialogHelper", "Error in showConfirmationCard", t);
            return null;
        }
    }

    /** Simple item data object for card list dialogs. Supports optional per-item tag (e.g. theme id, filter key). */
    public static class CardListItem {
        public String badge;       // Optional badge text (e.g. "ACTIEF", "AAN"). null = hidden.
        public String title;       // Main label.
        public String subtitle;    // Optional second line (short description under title).
        public boolean isSelected; // Shows "AAN" text + highlighted row.
        public Object tag;         // Optional identifier for callback differentiation.

        /**
         * No badge, not selected and no tag; subtitle stays null.
         */
        public CardListItem(String title) {
            this(null, title, false, null);
        }

        public CardListItem(String badge, String title) {
            this(badge, title, false, null);
        }

        public CardListItem(String badge, String title, boolean isSelected) {
            this(badge, title, isSelected, null);
        }

        /**
         * Leaves subtitle null; only the five-argument constructor sets it.
         */
        public CardListItem(String badge, String title, boolean isSelected, Object tag) {
            this.badge = badge;
            this.title = title;
            this.isSelected = isSelected;
            this.tag = tag;
        }
        public CardListItem(String badge, String title, String subtitle, boolean isSelected, Object tag) {
            this.badge = badge;
            this.title = title;
            this.subtitle = subtitle;
            this.isSelected = isSelected;
            this.tag = tag;
        }
    }

    /**
     * Shows a premium item-list Card dialog.
     *
     * @param context  App context.
     * @param title    Dialog title (null keeps the layout's title).
     * @param subtitle Optional subtitle under title.
     * @param items    List of CardListItem entries.
     * @param listener Callback when an item is clicked.
     * @return The shown Dialog instance, or null if it could not be shown.
     */
    public static Dialog showCardListDialog(
            Context context,
            String title,
            String subtitle,
            List<CardListItem> items,
            OnCardListItemClickListener listener) {
        // Null items are allowed: the list then gets no adapter or listeners and the dialog shows
        // only its header, close button and a list 16 dp high.
        if (isActivityDestroyedOrFinishing(context)) return null;
        try {
            final Dialog dialog = new SafeTvDialog(context, ThemeHelper.getDialogThemeStyleRes(context));
            dialog.setContentView(R.layout.dialog_card_list);
            setupCustomDialog(dialog);

            android.widget.TextView titleTv = dialog.findViewById(R.id.tv_card_list_title);
            android.widget.TextView subtitleTv = dialog.findViewById(R.id.tv_card_list_subtitle);
            android.widget.ListView lv = dialog.findViewById(R.id.lv_card_list_items);
            android.widget.Button close = dialog.findViewById(R.id.btn_card_list_close);

            int accent = ThemeHelper.getAccentColor(context);

            // Compute focused item based on AAN/selected
            int focusedIndex = 0;
            // The first selected item sets the start row; with none selected or no items the list
            // starts at row 0. Example: flags false, true, true give startPos 1.
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).isSelected) { focusedIndex = i; break; }
                }
            }
            final int startPos = focusedIndex;

            // Header styling
            if (titleTv != null) {
                if (title != null) titleTv.setText(title);
                titleTv.setTextColor(0xFFFFFFFF);
            }
            if (subtitleTv != null) {
                subtitleTv.setTextColor(0xFFB0B8C6);
                if (subtitle != null && !subtitle.isEmpty()) {
                    subtitleTv.setText(subtitle);
                    subtitleTv.setVisibility(View.VISIBLE);
                } else {
                    subtitleTv.setVisibility(View.GONE);
                }
            }

            // Close button styling
            if (close != null) {
                ThemeHelper.applyThemeToButton(close, true);
                // Close only records the time and dismisses; no item callback fires.
                close.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override public void onClick(android.view.View v) {
                        markDialogDismissed();
                        dialog.dismiss();
                    }
                });
                // D-pad up/left/right from close → back to list
                close.setOnKeyListener(new android.view.View.OnKeyListener() {
                    @Override
                    public boolean onKey(android.view.View v, int keyCode, android.view.KeyEvent event) {
                        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                            // Up, Left and Right on close all return focus to a visible list; Down
                            // and other keys pass through.
                            if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP
                                    || keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT
                                    || keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
                                if (lv != null && lv.getVisibility() == android.view.View.VISIBLE) {
                                    lv.requestFocus();
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                });
            }

            // Local copies let the anonymous listeners capture them; adapterRef exists because the
            // adapter class is declared inside the block below and the post-show task outside it
            // can only reach it through the base type.
            final View closeRef = close;
            final CardAdapterBase[] adapterRef = new CardAdapterBase[1];

            if (lv != null && items != null) {
                // A transparent selector hides the ListView's own highlight; the adapter draws the
                // focused row itself from mFocusedPos.
                lv.setSelector(new android.graphics.drawable.ColorDrawable(0));
                lv.setDrawSelectorOnTop(false);
                final LayoutInflater inflater = LayoutInflater.from(context);
                // Precompute the text color based on accent for the focused item
                final int contrastText = ThemeHelper.getContrastTextColor(accent);
                ThemeHelper.getContrastSecondaryTextColor(accent);
                ThemeHelper.createPillDrawable(accent, ThemeHelper.dpToPx(context, 8));

                // mFocusedPos follows the ListView selection through the selection listener and
                // decides which row getView styles as focused; setFocusedPosition redraws all rows
                // only when the position actually changes.
                class CardListAdapter extends CardAdapterBase {
                    private int mFocusedPos;
                    CardListAdapter() { mFocusedPos = startPos; }
                    void setFocusedPosition(int pos) {
                        if (mFocusedPos != pos) {
                            mFocusedPos = pos;
                            notifyDataSetChanged();
                        }
                    }
                    int getFocusedPosition() { return mFocusedPos; }
                    /**
                     * Count and rows are read straight from the caller's list, which is not
                     * copied.
                     */
                    @Override public int getCount() { return items.size(); }
                    @Override public CardListItem getItem(int i) { return items.get(i); }
                    @Override public long getItemId(int i) { return i; }
                    @Override
                    public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
                        // Rows are recycled, so every branch below sets visibility, text and
                        // colors explicitly and a reused row never keeps another item's state.
                        android.view.View row = (convertView != null) ? convertView
                                : inflater.inflate(R.layout.item_dialog_card_row, parent, false);
                        CardListItem item = getItem(position);
                        android.widget.TextView badgeTv = row.findViewById(R.id.tv_card_row_badge);
                        android.widget.TextView titleTv = row.findViewById(R.id.tv_card_row_title);
                        android.widget.TextView subtitleTv = row.findViewById(R.id.tv_card_row_subtitle);
                        android.widget.TextView aanTv = row.findViewById(R.id.tv_card_row_check);

                        // Styling precedence is focused, then selected, then plain; a row that is
                        // both focused and selected gets the focused look and still shows the AAN
                        // tag.
                        boolean isFocused = (position == mFocusedPos);
                        int cornerR = ThemeHelper.dpToPx(context, 10);

                        // Row background
                        if (isFocused) {
                            // Focused row: dark background + accent border
                            android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
                            g.setColor(0xFF1E293B);
                            g.setStroke(ThemeHelper.dpToPx(context, 2.5f), accent);
                            g.setCornerRadius(cornerR);
                            row.setBackground(g);
                        } else if (item.isSelected) {
                            android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
                            // Selected rows use the accent's RGB at alpha 0x22, about 13% opacity,
                            // with a full-strength accent stroke.
                            g.setColor((accent & 0x00FFFFFF) | 0x22000000);
                            g.setStroke(ThemeHelper.dpToPx(context, 1.5f), accent);
                            g.setCornerRadius(cornerR);
                            row.setBackground(g);
                        } else {
                            android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable();
                            g.setColor(0xFF0F172A);
                            g.setStroke(ThemeHelper.dpToPx(context, 1f), 0xFF1E293B);
                            g.setCornerRadius(cornerR);
                            row.setBackground(g);
                        }

                        // Badge — shown when set; accent styling when focused or active
                        if (badgeTv != null) {
                            if (item.badge != null && !item.badge.isEmpty()) {
                                badgeTv.setText(item.badge);
                                badgeTv.setVisibility(View.VISIBLE);
                                android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
                                bg.setCornerRadius(ThemeHelper.dpToPx(context, 6));
                                // The badge counts as active when the item is selected or its text
                                // contains one of three upper-case markers; contains is
                                // case-sensitive, so lower-case markers do not count.
                                boolean isActif = item.isSelected
                                        || item.badge.contains("ACTIEF")
                                        || item.badge.contains("GEPIND")
                                        || item.badge.contains("AAN");
                                // Focus wins over active; active badges use the accent at alpha
                                // 0x2E, about 18% opacity, with accent-colored text.
                                if (isFocused) {
                                    bg.setColor(accent);
                                    bg.setStroke(0, 0);
                                    badgeTv.setTextColor(contrastText);
                                } else if (isActif) {
                                    bg.setColor((accent & 0x00FFFFFF) | 0x2E000000);
                                    bg.setStroke(ThemeHelper.dpToPx(context, 1), accent);
                                    badgeTv.setTextColor(accent);
                                } else {
                                    bg.setColor(0xFF1A2436);
                                    bg.setStroke(ThemeHelper.dpToPx(context, 1), 0xFF2A3A52);
                                    badgeTv.setTextColor(0xFFCBD5E1);
                                }
                                badgeTv.setBackground(bg);
                            } else {
                                badgeTv.setVisibility(View.GONE);
                            }
                        }

                        // Title
                        if (titleTv != null) {
                            titleTv.setText(item.title != null ? item.title : "");
                            if (isFocused) {
                                titleTv.setTextColor(0xFFFFFFFF);
                            } else if (item.isSelected) {
                                titleTv.setTextColor(0xFFFFFFFF);
                            } else {
                                titleTv.setTextColor(0xFFF8FAFC);
                            }
                        }

                        if (subtitleTv != null) {
                            String itemSub = item.subtitle;
                            // Whitespace-only subtitles are hidden, and shown ones are trimmed.
                            if (itemSub != null && !itemSub.trim().isEmpty()) {
                                subtitleTv.setText(itemSub.trim());
                                subtitleTv.setVisibility(View.VISIBLE);
                                if (isFocused) {
                                    subtitleTv.setTextColor(0xFFE2E8F0);
                                } else if (item.isSelected) {
                                    subtitleTv.setTextColor(0xFFCBD5E1);
                                } else {
                                    subtitleTv.setTextColor(0xFF94A3B8);
                                }
                            } else {
                                subtitleTv.setVisibility(View.GONE);
                            }
                        }

                        // AAN tag
                        if (aanTv != null) {
                            // The tag text is set here, replacing the layout's own text; it uses
                            // the accent when the row is focused and a fixed color otherwise.
                            if (item.isSelected) {
                                aanTv.setVisibility(View.VISIBLE);
                                aanTv.setText("AAN");
                                if (isFocused) {
                                    aanTv.setTextColor(accent);
                                } else {
                                    aanTv.setTextColor(0xFF10B981);
                                }
                            } else {
                                aanTv.setVisibility(View.GONE);
                            }
                        }

                        return row;
                    }
                }
                final CardListAdapter adapter = new CardListAdapter();
                adapterRef[0] = adapter;
                lv.setAdapter(adapter);
                // Applied before show and again in the post-show task, because the list may not be
                // laid out yet at this point.
                lv.setSelection(startPos);
                // Selection changes from D-pad movement move the highlighted row through
                // setFocusedPosition.
                lv.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                        adapter.setFocusedPosition(position);
                    }

                    @Override
                    public void onNothingSelected(android.widget.AdapterView<?> parent) { }
                });
                
                // Touch clicks arrive here; the range check ignores positions outside the list,
                // and the dialog stays open unless the listener dismisses it.
                lv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                        if (listener != null && position >= 0 && position < items.size()) {
                            listener.onItemClick(dialog, items.get(position), position);
                        }
                    }
                });
                // Confirm keys are handled here instead of by the ListView's own click, so
                // choosing needs a full press and release inside the list: the press is consumed
                // and remembered, and only a release after such a press fires the listener. A
                // stray release, such as the one from the key that opened the dialog, is consumed
                // without effect.
                lv.setOnKeyListener(new android.view.View.OnKeyListener() {
                    // Only fire on the confirm UP whose DOWN reached this list.
                    private boolean mConfirmDown = false;
                    @Override
                    public boolean onKey(android.view.View v, int keyCode, android.view.KeyEvent event) {
                        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                            if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
                                // Uses the ListView selection and falls back to the adapter's
                                // remembered row when nothing is selected (-1).
                                int pos = lv.getSelectedItemPosition();
                                if (pos < 0) {
                                    pos = adapter.getFocusedPosition();
                                }
                                // At last item -> go to close button
                                if (pos >= items.size() - 1) {
                                    // Example with 4 items: Down on row 3 goes to close, while on
                                    // row 2 the ListView moves to row 3. With close hidden, Down
                                    // on the last row is left to the ListView.
                                    if (closeRef != null && closeRef.getVisibility() == android.view.View.VISIBLE) {
                                        closeRef.requestFocus();
                                        return true;
                                    }
                                }
                            } else if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
                                // D-pad left jumps to the close button
                                if (closeRef != null && closeRef.getVisibility() == android.view.View.VISIBLE) {
                                    closeRef.requestFocus();
                                    return true;
                                }
                            } else if (KeyUtils.isConfirmKey(keyCode)) {
                                mConfirmDown = true;
                                return true;
                            }
                        } else if (event.getAction() == android.view.KeyEvent.ACTION_UP) {
                            if (KeyUtils.isConfirmKey(keyCode)) {
                                if (mConfirmDown) {
                                    mConfirmDown = false;
                                    // Same fallback chain as Down, ending with startPos clamped
                                    // into range for a non-empty list; the listener runs only for
                                    // a position inside the list and with a listener present.
                                    int pos = lv.getSelectedItemPosition();
                                    if (pos < 0) pos = adapter.getFocusedPosition();
                                    if (pos < 0 && !items.isEmpty()) pos = Math.max(0, Math.min(startPos, items.size() - 1));
                                    if (pos >= 0 && pos < items.size() && listener != null) {
                                        listener.onItemClick(dialog, items.get(pos), pos);
                                    }
                                    return true;
                                }
                                mConfirmDown = false;
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }

            // Size the list to its items, capped at 65% of the screen height.
            try {
                // Sizes the list to its rows before showing: 54 dp per row plus 16 dp, capped at
                // 65% of the screen height. Example at density 2 on 1080 px: 5 items give 5 × 108
                // + 32 = 572 px, below the 702 px cap, while 12 items give 1328 px and are capped
                // to 702 px.
                android.util.DisplayMetrics dm = context.getResources().getDisplayMetrics();
                int itemCount = items != null ? items.size() : 0;
                int itemHeight = (int)(54.0f * dm.density);
                int totalListHeight = itemCount * itemHeight + (int)(16.0f * dm.density);
                int maxAllowed = (int)(dm.heightPixels * 0.65f);
                // show() runs constrainScrollableViews again, so unless the list has a
                // LinearLayout weight, a height above that pass's own cap is lowered further.
                int finalHeight = Math.min(totalListHeight, maxAllowed);
                if (lv != null) {
                    android.view.ViewGroup.LayoutParams lp = lv.getLayoutParams();
                    if (lp != null) { lp.height = finalHeight; lv.setLayoutParams(lp); }
                }
            } catch (Exception e) {}

            dialog.show();

            if (lv != null) {
                lv.post(new Runnable() {
                    @Override
                    public void run() {
                        // Scrolls to the top first, then selects startPos and syncs the adapter
                        // highlight, then focuses the list; running after show lets the selection
                        // apply to a laid-out list.
                        lv.setSelectionFromTop(0, 0);
                        if (items != null && startPos >= 0 && startPos < items.size()) {
                            if (adapterRef[0] != null) adapterRef[0].setFocusedPosition(startPos);
                            lv.setSelection(startPos);
                        }
                        lv.requestFocus();
                    }
                });
            }

            return dialog;
        } catch (Throwable t) {
            Log.e("DialogHelper", "Error in showCardListDialog", t);
            return null;
        }
    }

    /** Common abstract adapter type for card-list dialogs. */
    private static abstract class CardAdapterBase extends android.widget.BaseAdapter {
        /**
         * Lets code outside the block that declares the local adapter class read and set the
         * highlighted row.
         */
        abstract void setFocusedPosition(int pos);
        abstract int getFocusedPosition();
    }

    /**
     * Called while the card list is still showing; implementations dismiss it themselves when
     * needed.
     */
    public interface OnCardListItemClickListener {
        void onItemClick(Dialog dialog, CardListItem item, int position);
    }

    /**
     * Receives the index into the original array and that entry's text, after the dialog was
     * dismissed.
     */
    public interface OnSingleChoiceSelectedListener {
        void onSelected(int position, String text);
    }

    /** Simple yes/no dialog using the confirmation card layout. */
    public static Dialog showConfirmDialog(Context context, String title, String message, String positiveText, String negativeText,
            OnConfirmListener onConfirm, OnCancelListener onCancel) {
        // Uses the confirmation card but hands the dialog to the callbacks: a non-null callback
        // owns dismissal, and only a null one makes the button dismiss here. Null title, message
        // and labels keep the layout's text, and no accent bar or text colors are applied.
        if (isActivityDestroyedOrFinishing(context)) return null;
        try {
            final Dialog dialog = new SafeTvDialog(context, ThemeHelper.getDialogThemeStyleRes(context));
            dialog.setContentView(R.layout.dialog_confirm_card);
            setupCustomDialog(dialog);

            android.widget.TextView titleTv = dialog.findViewById(R.id.tv_confirm_title);
            android.widget.TextView msgTv = dialog.findViewById(R.id.tv_confirm_message);
            android.widget.Button btnPos = dialog.findViewById(R.id.btn_confirm_positive);
            android.widget.Button btnNeg = dialog.findViewById(R.id.btn_confirm_negative);

            if (titleTv != null && title != null) titleTv.setText(title);
            if (msgTv != null && message != null) msgTv.setText(message);

            if (btnPos != null) {
                if (positiveText != null) btnPos.setText(positiveText);
                ThemeHelper.applyThemeToButton(btnPos, true);
                btnPos.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override public void onClick(android.view.View v) {
                        markDialogDismissed();
                        if (onConfirm != null) onConfirm.onConfirm(dialog);
                        else {
                            try { dialog.dismiss(); } catch (Exception e) {}
                        }
                    }
                });
                // Focus is requested before show(); the show-time focus pass of enhanceDialogForTv
                // runs later.
                btnPos.requestFocus();
            }
            if (btnNeg != null) {
                if (negativeText != null) btnNeg.setText(negativeText);
                ThemeHelper.applyThemeToButton(btnNeg, false);
                // 0 is View.VISIBLE, so the negative button is shown even when negativeText is
                // null.
                btnNeg.setVisibility(0);
                btnNeg.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override public void onClick(android.view.View v) {
                        markDialogDismissed();
                        if (onCancel != null) onCancel.onCancel(dialog);
                        else {
                            try { dialog.dismiss(); } catch (Exception e) {}
                        }
                    }
                });
            }

            // D-pad left/right between buttons
            if (btnPos != null && btnNeg != null) {
                // Wired only when both buttons exist; Left and Right presses toggle between them.
                View.OnKeyListener nav = new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            if (v == btnPos && btnNeg.getVisibility() == View.VISIBLE) { btnNeg.requestFocus(); return true; }
                            if (v == btnNeg && btnPos.getVisibility() == View.VISIBLE) { btnPos.requestFocus(); return true; }
                        }
                        return false;
                    }
                };
                btnPos.setOnKeyListener(nav);
                btnNeg.setOnKeyListener(nav);
            }

            dialog.show();
            return dialog;
        } catch (Throwable t) {
            Log.e("DialogHelper", "Error in showConfirmDialog", t);
            return null;
        }
    }

    /**
     * Receives the still-showing dialog; the implementation decides whether to dismiss it.
     */
    public interface OnConfirmListener {
        void onConfirm(Dialog dialog);
    }

    /**
     * Receives the still-showing dialog; when this listener is set, the button does not dismiss
     * it.
     */
    public interface OnCancelListener {
        void onCancel(Dialog dialog);
    }
}
