/*
 * Checks that app start-up removes push channels the device should no longer hold. Each test
 * registers the device on channels directly through the SDK and sets the stored NotifData flags
 * where needed. It then launches the app and polls until the server's channel set for the device
 * ID changes. A fresh server is started before and stopped after every test.
 */
package com.gartevia.studios.painaway.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.widget.EditText;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.Messaging;
import com.backendless.push.DeviceRegistrationUtil;
import com.gartevia.studios.painaway.AppRunner;
import com.gartevia.studios.painaway.ClientActivities.LoginActivity;
import com.gartevia.studios.painaway.ClientActivities.MainActivity;
import com.gartevia.studios.painaway.MyApplication;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import stubs.backendless.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = PushChannelsTest.DeviceWithId.class)
public class PushChannelsTest {

    /**
     * The SDK sends the device's android_id as deviceId (Build.SERIAL below API 27), read when the
     * app starts; Robolectric's device has none, so it would send null. This device has one.
     */
    public static class DeviceWithId extends MyApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate, because the start-up read happens inside it.
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
            super.onCreate();
        }
    }

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private static void registerOnServer(String... channels) {
        // Registers the fixed token on the given channels without going through the app's own
        // code.
        DeviceRegistrationUtil.getInstance().registerDeviceOnServer("fcm-token", Arrays.asList(channels), 0);
    }

    private static void loop(int times) throws InterruptedException {
        // Each round sleeps so the SDK's background calls can progress, then runs pending
        // main-thread work. So 100 rounds poll for about five seconds.
        for (int i = 0; i < times; i++) { Thread.sleep(50); AppRunner.idle(); }
    }

    @Test
    public void loginScreenUnregistersDeviceAndLoginCarriesOnWithoutPushService() throws Exception {
        registerOnServer("general");
        // No user is logged in, so the app opens the login screen, and that screen is what clears
        // the registration.
        Activity login = AppRunner.launch();
        assertTrue(login instanceof LoginActivity);
        for (int i = 0; i < 100 && !server.getChannels(Messaging.getDeviceId()).isEmpty(); i++) loop(1);
        assertTrue(server.getChannels(Messaging.getDeviceId()).isEmpty());

        ((EditText) login.findViewById(R.id.username_input)).setText("client@example.com");
        ((EditText) login.findViewById(R.id.password_input)).setText("client-pass");
        login.findViewById(R.id.cardLogin).performClick();
        // Waits until login finishes the login screen before following to the next one.
        for (int i = 0; i < 100 && !login.isFinishing(); i++) loop(1);
        Activity main = AppRunner.follow(login);
        // registerDevice passed the SDK's checks; Firebase's topic subscription then waits for Google
        // Play services, which are not here, so nothing is registered.
        loop(20);
        assertTrue(main instanceof MainActivity);
        assertFalse(NotifData.getNotifiedForGeneral(main));
    }

    @Test
    public void demotedAdminIsUnregisteredFromGeneralAndAdmin() throws Exception {
        BackendlessUser admin = TestBackend.logIn("admin@example.com", "admin-pass");
        // The device holds the admin's own channel plus general and admin.
        registerOnServer(admin.getObjectId(), "general", "admin");
        // as a registration while the user was an admin recorded it
        Context app = RuntimeEnvironment.getApplication();
        NotifData.saveNotifiedForGeneral(app, true);
        NotifData.saveNotifiedForUser(app, true);
        NotifData.saveNotifiedForAdmin(app, true);
        // Saved on the server before launch, so the app starts with a non-admin user.
        admin.setProperty("admin", false);
        Backendless.Data.of(BackendlessUser.class).save(admin);

        Activity main = AppRunner.launch();
        // the server answers before the app's callback stores the flags: wait for both
        for (int i = 0; i < 100 && (server.getChannels(Messaging.getDeviceId()).contains("admin") || NotifData.getNotifiedForAdmin(main)); i++) loop(1);
        // Only the user's own channel is left; general and admin are both removed.
        assertEquals(Collections.singleton(admin.getObjectId()), server.getChannels(Messaging.getDeviceId()));
        assertFalse(NotifData.getNotifiedForGeneral(main));
        assertFalse(NotifData.getNotifiedForAdmin(main));
    }
}
