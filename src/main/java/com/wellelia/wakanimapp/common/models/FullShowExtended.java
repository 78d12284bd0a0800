/*
 * Show detail model that adds a synopsis, a spotlight, seasons and watching progress to
 * CatalogueShow. It keeps the JSON parcel path through its own CREATOR. Its seasons nest plain
 * episode items, while nextEpisodeToSee carries its own season.
 */
package com.wellelia.wakanimapp.common.models;

import java.util.ArrayList;
import java.util.Date;

/**
 * A show with its details, seasons and the user's progress in it.
 */
public class FullShowExtended extends CatalogueShow {

    /**
     * Own CREATOR, so a parcel comes back as this type instead of being parsed as a plain
     * CatalogueShow.
     */
    public static final Creator<FullShowExtended> CREATOR = creator(FullShowExtended.class);

    private String synopsis;
    private int nbSeasons;
    private String spotLight;
    private Date spotLightEnd;
    /**
     * Two separate server flags; Gson leaves either at false when the JSON lacks it.
     */
    private boolean continueWatching;
    private boolean continueWatchingNextEpisode;
    private int progressNextEpisode;
    private NextEpisode nextEpisodeToSee;
    private ArrayList<CatalogueSeason> seasons;
    private String chromeCastSessionToken;

    public String getSynopsis() {
        return synopsis;
    }

    public int getNbSeasons() {
        return nbSeasons;
    }

    public String getSpotLight() {
        return spotLight;
    }

    public Date getSpotLightEnd() {
        return spotLightEnd;
    }

    public boolean isContinueWatching() {
        return continueWatching;
    }

    public boolean isContinueWatchingNextEpisode() {
        return continueWatchingNextEpisode;
    }

    /**
     * Progress in the next episode to see, 0 to 100.
     */
    public int getProgressNextEpisode() {
        return progressNextEpisode;
    }

    public NextEpisode getNextEpisodeToSee() {
        return nextEpisodeToSee;
    }

    public ArrayList<CatalogueSeason> getSeasons() {
        return seasons;
    }

    public String getChromeCastSessionToken() {
        return chromeCastSessionToken;
    }
}
