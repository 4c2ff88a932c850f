/*
 * Pulls configuration, schedule, staff, custom slot, appointment and promotion rows from
 * Backendless and caches them through AppData and UserData. It also keeps the device's push
 * channel registrations in step with the stored user via NotifData. fetchConfiguration is the
 * entry point for the shared data: it checks maintenance and the minimum version, then starts the
 * four shared fetches when the cache is stale. Each fetch queries asynchronously, converts the
 * rows, saves them and broadcasts its own completion action. Nothing waits on these fetches, so
 * they may finish in any order.
 */
package com.gartevia.studios.painaway.Data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.DataQueryBuilder;
import com.backendless.push.DeviceRegistrationResult;
import com.gartevia.studios.painaway.CustomObjects.Appointment;
import com.gartevia.studios.painaway.CustomObjects.Configuration;
import com.gartevia.studios.painaway.CustomObjects.CustomSlot;
import com.gartevia.studios.painaway.CustomObjects.Promotion;
import com.gartevia.studios.painaway.CustomObjects.Schedule;
import com.gartevia.studios.painaway.CustomObjects.Staff;
import com.gartevia.studios.painaway.Utils.DateTimeConverter;
import com.gartevia.studios.painaway.Utils.Helpers;
import com.gartevia.studios.painaway.Utils.LocaleHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Fetches server data and writes it into the AppData and UserData caches, announcing each step
 * with a broadcast Intent action. On a fault the fetch methods call themselves again after
 * RETRY_DELAY ms, while the screen that asked is alive.
 */
public class DataFetcher {

    /**
     * Delay in milliseconds between a failed attempt and the next one; nothing limits how many
     * attempts are made.
     */
    private static final long RETRY_DELAY = 5000;

    /**
     * Schedules the fetch on the main thread after RETRY_DELAY. A context that is not an Activity,
     * such as an application context, is never treated as gone, so its retries keep going until an
     * attempt succeeds.
     */
    private static void retry(final Context context, final Runnable fetch) {
        // Retries end with the screen that asked for the data; it fetches again when it resumes.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!(context instanceof Activity) || !((Activity) context).isDestroyed()) fetch.run();
        }, RETRY_DELAY);
    }

    public static void fetchConfiguration(final AppCompatActivity context) {
        // Sent before the query so a screen can show progress; it fires again on every retry.
        context.sendBroadcast(new Intent("fetchingConfig"));
        DataQueryBuilder dataQueryBuilder = DataQueryBuilder.create();
        dataQueryBuilder.setWhereClause("platform = 'android'");
        Backendless.Data.of(Configuration.class).find(dataQueryBuilder, new AsyncCallback<List<Configuration>>() {
            @Override
            public void handleResponse(List<Configuration> response) {
                // An empty or null result ends the call with no broadcast and no retry, so
                // listeners waiting on newConfig or noNewConfig hear nothing.
                if (response == null || response.isEmpty()) return;
                // Only the first matching row is read. Maintenance is checked before the version,
                // so it takes priority. Both cases return before any cached value is touched.
                if (response.get(0).getMaintenance()) {
                    context.sendBroadcast(new Intent("maintenance"));
                    return;
                }
                // Compared with the server's minimum. With a minimum of 60, 59 < 60 sends
                // updateApp and stops; a minimum of 59 or less lets the run continue.
                final int VERSION = 59;
                if (VERSION < response.get(0).getMinimumAppVersion()) {
                    context.sendBroadcast(new Intent("updateApp"));
                    return;
                }
                // These two flags are refreshed on every successful check, even when the rest of
                // the cache is kept.
                AppData.saveShowCovidMessage(context, response.get(0).getCovidMessage());
                AppData.saveShowWaitList(context, response.get(0).getWaitList());
                long newConfigLastUpdated = response.get(0).getUpdated().getTime();
                long savedConfigLastUpdated = AppData.getLastConfigUpdated(context);
                Date date = new Date();
                long currentDateTime = date.getTime();
                // Refreshes when the server row changed after the last refresh, or when the last
                // refresh is more than 604,800,000 ms (7 days) old. On first run the saved value
                // is 0, so the age test alone triggers a refresh.
                if (newConfigLastUpdated > savedConfigLastUpdated || (currentDateTime - savedConfigLastUpdated) > (7 * (24 * 60 * 60 * 1000))) {
                    fetchStaffSchedule(context);
                    fetchCustomSlots(context);
                    fetchSchedule(context);
                    fetchPromotions(context);
                    // Stores the device's current time rather than the server's updated time, as
                    // soon as the four fetches are started and before any of them has finished. So
                    // newConfig means the refresh has begun; each fetch sends its own action once
                    // its data is saved.
                    AppData.saveLastConfigUpdated(context, (new Date()).getTime());
                    context.sendBroadcast(new Intent("newConfig"));
                } else {
                    context.sendBroadcast(new Intent("noNewConfig"));
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                if (Helpers.didLoginExpire(context, fault)) return;
                // Any fault other than an expired login retries after a delay.
                retry(context, () -> fetchConfiguration(context));
            }
        });
    }

    public static void fetchSchedule(final Context context) {
        DataQueryBuilder dataQueryBuilder = DataQueryBuilder.create();
        // One query of up to 100 rows; rows beyond the first page are not requested.
        dataQueryBuilder.setPageSize(100);
        Backendless.Data.of(Schedule.class).find(dataQueryBuilder, new AsyncCallback<List<Schedule>>() {
            @Override
            public void handleResponse(List<Schedule> response) {
                // An empty result counts as a failure and is retried after the delay.
                if (response == null || response.isEmpty()) {
                    retry(context, () -> fetchSchedule(context));
                    return;
                }
                AppData.saveScheduleList(context, new ArrayList<>(response));
                context.sendBroadcast(new Intent("scheduleUpdated"));
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                if (Helpers.didLoginExpire(context, fault)) return;
                retry(context, () -> fetchSchedule(context));
            }
        });
    }

    public static void fetchStaffSchedule(final Context context) {
        DataQueryBuilder dataQueryBuilder = DataQueryBuilder.create();
        // Rows with a negative staffId are left out. The sort order does not change the result,
        // since each row is handled by its id.
        dataQueryBuilder.setWhereClause("staffId >= 0");
        dataQueryBuilder.setSortBy("staffId ASC");
        dataQueryBuilder.setPageSize(100);
        Backendless.Data.of(Staff.class).find(dataQueryBuilder, new AsyncCallback<List<Staff>>() {
            @Override
            public void handleResponse(List<Staff> response) {
                if (response == null || response.isEmpty()) {
                    retry(context, () -> fetchStaffSchedule(context));
                    return;
                }
                // Both lists are rebuilt from scratch, so days removed on the server disappear
                // from the cache on the next successful fetch.
                ArrayList<Integer> closed = new ArrayList<>();
                ArrayList<Integer> noJapanese = new ArrayList<>();
                // Formatting as yyyyMMdd and parsing the result gives an integer per day, and the
                // dayCustom entries are matched in that same form.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", LocaleHelper.getDefault());
                for (Staff staff : response) {
                    Integer id = staff.getStaffId();
                    // Staff row 0 feeds the closed-day list; row 1, below, feeds the noJapanese
                    // list with the same logic. Rows with any other id are kept only in the saved
                    // staff list.
                    if (id == 0) {
                        List<Integer> staffDayOfWeek = staff.getDayOfWeek();
                        List<Integer> staffDayCustom = staff.getDayCustom();
                        // When both lists are empty, the scan is skipped and this row adds
                        // nothing.
                        if (!staffDayOfWeek.isEmpty() || !staffDayCustom.isEmpty()) {
                            Calendar calendar = Calendar.getInstance();
                            // Walks 120 consecutive days starting today, so a custom day further
                            // out than that is not added.
                            for (int i = 0; i < (12 * 10); i++) {
                                Integer date = Integer.parseInt(simpleDateFormat.format(calendar.getTime()));
                                // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday,
                                // so subtracting 1 matches dayOfWeek entries 0 to 6; an entry of 6
                                // marks every Saturday. A day that matches both its weekday and a
                                // custom entry is added twice.
                                if (staffDayOfWeek.contains((calendar.get(Calendar.DAY_OF_WEEK) - 1))) {
                                    closed.add(date);
                                }
                                if (staffDayCustom.contains(date)) {
                                    closed.add(date);
                                }
                                // Adding one DATE rolls the month and year over, so the walk
                                // continues across month ends.
                                calendar.add(Calendar.DATE, 1);
                            }
                        }
                    }
                    if (id == 1) {
                        List<Integer> staffDayOfWeek = staff.getDayOfWeek();
                        List<Integer> staffDayCustom = staff.getDayCustom();
                        if (!staffDayOfWeek.isEmpty() || !staffDayCustom.isEmpty()) {
                            Calendar calendar = Calendar.getInstance();
                            for (int i = 0; i < (12 * 10); i++) {
                                Integer date = Integer.parseInt(simpleDateFormat.format(calendar.getTime()));
                                if (staffDayOfWeek.contains((calendar.get(Calendar.DAY_OF_WEEK) - 1))) {
                                    noJapanese.add(date);
                                }
                                if (staffDayCustom.contains(date)) {
                                    noJapanese.add(date);
                                }
                                calendar.add(Calendar.DATE, 1);
                            }
                        }
                    }
                }
                AppData.saveClosedDays(context, closed);
                AppData.saveNoJapaneseDays(context, noJapanese);
                // The staff rows are saved exactly as received, including ids other than 0 and 1.
                AppData.saveStaffList(context, response);
                context.sendBroadcast(new Intent("staffScheduleUpdated"));
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                if (Helpers.didLoginExpire(context, fault)) return;
                retry(context, () -> fetchStaffSchedule(context));
            }
        });
    }

    public static void fetchCustomSlots(final Context context) {
        DataQueryBuilder dataQueryBuilder = DataQueryBuilder.create();
        // Asks for slots from DateTimeConverter.getThaiDateInt() onward, earliest first, at most
        // 100.
        dataQueryBuilder.setWhereClause("dateTime >= " + DateTimeConverter.getThaiDateInt());
        dataQueryBuilder.setSortBy("dateTime ASC");
        dataQueryBuilder.setPageSize(100);
        Backendless.Data.of(CustomSlot.class).find(dataQueryBuilder, new AsyncCallback<List<CustomSlot>>() {
            @Override
            public void handleResponse(List<CustomSlot> response) {
                // Unlike fetchSchedule, an empty list is accepted here and saves an empty map,
                // which clears the old slots.
                if (response == null) {
                    retry(context, () -> fetchCustomSlots(context));
                    return;
                }
                HashMap<Double, Integer> map = new HashMap<>();
                for (CustomSlot customSlot : response) {
                    // Negative slot counts are dropped, while a count of 0 is stored. If two rows
                    // share a dateTime, the later one in ascending order overwrites the earlier.
                    if (customSlot.getSlotsAvailable() >= 0)
                        map.put(customSlot.getDateTime(), customSlot.getSlotsAvailable());
                }
                AppData.saveCustomSlotsAvailable(context, map);
                context.sendBroadcast(new Intent("customSlotsUpdated"));
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                if (Helpers.didLoginExpire(context, fault)) return;
                retry(context, () -> fetchCustomSlots(context));
            }
        });
    }

    public static void fetchUserAppointments(final Context context) {
        // Without a stored user id, nothing is queried and no broadcast is sent; an empty id still
        // passes this check.
        if (UserData.getUserId(context) == null) return;
        DataQueryBuilder dataQueryBuilder = DataQueryBuilder.create();
        String userId = UserData.getUserId(context);
        // Keeps this user's appointments with status -1 or higher, from one month back onward as
        // computed by DateTimeConverter, oldest first and at most 100.
        dataQueryBuilder.setWhereClause("clientId = '" + userId + "' and status >= -1 and appointmentDateTime >= " + DateTimeConverter.convertDateTimeDoubleToString(DateTimeConverter.getDateTimeDoubleMinusOneMonth()));
        dataQueryBuilder.setSortBy("appointmentDateTime ASC");
        dataQueryBuilder.setPageSize(100);
        Backendless.Data.of(Appointment.class).find(dataQueryBuilder, new AsyncCallback<List<Appointment>>() {
            @Override
            public void handleResponse(List<Appointment> response) {
                if (response == null) {
                    retry(context, () -> fetchUserAppointments(context));
                    return;
                }
                UserData.saveUserAppointments(context, new ArrayList<>(response));
                context.sendBroadcast(new Intent("userAppointmentsUpdated"));
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                if (Helpers.didLoginExpire(context, fault)) return;
                retry(context, () -> fetchUserAppointments(context));
            }
        });
    }

    public static void fetchPromotions(final Context context) {
        DataQueryBuilder dataQueryBuilder = DataQueryBuilder.create();
        // Newest promotions come first, and the saved list keeps that order.
        dataQueryBuilder.setSortBy("dateAdded DESC");
        dataQueryBuilder.setPageSize(100);
        Backendless.Data.of(Promotion.class).find(dataQueryBuilder, new AsyncCallback<List<Promotion>>() {
            @Override
            public void handleResponse(List<Promotion> response) {
                if (response == null) {
                    retry(context, () -> fetchPromotions(context));
                    return;
                }
                AppData.savePromotions(context, new ArrayList<>(response));
                context.sendBroadcast(new Intent("promotionsUpdated"));
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                if (Helpers.didLoginExpire(context, fault)) return;
                retry(context, () -> fetchPromotions(context));
            }
        });
    }

    /**
     * Brings push registration in line with the stored user. The three NotifData flags record what
     * was last registered, and a server call is made only when they disagree with the current user
     * and admin state.
     */
    public static void updateNotificationConfiguration(final Context context) {
        // A null or empty user id means logged out: the device is unregistered and, only on
        // success, all three flags are reset. A failed call leaves the flags as they were.
        if (UserData.getUserId(context) == null || UserData.getUserId(context).isEmpty()) {
            Backendless.Messaging.unregisterDevice(new AsyncCallback<Integer>() {
                @Override
                public void handleResponse(Integer response) {
                    NotifData.saveNotifiedForGeneral(context, false);
                    NotifData.saveNotifiedForUser(context, false);
                    NotifData.saveNotifiedForAdmin(context, false);
                }

                @Override
                public void handleFault(BackendlessFault fault) {

                }
            });
            return;
        }
        boolean generalStored = NotifData.getNotifiedForGeneral(context);
        boolean userStored = NotifData.getNotifiedForUser(context);
        boolean adminStored = NotifData.getNotifiedForAdmin(context);
        // Any missing general or user flag, or a missing admin flag for an admin, triggers one
        // full registration. For example, an admin with generalStored true, userStored true and
        // adminStored false registers the user id, general and admin channels.
        boolean reRegister = false;
        boolean isAdmin = UserData.getIsAdmin(context);
        if (!generalStored) reRegister = true;
        if (!userStored) reRegister = true;
        if (isAdmin && !adminStored) reRegister = true;
        if (reRegister) {
            final boolean adm = isAdmin;
            List<String> channels = new ArrayList<>();
            channels.add(UserData.getUserId(context));
            channels.add("general");
            if (isAdmin) channels.add("admin");
            Backendless.Messaging.registerDevice(channels, new AsyncCallback<DeviceRegistrationResult>() {
                @Override
                public void handleResponse(DeviceRegistrationResult response) {
                    NotifData.saveNotifiedForGeneral(context, true);
                    NotifData.saveNotifiedForUser(context, true);
                    // The admin flag is written either way, so a non-admin registration clears a
                    // stale admin flag.
                    if (adm)
                        NotifData.saveNotifiedForAdmin(context, true);
                    else
                        NotifData.saveNotifiedForAdmin(context, false);
                }

                // Faults are ignored here; the flags stay false, so the next call tries to
                // register again.
                @Override
                public void handleFault(BackendlessFault fault) {

                }
            });
            return;
        }
        // Reached only when no re-registration was needed. A former admin whose admin flag is
        // still set is unregistered from general and admin. Clearing the general flag makes the
        // next call register the user id and general channels, without admin.
        if (!isAdmin && adminStored) {
            List<String> channels = new ArrayList<>();
            channels.add("general");
            channels.add("admin");
            Backendless.Messaging.unregisterDevice(channels, new AsyncCallback<Integer>() {
                @Override
                public void handleResponse(Integer response) {
                    NotifData.saveNotifiedForGeneral(context, false);
                    NotifData.saveNotifiedForAdmin(context, false);
                }

                @Override
                public void handleFault(BackendlessFault fault) {

                }
            });
        }
    }

}
