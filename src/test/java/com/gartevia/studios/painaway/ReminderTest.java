/*
 * Checks the appointment reminder the app schedules with AlarmManager. The first test logs a
 * client in, replaces the cached appointment list with one accepted appointment tomorrow at hour
 * 20, and toggles the notification switch. It checks that exactly one alarm is set and then
 * removed, fires it, and inspects the posted notification. The second test calls
 * MyApplication.initializeNotifications directly under a German default locale and checks that the
 * alarm is still set.
 */
package com.gartevia.studios.painaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.gartevia.studios.painaway.ClientActivities.MainActivity;
import com.gartevia.studios.painaway.CustomObjects.Appointment;
import com.gartevia.studios.painaway.Data.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import stubs.backendless.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @Test
    public void switchSchedulesAndCancelsReminderThatPostsNotification() throws Exception {
        StandInServer server = TestBackend.start();
        try {
            TestBackend.logIn("client@example.com", "client-pass");
            Activity main = AppRunner.launch();
            assertTrue(main instanceof MainActivity);
            // The cache is filled after the profile tab's own fetch of the (here empty) list.
            for (int i = 0; i < 100 && !UserData.getUserData(main).contains("userAppointments"); i++) { Thread.sleep(50); AppRunner.idle(); }
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, 1);
            Appointment appointment = new Appointment();
            // Formatted with Locale.US so the yyyyMMdd digits parse as a number. The .20 fraction
            // is the hour, shown later as 08:00 PM.
            appointment.setAppointmentDateTime(Double.valueOf(new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime()) + ".20"));
            appointment.setAppointmentMinuteTime(0);
            appointment.setStatus(1);
            // Saved only after the cache key appears, so the profile tab's fetch cannot overwrite
            // it.
            UserData.saveUserAppointments(main, new ArrayList<>(Collections.singletonList(appointment)));
            ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getApplicationContext().getSystemService(Context.ALARM_SERVICE));

            main.findViewById(R.id.notif_switch).performClick(); // off
            main.findViewById(R.id.notif_text).performClick(); // on, through the label, which runs initializeNotifications twice
            // There is still one alarm after the second run, so scheduling replaces the alarm
            // rather than adding one.
            assertEquals(1, alarms.getScheduledAlarms().size());
            // The expected trigger is 07:00 on the appointment's day.
            day.set(Calendar.HOUR_OF_DAY, 7);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            assertEquals(day.getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
            main.findViewById(R.id.notif_switch).performClick(); // off
            assertTrue(alarms.getScheduledAlarms().isEmpty());

            main.findViewById(R.id.notif_switch).performClick(); // on
            // Sends the alarm's PendingIntent as AlarmManager would when the alarm goes off.
            alarms.getNextScheduledAlarm().operation.send();
            AppRunner.idle();
            NotificationManager notifications = (NotificationManager) main.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            Notification reminder = shadowOf(notifications).getNotification("scheduled", 3);
            assertEquals("com.gartevia.studios.painaway.appointments", reminder.getChannelId());
            assertNotNull(notifications.getNotificationChannel(reminder.getChannelId()));
            // Hour 20 appears in 12-hour form, after the title text.
            assertEquals(main.getString(R.string.notif_local_title) + " 08:00 PM", shadowOf(reminder).getContentTitle());
            // Tapping the notification opens MainActivity.
            assertEquals(MainActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }

    /** The application schedules the reminder at its start, before any screen sets the app's locale. */
    @Test
    public void startSchedulesReminderUnderACommaDecimalLocale() {
        Locale device = Locale.getDefault();
        // The German locale writes decimals with a comma, and scheduling must still read the
        // appointment's decimal value.
        Locale.setDefault(Locale.GERMANY);
        try {
            Context app = RuntimeEnvironment.getApplication();
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, 1);
            Appointment appointment = new Appointment();
            appointment.setAppointmentDateTime(Double.valueOf(new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime()) + ".20"));
            appointment.setStatus(1);
            UserData.saveUserAppointments(app, new ArrayList<>(Collections.singletonList(appointment)));
            MyApplication.initializeNotifications();
            assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        } finally {
            // Restores the default locale so later tests run under the device's own locale.
            Locale.setDefault(device);
        }
    }
}
