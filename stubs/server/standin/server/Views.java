/*
 * Stand-in for the app's REST server, written from the client's calls: the JSON of the answers,
 * with the key names of the app's model classes (com.wellelia.wakanimapp.common.models), built
 * from the state for one user. Image URLs point at this server's own /images/ endpoint.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

import standin.server.Store.Episode;
import standin.server.Store.Post;
import standin.server.Store.Season;
import standin.server.Store.Show;
import standin.server.Store.User;

final class Views {

    final Store store;
    final String base;
    final User user;

    Views(Store store, String base, User user) {
        this.store = store;
        this.base = base;
        this.user = user;
    }

    /** A JSON object from key/value pairs; values go through Gson (null stays null). */
    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v : Req.GSON.toJsonTree(v));
        }
        return o;
    }

    String image(int w, int h, String color) {
        return base + "/images/" + w + "x" + h + "/" + (color == null ? "808080" : color.replace("#", "")) + ".png";
    }

    String avatar(User u) {
        return image(100, 100, u.avatarColor);
    }

    /** Seed text may carry "{base}" where this server's address belongs. */
    JsonElement withBase(JsonElement e) {
        return Req.GSON.fromJson(Req.GSON.toJson(e).replace("{base}", base), JsonElement.class);
    }

    // ---- catalogue --------------------------------------------------------------------------------

    JsonObject show(Show s) {
        JsonArray genres = new JsonArray();
        for (int g : s.genres) {
            Store.Genre genre = store.genre(g);
            if (genre != null) {
                genres.add(o("id", genre.id, "name", genre.name));
            }
        }
        return o("idShowItem", s.id, "redirectToShowItem", s.redirectTo, "name", s.name, "rating", store.showRating(s),
                "startProduction", s.startProduction, "genres", genres, "classification", o("name", s.classification),
                "followedByMe", user != null && user.watchlist.contains(s.id),
                "image", image(300, 420, s.color), "imageHQ", image(600, 840, s.color));
    }

    JsonArray shows(List<Show> list) {
        JsonArray a = new JsonArray();
        list.forEach(s -> a.add(show(s)));
        return a;
    }

    JsonArray tags(Episode e) {
        JsonArray a = new JsonArray();
        e.tags.forEach(a::add);
        return a;
    }

    JsonObject season(Season se, boolean withEpisodes) {
        JsonObject o = o("idSeason", se.id, "name", se.name, "adaptationType", se.adaptationType, "startDate", se.startDate,
                "active", se.active, "nbTotalEpisodes", se.episodes.size());
        if (withEpisodes) {
            JsonArray a = new JsonArray();
            se.episodes.forEach(e -> a.add(episode(e)));
            o.add("episodes", a);
        }
        return o;
    }

    JsonObject episode(Episode e) {
        return o("id", e.id, "numero", e.numero, "metaTitle", e.show.name + " - " + e.season.name + " - Episode " + e.numero,
                "playTime", store.playTime(user, e), "duration", e.duration, "tags", tags(e), "image", image(320, 180, e.show.color),
                "alreadyBought", store.bought(user, e), "havePremium", e.premium, "haveFree", e.free, "haveSVOD", e.svod,
                "dtrAvailable", e.dtr, "active", true, "visibleForEndUser", true);
    }

    JsonObject episodeExtended(Episode e) {
        JsonObject o = episode(e);
        Episode next = store.next(e);
        Episode prev = store.previous(e);
        JsonArray subs = new JsonArray();
        if (e.subtitles) {
            subs.add(o("url", base + "/subtitles/" + e.id + ".vtt"));
        }
        JsonArray leaps = new JsonArray();
        e.leaps.forEach(leaps::add);
        o.addProperty("title", e.title);
        o.add("show", show(e.show));
        o.add("season", season(e.season, false));
        o.add("nextEpisodeId", next == null ? JsonNull.INSTANCE : Req.GSON.toJsonTree(next.id));
        o.add("previousEpisodeId", prev == null ? JsonNull.INSTANCE : Req.GSON.toJsonTree(prev.id));
        o.add("parsedLeaps", leaps);
        o.add("subtitles", subs);
        return o;
    }

    JsonArray episodesExtended(List<Episode> list) {
        JsonArray a = new JsonArray();
        list.forEach(e -> a.add(episodeExtended(e)));
        return a;
    }

    JsonObject fullShow(Show s) {
        JsonObject o = show(s);
        Episode next = store.nextToSee(user, s);
        Store.Watching w = store.watching(user, s.id);
        boolean onNext = w != null && next != null && next.id != w.episodeId;
        JsonArray seasons = new JsonArray();
        s.seasons.forEach(se -> seasons.add(season(se, true)));
        o.addProperty("synopsis", s.synopsis);
        o.addProperty("nbSeasons", s.seasons.size());
        o.add("spotLight", s.spotLight == null ? JsonNull.INSTANCE : Req.GSON.toJsonTree(s.spotLight));
        o.add("spotLightEnd", s.spotLightEnd == null ? JsonNull.INSTANCE : Req.GSON.toJsonTree(s.spotLightEnd));
        o.addProperty("continueWatching", w != null);
        o.addProperty("continueWatchingNextEpisode", onNext);
        o.addProperty("progressNextEpisode", next == null || next.duration == 0 ? 0 : Math.min(100, store.playTime(user, next) * 100 / next.duration));
        o.add("nextEpisodeToSee", next == null ? JsonNull.INSTANCE : o("episodeId", next.id, "episodeNumber", next.numero,
                "playTime", store.playTime(user, next), "duration", next.duration, "tags", tags(next),
                "alreadyBought", store.bought(user, next), "haveFree", next.free, "haveSVOD", next.svod,
                "season", season(next.season, false)));
        o.add("seasons", seasons);
        return o;
    }

    JsonObject smallEpisode(Episode e) {
        return o("episodeId", e.id, "showId", e.show.id, "show", show(e.show), "episodeNumber", e.numero,
                "playTime", store.playTime(user, e), "duration", e.duration, "tags", tags(e), "image", image(320, 180, e.show.color),
                "dtrAvailable", e.dtr, "alreadyBought", store.bought(user, e), "haveFree", e.free, "haveSVOD", e.svod);
    }

    JsonObject collection(Show s) {
        JsonArray seasons = new JsonArray();
        for (Season se : s.seasons) {
            JsonArray eps = new JsonArray();
            for (Episode e : se.episodes) {
                if (store.bought(user, e)) {
                    eps.add(o("episodeId", e.id, "episodeNumber", e.numero, "title", e.title, "image", image(320, 180, s.color),
                            "playTime", store.playTime(user, e), "duration", e.duration, "tags", tags(e), "bought", true,
                            "alreadyBought", true, "dtrAvailable", e.dtr, "haveFree", e.free, "haveSVOD", e.svod,
                            "active", !user.inactiveEpisodes.contains(e.id)));
                }
            }
            if (eps.size() > 0) {
                seasons.add(o("name", se.name, "startDate", se.startDate, "active", se.active,
                        "nbTotalEpisodesBought", eps.size(), "collectionEpisodes", eps));
            }
        }
        return o("show", fullShow(s), "nbSeasons", seasons.size(), "seasons", seasons);
    }

    // ---- community --------------------------------------------------------------------------------

    int topLevelCount(int discussionId) {
        int n = 0;
        for (Post p : store.data.posts) {
            if (p.discussionId == discussionId && p.parentId == 0) {
                n++;
            }
        }
        return n;
    }

    List<Post> replies(Post parent) {
        List<Post> l = new java.util.ArrayList<>();
        for (Post p : store.data.posts) {
            if (p.parentId == parent.id) {
                l.add(p);
            }
        }
        l.sort(Comparator.comparingLong(p -> p.created));
        return l;
    }

    static int likes(Post p) {
        return (int) p.actions.stream().filter(a -> a.type == 0).count();
    }

    JsonObject post(Post p, boolean withReplies) {
        User author = store.userById(p.authorId);
        String name = author == null ? "deleted" : author.displayName;
        JsonArray groups = new JsonArray();
        if (author != null && author.moderator) {
            groups.add(o("name", "moderators"));
        }
        JsonArray actions = new JsonArray();
        for (int type = 0; type <= 4; type++) {
            final int t = type;
            if (p.actions.stream().anyMatch(a -> a.type == t)) {
                actions.add(o("type", t, "mine", user != null && p.actions.stream().anyMatch(a -> a.type == t && a.userId.equals(user.id))));
            }
        }
        List<Post> replies = replies(p);
        JsonArray rep = new JsonArray();
        if (withReplies) {
            replies.stream().limit(CommunityHandler.PAGE).forEach(r -> rep.add(post(r, false)));
        }
        Post parent = store.post(p.parentId);
        User parentAuthor = parent == null ? null : store.userById(parent.authorId);
        return o("id", p.id, "author", o("userId", p.authorId, "avatar100", author == null ? null : avatar(author)),
                "authorLoweredDisplayName", name.toLowerCase(), "authorGroups", groups,
                "replyToPostNumber", p.replyToPostNumber,
                "repliedUserLoweredDisplayName", parentAuthor == null ? null : parentAuthor.displayName.toLowerCase(),
                "createdDate", Store.formatDate(p.created), "replyCount", replies.size(), "spoilerlevel", p.spoilerLevel,
                "raw", p.raw, "cooked", cook(p.raw), "likeCount", likes(p), "actions", actions, "replies", rep,
                "discussion", o("id", p.discussionId, "totalDiscussionPostCount", topLevelCount(p.discussionId)));
    }

    /** Escaped text in a paragraph; the [quote]...[/quote] markup that a quote writes becomes a quoted block. */
    static String cook(String raw) {
        return "<p>" + raw.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\n", "<br>").replaceAll("(?s)\\[quote](.*?)\\[/quote](<br>)?", "</p><blockquote>$1</blockquote><p>") + "</p>";
    }
}
