/*
 * Runs the admin's accept button against the stub Backendless server. Before each test a fresh
 * server loads the shared data file, and the admin account logs in. The test books appointments
 * through AdminScreens, then opens the admin screen. One booking's status is rewritten to -2 on
 * the server after the screen has loaded it, so the row on screen and the stored row disagree.
 * Each click is followed by an await on the expected toast text or dialog, because the result does
 * not show at once.
 */
package com.gartevia.studios.painaway.Utils;

import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.CLIENT;
import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.await;
import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.book;
import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.count;
import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.dialog;
import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.row;
import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.backendless.Backendless;
import com.gartevia.studios.painaway.AdminActivities.AdminActivity;
import com.gartevia.studios.painaway.AdminActivities.AdminScreens;
import com.gartevia.studios.painaway.CustomObjects.Appointment;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backendless.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdminAppointmentsHelperTest {

    /**
     * Started before and stopped after every test, so each test sees the data file's rows plus
     * only its own bookings.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        // The SDK keeps the user token from this login, so calls made later by the admin screen
        // carry the admin's token.
        TestBackend.logIn("admin@example.com", "admin-pass");
    }

    @After
    public void tearDown() throws Exception {
        // Stops the HTTP listener and closes the store, so no server is left running into the next
        // test.
        server.stop();
    }

    /** Accept re-reads the status, then compares the hour's slots (custom slot first) with its accepted appointments. */
    @Test
    public void acceptChecksTheStatusThenTheHoursCapacity() throws Exception {
        Appointment changed = book(CLIENT, 20991228.10, 0, "changed");
        book(CLIENT, 20991226.09, 0, "saturday 9h: 1 slot");
        book(CLIENT, 20991226.09, 1, null);
        book(CLIENT, 20991231.10, 0, "custom slot 1, schedule 2");
        book(CLIENT, 20991231.10, 1, null);
        book(CLIENT, 20991228.14, 0, "monday 14h: 2 slots");
        book(CLIENT, 20991228.14, 1, null);
        AdminActivity admin = AdminScreens.openAdmin();
        // Written only after openAdmin has loaded the list, so the row on screen still has its old
        // status while the server holds -2.
        changed.setStatus(-2);
        Backendless.Data.of(Appointment.class).save(changed);

        // The first accept succeeds, which leaves 3 rows in the new list; the action bar title
        // counts them.
        accept(admin, 0, R.string.status_accepted);
        await(() -> count(admin, R.id.adminNewList) == 3);
        assertEquals("New (3)", admin.getSupportActionBar().getTitle());

        // Both rows are refused with the full-timeslot toast, and neither opens a dialog.
        accept(admin, 0, R.string.schedule_timeslot_full);
        accept(admin, 1, R.string.schedule_timeslot_full);
        assertNull(dialog(admin));

        // This row is not refused by a toast; it opens a dialog, identified by the name shown in
        // it.
        row(admin, R.id.adminNewList, 2).findViewById(R.id.action_accept).performClick();
        await(() -> dialog(admin) != null);
        assertEquals("Mei Tanaka", text(dialog(admin), R.id.info_name));
    }

    private static void accept(AdminActivity admin, int position, int toast) throws InterruptedException {
        // Clears earlier toasts first, so a toast with the same text from a previous click cannot
        // satisfy the wait.
        ShadowToast.reset();
        row(admin, R.id.adminNewList, position).findViewById(R.id.action_accept).performClick();
        await(() -> admin.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
    }
}
