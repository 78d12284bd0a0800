/*
 * Fetches an image over HTTP on a new thread and posts the outcome, as an ImageResult plus a
 * bitmap, to the main thread through one Handler. saveImage and loadBitmap are separate,
 * synchronous file steps that store and read PNG files in the app's private files directory. A
 * bitmap from downloadImage can be passed to saveImage under a file name and read back later with
 * loadBitmap under the same name. Every failure is logged and turned into a result value or a null
 * bitmap, never thrown to the caller.
 */
package com.wellelia.wakanimapp.test.downloads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches show and episode artwork and keeps it in the app files directory, so the download
 * screens and notifications can show it offline.
 */
public class ImageDownloader {

    private static final String TAG = "ImageDownloader";

    public enum ImageResult {
        OK,
        INVALID_URL,
        NETWORK_ERROR,
        DECODE_ERROR
    }

    /**
     * Bound to the main looper, so every callback runs on the main thread whichever thread posts
     * it.
     */
    private final Handler mainHandler;

    public ImageDownloader(Context context) {
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Fetches the image on a background thread and hands the decoded bitmap to the callback on the
     * main thread.
     */
    public void downloadImage(final String url, final ImageCallback callback) {
        // Even a missing URL is answered through the handler, so the callback never runs inside
        // downloadImage itself.
        if (url == null || url.isEmpty()) {
            mainHandler.post(() -> callback.onImageResult(ImageResult.INVALID_URL, null));
            return;
        }

        new Thread(() -> {
            ImageResult result;
            Bitmap bitmap = null;
            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // Each timeout is 15 s, so a stalled server fails with NETWORK_ERROR after at most
                // about 15 s to connect plus 15 s per stalled read.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.setInstanceFollowRedirects(true);

                // Reading the response code performs the request; a status outside 200 to 299,
                // such as 404 or 500, is reported as NETWORK_ERROR and the body is not read.
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    Log.e(TAG, "Failed to download image " + url + " - HTTP " + code);
                    result = ImageResult.NETWORK_ERROR;
                } else {
                    try (InputStream inputStream = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    }
                    // decodeStream returns null for data it cannot decode, for example an HTML
                    // error page sent with status 200.
                    result = bitmap != null ? ImageResult.OK : ImageResult.DECODE_ERROR;
                }
            } catch (java.net.MalformedURLException e) {
                Log.e(TAG, "Invalid image url : " + url);
                result = ImageResult.INVALID_URL;
            } catch (Exception e) {
                Log.e(TAG, "Failed to download image " + url + " - " + e.getMessage());
                result = ImageResult.NETWORK_ERROR;
            } finally {
                // Runs on success and on every failure, so the connection is released in each
                // case.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Copies into final locals, because the lambda can only capture effectively final
            // variables.
            final ImageResult finalResult = result;
            final Bitmap finalBitmap = bitmap;
            mainHandler.post(() -> callback.onImageResult(finalResult, finalBitmap));
        }, "ImageDownloader").start();
    }

    /**
     * Writes the bitmap as PNG into the app files directory under fileName.
     */
    public void saveImage(Context context, Bitmap bitmap, String fileName) {
        if (bitmap == null || fileName == null) {
            return;
        }

        // MODE_PRIVATE replaces any existing file with the same name instead of appending to it.
        try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch (Exception e) {
            Log.e(TAG, "Failed to save image " + fileName + " - " + e.getMessage());
        }
    }

    /**
     * Reads an image saved by saveImage; null when the file is missing or cannot be decoded.
     */
    public Bitmap loadBitmap(Context context, String fileName) {
        if (fileName == null) {
            return null;
        }

        // A missing file throws FileNotFoundException and ends in the null return below.
        try (FileInputStream fis = context.openFileInput(fileName)) {
            return BitmapFactory.decodeStream(fis);
        } catch (Exception e) {
            Log.d(TAG, "No stored image " + fileName);
            return null;
        }
    }
}
