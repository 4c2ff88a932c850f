/*
 * Tests the profile tab of MainActivity for the client that setUp logs in: the profile card, the
 * upcoming appointments list and the review card. The test data is seeded into the server through
 * the statically imported helpers, mostly appointment(user id, hour offset, status) and newUser.
 * Each test then starts MainActivity, takes the profile fragment and reads its views. Some tests
 * go on to act through cards and dialogs, and check the stored rows and the messages the server
 * records on the "admin" channel.
 */
package com.gartevia.studios.painaway.ClientActivities;

import static com.gartevia.studios.painaway.ClientActivities.MainScreenSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.exceptions.BackendlessException;
import com.gartevia.studios.painaway.AppRunner;
import com.gartevia.studios.painaway.CustomObjects.Appointment;
import com.gartevia.studios.painaway.Data.UserData;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.Period;
import java.util.Arrays;
import java.util.Collections;

import stubs.backendless.StandInServer;

/** The profile tab: the card, the upcoming appointments list (AdapterUpcoming) and the review card. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileFragmentTest {

    /**
     * Recreated by every setUp and stopped in tearDown; tests also read the messages it recorded
     * as published.
     */
    private StandInServer server;
    /**
     * The logged-in user object, changed and saved back to the server by tests that need the
     * profile to change.
     */
    private BackendlessUser client;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        client = TestBackend.logIn("client@example.com", "client-pass");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void cardShowsUserAndSwipeRefreshesFromServer() throws Exception {
        MainActivity main = startMain().get();
        ProfileFragment profile = profile(main);
        // These card fields come from the seeded client's stored properties.
        assertEquals("Mei Tanaka", text(profile.view, R.id.clientName));
        assertEquals("mei.contact@example.com", text(profile.view, R.id.clientEmail));
        assertEquals("0812345678", text(profile.view, R.id.clientPhone));
        assertEquals("Female", text(profile.view, R.id.clientGender));
        // The age is computed against today's date, so the expectation stays right whatever day
        // the test runs.
        assertEquals(String.valueOf(Period.between(LocalDate.of(1990, 1, 15), LocalDate.now()).getYears()),
                text(profile.view, R.id.clientAge));
        // A complete profile keeps the incomplete-profile card gone.
        assertEquals(View.GONE, profile.view.findViewById(R.id.cardIncompleteProfile).getVisibility());

        // a swipe brings the user and the client's own appointments of status -1 and up from one month ago
        client.setProperty("name", "Mei Sato");
        // The new name goes only to the server, so the card keeps the old name until the refresh.
        Backendless.Data.of(BackendlessUser.class).save(client);
        appointment("CLIENT-USER-0001", 24, 0);
        appointment("CLIENT-USER-0001", -72, 1);
        appointment("CLIENT-USER-0001", -24 * 40, 1);
        appointment("CLIENT-USER-0001", 48, -2);
        appointment("ADMIN-USER-0001", 24, 0);
        // The refresh fetches both the user and the client's appointments again.
        refresh(profile);
        assertEquals("Mei Sato", text(profile.view, R.id.clientName));
        // Of the five seeded rows, the +24 h pending and the -72 h accepted ones count. The -960 h
        // (40 days) row is older than a month, status -2 is below -1, and the last row belongs to
        // another user, which leaves 2.
        assertEquals(2, UserData.getUserAppointments(main).size());
        // Only the future pending appointment is upcoming; the accepted one 72 hours back is past.
        assertEquals(Collections.singletonList("Pending"), cards(profile.view.findViewById(R.id.upcomingList)));
    }

    @Test
    public void incompleteProfileRules() throws Exception {
        // no contact email: the account email stands in, yet the profile counts as incomplete
        newUser("plain@example.com", "name", "Plain User", "phoneNumber", "0811111111", "gender", 1, "birthday", 19850720);
        MainActivity main = startMain().get();
        View profile = profile(main).view;
        // With no contact email, the account email fills the field.
        assertEquals("plain@example.com", text(profile, R.id.clientEmail));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.cardIncompleteProfile).getVisibility());
        // Tapping the incomplete-profile card opens EditProfileActivity.
        profile.findViewById(R.id.cardIncompleteProfile).performClick();
        assertEquals(EditProfileActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // a placeholder account email is not shown; gender and birthday 0 are unset
        newUser("fb-1@fake-email.com", "name", "Facebook User", "phoneNumber", "0822222222");
        main = startMain().get();
        profile = profile(main).view;
        // Each unset field falls back to its placeholder string.
        assertEquals(main.getString(R.string.placeholder_email), text(profile, R.id.clientEmail));
        assertEquals(main.getString(R.string.placeholder_gender), text(profile, R.id.clientGender));
        assertEquals(main.getString(R.string.placeholder_age), text(profile, R.id.clientAge));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.cardIncompleteProfile).getVisibility());
    }

    /**
     * Seeds one past accepted appointment, which the upcoming list must leave out. It then returns
     * three future ones at +24, +48 and +72 hours with statuses -1, 0 and 1, in the order the list
     * shows them.
     */
    private Appointment[] declinedPendingAccepted() {
        appointment("CLIENT-USER-0001", -72, 1);
        return new Appointment[]{appointment("CLIENT-USER-0001", 24, -1), appointment("CLIENT-USER-0001", 48, 0),
                appointment("CLIENT-USER-0001", 72, 1)};
    }

    /**
     * Uses the child index, which matches the adapter position only while all rows are laid out
     * from the top, as they are here.
     */
    private static TextView time(RecyclerView list, int row) {
        return list.getChildAt(row).findViewById(R.id.appointmentTime);
    }

    @Test
    public void upcomingAppointmentsInTimeOrderWithTheirStatusLooks() throws Exception {
        declinedPendingAccepted();
        MainActivity main = startMain().get();
        RecyclerView list = profile(main).view.findViewById(R.id.upcomingList);
        // the past visit is left out
        assertEquals(Arrays.asList("Declined", "Pending", "Accepted"), cards(list));
        // A declined appointment's time is drawn in red, and an accepted one's in green.
        assertEquals(main.getColor(R.color.red), time(list, 0).getCurrentTextColor());
        // The pending row shows a start and an end time on the half hour, with any non-digit
        // suffix such as an AM/PM mark.
        assertTrue(time(list, 1).getText().toString().matches("\\d\\d:30\\D* - \\d\\d:30\\D*"));
        assertEquals(main.getColor(R.color.green), time(list, 2).getCurrentTextColor());
    }

    /**
     * Always answers the first child: every answer removes the top card, so each call reaches the
     * next status in turn. The wait ends when `left` cards remain.
     */
    private static void answerCard(RecyclerView list, int left) throws Exception {
        list.getChildAt(0).findViewById(R.id.upcoming_card).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> cards(list).size() == left);
    }

    /**
     * Reads the status again from the server rather than from the cached object. findById throws
     * BackendlessException once the row is deleted, which the pending case depends on.
     */
    private static int status(Appointment a) {
        return Backendless.Data.of(Appointment.class).findById(a.getObjectId()).getStatus();
    }

    @Test
    public void upcomingCardsAreRemovedOrCancelledByTheirStatus() throws Exception {
        Appointment[] rows = declinedPendingAccepted();
        RecyclerView list = profile(startMain().get()).view.findViewById(R.id.upcomingList);

        // declined: removed from the list, kept as -2, and the admins hear of it
        answerCard(list, 2);
        // The declined row is kept but its status moves from -1 to -2.
        assertEquals(-2, status(rows[0]));
        assertEquals(1, server.getPublished("admin").size());
        // Exactly one admin message is sent, and it starts with the client's name followed by ":
        // ".
        assertTrue(String.valueOf(server.getPublished("admin").get(0)).startsWith("Mei Tanaka: "));
        // pending: the row goes
        answerCard(list, 1);
        // The pending appointment is deleted outright, so the lookup throws.
        assertThrows(BackendlessException.class, () -> status(rows[1]));
        // accepted: kept as -3
        answerCard(list, 0);
        // The accepted appointment is kept with status -3 rather than deleted.
        assertEquals(-3, status(rows[2]));
    }

    /** Main screen of the logged-in user; the review card is decided when the appointments arrive, from the user that came before. */
    private static View reviewCard() throws Exception {
        // Starts a new main screen and refreshes it, so the card decision is made from
        // appointments just fetched for whichever user is logged in.
        ProfileFragment profile = profile(startMain().get());
        refresh(profile);
        return profile.view.findViewById(R.id.cardReview);
    }

    @Test
    public void reviewCardForClientsWithAPastAcceptedVisit() throws Exception {
        // only a past pending and a future accepted appointment: no review yet
        BackendlessUser fresh = newUser("new@example.com", "name", "New Client");
        appointment(fresh.getObjectId(), -72, 0);
        appointment(fresh.getObjectId(), 72, 1);
        // A past pending visit and a future accepted one are not enough; the card needs an
        // accepted visit in the past.
        assertEquals(View.GONE, reviewCard().getVisibility());

        // Switching back to the seeded client and adding a -72 h accepted visit meets the rule.
        TestBackend.logIn("client@example.com", "client-pass");
        appointment("CLIENT-USER-0001", -72, 1);
        View card = reviewCard();
        assertEquals(View.VISIBLE, card.getVisibility());
        card.performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.review_text)).setText("x");
        // A one-letter review is rejected: the retry toast shows and the dialog stays open for
        // another try.
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(card.getContext().getString(R.string.toast_edit_retry), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.review_text)).setText("Kind and careful.");
        dialog.findViewById(R.id.ok).performClick();
        // Saving is asynchronous; the card hides once the review is stored.
        waitFor(() -> card.getVisibility() == View.GONE);
        assertEquals(View.GONE, card.getVisibility());
        String review = (String) Backendless.Data.of(BackendlessUser.class).findById("CLIENT-USER-0001").getProperty("review");
        // The stored review is eight digits, a dot and two digits, then ": " and the text as
        // typed.
        assertTrue(review, review.matches("\\d{8}\\.\\d{2}: Kind and careful\\."));
        // A submitted review sends exactly one admin message.
        assertEquals(Arrays.asList("Mei Tanaka submitted a review."), server.getPublished("admin"));
        // one review per client
        assertEquals(View.GONE, reviewCard().getVisibility());
    }

    @Test
    public void profilePhotoOpensFullScreen() throws Exception {
        // The URL points at the test server's own port, so PhotoActivity can load it.
        String url = "http://127.0.0.1:" + server.getPort() + "/files/client_photos/CLIENT-USER-0001.jpg";
        client.setProperty("profileImageUrl", url);
        Backendless.Data.of(BackendlessUser.class).save(client);
        MainActivity main = startMain().get();
        profile(main).view.findViewById(R.id.clientImage).performClick();
        // The tap passes the profile image URL unchanged as the "imageUrl" extra.
        assertEquals(url, shadowOf(main).peekNextStartedActivity().getStringExtra("imageUrl"));
        // AppRunner.follow starts the activity that the click requested and returns it.
        assertTrue(AppRunner.follow(main) instanceof PhotoActivity);
    }
}
