/*
 * Gson-filled episode model that crosses Android components as a parcel holding its own JSON,
 * through the CREATOR that GsonParcelable builds. Its fields are only read back, and the image
 * path is made absolute on request.
 */
package com.wellelia.wakanimapp.common.models;

import java.util.ArrayList;

/**
 * An episode of a season of the catalogue. Play time and duration are in seconds.
 */
public class CatalogueEpisodeItem extends GsonParcelable {

    /**
     * Built for this exact class, so a parcel reads back as CatalogueEpisodeItem; subclasses
     * declare their own so that their extra fields survive.
     */
    public static final Creator<CatalogueEpisodeItem> CREATOR = creator(CatalogueEpisodeItem.class);

    /**
     * Boxed so that an id or number missing from the JSON stays null rather than reading as 0.
     */
    private Integer id;
    private Integer numero;
    private String metaTitle;
    private int playTime;
    private int duration;
    private ArrayList<Tags> tags;
    private String image;
    private boolean alreadyBought;
    private boolean havePremium;
    private boolean haveFree;
    private boolean haveSVOD;
    private boolean dtrAvailable;
    private boolean active;
    private boolean visibleForEndUser;

    public Integer getId() {
        return id;
    }

    public Integer getNumero() {
        return numero;
    }

    public String getMetaTitle() {
        return metaTitle;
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

    public String getTrueImageUrl() {
        return ModelUrls.absolute(image);
    }

    public boolean isAlreadyBought() {
        return alreadyBought;
    }

    public boolean isHavePremium() {
        return havePremium;
    }

    public boolean isHaveFree() {
        return haveFree;
    }

    public boolean isHaveSVOD() {
        return haveSVOD;
    }

    public boolean isDtrAvailable() {
        return dtrAvailable;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isVisibleForEndUser() {
        return visibleForEndUser;
    }
}
