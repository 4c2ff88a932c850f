/*
 * Robolectric tests, with native graphics so bitmaps are really drawn and encoded, of editing the
 * client profile from the profile tab. They cover text fields, the gender spinner and the birthday
 * picker saved to the server. They also cover a photo picked from the gallery or taken with the
 * camera, uploaded as a JPEG with its URL stored. openEditor drives MainActivity through its own
 * ActivityController, so a test can stop it and later restart it. It builds EditProfileActivity
 * from the intent the tap recorded. Photo answers are written as files in the cache dir before the
 * result is delivered.
 */
package com.gartevia.studios.painaway.ClientActivities;

import static com.gartevia.studios.painaway.ClientActivities.MainScreenSupport.*;
import static org.junit.Assert.*;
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

import androidx.appcompat.app.AlertDialog;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.gartevia.studios.painaway.AppRunner;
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
import java.io.InputStream;
import java.net.URL;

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
        // The tap only records the started intent. The editor is built from that intent by hand,
        // keeping the main controller for the later restart.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing and stopping MainActivity mirrors it leaving the screen, so restart().resume()
        // later runs its return path.
        main.pause().stop();
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
        // The save button gets its listener only once the user has arrived, so its presence is the
        // signal to wait for.
        waitFor(() -> edit.findViewById(R.id.action_save).hasOnClickListeners());
        return edit;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void editedProfileIsSavedAndShown() throws Exception {
        TestBackend.logIn("client@example.com", "client-pass");
        ActivityController<MainActivity> main = startMain();
        EditProfileActivity edit = openEditor(main, R.id.action_edit);
        // The test user's stored gender shows as "Female" in the spinner.
        assertEquals("Female", ((Spinner) edit.findViewById(R.id.clientGender)).getSelectedItem());
        // every field the profile card needs is checked
        type(edit, R.id.clientName, " ");
        edit.findViewById(R.id.action_save).performClick();
        assertEquals(edit.getString(R.string.toast_edit_multiple_reply), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        type(edit, R.id.clientName, "Mei Sato");
        type(edit, R.id.clientEmail, "mei.sato@example.com");
        type(edit, R.id.clientPhone, "0899999999");
        type(edit, R.id.clientNationality, "Thai");
        ((Spinner) edit.findViewById(R.id.clientGender)).setSelection(3);
        edit.findViewById(R.id.clientBirthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0, so month 5 is June: the field shows "2 June, 1991"
        // and the server gets 19910602.
        picker.updateDate(1991, 5, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        assertEquals("2 June, 1991", text(edit.getWindow().getDecorView(), R.id.clientBirthday));
        edit.findViewById(R.id.action_save).performClick();
        waitFor(edit::isFinishing);
        assertTrue(edit.isFinishing());

        BackendlessUser saved = Backendless.Data.of(BackendlessUser.class).findById("CLIENT-USER-0001");
        assertEquals("mei.sato@example.com", saved.getProperty("contactEmail"));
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
    }

    private static void answerPhoto(EditProfileActivity edit, Intent request, Intent result, File file, int color) throws Exception {
        // A one-colour 16x16 bitmap written as PNG is the picture the result points at. Each call
        // uses a different colour, so a second upload has different bytes.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // receiveResult hands the result to the editor as if the started activity had answered
        // RESULT_OK.
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, result);
    }

    private static void choose(EditProfileActivity edit, int item) {
        edit.findViewById(R.id.clientImage).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 0 starts the gallery pick and item 1 the camera, as the test below uses them. The
        // click goes through the list so the dialog's item listener runs.
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
    }

    @Test
    public void photoPickedOrTakenIsUploadedAndItsUrlSaved() throws Exception {
        BackendlessUser user = TestBackend.logIn("client@example.com", "client-pass");
        EditProfileActivity edit = openEditor(startMain(), R.id.action_edit);
        // The upload path is keyed by the user id and ends in .jpg, whatever the source format.
        String photo = "client_photos/CLIENT-USER-0001.jpg";

        // picked from the gallery
        choose(edit, 0);
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File(edit.getCacheDir(), "picked.png");
        answerPhoto(edit, pick, new Intent().setData(Uri.fromFile(picked)), picked, Color.BLUE);
        // The wait needs both the file on the server and the profile image URL stored on the
        // device.
        waitFor(() -> server.getFile(photo) != null && !UserData.getProfileImageUrl(edit).isEmpty());
        // The picked file was a PNG, so these first bytes show the editor re-encoded it before
        // upload.
        byte[] uploaded = server.getFile(photo);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, new byte[]{uploaded[0], uploaded[1]}); // a JPEG
        // The server's profileImageUrl must equal what UrlHelper derives for the logged-in user.
        assertEquals(UrlHelper.getUserProfileImageUrl(user),
                Backendless.Data.of(BackendlessUser.class).findById("CLIENT-USER-0001").getProperty("profileImageUrl"));
        try (InputStream stored = new URL(UserData.getProfileImageUrl(edit)).openStream()) {
            assertArrayEquals(uploaded, stored.readAllBytes()); // where the profile tab loads it from
        }

        // taken with the camera, which asks for its permission first and writes through the provider
        choose(edit, 1);
        // Choosing the camera asks for CAMERA first. The test grants it and calls
        // onRequestPermissionsResult itself with request code 2, and the editor answers by
        // starting the capture.
        assertEquals(Manifest.permission.CAMERA, shadowOf(edit).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(edit.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        edit.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(edit).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals("content://com.gartevia.studios.painaway.provider/cache_files/profile_photo.jpg",
                String.valueOf(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        // The result carries no intent, so the editor must read the photo from the file it named
        // in EXTRA_OUTPUT.
        answerPhoto(edit, camera, null, new File(edit.getCacheDir(), "profile_photo.jpg"), Color.RED);
        // Array identity is compared rather than bytes, so any new upload of the stored file
        // counts as the camera photo arriving.
        waitFor(() -> server.getFile(photo) != uploaded);
        assertNotSame(uploaded, server.getFile(photo));
    }
}
