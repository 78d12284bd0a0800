package app.home2;

import android.content.Context;

import com.wellelia.wakanimapp.common.models.User;

/**
 * Adds nothing of its own; all three arguments go to SliderAdapterBase.
 */
public class UserSessionManager extends SliderAdapterBase {
    public UserSessionManager (Context context, SliderAdapterBase.SliderListener listener, User user) {
        super (context, listener, user);
    }
}
