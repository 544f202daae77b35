/*
 * Records live HTTP streams to files on an Android device, with one background thread per
 * recording id. Start and stop intents carrying a "recording_id" extra add or stop threads in a
 * shared concurrent map. Each thread appends the stream to the recording's file, reports progress
 * to RecordingManager, and retries a failed connection. When it finishes, it writes the final
 * status to the database and removes itself from the map. The foreground notification lists every
 * active thread and is rebuilt after each command; when the map empties, the service leaves the
 * foreground and stops itself, and a partial wake lock is held from onCreate until onDestroy.
 */
package eu.dorvato.app.data.recording;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import eu.dorvato.app.R;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Recording;
import eu.dorvato.app.ui.player.PlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecordingService extends Service {

    private static final String TAG = "RecordingService";
    private static final String CHANNEL_ID = "dorvato_pvr_recordings";
    private static final int NOTIFICATION_ID = 88991;

    /**
     * Both actions are only acted on when the intent also carries a non-null "recording_id" string
     * extra.
     */
    public static final String ACTION_START_RECORDING = "eu.dorvato.action.START_RECORDING";
    public static final String ACTION_STOP_RECORDING = "eu.dorvato.action.STOP_RECORDING";

    /**
     * Keyed by recording id and shared between the main thread, which handles commands, and the
     * worker threads, which remove their own entry when done; ConcurrentHashMap iteration stays
     * valid while entries change underneath.
     */
    private final Map<String, WorkerThread> workers = new ConcurrentHashMap<>();
    private PowerManager.WakeLock wakeLock;
    /**
     * Written by onStartCommand and read by worker threads, so it is volatile; stopSelf(int) only
     * stops the service if this is still the most recent start id.
     */
    private volatile int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        acquireWakeLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent returns early without touching the workers or the notification.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        String recordingId = intent.getStringExtra("recording_id");

        if (ACTION_START_RECORDING.equals(action) && recordingId != null) {
            startWorker(recordingId);
        } else if (ACTION_STOP_RECORDING.equals(action) && recordingId != null) {
            stopWorker(recordingId);
        }

        // Stored before updateNotification so that, if there are no workers, stopSelf uses this
        // command's id.
        lastStartId = startId;
        updateNotification();

        return START_NOT_STICKY;
    }

    /**
     * A repeated start for an id that already has a worker is a no-op; being synchronized with
     * stopWorker keeps the check and the put from interleaving with a removal.
     */
    private synchronized void startWorker(String recordingId) {
        if (workers.containsKey(recordingId)) {
            return;
        }

        Recording r = RecordingManager.getInstance(this).getRecordingById(recordingId);
        // An unknown id starts nothing, and the following updateNotification stops the service if
        // no other worker exists.
        if (r == null) {
            Log.e(TAG, "Recording not found for id: " + recordingId);
            return;
        }

        WorkerThread worker = new WorkerThread(r);
        workers.put(recordingId, worker);
        worker.start();
    }

    private synchronized void stopWorker(String recordingId) {
        // Removing the entry first makes the worker's own later removal a no-op; stopRecording
        // only signals, and the thread still finalizes its file and database row afterwards.
        WorkerThread worker = workers.remove(recordingId);
        if (worker != null) {
            worker.stopRecording();
        }

        if (workers.isEmpty()) {
            stopForeground(true);
            stopSelf();
        } else {
            updateNotification();
        }
    }

    private void updateNotification() {
        // With no workers there is nothing to show, so the foreground state is dropped and the
        // service ends.
        if (workers.isEmpty()) {
            stopForeground(true);
            stopSelf(lastStartId);
            return;
        }

        // The content text joins each worker as "Channel (Title)" in map iteration order, e.g. two
        // workers give "A (News), B (Film)".
        StringBuilder titleBuilder = new StringBuilder("DorvaTo Opname Actief");
        StringBuilder textBuilder = new StringBuilder();
        for (WorkerThread wt : workers.values()) {
            if (textBuilder.length() > 0) {
                textBuilder.append(", ");
            }
            textBuilder.append(wt.recording.getChannelName()).append(" (").append(wt.recording.getProgramTitle()).append(")");
        }

        String text = textBuilder.toString();
        
        Intent notificationIntent = new Intent(this, PlayerActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping opens PlayerActivity, and SINGLE_TOP reuses an instance already on top.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(titleBuilder.toString())
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_dorvato_logo)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setColor(0xFFE50914)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();

        try {
            // Reusing the same notification id replaces the previous notification, so a single
            // entry lists all recordings; any exception is swallowed so a refused foreground start
            // does not crash the command.
            startForeground(NOTIFICATION_ID, notification);
        } catch (Throwable t) {
            // Ignore on startup failure of foreground services
        }
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26; on older versions the builder's channel id has no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "DorvaTo Opnames (PVR)",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Meldingen voor actieve en geplande TV opnames");
            channel.enableLights(true);
            channel.setLightColor(0xFFFF0000);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }

    /**
     * On any failure wakeLock stays null, which onDestroy checks before releasing.
     */
    private void acquireWakeLock() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DorvaTo:RecordingWakeLock");
                // The partial wake lock keeps the CPU running with the screen off; it is released
                // in onDestroy.
                wakeLock.acquire();
            }
        } catch (Throwable ex) {
            // Ignore
        }
    }

    @Override
    public void onDestroy() {
        // Workers are signalled but not joined, so their finalization may run after onDestroy
        // returns.
        for (WorkerThread wt : workers.values()) {
            wt.stopRecording();
        }
        workers.clear();
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Throwable ignored) {}
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * One thread per recording: a reconnect loop writes the stream, then a single finalization
     * step records the outcome.
     */
    private class WorkerThread extends Thread {
        private final Recording recording;
        /**
         * Starts true and is cleared only by stopRecording; both loops in run check it.
         */
        private final AtomicBoolean isRunning = new AtomicBoolean(true);

        public WorkerThread(Recording recording) {
            super("RecordingWorker-" + recording.getId());
            this.recording = recording;
        }

        public void stopRecording() {
            isRunning.set(false);
            interrupt(); // Wakes the thread from a retry sleep
        }

        @Override
        public void run() {
            String streamUrl = recording.getChannelUrl();
            File outputFile = new File(recording.getFilePath());
            long startTime = System.currentTimeMillis();
            // The scheduled end is used only if it is still in the future; otherwise the recording
            // is capped at four hours, i.e. startTime + 14,400,000 ms.
            long endMs = recording.getEndMs() > startTime ? recording.getEndMs() : (startTime + (4 * 60 * 60 * 1000L));

            // An existing file's length becomes the resume offset, used for the Range header and
            // continued by appending.
            long currentFileSize = outputFile.exists() ? outputFile.length() : 0;
            InputStream inputStream = null;
            FileOutputStream fos = null;
            HttpURLConnection connection = null;

            long lastNotifyTime = System.currentTimeMillis();
            int reconnectTries = 0;

            // Ends when stopped, when endMs passes, or after three failed attempts, whichever
            // comes first.
            while (isRunning.get() && System.currentTimeMillis() < endMs && reconnectTries < 3) {
                try {
                    URL url = new URL(streamUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(20000);
                    connection.setReadTimeout(30000);
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36");
                    connection.setRequestProperty("Accept", "*/*");
                    connection.setRequestProperty("Connection", "Keep-Alive");

                    if (currentFileSize > 0 && outputFile.exists()) {
                        // With 1,048,576 bytes already on disk this asks for "bytes=1048576-"; a
                        // 200 reply, where the server ignores Range, is still accepted and
                        // appended.
                        connection.setRequestProperty("Range", "bytes=" + currentFileSize + "-");
                    }

                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                        inputStream = connection.getInputStream();
                        fos = new FileOutputStream(outputFile, true);
                        byte[] buffer = new byte[64 * 1024];
                        int bytesRead;

                        // The read comes last in the condition, so no further bytes are read once
                        // stopped or past endMs.
                        while (isRunning.get() && (System.currentTimeMillis() < endMs) && (bytesRead = inputStream.read(buffer)) != -1) {
                            fos.write(buffer, 0, bytesRead);
                            currentFileSize += bytesRead;

                            long now = System.currentTimeMillis();
                            // Progress is reported at most once per 3000 ms, and elapsed counts
                            // from this thread's start, not the scheduled start.
                            if (now - lastNotifyTime >= 3000) {
                                long elapsed = now - startTime;
                                lastNotifyTime = now;
                                RecordingManager.getInstance(RecordingService.this).updateActiveProgress(recording.getId(), currentFileSize, elapsed);
                            }
                        }
                        fos.flush();
                        // After a 200/206 connection ends normally, the outer loop does not
                        // reconnect; only exceptions and error codes lead to a retry.
                        break; // Success completion or connection lost
                    } else {
                        Log.w(TAG, "Recording HTTP error: " + responseCode + " for " + recording.getChannelName());
                        // An error code costs one attempt plus a 2 s pause; an interrupt during
                        // this sleep lands in the catch block below.
                        reconnectTries++;
                        Thread.sleep(2000);
                    }
                } catch (Throwable t) {
                    // Checking the flag first makes an interrupt from stopRecording leave at once
                    // without counting an attempt; I/O failures mid-read are retried and resume
                    // through Range.
                    if (!isRunning.get()) break;
                    Log.w(TAG, "Recording stream interrupted: " + t.getMessage());
                    reconnectTries++;
                    // An interrupt during the 3 s backoff ends the loop.
                    try { Thread.sleep(3000); } catch (InterruptedException ignored) { break; }
                } finally {
                    if (fos != null) try { fos.close(); } catch (Throwable ignored) {}
                    if (inputStream != null) try { inputStream.close(); } catch (Throwable ignored) {}
                    if (connection != null) try { connection.disconnect(); } catch (Throwable ignored) {}
                }
            }

            // Finalize database entry
            long actualEndMs = System.currentTimeMillis();
            // The on-disk length is preferred; the counted size is used only if the file is gone.
            long totalFileSize = outputFile.exists() ? outputFile.length() : currentFileSize;
            // Anything above 10240 bytes counts as completed, e.g. 20,000 bytes is completed and
            // 8,000 is failed.
            String finalStatus = (totalFileSize > 10240) ? "completed" : "failed";

            // The stored duration is wall time since this thread started, including retry pauses.
            DatabaseHelper.getInstance(RecordingService.this).updateRecordingStatus(
                    recording.getId(),
                    finalStatus,
                    outputFile.getAbsolutePath(),
                    totalFileSize,
                    actualEndMs - startTime
            );

            // If stopWorker already removed the entry, this removal is a no-op.
            workers.remove(recording.getId());
            RecordingManager.getInstance(RecordingService.this).stopRecording(recording.getId());

            // The start id is read before the empty check, so a start command that adds a worker
            // after it keeps the service running.
            int startId = lastStartId;
            if (workers.isEmpty()) {
                stopForeground(true);
                stopSelf(startId);
            } else {
                updateNotification();
            }
        }
    }
}
