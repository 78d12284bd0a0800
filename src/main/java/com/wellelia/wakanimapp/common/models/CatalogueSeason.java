/*
 * Plain Gson model of a season. Unlike the episode and show models it is not parcelable, so it
 * travels only nested inside a parcelled parent's JSON.
 */
package com.wellelia.wakanimapp.common.models;

import java.util.ArrayList;
import java.util.Date;

/**
 * A season of a show, with its episodes.
 */
public class CatalogueSeason {

    private int idSeason;
    private String name;
    private int adaptationType;
    private Date startDate;
    private boolean active;
    private int nbTotalEpisodes;
    /**
     * These are plain CatalogueEpisodeItem entries without show or season objects, and the list is
     * null when the JSON carries none.
     */
    private ArrayList<CatalogueEpisodeItem> episodes;

    public int getIdSeason() {
        return idSeason;
    }

    public String getName() {
        return name;
    }

    public int getAdaptationType() {
        return adaptationType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public boolean isActive() {
        return active;
    }

    public int getNbTotalEpisodes() {
        return nbTotalEpisodes;
    }

    public ArrayList<CatalogueEpisodeItem> getEpisodes() {
        return episodes;
    }
}
