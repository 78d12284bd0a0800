package com.wellelia.wakanimapp.common.models;

/**
 * A reaction on a comment: its type is a PostActionType ordinal, mine tells whether it is the
 * user's own.
 */
public class V2CommentAction {

    /**
     * How a comment is added; the ordinal is sent as "AddCommentType".
     */
    public enum AddCommentType {
        None, Reply, Quote
    }

    /**
     * A reaction or report on a comment; the ordinal is sent as "Action" and read back as type.
     */
    public enum PostActionType {
        Like, Dislike, Spam, Inappropriate, Illegal
    }

    private int type;
    private boolean mine;

    public int getType() {
        return type;
    }

    public boolean getMine() {
        return mine;
    }
}
