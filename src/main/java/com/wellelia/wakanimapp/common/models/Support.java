package com.wellelia.wakanimapp.common.models;

/**
 * Support request types.
 */
public class Support {

    /**
     * A support request, sent as JSON.
     */
    public static class SupportData {
    }
}
