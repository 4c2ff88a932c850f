package com.gartevia.studios.painaway.ClientActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.gartevia.studios.painaway.AppRunner;
import com.gartevia.studios.painaway.Data.UserData;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backendless.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void logInWithRightPasswordOpensMain() throws Exception {
        Activity login = AppRunner.launch();
        ((EditText) login.findViewById(R.id.username_input)).setText("client@example.com");
        ((EditText) login.findViewById(R.id.password_input)).setText("client-pass");
        login.findViewById(R.id.cardLogin).performClick();
        for (int i = 0; i < 50 && !login.isFinishing(); i++) { Thread.sleep(100); AppRunner.idle(); }
        Activity shown = AppRunner.follow(login);
        assertTrue(shown.getClass().getSimpleName(), shown instanceof MainActivity);
        assertEquals("CLIENT-USER-0001", UserData.getUserId(shown));
    }
}
