/*
 * Applies the result of a discussion request to a CommentsFragment. On success it parses the JSON,
 * replaces or extends the adapter list, updates the header count, and stores discussionId,
 * currentPosts and nextPage. On failure it shows a geo-restriction dialog, or, for other errors, a
 * toast when refreshing or a retry dialog otherwise. Every path that does not return early then
 * settles the load-more footer and the refresh header.
 */
package app.ui.fragments;

import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wellelia.wakanimapp.common.models.PublicDiscussion;
import com.wellelia.wakanimapp.common.models.PublicDiscussionPost;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.dialogs.DialogHelper;

import toasts.ToastManager;

import wakanimapp.wakanimapp.R;

class DiscussionLoadCallback implements ResultCallback {

        final WelleliaWebClient client;
        final CommentsFragment fragment;
        final boolean refresh;
        final Integer page;

    DiscussionLoadCallback(CommentsFragment fragment, boolean refresh, Integer page, WelleliaWebClient client) {
        this.fragment = fragment;
        this.refresh = refresh;
        this.page = page;
        this.client = client;
    }

    @Override
    public void onResult(WelleliaWebClient.ResultCode code, String message, String errorBody) {
            // A result that arrives after the activity is gone or finishing is dropped, leaving
            // the indicators as they are.
            if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
        return;
        }
        if (code != WelleliaWebClient.ResultCode.OK) {
        if (code != WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
        AlertDialog.Builder dialog;
        if (code == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
        dialog = DialogHelper.createGeoRestrictedDialog(fragment.getActivity(), new DiscussionFinishListener(DiscussionLoadCallback.this));
        dialog.show();
        } else {
        // On a refresh, a failure only shows a toast and the list keeps its current posts; other
        // loads offer a retry dialog.
        if (refresh) {
        ToastManager.getInstance().show(fragment.getContext(), fragment.getContext().getResources().getString(R.string.data_not_refresh_problem), Toast.LENGTH_SHORT);
        } else {
        dialog = DialogHelper.createRetryDialog(fragment.getActivity(), new DiscussionRetryListener(DiscussionLoadCallback.this), new DiscussionCancelListener(DiscussionLoadCallback.this));
        dialog.show();
        }
        }
        }
        } else {
        try {
        // Page 0 replaces the list, and any other page appends to it.
        if (page == 0) {
        fragment.adapter.getComments().clear();
        }
        // On success, the third argument carries the response JSON.
        PublicDiscussion response = client.gson.fromJson(errorBody.toString(),
        PublicDiscussion.class);
        if (response != null) {
        if (fragment.headerView != null) {
        // A total of 0 leaves the previous count text unchanged; only a null response clears it.
        if (response.getTotalDiscussionPostCount() != 0) {
        fragment.headerView.setCommentCountText(response.getTotalDiscussionPostCount().toString());
        }
        }
        fragment.discussionId = (int) response.getId();
        fragment.currentPosts = response.getDiscussionPosts();
        for (PublicDiscussionPost item : fragment.currentPosts) {
        fragment.adapter.getComments().add(item);
        }
        }
        else {
        //no comments
        if (fragment.headerView != null) {
        fragment.headerView.clearCommentCount();
        }
        }
        fragment.refreshHeader.setLastUpdateTimeRelateObject(fragment.getActivity());
        fragment.adapter.notifyDataSetChanged();
        // For example, a page 0 load sets nextPage to 1 for the footer's next request.
        fragment.nextPage = page + 1;
        } catch (Exception e) {
        // Parse or list errors are reported to Crashlytics only when BoolConstants.DEBUG is false,
        // and the indicators below still close.
        if (!BoolConstants.DEBUG) FirebaseCrashlytics.getInstance().recordException(e);
        }
        }

        if (fragment.currentPosts != null) {
        // The footer allows another page only if the last loaded page held ten or more posts.
        fragment.loadMoreContainer.loadMoreFinish(false, fragment.currentPosts.size() >= 10);
        } else {
        fragment.loadMoreContainer.loadMoreFinish(false, false);
        }
        fragment.refreshLayout.refreshComplete();
        }
}
