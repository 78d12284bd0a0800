/*
 * Builds one row of episode cards for a banner page: buildView creates a horizontal LinearLayout
 * and adds one SingleEpisodeView card per episode, in list order.
 */
package episodeviews;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.wellelia.wakanimapp.common.models.SmallEpisodeViewModel;

import java.util.ArrayList;

/**
 * A tablet banner page: the given episodes' cards side by side, in equal widths.
 */
public class EpisodePairView {

    private final Context context;
    private final ArrayList<SmallEpisodeViewModel> episodes;

    public EpisodePairView(Context context, ArrayList<SmallEpisodeViewModel> episodes) {
        this.context = context;
        this.episodes = episodes;
    }

    public View buildView() {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        for (SmallEpisodeViewModel episode : episodes) {
            View card = new SingleEpisodeView(context, episode).getView();
            // Zero width with weight 1 splits the row evenly among the cards, so two cards each
            // take half; an empty list gives an empty row.
            row.addView(card, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        return row;
    }
}
