/*
 * Positive button of the expired-license dialog that playEpisode shows for a completed download
 * whose license status is 2. It keeps the playback arguments so that, once the renewal reports OK,
 * RenewLicenseResultCallback can call playEpisode again and close this dialog. The renewal runs on
 * hostActivity, the activity playback was started from. The replay goes through activity, the
 * instance that built the dialog.
 */
package com.wellelia.wakanimapp.test;

import android.app.Activity;
import android.content.DialogInterface;

import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;

import java.util.ArrayList;

import app.downloads.notify.RenewalCallback;

class RenewLicenseClickListener implements DialogInterface.OnClickListener {
    final WelleliaActivity activity;
    final Activity hostActivity;
    /**
     * Download entry found by playEpisode. Its episodeId is the one renewed, and a null entry
     * makes the click do nothing.
     */
    final WakaDownloadData download;
    final int episodeId;
    final int position;
    final int duration;
    final ArrayList tags;
    final boolean userHasBought;
    final boolean allowFree;
    final boolean allowPreview;

    RenewLicenseClickListener(WelleliaActivity activity, Activity hostActivity, WakaDownloadData download, int episodeId,
                         int position, int duration, ArrayList tags, boolean userHasBought, boolean allowFree,
                         boolean allowPreview) {
        this.activity = activity;
        this.hostActivity = hostActivity;
        this.download = download;
        this.episodeId = episodeId;
        this.position = position;
        this.duration = duration;
        this.tags = tags;
        this.userHasBought = userHasBought;
        this.allowFree = allowFree;
        this.allowPreview = allowPreview;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Skipped when the host is finishing or there is no download. The host must be a
        // WelleliaActivity, and the renewal result itself is ignored.
        if (hostActivity != null && !hostActivity.isFinishing() && download != null) {
            ((WelleliaActivity) hostActivity).renewLicense(download.episodeId,
                new RenewLicenseResultCallback(this, dialog),
                new RenewalCallback() {
                    @Override
                    public void onResult(boolean success, String err, WakaDownloadData data) {
                        // do nothing
                    }
                });
        }
    }
}
