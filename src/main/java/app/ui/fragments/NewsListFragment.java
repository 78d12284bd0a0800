/*
 * Shows a paged news list with pull-to-refresh and load-more. onCreateView wires the pull header,
 * list, empty layout and load-more footer, then requests page 0. Every request goes through
 * fetchNews. fetchNews handles the offline case itself and otherwise hands a NewsResponseCallback
 * to the activity's web client; the callback fills newsAdapter, advances currentPage and ends both
 * animations. Refresh, load-more and the retry button pass isRefresh true, so failures show a
 * toast. The first load and loadPage pass false, so failures open a retry dialog.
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
import com.wellelia.wakanimapp.common.models.NewsModel;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.tools.AnalyticsTracker;

import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.ArrayList;

import app.dialogs.DialogHelper;
import util.NetworkUtils;

import adapters.NewsAdapter;
import adapters.NewsItem;
import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.loadmore.LoadMoreDefaultFooterView;
import in.srain.cube.views.ptr.PtrClassicDefaultHeader;

import wakanimapp.wakanimapp.R;

public class NewsListFragment extends Fragment {

    /**
     * Next page to request. It starts at 0, and NewsResponseCallback sets it to the loaded page
     * plus one only after a successful parse, so a failed page is requested again.
     */
    int currentPage;

    /**
     * These views and fields are package-private because NewsResponseCallback and the dialog and
     * click listeners read and change them directly.
     */
    ListView listView;
    NewsAdapter newsAdapter;
    ArrayList<NewsModel> newsList;

    private DialogHelper dialogHelper;

    PtrClassicFrameLayout refreshFrame;
    PtrClassicDefaultHeader refreshHeader;

    LoadMoreListViewContainer loadMoreContainer;

    LottieAnimationView loaderView;
    TextView emptyMessageView;
    Button retryButton;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.news_fragment, container, false);

        dialogHelper = new DialogHelper(getActivity());

        currentPage = 0;

        refreshFrame = view.findViewById(R.id.rotate_header_grid_view_frame);
        refreshHeader = new PtrClassicDefaultHeader(getContext());
        refreshFrame.setHeaderView(refreshHeader);
        refreshFrame.addPtrUIHandler(refreshHeader);
        refreshHeader.setLastUpdateTimeRelateObject(this);
        refreshFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Uses listView for the check instead of the content view the library passes in.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Requesting page 0 makes the callback clear the list before adding, so a refresh
                // replaces everything loaded so far.
                fetchNews(0, true);
            }

        });

        refreshFrame.setResistance(1.7f);
        refreshFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        refreshFrame.setDurationToClose(200);
        refreshFrame.setDurationToCloseHeader(1000);

        refreshFrame.setPullToRefresh(false);
        refreshFrame.setKeepHeaderWhenRefresh(true);

        refreshFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 100);

        listView = view.findViewById(R.id.lv_news);
        LinearLayout emptyLayout = view.findViewById(R.id.ll_empty);
        emptyMessageView = view.findViewById(R.id.tv_message_empty);
        loaderView = view.findViewById(R.id.lav_loader_empty);
        retryButton = view.findViewById(R.id.bt_empty_try_again);
        // The empty layout shows only while the adapter has no items, so the loader, message and
        // retry button are visible only when the list is empty.
        listView.setEmptyView(emptyLayout);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a failed first load currentPage is still 0, so retry asks for the first
                // page again.
                fetchNews(currentPage, true);
            }
        });

        final LoadMoreDefaultFooterView loadMoreFooterView = new LoadMoreDefaultFooterView(getContext());
        loadMoreContainer = view.findViewById(R.id.load_more_list_view_container);
        loadMoreContainer.setLoadMoreView(loadMoreFooterView);
        loadMoreContainer.setLoadMoreUIHandler(loadMoreFooterView);

        // Starts empty. fetchNews and the callback change its item list directly and then call
        // notifyDataSetChanged.
        newsAdapter = new NewsAdapter(getContext(), new ArrayList<NewsItem>());
        listView.setAdapter(newsAdapter);

        // Initial load as a non-refresh request, so a failure opens the retry dialog instead of a
        // toast.
        loadPage(currentPage);
        loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer e) {
                // Asks for the next page; the callback reports hasMore false after an empty page.
                fetchNews(currentPage, true);
            }
        });

        return view;
    }

    /**
     * Non-refresh entry point used for the first load and by RetryDialogListener, so failures go
     * to the retry dialog.
     */
    final void loadPage(Integer page) {
        fetchNews(page, false);
    }

    /**
     * Offline, this empties the list, ends any refresh animation and shows the offline message
     * after 1 s. Online, the host must be a WelleliaActivity for the cast to succeed.
     */
    private void fetchNews(final Integer page, final boolean isRefresh) {

        // The loader stays until the callback or the offline timer hides it and shows the message
        // and retry button.
        loaderView.setVisibility(View.VISIBLE);
        emptyMessageView.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);

        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            if (emptyMessageView != null) emptyMessageView.setText(getString(R.string.user_in_offline_mode));
            // Offline clears every item already loaded, so the empty layout appears; currentPage
            // is not reset.
            newsAdapter.getItems().clear();
            newsAdapter.notifyDataSetChanged();
            if(refreshFrame != null) refreshFrame.refreshComplete();

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        loaderView.setVisibility(View.GONE);
                        emptyMessageView.setVisibility(View.VISIBLE);
                        retryButton.setVisibility(View.VISIBLE);
                    }
                }
            }, 1000L);
            return;
        }

        // The generic error text is set before the request. It stays if the call fails, and the
        // callback replaces it with the empty-news text when a page comes back empty.
        if (emptyMessageView != null) emptyMessageView.setText(getString(R.string.message_wellelia_call_error));

        ((WelleliaActivity) getActivity()).webClient.getNews(page, new NewsResponseCallback(this, isRefresh, page));

    }

    @Override
    public void onResume() {
        // Logged on every resume, not only the first display.
        AnalyticsTracker.logNewsViewed();
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().setTitle(R.string.menu_act);
        }
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getActivity is not null-checked here, unlike in onResume.
        getActivity().setTitle(R.string.menu_act);
    }
}
