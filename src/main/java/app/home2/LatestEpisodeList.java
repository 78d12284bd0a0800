/*
 * Hands its episode list unchanged to EpisodeInfoList and adds nothing else.
 */
package app.home2;

import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;

import java.util.ArrayList;

public class LatestEpisodeList extends EpisodeInfoList {

    public LatestEpisodeList (ArrayList<CatalogueEpisodeItemExtendedInformation> episodes) {
        super(episodes);
    }
}
