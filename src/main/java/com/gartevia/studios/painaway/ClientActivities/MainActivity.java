package com.gartevia.studios.painaway.ClientActivities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.DataQueryBuilder;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.gartevia.studios.painaway.AdminActivities.AdminActivity;
import com.gartevia.studios.painaway.AdminActivities.TestimonialsActivity;
import com.gartevia.studios.painaway.CustomObjects.Appointment;
import com.gartevia.studios.painaway.Data.DataFetcher;
import com.gartevia.studios.painaway.Data.UserData;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.Utils.DateTimeConverter;
import com.gartevia.studios.painaway.Utils.Helpers;
import com.gartevia.studios.painaway.Utils.LayoutHelper;
import com.gartevia.studios.painaway.Utils.LocaleHelper;
import com.gartevia.studios.painaway.Utils.UserPrefs;
import com.readystatesoftware.viewbadger.BadgeView;

/**
 * Main Activity controlling the flow of most of the app.
 */
public class MainActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private AlertDialog dialog;
    private BadgeView adminBadge;
    private BadgeView userBadge;
    private BadgeView promoBadge;
    private FloatingActionButton fab;
    private Animation grow;
    private MenuItem adminItem, testimonialsItem;
    private Drawable adminIcon, testimonialsIcon;
    private int[] imageResId = {R.drawable.ic_person_white_24dp, R.drawable.ic_today_white_24dp,
            R.drawable.ic_local_offer_white_24dp, R.drawable.ic_menu_white_24dp};
    /**
     * Static, so the value is shared by every instance of this activity; onCreate sets it to the
     * tab a new instance shows. notificationReceiver reads it to skip a badge for the tab the user
     * is already looking at.
     */
    private static int mCurrentTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //make sure we have a valid user, otherwise go back to login
        if(!UserData.isUserValid(this)){
            // kickToLogin() finishes this activity, so the rest of setup is skipped. handleIntents
            // still runs with viewPager null, which is why it checks viewPager for null before
            // switching tabs.
            kickToLogin();
            handleIntents(getIntent());
            return;
        }

        setContentView(R.layout.activity_main);

        //set the toolbar version
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //and title
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
        }

        //establish FAB and a click listener
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //if there is no content initialized, then let the user know what is expected
                Snackbar snackbar = Snackbar.make(view, getResources().getString(R.string.snack_bar_please_select), Snackbar.LENGTH_LONG);
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }
                snackbar.show();

                //make sure we are on the calendar page
                viewPager.setCurrentItem(1);
            }
        });

        //set up the view pager
        viewPager = findViewById(R.id.viewpager);
        MyPagerAdapter myPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(myPagerAdapter);
        //keep all tabs loaded in memory
        viewPager.setOffscreenPageLimit(4);

        //and when tab is selected, we can select the corresponding view in the viewPager
        tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Tabs are created from the adapter, one per page. The icon loop below depends on this,
        // since it indexes imageResId by tab position.
        tabLayout.setTabsFromPagerAdapter(myPagerAdapter);

        //format our tabs
        for(int i = 0; i < tabLayout.getTabCount(); i++){
            //set the first tab to selected and darker, the rest fade back
            Drawable buttonDecor = getResources().getDrawable(imageResId[i]);

            if(i != 0) {
                // #4D000000 is black at about 30% alpha (0x4D = 77 of 255). It is the same dim
                // used in onTabUnselected, so icons set here match icons dimmed later.
                buttonDecor.setColorFilter(Color.parseColor("#4D000000"), PorterDuff.Mode.SRC_IN);
            }else{
                buttonDecor.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            }

            tabLayout.getTabAt(i).setIcon(buttonDecor);
        }
        // The listener is attached only after the initial colours are set, so setting up the tabs
        // does not fire onTabSelected.
        tabLayout.setOnTabSelectedListener(this);
        mCurrentTab = viewPager.getCurrentItem();

        //add badges to buttons and load the grow animation
        View target = findViewById(R.id.tab0);
        // The badges sit on tab 0 (profile) and tab 2 (promos). Those indices must match the pager
        // order in MyPagerAdapter and the tab checks in onTabSelected and notificationReceiver.
        userBadge = new BadgeView(this, target);
        View target1 = findViewById(R.id.tab2);
        promoBadge = new BadgeView(this, target1);
        grow = AnimationUtils.loadAnimation(this, R.anim.grow);

        //determine if we are opening the app from a notification
        handleIntents(getIntent());
    }

    /**
     * Logs out of Facebook only when a live token exists, wipes the stored user, and replaces this
     * activity with the login screen.
     */
    public void kickToLogin(){
        if(AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()) {
            LoginManager.getInstance().logOut();
        }
        UserData.clearUserData(this);

        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TOP removes any copy of LoginActivity already above it in the stack. Together with
        // finish(), this means back cannot return to this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 0);
        finish();
    }

    /**
     * Needs onCreateOptionsMenu to have run first: userReceiver calls it only once adminItem is set.
     */
    private void updateViewsBasedOnAdminConfig(boolean isAdmin){
        if(isAdmin){
            //round up the admin notifications
            checkAdminNotif();

            //if we become admin, then update the menu item icons and show them
            adminIcon.clearColorFilter();
            adminItem.setVisible(true);
            adminItem.setEnabled(true);

            testimonialsIcon.clearColorFilter();
            testimonialsItem.setVisible(true);
            testimonialsItem.setEnabled(true);

            //also hide the review card
            if(findViewById(R.id.cardReview) != null){
                findViewById(R.id.cardReview).setVisibility(View.GONE);
            }
        }else{
            adminItem.setVisible(false);
            adminBadge.hide();

            testimonialsItem.setVisible(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        unregisterReceiver(fetchingUserReceiver);
        unregisterReceiver(userReceiver);
        unregisterReceiver(maintenanceReceiver);
        unregisterReceiver(updateAppReceiver);
        unregisterReceiver(loginExpiredReceiver);

        // The maintenance or update dialog is dismissed here so it is not left attached to a
        // window that is going away.
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        //make sure we handle if the user sends us another intent
        handleIntents(intent);

    }

    private void handleIntents(Intent intent){
        // Opening from a promo notification sends the string "true" in the "promo" extra. Any
        // other value, or no extra, leaves the tab unchanged.
        String moveToTab = intent.getStringExtra("promo");
        if(moveToTab != null && moveToTab.equals("true")){
            if(viewPager != null){
                viewPager.setCurrentItem(2);
            }
        }

        //also check if we get an appointment time booked in order to add to user's local calendar
        if(UserPrefs.getCalendarEnabled(this)) {
            // A missing extra reads as 0, so only a positive timestamp (epoch milliseconds)
            // triggers the calendar prompt.
            final long appointmentTime = intent.getLongExtra("appointmentDateTime", 0);

            if (appointmentTime > 0) {
                //move to the profile tab
                if (viewPager != null) {
                    viewPager.setCurrentItem(0);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.dialog_calendar));
                builder.setPositiveButton(getResources().getString(R.string.dialog_calendar_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_INSERT);
                        intent.setData(CalendarContract.Events.CONTENT_URI);
                        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, appointmentTime);

                        //we can't really know the end time, expect it to be 1hr
                        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, appointmentTime + 3600000);
                        intent.putExtra(CalendarContract.Events.TITLE, "Pain Away Appointment");

                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.dialog_calendar_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setNeutralButton(getResources().getString(R.string.dialog_calendar_never), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Never" turns off the calendar preference, so getCalendarEnabled blocks
                        // this prompt for all later intents until the preference is turned back
                        // on.
                        UserPrefs.setCalendarEnabled(MainActivity.this, false);
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LayoutHelper.checkNetworkConnection(this);

        //link receiver when someone comes back into the activity
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver, new IntentFilter("app-open"));
        // The message type comes from the intent that started the activity and is read once, so a
        // later resume does not show a viewed badge again. The badge state is also saved in
        // UserPrefs, so when the activity resumes without a type, the else branch restores badges
        // that were never viewed.
        String type = getIntent().getStringExtra("message");
        getIntent().removeExtra("message");
        if(type != null){
            switch (type) {
                case "user":
                    newUserNotif();
                    UserPrefs.setUserNotif(this, true);
                    break;
                case "promo":
                    newPromoNotif();
                    UserPrefs.setPromoNotif(this, true);
                    break;
            }
        }else{
            if(UserPrefs.getUserNotif(this)){
                newUserNotif();
            }
            if(UserPrefs.getPromoNotif(this)){
                newPromoNotif();
            }
        }

        //listen for when user data is being fetched to adjust UI
        registerReceiver(fetchingUserReceiver, new IntentFilter("fetchingUser"));

        //listen for user admin to notify UI
        registerReceiver(userReceiver, new IntentFilter("userUpdated"));

        //listen for maintenance mode
        registerReceiver(maintenanceReceiver, new IntentFilter("maintenance"));

        //listen for app updates
        registerReceiver(updateAppReceiver, new IntentFilter("updateApp"));

        //listen for login expiration
        registerReceiver(loginExpiredReceiver, new IntentFilter("loginExpired"));

        //fetch new configuration
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DataFetcher.fetchConfiguration(MainActivity.this);
            }
        }, 500);
    }

    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("message");
            if(type != null) {
                // No badge is shown for the tab currently on screen: tab 0 for user messages, tab
                // 2 for promos. Admin notices always trigger a recount.
                if (type.equals("user") && mCurrentTab != 0) {
                    newUserNotif();
                } else if (type.equals("promo") && mCurrentTab != 2) {
                    newPromoNotif();
                } else if(type.equals("admin")){
                    checkAdminNotif();
                }
            }
        }
    };

    private BroadcastReceiver fetchingUserReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //make sure the admin icon is greyed out until configured
            if(adminItem != null) {
                adminIcon.setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_IN);
                adminItem.setEnabled(false);
            }

            if(testimonialsItem != null) {
                testimonialsIcon.setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_IN);
                testimonialsItem.setEnabled(false);
            }
        }
    };

    private BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //update views based on admin config, once the menu is there
            if(adminItem != null) updateViewsBasedOnAdminConfig(UserData.getIsAdmin(MainActivity.this));
        }
    };

    private BroadcastReceiver maintenanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dialog = Helpers.showMaintenanceDialog(MainActivity.this, dialog);
        }
    };

    private BroadcastReceiver updateAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dialog = Helpers.showUpdateAppDialog(MainActivity.this, dialog);
        }
    };

    private BroadcastReceiver loginExpiredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //kick the user to login activity
            kickToLogin();
        }
    };

    public void newUserNotif(){
        userBadge.setText("N");
        userBadge.show();
        userBadge.startAnimation(grow);
    }

    public void newPromoNotif(){
        promoBadge.setText("N");
        promoBadge.show();
        promoBadge.startAnimation(grow);
    }

    public void checkAdminNotif(){
        //run a quick query to figure out if we have any new appointments booked
        DataQueryBuilder queryBuilder = DataQueryBuilder.create();
        // Counts only appointments with status 0 that start at or after the current time string
        // from DateTimeConverter.
        queryBuilder.setWhereClause("status = 0 and appointmentDateTime >= " + DateTimeConverter.getThaiDateTimeString());

        Backendless.Data.of(Appointment.class).getObjectCount(queryBuilder, new AsyncCallback<Integer>() {
            @Override
            public void handleResponse(Integer response) {
                //if there are appointments returned show the admin badge, else hide it
                if(response > 0) {
                    // The badge shows the pending count, for example "3". A count of 0 clears the
                    // badge and hides it.
                    adminBadge.setText(String.valueOf(response));
                    adminBadge.show();
                    adminBadge.startAnimation(grow);
                }else{
                    adminBadge.setText("");
                    adminBadge.hide();
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                // A failed count is passed to Helpers.didLoginExpire to check whether the session
                // has ended.
                Helpers.didLoginExpire(MainActivity.this, fault);
            }
        });
    }

    /**
     * Page order is profile (0), calendar (1), promos (2), more (3). The tab icons, badges, FAB
     * logic and intent handling all assume these positions.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        final int PAGE_COUNT = 4;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            switch (pos) {
                case 0: return ProfileFragment.newInstance();
                case 1: return CalendarFragment.newInstance();
                case 2: return PromosFragment.newInstance();
                case 3: return MoreFragment.newInstance();
                default: return null;
            }
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
        mCurrentTab = tab.getPosition();

        //light up the selected tab
        tab.getIcon().setColorFilter(ContextCompat.getColor(this, R.color.colorAccent), PorterDuff.Mode.SRC_IN);

        // The FAB only sends the user to the calendar, so it is hidden on the calendar tab and
        // revealed on every other tab. The visibility checks keep the reveal animation from
        // running twice.
        if(tab.getPosition() == 1){
            if(fab.getVisibility() == View.VISIBLE) {
                LayoutHelper.removeCenterCircularReveal(fab);
            }
        }else{
            if(fab.getVisibility() != View.VISIBLE) {
                LayoutHelper.createCenterCircularReveal(fab);
            }
        }

        //clear badges as you look at them
        if(tab.getPosition() == 0 && userBadge.isShown()){
            userBadge.hide();
            UserPrefs.setUserNotif(this, false);
        }
        if(tab.getPosition() == 2 && promoBadge.isShown()){
            promoBadge.hide();
            UserPrefs.setPromoNotif(this, false);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        //dim out unselected tabs
        tab.getIcon().setColorFilter(Color.parseColor("#4D000000"), PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        //do nothing, keep what is currently there
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        adminItem = menu.findItem(R.id.action_admin);
        if(adminItem != null) {
            adminIcon = adminItem.getIcon();
            adminItem.setVisible(false);
        }

        testimonialsItem = menu.findItem(R.id.action_testimonials);
        if(testimonialsItem != null) {
            testimonialsIcon = testimonialsItem.getIcon();
            testimonialsItem.setVisible(false);
        }

        //add a notification badge to the admin button
        if(adminItem != null) {
            // A custom action view is used so a BadgeView can be attached to the admin button. The
            // action view takes taps before onOptionsItemSelected sees them, so this listener
            // repeats the admin branch from there.
            ImageButton button = new ImageButton(this, null);
            // Colour 0 is fully transparent, so the default button background is drawn invisibly
            // under the icon.
            button.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_IN);
            button.setImageDrawable(adminItem.getIcon());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A custom action view does not respect the menu item's disabled state on its
                    // own, so the check is made here.
                    if (!adminItem.isEnabled()) {
                        return;
                    }
                    adminBadge.hide();
                    startActivity(new Intent(MainActivity.this, AdminActivity.class));
                    overridePendingTransition(R.anim.slide_up_in, R.anim.stay);
                }
            });

            LinearLayout layout = new LinearLayout(this);
            layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layout.addView(button);

            adminBadge = new BadgeView(this, button);
            adminBadge.setBadgeBackgroundColor(Color.RED);
            adminBadge.setTextSize(10);
            adminItem.setActionView(layout);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.action_admin:
                adminBadge.hide();
                startActivity(new Intent(this, AdminActivity.class));
                overridePendingTransition(R.anim.slide_up_in, R.anim.stay);
                return true;
            case R.id.action_testimonials:
                startActivity(new Intent(this, TestimonialsActivity.class));
                overridePendingTransition(R.anim.slide_up_in, R.anim.stay);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so resources load in the locale chosen through LocaleHelper.
        super.attachBaseContext(LocaleHelper.updateBaseContextLocale(base));
    }

}
