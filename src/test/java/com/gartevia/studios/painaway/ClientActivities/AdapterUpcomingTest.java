package com.gartevia.studios.painaway.ClientActivities;

import static com.gartevia.studios.painaway.ClientActivities.MainScreenSupport.appointment;
import static com.gartevia.studios.painaway.ClientActivities.MainScreenSupport.cards;
import static com.gartevia.studios.painaway.ClientActivities.MainScreenSupport.profile;
import static com.gartevia.studios.painaway.ClientActivities.MainScreenSupport.startMain;
import static com.gartevia.studios.painaway.ClientActivities.MainScreenSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.backendless.Backendless;
import com.backendless.exceptions.BackendlessException;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.backendless.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AdapterUpcomingTest {

    private StandInServer server;
    private Appointment declined, pending, accepted;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        TestBackend.logIn("client@example.com", "client-pass");
        accepted = appointment("CLIENT-USER-0001", 72, 1);
        appointment("CLIENT-USER-0001", -72, 1);
        pending = appointment("CLIENT-USER-0001", 48, 0);
        declined = appointment("CLIENT-USER-0001", 24, -1);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private static TextView time(RecyclerView list, int row) {
        return list.getChildAt(row).findViewById(R.id.appointmentTime);
    }

    @Test
    public void upcomingAppointmentsInTimeOrderWithTheirStatusLooks() throws Exception {
        MainActivity main = startMain().get();
        RecyclerView list = profile(main).view.findViewById(R.id.upcomingList);
        System.out.println("Upcoming list saved to " + AppRunner.screenshot(main, "upcoming.png"));

        // the past visit is left out
        assertEquals(Arrays.asList("Declined", "Pending", "Accepted"), cards(list));
        assertEquals(main.getColor(R.color.red), time(list, 0).getCurrentTextColor());
        assertTrue(time(list, 0).getTypeface().isBold());
        assertTrue(time(list, 1).getText().toString().matches("\\d\\d:30\\D* - \\d\\d:30\\D*"));
        assertEquals(Typeface.ITALIC, time(list, 1).getTypeface().getStyle());
        assertEquals(main.getColor(R.color.green), time(list, 2).getCurrentTextColor());
    }

    private static void answerCard(RecyclerView list, int row) {
        list.getChildAt(row).findViewById(R.id.upcoming_card).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
    }

    private static int status(Appointment a) {
        return Backendless.Data.of(Appointment.class).findById(a.getObjectId()).getStatus();
    }

    @Test
    public void cardsAreRemovedOrCancelledByTheirStatus() throws Exception {
        RecyclerView list = profile(startMain().get()).view.findViewById(R.id.upcomingList);

        // declined: removed from the list, kept as -2, and the admins hear of it
        answerCard(list, 0);
        waitFor(() -> cards(list).size() == 2);
        assertEquals(-2, status(declined));
        List<Object> sent = server.getPublished("admin");
        assertEquals(1, sent.size());
        assertTrue(String.valueOf(sent.get(0)), String.valueOf(sent.get(0)).startsWith("Mei Tanaka: "));

        // pending: the row goes
        answerCard(list, 0);
        waitFor(() -> cards(list).size() == 1);
        assertThrows(BackendlessException.class, () -> status(pending));

        // accepted: kept as -3
        answerCard(list, 0);
        waitFor(() -> cards(list).isEmpty());
        assertEquals(-3, status(accepted));
        assertEquals(Collections.emptyList(), cards(list));
    }
}
