/*
 * Shows the stored promotions in a list that a floating action menu filters into news, promotions
 * or other items, and keeps the list in step with background fetches through broadcasts. The view
 * is built with an empty adapter, then loadPromos reads AppData and either starts a DataFetcher
 * fetch or rebuilds the adapter. Receivers registered in onResume and removed in onPause drive the
 * refresh spinner and the loading view: "fetchingConfig" shows them, "promotionsUpdated" reloads
 * the list and hides them, and "noNewConfig" only hides them.
 */
package com.gartevia.studios.painaway.ClientActivities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.gartevia.studios.painaway.CustomObjects.Promotion;
import com.gartevia.studios.painaway.Data.AppData;
import com.gartevia.studios.painaway.Data.DataFetcher;
import com.gartevia.studios.painaway.R;

import java.util.ArrayList;
import java.util.List;

public class PromosFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Starts empty so the first adapter has a list; loadPromos replaces the reference with
     * whatever AppData returns.
     */
    public List<Promotion> listPromos = new ArrayList<>();
    private RecyclerView promosList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View loading;
    private TextView noPromos;

    private FloatingActionMenu fam;
    private FloatingActionButton fabNews;
    private FloatingActionButton fabPromos;
    private FloatingActionButton fabOther;
    private FrameLayout famBg;

    private AdapterPromos adapterPromos;

    /**
     * Passes false so an empty store shows the no-promotions text instead of starting another
     * fetch and leaving loading visible.
     */
    private BroadcastReceiver promosReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadPromos(false);
            loading.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
        }
    };
    /**
     * Only turns the busy indicators on; one of the other two receivers has to turn them off.
     */
    private BroadcastReceiver fetchingConfigReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            swipeRefreshLayout.setRefreshing(true);
            loading.setVisibility(View.VISIBLE);
        }
    };
    private BroadcastReceiver noNewConfigReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            swipeRefreshLayout.setRefreshing(false);
            loading.setVisibility(View.GONE);
        }
    };

    public PromosFragment() {
    }

    public static PromosFragment newInstance() {
        return new PromosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_promos, container, false);

        promosList = v.findViewById(R.id.promosList);
        promosList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // An empty adapter until promotions are stored, so the menu buttons always have one.
        promosList.setAdapter(adapterPromos = new AdapterPromos(getActivity(), listPromos));

        swipeRefreshLayout = v.findViewById(R.id.swipePromos);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        swipeRefreshLayout.setOnRefreshListener(this);

        loading = v.findViewById(R.id.loading);
        noPromos = v.findViewById(R.id.no_promos);

        fam = v.findViewById(R.id.fam_promotions);
        // famBg is looked up further down; the listener reads it only when the menu is toggled,
        // and by then this method has assigned it.
        fam.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (opened)
                    famBg.setVisibility(View.VISIBLE);
                else
                    famBg.setVisibility(View.GONE);
            }
        });

        famBg = v.findViewById(R.id.fam_bg);
        famBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fam.close(true);
            }
        });

        fabNews = v.findViewById(R.id.promotions_news);
        // Each of the three buttons closes the menu, switches the adapter to one category and
        // scrolls to the top, so the filtered list is seen from its first item.
        fabNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fam.close(true);
                adapterPromos.showNews();
                promosList.scrollToPosition(0);
            }
        });
        fabPromos = v.findViewById(R.id.promotions_promos);
        fabPromos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fam.close(true);
                adapterPromos.showPromos();
                promosList.scrollToPosition(0);
            }
        });
        fabOther = v.findViewById(R.id.promotions_other);
        fabOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fam.close(true);
                adapterPromos.showOther();
                promosList.scrollToPosition(0);
            }
        });

        // With true, an empty store starts a fetch, so a first visit without stored promotions
        // still fills the list once "promotionsUpdated" arrives while the fragment is resumed.
        loadPromos(true);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The same null check guards the unregistering in onPause; unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        if (getActivity() != null) {
            getActivity().registerReceiver(fetchingConfigReceiver, new IntentFilter("fetchingConfig"));
            getActivity().registerReceiver(promosReceiver, new IntentFilter("promotionsUpdated"));
            getActivity().registerReceiver(noNewConfigReceiver, new IntentFilter("noNewConfig"));
        }
        // The spinner is shown on every resume and stays until a "promotionsUpdated" or
        // "noNewConfig" broadcast clears it.
        swipeRefreshLayout.setRefreshing(true);
        loading.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getActivity() != null) {
            getActivity().unregisterReceiver(fetchingConfigReceiver);
            getActivity().unregisterReceiver(promosReceiver);
            getActivity().unregisterReceiver(noNewConfigReceiver);
        }
    }

    /**
     * Rebuilds the list from stored promotions. If none are stored and fetchIfEmpty is set, it
     * starts a fetch and leaves loading visible, expecting "promotionsUpdated" to call this again.
     */
    private void loadPromos(boolean fetchIfEmpty) {
        // The old adapter is emptied before the list reference is swapped, whichever branch
        // follows.
        if (adapterPromos != null)
            adapterPromos.clear();

        listPromos = AppData.getPromotions(getActivity());

        // In the fetch branch noPromos is left as it was; the no-promotions text is set only in
        // the else branch, once stored data is used as is.
        if (listPromos.isEmpty() && fetchIfEmpty) {
            DataFetcher.fetchPromotions(getActivity());
            loading.setVisibility(View.VISIBLE);
        } else {
            // Without a context, only the existing adapter is told to redraw. Otherwise a new
            // adapter wraps the freshly read list, and that adapter is the one the filter buttons
            // act on.
            if (getContext() == null && adapterPromos != null) {
                adapterPromos.notifyDataSetChanged();
            } else {
                adapterPromos = new AdapterPromos(getActivity(), listPromos);
                promosList.setAdapter(adapterPromos);
            }

            if (!listPromos.isEmpty())
                noPromos.setVisibility(View.GONE);
            else
                noPromos.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        // SwipeRefreshLayout shows its own spinner for the gesture; loading is shown as well, and
        // promosReceiver hides both when "promotionsUpdated" arrives.
        loading.setVisibility(View.VISIBLE);
        DataFetcher.fetchPromotions(getActivity());
    }

}
