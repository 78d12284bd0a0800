/*
 * Shows a month-by-month episode agenda in a list with pull-to-refresh and load-more, fetching
 * each window from the web client and letting LoadEpisodesCallback fill the shared adapter.
 * onCreateView wires the views and starts the first load at month offset 0. Refresh always reloads
 * offset 0, while load-more and the retry button request the offset held in page, which the
 * callback advances after each non-empty result. The callback and its listeners read and write
 * this fragment's package-private fields (adapter, page, episodes, the empty-state views), so
 * onCreateView must set these up before any load runs. Tapping an episode row goes through
 * openShowDetail and ShowDetailCallback to open the show screen.
 */
package app.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.wellelia.wakanimapp.common.models.EpisodeEvent;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.dialogs.DialogHelper;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import adapters.EpisodeAdapter;
import adapters.EpisodeListItem;
import adapters.ListItem;
import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.loadmore.LoadMoreDefaultFooterView;
import in.srain.cube.views.ptr.PtrClassicDefaultHeader;
import util.NetworkUtils;

import wakanimapp.wakanimapp.R;

public class DiaryFragment extends Fragment {

    /**
     * Holds only the most recent non-empty batch from the server, sorted by UTC date in the
     * callback, not every row shown.
     */
    ArrayList<EpisodeEvent> episodes;
    ListView listView;
    PtrClassicDefaultHeader refreshHeader;
    private LoadMoreDefaultFooterView loadMoreFooter;
    PtrClassicFrameLayout refreshLayout;
    LoadMoreListViewContainer loadMoreContainer;
    /**
     * Month offset the next load-more or retry will request. The callback sets it to the loaded
     * offset plus one only when that month returned events, so after an empty month the same
     * window is asked for again.
     */
    int page;
    EpisodeAdapter adapter;
    WelleliaWebClient webClient;
    private DialogHelper dialogHelper;
    TextView emptyMessage;
    LottieAnimationView loaderAnimation;
    Button retryButton;

    /**
     * Requests events from today shifted by monthOffset months up to one month later, each
     * formatted as yyyy-MM-dd. Calendar.add keeps the day of month and clamps it to the target
     * month's length, so a start on day 31 becomes the last day of a 30-day month. In the
     * callback, fromSwipe decides whether a failure shows a toast (true) or a blocking retry
     * dialog (false).
     */
    private void loadDiary(Integer monthOffset, boolean fromSwipe) {
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, monthOffset);
        String y = String.format("%02d", cal.get(Calendar.YEAR));
        String m = String.format("%02d", cal.get(Calendar.MONTH) + 1);
        String d = String.format("%02d", cal.get(Calendar.DATE));
        String from = y + "-" + m + "-" + d;


        // Resets to the same instant before shifting again; otherwise the second add would stack
        // on the first and skip a month.
        cal.setTime(date);
        cal.add(Calendar.MONTH, monthOffset + 1);
        y = String.format("%02d", cal.get(Calendar.YEAR));
        m = String.format("%02d", cal.get(Calendar.MONTH) + 1);
        d = String.format("%02d", cal.get(Calendar.DATE));
        String to = y + "-" + m + "-" + d;

        TimeZone tz = TimeZone.getDefault();

        // Offset in minutes with the sign flipped, taken at the current instant so any daylight
        // saving then in force counts. For example, a UTC+2 zone gives 7,200,000 ms, then 7,200 s,
        // then -120.
        int timezoneOffset = -(tz.getOffset(new Date().getTime()) / 1000)/60;
        // Only the loader shows while the request runs; the callback or the offline branch brings
        // back the message and the retry button.
        loaderAnimation.setVisibility(View.VISIBLE);
        emptyMessage.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        // When offline, no request is made. The list is emptied so the empty view appears with the
        // offline text, and any pull-to-refresh is ended.
        if(!NetworkUtils.isOnline(getActivity())){
            final String networkIssueMessage = getString(R.string.user_in_offline_mode);
            if(emptyMessage != null){
                emptyMessage.setText(networkIssueMessage);
            }
            adapter.getItems().clear();
            adapter.notifyDataSetChanged();
            if (refreshLayout != null) {
                refreshLayout.refreshComplete();
            }
            // After one second the loader gives way to the message and the retry button, but only
            // if the activity is still alive by then.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        loaderAnimation.setVisibility(View.GONE);
                        emptyMessage.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.VISIBLE);
                    }
                }
            }, 1000);
            return;

        }
        // Presets the error text. The success path replaces it for an empty result, and every
        // failure path leaves it as the empty-state message.
        final String agendaCallErrorMessage = getString(R.string.message_wellelia_call_error);
        if(emptyMessage != null){
            emptyMessage.setText(agendaCallErrorMessage);
        }
        // The callback captures fromSwipe and monthOffset to decide whether to clear the list, how
        // to report a failure and which offset to retry.
        webClient.getAgenda(timezoneOffset, from, to, new LoadEpisodesCallback(this, fromSwipe, monthOffset));
    }

    /**
     * The initial load and dialog retries pass fromSwipe false, so a failure shows the retry
     * dialog instead of a toast.
     */
    final void loadPage(Integer page) {
        loadDiary(page, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle bundle) {
        super.onViewCreated(view, bundle);
        getActivity().setTitle(R.string.menu_diary);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, @Nullable final ViewGroup viewGroup, @Nullable Bundle bundle) {
        final View view = layoutInflater.inflate(R.layout.diary_fragment, viewGroup, false);
        dialogHelper = new DialogHelper(getActivity());
        // The host activity must be a WelleliaActivity or this cast throws.
        webClient = ((WelleliaActivity) getActivity()).webClient;
        page = 0;

        refreshLayout = view.findViewById(R.id.rotate_header_grid_view_frame);
        refreshHeader = new PtrClassicDefaultHeader(getContext());
        refreshLayout.setHeaderView(refreshHeader);
        refreshLayout.addPtrUIHandler(refreshHeader);
        refreshHeader.setLastUpdateTimeRelateObject(this);
        refreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrame) {
                // Refresh always reloads offset 0, which makes the callback clear the list first.
                // Page is not reset here, but the callback sets it to 1 if that month has events.
                loadDiary(0, true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrame, View content, View header) {
                // Allows the pull only when the list is scrolled to its top. The check uses
                // listView rather than the content view passed in.
                return PtrDefaultHandler.checkContentCanBePulledDown(ptrFrame, listView, header);
            }
        });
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

        listView = view.findViewById(R.id.lv_diary);
        LinearLayout emptyView = view.findViewById(R.id.ll_empty);
        emptyMessage = view.findViewById(R.id.tv_message_empty);
        loaderAnimation = view.findViewById(R.id.lav_loader_empty);
        retryButton = view.findViewById(R.id.bt_empty_try_again);
        // The empty layout (loader, message, retry button) shows only while the adapter has no
        // items, so the visibility changes elsewhere matter only for an empty list.
        listView.setEmptyView(emptyView);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries the offset in page with fromSwipe true, so another failure shows a toast
                // rather than a dialog.
                loadDiary(page,true);
            }
        });

        loadMoreFooter = new LoadMoreDefaultFooterView(getContext());
        loadMoreContainer = view.findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreView(loadMoreFooter);
        loadMoreContainer.setLoadMoreUIHandler(loadMoreFooter);

        adapter = new EpisodeAdapter(getContext(), new ArrayList<ListItem>());
        listView.setAdapter(adapter);
        // The first load uses page, which is 0 here, and runs before the load-more handler is
        // attached.
        loadPage(page);

        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreEvent) {
                // Requests the month in page. Once a non-empty load has moved page past 0, the
                // callback appends rows instead of clearing them.
                loadDiary(page, true);
            }
        });

        return view;
    }

    public void openShowDetail(EpisodeListItem item) {
        Integer id = item.getShowId();
        // Items without a show id do nothing; otherwise the show is fetched and ShowDetailCallback
        // opens it.
        if (id != null) {
            final ShowDetailCallback cb = new ShowDetailCallback(this, item);
            webClient.getShowOrBundle(id, cb);
        }
    }

    @Override
    public void onResume() {
        // Logged on every resume, including a return from another activity.
        AnalyticsTracker.logDiaryViewed();
        if(getActivity() != null && !getActivity().isFinishing()) {
            getActivity().setTitle(R.string.menu_diary);
        }
        super.onResume();
    }
}
