package com.wellelia.wakanimapp.common.models;

/**
 * Play progress of an episode, in seconds, kept until it is sent to the server.
 */
public class EpisodeStats {
    public int showId;
    public int idEpisode;
    public int playTime;
    public int duration;
    public int totalPlayedTime;
}
