/*
 * Screen helpers for reading a string resource in another language, matching listed Backendless
 * fault codes and showing blocking maintenance, update and maintenance-finished dialogs. The
 * maintenance and update dialogs take the dialog a screen already holds, dismiss it if it is
 * showing, and return the new one for the screen to keep and pass back next time. Leaving a screen
 * goes through handleReturnToMainActivity, which either finishes the current activity or starts
 * MainActivity with CLEAR_TOP, depending on the activity's class.
 */
package com.gartevia.studios.painaway.Utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.backendless.exceptions.BackendlessFault;
import com.gartevia.studios.painaway.AdminActivities.AdminActivity;
import com.gartevia.studios.painaway.ClientActivities.MainActivity;
import com.gartevia.studios.painaway.ClientActivities.ScheduleActivity;
import com.gartevia.studios.painaway.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Helpers {

    //GET STRING IN THE GIVEN LOCALE
    public static String getStringForLocale(final AppCompatActivity context, final String language, final int resource){
        // A copy of the configuration is changed, so the activity's own resources keep their
        // locale; only the new context sees the requested language.
        Configuration conf = new Configuration(context.getResources().getConfiguration());
        conf.setLocale(new Locale(language));
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources().getString(resource);
    }

    public static boolean didLoginExpire(Context context, BackendlessFault fault) {
        String expiredCode = fault.getCode();

        // Matching is an exact string comparison with fault.getCode(); any other code, including
        // null, returns false.
        List<String> expiredCodes = Arrays.asList("3064", "3048", "3057", "3090", "3091");

        if(expiredCodes.contains(expiredCode)){
            // The broadcast is skipped when there is no context, but the true result still tells
            // the caller that the code matched.
            if(context != null){
                context.sendBroadcast(new Intent("loginExpired"));
            }
            return true;
        }else {
            return false;
        }
    }

    public static AlertDialog showMaintenanceDialog(final AppCompatActivity context, @Nullable  AlertDialog alertDialog) {
        // Dismissing the dialog passed in keeps at most one of the dialogs that caller tracks on
        // screen.
        if(alertDialog != null && alertDialog.isShowing()){
            alertDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.maintenance_title));
        builder.setMessage(context.getResources().getString(R.string.maintenance_message));

        // Not cancelable, so back presses and outside taps cannot close it; only the button can.
        builder.setCancelable(false);

        builder.setPositiveButton(context.getResources().getString(R.string.maintenance_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // finishAffinity also closes the task's other activities, and System.exit ends the
                // process, so nothing of the app keeps running.
                context.finish();
                context.finishAffinity();
                System.exit(0);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    public static AlertDialog showUpdateAppDialog(final AppCompatActivity context, @Nullable AlertDialog alertDialog) {
        if(alertDialog != null && alertDialog.isShowing()){
            alertDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.update_title));
        builder.setMessage(context.getResources().getString(R.string.update_message));

        builder.setCancelable(false);

        builder.setPositiveButton(context.getResources().getString(R.string.update_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tries the store app through the market scheme first; NO_HISTORY drops
                        // the store screen from the back stack once the user leaves it.
                        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                        }
                        // The dialog closes after the launch even though it is not cancelable, so
                        // returning to the app shows the screen without it.
                        dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        return dialog;
    }

    public static void showMaintenanceFinishedDialog(final AppCompatActivity context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.maintenance_title));
        builder.setMessage(context.getResources().getString(R.string.maintenance_finished_message));
        builder.setCancelable(false);

        builder.setPositiveButton(context.getResources().getString(R.string.maintenance_restart), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Restarting goes through the same exit path as any other return to the main
                // screen.
                handleReturnToMainActivity(context);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void handleReturnToMainActivity(AppCompatActivity context) {
        // ScheduleActivity and AdminActivity are simply finished, so the previous screen in the
        // back stack shows. Any other activity starts MainActivity instead.
        if(context instanceof ScheduleActivity || context instanceof AdminActivity){
            finishToMainActivity(context);
        }else {
            returnToMainActivity(context);
        }
    }

    public static void finishToMainActivity(AppCompatActivity context) {
        //OVERRIDE ANIMATION
        context.overridePendingTransition(R.anim.stay, R.anim.slide_down_out);
        //END ACTIVITY
        context.finish();
    }

    public static void returnToMainActivity(AppCompatActivity activity) {
        Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
        // CLEAR_TOP finishes every activity above an existing MainActivity in the task, so the
        // back stack returns to it instead of growing.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Uses the same stay and slide-down pair as finishToMainActivity, so both exits look
        // alike.
        activity.overridePendingTransition(R.anim.stay, R.anim.slide_down_out);
        activity.startActivity(intent);
    }
}
