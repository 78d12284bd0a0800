package app.episodes;

import android.animation.Animator;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.wellelia.wakanimapp.common.models.CatalogueEpisodeItemExtendedInformation;
import com.wellelia.wakanimapp.common.models.User;

import java.util.ArrayList;

/**
 * A tablet carousel page: up to three episode cards side by side. Card slot i is tagged
 * "view-<pageIndex>-<i>" and uses the per-episode slots at relativeIndex + i, relativeIndex being
 * the index of the page's first episode in the carousel.
 */
public class EpisodeRowView {

    private static final int CARDS_PER_ROW = 3;

    private final LinearLayout rowView;

    public EpisodeRowView(Context context, ArrayList<CatalogueEpisodeItemExtendedInformation> pageEpisodes,
                          int pageIndex, EpisodeItemView.EpisodeMenuListener menuListener,
                          EpisodeItemView.DownloadActionListener downloadActionListener, int relativeIndex,
                          Animator.AnimatorListener[] animatorListeners, Boolean[] followedStates, User user) {
        rowView = new LinearLayout(context);
        rowView.setOrientation(LinearLayout.HORIZONTAL);
        rowView.setWeightSum(CARDS_PER_ROW);
        // Same margins as the carousel's sizing: a tenth of the width shared by eight gaps.
        int margin = (int) Math.round(context.getResources().getDisplayMetrics().widthPixels * 0.1 / 8);
        rowView.setPadding(margin, 0, margin, 0);
        for (int slot = 0; slot < pageEpisodes.size() && slot < CARDS_PER_ROW; slot++) {
            EpisodeItemView card = new EpisodeItemView(context, pageEpisodes.get(slot), menuListener,
                    downloadActionListener, relativeIndex + slot, animatorListeners, followedStates, user);
            View cardView = card.getView();
            cardView.setTag("view-" + pageIndex + "-" + slot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            params.setMargins(margin, 0, margin, 0);
            rowView.addView(cardView, params);
        }
    }

    public View getRowView() {
        return rowView;
    }
}
