package com.gartevia.studios.painaway.AdminActivities;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.gartevia.studios.painaway.CustomObjects.Schedule;
import com.gartevia.studios.painaway.Data.AppData;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.Utils.Helpers;
import com.gartevia.studios.painaway.Utils.LocaleHelper;

import java.util.List;

/**
 * Admin screen: six tabs of appointments (new, wait list, accepted, canceled, declined, history),
 * titled from R.array.tabs_admin. The fragments read viewPager, schedules and timeSignature.
 */
public class AdminActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    public ViewPager viewPager;
    // The cached schedules, read by the capacity check when an appointment is accepted.
    public List<Schedule> schedules;
    // Stamp taken when the screen opens; the adapters sign their image loads with it.
    public long timeSignature;
    private AdminPagerAdapter adminPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            getSupportActionBar().setTitle(getResources().getStringArray(R.array.tabs_admin)[0]);
        }

        timeSignature = System.currentTimeMillis();
        schedules = AppData.getScheduleList(this);

        viewPager = findViewById(R.id.viewPager);
        adminPagerAdapter = new AdminPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adminPagerAdapter);
        // Keeps every page alive, so the pager does not rebuild a page's views on each visit.
        viewPager.setOffscreenPageLimit(adminPagerAdapter.getCount() - 1);
        viewPager.addOnPageChangeListener(this);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_admin, menu);

        // The fragments of the shown page set their own query listener on this SearchView.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setQueryHint(getResources().getString(R.string.action_search));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Helpers.finishToMainActivity(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_down_out);
    }

    /**
     * Reloads the selected page once the pager has made its view; the pager makes the views of a
     * page and its neighbours before it reports the selection.
     */
    @Override
    public void onPageSelected(int position) {
        Fragment fragment = adminPagerAdapter.fragments[position];
        if (fragment == null || fragment.getView() == null) return;

        switch (position) {
            case 0: ((AdminNewFragment) fragment).refreshAppointments(); break;
            case 1: ((AdminWaitListFragment) fragment).refreshAppointments(); break;
            case 2: ((AdminAcceptedFragment) fragment).refreshAppointments(); break;
            case 3: ((AdminCanceledFragment) fragment).refreshAppointments(); break;
            case 4: ((AdminDeclinedFragment) fragment).refreshAppointments(); break;
            case 5: ((AdminHistoryFragment) fragment).refreshAppointments(); break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.updateBaseContextLocale(base));
    }

    public class AdminPagerAdapter extends FragmentPagerAdapter {
        // The fragment shown at each position, also when the fragment manager restored it.
        final Fragment[] fragments = new Fragment[6];

        AdminPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            switch (pos) {
                case 0: return AdminNewFragment.newInstance();
                case 1: return AdminWaitListFragment.newInstance();
                case 2: return AdminAcceptedFragment.newInstance();
                case 3: return AdminCanceledFragment.newInstance();
                case 4: return AdminDeclinedFragment.newInstance();
                default: return AdminHistoryFragment.newInstance();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            fragments[position] = (Fragment) super.instantiateItem(container, position);
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getResources().getStringArray(R.array.tabs_admin)[position];
        }
    }
}
