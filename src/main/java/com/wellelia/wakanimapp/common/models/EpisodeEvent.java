package com.wellelia.wakanimapp.common.models;

import java.util.List;

/**
 * An agenda event announcing an episode of a show; the tag list holds its labels (language,
 * quality...).
 */
public class EpisodeEvent extends Agenda2Event {

    private Integer episodeId;
    private Integer showId;
    private String showName;
    private String episodeTitle;
    private List<String> tagList;

    public Integer getEpisodeId() {
        return episodeId;
    }

    public Integer getShowId() {
        return showId;
    }

    public String getShowName() {
        return showName;
    }

    public String getEpisodeTitle() {
        return episodeTitle;
    }

    public List<String> getTagList() {
        return tagList;
    }
}
