/*
 * Plain public holder for a list of small episode models.
 */
package app.home2;

import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;

import java.util.ArrayList;

public class EpisodeListHolder {
    public ArrayList<SmallEpisodeViewModel> episodes;
}
