package app.values;

/**
 * The bounds of ExpandSizes plus the pulsing size written by PulseAnimator.
 */
public class PulseSizes extends ExpandSizes {
    private int size;

    public PulseSizes() {
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
