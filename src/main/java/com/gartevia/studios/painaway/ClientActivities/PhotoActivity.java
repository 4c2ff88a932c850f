/*
 * Displays one image full screen from a URL passed in the launching intent, and lets the user
 * zoom, save, share or swipe it away. onCreate reads the "imageUrl" extra and loads it with Glide
 * into a PhotoView. It closes the screen when the extra is empty or the load fails, and hides the
 * progress bar once the image is ready. The options menu saves the image through LayoutHelper, or
 * downloads it with ShareImageDownloader, adds it to the media gallery and offers it in a share
 * chooser. setUpTouchListener drives drag-to-dismiss by moving photoView, fading rootView's
 * background and hiding the toolbar holder.
 */
package com.gartevia.studios.painaway.ClientActivities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.appbar.AppBarLayout;
import com.gartevia.studios.painaway.MediaLayout;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.Utils.LayoutHelper;
import com.gartevia.studios.painaway.Utils.LocaleHelper;
import com.gartevia.studios.painaway.Utils.ShareImageDownloader;

import java.io.FileOutputStream;

public class PhotoActivity extends AppCompatActivity {

    private static final String TAG = PhotoActivity.class.getSimpleName();
    PhotoView photoView;
    ProgressBar progressBar;
    /**
     * Set from the intent in onCreate; the share action may rewrite it to an absolute URL, and the
     * menu code reads it.
     */
    String imageUrl;
    public AppBarLayout toolbarHolder;
    public RelativeLayout rootView;
    /**
     * Request code sent with the storage permission request.
     */
    private static final int REQUEST_STORAGE = 1;
    private MenuItem share;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        overridePendingTransition(R.anim.slide_up_in, R.anim.stay);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        getSupportActionBar().setTitle("");
        // The status bar colour can only be set from Lollipop on, and the flag lets the window
        // draw that bar's background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor("#000000"));
        }
        rootView = findViewById(R.id.root_main);
        toolbarHolder = findViewById(R.id.toolbar_holder);
        this.imageUrl = getIntent().getStringExtra("imageUrl");
        photoView = findViewById(R.id.photo_view);
        progressBar = findViewById(R.id.progressBar);
        // A null or empty extra closes the screen at once; setUpTouchListener still runs
        // afterwards because finishing does not end onCreate.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            // The signature changes on every load, so the cache key never matches an earlier entry
            // and the image is fetched again each time the screen opens. SIZE_ORIGINAL keeps full
            // resolution for zooming, and thumbnail(0.10f) shows a tenth-size version while the
            // full image loads.
            Glide.with(this)
                    .load(this.imageUrl)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                            .signature(new ObjectKey(System.currentTimeMillis()))
                            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL))
                    .thumbnail(0.10f)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            LayoutHelper.standardErrorMessage(PhotoActivity.this);
                            onBackPressed();
                            // Returning false lets Glide go on with its own failure handling after
                            // the error message and close.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            // Returning false lets Glide put the drawable into photoView itself.
                            return false;
                        }
                    }).into(photoView);
        } else {
            onBackPressed();
        }
        setUpTouchListener();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_photo, menu);
        share = menu.findItem(R.id.action_share);
        // Sharing is hidden for any URL containing ".gif".
        if (imageUrl != null && imageUrl.contains(".gif")) share.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_down_out);
            return true;
        } else if (id == R.id.action_download) {
            // Both download and share return quietly when there is no URL or no connection.
            if (imageUrl == null) return true;
            if (!LayoutHelper.isConnected(this)) return true;
            LayoutHelper.saveImage(this, imageUrl);
            return true;
        } else if (id == R.id.action_share) {
            if (imageUrl == null) return true;
            if (!LayoutHelper.isConnected(this)) return true;
            // Relative full-size photo paths are made absolute with the mobile Facebook host, and
            // the rewritten URL stays in imageUrl for later taps.
            if (imageUrl.startsWith("/photo/view_full_size")) {
                imageUrl = "https://m.facebook.com" + imageUrl;
            }
            // Without the permission the method only requests it and returns, so this tap shares
            // nothing.
            if (!hasStoragePermission()) {
                String[] PERMISSION_REQUEST_WRITE_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                Log.e(TAG, "No storage permission at the moment. Requesting...");
                ActivityCompat.requestPermissions(this, PERMISSION_REQUEST_WRITE_STORAGE, REQUEST_STORAGE);
                return true;
            }
            Toast.makeText(this, getResources().getString(R.string.login_loading), Toast.LENGTH_SHORT).show();
            new ShareImageDownloader(new ShareImageDownloader.OnImageLoaderListener() {
                @Override
                public void onError(ShareImageDownloader.ImageError error) {
                    Toast.makeText(PhotoActivity.this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onProgressChange(int percent) {

                }

                @Override
                public void onComplete(Bitmap result) {
                    try {
                        // Writes the bitmap as PNG to the app's private bitmap.png, replacing any
                        // earlier copy; PNG is lossless, so the quality value 100 has no effect.
                        try (FileOutputStream fos = PhotoActivity.this.openFileOutput("bitmap.png", MODE_PRIVATE)) {
                            result.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        }
                        // insertImage adds the bitmap to the shared image gallery and returns a
                        // content URI string, which becomes the share stream. The bitmap is
                        // recycled only after both the file write and this insert have used it.
                        Uri photoUri = Uri.parse(MediaStore.Images.Media.insertImage(PhotoActivity.this.getContentResolver(), result, "Relief Point", null));
                        result.recycle();
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, photoUri);
                        startActivity(Intent.createChooser(shareIntent, getResources().getString(com.gartevia.studios.painaway.R.string.uri_share_with)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(PhotoActivity.this, getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                }
            }).download(imageUrl, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setUpTouchListener() {
        // Starts fully opaque; alpha runs from 0 to 255, and the drag lowers it.
        rootView.getBackground().setAlpha(255);
        final MediaLayout chosenLayout = findViewById(R.id.photo_layout);
        // Taken once before any drag, as the rest position the photo springs back to.
        final float origPosition = chosenLayout.getY();
        // Drag the photo vertically; fade the background and dismiss past a threshold
        chosenLayout.setOnTouchListener(new View.OnTouchListener() {
            boolean moved = false;
            // Offset between the photo's Y and the finger's raw Y, taken on the first MOVE of a
            // gesture; 0 means not yet taken, and UP or CANCEL resets it.
            float dY = 0;
            float minDrag = LayoutHelper.dpToPx(PhotoActivity.this, 8);
            float transparencyThreshold = LayoutHelper.dpToPx(PhotoActivity.this, 150);
            float dismissThreshold = LayoutHelper.dpToPx(PhotoActivity.this, 90);

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float y = 0;
                // With dY negative, as when the finger is below the photo's top, y = rawY + dY is
                // the photo's current top. y and difference are worked out before dY is taken, so
                // the first MOVE of a gesture uses y = 0.
                if (dY != 0) y = Math.abs(event.getRawY()) - Math.abs(dY);
                float difference = Math.abs(origPosition - y);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (dY == 0) {
                            dY = view.getY() - event.getRawY();
                        }
                        // Moves within 8 dp of the start are ignored, so a tap or small jitter
                        // neither moves the photo nor hides the toolbar.
                        if (difference > minDrag) {
                            photoView.animate().y(event.getRawY() + dY).setDuration(0).start();
                            toolbarHolder.setVisibility(View.GONE);
                            if (difference < transparencyThreshold) {
                                // Opacity falls linearly with distance: at 75 dp of the 150 dp
                                // threshold it is 255 × 0.5 = 127. From about 121 dp the result
                                // drops below 50 and is clamped, so the background never
                                // disappears during a drag.
                                int opacity = (int) (255 * (1 - Math.abs(difference / transparencyThreshold)));
                                if (opacity < 50) opacity = 50;
                                rootView.getBackground().setAlpha(opacity);
                            } else {
                                rootView.getBackground().setAlpha(50);
                            }
                            moved = true;
                            break;
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        dY = 0;
                        if (moved) {
                            // Released past 90 dp, the photo flies off screen and the activity
                            // finishes after 200 ms; otherwise, or when the system cancels the
                            // gesture, it springs back to its start and the background and toolbar
                            // return.
                            if (difference > dismissThreshold && event.getAction() == MotionEvent.ACTION_UP) {
                                int end = 0;
                                // A top position past 90 dp sends the photo below rootView's
                                // bottom; anything else sends it above rootView's top, 100 px plus
                                // its own height beyond the edge either way.
                                if (y > dismissThreshold) {
                                    end = rootView.getBottom() + 100 + photoView.getHeight();
                                } else {
                                    end = rootView.getTop() - 100 - photoView.getHeight();
                                }
                                rootView.getBackground().setAlpha(0);
                                photoView.animate().y(end).setDuration(400).start();
                                // finish runs 200 ms into the 400 ms fly-off animation.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                        overridePendingTransition(R.anim.stay, R.anim.stay);
                                    }
                                }, 200);
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        photoView.animate().y(origPosition).setDuration(500).start();
                                        rootView.getBackground().setAlpha(255);
                                        toolbarHolder.setVisibility(View.VISIBLE);
                                    }
                                }, 100);
                            }
                            // Cleared so the next gesture starts as unmoved.
                            moved = false;
                        }
                        break;
                    default:
                        // Other actions are consumed without resetting dY or moved.
                        return true;
                }
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_down_out);
        super.onBackPressed();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees Glide's in-memory cache and asks the VM to collect once the screen is gone.
        Glide.get(this).clearMemory();
        System.gc();
    }

    private boolean hasStoragePermission() {
        // WRITE_EXTERNAL_STORAGE is the only permission checked before sharing.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context returned by LocaleHelper becomes this activity's base, so its resources are
        // looked up through it.
        super.attachBaseContext(LocaleHelper.updateBaseContextLocale(newBase));
    }
}
