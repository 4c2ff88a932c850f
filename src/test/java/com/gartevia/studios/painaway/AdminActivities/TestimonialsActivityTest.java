/*
 * Robolectric tests of the admin testimonials screen, run against a server started for each test
 * and logged in as the admin. Each test first writes reviews onto users through the Backendless
 * data API. It then launches the main screen, taps the testimonials menu item and uses
 * AppRunner.follow to get the activity that tap started. The first test checks row order and the
 * search filter. The second fills the list with the two user counts of the helper (twelve rows)
 * and scrolls past the rows with photos.
 */
package com.gartevia.studios.painaway.AdminActivities;

import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.CLIENT;
import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.await;
import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.count;
import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.row;
import static com.gartevia.studios.painaway.AdminActivities.AdminScreens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.gartevia.studios.painaway.AppRunner;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backendless.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TestimonialsActivityTest {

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
    public void testimonialsListReviewsNewestFirstAndSearchFilters() throws Exception {
        review(CLIENT, "20240301.10: Great massage");
        // The short sleep makes the second save strictly later than the first, and the test then
        // expects the second user's review as row 0.
        Thread.sleep(20);
        review(AdminScreens.register("Ken Sato", "0800000000"), "20240302.15: My knee is fine again");
        Activity main = AdminScreens.launchMain();
        shadowOf(main).clickMenuItem(R.id.action_testimonials);
        Activity testimonials = AppRunner.follow(main);
        await(() -> count(testimonials, R.id.recyclerTestimonials) == 2);

        View ken = row(testimonials, R.id.recyclerTestimonials, 0);
        assertEquals("Ken Sato", text(ken, R.id.clientName));
        // The review's "20240302.15" prefix shows as day/month/year, here 02/03/2024, and only the
        // text after ": " shows as the notes.
        assertEquals("02/03/2024", text(ken, R.id.appointmentDate));
        assertEquals("My knee is fine again", text(ken, R.id.notes));

        ((SearchView) AdminScreens.menu(testimonials).findItem(R.id.action_search).getActionView()).setQuery("0812345678", false);
        // The query is set without submitting, and searching by a phone number leaves only the one
        // row whose user has that number.
        await(() -> count(testimonials, R.id.recyclerTestimonials) == 1);
        assertEquals("Mei Tanaka", text(row(testimonials, R.id.recyclerTestimonials, 0), R.id.clientName));
    }

    @Test
    public void rowsOfUsersWithoutAPhotoOpenNoPhotoWhenScrolledTo() throws Exception {
        AdminScreens.usersWithPhotosFirst(8, 4, "20240301.10: Fine");
        Activity main = AdminScreens.launchMain();
        shadowOf(main).clickMenuItem(R.id.action_testimonials);
        Activity testimonials = AppRunner.follow(main);
        await(() -> count(testimonials, R.id.recyclerTestimonials) == 12);
        AdminScreens.scrollPastPhotos(testimonials, R.id.recyclerTestimonials);
    }

    /**
     * Fetches the user by id, sets its review property and saves it back, so the server holds the
     * review before the screen loads its list.
     */
    private static void review(String userId, String review) {
        BackendlessUser user = Backendless.Data.of(BackendlessUser.class).findById(userId);
        user.setProperty("review", review);
        Backendless.Data.of(BackendlessUser.class).save(user);
    }
}
