/*
 * Gives views a focus cue by animating their scale and elevation (translationZ) up when focused
 * and back to the resting values when not. apply uses the stronger card values and applyRow the
 * subtler row values, and both go through animateScaleAndElevation, which skips views already at
 * the target and cancels any running animation before it starts a new one. resetImmediate cancels
 * animation and snaps a view straight back to resting values, so a view does not keep a partly
 * animated zoom. Elevations are given in dp and turned into pixels from the view's display density
 * at call time.
 */
package eu.dorvato.app.ui.util;

import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;

public class FocusZoom {

    /**
     * A scale of 1.0 with zero elevation is the resting state that both the unfocused animations
     * and resetImmediate return to.
     */
    private static final float SCALE_DEFAULT = 1.0f;
    private static final float SCALE_CARD_FOCUSED = 1.05f;
    private static final float SCALE_ROW_FOCUSED = 1.02f;

    private static final float ELEVATION_DEFAULT = 0f;
    /**
     * Elevations are in dp; animateScaleAndElevation converts them to pixels.
     */
    private static final float ELEVATION_CARD_FOCUSED = 8f;
    private static final float ELEVATION_ROW_FOCUSED = 5f;

    /**
     * Duration shared by card and row animations.
     */
    private static final long DURATION_MS = 110L;
    private static final DecelerateInterpolator INTERPOLATOR = new DecelerateInterpolator();

    /**
     * Reset this view immediately (no animation) so that it does not keep
     * residual focus-zoom transforms.
     */
    public static void resetImmediate(View v) {
        if (v == null) return;
        // Stop any in-flight animation so we don't restore mid-range values
        v.animate().cancel();
        // Each property is written only when it differs by more than 0.001, so resetting a view
        // already at rest sets nothing.
        if (Math.abs(v.getScaleX() - SCALE_DEFAULT) > 0.001f) {
            v.setScaleX(SCALE_DEFAULT);
        }
        if (Math.abs(v.getScaleY() - SCALE_DEFAULT) > 0.001f) {
            v.setScaleY(SCALE_DEFAULT);
        }
        if (Math.abs(v.getTranslationZ() - ELEVATION_DEFAULT) > 0.001f) {
            v.setTranslationZ(ELEVATION_DEFAULT);
        }
    }

    /** Card/tile niveau focus-zoom. */
    public static void apply(View v, boolean focused) {
        if (v == null) return;
        animateScaleAndElevation(v, focused ? SCALE_CARD_FOCUSED : SCALE_DEFAULT,
            focused ? ELEVATION_CARD_FOCUSED : ELEVATION_DEFAULT);
    }

    /** Row/sectie niveau focus-zoom (subtieler). */
    public static void applyRow(View v, boolean focused) {
        if (v == null) return;
        animateScaleAndElevation(v, focused ? SCALE_ROW_FOCUSED : SCALE_DEFAULT,
            focused ? ELEVATION_ROW_FOCUSED : ELEVATION_DEFAULT);
    }

    private static void animateScaleAndElevation(View v, float targetScale, float targetElevationDp) {
        // Example: 8 dp on a screen with density 2.0 gives a target of 16 px for translationZ.
        float density = v.getResources().getDisplayMetrics().density;
        float targetElevationPx = targetElevationDp * density;

        // Skip if already at the final values.
        boolean scaleUnchanged = Math.abs(v.getScaleX() - targetScale) < 0.001f
            && Math.abs(v.getScaleY() - targetScale) < 0.001f;
        // The same 0.001 tolerance is used so repeated focus events for an unchanged state do not
        // restart the animation.
        boolean elevUnchanged = Math.abs(v.getTranslationZ() - targetElevationPx) < 0.001f;
        if (scaleUnchanged && elevUnchanged) {
            return;
        }

        // Cancelling first lets a new target take over from the current mid-animation values
        // instead of running alongside the old animation.
        v.animate().cancel();
        ViewPropertyAnimator anim = v.animate()
            .scaleX(targetScale)
            .scaleY(targetScale);

        // Elevation is animated on the same animator, so scale and elevation share one duration
        // and interpolator.
        anim.translationZ(targetElevationPx);

        anim.setDuration(DURATION_MS)
            .setInterpolator(INTERPOLATOR)
            .start();
    }
}
