package com.wellelia.wakanimapp.test.override.rd;

/**
 * How PageIndicatorView moves between dots: NONE jumps, FILL grows the selected dot from a ring
 * to a filled dot, SWAP slides the selected dot to its new place.
 */
public enum AnimationType {
    NONE,
    FILL,
    SWAP
}
