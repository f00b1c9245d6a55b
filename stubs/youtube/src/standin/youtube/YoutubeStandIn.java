// Stand-in YouTube server (stubs/youtube), not part of the app: it stands in for YouTube (search,
// channel pages, a channel's videos tab, a video's streams, the channels' Atom feeds, thumbnails)
// and for the app's update source, on 127.0.0.1. Every answer is computed from catalog.json.
// Its JSON endpoints are read by the NewPipe Extractor stand-in in stubs/newpipe-extractor.
package standin.youtube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * Its /api/ answers page by number, ten items a page, with the path of the next page, unlike
 * YouTube, whose lists go on through continuation tokens.
 */
public final class YoutubeStandIn {

    private static final int PAGE_SIZE = 10;
    private static final String STARTED = "youtube.standin.url";
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx").withZone(ZoneOffset.UTC);

    record Channel(String id, String handle, String title, String avatar, String c, String user) {}

    record Video(String id, Channel channel, String title, double ageHours, long duration, long views,
                 long likes, boolean isShort, boolean live, boolean broken, List<String> subtitles) {}

    private final List<Channel> channels = new ArrayList<>();
    private final List<Video> videos = new ArrayList<>();
    private final Map<String, Object> updates;
    private final File mediaDir;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private String base;

    /**
     * Starts the server once per JVM (also across Robolectric's class loaders, through a system
     * property), sets the system property youtube.url to its base URL and returns it.
     */
    public static synchronized String start() {
        String url = System.getProperty(STARTED);
        if (url == null) {
            try {
                File catalog = new File(System.getProperty("youtube.catalog", "stubs/youtube/catalog.json"));
                YoutubeStandIn s = new YoutubeStandIn(catalog);
                HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
                url = "http://127.0.0.1:" + http.getAddress().getPort();
                s.base = url;
                http.createContext("/", s::handle);
                http.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "youtube-standin");
                    t.setDaemon(true);
                    return t;
                }));
                http.start();
                System.setProperty(STARTED, url);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        System.setProperty("youtube.url", url);
        return url;
    }

    @SuppressWarnings("unchecked")
    private YoutubeStandIn(File catalog) throws IOException {
        mediaDir = new File(catalog.getAbsoluteFile().getParentFile(), "media");
        Map<String, Object> root = (Map<String, Object>) Json.parse(Files.readString(catalog.toPath()));
        Map<String, Channel> byId = new HashMap<>();
        for (Object o : (List<Object>) root.get("channels")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Channel c = new Channel(str(m, "id"), str(m, "handle"), str(m, "title"), str(m, "avatar"),
                    str(m, "c"), str(m, "user"));
            channels.add(c);
            byId.put(c.id, c);
        }
        for (Object o : (List<Object>) root.get("videos")) {
            Map<String, Object> m = (Map<String, Object>) o;
            videos.add(new Video(str(m, "id"), byId.get(str(m, "channel")), str(m, "title"), num(m, "ageHours"),
                    (long) num(m, "duration"), (long) num(m, "views"), (long) num(m, "likes"), flag(m, "short"),
                    flag(m, "live"), flag(m, "broken"), langs(m)));
        }
        Map<String, Object> g = (Map<String, Object>) root.get("generate");
        if (g != null) {
            String prefix = str(g, "idPrefix");
            for (int i = 1; i <= (int) num(g, "count"); i++) {
                String id = prefix + String.format("%0" + (11 - prefix.length()) + "d", i);
                videos.add(new Video(id, byId.get(str(g, "channel")), str(g, "titlePrefix") + " " + i,
                        num(g, "firstAgeHours") + (i - 1) * num(g, "stepHours"), (long) num(g, "duration"),
                        (long) num(g, "views") + 100L * i, (long) num(g, "likes") + i, false, false, false, langs(g)));
            }
        }
        videos.sort(Comparator.comparingDouble(Video::ageHours));
        updates = (Map<String, Object>) root.getOrDefault("updates", Map.of());
    }

    private static String str(Map<String, Object> m, String k) { return (String) m.get(k); }

    private static double num(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? 0 : (Double) v;
    }

    private static boolean flag(Map<String, Object> m, String k) { return Boolean.TRUE.equals(m.get(k)); }

    @SuppressWarnings("unchecked")
    private static List<String> langs(Map<String, Object> m) {
        Object v = m.get("subtitles");
        return v == null ? List.of() : (List<String>) v;
    }

    // ── Requests ──────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Instant now = Instant.now().truncatedTo(ChronoUnit.MINUTES);
            switch (path) {
                case "/api/search" -> search(ex, q, now);
                case "/api/channel" -> channel(ex, q);
                case "/api/channel/videos" -> channelVideos(ex, q, now);
                case "/api/video" -> video(ex, q, now);
                case "/api/subtitles" -> subtitles(ex, q);
                case "/feeds/videos.xml" -> feed(ex, q, now);
                default -> {
                    if (path.startsWith("/media/")) media(ex, new File(mediaDir, path.substring(7)));
                    else if (path.startsWith("/img/") && path.endsWith(".png")) send(ex, 200, "image/png", image(path));
                    else if (path.startsWith("/app/update/") && path.endsWith(".json")) update(ex, path);
                    else if (path.startsWith("/app/apk/")) send(ex, 200, "application/vnd.android.package-archive",
                            ("stand-in apk " + path).getBytes(StandardCharsets.UTF_8));
                    else notFound(ex);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            if (ex.getResponseCode() == -1) send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Words of q (all must occur) over video titles and channel names; type videos, channels or all. */
    private void search(HttpExchange ex, Map<String, String> q, Instant now) throws IOException {
        String text = q.getOrDefault("q", "");
        String type = q.getOrDefault("type", "all");
        List<String> words = List.of(text.toLowerCase(Locale.ROOT).trim().split("\\s+"));
        // Hits list channels first in catalogue order, then videos newest first, and keep each one
        // only if every word is a substring of its text, so the order is fixed by the catalogue,
        // unlike YouTube, which ranks results by relevance.
        List<Object> hits = new ArrayList<>();
        if (!text.isBlank()) {
            if (!type.equals("videos")) {
                for (Channel c : channels) {
                    if (matches(words, c.title + " " + c.handle)) hits.add(channelJson(c));
                }
            }
            if (!type.equals("channels")) {
                for (Video v : videos) {
                    if (matches(words, v.title + " " + v.channel.title)) hits.add(videoJson(v, now));
                }
            }
        }
        page(ex, hits, q, "/api/search?q=" + enc(text) + "&type=" + enc(type));
    }

    private static boolean matches(List<String> words, String haystack) {
        String h = haystack.toLowerCase(Locale.ROOT);
        return words.stream().allMatch(h::contains);
    }

    /** A channel by id, handle (with or without @), custom name (c) or legacy user name. */
    private Channel findChannel(Map<String, String> q) {
        for (Channel c : channels) {
            if (c.id.equals(q.get("id"))
                    || (c.handle != null && q.containsKey("handle")
                        && c.handle.equalsIgnoreCase(q.get("handle").replaceFirst("^@", "")))
                    || (c.c != null && c.c.equalsIgnoreCase(q.get("c")))
                    || (c.user != null && c.user.equalsIgnoreCase(q.get("user")))) return c;
        }
        return null;
    }

    private void channel(HttpExchange ex, Map<String, String> q) throws IOException {
        Channel c = findChannel(q);
        if (c == null) notFound(ex);
        else json(ex, channelJson(c));
    }

    /** The channel's videos tab, newest first; shorts and live videos are in it too. */
    private void channelVideos(HttpExchange ex, Map<String, String> q, Instant now) throws IOException {
        Channel c = findChannel(Map.of("id", q.getOrDefault("id", "")));
        if (c == null) { notFound(ex); return; }
        List<Object> items = new ArrayList<>();
        for (Video v : videos) if (v.channel == c) items.add(videoJson(v, now));
        page(ex, items, q, "/api/channel/videos?id=" + enc(c.id));
    }

    /** One page of items: {"items": [...], "next": "<path of the next page>" or null}. */
    private void page(HttpExchange ex, List<Object> all, Map<String, String> q, String self) throws IOException {
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        int to = Math.min(all.size(), from + PAGE_SIZE);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("items", all.subList(from, to));
        out.put("next", to < all.size() ? self + "&page=" + (page + 1) : null);
        json(ex, out);
    }

    private void video(HttpExchange ex, Map<String, String> q, Instant now) throws IOException {
        Video v = videos.stream().filter(it -> it.id.equals(q.get("id"))).findFirst().orElse(null);
        if (v == null) { notFound(ex); return; }
        Map<String, Object> m = videoJson(v, now);
        String media = base + (v.broken ? "/media/broken/" + v.id : "/media");
        // Every video, live ones too, gets the same mp4 and m4a files, where YouTube serves a live
        // stream through HLS or DASH manifests.
        m.put("muxed", List.of(stream("360p", "mp4", media + "/test.mp4"), stream("720p", "mp4", media + "/test.mp4")));
        m.put("videoOnly", List.of(stream("1080p", "mp4", media + "/test.mp4"), stream("720p", "mp4", media + "/test.mp4"),
                stream("480p", "mp4", media + "/test.mp4")));
        m.put("audio", List.of(audio(48, media + "/audio.m4a"), audio(128, media + "/audio.m4a")));
        List<Object> subs = new ArrayList<>();
        for (String lang : v.subtitles) {
            subs.add(Map.of("lang", lang, "format", "vtt",
                    "url", base + "/api/subtitles?id=" + v.id + "&lang=" + enc(lang)));
        }
        m.put("subtitles", subs);
        json(ex, m);
    }

    private static Map<String, Object> stream(String resolution, String format, String url) {
        return Map.of("resolution", resolution, "format", format, "url", url);
    }

    private static Map<String, Object> audio(int kbps, String url) {
        return Map.of("bitrate", (double) kbps, "format", "m4a", "track", "original", "url", url);
    }

    private void subtitles(HttpExchange ex, Map<String, String> q) throws IOException {
        Video v = videos.stream().filter(it -> it.id.equals(q.get("id"))).findFirst().orElse(null);
        String lang = q.get("lang");
        if (v == null || !v.subtitles.contains(lang)) { notFound(ex); return; }
        String vtt = "WEBVTT\n\n00:00:00.000 --> 00:00:01.500\n[" + lang + "] " + v.title
                + "\n\n00:00:01.500 --> 00:00:03.000\n[" + lang + "] " + v.channel.title + "\n";
        send(ex, 200, "text/vtt; charset=utf-8", vtt.getBytes(StandardCharsets.UTF_8));
    }

    /** The channel's Atom feed: its 15 newest videos, shorts linked as /shorts/ID. */
    private void feed(HttpExchange ex, Map<String, String> q, Instant now) throws IOException {
        Channel c = findChannel(Map.of("id", q.getOrDefault("channel_id", "")));
        if (c == null) { notFound(ex); return; }
        String channelUrl = "https://www.youtube.com/channel/" + c.id;
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" xmlns:media=\"http://search.yahoo.com/mrss/\""
                + " xmlns=\"http://www.w3.org/2005/Atom\">\n");
        x.append(" <link rel=\"self\" href=\"").append(base).append("/feeds/videos.xml?channel_id=").append(c.id).append("\"/>\n")
                .append(" <id>yt:channel:").append(c.id).append("</id>\n")
                .append(" <yt:channelId>").append(c.id).append("</yt:channelId>\n")
                .append(" <title>").append(xml(c.title)).append("</title>\n")
                .append(" <link rel=\"alternate\" href=\"").append(channelUrl).append("\"/>\n")
                .append(" <author>\n  <name>").append(xml(c.title)).append("</name>\n  <uri>").append(channelUrl)
                .append("</uri>\n </author>\n");
        // Entries carry no media:description or media:starRating, which entries in YouTube's feed
        // have, and updated is always the same as published, while on YouTube it can be later.
        videos.stream().filter(v -> v.channel == c).limit(15).forEach(v -> {
            String link = "https://www.youtube.com/" + (v.isShort ? "shorts/" : "watch?v=") + v.id;
            String date = ISO.format(uploaded(v, now));
            x.append(" <entry>\n  <id>yt:video:").append(v.id).append("</id>\n")
                    .append("  <yt:videoId>").append(v.id).append("</yt:videoId>\n")
                    .append("  <yt:channelId>").append(c.id).append("</yt:channelId>\n")
                    .append("  <title>").append(xml(v.title)).append("</title>\n")
                    .append("  <link rel=\"alternate\" href=\"").append(link).append("\"/>\n")
                    .append("  <author>\n   <name>").append(xml(c.title)).append("</name>\n   <uri>").append(channelUrl)
                    .append("</uri>\n  </author>\n")
                    .append("  <published>").append(date).append("</published>\n")
                    .append("  <updated>").append(date).append("</updated>\n")
                    .append("  <media:group>\n   <media:title>").append(xml(v.title)).append("</media:title>\n")
                    .append("   <media:thumbnail url=\"").append(base).append("/img/vi-").append(v.id)
                    .append("-hq.png\" width=\"480\" height=\"360\"/>\n")
                    .append("   <media:community>\n    <media:statistics views=\"").append(v.views)
                    .append("\"/>\n   </media:community>\n  </media:group>\n </entry>\n");
        });
        x.append("</feed>\n");
        send(ex, 200, "application/atom+xml; charset=utf-8", x.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @SuppressWarnings("unchecked")
    private void update(HttpExchange ex, String path) throws IOException {
        String track = path.substring("/app/update/".length(), path.length() - ".json".length());
        Map<String, Object> info = (Map<String, Object>) updates.get(track);
        if (info == null) { notFound(ex); return; }
        Map<String, Object> out = new LinkedHashMap<>();
        info.forEach((k, v) -> out.put(k, v instanceof String ? ((String) v).replace("{base}", base) : v));
        json(ex, out);
    }

    /** A file from media/, with "Range: bytes=a-[b]" answered by 206. */
    private void media(HttpExchange ex, File f) throws IOException {
        if (!f.isFile() || !f.getCanonicalPath().startsWith(mediaDir.getCanonicalPath())) { notFound(ex); return; }
        byte[] all = Files.readAllBytes(f.toPath());
        String type = f.getName().endsWith(".mp4") ? "video/mp4" : "audio/mp4";
        ex.getResponseHeaders().add("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) { send(ex, 200, type, all); return; }
        String[] r = range.substring(6).split("-", -1);
        int start = Integer.parseInt(r[0]);
        int end = r[1].isEmpty() ? all.length - 1 : Math.min(all.length - 1, Integer.parseInt(r[1]));
        if (start >= all.length) {
            ex.getResponseHeaders().add("Content-Range", "bytes */" + all.length);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + all.length);
        byte[] part = new byte[end - start + 1];
        System.arraycopy(all, start, part, 0, part.length);
        send(ex, 206, type, part);
    }

    /** A drawn 160x90 PNG in a colour taken from its name (thumbnails and avatars). */
    private byte[] image(String path) {
        return images.computeIfAbsent(path, p -> {
            // Every image is a 160x90 single-colour PNG, whatever size the JSON or feed states
            // (320x180 for -mq, 480x360 for -hq), unlike YouTube, whose medium and high quality
            // thumbnails really have those sizes.
            BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((p.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
            for (int y = 0; y < 90; y++) for (int x = 0; x < 160; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }

    // ── JSON shapes ───────────────────────────────────────────────────────────

    private static Instant uploaded(Video v, Instant now) {
        // The upload time is the request time, cut to the minute, less ageHours: at 12:34:56 UTC
        // an age of 1.5 gives 11:04:00Z. The same video therefore shows a later date on each later
        // minute, whereas a YouTube upload time stays fixed.
        return now.minusSeconds((long) (v.ageHours * 3600));
    }

    private Map<String, Object> videoJson(Video v, Instant now) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "video");
        m.put("id", v.id);
        m.put("title", v.title);
        m.put("channelId", v.channel.id);
        m.put("channelTitle", v.channel.title);
        m.put("uploaded", ISO.format(uploaded(v, now)));
        m.put("duration", v.duration);
        m.put("views", v.views);
        m.put("likes", v.likes);
        m.put("short", v.isShort);
        m.put("live", v.live);
        m.put("thumbnails", List.of(
                Map.of("url", base + "/img/vi-" + v.id + "-mq.png", "width", 320.0, "height", 180.0),
                Map.of("url", base + "/img/vi-" + v.id + "-hq.png", "width", 480.0, "height", 360.0)));
        return m;
    }

    private Map<String, Object> channelJson(Channel c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", "channel");
        m.put("id", c.id);
        m.put("title", c.title);
        m.put("handle", c.handle);
        m.put("avatar", base + c.avatar);
        m.put("videos", (double) videos.stream().filter(v -> v.channel == c).count());
        return m;
    }

    // ── Answers ───────────────────────────────────────────────────────────────

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static void json(HttpExchange ex, Object body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().add("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
