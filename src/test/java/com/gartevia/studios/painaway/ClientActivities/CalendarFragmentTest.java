/*
 * A Robolectric test of the client calendar tab on server data from Flow.start, whose custom days
 * sit at dates counted from the run's day. It checks which day is selected first and which tiles
 * are disabled. It checks that a swipe refresh refetches the cached lists, which notice a tapped
 * day shows, and which extras the schedule screen receives. It relies on Flow.openCalendar having
 * waited until all four cached lists were filled. Flow.dayTile pages the calendar to a day's month
 * before looking up its tile.
 */
package com.gartevia.studios.painaway.ClientActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.gartevia.studios.painaway.Data.AppData;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.TestBackend;
import com.gartevia.studios.painaway.Utils.DateTimeConverter;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import stubs.backendless.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CalendarFragmentTest {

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
    public void calendarOffersOpenDaysWithTheirNoticesAndOpensTheTappedDay() throws Exception {
        MainActivity main = Flow.openCalendar();

        // the first day is closed by its custom date, Sundays by their weekday
        Calendar firstOpen = Flow.first();
        // Starting from Flow.first, this skips past Sundays and the closed day. It compares
        // yyyyMMdd ints so that Calendar time fields play no part.
        while (firstOpen.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || Flow.yyyyMMdd(firstOpen) == Flow.yyyyMMdd(Flow.closedDay()))
            firstOpen.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(CalendarDay.from(firstOpen), Flow.calendar(main).getSelectedDate());
        assertEquals(DateTimeConverter.convertCalendarDaytoDateString(CalendarDay.from(firstOpen)), Flow.text(main, R.id.selected_date_text));
        assertFalse(Flow.dayTile(main, Flow.closedDay()).isEnabled());
        assertFalse(Flow.dayTile(main, Flow.weekday(1, Calendar.SUNDAY)).isEnabled());
        assertTrue(Flow.dayTile(main, Flow.openDay()).isEnabled());

        // a swipe fetches staff and custom slots again
        CalendarFragment fragment = Flow.calendarFragment(main);
        // Emptying three cached lists makes Flow.cached false, so the wait below passes only once
        // onRefresh has fetched them again.
        AppData.saveClosedDays(main, new ArrayList<>());
        AppData.saveStaffList(main, new ArrayList<>());
        AppData.saveCustomSlotsAvailable(main, new HashMap<>());
        fragment.onRefresh();
        View loading = fragment.getView().findViewById(R.id.calendarLoading);
        // The loading view is visible right after onRefresh, before any answer has been idled
        // through.
        assertEquals(View.VISIBLE, loading.getVisibility());
        Flow.waitUntil("refetched", () -> Flow.cached(main) && loading.getVisibility() == View.GONE);

        TextView notice = fragment.getView().findViewById(R.id.custom_message);
        String noJapanese = main.getString(R.string.schedule_no_japanese);
        String wednesday = main.getString(R.string.schedule_no_medical_certifciate);
        // The notice follows the tapped tile: a day with a custom notice shows its text, and the
        // open Thursday hides the view.
        Flow.dayTile(main, Flow.noJapaneseDay()).performClick();
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals(noJapanese, notice.getText().toString());
        Flow.dayTile(main, Flow.openDay()).performClick();
        assertEquals(View.GONE, notice.getVisibility());

        // Wednesdays are Staff row 1's weekday as well
        Calendar day = Flow.weekday(1, Calendar.WEDNESDAY);
        ScheduleActivity schedule = Flow.openSchedule(main, day);
        // Each notice that applies becomes a bullet line, joined by a newline, in the message of
        // the dialog that openSchedule confirms.
        assertEquals("\u2022 " + noJapanese + "\n\u2022 " + wednesday, Flow.text(ShadowDialog.getLatestDialog(), android.R.id.message));
        // The schedule receives the day twice: as a yyyyMMdd string and as a CalendarDay.
        assertEquals(String.valueOf(Flow.yyyyMMdd(day)), schedule.getIntent().getStringExtra("selectedDate"));
        assertEquals(CalendarDay.from(day), schedule.getIntent().getParcelableExtra("calendarDate"));
    }
}
