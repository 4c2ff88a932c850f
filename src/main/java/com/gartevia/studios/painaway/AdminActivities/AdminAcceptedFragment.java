/*
 * Loads accepted appointments (status 1, from the current time onward) from Backendless into a
 * list shown in a tab of AdminActivity, and lets the admin filter them with the toolbar search.
 * Loading fetches pages of 100 through repeated calls on the Backendless callback, appending each
 * page and re-sorting by minute time when the last page arrives. The retained fragment keeps
 * listAccepted and the adapter, and each response is passed to the adapter with
 * notifyDataSetUpdated. Search filters the kept list on the client and animates the adapter to the
 * matches, with swipe-to-refresh turned off while a query is entered.
 */
package com.gartevia.studios.painaway.AdminActivities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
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
import com.gartevia.studios.painaway.Utils.AdminAppointmentsHelper;
import com.gartevia.studios.painaway.Utils.DateTimeConverter;
import com.gartevia.studios.painaway.Utils.Helpers;
import com.gartevia.studios.painaway.Utils.LayoutHelper;

import java.util.ArrayList;
import java.util.List;

public class AdminAcceptedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener {

    /**
     * Holds every loaded appointment, not only the filtered ones. It is replaced on the first page
     * and added to on later pages.
     */
    public List<Appointment> listAccepted = new ArrayList<>();
    private RecyclerView adminAcceptedList;
    private View loading;
    private SwipeRefreshLayout swipeRefreshLayout;


    private AdapterAdminAccepted adapterAccepted;

    public AdminAcceptedFragment() {
    }

    public static AdminAcceptedFragment newInstance() {
        AdminAcceptedFragment fragment = new AdminAcceptedFragment();

        return fragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which attaches the search listener.
        // Retaining the instance keeps the list and adapter across configuration changes.
        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        View view = inflater.inflate(R.layout.fragment_admin_accepted, container, false);

        adminAcceptedList = view.findViewById(R.id.adminVerifiedList);
        adminAcceptedList.setLayoutManager(new LinearLayoutManager(getActivity()));
        if (adapterAccepted != null) adminAcceptedList.setAdapter(adapterAccepted = new AdapterAdminAccepted((AdminActivity) getActivity(), listAccepted));


        swipeRefreshLayout = view.findViewById(R.id.swipeAdminVerified);

        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        swipeRefreshLayout.setOnRefreshListener(this);
        // Posted so that the refresh spinner is turned on after the layout has been set up.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });


        loading = view.findViewById(R.id.loading);

        if (getActivity() != null) {
            // The initial load runs only when the pager is on item 1.
            if (((AdminActivity)getActivity()).viewPager.getCurrentItem() == 1) {
                getAcceptedAppointments();
            }
        }

        return view;
    }

    public void refreshAppointments() {
        loading.setVisibility(View.VISIBLE);
        getAcceptedAppointments();


    }


    private void getAcceptedAppointments() {
        getAcceptedAppointments(0);

    }

    /**
     * Each call fetches one page at the given offset. handleResponse calls this again with the
     * next offset until a page comes back short or the offset cap is reached.
     */
    private void getAcceptedAppointments(int offset) {
        if (getActivity() != null) {
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.login_loading));
            }
        }

        swipeRefreshLayout.setRefreshing(true);

        if (offset == 0) {
            loading.setVisibility(View.VISIBLE);
        }

        // The adapter is created once and then fed through notifyDataSetUpdated. After the view is
        // recreated, onCreateView gives the new RecyclerView a new adapter on the kept list.
        if (adapterAccepted == null) {
            adapterAccepted = new AdapterAdminAccepted((AdminActivity) getActivity(), listAccepted);
            adminAcceptedList.setAdapter(adapterAccepted);

        }


        DataQueryBuilder queryBuilder = DataQueryBuilder.create();
        // Only appointments with status 1 and a date-time at or after the current value from
        // DateTimeConverter, returned with their client relation so that rows and search can read
        // client fields.
        queryBuilder.setWhereClause("status = 1 and appointmentDateTime >= " + DateTimeConverter.getThaiDateTimeString());
        queryBuilder.setRelated("client");

        queryBuilder.setSortBy("appointmentDateTime ASC");
        queryBuilder.setPageSize(100);
        queryBuilder.setOffset(offset);

        Backendless.Data.of( Appointment.class ).find(queryBuilder, new AsyncCallback<List<Appointment>>() {

            @Override
            public void handleResponse(List<Appointment> response) {
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                loading.setVisibility(View.GONE);

                if (response != null) {
                    if (offset == 0) {
                        // The first page replaces the list with a newly sorted copy, which drops
                        // the results of any previous load. Later pages are appended unsorted
                        // until the last page.
                        listAccepted = new ArrayList<>(AdminAppointmentsHelper.sortAppointmentsByMinuteTime(response));
                    } else {
                        listAccepted.addAll(response);
                    }

                    // A full page means more may follow. Offsets go 0, 100, …, 800, and the
                    // request at offset 900 is the last, because 900 > 800. That makes at most ten
                    // requests and 1000 appointments.
                    if (response.size() == 100 && offset <= 800) {
                        getAcceptedAppointments(offset + 100);
                    } else {
                        if (getActivity() != null) {
                            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                                // The count goes into the title only when the pager is on item 2,
                                // using the third tab name followed by the size in brackets.
                                if (((AdminActivity)getActivity()).viewPager.getCurrentItem() == 2) {
                                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getStringArray(R.array.tabs_admin)[2] + " (" + listAccepted.size() + ")");
                                }
                            }
                        }
                        listAccepted = AdminAppointmentsHelper.sortAppointmentsByMinuteTime(listAccepted);
                    }

                    // Runs after every page, so rows appear as the pages arrive.
                    adapterAccepted.notifyDataSetUpdated(listAccepted);

                } else {
                    LayoutHelper.standardErrorMessage(getActivity());
                }

            }

            @Override
            public void handleFault(BackendlessFault fault) {
                // When the login has expired, this returns before the error message is shown and
                // before the spinners are stopped.
                if (Helpers.didLoginExpire(getActivity(), fault)) {
                    return;
                }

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
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public void onRefresh() {
        loading.setVisibility(View.VISIBLE);
        getAcceptedAppointments();
    }


    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapterAccepted != null) {
            // Always filters the full listAccepted, so widening the query brings back rows dropped
            // earlier. It then scrolls to the top so that the first matches are visible.
            final List<Appointment> filteredModelList = filter(listAccepted, newText);

            adapterAccepted.animateTo(filteredModelList);
            adminAcceptedList.scrollToPosition(0);
        }

        return true;
    }

    /**
     * Matches case-insensitively against one string built from the client's name, both emails,
     * phone and client code plus the appointment notes. Null or empty models give an empty result.
     */
    private List<Appointment> filter(List<Appointment> models, String query) {
        query = query.toLowerCase();

        final List<Appointment> filteredModelList = new ArrayList<>();
        if (models != null && models.size() > 0) {

            for (Appointment model : models) {
                String searchText = model.getClient().getProperty("name") +
                        model.getClient().getEmail() + model.getClient().getProperty("contactEmail")
                        + model.getClient().getProperty("phoneNumber") + model.getClient().getProperty("clientCode")
                        + model.getNotes();
                if (searchText != null && !searchText.isEmpty() && searchText.toLowerCase().contains(query.toLowerCase())) {
                    filteredModelList.add(model);
                }
            }
        }

        // Swipe refresh is disabled while any query text is present, and enabled again when the
        // query is cleared.
        if (query.length() >= 1) {
            swipeRefreshLayout.setEnabled(false);
        } else {
            swipeRefreshLayout.setEnabled(true);
        }

        return filteredModelList;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit action to SearchView's default handling, since
        // filtering already happens on each text change.
        return false;
    }
}
