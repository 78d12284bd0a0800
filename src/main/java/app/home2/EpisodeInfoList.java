/*
 * Wraps a list of extended catalogue episode items so subclasses can reach it directly.
 */
package app.home2;

import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;

import java.util.ArrayList;

public class EpisodeInfoList {
    protected ArrayList<CatalogueEpisodeItemExtendedInformation> items;

    public EpisodeInfoList(ArrayList<CatalogueEpisodeItemExtendedInformation> items) {
        this.items = items;
    }
}
