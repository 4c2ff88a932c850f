/*
 * Robolectric tests of the account flows on a freshly started server: password login and sign-up,
 * password reset, logout from the profile tab, Facebook login, and a session the server no longer
 * knows. Each test launches the app through AppRunner and drives its views by click. It polls with
 * waitFor until the activity finishes or a toast appears, then follows to the next activity to
 * check what ended up on screen. Server-side results are read back straight through Backendless.
 * tearDown clears the Facebook token before stopping the server.
 */
package com.gartevia.studios.painaway.ClientActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.HeadersManager;
import com.backendless.exceptions.BackendlessException;
import com.backendless.persistence.DataQueryBuilder;
import com.facebook.AccessToken;
import com.gartevia.studios.painaway.AppRunner;
import com.gartevia.studios.painaway.Data.UserData;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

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
        AccessToken.setCurrentAccessToken(null);
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about five seconds), running queued main-looper work
        // each round so posted callbacks can complete. It returns silently on timeout, so the
        // caller's next assert reports the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) { Thread.sleep(50); AppRunner.idle(); }
    }

    /** Clicks the view and waits for the toast it leads to; returns the toast's text. */
    private static String toastAfterClick(android.view.View view) throws InterruptedException {
        // Counting toasts before the click lets a toast whose text matches an earlier one still
        // count as new.
        int shown = ShadowToast.shownToastCount();
        view.performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void type(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.username_input)).setText(email);
        ((EditText) login.findViewById(R.id.password_input)).setText(password);
    }

    @Test
    public void logInWithRightPasswordOpensMain() throws Exception {
        Activity login = AppRunner.launch();
        type(login, "client@example.com", "wrong-pass");
        // A wrong password shows the server's message as the toast and leaves the login screen
        // open.
        assertEquals("Invalid login or password.", toastAfterClick(login.findViewById(R.id.cardLogin)));
        assertFalse(login.isFinishing());

        type(login, "client@example.com", "client-pass");
        login.findViewById(R.id.cardLogin).performClick();
        // A successful login finishes the login activity, and follow then starts whatever activity
        // it launched.
        waitFor(login::isFinishing);
        Activity shown = AppRunner.follow(login);
        assertTrue(shown.getClass().getSimpleName(), shown instanceof MainActivity);
        assertEquals("CLIENT-USER-0001", UserData.getUserId(shown));
    }

    @Test
    public void signUpWithNewEmailOpensMain() throws Exception {
        Activity login = AppRunner.launch();
        // Register switches the screen to sign-up, which reuses the same email and password
        // fields.
        login.findViewById(R.id.cardRegister).performClick();
        type(login, "new.client", "new-pass");
        // The invalid email is refused on the device with the app's own string rather than a
        // server message.
        assertEquals(login.getString(R.string.login_email_invalid_retry), toastAfterClick(login.findViewById(R.id.cardSignUp)));

        type(login, "new.client@example.com", "new-pass");
        login.findViewById(R.id.cardSignUp).performClick();
        waitFor(login::isFinishing);
        Activity shown = AppRunner.follow(login);
        assertTrue(shown.getClass().getSimpleName(), shown instanceof MainActivity);
        assertEquals("new.client@example.com", UserData.getEmail(shown));
        // nothing was sent for the email without "@"
        assertEquals(0, (int) Backendless.Data.of(BackendlessUser.class)
                .getObjectCount(DataQueryBuilder.create().setWhereClause("email = 'new.client'")));
    }

    @Test
    public void resetPasswordSendsMailToKnownEmailOnly() throws Exception {
        Activity login = AppRunner.launch();
        assertEquals(login.getString(R.string.login_help_email_sent), resetPassword(login, "client@example.com"));
        // Each call opens a fresh dialog, and an unknown email turns the server's error message
        // into the toast in place of the sent notice.
        assertEquals("Unable to find a user with the specified identity.", resetPassword(login, "nobody@example.com"));
    }

    private static String resetPassword(Activity login, String email) throws InterruptedException {
        login.findViewById(R.id.button_login_forgot_password).performClick();
        // The forgot-password dialog is a framework AlertDialog, taken as the latest one
        // Robolectric recorded.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.email_text)).setText(email);
        return toastAfterClick(dialog.findViewById(R.id.ok));
    }

    @Test
    public void logOutFromProfileTabEndsServerSession() throws Exception {
        TestBackend.logIn("client@example.com", "client-pass");
        // The session token is read from the Backendless headers before logout, so it can be
        // replayed afterwards.
        String token = HeadersManager.getInstance().getHeader(HeadersManager.HeadersEnum.USER_TOKEN_KEY);
        Activity main = AppRunner.launch();
        main.findViewById(R.id.action_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(main::isFinishing);
        Activity shown = AppRunner.follow(main);
        assertTrue(shown.getClass().getSimpleName(), shown instanceof LoginActivity);
        // the server no longer accepts the session's token
        HeadersManager.getInstance().addHeader(HeadersManager.HeadersEnum.USER_TOKEN_KEY, token);
        try {
            Backendless.Data.of(BackendlessUser.class).findById("CLIENT-USER-0001");
            fail("token still known");
        } catch (BackendlessException e) {
            // Only this error code counts as the refusal, and any other BackendlessException fails
            // the assert.
            assertEquals("3064", e.getCode());
        }
    }

    @Test
    public void facebookLoginWithCurrentTokenCreatesUserWithFbId() throws Exception {
        // the launcher logs Facebook out while nobody is logged in, so the token comes after it
        Activity login = AppRunner.launch();
        // The token's user id "fb-4711" must become the stored fbId and the base of the Graph
        // picture URL checked below.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-4711", "1234567890123456", "4711",
                null, null, null, null, null, null, null));
        login.findViewById(R.id.cardFacebook).performClick();
        waitFor(login::isFinishing);
        Activity shown = AppRunner.follow(login);
        assertTrue(shown.getClass().getSimpleName(), shown instanceof MainActivity);
        BackendlessUser stored = Backendless.Data.of(BackendlessUser.class).findById(UserData.getUserId(shown));
        assertEquals("fb-4711", stored.getProperty("fbId"));
        assertEquals("https://graph.facebook.com/fb-4711/picture?type=large", stored.getProperty("profileImageUrl"));
    }

    @Test
    public void sessionUnknownToServerReturnsToLogin() throws Exception {
        // The login leaves a stored user and token on the device, and the server that issued the
        // token is then replaced.
        TestBackend.logIn("client@example.com", "client-pass");
        // a restarted server has issued no tokens
        server.stop();
        server = TestBackend.start();
        Activity main = AppRunner.launch();
        // The wait ends at once if the launcher did not open MainActivity. Otherwise it waits for
        // MainActivity to finish after its session check fails.
        waitFor(() -> !(main instanceof MainActivity) || main.isFinishing());
        Activity shown = AppRunner.follow(main);
        assertTrue(shown.getClass().getSimpleName(), shown instanceof LoginActivity);
        // The stored user data is cleared too, not only the screen changed.
        assertFalse(UserData.isUserValid(shown));
    }
}
