/*
 * Shows appointments whose status is -4 and whose appointment time is not earlier than the value
 * from DateTimeConverter.getThaiDateString(), oldest-created first, in a searchable list with
 * pull-to-refresh. getWaitListAppointments fetches pages of 100 from Backendless and calls itself
 * with the next offset while pages come back full. Every page goes into listWaitList and is pushed
 * to the shared AdapterAdminWaitList. The search box filters that list in memory. Loading state is
 * shown through the swipe spinner, a loading overlay and the action bar title, which ends with the
 * item count.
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

/**
 * Admin Wait List Fragment
 */
public class AdminWaitListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        SearchView.OnQueryTextListener {
    private RecyclerView adminWaitListList;
    private AdapterAdminWaitList adapterAdminWaitList;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds the full, unfiltered result that search filters from. The first page replaces it with
     * a new list and later pages append to it, so any earlier reference to it goes stale after
     * each reload.
     */
    public List<Appointment> listWaitList = new ArrayList<>();
    private View loading;

    public static AdminWaitListFragment newInstance() {
        return new AdminWaitListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The retained instance keeps listWaitList and the adapter across configuration changes,
        // so a recreated view can reuse them instead of starting empty.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_admin_wait_list, container, false);
        super.onActivityCreated(savedInstanceState);

        adminWaitListList = view.findViewById(R.id.adminWaitListList);
        adminWaitListList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is non-null only on a retained instance. In that case a new adapter over the
        // current listWaitList is attached to the new RecyclerView. On the first creation the
        // adapter is built later, in getWaitListAppointments.
        if (adapterAdminWaitList != null) adminWaitListList.setAdapter(adapterAdminWaitList = new AdapterAdminWaitList((AdminActivity) getActivity(), listWaitList));
        swipeRefreshLayout = view.findViewById(R.id.swipeAdminWaitList);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        swipeRefreshLayout.setOnRefreshListener(this);
        // Posted so the spinner is switched on after the layout has been attached, not while the
        // view is still being built.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        loading = view.findViewById(R.id.loading);

        // The automatic load runs only when the pager shows tab 0 as the view is created.
        // Otherwise nothing is fetched until refreshAppointments or a pull-to-refresh.
        if (getActivity() != null && ((AdminActivity) getActivity()).viewPager.getCurrentItem() == 0){
            getWaitListAppointments();
        }

        return view;
    }

    /**
     * Always restarts from offset 0, so the list is rebuilt rather than extended.
     */
    public void refreshAppointments(){
        loading.setVisibility(View.VISIBLE);
        getWaitListAppointments();
    }

    private void getWaitListAppointments() {
        getWaitListAppointments(0);
    }

    /**
     * Called with offset 0, then again from its own success callback with offset + 100 for each
     * further page.
     */
    private void getWaitListAppointments(final int offset) {
        if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.login_loading));
        }

        swipeRefreshLayout.setRefreshing(true);

        // The overlay is shown only for the first page, so follow-up pages load behind the list
        // already on screen.
        if (offset == 0){
            loading.setVisibility(View.VISIBLE);
        }

        if (adapterAdminWaitList == null) {
            adapterAdminWaitList = new AdapterAdminWaitList((AdminActivity) getActivity(), listWaitList);
            adminWaitListList.setAdapter(adapterAdminWaitList);
        }

        //Get a List of Appointment objects
        DataQueryBuilder dataQueryBuilder = DataQueryBuilder.create();
        // The date string is joined into the clause without quotes, so its format must already be
        // valid where-clause syntax for appointmentDateTime.
        dataQueryBuilder.setWhereClause("status = -4 and appointmentDateTime >= " + DateTimeConverter.getThaiDateString());
        dataQueryBuilder.setRelated("client");
        dataQueryBuilder.setSortBy("created ASC");
        // A page size of 100 is tied to the size check in the callback that decides whether
        // another page is requested.
        dataQueryBuilder.setPageSize(100);
        dataQueryBuilder.setOffset(offset);

        Backendless.Data.of(Appointment.class).find(dataQueryBuilder, new AsyncCallback<List<Appointment>>() {
            @Override
            public void handleResponse(List<Appointment> response) {
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                loading.setVisibility(View.GONE);

                if (response != null) {
                    // Offset 0 means a fresh load, so the old contents are discarded and not
                    // merged with the new page.
                    if (offset == 0) {
                        listWaitList = new ArrayList<>(response);
                    } else {
                        listWaitList.addAll(response);
                    }

                    adapterAdminWaitList.notifyDataSetUpdated(listWaitList);

                    // A full page means there may be more; load the next 100
                    if (response.size() == 100 && offset <= 800) {
                        getWaitListAppointments(offset + 100);
                    } else {
                        // The count title is set only after the last page, and only if the pager
                        // is on tab index 1. Otherwise the loading title set at the start of the
                        // fetch stays.
                        if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null &&
                                ((AdminActivity) getActivity()).viewPager.getCurrentItem() == 1) {
                            ((AppCompatActivity) getActivity()).getSupportActionBar()
                                    .setTitle(getActivity().getResources().getStringArray(R.array.tabs_admin)[1] + " (" + listWaitList.size() + ")");
                        }
                    }
                } else {
                    LayoutHelper.standardErrorMessage(getActivity());
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                // an error has occurred, the error code can be retrieved with fault.getCode()
                if (Helpers.didLoginExpire(getActivity(), fault)) { return; }

                LayoutHelper.standardErrorMessage(getActivity());

                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                loading.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The fragment inflates no menu of its own. It looks up action_search in the menu it is
        // given and listens to that item's SearchView.
        final MenuItem itemSearch = menu.findItem(R.id.action_search);
        SearchView mSearchView = (SearchView) MenuItemCompat.getActionView(itemSearch);
        mSearchView.setOnQueryTextListener(this);
    }

    @Override
    public void onRefresh() {
        // Reloads from offset 0 and shows the overlay even though a list may already be on screen.
        swipeRefreshLayout.setRefreshing(true);
        loading.setVisibility(View.VISIBLE);
        getWaitListAppointments();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapterAdminWaitList != null) {
            // Filtering always starts from the full listWaitList, so removing characters from the
            // query brings back rows that were hidden.
            final List<Appointment> filteredModelList = filter(listWaitList, newText);
            adapterAdminWaitList.animateTo(filteredModelList);
            adminWaitListList.scrollToPosition(0);
        }

        return true;
    }

    private List filter(List<Appointment> models, String query) {
        query = query.toLowerCase();

        final List<Appointment> filteredModelList = new ArrayList<>();
        if (models != null && models.size() > 0) {
            for (Appointment model : models) {
                // Client fields are concatenated with no separator. A null property becomes the
                // text "null", and a match may span two fields. Every appointment must have a
                // client related, which the query asks for through setRelated.
                String text = model.getClient().getProperty("name") + "" + model.getClient().getEmail() + "" +
                        model.getClient().getProperty("contactEmail") + "" + model.getClient().getProperty("phoneNumber") + "" +
                        model.getClient().getProperty("clientCode") + "" + model.getNotes();
                if (text != null && !text.isEmpty() && text.toLowerCase().contains(query.toLowerCase())) {
                    filteredModelList.add(model);
                }
            }
        }

        // Pull-to-refresh is turned off while a query is typed, so a reload cannot replace the
        // list under an active filter.
        if (query.length() >= 1) {
            swipeRefreshLayout.setEnabled(false);
        } else {
            swipeRefreshLayout.setEnabled(true);
        }

        return filteredModelList;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView, since filtering already
        // happens on each text change.
        return false;
    }
}
