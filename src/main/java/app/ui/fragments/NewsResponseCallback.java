/*
 * Handles one news-page response for NewsListFragment, carrying the requested page and whether the
 * request was a refresh or load-more. It does nothing while the fragment's activity is missing or
 * finishing. On success it parses the JSON into NewsModel objects and appends them to the adapter
 * as NewsItems, clearing the adapter first for page 0, then advances currentPage. On failure it
 * shows a geo-restriction dialog, a retry dialog or a toast, depending on the code and on
 * isRefresh. It then ends the load-more and refresh animations. The dialog and click listeners
 * reach the fragment through this object.
 */
package app.ui.fragments;

import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wellelia.wakanimapp.common.adapter.GsonUTCDateAdapter;
import com.wellelia.wakanimapp.common.models.NewsModel;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.dialogs.DialogHelper;
import toasts.ToastManager;

import adapters.NewsItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import wakanimapp.wakanimapp.R;

class NewsResponseCallback implements ResultCallback {

    final NewsListFragment newsFragment;

    final boolean isRefresh;

    final Integer page;


    NewsResponseCallback(NewsListFragment newsFragment, boolean isRefresh, Integer page) {
        this.newsFragment = newsFragment;
        this.isRefresh = isRefresh;
        this.page = page;
    }


    @Override
    public void onResult(WelleliaWebClient.ResultCode welleliaNetworkStatus, String responseMessage, String stringResponse) {

        // This early exit also skips loadMoreFinish and refreshComplete.
        if (newsFragment.getActivity() != null && !newsFragment.getActivity().isFinishing()) {
            // The message and retry button sit in the list's empty view, so they appear only if
            // the list is still empty.
            newsFragment.loaderView.setVisibility(View.GONE);
            newsFragment.emptyMessageView.setVisibility(View.VISIBLE);
            newsFragment.retryButton.setVisibility(View.VISIBLE);
            // Stays true for every failure, so load-more remains available after an error.
            boolean hasMore = true;

            if (welleliaNetworkStatus == WelleliaWebClient.ResultCode.OK) {
                try {
                    // A response for page 0 replaces the list, for example after a refresh that
                    // follows three loaded pages.
                    if (page == 0) {
                        newsFragment.newsAdapter.getItems().clear();
                    }

                    Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();
                    // A null or malformed body throws here and is caught below.
                    NewsModel newsModels[] = gson.fromJson(stringResponse.toString(), NewsModel[].class);
                    // An empty array ends load-more and sets the empty-news text, which shows only
                    // if the list is now empty.
                    hasMore = newsModels.length > 0;

                    if (newsModels.length <= 0 && newsFragment.emptyMessageView != null) {
                        newsFragment.emptyMessageView.setText(newsFragment.getString(R.string.news_empty_text));
                    }

                    // newsList holds only this response, while the adapter keeps items from every
                    // page.
                    newsFragment.newsList = new ArrayList<NewsModel>(Arrays.asList(newsModels));

                    for (NewsModel newsModel : newsFragment.newsList) {
                        NewsItem newsItem = new NewsItem(newsModel.getIdArticle(), newsModel.getTitle(),
                                newsModel.getUtcDateCreated(), newsModel.getImageUrl(), newsModel.getSourceUrl(),
                                newsModel.getArticle(), newsModel.getTypeActu(), newsFragment.getContext());
                        newsFragment.newsAdapter.getItems().add(newsItem);
                    }

                    newsFragment.refreshHeader.setLastUpdateTimeRelateObject(newsFragment.getActivity());

                    // Reinstalled on each success; NewsItemClickListener reads the adapter at tap
                    // time through this callback.
                    newsFragment.listView.setOnItemClickListener(new NewsItemClickListener(this));

                    newsFragment.newsAdapter.notifyDataSetChanged();
                    // For example, a response for page 2 makes the next load-more or retry ask for
                    // page 3.
                    newsFragment.currentPage = page + 1;

                } catch (Exception e) {
                    // On failure currentPage is not advanced. The exception is reported only when
                    // BoolConstants.DEBUG is false.
                    if (!BoolConstants.DEBUG) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

            } else if (welleliaNetworkStatus == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                AlertDialog.Builder builder = DialogHelper.createGeoRestrictedDialog(newsFragment.getActivity(), new GeoBlockDialogListener(this));
                builder.show();

            } else if (welleliaNetworkStatus != WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
                // A bad request shows neither a dialog nor a toast
                if (!isRefresh) {
                    // A non-refresh failure comes from the first load or a dialog retry. Its
                    // dialog's retry reloads this same page, and exit finishes the activity.
                    // Refresh and load-more failures only show a toast.
                    AlertDialog.Builder builder = DialogHelper.createRetryDialog(newsFragment.getActivity(), new RetryDialogListener(this), new ExitDialogListener(this));
                    builder.show();
                } else {
                    ToastManager.getInstance().show(newsFragment.getContext(), newsFragment.getContext().getResources().getString(R.string.data_not_refresh_problem), Toast.LENGTH_SHORT);
                }
            }
            newsFragment.loadMoreContainer.loadMoreFinish(false, hasMore);
            newsFragment.refreshFrame.refreshComplete();
        }
    }
}
