package com.gartevia.studios.painaway.Utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.gartevia.studios.painaway.R;

/**
 * Checks that the system DownloadManager can take a download.
 */
public class ShareImageHelper {

    /**
     * True when the download provider is installed and not disabled; otherwise tells the user
     * and returns false.
     */
    public static boolean resolve(Activity activity) {
        int state;
        try {
            state = activity.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
        } catch (IllegalArgumentException e) {
            // The package is not installed.
            state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
            Toast.makeText(activity, activity.getResources().getString(R.string.download_manager_unavailable), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
}
