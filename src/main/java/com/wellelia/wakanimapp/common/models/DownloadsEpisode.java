/*
 * Record of an episode saved for offline play. It is filled either through the empty constructor,
 * with fields set later, or through the full constructor. The fields are protected so subclasses
 * can set them. Only getDuration turns a missing value into a number.
 */
package com.wellelia.wakanimapp.common.models;

/**
 * A downloaded episode of the downloads screen. Duration and play time are in seconds, the file
 * size in bytes.
 */
public class DownloadsEpisode {

    protected String title;
    protected Integer numero;
    protected Integer duration;
    /**
     * long because a size in bytes can pass the int limit of 2,147,483,647, about 2.1 GB.
     */
    protected long filesize;
    protected String imageFileName;
    protected int id;
    protected Integer playTime;
    protected Integer epSeasonId;
    protected String epSeasonTitle;

    /**
     * Leaves every boxed field null and the primitives at 0 until they are set.
     */
    public DownloadsEpisode() {
    }

    /**
     * numero is taken as an int and boxed, so an episode built here always has a number. duration,
     * playTime and epSeasonId may still be null.
     */
    public DownloadsEpisode(String title, int numero, Integer duration, long filesize, String imageFileName, int id,
                            Integer playTime, Integer epSeasonId, String epSeasonTitle) {
        this.title = title;
        this.numero = numero;
        this.duration = duration;
        this.filesize = filesize;
        this.imageFileName = imageFileName;
        this.id = id;
        this.playTime = playTime;
        this.epSeasonId = epSeasonId;
        this.epSeasonTitle = epSeasonTitle;
    }

    public String getTitle() {
        return title;
    }

    public Integer getNumero() {
        return numero;
    }

    /**
     * The duration, or 0 when it is not known.
     */
    public int getDuration() {
        // Unboxing a null Integer would throw NullPointerException, so null maps to 0. getPlayTime
        // stays boxed, so its callers must check for null themselves.
        return duration != null ? duration : 0;
    }

    public long getFilesize() {
        return filesize;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public int getId() {
        return id;
    }

    public Integer getPlayTime() {
        return playTime;
    }

    public Integer getEpSeasonId() {
        return epSeasonId;
    }

    public String getEpSeasonTitle() {
        return epSeasonTitle;
    }
}
