/*
 * Describes one show of the collection as parcelable data: the show, its season count and the
 * seasons, each holding its episodes.
 */
package com.wellelia.wakanimapp.common.models;

import java.util.ArrayList;

/**
 * A show of the user's collection, with the seasons holding bought episodes.
 */
public class PublicCollectionModel extends GsonParcelable {

    /**
     * Built by the GsonParcelable helper for this class, because Android finds a parcelable's
     * rebuilder through a static field named CREATOR.
     */
    public static final Creator<PublicCollectionModel> CREATOR = creator(PublicCollectionModel.class);

    private FullShowExtended show;
    private int nbSeasons;
    private ArrayList<PublicCollectionSeason> seasons;

    public FullShowExtended getShow() {
        return show;
    }

    public int getNbSeasons() {
        return nbSeasons;
    }

    public ArrayList<PublicCollectionSeason> getSeasons() {
        return seasons;
    }
}
