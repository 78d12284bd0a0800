/*
 * Handles the episode stream reply that WelleliaActivity.fetchEpisodeDownloadInfo requests before
 * an offline download. On OK it parses the JSON into CatalogueEpisodeItemExtendedInformation and
 * starts the download chain through downloadEpisode. A parse failure, or anything downloadEpisode
 * throws, leads to a retry dialog. Failure codes show a geo-restriction dialog or the same retry
 * dialog. The retry button is RetryDownloadClickListener, which reads episodeId and
 * renewalCallback from this object.
 */
package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.wellelia.wakanimapp.common.adapter.GsonUTCDateAdapter;
import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.test.welleliaWebclient.ResultCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

import java.util.Date;

import app.downloads.notify.RenewalCallback;
import app.dialogs.DialogHelper;

class EpisodeInfoCallback implements ResultCallback {
    final WelleliaActivity activity;
    final int episodeId;
    final RenewalCallback renewalCallback;
    final boolean userHasBought;

    EpisodeInfoCallback(WelleliaActivity activity, int episodeId, RenewalCallback renewalCallback,
                        boolean userHasBought) {
        this.activity = activity;
        this.episodeId = episodeId;
        this.renewalCallback = renewalCallback;
        this.userHasBought = userHasBought;
    }

    @Override
    public void onResult(ResultCode code, String statusMessage, String responseData) {
        if (activity != null && !activity.isFinishing()) {
            AlertDialog.Builder errorDialog;

            if (code == ResultCode.OK) {
                try {
                    GsonBuilder gBuild = new GsonBuilder();
                    Gson gson = gBuild.registerTypeAdapter(Date.class, new GsonUTCDateAdapter()).create();

                    // Dates in the reply are read through GsonUTCDateAdapter. A null responseData
                    // throws on toString() and ends in the retry dialog.
                    CatalogueEpisodeItemExtendedInformation item =
                            gson.fromJson(responseData.toString(), CatalogueEpisodeItemExtendedInformation.class);

                    activity.downloadEpisode(item, userHasBought, renewalCallback);
                } catch (Exception ex) {
                    if (ex.getLocalizedMessage() != null) {
                        Log.e("VideoBrowserActivity", ex.getLocalizedMessage());
                    }
                    createRetryDialog().show();
                }
            } else if(code != ResultCode.NETWORK_BAD_REQUEST) {
                if (code == ResultCode.NETWORK_IS_GEORESTRICTED) {
                    errorDialog = DialogHelper.createGeoRestrictedDialog(
                        activity, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                } else {
                    errorDialog = createRetryDialog();
                }

                errorDialog.show();
            }
        }
    }

    /** The retry dialog: retry restarts the download through requestDownload, cancel only closes. */
    private AlertDialog.Builder createRetryDialog() {
        // Returns only the builder, so each caller decides when to show it. Retry goes through
        // requestDownload, which passes false as userHasBought.
        return DialogHelper.createRetryDialog(activity,
            new RetryDownloadClickListener(this),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
    }
}
