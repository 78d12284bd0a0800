package com.wellelia.wakanimapp.common.models;

/**
 * A subtitle file of an episode stream.
 */
public class Subtitle {

    private String url;

    public String getUrl() {
        return url;
    }
}
