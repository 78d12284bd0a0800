/*
 * Stand-in for the app's DRM licence server (host app-api.video-service.example), written from the
 * client's calls (WakaDownloader: POST /api/key/widevineapp?kid=...). The stand-in's media are
 * clear, so it holds no keys: every licence request is refused with 403.
 */
package standin.server;

import java.io.IOException;

final class DrmLicenceHandler {

    private final Store store;

    DrmLicenceHandler(Store store) {
        this.store = store;
    }

    void handle(Req r) throws IOException {
        store.data.refusedLicences.add(String.valueOf(r.q("kid")));
        r.error(403, "No licence: this server holds no content keys.");
    }
}
