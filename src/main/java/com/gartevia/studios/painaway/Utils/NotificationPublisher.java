/*
 * Receives the broadcast from the alarm set in Notifications.scheduleNotification and posts one
 * appointment-reminder notification built from the "time" extra that alarm carries. Tapping it
 * opens MainActivity, and it clears itself once tapped.
 */
package com.gartevia.studios.painaway.Utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.gartevia.studios.painaway.ClientActivities.MainActivity;
import com.gartevia.studios.painaway.R;

public class NotificationPublisher extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        String time = intent.getStringExtra("time");

        // Request code 0 and no flags, because this pending intent only launches MainActivity and
        // carries no extras to keep current.
        PendingIntent contentIntent =
                PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // notify below uses the same tag and id, so an earlier reminder is removed first and at
        // most one reminder is shown at a time.
        notificationManager.cancel("scheduled", 3);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // Japanese puts the time before the suffix string; every other language appends it, e.g.
        // time "10:30" gives the notif_local_title text followed by " 10:30".
        if (LocaleHelper.getDefault().getLanguage().equals("ja")) {
            builder.setContentTitle(time+" "+context.getResources().getString(R.string.notif_local_title_suffix));
            builder.setTicker(time+" "+context.getResources().getString(R.string.notif_local_title_suffix));
        } else {
            builder.setContentTitle(context.getResources().getString(R.string.notif_local_title)+" "+time);
            builder.setTicker(context.getResources().getString(R.string.notif_local_title)+" "+time);
        }

        builder.setGroup("APPTS");
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // Channels exist only from Android O on; older versions use the high priority set above
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setChannelId("com.gartevia.studios.painaway.appointments");
        builder.setSmallIcon(R.drawable.push_icon);
        builder.setContentText(context.getResources().getString(R.string.notif_local_message));
        builder.setColor(context.getResources().getColor(R.color.colorPrimary));
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setAutoCancel(true);
        builder.setContentIntent(contentIntent);
        notificationManager.notify("scheduled", 3, builder.build());
    }
}
