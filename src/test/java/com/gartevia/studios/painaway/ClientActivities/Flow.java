/*
 * Shared steps for the client tests, all counting days from first() so that the seeded data and
 * the calendar agree. start copies the test data with this run's custom days in Staff rows 0-2 and
 * starts the server on that copy. The open methods walk the main screen, the calendar tab, the
 * schedule and the booking in that order, each waiting until the next screen has its data.
 * Appointments and custom slots are saved straight to the server under the app's hour key. The
 * waits sleep in real time and advance the main looper's clock, so both background answers and
 * delayed posts can complete.
 */
package com.gartevia.studios.painaway.ClientActivities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.backendless.Backendless;
import com.backendless.persistence.DataQueryBuilder;
import com.gartevia.studios.painaway.AppRunner;
import com.gartevia.studios.painaway.CustomObjects.Appointment;
import com.gartevia.studios.painaway.CustomObjects.CustomSlot;
import com.gartevia.studios.painaway.Data.AppData;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.TestBackend;
import com.gartevia.studios.painaway.Utils.DateTimeConverter;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import stubs.backendless.StandInServer;

/** Shared test steps: server data with days relative to the run's day, waits, taps on days and hours. */
public final class Flow {

    public static final String CLIENT = "CLIENT-USER-0001";

    private Flow() {}

    /** The first day the calendar offers: today, or tomorrow from 19:00 Thai time on. */
    public static Calendar first() {
        Calendar day = Calendar.getInstance();
        // The hour comes from the Thai clock: at 19:30 Thai time first() is tomorrow, at 18:59 it
        // is today.
        if (DateTimeConverter.convertDateTimeStringtoHourInt(DateTimeConverter.getThaiDateTimeString()) >= 19)
            day.add(Calendar.DAY_OF_MONTH, 1);
        return day;
    }

    /** The first given weekday (Calendar.SUNDAY..SATURDAY) at least the given days after first(). */
    public static Calendar weekday(int daysAfterFirst, int dayOfWeek) {
        Calendar day = first();
        // The offset is added before searching, so weekday(1, THURSDAY) is never first() itself,
        // even when first() is a Thursday.
        day.add(Calendar.DAY_OF_MONTH, daysAfterFirst);
        while (day.get(Calendar.DAY_OF_WEEK) != dayOfWeek) day.add(Calendar.DAY_OF_MONTH, 1);
        return day;
    }

    public static int yyyyMMdd(Calendar day) {
        // With Locale.US the digits stay ASCII for parseInt, so 2 June 1991 gives 19910602.
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime()));
    }

    /** The custom days of the data: closed (Staff 0), no Japanese (Staff 1), Aiko off (Staff 2). */
    public static Calendar closedDay() { return first(); }
    /**
     * These start at least seven days out and are not Thursdays, so they never fall on openDay,
     * which lies within days 1-7 after first(). The closed day is first() itself, which openDay is
     * never.
     */
    public static Calendar noJapaneseDay() { return weekday(7, Calendar.FRIDAY); }
    public static Calendar aikoOffDay() { return weekday(7, Calendar.TUESDAY); }
    /** An open Thursday of the first week: hours 9-12 and 14-18, both staff on duty, no notice. */
    public static Calendar openDay() { return weekday(1, Calendar.THURSDAY); }

    /** Starts the server on the shared data, its Staff rows 0-2 given this run's custom days. */
    public static StandInServer start() throws Exception {
        JsonObject data;
        try (FileReader in = new FileReader(TestBackend.DATA)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        // Index i here becomes the dayCustom of Staff row i, so the order must stay that of the
        // javadoc above.
        Calendar[] custom = {closedDay(), noJapaneseDay(), aikoOffDay()};
        for (int i = 0; i < custom.length; i++) {
            JsonArray days = new JsonArray();
            days.add(yyyyMMdd(custom[i]));
            // dayCustom is replaced by a one-element array holding the yyyyMMdd int, dropping
            // whatever the shared file held there.
            data.getAsJsonArray("Staff").get(i).getAsJsonObject().add("dayCustom", days);
        }
        // The changed copy is written under target, so the shared data file stays as it was.
        File file = new File("target/calendar-data.json");
        try (FileWriter out = new FileWriter(file)) {
            out.write(data.toString());
        }
        return TestBackend.start(file.getPath());
    }

    /** Counts the broadcasts of an action from now on. */
    public static int[] broadcasts(String action) {
        // A one-element array lets the anonymous receiver increment a count the caller still
        // holds.
        int[] count = {0};
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count[0]++;
            }
        }, new IntentFilter(action));
        return count;
    }

    public static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        // Up to 600 rounds of a 50 ms sleep plus 50 ms of looper time, about 30 seconds. The sleep
        // gives other threads time, and idleFor runs main-thread work, including delayed posts due
        // within that time.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // This final check turns a timeout into a failure that carries the given description.
        assertTrue(what, done.getAsBoolean());
    }

    /** "yyyyMMdd.HH", the app's key of an hour. */
    static String slot(Calendar day, int hour) {
        // For 2 June 1991 at 9 this gives "19910602.09". The padding matters because the key is
        // also parsed as a double, where ".9" would mean a different value.
        return yyyyMMdd(day) + String.format(Locale.US, ".%02d", hour);
    }

    static void appointment(Calendar day, int hour, int status) {
        Appointment a = new Appointment();
        // The key is stored as a double, the same form the clientAppointments query compares
        // against.
        a.setAppointmentDateTime(Double.valueOf(slot(day, hour)));
        a.setStatus(status);
        Backendless.Data.of(Appointment.class).save(a);
    }

    static void customSlot(Calendar day, int hour, int slots) {
        CustomSlot c = new CustomSlot();
        c.setDateTime(Double.valueOf(slot(day, hour)));
        c.setSlotsAvailable(slots);
        Backendless.Data.of(CustomSlot.class).save(c);
    }

    static List<Appointment> clientAppointments(Calendar day, int hour) {
        DataQueryBuilder query = DataQueryBuilder.create()
                .setWhereClause("clientId = '" + CLIENT + "' and appointmentDateTime = " + slot(day, hour));
        query.setRelated("client");
        return Backendless.Data.of(Appointment.class).find(query);
    }

    static boolean cached(Context context) {
        // True only once all four lists the calendar caches are non-empty, which is how the waits
        // tell that a fetch completed.
        return !AppData.getScheduleList(context).isEmpty() && !AppData.getCustomSlotsAvailable(context).isEmpty()
                && !AppData.getClosedDays(context).isEmpty() && !AppData.getStaffList(context).isEmpty();
    }

    /** Launches the app for the logged-in user, opens the calendar tab and waits for its data. */
    static MainActivity openCalendar() throws InterruptedException {
        MainActivity main = (MainActivity) AppRunner.launch();
        ((TabLayout) main.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        // Selecting tab 1 shows the calendar fragment looked up here.
        View loading = calendarFragment(main).getView().findViewById(R.id.calendarLoading);
        waitUntil("calendar loaded", () -> cached(main) && loading.getVisibility() == View.GONE);
        return main;
    }

    static CalendarFragment calendarFragment(MainActivity main) {
        // Searches the activity's fragments by type and fails the test if none is the calendar.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof CalendarFragment) return (CalendarFragment) f;
        throw new AssertionError("no calendar fragment");
    }

    static MaterialCalendarView calendar(MainActivity main) {
        return calendarFragment(main).getView().findViewById(R.id.calendarView);
    }

    /** The calendar's tile of a day, after paging to its month. */
    static View dayTile(MainActivity main, Calendar day) throws Exception {
        MaterialCalendarView calendar = calendar(main);
        // Pages without animation, and idle lets the month's day views be laid out before the
        // search.
        calendar.setCurrentDate(CalendarDay.from(day), false);
        AppRunner.idle();
        View tile = find(calendar, CalendarDay.from(day));
        assertNotNull("tile of " + yyyyMMdd(day), tile);
        return tile;
    }

    private static View find(View view, CalendarDay day) throws Exception {
        // DayView is matched by simple class name and its getDate called through reflection. Only
        // shown views count, so a matching day on another page does not stand in for the visible
        // tile.
        if (view.getClass().getSimpleName().equals("DayView") && view.isShown()) {
            Method date = view.getClass().getMethod("getDate");
            date.setAccessible(true);
            return day.equals(date.invoke(view)) ? view : null;
        }
        // Depth-first search over the children; the first match wins.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), day);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the day, then the date card, confirming a notice if one shows; returns the schedule. */
    static ScheduleActivity openSchedule(MainActivity main, Calendar day) throws Exception {
        dayTile(main, day).performClick();
        calendarFragment(main).getView().findViewById(R.id.selected_date_card).performClick();
        AppRunner.idle();
        Dialog notice = ShadowDialog.getLatestDialog();
        // The latest dialog is pressed only while it is showing, so one left over from an earlier
        // step is not clicked again.
        if (notice != null && notice.isShowing())
            ((androidx.appcompat.app.AlertDialog) notice).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        ScheduleActivity schedule = (ScheduleActivity) AppRunner.follow(main);
        // Rows appear only after the slot data arrives, so the wait needs both no row still
        // loading and hour 9's row present.
        waitUntil("slots loaded", () -> loaded(schedule) && slotRow(schedule, 9) != null);
        return schedule;
    }

    static Intent scheduleIntent(Calendar day) {
        // Carries the same two extras the calendar sends, so a schedule can be started without
        // walking the calendar.
        return new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class)
                .putExtra("calendarDate", CalendarDay.from(day)).putExtra("selectedDate", String.valueOf(yyyyMMdd(day)));
    }

    /** No row still loading. */
    static boolean loaded(ScheduleActivity schedule) {
        RecyclerView list = schedule.findViewById(R.id.dateList);
        // Only attached children are checked, that is the rows laid out on screen.
        // BookingActivityTest uses a tall screen so all hours are among them.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).findViewById(R.id.progressBar).getVisibility() != View.GONE) return false;
        return true;
    }

    /** The schedule's row of an hour, or null when the day shows no such row. */
    static View slotRow(ScheduleActivity schedule, int hour) {
        RecyclerView list = schedule.findViewById(R.id.dateList);
        // The app's own converter turns a bare ".HH" string into the row's display text, so the
        // match follows whatever time format the app shows.
        String time = DateTimeConverter.convertDateTimeStringtoTimeString(String.format(Locale.US, ".%02d", hour));
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.appointmentTime).equals(time)) return list.getChildAt(i);
        return null;
    }

    static String text(Object view, int id) {
        // Accepts an activity, a dialog or a view, going to the window's root view for the first
        // two.
        if (view instanceof Activity) view = ((Activity) view).getWindow().getDecorView();
        if (view instanceof Dialog) view = ((Dialog) view).getWindow().getDecorView();
        return ((TextView) ((View) view).findViewById(id)).getText().toString();
    }

    /** Taps an hour of the schedule and returns the booking screen once it has the user. */
    static BookingActivity openBooking(ScheduleActivity schedule, int hour) throws InterruptedException {
        slotRow(schedule, hour).findViewById(R.id.slot_card).performClick();
        // Advances the looper clock 600 ms, so posted work after the tap, delayed posts included,
        // runs before follow reads the started intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        BookingActivity booking = (BookingActivity) AppRunner.follow(schedule);
        // The book card turning clickable is the sign used for the fetch having finished.
        waitUntil("user fetched", () -> booking.findViewById(R.id.card_action_book).isClickable());
        return booking;
    }
}
