/*
 * Stand-in for the app's REST server, written from the client's calls: test controls under
 * /__standin/ (not part of the real server). POST reset: state back to the seed; GET state: the
 * whole state as JSON; POST user?user=<id or email>: merge a JSON object into that user record
 * (e.g. {"locked":true} or {"svodEndDateUtc":null}); POST notifications?user=...: replace the
 * user's notification list with the JSON array of the body; POST revoke-tokens: new signing key,
 * so every access token answers 401 and clients must use their refresh token; POST news: add the
 * news records of the JSON array of the body (fields as in the seed); POST coupons: the same for
 * coupon records (the seed's coupons are all refused, so a test adds the valid one it redeems).
 */
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import standin.server.Store.User;

final class AdminHandler extends Handler {

    AdminHandler(Store store) {
        super(store);
    }

    @Override
    boolean handle(Req r) throws IOException {
        if (!r.path.startsWith("/__standin/")) {
            return false;
        }
        String what = r.path.substring("/__standin/".length());
        if (r.is("POST", "/__standin/reset")) {
            store.reset();
            r.status(200);
        } else if (r.is("GET", "/__standin/state")) {
            r.json(store.data);
        } else if (r.is("POST", "/__standin/revoke-tokens")) {
            store.tokens.rotate();
            r.status(200);
        } else if (r.is("POST", "/__standin/news") || r.is("POST", "/__standin/coupons")) {
            JsonElement b = r.json();
            if (b == null || !b.isJsonArray()) {
                r.error(400, "A JSON array is expected.");
                return true;
            }
            b.getAsJsonArray().forEach(n -> {
                if (what.equals("news")) {
                    store.data.news.add(Req.GSON.fromJson(n, Store.News.class));
                } else {
                    store.data.coupons.add(Req.GSON.fromJson(n, Store.Coupon.class));
                }
            });
            r.status(200);
        } else if (r.method.equals("POST") && (what.equals("user") || what.equals("notifications"))) {
            String key = r.q("user");
            User u = store.userById(key) != null ? store.userById(key) : store.userByEmail(key);
            JsonElement b = r.json();
            if (u == null || b == null) {
                r.error(400, "A known user and a JSON body are required.");
            } else if (what.equals("notifications")) {
                if (!b.isJsonArray()) {
                    r.error(400, "A JSON array is expected.");
                    return true;
                }
                u.notifications = new ArrayList<>();
                b.getAsJsonArray().forEach(n -> u.notifications.add(n.getAsJsonObject()));
                r.status(200);
            } else {
                if (!b.isJsonObject()) {
                    r.error(400, "A JSON object is expected.");
                    return true;
                }
                JsonObject merged = Req.GSON.toJsonTree(u).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : b.getAsJsonObject().entrySet()) {
                    merged.add(e.getKey(), e.getValue());
                }
                User updated = Req.GSON.fromJson(merged, User.class);
                if (b.getAsJsonObject().has("password")) {
                    updated.setPassword(updated.password);
                    updated.password = null;
                }
                store.data.users.set(store.data.users.indexOf(u), updated);
                r.json(merged);
            }
        } else {
            r.status(404);
        }
        return true;
    }
}
