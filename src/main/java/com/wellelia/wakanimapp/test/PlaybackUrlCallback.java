/*
 * Handles the stream URL reply that WelleliaActivity.playEpisode requests when a connected cast
 * session exists. On OK it parses the episode, picks the stream that matches the viewer's rights,
 * adjusts the URL and hands it to castVideoWithOptions, which builds and loads the cast queue for
 * the whole show. NETWORK_IS_RESTRICTINGSHARING shows a dialog on the host activity.
 * NETWORK_FORBIDDEN asks the server to reactivate the collection item, and PlaybackRetryCallback
 * then replays playEpisode from the fields, which hold playEpisode's arguments for that replay.
 */
package com.wellelia.wakanimapp.test;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wellelia.wakanimapp.common.adapter.GsonUTCDateAdapter;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.User;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

import java.util.ArrayList;
import java.util.Date;

import app.dialogs.DialogHelper;

class PlaybackUrlCallback implements ResultCallback {
    final WelleliaActivity activity;
    final Activity hostActivity;
    final int episodeId;
    final Activity playActivity;
    final int position;
    final int duration;
    final ArrayList tags;
    final boolean userHasBought;
    final boolean allowFree;
    final boolean allowPreview;
    final User user;

    PlaybackUrlCallback(WelleliaActivity activity, Activity hostActivity, int episodeId,
                        Activity playActivity, int position, int duration, ArrayList tags,
                        boolean userHasBought, boolean allowFree, boolean allowPreview, User user) {
        this.activity = activity;
        this.hostActivity = hostActivity;
        this.episodeId = episodeId;
        this.playActivity = playActivity;
        this.position = position;
        this.duration = duration;
        this.tags = tags;
        this.userHasBought = userHasBought;
        this.allowFree = allowFree;
        this.allowPreview = allowPreview;
        this.user = user;
    }

    @Override
    public void onResult(ResultCode code, String statusMessage, String responseData) {
        if (activity != null && !activity.isFinishing()) {
            if (code == ResultCode.OK) {
                if (activity != null && !activity.isFinishing()) {
                    try {
                        GsonBuilder gBuild = new GsonBuilder();
                        Gson gson = gBuild.registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();

                        CatalogueEpisodeItemExtendedInformation item = gson.fromJson(responseData.toString(), CatalogueEpisodeItemExtendedInformation.class);

                        String streamUrl;

                        // Stream choice: a bought episode uses the premium stream; otherwise a
                        // valid SVOD account uses the SVOD stream; otherwise, including a null
                        // user, the free stream is used.
                        if (userHasBought) {
                            streamUrl = item.getEpisodePremiumStreaming();
                        } else if (user != null && user.isAccountValidSVOD()) {
                            streamUrl = item.getEpisodeSVODStreaming();
                        } else {
                            streamUrl = item.getEpisodeFreeStreaming();
                        }

                        // Adds audio-only=false inside the URL-encoded HLS format parameter. URLs
                        // without that exact encoded text pass through unchanged.
                        String fPlayUrl = streamUrl.replace("%28format%3Dm3u8-aapl%29",
                                "%28format%3Dm3u8-aapl%2Caudio-only%3Dfalse%29");
                        Uri playUrl = Uri.parse(fPlayUrl);

                        // The final true makes castVideoWithOptions return at once unless the cast
                        // session is still connected, and makes the queue load as soon as the show
                        // arrives.
                        activity.castVideoWithOptions(activity, playUrl, item.getId(), item.getShow().getIdShowItem(), item.getSubtitles(), true);
                    } catch (Exception ex) {
                        // Parse and cast errors are only logged; no dialog is shown to the user.
                        if (ex.getLocalizedMessage() != null) {
                            Log.e("VideoBrowserActivity", ex.getLocalizedMessage());
                        }
                    }
                }
            } else {
                if(code == ResultCode.NETWORK_IS_RESTRICTINGSHARING) {
                    DialogHelper.createRestrictedSharingDialog(hostActivity,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                    return;
                }
                // After reactivation, PlaybackRetryCallback calls playEpisode again, which
                // requests the stream once more.
                if(code == ResultCode.NETWORK_FORBIDDEN) {
                    activity.webClient.reactivateCollectionItem(episodeId, new PlaybackRetryCallback(this));
                    return;
                }
            }
        }
    }
}
