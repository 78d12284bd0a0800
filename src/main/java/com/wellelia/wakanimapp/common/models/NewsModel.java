/*
 * Gson model of one news article; every field comes from JSON and is returned unchanged. Unlike
 * the catalogue models, imageUrl is not passed through the absolute-URL helper.
 */
package com.wellelia.wakanimapp.common.models;

import java.util.Date;

/**
 * A news article.
 */
public class NewsModel {

    private int idArticle;
    private String title;
    private Date utcDateCreated;
    private String imageUrl;
    private String sourceUrl;
    private String article;
    private int typeActu;

    public int getIdArticle() {
        return idArticle;
    }

    public String getTitle() {
        return title;
    }

    public Date getUtcDateCreated() {
        return utcDateCreated;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    /**
     * The article's HTML.
     */
    public String getArticle() {
        return article;
    }

    public int getTypeActu() {
        return typeActu;
    }
}
