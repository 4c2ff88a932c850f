package com.gartevia.studios.painaway.ClientActivities;

import static com.gartevia.studios.painaway.ClientActivities.MainScreenSupport.appointment;
import static com.gartevia.studios.painaway.ClientActivities.MainScreenSupport.findText;
import static com.gartevia.studios.painaway.ClientActivities.MainScreenSupport.startMain;
import static com.gartevia.studios.painaway.ClientActivities.MainScreenSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private static BadgeView badgeOver(MainActivity main, int anchorId) {
        ViewGroup frame = (ViewGroup) main.findViewById(anchorId).getParent();
        return (BadgeView) frame.getChildAt(1);
    }

    // The platform's reveal animation ends only with legacy graphics (native ones have no render thread).
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void tabsFabAndBadges() throws Exception {
        TestBackend.logIn("client@example.com", "client-pass");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("message", "user");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TabLayout tabs = main.findViewById(R.id.sliding_tabs);
        ViewPager pager = main.findViewById(R.id.viewpager);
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
        waitFor(() -> findText(main.getWindow().getDecorView(), main.getString(R.string.snack_bar_please_select)) != null);
        assertNotNull(findText(main.getWindow().getDecorView(), main.getString(R.string.snack_bar_please_select)));
        assertEquals(1, pager.getCurrentItem());
        waitFor(() -> fab.getVisibility() == View.GONE);
        assertEquals(View.GONE, fab.getVisibility());

        // back on the profile tab: the button shows again and the user badge goes
        tabs.getTabAt(0).select();
        AppRunner.idle();
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertFalse(userBadge.isShown());
        assertFalse(UserPrefs.getUserNotif(main));

        // a promo message while the app is open badges the promotions tab until it is looked at
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("app-open").putExtra("message", "promo"));
        AppRunner.idle();
        assertTrue(promoBadge.isShown());
        tabs.getTabAt(2).select();
        AppRunner.idle();
        assertFalse(promoBadge.isShown());

        // opening from a promotion notification shows the promotions tab
        intent = new Intent(main, MainActivity.class).putExtra("promo", "true");
        MainActivity fromPromo = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(2, ((ViewPager) fromPromo.findViewById(R.id.viewpager)).getCurrentItem());
    }

    private static Configuration configuration() {
        return Backendless.Data.of(Configuration.class).find().get(0);
    }

    @Test
    public void configurationCheckOnResume() throws Exception {
        TestBackend.logIn("client@example.com", "client-pass");
        Context app = RuntimeEnvironment.getApplication();

        // a configuration no newer than the last fetch (a moment ago) brings nothing (the schedule comes only with it)
        AppData.saveLastConfigUpdated(app, System.currentTimeMillis());
        boolean[] noNewConfig = {false};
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
        assertEquals(2, AppData.getPromotions(app).size());
        assertEquals(12, AppData.getScheduleList(app).size());
        assertEquals(4, AppData.getStaffList(app).size());
        assertEquals(Integer.valueOf(1), AppData.getCustomSlotsAvailable(app).get(20991231.1));
        assertNull(ShadowDialog.getLatestDialog());

        // maintenance
        Configuration config = configuration();
        config.setMaintenance(true);
        Backendless.Data.of(Configuration.class).save(config);
        MainActivity main = startMain().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(findText(dialog.getWindow().getDecorView(), main.getString(R.string.maintenance_title)));

        // an app older than the minimum version
        config = configuration();
        config.setMaintenance(false);
        config.setMinimumAppVersion(60);
        Backendless.Data.of(Configuration.class).save(config);
        main = startMain().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.update_title)));
    }

    @Test
    public void adminMenuOnlyForAdminsWithPendingCount() throws Exception {
        TestBackend.logIn("client@example.com", "client-pass");
        Toolbar toolbar = startMain().get().findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_admin).isVisible());
        assertFalse(toolbar.getMenu().findItem(R.id.action_testimonials).isVisible());

        appointment("CLIENT-USER-0001", 48, 0);
        appointment("CLIENT-USER-0001", 72, 0);
        appointment("CLIENT-USER-0001", -48, 0);
        appointment("CLIENT-USER-0001", 24, 1);
        TestBackend.logIn("admin@example.com", "admin-pass");
        MainActivity main = startMain().get();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_admin).isVisible());
        assertTrue(menu.findItem(R.id.action_testimonials).isVisible());
        ViewGroup actionView = (ViewGroup) menu.findItem(R.id.action_admin).getActionView();
        BadgeView badge = (BadgeView) ((ViewGroup) actionView.getChildAt(0)).getChildAt(1);
        waitFor(badge::isShown);
        assertEquals("2", badge.getText().toString());
    }

    @Test
    public void addToCalendarPrompt() throws Exception {
        TestBackend.logIn("client@example.com", "client-pass");
        long when = 1893456000000L;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("appointmentDateTime", when);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(findText(prompt.getWindow().getDecorView(), main.getString(R.string.dialog_calendar)));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        Intent insert = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals(when, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppRunner.idle();
        assertFalse(UserPrefs.getCalendarEnabled(main));
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
