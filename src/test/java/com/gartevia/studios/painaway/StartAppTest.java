package com.gartevia.studios.painaway;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.gartevia.studios.painaway.ClientActivities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app from its launcher (README: "Start the app") and saves what the screen shows to
 * target/screen.png. With nobody logged in the launcher ends on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartAppTest {

    @Test
    public void launcherShowsLoginWhenNobodyIsLoggedIn() throws Exception {
        Activity shown = AppRunner.launch();
        File png = AppRunner.screenshot(shown, "screen.png");
        System.out.println("Screen of " + shown.getClass().getSimpleName() + " saved to " + png);
        assertTrue(shown instanceof LoginActivity);
    }
}
