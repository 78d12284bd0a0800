/*
 * Picks one video and one audio track from a prepared DownloadHelper, pins them as the download's
 * track selection, fetches an offline DRM license for DASH content, and then queues and records
 * the download. onPrepared walks every period, group and track once. It keeps the winning indices
 * in local variables and writes the chosen heights, widths and bitrates straight into the shared
 * WakaDownloadData. The chosen groups then become per-renderer selection overrides on the period
 * that holds the video pick. Each failure goes through WakaDownloader.reportError and returns
 * before anything is queued. On success the entry is tracked before the service is asked to add
 * it, and metadata is saved before reportSuccess runs.
 */
package com.wellelia.wakanimapp.test.downloads;

import android.content.Context;
import android.media.MediaDrm;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.util.Util;
import com.wellelia.wakanimapp.test.downloads.models.WakaDownloadData;

import java.io.IOException;

import app.downloads.notify.DownloadEntry;
import app.downloads.notify.DownloadEventListener;

/**
 * Handed to DownloadHelper.prepare by WakaDownloader.startDownload. It keeps the downloader, the
 * episode's data and the caller's listener for the whole preparation.
 */
class DownloadPrepareCallback implements DownloadHelper.Callback {

  final WakaDownloader downloader;
  final WakaDownloadData data;
  final Context context;
  final DownloadEventListener callback;

  DownloadPrepareCallback(WakaDownloader downloader, WakaDownloadData data, Context context, DownloadEventListener callback) {
    this.downloader = downloader;
    this.data = data;
    this.context = context;
    this.callback = callback;
  }

  @Override
  public void onPrepared(@NonNull DownloadHelper helper) {

    // downloadQuality is used as a target height in pixels, and 0 means HD, in which case the
    // target comes from the screen.
    int videoHeightStandard = data.downloadQuality;
    boolean isHD = videoHeightStandard == 0;

    if (isHD) {
      // Use the smallest screen dimension as the preferred video height.
      WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      DisplayMetrics metrics = new DisplayMetrics();
      display.getMetrics(metrics);
      int screenHeight = metrics.heightPixels;
      int screenWidth = metrics.widthPixels;
      // Taking the minimum makes the result independent of orientation: a 2340x1080 display gives
      // 1080 whether it is held in portrait or landscape.
      videoHeightStandard = Math.min(screenHeight, screenWidth);
    }

    Log.d(WakaDownloader.tag, "Preferred video height to download : " + videoHeightStandard);

    // A value of -1 or null means nothing has been chosen yet. The group and track indices are
    // needed later to rebuild selection overrides, and the period indices are needed for logging
    // and replaceTrackSelections.
    int targetPeriodIndex = -1;
    TrackGroup targetVideoTrackGroup = null;
    int targetVideoTrackGroupIndex = -1;
    int targetGroupVideoTrackIndex = -1;
    Format targetVideoFormat = null;
    TrackGroup targetAudioTrackGroup = null;
    int targetAudioPeriodIndex = -1;
    int targetAudioTrackGroupIndex = -1;
    int targetGroupAudioTrackIndex = -1;
    Format targetAudioFormat = null;

    // Starts from the context's default parameters. Only the video and audio overrides set below
    // are added to them.
    DefaultTrackSelector.ParametersBuilder parametersBuilder = new DefaultTrackSelector.ParametersBuilder(context);

    for (int periodIndex = 0; periodIndex < helper.getPeriodCount(); ++periodIndex) {

      // Scroll the trackGroup of this period.
      TrackGroupArray mappedTrackGroupArray = helper.getTrackGroups(periodIndex);

      for (int groupIndex = 0; groupIndex < mappedTrackGroupArray.length; groupIndex++) {

        TrackGroup trackGroup = mappedTrackGroupArray.get(groupIndex);

        for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {

          Format format = trackGroup.getFormat(trackIndex);

          Log.d(WakaDownloader.tag, "(" + periodIndex + "/" + groupIndex + "/" + trackIndex + ") Track Key Id: " + format.id + " type: " + format.containerMimeType + " bitrate: " + format.bitrate + " height: " + format.height + " width: " + format.width);

          // A track counts as audio when its container MIME type contains audio/mp4 or its
          // lowercased id contains aac_und_. Every other track, text tracks included, falls into
          // the video branch.
          boolean isTrackAudioMetadata = format.containerMimeType != null && format.containerMimeType.contains("audio/mp4");
          boolean isTrackAudioDolbyDigitalPlus = format.id != null && format.id.toLowerCase().contains("aac_und_");

          boolean isTrackAudio = isTrackAudioMetadata || isTrackAudioDolbyDigitalPlus;

          if (isTrackAudio) {

            // Keep the audio track with the highest bitrate.
            if (targetAudioFormat == null || data.audioBitrate < format.bitrate) {
              // The comparison runs against data.audioBitrate, which is overwritten on each pick,
              // so ties keep the earlier track. For bitrates 96000, 128000 and 128000, the second
              // track wins.
              targetAudioTrackGroup = trackGroup;
              targetAudioTrackGroupIndex = groupIndex;
              targetGroupAudioTrackIndex = trackIndex;
              targetAudioFormat = format;
              targetAudioPeriodIndex = periodIndex;
              data.audioBitrate = format.bitrate;
            }

          } else {

            // In HD mode any track taller than 720 pixels is dropped, whatever the screen-derived
            // target is. A target of 1080 therefore lands on the tallest remaining track at or
            // under 720.
            if (isHD && format.height > 720) {
              continue; // not desired height
            }

            // The first candidate that passes the height filter is taken. A later one replaces it
            // only when its distance to the target is smaller than the current pick's distance to
            // the target; ties keep the current pick.
            if (targetVideoFormat != null && Math.abs(videoHeightStandard - format.height) >= Math.abs(videoHeightStandard - data.videoHeight)) {
              continue; // the delta between standard and this stream's size are not lower than current delta, not desired height.
            }

            // data.videoHeight doubles as the running best for the distance test above. Example
            // with target 480 and heights 360, 720, 540 in that order: 360 is taken (distance
            // 120), 720 is skipped (240 is not below 120), and 540 replaces 360 (60 is below 120).
            data.videoHeight = format.height;
            data.videoWidth = format.width;
            data.videoBitrate = format.bitrate;

            targetVideoTrackGroup = trackGroup;
            targetVideoTrackGroupIndex = groupIndex;
            targetGroupVideoTrackIndex = trackIndex;
            targetVideoFormat = format;
            // The overrides below are applied on the period of the video pick, not on
            // targetAudioPeriodIndex.
            targetPeriodIndex = periodIndex;
          }
        }
      }
    }

    if (targetVideoFormat != null) {
      Log.d(WakaDownloader.tag, "Selected video track : (" + targetPeriodIndex + "/" + targetVideoTrackGroupIndex + "/" + targetGroupVideoTrackIndex + ") height: " + data.videoHeight + ", width: " + data.videoWidth + ", bitrate:" + data.videoBitrate);
    }

    if (targetAudioFormat != null) {
      Log.d(WakaDownloader.tag, "Selected audio track : (" + targetAudioPeriodIndex + "/" + targetAudioTrackGroupIndex + "/" + targetGroupAudioTrackIndex + ") bitrate: " + data.audioBitrate);
    }


    // Both a video and an audio pick are required. If either is missing, the error is reported and
    // nothing is queued or saved.
    if (targetAudioFormat == null || targetVideoFormat == null) {
      downloader.reportError(callback, "Failed to launch download : missing audio or video track key.", data);
      return;
    }

    // The mapped info of the video pick's period supplies the renderer indices that the overrides
    // are keyed by.
    MappingTrackSelector.MappedTrackInfo mappedTracks = helper.getMappedTrackInfo(targetPeriodIndex);

    // Each renderer gets a TrackGroupArray holding just the chosen group. That is why the
    // override's group index is 0 and its track index is the one found above.
    for (int i = 0; i < mappedTracks.getRendererCount(); i++) {
      int rendererType = mappedTracks.getRendererType(i);

      TrackGroupArray trackGroupArray;
      DefaultTrackSelector.SelectionOverride selectionOverride;

      if (rendererType == C.TRACK_TYPE_VIDEO) {
        trackGroupArray = new TrackGroupArray(targetVideoTrackGroup);
        selectionOverride = new DefaultTrackSelector.SelectionOverride(0, targetGroupVideoTrackIndex);
      } else if (rendererType == C.TRACK_TYPE_AUDIO) {
        trackGroupArray = new TrackGroupArray(targetAudioTrackGroup);
        selectionOverride = new DefaultTrackSelector.SelectionOverride(0, targetGroupAudioTrackIndex);
      } else {
        // Renderers of any other type get no override and keep the default selection.
        continue;
      }

      parametersBuilder.setSelectionOverride(i, trackGroupArray, selectionOverride);
    }

    DefaultTrackSelector.Parameters trackSelectorParameters = parametersBuilder.build();

    // Clears the selections the helper made for that period and selects again with these
    // parameters, so the request built below holds only the pinned tracks.
    helper.replaceTrackSelections(targetPeriodIndex, trackSelectorParameters);
    Object manifest = helper.getManifest();

    // Only DASH manifests get a license. For any other manifest the block is skipped, and the
    // download is queued with no license fields set.
    if (manifest instanceof DashManifest) {
      try {

        // Blocks on network I/O. On success it writes the keyset id, acquisition time, durations
        // and expiration type into data, and the later saveDownloadData persists them.
        downloader.acquireDrmLicense(data, data.token, data.userId, data.kid, data.forge, (DashManifest) manifest);

      } catch (UnsupportedDrmException caught) {
        downloader.reportError(callback, "Unsupported DRM Exception." + caught.getMessage(), data);
        caught.printStackTrace();
        return;
      } catch (DrmSession.DrmSessionException caught) {
        downloader.reportError(callback, "Session drm exception." + caught.getMessage(), data);
        caught.printStackTrace();
        return;
      } catch (IOException caught) {
        downloader.reportError(callback, "Failed to get drm license. Failed to get manifest." + caught.getMessage(), data);
        caught.printStackTrace();
        return;
      } catch (Exception caught) {
        String errorMessage = "An unknown exception occurred while getting a DRM license. " + caught.getMessage();

        // MediaDrm.MediaDrmStateException exists only from API 21, so the instanceof test is
        // guarded by the SDK check.
        if (Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          if (caught instanceof MediaDrm.MediaDrmStateException) {
            errorMessage = "An exception occurred with MediaDRM. " + caught.getMessage();
          }
        }

        downloader.reportError(callback, errorMessage, data);
        caught.printStackTrace();
        return;
      }
    }

    // The episode id becomes the request id. onDownloadChanged, onDownloadRemoved,
    // receiveAddDownload and loadTrackedDownloads each parse it back with Integer.parseInt.
    DownloadRequest downloadRequest = helper.getDownloadRequest(String.valueOf(data.episodeId), null);

    // The entry must be tracked before the add is sent. receiveAddDownload finds the storage type
    // through getDownloadData, and saveDownloadMetadata writes only for tracked episodes. The null
    // Download is filled in by onDownloadChanged.
    downloader.trackedDownloads.put(data.episodeId, new DownloadEntry(data, null, downloadRequest));
    WakaDownloadService.sendAddDownload(context, downloadRequest);

    // The save is posted to the downloader's handler thread, so it completes after reportSuccess
    // has been called.
    downloader.saveDownloadData(data);
    downloader.reportSuccess(callback, data);

  }

  @Override
  public void onPrepareError(@NonNull DownloadHelper helper, @NonNull IOException e) {
    // No entry is tracked on this path, so a later startNewDownload for the same episode passes
    // the duplicate check.
    downloader.reportError(callback, "Failed to download episode." + e.getMessage(), data);
  }

}
