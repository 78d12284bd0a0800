package com.wellelia.wakanimapp.test.downloads;

/**
 * Download settings persisted as Gson JSON in WakaDownload.settings by WakaDownloader.
 */
public class WakaDownloadSettings {

    /* True once the user paused all downloads; cleared by a new download, a retry or a resume. */
    public boolean paused;

    public WakaDownloadSettings() {
        paused = false;
    }
}
