package com.wellelia.wakanimapp.common.models;

/**
 * A skippable part of an episode (opening, ending...) as the episode information gives it:
 * its kind and its start and end, in seconds. Kept with the offline download.
 */
public class ParsedLeaps {

    private String type;
    private int start;
    private int end;
}
