package com.wellelia.wakanimapp.common.models;

/**
 * A finished offline download, reported to the server. The field names are the JSON names.
 */
public class DtrDownloadCompletedModel {
    public String DeviceName;
    public int EpisodeId;
    public int Quality;
    public long TotalSize;
}
