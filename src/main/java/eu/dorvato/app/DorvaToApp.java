package eu.dorvato.app;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.work.Configuration;

import eu.dorvato.app.data.cache.ChannelResolutionCache;
import eu.dorvato.app.data.epg.IptvEpgManager;
import eu.dorvato.app.data.util.CrashLogger;
import eu.dorvato.app.ui.util.LocaleHelper;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Application class: device identity (MAC and pairing code sent to the licence server), the
 * parental PIN, the start-up initialisers, and WorkManager's configuration.
 */
public class DorvaToApp extends Application implements Configuration.Provider {

    private static final String PREFS = "dorvato_prefs";
    private static final String KEY_MAC = "device_mac";
    private static final String KEY_PAIRING_CODE = "device_pairing_code";
    public static final String KEY_PIN_CODE = "parental_pin";
    private static final String DEFAULT_PIN = "1234";
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static DorvaToApp instance;

    public static DorvaToApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            CrashLogger.logCrash(this, thread, error);
            if (previous != null) previous.uncaughtException(thread, error);
        });
        LocaleHelper.initOnAppStart(this);
        ChannelResolutionCache.init(this);
        IptvEpgManager.initOnAppStart(this);
    }

    /** WorkManager starts on its first use with this, as no library manifest with its start-up entry is merged. */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /** A MAC in the STB range, made once and kept, since Android hides the real one. */
    public String getMacAddress() {
        String mac = prefs().getString(KEY_MAC, null);
        if (mac == null) {
            byte[] b = new byte[3];
            new SecureRandom().nextBytes(b);
            mac = String.format(Locale.US, "00:1A:79:%02X:%02X:%02X", b[0], b[1], b[2]);
            prefs().edit().putString(KEY_MAC, mac).apply();
        }
        return mac;
    }

    /** Six characters, no dash: the code the user enters on the device portal. */
    public String getDevicePairingCode() {
        String code = prefs().getString(KEY_PAIRING_CODE, null);
        if (code == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            code = sb.toString();
            prefs().edit().putString(KEY_PAIRING_CODE, code).apply();
        }
        return code;
    }

    /** The parental PIN, "1234" until the user sets one. */
    public String getPinCode() {
        return prefs().getString(KEY_PIN_CODE, DEFAULT_PIN);
    }
}
