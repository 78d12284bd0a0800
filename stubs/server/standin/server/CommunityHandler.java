/*
 * Stand-in for the app's REST server, written from the client's calls: comments (discussions per
 * episode or news item, replies, likes, reports, edits, deletes) and each user's notifications.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import standin.server.Store.Post;
import standin.server.Store.User;

final class CommunityHandler extends Handler {

    static final int PAGE = 10;
    static final int NOTIF_PAGE = 10;

    CommunityHandler(Store store) {
        super(store);
    }

    @Override
    boolean handle(Req r) throws IOException {
        String p = r.path.toLowerCase();
        if (!p.startsWith("/api/community/")) {
            return false;
        }
        User u = auth(r);
        if (u == null) {
            return true;
        }
        Views v = views(r, u);
        switch (r.method + " " + p) {
            case "GET /api/community/comments" -> comments(r, v, 1);
            case "GET /api/community/newscomments" -> comments(r, v, 0);
            case "GET /api/community/morecomments" -> moreComments(r, v);
            case "POST /api/community/addcomment" -> addComment(r, v, u);
            case "PUT /api/community/comment" -> editComment(r, v, u);
            case "DELETE /api/community/comment" -> deleteComment(r, u);
            case "POST /api/community/commentaction" -> commentAction(r, v, u);
            case "GET /api/community/notifcountunseen" -> r.json(u.notifications.stream().filter(n -> flag(n, "unSeen")).count());
            case "GET /api/community/notif" -> notifications(r, v, u);
            case "POST /api/community/notif" -> markRead(r, u);
            case "DELETE /api/community/notif" -> removeNotifications(r, u);
            default -> r.status(404);
        }
        return true;
    }

    // ---- comments ---------------------------------------------------------------------------------

    private List<Post> topLevel(int discussionId, Integer sort) {
        List<Post> l = new ArrayList<>();
        for (Post p : store.data.posts) {
            if (p.discussionId == discussionId && p.parentId == 0) {
                l.add(p);
            }
        }
        // ddf 0: most liked first; otherwise newest first.
        Comparator<Post> newest = Comparator.comparingLong((Post p) -> p.created).reversed();
        l.sort(sort != null && sort == 0 ? Comparator.comparingInt(Views::likes).reversed().thenComparing(newest) : newest);
        return l;
    }

    private JsonObject discussion(Views v, int discussionId, List<Post> page, String key) {
        JsonArray a = new JsonArray();
        page.forEach(p -> a.add(v.post(p, true)));
        JsonObject o = Views.o("id", discussionId, "totalDiscussionPostCount", v.topLevelCount(discussionId));
        o.add(key, a);
        return o;
    }

    private void comments(Req r, Views v, int communityType) throws IOException {
        Integer id = r.qi("id");
        Integer sort = r.qi("ddf");
        if (id == null || sort == null || !store.itemExists(communityType, id)) {
            r.error(400, "Unknown item.");
            return;
        }
        Store.Discussion d = store.discussionOf(communityType, id);
        List<Post> l = topLevel(d.id, sort);
        r.json(discussion(v, d.id, l.subList(0, Math.min(PAGE, l.size())), "discussionPosts"));
    }

    /** Without spid: page p of discussion did. With spid (a post of discussion did): page p of the replies to post spid. */
    private void moreComments(Req r, Views v) throws IOException {
        Integer did = r.qi("did");
        Integer page = r.qi("p");
        Integer spid = r.qi("spid");
        if (did == null || page == null || page < 0) {
            r.error(400, "did and p are required.");
            return;
        }
        if (spid != null && spid > 0) {
            Post parent = store.post(spid);
            if (parent == null || parent.discussionId != did) {
                r.error(400, "Unknown post.");
                return;
            }
            List<Post> replies = v.replies(parent);
            List<Post> pageList = replies.stream().skip((long) page * PAGE).limit(PAGE).toList();
            JsonArray a = new JsonArray();
            pageList.forEach(p -> a.add(v.post(p, false)));
            JsonObject o = Views.o("id", parent.discussionId, "totalDiscussionPostCount", v.topLevelCount(parent.discussionId),
                    "discussionPosts", new JsonArray());
            o.add("orphanDiscussionPosts", a);
            r.json(o);
            return;
        }
        if (store.discussion(did) == null) {
            r.error(400, "Unknown discussion.");
            return;
        }
        List<Post> l = topLevel(did, r.qi("ddf"));
        r.json(discussion(v, did, l.stream().skip((long) page * PAGE).limit(PAGE).toList(), "discussionPosts"));
    }

    private static JsonObject body(Req r) {
        JsonElement b = r.json();
        return b != null && b.isJsonObject() ? b.getAsJsonObject() : null;
    }

    private static int spoiler(JsonObject o) {
        int s = o.has("SpoilerLevel") ? o.get("SpoilerLevel").getAsInt() : 0;
        if (s != 9000 && (s < 0 || s > 4)) {
            throw new IllegalArgumentException("spoiler level");
        }
        return s;
    }

    private void addComment(Req r, Views v, User u) throws IOException {
        if (u.muted) {
            r.error(403, "This account may not comment.");
            return;
        }
        try {
            JsonObject o = body(r);
            int id = o.get("Id").getAsInt();
            int type = o.get("AddCommentType").getAsInt();
            String message = o.get("Message").getAsString().trim();
            int spoiler = spoiler(o);
            if (message.isEmpty()) {
                throw new IllegalArgumentException("empty");
            }
            Post post = new Post();
            if (type == 0) {
                int community = o.get("CommunityType").getAsInt();
                if (!store.itemExists(community, id)) {
                    throw new IllegalArgumentException("item");
                }
                post.discussionId = store.discussionOf(community, id).id;
            } else {
                // Replies and quotes hang under the top-level post of the one answered.
                Post target = store.post(id);
                if (target == null) {
                    throw new IllegalArgumentException("post");
                }
                post.parentId = target.parentId == 0 ? target.id : target.parentId;
                post.replyToPostNumber = target.id;
                post.discussionId = target.discussionId;
            }
            post.id = store.nextId();
            post.authorId = u.id;
            post.raw = message;
            post.spoilerLevel = spoiler;
            post.created = System.currentTimeMillis();
            store.data.posts.add(post);
            r.json(v.post(post, true));
        } catch (RuntimeException e) {
            r.error(400, "Invalid comment.");
        }
    }

    private void editComment(Req r, Views v, User u) throws IOException {
        try {
            JsonObject o = body(r);
            Post post = store.post(o.get("Id").getAsInt());
            if (post == null) {
                r.status(204);
                return;
            }
            if (u.muted || !post.authorId.equals(u.id) && !u.moderator) {
                r.error(403, "Only its author or a moderator may edit a comment.");
                return;
            }
            String message = o.get("Message").getAsString().trim();
            if (message.isEmpty()) {
                throw new IllegalArgumentException("empty");
            }
            post.spoilerLevel = spoiler(o);
            post.raw = message;
            post.editReason = AccountHandler.str(o, "EditReason");
            post.edited = System.currentTimeMillis();
            r.json(v.post(post, true));
        } catch (RuntimeException e) {
            r.error(400, "Invalid edit.");
        }
    }

    private void deleteComment(Req r, User u) throws IOException {
        Post post = store.post(r.qi("id"));
        if (post == null) {
            r.status(304);
            return;
        }
        if (!post.authorId.equals(u.id) && !u.moderator) {
            r.error(403, "Only its author or a moderator may delete a comment.");
            return;
        }
        store.data.posts.removeIf(p -> p.id == post.id || p.parentId == post.id);
        r.status(200);
    }

    /** Like (0) and dislike (1) toggle and exclude each other; spam, inappropriate, illegal (2-4) are reports. */
    private void commentAction(Req r, Views v, User u) throws IOException {
        JsonObject o = body(r);
        Post post;
        int type;
        try {
            post = store.post(o.get("Id").getAsInt());
            type = o.get("Action").getAsInt();
        } catch (RuntimeException e) {
            r.error(400, "Invalid action.");
            return;
        }
        if (post == null || type < 0 || type > 4) {
            r.error(400, "Unknown post or action.");
            return;
        }
        if (post.authorId.equals(u.id)) {
            r.error(403, "Not on one's own comment.");
            return;
        }
        boolean had = post.actions.removeIf(a -> a.userId.equals(u.id) && a.type == type);
        if (type <= 1) {
            post.actions.removeIf(a -> a.userId.equals(u.id) && a.type <= 1);
        }
        if (!had || type > 1) {
            Store.Action a = new Store.Action();
            a.userId = u.id;
            a.type = type;
            post.actions.add(a);
        }
        if (type > 1 && !had) {
            Store.Report rep = new Store.Report();
            rep.postId = post.id;
            rep.type = type;
            rep.userId = u.id;
            rep.date = System.currentTimeMillis();
            store.data.reports.add(rep);
        }
        r.json(v.post(post, true));
    }

    // ---- notifications ------------------------------------------------------------------------------

    private static boolean flag(JsonObject n, String key) {
        return n.has(key) && n.get(key).getAsBoolean();
    }

    /** Page p (from 1) of the user's notifications, newest first; the ones shown are seen from now on. */
    private void notifications(Req r, Views v, User u) throws IOException {
        Integer page = r.qi("page");
        if (page == null || page < 1) {
            r.error(400, "page is required (from 1).");
            return;
        }
        List<JsonObject> l = new ArrayList<>(u.notifications);
        l.sort(Comparator.comparing((JsonObject n) -> n.has("lastupdatedat") ? n.get("lastupdatedat").getAsString() : "").reversed());
        JsonArray a = new JsonArray();
        for (JsonObject n : l.stream().skip((long) (page - 1) * NOTIF_PAGE).limit(NOTIF_PAGE).toList()) {
            a.add(v.withBase(n));
            n.addProperty("unSeen", false);
        }
        r.json(a);
    }

    /** Body "" marks all read; a JSON string marks that one read. */
    private void markRead(Req r, User u) throws IOException {
        String id = null;
        if (!r.body.isBlank()) {
            JsonElement b = r.json();
            if (b == null || !b.isJsonPrimitive()) {
                r.error(400, "A notification id is expected.");
                return;
            }
            id = b.getAsString();
        }
        boolean found = false;
        for (JsonObject n : u.notifications) {
            if (id == null || id.equals(AccountHandler.str(n, "idn"))) {
                n.addProperty("new", false);
                n.addProperty("unSeen", false);
                found = true;
            }
        }
        if (id != null && !found) {
            r.error(400, "Unknown notification.");
        } else {
            r.status(200);
        }
    }

    /** ?id= (empty) removes all; ?id=x removes that one. */
    private void removeNotifications(Req r, User u) throws IOException {
        String id = r.q("id");
        if (id == null || id.isEmpty()) {
            u.notifications.clear();
            r.status(200);
        } else if (u.notifications.removeIf(n -> id.equals(AccountHandler.str(n, "idn")))) {
            r.status(200);
        } else {
            r.error(400, "Unknown notification.");
        }
    }
}
