package util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Circular reveal helpers for overlays. The centre (cx, cy) is relative to the animated view. On
 * systems without circular reveal the views are only shown or hidden.
 */
public class AnimationUtil {

    private static final long REVEAL_DURATION = 300;

    private AnimationUtil() {}

    /**
     * Makes the view VISIBLE and grows it as a circle from (cx, cy).
     */
    public static void showReveal(View view, int cx, int cy) {
        view.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !view.isAttachedToWindow()) {
            return;
        }
        Animator animator = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, getRadius(view, cx, cy));
        animator.setDuration(REVEAL_DURATION);
        animator.start();
    }

    /**
     * Shrinks the view as a circle towards (cx, cy), then leaves it INVISIBLE.
     */
    public static void hideReveal(final View view, int cx, int cy) {
        exitReveal(view, cx, cy, null);
    }

    /**
     * Like hideReveal; the listener, if any, is told when the view has been hidden (for example to
     * finish the activity).
     */
    public static void exitReveal(final View view, int cx, int cy, final Animator.AnimatorListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !view.isAttachedToWindow()
                || view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.INVISIBLE);
            if (listener != null) {
                listener.onAnimationEnd(null);
            }
            return;
        }
        Animator animator = ViewAnimationUtils.createCircularReveal(view, cx, cy, getRadius(view, cx, cy), 0);
        animator.setDuration(REVEAL_DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.INVISIBLE);
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    /**
     * Replaces the fab's icon.
     */
    public static void setFabIcon(Context context, FloatingActionButton fab, @DrawableRes int iconRes) {
        fab.setImageDrawable(ContextCompat.getDrawable(context, iconRes));
    }

    /**
     * Distance from (cx, cy) to the view's farthest corner, so the circle covers the whole view.
     */
    private static float getRadius(View view, int cx, int cy) {
        int dx = Math.max(cx, view.getWidth() - cx);
        int dy = Math.max(cy, view.getHeight() - cy);
        return (float) Math.hypot(dx, dy);
    }
}
