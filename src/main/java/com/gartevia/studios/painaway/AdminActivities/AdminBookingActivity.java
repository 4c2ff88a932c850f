/*
 * Lists backend users so an admin can book one, passing the date and schedule slots from the
 * launching intent to the list adapter. On create it shows the refresh spinner and loads up to 100
 * users, most recently updated first. Pull-to-refresh reloads the full list, submitting a search
 * reloads from the server with a LIKE filter, and typing filters the loaded list locally. While
 * resumed it listens for five broadcast actions: maintenance and update notices show a dialog, and
 * schedule, custom-slot and login-expiry broadcasts send the user back to the main activity. The
 * receivers registered in onResume are unregistered in onPause, where any shown dialog is also
 * dismissed.
 */
package com.gartevia.studios.painaway.AdminActivities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.DataQueryBuilder;
import com.gartevia.studios.painaway.Data.DataFetcher;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.Utils.Helpers;
import com.gartevia.studios.painaway.Utils.LayoutHelper;
import com.gartevia.studios.painaway.Utils.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

public class AdminBookingActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
        SearchView.OnQueryTextListener {

    private RecyclerView adminBookList;
    private AdapterAdminBook adapterUsers;
    /**
     * Latest server result and the source that local filtering reads from; each load replaces the
     * reference rather than mutating the old list.
     */
    public List<BackendlessUser> listUsers = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    private View loading;
    /**
     * Both are read from the launching intent's extras and stay null when absent; they are handed
     * unchanged to every adapter this activity builds.
     */
    public String selectedDate = null, scheduleSlots = null;
    private Menu mMenu;
    private SearchView searchView;
    /**
     * Shared by the maintenance and update receivers, so each new dialog call is given the
     * previous one, and onPause dismisses whichever is still showing.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_book_admin);
        // Passing 0 for both animations switches off the enter transition; onBackPressed does the
        // same on exit.
        overridePendingTransition(0, 0);

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }

        adminBookList = findViewById(R.id.adminBookList);
        adminBookList.setLayoutManager(new LinearLayoutManager(this));
        selectedDate = getIntent().getStringExtra("selectedDate");
        scheduleSlots = getIntent().getStringExtra("scheduleSlots");

        swipeRefreshLayout = findViewById(R.id.swipeAdminBook);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.colorPrimary));
        loading = findViewById(R.id.loading);

        // Posting defers the call until the view is attached and laid out, so the indicator
        // appears while the first load started below is running.
        swipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(true);
                                    }
                                }
        );

        getUsers();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup in this activity goes through the context returned by
        // LocaleHelper, so strings follow its locale.
        super.attachBaseContext(LocaleHelper.updateBaseContextLocale(newBase));
    }

    private void getUsers() {
        // A null search means no where clause, so the full list is loaded.
        getUsers(null);
    }

    /**
     * A null or empty search loads everyone; otherwise the text is matched server-side as a
     * substring of six user fields.
     */
    private void getUsers(String search) {

        DataQueryBuilder queryBuilder = DataQueryBuilder.create();
        if (search != null && !search.isEmpty()) {
            // escape single quotes so the search text stays inside the string literals
            String query = search.replace("'", "''");
            // For input it's, every LIKE pattern becomes '%it''s%', so the quote stays part of the
            // search text.
            queryBuilder.setWhereClause("name LIKE '%" + query + "%' OR email LIKE '%" + query + "%'" +
                    " OR contactEmail LIKE '%" + query + "%' OR phoneNumber LIKE '%" + query + "%'" +
                    " OR clientCode LIKE '%" + query + "%' OR review LIKE '%" + query + "%'");
        }
        // Only one page of 100 is requested and nothing asks for further pages, so at most 100
        // users are shown.
        queryBuilder.setSortBy("updated DESC");
        queryBuilder.setPageSize(100);
        Backendless.Data.of(BackendlessUser.class).find(queryBuilder, new AsyncCallback<List<BackendlessUser>>() {
            @Override
            public void handleResponse(List<BackendlessUser> list) {
                if (list != null) {

                    // Clears the previous adapter before a new one is built over the fresh list,
                    // so the old rows are dropped.
                    if (adapterUsers != null) {
                        adapterUsers.clear();
                    }

                    listUsers = list;
                    adapterUsers = new AdapterAdminBook(AdminBookingActivity.this, listUsers, selectedDate, scheduleSlots);
                    adminBookList.setAdapter(adapterUsers);
                    loading.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    loading.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    LayoutHelper.standardErrorMessage(AdminBookingActivity.this);
                }
            }

            @Override
            public void handleFault(BackendlessFault backendlessFault) {
                // When the helper reports an expired login it returns early and leaves the spinner
                // and overlay as they are.
                if (Helpers.didLoginExpire(AdminBookingActivity.this, backendlessFault))
                    return;

                loading.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
                LayoutHelper.standardErrorMessage(AdminBookingActivity.this);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // mMenu is set in the same call that assigns searchView, so checking mMenu for null also
        // guarantees searchView exists before it is used.
        mMenu = menu;

        getMenuInflater().inflate(R.menu.menu_schedule_book_admin, menu);

        searchView = (SearchView) MenuItemCompat.getActionView(
                menu.findItem(R.id.action_search)); // Get the SearchView
        searchView.setQueryHint(getResources().getString(R.string.action_search));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    /**
     * Registered only between onResume and onPause; the result is stored so the next dialog call
     * receives the current one.
     */
    private BroadcastReceiver maintenanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context,
                              Intent intent) {
            dialog = Helpers.showMaintenanceDialog(AdminBookingActivity.this, dialog);
        }
    };

    private BroadcastReceiver updateAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context,
                              Intent intent) {
            dialog = Helpers.showUpdateAppDialog(AdminBookingActivity.this, dialog);
        }
    };

    private BroadcastReceiver scheduleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context,
                              Intent intent) {
            Helpers.returnToMainActivity(AdminBookingActivity.this);
        }
    };

    private BroadcastReceiver customSlotsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context,
                              Intent intent) {
            Helpers.returnToMainActivity(AdminBookingActivity.this);
        }
    };

    private BroadcastReceiver loginExpiredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context,
                              Intent intent) {
            Helpers.returnToMainActivity(AdminBookingActivity.this);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // Each time the activity resumes, an expanded search is collapsed back to its icon.
        if (mMenu != null && !searchView.isIconified()) {
            mMenu.findItem(R.id.action_search).collapseActionView();
            searchView.setIconified(true);
        }

        registerReceiver(maintenanceReceiver,
                new IntentFilter("maintenance"));
        registerReceiver(updateAppReceiver,
                new IntentFilter("updateApp"));

        registerReceiver(scheduleReceiver,
                new IntentFilter("scheduleUpdated"));
        registerReceiver(customSlotsReceiver,
                new IntentFilter("customSlotsUpdated"));

        registerReceiver(loginExpiredReceiver,
                new IntentFilter("loginExpired"));

        // Called after all receivers are registered, so broadcasts sent while it runs can reach
        // this activity.
        DataFetcher.fetchConfiguration(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(maintenanceReceiver);
        unregisterReceiver(updateAppReceiver);
        unregisterReceiver(scheduleReceiver);
        unregisterReceiver(customSlotsReceiver);
        unregisterReceiver(loginExpiredReceiver);

        // Dismissed here because the activity is leaving the foreground and the receivers that
        // manage it are no longer registered.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up closes the activity directly, without the transition override used on back
                // press.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // Shows the overlay as well as the spinner and reloads without a search, discarding any
        // earlier server-side filter.
        loading.setVisibility(View.VISIBLE);
        getUsers();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The server result replaces listUsers, so later typing filters only these matches until
        // the next refresh.
        getUsers(query);
        swipeRefreshLayout.setRefreshing(true);

        // Collapsing after submit hides the field; the server search above has already been sent.
        if (mMenu != null && !searchView.isIconified()) {
            mMenu.findItem(R.id.action_search).collapseActionView();
            searchView.setIconified(true);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapterUsers != null) {
            // Runs on every keystroke against the loaded list only; no server call is made.
            final List<BackendlessUser> filteredModelList = filter(listUsers, newText);
            adapterUsers.animateTo(filteredModelList);
            adminBookList.scrollToPosition(0);
        }
        return true;
    }

    private List<BackendlessUser> filter(List<BackendlessUser> list, String query) {

        // Both sides are lower-cased, so the query SMI matches a user named Smith.
        query = query.toLowerCase();

        List<BackendlessUser> filteredModelList = new ArrayList<>();
        if (list != null && list.size() > 0) {
            for (BackendlessUser model : list) {
                // Fields are joined with no separator, so a match can span two fields: name Ann
                // followed by email x@y gives Annx@y, which contains nx.
                final String textName = model.getProperty("name") +
                        model.getEmail() +
                        model.getProperty("contactEmail") +
                        model.getProperty("phoneNumber") +
                        model.getProperty("review") +
                        model.getProperty("clientCode");
                if (textName != null && !textName.isEmpty())
                    if (textName.toLowerCase().contains(query.toLowerCase())) {
                        filteredModelList.add(model);
                    }
            }
        }

        return filteredModelList;
    }

}
