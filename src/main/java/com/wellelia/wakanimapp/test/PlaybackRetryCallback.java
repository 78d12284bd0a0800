/*
 * Receives the reply to reactivateCollectionItem, which PlaybackUrlCallback sends when the stream
 * request came back NETWORK_FORBIDDEN. On OK it calls playEpisode again with the arguments saved
 * in the owner, using playActivity as the origin. Any other code shows a long toast with the
 * request failure text. Nothing runs once the owner's host activity is finishing.
 */
package com.wellelia.wakanimapp.test;

import android.widget.Toast;

import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

import toasts.ToastManager;
import wakanimapp.wakanimapp.R;

class PlaybackRetryCallback implements ResultCallback {
    final PlaybackUrlCallback owner;

    PlaybackRetryCallback(PlaybackUrlCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(ResultCode code, String statusMessage, String responseData) {
        if (!owner.hostActivity.isFinishing()) {
            if (code != ResultCode.OK) {
                ToastManager.getInstance().show(owner.activity.getApplicationContext(),
                        owner.activity.getApplicationContext().getResources().getString(R.string.dialog_request_fail_desc),
                        Toast.LENGTH_LONG);
                return;
            }
            owner.activity.playEpisode(owner.playActivity, owner.episodeId, owner.position, owner.duration, owner.tags, owner.userHasBought, owner.allowFree, owner.allowPreview);
        }
    }
}
