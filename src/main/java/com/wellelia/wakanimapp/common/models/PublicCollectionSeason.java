/*
 * Plain data for one season of a collection show: its name, start date, active flag,
 * bought-episode count and episodes, read only through getters.
 */
package com.wellelia.wakanimapp.common.models;

import java.util.ArrayList;
import java.util.Date;

/**
 * A season of a collection show, with its episodes.
 */
public class PublicCollectionSeason {

    private String name;
    private Date startDate;
    private boolean active;
    /**
     * Stored as given, not counted from collectionEpisodes, so nothing here keeps the two in step.
     */
    private int nbTotalEpisodesBought;
    private ArrayList<PublicCollectionEpisodeItem> collectionEpisodes;

    public String getName() {
        return name;
    }

    public Date getStartDate() {
        return startDate;
    }

    public boolean isActive() {
        return active;
    }

    public int getNbTotalEpisodesBought() {
        return nbTotalEpisodesBought;
    }

    public ArrayList<PublicCollectionEpisodeItem> getCollectionEpisodes() {
        return collectionEpisodes;
    }
}
