/*
 * Stores the server's last licence answer and derives the plan states from it. syncWithServer
 * sends the app's MAC and pairing code to LeadPortalApi.checkDeviceStatus, and on success
 * applyServerStatus writes every field to the "dorvato_licence" prefs. The query methods read only
 * those prefs. isActive gates the trial, one-year and unlimited checks, and an error leaves the
 * stored values untouched.
 */
package eu.dorvato.app.data.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import eu.dorvato.app.DorvaToApp;

/**
 * Keeps the last licence status the server sent (prefs file "dorvato_licence") and answers only
 * from it. Without a stored status nothing is active: there is no local trial and no clock-based
 * grace. A device counts as active only when the server said "trial" or "active" and not expired.
 */
public class TrialManager {

    private static final String PREFS = "dorvato_licence";
    private static final String KEY_EXPIRED = "expired";
    private static final String KEY_TRIAL = "trial";
    private static final String KEY_EXP_DATE = "exp_date";
    private static final String KEY_EXPIRES_AT = "expires_at";
    private static final String KEY_DAYS = "days_left";
    private static final String KEY_DEVICE_STATUS = "device_status";
    private static final String KEY_PLAN_TYPE = "plan_type";

    /** Asks the server for the device status, stores it, then runs onDone on the main thread (also on error). */
    public static void syncWithServer(Context context, Runnable onDone) {
        // The application context is kept so that the callback, which runs later, does not hold on
        // to the caller's context.
        Context app = context != null ? context.getApplicationContext() : null;
        DorvaToApp dorvaTo = DorvaToApp.getInstance();
        String mac = dorvaTo != null ? dorvaTo.getMacAddress() : null;
        // Without a context or a MAC no request is made, but onDone is still posted to the main
        // thread, so the caller gets it in every path.
        if (app == null || mac == null || mac.trim().isEmpty()) {
            if (onDone != null) new Handler(Looper.getMainLooper()).post(onDone);
            return;
        }
        // The client calls only onStatusDetails or onError, each on the main thread, so the two
        // onStatus overloads stay empty and onDone runs once there.
        LeadPortalApi.checkDeviceStatus(mac, dorvaTo.getDevicePairingCode(), new LeadPortalApi.StatusCallback() {
            @Override
            public void onStatus(boolean expired, boolean trial, String expDate, int days, boolean hasPortal) {
                // The client reports through onStatusDetails only
            }

            @Override
            public void onStatus(boolean expired, boolean trial, String expDate, int days, boolean hasPortal, String deviceStatus) {
            }

            @Override
            public void onStatusDetails(boolean expired, boolean trial, String expDate, String expiresAt, int days,
                                        boolean hasPortal, String deviceStatus, String planType) {
                applyServerStatus(app, expired, trial, expDate, expiresAt, days, hasPortal, deviceStatus, planType);
                if (onDone != null) onDone.run();
            }

            @Override
            public void onError(String error) {
                // The stored status stays as it was.
                if (onDone != null) onDone.run();
            }
        });
    }

    public static void applyServerStatus(Context context, boolean expired, boolean trial, String expDate, String expiresAt,
                                         int days, boolean hasPlaylist, String deviceStatus, String planType) {
        if (context == null) return;
        // Status and plan are trimmed and lower-cased so the equals checks below match, for
        // example " Active " becomes "active". A negative days value such as -3 is stored as 0.
        prefs(context).edit()
                .putBoolean(KEY_EXPIRED, expired)
                .putBoolean(KEY_TRIAL, trial)
                .putString(KEY_EXP_DATE, expDate != null ? expDate : "")
                .putString(KEY_EXPIRES_AT, expiresAt != null ? expiresAt : "")
                .putInt(KEY_DAYS, Math.max(0, days))
                .putString(KEY_DEVICE_STATUS, deviceStatus != null ? deviceStatus.trim().toLowerCase() : "")
                .putString(KEY_PLAN_TYPE, planType != null ? planType.trim().toLowerCase() : "")
                .apply();
    }

    public static boolean isTrialExpired(Context context) {
        if (context == null) return false;
        SharedPreferences p = prefs(context);
        // Either source marks expiry: an expired flag of false with a status of "expired" still
        // returns true.
        return p.getBoolean(KEY_EXPIRED, false) || "expired".equals(p.getString(KEY_DEVICE_STATUS, ""));
    }

    public static boolean isTrialActive(Context context) {
        if (!isActive(context)) return false;
        SharedPreferences p = prefs(context);
        // Requires isActive first. With status "active" and the trial flag true, the device counts
        // as trial, not as a paid plan.
        return p.getBoolean(KEY_TRIAL, false) || "trial".equals(p.getString(KEY_DEVICE_STATUS, ""));
    }

    /** A paid plan that is not unlimited counts as the one-year plan. */
    public static boolean isOneYearActive(Context context) {
        // With status "active", trial false and plan "1_year" this is true. With plan "lifetime"
        // or "unlimited", isUnlimitedActive is true instead.
        return isActive(context) && !isTrialActive(context) && !isUnlimitedPlan(context);
    }

    public static boolean isUnlimitedActive(Context context) {
        return isActive(context) && !isTrialActive(context) && isUnlimitedPlan(context);
    }

    /** The server's expiry date, else its expires_at, else "". */
    public static String getExpirationDate(Context context) {
        if (context == null) return "";
        SharedPreferences p = prefs(context);
        String date = p.getString(KEY_EXP_DATE, "");
        return date != null && !date.isEmpty() ? date : p.getString(KEY_EXPIRES_AT, "");
    }

    public static int getDaysRemaining(Context context) {
        if (context == null) return 0;
        return prefs(context).getInt(KEY_DAYS, 0);
    }

    private static boolean isActive(Context context) {
        if (context == null || isTrialExpired(context)) return false;
        SharedPreferences p = prefs(context);
        String status = p.getString(KEY_DEVICE_STATUS, "");
        // Any other status, such as "unknown", or "" when nothing has been stored yet, means not
        // active.
        return "active".equals(status) || "trial".equals(status);
    }

    private static boolean isUnlimitedPlan(Context context) {
        String plan = prefs(context).getString(KEY_PLAN_TYPE, "");
        // The plan is compared in the lower-cased form that applyServerStatus stores.
        return "unlimited".equals(plan) || "lifetime".equals(plan);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
