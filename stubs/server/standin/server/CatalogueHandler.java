/*
 * Stand-in for the app's REST server, written from the client's calls: catalogue, shows,
 * episodes, home lists, playlists, reviews, watchlist, continue watching, collection, streaming
 * and download information, play statistics, agenda and news. All of them need a valid token.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import standin.server.Store.Episode;
import standin.server.Store.Show;
import standin.server.Store.User;

final class CatalogueHandler extends Handler {

    static final int LATEST = 10;
    static final int NEWS_PAGE = 10;

    CatalogueHandler(Store store) {
        super(store);
    }

    @Override
    boolean handle(Req r) throws IOException {
        String p = r.path.toLowerCase();
        if (!(p.startsWith("/api/catalogue") || p.startsWith("/api/collection") || p.startsWith("/api/watchlist")
                || p.startsWith("/api/continuewatching") || p.startsWith("/api/dtr/") || p.startsWith("/api/stats/")
                || p.startsWith("/api/agenda/") || p.equals("/api/news") || p.equals("/api/newsbyid"))) {
            return false;
        }
        User u = auth(r);
        if (u == null) {
            return true;
        }
        Views v = views(r, u);
        String m = r.method;
        switch (m + " " + p) {
            case "GET /api/catalogue" -> r.json(v.shows(store.data.shows));
            case "GET /api/catalogue/latestshows" -> r.json(v.shows(sorted(Comparator.comparing((Show s) -> latestRelease(s)).reversed())));
            case "GET /api/catalogue/mostpopularshows" -> r.json(v.shows(sorted(Comparator.comparingInt((Show s) -> popularity(s)).reversed())));
            case "GET /api/catalogue/latestepisodes" -> r.json(v.episodesExtended(latestEpisodes(false)));
            case "GET /api/catalogue/latestfreeepisodes" -> r.json(v.episodesExtended(latestEpisodes(true)));
            case "GET /api/catalogue/continuewatching" -> r.json(v.episodesExtended(continueWatching(u)));
            case "GET /api/catalogue/show", "GET /api/catalogue/showwithccbundle" -> showDetail(r, v, p.endsWith("bundle"), false);
            case "GET /api/collection/show", "GET /api/collection/showwithccbundle" -> showDetail(r, v, p.endsWith("bundle"), true);
            case "GET /api/catalogue/episode" -> episode(r, v, store.episode(r.qi("Id")));
            case "POST /api/catalogue/nextepisode", "POST /api/catalogue/previousepisode" -> nextOrPrevious(r, v, p.endsWith("nextepisode"));
            case "GET /api/catalogue/randomplaylist" -> randomPlaylists(r, v);
            case "GET /api/catalogue/similarplaylist" -> similarPlaylists(r, v);
            case "GET /api/catalogue/review" -> review(r, u);
            case "POST /api/catalogue/writereview" -> writeReview(r, u);
            case "GET /api/catalogue/episodestreamingfree", "GET /api/catalogue/episodestreamingsvod",
                    "GET /api/catalogue/episodestreamingprem" -> stream(r, v, u, p.substring(p.lastIndexOf("streaming") + 9), false);
            case "GET /api/dtr/episodesvod", "GET /api/dtr/episodeprem" -> stream(r, v, u, p.substring(p.lastIndexOf("episode") + 7), true);
            case "POST /api/dtr/downloaded" -> downloaded(r, u);
            case "GET /api/collection" -> collection(r, v, u);
            case "POST /api/collection/reactivate" -> reactivate(r, u);
            case "GET /api/watchlist" -> watchlist(r, v, u);
            case "POST /api/watchlist/add" -> watchlistAdd(r, u);
            case "DELETE /api/watchlist/delete" -> {
                Integer id = r.qi("showId");
                if (id != null && u.watchlist.remove(id)) {
                    r.status(200);
                } else {
                    r.error(400, "Not in the watchlist.");
                }
            }
            case "DELETE /api/continuewatching/delete" -> {
                Store.Watching w = store.watching(u, r.qi("showId") == null ? -1 : r.qi("showId"));
                if (w != null && u.continueWatching.remove(w)) {
                    r.status(200);
                } else {
                    r.error(400, "Not in continue watching.");
                }
            }
            case "POST /api/stats/batchsaveplaytimeprogress" -> batchStats(r, u);
            case "GET /api/agenda/getevents" -> agenda(r, v);
            case "GET /api/news" -> news(r, v);
            case "GET /api/newsbyid" -> {
                Integer id = r.qi("newsId");
                Store.News n = store.data.news.stream().filter(x -> id != null && x.id == id).findFirst().orElse(null);
                if (n == null) {
                    r.error(400, "Unknown news.");
                } else {
                    r.json(newsJson(v, n));
                }
            }
            default -> r.status(404);
        }
        return true;
    }

    /** POST /api/user/saveplaytimeprogress on api.streaming.example: the raw long token, no "Bearer ". */
    void savePlaytime(Req r) throws IOException {
        User u = store.userByLongToken(r.header("Authorization"));
        if (u == null) {
            r.error(401, "Invalid long token.");
            return;
        }
        if (!r.is("POST", "/api/user/saveplaytimeprogress")) {
            r.status(404);
            return;
        }
        JsonElement b = r.json();
        JsonObject o = b != null && b.isJsonObject() ? b.getAsJsonObject() : null;
        if (o == null || !stat(u, o, o.has("fsvod") ? Boolean.valueOf(o.get("fsvod").getAsString()) : null)) {
            r.error(400, "Invalid play time.");
        } else {
            r.status(200);
        }
    }

    // ---- lists ------------------------------------------------------------------------------------

    private List<Show> sorted(Comparator<Show> order) {
        List<Show> l = new ArrayList<>(store.data.shows);
        l.sort(order);
        return l;
    }

    private String latestRelease(Show s) {
        return store.episodes(s).stream().map(e -> e.releaseDate).max(String::compareTo).orElse(s.startProduction);
    }

    /** The seed's popularity plus one per play reported for the show. */
    private int popularity(Show s) {
        return s.popularity + (int) store.data.playStats.stream().filter(st -> st.showId == s.id).count();
    }

    private List<Episode> latestEpisodes(boolean freeOnly) {
        List<Episode> l = new ArrayList<>();
        for (Episode e : store.allEpisodes()) {
            if (!freeOnly || e.free) {
                l.add(e);
            }
        }
        l.sort(Comparator.comparing((Episode e) -> e.releaseDate).reversed());
        return l.subList(0, Math.min(LATEST, l.size()));
    }

    /** Per show last played, newest first: the episode in progress, or the next one once finished. */
    private List<Episode> continueWatching(User u) {
        List<Store.Watching> ws = new ArrayList<>(u.continueWatching);
        ws.sort(Comparator.comparingLong((Store.Watching w) -> w.updated).reversed());
        List<Episode> l = new ArrayList<>();
        for (Store.Watching w : ws) {
            Episode e = store.episode(w.episodeId);
            if (e != null && store.finished(u, e)) {
                e = store.next(e);
            }
            if (e != null) {
                l.add(e);
            }
        }
        return l;
    }

    private void watchlist(Req r, Views v, User u) throws IOException {
        JsonArray a = new JsonArray();
        for (int id : u.watchlist) {
            Show s = store.show(id);
            Episode e = s == null ? null : store.nextToSee(u, s);
            if (e != null) {
                a.add(v.smallEpisode(e));
            }
        }
        r.json(a);
    }

    private void watchlistAdd(Req r, User u) throws IOException {
        Integer id = null;
        try {
            id = Integer.valueOf(r.body.trim());
        } catch (NumberFormatException ignored) {
            // answered below
        }
        if (store.show(id) == null) {
            r.error(400, "Unknown show.");
            return;
        }
        if (!u.watchlist.contains(id)) {
            u.watchlist.add(id);
        }
        r.status(200);
    }

    private void collection(Req r, Views v, User u) throws IOException {
        JsonArray a = new JsonArray();
        for (Show s : store.data.shows) {
            if (store.episodes(s).stream().anyMatch(e -> store.bought(u, e))) {
                a.add(v.collection(s));
            }
        }
        r.json(a);
    }

    private void reactivate(Req r, User u) throws IOException {
        Integer id = null;
        try {
            id = Integer.valueOf(r.body.trim());
        } catch (NumberFormatException ignored) {
            // answered below
        }
        Episode e = store.episode(id);
        if (e == null || !store.bought(u, e)) {
            r.error(403, "Not in the collection.");
            return;
        }
        u.inactiveEpisodes.remove(id);
        r.status(200);
    }

    // ---- shows and episodes ---------------------------------------------------------------------------

    private static String[] geo(Show s) {
        return s.geoBlocked ? new String[] {"X-GeoRestricted", "1"} : new String[0];
    }

    private void showDetail(Req r, Views v, boolean bundle, boolean collection) throws IOException {
        Show s = store.show(r.qi("Id"));
        if (s == null) {
            r.error(404, "Unknown show.");
            return;
        }
        if (collection && store.episodes(s).stream().noneMatch(e -> store.bought(v.user, e))) {
            r.error(403, "Not in the collection.");
            return;
        }
        // The collection page reads a PublicCollectionModel {show, nbSeasons, seasons of bought episodes}.
        JsonObject o = collection ? v.collection(s) : v.fullShow(s);
        if (bundle) {
            (collection ? o.getAsJsonObject("show") : o).addProperty("chromeCastSessionToken", store.tokens.issue(v.user.id));
        }
        r.json(o, geo(s));
    }

    private void episode(Req r, Views v, Episode e) throws IOException {
        if (e == null) {
            r.error(400, "Unknown episode.");
        } else {
            r.json(v.episodeExtended(e), geo(e.show));
        }
    }

    private void nextOrPrevious(Req r, Views v, boolean next) throws IOException {
        JsonElement b = r.json();
        Episode e = null;
        try {
            e = store.episode(next ? b.getAsJsonObject().get("episodeId").getAsInt() : b.getAsInt());
            if (next && e != null && e.show.id != b.getAsJsonObject().get("showId").getAsInt()) {
                e = null;
            }
        } catch (RuntimeException ignored) {
            // answered below
        }
        if (e == null) {
            r.error(400, "Unknown episode.");
            return;
        }
        Episode other = next ? store.next(e) : store.previous(e);
        if (other == null) {
            r.status(204);
        } else {
            episode(r, v, other);
        }
    }

    /** Answers a stream or download request with URLs of this server's own clear DASH stream. */
    private void stream(Req r, Views v, User u, String kind, boolean download) throws IOException {
        Episode e = store.episode(r.qi("Id"));
        if (e == null) {
            r.error(400, "Unknown episode.");
            return;
        }
        if (e.show.geoBlocked) {
            r.json(v.episodeExtended(e), geo(e.show));
            return;
        }
        boolean allowed = switch (kind) {
            case "free" -> e.free;
            case "svod" -> store.canStreamSvod(u, e) && (!download || e.dtr);
            default -> store.bought(u, e) && !u.inactiveEpisodes.contains(e.id) && (!download || e.dtr);
        };
        if (!allowed) {
            r.error(403, "Not entitled to this episode.");
            return;
        }
        // each episode's manifest under its own path, so its segments (same files) have their own URLs
        String url = r.base() + "/media/" + e.id + (e.drm ? "/stream-drm.mpd" : "/stream.mpd") + "?episodeId=" + e.id;
        if (download) {
            String kid = java.util.UUID.nameUUIDFromBytes(("kid" + e.id).getBytes()).toString();
            url += "&token=Bearer=" + r.bearer() + "&forge=" + Store.hex(8) + "&kid=" + kid;
        } else if ("true".equalsIgnoreCase(r.q("isChromeCast"))) {
            url += "&cast=1";
        }
        JsonObject o = v.episodeExtended(e);
        o.addProperty(kind.equals("free") ? "episodeFreeStreaming" : kind.equals("svod") ? "episodeSVODStreaming" : "episodePremiumStreaming", url);
        r.json(o);
    }

    private void downloaded(Req r, User u) throws IOException {
        JsonElement b = r.json();
        try {
            JsonObject o = b.getAsJsonObject();
            Episode e = store.episode(o.get("EpisodeId").getAsInt());
            int quality = o.get("Quality").getAsInt();
            if (e == null || !List.of(0, 540, 720, 1080).contains(quality)) {
                r.error(400, "Unknown episode or quality.");
                return;
            }
            if (!store.canDownload(u, e)) {
                r.error(403, "Not entitled to download this episode.");
                return;
            }
            Store.DownloadReport d = new Store.DownloadReport();
            d.userId = u.id;
            d.deviceName = AccountHandler.str(o, "DeviceName");
            d.episodeId = e.id;
            d.quality = quality;
            d.totalSize = o.has("TotalSize") ? o.get("TotalSize").getAsLong() : 0;
            d.date = System.currentTimeMillis();
            store.data.downloads.add(d);
            r.status(200);
        } catch (RuntimeException ex) {
            r.error(400, "Invalid download report.");
        }
    }

    // ---- playlists and reviews ----------------------------------------------------------------------

    private void randomPlaylists(Req r, Views v) throws IOException {
        List<Store.Playlist> l = new ArrayList<>(store.data.playlists);
        Collections.shuffle(l, Store.RANDOM);
        int n = r.qi("nbPlaylists") == null ? l.size() : Math.max(0, r.qi("nbPlaylists"));
        JsonArray a = new JsonArray();
        for (Store.Playlist pl : l.subList(0, Math.min(n, l.size()))) {
            List<Show> shows = new ArrayList<>();
            pl.shows.forEach(id -> {
                if (store.show(id) != null) {
                    shows.add(store.show(id));
                }
            });
            a.add(Views.o("name", pl.name, "series", v.shows(shows)));
        }
        r.json(a);
    }

    /** One playlist per genre of the show: the other shows of that genre. */
    private void similarPlaylists(Req r, Views v) throws IOException {
        Show s = store.show(r.qi("Id"));
        if (s == null) {
            r.error(400, "Unknown show.");
            return;
        }
        int n = r.qi("nbPlaylists") == null ? Integer.MAX_VALUE : r.qi("nbPlaylists");
        JsonArray a = new JsonArray();
        for (int g : s.genres) {
            List<Show> same = new ArrayList<>();
            for (Show o : store.data.shows) {
                if (o != s && o.genres.contains(g)) {
                    same.add(o);
                }
            }
            if (!same.isEmpty() && a.size() < n && store.genre(g) != null) {
                a.add(Views.o("name", store.genre(g).name, "series", v.shows(same)));
            }
        }
        r.json(a);
    }

    private static JsonObject reviewJson(Store.Review rv) {
        return Views.o("message", rv.message, "ratingStory", rv.story, "ratingMusic", rv.music, "ratingCharacter", rv.characters,
                "ratingAnimation", rv.animation, "noteOverall", rv.overall);
    }

    private void review(Req r, User u) throws IOException {
        Integer id = r.qi("showId");
        if (store.show(id) == null) {
            r.error(400, "Unknown show.");
            return;
        }
        Store.Review rv = u.reviews.get(String.valueOf(id));
        if (rv == null) {
            r.send(200, "application/json; charset=utf-8", "null".getBytes());
        } else {
            r.json(reviewJson(rv));
        }
    }

    private void writeReview(Req r, User u) throws IOException {
        JsonElement b = r.json();
        try {
            JsonObject o = b.getAsJsonObject();
            Show s = store.show(o.get("idShowItem").getAsInt());
            int[] ratings = {o.get("storyRating").getAsInt(), o.get("musicRating").getAsInt(),
                    o.get("charactersRating").getAsInt(), o.get("animationRating").getAsInt()};
            int sum = 0;
            int rated = 0;
            for (int x : ratings) {
                if (x < 0 || x > 5) {
                    throw new IllegalArgumentException();
                }
                sum += x;
                rated += x > 0 ? 1 : 0;
            }
            if (s == null || rated == 0) {
                throw new IllegalArgumentException();
            }
            Store.Review rv = new Store.Review();
            rv.message = AccountHandler.str(o, "reviewMessage") == null ? "" : AccountHandler.str(o, "reviewMessage").trim();
            rv.story = ratings[0];
            rv.music = ratings[1];
            rv.characters = ratings[2];
            rv.animation = ratings[3];
            rv.overall = Math.round((float) sum / rated * 10f) / 10f;
            u.reviews.put(String.valueOf(s.id), rv);
            r.json(reviewJson(rv));
        } catch (RuntimeException ex) {
            r.error(400, "Invalid review.");
        }
    }

    // ---- statistics, agenda, news ---------------------------------------------------------------------

    private boolean stat(User u, JsonObject o, Boolean freeSvod) {
        try {
            return store.recordPlay(u, o.get("sid").getAsInt(), o.get("eid").getAsInt(), o.get("pt").getAsInt(),
                    o.get("d").getAsInt(), o.get("tpt").getAsInt(), freeSvod);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void batchStats(Req r, User u) throws IOException {
        JsonElement b = r.json();
        if (b == null || !b.isJsonArray()) {
            r.error(400, "A JSON array is expected.");
            return;
        }
        for (JsonElement e : b.getAsJsonArray()) {
            if (e.isJsonObject()) {
                stat(u, e.getAsJsonObject(), null);
            }
        }
        r.status(200);
    }

    /** Events between local midnights of start and end (inclusive); the offset is UTC minus local time, in minutes. */
    private void agenda(Req r, Views v) throws IOException {
        LocalDate start;
        LocalDate end;
        int offset;
        try {
            start = LocalDate.parse(r.q("start").substring(0, 10));
            end = LocalDate.parse(r.q("end").substring(0, 10));
            offset = r.qi("offsetTimeZone") == null ? 0 : r.qi("offsetTimeZone");
        } catch (RuntimeException e) {
            r.error(400, "start and end are required (yyyy-MM-dd).");
            return;
        }
        long from = start.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli() + offset * 60000L;
        long to = end.plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli() + offset * 60000L;
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        List<JsonObject> events = new ArrayList<>();
        for (Store.AgendaEvent a : store.data.agenda) {
            Episode e = store.episode(a.episodeId);
            long at = today.plusDays(a.day).atTime(LocalTime.parse(a.time)).toInstant(ZoneOffset.UTC).toEpochMilli();
            if (e != null && at >= from && at < to) {
                JsonArray tags = new JsonArray();
                e.tags.forEach(t -> tags.add(AccountHandler.str(t, "text") != null ? AccountHandler.str(t, "text") : AccountHandler.str(t, "icon")));
                events.add(Views.o("dateUtc", Store.formatDate(at), "episodeId", e.id, "showId", e.show.id, "showName", e.show.name,
                        "episodeTitle", e.title, "tagList", tags));
            }
        }
        events.sort(Comparator.comparing(o -> o.get("dateUtc").getAsString()));
        JsonArray a = new JsonArray();
        events.forEach(a::add);
        r.json(a);
    }

    private JsonObject newsJson(Views v, Store.News n) {
        return Views.o("idArticle", n.id, "title", n.title, "utcDateCreated", n.date, "imageUrl", v.image(640, 360, n.color),
                "sourceUrl", n.sourceUrl, "article", n.article, "typeActu", n.typeActu);
    }

    private void news(Req r, Views v) throws IOException {
        Integer page = r.qi("page");
        Integer category = r.qi("categoryId");
        if (page == null || page < 0) {
            r.error(400, "page is required.");
            return;
        }
        List<Store.News> l = new ArrayList<>();
        for (Store.News n : store.data.news) {
            if (category == null || category == -1 || n.typeActu == category) {
                l.add(n);
            }
        }
        l.sort(Comparator.comparing((Store.News n) -> n.date).reversed());
        JsonArray a = new JsonArray();
        l.stream().skip((long) page * NEWS_PAGE).limit(NEWS_PAGE).forEach(n -> a.add(newsJson(v, n)));
        r.json(a);
    }

}
