package com.gartevia.studios.painaway.ClientActivities;

import static com.gartevia.studios.painaway.ClientActivities.MainScreenSupport.appointment;
import static com.gartevia.studios.painaway.ClientActivities.MainScreenSupport.cards;
import static com.gartevia.studios.painaway.ClientActivities.MainScreenSupport.newUser;
import static com.gartevia.studios.painaway.ClientActivities.MainScreenSupport.profile;
import static com.gartevia.studios.painaway.ClientActivities.MainScreenSupport.refresh;
import static com.gartevia.studios.painaway.ClientActivities.MainScreenSupport.startMain;
import static com.gartevia.studios.painaway.ClientActivities.MainScreenSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.gartevia.studios.painaway.AppRunner;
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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileFragmentTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private static String text(View profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    @Test
    public void cardShowsUserAndSwipeRefreshesFromServer() throws Exception {
        BackendlessUser user = TestBackend.logIn("client@example.com", "client-pass");
        MainActivity main = startMain().get();
        ProfileFragment profile = profile(main);
        System.out.println("Profile tab saved to " + AppRunner.screenshot(main, "profile.png"));

        assertEquals("Mei Tanaka", text(profile.view, R.id.clientName));
        assertEquals("mei.contact@example.com", text(profile.view, R.id.clientEmail));
        assertEquals("0812345678", text(profile.view, R.id.clientPhone));
        assertEquals("Female", text(profile.view, R.id.clientGender));
        assertEquals(String.valueOf(Period.between(LocalDate.of(1990, 1, 15), LocalDate.now()).getYears()),
                text(profile.view, R.id.clientAge));
        assertEquals(View.GONE, profile.view.findViewById(R.id.cardIncompleteProfile).getVisibility());

        // changes on the server come in with a swipe: the user and the client's own appointments
        // of status -1 and up from one month ago
        user.setProperty("name", "Mei Sato");
        Backendless.Data.of(BackendlessUser.class).save(user);
        appointment("CLIENT-USER-0001", 24, 0);
        appointment("CLIENT-USER-0001", -72, 1);
        appointment("CLIENT-USER-0001", -24 * 40, 1);
        appointment("CLIENT-USER-0001", 48, -2);
        appointment("ADMIN-USER-0001", 24, 0);
        refresh(profile);
        assertEquals("Mei Sato", text(profile.view, R.id.clientName));
        assertEquals(2, UserData.getUserAppointments(main).size());
        assertEquals(Collections.singletonList("Pending"), cards(profile.view.findViewById(R.id.upcomingList)));
    }

    @Test
    public void incompleteProfileRules() throws Exception {
        // no contact email: the account email stands in, yet the profile counts as incomplete
        newUser("plain@example.com", "name", "Plain User", "phoneNumber", "0811111111", "gender", 1, "birthday", 19850720);
        View profile = profile(startMain().get()).view;
        assertEquals("plain@example.com", text(profile, R.id.clientEmail));
        assertEquals("Male", text(profile, R.id.clientGender));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.cardIncompleteProfile).getVisibility());

        // a placeholder account email is not shown; gender and birthday 0 are unset
        newUser("fb-1@fake-email.com", "name", "Facebook User", "phoneNumber", "0822222222", "contactEmail", "");
        MainActivity main = startMain().get();
        profile = profile(main).view;
        assertEquals(main.getString(R.string.placeholder_email), text(profile, R.id.clientEmail));
        assertEquals(main.getString(R.string.placeholder_gender), text(profile, R.id.clientGender));
        assertEquals(main.getString(R.string.placeholder_age), text(profile, R.id.clientAge));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.cardIncompleteProfile).getVisibility());

        // gender 3 is "other"; a complete profile hides the card
        newUser("other@example.com", "name", "Other User", "phoneNumber", "0833333333", "contactEmail", "o@example.com",
                "gender", 3, "birthday", 20000101);
        profile = profile(startMain().get()).view;
        assertEquals("Other", text(profile, R.id.clientGender));
        assertEquals(View.GONE, profile.findViewById(R.id.cardIncompleteProfile).getVisibility());
    }

    /** Main screen of the logged-in user with both the user and the appointments loaded. */
    private static ProfileFragment loadedProfile() throws Exception {
        ProfileFragment profile = profile(startMain().get());
        // the card is decided when the appointments arrive, from the user that came before them
        refresh(profile);
        return profile;
    }

    @Test
    public void reviewCardForClientsWithAPastAcceptedVisit() throws Exception {
        // only a past pending and a future accepted appointment: no review yet
        BackendlessUser fresh = newUser("new@example.com", "name", "New Client");
        appointment(fresh.getObjectId(), -72, 0);
        appointment(fresh.getObjectId(), 72, 1);
        assertEquals(View.GONE, loadedProfile().view.findViewById(R.id.cardReview).getVisibility());

        TestBackend.logIn("client@example.com", "client-pass");
        appointment("CLIENT-USER-0001", -72, 1);
        ProfileFragment profile = loadedProfile();
        View card = profile.view.findViewById(R.id.cardReview);
        assertEquals(View.VISIBLE, card.getVisibility());

        card.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.review_text)).setText("x");
        dialog.findViewById(R.id.ok).performClick();
        assertEquals(profile.getString(R.string.toast_edit_retry), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.review_text)).setText("Kind and careful.");
        dialog.findViewById(R.id.ok).performClick();
        waitFor(() -> card.getVisibility() == View.GONE);
        assertEquals(View.GONE, card.getVisibility());
        String review = (String) Backendless.Data.of(BackendlessUser.class).findById("CLIENT-USER-0001").getProperty("review");
        assertTrue(review, review.matches("\\d{8}\\.\\d{2}: Kind and careful\\."));
        assertEquals(Arrays.asList("Mei Tanaka submitted a review."), server.getPublished("admin"));
        assertEquals(profile.getString(R.string.toast_thanks_feedback), ShadowToast.getTextOfLatestToast());

        // one review per client
        assertEquals(View.GONE, loadedProfile().view.findViewById(R.id.cardReview).getVisibility());
    }

    @Test
    public void profilePhotoOpensFullScreen() throws Exception {
        BackendlessUser user = TestBackend.logIn("client@example.com", "client-pass");
        MainActivity main = startMain().get();
        main.findViewById(R.id.clientImage).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        String url = "http://127.0.0.1:" + server.getPort() + "/files/client_photos/CLIENT-USER-0001.jpg";
        user.setProperty("profileImageUrl", url);
        Backendless.Data.of(BackendlessUser.class).save(user);
        main = startMain().get();
        profile(main).view.findViewById(R.id.clientImage).performClick();
        Intent photo = shadowOf(main).peekNextStartedActivity();
        assertEquals(url, photo.getStringExtra("imageUrl"));
        Activity shown = AppRunner.follow(main);
        assertTrue(shown instanceof PhotoActivity);
    }
}
