/*
 * Holds one comment of a discussion as parcelable data, with nested Author and AuthorGroup types,
 * its reactions and its replies. Replies are posts themselves, so a thread forms a tree. The two
 * list getters swap a null field for an empty list on first read, so callers can iterate or add
 * without a null check, while the other getters return their fields as they are. getSpoilerStr
 * turns a spoiler level number into a localised label.
 */
package com.wellelia.wakanimapp.common.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import wakanimapp.wakanimapp.R;

/**
 * A comment, with its author, its reactions and its replies. raw is the markup the user wrote,
 * cooked the HTML shown.
 */
public class PublicDiscussionPost extends GsonParcelable {

    public static final Creator<PublicDiscussionPost> CREATOR = creator(PublicDiscussionPost.class);

    private long id;
    private Author author;
    private String authorLoweredDisplayName;
    private List<AuthorGroup> authorGroups;
    private Integer replyToPostNumber;
    private String repliedUserLoweredDisplayName;
    private Date createdDate;
    private Integer replyCount;
    /**
     * Boxed spoiler level, which may be null; getSpoilerStr shows a null level as no spoiler.
     */
    private Integer spoilerlevel;
    private String raw;
    private String cooked;
    private Integer likeCount;
    private List<V2CommentAction> actions;
    private ArrayList<PublicDiscussionPost> replies;
    private PublicDiscussion discussion;

    public long getId() {
        return id;
    }

    public Author getAuthor() {
        return author;
    }

    public String getAuthorLoweredDisplayName() {
        return authorLoweredDisplayName;
    }

    public List<AuthorGroup> getAuthorGroups() {
        // A null list is replaced with an empty one and kept, so later calls return that same list
        // and anything added to it stays on the post.
        if (authorGroups == null) {
            authorGroups = new ArrayList<>();
        }
        return authorGroups;
    }

    public Integer getReplyToPostNumber() {
        return replyToPostNumber;
    }

    public String getRepliedUserLoweredDisplayName() {
        return repliedUserLoweredDisplayName;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Integer getReplyCount() {
        return replyCount;
    }

    public Integer getSpoilerlevel() {
        return spoilerlevel;
    }

    /**
     * The label of a spoiler level, as the comment form lists them.
     */
    public String getSpoilerStr(Context context, Integer level) {
        int label;
        // A null level becomes 0 and falls through to the default, giving the no-spoiler label,
        // and so does any unlisted value such as 5. For example, 2 gives the anime label and 9000
        // gives the over-9000 label.
        switch (level != null ? level : 0) {
            case 1:
                label = R.string.comments_spoiler_other;
                break;
            case 2:
                label = R.string.comments_spoiler_anime;
                break;
            case 3:
                label = R.string.comments_spoiler_manga;
                break;
            case 4:
                label = R.string.comments_spoiler_theory;
                break;
            case 9000:
                label = R.string.comments_spoiler_over9000;
                break;
            default:
                label = R.string.comments_spoiler_none;
                break;
        }
        // The label is a string resource, so a Context is needed to resolve it in the current
        // language.
        return context.getString(label);
    }

    public String getRaw() {
        return raw;
    }

    public String getCooked() {
        return cooked;
    }

    public Integer getLikeCount() {
        return likeCount;
    }

    public List<V2CommentAction> getActions() {
        return actions;
    }

    public ArrayList<PublicDiscussionPost> getReplies() {
        // Uses the same lazy empty list as the author groups, so replies added to the returned
        // list are kept on this post.
        if (replies == null) {
            replies = new ArrayList<>();
        }
        return replies;
    }

    public PublicDiscussion getDiscussion() {
        return discussion;
    }

    /**
     * The writer of a comment.
     */
    public static class Author {

        private String userId;
        /**
         * Returned exactly as received; unlike the episode images, this value is not passed
         * through ModelUrls.
         */
        private String avatar100;

        public String getUserId() {
            return userId;
        }

        public String getAvatar100() {
            return avatar100;
        }
    }

    /**
     * A group the writer belongs to ("administrators", "moderators", "support"...).
     */
    public static class AuthorGroup {

        private String name;

        public String getName() {
            return name;
        }
    }
}
