/*
 * Stand-in for the app's REST server, written from the client's calls: the in-memory state. It
 * starts as the seed file (catalogue, users, coupons, PINs, codes, news, agenda, offers) and
 * collects what the clients post (watchlists, progress, comments, reviews, notifications...).
 * POST /__standin/reset reads the seed again. Every access runs under the store's lock.
 */
package standin.server;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class Store {

    static final SecureRandom RANDOM = new SecureRandom();

    final Path seedPath;
    final Tokens tokens = new Tokens();
    Data data;

    Store(Path seedPath) throws IOException {
        this.seedPath = seedPath;
        reset();
    }

    void reset() throws IOException {
        Data d = Req.GSON.fromJson(Files.readString(seedPath, StandardCharsets.UTF_8), Data.class);
        for (Show s : d.shows) {
            for (Season se : s.seasons) {
                for (Episode e : se.episodes) {
                    e.show = s;
                    e.season = se;
                }
            }
        }
        for (User u : d.users) {
            u.setPassword(u.password);
            u.password = null;
        }
        data = d;
        tokens.rotate();
    }

    // ---- the state ----------------------------------------------------------------------------

    static final class Data {
        List<Genre> genres = new ArrayList<>();
        List<Show> shows = new ArrayList<>();
        List<User> users = new ArrayList<>();
        List<Coupon> coupons = new ArrayList<>();
        List<Pin> pins = new ArrayList<>();
        List<AuthCode> authCodes = new ArrayList<>();
        List<News> news = new ArrayList<>();
        List<AgendaEvent> agenda = new ArrayList<>();
        List<Offer> offers = new ArrayList<>();
        List<Playlist> playlists = new ArrayList<>();
        // collected at run time
        int nextId = 1000;
        Map<String, String> refreshTokens = new LinkedHashMap<>();
        List<Discussion> discussions = new ArrayList<>();
        List<Post> posts = new ArrayList<>();
        List<Report> reports = new ArrayList<>();
        List<PlayStat> playStats = new ArrayList<>();
        List<DownloadReport> downloads = new ArrayList<>();
        List<Device> devices = new ArrayList<>();
        List<JsonObject> supportSessions = new ArrayList<>();
        List<JsonObject> supportMessages = new ArrayList<>();
        List<JsonObject> purchases = new ArrayList<>();
        /** Licence requests the DRM licence stand-in refused (key id asked for). */
        List<String> refusedLicences = new ArrayList<>();
    }

    static final class Genre { int id; String name; }

    static final class Show {
        int id;
        Integer redirectTo;
        String name, synopsis, classification, color, startProduction, spotLight, spotLightEnd;
        float rating;
        int votes, popularity;
        boolean geoBlocked;
        List<Integer> genres = new ArrayList<>();
        List<Season> seasons = new ArrayList<>();
    }

    static final class Season {
        int id, adaptationType;
        String name, startDate;
        boolean active = true;
        List<Episode> episodes = new ArrayList<>();
    }

    static final class Episode {
        int id, numero, duration;
        String title, releaseDate;
        boolean free, svod, premium, dtr, subtitles;
        /** Widevine-protected: its streams are stream-drm.mpd, whose licence the licence stand-in refuses. */
        boolean drm;
        List<JsonObject> tags = new ArrayList<>();
        List<JsonObject> leaps = new ArrayList<>();
        transient Show show;
        transient Season season;
    }

    static final class User {
        String id, email, password, salt, passwordHash, displayName, createdDate, avatarColor, language;
        String svodEndDateUtc, secret, apiLongToken;
        int accountType, credits, failedLogins;
        long lockedUntil;
        boolean moderator, locked, muted, trialUsed;
        List<Integer> boughtEpisodes = new ArrayList<>();
        /** Bought episodes whose collection item must be reactivated before they play. */
        List<Integer> inactiveEpisodes = new ArrayList<>();
        List<Integer> watchlist = new ArrayList<>();
        Map<String, Integer> progress = new LinkedHashMap<>();
        List<Watching> continueWatching = new ArrayList<>();
        Map<String, Review> reviews = new LinkedHashMap<>();
        List<JsonObject> notifications = new ArrayList<>();
        List<String> redeemedCoupons = new ArrayList<>();

        void setPassword(String pw) {
            salt = hex(8);
            passwordHash = sha256(salt + pw);
        }

        boolean checkPassword(String pw) {
            return pw != null && passwordHash != null && passwordHash.equals(sha256(salt + pw));
        }
    }

    static final class Watching { int showId, episodeId; long updated; }

    static final class Review {
        String message;
        int story, music, characters, animation;
        float overall;
    }

    static final class Coupon {
        String code, expires;
        /** 2 credits, 3 a show, 5 SVOD: the number the verify calls answer. */
        int type, credits, svodDays, usesLeft;
        Integer showId;
    }

    /** A quick-connect PIN shown by another device, linked to the account that validates it. */
    static final class Pin { String code, device, expires, linkedUserId; }

    /** A one-time code for the authorization_code grant. */
    static final class AuthCode { String code, userId; boolean used; }

    static final class News { int id, typeActu; String title, date, sourceUrl, article, color; }

    /** day: days after today (UTC) at time (HH:mm:ss, UTC). */
    static final class AgendaEvent { int episodeId, day; String time; }

    static final class Offer { int subscriptionType, id, subscriptionOfferId; String providerId; }

    static final class Playlist { String name; List<Integer> shows = new ArrayList<>(); }

    /** communityType: CommentTarget ordinal (0 news, 1 episodes, ...). */
    static final class Discussion { int id, communityType, itemId; }

    static final class Post {
        int id, discussionId, parentId, spoilerLevel;
        Integer replyToPostNumber;
        String authorId, raw, editReason;
        long created, edited;
        List<Action> actions = new ArrayList<>();
    }

    static final class Action { String userId; int type; }

    static final class Report { int postId, type; String userId; long date; }

    static final class PlayStat { String userId; int showId, episodeId, playTime, duration, totalPlayedTime; Boolean freeSvod; long date; }

    static final class DownloadReport { String userId, deviceName; int episodeId, quality; long totalSize, date; }

    static final class Device { String userId, platform, handle, installationId; List<String> tags; }

    // ---- look-ups and rules ---------------------------------------------------------------------

    int nextId() {
        return ++data.nextId;
    }

    User userById(String id) {
        for (User u : data.users) {
            if (u.id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    User userByEmail(String email) {
        for (User u : data.users) {
            if (email != null && u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    User userByLongToken(String token) {
        for (User u : data.users) {
            if (token != null && token.equals(u.apiLongToken)) {
                return u;
            }
        }
        return null;
    }

    Show show(Integer id) {
        for (Show s : data.shows) {
            if (id != null && s.id == id) {
                return s;
            }
        }
        return null;
    }

    Episode episode(Integer id) {
        for (Show s : data.shows) {
            for (Season se : s.seasons) {
                for (Episode e : se.episodes) {
                    if (id != null && e.id == id) {
                        return e;
                    }
                }
            }
        }
        return null;
    }

    List<Episode> episodes(Show s) {
        List<Episode> list = new ArrayList<>();
        for (Season se : s.seasons) {
            list.addAll(se.episodes);
        }
        return list;
    }

    List<Episode> allEpisodes() {
        List<Episode> list = new ArrayList<>();
        for (Show s : data.shows) {
            list.addAll(episodes(s));
        }
        return list;
    }

    Episode next(Episode e) {
        List<Episode> l = episodes(e.show);
        int i = l.indexOf(e);
        return i + 1 < l.size() ? l.get(i + 1) : null;
    }

    Episode previous(Episode e) {
        List<Episode> l = episodes(e.show);
        int i = l.indexOf(e);
        return i > 0 ? l.get(i - 1) : null;
    }

    Genre genre(int id) {
        for (Genre g : data.genres) {
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }

    Post post(Integer id) {
        for (Post p : data.posts) {
            if (id != null && p.id == id) {
                return p;
            }
        }
        return null;
    }

    Discussion discussion(int id) {
        for (Discussion d : data.discussions) {
            if (d.id == id) {
                return d;
            }
        }
        return null;
    }

    /** The discussion of an item, created on first use. */
    Discussion discussionOf(int communityType, int itemId) {
        for (Discussion d : data.discussions) {
            if (d.communityType == communityType && d.itemId == itemId) {
                return d;
            }
        }
        Discussion d = new Discussion();
        d.id = nextId();
        d.communityType = communityType;
        d.itemId = itemId;
        data.discussions.add(d);
        return d;
    }

    boolean itemExists(int communityType, int itemId) {
        if (communityType == 0) {
            for (News n : data.news) {
                if (n.id == itemId) {
                    return true;
                }
            }
            return false;
        }
        return communityType == 1 ? episode(itemId) != null : show(itemId) != null;
    }

    boolean svodValid(User u) {
        Date end = parseDate(u.svodEndDateUtc);
        return end != null && end.after(new Date());
    }

    boolean bought(User u, Episode e) {
        return u != null && u.boughtEpisodes.contains(e.id);
    }

    boolean canStreamSvod(User u, Episode e) {
        return e.svod && svodValid(u);
    }

    boolean canDownload(User u, Episode e) {
        return e.dtr && (bought(u, e) || canStreamSvod(u, e));
    }

    int playTime(User u, Episode e) {
        Integer pt = u == null ? null : u.progress.get(String.valueOf(e.id));
        return pt == null ? 0 : pt;
    }

    boolean finished(User u, Episode e) {
        return e.duration > 0 && playTime(u, e) >= e.duration * 0.9;
    }

    /** The episode a user should watch next in a show: after the last one played, else the first. */
    Episode nextToSee(User u, Show s) {
        Watching w = watching(u, s.id);
        Episode e = w == null ? null : episode(w.episodeId);
        if (e == null) {
            List<Episode> l = episodes(s);
            return l.isEmpty() ? null : l.get(0);
        }
        return finished(u, e) && next(e) != null ? next(e) : e;
    }

    Watching watching(User u, int showId) {
        if (u != null) {
            for (Watching w : u.continueWatching) {
                if (w.showId == showId) {
                    return w;
                }
            }
        }
        return null;
    }

    /** Records a play-time report: per-episode progress, the show's continue-watching entry, the log. */
    boolean recordPlay(User u, int showId, int episodeId, int pt, int d, int tpt, Boolean freeSvod) {
        Episode e = episode(episodeId);
        if (e == null || e.show.id != showId || pt < 0) {
            return false;
        }
        u.progress.put(String.valueOf(episodeId), Math.min(pt, e.duration > 0 ? e.duration : pt));
        Watching w = watching(u, showId);
        if (w == null) {
            w = new Watching();
            w.showId = showId;
            u.continueWatching.add(w);
        }
        w.episodeId = episodeId;
        w.updated = System.currentTimeMillis();
        PlayStat st = new PlayStat();
        st.userId = u.id;
        st.showId = showId;
        st.episodeId = episodeId;
        st.playTime = pt;
        st.duration = d;
        st.totalPlayedTime = tpt;
        st.freeSvod = freeSvod;
        st.date = w.updated;
        data.playStats.add(st);
        return true;
    }

    float showRating(Show s) {
        float sum = s.rating * s.votes;
        int n = s.votes;
        for (User u : data.users) {
            Review r = u.reviews.get(String.valueOf(s.id));
            if (r != null && r.overall > 0) {
                sum += r.overall;
                n++;
            }
        }
        return n == 0 ? s.rating : Math.round(sum / n * 10f) / 10f;
    }

    // ---- helpers --------------------------------------------------------------------------------

    static SimpleDateFormat utcFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    static String formatDate(Date d) {
        return d == null ? null : utcFormat().format(d);
    }

    static String formatDate(long millis) {
        return formatDate(new Date(millis));
    }

    static Date parseDate(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            return utcFormat().parse(s.length() > 19 ? s.substring(0, 19) : s);
        } catch (ParseException e) {
            return null;
        }
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    static String sha256(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
