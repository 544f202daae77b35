package eu.dorvato.app.data.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Performance benchmark utility for DorvaTo.
 * Tracks startup times, list open latencies, and memory footprint against quality targets.
 * (Koude start ≤ 2 sec, Lijsten openen ≤ 1 sec, Live First Frame ≤ 1 sec, Stressbestendig 50+ zaps).
 */
public class AppPerformanceBenchmark {

    private static final String TAG = "DorvaTo_Benchmark";
    
    // Quality targets
    public static final long TARGET_COLD_START_MS = 2000;
    public static final long TARGET_LIST_OPEN_MS = 1000;
    public static final long TARGET_MAX_HEAP_MB = 180;
    public static final int TARGET_STRESS_ZAPS = 50;
    public static final long TARGET_LIVE_FIRST_FRAME_MS = 1000;

    private static long tAppCreate = 0;
    private static long tMainReady = 0;

    private static final ConcurrentHashMap<String, Long> sLastListOpenMs = new ConcurrentHashMap<>();
    private static final AtomicInteger sZapStressCount = new AtomicInteger(0);

    private static long lastSyncDurationMs = 0;
    private static int lastSyncChannels = 0;

    /**
     * Marks when the application creation begins.
     */
    public static void onAppCreate() {
        if (tAppCreate == 0) {
            tAppCreate = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Marks when the main launcher activity has fully started/rendered.
     */
    public static void onMainActivityReady() {
        if (tMainReady == 0 && tAppCreate > 0) {
            tMainReady = SystemClock.elapsedRealtime();
            long coldStartTotal = tMainReady - tAppCreate;
            Log.i(TAG, String.format(Locale.US, 
                "[KWALITEITSLAT] Koude start gereed: %d ms (Doel: < %d ms) - %s",
                coldStartTotal, TARGET_COLD_START_MS, (coldStartTotal <= TARGET_COLD_START_MS ? "VOLDAAN" : "AANDACHT")));
        }
    }

    /**
     * Records the time taken to open a list.
     */
    public static void recordListOpen(String listName, long durationMs) {
        if (listName == null) return;
        sLastListOpenMs.put(listName, durationMs);
        Log.i(TAG, String.format(Locale.US,
            "[KWALITEITSLAT] Lijst '%s' geopend in: %d ms (Doel: < %d ms) - %s",
            listName, durationMs, TARGET_LIST_OPEN_MS, (durationMs <= TARGET_LIST_OPEN_MS ? "VOLDAAN" : "AANDACHT")));
    }

    public static long getLastListOpenMs(String listName) {
        Long val = sLastListOpenMs.get(listName);
        return val != null ? val : 0;
    }

    /**
     * Records how long the channel list synchronization took.
     */
    public static void recordSyncComplete(long durationMs, int channelCount) {
        lastSyncDurationMs = durationMs;
        lastSyncChannels = channelCount;
        Log.i(TAG, String.format(Locale.US,
            "[KWALITEITSLAT] Sync voltooid in %d ms voor %d zenders",
            durationMs, channelCount));
    }

    /**
     * Records a zap/channel change for stress test monitoring.
     */
    public static int incrementZapCount() {
        int count = sZapStressCount.incrementAndGet();
        Log.d(TAG, "[STRESS_TEST] Zap count: " + count + " / " + TARGET_STRESS_ZAPS);
        return count;
    }

    public static int getZapStressCount() {
        return sZapStressCount.get();
    }

    public static void resetZapStressCount() {
        sZapStressCount.set(0);
    }

    /**
     * Returns the current used heap memory in MB.
     */
    public static long getUsedMemoryMb() {
        Runtime rt = Runtime.getRuntime();
        long usedBytes = rt.totalMemory() - rt.freeMemory();
        return usedBytes / (1024 * 1024);
    }

    /**
     * Checks if the device is categorized as a low-RAM device.
     */
    public static boolean isLowRamDevice(Context ctx) {
        if (ctx == null) return false;
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                return am.isLowRamDevice();
            }
        } catch (Exception ignored) {}
        // Fallback to heap limit check
        long maxMemoryMb = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        return maxMemoryMb < 192; // Less than 192 MB max heap is considered low-RAM
    }

    /**
     * Gets a summary of the current performance baseline.
     */
    public static String getBaselineSummary() {
        return String.format(Locale.US,
            "Opstart: %d ms | Zap: %d ms | Geheugen: %d MB | Sync: %d ms (%d ch) | Zaps: %d",
            getColdStartMs(),
            ZapSpeedTracker.getLastTotalMs(),
            getUsedMemoryMb(),
            lastSyncDurationMs,
            lastSyncChannels,
            sZapStressCount.get());
    }

    public static long getColdStartMs() {
        if (tAppCreate > 0 && tMainReady > 0) {
            return tMainReady - tAppCreate;
        }
        return 0;
    }
}
