/*
 * Times each channel switch in shared static state, with every method synchronized on the class.
 * onZapStart clears the phase timestamps and sets active. onPrepare, onNetworkResponse and
 * onPlaybackReady then each record only their first call, and only while active.
 * onRenderedFirstFrame derives the total, network and decode/render durations, stores them for the
 * getters and clears active. Each step is logged with the "[ZAP_METING]" prefix.
 */
package eu.dorvato.app.data.util;

import android.os.SystemClock;
import android.util.Log;

/**
 * Real-time Zap Speed Tracker voor DorvaTo.
 * Meet de precieze stappen en duur van het omschakelen van kanalen (zap).
 * Log deze waarden met "ZAP_METING" voor eenvoudige Logcat-filtering.
 */
public class ZapSpeedTracker {

    private static final String TAG = "DorvaTo_ZapSpeed";

    // Actieve tijdstippen van de huidige zap
    private static long t0ZapStart = 0;
    private static long t1Prepare = 0;
    private static long t2NetworkResponse = 0;
    private static long t3DecodedReady = 0;
    private static long t4FirstFrame = 0;

    private static long lastTotalMs = 0;
    private static long lastNetworkMs = 0;
    private static long lastDecodeRenderMs = 0;

    private static String currentChannelName = "";
    private static int currentChannelNum = 0;
    private static int currentStreamId = 0;
    private static boolean active = false;

    /**
     * Uses the monotonic elapsed-realtime clock, so intervals ignore wall-clock changes. It falls
     * back to the wall clock if that call throws or returns zero or less.
     */
    private static long nowMs() {
        try {
            long elapsed = SystemClock.elapsedRealtime();
            if (elapsed > 0) return elapsed;
        } catch (Throwable ignored) {}
        return System.currentTimeMillis();
    }

    /**
     * Markeert het begin van de zap-meting.
     */
    public synchronized static void onZapStart(String channelName, int channelNum, int streamId) {
        // The phase methods only stamp a value that is zero or less, so clearing all four here is
        // what lets the next zap record again.
        t0ZapStart = nowMs();
        t1Prepare = 0;
        t2NetworkResponse = 0;
        t3DecodedReady = 0;
        t4FirstFrame = 0;

        currentChannelName = channelName != null ? channelName : "Onbekend";
        currentChannelNum = channelNum;
        currentStreamId = streamId;
        active = true;

        // Wrapped so that a failure in the counter or in logging never stops the measurement from
        // starting.
        try {
            AppPerformanceBenchmark.incrementZapCount();
        } catch (Throwable ignored) {}

        try {
            Log.i(TAG, String.format("[ZAP_METING] T0: Zap gestart voor kanaal '%s' (#%d, id=%d)",
                    currentChannelName, currentChannelNum, currentStreamId));
        } catch (Throwable ignored) {}
    }

    /**
     * Markeert dat de speler is voorbereid (bijv. na setMediaItem en prepare).
     */
    public synchronized static void onPrepare() {
        if (!active) return;
        // Only the first prepare per zap counts, so repeated prepare callbacks within one switch
        // keep the earliest time.
        if (t1Prepare <= 0) {
            t1Prepare = nowMs();
            long diffMs = t1Prepare - t0ZapStart;
            try {
                Log.i(TAG, String.format("[ZAP_METING] T1: Speler voorbereid (setMediaItem + prepare): +%d ms", diffMs));
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Markeert de eerste netwerkrespons van de server.
     */
    public synchronized static void onNetworkResponse() {
        if (!active) return;
        if (t2NetworkResponse <= 0) {
            t2NetworkResponse = nowMs();
            long diffMs = t2NetworkResponse - t0ZapStart;
            try {
                Log.i(TAG, String.format("[ZAP_METING] T2: Eerste netwerkrespons ontvangen: +%d ms", diffMs));
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Markeert dat de speler STATE_READY heeft bereikt.
     */
    public synchronized static void onPlaybackReady() {
        if (!active) return;
        if (t3DecodedReady <= 0) {
            t3DecodedReady = nowMs();
            long diffMs = t3DecodedReady - t0ZapStart;
            try {
                Log.i(TAG, String.format("[ZAP_METING] T3: Speler STATE_READY (buffer gereed): +%d ms", diffMs));
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Markeert het echte zichtbaar maken van het eerste beeld op het scherm.
     */
    public synchronized static void onRenderedFirstFrame() {
        if (!active) return;
        if (t4FirstFrame <= 0) {
            t4FirstFrame = nowMs();
            long totalMs = t4FirstFrame - t0ZapStart;
            lastTotalMs = totalMs;

            // Bereken fasen
            if (t2NetworkResponse > 0 && t1Prepare > 0) {
                lastNetworkMs = t2NetworkResponse - t1Prepare;
            } else {
                lastNetworkMs = 0;
            }

            // Decode/render is measured from the network response when one was seen, otherwise
            // from prepare. For example, a response at +470 ms and the first frame at +900 ms give
            // 430 ms.
            lastDecodeRenderMs = t4FirstFrame - (t2NetworkResponse > 0 ? t2NetworkResponse : t1Prepare);

            try {
                Log.i(TAG, String.format(
                        "[ZAP_METING] T4: Beeld zichtbaar op scherm (onRenderedFirstFrame): +%d ms " +
                        "[TOTAAL: %d ms | Netwerk: %d ms | Decoder & Render: %d ms] - Kanaal '%s'",
                        totalMs, lastTotalMs, lastNetworkMs, lastDecodeRenderMs, currentChannelName));
            } catch (Throwable ignored) {}

            // Clearing active freezes the results, so later callbacks are ignored until the next
            // onZapStart.
            active = false;
        }
    }

    /**
     * The getters return the last completed zap. These values are not cleared by reset or
     * onZapStart, only overwritten by the next first frame.
     */
    public synchronized static long getLastTotalMs() { return lastTotalMs; }
    public synchronized static long getLastNetworkMs() { return lastNetworkMs; }
    public synchronized static long getLastDecodeRenderMs() { return lastDecodeRenderMs; }
    public synchronized static boolean isActive() { return active; }

    /**
     * Cancels the zap in progress without touching the last completed results.
     */
    public synchronized static void reset() {
        active = false;
        t0ZapStart = 0;
        t1Prepare = 0;
        t2NetworkResponse = 0;
        t3DecodedReady = 0;
        t4FirstFrame = 0;
    }
}
