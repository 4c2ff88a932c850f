/*
 * Stores app-wide cached data in one private SharedPreferences file. Lists and the slot map are
 * kept as JSON strings through Gson; flags and a timestamp are kept as native preference values.
 * Each getter and setter opens the file afresh through getAppData, so callers share state only
 * through that file. Setters use apply, which updates the in-memory values at once and writes to
 * disk in the background, so a getter called right after a setter already sees the new value.
 */
package com.gartevia.studios.painaway.Data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gartevia.studios.painaway.CustomObjects.Promotion;
import com.gartevia.studios.painaway.CustomObjects.Schedule;
import com.gartevia.studios.painaway.CustomObjects.Staff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppData {

    /**
     * Every accessor below goes through this file name, so clearAppData empties all of their keys
     * at once.
     */
    public static SharedPreferences getAppData(Context context) {
        return context.getSharedPreferences("com.gartevia.studios.painaway.appdata", Context.MODE_PRIVATE);
    }

    public static void clearAppData(Context context) {
        getAppData(context).edit().clear().apply();
    }

    /**
     * Reads the stored JSON array back as integers. Before any save, the "[]" default gives an
     * empty list rather than null. The values are whatever the caller saved, such as the yyyyMMdd
     * day numbers DataFetcher writes.
     */
    public static ArrayList<Integer> getClosedDays(Context context) {
        ArrayList<Integer> cd = new Gson().fromJson(getAppData(context).getString("closedDays", "[]"), new TypeToken<ArrayList<Integer>>(){}.getType());
        return cd;
    }

    public static void saveClosedDays(Context context, ArrayList<Integer> closedDays) {
        getAppData(context).edit().putString("closedDays", new Gson().toJson(closedDays)).apply();
    }

    public static ArrayList<Integer> getNoJapaneseDays(Context context) {
        ArrayList<Integer> cd = new Gson().fromJson(getAppData(context).getString("noJapanese", "[]"), new TypeToken<ArrayList<Integer>>(){}.getType());
        return cd;
    }

    public static void saveNoJapaneseDays(Context context, ArrayList<Integer> jpDays) {
        getAppData(context).edit().putString("noJapanese", new Gson().toJson(jpDays)).apply();
    }

    /**
     * Gson writes the Double keys as JSON member names and parses them back to Double through the
     * TypeToken. Before any save, the "{}" default yields an empty map.
     */
    public static HashMap<Double, Integer> getCustomSlotsAvailable(Context context) {
        HashMap<Double, Integer> cd = new Gson().fromJson(getAppData(context).getString("customSlotsAvailable", "{}"), new TypeToken<HashMap<Double, Integer>>(){}.getType());
        return cd;
    }

    public static void saveCustomSlotsAvailable(Context context, HashMap<Double, Integer> available) {
        getAppData(context).edit().putString("customSlotsAvailable", new Gson().toJson(available)).apply();
    }

    public static void saveScheduleList(Context context, ArrayList<Schedule> scheduleList) {
        getAppData(context).edit().putString("schedules", new Gson().toJson(scheduleList)).apply();
    }

    public static ArrayList<Schedule> getScheduleList(Context context) {
        ArrayList<Schedule> sl = new Gson().fromJson(getAppData(context).getString("schedules", "[]"), new TypeToken<ArrayList<Schedule>>(){}.getType());
        return sl;
    }

    public static void saveStaffList(Context context, List<Staff> staffList) {
        getAppData(context).edit().putString("staffList", new Gson().toJson(staffList)).apply();
    }

    public static ArrayList<Staff> getStaffList(Context context) {
        ArrayList<Staff> sl = new Gson().fromJson(getAppData(context).getString("staffList", "[]"), new TypeToken<ArrayList<Staff>>(){}.getType());
        return sl;
    }

    public static void savePromotions(Context context, ArrayList<Promotion> promotionList) {
        getAppData(context).edit().putString("promotions", new Gson().toJson(promotionList)).apply();
    }

    public static ArrayList<Promotion> getPromotions(Context context) {
        ArrayList<Promotion> sl = new Gson().fromJson(getAppData(context).getString("promotions", "[]"), new TypeToken<ArrayList<Promotion>>(){}.getType());
        return sl;
    }

    /**
     * Returns 0 when nothing is stored, so any age check against the current time treats the
     * configuration as stale.
     */
    public static long getLastConfigUpdated(Context context) {
        return getAppData(context).getLong("configLastUpdated", 0);
    }

    public static void saveLastConfigUpdated(Context context, long lastConfigUpdate) {
        getAppData(context).edit().putLong("configLastUpdated", lastConfigUpdate).apply();
    }

    /**
     * Both display flags read false until a configuration has been saved.
     */
    public static boolean getShowCovidMessage(Context context) {
        return getAppData(context).getBoolean("covidMessage", false);
    }

    public static void saveShowCovidMessage(Context context, boolean showCovidMessage) {
        getAppData(context).edit().putBoolean("covidMessage", showCovidMessage).apply();
    }

    public static boolean getShowWaitList(Context context) {
        return getAppData(context).getBoolean("waitList", false);
    }

    public static void saveShowWaitList(Context context, boolean showWaitList) {
        getAppData(context).edit().putBoolean("waitList", showWaitList).apply();
    }

}
