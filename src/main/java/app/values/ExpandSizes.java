package app.values;

/**
 * The two bounds of a stretched indicator shape (start and end position, in pixels), written by
 * SequenceAnimator on every frame.
 */
public class ExpandSizes {
    private int startBound;
    private int endBound;

    public ExpandSizes() {
    }

    public void setStartBound(int startBound) {
        this.startBound = startBound;
    }

    public void setEndBound(int endBound) {
        this.endBound = endBound;
    }
}
