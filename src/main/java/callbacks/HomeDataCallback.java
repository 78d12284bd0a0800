/*
 * Single callback for one home load: it gets all six lists together, only after every request of
 * the batch has answered, so an implementer can fill every home section at once.
 */
package callbacks;

import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.CatalogueShow;
import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;

import java.util.ArrayList;

/**
 * Receives the lists of one home load once every request of the batch has answered.
 */
public interface HomeDataCallback {
    /**
     * Several parameters share a type, so swapping two episode lists or the two show lists still
     * compiles but fills the wrong section.
     */
    void onHomeData(ArrayList<SmallEpisodeViewModel> lastestViewedEpisodeList,
                    ArrayList<CatalogueEpisodeItemExtendedInformation> lastestEpisodeList,
                    ArrayList<CatalogueEpisodeItemExtendedInformation> lastestFreeEpisodeList,
                    ArrayList<CatalogueShow> lastestShowList,
                    ArrayList<CatalogueShow> mostPopularShowList,
                    ArrayList<CatalogueEpisodeItemExtendedInformation> continueWatchingEpisodeList);
}
