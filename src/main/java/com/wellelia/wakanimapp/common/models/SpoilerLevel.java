package com.wellelia.wakanimapp.common.models;

/**
 * A spoiler level of the comment form: its label and the value sent to the server.
 */
public class SpoilerLevel {

    private final String name;
    private final int value;

    public SpoilerLevel(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }
}
