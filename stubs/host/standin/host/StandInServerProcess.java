/*
 * Host helper for the stand-in of the app's REST server (stubs/server, written from the client's
 * calls): starts it once per JVM as its own process on port 443 and talks to its test controls
 * (/__standin/reset, /__standin/state) through the JVM's trust store and hosts file, which the build sets up.
 * Used by the tests and the start command. JDK only.
 */
package standin.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandInServerProcess {

    /** 443, the port of the client's fixed URLs; the property only lets the helper itself be tried elsewhere. */
    static final int PORT = Integer.getInteger("standin.port", 443);
    /** The loopback address the client's host names map to (the build's hosts file), and the build's TLS folder. */
    static final String IP = System.getProperty("standin.ip", "127.0.0.1");
    static final String TLS_DIR = System.getProperty("standin.dir", "target/standin-tls");
    static final String KEYSTORE = TLS_DIR + "/server.p12";
    static final String STOREPASS = "changeit";
    static final String SEED = "stubs/server/seed.json";
    static final String LOG = TLS_DIR + "/../standin-server.log";
    /** Set in the JVM's system properties, which all class loaders (Robolectric sandboxes too) share. */
    static final String STARTED = "standin.server.started";

    private StandInServerProcess() {
    }

    /** Starts the server once per JVM and waits (30 s at most) for its READY line. */
    public static synchronized void start() {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(STARTED) != null) {
                return;
            }
            File dir = new File(System.getProperty("user.dir"));
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                    "standin.server.StandInServer", "--host", IP, "--port", String.valueOf(PORT), "--keystore", KEYSTORE,
                    "--storepass", STOREPASS, "--seed", SEED).directory(dir).redirectErrorStream(true);
            Process process;
            try {
                process = pb.start();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot start the stand-in server", e);
            }
            CountDownLatch ready = new CountDownLatch(1);
            AtomicBoolean ok = new AtomicBoolean();
            Thread drain = new Thread(() -> drain(process.getInputStream(), dir.toPath().resolve(LOG).normalize().toFile(), ready, ok), "standin-server-output");
            drain.setDaemon(true);
            drain.start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy, "standin-server-stop"));
            try {
                if (!ready.await(30, TimeUnit.SECONDS) || !ok.get()) {
                    process.destroy();
                    throw new IllegalStateException("The stand-in server did not start; see " + LOG);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                process.destroy();
                throw new IllegalStateException("Interrupted while starting the stand-in server", e);
            }
            System.getProperties().put(STARTED, process);
        }
    }

    /** Copies the server's output to the log file and signals its READY line (or its end). */
    private static void drain(InputStream in, File log, CountDownLatch ready, AtomicBoolean ok) {
        log.getParentFile().mkdirs();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
             PrintWriter w = new PrintWriter(Files.newBufferedWriter(log.toPath(), StandardCharsets.UTF_8), true)) {
            String line;
            while ((line = r.readLine()) != null) {
                w.println(line);
                if (line.startsWith("STANDIN READY")) {
                    ok.set(true);
                    ready.countDown();
                }
            }
        } catch (IOException e) {
            // the process ended; nothing more to copy
        } finally {
            ready.countDown();
        }
    }

    /** Puts the server's state back to the seed. */
    public static void reset() {
        call("POST", "/__standin/reset");
    }

    /** The server's whole in-memory state, as JSON. */
    public static String state() {
        return call("GET", "/__standin/state");
    }

    /** Sends a JSON body to one of the server's test controls, e.g. ("/__standin/news", "[...]"). */
    public static String post(String path, String json) {
        return call("POST", path, json);
    }

    private static String call(String method, String path) {
        return call(method, path, "");
    }

    private static String call(String method, String path, String body) {
        try {
            HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:" + PORT + path).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            if (method.equals("POST")) {
                c.setDoOutput(true);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            if (code != 200) {
                throw new IllegalStateException(method + " " + path + " answered " + code);
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            throw new IllegalStateException(method + " " + path + " failed", e);
        }
    }
}
