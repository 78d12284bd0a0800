package toasts;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows toasts one at a time: a new message replaces the one still on screen.
 */
public class ToastManager {

    private static ToastManager instance;

    private Toast currentToast;

    private ToastManager() {
    }

    public static synchronized ToastManager getInstance() {
        if (instance == null) {
            instance = new ToastManager();
        }
        return instance;
    }

    /**
     * @param duration Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1)
     */
    public void show(Context context, String message, int duration) {
        if (currentToast != null) {
            currentToast.cancel();
        }
        currentToast = Toast.makeText(context.getApplicationContext(), message, duration);
        currentToast.show();
    }

    /**
     * Same as show.
     */
    public void showToast(Context context, String message, int duration) {
        show(context, message, duration);
    }
}
