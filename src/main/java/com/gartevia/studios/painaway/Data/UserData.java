/*
 * Caches the logged-in user's profile, admin flag and appointments in a private preferences file.
 * saveUserData copies a BackendlessUser into separate keys, turning missing text fields into empty
 * strings, and the getters read them back one key at a time. Login state is judged by isUserValid,
 * which combines the Backendless token storage with the stored user id.
 */
package com.gartevia.studios.painaway.Data;

import android.content.Context;
import android.content.SharedPreferences;

import com.backendless.BackendlessUser;
import com.backendless.persistence.local.UserTokenStorageFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gartevia.studios.painaway.CustomObjects.Appointment;

import java.util.ArrayList;
import java.util.Date;

public class UserData {

    public static SharedPreferences getUserData(Context context) {
        return context.getSharedPreferences("com.gartevia.studios.painaway.userdata", Context.MODE_PRIVATE);
    }

    /**
     * Removes every key in this file, including the user id, so isUserValid returns false until
     * the next saveUserData.
     */
    public static void clearUserData(Context context) {
        getUserData(context).edit().clear().apply();
    }

    /**
     * True only with a non-empty stored token and a non-null stored user id. Because saveUserData
     * stores an empty string when the object id is missing, such a user still counts as valid
     * here. updateNotificationConfiguration treats that empty id as logged out.
     */
    public static boolean isUserValid(Context context) {
        String userToken = UserTokenStorageFactory.instance().getStorage().get();
        return userToken != null && !userToken.isEmpty() && getUserId(context) != null;
    }

    /**
     * Every field is written on each call, so a previous user's values are replaced rather than
     * left behind. Text getters return null only before the first save or after clearUserData.
     */
    public static void saveUserData(Context context, BackendlessUser user) {
        String userId = user.getObjectId();
        if (userId != null && !userId.isEmpty())
            saveUserId(context, userId);
        else
            saveUserId(context, "");

        String fbId = (String) user.getProperty("fbId");
        if (fbId != null && !fbId.isEmpty())
            saveUserFbId(context, fbId);
        else
            saveUserFbId(context, "");

        String profileImageUrl = (String) user.getProperty("profileImageUrl");
        if (profileImageUrl != null && !profileImageUrl.isEmpty())
            saveProfileImageUrl(context, profileImageUrl);
        else
            saveProfileImageUrl(context, "");

        String name = (String) user.getProperty("name");
        if (name != null && !name.isEmpty())
            saveName(context, name);
        else
            saveName(context, "");

        String email = user.getEmail();
        if (email != null && !email.isEmpty())
            saveEmail(context, email);
        else
            saveEmail(context, "");

        String contactEmail = (String) user.getProperty("contactEmail");
        if (contactEmail != null && !contactEmail.isEmpty())
            saveContactEmail(context, contactEmail);
        else
            saveContactEmail(context, "");

        String phoneNumber = (String) user.getProperty("phoneNumber");
        if (phoneNumber != null && !phoneNumber.isEmpty())
            savePhoneNumber(context, phoneNumber);
        else
            savePhoneNumber(context, "");

        int birthday = (Integer) user.getProperty("birthday");
        saveBirthday(context, birthday);

        int gender = (Integer) user.getProperty("gender");
        saveGender(context, gender);

        String nationality = (String) user.getProperty("nationality");
        if (nationality != null && !nationality.isEmpty())
            saveNationality(context, nationality);
        else
            saveNationality(context, "");

        // The server property clientId is stored under the key clientCode, which getClientCode
        // reads.
        String clientCode = (String) user.getProperty("clientId");
        if (clientCode != null && !clientCode.isEmpty())
            saveClientCode(context, clientCode);
        else
            saveClientCode(context, "");

        String userReview = (String) user.getProperty("review");
        if (userReview != null && !userReview.isEmpty())
            saveUserReview(context, userReview);
        else
            saveUserReview(context, "");

        // When the user has no updated date, the current device time is stored instead, so the
        // saved value is not 0 after this call.
        Date updated = (Date) user.getProperty("updated");
        if (updated != null)
            saveUserUpdated(context, updated.getTime());
        else
            saveUserUpdated(context, (new Date()).getTime());

        boolean admin = (Boolean) user.getProperty("admin");
        saveIsAdmin(context, admin);
    }

    /**
     * Written last in saveUserData. DataFetcher reads this flag to decide whether the admin
     * channel should be registered.
     */
    public static void saveIsAdmin(Context context, boolean isAdmin) {
        getUserData(context).edit().putBoolean("admin", isAdmin).apply();
    }

    public static boolean getIsAdmin(Context context) {
        return getUserData(context).getBoolean("admin", false);
    }

    public static void saveUserId(Context context, String userId) {
        // commit writes to disk synchronously and returns a success value, which is ignored here;
        // the other setters use apply, which writes in the background. Both update the in-memory
        // value at once, so getUserId sees the new id immediately.
        getUserData(context).edit().putString("userId", userId).commit();
    }

    /**
     * Null means no user has been saved; an empty string means saveUserData found no object id.
     */
    public static String getUserId(Context context) {
        return getUserData(context).getString("userId", null);
    }

    public static void saveUserFbId(Context context, String fbId) {
        getUserData(context).edit().putString("fbId", fbId).apply();
    }

    public static String getUserFbId(Context context) {
        return getUserData(context).getString("fbId", null);
    }

    public static void saveName(Context context, String name) {
        getUserData(context).edit().putString("name", name).apply();
    }

    public static String getName(Context context) {
        return getUserData(context).getString("name", null);
    }

    public static void saveEmail(Context context, String email) {
        getUserData(context).edit().putString("email", email).apply();
    }

    public static String getEmail(Context context) {
        return getUserData(context).getString("email", null);
    }

    public static void saveProfileImageUrl(Context context, String profileImageUrl) {
        getUserData(context).edit().putString("profileImageUrl", profileImageUrl).apply();
    }

    public static String getProfileImageUrl(Context context) {
        return getUserData(context).getString("profileImageUrl", null);
    }

    public static void saveContactEmail(Context context, String contactEmail) {
        getUserData(context).edit().putString("contactEmail", contactEmail).apply();
    }

    public static String getContactEmail(Context context) {
        return getUserData(context).getString("contactEmail", null);
    }

    public static void savePhoneNumber(Context context, String phoneNumber) {
        getUserData(context).edit().putString("phoneNumber", phoneNumber).apply();
    }

    public static String getPhoneNumber(Context context) {
        return getUserData(context).getString("phoneNumber", null);
    }

    public static void saveBirthday(Context context, int birthday) {
        getUserData(context).edit().putInt("birthday", birthday).apply();
    }

    /**
     * Reads 0 when nothing has been saved, the same as getGender.
     */
    public static int getBirthday(Context context) {
        return getUserData(context).getInt("birthday", 0);
    }

    public static void saveGender(Context context, int gender) {
        getUserData(context).edit().putInt("gender", gender).apply();
    }

    public static int getGender(Context context) {
        return getUserData(context).getInt("gender", 0);
    }

    public static void saveNationality(Context context, String nationality) {
        getUserData(context).edit().putString("nationality", nationality).apply();
    }

    public static String getNationality(Context context) {
        return getUserData(context).getString("nationality", null);
    }

    public static void saveClientCode(Context context, String clientCode) {
        getUserData(context).edit().putString("clientCode", clientCode).apply();
    }

    public static String getClientCode(Context context) {
        return getUserData(context).getString("clientCode", null);
    }

    public static void saveUserReview(Context context, String review) {
        getUserData(context).edit().putString("review", review).apply();
    }

    public static String getUserReview(Context context) {
        return getUserData(context).getString("review", null);
    }

    /**
     * A stored value of 0 or less, or no value at all, is replaced with the current time and
     * saved. The first read therefore fixes the timestamp, and later reads return that same value.
     */
    public static long getUserUpdated(Context context) {
        long ua = getUserData(context).getLong("updated", 0L);
        if (ua > 0)
            return ua;
        else {
            long now = (new Date()).getTime();
            saveUserUpdated(context, now);
            return now;
        }
    }

    public static void saveUserUpdated(Context context, long updated) {
        getUserData(context).edit().putLong("updated", updated).apply();
    }

    /**
     * Stored as one JSON string through Gson, so each save replaces the whole list.
     */
    public static void saveUserAppointments(Context context, ArrayList<Appointment> appointmentList) {
        getUserData(context).edit().putString("userAppointments", new Gson().toJson(appointmentList)).apply();
    }

    /**
     * Before any appointments are saved, the "[]" default gives an empty list rather than null.
     */
    public static ArrayList<Appointment> getUserAppointments(Context context) {
        ArrayList<Appointment> appointmentList = new Gson().fromJson(getUserData(context).getString("userAppointments", "[]"), new TypeToken<ArrayList<Appointment>>(){}.getType());
        return appointmentList;
    }
}
