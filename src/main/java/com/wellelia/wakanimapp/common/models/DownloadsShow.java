/*
 * Groups downloaded episodes under one show by holding their ids, not the episode objects, so each
 * episode's details must be looked up by id.
 */
package com.wellelia.wakanimapp.common.models;

import java.util.ArrayList;

/**
 * A show of the downloads screen, with the ids of its downloaded episodes.
 */
public class DownloadsShow {

    private String title;
    private String imageFileName;
    private int id;
    private ArrayList<Integer> downloadsEpisodesIdList;

    public DownloadsShow(String title, String imageFileName, int id, ArrayList<Integer> downloadsEpisodesIdList) {
        this.title = title;
        this.imageFileName = imageFileName;
        this.id = id;
        // The list is stored as given, not copied, so later changes by the caller show through the
        // getter.
        this.downloadsEpisodesIdList = downloadsEpisodesIdList;
    }

    public String getTitle() {
        return title;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public int getId() {
        return id;
    }

    public ArrayList<Integer> getDownloadsEpisodesIdList() {
        return downloadsEpisodesIdList;
    }
}
