/*
 * Immutable agenda entry for one episode, read through its getters by EpisodeAdapter to fill an
 * episode row. The air time text is computed once in the constructor from dateUtc. The Context is
 * used only for that and is not kept.
 */
package adapters;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;
import java.util.List;

/**
 * One episode of the agenda: the show, the episode title, its air time and its tags.
 */
public class EpisodeListItem implements ListItem {
    private final Integer episodeId;
    private final Integer showId;
    private final String showName;
    private final Date dateUtc;
    private final String episodeTitle;
    private final List<String> tagList;
    private final String time;

    public EpisodeListItem(Integer episodeId, Integer showId, String showName, Date dateUtc,
                           String episodeTitle, List<String> tagList, Context context) {
        this.episodeId = episodeId;
        this.showId = showId;
        this.showName = showName;
        this.dateUtc = dateUtc;
        this.episodeTitle = episodeTitle;
        // The tag list is stored as given; it may be null, and EpisodeAdapter then hides the tags
        // line.
        this.tagList = tagList;
        // The air time in the device's time zone, in its 12 or 24 hour format.
        this.time = dateUtc != null ? DateFormat.getTimeFormat(context).format(dateUtc) : "";
    }

    public Integer getEpisodeId() {
        return episodeId;
    }

    public Integer getShowId() {
        return showId;
    }

    public String getShowName() {
        return showName;
    }

    public Date getDateUtc() {
        return dateUtc;
    }

    public String getEpisodeTitle() {
        return episodeTitle;
    }

    public List<String> getTagList() {
        return tagList;
    }

    public String getTime() {
        return time;
    }

    @Override
    public int getType() {
        return TYPE_EPISODE;
    }
}
