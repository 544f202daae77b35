/*
 * Appends formatted crash reports to a text file in app storage and lets the app read back or
 * delete that file. getLogFile chooses the location, logCrash rotates and appends, and
 * readRecentLogs and clearLogs operate on the same file. The three file-touching methods are
 * static synchronized, so they share the class lock and a read or clear never overlaps a write or
 * rotation.
 */
package eu.dorvato.app.data.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Utility to log app crashes to a local file.
 */
public final class CrashLogger {

    private static final String TAG = "CrashLogger";
    private static final String LOG_FILENAME = "dorvato_crash_log.txt";
    /**
     * Checked before each write, so the file can grow past this by one report before the next
     * write rotates it.
     */
    private static final int MAX_FILE_SIZE_BYTES = 100 * 1024; // 100 KB max log size

    private CrashLogger() {
        // Utility class, no instantiation
    }

    /**
     * Returns the File handle of the crash log file.
     */
    public static File getLogFile(Context context) {
        if (context == null) return null;
        // External app storage is preferred; when it returns null, internal files storage is used
        // instead, so the path can differ between calls.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(dir, LOG_FILENAME);
    }

    /**
     * Logs the crash exception details to local file storage.
     */
    public static synchronized void logCrash(Context context, Thread thread, Throwable throwable) {
        try {
            File logFile = getLogFile(context);
            if (logFile == null) return;

            // Rotate file if it gets too big
            if (logFile.exists() && logFile.length() > MAX_FILE_SIZE_BYTES) {
                // Keeps one earlier generation: a previous backup is deleted and the current file
                // becomes the backup, so a 120 KB log is renamed and the next report starts a
                // fresh file.
                File oldFile = new File(logFile.getParentFile(), LOG_FILENAME + ".old");
                if (oldFile.exists()) {
                    oldFile.delete();
                }
                logFile.renameTo(oldFile);
            }

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            String stackTrace = sw.toString();

            String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            
            StringBuilder sb = new StringBuilder();
            sb.append("====================================================\n");
            sb.append("CRASH RAPPORT: ").append(timeStamp).append("\n");
            sb.append("App versie: 2.4.190 (Code: 430)\n");
            sb.append("Apparaat: ").append(android.os.Build.MANUFACTURER).append(" ").append(android.os.Build.MODEL)
              .append(" (Android ").append(android.os.Build.VERSION.RELEASE).append(", API ")
              .append(android.os.Build.VERSION.SDK_INT).append(")\n");
            sb.append("Thread: ").append(thread != null ? thread.getName() : "Onbekend").append("\n");
            sb.append("Foutmelding: ").append(throwable.getMessage()).append("\n");
            sb.append("Stacktrace:\n").append(stackTrace).append("\n");

            // Append mode places the report after earlier ones; closing in finally releases the
            // file even when the write fails.
            FileOutputStream fos = new FileOutputStream(logFile, true);
            try {
                fos.write(sb.toString().getBytes("UTF-8"));
                fos.flush();
            } finally {
                fos.close();
            }

            Log.e(TAG, "Crash weggeschreven naar " + logFile.getAbsolutePath());
        } catch (Throwable t) {
            Log.e(TAG, "Kon crash niet wegschrijven naar logbestand: " + t.getMessage());
        }
    }

    /**
     * Reads the full contents of the log file.
     */
    public static synchronized String readRecentLogs(Context context, int maxLines) {
        // Returns a message string instead of throwing when the file is missing or unreadable;
        // lines are rejoined with a newline each.
        File logFile = getLogFile(context);
        if (logFile == null || !logFile.exists()) {
            return "Geen crash-rapporten aangetroffen.";
        }

        StringBuilder result = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new java.io.FileReader(logFile));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line).append("\n");
            }
            reader.close();
        } catch (Exception e) {
            return "Fout bij inlezen logbestand: " + e.getMessage();
        }
        return result.toString();
    }

    /**
     * Clears the local crash log file.
     */
    public static synchronized void clearLogs(Context context) {
        File logFile = getLogFile(context);
        if (logFile != null && logFile.exists()) {
            // Only the current file is removed; a rotated backup stays in place.
            logFile.delete();
        }
    }
}
