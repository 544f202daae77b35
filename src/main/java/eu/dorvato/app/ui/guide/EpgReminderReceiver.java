/*
 * Turns a fired reminder broadcast into a high-priority notification whose tap and play action
 * both open PlayerActivity on the reminded stream. Reminder details arrive as intent extras, and
 * missing names or titles get fallback text. After posting the notification, it sends an in-app
 * broadcast limited to this package. If the reminder has an id, that reminder is then deleted from
 * the database.
 */
package eu.dorvato.app.ui.guide;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import eu.dorvato.app.R;
import eu.dorvato.app.data.db.DatabaseHelper;
import eu.dorvato.app.ui.player.PlayerActivity;

public class EpgReminderReceiver extends BroadcastReceiver {

    /**
     * Shared by the channel created below and the notification builder; the two must match for the
     * notification to use these channel settings.
     */
    public static final String CHANNEL_ID = "dorvato_epg_reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        String reminderId = intent.getStringExtra("reminder_id");
        int streamId = intent.getIntExtra("stream_id", 0);
        String channelName = intent.getStringExtra("channel_name");
        String channelUrl = intent.getStringExtra("channel_url");
        int channelNum = intent.getIntExtra("channel_num", 0);
        String programTitle = intent.getStringExtra("program_title");

        // Fallback texts make sure the formatted title and body never receive null.
        if (channelName == null || channelName.isEmpty()) channelName = "DorvaTo";
        if (programTitle == null || programTitle.isEmpty()) programTitle = "TV Programma";

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        // Create notification channel if API O+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every receive. Creating a channel that already exists with
            // the same id does not create a duplicate on Android.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.epg_reminder_channel_name),
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription(context.getString(R.string.epg_reminder_channel_desc));
            channel.enableLights(true);
            channel.setLightColor(0xFF00FFFF);
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);
        }

        // Build intent to play the stream directly
        Intent tuneIntent = new Intent(context, PlayerActivity.class);
        tuneIntent.putExtra("stream_url", channelUrl);
        tuneIntent.putExtra("channel_name", channelName);
        tuneIntent.putExtra("channel_num", channelNum);
        tuneIntent.putExtra("stream_id", streamId);
        // NEW_TASK is needed because a receiver's context is not an activity; CLEAR_TOP reuses a
        // PlayerActivity that is already in the task.
        tuneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The reminder id's hash gives each reminder its own notification and PendingIntent
        // request code. Without an id, the stream id is used, so two such reminders for the same
        // stream replace each other. FLAG_UPDATE_CURRENT then overwrites the earlier extras.
        int notificationId = reminderId != null ? reminderId.hashCode() : streamId;
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                notificationId,
                tuneIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String notifyTitle = context.getString(R.string.epg_reminder_title_format, programTitle);
        String notifyText = context.getString(R.string.epg_reminder_text_format, channelName);
        String watchNow = context.getString(R.string.epg_reminder_watch_now);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_dorvato_logo)
                .setContentTitle(notifyTitle)
                .setContentText(notifyText)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setContentIntent(pendingIntent)
                .addAction(android.R.drawable.ic_media_play, watchNow, pendingIntent);

        notificationManager.notify(notificationId, builder.build());

        // Broadcast an in-app reminder alert
        try {
            // setPackage keeps the broadcast inside this app, and failures are swallowed so the
            // reminder is still removed below.
            Intent alertBroadcast = new Intent("eu.dorvato.app.REMINDER_ALERT");
            alertBroadcast.setPackage(context.getPackageName());
            alertBroadcast.putExtra("channel_name", channelName);
            alertBroadcast.putExtra("channel_url", channelUrl);
            alertBroadcast.putExtra("channel_num", channelNum);
            alertBroadcast.putExtra("stream_id", streamId);
            alertBroadcast.putExtra("program_title", programTitle);
            context.sendBroadcast(alertBroadcast);
        } catch (Exception ignored) {}

        // Remove reminder from list since it has now fired
        if (reminderId != null) {
            // Only reminders that carry an id can be removed; ones without an id stay in the
            // database.
            DatabaseHelper.getInstance(context).removeReminder(reminderId);
        }
    }
}
