/*
 * First image stage of the offline download chain that WelleliaActivity.downloadEpisode starts. It
 * receives the show image, saves it as a PNG and asks the same ImageDownloader for the episode
 * image, passing itself to DownloadEpisodeImageCallback. Its final fields carry everything the
 * later stage and both retry listeners read: activity, episode info, storage flag, purchase state
 * and renewal callback. Nothing happens once the activity is null or finishing.
 */
package com.wellelia.wakanimapp.test;

import android.content.DialogInterface;
import android.graphics.Bitmap;

import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.test.downloads.ImageCallback;
import com.wellelia.wakanimapp.test.downloads.ImageDownloader;

import app.downloads.notify.RenewalCallback;
import app.dialogs.DialogHelper;

class DownloadShowImageCallback implements ImageCallback {
    final WelleliaActivity activity;
    final CatalogueEpisodeItemExtendedInformation info;
    final ImageDownloader imageDownloader;
    /**
     * STORAGE_INDEX preference value; DownloadEpisodeImageCallback treats 1 as a request for
     * external storage.
     */
    final int flags;
    final boolean userHasBought;
    final RenewalCallback renewalCallback;

    DownloadShowImageCallback(WelleliaActivity activity, CatalogueEpisodeItemExtendedInformation info,
                              ImageDownloader imageDownloader, int flags, boolean userHasBought, RenewalCallback renewalCallback) {
        this.activity = activity;
        this.info = info;
        this.imageDownloader = imageDownloader;
        this.flags = flags;
        this.userHasBought = userHasBought;
        this.renewalCallback = renewalCallback;
    }

    @Override
    public void onImageResult(ImageDownloader.ImageResult imageResult, Bitmap bitmap) {
        if (activity != null && !activity.isFinishing()) {
            if (imageResult == ImageDownloader.ImageResult.OK) {
                // Named by show id, so show 12 gives show-12.png; the name is handed on so the
                // download entry records it.
                final String showImageFile = "show-" + info.getShow().getIdShowItem() + ".png";
                imageDownloader.saveImage(activity, bitmap, showImageFile);
                imageDownloader.downloadImage(info.getTrueImageUrl(), new DownloadEpisodeImageCallback(this, showImageFile));
            } else {
                DialogHelper.createRetryDialog(activity, new RetryShowDownloadClickListener(this),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }
}
