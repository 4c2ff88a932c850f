/*
 * Checks that tapping login on a fresh login screen shows the missing-email toast.
 */
package com.gartevia.studios.painaway;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void loginWithEmptyEmailAsksForIt() {
        Activity login = AppRunner.launch();
        // Both input fields are still empty here.
        login.findViewById(R.id.cardLogin).performClick();
        AppRunner.idle();
        assertEquals(login.getString(R.string.login_no_email_toast), ShadowToast.getTextOfLatestToast());
    }
}
