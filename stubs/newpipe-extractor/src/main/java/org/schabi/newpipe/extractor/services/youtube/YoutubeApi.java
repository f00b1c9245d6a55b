// Stand-in replacement for NewPipe Extractor, written for this project (stubs/newpipe-extractor):
// turns the app's YouTube URLs into requests to the base URL of the system property youtube.url
// (default https://www.youtube.com), sent through the registered Downloader, and reads the JSON
// answers of the stand-in YouTube server (stubs/youtube) into items, pages and images.
package org.schabi.newpipe.extractor.services.youtube;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.InfoItem;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.Page;
import org.schabi.newpipe.extractor.channel.ChannelInfoItem;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.localization.DateWrapper;
import org.schabi.newpipe.extractor.stream.StreamInfoItem;
import org.schabi.newpipe.extractor.stream.StreamType;

public final class YoutubeApi {
    public static final String WWW = "https://www.youtube.com";

    /**
     * Only these four URL forms give an id; forms that NewPipe Extractor also reads, such as
     * /live/ID or /v/ID, make videoId throw here.
     */
    private static final Pattern VIDEO_ID =
            Pattern.compile("(?:[?&]v=|youtu\\.be/|/shorts/|/embed/)([\\w-]{11})");

    private YoutubeApi() {}

    /** The server asked, read at each request. */
    public static String base() {
        String b = System.getProperty("youtube.url", WWW);
        return b.endsWith("/") ? b.substring(0, b.length() - 1) : b;
    }

    /** GETs a path of the server (or an absolute URL, as a Page holds) and reads its JSON object. */
    public static JSONObject get(String pathOrUrl) throws IOException, ExtractionException {
        Downloader downloader = NewPipe.getDownloader();
        if (downloader == null) throw new ExtractionException("NewPipe.init was not called");
        String url = pathOrUrl.startsWith("http") ? pathOrUrl : base() + pathOrUrl;
        Map<String, List<String>> headers =
                Map.of("Accept-Language", List.of(NewPipe.getPreferredLocalization().getLocalizationCode()));
        Response r = downloader.execute(new Request("GET", url, headers, null));
        if (r.responseCode() != 200) throw new ExtractionException("HTTP " + r.responseCode() + " for " + url);
        try {
            return new JSONObject(r.responseBody());
        } catch (JSONException e) {
            throw new ExtractionException("Unreadable answer for " + url + ": " + e.getMessage());
        }
    }

    public static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    public static String videoId(String url) throws ExtractionException {
        Matcher m = VIDEO_ID.matcher(url == null ? "" : url);
        if (!m.find()) throw new ExtractionException("Not a video URL: " + url);
        return m.group(1);
    }

    /** The server's channel query for /channel/UC…, /@handle, /c/name or /user/name. */
    public static String channelQuery(String url) throws ExtractionException {
        int at = url == null ? -1 : url.indexOf("youtube.com/");
        if (at < 0) throw new ExtractionException("Not a channel URL: " + url);
        String path = url.substring(at + "youtube.com/".length()).split("[?#]", 2)[0];
        String[] seg = path.split("/");
        String first = URLDecoder.decode(seg[0], StandardCharsets.UTF_8);
        String second = seg.length > 1 ? URLDecoder.decode(seg[1], StandardCharsets.UTF_8) : "";
        if (first.startsWith("@") && first.length() > 1) return "handle=" + enc(first.substring(1));
        if (!second.isEmpty()) {
            switch (first) {
                case "channel": return "id=" + enc(second);
                case "c": return "c=" + enc(second);
                case "user": return "user=" + enc(second);
                default: break;
            }
        }
        throw new ExtractionException("Not a channel URL: " + url);
    }

    public static String channelUrl(String id) {
        return WWW + "/channel/" + id;
    }

    /** The page after this one, from the answer's "next" path, or null. */
    public static Page nextPage(JSONObject answer) {
        if (answer.isNull("next")) return null;
        return new Page(base() + answer.optString("next"));
    }

    public static List<InfoItem> items(JSONObject answer) {
        JSONArray array = answer.optJSONArray("items");
        List<InfoItem> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) continue;
            if ("channel".equals(o.optString("type"))) {
                out.add(new ChannelInfoItem(channelUrl(o.optString("id")), o.optString("title"),
                        List.of(new Image(o.optString("avatar"), 160, 90))));
            } else {
                out.add(streamItem(o));
            }
        }
        return out;
    }

    private static StreamInfoItem streamItem(JSONObject o) {
        String id = o.optString("id");
        boolean isShort = o.optBoolean("short");
        return new StreamInfoItem(
                WWW + (isShort ? "/shorts/" : "/watch?v=") + id,
                o.optString("title"),
                images(o.optJSONArray("thumbnails")),
                o.optBoolean("live") ? StreamType.LIVE_STREAM : StreamType.VIDEO_STREAM,
                o.optString("channelTitle"),
                channelUrl(o.optString("channelId")),
                date(o.optString("uploaded", null)),
                o.optLong("duration", -1),
                o.optLong("views", -1),
                isShort);
    }

    public static List<Image> images(JSONArray array) {
        List<Image> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) out.add(new Image(o.optString("url"), o.optInt("width", -1), o.optInt("height", -1)));
        }
        return out;
    }

    public static DateWrapper date(String iso) {
        return iso == null || iso.isEmpty() ? null : new DateWrapper(OffsetDateTime.parse(iso));
    }
}
