package app.home2;

import android.content.Context;

import com.wellelia.wakanimapp.common.models.User;

/**
 * Adds nothing of its own; all three arguments go to EpisodeCarouselAdapter.
 */
public class UserSessionManager extends EpisodeCarouselAdapter {
    public UserSessionManager (Context context, EpisodeCarouselAdapter.DownloadHandler listener, User user) {
        super (context, listener, user);
    }
}
