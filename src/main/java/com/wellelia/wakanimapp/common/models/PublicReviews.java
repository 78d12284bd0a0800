package com.wellelia.wakanimapp.common.models;

/**
 * The user's review of a show: the ratings per aspect, the message, and the overall note.
 */
public class PublicReviews {

    private String message;
    private float ratingStory;
    private float ratingMusic;
    private float ratingCharacter;
    private float ratingAnimation;
    private float noteOverall;

    public String getMessage() {
        return message;
    }

    public float getRatingStory() {
        return ratingStory;
    }

    public float getRatingMusic() {
        return ratingMusic;
    }

    public float getRatingCharacter() {
        return ratingCharacter;
    }

    public float getRatingAnimation() {
        return ratingAnimation;
    }

    public float getNoteOverall() {
        return noteOverall;
    }
}
