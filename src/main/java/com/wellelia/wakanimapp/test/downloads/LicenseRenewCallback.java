/*
 * Renews the offline DRM license of an already downloaded episode once DownloadHelper has loaded
 * its manifest. onPrepared passes the manifest to WakaDownloader.acquireDrmLicense, which rewrites
 * the license fields of the shared WakaDownloadData. Each failure is reported and returns before
 * anything is saved. After a successful license the new token replaces data.token, the data is
 * saved, listeners are told, and the caller's success callback runs.
 */
package com.wellelia.wakanimapp.test.downloads;

import android.media.MediaDrm;
import android.os.Build;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;

import java.io.IOException;

import app.ui.fragments.BoolConstants;
import app.downloads.notify.DownloadEventListener;

class LicenseRenewCallback implements DownloadHelper.Callback {

  final WakaDownloader downloader;
  final WakaDownloadData data;
  final String token;
  final DownloadEventListener callback;

  LicenseRenewCallback(WakaDownloader downloader, WakaDownloadData data, String token, DownloadEventListener callback) {
    this.downloader = downloader;
    this.data = data;
    this.token = token;
    this.callback = callback;
  }

  @Override
  public void onPrepared(@NonNull DownloadHelper helper) {

    try {

      // If the manifest is not a DashManifest, the cast throws ClassCastException. The generic
      // Exception branch below catches it and reports it as an unknown exception.
      downloader.acquireDrmLicense(data, token, data.userId, data.kid, data.forge, (DashManifest) helper.getManifest());

    } catch (UnsupportedDrmException caught) {
      downloader.reportError(callback, "Unsupported DRM Exception." + caught.getMessage(), data);
      caught.printStackTrace();
      return;
    } catch (DrmSession.DrmSessionException caught) {
      downloader.reportError(callback, "Session drm exception." + caught.getMessage(), data);
      caught.printStackTrace();
      return;
    } catch (IOException caught) {
      downloader.reportError(callback, "Failed to renew drm license. Failed to get manifest." + caught.getMessage(), data);
      caught.printStackTrace();
      return;
    } catch (Exception caught) {
      String errorMessage = "An unknown exception occurred while getting a DRM license. " + caught.getMessage();

      if (Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if (caught instanceof MediaDrm.MediaDrmStateException) {
          errorMessage = "An exception occurred with MediaDRM. " + caught.getMessage();
        }
      }

      downloader.reportError(callback, errorMessage, data);
      caught.printStackTrace();

      // Crash reporting runs only in non-debug builds and only for this unexpected-exception
      // branch.
      if (!BoolConstants.DEBUG) {
        FirebaseCrashlytics.getInstance().recordException(caught);
      }

      return;
    }

    // The token is stored only after the license succeeds, so a failed renewal leaves the previous
    // token in place.
    data.token = token;

    downloader.saveDownloadData(data);
    // hadNotification is false, so listeners hear of the new license without updateService
    // touching notifications or the service.
    downloader.notifyDownloadChanged(data, null, false);
    downloader.reportSuccess(callback, data);

  }

  @Override
  public void onPrepareError(@NonNull DownloadHelper helper, @NonNull IOException e) {
    // No license fields were changed on this path, so the stored data stays as it was.
    downloader.reportError(callback, "Failed to prepare our dash manifest." + e.getMessage(), data);
    e.printStackTrace();
  }

}
