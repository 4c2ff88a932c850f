package com.gartevia.studios.painaway.ClientActivities;

import static com.gartevia.studios.painaway.ClientActivities.MainScreenSupport.newUser;
import static com.gartevia.studios.painaway.ClientActivities.MainScreenSupport.profile;
import static com.gartevia.studios.painaway.ClientActivities.MainScreenSupport.startMain;
import static com.gartevia.studios.painaway.ClientActivities.MainScreenSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.gartevia.studios.painaway.Data.UserData;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.TestBackend;
import com.gartevia.studios.painaway.Utils.UrlHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.Period;

import stubs.backendless.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditProfileActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** Opens the editor from the profile view with the given id, once it has the user from the server. */
    private static EditProfileActivity openEditor(ActivityController<MainActivity> main, int id) throws Exception {
        profile(main.get()).view.findViewById(id).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), intent.getComponent().getClassName());
        main.pause().stop();
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
        waitFor(() -> edit.findViewById(R.id.action_save).hasOnClickListeners());
        return edit;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void editedProfileIsSavedAndShown() throws Exception {
        TestBackend.logIn("client@example.com", "client-pass");
        ActivityController<MainActivity> main = startMain();
        EditProfileActivity edit = openEditor(main, R.id.action_edit);
        assertEquals("Mei Tanaka", text(edit.getWindow().getDecorView(), R.id.clientName));
        assertEquals("Female", ((Spinner) edit.findViewById(R.id.clientGender)).getSelectedItem());
        assertEquals("15 January, 1990", text(edit.getWindow().getDecorView(), R.id.clientBirthday));

        type(edit, R.id.clientName, "Mei Sato");
        type(edit, R.id.clientEmail, "mei.sato@example.com");
        type(edit, R.id.clientPhone, "0899999999");
        type(edit, R.id.clientNationality, "Thai");
        ((Spinner) edit.findViewById(R.id.clientGender)).setSelection(3);
        edit.findViewById(R.id.clientBirthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1991, 5, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("2 June, 1991", text(edit.getWindow().getDecorView(), R.id.clientBirthday));
        edit.findViewById(R.id.action_save).performClick();
        waitFor(edit::isFinishing);
        assertTrue(edit.isFinishing());

        BackendlessUser saved = Backendless.Data.of(BackendlessUser.class).findById("CLIENT-USER-0001");
        assertEquals("Mei Sato", saved.getProperty("name"));
        assertEquals("mei.sato@example.com", saved.getProperty("contactEmail"));
        assertEquals("0899999999", saved.getProperty("phoneNumber"));
        assertEquals(3, saved.getProperty("gender"));
        assertEquals(19910602, saved.getProperty("birthday"));
        assertEquals("Thai", saved.getProperty("nationality"));

        // back on the profile card, which shows what was saved before the server answers again
        main.restart().resume();
        View profile = profile(main.get()).view;
        assertEquals("Mei Sato", text(profile, R.id.clientName));
        assertEquals("mei.sato@example.com", text(profile, R.id.clientEmail));
        assertEquals("0899999999", text(profile, R.id.clientPhone));
        assertEquals("Other", text(profile, R.id.clientGender));
        assertEquals(String.valueOf(Period.between(LocalDate.of(1991, 6, 2), LocalDate.now()).getYears()),
                text(profile, R.id.clientAge));
        assertEquals(View.GONE, profile.findViewById(R.id.cardIncompleteProfile).getVisibility());
    }

    @Test
    public void incompleteCardOpensEditorWhichRefusesMissingFields() throws Exception {
        newUser("half@example.com", "name", "Half Done");
        EditProfileActivity edit = openEditor(startMain(), R.id.cardIncompleteProfile);
        assertEquals("half@example.com", text(edit.getWindow().getDecorView(), R.id.clientEmail));
        type(edit, R.id.clientPhone, "0811111111");
        ((Spinner) edit.findViewById(R.id.clientGender)).setSelection(2);
        // no birthday
        edit.findViewById(R.id.action_save).performClick();
        assertEquals(edit.getString(R.string.toast_edit_multiple_reply), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals(null, Backendless.Data.of(BackendlessUser.class).findById(UserData.getUserId(edit)).getProperty("phoneNumber"));
    }

    private static File image(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void choose(EditProfileActivity edit, int item) {
        edit.findViewById(R.id.clientImage).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
    }

    @Test
    public void photoPickedOrTakenIsUploadedAndItsUrlSaved() throws Exception {
        BackendlessUser user = TestBackend.logIn("client@example.com", "client-pass");
        EditProfileActivity edit = openEditor(startMain(), R.id.action_edit);
        String photo = "client_photos/CLIENT-USER-0001.jpg";

        // picked from the gallery
        choose(edit, 0);
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File picked = image(new File(edit.getCacheDir(), "picked.png"), Color.BLUE);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitFor(() -> server.getFile(photo) != null && !UserData.getProfileImageUrl(edit).isEmpty());
        byte[] uploaded = server.getFile(photo);
        assertNotNull(uploaded);
        assertEquals((byte) 0xFF, uploaded[0]);
        assertEquals((byte) 0xD8, uploaded[1]);
        assertEquals(UrlHelper.getUserProfileImageUrl(user), UserData.getProfileImageUrl(edit));
        assertEquals(UrlHelper.getUserProfileImageUrl(user),
                Backendless.Data.of(BackendlessUser.class).findById("CLIENT-USER-0001").getProperty("profileImageUrl"));

        // taken with the camera, which asks for its permission first and writes through the provider
        choose(edit, 1);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(edit).getLastRequestedPermission().requestedPermissions);
        shadowOf(edit.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        edit.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(edit).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.gartevia.studios.painaway.provider/cache_files/profile_photo.jpg", output.toString());
        image(new File(edit.getCacheDir(), "profile_photo.jpg"), Color.RED);
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> server.getFile(photo) != uploaded);
        assertFalse(java.util.Arrays.equals(uploaded, server.getFile(photo)));
    }
}
