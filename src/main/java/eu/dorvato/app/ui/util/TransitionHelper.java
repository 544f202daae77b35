/*
 * Plays the app's custom activity animations: a fade-slide pair for ordinary opening and closing,
 * and a slide-from-right pair over a dimming fade for drawer-style screens. Each method ignores a
 * null activity and uses overrideActivityTransition with an OPEN or CLOSE type on API 34 and
 * later, or overridePendingTransition on older releases. Any exception is swallowed, so a caller
 * never fails because of an animation.
 */
package eu.dorvato.app.ui.util;

import android.app.Activity;
import android.os.Build;

import eu.dorvato.app.R;

public final class TransitionHelper {

    private TransitionHelper() {}

    public static void applyEnterTransition(Activity activity) {
        if (activity == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, R.anim.activity_fade_in_slide, R.anim.activity_fade_out);
            } else {
                // overridePendingTransition only takes effect when it is called right after
                // startActivity or finish, so on these releases the call order at the caller
                // matters.
                activity.overridePendingTransition(R.anim.activity_fade_in_slide, R.anim.activity_fade_out);
            }
        } catch (Exception ignored) {}
    }

    public static void applyExitTransition(Activity activity) {
        if (activity == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, R.anim.activity_pop_fade_in, R.anim.activity_pop_fade_out_slide);
            } else {
                activity.overridePendingTransition(R.anim.activity_pop_fade_in, R.anim.activity_pop_fade_out_slide);
            }
        } catch (Exception ignored) {}
    }

    public static void applyDrawerEnterTransition(Activity activity) {
        if (activity == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, R.anim.slide_in_right, R.anim.anim_fade_out_dim);
            } else {
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.anim_fade_out_dim);
            }
        } catch (Exception ignored) {}
    }

    public static void applyDrawerExitTransition(Activity activity) {
        if (activity == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, R.anim.anim_fade_in_dim, R.anim.slide_out_right);
            } else {
                activity.overridePendingTransition(R.anim.anim_fade_in_dim, R.anim.slide_out_right);
            }
        } catch (Exception ignored) {}
    }
}
