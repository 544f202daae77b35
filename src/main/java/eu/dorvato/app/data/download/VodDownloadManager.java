package eu.dorvato.app.data.download;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Download Manager voor VOD bestanden.
 *
 * Gebruikt WorkManager voor achtergrond-downloads.
 * Downloads worden opgeslagen in de app-specifieke downloads directory.
 */
public class VodDownloadManager {

    public static final String WORK_TAG_PREFIX = "vod_download_";

    /**
     * Plaats een download voor een enkel VOD item in de wachtrij.
     * Elke download krijgt een unieke WorkManager-taak op basis van het stream ID.
     */
    public static void enqueueDownload(Context context, String downloadUrl, String fileName,
                                        int streamId, String type) {
        // A null context or a blank URL silently enqueues nothing. The URL is trimmed before it is
        // handed to the worker.
        if (context == null || downloadUrl == null || downloadUrl.trim().isEmpty()) return;

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data inputData = new Data.Builder()
                .putString(VodDownloadWorker.KEY_URL, downloadUrl.trim())
                .putString(VodDownloadWorker.KEY_TITLE, fileName)
                .putInt(VodDownloadWorker.KEY_STREAM_ID, streamId)
                .putString(VodDownloadWorker.KEY_TYPE, type)
                .build();

        // The unique work name equals the tag (prefix plus stream ID). With KEEP, a second request
        // for the same stream ID is dropped while one is still pending or running, even if its URL
        // or title differs.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(VodDownloadWorker.class)
                .setConstraints(constraints)
                .setInputData(inputData)
                .addTag(WORK_TAG_PREFIX + streamId)
                .build();

        // Gebruik ExistingWorkPolicy.KEEP om dubbele downloads te voorkomen
        WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_TAG_PREFIX + streamId,
                ExistingWorkPolicy.KEEP,
                request);
    }

    /**
     * Annuleer een actieve download.
     */
    public static void cancelDownload(Context context, int streamId) {
        // A null context makes this a no-op.
        if (context == null) return;
        WorkManager.getInstance(context).cancelUniqueWork(WORK_TAG_PREFIX + streamId);
    }

    /**
     * Controleer of een VOD item lokaal gedownload is.
     */
    public static boolean isDownloaded(Context context, String title, int streamId) {
        File downloadDir = VodDownloadWorker.getDownloadDirectory(context);
        // This name must match the worker's sanitizeFileName plus "_" + streamId + ".mp4", or the
        // file is not found. For example, title "A/B: C" with ID 7 gives "A_B__C_7.mp4".
        String safeName = (title != null ? title.replaceAll("[\\\\/:*?\"<>|]", "_").replace(" ", "_") : "vod") + "_" + streamId + ".mp4";
        File file = new File(downloadDir, safeName);
        // The worker gives the file this name only once it is whole; a partial one ends in ".part".
        return file.exists() && file.length() > 1024 * 1024; // Meer dan 1 MB geldt als gedownload
    }

    /**
     * Haal het lokale download bestand op als het bestaat.
     */
    public static File getDownloadedFile(Context context, String title, int streamId) {
        File downloadDir = VodDownloadWorker.getDownloadDirectory(context);
        String safeName = (title != null ? title.replaceAll("[\\\\/:*?\"<>|]", "_").replace(" ", "_") : "vod") + "_" + streamId + ".mp4";
        File file = new File(downloadDir, safeName);
        // Any existing file is returned, whatever its size.
        return file.exists() ? file : null;
    }

    /**
     * Lijst van alle gedownloade bestanden.
     */
    public static List<File> listDownloadedFiles(Context context) {
        List<File> files = new ArrayList<>();
        File dir = VodDownloadWorker.getDownloadDirectory(context);
        // listFiles returns null if the directory cannot be read; an empty list results.
        // Zero-length files are skipped; partial ones end in ".part" and are not listed.
        File[] children = dir.listFiles((d, name) -> name.endsWith(".mp4"));
        if (children != null) {
            for (File f : children) {
                if (f.length() > 0) files.add(f);
            }
        }
        return files;
    }
}
