/*
 * Gson model of the episode to resume in a show, nested in FullShowExtended. Unlike
 * CatalogueEpisodeItem, its ids and number are primitive ints, so a missing value reads as 0
 * instead of null. It also carries its season object itself.
 */
package com.wellelia.wakanimapp.common.models;

import java.util.ArrayList;

/**
 * The episode of a show the user should watch next, with its season.
 */
public class NextEpisode {

    private int episodeId;
    private int episodeNumber;
    private int playTime;
    private int duration;
    private ArrayList<Tags> tags;
    private boolean alreadyBought;
    private boolean haveFree;
    private boolean haveSVOD;
    private CatalogueSeason season;

    public int getEpisodeId() {
        return episodeId;
    }

    public int getEpisodeNumber() {
        return episodeNumber;
    }

    public int getPlayTime() {
        return playTime;
    }

    public int getDuration() {
        return duration;
    }

    public ArrayList<Tags> getTags() {
        return tags;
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

    public CatalogueSeason getSeason() {
        return season;
    }
}
