/*
 * Turns a DownloadsEpisode into an episode row for EpisodeAdapter by copying its fields into this
 * subclass and reporting item type 0, which the adapter uses to cast the row back to
 * DownloadsEpisode.
 */
package app.downloads.notify;

import com.wellelia.wakanimapp.common.models.DownloadsEpisode;

public class EpisodeItem
        extends DownloadsEpisode
        implements ListItem {

    /**
     * Copies field by field, so later changes to the source episode do not show here.
     */
    public EpisodeItem(DownloadsEpisode episode) {
        this.title = episode.getTitle();
        this.numero = episode.getNumero();
        this.duration = episode.getDuration();
        this.filesize = episode.getFilesize();
        this.imageFileName = episode.getImageFileName();
        this.id = episode.getId();
        this.playTime = episode.getPlayTime();
        this.epSeasonId = episode.getEpSeasonId();
        this.epSeasonTitle = episode.getEpSeasonTitle();
    }

    @Override
    public int getItemType() {
        return 0;
    }
}
