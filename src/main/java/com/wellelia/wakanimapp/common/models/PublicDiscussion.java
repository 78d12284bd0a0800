package com.wellelia.wakanimapp.common.models;

import java.util.ArrayList;

/**
 * A comment discussion (of an episode or a news article), or one page of it: the top-level posts,
 * or for a replies page the replies of one post (orphanDiscussionPosts).
 */
public class PublicDiscussion {

    private long id;
    private Integer totalDiscussionPostCount;
    private ArrayList<PublicDiscussionPost> discussionPosts;
    private ArrayList<PublicDiscussionPost> orphanDiscussionPosts;

    public long getId() {
        return id;
    }

    public Integer getTotalDiscussionPostCount() {
        return totalDiscussionPostCount;
    }

    public ArrayList<PublicDiscussionPost> getDiscussionPosts() {
        return discussionPosts;
    }

    public ArrayList<PublicDiscussionPost> getOrphanDiscussionPosts() {
        return orphanDiscussionPosts;
    }
}
