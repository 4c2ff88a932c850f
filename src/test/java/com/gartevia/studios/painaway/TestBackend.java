package com.gartevia.studios.painaway;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.gartevia.studios.painaway.Data.UserData;

import org.robolectric.RuntimeEnvironment;

import stubs.backendless.StandInServer;

/** Starts the stand-in Backendless server (stubs/) for a test and points the app's SDK at it. */
public final class TestBackend {

    public static final String DATA = "stubs/backendless-server/data.json";

    private TestBackend() {}

    public static StandInServer start() throws Exception {
        return start(DATA);
    }

    public static StandInServer start(String dataFile) throws Exception {
        StandInServer server = StandInServer.start(0, dataFile);
        Backendless.setUrl("http://127.0.0.1:" + server.getPort());
        return server;
    }

    /** Logs in through the SDK and stores the user as the login screen does. */
    public static BackendlessUser logIn(String email, String password) {
        BackendlessUser user = Backendless.UserService.login(email, password, true);
        UserData.saveUserData(RuntimeEnvironment.getApplication(), user);
        return user;
    }
}
