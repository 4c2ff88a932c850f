/*
 * Tests the admin booking flow. From a free slot's booking screen the admin opens a list of users
 * and picks one and a time. The app then saves an accepted appointment for that user, or refuses
 * when the slot is full. Each test starts a fresh server logged in as the admin and reaches the
 * list through openAdminBooking, which starts the booking screen with the extras the schedule
 * passes. Rows and dialogs are driven with the AdminScreens helpers, and await runs the main
 * looper until asynchronous loads finish.
 */
package com.gartevia.studios.painaway.AdminActivities;

import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.CLIENT;
import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.await;
import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.book;
import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.count;
import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.dialog;
import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.row;
import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.widget.SearchView;

import com.backendless.Backendless;
import com.backendless.persistence.DataQueryBuilder;
import com.gartevia.studios.painaway.AppRunner;
import com.gartevia.studios.painaway.ClientActivities.BookingActivity;
import com.gartevia.studios.painaway.ClientActivities.MainActivity;
import com.gartevia.studios.painaway.CustomObjects.Appointment;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.backendless.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdminBookingActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        TestBackend.logIn("admin@example.com", "admin-pass");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void adminBooksTheSlotForTheTappedUser() throws Exception {
        AdminScreens.register("Ken Sato", "0800000000");
        Activity users = openAdminBooking("20991228.14");
        // Without registered users the list holds two, as aFullSlotIsNotBooked shows; with the new
        // one it has 3, and the new user is row 0.
        await(() -> count(users, R.id.adminBookList) == 3);
        assertEquals("Ken Sato", text(row(users, R.id.adminBookList, 0), R.id.clientName));

        // This user is registered after the list loaded, so the count of 2 after the submitted
        // query includes a user added since the first load.
        AdminScreens.register("Mei Suzuki", "0800000001");
        ((SearchView) AdminScreens.menu(users).findItem(R.id.action_search).getActionView()).setQuery("Mei", true);
        await(() -> count(users, R.id.adminBookList) == 2);
        // Row 1 is the CLIENT user, whom the toast below names; time index 1 is saved as minute
        // 15.
        row(users, R.id.adminBookList, 1).performClick();
        await(() -> dialog(users) != null);
        AdminScreens.chooseTime(dialog(users), 1);
        // The app moves on to MainActivity once the booking is saved, so waiting for the started
        // activity also waits for the save.
        await(() -> shadowOf(users).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(users).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Appointment booked for Mei Tanaka", ShadowToast.getTextOfLatestToast());
        // Exactly one accepted appointment must exist at that date-time, with clientId and the
        // client relation both pointing at the CLIENT user, and one message published to that
        // user.
        List<Appointment> booked = Backendless.Data.of(Appointment.class).find(DataQueryBuilder.create()
                .setWhereClause("status = 1 and appointmentDateTime = 20991228.14").setRelated("client"));
        assertEquals(1, booked.size());
        assertEquals(15, (int) booked.get(0).getAppointmentMinuteTime());
        assertEquals(CLIENT, booked.get(0).getClientId());
        assertEquals(CLIENT, booked.get(0).getClient().getObjectId());
        assertEquals(1, server.getPublished(CLIENT).size());
    }

    @Test
    public void aFullSlotIsNotBooked() throws Exception {
        // One accepted appointment of the admin account already sits at this date-time, and the
        // pick at time index 0 is expected to be rejected as full.
        book("ADMIN-USER-0001", 20991226.09, 1, null);
        Activity users = openAdminBooking("20991226.09");
        await(() -> count(users, R.id.adminBookList) == 2);
        row(users, R.id.adminBookList, 0).performClick();
        await(() -> dialog(users) != null);
        AdminScreens.chooseTime(dialog(users), 0);

        await(() -> users.getString(R.string.schedule_timeslot_full).equals(ShadowToast.getTextOfLatestToast()));
        // No second appointment is saved, so the count at that date-time stays 1.
        assertEquals(1, (int) Backendless.Data.of(Appointment.class).getObjectCount(DataQueryBuilder.create()
                .setWhereClause("appointmentDateTime = 20991226.09")));
    }

    @Test
    public void rowsOfUsersWithoutAPhotoOpenNoPhotoWhenScrolledTo() throws Exception {
        // Eight users without a photo and four with one, none with a review; with the two users
        // already listed, that gives 14 rows.
        AdminScreens.usersWithPhotosFirst(8, 4, null);
        Activity users = openAdminBooking("20991228.14");
        await(() -> count(users, R.id.adminBookList) == 14);
        AdminScreens.scrollPastPhotos(users, R.id.adminBookList);
    }

    /** Opens the booking screen of a free slot, as the day's schedule does, then its admin booking. */
    private static Activity openAdminBooking(String selectedDate) throws InterruptedException {
        // launchMain returns only once the schedules and custom slots are cached, before the
        // booking screen starts.
        Activity main = AdminScreens.launchMain();
        Intent intent = new Intent(main, BookingActivity.class);
        intent.putExtra("selectedDate", selectedDate);
        intent.putExtra("selectedAvailable", 1);
        intent.putExtra("scheduleSlots", "2");
        Activity booking = AppRunner.start(intent);
        // Waits until the admin booking item is visible before invoking it through the menu.
        await(() -> AdminScreens.menu(booking).findItem(R.id.action_admin_book).isVisible());
        AdminScreens.menu(booking).performIdentifierAction(R.id.action_admin_book, 0);
        // Returns the activity that the booking screen starts from the admin booking item.
        return AppRunner.follow(booking);
    }
}
