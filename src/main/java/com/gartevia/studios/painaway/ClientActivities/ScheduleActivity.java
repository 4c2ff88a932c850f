/*
 * Shows how many appointment places are left in each hour from 09 to 18 on a day picked on a
 * calendar, plus the staff expected that day. onCreate reads the date into thisDate, thisMonth and
 * thisDay. Each onResume runs loadSchedule, which fills slots with loading markers, picks the
 * month's Schedule and the weekday's hour table from AppData, and queries Backendless for
 * bookings. fetchAppointments turns each slot into a remaining count or a negative marker for
 * AdapterSlots. Broadcasts reload, recreate, show dialogs or leave on expired login; load failures
 * close the screen.
 */
package com.gartevia.studios.painaway.ClientActivities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.DataQueryBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gartevia.studios.painaway.CustomObjects.Appointment;
import com.gartevia.studios.painaway.CustomObjects.Schedule;
import com.gartevia.studios.painaway.CustomObjects.Staff;
import com.gartevia.studios.painaway.Data.AppData;
import com.gartevia.studios.painaway.Data.DataFetcher;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.Utils.DateTimeConverter;
import com.gartevia.studios.painaway.Utils.Helpers;
import com.gartevia.studios.painaway.Utils.LayoutHelper;
import com.gartevia.studios.painaway.Utils.LocaleHelper;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScheduleActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Values stored in slots: zero or more is a count of free places, and the negatives mark
     * special hours. A fully booked hour also ends up as 0, the same value as
     * SLOT_TYPE_WAITING_LIST.
     */
    private static final int SLOT_TYPE_WAITING_LIST = 0;
    private static final int SLOT_TYPE_LUNCH = -2;
    private static final int SLOT_TYPE_NO_AVAILABILITY = -1;
    private static final int SLOT_TYPE_LOADING = -3;
    /**
     * thisMonth runs from 1 to 12 and is compared with Schedule.getMonth; thisDay is
     * Calendar.DAY_OF_WEEK, 1 for Sunday to 7 for Saturday, and picks getDay1 to getDay7.
     */
    private int thisMonth, thisDay;
    /**
     * thisDate is the chosen day as yyyyMMdd text and is the prefix of every slot key;
     * staffListString is empty when no staff name qualifies.
     */
    private String thisDate, staffListString;
    /**
     * Keys are the day and the hour read as one double, thisDate followed by an entry of
     * arrayTimes, so every key of a day lies between thisDate and thisDate + 1. Values follow the
     * SLOT_TYPE codes above.
     */
    private HashMap<Double, Integer> slots = new HashMap<>();

    private Schedule schedule;
    private Calendar calendarToday;
    /**
     * Maps an hour label to its slot count, both as text, parsed from the weekday's JSON in the
     * month's Schedule.
     */
    public HashMap<String, String> scheduleToday;
    private RecyclerView recyclerSlots;
    private AlertDialog dialog;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Each receiver here is registered in onResume and removed in onPause, so they act only while
     * the screen is in front.
     */
    private BroadcastReceiver maintenanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dialog = Helpers.showMaintenanceDialog(ScheduleActivity.this, dialog);
        }
    };
    private BroadcastReceiver updateAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dialog = Helpers.showUpdateAppDialog(ScheduleActivity.this, dialog);
        }
    };
    private BroadcastReceiver scheduleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadSchedule();
        }
    };
    /**
     * Rebuilds the whole activity, so onCreate and onResume run again and read the new custom
     * counts.
     */
    private BroadcastReceiver customSlotsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            recreate();
        }
    };
    private BroadcastReceiver loginExpiredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Helpers.returnToMainActivity(ScheduleActivity.this);
        }
    };

    private AdapterSlots adapterSlots;

    /**
     * The ten hours offered, 09 through 18. Parsed as part of a double, ".10" becomes .1, which is
     * still distinct from the other entries.
     */
    private String[] arrayTimes = {".09", ".10", ".11", ".12", ".13", ".14", ".15", ".16", ".17", ".18"};

    /**
     * Starts at the current time; onCreate moves it to the chosen day, and getStaffList reads its
     * weekday and week of year.
     */
    public ScheduleActivity() {
        calendarToday = Calendar.getInstance();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_time);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

            // The date is read only inside this block, so thisDate, thisMonth and thisDay are set
            // only when an action bar exists and the extra is present.
            CalendarDay calendarDay = getIntent().getParcelableExtra("calendarDate");

            if (calendarDay != null) {
                Date dateDate = calendarDay.getDate();
                String date = DateTimeConverter.convertDateToDateString(dateDate);
                String weekDay = new SimpleDateFormat("EEEE", LocaleHelper.getDefault()).format(dateDate);
                calendarToday.setTime(dateDate);

                thisDate = new SimpleDateFormat("yyyyMMdd", LocaleHelper.getDefault()).format(dateDate);
                // Calendar.MONTH counts from 0, so a March date gives 2 + 1 = 3.
                thisMonth = calendarToday.get(Calendar.MONTH) + 1;
                thisDay = calendarToday.get(Calendar.DAY_OF_WEEK);

                actionBar.setTitle(date);
                actionBar.setSubtitle(weekDay);
            }
        }

        swipeRefreshLayout = findViewById(R.id.swipeDates);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));

        // Has to run after the date is read above, because getStaffList parses thisDate and reads
        // calendarToday. When the result is empty, the TextView keeps its layout visibility.
        staffListString = getStaffList();
        if (!staffListString.isEmpty()) {
            TextView staffList = findViewById(R.id.staffList);
            staffList.setVisibility(View.VISIBLE);
            staffList.setText(staffListString);
        }

        recyclerSlots = findViewById(R.id.dateList);
        recyclerSlots.setLayoutManager(new LinearLayoutManager(this));
        adapterSlots = new AdapterSlots(ScheduleActivity.this, this, slots, staffListString);
        recyclerSlots.setAdapter(adapterSlots);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(maintenanceReceiver, new IntentFilter("maintenance"));
        registerReceiver(updateAppReceiver, new IntentFilter("updateApp"));
        registerReceiver(scheduleReceiver, new IntentFilter("scheduleUpdated"));
        registerReceiver(customSlotsReceiver, new IntentFilter("customSlotsUpdated"));
        registerReceiver(loginExpiredReceiver, new IntentFilter("loginExpired"));

        // Receivers are registered first, so a "scheduleUpdated" broadcast that arrives after the
        // fetches loadSchedule may start still reaches scheduleReceiver.
        loadSchedule();

        // Tried again on resume in case the staff list in AppData was empty when onCreate ran;
        // only the field is updated here.
        if (staffListString.isEmpty()) {
            staffListString = getStaffList();
        }

        DataFetcher.fetchConfiguration(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(maintenanceReceiver);
        unregisterReceiver(updateAppReceiver);
        unregisterReceiver(scheduleReceiver);
        unregisterReceiver(customSlotsReceiver);
        unregisterReceiver(loginExpiredReceiver);

        // Closed so no dialog stays open while the receivers that manage it are unregistered.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Refills slots in place with a loading marker for each offered hour of thisDate, then hands
     * the same map to the adapter again.
     */
    private void setPresetSlots() {
        if (slots == null)
            slots = new HashMap<>();
        else
            slots.clear();

        for (String d : arrayTimes) {
            String dateTime = thisDate + d;

            // An hour is dropped only when thisDate holds the date from getThaiDateString and the
            // value from getThaiDateTimeDouble is already above the hour's key; any other day
            // keeps all ten hours.
            if (!dateTime.contains(DateTimeConverter.getThaiDateString())
                    || !(DateTimeConverter.getThaiDateTimeDouble() > Double.valueOf(dateTime))) {
                slots.put(Double.valueOf(dateTime), SLOT_TYPE_LOADING);
            }
        }

        if (adapterSlots != null) {
            adapterSlots.notifyDataSetUpdated(slots);
        } else {
            adapterSlots = new AdapterSlots(ScheduleActivity.this, this, slots, staffListString);
            recyclerSlots.setAdapter(adapterSlots);
        }
    }

    /**
     * Rebuilds slots from stored data. With a schedule list it selects today's hour table and
     * queries appointments. Without one it starts the three fetches, and the slots stay in the
     * loading state until "scheduleUpdated" calls this again.
     */
    private void loadSchedule() {
        setPresetSlots();

        // If several schedules share the month, the last one wins. If none match, the day has no
        // hours to offer, so the screen goes back to the calendar as when its data fails to load.
        ArrayList<Schedule> schedules = AppData.getScheduleList(this);
        if (schedules != null && !schedules.isEmpty()) {
            for (Schedule s : schedules) {
                if (s.getMonth() == thisMonth) { //get this month's schedule
                    schedule = s;
                }
            }
            if (schedule == null) {
                LayoutHelper.standardErrorMessage(this);
                returnToCalendar();
                return;
            }

            // thisDay holds Calendar.DAY_OF_WEEK, so only 1 to 7 occur and Sunday reads getDay1.
            // Each day's text is JSON for a map from hour label to slot count, with both as
            // strings.
            switch (thisDay) {
                case 1:
                    scheduleToday = new Gson().fromJson(schedule.getDay1(), new TypeToken<HashMap<String, String>>() {
                    }.getType());
                    break;
                case 2:
                    scheduleToday = new Gson().fromJson(schedule.getDay2(), new TypeToken<HashMap<String, String>>() {
                    }.getType());
                    break;
                case 3:
                    scheduleToday = new Gson().fromJson(schedule.getDay3(), new TypeToken<HashMap<String, String>>() {
                    }.getType());
                    break;
                case 4:
                    scheduleToday = new Gson().fromJson(schedule.getDay4(), new TypeToken<HashMap<String, String>>() {
                    }.getType());
                    break;
                case 5:
                    scheduleToday = new Gson().fromJson(schedule.getDay5(), new TypeToken<HashMap<String, String>>() {
                    }.getType());
                    break;
                case 6:
                    scheduleToday = new Gson().fromJson(schedule.getDay6(), new TypeToken<HashMap<String, String>>() {
                    }.getType());
                    break;
                case 7:
                    scheduleToday = new Gson().fromJson(schedule.getDay7(), new TypeToken<HashMap<String, String>>() {
                    }.getType());
                    break;
            }

            // Runs only after scheduleToday is set, since the callback looks up each hour in it.
            fetchAppointments();
        } else {
            DataFetcher.fetchSchedule(this);
            DataFetcher.fetchStaffSchedule(this);
            DataFetcher.fetchCustomSlots(this);
        }
    }

    /**
     * Builds a line naming each staff member with an id above 1 who is not excluded today. Someone
     * is excluded when today's index is in getDayOfWeek, when today's yyyyMMdd number is in
     * getDayCustom, or when the index is in the even-week or odd-week list, chosen by the parity
     * of WEEK_OF_YEAR. For example, a Monday in week 14 gives index 1 and uses getDayOfWeekEven.
     * Two names give "A, B available today", and none give an empty string.
     */
    private String getStaffList() {
        ArrayList<Staff> staffList = AppData.getStaffList(this);
        StringBuilder sb = new StringBuilder();

        for (Staff s : staffList) {
            if (s.getStaffId() > 1) {
                List<Integer> daysOfWeek = s.getDayOfWeek();
                List<Integer> daysCustom = s.getDayCustom();

                Integer currentDate = Integer.parseInt(thisDate);
                // DAY_OF_WEEK runs from 1 to 7, so subtracting 1 gives 0 for Sunday to 6 for
                // Saturday, unlike the 1-to-7 thisDay used for the schedule.
                Integer currentDay = calendarToday.get(Calendar.DAY_OF_WEEK) - 1;

                if (!daysOfWeek.contains(currentDay) && !daysCustom.contains(currentDate)) {
                    //check for even/odd weeks
                    boolean even = calendarToday.get(Calendar.WEEK_OF_YEAR) % 2 == 0;
                    List<Integer> correctType;
                    if (even)
                        correctType = s.getDayOfWeekEven();
                    else
                        correctType = s.getDayOfWeekOdd();

                    if (!correctType.contains(currentDay)) {
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(s.getName());
                    }
                }
            }
        }

        // The suffix is added only when at least one name was added, so callers can test for an
        // empty string.
        if (sb.length() > 0) {
            sb.append(" available today");
        }

        return sb.toString();
    }

    /**
     * Counts booked appointments for each hour in slots and writes back the places left. The query
     * keeps appointments with status 0 or above whose appointmentDateTime is at least the bare
     * thisDate, which covers every hour of the chosen day and later, sorted ascending. Only the
     * first 100 are returned.
     */
    private void fetchAppointments() {
        DataQueryBuilder queryBuilder = DataQueryBuilder.create();
        String whereClause = "status >= 0 and appointmentDateTime >= " + thisDate;
        queryBuilder.setWhereClause(whereClause);
        queryBuilder.setSortBy("appointmentDateTime ASC");
        queryBuilder.setPageSize(100);
        Backendless.Data.of(Appointment.class).find(queryBuilder, new AsyncCallback<List<Appointment>>() {
            @Override
            public void handleResponse(List<Appointment> response) {
                if (response != null) {
                    HashMap<Double, Integer> customSlots = AppData.getCustomSlotsAvailable(ScheduleActivity.this);

                    // setValue writes through to slots without changing its keys, so updating
                    // during the iteration is allowed.
                    for (Map.Entry<Double, Integer> entry : slots.entrySet()) {
                        Double date = entry.getKey();

                        // Strips the date prefix and one leading zero to get the hour label used
                        // in scheduleToday; if the converter gives thisDate + ".09", the label
                        // becomes "9".
                        String thisTime = DateTimeConverter.convertDateTimeDoubleToString(date).replace(thisDate + ".", "");
                        if (thisTime.startsWith("0")) {
                            thisTime = thisTime.substring(1);
                        }

                        String timeSlots = scheduleToday.get(thisTime);

                        // An hour missing from the day's table becomes SLOT_TYPE_LUNCH; one
                        // present with a count of 0 or less becomes SLOT_TYPE_NO_AVAILABILITY.
                        if (timeSlots != null) {
                            int slotsNo = Integer.parseInt(timeSlots);

                            //a custom slot count overrides the regular schedule
                            if (customSlots.get(date) != null) {
                                slotsNo = customSlots.get(date);
                            }

                            if (slotsNo > 0) {
                                int counter = 0;
                                if (!response.isEmpty()) {
                                    // The list is sorted ascending, so the scan stops at the first
                                    // appointment after this hour; earlier ones are passed over
                                    // without counting.
                                    for (Appointment appt : response) {
                                        if (appt.getAppointmentDateTime().equals(date)) {
                                            counter++;
                                        }

                                        if (appt.getAppointmentDateTime() > date) {
                                            break;
                                        }
                                    }
                                }

                                // Example: 3 places and 2 bookings leave 1, while 3 places and 4
                                // bookings give -1, which is clamped to 0 so the count cannot
                                // collide with a negative marker.
                                int thisTotal = slotsNo - counter;
                                if (thisTotal < 0) {
                                    thisTotal = 0;
                                }
                                entry.setValue(thisTotal);
                            } else {
                                entry.setValue(SLOT_TYPE_NO_AVAILABILITY);
                            }
                        } else {
                            entry.setValue(SLOT_TYPE_LUNCH);
                        }
                    }

                    if (adapterSlots != null) {
                        adapterSlots.notifyDataSetUpdated(slots);
                    } else {
                        adapterSlots = new AdapterSlots(ScheduleActivity.this, ScheduleActivity.this, slots, staffListString);
                        recyclerSlots.setAdapter(adapterSlots);
                    }

                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                } else {
                    // A null response is handled like a fault: an error message, then back to the
                    // calendar.
                    LayoutHelper.standardErrorMessage(ScheduleActivity.this);
                    returnToCalendar();
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                // An expired login skips both the error message and the return to the calendar.
                if (Helpers.didLoginExpire(ScheduleActivity.this, fault))
                    return;

                LayoutHelper.standardErrorMessage(ScheduleActivity.this);
                returnToCalendar();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_schedule_time, menu);
        return true;
    }

    /**
     * Back and the Up button both leave through returnToCalendar, so the exit uses the same
     * animations.
     */
    @Override
    public void onBackPressed() {
        returnToCalendar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up is handled here but is still passed to super, whose result is returned.
        if (id == android.R.id.home) {
            returnToCalendar();
        }

        return super.onOptionsItemSelected(item);
    }

    private void returnToCalendar() {
        // Sets the animations for the finish that follows: R.anim.stay for the screen that comes
        // back and R.anim.slide_down_out for this one.
        overridePendingTransition(R.anim.stay, R.anim.slide_down_out);
        finish();
    }

    @Override
    public void onRefresh() {
        // The spinner is stopped at once, and the reload shows loading markers in the list
        // instead.
        swipeRefreshLayout.setRefreshing(false);
        loadSchedule();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so resources use the locale from LocaleHelper, the same source as
        // the date formats in onCreate.
        super.attachBaseContext(LocaleHelper.updateBaseContextLocale(base));
    }
}
