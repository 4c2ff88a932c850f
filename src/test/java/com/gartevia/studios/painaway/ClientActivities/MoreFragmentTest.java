package com.gartevia.studios.painaway.ClientActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.gartevia.studios.painaway.AppRunner;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.TestBackend;
import com.gartevia.studios.painaway.Utils.UserPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.backendless.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest {

    /**
     * The notification channel id that turning notifications on is expected to create.
     */
    private static final String CHANNEL = "com.gartevia.studios.painaway.appointments";

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        TestBackend.logIn("client@example.com", "client-pass");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Launches the main screen, pages to item 3, and idles so the page change is done before rows
     * are looked up by id.
     */
    private static Activity openMoreTab() {
        Activity main = AppRunner.launch();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(3);
        AppRunner.idle();
        return main;
    }

    /**
     * Returns the intent the click started, or null if none. Each call takes that intent off the
     * shadow's queue, so consecutive clicks each read their own.
     */
    private static Intent click(Activity main, int id) {
        main.findViewById(id).performClick();
        AppRunner.idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Asserts that the latest dialog is showing before reading the title from appcompat's
     * alertTitle view; if no dialog was ever shown, getLatestDialog is null and this throws.
     */
    private static String dialogTitle() {
        AppRunner.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** The text of the layout (a ScrollView around a TextView) the latest dialog shows. */
    private static String dialogText() {
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom);
        return ((TextView) ((ViewGroup) custom.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void contactRowsStartTheirIntentsAndTheVersionShows() {
        Activity main = openMoreTab();
        // The version text is expected to be "Version " followed by the version name.
        assertEquals("Version 3.6.0", ((TextView) main.findViewById(R.id.version_text)).getText().toString());

        Intent dial = click(main, R.id.moreInfoPhone);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getScheme());
        // The number in the tel: URI must equal the text the phone row shows.
        assertEquals(((TextView) main.findViewById(R.id.activeInfoPhone)).getText(), dial.getData().getSchemeSpecificPart());
        assertEquals("http://www.reliefpoint.example/", click(main, R.id.moreInfoWeb).getDataString());
        Intent email = click(main, R.id.moreInfoEmail);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("contact@reliefpoint.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("geo:13.736500,100.561700?q=Relief+Point+Center", click(main, R.id.moreInfoLoc).getDataString());

        // Without the Facebook app the page opens in the browser, with it in the app.
        assertEquals("https://www.facebook.com/painaway.example", click(main, R.id.moreInfoFb).getDataString());
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(main.getPackageManager()).installPackage(facebook);
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/painaway.example",
                click(main, R.id.moreInfoFb).getDataString());
    }

    @Test
    public void aboutTermsAndLicensesDialogsOpen() {
        Activity main = openMoreTab();
        main.findViewById(R.id.about_text).performClick();
        assertEquals("Relief Point", dialogTitle());
        main.findViewById(R.id.terms_text).performClick();
        assertEquals("Relief Point", dialogTitle());
        assertEquals(main.getString(R.string.terms_text), dialogText());
        main.findViewById(R.id.licenses_text).performClick();
        assertEquals("Licenses", dialogTitle());
        assertEquals(main.getString(R.string.licenses_text), dialogText());
    }

    @Test
    public void rateOpensTheStoreOrElseTheWebPage() {
        Activity main = openMoreTab();
        // With checkActivities on, starting an intent that no registered activity handles throws
        // ActivityNotFoundException. Here only an http browser is registered, so the market intent
        // fails and the row falls back to the web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(browser, web);
        assertEquals("http://play.google.com/store/apps/details?id=com.gartevia.studios.painaway",
                click(main, R.id.rate_text).getDataString());

        ComponentName store = new ComponentName("org.example.store", "org.example.store.Details");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(store, market);
        // Once an activity handles the market scheme, the row starts the store URI.
        assertEquals("market://details?id=com.gartevia.studios.painaway", click(main, R.id.rate_text).getDataString());
    }

    @Test
    public void notificationsSwitchStoresItsStateAndAppliesIt() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Starting with notifications off and the channel deleted makes the channel check below
        // depend on the switch alone.
        UserPrefs.setNotifsEnabled(app, false);
        notifications.deleteNotificationChannel(CHANNEL);
        Activity main = openMoreTab();
        Switch toggle = main.findViewById(R.id.notif_switch);
        assertFalse(toggle.isChecked());

        // Clicking the switch turns it on and stores true.
        toggle.performClick();
        assertTrue(UserPrefs.getNotifsEnabled(app));
        // MyApplication.initializeNotifications ran: it makes the reminders' channel when enabled.
        assertNotNull(notifications.getNotificationChannel(CHANNEL));

        // Clicking the row's text toggles the same switch, here back to off.
        main.findViewById(R.id.notif_text).performClick();
        assertFalse(toggle.isChecked());
        assertFalse(UserPrefs.getNotifsEnabled(app));
        // Toggling notifications starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
