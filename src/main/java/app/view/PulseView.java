package app.view;

import androidx.annotation.Nullable;

import app.values.ExpandSizes;

/**
 * Holder of the listener the indicator animators report their values to.
 */
public final class PulseView {

    /**
     * Receives each animated value: ExpandSizes from SequenceAnimator, PulseSizes from
     * PulseAnimator.
     */
    public interface SizeListener {
        void onValueUpdated(@Nullable ExpandSizes value);
    }

    private PulseView() {
    }
}
