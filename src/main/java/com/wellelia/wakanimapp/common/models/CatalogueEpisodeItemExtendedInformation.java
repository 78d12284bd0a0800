/*
 * Adds the objects the server nests around an episode: its show, its season, and, from some calls,
 * stream URLs, subtitles and neighbour ids. Gson leaves any of these null when a response lacks
 * them. The nested show and season travel inside the same JSON parcel text.
 */
package com.wellelia.wakanimapp.common.models;

import java.util.ArrayList;

/**
 * An episode with its show, its season and, from the streaming and download calls, its stream
 * URLs, subtitles and neighbours.
 */
public class CatalogueEpisodeItemExtendedInformation extends CatalogueEpisodeItem {

    /**
     * Needed so an unparcelled object is this class; the parent's CREATOR would parse the JSON as
     * a plain episode and drop the extra fields.
     */
    public static final Creator<CatalogueEpisodeItemExtendedInformation> CREATOR =
            creator(CatalogueEpisodeItemExtendedInformation.class);

    private String title;
    private CatalogueShow show;
    private CatalogueSeason season;
    /**
     * Boxed so a missing neighbour id stays null instead of reading as episode 0.
     */
    private Integer nextEpisodeId;
    private Integer previousEpisodeId;
    private ArrayList<ParsedLeaps> parsedLeaps;
    private ArrayList<Subtitle> subtitles;
    private String episodePremiumStreaming;
    private String episodeSVODStreaming;
    private String episodeFreeStreaming;

    public String getTitle() {
        return title;
    }

    public CatalogueShow getShow() {
        return show;
    }

    public CatalogueSeason getSeason() {
        return season;
    }

    public Integer getNextEpisodeId() {
        return nextEpisodeId;
    }

    public Integer getPreviousEpisodeId() {
        return previousEpisodeId;
    }

    public ArrayList<ParsedLeaps> getParsedLeaps() {
        return parsedLeaps;
    }

    public ArrayList<Subtitle> getSubtitles() {
        return subtitles;
    }

    public String getEpisodePremiumStreaming() {
        return episodePremiumStreaming;
    }

    public String getEpisodeSVODStreaming() {
        return episodeSVODStreaming;
    }

    public String getEpisodeFreeStreaming() {
        return episodeFreeStreaming;
    }
}
