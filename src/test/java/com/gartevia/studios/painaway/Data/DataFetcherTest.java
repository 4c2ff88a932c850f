package com.gartevia.studios.painaway.Data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.gartevia.studios.painaway.ClientActivities.Flow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubs.backendless.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DataFetcherTest {

    @Test
    public void staffRowsZeroAndOneExpandToClosedAndNoJapaneseDaysOf120Days() throws Exception {
        StandInServer server = Flow.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            DataFetcher.fetchStaffSchedule(app);
            Flow.waitUntil("staff fetched", () -> !AppData.getStaffList(app).isEmpty());

            // Staff 0: Sundays and a custom date; Staff 1: Wednesdays and a custom date; both in
            // ascending order. The data's custom day 20991225 is past the window.
            List<Integer> closed = new ArrayList<>();
            List<Integer> noJapanese = new ArrayList<>();
            Calendar day = Calendar.getInstance();
            for (int i = 0; i < 120; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
                int date = Flow.yyyyMMdd(day);
                if (day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) closed.add(date);
                if (date == Flow.yyyyMMdd(Flow.closedDay())) closed.add(date);
                if (day.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) noJapanese.add(date);
                if (date == Flow.yyyyMMdd(Flow.noJapaneseDay())) noJapanese.add(date);
            }
            assertEquals(closed, AppData.getClosedDays(app));
            assertEquals(noJapanese, AppData.getNoJapaneseDays(app));
        } finally {
            server.stop();
        }
    }
}
