/*
 * Gson model pairing a playlist name with its shows; the series list is null when the JSON lacks
 * it.
 */
package com.wellelia.wakanimapp.common.models;

import java.util.ArrayList;

/**
 * A named list of shows.
 */
public class CuratedPlaylist {

    private String name;
    private ArrayList<CatalogueShow> series;

    public String getName() {
        return name;
    }

    public ArrayList<CatalogueShow> getSeries() {
        return series;
    }
}
