/*
 * Hands its list of extended episode items straight to EpisodeInfoList and adds no fields or
 * behaviour of its own.
 */
package app.home2;

import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;

import java.util.ArrayList;

public class FreeEpisodeList extends EpisodeInfoList {
    public FreeEpisodeList (ArrayList<CatalogueEpisodeItemExtendedInformation> episodes) {
        super(episodes);
    }
}
