/*
 * Restores pending EPG reminder alarms after the device boots and can also open the splash screen.
 * On a boot-completed or quick-boot broadcast it starts a background thread. That thread prunes
 * old reminders and EPG data through the shared DatabaseHelper, then registers one exact wake-up
 * alarm for each future reminder, each aimed at EpgReminderReceiver with the reminder's fields as
 * extras. Separately, on the calling thread, it launches SplashActivity when the auto-start
 * preference is set.
 */
package eu.dorvato.app.ui.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.ui.guide.EpgReminderReceiver;
import eu.dorvato.app.ui.splash.SplashActivity;

import java.util.List;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null || context == null) return;
        String action = intent.getAction();
        // Only these two actions are handled; any other broadcast returns without doing any work.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            // The thread uses the application context, which outlives this onReceive call.
            final Context appContext = context.getApplicationContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // An exception for one reminder skips only that reminder and is logged; other
                    // failures end scheduling and are logged.
                    try {
                        long now = System.currentTimeMillis();
                        DatabaseHelper dbh = DatabaseHelper.getInstance(appContext);
                        
                        // Cleanup runs before the pending query, so reminders removed here are not
                        // rescheduled.
                        dbh.cleanupOldReminders(now);
                        // The EPG cutoff is 48 × 3600 × 1000 = 172,800,000 ms before now; with now
                        // at 1,000,000,000,000, entries older than 999,827,200,000 are dropped.
                        dbh.cleanupExpiredEpg(now - (48L * 3600 * 1000));
                        
                        List<DatabaseHelper.EpgReminderItem> reminders = dbh.getPendingReminders(now);
                        AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
                        if (am != null && reminders != null) {
                            for (DatabaseHelper.EpgReminderItem r : reminders) {
                                try {
                                // A reminder due at or before now is skipped, so no alarm is ever
                                // set in the past.
                                if (r.reminderMs <= now) continue;
                                Intent rIntent = new Intent(appContext, EpgReminderReceiver.class);
                                rIntent.putExtra("reminder_id", r.id);
                                rIntent.putExtra("stream_id", r.streamId);
                                rIntent.putExtra("channel_name", r.channelName);
                                rIntent.putExtra("channel_url", r.channelUrl);
                                rIntent.putExtra("channel_num", r.channelNum);
                                rIntent.putExtra("program_title", r.programTitle);
                                int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                                // The request code is the hash of the reminder id, so each id gets
                                // its own PendingIntent. Scheduling the same id again replaces its
                                // extras through FLAG_UPDATE_CURRENT.
                                PendingIntent pIntent = PendingIntent.getBroadcast(
                                        appContext, r.id.hashCode(), rIntent, flags);
                                
                                // RTC_WAKEUP with setExactAndAllowWhileIdle fires at wall-clock
                                // time reminderMs and wakes the device even while idle.
                                am.setExactAndAllowWhileIdle(
                                        AlarmManager.RTC_WAKEUP, r.reminderMs, pIntent);
                                } catch (Exception e) {
                                    Log.w("BootReceiver", "Failed to reschedule reminder " + r.id, e);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.w("BootReceiver", "Failed to restore reminders", e);
                    }
                }
            }).start();
            
            // This runs right after the thread starts, not once reminders are restored. The flag
            // defaults to false, so nothing opens until it is enabled.
            boolean autoStartBoot = context.getSharedPreferences("dorvato_prefs", Context.MODE_PRIVATE).getBoolean("auto_start_boot", false);
            if (autoStartBoot) {
                Intent sIntent = new Intent(context, SplashActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's
                // context, which has no task of its own.
                sIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(sIntent);
            }
        }
    }
}
