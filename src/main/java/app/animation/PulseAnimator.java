/*
 * Animates a pulse between two positions. setup builds one AnimatorSet whose four children run
 * together: two move the start and end bounds through the inherited createValueAnimator, and two
 * shrink a size value and then restore it. Every child writes into the one values object and
 * passes it to the listener after each frame. setProgress scrubs the children by hand instead of
 * playing the set. Set the duration before setup, because child durations are read from
 * animationDuration only when the set is built.
 */
package app.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.NonNull;

import java.util.List;

import app.view.PulseView;

public class PulseAnimator extends SequenceAnimator
{
    /**
     * Holds the bounds and the size for the whole pulse. It is also passed to createValueAnimator,
     * so all four children write into this single object.
     */
    private app.values.PulseSizes values = new app.values.PulseSizes();


    /**
     * Builds one size animator. Every frame writes its value into values and reports it to the
     * listener.
     */
    private ValueAnimator createIntAnimator(int a, int b, long duration) {
        ValueAnimator animator = ValueAnimator.ofInt(a, b);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyAnimatedValue(animation);
            }
        });
        return animator;
    }


    private void applyAnimatedValue(@NonNull ValueAnimator animator)
    {
        final int animatedValue = (int)animator.getAnimatedValue();

        values.setSize(animatedValue);

        if (listener != null) {
            listener.onValueUpdated(values);
        }
    }

    public PulseAnimator(@NonNull PulseView.SizeListener listener) {
        super(listener);
    }


    @Override
    public PulseAnimator setup(int centerPosition, int endPosition, int spacing, boolean reversed)
    {
        // A repeated call with the same four inputs keeps the current set and its progress.
        if (hasChanged(centerPosition, endPosition, spacing, reversed)) {
            animator = createAnimatorSet();

            this.centerPosition = centerPosition;
            this.endPosition = endPosition;
            this.spacing = spacing;
            this.reversed = reversed;

            // The resting size is twice the spacing. The size animators dip from it to spacing and
            // then return to it.
            final int secondarySpacing = 2 * spacing;

            this.startBound = centerPosition - spacing;
            this.endBound = centerPosition + spacing;

            this.values.setStartBound(this.startBound);
            this.values.setEndBound(this.endBound);
            this.values.setSize(secondarySpacing);

            final Bounds r = computeBounds(reversed);

            // With a duration of 1000 ms, the bound animators run 0–800 and 200–1000, and the size
            // animators run 0–500 and 500–1000. Every child therefore ends exactly at the full
            // duration.
            final long pulseDuration = (long)(animationDuration * 0.8);

            final ValueAnimator A = createValueAnimator(r.firstFrom, r.firstTo, pulseDuration, false, values);
            final ValueAnimator B = createValueAnimator(r.secondFrom, r.secondTo, pulseDuration, true, values);
            B.setStartDelay((long)(animationDuration * 0.2));

            final long borderDuration = (long)(animationDuration * 0.5);

            final ValueAnimator C = createIntAnimator(secondarySpacing, spacing, borderDuration);
            final ValueAnimator D = createIntAnimator(spacing, secondarySpacing, borderDuration);
            D.setStartDelay((long)(animationDuration * 0.5));

            animator.playTogether(A, B, C, D);
        }
        return this;
    }


    @Override
    public PulseAnimator setDuration(long duration)
    {
        // Overridden only so that chained calls keep the PulseAnimator type.
        super.setDuration(duration);
        return this;
    }


    /**
     * Moves every child animation to the given fraction of the total duration, taking start delays into account.
     *
     * @param progress The fraction of the total duration.
     * @return This animator.
     */
    @Override
    public PulseAnimator setProgress(float progress)
    {
        if (animator != null) {
            // Each child is placed at the global time minus its start delay, clamped to its own
            // duration. For example, with 1000 ms and progress 0.6, A is at 600, B at 400, C is
            // clamped to 500 and D is at 100.
            long playTime = (long)(progress * animationDuration);

            final List<Animator> childAnimations = animator.getChildAnimations();
            final int nAnimations = childAnimations.size();

            for (int i = 0; i < nAnimations; ++i) {
                final ValueAnimator animation = (ValueAnimator)childAnimations.get(i);

                long actualPlayTime = playTime - animation.getStartDelay();
                long actualDuration = animation.getDuration();

                if (actualPlayTime > actualDuration) {
                    actualPlayTime = actualDuration;
                } else if (actualPlayTime < 0) {
                    actualPlayTime = 0;
                }

                // The last animation is only moved once its play time is positive
                if (i == (nAnimations - 1) && actualPlayTime <= 0) {
                    continue;
                }

                // Setting the play time fires the update listener, so this step also pushes the
                // new value on to the listener.
                if (animation.getValues() != null && animation.getValues().length > 0) {
                    animation.setCurrentPlayTime(actualPlayTime);
                }
            }
        }

        return this;
    }
}
