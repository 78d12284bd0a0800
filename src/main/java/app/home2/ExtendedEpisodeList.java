/*
 * Gives EpisodeInfoList a distinct type while adding no fields or behaviour.
 */
package app.home2;

import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;

import java.util.ArrayList;

public class ExtendedEpisodeList extends EpisodeInfoList {
    public ExtendedEpisodeList(ArrayList<CatalogueEpisodeItemExtendedInformation> items) {
        super(items);
    }

}
