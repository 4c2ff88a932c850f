/*
 * Lists users whose review field is set, with the most recently updated first, in a searchable
 * list with pull-to-refresh. getAllUsers runs one Backendless query of up to 100 users. On success
 * it stores them in listUsers and attaches a new AdapterTestimonials. The search box filters
 * listUsers in memory and hands the result to the adapter's animateTo. Closing through back or the
 * home icon finishes the activity with a slide-down transition.
 */
package com.gartevia.studios.painaway.AdminActivities;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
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
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.Utils.Helpers;
import com.gartevia.studios.painaway.Utils.LayoutHelper;
import com.gartevia.studios.painaway.Utils.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * User Testimonials Activity
 */
public class TestimonialsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
        SearchView.OnQueryTextListener {
    private Menu mMenu;
    private SearchView searchView;
    private RecyclerView recyclerTestimonials;
    private SwipeRefreshLayout swipeTestimonials;
    private View loading;
    /**
     * The last full query result. It is replaced by each successful fetch and used as the source
     * for every search.
     */
    public List<BackendlessUser> listUsers = new ArrayList<>();
    private AdapterTestimonials adapterTestimonials;
    /**
     * Set once in onCreate from the wall clock and not changed afterwards in this class.
     */
    public long timeSignature;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_testimonials);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }

        timeSignature = System.currentTimeMillis();

        //Set up the list and refresh views
        recyclerTestimonials = findViewById(R.id.recyclerTestimonials);
        recyclerTestimonials.setLayoutManager(new LinearLayoutManager(this));
        swipeTestimonials = findViewById(R.id.swipeTestimonials);
        swipeTestimonials.setOnRefreshListener(this);
        swipeTestimonials.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        // Posted so the spinner turns on after the layout is attached. It stays on until a
        // callback in getAllUsers clears it.
        swipeTestimonials.post(new Runnable() {
            @Override
            public void run() {
                swipeTestimonials.setRefreshing(true);
            }
        });

        loading = findViewById(R.id.loading);

        getAllUsers();
    }

    private void getAllUsers() {
        DataQueryBuilder dataQueryBuilder = DataQueryBuilder.create();
        // Only users with a non-null review are returned, sorted by last update with the newest
        // first.
        dataQueryBuilder.setWhereClause("review != null");
        dataQueryBuilder.setSortBy("updated DESC");
        // No offset is ever set, so at most the first 100 matching users are shown, and nothing
        // more is paged in.
        dataQueryBuilder.setPageSize(100);

        Backendless.Data.of(BackendlessUser.class).find(dataQueryBuilder, new AsyncCallback<List<BackendlessUser>>() {
            @Override
            public void handleResponse(List<BackendlessUser> response) {
                if (response != null) {
                    if (adapterTestimonials != null) {
                        // The old adapter is cleared before the list reference is swapped, and
                        // then a new adapter replaces it.
                        adapterTestimonials.clear();
                    }
                    listUsers = response;

                    // The activity is passed twice, once as the context and once as the owning
                    // activity.
                    adapterTestimonials = new AdapterTestimonials(TestimonialsActivity.this, listUsers, TestimonialsActivity.this);
                    recyclerTestimonials.setAdapter(adapterTestimonials);
                    loading.setVisibility(View.GONE);
                    swipeTestimonials.setRefreshing(false);
                } else {
                    loading.setVisibility(View.GONE);
                    swipeTestimonials.setRefreshing(false);
                    LayoutHelper.standardErrorMessage(TestimonialsActivity.this);
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                // an error has occurred, the error code can be retrieved with fault.getCode()
                if (Helpers.didLoginExpire(TestimonialsActivity.this, fault)) { return; }

                loading.setVisibility(View.GONE);
                swipeTestimonials.setRefreshing(false);
                LayoutHelper.standardErrorMessage(TestimonialsActivity.this);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the slide-down animation is applied and finish is
        // called explicitly.
        super.onBackPressed();

        overridePendingTransition(R.anim.stay, R.anim.slide_down_out);
        finish();
    }

    /**
     * Overriding onCreateOptionsMenu to inflate the correct Menu
     * @param menu Menu
     * @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Kept so onResume can collapse the search item. mMenu and searchView are both set here,
        // so whenever mMenu is non-null, searchView is too.
        mMenu = menu;
        getMenuInflater().inflate(R.menu.menu_admin, menu);

        final MenuItem itemSearch = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(itemSearch);
        searchView.setQueryHint(getResources().getString(R.string.action_search));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    /**
     * Overriding onOptionsItemSelected to manage Menu option click events
     * @param item MenuItem
     * @return boolean
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // The close icon in the home slot leaves with the same animation as the back key.
        if (id == android.R.id.home) {
            overridePendingTransition(R.anim.stay, R.anim.slide_down_out);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Collapse Action View if not iconified(hidden) when we get back to the activity
        if (mMenu != null && !searchView.isIconified()) {
            mMenu.findItem(R.id.action_search).collapseActionView();
            searchView.setIconified(true);
        }
    }

    @Override
    public void onRefresh() {
        //Get the newest data
        loading.setVisibility(View.VISIBLE);
        getAllUsers();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapterTestimonials != null) {
            // The filter runs over the full listUsers on every keystroke, so deleting characters
            // restores matches that were hidden.
            final List<BackendlessUser> filteredModelList = filter(listUsers, newText);
            adapterTestimonials.animateTo(filteredModelList);
            recyclerTestimonials.scrollToPosition(0);
        }

        return true;
    }

    private List filter(List<BackendlessUser> models, String query) {
        query = query.toLowerCase();

        final List<BackendlessUser> filteredModelList = new ArrayList<>();
        if (models != null && models.size() > 0) {
            for (BackendlessUser model : models) {
                //This text is used for the search
                String text = model.getProperty("name") + "" + model.getEmail() + "" + model.getProperty("contactEmail") + "" +
                        model.getProperty("phoneNumber") + "" + model.getProperty("review") + "" + model.getProperty("clientCode");
                if (text != null && !text.isEmpty() && text.toLowerCase().contains(query.toLowerCase())) {
                    filteredModelList.add(model);
                }
            }
        }

        // Refresh is disabled while a query is present, so a reload cannot replace the list under
        // an active filter.
        if (query.length() >= 1) {
            swipeTestimonials.setEnabled(false);
        } else {
            swipeTestimonials.setEnabled(true);
        }
        return filteredModelList;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView, since filtering already
        // happens as the text changes.
        return false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped by LocaleHelper before the activity uses it, so resources
        // resolve in the locale that helper returns.
        super.attachBaseContext(LocaleHelper.updateBaseContextLocale(base));
    }
}
