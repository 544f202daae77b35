/*
 * Handles a recording alarm: it reads the recording id from the intent and goes on only while the
 * stored row is still "scheduled". It then marks the row "recording" and starts RecordingService
 * with the START_RECORDING action.
 */
package eu.dorvato.app.data.recording;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.data.model.Recording;

public class RecordingAlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "RecordingAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String recId = intent.getStringExtra("recording_id");
        // A missing or empty id ends the call silently, as does an id with no database row.
        if (recId == null || recId.isEmpty()) return;

        Log.i(TAG, "Recording alarm triggered for id: " + recId);

        DatabaseHelper db = DatabaseHelper.getInstance(context);
        Recording rec = db.getRecording(recId);
        if (rec == null) {
            Log.w(TAG, "Recording not found in DB: " + recId);
            return;
        }

        // Only trigger if still scheduled (not cancelled/deleted)
        if (!"scheduled".equalsIgnoreCase(rec.getStatus())) {
            return;
        }

        // Update status in DB
        rec.setStatus("recording");
        // The row moves to "recording" before the service starts, so a repeated delivery of the
        // same alarm stops at the status check above; the stored path, size and duration are
        // written back unchanged.
        db.updateRecordingStatus(recId, "recording", rec.getFilePath(), rec.getFileSize(), rec.getDurationMs());

        // Start the background recording service
        Intent serviceIntent = new Intent(context, RecordingService.class);
        serviceIntent.setAction("eu.dorvato.action.START_RECORDING");
        serviceIntent.putExtra("recording_id", recId);
        
        try {
            // If both starts fail, this id is marked "failed".
            context.startService(serviceIntent);
        } catch (Throwable e) {
            // Fallback to a foreground service start on Android 8+
            try {
                // Below Android 8 there is no second way to start the service, so the first error
                // is rethrown into the outer catch, which logs it and marks the row.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent);
                } else {
                    throw e;
                }
            } catch (Throwable e2) {
                Log.e(TAG, "Could not start recording service for id: " + recId, e2);
                db.updateRecordingStatus(recId, "failed", rec.getFilePath(), rec.getFileSize(), rec.getDurationMs());
            }
        }
    }
}
