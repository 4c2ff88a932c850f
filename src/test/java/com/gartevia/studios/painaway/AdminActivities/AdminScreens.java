package com.gartevia.studios.painaway.AdminActivities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.gartevia.studios.painaway.AppRunner;
import com.gartevia.studios.painaway.CustomObjects.Appointment;
import com.gartevia.studios.painaway.CustomTimePicker.mTimePickerDialog;
import com.gartevia.studios.painaway.Data.AppData;
import com.gartevia.studios.painaway.R;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Helpers for the admin tests: rows made through the SDK, the screens opened as the app opens them. */
public final class AdminScreens {

    public static final String CLIENT = "CLIENT-USER-0001";

    private AdminScreens() {}

    /** Runs the main looper, its clock included, until done holds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Saves an appointment and relates its client, as BookingActivity does. */
    public static Appointment book(String clientId, double dateTime, int status, String notes) {
        Appointment a = new Appointment();
        a.setAppointmentDateTime(dateTime);
        a.setAppointmentMinuteTime(0);
        a.setStatus(status);
        a.setNotes(notes);
        a.setClientId(clientId);
        a = Backendless.Data.of(Appointment.class).save(a);
        Map<String, Object> parent = new HashMap<>();
        parent.put("objectId", a.getObjectId());
        Map<String, Object> child = new HashMap<>();
        child.put("objectId", clientId);
        Backendless.Data.of("Appointment").addRelation(parent, "client", Collections.singletonList(child));
        return a;
    }

    /** Registers a second client with the given phone number and no contact email. */
    public static String register(String name, String phone) {
        BackendlessUser user = new BackendlessUser();
        user.setEmail(name.replace(' ', '.').toLowerCase() + "@example.com");
        user.setPassword("pass");
        user.setProperty("name", name);
        user.setProperty("phoneNumber", phone);
        return Backendless.UserService.register(user).getObjectId();
    }

    /** Starts the app from its launcher and waits until it has cached the schedules and custom slots. */
    public static Activity launchMain() throws InterruptedException {
        Activity main = AppRunner.launch();
        await(() -> !AppData.getScheduleList(main).isEmpty() && !AppData.getCustomSlotsAvailable(main).isEmpty());
        return main;
    }

    /** Opens the admin screen with the main screen's admin menu item and waits for its first tab. */
    public static AdminActivity openAdmin() throws InterruptedException {
        Activity main = launchMain();
        shadowOf(main).clickMenuItem(R.id.action_admin);
        AdminActivity admin = (AdminActivity) AppRunner.follow(main);
        await(() -> String.valueOf(admin.getSupportActionBar().getTitle()).startsWith("New ("));
        return admin;
    }

    /** The options menu as the activity's toolbar or action bar holds it. */
    public static Menu menu(Activity activity) {
        View bar = activity.findViewById(R.id.toolbar);
        return ((Toolbar) (bar != null ? bar : activity.findViewById(R.id.action_bar))).getMenu();
    }

    /** The row at position, scrolled into view. */
    public static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static int count(Activity activity, int listId) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(listId)).getAdapter();
        return adapter == null ? -1 : adapter.getItemCount();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The dialog the admin helpers show, once its view exists. */
    public static View dialog(Activity activity) {
        mTimePickerDialog dialog = (mTimePickerDialog) activity.getFragmentManager().findFragmentByTag("TimepickerDialog");
        return dialog == null || !dialog.isAdded() ? null : dialog.getView();
    }

    /** Picks the time at index in the dialog's list of times and presses OK. */
    public static void chooseTime(View dialog, int index) {
        ((ViewGroup) dialog.findViewById(R.id.time_picker)).getChildAt(index).performClick();
        dialog.findViewById(R.id.ok).performClick();
    }

    /** Types text in the dialog's field and presses OK. */
    public static void enter(View dialog, String text) {
        ((TextView) dialog.findViewById(R.id.info_text)).setText(text);
        dialog.findViewById(R.id.ok).performClick();
    }

    /**
     * Registers users without a photo, then users with one (their later update lists them first);
     * each gets the given review, or none when it is null.
     */
    public static void usersWithPhotosFirst(int plain, int withPhoto, String review) throws InterruptedException {
        for (int i = 0; i < plain + withPhoto; i++) {
            if (i == plain) Thread.sleep(20);
            BackendlessUser user = Backendless.Data.of(BackendlessUser.class).findById(register((i < plain ? "Plain " : "Photo ") + i, "-"));
            user.setProperty("review", review);
            if (i >= plain) user.setProperty("profileImageUrl", Backendless.getApplicationUrl() + "/files/promotion_photos/PROMOTION-0001.jpg");
            Backendless.Data.of(BackendlessUser.class).save(user);
        }
    }

    /**
     * Waits for the photos shown, then scrolls down a little at a time, so rows that leave the top
     * are bound again below, and checks that no row of a user without a photo opens one.
     */
    public static void scrollPastPhotos(Activity activity, int listId) throws InterruptedException {
        RecyclerView list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text(row, R.id.clientName).startsWith("Photo")) await(row.findViewById(R.id.clientImage)::hasOnClickListeners);
        }
        for (int i = 0; i < 30; i++) {
            list.scrollBy(0, 100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (!text(row, R.id.clientName).startsWith("Photo")) assertFalse(text(row, R.id.clientName), row.findViewById(R.id.clientImage).hasOnClickListeners());
        }
    }
}
