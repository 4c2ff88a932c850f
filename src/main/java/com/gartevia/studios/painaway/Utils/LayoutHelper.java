/*
 * View helpers for screens. They show or hide text fields and their action buttons depending on
 * whether there is text, run circular reveal and hide animations, check network and permissions,
 * and show a no-internet dialog and start image downloads. The only state is the static
 * noNetDialog, which keeps the last no-internet dialog along with its owner activity, so repeated
 * checks on one screen reuse it. saveImage checks connectivity, then storage permission, then
 * ShareImageHelper.resolve, returning at the first that fails before it hands the download to
 * DownloadManager.
 */
package com.gartevia.studios.painaway.Utils;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gartevia.studios.painaway.R;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import java.io.File;

public class LayoutHelper {

    /**
     * Static, so it outlives any one screen; the owner check in checkNetworkConnection decides
     * when it may be reused.
     */
    private static AlertDialog noNetDialog;

    /*
        SET UP TEXTVIEW DISPLAY
     */
    public static void checkTextViewVisibility(@Nullable String detail, TextView textViews) {
        //GET THE CORRECT VISIBILTY
        int visibility = View.GONE;
        //KEEPS POSITION OF CLIENT NAME
        if (textViews.getId() == R.id.clientName) {
            // INVISIBLE keeps the empty clientName view's space so neighbors do not shift; other
            // views use GONE and give their space up.
            visibility = View.INVISIBLE;
        }

        if (detail != null) {
            // Only text longer than one character is shown, so a single character such as "-" is
            // hidden just like null.
            if (detail.length() > 1) {
                textViews.setVisibility(View.VISIBLE);
                textViews.setText(detail);
            } else {
                textViews.setVisibility(visibility);
                textViews.setText(null);
            }
        } else {
            textViews.setVisibility(visibility);
            textViews.setText(null);
        }
    }

    //SET UP ADMIN TEXTVIEW AND ITS BUTTON
    public static void checkAdminTextViewButtons(@Nullable String detail, TextView textView, ImageView button, View.OnClickListener listener) {
        if (detail != null) {
            // Same length rule as checkTextViewVisibility. With text, the button gets the listener
            // and loses its tint; otherwise it is tinted and made unclickable.
            if (detail.length() > 1) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(detail);
                button.clearColorFilter();
                button.setClickable(true);
                button.setOnClickListener(listener);
            } else {
                textView.setVisibility(View.GONE);
                // SRC_IN paints the tint only over the icon's visible pixels, keeping its shape.
                button.setColorFilter(Color.parseColor("#9E9E9E"), PorterDuff.Mode.SRC_IN);
                button.setClickable(false);
                textView.setText(null);
            }
        } else {
            button.setColorFilter(Color.parseColor("#9E9E9E"), PorterDuff.Mode.SRC_IN);
            textView.setVisibility(View.GONE);
            button.setClickable(false);
            textView.setText(null);
        }
    }


    //CHECK FOR BUTTONS AND LISTENERS
    public static void isButtonandListenerEnabled(ImageView imageView, View.OnClickListener listener, boolean check) {
        if (check) {
            //SET ENABLED
            imageView.setClickable(true);
            imageView.setOnClickListener(listener);
            imageView.clearColorFilter();
        } else {
            //SET DISABLED
            imageView.setColorFilter(Color.parseColor("#9E9E9E"));
            imageView.setClickable(false);
        }
    }

    public static void standardErrorMessage(Context context){
        // Short toast with the shared error string.
        Toast.makeText(context, context.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // getActiveNetworkInfo returns null when there is no default network, so that check comes
        // first.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    public static void checkNetworkConnection(final Context context){
        // Nothing is shown while connected, and an open dialog is left as it is.
        if(!isNetworkAvailable(context)){
            //SHOW DIALOG
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getResources().getString(R.string.no_internet));
            builder.setMessage(context.getResources().getString(R.string.no_internet_message));

            // The builder is created each time, but it is used only for a new screen; later calls
            // from the same screen reshow its dialog.
            builder.setNegativeButton(context.getResources().getString(R.string.button_dismiss), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            // The dialog is reused only on the screen that made it: another screen, whose maker may
            // be gone, gets its own.
            if(noNetDialog != null && noNetDialog.getOwnerActivity() == context){
                if(!noNetDialog.isShowing()){
                    noNetDialog.show();
                }
            }else{
                noNetDialog = builder.create();
                // The cast requires the context to be an Activity, and any other Context throws
                // ClassCastException; the owner recorded here is what the reuse check compares
                // with.
                noNetDialog.setOwnerActivity((Activity) context);
                noNetDialog.show();
            }

        }
    }

    //BEGIN -- Create Right Circular Reveal ------------------------------------------------------
    public static void createRightCircularReveal(final View aView) {

        // get the center for the clipping circle
        int cx = (aView.getLeft() + aView.getRight()) / 2;
        // The center is the midpoint of the view's left/right and top/bottom positions. The radius
        // reaches the farthest corner: left 0, right 200, top 0, bottom 100 gives center (100, 50)
        // and radius hypot(100, 50), about 111.8.
        int cy = (aView.getTop() + aView.getBottom()) / 2;

        // get the final radius for the clipping circle
        float finalRadius = (float) Math.hypot(Math.max(cx, aView.getWidth() - cx), Math.max(cy, aView.getHeight() - cy));

        SupportAnimator animator =
                ViewAnimationUtils.createCircularReveal(aView, cx, cy, 0, finalRadius);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(500);
        // Made visible before the start so the growing circle is drawn from radius 0.
        aView.setVisibility(View.VISIBLE);
        animator.start();
    }
    public static void removeRightCircularReveal(final View aView) {

        // get the center for the clipping circle
        int cx = (aView.getLeft() + aView.getRight()) / 2;
        int cy = (aView.getTop() + aView.getBottom()) / 2;

        // get the initial radius for the clipping circle
        float finalRadius = (float) Math.hypot(Math.max(cx, aView.getWidth() - cx), Math.max(cy, aView.getHeight() - cy));

        // Shrinks from the full radius to 0; the view stays visible while it runs and turns GONE
        // only in onAnimationEnd.
        SupportAnimator animator =
                ViewAnimationUtils.createCircularReveal(aView, cx, cy, finalRadius, 0);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(500);
        animator.addListener(new SupportAnimator.SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd() {
                super.onAnimationEnd();
                aView.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    public static void createCenterCircularReveal(View myView) {
        try {
            // Centered on half the measured size, with a radius of half the larger side after
            // integer division: a 200 by 100 view gets 100.
            SupportAnimator animator = ViewAnimationUtils.createCircularReveal(
                    myView,
                    myView.getMeasuredWidth() / 2,
                    myView.getMeasuredHeight() / 2,
                    0,
                    Math.max(myView.getWidth(), myView.getHeight()) / 2);

            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(500);

            myView.setVisibility(View.VISIBLE);
            animator.start();
        } catch (Exception e) {
            // If the animator cannot be built or started, the view still ends up visible, only
            // without the animation.
            myView.setVisibility(View.VISIBLE);
        }
    }

    public static void removeCenterCircularReveal(View myView) {
        try {
            SupportAnimator animator = ViewAnimationUtils.createCircularReveal(
                    myView,
                    myView.getMeasuredWidth() / 2,
                    myView.getMeasuredHeight() / 2,
                    Math.max(myView.getWidth(), myView.getHeight()) / 2,
                    0);

            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(500);
            animator.addListener(new SupportAnimator.SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd() {
                    myView.setVisibility(View.GONE);
                }
            });

            animator.start();
        } catch (Exception e) {
            // Same fallback for hiding: the view ends up GONE even when the animation fails.
            myView.setVisibility(View.GONE);
        }
    }

    //BEGIN -- CONVERT DP TO PX ---------------------------------------------------------------------
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Scales by the screen density: 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, displayMetrics);
    }
    //END -- CONVERT DP TO PX -----------------------------------------------------------------------

    //GET INTERNET ACCESS
    public static boolean isConnected(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Same active-network check as isNetworkAvailable, with null meaning no default network.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    //GET ANDROID PERMISSION
    public static boolean hasStoragePermission(Context context) {
        // Only checks; nothing is requested here.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCameraPermission(Context context){
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    //SAVE IMAGE FUNCTION --------------------------------------------------------------------------------------

    public static void saveImage(final Activity activity, final String imageurl) {

        // Returns with no message when offline.
        if(!isConnected(activity)){
            return;
        }

        if (!hasStoragePermission(activity)){
            String[] PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
            Log.e(activity.getLocalClassName(), "No storage permission at the moment. Requesting...");
            // Request code 1 goes to the activity's onRequestPermissionsResult; this call does not
            // retry, so the save needs a new call after the grant.
            ActivityCompat.requestPermissions(activity, PERMISSIONS, 1);
            return;
        }

        // A false result from ShareImageHelper.resolve ends the call with no download.
        if(!ShareImageHelper.resolve(activity)){
            return;
        }

        try {
            // The folder is named after the app name with its spaces removed and is created under
            // the public Pictures directory if missing.
            String fileFolderName =  (activity.getResources().getString(R.string.app_name)).replace(" ", "");
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), fileFolderName);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            String fileExtension = ".jpg";
            // Picked by a plain substring search of the URL, checking .gif before .png and
            // defaulting to .jpg; a ".png" anywhere in the URL, even in a query, selects .png.
            if(imageurl.contains(".gif")){
                fileExtension = ".gif";
            }else if(imageurl.contains(".png")){
                fileExtension = ".png";
            }

            // The millisecond timestamp gives each save its own name.
            String fileName = "IMG_" + System.currentTimeMillis() + fileExtension;

            DownloadManager mManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri downloadUri = Uri.parse(imageurl);
            DownloadManager.Request mRequest = new DownloadManager.Request(downloadUri);
            // Allowed over Wi-Fi or mobile data; the notification stays after completion so the
            // user can open the file.
            mRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, fileFolderName + File.separator + fileName)
                    .setTitle(fileName)
                    .setDescription(activity.getResources().getString(R.string.context_download))
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // enqueue returns at once while the system service runs the download, so the toast
            // only reports that it started.
            mManager.enqueue(mRequest);
            Toast.makeText(activity, activity.getResources().getString(R.string.context_downloading), Toast.LENGTH_LONG).show();
        } catch (IllegalStateException e) {
            Toast.makeText(activity, activity.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(activity, activity.getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
        }
    }
}
