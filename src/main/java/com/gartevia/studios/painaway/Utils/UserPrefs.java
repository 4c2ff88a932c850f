/*
 * Reads and writes the app's settings in one private SharedPreferences file, each through a getter
 * and setter pair over a single key. Setters use apply, so the write to disk happens in the
 * background while reads in this process see the new value at once.
 */
package com.gartevia.studios.painaway.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserPrefs {

    public static SharedPreferences getUserPreferences(Context context){
        return context.getSharedPreferences("com.gartevia.studios.painaway", Context.MODE_PRIVATE);
    }

    /**
     * Removes every key, so the notification and calendar settings fall back to true and the two
     * new-item flags to false.
     */
    public static void clearUserPreferences(Context context){
        getUserPreferences(context).edit().clear().apply();
    }

    public static void setUserNotif(Context context, boolean bool){
        getUserPreferences(context).edit().putBoolean("newUserNotif", bool).apply();
    }

    /**
     * The return type is a boxed Boolean, but the value is never null because a default of false
     * is supplied.
     */
    public static Boolean getUserNotif(Context context){
        return getUserPreferences(context).getBoolean("newUserNotif", false);
    }

    public static void setPromoNotif(Context context, boolean bool){
        getUserPreferences(context).edit().putBoolean("newPromoNotif", bool).apply();
    }

    public static Boolean getPromoNotif(Context context){
        return getUserPreferences(context).getBoolean("newPromoNotif", false);
    }

    public static boolean getNotifsEnabled(Context context){
        return getUserPreferences(context).getBoolean("notifEnabled", true);
    }

    public static void setNotifsEnabled(Context context, boolean bool){
        getUserPreferences(context).edit().putBoolean("notifEnabled", bool).apply();
    }

    public static boolean getCalendarEnabled(Context context){
        return getUserPreferences(context).getBoolean("calendarEnabled", true);
    }

    public static void setCalendarEnabled(Context context, boolean bool){
        getUserPreferences(context).edit().putBoolean("calendarEnabled", bool).apply();
    }
}
