package com.gartevia.studios.painaway.ClientActivities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.gartevia.studios.painaway.CustomObjects.Appointment;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.TestBackend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the main screen's tests. */
final class MainScreenSupport {

    private MainScreenSupport() {}

    /** Lets the main looper (and its clock) run until the condition holds, for up to 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** MainActivity as the launcher starts it, once the server sent the user and the appointments. */
    static ActivityController<MainActivity> startMain() throws InterruptedException {
        int[] users = Flow.broadcasts("userUpdated");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        untilAnswered(profile(main.get()), users);
        return main;
    }

    /** Swipes the profile tab and waits as startMain does. */
    static void refresh(ProfileFragment profile) throws InterruptedException {
        int[] users = Flow.broadcasts("userUpdated");
        profile.onRefresh();
        untilAnswered(profile, users);
    }

    private static void untilAnswered(ProfileFragment profile, int[] users) throws InterruptedException {
        View loading = profile.view.findViewById(R.id.loading);
        waitFor(() -> users[0] > 0 && loading.getVisibility() == View.GONE);
    }

    static ProfileFragment profile(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProfileFragment) return (ProfileFragment) f;
        }
        throw new AssertionError("no profile tab");
    }

    /** Saves an appointment row for the client at :30, `hours` from now (Thai time). */
    static Appointment appointment(String clientId, int hours, int status) {
        Appointment a = new Appointment();
        a.setClientId(clientId);
        a.setStatus(status);
        a.setAppointmentMinuteTime(30);
        String at = LocalDateTime.now(ZoneOffset.ofHours(7)).plusHours(hours).format(DateTimeFormatter.ofPattern("yyyyMMdd.HH"));
        a.setAppointmentDateTime(Double.parseDouble(at));
        return Backendless.Data.of(Appointment.class).save(a);
    }

    /** Registers a user with the given properties (name, value, ...) and logs in as that user. */
    static BackendlessUser newUser(String email, Object... properties) {
        BackendlessUser user = new BackendlessUser();
        user.setEmail(email);
        user.setPassword("pass");
        for (int i = 0; i < properties.length; i += 2) user.setProperty((String) properties[i], properties[i + 1]);
        Backendless.UserService.register(user);
        return TestBackend.logIn(email, "pass");
    }

    /** The status texts of the appointment cards the list shows, top to bottom. */
    static List<String> cards(RecyclerView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView status = list.getChildAt(i).findViewById(R.id.appointmentStatus);
            if (status != null) shown.add(status.getText().toString());
        }
        return shown;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The first shown TextView under root with the given text, or null. */
    static TextView findText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
