/*
 * Shows the show catalogue as a searchable grid. A load first checks the stored user, refreshing
 * user data when none is stored, then fetches the catalogue, sorts it by name and hands it to the
 * adapter. The activity's SearchView filters the grid with a 300 ms debounce. Pull-to-refresh
 * reruns the same user-then-catalogue path with refresh set, which turns network failures into a
 * toast instead of a retry dialog. A locked user gets the logout dialog and no catalogue, and
 * tapping an item opens ShowDetailActivity for that show or for its redirect target.
 */
package app.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wellelia.wakanimapp.common.adapter.GsonUTCDateAdapter;
import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.SearchResultActivity;
import com.wellelia.wakanimapp.test.ShowDetailActivity;
import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import adapters.ShowListAdapter;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import data.UserRepository;
import app.dialogs.DialogHelper;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import toasts.ToastManager;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import wakanimapp.wakanimapp.R;

public class SearchResultFragment extends Fragment {

    /**
     * Catalogue sorted by lower-cased name; replaced by a new list on each successful fetch.
     */
    private ArrayList<CatalogueShow> shows;

    private TextView startText;
    private TextView emptyText;
    private GridView gridView;

    private ShowListAdapter adapter;

    private WelleliaWebClient webClient;
    private UserRepository userManager;
    private SearchView searchView;
    /**
     * Last user read from UserRepository; stays null when the repository has none for the web
     * client's user id.
     */
    private User user = null;
    /**
     * Runs the debounced search filter; pending posts are cleared before each new one so only the
     * latest query is applied.
     */
    private Handler handler;
    private PtrClassicFrameLayout refreshLayout;
    /**
     * Value from DialogHelper.getScreenWidth(false), used only as the base for grid spacing and
     * padding.
     */
    private int gridSpacing;

    /**
     * Fetch the catalogue and handle the webService call response
     */
    private void fetchShows(boolean refresh) {
        // The refresh flag changes only the network-failure path: a toast on refresh, a retry
        // dialog on a first load.
        webClient.getCatalogue(new ResultCallback() {
            @Override
            public void onResult(WelleliaWebClient.ResultCode resultCode, String msg, String jsonw) {
                // Results arriving after the activity is gone or finishing are ignored entirely,
                // including the refresh-complete calls at the end.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (resultCode == WelleliaWebClient.ResultCode.OK) {
                        try {
                            // Parse the catalogue returned by the webService
                            Gson gson = (new GsonBuilder()).registerTypeAdapter(Date.class,
                            new GsonUTCDateAdapter()).create();

                            // Dates are read with GsonUTCDateAdapter; a null body makes this
                            // throw, and the catch below handles it like any parse error.
                            CatalogueShow[] sh = gson.fromJson(jsonw.toString(), CatalogueShow[].class);
                            shows = new ArrayList<>(Arrays.asList(sh));
                            // Case-insensitive order by name, so "bleach" sorts before "Naruto"
                            // although 'N' precedes 'b' in plain string order.
                            Collections.sort(shows, new Comparator<CatalogueShow>() {
                                @Override
                                public int compare(CatalogueShow show, CatalogueShow t1) {
                                    return show.getName().toLowerCase()
                                    .compareTo(t1.getName().toLowerCase());
                                }
                            });
                            // Give the shows list to the adapter and listen to the item clicks
                            adapter.setQuery(searchView.getQuery().toString());
                            // Both the full and the filtered list receive the sorted catalogue;
                            // the filter then narrows the filtered one.
                            adapter.setShows(shows);
                            adapter.setFilteredShows(shows);
                            adapter.notifyDataSetChanged();
                            // Set again on each successful fetch, replacing the previous listener.
                            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view , int i,
                                long l) {

                                    // The clicked position is looked up in the adapter's filtered
                                    // list.
                                    CatalogueShow show = adapter.getFilteredShows().get(i);
                                    int idShowItem = show.getIdShowItem();
                                    // A redirect id other than null or -1 replaces the show's own
                                    // id, e.g. idShowItem 12 with redirect 40 opens show 40; the
                                    // title still comes from the clicked show.
                                    if ((show.getRedirectToShowItem() != null) && (show
                                    .getRedirectToShowItem() != -1)) {
                                        idShowItem = show.getRedirectToShowItem();
                                    }
                                    Bundle b = new Bundle();
                                    Intent it = new Intent(getActivity(), ShowDetailActivity.class);
                                    it.putExtra("idShowItem", idShowItem);
                                    it.putExtra("title", show.getName());

                                    Activity act = getActivity();
                                    act.startActivity(it);
                                    // The detail screen slides in with left_in while the current
                                    // screen uses stay.
                                    act.overridePendingTransition(R.anim.left_in, R.anim.stay);
                                }
                            });
                            // Reapplies the current query to the freshly loaded list.
                            applySearchFilter();
                        } catch (Exception err) {
                            // Parse and adapter errors are sent to Crashlytics only when
                            // BoolConstants.DEBUG is false; the grid keeps its previous content.
                            if (! BoolConstants.DEBUG) {
                                FirebaseCrashlytics.getInstance().recordException(err);
                            }
                        }
                    } else if (resultCode == WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                        // bad requests are ignored
                    } else if (resultCode ==
                    WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                        // Geo-restriction offers no retry: closing this dialog finishes the
                        // activity.
                        AlertDialog.Builder alertDialogBuilder = DialogHelper.createGeoRestrictedDialog(
                                getActivity(),
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialogInterface, int i
                            ) {
                                dialogInterface.dismiss();
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }
                        }
                        );
                        alertDialogBuilder.show();
                    } else {
                        // On pull-to-refresh the existing grid stays and a short toast reports the
                        // failure; on a first load the retry dialog either reloads or finishes the
                        // activity.
                        if (refresh) {
                            ToastManager.getInstance().show(getContext(), getContext().getResources()
                            .getString(R.string.data_not_refresh_problem), Toast.LENGTH_SHORT);
                        } else {
                            DialogInterface.OnClickListener reloadListener =
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // reload() fetches as a first load again, so another
                                            // failure shows this dialog again.
                                            reload();
                                            dialogInterface.dismiss();
                                        }
                            };
                            DialogInterface.OnClickListener cancelListener =
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    if (getActivity() != null) {
                                        getActivity().finish();
                                    }
                                }
                            };
                            AlertDialog.Builder alertDialogBuilder = DialogHelper.createRetryDialog(getActivity(),
                            reloadListener, cancelListener);
                            alertDialogBuilder.show();
                        }
                    }
                    // Runs for every result while the activity is alive, so the pull header always
                    // closes and pulling is allowed again.
                    refreshLayout.refreshComplete();
                    refreshLayout.setEnabled(true);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the fragment receive options menu callbacks.
        setHasOptionsMenu(true);
        // Created on the main thread, so its debounced runnables run there and may touch views.
        handler = new Handler();
        // One web client and user repository serve every fetch this fragment makes.
        webClient = new WelleliaWebClient(getContext());
        userManager = UserRepository.getInstance(getContext());
    }

    @Override
    public void onCreateOptionsMenu(
            Menu menu, MenuInflater menuInflater
    ) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.search_result_fragment, container, false);

        DialogHelper settingsHelper = new DialogHelper(getActivity());
        gridSpacing = settingsHelper.getScreenWidth(false);

        gridView = view.findViewById(R.id.gridView);
        startText = view.findViewById(R.id.tv_start);
        emptyText = view.findViewById(R.id.tv_empty);

        // The host must be a SearchResultActivity; when its SearchView is null, no query listener
        // is attached.
        searchView = ((SearchResultActivity) getActivity()).getSearchView();
        if (searchView != null) {
            // Submitting and typing both cancel any pending filter and schedule a new one 300 ms
            // later, so fast typing filters once, after the last keystroke.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            applySearchFilter();
                        }
                    }, 300);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            applySearchFilter();
                        }
                    }, 300);
                    return true;
                }
            });
        }

        // startText is the grid's empty view, so the GridView shows or hides it as the adapter's
        // content changes.
        gridView.setEmptyView(startText);
        startText.setTypeface(((SearchResultActivity) getActivity()).typeface);
        emptyText.setTypeface(((SearchResultActivity) getActivity()).typeface);
        startText.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        // The adapter starts with no shows until the catalogue arrives.
        adapter = new ShowListAdapter(getContext(), null, true);
        gridView.setAdapter(adapter);

        // Load the shows list
        reload();

        // Spacing is width × 0.1 / 8 rounded, then doubled: a base of 1080 gives 13.5, rounded to
        // 14, so both gaps and all four paddings are 28 px.
        int halfSpacing = ( int ) Math.round(gridSpacing * 0.1 / 8.0);
        gridView.setHorizontalSpacing(halfSpacing * 2);
        gridView.setVerticalSpacing(halfSpacing * 2);
        gridView.setPadding(halfSpacing * 2, halfSpacing * 2, halfSpacing * 2, halfSpacing * 2);

        refreshLayout = view.findViewById(R.id.rotate_header_grid_view_frame);
        // The header's last-update time is tracked against this fragment.
        refreshLayout.setLastUpdateTimeRelateObject(this);
        // A pull is accepted only when the grid cannot scroll further up; a started refresh reruns
        // the user and catalogue fetch with refresh set.
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                fetchUserAndShows(true);
            }
        });

        // Pulling starts disabled; applySearchFilter turns it on only for a non-empty query, and
        // the end of each catalogue result turns it on.
        refreshLayout.setEnabled(false);
        // Resistance 1.7, a pull of 1.2 × header height to trigger, 200 ms and 1000 ms closing
        // times; refresh fires on release and the header stays visible while loading.
        refreshLayout.setResistance(1.7f);
        refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        refreshLayout.setDurationToClose(200);
        refreshLayout.setDurationToCloseHeader(1000);
        refreshLayout.setPullToRefresh(false);
        refreshLayout.setKeepHeaderWhenRefresh(true);
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 100);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on every resume while the activity is alive.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().setTitle(R.string.menu_recherche);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.menu_recherche);
    }

    // Apply search filter on shows list
    public void applySearchFilter() {
        // An empty query clears the filter and disables pulling; a non-empty query filters the
        // adapter, enables pulling and logs the search. Called by the debounced listener and after
        // each successful fetch.
        if (searchView.getQuery().toString().isEmpty()) {
            refreshLayout.setEnabled(false);
            adapter.getFilter().filter(null);
        } else {
            refreshLayout.setEnabled(true);
            adapter.getFilter().filter(searchView.getQuery().toString());
            AnalyticsTracker.logSearch(searchView.getQuery().toString());
        }
    }

    protected void reload() {
        // A first load, so a network failure shows the retry dialog rather than a toast.
        fetchUserAndShows(false);
    }

    /*
     * Fetch the user if needed, then the catalogue
     */
    protected void fetchUserAndShows(boolean refresh) {
        // The stored user is used when present. Otherwise user data is refreshed first; on a
        // non-OK result or a still-missing user nothing further is fetched. A locked user gets the
        // logout dialog and no catalogue.
        user = userManager.getUser(webClient.getUserId());
        if (user == null) {
            webClient.refreshUserData(new ResultCallback() {
                @Override
                public void onResult(WelleliaWebClient.ResultCode resultCode, String msg,
                String jsonw) {
                    // Only an OK result reads the repository again; any other result leaves user
                    // null.
                    if (resultCode == WelleliaWebClient.ResultCode.OK) {
                        user = userManager.getUser(webClient.getUserId());
                        if (user != null) {
                            if (user.isLocked()) {
                                webClient.showLogoutDialog(getActivity());
                            } else {
                                fetchShows(refresh);
                            }
                        }
                    }
                    // The header is closed here only when no catalogue fetch started; otherwise
                    // fetchShows closes it. A non-OK result also lands here, because user stays
                    // null.
                    if (refresh && (user == null || user.isLocked())) {
                        refreshLayout.refreshComplete();
                    }
                }
            });
        } else if (user.isLocked()) {
            webClient.showLogoutDialog(getActivity());
            // Only a pull-to-refresh has a header to close.
            if (refresh) {
                refreshLayout.refreshComplete();
            }
        } else {
            fetchShows(refresh);
        }
    }
}
