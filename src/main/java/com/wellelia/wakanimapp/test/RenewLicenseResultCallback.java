/*
 * StatusCallback for a license renewal started from RenewLicenseClickListener. On OK, and only
 * while the host activity is alive, it restarts playback with the owner's saved arguments and then
 * dismisses the expired-license dialog. Any other code leaves the dialog open and does nothing.
 */
package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;

import com.wellelia.wakanimapp.test.welleliaWebclient.StatusCallback;
import com.wellelia.wakanimapp.test.welleliaWebclient.WelleliaWebClient.ResultCode;

class RenewLicenseResultCallback implements StatusCallback {
    final RenewLicenseClickListener owner;
    final DialogInterface dialog;

    RenewLicenseResultCallback(RenewLicenseClickListener owner, DialogInterface dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onStatus(ResultCode code) {
        if (code == ResultCode.OK) {
            if (owner.hostActivity != null && !owner.hostActivity.isFinishing()) {
                owner.activity.playEpisode(owner.hostActivity, owner.episodeId, owner.position,
                        owner.duration, owner.tags, owner.userHasBought, owner.allowFree, owner.allowPreview);
                dialog.dismiss();
            }
        }
    }
}
