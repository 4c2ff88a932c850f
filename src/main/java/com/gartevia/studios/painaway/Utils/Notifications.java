/*
 * Builds push payloads for appointment events and schedules the local reminder alarm. Each payload
 * builder sets the same six boolean flags (admin, cancel, user, accept, review, adminBooked), and
 * their combination tells the events apart: admin-bound events carry the client name, user-bound
 * ones carry none. The alert block follows the APNs shape, a loc-key naming a localized string
 * plus optional loc-args, alongside sound and badge entries. scheduleNotification hands
 * AlarmManager an alarm that later fires NotificationPublisher.
 */
package com.gartevia.studios.painaway.Utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.gartevia.studios.painaway.CustomObjects.Appointment;
import com.gartevia.studios.painaway.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Notifications {
    /**
     * Intent extra under which getDataFromIntent expects the push data as a JSON string.
     */
    public static final String PARSE_DATA_KEY = "com.parse.Data";

    /**
     * Payload for an admin when a client books: admin is true and every other flag false.
     */
    public static HashMap<String,Object> makeDataBook(Context context, String clientName, String apptTime) {
        HashMap<String,Object> data = new HashMap<>();
        data.put("admin", true);
        data.put("cancel", false);
        data.put("user", false);
        data.put("accept", false);
        data.put("review", false);
        data.put("adminBooked", false);
        data.put("clientName", clientName);
        data.put("appointmentTime", apptTime);
        HashMap<String,Object> alert = new HashMap<>();
        ArrayList<String> locArgs = new ArrayList<>();
        // loc-args fill the localized string's placeholders in order, so the client name must stay
        // first and the time second.
        locArgs.add(clientName); // loc-arg
        locArgs.add(apptTime); // loc-arg
        alert.put("loc-args", locArgs);
        alert.put("loc-key", context.getResources().getString(R.string.notif_ios_new_appointment));
        data.put("alert", alert);
        data.put("sound", "default");
        data.put("badge", "Increment");

        return data;
    }

    /**
     * Same shape as makeDataBook but with cancel true and its own loc-key; the keys are put in a
     * different order, which a HashMap ignores.
     */
    public static HashMap<String,Object> cancelAppointment(Context context, String clientName, String apptTime) {
        HashMap<String,Object> data = new HashMap<>();
        data.put("admin", true);
        data.put("cancel", true);
        data.put("user", false);
        data.put("accept", false);
        data.put("review", false);
        data.put("adminBooked", false);
        data.put("clientName", clientName);
        HashMap<String,Object> alert = new HashMap<>();
        ArrayList<String> locArgs = new ArrayList<>();
        locArgs.add(clientName); // loc-arg
        locArgs.add(apptTime); // loc-arg
        alert.put("loc-args", locArgs);
        alert.put("loc-key", context.getResources().getString(R.string.notif_ios_cancel_appointment));
        data.put("alert", alert);
        data.put("appointmentTime", apptTime);
        data.put("sound", "default");
        data.put("badge", "Increment");

        return data;
    }

    /**
     * Payload for a client whose appointment an admin booked: user, accept and adminBooked are
     * true, and there are no loc-args, so the alert text takes no names.
     */
    public static HashMap<String,Object> bookAppointmentForUser(Context context) {
        HashMap<String,Object> data = new HashMap<>();
        data.put("admin", false);
        data.put("cancel", false);
        data.put("user", true);
        data.put("accept", true);
        data.put("review", false);
        data.put("adminBooked", true);
        HashMap<String,Object> alert = new HashMap<>();
        alert.put("loc-key", context.getResources().getString(R.string.notif_ios_booked_appointment));
        data.put("alert", alert);
        data.put("sound", "default");
        data.put("badge", "Increment");

        return data;
    }

    /**
     * Differs from bookAppointmentForUser only in adminBooked false and the loc-key.
     */
    public static HashMap<String,Object> acceptAppointment(Context context) {
        HashMap<String,Object> data = new HashMap<>();
        data.put("admin", false);
        data.put("cancel", false);
        data.put("user", true);
        data.put("accept", true);
        data.put("review", false);
        data.put("adminBooked", false);
        HashMap<String,Object> alert = new HashMap<>();
        alert.put("loc-key", context.getResources().getString(R.string.notif_ios_acc_appointment));
        data.put("alert", alert);
        data.put("sound", "default");
        data.put("badge", "Increment");

        return data;
    }

    /**
     * Like acceptAppointment but with accept false.
     */
    public static HashMap<String,Object> declineAppointment(Context context) {
        HashMap<String,Object> data = new HashMap<>();
        data.put("admin", false);
        data.put("cancel", false);
        data.put("user", true);
        data.put("accept", false);
        data.put("review", false);
        data.put("adminBooked", false);
        HashMap<String,Object> alert = new HashMap<>();
        alert.put("loc-key", context.getResources().getString(R.string.notif_ios_dec_appointment));
        data.put("alert", alert);
        data.put("sound", "default");
        data.put("badge", "Increment");

        return data;
    }

    /**
     * Admin-bound review notice; clientName goes into the data but not into loc-args, so the alert
     * text names no one.
     */
    public static HashMap<String,Object> submitReview(Context context, String clientName) {
        HashMap<String,Object> data = new HashMap<>();
        data.put("admin", true);
        data.put("cancel", false);
        data.put("user", false);
        data.put("accept", false);
        data.put("review", true);
        data.put("adminBooked", false);
        data.put("clientName", clientName);
        HashMap<String,Object> alert = new HashMap<>();
        alert.put("loc-key", context.getResources().getString(R.string.notif_ios_review));
        data.put("alert", alert);
        data.put("sound", "default");
        data.put("badge", "Increment");

        return data;
    }

    /**
     * Parses the push data extra as JSON and returns null instead of throwing when the JSON is
     * unreadable.
     */
    private JSONObject getDataFromIntent(Intent intent) {
        JSONObject data = null;
        try {
            data = new JSONObject(intent.getExtras().getString(PARSE_DATA_KEY));
        } catch (JSONException e) {
            // Json was not readable...
        }
        return data;
    }

    /**
     * Sets one wake-up alarm on the appointment's day with the hour of day forced to 7 and the
     * date's minutes and seconds kept, e.g. a date at 14:30 gives an alarm at 07:30 that day. The
     * formatted time goes into the "time" extra that NotificationPublisher reads.
     */
    public static void scheduleNotification(Context context, Appointment appointment) {
        Date apptDate = DateTimeConverter.addTimetoDate(DateTimeConverter.convertDateTimeDoubletoDate(appointment.getAppointmentDateTime()), 0, 0);
        String apptTime = DateTimeConverter.convertDatetoTime(apptDate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.setTime(apptDate);
        calendar.set(Calendar.HOUR_OF_DAY, 7);

        Intent alarmIntent = new Intent(context, NotificationPublisher.class);
        alarmIntent.putExtra("time", apptTime);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent on every call, so a
        // new call updates its extras and AlarmManager.set replaces the earlier alarm; only the
        // latest appointment's reminder remains.
        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // When no AlarmManager is returned, no alarm is set and nothing is reported.
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingAlarmIntent);
        }
    }
}
