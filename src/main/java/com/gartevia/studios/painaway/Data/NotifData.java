/*
 * Keeps three push registration flags in their own private preferences file, apart from AppData
 * and UserData, so clearing one file leaves the others untouched.
 */
package com.gartevia.studios.painaway.Data;

import android.content.Context;
import android.content.SharedPreferences;

public class NotifData {

    public static SharedPreferences getNotifData(Context context) {
        return context.getSharedPreferences("com.gartevia.studios.painaway.notifdata", Context.MODE_PRIVATE);
    }

    /**
     * After a clear, every flag reads false, so the next updateNotificationConfiguration call with
     * a stored user registers all channels again.
     */
    public static void clearNotifData(Context context) {
        getNotifData(context).edit().clear().apply();
    }

    // USERNOTIFIED
    public static boolean getNotifiedForUser(Context context) {
        return getNotifData(context).getBoolean("userNotified", false);
    }

    public static void saveNotifiedForUser(Context context, boolean userNotified) {
        getNotifData(context).edit().putBoolean("userNotified", userNotified).apply();
    }

    // ADMINNOTIFIED
    public static boolean getNotifiedForAdmin(Context context) {
        return getNotifData(context).getBoolean("adminNotified", false);
    }

    public static void saveNotifiedForAdmin(Context context, boolean userNotified) {
        getNotifData(context).edit().putBoolean("adminNotified", userNotified).apply();
    }

    // GENERALNOTIFIED
    public static boolean getNotifiedForGeneral(Context context) {
        return getNotifData(context).getBoolean("generalNotified", false);
    }

    public static void saveNotifiedForGeneral(Context context, boolean userNotified) {
        getNotifData(context).edit().putBoolean("generalNotified", userNotified).apply();
    }

}
