/*
 * Checks how DataFetcher turns server rows into the day lists and slot map that AppData stores.
 * Three tests start a server, call a fetch method that returns at once, and poll with
 * Flow.waitUntil until AppData shows the result. One of them first writes an edited copy of the
 * test data for the server to use. The last test stops its server before fetching, so the
 * configuration fetch fails, and counts fetchingConfig broadcasts while the main looper is
 * advanced.
 */
package com.gartevia.studios.painaway.Data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.backendless.Backendless;
import com.gartevia.studios.painaway.CustomObjects.CustomSlot;

import com.gartevia.studios.painaway.ClientActivities.Flow;
import com.gartevia.studios.painaway.TestBackend;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileReader;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import stubs.backendless.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DataFetcherTest {

    @Test
    public void staffRowsZeroAndOneExpandToClosedAndNoJapaneseDaysOf120Days() throws Exception {
        StandInServer server = Flow.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            // Returns before the data arrives, hence the wait on the staff list.
            DataFetcher.fetchStaffSchedule(app);
            Flow.waitUntil("staff fetched", () -> !AppData.getStaffList(app).isEmpty());

            // Staff 0: Sundays and a custom date; Staff 1: Wednesdays and a custom date; both in
            // ascending order. The data's custom day 20991225 is past the window.
            List<Integer> closed = new ArrayList<>();
            List<Integer> noJapanese = new ArrayList<>();
            // Day 0 is today, and each step checks a date and then moves one day on. This gives
            // the 120-day window in ascending order, so list equality also checks order.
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

    @Test
    public void customDaysCountWithoutWeekdays() throws Exception {
        JsonObject data;
        // Starts from the default test data so that only the two staff rows change.
        try (FileReader in = new FileReader(TestBackend.DATA)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        Calendar day = Calendar.getInstance();
        // Three days ahead keeps the custom date inside the window.
        day.add(Calendar.DAY_OF_MONTH, 3);
        for (int id = 0; id < 2; id++) {
            JsonObject staff = data.getAsJsonArray("Staff").get(id).getAsJsonObject();
            // An empty weekday list leaves the custom date as the only expected entry in each
            // list.
            staff.add("dayOfWeek", new JsonArray());
            JsonArray custom = new JsonArray();
            custom.add(Flow.yyyyMMdd(day));
            staff.add("dayCustom", custom);
        }
        // The edited data is written out and served in place of the default file.
        try (FileWriter out = new FileWriter("target/custom-days-data.json")) {
            out.write(data.toString());
        }
        StandInServer server = TestBackend.start("target/custom-days-data.json");
        try {
            Context app = RuntimeEnvironment.getApplication();
            DataFetcher.fetchStaffSchedule(app);
            Flow.waitUntil("staff fetched", () -> !AppData.getStaffList(app).isEmpty());
            assertEquals(Collections.singletonList(Flow.yyyyMMdd(day)), AppData.getClosedDays(app));
            assertEquals(Collections.singletonList(Flow.yyyyMMdd(day)), AppData.getNoJapaneseDays(app));
        } finally {
            server.stop();
        }
    }

    @Test
    public void noCustomSlotsAheadReplacesTheStoredOnes() throws Exception {
        StandInServer server = Flow.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            HashMap<Double, Integer> stale = new HashMap<>();
            // A date far ahead that the fetch must drop.
            stale.put(20991231.10, 1);
            AppData.saveCustomSlotsAvailable(app, stale);
            // Deletes every slot on the server, so the fetch gets an empty result. That empty
            // result must still overwrite the stored map.
            for (CustomSlot slot : Backendless.Data.of(CustomSlot.class).find())
                Backendless.Data.of(CustomSlot.class).remove(slot);
            DataFetcher.fetchCustomSlots(app);
            Flow.waitUntil("custom slots emptied", () -> AppData.getCustomSlotsAvailable(app).isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedConfigurationFetchIsRetriedAfterADelay() throws Exception {
        // Starting and stopping at once leaves no server to answer, so each configuration fetch
        // fails.
        TestBackend.start().stop();
        // A one-element array, read afresh by the lambda below on each poll.
        int[] fetches = Flow.broadcasts("fetchingConfig");
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        DataFetcher.fetchConfiguration(screen.get());
        // About one second of both real and looper time. The failed fetch must not be retried this
        // soon.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals("fetches within a second", 1, fetches[0]);
        Flow.waitUntil("retried", () -> fetches[0] == 2);
        screen.pause().stop().destroy();
        // Twenty seconds of looper time after the activity is destroyed. The count must stay at 2,
        // so no retry runs once the screen is gone.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals("fetches after the screen is gone", 2, fetches[0]);
    }
}
