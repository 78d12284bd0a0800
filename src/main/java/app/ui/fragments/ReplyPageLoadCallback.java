/*
 * Applies the result of a discussion page request to a CommentsFragment. On success it parses the
 * JSON with a Gson carrying GsonUTCDateAdapter, appends the posts (clearing the list first for
 * page 0), and stores currentPosts and nextPage. On failure it shows a geo-restriction dialog, or
 * a toast when refreshing and a retry dialog otherwise. Unless it returned early, it then settles
 * the load-more footer and refresh header.
 */
package app.ui.fragments;

import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;
import com.wellelia.wakanimapp.common.adapter.GsonUTCDateAdapter;
import com.wellelia.wakanimapp.common.models.PublicDiscussion;
import com.wellelia.wakanimapp.common.models.PublicDiscussionPost;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.dialogs.DialogHelper;

import toasts.ToastManager;

import java.util.Date;

import wakanimapp.wakanimapp.R;

class ReplyPageLoadCallback implements ResultCallback {

    final CommentsFragment fragment;
    final boolean refresh;
    final Integer page;
    final Integer parentId;

    ReplyPageLoadCallback(CommentsFragment fragment, boolean refresh, Integer page, Integer parentId) {
        this.fragment = fragment;
        this.refresh = refresh;
        this.page = page;
        this.parentId = parentId;
    }

    @Override
    public void onResult(WelleliaWebClient.ResultCode code, String message, String errorBody) {
            // The result is ignored once the activity is gone or finishing, since the dialogs and
            // toasts need it.
            if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
        return;
        }
        if (code != WelleliaWebClient.ResultCode.OK) {
        if (code != WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
        AlertDialog.Builder dialog;
        if (code == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
        dialog = DialogHelper.createGeoRestrictedDialog(fragment.getActivity(), new ReplyFinishListener(ReplyPageLoadCallback.this));
        dialog.show();
        } else {
        // Load-more passes refresh true, so its failures only show a toast; the retry dialog
        // appears only for loads started with refresh false.
        if (refresh) {
        ToastManager.getInstance().show(fragment.getContext(), fragment.getContext().getResources().getString(R.string.data_not_refresh_problem), Toast.LENGTH_SHORT);
        } else {
        dialog = DialogHelper.createRetryDialog(fragment.getActivity(), new ReplyRetryListener(ReplyPageLoadCallback.this), new ReplyCancelListener(ReplyPageLoadCallback.this));
        dialog.show();
        }
        }
        }
        } else {
        try {
        if (page == 0) {
        fragment.adapter.getComments().clear();
        }
        PublicDiscussion discussion = new GsonBuilder()
        .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
        .create()
        .fromJson(errorBody.toString(),
        PublicDiscussion.class);
        // Unlike the discussion load, this path never touches discussionId or the header count.
        if (discussion != null) {
        fragment.currentPosts = discussion.getDiscussionPosts();
        for (PublicDiscussionPost item : fragment.currentPosts) {
        fragment.adapter.getComments().add(item);
        }
        }
        fragment.refreshHeader.setLastUpdateTimeRelateObject(fragment.getActivity());
        fragment.adapter.notifyDataSetChanged();
        // nextPage advances only on success; after a failure, the footer asks for the same page
        // again.
        fragment.nextPage = page + 1;
        } catch (Exception e) {
        // Errors are reported to Crashlytics only when BoolConstants.DEBUG is false, and the
        // indicators below still close.
        if (!BoolConstants.DEBUG) FirebaseCrashlytics.getInstance().recordException(e);
        }
        }

        if (fragment.currentPosts != null) {
        // Ten or more posts in the last page lets the footer offer another load.
        fragment.loadMoreContainer.loadMoreFinish(false, fragment.currentPosts.size() >= 10);
        } else {
        fragment.loadMoreContainer.loadMoreFinish(false, false);
        }
        fragment.refreshLayout.refreshComplete();
        }
}
