/*
 * Loads appointments with status -3 dated no earlier than one month ago, with their client
 * relation, most recently updated first. Requests are paged 100 at a time, each response chaining
 * the next request until a short page arrives or ten pages have been fetched, and the growing list
 * is pushed to the adapter after every page. The fragment is retained, builds its adapter lazily,
 * and starts loading when its view is created only if the host pager is at index 2; the host can
 * also call refreshAppointments. Typing filters the loaded list locally and disables
 * pull-to-refresh while the query is non-empty. The host activity must be an AdminActivity, since
 * it is cast to one throughout.
 */
package com.gartevia.studios.painaway.AdminActivities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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

public class AdminCanceledFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        SearchView.OnQueryTextListener {

    private RecyclerView adminCanceledList;
    private AdapterAdminCanceled adapterCanceled;
    /**
     * Results accumulated across pages: the first page replaces it with a new list and later pages
     * append to it before it is handed to the adapter.
     */
    public List<Appointment> listCanceled = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    private View loading;

    /**
     * The framework needs a public no-argument constructor to recreate the fragment.
     */
    public AdminCanceledFragment() {
    }

    public static AdminCanceledFragment newInstance() {
        return new AdminCanceledFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Retained across configuration changes, so listCanceled survives while the views are
        // rebuilt in onCreateView, which hands it to a new adapter on the new activity.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_admin_canceled, container, false);

        adminCanceledList = view.findViewById(R.id.adminCanceledList);
        adminCanceledList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // For a retained instance whose view is rebuilt, the old adapter is non-null, so a fresh
        // one over listCanceled is bound to the new RecyclerView and host; on first creation it
        // stays null and is built in getCanceledAppointments.
        if (adapterCanceled != null) adminCanceledList.setAdapter(adapterCanceled = new AdapterAdminCanceled((AdminActivity) getActivity(), listCanceled));

        swipeRefreshLayout = view.findViewById(R.id.swipeAdminCanceled);
        swipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.colorAccent));
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(true);
                                    }
                                }
        );

        loading = view.findViewById(R.id.loading);

        // The initial load runs only when the host pager is at index 2; otherwise the list waits
        // for a refresh.
        if (getActivity() != null && ((AdminActivity) getActivity()).viewPager.getCurrentItem() == 2)
            getCanceledAppointments();

        return view;
    }

    /**
     * Relies on onCreateView having run, because loading and the swipe layout used by the fetch
     * are assigned there.
     */
    public void refreshAppointments() {
        loading.setVisibility(View.VISIBLE);
        getCanceledAppointments();
    }

    private void getCanceledAppointments() {
        getCanceledAppointments(0);
    }

    private void getCanceledAppointments(final int offset) { // fetch canceled appointments from the last month, 100 per page

        // The title shows the loading text at the start of every page and is only replaced once
        // paging ends.
        if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null)
            ((AppCompatActivity) getActivity())
                    .getSupportActionBar()
                    .setTitle(getActivity().getResources().getString(R.string.login_loading));

        swipeRefreshLayout.setRefreshing(true);

        // The overlay is shown only for the first page, so later pages append without covering the
        // list.
        if (offset == 0)
            loading.setVisibility(View.VISIBLE);

        if (adapterCanceled == null) {
            adapterCanceled = new AdapterAdminCanceled((AdminActivity) getActivity(), listCanceled);
            adminCanceledList.setAdapter(adapterCanceled);
        }

        DataQueryBuilder queryBuilder = DataQueryBuilder.create();
        // The one-month lower bound is recomputed for each page and inserted into the clause
        // exactly as DateTimeConverter formats it.
        queryBuilder.setWhereClause("status = -3" + " and appointmentDateTime >= "
                + DateTimeConverter.convertDateTimeDoubleToString(DateTimeConverter.getDateTimeDoubleMinusOneMonth()));
        queryBuilder.setRelated("client");
        queryBuilder.setSortBy("updated DESC");
        queryBuilder.setPageSize(100);
        queryBuilder.setOffset(offset);
        Backendless.Data.of(Appointment.class).find(queryBuilder, new AsyncCallback<List<Appointment>>() {
            @Override
            public void handleResponse(List<Appointment> list) {
                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);

                loading.setVisibility(View.GONE);

                if (list != null) {

                    if (offset == 0)
                        listCanceled = new ArrayList<>(list);
                    else
                        listCanceled.addAll(list);

                    adapterCanceled.notifyDataSetUpdated(listCanceled);

                    // Paging continues only after a full page and while offset is at most 800: a
                    // full page at offset 800 fetches offset 900, and whatever comes back there
                    // ends the chain, so at most 1000 appointments are loaded.
                    if (list.size() == 100 && offset <= 800)
                        getCanceledAppointments(offset + 100);
                    else {
                        // The counted title is set only when the pager is at index 3; otherwise
                        // the loading title set earlier stays.
                        if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null && ((AdminActivity) getActivity()).viewPager.getCurrentItem() == 3)
                            ((AppCompatActivity) getActivity())
                                    .getSupportActionBar()
                                    .setTitle(getActivity().getResources().getStringArray(R.array.tabs_admin)[3] + " ("
                                            + listCanceled.size() + ")");
                    }
                } else
                    LayoutHelper.standardErrorMessage(getActivity());
            }

            @Override
            public void handleFault(BackendlessFault backendlessFault) {
                // When the helper reports an expired login it returns early, leaving the spinner
                // and overlay unchanged.
                if (Helpers.didLoginExpire(getActivity(), backendlessFault))
                    return;

                LayoutHelper.standardErrorMessage(getActivity());
                if (swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(false);

                loading.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(
                menu.findItem(R.id.action_search)); // Get the SearchView
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public void onRefresh() {
        loading.setVisibility(View.VISIBLE);
        getCanceledAppointments();
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        if (adapterCanceled != null) {
            // Filters only the appointments already loaded, on every keystroke.
            final List<Appointment> filteredModelList = filter(listCanceled, newText);
            adapterCanceled.animateTo(filteredModelList);
            adminCanceledList.scrollToPosition(0);
        }
        return true;
    }

    private List<Appointment> filter(List<Appointment> list, String query) {

        query = query.toLowerCase();

        List<Appointment> filteredModelList = new ArrayList<>();
        if (list != null && list.size() > 0) {
            for (Appointment model : list) {
                // The client relation is present because the query requests it with setRelated;
                // fields are joined without separators, so matches can span two fields.
                final String textName = model.getClient().getProperty("name") +
                        model.getClient().getEmail() +
                        model.getClient().getProperty("contactEmail") +
                        model.getClient().getProperty("phoneNumber") +
                        model.getClient().getProperty("clientCode") +
                        model.getNotes();
                if (textName != null && !textName.isEmpty())
                    if (textName.toLowerCase().contains(query.toLowerCase())) {
                        filteredModelList.add(model);
                    }
            }
        }

        // Pull-to-refresh is off while any query text is present, so a reload cannot replace
        // listCanceled while a filtered view is shown.
        if (query.length() >= 1)
            swipeRefreshLayout.setEnabled(false);
        else
            swipeRefreshLayout.setEnabled(true);

        return filteredModelList;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to the SearchView's default handling; filtering already
        // happens as the text changes.
        return false;
    }
}
