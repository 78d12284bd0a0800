/*
 * Stand-in for the app's REST server, written from the client's calls (WelleliaWebClient and
 * WakaDownloader). An HTTPS server on 127.0.0.1 that routes by the Host header:
 * account.streaming.example (and any other name) gets the REST API, the media and the test
 * controls; api.streaming.example the long-token play-time call; app-api.video-service.example
 * the DRM licence handler, which refuses. State is in memory, starting from the seed file.
 *
 * Usage: java standin.server.StandInServer [--host IP] --port N --keystore PATH --storepass PW --seed PATH
 * Prints "STANDIN READY <port>" once listening.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    private final Store store;
    private final List<Handler> handlers;
    private final CatalogueHandler catalogue;
    private final DrmLicenceHandler drm;

    StandInServer(Store store, Path mediaDir) {
        this.store = store;
        catalogue = new CatalogueHandler(store);
        drm = new DrmLicenceHandler(store);
        handlers = List.of(new AdminHandler(store), new MediaHandler(store, mediaDir), new AccountHandler(store),
                catalogue, new CommunityHandler(store));
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opt.put(args[i], args[i + 1]);
        }
        int port = Integer.parseInt(opt.getOrDefault("--port", "443"));
        String storePass = opt.getOrDefault("--storepass", "changeit");
        Path seed = Path.of(opt.getOrDefault("--seed", "stubs/server/seed.json")).toAbsolutePath();
        Path keystore = Path.of(required(opt, "--keystore"));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, storePass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, storePass.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        StandInServer app = new StandInServer(new Store(seed), seed.getParent().resolve("media"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(opt.getOrDefault("--host", "127.0.0.1")), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", app::exchange);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("STANDIN READY " + server.getAddress().getPort());
        System.out.flush();
    }

    private static String required(Map<String, String> opt, String name) {
        String v = opt.get(name);
        if (v == null) {
            throw new IllegalArgumentException("missing " + name);
        }
        return v;
    }

    private void exchange(HttpExchange ex) throws IOException {
        Req r = null;
        try {
            r = new Req(ex);
            synchronized (store) {
                route(r);
            }
        } catch (RuntimeException | IOException e) {
            System.err.println("standin: " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + e);
            e.printStackTrace();
            if (r != null && !r.answered) {
                r.error(500, "Stand-in error: " + e);
            }
        } finally {
            ex.close();
        }
    }

    private void route(Req r) throws IOException {
        if (r.hostName.equals("app-api.video-service.example")) {
            drm.handle(r);
            return;
        }
        if (r.hostName.equals("api.streaming.example")) {
            catalogue.savePlaytime(r);
            return;
        }
        for (Handler h : handlers) {
            if (h.handle(r)) {
                return;
            }
        }
        r.error(404, "No such endpoint: " + r.method + " " + r.path);
    }
}
