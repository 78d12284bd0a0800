/*
 * Stand-in for the app's REST server, written from the client's calls: tokens, the user record,
 * registration, coupons, quick-connect PINs, subscription offers and purchases, push device
 * registration and support sessions.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import standin.server.Store.Coupon;
import standin.server.Store.Device;
import standin.server.Store.Offer;
import standin.server.Store.User;

final class AccountHandler extends Handler {

    static final String CLIENT_ID = "YOUR_CLIENT_ID";
    static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    static final int MAX_FAILED_LOGINS = 5;
    static final long LOCKOUT_MILLIS = 15 * 60 * 1000;
    static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    AccountHandler(Store store) {
        super(store);
    }

    @Override
    boolean handle(Req r) throws IOException {
        if (r.is("POST", "/core/connect/token")) {
            token(r);
        } else if (r.is("POST", "/api/account/registerminimal")) {
            register(r);
        } else if (r.is("POST", "/api/coupons/verifyunauthenticated")) {
            JsonObject b = r.json() != null && r.json().isJsonObject() ? r.json().getAsJsonObject() : null;
            User u = b == null ? null : store.userByEmail(str(b, "username"));
            if (u == null || !u.checkPassword(str(b, "password")) || u.locked) {
                r.error(400, "Invalid credentials.");
            } else {
                r.text(String.valueOf(redeem(u, str(b, "code"))));
            }
        } else if (r.path.toLowerCase().startsWith("/api/support/")) {
            support(r);
        } else {
            return authorised(r);
        }
        return true;
    }

    private boolean authorised(Req r) throws IOException {
        boolean known = r.is("GET", "/api/user") || r.is("POST", "/api/coupons/verify") || r.is("POST", "/api/pin/validate")
                || r.is("GET", "/api/account/availablesubscriptionoffersandroid")
                || r.is("POST", "/api/account/subscriptionpurchaseandroid")
                || r.is("POST", "/api/notification/registerclient") || r.is("POST", "/api/notification/unregisterclient");
        if (!known) {
            return false;
        }
        User u = auth(r);
        if (u == null) {
            return true;
        }
        if (r.is("GET", "/api/user")) {
            r.json(userJson(r, u));
        } else if (r.is("POST", "/api/coupons/verify")) {
            r.text(String.valueOf(redeem(u, r.body.trim())));
        } else if (r.is("POST", "/api/pin/validate")) {
            validatePin(r, u);
        } else if (r.path.equalsIgnoreCase("/api/account/availablesubscriptionoffersandroid")) {
            JsonArray a = new JsonArray();
            for (Offer o : store.data.offers) {
                a.add(Views.o("subscriptionType", o.subscriptionType, "linkedSubscriptionProviderOffer",
                        Views.o("id", o.id, "subscriptionOfferId", o.subscriptionOfferId, "providerId", o.providerId)));
            }
            // A running subscription is managed in the store, not bought again.
            r.json(a, "X-SubscriptionException", store.svodValid(u) ? "2" : "0");
        } else if (r.path.equalsIgnoreCase("/api/account/subscriptionpurchaseandroid")) {
            purchase(r, u);
        } else {
            device(r, u);
        }
        return true;
    }

    // ---- tokens -----------------------------------------------------------------------------------

    private void token(Req r) throws IOException {
        Map<String, String> f = Req.parseForm(r.body);
        if (!CLIENT_ID.equals(f.get("client_id")) || !CLIENT_SECRET.equals(f.get("client_secret"))) {
            tokenError(r, "invalid_client", "Unknown client.");
            return;
        }
        String grant = String.valueOf(f.get("grant_type"));
        User u = null;
        if (grant.equals("password")) {
            u = store.userByEmail(f.get("username"));
            if (u != null && u.locked) {
                tokenError(r, "invalid_grant", "locked_out");
                return;
            }
            if (u != null && u.lockedUntil > System.currentTimeMillis()) {
                tokenError(r, "invalid_grant", "locked_out_tmt");
                return;
            }
            if (u != null && !u.checkPassword(f.get("password"))) {
                if (++u.failedLogins >= MAX_FAILED_LOGINS) {
                    u.failedLogins = 0;
                    u.lockedUntil = System.currentTimeMillis() + LOCKOUT_MILLIS;
                }
                u = null;
            }
            if (u == null) {
                tokenError(r, "invalid_grant", "invalid_username_or_password");
                return;
            }
            u.failedLogins = 0;
        } else if (grant.equals("authorization_code")) {
            for (Store.AuthCode c : store.data.authCodes) {
                if (!c.used && c.code.equals(f.get("code"))) {
                    c.used = true;
                    u = store.userById(c.userId);
                }
            }
        } else if (grant.equals("refresh_token")) {
            String userId = store.data.refreshTokens.remove(String.valueOf(f.get("refresh_token")));
            u = store.userById(userId);
        } else {
            tokenError(r, "unsupported_grant_type", "Unsupported grant type " + grant + ".");
            return;
        }
        if (u == null || u.locked) {
            tokenError(r, "invalid_grant", "The grant is invalid, used or expired.");
            return;
        }
        String refresh = Store.hex(32);
        store.data.refreshTokens.put(refresh, u.id);
        r.json(Views.o("access_token", store.tokens.issue(u.id), "expires_in", Tokens.ACCESS_SECONDS, "token_type", "Bearer",
                "refresh_token", refresh, "scope", Tokens.SCOPE));
    }

    private static void tokenError(Req r, String error, String description) throws IOException {
        r.send(400, "application/json; charset=utf-8",
                Views.o("error", error, "error_description", description).toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    // ---- user and registration ----------------------------------------------------------------------

    private JsonObject userJson(Req r, User u) {
        Views v = views(r, u);
        return Views.o("public", Views.o("userId", u.id, "avatar", v.avatar(u), "displayName", u.displayName, "createdDate", u.createdDate),
                "accountType", u.accountType, "isSVODAvailable", u.svodEndDateUtc != null, "svodEndDateUtc", u.svodEndDateUtc,
                "isModerator", u.moderator, "userHasBought", !u.boughtEpisodes.isEmpty(), "isLocked", u.locked,
                "secret", u.secret, "IsTrialAvailable", !u.trialUsed && u.svodEndDateUtc == null, "apiLongToken", u.apiLongToken,
                "credits", u.credits);
    }

    private void register(Req r) throws IOException {
        Map<String, String> f = Req.parseForm(r.body);
        String email = f.get("email");
        String password = f.get("password");
        if (!CLIENT_ID.equals(f.get("client_id")) || !CLIENT_SECRET.equals(f.get("client_secret"))
                || email == null || password == null) {
            r.json(Views.o("status", "Fail", "messages", List.of("Incomplete request.")));
            return;
        }
        List<String> messages = new ArrayList<>();
        email = email.trim();
        if (!EMAIL.matcher(email).matches()) {
            messages.add("The email address is not valid.");
        } else if (store.userByEmail(email) != null) {
            messages.add("The email address is already registered.");
        }
        if (password.length() < 8 || !password.matches(".*\\d.*") || !password.matches(".*\\p{L}.*")) {
            messages.add("The password needs at least 8 characters, with letters and digits.");
        }
        if (!messages.isEmpty()) {
            r.json(Views.o("status", "CreationFailed", "messages", messages));
            return;
        }
        User u = new User();
        u.id = UUID.randomUUID().toString();
        u.email = email;
        u.setPassword(password);
        u.displayName = email.substring(0, email.indexOf('@'));
        u.createdDate = Store.formatDate(new Date());
        u.avatarColor = String.format("%06x", u.id.hashCode() & 0xffffff);
        u.language = f.getOrDefault("language", "en");
        u.secret = Store.hex(16);
        u.apiLongToken = Store.hex(24);
        store.data.users.add(u);
        r.json(Views.o("status", "OK", "messages", new JsonArray()));
    }

    // ---- coupons and PINs -------------------------------------------------------------------------

    /** Redeems a coupon for a user: its type (2 credits, 3 show, 5 SVOD), or -1 when it cannot be used. */
    private int redeem(User u, String code) {
        Coupon c = null;
        for (Coupon k : store.data.coupons) {
            if (code != null && k.code.equalsIgnoreCase(code.trim())) {
                c = k;
            }
        }
        Date expires = c == null ? null : Store.parseDate(c.expires);
        if (c == null || c.usesLeft <= 0 || (expires != null && expires.before(new Date())) || u.redeemedCoupons.contains(c.code)) {
            return -1;
        }
        if (c.type == 2) {
            u.credits += c.credits;
        } else if (c.type == 3) {
            Store.Show s = store.show(c.showId);
            if (s == null) {
                return -1;
            }
            for (Store.Episode e : store.episodes(s)) {
                if (!u.boughtEpisodes.contains(e.id)) {
                    u.boughtEpisodes.add(e.id);
                }
            }
        } else if (c.type == 5) {
            Date end = Store.parseDate(u.svodEndDateUtc);
            long from = Math.max(System.currentTimeMillis(), end == null ? 0 : end.getTime());
            u.svodEndDateUtc = Store.formatDate(from + c.svodDays * 86400000L);
            u.accountType = Math.max(u.accountType, 1);
        } else {
            return -1;
        }
        c.usesLeft--;
        u.redeemedCoupons.add(c.code);
        return c.type;
    }

    private void validatePin(Req r, User u) throws IOException {
        JsonElement b = r.json();
        String code = b != null && b.isJsonObject() ? str(b.getAsJsonObject(), "Code") : null;
        for (Store.Pin p : store.data.pins) {
            Date expires = Store.parseDate(p.expires);
            if (p.code.equals(code) && p.linkedUserId == null && (expires == null || expires.after(new Date()))) {
                p.linkedUserId = u.id;
                r.status(200);
                return;
            }
        }
        r.error(400, "Unknown, used or expired PIN.");
    }

    // ---- purchases, devices, support ----------------------------------------------------------------

    /** Records the purchase as unverified: the stand-in cannot check a Play receipt, so nothing is granted. */
    private void purchase(Req r, User u) throws IOException {
        JsonElement b = r.json();
        if (b == null || !b.isJsonObject()) {
            r.error(400, "Invalid purchase.");
            return;
        }
        JsonObject p = b.getAsJsonObject();
        boolean known = store.data.offers.stream().anyMatch(o -> p.has("selectedOfferId") && p.has("selectedProviderOfferId")
                && o.subscriptionOfferId == p.get("selectedOfferId").getAsInt() && o.id == p.get("selectedProviderOfferId").getAsInt());
        if (!known) {
            r.error(400, "Unknown offer.");
            return;
        }
        p.addProperty("userId", u.id);
        p.addProperty("verified", false);
        p.addProperty("date", Store.formatDate(new Date()));
        store.data.purchases.add(p);
        r.text("false");
    }

    private void device(Req r, User u) throws IOException {
        JsonElement b = r.json();
        JsonObject o = b != null && b.isJsonObject() ? b.getAsJsonObject() : null;
        if (o == null || !"fcm".equals(str(o, "platform")) || str(o, "handle") == null || str(o, "handle").isEmpty()) {
            r.error(400, "platform fcm and a handle are required.");
            return;
        }
        String installation = str(o, "installationId");
        Device found = null;
        for (Device d : store.data.devices) {
            if (d.installationId.equals(installation) && d.userId.equals(u.id)) {
                found = d;
            }
        }
        if (r.path.toLowerCase().endsWith("/unregisterclient")) {
            boolean removed = found != null && found.handle.equals(str(o, "handle")) && store.data.devices.remove(found);
            r.json(Views.o("success", removed));
            return;
        }
        if (found == null) {
            found = new Device();
            found.userId = u.id;
            found.installationId = installation == null || installation.isEmpty() ? UUID.randomUUID().toString() : installation;
            store.data.devices.add(found);
        }
        found.platform = "fcm";
        found.handle = str(o, "handle");
        found.tags = new ArrayList<>();
        if (o.has("tags") && o.get("tags").isJsonArray()) {
            for (JsonElement t : o.getAsJsonArray("tags")) {
                found.tags.add(t.getAsString());
            }
        }
        r.json(Views.o("success", true, "installationId", found.installationId));
    }

    private void support(Req r) throws IOException {
        if (r.is("GET", "/api/support/configuration")) {
            r.json(new JsonObject());
        } else if (r.is("POST", "/api/support/debugsession")) {
            JsonElement b = r.json();
            if (b == null || !b.isJsonObject()) {
                r.error(400, "Invalid session data.");
                return;
            }
            JsonObject s = b.getAsJsonObject();
            String id = Store.hex(6);
            s.addProperty("sessionId", id);
            s.addProperty("date", Store.formatDate(new Date()));
            store.data.supportSessions.add(s);
            r.text(r.base() + "/support/session/" + id);
        } else if (r.is("POST", "/api/support/send")) {
            User u = auth(r);
            JsonElement b = r.json();
            if (u != null) {
                JsonObject m = b != null && b.isJsonObject() ? b.getAsJsonObject() : new JsonObject();
                m.addProperty("userId", u.id);
                store.data.supportMessages.add(m);
                r.status(200);
            }
        } else {
            r.status(404);
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
