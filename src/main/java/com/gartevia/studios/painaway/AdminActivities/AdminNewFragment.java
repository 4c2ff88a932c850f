/*
 * Lists appointments with status 0 whose appointmentDateTime is at or after the current date-time
 * string, for page 0 of AdminActivity's pager, with pull-to-refresh and a text filter.
 * getNewAppointments(offset) queries Backendless a page at a time and calls itself from its
 * callback for the next page, so pages land in listNew in order. The adapter is created on the
 * first fetch and rebuilt in onCreateView for a retained instance. The search view filters listNew
 * in memory and passes the subset to the adapter.
 */
package com.gartevia.studios.painaway.AdminActivities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.DataQueryBuilder;
import com.gartevia.studios.painaway.CustomObjects.Appointment;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.Utils.DateTimeConverter;
import com.gartevia.studios.painaway.Utils.Helpers;
import com.gartevia.studios.painaway.Utils.LayoutHelper;

import java.util.ArrayList;
import java.util.List;

public class AdminNewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener {

    private RecyclerView adminNewList;
    private AdapterAdminNew adapterNew;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds every row fetched so far. Offset 0 swaps in a new list and later pages append, so each
     * page ends by handing the adapter the current reference.
     */
    public List<Appointment> listNew = new ArrayList<>();
    /**
     * Shown for the first page of a fetch and hidden on any response, or on a fault that is not an
     * expired login.
     */
    private View loading;

    public static AdminNewFragment newInstance() {
        return new AdminNewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The retained instance keeps listNew across configuration changes; onCreateView hands the
        // kept rows to a new adapter on the new activity.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_admin_new, container, false);
        super.onActivityCreated(savedInstanceState);
        adminNewList = (RecyclerView) v.findViewById(R.id.adminNewList);
        adminNewList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Runs only when an adapter already exists, so a retained fragment's new view gets an
        // adapter over the kept rows; on first creation the fetch builds it.
        if (adapterNew != null) adminNewList.setAdapter(adapterNew = new AdapterAdminNew((AdminActivity) getActivity(), listNew));
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeAdminNew);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        swipeRefreshLayout.setOnRefreshListener(this);

        // Posted so the indicator turns on after the layout is attached; a response or fault turns
        // it off.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        loading = v.findViewById(R.id.loading);

        // Fetches on view creation only when the pager already shows page 0.
        if (getActivity() != null && ((AdminActivity)getActivity()).viewPager.getCurrentItem() == 0) getNewAppointments();

        return v;
    }

    /**
     * Always reloads from offset 0, replacing listNew.
     */
    public void refreshAppointments() {
        loading.setVisibility(View.VISIBLE);
        getNewAppointments();
    }

    private void getNewAppointments() {
        getNewAppointments(0);
    }

    /**
     * Uses swipeRefreshLayout, loading and adminNewList without checks, so onCreateView must have
     * run first.
     */
    private void getNewAppointments(final int offset){
        if (getActivity() != null && ((AppCompatActivity)getActivity()).getSupportActionBar() != null) ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.login_loading));
        swipeRefreshLayout.setRefreshing(true);
        if (offset == 0) loading.setVisibility(View.VISIBLE);

        if (adapterNew == null) {
            adapterNew = new AdapterAdminNew((AdminActivity) getActivity(), listNew);
            adminNewList.setAdapter(adapterNew);
        }

        DataQueryBuilder queryBuilder = DataQueryBuilder.create();
        // The date string is joined into the clause unquoted, so its format must suit the
        // Backendless where clause.
        queryBuilder.setWhereClause("status = 0 and appointmentDateTime >= " + DateTimeConverter.getThaiDateTimeString());
        // Loads the client relation with each appointment, because filter calls getClient() on
        // every row.
        queryBuilder.setRelated("client");
        // Oldest created first, so the earliest requests head the list.
        queryBuilder.setSortBy("created ASC");
        // A full page of 100 at any offset up to 800 fetches the next: offsets 0, 100, ..., 900,
        // at most 1000 rows. A full page at 900 stops because 900 > 800.
        queryBuilder.setPageSize(100);
        queryBuilder.setOffset(offset);

        Backendless.Data.of(Appointment.class).find(queryBuilder, new AsyncCallback<List<Appointment>>() {
            @Override
            public void handleResponse(List<Appointment> response) {
                // The indicators are hidden after each page and turned back on by the next page's
                // call while paging continues.
                if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
                loading.setVisibility(View.GONE);

                // A null response shows the standard error and keeps the previous listNew.
                if (response != null) {
                    if (offset == 0) listNew = new ArrayList<Appointment>(response);
                    else listNew.addAll(response);
                    // The count title is written only after the last page and only while the pager
                    // is at page 0, using entry 0 of tabs_admin.
                    adapterNew.notifyDataSetUpdated(listNew);

                    // A full page means more results may follow; keep paging up to the offset limit
                    if (response.size() == 100 && offset <= 800) getNewAppointments(offset + 100);
                    else if (getActivity() != null && ((AppCompatActivity)getActivity()).getSupportActionBar() != null && ((AdminActivity) getActivity()).viewPager.getCurrentItem() == 0)
                        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getStringArray(R.array.tabs_admin)[0] + " (" + listNew.size() + ")");
                }
                else LayoutHelper.standardErrorMessage(getActivity());

            }

            @Override
            public void handleFault(BackendlessFault fault) {
                // An expired login returns before the error message and before either indicator is
                // hidden.
                if (Helpers.didLoginExpire(getActivity(), fault)) return;
                 LayoutHelper.standardErrorMessage(getActivity());
                if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
                loading.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Expects the menu to hold an action_search item whose action view is a SearchView; this
        // fragment becomes its query listener.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        loading.setVisibility(View.VISIBLE);
        getNewAppointments();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Before the first fetch there is no adapter, so typing does nothing.
        if (adapterNew != null) {
            final List<Appointment> filteredModelList = filter(listNew, newText);
            // Only the displayed rows change, so clearing the query restores all of listNew.
            adapterNew.animateTo(filteredModelList);
            adminNewList.scrollToPosition(0);
        }
        return true;
    }

    private List filter(List<Appointment> listToFilter, String query) {
        query = query.toLowerCase();

        final List<Appointment> filteredModelList = new ArrayList<>();

        if (listToFilter != null && listToFilter.size() > 0) {
            for (Appointment appointment : listToFilter) {
                // Fields are joined with no separator, so a match can span two of them, and a null
                // value becomes the text "null".
                String text = appointment.getClient().getProperty("name") + appointment.getClient().getEmail() + appointment.getClient().getProperty("contactEmail") + appointment.getClient().getProperty("phoneNumber") + appointment.getClient().getProperty("clientCode") + appointment.getNotes();
                // An empty query matches every row.
                if (text != null && !text.isEmpty() && text.toLowerCase().contains(query.toLowerCase())) {
                    filteredModelList.add(appointment);
                }
            }
        }

        // Pull-to-refresh stays off while a query is typed, so a reload cannot replace listNew
        // under the filtered view.
        if (query.length() >= 1) swipeRefreshLayout.setEnabled(false);
        else swipeRefreshLayout.setEnabled(true);

        return filteredModelList;
    }

}
