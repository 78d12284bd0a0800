/*
 * Stand-in for the app's REST server, written from the client's calls (WelleliaWebClient,
 * WakaDownloader): one HTTP exchange, with its query, body and the helpers to answer it.
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Req {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    final HttpExchange ex;
    final String method;
    final String path;
    /** Host header as sent (with a port when not 443), without the port in {@link #hostName}. */
    final String host;
    final String hostName;
    final Map<String, String> query;
    final String body;
    boolean answered;

    Req(HttpExchange ex) throws IOException {
        this.ex = ex;
        method = ex.getRequestMethod().toUpperCase();
        path = ex.getRequestURI().getRawPath();
        String h = ex.getRequestHeaders().getFirst("Host");
        host = h == null || h.isEmpty() ? "account.streaming.example" : h;
        hostName = host.replaceFirst(":\\d+$", "").toLowerCase();
        query = parseForm(ex.getRequestURI().getRawQuery());
        body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** https://host[:port] of this request, used to build the image and media URLs the answers carry. */
    String base() {
        return "https://" + host;
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    String q(String name) {
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    Integer qi(String name) {
        try {
            return Integer.valueOf(q(name).trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    /** The bearer token, or null when absent or the literal "Bearer null" of anonymous calls. */
    String bearer() {
        String a = header("Authorization");
        if (a == null || !a.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        String t = a.substring(7).trim();
        return t.isEmpty() || t.equals("null") ? null : t;
    }

    /** The body parsed leniently (the client writes some keys unquoted), or null when it is not JSON. */
    JsonElement json() {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e == null || e.isJsonNull() ? null : e;
        } catch (RuntimeException e) {
            return null;
        }
    }

    boolean is(String m, String p) {
        return method.equals(m) && path.equalsIgnoreCase(p);
    }

    void send(int status, String contentType, byte[] data, String... headers) throws IOException {
        answered = true;
        for (int i = 0; i + 1 < headers.length; i += 2) {
            ex.getResponseHeaders().add(headers[i], headers[i + 1]);
        }
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean noBody = data == null || data.length == 0 || status == 204 || status == 304;
        ex.sendResponseHeaders(status, noBody ? -1 : data.length);
        if (!noBody) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        }
        ex.close();
    }

    void json(Object value, String... headers) throws IOException {
        String s = value instanceof JsonElement ? GSON.toJson((JsonElement) value) : GSON.toJson(value);
        send(200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), headers);
    }

    void text(String s, String... headers) throws IOException {
        send(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), headers);
    }

    void status(int code) throws IOException {
        send(code, null, null);
    }

    void error(int code, String message) throws IOException {
        send(code, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }
}
