package com.wellelia.wakanimapp.common.models;

import java.util.ArrayList;
import java.util.Date;

/**
 * A show of the catalogue.
 */
public class CatalogueShow extends GsonParcelable {

    public static final Creator<CatalogueShow> CREATOR = creator(CatalogueShow.class);

    private int idShowItem;
    private Integer redirectToShowItem;
    private String name;
    private Float rating;
    private Date startProduction;
    private ArrayList<PublicGenre> genres;
    private Classification classification;
    private boolean followedByMe;
    private String image;
    private String imageHQ;

    public int getIdShowItem() {
        return idShowItem;
    }

    /**
     * The show to open instead of this one: null or -1 when there is none.
     */
    public Integer getRedirectToShowItem() {
        return redirectToShowItem;
    }

    public String getName() {
        return name;
    }

    public Float getRating() {
        return rating;
    }

    public Date getStartProduction() {
        return startProduction;
    }

    public ArrayList<PublicGenre> getGenres() {
        return genres;
    }

    public Classification getClassification() {
        return classification;
    }

    public boolean isFollowedByMe() {
        return followedByMe;
    }

    public void setFollowedByMe(boolean followedByMe) {
        this.followedByMe = followedByMe;
    }

    public String getTrueImageUrl() {
        return ModelUrls.absolute(image);
    }

    /**
     * The high quality poster, or the standard one when the show has none; with forceHttps an
     * "http://" link is turned into "https://".
     */
    public String getTrueHQImageUrl(boolean forceHttps) {
        String url = ModelUrls.absolute(imageHQ != null && !imageHQ.isEmpty() ? imageHQ : image);
        if (forceHttps && url != null && url.startsWith("http://")) {
            url = "https://" + url.substring("http://".length());
        }
        return url;
    }

    /**
     * The age classification of a show.
     */
    public static class Classification {

        private String name;

        public String getName() {
            return name;
        }
    }
}
