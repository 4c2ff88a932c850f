/*
 * Fills the form from the locally stored profile, then fetches the server user record by id and
 * only after that answer wires up the photo and save clicks, since both change that record. Save
 * checks the required fields, copies the form onto the fetched user and hands it to saveUser,
 * which stores the server's answer through UserData and closes the screen. A new photo, picked
 * from content or taken by the camera into a cache file, is decoded to a bitmap and uploaded as a
 * JPEG named after the user's object id. The user's profileImageUrl is then set and saved without
 * closing, and the photo reloads. The saving dialog is shown before each upload or save and is
 * dismissed when the answer arrives.
 */
package com.gartevia.studios.painaway.ClientActivities;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.files.BackendlessFile;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.gartevia.studios.painaway.Data.UserData;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.Utils.DateTimeConverter;
import com.gartevia.studios.painaway.Utils.Helpers;
import com.gartevia.studios.painaway.Utils.LayoutHelper;
import com.gartevia.studios.painaway.Utils.LocaleHelper;
import com.gartevia.studios.painaway.Utils.UrlHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;

/**
 * Edits the fields the profile card shows, plus nationality and the profile photo. The user is
 * fetched first; saving writes it back and stores it through UserData.
 */
public class EditProfileActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Request codes for onActivityResult; REQUEST_CAMERA is also used as the camera permission
     * request code, because permission answers arrive in a separate callback.
     */
    private static final int REQUEST_PICK = 1;
    private static final int REQUEST_CAMERA = 2;

    private EditText clientName, clientEmail, clientPhone, clientNationality;
    private Spinner clientGender;
    private TextView clientBirthday;
    private ImageView clientImage;
    private ProgressDialog saving;
    private File photoFile;
    /**
     * Held as yyyyMMdd; 0 means not set, which saveProfile rejects.
     */
    private int birthday;
    /**
     * Stays null until findById answers; the photo and save listeners are attached only then,
     * because both paths dereference it.
     */
    private BackendlessUser user = null;

    /**
     * Listens for the "loginExpired" broadcast, only between onResume and onPause.
     */
    private BroadcastReceiver loginExpiredReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Helpers.returnToMainActivity(EditProfileActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_profile);
        overridePendingTransition(R.anim.stay, R.anim.stay);

        ActionBar ab = getSupportActionBar();

        if(ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            ab.setTitle(getString(R.string.button_edit_profile));
        }

        saving = new ProgressDialog(this);
        saving.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        saving.setMessage(getString(R.string.profile_saving));
        // Back cannot dismiss it, so the only way it closes is through saveUser or saveFailed.
        saving.setCancelable(false);

        // The camera writes here; the path is fixed so it is still known after a recreation.
        photoFile = new File(getCacheDir(), "profile_photo.jpg");

        clientImage = findViewById(R.id.clientImage);
        clientName = findViewById(R.id.clientName);
        clientEmail = findViewById(R.id.clientEmail);
        clientPhone = findViewById(R.id.clientPhone);
        clientGender = findViewById(R.id.clientGender);
        clientBirthday = findViewById(R.id.clientBirthday);
        clientNationality = findViewById(R.id.clientNationality);

        // Prefilled from the local copy, not from the fetched user, so the form shows what
        // UserData last stored.
        clientName.setText(UserData.getName(this));
        clientPhone.setText(UserData.getPhoneNumber(this));
        clientNationality.setText(UserData.getNationality(this));

        // Like the profile card: the account email stands in unless it is a placeholder.
        String email = UserData.getContactEmail(this);
        if(email == null || email.isEmpty())
            email = UserData.getEmail(this);
        // For example, with no contact email and an account email ending in "@fake-email.com", the
        // field stays blank, and saving is refused until the user types one.
        if(email != null && !email.contains("@fake-email.com"))
            clientEmail.setText(email);

        // Item positions are the gender codes: 0 unset, 1 male, 2 female, 3 other.
        clientGender.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{
                getString(R.string.placeholder_gender), getString(R.string.gender_male),
                getString(R.string.gender_female), getString(R.string.gender_other)}));
        int gender = UserData.getGender(this);
        // A stored value outside 1..3, such as 0 or 5, selects the "unset" item, and saving is
        // refused until a gender is chosen.
        clientGender.setSelection(gender >= 1 && gender <= 3 ? gender : 0);

        birthday = UserData.getBirthday(this);
        // An unset birthday leaves the text empty, so the view shows its own hint or blank.
        if(birthday != 0)
            clientBirthday.setText(DateTimeConverter.convertInttoDateString(birthday));
        clientBirthday.setOnClickListener(this);

        loadPhoto();

        // Saving and the photo work on the fetched user, so they are enabled once it has loaded.
        Backendless.Data.of(BackendlessUser.class).findById(UserData.getUserId(this), new AsyncCallback<BackendlessUser>()
        {
            @Override
            public void handleResponse(BackendlessUser response)
            {
                // A null answer is treated like a fault: an error message is shown and the screen
                // closes.
                if(response != null)
                {
                    user = response;
                    clientImage.setOnClickListener(EditProfileActivity.this);
                    findViewById(R.id.action_save).setOnClickListener(EditProfileActivity.this);
                }

                else
                {
                    LayoutHelper.standardErrorMessage(EditProfileActivity.this);
                    close();
                }
            }

            @Override
            public void handleFault(BackendlessFault fault)
            {
                // When didLoginExpire returns true, the method returns without closing; any other
                // fault shows an error and closes.
                if(Helpers.didLoginExpire(EditProfileActivity.this, fault))
                    return;

                LayoutHelper.standardErrorMessage(EditProfileActivity.this);
                close();
            }
        });
    }

    private void loadPhoto()
    {
        // The signature is the stored user-updated value, so after a save changes it Glide fetches
        // the image again instead of reusing its cache; a failed load shows the default avatar.
        Glide.with(this)
                .load(UserData.getProfileImageUrl(this))
                .apply(new RequestOptions()
                        .signature(new ObjectKey(UserData.getUserUpdated(this)))
                        .error(R.drawable.default_avatar)
                        .centerCrop()
                        .circleCrop())
                .into(clientImage);
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.clientBirthday:
                // The picker opens on the stored birthday, or on today when none is set.
                Calendar cal = Calendar.getInstance();
                if(birthday != 0)
                    cal.setTime(DateTimeConverter.convertInttoDate(birthday));

                new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
                {
                    // For example, 15 March 1990 arrives as year 1990, month 2, day 15 and becomes
                    // 1990*10000 + 3*100 + 15 = 19900315.
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
                    {
                        // Stored as yyyyMMdd; the picker's month counts from 0.
                        birthday = year * 10000 + (month + 1) * 100 + dayOfMonth;
                        clientBirthday.setText(DateTimeConverter.convertInttoDateString(birthday));
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
                break;

            case R.id.clientImage:
                new AlertDialog.Builder(this).setItems(new String[]{getString(R.string.edit_profile_choose_photo), getString(R.string.edit_profile_take_photo)},
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Item 0 opens a content picker for images; item 1 takes a photo,
                                // asking for the camera permission first, and the permission
                                // answer continues in onRequestPermissionsResult.
                                if(which == 0)
                                    startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK);
                                else if(LayoutHelper.hasCameraPermission(EditProfileActivity.this))
                                    takePhoto();
                                else
                                    ActivityCompat.requestPermissions(EditProfileActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                            }
                        }).show();
                break;

            case R.id.action_save:
                saveProfile();
                break;
        }
    }

    private void takePhoto()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority is the package name plus ".provider"; with EXTRA_OUTPUT the camera writes
        // the full image into photoFile, and the grant flag lets the camera app write to that
        // content URI.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".provider", photoFile));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a granted answer to the camera request goes on to the photo; a denial, or an empty
        // result from an interrupted request, does nothing.
        if(requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            takePhoto();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or camera leaves the profile unchanged.
        if(resultCode != RESULT_OK)
            return;

        Bitmap bitmap = null;
        try
        {
            // The camera result is read from photoFile because the image went there; a picked
            // image is read from the returned content Uri.
            if(requestCode == REQUEST_CAMERA)
                bitmap = BitmapFactory.decodeFile(photoFile.getPath());
            else if(requestCode == REQUEST_PICK)
                bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
        }

        catch (FileNotFoundException e)
        {
            // The stack trace is printed and bitmap stays null, so the check below reports the
            // error.
            e.printStackTrace();
        }

        // Decoding also gives null when the data is not a readable image.
        if(bitmap == null)
        {
            LayoutHelper.standardErrorMessage(this);
            return;
        }

        saving.show();

        // The bitmap is compressed at JPEG quality 90 to client_photos/<objectId>.jpg; the true
        // flag overwrites the earlier photo of the same name.
        Backendless.Files.Android.upload(bitmap, Bitmap.CompressFormat.JPEG, 90, user.getObjectId() + ".jpg", "client_photos", true, new AsyncCallback<BackendlessFile>()
        {
            @Override
            public void handleResponse(BackendlessFile file)
            {
                // The URL is derived from the user by UrlHelper; saveUser(false) keeps the screen
                // open and reloads the photo after the save.
                user.setProperty("profileImageUrl", UrlHelper.getUserProfileImageUrl(user));
                saveUser(false);
            }

            @Override
            public void handleFault(BackendlessFault fault)
            {
                saveFailed(fault);
            }
        });
    }

    private void saveProfile()
    {
        String name = clientName.getText().toString().trim();
        String email = clientEmail.getText().toString().trim();
        String phone = clientPhone.getText().toString().trim();
        // The position doubles as the gender code, matching the adapter order set in onCreate.
        int gender = clientGender.getSelectedItemPosition();

        // The same fields the profile card needs for a complete profile.
        if(name.isEmpty() || email.isEmpty() || phone.isEmpty() || gender == 0 || birthday == 0)
        {
            Toast.makeText(this, getString(R.string.toast_edit_multiple_reply), Toast.LENGTH_SHORT).show();
            return;
        }

        // These changes are only on the in-memory user until the save succeeds; if it fails they
        // stay set, and the next save sends them again.
        user.setProperty("name", name);
        user.setProperty("contactEmail", email);
        user.setProperty("phoneNumber", phone);
        user.setProperty("gender", gender);
        user.setProperty("birthday", birthday);
        // Nationality is optional and may be saved as an empty string.
        user.setProperty("nationality", clientNationality.getText().toString().trim());

        saving.show();
        saveUser(true);
    }

    /**
     * Saves the user and stores the answer locally, which the profile card reads on resume. The
     * saving dialog is shown by the caller.
     */
    private void saveUser(final boolean finishAfter)
    {
        Backendless.Data.of(BackendlessUser.class).save(user, new AsyncCallback<BackendlessUser>()
        {
            @Override
            public void handleResponse(BackendlessUser response)
            {
                // Dismissed before the null check, so the dialog closes on every answer.
                saving.dismiss();

                if(response == null)
                {
                    LayoutHelper.standardErrorMessage(EditProfileActivity.this);
                    return;
                }

                // The server's copy replaces user, so later saves start from what the server
                // returned.
                UserData.saveUserData(EditProfileActivity.this, response);
                user = response;
                Toast.makeText(EditProfileActivity.this, getString(R.string.profile_saved), Toast.LENGTH_SHORT).show();

                // saveProfile passes true, giving RESULT_OK and closing; the photo path passes
                // false, staying open and reloading the photo from the data just stored.
                if(finishAfter)
                {
                    setResult(RESULT_OK);
                    close();
                }

                else
                    loadPhoto();
            }

            @Override
            public void handleFault(BackendlessFault fault)
            {
                saveFailed(fault);
            }
        });
    }

    /**
     * Shared by the upload and the save: the dialog closes, an expired login is left to
     * didLoginExpire, and any other fault shows a generic error while the screen stays open.
     */
    private void saveFailed(BackendlessFault fault)
    {
        saving.dismiss();

        if(Helpers.didLoginExpire(EditProfileActivity.this, fault))
            return;

        LayoutHelper.standardErrorMessage(EditProfileActivity.this);
    }

    /**
     * Every exit goes through here, so the slide-down animation is set before finish.
     */
    private void close()
    {
        overridePendingTransition(R.anim.stay, R.anim.slide_down_out);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            close();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with the unregister in onPause; both must stay in these matching callbacks,
        // because unregistering a receiver that isn't registered throws IllegalArgumentException.
        registerReceiver(loginExpiredReceiver, new IntentFilter("loginExpired"));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        unregisterReceiver(loginExpiredReceiver);
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the base context so the activity's resources follow the locale chosen by
        // LocaleHelper.
        super.attachBaseContext(LocaleHelper.updateBaseContextLocale(newBase));
    }
}
