/*
 * Downloads one VOD file as a WorkManager job, using the URL, title and stream ID that
 * VodDownloadManager.enqueueDownload puts in the input data. doWork checks free space in the
 * directory from getDownloadDirectory, then streams the HTTP body into a ".part" file. Only when
 * the body is complete is that file renamed to the final name that isDownloaded and
 * getDownloadedFile look for. The ".part" file stays on disk between attempts, so a retried run
 * sends a Range request and appends from its current length. Progress is published at most once a
 * second, and the final path goes in the success output.
 */
package eu.dorvato.app.data.download;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Achtergrond download worker voor VOD bestanden.
 *
 * - Vereist een netwerkverbinding (via de constraints van de aanvraag)
 * - Hervat gedeeltelijke downloads met een Range-header
 * - Rapporteert voortgang (percentage, bytes, totaal) voor de UI
 */
public class VodDownloadWorker extends Worker {

    private static final String TAG = "VodDownloadWorker";

    // Invoer veld namen
    public static final String KEY_URL = "download_url";
    public static final String KEY_TITLE = "download_title";
    public static final String KEY_STREAM_ID = "download_stream_id";
    public static final String KEY_TYPE = "download_media_type";

    // Uitvoer veld namen
    public static final String RESULT_FILE_PATH = "result_file_path";
    /**
     * Published through setProgressAsync while running; bytes and percent are also repeated in the
     * success output.
     */
    public static final String PROGRESS_PERCENT = "progress_percent";
    public static final String PROGRESS_BYTES = "progress_bytes";
    public static final String PROGRESS_TOTAL = "progress_total";

    /**
     * 500 × 1024 × 1024 = 524,288,000 bytes, computed as a long.
     */
    private static final long MIN_FREE_SPACE_BYTES = 500L * 1024 * 1024; // 500 MB minimum

    public VodDownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Returns failure for a missing URL, too little space or an HTTP status other than 200 or 206,
     * so WorkManager does not run it again. A stop, a failed rename or any exception returns retry
     * instead.
     */
    @NonNull
    @Override
    public Result doWork() {
        String urlStr = getInputData().getString(KEY_URL);
        String title = getInputData().getString(KEY_TITLE);
        // Missing values give "vod" and 0. For example, title "My Film: Part 1" with ID 42 becomes
        // "My_Film__Part_1_42.mp4".
        int streamId = getInputData().getInt(KEY_STREAM_ID, 0);

        if (urlStr == null || urlStr.trim().isEmpty()) {
            return Result.failure(new Data.Builder()
                    .putString("error", "Geen geldige download-URL")
                    .build());
        }

        // Controleer de beschikbare opslagruimte voordat we beginnen
        File downloadDir = getDownloadDirectory(getApplicationContext());
        if (!hasSufficientSpace(downloadDir)) {
            return Result.failure(new Data.Builder()
                    .putString("error", "Onvoldoende vrije opslagruimte (minimaal 500 MB vereist)")
                    .build());
        }
        // The naming must stay identical to VodDownloadManager.isDownloaded and getDownloadedFile.
        // The bytes go to a ".part" file that gets that name only once the download is whole.
        String safeName = sanitizeFileName(title != null ? title : "vod") + "_" + streamId + ".mp4";
        // Keeping this name across attempts is what lets a later run resume instead of starting
        // over.
        File outputFile = new File(downloadDir, safeName + ".part");

        // Een bestaand gedeeltelijk bestand wordt hervat vanaf de huidige grootte
        long alreadyDownloaded = 0;
        boolean resuming = false;
        // A zero-length ".part" file counts as a fresh start, so no Range header is sent.
        if (outputFile.exists()) {
            alreadyDownloaded = outputFile.length();
            resuming = alreadyDownloaded > 0;
        }

        HttpURLConnection conn = null;
        InputStream input = null;
        FileOutputStream output = null;

        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("User-Agent", "DorvaTo/2.4 DownloadManager/1.0");

            // Vraag alleen de resterende bytes op
            if (resuming) {
                // Open-ended range. With 10,485,760 bytes on disk, this sends "bytes=10485760-".
                conn.setRequestProperty("Range", "bytes=" + alreadyDownloaded + "-");
            }

            int responseCode = conn.getResponseCode();

            // The server sent only the remaining bytes, so they must be appended.
            if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                resuming = true;
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                // A full body arrived even if a range was asked for, so the file is truncated and
                // counting restarts from zero.
                resuming = false;
                alreadyDownloaded = 0;
                // Server negeerde de Range-header; het bestand wordt overschreven
            } else {
                // The ".part" file is left as it is.
                return Result.failure(new Data.Builder()
                        .putString("error", "HTTP foutcode " + responseCode)
                        .build());
            }

            // On a 206 this is only the remaining length. For example, 10 MB on disk plus 90 MB
            // reported gives a total of 100 MB. An unknown length becomes -1, which suppresses
            // progress updates.
            long totalBytes = conn.getContentLength();
            if (totalBytes > 0 && resuming) {
                totalBytes += alreadyDownloaded;
            } else if (totalBytes <= 0) {
                totalBytes = -1;
            }

            input = conn.getInputStream();
            // Append mode keeps the existing bytes only when resuming; otherwise the file is
            // overwritten.
            output = new FileOutputStream(outputFile, resuming);
            byte[] buffer = new byte[65536];
            // Starting from the existing length makes the percentage cover the whole file.
            long downloaded = resuming ? alreadyDownloaded : 0;
            long lastProgressUpdate = 0;
            int bytesRead;

            while ((bytesRead = input.read(buffer)) != -1) {
                // Gestopt door WorkManager; later opnieuw proberen
                if (isStopped()) {
                    // The ".part" file is kept, so the retried run resumes from here.
                    return Result.retry();
                }

                output.write(buffer, 0, bytesRead);
                downloaded += bytesRead;

                long now = System.currentTimeMillis();
                // lastProgressUpdate starts at 0, so the first chunk always reports.
                if (now - lastProgressUpdate > 1000) { // voortgang hoogstens elke seconde
                    lastProgressUpdate = now;
                    if (totalBytes > 0) {
                        // Computed in long arithmetic. For example, 55,000,000 of 100,000,000
                        // bytes gives 55.
                        int percent = (int) ((downloaded * 100) / totalBytes);
                        setProgressAsync(new Data.Builder()
                                .putInt(PROGRESS_PERCENT, percent)
                                .putLong(PROGRESS_BYTES, downloaded)
                                .putLong(PROGRESS_TOTAL, totalBytes)
                                .build());
                    }
                }
            }

            output.flush();
            // Closed before renaming; the second close in finally has its exceptions ignored.
            output.close();
            File doneFile = new File(downloadDir, safeName);
            if (!outputFile.renameTo(doneFile)) return Result.retry();

            return Result.success(new Data.Builder()
                    .putString(RESULT_FILE_PATH, doneFile.getAbsolutePath())
                    .putLong(PROGRESS_BYTES, downloaded)
                    .putInt(PROGRESS_PERCENT, 100)
                    .build());

        } catch (Exception e) {
            Log.e(TAG, "Downloadfout voor " + title + ": " + e.getMessage(), e);
            // Covers a malformed URL, the 15 s connect and 30 s read timeouts, and I/O errors.
            return Result.retry();

        } finally {
            try {
                if (input != null) input.close();
            } catch (Exception ignored) {}
            try {
                if (output != null) output.close();
            } catch (Exception ignored) {}
            try {
                if (conn != null) conn.disconnect();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Shared with VodDownloadManager so both sides use the same location. App-specific external
     * storage is tried first, and the internal files directory is used when getExternalFilesDir
     * returns null.
     */
    public static File getDownloadDirectory(Context context) {
        File baseDir = context.getExternalFilesDir("downloads");
        if (baseDir == null) {
            baseDir = new File(context.getFilesDir(), "downloads");
        }
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        return baseDir;
    }
    // Controleer of er voldoende vrije ruimte beschikbaar is voordat de download begint
    public static boolean hasSufficientSpace(File dir) {
        if (dir == null) return false;
        long usableBytes = dir.getUsableSpace();
        // A value of 0 means the size could not be read, so StatFs is tried next.
        if (usableBytes > 0) {
            return usableBytes > MIN_FREE_SPACE_BYTES;
        }
        // getUsableSpace gaf geen waarde; probeer StatFs als alternatief
        try {
            StatFs stat = new StatFs(dir.getAbsolutePath());
            long free = stat.getAvailableBytes();
            return free > MIN_FREE_SPACE_BYTES;
        } catch (Throwable ignored) {
            return true; // Als de ruimte niet te bepalen is, de download niet blokkeren
        }
    }

    /**
     * Replaces \ / : * ? " < > | and spaces with "_". VodDownloadManager repeats the same
     * expression, so the two must change together.
     */
    private static String sanitizeFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|]", "_").replace(" ", "_");
    }
}
