package com.gartevia.studios.painaway.ClientActivities;

import static com.gartevia.studios.painaway.ClientActivities.MainScreenSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.backendless.Backendless;
import com.gartevia.studios.painaway.AppRunner;
import com.gartevia.studios.painaway.CustomObjects.Configuration;
import com.gartevia.studios.painaway.Data.AppData;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.TestBackend;
import com.gartevia.studios.painaway.Utils.UserPrefs;
import com.google.android.material.tabs.TabLayout;
import com.readystatesoftware.viewbadger.BadgeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.backendless.StandInServer;

/**
 * Every test runs on a 360x640 dp xhdpi screen with native graphics, except tabsFabAndBadges,
 * which overrides the graphics mode with its own annotation.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        // Every test begins logged in as the client; adminMenuOnlyForAdminsWithPendingCount logs
        // in again as the admin partway through.
        TestBackend.logIn("client@example.com", "client-pass");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * Builds MainActivity with one extra and runs it through setup. A Long goes in with
     * putExtra(String, long) so the screen can read it as a long, e.g. appointmentDateTime. Any
     * other value is cast to String, so passing some other type throws ClassCastException.
     */
    private static MainActivity start(String extra, Object value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent = value instanceof Long ? intent.putExtra(extra, (long) value) : intent.putExtra(extra, (String) value);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Assumes the anchor's parent holds the anchor at index 0 and its badge at index 1; any other
     * layout makes the cast fail or the lookup return null.
     */
    private static BadgeView badgeOver(MainActivity main, int anchorId) {
        return (BadgeView) ((ViewGroup) main.findViewById(anchorId).getParent()).getChildAt(1);
    }

    // The platform's reveal animation ends only with legacy graphics (native ones have no render thread).
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void tabsFabAndBadges() throws Exception {
        // The "user" message extra is what makes the profile tab's badge start out shown with "N",
        // as asserted below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("message", "user")).setup();
        MainActivity main = controller.get();
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        View fab = main.findViewById(R.id.fab);
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) assertNotNull(tabs.getTabAt(i).getIcon());
        BadgeView userBadge = badgeOver(main, R.id.tab0);
        BadgeView promoBadge = badgeOver(main, R.id.tab2);
        assertTrue(userBadge.isShown());
        assertEquals("N", userBadge.getText().toString());
        assertFalse(promoBadge.isShown());

        // the button says what to do and moves to the calendar, where it hides
        fab.performClick();
        // The snack bar hint is looked up by its text in the whole decor view, since findText
        // returns only a shown TextView with that exact text.
        String hint = main.getString(R.string.snack_bar_please_select);
        waitFor(() -> findText(main.getWindow().getDecorView(), hint) != null);
        assertNotNull(findText(main.getWindow().getDecorView(), hint));
        // Pressing the button also pages to item 1, the calendar tab.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        // The button hides after a delay, so its visibility is polled rather than read at once.
        waitFor(() -> fab.getVisibility() == View.GONE);
        assertEquals(View.GONE, fab.getVisibility());

        // back on the profile tab: the button shows again and the user badge goes
        tabs.getTabAt(0).select();
        AppRunner.idle();
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertFalse(userBadge.isShown());
        // and stays gone when the user leaves the app and comes back
        controller.pause().resume();
        assertFalse(userBadge.isShown());
        // The stored user-notification flag is false after the profile tab is visited, which
        // matches the badge staying hidden after pause and resume.
        assertFalse(UserPrefs.getUserNotif(main));

        // a promo message while the app is open badges the promotions tab until it is looked at
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("app-open").putExtra("message", "promo"));
        AppRunner.idle();
        // The promo message sent while the screen is open shows the badge over tab 2. Selecting
        // that tab below hides it again.
        assertTrue(promoBadge.isShown());
        tabs.getTabAt(2).select();
        AppRunner.idle();
        assertFalse(promoBadge.isShown());

        // opening from a promotion notification shows the promotions tab
        assertEquals(2, ((ViewPager) start("promo", "true").findViewById(R.id.viewpager)).getCurrentItem());
    }

    /**
     * Reads the first Configuration row from the server, changes its maintenance flag and minimum
     * app version, and saves it back, so the next startMain sees the change. This assumes the
     * server has at least one row; with none, get(0) throws.
     */
    private static void saveConfiguration(boolean maintenance, int minimumAppVersion) {
        Configuration config = Backendless.Data.of(Configuration.class).find().get(0);
        config.setMaintenance(maintenance);
        config.setMinimumAppVersion(minimumAppVersion);
        Backendless.Data.of(Configuration.class).save(config);
    }

    @Test
    public void configurationCheckOnResume() throws Exception {
        Context app = RuntimeEnvironment.getApplication();

        // a configuration no newer than the last fetch (a moment ago) brings nothing (the schedule comes only with it)
        AppData.saveLastConfigUpdated(app, System.currentTimeMillis());
        // A one-element array lets the anonymous receiver set a flag that the waitFor lambda can
        // read, since captured locals must be effectively final.
        boolean[] noNewConfig = {false};
        // Registered on the application context rather than the local broadcast manager, so it
        // hears a global "noNewConfig" broadcast.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                noNewConfig[0] = true;
            }
        }, new IntentFilter("noNewConfig"));
        startMain();
        waitFor(() -> noNewConfig[0]);
        assertTrue(noNewConfig[0]);
        assertTrue(AppData.getScheduleList(app).isEmpty());

        // a newer one brings in the tables
        AppData.saveLastConfigUpdated(app, 0);
        startMain();
        waitFor(() -> !AppData.getPromotions(app).isEmpty() && !AppData.getScheduleList(app).isEmpty()
                && !AppData.getStaffList(app).isEmpty() && !AppData.getCustomSlotsAvailable(app).isEmpty());
        assertEquals(12, AppData.getScheduleList(app).size());
        // The starting configuration brings neither a maintenance dialog nor an update dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // Turns maintenance on and sets the minimum version to 1, so only the maintenance dialog
        // is expected.
        saveConfiguration(true, 1);
        MainActivity main = startMain().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog maintenance = ShadowDialog.getLatestDialog();
        assertNotNull(findText(maintenance.getWindow().getDecorView(), main.getString(R.string.maintenance_title)));

        // an app older than the minimum version
        saveConfiguration(false, 60);
        main = startMain().get();
        // getLatestDialog keeps returning the maintenance dialog until another one appears, so the
        // wait is for a different instance.
        waitFor(() -> ShadowDialog.getLatestDialog() != maintenance);
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.update_title)));
    }

    @Test
    public void adminMenuOnlyForAdminsWithPendingCount() throws Exception {
        // a user answer that comes before the screen has made its menu is taken without a crash
        Robolectric.buildActivity(MainActivity.class).create().start().resume();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("userUpdated"));
        AppRunner.idle();

        // A client sees neither the admin item nor the testimonials item.
        Menu menu = ((Toolbar) startMain().get().findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.action_admin).isVisible());
        assertFalse(menu.findItem(R.id.action_testimonials).isVisible());

        // Four rows for the client: in 48 h and 72 h with status 0, 48 h ago with status 0, and in
        // 24 h with status 1. The badge below reads "2", which matches only the two future
        // status-0 rows.
        appointment("CLIENT-USER-0001", 48, 0);
        appointment("CLIENT-USER-0001", 72, 0);
        appointment("CLIENT-USER-0001", -48, 0);
        appointment("CLIENT-USER-0001", 24, 1);
        // From here on the server answers as the admin, so the next startMain shows the admin
        // items.
        TestBackend.logIn("admin@example.com", "admin-pass");
        menu = ((Toolbar) startMain().get().findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_admin).isVisible());
        assertTrue(menu.findItem(R.id.action_testimonials).isVisible());
        ViewGroup actionView = (ViewGroup) menu.findItem(R.id.action_admin).getActionView();
        // The badge is the second child of the action view's first child.
        BadgeView badge = (BadgeView) ((ViewGroup) actionView.getChildAt(0)).getChildAt(1);
        waitFor(badge::isShown);
        assertEquals("2", badge.getText().toString());
    }

    @Test
    public void addToCalendarPrompt() throws Exception {
        // A fixed epoch time in milliseconds. Being a Long, start passes it as a long extra, and
        // the calendar intent must carry the same value as its begin time.
        long when = 1893456000000L;
        MainActivity main = start("appointmentDateTime", when);
        // The calendar prompt is already shown once setup returns, so the latest dialog is that
        // prompt.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(findText(prompt.getWindow().getDecorView(), main.getString(R.string.dialog_calendar)));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        // The positive button starts an insert into the calendar's events, with the begin time
        // taken from the extra.
        Intent insert = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals(when, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        main = start("appointmentDateTime", when);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppRunner.idle();
        assertFalse(UserPrefs.getCalendarEnabled(main));
        // Clearing Robolectric's dialog record makes the null check below about the third start
        // alone.
        ShadowDialog.reset();
        start("appointmentDateTime", when);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void offlineDialogIsMadeAgainForAScreenAfterItsMakerIsGone() {
        // With no active network the screen treats itself as offline during setup.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog offline = ShadowDialog.getLatestDialog();
        assertTrue(offline.isShowing());
        offline.dismiss();
        // The screen that made the dialog is fully torn down before a second screen starts.
        first.pause().stop().destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The second screen shows its own, newly made dialog rather than the dismissed one.
        assertNotSame(offline, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
