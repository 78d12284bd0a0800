/*
 * Handles the server's reply to removing an episode's show from the watchlist. On OK it drops the
 * matching episode from the adapter's list and refreshes. On a geo-restriction it offers to close
 * the activity, and on any other code except a bad request it offers a retry that repeats the
 * removal through the adapter.
 */
package app.watchlist;

import android.content.DialogInterface;

import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;
import com.wellelia.wakanimapp.test.WelleliaActivity;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient;

import app.dialogs.DialogHelper;

class RemoveWatchlistCallback implements ResultCallback {

    final WatchlistAdapter adapter;
    final SmallEpisodeViewModel model;

    RemoveWatchlistCallback(WatchlistAdapter adapter, SmallEpisodeViewModel model) {
        this.adapter = adapter;
        this.model = model;
    }

    @Override
    public void onResult(WelleliaWebClient.ResultCode resultCode, String message, String details) {
        if ((WelleliaActivity) adapter.context == null || ((WelleliaActivity) adapter.context).isFinishing()) {
            return;
        }

        if (resultCode == WelleliaWebClient.ResultCode.OK) {
            // Counts up to the first episode with the same id, so ids 4, 7, 9 with target 7 give
            // index 1. If none matches, the index ends equal to the list size, so nothing is
            // removed but the list still refreshes.
            int indexToRemove = 0;
            for (SmallEpisodeViewModel curEp : adapter.episodes) {
                if (curEp.getEpisodeId() == model.getEpisodeId()) {
                    break;
                }
                indexToRemove++;
            }
            if (indexToRemove != -1) {
                if (indexToRemove < adapter.episodes.size()) {
                    // Only the list shrinks; downloadFlags and animationListeners keep their old
                    // length, which still covers every remaining position.
                    adapter.episodes.remove(indexToRemove);
                    adapter.removeListener.onEpisodeRemoved();
                }
                adapter.notifyDataSetChanged();
            }
        } else if (resultCode != WelleliaWebClient.ResultCode.NETWORK_BAD_REQUEST) {
            if (resultCode == WelleliaWebClient.ResultCode.NETWORK_IS_GEORESTRICTED) {
                DialogHelper.createGeoRestrictedDialog((WelleliaActivity) adapter.context, new FinishActivityClickListener(this)).show();
            } else {
                DialogHelper.createRetryDialog((WelleliaActivity) adapter.context, new RetryRemoveClickListener(this),
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).show();
            }
        }
    }
}
