/*
 * Episode carousel adapter that differs from its parent only by marking its entries as removable.
 */
package app.home2;

import android.content.Context;

import com.wellelia.wakanimapp.common.models.User;

public class ShowcaseEpisodeView extends EpisodeCarouselAdapter {

    public ShowcaseEpisodeView(Context context, EpisodeCarouselAdapter.DownloadHandler sliderListener, User user) {
        super(context, sliderListener, user);
        this.setRemovable(Boolean.TRUE);
    }
}
