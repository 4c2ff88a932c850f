/*
 * Drives the admin screen under Robolectric against a backend server started fresh for each test
 * and logged in as the admin account. Each test seeds appointments or users through the
 * Backendless SDK with the AdminScreens helpers, opens the admin screen the way the app does, then
 * acts on list rows and dialogs. It checks both the views and what the server saved or published.
 * The screen loads asynchronously, so every check that depends on a reload goes through await,
 * which also advances the main looper's clock.
 */
package com.gartevia.studios.painaway.AdminActivities;

import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.CLIENT;
import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.await;
import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.book;
import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.count;
import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.dialog;
import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.row;
import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.backendless.StandInServer;

/**
 * Native graphics and a fixed 360x640dp xhdpi screen give the printed screenshot and the row
 * layout a fixed size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AdminActivityTest {

    /** The list of each tab, in tab order. */
    private static final int[] LISTS = {R.id.adminNewList, R.id.adminWaitListList, R.id.adminVerifiedList, R.id.adminCanceledList, R.id.adminDeclinedList, R.id.adminHistoryList};

    /**
     * A new server for each test; getPublished reads the messages it has pushed to a given user
     * id.
     */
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
    public void newTabListsPendingAppointmentsWithTheirClients() throws Exception {
        // Only the first two bookings are expected in New, as the title and rows below check: the
        // third, also status 0, has a smaller date-time value, and the fourth has status 1.
        book(CLIENT, 20991228.14, 0, "Back pain");
        book(AdminScreens.register("Ken Sato", "-"), 20991229.10, 0, "Knee");
        book(CLIENT, 20240305.14, 0, "past");
        book(CLIENT, 20991228.15, 1, "accepted");
        AdminActivity admin = AdminScreens.openAdmin();
        // Prints where the screenshot was written, so the layout can be looked at by hand.
        System.out.println("Admin screen: " + AppRunner.screenshot(admin, "admin-new.png"));

        assertEquals("New (2)", admin.getSupportActionBar().getTitle());
        // Row 0 is the CLIENT user's booking. Its call button is expected to start a dial intent
        // with that user's phone number, and its mail button an email intent addressed to that
        // user's contact email.
        View mei = row(admin, R.id.adminNewList, 0);
        assertEquals("Mei Tanaka", text(mei, R.id.clientName));
        mei.findViewById(R.id.action_call).performClick();
        Intent dial = shadowOf(admin).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0812345678", dial.getDataString());
        mei.findViewById(R.id.action_mail).performClick();
        assertArrayEquals(new String[]{"mei.contact@example.com"},
                shadowOf(admin).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));

        View ken = row(admin, R.id.adminNewList, 1);
        // For the second client, registered with phone "-" and no contact email, both buttons are
        // expected to be off: not clickable and carrying a color filter.
        for (int id : new int[]{R.id.action_call, R.id.action_mail}) {
            assertFalse(ken.findViewById(id).isClickable());
            assertNotNull(((ImageView) ken.findViewById(id)).getColorFilter());
        }

        SearchView search = (SearchView) AdminScreens.menu(admin).findItem(R.id.action_search).getActionView();
        // With submit false the list still filters as the text changes; the query matches the
        // second booking's notes, not a client name, and await waits for the list to shrink to
        // that one row.
        search.setQuery("knee", false);
        await(() -> count(admin, R.id.adminNewList) == 1);
        assertEquals("Ken Sato", text(row(admin, R.id.adminNewList, 0), R.id.clientName));
    }

    @Test
    public void acceptSavesTheChosenMinuteAndTellsTheClient() throws Exception {
        Appointment pending = book(CLIENT, 20991228.14, 0, null);
        AdminActivity admin = AdminScreens.openAdmin();

        row(admin, R.id.adminNewList, 0).findViewById(R.id.action_accept).performClick();
        await(() -> dialog(admin) != null);
        // Index 2 of the dialog's time list is saved as minute 30 below; in
        // AdminBookingActivityTest index 1 gives 15, which fits steps of 15 minutes.
        AdminScreens.chooseTime(dialog(admin), 2);
        // The row leaves New once the accept is saved, so this wait covers the asynchronous work
        // checked below.
        await(() -> count(admin, R.id.adminNewList) == 0);

        Appointment saved = Backendless.Data.of(Appointment.class).findById(pending.getObjectId());
        // Accepting stores status 1 and the chosen minute, publishes exactly one message to the
        // client's id and drops the tab title count to 0.
        assertEquals(1, (int) saved.getStatus());
        assertEquals(30, (int) saved.getAppointmentMinuteTime());
        assertEquals(1, server.getPublished(CLIENT).size());
        assertEquals(admin.getString(R.string.appointment_accepted), ShadowToast.getTextOfLatestToast());
        assertEquals("New (0)", admin.getSupportActionBar().getTitle());
    }

    @Test
    public void declineSavesTheMessageAndTellsTheClient() throws Exception {
        Appointment pending = book(CLIENT, 20991228.14, 0, null);
        // A pending and an accepted booking are made, so decline is tried both from the New tab
        // and from the Accepted tab.
        Appointment accepted = book(CLIENT, 20991228.15, 1, null);
        AdminActivity admin = AdminScreens.openAdmin();

        decline(admin, R.id.adminNewList, "Fully booked that day");
        Appointment saved = Backendless.Data.of(Appointment.class).findById(pending.getObjectId());
        assertEquals(-1, (int) saved.getStatus());
        assertEquals("Fully booked that day", saved.getAdminMessage());
        assertEquals(1, server.getPublished(CLIENT).size());

        // Page 2 holds the Accepted list (adminVerifiedList); await lets its page load before a
        // row is taken.
        admin.viewPager.setCurrentItem(2);
        await(() -> count(admin, R.id.adminVerifiedList) == 1);
        decline(admin, R.id.adminVerifiedList, "The therapist is ill");
        assertEquals(-1, (int) Backendless.Data.of(Appointment.class).findById(accepted.getObjectId()).getStatus());
        assertEquals("Accepted (0)", admin.getSupportActionBar().getTitle());
        // One message is published for each decline, so two in all for this client.
        assertEquals(2, server.getPublished(CLIENT).size());
    }

    /**
     * Declines row 0 of the list with the message and waits until that list is empty, so each
     * caller must leave exactly one row in it.
     */
    private static void decline(AdminActivity admin, int list, String message) throws InterruptedException {
        row(admin, list, 0).findViewById(R.id.action_decline).performClick();
        await(() -> dialog(admin) != null);
        AdminScreens.enter(dialog(admin), message);
        await(() -> count(admin, list) == 0);
    }

    @Test
    public void clientCodeShowsOnEveryRowOfThatClient() throws Exception {
        // Rows 0 and 2 belong to the CLIENT user and row 1 to the second client, so the code set
        // from row 0 must show on both CLIENT rows and on no other row.
        book(CLIENT, 20991228.14, 0, null);
        book(AdminScreens.register("Ken Sato", "0800000000"), 20991228.15, 0, null);
        book(CLIENT, 20991228.16, 0, null);
        AdminActivity admin = AdminScreens.openAdmin();

        row(admin, R.id.adminNewList, 0).findViewById(R.id.action_client_code).performClick();
        await(() -> dialog(admin) != null);
        AdminScreens.enter(dialog(admin), "PA-042");
        // The profile_saved toast marks that the user was saved; the rows are read only after it.
        await(() -> admin.getString(R.string.profile_saved).equals(ShadowToast.getTextOfLatestToast()));

        // The code is stored as the clientCode property of the user, not of the appointment.
        BackendlessUser client = Backendless.Data.of(BackendlessUser.class).findById(CLIENT);
        assertEquals("PA-042", client.getProperty("clientCode"));
        assertEquals("PA-042", text(row(admin, R.id.adminNewList, 0), R.id.clientCode));
        assertEquals("", text(row(admin, R.id.adminNewList, 1), R.id.clientCode));
        assertEquals("PA-042", text(row(admin, R.id.adminNewList, 2), R.id.clientCode));
    }

    @Test
    public void otherTabsListTheirAppointments() throws Exception {
        // Nine bookings over statuses 0, -4, 1, -3, -1 and -2, some with smaller date-time values;
        // the titles below expect seven of them, spread over the six tabs.
        book(CLIENT, 20991228.14, 0, null);
        book(CLIENT, 20991229.15, -4, null);
        book(CLIENT, 20991230.11, 1, null);
        book(CLIENT, 20991230.12, -3, null);
        book(CLIENT, 20240305.12, -3, null);
        book(CLIENT, 20991230.14, -1, null);
        book(CLIENT, 20991230.15, -2, null);
        book(CLIENT, 20240305.14, -1, null);
        book(CLIENT, 20240305.16, 1, null);
        AdminActivity admin = AdminScreens.openAdmin();

        String[] titles = {"New (1)", "Wait list (1)", "Accepted (1)", "Canceled (1)", "Declined (2)", "History (1)"};
        // every tab, then two of them again; without a smooth scroll the pager lets go of far pages at once
        for (int tab : new int[]{3, 1, 5, 2, 4, 1, 3}) {
            admin.viewPager.setCurrentItem(tab, false);
            await(() -> titles[tab].equals(String.valueOf(admin.getSupportActionBar().getTitle())));
            // The expected row count is the digit before the closing parenthesis: for "Declined
            // (2)" charAt(length - 2) is '2', and '2' - '0' is 2. This holds only for one-digit
            // counts. The title is the assertion message, naming the tab on failure.
            assertEquals(titles[tab], titles[tab].charAt(titles[tab].length() - 2) - '0', count(admin, LISTS[tab]));
        }

        // a configuration change keeps the retained pages, whose new list views show their rows
        Fragment page = admin.getSupportFragmentManager().getFragments().get(0);
        // recreate replaces the activity, so the new instance is reached through the fragment
        // taken before it.
        admin.recreate();
        AppRunner.idle();
        AdminActivity again = (AdminActivity) page.getActivity();
        for (int tab = 0; tab < 6; tab++) {
            assertEquals(titles[tab], titles[tab].charAt(titles[tab].length() - 2) - '0', count(again, LISTS[tab]));
            // Every row here is the CLIENT user's, so row 0 of each list shows that user's name.
            assertEquals("Mei Tanaka", text(row(again, LISTS[tab], 0), R.id.clientName));
        }
    }

    @Test
    public void aRowReboundToAClientWithoutAPhotoOpensNoPhoto() throws Exception {
        // Gives the CLIENT user a photo URL, so the image of each of that user's rows is expected
        // to get a click listener.
        BackendlessUser mei = Backendless.Data.of(BackendlessUser.class).findById(CLIENT);
        mei.setProperty("profileImageUrl", Backendless.getApplicationUrl() + "/files/promotion_photos/PROMOTION-0001.jpg");
        Backendless.Data.of(BackendlessUser.class).save(mei);
        String ken = AdminScreens.register("Ken Sato", "0800000000");
        // Six bookings, one per tab in tab order, so that each list gets the one row the await
        // below looks for.
        double[] dates = {20991228.14, 20991229.15, 20991230.11, 20991230.12, 20991230.14, 20240305.16};
        int[] statuses = {0, -4, 1, -3, -1, 1};
        Appointment[] booked = new Appointment[6];
        for (int i = 0; i < 6; i++) booked[i] = book(CLIENT, dates[i], statuses[i], null);
        AdminActivity admin = AdminScreens.openAdmin();
        // The pages may have loaded before these bookings, so every page is refreshed; then each
        // list waits for a row whose image has a click listener.
        pullToRefresh(admin);
        for (int list : LISTS) await(() -> count(admin, list) > 0 && row(admin, list, 0).findViewById(R.id.clientImage).hasOnClickListeners());

        // each list's one row goes to another client, who has no photo
        for (int i = 0; i < 6; i++) {
            // Each booking is removed and booked again with the same date-time and status for the
            // second client, who has no photo, so after the refresh each list's row 0 shows that
            // client, and its image is expected to have no click listener.
            Backendless.Data.of(Appointment.class).remove(booked[i]);
            book(ken, dates[i], statuses[i], null);
        }
        pullToRefresh(admin);
        for (int list : LISTS) {
            await(() -> "Ken Sato".equals(text(row(admin, list, 0), R.id.clientName)));
            assertFalse(row(admin, list, 0).findViewById(R.id.clientImage).hasOnClickListeners());
        }
    }

    /**
     * Calls onRefresh on every fragment the activity holds; each one must implement
     * SwipeRefreshLayout.OnRefreshListener, or the cast throws ClassCastException.
     */
    private static void pullToRefresh(AdminActivity admin) {
        for (Fragment page : admin.getSupportFragmentManager().getFragments()) {
            ((SwipeRefreshLayout.OnRefreshListener) page).onRefresh();
        }
    }
}
