/*
 * Second image stage of the offline download chain that WelleliaActivity.downloadEpisode starts.
 * After DownloadShowImageCallback has saved the show image, this class receives the episode image,
 * saves it, builds a WakaDownloadData entry and hands it to WakaDownloader. The activity, episode
 * info, storage flag, purchase state and renewal callback are all read through the show stage it
 * holds. Download events then reach the caller's RenewalCallback through DownloadResultCallback. A
 * failed image fetch offers a retry that restarts the chain from the show image.
 */
package com.wellelia.wakanimapp.test;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.wellelia.wakanimapp.test.downloads.ImageCallback;
import com.wellelia.wakanimapp.test.downloads.ImageDownloader;
import com.wellelia.wakanimapp.test.downloads.WakaDownloader;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;

import app.dialogs.DialogHelper;
import prefs.PrefKeys;

class DownloadEpisodeImageCallback implements ImageCallback {
    final DownloadShowImageCallback show;
    /**
     * File name the show stage saved the show image under. It is stored in the download entry next
     * to the episode poster name.
     */
    final String showImageName;

    DownloadEpisodeImageCallback(DownloadShowImageCallback show, String showImageName) {
        this.show = show;
        this.showImageName = showImageName;
    }

    @Override
    // Saves the episode image and starts the episode download.
    public void onImageResult(ImageDownloader.ImageResult imageResult, Bitmap bitmap) {
        if (imageResult == ImageDownloader.ImageResult.OK) {
            String posterFileName = "episode-" + show.info.getId() + ".png";
            show.imageDownloader.saveImage(show.activity, bitmap, posterFileName);

            // Use the external storage only when selected and available.
            WakaDownloader downloader = WakaDownloader.getInstance();
            // show.flags holds the STORAGE_INDEX preference read by downloadEpisode, and 1 asks
            // for external storage. External storage is used only when the downloader also reports
            // it ready, so flag 1 with storage not ready gives storageType 0.
            boolean writeAndReadEPermission = show.flags == 1;
            int storageType = writeAndReadEPermission && downloader.externalStorageReady ? 1 : 0;
            // Build the download entry
            WakaDownloadData data = WakaDownloadData.createFromCatalogueEpisodeItem(show.info, storageType, showImageName, posterFileName, show.userHasBought, 0, show.activity.currentUser.getUserId());

            // selected download quality
            SharedPreferences sharedPref = show.activity.getSharedPreferences(PrefKeys.PREFS_NAME, Context.MODE_PRIVATE);
            // Maps the saved quality index to a resolution height, so index 2 gives 720 and index
            // 0 gives 0. Values outside 0 to 3 leave downloadQuality as
            // createFromCatalogueEpisodeItem set it.
            switch (sharedPref.getInt(PrefKeys.QUALITY_INDEX, 0)) {
                case 0:
                    data.downloadQuality = 0;
                    break;
                case 1:
                    data.downloadQuality = 540;
                    break;
                case 2:
                    data.downloadQuality = 720;
                    break;
                case 3:
                    data.downloadQuality = 1080;
                    break;
            }

            downloader.startNewDownload(show.activity, data, new DownloadResultCallback(this));
        } else if (!show.activity.isFinishing()) {
            // Only this failure path checks whether the activity is finishing. Retry reruns
            // downloadEpisode from the show image.
            DialogHelper.createRetryDialog(show.activity,
                    new RetryEpisodeDownloadClickListener(this),
                    new DismissClickListener(this)).show();
        }
    }
}
