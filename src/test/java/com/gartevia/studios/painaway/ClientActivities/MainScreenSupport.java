package com.gartevia.studios.painaway.ClientActivities;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Shared steps of the main screen's tests: waiting on the stand-in server, rows, finding views. */
final class MainScreenSupport {

    private MainScreenSupport() {}

    /** Lets the main looper (and its clock) run until the condition holds, for up to 10 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** MainActivity started and resumed as the launcher starts it, once its first fetches answered. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> startMain() throws InterruptedException {
        ActivityController<MainActivity>[] main = new ActivityController[1];
        untilAnswered(() -> main[0] = Robolectric.buildActivity(MainActivity.class).setup(), () -> main[0].get());
        return main[0];
    }

    /** Swipes the profile tab and waits for the user and the appointments from the server. */
    static void refresh(ProfileFragment profile) throws InterruptedException {
        untilAnswered(profile::onRefresh, () -> (MainActivity) profile.getActivity());
    }

    private static void untilAnswered(Runnable step, Supplier<MainActivity> main) throws InterruptedException {
        int[] users = {0};
        BroadcastReceiver counter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                users[0]++;
            }
        };
        Context app = RuntimeEnvironment.getApplication();
        app.registerReceiver(counter, new IntentFilter("userUpdated"));
        step.run();
        View loading = profile(main.get()).view.findViewById(R.id.loading);
        waitFor(() -> users[0] > 0 && loading.getVisibility() == View.GONE);
        app.unregisterReceiver(counter);
    }

    static ProfileFragment profile(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProfileFragment) return (ProfileFragment) f;
        }
        throw new AssertionError("no profile tab");
    }

    /** An appointment row for the client, `hours` from now (Thai time, whole hours). */
    static Appointment appointment(String clientId, int hours, int status) {
        Appointment a = new Appointment();
        a.setClientId(clientId);
        a.setStatus(status);
        a.setAppointmentMinuteTime(30);
        a.setAppointmentDateTime(dateTime(hours));
        return Backendless.Data.of(Appointment.class).save(a);
    }

    /** yyyyMMdd.HH, `hours` from now in Thai time. */
    static double dateTime(int hours) {
        java.time.LocalDateTime t = java.time.LocalDateTime.now(java.time.ZoneOffset.ofHours(7)).plusHours(hours);
        return Double.parseDouble(t.format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd.HH")));
    }

    /** Registers a user with the given properties (name, value, ...) and logs in as that user. */
    static BackendlessUser newUser(String email, Object... properties) {
        BackendlessUser user = new BackendlessUser();
        user.setEmail(email);
        user.setPassword("pass-" + email);
        for (int i = 0; i < properties.length; i += 2) user.setProperty((String) properties[i], properties[i + 1]);
        Backendless.UserService.register(user);
        return TestBackend.logIn(email, "pass-" + email);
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

    /** The first shown TextView under root whose text is the given one, or null. */
    static TextView findText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
