/*
 * Moves two bounds one after the other. setup derives the from and to positions with
 * computeBounds, creates one animator per half with createValueAnimator and plays the two halves
 * sequentially in an AnimatorSet. Each frame goes through applyValue, which picks the start or end
 * bound from the direction and the half, stores it and notifies the listener. setProgress scrubs
 * the set by splitting one play time between the halves, and hasChanged stops setup from
 * rebuilding when the input is unchanged.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.NonNull;

import java.util.List;

import app.view.PulseView;

public class SequenceAnimator extends AnimatorBase<AnimatorSet>
{
    /**
     * These are the inputs from the last rebuild. hasChanged compares against them, and
     * computeBounds and applyValue read them.
     */
    int centerPosition;
    int endPosition;
    int spacing;
    int startBound;
    int endBound;
    boolean reversed;

    /**
     * Holds the from and to positions for the two halves. The first pair drives the first half's
     * animator and the second pair drives the second half's.
     */
    class Bounds {
        final int firstFrom;
        final int firstTo;
        final int secondFrom;
        final int secondTo;

        Bounds(int a, int b, int c, int d) {
            firstFrom = a;
            firstTo = b;
            secondFrom = c;
            secondTo = d;
        }
    }

    @Override
    @NonNull
    public AnimatorSet createAnimatorSet()
    {
        // The set gets its own interpolator in addition to the one each child sets.
        final AnimatorSet result = new AnimatorSet();
        result.setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator());
        return result;
    }


    private app.values.ExpandSizes values = new app.values.ExpandSizes();


    /**
     * Shifts both center and end by spacing, to the minus side for the first half unless reversed.
     * For example, center 100, end 300 and spacing 20, not reversed, give 80 to 280 and then 120
     * to 320; reversed swaps them.
     */
    @NonNull Bounds computeBounds(boolean reversed)
    {
        final int firstFrom;
        final int firstTo;
        final int secondFrom;
        final int secondTo;

        if (reversed) {
            firstFrom = centerPosition + spacing;
            firstTo = endPosition + spacing;
            secondFrom = centerPosition - spacing;
            secondTo = endPosition - spacing;
        } else {
            firstFrom = centerPosition - spacing;
            firstTo = endPosition - spacing;
            secondFrom = centerPosition + spacing;
            secondTo = endPosition + spacing;
        }

        return new Bounds(firstFrom, firstTo, secondFrom, secondTo);
    }


    private void applyValue(@NonNull app.values.ExpandSizes values, @NonNull ValueAnimator animation, boolean secondHalf)
    {
        final int animatedValue = (int)animation.getAnimatedValue();

        // The start bound moves when the half matches the direction, the end bound otherwise
        if (reversed ^ !secondHalf) {
            values.setStartBound(animatedValue);
        } else {
            values.setEndBound(animatedValue);
        }

        if (listener != null) {
            listener.onValueUpdated(values);
        }
    }


    /**
     * Creates an animator that moves one bound between two positions.
     *
     * @param from The start position
     * @param to The end position
     * @param halfDuration The duration of the animator
     * @param secondHalf Whether the animator runs the second half
     * @param values The values receiving the animated position
     */
    ValueAnimator createValueAnimator(int from, int to, long halfDuration, boolean secondHalf, app.values.ExpandSizes values)
    {
        final ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(halfDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                applyValue(values, animation, secondHalf);
            }
        });
        return animator;
    }


    public SequenceAnimator setDuration(long duration)
    {
        super.applyDuration(duration);
        return this;
    }


    /**
     * Duration is not compared, so changing only the duration does not rebuild the children.
     */
    boolean hasChanged(int centerPosition, int endPosition, int spacing, boolean reversed)
    {
        if (this.centerPosition != centerPosition) {
            return true;
        }
        if (this.endPosition != endPosition) {
            return true;
        }
        return (this.spacing != spacing || this.reversed != reversed);
    }

    public SequenceAnimator(@NonNull PulseView.SizeListener listener) {
        super(listener);
    }


    @Override
    public SequenceAnimator setProgress(float progress)
    {
        if (animator == null) {
            return this;
        }

        long playTime = (long)(progress * animationDuration);
        final List<Animator> childAnimations = animator.getChildAnimations();

        // Children use up the play time in order: each takes as much as its duration allows and
        // passes on the rest. With 500 ms halves and progress 0.7 of 1000, the first half gets 500
        // and the second 200; at 0.3 they get 300 and 0.
        for (Animator a : childAnimations) {
            ValueAnimator animation = (ValueAnimator)a;

            long actualDuration = animation.getDuration();
            if (playTime > actualDuration) {
                playTime -= actualDuration;
            } else {
                actualDuration = playTime;
                playTime = 0;
            }

            animation.setCurrentPlayTime(actualDuration);
        }

        return this;
    }


    /**
     * The set is rebuilt only on changed inputs. Before either half runs, the bounds sit at
     * spacing on each side of centerPosition.
     */
    public SequenceAnimator setup(int centerPosition, int endPosition, int spacing, boolean reversed)
    {
        if (hasChanged(centerPosition, endPosition, spacing, reversed)) {
            animator = createAnimatorSet();

            this.centerPosition = centerPosition;
            this.endPosition = endPosition;
            this.spacing = spacing;
            this.reversed = reversed;

            this.startBound = centerPosition - spacing;
            this.endBound = centerPosition + spacing;

            this.values.setStartBound(this.startBound);
            this.values.setEndBound(this.endBound);

            final Bounds r = computeBounds(reversed);

            // Uses integer division, so an odd duration loses one millisecond across the two
            // halves.
            final long halfDuration = animationDuration / 2;

            final ValueAnimator firstHalf = createValueAnimator(r.firstFrom, r.firstTo, halfDuration, false, values);
            final ValueAnimator secondHalf = createValueAnimator(r.secondFrom, r.secondTo, halfDuration, true, values);

            animator.playSequentially(firstHalf, secondHalf);
        }
        return this;
    }
}
