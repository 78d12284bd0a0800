/*
 * Stand-in for the app's REST server, written from the client's calls: a group of endpoints. A
 * handler answers the requests it knows and returns false for the others.
 */
package standin.server;

import java.io.IOException;

import standin.server.Store.User;

abstract class Handler {

    final Store store;

    Handler(Store store) {
        this.store = store;
    }

    abstract boolean handle(Req r) throws IOException;

    /** The user of the request's bearer token; answers 401 and returns null when there is none. */
    User auth(Req r) throws IOException {
        User u = store.userById(store.tokens.verify(r.bearer()));
        if (u == null) {
            r.error(401, "Invalid or expired access token.");
        }
        return u;
    }

    Views views(Req r, User u) {
        return new Views(store, r.base(), u);
    }
}
