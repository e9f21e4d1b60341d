/*
 * Handles a reminder alarm. It reads program_id, with -1 when the extra is absent, and looks the
 * programme up through a NotificationListener opened and closed around that single query. It posts
 * nothing unless a reminder time is still stored for the programme. It then creates the
 * notification channel on Android O and later, builds an intent to MainActivity carrying the same
 * id, and posts a notification keyed by the programme id.
 */
package pl.zenteno.android.programtv;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Alarm przypomnienia (Utils.setAlarm): posts a notification whose tap opens MainActivity with
 * program_id, which shows that programme's details; only while the programme's reminder is stored.
 */
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int programId = intent.getIntExtra("program_id", -1);
        NotificationListener database = new NotificationListener(context);
        database.open();
        ProgramDetails details = database.getProgramDetails(programId);
        // Closed straight after the query; only the returned details object is used from here on.
        database.close();
        // A deleted reminder's alarm may still fire: without a stored reminder nothing is posted.
        if (details == null || details.getAlarmTime() == null) return;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = context.getString(R.string.reminders_channel);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.reminders_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, MainActivity.class);
        open.putExtra("program_id", programId);
        // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TASK replaces
        // any existing task, so MainActivity starts fresh.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The request code is the programme id, so each programme gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, programId, open, PendingIntent.FLAG_UPDATE_CURRENT);
        // Keyed by the programme id, so a second alarm for the same programme replaces its
        // notification rather than adding another.
        manager.notify(programId, new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.alarm_image)
                .setContentTitle(details.getTimeAndTitle())
                .setContentText(details.getSummaryLine())
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build());
    }
}
