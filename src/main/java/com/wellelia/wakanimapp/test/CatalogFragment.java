/*
 * Fetches the show catalogue through WelleliaWebClient and shows it in a header grid whose header
 * row names the current order or genre. Loading starts in onCreateView and runs again on
 * pull-to-refresh, the retry button and the retry dialog; fetchCatalog handles offline mode, parse
 * errors and each web result code. On success it stores the shows, calls applySort and builds a
 * genre list with per-genre counts. The floating button sends the sort state and genres to
 * SortCatalogActivity, and onActivityResult reads the user's choice back and sorts again. Tapping
 * a show opens ShowDetailActivity.
 */
package com.wellelia.wakanimapp.test;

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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.common.models.PublicGenre;
import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

import adapters.CatalogAdapter;

import app.ui.fragments.BoolConstants;

import app.dialogs.DialogHelper;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import toasts.ToastManager;

import util.NetworkUtils;

import in.srain.cube.views.ptr.PtrClassicDefaultHeader;

import widgets.HeaderGridView;

import wakanimapp.wakanimapp.R;

public class CatalogFragment extends Fragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // A genre filter of -1 means no genre is chosen; it is only read when the sort type is
        // SORT_TYPE_GENRE.
        genreFilter = -1;
        sortType = SortCatalogActivity.SortType.SORT_TYPE_ALPHABETIC;
        genreTitle = getString(R.string.sort_genre);
        webClient = new WelleliaWebClient(getContext());
        filteredShows = new ArrayList<>();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.catalog_fragment, container, false);

        layoutHelper = new DialogHelper(getActivity());

        screenWidth = layoutHelper.getScreenWidth();
        sortButton = view.findViewById(R.id.fab_sort);
        // Sends the current filter, the sort type as its ordinal and the counted genre list so the
        // sort screen can show the present state.
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getActivity(), SortCatalogActivity.class);
                intent.putExtra("ID_GENRE_FILTER", genreFilter);


                intent.putExtra("SORT_TYPE", sortType.ordinal());
                intent.putParcelableArrayListExtra("GENRE_LIST", genres);

                // The request code 99 must match the one checked in onActivityResult.
                getActivity().startActivityForResult(intent, 99);
            }
        });
        // Stays hidden until a catalogue has been parsed, so genres has been built before this
        // button can be pressed.
        sortButton.hide();

        gridView = view.findViewById(R.id.gridView);

        LinearLayout emptyLayout = view.findViewById(R.id.ll_empty);
        emptyMessageView = view.findViewById(R.id.tv_message_empty);
        loaderView = view.findViewById(R.id.lav_loader_empty);
        retryButton = view.findViewById(R.id.bt_empty_try_again);

        // The grid shows the empty layout (message, loader, retry button) whenever the adapter has
        // no items.
        gridView.setEmptyView(emptyLayout);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A manual retry counts as a forced refresh, so a failure shows a toast rather
                // than the retry dialog.
                refresh(true);
            }
        });

        sortHeaderView = inflater.inflate(R.layout.catalog_header_view, container, false);
        sortTitleView = sortHeaderView.findViewById(R.id.sort_title);
        sortTitleView.setText(R.string.sort_alphabetic);

        // The adapter starts with no shows; applySort or the offline branch of fetchCatalog fill
        // it later.
        adapter = new CatalogAdapter(getContext(), null, false);
        gridView.addHeaderView(sortHeaderView);
        gridView.setAdapter(adapter);
        loadCatalog();

        // Tablets use 4 as the factor and other devices 3, which sets the divisor of the spacing
        // unit.
        int factor = layoutHelper.isTablet() ? 4 : 3;
        // Spacing unit derived from a tenth of the screen width
        int columnWidth = (int) Math.round((screenWidth * 0.1) / (factor * 2 + 2));

        gridView.setHorizontalSpacing(columnWidth*2);
        gridView.setVerticalSpacing(columnWidth*2);
        gridView.setPadding(columnWidth*2, columnWidth*2, columnWidth*2, columnWidth*2);

        refreshLayout = view.findViewById(R.id.rotate_header_grid_view_frame);

        pullHeader = new PtrClassicDefaultHeader(getContext());
        refreshLayout.setHeaderView(pullHeader);
        refreshLayout.addPtrUIHandler(pullHeader);
        pullHeader.setLastUpdateTimeRelateObject(this);
        // A pull starts a forced refresh, but only when the grid content is scrolled to the top so
        // it can be pulled down.
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refresh(true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        refreshLayout.setResistance(1.7f);
        // The header has to be pulled to 1.2 times its own height before a refresh starts.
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

        // Subclasses get the configured pull layout here, after all of its settings are applied.
        onPullViewReady(refreshLayout);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The host can be detached or closing by the time this runs, so the title is only set when
        // it is still usable.
        if(getActivity() != null && ! getActivity().isFinishing())
        {
            getActivity().setTitle(R.string.menu_cat);
        }
        AnalyticsTracker.logCatalogViewed();
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);


        getActivity().setTitle(R.string.menu_cat);
    }

    /**
     * Do something with the pull view when it is ready.
     * No-op by default.
     */
    protected void onPullViewReady(PtrClassicFrameLayout pullView) {

    }


    /**
     * Sorts the full list by the chosen order, or filters it by genre, then puts the result in the
     * adapter and updates the header text. It needs shows to be non-null, so it is only reached
     * after a successful parse or after the sort screen returns. It also ends any pull-to-refresh
     * in progress and scrolls back to the top.
     */
    public void applySort()
    {
        // The case-insensitive alphabetic sort always runs first. Collections.sort is stable, so
        // shows that tie on rating or date stay in alphabetical order, and the genre filter keeps
        // alphabetical order as well.
        Collections.sort(shows, new Comparator<CatalogueShow>()
        {
            @Override
            public int compare(CatalogueShow arg0, CatalogueShow arg1) {
                return arg0.getName().toLowerCase().compareTo(arg1.getName().toLowerCase());
            }
        });

        // This is the default label; the cases below replace it when the order is not alphabetic.
        sortTitleView.setText(R.string.sort_alphabetic);

        switch (sortType)
        {
            case SORT_TYPE_POPULAR :
                Collections.sort(shows, new Comparator<CatalogueShow>()
                {
                    @Override
                    public int compare(CatalogueShow arg0, CatalogueShow arg1) {
                        // Arguments are swapped, so the highest rating comes first.
                        return arg1.getRating().compareTo(arg0.getRating());
                    }
                });

                sortTitleView.setText(R.string.sort_rating);
                adapter.setShows(shows);
                break;

            case SORT_TYPE_ALPHABETIC :
                sortTitleView.setText(R.string.sort_alphabetic);
                adapter.setShows(shows);
                break;

            case SORT_TYPE_DATE :
                Collections.sort(shows, new Comparator<CatalogueShow>()
                {
                    @Override
                    public int compare(CatalogueShow arg0, CatalogueShow arg1) {
                        // Arguments are swapped, so the latest production start comes first.
                        return arg1.getStartProduction().compareTo(arg0.getStartProduction());
                    }
                });

                sortTitleView.setText(R.string.sort_date);
                adapter.setShows(shows);
                break;

            case SORT_TYPE_GENRE :
                // filteredShows is reused between calls, so it is cleared before refilling. The
                // break adds each show at most once even if it lists the genre twice.
                filteredShows.clear();
                for (CatalogueShow show : shows)
                {
                    for (PublicGenre genre : show.getGenres()) {
                        if (genre.getId() == genreFilter) {
                            filteredShows.add(show);
                            break;
                        }
                    }
                }

                sortTitleView.setText(genreTitle);
                adapter.setShows(filteredShows);
                break;
            default: adapter.setShows(shows);
            break;
        }

        adapter.notifyDataSetChanged();

        // The listener is set again on each sort; it reads adapter.getShows(), so it always
        // indexes the list now on screen, filtered or full.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // The header row takes up a full row of grid positions. With 3 columns and one
                // header, positions 0 to 2 belong to the header and are ignored.
                if(position < gridView.getHeaderViewCount() * gridView.getNumColumns())
                    return;

                // Continuing the example, position 5 becomes index 2 in the adapter list.
                int pos = position - gridView.getHeaderViewCount() * gridView.getNumColumns();

                CatalogueShow item = adapter.getShows().get(pos);
                int idShowItem = item.getIdShowItem();
                // A show with a redirect id other than null or -1 opens that show item instead of
                // its own.
                if (item.getRedirectToShowItem() != null && item.getRedirectToShowItem() != -1) {
                    idShowItem = item.getRedirectToShowItem();
                }

                Bundle params = new Bundle();
                Intent intent = new Intent(getActivity(), ShowDetailActivity.class);
                intent.putExtra("idShowItem", idShowItem);
                intent.putExtra("title", item.getName());
                Activity ctx = getActivity();
                ctx.startActivity(intent);
                ctx.overridePendingTransition(R.anim.left_in, R.anim.stay);

            }
        });

        refreshLayout.refreshComplete();
        gridView.smoothScrollToPositionFromTop(0, gridView.getScrollOffset(0));
    }

    /**
     * Here the cancelCache flag only decides how a generic failure is reported: a forced refresh
     * shows a toast, an initial load shows the retry dialog.
     */
    protected void refresh(boolean cancelCache)
    {
        fetchCatalog(cancelCache);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 99)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                Bundle extras = data.getExtras();

                // Missing extras fall back to the same defaults onCreate uses: no genre,
                // alphabetic order, generic genre title.
                genreFilter = extras.getInt("ID_GENRE_FILTER", -1);
                // The sort type comes back as an ordinal and is used as an index into values(), so
                // it must be a valid ordinal, as sent by the sort button.
                sortType = SortCatalogActivity.SortType.values()[extras.getInt("SORT_TYPE", SortCatalogActivity.SortType.SORT_TYPE_ALPHABETIC.ordinal())];
                genreTitle = extras.getString("SORT_TITLE", getString(R.string.sort_genre));
                applySort();
            }
        }
    }

    /**
     * The initial load and the retry dialog both use this path, so their failures lead to the
     * retry dialog rather than a toast.
     */
    protected void loadCatalog()
    {
        fetchCatalog(false);
    }

    protected void fetchCatalog(final boolean cancelCache)
    {
        // Each fetch starts with only the loader visible in the empty view.
        loaderView.setVisibility(View.VISIBLE);
        emptyMessageView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);

        if(!NetworkUtils.isNetworkAvailable(getActivity()))
        {
            if(emptyMessageView != null) {
                emptyMessageView.setText(getString(R.string.user_in_offline_mode));
            }

            // Emptying the adapter makes the grid show the empty view with the offline message.
            adapter.setShows(new ArrayList<CatalogueShow>());
            adapter.notifyDataSetChanged();

            if(refreshLayout != null) {
                refreshLayout.refreshComplete();
            }

            // After one second the loader is swapped for the offline message and the retry button,
            // but only if the host activity is still present.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getActivity() == null || getActivity().isFinishing())
                    {
                        // nothing to update when the activity is gone, f.ex. if the fragment is removed quickly after creating
                    }
                    else
                    {
                        loaderView.setVisibility(View.GONE);
                        emptyMessageView.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.VISIBLE);
                    }
                }
            }, 1000);

            return;
        }

        // The error text is set before the call so that every failure path, including a swallowed
        // parse error, leaves it in the empty view. A successful empty result replaces it below.
        if(emptyMessageView != null) {
            emptyMessageView.setText(getString(R.string.message_wellelia_call_error));
        }

        webClient.getCatalogue(new ResultCallback()
        {
            @Override
            public void onResult(ResultCode code, String errorMessage, String jsonResultString)
            {
                if (getActivity() == null || getActivity().isFinishing())
                {
                    // nothing to update when the activity is gone, f.ex. if the fragment is removed quickly after creating
                }
                else
                {
                    // The message and retry button sit inside the empty view, so they only appear
                    // when the grid ends up with no items.
                    loaderView.setVisibility(View.GONE);
                    emptyMessageView.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.VISIBLE);

                    if (code == ResultCode.OK) {
                        try
                        {
                            CatalogueShow[] catalog = webClient.gson.fromJson(jsonResultString.toString(), CatalogueShow[].class);

                            if(catalog.length <= 0) {
                                if(emptyMessageView != null) {
                                    emptyMessageView.setText(getString(R.string.catalog_empty_text));
                                }
                            }

                            // The array is copied into a resizable list that applySort can sort in
                            // place. applySort runs before the genre list is rebuilt.
                            shows = new ArrayList<>(Arrays.asList(catalog));
                            applySort();

                            genres = new ArrayList<>();
                            ArrayList<String> names = new ArrayList<String>();

                            // Genres are counted across all shows. The first occurrence of a name,
                            // matched exactly, is kept with quantity 1. Each later occurrence adds
                            // 1 to the kept entry, matched ignoring case. Example: shows with
                            // [Action, Drama] and [Action] give Action 2 and Drama 1.
                            for(CatalogueShow show : shows) {
                                for(PublicGenre genre : show.getGenres())
                                {
                                    if(!names.contains(genre.getName()))
                                    {
                                        names.add(genre.getName());
                                        // The kept object is the genre instance of the first show
                                        // that lists it, and its quantity is overwritten here.
                                        genre.setQuantity(1);
                                        genres.add(genre);
                                    }
                                    else
                                    {
                                        for (PublicGenre g : genres) {
                                            if (g.getName().equalsIgnoreCase(genre.getName()))
                                            {
                                                g.setQuantity(g.getQuantity() + 1);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            Collections.sort(genres, new Comparator<PublicGenre>() {
                                @Override
                                public int compare(PublicGenre genre1, PublicGenre genre2) {
                                    return genre1.getName().toLowerCase().compareTo(genre2.getName().toLowerCase());
                                }
                            });

                            // This is the only place the sort button is shown, so it appears only
                            // after the show and genre lists are both built.
                            sortButton.show();

                        } catch (Exception ex) {
                            // Parse or sort failures are swallowed, leaving the error message in
                            // the empty view. They are recorded to Crashlytics unless
                            // BoolConstants.DEBUG is set.
                            if (!BoolConstants.DEBUG)
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            // The failure can happen before applySort, so the refresh header is
                            // closed here as well.
                            refreshLayout.refreshComplete();
                        }

                    } else if (code == ResultCode.NETWORK_BAD_REQUEST) {
                        // A bad request only closes the refresh header and leaves the error
                        // message and retry button in place.
                        refreshLayout.refreshComplete();

                    } else if (code == ResultCode.NETWORK_IS_GEORESTRICTED) {
                        // The dialog's button dismisses it and closes the host activity, if one is
                        // still attached.
                        AlertDialog.Builder builder = DialogHelper.createGeoRestrictedDialog(getActivity(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, final int i) {
                                dialogInterface.dismiss();
                                if(getActivity() != null) {
                                    getActivity().finish();
                                }
                            }
                        });
                        builder.show();
                        refreshLayout.refreshComplete();

                    } else {
                        if (cancelCache) {
                            ToastManager.getInstance().showToast(getContext(), getContext().getResources().getString(R.string.data_not_refresh_problem), Toast.LENGTH_SHORT);
                        } else {
                            // The first button loads again through loadCatalog, so a repeated
                            // failure shows this dialog again. The second button closes the host
                            // activity.
                            DialogHelper.createRetryDialog(getActivity(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, final int i) {
                                    loadCatalog();
                                    dialogInterface.dismiss();
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, final int i) {
                                    dialogInterface.dismiss();
                                    if (getActivity() != null) {
                                        getActivity().finish();
                                    }
                                }
                            })
                                    .show();
                        }
                        refreshLayout.refreshComplete();
                    }
                }
            }
        });
    }

    /**
     * Holds the full catalogue in its current sorted order; it is replaced on each successful
     * fetch.
     */
    private ArrayList<CatalogueShow> shows;
    /**
     * Holds the result of the last genre filter and is reused between sorts.
     */
    private ArrayList<CatalogueShow> filteredShows;
    /**
     * Holds the distinct genres with their show counts, sorted by name, and is sent to the sort
     * screen.
     */
    private ArrayList<PublicGenre> genres;
    private WelleliaWebClient webClient;
    private DialogHelper layoutHelper;
    private PtrClassicFrameLayout refreshLayout;

    private PtrClassicDefaultHeader pullHeader;
    private HeaderGridView gridView;

    private int screenWidth;
    private CatalogAdapter adapter;
    private FloatingActionButton sortButton;

    /**
     * Chooses the applySort branch and is sent to and read back from the sort screen as an
     * ordinal.
     */
    private SortCatalogActivity.SortType sortType;

    /**
     * Holds the genre id used by SORT_TYPE_GENRE; -1 means no genre is chosen.
     */
    private Integer genreFilter;
    /**
     * Holds the header text shown while the genre filter is active.
     */
    private String genreTitle;

    private TextView sortTitleView;
    private View sortHeaderView;

    private TextView emptyMessageView;
    private LottieAnimationView loaderView;

    private Button retryButton;
}
