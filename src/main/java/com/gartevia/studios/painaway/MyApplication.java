package com.gartevia.studios.painaway;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.backendless.Backendless;
import com.facebook.FacebookSdk;
import com.gartevia.studios.painaway.CustomObjects.Appointment;
import com.gartevia.studios.painaway.Data.UserData;
import com.gartevia.studios.painaway.Utils.DateTimeConverter;
import com.gartevia.studios.painaway.Utils.NotificationPublisher;
import com.gartevia.studios.painaway.Utils.Notifications;
import com.gartevia.studios.painaway.Utils.UserPrefs;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

/**
 * Starts the SDKs and keeps the application context for initializeNotifications().
 */
public class MyApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        FacebookSdk.sdkInitialize(this);
        Backendless.initApp(this, getString(R.string.backendless_app_id), getString(R.string.backendless_api_key));
        // setUrl must come after initApp.
        Backendless.setUrl(getString(R.string.backendless_server_url));
        // The default FirebaseApp lives as long as the process; a second initializeApp would throw.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                    .setApplicationId(getString(R.string.google_app_id))
                    .setApiKey(getString(R.string.google_api_key))
                    .setProjectId(getString(R.string.project_id))
                    .setGcmSenderId(getString(R.string.gcm_defaultSenderId))
                    .build());
        }
        initializeNotifications();
    }

    /**
     * With notifications enabled, creates the reminder channel and schedules the reminder for the
     * next upcoming accepted appointment in the cache; otherwise (or with none) cancels the
     * pending reminder. Safe to call repeatedly.
     */
    public static void initializeNotifications() {
        Appointment next = null;
        if (UserPrefs.getNotifsEnabled(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("com.gartevia.studios.painaway.appointments",
                        context.getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(context.getString(R.string.notif_channel_description));
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            }
            Double currentDateTime = DateTimeConverter.getThaiDateTimeDouble();
            for (Appointment item : UserData.getUserAppointments(context)) {
                if (item.getStatus() == 1 && item.getAppointmentDateTime() >= currentDateTime
                        && (next == null || item.getAppointmentDateTime() < next.getAppointmentDateTime())) {
                    next = item;
                }
            }
        }
        if (next != null) {
            Notifications.scheduleNotification(context, next);
        } else {
            // Same intent and request code as scheduleNotification, so this matches its alarm.
            PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent(context, NotificationPublisher.class), PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingAlarmIntent);
            }
        }
    }
}
