/*
 * Stand-in for the app's REST server, written from the client's calls: the files the answers
 * point at. Images are solid-colour PNGs made on request (/images/<w>x<h>/<rrggbb>.png), the
 * stream is the clear DASH stream shipped in stubs/server/media/ (a 2 s 64x64 video), served under
 * each episode's own path (/media/<episodeId>/stream.mpd and its segments), and
 * subtitles are WebVTT files made from the episode's title. No token is needed for these.
 */
package standin.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class MediaHandler extends Handler {

    static final Pattern IMAGE = Pattern.compile("/images/(\\d{1,4})x(\\d{1,4})/([0-9a-fA-F]{6})\\.png");
    static final Pattern MEDIA = Pattern.compile("/media/\\d+/([A-Za-z0-9_.-]+\\.(mpd|m4s))");
    static final Pattern SUBTITLE = Pattern.compile("/subtitles/(\\d+)\\.vtt");

    final Path mediaDir;

    MediaHandler(Store store, Path mediaDir) {
        super(store);
        this.mediaDir = mediaDir;
    }

    @Override
    boolean handle(Req r) throws IOException {
        if (!r.method.equals("GET")) {
            return false;
        }
        Matcher m;
        if ((m = IMAGE.matcher(r.path)).matches()) {
            int w = Math.min(2048, Math.max(1, Integer.parseInt(m.group(1))));
            int h = Math.min(2048, Math.max(1, Integer.parseInt(m.group(2))));
            r.send(200, "image/png", png(w, h, new Color(Integer.parseInt(m.group(3), 16))), "Cache-Control", "max-age=86400");
        } else if ((m = MEDIA.matcher(r.path)).matches()) {
            Path f = mediaDir.resolve(m.group(1));
            if (!Files.isRegularFile(f)) {
                r.status(404);
            } else {
                r.send(200, m.group(2).equals("mpd") ? "application/dash+xml" : "video/iso.segment", Files.readAllBytes(f));
            }
        } else if ((m = SUBTITLE.matcher(r.path)).matches()) {
            Store.Episode e = store.episode(Integer.valueOf(m.group(1)));
            if (e == null || !e.subtitles) {
                r.status(404);
            } else {
                String vtt = "WEBVTT\n\n00:00:00.000 --> 00:00:02.000\n" + e.show.name + " - " + e.title + "\n";
                r.send(200, "text/vtt; charset=utf-8", vtt.getBytes(StandardCharsets.UTF_8));
            }
        } else if (r.path.startsWith("/support/session/")) {
            String id = r.path.substring("/support/session/".length());
            boolean known = store.data.supportSessions.stream().anyMatch(s -> id.equals(AccountHandler.str(s, "sessionId")));
            if (known) {
                r.send(200, "text/html; charset=utf-8", ("<html><body><p>Support session " + id + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                r.status(404);
            }
        } else {
            return false;
        }
        return true;
    }

    static byte[] png(int w, int h, Color c) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = c.getRGB();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
