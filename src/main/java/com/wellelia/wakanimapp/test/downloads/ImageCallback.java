package com.wellelia.wakanimapp.test.downloads;

import android.graphics.Bitmap;

/**
 * Receives the result of ImageDownloader.downloadImage on the main thread. The bitmap is null
 * unless the result is OK.
 */
public interface ImageCallback {
    void onImageResult(ImageDownloader.ImageResult imageResult, Bitmap bitmap);
}
