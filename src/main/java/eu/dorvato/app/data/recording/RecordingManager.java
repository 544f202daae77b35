/*
 * Runs the recording lifecycle as a process-wide singleton. It builds Recording rows with a file
 * path under getRecordingsDirectory, saves them through DatabaseHelper, and asks RecordingService
 * to start or stop by sending intents that carry the recording id. Immediate recordings are
 * tracked in two in-memory maps, one from recording id to Recording and one from stream id to
 * recording id, which let the start methods refuse a second recording on the same stream. Future
 * recordings are stored as "scheduled" and handed to AlarmManager, whose alarm reaches
 * RecordingAlarmReceiver. Each change of state is announced with an ACTION_RECORDING_STATE_CHANGED
 * broadcast.
 */
package eu.dorvato.app.data.recording;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Channel;
import eu.dorvato.app.data.model.EpgProgram;
import eu.dorvato.app.data.model.Recording;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RecordingManager {

    private static final String TAG = "RecordingManager";
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile RecordingManager instance;

    /**
     * Action of the broadcast sent by notifyStateChanged; the recording_id, stream_id and status
     * extras ride along.
     */
    public static final String ACTION_RECORDING_STATE_CHANGED = "eu.dorvato.recording.state_changed";

    /**
     * Both maps are changed together by the start, stop and cancel methods. They are concurrent so
     * unsynchronized readers such as isRecording and updateActiveProgress can run beside the
     * synchronized writers.
     */
    private final Map<String, Recording> activeRecordings = new ConcurrentHashMap<>();
    private final Map<Integer, String> streamToRecordingId = new ConcurrentHashMap<>();
    private final DatabaseHelper db;
    private final Context appContext;

    private RecordingManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.db = DatabaseHelper.getInstance(appContext);
    }

    /**
     * Later calls return the first instance and ignore their context argument.
     */
    public static RecordingManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RecordingManager.class) {
                if (instance == null) {
                    instance = new RecordingManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the directory where PVR recordings are saved.
     * Checks the custom storage path first, then the public Movies/DorvaTo/Recordings folder,
     * and finally falls back to app-specific storage.
     */
    public static File getRecordingsDirectory(Context context) {
        if (context != null) {
            try {
                // The custom path lives under the "pvr_storage_path" key that setStoragePath
                // writes.
                SharedPreferences prefs = context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
                String customPath = prefs.getString("pvr_storage_path", "");
                if (customPath != null && !customPath.trim().isEmpty()) {
                    File customDir = new File(customPath.trim());
                    if (!customDir.exists()) {
                        customDir.mkdirs();
                    }
                    // mkdirs can fail without throwing, so existence and writability are checked
                    // again; if either fails, the public Movies folder is tried next.
                    if (customDir.exists() && customDir.canWrite()) {
                        return customDir;
                    }
                }
            } catch (Throwable t) {
                // Safely ignore to fallback to locations
            }
        }

        try {
            // The public folder is used only when writable; any exception here falls through to
            // app storage.
            File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            File dir = new File(moviesDir, "DorvaTo/Recordings");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (dir.canWrite()) {
                return dir;
            }
        } catch (Throwable t) {
            // Cannot write to public external storage (e.g. missing permission or access denied)
        }

        // Last fallback: app-specific external files dir, or internal files dir
        File extFilesDir = context != null
                ? context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
                : null;
        // getExternalFilesDir can return null when external storage is unavailable, so internal
        // files storage is used then. With a null context the parent stays null, and the result is
        // the relative path "Recordings".
        if (extFilesDir == null && context != null) {
            extFilesDir = context.getFilesDir();
        }
        File dir = new File(extFilesDir, "Recordings");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static String getStoragePath(Context context) {
        if (context == null) return "";
        SharedPreferences prefs = context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
        // Returns the raw stored value, or an empty string when none is set or the context is
        // null.
        return prefs.getString("pvr_storage_path", "");
    }

    public static void setStoragePath(Context context, String path) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE);
        // A null or blank path removes the key, which makes getRecordingsDirectory fall back to
        // its default locations; apply writes asynchronously.
        if (path != null && !path.trim().isEmpty()) {
            prefs.edit().putString("pvr_storage_path", path.trim()).apply();
        } else {
            prefs.edit().remove("pvr_storage_path").apply();
        }
    }

    public static String getStorageDescription(Context context) {
        String customPath = getStoragePath(context);
        // With no custom path, a fixed label naming the default public folder is returned.
        if (customPath != null && !customPath.isEmpty()) {
            return customPath;
        }
        return "Standaard Interne Opslag (Movies/DorvaTo/Recordings)";
    }

    /**
     * Starts a background live recording for the provided channel and its current/future EPG program.
     */
    public synchronized Recording startLiveRecording(Channel channel, EpgProgram program) {
        // A channel without a stream URL cannot be recorded, and the call returns null.
        if (channel == null || channel.getStreamUrl() == null || channel.getStreamUrl().isEmpty()) {
            return null;
        }
        int streamId = channel.getId();
        // A second request for a stream that is already recording returns the existing Recording
        // instead of starting another.
        if (isRecording(streamId)) {
            Log.w(TAG, "Stream " + streamId + " is already recording!");
            return getActiveRecording(streamId);
        }

        String recordingId = "rec_" + System.currentTimeMillis() + "_" + streamId;
        long now = System.currentTimeMillis();
        // The title falls back to the channel name plus " Live", and the description falls back to
        // an empty string.
        String title = (program != null && program.getTitle() != null && !program.getTitle().isEmpty())
                ? program.getTitle() : channel.getName() + " Live";
        String desc = (program != null && program.getDescription() != null) ? program.getDescription() : "";
        // Example: a program ending 20 minutes from now is recorded until 25 minutes from now.
        // With no program, or with one already over, the end is 3 hours (10,800,000 ms) away.
        long endTime = (program != null && program.getEndMs() > now)
                ? program.getEndMs() + (5 * 60 * 1000L)
                : now + (3 * 60 * 60 * 1000L);

        // Characters other than letters, digits, dots and hyphens become underscores, so "News
        // 24/7" gives "DorvaTo_News_24_7_<now>.ts".
        String fileName = "DorvaTo_" + channel.getName().replaceAll("[^a-zA-Z0-9.-]", "_") + "_" + now + ".ts";
        File outFile = new File(getRecordingsDirectory(appContext), fileName);

        Recording rec = new Recording(
                recordingId,
                streamId,
                channel.getName(),
                channel.getStreamUrl(),
                channel.getLogoUrl(),
                title,
                desc,
                now,
                endTime,
                outFile.getAbsolutePath(),
                0,
                0,
                "recording",
                now
        );

        // The row is saved and both maps are filled before the intent goes out, so the recording
        // exists in the database and in memory by the time RecordingService receives the id.
        db.saveRecording(rec);
        activeRecordings.put(recordingId, rec);
        streamToRecordingId.put(streamId, recordingId);

        Intent intent = new Intent(appContext, RecordingService.class);
        intent.setAction("eu.dorvato.action.START_RECORDING");
        intent.putExtra("recording_id", recordingId);
        
        // startService can throw when the app is in the background. On Android 8 and later the
        // start is retried as a foreground service, and a second failure is ignored, leaving the
        // row marked "recording".
        try {
            appContext.startService(intent);
        } catch (Throwable e) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    appContext.startForegroundService(intent);
                }
            } catch (Throwable e2) {
                // Safely ignored
            }
        }

        notifyStateChanged(rec);
        return rec;
    }

    /**
     * Stops a running live recording task.
     */
    public synchronized void stopRecording(String recordingId) {
        // The stop intent below is sent even when the id is not in activeRecordings, so the
        // service also receives stops for recordings that RecordingAlarmReceiver started.
        if (recordingId == null) return;
        Recording rec = activeRecordings.get(recordingId);
        if (rec != null) {
            // Status, size and duration are written from the in-memory Recording, which holds the
            // latest values given to updateActiveProgress.
            rec.setStatus("completed");
            activeRecordings.remove(recordingId);
            streamToRecordingId.remove(rec.getStreamId());
            db.updateRecordingStatus(recordingId, "completed", rec.getFilePath(), rec.getFileSize(), rec.getDurationMs());
            notifyStateChanged(rec);
        }

        Intent intent = new Intent(appContext, RecordingService.class);
        intent.setAction("eu.dorvato.action.STOP_RECORDING");
        intent.putExtra("recording_id", recordingId);
        try {
            appContext.startService(intent);
        } catch (Throwable e) {
            // Safely ignored
        }
    }

    /**
     * Nothing happens when the stream has no tracked recording.
     */
    public synchronized void stopRecordingForStream(int streamId) {
        String recordingId = streamToRecordingId.get(streamId);
        if (recordingId != null) {
            stopRecording(recordingId);
        }
    }

    /**
     * Alias of stopRecordingForStream; the nested synchronized calls are allowed because Java
     * monitors are reentrant.
     */
    public synchronized void stopRecording(int streamId) {
        stopRecordingForStream(streamId);
    }

    /**
     * Starts an immediate recording for the given duration, or three hours if none is given.
     */
    public synchronized Recording startRecording(Channel channel, String programTitle, long durationMs) {
        if (channel == null) return null;
        int streamId = channel.getId();
        if (isRecording(streamId)) return getActiveRecording(streamId);

        long startTime = System.currentTimeMillis();
        // A duration of zero or less means three hours. For example, 45 minutes gives an end of
        // start plus 2,700,000 ms.
        long endTime = durationMs > 0 ? (startTime + durationMs) : (startTime + (3 * 60 * 60 * 1000L));
        // The id combines the start milliseconds with the stream id, as in startLiveRecording, and
        // a null programTitle falls back to the channel name.
        String recordingId = "rec_" + startTime + "_" + streamId;
        String fileName = "DorvaTo_" + channel.getName().replaceAll("[^a-zA-Z0-9.-]", "_") + "_" + startTime + ".ts";
        File outFile = new File(getRecordingsDirectory(appContext), fileName);

        Recording rec = new Recording(
                recordingId,
                streamId,
                channel.getName(),
                channel.getStreamUrl(),
                channel.getLogoUrl(),
                programTitle != null ? programTitle : channel.getName(),
                "",
                startTime,
                endTime,
                outFile.getAbsolutePath(),
                0,
                0,
                "recording",
                startTime
        );

        db.saveRecording(rec);
        activeRecordings.put(recordingId, rec);
        streamToRecordingId.put(streamId, recordingId);

        Intent intent = new Intent(appContext, RecordingService.class);
        intent.setAction("eu.dorvato.action.START_RECORDING");
        intent.putExtra("recording_id", recordingId);
        
        try {
            appContext.startService(intent);
        } catch (Throwable e) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    appContext.startForegroundService(intent);
                }
            } catch (Throwable e2) {
                // Safe catch
            }
        }

        notifyStateChanged(rec);
        return rec;
    }

    public synchronized boolean scheduleRecording(Channel channel, String programTitle, long startMs, long endMs) {
        // Only slots whose end has already passed are refused. A start in the past is accepted,
        // and scheduleAlarm then fires about one second from now.
        if (channel == null || endMs <= System.currentTimeMillis()) return false;
        long now = System.currentTimeMillis();
        // The id comes from the channel and the start time, so scheduling the same slot twice
        // reuses one id and one alarm request code.
        String recordingId = "sched_" + channel.getId() + "_" + startMs;
        String fileName = "DorvaTo_" + channel.getName().replaceAll("[^a-zA-Z0-9.-]", "_") + "_" + startMs + ".ts";
        File outFile = new File(getRecordingsDirectory(appContext), fileName);

        Recording rec = new Recording(
                recordingId,
                channel.getId(),
                channel.getName(),
                channel.getStreamUrl(),
                channel.getLogoUrl(),
                programTitle != null ? programTitle : channel.getName(),
                "",
                startMs,
                endMs,
                outFile.getAbsolutePath(),
                0,
                0,
                "scheduled",
                now
        );

        db.saveRecording(rec);
        // Unlike the EPG variant, this always goes through the alarm, even when the start is due
        // now.
        scheduleAlarm(appContext, rec);
        notifyStateChanged(rec);
        return true;
    }

    public synchronized boolean scheduleRecording(Channel channel, EpgProgram program, int startPaddingMins, int endPaddingMins) {
        if (channel == null || program == null) return false;
        long now = System.currentTimeMillis();
        // Padding is widened to long before multiplying. Example: a 20:00 to 21:00 program with 2
        // and 5 minutes of padding is recorded from 19:58 to 21:05.
        long adjStart = program.getStartMs() - (startPaddingMins * 60 * 1000L);
        long adjEnd = program.getEndMs() + (endPaddingMins * 60 * 1000L);
        // The program is refused only when its padded end has passed.
        if (adjEnd <= now) return false;

        // The id uses the program's stream id and unpadded start, while the row stores the channel
        // id and the padded times.
        String recordingId = "sched_" + program.getStreamId() + "_" + program.getStartMs();
        String fileName = "DorvaTo_" + channel.getName().replaceAll("[^a-zA-Z0-9.-]", "_") + "_" + program.getStartMs() + ".ts";
        File outFile = new File(getRecordingsDirectory(appContext), fileName);

        Recording rec = new Recording(
                recordingId,
                channel.getId(),
                channel.getName(),
                channel.getStreamUrl(),
                channel.getLogoUrl(),
                program.getTitle(),
                program.getDescription(),
                adjStart,
                adjEnd,
                outFile.getAbsolutePath(),
                0,
                0,
                "scheduled",
                now
        );

        db.saveRecording(rec);
        // A start within 10 seconds begins at once: the alarm's receiver gets this entry now and
        // records it with its padded end.
        if (adjStart <= (now + 10000L)) {
            appContext.sendBroadcast(new Intent(appContext, RecordingAlarmReceiver.class).putExtra("recording_id", recordingId));
        } else {
            scheduleAlarm(appContext, rec);
        }
        notifyStateChanged(rec);
        return true;
    }

    public synchronized void cancelScheduledRecording(String recordingId) {
        if (recordingId == null) return;
        // The alarm is cancelled and the row deleted whether or not the recording was still
        // scheduled; the maps are cleared and a broadcast sent only when it was active.
        cancelAlarm(appContext, recordingId);
        db.deleteRecording(recordingId);
        Recording rec = activeRecordings.remove(recordingId);
        if (rec != null) {
            streamToRecordingId.remove(rec.getStreamId());
            notifyStateChanged(rec);
        }
    }

    public synchronized boolean deleteRecording(Recording rec) {
        if (rec == null) return false;
        String id = rec.getId();
        // A running recording is stopped first, which clears the maps and sends the stop intent
        // before the row and file are removed.
        if (isRecording(rec.getStreamId())) {
            stopRecording(id);
        }
        cancelAlarm(appContext, id);
        db.deleteRecording(id);

        // Delete the actual file if exists
        if (rec.getFilePath() != null && !rec.getFilePath().isEmpty()) {
            try {
                File f = new File(rec.getFilePath());
                if (f.exists()) {
                    // The delete result is not checked, and the method returns true whether or not
                    // the file was removed.
                    f.delete();
                }
            } catch (Throwable t) {
                // Ignore failure on deletion
            }
        }
        notifyStateChanged(rec);
        return true;
    }

    public synchronized boolean deleteRecording(String recordingId) {
        if (recordingId == null) return false;
        // An unknown id makes the lookup return null, so this overload returns false.
        Recording rec = getRecordingById(recordingId);
        return deleteRecording(rec);
    }

    /**
     * Only recordings started through this manager's start methods are in the stream map.
     */
    public boolean isRecording(int streamId) {
        return streamToRecordingId.containsKey(streamId);
    }

    public Recording getActiveRecording(int streamId) {
        String id = streamToRecordingId.get(streamId);
        if (id != null) {
            return activeRecordings.get(id);
        }
        return null;
    }

    public Recording getRecordingById(String recordingId) {
        if (recordingId == null) return null;
        // The in-memory copy wins over the database row because it carries the progress set by
        // updateActiveProgress.
        Recording active = activeRecordings.get(recordingId);
        if (active != null) return active;
        return db.getRecording(recordingId);
    }

    /**
     * Updates memory only, and unknown ids are ignored; the values reach the database when
     * stopRecording writes the row.
     */
    public void updateActiveProgress(String recordingId, long fileSize, long durationMs) {
        Recording rec = activeRecordings.get(recordingId);
        if (rec != null) {
            rec.setFileSize(fileSize);
            rec.setDurationMs(durationMs);
        }
    }

    public List<Recording> getAllRecordings() {
        return db.getRecordings();
    }

    private void notifyStateChanged(Recording rec) {
        try {
            // An implicit broadcast with the state-change action; extras are added only for a
            // non-null recording, and any send failure is swallowed.
            Intent intent = new Intent(ACTION_RECORDING_STATE_CHANGED);
            if (rec != null) {
                intent.putExtra("recording_id", rec.getId());
                intent.putExtra("stream_id", rec.getStreamId());
                intent.putExtra("status", rec.getStatus());
            }
            appContext.sendBroadcast(intent);
        } catch (Throwable t) {
            // Safe catch
        }
    }

    private static void scheduleAlarm(Context ctx, Recording rec) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        Intent intent = new Intent(ctx, RecordingAlarmReceiver.class);
        intent.putExtra("recording_id", rec.getId());
        intent.putExtra("stream_id", rec.getStreamId());
        intent.putExtra("channel_name", rec.getChannelName());
        intent.putExtra("channel_url", rec.getChannelUrl());

        // The request code comes from the id's hash so cancelAlarm can rebuild a matching
        // PendingIntent; FLAG_UPDATE_CURRENT replaces the extras when the same id is scheduled
        // again.
        int reqCode = Math.abs(rec.getId().hashCode());
        PendingIntent pi = PendingIntent.getBroadcast(ctx, reqCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        long triggerAt = rec.getStartMs();
        // A start time already past is moved to one second from now so the alarm still fires.
        if (triggerAt < System.currentTimeMillis()) {
            triggerAt = System.currentTimeMillis() + 1000L;
        }

        try {
            // Exact alarms can throw SecurityException when the app lacks exact-alarm permission.
            // The inexact set is used then, and it may fire later than the start.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            Log.i(TAG, "Scheduled recording alarm for " + rec.getProgramTitle() + " at " + triggerAt);
        } catch (SecurityException e) {
            am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        }
    }

    private static void cancelAlarm(Context ctx, String recordingId) {
        if (recordingId == null) return;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        Intent intent = new Intent(ctx, RecordingAlarmReceiver.class);
        // PendingIntent matching ignores extras, so an intent with only the receiver class and the
        // same request code finds the alarm set by scheduleAlarm; FLAG_NO_CREATE returns null when
        // there is none.
        int reqCode = Math.abs(recordingId.hashCode());
        PendingIntent pi = PendingIntent.getBroadcast(ctx, reqCode, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pi != null) {
            am.cancel(pi);
            // The PendingIntent itself is cancelled as well as the alarm, so it is removed from
            // the system too.
            pi.cancel();
        }
    }
}
