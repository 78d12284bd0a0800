/*
 * Holds one episode of a collection season as parsed data, read only through getters and with no
 * setters. Apart from plain reads, it only turns the stored image path into an absolute URL. The
 * episode number and play time are boxed and may be null, while the duration is a plain int.
 */
package com.wellelia.wakanimapp.common.models;

import java.util.ArrayList;

/**
 * An episode of a collection season. Play time and duration are in seconds.
 */
public class PublicCollectionEpisodeItem {

    private int episodeId;
    /**
     * Boxed, so an episode given without a number stays null, and any caller that unboxes it must
     * check for null first.
     */
    private Integer episodeNumber;
    private String title;
    private String image;
    private Integer playTime;
    private int duration;
    private ArrayList<Tags> tags;
    private boolean bought;
    private boolean alreadyBought;
    private boolean dtrAvailable;
    private boolean haveFree;
    private boolean haveSVOD;
    private boolean active;

    public int getEpisodeId() {
        return episodeId;
    }

    public Integer getEpisodeNumber() {
        return episodeNumber;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The image field is never returned as it is stored; it always goes through ModelUrls.absolute
     * first.
     */
    public String getTrueImageUrl() {
        return ModelUrls.absolute(image);
    }

    public Integer getPlayTime() {
        return playTime;
    }

    public int getDuration() {
        return duration;
    }

    public ArrayList<Tags> getTags() {
        return tags;
    }

    public boolean isBought() {
        return bought;
    }

    public boolean isAlreadyBought() {
        return alreadyBought;
    }

    public boolean isDtrAvailable() {
        return dtrAvailable;
    }

    public boolean isHaveFree() {
        return haveFree;
    }

    public boolean isHaveSVOD() {
        return haveSVOD;
    }

    public boolean isActive() {
        return active;
    }
}
