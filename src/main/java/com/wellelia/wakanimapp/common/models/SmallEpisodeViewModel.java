/*
 * Parcelable data for one episode card. It carries both a show id and an embedded show, along with
 * availability flags and tags, and is read only through getters. As in the collection episode
 * item, the image path becomes an absolute URL on read. Here, however, the duration and play time
 * are both boxed and may be null, while the episode number is a plain int that defaults to 0.
 */
package com.wellelia.wakanimapp.common.models;

import java.util.ArrayList;

/**
 * An episode card of the watchlist and the home carousels, with its show. Play time and duration
 * are in seconds.
 */
public class SmallEpisodeViewModel extends GsonParcelable {

    public static final Creator<SmallEpisodeViewModel> CREATOR = creator(SmallEpisodeViewModel.class);

    private int episodeId;
    /**
     * Kept apart from the embedded show, so the id can still be read when show is null.
     */
    private int showId;
    private CatalogueShow show;
    private int episodeNumber;
    private Integer playTime;
    /**
     * Boxed here, unlike the int duration of PublicCollectionEpisodeItem, so code that works out
     * watch progress from it must check for null.
     */
    private Integer duration;
    private ArrayList<Tags> tags;
    private String image;
    private boolean dtrAvailable;
    private boolean alreadyBought;
    private boolean haveFree;
    private boolean haveSVOD;

    public int getEpisodeId() {
        return episodeId;
    }

    public int getShowId() {
        return showId;
    }

    public CatalogueShow getShow() {
        return show;
    }

    public int getEpisodeNumber() {
        return episodeNumber;
    }

    public Integer getPlayTime() {
        return playTime;
    }

    public Integer getDuration() {
        return duration;
    }

    public ArrayList<Tags> getTags() {
        return tags;
    }

    public String getTrueImageUrl() {
        return ModelUrls.absolute(image);
    }

    public boolean isDtrAvailable() {
        return dtrAvailable;
    }

    public boolean isAlreadyBought() {
        return alreadyBought;
    }

    public boolean isHaveFree() {
        return haveFree;
    }

    public boolean isHaveSVOD() {
        return haveSVOD;
    }
}
