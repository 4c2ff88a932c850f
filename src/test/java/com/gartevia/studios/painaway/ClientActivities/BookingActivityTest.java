/*
 * Robolectric tests of the booking screen, reached by tapping a day and then an hour. Flow.start
 * writes this run's dates into the server data. Each test seeds appointments for one hour, walks
 * calendar, schedule and booking through Flow, then clicks book. Results are checked on the
 * server: the client's appointment for that hour, its status, the client's phone, and the messages
 * published to the "admin" channel.
 */
package com.gartevia.studios.painaway.ClientActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.gartevia.studios.painaway.AppRunner;
import com.gartevia.studios.painaway.CustomObjects.Appointment;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import stubs.backendless.StandInServer;

/** A tall screen, so that all ten hours of a day are laid out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class BookingActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Flow.start rather than TestBackend.start, so the custom days fall on dates counted from
        // the run's day.
        server = Flow.start();
        TestBackend.logIn("client@example.com", "client-pass");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private static void type(BookingActivity booking, int field, String text) {
        ((EditText) booking.findViewById(field)).setText(text);
    }

    private static void waitForToast(BookingActivity booking, int text) throws InterruptedException {
        // Waits until the latest toast has the given string, and fails with that string as the
        // message if the wait runs out.
        Flow.waitUntil(booking.getString(text), () -> booking.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bookingAnHourWithAPlaceSavesItAndTellsTheAdmin() throws Exception {
        // one of the hour's two places stays free: a wait-list entry and the hour before take none
        Calendar day = Flow.openDay();
        Flow.appointment(day, 17, 0);
        Flow.appointment(day, 17, -4);
        Flow.appointment(day, 16, 0);
        BookingActivity booking = Flow.openBooking(Flow.openSchedule(Flow.openCalendar(), day), 17);
        assertEquals("Mei Tanaka", Flow.text(booking, R.id.clientName));
        assertEquals("mei.contact@example.com", Flow.text(booking, R.id.clientEmail));
        assertEquals("0812345678", Flow.text(booking, R.id.clientPhone));

        // A one-letter name is refused on the device: the toast is already there right after the
        // click, with no wait.
        type(booking, R.id.clientName, "M");
        booking.findViewById(R.id.card_action_book).performClick();
        assertEquals(booking.getString(R.string.toast_edit_multiple_reply), ShadowToast.getTextOfLatestToast());

        type(booking, R.id.clientName, "Mei Tanaka");
        // The changed phone number must also be saved on the user, as checked on the server below.
        type(booking, R.id.clientPhone, "0811111111");
        booking.findViewById(R.id.card_action_book).performClick();
        waitForToast(booking, R.string.schedule_book_success);

        List<Appointment> booked = Flow.clientAppointments(day, 17);
        assertEquals(1, booked.size());
        // A regular booking stores status 0, while joining the wait list in the next test stores
        // -4.
        assertEquals(0, (int) booked.get(0).getStatus());
        assertEquals(Flow.CLIENT, booked.get(0).getClient().getObjectId());
        assertEquals("0811111111", Backendless.Data.of(BackendlessUser.class).findById(Flow.CLIENT).getProperty("phoneNumber"));
        // Exactly one message went to the admin channel for this booking.
        assertEquals(1, server.getPublished("admin").size());
        // Booking finishes the screen, and the activity it returns to shows a dialog titled with
        // the dialog_calendar string.
        MainActivity main = (MainActivity) AppRunner.follow(booking);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.dialog_calendar), Flow.text(ShadowDialog.getLatestDialog(), androidx.appcompat.R.id.alertTitle));
    }

    @Test
    public void aFullHourOffersItsWaitList() throws Exception {
        Calendar day = Flow.openDay();
        // One appointment at hour 18 is enough for the booking screen to offer the wait list in
        // its title.
        Flow.appointment(day, 18, 0);
        BookingActivity booking = Flow.openBooking(Flow.openSchedule(Flow.openCalendar(), day), 18);
        assertEquals(booking.getString(R.string.schedule_waiting_list), Flow.text(booking, R.id.confirm_title_text));

        booking.findViewById(R.id.card_action_book).performClick();
        waitForToast(booking, R.string.schedule_book_success);

        List<Appointment> joined = Flow.clientAppointments(day, 18);
        assertEquals(1, joined.size());
        assertEquals(-4, (int) joined.get(0).getStatus());
        assertEquals(Flow.CLIENT, joined.get(0).getClient().getObjectId());
        assertEquals(1, server.getPublished("admin").size());
        assertFalse(AppRunner.follow(booking).getIntent().hasExtra("appointmentDateTime"));
    }

    @Test
    public void bookRechecksTheHourAndRefusesItWhenItFilledUp() throws Exception {
        Calendar day = Flow.openDay();
        // The screen opens while hour 9 is free, and both appointments are added afterwards. Only
        // a fresh check made on book can therefore see the hour full.
        BookingActivity booking = Flow.openBooking(Flow.openSchedule(Flow.openCalendar(), day), 9);
        Flow.appointment(day, 9, 0);
        Flow.appointment(day, 9, 1);

        booking.findViewById(R.id.card_action_book).performClick();
        waitForToast(booking, R.string.schedule_timeslot_full);
        // The refusal finishes the booking screen and stores nothing for the client.
        assertTrue(booking.isFinishing());
        assertTrue(Flow.clientAppointments(day, 9).isEmpty());
    }
}
