/*
 * Lists appointments with status 1 whose appointmentDateTime is before the current date-time
 * string, for one page of AdminActivity's pager, with pull-to-refresh and a text filter.
 * getPastAppointments(offset) queries Backendless one page at a time and calls itself from its
 * callback for the next page, so pages arrive in order into listHistory. Unlike a full reload,
 * refreshAppointments only fetches when nothing is held yet; otherwise it just rewrites the title
 * count. The adapter is created on the first fetch and rebuilt in onCreateView for a retained
 * instance. Typing in the search view filters listHistory in memory without changing it.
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

public class AdminHistoryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener {

    private RecyclerView adminHistoryList;
    private AdapterAdminHistory adapterHistory;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds every row fetched so far. Offset 0 replaces it with a new list and later pages append,
     * so the adapter is given the current reference after each page.
     */
    public List<Appointment> listHistory = new ArrayList<Appointment>();
    /**
     * Shown for the first page of a fetch and hidden on any response, or on a fault that is not an
     * expired login.
     */
    private View loading;

    public static AdminHistoryFragment newInstance() {
        return new AdminHistoryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The retained instance keeps listHistory across configuration changes; onCreateView hands
        // the kept rows to a new adapter on the new activity.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_admin_history, container, false);
        adminHistoryList = (RecyclerView) v.findViewById(R.id.adminHistoryList);
        adminHistoryList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Runs only when an adapter already exists, so a retained fragment's new view gets one
        // built on the kept rows; on first creation the fetch builds it.
        if (adapterHistory != null) adminHistoryList.setAdapter(adapterHistory = new AdapterAdminHistory((AdminActivity) getActivity(), listHistory));
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeAdminHistory);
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

        // Fetches only when the pager already shows page 4; otherwise loading waits for
        // refreshAppointments or a pull-to-refresh.
        if (getActivity() != null && ((AdminActivity)getActivity()).viewPager.getCurrentItem() == 4) getPastAppointments();

        return v;
    }

    public void refreshAppointments() {
        // Fetches only when no rows are held. With rows present, nothing is reloaded and only the
        // title count is shown, and only while the pager is at page 5.
        if (listHistory.isEmpty()) {
            loading.setVisibility(View.VISIBLE);
            getPastAppointments();
        }
        else if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null && ((AdminActivity) getActivity()).viewPager.getCurrentItem() == 5)
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getStringArray(R.array.tabs_admin)[5] + " (" + listHistory.size() + ")");

    }

    private void getPastAppointments() {
        getPastAppointments(0);
    }

    /**
     * Uses swipeRefreshLayout, loading and adminHistoryList without checks, so onCreateView must
     * have run first.
     */
    private void getPastAppointments(final int offset){
        if (getActivity() != null && ((AppCompatActivity)getActivity()).getSupportActionBar() != null) ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.login_loading));
        swipeRefreshLayout.setRefreshing(true);
        if (offset == 0) loading.setVisibility(View.VISIBLE);

        if (adapterHistory == null) {
            adapterHistory = new AdapterAdminHistory((AdminActivity) getActivity(), listHistory);
            adminHistoryList.setAdapter(adapterHistory);
        }

        DataQueryBuilder queryBuilder = DataQueryBuilder.create();
        // The date string is joined into the clause unquoted and unconverted, so its format must
        // suit the Backendless where clause.
        queryBuilder.setWhereClause("status = 1 and appointmentDateTime < " + DateTimeConverter.getThaiDateTimeString());
        // Loads the client relation with each appointment, because filter calls getClient() on
        // every row.
        queryBuilder.setRelated("client");
        // Most recent appointment first, so later pages hold older appointments.
        queryBuilder.setSortBy("appointmentDateTime DESC");
        // A full page of 100 at any offset up to 800 triggers the next fetch: offsets run 0, 100,
        // ..., 900, so at most 1000 rows load. A full page at 900 stops because 900 > 800, and any
        // shorter page stops at once.
        queryBuilder.setPageSize(100);
        queryBuilder.setOffset(offset);


        Backendless.Data.of(Appointment.class).find(queryBuilder, new AsyncCallback<List<Appointment>>() {
            @Override
            public void handleResponse(List<Appointment> response) {
                // The indicators are hidden after each page and turned back on by the next page's
                // call when paging continues.
                if (swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
                loading.setVisibility(View.GONE);

                // A null response shows the standard error and keeps the previous listHistory.
                if (response != null) {
                    if (offset == 0) listHistory = new ArrayList<Appointment>(response);
                    else listHistory.addAll(response);
                    // The count title is written only after the last page and only while the pager
                    // is at page 5, using entry 5 of tabs_admin.
                    adapterHistory.notifyDataSetUpdated(listHistory);

                    // A full page means more results may follow; keep paging up to the offset limit
                    if (response.size() == 100 && offset <= 800) getPastAppointments(offset + 100);
                    else if (getActivity() != null && ((AppCompatActivity)getActivity()).getSupportActionBar() != null && ((AdminActivity) getActivity()).viewPager.getCurrentItem() == 5)
                        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getStringArray(R.array.tabs_admin)[5] + " (" + listHistory.size() + ")");
                }
                else LayoutHelper.standardErrorMessage(getActivity());

            }

            @Override
            public void handleFault(BackendlessFault fault) {
                // An expired login makes the handler return before the error message and before
                // either indicator is hidden.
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
        loading.setVisibility(View.VISIBLE);
        // A pull always reloads from offset 0, even when refreshAppointments would not.
        getPastAppointments();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; results already
        // follow each change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // With no adapter yet (before the first fetch) typing has no effect.
        if (adapterHistory != null) {
            final List<Appointment> filteredModelList = filter(listHistory, newText);
            // Only the displayed rows change; listHistory keeps everything, so an empty query
            // restores the full list.
            adapterHistory.animateTo(filteredModelList);
            adminHistoryList.scrollToPosition(0);
        }
        return true;
    }

    private List filter(List<Appointment> listToFilter, String query) {
        query = query.toLowerCase();

        final List<Appointment> filteredModelList = new ArrayList<>();

        if (listToFilter != null && listToFilter.size() > 0) {
            for (Appointment appointment : listToFilter) {
                // The six fields are joined with no separator, so "Ann" at the end of a name
                // followed by "ab" at the start of an email matches the query "nab". A null value
                // becomes the text "null".
                String text = appointment.getClient().getProperty("name") + appointment.getClient().getEmail() + appointment.getClient().getProperty("contactEmail") + appointment.getClient().getProperty("phoneNumber") + appointment.getClient().getProperty("clientCode") + appointment.getNotes();
                // An empty query matches every row, since any string contains "".
                if (text != null && !text.isEmpty() && text.toLowerCase().contains(query.toLowerCase())) {
                    filteredModelList.add(appointment);
                }
            }
        }

        // Pull-to-refresh is disabled while the query is non-empty, so a reload cannot swap
        // listHistory under a filtered view; an empty query enables it again.
        if (query.length() >= 1) swipeRefreshLayout.setEnabled(false);
        else swipeRefreshLayout.setEnabled(true);

        return filteredModelList;
    }

}
