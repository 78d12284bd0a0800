/*
 * Handles the server answer for one page of replies and writes straight into the package-visible
 * fields of the replies fragment. On success it parses the body with Gson into a discussion and
 * appends its orphan posts to the adapter list, clearing it first for page 0. It then advances
 * nextPage. Errors lead to a geo-restriction dialog, a toast or a retry dialog. Whatever the
 * result, it then ends the load-more and refresh indicators, as long as the fragment's activity is
 * still alive.
 */
package app.ui.fragments;

import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wellelia.wakanimapp.common.adapter.GsonUTCDateAdapter;
import com.wellelia.wakanimapp.common.models.PublicDiscussion;
import com.wellelia.wakanimapp.common.models.PublicDiscussionPost;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import toasts.ToastManager;

import app.dialogs.DialogHelper;

import java.util.Date;

import wakanimapp.wakanimapp.R;

class ReplyLoadCallback implements ResultCallback {
    /**
     * The fragment this callback updates. The dialog listeners reach the fragment through this
     * field too.
     */
    final RepliesFragment fragment;
    /**
     * True for load-more requests, whose failures only toast. False for retried loads, which ask
     * to retry again.
     */
    final boolean refresh;
    final Integer page;
    final Integer parentId;

    ReplyLoadCallback(RepliesFragment fragment, boolean forceRefresh, Integer page, Integer parentId)
    {
        this.fragment = fragment;
        this.refresh = forceRefresh;
        this.page = page;
        this.parentId = parentId;
    }

    @Override
    public void onResult(WelleliaWebClient.ResultCode resultCode, String data, String stringResult) {
        // Answers that arrive after the activity is gone or finishing are dropped, since every
        // branch touches views or shows dialogs.
        if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            switch (resultCode) {
                case NETWORK_BAD_REQUEST:
                    break;
                case NETWORK_IS_GEORESTRICTED:
                    AlertDialog.Builder builder = DialogHelper.createGeoRestrictedDialog(fragment.getActivity(), new FinishClickListener(this));
                    builder.show();
                    break;
                case OK:
                    try {
                        if (page == 0) {
                            // First page replaces the current list
                            fragment.adapter.getComments().clear();

                        }
                        // A Gson instance with the UTC date adapter registered for Date fields is
                        // built for each response.
                        Gson gson = new GsonBuilder()
                                .registerTypeAdapter(Date.class, new GsonUTCDateAdapter())
                                .create();

                        PublicDiscussion containerTemplate =
                                gson.fromJson(stringResult.toString(), PublicDiscussion.class);

                        if (containerTemplate != null) {

                            fragment.orphanPosts = containerTemplate.getOrphanDiscussionPosts();

                            for (PublicDiscussionPost post : fragment.orphanPosts) {
                                fragment.adapter.getComments().add(post);
                            }
                        }

                        fragment.refreshHeader.setLastUpdateTimeRelateObject(fragment.getActivity());
                        fragment.adapter.notifyDataSetChanged();
                        // After page 1 succeeds, for example, nextPage becomes 2, and the
                        // load-more handler requests that next.
                        fragment.nextPage = page + 1;

                    } catch (Exception ex)

                    {
                        // Parse or list errors are swallowed here and reported to Crashlytics
                        // outside debug builds. The indicator cleanup below still runs.
                        if (!BoolConstants.DEBUG) {
                            // Log Crashlytics
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                    break;
                default:
                    if (refresh) {
                        ToastManager.getInstance().show(fragment.getContext(), fragment.getContext().getResources().getString(R.string.data_not_refresh_problem), Toast.LENGTH_SHORT);
                    } else {
                        AlertDialog.Builder dBuilder = DialogHelper.createRetryDialog(fragment.getActivity(), new RetryClickListener(this), new DismissRefreshListener(this));
                        dBuilder.show();
                    }
                    break;
            }
            // orphanPosts holds the last successfully parsed page. With 10 or more posts load-more
            // stays enabled: for example, 10 keeps it on and 9 turns it off.
            if (fragment.orphanPosts != null) {
                fragment.loadMoreContainer.loadMoreFinish(false, fragment.orphanPosts.size() >= 10);
            } else {
                fragment.loadMoreContainer.loadMoreFinish(false, false);
            }
            fragment.refreshFrame.refreshComplete();
        }
    }
}
