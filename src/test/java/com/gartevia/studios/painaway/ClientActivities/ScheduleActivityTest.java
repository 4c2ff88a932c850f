/*
 * Tests ScheduleActivity's list of hours: places left per hour, the wait list, the line of staff
 * working that day, today's cut-off at the current Thai hour and the exit when no stored schedule
 * covers the month. It also checks how the schedule and booking screens react to a maintenance
 * flag, a minimum app version and an expired user token. Appointments, custom slots and the days
 * used come from the Flow helper. configure edits the server's first Configuration row, and
 * showsDialog finds the dialog owned by the activity it just built.
 */
package com.gartevia.studios.painaway.ClientActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;

import com.backendless.Backendless;
import com.backendless.HeadersManager;
import com.gartevia.studios.painaway.AppRunner;
import com.gartevia.studios.painaway.CustomObjects.Configuration;
import com.gartevia.studios.painaway.CustomObjects.Schedule;
import com.gartevia.studios.painaway.Data.AppData;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.TestBackend;
import com.gartevia.studios.painaway.Utils.DateTimeConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.Consumer;

import stubs.backendless.StandInServer;

/** A tall screen, so that all ten hours of a day are laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ScheduleActivityTest {

    /**
     * Started by Flow.start for each test and stopped in tearDown.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Flow.start();
        TestBackend.logIn("client@example.com", "client-pass");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void dayShowsThePlacesLeftInEachHour() throws Exception {
        // Worked example for hours 9 to 18. Hour 9 has no bookings, so 2 places. Hour 10 has
        // statuses 0 and 1, which fill it. At 11, statuses -4 and -1 take no place, and at 12 the
        // booking is on the next day, so both show 2. Hour 13 is lunch. Hour 14 has a custom 5
        // less one booking, so 4. The custom 0 at 15 is full, and the custom -1 at 16 gives 2.
        // Three bookings at 17 make it full, and 18 shows 1.
        Calendar day = Flow.openDay();
        Calendar nextDay = (Calendar) day.clone();
        nextDay.add(Calendar.DAY_OF_MONTH, 1);
        Flow.appointment(day, 10, 0);
        Flow.appointment(day, 10, 1);
        Flow.appointment(day, 11, -4);
        Flow.appointment(day, 11, -1);
        Flow.appointment(nextDay, 12, 0);
        Flow.customSlot(day, 14, 5);
        Flow.appointment(day, 14, 0);
        Flow.customSlot(day, 15, 0);
        Flow.customSlot(day, 16, -1);
        for (int i = 0; i < 3; i++) Flow.appointment(day, 17, 0);

        // The places are read only after the day's schedule has loaded from the calendar.
        ScheduleActivity schedule = Flow.openSchedule(Flow.openCalendar(), day);

        String places = " " + schedule.getString(R.string.schedule_appointments_suffix);
        String full = schedule.getString(R.string.schedule_no_appointments);
        String[] shown = {"2" + places, full, "2" + places, "2" + places, schedule.getString(R.string.schedule_lunch_break),
                "4" + places, full, "2" + places, full, "1" + places};
        for (int hour = 9; hour <= 18; hour++)
            assertEquals("hour " + hour, shown[hour - 9], Flow.text(Flow.slotRow(schedule, hour), R.id.appointmentsAvailable));
        // the wait list is offered where bookings filled the hour, not where it has no places
        assertEquals(View.VISIBLE, Flow.slotRow(schedule, 10).findViewById(R.id.appointmentWaitList).getVisibility());
        assertEquals(View.VISIBLE, Flow.slotRow(schedule, 17).findViewById(R.id.appointmentWaitList).getVisibility());
        assertEquals(View.GONE, Flow.slotRow(schedule, 15).findViewById(R.id.appointmentWaitList).getVisibility());
        // Neither the slot without places nor the lunch hour can be tapped.
        assertFalse(Flow.slotRow(schedule, 15).findViewById(R.id.slot_card).isClickable());
        assertFalse(Flow.slotRow(schedule, 13).findViewById(R.id.slot_card).isClickable());
        // The staff line names each person working that day, followed by a fixed suffix.
        assertEquals("Aiko, Somchai available today", Flow.text(schedule, R.id.staffList));
    }

    @Test
    public void staffLineAndTodaysHoursFollowTheirRules() throws Exception {
        Flow.openCalendar();

        // Aiko is off on Mondays and on her custom day, Somchai on Tuesdays
        assertEquals("Somchai available today", staffLine(Flow.weekday(0, Calendar.MONDAY)));
        // When no one works, the line is hidden, and staffLine returns "".
        assertEquals("", staffLine(Flow.aikoOffDay()));
        // on Saturdays Aiko is off in even weeks of the year, Somchai in odd ones
        Calendar saturday = Flow.weekday(0, Calendar.SATURDAY);
        // Two Saturdays a week apart. Each expectation is worked out from that Saturday's
        // WEEK_OF_YEAR parity, so it holds whatever the run date.
        for (int week = 0; week < 2; week++, saturday.add(Calendar.DAY_OF_MONTH, 7))
            assertEquals(saturday.get(Calendar.WEEK_OF_YEAR) % 2 == 0 ? "Somchai available today" : "Aiko available today", staffLine(saturday));

        // today (Thai date) shows only the hours from the current Thai hour on
        Calendar today = Calendar.getInstance();
        // Today is taken from the Thai date string, read as yyyyMMdd in the US locale, not from
        // the device clock.
        today.setTime(new SimpleDateFormat("yyyyMMdd", Locale.US).parse(DateTimeConverter.getThaiDateString()));
        int now = DateTimeConverter.getThaiTimeInt();
        ScheduleActivity schedule = (ScheduleActivity) AppRunner.start(Flow.scheduleIntent(today));
        // The expected number of rows is min(10, max(0, 19 - max(now, 9))). At 14 that gives 5
        // rows (14 to 18), before 9 it gives all 10, and from 19 on it gives 0.
        Flow.waitUntil("today loaded", () -> Flow.loaded(schedule)
                && ((androidx.recyclerview.widget.RecyclerView) schedule.findViewById(R.id.dateList)).getChildCount() == Math.min(10, Math.max(0, 19 - Math.max(now, 9))));
        for (int hour = 9; hour <= 18; hour++)
            assertEquals("hour " + hour, hour >= now, Flow.slotRow(schedule, hour) != null);

        // a day of a month that no stored schedule covers has no hours: back to the calendar
        Calendar day = Flow.openDay();
        ArrayList<Schedule> schedules = AppData.getScheduleList(schedule);
        // Calendar.MONTH counts from zero, so 1 is added to match the schedules' month numbers.
        schedules.removeIf(s -> s.getMonth() == day.get(Calendar.MONTH) + 1);
        AppData.saveScheduleList(schedule, schedules);
        // With that month's schedule gone, the day has no hours: the activity finishes and shows
        // the error toast.
        assertTrue(AppRunner.start(Flow.scheduleIntent(day)).isFinishing());
        assertEquals(schedule.getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    private static String staffLine(Calendar day) {
        // Starts a new schedule screen for the given day and reads only its staff line.
        Activity schedule = AppRunner.start(Flow.scheduleIntent(day));
        View line = schedule.findViewById(R.id.staffList);
        return line.getVisibility() == View.VISIBLE ? Flow.text(schedule, R.id.staffList) : "";
    }

    @Test
    public void maintenanceUpdateAndExpiredLoginActOnScheduleAndBooking() throws Exception {
        // MainActivity is set up first and its data cached, so the schedule and booking screens
        // find stored data. It is then paused and stopped.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Flow.waitUntil("data cached", () -> Flow.cached(main.get()));
        main.pause().stop();

        Calendar day = Flow.openDay();
        // The booking screen gets the 9 o'clock slot with 2 places as its extras.
        Intent[] screens = {Flow.scheduleIntent(day), new Intent(RuntimeEnvironment.getApplication(), BookingActivity.class)
                .putExtra("selectedDate", Flow.slot(day, 9)).putExtra("selectedAvailable", 2)};
        // Each setting is saved to the server before both screens are built again, so every screen
        // reads the new configuration.
        configure(c -> c.setMaintenance(true));
        for (Intent screen : screens) showsDialog(screen, R.string.maintenance_title);
        configure(c -> { c.setMaintenance(false); c.setMinimumAppVersion(1000); });
        for (Intent screen : screens) showsDialog(screen, R.string.update_title);
        // The minimum version goes back to 1 so that the expired-token checks are not blocked by
        // the update dialog.
        configure(c -> c.setMinimumAppVersion(1));

        // The real token is kept and restored in finally, so later calls in this test can still
        // authenticate.
        String token = HeadersManager.getInstance().getHeader(HeadersManager.HeadersEnum.USER_TOKEN_KEY);
        HeadersManager.getInstance().addHeader(HeadersManager.HeadersEnum.USER_TOKEN_KEY, "EXPIRED-TOKEN");
        try {
            for (Intent screen : screens) {
                while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) continue;
                ActivityController<? extends Activity> shown = build(screen);
                Intent[] next = new Intent[1];
                // getNextStartedActivity removes what it returns, so the first intent found is
                // held in next[0] rather than fetched again.
                Flow.waitUntil("back to main", () -> next[0] != null || (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
                assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
                // An expired token sends each screen back to MainActivity.
                shown.pause().stop().destroy();
            }
        } finally {
            HeadersManager.getInstance().addHeader(HeadersManager.HeadersEnum.USER_TOKEN_KEY, token);
        }
    }

    private static void configure(Consumer<Configuration> change) {
        // Reads the first Configuration row, applies the change to it and saves the whole row
        // back.
        Configuration configuration = Backendless.Data.of(Configuration.class).find().get(0);
        change.accept(configuration);
        Backendless.Data.of(Configuration.class).save(configuration);
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> build(Intent screen) throws ClassNotFoundException {
        // Finds the activity class from the intent's component name and sets it up with that
        // intent, so either screen can be built from its intent.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(screen.getComponent().getClassName()), screen).setup();
    }

    private static void showsDialog(Intent screen, int title) throws Exception {
        ActivityController<? extends Activity> shown = build(screen);
        Dialog[] dialog = new Dialog[1];
        // A dialog's context may wrap its activity in ContextWrappers. Unwrapping each one until
        // it reaches the built activity keeps dialogs from screens built earlier out of the match.
        Flow.waitUntil("dialog on " + screen.getComponent().getShortClassName(), () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                Context owner = d.getContext();
                while (owner != shown.get() && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
                if (d.isShowing() && owner == shown.get()) dialog[0] = d;
            }
            return dialog[0] != null;
        });
        // Compares the AlertDialog title view with the expected string.
        assertEquals(shown.get().getString(title), Flow.text(dialog[0], androidx.appcompat.R.id.alertTitle));
        shown.pause().stop().destroy();
    }
}
