/*
 * Shows the user's collection as a grid of show posters. onCreateView wires up the views, the grid
 * spacing and the tap handling. It then fills the grid from a list already in the host activity's
 * intent, or else through fetchCollection. fetchCollection checks the network first, then asks the
 * web client and parses the JSON reply into collection models. showCollection reduces those models
 * to their shows and gives them to the CatalogAdapter. The grid's empty layout serves as loader,
 * message and retry area, and its views are switched between the loading, empty and error states.
 */
package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.common.models.PublicCollectionModel;
import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adapters.CatalogAdapter;
import app.dialogs.DialogHelper;
import app.ui.fragments.BoolConstants;
import util.NetworkUtils;
import wakanimapp.wakanimapp.R;

/**
 * The user's collection: one poster per show the user bought. The list handed to MainActivity as
 * the "collectionList" extra is shown when present, otherwise it is asked from the server. A tap
 * opens the collection page of the show (app.ui.fragments.ShowDetailFragment) in MainActivity's
 * content; that page reads the show id from the activity's intent.
 */
public class CollectionFragment extends Fragment {

    /**
     * Created in onCreate, so it already exists when onCreateView calls fetchCollection straight
     * away.
     */
    private WelleliaWebClient webClient;
    /**
     * Holds the shows on screen; the tap handler reads a show back from its list by grid position,
     * so the two must stay in the same order.
     */
    private CatalogAdapter adapter;
    private GridView gridView;
    private TextView emptyMessageView;
    private LottieAnimationView loaderView;
    private Button retryButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webClient = new WelleliaWebClient(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.collection_fragment, container, false);

        gridView = view.findViewById(R.id.gridView);
        LinearLayout emptyLayout = view.findViewById(R.id.ll_empty);
        emptyMessageView = view.findViewById(R.id.tv_message_empty);
        loaderView = view.findViewById(R.id.lav_loader_empty);
        retryButton = view.findViewById(R.id.bt_empty_try_again);

        // The empty layout shows whenever the adapter has no items, and that is how the loader,
        // message and retry button become visible.
        gridView.setEmptyView(emptyLayout);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry runs the whole fetch again, including the network check.
                fetchCollection();
            }
        });

        // Same spacing as the catalogue: a tenth of the width spread over the columns' slots.
        DialogHelper layoutHelper = new DialogHelper(getActivity());
        int factor = layoutHelper.isTablet() ? 4 : 3;
        // For example, on a 1080 px phone with factor 3, 1080 × 0.1 / 8 = 13.5, which rounds to
        // 14, so the gaps and padding are 28 px each.
        int spacing = (int) Math.round((layoutHelper.getScreenWidth() * 0.1) / (factor * 2 + 2));
        gridView.setHorizontalSpacing(spacing * 2);
        gridView.setVerticalSpacing(spacing * 2);
        gridView.setPadding(spacing * 2, spacing * 2, spacing * 2, spacing * 2);

        // Starts with no shows; showCollection fills the list later, or the offline path empties
        // it.
        adapter = new CatalogAdapter(getContext(), null, true);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                CatalogueShow show = adapter.getShows().get(position);
                // Stored in the activity's own intent, so it overwrites any earlier idShowItem and
                // the last show tapped wins.
                getActivity().getIntent().putExtra("idShowItem", show.getIdShowItem());
                // Added to the back stack so that Back returns here. Coming back rebuilds this
                // view, which runs onCreateView and loads the collection again.
                getParentFragmentManager().beginTransaction()
                        .replace(R.id.content_main, new app.ui.fragments.ShowDetailFragment())
                        .addToBackStack(null)
                        .commit();
            }
        });

        // Read from the activity's intent every time the view is built, so while a list stays in
        // the intent it keeps being shown and the server is never asked.
        ArrayList<PublicCollectionModel> collectionList = getActivity().getIntent()
                .getParcelableArrayListExtra("collectionList");
        if (collectionList != null) {
            showCollection(collectionList);
        } else {
            fetchCollection();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set only while the activity is live, but analytics are logged on every
        // resume, including on return from the show page.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().setTitle(R.string.menu_collection);
        }
        AnalyticsTracker.logCollectionViewed();
    }

    /**
     * Puts the shows of the collection in the grid, or the empty text when there are none.
     */
    private void showCollection(List<PublicCollectionModel> collection) {
        ArrayList<CatalogueShow> shows = new ArrayList<>();
        // Null models and models without a show are skipped, so three models with one show missing
        // give two posters.
        for (PublicCollectionModel item : collection) {
            if (item != null && item.getShow() != null) {
                shows.add(item.getShow());
            }
        }
        loaderView.setVisibility(View.GONE);
        // The empty text is set only when no show is left; otherwise the grid hides the empty
        // layout by itself.
        if (shows.isEmpty()) {
            emptyMessageView.setText(getString(R.string.collection_empty_text));
            emptyMessageView.setVisibility(View.VISIBLE);
        }
        adapter.setShows(shows);
        adapter.notifyDataSetChanged();
    }

    private void fetchCollection() {
        // Resets to the loading state first, so a retry after an error does not show the old
        // message or button.
        loaderView.setVisibility(View.VISIBLE);
        emptyMessageView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);

        // When offline, no request is sent and the grid is emptied, so the empty layout with its
        // loader fills the screen.
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            emptyMessageView.setText(getString(R.string.user_in_offline_mode));
            adapter.setShows(new ArrayList<CatalogueShow>());
            adapter.notifyDataSetChanged();
            // As in the catalogue, the loader plays for a second before the offline message.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed task may run after the screen has gone; the check keeps it from
                    // changing a finishing activity.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        loaderView.setVisibility(View.GONE);
                        emptyMessageView.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.VISIBLE);
                    }
                }
            }, 1000);
            return;
        }

        // The error text is set before the request, so each failure path below only has to make it
        // visible.
        emptyMessageView.setText(getString(R.string.message_wellelia_call_error));
        webClient.getCollection(new ResultCallback() {
            @Override
            public void onResult(ResultCode code, String message, String body) {
                // A reply that arrives after the activity is gone or finishing is dropped.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (code == ResultCode.OK) {
                    try {
                        // A body that does not parse as an array of collection models throws here
                        // and ends in the error state below. Outside debug builds, the exception
                        // is sent to Crashlytics.
                        PublicCollectionModel[] collection = webClient.gson.fromJson(body, PublicCollectionModel[].class);
                        showCollection(Arrays.asList(collection));
                        // This return is what keeps a success from falling through to the error
                        // state below.
                        return;
                    } catch (Exception ex) {
                        if (!BoolConstants.DEBUG) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                } else if (code == ResultCode.NETWORK_IS_GEORESTRICTED) {
                    // On geo-restriction, a dialog appears whose button closes the whole activity;
                    // the error text and retry button are still shown beneath it.
                    DialogHelper.createGeoRestrictedDialog(getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // The activity may already be gone by the time the dialog's button is
                            // pressed.
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    }).show();
                }
                // Any failure leaves the error text with the retry button.
                loaderView.setVisibility(View.GONE);
                emptyMessageView.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
            }
        });
    }
}
