package app.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;

import androidx.annotation.NonNull;

import app.view.PulseView;

/**
 * Base of the indicator animators: holds the listener that receives the animated values, the
 * animator built by the subclass and the duration it runs for.
 */
public abstract class AnimatorBase<T extends Animator> {

    public static final long DEFAULT_ANIMATION_DURATION = 350;

    protected long animationDuration = DEFAULT_ANIMATION_DURATION;
    protected PulseView.SizeListener listener;
    protected T animator;

    public AnimatorBase(@NonNull PulseView.SizeListener listener) {
        this.listener = listener;
        animator = createAnimatorSet();
    }

    @NonNull
    public abstract T createAnimatorSet();

    public abstract AnimatorBase setProgress(float progress);

    public AnimatorBase applyDuration(long duration) {
        animationDuration = duration;
        if (animator instanceof ValueAnimator) {
            ((ValueAnimator) animator).setDuration(animationDuration);
        }
        return this;
    }
}
